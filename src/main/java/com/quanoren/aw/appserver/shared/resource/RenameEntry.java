/*
 * Carries a rename request as a single link whose rel must be "path", from REST API version 100
 * on. create converts a generic Link into its V100 form. createFromInputStream parses JSON through
 * V100's own fromJson, which calls the Json helper directly and rejects a null result. validate
 * checks that the link is present, lets the link validate itself, then compares its rel.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.format.size.Json;

import java.io.InputStreamReader;
import java.io.Reader;

public abstract class RenameEntry extends BaseResource<RenameEntry> {
    private static final String EXPECTED_REL_VALUE = "path";

    public RenameEntry() {
    }

    public static RenameEntry create(RestApiVersion version, Link link) {
        if (!version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new IllegalArgumentException("Attempted to create a RenameEntry with invalid version " + version);
        }
        // The link is converted with toLinkV100 because V100 stores only the V100 link form.
        return new RenameEntry.V100(link.toLinkV100());
    }

    public static RenameEntry createFromInputStream(RestApiVersion version, InputStreamReader fileResource) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // Unlike the other resources, parsing skips BaseResource's version-aware fromJson, and
            // the version is not passed on.
            return RenameEntry.V100.fromJson(fileResource);
        } else {
            throw new IllegalArgumentException("Attempted to create a RenameEntry with invalid version " + version);
        }
    }

    public abstract Link getLink();

    public static class V100 extends RenameEntry {
        private Link.LinkV100 link;
        public V100() {
        }

        public V100(Link.LinkV100 link) {
            this.link = link;
        }

        public static RenameEntry.V100 fromJson(Reader in) throws ResourceJsonException {
            RenameEntry.V100 payload = Json.fromJson(in, RenameEntry.V100.class);
            if (payload == null) {
                // A null parse result gets the same text as ResourceUtils.NO_PAYLOAD_ERROR.
                throw new ResourceJsonException("No Payload Specified");
            } else {
                return payload;
            }
        }

        @Override
        public Link getLink() {
            return this.link;
        }

        @Override
        public void validate() throws ResourceJsonException {
            if (this.link == null) {
                throw new ResourceJsonException("No link included");
            } else {
                // The link's own validation runs first, so its errors take precedence over the rel
                // check.
                this.link.validate();
                // The comparison ignores case, so "PATH" or "Path" pass. Any other rel fails with
                // the generic missing-parameter message.
                if (!this.link.getRel().equalsIgnoreCase("path")) {
                    throw new ResourceJsonException("Encountered missing or empty required parameter");
                }
            }
        }
    }
}
