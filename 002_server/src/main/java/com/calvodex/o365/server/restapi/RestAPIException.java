package com.calvodex.o365.server.restapi;

/**
 * A failed REST call: the HTTP status (or -1 / 0 when there was none), the message, the error
 * code the service sent, the URL called and the exception that caused it.
 */
public class RestAPIException extends Exception {

    protected int statusCode;
    protected String errorCode;
    /**
     * The same text is given to super, so getMessage returns it too.
     */
    protected String message;
    protected Exception exception;
    protected String url;

    public RestAPIException(int statusCode, String message, Exception exception) {
        // No service error code.
        this(statusCode, null, message, exception);
    }

    public RestAPIException(int statusCode, String errorCode, String message, Exception exception) {
        super(message, exception);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.message = message;
        this.exception = exception;
    }

    public RestAPIException(int statusCode, String message, Exception exception, String url) {
        this(statusCode, null, message, exception);
        // Only this constructor records the URL; the others leave it null.
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Exception getException() {
        return exception;
    }

    public String getUrl() {
        return url;
    }
}
