package com.calvodex.o365.server.monitoring;

/**
 * Codes stored in the monitoring tables: profile and report types, parameter types, graph types and
 * severities.
 */
public class MonitorConstants {

    // MONITOR_PROFILE_TYPE / MONITOR_REPORT_TYPE
    public static final Integer SERVICE_PROFILE = 1;
    public static final Integer ENDPOINT_PROFILE = 2;
    public static final Integer ALL_SERVICE_PROFILE = 3;
    /**
     * An alias of ALL_SERVICE_PROFILE with the same code 3, so either name stores and matches the
     * same rows.
     */
    public static final Integer ALL_SERVICE = ALL_SERVICE_PROFILE;
    public static final Integer HEALTH_OVERVIEW = 4;
    public static final Integer ALL_SERVICE_HEALTH = 5;

    // O365MonitorParameters.PARAMETER_TYPE; an endpoint parameter shares the endpoint profile's code
    public static final Long SERVICE_PARAMS = 1L;
    public static final Long ENDPOINT_PARAMS = 2L;
    public static final Long ENDPOINT_URI_PARAMS = 3L;
    public static final Long FEATURE_PARAMETER = 4L;

    // GRAPH_TYPE
    public static final int FEATURE_HEALTH_STATUS = 1;
    public static final int FEATURE_PERFORMANCE = 2;
    public static final int ENDPOINTS_HEALTH_STATUS = 3;
    public static final int ENDPOINTS_PERFORMANCE = 4;

    // SEVERITY: getAllServiceHealth files 0 as an advisory and 1 as an incident; healthy is below both
    public static final Integer HEALTHY = -1;
    /**
     * HEALTHY sits below both alert codes, so a plain numeric comparison orders them as HEALTHY <
     * ADVISORY < INCIDENT.
     */
    public static final Integer ADVISORY = 0;
    public static final Integer INCIDENT = 1;
}
