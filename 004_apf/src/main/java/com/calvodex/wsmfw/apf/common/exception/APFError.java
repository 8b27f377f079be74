package com.calvodex.wsmfw.apf.common.exception;

/**
 * The error codes raised with framework exceptions (ADSException) by the configuration APIs.
 */
public class APFError {
    /**
     * The same constant as APFErrorCode.INVALID_ATTRIBUTE_VALUE.
     */
    public static final APFErrorCode INVALID_ATTRIBUTE_VALUE = APFErrorCode.INVALID_ATTRIBUTE_VALUE;
}
