/*
 * Builds a Basic-style token from a key credential: the credential's AUTH_TOKEN, or "*" when it is
 * absent, joined with ":*" and Base64-encoded. preProcess stores that token in the credential
 * object. The getAuthorizationToken overloads compute and return it directly.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.util.Base64;

import org.json.JSONObject;

public class APFBasicKeyCredentialProcessor extends APFBaseCredentialProcessor{
    
    public APFBasicKeyCredentialProcessor(Row appAuthCredentialTypeRow) {
        super(appAuthCredentialTypeRow);
    }
    
    @Override
    public JSONObject preProcess(BaseCredential baseCredential, JSONObject credentialObject) {
        credentialObject = super.preProcess(baseCredential,credentialObject);
        // A credential of any other type throws ClassCastException here.
        KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) baseCredential;
        // For key "abc" the string is "abc:*", which encodes to "YWJjOio="; with no key it is
        // "*:*".
        String authToken = keyBasedCredentials.credentialObject(false).optString("AUTH_TOKEN", "*") + ":" + "*";
        // getBytes() uses the platform default charset, not the explicit UTF-8 used by the HMAC
        // and digest processors.
        credentialObject.put("AUTH_TOKEN", Base64.getEncoder().encodeToString(authToken.getBytes()));
        return credentialObject;
    }
    
    public String getAuthorizationToken(BaseCredential credential) {
        KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) credential;
        String authToken = keyBasedCredentials.credentialObject(false).optString("AUTH_TOKEN", "*") + ":" + "*";
        return Base64.getEncoder().encodeToString(authToken.getBytes());
    }
    
    /**
     * The connection properties and API beans are ignored; the token depends only on the
     * credential.
     */
    public String getAuthorizationToken(BaseCredential credential, JSONObject connectionProps, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) {
        return getAuthorizationToken(credential);
    }
}
