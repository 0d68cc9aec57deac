/*
 * FileCache.cacheFile throws this when a file's size exceeds the maximum file size. Its key is
 * "file_too_large".
 */
package com.quanoren.aw.android.api.error;

public class FileTooLargeException extends TransferFailedException {

	public FileTooLargeException() {
		super();
	}

	public FileTooLargeException(String detailMessage) {
		super(detailMessage);
	}

	@Override
	public String getErrorKey() {
		return "file_too_large";
	}


}
