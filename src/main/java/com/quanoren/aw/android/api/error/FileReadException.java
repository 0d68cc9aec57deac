/*
 * A transfer failure for a file read, keyed "file_read_failed"; the throwable constructor keeps
 * the cause.
 */
package com.quanoren.aw.android.api.error;

public class FileReadException extends TransferFailedException {

	public FileReadException() {
		super();
	}

	public FileReadException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public String getErrorKey() {
		return "file_read_failed";
	}

	
}
