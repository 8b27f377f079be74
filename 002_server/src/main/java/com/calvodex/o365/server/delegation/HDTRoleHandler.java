/*
 * Manages delegation roles. It builds the license- and feature-filtered tree of delegable actions,
 * creates, copies, updates and deletes roles and their action links, and pages role listings for
 * the UI and for export. It also summarises roles for usage tracking. getRoleSettings() and
 * getDelegatedActionsForMETrack load ADSActions rows into a DataObject, sort them by PRIORITY, and
 * hand them to getActionsHierarchy, which nests them in memory by PARENT_ACTION_ID.
 * createOrUpdateRole stores the ADSRoles row, replaces the ADSRoleVsActions links, then calls
 * updateRoleVsTabs, which derives the tab and LHS-menu grants from those links, so the links must
 * be written first. The static excludedroleIds cache, filled by getExcludedRoleIds, decides which
 * roles getRoleDetails hides.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.TaskStatusHandler;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.util.FeatureUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the only mutable state held here is the excludedroleIds cache.
 */
public class HDTRoleHandler {
    /**
     * Role name that isSuperAdminRole matches together with a ROLE_ID to detect the role that
     * implicitly holds every action.
     */
    public static final String SUPER_ADMIN = "Super Admin";

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Raw set of ROLE_ID values. Only getExcludedRoleIds adds to it and nothing in this class
     * removes entries, so once it is non-empty it is never reloaded.
     */
    private static HashSet excludedroleIds = new HashSet();

    /**
     * Returns the delegable action tree as nested JSON built by getActionsHierarchy, or null when
     * no root action passes the filters. Any exception is logged at INFO and the initial empty
     * array is returned instead.
     */
    public static JSONArray getRoleSettings() {
        JSONArray roles = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // NOT_IN excludes the listed values, so deprecated actions, the Skype and Sway
            // entries and the unwanted activity action never reach the settings tree.
            Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), HDTAuthHandler.getAuthObject().deprecatedActionIds.toArray(), QueryConstants.NOT_IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "SKYPE_USER_ACTIVITIES", QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), new String[]{"SwayService_PROFILE", "Sway_PROFILE", "SKYPE", "MONITOR_SKYPE_FOR_BUSINESS", "MONITOR_SKYPE_HEALTH_OVERVIEW", }, QueryConstants.NOT_IN));
            // Each feature helper takes the current criteria and returns the one to carry forward,
            // so its result must replace the local variable or its conditions are lost.
            criteria = FeatureUtil.ManagementV2FeatureHandler.setV2RoleActionCriteria(criteria);
            criteria = FeatureUtil.ApplicationIntegration.setAppIntegrationCriteria(criteria);
            criteria = FeatureUtil.RiskDetectionAudit.setRiskDetectionAuditActionCriteria(criteria);
            // Loaded only to walk the action types in the license switch below; the types reach
            // the main result through the join further down.
            DataObject actionTypesDO = CommonUtil.getPersistenceLite().get("ADSActionTypes", (Criteria)null);

            // Enterprise licenses drop the two license-management actions from the tree.
            if("Enterprise".equals(LicenseManager.getInstance().licenseType)){
                criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), new String[]{"MANAGE_LICENSES", "LICENSE_DETAILS"}, QueryConstants.NOT_IN));
            }
            // Restrict tabs and LHS menus to the modules allowed by the license
            if(LicenseManager.uiRestricted){
                // Each action type row may add a restriction, and only the TAB and LHS_MENU types
                // do.
                for(Iterator<Row> rows = actionTypesDO.getRows("ADSActionTypes"); rows.hasNext();){
                Row row = rows.next();
                switch((String)row.get("TYPE_NAME")){
                    case "TAB" :
                        // c starts as "action is of this TAB type" and is narrowed to the allowed
                        // tab names below.
                        Criteria c = new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), row.get("TYPE_ID"), QueryConstants.EQUAL);
                        // A tab action is allowed when its name is a key of the licensed modules
                        // or of the promotional modules.
                        Criteria crit = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), LicenseManager.moduleVsMenu.keySet().toArray(), QueryConstants.IN).or(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), LicenseManager.promotionalModuleVsMenu.keySet().toArray(), QueryConstants.IN));
                        if(LicenseManager.moduleVsMenu.containsKey("HOME")){
                            // With the HOME module licensed, the three dashboard actions count as
                            // allowed tabs even though their names are not module keys.
                            crit = crit.or(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), new String[]{ "MANAGEMENT_DASHBOARD", "AUDIT_DASHBOARD", "SECURITY_DASHBOARD", }, QueryConstants.IN));
                        }
                        c = c.and(crit);
                        // HOME licensed without "ALL" means only some dashboards are allowed; they
                        // are the ACTION_IDs found in UVHValues rows matching the HOME patterns.
                        if(LicenseManager.moduleVsMenu.containsKey("HOME") && !LicenseManager.moduleVsMenu.get("HOME").contains("ALL")){
                            SelectQuery allowedDashboardQuery = new SelectQueryImpl(Table.getTable( "UVHValues"));
                            allowedDashboardQuery.addSelectColumn(Column.getColumn( "UVHValues", "GENVALUES"));
                            Criteria allowedDashboardCriteria = null;
                            HashSet<String> allowedPattern = LicenseManager.moduleVsMenu.get("HOME");
                            for(String pattern : allowedPattern){
                                // Each allowed pattern adds one OR branch on PATTERN LIKE "*:"
                                // plus the pattern. For example, patterns {P1, P2} give PATTERN
                                // LIKE "*:P1" OR PATTERN LIKE "*:P2".
                                allowedDashboardCriteria = DBUtil.orCriteria(allowedDashboardCriteria, new Criteria(Column.getColumn( "UVHValues", "PATTERN"),  "*:"+pattern, QueryConstants.LIKE, false));
                            }
                            allowedDashboardCriteria = DBUtil.andCriteria(allowedDashboardCriteria, new Criteria(Column.getColumn( "UVHValues", "TABLE_NAME"), "ADSActions", QueryConstants.EQUAL));
                            // The pattern branches are then ANDed with the ADSActions table and
                            // the ACTION_ID column, so only UVHValues rows describing action IDs
                            // feed the subquery.
                            allowedDashboardCriteria = DBUtil.andCriteria(allowedDashboardCriteria, new Criteria(Column.getColumn( "UVHValues", "COLUMN_NAME"), "ACTION_ID", QueryConstants.EQUAL,false));
                            allowedDashboardQuery.setCriteria(allowedDashboardCriteria);

                            // The UVHValues query becomes a subquery, so the dashboard IDs are
                            // resolved inside the main query rather than fetched first.
                            DerivedColumn allowedDashboardActionIds = new DerivedColumn("ALLOWED_ACTION_IDS", allowedDashboardQuery);
                            Criteria homeTabCriteria = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), allowedDashboardActionIds, QueryConstants.IN);
                            homeTabCriteria = DBUtil.andCriteria(homeTabCriteria, new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), new String[]{ "MANAGEMENT_DASHBOARD", "AUDIT_DASHBOARD", "SECURITY_DASHBOARD", }, QueryConstants.IN));
                            // Non-dashboard tab actions pass this clause untouched, while a
                            // dashboard action must also be in the allowed subquery.
                            c = c.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"),new String[]{ "MANAGEMENT_DASHBOARD", "AUDIT_DASHBOARD", "SECURITY_DASHBOARD", }, QueryConstants.NOT_IN).or(homeTabCriteria));
                        }
                        // The OR lets every action not of this TAB type, including actions with no
                        // type, pass unchanged. The result is (TAB and allowed) or (not TAB), so
                        // only tab actions are filtered.
                        c = c.or(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), row.get("TYPE_ID"), QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), null, QueryConstants.EQUAL)));
                        criteria = criteria.and(c);
                        break;
                    case "LHS_MENU":
                        // Collects the allowed menu names from ADMIN and EXCHANGE_BACKUP when they
                        // are not "ALL", and from promotional ADMIN, each as an OR branch.
                        Criteria lhsMenuCriteria = null;
                        if(LicenseManager.moduleVsMenu.containsKey("ADMIN") && !LicenseManager.moduleVsMenu.get("ADMIN").contains("ALL")){
                            lhsMenuCriteria = DBUtil.orCriteria(lhsMenuCriteria, new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), LicenseManager.moduleVsMenu.get("ADMIN").toArray(), QueryConstants.IN));
                        }
                        if(LicenseManager.moduleVsMenu.containsKey("EXCHANGE_BACKUP") && !LicenseManager.moduleVsMenu.get("EXCHANGE_BACKUP").contains("ALL")){
                            lhsMenuCriteria = DBUtil.orCriteria(lhsMenuCriteria, new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), LicenseManager.moduleVsMenu.get("EXCHANGE_BACKUP").toArray(), QueryConstants.IN));
                        }
                        if(LicenseManager.promotionalModuleVsMenu.containsKey("ADMIN")){
                            lhsMenuCriteria = DBUtil.orCriteria(lhsMenuCriteria, new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), LicenseManager.promotionalModuleVsMenu.get("ADMIN").toArray(), QueryConstants.IN));
                        }
                        lhsMenuCriteria = DBUtil.andCriteria(lhsMenuCriteria, new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), row.get("TYPE_ID"), QueryConstants.EQUAL));
                        // As with tabs, actions of other types or with no type bypass the LHS menu
                        // restriction.
                        lhsMenuCriteria = DBUtil.orCriteria(lhsMenuCriteria, new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), row.get("TYPE_ID"), QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), null, QueryConstants.EQUAL)));
                        criteria = DBUtil.andCriteria(criteria, lhsMenuCriteria);
                        break;
                    default :
                        break;
                }
            }
            }
            // A LEFT join keeps actions that have no action type. The joined ADSActionTypes rows
            // let getActionsHierarchy resolve ACTION_TYPE_NAME and the special child types.
            query.addJoin(new Join("ADSActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.LEFT_JOIN));
            query.setCriteria(criteria);
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
            DataObject dObj = CommonUtil.getPersistence().get( query);
            // Sorting the fetched rows by PRIORITY fixes the sibling order, because
            // getActionsHierarchy emits children in the DataObject's current row order.
            dObj.sortRows("ADSActions", new SortColumn[] { sortCol });
            // A null menuId selects the root actions, whose PARENT_ACTION_ID is null, and toDepth
            // -1 lets the recursion go to any depth.
            roles = getActionsHierarchy(dObj, "ADSActions", null, 0, -1);
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return roles;
    }

    /**
     * Inserts the role when roleDetails has no ROLE_ID, otherwise updates it. In both cases its
     * action links are replaced by the required ACTIONS array of IDs. A caller whose own userId is
     * assigned to the role may not modify it. Afterwards it refreshes the auth objects of the
     * role's users, rebuilds the tab and menu grants, writes the audit, clears caches on modify,
     * forwards tracking details and triggers a DB sync.
     */
    public static void createOrUpdateRole(JSONObject roleDetails, Long userId) throws Exception {
        WritableDataObject writableDo;
        Row roleVsActions;
        // For a new role this list stays empty, so the auth refresh and cache invalidation below
        // receive no users.
        List<Long> userIds = new ArrayList<Long>();
        roleDetails.put("CATEGORY_ID", HDTAuditHandler.ROLE);

        if (roleDetails.has("ROLE_ID")) {
            userIds = RoleHandler.getAssociatedUserIds(Long.valueOf(roleDetails.getLong("ROLE_ID")));
            // The check uses the role's users as they were before the change. copyRole passes null
            // here, which cannot match a stored user ID.
            if (userIds.contains(userId)) {
                throw new Exception("o365.admin.technicians.no_permission_modify_logged_in_user");
            }
            roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.MODIFIED);
            roleDetails.put("MODIFIED_TIME", System.currentTimeMillis());

            Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"),
                Long.valueOf(roleDetails.getLong("ROLE_ID")), QueryConstants.EQUAL);
            // The whole roleDetails JSON, now including the audit fields just added, is handed to
            // updateRow for the matching ADSRoles row.
            CommonUtil.updateRow("ADSRoles", crit, roleDetails);
        } else {
            // The generated key is written back into roleDetails because every later step reads
            // ROLE_ID from it.
            roleDetails.put("ROLE_ID", CommonUtil.addJSONToTable("ADSRoles", "ROLE_ID", roleDetails));

            roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.CREATED);
        }

        writableDo = new WritableDataObject();

        Criteria crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"),
            Long.valueOf(roleDetails.getLong("ROLE_ID")), QueryConstants.EQUAL);
        // Every existing link of the role is deleted first, so the ACTIONS list fully replaces the
        // old set. An empty ACTIONS array leaves the role with no actions.
        CommonUtil.getPersistence().delete(crit);
        JSONArray actions = roleDetails.getJSONArray("ACTIONS");
        for (int i = 0; i < actions.length(); i++) {
            roleVsActions = new Row("ADSRoleVsActions");
            roleVsActions.set("ROLE_ID", Long.valueOf(roleDetails.getLong("ROLE_ID")));
            roleVsActions.set("ACTION_ID", Long.valueOf(actions.getLong(i)));
            writableDo.addRow(roleVsActions);
        }

        // All new links are written in one batch after the delete.
        CommonUtil.getPersistence().update(writableDo);
        // Re-putting the value read by getLong stores ROLE_ID as a number even when it arrived as
        // numeric text.
        roleDetails.put("ROLE_ID", roleDetails.getLong("ROLE_ID"));

        // The cached auth objects of the role's users are rebuilt so their permissions follow the
        // new links.
        HDTAuthObject.reinitHDTAuthObject(userIds);
        // Tab and menu grants are derived from the links written above, so this call must come
        // after the update.
        updateRoleVsTabs(Long.valueOf(roleDetails.getLong("ROLE_ID")));

        // The audit entry records the role name as the managed object.
        roleDetails.put("MANAGED_ON", roleDetails.optString("ROLE_NAME", null));
        HDTAuditHandler.updateHDDAudit(roleDetails, true);
        // Dashboard graph caches and running-task details are dropped only when an existing role
        // was modified, since a new role has no users yet.
        if (roleDetails.get("AUDIT_ACTION_ID") == HDTAuditHandler.MODIFIED) {
            DashboardHandler.invalidateGraphCachesForUsers(userIds);
            TaskStatusHandler.removeRunningTaskDetailsForUser(userIds);
        }

        // Optional extended details are forwarded to tracking under the role's name.
        if (roleDetails.has("ROLE_DETAILS_EXTENDED")) {
            METrackHandler.getInstance().updatedDelegationRoleDetails(roleDetails.getString("ROLE_NAME"), roleDetails.getJSONObject("ROLE_DETAILS_EXTENDED"));
        }
        DBSyncUtil.synchronizeNow("Create Role");
    }

    /**
     * Refuses with a message key when any technician is assigned; otherwise it deletes the
     * ADSRoles row with this ID and triggers a DB sync.
     */
    public static void deleteRole(Long roleId) throws Exception {
        JSONArray technicians = RoleHandler.getAssociatedUsers(roleId);
        if (technicians.length() > 0) {
            throw new Exception("o365.delegation.hdt_role.cant_delete_role");
        }

        Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);
        DBSyncUtil.synchronizeNow("Delete Role");
    }

    public static JSONObject getRoleSettings(Long roleId) throws Exception {
        // Uses the default resource bundle for the localized description.
        return getRoleSettings(roleId,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns ROLE_DETAILS as the role row in JSON, IS_SUPER_ADMIN, READ_ONLY and ACTIONS as a
     * list of action IDs.
     */
    public static JSONObject getRoleSettings(Long roleId,ADSResourceBundle rb) throws Exception {
        JSONObject roleDetails = new JSONObject();

        Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", crit);
        Row row = dO.getFirstRow("ADSRoles");
        JSONObject role = row.getAsJSON();
        // The stored description is treated as a bundle key and replaced by its localized text.
        role.putOpt("role_description",rb.getString(role.optString("role_description")));
        roleDetails.put("ROLE_DETAILS", role);

        boolean isSuperAdmin = isSuperAdminRole(roleId);
        roleDetails.put("IS_SUPER_ADMIN", isSuperAdmin);
        // Only the role named "Operator Extended", compared ignoring case, is reported as
        // read-only.
        roleDetails.put("READ_ONLY", "Operator Extended".equalsIgnoreCase(row.get("ROLE_NAME").toString()));
        if (isSuperAdmin) {
            // The super admin role reports every ACTION_ID in ADSActions rather than its stored
            // links, so it always appears to hold all actions.
            roleDetails.put("ACTIONS", new JSONArray(DBUtil.getColumnValuesAsArray("ADSActions", "ACTION_ID", (Criteria)null)));
        } else {
            JSONArray actions = new JSONArray();

            crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
            dO = CommonUtil.getPersistence().get("ADSRoleVsActions", crit);
            for (Iterator itr = dO.getRows("ADSRoleVsActions"); itr.hasNext();) {
                row = (Row)itr.next();
                actions.put(row.get("ACTION_ID"));
            }

            roleDetails.put("ACTIONS", actions);
        }

        return roleDetails;
    }

    /**
     * Rebuilds the role's O365RoleVsTab and O365RoleVsLHSMenu rows from its action links. The
     * deletes run immediately, while the new rows are collected in writableDo and written together
     * at the end.
     */
    public static void updateRoleVsTabs(Long roleId) throws Exception {
        WritableDataObject writableDo = new WritableDataObject();
        Criteria crit = new Criteria(Column.getColumn("O365RoleVsTab", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);


        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // INNER joins mean linked actions without an action type never become tabs or menus.
        query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));

        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "TAB", QueryConstants.EQUAL));
        query.setCriteria(crit);

        // The same tab name may be added several times, for example HOME once per dashboard. The
        // IN lookup below still yields one row per matching tab.
        ArrayList selectedTabs = new ArrayList();

        DataObject dO = CommonUtil.getPersistence().get(query);
        for (Iterator itr = dO.getRows("ADSActions"); itr.hasNext();) {
            Row row = (Row)itr.next();
            String actionName = (String)row.get("ACTION_NAME");
            // Every dashboard action maps to the HOME tab
            if ((actionName.equalsIgnoreCase("MANAGEMENT_DASHBOARD")) || (actionName.equalsIgnoreCase("AUDIT_DASHBOARD")) || (actionName.equalsIgnoreCase("SECURITY_DASHBOARD")))
            {
                selectedTabs.add("HOME");
            } else {
                selectedTabs.add(row.get("ACTION_NAME"));
            }
        }

        // Names are matched against O365Tabs.TAB_NAME, and names without a tab row are silently
        // skipped. For example, links to AUDIT_DASHBOARD and SECURITY_DASHBOARD give ["HOME",
        // "HOME"] and one O365RoleVsTab row for the HOME tab.
        crit = new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), selectedTabs.toArray(), QueryConstants.IN);
        dO = CommonUtil.getPersistence().get("O365Tabs", crit);
        for (Iterator itr1 = dO.getRows("O365Tabs"); itr1.hasNext();) {
            Row row = (Row)itr1.next();
            Row roleVsTab = new Row("O365RoleVsTab");
            roleVsTab.set("ROLE_ID", roleId);
            roleVsTab.set("TAB_ID", row.get("TAB_ID"));
            writableDo.addRow(roleVsTab);
        }

        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "LHS_MENU", QueryConstants.EQUAL));
        // The same joined query is reused with only the type condition switched to LHS_MENU.
        query.setCriteria(crit);
        dO = CommonUtil.getPersistence().get(query);
        ArrayList delegatedLHS = new ArrayList();
        for (Iterator itr2 = dO.getRows("ADSActions"); itr2.hasNext();) {
            Row row = (Row)itr2.next();
            String tab = row.get("ACTION_NAME").toString();
            delegatedLHS.add(tab);
        }

        Criteria deleteCrit = new Criteria(Column.getColumn("O365RoleVsLHSMenu", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(deleteCrit);
        // Menu actions map to panel menus by name, where ACTION_NAME must equal MENU_NAME.
        crit = new Criteria(Column.getColumn("O365LHSPanelMenus", "MENU_NAME"), delegatedLHS.toArray(), QueryConstants.IN);
        dO = CommonUtil.getPersistence().get("O365LHSPanelMenus", crit);
        for (Iterator itr3 = dO.getRows("O365LHSPanelMenus"); itr3.hasNext();) {
            Row row = (Row)itr3.next();
            Row roleVsMenu = new Row("O365RoleVsLHSMenu");
            roleVsMenu.set("ROLE_ID", roleId);
            roleVsMenu.set("MENU_ID", row.get("MENU_ID"));
            writableDo.addRow(roleVsMenu);
        }

        // Tab and menu rows are inserted in a single update, after both old sets were deleted.
        CommonUtil.getPersistence().update(writableDo);
    }

    /**
     * Creates a new role named by ROLE_NAME from the request, with the source role's description
     * and action links. Because roleDetails has no ROLE_ID, createOrUpdateRole takes the insert
     * path, and the null userId means the self-modification check cannot block it.
     */
    public static void copyRole(JSONObject requestDetails) throws Exception {
        JSONObject roleDetails = new JSONObject();
        String roleName = requestDetails.optString("ROLE_NAME", null);
        Long roleId = Long.valueOf(requestDetails.getLong("ROLE_ID"));
        Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", crit);

        Row row = dO.getFirstRow("ADSRoles");

        roleDetails.put("ROLE_NAME", roleName);
        // Only the description is copied from the source row; the name comes from the request.
        roleDetails.put("ROLE_DESCRIPTION", row.get("ROLE_DESCRIPTION"));
        roleDetails.put("CREATION_TIME", System.currentTimeMillis());

        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        dO = CommonUtil.getPersistence().get("ADSRoleVsActions", crit);
        JSONArray actions = new JSONArray();
        // Action links are copied as stored, even for a super admin source whose stored links may
        // not list every action.
        for (Iterator itr = dO.getRows("ADSRoleVsActions"); itr.hasNext();) {
            row = (Row)itr.next();
            actions.put(row.get("ACTION_ID"));
        }

        roleDetails.put("ACTIONS", actions);
        createOrUpdateRole(roleDetails, null);
        // createOrUpdateRole has already synced under "Create Role"; this sync is labelled "Copy
        // Role".
        DBSyncUtil.synchronizeNow("Copy Role");
    }

    public static JSONObject getRoleDetails(JSONObject requestDetails) {
        // Uses the default resource bundle for role descriptions.
        return getRoleDetails(requestDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns NAVIGATION, ROLES and EXPORT_DETAILS for one page of roles, filtered by name and
     * technician and excluding the cached role IDs. ROLES is absent when the page has no rows. On
     * any exception it logs and returns whatever was built so far.
     */
    public static JSONObject getRoleDetails(JSONObject requestDetails,ADSResourceBundle rb)
    {
        JSONArray roles = null;
        JSONObject dataModel = null;
        try
        {
            dataModel = new JSONObject();

            int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            // The value is read as text and parsed, so a non-numeric RECORDS_PER_PAGE throws and
            // ends in the catch below.
            recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.optString("RECORDS_PER_PAGE", null)) : 25;

            // PAGE_NAVIGATION -1 asks for the last page, which is resolved once the total count is
            // known.
            pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.optString("PAGE_NAVIGATION", null)) : 1;

            boolean sortType = requestDetails.optBoolean("SORT_TYPE");
            Criteria crit = null;
            JSONObject roleObject = requestDetails.has("ROLE_DETAILS") ? requestDetails.getJSONObject("ROLE_DETAILS") : null;

            if ((roleObject != null) && (roleObject.has("ROLE_NAME")) && (!roleObject.optString("ROLE_NAME", null).equals(""))) {
                // HTML entities in the typed name are unescaped before the CONTAINS match.
                crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), StringEscapeUtils.unescapeHtml4(roleObject.optString("ROLE_NAME", null)), QueryConstants.CONTAINS, false);
            }
            String userName = roleObject != null ? roleObject.optString("USER_NAME", "") : "";
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
            query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
            // The technician filter joins each role to its delegated users and matches their
            // FIRST_NAME.
            if (!userName.equals("")) {
                query.addJoin(new Join("ADSRoles", "O365DelegatedVTenants", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));

                query.addJoin(new Join("O365DelegatedVTenants", "AAAUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));

                Criteria c = new Criteria(Column.getColumn("AAAUser", "FIRST_NAME"), userName, QueryConstants.CONTAINS, false);
                if (crit != null)
                    crit = crit.and(c);
                else {
                    crit = c;
                }

            }

            // Distinct rows stop a role from repeating once for each matching user produced by the
            // joins.
            query.setDistinct(true);

            // Roles in the excluded cache never appear in the listing or in the count.
            crit = DBUtil.andCriteria(crit, new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), getExcludedRoleIds().toArray(), QueryConstants.NOT_IN));
            query.setCriteria(crit);
            // For example, 51 roles at 25 per page give maxPageNav 2 and remainder 1, so page -1
            // becomes 3, while 50 roles give page 2. With 0 roles page -1 becomes 0. A
            // RECORDS_PER_PAGE of 0 makes the division throw, which the catch handles.
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // Start is 1-based: 1 + recPerPage * (pageNav - 1). For example, page 3 at 25 per page
            // starts at 51.
            startCount = 1 + recPerPage * pageNav - recPerPage;

            if (requestDetails.has("EXPORT_START_COUNT")) {
                startCount = requestDetails.getInt("EXPORT_START_COUNT");
                // In export mode EXPORT_END_COUNT is passed where the page size goes, so it sets
                // how many rows are fetched from EXPORT_START_COUNT.
                recPerPage = requestDetails.getInt("EXPORT_END_COUNT");
            }

            query.setRange(new Range(startCount, recPerPage));
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSRoles", "ROLE_NAME"), sortType);

            query.addSortColumn(sortCol);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                roles = new JSONArray();
                Iterator techRows = dObj.getRows("ADSRoles");
                while (techRows.hasNext()) {
                    JSONObject roleDetails = new JSONObject();
                    Row techRow = (Row)techRows.next();
                    Long roleId = (Long)techRow.get("ROLE_ID");
                    roleDetails.put("ROLE_ID", roleId);
                    roleDetails.put("ROLE_NAME", techRow.get("ROLE_NAME"));
                    // A missing description shows as "-"; otherwise it is looked up as a bundle
                    // key.
                    roleDetails.put("ROLE_DESC", (techRow.get("ROLE_DESCRIPTION") != null) ? rb.getString(techRow.get("ROLE_DESCRIPTION").toString()) : "-");
                    JSONArray technicians = RoleHandler.getAssociatedUsers(roleId, userName);
                    roleDetails.put("TECHNICIANS", technicians);

                    // With a technician filter, roles without a matching technician are dropped
                    // after paging. They are not counted in endCount, but they remain in
                    // totalCount, which was computed earlier.
                    if ((!userName.equals("")) && (technicians.length() <= 0)) {
                        continue;
                    }
                    roles.put(roleDetails);
                    endCount++;
                }
            }

            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            // END_COUNT is recPerPage * (pageNav - 1) + endCount. For example, page 3 at 25 per
            // page with one listed role gives 51, and an empty result reports 0 for both counts.
            navigation.put("END_COUNT", totalCount < 1 ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            navigation.put("SORT_TYPE", sortType);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("ROLES", roles);
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_ROLES"));
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

    public static boolean assertNotReadOnlyRole(Long roleId) throws com.adventnet.persistence.DataAccessException, JSONException{
        // Uses the default bundle for the error messages.
        return assertNotReadOnlyRole(roleId,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns true or throws IllegalStateException with a localized message. Checking for a
     * missing role first ensures the later lookups have a row; after that, super admin and
     * "Operator Extended" (ignoring case) are both rejected.
     */
    public static boolean assertNotReadOnlyRole(Long roleId,ADSResourceBundle rb) throws com.adventnet.persistence.DataAccessException, JSONException{
        if(CommonUtil.getPersistenceLite().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL)).isEmpty()){
            throw new IllegalStateException(rb.getString("o365.delegation.roles.role_not_found"));
        }
        if(HDTRoleHandler.isSuperAdminRole(roleId)){
            throw new IllegalStateException(rb.getString("o365.delegation.roles.super_admin_cant_change"));
        }
        if(RoleHandler.getRole(roleId).optString("ROLE_NAME", null).equalsIgnoreCase("Operator Extended")){
            throw new IllegalStateException(rb.getString("o365.delegation.roles.custom_role_cant_change"));
        }
        return true;
    }

    /**
     * True only when a row has both the super admin name and this ID.
     */
    public static boolean isSuperAdminRole(Long roleId) throws com.adventnet.persistence.DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL, false));
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", criteria);
        return dO.size("ADSRoles") > 0;
    }

    /**
     * Throws a message key when another role already uses the name; passing the role's own ID on
     * update keeps it from matching itself. It never returns true.
     */
    public static boolean isDuplicateRoleName(String roleName, Long roleId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, QueryConstants.EQUAL, false);
        if (roleId != null) {
            c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.NOT_EQUAL));
        }
        DataObject dO = CommonUtil.getPersistenceLite().get("ADSRoles", c);
        if (dO.size("ADSRoles") > 0) {
            throw new Exception("o365.delegation.hdt_roles.role_name_present");
        }
        return false;
    }

    public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth)
            throws JSONException, DataAccessException {
        // Default bundle and no extra criteria, as used for the full tree.
        return getActionsHierarchy(dObj, menuTable, menuId, currentDepth, toDepth, HDTAuthHandler.getDefaultADSResourceBundle(), (Criteria)null);
    }

    /**
     * Builds the nested JSON for the children of menuId using only rows already in dObj. Each node
     * copies its non-null columns, localizes DISPLAY_NAME, and adds ACTION_TYPE_NAME, LEVEL (its
     * depth from the root) and DEPTH (the height of its subtree). Ordinary children go under
     * SUB_MENU, while children of the four special types are attached to the parent instead. It
     * returns null when no row matches.
     */
    public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth,ADSResourceBundle rb,
            Criteria additionalCrit) throws JSONException, DataAccessException{
        JSONArray fLMenus = null;
            // Child actions of these types are attached to their parent instead of forming sub menus
            String[] specificActionTypes = new String[]{"MGMT_TASK_ATTRIBUTE", "SUB_ACTION_SETTINGS", "MGMT_DENY_BULK_MODIFICATION", "MGMT_DENY_CSV_IMPORT"};
            // Type IDs are looked up by name in dObj, so the caller must have loaded
            // ADSActionTypes into it.
            Long[] specificTypeIds = new Long[specificActionTypes.length];
            for (int index = 0; index < specificActionTypes.length; index++) {
                specificTypeIds[index] = (Long)dObj.getValue("ADSActionTypes", "TYPE_ID", new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), specificActionTypes[index], QueryConstants.EQUAL));
            }

            Criteria notEqualAnySpecificTypeIdsCrit = new Criteria(Column.getColumn(menuTable, "ACTION_TYPE_ID"), specificTypeIds, QueryConstants.NOT_IN);
            // Ordinary children are those whose type is not one of the special ones, or whose type
            // is null.
            notEqualAnySpecificTypeIdsCrit = DBUtil.orCriteria(notEqualAnySpecificTypeIdsCrit, new Criteria(Column.getColumn(menuTable, "ACTION_TYPE_ID"), null, QueryConstants.EQUAL));

            Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), menuId, QueryConstants.EQUAL);
            if (additionalCrit != null) {
                // additionalCrit restricts the children considered at this call, and the recursive
                // calls below pass their own criteria in its place.
                fLCrit = fLCrit.and(additionalCrit);
            }
            for (Iterator fLIt = dObj.getRows(menuTable, fLCrit); fLIt.hasNext(); ) {
                boolean hasSubMenu = false;
                JSONObject fLMDetails = new JSONObject();
                if (fLMenus == null) {
                    fLMenus = new JSONArray();
                }
                Row fLR = (Row)fLIt.next();
                List<String> fLCs = fLR.getColumns();
                Long newMenuId = (Long)fLR.get("ACTION_ID");
                // Null columns are left out of the node instead of being written as null.
                for (String column : fLCs) {
                    if (fLR.get(column) != null) {
                        if (column.equalsIgnoreCase("DISPLAY_NAME")) {
                            fLMDetails.put(column, rb.getString((String)fLR.get(column)));
                            continue;
                        }
                        fLMDetails.put(column, fLR.get(column));

                        // The type name is added only when dObj holds the types table, as after
                        // the join in getRoleSettings() or the append in
                        // getDelegatedActionsForMETrack.
                        if ((column.equalsIgnoreCase("ACTION_TYPE_ID")) && (dObj.containsTable("ADSActionTypes"))) {
                            fLMDetails.put("ACTION_TYPE_NAME", dObj.getValue("ADSActionTypes", "TYPE_NAME", new Criteria(Column.getColumn("ADSActionTypes", "TYPE_ID"), fLR.get(column), QueryConstants.EQUAL)));
                        }

                    }
                }

                Row subRow = dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), newMenuId, QueryConstants.EQUAL).and(notEqualAnySpecificTypeIdsCrit));
                // Recursion runs only when at least one ordinary child exists and the depth limit
                // allows it. For example, with toDepth 2 the levels 0, 1 and 2 are built, and
                // nodes at level 2 get DEPTH 0 without descending.
                if ((subRow != null) && ((toDepth == -1) || (currentDepth < toDepth))) {
                    JSONArray subMenu = getActionsHierarchy(dObj, menuTable, newMenuId, currentDepth + 1, toDepth, rb, notEqualAnySpecificTypeIdsCrit);
                    if ((subMenu != null) && (subMenu.length() > 0)) {
                        if (subMenu.getJSONObject(0).has("DEPTH")){
                            // DEPTH is taken from the first child only, as its DEPTH + 1. For
                            // example, leaf children with DEPTH 0 give their parent DEPTH 1.
                            fLMDetails.put("DEPTH", subMenu.getJSONObject(0).optInt("DEPTH") + 1);
                        }
                        else{
                            fLMDetails.put("DEPTH", 0);
                        }
                        fLMDetails.put("SUB_MENU", subMenu);
                    }
                }
                else {
                    fLMDetails.put("DEPTH", 0);
                }
                fLMDetails.put("LEVEL", currentDepth);
                for (int index = 0; index < specificActionTypes.length; index++) {
                    Criteria equalsSpecificIdCrit = new Criteria(Column.getColumn(menuTable, "ACTION_TYPE_ID"), specificTypeIds[index], QueryConstants.EQUAL);
                    subRow = dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), newMenuId, QueryConstants.EQUAL).and(equalsSpecificIdCrit));
                    if (subRow != null) {
                        // Special children are built at the same level as the parent, restricted
                        // to this one type.
                        JSONArray attributes = getActionsHierarchy(
                                dObj, menuTable, newMenuId, currentDepth, toDepth, rb, equalsSpecificIdCrit);
                        if ((attributes != null) && (attributes.length() > 0)) {
                            if ((specificActionTypes[index].equalsIgnoreCase("MGMT_TASK_ATTRIBUTE")) || (specificActionTypes[index].equalsIgnoreCase("SUB_ACTION_SETTINGS"))) {
                                // Both list types share the SUB_ACTIONS key, so when both exist
                                // the later type in the array, SUB_ACTION_SETTINGS, overwrites
                                // MGMT_TASK_ATTRIBUTE.
                                fLMDetails.put("SUB_ACTIONS", attributes);
                            } else {
                                // Deny types keep only their first child object, stored under the
                                // type name.
                                fLMDetails.put(specificActionTypes[index], attributes.getJSONObject(0));
                            }
                        }
                    }
                }
                fLMenus.put(fLMDetails);
            }


        return fLMenus;
    }

    /**
     * Returns one single-key object per role, mapping the role name to its summarised actions. If
     * roleDetailsExtended has an entry for that name, the entry is appended as the last element.
     * Roles with no summarised actions are skipped, and exceptions are logged with the partial
     * array returned.
     */
    public static JSONArray metrackRoleDetails(JSONObject roleDetailsExtended)
    {
        JSONArray roles = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "CREATION_TIME"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            // Roles whose MODIFIED_TIME equals this fixed value are left out, while a null
            // MODIFIED_TIME still passes through the OR below.
            Criteria modifiedTimeCriteria = new Criteria(Column.getColumn("ADSRoles", "MODIFIED_TIME"), 1143644047281L, QueryConstants.NOT_EQUAL);
            modifiedTimeCriteria = modifiedTimeCriteria.or(Column.getColumn("ADSRoles", "MODIFIED_TIME"), null, QueryConstants.EQUAL);
            criteria = criteria.and(modifiedTimeCriteria);
            DataObject roleDo = CommonUtil.getPersistence().get("ADSRoles", criteria);
            if(roleDo.size("ADSRoles") > 0){
                Iterator<Row> rolesIterator = roleDo.getRows("ADSRoles");
                while(rolesIterator.hasNext())
                {
                    Row roleRow = rolesIterator.next();
                    Long roleId = (Long) roleRow.get("ROLE_ID");

                    JSONObject object = new JSONObject();
                    JSONArray roleDetails = getDelegatedActionsForMETrack(roleId);
                    if(roleDetails.length() > 0)
                    {
                        String roleName = (String) roleRow.get("ROLE_NAME");
                        if(roleDetailsExtended.has(roleName)) {
                            roleDetails.put(roleDetailsExtended.getJSONObject(roleName));
                        }
                        object.put(roleName,roleDetails);
                        roles.put(object);
                    }
                }
            }
        } catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return roles;
    }

    /**
     * Loads only this role's linked actions and summarises them to two levels below the roots. For
     * example, a root A with child B (children C, D) and leaf child E yields {"A": ["C", "D",
     * "E"]}. Roots without children are skipped, and only actions whose whole parent chain is
     * linked to the role are reached.
     */
    private static JSONArray getDelegatedActionsForMETrack(Long roleId) {
        JSONArray array = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSRoleVsActions", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));

            query.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));

            SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // All action types are appended so getActionsHierarchy can resolve the special type
            // IDs and type names.
            dObj.append(CommonUtil.getPersistence().get("ADSActionTypes", (Criteria)null));
            if(dObj.isEmpty()) return array;
            dObj.sortRows("ADSActions", new SortColumn[]{sortCol});

            // toDepth 2 limits the tree to the three levels the flattening below reads.
            JSONArray roleDetails = HDTRoleHandler.getActionsHierarchy(dObj, "ADSActions", null, 0, 2);

            if(roleDetails == null) return array;
            for(int i =0; i < roleDetails.length(); i++) {
                JSONObject roleDetail = roleDetails.getJSONObject(i);

                if(roleDetail.has("SUB_MENU")) {
                    JSONObject roleToAdd = new JSONObject();
                    JSONArray subMenu1 = roleDetail.getJSONArray("SUB_MENU");
                    JSONArray contents = new JSONArray();
                    for(int j = 0;j < subMenu1.length(); j++) {
                        JSONObject subObject1 = subMenu1.getJSONObject(j);
                        if(subObject1.has("SUB_MENU")) {
                            JSONArray childArray = subObject1.getJSONArray("SUB_MENU");
                            for(int k = 0; k < childArray.length(); k++) {
                                contents.put(childArray.getJSONObject(k).optString("ACTION_NAME",null));
                            }
                        }
                        else contents.put(subObject1.optString("ACTION_NAME",null));
                    }
                    roleToAdd.put(roleDetail.optString("ACTION_NAME",null), contents);
                    array.put(roleToAdd);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return array;
    }

    /**
     * The returned provider pages through getRoleDetails on the shared config, starting at page 1,
     * and sends one value row per role to the exporter. It stops at the first page with no ROLES
     * or an empty list, then calls onComplete.
     */
    public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig){
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws  Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();

                // config is changed in place, so after an export its PAGE_NAVIGATION holds the
                // page after the last one read.
                config.put("PAGE_NAVIGATION", 1);
                JSONArray roles = null;
                JSONObject details = null;
                do {
                    details = HDTRoleHandler.getRoleDetails(config);
                    if(details.has("ROLES")){
                        roles = details.getJSONArray("ROLES");
                        for(int i=0; i < roles.length(); i++){
                            JSONObject role = roles.getJSONObject(i);
                            Object[] vals = new Object[exportConfig.exportColumns.size()];
                            for(ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                // The technician names are joined with ", ", or shown as "-" when
                                // there are none. For example, ["a", "b"] becomes "a, b".
                                if (exportColumn.columnName.equalsIgnoreCase("USER_NAME")){
                                    JSONArray technicians = role.getJSONArray("TECHNICIANS");
                                    String technician = "";
                                    if (technicians.length() > 0) {
                                        for (int k = 0; k < technicians.length() - 1; k++) {
                                            technician += technicians.optString(k, null) + ", ";
                                        }
                                        technician += technicians.optString(technicians.length() - 1, null);
                                    }
                                    else{
                                        technician = "-";
                                    }
                                    vals[exportColumn.columnIndex] = technician;
                                }
                                else vals[exportColumn.columnIndex] = role.get(exportColumn.columnName);
                            }
                            reportExporter.onNext(vals);
                        }
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                    }
                    else{
                        details = null;
                    }
                } while (roles != null && roles.length() != 0 && details != null && details.has("ROLES"));
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e) {
                HDTRoleHandler.logger.log(Level.INFO, e.getMessage(), e);
            }
        };
    }

    // Roles held by the inbuilt technicians are loaded once and cached
    public static HashSet getExcludedRoleIds() throws com.adventnet.persistence.DataAccessException
    {
        // Filled only while empty. It collects roles delegated to logins whose name is not an
        // inbuilt technician and whose domain is not O365 authentication, and that hold the
        // PRODUCT_USER AaaRole. An empty result leaves the set empty, so the query runs again on
        // the next call.
        if (excludedroleIds.isEmpty()) {
            SelectQuery excludeRolesQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
            // The join chain runs role, delegation, user, login, account, authorized role,
            // AaaRole, and only rows matching every link count.
            excludeRolesQuery.addJoin(new Join("ADSRoles", "O365DelegatedVTenants", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
            excludeRolesQuery.addJoin(new Join("O365DelegatedVTenants", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
            excludeRolesQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
            excludeRolesQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
            excludeRolesQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
            excludeRolesQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));

            Criteria excludeRolesCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), ProductHandler.getProductDefaults().getInbuiltTechnicians().toArray(), QueryConstants.NOT_IN);

            excludeRolesCriteria = DBUtil.andCriteria(excludeRolesCriteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.NOT_EQUAL));


            excludeRolesCriteria = DBUtil.andCriteria(excludeRolesCriteria, new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL));

            excludeRolesQuery.setCriteria(excludeRolesCriteria);
            excludeRolesQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID"));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(excludeRolesQuery);
            Iterator iterator = dataObject.getRows("ADSRoles");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                excludedroleIds.add(row.get("ROLE_ID"));
            }
        }
        return excludedroleIds;
    }

    /**
     * Returns true when the user's auth object lists the action among its LHS menus or marks the
     * user as super admin. Any failure is logged and false is returned, so the result is never
     * null.
     */
    public static Boolean isActionDelegatedForUser(Long userId, String action){
        Boolean isActionDelegated = false;
        try{
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            if(authObject.lhsMenus.contains(action) || authObject.isSuperAdmin){
                isActionDelegated = true;
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in Method : isActionDelegatedForUser , Class : NotificationCenter , Message : "+ e.toString());
        }
        return isActionDelegated;
    }
}
