package com.zoho.za.communityclient.connection;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager that trustAllCertificates installs for every HTTPS connection: a server chain is accepted
 * when it leads to a certificate of the community trust store (CSTrustStoreUtil).
 */
public class CSTrustManager implements X509TrustManager {

    /**
     * The store is read anew on every check, so a changed setting applies at the next handshake. A
     * read failure fails the check rather than trusting the chain.
     */
    private X509TrustManager getDelegate() throws CertificateException {
        try {
            return CSTrustStoreUtil.getTrustManager();
        } catch (Exception e) {
            throw new CertificateException("The trust store could not be read", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getDelegate().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getDelegate().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return getDelegate().getAcceptedIssuers();
        } catch (CertificateException e) {
            // While the store cannot be read, no issuer is advertised.
            return new X509Certificate[0];
        }
    }
}
