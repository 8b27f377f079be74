/*
 * Produces an HTTP Digest authorization value by first sending the real request through HttpUtil
 * without credentials. On a 401 it reads realm, nonce, qop and algorithm from the www-authenticate
 * header. It then hashes USERNAME, realm and PASSWORD into HA1, method and URI into HA2, and
 * combines them with the nonce, a fixed nonce count and a random client nonce. The resulting
 * Digest header string is stored under AUTH_TOKEN. Any other status or any exception leaves
 * AUTH_TOKEN as the base preprocessing left it.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFBasicHttpDigestProcessor extends APFBaseCredentialProcessor {
    
    private static final Logger LOGGER = Logger.getLogger(APFBasicHttpDigestProcessor.class.getName());
    
    /**
     * Looked up with org.json getString, which is case-sensitive, so the response headers object
     * must use this lowercase key.
     */
    private static final String DIGEST_AUTH_HEADER = "www-authenticate";
    
    
    public APFBasicHttpDigestProcessor(Row appAuthCredentialTypeRow) {
        super(appAuthCredentialTypeRow);
    }
    
    /**
     * getString throws JSONException when no AUTH_TOKEN was set, for example when the first
     * response was not a 401.
     */
    public String getAuthorizationToken(BaseCredential credential, JSONObject credentialObject, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) {
        return preProcess(credential, credentialObject, apiBean, apiUrlBean).getString("AUTH_TOKEN");
    }
    
    public JSONObject preProcess(BaseCredential credential, JSONObject credentialObject, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) {
        JSONUtil.mergeJSON(credential.credentialJson(Boolean.FALSE), credentialObject, Boolean.FALSE);
        credentialObject = super.preProcess(credential, credentialObject);
        HttpUtil.HttpResult authResponse = null;
        try {
            // Sends the API's own URL, method, headers, body and timeout, with no authorization
            // added, only to obtain the server's challenge.
            authResponse = executeAPIAuthRequest(apiBean, apiUrlBean);
            // Only a 401 triggers token building; a success or other status leaves
            // credentialObject unchanged.
            if (authResponse != null && authResponse.getStatus() == 401) {
                // A missing header makes getString throw; the catch below logs it and no token is
                // added.
                String digestResponseHeader = authResponse.getHeaders().getString(DIGEST_AUTH_HEADER);
    
                String realm = extractValue(digestResponseHeader, "realm");
                String nonce = extractValue(digestResponseHeader, "nonce");
                // qop is used exactly as quoted in the header, with no splitting of a list of
                // options.
                String qop = extractValue(digestResponseHeader, "qop");
                // extractValue only matches quoted values, so an unquoted algorithm entry also
                // yields null and falls back to MD5.
                String algorithm = extractValue(digestResponseHeader, "algorithm");
                if (algorithm == null) {
                    algorithm = "MD5";
                }
                String method = apiUrlBean.getMethod(); // HTTP Method
                // getFile keeps the path and the query, for example "/a/b?x=1"; the same string
                // goes into HA2 and into the header's uri field.
                String uri = new URL(apiUrlBean.getAbsoluteURL()).getFile();
                // Fixed at 1 because each token is computed against a freshly fetched nonce.
                String nc = "00000001"; // Nonce count
                String cnonce = generateCnonce(); // Client nonce
    
                String ha1 = hash(algorithm, credentialObject.getString("USERNAME") + ":" + realm + ":" + credentialObject.getString("PASSWORD"));
                String ha2 = hash(algorithm, method + ":" + uri);
                // response = H(HA1:nonce:nc:cnonce:qop:HA2), with each part hex-encoded by hash.
                String response = hash(algorithm, ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
    
                // qop and nc are written unquoted and the other fields quoted; the algorithm used
                // is not echoed in the header.
                String authToken = String.format(
                        "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", qop=%s, nc=%s, cnonce=\"%s\", response=\"%s\"",
                        credentialObject.getString("USERNAME"), realm, nonce, uri, qop, nc, cnonce, response);
                credentialObject.put("AUTH_TOKEN", authToken);
            }
        } catch (Exception e) {
            // After logging, the method still returns credentialObject, without a new AUTH_TOKEN.
            LOGGER.log(Level.SEVERE, "Exception Occurred while getting WWW-Authenticate header from response", e);
        }
        return credentialObject;
    }
    
    private HttpUtil.HttpResult executeAPIAuthRequest(APFAPIBean apiBean, APFAPIURLBean apiUrlBean) throws Exception {
        return HttpUtil.processHttpRequest(apiUrlBean.getAbsoluteURL(), apiUrlBean.getMethod(),
                                          new JSONObject(apiBean.getHeaders()), apiBean.getBodyContentAsJSON(), apiUrlBean.getTimeout());
    }
    
    private static String extractValue(String header, String key) {
        // indexOf returns -1 on a miss, giving start = key.length() + 1; for "realm" (5) a miss
        // gives 6, which fails the check below, while a match at index 7 gives 14.
        int start = header.indexOf(key + "=\"") + key.length() + 2;
        // If the opening quote is found but no closing quote follows, end is -1 and substring
        // throws, which preProcess catches.
        int end = header.indexOf("\"", start);
        return start > key.length() + 1 ? header.substring(start, end) : null;
    }
    
    private static String generateCnonce() {
        // 16 random bytes encode to a 24-character Base64 string.
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        return Base64.getEncoder().encodeToString(randomBytes);
    }
    
    /**
     * Hex-encodes the digest the same way bytesToHex does in the HMAC processor: lowercase, two
     * characters per byte.
     */
    private static String hash(String algorithm, String input) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            LOGGER.log(Level.SEVERE, "No such Algorithm Exists", e);
        }
        // Reached only when MessageDigest does not know the algorithm name; the null is returned
        // after logging.
        return null;
    }
}
