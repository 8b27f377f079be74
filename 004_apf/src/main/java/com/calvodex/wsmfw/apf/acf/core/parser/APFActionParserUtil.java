/*
 * Turns the HTTP result of an executed action into a uniform JSON response, decides whether the
 * action succeeded or should be retried, and hands the response on. getRESTAPIResponse parses the
 * body and feeds getResultStatus, transformAndMatch and isErrorRetryNeeded.
 * constructResponseStructure builds the keyed response that sendResultToCaller passes to a
 * reflective callback and storeResultInDS writes to cache storage. The retry checks load mapping,
 * condition and rule rows, match them against the exception or status, and compare a rule's
 * TOTAL_ATTEMPTS with the audited retry count. getCallbackReferenceId resolves a group's callback
 * reference id, reading the cache before the database.
 */
package com.calvodex.wsmfw.apf.acf.core.parser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil.HttpResult;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class APFActionParserUtil {

	private static final Logger LOGGER = Logger.getLogger(APFActionParserUtil.class.getName());

	private static String exceptionClass;


	/**
	 * Keys of the response object built by constructResponseStructure and the fallback structure
	 * in storeResultInDS; callbacks and stored entries are read by these names.
	 */
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String IS_SUCCESS = "IS_SUCCESS";
	public static final String IS_ACTION_RETRIED = "IS_ACTION_RETRIED";
	public static final String CODE = "CODE";
	public static final String RESULT = "RESULT";
	public static final String DELTA_TOKEN = "DELTA_TOKEN";
	public static final String EXCEPTION_TITLE = "EXCEPTION_TITLE";
	public static final String EXCEPTION_TRACE = "EXCEPTION_TRACE";
	public static final String EXCEPTION = "EXCEPTION";
	public static final String CUSTOM_MSG = "CUSTOM_MSG";

	/**
	 * Assumes the executor's response is an HttpResult, otherwise the cast throws. Null or empty
	 * content gives null. Otherwise the body is tried as a JSONObject, then as a JSONArray, and
	 * any other text is wrapped, so a body of OK becomes {"RESULT":"OK"}.
	 */
	public static Object getRESTAPIResponse(APFActionExecutorBean actionExecutorBean){
		String dataContent = ((HttpResult)actionExecutorBean.getActionResponse()).getContent();
		if (StringUtil.isNullOrEmpty(dataContent)) {
			return null;
		}
		try{
			return new JSONObject(dataContent);
		}catch (JSONException je){
			try{
				return new JSONArray(dataContent);
			}catch (Exception e){
				JSONObject result = new JSONObject();
				result.put(RESULT, dataContent);
				return result;
			}
		}
	}

	/**
	 * Same HttpResult cast as getRESTAPIResponse; the headers are returned as the HttpResult holds
	 * them.
	 */
	public static Object getRESTAPIResponseHeaders(APFActionExecutorBean actionExecutorBean){
		return ((HttpResult)actionExecutorBean.getActionResponse()).getHeaders();
	}

	/**
	 * The HTTP status, which isErrorRetryNeeded compares with ERROR_CODE.
	 */
	public static Integer getResultCode(APFActionExecutorBean actionExecutorBean){
		return ((HttpResult)actionExecutorBean.getActionResponse()).getStatus();
	}

	/**
	 * Outside the DB flow the HttpResult's own success flag decides. In the DB flow the
	 * APFActionParserValues row for the action's app entity action id selects a rule by
	 * RESULT_TYPE, and any type other than 1000 or 2000 yields false.
	 */
	public static boolean getResultStatus(APFActionExecutorBean actionExecutorBean,boolean isDbFlow)throws DataAccessException{

		if(!isDbFlow){
			return ((HttpResult)actionExecutorBean.getActionResponse()).isSuccess();
		}

		Row parserValuesRow = DBUtil.getRowFromTable("APFActionParserValues", "APP_ENTITY_ACTION_ID", actionExecutorBean.getActionBuilderBean().getActionInput().getAppEntityActionId());
		// RESULT_TYPE is compared as a string, so the check works whatever numeric type the column
		// returns.
		if(parserValuesRow.get("RESULT_TYPE").toString().equals("1000")) {
			String pattern=(String)parserValuesRow.get("PATTERN_TO_CHECK_IS_FAILURE");
			if(pattern!=null){
				// Several JSON paths can be stored in one column, separated by ";;"; each is
				// evaluated against the parsed body.
				String[] paths = pattern.split(";;");
				Object responseData = getRESTAPIResponse(actionExecutorBean);
				for(String path : paths) {
					Object value=JSONTransformerUtil.transform(path, responseData);
					// A path counts as a failure marker unless it resolves to false, JSON null or
					// NOT_FOUND. With the pattern "error;;errors" and a body where "error"
					// resolves to "denied", the first path already returns false.
					if(!value.equals(false) && !value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND)){
						return false;
					}
				}
			}
			// Reached only when no failure path matched. With CHECK_IS_SUCCESS set, the HTTP
			// success flag decides; otherwise control falls through to false.
			if((Boolean)parserValuesRow.get("CHECK_IS_SUCCESS")) {
				return ((HttpResult)actionExecutorBean.getActionResponse()).isSuccess();
			}
		}else if(parserValuesRow.get("RESULT_TYPE").toString().equals("2000")) {
			// For type 2000 only the presence of a response object matters, and only when
			// CHECK_IS_NULL is set.
			return ((Boolean)parserValuesRow.get("CHECK_IS_NULL")?actionExecutorBean.getActionResponse()!=null:false);
		}
		return false;
	}

	/**
	 * When isException is true, data must be a JSONObject with an Exception under EXCEPTION_TRACE,
	 * or the casts throw. The payload then goes under EXCEPTION instead of RESULT, and an
	 * APFAuthException also adds its error message as CUSTOM_MSG. org.json drops a key whose value
	 * is null, so a null deltaToken leaves no DELTA_TOKEN entry.
	 */
	public static JSONObject constructResponseStructure(Object requestId, boolean isSuccess, boolean isRetriedAction, Object data, String deltaToken, Integer code, boolean isException){

		String resultKey = RESULT;
		JSONObject responseStructure = new JSONObject();

		if(isException){
			resultKey = EXCEPTION;
			Exception exception=(Exception)((JSONObject) data).get(EXCEPTION_TRACE);
			if(exception instanceof APFAuthException)
				responseStructure.put(CUSTOM_MSG,((APFAuthException)exception).getErrorMessage());
		}

		responseStructure.put(REQUEST_ID, requestId);
		responseStructure.put(IS_SUCCESS, isSuccess);
		responseStructure.put(IS_ACTION_RETRIED, isRetriedAction);
		responseStructure.put(CODE, code);
		responseStructure.put(resultKey, data);
		responseStructure.put(DELTA_TOKEN, deltaToken);

		return responseStructure;
	}

	/**
	 * Without both a class name and a method name nothing is sent. The callback class is
	 * instantiated through its no-arg constructor on every call, and its public method taking one
	 * JSONObject is invoked. Reflection failures and exceptions from the callback propagate to the
	 * caller. The retried flag is always passed as false here.
	 */
	public static void sendResultToCaller(Object requestId, boolean isSuccess, Object data, String deltaToken, Integer code, String className, String methodName) throws Exception {

		if(className == null || methodName == null){
			LOGGER.log(Level.INFO, "No callback class or method found in json flow for sending result skipping sending callback");
			return;
		}

		// An error payload is recognised by shape: a JSONObject carrying EXCEPTION_TRACE, as built
		// in storeResultInDS's fallback.
		boolean isException = (data instanceof JSONObject && ((JSONObject) data).has(EXCEPTION_TRACE));

		JSONObject responseStructure = constructResponseStructure(requestId, isSuccess, false, data, deltaToken, code, isException);
		Object classHandler = Class.forName(className).newInstance();
		Method method = classHandler.getClass().getMethod(methodName, JSONObject.class);
		method.invoke(classHandler, responseStructure);
	}

	/**
	 * Stores the response string under a fresh key and records that key in a list named after the
	 * action group. For group 42 the bucket is "apf-ds-42" and the key "42-" followed by a random
	 * UUID, so results from repeated calls never overwrite one another.
	 */
	public static void storeResultInDS(Object requestId, boolean isSuccess, boolean isRetriedAction, Object data, String deltaToken, Integer code, String executableActionGrpId) throws Exception {

		boolean isException = (data instanceof JSONObject && ((JSONObject) data).has(EXCEPTION_TRACE));
		JSONObject responseStructure = constructResponseStructure(requestId, isSuccess, isRetriedAction, data, deltaToken, code, isException);

		try{
			String bucketName = "apf-ds-"+executableActionGrpId;
			String key = executableActionGrpId+"-"+UUID.randomUUID();

			// The key is added to the group's bucket list before its value is written.
			APFCacheStorageUtil.putList(bucketName, Collections.singletonList(key));

			LOGGER.log(Level.FINE, "Going to store data in the key ["+key+"] in bucket ["+bucketName+"]");
			APFCacheStorageUtil.put(key, responseStructure.toString());
		}catch (Exception e){

			LOGGER.log(Level.SEVERE, "Exception occurred while storing response in data storage :: " + e.getMessage(), e);

			// If data already was an exception payload, the structure built above is kept as is;
			// otherwise it is replaced by one that reports the storage exception.
			if(!isException){
				JSONObject exceptionData = new JSONObject();
				exceptionData.put(EXCEPTION_TITLE, e.getMessage());
				exceptionData.put(EXCEPTION_TRACE, e);

				// The replacement structure reports IS_SUCCESS false and omits IS_ACTION_RETRIED
				// and RESULT.
				responseStructure = new JSONObject();
				responseStructure.put(REQUEST_ID, requestId);
				responseStructure.put(IS_SUCCESS, false);
				responseStructure.put(CODE, code);
				responseStructure.put(EXCEPTION, exceptionData);
				responseStructure.put(DELTA_TOKEN, deltaToken);
			}

			// On failure the response is written directly under the group id in CacheHandler
			// rather than in the bucket.
			CacheHandler.put(executableActionGrpId, responseStructure.toString(), null, true, false, true);
		}
	}


	/**
	 * Inner joins keep only mapping rows for this action that have both an exception condition and
	 * a retry rule. Null is returned when no condition row came back, which isExceptionRetryNeeded
	 * treats as no retry.
	 */
	public static DataObject getActionExceptionRetryConditionRows(Long appEntityActionId) throws Exception{
		SelectQuery retryConditionQuery=DBUtil.getJoinQuery("APFEntityActionRetryMapping", "APFExceptionRetryConditions", "EXCEPTION_CONDITION_ID", "EXCEPTION_CONDITION_ID", Join.INNER_JOIN,new Criteria(Column.getColumn("APFEntityActionRetryMapping","APP_ENTITY_ACTION_ID"), appEntityActionId, QueryConstants.EQUAL));
		retryConditionQuery.addJoin(new Join("APFEntityActionRetryMapping","APFRetryRules",new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFExceptionRetryConditions","EXCEPTION_CONDITION_ID"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFExceptionRetryConditions","EXCEPTION_TYPE"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFExceptionRetryConditions","EXCEPTION_STRUCTURE"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFRetryRules","RULE_ID"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFRetryRules","TOTAL_ATTEMPTS"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFRetryRules","ATTEMPTS_FREQUENCY"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping","MAPPING_ID"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping","RULE_ID"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping","EXCEPTION_CONDITION_ID"));

		DataObject retryConditionDO=CommonUtil.getPersistence().get(retryConditionQuery);
		return retryConditionDO.containsTable("APFExceptionRetryConditions") ? retryConditionDO :null;
	}

	/**
	 * Same query shape as the exception variant, but joined to error conditions keyed by HTTP
	 * status code.
	 */
	public static DataObject getActionErrorRetryConditionRows(Long appEntityActionId) throws Exception{
		SelectQuery retryConditionQuery=DBUtil.getJoinQuery("APFEntityActionRetryMapping", "APFErrorRetryConditions", "ERROR_CONDITION_ID", "ERROR_CONDITION_ID", Join.INNER_JOIN,new Criteria(Column.getColumn("APFEntityActionRetryMapping","APP_ENTITY_ACTION_ID"), appEntityActionId, QueryConstants.EQUAL));
		retryConditionQuery.addJoin(new Join("APFEntityActionRetryMapping","APFRetryRules",new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFErrorRetryConditions","ERROR_CONDITION_ID"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFErrorRetryConditions","ERROR_CODE"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFErrorRetryConditions","ERROR_STRUCTURE"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFRetryRules","RULE_ID"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFRetryRules","TOTAL_ATTEMPTS"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFRetryRules","ATTEMPTS_FREQUENCY"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping","MAPPING_ID"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping","RULE_ID"));
		retryConditionQuery.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping","ERROR_CONDITION_ID"));

		DataObject retryConditionDO = CommonUtil.getPersistence().get(retryConditionQuery);
		return retryConditionDO.containsTable("APFErrorRetryConditions") ? retryConditionDO :null;
	}

	/**
	 * Returns true on the first ";;"-separated path whose value is neither JSON null nor
	 * NOT_FOUND; unlike getResultStatus, a value of false counts as a match. For "a;;b", with a
	 * NOT_FOUND and b resolving to 0, the result is true.
	 */
	public static boolean transformAndMatch(String structure, Object data){
		String[] paths = structure.split(";;");
		boolean isRetryNeeded=false;
		Object value;
		for(String path : paths) {
			value = JSONTransformerUtil.transform(path, data);
			if(value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND)) {
				continue;
			}
			isRetryNeeded=true;
			break;
		}
		return isRetryNeeded;
	}


	/**
	 * Walks every retry mapping of the action. A mapping matches when the exception's simple class
	 * name equals EXCEPTION_TYPE and, if EXCEPTION_STRUCTURE is set, a path matches {"exception":
	 * message}. The first matching mapping whose rule still allows attempts returns true;
	 * otherwise the loop moves on to the next mapping.
	 */
	public static boolean isExceptionRetryNeeded(APFActionExecutorBean actionExecutorBean, Exception exception) throws Exception {
		LOGGER.log(Level.INFO, "Going to check whether the action should be retried or not for exception");
		boolean isRetryNeeded = false;
		DataObject retryDO = getActionExceptionRetryConditionRows(actionExecutorBean.getActionBuilderBean().getActionInput().getAppEntityActionId());
		if(retryDO == null){
			LOGGER.log(Level.INFO, "Exception Retry condition is not found");
			return isRetryNeeded;
		}
		Iterator<Row> mappingRows=retryDO.getRows("APFEntityActionRetryMapping");
		while(mappingRows.hasNext()) {
			Row mappingRow=mappingRows.next();
			// Reset for each mapping so a match on an earlier mapping whose rule was exhausted
			// does not carry over.
			isRetryNeeded = false;
			Row exceptionConditionRow=retryDO.getRow("APFExceptionRetryConditions", new Criteria(Column.getColumn("APFExceptionRetryConditions","EXCEPTION_CONDITION_ID"), mappingRow.get("EXCEPTION_CONDITION_ID"), QueryConstants.EQUAL));
			// Class.toString gives "class java.io.IOException"; removing "class" and keeping the
			// text after the last dot gives "IOException".
			String exceptionClass = exception.getClass().toString().replace("class","").trim();
			exceptionClass = exceptionClass.substring(exceptionClass.lastIndexOf('.')+1);
			String exceptionConditionName = (String) exceptionConditionRow.get("EXCEPTION_TYPE");
			if(exceptionConditionName != null && exceptionClass.equals(exceptionConditionName)){
				String structure = (String) exceptionConditionRow.get("EXCEPTION_STRUCTURE");
				if(structure != null){
					JSONObject exceptionMessage = new JSONObject();
					// Only the exception message is exposed to the structure paths, under the key
					// "exception".
					exceptionMessage.put("exception", exception.getMessage());
					isRetryNeeded = transformAndMatch(structure, exceptionMessage);
				}else{
					isRetryNeeded = true; //retrying the action with same exception type
				}
			}
			else{
				LOGGER.log(Level.INFO, "exception name is not found or error code is not matched with status");
			}
			//retry only while the executed attempts are below the rule's total attempts
			if(isRetryNeeded){
				Row retryRulesRow=retryDO.getRow("APFRetryRules", new Criteria(Column.getColumn("APFRetryRules","RULE_ID"), mappingRow.get("RULE_ID"), QueryConstants.EQUAL));
				// The count is of RETRY audit rows for the executable action, so every mapping
				// compares against the same number. With TOTAL_ATTEMPTS 3, two audited retries
				// return true, and three move on to the next mapping.
				int attemptsCounts = APFActionEngineUtil.getActionExecutionCount(actionExecutorBean.getActionBuilderBean().getActionInput().getExecutableActionId(), new Criteria(Column.getColumn("APFActionExecutionAudit", "AUDIT_TYPE"), APFActionEngineUtil.AUDIT_TYPE.RETRY, QueryConstants.EQUAL));
				if(attemptsCounts<(int)retryRulesRow.get("TOTAL_ATTEMPTS")) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Same loop as isExceptionRetryNeeded, but the match is ERROR_CODE equal to the HTTP status,
	 * with ERROR_STRUCTURE paths evaluated against the parsed response body.
	 */
	public static boolean isErrorRetryNeeded(APFActionExecutorBean actionExecutorBean) throws Exception {
		LOGGER.log(Level.INFO, "Going to check whether the action should be retried or not");
		boolean isRetryNeeded = false;
		DataObject retryDO = getActionErrorRetryConditionRows(actionExecutorBean.getActionBuilderBean().getActionInput().getAppEntityActionId());
		if(retryDO == null){
			LOGGER.log(Level.INFO, "Retry condition is not found");
			return isRetryNeeded;
		}
		Iterator<Row> mappingRows=retryDO.getRows("APFEntityActionRetryMapping");
		while(mappingRows.hasNext()) {
			Row mappingRow=mappingRows.next();
			isRetryNeeded = false;
			Row errorConditionRow=retryDO.getRow("APFErrorRetryConditions", new Criteria(Column.getColumn("APFErrorRetryConditions","ERROR_CONDITION_ID"), mappingRow.get("ERROR_CONDITION_ID"), QueryConstants.EQUAL));
			int status = ((HttpResult)actionExecutorBean.getActionResponse()).getStatus();
			Integer errorCode = (Integer) errorConditionRow.get("ERROR_CODE");
			// errorCode is unboxed, so the comparison is numeric; a null code never matches.
			if(errorCode != null && errorCode == status) {
				if(errorConditionRow.get("ERROR_STRUCTURE") != null ) {
					String structure = errorConditionRow.get("ERROR_STRUCTURE").toString();
					Object data = getRESTAPIResponse(actionExecutorBean);
					isRetryNeeded = transformAndMatch(structure, data);
				}else {
					isRetryNeeded = true; // retrying action when error code is matched
				}
			}
			else{
				LOGGER.log(Level.INFO, "error code is not found or error code is not matched with status");
			}
			//retry only while the executed attempts are below the rule's total attempts
			if(isRetryNeeded){
				Row retryRulesRow=retryDO.getRow("APFRetryRules", new Criteria(Column.getColumn("APFRetryRules","RULE_ID"), mappingRow.get("RULE_ID"), QueryConstants.EQUAL));
				int attemptsCounts = APFActionEngineUtil.getActionExecutionCount(actionExecutorBean.getActionBuilderBean().getActionInput().getExecutableActionId(), new Criteria(Column.getColumn("APFActionExecutionAudit", "AUDIT_TYPE"), APFActionEngineUtil.AUDIT_TYPE.RETRY, QueryConstants.EQUAL));
				if(attemptsCounts<(int)retryRulesRow.get("TOTAL_ATTEMPTS")) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Looks in CacheHandler first under the key from getRefIdKey. On a miss it loads the event
	 * group or action group row, decodes the Base64 CALLBACK_INSTANCE into the callback and caches
	 * its ref id, passing 3600L, so later calls skip the database.
	 */
	public static String getCallbackReferenceId(Long executableEventOrActionGroupId,boolean isEvent) throws Exception {
		if(CacheHandler.containsKey(APFAMCommonUtil.getRefIdKey(executableEventOrActionGroupId))){
			return (String)CacheHandler.get(APFAMCommonUtil.getRefIdKey(executableEventOrActionGroupId));
		}
		else {
			Row executableGroupRow= null;
			if(isEvent){
				executableGroupRow= DBUtil.getRowFromTable("APFExecutableEventGroup", "EXECUTABLE_EVENT_GROUP_ID", executableEventOrActionGroupId);
			}
			else{
				executableGroupRow= DBUtil.getRowFromTable("APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID", executableEventOrActionGroupId);
			}
			APFEventActionCallbackInterface actionCallback=(APFEventActionCallbackInterface)APFCommonUtil.decodeObjectFromBase64String(executableGroupRow.get("CALLBACK_INSTANCE").toString());
			CacheHandler.put(APFAMCommonUtil.getRefIdKey(executableEventOrActionGroupId),actionCallback.getRefId().toString(),3600L);
			return actionCallback.getRefId().toString();
		}
	}
}
