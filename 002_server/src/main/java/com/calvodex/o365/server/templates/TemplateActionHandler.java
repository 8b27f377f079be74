/*
 * Lists an account's management templates, each merged with its UI template row, and checks
 * whether automations of other users use templates a given user created. Both methods query
 * persistence afresh on each call and share no state; the check narrows in three queries: the
 * user's template ids, the automations whose tasks use them, then those automations not created by
 * that user.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The management templates of an account, and whether a technician's templates are in use by others.
 */
public class TemplateActionHandler {

	/** {TEMPLATES_ARRAY: [the templates of the account (O365MgmtTemplates with their ADSUITemplates row)]}. */
	public static JSONObject getAllTemplates(long accountId, Long userId) throws Exception {
		JSONArray templates = new JSONArray();
		DataObject mgmt = CommonUtil.getPersistenceLite().get("O365MgmtTemplates", new Criteria(Column.getColumn("O365MgmtTemplates", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		for (Iterator<Row> rows = mgmt.getRows("O365MgmtTemplates"); rows.hasNext();) {
			Row row = rows.next();
			JSONObject template = DBUtil.rowToJson(row);
			// One lookup per template row, so the query count grows with the number of templates.
			DataObject ui = CommonUtil.getPersistenceLite().get("ADSUITemplates", new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), row.get("TEMPLATE_ID"), QueryConstants.EQUAL));
			// A template without a UI row is still listed, with its management columns only.
			if (!ui.isEmpty()) {
				DBUtil.rowToJson(ui.getFirstRow("ADSUITemplates"), template);
			}
			templates.put(template);
		}
		return new JSONObject().put("TEMPLATES_ARRAY", templates);
	}

	/** Whether automations of other users run tasks with templates this user created. */
	public static boolean isTemplateUsedByOtherHDT(Long userId) throws Exception {
		List<Object> templateIds = new ArrayList<>();
		DataObject own = CommonUtil.getPersistenceLite().get("ADSUITemplates", new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), userId, QueryConstants.EQUAL));
		for (Iterator<Row> rows = own.getRows("ADSUITemplates"); rows.hasNext();) {
			templateIds.add(rows.next().get("TEMPLATE_ID"));
		}
		// Returning early keeps an empty IN list out of the query; with no own templates nothing
		// can be in use.
		if (templateIds.isEmpty()) {
			return false;
		}
		DataObject uses = CommonUtil.getPersistenceLite().get("O365AutomationVsTasks", new Criteria(Column.getColumn("O365AutomationVsTasks", "TEMPLATE_ID"), templateIds.toArray(), QueryConstants.IN));
		List<Object> automationIds = new ArrayList<>();
		for (Iterator<Row> rows = uses.getRows("O365AutomationVsTasks"); rows.hasNext();) {
			automationIds.add(rows.next().get("AUTOMATION_ID"));
		}
		if (automationIds.isEmpty()) {
			return false;
		}
		// Example: user 5 created template 10, which automation 1 (by 5) and automation 2 (by 7)
		// use; only automation 2 passes, so the result is true.
		Criteria others = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationIds.toArray(), QueryConstants.IN)
				.and(new Criteria(Column.getColumn("O365Automations", "CREATED_BY"), userId, QueryConstants.NOT_EQUAL));
		return !CommonUtil.getPersistenceLite().get("O365Automations", others).isEmpty();
	}
}
