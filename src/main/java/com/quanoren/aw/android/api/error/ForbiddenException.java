/*
 * A server error with no key of its own; its key follows ServerErrorException's rules.
 */
package com.quanoren.aw.android.api.error;

public class ForbiddenException extends ServerErrorException {

	public ForbiddenException() {
		super();
	}

	public ForbiddenException(String detailMessage) {
		super(detailMessage);
	}

}
