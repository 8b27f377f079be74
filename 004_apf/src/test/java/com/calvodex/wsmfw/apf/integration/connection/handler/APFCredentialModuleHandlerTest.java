/*
 * Tests that creating a custom connection through APFCredentialModuleHandler stores it under its
 * trimmed name and keeps the password out of the returned attributes. The test also checks that
 * CredentialHandler can still read the password back, that a second request with the same name is
 * refused, and that an empty request lists the stored connections. Both tests share one test
 * database, which is opened once before either runs.
 */
package com.calvodex.wsmfw.apf.integration.connection.handler;

import com.calvodex.wsmfw.apf.APFTestDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.common.credentials.CredentialHandler;

import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A custom connection is created through the connection handler: its credential is stored, its
 * secrets stay out of the connection shown, and a second connection of the same name is refused.
 */
class APFCredentialModuleHandlerTest {

    @BeforeAll
    static void setUp() throws Exception {
        // The database is shared by both tests and never reset between them, so each test creates
        // connections under its own names.
        APFTestDatabase.open("apfconnection");
    }

    private static JSONObject request() {
        return new JSONObject().put("AUTH_CREDENTIAL_NAME", " crm ").put("IS_CUSTOM", true).put("AUTH_TYPE_NAME", "BASIC")
                .put("USERNAME", "admin").put("PASSWORD", "s3cret");
    }

    @Test
    void customConnectionIsStoredAndItsNameIsUnique() throws Exception {
        JSONObject created = APFCredentialModuleHandler.createNewCredentialEntry(request(), null);

        JSONObject attributes = created.getJSONObject("data").getJSONObject("attributes");
        assertEquals("crm", attributes.getString("AUTH_CREDENTIAL_NAME"));
        assertEquals("admin", attributes.getString("USERNAME"));
        assertFalse(attributes.has("PASSWORD"));
        Long id = Long.valueOf(created.getJSONObject("data").getString("id"));
        assertEquals("s3cret", CredentialHandler.getCredential(id).credentialJson(false).getString("PASSWORD"));

        JSONObject duplicate = APFCredentialModuleHandler.createNewCredentialEntry(request(), null);
        assertEquals("appfw.applications.connection.status.connection_name_exists", duplicate.getJSONArray("errors").getJSONObject(0).getString("title"));
    }

    @Test
    void connectionsAreListedWhenTheRequestHasNoSearch() throws Exception {
        APFCredentialModuleHandler.createNewCredentialEntry(request().put("AUTH_CREDENTIAL_NAME", "erp"), null);

        JSONArray listed = APFCredentialModuleHandler.getConfiguredConnections(new JSONObject()).getJSONArray("data");
        // The check uses anyMatch rather than a position because the other test's "crm" may also
        // be listed, in any order.
        assertTrue(IntStream.range(0, listed.length()).anyMatch(i -> listed.getJSONObject(i).getJSONObject("attributes").getString("AUTH_CREDENTIAL_NAME").equals("erp")));
    }
}
