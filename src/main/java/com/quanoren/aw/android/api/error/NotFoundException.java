/*
 * An API error keyed "not_found" that extends ApiException directly, so no ErrorResponse applies.
 * Its constructors take a message, a cause, or nothing.
 */
package com.quanoren.aw.android.api.error;

public class NotFoundException extends ApiException {

	public NotFoundException() {
		super();
	}	
	
	public NotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public NotFoundException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public String getErrorKey() {
		return "not_found";
	}

}
