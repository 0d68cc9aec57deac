/*
 * A server error with no key of its own; its key follows ServerErrorException's rules.
 */
package com.quanoren.aw.android.api.error;

public class InvalidRequestException extends ServerErrorException {

	public InvalidRequestException() {
		super();
	}

	public InvalidRequestException(String detailMessage) {
		super(detailMessage);
	}
}
