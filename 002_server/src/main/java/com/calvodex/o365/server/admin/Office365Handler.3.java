package com.calvodex.o365.server.admin;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Office365Handler {
    private static Logger logger = Logger.getLogger("O365Logger");
    private static ConcurrentHashMap<Long, JSONObject> accountsCache = null;


    public static void deleteAccount(Long accountId) throws Exception {
        List<String> tableList = new ArrayList<>();
        tableList.add("O365AccountConfiguration");
        Criteria accCrit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        // The account row is read before anything is deleted, because the name and credentials
        // taken from it are needed after the row itself is removed further down. If no row exists
        // for this id, the schedule cleanup still runs before the index 0 read of the row fails.
        DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", accCrit);

        // The REST API cache entry is captured now because it is cleared further down, and it is
        // still needed afterwards to clear the app credential.
        JSONObject restApiCache = MSRestAPIHandler.getRestApiCache(accountId);

        // Delete schedules, dashboard graphs and custom reports of the account -- begin
        try {
            // Any failure in this block is logged and swallowed, so the rest of the account
            // deletion always proceeds even if schedules, graphs or saved reports are left behind.
            List<String> schTableList = new ArrayList<>();
            List<String> schOptionalTableList = new ArrayList<>();

            schTableList.add("Schedule");
            schTableList.add("O365ScheduleReports");
            schTableList.add("O365AuditConfiguration");
            schTableList.add("O365MonitorTenantConfiguration");
            schTableList.add("O365Automations");
            schTableList.add("O365ManageLicenseConfig");
            schTableList.add("O365ReportProfiles");

            schOptionalTableList.add("O365ScheduleReports");
            schOptionalTableList.add("O365AuditConfiguration");
            schOptionalTableList.add("O365MonitorTenantConfiguration");
            schOptionalTableList.add("O365Automations");
            schOptionalTableList.add("O365ManageLicenseConfig");
            schOptionalTableList.add("O365ReportProfiles");

            Criteria schAccCrit = new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365Automations", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

            // Each configuration table is left-joined, so a Schedule row matches when any one of
            // the six tables ties it to this account. The criteria are OR-ed, so each row only
            // needs one link to the account.
            DeleteQuery deleteQuery = new DeleteQueryImpl("Schedule");
            deleteQuery.addJoin(new Join("Schedule", "O365ScheduleReports",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365AuditConfiguration",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365MonitorTenantConfiguration",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365Automations",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365ManageLicenseConfig",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            deleteQuery.addJoin(new Join("Schedule", "O365ReportProfiles",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));

            deleteQuery.setCriteria(schAccCrit);
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            logger.info("Deleted Schedules Associated with the accountId: " + accountId);


            // Dashboard components are removed for graphs built on this account's saved reports.
            // This must run before the graph models and reports are deleted, because the inner
            // joins here reach the account only through those rows.
            deleteQuery = new DeleteQueryImpl("ADSModuleVsComponent");
            deleteQuery.addJoin(new Join("ADSModuleVsComponent", "O365DashboardGraphs",
                    new String[]{"COMPONENT_NAME"}, new String[]{"GRAPH_NAME"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModelsVsReports",
                    new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365GraphModelsVsReports", "O365ReportCustomparams",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365ReportCustomparams", "O365Reports",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

            // Only components whose CRITERIA_COLUMN is GRAPH_NAME are matched, so components keyed
            // by other columns are never touched, even if their name equals a graph name.
            Criteria c1 = new Criteria(Column.getColumn("O365ReportCustomparams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL).
                    and(Column.getColumn("ADSModuleVsComponent", "CRITERIA_COLUMN"), "GRAPH_NAME", QueryConstants.EQUAL).
                    and(Column.getColumn("O365ReportCustomparams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL).
                    and(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL);

            deleteQuery.setCriteria(c1);
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            deleteGraphCachesForAccount(accountId);

            logger.info("Deleted Dashboard Cache for the report while deleting account: " + accountId);



            //delete criteria for the custom object report based graphs
            deleteQuery = new DeleteQueryImpl("O365GraphModels");
            deleteQuery.addJoin(new Join("O365GraphModels", "O365GraphModelsVsReports",
                    new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365GraphModelsVsReports", "O365ReportCustomParams",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("O365ReportCustomParams", "O365Reports",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

            Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));

            deleteQuery.setCriteria(c);

            logger.info("Deleted GraphModels Associated for the custom reports associated with the accountId: " + accountId);

            CommonUtil.getPersistenceLite().delete(deleteQuery);

            schTableList = new ArrayList<>();
            schTableList.add("O365Reports");
            schTableList.add("O365ReportCustomParams");

            // Reports are deleted last in this block. Only saved reports whose custom parameters
            // name this account are removed.
            deleteQuery = new DeleteQueryImpl("O365Reports");
            deleteQuery.addJoin(new Join("O365Reports", "O365ReportCustomParams",
                    new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL).
                    and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL)));

            CommonUtil.getPersistenceLite().delete(deleteQuery);

            logger.log(Level.INFO, "Deleted custom reports associated with the accountId: " + accountId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Deleting Configured Schedule/Reports/GraphModels for the accountId:" + accountId, e);
        }
        // Delete schedules, dashboard graphs and custom reports of the account -- end

        JSONObject accountJSON = JSONUtil.getTableDataAsJSON(dataObject, "O365AccountConfiguration").getJSONObject(0);
        String accountName = accountJSON.optString("O365_ACCOUNT", null);

        Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), accountName, QueryConstants.EQUAL);
        // Delegated user ids are collected before their rows are deleted. They are used afterwards
        // to publish technician data and to rebuild the HDT auth objects.
        List<Long> userIdList = DBUtil.getColumnValuesAsArray("O365DelegatedVTenants", "USER_ID", crit);

        CommonUtil.getPersistenceLite().delete(crit);

        crit = new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "DELEGATED_TENANT"), accountName, QueryConstants.EQUAL);
        CommonUtil.getPersistenceLite().delete(crit);

        TechnicianUserHandler.publishTechnicianDataOnTenantDeletion(userIdList);

        crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), accountName, QueryConstants.EQUAL);
        CommonUtil.getPersistenceLite().delete(crit);

        crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "DOMAIN_NAME"), accountName, QueryConstants.EQUAL);
        CommonUtil.getPersistenceLite().delete(crit);

        crit = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL, false);
        // crit is rebuilt here to select logins in this account's domains whose STATUS compares
        // equal to Verified. The same criteria, with the role filter added, is reused further down
        // for the AaaUser delete.
        crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), DBUtil.getColumnValuesAsArray("O365Domains", "DOMAIN_NAME", crit).toArray(), QueryConstants.IN);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        // The role filter limits this to O365_USER logins, so technicians with other roles in the
        // same domains are left in place.
        crit = crit.and(Column.getColumn("AaaRole", "NAME"), "O365_USER", QueryConstants.EQUAL, false);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        DataObject dobj = CommonUtil.getPersistenceLite().get(sql);

        Iterator itr = dobj.getRows("AaaLogin");
        JSONArray techDetails = new JSONArray();
        List<String> techNames = new ArrayList<>();
        Row r = null;
        while (itr.hasNext()) {
            r = (Row) itr.next();
            String techName = (String) r.get("NAME");
            JSONObject tech = new JSONObject();
            // LOGIN_ID is filled from the row's USER_ID column, not from LOGIN_ID.
            tech.put("LOGIN_ID", (Long) r.get("USER_ID"));
            tech.put("LOGIN_NAME", techName);
            tech.put("O365_ACCOUNT_ID", accountId);
            tech.put("USER_AUTH_TYPE", "O365_USER");
            tech.put("DOMAIN_NAME", r.get("DOMAINNAME"));
            techDetails.put(tech);
            techNames.add(techName);
        }

        JSONObject technicianDetails = new JSONObject();
        technicianDetails.put("TECHNICIAN_DETAILS", techDetails);
        technicianDetails.put("ACTION", "auto_delete");

        // Technicians are handed to manageActions with the auto_delete action first. Errors are
        // only logged, and the AaaUser rows below are deleted whatever the result.
        JSONArray error = TechnicianUserHandler.manageActions(technicianDetails);
        if(error.length() > 0) {
            logger.log(Level.INFO, "Failed to Remove Technician on M365 Tenant Deletion:" + error);
        } else {
            logger.log(Level.INFO, "Technician Removed on M365 Tenant Deletion: " + techNames);
        }

        DeleteQuery deleteQuery = new DeleteQueryImpl("AaaUser");
        deleteQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        deleteQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        deleteQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        deleteQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        // The criteria reuses the domain and O365_USER role filter built above, so it removes the
        // same logins that were passed to manageActions.
        deleteQuery.setCriteria(crit);

        CommonUtil.getPersistenceLite().delete(deleteQuery);

        DeleteQuery mgmtTemplateQuery = new DeleteQueryImpl("ADSUITemplates");
        mgmtTemplateQuery.addJoin(new Join("ADSUITemplates", "O365MgmtTemplates", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        mgmtTemplateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTemplates", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        CommonUtil.getPersistenceLite().delete(mgmtTemplateQuery);

        DeleteQuery flowDelete = new DeleteQueryImpl("ADSFlowDetails");
        flowDelete.addJoin(new Join("ADSFlowDetails", "O365AutomationPolicies", new String[]{"FLOW_ID"}, new String[]{"FLOW_ID"}, Join.INNER_JOIN));
        flowDelete.setCriteria(new Criteria(Column.getColumn("O365AutomationPolicies", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

        CommonUtil.getPersistenceLite().delete(flowDelete);

        // The account row is deleted only after its dependent rows are gone. The sync that follows
        // publishes the final state.
        CommonUtil.getPersistence().delete(accCrit);
        DBSyncUtil.synchronizeNow("Tenant Deleted");

        JSONObject activity = new JSONObject();
        activity.put("TARGET", accountName);
        activity.put("O365_ACCOUNT_NAME", accountName);
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        HDTAuthObject.reinitHDTAuthObject(userIdList);
        JobManager.getInstance().removeJobAccount(accountId);

        CredentialManager.clearUserCredentialFor(accountJSON.optString("ACCOUNT_NAME"));
        O365CredentialProvider.clearCredentialForAccountID(accountId);
        // The cache stays null until something fills it, so there is nothing to evict before that.
        if (accountsCache != null) {
            accountsCache.remove(accountId);
        }
        logger.log(Level.INFO, "Account deletion completed for the accountId:" + accountId);

        // This uses the cache entry captured at the start, because the live entry is cleared on
        // the next line.
        CredentialManager.clearAppCredentialFor(restApiCache);

        MSRestAPIHandler.clearRestApiCache(accountId);
        MSRestAPIHandler.clearDirectoryRoleCache(accountId);

        // Remove the object report caches.
        ReportHandler.removeAllObjectReportResult(accountId);
        logger.log(Level.INFO, "Object Report Result deletion completed for the accountId:" + accountId);


        // After the deletion, if no remaining account is marked default, the first account
        // returned is promoted. A null result skips this step.
        JSONArray accounts = getAccounts(null);
        if (accounts != null) {
            boolean isDefaultAccountAvail = false;
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getBoolean("IS_DEFAULT_ACCOUNT")) {
                    isDefaultAccountAvail = true;
                    break;
                }
            }
            if (isDefaultAccountAvail == false) {
                setAsDefault(accounts.getJSONObject(0).getLong("O365_ACCOUNT_ID"));
            }
        }
        // The call's result is discarded; it runs before nonProductLicense is read.
        LicenseManager.getInstance();
        if (LicenseManager.nonProductLicense) {
            ManageLicenseHandler.manageTenants(null);
        }
        if (ProductHandler.isESEnabled) {
            deleteESData(accountId);
        }
        CacheUtil.deleteCache(accountId);
    }

    /**
     * Every row is rewritten, so at most one account ends up as the default. If no row has this
     * id, no account is left as the default. An empty table is left untouched.
     */
    public static void setAsDefault(Long accountId) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
        if (!dObj.isEmpty()) {
            Row accRow;
            Iterator it = dObj.getRows("O365AccountConfiguration");
            while (it.hasNext()) {
                accRow = (Row) it.next();
                Boolean isDefaultAccount = accountId.equals(accRow.get("O365_ACCOUNT_ID"));
                accRow.set("IS_DEFAULT_ACCOUNT", isDefaultAccount);
                dObj.updateRow(accRow);
            }
            CommonUtil.getPersistence().update(dObj);
        }
    }

    /**
     * Falls back to the first account with LICENSE_STATUS true when none is marked default.
     * Returns null when neither query finds a row, or when an exception occurs.
     */
    public static Long getDefaultAccountId() {
        try {
            Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT"), true, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("O365AccountConfiguration");
                return (Long) row.get("O365_ACCOUNT_ID");
            } else {
                crit = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, QueryConstants.EQUAL);
                dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
                if (dObj.isEmpty()) return null;

                Row row = dObj.getFirstRow("O365AccountConfiguration");
                return (Long) row.get("O365_ACCOUNT_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * When onlyVerifiedDomains is null, STATUS is not filtered. True keeps only Verified domains,
     * and false keeps every domain that is not Verified. An empty or null domainNames list means
     * all of the account's domains.
     */
    private static DataObject getAccountDomainDO(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        if (domainNames != null && domainNames.length() > 0) {
            String ids[] = JSONUtil.getStringArray(domainNames);
            c = c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), ids, QueryConstants.IN, false));
        }
        if (onlyVerifiedDomains != null) {
            c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", onlyVerifiedDomains ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL, false));
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Domains"));
        selectQuery.setCriteria(c);
        selectQuery.addSelectColumn(Column.getColumn("O365Domains", "*"));
        // Rows are sorted by STATUS descending, then by DOMAIN_NAME ascending within each status.
        SortColumn sortCol = new SortColumn("O365Domains", "STATUS", false);
        selectQuery.addSortColumn(sortCol);
        sortCol = new SortColumn("O365Domains", "DOMAIN_NAME", true);
        selectQuery.addSortColumn(sortCol);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    public static JSONArray getAccountDomains(Long accountId) {
        // The defaults mean all verified domains of the account.
        return getAccountDomains(accountId, null, true);
    }

    public static JSONArray getAccountDomains(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) {
        // The result is null, not an empty array, when no domains match or when the query fails,
        // so callers must check for null.
        JSONArray domains = null;
        try {
            DataObject domainDO = getAccountDomainDO(accountId, domainNames, onlyVerifiedDomains);
            if (!domainDO.isEmpty()) {
                domains = new JSONArray();
                Row domainRow;
                for (Iterator itr = domainDO.getRows("O365Domains"); itr.hasNext(); ) {
                    domainRow = (Row) itr.next();
                    JSONObject domainDetails = new JSONObject();
                    domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
                    domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
                    // CLIENT_VALUE repeats the domain name and SERVER_VALUE repeats the domain id,
                    // so each entry carries both a display value and a key value.
                    domainDetails.put("CLIENT_VALUE", domainRow.get("DOMAIN_NAME"));
                    domainDetails.put("STATUS", domainRow.get("STATUS"));
                    domainDetails.put("AUTHENTICATION", domainRow.get("AUTHENTICATION"));
                    domainDetails.put("SERVER_VALUE", domainRow.get("O365_DOMAIN_ID"));
                    domains.put(domainDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domains;
    }

}
