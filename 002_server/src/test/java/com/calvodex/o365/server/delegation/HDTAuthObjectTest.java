/*
 * Seeds a named in-memory H2 database once with a technician (user 20), a REPORTS action type
 * holding two actions, a role granting only one of them, and a delegation of that role to virtual
 * tenant 3 of account 5. The tests then check what HDTAuthObject.getHDTAuthObject builds for that
 * user, for a user holding two roles, and for the default admin. Report ids are looked up by name
 * after seeding. The last test swaps the credential through AuthUtil to exercise
 * Technicians.isPermissionAllowed. All tests share the one database, so rows inserted by one stay
 * visible to the others.
 */
package com.calvodex.o365.server.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.o365.client.admin.Technicians;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A technician sees what the roles delegated to it grant on its tenants; the built-in admin sees everything. */
class HDTAuthObjectTest {

    /**
     * Report ids resolved by name in database() and compared against the sets HDTAuthObject
     * returns.
     */
    private static Long allUsers;
    private static Long allGroups;

    @BeforeAll
    static void database() throws Exception {
        // Set before any DBUtil call below; DB_CLOSE_DELAY=-1 keeps the named in-memory database
        // alive between connections, so the seeded rows last for every test.
        System.setProperty("o365.db.url", "jdbc:h2:mem:hdtauth;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        DBUtil.executeQuery("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (20, 'helpdesk')");
        DBUtil.executeQuery("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (20, 'helpdesk', '-')");
        DBUtil.executeQuery("INSERT INTO ADSActionTypes (TYPE_ID, TYPE_NAME) VALUES (101, 'REPORTS')");
        DBUtil.executeQuery("INSERT INTO ADSActions (ACTION_ID, ACTION_TYPE_ID, ACTION_NAME) VALUES (111, 101, 'ALL_USERS'), (112, 101, 'ALL_GROUPS')");
        DBUtil.executeQuery("INSERT INTO ADSRoles (ROLE_ID, ROLE_NAME) VALUES (100, 'Helpdesk')");
        // Role 100 is granted only action 111 (ALL_USERS), so ALL_GROUPS (112) stays ungranted
        // through this role.
        DBUtil.executeQuery("INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) VALUES (100, 111)");
        DBUtil.executeQuery("INSERT INTO O365VirtualTenantDetails (VIRTUAL_TENANT_ID, O365_ACCOUNT_ID, IS_ENABLED) VALUES (3, 5, TRUE)");
        // Links user 20 through role 100 to virtual tenant 3, which belongs to account 5; account
        // 6 gets no delegation.
        DBUtil.executeQuery("INSERT INTO O365DelegatedVTenants (USER_ID, ROLE_ID, VIRTUAL_TENANT_ID, DELEGATED_TENANT) VALUES (20, 100, 3, 'contoso')");
        // the shipped report catalog holds ALL_USERS and ALL_GROUPS
        allUsers = ReportHandler.getReportId("ALL_USERS");
        allGroups = ReportHandler.getReportId("ALL_GROUPS");
    }

    @Test
    void technicianGetsOnlyTheGrantedReportsOnItsTenant() {
        // User 20 holds only role 100 on account 5. Its delegated reports there are therefore
        // exactly the ALL_USERS id, it has none on account 6, and virtual tenant 3 is the only one
        // granting ALL_USERS.
        HDTAuthObject technician = HDTAuthObject.getHDTAuthObject(20L);
        assertFalse(technician.isDefaultAdmin);
        assertFalse(technician.isSuperAdmin(5L));
        assertEquals(Collections.singleton(allUsers), technician.getDelegatedReports(5L));
        assertTrue(technician.getDelegatedReports(6L).isEmpty());
        assertEquals(Collections.singleton(3L), technician.getAccountsVTsReports(5L, allUsers));
    }

    @Test
    void superAdminOfOneVirtualTenantGetsOnlyTheGrantedReportsOnAnother() throws Exception {
        DBUtil.executeQuery("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (22, 'tenantadmin')");
        DBUtil.executeQuery("INSERT INTO ADSRoles (ROLE_ID, ROLE_NAME) VALUES (102, 'Super Admin')");
        DBUtil.executeQuery("INSERT INTO O365VirtualTenantDetails (VIRTUAL_TENANT_ID, O365_ACCOUNT_ID, IS_ENABLED) VALUES (4, 5, TRUE)");
        // User 22 holds the role named 'Super Admin' on tenant 4 and role 100 on tenant 3.
        // ALL_GROUPS is expected only through tenant 4, while ALL_USERS comes from both tenants.
        DBUtil.executeQuery("INSERT INTO O365DelegatedVTenants (USER_ID, ROLE_ID, VIRTUAL_TENANT_ID, DELEGATED_TENANT) VALUES (22, 102, 4, 'contoso'), (22, 100, 3, 'contoso')");
        HDTAuthObject technician = HDTAuthObject.getHDTAuthObject(22L);
        assertEquals(Collections.singleton(4L), technician.getAccountsVTsReports(5L, allGroups));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(3L, 4L)), technician.getAccountsVTsReports(5L, allUsers));
    }

    @Test
    void builtInAdminHoldsEveryActionOnEveryAccount() {
        // User 1 is expected to be the built-in admin even though no AaaUser row for it is
        // inserted here.
        assertEquals(Long.valueOf(1L), RoleHandler.getDefaultAdminUserId());
        HDTAuthObject admin = HDTAuthObject.getHDTAuthObject(1L);
        assertTrue(admin.isDefaultAdmin && admin.isSuperAdmin(6L));
        // The admin's REPORTS entry holds the ALL_ACCOUNTS value rather than a list of account
        // ids.
        assertTrue(admin.accountVsTabs.get("REPORTS").contains(HDTAuthObject.ALL_ACCOUNTS));
        assertTrue(admin.getDelegatedReports(6L).containsAll(java.util.Arrays.asList(allUsers, allGroups)));
    }

    @Test
    void onlyASuperAdminChangesOtherTechnicians() throws Exception {
        // As plain technician 20, changing another technician (21) or itself is expected to throw.
        AuthUtil.setUserCredential(new Credential(20L, "helpdesk", "-", "localhost"));
        try {
            assertThrows(Exception.class, () -> Technicians.isPermissionAllowed(21L));
            assertThrows(Exception.class, () -> Technicians.isPermissionAllowed(20L));
        } finally {
            // Restored in finally so a failed assertion does not leave the helpdesk credential in
            // place for later tests.
            AuthUtil.setUserCredential(new Credential(1L, "admin", "-", "localhost"));
        }
        // As the admin, changing technician 20 passes, but changing user 1, the admin itself,
        // still throws.
        Technicians.isPermissionAllowed(20L);
        assertThrows(Exception.class, () -> Technicians.isPermissionAllowed(1L));
    }
}
