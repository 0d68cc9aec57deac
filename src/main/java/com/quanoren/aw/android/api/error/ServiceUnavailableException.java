/*
 * A server error with no key override; its two-argument constructor also keeps the underlying
 * cause.
 */
package com.quanoren.aw.android.api.error;

public class ServiceUnavailableException extends ServerErrorException {
	public ServiceUnavailableException() {
		super();
	}

	public ServiceUnavailableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
