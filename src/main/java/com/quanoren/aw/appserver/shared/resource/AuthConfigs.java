package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Abstract wrapper for a list of AuthConfig entries, chosen by REST API version.
 */
public abstract class AuthConfigs extends BaseResource<AuthConfigs> {

	public static Class<? extends AuthConfigs> getRestApiClass(RestApiVersion version) {
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
			// Although named V200, this class is only served for versions 410 and later.
			return AuthConfigsV200.class;
		}

		throw new UnsupportedOperationException("Unsupported rest api version " + version);
	}

	/**
	 * Create a AuthConfigs object holding a list of auth configs.
	 *
	 * @param version - The API version
	 * @param endpointConfigs - A list of AuthConfig objects
	 * @return A AuthConfigs object with the list of auth config objects set accordingly
	 */
	public static AuthConfigs create(RestApiVersion version, List<AuthConfig> endpointConfigs) {
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
			return new AuthConfigsV200(endpointConfigs);
		}

		// Unlike the single-config factories, a bad version here throws IllegalArgumentException,
		// which is unchecked.
		throw new IllegalArgumentException("Attempted to create AuthConfigs with invalid version " + version);
	}

	/**
	 * Create a AuthConfigs object from JSON.
	 *
	 * @param version - The API version
	 * @param json - The JSON stream containing a list of AuthConfig objects
	 * @return A AuthConfigs object with the fields set accordingly
	 * @throws IllegalArgumentException if the version is not valid
	 * @throws ResourceJsonException    if the JSON is not parsable
	 */
	public static AuthConfigs create(RestApiVersion version, InputStream json) throws ResourceJsonException {
		if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
			return fromJson(version, new InputStreamReader(json), AuthConfigsV200.class);
		}

		throw new IllegalArgumentException("Attempted to create AuthConfigs with invalid version " + version);
	}

	public abstract List<? extends AuthConfig> getAuthConfigs();

	public static class AuthConfigsV200 extends AuthConfigs {
		List<AuthConfig> configurations;

		/**
		 * Construct an auth config list object.
		 *
		 * @param endpointConfigs list of auth configuration objects
		 */
		public AuthConfigsV200(List<AuthConfig> endpointConfigs) {
			this.configurations = endpointConfigs;
		}

		@Override
		public void validate() throws ResourceJsonException {
			// The list must be present but may be empty; each entry must then be non-null and
			// valid on its own.
			ResourceUtils.checkMissingParameter(configurations);

			for (AuthConfig configuration : configurations) {
				ResourceUtils.checkNullEntry(configuration, "Null configuration");
				configuration.validate();
			}
		}

		@Override
		public List<AuthConfig> getAuthConfigs() {
			return configurations;
		}
	}
}
