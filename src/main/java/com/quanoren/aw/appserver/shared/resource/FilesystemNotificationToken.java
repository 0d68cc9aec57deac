/*
 * Wraps a collection of FilesystemNotificationResource entries in one token that serializes as
 * versioned JSON and is read back through fromJson. V110 is the only concrete form, and every
 * version at or above 1.10 maps to it, including versions for which the entries are V300. Its
 * validate checks that the collection exists, then calls each entry's validate. That way the
 * per-entry rules from FilesystemNotificationResource apply to every member.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.util.RestApiVersionedValue;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.util.Collection;

/**
 * A resource that encapsulates a collection of filesystem notification resources
 * and serializes itself as versioned JSON.
 */
public abstract class FilesystemNotificationToken extends BaseResource<FilesystemNotificationToken>
{
    /**
     * Any version from 1.10 up, 3.00 included, gives V110; there is no newer token shape.
     */
    public static Class<? extends FilesystemNotificationToken>
    getRestApiClass(final RestApiVersion restApiVersion)
    {
        // We use a single REST api version 1.10 for this resource.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return V110.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }

    public static FilesystemNotificationToken
    create(final RestApiVersion restApiVersion, final Collection<FilesystemNotificationResource> resources)
    {
        // We use a single REST api version 1.10 for this resource.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return new V110(resources);
        }
        throw new IllegalArgumentException(
                "Attempted to create FilesystemNotificationToken with invalid version " + restApiVersion);
    }

    /**
     * The abstract class is passed as the target, and BaseResource.fromVersionedJson resolves the
     * concrete type.
     */
    public static FilesystemNotificationToken fromJson(final String jsonString) throws ResourceJsonException
    {
        return BaseResource.fromVersionedJson(jsonString, FilesystemNotificationToken.class);
    }

    /**
     * A static form of the instance toJson; a null argument throws NullPointerException.
     */
    public static String toJson(final FilesystemNotificationToken resource)
    {
        return resource.toJson();
    }

    public abstract Collection<FilesystemNotificationResource> getResources();


    // =============================================================================
    // V110 of the filesystem notification token
    // =============================================================================
    public static class V110 extends FilesystemNotificationToken
    {
        private V110()
        {
        }

        public V110(final Collection<FilesystemNotificationResource> resources)
        {
            // The caller's collection reference is kept as is, not copied, so later changes to it
            // show up here.
            this.resources = resources;
        }
        private Collection<FilesystemNotificationResource> resources;


        @Override
        public Collection<FilesystemNotificationResource> getResources()
        {
            return resources;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // A null collection is rejected before the loop. An empty collection passes, since the
            // loop body never runs.
            ResourceUtils.checkMissingParameter(resources);
            for (final FilesystemNotificationResource resource : resources)
            {
                // A null entry is rejected here, before resource.validate() would throw
                // NullPointerException on it.
                ResourceUtils.checkParameterValidity(resource != null);
                resource.validate();
            }
        }


        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .add("resources", resources)
                    .toString();
        }

        @Override
        public String toJson()
        {
            // The JSON is tagged as 1.10 whatever version was passed to create, which matches
            // getRestApiClass.
            return new RestApiVersionedValue<>(RestApiVersion.VERSION_110, this).toString();
        }
    }

}
