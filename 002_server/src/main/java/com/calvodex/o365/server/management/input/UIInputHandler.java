/*
 * Turns a template's stored field values into a flat map of task input names to values, together
 * with display values, read-only names and the template's rules. The constructor does all of the
 * loading. It reads either one value map or the template defaults, resolves whichever id is
 * missing, normalises the values and then adds derived inputs. Duplicate checking runs separately:
 * validateUIInputs creates each extension component of the template and passes every component
 * parameter to applyDuplicatePreventionType. That method hands the components the map given
 * earlier to setDelegatedAttributes, or null if it was never set.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.templates.Template;
import com.calvodex.o365.server.templates.TemplateRules;
import com.calvodex.o365.server.templates.components.PreventDuplicationComponent;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UIInputHandler {

    /**
     * Set from the argument, or from the template's VALUE_MAP_ID when only a template id is given;
     * it can stay null.
     */
    public Long valueMapId = null;
    public Long templateId;
    /**
     * Parameter name to value; the generic branches keep the first value that is not the string
     * "null", but custom attributes always overwrite.
     */
    private JSONObject uiInputs = new JSONObject();
    /**
     * A display value is stored only in the same step that stores the value for that name.
     */
    private JSONObject paramVsValueDisplayNames = new JSONObject();
    private HashSet<String> readonlyParams = new HashSet<>();
    /**
     * Filled only when loading by template id, and then it is the same array object as uiElements;
     * after a value-map load it stays empty.
     */
    private JSONArray defaultValues = new JSONArray();
    private JSONArray templateRules;
    /**
     * Stays null until setDelegatedAttributes is called; it is passed unchanged to every component
     * call.
     */
    private HashMap delegatedAttribVsFeasibleValues;

    private Long accounId = null;
    private JSONArray uiElements=null;

    /**
     * A value map id takes precedence over a template id; if both are null, nothing is loaded and
     * the rules are fetched for a null template id.
     */
    public UIInputHandler(Long valueMapId, Long templateID, Long userId) throws Exception {
        this.templateId = templateID;

        if(userId == null) {
            userId = RoleHandler.getDefaultAdminUserId();
        }

        if (valueMapId != null) {
            this.valueMapId = valueMapId;
            uiElements = Template.getFieldValues(valueMapId);
        } else if(this.templateId != null){
            // This lookup only fills valueMapId; the defaults below are loaded even when no
            // template row matches.
            DataObject dobj = CommonUtil.getPersistenceLite().get("O365MgmtTemplates", new Criteria(Column.getColumn("O365MgmtTemplates","TEMPLATE_ID"),templateID,QueryConstants.EQUAL));
            if(!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("O365MgmtTemplates");
                if(row != null) {
                    this.valueMapId = (Long) row.get("VALUE_MAP_ID");
                }
            }
            uiElements = Template.getDefaultFieldValues(this.templateId);
            defaultValues=uiElements;

        }

        // Resolve the template id from the value map when only the value map is given.
        if(this.templateId == null && this.valueMapId != null) {
            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateValueMap", new Criteria(Column.getColumn("ADSTemplateValueMap","FIELD_VALUE_MAP_ID"), this.valueMapId, QueryConstants.EQUAL));

            if(!dObj.isEmpty()) {
                this.templateId = (Long) dObj.getFirstRow("ADSTemplateValueMap").get("TEMPLATE_ID");
            }
        }

        // Fetched for the resolved id, which is still null if neither lookup found it.
        this.templateRules = TemplateRules.getRulesArray(this.templateId, null);

        if (this.uiElements != null) {
            int length = this.uiElements.length();

            for (int i = 0; i < length; i++) {
                JSONObject field = this.uiElements.getJSONObject(i);

                String paramName = field.optString("PARAM_NAME",null);
                String paramValue = field.optString("VALUE",null);
                // Without a default, a missing display value becomes an empty string, not null.
                String displayValue=field.optString("PARAM_DISPLAY_VALUE");
                int paramDataType = field.optInt("DATA_TYPE");

                switch (ColumnDataType.getColumnDataType(paramDataType)) {

                    case CUSTOM_ATTRIBUTES:

                        // VALUE holds a JSON array text; each entry becomes its own input keyed by
                        // SERVER_VALUE with no display value, and the field's read-only flag
                        // applies to every entry.
                        JSONArray customAttrs = new JSONArray(paramValue);
                        int attrLength = customAttrs.length();
                        for(int itr =0; itr<attrLength;itr++) {
                            JSONObject custAttr = customAttrs.getJSONObject(itr);
                            this.uiInputs.put(custAttr.optString("SERVER_VALUE",null),custAttr.optString("VALUE", null));
                            if (field.optBoolean("IS_READONLY")) {
                                this.readonlyParams.add(custAttr.optString("SERVER_VALUE",null));
                            }
                        }
                        break;
                    case TRUE_OR_FALSE_NA:
                    case ENABLED_OR_DISABLED_NA:
                    case SINGLE_SELECT: {
                        String value = paramValue;

                        // "$true" or any casing of "true" becomes "true", and "$False" or "FALSE"
                        // becomes "false"; other values such as "Enabled" stay as they are, and
                        // Boolean.valueOf(null) is false, so a null value stays null. These types
                        // never add read-only names.
                        if ("$true".equalsIgnoreCase(paramValue) || Boolean.valueOf(paramValue)){
                            value = "true";
                        }

                        else if("$false".equalsIgnoreCase(paramValue) || "false".equalsIgnoreCase(paramValue)){
                            value = "false";
                        }
                        // If an earlier field stored the literal "null" and a later one brings
                        // "x", the later "x" replaces it; a real earlier value is kept.
                        if (!this.uiInputs.has(paramName) || "null".equalsIgnoreCase(this.uiInputs.optString(paramName))) {
                            this.uiInputs.put(paramName, value);
                            this.paramVsValueDisplayNames.put(paramName, displayValue);
                        }
                        break;
                    }

                    default: {
                        if (!this.uiInputs.has(paramName) || "null".equalsIgnoreCase(this.uiInputs.optString(paramName))) {
                            this.uiInputs.put(paramName, paramValue);
                            this.paramVsValueDisplayNames.put(paramName, displayValue);
                        }
                        // Read-only is recorded even when the earlier value was kept.
                        if (field.optBoolean("IS_READONLY")) {
                            this.readonlyParams.add(paramName);
                        }
                        break;
                    }
                }
            }
            /**
             * The user commands don't take upn as UserPrincipalName, so upn and Domain are combined into it.
             */
            if(uiInputs.has("upn") && (!PowerShellUtil.isPowerShellNullString(uiInputs.opt("upn"))) && uiInputs.has("Domain")) {
                this.uiInputs.put("UserPrincipalName", uiInputs.get("upn")+"@"+uiInputs.get("Domain"));
            }

            if(uiInputs.has("newUpn") && (!PowerShellUtil.isPowerShellNullString(uiInputs.opt("newUpn"))) && uiInputs.has("Domain") ) {
                this.uiInputs.put("NewUserPrincipalName", uiInputs.get("newUpn")+"@"+uiInputs.get("Domain"));
            }

            // Unlike the UPN cases, both the local part and the domain must be non-null.
            if(uiInputs.has("EmailLocal") && (!PowerShellUtil.isPowerShellNullString(uiInputs.opt("EmailLocal"))) && uiInputs.has("EmailDomain") && (!PowerShellUtil.isPowerShellNullString(uiInputs.opt("EmailDomain")))) {
                this.uiInputs.put("Email", uiInputs.get("EmailLocal")+"@"+uiInputs.get("EmailDomain"));
            }

            // Runs after the combining steps on the same object, so its derived keys land in
            // uiInputs too.
            setCustomUIInputs(this.uiInputs);

        }
    }

    public JSONArray getTemplateRules() {
        return templateRules;
    }

    public void setAccountId(Long accounId) {
        this.accounId = accounId;
    }

    public Long getAccountId() {
        return accounId;
    }

    public JSONArray getUIElements() {
        return this.uiElements;
    }

    public JSONArray getDefaultValues() {
        return this.defaultValues;
    }

    /**
     * Returns the live set, so changes made by callers show up in this handler.
     */
    public HashSet getReadOnlyParams() {
        return this.readonlyParams;
    }

    public JSONObject getUIInputs() {
        return uiInputs;
    }

    public JSONObject getParamVsValueDisplayNames() {
        return paramVsValueDisplayNames;
    }

    /**
     * To validate duplication of UI input values.
     */
    public void validateUIInputs(Long accountId, JSONObject inputObj, Long templateId, TaskInputProvider provider) throws Exception {

        JSONArray extCompIds = TaskUtils.getTemplateExtendCompIds(templateId);
        for(int i=0;i<extCompIds.length();i++) {
            String componentHandlerClass = TaskUtils.getComponentHandlerClass(extCompIds.getLong(i));
            Long preventDuplicateUniqueId = TaskUtils.getDuplicateUniqueId(extCompIds.getLong(i), templateId);

            if(componentHandlerClass != null && preventDuplicateUniqueId != null) {
                Class classToInvoke = Class.forName(componentHandlerClass);
                Object componentObject = classToInvoke.newInstance();
                PreventDuplicationComponent listener = (PreventDuplicationComponent) componentObject;

                if(provider != null) {
                    listener.setTaskInputProvider(provider);
                }

                JSONObject preventDuplicateDetails = TaskUtils.getDuplicateConfiguration(preventDuplicateUniqueId);
                JSONArray paramNames = TaskUtils.getComponentDefParamNames(extCompIds.getLong(i));
                for(int j=0;j<paramNames.length();j++) {
                    // Each parameter is checked in order against the same inputObj, so a value
                    // changed for one parameter is already visible to the next check.
                    applyDuplicatePreventionType(accountId,inputObj,preventDuplicateDetails,paramNames.getString(j),listener);
                }
            }
        }
    }

    /**
     * Acts only when the component reports a duplicate. TYPE 3 records an error and leaves the
     * value alone, TYPE 1 applies a naming format, and TYPE 2 appends a numeric suffix. Any other
     * TYPE does nothing, and a missing TYPE makes getLong throw.
     */
    public void applyDuplicatePreventionType(Long accountId,JSONObject inputObj, JSONObject preventDuplicateDetails,String paramName,PreventDuplicationComponent listener) throws Exception {

        if(listener.isDuplicateAttribute(accountId,preventDuplicateDetails,inputObj, paramName, this.delegatedAttribVsFeasibleValues)) {
            long typeId = preventDuplicateDetails.getLong("TYPE");
            if(typeId == 3L) {
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                // The message is the localized text, one space, then the component's fieldName.
                inputObj.put("ERROR_MSG",rb.getString("o365.mgmt.error_msg.duplicate_value_found")+" "+listener.fieldName);
                inputObj.put("ERROR_MSG_KEY", "o365.mgmt.error_msg.duplicate_value_found");
            }
            else if(typeId == 1L) {
                listener.applyNamingFormat(accountId,preventDuplicateDetails,inputObj, paramName, this.delegatedAttribVsFeasibleValues);
                listener.updateInputObjects(inputObj);
            }
            else if(typeId == 2L) {
                listener.appendNumericSuffix(accountId,preventDuplicateDetails,inputObj, paramName, this.delegatedAttribVsFeasibleValues);
                listener.updateInputObjects(inputObj);
            }
        }
    }

    public void setDelegatedAttributes(HashMap<String, HashSet<String>> delegatedAttribVsFeasibleValues) {
        this.delegatedAttribVsFeasibleValues = delegatedAttribVsFeasibleValues;
    }

    public void setCustomUIInputs(JSONObject inputObj) {
        // Once these four keys are present, the hour, minutes and period keys must also be there,
        // or getString throws.
        if(inputObj.has("temporaryAccessPassDelayStartTime") && inputObj.getBoolean("temporaryAccessPassDelayStartTime") && inputObj.has("temporaryAccessPassStartDate") && inputObj.has("TimeZoneId")){
            // The start date may hold several comma-separated parts; only the first is read, as
            // epoch milliseconds, and turned into a calendar date in TimeZoneId.
            long millis = Long.parseLong(inputObj.getString("temporaryAccessPassStartDate").split(",")[0]);
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            String date = Instant.ofEpochMilli(millis).atZone(ZoneId.of(inputObj.getString("TimeZoneId"))).format(fmt);
            // Single-digit parts get a leading zero, so hour "9", minutes "5" and period "AM" give
            // "<date> 09:05 AM", which matches the 12-hour pattern below.
            String dateTime = date + " " + (inputObj.getString("temporaryAccessPassStartTime").length() > 1 ? inputObj.getString("temporaryAccessPassStartTime") : "0"+inputObj.getString("temporaryAccessPassStartTime"))+ ":" + (inputObj.getString("temporaryAccessPassStartTimeMinutes").length() > 1 ? inputObj.getString("temporaryAccessPassStartTimeMinutes") : "0"+inputObj.getString("temporaryAccessPassStartTimeMinutes")) + " " + inputObj.getString("temporaryAccessPassStartTimePeriod");

            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a");
            LocalDateTime ldt = LocalDateTime.parse(dateTime,dateTimeFormatter);
            // The local time is read in TimeZoneId and converted to a UTC instant string; 09:05 AM
            // in a zone at UTC+05:30 becomes 03:35 UTC, shown with a trailing Z.
            String startDateTime = ldt.atZone(ZoneId.of(inputObj.getString("TimeZoneId"))).withZoneSameInstant(ZoneId.of("UTC")).toInstant().toString();

            inputObj.put("startDateTime",startDateTime);
        }

        // The custom count is treated as minutes unless the unit is Hours or Days; for example, 2
        // Days gives 2880 minutes, and a missing or other unit keeps the raw count.
        if(inputObj.has("activationDuration") && inputObj.getString("activationDuration").equals("Custom") && inputObj.has("customActivationDuration")) {
            long minutes = inputObj.getLong("customActivationDuration");

            if(inputObj.has("customSelectActivationDuration") && inputObj.getString("customSelectActivationDuration").equals("Hours")) {
                minutes = TimeUnit.HOURS.toMinutes(inputObj.getLong("customActivationDuration"));
            }
            else if(inputObj.has("customSelectActivationDuration") && inputObj.getString("customSelectActivationDuration").equals("Days")) {
                minutes = TimeUnit.DAYS.toMinutes(inputObj.getLong("customActivationDuration"));
            }
            inputObj.put("lifetimeInMinutes", minutes);
        }
        else if(inputObj.has("activationDuration") && !inputObj.getString("activationDuration").equals("Default")) {
            inputObj.put("lifetimeInMinutes",inputObj.getLong("activationDuration"));
        }

        // "Enable" gives true, and any other value except "Default", such as "Disable", gives
        // false.
        if(inputObj.has("oneTimeUse") && !inputObj.getString("oneTimeUse").equals("Default")) {
            inputObj.put("isUsableOnce",inputObj.getString("oneTimeUse").equals("Enable"));
        }
    }
}
