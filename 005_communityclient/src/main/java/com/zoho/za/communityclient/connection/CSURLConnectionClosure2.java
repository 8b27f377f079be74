package com.zoho.za.communityclient.connection;

/**
 * The host name check that trustAllCertificates makes the default for every HTTPS connection: the same
 * certificate-to-host match as CSHostVerifier.
 */
public class CSURLConnectionClosure2 extends CSHostVerifier {
}
