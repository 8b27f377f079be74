/*
 * Builds an identity provider's SAML 2.0 metadata as one XML string from a JSONObject of settings.
 * The nested NameId enum maps short format names to their SAML URNs, so NAMEID_FORMAT may hold
 * either form. attr escapes every setting placed in an attribute or in element text.
 * getIdPMetadata strips the PEM markers and whitespace from the certificate so that only the
 * Base64 body goes into the X509Certificate element.
 */
package com.calvodex.wsmfw.apf.module.saml.util;

import org.json.JSONObject;

/**
 * SAML 2.0 metadata of the identity provider.
 */
public class APFSSOSAMLMetaDataUtil {

    /**
     * Each constant holds a SAML name-identifier format URN. A NAMEID_FORMAT without the "urn:"
     * prefix is looked up here by constant name, e.g. "PERSISTENT" gives the SAML 2.0 persistent
     * URN.
     */
    public enum NameId {
        EMAIL_ADDRESS("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
        UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
        PERSISTENT("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
        TRANSIENT("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

        private final String stringConstant;

        NameId(String stringConstant) {
            this.stringConstant = stringConstant;
        }

        public String getStringConstant() {
            return stringConstant;
        }
    }

    /**
     * & is replaced first; otherwise the & of each entity added later would be escaped a second
     * time. Null gives "", so a missing setting yields an empty attribute rather than the text
     * "null".
     */
    private static String attr(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The IDPSSODescriptor for IDP_ENTITY_ID with its signing CERTIFICATE, IDP_LOGIN_URL (single
     * sign-on, POST and Redirect), IDP_LOGOUT_URL and NAMEID_FORMAT (e-mail by default).
     */
    public static String getIdPMetadata(JSONObject details) {
        // A missing CERTIFICATE gives an empty string, and so an empty X509Certificate element.
        // "\\s" removes the line breaks inside a PEM body as well, leaving one line of Base64.
        String certificate = details.optString("CERTIFICATE", "").replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
        String nameIdFormat = details.optString("NAMEID_FORMAT", NameId.EMAIL_ADDRESS.getStringConstant());
        if (!nameIdFormat.startsWith("urn:")) {
            // valueOf is case-sensitive and throws IllegalArgumentException for a name matching no
            // constant, e.g. "email", so no metadata is built in that case.
            nameIdFormat = NameId.valueOf(nameIdFormat).getStringConstant();
        }
        // Escaped once and reused for both SingleSignOnService bindings, which share one Location.
        String loginUrl = attr(details.optString("IDP_LOGIN_URL", null));
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + attr(details.optString("IDP_ENTITY_ID", null)) + "\">"
                + "<md:IDPSSODescriptor WantAuthnRequestsSigned=\"false\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>" + certificate
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + attr(details.optString("IDP_LOGOUT_URL", null)) + "\"/>"
                + "<md:NameIDFormat>" + attr(nameIdFormat) + "</md:NameIDFormat>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"" + loginUrl + "\"/>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + loginUrl + "\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }
}
