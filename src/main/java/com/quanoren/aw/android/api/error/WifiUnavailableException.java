package com.quanoren.aw.android.api.error;

/**
 * Wifi is not available.
 */
public class WifiUnavailableException extends ApiException {

	@Override
	public String getErrorKey() {
		return "wifi_not_available";
	}

}
