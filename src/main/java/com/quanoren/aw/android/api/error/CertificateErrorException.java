/*
 * A server error that wraps a CertificateValidationException as its cause. The certificates and
 * the error key are both read back from that cause rather than stored here.
 */
package com.quanoren.aw.android.api.error;

import java.security.cert.X509Certificate;

public class CertificateErrorException extends ServerErrorException {

	public CertificateErrorException(String detailMessage, CertificateValidationException cause) {
		super(detailMessage, cause);
	}

	public X509Certificate[] getCertificates() {
		CertificateValidationException cve = (CertificateValidationException) getCause();
		X509Certificate[] certs = null;
		if (cve != null) {
			certs = cve.getCertificates();
		}
		return certs;
	}
	
	@Override
	public String getErrorKey() {
		return ((CertificateValidationException) getCause()).getErrorKey();
	}

}
