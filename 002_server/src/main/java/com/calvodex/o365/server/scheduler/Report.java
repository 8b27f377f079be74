/*
 * Holds the metadata of one schedulable report and records which execution module or API it
 * depends on, together with a set of sibling report IDs and a retry counter. setDetails reads
 * these values from a report row and an optional cmdlet row. Until setDetails runs, the strings
 * are null and every flag is false. The retry count changes only through retry().
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.reports.config.ReportConfiguration;

import java.util.HashSet;

import org.json.JSONObject;

class Report extends ScheduleReport {

    private String objectType = null;
    private String baseTableName = null;
    private boolean isSavedReport = false;

    /**
     * These flags default to false. The if/else chain in setDetails sets at most one of the
     * MSOnline, Skype, Teams and REST flags, while the service-account flag is set separately from
     * the extended properties.
     */
    private boolean requiresMsonlineModule = false;
    private boolean requiresAzureModule = false;
    private boolean requiresSkypeModule = false;
    private boolean requiresTeamsModule = false;
    private boolean requiresRestAPI = false;
    private boolean requiresServiceAccount = false;
    private boolean isCmdletCustomizable = false;
    private boolean isAzureChinaNotSupported = false;
    private boolean requiresPremiumLicense = false;

    /**
     * Starts as an empty set. setSiblingReports replaces the reference with the caller's set
     * rather than filling this one.
     */
    private HashSet<Long> siblingReports = new HashSet();

    /**
     * Raised only by retry() and never reset here, so callers compare it against their own limit.
     */
    private int retryCount = 0;

    Report(Long id, Long accountID) {
        super(id, accountID);
    }

    public void setDetails(Row reportRow, Row reportCmdletRow) throws DataAccessException {

        displayName = (String) reportRow.get("DISPLAY_NAME");
        // A non-null CUSTOM_DESC takes precedence. When it is null, the stock DESCRIPTION is used
        // instead.
        description = (String) (reportRow.get("CUSTOM_DESC") == null ? reportRow.get("DESCRIPTION") : reportRow.get("CUSTOM_DESC"));
        name = (String) reportRow.get("REPORT_NAME");

        String className = (String) reportRow.get("CLASS_NAME");
        objectType = (String) reportRow.get("OBJECT_TYPE");
        baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
        isSavedReport = (Boolean) reportRow.get("IS_SAVED_REPORT");
        // Only the presence of a cmdlet row matters; none of its columns are read.
        isCmdletCustomizable = reportCmdletRow != null;
        // Any nonzero status, such as 1 or 2, marks the report as deprecated.
        isDeprecated = ((Integer) reportRow.get("DEPRECATION_STATUS")) != 0;

        if (reportRow.get("EXTENDED_PROPERTIES") != null) {
            // EXTENDED_PROPERTIES is parsed as a JSON string. optBoolean yields false for a
            // missing key, so any key that is absent leaves its flag false.
            JSONObject extProps = new JSONObject((String) reportRow.get("EXTENDED_PROPERTIES"));
            isAzureChinaNotSupported = extProps.optBoolean("AZURE_CHINA_NOT_SUPPORTED");
            requiresPremiumLicense = extProps.optBoolean("REQUIRES_AAD_PREMIUM_LICENSE");
            requiresServiceAccount = extProps.optBoolean("SERVICE_ACCOUNT_NEEDED");
        }

        // The listener class name is compared case-insensitively, and the first match wins. A
        // report with none of these four listeners needs the REST API when its object type
        // contains "MS_GRAPH_REPORT" or ReportConfiguration judges the row group-dependent.
        if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener")) {
            requiresMsonlineModule = true;
        } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener")) {
            requiresRestAPI = true;
        } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener")) {
            requiresSkypeModule = true;
        } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.TeamsListener")) {
            requiresTeamsModule = true;
        } else if (objectType.contains("MS_GRAPH_REPORT") || ReportConfiguration.isGroupDependent(reportRow)) {
            requiresRestAPI = true;
        }
    }

    public String getObjectType() {
        return objectType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public boolean isSavedReport() {
        return isSavedReport;
    }

    public boolean isRequiresMsonlineModule() {
        return requiresMsonlineModule;
    }

    public boolean isRequiresAzureModule() {
        return requiresAzureModule;
    }

    public boolean isRequiresSkypeModule() {
        return requiresSkypeModule;
    }

    public boolean isRequiresTeamsModule() {
        return requiresTeamsModule;
    }

    public boolean isRequiresRestAPI() {
        return requiresRestAPI;
    }

    public boolean isCmdletCustomizable() {
        return isCmdletCustomizable;
    }

    /**
     * The given set is stored by reference, so later changes the caller makes to it are visible
     * through getSiblingReports.
     */
    public void setSiblingReports(HashSet<Long> siblingReports) {

        this.siblingReports = siblingReports;
    }

    public HashSet getSiblingReports() {

        return siblingReports;
    }

    public boolean isAzureChinaNotSupported() {
        return isAzureChinaNotSupported;
    }

    public boolean requiresPremiumLicense() {
        return requiresPremiumLicense;
    }

    public boolean isRequiresServiceAccount() {
        return requiresServiceAccount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Adds one each time it is called. For example, after three calls getRetryCount returns 3.
     */
    public void retry() {
        retryCount++;
    }
    
}
