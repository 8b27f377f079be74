/*
 * Reads and creates product users in the authentication tables. getUserCache formats a login's
 * display name and keeps it in an in-memory map keyed by USER_ID, while the property, status and
 * lookup methods run one query per call. addUser builds the user, login, account, sign-in role,
 * status, property and delegation rows in one writable data object. It stores them with a single
 * add and then records a technician-created audit entry.
 */
package com.calvodex.o365.server.authentication.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's user accounts, kept in the authentication tables (AaaUser, AaaLogin,
 * AaaUserStatus, AaaUserProperty).
 */
public class UserHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");
    /**
     * Filled by getUserCache. This class only adds entries, so a cached name stays as it was first
     * read.
     */
    private static final ConcurrentHashMap<Long, String> userNames = new ConcurrentHashMap<>();
    /** technicianDetails keys stored as user properties, under the property name AD uses. */
    private static final String[][] PROPERTIES = {{"OBJECT_GUID", "objectGUID"}, {"sAMAccountName", "sAMAccountName"}, {"sAMAccountNameMapping", "sAMAccountNameMapping"}};

    /** The login name shown for the user: NAME for a product login, NAME@DOMAIN otherwise. */
    public static String getUserCache(Long userId) {
        // A null id returns before the map is touched, since ConcurrentHashMap rejects null keys.
        if (userId == null) {
            return null;
        }
        String name = userNames.get(userId);
        if (name == null) {
            try {
                DataObject dobj = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
                if (!dobj.isEmpty()) {
                    Row login = dobj.getFirstRow("AaaLogin");
                    String domain = (String) login.get("DOMAINNAME");
                    // NAME jo with DOMAINNAME corp gives jo@corp, and with the "-" marker it gives
                    // jo.
                    name = AuthConstants.O365_AUTHENTICATION.equals(domain) ? (String) login.get("NAME") : login.get("NAME") + "@" + domain;
                    // Only names that are found get cached. A user without a login returns null
                    // and is queried again next time.
                    userNames.put(userId, name);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return name;
    }

    public static Long getUserIdByProperty(String propName, String propValue) throws Exception {
        DataObject dobj = DataAccess.get("AaaUserProperty", new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), propName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_VALUE"), propValue, QueryConstants.EQUAL)));
        // When several users hold the same property value, the first row returned is used; the
        // result is null when none does.
        return dobj.isEmpty() ? null : (Long) dobj.getFirstRow("AaaUserProperty").get("USER_ID");
    }

    public static JSONObject getUserProperties(Long userId) throws Exception {
        JSONObject properties = new JSONObject();
        DataObject dobj = DataAccess.get("AaaUserProperty", new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL));
        for (Iterator it = dobj.getRows("AaaUserProperty"); it.hasNext(); ) {
            Row row = (Row) it.next();
            // There is one key per PROP_NAME, and a name stored twice keeps the value of the last
            // row read.
            properties.put((String) row.get("PROP_NAME"), row.get("PROP_VALUE"));
        }
        return properties;
    }

    public static boolean isUserEnabled(Long userId) {
        try {
            DataObject dobj = DataAccess.get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
            // ACTIVE is compared ignoring case. A missing status row or a query error counts as
            // disabled.
            return !dobj.isEmpty() && "ACTIVE".equalsIgnoreCase((String) dobj.getFirstRow("AaaUserStatus").get("STATUS"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Creates the user and its login with the sign-in role that USER_TYPE names, marks it active, stores its
     * directory properties and writes its delegation (DELEGATION_ROWS: a role on a tenant, in the tenant's default virtual tenant).
     */
    public static Long addUser(String userName, String password, String domainName, JSONObject technicianDetails) throws Exception {
        DataObject dobj = new WritableDataObject();
        Row userRow = new Row("AaaUser");
        userRow.set("FIRST_NAME", userName);
        // DISPLAY_NAME falls back to the user name when technicianDetails lacks it.
        userRow.set("DISPLAY_NAME", technicianDetails.optString("DISPLAY_NAME", userName));
        userRow.set("CREATEDTIME", System.currentTimeMillis());
        dobj.addRow(userRow);
        // The new row's USER_ID, read before the add, links the login, status, property and
        // delegation rows to the user. It is read again from the row for the return value.
        Object userId = userRow.get("USER_ID");

        Row login = new Row("AaaLogin");
        login.set("USER_ID", userId);
        login.set("NAME", userName);
        // A null domain gets the product-login marker that getUserCache and RoleHandler test for.
        login.set("DOMAINNAME", domainName == null ? AuthConstants.O365_AUTHENTICATION : domainName);
        dobj.addRow(login);
        Row account = new Row("AaaAccount");
        // LOGIN_ID and ACCOUNT_ID are taken from the new rows the same way, chaining login to
        // account to role.
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        dobj.addRow(account);
        // the sign-in role that USER_TYPE names (PRODUCT_USER, AD_USER, O365_USER)
        Row role = new Row("AaaAuthorizedRole");
        role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
        // USER_TYPE defaults to PRODUCT_USER, and the role row is found by its AaaRole NAME.
        role.set("ROLE_ID", DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), technicianDetails.optString("USER_TYPE", "PRODUCT_USER"), QueryConstants.EQUAL)).getFirstRow("AaaRole").get("ROLE_ID"));
        dobj.addRow(role);
        Row status = new Row("AaaUserStatus");
        status.set("USER_ID", userId);
        status.set("STATUS", "ACTIVE");
        dobj.addRow(status);
        for (String[] property : PROPERTIES) {
            if (technicianDetails.has(property[0])) {
                Row prop = new Row("AaaUserProperty");
                prop.set("USER_ID", userId);
                prop.set("PROP_NAME", property[1]);
                // Keys absent from technicianDetails add no property row.
                prop.set("PROP_VALUE", technicianDetails.getString(property[0]));
                dobj.addRow(prop);
            }
        }
        JSONArray delegations = technicianDetails.optJSONArray("DELEGATION_ROWS");
        // A missing DELEGATION_ROWS array adds no delegation rows.
        for (int i = 0; delegations != null && i < delegations.length(); i++) {
            JSONObject delegation = delegations.getJSONObject(i);
            Row row = new Row("O365DelegatedVTenants");
            row.set("USER_ID", userId);
            row.set("ROLE_ID", delegation.getJSONObject("ROLE_DETAIL").getLong("SERVER_VALUE"));
            // The role id comes from ROLE_DETAIL's SERVER_VALUE. The tenant comes from
            // ACCOUNT_DETAIL's CLIENT_VALUE and is null when absent.
            row.set("DELEGATED_TENANT", delegation.getJSONObject("ACCOUNT_DETAIL").optString("CLIENT_VALUE", null));
            row.set("VIRTUAL_TENANT_ID", VirtualTenantsHandler.getDefaultVTenantId());
            dobj.addRow(row);
        }
        // Every row is stored by this one add before the audit call, so no audit entry is written
        // when the add throws.
        DataAccess.add(dobj);
        HDTAuditHandler.updateHDDAudit(new JSONObject().put("MANAGED_ON", userName).put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN)
                .put("AUDIT_ACTION_ID", HDTAuditHandler.CREATED), true);
        logger.log(Level.INFO, "User added: {0}", userName);
        return (Long) userRow.get("USER_ID");
    }
}
