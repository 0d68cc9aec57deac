/*
 * A certificate failure that carries the certificate chain and an error key. It extends
 * CertificateException, so it can be thrown where certificate checks throw.
 */
package com.quanoren.aw.android.api.error;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public abstract class CertificateValidationException extends CertificateException {

	private final X509Certificate[] certificates;
	private final String errorKey;

	public CertificateValidationException(String message, X509Certificate[] certs, String errorKey) {
		super(message);
		// The array is copied in here and again on read, so later changes to the caller's array
		// never reach the stored chain. A null array stays null.
		this.certificates = (certs != null) ? Arrays.copyOf(certs, certs.length) : null;
		this.errorKey = errorKey;
	}
	
	public X509Certificate[] getCertificates() {
		return (certificates != null) ? Arrays.copyOf(certificates, certificates.length) : null;
	}
	
	public String getErrorKey() {
		return errorKey;
	}

}
