/*
 * FileCache.cacheFile throws this when the written file's SHA-384 differs from the expected value,
 * or when no hash was computed.
 */
package com.quanoren.aw.android.api.error;

public class HashMismatchException extends ApiException {

	public HashMismatchException() {
		super();
	}
	
	public HashMismatchException(String detailMessage) {
		super(detailMessage);
	}

	@Override
	public String getErrorKey() {
		return "hash_mismatch";
	}

	
}
