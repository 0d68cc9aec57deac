/*
 * A versioned pair of a resource id and a token, one entry of a notification request. V100 holds
 * the token as a numeric transaction id and V110 holds it as a free string. Both extend a private
 * base class that owns the id and its checks, and getToken returns text in either case. create and
 * getRestApiClass choose V110 for 1.10 and later, and V100 for 1.00 up to 1.10.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The representation of a resource level component of a notification request. Each notification
 * request resource is the tuple (resourceId, transactionId) or (resourceId, token).
 */
public abstract class NotificationRequestResource
                         extends BaseResource<NotificationRequestResource>
{
    /**
     * The newest version is tested first, since 1.10 also passes the 1.00 test.
     */
    public static Class<? extends NotificationRequestResource> getRestApiClass(
            final RestApiVersion restApiVersion)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return V110.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            return V100.class;
        }

        throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }

    public static NotificationRequestResource create(final RestApiVersion restApiVersion,
                                                     final long resourceId,
                                                     final String token)
            throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return new V110(resourceId, token);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            // V100 needs a numeric token. For example, "17" becomes 17L, while a null or
            // non-numeric token throws NumberFormatException.
            return new V100(resourceId, Long.valueOf(token));
        }

        throw new ResourceJsonException(
                "Attempted to create a NotificationRequestResource with invalid version "
                        + restApiVersion);
    }

    public static NotificationRequestResource create(final RestApiVersion restApiVersion,
                                                     final InputStream inputStream)
            throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            // The reader is created inline with the platform default charset and is not closed
            // here.
            return fromJson(restApiVersion, new InputStreamReader(inputStream), V110.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), V100.class);
        }

        throw new ResourceJsonException(
                "Attempted to create a NotificationRequestResource with invalid version "
                        + restApiVersion);
    }

    public abstract Long getResourceId();

    /**
     * Get a token.
     *
     * @return A string representation of the token. If this token
     * was constructed as V110 then this will be an actual token.
     * If it was constructed as V100 then it will be the description of a long.
     */
    public abstract String getToken();

    /**
     * Holds the resource id shared by both versions; being private, it is invisible outside this
     * class.
     */
    private static abstract class NotificationRequestResourceBase extends NotificationRequestResource
    {
        /**
         * Boxed so that a missing id stays null for validate to catch.
         */
        private Long resourceId;

        public NotificationRequestResourceBase()
        {
        }
        public NotificationRequestResourceBase(final long resourceId)
        {
            this.resourceId = resourceId;
        }

        @Override
        public Long getResourceId()
        {
            return resourceId;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // The null check runs before the comparison unboxes the id. An id of 0 passes and -1
            // fails.
            ResourceUtils.checkMissingParameter(resourceId);
            ResourceUtils.checkParameterValidity(resourceId >= 0);
        }
    }

    public static class V100 extends NotificationRequestResourceBase
    {
        private Long transactionId;

        public V100()
        {
        }
        public V100(final long resourceId,
                    final long transactionId)
        {
            super(resourceId);
            this.transactionId = transactionId;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // The inherited id checks run first, then the transaction id gets the same
            // null-then-range checks.
            super.validate();
            ResourceUtils.checkMissingParameter(transactionId);
            ResourceUtils.checkParameterValidity(transactionId >= 0);
        }

        @Override
        public String getToken()
        {
            // Unboxes the transaction id, so 17 becomes "17", and a null id throws
            // NullPointerException.
            return Long.toString(transactionId);
        }
    }

    public static class V110 extends NotificationRequestResourceBase
    {
        private String token;

        public V110()
        {
        }

        public V110(final long resourceId,
                    final String token)
        {
            super(resourceId);
            this.token = token;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            super.validate();
            // The token is only checked for presence; as a string it has no range check.
            ResourceUtils.checkMissingParameter(token);
        }

        @Override
        public String getToken()
        {
            return token;
        }
    }


}
