package com.calvodex.o365.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Technicians added with a role on a cold database: listed and counted once, their add audited, a duplicate refused, the free edition's limit in force. */
class TechnicianUserHandlerTest {

    @Test
    void techniciansAreAddedListedOnceAndLimitedByTheFreeEdition() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:technicians;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        Long admin = RoleHandler.getDefaultAdminUserId();
        AuthUtil.setUserCredential(new Credential(admin, "admin", "-", "localhost"));
        HDTRoleHandler.createOrUpdateRole(new JSONObject().put("ROLE_NAME", "Helpdesk").put("ACTIONS", new JSONArray()), admin);

        Exception refused = assertThrows(Exception.class, () -> TechnicianUserHandler.addTechnician("tech0", "-", "Helpdesk", "admin", false));
        assertEquals("o365.license.count_exceeded.maximum_technician", refused.getMessage());

        assertTrue(TechnicianUserHandler.addTechnician("tech1", "-", "Helpdesk", "admin", true));
        assertFalse(TechnicianUserHandler.addTechnician("tech1", "-", "Helpdesk", "admin", true));
        JSONArray technicians = TechnicianUserHandler.getTechnicians(null, true);
        assertEquals("[admin, tech1]", technicians.toList().stream().map(t -> ((java.util.Map) t).get("CLIENT_VALUE")).sorted().toList().toString());
        assertEquals(Long.valueOf(1L), TechnicianUserHandler.totalUsedLicense());
        assertEquals(1L, DBUtil.getCount("ADSHDDAuditDetails", new Criteria(Column.getColumn("ADSHDDAuditDetails", "MANAGED_ON"), "tech1", 0)
                .and(Column.getColumn("ADSHDDAuditDetails", "AUDIT_ACTION_ID"), HDTAuditHandler.CREATED, 0)));
    }
}
