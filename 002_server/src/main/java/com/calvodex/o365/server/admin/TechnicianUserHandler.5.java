package com.calvodex.o365.server.admin;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.delegation.TechnicianCredential;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.client.admin.Technicians;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.GroupHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.TaskStatusHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUserHandler {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Updates a technician's delegated tenants, templates, domains and licenses, then refreshes
     * caches, optionally syncs, and audits. Any failure is rethrown as a resource-key message.
     */
    public static void updateTechnician(JSONObject technicianDetails, Long loginUserId, boolean isGroupUpdate, ADSResourceBundle rb) throws Exception {
        try {
            Boolean isDomainUser = Boolean.FALSE;
            Boolean impersonate = technicianDetails.optBoolean("IMPERSONATE_ADMIN");
            Boolean overwriteExisting = Boolean.valueOf(technicianDetails.optBoolean("OVERWRITE_EXISTING"));
            Long userId = Long.valueOf(technicianDetails.getLong("USER_ID"));
            String userName = technicianDetails.optString("USER_NAME", null);
            Long accID = Long.valueOf(technicianDetails.optLong("O365_ACCOUNT_ID", -1L));
            String domainName = technicianDetails.optString("DOMAIN_NAME", null);
            String userType = technicianDetails.optString("USER_AUTH_TYPE");
            // A technician authenticated through Microsoft 365 cannot be updated while the chosen
            // tenant's license is inactive. An account id of -1 skips this check.
            if (accID.longValue() != -1L &&
                    !Office365Handler.getAccountsCache(accID).optBoolean("LICENSE_STATUS") &&
                    technicianDetails.getString("USER_AUTH_TYPE").equals("O365_USER"))
                throw new Exception("o365.admin.technicians.technician_tenant_disabled");
            // Group updates skip both the per-user permission check and the authority check, and
            // they write no audit entry at the end.
            if (!isGroupUpdate) {
                Technicians.isPermissionAllowed(userId);
                isAuthorizedForUser(loginUserId, technicianDetails);
            }
            JSONArray delegatedRows = technicianDetails.getJSONArray("DELEGATED_TENANTS");
            JSONArray delegatedTemplates = technicianDetails.optJSONArray("DELEGATED_TEMPLATES");
            JSONArray delegatedDomains = technicianDetails.optJSONArray("DELEGATED_DOMAINS", new JSONArray());
            JSONObject delegatedLicenseDetails = technicianDetails.optJSONObject("DELEGATED_LICENSES");
            DataObject dataObject = null;
            // Existing delegations are kept only under cross-tenant delegation without overwrite
            if (overwriteExisting.booleanValue() || !LicenseManager.getInstance().isCrossTenantDelegation()) {
                CommonUtil.getPersistence(new boolean[0]).delete(new Criteria(
                        Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0));
                // Centralised requests clear only the virtual tenant rows. Delegated objects and
                // templates are not removed.
                if (!technicianDetails.optBoolean("IS_CENTRALISED_REQUEST", false)) {
                    CommonUtil.getPersistence(new boolean[0]).delete(new Criteria(
                            Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, 0));
                    CommonUtil.getPersistence(new boolean[0]).delete(new Criteria(
                            Column.getColumn("ADSTechnicianDelegatedTemplates", "USER_ID"), userId, 0));
                }
                dataObject = new WritableDataObject();
            } else {
                // This keeps the stored delegations, so the rows added below merge with them. Only
                // the O365DelegatedVTenants table is loaded, so template and domain rows are left
                // untouched.
                dataObject = CommonUtil.getPersistence(new boolean[0]).get("O365DelegatedVTenants", new Criteria(
                        Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0));
            }
            JSONArray auditParameters = new JSONArray();
            DataObject dataObjectVT = CommonUtil.getPersistence(new boolean[0]).get("O365VirtualTenantDetails", (Criteria)null);
            HashMap<Long, String> vtsIdVsName = new HashMap<>();
            Iterator<Row> rows = dataObjectVT.getRows("O365VirtualTenantDetails");
            while (rows.hasNext()) {
                Row row = rows.next();
                vtsIdVsName.put((Long)row.get("VIRTUAL_TENANT_ID"), (String)row.get("VIRTUAL_TENANT_NAME"));
            }
            HashMap<String, String> tenantVsDomains = new HashMap<>();
            if (delegatedDomains.length() > 0)
                for (int i = 0; i < delegatedDomains.length(); i++) {
                    JSONObject jsonObject = delegatedDomains.getJSONObject(i);
                    String tenantName = jsonObject.optString("TENANT_NAME", null);
                    JSONArray array = jsonObject.getJSONArray("DOMAINS");
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < array.length(); j++) {
                        sb.append(array.optString(j, null));
                        sb.append(", ");
                    }
                    // Drops the trailing ", " left by the loop, e.g. "a.com, b.com, " becomes
                    // "a.com, b.com". An empty DOMAINS array leaves the buffer empty, and this
                    // delete then throws.
                    sb.delete(sb.length() - 2, sb.length());
                    tenantVsDomains.put(tenantName, sb.toString());
                }
            for (int j = 0; j < delegatedRows.length(); j++) {
                JSONObject delegatedRow = delegatedRows.getJSONObject(j);
                Long roleid = Long.valueOf(delegatedRow.getLong("ROLE_ID"));
                String tenantName = delegatedRow.optString("ACCOUNT_NAME", null);
                if (delegatedDomains.length() > 0 && tenantVsDomains.get(tenantName) != null) {
                    JSONObject auditParam = new JSONObject();
                    auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                    auditParam.put("PARAMETER_NAME", tenantName);
                    auditParam.put("PARAMETER_VALUE", delegatedRow.optString("ROLE_NAME") + " (" + rb
                            .getString("o365.delegation.audit.domains") + " - " + tenantVsDomains.get(tenantName) + " )");
                    auditParameters.put(auditParam);
                }
                Criteria skipCrit = (new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0))
                        .and(new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"), roleid, 0));
                // A row matches the tenant when it delegates all accounts or has this tenant's
                // name. The trailing false makes the name comparison case-insensitive.
                Criteria tenantCrit = (new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), "o365.admin.technicians.delegated_object.all_accounts", 0)).or(new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), tenantName, 0, false));
                skipCrit = tenantCrit.and(skipCrit);
                // Without cross-tenant delegation, each delegated row maps only to the default
                // virtual tenant. No virtual tenant audit entry is written for it.
                if (!LicenseManager.getInstance().isCrossTenantDelegation()) {
                    Row row = new Row("O365DelegatedVTenants");
                    row.set("VIRTUAL_TENANT_ID", VirtualTenantsHandler.getDefaultVTenantId());
                    row.set("ROLE_ID", roleid);
                    row.set("DELEGATED_TENANT", tenantName);
                    row.set("USER_ID", userId);
                    dataObject.addRow(row);
                    continue;
                }
                JSONArray vTenantArray = delegatedRow.getJSONArray("vTENANT_ID");
                // An empty list falls back to the default virtual tenant only when virtual tenants
                // are unsupported. Otherwise an empty list adds no rows for this role.
                if (vTenantArray.length() == 0 && !VirtualTenantsHandler.isVirtualTenantSupported())
                    vTenantArray.put(VirtualTenantsHandler.getDefaultVTenantId());
                for (int k = 0; k < vTenantArray.length(); k++) {
                    // skipCrit is narrowed again on each pass, so from the second virtual tenant
                    // on, the criteria also require every earlier VIRTUAL_TENANT_ID. Existing rows
                    // then rarely match, and a later row can be added even when one for that
                    // tenant already exists.
                    skipCrit = skipCrit.and(new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), Long.valueOf(vTenantArray.getLong(k)), 0));
                    // The row is added only if the working DataObject has no matching row. When
                    // existing delegations were kept, this stops duplicates of those rows.
                    if (dataObject.getRow("O365DelegatedVTenants", skipCrit) == null) {
                        Row row = new Row("O365DelegatedVTenants");
                        row.set("VIRTUAL_TENANT_ID", Long.valueOf(vTenantArray.getLong(k)));
                        row.set("ROLE_ID", roleid);
                        row.set("DELEGATED_TENANT", tenantName);
                        row.set("USER_ID", userId);
                        dataObject.addRow(row);
                        // Tenants with domain delegation were already audited above with their
                        // domain list, so they get no second, per-virtual-tenant entry here.
                        if (tenantVsDomains.get(tenantName) == null) {
                            JSONObject auditParam = new JSONObject();
                            auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                            auditParam.put("PARAMETER_NAME", tenantName);
                            auditParam.put("PARAMETER_VALUE", delegatedRow.optString("ROLE_NAME") + " (" + rb
                                    .getString("o365.delegation.activity.virtual_tenant") + " - " + rb
                                    .getString(vtsIdVsName.get(Long.valueOf(vTenantArray.getLong(k)))) + " )");
                            auditParameters.put(auditParam);
                        }
                    }
                }
            }
            // Domain users get their credentials reset with an empty password, keeping only the
            // impersonation flag.
            if (TechnicianHandler.isDomainUser(userId)) {
                isDomainUser = Boolean.TRUE;
                JSONObject techDetails = new JSONObject();
                techDetails.put("USER_ID", userId);
                techDetails.put("IMPERSONATE_ADMIN", impersonate);
                techDetails.put("PASSWORD", "");
                TechnicianCredential.setTechnicianCredentials(techDetails);
            }
            delegateLicenses(delegatedLicenseDetails, userId, overwriteExisting.booleanValue());
            delegateMgmtTemplates(delegatedTemplates, dataObject, userId);
            delegateO365Domains(delegatedDomains, dataObject, userId);
            // All collected rows are written together, after license, template and domain
            // delegation have added theirs. The auth object, dashboard caches and running-task
            // state are then refreshed, so they reflect the new delegation.
            CommonUtil.getPersistence(new boolean[0]).update(dataObject);
            HDTAuthObject.reinitHDTAuthObject(userId);
            DashboardHandler.invalidateGraphCachesForUsers(userId);
            TaskStatusHandler.removeRunningTaskDetailsForUser(Collections.singletonList(userId));
            if (!ProductHandler.isIntegratedProduct &&
                    isDomainUser.booleanValue() &&
                    !technicianDetails.optBoolean("IS_CENTRALISED_REQUEST", false)) {
                Publisher publisher = DBSyncModulesContainer.getPublisher();
                Row aaaloginrow = new Row("AaaLogin");
                aaaloginrow.set("USER_ID", userId);
                aaaloginrow.set("NAME", userName.split("@")[0]);
                aaaloginrow.set("DOMAINNAME", userName.split("@")[1]);
                // addRow runs before the null check on publisher in the next line, so a null
                // publisher already fails here.
                publisher.addRow(aaaloginrow);
                JSONObject toBePublishedEvent = (publisher != null) ? publisher.getEventToPublish() : null;
                DBSyncLogHandler.addEvent(toBePublishedEvent);
                DBSyncUtil.synchronizeNow("Modify Technician");
            }
            if (!isGroupUpdate) {
                JSONObject auditParam = new JSONObject();
                auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.AUTHENTICATION_TYPE);
                auditParam.put("PARAMETER_NAME", domainName);
                auditParam.put("PARAMETER_VALUE", userType.equalsIgnoreCase("AD_USER")?"AD Authentication":"Microsoft365 Authentication");
                auditParameters.put(auditParam);
                JSONObject auditObject = new JSONObject();
                auditObject.put("AUDIT_PARAMS", auditParameters);
                auditObject.put("MANAGED_ON", userName);
                auditObject.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                auditObject.put("TECHNICIAN_NAME", UserHandler.getUserCache(loginUserId));
                auditObject.put("AUDIT_ACTION_ID", HDTAuditHandler.MODIFIED);
                HDTAuditHandler.updateHDDAudit(auditObject, true);
                // A direct edit takes the user out of inherited group mappings.
                if (GroupHandler.isUserGroupInherited(userId))
                    TechnicianGroupHandler.removeGroupMappingsFromUser(userId, true);
            }
        } catch (Exception e) {
            // Only messages that are already technician resource keys, or code "00000008" on a
            // centralised request, reach the caller unchanged. Every other failure becomes the
            // generic update-failed key. A null message throws NullPointerException here.
            if (e.getMessage().contains("o365.admin.technicians") || (technicianDetails.optBoolean("IS_CENTRALISED_REQUEST") && e.getMessage().equals("00000008")))
                throw e;
            throw new Exception("o365.admin.technicians.user_updated_failed");
        }
    }

    /**
     * Deleting the AaaUser row removes the technician. The user's scheduled jobs are then removed
     * as well.
     */
    public static void deleteTechnician(Long userId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
        CommonUtil.getPersistence(new boolean[0]).delete(crit);
        JobManager.getInstance().removeUserJobs(userId);
    }

    /**
     * Returns null when the user does not exist or holds the all-accounts delegation. Otherwise it
     * returns the list of tenant names, which may be empty. Errors are logged and also give null.
     */
    public static JSONArray getDelegatedAccounts(Long userId) {
        JSONArray delegatedAccounts = null;
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("AaaUser");
            tableList.add("AaaLogin");
            tableList.add("ADSRoles");
            tableList.add("O365DelegatedVTenants");
            Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(tableList, crit);
            if (dObj.isEmpty())
                return delegatedAccounts;
            Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), "o365.admin.technicians.delegated_object.all_accounts", 0);
            if (dObj.getRow("O365DelegatedVTenants", c) == null) {
                delegatedAccounts = new JSONArray();
                // The criteria are on AaaUser, but every row fetched already belongs to this user,
                // so all delegated tenant rows are returned.
                Iterator delegateRows = dObj.getRows("O365DelegatedVTenants", crit);
                while (delegateRows.hasNext()) {
                    Row delegateRow = (Row)delegateRows.next();
                    delegatedAccounts.put(delegateRow.get("DELEGATED_TENANT"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return delegatedAccounts;
    }

    /**
     * Returns an empty object when the technician is missing or on error. The caller cannot tell
     * these two cases apart.
     */
    public static JSONObject getTechnicianDetails(Long technician_id) {
        JSONObject technicianDetails = new JSONObject();
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("AaaUser");
            tableList.add("AaaLogin");
            tableList.add("ADSRoles");
            tableList.add("O365DelegatedVTenants");
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(tableList, new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technician_id, 0));
            SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), true);
            dObj.sortRows("AaaLogin",new SortColumn[] { sortCol });
            if (!dObj.isEmpty()) {
                Row techRow = dObj.getFirstRow("AaaLogin");
                Long userId = (Long)techRow.get("USER_ID");
                List<String> columns = techRow.getColumns();
                for (String column : columns) {
                    if (techRow.get(column) != null)
                        technicianDetails.put(column, techRow.get(column));
                }
                String loginName = technicianDetails.optString("NAME", null);
                String domainName = technicianDetails.optString("DOMAINNAME", null);
                // Here DOMAINNAME holds the Microsoft 365 marker itself, so the bare login name is
                // used. Otherwise the result is name@domain. A null DOMAINNAME throws and ends
                // with the partial object.
                if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                    technicianDetails.put("USER_NAME", loginName);
                    technicianDetails.put("AUTHENTICATION", AuthConstants.O365_AUTHENTICATION);
                } else {
                    technicianDetails.put("USER_NAME", loginName + "@" + domainName);
                    technicianDetails.put("AUTHENTICATION", "Microsoft365 Authentication");
                }
                JSONArray delegatedAccounts = new JSONArray();
                Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0);
                Iterator delegateRows = dObj.getRows("O365DelegatedVTenants", crit);
                while (delegateRows.hasNext()) {
                    Row delegateRow = (Row)delegateRows.next();
                    Long roleId = (Long)delegateRow.get("ROLE_ID");
                    delegatedAccounts.put(delegateRow.get("DELEGATED_TENANT"));
                    JSONArray delegatedRoles = new JSONArray();
                    JSONArray delegatedRoleIds = new JSONArray();
                    crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
                    for (Iterator roleRows = dObj.getRows("ADSRoles", crit); roleRows.hasNext(); ) {
                        Row roleRow = (Row)roleRows.next();
                        delegatedRoles.put(roleRow.get("ROLE_NAME"));
                        delegatedRoleIds.put(roleRow.get("ROLE_ID"));
                    }
                    // These keys are overwritten on every pass, so only the roles of the last
                    // delegated row remain.
                    technicianDetails.put("DELEGATED_ROLES", delegatedRoles);
                    technicianDetails.put("DELEGATED_ROLES_IDS", delegatedRoleIds);
                }
                technicianDetails.put("DELEGATED_ACCOUNTS", delegatedAccounts);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return technicianDetails;
    }

    /**
     * Pages through the technician report from page 1, writing one export row per technician. It
     * stops when a page has no DATA or returns no technicians.
     */
    public static ExportInterface.DataProvider getTechnicianConfig(final JSONObject config) {
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                JSONObject navigation = new JSONObject();
                navigation.put("PAGE", 1);
                // A copy is stored so that later changes to navigation do not reach config until
                // it is stored again.
                config.put("NAVIGATION", new JSONObject(navigation.toString()));
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                JSONArray technicians = null;
                JSONObject details = null;
                do {
                    details = TechnicianUserHandler.getTechniciansReportData(config);
                    if (details.has("DATA")) {
                        technicians = details.getJSONArray("DATA");
                        for (int i = 0; i < technicians.length(); i++) {
                            JSONObject technician = (JSONObject)(technicians.getJSONObject(i)).get("TECHNICIAN_DETAILS");
                            Object[] vals = new Object[exportConfig.exportColumns.size()];
                            for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                String columnName = exportColumn.columnName;
                                if (columnName.equalsIgnoreCase("ROLE_NAME")) {
                                    String roleName = "";
                                    JSONArray roles = technician.getJSONArray("DELEGATED_ROLES");
                                    int roleLength = roles.length();
                                    for (int roleIndex = 0; roleIndex < roleLength; roleIndex++) {
                                        // Role names are localized and joined with ", ", and the
                                        // list ends with ".". For example, roles A and B give "A,
                                        // B.". No roles give an empty string.
                                        roleName = roleName + rb.getString(roles.optString(roleIndex, null));
                                        if (roleIndex < roleLength - 1) {
                                            roleName = roleName + ", ";
                                        } else {
                                            roleName = roleName + ".";
                                        }
                                    }
                                    vals[exportColumn.columnIndex.intValue()] = roleName;
                                    continue;
                                }
                                if (columnName.equalsIgnoreCase("STATUS")) {
                                    if (technician.optBoolean("ACTIVE")) {
                                        vals[exportColumn.columnIndex.intValue()] = rb.getString("o365.delegation.activity_type.enabled");
                                        continue;
                                    }
                                    vals[exportColumn.columnIndex.intValue()] = rb.getString("o365.delegation.activity_type.disabled");
                                    continue;
                                }
                                // Columns without a value export as null, since optString returns
                                // the null default.
                                vals[exportColumn.columnIndex.intValue()] = StringEscapeUtils.unescapeJava(
                                        technician.optString(columnName, null));
                            }
                            reportExporter.onNext(vals);
                        }
                        navigation.put("PAGE", navigation.getInt("PAGE") + 1);
                        config.put("NAVIGATION", new JSONObject(navigation.toString()));
                        continue;
                    }
                    details = null;
                } while (technicians != null && technicians.length() > 0 && details != null && details
                        .has("DATA"));
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e) {
                TechnicianUserHandler.logger.log(Level.INFO, e.getMessage(), e);
            }
        };
    }

    /**
     * Collects localized display names from the third menu level only. Each group ends with ". "
     * and items within it are joined with ", ". Entries without SUB_MENU are skipped.
     */
    public static String getChildNames(JSONArray parent, ADSResourceBundle rb) throws Exception {
        String children = "";
        for (int i = 0; i < parent.length(); i++) {
            JSONObject firstChild = parent.getJSONObject(i);
            if (firstChild.has("SUB_MENU")) {
                JSONArray childSubMenu = firstChild.getJSONArray("SUB_MENU");
                for (int j = 0; j < childSubMenu.length(); j++) {
                    JSONObject childObject = childSubMenu.getJSONObject(j);
                    if (childObject.has("SUB_MENU")) {
                        JSONArray childArray = childObject.getJSONArray("SUB_MENU");
                        for (int k = 0; k < childArray.length(); k++) {
                            JSONObject child = childArray.getJSONObject(k);
                            children = children + rb.getString(child.optString("DISPLAY_NAME", null));
                            children = (k < childArray.length() - 1) ? (children + ", ") : (children + ". ");
                        }
                    }
                }
            }
        }
        return children;
    }
}
