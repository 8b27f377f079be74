package com.calvodex.wsmfw.apf.common.exception;

/**
 * A failure that knows its error code and how to log itself.
 */
public interface APFExceptionHandler {

    APFErrorCode getErrorCode();

    /**
     * Each failure logs itself together with its own code.
     */
    void logException();
}
