/*
 * Builds and parses share-link response payloads in one of three versioned shapes, chosen by the
 * REST API version of the call. The static factories on the abstract parent pick the newest
 * subclass whose version threshold the caller meets: V210 adds a permission to the V200 fields,
 * and V200 adds an access code to V100's lifetime, anonymous flag and link path. Callers hold the
 * result only through the abstract getters, so a V100 object answers getAccessCode with
 * UnsupportedOperationException and anything below V210 reports READ_ONLY permission. Each
 * subclass has its own fromJson, reached through create, which rejects a null parse result.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest.PermissionType;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.format.size.Json;

import java.io.InputStreamReader;
import java.io.Reader;

public abstract class ShareLinkResponse extends BaseResource<ShareLinkResponse> {
    /**
     * Versions below VERSION_200 are rejected because V100 has no access-code field; a VERSION_210
     * or later caller gets the permission stored, while a VERSION_200 caller loses it and later
     * reads READ_ONLY.
     */
    public static ShareLinkResponse createLinkWithAccessCode(RestApiVersion version, Integer lifetime, Boolean anonymous,
                                                             String linkPath, String accessCode, PermissionType permission)
        throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new ShareLinkResponseV210(lifetime, anonymous, linkPath, accessCode, permission);
        } else {
            if (!version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
                throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + version);
            }
            return new ShareLinkResponseV200(lifetime, anonymous, linkPath, accessCode);
        }
    }

    /**
     * Without an access code, V200 and V210 store an empty string rather than null, so
     * getAccessCode returns "" for them; VERSION_100 callers are accepted here and get a V100,
     * whose getAccessCode throws.
     */
    public static ShareLinkResponse createLinkWithNoAccessCode(RestApiVersion version, Integer lifetime, Boolean anonymous,
                                                               String linkPath, PermissionType permission)
        throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new ShareLinkResponseV210(lifetime, anonymous, linkPath, "", permission);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return new ShareLinkResponseV200(lifetime, anonymous, linkPath, "");
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new ShareLinkResponseV100(lifetime, anonymous, linkPath);
        } else {
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + version);
        }
    }

    /**
     * Applies the same version rules as the overload above but leaves the link path unset, so
     * getLink on the result returns null.
     */
    public static ShareLinkResponse createLinkWithAccessCode(RestApiVersion version, Integer lifetime, Boolean anonymous,
                                                             String accessCode, PermissionType permission)
        throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new ShareLinkResponseV210(lifetime, anonymous, accessCode, permission);
        } else {
            if (!version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
                throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + version);
            }
            return new ShareLinkResponseV200(lifetime, anonymous, accessCode);
        }
    }

    /**
     * Link-less form of the no-code factory: V210 and V200 receive "" as the access code, and all
     * three shapes leave the link path null.
     */
    public static ShareLinkResponse createLinkWithNoAccessCode(RestApiVersion version, Integer lifetime, Boolean anonymous,
                                                               PermissionType permission)
        throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new ShareLinkResponseV210(lifetime, anonymous, "", permission);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return new ShareLinkResponseV200(lifetime, anonymous, "");
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new ShareLinkResponseV100(lifetime, anonymous);
        } else {
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + version);
        }
    }

    /**
     * Dispatches to the matching subclass parser; for a version below VERSION_100 it throws before
     * reading anything from the stream.
     */
    public static ShareLinkResponse create(RestApiVersion version, InputStreamReader isr) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return ShareLinkResponseV210.fromJson(isr);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return ShareLinkResponseV200.fromJson(isr);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return ShareLinkResponseV100.fromJson(isr);
        } else {
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version" + version);
        }
    }

    public abstract void setLifetime(Integer lifetime);

    public abstract Integer getLifetime();

    public abstract Boolean isAnonymous();

    public abstract String getLink();

    /**
     * V100 throws UnsupportedOperationException here, so callers must know the version before
     * asking for the code.
     */
    public abstract String getAccessCode();

    /**
     * Only V210 holds a stored value; the shared base returns a fixed READ_ONLY for the older
     * shapes.
     */
    public abstract PermissionType getPermission();

    /**
     * Holds the fields that all three versions share; anonymous starts at FALSE for objects made
     * through the no-arg constructor, but the other constructors store whatever Boolean is passed,
     * null included.
     */
    public abstract static class ShareLinkResponseBase extends ShareLinkResponse {
        private Integer lifetime;
        private Boolean anonymous = Boolean.FALSE;
        private String linkPath;

        protected ShareLinkResponseBase() {
        }

        protected ShareLinkResponseBase(Integer lifetime, Boolean anonymous) {
            this.lifetime = lifetime;
            this.anonymous = anonymous;
        }

        protected ShareLinkResponseBase(Integer lifetime, Boolean anonymous, String linkPath) {
            this.lifetime = lifetime;
            this.anonymous = anonymous;
            this.linkPath = linkPath;
        }

        public void setLifetime(Integer lifetime) {
            this.lifetime = lifetime;
        }

        public Integer getLifetime() {
            return lifetime;
        }

        /**
         * Normalises a null flag to FALSE, so callers never see null here even when a constructor
         * stored null.
         */
        public Boolean isAnonymous() {
            return anonymous == null ? Boolean.FALSE : anonymous;
        }

        public String getLink() {
            return linkPath;
        }

        /**
         * Fixed answer for the versions without a permission field; V210 overrides it.
         */
        public PermissionType getPermission() {
            return PermissionType.READ_ONLY;
        }

        /**
         * Performs no checks, so each subclass's fromJson accepts any non-null payload, even one
         * whose fields are all null.
         */
        public void validate() {
        }

        /**
         * Equal only to an object of exactly the same runtime class, so a V100 never equals a V200
         * with the same lifetime, flag and link.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && getClass() == obj.getClass()) {
                ShareLinkResponseV100 other = (ShareLinkResponseV100) obj;
                // The anonymous flags are compared normalised, so null and false are equal.
                return Objects.equal(this.lifetime, other.getLifetime()) && Objects.equal(this.isAnonymous(), other.isAnonymous()) && Objects.equal(this.linkPath, other.getLink());
            } else {
                return false;
            }
        }

        /**
         * Hashes the normalised flag to stay consistent with equals, where null and FALSE compare
         * equal.
         */
        public int hashCode() {
            return Objects.hashCode(this.lifetime, this.isAnonymous(), this.linkPath);
        }

        /**
         * Prints the raw field, so a null flag shows as null here even though isAnonymous reports
         * false.
         */
        public String toString() {
            return MoreObjects.toStringHelper(this).add("lifetime", lifetime).add("isAnonymous", anonymous).add("link", linkPath).toString();
        }
    }

    /**
     * Oldest shape: lifetime, anonymous flag and an optional link path, with no access code.
     */
    public static class ShareLinkResponseV100 extends ShareLinkResponseBase {
        public ShareLinkResponseV100() {
        }

        public ShareLinkResponseV100(Integer lifetime, Boolean anonymous, String linkPath) {
            super(lifetime, anonymous, linkPath);
        }

        public ShareLinkResponseV100(Integer lifetime, Boolean anonymous) {
            super(lifetime, anonymous);
        }

        public String getAccessCode() {
            throw new UnsupportedOperationException();
        }

        /**
         * When Json.fromJson yields null the call fails with "No Payload Specified"; otherwise the
         * object goes through validate, which adds no checks, and is returned.
         */
        public static ShareLinkResponseBase fromJson(Reader reader) throws ResourceJsonException {
            ShareLinkResponseV100 payload = Json.fromJson(reader, ShareLinkResponseV100.class);
            if (payload == null) {
                throw new ResourceJsonException("No Payload Specified");
            } else {
                payload.validate();
                return payload;
            }
        }
    }

    public static class ShareLinkResponseV200 extends ShareLinkResponseBase {
        /**
         * Set to "" rather than null when the factories build a response without a code.
         */
        private String accessCode;

        public ShareLinkResponseV200() {
        }

        public ShareLinkResponseV200(Integer lifetime, Boolean anonymous, String linkPath, String accessCode) {
            super(lifetime, anonymous, linkPath);
            this.accessCode = accessCode;
        }

        public ShareLinkResponseV200(Integer lifetime, Boolean anonymous, String accessCode) {
            super(lifetime, anonymous);
            this.accessCode = accessCode;
        }

        public static ShareLinkResponseBase fromJson(Reader reader) throws ResourceJsonException {
            ShareLinkResponseV200 payload = Json.fromJson(reader, ShareLinkResponseV200.class);
            if (payload == null) {
                throw new ResourceJsonException("No Payload Specified");
            } else {
                payload.validate();
                return payload;
            }
        }

        public String getAccessCode() {
            return accessCode;
        }

        /**
         * Compares through the getters, so lifetime, normalised anonymous flag, link and access
         * code must all match on top of the exact-class check.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && getClass() == obj.getClass()) {
                ShareLinkResponse other = (ShareLinkResponse) obj;
                return Objects.equal(this.getLifetime(), other.getLifetime()) && Objects.equal(this.isAnonymous(), other.isAnonymous())
                    && Objects.equal(this.getLink(), other.getLink()) && Objects.equal(this.getAccessCode(), other.getAccessCode());
            } else {
                return false;
            }
        }

        /**
         * Leaves the link out of the hash; equal objects still hash alike because every hashed
         * value is also compared in equals.
         */
        public int hashCode() {
            return Objects.hashCode(this.getLifetime(), this.isAnonymous(), this.getAccessCode());
        }

        public String toString() {
            return MoreObjects.toStringHelper(this).add("lifetime", getLifetime()).add("isAnonymous", isAnonymous())
                .add("link", getLink()).add("accessCode", getAccessCode()).toString();
        }
    }

    /**
     * Newest shape, adding the link's permission to the V200 fields.
     */
    public static class ShareLinkResponseV210 extends ShareLinkResponseV200 {
        /**
         * Starts at READ_ONLY for objects made through the no-arg constructor; the other
         * constructors overwrite it with the caller's value, which may be null.
         */
        private PermissionType permission = PermissionType.READ_ONLY;

        public ShareLinkResponseV210() {
        }

        public ShareLinkResponseV210(Integer lifetime, Boolean anonymous, String linkPath, String accessCode, PermissionType permission) {
            super(lifetime, anonymous, linkPath, accessCode);
            this.permission = permission;
        }

        public ShareLinkResponseV210(Integer lifetime, Boolean anonymous, String accessCode, PermissionType permission) {
            super(lifetime, anonymous, accessCode);
            this.permission = permission;
        }

        public static ShareLinkResponseBase fromJson(Reader reader) throws ResourceJsonException {
            ShareLinkResponseV210 payload = Json.fromJson(reader, ShareLinkResponseV210.class);
            if (payload == null) {
                throw new ResourceJsonException("No Payload Specified");
            } else {
                payload.validate();
                return payload;
            }
        }

        /**
         * Replaces the base's fixed READ_ONLY with the stored value.
         */
        public PermissionType getPermission() {
            return permission;
        }

        /**
         * Adds permission to the V200 comparison, so two links differing only in permission are
         * not equal.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && getClass() == obj.getClass()) {
                ShareLinkResponse other = (ShareLinkResponse) obj;
                return Objects.equal(this.getLifetime(), other.getLifetime()) && Objects.equal(this.isAnonymous(), other.isAnonymous())
                    && Objects.equal(this.getLink(), other.getLink()) && Objects.equal(this.getAccessCode(), other.getAccessCode())
                    && Objects.equal(this.getPermission(), other.getPermission());
            } else {
                return false;
            }
        }
        /**
         * Permission and link stay out of the hash; values compared in equals but not hashed only
         * raise the chance of collisions and keep equal objects hashing alike.
         */
        public int hashCode() {
            return Objects.hashCode(this.getLifetime(), this.isAnonymous(), this.getAccessCode());
        }

        public String toString() {
            return MoreObjects.toStringHelper(this).add("lifetime", getLifetime()).add("isAnonymous", isAnonymous())
                .add("link", getLink()).add("accessCode", getAccessCode())
                .add("permission", getPermission()).toString();
        }

    }
}
