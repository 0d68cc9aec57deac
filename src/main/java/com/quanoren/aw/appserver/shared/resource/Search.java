/*
 * Describes a search request with a criterion, an optional result cap and, in V110, a flag for
 * including deleted items. V110 extends V100 and adds the flag, while V100 always reports false
 * for showDeleted. Parsing picks V110 for version 110 and later, V100 from 100 up to 110, and
 * rejects older versions. The value-based create always builds V100 for every accepted version, so
 * such an instance reports showDeleted false. Neither version checks its fields in validate.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStreamReader;

public abstract class Search extends BaseResource<Search> {
    public static Class<? extends Search> getRestApiClass(RestApiVersion restApiVersion) {
        // The 110 test comes first, because any version at or above 110 also passes the 100 test.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return Search.V110.class;
        }
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }
        return Search.V100.class;
    }

    public static Search create(RestApiVersion restApiVersion, String criterion, Integer maxSearchResults) {
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new IllegalArgumentException("Attempted to create Search with invalid version " + restApiVersion);
        } else {
            // Every accepted version gets V100 here, including 110 and later.
            return new Search.V100(criterion, maxSearchResults);
        }
    }

    public static Search create(RestApiVersion restApiVersion, InputStreamReader inputStream) throws ResourceJsonException {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return fromJson(restApiVersion, inputStream, Search.V110.class);
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return fromJson(restApiVersion, inputStream, Search.V100.class);
        } else {
            // Here an old version throws ResourceJsonException, unlike the
            // IllegalArgumentException thrown by the other create method.
            throw new ResourceJsonException("Attempted to create a Search with invalid version " + restApiVersion);
        }
    }

    public abstract String getCriterion();

    public abstract Integer getMaxSearchResults();

    public abstract boolean showDeleted();

    public static class V110 extends Search.V100 {
        /**
         * No constructor or setter in this class assigns the flag, so new V110() reports false
         * until something else fills it.
         */
        private boolean deleted;

        public V110() {
            super();
        }

        @Override
        public boolean showDeleted() {
            return this.deleted;
        }
    }

    public static class V100 extends Search {
        private String criterion;
        /**
         * The cap is boxed, so it may be null, and nothing rejects null or negative values.
         */
        private Integer maxSearchResults;

        public V100() {
        }

        public V100(String criterion, Integer maxSearchResults) {
            this.criterion = criterion;
            this.maxSearchResults = maxSearchResults;
        }

        @Override
        public String getCriterion() {
            return this.criterion;
        }

        @Override
        public Integer getMaxSearchResults() {
            return this.maxSearchResults;
        }

        @Override
        public boolean showDeleted() {
            return false;
        }

        @Override
        public void validate() {
        }
    }
}
