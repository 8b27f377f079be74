/*
 * Prepares a task's input JSON before it runs. processData changes the handler's default values so
 * that each custom attribute is its own NCHAR field. It then copies in missing UI inputs and
 * generates formatted values such as the UPN, first for license-service elements and then for
 * every default field. After that it lets the executor adjust the parameters, derives the
 * password, primary SMTP address and URL, and finally validates the input against template rules
 * and the UI. Every generated value is also put into modifiedValues, which is handed to
 * template-rule validation.
 */
package com.calvodex.o365.server.management.input;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.NamingFormats;
import com.calvodex.o365.server.admin.PasswordPolicy;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.templates.TemplateRules;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskInputPreprocessor {

    private static Logger logger = CommonConstants.logger;

    /**
     * Runs without a provider, so no executor adjusts the parameters.
     */
    public static JSONObject processData(UIInputHandler uiInputHandler, JSONObject inputObj, Boolean generatePassword) {
        return processData(uiInputHandler, inputObj, generatePassword, null);
    }

    /**
     * Replaces the custom-attribute entry with one NCHAR field per attribute so they are treated
     * like plain parameters. Each pass appends a separate copy of the field carrying that
     * attribute's values. Only the last custom-attribute index
     * is removed.
     */
    private static void modifyDefaultVals(JSONArray fieldValues) {
        JSONObject field, custAttr;
        int paramDataType, attrLength, itr;
        String paramValue;

        Integer removeIndex = null;

        // The bound is read on each pass, so the copies appended below are visited too. They are
        // NCHAR, so they are not expanded again.
        for (int i = 0; i < fieldValues.length(); i++) {
            field = fieldValues.getJSONObject(i);
            paramValue = field.optString("VALUE");
            paramDataType = field.getInt("DATA_TYPE");
            if (ColumnDataType.getColumnDataType(paramDataType) == ColumnDataType.CUSTOM_ATTRIBUTES) {
                removeIndex = i;
                JSONArray customAttrs = new JSONArray(paramValue);
                attrLength = customAttrs.length();
                for (itr = 0; itr < attrLength; itr++) {
                    custAttr = customAttrs.getJSONObject(itr);
                    // Each copy is cloned from the previous field, so it keeps keys such as
                    // FIELD_ID; only PARAM_NAME, VALUE and DATA_TYPE are replaced.
                    field = new JSONObject(field.toString());
                    field.put("PARAM_NAME", custAttr.optString("SERVER_VALUE", null));
                    field.put("VALUE", custAttr.optString("VALUE", null));
                    field.put("DATA_TYPE", ColumnDataType.NCHAR.getColumnDataType());
                    fieldValues.put(field);
                }
            }
        }

        // Removing after the loop keeps indices stable while copies are appended, and the copies
        // sit after the removed entry.
        if (removeIndex != null)
            JSONUtil.removeObjectFromJsonArray(fieldValues, removeIndex);
    }

    /**
     * templatesRuleProcessed is false here, so validation always runs and a failure is thrown to
     * the caller.
     */
    public static JSONObject processData(UIInputHandler uiInputHandler, JSONObject inputObj, Boolean generatePassword, TaskInputProvider provider) {
        return processData(uiInputHandler, inputObj, generatePassword, provider, false);
    }

    /**
     * Fills inputObj in place and also returns it. With templatesRuleProcessed true, rule and UI
     * validation are skipped, and any error is logged and the partly processed object is still
     * returned; otherwise an error is thrown, as the input was not validated.
     */
    public static JSONObject processData(UIInputHandler uiInputHandler, JSONObject inputObj, Boolean generatePassword, TaskInputProvider provider, boolean templatesRuleProcessed) {
        JSONObject field, uiInputs;
        int i, length, uiEleLength, paramDataType;
        String paramName;

        try {
            JSONArray defaultValues = uiInputHandler.getDefaultValues();

            // Changes the default values array in place before the defaults loop, so each custom
            // attribute then passes through processField as an ordinary parameter.
            modifyDefaultVals(defaultValues);

            uiInputs = uiInputHandler.getUIInputs();
            PasswordPolicy policy = new PasswordPolicy();

            // Collects only the values generated here; template-rule validation receives it.
            Hashtable<String, String> modifiedValues = new Hashtable<>();
            // Add every UI input that the input object doesn't contain yet
            Iterator<String> keys = uiInputs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A value already present in inputObj is kept; uiInputs only fills the gaps.
                if (!inputObj.has(key)) {
                    inputObj.put(key, uiInputs.get(key));
                }
            }

            JSONArray uiElements = uiInputHandler.getUIElements();
            if (uiElements != null) {
                uiEleLength = uiElements.length();
                for (int j = 0; j < uiEleLength; j++) {
                    field = uiElements.getJSONObject(j);
                    paramDataType = field.getInt("DATA_TYPE");
                    // Naming formats for license-service elements are applied before the default
                    // fields, so the default-field formats can use their results.
                    if (ColumnDataType.getColumnDataType(paramDataType) == ColumnDataType.O365_LICENSE_SERVICES) {
                        processField(field, inputObj, modifiedValues, false);
                    }
                }
            }

            // Add the default values' UI element values to the input object
            length = defaultValues.length();
            for (i = 0; i < length; i++) {
                field = defaultValues.getJSONObject(i);
                paramName = field.optString("PARAM_NAME", null);
                // Read-only or missing params take the value from uiInputs when it has one
                if ((field.optBoolean("IS_READONLY") || !inputObj.has(paramName)) && uiInputs.has(paramName)) {
                    inputObj.put(paramName, uiInputs.get(paramName));
                }
                // With overwrite false, a field without FORMAT_ID leaves inputObj unchanged.
                processField(field, inputObj, modifiedValues, false);
            }
            try {
                // The executor can change the parameters before the password and addresses are
                // derived; if it fails, the error is logged and processing goes on.
                if (provider != null && provider.executor != null) {
                    provider.executor.modifyCmdletParamsForExecution(inputObj);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            // Runs after the defaults and the executor, so the derived values see the final Domain
            // and prefix values.
            processInputObj(inputObj, modifiedValues, uiInputs, policy, generatePassword);
            // Template rules are validated only if they haven't been processed yet
            JSONArray templateRules = uiInputHandler.getTemplateRules();
            if (templateRules != null && !templatesRuleProcessed) {
                TemplateRules.validate(templateRules, inputObj, modifiedValues);
            }
            if(!templatesRuleProcessed) {
                uiInputHandler.validateUIInputs(uiInputHandler.getAccountId(), inputObj, uiInputHandler.templateId, provider);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "ManagementTask -> inputPreProcessor", e);
            if (!templatesRuleProcessed) {
                // Without rule processing the input has not been validated, so the caller gets the
                // failure wrapped in an IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        return inputObj;
    }

    private static void processInputObj(JSONObject inputObj, Hashtable<String, String> modifiedValues, JSONObject uiInputs, PasswordPolicy policy, boolean generatePassword) throws Exception {
        //Password generation
        // Condition to check if Password param exits and UI inputs not having this param and also PS object contain this param
        // If all matches then generate password only if it is required.
        if (inputObj.has("Password") && PowerShellUtil.isNullString(uiInputs.optString("Password")) && PowerShellUtil.isNullString((String) inputObj.get("Password")) || generatePassword && !inputObj.has("Password")) {
            // && binds tighter than ||. A password is generated when Password is present but empty
            // in both inputObj and uiInputs, or when generatePassword is set and Password is
            // absent.
            inputObj.put("Password", PasswordPolicy.generatePassword(policy, HDTAuthHandler.getDefaultADSResourceBundle()));
            modifiedValues.put("Password", (String) inputObj.get("Password"));
        }

        // Built only when there is a prefix and neither inputObj nor uiInputs holds a primary
        // address. For example, prefix "p" and Domain "d" give "p@d".
        if (inputObj.has("primarySmtpAddressPrefix") && (!inputObj.has("PrimarySmtpAddress") || PowerShellUtil.isNullString(inputObj.optString("PrimarySmtpAddress"))) && PowerShellUtil.isNullString(uiInputs.optString("PrimarySmtpAddress"))) {
            inputObj.put("PrimarySmtpAddress", inputObj.get("primarySmtpAddressPrefix") + "@" + inputObj.get("Domain"));
            modifiedValues.put("PrimarySmtpAddress", (String) inputObj.get("PrimarySmtpAddress"));
        }

        if (inputObj.has("UrlSuffix") && inputObj.has("UrlPrefix")) {
            // Joined with no separator: "a/" and "b" give "a/b". The result is not added to
            // modifiedValues.
            inputObj.put("Url", inputObj.get("UrlPrefix") + inputObj.get("UrlSuffix").toString());
        }
    }

    /**
     * With FORMAT_ID, a value is produced by NamingFormats only when its target key in inputObj is
     * empty. upn, newUpn and EmailLocal write to other keys and add a domain. Without FORMAT_ID,
     * the field's VALUE is copied only when overwrite is true. Errors are logged, not thrown.
     */
    public static void processField(JSONObject field, JSONObject inputObj, Hashtable<String, String> modifiedValues, Boolean overwrite) {
        try {
            String paramName = field.optString("PARAM_NAME", null);
            int paramDataType = field.getInt("DATA_TYPE");
            ColumnDataType.getColumnDataType(paramDataType);
            if (field.has("FORMAT_ID")) {
                String value = null;

                if (paramName.equalsIgnoreCase("upn")) {
                    if (PowerShellUtil.isNullString(inputObj.optString("UserPrincipalName"))) {
                        value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<>());
                        // get throws when Domain is missing; the error is caught and logged below,
                        // and UserPrincipalName is left unset.
                        value += "@" + inputObj.get("Domain");
                        inputObj.put("UserPrincipalName", value);
                        if (modifiedValues != null) {
                            modifiedValues.put("UserPrincipalName", value);
                        }
                    }
                } else if (paramName.equalsIgnoreCase("newUpn")) {
                    if (PowerShellUtil.isNullString(inputObj.optString("NewUserPrincipalName"))) {
                        value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<>());
                        value += "@" + inputObj.get("Domain");
                        inputObj.put("NewUserPrincipalName", value);
                        if (modifiedValues != null) {
                            modifiedValues.put("NewUserPrincipalName", value);
                        }
                    }
                } else if (paramName.equalsIgnoreCase("EmailLocal")) {
                    // Runs only when EmailDomain is non-empty, so no address is built that ends in
                    // an empty domain.
                    if (PowerShellUtil.isNullString(inputObj.optString("Email")) && !PowerShellUtil.isNullString(inputObj.optString("EmailDomain"))) {
                        value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<>());
                        value += "@" + inputObj.optString("EmailDomain");
                        inputObj.put("Email", value);
                        if (modifiedValues != null) {
                            modifiedValues.put("Email", value);
                        }
                    }
                } else if (PowerShellUtil.isNullString(inputObj.optString(paramName))) {
                    value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<>());
                    inputObj.put(paramName, value);
                    if (modifiedValues != null) {
                        modifiedValues.put(paramName, value);
                    }
                }

            }
            else if (overwrite) {
                inputObj.put(field.optString("PARAM_NAME", null), field.optString("VALUE", null));
                // modifiedValues is used here without the null check above, so overwrite callers
                // must pass one. Hashtable rejects null, so a field with no VALUE ends in a logged
                // exception.
                modifiedValues.put(field.optString("PARAM_NAME", null), field.optString("VALUE", null));
            }
        } catch (Exception e2) {
            logger.log(Level.INFO, "ManagementTask -> processField", e2);
        }
    }
}
