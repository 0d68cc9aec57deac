/*
 * A versioned server error with the fixed key "device_deregistered". The second constructor also
 * sets a detail message, and an attached ErrorResponse never changes the key.
 */
package com.quanoren.aw.android.api.error;

import com.quanoren.aw.commons.RestApiVersion;

public class DeviceDeregisteredException extends VersionedApiException {

	public DeviceDeregisteredException(RestApiVersion apiVersion) {
		super(apiVersion);
	}
	
	public DeviceDeregisteredException(RestApiVersion apiVersion, String detailMessage) {
		super(apiVersion, detailMessage);
	}

	@Override
	public String getErrorKey() {
		return "device_deregistered";
	}

}
