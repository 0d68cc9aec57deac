/*
 * An API error keyed "errorMessageBox_unknownErrorMessage". It offers the same four constructor
 * forms as ApiException, so it can keep a message, a cause, both or neither.
 */
package com.quanoren.aw.android.api.error;

public class UnknownErrorException extends ApiException {

	public UnknownErrorException() {
		super();
	}	
	
	public UnknownErrorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UnknownErrorException(String detailMessage) {
		super(detailMessage);
	}

	public UnknownErrorException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public String getErrorKey() {
		return "errorMessageBox_unknownErrorMessage";
	}

}
