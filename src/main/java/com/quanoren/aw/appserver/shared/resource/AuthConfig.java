package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Abstract base for auth configuration resources; the static factories pick the concrete class for
 * a REST API version.
 */
public abstract class AuthConfig extends BaseResource<AuthConfig> {

	public static Class<? extends AuthConfig> getRestApiClass(RestApiVersion version) {
		// Every version from 410 on maps to the same class; older versions throw instead of
		// returning null.
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
			return AuthConfigV410.class;
		}

		throw new UnsupportedOperationException("Unsupported rest api version " + version);
	}

	/**
	 * Create a AuthConfig object that can be used to configure an authentication config.
	 *
	 * @param version - The API version
	 * @param name - The name of the auth config
	 * @param priority - The priority of the auth config
	 * @param factors - The auth config factors
	 * @return An AuthConfig with fields set accordingly
	 */
	public static AuthConfig create(RestApiVersion version, String name, Long priority, List<AuthConfigFactor> factors)
		throws ResourceJsonException
	{
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
			return new AuthConfigV410(name, priority, factors);
		}

		// A version below 410 is reported as a ResourceJsonException, matching the JSON factory,
		// whereas getRestApiClass throws UnsupportedOperationException.
		throw new ResourceJsonException("Attempted to create a AuthConfig with invalid version " + version);
	}

	/**
	 * Create a AuthConfig object from JSON.
	 *
	 * @param version - The API version
	 * @param json - The JSON stream containing the auth config fields
	 * @return A AuthConfig object with the fields set accordingly
	 * @throws ResourceJsonException if the version is not valid or the JSON is not parsable
	 */
	public static AuthConfig create(RestApiVersion version, InputStream json) throws ResourceJsonException {
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
			return fromJson(version, new InputStreamReader(json), AuthConfigV410.class);
		}

		throw new ResourceJsonException("Attempted to create a AuthConfig with invalid version " + version);
	}

	public static class AuthConfigV410 extends AuthConfig {
		@Schema(description = "The name of the authorization configuration")
		private String name;

		@Schema(description = "The priority of the authorization configuration")
		private Long priority;

		List<AuthConfigFactor> factors;

		/**
		 * Construct an authorization configuration object.
		 */
		public AuthConfigV410(String name, Long priority, List<AuthConfigFactor> factors) {
			this.name = name;
			this.priority = priority;
			this.factors = factors;
		}

		@Override
		public void validate() throws ResourceJsonException {
			// Name must be present and non-empty; priority and the factor list need only be
			// present, so an empty factor list passes.
			ResourceUtils.checkMissingOrEmptyParameter(name);
			ResourceUtils.checkMissingParameter(priority);
			ResourceUtils.checkMissingParameter(factors);

			// Each factor is checked for null before its own validate runs, so one bad entry fails
			// the whole config.
			for (AuthConfigFactor factor : factors) {
				ResourceUtils.checkNullEntry(factor, "Null factor");
				factor.validate();
			}
		}

		protected MoreObjects.ToStringHelper toStringHelper() {
			return MoreObjects.toStringHelper(this)
				.add("name", name)
				.add("priority", priority)
				.add("factors", factors);
		}

		public String getName() {
			return name;
		}

        public Long getPriority() {
            return priority;
        }

		@Schema(description = "The authentication configuration factors", name = "factors")
		public List<AuthConfigFactor> getAuthConfigFactors() {
			return factors;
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
			final AuthConfigV410 other = (AuthConfigV410) obj;
			// Equal only when name, priority and factors all match null-safely; hashCode uses the
			// same three fields, keeping the two consistent.
			return !(!com.google.common.base.Objects.equal(this.name, other.name)
			         || !com.google.common.base.Objects.equal(this.priority, other.priority)
			         || !com.google.common.base.Objects.equal(this.factors, other.factors));
		}

		/**
		 * @see Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return com.google.common.base.Objects.hashCode(this.name, this.priority, this.factors);
		}
	}
}
