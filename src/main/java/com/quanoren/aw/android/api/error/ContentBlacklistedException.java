/*
 * An API error extending ApiException directly, with the fixed key "content_blacklisting".
 */
package com.quanoren.aw.android.api.error;

public class ContentBlacklistedException extends ApiException {

	@Override
	public String getErrorKey() {
		return "content_blacklisting";
	}
}
