package com.calvodex.wsmfw.apf.integration.connection;

/**
 * A connection (credential) failure whose message is an i18n key shown to the user.
 */
public class APFAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public APFAuthException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Same text as getMessage(); callers read the i18n key through this name.
     */
    public String getErrorMessage() {
        return getMessage();
    }
}
