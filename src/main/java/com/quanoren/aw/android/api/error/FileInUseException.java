/*
 * A server error whose key is always "file_in_use", whatever ErrorResponse is set.
 */
package com.quanoren.aw.android.api.error;

public class FileInUseException extends ServerErrorException {

	@Override
	public String getErrorKey() {
		return "file_in_use";
	}

}
