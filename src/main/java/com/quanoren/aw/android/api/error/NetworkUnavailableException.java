/*
 * An API error keyed "network_not_available", with only the default constructor.
 */
package com.quanoren.aw.android.api.error;

public class NetworkUnavailableException extends ApiException {

	@Override
	public String getErrorKey() {
		return "network_not_available";
	}
}
