package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.hash.HashBuilder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Resource to be used for representing a user and his properties
 */
public abstract class User extends BaseResource<User> {

    /**
     * Retrieves the right version of the User class
     *
     * @param version the version of the User class required
     * @return the class implementing the given version of the user API
     */
    public static Class< ? extends User> getRestApiClass(RestApiVersion version) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return UserV110.class;
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return UserV100.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + version);
    }


    /**
     * Creates an instance of a User resource
     *
     * @param version  the version of the User resource
     * @param userId   the identifier of the user
     * @param userName the user name
     * @param quota    the maximum allowed capacity for a user account
     * @param usage    the space being consumed by the user
     * @param token    the user's latest transaction token
     * @param links    the links related to the user
     * @return User resource object
     */
    public static User create(final RestApiVersion version, final String userId, final String userName, final Long quota, final Long usage,
                              final String token, final String displayName, final boolean folderSharingEnabled, final Links links) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new UserV110(userId, userName, quota, usage, token, displayName, folderSharingEnabled, links);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // V100 stores a numeric transaction id, so the token must parse as a long; a null or
            // non-numeric token throws NumberFormatException. Example: "17" gives 17.
            return new UserV100(userId, userName, quota, usage, Long.valueOf(token), displayName, links);
        }
        throw new IllegalArgumentException("Attempted to create a User with invalid version " + version);
    }

    /**
     * Create a User object
     *
     * @param version  the version of the User type to be created
     * @param stream   the stream to be processed
     * @return a User
     */
    public static User create(final RestApiVersion version, final InputStream stream) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return fromJson(version, new InputStreamReader(stream), UserV110.class);
        }
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return fromJson(version, new InputStreamReader(stream), UserV100.class);
        }
        throw new IllegalArgumentException("Attempted to create a User with invalid version " + version);
    }

    /**
     * @return the user id
     */
    public abstract String getUserId();

    /**
     * @return the user name
     */
    public abstract String getUserName();

    /**
     * @return the quota
     */
    public abstract Long getQuota();

    /**
     * return the display name
     *
     * @return Field displayName
     */
    public abstract String getDisplayName();

    /**
     * @return the usage
     */
    public abstract Long getUsage();

    /**
     * Base User class holding the fields common to all versions
     */
    private abstract static class UserBase extends User {

        @Schema(description = "The unique id of user")
        private String userId;
        @Schema(description = "The username of user")
        private String userName;
        @Schema(description = "The maximum available storage quota value")
        private Long quota;
        @Schema(description = "The used storage information")
        private Long usage;
        @Schema(description = "The links")
        private Links links;
        @Schema(description = "The display name of the user")
        private String displayName;

        @SuppressWarnings("unused")
        public UserBase() {
        }

        /**
         * Constructor
         *
         * @param userId       the identifier of the user
         * @param userName     the user name
         * @param quota        the maximum allowed capacity for a user account
         * @param usage        the space being consumed by the user
         * @param displayName  the display name of the user
         * @param links        the links related to the user
         */
        public UserBase(final String userId, final String userName, final Long quota, final Long usage,
                    final String displayName, final Links links) {
            this.userId = userId;
            this.userName = userName;
            this.quota = quota;
            this.usage = usage;
            this.links = links;
            // A null display name is stored as an empty string, so getDisplayName never returns
            // null for objects built here.
            this.displayName = displayName == null ? "" : displayName;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // The user name must be present and non-empty; the id, quota, usage and links only
            // need to be present.
            ResourceUtils.checkMissingOrEmptyParameter(userName);
            ResourceUtils.checkMissingParameter(userId);
            ResourceUtils.checkMissingParameter(quota);
            ResourceUtils.checkMissingParameter(usage);
            ResourceUtils.checkMissingParameter(links);
        }

        @Override
        public String getUserId() {
            return userId;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public Long getQuota() {
            return quota;
        }

        @Override
        public Long getUsage() {
            return usage;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public Links getLinks() {
            return links;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = true;

            if (this == o) {
                return true;
            }

            // Compares exact classes, so a UserV100 never equals a UserV110 even when their shared
            // fields match.
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            UserBase other = (UserBase)o;

            // Links take no part in equality, and none in hashCode either, so the two stay
            // consistent.
            if (!(Objects.equal(this.userId, other.userId) &&
                  Objects.equal(this.userName, other.userName) &&
                  Objects.equal(this.quota, other.quota) &&
                  Objects.equal(this.usage, other.usage) &&
                  Objects.equal(this.displayName, other.displayName))) {
                return false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            return hashCodeHelper().build();
        }

        protected HashBuilder hashCodeHelper() {
            return HashBuilder.of(userId, userName, quota, usage, displayName);
        }
    }

    /**
     * User class to store transaction id
     */
    public static class UserV100 extends UserBase {

        private Long transactionId;

        @SuppressWarnings("unused")
        public UserV100() {
        }

        /**
         * Constructor
         *
         * @param userId the user id
         * @param userName the user name
         * @param quota  the maximum allowed capacity for a user account
         * @param usage  the space being consumed by the user
         * @param transactionId    the user's latest transaction id
         * @param displayName  the display name of the user
         * @param links  links related to the user resource
         */
        public UserV100(final String userId, final String userName, final Long quota, final Long usage, final Long transactionId,
                        final String displayName, final Links links) {
            super(userId, userName, quota, usage, displayName, links);
            this.transactionId = transactionId;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = super.equals(o);
            // The instanceof test is always true once the parent has passed its exact class check;
            // it guards the cast.
            if (result && o instanceof UserV100) {
                result = Objects.equal(this.transactionId, ((UserV100)o).transactionId);
            } else {
                result = false;
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Extends the parent hash with the transaction id to match the extra field compared in
            // equals.
            return hashCodeHelper().append(transactionId).build();
        }

        /**
         * get the user's latest transaction id
         *
         * @return Long, the user's latest transaction id
         */
        public Long getTransactionId() {
            return transactionId;
        }
    }

    /**
     * User class to store transaction token
     */
    public static class UserV110 extends UserBase {

        @Schema(description = "The current token for user")
        private String token;
        @Schema(description = "True, if folder sharing is allowed for us")
        private boolean folderSharingEnabled;

        @SuppressWarnings("unused")
        public UserV110() {
        }

        /**
         * Constructor
         *
         * @param userId             the user id
         * @param userName           the user name
         * @param quota              the maximum allowed capacity for a user account
         * @param usage              the space being consumed by the user
         * @param token              the user's latest transaction token
         * @param displayName        the display name of the user
         * @param folderSharingEnabled If folder sharing is enabled, or not
         * @param links              links related to the user resource
         */
        public UserV110(final String userId, final String userName, final Long quota, final Long usage, final String token,
                        final String displayName, final boolean folderSharingEnabled, final Links links) {
            super(userId, userName, quota, usage, displayName, links);
            this.token = token;
            this.folderSharingEnabled = folderSharingEnabled;
        }

        /**
         * get user's token
         *
         * @return user's token
         */
        public String getToken() {
            return token;
        }

        /**
         * @return If folder sharing enabled or not
         */
        public Boolean getFolderSharingEnabled() {
            // The primitive field is boxed, so this never returns null.
            return folderSharingEnabled;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = super.equals(o) && o instanceof UserV110;
            if (result) {
                UserV110 other = (UserV110)o;
                result = Objects.equal(this.token, other.token) &&
                         Objects.equal(Boolean.valueOf(this.folderSharingEnabled), Boolean.valueOf(other.folderSharingEnabled));
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Hashes the token and the sharing flag, the same fields equals compares.
            return hashCodeHelper().appendAll(token, folderSharingEnabled).build();
        }
    }
}
