package com.quanoren.aw.android.api.rest;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.quanoren.aw.android.api.error.InvalidCertificateException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager {

    private final Collection<X509TrustManager> defaultManagers;
    private Collection<X509TrustManager> customManagers = Collections.emptyList();

    private CompositeTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        defaultManagers = loadDefaultManagers();
    }

    public static CompositeTrustManager create(X509Certificate[] trustedCertificates)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        CompositeTrustManager trustManager = new CompositeTrustManager();

        if (trustedCertificates != null) {
            trustManager.addCertificates(trustedCertificates);
        }

        return trustManager;
    }

    public void addCertificates(X509Certificate[] certificates)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        Preconditions.checkNotNull(certificates);

        // Import the cert to the in-memory keystore and keep it saved in the instance to accept future certs.
        KeyStore customStore = KeyStore.getInstance("PKCS12");
        customStore.load(null);

        for (X509Certificate cert : certificates) {
            if (cert != null) {
                customStore.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
            }
        }

        setKeyStore(customStore);
    }

    public void setKeyStore(KeyStore certificateKeyStore)
            throws KeyStoreException, NoSuchAlgorithmException {
        Preconditions.checkNotNull(certificateKeyStore);
        synchronized (customManagers) {
            customManagers = createManagers(certificateKeyStore);
        }
    }

    public void clear() {
        synchronized (customManagers) {
            customManagers = Collections.emptyList();
        }
    }

    private Collection<X509TrustManager> getCustomManagers() {
        synchronized (customManagers) {
            return customManagers;
        }
    }

    /**
     * Given the partial or complete certificate chain provided by the
     * peer, build a certificate path to a trusted root and return if it
     * can be validated and is trusted for client SSL authentication based
     * on the authentication type.
     *
     * Checks the custom keystore before following default behavior.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authenticationType)
            throws UntrustedCertificateException
    {
        if (isClientTrusted(getCustomManagers(), certificates, authenticationType)) {
            return;
        }

        if (isClientTrusted(defaultManagers, certificates, authenticationType)) {
            return;
        }

        // We've exhausted all our checks.  Give up.
        throw new UntrustedCertificateException(certificates);
    }

    /**
     * Given the partial or complete certificate chain provided by the
     * peer, build a certificate path to a trusted root and return if it
     * can be validated and is trusted for server SSL authentication based
     * on the authentication type.
     *
     * Checks the custom keystore before following default behavior.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authenticationType)
            throws InvalidCertificateException, UntrustedCertificateException {

        if (!isWithinStartDate(certificates)) {
            throw new InvalidCertificateException(certificates, InvalidCertificateException.Reason.NOT_ISSUED);
        }

        if (hasExpired(certificates)) {
            throw new InvalidCertificateException(certificates, InvalidCertificateException.Reason.EXPIRED);
        }

        for (int i = 1; i < certificates.length; i++) {
            if ((certificates[i].getVersion() >= 3) && (certificates[i].getBasicConstraints() < i - 1)) {
                throw new InvalidCertificateException(certificates, InvalidCertificateException.Reason.CHAIN_TOO_LONG);
            }
        }

        if (isServerTrusted(getCustomManagers(), certificates, authenticationType)) {
            return;
        }

        if (isServerTrusted(defaultManagers, certificates, authenticationType)) {
            return;
        }

        if (certificates.length > 0 && !isSelfSigned(certificates[certificates.length - 1])) {
            throw new InvalidCertificateException(certificates,
                    InvalidCertificateException.Reason.UNTRUSTED_NOT_SELF_SIGNED);
        }

        // We've exhausted all our checks.  Give up.
        throw new UntrustedCertificateException(certificates);
    }

    /**
     * Returns a list of trusted certificate authorities.  Should return an
     * empty array when none are found.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = Lists.newArrayList();
        issuers.addAll(collectIssuers(getCustomManagers()));
        issuers.addAll(collectIssuers(defaultManagers));

        return issuers.toArray(new X509Certificate[issuers.size()]);
    }

    private static Collection<X509TrustManager> loadDefaultManagers()
            throws KeyStoreException, NoSuchAlgorithmException {
        return createManagers((KeyStore) null);
    }

    private static Collection<X509TrustManager> createManagers(KeyStore certificateStore)
            throws KeyStoreException, NoSuchAlgorithmException {

        List<X509TrustManager> managers = Lists.newArrayList();
        TrustManagerFactory managerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        managerFactory.init(certificateStore);

        TrustManager[] tms = managerFactory.getTrustManagers();

        for (TrustManager manager : tms) {
            if (manager instanceof X509TrustManager) {
                managers.add((X509TrustManager) manager);
            }
        }

        return Collections.unmodifiableCollection(managers);
    }

    private static boolean isClientTrusted(Collection<X509TrustManager> managers,
                                           X509Certificate[] certificates,
                                           String authenticationType) {
        // See if any manager accepts the given certificates.
        for (X509TrustManager manager : managers) {
            try {
                manager.checkClientTrusted(certificates, authenticationType);
                return true;
            } catch (CertificateException e) {
                // try next trust manager
            }
        }

        return false;
    }

    private static boolean isServerTrusted(Collection<X509TrustManager> managers,
                                           X509Certificate[] certificates,
                                           String authenticationType) {
        // See if any manager accepts the given certificates.
        for (X509TrustManager manager : managers) {
            try {
                manager.checkServerTrusted(certificates, authenticationType);
                return true;
            } catch (CertificateException e) {
                // try next trust manager
            }
        }

        return false;
    }

    private static Collection<X509Certificate> collectIssuers(Collection<X509TrustManager> managers) {
        List<X509Certificate> issuers = Lists.newArrayList();
        for (X509TrustManager manager : managers) {
            issuers.addAll(Arrays.asList(manager.getAcceptedIssuers()));
        }

        return issuers;
    }

    private static boolean isWithinStartDate(X509Certificate[] certificates) {
        Date now = new Date();
        for (X509Certificate certificate : certificates) {
            if (now.before(certificate.getNotBefore())) {
                return false;
            }
        }

        return true;
    }

    private static boolean hasExpired(X509Certificate[] certificates) {
        Date now = new Date();
        for (X509Certificate certificate : certificates) {
            if (now.after(certificate.getNotAfter())) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSelfSigned(X509Certificate certificate) {
        return certificate.getIssuerDN().equals(certificate.getSubjectDN());
    }
}
