/*
 * A versioned server error with the fixed key "client_not_allowed", carrying the API version given
 * at construction.
 */
package com.quanoren.aw.android.api.error;

import com.quanoren.aw.commons.RestApiVersion;

public class ClientNotAllowedException extends VersionedApiException {

	public ClientNotAllowedException(RestApiVersion apiVersion) {
		super(apiVersion);
	}

	@Override
	public String getErrorKey() {
		return "client_not_allowed";
	}

}
