package com.calvodex.o365.server.applications.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An integrated application (an APFAppConfig of the application framework) as the product's
 * jobs use it: its REST endpoints come from the configuration's parameters (APFAppConfigParams):
 * DATA_URL returns the records changed in a time window (query parameters TASK_NAME,
 * START_TIME, END_TIME), STATUS_URL takes the status of a task the application requested, and
 * API_TOKEN authorizes both.
 */
public class ApplicationUtil {

	private final Long appConfigId;
	private final Map<String, String> params = new HashMap<>();

	/**
	 * Parameters are read once, so this instance never sees later changes to the configuration.
	 */
	private ApplicationUtil(Long appConfigId) throws Exception {
		this.appConfigId = appConfigId;
		DataObject config = CommonUtil.getPersistenceLite().get("APFAppConfigParams", new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		for (Iterator<Row> rows = config.getRows("APFAppConfigParams"); rows.hasNext();) {
			Row row = rows.next();
			// Values are kept as strings, and a null value stays null.
			params.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE") == null ? null : row.get("PARAM_VALUE").toString());
		}
	}

	/**
	 * Every call builds a new instance that reads the parameters afresh.
	 */
	public static ApplicationUtil getInstance(Long appConfigId) throws Exception {
		return new ApplicationUtil(appConfigId);
	}

	/** The enabled application configurations: [{SERVER_VALUE: APP_CONFIG_ID, CLIENT_VALUE: APP_CONFIG_NAME}]. */
	public static JSONArray getIntegratedApps() throws Exception {
		JSONArray apps = new JSONArray();
		DataObject configs = CommonUtil.getPersistenceLite().get("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
		for (Iterator<Row> rows = configs.getRows("APFAppConfig"); rows.hasNext();) {
			Row row = rows.next();
			apps.put(new JSONObject().put("SERVER_VALUE", row.get("APP_CONFIG_ID")).put("CLIENT_VALUE", row.get("APP_CONFIG_NAME")));
		}
		return apps;
	}

	/**
	 * DATA_URL and STATUS_URL are required, and an empty value counts as missing. API_TOKEN is
	 * read directly and may be null.
	 */
	private String getParam(String name) {
		String value = params.get(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalStateException("Application configuration " + appConfigId + " has no " + name);
		}
		return value;
	}

	/** The response as the readers take it: {IS_SUCCESS, CODE, RESULT (the JSON body)}. */
	private static JSONObject toResult(HttpResponse response) throws Exception {
		int code = response.getStatusLine().getStatusCode();
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		// A body starting with "[" or "{" is parsed as JSON, and malformed JSON throws. Any other
		// body is kept as a string.
		Object result = body.trim().startsWith("[") ? new JSONArray(body) : body.trim().startsWith("{") ? new JSONObject(body) : body;
		// IS_SUCCESS is true only for 2xx codes.
		return new JSONObject().put("IS_SUCCESS", code >= 200 && code < 300).put("CODE", code).put("RESULT", result);
	}

	/**
	 * Collects the records of the task changed in the window into a bucket of the APF cache
	 * ("apf-ds-" + bucket id, listing the key of each stored result); answers the buckets as
	 * TPDataBaseReader reads them: [{BUCKET_IDS, TICKET_ID (the collection's id)}].
	 */
	public JSONArray collectData(Long appConfigId, String taskName, long startTime, long endTime) throws Exception {
		Map<String, String> query = new HashMap<>();
		query.put("TASK_NAME", taskName);
		query.put("START_TIME", String.valueOf(startTime));
		query.put("END_TIME", String.valueOf(endTime));
		JSONObject result = toResult(RequestHandler.makeRequest(getParam("DATA_URL"), params.get("API_TOKEN"), "GET", null, query, null));
		// The config id plus a UUID keeps each collection in a bucket of its own, e.g. "12-"
		// followed by the UUID.
		String bucketId = appConfigId + "-" + UUID.randomUUID();
		String key = bucketId + "-" + UUID.randomUUID();
		// The bucket lists a single key, which holds the whole response.
		APFCacheStorageUtil.putList("apf-ds-" + bucketId, Collections.singletonList(key));
		// The response is stored even when IS_SUCCESS is false, so readers must check it.
		APFCacheStorageUtil.put(key, result.toString());
		// TICKET_ID is the bucket id itself.
		return new JSONArray().put(new JSONObject().put("BUCKET_IDS", new JSONArray().put(bucketId)).put("TICKET_ID", bucketId));
	}

	/** Tells the application the status of the task it requested (by its correlation id); the response is kept in appDetails as STATUS_RESPONSE. */
	public void updateTaskStatus(String correlationId, JSONObject appDetails, TaskStatus status) throws Exception {
		JSONObject payload = new JSONObject().put("CORRELATION_ID", correlationId).put("STATUS", status.name());
		// The response is kept whatever its status.
		appDetails.put("STATUS_RESPONSE", toResult(RequestHandler.makeRequest(getParam("STATUS_URL"), params.get("API_TOKEN"), "POST", payload.toString(), null, null)));
	}
}
