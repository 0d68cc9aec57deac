/*
 * Models one version of a stored entry for different REST API versions, with one subclass per wire
 * format. V100 holds a single number, V110 holds a version id and a content id, and V210 adds a
 * filesystem id. The static create overloads test the requested API version from the newest
 * threshold down and build the first matching subclass, from raw values or from JSON.
 * getRestApiClass answers the same question for type lookup. Each subclass supplies its own
 * validate, toJson and equals.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.util.RestApiVersionedValue;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import static com.quanoren.aw.commons.RestApiVersion.VERSION_100;
import static com.quanoren.aw.commons.RestApiVersion.VERSION_110;
import static com.quanoren.aw.commons.RestApiVersion.VERSION_210;

public abstract class EntryVersion extends BaseResource<EntryVersion>
{

    /**
     * Returns EntryVersionV110 for every version at or above VERSION_110, VERSION_210 included.
     * Anything older, such as VERSION_100, throws UnsupportedOperationException.
     */
    public static Class<? extends EntryVersion> getRestApiClass(RestApiVersion apiVersion)
    {
        if (apiVersion.isGreaterThanOrEqualTo(VERSION_110)) {
            return EntryVersionV110.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + apiVersion);
    }

    public static EntryVersion create(final RestApiVersion restApiVersion,
                                      final Long versionId, final Long contentId)
            throws ResourceJsonException
    {
        // Shorthand for the four-argument create with a null filesystem id, which only the V210
        // branch stores.
        return create(restApiVersion, null, versionId, contentId);
    }

    public static EntryVersion create(final RestApiVersion restApiVersion,
                                      final Long fileSystemId, final Long versionId,
                                      final Long contentId) throws ResourceJsonException
    {
        // Checks run from the newest threshold down, so the first match wins. For example,
        // VERSION_210 builds a V210 even though it also passes the V110 and V100 tests; reordering
        // these branches would hand newer callers an older shape.
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_210)) {
            return new EntryVersionV210(fileSystemId, versionId, contentId);
        }
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_110)) {
            return new EntryVersionV110(versionId, contentId);
        }
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_100)) {
            // The V100 shape keeps only one number, and it is filled from contentId; versionId is
            // dropped here.
            return new EntryVersionV100(contentId);
        }
        throw new ResourceJsonException("Attempted to create an EntryVersion with invalid version " + restApiVersion);
    }

    public static EntryVersion create(final RestApiVersion restApiVersion,
                                      final String json) throws ResourceJsonException
    {
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_110)) {
            // From VERSION_110 on, the JSON carries its own version tag and fromVersionedJson
            // resolves the concrete class. VERSION_100 input is the bare number instead.
            return fromVersionedJson(json, EntryVersion.class);
        }
        if (restApiVersion.isGreaterThanOrEqualTo(VERSION_100)) {
            return new EntryVersionV100(json);
        }
        throw new ResourceJsonException("Attempted to create an EntryVersion with invalid version " + restApiVersion);
    }

    public abstract Long getContentId();

    public Long getFilesystemId()
    {
        // Only V210 stores a filesystem id; every other shape reports null.
        return null;
    }

    public abstract Long getVersionId();

    /**
     * Two-field shape. The public no-argument constructor leaves both fields null, so validate
     * must pass before versionId is relied on.
     */
    public static class EntryVersionV110 extends EntryVersion
    {

        private Long versionId;
        private Long contentId;

        public EntryVersionV110()
        {
        }

        private EntryVersionV110(final Long versionId, final Long contentId)
        {
            this.versionId = versionId;
            this.contentId = contentId;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // Only versionId is required; contentId may stay null.
            if (versionId == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        @Override
        public Long getVersionId()
        {
            return versionId;
        }

        @Override
        public Long getContentId()
        {
            return contentId;
        }

        public MoreObjects.ToStringHelper toStringHelper()
        {
            // Kept apart from toString so V210 can override the helper with its extra field.
            return MoreObjects.toStringHelper(this).add("versionId", versionId)
                    .add("contentId", contentId);
        }

        @Override
        public String toString()
        {
            return toStringHelper().toString();
        }

        @Override
        public String toJson()
        {
            // Wraps this object with the VERSION_110 tag, so the output names its version.
            return new RestApiVersionedValue<>(RestApiVersion.VERSION_110, this).toString();
        }

        @Override
        public boolean equals(final Object o)
        {
            // Because V210 extends V110, a V210 passed here passes this instanceof test and is
            // matched on versionId and contentId alone.
            boolean isEqual = o instanceof EntryVersionV110;
            if (isEqual) {
                final EntryVersionV110 otherEntryVersion = (EntryVersionV110) o;
                isEqual = Objects.equal(versionId, otherEntryVersion.versionId);
                isEqual = isEqual && Objects.equal(contentId, otherEntryVersion.contentId);
            }
            return isEqual;
        }
    }

    /**
     * Adds a filesystem id. validate is inherited, so the filesystem id is optional.
     */
    public static class EntryVersionV210 extends EntryVersionV110
    {
        private Long filesystemId;

        @SuppressWarnings("unused")
        public EntryVersionV210()
        {
            super();
        }

        private EntryVersionV210(final Long filesystemId, final Long versionId, final Long contentId)
        {
            super(versionId, contentId);

            this.filesystemId = filesystemId;
        }

        @Override
        public Long getFilesystemId()
        {
            return this.filesystemId;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper()
        {
            // Builds a fresh helper rather than extending the parent's, reads the parent's private
            // fields through their getters, and lists filesystemId first.
            return MoreObjects.toStringHelper(this)
                    .add("filesystemId", filesystemId)
                    .add("versionId", getVersionId())
                    .add("contentId", getContentId());
        }

        @Override
        public String toString()
        {
            return this.toStringHelper().toString();
        }

        @Override
        public String toJson()
        {
            // Tags the output with VERSION_210 so it is told apart from V110 JSON.
            return new RestApiVersionedValue<>(RestApiVersion.VERSION_210, this).toString();
        }

        @Override
        public boolean equals(final Object o)
        {
            // The other object must be a V210 before the inherited fields are compared;
            // filesystemId is compared last.
            boolean isEqual = o instanceof EntryVersionV210;
            if (isEqual) {
                isEqual = super.equals(o);
            }
            if (isEqual) {
                final EntryVersionV210 otherEntryVersion = (EntryVersionV210) o;
                isEqual = Objects.equal(this.filesystemId, otherEntryVersion.filesystemId);
            }
            return isEqual;
        }
    }

    /**
     * Oldest shape: one number that answers both getVersionId and getContentId.
     */
    public static class EntryVersionV100 extends EntryVersion
    {

        private Long versionId;

        public EntryVersionV100()
        {
        }

        private EntryVersionV100(final Long versionId)
        {
            this.versionId = versionId;
        }

        private EntryVersionV100(final String json)
        {
            // Parses bare decimal text, so "42" becomes 42. Non-numeric or null text throws
            // NumberFormatException, not ResourceJsonException.
            this.versionId = Long.parseLong(json);
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            if (versionId == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        @Override
        public Long getVersionId()
        {
            return versionId;
        }

        @Override
        public Long getContentId()
        {
            // Returns the same value as getVersionId, since this shape has only one number; create
            // fills it from contentId.
            return versionId;
        }

        public MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this).add("versionId", this.versionId);
        }

        @Override
        public String toString()
        {
            return this.toStringHelper().toString();
        }

        @Override
        public String toJson()
        {
            // Writes the bare number, so 42 becomes "42", the same text the String constructor
            // parses. A null versionId fails on unboxing, so validate should pass first.
            return Long.toString(versionId);
        }

        @Override
        public boolean equals(final Object o)
        {
            boolean isEqual = o instanceof EntryVersionV100;
            if (isEqual) {
                final EntryVersionV100 otherEntryVersion = (EntryVersionV100) o;
                isEqual = Objects.equal(this.versionId, otherEntryVersion.versionId);
            }
            return isEqual;
        }
    }
}
