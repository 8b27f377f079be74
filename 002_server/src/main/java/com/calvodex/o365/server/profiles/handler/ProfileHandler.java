/*
 * Manages report profiles (audit, alert and content search) that are stored in persistence tables,
 * and supports the collection runs behind them. Create, edit, enable, disable and delete work on a
 * profile row together with its schedule, rules, threshold settings, alert settings, actions,
 * targets, callers, custom views and LHS menu row. The read side lists profiles page by page,
 * filters them by permission and license, and builds JSON models for categories, actions, macros,
 * UI components and target pickers. For audit collection, processGenerationSource chooses a
 * REST-API or cmdlet source profile and a start time. addProfileExecutionDetails,
 * updateNextStartDate and updateAuditStatus then record that run. Shared static state is the
 * tableColumns map parsed from columnDetails, the tableMap cache of per-table attribute maps, and
 * one ProfilesTaskPool thread that the queue methods start or replace when needed.
 */
package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.SimpleTimeZone;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.powershell.NativeException;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.RuleUtil;
import java.sql.SQLException;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.profiles.ReportProfileType;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.db.DBColumn;
import org.json.JSONException;
import com.google.gson.JsonObject;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Operator;
import java.util.Collection;

/**
 * Every field and method here is static, so the class holds shared helpers and process-wide caches
 * rather than per-request state. Callers pass request data in and read results back through the
 * JSONObject arguments they supply.
 */
public class ProfileHandler {

    /**
     * JSON text keyed by target type (MAILBOX, USERS, GROUPS). Each entry maps a logical name such
     * as USER_NAME or UPN to the real column of that target's table. BASE_TABLE names the report
     * that getAccountUsers and getMailboxes look up in O365Reports to find the latest generation.
     * The text is parsed into tableColumns once, in the static block.
     */
    public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"UPN\":\"MAILBOX_UPN\",\"BASE_TABLE\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\" },\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\" },\"GROUPS\":{\"DISPLAY_NAME\":\"DISPLAY_NAME\",\"EMAIL_ADDRESS\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_GROUPS\",\"GROUP_TYPE\":\"GROUP_TYPE\" } }";
    /**
     * PROFILE_ID of the O365ProfileDetails row named ALL_ALERT, resolved once in the static block.
     * It stays null if that lookup throws, because the exception is only logged.
     */
    public static Long allAlertProfileId = null;
    /**
     * Parsed form of columnDetails. getAccountUsers and getMailboxes call getJSONObject on it with
     * the request's TARGET_TYPE, which throws a JSONException for any key other than MAILBOX,
     * USERS or GROUPS. Those methods catch and log it, so the caller gets back an empty data
     * model.
     */
    static JSONObject tableColumns = null;
    private static final Logger logger = Logger.getLogger("O365Logger");
    public static ArrayList deprecatedProfiles = null;
    public static HashMap<Long, JSONObject> deprecationProfileDetails = null;
    /**
     * Cache filled by getColumnAttributeForTable and keyed by lower-cased table name, so the
     * database is read only once per table. Nothing in this class removes entries, and callers
     * receive the cached JSONObject itself, so a change one caller makes to it is seen by every
     * later caller. getColumnAttributeMap declares a local variable of the same name that shadows
     * this field.
     */
    private static JSONObject tableMap = new JSONObject();


    /**
     * Returns the PROFILE_ID (the system profile) that a REPORT_PROFILE_ID was built from. If no
     * row matches, either getFirstRow or the r.get call that follows throws. Every exception is
     * logged and swallowed, so the result is null in that case and also on any database failure.
     */
    public static Long getProfileId(final Long reportProfileId) {
        Long profileId = null;
        try {
            final Row r = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL)).getFirstRow("O365ReportProfiles");
            profileId = (Long) r.get("PROFILE_ID");
        } catch (final Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return profileId;
    }

    /**
     * Reverse lookup from a system PROFILE_ID to a report profile id. On no match or any failure
     * the result is 0, not null, so callers must test for 0. If several report profiles share the
     * PROFILE_ID, only the id in the first returned row comes back.
     */
    public static Long getReportProfileId(final Long profileId) {
        Long reportProfileId = 0l;
        try {
            final Row r = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getFirstRow("O365ReportProfiles");
            reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
        } catch (final Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return reportProfileId;
    }

    /**
     * Convenience overload that resolves labels with the default resource bundle.
     */
    public static void getProfiles(final JSONObject profiles) throws Exception {
        getProfiles(profiles, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Fills profiles with one page of report profiles under PROFILES and paging data under
     * NAVIGATION. Filters are read from optional keys of the same object: IS_ALERT, PROFILE_TYPE,
     * O365_ACCOUNT_ID, USER_ID, O365_SERVICE, PROFILE_ID, ENABLED, SEARCH_PROFILE_NAME,
     * EMAIL_ALERT_NOTIFICATION and SORT_COLUMN. Rows come from one joined query. Each row then
     * becomes a JSON object that combines report-profile columns, translated system-profile
     * columns and derived flags such as DISABLED, IS_DEPRECATED and ACTIONS_NOT_ALLOWED.
     */
    public static void getProfiles(final JSONObject profiles, ADSResourceBundle rb) throws Exception {

        final HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        // Left join on PROFILE_ID gives each report profile its O365ProfileDetails row. That row
        // later supplies the translated display names and the deprecation status.
        Join profileJoin = new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"}, Join.LEFT_JOIN);
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        query.addJoin(profileJoin);

        if (profiles.optBoolean("IS_ALERT")) {
            query.addJoin(new Join("O365ReportProfiles", "O365AlertProfileSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID", "O365AlertProfileSettings_REPORT_PROFILE_ID"));
            query.addSelectColumn(Column.getColumn("O365AlertProfileSettings", "EMAIL_ALERT"));
        }

        List<String> columnsList = new ArrayList<>();

        // Selects every O365ReportProfiles column under its own name and records the names. A
        // column that O365ProfileDetails has too then gets a "1" suffix in the next loop. For
        // example, the details table's PROFILE_ID, which both tables have because of the join, is
        // selected as PROFILE_ID1.
        for(String column : (List<String>) (List) new Row("O365ReportProfiles").getColumns()){
            query.addSelectColumn(Column.getColumn("O365ReportProfiles", column, column));
            columnsList.add(column);
        }
        for(String column : (List<String>) (List) new Row("O365ProfileDetails").getColumns()){
            if(!columnsList.contains(column)){
                query.addSelectColumn(Column.getColumn("O365ProfileDetails", column));
            }
            else{
                query.addSelectColumn(Column.getColumn("O365ProfileDetails", column, column +"1"));
            }
        }

        JSONArray profileArray = new JSONArray();
        // Profile type defaults to ALERT_PROFILE when IS_ALERT is true and to AUDIT_PROFILE
        // otherwise, unless PROFILE_TYPE is given. Temporary profiles (IS_TEMPORARY true) are
        // always excluded from the listing.
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), profiles.optLong("PROFILE_TYPE", (profiles.optBoolean("IS_ALERT") ? ProfileConstants.ALERT_PROFILE : ProfileConstants.AUDIT_PROFILE)), QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "IS_TEMPORARY"), false, QueryConstants.EQUAL));
        // With no NAVIGATION supplied, the request is treated as the first page of 25 records.
        JSONObject navigation = (profiles.has("NAVIGATION")) ? profiles.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");

        if (profiles.has("O365_ACCOUNT_ID")) {
            Long accId = profiles.getLong("O365_ACCOUNT_ID");
            Criteria crit = new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            c = c.and(crit);

            // Non-default admins see two groups of profiles. One is the profiles they created
            // (CREATED_BY equals USER_ID). The other is profiles that are both delegated to them
            // and among the shared LHS menu entries (USER_ID null). The resulting criterion is (id
            // IN delegated AND id IN shared menu ids) OR createdBy. This branch needs USER_ID in
            // profiles, since getLong throws without it.
            if (!authObject.isDefaultAdmin) {
                SelectQuery defaultProfilesQuery = new SelectQueryImpl(Table.getTable("O365ProfileLHSPanelMenus"));
                defaultProfilesQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","USER_ID"),null,QueryConstants.EQUAL));
                defaultProfilesQuery.addSelectColumn(Column.getColumn("O365ProfileLHSPanelMenus","REPORT_PROFILE_ID"));
                DerivedColumn defaultReportProfileIds = new DerivedColumn("DEFAULT_REPORT_PROFILE_IDS",defaultProfilesQuery);


                Criteria createdCriteria = new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"),profiles.getLong("USER_ID"),QueryConstants.EQUAL);
                Criteria userSpecified = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),(authObject.getDelegatedReportProfile()).toArray(),QueryConstants.IN);
                userSpecified = userSpecified.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),defaultReportProfileIds,QueryConstants.IN));
                userSpecified = userSpecified.or(createdCriteria);

                c = c.and(userSpecified);
            }
        }
        LicenseManager.getInstance();
        // When the license does not allow all services, and the AUDIT module lists specific
        // services without "ALL", only profiles of those licensed services are listed.
        if (!LicenseManager.allowAllServices) {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
            if (moduleVsServices.containsKey("AUDIT") && !moduleVsServices.get("AUDIT").contains("ALL")) {
                c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), QueryConstants.IN));
            }
        }
        c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"),1,QueryConstants.NOT_EQUAL));

        if (profiles.has("O365_SERVICE")) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), profiles.optString("O365_SERVICE"), QueryConstants.EQUAL));
        }
        if (profiles.has("PROFILE_ID")) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profiles.optLong("PROFILE_ID"), QueryConstants.EQUAL));
        }
        if (profiles.has("ENABLED")) {
            c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), profiles.optBoolean("ENABLED"), QueryConstants.EQUAL));
        }
        if (profiles.has("SEARCH_PROFILE_NAME")) {
            Object name = profiles.opt("SEARCH_PROFILE_NAME");
            // The search text goes through DBUtil.encodeForSQL first. It is then matched with
            // CONTAINS and the case-sensitivity flag off, so "mail" finds "Mailbox Audit".
            name = DBUtil.encodeForSQL((String) name);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), name, QueryConstants.CONTAINS, false));
        }
        // This filter uses O365AlertProfileSettings, which is joined only when IS_ALERT is true. A
        // false request also matches null, so profiles whose left join found no settings row count
        // as not notifying.
        if (profiles.has("EMAIL_ALERT_NOTIFICATION")) {
            if (profiles.optBoolean("EMAIL_ALERT_NOTIFICATION")) {
                c = c.and(new Criteria(Column.getColumn("O365AlertProfileSettings", "EMAIL_ALERT"), true, QueryConstants.EQUAL));
            } else {
                Criteria crit = new Criteria(Column.getColumn("O365AlertProfileSettings", "EMAIL_ALERT"), false, QueryConstants.EQUAL);
                crit = crit.or(new Criteria(Column.getColumn("O365AlertProfileSettings", "EMAIL_ALERT"), null, QueryConstants.EQUAL));
                c = c.and(crit);
            }
        }

        query.setCriteria(c);

        // The count runs with the full criteria but before the range and sort are applied, so
        // totalCount is the total across all pages, not the size of one page.
        final int totalCount = DBUtil.getQueryResultCount(query);
        int startCount = 1;
        // RECORDS_PER_PAGE divides the total here, so a value of 0 raises an ArithmeticException
        // that propagates to the caller.
        final int recPerPage = (navigation.has("RECORDS_PER_PAGE")) ? navigation.getInt("RECORDS_PER_PAGE") : 25;
        final int maxPageNav = totalCount / recPerPage;
        int pageNav = (navigation.has("PAGE_NAVIGATION")) ? navigation.getInt("PAGE_NAVIGATION") : 1;
        // A page past the end, or -1 meaning the last page, is clamped to the last non-empty page.
        // Example: 60 rows at 25 per page gives maxPageNav 2. Because 60 % 25 = 10, a request for
        // page 5 becomes page 3. An exact multiple, such as 50 rows, stays at page 2.
        if (pageNav == -1 || pageNav > maxPageNav) {
            pageNav = ((totalCount % recPerPage) == 0) ? maxPageNav : (maxPageNav + 1);
        }
        // With zero rows the clamp above yields page 0, and this line turns it back into page 1.
        pageNav = ((pageNav == 0) ? 1 : pageNav);
        // Start row is 1-based. For page 3 at 25 per page, 1 + 75 - 25 = 51, so the range covers
        // rows 51 onward. With no rows, startCount is 0 so the reported START_COUNT is 0.
        startCount = ((totalCount == 0) ? 0 : (1 + ((recPerPage * pageNav) - recPerPage)));
        query.setRange(new Range(startCount, recPerPage));

        // SORT_COLUMN supplies TABLE_NAME, COLUMN_NAME and IS_ASCENDING; otherwise the newest
        // modified profiles come first. REPORT_PROFILE_ID ascending is always appended, so rows
        // with equal primary sort values keep a fixed order and pages do not overlap.
        if (profiles.has("SORT_COLUMN")) {
            JSONObject sortColumn = profiles.getJSONObject("SORT_COLUMN");
            query.addSortColumn(new SortColumn(Column.getColumn(sortColumn.optString("TABLE_NAME", null), sortColumn.optString("COLUMN_NAME", null)), sortColumn.optBoolean("IS_ASCENDING")));
        } else {
            query.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles", "MODIFIED_TIME"), false));
        }
        query.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), true));

        DataObject reportprofiles = CommonUtil.getPersistence().get(query);

        reportprofiles.sortRows("O365ReportProfiles");

        // Dates are formatted in the time zone of USER_ID, falling back to the default admin's
        // settings when USER_ID is absent.
        final SimpleDateFormat format = TimeZoneHandler.getSimpleDateFormat(profiles.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()));
        int endCount = 0;
        Row r;
        Iterator<Row> it =reportprofiles.getRows("O365ReportProfiles");
        while (it.hasNext()) {
            r = it.next();
            final List<String> columns = r.getColumns();
            final JSONObject profile = new JSONObject();
            for (final String column : columns) {
                // Only MODIFIED_TIME is formatted as a date string. Every other column is copied
                // raw, so CREATED_TIME stays a Timestamp object.
                if (column.equals("MODIFIED_TIME")) {
                    profile.put(column, format.format(r.get(column)));
                } else {
                    profile.put(column, r.get(column));
                }
                // ENABLED is also exposed as its inverse, DISABLED, for the client.
                if(column.equalsIgnoreCase("ENABLED")) {
                    profile.put("DISABLED",!((Boolean) r.get(column)));
                }
                // For a delegated user without the super-admin role on the requested account,
                // ACTIONS_NOT_ALLOWED is true when another user created the profile. This path
                // needs O365_ACCOUNT_ID in profiles for non-default admins, or getLong throws.
                if(column.equalsIgnoreCase("CREATED_BY") && (!authObject.isDefaultAdmin) && !authObject.getAccountVTsWithSuperAdminRole().containsKey(profiles.getLong("O365_ACCOUNT_ID"))) {
                    profile.put("ACTIONS_NOT_ALLOWED",!(r.get(column).equals(profiles.getLong("USER_ID"))));
                }
            }
            Long reportProfileId = (Long)r.get("REPORT_PROFILE_ID");
            // Reuses c to find, within the same DataObject, the details row that belongs to this
            // profile's PROFILE_ID. r now points at that details row instead of the report profile
            // row.
            c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL);
            r = reportprofiles.getRow("O365ProfileDetails", c);
            final List<String> auditDetails = r.getColumns();
            for (final String column : auditDetails) {
                // DESCRIPTION is skipped, so a DESCRIPTION already copied from the report profile
                // row is kept. Any other column name both tables share is overwritten with the
                // details value. The three display-name columns hold resource keys and are
                // translated through rb.
                if(!column.equalsIgnoreCase("description")) {
                    if(column.equals("SERVICE_DISPLAY_NAME") || column.equals("DISPLAY_NAME") || column.equals("CATEGORY_DISPLAY_NAME"))
                    {
                        profile.put(column, rb.getString((String) r.get(column)));
                    }
                    else if(column.equalsIgnoreCase("DEPRECATION_STATUS")){
                        profile.put("IS_DEPRECATED",((Integer)(r.get(column))) != 0 );
                    }
                    else{
                        profile.put(column, r.get(column));
                    }
                }
            }

            // For deprecated profiles, the message key comes from
            // EXTENDED_PROPERTIES.DEPRECATION_MESSAGE, or the default deprecation key when it is
            // absent, and is resolved through rb. A null EXTENDED_PROPERTIES was never put into
            // the JSON, so optString falls back to "{}". The raw EXTENDED_PROPERTIES is then
            // removed from the output.
            boolean isDeprecated = profile.getBoolean("IS_DEPRECATED");
            if(isDeprecated){
                JSONObject extendedProperties = new JSONObject(profile.optString("EXTENDED_PROPERTIES", "{}"));
                profile.put("DEPRECATION_MESSAGE", rb.getString(extendedProperties != null ? extendedProperties.optString("DEPRECATION_MESSAGE","o365.admin.audit.profile_deprecation") : "o365.admin.audit.profile_deprecation"));
                profile.remove("EXTENDED_PROPERTIES");
            }
            if (profiles.optBoolean("IS_ALERT")) {
                // Finds the alert settings row through the aliased column. A missing row, or a
                // null or false EMAIL_ALERT, gives "Disabled".
                Row ar = reportprofiles.getRow("O365AlertProfileSettings", new Criteria(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID", "O365AlertProfileSettings_REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
                if (ar != null && ar.get("EMAIL_ALERT") != null && Boolean.parseBoolean(ar.get("EMAIL_ALERT").toString())) {
                    profile.put("EMAIL_ALERT_STATUS", "Enabled");
                } else {
                    profile.put("EMAIL_ALERT_STATUS", "Disabled");
                }
            }
            profileArray.put(profile);
            endCount++;
        }
        profiles.put("PROFILES", profileArray);
        navigation.put("START_COUNT", startCount);
        // END_COUNT is the last row number shown: start 51 with 10 rows returned gives 51 + 10 - 1
        // = 60. An empty page reports 0.
        navigation.put("END_COUNT", (endCount != 0) ? (startCount + endCount - 1) : endCount);
        navigation.put("TOTAL_COUNT", totalCount);
        navigation.put("PAGE_NAVIGATION", pageNav);
        profiles.put("NAVIGATION", navigation);
    }

    /**
     * Copies every non-null column of the profile's O365ProfileDetails row into auditProps. When
     * the row is missing or the read fails, auditProps is left unchanged and the error is only
     * logged.
     */
    public static void getProfileClassification(final Long profileId, final JSONObject auditProps) {
        final Criteria c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
        try {
            final DataObject auditDetails = CommonUtil.getPersistence().get("O365ProfileDetails", c);
            if (!auditDetails.isEmpty()) {
                final Row r = auditDetails.getFirstRow("O365ProfileDetails");
                final List<String> columns = r.getColumns();
                for (final String column : columns) {
                    if (r.get(column) != null) {
                        auditProps.put(column, r.get(column));
                    }
                }
            }
        } catch (final Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Worker thread behind the two queue methods. Its Thread.State is checked there, and a new
     * instance replaces it once it has terminated, because a Java Thread cannot be started twice.
     */
    private static ProfilesTaskPool profileThreadPool;

    static {
        // Runs once at class load, in order: parse tableColumns, create the task pool, resolve
        // allAlertProfileId. If the last step throws, the first two are already set and the
        // exception is only logged.
        try {
            tableColumns = new JSONObject(ProfileHandler.columnDetails);
            profileThreadPool = new ProfilesTaskPool();
            allAlertProfileId = getProfileId("ALL_ALERT");
        } catch (final Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    /**
     * Queues a REST-API profile run and makes sure the worker runs. Because the method is
     * synchronized, the state check and any start or replacement of the pool cannot interleave
     * with another call to this method or to addProfileToQueue. A pool in the BLOCKED state
     * matches no branch, so the item is not queued.
     */
    public static synchronized void addRestAPIProfileToQueue(JSONObject auditProps){
        try {
            // A NEW thread gets the item queued before start(), so the work is already waiting
            // when the thread begins.
            if (ProfileHandler.profileThreadPool.getState() == Thread.State.NEW) {
                ProfileHandler.profileThreadPool.addRestProfileToQueue(auditProps);
                ProfileHandler.profileThreadPool.start();
            } else if (ProfileHandler.profileThreadPool.getState() == Thread.State.RUNNABLE || ProfileHandler.profileThreadPool.getState() == Thread.State.WAITING || ProfileHandler.profileThreadPool.getState() == Thread.State.TIMED_WAITING) {
                ProfileHandler.profileThreadPool.addRestProfileToQueue(auditProps);
            } else if (ProfileHandler.profileThreadPool.getState() == Thread.State.TERMINATED) {
                ProfileHandler.profileThreadPool = new ProfilesTaskPool();
                ProfileHandler.profileThreadPool.addRestProfileToQueue(auditProps);
                ProfileHandler.profileThreadPool.start();
            }
        } catch (final Exception te) {
            logger.log(Level.INFO,te.getMessage(),te);
        }
    }

    /**
     * Same start-or-replace handling as addRestAPIProfileToQueue, but it calls the pool's
     * addProfileToQueue. In every branch the item is queued before start() is called, and a
     * terminated pool is replaced with a new instance.
     */
    public static synchronized void addProfileToQueue(final JSONObject auditProps) {

        try {
            if (ProfileHandler.profileThreadPool.getState() == Thread.State.NEW) {
                ProfileHandler.profileThreadPool.addProfileToQueue(auditProps);
                ProfileHandler.profileThreadPool.start();
            } else if (ProfileHandler.profileThreadPool.getState() == Thread.State.RUNNABLE || ProfileHandler.profileThreadPool.getState() == Thread.State.WAITING || ProfileHandler.profileThreadPool.getState() == Thread.State.TIMED_WAITING) {
                ProfileHandler.profileThreadPool.addProfileToQueue(auditProps);
            } else if (ProfileHandler.profileThreadPool.getState() == Thread.State.TERMINATED) {
                ProfileHandler.profileThreadPool = new ProfilesTaskPool();
                ProfileHandler.profileThreadPool.addProfileToQueue(auditProps);
                ProfileHandler.profileThreadPool.start();
            }
        } catch (final Exception te) {
            logger.log(Level.INFO,te.getMessage(),te);
        }
    }

    /**
     * Looks up the parent profiles of the given profile and, based on their source type and
     * the last successful execution times, picks the profile to run and its next start time.
     * The chosen profile id, its child profiles, next start time and source type are written
     * back into auditProps.
     * @param auditProps
     * @throws Exception
     */
    public static void processGenerationSource(JSONObject auditProps) throws Exception {
        // Only PROFILE_ID and O365_ACCOUNT_ID are required. Missing IS_CMDLET_ONLY or
        // IS_MGMT_API_ONLY flags read as false.
        Long profileId = auditProps.getLong("PROFILE_ID");
        Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
        Boolean isCmdletOnly = auditProps.optBoolean("IS_CMDLET_ONLY");
        Boolean isMgmtApiOnly = auditProps.optBoolean("IS_MGMT_API_ONLY");


        // The map holds this profile's parents with all their children, plus this profile's own
        // children if it is a parent (see getParentChildMap).
        HashMap<java.lang.Long, HashSet<java.lang.Long>> parentChildMap = getParentChildMap(profileId);

        Criteria criteria = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), parentChildMap.keySet().toArray(), QueryConstants.IN);
        criteria = DBUtil.orCriteria(criteria, new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL));

        for(Long parentProfileId : parentChildMap.keySet()) {
            criteria = DBUtil.orCriteria(criteria, new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), parentChildMap.get(parentProfileId).toArray(), QueryConstants.IN));
        }


        DataObject profileDetails = CommonUtil.getPersistenceLite().get("O365ProfileDetails", criteria);


        //constructing next start time for each profile id.
        HashMap<Long, Long> profileGenerationDetails = new HashMap<>();
        Connection con = null;
        DataSet ds = null;
        try {
            // Gets the latest recorded NEXT_START_TIME per profile for the same set of ids. It
            // counts only successful runs of this account that have a NEXT_START_TIME, grouped by
            // PROFILE_ID so each profile yields one MAX value.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
            Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"),
                    parentChildMap.keySet().toArray(), QueryConstants.IN);
            c = DBUtil.orCriteria(c,
                    new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"),
                            profileId, QueryConstants.EQUAL));
            for (Long parentProfileId : parentChildMap.keySet()) {
                c = DBUtil.orCriteria(c,
                        new Criteria(
                                Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"),
                                parentChildMap.get(parentProfileId).toArray(), QueryConstants.IN));
            }

            // SUCCESS is matched with the case-sensitivity flag off, so a status stored in any
            // letter case qualifies.
            c = DBUtil.andCriteria(c,
                    new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"),
                            "SUCCESS", QueryConstants.EQUAL, false));

            c = DBUtil.andCriteria(c,
                    new Criteria(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), null, QueryConstants.NOT_EQUAL));

            c = DBUtil.andCriteria(c,
                    new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"),
                            accountId, QueryConstants.EQUAL));
            selectQuery.setCriteria(c);
            Column column = Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME")
                    .maximum();
            column.setColumnAlias("MAX_START_TIME");
            selectQuery.addSelectColumn(column);
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"));

            List groupByColumn = new ArrayList<>();
            groupByColumn.add(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"));
            selectQuery.setGroupByClause(new GroupByClause(groupByColumn));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            con = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery, con);
            // next start time is never older than 90 days
            Long minimumGenTime = System.currentTimeMillis() - 7776000000L;
            // Each maximum is raised to at least 90 days before now. Example: if a profile's
            // newest next start time is 120 days old, the run resumes from 90 days ago. A recent
            // value is kept as is.
            while (ds.next()) {
                Long startTime = (Long) ds.getValue("MAX_START_TIME");
                startTime = startTime > minimumGenTime ? startTime : minimumGenTime;
                Long currentProfileId = (Long) ds.getValue("PROFILE_ID");
                profileGenerationDetails.put(currentProfileId, startTime);
            }
        } catch (Exception e) {
            // A failure here leaves profileGenerationDetails partly or fully empty. The selection
            // below then treats the affected profiles as having no history and uses the default
            // start time.
            e.printStackTrace();
        }finally {
            DBUtil.safeClose(con, ds);
        }


        Long targetProfileId = null;
        Long targetNextStartTime = null;
        // Profiles with no usable history start 24 hours (86400000 ms) before now.
        Long defaultNextStartTime = System.currentTimeMillis() - 86400000L;

        // Only parents that list this profile as a child are considered. A parent whose source
        // type is the cmdlet type becomes cmdletSourceProfileId; any other source type becomes
        // restAPISourceProfileId. If two parents have the same kind, the one iterated last in the
        // HashMap wins.
        if(!parentChildMap.isEmpty()) {
            Long restAPISourceProfileId = null;
            Long cmdletSourceProfileId = null;
            for (Long parentProfileId : parentChildMap.keySet()) {
                if (parentChildMap.get(parentProfileId).contains(profileId)) {
                    Row row = profileDetails.getRow("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), parentProfileId, QueryConstants.EQUAL));
                    if (Integer.parseInt(row.get("PROFILE_SOURCE_TYPE").toString()) == AuditLogSourceType.AUDIT_POWERSHELL_SOURCE.getId()) {
                        cmdletSourceProfileId = (Long) row.get("PROFILE_ID");
                    } else {
                        restAPISourceProfileId = (Long) row.get("PROFILE_ID");
                    }
                }
            }

            // Without a cmdlet-type parent, the profile itself serves as the cmdlet source.
            if(cmdletSourceProfileId == null) {
                cmdletSourceProfileId = profileId;
            }

            logger.log(Level.INFO,"processGenerationSource for profileId "+profileId+" and accountId "+accountId+" :: restAPISourceProfileId - "+restAPISourceProfileId+" ::  cmdletSourceProfileId - "+ cmdletSourceProfileId );



            if (restAPISourceProfileId != null) {
                Long nextStartTime = null;
                Long restAPISourceNextStartTime = null;
                if(profileGenerationDetails.containsKey(restAPISourceProfileId)){
                    restAPISourceNextStartTime = profileGenerationDetails.get(restAPISourceProfileId);
                }
                Long cmdletSourceNextStartTime = null;
                for(Long currentProfileId : parentChildMap.get(restAPISourceProfileId)) {
                    if(profileGenerationDetails.containsKey(currentProfileId)){
                        Long currentNextStartTime = profileGenerationDetails.get(currentProfileId);
                        if(cmdletSourceNextStartTime == null || cmdletSourceNextStartTime >currentNextStartTime){
                            cmdletSourceNextStartTime = currentNextStartTime;
                        }
                    }
                }

                if(restAPISourceNextStartTime != null && cmdletSourceNextStartTime!= null) {
                    nextStartTime = Math.max(restAPISourceNextStartTime, cmdletSourceNextStartTime);
                }
                else if(restAPISourceNextStartTime != null) {
                    nextStartTime = restAPISourceNextStartTime;
                } else if(cmdletSourceNextStartTime != null) {
                    nextStartTime = cmdletSourceNextStartTime;
                }

                if(nextStartTime == null && profileGenerationDetails.containsKey(cmdletSourceProfileId)) {
                    nextStartTime = profileGenerationDetails.get(cmdletSourceProfileId);
                }

                // Seven days in milliseconds, used to decide whether the REST-API source may still
                // be used.
                long sevenDays = 7 * 24 * 60 * 60 * 1000L;


                // The REST-API parent is chosen when IS_MGMT_API_ONLY is set. It is also chosen
                // when all three hold: the resume point is unknown or less than seven days old,
                // IS_CMDLET_ONLY is not set, and isMgmtAPISupported passes. Example: a resume
                // point 8 days old sends the run to the cmdlet source unless IS_MGMT_API_ONLY is
                // true. Short-circuit evaluation means the token check in isMgmtAPISupported runs
                // only when the earlier conditions leave the choice open.
                if (
                        (isMgmtApiOnly) ||
                        (!(nextStartTime != null && (System.currentTimeMillis() - nextStartTime) >= sevenDays) &&
                            !(isCmdletOnly) &&
                            isMgmtAPISupported(accountId))
                        )
                {
                    targetProfileId = restAPISourceProfileId;
                }
                else {
                    targetProfileId = cmdletSourceProfileId;
                }
                // The same start time applies whichever source is chosen. With no history, it
                // falls back to 24 hours back.
                targetNextStartTime = nextStartTime == null ? defaultNextStartTime : nextStartTime;
            }
            else {
                // No REST-API parent: the cmdlet source (a cmdlet parent, or the profile itself)
                // runs from its own history or the default start time.
                targetProfileId = cmdletSourceProfileId;
                targetNextStartTime = profileGenerationDetails.containsKey(targetProfileId) ?
                        profileGenerationDetails.get(targetProfileId) : defaultNextStartTime;
            }
        }
        else {
            // The profile has no parent-child links, so it runs by itself.
            targetProfileId = profileId;
            targetNextStartTime = profileGenerationDetails.containsKey(targetProfileId) ?
                    profileGenerationDetails.get(targetProfileId) : defaultNextStartTime;
        }

        // The target is always the profile or a parent that was included in the profileDetails
        // query. If its details row is missing, the get on a null row throws to the caller.
        Row targetProfileRow = profileDetails.getRow("O365ProfileDetails",new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"),targetProfileId,QueryConstants.EQUAL));
        Integer targetProfileSourceType = Integer.parseInt(targetProfileRow.get("PROFILE_SOURCE_TYPE").toString());

        // PROFILE_ID in auditProps is overwritten with the chosen source profile, so later steps
        // of the run work on that profile, not the one requested. CHILD_PROFILES is added only
        // when the target is a parent, and is stored as the HashSet object.
        auditProps.put("PROFILE_ID", targetProfileId);
        if(parentChildMap.containsKey(targetProfileId)) {
            auditProps.put("CHILD_PROFILES", (Object) parentChildMap.get(targetProfileId));
        }
        auditProps.put("NEXT_START_TIME", targetNextStartTime);
        auditProps.put("PROFILE_SOURCE_TYPE", targetProfileSourceType);

        logger.log(Level.INFO,"processGenerationSource for profileId "+profileId+" and accountId "+accountId+" :: targetProfileId - "+ targetProfileId +" :: targetNextStartTime - "+(targetNextStartTime == null ? null : new Date(targetNextStartTime)) +" ::  targetProfileSourceType - "+targetProfileSourceType);
    }

    /**
     * to check if the pre-requisite to qualify for mgmt api is satisfied
     * checks condition,
     * 1. Cmdlet flow is not forced
     * 2. Azure app exists in RestAPI login state
     * 3. Acquiring Auth token successfully
     * @param accountId
     * @return true if the mgmt api flow can be used
     */
    public static boolean isMgmtAPISupported(Long accountId) {
        try {
            // FORCE_AUDIT_CMDLET defaults to "false". Boolean.valueOf gives true only for "true"
            // in any letter case.
            Boolean isCmdletOnly = Boolean.valueOf(ProductHandler.getParam("FORCE_AUDIT_CMDLET", null, null, Boolean.toString(false)));
            if (isCmdletOnly) {
                return false;
            }

            // An account without AZURE_AD_APP_STATUS passes "" to restAPIEnabled, which then
            // decides.
            JSONObject accDetail = Office365Handler.getAccountsCache(accountId);
            String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS", "");

            if (!MSRestAPIHandler.restAPIEnabled(azureADAppStatus)) {
                logger.log(Level.INFO, "Audit: application is not successfully configured. starting with cmdlet flow");
                return false;
            }

            // A token request to the environment's management endpoint is the final check. The
            // token is discarded, and only its presence matters. Any exception, inside or outside
            // this inner try, makes the method return false.
            AppCredential credentials = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
                try {
                    String token = credentials.getToken(credentials.getEnvironment().managementEndpoint());
                    return token != null;

                } catch (Exception e) {
                    logger.log(Level.INFO, "Audit: getting auth token failed for mgmt api flow. starting with cmldet flow", e);
                    return false;
                }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    /**
     * get the parent-child list of profiles associated
     * @param profileId
     * @return map of parent profile id to its child profile ids
     */
    private static HashMap<Long, HashSet<Long>> getParentChildMap(Long profileId) throws Exception {
        // Builds a map from parent profile id to its child ids, from O365ParentVsChildProfiles
        // rows related to profileId. Example: with rows P1→C1, P1→C2 and C1→X, a call for C1
        // matches P1→C1 (C1 is a child), C1→X (C1 is a parent) and P1→C2 (P1 is C1's parent). The
        // result is {P1:{C1,C2}, C1:{X}}.
        HashMap<Long, HashSet<Long>> parentChildMap = new HashMap<>();

        // Subquery listing the parents of profileId. Used as an IN target so that siblings,
        // meaning other children of those parents, are fetched in the same read.
        SelectQuery parentProfiles = new SelectQueryImpl(Table.getTable("O365ParentVsChildProfiles"));
        parentProfiles.addSelectColumn(Column.getColumn("O365ParentVsChildProfiles", "PARENT_PROFILE_ID"));
        parentProfiles.setCriteria(new Criteria(Column.getColumn("O365ParentVsChildProfiles", "CHILD_PROFILE_ID"), profileId, QueryConstants.EQUAL));
        DerivedColumn parentProfileList = new DerivedColumn("PARENT_PROFILE_LIST", parentProfiles);


        // Matches rows where profileId is the child, rows where it is the parent, and rows whose
        // parent is one of profileId's parents.
        Criteria c = new Criteria(Column.getColumn("O365ParentVsChildProfiles", "CHILD_PROFILE_ID"), profileId, QueryConstants.EQUAL);
        c = DBUtil.orCriteria(c, new Criteria(Column.getColumn("O365ParentVsChildProfiles", "PARENT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
        c = DBUtil.orCriteria(c, new Criteria(Column.getColumn("O365ParentVsChildProfiles", "PARENT_PROFILE_ID"), parentProfileList, QueryConstants.IN));

        DataObject obj = CommonUtil.getPersistenceLite().get("O365ParentVsChildProfiles", c);
        Iterator<Row> rows = obj.getRows("O365ParentVsChildProfiles");
        while (rows.hasNext()) {
            Row row = rows.next();
            Long parentProfileId = (Long) row.get("PARENT_PROFILE_ID");
            Long childProfileId = (Long) row.get("CHILD_PROFILE_ID");
            // Each parent gets one HashSet, created on first sight, so duplicate rows add the same
            // child only once.
            if (!parentChildMap.containsKey(parentProfileId)) {
                parentChildMap.put(parentProfileId, new HashSet<>());
            }
            HashSet<Long> childProfiles = parentChildMap.get(parentProfileId);
            childProfiles.add(childProfileId);
            parentChildMap.put(parentProfileId, childProfiles);
        }

        return parentChildMap;
    }

    /**
     * Sets NEXT_START_TIME, START_TIME and LAST_RUN_TIME in auditProps from this profile's run
     * history for the account. The source is the successful run with the latest NEXT_START_TIME,
     * or else the earliest non-successful run. START_TIME is a " ([DateTime]'...')" expression
     * text in UTC for use in command text. Any failure is logged and leaves the keys that were not
     * yet written unset.
     */
    public static void getExecutionStartTime(JSONObject auditProps) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
            Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "SUCCESS", QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), null, QueryConstants.NOT_EQUAL));

            selectQuery.setCriteria(c);
            // Selects all columns, ordered by NEXT_START_TIME descending and limited to one row,
            // so genRow is the latest successful run.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setRange(new Range(0, 1));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), false));

            DataObject auditGenDetail = CommonUtil.getPersistenceLite().get(selectQuery);
            Row genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
            if(genRow != null) {
                if(genRow.get("NEXT_START_TIME") != null) {
                    // Pattern with 24-hour HH, an AM/PM marker and a literal Z, formatted in a
                    // zero-offset UTC zone, so the text does not depend on the server's time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a 'Z'");
                    sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
                    // java.sql.Date only wraps the millisecond value here. SimpleDateFormat
                    // formats the full instant, so the time of day is kept.
                    java.sql.Date startDate = new java.sql.Date((Long) genRow.get("NEXT_START_TIME"));
                    auditProps.put("NEXT_START_TIME", genRow.get("NEXT_START_TIME"));
                    auditProps.put("START_TIME", " ([DateTime]'" + sdf.format(startDate) + "')");
                    // LAST_RUN_TIME is the START_TIME of the successful run. If START_TIME is null
                    // the cast result throws, and the catch block logs it after NEXT_START_TIME
                    // and START_TIME were already set.
                    auditProps.put("LAST_RUN_TIME", ((Timestamp)genRow.get("START_TIME")).getTime());

                }
            } else {
                // no successful run with a next start time; fall back to the earliest non-successful run
                selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
                c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL));
                // Fallback: the earliest run of this profile for the account that is not SUCCESS,
                // ordered by START_TIME ascending.
                c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "SUCCESS", QueryConstants.NOT_EQUAL));
                selectQuery.setCriteria(c);
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setRange(new Range(0, 1));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "START_TIME"), true));

                auditGenDetail = CommonUtil.getPersistenceLite().get(selectQuery);
                genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
                if(genRow != null) {
                    if(genRow.get("START_TIME") != null) {
                        Long startTime = ((Timestamp)genRow.get("START_TIME")).getTime();
                        // A failed run becomes the start point only if it began at least 24 hours
                        // ago. Example: one that started 3 hours ago sets only LAST_RUN_TIME,
                        // leaving NEXT_START_TIME and START_TIME unset. LAST_RUN_TIME is set in
                        // both cases.
                        if(startTime <= System.currentTimeMillis() - 86400000L) {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a 'Z'");
                            sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
                            java.sql.Date startDate = new java.sql.Date(startTime);
                            auditProps.put("NEXT_START_TIME", startTime);
                            auditProps.put("START_TIME", " ([DateTime]'" + sdf.format(startDate) + "')");
                        }
                        auditProps.put("LAST_RUN_TIME", startTime);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Inserts an O365ProfileGenerationDetails row with status "Started" and the current time, then
     * returns its AUDIT_GENERATION_ID, read back from the row after add. The id is what
     * updateNextStartDate and updateAuditStatus receive later. On failure the result is null.
     */
    public static Long addProfileExecutionDetails(JSONObject auditProps) {
        Long id = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("O365ProfileGenerationDetails");
            r.set("START_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
            r.set("AUDIT_STATUS", "Started");
            r.set("O365_ACCOUNT_ID", auditProps.get("O365_ACCOUNT_ID"));
            r.set("PROFILE_ID", auditProps.get("PROFILE_ID"));
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            id = (Long) r.get("AUDIT_GENERATION_ID");
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return id;
    }

    /**
     * Returns the newest run of a report profile that has a STATUS, as JSON. Runs inserted by
     * getReportProfileGenerationId without a STATUS are skipped until
     * updateProfileGenerationStatus fills one in. The result is null when no such run exists or on
     * error.
     */
    public static JSONObject getLastExecutedProfileGenerationDetails(Long reportProfileId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileGenerationDetails"));
            Criteria c = new Criteria(Column.getColumn("O365ReportProfileGenerationDetails", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileGenerationDetails", "STATUS"), null, QueryConstants.NOT_EQUAL));
            selectQuery.setCriteria(c);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // START_TIME descending with a one-row range selects the latest run.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfileGenerationDetails", "START_TIME"), false));
            selectQuery.setRange(new Range(0,1));
            DataObject obj =CommonUtil.getPersistenceLite().get(selectQuery);
            if(obj.isEmpty()) {
                return null;
            }

            Row lastProfileGenerationRow = obj.getFirstRow("O365ReportProfileGenerationDetails");
            return DBUtil.rowToJson(lastProfileGenerationRow);
        } catch (Exception e) {
            logger.log(Level.INFO,"updateProfileGenerationStatus",e);
            return null;
        }
    }

    /**
     * Returns the O365ProfileVsTables row flagged IS_BASE_TABLE for the profile, or null when
     * there is none or the read fails. If several rows are flagged, getRow returns one of them.
     */
    public static Row getBaseTableRow(Long profileId) {
        Row baseTableRow = null;
        try {
            Criteria c = new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsTables", "IS_BASE_TABLE"), Boolean.valueOf(true), QueryConstants.EQUAL));
            DataObject tableObj = CommonUtil.getPersistenceLite().get("O365ProfileVsTables", c);
            baseTableRow = tableObj.getRow("O365ProfileVsTables");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while getting basetable for profile id -> "+profileId,e);
        }
        return baseTableRow;
    }
    /**
     * Builds and caches the attribute map for one collection table. COLUMN_DETAILS maps column to
     * attribute, preferring MGMT_API_ATTRIB_NAME over ATTRIB_NAME; COLUMN_TYPE_DETAILS gives
     * column types; TABLE_COLUMNS lists all non-UI columns. It also holds UNIQUE_ATTRIBUTES,
     * KEY_ATTRIBUTE, EVENT_DATE_COLUMN, a JSON_TRANSFORMER and TABLE_INDEX_NAME. The result is
     * null when no rows are found or on error, and null results are not cached, so the next call
     * queries again.
     */
    public static JSONObject getColumnAttributeForTable(String tableName) {
        try {
            // Cache keys are lower-cased and the TABLE_NAME match has the case-sensitivity flag
            // off, so differently cased table names share one entry.
            if (tableMap.has(tableName.toLowerCase())) {
                return tableMap.getJSONObject(tableName.toLowerCase());
            }
            Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
            if(!ProductHandler.isESEnabled) {
                // Exclude business-hour and domain column types (NOT_IN)
                c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), new Object[]{ColumnDataType.BH_DAY_OF_WEEK.getColumnDataType(), ColumnDataType.BH_MINUTE_OF_DAY.getColumnDataType(), ColumnDataType.SENDER_DOMAIN.getColumnDataType(), ColumnDataType.RECIPIENT_DOMAIN.getColumnDataType()}, QueryConstants.NOT_IN));
            }
            List<String>tableList = new ArrayList<>();
            tableList.add("O365ProfileColumnDetails");
            tableList.add("O365AttributeDetails");
            DataObject dObj = CommonUtil.getPersistenceLite().get(tableList, c);
            if (!dObj.isEmpty()) {
                JSONObject columnDetails = new JSONObject();
                JSONObject columnTypeDetails = new JSONObject();
                ArrayList<String> uniqueAttribs = new ArrayList<>();
                ArrayList<String> tableColumns = new ArrayList<>();
                JSONObject map = new JSONObject();
                Criteria criteria = new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_UI_ONLY"), false, QueryConstants.EQUAL));
                DataObject allColumnsObj = CommonUtil.getPersistenceLite().get("O365ProfileColumnDetails", criteria);
                
                Iterator columnsIt = allColumnsObj.getRows("O365ProfileColumnDetails");
                JSONObject model = new JSONObject();
                ArrayList keyOrder = new ArrayList();
                while (columnsIt.hasNext()) {
                    Row columnRow = (Row) columnsIt.next();
                    String columnName = (String) columnRow.get("COLUMN_NAME");
                    // A COLUMN_NAME that appears more than once is processed only the first time.
                    if (!tableColumns.contains(columnName)) {
                        tableColumns.add(columnName);
                    } else {
                        continue;
                    }
                    Row attrRow = dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), columnRow.get("ATTRIB_ID"), QueryConstants.EQUAL));
                    if (attrRow == null) {
                        continue;
                    }
                    String attribName = (String) attrRow.get("ATTRIB_NAME");
                    if(attrRow.get("MGMT_API_ATTRIB_NAME") != null) {
                        attribName = (String) attrRow.get("MGMT_API_ATTRIB_NAME");
                    }
                    // Operator precedence makes this (table is O365ExchangeAdminActivity AND
                    // column is DATE) OR (column is CREATION_TIME in any table). So for
                    // O365ExchangeAdminActivity both DATE and CREATION_TIME can set
                    // EVENT_DATE_COLUMN, and whichever comes later wins.
                    if ((tableName.equalsIgnoreCase("O365ExchangeAdminActivity") && columnName.equalsIgnoreCase("DATE") || (columnName.equalsIgnoreCase("CREATION_TIME")))) {
                        map.put("EVENT_DATE_COLUMN", attribName);
                    }
                    // Every key column's attribute is added to UNIQUE_ATTRIBUTES. KEY_ATTRIBUTE
                    // keeps only the last one seen.
                    if (columnRow.get("IS_KEY_COLUMN") != null && (boolean) columnRow.get("IS_KEY_COLUMN")) {
                        uniqueAttribs.add(attribName);
                        map.put("KEY_ATTRIBUTE", attribName);
                    }
                    // Transformer models from all columns are merged into one model and key order,
                    // and a single JSONTransformer is built from them after the loop.
                    if (columnRow.get("SERVER_TRANSFORMER_MODEL") != null) {
                        String transformerModel = (String)columnRow.get("SERVER_TRANSFORMER_MODEL");
                        JSONTransformer.updateTransformerModel(attribName, transformerModel, model, keyOrder);
                    }
                    columnDetails.put(columnName, attribName);
                    columnTypeDetails.put(columnName, columnRow.get("COLUMN_TYPE"));
                }
                JSONTransformer jsonTransformer = new JSONTransformer(model, keyOrder);
                map.put("JSON_TRANSFORMER", jsonTransformer);
                map.put("TABLE_COLUMNS", tableColumns);
                map.put("COLUMN_TYPE_DETAILS", columnTypeDetails);
                map.put("COLUMN_DETAILS", columnDetails);
                map.put("UNIQUE_ATTRIBUTES", (Object) uniqueAttribs);
                // O365ExchangeAdminActivity and O365ExchangeUserActivities are indexed under their
                // own names. Every other table shares the O365UnifiedAuditLogs index name.
                if ((tableName.equalsIgnoreCase("O365ExchangeAdminActivity") || tableName.equalsIgnoreCase("O365ExchangeUserActivities"))) {
                    map.put("TABLE_INDEX_NAME", tableName);
               
                } else {
                    map.put("TABLE_INDEX_NAME", "O365UnifiedAuditLogs");
                }
                logger.log(Level.INFO, "mgmt-audit table details for {0} : {1}", new String[]{tableName, map.toString()});
                tableMap.put(tableName.toLowerCase(), map);
                return map;
            } else {
                logger.log(Level.INFO, "data object is empty for {0}", tableName);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds TABLE_DETAILS in props: one map per gathering table of the profile, processed in
     * PRIORITY order. Unlike getColumnAttributeForTable, it covers only the profile's own columns,
     * and it takes attributes from O365ProfileVsColumns.ATTRIB_ID. EVENT_DATE_COLUMN is written to
     * props itself, so across tables the last one set wins. A null props is replaced with a new
     * object, and props is returned even after an error.
     */
    public static JSONObject getColumnAttributeMap(Long profileId, JSONObject props) {

        try {
            if (props == null) {
                props = new JSONObject();

            }
            Criteria c = new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsTables", "IS_GATHERING"), Boolean.TRUE, QueryConstants.EQUAL));
            DataObject tableObj = CommonUtil.getPersistence().get("O365ProfileVsTables", c);
            // Local map that shadows the static tableMap. Results here are not cached.
            JSONObject tableMap = new JSONObject();
            tableObj.sortRows("O365ProfileVsTables", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true)});
            if (!tableObj.isEmpty()) {
                Iterator<Row> it = tableObj.getRows("O365ProfileVsTables");
                while (it.hasNext()) {
                    Row row = it.next();
                    // For each table, selects the profile's columns of that table, leaving out
                    // UI-only columns. When ES is disabled, the same column types as in
                    // getColumnAttributeForTable are also left out.
                    c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), row.get("TABLE_NAME"), QueryConstants.EQUAL));
                    c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_UI_ONLY"), false, QueryConstants.EQUAL));  // To filter out UI asso columns
                    if(!ProductHandler.isESEnabled) {
                        // Exclude business-hour and domain column types (NOT_IN)
                        c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), new Object[]{ColumnDataType.BH_DAY_OF_WEEK.getColumnDataType(), ColumnDataType.BH_MINUTE_OF_DAY.getColumnDataType(), ColumnDataType.SENDER_DOMAIN.getColumnDataType(), ColumnDataType.RECIPIENT_DOMAIN.getColumnDataType()}, QueryConstants.NOT_IN));
                    }
                    List<String>tableList = new ArrayList<>();
                    tableList.add("O365ProfileVsColumns");
                    tableList.add("O365ProfileColumnDetails");
                    tableList.add("O365AttributeDetails");
                    DataObject dObj = CommonUtil.getPersistence().get(tableList, c);
                    if (!dObj.isEmpty()) {
                        JSONObject columnDetails = new JSONObject();
                        JSONObject columnTypeDetails = new JSONObject();
                        ArrayList<String> uniqueAttribs = new ArrayList<>();
                        ArrayList<String> tableColumns = new ArrayList<>();
                        JSONObject map = new JSONObject();
                        dObj.sortRows("O365ProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsColumns", "UNIQUE_COLUMN_INDEX"), true)});
                        Iterator<Row> columns = dObj.getRows("O365ProfileVsColumns");
                        while (columns.hasNext()) {
                            Row colR = columns.next();
                            Row r = dObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), colR.get("COLUMN_ID"), QueryConstants.EQUAL));
                            String colName = (String) r.get("COLUMN_NAME");
                            String attribName = (String) dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), colR.get("ATTRIB_ID"), QueryConstants.EQUAL)).get("ATTRIB_NAME");
                            if (!columnDetails.has(colName)) {
                                if (colR.get("UNIQUE_COLUMN") != null && (boolean) colR.get("UNIQUE_COLUMN")) {
                                    uniqueAttribs.add(attribName);
                                }
                                if (colR.get("EVENT_DATE_COLUMN") != null && (boolean) colR.get("EVENT_DATE_COLUMN")) {
                                    props.put("EVENT_DATE_COLUMN", attribName);
                                }
                                columnDetails.put(colName, attribName);
                                // KEY_ATTRIBUTE is the attribute of the column named as KEY_COLUMN
                                // in this table's O365ProfileVsTables row.
                                if (r.get("COLUMN_NAME").equals(row.get("KEY_COLUMN"))) {
                                    map.put("KEY_ATTRIBUTE", attribName);
                                }
                                columnTypeDetails.put(colName, r.get("COLUMN_TYPE"));
                            }
                        }
                        // TABLE_COLUMNS lists every non-UI column of the table, including columns
                        // the profile does not use.
                        Criteria allColCrit = DBUtil.andCriteria(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), (String) row.get("TABLE_NAME"), QueryConstants.EQUAL, false), new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_UI_ONLY"), false, QueryConstants.EQUAL));
                        DataObject allColumnsObj = CommonUtil.getPersistenceLite().get("O365ProfileColumnDetails", allColCrit);
                        
                        Iterator columnsIt = allColumnsObj.getRows("O365ProfileColumnDetails");
                        while (columnsIt.hasNext()) {
                            Row columnRow = (Row) columnsIt.next();
                            String columnName = (String) columnRow.get("COLUMN_NAME");
                            if (!tableColumns.contains(columnName)) {
                                tableColumns.add(columnName);
                            }
                        }
                        map.put("TABLE_COLUMNS", tableColumns);
                        map.put("COLUMN_TYPE_DETAILS", columnTypeDetails);
                        map.put("COLUMN_DETAILS", columnDetails);
                        map.put("UNIQUE_ATTRIBUTES", (Object) uniqueAttribs);
                        map.put("KEY_COLUMN", row.get("KEY_COLUMN"));
                        map.put("TABLE_INDEX_NAME", row.get("TABLE_INDEX_NAME"));
                        tableMap.put((String) row.get("TABLE_NAME"), map);
                    }
                }
            }
            props.put("TABLE_DETAILS", tableMap);
        } catch (Exception e) {
            logger.log(Level.INFO, "test", e);
        }
        return props;
    }

    /**
     * Finishes the generation row created by addProfileExecutionDetails. It sets NEXT_START_TIME,
     * AUDIT_STATUS, ERROR_MESSAGE and END_TIME, then writes the row back. lastEventDate is not
     * read.
     */
    public static void updateNextStartDate(Long generationId, Long eventStartDate, Long lastEventDate, JSONObject auditProps, NativeException ne, String generalErrors, boolean isStopped) throws Exception {

        boolean profileFromJson = auditProps.optBoolean("CUSTOM_GENERATION_PROFILE");
        DataObject auditGenRow = CommonUtil.getPersistenceLite().get("O365ProfileGenerationDetails", new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
        Row genRow = auditGenRow.getRow("O365ProfileGenerationDetails");
        // The resume point advances only for a run that was not stopped and has no general error.
        // A stopped run is resumed from its previous point next time.
        if (eventStartDate != null && !isStopped && generalErrors == null) {
            genRow.set("NEXT_START_TIME", eventStartDate);
        }
        // generalErrors takes precedence over the native exception's NATIVE_ERROR_MESSAGE. The
        // message is also copied to auditProps. A row already marked SUCCESS keeps that status and
        // only gains the message; any other status becomes FAILURE.
        if ((ne != null && ne.getErrorMessage() != null) || generalErrors != null) {
            // When generalErrors is null, the condition above guarantees that ne and its error
            // message are non-null here.
            String errorMessage = generalErrors != null ? generalErrors : ne.getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null);
            
            auditProps.put("NATIVE_ERROR_MESSAGE", errorMessage);
            if (genRow.get("AUDIT_STATUS") != null && "SUCCESS".equalsIgnoreCase(genRow.get("AUDIT_STATUS").toString())) {
                genRow.set("ERROR_MESSAGE", errorMessage);
            } else {
                genRow.set("AUDIT_STATUS", "FAILURE");
                genRow.set("ERROR_MESSAGE", errorMessage);
            }
        } else if (genRow.get("AUDIT_STATUS") != null && "SUCCESS".equalsIgnoreCase(genRow.get("AUDIT_STATUS").toString()) && isStopped) {
            // A stopped run on a row already marked SUCCESS keeps the status and records "STOPPED"
            // as its message.
            genRow.set("ERROR_MESSAGE", "STOPPED");
        } else {
            // Otherwise the final status is SUCCESS_JSON for CUSTOM_GENERATION_PROFILE runs,
            // STOPPED for stopped runs and SUCCESS for the rest. Example: isStopped true with no
            // errors turns "Started" into STOPPED.
            genRow.set("AUDIT_STATUS", profileFromJson ? "SUCCESS_JSON" : isStopped ? "STOPPED" : "SUCCESS");
        }
        genRow.set("END_TIME", new Timestamp(System.currentTimeMillis()));
        auditGenRow.updateRow(genRow);
        CommonUtil.getPersistenceLite().update(auditGenRow);
    }

    /**
     * Updates LAST_AUDIT_TIME and LAST_AUDIT_STATUS in the account's O365AuditConfiguration. Runs
     * triggered by a report or by a custom generation profile leave it untouched.
     */
    public static void updateAuditStatus(JSONObject auditProps, long generationId, boolean hasError) throws Exception {
        if (!auditProps.has("TRIGGERED_BY_REPORT") && !auditProps.optBoolean("CUSTOM_GENERATION_PROFILE")) {
            UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
            Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            // A run reported with an error sets FAILURE directly. The history query that follows
            // runs only for runs reported as successful.
            String status = hasError ? "FAILURE" : "SUCCESS";
            if (!hasError) {
                // A failed generation earlier in the same schedule run marks the whole audit as failed
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
                selectQuery.addSelectColumn(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"));
                // Looks for another generation of this account in FAILURE that started after
                // the schedule start (GREATER_THAN). The current generation is excluded
                // (NOT_EQUAL). The range 1,1 fetches at most one row, enough to test for
                // existence. This requires AUDIT_SCHEDULE_START_TIME and O365_ACCOUNT_ID in
                // auditProps, otherwise getLong throws.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "FAILURE", QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "START_TIME"), new Timestamp(auditProps.getLong("AUDIT_SCHEDULE_START_TIME")), QueryConstants.GREATER_THAN)).and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), generationId, QueryConstants.NOT_EQUAL)));
                selectQuery.setRange(new Range(1, 1));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), true));
                DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                // Any matching row means some profile of this schedule run failed, so the
                // account's status is FAILURE even though this generation succeeded.
                if (!dataObject.isEmpty()) {
                    status = "FAILURE";
                }
            }
            update.setCriteria(c);
            update.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
            update.setUpdateColumn("LAST_AUDIT_STATUS", status);
            CommonUtil.getPersistence().update(update);
        }

    }

    /**
     * Uses the logged-in user both as creator and for the resource bundle that supplies the
     * default view's name.
     */
    public static JSONObject addReportProfile(JSONObject reportProfileDetails) throws Exception {
        Long userId = AuthUtil.getUserCredential().getUserId();
        return addReportProfile(reportProfileDetails, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }

    // Adds a report profile with its schedule, alerts, actions, thresholds, default view, targets and callers.
    public static JSONObject addReportProfile(JSONObject reportProfileDetails, ADSResourceBundle rb, Long userId) throws Exception {
        // Only REPORT_PROFILE_ID is put into the returned object. The input object also gains the
        // derived fields and the new id, because it is updated in place.
        JSONObject profile = new JSONObject();

        // A name already used by a profile of the same type and account is rejected, with the
        // case-sensitivity flag off, so "Logons" and "logons" clash. When no row matches, the
        // empty dObj is reused to hold the new profile, its schedule and its LHS menu row.
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), reportProfileDetails.optString("REPORT_PROFILE_NAME"), QueryConstants.EQUAL, false)
                .and(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), reportProfileDetails.get("PROFILE_TYPE"), QueryConstants.EQUAL)
                .and(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), reportProfileDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", c);
        if (dObj.isEmpty()) {
            Row r = new Row("O365ReportProfiles");
            List<String> columns = r.getColumns();
            reportProfileDetails.put("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
            reportProfileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
            reportProfileDetails.put("ENABLED", true);

            JSONObject profileDetails = null;
            // The system profile is found by PROFILE_ID, or by PROFILE_NAME when no id is given.
            // Either way, PROFILE_ID is stored as a Long, so an id sent as a string becomes a
            // number.
            if (reportProfileDetails.has("PROFILE_ID")) {
                profileDetails = getProfileDetails(reportProfileDetails.getLong("PROFILE_ID"));
                reportProfileDetails.put("PROFILE_ID", Long.parseLong(reportProfileDetails.optString("PROFILE_ID", null)));
            } else {
                profileDetails = getProfileDetails(reportProfileDetails.getString("PROFILE_NAME"));
                reportProfileDetails.put("PROFILE_ID", getProfileId(reportProfileDetails.optString("PROFILE_NAME", null)));
            }
            // O365_SERVICE and BASE_REPORT_PROFILE_VERSION are taken from the system profile, not
            // from the request.
            reportProfileDetails.put("O365_SERVICE", profileDetails.get("O365_SERVICE"));
            reportProfileDetails.put("CREATED_BY", userId);
            reportProfileDetails.put("MODIFIED_BY", userId);
            reportProfileDetails.put("PROFILE_TYPE", reportProfileDetails.get("PROFILE_TYPE"));
            reportProfileDetails.put("BASE_REPORT_PROFILE_VERSION", profileDetails.get("PROFILE_VERSION"));
            // Leaving TARGETS or CALLERS out of the request means the profile covers all targets
            // or all callers.
            if (reportProfileDetails.has("TARGETS")) {
                reportProfileDetails.put("ALL_TARGET", false);
            } else {
                reportProfileDetails.put("ALL_TARGET", true);
            }
            if (reportProfileDetails.has("CALLERS")) {
                reportProfileDetails.put("ALL_CALLER", false);
            } else {
                reportProfileDetails.put("ALL_CALLER", true);
            }
            // Copies every O365ReportProfiles column that the request has. REPORT_PROFILE_ID is
            // skipped because fillGeneratedValues assigns it.
            for (String column : columns) {
                if (!column.equalsIgnoreCase("REPORT_PROFILE_ID")) {
                    if (reportProfileDetails.has(column)) {
                        r.set(column, reportProfileDetails.opt(column));
                    }
                }
            }

            // The schedule name adds the current milliseconds, so two profiles with the same name
            // get different schedules. populateScheduleTables adds the schedule rows to dObj, so
            // they are saved with the profile and SCHEDULE_ID can be read from dObj.
            if (reportProfileDetails.has("SCHEDULE_DETAILS")) {
                JSONObject scd = reportProfileDetails.getJSONObject("SCHEDULE_DETAILS");
                scd.put("TASK_NAME", "O365ContentSearchTask");
                String scheduleName = "mailcontent_" + reportProfileDetails.optString("REPORT_PROFILE_NAME", null) + "_" + System.currentTimeMillis();
                scd.put("SCHEDULE_NAME", scheduleName);
                scd.put("DESCRIPTION", reportProfileDetails.optString("REPORT_PROFILE_NAME", null));
                SchedulerUtil.populateScheduleTables(scd, dObj);
                r.set("SCHEDULE_ID", dObj.getFirstRow("Schedule").get("SCHEDULE_ID"));
            }
            
            dObj.addRow(r);
            // Assigns generated ids, including REPORT_PROFILE_ID, before anything is saved, so the
            // LHS row and the child rows built below can refer to the new profile.
            CommonUtil.getPersistence().fillGeneratedValues(dObj);
            if (!reportProfileDetails.optBoolean("SKIP_LHS", false)) {
                Row lhsRow = createAuditLHSRow(r, reportProfileDetails.optString("CATEGORY_GROUP"), null, false);
                if (lhsRow != null) {
                    dObj.addRow(lhsRow);
                }
                CommonUtil.getPersistence().update(dObj);
            }

            Long reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
            reportProfileDetails.put("REPORT_PROFILE_ID", reportProfileId);
            profile.put("REPORT_PROFILE_ID", reportProfileId);

            DataObject actionObj = new WritableDataObject();
            
            // Alert settings are created when either IS_ALERT or EMAIL_ALERT is set, copying
            // matching keys from the request. Templates are managed under "SEARCH". When neither
            // flag is set, manageConfiguredTemplates receives null.
            if (reportProfileDetails.optBoolean("IS_ALERT") || reportProfileDetails.optBoolean("EMAIL_ALERT")) {
                Row alertRow = new Row("O365AlertProfileSettings");
                for (String key : alertRow.getColumns()) {
                    if (reportProfileDetails.has(key)) {
                        alertRow.set(key, reportProfileDetails.get(key));
                    }
                }
                actionObj.addRow(alertRow);
                NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", reportProfileId, reportProfileDetails.optJSONArray("MAIL_TEMPLATES"));
            } else {
                NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", reportProfileId, null);
            }
            
            if (reportProfileDetails.has("O365_ACTIONS")) {
                // optString turns a JSON array into its text, which is then parsed, so both an
                // array and a string holding one are accepted. Each action id becomes an enabled
                // O365ReportProfileVsParameters row.
                JSONArray actions = new JSONArray(reportProfileDetails.optString("O365_ACTIONS", null));
                for (int i = 0; i < actions.length(); i++) {
                    Row row = new Row("O365ReportProfileVsParameters");
                    row.set("REPORT_PROFILE_ID", reportProfileId);
                    row.set("ACTION_ID", actions.getLong(i));
                    row.set("ENABLED", true);
                    actionObj.addRow(row);
                }
            }
            if (reportProfileDetails.has("RULES")) {
                addRulesForReportProfile(reportProfileDetails, dObj);
            }
            
            if(reportProfileDetails.optBoolean("THRESHOLD_ENABLED")) {
                Row thresholdRow = new Row("O365ReportProfileThresholdSettings");
                for (String key : thresholdRow.getColumns()) {
                    if (reportProfileDetails.has(key)) {
                        thresholdRow.set(key, reportProfileDetails.get(key));
                    }
                }
                actionObj.addRow(thresholdRow);
                // The settings id is read from the row right after addRow and used to link every
                // O365ReportProfileThresholdVsColumns row to it.
                Object thresholdSettingsId = thresholdRow.get("THRESHOLD_SETTINGS_ID");
                if(reportProfileDetails.has("THRESHOLD_COLUMNS")) {
                    JSONArray thresholdColumns = reportProfileDetails.getJSONArray("THRESHOLD_COLUMNS");
                    for (int i = 0; i < thresholdColumns.length(); i++) {
                        Row row = new Row("O365ReportProfileThresholdVsColumns");
                        row.set("THRESHOLD_SETTINGS_ID", thresholdSettingsId);
                        row.set("COLUMN_ID", thresholdColumns.getLong(i));
                        actionObj.addRow(row);
                    }
                }
            }
            // Second save of dObj. It persists the rule rows, and when SKIP_LHS was set, the
            // profile and schedule rows as well.
            CommonUtil.getPersistence().update(dObj);
            
            // Every new profile gets a default view. VIEW_TYPE -1 is the marker that
            // getViewDetails, getCustomViews and getViewDetailsIfAvail use to find the default
            // view. Here it belongs to the creating user.
            Row viewRow = new Row("O365ReportProfileCustomView");
            viewRow.set("REPORT_PROFILE_ID", reportProfileId);
            viewRow.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));
            viewRow.set("USER_ID", userId);
            viewRow.set("VIEW_TYPE", -1L);
            actionObj.addRow(viewRow);
            
            CommonUtil.getPersistence().add(actionObj);
            
            DataObject target = new WritableDataObject();
            List<String> tablesList = new ArrayList<>();

            tablesList.add("O365ReportProfileVsTarget");
            tablesList.add("O365ReportProfileVsCaller");
            // Targets and callers use the same element format. PK becomes OBJECT_ID,
            // UNIQUE_DISPLAY_VALUE becomes USER_PRINCIPAL_NAME and TARGET_TYPE becomes
            // OBJECT_TYPE. The array is parsed from optString, so a string form is accepted too.
            for (String tableName : tablesList) {
                String idType = tableName.equalsIgnoreCase("O365ReportProfileVsTarget") ? "TARGETS" : "CALLERS";
                if (reportProfileDetails.has(idType)) {
                    JSONArray targetArray = new JSONArray(reportProfileDetails.optString(idType));
                    for (int i = 0; i < targetArray.length(); i++) {
                        Row targetRow = new Row(tableName);
                        JSONObject targteObj = targetArray.getJSONObject(i);
                        targetRow.set("REPORT_PROFILE_ID", reportProfileId);
                        targetRow.set("OBJECT_ID", targteObj.optString("PK", null));
                        targetRow.set("USER_PRINCIPAL_NAME", targteObj.optString("UNIQUE_DISPLAY_VALUE", null));
                        targetRow.set("OBJECT_TYPE", targteObj.optString("TARGET_TYPE", null));
                        target.addRow(targetRow);
                    }
                }
            }
            CommonUtil.getPersistence().add(target);
            // Called with the logged-in user's id from AuthUtil, not with the userId parameter,
            // once every row has been written.
            HDTAuthObject.removeOldAuthObject(AuthUtil.getUserCredential().getUserId());
            return profile;
        } else {
            throw new Exception("Name already exists");
        }
    }

	
	/**
	 * Applies changes to an existing report profile. Required keys are REPORT_PROFILE_ID, USER_ID,
	 * O365_ACCOUNT_ID, PROFILE_TYPE, REPORT_PROFILE_NAME, and PROFILE_ID or PROFILE_NAME. The
	 * profile, its rule tree and its thresholds are loaded into one DataObject, edited there, and
	 * saved. The menu row, actions and alert settings are saved separately. Every call increments
	 * REPORT_PROFILE_VERSION.
	 */
	public static JSONObject editReportProfile(JSONObject profileDetails) throws Exception{

		
		JSONObject profile = new JSONObject();

		// Loads every report profile and every LHS menu row with no criteria. The duplicate-name
		// check and the menu lookup are then done in memory.
		DataObject tableObj = CommonUtil.getPersistence().get("O365ReportProfiles", (Criteria)null);
		DataObject dObjlhs = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria)null);
		Criteria criteria = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),profileDetails.getLong("REPORT_PROFILE_ID"),QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("O365ReportProfiles","CREATED_BY"),profileDetails.getLong("USER_ID"),QueryConstants.EQUAL));

        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(profileDetails.getLong("USER_ID"));

		// Only the creator, the default admin, or a user with the super-admin role on the account
		// may edit. Anyone else gets an IllegalAccessException whose message is a resource key.
		if(CommonUtil.getPersistenceLite().get("O365ReportProfiles",criteria).isEmpty() && !authObject.isDefaultAdmin && !authObject.getAccountVTsWithSuperAdminRole().containsKey(profileDetails.getLong("O365_ACCOUNT_ID"))){
			throw new IllegalAccessException("o365.admin.profiles.actions_not_allowed");
        }
		
		// "Profile Not Found" is thrown only when the report profile table has no rows at all.
		if(!tableObj.isEmpty()) {

				  Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), QueryConstants.EQUAL)
				  .and(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), profileDetails.get("PROFILE_TYPE") , QueryConstants.EQUAL)
				  .and(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), profileDetails.getLong("O365_ACCOUNT_ID") , QueryConstants.EQUAL);
					
	
					Row duplicateRow = tableObj.getRow("O365ReportProfiles", c);
				
					Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
					
					if(duplicateRow != null && !duplicateRow.get("REPORT_PROFILE_ID").equals(reportProfileId)) {
						throw new Exception("Name already exists");
						
					}
					
					  // One query loads the profile with its system profile, rule, condition,
					  // value and threshold rows, all left-joined. Absent parts simply give no
					  // rows for those tables.
					  Join rulesJoin = new Join("O365ReportProfiles","O365ProfileDetails", new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN);
					  Join profileRulesJoin = new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN); 
					  Join profileRuleJoin = new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN); 
					  Join ruleConditionJoin = new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN); 
					  Join conditionJoin = new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN); 
					  Join conditionValueJoin = new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN); 
					  Join profileThresholdSetting = new Join("O365ReportProfiles", "O365ReportProfileThresholdSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN);
					  Join thresholdSettingColumns = new Join("O365ReportProfileThresholdSettings", "O365ReportProfileThresholdVsColumns", new String[]{"THRESHOLD_SETTINGS_ID"}, new String[]{"THRESHOLD_SETTINGS_ID"}, Join.LEFT_JOIN);
					  SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles")); 	
					  sq.addJoin(rulesJoin); 
					  sq.addJoin(profileRulesJoin); 
					  sq.addJoin(profileRuleJoin); 
					  sq.addJoin(ruleConditionJoin);
					  sq.addJoin(conditionJoin); 
					  sq.addJoin(conditionValueJoin);
					  sq.addJoin(profileThresholdSetting);
					  sq.addJoin(thresholdSettingColumns);
					  sq.addSelectColumn(Column.getColumn(null, "*"));
					  sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"),QueryConstants.EQUAL));
					 
					  DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
					  
					  
					 
						// BASE_REPORT_PROFILE_VERSION follows the system profile. When PROFILE_ID
						// names a different system profile than the one loaded, that profile's
						// version is read from the database.
						if(profileDetails.has("PROFILE_ID")) {
													
							Row profileDetailsRow = dObj.getRow("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"),profileDetails.get("PROFILE_ID"), QueryConstants.EQUAL)); 		
						
							if(profileDetailsRow == null) {
							
								JSONObject systemProfileDObj = ProfileHandler.getProfileDetails(profileDetails.getLong("PROFILE_ID"));
							
								profileDetails.put("BASE_REPORT_PROFILE_VERSION",systemProfileDObj.get("PROFILE_VERSION"));
							
							}
							else {
								profileDetails.put("BASE_REPORT_PROFILE_VERSION",profileDetailsRow.get("PROFILE_VERSION"));
							
							}
							
						}
						else {
							
							// Without PROFILE_ID, the system profile is matched by PROFILE_NAME
							// among the loaded rows. The name must belong to the profile's current
							// system profile, otherwise profileDetailsRow is null and the next get
							// throws.
							Row profileDetailsRow = dObj.getRow("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"),profileDetails.getString("PROFILE_NAME"), QueryConstants.EQUAL)); 
							
							profileDetails.put("BASE_REPORT_PROFILE_VERSION",profileDetailsRow.get("PROFILE_VERSION"));
						}
						
						Row r = dObj.getFirstRow("O365ReportProfiles");
						boolean isReportQueryColumnUpdated = false;
						// The LHS menu row of this profile. It is changed and saved only when the
						// request has REPORT_PROFILE_NAME.
						Row r1 = dObjlhs.getRow("O365ProfileLHSPanelMenus", new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
						List<String> columns = r.getColumns();
						profileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
						Long userId = AuthUtil.getUserCredential().getUserId();
						profileDetails.put("MODIFIED_BY", userId);
			
						// Omitting TARGETS or CALLERS on edit switches the profile back to all
						// targets or all callers.
						profileDetails.put("ALL_TARGET", !profileDetails.has("TARGETS"));
						profileDetails.put("ALL_CALLER", !profileDetails.has("CALLERS"));
						
								
						Boolean menuNameUpdate = false;
						
						
						// Copies every O365ReportProfiles column present in the request.
						// JSONObject.NULL is turned into null, so a client can clear a column by
						// sending null. A name change also renames the menu entry.
						for (String column : columns) {
							if (profileDetails.has(column)) {
								if (column.equalsIgnoreCase("REPORT_PROFILE_NAME")) {
									menuNameUpdate = true;
									r1.set("MENU_NAME",profileDetails.get(column));
									r1.set("MENU_DISPLAY_NAME",profileDetails.get(column));
								} 
						        else if(column.equalsIgnoreCase("BUSINESS_HOUR_TYPE")) {
						        	isReportQueryColumnUpdated = true;
						        }
						
								
									r.set(column, profileDetails.get(column)==JSONObject.NULL ? null : profileDetails.get(column));
								
							}

						}
						
						
						
						// The rule takes the profile's name. RuleUtil.updateFilterToRuleDO reads
						// RULE_NAME from profileDetails.
						profileDetails.put("RULE_NAME", profileDetails.get("REPORT_PROFILE_NAME"));

						// An existing rule is updated in place. Without one, updateFilterToRuleDO
						// is expected to add an O365Rules row, and a link row to the profile is
						// then created from the first rule row in dObj.
						if(profileDetails.has("RULES")){							
							if(dObj.containsTable("O365Rules")) {

								RuleUtil.updateFilterToRuleDO(profileDetails,profileDetails.getJSONArray("RULES"),dObj);
								isReportQueryColumnUpdated = true;
							}
							else {
								RuleUtil.updateFilterToRuleDO(profileDetails,profileDetails.getJSONArray("RULES"),dObj);
								
								Row profRule     = new Row("O365ReportProfileRules");
								profRule.set("RULE_ID", dObj.getFirstRow("O365Rules").get("RULE_ID"));
								profRule.set("REPORT_PROFILE_ID", reportProfileId);
								profRule.set("CUSTOM_RULE_FIELDS_ID_MAP", "t");
								dObj.addRow(profRule);
								isReportQueryColumnUpdated = true;
							}

						}

						if(profileDetails.has("THRESHOLD_ENABLED")){				

							// An existing settings row is reused. A new one is created only when
							// THRESHOLD_ENABLED is true. With neither, nothing changes.
							Row thresholdRow = dObj.containsTable("O365ReportProfileThresholdSettings") ? dObj.getFirstRow("O365ReportProfileThresholdSettings") : (profileDetails.getBoolean("THRESHOLD_ENABLED")  ? new Row("O365ReportProfileThresholdSettings") : null);
							
							if(thresholdRow != null) {
								for (String key : thresholdRow.getColumns()) 
								{
									
									if(key.equalsIgnoreCase("THRESHOLD_SETTINGS_ID")) {
										continue;
									}
										// Every column except the id is overwritten with opt, so a
										// key missing from the request becomes null in the
										// settings row.
										thresholdRow.set(key, profileDetails.opt(key));
									
								}

								if(dObj.containsTable("O365ReportProfileThresholdSettings")) {
									dObj.updateRow(thresholdRow);
								}
								else {
									dObj.addRow(thresholdRow);
								}

								Object thresholdSettingsId = thresholdRow.get("THRESHOLD_SETTINGS_ID");
								
								if(profileDetails.has("THRESHOLD_COLUMNS")){ 
									
									JSONArray thresholdColumns = profileDetails.getJSONArray("THRESHOLD_COLUMNS");
									
									for (int i=0; i < thresholdColumns.length(); i++) 
									{
										Long thresholdColumnId = thresholdColumns.getLong(i);
										
										Criteria columnCriteria = new Criteria(Column.getColumn("O365ReportProfileThresholdVsColumns","COLUMN_ID"),thresholdColumnId,QueryConstants.EQUAL);

										if(dObj.getRow("O365ReportProfileThresholdVsColumns",columnCriteria) == null) {

											Row thresholdColumnRow = new Row("O365ReportProfileThresholdVsColumns");
											thresholdColumnRow.set("THRESHOLD_SETTINGS_ID", thresholdSettingsId);
											thresholdColumnRow.set("COLUMN_ID", thresholdColumnId);
                                            dObj.addRow(thresholdColumnRow);

										}


									}

									Criteria deleteCriteria = new Criteria(Column.getColumn("O365ReportProfileThresholdVsColumns","COLUMN_ID"), CollectionUtil.getJSONToLongArray(thresholdColumns).toArray(),QueryConstants.NOT_IN);

                                    dObj.deleteRows("O365ReportProfileThresholdVsColumns", deleteCriteria);


								}

								else {

									dObj.deleteRows("O365ReportProfileThresholdVsColumns",new Criteria(Column.getColumn("O365ReportProfileThresholdVsColumns", "THRESHOLD_SETTINGS_ID"), thresholdSettingsId, QueryConstants.EQUAL)); 
								}


							}


						}

						
						// The version goes up by one on every save, for example 3 becomes 4.
						Long profileVersion = Long.parseLong(r.get("REPORT_PROFILE_VERSION").toString()) + 1;
						
						
						r.set("REPORT_PROFILE_VERSION", profileVersion);
						
						profileDetails.put("REPORT_PROFILE_VERSION", profileVersion);
						
						
						// With isEdit true, createAuditLHSRow reloads the profile's existing menu
						// row and refreshes its name, priority, link and category. Passing dObj
						// marks it as a default row, so USER_ID is left unchanged.
						dObj.updateRow(createAuditLHSRow(dObj,r,profileDetails.optString("CATEGORY_GROUP", null),null,true));


						dObj.updateRow(r);
						
						CommonUtil.getPersistence().update(dObj);
						// The menu rename is saved in its own DataObject after the profile update
						// succeeds.
						if(menuNameUpdate) {
							dObjlhs.updateRow(r1);
							CommonUtil.getPersistence().update(dObjlhs);

						}
							
						// Actions are replaced as a whole: all existing rows of the profile are
						// deleted, the listed ones are added back, and one update writes both.
						if (profileDetails.has("O365_ACTIONS")) {
							JSONArray actions = new JSONArray(profileDetails.optString("O365_ACTIONS", null));

							DataObject actionObj = CommonUtil.getPersistence().get("O365ReportProfileVsParameters", new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
							actionObj.deleteRows("O365ReportProfileVsParameters", (Criteria)null);
							for(int i=0; i<actions.length(); i++) {
								Row row = new Row("O365ReportProfileVsParameters");
								row.set("REPORT_PROFILE_ID",reportProfileId);
								row.set("ACTION_ID",actions.getLong(i));
								row.set("ENABLED", true);
								actionObj.addRow(row);
							}
							CommonUtil.getPersistence().update(actionObj);
						}
						// Alert settings are changed with an UpdateQuery limited to the keys the
						// request carries. Templates are managed under "ALERT" here. When
						// EMAIL_ALERT is true, MAIL_TEMPLATES must be present or getJSONArray
						// throws.
						if(profileDetails.optBoolean("IS_ALERT")){
							
							Row alertRow = new Row("O365AlertProfileSettings");
							UpdateQuery up = new UpdateQueryImpl("O365AlertProfileSettings");
							up.setCriteria(new Criteria(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID"),reportProfileId,QueryConstants.EQUAL));
							for (String key : alertRow.getColumns()) 
							{
								if(profileDetails.has(key)){
									up.setUpdateColumn(key, profileDetails.get(key));
								}
							}
							CommonUtil.getPersistence().update(up);
							if(profileDetails.optBoolean("EMAIL_ALERT")){
								NotificationTemplateHandler.manageConfiguredTemplates("ALERT", reportProfileId,profileDetails.getJSONArray("MAIL_TEMPLATES"));
							}
							else{
								NotificationTemplateHandler.manageConfiguredTemplates("ALERT", reportProfileId,null);
							}
						}
						HDTAuthObject.removeOldAuthObject(AuthUtil.getUserCredential().getUserId());

		        }
		else {
			throw new Exception("Profile Not Found");
		}
		
		return profile;

	}

	/**
	 * Adds RECIPIENT_TYPE_DETAILS from O365Mailboxes to each user whose USER_PRINCIPAL_NAME equals
	 * a MAILBOX_UPN, ignoring case. The same array is changed in place and returned. A user
	 * without USER_PRINCIPAL_NAME makes the comparison throw; the catch logs it and returns the
	 * array partly updated.
	 */
	public static JSONArray updateRecipientTypes(JSONArray users,Long accountId)
	{
		
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			String[] list = new String[users.length()];
			for(int i=0;i<users.length();i++) {
				list[i] = users.getJSONObject(i).optString("USER_PRINCIPAL_NAME",null);
			}
			Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, QueryConstants.IN));
			String[] columnList = {"OBJECT_ID","MAILBOX_UPN","RECIPIENT_TYPE_DETAILS"};
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
			query.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
			query.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			if(dataSet.next()) {
				do {
					// Every mailbox row is compared with every user, so the work is rows times
					// users.
					for(int i=0;i<users.length();i++) {
						if(users.getJSONObject(i).optString("USER_PRINCIPAL_NAME",null).equalsIgnoreCase((String)dataSet.getValue("MAILBOX_UPN")))
						{
							users.getJSONObject(i).put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
						}
					}
				}while(dataSet.next());
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		finally
		{
			if (dataSet != null)
			{
				try
				{
					dataSet.close();
				}
				catch(SQLException se)
				{
					logger.log(Level.INFO,se.getMessage(),se);
				}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch(SQLException se)
				{
					logger.log(Level.INFO,se.getMessage(),se);
				}
			}
		}
		return users;
	}

	/**
	 * Counts rows of tableName under crit, with an optional join. Tables named O365groups in any
	 * letter case select GROUP_ID; all others select OBJECT_ID. Returns null on failure, so
	 * callers that call intValue() then throw.
	 */
	public static Long getCount(String tableName, Join join, Criteria crit)
	{
		Long count = null;
		try
		{
			SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));
			countQuery.addSelectColumn(Column.getColumn(tableName, tableName.equalsIgnoreCase("O365groups")?"GROUP_ID":"OBJECT_ID"));
			countQuery.addJoin(join);
			countQuery.setCriteria(crit);
			count = (long)ReportHandler.getQueryResultCount(countQuery);
		}
		catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return count;
	}

	/**
	 * Writes one O365HDTActivityDetails row per profile, named after the profile. CATEGORY_ID
	 * comes from PROFILE_TYPE: audit, alert or content. A profile of any other type gets no
	 * category. deleteProfiles calls this before deleting, because the profile rows supply the
	 * names.
	 */
	private static void updateAuditAlertActivities(Long[] ids, JSONObject activity) throws Exception {
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), ids, QueryConstants.IN);
		DataObject dataObject = CommonUtil.getPersistence().get("O365ReportProfiles", c);
		if(!dataObject.isEmpty()){
			Iterator<Row> iterator = dataObject.getRows("O365ReportProfiles");
			DataObject activityDO = CommonUtil.getPersistence().constructDataObject();
			while (iterator.hasNext()){
				Row reportProfile = iterator.next();
				Row activityRow = new Row("O365HDTActivityDetails");
				activityRow.set("TARGET", reportProfile.get("REPORT_PROFILE_NAME"));
				activityRow.set("ACTIVITY_TYPE_ID", activity.optString("ACTIVITY_TYPE_ID", null));
				activityRow.set("STATUS", activity.optString("STATUS", null));
				activityRow.set("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
				activityRow.set("TECHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
				if(reportProfile.get("O365_ACCOUNT_ID") != null){
					activityRow.set("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long) reportProfile.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
				}
				if (ProfileConstants.AUDIT_PROFILE.equals(reportProfile.get("PROFILE_TYPE"))){
					activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
				}
				else if (ProfileConstants.ALERT_PROFILE.equals(reportProfile.get("PROFILE_TYPE"))){
					activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_ALERT);
				}
				else if (ProfileConstants.CONTENT_PROFILE.equals(reportProfile.get("PROFILE_TYPE"))){
					activityRow.set("CATEGORY_ID", HDTAuditHandler.MAIL_CONTENT);
				}
				activityRow.set("CLIENT_IP", activity.opt("CLIENT_IP"));
				activityDO.addRow(activityRow);
			}
			
			CommonUtil.getPersistence().update(activityDO);
		}
	}

	/**
	 * Logs one activity per profile with the success status, then sets ENABLED on every listed
	 * profile with a single UpdateQuery. The activity rows are written before the update runs.
	 */
	public static JSONObject enableDisableProfiles (JSONArray profileIds, Boolean enable) throws Exception {

		JSONObject activity = new JSONObject();
		activity.put("ACTIVITY_TYPE_ID", (enable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE));
		activity.put("STATUS", "o365.admin.report_profiles.success_update");
		activity.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
		Long ids[] = new Long[profileIds.length()];
		for(int i=0;i<profileIds.length();i++){
			ids[i] = profileIds.getLong(i);
		}
		updateAuditAlertActivities(ids, activity);
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), ids, QueryConstants.IN);
		UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfiles");
		updateQuery.setUpdateColumn("ENABLED", enable);
		updateQuery.setCriteria(c);
		CommonUtil.getPersistence().update(updateQuery);
		return new JSONObject();
	}

    /*
		deleteProfiles : delete profiles and relative schedulers and rules        
     */
    public static void deleteProfiles(JSONArray profileIds, JSONObject activity) throws Exception {
        Long[] ids = new Long[profileIds.length()];
        for (int i = 0; i < profileIds.length(); i++) {
            ids[i] = profileIds.getLong(i);
        }
        // The order matters. Activities need the profile names and the schedule delete needs the
        // profiles' SCHEDULE_IDs, so both run before the profile rows are deleted.
        updateAuditAlertActivities(ids, activity);
        deleteProfileSchedulers(ids);
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), ids, QueryConstants.IN);

        CommonUtil.getPersistence().delete(c);
        //delete alert messages from ES
        if (ProductHandler.isESEnabled) {
            // When ES is enabled, alert messages of the deleted profiles are removed there too.
            ReportQuery reportQuery = QueryUtil.getReportQuery(true);
            reportQuery.setBaseTable("O365AlertMessages");
            reportQuery.setCriteria(new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), ids, QueryConstants.IN));
            reportQuery.getQueryResult().deleteData(reportQuery);
        }
        // Afterwards, schedules of the AUDIT and ALERT modules that have become empty are removed.
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.AUDIT);
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.ALERT);

    }

    /**
     * Deletes the Schedule rows referenced by the given profiles, using a subquery of their
     * SCHEDULE_IDs so no ids are fetched first. Failures are logged and not rethrown, so
     * deleteProfiles goes on to delete the profiles.
     */
    public static void deleteProfileSchedulers(Long ids[]) {
        try {

            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
            Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), ids, QueryConstants.IN);
            sq.addSelectColumn(Column.getColumn("O365ReportProfiles", "SCHEDULE_ID"));
            sq.setCriteria(c);
            DerivedColumn dc = new DerivedColumn("SCHEDULE_ID", sq);
            Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), dc, QueryConstants.IN);
            DeleteQuery deleteQuery = new DeleteQueryImpl("Schedule");
            deleteQuery.setCriteria(c1);
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

    }

    /**
     * Creates the default audit and alert profiles for a new account from
     * O365DefaultAuditProfiles, in PRIORITY order. Each gets a shared LHS menu row, optional rules
     * with a default view, alert settings when its type is 2, and copies of its default actions.
     * Everything is saved in one update at the end, and errors are only logged.
     */
    public static void populateDefaultProfiles(Long userId, Long o365AccountId, Long scheduleId) {
        Connection connection = null;
        DataSet dataset = null;

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(ProductHandler.getProductDefaultLocale()));
            // An integrated product without the AUDIT module gets no default profiles. Without
            // full licensing and without AUDIT, the audit schedule is disabled, but profiles are
            // still created.
            if (ProductHandler.isIntegratedProduct && !LicenseManager.moduleVsService.containsKey("AUDIT")) {
                return;
            }
            if ((!LicenseManager.allowAllServices) ) {
                if (!LicenseManager.moduleVsService.containsKey("AUDIT")) {
                    AuditHandler.disableAudit(scheduleId);
                }
            }

            Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), new int[]{ReportProfileType.AlertProfile.getReportProfileType(), ReportProfileType.AuditProfile.getReportProfileType()}, QueryConstants.IN));
            // If the account already has any alert or audit profile, nothing is created, so
            // repeated calls do not duplicate defaults.
            Long profileCount = DBUtil.getCount("O365ReportProfiles", c);
            if (profileCount > 0) {
                return;
            }
            List<String> tableList = new ArrayList<>();
            tableList.add("O365ProfileDetails");
            tableList.add("O365DefaultAuditProfiles");
            tableList.add("O365DefaultProfileVsActions");
            // O365DefaultProfileVsActions is listed as optional, so default profiles without
            // actions are still loaded.
            List<String> optTableList = new ArrayList<>();
            optTableList.add("O365DefaultProfileVsActions");
            Criteria crit = null;
            // An integrated product creates defaults only for its licensed AUDIT services.
            if (ProductHandler.isIntegratedProduct) {
                Column column = Column.getColumn("O365ProfileDetails", "O365_SERVICE");
                LicenseManager.getInstance();
                crit = new Criteria(column, LicenseManager.moduleVsService.get("AUDIT").toArray(), QueryConstants.IN, false);
            }
            DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);
            dobj.sortRows("O365DefaultAuditProfiles", new SortColumn[]{new SortColumn("O365DefaultAuditProfiles", "PRIORITY", true)});
            Date tN = new Date();
            Timestamp timeNow = new Timestamp(tN.getTime());
            Iterator<Row> defProfileRows = dobj.getRows("O365DefaultAuditProfiles");

            while (defProfileRows.hasNext()) {
                Row defProfileRow = defProfileRows.next();
                Row profileRow = new Row("O365ReportProfiles");
                List<String> profileColNames = defProfileRow.getColumns();
                Integer priority = (Integer) defProfileRow.get("PRIORITY");
                for (String profileColName : profileColNames) {
                    // Columns that exist only on the default row, or that are generated, are not
                    // copied. NAME and DESCRIPTION hold resource keys and are translated into the
                    // product's default locale.
                    if (profileColName.equalsIgnoreCase("REPORT_PROFILE_ID") || profileColName.equalsIgnoreCase("VIEW_FILTER") || profileColName.equalsIgnoreCase("VIEW_NAME") || profileColName.equalsIgnoreCase("CATEGORY_GROUP") || profileColName.equalsIgnoreCase("ALERT_MESSAGE") || profileColName.equalsIgnoreCase("SEVERITY") || profileColName.equalsIgnoreCase("PRIORITY")) {
                        continue;
                    } else if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME") || profileColName.equalsIgnoreCase("DESCRIPTION")) {
                        profileRow.set(profileColName, rb.getString((String) defProfileRow.get(profileColName)));
                    } else {
                        profileRow.set(profileColName, defProfileRow.get(profileColName));
                    }
                }
                profileRow.set("CREATED_TIME", timeNow);
                profileRow.set("MODIFIED_TIME", timeNow);
                profileRow.set("CREATED_BY", userId);
                profileRow.set("MODIFIED_BY", userId);
                profileRow.set("O365_ACCOUNT_ID", o365AccountId);

                dobj.addRow(profileRow);
                // Assigns REPORT_PROFILE_ID on each pass, so the menu, rule, view, alert and
                // action rows built next can refer to it.
                CommonUtil.getPersistence().fillGeneratedValues(dobj);
                // Passing dobj marks the menu row as default, so USER_ID stays null. That makes it
                // one of the shared entries that getProfiles' subquery matches with USER_ID null.
                dobj.addRow(createAuditLHSRow(dobj, profileRow, (String) defProfileRow.get("CATEGORY_GROUP"), priority, false));
                Long reportProfileId = (Long) profileRow.get("REPORT_PROFILE_ID");

                // A VIEW_FILTER on the default row is stored both as the profile's rule and as its
                // default view, which is owned by userId.
                if ((defProfileRow.get("VIEW_FILTER") != null)) {
                    JSONObject profileDetails = new JSONObject();
                    profileDetails.put("REPORT_PROFILE_ID", reportProfileId);
                    profileDetails.put("REPORT_PROFILE_NAME", profileRow.get("REPORT_PROFILE_NAME"));
                    profileDetails.put("RULES", new JSONArray(defProfileRow.get("VIEW_FILTER").toString()));
                    addRulesForReportProfile(profileDetails, dobj);
                    Row customViewRow = new Row("O365ReportProfileCustomView");
                    customViewRow.set("VIEW_NAME", rb.getString((String) defProfileRow.get("VIEW_NAME")));
                    customViewRow.set("VIEW_FILTER", defProfileRow.get("VIEW_FILTER"));
                    customViewRow.set("USER_ID", userId);
                    customViewRow.set("REPORT_PROFILE_ID", reportProfileId);
                    customViewRow.set("VIEW_TYPE", -1L);
                    dobj.addRow(customViewRow);
                }

                // Rows of type 2 get alert settings. ALERT_MESSAGE is translated from its key or
                // falls back to the default alert message, and SEVERITY defaults to 1.
                if (((Long) defProfileRow.get("PROFILE_TYPE")) == 2) {
                    Row alertSettingsRow = new Row("O365AlertProfileSettings");
                    alertSettingsRow.set("REPORT_PROFILE_ID", reportProfileId);
                    if (defProfileRow.get("ALERT_MESSAGE") != null) {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString((String) defProfileRow.get("ALERT_MESSAGE")));
                    } else {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString("o365.alert.default_alert_message"));
                    }

                    if (defProfileRow.get("SEVERITY") != null) {
                        alertSettingsRow.set("SEVERITY", defProfileRow.get("SEVERITY"));
                    } else {
                        alertSettingsRow.set("SEVERITY", 1L);

                    }

                    dobj.addRow(alertSettingsRow);

                }

                // The default profile's actions are found by its REPORT_PROFILE_ID in the default
                // table and copied with the new profile's id.
                Iterator<Row> defProfileActionRows = dobj.getRows("O365DefaultProfileVsActions", new Criteria(Column.getColumn("O365DefaultProfileVsActions", "REPORT_PROFILE_ID"), defProfileRow.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
                while (defProfileActionRows.hasNext()) {
                    Row defProfileActionRow = defProfileActionRows.next();
                    Row profileActionRow = new Row("O365ReportProfileVsParameters");
                    List<String> profileActionColNames = defProfileActionRow.getColumns();
                    for (String profileActionColName : profileActionColNames) {
                        if (profileActionColName.equalsIgnoreCase("REPORT_PROFILE_ID")) {
                            profileActionRow.set("REPORT_PROFILE_ID", reportProfileId);
                        } else {
                            profileActionRow.set(profileActionColName, defProfileActionRow.get(profileActionColName));
                        }

                    }
                    dobj.addRow(profileActionRow);
                }

            }
            CommonUtil.getPersistence().update(dobj);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataset);
        }
    }

    /*
        createAuditLHSRow : Prepare left-hand side panel menu row from profile details    
     */
    public static Row createAuditLHSRow(Row profileDetails, String catGroup, Integer priority, Boolean isEdit) {
        // Builds a menu row without a caller DataObject. The row is then treated as non-default,
        // and USER_ID is set to the profile's CREATED_BY.
        return createAuditLHSRow(null, profileDetails, catGroup, priority, isEdit);
    }

    /**
     * Builds or refreshes the LHS menu row of a profile under the menu whose CATEGORY_GROUP equals
     * catGroup. It returns null when anything throws, for example when there is no parent menu and
     * priority is null. That is why addReportProfile checks for a null row.
     */
    public static Row createAuditLHSRow(DataObject dataObject, Row profileDetails, String catGroup, Integer priority, Boolean isEdit) {
        Row r = null;
        try {
            // A caller that passes a DataObject is treated as creating default rows, and USER_ID
            // is then not set.
            Boolean isDefault = (dataObject != null);

            Criteria c = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "CATEGORY_GROUP"), catGroup, QueryConstants.EQUAL);
            if (dataObject == null) {
                dataObject = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null);
            } else if (!dataObject.containsTable("O365ProfileLHSPanelMenus")) {
                dataObject.merge(CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null));
            }
            // Menu rows are sorted by PRIORITY descending, so the getRow lookups below find the
            // highest-priority match first.
            SortColumn sort = new SortColumn(Column.getColumn("O365ProfileLHSPanelMenus", "PRIORITY"), false);
            dataObject.sortRows("O365ProfileLHSPanelMenus", new SortColumn[]{sort});

            Row parentRow = dataObject.getRow("O365ProfileLHSPanelMenus", c);

            Long parentMenuId = (null != parentRow) ? (Long) parentRow.get("MENU_ID") : null;
            Row highestPri = dataObject.getRow("O365ProfileLHSPanelMenus", new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, QueryConstants.EQUAL));
            // With a parent menu, the new priority is one above its highest child: children at 1
            // to 4 give 5, and none gives 0 + 1 = 1. Without a parent, the priority argument plus
            // one is used.
            Integer highestPriority = (parentMenuId == null) ? priority : ((highestPri != null) ? (Integer) highestPri.get("PRIORITY") : 0);
            // Menu link choice uses the absolute value of PROFILE_TYPE, so a negative type links
            // the same way as its positive counterpart.
            Long profileType = Long.parseLong(profileDetails.get("PROFILE_TYPE").toString());

            //Update flow
            if (isEdit) {
                // On edit, the existing menu row is read straight from the database by
                // REPORT_PROFILE_ID and then overwritten field by field.
                Criteria cMenu = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
                r = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", cMenu).getFirstRow("O365ProfileLHSPanelMenus");

            } else {
                r = new Row("O365ProfileLHSPanelMenus");
            }

            r.set("MENU_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("MENU_DISPLAY_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("PRIORITY", highestPriority + 1);
            r.set("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
            if (Math.abs(profileType) == ProfileConstants.AUDIT_PROFILE) {
                r.set("LINK_TO", "audit.viewProfile");
            } else if (Math.abs(profileType) == ProfileConstants.ALERT_PROFILE) {
                r.set("LINK_TO", "alert.viewAlert");
            } else if (Math.abs(profileType) == ProfileConstants.CONTENT_PROFILE) {
                r.set("LINK_TO", "security.viewProfile");
            }
            if (!isDefault) {
                r.set("USER_ID", profileDetails.get("CREATED_BY"));
            }
            // TAB_ID is the parent's, or else that of the first menu row in priority order.
            r.set("TAB_ID", parentRow != null ? parentRow.get("TAB_ID") : dataObject.getFirstRow("O365ProfileLHSPanelMenus").get("TAB_ID"));
            r.set("PARENT_MENU_ID", parentMenuId);
            r.set("PROFILE_TYPE", profileType);
            r.set("PROFILE_ID", profileDetails.get("PROFILE_ID"));
            r.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));

            return r;

        } catch (Exception e) {
            logger.info("Error occurred during createAuditLHSRow");
            logger.info("profileDetails:" + profileDetails.toString());
            logger.info("catGroup:" + catGroup);
            logger.log(Level.INFO, e.getMessage(), e);
            return r;
        }
    }

    /*
        getProfileDetails : Get report profile details including selected rules for creating the profile
     */
    
    public static JSONObject getProfileDetails(JSONObject profileDetails) throws Exception {
        // Overload using the default resource bundle.
        return getProfileDetails(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Fills profileDetails, which must hold REPORT_PROFILE_ID, with every report-profile column,
     * the translated system-profile columns, deprecation info, export settings, any ES error,
     * license status, configured rules and threshold settings. A license error disables the
     * profile in the returned JSON only; nothing is saved.
     */
    public static JSONObject getProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileThresholdSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365ReportProfileThresholdSettings", "O365ReportProfileThresholdVsColumns", new String[]{"THRESHOLD_SETTINGS_ID"}, new String[]{"THRESHOLD_SETTINGS_ID"}, Join.LEFT_JOIN));

        // All columns of every joined table are selected, so the rule and threshold helpers called
        // at the end can read their rows from the same DataObject.
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
        DataObject profileObj = CommonUtil.getPersistenceLite().get(sq);
        Row r = profileObj.getFirstRow("O365ReportProfiles");

        for (String column : r.getColumns()) {
            if (column.equalsIgnoreCase("ENABLED")) {
                profileDetails.put("DISABLED", !((Boolean) r.get(column)));
            }
            profileDetails.put(column, r.get(column));
        }

        r = profileObj.getFirstRow("O365ProfileDetails");

        // Same per-column mapping as getProfiles: DESCRIPTION is skipped, display-name keys are
        // translated, and DEPRECATION_STATUS becomes the IS_DEPRECATED flag.
        for (String column : r.getColumns()) {
            if (column.equalsIgnoreCase("DESCRIPTION")) {
                continue;
            }
            if (column.equalsIgnoreCase("DISPLAY_NAME") || column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME") || column.equalsIgnoreCase("SERVICE_DISPLAY_NAME")) {
                profileDetails.put(column, rb.getString((String) r.get(column)));
            } else if (column.equalsIgnoreCase("DEPRECATION_STATUS")) {
                profileDetails.put("IS_DEPRECATED", (Integer) r.get(column) != 0);
            } else {
                profileDetails.put(column, r.get(column));
            }
        }

        boolean isDeprecated = profileDetails.getBoolean("IS_DEPRECATED");
        if (isDeprecated) {
            JSONObject extendedProperties = new JSONObject(profileDetails.optString("EXTENDED_PROPERTIES", "{}"));
            profileDetails.put("DEPRECATION_MESSAGE", rb.getString((extendedProperties != null) ? extendedProperties.optString("DEPRECATION_MESSAGE", "o365.admin.audit.profile_deprecation") : "o365.admin.audit.profile_deprecation"));
            profileDetails.remove("EXTENDED_PROPERTIES");
        }
        ProfileExportHandler.getCustomExportSettings(profileDetails);
        String esError = ProductHandler.checkForESProcess();
        if (esError != null) {
            profileDetails.put("ES_ERROR", rb.getString(esError));
        }

        LicenseManager.getInstance();
        // A license error for the profile's service normally sets lSTATUS, the promotion fields
        // and ENABLED false. ALL_ALERT profiles are the exception: while the AUDIT module is
        // licensed, they return with rules and thresholds and no license status.
        JSONObject errorObject = LicenseManager.getErrorObject("AUDIT", "PROFESSIONAL", profileDetails.optString("O365_SERVICE", null));
        if (errorObject.optString("ERROR_MESSAGE", null) != null) {
            if (profileDetails.optString("O365_SERVICE", null).equalsIgnoreCase("ALL_ALERT")) {
                LicenseManager.getInstance();
                if (LicenseManager.moduleVsService.containsKey("AUDIT")) {
                    setConfiguredRules(profileDetails, rb, profileObj);
                    setThresholdDetails(profileDetails, profileObj);
                    return profileDetails;
                }
            }

            String s = errorObject.optString("ERROR_MESSAGE", null);
            String[] messageArgs = new String[1];

            LicenseManager.getInstance();
            messageArgs[0] = LicenseManager.licenseName;
            // The resource message gets the license name as its single argument.
            profileDetails.put("lSTATUS", rb.handleGetObject(s, messageArgs));
            profileDetails.put("PROMOTION_URL", errorObject.optString("PROMOTION_URL", null));
            profileDetails.put("PROMOTION_TEXT", errorObject.optString("PROMOTION_TEXT", null));

            profileDetails.put("ENABLED", false);
        }
        setConfiguredRules(profileDetails, rb, profileObj);
        setThresholdDetails(profileDetails, profileObj);
        return profileDetails;

    }

    /**
     * Copies every threshold-settings column into profileDetails and lists the linked COLUMN_IDs
     * as THRESHOLD_COLUMNS. Nothing is added when the DataObject holds no settings row.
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

    /**
     * Overload using the default resource bundle.
     */
    public static JSONObject getProfileClassification(ArrayList profiles, ArrayList profileTypes) {
        return getProfileClassification(profiles, profileTypes, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Groups default-enabled, non-deprecated system profiles by service. Each service key maps to
     * an array of {SERVER_VALUE: profile id, CLIENT_VALUE: translated name, CATEGORY_GROUP,
     * IS_DEPRECATED}. ALL_SERVICES lists each service once with a label from
     * "o365.audit.service_name." plus the lower-cased service. ALL_CATEGORIES keeps only the first
     * entry per DISPLAY_NAME across services. Errors are logged and whatever was built is
     * returned.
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

        // Grouping by every selected column works as a DISTINCT over these columns.
        GroupByClause gr = new GroupByClause(columns);
        query.addSelectColumns(columns);
        query.setGroupByClause(gr);

        // With no profile types given, every profile with PROFILE_BASE_TYPE above 0 is included.
        Criteria c = null;
        if (profileTypes != null && profileTypes.size() > 0) {
            c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_BASE_TYPE"), profileTypes.toArray(), QueryConstants.IN);
        } else {
            c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_BASE_TYPE"), 0L, QueryConstants.GREATER_THAN);
        }

        c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEFAULT_ENABLED"), true, QueryConstants.EQUAL));
        c = FeatureUtil.RiskDetectionAudit.setRiskDetectionAuditCategoryCriteria(c);
        // A non-null profiles list limits the result to those PROFILE_IDs. The list is not checked
        // for emptiness before use.
        if (profiles != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profiles.toArray(), QueryConstants.IN));
        }
        LicenseManager.getInstance();
        if (!LicenseManager.allowAllServices) {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
            if (moduleVsServices.containsKey("AUDIT") && !moduleVsServices.get("AUDIT").contains("ALL")) {
                c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), QueryConstants.IN));
            }
        }
        // Only profiles that are not deprecated
        Criteria deprecationCrit = new Criteria(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"), 0, QueryConstants.EQUAL);

        c = c.and(deprecationCrit);
        // Rows come in PRIORITY order, so each service's array and ALL_CATEGORIES follow that
        // order.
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
                boolean isDeprecated = (int) ds.getValue("DEPRECATION_STATUS") != 0;
                String deprecationMessage = null;
                if (isDeprecated) {
                    JSONObject extendedProperties = null;
                    if(ds.getAsString("EXTENDED_PROPERTIES") != null) {
                        extendedProperties = new JSONObject(ds.getAsString("EXTENDED_PROPERTIES"));
                    }
                    deprecationMessage = rb.getString(extendedProperties != null ? extendedProperties.optString("DEPRECATION_MESSAGE", "o365.admin.audit.profile_deprecation") : "o365.admin.audit.profile_deprecation");
                }
                // The first row of a service adds that service to ALL_SERVICES and starts its
                // array. Later rows of the same service are appended in the else branch.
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
     * Lists the CATEGORY values of default-enabled profiles of one service, with SERVER_VALUE as
     * the key and CLIENT_VALUE translated. Duplicate categories are not merged.
     */
    public static JSONArray getProfileCategory(String service, ADSResourceBundle rb) throws Exception {
        JSONArray categories = new JSONArray();
        Criteria c = new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), service, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEFAULT_ENABLED"), true, QueryConstants.EQUAL));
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

    /**
     * Overload using the default resource bundle.
     */
    public static JSONObject getProfileActions(JSONObject criteria, ArrayList params) throws Exception {
        return getProfileActions(criteria, params, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists the actions available for a system profile as {SERVER_VALUE, CLIENT_VALUE, DATA,
     * selected}. With a REPORT_PROFILE_ID, selected marks the actions configured for that report
     * profile, and PROFILE_DETAILS is filled with its rules, thresholds and alert settings.
     * Without one, the system profile is found by O365_SERVICE and/or PROFILE_ID, and selected is
     * always false.
     */
    public static JSONObject getProfileActions(JSONObject criteria, ArrayList params, ADSResourceBundle rb) throws Exception {
        JSONObject categoryInfo = new JSONObject();
        JSONArray actions = new JSONArray();
        Criteria c = null;
        String table = "";
        SelectQuery query = null;
        if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null) {
            query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
            Join auditAction = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.LEFT_JOIN);
            Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, Join.LEFT_JOIN);
            // The join criteria limit the joined rows to this report profile. Each action then
            // joins at most its own configuration row and is not repeated for other profiles.
            Join profileActions = new Join("O365AuditVsActions", "O365ReportProfileVsParameters", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN);
            c = new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), criteria.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileVsParameters", "ACTION_ID"), Column.getColumn("O365AuditVsActions", "ACTION_ID"), QueryConstants.EQUAL));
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
            c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), criteria.get("PROFILE_ID"), QueryConstants.EQUAL));
            // A deprecated action is still listed when this report profile has it enabled, so
            // existing configurations remain visible.
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "IS_DEPRECATED"), false, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("O365ReportProfileVsParameters", "ENABLED"), true, QueryConstants.EQUAL)));
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "ENABLED"), true, QueryConstants.EQUAL));
            if (params != null) {
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), QueryConstants.IN));
            }
            query.setCriteria(c);
            query.addSortColumn(new SortColumn(Column.getColumn("O365AuditVsActions", "PRIORITY"), true));
            table = "O365ReportProfileVsParameters";

        } else {

            if (criteria.has("O365_SERVICE")) {
                c = new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), criteria.get("O365_SERVICE"), QueryConstants.EQUAL);
            }
            if (criteria.has("PROFILE_ID")) {
                c = (c != null) ? c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), criteria.get("PROFILE_ID"), QueryConstants.EQUAL)) : new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), criteria.get("PROFILE_ID"), QueryConstants.EQUAL);
            }
            // Only the first matching system profile is used. When none matches, query stays null,
            // the execution below throws and is logged, and the result has no O365_ACTIONS.
            DataObject dObj = CommonUtil.getPersistence().get("O365ProfileDetails", c);

            Row r = dObj.getRow("O365ProfileDetails");
            if (r != null) {
                categoryInfo.put("PROFILE_ID", r.get("PROFILE_ID"));
                Join actionJoin = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN);
                Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, Join.LEFT_JOIN);
                query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
                c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, QueryConstants.EQUAL);
                query.addJoin(actionJoin);
                query.addJoin(paramValues);
                query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
                query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
                Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
                query.addSelectColumn(Column.getColumn("O365AuditVsActions", "ACTION_DISPLAY_NAME"));
                query.addSelectColumn(Column.getColumn("O365AuditVsActions", "DESCRIPTION"));
                query.addSelectColumn(Column.getColumn("O365AuditVsActions", "CRITERIA_VALUE"));
                query.addSelectColumn(cd);
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "IS_DEPRECATED"), false, QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "ENABLED"), true, QueryConstants.EQUAL));
                if (params != null) {
                    c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), QueryConstants.IN));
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
                // The label is ACTION_DISPLAY_NAME, or PARAMETER_VALUE_DISPLAY when that is null,
                // resolved as a resource key.
                action.put("CLIENT_VALUE", rb.getString((String) ((ds.getValue("ACTION_DISPLAY_NAME") == null) ? ds.getValue("PARAMETER_VALUE_DISPLAY") : ds.getValue("ACTION_DISPLAY_NAME"))));
                action.put("UNIQUE_DISPLAY_VALUE", action.getString("CLIENT_VALUE"));
                action.put("PK", action.get("SERVER_VALUE"));
                data.put(action.getString("CLIENT_VALUE"));
                // DATA is [label, value, description]. The conditional binds first, so a null
                // PARAMETER_VALUE gives "" even when CRITERIA_VALUE is set. Otherwise the two are
                // joined with a space, for example "10" and "days" give "10 days".
                if (ds.getValue("CRITERIA_VALUE") != null) {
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
            // In the report-profile mode, PROFILE_DETAILS must be present, with its own
            // REPORT_PROFILE_ID. It is filled from one joined read and returned under the same
            // key.
            if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null) {
                JSONObject profileDetails = criteria.getJSONObject("PROFILE_DETAILS");
                SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
                sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileThresholdSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365ReportProfileThresholdSettings", "O365ReportProfileThresholdVsColumns", new String[]{"THRESHOLD_SETTINGS_ID"}, new String[]{"THRESHOLD_SETTINGS_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("O365ReportProfiles", "O365AlertProfileSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
                DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
                setConfiguredRules(profileDetails, rb, dObj);
                setThresholdDetails(profileDetails, dObj);
                // Alert profiles also get every alert-settings column and their "ALERT" mail
                // templates copied in.
                if (criteria.optBoolean("IS_ALERT")) {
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

    /**
     * Overload using the default resource bundle.
     */
    public static JSONObject getAccountUsers(JSONObject targetProps) {
        return getAccountUsers(targetProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Overload using the default resource bundle.
     */
    public static JSONObject getMailboxes(JSONObject targetProps) {
        return getMailboxes(targetProps,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /*
     * Account-user lookup: builds the query for users, mailboxes or groups, applies search,
     * navigation and group filters, pages the results and assembles the JSON response.
     */
    public static JSONObject getAccountUsers(JSONObject targetProps, ADSResourceBundle rb) {
        // Every step runs inside one try. Any exception is logged, and the data model built so far
        // is returned, which may be empty.
        JSONObject dataModel = new JSONObject();
        JSONArray users = null;
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject columnObject = null;
        try {
            Long accountId = targetProps.getLong("O365_ACCOUNT_ID");
            String tableName = targetProps.optString("TABLE_NAME", null);
            String tableColumn = targetProps.optString("TABLE_COLUMN", null);
            String deletedCol = "DELETED";
            // O365Users is resolved to the table returned by ManageLicenseHandler.getTableName(),
            // keyed by OBJECT_ID. The deleted-flag column follows that table: DELETED for
            // O365Mailboxes and IS_DELETED otherwise.
            if(tableName.equalsIgnoreCase("O365Users")) {
                tableName = ManageLicenseHandler.getTableName();
                tableColumn = "OBJECT_ID";
                deletedCol = tableName.equalsIgnoreCase("O365Mailboxes")?"DELETED":"IS_DELETED";
            } else if(tableName.equalsIgnoreCase("O365Groups")){
                deletedCol = "IS_DELETED";
            }
            String selectTable = targetProps.optString("SELECT_TABLE", null);
            JSONObject profileDetails = targetProps.optJSONObject("PROFILE_DETAILS");
            JSONObject navigation = targetProps.has("NAVIGATION") ? targetProps.getJSONObject("NAVIGATION") : null;
            JSONObject filterObj = targetProps.has("GROUP_FILTERS") ? targetProps.getJSONObject("GROUP_FILTERS") : null;

            // Column names for searching come from tableColumns: MAILBOX for the mailbox table,
            // otherwise the TARGET_TYPE entry.
            if(tableName.equalsIgnoreCase("O365Mailboxes")){
                columnObject = ProfileHandler.tableColumns.getJSONObject("MAILBOX");
            } else {
                columnObject = ProfileHandler.tableColumns.getJSONObject(targetProps.optString("TARGET_TYPE", null));
            }

            //Based on type and tableName
            Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;

            // Finds the latest generation of the report named by BASE_TABLE. If its row has a
            // version, only rows with GENERATION_ID at or above it are kept. If not, rows must be
            // linked to that generation through O365ObjectReportResult. With no generation row, no
            // generation filter applies.
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.optString("BASE_TABLE", null), QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
            long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
            Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
            Join join = null;
            if (reportGenRow != null) {
                Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));
                    join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{tableColumn}, new String[]{tableColumn}, Join.INNER_JOIN);
                }
            }
            // Rows flagged deleted are left out.
            crit = DBUtil.andCriteria(crit, new Criteria(Column.getColumn(tableName, deletedCol), Boolean.valueOf(true), QueryConstants.NOT_EQUAL));
            Boolean usersTableUpdated = true;
            Boolean isSearch = false;
            Criteria searchC = null;
            // Each TARGET_COLUMNS entry with a SEARCH_VALUE adds a CONTAINS match with the
            // case-sensitivity flag off, on SERVER_VALUE or else COLUMN_NAME. All such matches
            // must hold.
            if(targetProps.has("TARGET_COLUMNS")) {
               JSONArray tableColumns = new JSONArray(targetProps.optString("TARGET_COLUMNS", null));
               for(int i =0;i < tableColumns.length();i++){
                   if((tableColumns.getJSONObject(i)).has("SEARCH_VALUE")){
                       Criteria searchNew = new Criteria(Column.getColumn(tableName, tableColumns.getJSONObject(i).has("SERVER_VALUE") ? tableColumns.getJSONObject(i).optString("SERVER_VALUE", null) : tableColumns.getJSONObject(i).optString("COLUMN_NAME", null)), tableColumns.getJSONObject(i).get("SEARCH_VALUE"), QueryConstants.CONTAINS, false);
                       searchC = searchC != null ? searchC.and(searchNew) : searchNew;
                   }
               }
            }
            if(searchC != null){
                isSearch = true;
                crit = crit.and(searchC);
            }
            if (!tableName.equalsIgnoreCase("O365Groups") && accountId != -1) {
                HDTAuthHandler.getAuthObject();
                String prefix = Office365Handler.getAccountDetails(accountId).optString("O365_ACCOUNT", null);
                crit = crit.and(new Criteria(Column.getColumn(tableName,columnObject.optString( "UPN", null)), "", QueryConstants.CONTAINS));
                // Unless ALLOW_ALL is true, only managed rows are listed. Groups and account id -1
                // skip this block.
                if(targetProps.optBoolean("ALLOW_ALL") == false) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL));
                }
            }
            int selectedCount;
            if(navigation != null ) {
                // Page size and page number are parsed from text, so both numbers and numeric
                // strings work.
                recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25")) : 25;
                pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1")) : 1;
                // With navigation present, the search columns come from the TARGET_TYPE entry even
                // for the mailbox table.
                columnObject = ProfileHandler.tableColumns.getJSONObject(targetProps.optString("TARGET_TYPE", null));
                if(navigation.has("SEARCH_QUERY")) {
                    JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");
                    if(searchQuery.has("USER_NAME") && !searchQuery.optString("USER_NAME", null).equalsIgnoreCase("")){
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("USER_NAME", null)), searchQuery.optString("USER_NAME", null), QueryConstants.CONTAINS, false));
                    }if(searchQuery.has("UPN") && !searchQuery.optString("UPN", null).equalsIgnoreCase("")){
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)), searchQuery.optString("UPN", null), QueryConstants.CONTAINS, false));
                    }
                }
                if(navigation.has("FILTER_BY_MANAGED")) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), navigation.getBoolean("FILTER_BY_MANAGED"),QueryConstants.CONTAINS));
                }
                // MANAGED_USERS is recounted whenever a filter or search is present, or when the
                // client has not yet sent SELECTED_COUNT. Otherwise the client's SELECTED_COUNT is
                // returned unchanged. The count always adds MANAGED = true, except for groups.
                if(navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT") || !navigation.has("SELECTED_COUNT")) {
                    Criteria countCriteria = crit;
                    if (!tableName.equalsIgnoreCase("O365groups"))
                        countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL));
                    selectedCount = getCount(tableName, join, countCriteria).intValue();
                } else{
                    selectedCount = navigation.getInt("SELECTED_COUNT");
                }
            } else{
                int totalCount = getCount(tableName, join, crit).intValue();
                Criteria countCriteria = crit;
                if (!tableName.equalsIgnoreCase("O365Groups"))
                    countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL));
                selectedCount = getCount(tableName, join, countCriteria).intValue();
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // With a report profile, a left join against selectTable marks rows already chosen for
            // it (REPORT_PROFILE_ID not null). IS_ENABLED switches to an inner join, so only
            // chosen rows are listed.
            if ((profileDetails != null) && (profileDetails.has("REPORT_PROFILE_ID"))) {
                Criteria c1 = new Criteria(Column.getColumn(selectTable, "REPORT_PROFILE_ID"), Long.valueOf(profileDetails.getLong("REPORT_PROFILE_ID")), QueryConstants.EQUAL);
                Join profileJoin = new Join(Table.getTable(tableName), Table.getTable(selectTable), new String[]{tableColumn}, new String[]{"OBJECT_ID"}, targetProps.optBoolean("IS_ENABLED") ? Join.INNER_JOIN : Join.LEFT_JOIN);
                Criteria c2 = new Criteria(Column.getColumn(tableName, tableColumn), Column.getColumn(selectTable, "OBJECT_ID"), QueryConstants.EQUAL);
                profileJoin.setCriteria(c1.and(c2));
                query.addJoin(profileJoin);
                query.addSelectColumn(Column.getColumn(selectTable, "REPORT_PROFILE_ID"));
            }
            query.addJoin(join);
            String[] columnList = null;
            String upn = "";
            // The column order is fixed: index 0 is the id, 1 the display name, 2 the UPN or email
            // address. The row mapping below relies on these positions.
            if(tableName.equalsIgnoreCase("O365Users")) {
                columnList = new String[]{"OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED", "IS_DELETED","RECIPIENT_TYPE_DETAILS"};
                upn = "USER_PRINCIPAL_NAME";
                query.addSortColumn(new SortColumn(tableName, "USER_PRINCIPAL_NAME", true));
            } else if(tableName.equalsIgnoreCase("O365Mailboxes")) {
                columnList = new String[]{"OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED","RECIPIENT_TYPE_DETAILS"};
                upn = "MAILBOX_UPN";
                query.addSortColumn(new SortColumn(tableName, "MAILBOX_UPN", true));
            } else if(tableName.equalsIgnoreCase("O365Groups")){
              columnList = new String[]{tableColumn,"DISPLAY_NAME","EMAIL_ADDRESS","GROUP_TYPE"};
              upn = "EMAIL_ADDRESS";
              query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME", true));
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.setCriteria(crit);
            if(filterObj != null){
                if(filterObj.has("GROUPS")){
                    query.setDistinct(true);
                    String[] groupIds =  JSONUtil.getStringArray(filterObj.getJSONArray("GROUPS"));
                    query.addJoin(new Join(Table.getTable(tableName),Table.getTable("O365GroupMembers"), new String[]{upn}, new String[]{"EMAIL_ADDRESS"}, Join.INNER_JOIN));
                    crit = crit.and(Column.getColumn("O365GroupMembers","GROUP_ID"),groupIds,QueryConstants.IN);
                    crit = crit.and(Column.getColumn("O365GroupMembers","O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
                    crit = crit.and(Column.getColumn("O365GroupMembers","IS_DELETED"), false, QueryConstants.EQUAL);
                    reportId = ReportHandler.getReportId("GROUP_MEMBERS");
                    Row reportMemGenRow = ReportsActionHandler.getReportGenRow(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
                    if(reportMemGenRow != null){
                        Long groupMembersGenId = (Long) reportMemGenRow.get("REPORT_GENERATION_ID");
                        if (reportMemGenRow.get("REPORT_GENERATION_VERSION") != null) {
                            crit = crit.and(Column.getColumn("O365GroupMembers","GENERATION_ID"), groupMembersGenId, QueryConstants.GREATER_EQUAL);
                        } else {
                            crit = crit.and(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), groupMembersGenId, QueryConstants.EQUAL);
                            query.addJoin(new Join("O365GroupMembers", "O365ObjectReportResult", new String[]{ "HASH_ID" }, new String[]{ "HASH_ID" }, Join.INNER_JOIN));
                        }
                        if(groupMembersGenId == null) {
                            dataModel.put("eSTATUS", rb.getString("o365.component.users_selection.generate_report"));
                        }
                    }
                    query.setCriteria(crit);
                } else if(filterObj.has("USERS")){
                    // The USERS filter limits rows to the given OBJECT_IDs.
                    String[] userId =  JSONUtil.getStringArray(filterObj.getJSONArray("USERS"));
                    crit = crit.and(Column.getColumn(tableName,"OBJECT_ID"), userId, QueryConstants.IN);
                    query.setCriteria(crit);
                }
            }
            // Same last-page clamp as getProfiles. Example: 30 rows at 25 per page with page -1
            // gives page 2, startCount 26, and END_COUNT 25 + 5 = 30. With no rows the page
            // becomes 0 and startCount 1 - 25 = -24. START_COUNT and END_COUNT are then reported
            // as 0.
            int totalUsers = ReportHandler.getQueryResultCount(query);
            int maxPageNav = totalUsers / recPerPage;
            if ((pageNav == -1) || (pageNav > maxPageNav)) {
                if (totalUsers % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            startCount = (recPerPage * pageNav - recPerPage + 1);
            query.setRange(new Range(startCount, recPerPage));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            users = new JSONArray();
            if(dataSet.next()) {
                do {
                    JSONObject usersDetails = new JSONObject();
                    usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
                    usersDetails.put("SERVER_VALUE", dataSet.getValue(columnList[0]));
                    // The UPN is stored under its own column name, for example MAILBOX_UPN, and as
                    // CLIENT_VALUE. An empty UPN shows "-" and has no CLIENT_VALUE.
                    String upnValue = dataSet.getAsString(columnList[2]);
                    if (upnValue != null && !upnValue.equals("")) {
                        usersDetails.put(columnList[2], upnValue);
                        usersDetails.put("CLIENT_VALUE", upnValue);
                    }else{
                        usersDetails.put(columnList[2], "-");
                    }
                    usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));

                    // ENABLED is true only when navigation carries REPORT_PROFILE_ID and the
                    // profile join found a row.
                    if(navigation != null && navigation.has("REPORT_PROFILE_ID") && dataSet.getValue("REPORT_PROFILE_ID") != null){
                        usersDetails.put("ENABLED",true);
                    } else {
                        usersDetails.put("ENABLED", false);
                    }
                    if(tableName.equalsIgnoreCase("O365Users")){
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    } else if(!tableName.equalsIgnoreCase("O365Groups")){
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    } else {
                        usersDetails.put("GROUP_TYPE", dataSet.getValue("GROUP_TYPE"));
                        usersDetails.put("TARGET_TYPE", "GROUPS");
                    }
                    // CONDITION_VALUE gives the client what it needs to turn the selection into a
                    // rule condition on the id column.
                    JSONObject conditionValue = new JSONObject();
                    conditionValue.put("COLUMN_VALUE", dataSet.getValue(columnList[0]));
                    conditionValue.put("TARGET_TYPE", usersDetails.get("TARGET_TYPE"));
                    conditionValue.put("TABLE_NAME", tableName);
                    conditionValue.put("COLUMN_NAME",columnList[0]);
                    usersDetails.put("CONDITION_VALUE",conditionValue);
                    users.put(usersDetails);
                    endCount++;
                }
                while (dataSet.next());
                if(tableName.equalsIgnoreCase("O365Users")) {
                    users = updateRecipientTypes(users, accountId);
                }
                // USERS and VALUES are set only when at least one row was returned, so clients
                // must handle their absence.
                dataModel.put("USERS", users);
                dataModel.put("VALUES",users);
            }
            if(navigation==null)
                navigation = new JSONObject();
            navigation.put("START_COUNT", totalUsers < 1 ? 0 : startCount);
            navigation.put("END_COUNT", totalUsers < 1 ? 0 : (recPerPage * pageNav - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("REPORT_ID", reportId);
            dataModel.put("MANAGED_USERS", selectedCount);
            dataModel.put("IS_SEARCH", isSearch);
            JSONArray targetColumns = null;
            // Column headers for the picker: user headers for TARGET_TYPE USERS, group headers
            // otherwise, and mailbox headers whenever the table is O365Mailboxes.
            if(targetProps.optString("TARGET_TYPE", null).equalsIgnoreCase("USERS")){
                targetColumns = new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'USER_PRINCIPAL_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
            } else {
                targetColumns = new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.mail_address")+"','SERVER_VALUE':'EMAIL_ADDRESS'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.group_type")+"','SERVER_VALUE':'GROUP_TYPE'}]");
            }
            if (tableName.equalsIgnoreCase("O365Mailboxes")) {
              targetColumns = new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'MAILBOX_DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'MAILBOX_UPN'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
            }
            dataModel.put("TARGET_COLUMNS", targetColumns);

        } catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
          DBUtil.safeClose(connection, dataSet);
        }
      return dataModel;
    }
	

	/**
	 * Same flow as getAccountUsers, with the table fixed to O365Mailboxes. The UPN is always
	 * returned under USER_PRINCIPAL_NAME, whatever the source column is called.
	 */
	public static JSONObject getMailboxes(JSONObject targetProps, ADSResourceBundle rb) {

		JSONObject dataModel=new JSONObject();
		JSONArray users=null;

		DataSet dataSet=null;
		Connection connection=null;

		JSONObject columnObject=null;
		
		try {

			Long accountId=targetProps.getLong("O365_ACCOUNT_ID");
			String tableName="O365Mailboxes", tableColumn="OBJECT_ID", selectTable=targetProps.optString("SELECT_TABLE", null);

			JSONObject profileDetails=targetProps.optJSONObject("PROFILE_DETAILS");
			JSONObject navigation=targetProps.has("NAVIGATION")? targetProps.getJSONObject("NAVIGATION"):null;

			columnObject=tableColumns.getJSONObject("MAILBOX");

			Criteria crit= new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

			int recPerPage=25,pageNav=1,startCount=0,endCount=0;

			// Look up the report that backs the base table
			Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.optString("BASE_TABLE", null), QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
			long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());

			Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
			Join join=null;
			if(reportGenRow!=null) {
				Long reportGenId= (Long)reportGenRow.get("REPORT_GENERATION_ID");
				if (reportGenRow.get("REPORT_GENERATION_VERSION") != null) {
					crit = crit.and(new Criteria(Column.getColumn(tableName,"GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL));
				}
				else {
					crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));
					join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String [] { tableColumn }, new String [] { tableColumn }, Join.INNER_JOIN);

				}
			}

			// Mailboxes flagged DELETED are left out.
			crit=DBUtil.andCriteria(crit,new Criteria(Column.getColumn(tableName,"DELETED"), true,QueryConstants.NOT_EQUAL));
			Boolean isFilterApplied= true;
			Boolean isSearch= false;
			Criteria searchC=null;
			if(targetProps.has("TARGET_COLUMNS")){

				JSONArray tableColumns=new JSONArray(targetProps.optString("TARGET_COLUMNS", null));
				for(int i=0; i<tableColumns.length(); i++){

					if(tableColumns.getJSONObject(i).has("SEARCH_VALUE")) {
						Criteria searchNew= new Criteria(Column.getColumn(tableName, tableColumns.getJSONObject(i).optString("SERVER_VALUE",null)), tableColumns.getJSONObject(i).get("SEARCH_VALUE"), QueryConstants.CONTAINS,false);
						searchC=searchC!=null?searchC.and(searchNew):searchNew;
					}
				}
			}
			if(searchC!=null){
				isSearch=true;
				crit=crit.and(searchC);
			}

			// Restrict to entries with a UPN and, unless ALLOW_ALL is set, to managed ones

			if(!tableName.equalsIgnoreCase("O365Groups")&&(accountId !=-1)) {

				HDTAuthObject authHandler= HDTAuthHandler.getAuthObject();
				JSONObject accDetail= Office365Handler.getAccountDetails(accountId);
				String domain= accDetail.optString("O365_ACCOUNT", null);

				crit=crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)), "", QueryConstants.CONTAINS));
				if(!targetProps.optBoolean("ALLOW_ALL"))
					crit=crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
			}

			int selectedCount;

			if(navigation!=null) {
				recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25")):25;
				pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1")):1;
				// With navigation present, search columns switch to the TARGET_TYPE entry, as in
				// getAccountUsers.
				columnObject=tableColumns.getJSONObject(targetProps.optString("TARGET_TYPE", null));

				if(navigation.has("SEARCH_QUERY")) {

					JSONObject searchQuery=navigation.getJSONObject("SEARCH_QUERY");
					if(searchQuery.has("USER_NAME") && !searchQuery.optString("USER_NAME", null).equalsIgnoreCase(""))
						crit=crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("USER_NAME", null)), searchQuery.optString("USER_NAME", null), QueryConstants.CONTAINS,false));
					if(searchQuery.has("UPN") && !searchQuery.optString("UPN", null).equalsIgnoreCase(""))
						crit=crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString("UPN", null)), searchQuery.optString("UPN", null), QueryConstants.CONTAINS,false));
				}

				if(navigation.has("FILTER_BY_MANAGED"))
					crit= crit.and((new Criteria(Column.getColumn(tableName, "MANAGED"), navigation.getBoolean("FILTER_BY_MANAGED"), QueryConstants.CONTAINS)) );

				// MANAGED_USERS is recounted under the same conditions as in getAccountUsers.
				if(navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT")||!navigation.has("SELECTED_COUNT")) {
					Criteria countCriteria=crit;
					if(!tableName.equalsIgnoreCase("O365groups"))
						countCriteria=countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
					selectedCount = getCount(tableName,join,countCriteria).intValue();
				}
				else
					selectedCount=navigation.getInt("SELECTED_COUNT");
			}
			else {
				selectedCount = getCount(tableName,join,crit).intValue();
				Criteria countCriteria=crit;
				if(!tableName.equalsIgnoreCase("O365Groups"))
					countCriteria=countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
				selectedCount = getCount(tableName,join,countCriteria).intValue();
			}

			SelectQuery  query = new SelectQueryImpl(Table.getTable(tableName));

			// Marks mailboxes chosen for the report profile through a left join, or lists only
			// those when IS_ENABLED is true.
			if(profileDetails!=null && profileDetails.has("REPORT_PROFILE_ID")) {
				Criteria c1=new Criteria(Column.getColumn(selectTable, "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"),QueryConstants.EQUAL);
				Join profileJoin=new Join(Table.getTable(tableName), Table.getTable(selectTable), new String [] { tableColumn }, new String [] { "OBJECT_ID" },targetProps.optBoolean("IS_ENABLED")?Join.INNER_JOIN:Join.LEFT_JOIN);

				Criteria c2 = new Criteria(Column.getColumn(tableName, tableColumn),  Column.getColumn(selectTable, "OBJECT_ID"), QueryConstants.EQUAL);
				profileJoin.setCriteria(c1.and(c2));
				query.addJoin(profileJoin);
				query.addSelectColumn(Column.getColumn(selectTable, "REPORT_PROFILE_ID"));
			}
			query.addJoin(join);
			String [] columnList = null;
			String upn = "";
			if (tableName.equalsIgnoreCase("O365Users")) {
				columnList = new String [] { "OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED","IS_DELETED","RECIPIENT_TYPE_DETAILS" };
				upn = "USER_PRINCIPAL_NAME";
				query.addSortColumn(new SortColumn(tableName, "USER_PRINCIPAL_NAME", true));
			}
			else if (tableName.equalsIgnoreCase("O365Mailboxes")) {
				columnList = new String [] { "OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED", "RECIPIENT_TYPE_DETAILS" };
				upn = "MAILBOX_UPN";
				query.addSortColumn(new SortColumn(tableName, "MAILBOX_UPN", true));
			}
			else if (tableName.equalsIgnoreCase("O365Groups")) {
				columnList = new String [] { tableColumn, "DISPLAY_NAME", "EMAIL_ADDRESS","GROUP_TYPE" };
				upn = "EMAIL_ADDRESS";
				query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME", true));
			}
			query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			query.setCriteria(crit);

			int totalUsers=ReportHandler.getQueryResultCount(query);

			// Clamp the page number to the last page and fetch only that page
			int maxPageNav = totalUsers / recPerPage;
			if (pageNav == -1 || pageNav > maxPageNav) {
				if (totalUsers % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			// Start row for the clamped page. Page 2 at 25 per page gives 26.
			startCount = (((pageNav * recPerPage) - recPerPage) + 1);
			query.setRange(new Range(startCount, recPerPage));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			dataSet = relationalAPI.executeQuery(query, connection);
			users=new JSONArray();

			if(dataSet.next()) {

				do {

					JSONObject usersDetails=new JSONObject();
					usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
					usersDetails.put("SERVER_VALUE", dataSet.getValue(columnList[0]));
					// An empty or missing UPN shows "-" and gets no CLIENT_VALUE.
					String upnValue=dataSet.getValue(columnList[2])!=null?dataSet.getValue(columnList[2]).toString():null;
					if(upnValue!=null && !upnValue.equals("")) {
						usersDetails.put("USER_PRINCIPAL_NAME", upnValue);
						usersDetails.put("CLIENT_VALUE", upnValue);
					}
					else
						usersDetails.put("USER_PRINCIPAL_NAME", "-");
					usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));

					if(navigation!=null && navigation.has("REPORT_PROFILE_ID") && dataSet.getValue("REPORT_PROFILE_ID")!=null)
						usersDetails.put("ENABLED", true);
					else
						usersDetails.put("ENABLED", false);
                    if(tableName.equalsIgnoreCase("O365Users")) {
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    }else if(tableName.equalsIgnoreCase("O365Groups")) {
						usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("GROUP_TYPE"));
						usersDetails.put("TARGET_TYPE", "GROUPS");
					}else{
						usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
						usersDetails.put("TARGET_TYPE", "USERS");
					}
					JSONObject conditionValue = new JSONObject();
					conditionValue.put("COLUMN_VALUE",dataSet.getValue(columnList[0]));
					conditionValue.put("TARGET_TYPE", usersDetails.get("TARGET_TYPE"));
					conditionValue.put("TABLE_NAME", tableName);
					conditionValue.put("COLUMN_NAME", columnList[0]);
					usersDetails.put("CONDITION_VALUE",conditionValue);

					users.put(usersDetails);
					endCount++;
				}while(dataSet.next());
				if(tableName.equalsIgnoreCase("O365Users")){
					users = updateRecipientTypes(users,accountId);
				}

				dataModel.put("USERS", users);
				dataModel.put("VALUES", users);
			}

			if(navigation==null) {
				navigation=new JSONObject();
			}

			navigation.put("START_COUNT", totalUsers<1?0:startCount);
			navigation.put("END_COUNT", totalUsers<1?0:recPerPage*pageNav - recPerPage + endCount);
			navigation.put("TOTAL_COUNT", totalUsers);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);

			dataModel.put("NAVIGATION", navigation);
			dataModel.put("TABLE_NAME", tableName);
			dataModel.put("REPORT_ID", reportId);
			dataModel.put("MANAGED_USERS", selectedCount);
			dataModel.put("IS_SEARCH", isSearch);
			
			JSONArray targetColumns;
			if(targetProps.optString("TARGET_TYPE", null).equalsIgnoreCase("USERS")) { 
				targetColumns=new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'USER_PRINCIPAL_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
			}else {
				targetColumns=new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.mail_address")+"','SERVER_VALUE':'EMAIL_ADDRESS'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.group_type")+"','SERVER_VALUE':'GROUP_TYPE'}]");
			}
			if(tableName.equalsIgnoreCase("O365Mailboxes")){
				targetColumns=new JSONArray("[{'CLIENT_VALUE':'"+rb.getString("o365.client_value.display_name")+"','SERVER_VALUE':'MAILBOX_DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'MAILBOX_UPN'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"','SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
			}
			dataModel.put("TARGET_COLUMNS", targetColumns);
		} catch (Exception e) {

			logger.log(Level.INFO,e.getMessage(),e);
		}
		finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return dataModel;
	}

	/**
	 * Copies a custom view into profileDetails. VIEW_COLUMNS and VIEW_FILTER are parsed into
	 * arrays, with SUMMARY_VIEW and FILTER_VIEW flags telling whether each is present. USER_ID is
	 * left out. Failures are only logged.
	 */
	public static void getViewDetails(JSONObject profileDetails) {

		try {
			Criteria c=null;
			// The default view is requested with VIEW_TYPE -1 together with REPORT_PROFILE_ID.
			// equals matches only an Integer -1, so a Long -1 takes the VIEW_ID branch.
			if(profileDetails.has("VIEW_TYPE") && profileDetails.get("VIEW_TYPE").equals(-1))
			{
				c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"),
						profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
				c =  c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"),(long)-1, QueryConstants.EQUAL));
			}
			else
				c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_ID"),
						profileDetails.getLong("VIEW_ID"), QueryConstants.EQUAL);
					
			DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomView", c);

			if(!dObj.isEmpty()) {

				Row r=dObj.getFirstRow("O365ReportProfileCustomView");

				List<String> columns=r.getColumns();

				for(String column:columns) {

					if(column.equalsIgnoreCase("VIEW_COLUMNS")) {
						if(r.get(column)==null) {
							profileDetails.put("SUMMARY_VIEW", false);
							continue;
						}
						profileDetails.put(column, new JSONArray(r.get(column).toString()));
						profileDetails.put("SUMMARY_VIEW", true);
					}
					else
						if(column.equalsIgnoreCase("VIEW_FILTER")) {
							if(r.get(column)==null) {
								profileDetails.put("FILTER_VIEW", false);
								continue;
							}
							profileDetails.put(column, new JSONArray(r.get(column).toString()));
							profileDetails.put("FILTER_VIEW", true);
						}
						else if (!column.equalsIgnoreCase("USER_ID")) 
							profileDetails.put(column, r.get(column));
					}
				}
		} catch (Exception e) {

			logger.log(Level.INFO,e.getMessage(),e);
		}
	}

	/**
	 * Overload using the default resource bundle.
	 */
	public static JSONArray getCustomViews(JSONObject auditData) throws Exception {
		return getCustomViews(auditData, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Lists the views of a report profile that the current user may use: the user's own views,
	 * views without an owner, and default views (VIEW_TYPE -1). Each entry gives VIEW_ID,
	 * VIEW_NAME, VIEW_TYPE and IS_SUMMARY_VIEW.
	 */
	public static JSONArray getCustomViews(JSONObject auditData, ADSResourceBundle rb) throws Exception {

		Long reportProfileId=auditData.getLong("REPORT_PROFILE_ID");
		Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"),
				reportProfileId, QueryConstants.EQUAL);

		Criteria userCrit = new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"),
			AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL);
		userCrit = userCrit.or(new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"),
			null, QueryConstants.EQUAL));
		userCrit = userCrit.or(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"),
			-1, QueryConstants.EQUAL));
		
		c = c.and(userCrit);
		
		DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomView", c);
		JSONArray views= new JSONArray();
		// Ascending VIEW_TYPE puts the default view (-1) ahead of user views (1).
		dObj.sortRows("O365ReportProfileCustomView",new SortColumn[]{new SortColumn(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"),true)});
		if(!dObj.isEmpty()) {

			Iterator<Row> it=dObj.getRows("O365ReportProfileCustomView", c);
			while(it.hasNext()) {

				Row r=it.next();

				JSONObject view=new JSONObject();
				view.put("VIEW_ID", r.get("VIEW_ID"));
				view.put("VIEW_NAME", r.get("VIEW_NAME"));
				view.put("VIEW_TYPE", r.get("VIEW_TYPE"));
				// A view counts as a summary view when it stores VIEW_COLUMNS.
				view.put("IS_SUMMARY_VIEW", (r.get("VIEW_COLUMNS")!=null?true:false));
				views.put(view);
			}
		}

		return views;
	}

	/**
	 * Copies every column of the report profile into reportDetails. Nothing is added when the id
	 * does not exist.
	 */
	public static void getReportProfileDetails(JSONObject reportDetails) throws Exception {

		DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),
				reportDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));

		if(!dObj.isEmpty()) {

			Row r=dObj.getFirstRow("O365ReportProfiles");
			List<String> columns=r.getColumns();

			for(String column:columns) {

				reportDetails.put(column, r.get(column));
			}
		}
	}

	/**
	 * Looks up a system profile's id by PROFILE_NAME. An unknown name throws, because the
	 * first-row lookup or the get on its result fails.
	 */
	public static Long getProfileId(String name) throws Exception {

		Row r = CommonUtil.getPersistence().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), name, QueryConstants.EQUAL)).getFirstRow("O365ProfileDetails");
		return (Long)r.get("PROFILE_ID");
	}
	
	/**
	 * Returns the named system profile's row as JSON, through DBUtil.rowToJson.
	 */
	public static JSONObject getProfileDetails(String profileName) throws Exception {

		Row r = CommonUtil.getPersistenceLite().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), profileName, QueryConstants.EQUAL)).getFirstRow("O365ProfileDetails");
		return DBUtil.rowToJson(r);
	}
	
	/**
	 * Returns the system profile's row for this id as JSON.
	 */
	public static JSONObject getProfileDetails(Long profileId) throws Exception {

		Row r = CommonUtil.getPersistenceLite().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getFirstRow("O365ProfileDetails");
		return DBUtil.rowToJson(r);
	}

    /**
     * Returns false for an unknown id, otherwise the stored ENABLED value.
     */
    public static boolean isProfileEnabled(final Long reportProfileId) throws Exception {
        boolean isProfileEnabled = false;
        final DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            final Row r = dObj.getFirstRow("O365ReportProfiles");
            isProfileEnabled = (Boolean) r.get("ENABLED");
        }
        return isProfileEnabled;
    }

    /**
     * Overload using the default resource bundle.
     */
    public static JSONArray getProfileMacros(final Long reportProfileId, final String profileName) throws Exception {
        return ProfileHandler.getProfileMacros(reportProfileId, profileName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Overload using the default resource bundle.
     */
    public static JSONArray getFilterableColumns(final Long reportProfileId, final String profileName) throws Exception {
        return ProfileHandler.getFilterableColumns(reportProfileId, profileName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists the visible, filterable columns of a profile as macros. reportProfileId is compared
     * with O365ProfileVsColumns.PROFILE_ID and wins when both arguments are given. With neither
     * argument, columns of all profiles are returned. Each macro is the column row as JSON plus
     * SERVER_VALUE, CLIENT_VALUE, the translated display name, ATTRIBUTE and COLUMN_TYPE.
     */
    public static JSONArray getProfileMacros(final Long reportProfileId, final String profileName, final ADSResourceBundle rb) throws Exception {
        final JSONArray macros = new JSONArray();
        final List<String> tables = new ArrayList<String>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        tables.add("O365AttributeDetails");
        Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_HIDDEN"), true, QueryConstants.NOT_EQUAL);
        if (reportProfileId != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
        }
        else if (profileName != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), profileName, QueryConstants.EQUAL));
        }
        c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "FILTERABLE"), 0, QueryConstants.NOT_EQUAL));
        final DataObject dObj = CommonUtil.getPersistence().get(tables, c);
        if (!dObj.isEmpty()) {
            final Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
            while (it.hasNext()) {
                final Row r = it.next();
                final JSONObject macro = DBUtil.rowToJson(r);
                final ColumnDataType columnDataType = ColumnDataType.getColumnDataType((Long) r.get("COLUMN_TYPE"));
                // CLIENT-type columns carry the type's name as SERVER_VALUE, not a column name.
                if (columnDataType.equals(ColumnDataType.CLIENT)) {
                    macro.put("SERVER_VALUE", columnDataType.toString());
                } else {
                    macro.put("SERVER_VALUE", r.get("COLUMN_NAME"));
                }
                macro.put("CLIENT_VALUE", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macro.put("COLUMN_DISPLAY_NAME", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                // The attribute row must be in the DataObject, otherwise this get throws and the
                // method fails.
                macro.put("ATTRIBUTE", dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), QueryConstants.EQUAL)).get("ATTRIB_NAME"));
                macro.put("COLUMN_TYPE",columnDataType.getColumnDataType() );
                macros.put(macro);
            }
        }
        return macros;
    }

    /**
     * Same as getProfileMacros with arguments, but hidden columns are included, and rows are
     * sorted by FILTERABLE descending so higher FILTERABLE values come first.
     */
    public static JSONArray getFilterableColumns(final Long reportProfileId, final String profileName, final ADSResourceBundle rb) throws Exception {
        final JSONArray macros = new JSONArray();
        final List<String> tables = new ArrayList<String>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        tables.add("O365AttributeDetails");
        Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails", "FILTERABLE"), 0, QueryConstants.NOT_EQUAL);
        if (reportProfileId != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
        }
        else if (profileName != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), profileName, QueryConstants.EQUAL));
        }
        final DataObject dObj = CommonUtil.getPersistence().get(tables, c);
        final SortColumn sortColumn = new SortColumn(Column.getColumn("O365ProfileColumnDetails", "FILTERABLE"), false);
        dObj.sortRows("O365ProfileColumnDetails", new SortColumn[] { sortColumn });
        if (!dObj.isEmpty()) {
            final Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
            while (it.hasNext()) {
                final Row r = it.next();
                final JSONObject macro = DBUtil.rowToJson(r);
                final ColumnDataType columnDataType = ColumnDataType.getColumnDataType((Long) r.get("COLUMN_TYPE"));
                if (columnDataType.equals(ColumnDataType.CLIENT)) {
                    macro.put("SERVER_VALUE", columnDataType.toString());
                } else {
                    macro.put("SERVER_VALUE", r.get("COLUMN_NAME"));
                }
                macro.put("CLIENT_VALUE", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macro.put("COLUMN_DISPLAY_NAME", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macro.put("ATTRIBUTE", dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), QueryConstants.EQUAL)).get("ATTRIB_NAME"));
                macro.put("COLUMN_TYPE",columnDataType.getColumnDataType() );
                macros.put(macro);
            }
        }
        return macros;
    }

    /**
     * Builds the macro menu for every profile with PROFILE_BASE_TYPE 1. Filterable, visible
     * columns are grouped under their translated category display name as [{MACRO_HEADER,
     * CHILD_MACROS}]. Rows without a category are skipped. Errors return whatever was collected.
     */
    public static JSONArray getProfileMacros() {
        JSONArray macros = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            // Profiles with this SUB_CATEGORY are left out of the macro list.
            final String[] deprecatedProfilesSubCategory = new String[]{"AZURE_ACCOUNT_LOGON"};
            final SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileColumnDetails"));
            query.addJoin(new Join("O365ProfileColumnDetails", "O365ProfileVsColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("O365ProfileVsColumns", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"));
            query.addSelectColumn(Column.getColumn("O365ProfileDetails", "CATEGORY_DISPLAY_NAME"));
            // Grouping by all four selected columns removes duplicate rows caused by the same
            // column appearing in several profiles of one category.
            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"));
            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"));
            query.addGroupByColumn(Column.getColumn("O365ProfileDetails", "CATEGORY_DISPLAY_NAME"));
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_HIDDEN"), true, QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "FILTERABLE"), 0, QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_BASE_TYPE"), 1, QueryConstants.EQUAL));
            // leave out the deprecated profile sub-categories
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails", "SUB_CATEGORY"), deprecatedProfilesSubCategory, QueryConstants.NOT_IN));
            query.setCriteria(criteria);
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            final JSONObject macroHeaderMap = new JSONObject();
            while (dataSet.next()) {
                final String headerValue = dataSet.getAsString("CATEGORY_DISPLAY_NAME");
                if (headerValue != null) {
                    if (!macroHeaderMap.has(headerValue)) {
                        macroHeaderMap.put(headerValue, new JSONArray());
                    }
                    final JSONObject macro = new JSONObject();
                    macro.put("CLIENT_VALUE", rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                    final ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataSet.getAsLong("COLUMN_TYPE"));
                    if (columnDataType.equals(ColumnDataType.CLIENT)) {
                        macro.put("SERVER_VALUE", columnDataType.toString());
                    } else {
                        macro.put("SERVER_VALUE", dataSet.getValue("COLUMN_NAME"));
                    }
                    macroHeaderMap.getJSONArray(headerValue).put(macro);
                }
            }
            // Header order follows the key iteration of the JSONObject, not the query order.
            Iterator keys = macroHeaderMap.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                macros.put(new JSONObject().put("MACRO_HEADER", rb.getString(key)).put("CHILD_MACROS", macroHeaderMap.get(key)));
            }
        } catch (Exception e) {
            ProfileHandler.logger.log(Level.INFO, "Exception while fetching Macros", e);
            return macros;
        }
        finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return macros;
    }

    /**
     * Overload that excludes nothing.
     */
    public static void getUIComponents(JSONObject uiComponents) {
        ProfileHandler.getUIComponents(uiComponents, new ArrayList());
    }

    /**
     * Overload using the default resource bundle.
     */
    public static void getUIComponents(JSONObject uiComponents, List excludeComponents) {
        ProfileHandler.getUIComponents(uiComponents, HDTAuthHandler.getDefaultADSResourceBundle(), excludeComponents);
    }

    /**
     * Puts the UI components of a profile into uiComponents under UI_COMPONENTS. The value is null
     * when the profile has no components. When PROFILE_ID is absent, the profile is loaded first
     * through getProfileDetails, which needs REPORT_PROFILE_ID. Each component merges its
     * component row, its criteria-map row and some derived defaults.
     */
    public static void getUIComponents(JSONObject uiComponents, ADSResourceBundle rb, List excludeComponents) {
        JSONArray components = null;
        try {
            Criteria crit = null;
            if (!uiComponents.has("PROFILE_ID")) {
                ProfileHandler.getProfileDetails(uiComponents);
            }
            // Temporary profiles hide the time-period component. The caller's excludeComponents
            // list is changed in place.
            if (uiComponents.optBoolean("IS_TEMPORARY", false)) {
                excludeComponents.add("DB_TIME_PERIOD");
            }
            final List<String> tablesList = new ArrayList<String>();
            tablesList.add("O365ProfileVsComponents");
            tablesList.add("O365UIComponents");
            tablesList.add("O365ProfileCriteriaMap");
            crit = new Criteria(Column.getColumn("O365ProfileVsComponents", "PROFILE_ID"), uiComponents.getLong("PROFILE_ID"), QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365UIComponents", "COMPONENT_ID"), Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), QueryConstants.EQUAL);
            final Join compJoin = new Join("O365ProfileVsComponents", "O365UIComponents", crit, Join.LEFT_JOIN);
            final SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileVsComponents"));
            query.setCriteria(crit);
            query.addJoin(compJoin);
            query.addSelectColumn(Column.getColumn("O365UIComponents", "*"));
            query.addSelectColumn(Column.getColumn("O365ProfileVsComponents", "*"));
            // The components are read with a multi-table persistence get. The SelectQuery built
            // above is not executed.
            final DataObject dT = CommonUtil.getPersistence().get(tablesList, crit);
            if (!dT.isEmpty()) {
                components = new JSONArray();
                final Iterator iterator = dT.getRows("O365UIComponents");
                while (iterator.hasNext()) {
                    final JSONObject componentDataModel = new JSONObject();
                    Row comRow = (Row) iterator.next();
                    final String componentName = comRow.get("COMPONENT_NAME").toString();
                    List<String> columns = comRow.getColumns();
                    for (String column : columns) {
                        // The COMPONENT_TYPE value itself becomes a key set to true. For example,
                        // a type of "TEXT" yields "TEXT": true, which the client can test for
                        // directly.
                        if (column.equals("COMPONENT_TYPE")) {
                            componentDataModel.put((String)comRow.get(column), true);
                        } else if (column.equals("COMPONENT_LABEL_PREFIX") || column.equals("COMPONENT_LABEL_SUFFIX")) {
                            // Label prefix and suffix are resource keys and are translated.
                            componentDataModel.put(column, rb.getString((String) comRow.get(column)));
                        } else {
                            componentDataModel.put(column, comRow.get(column));
                        }
                        if (column.equals("COMPONENT_NAME") && !excludeComponents.contains(componentName)) {
                            if (componentName.equalsIgnoreCase("DB_TIME_PERIOD")) {
                                // default range: 31 days before the start of today until one day from now
                                componentDataModel.put("START_TIME", System.currentTimeMillis() / 86400000L * 86400000L - 2678400000L);
                                // The time-period default ends one day from now, and DEFAULT_VALUE
                                // is 30.
                                componentDataModel.put("END_TIME", System.currentTimeMillis() + 86400000L);
                                componentDataModel.put("DEFAULT_VALUE", 30);
                            }
                            else if (componentName.equals("BUSINESS_HOURS") && uiComponents.getInt("BUSINESS_HOUR_TYPE") != 1) {
                                // Business hours are disabled unless BUSINESS_HOUR_TYPE is 1. Type
                                // 2 marks it as on (IS_BUSINESS_HOURS true). The key must be
                                // present, otherwise getInt throws and UI_COMPONENTS is not set.
                                componentDataModel.put("DISABLED", true);
                                componentDataModel.put("TOOLTIP_TEXT", rb.getString("o365.admin.report_profile_business_hour_disabled"));
                                componentDataModel.put("BUSINESS_VAL", (uiComponents.getInt("BUSINESS_HOUR_TYPE") == 2) ? "true" : "false");
                                componentDataModel.put("IS_BUSINESS_HOURS", uiComponents.getInt("BUSINESS_HOUR_TYPE") == 2);
                            }
                        }
                    }
                    // Follows the component's link row to its O365ProfileCriteriaMap row and
                    // merges that row's columns into the component.
                    comRow = dT.getRow("O365ProfileVsComponents", new Criteria(Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), comRow.get("COMPONENT_ID"), QueryConstants.EQUAL));
                    comRow = dT.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_ID"), comRow.get("CRITERIA_ID"), QueryConstants.EQUAL));
                    columns = comRow.getColumns();
                    for (final String column : columns) {
                        componentDataModel.put(column, comRow.get(column));
                    }
                    // Excluded components are built and then dropped, so they never reach the
                    // output.
                    if (excludeComponents.contains(componentName)) {
                        continue;
                    }
                    components.put(componentDataModel);
                }
            }
            uiComponents.put("UI_COMPONENTS", components);
        } catch (Exception e) {
            ProfileHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Saves the current user's column layout for a report profile from COLUMN_DETAILS, updating
     * existing rows and adding new ones in one write. Entries with COLUMN_ID -1 are ignored.
     * SORT_TYPE "asc", in any case, stores true, any other value false, and absence null.
     */
    public static void customizeColumns(final JSONObject auditData) throws Exception {
        final Long userId = AuthUtil.getUserCredential().getUserId();
        final Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        final JSONArray allColumns = new JSONArray(auditData.optString("COLUMN_DETAILS", null));
        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
        final DataObject customColumns = CommonUtil.getPersistence().get("O365ReportProfileCustomColumns", c);
        for (int i = 0; i < allColumns.length(); ++i) {
            final JSONObject column = allColumns.getJSONObject(i);
            // COLUMN_ID -1 entries are skipped and never stored.
            if (column.getLong("COLUMN_ID") != -1L) {
                final Row oldRow = customColumns.getRow("O365ReportProfileCustomColumns", new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_ID"), column.get("COLUMN_ID"), QueryConstants.EQUAL));
                if (oldRow != null) {
                    oldRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                    oldRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                    if (column.has("SORT_TYPE")) {
                        oldRow.set("SORT_ASC", column.optString("SORT_TYPE", null).equalsIgnoreCase("asc"));
                    }
                    else {
                        oldRow.set("SORT_ASC", null);
                    }
                    customColumns.updateRow(oldRow);
                }
                else {
                    if (column.get("COLUMN_ID").equals(-1)) {
                        continue;
                    }
                    final Row newRow = new Row("O365ReportProfileCustomColumns");
                    newRow.set("REPORT_PROFILE_ID", reportProfileId);
                    newRow.set("USER_ID", userId);
                    newRow.set("COLUMN_ID", column.getLong("COLUMN_ID"));
                    newRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                    newRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                    if (column.has("SORT_TYPE")) {
                        newRow.set("SORT_ASC", column.optString("SORT_TYPE", null).equalsIgnoreCase("asc"));
                    }
                    else {
                        newRow.set("SORT_ASC", null);
                    }
                    customColumns.addRow(newRow);
                }
            }
        }
        // One update writes both changed and new rows.
        CommonUtil.getPersistence().update(customColumns);
    }

    /**
     * Deletes all of the current user's column settings for the profile, which brings back the
     * default layout. Errors are only logged.
     */
    public static void resetCustomizeColumn(final Long reportProfileId) {
        try {
            final Long userId = AuthUtil.getUserCredential().getUserId();
            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            ProfileHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Adds a user view (VIEW_TYPE 1) to a report profile. The default view is created first if the
     * profile has no views. A name already used by any view of the profile is rejected, compared
     * with the case-sensitivity flag off. GROUP_BY_COLUMNS becomes VIEW_COLUMNS and FILTER becomes
     * VIEW_FILTER.
     */
    public static void createNewView(JSONObject auditData) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID"),
        userId = AuthUtil.getUserCredential().getUserId();
        createViewIfNotAvailable(reportProfileId, userId);
        // The duplicate check reuses the returned DataObject. When it is empty, it becomes the
        // container for the new row.
        DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView", new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL).and(Column.getColumn("O365ReportProfileCustomView", "VIEW_NAME"), auditData.optString("VIEW_NAME", null), QueryConstants.EQUAL, false));
        if (!dObj.isEmpty()) {
            throw new Exception("o365.audit.view_audit.custom_view_already_exists");
        }
        Row r = new Row("O365ReportProfileCustomView");
        r.set("REPORT_PROFILE_ID", reportProfileId);
        r.set("USER_ID",userId );
        r.set("VIEW_NAME",auditData.optString("VIEW_NAME",null) );
        r.set("VIEW_TYPE", 1L);
        if (auditData.has("GROUP_BY_COLUMNS")) {
            r.set("VIEW_COLUMNS",auditData.optString("GROUP_BY_COLUMNS"));
        }
        if (auditData.has("FILTER")) {
            r.set("VIEW_FILTER", auditData.optString("FILTER"));
        }
        dObj.addRow(r);
        CommonUtil.getPersistence().add(dObj);
    }

    /**
     * Deletes one view of a report profile by VIEW_ID. Because the view must also belong to
     * REPORT_PROFILE_ID, an id from another profile deletes nothing.
     */
    public static void deleteCustomView(JSONObject auditData) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_ID"), auditData.optString("VIEW_ID",null), QueryConstants.EQUAL));
        CommonUtil.getPersistence().delete(c);
    }
    /**
     * True when the user has their own LHS menu row for the profile. Errors give false.
     */
    public static Boolean isUserSpecifiedProfile(final Long userId,final Long reportProfile){
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), reportProfile, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"),userId,QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus",criteria);
            return dO.size("O365ProfileLHSPanelMenus")  > 0;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }
	
	/**
	 * Returns the profile's targets that are managed mailboxes, excluding the DiscoveryMailbox
	 * recipient type compared with the case-sensitivity flag off. OBJECT_ID in each result is the
	 * mailbox's EXT_OBJECT_ID, not the stored target id. Errors are logged and the list collected
	 * so far is returned.
	 */
	public static ArrayList<JSONObject> getProfileTargets(long reportProfileId){
		ArrayList<JSONObject> targets = new ArrayList<>();
		Connection connection=null;
	 	DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfileVsTarget"));
			// The inner join drops targets without a mailbox row.
			query.addJoin(new Join("O365ReportProfileVsTarget","O365Mailboxes",new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"}, Join.INNER_JOIN));
			Criteria criteria=new Criteria(Column.getColumn("O365ReportProfileVsTarget","REPORT_PROFILE_ID"),reportProfileId, QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("O365Mailboxes","MANAGED"), true, QueryConstants.EQUAL));
			criteria=criteria.and(new Criteria(Column.getColumn("O365Mailboxes","RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", QueryConstants.NOT_EQUAL, false));
			query.addSelectColumn(Column.getColumn("O365ReportProfileVsTarget", "*"));
			query.addSelectColumn(Column.getColumn("O365Mailboxes","OBJECT_ID","MBX_OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("O365Mailboxes","EXT_OBJECT_ID","MBX_EXT_OBJECT_ID"));
			query.setCriteria(criteria);
	    	RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
	        dataSet = relationalAPI.executeQuery(query, connection);
    	   	while(dataSet.next()) {
    	   	    JSONObject target = new JSONObject();
    	   	    String extObjectId = dataSet.getAsString("MBX_EXT_OBJECT_ID");
    		    String mailboxUpn = dataSet.getAsString("USER_PRINCIPAL_NAME");
    		    target.put("OBJECT_ID",extObjectId);
    		    target.put("USER_PRINCIPAL_NAME",mailboxUpn);
    		    target.put("OBJECT_TYPE",dataSet.getAsString("OBJECT_TYPE"));
    	        targets.add(target);
    	    }
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return targets;
	}
	
	/**
	 * Makes a temporary profile permanent under a new name. A name already held by another
	 * profile, of any type or account, throws. Otherwise the profile is renamed, IS_TEMPORARY is
	 * cleared, a schedule is attached when SCHEDULE_DETAILS is given, a menu row is added, and the
	 * menu is returned in details as LHS_MENU with MODEL_ID. details comes back unchanged when
	 * neither the id nor the name matches.
	 */
	public static JSONObject convertTempProfileToPermanent(JSONObject details) throws Exception {
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), details.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
		// One read gets both the profile and any profile with the requested name, so the conflict
		// check needs no second query.
		c = c.or(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), details.get("REPORT_PROFILE_NAME"), QueryConstants.EQUAL,false));
		DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfiles",c);
		if(!dObj.isEmpty()) {
			Row r = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), details.get("REPORT_PROFILE_NAME"), QueryConstants.EQUAL,false));
			if(r != null && !r.get("REPORT_PROFILE_ID").equals(details.get("REPORT_PROFILE_ID"))){
				throw new Exception("Name already exists");
			}
			Row profileRow = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), details.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
			profileRow.set("REPORT_PROFILE_NAME",details.get("REPORT_PROFILE_NAME"));
			profileRow.set("IS_TEMPORARY",false);
			// The schedule is saved on its own first, so its generated SCHEDULE_ID exists before
			// the profile row refers to it.
			if(details.has("SCHEDULE_DETAILS")) {
				JSONObject scd = details.getJSONObject("SCHEDULE_DETAILS");
				scd.put("TASK_NAME", "O365ContentSearchTask");
				scd.put("SCHEDULE_NAME", "MAIL_CONTENT_"+details.optString("REPORT_PROFILE_NAME",null));
				scd.put("DESCRIPTION", details.optString("REPORT_PROFILE_NAME",null));
				DataObject schDo = new WritableDataObject();
				SchedulerUtil.populateScheduleTables(scd, schDo);
				CommonUtil.getPersistenceLite().update(schDo);
				profileRow.set("SCHEDULE_ID",(schDo.getRow("Schedule").get("SCHEDULE_ID")));
			}
			// A menu row built without a DataObject is a user row owned by CREATED_BY.
			Row lhsRow = createAuditLHSRow(profileRow, details.optString("CATEGORY_GROUP"), null, false);
			dObj.addRow(lhsRow);
			dObj.updateRow(profileRow);
			CommonUtil.getPersistenceLite().update(dObj);
			
			JSONObject lhs = DBUtil.rowToJson(lhsRow);
			lhs.put("MODEL_ID", profileRow.get("REPORT_PROFILE_ID"));
			details.put("LHS_MENU", lhs);
		}
		return details;
	}
	
	/**
	 * Inserts a report-profile run row with only START_TIME set and returns its generated id.
	 * STATUS stays null until updateProfileGenerationStatus runs, so
	 * getLastExecutedProfileGenerationDetails ignores the run until then.
	 */
	public static Long getReportProfileGenerationId(JSONObject props) throws JSONException, DataAccessException {
		Row r = new Row("O365ReportProfileGenerationDetails");
		r.set("REPORT_PROFILE_ID",props.get("REPORT_PROFILE_ID"));
		r.set("START_TIME",new Timestamp(System.currentTimeMillis()));
		
		DataObject wDO = new WritableDataObject();
		wDO.addRow(r);
		CommonUtil.getPersistenceLite().update(wDO);
		return (Long)r.get("REPORT_PROFILE_GENERATION_ID");
	}

	/**
	 * Closes a report-profile run by setting END_TIME and STATUS on the row with generationId.
	 * Failures are only logged.
	 */
	public static void updateProfileGenerationStatus(Long reportProfileId, Long generationId, String status, Long lastModified)
	{
		try
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfileGenerationDetails");
			Criteria c = new Criteria(Column.getColumn("O365ReportProfileGenerationDetails", "REPORT_PROFILE_GENERATION_ID"), generationId, QueryConstants.EQUAL);
			updateQuery.setCriteria(c);
			updateQuery.setUpdateColumn("END_TIME",new Timestamp(System.currentTimeMillis()));
			updateQuery.setUpdateColumn("STATUS",status);
			CommonUtil.getPersistenceLite().update(updateQuery);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"updateProfileGenerationStatus",e);
		}
	}

	/**
	 * Loads the profile's rule tree and columns in one joined read, then fills RULES and
	 * CRITERIA_PATTERN through the three-argument overload.
	 */
	public static void setConfiguredRules(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
		
		SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		
		ruleQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"),QueryConstants.EQUAL));
		
		ruleQuery.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365ProfileDetails","O365ProfileVsColumns",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365ProfileVsColumns","O365ProfileColumnDetails",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.LEFT_JOIN));
		
		ruleQuery.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[]{"REPORT_PROFILE_ID"},new String[]{"REPORT_PROFILE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365ReportProfileRules","O365Rules",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365Rules","O365RuleConditions",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.LEFT_JOIN));
		ruleQuery.addJoin(new Join("O365RuleConditions","O365Conditions",new String[]{"CONDITION_ID"},new String[]{"CONDITION_ID"},Join.LEFT_JOIN));
		
		ruleQuery.addJoin(new Join("O365Conditions","O365ConditionValues",new String[]{"CONDITION_ID"},new String[]{"CONDITION_ID"},Join.LEFT_JOIN));
		ruleQuery.addSelectColumn(Column.getColumn(null, "*"));
		
		DataObject dObj = CommonUtil.getPersistenceLite().get(ruleQuery);

		setConfiguredRules(profileDetails, rb, dObj);
	}

	/**
	 * Converts stored rule rows back into the client filter list. RULES and CRITERIA_PATTERN use
	 * the same key names that addRulesForReportProfile reads, so a profile can be loaded, edited
	 * and saved again. When no rule rows exist, profileDetails is left unchanged.
	 */
	public static void setConfiguredRules(JSONObject profileDetails, ADSResourceBundle rb, DataObject dObj) throws Exception{
		if(!dObj.isEmpty() && dObj.containsTable("O365Rules")) {
			// Tells RuleUtil which table and columns hold a filter's column name, table name and
			// type.
			HashMap<String, String> filterDetails = new HashMap<String, String>();
			filterDetails.put("TABLE_NAME", "O365ProfileColumnDetails");
			filterDetails.put("COLUMN_NAME", "COLUMN_NAME");
			filterDetails.put("COLUMN_TABLE_NAME", "TABLE_NAME");
			filterDetails.put("TYPE_COLUMN", "COLUMN_TYPE");
			JSONObject rule = RuleUtil.convertRuleToFilter(dObj, filterDetails, rb);
			
			JSONArray filters = rule.getJSONArray("FILTERS");
			
			// Target and caller columns are looked up in the criteria map of the profile's
			// PROFILE_ID, which must be present.
			Criteria c = new Criteria(Column.getColumn("O365ProfileCriteriaMap","CRITERIA_NAME"),"TARGET",QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("O365ProfileCriteriaMap","CRITERIA_NAME"),"CALLER",QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap","PROFILE_ID"),profileDetails.getLong("PROFILE_ID"),QueryConstants.EQUAL));
			DataObject profileCriteriaObj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", c);
			
			if(!profileCriteriaObj.isEmpty()) {
				for(Iterator itr = profileCriteriaObj.getRows("O365ProfileCriteriaMap"); itr.hasNext();) {
					Row r = (Row) itr.next();
					Long columnId = (Long)r.get("COLUMN_ID");
					for(int index = 0 ; index < filters.length(); index++) {
						JSONObject filter = filters.getJSONObject(index);
						// Filters on those columns get the Targets or Callers label and the
						// AUDIT_TARGETS type, so the client shows them with the target picker.
						if(columnId.equals(filter.getLong("COLUMN_ID"))) {
							filter.put("COLUMN_DISPLAY_NAME",rb.getString(r.get("CRITERIA_NAME").equals("TARGET")?"o365.admin.report_profile.targets":"o365.admin.report_profile.callers"));
							filter.put("COLUMN_TYPE",ColumnDataType.AUDIT_TARGETS.getColumnDataType());
						}
					}
				}
			}
			profileDetails.put("RULES", filters);
			profileDetails.put("CRITERIA_PATTERN", rule.get("PATTERN"));
		}
	}

	/**
	 * Returns the profile's columns as DBColumn objects. AuditReportHandler builds them from the
	 * profile's O365ProfileVsColumns rows joined with their column details.
	 */
	public static List<DBColumn> getProfileColumns(JSONObject profileDetails) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ProfileVsColumns"));
		Join columnjoin = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.LEFT_JOIN);
		sq.addJoin(columnjoin);
		Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), QueryConstants.EQUAL);
		sq.addSelectColumn(Column.getColumn("O365ProfileVsColumns", "*"));
		sq.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "*"));
		sq.setCriteria(c);
		DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
		AuditReportHandler instance =  new AuditReportHandler(profileDetails);
		return instance.getColumns(profileDetails, dObj);
	}

	public static JSONArray getFilterColumnDetails(JSONObject requestDetails, ADSResourceBundle rb) throws Exception{
		// stored as the raw list so it can be read back as List<DBColumn>
		requestDetails.put("ALL_COLUMNS", (Object) getProfileColumns(requestDetails));

		JSONArray allColumnDetails = new JSONArray();
		// Read back with the same raw list type it was stored as, so no conversion is needed.
		List<DBColumn> allColumns = (List<DBColumn>) requestDetails.get("ALL_COLUMNS");
		for (DBColumn column : allColumns) {
			JSONObject obj = column.toJSON(rb);
			// Only filterable columns are listed. The mailbox-owner UPN column of
			// O365ExchangeUserActivities is typed as an audit target, so it uses the target
			// picker.
			if(obj.optBoolean("FILTERABLE")) {
				if((column.getTableAlias().equalsIgnoreCase("O365ExchangeUserActivities") && column.getColumnName().equalsIgnoreCase("MAILBOX_OWNER_UPN"))) {
					obj.put("COLUMN_TYPE",ColumnDataType.AUDIT_TARGETS.getColumnDataType());
				}
				allColumnDetails.put(obj);
			}
		}
		
		// Target and caller columns from the profile's criteria map are relabeled and retyped as
		// in setConfiguredRules. Map rows whose column is not in the list are ignored.
		Criteria c = new Criteria(Column.getColumn("O365ProfileCriteriaMap","CRITERIA_NAME"),"TARGET",QueryConstants.EQUAL);
		c = c.or(new Criteria(Column.getColumn("O365ProfileCriteriaMap","CRITERIA_NAME"),"CALLER",QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap","PROFILE_ID"),requestDetails.getLong("PROFILE_ID"),QueryConstants.EQUAL));
		DataObject profileCriteriaObj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", c);
		
		if(!profileCriteriaObj.isEmpty()) {
			for(Iterator itr = profileCriteriaObj.getRows("O365ProfileCriteriaMap"); itr.hasNext();) {
				Row r = (Row) itr.next();
				Long columnId = (Long)r.get("COLUMN_ID");
				JSONObject column = JSONUtil.getJSONObject(allColumnDetails,"COLUMN_ID", columnId);
				if(column != null) {
					column.put("CLIENT_VALUE",rb.getString(r.get("CRITERIA_NAME").equals("TARGET")?"o365.admin.report_profile.targets":"o365.admin.report_profile.callers"));
					column.put("COLUMN_DISPLAY_NAME",rb.getString(r.get("CRITERIA_NAME").equals("TARGET")?"o365.admin.report_profile.targets":"o365.admin.report_profile.callers"));
					column.put("COLUMN_TYPE",ColumnDataType.AUDIT_TARGETS.getColumnDataType());
				}
			}
		}
			
		return allColumnDetails;
	}
	
	
 	/**
 	 * Adds the shared default view (VIEW_TYPE -1, no USER_ID) only when the profile has no views
 	 * at all. Its name is localized for userId.
 	 */
 	public static void createViewIfNotAvailable(Long reportProfileId, Long userId) throws Exception{
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

		DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		if(dObj.isEmpty()) {
			Row defaultView = new Row("O365ReportProfileCustomView");
			defaultView.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));
			defaultView.set("REPORT_PROFILE_ID", reportProfileId);
			defaultView.set("VIEW_TYPE", -1L);
			dObj.addRow(defaultView);
			CommonUtil.getPersistenceLite().add(dObj);
		}
	 }
 	
	
	/**
	 * When the profile has views but no default (-1) view, VIEW_ID and VIEW_TYPE of its first view
	 * by ascending VIEW_TYPE are put into details. When a default view exists, or no views exist,
	 * details is unchanged.
	 */
	public static void getViewDetailsIfAvail(JSONObject details) throws Exception{
		Long reportProfileId = details.getLong("REPORT_PROFILE_ID");
		DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		if(!dObj.isEmpty()) {
			dObj.sortRows("O365ReportProfileCustomView", new SortColumn[] { new SortColumn(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), true) });
			Row row = dObj.getRow("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), -1, QueryConstants.EQUAL));
			if(row==null) {
				row = dObj.getFirstRow("O365ReportProfileCustomView");
				details.put("VIEW_ID", row.get("VIEW_ID"));
				details.put("VIEW_TYPE", row.get("VIEW_TYPE"));
			}
		}
	}

	/**
	 * Adds to dObj one rule, and for each filter in RULES a condition, its values and an ordered
	 * link to the rule, plus the link from the rule to the profile. Ids are read from the rows
	 * before saving, so children can refer to parents and everything saves in one write.
	 * CRITERIA_PATTERN is stored as the rule's condition index pattern.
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
			// The condition is named after ATTRIBUTE when present, otherwise after
			// COLUMN_DISPLAY_NAME.
			condition.set("CONDITION_NAME", o.has("ATTRIBUTE") ? o.get("ATTRIBUTE") : o.get("COLUMN_DISPLAY_NAME"));
			condition.set("COLUMN_NAME", o.get("COLUMN_NAME"));
			condition.set("TABLE_NAME", o.get("TABLE_NAME"));
			condition.set("DATA_TYPE", o.get("COLUMN_TYPE"));
			dObj.addRow(condition);

			// FILTER_VALUE is handled in three ways. An array, or text that parses as one, gives
			// one value row per element. An object gives one row. Anything else, including a
			// missing value, takes the last branch. The array test comes first, so text that
			// parses as an array is never treated as an object.
			if (o.opt("FILTER_VALUE") != null && (o.opt("FILTER_VALUE") instanceof JSONArray
					|| com.calvodex.o365.server.common.JSONUtil.parseToJSONArray(o.opt("FILTER_VALUE").toString()) != null)) {
				final JSONArray vals = (o.opt("FILTER_VALUE") instanceof JSONArray) ? o.getJSONArray("FILTER_VALUE")
						: com.calvodex.o365.server.common.JSONUtil.parseToJSONArray(o.opt("FILTER_VALUE").toString());

				for (int j = 0; j < vals.length(); j++) {
					final Row cValue = new Row("O365ConditionValues");
					cValue.set("CONDITION_ID", condition.get("CONDITION_ID"));
					// An object element stores its CONDITION_VALUE and also the whole element as
					// EXTENDED_PROPERTIES.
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
				// For REGEX_MATCH, the value comes from the stored condition named by
				// CONDITION_ID, not from the request.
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
				// Column types at or above DATETIME are treated as dates. GREATER_THAN stores
				// END_DATE, LESS_THAN stores START_DATE, and any other operator stores the whole
				// DATE_TIME object. DATE_TIME is always kept in EXTENDED_PROPERTIES.
				if(o.optLong("COLUMN_TYPE") >= ColumnDataType.DATETIME.getColumnDataType()) {
					if(o.getInt("QUERY_CONSTANT") == Operator.GREATER_THAN.getOperator()) {
						cValue.set("CONDITION_VALUE", o.getJSONObject("DATE_TIME").get("END_DATE"));
					}else if(o.getInt("QUERY_CONSTANT") == Operator.LESS_THAN.getOperator()) {
						cValue.set("CONDITION_VALUE", o.getJSONObject("DATE_TIME").get("START_DATE"));
					}else {
						cValue.set("CONDITION_VALUE", o.get("DATE_TIME"));
					}
					cValue.set("EXTENDED_PROPERTIES", o.get("DATE_TIME"));
				}else {
					// A missing FILTER_VALUE is stored as the text "null", not as a database null.
					cValue.set("CONDITION_VALUE", o.has("FILTER_VALUE") ? o.get("FILTER_VALUE") : "null");
				}
				cValue.set("CONDITION_VALUE_TYPE", 1L);
				dObj.addRow(cValue);
			}

			final Row rCon = new Row("O365RuleConditions");
			rCon.set("RULE_ID", rule.get("RULE_ID"));
			rCon.set("CONDITION_ID", condition.get("CONDITION_ID"));
			rCon.set("CONDITION_AND", o.get("FILTER_CONDITION"));
			// CONDITION_INDEX is 1-based, in request order. The first filter is 1, the second 2.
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
	 * Builds one JSONTransformer from the SERVER_TRANSFORMER_MODEL values on the profile's column
	 * links, keyed by attribute name. Returns null when no column of the profile has a model.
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
				final Row attribute = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), QueryConstants.EQUAL));
				final String attrib = (String) attribute.get("ATTRIB_NAME");
				final String transformerModel = (String) r.get("SERVER_TRANSFORMER_MODEL");
				// Each column's model is merged into the shared model and key order, through the
				// same helper that getColumnAttributeForTable uses.
				JSONTransformer.updateTransformerModel(attrib, transformerModel, model, keyOrder);
			}
			jsonTransformer = new JSONTransformer(model, keyOrder);
		}
		return jsonTransformer;
	}

	/**
	 * Returns the column names of the ALL_ALERT profile, or an empty list on failure.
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
	 * Returns the profile's PROFILE_TYPE, or null when the profile is missing or a
	 * DataAccessException occurs. Other exceptions are not caught here.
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
	 * A report profile is allowed for the default admin, for the id -1, for profiles delegated to
	 * the user, and for profiles the user created. The database is queried only after the two
	 * in-memory checks fail, and an error gives false.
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
			return false;
		}

	}
	
	/**
	 * Returns the newest NEXT_START_TIME of a successful run of the profile for the account, or
	 * null when there is none or on error. Unlike processGenerationSource, the value is not raised
	 * to the 90-day floor.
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
	 * Overwrites BASE_REPORT_PROFILE_VERSION of one report profile. Failures are only logged.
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
	
	/**
	 * Builds the chain of REST requests a profile needs. Each row maps a URL path to the path it
	 * leads from. The root is a path that no row names as its leading path, and each request's
	 * child is built for its leading path. Example: rows {2 → 1} and {1 → null} give root 2, whose
	 * child request is for path 1.
	 */
	public static RestAPIRequest getRestAPIRequestByProfileId(Long profileId,Long accountId) throws Exception {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileRestAPIs"));
		query.setCriteria(new Criteria(Column.getColumn("O365ProfileRestAPIs", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("O365ProfileRestAPIs", "*"));
		final DataObject dObj = CommonUtil.getPersistenceLite().get(query);
		Row r = null;
		Iterator itr = dObj.getRows("O365ProfileRestAPIs");
		// Key is the path, value is its leading path. A path with no leading path maps to null.
		HashMap<Long,Long> parentChildMap = new HashMap<>();
		while(itr.hasNext()) {
			r = (Row) itr.next();
			parentChildMap.put((Long)r.get("REST_API_URL_PATH_ID"), (Long)r.get("REST_API_LEADING_URL_PATH_ID"));
		}
		// the root path is the first one that no other path leads to
		Long parentAPIPath = null;
		Collection<Long> childPaths = parentChildMap.values();
		for (Long pathId : parentChildMap.keySet()) {
			if(!childPaths.contains(pathId)) {
				parentAPIPath = pathId;
				break;
			}
		}
			
		// If several paths could be the root, the one iterated first in the HashMap is used.
		return getRestApiRequest(parentAPIPath, dObj,profileId,parentChildMap,accountId);
		
	}
	
	/**
	 * Builds the request for one path, adds its transformer and payload when stored, then recurses
	 * into the leading path. The recursion stops at a path whose leading path is null.
	 */
	public static RestAPIRequest getRestApiRequest(Long currentRestAPIPathId,DataObject dObj,Long profileId,HashMap<Long,Long> parentChildMap,Long accountId) throws Exception {
		
		RestAPIRequest request = RestAPIUtil.getRestAPIRequest(currentRestAPIPathId,accountId);
		
		// The row check only decides whether the transformer and payload tables are read for this
		// path.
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
				// The stored payload text is converted into a JSON object by
				// CommandHandler.getCmdletAsPayload before it is attached.
				JsonObject jsonObject = CommandHandler.getCmdletAsPayload(((String)payload.get("PAYLOAD")));
				request.setPayload(jsonObject);
			}
		}
		
		if(parentChildMap.get(currentRestAPIPathId)!=null) {
			request.setChildRequest(getRestApiRequest(parentChildMap.get(currentRestAPIPathId), dObj,profileId,parentChildMap,accountId));
			// A request that has a child request gets "%select%" removed from its raw URL before
			// that URL is set as its URL.
			request.setUrl(request.getRawUrl().replace("%select%", ""));
		}
		return request;
	}
}
