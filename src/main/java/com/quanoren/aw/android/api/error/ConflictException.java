/*
 * A server error whose key is always "conflict", whatever ErrorResponse is set.
 */
package com.quanoren.aw.android.api.error;

public class ConflictException extends ServerErrorException {

	@Override
	public String getErrorKey() {
		return "conflict";
	}

}
