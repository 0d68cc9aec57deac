/*
 * A failure reported under the fixed key "bad_server"; the throwable constructor keeps the
 * underlying cause.
 */
package com.quanoren.aw.android.api.error;

public class BadServerException extends ApiException {

	public BadServerException() {
		super();
	}

	public BadServerException(Throwable throwable) {
		super(throwable);
	}
	
	@Override
	public String getErrorKey() {
		return "bad_server";
	}

}
