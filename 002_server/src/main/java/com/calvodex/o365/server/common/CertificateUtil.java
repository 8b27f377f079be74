package com.calvodex.o365.server.common;

import javax.net.ssl.SSLHandshakeException;

/**
 * Tells SSL handshake failures that a retry can get past (a dropped or reset connection during
 * the handshake) from those it cannot (an untrusted or invalid certificate).
 */
public class CertificateUtil {

	public static boolean retrySSLHandshakeException(SSLHandshakeException e) throws SSLHandshakeException {
		// Walks the whole cause chain. Any security exception in it, certificate errors included,
		// rules out a retry.
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof java.security.cert.CertificateException || cause instanceof java.security.GeneralSecurityException) {
				return false;
			}
		}
		// valueOf turns a null message into "null", so this never throws.
		String message = String.valueOf(e.getMessage()).toLowerCase();
		return message.contains("remote host terminated") || message.contains("connection reset") || message.contains("handshake");
	}
}
