/*
 * Walks one technician lifecycle through TechnicianUserHandler on an in-memory H2 database, acting
 * as the default admin whose credential is set first. Roles come from HDTRoleHandler; technicians
 * are added, updated and deleted, and each result is checked through the listing, the licence
 * count, the detailed view, the report columns and the audit read by HDTAuditHandler. Later steps
 * rely on the rows the earlier ones left, so their order matters.
 */
package com.calvodex.o365.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Technicians added with a role on a cold database: listed and counted once, a duplicate refused, the free edition's limit
 * in force; the detailed view (HDT_DETAILS) and the technician listing (HDT_CONFIG) give their columns; the technician audit
 * (table ADMIN_ACTIVITY) lists the add, the move to another role and the delete.
 */
class TechnicianUserHandlerTest {

    @Test
    void techniciansAreAddedListedOnceAndLimitedByTheFreeEdition() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:technicians;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        Long admin = RoleHandler.getDefaultAdminUserId();
        // Sets the default admin as the current user for the handler calls below.
        AuthUtil.setUserCredential(new Credential(admin, "admin", "-", "localhost"));
        // Creates the Helpdesk role, with no actions, that the technicians below are given by
        // name.
        HDTRoleHandler.createOrUpdateRole(new JSONObject().put("ROLE_NAME", "Helpdesk").put("ACTIONS", new JSONArray()), admin);

        // This call differs from the next only in the user name and the last argument; with false
        // it is refused with the maximum-technician licence key.
        Exception refused = assertThrows(Exception.class, () -> TechnicianUserHandler.addTechnician("tech0", "-", "Helpdesk", "admin", false));
        assertEquals("o365.license.count_exceeded.maximum_technician", refused.getMessage());

        // With true, tech1 is added and true returned; repeating the same call returns false, and
        // the listing below shows no second tech1.
        assertTrue(TechnicianUserHandler.addTechnician("tech1", "-", "Helpdesk", "admin", true));
        assertFalse(TechnicianUserHandler.addTechnician("tech1", "-", "Helpdesk", "admin", true));
        // With a null first argument every technician is listed, admin included; CLIENT_VALUE
        // holds the login name, and sorting fixes the order for the comparison.
        JSONArray technicians = TechnicianUserHandler.getTechnicians(null, true);
        assertEquals("[admin, tech1]", technicians.toList().stream().map(t -> ((java.util.Map) t).get("CLIENT_VALUE")).sorted().toList().toString());
        // One licence is used: tech1 counts and admin does not.
        assertEquals(Long.valueOf(1L), TechnicianUserHandler.totalUsedLicense());
        // Exactly one audit row records tech1 as created; comparator 0 is equality in these
        // Criteria.
        assertEquals(1L, DBUtil.getCount("ADSHDDAuditDetails", new Criteria(Column.getColumn("ADSHDDAuditDetails", "MANAGED_ON"), "tech1", 0)
                .and(Column.getColumn("ADSHDDAuditDetails", "AUDIT_ACTION_ID"), HDTAuditHandler.CREATED, 0)));
        // Entry 1 of DETAILED_VIEW must be tech1 with Helpdesk as its first role, and five visible
        // columns must be reported; the joined string makes one comparison, with the whole details
        // as the failure message.
        JSONObject details = TechnicianUserHandler.getDetailedTechnician(new JSONObject(), admin);
        assertEquals("tech1 Helpdesk 5", details.getJSONArray("DETAILED_VIEW").getJSONObject(1).getString("TECHNICIAN") + " " + details.getJSONArray("DETAILED_VIEW").getJSONObject(1)
                .getJSONArray("ROLES").getJSONObject(0).getString("ROLE_NAME") + " " + details.getJSONArray("VISIBLE_COLUMN_DETAILS").length(), details.toString());
        // The technician listing report gives these four columns, in this order, for the admin.
        assertEquals("[USER_NAME, ROLE_NAME, DESCRIPTION, AUTHENTICATION]", TechnicianUserHandler.getTechniciansReportDataColumn(admin, HDTAuthHandler.getDefaultADSResourceBundle(admin))
                .toList().stream().map(c -> ((java.util.Map) c).get("COLUMN_NAME")).toList().toString());

        // A second role for tech1 to move to; tech2 is added only to be deleted further down.
        HDTRoleHandler.createOrUpdateRole(new JSONObject().put("ROLE_NAME", "Support").put("ACTIONS", new JSONArray()), admin);
        assertTrue(TechnicianUserHandler.addTechnician("tech2", "-", "Helpdesk", "admin", true));
        // Role and login ids are read back from ADSRoles and AaaLogin because the update and
        // delete calls take ids.
        Long support = (Long) CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), "Support", 0)).getFirstRow("ADSRoles").get("ROLE_ID");
        Long tech1 = (Long) CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "tech1", 0)).getFirstRow("AaaLogin").get("USER_ID");
        Long tech2 = (Long) CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "tech2", 0)).getFirstRow("AaaLogin").get("USER_ID");
        // Moves tech1 to the Support role for all accounts through the ALLOW_ALL_ACCOUNTS marker,
        // passing its name, domain and product-user authentication type.
        TechnicianUserHandler.updateTechnician(new JSONObject().put("USER_ID", tech1).put("USER_NAME", "tech1").put("DOMAIN_NAME", "-").put("USER_AUTH_TYPE", "PRODUCT_USER")
                .put("DELEGATED_TENANTS", new JSONArray().put(new JSONObject().put("ROLE_ID", support).put("ROLE_NAME", "Support").put("ACCOUNT_NAME", TechnicianUserHandler.ALLOW_ALL_ACCOUNTS))), admin);
        // The delete action on tech2 must return an empty JSON array.
        assertEquals("[]", TechnicianUserHandler.manageActions(new JSONObject().put("ACTION", "delete").put("TECHNICIAN_DETAILS", new JSONArray().put(new JSONObject().put("LOGIN_ID", tech2).put("LOGIN_NAME", "tech2").put("DOMAIN_NAME", "-"))), admin).toString());

        // One hour on either side of now covers every audit row this test wrote.
        long now = System.currentTimeMillis();
        JSONArray audit = HDTAuditHandler.getHDDAudit(new JSONObject().put("TABLE_NAME", "ADMIN_ACTIVITY").put("USER_ID", admin).put("START_DATE", now - 3600000).put("END_DATE", now + 3600000)).getJSONArray("AUDIT_ARRAY");
        // Six entries of technician, action, category and target, sorted so the check does not
        // depend on audit order: two roles created, two technicians created, tech2 deleted and
        // tech1 modified.
        assertEquals("[admin Created Role Helpdesk, admin Created Role Support, admin Created Technician tech1, admin Created Technician tech2, admin Deleted Technician tech2, admin Modified Technician tech1]", audit.toList().stream().map(r -> (java.util.Map) r)
                .map(r -> r.get("TECHNICIAN_NAME") + " " + r.get("AUDIT_ACTION_NAME") + " " + r.get("CATEGORY_NAME") + " " + r.get("MANAGED_ON")).sorted().toList().toString());
        // AUDIT_TIME only has to contain a digit, which keeps the check independent of the time
        // and its format.
        assertTrue(audit.getJSONObject(0).getString("AUDIT_TIME").matches(".*\\d.*"), audit.toString());
    }
}
