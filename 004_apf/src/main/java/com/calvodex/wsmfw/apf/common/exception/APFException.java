package com.calvodex.wsmfw.apf.common.exception;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An application framework failure with its error code: a rejected input (INVALID_INPUT) when made
 * from a message, an internal error when it wraps another failure.
 */
public class APFException extends Exception implements APFExceptionHandler {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(APFException.class.getName());

    private final APFErrorCode errorCode;

    public APFException(String message) {
        // A bare message always means rejected input, which answers with HTTP 400.
        this(APFErrorCode.INVALID_INPUT, message);
    }

    public APFException(APFErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public APFException(Throwable cause) {
        // The message becomes the cause's toString, as Throwable(Throwable) sets it.
        super(cause);
        this.errorCode = APFErrorCode.INTERNAL_ERROR;
    }

    @Override
    public APFErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public void logException() {
        // Logs the code, message and stack trace at SEVERE; nothing is logged when the exception
        // is constructed.
        LOGGER.log(Level.SEVERE, errorCode.getCode() + " : " + getMessage(), this);
    }
}
