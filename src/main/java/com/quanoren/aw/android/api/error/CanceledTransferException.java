/*
 * A TransferFailedException for a cancelled transfer, replacing the parent key with
 * "transfer_canceled".
 */
package com.quanoren.aw.android.api.error;

public class CanceledTransferException extends TransferFailedException {

	public CanceledTransferException() {
		super();
	}

	public CanceledTransferException(String detailMessage) {
		super(detailMessage);
	}

	@Override
	public String getErrorKey() {
		return "transfer_canceled";
	}	
}
