package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.monitoring.MonitorConstants;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves monitoring data for the service health views. Every query here is scoped to one account
 * and, for users other than the default admin, to the services they are delegated.
 */
public class MonitorHandler
{
    private static Logger logger = Logger.getLogger("O365Logger");

    /*
     * Builds the overall service health summary for an account: per service the open
     * incidents and advisories of the latest successful generation, plus the counts.
     */
    public static JSONObject getAllServiceHealth(Long accountId, Long incidentFilter, Long userId) throws Exception
    {
        JSONObject allServices = new JSONObject();
        JSONArray healthOverView = new JSONArray();
        RelationalAPI relationalAPI=RelationalAPI.getInstance();
        Connection connection= relationalAPI.getConnection();
        DataSet ds=null;
        try
        {
            Long healthy = 0L, advisory = 0L, incident = 0L;
            // A null account id falls back to the default account, so callers may omit it.
            accountId = accountId != null ? accountId : Office365Handler.getDefaultAccountId();

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            subQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0)
                    .and(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_STATUS"), "SUCCESS", 0));
            // This is the newest generation id among the SUCCESS generations of the account. It is
            // reused below as a derived column, so every per-service table is read at that single
            // generation.
            subQuery.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID").maximum());
            // With no successful generation yet, nothing is queried and an empty JSONObject is
            // returned, without counts or LAST_UPDATED_TIME.
            if (DBUtil.getQueryResultCount(subQuery) > 0)
            {
                Criteria delegatedServicesCriteria = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), MonitorConstants.SERVICE_PROFILE, 0);
                // The default admin sees every service profile. Any other user is limited to the
                // services behind the report profiles returned by getDelegatedMonitors for this
                // account.
                if (!RoleHandler.getDefaultAdminUserId().equals(userId) )
                {
                    HDTAuthObject authObject=HDTAuthObject.getHDTAuthObject(userId);
                    SelectQuery delegatedServicesQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
                    delegatedServicesQuery.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
                    delegatedServicesQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), authObject.getDelegatedMonitors(accountId).toArray(), 8));
                    delegatedServicesQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
                    DerivedColumn delegatedServices = new DerivedColumn("DELEGATED_SERVICES", delegatedServicesQuery);
                    delegatedServicesCriteria=delegatedServicesCriteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), delegatedServices, 8));
                }
                // This holds the subquery itself, not a fetched value, so the database resolves
                // the latest generation inside each query that uses it.
                DerivedColumn genIdColumn = new DerivedColumn("GENERATION_ID", subQuery);
                HashMap<String, JSONObject> map = new HashMap<>();

                SelectQuery serviceQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
                serviceQuery.addJoin(new Join("O365MonitorProfileDetails","O365MonitorProfileVsTables", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "*"));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileVsTables", "TABLE_NAME"));
                serviceQuery.setCriteria(delegatedServicesCriteria);
                DataSet serviceDatSet = relationalAPI.executeQuery(serviceQuery,connection);
                // Each profile row names the table that holds its results. A profile joined to
                // several tables yields one row, and one query, per table.
                while (serviceDatSet.next()){
                    String serviceName = serviceDatSet.getAsString("O365_SERVICE");
                    String tableName = serviceDatSet.getAsString("TABLE_NAME");

                    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                    sq.addJoin(new Join(tableName, "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
                    sq.addJoin(new Join(tableName, "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 1));
                    sq.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 1));
                    sq.addJoin(new Join("O365MonitorReportProfileVsParameters", "o365MonitorReportProfiles", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
                    List columns = new ArrayList();
                    // Newest update first, then the lowest report profile id. When the same event
                    // arrives through several report profiles, the first row kept supplies
                    // FEATURE_NAME.
                    columns.add(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false));
                    columns.add(new SortColumn(Column.getColumn("o365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), true));
                    sq.addSortColumns(columns);
                    Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), serviceDatSet.getValue("MONITOR_PROFILE_ID"), 0)
                            .and(Column.getColumn(tableName, "GENERATION_ID"), genIdColumn, 0);
                    Criteria incidentCriteria = new Criteria(Column.getColumn("O365ServiceIncidents", "IS_RESOLVED"), false, 0);
                    Criteria accountCriteria = new Criteria(Column.getColumn("o365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, 0);
                    // Only unresolved incidents of this profile, at the latest successful
                    // generation, in report profiles of this account.
                    Criteria finalCriteria = criteria.and(accountCriteria).and(incidentCriteria);
                    sq.setCriteria(finalCriteria);
                    sq.addSelectColumn(Column.getColumn(tableName, "*"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "AFFECTED_TENANTS_COUNT"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "AFFECTED_USERS_COUNT"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "AFFECTED_REGIONS"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "EVENT_ID"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "START_TIME"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "END_TIME"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "USER_IMPACT"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "TITLE"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "STATUS"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "STATUS_ID"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "IS_RESOLVED"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "POST_INCIDENT_URL"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "OCCURRENCE_KEY"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "MESSAGES"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "O365_ACCOUNT_ID"));
                    sq.addSelectColumn(Column.getColumn("o365MonitorReportProfiles", "REPORT_PROFILE_NAME"));
                    sq.addSelectColumn(Column.getColumn("o365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));
                    ds = relationalAPI.executeQuery(sq,connection);
                    // The count is taken from the query rather than from ds. When it is zero the
                    // service may still be healthy, which the else branch checks.
                    if (DBUtil.getUnmodifiedQueryCount(sq) > 0) {
                        // These event ids are collected per profile row. A later row for the same
                        // service name does not see them.
                        ArrayList<String> eventIds = new ArrayList();
                        while (ds.next()){
                            JSONObject temp = new JSONObject();
                            temp.put("EVENT_ID", ds.getValue("EVENT_ID"));
                            temp.put("TITLE", ds.getValue("TITLE"));
                            temp.put("STATUS", ds.getValue("STATUS"));
                            temp.put("FEATURE_NAME", ds.getValue("REPORT_PROFILE_NAME"));
                            temp.put("USER_IMPACT",ds.getAsString("USER_IMPACT"));
                            temp.put("START_TIME", TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(ds.getAsString("START_TIME")),userId));
                            temp.put("END_TIME", ds.getAsString("END_TIME")!=null?TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(ds.getAsString("END_TIME")), userId):"-");
                            temp.put("LAST_UPDATED_TIME", TimeZoneHandler.getDateTime(TimeZoneHandler.getUTCTime(ds.getAsString("LAST_UPDATED_TIME")), userId));
                            temp.put("MONITORING_ID", "MONITORING_ID");
                            temp.put("FEATURE_NAME", ds.getValue("REPORT_PROFILE_NAME"));
                            temp.put("MESSAGES", ds.getValue("MESSAGES"));

                            if (map.get(serviceName) == null) {
                                JSONObject values = new JSONObject();
                                // SEVERITY 0 files the event as an advisory and 1 as an incident.
                                // Any other severity still creates the entry and records the event
                                // id, but it lands in neither list.
                                values.put("ADVISORY", ds.getAsLong("SEVERITY") == 0 ? new JSONArray().put(temp) : new JSONArray());
                                values.put("INCIDENT", ds.getAsLong("SEVERITY") == 1 ? new JSONArray().put(temp) : new JSONArray());
                                values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                                eventIds.add(String.valueOf(temp.get("EVENT_ID")));
                                map.put(serviceName, values);
                            } else if (!eventIds.contains(temp.optString("EVENT_ID", null))) {
                                JSONObject values = map.get(serviceName);
                                values.put("ADVISORY", ds.getAsLong("SEVERITY") == 0 ? values.getJSONArray("ADVISORY").put(temp) : values.getJSONArray("ADVISORY"));
                                values.put("INCIDENT", ds.getAsLong("SEVERITY") == 1 ? values.getJSONArray("INCIDENT").put(temp) : values.getJSONArray("INCIDENT"));
                                values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                                eventIds.add(String.valueOf(temp.get("EVENT_ID")));
                                map.put(serviceName, values);
                            }

                        }
                    } else {
                        // The criteria are rebuilt without the IS_RESOLVED filter and with
                        // SEVERITY equal to HEALTHY. A match marks the service healthy by adding
                        // the HEALTHY key, and that entry replaces any earlier entry under the
                        // same service name.
                        sq.setCriteria(criteria.and(accountCriteria).and(Column.getColumn(tableName, "SEVERITY"), MonitorConstants.HEALTHY, 0));
                        if (DBUtil.getUnmodifiedQueryCount(sq) > 0) {
                            JSONObject values = new JSONObject();
                            values.put("ADVISORY", new JSONArray());
                            values.put("INCIDENT", new JSONArray());
                            values.put("HEALTHY", new JSONArray());
                            values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                            map.put(serviceName,values);
                        }
                    }
                    // Only the current per-table DataSet is closed here. The finally block closes
                    // the connection and whatever ds last held.
                    DBUtil.safeClose(ds);
                }
                DBUtil.safeClose(serviceDatSet);
                for (Map.Entry<String, JSONObject> data : map.entrySet()) {
                    JSONObject service = new JSONObject();
                    service.put("SERVICE_NAME", data.getKey());
                    JSONObject incidents= data.getValue();
                    // Totals are summed before any filter below clears a list, so they always
                    // cover every service whatever incidentFilter is.
                    incident+=incidents.getJSONArray("INCIDENT").length();
                    advisory+=incidents.getJSONArray("ADVISORY").length();
                    if (incidents.has("HEALTHY")) {
                        healthy++;
                        // incidentFilter null or -1 includes healthy services. 1 shows incident
                        // services and 0 shows advisory services. A null filter shows all three
                        // kinds.
                        if(incidentFilter==null || incidentFilter ==-1) {
                            service.put("SERVICE_ERRORS", incidents);
                            healthOverView.put(service);
                        }
                    }

                    if ((incidents.getJSONArray("INCIDENT")).length() != 0 && (incidentFilter==null || incidentFilter==1)){
                        // errors is the same object as the map entry, so the clearing below
                        // changes the stored entry. This is harmless only because the totals were
                        // already read.
                        JSONObject errors = incidents;
                        // With an explicit filter only incidents are shown, so the advisories of
                        // the service are hidden.
                        if (incidentFilter != null) {
                            errors.put("ADVISORY", new JSONArray());
                        }
                        service.put("SERVICE_ERRORS",errors);
                        healthOverView.put(service);
                    }
                    // With no filter, a service that has both incidents and advisories is listed
                    // once, under incidents. An advisory-only service is listed here. Filter 0
                    // lists every service that has advisories.
                    if ((incidents.getJSONArray("ADVISORY")).length() != 0 && (incidentFilter==null && (incidents.getJSONArray("INCIDENT")).length()==0 || incidentFilter!=null && incidentFilter==0)) {
                        JSONObject errors = incidents;
                        // Under filter 0 the incidents of the service are hidden, so only
                        // advisories are shown.
                        if (incidentFilter != null) {
                            errors.put("INCIDENT", new JSONArray());
                        }
                        service.put("SERVICE_ERRORS",errors);
                        healthOverView.put(service);
                    }
                }
                // The same derived latest-generation column picks the generation row whose time is
                // reported as the last update.
                DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorGenerationDetails", new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID"), genIdColumn, 0));
                SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                // This is formatted in the user's time zone. The next entry gives the same instant
                // as epoch milliseconds for the client.
                allServices.put("LAST_UPDATED_TIME", sdf.format(dataObject.getFirstRow("O365MonitorGenerationDetails").get("GENERATION_TIME")));
                allServices.put("LAST_UPDATED_TIME_MILLIS", ((Date)dataObject.getFirstRow("O365MonitorGenerationDetails").get("GENERATION_TIME")).getTime());
                allServices.put("HEALTH_OVERVIEW", healthOverView);
                allServices.put("HEALTHY", healthy);
                allServices.put("ADVISORY", advisory);
                allServices.put("INCIDENT", incident);
            }
         } catch (Exception e) {
             // Any failure is logged at INFO and returns whatever was built so far, often an empty
             // object. Callers get no exception.
             logger.log(Level.INFO, e.getMessage(),e);
             return allServices;
        } finally {
            DBUtil.safeClose(connection,ds);
        }
        return allServices;
    }

    /**
     * Delegates with the default resource bundle for callers that have no locale-specific bundle.
     */
    public static JSONObject getOverviewGraph(JSONObject graphDetails){
        return getOverviewGraph(graphDetails,HDTAuthHandler.getDefaultADSResourceBundle());
    }


}
