package com.calvodex.o365.server.profiles.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.util.FeatureUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {

    private static Logger logger;

    /**
     * Copies every column of the first threshold settings row into profileDetails under its column
     * name. THRESHOLD_COLUMNS is added only when at least one threshold column row exists, so
     * callers must allow for the key being absent.
     */
    public static void setThresholdDetails (JSONObject profileDetails, DataObject dO) throws Exception {
        if (dO.size("O365ReportProfileThresholdSettings") > 0) {
            Row thresholdRow = dO.getFirstRow("O365ReportProfileThresholdSettings");
            List<String> columns = thresholdRow.getColumns();
            for (String column : columns) {
                profileDetails.put(column, thresholdRow.get(column));
            }
            if (dO.size("O365ReportProfileThresholdVsColumns") > 0) {
                JSONArray thresholdColumns = new JSONArray();
                Iterator itr = dO.getRows("O365ReportProfileThresholdVsColumns");
                while (itr.hasNext()) {
                    Row thresholdColumnRow = (Row) itr.next();
                    thresholdColumns.put(thresholdColumnRow.get("COLUMN_ID"));
                }
                profileDetails.put("THRESHOLD_COLUMNS", thresholdColumns);
            }
        }
    }

    public static JSONObject getProfileClassification(ArrayList profiles, ArrayList profileTypes) {
        return getProfileClassification(profiles, profileTypes, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds a map from each service name to its enabled, non-deprecated profiles. ALL_SERVICES
     * holds the service labels and ALL_CATEGORIES the profiles with distinct display names. Both
     * are localised through rb.
     */
    public static JSONObject getProfileClassification(ArrayList profiles, ArrayList profileTypes, ADSResourceBundle rb) {

        JSONObject auditDetails = new JSONObject();

        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileDetails"));
        List<Column> columns = new ArrayList<>();
        columns.add(Column.getColumn("O365ProfileDetails", "PROFILE_ID"));
        columns.add(Column.getColumn("O365ProfileDetails", "CATEGORY_GROUP"));
        columns.add(Column.getColumn("O365ProfileDetails", "DISPLAY_NAME"));
        columns.add(Column.getColumn("O365ProfileDetails", "O365_SERVICE"));
        columns.add(Column.getColumn("O365ProfileDetails", "SERVICE_DISPLAY_NAME"));
        columns.add(Column.getColumn("O365ProfileDetails", "PRIORITY"));
        columns.add(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"));
        columns.add(Column.getColumn("O365ProfileDetails", "EXTENDED_PROPERTIES"));

        // Grouping by every selected column collapses duplicate profile rows into one row per
        // distinct combination. Any column added to the select list has to be added here as well.
        GroupByClause gr = new GroupByClause(columns);
        query.addSelectColumns(columns);
        query.setGroupByClause(gr);

        Criteria c = null;
        if (profileTypes != null && profileTypes.size() > 0) {
            // With no profile types given, the filter falls back to comparing PROFILE_BASE_TYPE
            // with 0L under operator 5, rather than leaving the base type unfiltered.
            c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_BASE_TYPE"), profileTypes.toArray(), 8);
        } else {
            c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_BASE_TYPE"), 0L, 5);
        }

        c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEFAULT_ENABLED"), true, 0));
        c = FeatureUtil.RiskDetectionAudit.setRiskDetectionAuditCategoryCriteria(c);
        // A null profile list means no PROFILE_ID filter. A non-null empty list still adds an IN
        // filter with an empty array.
        if (profiles != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profiles.toArray(), 8));
        }
        LicenseManager.getInstance();
        // When the license does not cover all services, and the AUDIT module lists specific
        // services rather than "ALL", only profiles of those services are returned.
        if (!LicenseManager.allowAllServices) {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
            if (moduleVsServices.containsKey("AUDIT") && !moduleVsServices.get("AUDIT").contains("ALL")) {
                c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), 8));
            }
        }
        // Only profiles that are not deprecated
        Criteria deprecationCrit = new Criteria(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"), 0, 0);

        c = c.and(deprecationCrit);
        query.addSortColumn(new SortColumn(Column.getColumn("O365ProfileDetails", "PRIORITY"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), true, false));
        query.setCriteria(c);

        RelationalAPI rpi = RelationalAPI.getInstance();
        Connection con = null;
        DataSet ds = null;

        try {
            con = rpi.getConnection();
            ds = rpi.executeQuery(query, con);
            JSONArray services = new JSONArray();
            JSONArray allCategories = new JSONArray();
            ArrayList catList = new ArrayList();
            while (ds.next()) {
                String service = ds.getValue("O365_SERVICE").toString();
                // DEPRECATION_STATUS must be present and numeric in every row, since the cast to
                // int fails on null. The query already keeps only status 0, so this branch and the
                // message lookup below run only if that filter is relaxed.
                boolean isDeprecated = (int) ds.getValue("DEPRECATION_STATUS") != 0;
                String deprecationMessage = null;
                if (isDeprecated) {
                    JSONObject extendedProperties = null;
                    if(ds.getAsString("EXTENDED_PROPERTIES") != null) {
                        extendedProperties = new JSONObject(ds.getAsString("EXTENDED_PROPERTIES"));
                    }
                    // A DEPRECATION_MESSAGE key in EXTENDED_PROPERTIES overrides the default
                    // bundle key. When the column is null, or the key is absent,
                    // "o365.admin.audit.profile_deprecation" is used.
                    deprecationMessage = rb.getString(extendedProperties != null ? extendedProperties.optString("DEPRECATION_MESSAGE", "o365.admin.audit.profile_deprecation") : "o365.admin.audit.profile_deprecation");
                }
                // The first row seen for a service creates its entry in ALL_SERVICES and its
                // category array, so services keep the order of the sorted result: lowest PRIORITY
                // first, then O365_SERVICE. Later rows for the same service only append to that
                // array.
                if (!auditDetails.has(service)) {
                    services.put(new JSONObject()
                            .put("CLIENT_VALUE", rb.getString("o365.audit.service_name." + service.toLowerCase()))
                            .put("SERVER_VALUE", service));
                    JSONArray categories = new JSONArray();
                    JSONObject cat = new JSONObject();
                    cat.put("SERVER_VALUE", ds.getValue("PROFILE_ID"));
                    cat.put("CLIENT_VALUE", rb.getString((String) ds.getValue("DISPLAY_NAME")));
                    cat.put("CATEGORY_GROUP",ds.getValue("CATEGORY_GROUP"));
                    cat.put("IS_DEPRECATED", isDeprecated);
                    if(isDeprecated) {
                        cat.put("DEPRECATION_MESSAGE", deprecationMessage);
                    }
                    categories.put(cat);
                    // ALL_CATEGORIES is deduplicated by DISPLAY_NAME across all services. When two
                    // services share a display name, only the first profile seen is listed there,
                    // though each service's own array still holds both.
                    if (!catList.contains(ds.getValue("DISPLAY_NAME"))) {
                        catList.add(ds.getValue("DISPLAY_NAME"));
                        allCategories.put(cat);
                    }
                    auditDetails.put((String) ds.getValue("O365_SERVICE"), categories);
                } else {
                    JSONArray categories = auditDetails.getJSONArray((String) ds.getValue("O365_SERVICE"));
                    JSONObject cat = new JSONObject();
                    cat.put("SERVER_VALUE", ds.getValue("PROFILE_ID"));
                    cat.put("CLIENT_VALUE", rb.getString((String) ds.getValue("DISPLAY_NAME")));
                    cat.put("CATEGORY_GROUP",ds.getValue("CATEGORY_GROUP"));
                    cat.put("IS_DEPRECATED", isDeprecated);
                    if(isDeprecated) {
                        cat.put("DEPRECATION_MESSAGE", deprecationMessage);
                    }
                    categories.put(cat);
                    if(!catList.contains(ds.getValue("DISPLAY_NAME"))) {
                        catList.add(ds.getValue("DISPLAY_NAME"));
                        allCategories.put(cat);
                    }
                    auditDetails.put((String) ds.getValue("O365_SERVICE"), categories);
                }
            }
            auditDetails.put("ALL_SERVICES", services);
            auditDetails.put("ALL_CATEGORIES", allCategories);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(con, ds);
        }
        return auditDetails;
    }

    public static JSONArray getProfileCategory(String service) throws Exception {
        return getProfileCategory(service, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists the CATEGORY value of each default-enabled profile for one service, with its localised
     * label. An unknown service gives an empty array.
     */
    public static JSONArray getProfileCategory(String service, ADSResourceBundle rb) throws Exception {
        JSONArray categories = new JSONArray();
        Criteria c = new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), service, 0);
        c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEFAULT_ENABLED"), true, 0));
        DataObject dObj = CommonUtil.getPersistence().get("O365ProfileDetails", c);
        Iterator it = dObj.getRows("O365ProfileDetails");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            JSONObject category = new JSONObject();
            category.put("SERVER_VALUE", r.get("CATEGORY"));
            category.put("CLIENT_VALUE", rb.getString((String) r.get("CATEGORY")));
            categories.put(category);
        }
        return categories;
    }

    public static JSONObject getProfileActions(JSONObject criteria, ArrayList params) throws Exception {
        return getProfileActions(criteria, params, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * There are two modes. With REPORT_PROFILE_ID, the actions of PROFILE_ID are joined to that
     * report profile's parameter rows, so "selected" shows which actions are configured, and the
     * stored profile details are loaded as well. Without it, the profile is found by O365_SERVICE
     * and/or PROFILE_ID, and every action comes back unselected.
     */
    public static JSONObject getProfileActions(JSONObject criteria, ArrayList params, ADSResourceBundle rb) throws Exception {
        JSONObject categoryInfo = new JSONObject();
        JSONArray actions = new JSONArray();
        Criteria c = null;
        String table = "";
        SelectQuery query = null;
        if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null) {
            query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
            Join auditAction = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1);
            Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, 1);
            Join profileActions = new Join("O365AuditVsActions", "O365ReportProfileVsParameters", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);
            c = new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), criteria.get("REPORT_PROFILE_ID"), 0);
            // This join condition also limits the joined report profile rows to the given
            // REPORT_PROFILE_ID. Unconfigured actions then still appear, carrying a null
            // REPORT_PROFILE_ID.
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileVsParameters", "ACTION_ID"), Column.getColumn("O365AuditVsActions", "ACTION_ID"), 0));
            profileActions.setCriteria(c);
            query.addJoin(profileActions);
            query.addJoin(auditAction);
            query.addJoin(paramValues);
            query.addSelectColumn(Column.getColumn("O365ReportProfileVsParameters", "*"));
            query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
            query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
            Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
            query.addSelectColumn(cd);
            query.addSelectColumn(Column.getColumn("O365AuditVsActions", "ACTION_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("O365AuditVsActions", "DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("O365AuditVsActions", "CRITERIA_VALUE"));
            c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, 0);
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0));
            // A deprecated action is still listed when this report profile has it enabled, so
            // existing configurations stay visible.
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "IS_DEPRECATED"), false, 0)
                    .or(new Criteria(Column.getColumn("O365ReportProfileVsParameters", "ENABLED"), true, 0)));
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "ENABLED"), true, 0));
            if (params != null) {
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), 8));
            }
            query.setCriteria(c);
            query.addSortColumn(new SortColumn(Column.getColumn("O365AuditVsActions", "PRIORITY"), true));
            table = "O365ReportProfileVsParameters";

        } else {

            if (criteria.has("O365_SERVICE")) {
                c = new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), criteria.get("O365_SERVICE"), 0);
            }
            if (criteria.has("PROFILE_ID")) {
                c = (c != null) ? c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0)) : new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0);
            }
            DataObject dObj = CommonUtil.getPersistence().get("O365ProfileDetails", c);

            // When no profile matches, query stays null and table stays empty. The execution below
            // then fails inside the try, and only an empty object is returned.
            Row r = dObj.getRow("O365ProfileDetails");
            if (r != null) {
                categoryInfo.put("PROFILE_ID", r.get("PROFILE_ID"));
                Join actionJoin = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);
                Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, 1);
                query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
                c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, 0);
                query.addJoin(actionJoin);
                query.addJoin(paramValues);
                query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
                query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
                Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
                query.addSelectColumn(Column.getColumn("O365AuditVsActions", "ACTION_DISPLAY_NAME"));
                query.addSelectColumn(Column.getColumn("O365AuditVsActions", "DESCRIPTION"));
                query.addSelectColumn(Column.getColumn("O365AuditVsActions", "CRITERIA_VALUE"));
                query.addSelectColumn(cd);
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), r.get("PROFILE_ID"), 0));
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "IS_DEPRECATED"), false, 0));
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "ENABLED"), true, 0));
                if (params != null) {
                    c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), 8));
                }
                query.setCriteria(c);

                query.addSortColumn(new SortColumn(Column.getColumn("O365AuditVsActions", "PRIORITY"), true));
                table = "O365Parameters";
            }
        }

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;

        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            while (ds.next()) {
                JSONObject action = new JSONObject();
                JSONArray data = new JSONArray();
                action.put("SERVER_VALUE", ds.getValue("BASE_ACTION_ID"));
                // The label falls back to PARAMETER_VALUE_DISPLAY when the action has no display
                // name of its own. Either value is used as a resource bundle key.
                action.put("CLIENT_VALUE", rb.getString((String) ((ds.getValue("ACTION_DISPLAY_NAME") == null) ? ds.getValue("PARAMETER_VALUE_DISPLAY") : ds.getValue("ACTION_DISPLAY_NAME"))));
                action.put("UNIQUE_DISPLAY_VALUE", action.getString("CLIENT_VALUE"));
                action.put("PK", action.get("SERVER_VALUE"));
                data.put(action.getString("CLIENT_VALUE"));
                if (ds.getValue("CRITERIA_VALUE") != null) {
                    // By operator precedence, the ternary yields "" only when PARAMETER_VALUE is
                    // null. Otherwise it joins the value and CRITERIA_VALUE with a space, for
                    // example "10 MB".
                    data.put((ds.getValue("PARAMETER_VALUE") == null) ? "" : ds.getValue("PARAMETER_VALUE").toString() + " " + ds.getValue("CRITERIA_VALUE").toString());
                } else {
                    data.put((ds.getValue("PARAMETER_VALUE") == null) ? "" : ds.getValue("PARAMETER_VALUE"));
                }
                data.put((ds.getValue("DESCRIPTION") == null) ? "" : rb.getString(ds.getValue("DESCRIPTION").toString()));
                action.put("DATA", data);
                // An action is selected only when it is configured for the given report profile
                if (table.equalsIgnoreCase("O365Parameters")) action.put("selected", false);
                else
                    action.put("selected", ds.getValue("REPORT_PROFILE_ID") != null);
                actions.put(action);
            }
            // The configured profile is read by PROFILE_DETAILS.REPORT_PROFILE_ID, not by the
            // top-level REPORT_PROFILE_ID. The caller has to supply PROFILE_DETAILS and keep the
            // two ids matching.
            if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null) {
                JSONObject profileDetails = criteria.getJSONObject("PROFILE_DETAILS");
                SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
                sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
                sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
                sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
                sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
                sq.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
                sq.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
                sq.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
                sq.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
                sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileThresholdSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
                sq.addJoin(new Join("O365ReportProfileThresholdSettings", "O365ReportProfileThresholdVsColumns", new String[]{"THRESHOLD_SETTINGS_ID"}, new String[]{"THRESHOLD_SETTINGS_ID"}, 1));
                sq.addJoin(new Join("O365ReportProfiles", "O365AlertProfileSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
                // Selects every column of all the joined tables, so the DataObject carries rules,
                // thresholds and alert settings in one read.
                sq.addSelectColumn(Column.getColumn(null, "*"));
                sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
                DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
                setConfiguredRules(profileDetails, rb, dObj);
                setThresholdDetails(profileDetails, dObj);
                if (criteria.optBoolean("IS_ALERT")) {
                    // Alert mode expects an O365AlertProfileSettings row for the report profile.
                    // The mail templates are keyed by the top-level REPORT_PROFILE_ID, which must
                    // parse as a long.
                    Row r = dObj.getFirstRow("O365AlertProfileSettings");
                    List<String> alertColumns = r.getColumns();
                    for (String column : alertColumns) {
                        profileDetails.put(column, r.get(column));
                    }
                    profileDetails.put("MAIL_TEMPLATES", NotificationTemplateHandler.getOnlyTemplateProperties("ALERT", Long.valueOf(Long.parseLong(criteria.optString("REPORT_PROFILE_ID", null)))));
                }
                categoryInfo.put("PROFILE_DETAILS", criteria.getJSONObject("PROFILE_DETAILS"));
            }
            categoryInfo.put("O365_ACTIONS", actions);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        return categoryInfo;

    }

}
