/*
 * Makes client ids, key ids and secrets, RSA signing key pairs, and the issuer URL for the OAuth
 * identity provider. Secrets come from one shared SecureRandom and ids from random UUIDs. The
 * issuer depends on the product access URL of the registered integration.
 */
package com.calvodex.wsmfw.apf.module.oauth.util;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

/**
 * Identifiers, secrets and keys of the OAuth identity provider.
 */
public class APFOAuthUtils {

    /**
     * Created once and shared by every call to random().
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        // URL-safe Base64 with no padding: the 48 bytes used for client secrets become exactly 64
        // characters, with no '+', '/' or '='.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** The issuer of a configuration: the product access URL + "/sso/oauth/" + identifier. */
    public static String getIssuer(String oauthConfigIdentifier) {
        // Looked up on every call, so the current registration is used; if none is registered, the
        // next line throws NullPointerException.
        APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        return integrationImpl.getProductAccessURL() + "/sso/oauth/" + oauthConfigIdentifier;
    }

    public static String generateClientID() {
        // A random UUID with its four hyphens removed, leaving 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateClientSecret() {
        return random(48);
    }

    public static String generateKeyID() {
        return UUID.randomUUID().toString();
    }

    /** An RSA key pair for an RS256/RS384/RS512 signing algorithm (2048, 3072, 4096 bits). */
    public static KeyPair getKeyPair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Key size follows the algorithm's suffix: "RS512" gives 4096 bits, "RS384" gives 3072,
        // and any other value gives 2048. A null algorithm throws NullPointerException.
        generator.initialize(algorithm.endsWith("512") ? 4096 : algorithm.endsWith("384") ? 3072 : 2048);
        return generator.generateKeyPair();
    }
}
