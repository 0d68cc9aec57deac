/*
 * Base for transfer failures, keyed "transfer_failed". Subclasses such as FileTooLargeException
 * and CanceledTransferException override the key.
 */
package com.quanoren.aw.android.api.error;

public class TransferFailedException extends ApiException {

	public TransferFailedException() {
		super();
	}

	public TransferFailedException(String detailMessage) {
		super(detailMessage);
	}

	public TransferFailedException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public String getErrorKey() {
		return "transfer_failed";
	}

		
}
