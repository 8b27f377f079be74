/*
 * Static helpers for the reports layer, with no shared state between them. Two methods build
 * database select queries, one for mailboxes and one for Exchange role groups. Each query is
 * scoped to an account, and to a report generation when one is recorded for the user and report.
 * The other two helpers read request filter JSON for a non-group-member filter and look up a
 * per-report thread pool size in the product execution policy.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsUtil {
    /**
     * Returns an unexecuted query over live mailboxes of one account. The viewType and detail
     * arguments decide which extra table is left-joined and which extra columns are selected.
     */
    public static SelectQuery getMailboxObjectsQuery(Long accountId, Long userId,String valueOfViewType, String detail) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DN"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "GUID"));

        // Base scope is the given account with DELETED false; every later branch only narrows this
        // criteria with and().
        Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        // The archive view is checked first, so when viewType is ARCHIVE_MAILBOX the
        // MAILBOX_STATISTICS detail is ignored and the properties table is never joined.
        if("ARCHIVE_MAILBOX".equalsIgnoreCase(valueOfViewType)){
            selectQuery.addJoin(new Join("O365Mailboxes", "O365ArchiveMailboxes", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.LEFT_JOIN));
            // The alias keeps the joined OBJECT_ID column apart from the O365Mailboxes column of
            // the same name.
            selectQuery.addSelectColumn(Column.getColumn("O365ArchiveMailboxes","OBJECT_ID","ARC_MBX_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ArchiveMailboxes","ARCHIVE_GUID"));
            // Drops rows whose archive GUID equals this fixed constant.
            criteria = criteria.and(new Criteria(Column.getColumn("O365ArchiveMailboxes","ARCHIVE_GUID"),"00000000-0000-0000-0000-000000000000",QueryConstants.NOT_EQUAL));
        }else if("MAILBOX_STATISTICS".equalsIgnoreCase(detail)){
            selectQuery.addJoin(new Join("O365Mailboxes", "O365MailboxProperties", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.LEFT_JOIN));
            // Aliased for the same reason as the archive branch, since both tables carry
            // OBJECT_ID.
            selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties","OBJECT_ID","MBX_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties","MAX_ITEM_SIZE"));
        }
        try {
            // The managed-recipient criteria and the DiscoveryMailbox exclusion are alternatives,
            // so at most one of them is added.
            if(ReportsActionHandler.isManagedCriteriaApplicable(accountId)) {
			criteria = criteria.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes"));
            }
            else{
                criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", QueryConstants.NOT_EQUAL,false));
            }
        } catch (DataAccessException dx) {
            CommonConstants.logger.log(Level.INFO, dx.getMessage(), dx);
        }
        // The generation lookup is made against the O365_MAILBOXES report id whatever the view or
        // detail. Without a REPORT_GENERATION_ID key, no generation filter is added.
        JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(ReportHandler.getReportId("O365_MAILBOXES"), userId, accountId, false, null, false);
        if(repGenDetails.has("REPORT_GENERATION_ID")) {
            criteria = criteria.and(Column.getColumn("O365Mailboxes", "GENERATION_ID"), repGenDetails.getLong("REPORT_GENERATION_ID"), 4);
        }
        // The sort is attached before the criteria is set; both only configure the returned query,
        // which the caller runs.
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), true);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * True only when a UPN_GROUP_FILTER component has an object whose TARGET_TYPE is
     * NON_GROUP_MEMBER_UPN_FILTER and whose OBJECT_IDS array is present and non-empty. Returns
     * false for a missing or empty filter array.
     */
    public static boolean isNonGroupMemberComponentApplied(JSONObject requestDetails) {
        JSONArray dbFilterArray = requestDetails.optJSONArray("DB_FILTER_ARRAY");
        if (dbFilterArray == null) {
            return false;
        }
        for (int i = 0; i < dbFilterArray.length(); i++) {
            JSONObject filterObj = dbFilterArray.getJSONObject(i);
            if (filterObj.optString("COMPONENT_TYPE").equalsIgnoreCase("UPN_GROUP_FILTER")) {
                // getJSONArray throws when a matching component lacks OBJECTS, rather than
                // skipping it.
                JSONArray objectsArray = filterObj.getJSONArray("OBJECTS");
                for (int j = 0; j < objectsArray.length(); j++) {
                    JSONObject obj = objectsArray.getJSONObject(j);
                    if ("NON_GROUP_MEMBER_UPN_FILTER".equals(obj.optString("TARGET_TYPE"))) {
                        JSONArray objectIds = obj.optJSONArray("OBJECT_IDS");
                        if (objectIds != null && !objectIds.isEmpty()) {
                            // Returns at the first qualifying object, so later components are not
                            // examined.
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Falls back to 10 unless the policy's RESTAPI_OBJECT_THREAD_COUNT object has a key equal to
     * reportName. For example, a policy entry of 4 for reportName makes the method return 4.
     */
    public static int getThreadPoolSize(String reportName){
        int threadPoolSize = 10;
        JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
        if (executionPolicy.has("RESTAPI_OBJECT_THREAD_COUNT")) {
            JSONObject object = executionPolicy.getJSONObject("RESTAPI_OBJECT_THREAD_COUNT");
            if(object.has(reportName)){
                // getInt throws if the configured value cannot be read as an int.
                threadPoolSize = object.getInt(reportName);
                CommonConstants.logger.log(Level.INFO, "ReportsUtil:: Custom thread pool size set for report: " + reportName + " is: " + threadPoolSize);
            }
        }
        return threadPoolSize;
    }

    /**
     * Builds the role group query for one account, ordered by GUID. It uses the same generation
     * lookup as the mailbox query, keyed on the EXCHANGE_ROLE_GROUPS report id.
     */
    public static SelectQuery getRoleGroupSelectQuery(Long accountId, Long userId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ExchangeRoleGroups"));
        selectQuery.addSelectColumn(Column.getColumn("O365ExchangeRoleGroups", "GUID"));
        selectQuery.addSelectColumn(Column.getColumn("O365ExchangeRoleGroups", "IDENTITY"));
        selectQuery.addSelectColumn(Column.getColumn("O365ExchangeRoleGroups", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("O365ExchangeRoleGroups", "NAME"));
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365ExchangeRoleGroups", "GUID"), true);
        selectQuery.addSortColumn(sortColumn);
        Criteria criteria = new Criteria(Column.getColumn("O365ExchangeRoleGroups", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL, true);
        JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(ReportHandler.getReportId("EXCHANGE_ROLE_GROUPS"), userId, accountId, false, null, false);
        if(repGenDetails.has("REPORT_GENERATION_ID")) {
            // Here the generation filter keeps rows whose GENERATION_ID is greater than or equal
            // to the recorded id.
            criteria = criteria.and(Column.getColumn("O365ExchangeRoleGroups", "GENERATION_ID"), repGenDetails.getLong("REPORT_GENERATION_ID"), QueryConstants.GREATER_EQUAL);
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

}
