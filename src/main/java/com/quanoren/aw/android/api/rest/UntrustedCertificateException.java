/*
 * Certificate validation failure for an untrusted chain, passing the offending certificates, a
 * fixed message and a key to its superclass.
 */
package com.quanoren.aw.android.api.rest;

import com.quanoren.aw.android.api.error.CertificateValidationException;

import java.security.cert.X509Certificate;

public class UntrustedCertificateException extends CertificateValidationException {

    public UntrustedCertificateException(X509Certificate[] certs) {
        super("Certificate Not Trusted", certs, "untrusted_certificate_exception");
    }
}
