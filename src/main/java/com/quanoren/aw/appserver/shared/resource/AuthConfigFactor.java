package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Abstract base for a single auth factor; the factories choose the concrete class by REST API
 * version.
 */
public abstract class AuthConfigFactor extends BaseResource<AuthConfigFactor> {

	public static Class<? extends AuthConfigFactor> getRestApiClass(RestApiVersion version) {
		// Versions 410 and later all resolve to AuthConfigFactorV410; earlier ones throw.
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
			return AuthConfigFactorV410.class;
		}

		throw new UnsupportedOperationException("Unsupported rest api version " + version);
	}

	/**
	 * Create a AuthConfigFactor object that can be used to configure an authentication config factor.
	 *
	 * @param version - The API version
	 * @param id - id of the factor
	 * @param providerId - the provider Id
	 * @param name - The name of the auth factor
	 * @param type - The type of auth config factor
	 * @param priority - The priority of the auth config factor
	 * @return A AuthConfigFactor objects with fields set accordingly
	 */
	public static AuthConfigFactor create(
		RestApiVersion version, String id, String providerId, String name, String type, Long priority
	) throws ResourceJsonException {
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
			return new AuthConfigFactorV410(id, providerId, name, type, priority);
		}

		// A version below 410 surfaces as a ResourceJsonException, as in the JSON factory.
		throw new ResourceJsonException(
			"Attempted to create a AuthConfigFactor with invalid version " + version
		);
	}

	/**
	 * Create a AuthConfigFactor object from JSON.
	 *
	 * @param version - The API version
	 * @param json - The JSON stream containing the auth config factor fields
	 * @return A AuthConfigFactor object with the fields set accordingly
	 * @throws ResourceJsonException if the version is not valid or the JSON is not parsable
	 */
	public static AuthConfigFactor create(RestApiVersion version, InputStream json) throws ResourceJsonException {
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
			return fromJson(version, new InputStreamReader(json), AuthConfigFactorV410.class);
		}

		throw new ResourceJsonException(
			"Attempted to create a AuthConfigFactor with invalid version " + version
		);
	}

	public static class AuthConfigFactorV410 extends AuthConfigFactor {
		@Schema(description = "The auth factor id")
		private String id;

		/**
		 * Holds the id returned by the /providers endpoint.
		 */
		@Schema(description = "The provider id. This is what is returned by the /providers endpoint")
		private String providerId;

		@Schema(description = "The name of the auth factor")
		private String name;

		@Schema(description = "The type of auth factor (CERTIFICATE_BASED, USER_PASSWORD")
		private String type;

		@Schema(description = "The priority of the auth factor")
		private Long priority;

		/**
		 * Construct an auth config factor object.
		 */
		public AuthConfigFactorV410(
			String id, String providerId, String name, String type, Long priority
		) {
			this.id = id;
			this.providerId = providerId;
			this.name = name;
			this.type = type;
			this.priority = priority;
		}

		@Override
		public void validate() throws ResourceJsonException {
			// All four strings must be present and non-empty; priority only has to be present,
			// with no range check.
			ResourceUtils.checkMissingOrEmptyParameter(id);
			ResourceUtils.checkMissingOrEmptyParameter(providerId);
			ResourceUtils.checkMissingOrEmptyParameter(name);
			ResourceUtils.checkMissingOrEmptyParameter(type);
			ResourceUtils.checkMissingParameter(priority);
		}

		protected MoreObjects.ToStringHelper toStringHelper() {
			return MoreObjects.toStringHelper(this)
				.add("id", id)
				.add("providerId", providerId)
				.add("name", name)
				.add("type", type)
				.add("priority", priority);
		}

		public String getId() {
			return id;
		}

		public String getProviderId() {
			return providerId;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public Long getPriority() {
			return priority;
		}

		/**
		 * @see Object#equals(Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if ((obj == null) || (getClass() != obj.getClass())) {
				return false;
			}
			final AuthConfigFactorV410 other = (AuthConfigFactorV410) obj;
			// Compares all five fields null-safely; hashCode covers the same five, so equal
			// objects hash alike.
			return !(!com.google.common.base.Objects.equal(this.id, other.id)
			         || !com.google.common.base.Objects.equal(this.providerId, other.providerId)
			         || !com.google.common.base.Objects.equal(this.name, other.name)
			         || !com.google.common.base.Objects.equal(this.type, other.type)
			         || !com.google.common.base.Objects.equal(this.priority, other.priority));
		}

		/**
		 * @see Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return com.google.common.base.Objects.hashCode(this.id, this.providerId, this.name, this.type, this.priority);
		}
	}

}
