package com.calvodex.o365.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Product parameters are kept per account in O365ProductParams. */
class ProductHandlerTest {

    @BeforeAll
    static void database() {
        System.setProperty("o365.db.url", "jdbc:h2:mem:producthandler;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
    }

    @Test
    void paramsAreStoredPerAccountAndUpdatedInPlace() {
        ProductHandler.setParam("LICENSE_MANAGED", 1L, null, "true");
        ProductHandler.setParam("LICENSE_MANAGED", 1L, null, "false");
        assertEquals("false", ProductHandler.getParam("LICENSE_MANAGED", 1L, null, "x"));
        assertEquals("x", ProductHandler.getParam("LICENSE_MANAGED", 2L, null, "x"));
        assertNull(ProductHandler.getParam("LICENSE_MANAGED"));
        ProductHandler.removeParam("LICENSE_MANAGED", 1L, null);
        assertNull(ProductHandler.getParam("LICENSE_MANAGED", 1L, null));
    }

    @Test
    void proxyAndExecutionPolicyFollowTheirParams() {
        assertFalse(ProductHandler.isProxyConfigured());
        ProductHandler.setParam("PROXY_SETTINGS", null, null, new JSONObject().put("SERVER_NAME", "localhost").put("PORT", 3128).toString());
        assertTrue(ProductHandler.isProxyConfigured());
        assertEquals("3128", ProductHandler.getProxySettingsCacheAsProperties().getProperty("PORT"));

        assertEquals(30, ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 30));
        ProductHandler.setParam("EXECUTION_POLICY", null, null, "{\"REST_API_CONNECTION_TIMEOUT\":5}");
        assertEquals(30, ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 30));
        ProductHandler.resetExecutionPolicy();
        assertEquals(5, ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 30));
    }

    @Test
    void unknownTenantSettingsStayUnknown() {
        assertNull(O365OrgSettingsHandler.isUnifiedAuditLogEnabled(9L));
        assertFalse(O365OrgSettingsHandler.getPrivacyStatus(9L));
        ProductHandler.setParam(O365OrgSettingsHandler.UNIFIED_AUDIT_LOG_ENABLED, 9L, null, "false");
        assertEquals(Boolean.FALSE, O365OrgSettingsHandler.isUnifiedAuditLogEnabled(9L));
    }
}
