/*
 * Wraps a failed REST call and, while it is being built, turns its error text into a message key
 * (sometimes the service's own text) plus a retry flag. Every construction path stores the status
 * code, text, cause and URL through the superclass and then calls customizeErrorMessage. That
 * method runs getCustomizedErrorObj over the stored text, category, structured details, status
 * code and cause. It keeps the resulting MESSAGE as customMessage and, when RETRY_NATIVE comes
 * back true, overwrites the status code with the RETRY_NATIVE sentinel. Category and details only
 * shape that stored result when the six-argument constructor supplies them; the setters affect
 * only later direct calls to getCustomizedErrorObj. getError then packages status code, raw text
 * and custom message as JSON.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.restapi.RestAPIException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSRestAPIException extends RestAPIException {

    /**
     * Sentinel written into the status code by customizeErrorMessage when the mapping asks for a
     * retry; it replaces the HTTP status, so an unmatched text that arrived with 500 reports -1
     * from getStatusCode after construction.
     */
    public static final int RETRY_NATIVE = -1;
    /**
     * Mapping result, computed once on every construction path and never recomputed afterwards;
     * holds a message key, raw service text, or an empty string when the mapping produced no
     * MESSAGE.
     */
    private String customMessage;
    /**
     * Operation label compared against fixed names such as ADD_MEMBER or SHAREPOINT_SITE_CREATION
     * to pick between otherwise identical text matches; null means no category-specific branch
     * applies.
     */
    private String category;
    /**
     * Structured error entries, each an object with optional code, target and message; read before
     * any free-text matching, and a key found there makes the text rules be skipped.
     */
    private JSONArray additionalDetails;
    /**
     * Named logger shared by all instances; used only to report a JSONException raised while the
     * mapping result is being built.
     */
    static final Logger LOGGER = Logger.getLogger("O365Logger");

    /**
     * No category or details exist yet when customizeErrorMessage runs here, so category-dependent
     * branches fall through to their generic alternatives or leave the message empty.
     */
    public MSRestAPIException(int statusCode, String message, Exception exception) {
        super(statusCode, message, exception);
        customMessage = customizeErrorMessage();
    }

    /**
     * The only constructor here that hands an error code to the superclass; the mapping consults
     * getErrorCode only in its 403 ErrorQuotaExceeded check.
     */
    public MSRestAPIException(int statusCode, String errorCode, String message, Exception exception) {
        super(statusCode, errorCode, message, exception);
        customMessage = customizeErrorMessage();
    }

    /**
     * Adds the request URL, which the mapping uses to tell the graph.microsoft.de and
     * graph.microsoft.us hosts apart when a resource is not found.
     */
    public MSRestAPIException(int statusCode, String message, Exception exception, String url) {
        super(statusCode, message, exception, url);
        customMessage = customizeErrorMessage();
    }

    /**
     * The only constructor that sets category and additionalDetails before mapping, so only its
     * custom message can come from category-specific or detail-based rules.
     */
    public MSRestAPIException(int statusCode, String message, Exception exception, String url, String category, JSONArray additionalDetails) {
        super(statusCode, message, exception, url);
        // These two assignments must precede customizeErrorMessage; placed after it, the error
        // would be mapped as if neither had been given.
        this.category = category;
        this.additionalDetails = additionalDetails;
        this.customMessage = customizeErrorMessage();
    }

    /**
     * Rewraps a plain REST exception so it gets the customised message; status code, the text from
     * e.getMessage(), cause and URL are passed on, and an error code held by e is not among them.
     */
    public MSRestAPIException(RestAPIException e) {
        this(e.getStatusCode(), e.getMessage(), e.getException(), e.getUrl());
    }

    /**
     * Changes only later direct calls to getCustomizedErrorObj; customMessage and any status code
     * rewrite made during construction stay as they were.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Like setCategory, this does not rerun the mapping, so customMessage keeps the value computed
     * without these details.
     */
    public void setAdditionalDetails(JSONArray additionalDetails) {
        this.additionalDetails = additionalDetails;
    }

    /**
     * Runs the mapping and applies its side effect on the status code before returning the
     * message. Example: text with no recognised phrase yields RETRY_NATIVE true, so a 500 becomes
     * -1 and the returned value is o365.rest_api.exception.unexpected.
     */
    private String customizeErrorMessage() {
        JSONObject obj = getCustomizedErrorObj();
        // optBoolean gives false when the key is absent, so a mapping interrupted by a
        // JSONException never changes the status code.
        if (obj.optBoolean("RETRY_NATIVE")) {
            this.setStatusCode(RETRY_NATIVE);
        }
        // optString returns an empty string when MESSAGE is missing, which happens when the chain
        // left error null or the catch below cut the mapping short.
        return obj.optString("MESSAGE");
    }

    // Maps the raw REST error text to a message key and a retry-native flag
    public JSONObject getCustomizedErrorObj() {
        // Stays null until a detail or text rule assigns it; a null at the end makes the put below
        // drop MESSAGE, since org.json removes a key when given a null value.
        String error = null;
        String actualMsg = this.message;
        String url = this.url;
        // A null message becomes empty text, so no phrase can match; the outcome then rests on
        // status code, category and cause, and otherwise ends in the unexpected-with-retry
        // default.
        actualMsg = (actualMsg == null) ? "" : actualMsg;
        // Almost every rule below searches this lowercased copy, so its phrases are written in
        // lower case; a few search actualMsg in its original case, and the equalsIgnoreCase checks
        // need the whole text to equal the constant.
        String message = actualMsg.toLowerCase();
        boolean retryNative = false;
        JSONObject returnObj = new JSONObject();
        try {
            // Details are read in order. Example: entries with code MissingPrefixSuffix then
            // ContainsBlockedWord leave the blocked-word key, because later entries overwrite
            // earlier ones; an employeeId InvalidLength entry instead ends the loop at once.
            if(additionalDetails != null)
            {
                for (int i = 0; i < additionalDetails.length(); i++) {
                    // getJSONObject throws JSONException for an entry that is not an object, which
                    // abandons the whole mapping and jumps to the catch below.
                    JSONObject detail = additionalDetails.getJSONObject(i);
                    // Both target and code must match; the break that follows stops any later
                    // detail from replacing this key.
                    if(detail.optString("target", "").equals("employeeId") && detail.optString("code", "").equals("InvalidLength")) {
                        if (detail.optString("target", "").equals("employeeId")) {
                            error = "o365.rest_api.exception.emp_id_max_length";
                        }
                        else {
                            error = detail.optString("message",null);
                        }
                        break;
                    }
                    // These two codes set a key without breaking, so a later matching entry can
                    // overwrite it; as long as the final key is non-null the free-text rules are
                    // skipped.
                    if(detail.optString("code","").equals("MissingPrefixSuffix")) {
                        error = "o365.rest_api.exception.grp_name_missing_prefix_suffix";
                    }
                    if(detail.optString("code","").equals("ContainsBlockedWord")) {
                        error = "o365.rest_api.exception.grp_name_contains_blocked_word";
                    }if(detail.optString("code").equalsIgnoreCase("SuggestedPropertyValue") || detail.optString("code").equalsIgnoreCase("BlockedWord"))
                    {
                        // Stores the entry's message and target under RB_PARAMS for callers;
                        // getString throws when either is missing, sending control to the catch
                        // before MESSAGE is set. With several such entries only the last pair
                        // survives.
                        returnObj.put("RB_PARAMS",new String[]{detail.getString("message"), detail.getString("target")});
                    }
                }
            }
            // Text rules run only when no detail gave a key. They form a single if-else chain, so
            // order decides the result: the first matching phrase wins and broader phrases further
            // down never see that text.
            if (error == null) {
                // Both fragments must appear somewhere in the text, in any order.
                if (message.contains("directory object quota limit") && message.contains("exceeded")) {
                    error = "o365.mgmt.error_msg.error.directory_object_quota_exceeded";
                } else if (message.contains("the operation couldn't be performed because object")) {
                    // Without a cause the stack trace text is empty, so the retry-native outcome
                    // is chosen.
                    Exception exception = this.exception;
                    // The cause's printed stack trace, including any nested causes, is captured as
                    // text so its frames can be searched for one calling method name.
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    if (exception != null) {
                        exception.printStackTrace(printWriter);
                    }
                    String exceptionStackString = stringWriter.toString();
                    // A frame from ObjectDataUtil.isExchangeOnlineEnabledUser returns a fixed
                    // literal rather than a key and no retry; a failure from anywhere else is
                    // treated as unexpected and retried.
                    if (exceptionStackString.contains("ObjectDataUtil.isExchangeOnlineEnabledUser")) {
                        error = "Exchange enabled live check";
                    } else {
                        retryNative = true;
                        error = "o365.rest_api.exception.unexpected";
                    }
                } else if ((this.category != null && this.category.equals("SHAREPOINT_SITE_CREATION")) && message.contains("file not found")) {
                    error = "o365.mgmt.error_msg.error.invalid_site_url";
                } else if ((this.category != null && this.category.equals("SHAREPOINT_SITE_CREATION")) && message.contains("cannot convert a primitive value")) {
                    error = "o365.mgmt.error_msg.error.invalid_sensitive_label";
                } else if (message.contains("converged usercredentialpolicy does not allow creating or updating this authentication method. authmethodtype [temporaryaccesspass].")) {
                    error = "o365.mgmt.error_msg.error.auth_error_update_tap_policy";
                } else if (message.contains("converged usercredentialpolicy does not allow creating or updating this authentication method. authmethodtype [temporaryaccesspass].")) {
                    error = "o365.mgmt.error_msg.error.auth_error_update_tap_policy";
                } else if (message.contains("invalid lifetimeinminutes specified")) {
                    error = "o365.mgmt.error_msg.error.tap_invalid_life_time_specified";
                } else if (message.contains("temporary access pass cannot be added to an external guest user")) {
                    error = "o365.mgmt.error_msg.error.tap_external_guest_user_error";
                } else if (message.contains("invalid isusableonce specified")) {
                    error = "o365.mgmt.error_msg.error.tap_invalid_is_usable_once_specified";
                } else if (message.contains("invalid startdatetime specified. it can not be a time in the past") || message.contains("startdatetime can not be more than")) {
                    error = "o365.mgmt.error_msg.error.invalid_past_future_start_date_time";
                } else if (message.contains("no strong authentication methods was found for this user")) {
                    error = "o365.mgmt.error_msg.error.no_strong_authentication_methods";
                } else if (message.contains("phone method is already registered for this account")) {
                    error = "o365.mgmt.error_msg.error.phone_method_is_already_registered";
                } else if (message.contains("phone number cannot be enabled for sms sign-in because the number is not unique in your tenant. the provided phone number is conflicted with the target user")) {
                    error = "o365.mgmt.error_msg.error.phone_number_is_not_unique";
                } else if (message.contains("phone number cannot be enabled for sms sign-in because the number is not unique in this tenant.")) {
                    error = "o365.mgmt.error_msg.error.phone_number_is_not_unique_in_tenant";
                } else if (message.contains("the requested authentication method id of") && message.contains("matches the user's current default authentication method, and cannot be deleted until the default authentication method is changed")) {
                    error = "o365.mgmt.error_msg.error.authentication_method_default_removal_not_allowed";
                } else if (message.contains("'isfavoritebydefault' cannot be set") || message.contains("only standard channel can be set/unset as favorite by default")) {
                    error = "o365.mgmt.error_msg.error.favourite_by_default_modify_not_allowed";
                } else if (message.contains("cannot update a mail-enabled security groups and or distribution list")) {
                    error = "o365.mgmt.error_msg.error.cannot_update_dist_and_mailenabled_group";
                } else if (message.contains("the provided phone number is formatted properly, but is an invalid phone number")) {
                    error = "o365.mgmt.error_msg.error.invalid_phone_number_with_correct_format";
                } else if (message.contains("provided phone number did not start with a plus")) {
                    error = "o365.mgmt.error_msg.error.invalid_phone_number_without_plus";
                } else if (message.contains("authentication method policy is not enabled for this user")) {
                    error = "o365.mgmt.error_msg.error.authentication_method_policy_is_not_enabled";
                } else if (message.contains("the provided phone number was empty")) {
                    error = "o365.mgmt.error_msg.error.phone_number_was_empty";
                } else if (message.contains("string supplied did not seem to be a phone number")) {
                    error = "o365.mgmt.error_msg.error.given_string_is_not_a_phone_number";
                } else if (message.contains("cannot set alternate mobile number without first setting mobile number")) {
                    error = "o365.mgmt.error_msg.error.cannot_set_alternate_mobile_without_mobile";
                } else if (message.contains("invalid user default authentication method request")) {
                    error = "o365.mgmt.error_msg.error.invalid_user_default_authentication_method_request";
                } else if (message.contains("the string supplied is too long to be a phone number")) {
                    error = "o365.mgmt.error_msg.error.phone_number_too_long";
                } else if (message.contains("channel displayname already exists")) {
                    error = "o365.mgmt.error_msg.error.channel_displayname_already_exist";
                } else if (message.contains("the specified users in the request must be a team owner")) {
                    error = "o365.mgmt.error_msg.error.request_must_team_owner";
                } else if (message.contains("site creation status 4")) {
                    error = "o365.mgmt.error_msg.error.site_url_already_exist";
                } else if (message.contains("site creation status 3")) {
                    error = "o365.mgmt.error_msg.error.error_provisioning_site";
                } else if (message.contains("missing a required prefix/suffix per your organization")) {
                    error = "o365.rest_api.exception.prop_missing_prefix_suffix";
                } else if (message.contains("the certificate with identifier used to sign the client assertion is expired on application")) {
                    error = "aad.config.error.certificate_expired";
                } else if (message.contains("the certificate with identifier used to sign the client assertion is not registered on application")) {
                    error = "aad.config.error.certificate_not_found";
                } else if (message.contains("cannot contain the blocked word")) {
                    error = "o365.rest_api.exception.prop_contains_blocked_word";
                } else if (message.contains("interaction_required") || message.contains("aadsts50076") || message.contains("aadsts50079")) {
                    error = "o365.admin.office_365_stgs.exception.mfa_account";
                } else if (message.contains("aadsts50126")) {
                    error = "o365.admin.office_365_stgs.exception.invalid_username_password";
                    if (message.contains("aadsts70002")) {
                        retryNative = true;
                    }
                } else if (message.contains("aadsts50055")) {
                    error = "o365.admin.office_365_stgs.exception.password_expired";
                } else if (message.contains("aadsts50057")) {
                    error = "o365.admin.office_365_stgs.exception.account_blocked";
                } else if (message.contains("aadsts50054")) {
                    error = "o365.admin.office_365_stgs.exception.old_password";
                } else if (message.contains("aadsts70002")) {
                    // The clock-skew wording gets its own key without retry; every other 70002
                    // text becomes a credential error that requests retry.
                    if (message.contains("client assertion is not within its valid time range")) {
                        error = "o365.native.exception.server_time_is_not_synced_to_live";
                    } else {
                        error = "o365.admin.office_365_stgs.exception.app_credentials_error";
                        retryNative = true;
                    }
                } else if (message.contains("aadsts90038")) {
                    error = "o365.admin.office_365_stgs.exception.incorrect_environment";
                } else if (message.contains("aadsts50034")) {
                    error = "o365.admin.office_365_stgs.exception.user_not_found";
                } else if (message.contains("aadsts90002")) {
                    error = "o365.admin.office_365_stgs.exception.tenant_or_environment_incorrect";
                } else if (message.contains("insufficient privileges to complete the operation") || message.contains("access to restore soft deleted user is denied") || message.contains("insufficient privileges to perform requested operation by the application")) {
                    error = "o365.rest_api.exception.in_sufficient_priviledge";
                } else if (message.contains("internal server error") || message.contains("general exception while processing")) {
                    error = "o365.rest_api.exception.internal_server_error";
                } else if (message.equalsIgnoreCase("TenantThrotleThresholdExceeded")) {
                    error = "o365.rest_api.exception.tenant_throttled";
                } else if (message.contains("aadsts700016") || message.contains("the identity of the calling application could not be established")) {
                    error = "aad.token.error.app_not_found";
                } else if (message.contains("unknownhostexception") || message.contains("network is unreachable") || message.contains("connection reset") || message.contains("connection refused") || message.contains("no route to host: connect") || message.contains("failed to connect to")) {
                    error = "o365.rest_api.exception.unknown_host_exception";
                } else if (message.contains("the attempted operation is prohibited because it exceeds the list view threshold")) {
                    // For any other category error stays null, so the result has no MESSAGE and no
                    // retry; the chain does not go on to later branches for this text.
                    if (this.category != null && "ADD_SP_GRP_MEMBERS".equalsIgnoreCase(this.category)) {
                        error = "o365.rest_api.exception.sp_threshold_exceeded";
                    }
                } else if (message.equalsIgnoreCase("service unavailable") || message.contains("this is a temporary issue, so try again in a few minutes.")) {
                    error = "o365.rest_api.exception.sp_service_unavailable";
                } else if (message.contains("additions to this web site have been blocked.")) {
                    error = "o365.rest_api.exception.modification_blocked_to_site";
                } else if (message.contains("value cannot be null") && message.contains("parameter name: owner")) {
                    error = "o365.rest_api.exception.site_name_changed";
                } else if (message.contains("too many requests")) {
                    error = "o365.native.exception.too_frequent";
                } else if (message.contains("value does not fall within the expected range.")) {
                    // Only site permission add and remove operations get a key here; other
                    // categories leave error null, producing an empty custom message and no retry.
                    if (this.category != null && (this.category.equalsIgnoreCase("ADD_SP_SITE_PERMISSION") || this.category.equalsIgnoreCase("REMOVE_SP_SITE_PERMISSION"))) {
                        error = "o365.rest_api.exception.sp_site_permission_is_not_present";
                    }
                } else if (message.contains("tenant doesn't have premium license")){
                    error = "o365.rest_api.exception.no_b2c_premium_license";
                } else if (message.contains("requested feature is not enabled in this region")){
                    error = "o365.rest_api.exception.feature_disabled_tenant";
                } else if (message.contains("token doesn't contain the permissions") || (message.contains("missing msgraph api") && message.contains("permission")) || message.equalsIgnoreCase("REQUIRED_APP_ROLES_NOT_PRESENT")){
                    error = "o365.rest_api.exception.missing_permission_graphapi";
                } else if (message.contains("connection timed out") || message.contains("read timed out") || message.contains("sockettimeoutexception")) {
                    error = "o365.rest_api.exception.connection_timed_out";
                }else if (("ADD_OWNER".equals(this.category) || "REMOVE_OWNER".equals(this.category) || "ADD_MEMBER".equals(this.category) || "REMOVE_MEMBER".equals(this.category)) && (message.contains("does not exist") || message.contains("invalid object identifier"))) {
                    error = "o365.rest_api.exception.object_not_found_learn_more";
                } else if (message.contains("does not exist")) {
                    error = "o365.rest_api.exception.object_not_found";
                } else if (message.contains("does not exist or one of its queried reference-property objects are not presen") || message.contains("invalid object identifier") || message.equalsIgnoreCase("not found") ||  message.contains("unable to find user with id")) {
                    // The category picks the key: hard-delete and restore of a user, SharePoint
                    // user and group operations, and channel creation each get their own,
                    // everything else object_not_found.
                    if (this.category != null && ("HARD_DELETE_USER".equals(this.category) || "RESTORE_USER".equals(this.category))) {
                        error = "o365.native.exception.soft_deleted_first";

                    } else if (this.category != null && ("ENSURE_SP_USER".equals(this.category) || "ENSURE_SP_SITE_PERMISSION_USER".equals(this.category) || this.category.equalsIgnoreCase("REMOVE_SP_GROUP") || "CREATE_SP_GROUP".equalsIgnoreCase(this.category) || "ADD_SP_GRP_MEMBERS".equalsIgnoreCase(this.category) || "REMOVE_SP_GRP_MEMBERS".equalsIgnoreCase(this.category))) {
                        error = "o365.rest_api.exception.site_not_found";
                    } else if ("CREATE_TEAM_CHANNEL".equals(this.category)) {
                        error = "o365.rest_api.exception.team_owner_not_found";
                    }  else {
                        error = "o365.rest_api.exception.object_not_found";
                    }
                } else if (message.contains("you cannot remove the owners from the list of web site collection administrators")) {
                    error = "o365.rest_api.exception.cannot_remove_primary_admin";
                } else if (message.contains("failed to execute request for middletier createteams2sasync")) {
                    error = "o365.rest_api.exception.owner_should_have_team_service_enabled";
                } else if (message.contains("'owneruserobjectid' must be a valid user object id")) {
                    error = "o365.rest_api.exception.owner_must_be_valid_user";
                } else if (message.contains("team already exists")) {
                    error = "o365.rest_api.exception.team_already_exists";
                } else if (message.contains("teamid needs to be a valid guid")) {
                    error = "o365.rest_api.exception.valid_team_id_warn_msg";
                } else if ((message.contains("cannot create private channel") && message.contains("is not part of team")) || (message.contains("channel thread creation failed") && message.contains("failed to execute skype backend request"))) {
                    error = "o365.rest_api.exception.owner_not_part_of_team";
                } else if (message.contains("team owner not found for")) {
                    error = "o365.rest_api.exception.team_owner_not_found";
                } else if (message.contains("does not have any available licenses")) {
                    error = "o365.rest_api.exception.lic_no_available_units";
                } else if ("ADD_MEMBER".equalsIgnoreCase(this.category) && message.contains("one or more added object references already exist for the following modified properties: 'members'")) {
                    error = "o365.rest_api.exception.selcted_object_already_exist";
                } else if (message.contains("one or more added object references already exist for the following modified properties: 'members'")) {
                    error = "o365.rest_api.exception.member_already_exist";
                } else if (message.contains("one or more added object references already exist for the following modified properties: 'owners'")) {
                    error = "o365.rest_api.exception.owner_already_exist";
                } else if (message.contains("channel name already existed, please use other name") || message.contains("channel name is the exact same, please enter a different name")) {
                    error = "o365.rest_api.exception.channel_already_exist";
                } else if (message.contains("groupid needs to be a valid guid")) {
                    error = "o365.rest_api.exception.valid_group_id_warn_msg";
                } else if (message.contains("at least one license to add or remove must be specified")) {
                    error = "o365.rest_api.exception.no_license_assigned_for_user";
                } else if (message.contains("general channel cannot be patched")) {
                    error = "o365.rest_api.exception.general_team_cnnot_be_updated";
                } else if (message.contains("createteamfromtemplaterequest") && (message.contains("failed to retrieve appliable sku categories for the user") || message.contains("failed to execute aad backend request getuserlicensess2srequest"))) {
                    error = "o365.rest_api.exception.owner_do_not_have_team_service";
                } else if (message.contains("failed to execute templates backend request createteamfromtemplaterequest")) {
                    error = "o365.rest_api.exception.team_owner_not_found";
                } else if (message.contains("the specified password does not comply with password complexity requirements")) {
                    error = "o365.rest_api.exception.pwd_complexity_fail";
                } else if (message.contains("has an invalid value")) {
                    error = "o365.rest_api.exception.invalid_value_property";
                } else if (message.contains("property passwordprofile.password is invalid")) {
                    error = "o365.rest_api.exception.pwd_complexity_fail";
                } else if (message.contains("failed to execute backend request") && "UPDATE_TEAM_CHANNEL".equals(this.category)) {
                    error = "o365.rest_api.exception.channel_cant_updated";
                } else if (message.contains("conflicts detected while trying to restore the user restoreusererrors")) {
                    error = "o365.rest_api.exception.cannot_restore_user";
                } else if (message.contains("invalid value specified for property") && message.contains("mailnickname") && message.contains("user")) {
                    error = "o365.mgmt.error_msg.error.incorrect_value_for_upn";
                } else if (message.contains("invalid value specified for property 'businessphones'")) {
                    error = "o365.mgmt.error_msg.error.invalid_value.phone_number";
                } else if (message.contains("another object with the same value for property userprincipalname already exists")) {
                    error = "o365.mgmt.error_msg.error.upn_already_exists";
                } else if (message.contains("another object with the same value for property proxyaddresses already exists")) {
                    error = "o365.mgmt.error_msg.error.proxy_address_already_exists";
                } else if (message.contains("another object with the same value for property mailnickname already exists")) {
                    error = "o365.rest_api.exception.mailnickname_already_exists";
                } else if (message.contains("the domain portion of the userprincipalname property is invalid.")) {
                    error = "o365.rest_api.exception.invalid_domain_for_upn";
                } else if ("ADD_USER_TO_ADMINISTRATIVE_UNIT".equals(this.category) && message.contains("a conflicting object with one or more of the specified property values is present in the directory")) {
                    error = "o365.mgmt.error_msg.error.member_already_exist_in_au";
                } else if (message.contains("license assignment cannot be done for user with invalid usage location")) {
                    error = "o365.rest_api.exception.invalid_usage_location_for_license";
                } else if (message.contains("aadgroupcreationlimitexceeded")) {
                    error = "o365.native.exception.quota_limit_exceeded";
                } else if (message.contains("getapplicableskucategoriesforuserfailed")) {
                    error = "o365.mgmt.error_msg.error.teams_license_unavailable_for_owner";
                } else if (message.contains("unified groups cannot be added to unified groups")) {
                    error = "o365.mgmt.error_msg.error.unified_group_cannot_be_added_to_unified_groups";
                }else if (message.contains("invalid value specified for property") || message.contains("no team found with group id:") || message.contains("cannot create channel on archived team") || message.contains("user does not have a corresponding license") || message.contains("a unified group cannot be added as a member of a distribution") || ( message.contains("property") && message.contains("is invalid")) || message.contains("property userprincipalname is invalid") || message.contains("general channel cannot be deleted") || message.contains("one or more properties contains invalid values") || ( message.contains("license assignment failed because service plans") && message.contains("mutually exclusive")) || ( message.contains("license assignment failed because service plan") && message.contains("depends on the service plan")) || message.contains("license assignment cannot be done for user with invalid usage location") || message.contains("user license is inherited from a group membership and it cannot be removed directly from the user") || message.contains("the group must have at least one owner") || message.contains("unable to update the specified properties for on-premises mastered directory sync objects") || message.contains("mailnickname already exists") || message.contains("the directory object quota limit for the tenant has been exceeded")) {
                    // The marker is searched case-sensitively in the original text, so the same
                    // word in other casing is kept in the result.
                    if (actualMsg.contains("paramName:")) {
                        actualMsg = actualMsg.substring(0, actualMsg.lastIndexOf("paramName:"));
                    }
                    error = actualMsg;
                } else if (message.contains("microsoft teams hasn't been provisioned on the tenant")) {
                    error = "o365.rest_api.exception.teams_not_provisioned";
                } else if (message.contains("would exceed the maximum quota count '100' for forward-link 'owners'")) {
                    error = "o365.rest_api.exception.100_limit_members_owners";
                } else if (this.statusCode == 403 && this.getErrorCode() != null && this.getErrorCode().equalsIgnoreCase("ErrorQuotaExceeded")) {
                    error = "o365.rest_api.exception.errorquotaexceeded";
                } else if (this.statusCode == 403 || message.equalsIgnoreCase("Forbidden") || message.contains("unauthorized") || message.contains("you need to be a site collection administrator to set this property") || message.contains("access is denied")) {
                    error = "o365.rest_api.exception.forbidden";
                } else if (actualMsg.contains("The range between the start and end dates is greater than the allowed range. Maximum number of days: 1825")) {
                    error = "o365.rest_api.exception.maximum_number_of_days_1825";
                } else if (actualMsg.contains("Resource not found for the segment")) {
                    error = "o365.rest_api.exception.resource_not_found";
                } else if (actualMsg.contains("Tenant does not have a SPO license")) {
                    error = "o365.rest_api.exception.spo_license_not_available";
                } else if (message.contains("aadsts500014") || message.contains("authenticating application principal is disabled")) {
                    error = "o365.rest_api.exception.application_disabled";
                } else if (message.contains("bad request") && this.exception != null && this.exception.getMessage() != null && this.exception.getMessage().toLowerCase().contains("resource not found")) {
                    if(url != null && (url.contains("graph.microsoft.de") || url.contains("graph.microsoft.us"))){
                        error = "o365.rest_api.exception.unsupported_report_for_national_tenants";
                    }else {
                        error = "o365.rest_api.exception.resource_not_found";
                    }
                } else if (message.contains("exceeded changed links limit (20)") || message.contains("a resource cannot contain more than '20' link changes")) {
                    error = "o365.rest_api.exception.20_limit_members_owners";
                } else if (message.contains("resource not found for the segment") && url != null && (url.contains("graph.microsoft.de") || url.contains("graph.microsoft.us"))) {
                    error = "o365.rest_api.exception.unsupported_report_for_national_tenants";
                } else if (message.contains("aadsts7000112")) {
                    error = "o365.rest_api.exception.m365_aad_app_disabled";
                } else if (message.contains("request is throttled temporarily")) {
                    error = "o365.rest_api.exception.request_throttled";
                } else if (message.contains("operation is not allowed on an object that inherits permissions")) {
                    error = "o365.rest_api.exception.sharepoint_inherits_permission";
                } else if (message.contains("specified name is already in use")) {
                    error = "o365.rest_api.exception.sharepoint_group_name_already_exist";
                } else if (message.contains("group cannot be found")) {
                    error = "o365.rest_api.exception.sharepoint_group_not_exist";
                } else if (message.contains("non-external user already exists with the given mail address and can't be invited.")) {
                    error = "o365.rest_api.exception.external_user_already_exists";
                } else if (message.contains("the group name is empty, or you are using one or more of the following invalid characters")) {
                    // Returns the service's own text in its original case, without any trimming.
                    error = actualMsg;
                } else if (message.contains("unsupported app only token") || message.contains("certificate_is_missing")) {
                    error = "o365.rest_api.exception.unsupported_app_only_token";
                } else if (message.contains("unable_to_parse_access_token")) {
                    error = "o365.rest_api.exception.unable_to_parse_token";
                } else if (message.contains("the specified user") && message.contains("could not be found.")) {
                    error = "o365.rest_api.exception.sp_user_not_found";
                } else if (message.contains("the user does not exist or is not unique.")) {
                    error = "o365.rest_api.exception.sp_user_not_found";
                } else if (message.contains("cannot change permissions of root web")) {
                    error = "o365.rest_api.exception.cannot_change_permision_to_unique_site";
                } else if (message.contains("team already archived")) {
                    error = "o365.rest_api.exception_team_already_archived";
                } else if (message.contains("team already unarchived")) {
                    error = "o365.rest_api.exception_team_already_unarchived";
                } else if (message.contains("this invitation is blocked by cross-tenant access settings")) {
                    error = "o365.rest_api.exception.cross_tenant_access";
                } else if (message.contains("ask them for a different email address associated with a directory in this national cloud")) {
                    error = "o365.rest_api.exception.email_address_not_present_in_national_cloud";
                } else if (message.contains("this user cannot be invited because the domain of the user's email address is a verified domain of this directory")) {
                    error = "o365.rest_api.exception.invited_email_address_from_same_directory";
                } else if (message.contains("request contains a property with duplicate values")) {
                    error = "o365.rest_api.exception.duplicate_values_in_request";
                } else if (message.contains("the invite redirect url field is invalid")) {
                    error = "o365.rest_api.exception.invalid_redirect_url";
                } else if (message.contains("the invited user already exists in the directory") && message.contains("but the account is blocked from signing in. if the account is unblocked, they can use that account to sign in to shared apps and resources")) {
                    error = "o365.rest_api.exception.invited_user_is_blocked";
                } else if (message.contains("invalid email address")){
                    error= "o365.rest_api.exception.invalid_email_address";
                } else if (message.contains("group with active licenses assigned cannot be deleted")){
                    error = "o365.rest_api.exception.group_license_cannot_be_deleted";
                } else if (message.contains("user is not allowed to call") || message.equalsIgnoreCase("REQUIRED_ROLES_NOT_PRESENT")){
                    error = "o365.native.exception.access_denied";
                } else if (message.contains("the user specified by the user-context in the token does not exist")){
                    error = "o365.native.exception.exo_execution_error";
                } else if (message.contains("exception occured during processing the dataset")){
                    error = "o365.processor.processor_operation_error";
                } else if (message.contains("another object with the same value for property deletedmembers.members already exists")){
                    error = "o365.native.exception.members_already_exists";
                } else if (message.contains("cannot open mailbox")){
                    error = "o365.native.exception.cannot_open_mailbox";
                } else if (message.contains("databaseunavailableexception")){
                    error = "o365.native.exception.server_database_unavailable";
                } else if (message.contains("sourceanchor is a required property for creation of a federated user")){
                    error = "o365.rest_api.exception.user_not_created_federated_domain";
                } else if (message.contains("sharepoint site or channel folder not found for channel")) {
                    error = "o365.rest_api.exception.channel_display_name_not_modified";
                } else if (this.category != null && ("ENSURE_SP_USER".equals(this.category) || "ENSURE_SP_SITE_PERMISSION_USER".equals(this.category) || this.category.equalsIgnoreCase("REMOVE_SP_GROUP") || "CREATE_SP_GROUP".equalsIgnoreCase(this.category) || "ADD_SP_GRP_MEMBERS".equalsIgnoreCase(this.category) || "REMOVE_SP_GRP_MEMBERS".equalsIgnoreCase(this.category))) {
                    error = message;
                } else if (message.contains("cannot be deleted until the default authentication method is changed")) {
                    error = "o365.rest_api.exception.unexpected";
                } else if (message.equalsIgnoreCase("REQUIRED_MFA_ROLES_NOT_PRESENT")) {
                    error = "o365.reports.required_mfa_role_missing";
                } else if (message.contains("organization") && message.contains("is marked for removal.")) {
                    error = "o365.native.exception.org_marked_for_removal";
                } else if (message.contains("device cannot be added to groups assignable to role")) {
                    error = "o365.rest_api.exception.devices_cannot_be_added_to_groups_assignable_role";
                } else if (message.contains("nesting is currently not supported for groups that can be assigned to a role")) {
                    error = "o365.rest_api.exception.group_nesting_not_supported";
                } else if(message.equalsIgnoreCase("INFINITE_ROOMEVENTS_COLLECTION_LOOP_DETECTED")){
                    error = "o365.reports.recursive_data_collection";
                } else {
                    // Default for unrecognised text: it is marked unexpected and retried. Example:
                    // 'Some new failure' with status 500 ends as
                    // o365.rest_api.exception.unexpected with status -1 after construction.
                    retryNative = true;
                    error = "o365.rest_api.exception.unexpected";
                }
            }
            // A null error leaves MESSAGE out, while RETRY_NATIVE is written whenever this line is
            // reached.
            returnObj.put("MESSAGE", error).put("RETRY_NATIVE", retryNative);

        } catch (JSONException e) {
            // On a JSON failure the object is returned as built so far, often without MESSAGE or
            // RETRY_NATIVE, which customizeErrorMessage reads as an empty message and no retry.
            LOGGER.log(Level.SEVERE, "Exception while customizing restapiexception error message -> ", e);
        }
        return returnObj;
    }

    public String getCustomMessage() {
        // Returns the value fixed during construction, not a fresh mapping that would reflect
        // later setter calls.
        return customMessage;
    }

    public String getErrorMessage() {
        // Lowercases the stored text directly, so unlike the mapping it expects message to be
        // non-null.
        return message.toLowerCase();
    }

    /**
     * Reads the field, which customizeErrorMessage may already have set to RETRY_NATIVE during
     * construction.
     */
    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Used by customizeErrorMessage during construction to apply the sentinel; writes the field
     * directly.
     */
    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Returns the cause's message, not the text passed to the constructor; with no cause, that
     * text.
     */
    @Override
    public String getMessage() {
        // The mapping reads the field message directly, so the cause's text only affects it
        // through the stack-trace and bad-request checks.
        return this.exception == null ? this.message : this.exception.getMessage();
    }

    /**
     * Returns null when there is no cause, so callers must check for it; otherwise bundles the
     * possibly rewritten status code, a fixed module tag, the unmodified text and the custom
     * message.
     */
    public JSONObject getError() throws JSONException {
        JSONObject errorMessage = null;
        if (exception != null) {
            errorMessage = new JSONObject();
            // This is -1 rather than the HTTP status when the mapping requested retry.
            errorMessage.put("ERROR_CODE", statusCode);
            errorMessage.put("MODULE_NAME", "RESTAPI");
            // A null message makes org.json leave this key out of the object.
            errorMessage.put("UNMODIFIED_ERROR_MSG", message);
            errorMessage.put("NATIVE_ERROR_MESSAGE", customMessage);
        }
        return errorMessage;
    }

}
