/*
 * Models the credentials a device sends to authenticate, as three versioned classes stacked by
 * inheritance. AuthenticationV100 holds the eight basic fields and provides equals, hashCode and a
 * toString that masks the password. AuthenticationV101 adds only its own JSON parser, and
 * AuthenticationV200 adds the initial token and provider id. The two static create methods pick
 * the class by API version, either building it from values or parsing it from a reader. The outer
 * class returns null for the initial token and provider id, so only AuthenticationV200 returns
 * stored values for them.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.format.size.Json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Authentication resource that contains a username and password, used to authenticate the device with the server.
 */
public abstract class Authentication extends BaseResource<Authentication> implements AuthenticationInterface {

	/**
	 * Create an Authentication object from the given fields.
	 *
	 * @param version - The API version
	 * @return An Authentication object with the fields set accordingly
	 * @throws ResourceJsonException if the version is not valid
	 */
    public static Authentication create(
		RestApiVersion version, String username, String password, String uniqueId, String grantType,
		String nickname, String type, String deviceVersion, String clientId,
        String initialToken, String providerId) throws ResourceJsonException
    {
		// Branches are tried in order and the first match wins. A version from 100 up to, but not
		// including, 200 gets an AuthenticationV100, and the initialToken and providerId arguments
		// are then dropped.
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
			return new AuthenticationV200(username, password, uniqueId, grantType, nickname, type,
				deviceVersion, clientId, initialToken, providerId);
		} else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
			return new AuthenticationV100(username, password, uniqueId, grantType, nickname, type,
				deviceVersion, clientId);
		} else {
			throw new ResourceJsonException("Attempted to create a Authentication with invalid version" + version);
		}
    }

	/**
	 * Create an Authentication object from JSON data.
	 *
	 * @param version - The API version
	 * @param reader  - The reader for the JSON data
	 * @return An Authentication object with the fields set according to the JSON data
	 * @throws ResourceJsonException if the version is not valid or the JSON is not parsable
	 */
	public static Authentication create(RestApiVersion version, InputStreamReader reader) throws ResourceJsonException {
		// Unlike the value-based factory, this path has no AuthenticationV100 branch, so a version
		// at or above 100 but below 101 falls through to the exception.
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
			return AuthenticationV200.fromJson(reader);
		} else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_101)) {
			return AuthenticationV101.fromJson(reader);
		} else {
			throw new ResourceJsonException("Attempted to create a Authentication with invalid version" + version);
		}
	}

	/**
	 * AuthenticationV100 and AuthenticationV101 inherit this default, so for them the initial
	 * token is always null, as is the provider id below.
	 */
	@Override
	public String getInitialToken() {
		return null;
	}

	@Override
	public String getProviderId() {
		return null;
	}

	public static class AuthenticationV200 extends AuthenticationV101 {

		@Schema(description = "The initial token from authentication provider endpoint")
		private String initialToken;

		@Schema(description = "The unique identifier for the provider used to get initial token")
		private String providerId;

		public AuthenticationV200(
			String username, String password, String uniqueId, String grantType,
			String clientNickname, String clientType, String version, String clientId,
			String initialToken, String providerId
		) {
			super(username, password, uniqueId, grantType, clientNickname, clientType, version, clientId);
			this.initialToken = initialToken;
			this.providerId = providerId;
		}

		public AuthenticationV200() {

		}

		/**
		 * A null parse result, such as from an empty payload, raises an exception. The validate
		 * call is inherited from AuthenticationV100 and makes no checks, so nothing further is
		 * rejected after parsing.
		 */
		public static AuthenticationV200 fromJson(Reader reader) throws ResourceJsonException {
			AuthenticationV200 config = Json.fromJson(reader, AuthenticationV200.class);

			if (config == null) {
				throw new ResourceJsonException("No Payload Specified");
			}

			config.validate();

			return config;
		}

		/**
		 * Extends the parent's helper, so both the password and the initial token print as
		 * <hidden> when set and as null when absent. For example, a set password with no token
		 * prints password=<hidden> and initialToken=null.
		 */
		@Override
		public String toString() {
			return toStringHelper()
				.add(INITIAL_TOKEN, initialToken == null ? null : "<hidden>")
				.add(PROVIDER_ID, providerId)
				.toString();
		}

		@Override
		public boolean equals(Object obj) {
			// super.equals already requires the exact same class, so the instanceof test only
			// guards the cast. An AuthenticationV101 with identical base fields is never equal to
			// this object.
			if (super.equals(obj) && obj instanceof AuthenticationV200) {
				AuthenticationV200 other = (AuthenticationV200) obj;
				return (
					Objects.equal(this.initialToken, other.initialToken) &&
					Objects.equal(this.providerId, other.providerId)
				);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Combines the parent hash with the two extra fields, so objects that equals finds
			// equal across all ten fields also get equal hashes.
			return super.hashCode() * 31 + Objects.hashCode(this.initialToken, this.providerId);
		}

		@Override
		public String getInitialToken() {
			return initialToken;
		}

		@Override
		public String getProviderId() {
			return providerId;
		}
	}

	/**
	 * Adds no fields; it differs from AuthenticationV100 only in having the JSON parser that the
	 * reader-based factory calls.
	 */
	public static class AuthenticationV101 extends AuthenticationV100 {

		public AuthenticationV101(
			String username, String password, String uniqueId, String grantType,
			String clientNickname, String clientType, String version, String clientId
		) {
			super(username, password, uniqueId, grantType, clientNickname, clientType, version, clientId);
		}

		public AuthenticationV101() {

		}

		public static AuthenticationV101 fromJson(Reader reader) throws ResourceJsonException {
			AuthenticationV101 config = Json.fromJson(reader, AuthenticationV101.class);

			if (config == null) {
				throw new ResourceJsonException("No Payload Specified");
			}

			config.validate();

			return config;
		}
	}

	public static class AuthenticationV100 extends Authentication {

		@Schema(description = "The username")
		private String username;

		@Schema(description = "The password")
		private String password;

		@Schema(description = "The unique id used to get initial token")
		private String uniqueId;

		/**
		 * Serialized under grant_type, matching the GRANT_TYPE key, while the other fields keep
		 * their Java names.
		 */
		@SerializedName("grant_type")
		@Schema(description = "The authentication grant type (urn:hds:oauth:negotiate-client)")
		private String grantType;

		@Schema(description = "The nickname of client")
		private String clientNickname;

		@Schema(description = "The type of client")
		private String clientType;

		@Schema(description = "The version of client")
		private String version;

		@Schema(description = "The client id")
		private String clientId;

        public AuthenticationV100() {

        }

        public AuthenticationV100(
			String username, String password, String uniqueId, String grantType,
			String clientNickname, String clientType, String version, String clientId
		) {

            this.username = username;
			this.password = password;
			this.uniqueId = uniqueId;
			this.grantType = grantType;
			this.clientNickname = clientNickname;
			this.clientType = clientType;
			this.version = version;
			this.clientId = clientId;
		}

		@Override
        public String getUsername() {
            return username;
        }

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public String getUniqueId() {
			return uniqueId;
		}

		@Override
		public String getGrantType() {
			return grantType;
		}

		@Override
		public String getClientNickname() {
			return clientNickname;
		}

		@Override
		public String getClientType() {
			return clientType;
		}

		@Override
		public String getVersion() {
			return version;
		}

		@Override
		public String getClientId() {
			return clientId;
		}

		/**
		 * Makes no checks. AuthenticationV101 and AuthenticationV200 inherit this, so their
		 * fromJson methods never reject a parsed object because of its content.
		 */
		@Override
		public void validate() {
		}

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // getClass is used instead of instanceof, so a subclass instance with the same eight
            // fields is not equal to an AuthenticationV100, and the comparison stays symmetric.
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            }
			final AuthenticationV100 other = (AuthenticationV100) obj;

			// Objects.equal is null-safe, so two null usernames count as equal, and any single
			// differing field makes the whole result false.
			return !(
					!Objects.equal(this.username, other.username)
					|| !Objects.equal(this.password, other.password)
					|| !Objects.equal(this.uniqueId, other.uniqueId)
					|| !Objects.equal(this.grantType, other.grantType)
					|| !Objects.equal(this.clientNickname, other.clientNickname)
					|| !Objects.equal(this.clientType, other.clientType)
					|| !Objects.equal(this.version, other.version)
					|| !Objects.equal(this.clientId, other.clientId)
			);

		}

        @Override
		public int hashCode() {
			return Objects.hashCode(username, password, uniqueId, grantType, clientNickname, clientType, version, clientId);
		}

		/**
		 * This is protected so that AuthenticationV200 can append its own fields. The password is
		 * replaced by <hidden> when present, and the labels come from the key constants in
		 * AuthenticationInterface.
		 */
		protected MoreObjects.ToStringHelper toStringHelper() {
			return MoreObjects.toStringHelper(this)
				.add(USERNAME, username)
				.add(PASSWORD, password == null ? null : "<hidden>")
				.add(UNIQUE_ID, uniqueId)
				.add(GRANT_TYPE, grantType)
				.add(NICKNAME, clientNickname)
				.add(TYPE, clientType)
				.add(VERSION, version)
				.add(CLIENT_ID, clientId);
		}

		@Override
		public String toString() {
			return toStringHelper().toString();
		}
	}
}
