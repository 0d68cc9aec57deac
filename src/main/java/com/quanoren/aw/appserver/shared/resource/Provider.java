/*
 * Represents a provider entry with an id, a name and a type. It is available from REST API version
 * 200 on and is always realised as ProviderV200. The factories check the version, then either
 * build from three strings or deserialize JSON via fromJson. Construction performs no checks;
 * validate later requires all three strings to be non-null and non-empty. ProviderV200 also
 * defines equality, hashing and a string form over the same three fields.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class Provider extends BaseResource<Provider> {
    public Provider() {
    }

    public static Class<? extends Provider> getRestApiClass(RestApiVersion restApiVersion) {
        // Versions at or above 200 map to ProviderV200. Lower versions throw
        // UnsupportedOperationException, whereas both create methods throw ResourceJsonException.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return Provider.ProviderV200.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }
    }

    public static Provider create(RestApiVersion restApiVersion, String providerId, String name, String type) throws ResourceJsonException {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            throw new ResourceJsonException("Attempted to create a Provider with invalid version " + restApiVersion);
        } else {
            // Null or empty strings are accepted here and only rejected when validate is called.
            return new Provider.ProviderV200(providerId, name, type);
        }
    }

    public static Provider create(RestApiVersion restApiVersion, InputStream inputStream) throws ResourceJsonException {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            throw new ResourceJsonException("Attempted to create a Provider with invalid version " + restApiVersion);
        } else {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), Provider.ProviderV200.class);
        }
    }

    public static class ProviderV200 extends Provider {
        private String providerId;
        private String name;
        private String type;
        public ProviderV200(String providerId, String name, String type) {
            this.providerId = providerId;
            this.name = name;
            this.type = type;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // Each check fails with the same generic message, so the exception does not say which
            // field was at fault. For example, a name of "" fails on the second check after
            // providerId has passed.
            ResourceUtils.checkMissingOrEmptyParameter(this.providerId);
            ResourceUtils.checkMissingOrEmptyParameter(this.name);
            ResourceUtils.checkMissingOrEmptyParameter(this.type);
        }

        protected MoreObjects.ToStringHelper toStringHelper() {
            // Produces a string such as ProviderV200{providerId=p1, name=Files, type=cloud}, with
            // the simple class name followed by the fields in this order.
            return MoreObjects.toStringHelper(this).add("providerId", providerId).add("name", name).add("type", type);
        }

        public String getProviderId() {
            return providerId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                Provider.ProviderV200 that = (Provider.ProviderV200)o;
                return Objects.equal(this.providerId, that.providerId) && Objects.equal(this.name, that.name) && Objects.equal(this.type, that.type);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // This covers the same fields as equals, so equal providers share a hash.
            return Objects.hashCode(this.providerId, this.name, this.type);
        }
    }

}
