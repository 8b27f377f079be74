/*
 * Records the outcome of one management task run in the helpdesk activity audit and reports the
 * task status. The constructor fills an activity JSON object with the run's category, localized
 * title, technician, tenant, client IP and the audit action mapped to the task id. Each
 * addInputStatus call then turns the UI elements and the caller's list of changed attributes into
 * KEY/VALUE extended properties, merges them with any already stored for the correlation id, and
 * writes them to the audit. Handled names are removed from the caller's attribs list. The
 * instance's activity object is reused by every call.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.util.FeatureUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputStatusHandler {

    /**
     * Static, so every instance shares it: reading an existing detail row for a correlation id and
     * then updating it cannot interleave between threads.
     */
    private static final Object LOCK_OBJ = new Object();

    private static Logger logger = Logger.getLogger("O365Logger");
    public ADSResourceBundle rb;

    /**
     * Audit record shared by all addInputStatus calls on this instance; each call overwrites the
     * keys it sets.
     */
    private JSONObject activity = new JSONObject();

    /**
     * Stays null when taskProps has no TASK_ID, and then ACTION_ID is left out of the audit
     * record.
     */
    private Long auditActionId = null;
    Long userId;

    /**
     * Any failure is only logged, so the handler keeps whatever fields were set before the failing
     * step.
     */
    public InputStatusHandler(JSONObject taskProps, Long userId) {
        try {
            this.userId = userId;
            this.rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            // An automation run is filed under the automation category; any other run is filed
            // under the task category.
            this.activity.put("CATEGORY_ID", taskProps.optBoolean("IS_AUTOMATION") ? HDTAuditHandler.ACTIVITY_AUTOMATION : HDTAuditHandler.ACTIVITY_TASK);
            this.activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXCECUTE);
            this.activity.put("TARGET", rb.getString(taskProps.optString("TASK_TITLE", null)));
            String tenantName = Office365Handler.getAccountsCache(taskProps.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null);
            this.activity.put("TECHNICIAN_NAME", UserHandler.getUserCache(taskProps.getLong("USER_ID")));
            this.activity.put("O365_ACCOUNT_NAME", tenantName);
            this.activity.put("CLIENT_IP", taskProps.optString("CLIENT_IP"));
            // Finds the audit action mapped to TASK_ID in O365ActionsVsTasks and takes ACTION_ID
            // from the first matching row.
            this.auditActionId = taskProps.has("TASK_ID") ? (Long) CommonUtil.getPersistence().get("O365ActionsVsTasks", new Criteria(Column.getColumn("O365ActionsVsTasks", "TASK_ID"), taskProps.get("TASK_ID"), QueryConstants.EQUAL)).getFirstRow("O365ActionsVsTasks").get("ACTION_ID") : null;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public void addInputStatus(String objectName, Hashtable result, JSONObject inputObj, int statusCode, ArrayList<String> attribs, String correlationId, JSONArray uiElements) {
        synchronized (LOCK_OBJ) {
            try {
                JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");
                JSONArray extendedProperties = null;
                Row detailRow = HDTAuditHandler.getHDTActivityDetailRow(correlationId);
                // Starts from the properties already stored for this correlation id, so repeated
                // calls add to one audit entry instead of replacing it.
                extendedProperties = detailRow != null && detailRow.get("EXTENDED_PROPERTIES") != null ? new JSONArray((String) detailRow.get("EXTENDED_PROPERTIES")) : new JSONArray();
                // Holds the keys stored before this call; keys added during this call are kept out
                // by removing them from attribs.
                Set duplicateList = CollectionUtil.toHashSet(extendedProperties, "KEY");
                for (int i = 0; uiElements != null && i < uiElements.length(); i++) {
                    JSONObject uiElement = uiElements.getJSONObject(i);
                    JSONObject property;
                    String paramName = uiElement.optString("PARAM_NAME", null);
                    String value;
                    int dataType = uiElement.getInt("DATA_TYPE");
                    // Elements with no VALUE are skipped, so their names stay in attribs and the
                    // final loop records them from inputRow, or as "-".
                    if (!uiElement.has("VALUE")) {
                        continue;
                    }
                    ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataType);
                    switch (columnDataType) {
                        // Recorded with no attribs or duplicate check, so a site permission entry
                        // is added on every call.
                        case SITE_PERMISSION_SELECTION:
                            value = uiElement.optString("VALUE");
                            property = new JSONObject();
                            property.put("KEY", paramName);
                            property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME", null), uiElement.getLong("FIELD_ID"), userId, true));
                            extendedProperties.put(property);
                            attribs.remove(paramName);
                            break;
                        case CUSTOM_ATTRIBUTES:
                            // VALUE holds a JSON array of attributes, and each one becomes its own
                            // property keyed by its SERVER_VALUE.
                            JSONArray customAttrs = new JSONArray(uiElement.optString("VALUE", null));
                            int attrLength = customAttrs.length();
                            for (int itr = 0; itr < attrLength; itr++) {
                                property = new JSONObject();

                                JSONObject custAttr = customAttrs.getJSONObject(itr);
                                paramName = custAttr.optString("SERVER_VALUE", null);
                                // Removing the name from attribs right after it is recorded stops
                                // a repeated attribute from being added twice.
                                if (!duplicateList.contains(paramName) && attribs.contains(paramName)) {
                                    // The value the user submitted in inputRow takes precedence
                                    // over the attribute's default VALUE.
                                    value = inputRow.has(paramName) ? inputRow.optString(paramName, null) : custAttr.optString("VALUE", null);
                                    property.put("KEY", paramName);
                                    property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME", null), uiElement.getLong("FIELD_ID"), userId, true));
                                    extendedProperties.put(property);
                                    attribs.remove(paramName);
                                }
                            }
                            break;
                        case O365_LICENSE_SERVICES:
                            // The submitted inputRow value is tried first, then
                            // PARAM_DISPLAY_VALUE, then the raw VALUE.
                            value = inputRow.has(paramName) ? inputRow.getString(paramName) : uiElement.has("PARAM_DISPLAY_VALUE") ? uiElement.optString("PARAM_DISPLAY_VALUE", null) : uiElement.optString("VALUE", null);
                            if (!duplicateList.contains(paramName) && attribs.contains(paramName)) {
                                property = new JSONObject();
                                property.put("KEY", paramName);
                                property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME", null), uiElement.getLong("FIELD_ID"), userId, true));
                                extendedProperties.put(property);
                                attribs.remove(paramName);
                            }
                            break;
                        case O365_LICENSE_OPERATION:
                            value = uiElement.optString("VALUE", null);
                            // LicenseModificationsUI maps a key to a list of license names. For
                            // example {"k":["a","b"]} gives KEY rb("k") and VALUE "rb(a), rb(b)".
                            if (inputRow.has("LicenseModificationsUI")) {
                                String licensesValue;
                                JSONObject licenseModificationsUI = inputRow.getJSONObject("LicenseModificationsUI");
                                for (String key : licenseModificationsUI.keySet()) {
                                    property = new JSONObject();
                                    property.put("KEY", rb.getString(key));
                                    licensesValue = "";
                                    JSONArray licenseNames = licenseModificationsUI.getJSONArray(key);
                                    for (int j = 0; j < licenseNames.length(); j++) {
                                        licensesValue += (j > 0 ? ", " : "") + rb.getString(licenseNames.getString(j));
                                    }
                                    property.put("VALUE", licensesValue);
                                    extendedProperties.put(property);
                                }
                                attribs.remove("LicenseModificationsUI");
                            }
                            if (attribs.contains("Licenses")) {
                                property = new JSONObject();
                                // If the submitted value differs from the UI VALUE, the submitted
                                // one is recorded; otherwise the display value is used when one
                                // exists.
                                if (!inputRow.optString(paramName).equals(value)) {
                                    value = inputRow.optString(paramName);
                                } else if (uiElement.has("PARAM_DISPLAY_VALUE")) {
                                    value = uiElement.getString("PARAM_DISPLAY_VALUE");
                                }
                                property.put("KEY", paramName);
                                property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME", null), uiElement.getLong("FIELD_ID"), userId, true));
                                extendedProperties.put(property);
                                attribs.remove("Licenses");
                            }
                            // Removed whether or not anything was recorded, so the final loop does
                            // not add the license element again.
                            attribs.remove(paramName);
                            break;
                        case SINGLE_FUTURE_DATE:
                            value = uiElement.optString("VALUE", null);
                            // No property is added here; the display form is written back into
                            // inputRow, and the final loop records it from there if the name is
                            // still in attribs.
                            inputRow.put(uiElement.getString("PARAM_NAME"), UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME", null), uiElement.getLong("FIELD_ID"), userId, true));
                            break;
                        default:
                            property = new JSONObject();
                            value = uiElement.optString("VALUE", null);
                            // optString gives "" for a missing key. An absent inputRow entry
                            // therefore counts as different from a non-empty VALUE, and "" is
                            // recorded.
                            if (!inputRow.optString(paramName).equals(value)) {
                                value = inputRow.optString(paramName);
                            } else if (uiElement.has("PARAM_DISPLAY_VALUE")) {
                                value = uiElement.getString("PARAM_DISPLAY_VALUE");
                            }
                            // Recorded only if the name is still in attribs and was not stored
                            // before. Password and NewPassword are never recorded, and for data
                            // type 2007 a VALUE of the string "null" is not recorded.
                            if (attribs.contains(paramName) && (!"null".equals(uiElement.optString("VALUE", null)) || dataType != 2007) && !"Password".equals(paramName) && !"NewPassword".equals(paramName) && !duplicateList.contains(paramName)) {
                                property.put("KEY", paramName);
                                property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME", null), uiElement.getLong("FIELD_ID"), userId, true));
                                extendedProperties.put(property);
                                // The lambda needs an effectively final copy because paramName is
                                // reassigned.
                                String paramNameTemp = paramName;
                                // removeIf drops every copy of the name, whereas remove drops only
                                // the first one.
                                attribs.removeIf(x -> x.equals(paramNameTemp));
                            }
                            break;
                    }
                }
                // Stores inputRow, including any date display values written above, back under
                // INPUT_ROW.
                inputObj.put("INPUT_ROW", inputRow);
                // Whatever is left in attribs was not handled by a UI element and is recorded from
                // inputRow here.
                for (String key : attribs) {
                    if (key.equalsIgnoreCase("ensureUser")) {
                        JSONObject property = new JSONObject();
                        property.put("KEY", key);
                        TaskStatus status = (TaskStatus) result.get("STATUS_LEVEL");
                        // The value is a resource key for the success or failure text: success or
                        // partial success counts as success, and any other level as failure.
                        property.put("VALUE", status == TaskStatus.SUCCESS || status == TaskStatus.PARTIAL_SUCCESS ? "o365.common.text.success" : "o365.common.text.failure");
                        extendedProperties.put(property);
                        continue;
                    }
                    if (inputRow.has("temporaryAccessPassStartDate") && inputRow.has("temporaryAccessPassStartTime") && inputRow.has("temporaryAccessPassStartTimeMinutes") && inputRow.has("temporaryAccessPassStartTimePeriod") && key.equalsIgnoreCase("startDateTime")) {
                        JSONObject property = new JSONObject();
                        property.put("KEY", key);
                        // Joins the temporary access pass parts. For example, date D, time 9,
                        // minutes 05, period PM and zone Z give "D 9:05 PM Z".
                        String value = inputRow.getString("temporaryAccessPassStartDate") + " " + inputRow.getString("temporaryAccessPassStartTime") + ":" + inputRow.getString("temporaryAccessPassStartTimeMinutes") + " " + inputRow.getString("temporaryAccessPassStartTimePeriod") + " " + inputRow.getString("TimeZoneId");
                        property.put("VALUE", value);
                        extendedProperties.put(property);
                        continue;
                    }
                    if (!duplicateList.contains(key) && !("Password".equals(key) || "NewPassword".equals(key))) {
                        JSONObject property = new JSONObject();
                        property.put("KEY", key);
                        // Attributes with no value in inputRow are recorded as "-".
                        property.put("VALUE", inputRow.optString(key, "-"));
                        extendedProperties.put(property);
                    }
                }
                // org.json removes a key that is put with null, so a call with no properties
                // clears any list left by an earlier call on this instance.
                this.activity.put("EXTENDED_PROPERTIES", extendedProperties.length() > 0 ? extendedProperties : null);
                // putOpt skips null, so ACTION_ID is set only when the constructor found one.
                this.activity.putOpt("ACTION_ID", this.auditActionId);
                this.activity.put("ACTIVITY_OBJECT", objectName);
                if (result!=null) {
                    this.activity.put("PASSWORD", result.get("Password"));
                }
                this.activity.put("STATUS", TaskStatus.getMessage(statusCode));
                this.activity.put("CORRELATION_ID", correlationId);
                // With no stored detail row, a new audit activity is written; otherwise the stored
                // entry for this correlation id is updated.
                if (detailRow == null) {
                    HDTAuditHandler.updateHDDAudit(this.activity, false);
                } else {
                    HDTAuditHandler.updateExistingHDTActivity(this.activity, correlationId);
                }

                // The task status is updated only after the audit write, and is skipped if any
                // earlier step throws.
                FeatureUtil.ApplicationIntegration.updateTaskStatus(correlationId, statusCode);
            } catch (Exception e) {
                // Errors are logged and not rethrown, so a failed audit never stops the caller.
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
    }
}
