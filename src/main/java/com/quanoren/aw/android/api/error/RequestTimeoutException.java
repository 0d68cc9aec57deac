/*
 * A server error with no key of its own; its key follows ServerErrorException's rules.
 */
package com.quanoren.aw.android.api.error;

public class RequestTimeoutException extends ServerErrorException {
	public RequestTimeoutException() {
		super();
	}
	
	public RequestTimeoutException(String detailMessage) {
		super(detailMessage);
	}

}
