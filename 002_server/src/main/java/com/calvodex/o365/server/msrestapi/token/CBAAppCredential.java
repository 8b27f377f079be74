/*
 * Gets app tokens for a tenant by a client assertion signed with a certificate's key. requestToken
 * first checks that a certificate was given, builds the audience from the environment's login URL
 * and the tenant, and has createAssertion load the PKCS#12 store and sign a JWT. It then hands
 * that JWT to TokenVendor.getAppTokenByAssertion. I/O errors pass through unchanged, and any other
 * failure while signing becomes an IOException.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The account's Azure AD application, signing in with its certificate (a base64 PKCS#12 file and
 * its password): each token request carries a client assertion signed with the certificate's key.
 */
public class CBAAppCredential extends AppCredential {

    /**
     * Base64 text of the PKCS#12 bytes, read with the MIME decoder, so line breaks in it are
     * tolerated; when it is null, requestToken returns an error object instead of calling out.
     */
    private final String certificate;
    /**
     * The same password opens the store and its key entry; null is treated as an empty password.
     */
    private final String certificatePassword;

    public CBAAppCredential(String tenant, String applicationId, String certificate, String certificatePassword, Environment environment) {
        super(tenant, applicationId, null, environment);
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
    }

    @Override
    public JSONObject requestToken(String resource) throws IOException {
        // No exception here: callers get a JSONObject carrying ERROR_CODE and ERROR_MSG from
        // TokenVendor's custom code, so they must check for ERROR_CODE.
        if (certificate == null) {
            int code = TokenVendor.getCustomErrorCode("CERTIFICATE_NOT_FOUND");
            return new JSONObject().put("ERROR_CODE", code).put("ERROR_MSG", TokenVendor.getCustomErrorMsg(code));
        }
        try {
            // Plain concatenation with no separator, so for tenant "t" the result is the login URL
            // followed directly by "t/oauth2/token".
            String audience = environment.loginUrl() + tenant + "/oauth2/token";
            return TokenVendor.getAppTokenByAssertion(tenant, applicationId, createAssertion(audience), resource, environment);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to sign the client assertion: " + e.getMessage(), e);
        }
    }

    private String createAssertion(String audience) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] pwd = certificatePassword == null ? new char[0] : certificatePassword.toCharArray();
        keyStore.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)), pwd);
        Enumeration<String> aliases = keyStore.aliases();
        String alias = null;
        // Takes the first alias that holds a key entry and ignores any later ones.
        while (aliases.hasMoreElements() && alias == null) {
            String a = aliases.nextElement();
            if (keyStore.isKeyEntry(a)) {
                alias = a;
            }
        }
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, pwd);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        // JWT segments use URL-safe Base64 without '=' padding.
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        // x5t is the SHA-1 digest of the certificate's DER encoding, which identifies the
        // certificate the token service should verify against.
        String thumbprint = enc.encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        // Seconds since the epoch; the assertion is valid from now to 600 s (10 minutes) later,
        // and its random jti makes each assertion distinct.
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT").put("x5t", thumbprint);
        JSONObject claims = new JSONObject().put("aud", audience).put("iss", applicationId).put("sub", applicationId)
                .put("jti", UUID.randomUUID().toString()).put("nbf", now).put("exp", now + 600);
        // The signing input is base64url(header) + "." + base64url(claims), each taken from UTF-8
        // JSON; SHA256withRSA matches alg RS256 and needs an RSA key.
        String unsigned = enc.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "." + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + enc.encodeToString(signature.sign());
    }
}
