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

public class ProfileHandler {

    public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"UPN\":\"MAILBOX_UPN\",\"BASE_TABLE\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\" },\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\" },\"GROUPS\":{\"DISPLAY_NAME\":\"DISPLAY_NAME\",\"EMAIL_ADDRESS\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_GROUPS\",\"GROUP_TYPE\":\"GROUP_TYPE\" } }";
    public static Long allAlertProfileId = null;
    static JSONObject tableColumns = null;
    private static final Logger logger = Logger.getLogger("O365Logger");
    public static ArrayList deprecatedProfiles = null;
    public static HashMap<Long, JSONObject> deprecationProfileDetails = null;
    private static JSONObject tableMap = new JSONObject();


    /**
     * This returns null when no row matches or the lookup fails. The error is only logged.
     */
    public static Long getProfileId(final Long reportProfileId) {
        Long profileId = null;
        try {
            final Row r = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, 0)).getFirstRow("O365ReportProfiles");
            profileId = (Long) r.get("PROFILE_ID");
        } catch (final Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return profileId;
    }

    /**
     * Unlike getProfileId, this returns 0 rather than null when nothing is found.
     */
    public static Long getReportProfileId(final Long profileId) {
        Long reportProfileId = 0l;
        try {
            final Row r = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, 0)).getFirstRow("O365ReportProfiles");
            reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
        } catch (final Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return reportProfileId;
    }

    public static void getProfiles(final JSONObject profiles) throws Exception {
        getProfiles(profiles, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * This fills "PROFILES" and "NAVIGATION" in the same JSON object that holds the filters. The
     * filter keys it reads are PROFILE_TYPE, O365_ACCOUNT_ID, USER_ID, O365_SERVICE, PROFILE_ID,
     * ENABLED, SEARCH_PROFILE_NAME, EMAIL_ALERT_NOTIFICATION, SORT_COLUMN and IS_ALERT.
     */
    public static void getProfiles(final JSONObject profiles, ADSResourceBundle rb) throws Exception {

        final HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        Join profileJoin = new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"}, 1);
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        query.addJoin(profileJoin);

        if (profiles.optBoolean("IS_ALERT")) {
            query.addJoin(new Join("O365ReportProfiles", "O365AlertProfileSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
            // This is aliased so it does not clash with O365ReportProfiles.REPORT_PROFILE_ID. The
            // row lookup in the loop below uses the same alias.
            query.addSelectColumn(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID", "O365AlertProfileSettings_REPORT_PROFILE_ID"));
            query.addSelectColumn(Column.getColumn("O365AlertProfileSettings", "EMAIL_ALERT"));
        }

        List<String> columnsList = new ArrayList<>();

        for(String column : (List<String>) (List) new Row("O365ReportProfiles").getColumns()){
            query.addSelectColumn(Column.getColumn("O365ReportProfiles", column, column));
            columnsList.add(column);
        }
        // Columns that O365ReportProfiles also has (such as PROFILE_ID) get a "1" suffix as their
        // alias, so the two selections do not collide in the result.
        for(String column : (List<String>) (List) new Row("O365ProfileDetails").getColumns()){
            if(!columnsList.contains(column)){
                query.addSelectColumn(Column.getColumn("O365ProfileDetails", column));
            }
            else{
                query.addSelectColumn(Column.getColumn("O365ProfileDetails", column, column +"1"));
            }
        }

        JSONArray profileArray = new JSONArray();
        // Without PROFILE_TYPE, the type defaults to alert or audit depending on IS_ALERT.
        // Temporary profiles are always excluded.
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), profiles.optLong("PROFILE_TYPE", (profiles.optBoolean("IS_ALERT") ? ProfileConstants.ALERT_PROFILE : ProfileConstants.AUDIT_PROFILE)), 0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "IS_TEMPORARY"), false, 0));
        // With no NAVIGATION supplied, the first page of 25 is the default. The same object is
        // updated and written back at the end.
        JSONObject navigation = (profiles.has("NAVIGATION")) ? profiles.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");

        if (profiles.has("O365_ACCOUNT_ID")) {
            Long accId = profiles.getLong("O365_ACCOUNT_ID");
            Criteria crit = new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accId, 0);
            c = c.and(crit);

            // Accounts that are not the default admin see only profiles they created, or delegated
            // profiles that are also in the default LHS menu list (rows with a null USER_ID).
            if (!authObject.isDefaultAdmin) {
                SelectQuery defaultProfilesQuery = new SelectQueryImpl(Table.getTable("O365ProfileLHSPanelMenus"));
                defaultProfilesQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","USER_ID"),null,0));
                defaultProfilesQuery.addSelectColumn(Column.getColumn("O365ProfileLHSPanelMenus","REPORT_PROFILE_ID"));
                DerivedColumn defaultReportProfileIds = new DerivedColumn("DEFAULT_REPORT_PROFILE_IDS",defaultProfilesQuery);


                Criteria createdCriteria = new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"),profiles.getLong("USER_ID"),0);
                Criteria userSpecified = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),(authObject.getDelegatedReportProfile()).toArray(),8);
                userSpecified = userSpecified.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),defaultReportProfileIds,8));
                userSpecified = userSpecified.or(createdCriteria);

                c = c.and(userSpecified);
            }
        }
        LicenseManager.getInstance();
        if (!LicenseManager.allowAllServices) {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
            // The service filter applies only when the license restricts AUDIT to specific
            // services. An "ALL" entry leaves it unfiltered.
            if (moduleVsServices.containsKey("AUDIT") && !moduleVsServices.get("AUDIT").contains("ALL")) {
                c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), 8));
            }
        }
        c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"),1,1));

        if (profiles.has("O365_SERVICE")) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), profiles.optString("O365_SERVICE"), 0));
        }
        if (profiles.has("PROFILE_ID")) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profiles.optLong("PROFILE_ID"), 0));
        }
        if (profiles.has("ENABLED")) {
            c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), profiles.optBoolean("ENABLED"), 0));
        }
        if (profiles.has("SEARCH_PROFILE_NAME")) {
            Object name = profiles.opt("SEARCH_PROFILE_NAME");
            // The search text is encoded before it goes into the name-pattern criteria. The value
            // is cast to String, so a non-string SEARCH_PROFILE_NAME throws here.
            name = DBUtil.encodeForSQL((String) name);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), name, 12, false));
        }
        if (profiles.has("EMAIL_ALERT_NOTIFICATION")) {
            if (profiles.optBoolean("EMAIL_ALERT_NOTIFICATION")) {
                c = c.and(new Criteria(Column.getColumn("O365AlertProfileSettings", "EMAIL_ALERT"), true, 0));
            } else {
                // "Not notified" matches both false and a missing EMAIL_ALERT value, because
                // profiles may have no alert-settings row.
                Criteria crit = new Criteria(Column.getColumn("O365AlertProfileSettings", "EMAIL_ALERT"), false, 0);
                crit = crit.or(new Criteria(Column.getColumn("O365AlertProfileSettings", "EMAIL_ALERT"), null, 0));
                c = c.and(crit);
            }
        }

        query.setCriteria(c);

        // The count is taken before the range is set, so totalCount covers all matching profiles,
        // not just this page.
        final int totalCount = DBUtil.getQueryResultCount(query);
        int startCount = 1;
        final int recPerPage = (navigation.has("RECORDS_PER_PAGE")) ? navigation.getInt("RECORDS_PER_PAGE") : 25;
        final int maxPageNav = totalCount / recPerPage;
        int pageNav = (navigation.has("PAGE_NAVIGATION")) ? navigation.getInt("PAGE_NAVIGATION") : 1;
        // A page of -1 or one past the last page is clamped to the last page. Example: 53 rows at
        // 25 per page gives maxPageNav 2, and since 53 % 25 is 3, the last page is 3.
        if (pageNav == -1 || pageNav > maxPageNav) {
            pageNav = ((totalCount % recPerPage) == 0) ? maxPageNav : (maxPageNav + 1);
        }
        // With no rows, maxPageNav is 0 and the clamp above yields 0, so this forces page 1 to
        // keep pageNav at least 1.
        pageNav = ((pageNav == 0) ? 1 : pageNav);
        // This is the 1-based first row of the page, or 0 when nothing matched. Example: page 3 at
        // 25 per page starts at 1 + 75 - 25 = 51.
        startCount = ((totalCount == 0) ? 0 : (1 + ((recPerPage * pageNav) - recPerPage)));
        query.setRange(new Range(startCount, recPerPage));

        if (profiles.has("SORT_COLUMN")) {
            JSONObject sortColumn = profiles.getJSONObject("SORT_COLUMN");
            query.addSortColumn(new SortColumn(Column.getColumn(sortColumn.optString("TABLE_NAME", null), sortColumn.optString("COLUMN_NAME", null)), sortColumn.optBoolean("IS_ASCENDING")));
        } else {
            query.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles", "MODIFIED_TIME"), false));
        }
        // REPORT_PROFILE_ID is added as a final sort key, so rows that tie on the main sort column
        // keep a stable order across pages.
        query.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), true));

        DataObject reportprofiles = CommonUtil.getPersistence().get(query);

        // The DataObject does not promise to return rows in query order, so the rows are sorted
        // again before they are read.
        reportprofiles.sortRows("O365ReportProfiles");

        final SimpleDateFormat format = TimeZoneHandler.getSimpleDateFormat(profiles.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()));
        int endCount = 0;
        Row r;
        Iterator<Row> it =reportprofiles.getRows("O365ReportProfiles");
        while (it.hasNext()) {
            r = it.next();
            final List<String> columns = r.getColumns();
            final JSONObject profile = new JSONObject();
            for (final String column : columns) {
                // Only MODIFIED_TIME is formatted, using the time zone of the requesting user (or
                // the default admin when USER_ID is absent).
                if (column.equals("MODIFIED_TIME")) {
                    profile.put(column, format.format(r.get(column)));
                } else {
                    profile.put(column, r.get(column));
                }
                // DISABLED is the inverse of ENABLED. It assumes ENABLED is never null for a
                // profile row.
                if(column.equalsIgnoreCase("ENABLED")) {
                    profile.put("DISABLED",!((Boolean) r.get(column)));
                }
                // Users who are neither the default admin nor a super admin of the account may act
                // only on profiles they created.
                if(column.equalsIgnoreCase("CREATED_BY") && (!authObject.isDefaultAdmin) && !authObject.getAccountVTsWithSuperAdminRole().containsKey(profiles.getLong("O365_ACCOUNT_ID"))) {
                    profile.put("ACTIONS_NOT_ALLOWED",!(r.get(column).equals(profiles.getLong("USER_ID"))));
                }
            }
            Long reportProfileId = (Long)r.get("REPORT_PROFILE_ID");
            // The matching O365ProfileDetails row is found by PROFILE_ID. This reuses c, which the
            // query no longer needs.
            c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), r.get("PROFILE_ID"), 0);
            r = reportprofiles.getRow("O365ProfileDetails", c);
            final List<String> auditDetails = r.getColumns();
            for (final String column : auditDetails) {
                // Descriptions are left out of the listing.
                if(!column.equalsIgnoreCase("description")) {
                    // These columns hold resource-bundle keys, so they are replaced by the
                    // localized text.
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

            boolean isDeprecated = profile.getBoolean("IS_DEPRECATED");
            if(isDeprecated){
                // EXTENDED_PROPERTIES is read only for deprecated profiles, to choose the
                // deprecation message key. It falls back to the generic key when the message is
                // absent. The raw JSON is then dropped from the output.
                JSONObject extendedProperties = new JSONObject(profile.optString("EXTENDED_PROPERTIES", "{}"));
                profile.put("DEPRECATION_MESSAGE", rb.getString(extendedProperties != null ? extendedProperties.optString("DEPRECATION_MESSAGE","o365.admin.audit.profile_deprecation") : "o365.admin.audit.profile_deprecation"));
                profile.remove("EXTENDED_PROPERTIES");
            }
            if (profiles.optBoolean("IS_ALERT")) {
                // The lookup uses the aliased column added at the start, when the query is built
                // for alerts.
                Row ar = reportprofiles.getRow("O365AlertProfileSettings", new Criteria(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID", "O365AlertProfileSettings_REPORT_PROFILE_ID"), reportProfileId, 0));
                if (ar.get("EMAIL_ALERT") != null && Boolean.parseBoolean(ar.get("EMAIL_ALERT").toString())) {
                    profile.put("EMAIL_ALERT_STATUS", "Enabled");
                } else {
                    profile.put("EMAIL_ALERT_STATUS", "Disabled");
                }
            }
            profileArray.put(profile);
            endCount++;
        }
        profiles.put("PROFILES", (Object) profileArray);
        navigation.put("START_COUNT", startCount);
        // This is the last row shown. Example: startCount 51 with 3 rows gives 53. An empty page
        // reports 0 rather than startCount - 1.
        navigation.put("END_COUNT", (endCount != 0) ? (startCount + endCount - 1) : endCount);
        navigation.put("TOTAL_COUNT", totalCount);
        navigation.put("PAGE_NAVIGATION", pageNav);
        profiles.put("NAVIGATION", (Object) navigation);
    }

    /**
     * Only non-null detail columns are copied, so keys already in auditProps are kept when the
     * stored value is null.
     */
    public static void getProfileClassification(final Long profileId, final JSONObject auditProps) {
        final Criteria c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, 0);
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

    private static ProfilesTaskPool profileThreadPool;

    static {
        try {
            tableColumns = new JSONObject(ProfileHandler.columnDetails);
            profileThreadPool = new ProfilesTaskPool();
            allAlertProfileId = getProfileId("ALL_ALERT");
        } catch (final Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    /**
     * This is synchronized so that the state check and the replacement of the pool thread are
     * atomic. A Thread can be started only once, so a terminated pool is replaced by a new
     * instance before queuing.
     */
    public static synchronized void addRestAPIProfileToQueue(JSONObject auditProps){
        try {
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
     * This follows the same lifecycle rules as addRestAPIProfileToQueue, but uses the regular
     * profile queue.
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
}
