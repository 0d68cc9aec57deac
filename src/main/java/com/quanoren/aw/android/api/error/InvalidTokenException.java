/*
 * An API error keyed "invalid_token", read from a static field.
 */
package com.quanoren.aw.android.api.error;

public class InvalidTokenException extends ApiException {

	private static String errorCode = "invalid_token";
	
	@Override
	public String getErrorKey() {
		return errorCode;
	}

	
}
