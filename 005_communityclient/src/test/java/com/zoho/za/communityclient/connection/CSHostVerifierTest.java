package com.zoho.za.communityclient.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;

class CSHostVerifierTest {

    private static X509Certificate certificate(String commonName, GeneralName... altNames) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        KeyPair pair = keys.generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(new X500Principal("CN=" + commonName));
        generator.setSubjectDN(new X500Principal("CN=" + commonName));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        if (altNames.length > 0) {
            generator.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence((ASN1Encodable[]) altNames)));
        }
        return generator.generate(pair.getPrivate(), "BC");
    }

    @Test
    void hostMustBeNamedByTheCertificate() throws Exception {
        X509Certificate withAltNames = certificate("cn.example.test",
                new GeneralName(GeneralName.dNSName, "*.example.test"), new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        assertTrue(CSHostVerifier.matches("community.example.test", withAltNames));
        assertTrue(CSHostVerifier.matches("127.0.0.1", withAltNames));
        assertFalse(CSHostVerifier.matches("a.community.example.test", withAltNames), "a wildcard covers one label only");
        assertFalse(CSHostVerifier.matches("example.test", withAltNames));
        assertFalse(CSHostVerifier.matches("evil.test", withAltNames));

        X509Certificate commonNameOnly = certificate("localhost");
        assertTrue(CSHostVerifier.matches("LOCALHOST", commonNameOnly));
        assertFalse(CSHostVerifier.matches("127.0.0.2", commonNameOnly));
    }
}
