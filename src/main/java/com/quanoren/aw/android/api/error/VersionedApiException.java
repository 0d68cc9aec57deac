/*
 * A server error that records the REST API version it concerns. It has no key override, so
 * subclasses such as DeviceDeregisteredException and ClientNotAllowedException supply their own.
 */
package com.quanoren.aw.android.api.error;

import com.quanoren.aw.commons.RestApiVersion;

public class VersionedApiException extends ServerErrorException {

	private final RestApiVersion apiVersion;
	
	public VersionedApiException(RestApiVersion apiVersion) {
		super();
		this.apiVersion = apiVersion;
	}
	
	public VersionedApiException(RestApiVersion apiVersion, String message) {
		super(message);
		this.apiVersion = apiVersion;
	}

	public RestApiVersion getApiVersion() {
		return apiVersion;
	}
	
}
