/*
 * Runs user operations for one app config as framework actions and turns loaded configuration rows
 * into JSON descriptions. Each user method reads the config's APP_ID, builds an APFActionInput for
 * entity "USER" with an action name, pairs it with an APFActionResult keyed by the input's entity
 * action id, builds an APFActionBean and executes it. assignUserToApp and unAssignUserToApp first
 * look the user up with fetchUserFromDB, then either create and fetch the user or activate or
 * deactivate it by USER_ID. The JSON methods read an action's rows from a DataObject and add retry
 * rules, parser values and event-action mappings with their input params.
 */
package com.calvodex.wsmfw.apf.acf.api.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIGetConfigurationUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFActionsHandler {

    public static final String AMF_ACTION_EXECUTION_SERVICE = "AMF_ACTION_EXECUTION_SERVICE";

    /**
     * Runs FETCH_AND_STORE_OBJECTS without a property map, so no user filter is passed;
     * fetchAndStoreUser runs the same action with the caller's properties.
     */
    public static void fetchAndStoreAllUsers(Long appConfigId) throws Exception
    {
        // The APP_ID config value is cast straight to Long, so a config holding another type fails
        // here with a ClassCastException before any action is built.
        Long appId = (Long) APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
        APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", "FETCH_AND_STORE_OBJECTS").build();
        // The result is tied to the entity action id that build() set on the input, so the input
        // must be built before the result and the bean are created.
        APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
        APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();

        action.execute();
    }

    public static void fetchAndStoreUser(Long appConfigId, JSONObject properties) throws Exception
    {
        Long appId = (Long) APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
        // The JSON properties are turned into a HashMap, because the input constructor takes a map
        // and not a JSONObject.
        APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", "FETCH_AND_STORE_OBJECTS", APFCommonUtil.convertJSONToHashMap(properties)).build();
        APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
        APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();

        action.execute();
    }

    /**
     * Treats a user with no stored row as new. It creates the user, then fetches and stores it
     * with the same properties. A user that already has a row is activated instead.
     */
    public static void assignUserToApp(Long appConfigId, JSONObject properties) throws Exception
    {
        Row appUserRow = (Row) APFActionsHandler.fetchUserFromDB(appConfigId, properties).getResult();
        if (appUserRow == null)
        {
            APFActionsHandler.createUser(appConfigId, properties);
            // Runs after createUser so the copy that is fetched and stored is taken once the user
            // has been created.
            APFActionsHandler.fetchAndStoreUser(appConfigId, properties);
        }
        else
        {
            JSONObject urlProperties = new JSONObject();
            // Only USER_ID from the stored row goes into the URL properties, and the caller's
            // properties are not passed to the activate call.
            urlProperties.put("USER_ID", appUserRow.get("USER_ID"));
            APFActionsHandler.updateUser(appConfigId, "ACTIVATE_USER", urlProperties);
        }
    }

    /**
     * If no stored row matches, nothing is called and no error is raised.
     */
    public static void unAssignUserToApp(Long appConfigId, JSONObject properties) throws Exception
    {
        Row appUserRow = (Row) APFActionsHandler.fetchUserFromDB(appConfigId, properties).getResult();
        if (appUserRow != null)
        {
            JSONObject urlProperties = new JSONObject();
            urlProperties.put("USER_ID", appUserRow.get("USER_ID"));
            APFActionsHandler.updateUser(appConfigId, "DEACTIVATE_USER", urlProperties);
        }
    }

    /**
     * Returns the whole result object rather than a row. Callers read getResult() and cast it to
     * Row, and a null result means no stored user matched the properties.
     */
    public static APFActionResult fetchUserFromDB(Long appConfigId, JSONObject userProperties) throws Exception
    {
        Long appId = (Long) APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
        APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", "FETCH_DB_OBJECT", APFCommonUtil.convertJSONToHashMap(userProperties)).build();
        APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
        APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();

        action.execute();
        return actionResult;
    }

    public static void createUser(Long appConfigId, JSONObject userProperties) throws Exception
    {
        Long appId = (Long) APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
        APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", "CREATE_OBJECT", APFCommonUtil.convertJSONToHashMap(userProperties)).build();
        APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
        APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();

        action.execute();
    }

    public static void updateUser(Long appConfigId, String actionName, JSONObject urlProperties) throws Exception
    {
        Long appId = (Long) APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
        // The action name comes from the caller, as with ACTIVATE_USER and DEACTIVATE_USER above.
        // The properties go in as URL properties through the constructor that takes an extra
        // argument, here null.
        APFActionInput actionInput = new APFActionInput(appId, appConfigId, "USER", actionName, APFCommonUtil.convertJSONToHashMap(urlProperties), null).build();
        APFActionResult actionResult = new APFActionResult(appConfigId, actionInput.getAppEntityActionId());
        APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();

        action.execute();
    }

    /**
     * Builds one action's JSON from rows already loaded into appDo, and runs no query of its own.
     * It always adds id, action_type and execution_name. It adds endpoint_id, retry and
     * parser_values only when their rows are there.
     */
    public static JSONObject getActionDetails(Row entityActionRow, DataObject appDo) throws Exception{
        JSONObject actionDetails = new JSONObject();

        Long entityActionId = (Long)entityActionRow.get("APP_ENTITY_ACTION_ID");
        actionDetails.put("id", entityActionId);

        Long actionId = (Long)entityActionRow.get("ACTION_ID");
        // The action's name is looked up in APFActions by the ACTION_ID that the entity action row
        // points to.
        String requestType = (String)appDo.getRow("APFActions", new Criteria(Column.getColumn("APFActions","ACTION_ID"),actionId,QueryConstants.EQUAL)).get("ACTION_NAME");
        actionDetails.put("action_type", requestType);

        Row actionUrlRow = appDo.getRow("APFEntityActionsVsAPIURLs",new Criteria(Column.getColumn("APFEntityActionsVsAPIURLs","APP_ENTITY_ACTION_ID"),entityActionId,QueryConstants.EQUAL));
        // An action with no URL mapping row gets no endpoint_id key at all, not a null value.
        if(actionUrlRow!=null){
            Long endpointId = (Long) actionUrlRow.get("URL_ID");
            actionDetails.put("endpoint_id", endpointId);
        }
        
        // The execution name takes two steps: the APFEntityActions row gives ACTION_EXECUTION_ID,
        // and that id selects the APFActionExecutions row that holds the name.
        Long executionId = (Long) appDo.getRow("APFEntityActions",new Criteria(Column.getColumn("APFEntityActions","APP_ENTITY_ACTION_ID"),entityActionId,QueryConstants.EQUAL)).get("ACTION_EXECUTION_ID");
        String executionName = (String) appDo.getRow("APFActionExecutions",new Criteria(Column.getColumn("APFActionExecutions","ACTION_EXECUTION_ID"),executionId,QueryConstants.EQUAL)).get("ACTION_EXECUTION_NAME");
        actionDetails.put("execution_name", executionName);

        JSONArray retryRules = getActionRetryValues(entityActionId, appDo);
        // Retry is left out only when getActionRetryValues returns null. An empty iterator still
        // yields "retry": [].
        if(retryRules!=null){
            actionDetails.put("retry", retryRules);
        }

        JSONObject parserValues = getActionParserValues(entityActionId, appDo);
        if(parserValues!=null){
            actionDetails.put("parser_values", parserValues);
        }

        return actionDetails;
    }

    /**
     * Returns one JSON object per APFEntityActionRetryMapping row of the action. Attempts and
     * frequency come from the APFRetryRules row the mapping names. It returns null only when
     * getRows returns null, and an empty iterator gives an empty array. For example, two mapping
     * rows give a two-element array.
     */
    public static JSONArray getActionRetryValues(Long entityActionId, DataObject appDo) throws Exception{
        JSONArray retryValues = new JSONArray();

        Criteria retryCriteria = new Criteria(Column.getColumn("APFEntityActionRetryMapping", "APP_ENTITY_ACTION_ID"), entityActionId, QueryConstants.EQUAL);
        Iterator<Row> retryRows = appDo.getRows("APFEntityActionRetryMapping", retryCriteria);
        if(retryRows!=null){
            while(retryRows.hasNext()){
                JSONObject retryData = new JSONObject();
                Row retryRow = retryRows.next();
                Long conditionId = (Long)retryRow.get("ERROR_CONDITION_ID");
                Long ruleId = (Long)retryRow.get("RULE_ID");
                Long exceptionId = (Long)retryRow.get("EXCEPTION_CONDITION_ID");
                // Each mapping row is expected to name an APFRetryRules row in appDo, because
                // ruleRow is dereferenced without a check.
                Row ruleRow = appDo.getRow("APFRetryRules",new Criteria(Column.getColumn("APFRetryRules","RULE_ID"),ruleId, QueryConstants.EQUAL));
                retryData.put("attempts", ruleRow.get("TOTAL_ATTEMPTS"));
                retryData.put("frequency", ruleRow.get("ATTEMPTS_FREQUENCY"));
                // The error and exception details are added only when their tables were loaded
                // into appDo. If a table is loaded but holds no row for this id, those details
                // are left out.
                if(appDo.containsTable("APFErrorRetryConditions")){
                    Row errorRow = appDo.getRow("APFErrorRetryConditions",new Criteria(Column.getColumn("APFErrorRetryConditions","ERROR_CONDITION_ID"),conditionId, QueryConstants.EQUAL));
                    if(errorRow!=null){
                        retryData.put("error_code", errorRow.get("ERROR_CODE"));
                        retryData.put("error_structure", errorRow.get("ERROR_STRUCTURE"));
                    }
                }
                if(appDo.containsTable("APFExceptionRetryConditions")){
                    Row exceptionRow = appDo.getRow("APFExceptionRetryConditions",new Criteria(Column.getColumn("APFExceptionRetryConditions","EXCEPTION_CONDITION_ID"),exceptionId, QueryConstants.EQUAL));
                    if(exceptionRow!=null){
                        retryData.put("exception_type", exceptionRow.get("EXCEPTION_TYPE"));
                        retryData.put("exception_structure", exceptionRow.get("EXCEPTION_STRUCTURE"));
                    }
                }
                
                retryValues.put(retryData);
            }
            return retryValues;
        }

        return null;
    }

    /**
     * Copies the four parser columns of the action's APFActionParserValues row under JSON keys. It
     * returns null when there is no row, so getActionDetails leaves parser_values out rather than
     * adding an empty object.
     */
    public static JSONObject getActionParserValues(Long entityActionId, DataObject appDo)throws Exception{
        JSONObject parserValues = new JSONObject();

        Row parserValueRow = appDo.getRow("APFActionParserValues",new Criteria(Column.getColumn("APFActionParserValues", "APP_ENTITY_ACTION_ID"), entityActionId, QueryConstants.EQUAL));
        if(parserValueRow!=null){
            parserValues.put("result_type", parserValueRow.get("RESULT_TYPE"));
            parserValues.put("is_null_check", parserValueRow.get("CHECK_IS_NULL"));
            parserValues.put("is_success_check", parserValueRow.get("CHECK_IS_SUCCESS"));
            parserValues.put("failure_pattern", parserValueRow.get("PATTERN_TO_CHECK_IS_FAILURE"));
            return parserValues;
        }

        return null;
    }

    /**
     * Consumes the given iterator fully and gives one JSON object per mapping row, in the
     * iterator's order. Unlike the methods above, it reads input params from the database through
     * DBUtil and not from a DataObject, so it runs one query per mapping row.
     */
    public static JSONArray getEventActionDetails(Iterator<Row> eventActionMappingRow) throws Exception{
        JSONArray eventActionDetailArray = new JSONArray();
        
        while(eventActionMappingRow.hasNext()){
            JSONObject eventActionDetails = new JSONObject();        
            Row eventActionRow = eventActionMappingRow.next();
            Long eventActionMappingId = (Long)eventActionRow.get("MAPPING_ID");
        
            eventActionDetails.put("action_id", eventActionRow.get("APP_ENTITY_ACTION_ID"));
            eventActionDetails.put("param_criteria", eventActionRow.get("PARAMS_CRITERIA"));
            eventActionDetails.put("delay", eventActionRow.get("DELAY_DURATION"));
            eventActionDetails.put("priority", eventActionRow.get("PRIORITY"));
            // The success_of and failure_of ids are each resolved through
            // APFAPIGetConfigurationUtil.getActionIdByEventAction, so the JSON carries what that
            // lookup returns rather than the raw column value.
            eventActionDetails.put("success_of", APFAPIGetConfigurationUtil.getActionIdByEventAction((Long)eventActionRow.get("SUCCESS_OF_ENTITY_ACTION_ID")));
            eventActionDetails.put("failure_of", APFAPIGetConfigurationUtil.getActionIdByEventAction((Long)eventActionRow.get("FAILURE_OF_ENTITY_ACTION_ID")));

            // The input params are selected by this row's MAPPING_ID, so each event action gets
            // only its own params.
            Iterator<Row> inputParamIterator = DBUtil.getRows("APFEventsVsActionInputParams",new Criteria(Column.getColumn("APFEventsVsActionInputParams", "MAPPING_ID"), eventActionMappingId, QueryConstants.EQUAL));
            JSONArray inputParamsArray = new JSONArray();
            if(inputParamIterator!=null){
                while(inputParamIterator.hasNext()){
                    JSONObject inputParamDetails = new JSONObject();
                    Row inputParamDetailsRow = inputParamIterator.next();

                    inputParamDetails.put("source_location", inputParamDetailsRow.get("SOURCE_LOCATION"));
                    inputParamDetails.put("source_param_name", inputParamDetailsRow.get("SOURCE_PARAM_NAME"));
                    inputParamDetails.put("destination_param_name", inputParamDetailsRow.get("DESTINATION_PARAM_NAME"));
                    inputParamDetails.put("destination_location", inputParamDetailsRow.get("DESTINATION_LOCATION"));
                    inputParamDetails.put("position", inputParamDetailsRow.get("PARAM_POSITION"));

                    inputParamsArray.put(inputParamDetails);
                }
            }
            // The input_params key is added only when at least one param row was found. A null
            // iterator and an empty one both leave it out.
            if(!inputParamsArray.isEmpty()){
                eventActionDetails.put("input_params", inputParamsArray);
            }
            
            eventActionDetailArray.put(eventActionDetails);
        }

        return eventActionDetailArray;
    }
}
