/*
 * Every method starts from getProfiles, which maps each monitor profile to its base table; that
 * list decides which tables are written, counted, pruned or checked for alerts.
 * generateEndPointData and generateServiceData build rows through dataRow, each stamped with the
 * caller's generation id, and store them in one batch per call. updateOverviewTable and
 * sendRealTimeAlert then look rows up by that same generation id, so they only see what the
 * generators have already stored. The severity codes are compared as numbers, HEALTHY below
 * ADVISORY below INCIDENT, and getWorstSeverity depends on that order.
 */
package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects one monitoring generation of a tenant: each endpoint profile times a connection to its
 * endpoints, each service profile reads its service's health from Microsoft Graph, and the rows go
 * to the profile's base table (O365MonitorProfileVsTables). The tenant's overall state, old
 * records and real-time alerts follow from them.
 */
public class MonitoringDataHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");
    /**
     * Connect timeout for each endpoint probe; a connection that is not made within it throws and
     * is recorded as an incident.
     */
    static final int DEFAULT_TIMEOUT_MS = 5000;
    /**
     * A probe that connects in more than this many milliseconds is an advisory; e.g. 1200 ms gives
     * ADVISORY, while 800 ms and exactly 1000 ms give HEALTHY, since the test is strictly greater.
     */
    static final long DEFAULT_ADVISORY_MS = 1000;

    /** Monitor profiles of one type with their base table: MONITOR_PROFILE_ID, O365_SERVICE, TABLE_NAME. */
    private static List<JSONObject> getProfiles(Integer profileType) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
        query.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsTables", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "*"));
        query.addSelectColumn(Column.getColumn("O365MonitorProfileVsTables", "*"));
        Criteria c = new Criteria(Column.getColumn("O365MonitorProfileVsTables", "IS_BASE_TABLE"), true, QueryConstants.EQUAL);
        // A null type means every profile type; getFeatureDetails, getWorstSeverity,
        // deleteOldRecord and sendRealTimeAlert all pass null.
        if (profileType != null) {
            c = c.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), profileType, QueryConstants.EQUAL));
        }
        query.setCriteria(c);
        DataObject dobj = DataAccess.get(query);
        List<JSONObject> profiles = new ArrayList<>();
        for (Iterator it = dobj.getRows("O365MonitorProfileDetails"); it.hasNext(); ) {
            Row profile = (Row) it.next();
            // The joined DataObject holds rows of both tables, so the table row for this profile
            // is looked up again by profile id; the inner join on a base table means one is there.
            Row table = dobj.getRow("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), profile.get("MONITOR_PROFILE_ID"), QueryConstants.EQUAL));
            // putOpt leaves O365_SERVICE out when it is null, so callers read it with optString
            // and get an empty string for a profile without a service.
            profiles.add(new JSONObject().put("MONITOR_PROFILE_ID", profile.get("MONITOR_PROFILE_ID")).put("MONITOR_PROFILE_TYPE", profile.get("MONITOR_PROFILE_TYPE"))
                    .putOpt("O365_SERVICE", profile.get("O365_SERVICE")).put("TABLE_NAME", table.get("TABLE_NAME")));
        }
        return profiles;
    }

    /** service -> (profile type as text -> the profile's base table) */
    public static HashMap<String, JSONObject> getFeatureDetails() throws Exception {
        HashMap<String, JSONObject> features = new HashMap<>();
        for (JSONObject profile : getProfiles(null)) {
            // Groups profiles by service (empty string when none) and keys each base table by the
            // type code as text; e.g. a service with profiles of types 1 and 2 gives {"1": table,
            // "2": table}. A second profile of the same service and type overwrites the first
            // one's table.
            features.computeIfAbsent(profile.optString("O365_SERVICE"), k -> new JSONObject()).put(String.valueOf(profile.get("MONITOR_PROFILE_TYPE")), profile.getString("TABLE_NAME"));
        }
        return features;
    }

    /**
     * Base tables differ in their columns, so GENERATION_ID and SEVERITY are set on every row,
     * while account, profile and status time are set only where the table has them; the row is not
     * stored here.
     */
    private static Row dataRow(String table, Long accountId, Object generationId, Object profileId, Integer severity) {
        Row row = new Row(table);
        List<String> columns = row.getColumns();
        row.set("GENERATION_ID", generationId);
        row.set("SEVERITY", severity);
        if (columns.contains("O365_ACCOUNT_ID")) {
            row.set("O365_ACCOUNT_ID", accountId);
        }
        if (columns.contains("MONITOR_PROFILE_ID")) {
            row.set("MONITOR_PROFILE_ID", profileId);
        }
        if (columns.contains("STATUS_TIME")) {
            // STATUS_TIME is when the row is built, which comes after the probe or the Graph read
            // and before the batch is stored.
            row.set("STATUS_TIME", new Timestamp(System.currentTimeMillis()));
        }
        return row;
    }

    /** Times a TCP connection to each endpoint of each endpoint profile: slow is an advisory, failed an incident. */
    public static void generateEndPointData(Long accountId, Object generationId) throws Exception {
        // Rows of every profile collect here and are added in one call at the end, so an exception
        // part way through stores none of them.
        DataObject rows = new WritableDataObject();
        for (JSONObject profile : getProfiles(MonitorConstants.ENDPOINT_PROFILE)) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsParameters"));
            query.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "*"));
            query.addSelectColumn(Column.getColumn("O365MonitorParameters", "*"));
            query.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), profile.get("MONITOR_PROFILE_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), new Long[]{MonitorConstants.ENDPOINT_PARAMS, MonitorConstants.ENDPOINT_URI_PARAMS}, QueryConstants.IN)));
            DataObject params = DataAccess.get(query);
            for (Iterator it = params.getRows("O365MonitorParameters"); it.hasNext(); ) {
                Row param = (Row) it.next();
                String value = (String) param.get("PARAMETER_VALUE");
                String host = value.contains("://") ? URI.create(value).getHost() : value;
                // PORT is read through its text form, so any numeric column type works; when it is
                // null, 443 is used.
                int port = param.get("PORT") != null ? Integer.parseInt(String.valueOf(param.get("PORT"))) : 443;
                // The timer also covers name resolution, since the InetSocketAddress built inside
                // the try resolves the host before connecting.
                long start = System.currentTimeMillis();
                Integer severity;
                Long responseTime = null;
                // Only the TCP handshake is timed; no data is sent, and try-with-resources closes
                // the socket straight after.
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), DEFAULT_TIMEOUT_MS);
                    responseTime = System.currentTimeMillis() - start;
                    severity = responseTime > DEFAULT_ADVISORY_MS ? MonitorConstants.ADVISORY : MonitorConstants.HEALTHY;
                } catch (Exception e) {
                    severity = MonitorConstants.INCIDENT;
                }
                Row row = dataRow(profile.getString("TABLE_NAME"), accountId, generationId, profile.get("MONITOR_PROFILE_ID"), severity);
                row.set("PARAMETER_ID", param.get("PARAMETER_ID"));
                row.set("RESPONSE_TIME", responseTime);
                rows.addRow(row);
            }
        }
        if (!rows.isEmpty()) {
            DataAccess.add(rows);
        }
    }

    /** HEALTHY, ADVISORY or INCIDENT for a Microsoft 365 service health status. */
    static Integer severityOf(String status) {
        // Null and the three normal or recovered statuses count as healthy, compared ignoring
        // case.
        if (status == null || status.equalsIgnoreCase("serviceOperational") || status.equalsIgnoreCase("serviceRestored") || status.equalsIgnoreCase("postIncidentReviewPublished")) {
            return MonitorConstants.HEALTHY;
        }
        // Any other status is an incident when it contains "interruption" and an advisory
        // otherwise; e.g. serviceInterruption gives INCIDENT, serviceDegradation gives ADVISORY,
        // and an empty string, not being null, gives ADVISORY as well.
        return status.toLowerCase().contains("interruption") ? MonitorConstants.INCIDENT : MonitorConstants.ADVISORY;
    }

    /**
     * Reads the tenant's service health overview and service issues from Microsoft Graph into the
     * service profiles' tables: each open issue of a service is stored (O365ServiceIncidents) with a row of its
     * severity, and a service with none gets a row of its status. Rows name the profile's service
     * parameter (PARAMETER_ID), through which the account's monitors see them.
     */
    public static void generateServiceData(Object generationId, Long accountId) throws Exception {
        JSONObject restApi = MSRestAPIHandler.getRestApiCache(accountId);
        // With no cached REST API configuration for the account, nothing is fetched or written.
        if (restApi == null) {
            return;
        }
        AppCredential credential = CredentialManager.getAppCredentialFor(restApi);
        // The Graph base URL comes from the credential's environment, so a tenant in another cloud
        // is read at that cloud's endpoint.
        String graph = credential.getEnvironment().msGraph();
        String token = credential.getToken(graph);
        String announcements = graph + (graph.endsWith("/") ? "" : "/") + "v1.0/admin/serviceAnnouncement/";
        // Both lists are fetched once per call and shared by all service profiles; a reply without
        // "value" gives null, which the loops below treat as empty.
        JSONArray services = new JSONObject(RestAPIUtil.makeRestCall(announcements + "healthOverviews", token, "GET", null, ProductHandler.getProxySettingsCache())).optJSONArray("value");
        JSONArray issues = new JSONObject(RestAPIUtil.makeRestCall(announcements + "issues", token, "GET", null, ProductHandler.getProxySettingsCache())).optJSONArray("value");
        DataObject rows = new WritableDataObject();
        for (JSONObject profile : getProfiles(MonitorConstants.SERVICE_PROFILE)) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsParameters"));
            query.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "*"));
            query.addSelectColumn(Column.getColumn("O365MonitorParameters", "*"));
            query.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), profile.get("MONITOR_PROFILE_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), MonitorConstants.SERVICE_PARAMS, QueryConstants.EQUAL)));
            // Every row this profile writes carries this one parameter id, and sendRealTimeAlert
            // uses it to find a monitor's rows.
            Object parameterId = DataAccess.get(query).getFirstValue("O365MonitorParameters", "PARAMETER_ID");
            for (int i = 0; services != null && i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                // Underscores are dropped from the profile's service and spaces from Graph's name
                // before a case-insensitive match, with Graph's id as a second try; e.g. Service_A
                // matches a service named Service A or one with id ServiceA.
                String name = profile.optString("O365_SERVICE").replace("_", "");
                if (!name.equalsIgnoreCase(service.optString("service").replace(" ", "")) && !name.equalsIgnoreCase(service.optString("id"))) {
                    continue;
                }
                List<Row> serviceRows = new ArrayList<>();
                for (int j = 0; issues != null && j < issues.length(); j++) {
                    JSONObject issue = issues.getJSONObject(j);
                    // Resolved issues are skipped, and an issue belongs to the service when their
                    // display names match ignoring case, not by id.
                    if (issue.optBoolean("isResolved") || !issue.optString("service").equalsIgnoreCase(service.optString("service"))) {
                        continue;
                    }
                    Row incident = new Row("O365ServiceIncidents");
                    incident.set("EVENT_ID", issue.optString("id", null));
                    incident.set("O365_ACCOUNT_ID", accountId);
                    incident.set("TITLE", issue.optString("title", null));
                    incident.set("STATUS", issue.optString("status", null));
                    // Only open issues reach this point, so IS_RESOLVED is always false here.
                    incident.set("IS_RESOLVED", false);
                    incident.set("USER_IMPACT", issue.optString("impactDescription", null));
                    incident.set("START_TIME", timeOf(issue.optString("startDateTime", null)));
                    incident.set("END_TIME", timeOf(issue.optString("endDateTime", null)));
                    incident.set("LAST_UPDATED_TIME", timeOf(issue.optString("lastModifiedDateTime", null)));
                    // Posts are stored as their JSON text; an issue without posts gets null.
                    incident.set("MESSAGES", issue.has("posts") ? issue.get("posts").toString() : null);
                    // The incident row goes into the same batch as the data rows, so both are
                    // stored together or not at all.
                    rows.addRow(incident);
                    // The issue's classification alone sets the severity, "incident" giving
                    // INCIDENT and anything else ADVISORY, whatever the service's overall status
                    // says.
                    Row row = dataRow(profile.getString("TABLE_NAME"), accountId, generationId, profile.get("MONITOR_PROFILE_ID"),
                            "incident".equalsIgnoreCase(issue.optString("classification")) ? MonitorConstants.INCIDENT : MonitorConstants.ADVISORY);
                    row.set("INCIDENT_ID", incident.get("INCIDENT_ID"));
                    serviceRows.add(row);
                }
                // A service with open issues gets one row per issue and no row for its status;
                // only a service without one gets a row from severityOf, so a missing status
                // counts as healthy.
                if (serviceRows.isEmpty()) {
                    serviceRows.add(dataRow(profile.getString("TABLE_NAME"), accountId, generationId, profile.get("MONITOR_PROFILE_ID"), severityOf(service.optString("status", null))));
                }
                // The parameter id and service are set after dataRow, so issue rows and status
                // rows are tagged alike.
                for (Row row : serviceRows) {
                    row.set("PARAMETER_ID", parameterId);
                    row.set("O365_SERVICE", profile.optString("O365_SERVICE"));
                    rows.addRow(row);
                }
            }
        }
        if (!rows.isEmpty()) {
            DataAccess.add(rows);
        }
    }

    private static Timestamp timeOf(String dateTime) {
        // Parses an ISO-8601 date-time with an offset into a Timestamp of the same instant; null
        // or empty gives null, and text without an offset makes OffsetDateTime.parse throw.
        return dateTime == null || dateTime.isEmpty() ? null : new Timestamp(OffsetDateTime.parse(dateTime).toInstant().toEpochMilli());
    }

    /** The worst severity found in the generation's rows (HEALTHY when there are none). */
    static Integer getWorstSeverity(Long generationId) throws Exception {
        // The worst severity starts at HEALTHY and only rises.
        Integer worst = MonitorConstants.HEALTHY;
        for (JSONObject profile : getProfiles(null)) {
            // INCIDENT is checked before ADVISORY, and the severity > worst test runs before the
            // count, so once an incident is found no further table is queried; e.g. an advisory in
            // the first table still lets the next tables be checked for incidents.
            for (Integer severity : new Integer[]{MonitorConstants.INCIDENT, MonitorConstants.ADVISORY}) {
                if (severity > worst && DBUtil.getCount(profile.getString("TABLE_NAME"), new Criteria(Column.getColumn(profile.getString("TABLE_NAME"), "GENERATION_ID"), generationId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(profile.getString("TABLE_NAME"), "SEVERITY"), severity, QueryConstants.EQUAL))) > 0) {
                    worst = severity;
                }
            }
        }
        return worst;
    }

    /** The tenant's overall state (STATUS) and last read time, from the generation. */
    public static void updateOverviewTable(Long accountId, Timestamp generationTime, Long generationId) throws Exception {
        Integer worst = getWorstSeverity(generationId);
        DataObject config = DataAccess.get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        // With no configuration row nothing is written, and no row is created.
        if (!config.isEmpty()) {
            Row row = config.getFirstRow("O365MonitorTenantConfiguration");
            row.set("STATUS", worst.equals(MonitorConstants.INCIDENT) ? "INCIDENT" : worst.equals(MonitorConstants.ADVISORY) ? "ADVISORY" : "HEALTHY");
            // LAST_READ_TIME is the caller's generation time, not the time of this update.
            row.set("LAST_READ_TIME", generationTime);
            config.updateRow(row);
            DataAccess.update(config);
        }
    }

    /** When the tenant keeps DELETE_THRESHOLD days only, older generations' rows (only healthy ones, with DELETE_ONLY_HEALTHY) go. */
    public static void deleteOldRecord(Long accountId) throws Exception {
        DataObject config = DataAccess.get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        // The flag is read through its text form, so only text equal to "true" in any case turns
        // deletion on; a null value reads as "null", which is false.
        if (config.isEmpty() || !Boolean.parseBoolean(String.valueOf(config.getFirstValue("O365MonitorTenantConfiguration", "DELETE_OLD_RECORD")))) {
            return;
        }
        // The cutoff is now minus days times 86,400,000 ms; e.g. 30 days removes generations older
        // than 2,592,000,000 ms before now.
        long days = Long.parseLong(String.valueOf(config.getFirstValue("O365MonitorTenantConfiguration", "DELETE_THRESHOLD")));
        boolean onlyHealthy = Boolean.parseBoolean(String.valueOf(config.getFirstValue("O365MonitorTenantConfiguration", "DELETE_ONLY_HEALTHY")));
        Criteria old = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), new Timestamp(System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L), QueryConstants.LESS_THAN));
        List<Object> generationIds = DBUtil.getColumnValuesAsArray("O365MonitorGenerationDetails", "GENERATION_ID", old);
        // With no old generation there is nothing to delete in any table.
        if (generationIds.isEmpty()) {
            return;
        }
        for (JSONObject profile : getProfiles(null)) {
            String table = profile.getString("TABLE_NAME");
            // Every profile's base table is cleaned with the same IN list of old generation ids,
            // whether or not it holds rows for them.
            Criteria rows = new Criteria(Column.getColumn(table, "GENERATION_ID"), generationIds.toArray(), QueryConstants.IN);
            DataAccess.delete(onlyHealthy ? rows.and(new Criteria(Column.getColumn(table, "SEVERITY"), MonitorConstants.HEALTHY, QueryConstants.EQUAL)) : rows);
        }
        // Generation records are removed only when all their rows went; with DELETE_ONLY_HEALTHY
        // the advisory and incident rows stay, and so do their generation records.
        if (!onlyHealthy) {
            DataAccess.delete(old);
        }
    }

    /** Mails the account's monitors whose alert is on (ALERT_ENABLED) when the generation holds an incident of theirs. */
    public static void sendRealTimeAlert(Long accountId, Long generationId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
        query.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
        query.addSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
        query.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("O365MonitorProfileAlertSettings", "ALERT_ENABLED"), true, QueryConstants.EQUAL)));
        DataObject monitors = DataAccess.get(query);
        // Profile ids are mapped to base tables once, instead of once for each monitor.
        HashMap<Long, String> profileTables = new HashMap<>();
        for (JSONObject profile : getProfiles(null)) {
            profileTables.put(profile.getLong("MONITOR_PROFILE_ID"), profile.getString("TABLE_NAME"));
        }
        for (Iterator it = monitors.getRows("O365MonitorReportProfiles"); it.hasNext(); ) {
            Row monitor = (Row) it.next();
            // A monitor whose profile has no base table gets null here and is skipped by the check
            // below.
            String table = profileTables.get((Long) monitor.get("MONITOR_PROFILE_ID"));
            // Data rows carry PARAMETER_ID, so counting by the profile's parameters limits the
            // check to this monitor's own rows.
            List<Object> parameterIds = DBUtil.getColumnValuesAsArray("O365MonitorProfileVsParameters", "PARAMETER_ID",
                    new Criteria(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), monitor.get("MONITOR_PROFILE_ID"), QueryConstants.EQUAL));
            // A monitor is mailed only when this generation has at least one INCIDENT row for its
            // parameters; advisories never raise a real-time alert.
            if (table == null || parameterIds.isEmpty() || DBUtil.getCount(table, new Criteria(Column.getColumn(table, "GENERATION_ID"), generationId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(table, "PARAMETER_ID"), parameterIds.toArray(), QueryConstants.IN))
                    .and(new Criteria(Column.getColumn(table, "SEVERITY"), MonitorConstants.INCIDENT, QueryConstants.EQUAL))) == 0) {
                continue;
            }
            try {
                // Mail content comes from the monitoring template for this monitor and its
                // creator; a null result sends nothing.
                JSONArray mails = NotificationTemplateHandler.getConfiguredMailProperties("MONITORING", (Long) monitor.get("MONITOR_REPORT_PROFILE_ID"), (Long) monitor.get("CREATED_BY"), null);
                for (int i = 0; mails != null && i < mails.length(); i++) {
                    AlertMailer.getInstance().addMail(mails.getJSONObject(i));
                }
            } catch (Exception e) {
                // A failure for one monitor is logged and the loop goes on to the rest.
                logger.log(Level.INFO, "Monitor alert of " + monitor.get("MONITOR_REPORT_PROFILE_ID") + " not sent", e);
            }
        }
    }
}
