/*
 * Wraps a list of Entry results from a search. It is supported from version 100 and always
 * realised as ListingV100. The factories either wrap the given list or deserialize JSON. Validate
 * only requires the list to be non-null, so an empty list or null entries pass, and the entries
 * themselves are not validated.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public abstract class SearchListing extends BaseResource<SearchListing> {
    public static Class<? extends SearchListing> getRestApiClass(RestApiVersion restApiVersion) {
        // Versions below 100 throw UnsupportedOperationException here, while both create overloads
        // throw IllegalArgumentException, even the stream-based one.
        if (!restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }
        return SearchListing.ListingV100.class;
    }

    public static SearchListing create(RestApiVersion restApiVersion, List<Entry> entry) {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new SearchListing.ListingV100(entry);
        } else {
            throw new IllegalArgumentException("Attempted to create a SearchListing with invalid version" + restApiVersion);
        }
    }

    public static SearchListing create(RestApiVersion restApiVersion, InputStream inputStream) throws ResourceJsonException {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), SearchListing.ListingV100.class);
        } else {
            throw new IllegalArgumentException("Attempted to create a SearchListing with invalid version" + restApiVersion);
        }
    }

    public abstract List<Entry> getEntries();

    public static class ListingV100 extends SearchListing {
        /**
         * This is null after the no-arg constructor and is stored by reference when passed in.
         */
        private List<Entry> entries;
        public ListingV100() {
        }

        public ListingV100(List<Entry> entries) {
            this.entries = entries;
        }

        @Override
        public void validate() throws ResourceJsonException {
            if (this.entries == null) {
                // This uses the same text as ResourceUtils.MISSING_OR_EMPTY_REQUIRED_PARAM_ERROR,
                // but only a null list triggers it, not an empty one.
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        @Override
        public List<Entry> getEntries() {
            return this.entries;
        }
    }

}
