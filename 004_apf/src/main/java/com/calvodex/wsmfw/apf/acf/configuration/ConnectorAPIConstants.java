/*
 * Declares the string keys that name the fields of a connector API definition. They cover
 * endpoints with their URL, method, scopes and timeout, request parameters, success, failure and
 * request structures, paging tokens, events and chained actions, response checks, retry settings
 * and error or exception shapes. Every member is a public static final String. The class declares
 * no methods and no instance state, so callers only read these constants.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

/**
 * This class holds all the constants that are related to building of API data.
 */


public final class ConnectorAPIConstants {

    // ------------------------------------------------------------ URL LEVEL VALUES --------------------------------------------------------------

    // -- JSON HIERARCHY INDICATOR VALUES --  //

    public static final String ENDPOINTS                      = "endpoints";

    /**
     * Keys for a single endpoint entry. Several constant names differ from their values:
     * IS_PAYLOAD_NEEDED is "has_payload" and URL_NAME is "endpoint_name". Any JSON must use the
     * value, not the constant name.
     */
    public static final String BASE_URL                       = "base_url";
    public static final String URL_NAME                       = "endpoint_name";
    public static final String URL_PATH                       = "url_path";
    public static final String SCOPES                         = "scopes";
    public static final String URL_KEYS                       = "url_keys";
    public static final String IS_PAYLOAD_NEEDED              = "has_payload";
    public static final String METHOD                         = "method";
    public static final String URL_ID                         = "endpoint_id";
    public static final String TIMEOUT_DURATION               = "timeout_duration";

    /**
     * URL_PARAMS names the list of parameters, and the next four keys name fields inside each
     * parameter entry.
     */
    public static final String URL_PARAMS                     = "parameters";
    public static final String PARAM_NAME                     = "param_name";
    public static final String PARAM_VALUE                    = "param_value";
    public static final String PARAM_TYPE                     = "param_type";
    public static final String DATA_TYPE                      = "data_type";

    public static final String SUCCESS_RESPONSE_STRUCTURE     = "success_structure";
    public static final String FAILURE_RESPONSE_STRUCTURE     = "failure_structure";
    public static final String REQUEST_STRUCTURE              = "request_structure";
    /**
     * The two token keys also differ from their names: the request-side key is "token_format" and
     * the response-side key is "token_identifier".
     */
    public static final String NEXT_TOKEN_REQUEST_STRUCTURE   = "token_format";
    public static final String NEXT_TOKEN_RESPONSE_STRUCTURE  = "token_identifier";

    /**
     * EVENTS names a list whose entries carry an id and a name under the two keys that follow.
     */
    public static final String EVENTS                         = "events";
    public static final String EVENT_ID                       = "event_id";
    public static final String EVENT_NAME                     = "event_name";

    public static final String ACTIONS                        = "actions";
    public static final String ACTION_ID                      = "action_id";
    public static final String EXECUTION_NAME                 = "execution_name";
    public static final String PRIORITY                       = "priority";
    public static final String DELAY_DURATION                 = "delay";
    public static final String PARAMS_CRITERIA                = "param_criteria";

    /**
     * Keys that link one action to another action's success or failure. They also copy a parameter
     * from a source location and name to a destination location and name, at a given position.
     */
    public static final String SUCCESS_OF_ENTITY_ACTION_ID    = "success_of";
    public static final String FAILURE_OF_ENTITY_ACTION_ID    = "failure_of";
    public static final String PARAM_POSITION                 = "position";
    public static final String SOURCE_LOCATION                = "source_location";
    public static final String SOURCE_PARAM_NAME              = "source_param_name";
    public static final String DESTINATION_PARAM_NAME         = "destination_param_name";
    public static final String DESTINATION_LOCATION           = "destination_location";
    public static final String EVENT_INPUT_PARAM_ID           = "input_param_id";

    /*------------------------------------------------------------ RESPONSE PARSE VALUES --------------------------------------------------------------*/

    public static final String CHECK_IS_SUCCESS               = "is_success_check";
    /**
     * PATTERN_TO_CHECK_IS_FAILURE is stored under "failure_pattern", next to the plain success
     * check and null check keys.
     */
    public static final String PATTERN_TO_CHECK_IS_FAILURE    = "failure_pattern";
    public static final String CHECK_IS_NULL                  = "is_null_check";
    public static final String RESULT_TYPE                    = "result_type";

    /*------------------------------------------------------------ RETRY VALUES --------------------------------------------------------------*/

    public static final String ATTEMPTS_FREQUENCY             = "frequency";
    /**
     * ATTEMPTS_FREQUENCY is "frequency" and TOTAL_ATTEMPTS is "attempts", so retry settings in
     * JSON use those shorter keys.
     */
    public static final String TOTAL_ATTEMPTS                 = "attempts";

    /**
     * Error keys pair a code with a structure, and the exception keys below pair a type with a
     * structure in the same way.
     */
    public static final String ERROR_CODE                     = "error_code";
    public static final String ERROR_STRUCTURE                = "error_structure";

    public static final String EXCEPTION_TYPE                 = "exception_type";
    public static final String EXCEPTION_STRUCTURE            = "exception_structure";

}
