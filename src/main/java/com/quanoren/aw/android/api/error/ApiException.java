/*
 * Base checked exception for this API. Each concrete subclass supplies a string key through
 * getErrorKey, and the constructors mirror Exception's.
 */
package com.quanoren.aw.android.api.error;

public abstract class ApiException extends Exception {

	public abstract String getErrorKey();

	public ApiException() {
		super();
	}	
	
	public ApiException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}


	public ApiException(String detailMessage) {
		super(detailMessage);
	}


	public ApiException(Throwable throwable) {
		super(throwable);
	}


}
