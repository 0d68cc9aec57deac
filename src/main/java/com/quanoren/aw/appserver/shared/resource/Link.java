/*
 * A versioned link that pairs a relation name with a URI. create returns LinkV100 for any version
 * at or above 1.00, and throws for older ones. toLinkV100 gives callers that concrete form, and
 * validate requires both strings to be present and non-empty.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.Strings;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

public abstract class Link extends BaseResource<Link>
{

    public static Link create(final RestApiVersion restApiVersion, final String rel,
                              final String uri)
    {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            return new LinkV100(rel, uri);
        }

        throw new IllegalArgumentException("Attempted to create a Link with invalid version" + restApiVersion);
    }

    public abstract String getRel();

    public abstract String getUri();

    /**
     * Lets callers that hold the abstract type get the 1.00 representation.
     */
    public abstract LinkV100 toLinkV100();

    public static class LinkV100 extends Link
    {
        private String rel;
        private String uri;

        public LinkV100()
        {
        }

        public LinkV100(final String rel,
                        final String uri)
        {
            this.rel = rel;
            this.uri = uri;
        }

        @Override
        public String getRel()
        {
            return rel;
        }

        @Override
        public String getUri()
        {
            return uri;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // Guava isNullOrEmpty fails on null or "", but a whitespace-only value such as " "
            // passes.
            if (Strings.isNullOrEmpty(rel) || Strings.isNullOrEmpty(uri))
            {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        @Override
        public LinkV100 toLinkV100()
        {
            // Returns this object, because LinkV100 is already the requested form.
            return this;
        }
    }
}
