/*
 * An API error keyed "errorMessageBox_unknownErrorMessage", the same key that
 * UnknownErrorException and ServerErrorException's fallback use.
 */
package com.quanoren.aw.android.api.error;

public class GenericApiException extends ApiException {	
	public GenericApiException() {
		super();
	}
	
	public GenericApiException(String detailMessage) {
		super(detailMessage);
	}

	@Override
	public String getErrorKey() {
		return "errorMessageBox_unknownErrorMessage";
	}
	
}
