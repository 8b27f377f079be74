package com.calvodex.wsmfw.apf.common.exception;

/**
 * Error codes of the application framework with the HTTP status and the message key they answer
 * with.
 */
public enum APFErrorCode {
    INTERNAL_ERROR("APF_500", 500, "appfw.error.internal"),
    INVALID_INPUT("APF_400", 400, "appfw.error.invalid_input"),
    /**
     * Answers HTTP 400 like INVALID_INPUT, but has its own code; "401" in the code is not the HTTP
     * status.
     */
    INVALID_ATTRIBUTE_VALUE("APF_401", 400, "appfw.error.invalid_attribute_value");

    private final String code;
    private final int httpStatus;
    /**
     * A message key to resolve, not display text.
     */
    private final String message;

    APFErrorCode(String code, int httpStatus, String message) {
        this.code = code;
        this.httpStatus = httpStatus;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getMessage() {
        return message;
    }
}
