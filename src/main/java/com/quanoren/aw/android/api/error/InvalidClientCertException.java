/*
 * An API error keyed "invalid_client_cert". Its constructors take a message, a cause, both or
 * neither, and pass them on to ApiException.
 */
package com.quanoren.aw.android.api.error;

public class InvalidClientCertException extends ApiException {

	public InvalidClientCertException() {
		super();
	}

	public InvalidClientCertException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidClientCertException(String detailMessage) {
		super(detailMessage);
	}

	@Override
	public String getErrorKey() {
		return "invalid_client_cert";
	}

}
