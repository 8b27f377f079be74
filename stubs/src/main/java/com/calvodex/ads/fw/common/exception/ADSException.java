// Stand-in for the maker's framework exception: a message with an error code.
package com.calvodex.ads.fw.common.exception;

public class ADSException extends Exception {

    private final Object errorCode;

    public ADSException(Object errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public Object getErrorCode() {
        return errorCode;
    }
}
