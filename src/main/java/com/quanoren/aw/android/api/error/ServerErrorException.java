/*
 * Base for errors reported by the server. Its key is the attached ErrorResponse's error whenever
 * one is set.
 */
package com.quanoren.aw.android.api.error;

import com.quanoren.aw.commons.auth.ErrorResponse;

public abstract class ServerErrorException extends ApiException {
	private ErrorResponse errorResponse;

	public ServerErrorException() {
		super();
	}	
	
	public ServerErrorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServerErrorException(String detailMessage) {
		super(detailMessage);
	}

	@Override
	public String getErrorKey() {
		// The generic unknown-error key applies until setErrorResponse receives a non-null value.
		// Subclasses that override this method ignore the response.
		return errorResponse != null ? errorResponse.getError() : "errorMessageBox_unknownErrorMessage";
	}

	public void setErrorResponse(ErrorResponse errorResp) {
		this.errorResponse = errorResp;
	}

	public ErrorResponse getErrorResponse() {
		return errorResponse;
	}

}
