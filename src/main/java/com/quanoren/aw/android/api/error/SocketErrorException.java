/*
 * An API error keyed "socket_exception" that extends ApiException directly. Its constructors
 * accept nothing, a cause, or a message with a cause.
 */
package com.quanoren.aw.android.api.error;

public class SocketErrorException extends ApiException {

	public SocketErrorException() {
		super();
	}	
	
	public SocketErrorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SocketErrorException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public String getErrorKey() {
		return "socket_exception";
	}

}
