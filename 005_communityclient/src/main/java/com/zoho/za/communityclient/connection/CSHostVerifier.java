/*
 * Implements hostname checking for the community HTTPS connections against the server's leaf
 * certificate. The verify method pulls the first peer certificate and hands it to matches, which
 * tries the subject alternative names first and falls back to the subject's common name only when
 * there is no DNS name and the host is not an address. A left-most wildcard is checked by
 * matchesName, and any exception is logged and turned into a rejection.
 */
package com.zoho.za.communityclient.connection;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts an HTTPS host only when the server's certificate is issued for it: a DNS (or, for an address, an IP)
 * subject alternative name matches, a left-most "*" covering exactly one label; the common name counts only
 * when the certificate has no DNS names.
 */
public class CSHostVerifier implements HostnameVerifier {

    private static Logger logger = Logger.getLogger("CSSLogger");

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // Only the first certificate of the chain, the server's own, is compared with the
            // host.
            return certificates.length > 0 && certificates[0] instanceof X509Certificate
                    && matches(hostname, (X509Certificate) certificates[0]);
        } catch (Exception e) {
            logger.log(Level.INFO, "Host " + hostname + " could not be verified: " + e.getMessage());
            return false;
        }
    }

    static boolean matches(String hostname, X509Certificate certificate) throws Exception {
        String host = hostname.toLowerCase(Locale.ROOT);
        boolean isAddress = host.contains(":") || host.matches("[0-9.]+");
        boolean hasDnsName = false;
        Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
        if (altNames != null) {
            for (List<?> altName : altNames) {
                // getSubjectAlternativeNames reports each entry as a type code followed by its
                // value: 2 is a DNS name and 7 an IP address.
                int type = (Integer) altName.get(0);
                String value = String.valueOf(altName.get(1));
                // IP addresses are compared as text, so an IPv6 host must be written the way the
                // certificate lists it.
                if (type == 7 && isAddress && value.equalsIgnoreCase(host)) {
                    return true;
                }
                if (type == 2) {
                    hasDnsName = true;
                    if (!isAddress && matchesName(host, value.toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
            }
        }
        // Once a DNS name is present, a non-matching certificate is rejected outright and the
        // common name is never consulted; an address host never falls back to the common name
        // either.
        if (isAddress || hasDnsName) {
            return false;
        }
        for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
            if (rdn.getType().equalsIgnoreCase("CN") && matchesName(host, rdn.getValue().toString().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesName(String host, String pattern) {
        if (pattern.startsWith("*.")) {
            String suffix = pattern.substring(1);
            // For "*.example.com" the suffix is ".example.com", 12 characters long.
            // "a.example.com" has 13 characters and its first dot is at 1 = 13 - 12, so it
            // matches. "a.b.example.com" has its first dot at 1, not 3, so it does not match, and
            // ".example.com" fails the length test.
            return host.endsWith(suffix) && host.length() > suffix.length() && host.indexOf('.') == host.length() - suffix.length();
        }
        return host.equals(pattern);
    }
}
