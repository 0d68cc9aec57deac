/*
 * A server error that overrides nothing, so its key follows ServerErrorException.
 */
package com.quanoren.aw.android.api.error;

public class ApiErrorException extends ServerErrorException {
	public ApiErrorException() {
		super();
	}
	
	public ApiErrorException(String detailMessage) {
		super(detailMessage);
	}
}
