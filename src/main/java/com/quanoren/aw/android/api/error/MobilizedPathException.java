/*
 * A server error whose key is always "mobilized_path", whatever ErrorResponse is set.
 */
package com.quanoren.aw.android.api.error;

public class MobilizedPathException extends ServerErrorException {

	@Override
	public String getErrorKey() {
		return "mobilized_path";
	}

}
