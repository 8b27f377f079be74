// Stand-in for the maker's web security library: safe XML parser set-up and the names of the CSRF parameter and cookie.
package com.adventnet.iam.security;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

    public static final String CSRF_PARAM_NAME = "adscsrf";
    public static final String CSRF_COOKIE_NAME = "adscsrf";

    /** A parser that refuses DOCTYPE declarations and external entities; extra features may be given by name. */
    public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, Map<String, Boolean> features) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        if (features != null) {
            for (Map.Entry<String, Boolean> feature : features.entrySet()) {
                factory.setFeature(feature.getKey(), feature.getValue());
            }
        }
        return factory.newDocumentBuilder();
    }

    public static String getCSRFParamName(HttpServletRequest request) {
        return CSRF_PARAM_NAME;
    }

    public static String getCSRFCookieName(HttpServletRequest request) {
        return CSRF_COOKIE_NAME;
    }
}
