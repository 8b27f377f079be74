/*
 * Builds, and caches per user id, what one user is granted: each instance is filled once in its
 * constructor and read by the query methods afterwards. The constructor loads every action with
 * its type, then either grants all of them to the default admin on account -1 or walks the user's
 * delegation rows and grants each role's actions per account and virtual tenant. Grant records
 * every action in several maps: tab to accounts, account to menus, menu to accounts, and account
 * to virtual tenant to menus. The query methods turn those menu names into report, profile,
 * monitor and task ids by reading the matching tables. The reinit, remove and clear methods drop
 * cached entries so that the next getHDTAuthObject call rebuilds them from the database.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.GroupHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What one user may see and do, built from the roles delegated to the user per virtual tenant
 * (O365DelegatedVTenants, ADSRoleVsActions). A role's actions name the tabs (actions of type TAB), menus,
 * reports, profiles, monitors and tasks it grants. Account -1 stands for every account: the
 * default admin holds every action there.
 */
public class HDTAuthObject {

    private static final Logger logger = Logger.getLogger("O365Logger");
    /**
     * Each user id maps to one built object; an entry stays until it is removed or cleared, so
     * role changes show only after a reinit.
     */
    private static final ConcurrentHashMap<Long, HDTAuthObject> authObjects = new ConcurrentHashMap<>();
    /**
     * Grants stored under this key apply on every account: menusOn merges them into each account,
     * and vtsGranting searches them too.
     */
    public static final Long ALL_ACCOUNTS = -1L;
    static final String ALL_ACCOUNTS_KEY = "o365.admin.technicians.delegated_object.all_accounts";
    /**
     * Only the default admin is given these tabs; other users get a tab only when one of their
     * actions has a TAB action as itself or as an ancestor.
     */
    static final String[] ADMIN_TABS = {"HOME", "REPORTS", "AUDIT", "ALERT", "MONITORING", "MANAGEMENT", "DELEGATION", "ADMIN", "EXCHANGE_BACKUP"};

    public final Long userId;
    public boolean isDefaultAdmin;
    /**
     * Set for the default admin and for any Super Admin role on any account, so it does not mean
     * super admin on a given account; use isSuperAdmin(Long) for that.
     */
    public boolean isSuperAdmin;
    /** tab (the TAB action an action sits under) -> accounts */
    public HashMap<String, HashSet<Long>> accountVsTabs = new HashMap<>();
    /** account -> menus (action names) */
    public HashMap<Long, HashSet<String>> accountVsMenus = new HashMap<>();
    /**
     * Every action name granted on any account, without regard to account.
     */
    public HashSet<String> lhsMenus = new HashSet<>();
    /**
     * Holds the same accounts as allowedTenants for delegated users; for the default admin only
     * grant fills it, with -1, and allowedTenants stays empty.
     */
    public HashSet<Long> delegatedAccounts = new HashSet<>();
    public HashSet<Long> allowedTenants = new HashSet<>();
    public HashSet<Long> deprecatedActionIds = new HashSet<>();
    public List<String> inheritedGroupIds;
    /**
     * The inverse of accountVsMenus, filled by grant at the same time.
     */
    private final HashMap<String, HashSet<Long>> menuVsAccounts = new HashMap<>();
    /** account -> virtual tenant -> menus */
    private final HashMap<Long, HashMap<Long, HashSet<String>>> accountVTMenus = new HashMap<>();
    /** account -> virtual tenants where the user is Super Admin */
    private final HashMap<Long, HashSet<Long>> superAdminVTs = new HashMap<>();

    private HDTAuthObject(Long userId) throws Exception {
        this.userId = userId;
        this.isDefaultAdmin = RoleHandler.isDefaultAdmin(userId);
        this.inheritedGroupIds = GroupHandler.getGroupIdsForUser(userId);
        // All actions are read once, and grant resolves parents and types from this in-memory
        // result. The left join keeps actions that have no type row.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
        query.addJoin(new Join("ADSActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ADSActions", "*"));
        query.addSelectColumn(Column.getColumn("ADSActionTypes", "*"));
        DataObject actions = DataAccess.get(query);
        if (isDefaultAdmin) {
            isSuperAdmin = true;
            // An empty set is enough here, because isSuperAdmin only checks whether the key is
            // present.
            superAdminVTs.put(ALL_ACCOUNTS, new HashSet<>());
            for (Iterator it = actions.getRows("ADSActions"); it.hasNext(); ) {
                // The virtual tenant id is -1 as well, so accountVTMenus holds -1 -> -1 -> every
                // action name.
                grant(actions, (Row) it.next(), ALL_ACCOUNTS, ALL_ACCOUNTS);
            }
            // every tab of the product is the admin's, whether or not actions name it yet
            for (String tab : ADMIN_TABS) {
                accountVsTabs.computeIfAbsent(tab, k -> new HashSet<>()).add(ALL_ACCOUNTS);
            }
            // The delegation query is skipped, so a default admin's own delegation rows add
            // nothing.
            return;
        }
        SelectQuery delegation = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
        // The inner join drops delegation rows whose role does not exist; the left joins keep rows
        // that have no tenant details or a role with no actions.
        delegation.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        delegation.addJoin(new Join("O365DelegatedVTenants", "O365VirtualTenantDetails", new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
        delegation.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        delegation.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "*"));
        delegation.addSelectColumn(Column.getColumn("ADSRoles", "*"));
        delegation.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "*"));
        delegation.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
        delegation.setCriteria(new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(delegation);
        for (Iterator it = dobj.getRows("O365DelegatedVTenants"); it.hasNext(); ) {
            Row row = (Row) it.next();
            Long vtId = (Long) row.get("VIRTUAL_TENANT_ID");
            Row vt = vtId == null ? null : dobj.getRow("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vtId, QueryConstants.EQUAL));
            // the default virtual tenant belongs to no account: there the delegated tenant names it
            Long accountId = ALL_ACCOUNTS_KEY.equals(row.get("DELEGATED_TENANT")) || vt == null ? ALL_ACCOUNTS
                    : vt.get("O365_ACCOUNT_ID") != null ? (Long) vt.get("O365_ACCOUNT_ID") : Office365Handler.getAccountId((String) row.get("DELEGATED_TENANT"));
            // A delegated tenant that resolves to no account grants nothing, and its account is
            // not recorded either.
            if (accountId == null) {
                continue;
            }
            Row role = dobj.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), row.get("ROLE_ID"), QueryConstants.EQUAL));
            // The account is recorded before any action is granted, so an account whose role maps
            // to no actions still counts as delegated.
            delegatedAccounts.add(accountId);
            allowedTenants.add(accountId);
            // The Super Admin role is found by name, ignoring case, and gets every action on this
            // account and virtual tenant whatever ADSRoleVsActions holds for it.
            if (role != null && HDTRoleHandler.SUPER_ADMIN.equalsIgnoreCase((String) role.get("ROLE_NAME"))) {
                isSuperAdmin = true;
                superAdminVTs.computeIfAbsent(accountId, k -> new HashSet<>()).add(vtId);
                for (Iterator a = actions.getRows("ADSActions"); a.hasNext(); ) {
                    grant(actions, (Row) a.next(), accountId, vtId);
                }
                continue;
            }
            // Only the actions mapped to this row's role are granted, and an ACTION_ID with no
            // ADSActions row is skipped.
            for (Iterator r = dobj.getRows("ADSRoleVsActions", new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), row.get("ROLE_ID"), QueryConstants.EQUAL)); r.hasNext(); ) {
                Row action = actions.getRow("ADSActions", new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), ((Row) r.next()).get("ACTION_ID"), QueryConstants.EQUAL));
                if (action != null) {
                    grant(actions, action, accountId, vtId);
                }
            }
        }
    }

    /**
     * Credits one action to an account and virtual tenant: its name becomes a menu, and the
     * nearest TAB action up its parent chain becomes a tab.
     */
    private void grant(DataObject actions, Row action, Long accountId, Long vtId) throws Exception {
        String menu = (String) action.get("ACTION_NAME");
        // the tab is the action of type TAB that the action is, or sits under
        for (Row tab = action; tab != null; tab = actions.getRow("ADSActions", new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), tab.get("PARENT_ACTION_ID"), QueryConstants.EQUAL))) {
            Row type = actions.getRow("ADSActionTypes", new Criteria(Column.getColumn("ADSActionTypes", "TYPE_ID"), tab.get("ACTION_TYPE_ID"), QueryConstants.EQUAL));
            if (type != null && "TAB".equals(type.get("TYPE_NAME"))) {
                accountVsTabs.computeIfAbsent((String) tab.get("ACTION_NAME"), k -> new HashSet<>()).add(accountId);
                break;
            }
        }
        // The same menu reaches all four maps, so the lookups by account, by menu and by virtual
        // tenant agree.
        accountVsMenus.computeIfAbsent(accountId, k -> new HashSet<>()).add(menu);
        menuVsAccounts.computeIfAbsent(menu, k -> new HashSet<>()).add(accountId);
        accountVTMenus.computeIfAbsent(accountId, k -> new HashMap<>()).computeIfAbsent(vtId, k -> new HashSet<>()).add(menu);
        lhsMenus.add(menu);
        delegatedAccounts.add(accountId);
    }

    public static HDTAuthObject getHDTAuthObject(Long userId) {
        // The object is built inside computeIfAbsent. A failed build is thrown as
        // IllegalStateException and leaves no entry, so the next call tries again.
        return authObjects.computeIfAbsent(userId, id -> {
            try {
                return new HDTAuthObject(id);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to load the delegation of user " + id, e);
            }
        });
    }

    public static void reinitHDTAuthObject(Long userId) {
        // The removal comes first so that the following get rebuilds the object instead of
        // returning the cached one.
        removeOldAuthObject(userId);
        try {
            getHDTAuthObject(userId);
        } catch (Exception e) {
            // A failed rebuild is only logged, and the user then has no cached entry until a later
            // call builds one.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static void reinitHDTAuthObject(List<Long> userIds) {
        for (Long userId : userIds) {
            reinitHDTAuthObject(userId);
        }
    }

    public static void removeOldAuthObject(Long userId) {
        authObjects.remove(userId);
    }

    public static void clearAuthObject() {
        authObjects.clear();
    }

    /** Parameter values a management task operation may not use for this user on the account: none are stored as withheld. */
    public static HashMap<Long, HashSet<Long>> getNonDelegatedOperationParamsForTask(Long userId, Long accountId, Long vTenantId, Long taskId) {
        return new HashMap<>();
    }

    public HashMap<String, HashSet<Long>> getMenuVsAccounts() {
        return menuVsAccounts;
    }

    public boolean isSuperAdmin(Long accountId) {
        // True for the default admin, for a Super Admin role on this account, or for a Super Admin
        // role delegated on all accounts (-1).
        return isDefaultAdmin || superAdminVTs.containsKey(accountId) || superAdminVTs.containsKey(ALL_ACCOUNTS);
    }

    public HashMap<Long, HashSet<Long>> getAccountVTsWithSuperAdminRole() {
        return superAdminVTs;
    }

    private HashSet<String> menusOn(Long accountId) {
        // A copy is made so that merging the all-accounts menus does not change the stored set of
        // the account.
        HashSet<String> menus = new HashSet<>(accountVsMenus.getOrDefault(accountId, new HashSet<>()));
        menus.addAll(accountVsMenus.getOrDefault(ALL_ACCOUNTS, new HashSet<>()));
        return menus;
    }

    /** Ids of the table's rows whose name is a menu granted on the account (every row for a super admin there). */
    private HashSet<Long> items(String table, String idColumn, String nameColumn, Long accountId) {
        HashSet<Long> ids = new HashSet<>();
        try {
            // A null criteria reads the whole table, so a super admin on the account gets every
            // row's id.
            Criteria c = null;
            if (!isSuperAdmin(accountId)) {
                HashSet<String> menus = menusOn(accountId);
                // With no menus the result is empty and no query is run.
                if (menus.isEmpty()) {
                    return ids;
                }
                c = new Criteria(Column.getColumn(table, nameColumn), menus.toArray(), QueryConstants.IN);
            }
            DataObject dobj = DataAccess.get(table, c);
            for (Iterator it = dobj.getRows(table); it.hasNext(); ) {
                ids.add((Long) ((Row) it.next()).get(idColumn));
            }
        } catch (Exception e) {
            // Query errors are only logged, so callers get whatever ids were collected, often an
            // empty set.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return ids;
    }

    private HashSet<Long> itemsOnAllAccounts(String table, String idColumn, String nameColumn) {
        HashSet<Long> ids = new HashSet<>();
        // The union covers only accounts that hold at least one menu; for the default admin that
        // is -1, where items returns every row.
        for (Long accountId : accountVsMenus.keySet()) {
            ids.addAll(items(table, idColumn, nameColumn, accountId));
        }
        return ids;
    }

    /** Virtual tenants of the account whose role grants the named item. */
    private HashSet<Long> vtsGranting(Long accountId, String name) {
        HashSet<Long> vts = new HashSet<>();
        // The account's own virtual tenants and those stored under -1 are both searched, so
        // all-accounts grants appear alongside per-account ones.
        for (Long account : new Long[]{accountId, ALL_ACCOUNTS}) {
            for (Map.Entry<Long, HashSet<String>> vt : accountVTMenus.getOrDefault(account, new HashMap<>()).entrySet()) {
                // A virtual tenant counts if the user is super admin on all accounts, holds Super
                // Admin on that tenant, or that tenant's role grants the name. For example, with
                // account 5 holding tenant 10 -> {R} and tenant 11 -> {S}, the name R gives {10}.
                if (isSuperAdmin(ALL_ACCOUNTS) || superAdminVTs.getOrDefault(account, new HashSet<>()).contains(vt.getKey()) || vt.getValue().contains(name)) {
                    vts.add(vt.getKey());
                }
            }
        }
        return vts;
    }

    /**
     * Returns null when no row has the id or the query fails, and the failure is only logged.
     */
    private String nameOf(String table, String idColumn, String nameColumn, Long id) {
        try {
            DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
            return dobj.isEmpty() ? null : (String) dobj.getFirstRow(table).get(nameColumn);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /** account -> virtual tenants, for the accounts whose role grants the item. */
    private Map<Long, Set<Long>> accountsGranting(String table, String idColumn, String nameColumn, Long id) {
        Map<Long, Set<Long>> accounts = new HashMap<>();
        String name = nameOf(table, idColumn, nameColumn, id);
        for (Long accountId : accountVsMenus.keySet()) {
            // An account qualifies if the user is super admin there or its menus contain the
            // item's name, and the result maps it to the tenants from vtsGranting.
            if (isSuperAdmin(accountId) || accountVsMenus.get(accountId).contains(name)) {
                accounts.put(accountId, vtsGranting(accountId, name));
            }
        }
        return accounts;
    }

    public HashSet<Long> getDelegatedReports(Long accountId) {
        return items("O365Reports", "REPORT_ID", "REPORT_NAME", accountId);
    }

    public HashSet<Long> getDelegatedReports() {
        return itemsOnAllAccounts("O365Reports", "REPORT_ID", "REPORT_NAME");
    }

    public HashSet<Long> getDelegatedReportProfile(Long accountId) {
        return items("O365ReportProfiles", "REPORT_PROFILE_ID", "REPORT_PROFILE_NAME", accountId);
    }

    public HashSet<Long> getDelegatedReportProfile() {
        return itemsOnAllAccounts("O365ReportProfiles", "REPORT_PROFILE_ID", "REPORT_PROFILE_NAME");
    }

    public HashSet<Long> getDelegatedMonitors(Long accountId) {
        return items("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID", "REPORT_PROFILE_NAME", accountId);
    }

    public HashSet<Long> getDelegatedMonitors() {
        return itemsOnAllAccounts("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID", "REPORT_PROFILE_NAME");
    }

    public HashSet<Long> getDelegatedProfiles(Long accountId) {
        return items("O365ProfileDetails", "PROFILE_ID", "PROFILE_NAME", accountId);
    }

    public HashSet<Long> getDelegatedTasks(Long accountId) {
        return items("O365MgmtTasks", "TASK_ID", "TASK_NAME", accountId);
    }

    public boolean isTaskAllowed(Long taskId, Long accountId) {
        // A query runs on each call, because the delegated tasks are read again every time.
        return getDelegatedTasks(accountId).contains(taskId);
    }

    /** Parameters of the monitor profiles delegated on the account. */
    public HashSet<Long> getDelegatedMonitorParams(Long accountId) {
        HashSet<Long> params = new HashSet<>();
        try {
            // Parameters are reached in two steps: from the delegated monitors to their monitor
            // profiles, and then from those profiles to the parameters.
            HashSet<Long> monitors = getDelegatedMonitors(accountId);
            if (monitors.isEmpty()) {
                // With no delegated monitors the result is empty and no profile lookup is made.
                return params;
            }
            DataObject profiles = DataAccess.get("O365MonitorReportProfiles", new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), monitors.toArray(), QueryConstants.IN));
            HashSet<Object> profileIds = new HashSet<>();
            for (Iterator it = profiles.getRows("O365MonitorReportProfiles"); it.hasNext(); ) {
                profileIds.add(((Row) it.next()).get("MONITOR_PROFILE_ID"));
            }
            DataObject dobj = DataAccess.get("O365MonitorProfileVsParameters", new Criteria(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), profileIds.toArray(), QueryConstants.IN));
            for (Iterator it = dobj.getRows("O365MonitorProfileVsParameters"); it.hasNext(); ) {
                params.add((Long) ((Row) it.next()).get("PARAMETER_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return params;
    }

    /** Audit parameter values the virtual tenant limits the user to; empty means no limit, as no tenant stores such a limit. */
    public HashSet<Long> getDelegatedParams(Long accountId, Long vTenantId) {
        return new HashSet<>();
    }

    /** Data sources withheld from the user's tasks on the account; none are stored as withheld. */
    public HashSet<Long> getDelegatedTaskDataSources(Long accountId) {
        return new HashSet<>();
    }

    public HashSet<Long> getAccountsVTsReports(Long accountId, Long reportId) {
        // The id is turned into its report name before the tenants are searched, so a report whose
        // id matches no row is looked up with a null name.
        return vtsGranting(accountId, nameOf("O365Reports", "REPORT_ID", "REPORT_NAME", reportId));
    }

    public Map<Long, Set<Long>> getAccountsVTsReports(Long reportId) {
        return accountsGranting("O365Reports", "REPORT_ID", "REPORT_NAME", reportId);
    }

    public HashSet<Long> getAccountsVTsReportProfiles(Long accountId, Long reportProfileId) {
        return vtsGranting(accountId, nameOf("O365ReportProfiles", "REPORT_PROFILE_ID", "REPORT_PROFILE_NAME", reportProfileId));
    }

    public Map<Long, Set<Long>> getAccountsVTsReportProfiles(Long reportProfileId) {
        return accountsGranting("O365ReportProfiles", "REPORT_PROFILE_ID", "REPORT_PROFILE_NAME", reportProfileId);
    }

    public Map<Long, Set<Long>> getAccountsVTsMonitors(Long monitorId) {
        return accountsGranting("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID", "REPORT_PROFILE_NAME", monitorId);
    }

    public HashSet<Long> getAccountsVTsTasks(Long accountId, Long taskId) {
        return vtsGranting(accountId, nameOf("O365MgmtTasks", "TASK_ID", "TASK_NAME", taskId));
    }

    /** account -> virtual tenants that grant the tab. */
    public Map<Long, Set<Long>> getAccountsVTsTabs(String tab) {
        Map<Long, Set<Long>> accounts = new HashMap<>();
        // The accounts come from grant's tab walk, plus -1 for the default admin's ADMIN_TABS.
        for (Long accountId : accountVsTabs.getOrDefault(tab, new HashSet<>())) {
            // Every virtual tenant with any menu on the account is listed, not only those whose
            // actions sit under this tab; for the default admin that is {-1}.
            accounts.put(accountId, new HashSet<>(accountVTMenus.getOrDefault(accountId, new HashMap<>()).keySet()));
        }
        return accounts;
    }
}
