/*
 * Tests that APFSAMLHandler fills a JSONObject with a generated private key, an RSA certificate
 * and its SHA-256 fingerprint, and then builds a signed SAML response for a user from them. The
 * test decodes the response, finds the user's NameID, and validates the XML signature with the
 * certificate's public key.
 */
package com.calvodex.wsmfw.apf.module.saml.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLUtil;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The identity provider's sign-in: certificates are generated for the configuration and the SAML
 * response for a user is signed with them.
 */
class APFSAMLHandlerTest {

    @Test
    void samlResponseIsSignedWithTheGeneratedCertificate() throws Exception {
        JSONObject certificates = new JSONObject();
        // The certificate properties are written into the passed object; the keys read below
        // ending in "_256" come from it.
        APFSAMLHandler.fillSAMLCertificateProps(certificates);
        // The pattern means 32 upper-case hex pairs joined by colons, which is the 32-byte length
        // of a SHA-256 digest.
        assertTrue(certificates.getString("SAML_SHA_FINGERPRINT_256").matches("([0-9A-F]{2}:){31}[0-9A-F]{2}"));

        JSONObject samlProps = new JSONObject().put("NAME_ID", "alice@example.com").put("SAML_RESPONSE_ISSUER", "https://idp.example/sso")
                .put("AssertionConsumerServiceURL", "https://sp.example/acs").put("Audience", "sp-entity").put("SHA_METHOD", "SHA256")
                .put("SIGNED_SAML_RESPONSE", true).put("PRIVATE_KEY", certificates.getString("SAML_PRIVATE_KEY_256"))
                .put("CERTIFICATE", certificates.getString("SAML_RSA_CERTIFICATE_256"))
                .put("USER_ATTRIB_DETAILS", new JSONArray().put(new JSONObject().put("ATTRIB_NAME", "email").put("ATTRIB_VALUE", "alice@example.com")));
        JSONObject response = APFSAMLHandler.getSAMLResponse(samlProps);
        assertEquals("https://sp.example/acs", response.getString("SERVICE_URL"));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups and for the DOM
        // signature API to find the Signature element.
        factory.setNamespaceAware(true);
        // SAML_RESPONSE holds the response XML in Base64, so it is decoded before parsing.
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(response.getString("SAML_RESPONSE"))));
        Element root = doc.getDocumentElement();
        // A parser without a schema marks no attribute as an ID, so "ID" is registered by hand;
        // without that, a signature reference to the element's ID could not be resolved during
        // validation.
        root.setIdAttribute("ID", true);
        assertEquals("alice@example.com", doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).getTextContent());
        Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // The public key is taken from the same generated certificate, so a successful validation
        // shows that its private key made the signature.
        DOMValidateContext context = new DOMValidateContext(APFSSOSAMLUtil.get509Cert(certificates.getString("SAML_RSA_CERTIFICATE_256")).getPublicKey(), signature);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }
}
