/*
 * FileCache.cacheFile throws this when a write fails, wrapping the IOException after marking the
 * entry garbage. Its key is "cache_write_failed".
 */
package com.quanoren.aw.android.api.error;

public class CacheWriteException extends ApiException {

	public CacheWriteException() {
		super();
	}	
	
	public CacheWriteException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CacheWriteException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public String getErrorKey() {
		return "cache_write_failed";
	}


}
