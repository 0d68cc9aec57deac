/*
 * A server error with no key of its own; its key follows ServerErrorException's rules.
 */
package com.quanoren.aw.android.api.error;

public class UnauthorizedException extends ServerErrorException {	
	public UnauthorizedException() {
		super();
	}

	public UnauthorizedException(String detailMessage) {
		super(detailMessage);
	}
}
