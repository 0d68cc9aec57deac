/*
 * Models one entry of a notification response, selected by REST API version. V110 and later carry
 * only a resource id, while V100 also carries a transaction id. Both share ResourceIdBase, which
 * holds the id and checks that it is present and non-negative. V100's validate runs that base
 * check first and then the same check on its transaction id. The static methods test the newest
 * version first and fall back to V100, rejecting anything below 100.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

public abstract class NotificationResponseResource extends BaseResource<NotificationResponseResource> {
    public static Class<? extends NotificationResponseResource> getRestApiClass(RestApiVersion version) {
        // The 110 test must come first, because any version at or above 110 also passes the 100
        // test; reversing the order would always yield V100.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return NotificationResponseResource.V110.class;
        }
        if (!version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new UnsupportedOperationException("Unsupported rest api version " + version);
        }
        return NotificationResponseResource.V100.class;
    }

    /**
     * For versions at or above 110, transactionId is dropped, since V110 has no field to hold it.
     */
    public static NotificationResponseResource create(RestApiVersion version, long resourceId, long transactionId) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new NotificationResponseResource.V110(resourceId);
        }
        if (!version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new IllegalArgumentException("Unsupported rest api version " + version);
        }
        return new NotificationResponseResource.V100(resourceId, transactionId);
    }

    public abstract long getResourceId();

    private static class ResourceIdBase extends NotificationResponseResource {
        /**
         * The field is boxed so it can be null when unset, letting validate report it as missing.
         */
        private Long resourceId;
        public ResourceIdBase() {
        }

        public ResourceIdBase(long resourceId) {
            this.resourceId = resourceId;
        }

        @Override
        public void validate() throws ResourceJsonException {
            ResourceUtils.checkMissingParameter(this.resourceId);
            // A negative id fails with the generic "Missing parameters" message. Zero is accepted.
            ResourceUtils.checkParameterValidity(this.resourceId >= 0L);
        }

        @Override
        public long getResourceId() {
            // This unboxes the field, so it must be set (as validate requires) before the call, or
            // a NullPointerException follows.
            return this.resourceId;
        }
    }

    public static class V100 extends NotificationResponseResource.ResourceIdBase {
        private Long transactionId;

        public V100() {
        }

        public V100(long resourceId, long transactionId) {
            super(resourceId);
            this.transactionId = transactionId;
        }

        @Override
        public void validate() throws ResourceJsonException {
            super.validate();
            ResourceUtils.checkMissingParameter(this.transactionId);
            // The same rule as for the resource id applies: the value must be present, and zero or
            // more passes.
            ResourceUtils.checkParameterValidity(this.transactionId >= 0L);
        }
    }

    public static class V110 extends NotificationResponseResource.ResourceIdBase {
        public V110() {
        }

        public V110(long resourceId) {
            super(resourceId);
        }
    }
}
