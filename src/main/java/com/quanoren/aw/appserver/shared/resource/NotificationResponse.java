/*
 * Models a notification response as a list of per-resource entries, chosen by REST API version.
 * The static factories first require a version of at least VERSION_100. They then either wrap a
 * given list or deserialize JSON through the inherited fromJson, and every accepted version maps
 * to V100. V100's validate hands its list to realValidate in the base class. That check rejects a
 * null list, null entries, entries that fail their own validate, and repeated resource ids.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.collect.Sets;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class NotificationResponse extends BaseResource<NotificationResponse> {
    /**
     * Versions below 100 throw UnsupportedOperationException here, while both create methods throw
     * ResourceJsonException for the same case.
     */
    public static Class<? extends NotificationResponse> getRestApiClass(RestApiVersion restApiVersion) {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        } else {
            return NotificationResponse.V100.class;
        }
    }

    public static NotificationResponse create(RestApiVersion restApiVersion, List<NotificationResponseResource> resources) throws ResourceJsonException {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new ResourceJsonException("Attempted to create a NotificationResponse with invalid version " + restApiVersion);
        } else {
            return new NotificationResponse.V100(resources);
        }
    }

    public static NotificationResponse create(RestApiVersion restApiVersion, InputStream inputStream) throws ResourceJsonException {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new ResourceJsonException("Attempted to create a NotificationResponse with invalid version " + restApiVersion);
        } else {
            // The stream is wrapped in an InputStreamReader using the platform default charset,
            // and the reader is not closed in this method.
            return fromJson(restApiVersion, new InputStreamReader(inputStream), NotificationResponse.V100.class);
        }
    }

    public static class V100 extends NotificationResponse {
        /**
         * This is null after the no-arg constructor until it is filled, which is why realValidate
         * starts with a null check on it.
         */
        private List<NotificationResponseResource> resources;
        public V100() {
        }

        public V100(List<NotificationResponseResource> resources) {
            this.resources = resources;
        }

        @Override
        public void validate() throws ResourceJsonException {
            this.realValidate(this.resources);
        }
    }

    /**
     * Walks the list once and keeps the ids already seen in soFar, so duplicate detection costs
     * one set lookup per entry.
     */
    protected void realValidate(List<NotificationResponseResource> resources) throws ResourceJsonException {
        Set<Long> soFar = Sets.newHashSet();
        ResourceUtils.checkMissingParameter(resources);

        NotificationResponseResource resource;
        // The update clause adds the id only after the body's checks pass for that entry, so the
        // duplicate test sees only earlier entries. For ids 4, 7, 4, the first two pass, and the
        // third fails because 4 is already in the set.
        for(Iterator<NotificationResponseResource> iterator = resources.iterator(); iterator.hasNext(); soFar.add(resource.getResourceId())) {
            resource = iterator.next();
            ResourceUtils.checkNullEntry(resource, "Null resource");
            // Each entry validates itself before its id is read for the duplicate check, so a
            // missing id fails here rather than at getResourceId.
            resource.validate();
            ResourceUtils.checkAssertion(!soFar.contains(resource.getResourceId()), "Attempted to make a notification server response with a list that contained duplicate resourceIds");
        }

    }
}
