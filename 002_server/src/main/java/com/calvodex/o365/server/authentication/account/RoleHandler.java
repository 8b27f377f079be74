/*
 * Answers role questions from the authentication and delegation tables. The default admin is the
 * AaaLogin row named admin with the product's own domain marker, and its USER_ID is cached once
 * found. isSuperAdmin accepts that user for any account and otherwise looks for a Super Admin
 * delegation. The other methods read a role's row, its holders through O365DelegatedVTenants and
 * AaaLogin, and its actions through ADSRoleVsActions, ADSActions and ADSActionTypes.
 */
package com.calvodex.o365.server.authentication.account;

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
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Roles of the product's users: the built-in admin, and the delegation roles (ADSRoles) that
 * technicians hold per virtual tenant (O365DelegatedVTenants).
 */
public class RoleHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");
    public static final String DEFAULT_ADMIN = "admin";
    /**
     * Stays null until a lookup finds the login. An empty or failed lookup is retried on the next
     * call.
     */
    private static Long defaultAdminUserId = null;

    /** USER_ID of the built-in admin login, or null before that login exists. */
    public static Long getDefaultAdminUserId() {
        if (defaultAdminUserId == null) {
            try {
                Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), DEFAULT_ADMIN, QueryConstants.EQUAL, false)
                        .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL));
                DataObject dobj = DataAccess.get("AaaLogin", c);
                if (!dobj.isEmpty()) {
                    defaultAdminUserId = (Long) dobj.getFirstRow("AaaLogin").get("USER_ID");
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Unable to find the default admin", e);
            }
        }
        return defaultAdminUserId;
    }

    public static boolean isDefaultAdmin(Long userId) {
        // False for a null id, and also while the admin login cannot be found, since equals(null)
        // is false.
        return userId != null && userId.equals(getDefaultAdminUserId());
    }

    /** The password the built-in logins start with: the machine's given one (o365.admin.default.password), else "admin". */
    public static String getAdminDefaultPassword() {
        return System.getProperty("o365.admin.default.password", "admin");
    }

    public static boolean isSuperAdmin(Long userId) {
        return isSuperAdmin(userId, null);
    }

    /** The default admin, or a technician holding the Super Admin role (for the account, when one is given). */
    public static boolean isSuperAdmin(Long userId, Long accountId) {
        // The default admin passes for any accountId without a query.
        if (isDefaultAdmin(userId)) {
            return true;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
            // The inner join keeps only delegations whose role row exists, so the role name
            // criterion can apply.
            query.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            // Left join: a delegation without a virtual tenant row still counts when no accountId
            // is given.
            query.addJoin(new Join("O365DelegatedVTenants", "O365VirtualTenantDetails", new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "*"));
            Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), HDTRoleHandler.SUPER_ADMIN, QueryConstants.EQUAL, false));
            if (accountId != null) {
                // With an account given, this criterion drops delegations whose virtual tenant
                // belongs to another account or has no row.
                c = c.and(new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            }
            query.setCriteria(c);
            return !DataAccess.get(query).isEmpty();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // Query errors are logged and read as "not super admin".
            return false;
        }
    }

    /** ROLE_ID and ROLE_NAME of the role, or an empty object when there is none. */
    public static JSONObject getRole(Long roleId) {
        JSONObject role = new JSONObject();
        try {
            DataObject dobj = DataAccess.get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("ADSRoles");
                for (String column : row.getColumns()) {
                    // Every column of the row is copied, and putOpt leaves out columns whose value
                    // is null.
                    role.putOpt(column, row.get(column));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return role;
    }

    public static List<Long> getAssociatedUserIds(Long roleId) throws Exception {
        List<Long> userIds = new ArrayList<>();
        DataObject dobj = DataAccess.get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        for (Iterator it = dobj.getRows("O365DelegatedVTenants"); it.hasNext(); ) {
            Long userId = (Long) ((Row) it.next()).get("USER_ID");
            // A user holding the role on several tenants has several rows. Each id is listed once,
            // in first-seen order.
            if (!userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }

    public static JSONArray getAssociatedUsers(Long roleId) throws Exception {
        return getAssociatedUsers(roleId, null);
    }

    /** The technicians holding the role (USER_ID, LOGIN_NAME), only those whose login name contains userName when one is given. */
    public static JSONArray getAssociatedUsers(Long roleId, String userName) throws Exception {
        JSONArray users = new JSONArray();
        List<Long> userIds = getAssociatedUserIds(roleId);
        // With no holders, the method returns before AaaLogin is queried.
        if (userIds.isEmpty()) {
            return users;
        }
        DataObject logins = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds.toArray(), QueryConstants.IN));
        for (Iterator it = logins.getRows("AaaLogin"); it.hasNext(); ) {
            Row login = (Row) it.next();
            String name = (String) login.get("NAME");
            String domain = (String) login.get("DOMAINNAME");
            // Product logins show NAME and others show NAME@DOMAINNAME, so jo with domain corp
            // gives jo@corp.
            String loginName = AuthConstants.O365_AUTHENTICATION.equals(domain) ? name : name + "@" + domain;
            if (userName == null || loginName.toLowerCase().contains(userName.toLowerCase())) {
                users.put(new JSONObject().put("USER_ID", login.get("USER_ID")).put("LOGIN_NAME", loginName));
            }
        }
        return users;
    }

    /** The role's actions grouped by action type: ACTION_NAME is the type's name, SUB_MENU its actions. */
    public static JSONArray getDelegatedActionIds(Long roleId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoleVsActions"));
        query.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
        query.addSelectColumn(Column.getColumn("ADSActions", "*"));
        query.addSelectColumn(Column.getColumn("ADSActionTypes", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(query);
        // LinkedHashMap keeps action types in the order their first action row appears.
        Map<Object, JSONArray> typeVsActions = new LinkedHashMap<>();
        for (Iterator it = dobj.getRows("ADSActions"); it.hasNext(); ) {
            Row action = (Row) it.next();
            // Action names are gathered per ACTION_TYPE_ID, and type rows are matched to them by
            // TYPE_ID, the column the join links to.
            typeVsActions.computeIfAbsent(action.get("ACTION_TYPE_ID"), k -> new JSONArray()).put(action.get("ACTION_NAME"));
        }
        JSONArray actions = new JSONArray();
        for (Iterator it = dobj.getRows("ADSActionTypes"); it.hasNext(); ) {
            Row type = (Row) it.next();
            // Types with none of this role's actions are skipped. The output order follows the
            // ADSActionTypes rows.
            if (typeVsActions.containsKey(type.get("TYPE_ID"))) {
                // remove hands over the collected array, so each type is emitted once. Type 7
                // named Mailbox with actions A1 and A2 gives
                // {"ACTION_NAME":"Mailbox","SUB_MENU":["A1","A2"]}.
                actions.put(new JSONObject().put("ACTION_NAME", type.get("TYPE_NAME")).put("SUB_MENU", typeVsActions.remove(type.get("TYPE_ID"))));
            }
        }
        return actions;
    }
}
