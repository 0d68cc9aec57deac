/*
 * A versioned request for one page of a listing: a maximum result count, a page token, a sort key
 * and a collation. Only 2.00 and later is supported, and every supported version maps to V200.
 * Older versions fail differently depending on the entry point: getRestApiClass throws
 * UnsupportedOperationException, the value-based create throws IllegalArgumentException, and the
 * reader-based create throws ResourceJsonException.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStreamReader;

public abstract class ListingRequest extends BaseResource<ListingRequest>
{
    public static Class<? extends ListingRequest> getRestApiClass(
            final RestApiVersion restApiVersion)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            return V200.class;
        }
        throw new UnsupportedOperationException(
                "Unsupported rest api version " + restApiVersion);
    }

    public static ListingRequest create(final RestApiVersion restApiVersion,
                                        final String collation,
                                        final SortBy sortBy,
                                        final String pageToken,
                                        final Integer maxResults)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            // The argument order changes here: create takes collation first, but the V200
            // constructor takes maxResults first. Keep the two in step when editing either one.
            return new V200(maxResults, pageToken, sortBy, collation);
        }
        throw new IllegalArgumentException(
                "Attempted to create ListingRequest with invalid version " + restApiVersion);
    }

    public static ListingRequest create(final RestApiVersion restApiVersion,
                                        final InputStreamReader inputStreamReader)
            throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            return fromJson(restApiVersion, inputStreamReader, V200.class);
        }
        throw new ResourceJsonException(
                "Attempted to create ListingRequest with invalid version " + restApiVersion);
    }

    /**
     * Package-private, so only classes in this package can extend ListingRequest.
     */
    ListingRequest()
    {
    }

    public enum SortBy
    {
        NAME,
        MODIFY_DATE
    }

    public abstract Integer getMaxResults();

    public abstract String getPageToken();

    public abstract SortBy getSortBy();

    public abstract String getCollation();

    public static class V200 extends ListingRequest
    {
        private Integer maxResults;
        private String pageToken;
        private SortBy sortBy;
        private String collation;

        /**
         * Leaves every field null, which validate then rejects.
         */
        V200()
        {
        }

        public V200(final Integer maxResults,
                    final String pageToken,
                    final SortBy sortBy,
                    final String collation
                    )
        {
            this.maxResults = maxResults;
            this.pageToken = pageToken;
            this.sortBy = sortBy;
            this.collation = collation;
        }

        @Override
        public Integer getMaxResults()
        {
            return maxResults;
        }

        @Override
        public String getPageToken()
        {
            return pageToken;
        }

        @Override
        public SortBy getSortBy()
        {
            return sortBy;
        }

        @Override
        public String getCollation()
        {
            return collation;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // The null check on maxResults must run before the `>= 0` comparison unboxes it. A
            // value of 0 passes and -1 fails. pageToken is not checked, so it may be null.
            ResourceUtils.checkMissingParameter(maxResults);
            ResourceUtils.checkMissingParameter(sortBy);
            ResourceUtils.checkMissingParameter(collation);
            ResourceUtils.checkParameterValidity(maxResults >= 0);
        }
    }
}
