package com.quanoren.aw.android.api.rest;

import com.google.common.base.CharMatcher;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * A Hostname Verifier that falls back to wildcard matching against the peer certificate's
 * names when the default verifier rejects the host.
 *
 * Multiple wildcard characters and internal wildcard characters are allowed in the leftmost
 * label of a certificate name.
 */
public class WildcardHostnameVerifier implements HostnameVerifier {

    private static final String DOT_REGEX = Pattern.quote(".");

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            if (OkHostnameVerifier.INSTANCE.verify(hostname, session)) {
                return true;
            }

            hostname = hostname.trim();
            X509Certificate peerCertificate = (X509Certificate) session.getPeerCertificates()[0];

            for (String checkCommonName : OkHostnameVerifier.allSubjectAltNames(peerCertificate)) {
                if (matchesHost(hostname, checkCommonName)) {
                    return true;
                }
            }

            return false;
        }
        catch (SSLException ex) {
            return false;
        }
    }

    static boolean matchesHost(String host, String certCommonName) {
        // Normalize common name
        certCommonName = CharMatcher.is('"').removeFrom(certCommonName).trim();

        if (!isValidWildcardPattern(certCommonName)) {
            return host.equals(certCommonName);
        }

        String[] certCommonNameTokens = certCommonName.split(DOT_REGEX, 2);
        String[] hostNameTokens = host.split(DOT_REGEX, 2);
        if (hostNameTokens.length <= 1 || certCommonNameTokens.length <= 1
                || !hostNameTokens[1].equals(certCommonNameTokens[1])) {
            return host.equals(certCommonName);
        }

        if ("*".equals(certCommonNameTokens[0])) {
            return true;
        }

        if ("".equals(certCommonNameTokens[0])) {
            return false;
        }

        String[] wildcardTokens = certCommonNameTokens[0].split(Pattern.quote("*"));
        if (wildcardTokens.length == 0) {
            return true;
        }

        boolean trailingWildcard = certCommonNameTokens[0].endsWith("*");
        String remaining = hostNameTokens[0];

        // The part before the first wildcard must match the start of the host label.
        if (!remaining.startsWith(wildcardTokens[0])) {
            return false;
        }
        remaining = remaining.substring(wildcardTokens[0].length());

        int last = wildcardTokens.length - 1;
        int end = trailingWildcard ? wildcardTokens.length : last;
        for (int i = 1; i < end; i++) {
            int tokenIndex = remaining.indexOf(wildcardTokens[i]);
            if (tokenIndex < 0) {
                return false;
            }
            remaining = remaining.substring(tokenIndex + wildcardTokens[i].length());
        }

        if (trailingWildcard) {
            return true;
        }

        if (last == 0) {
            return remaining.length() == 0;
        }

        // The part after the last wildcard must match the end of the host label.
        return remaining.endsWith(wildcardTokens[last]);
    }

    private static boolean isValidWildcardPattern(String pattern) {
        return isNotPublicSuffix(pattern) &&
                isNotPunycode(pattern) &&
                isValidInternetDomain(pattern) &&
                countDots(pattern) > 1;
    }

    private static final String[] SECOND_LEVEL_LABELS = { "ac", "co", "com", "ed", "edu", "go", "gouv", "gov", "info", "lg", "ne", "net", "or", "org" };

    private static boolean isNotPublicSuffix(String domainName) {
        //
        // This is an extremely basic check for names of 7 to 9 characters that end in a two-letter
        // top-level label preceded by a common second-level label, such as "*.co.uk".
        // It does not cover the full list of public suffixes.
        //
        int l = domainName.length();
        if (l >= 7 && l <= 9) {
            if (domainName.charAt(l - 3) == '.') {
                String labelName = domainName.substring(2, l - 3);
                return Arrays.binarySearch(SECOND_LEVEL_LABELS, labelName) < 0;
            }
        }
        return true;
    }

    private static boolean isNotPunycode(String domainName) {
        return !domainName.startsWith("xn--");
    }

    private static boolean isValidInternetDomain(String domainName) {
        return CharMatcher.ascii().matchesAllOf(domainName);
    }

    private static int countDots(String domainName) {
        int cnt = 0;
        for (int i = 0; i < domainName.length(); ++i) {
            if (domainName.charAt(i) == '.') {
                ++cnt;
            }
        }
        return cnt;
    }
}
