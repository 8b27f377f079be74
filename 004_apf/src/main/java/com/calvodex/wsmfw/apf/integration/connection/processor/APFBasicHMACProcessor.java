/*
 * Builds an HMAC signature token for an outgoing API call. preProcess passes the credential's JSON
 * and the given object to JSONUtil.mergeJSON, then runs the base preprocessing. It then adds a UTC
 * Date header to the API bean and signs a newline-joined string of date, HTTP method, host, path
 * and query parameters, using PASSWORD as the key. The hex signature is prefixed with USERNAME and
 * a colon, Base64-encoded and stored under AUTH_TOKEN, and getAuthorizationToken returns only that
 * value.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Class to handle HMAC KEY AUTH Type of Authentication
 */
public class APFBasicHMACProcessor extends APFBaseCredentialProcessor {
    
    private static final Logger LOGGER = Logger.getLogger(APFBasicHMACProcessor.class.getName());
    
    /**
     * Default Mac algorithm, used when the credential object has no ALGORITHM entry; the chosen
     * name also labels the SecretKeySpec.
     */
    private static final String HMAC_SHA1 = "HmacSHA1";
    
    /**
     * Charset name passed to URLEncoder.encode in formatQueryParams.
     */
    private static final String UTF_8 = "UTF-8";
    
    public APFBasicHMACProcessor(Row appAuthCredentialTypeRow) {
        super(appAuthCredentialTypeRow);
    }
    
    /**
     * When preProcess catches an exception it returns null, so the getString call then throws a
     * NullPointerException to the caller.
     */
    public String getAuthorizationToken(BaseCredential credential, JSONObject credentialObject, APFAPIBean apiBean, APFAPIURLBean apiUrlBean)  {
        return preProcess(credential,credentialObject,apiBean,apiUrlBean).getString("AUTH_TOKEN");
        
    }

    public JSONObject preProcess(BaseCredential credential, JSONObject credentialObject, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) {
        JSONUtil.mergeJSON(credential.credentialJson(Boolean.FALSE), credentialObject, Boolean.FALSE);
        // The base result replaces credentialObject, so the later reads of ALGORITHM, PASSWORD and
        // USERNAME and the AUTH_TOKEN write all use the returned object.
        credentialObject = super.preProcess(credential, credentialObject);
        try {
            String method = apiUrlBean.getMethod(); // HTTP Method
            URL apiUrl = new URL(apiUrlBean.getAbsoluteURL());
            // getHost drops scheme, port and user info, and getPath drops the URL's query; query
            // text is signed from apiBean's parameters instead.
            String baseUrl = apiUrl.getHost(); // case-insensitive
            String path = apiUrl.getPath(); // case-sensitive
            
            String params = formatQueryParams(apiBean.getQueryParams()); // case sensitive
            
            // Computed once so the Date header sent and the date inside the signed string are the
            // same value.
            String date = getCurrentRequestTime(); // Should be sent as part of header
            // Must be a name Mac.getInstance accepts, such as HmacSHA256; an unknown name throws
            // NoSuchAlgorithmException, which the catch turns into a null return.
            String algorithm = credentialObject.optString("ALGORITHM", HMAC_SHA1);
            
            // Creating a new HashMap
            HashMap<Object, Object> dateHeader = new HashMap<>();
            // Inserting '{"name": value}' pair into the HashMap
            dateHeader.put("Date", date);
            // Appending the date Header
            apiBean.appendHeaders(dateHeader);
            
            // Field order is fixed and one per line; with no query parameters, params is "" and
            // the template ends in a newline.
            String requestTemplate = String.join("\n", date, method, baseUrl, path, params);
            
            Mac hmacSha1 = Mac.getInstance(algorithm);
            // The PASSWORD bytes in UTF-8 are the key; a missing PASSWORD makes getString throw,
            // which is caught below.
            SecretKeySpec secretKeySpec = new SecretKeySpec(credentialObject.getString("PASSWORD").getBytes(StandardCharsets.UTF_8), algorithm);
            hmacSha1.init(secretKeySpec);
            byte[] signatureBytes = hmacSha1.doFinal(requestTemplate.getBytes(StandardCharsets.UTF_8));
            // Lowercase hex with two characters per byte, so a 20-byte HmacSHA1 result becomes 40
            // characters.
            String signature = bytesToHex(signatureBytes);
            String authString = credentialObject.getString("USERNAME") + ":" + signature;
            String authHeader = Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.UTF_8));
            credentialObject.put("AUTH_TOKEN",authHeader);
            return credentialObject;
        } catch (Exception e) {
            // Every failure in the block ends here, and the method then returns null instead of a
            // credential object.
            LOGGER.log(Level.SEVERE, "exception while generating token", e);
        }
        return null;
    }
    
    /* Helper method to convert bytes to hex*/
    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps the signed byte to 0..255: byte -1 gives "ff", byte 10 gives
            // "a", which the check below pads to "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
    
    /**
     * Expects alternating name and value entries. An empty array gives "". An odd length throws
     * ArrayIndexOutOfBoundsException. All values are URL-encoded.
     */
    private String formatQueryParams(String[] queryParams) throws Exception {
        StringBuilder formattedParams = new StringBuilder();
        // A null array throws NullPointerException here rather than returning "".
        if (queryParams.length == 0) {
            return "";
        }
        // The first pair is written without a leading "&", and names are appended unencoded; for
        // {"q","a b","n","1"} the result is "q=a+b&n=1".
        formattedParams.append(queryParams[0]).append("=");
        formattedParams.append(URLEncoder.encode(queryParams[1], UTF_8));
        for (int index = 2; index < queryParams.length; index += 2) {
            formattedParams.append("&");
            formattedParams.append(queryParams[index]).append("=");
            formattedParams.append(URLEncoder.encode(queryParams[index + 1], UTF_8));
        }
        return formattedParams.toString();
    }
    
    private String getCurrentRequestTime() {
        // RFC_1123_DATE_TIME renders the zero offset as "GMT" and does not pad the day of month to
        // two digits.
        ZonedDateTime utcNow = ZonedDateTime.now(ZoneId.of("UTC"));
        return utcNow.format(DateTimeFormatter.RFC_1123_DATE_TIME);
    }
}
