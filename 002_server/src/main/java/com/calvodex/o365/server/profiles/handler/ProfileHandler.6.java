package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ReportProfileType;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {
    private static Logger logger;

    /*
		deleteProfiles : delete profiles and relative schedulers and rules        
     */
    public static void deleteProfiles(JSONArray profileIds, JSONObject activity) throws Exception {
        Long[] ids = new Long[profileIds.length()];
        for (int i = 0; i < profileIds.length(); i++) {
            ids[i] = profileIds.getLong(i);
        }
        // Audit and alert activities are updated while the profile rows still exist.
        updateAuditAlertActivities(ids, activity);
        // This must run before the profile delete below, because it finds the schedules through
        // the SCHEDULE_ID column of the profile rows that are about to be removed.
        deleteProfileSchedulers(ids);
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), ids, 8);

        CommonUtil.getPersistence().delete(c);
        //delete alert messages from ES
        if (ProductHandler.isESEnabled) {
            // When ES is enabled, alert messages for the deleted profiles are removed from it as
            // well.
            ReportQuery reportQuery = QueryUtil.getReportQuery(true);
            reportQuery.setBaseTable("O365AlertMessages");
            reportQuery.setCriteria(new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), ids, 8));
            reportQuery.getQueryResult().deleteData(reportQuery);
        }
        // Schedules left with no audit or alert profiles are removed after the deletes.
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.AUDIT);
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.ALERT);

    }

    public static void deleteProfileSchedulers(Long ids[]) {
        try {

            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
            Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), ids, 8);
            sq.addSelectColumn(Column.getColumn("O365ReportProfiles", "SCHEDULE_ID"));
            sq.setCriteria(c);
            DerivedColumn dc = new DerivedColumn("SCHEDULE_ID", sq);
            Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), dc, 8);
            DeleteQuery deleteQuery = new DeleteQueryImpl("Schedule");
            deleteQuery.setCriteria(c1);
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            // A failure here is only logged, so the profile delete in deleteProfiles still goes
            // ahead and may leave Schedule rows behind.
            logger.log(Level.INFO, e.getMessage(), e);
        }

    }

    public static void populateDefaultProfiles(Long userId, Long o365AccountId, Long scheduleId) {
        Connection connection = null;
        DataSet dataset = null;

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(ProductHandler.getProductDefaultLocale()));
            // An integrated product without the AUDIT module gets no default profiles at all.
            if (ProductHandler.isIntegratedProduct && !LicenseManager.moduleVsService.containsKey("AUDIT")) {
                return;
            }
            // When not every service is licensed and AUDIT is absent, auditing for the schedule is
            // disabled, but defaults are still created.
            if ((!LicenseManager.allowAllServices) ) {
                if (!LicenseManager.moduleVsService.containsKey("AUDIT")) {
                    AuditHandler.disableAudit(scheduleId);
                }
            }

            Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), o365AccountId, 0);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), new int[]{ReportProfileType.AlertProfile.getReportProfileType(), ReportProfileType.AuditProfile.getReportProfileType()}, 8));
            Long profileCount = DBUtil.getCount("O365ReportProfiles", c);
            // Defaults are seeded only once per account. Any existing alert or audit profile for
            // the account skips the whole population.
            if (profileCount > 0) {
                return;
            }
            List<String> tableList = new ArrayList<>();
            tableList.add("O365ProfileDetails");
            tableList.add("O365DefaultAuditProfiles");
            tableList.add("O365DefaultProfileVsActions");
            List<String> optTableList = new ArrayList<>();
            optTableList.add("O365DefaultProfileVsActions");
            Criteria crit = null;
            if (ProductHandler.isIntegratedProduct) {
                Column column = Column.getColumn("O365ProfileDetails", "O365_SERVICE");
                LicenseManager.getInstance();
                // In the integrated product, only default profiles whose O365_SERVICE is among the
                // licensed AUDIT services are loaded.
                crit = new Criteria(column, LicenseManager.moduleVsService.get("AUDIT").toArray(), 8, false);
            }
            DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);
            // Default profiles are sorted by ascending PRIORITY, so they are created, and their
            // menus placed, in that order.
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
                    // These columns are not copied to the profile row. REPORT_PROFILE_ID is
                    // generated, the view, alert message and severity columns go to their own
                    // tables below, and CATEGORY_GROUP and PRIORITY are only used to build the
                    // menu row.
                    if (profileColName.equalsIgnoreCase("REPORT_PROFILE_ID") || profileColName.equalsIgnoreCase("VIEW_FILTER") || profileColName.equalsIgnoreCase("VIEW_NAME") || profileColName.equalsIgnoreCase("CATEGORY_GROUP") || profileColName.equalsIgnoreCase("ALERT_MESSAGE") || profileColName.equalsIgnoreCase("SEVERITY") || profileColName.equalsIgnoreCase("PRIORITY")) {
                        continue;
                    } else if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME") || profileColName.equalsIgnoreCase("DESCRIPTION")) {
                        // Name and description hold resource-bundle keys, so they are stored
                        // localized in the product's default locale.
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
                // Generated IDs must be filled in right after the profile row is added, because
                // the menu row built next and every child row below read REPORT_PROFILE_ID from
                // it. Nothing is written until the single update at the end.
                CommonUtil.getPersistence().fillGeneratedValues(dobj);
                dobj.addRow(createAuditLHSRow(dobj, profileRow, (String) defProfileRow.get("CATEGORY_GROUP"), priority, false));
                Long reportProfileId = (Long) profileRow.get("REPORT_PROFILE_ID");

                // A custom view and its rules are created only when the default profile has a
                // VIEW_FILTER. The filter is parsed as a JSON array of rules.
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
                    // Default custom views are stored with VIEW_TYPE -1.
                    customViewRow.set("VIEW_TYPE", -1L);
                    dobj.addRow(customViewRow);
                }

                // PROFILE_TYPE 2 gets an alert settings row. A missing message falls back to the
                // default alert message key, and a missing severity falls back to 1.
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

                // Actions are matched on the default profile's REPORT_PROFILE_ID, and then
                // rewritten to the new profile's id in the loop.
                Iterator<Row> defProfileActionRows = dobj.getRows("O365DefaultProfileVsActions", new Criteria(Column.getColumn("O365DefaultProfileVsActions", "REPORT_PROFILE_ID"), defProfileRow.get("REPORT_PROFILE_ID"), 0));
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
            // Any failure is logged and swallowed. Because all rows are written in one update,
            // nothing from this run is persisted if it fails before that update.
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataset);
        }
    }

    /*
        createAuditLHSRow : Prepare left-hand side panel menu row from profile details    
     */
    public static Row createAuditLHSRow(Row profileDetails, String catGroup, Integer priority, Boolean isEdit) {
        return createAuditLHSRow(null, profileDetails, catGroup, priority, isEdit);
    }

    public static Row createAuditLHSRow(DataObject dataObject, Row profileDetails, String catGroup, Integer priority, Boolean isEdit) {
        Row r = null;
        try {
            // When a DataObject is passed in, the caller is seeding defaults, and USER_ID is left
            // unset on the menu row.
            Boolean isDefault = (dataObject != null);

            Criteria c = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "CATEGORY_GROUP"), catGroup, 0);
            if (dataObject == null) {
                dataObject = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null);
            } else if (!dataObject.containsTable("O365ProfileLHSPanelMenus")) {
                dataObject.merge(CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null));
            }
            SortColumn sort = new SortColumn(Column.getColumn("O365ProfileLHSPanelMenus", "PRIORITY"), false);
            // Menus are sorted by descending PRIORITY, so getRow below returns the
            // highest-priority match first.
            dataObject.sortRows("O365ProfileLHSPanelMenus", new SortColumn[]{sort});

            Row parentRow = dataObject.getRow("O365ProfileLHSPanelMenus", c);

            Long parentMenuId = (null != parentRow) ? (Long) parentRow.get("MENU_ID") : null;
            Row highestPri = dataObject.getRow("O365ProfileLHSPanelMenus", new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, 0));
            // With no parent menu the caller's priority is used. Otherwise the highest sibling
            // priority is used, or 0 when the parent has no children. The stored value is that
            // plus one. For example, siblings at 3 and 7 give 8.
            Integer highestPriority = (parentMenuId == null) ? priority : ((highestPri != null) ? (Integer) highestPri.get("PRIORITY") : 0);
            Long profileType = Long.parseLong(profileDetails.get("PROFILE_TYPE").toString());

            //Update flow
            if (isEdit) {
                Criteria cMenu = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0);
                // On edit the existing menu row for the profile is reused. If it is absent, the
                // exception is caught and null is returned.
                r = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", cMenu).getFirstRow("O365ProfileLHSPanelMenus");

            } else {
                r = new Row("O365ProfileLHSPanelMenus");
            }

            r.set("MENU_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("MENU_DISPLAY_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("PRIORITY", highestPriority + 1);
            r.set("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
            // Math.abs makes a negative profile type link to the same page as its positive
            // counterpart. Other types get no LINK_TO.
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
            // Without a matching parent, the tab of the highest-priority menu overall is used.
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
            // On failure this returns whatever was built so far, possibly null, instead of
            // throwing.
            return r;
        }
    }

    /*
        getProfileDetails : Get report profile details including selected rules for creating the profile
     */
    
    public static JSONObject getProfileDetails(JSONObject profileDetails) throws Exception {
        return getProfileDetails(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONObject getProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
        sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
        sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
        sq.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        sq.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        sq.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
        sq.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
        sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileThresholdSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
        sq.addJoin(new Join("O365ReportProfileThresholdSettings", "O365ReportProfileThresholdVsColumns", new String[]{"THRESHOLD_SETTINGS_ID"}, new String[]{"THRESHOLD_SETTINGS_ID"}, 1));

        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
        DataObject profileObj = CommonUtil.getPersistenceLite().get(sq);
        // The profile must exist. A missing id leaves r null, and the loop below then fails.
        Row r = profileObj.getFirstRow("O365ReportProfiles");

        for (String column : r.getColumns()) {
            if (column.equalsIgnoreCase("ENABLED")) {
                // DISABLED is added as the inverse of ENABLED. ENABLED itself is still copied on
                // the next line.
                profileDetails.put("DISABLED", !((Boolean) r.get(column)));
            }
            profileDetails.put(column, r.get(column));
        }

        r = profileObj.getFirstRow("O365ProfileDetails");

        for (String column : r.getColumns()) {
            // DESCRIPTION from the profile details is skipped, so the report profile's own
            // description is kept.
            if (column.equalsIgnoreCase("DESCRIPTION")) {
                continue;
            }
            if (column.equalsIgnoreCase("DISPLAY_NAME") || column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME") || column.equalsIgnoreCase("SERVICE_DISPLAY_NAME")) {
                profileDetails.put(column, rb.getString((String) r.get(column)));
            } else if (column.equalsIgnoreCase("DEPRECATION_STATUS")) {
                // Any non-zero DEPRECATION_STATUS counts as deprecated.
                profileDetails.put("IS_DEPRECATED", (Integer) r.get(column) != 0);
            } else {
                profileDetails.put(column, r.get(column));
            }
        }

        boolean isDeprecated = profileDetails.getBoolean("IS_DEPRECATED");
        if (isDeprecated) {
            JSONObject extendedProperties = new JSONObject(profileDetails.optString("EXTENDED_PROPERTIES", "{}"));
            // A deprecated profile may name its own message key in EXTENDED_PROPERTIES. Otherwise
            // the standard deprecation key is used.
            profileDetails.put("DEPRECATION_MESSAGE", rb.getString((extendedProperties != null) ? extendedProperties.optString("DEPRECATION_MESSAGE", "o365.admin.audit.profile_deprecation") : "o365.admin.audit.profile_deprecation"));
            profileDetails.remove("EXTENDED_PROPERTIES");
        }
        ProfileExportHandler.getCustomExportSettings(profileDetails);
        String esError = ProductHandler.checkForESProcess();
        if (esError != null) {
            profileDetails.put("ES_ERROR", rb.getString(esError));
        }

        LicenseManager.getInstance();
        JSONObject errorObject = LicenseManager.getErrorObject("AUDIT", "PROFESSIONAL", profileDetails.optString("O365_SERVICE", null));
        if (errorObject.optString("ERROR_MESSAGE", null) != null) {
            // An ALL_ALERT profile ignores the license error whenever the AUDIT module is present,
            // and returns full details without the license fields.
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
            profileDetails.put("lSTATUS", rb.handleGetObject(s, messageArgs));
            profileDetails.put("PROMOTION_URL", errorObject.optString("PROMOTION_URL", null));
            profileDetails.put("PROMOTION_TEXT", errorObject.optString("PROMOTION_TEXT", null));

            // ENABLED is forced to false only in the returned JSON. The stored profile is
            // untouched.
            profileDetails.put("ENABLED", false);
        }
        setConfiguredRules(profileDetails, rb, profileObj);
        setThresholdDetails(profileDetails, profileObj);
        return profileDetails;

    }

}
