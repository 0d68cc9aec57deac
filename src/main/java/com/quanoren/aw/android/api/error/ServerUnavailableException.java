/*
 * A server error with no key override, so its key follows any attached ErrorResponse.
 */
package com.quanoren.aw.android.api.error;

public class ServerUnavailableException extends ServerErrorException {
	public ServerUnavailableException() {
		super();
	}

	public ServerUnavailableException(String detailMessage) {
		super(detailMessage);
	}

}
