/*
 * A transfer failure keyed "newer_transfer" instead of the parent's "transfer_failed".
 */
package com.quanoren.aw.android.api.error;

public class NewerTransferException extends TransferFailedException {

	@Override
	public String getErrorKey() {
		return "newer_transfer";
	}

}
