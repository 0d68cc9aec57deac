/*
 * A versioned batch of NotificationRequestResource entries. V100 is the only form, used for 1.00
 * and later, and both create methods throw ResourceJsonException for older versions. Validation is
 * in the static realValidate. It checks that the list exists, validates each entry, and rejects
 * any resource id that appears more than once.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.collect.Sets;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class NotificationRequest extends BaseResource<NotificationRequest>
{
    public static Class<? extends NotificationRequest> getRestApiClass(
            final RestApiVersion restApiVersion)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            return V100.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }

    public static NotificationRequest create(final RestApiVersion restApiVersion,
                                             final List<NotificationRequestResource> resources)
            throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            // The caller's list is kept without copying.
            return new V100(resources);
        }

        throw new ResourceJsonException(
                "Attempted to create NotificationRequest with invalid version " + restApiVersion);
    }

    public static NotificationRequest create(final RestApiVersion restApiVersion,
                                             final InputStreamReader inputStreamReader)
            throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            return fromJson(restApiVersion, inputStreamReader, V100.class);
        }

        throw new ResourceJsonException(
                "Attempted to create NotificationRequest with invalid version " + restApiVersion);
    }

    public static class V100 extends NotificationRequest
    {
        private List<NotificationRequestResource> resources;

        public V100()
        {
        }

        public V100(final List<NotificationRequestResource> resources)
        {
            this.resources = resources;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // Delegates to the shared static check so the rules live in one place.
            realValidate(resources);
        }

        @Override
        public Collection<NotificationRequestResource> getResources()
        {
            return resources;
        }
    }

    private static void realValidate(final List<NotificationRequestResource> resources)
            throws ResourceJsonException
    {
        // Records the ids already seen. Boxed Longs match by value through equals and hashCode,
        // not by identity.
        final Set<Long> resourceIds = Sets.newHashSet();
        // A null list is rejected; an empty list passes because the loop never runs.
        ResourceUtils.checkMissingParameter(resources);
        for (final NotificationRequestResource resource : resources)
        {
            // Each entry is null-checked and validated before its id is used. Its validate
            // requires a present, non-negative id, so the set only ever receives valid keys. For
            // example, ids 5, 7, 5 fail on the third entry.
            ResourceUtils.checkNullEntry(resource, "Null resource");
            resource.validate();
            ResourceUtils.checkAssertion(!resourceIds.contains(resource.getResourceId()),
                    "Attempted to make a notification server request with a list that contained " +
                            "duplicate resourceIds");
            resourceIds.add(resource.getResourceId());
        }
    }

    public abstract Collection<NotificationRequestResource> getResources();
}
