/*
 * Turns a JSON of SAML properties into a Base64 SAML response. It checks the signing certificate
 * first, then builds the DOM from the top: Response, Issuer, Status, then the Assertion with its
 * Subject, Conditions, AuthnStatement and optional attributes. The private helper append creates
 * every element. The Response is signed only after the tree is complete, because the enveloped
 * signature digests the whole Response, and the result is then serialized and encoded.
 */
package com.calvodex.wsmfw.apf.module.saml.handler;

import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLUtil;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the SAML 2.0 response (Base64) that signs the user in to a service provider: an assertion
 * about NAME_ID (in NAMEID_FORMAT) with the USER_ATTRIB_DETAILS attributes, issued by
 * SAML_RESPONSE_ISSUER for Audience and AssertionConsumerServiceURL, valid five minutes. With
 * SIGNED_SAML_RESPONSE the response is signed (enveloped XML signature, SHA1 or SHA256 per
 * SHA_METHOD) with PRIVATE_KEY and carries CERTIFICATE. Returns null when that certificate has
 * expired.
 */
public class APFSAMLResponseBuilder {

    /**
     * Every element is created under one of these two namespace URIs, paired with the samlp and
     * saml prefixes declared on the Response.
     */
    private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

    public static String getSAMLResponse(JSONObject samlProps) throws Exception {
        // A missing key counts as signed, so a caller must send false to get an unsigned response.
        boolean signed = samlProps.optBoolean("SIGNED_SAML_RESPONSE", true);
        // The certificate is parsed only when signing; in that case CERTIFICATE must be present,
        // because getString throws JSONException otherwise.
        X509Certificate certificate = signed ? APFSSOSAMLUtil.get509Cert(samlProps.getString("CERTIFICATE")) : null;
        // An expired certificate gives null rather than an exception, so callers must check the
        // result for null.
        if (certificate != null && certificate.getNotAfter().before(new Date())) {
            return null;
        }
        // The 'Z' is a literal character, which is correct only because the zone is set to UTC on
        // the next line. SimpleDateFormat holds mutable state, so this instance stays local to the
        // call.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Both times come from one clock reading: issued at T and valid until T plus 300000 ms,
        // which is five minutes.
        String issueInstant = utc.format(new Date(now)), notAfter = utc.format(new Date(now + 300000L));
        // A missing ACS URL or issuer leaves Destination, Recipient and Issuer empty rather than
        // absent.
        String acsUrl = samlProps.optString("AssertionConsumerServiceURL", "");
        String issuerValue = samlProps.optString("SAML_RESPONSE_ISSUER", "");
        // When the request ID is absent, no InResponseTo is written on either the Response or the
        // SubjectConfirmationData.
        String inResponseTo = samlProps.optString("ID", null);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for createElementNS, and for the XML signature canonicalization to see the
        // namespaces.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element response = doc.createElementNS(PROTOCOL, "samlp:Response");
        doc.appendChild(response);
        response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", PROTOCOL);
        response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", ASSERTION);
        // The "_" prefix keeps the ID a valid XML name, which must not start with a digit, as a
        // UUID may.
        response.setAttribute("ID", "_" + UUID.randomUUID());
        // Marks ID as a DOM ID attribute so that the signature's "#<ID>" reference can be resolved
        // to this element while signing.
        response.setIdAttribute("ID", true);
        response.setAttribute("Version", "2.0");
        response.setAttribute("IssueInstant", issueInstant);
        response.setAttribute("Destination", acsUrl);
        if (inResponseTo != null) {
            response.setAttribute("InResponseTo", inResponseTo);
        }
        // Kept so that sign can insert the Signature right after this Issuer, ahead of Status.
        Element issuer = append(doc, response, ASSERTION, "saml:Issuer", issuerValue);
        Element status = append(doc, response, PROTOCOL, "samlp:Status", null);
        append(doc, status, PROTOCOL, "samlp:StatusCode", null).setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");

        Element assertion = append(doc, response, ASSERTION, "saml:Assertion", null);
        assertion.setAttribute("ID", "_" + UUID.randomUUID());
        assertion.setAttribute("Version", "2.0");
        assertion.setAttribute("IssueInstant", issueInstant);
        append(doc, assertion, ASSERTION, "saml:Issuer", issuerValue);
        Element subject = append(doc, assertion, ASSERTION, "saml:Subject", null);
        // NameID format defaults to emailAddress when NAMEID_FORMAT is not sent.
        append(doc, subject, ASSERTION, "saml:NameID", samlProps.optString("NAME_ID", "")).setAttribute("Format", samlProps.optString("NAMEID_FORMAT", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"));
        Element confirmation = append(doc, subject, ASSERTION, "saml:SubjectConfirmation", null);
        confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
        Element confirmationData = append(doc, confirmation, ASSERTION, "saml:SubjectConfirmationData", null);
        confirmationData.setAttribute("NotOnOrAfter", notAfter);
        confirmationData.setAttribute("Recipient", acsUrl);
        if (inResponseTo != null) {
            confirmationData.setAttribute("InResponseTo", inResponseTo);
        }
        Element conditions = append(doc, assertion, ASSERTION, "saml:Conditions", null);
        conditions.setAttribute("NotBefore", issueInstant);
        conditions.setAttribute("NotOnOrAfter", notAfter);
        append(doc, append(doc, conditions, ASSERTION, "saml:AudienceRestriction", null), ASSERTION, "saml:Audience", samlProps.optString("Audience", ""));
        Element authnStatement = append(doc, assertion, ASSERTION, "saml:AuthnStatement", null);
        authnStatement.setAttribute("AuthnInstant", issueInstant);
        append(doc, append(doc, authnStatement, ASSERTION, "saml:AuthnContext", null), ASSERTION, "saml:AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        JSONArray attributes = samlProps.optJSONArray("USER_ATTRIB_DETAILS");
        // A missing or empty array adds no AttributeStatement at all, since such a statement needs
        // at least one Attribute.
        if (attributes != null && attributes.length() > 0) {
            Element statement = append(doc, assertion, ASSERTION, "saml:AttributeStatement", null);
            for (int i = 0; i < attributes.length(); i++) {
                JSONObject attribute = attributes.getJSONObject(i);
                Element attr = append(doc, statement, ASSERTION, "saml:Attribute", null);
                // optString gives "" for a missing name or value, so such entries are still
                // written, but empty.
                attr.setAttribute("Name", attribute.optString("ATTRIB_NAME"));
                append(doc, attr, ASSERTION, "saml:AttributeValue", attribute.optString("ATTRIB_VALUE"));
            }
        }
        if (signed) {
            // The Issuer's next sibling is Status, so the signature is placed between Issuer and
            // Status.
            sign(response, issuer.getNextSibling(), samlProps, certificate);
        }
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        // Standard Base64 alphabet with padding, taken over the UTF-8 bytes of the serialized XML.
        return Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null text adds no text node, leaving the element empty for children or attributes.
     */
    private static Element append(Document doc, Element parent, String namespace, String name, String text) {
        Element element = doc.createElementNS(namespace, name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static void sign(Element response, org.w3c.dom.Node before, JSONObject samlProps, X509Certificate certificate) throws Exception {
        // Any SHA_METHOD other than "SHA1" (case ignored), including a missing one, gives a
        // SHA-256 digest and rsa-sha256.
        boolean sha1 = "SHA1".equalsIgnoreCase(samlProps.optString("SHA_METHOD", "SHA256"));
        // PRIVATE_KEY must be Base64 PKCS#8 DER. The MIME decoder skips line breaks, so wrapped
        // lines work, but PEM BEGIN/END lines do not.
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(samlProps.getString("PRIVATE_KEY"))));
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        // CN_METHOD sets only the SignedInfo canonicalization; the reference's own transform list
        // below always uses exclusive canonicalization.
        String canonicalization = samlProps.optString("CN_METHOD", CanonicalizationMethod.EXCLUSIVE);
        // Points at the Response's own ID. The enveloped transform drops the Signature from the
        // digest, then exclusive canonicalization runs before hashing.
        Reference reference = signatures.newReference("#" + response.getAttribute("ID"),
                signatures.newDigestMethod(sha1 ? DigestMethod.SHA1 : DigestMethod.SHA256, null),
                java.util.Arrays.asList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = signatures.newSignedInfo(signatures.newCanonicalizationMethod(canonicalization, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod(sha1 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
        KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
        // Signs with the private key and adds the Signature as a child of response, inserted
        // before the node "before".
        DOMSignContext context = new DOMSignContext(privateKey, response, before);
        // KeyInfo carries the X.509 certificate so the receiver can check the signature against
        // it.
        signatures.newXMLSignature(signedInfo, keyInfos.newKeyInfo(Collections.singletonList(keyInfos.newX509Data(Collections.singletonList(certificate))))).sign(context);
    }
}
