package com.calvodex.o365.server.profiles.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.JsonObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.RuleUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {
	private static Logger logger;

	/**
	 * Adds one rule, its conditions, their values and the profile-to-rule link to the given data
	 * object without persisting it; the caller owns the commit.
	 */
	private static void addRulesForReportProfile(JSONObject profileDetails, DataObject dObj) throws Exception {
		Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");

		Row rule = new Row("O365Rules");
		rule.set("RULE_NAME", profileDetails.optString("REPORT_PROFILE_NAME", null));
		rule.set("RULE_DISPLAY_NAME", profileDetails.optString("REPORT_PROFILE_NAME", null));
		rule.set("RULE_DESCRIPTION", profileDetails.optString("REPORT_PROFILE_NAME", null));
		rule.set("RULE_CONDITION_INDEX_PATTERN", profileDetails.optString("CRITERIA_PATTERN"));
		dObj.addRow(rule);

		JSONArray rules = profileDetails.getJSONArray("RULES");

		for (int i = 0; i < rules.length(); ++i) {
			JSONObject o = rules.getJSONObject(i);

			Row condition = new Row("O365Conditions");
			condition.set("CONDITION_OPERATOR", o.get("QUERY_CONSTANT"));
			condition.set("CONDITION_NAME", o.has("ATTRIBUTE") ? o.get("ATTRIBUTE") : o.get("COLUMN_DISPLAY_NAME"));
			condition.set("COLUMN_NAME", o.get("COLUMN_NAME"));
			condition.set("TABLE_NAME", o.get("TABLE_NAME"));
			condition.set("DATA_TYPE", o.get("COLUMN_TYPE"));
			dObj.addRow(condition);

			// FILTER_VALUE may arrive as a real JSON array or as a string holding one; both are
			// turned into one value row per element.
			if (o.opt("FILTER_VALUE") != null && (o.opt("FILTER_VALUE") instanceof JSONArray
					|| com.calvodex.o365.server.common.JSONUtil.parseToJSONArray(o.opt("FILTER_VALUE").toString()) != null)) {
				final JSONArray vals = (o.opt("FILTER_VALUE") instanceof JSONArray) ? o.getJSONArray("FILTER_VALUE")
						: com.calvodex.o365.server.common.JSONUtil.parseToJSONArray(o.opt("FILTER_VALUE").toString());

				for (int j = 0; j < vals.length(); j++) {
					final Row cValue = new Row("O365ConditionValues");
					// CONDITION_ID is read from the not yet persisted condition row, so the value
					// rows are linked to it before the data object is committed.
					cValue.set("CONDITION_ID", condition.get("CONDITION_ID"));
					// Object elements keep the whole element as extended properties and store only
					// its CONDITION_VALUE field as the value.
					if(vals.get(j) instanceof JSONObject) {
						cValue.set("CONDITION_VALUE", ((JSONObject) vals.get(j)).get("CONDITION_VALUE"));
						cValue.set("EXTENDED_PROPERTIES", vals.get(j));
					}else {
						cValue.set("CONDITION_VALUE", vals.get(j));
					}
					cValue.set("CONDITION_VALUE_TYPE", 1L);

					dObj.addRow(cValue);
				}

			} else if (o.opt("FILTER_VALUE") != null && (o.opt("FILTER_VALUE") instanceof JSONObject
					|| com.calvodex.o365.server.common.JSONUtil.parseToJSONObject(o.opt("FILTER_VALUE").toString()) != null)) {
				final JSONObject vals = (o.opt("FILTER_VALUE") instanceof JSONObject) ? o.getJSONObject("FILTER_VALUE")
						: com.calvodex.o365.server.common.JSONUtil.parseToJSONObject(o.opt("FILTER_VALUE").toString());

				final Row cValue = new Row("O365ConditionValues");
				cValue.set("CONDITION_ID", condition.get("CONDITION_ID"));
				cValue.set("EXTENDED_PROPERTIES", vals);
				// For regex matches the stored value comes from the referenced stored condition
				// rather than from the submitted object.
				if (o.getInt("QUERY_CONSTANT") == Operator.REGEX_MATCH.getOperator()) {
					final Condition cond = RuleUtil.getConditionById(vals.getLong("CONDITION_ID"));
					cValue.set("CONDITION_VALUE", cond.getValue());
				}else {
					cValue.set("CONDITION_VALUE", vals.get("CONDITION_VALUE"));
				}
				cValue.set("CONDITION_VALUE_TYPE", 1L);

				dObj.addRow(cValue);

			} else {
				final Row cValue = new Row("O365ConditionValues");
				cValue.set("CONDITION_ID", condition.get("CONDITION_ID"));
				// Column types at or above the DATETIME code are treated as date values, taken
				// from DATE_TIME instead of FILTER_VALUE.
				if(o.optLong("COLUMN_TYPE") >= ColumnDataType.DATETIME.getColumnDataType()) {
					// Greater-than stores the range end and less-than the range start; any other
					// operator stores the whole DATE_TIME object.
					if(o.getInt("QUERY_CONSTANT") == Operator.GREATER_THAN.getOperator()) {
						cValue.set("CONDITION_VALUE", o.getJSONObject("DATE_TIME").get("END_DATE"));
					}else if(o.getInt("QUERY_CONSTANT") == Operator.LESS_THAN.getOperator()) {
						cValue.set("CONDITION_VALUE", o.getJSONObject("DATE_TIME").get("START_DATE"));
					}else {
						cValue.set("CONDITION_VALUE", o.get("DATE_TIME"));
					}
					cValue.set("EXTENDED_PROPERTIES", o.get("DATE_TIME"));
				}else {
					// A missing FILTER_VALUE is stored as the literal text "null", not as a
					// database null.
					cValue.set("CONDITION_VALUE", o.has("FILTER_VALUE") ? o.get("FILTER_VALUE") : "null");
				}
				cValue.set("CONDITION_VALUE_TYPE", 1L);
				dObj.addRow(cValue);
			}

			final Row rCon = new Row("O365RuleConditions");
			rCon.set("RULE_ID", rule.get("RULE_ID"));
			rCon.set("CONDITION_ID", condition.get("CONDITION_ID"));
			rCon.set("CONDITION_AND", o.get("FILTER_CONDITION"));
			// Condition indexes are one-based, so the first rule gets 1, which is the numbering
			// the criteria pattern uses.
			rCon.set("CONDITION_INDEX", i + 1);

			dObj.addRow(rCon);
		}

		final Row profRule = new Row("O365ReportProfileRules");
		profRule.set("RULE_ID", rule.get("RULE_ID"));
		profRule.set("REPORT_PROFILE_ID", reportProfileId);
		profRule.set("CUSTOM_RULE_FIELDS_ID_MAP", "t");
		dObj.addRow(profRule);
	}
	/**
	 * Returns null when the profile has no columns with a server transformer model.
	 */
	public static JSONTransformer getJSONTransformer(final Long profileId) throws Exception {
		JSONTransformer jsonTransformer = null;
		final List<String> tables = new ArrayList<>();
		tables.add("O365ProfileVsColumns");
		tables.add("O365ProfileColumnDetails");
		tables.add("O365AttributeDetails");
		Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
		final DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, c.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "SERVER_TRANSFORMER_MODEL"), null, QueryConstants.NOT_EQUAL)));
		if (!dataObject.isEmpty()) {
			final Iterator<Row> rows = dataObject.getRows("O365ProfileVsColumns");
			final JSONObject model = new JSONObject();
			final ArrayList<String> keyOrder = new ArrayList<>();
			while (rows.hasNext()) {
				final Row r = rows.next();
				// Assumes every profile column has a matching attribute row; a missing one would
				// cause a NullPointerException on the next line.
				final Row attribute = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), QueryConstants.EQUAL));
				final String attrib = (String) attribute.get("ATTRIB_NAME");
				final String transformerModel = (String) r.get("SERVER_TRANSFORMER_MODEL");
				JSONTransformer.updateTransformerModel(attrib, transformerModel, model, keyOrder);
			}
			jsonTransformer = new JSONTransformer(model, keyOrder);
		}
		return jsonTransformer;
	}

	/**
	 * Errors are logged and an empty list is returned, so callers cannot tell a failure from a
	 * profile with no columns.
	 */
	public static List getAlertProfileColumns() {
		final List<String> columnNames = new ArrayList<>();
		final List<String> tables = new ArrayList<>();
		tables.add("O365ProfileDetails");
		tables.add("O365ProfileVsColumns");
		tables.add("O365ProfileColumnDetails");
		Criteria c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), "ALL_ALERT", QueryConstants.EQUAL);
		try {
			final DataObject dObj = CommonUtil.getPersistence().get(tables, c);
			if (!dObj.isEmpty()) {
				final Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
				while (it.hasNext()) {
					final Row r = it.next();
					columnNames.add((String) r.get("COLUMN_NAME"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return columnNames;
	}
	
	/**
	 * Returns null both when the profile does not exist and when the lookup fails.
	 */
	public static Long getProfileType(final Long reportProfileId) {
		try {
			final Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
			final DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ReportProfiles", c);
			if (dataObject.isEmpty()) {
				return null;
			}
			return (Long) dataObject.getRow("O365ReportProfiles").get("PROFILE_TYPE");
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception getting profile type::: ", e);
		}
		return null;
	}
	/**
	 * A profile id of -1 is always allowed, as is any profile for the default admin, a delegated
	 * profile, or one the user created.
	 */
	public static boolean isReportProfileAllowed(final Long userId, final Long reportProfileId) {
		 
		if(RoleHandler.isDefaultAdmin(userId)||reportProfileId==-1) {
			return true;
		}
		final HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		if (authObject.getDelegatedReportProfile().contains(reportProfileId)) {
			return true;
		}
		try {
			Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId,
					QueryConstants.EQUAL);
			c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL));
			final DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ReportProfiles", c);
			return (!dataObject.isEmpty());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while checking isReportProfileAllowed:: ", e);
			// Any lookup failure denies access.
			return false;
		}

	}
	
	/**
	 * Picks the latest NEXT_START_TIME among successful runs for this profile and account; the
	 * range limits the result to the single newest row.
	 */
	public static Long getLatestProfileGenTime(long profileId, long accountId) {
		Long value = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
			Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "SUCCESS", QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), null, QueryConstants.NOT_EQUAL));
			selectQuery.setCriteria(c);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), false));
			selectQuery.setRange(new Range(1, 1));
			DataObject auditGenDetail = CommonUtil.getPersistenceLite().get(selectQuery);
			Row genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
			if(genRow != null) {
				value = (Long)genRow.get("NEXT_START_TIME");
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching latest generation time for profile : "+profileId, e);
		}
		return value;
	}
	
	/**
	 * Failures are only logged, so the caller is not told when the version was not written.
	 */
	public static void updateBaseReportProfileVersion(Long reportProfileId,int version) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfiles");
			Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
			updateQuery.setCriteria(c);
			updateQuery.setUpdateColumn("BASE_REPORT_PROFILE_VERSION", version);
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			logger.log(Level.INFO, "updateProfileGenerationStatus", e);
		}
	}
	
	public static RestAPIRequest getRestAPIRequestByProfileId(Long profileId,Long accountId) throws Exception {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileRestAPIs"));
		query.setCriteria(new Criteria(Column.getColumn("O365ProfileRestAPIs", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("O365ProfileRestAPIs", "*"));
		final DataObject dObj = CommonUtil.getPersistenceLite().get(query);
		Row r = null;
		Iterator itr = dObj.getRows("O365ProfileRestAPIs");
		HashMap<Long,Long> parentChildMap = new HashMap<>();
		while(itr.hasNext()) {
			r = (Row) itr.next();
			parentChildMap.put((Long)r.get("REST_API_URL_PATH_ID"), (Long)r.get("REST_API_LEADING_URL_PATH_ID"));
		}
		// the root path is the first one that no other path leads to
		Long parentAPIPath = null;
		Collection<Long> childPaths = parentChildMap.values();
		// HashMap iteration order is unspecified, so if several paths are unreferenced the chosen
		// root can differ between runs; with no rows the root stays null.
		for (Long pathId : parentChildMap.keySet()) {
			if(!childPaths.contains(pathId)) {
				parentAPIPath = pathId;
				break;
			}
		}
			
		return getRestApiRequest(parentAPIPath, dObj,profileId,parentChildMap,accountId);
		
	}
	
	public static RestAPIRequest getRestApiRequest(Long currentRestAPIPathId,DataObject dObj,Long profileId,HashMap<Long,Long> parentChildMap,Long accountId) throws Exception {
		
		RestAPIRequest request = RestAPIUtil.getRestAPIRequest(currentRestAPIPathId,accountId);
		
		// Matches the row where this path is either the leading or the led path, so the
		// transformer and payload lookups below run for every path that appears anywhere in the
		// chain.
		Row r = dObj.getRow("O365ProfileRestAPIs", new Criteria(Column.getColumn("O365ProfileRestAPIs", "REST_API_LEADING_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365ProfileRestAPIs", "REST_API_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL)));
		if(r!=null) {
			
			Criteria transformCrit = new Criteria(Column.getColumn("O365RestAPIPathTransformers", "REST_API_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL);
			Row jtransformer = CommonUtil.getPersistenceLite().get("O365RestAPIPathTransformers",transformCrit).getRow("O365RestAPIPathTransformers");
			if(jtransformer!=null){
				String transformer = (String)jtransformer.get("TRANSFORMER");
				JSONTransformer jsonTransformer = new JSONTransformer(new JSONObject(transformer));
				request.setJsonTransformer(jsonTransformer);
			}
			
			Criteria payloadCrit = new Criteria(Column.getColumn("O365RestAPIPathPayload", "REST_API_URL_PATH_ID"), currentRestAPIPathId, QueryConstants.EQUAL);
			Row payload = CommonUtil.getPersistenceLite().get("O365RestAPIPathPayload",payloadCrit).getRow("O365RestAPIPathPayload");
			if(payload!=null) {
				JsonObject jsonObject = CommandHandler.getCmdletAsPayload(((String)payload.get("PAYLOAD")));
				request.setPayload(jsonObject);
			}
		}
		
		// Recursion follows the map until a path has no leading path; a cycle in the rows would
		// recurse until the stack overflows.
		if(parentChildMap.get(currentRestAPIPathId)!=null) {
			request.setChildRequest(getRestApiRequest(parentChildMap.get(currentRestAPIPathId), dObj,profileId,parentChildMap,accountId));
			// A request that has a child gets the "%select%" placeholder removed from its own URL,
			// while the last request in the chain keeps its raw URL.
			request.setUrl(request.getRawUrl().replace("%select%", ""));
		}
		return request;
	}
}
