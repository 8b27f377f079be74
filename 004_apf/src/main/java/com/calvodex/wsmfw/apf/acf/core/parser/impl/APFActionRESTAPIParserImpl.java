/*
 * Turns the outcome of a REST API action into an action result, extracting next-token,
 * delta-token, success and failure values from the response through configured path structures.
 * The structures come from a database row keyed by the input's URL id (initWithDbData) or from a
 * JSON object (initWithJSONData); one of these must run before doParse, because doParse reads the
 * beans and structures they set. doParse forwards a builder or executor exception when there is
 * one. Otherwise it stores the raw response, status and code, decides on a retry, and then
 * reshapes the success payload or picks the first matching failure path. Each structure lookup
 * tries the response body first and then the response headers.
 */
package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.api.attribute.APFAttributeHandler;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderUtil;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserInterface;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @see Common parser implementation for REST API resources
 */
public class APFActionRESTAPIParserImpl implements APFActionParserInterface {

	private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIParserImpl.class.getName());

	/**
	 * True after initWithDbData and false after initWithJSONData; doParse uses it to allow retries
	 * on error responses, to check the limited data sync key, and to allow retries after a parsing
	 * exception.
	 */
	public boolean isDbFlow;

	/**
	 * Set only in the DB flow when a next-token structure exists, to the event group id or, when
	 * that is null, the action group id; doParse passes it as a string to the limited data sync
	 * key check.
	 */
	private Long groupId = 0L;

	/**
	 * When this stays false, doParse leaves the raw response as the result and skips all structure
	 * parsing.
	 */
	protected boolean parsingValuesDefined = false;

	/**
	 * Each structure is a path handed to JSONTransformerUtil.transform; null means that part is
	 * not configured.
	 */
	private String nextTokenStructure = null;

	private String deltaTokenStructure = null;

	private String successResponseStructure = null;

	/**
	 * May hold several paths separated by ";;", which are tried in order.
	 */
	private String failureResponseStructure = null;

	/**
	 * Filled only by initWithJSONData from CALLBACK_CLASS_NAME and CALLBACK_METHOD_NAME, and null
	 * when those keys are absent.
	 */
	public String callerClassName = null;

	public String callerMethodName = null;

	protected APFActionBuilderBean actionBuilderBean;

	protected APFActionExecutorBean actionExecutorBean;

	protected APFActionParserBean actionParserBean;

	protected APFActionInput actionInput;

	protected APFActionResult actionResult;

	@Override
	/**
	 * @param actionParserBean
	 * @throws Exception
	 * @see To initialize the Parser configuration
	 */
	public void initWithDbData(APFActionParserBean actionParserBean) throws Exception {
		isDbFlow = true;
		this.actionParserBean = actionParserBean;
		this.actionExecutorBean = actionParserBean.getActionExecutorBean();
		this.actionBuilderBean = actionExecutorBean.getActionBuilderBean();
		this.actionResult = actionParserBean.getActionResult();
		this.actionInput = actionBuilderBean.getActionInput();
		// A missing row means no structures are defined, so the method returns with
		// parsingValuesDefined false and every structure null.
		Row urlValuesRow = DBUtil.getRowFromTable("APFAPIValues", "URL_ID", actionInput.getURLId());
		final boolean parsingValuesNotFound = urlValuesRow == null;
		if (parsingValuesNotFound) {
			return; // No parsing values (or) structures to parse the response data from the executor
		}
		parsingValuesDefined = true;
		// Each column is copied only when it is non-null, so an absent column leaves its structure
		// null.
		if (urlValuesRow.get("NEXT_TOKEN_RESPONSE_STRUCTURE") != null) {
			nextTokenStructure = (String) urlValuesRow.get("NEXT_TOKEN_RESPONSE_STRUCTURE");
			groupId = actionInput.getExecutableEventGroupId() == null ? actionInput.getExecutableActionGroupId() : actionInput.getExecutableEventGroupId();
		}
		if (urlValuesRow.get("DELTA_TOKEN_STRUCTURE") != null) {
			deltaTokenStructure = (String) urlValuesRow.get("DELTA_TOKEN_STRUCTURE");
		}
		if (urlValuesRow.get("SUCCESS_RESPONSE_STRUCTURE") != null) {
			successResponseStructure = (String) urlValuesRow.get("SUCCESS_RESPONSE_STRUCTURE");
		}
		if (urlValuesRow.get("FAILURE_RESPONSE_STRUCTURE") != null) {
			failureResponseStructure = (String) urlValuesRow.get("FAILURE_RESPONSE_STRUCTURE");
		}
	}

	@Override
	public void initWithJSONData(APFActionParserBean actionParserBean, JSONObject parserValues) {
		isDbFlow = false;
		// The callback names are read before the STRUCTURES check, so they are kept even when
		// STRUCTURES is empty.
		callerClassName = parserValues.optString("CALLBACK_CLASS_NAME", null);
		callerMethodName = parserValues.optString("CALLBACK_METHOD_NAME", null);
		this.actionParserBean = actionParserBean;
		this.actionExecutorBean = actionParserBean.getActionExecutorBean();
		this.actionBuilderBean = actionExecutorBean.getActionBuilderBean();
		this.actionResult = actionParserBean.getActionResult();
		this.actionInput = actionBuilderBean.getActionInput();
		// STRUCTURES must be present, since getJSONObject throws when the key is missing; an empty
		// object is handled like a missing database row.
		JSONObject jsonStructures = parserValues.getJSONObject("STRUCTURES");
		final boolean parsingValuesNotFound = jsonStructures.isEmpty();
		if (parsingValuesNotFound) {
			return;
		}
		parsingValuesDefined = true;
		// optString with a null default yields null for absent keys, which matches the DB flow's
		// handling of empty columns.
		nextTokenStructure = jsonStructures.optString("NEXT_TOKEN_RESPONSE_STRUCTURE", null);
		deltaTokenStructure = jsonStructures.optString("DELTA_TOKEN_STRUCTURE", null);
		successResponseStructure = jsonStructures.optString("SUCCESS_RESPONSE_STRUCTURE", null);
		failureResponseStructure = jsonStructures.optString("FAILURE_RESPONSE_STRUCTURE", null);
	}

	@Override
	/**
	 * @throws Exception
	 * @see To parse the response data from the executor in builder level (or) at executor level
	 */
	public void doParse() throws Exception {
		// A builder exception takes precedence over an executor exception.
		Exception exception = actionBuilderBean.getException() == null ? actionExecutorBean.getException() : actionBuilderBean.getException();
		final boolean isErrorResultFromExecutor = exception != null;
		if (isErrorResultFromExecutor) {
			LOGGER.log(Level.INFO, "Exception is forward from the builder or executor");
			// Clearing the next token stops any further paging for this action.
			actionExecutorBean.setNextToken(null);
			actionResult.setResult(exception);
			actionResult.setResultStatus(false);
			// Unlike the error-response retry below, this exception retry is not limited to the DB
			// flow.
			if (actionInput.isRetryEnabled() && APFActionParserUtil.isExceptionRetryNeeded(actionExecutorBean, exception)) {
				LOGGER.log(Level.INFO, "Action is going to be retried after sometime");
				actionResult.setRetryNeeded(true);
			}
			return;
		}
		try {
			Object data = APFActionParserUtil.getRESTAPIResponse(actionExecutorBean);
			boolean resultStatus = APFActionParserUtil.getResultStatus(actionExecutorBean, isDbFlow);
			// The raw response is stored first, so every early return below leaves it as the
			// result.
			actionResult.setResult(data);
			actionResult.setResultCode(APFActionParserUtil.getResultCode(actionExecutorBean));
			actionResult.setResultStatus(resultStatus);
			// Error responses are retried only in the DB flow; the builder configuration is stored
			// before the retry flag is set.
			final boolean doNeedRetry = isDbFlow && actionInput.isRetryEnabled() && APFActionParserUtil.isErrorRetryNeeded(actionExecutorBean);
			if (doNeedRetry) {
				LOGGER.log(Level.INFO, "Action is going to be retried after sometime");
				APFActionBuilderUtil.storeBuilderConfig(actionBuilderBean);
				actionResult.setRetryNeeded(true);
				actionExecutorBean.setNextToken(null);
			}
			else {
				actionResult.setRetryNeeded(false);
				final boolean isParsingValuesNotFound = !parsingValuesDefined;
				if (isParsingValuesNotFound) {
					LOGGER.log(Level.INFO, "API values not found");
					return;
				}
				if (resultStatus) {
					LOGGER.log(Level.INFO, "Going to parse success response");
					// The next-token lookup is skipped when no structure exists or when the
					// response is an empty JSONObject, empty JSONArray or empty String.
					final boolean nextTokenStructure_EMPTY = nextTokenStructure == null || (data instanceof JSONObject && ((JSONObject) data).length() == 0) || (data instanceof JSONArray && ((JSONArray) data).length() == 0) || (data instanceof String && ((String) data).isEmpty());
					if (nextTokenStructure_EMPTY) {
						actionExecutorBean.setNextToken(null);
						LOGGER.log(Level.INFO, "Next token structure is not found");
					}
					else if (isDbFlow && APFAMCommonUtil.hasLimitedDataSyncKey(groupId.toString())) {
						LOGGER.log(Level.INFO, "Limited sync key is found");
					}
					else {
						LOGGER.log(Level.INFO, "Going to parse next token value for :: {0}", nextTokenStructure);
						// The transformer signals a miss with JSONObject.NULL or NOT_FOUND; on a
						// miss the headers are searched, and if that also misses the next token
						// becomes null.
						Object value = JSONTransformerUtil.transform(nextTokenStructure, data);
						final boolean valueNotFound = value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND);
						if (valueNotFound) {
							// Fall back to the response headers
							value = JSONTransformerUtil.transform(nextTokenStructure, APFActionParserUtil.getRESTAPIResponseHeaders(actionExecutorBean));
							actionExecutorBean.setNextToken((value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND)) ? null : value.toString());
							LOGGER.log(Level.FINEST, "Next token value is :: {0} for {1} :: ", new Object[] { actionExecutorBean.getNextToken(), nextTokenStructure });
						}
						else {
							LOGGER.log(Level.INFO, "Next token value is found for :: {0}", nextTokenStructure);
							LOGGER.log(Level.FINEST, "Next token value is :: {0} for :: {1}", new Object[] { value, nextTokenStructure });
							actionExecutorBean.setNextToken(value.toString());
						}
					}
					// Uses the same body-then-headers lookup as the next token, but the value is
					// stored on the parser bean.
					if (deltaTokenStructure != null) {
						Object value = JSONTransformerUtil.transform(deltaTokenStructure, data);
						final boolean valueNotFound = value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND);
						if (valueNotFound) {
							LOGGER.log(Level.INFO, "Going to parse delta token value for :: {0}", deltaTokenStructure);
							value = JSONTransformerUtil.transform(deltaTokenStructure, APFActionParserUtil.getRESTAPIResponseHeaders(actionExecutorBean));
							actionParserBean.setDeltaToken((value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND)) ? null : value.toString());
							LOGGER.log(Level.FINEST, "Delta token value is :: {0} for :: {1}", new Object[] { actionParserBean.getDeltaToken(), deltaTokenStructure });
						}
						else {
							LOGGER.log(Level.INFO, "Delta token value is found for :: {0}", deltaTokenStructure);
							LOGGER.log(Level.FINEST, "Delta token value is :: {0} for :: {1}", new Object[] { value, deltaTokenStructure });
							actionParserBean.setDeltaToken(value.toString());
						}
					}
					else {
						LOGGER.log(Level.INFO, "Delta token structure is not found");
					}
					// Without a success structure, the whole response body is the success payload.
					Object successResp = data;
					if (successResponseStructure != null) {
						Object value = JSONTransformerUtil.transform(successResponseStructure, data);
						final boolean valueNotFound = value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND);
						if (valueNotFound) {
							value = JSONTransformerUtil.transform(successResponseStructure, APFActionParserUtil.getRESTAPIResponseHeaders(actionExecutorBean));
							// If neither body nor headers match, the payload becomes null and the
							// result is set to null.
							successResp = (value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND)) ? null : value;
						}
						else {
							successResp = value;
						}
					}
					else {
						LOGGER.log(Level.INFO, "Success response structure is not found");
					}
					APFAttributeBean attributeBuilder = new APFAttributeBean(actionInput.getAppEntityId()).build();
					// A JSONObject is wrapped in a one-element array before conversion, and any
					// other type is cast to JSONArray; a failed cast falls into the catch block,
					// which marks the result as failed.
					successResp = successResp != null ? APFAttributeHandler.getJSONArrayFromResults(attributeBuilder, successResp instanceof JSONObject ? new JSONArray().put(successResp) : (JSONArray) successResp) : null; // converting to JSON format
					actionResult.setResult(successResp);
				}
				else {
					// A failed response never continues paging.
					actionExecutorBean.setNextToken(null);
					LOGGER.log(Level.INFO, "Going to parse failure response");
					if (failureResponseStructure != null) {
						// For example, with "error.message;;errors" the first path that resolves
						// becomes the result; if none resolve, the raw response stays as the
						// result.
						final String[] paths = failureResponseStructure.split(";;");
						for (String path : paths) {
							final Object resultData = JSONTransformerUtil.transform(path, data);
							final boolean valueFound = !resultData.equals(JSONTransformerUtil.NOT_FOUND) && !resultData.equals(JSONObject.NULL);
							if(valueFound) {
								actionResult.setResult(resultData);
								return;
							}
						}
					}
					else {
						LOGGER.log(Level.INFO, "Failure response structure is not found");
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception during parsing replaces the result with the exception and marks the
			// status false; the retry check here applies only in the DB flow.
			LOGGER.log(Level.SEVERE, "Exception occurred in REST API parser", e);
			actionExecutorBean.setNextToken(null);
			actionResult.setResult(e);
			actionResult.setResultStatus(false);
			if (isDbFlow) {
				if (actionInput.isRetryEnabled() && APFActionParserUtil.isExceptionRetryNeeded(actionExecutorBean, e)) {
					LOGGER.log(Level.INFO, "Action is going to be retried after sometime");
					actionResult.setRetryNeeded(true);
				}
			}
		}
	}
}
