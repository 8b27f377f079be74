package com.calvodex.wsmfw.apf.module.saml;

/**
 * Names shared by the SAML sign-in module.
 */
public class APFSAMLConstants {

    /** Digest names of the certificate fingerprints. */
    public static final String SHA_1 = "SHA-1";
    /**
     * Both are standard MessageDigest algorithm names, so they can be passed straight to
     * MessageDigest.getInstance.
     */
    public static final String SHA_256 = "SHA-256";

    /** Form fields filled from the app's DEFAULT_<name> SAML property. */
    public static final String[] SAML_DEFAULT_UPDATE_PROPS = {"ACS_URL", "ENTITY_ID"};
}
