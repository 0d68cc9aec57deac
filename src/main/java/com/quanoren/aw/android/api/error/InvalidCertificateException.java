/*
 * A certificate validation failure with the fixed key "invalid_certificate_exception" and a Reason
 * whose string resource explains the failure.
 */
package com.quanoren.aw.android.api.error;

import com.quanoren.aw.android.R;

import java.security.cert.X509Certificate;

public class InvalidCertificateException extends CertificateValidationException {

	/**
	 * Each constant maps to a string resource id, and getReasonStringId returns the id for the
	 * reason given at construction.
	 */
	public enum Reason {
		HOSTNAME(R.string.invalidCertificateDialog_reasonHostname),
		NO_PEER_CERT(R.string.invalidCertificateDialog_reasonNoPeerCert),
		NOT_ISSUED(R.string.invalidCertificateDialog_reasonNotIssued),
		EXPIRED(R.string.invalidCertificateDialog_reasonExpired),
		CHAIN_TOO_LONG(R.string.invalidCertificateDialog_reasonChainTooLong),
		UNTRUSTED_NOT_SELF_SIGNED(R.string.invalidCertificateDialog_reasonUntrustedNotSelfSigned);
		
		private final int stringResId;
		
		private Reason(int stringResId) {
			this.stringResId = stringResId;
		}

		public int getStringResId() {
			return this.stringResId;
		}
	}
	
	private final Reason reason;

	public InvalidCertificateException(X509Certificate[] certificates, Reason reason) {		
		// The message and error key are the same for every Reason; only the resource id varies.
		super("Certificate is invalid", certificates, "invalid_certificate_exception");
		this.reason = reason;
	}
	
	public int getReasonStringId() {
		return reason.getStringResId();
	}

}
