package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {

    // Adds a report profile with its schedule, alerts, actions, thresholds, default view, targets and callers.
    public static JSONObject addReportProfile(JSONObject reportProfileDetails, ADSResourceBundle rb, Long userId) throws Exception {
        JSONObject profile = new JSONObject();

        // The lookup is case-insensitive on the name and scoped to type and account, so "Foo" and
        // "foo" collide only within the same profile type and account.
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), reportProfileDetails.optString("REPORT_PROFILE_NAME"), 0, false)
                .and(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), reportProfileDetails.get("PROFILE_TYPE"), 0)
                .and(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), reportProfileDetails.get("O365_ACCOUNT_ID"), 0);
        // The same DataObject is reused: it starts empty, then collects schedule rows, the new
        // profile row and the LHS row before being persisted.
        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", c);
        if (dObj.isEmpty()) {
            Row r = new Row("O365ReportProfiles");
            List<String> columns = r.getColumns();
            reportProfileDetails.put("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
            reportProfileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
            reportProfileDetails.put("ENABLED", true);

            JSONObject profileDetails = null;
            // A given PROFILE_ID wins over PROFILE_NAME; without either, getString throws before
            // anything is written.
            if (reportProfileDetails.has("PROFILE_ID")) {
                profileDetails = getProfileDetails(reportProfileDetails.getLong("PROFILE_ID"));
                // PROFILE_ID may arrive as a string or a number, so it is normalised to a Long
                // before being copied into the row.
                reportProfileDetails.put("PROFILE_ID", Long.parseLong(reportProfileDetails.optString("PROFILE_ID", null)));
            } else {
                profileDetails = getProfileDetails(reportProfileDetails.getString("PROFILE_NAME"));
                reportProfileDetails.put("PROFILE_ID", getProfileId(reportProfileDetails.optString("PROFILE_NAME", null)));
            }
            reportProfileDetails.put("O365_SERVICE", profileDetails.get("O365_SERVICE"));
            reportProfileDetails.put("CREATED_BY", userId);
            reportProfileDetails.put("MODIFIED_BY", userId);
            reportProfileDetails.put("PROFILE_TYPE", reportProfileDetails.get("PROFILE_TYPE"));
            reportProfileDetails.put("BASE_REPORT_PROFILE_VERSION", profileDetails.get("PROFILE_VERSION"));
            if (reportProfileDetails.has("TARGETS")) {
                // ALL_TARGET and ALL_CALLER are derived only from key presence; an empty TARGETS
                // array still sets ALL_TARGET to false.
                reportProfileDetails.put("ALL_TARGET", false);
            } else {
                reportProfileDetails.put("ALL_TARGET", true);
            }
            if (reportProfileDetails.has("CALLERS")) {
                reportProfileDetails.put("ALL_CALLER", false);
            } else {
                reportProfileDetails.put("ALL_CALLER", true);
            }
            for (String column : columns) {
                // REPORT_PROFILE_ID is skipped so the persistence layer generates it rather than
                // taking a caller-supplied value.
                if (!column.equalsIgnoreCase("REPORT_PROFILE_ID")) {
                    if (reportProfileDetails.has(column)) {
                        r.set(column, reportProfileDetails.opt(column));
                    }
                }
            }

            if (reportProfileDetails.has("SCHEDULE_DETAILS")) {
                JSONObject scd = reportProfileDetails.getJSONObject("SCHEDULE_DETAILS");
                scd.put("TASK_NAME", "O365ContentSearchTask");
                // The millisecond suffix keeps schedule names distinct when a profile name is
                // reused, e.g. "mailcontent_Weekly_1700000000000".
                String scheduleName = "mailcontent_" + reportProfileDetails.optString("REPORT_PROFILE_NAME", null) + "_" + System.currentTimeMillis();
                scd.put("SCHEDULE_NAME", scheduleName);
                scd.put("DESCRIPTION", reportProfileDetails.optString("REPORT_PROFILE_NAME", null));
                // Schedule rows must be populated into dObj before reading SCHEDULE_ID from its
                // first Schedule row.
                SchedulerUtil.populateScheduleTables(scd, dObj);
                r.set("SCHEDULE_ID", dObj.getFirstRow("Schedule").get("SCHEDULE_ID"));
            }
            
            dObj.addRow(r);
            // Generated values are filled before the LHS row is built and before REPORT_PROFILE_ID
            // is read.
            CommonUtil.getPersistence().fillGeneratedValues(dObj);
            // With SKIP_LHS true this update is skipped, so the profile row is written only by the
            // later update after the rules step.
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
            
            if (reportProfileDetails.optBoolean("IS_ALERT") || reportProfileDetails.optBoolean("EMAIL_ALERT")) {
                Row alertRow = new Row("O365AlertProfileSettings");
                for (String key : alertRow.getColumns()) {
                    if (reportProfileDetails.has(key)) {
                        alertRow.set(key, reportProfileDetails.get(key));
                    }
                }
                actionObj.addRow(alertRow);
                // Templates are managed under the "SEARCH" type; passing null on the non-alert
                // path is the way configured templates are handled when alerting is off.
                NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", reportProfileId, reportProfileDetails.optJSONArray("MAIL_TEMPLATES"));
            } else {
                NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", reportProfileId, null);
            }
            
            if (reportProfileDetails.has("O365_ACTIONS")) {
                // O365_ACTIONS is reparsed from its string form, so it may be stored either as a
                // JSON array or as its text.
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
                // Rule rows go into dObj, not actionObj, so they are written by the next update
                // together with the profile.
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
                // The threshold ID is read right after the row is added to actionObj; column rows
                // reference it before actionObj is persisted.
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
            CommonUtil.getPersistence().update(dObj);
            
            Row viewRow = new Row("O365ReportProfileCustomView");
            viewRow.set("REPORT_PROFILE_ID", reportProfileId);
            // Every new profile gets one default view owned by the creating user, with VIEW_TYPE
            // -1.
            viewRow.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));
            viewRow.set("USER_ID", userId);
            viewRow.set("VIEW_TYPE", -1L);
            actionObj.addRow(viewRow);
            
            // actionObj is added only after dObj is updated, so its rows refer to an existing
            // profile ID.
            CommonUtil.getPersistence().add(actionObj);
            
            DataObject target = new WritableDataObject();
            List<String> tablesList = new ArrayList<>();

            tablesList.add("O365ReportProfileVsTarget");
            tablesList.add("O365ReportProfileVsCaller");
            for (String tableName : tablesList) {
                // Targets and callers share the same row shape; only the source key and the table
                // differ.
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
            // The current user's cached authorisation object is dropped after all writes.
            HDTAuthObject.removeOldAuthObject(AuthUtil.getUserCredential().getUserId());
            return profile;
        } else {
            // Thrown when a profile with the same name, type and account already exists; nothing
            // is written in that case.
            throw new Exception("Name already exists");
        }
    }

}
