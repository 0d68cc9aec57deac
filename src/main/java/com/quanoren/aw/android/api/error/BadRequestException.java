/*
 * A server error with no key of its own; its key follows ServerErrorException's rules.
 */
package com.quanoren.aw.android.api.error;

public class BadRequestException extends ServerErrorException {
	public BadRequestException() {
		super();
	}

	public BadRequestException(String detailMessage) {
		super(detailMessage);
	}

}
