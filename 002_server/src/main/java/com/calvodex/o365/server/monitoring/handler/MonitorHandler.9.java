package com.calvodex.o365.server.monitoring.handler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Builds the detail view of one report profile: its own columns plus profile category and
     * service, alert and polling settings, selected components, their localized names, and mail
     * templates. The user id decides whether actions are marked as not allowed.
     */
    public static JSONObject getReportProfileDetails(Long reportProfileId, Long userId) throws Exception {
        JSONObject reportDetails = new JSONObject();
        Connection con = null;
        DataSet ds = null;
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            Join reportVsProfile = new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1);
            Join reportVsAlert = new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1);
            Join reportVsPolling = new Join("O365MonitorReportProfiles", "O365MonitorProfilePollingSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1);
            sq.addJoin(reportVsProfile);
            sq.addJoin(reportVsAlert);
            sq.addJoin(reportVsPolling);
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            String[] columnList = {"ALERT_ENABLED", "MAIL_ID", "MAIL_SUBJECT", "MAIL_BODY", "MAIL_PRIORITY", "NOTIFY_ON", "NOTIFY_FOR", "INCLUDE_EVENT_DETAILS"};
            sq.addSelectColumns(DBUtil.getSelectColumnList("O365MonitorProfileAlertSettings", columnList));
            columnList = new String[]{"INCIDENT_THRESHOLD_GT", "ADVISORY_THRESHOLD_GT", "HEALTHY_THRESHOLD_LT", "UP_TO_DOWN_FREQUENCY", "DOWN_TO_UP_FREQUENCY", "POLLING_TIMEOUT"};
            sq.addSelectColumns(DBUtil.getSelectColumnList("O365MonitorProfilePollingSettings", columnList));
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
            con = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(sq, con);
            int columnCount = ds.getColumnCount();
            Long createdBy = null;
            // The criteria match one report profile id, so at most one row is expected; if joins
            // produced several, later rows overwrite earlier keys. Column names become JSON keys
            // as returned by the data set, and a null value removes the key under JSONObject.put.
            while (ds.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    reportDetails.put(ds.getColumnName(i), ds.getValue(i));
                    if (ds.getColumnName(i).equalsIgnoreCase("CREATED_BY")) {
                        createdBy = (Long) ds.getValue(i);
                    }
                }
            }
            // The restriction flag is only set for users who are neither the default admin nor a
            // super admin on this account; for them, actions are blocked unless they created the
            // profile. When no row matched, createdBy stays null and the flag is never added.
            if (createdBy != null && !authObject.isDefaultAdmin && !authObject.getAccountVTsWithSuperAdminRole().containsKey(reportDetails.getLong("O365_ACCOUNT_ID"))) {
                reportDetails.put("ACTIONS_NOT_ALLOWED", !createdBy.equals(userId));
            }
            // The first data set is closed before the same connection runs the next query, because
            // ds is reassigned and the finally block only closes the latest one.
            DBUtil.safeClose(ds);
            JSONObject accDetails = Office365Handler.getAccountDetails(reportDetails.getLong("O365_ACCOUNT_ID"));
            SelectQuery componentsQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfileVsParameters"));
            componentsQuery.addJoin(new Join("O365MonitorReportProfileVsParameters", "O365MonitorProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 1));
            componentsQuery.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
            componentsQuery.addSelectColumn(Column.getColumn("O365MonitorReportProfileVsParameters", "*"));
            componentsQuery.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));
            componentsQuery.addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));
            componentsQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"),
                    reportProfileId, QueryConstants.EQUAL));
            ds = relationalAPI.executeQuery(componentsQuery, con);
            JSONArray params = new JSONArray();
            String components="";
            // The loop condition also checks the report type, so for an all-service profile no
            // component rows are read and SELECTED_COMPONENTS stays an empty array; its component
            // list is built from feature parameters further down instead. Each string here keeps a
            // trailing comma, e.g. "a,b,".
            while (ds.next()&& reportDetails.getLong("MONITOR_REPORT_TYPE")!=MonitorConstants.ALL_SERVICE_PROFILE.intValue()) {
                JSONObject data = new JSONObject();
                data.put("SERVER_VALUE", ds.getValue("MONITOR_PROFILE_PARAM_ID"));
                data.put("PORT", ds.getValue("PORT"));
                // The %domain% placeholder is replaced with the first dot-separated label of the
                // account name, so an account "contoso.onmicrosoft.com" turns "%domain%-files"
                // into "contoso-files". If O365_ACCOUNT is absent, optString returns null and
                // split throws, which sends control to the catch and returns whatever was filled
                // so far.
                String paramValue = ds.getAsString("PARAMETER_VALUE").replace("%domain%", accDetails.optString("O365_ACCOUNT", null).split("\\.")[0]);
                data.put("PARAMETER_VALUE", paramValue);
                params.put(data);
                components = components + rb.getString(paramValue)+",";
            }
            reportDetails.put("SELECTED_COMPONENTS", params);
            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorParameters", new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), MonitorConstants.FEATURE_PARAMETER, QueryConstants.EQUAL));
            Iterator parameters = dObj.getRows("O365MonitorParameters");
            // Only runs for all-service profiles, listing every feature parameter's localized
            // name, comma-separated with no trailing comma, unlike the per-component list above.
            while (parameters.hasNext()&&reportDetails.getLong("MONITOR_REPORT_TYPE")==MonitorConstants.ALL_SERVICE_PROFILE.intValue()) {
                Row param = (Row) parameters.next();
                components = components + rb.getString(param.get("PARAMETER_VALUE").toString());
                if (parameters.hasNext()) {
                    components= components+",";
                }
            }
            reportDetails.put("SELECTED_COMPONENTS_VALUE", components);
            reportDetails.put("MAIL_TEMPLATES", NotificationTemplateHandler.getOnlyTemplateProperties("MONITORING", reportProfileId));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(con, ds);
        }
        return reportDetails;
    }

    /**
     * Returns the visible columns of the monitor profile matching the given service and profile
     * type as macros, with the server column name and its localized display name. getFirstRow
     * fails if no profile matches, and the exception propagates to the caller.
     */
    public static JSONArray getMonitorProfileMacros(JSONObject profileDetails) throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), profileDetails.optString("O365_SERVICE", null), QueryConstants.EQUAL).
                and(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), profileDetails.getLong("MONITOR_PROFILE_TYPE"), QueryConstants.EQUAL));
        Row profileRow = dataObject.getFirstRow("O365MonitorProfileDetails");
        JSONArray macros = new JSONArray();
        List<String> tables = new ArrayList<>();
        tables.add("O365MonitorProfileVsColumns");
        tables.add("O365MonitorProfileColumnDetails");
        Criteria c = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "MONITOR_PROFILE_ID"), profileRow.get("MONITOR_PROFILE_ID"), QueryConstants.EQUAL)
                .and(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get(tables, c);
        // Both tables are fetched with one criteria; only column detail rows are read, and an
        // empty result gives an empty array.
        if (!dObj.isEmpty()) {
            Iterator<Row> it = dObj.getRows("O365MonitorProfileColumnDetails");
            while (it.hasNext()) {
                JSONObject macro = new JSONObject();
                Row r = it.next();
                macro.put("SERVER_VALUE", r.get("COLUMN_NAME"));
                macro.put("CLIENT_VALUE", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macros.put(macro);
            }
        }
        return macros;
    }


    /**
     * Groups visible macros of every feature and endpoint profile under a localized header;
     * grouping by type, name and display name drops duplicates shared by several profiles.
     */
    public static JSONArray getMonitorProfileMacros() {
        JSONArray macros = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365MonitorProfileColumnDetails"));
            query.addJoin(new Join("O365MonitorProfileColumnDetails", "O365MonitorProfileVsColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
            query.addJoin(new Join("O365MonitorProfileVsColumns", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_NAME"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
            // profile types 0 (features) and 1 (endpoints)
            query.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, QueryConstants.EQUAL).
                    and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new int[]{0, 1}, QueryConstants.IN)));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONObject macroHeaderMap = new JSONObject();
            while (dataSet.next()) {
                String headerValue = null;
                // Types other than 0 and 1 leave the header null and the row is skipped, though
                // the criteria already restrict to those two.
                switch (Integer.parseInt(dataSet.getAsString("MONITOR_PROFILE_TYPE"))) {
                    case 0:
                        headerValue = "o365.lhs_menus.monitoring.features";
                        break;
                    case 1:
                        headerValue = "o365.lhs_menus.monitoring.endpoints";
                        break;
                }
                if (headerValue != null) {
                    if (!macroHeaderMap.has(headerValue)) {
                        macroHeaderMap.put(headerValue, new JSONArray());
                    }
                    JSONObject macro = new JSONObject();
                    macro.put("CLIENT_VALUE", rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                    macro.put("SERVER_VALUE", dataSet.getValue("COLUMN_NAME"));
                    macroHeaderMap.getJSONArray(headerValue).put(macro);
                }
            }
            // Header order follows JSONObject key iteration, which is not guaranteed to be
            // insertion order.
            Iterator keys = macroHeaderMap.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                macros.put(new JSONObject().put("MACRO_HEADER", rb.getString(key)).put("CHILD_MACROS", macroHeaderMap.get(key)));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching Macros", e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return macros;
    }

    /**
     * The name argument is not used in the lookup: the result is the all-service profile of the
     * account. When none exists, getFirstRow throws, the error is logged, and null is returned.
     */
    public static Long getProfileIdByName(String profileName, Long accId) {
        Long profileId = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorConstants.ALL_SERVICE_PROFILE, QueryConstants.EQUAL)
                    .and(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            Row profileRow = dataObj.getFirstRow("O365MonitorReportProfiles");
            profileId = (Long) profileRow.get("MONITOR_REPORT_PROFILE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return profileId;
    }

    /**
     * Returns null both when no profile has the id and when the read fails.
     */
    public static Long getMonitorProfileType(Long monitorReportProfileId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), monitorReportProfileId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365MonitorReportProfiles", c);
            if (dataObject.isEmpty()) {
                return null;
            }
            return ((Long) dataObject.getRow("O365MonitorReportProfiles").get("MONITOR_REPORT_TYPE"));
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception getting profile type::: ", e);
            return null;
        }
    }

    /**
     * A missing configuration row or any error counts as disabled. A row whose ENABLED is null
     * makes the unboxing throw, which is caught and also yields false.
     */
    public static boolean isMonitoringEnabled(Long accountId) {
        try {
            Row confRow = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)).getRow("O365MonitorTenantConfiguration");
            if (confRow == null) {
                return false;
            }
            return (Boolean) confRow.get("ENABLED");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred in isAuditEnabled", e);
            return false;
        }
    }


}
