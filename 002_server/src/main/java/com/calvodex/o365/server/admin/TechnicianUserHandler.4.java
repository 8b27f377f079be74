package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.client.admin.Technicians;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.dbsync.O365PublisherImpl;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.templates.TemplateActionHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUserHandler {
    private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Applies one ACTION to every entry in TECHNICIAN_DETAILS. Each entry runs in its own try
	 * block, so one failing technician does not stop the rest. Failures come back as entries in
	 * the returned array, and an empty array means every entry succeeded. ACTION must be present,
	 * because it is compared before the loop starts.
	 */
	public static JSONArray manageActions(JSONObject params, Long loginUserId, ADSResourceBundle rb) throws Exception {
        JSONArray errorArray = new JSONArray();
        String action = params.optString("ACTION", null);
        boolean isCentralisedRequest = params.optBoolean("IS_CENTRALISED_REQUEST", false);
        JSONArray array = (JSONArray) params.getJSONArray("TECHNICIAN_DETAILS");
        // Any ACTION other than delete, auto_delete or active is audited as DISABLED. It is also
        // written as-is into AaaUserStatus.STATUS further down.
        Long actionId;
        if (action.equalsIgnoreCase("delete")) {
            actionId = HDTAuditHandler.DELETED;
        } else if (action.equalsIgnoreCase("auto_delete")) {
            actionId = HDTAuditHandler.AUTO_DELETE;
        } else if (action.equalsIgnoreCase("active")) {
            actionId = HDTAuditHandler.ACTIVE;
        } else {
            actionId = HDTAuditHandler.DISABLED;
        }
        for (int i = 0; i < array.length(); i++) {
            Long userId = array.getJSONObject(i).getLong("LOGIN_ID");
            String userName = array.getJSONObject(i).optString("LOGIN_NAME", null);
            String domainName = array.getJSONObject(i).optString("DOMAIN_NAME", null);
            Long accId = array.getJSONObject(i).optLong("O365_ACCOUNT_ID", -1L);
            String authType = array.getJSONObject(i).optString("USER_AUTH_TYPE");
            try {
                // Activating a Microsoft 365 technician is refused while that tenant's cached
                // LICENSE_STATUS is false. Entries with no O365_ACCOUNT_ID default to -1 and skip
                // this check.
                if ((accId != -1L) && (actionId == HDTAuditHandler.ACTIVE) && !Office365Handler.getAccountsCache(accId).optBoolean("LICENSE_STATUS") && authType.equals("O365_USER")) {
                    // The exception message is a resource key, because the catch block resolves it
                    // through rb.getString.
                    throw new Exception("o365.admin.technicians.technician_tenant_disabled");
                }
                Technicians.isPermissionAllowed(userId);
                if (action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("auto_delete")) {
                    if (TemplateActionHandler.isTemplateUsedByOtherHDT(userId)) {
                        throw new Exception("o365.admin.technicians.mgmt_templates_using_by_other_hdt");
                    }
                    // Saved reports are moved to the default admin before the user row is deleted,
                    // so they keep an owner. The audit entry is written only when at least one
                    // report actually moved.
                    List<String> reports = updateSavedReport(userId);
                    if (!reports.isEmpty()) {
                        JSONObject updateAudit = new JSONObject();
                        updateAudit.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
                        updateAudit.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);

                        JSONArray extendedProperties = new JSONArray();
                        JSONObject prop = new JSONObject();

                        prop.put("KEY", rb.getString("ads.common.text.action"));
                        prop.put("VALUE", rb.getString("o365.audit.action_desc.savedreport_assigned_to_admin"));
                        extendedProperties.put(prop);

                        prop = new JSONObject();
                        prop.put("KEY", rb.getString("o365.common.text.reports"));
                        // Each report is formatted as "menu name<account>" by updateSavedReport,
                        // for example "Mailbox Size<tenant1>, Licenses<tenant2>".
                        prop.put("VALUE", String.join(", ", reports));
                        extendedProperties.put(prop);

                        prop = new JSONObject();
                        prop.put("KEY", rb.getString("o365.delegation.hdt_config.technician_name"));
                        // The value is userName@domainName when a domain is given, otherwise just
                        // userName.
                        prop.put("VALUE", userName + ((domainName != null) ? "@" + domainName : ""));
                        extendedProperties.put(prop);

                        updateAudit.put("EXTENDED_PROPERTIES", extendedProperties);

                        updateAudit.put("STATUS", "o365.delegation.hdt_audit.success");

                        HDTAuditHandler.updateHDDAudit(updateAudit, false);
                    }
                    // assign deleting techs templates to admin
                    NotificationTemplateHandler.changeAssignedTemplatesOwner(userId, RoleHandler.getDefaultAdminUserId());
                    // Delete tfa enrollment
                    Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
                    ADSTwoFactorHandler.deleteUserEnrollment(crit);
                    deleteTemplatesCreatedByUser(userId);
                    // Delete automations created by the technician
                    CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365Automations", "CREATED_BY"), userId, 0));
                    // Remove the technician from the list of technicians skipping TFA
                    JSONArray skippedIDs = new JSONArray(CommonUtil.getProductParamValue("SKIP_TFA_TECHNICIANS_IDS"));
                    // IDs are stored as strings, so userId is converted before comparing. Only the
                    // first matching entry is removed.
                    for (int index = 0; index < skippedIDs.length(); index++) {
                        JSONObject skipTechID = skippedIDs.getJSONObject(index);
                        if (skipTechID.get("ID").equals(String.valueOf(userId))) {
                            skippedIDs.remove(index);
                            break;
                        }
                    }
                    CommonUtil.setProductParamValue("SKIP_TFA_TECHNICIANS_IDS", skippedIDs.toString());
                    // Once no technician remains in the skip list, the skip-TFA option itself is
                    // switched off.
                    if (skippedIDs.length() < 1) // if the last Technician skipped TFA details also deleting, turning skip option as false
                        CommonUtil.setProductParamValue("IS_SKIP_TFA_ENABLED", String.valueOf(false));
                    // The user's properties are captured before deleteUser runs, so the publisher
                    // can still read them once the user rows are gone.
                    JSONObject aaaUserPropertyValue = UserHandler.getUserProperties(userId);
                    if (!aaaUserPropertyValue.isEmpty()) {
                        O365PublisherImpl.deletedUsers.put(userId, aaaUserPropertyValue);
                    }
                    // The user's jobs are removed before the user itself, so no job is left
                    // pointing at a deleted user.
                    JobManager.getInstance().removeUserJobs(userId);
                    deleteUser(userId, isCentralisedRequest);
                } else {
                    // A purchased count of -1 bypasses the limit check below. The check applies
                    // only when a currently disabled user is being activated, so re-activating an
                    // active user never consumes a license.
                    Long purchaseCount = LicenseHandler.purchasedTechniciansCount();
					Long availableCount = purchaseCount - totalUsedLicense();
					if (action.equalsIgnoreCase("ACTIVE") && !UserHandler.isUserEnabled(userId)) {
						if (availableCount < 1 && purchaseCount != -1) {
							throw new Exception(rb.getString("o365.license.count_exceeded.maximum_technician"));
						}
					}
                    Criteria crit = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0);
                    UpdateQuery updateQuery = new UpdateQueryImpl("AaaUserStatus");
                    updateQuery.setUpdateColumn("STATUS", action);
                    updateQuery.setCriteria(crit);
                    CommonUtil.getPersistence(isCentralisedRequest).update(updateQuery);
                    // Any status other than ACTIVE rebuilds the cached authorization object, so
                    // the narrowed access takes effect at once.
                    if (!action.equalsIgnoreCase("ACTIVE")) {
                        HDTAuthObject.reinitHDTAuthObject(userId);
                    }
                    // Local changes are synchronized immediately. Centralised requests are not
                    // synchronized and only refresh the authorization object.
                    if (!isCentralisedRequest) {
                        DBSyncUtil.synchronizeNow("Enable/Disable Technician");
                    }
                    else {
                        HDTAuthObject.reinitHDTAuthObject(userId); // No synchronization in case of central server delegation.
                    }
                }
                // When the action is performed by "System", group-inheritance and
                // authentication-type details are attached to the audit. params is shared across
                // iterations, so AUDIT_PARAMS set here stays in place for the entries that follow.
                if (params.has("TECHNICIAN_NAME") && params.optString("TECHNICIAN_NAME", null).equalsIgnoreCase("System")) {
                    JSONArray auditParameters = new JSONArray();
                    JSONObject auditParam = new JSONObject();
                    auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.DELETED_BY);
                    auditParam.put("PARAMETER_NAME", domainName);
                    auditParam.put("PARAMETER_VALUE", "o365.delegation.text.group_inheritance");
                    auditParameters.put(auditParam);

                    JSONObject auditParamForAuthType = new JSONObject();
                    auditParamForAuthType.put("SUB_CATEGORY_ID", HDTAuditHandler.AUTHENTICATION_TYPE);
                    auditParamForAuthType.put("PARAMETER_NAME", domainName);
                    auditParamForAuthType.put("PARAMETER_VALUE", authType.equalsIgnoreCase("AD_USER") ? "AD Authentication" : "Microsoft365 Authentication");
                    auditParameters.put(auditParamForAuthType);
                    params.put("AUDIT_PARAMS", auditParameters);
                }
                if(loginUserId != null) {
                    params.put("TECHNICIAN_NAME", UserHandler.getUserCache(loginUserId));
                }
                // params is reused for every entry, so the AUDIT_ID from the previous entry's
                // audit is dropped before the next one is written.
                if(params.has("AUDIT_ID")) {
                    params.remove("AUDIT_ID");
                }
                params.put("AUDIT_ACTION_ID", actionId);
                params.put("MANAGED_ON", userName);
                params.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                HDTAuditHandler.updateHDDAudit(params,true);
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
                JSONObject error = new JSONObject();
				error.put("MESSAGE", rb.getString(e.getMessage()));
                error.put("NAME", userName);
                if (domainName != null) {
                    error.put("DOMAIN_NAME", domainName);
                }
                errorArray.put(error);
            }
        }
        return errorArray;
    }

    /**
     * Child rows in ADSTemplateFieldVsFormats and ADSUITemplateVsTabs are deleted before the
     * ADSUITemplates rows they reference.
     */
    public static void deleteTemplatesCreatedByUser(Long userId) throws Exception {
        ArrayList<Object> templateIds = new ArrayList<>();
        Criteria templatesCrit = new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), userId, 0);
        DataObject adsuiTemplates = CommonUtil.getPersistenceLite().get("ADSUITemplates", templatesCrit);
        Iterator<Row> iteratorRows = adsuiTemplates.getRows("ADSUITemplates", (Criteria) null);
        while (iteratorRows.hasNext()) {
            Row row = iteratorRows.next();
            templateIds.add(row.get("TEMPLATE_ID"));
        }
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_ID"), templateIds.toArray(), 8));
        // Only tab rows with a PARENT_TAB_ID are deleted in this step.
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "TEMPLATE_ID"), templateIds.toArray(), 8).and(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"), null, 1)));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateIds.toArray(), 8));
    }

    /**
     * Reassigns this user's saved reports, meaning custom params with a DB_FILTER_VALUE, to the
     * default admin. Returns one "menu<account>" label per moved report, and an empty list when
     * none are found.
     */
    public static List<String> updateSavedReport(Long userId) throws DataAccessException {
        List<String> reports = new LinkedList<>();
        Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "USER_ID"), userId, 0);
        c = c.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, 1));
        SelectQuery sql = new SelectQueryImpl(Table.getTable("O365ReportCustomParams"));
        sql.addJoin(new Join("O365ReportCustomParams", "O365ReportLHSPanelMenus", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 2));
        sql.addJoin(new Join("O365ReportCustomParams", "O365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2));
        sql.setCriteria(c);
        sql.addSelectColumn(Column.getColumn("O365ReportCustomParams", "*"));
        sql.addSelectColumn(Column.getColumn("O365ReportLHSPanelMenus", "*"));
        sql.addSelectColumn(Column.getColumn("O365AccountConfiguration", "*"));
        Long defaultAdminUserId = RoleHandler.getDefaultAdminUserId();
        DataObject dobj = CommonUtil.getPersistenceLite().get(sql);
        Iterator itr = dobj.getRows("O365ReportCustomParams");
        Iterator itr1 = dobj.getRows("O365ReportLHSPanelMenus");
        // The two row iterators are walked in step, which assumes both tables return matching rows
        // in the same order. The loop stops at whichever iterator is shorter.
        while (itr.hasNext() && itr1.hasNext()) {
            Row customParams = (Row) itr.next();
            customParams.set("USER_ID", defaultAdminUserId);
            dobj.updateRow(customParams);
            Row lhsPanel = (Row) itr1.next();
            lhsPanel.set("USER_ID", defaultAdminUserId);
            dobj.updateRow(lhsPanel);
            Row account = dobj.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), customParams.get("O365_ACCOUNT_ID"), 0));
            reports.add(((String) lhsPanel.get("MENU_DISPLAY_NAME") + "<" + (String) account.get("O365_ACCOUNT") + ">"));
        }
        // All changed rows are written in one update after the loop.
        CommonUtil.getPersistenceLite().update(dobj);
        return reports;
    }

    /**
     * Uses the default resource bundle for resolving error messages.
     */
    public static JSONArray groupManageActions(JSONObject params, Long loginUserId) throws Exception {
        return groupManageActions(params, loginUserId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

	/**
	 * Group counterpart of manageActions. The status change applies to the whole group entry, and
	 * the member users' group mappings are refreshed once after all groups have been processed.
	 */
	public static JSONArray groupManageActions(JSONObject params, Long loginUserId, ADSResourceBundle rb) throws Exception{
        JSONArray errorArray = new JSONArray();
        String action = params.optString("ACTION",null);
        Long actionId;
        if (action.equalsIgnoreCase("delete")) {
            actionId = HDTAuditHandler.DELETED;
        } else if (action.equalsIgnoreCase("auto_delete")) {
            actionId = HDTAuditHandler.AUTO_DELETE;
        } else if (action.equalsIgnoreCase("active")) {
            actionId = HDTAuditHandler.ACTIVE;
        } else {
            actionId = HDTAuditHandler.DISABLED;
        }


        JSONArray array = (JSONArray) params.getJSONArray("TECHNICIAN_DETAILS");
        ArrayList<Long> finalUserIdList = new ArrayList<>();

        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(loginUserId);
        for (int i = 0; i < array.length(); i++) {
            JSONObject groupObject = (JSONObject) array.getJSONObject(i);
            String groupId = groupObject.getString("GROUP_ID");
            String groupName = groupObject.optString("LOGIN_NAME",null);
            String domainName = groupObject.optString("DOMAIN_NAME",null);
            String userType = groupObject.optString("USER_AUTH_TYPE",null);
            try{
                // The logged-in user may not modify a group they inherit their own technician
                // rights from.
                if(authObject.inheritedGroupIds.contains(groupId)) {
                    throw new Exception("o365.admin.technicians.no_permission_modify_group_logged_in_user");
                }
                Criteria criteria = new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "GROUP_ID"), groupId, 0);
                List<Long> userIdList = DBUtil.getColumnValuesAsArray("O365GroupTechnicianVsUsers", "USER_ID", criteria);
                // For any action other than ACTIVE, members' cached authorization is rebuilt
                // before the group row changes. This step is skipped for an empty group.
                if (!action.equalsIgnoreCase("ACTIVE") && !userIdList.isEmpty()) {
                    HDTAuthObject.reinitHDTAuthObject(userIdList);
                }
                // Members are collected before the delete or update runs. If that later step
                // fails, these users are still included in the mapping refresh.
                finalUserIdList.addAll(userIdList);

                if (action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("auto_delete")) {
                    DeleteQuery deleteQuery = new DeleteQueryImpl("O365GroupTechnicians");
                    Criteria crit = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupId, 0);
                    deleteQuery.setCriteria(crit);
                    CommonUtil.getPersistenceLite().delete(deleteQuery);
                } else {
                    Criteria crit = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupId, 0);
                    UpdateQuery updateQuery = new UpdateQueryImpl("O365GroupTechnicians");
                    updateQuery.setUpdateColumn("STATUS", action);
                    updateQuery.setCriteria(crit);
                    CommonUtil.getPersistenceLite().update(updateQuery);
                }

                JSONArray auditParameters = new JSONArray();
                JSONObject auditParam = new JSONObject();
                auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.GROUP_ID);
                auditParam.put("PARAMETER_NAME", domainName);
                // The group id is audited in lower case.
                auditParam.put("PARAMETER_VALUE", groupId.toLowerCase());
                auditParameters.put(auditParam);

                JSONObject auditParamForAuthType = new JSONObject();
                auditParamForAuthType.put("SUB_CATEGORY_ID", HDTAuditHandler.AUTHENTICATION_TYPE);
                auditParamForAuthType.put("PARAMETER_NAME", domainName);
                auditParamForAuthType.put("PARAMETER_VALUE", userType.equalsIgnoreCase("AD_USER") ? "AD Authentication" : "Microsoft365 Authentication");
                auditParameters.put(auditParamForAuthType);

                params.put("AUDIT_PARAMS", auditParameters);

                params.put("AUDIT_ACTION_ID", actionId);
                params.put("MANAGED_ON", groupName);
                params.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                params.put("TECHNICIAN_NAME", UserHandler.getUserCache(loginUserId));
                if(params.has("AUDIT_ID")) {
                    params.remove("AUDIT_ID");
                }
                HDTAuditHandler.updateHDDAudit(params,true);
            }
            catch(Exception e){
                logger.log(Level.INFO,e.getMessage(), e);
                JSONObject error = new JSONObject();
				error.put("MESSAGE", rb.getString(e.getMessage()));
                error.put("NAME", groupName);
                if(domainName !=null) {
                    error.put("DOMAIN_NAME", domainName);
                }
                errorArray.put(error);
            }
        }
        // The mapping refresh runs once, and only when at least one member user was collected.
        if (!finalUserIdList.isEmpty()) {
            getUserDetailsForUpdatingGroupMappings(finalUserIdList);
        }
        return errorArray;
    }

    /**
     * Updates a single technician, not a group, using the default resource bundle.
     */
    public static void updateTechnician(JSONObject technicianDetails, Long userId) throws Exception {
        updateTechnician(technicianDetails, userId, false);
    }

	public static void updateTechnician(JSONObject technicianDetails, Long userId, boolean isGroupUpdate) throws Exception {
		updateTechnician(technicianDetails, userId, isGroupUpdate, HDTAuthHandler.getDefaultADSResourceBundle());
	}

}
