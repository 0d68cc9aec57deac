package com.quanoren.aw.android.api.error;

/**
 * The user limit has been exceeded.
 */
public class UserLimitExceededException extends ServerErrorException {

	@Override	
	public String getErrorKey() {
		// Ignores any attached ErrorResponse and always returns this fixed key.
		return "user_limit_exceeded";
	}
	
}
