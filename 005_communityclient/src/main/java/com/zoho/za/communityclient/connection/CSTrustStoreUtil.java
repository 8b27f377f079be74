/*
 * Builds the X509 trust manager and TLS socket factory for the community connections. The trust
 * manager is read from the key store file named by a system property, or from the JVM defaults
 * when that property is unset. The store is read again on every call, so a change to the file
 * takes effect on the next connection.
 */
package com.zoho.za.communityclient.connection;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The certificates the community connections trust: the trust store that the setting o365.community.truststore
 * names (password o365.community.truststore.password), else the JVM's own.
 */
public class CSTrustStoreUtil {

    static X509TrustManager getTrustManager() throws Exception {
        KeyStore trustStore = null;
        // An unset or empty property leaves trustStore null.
        String path = System.getProperty("o365.community.truststore", "");
        if (!path.isEmpty()) {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(path)) {
                // A missing password property becomes an empty password.
                trustStore.load(in, System.getProperty("o365.community.truststore.password", "").toCharArray());
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initializing with null makes the factory use the JVM's default trusted certificates.
        factory.init(trustStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X509 trust manager available");
    }

    public static SSLSocketFactory getADSSSLSocketFactory() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        context.init(null, new TrustManager[] { getTrustManager() }, new java.security.SecureRandom());
        return context.getSocketFactory();
    }
}
