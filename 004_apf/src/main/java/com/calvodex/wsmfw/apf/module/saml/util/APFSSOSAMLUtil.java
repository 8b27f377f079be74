/*
 * Certificate helpers for the SAML identity provider. getX509Cert configures a self-signed X.509
 * v3 certificate generator for an RSA public key and returns it without producing a certificate;
 * signing happens wherever the generator is used with a private key. getSAMLFingerPrint hashes a
 * certificate's encoding with a named digest and formats the result as hex. get509Cert parses
 * certificate text, with or without PEM markers, into an X509Certificate.
 */
package com.calvodex.wsmfw.apf.module.saml.util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONObject;

/**
 * Certificates of the SAML identity provider.
 */
public class APFSSOSAMLUtil {

    /**
     * A self-signed certificate generator for the key: subject from CERTIFICATE_PARAMS.SUBJECT_DN
     * (default "CN=SAML Identity Provider"), valid VALIDITY_DAYS days (default 3650) from now.
     */
    @SuppressWarnings("deprecation")
    public static X509V3CertificateGenerator getX509Cert(RSAPublicKey publicKey, String signatureAlgorithm, JSONObject certificateParams) {
        // A null parameter object is treated as empty, so both defaults apply.
        JSONObject params = certificateParams == null ? new JSONObject() : certificateParams;
        // X500Principal throws IllegalArgumentException when SUBJECT_DN is not a valid
        // distinguished name.
        X500Principal subject = new X500Principal(params.optString("SUBJECT_DN", "CN=SAML Identity Provider"));
        // One timestamp is read once and used for both the serial number and the start of
        // validity, so the two agree.
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(now));
        // Issuer and subject are the same principal, which makes the certificate self-signed.
        generator.setIssuerDN(subject);
        generator.setSubjectDN(subject);
        generator.setNotBefore(new Date(now));
        // Days are converted to milliseconds at 86,400,000 per day; the default 3650 days adds
        // 315,360,000,000 ms, about ten years.
        generator.setNotAfter(new Date(now + params.optLong("VALIDITY_DAYS", 3650L) * 86400000L));
        generator.setPublicKey(publicKey);
        generator.setSignatureAlgorithm(signatureAlgorithm);
        return generator;
    }

    /** The certificate digest as colon-separated upper-case hex, e.g. "AB:01:...". */
    public static String getSAMLFingerPrint(X509Certificate certificate, String digestAlgorithm) throws Exception {
        // The digest covers the DER encoding of the whole certificate. getInstance throws
        // NoSuchAlgorithmException for an unknown algorithm name.
        byte[] digest = MessageDigest.getInstance(digestAlgorithm).digest(certificate.getEncoded());
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : digest) {
            // A colon is written before every byte except the first. %02X pads to two digits and
            // prints a negative byte unsigned, so bytes 0xAB, 0x01 give "AB:01".
            fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return fingerprint.toString();
    }

    /** Reads a PEM (or bare Base64) certificate. */
    public static X509Certificate get509Cert(String certificate) throws Exception {
        // Any PEM markers and all whitespace are stripped, so PEM text and bare Base64 reduce to
        // the same body. A null argument throws NullPointerException here.
        String body = certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
        // The body is rewrapped in PEM markers, so the X.509 factory always reads one uniform
        // form.
        String pem = "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
        // generateCertificate throws CertificateException when the body does not decode to a
        // certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }
}
