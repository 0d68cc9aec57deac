/*
 * Models a share-link request whose accepted fields grow with the REST API version, and picks the
 * concrete type that matches a caller's version. Static factories either parse a JSON reader or
 * build an instance from arguments. They test versions from newest to oldest, so each caller gets
 * the newest type its version allows. A private base holds lifetime, anonymity and link path; V200
 * adds the access-code flag, V210 the permission and V440 a unique id, and each extends equals,
 * hashCode and toString by its one extra field. Getters for fields a type does not store return
 * fixed defaults or throw.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.format.size.Json;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Callers work through these abstract accessors without knowing the concrete version type; older
 * types answer the newer getters with defaults or an exception.
 */
public abstract class ShareLinkRequest extends BaseResource<ShareLinkRequest> {

    /**
     * Only V210 and later store a permission; V100 and V200 always report READ_ONLY through the
     * base getter.
     */
    public enum PermissionType {
        READ_ONLY,
        WRITE_ONLY,
        READ_WRITE,
        READ_EDIT,
        READ_WRITE_EDIT
    }

    /**
     * Create an instance of ShareLinkRequest.
     * @param  version API version that decides which request type is read.
     * @return ShareLinkRequest
     */
    public static ShareLinkRequest create(final RestApiVersion version, final InputStreamReader reader)
            throws ResourceJsonException {
        // The checks run in descending order, and that order matters: if the VERSION_100 test came
        // first, every newer version would parse as V100 and lose its extra fields. For example,
        // VERSION_440 matches here and yields V440, while a version at least 210 but below 440
        // falls through to the next test.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            return ShareLinkRequestV440.fromJson(reader);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return ShareLinkRequestV210.fromJson(reader);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return ShareLinkRequestV200.fromJson(reader);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return ShareLinkRequestV100.fromJson(reader);
        }
        // Reached only when the version is below VERSION_100.
        String message = "Attempted to create a ShareLink with invalid version" + version;
        throw new ResourceJsonException(message);
    }

    public static ShareLinkRequest createWithAccessCodeSetting(final RestApiVersion version,
        final Integer lifetime,
        final Boolean anonymous,
        final Boolean accessCodeRequested,
        final PermissionType permission) throws ResourceJsonException {
        // The null argument resolves to the overload whose last parameter is the String uniqueId,
        // because the other six-argument overload expects a String as its fourth argument, not a
        // Boolean. So this path sets no link path and a null unique id.
        return createWithAccessCodeSetting(version, lifetime, anonymous, accessCodeRequested, permission, null);
    }

    public static ShareLinkRequest createWithAccessCodeSetting(final RestApiVersion version,
        final Integer lifetime,
        final Boolean anonymous,
        final String linkPath,
        final Boolean accessCodeRequested,
        final PermissionType permission) throws ResourceJsonException {
        // This overload carries a link path but has no VERSION_440 test, so any version from 210
        // upward yields V210. Versions below 200 throw, because V100 has no access-code field.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new ShareLinkRequestV210(lifetime, anonymous, linkPath, accessCodeRequested, permission);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return new ShareLinkRequestV200(lifetime, anonymous, linkPath, accessCodeRequested);
        } else {
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + version);
        }
    }

    public static ShareLinkRequest createWithAccessCodeSetting(final RestApiVersion version,
            final Integer lifetime,
            final Boolean anonymous,
            final Boolean accessCodeRequested,
            final PermissionType permission,
            final String uniqueId) throws ResourceJsonException {
        // The unique id is kept only at 440 or above; below 210 the permission is dropped as well,
        // and below 200 the call throws.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            return new ShareLinkRequestV440(lifetime, anonymous, accessCodeRequested, permission, uniqueId);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new ShareLinkRequestV210(lifetime, anonymous, accessCodeRequested, permission);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
                return new ShareLinkRequestV200(lifetime, anonymous, accessCodeRequested);
        } else {
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + version);
        }
    }

    public static ShareLinkRequest createWithNoAccessCodeSetting(final RestApiVersion version, final Integer lifetime,
            final Boolean anonymous, final PermissionType permission) throws ResourceJsonException {
        // The null resolves to the overload taking a PermissionType and then a String uniqueId, so
        // no link path is set.
        return createWithNoAccessCodeSetting(version, lifetime, anonymous, permission, null);
    }

    public static ShareLinkRequest createWithNoAccessCodeSetting(final RestApiVersion version, final Integer lifetime,
            final Boolean anonymous, final String linkPath, final PermissionType permission) throws ResourceJsonException {
        // The access-code flag is fixed to FALSE here. The V100 branch drops both the permission
        // and the flag, and that V100 instance reports them as READ_ONLY and false.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new ShareLinkRequestV210(lifetime, anonymous, linkPath, Boolean.FALSE, permission);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
                return new ShareLinkRequestV200(lifetime, anonymous, linkPath, Boolean.FALSE);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
                return new ShareLinkRequestV100(lifetime, anonymous, linkPath);
        } else {
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + version);
        }
    }

    public static ShareLinkRequest createWithNoAccessCodeSetting(final RestApiVersion version, final Integer lifetime,
            final Boolean anonymous, final PermissionType permission, final String uniqueId) throws ResourceJsonException {
        // Same version ladder as the access-code overload above, but with the flag forced to FALSE
        // and a V100 branch added at the bottom.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            return new ShareLinkRequestV440(lifetime, anonymous, Boolean.FALSE, permission, uniqueId);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            return new ShareLinkRequestV210(lifetime, anonymous, Boolean.FALSE, permission);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            return new ShareLinkRequestV200(lifetime, anonymous, Boolean.FALSE);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new ShareLinkRequestV100(lifetime, anonymous);
        } else {
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + version);
        }
    }

    public abstract Integer getLifetime();

    public abstract String getLink();

    public abstract void setLifetime(Integer lifetime);

    public abstract Boolean isAccessCodeRequested();

    public abstract PermissionType getPermission();

    public abstract Boolean isAnonymous();

    public abstract String getUniqueId();

    /**
     * Private shared base, so every instance a caller sees is one of the four public subclasses.
     */
    private static abstract class ShareLinkSettings extends ShareLinkRequest {

        private Integer lifetime;
        /**
         * The FALSE default applies only to no-arg construction; the argument constructors can
         * store null, which isAnonymous maps back to FALSE.
         */
        private Boolean anonymous = Boolean.FALSE;
        private String linkPath;

        protected ShareLinkSettings() { }

        protected ShareLinkSettings(Integer lifetime, Boolean anonymous) {
            this.lifetime = lifetime;
            this.anonymous = anonymous;
        }

        protected ShareLinkSettings(Integer lifetime, Boolean anonymous, String linkPath) {
            this.lifetime = lifetime;
            this.anonymous = anonymous;
            this.linkPath = linkPath;
        }

        @Override
        public void setLifetime(final Integer lifetime) {
            this.lifetime = lifetime;
        }

        @Override
        public Integer getLifetime() {
            return this.lifetime;
        }

        @Override
        public Boolean isAccessCodeRequested() {
            // These two fixed answers are what V100 reports. V200 overrides the access-code
            // getter, and V210 overrides the permission getter.
            return false;
        }

        @Override
        public PermissionType getPermission() {
            return PermissionType.READ_ONLY;
        }

        @Override
        public Boolean isAnonymous() {
            return this.anonymous == null ? Boolean.FALSE : this.anonymous;
        }

        @Override
        public String getLink() {
            return this.linkPath;
        }

        @Override
        public boolean equals(final Object that) {
            if (this == that) {
                return true;
            }
            // The exact class comparison means requests of different versions are never equal,
            // even with identical fields. As a result, the instanceof checks in the subclasses
            // always hold once this method has returned true.
            if (that == null || getClass() != that.getClass()) {
                return false;
            }

            final ShareLinkSettings another = (ShareLinkSettings) that;

            return Objects.equal(this.lifetime, another.lifetime)
                && Objects.equal(this.anonymous, another.anonymous)
                && Objects.equal(this.linkPath, another.linkPath);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal requests get equal
            // hashes.
            return Objects.hashCode(this.lifetime, this.anonymous, this.linkPath);
        }

        @Override
        public void validate() {
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        /**
         * Subclasses chain onto this helper, each adding one field, so toString lists the base
         * fields first and the newest field last.
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this)
                .add("lifetime", this.lifetime)
                .add("isAnonymous", this.anonymous)
                .add("link", this.linkPath);
        }
    }

    /**
     * Carries only lifetime, anonymity and link path; the access-code flag and permission come
     * from the base defaults.
     */
    public static class ShareLinkRequestV100 extends ShareLinkSettings {

        /**
         * The public no-arg constructor leaves the field defaults in place. The argument
         * constructors are private and are reached only through the enclosing class's factories.
         */
        public ShareLinkRequestV100() {
            super();
        }

        private ShareLinkRequestV100(Integer lifetime, Boolean anonymous, String linkPath) {
            super(lifetime, anonymous, linkPath);
        }

        private ShareLinkRequestV100(Integer lifetime, Boolean anonymous) {
            super(lifetime, anonymous);
        }

        /**
         * Hidden keeps this getter out of the generated OpenAPI schema. Calling it always throws,
         * because V100 has no unique id.
         */
        @Override
        @io.swagger.v3.oas.annotations.Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("ShareLinkRequestV100 has no unique identifier");
        }

        public static ShareLinkRequestV100 fromJson(final Reader reader) throws ResourceJsonException {
            final ShareLinkRequestV100 shareLinkRequest = Json.fromJson(reader, ShareLinkRequestV100.class);
            // A null result from the parser becomes an exception, so callers never receive a null
            // request.
            if (shareLinkRequest == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            shareLinkRequest.validate();
            return shareLinkRequest;
        }
    }

    public static class ShareLinkRequestV200 extends ShareLinkSettings {

        /**
         * FALSE only after no-arg construction; the argument constructors can store null.
         */
        private Boolean accessCodeRequested = Boolean.FALSE;

        public ShareLinkRequestV200() {
            super();
        }

        private ShareLinkRequestV200(Integer lifetime, Boolean anonymous, Boolean accessCodeRequested) {
            super(lifetime, anonymous);
            this.accessCodeRequested = accessCodeRequested;
        }

        private ShareLinkRequestV200(Integer lifetime, Boolean anonymous, String linkPath,
                Boolean accessCodeRequested) {
            super(lifetime, anonymous, linkPath);
            this.accessCodeRequested = accessCodeRequested;
        }

        @Override
        public Boolean isAccessCodeRequested() {
            // Maps a stored null to FALSE, so callers always get a non-null flag.
            return this.accessCodeRequested == null ? Boolean.FALSE : this.accessCodeRequested;
        }

        @Override
        @io.swagger.v3.oas.annotations.Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("ShareLinkRequestV200 has no unique identifier");
        }

        public static ShareLinkRequestV200 fromJson(final Reader reader) throws ResourceJsonException {
            final ShareLinkRequestV200 shareLinkRequestV200 = Json.fromJson(reader, ShareLinkRequestV200.class);
            if (shareLinkRequestV200 == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            shareLinkRequestV200.validate();
            return shareLinkRequestV200;
        }

        @Override
        public boolean equals(final Object that) {
            // The class check is left to the base equals. The flags are compared through the
            // getter, so a stored null and FALSE count as equal here.
            return (super.equals(that) && that instanceof ShareLinkRequestV200)
                && Objects.equal(this.isAccessCodeRequested(), ((ShareLinkRequestV200) that).isAccessCodeRequested());
        }

        @Override
        public int hashCode() {
            // Guava's varargs Objects.hashCode on one value gives 31 plus that value's hash. A
            // FALSE flag therefore adds 31 + 1237 = 1268, giving base*31 + 1268, and a null flag
            // gives base*31 + 31.
            return super.hashCode() * 31 + Objects.hashCode(this.isAccessCodeRequested());
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("isAccessCodeRequested", isAccessCodeRequested());
        }
    }

    public static class ShareLinkRequestV210 extends ShareLinkRequestV200 {

        /**
         * READ_ONLY only after no-arg construction. The argument constructors store whatever the
         * caller passes, including null, and getPermission returns it as is.
         */
        private PermissionType permission = PermissionType.READ_ONLY;

        public ShareLinkRequestV210() {
            super();
        }

        private ShareLinkRequestV210(Integer lifetime, Boolean anonymous, Boolean accessCodeRequested,
                PermissionType permission) {
            super(lifetime, anonymous, accessCodeRequested);
            this.permission = permission;
        }

        private ShareLinkRequestV210(Integer lifetime, Boolean anonymous, String linkPath, Boolean accessCodeRequested,
                PermissionType permission) {
            super(lifetime, anonymous, linkPath, accessCodeRequested);
            this.permission = permission;
        }

        @Override
        public PermissionType getPermission() {
            return this.permission;
        }

        @Override
        @io.swagger.v3.oas.annotations.Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("ShareLinkRequestV210 has no unique identifier");
        }

        /**
         * Same null check and validate call as the older types; only the class handed to the
         * parser differs.
         */
        public static ShareLinkRequestV210 fromJson(final Reader reader) throws ResourceJsonException {
            final ShareLinkRequestV210 shareLinkRequestV210 = Json.fromJson(reader, ShareLinkRequestV210.class);
            if (shareLinkRequestV210 == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            shareLinkRequestV210.validate();
            return shareLinkRequestV210;
        }

        @Override
        public boolean equals(final Object that) {
            // Compares this request's permission field against the other request's getter, which
            // returns that request's field unchanged.
            return (super.equals(that) && that instanceof ShareLinkRequestV210)
                && Objects.equal(this.permission, ((ShareLinkRequestV210) that).getPermission());
        }

        @Override
        public int hashCode() {
            // Each subclass level multiplies the parent hash by 31 and adds its own field's hash,
            // so all stored fields contribute to the final value.
            return super.hashCode() * 31 + Objects.hashCode(this.permission);
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            // The label "getPermission" is the key that appears in toString output.
            return super.toStringHelper().add("getPermission", getPermission());
        }
    }

    /**
     * The only type whose getUniqueId returns a value instead of throwing.
     */
    public static class ShareLinkRequestV440 extends ShareLinkRequestV210 {
        private String uniqueId;

        public ShareLinkRequestV440() {
            super();
        }

        private ShareLinkRequestV440(Integer lifetime, Boolean anonymous, String linkPath, Boolean accessCodeRequested,
                PermissionType permission, String uniqueId) {
            super(lifetime, anonymous, linkPath, accessCodeRequested, permission);
            this.uniqueId = uniqueId;
        }

        private ShareLinkRequestV440(Integer lifetime, Boolean anonymous, Boolean accessCodeRequested,
                                            PermissionType permission, String uniqueId) {
            super(lifetime, anonymous, accessCodeRequested, permission);
            this.uniqueId = uniqueId;
        }

        @Override
        public String getUniqueId() {
            // May be null, for instance when the four-argument factory overloads pass null for a
            // version of 440 or above.
            return uniqueId;
        }

        public static ShareLinkRequestV440 fromJson(final Reader reader) throws ResourceJsonException {
            final ShareLinkRequestV440 shareLinkRequestV440 = Json.fromJson(reader, ShareLinkRequestV440.class);
            if (shareLinkRequestV440 == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            shareLinkRequestV440.validate();
            return shareLinkRequestV440;
        }

        @Override
        public boolean equals(final Object that) {
            // The unique id is compared after all inherited fields, so two V440 requests are equal
            // only when every field from all four levels matches.
            return  (super.equals(that) && that instanceof ShareLinkRequestV440)
                    && Objects.equal(uniqueId, ((ShareLinkRequestV440) that).getUniqueId());
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(uniqueId);
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            // Adds the unique id last, after the permission added by V210.
            return super.toStringHelper().add("uniqueId", getUniqueId());
        }
    }
}
