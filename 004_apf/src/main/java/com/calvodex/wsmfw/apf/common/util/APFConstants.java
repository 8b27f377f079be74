package com.calvodex.wsmfw.apf.common.util;

/**
 * Constants of the application configuration.
 */
public class APFConstants {

    /** Configuration parameters that apply to all modules of an application configuration. */
    public static final String[] APP_CONFIG_PARAMS = {"TENANT_ID", "DOMAIN_NAME", "DIRECTORY_ID"};

    /** Directory parameters, kept when a configuration update rewrites its parameters. */
    public static final String[] DIRECTORY_CONFIG_PARAMS = {"DIRECTORY_ID"};

    /** Most values one SSO response attribute may carry (e.g. group names). */
    public static final Long MAX_LIMIT_FOR_SSO_RESPONSE_ATTRIBUTE_VALUE = 100L;
}
