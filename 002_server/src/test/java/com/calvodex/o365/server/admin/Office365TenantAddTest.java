/*
 * Runs the server's tenant handling end to end against an M365StandIn server and an in-memory H2
 * database, both set up once for the whole class through system properties. Some tests add tenants
 * through Office365Handler.addTenantAndApp and read back the O365_ACCOUNT_ID that call writes into
 * the details. Others insert rows straight into the shared database under their own fixed account
 * ids (9, 50, 60, 61, 70), so that tests run in any order don't see each other's rows. Between
 * them, the tests call Office365Handler, MSRestAPIHandler, TokenVendor and VirtualTenantsHandler.
 */
package com.calvodex.o365.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.m365.M365StandIn;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sample tenant of the Microsoft 365 stand-in added with its admin login, without PowerShell, and its domains refreshed. */
class Office365TenantAddTest {

    /**
     * Static, so one temporary directory holds the tenants file and the generated key store for
     * every test.
     */
    @TempDir
    static Path dataDir;
    private static M365StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive across connections for the whole
        // JVM; this must be set before anything opens the database.
        System.setProperty("o365.db.url", "jdbc:h2:mem:tenantadd;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // Port 0 lets the server take any free port, and getPort reports the one it chose.
        standIn = M365StandIn.start(0, new File(dataDir.toFile(), "tenants.json"));
        // Set only after the start, because the port is not known before it.
        System.setProperty("o365.ms.url", "http://localhost:" + standIn.getPort());
        Office365Handler.updateAccountsCache();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /**
     * Every login uses the same admin account; only the password differs between tests.
     */
    private static JSONObject login(String password) {
        return new JSONObject().put("ACCOUNT_NAME", "admin@contoso.onmicrosoft.com").put("PASSWORD", password);
    }

    @Test
    void addsTheTenantWithItsAdminLoginAndRefreshesItsDomains() throws Exception {
        // On success the connection test returns a resource key, not a boolean.
        assertEquals("o365.admin.office_365_stgs.success", Office365Handler.testRestAPIConnection(login("Contoso#Admin1")));
        // The tenant comes with its service account and no domains, and the app with a secret and
        // an empty CERTIFICATE object.
        JSONObject tenant = new JSONObject().put("TENANT", "contoso.onmicrosoft.com").put("SERVICE_ACCOUNT", "admin@contoso.onmicrosoft.com")
                .put("SERVICE_ACCOUNT_PWD", "Contoso#Admin1").put("DOMAINS", new JSONArray());
        JSONObject app = new JSONObject().put("id", "8a7c9b2e-0000-4000-8000-0000000000a1").put("appId", "8a7c9b2e-0000-4000-8000-0000000000a2")
                .put("displayName", "Contoso M365 Reporting").put("APPLICATION_SECRET", "Contoso-App-Secret-1").put("CERTIFICATE", new JSONObject())
                .put("replyUrls", new JSONArray()).put("CONSENT_STATUS", "SUCCESS");
        JSONObject details = new JSONObject().put("TENANT_INFO", tenant).put("APP", app).put("ENVIRONMENT", "AzureCloud");
        // The call returns "SUCCESS" and adds O365_ACCOUNT_ID to details, which is read next.
        assertEquals("SUCCESS", Office365Handler.addTenantAndApp(details));
        long accountId = details.getLong("O365_ACCOUNT_ID");

        JSONObject status = Office365Handler.refreshAndUpdateTenantStatus(accountId);
        assertTrue(status.getBoolean("SUCCESS"), status.toString());
        JSONArray domains = Office365Handler.getAccountDomains(accountId, null, null);
        // The server's data gives three domain rows, while the name list asked for with true gives
        // two names.
        assertEquals(3, domains.length(), domains.toString());
        assertEquals("[\"contoso.com\",\"contoso.onmicrosoft.com\"]", Office365Handler.getAccountDomainNames(accountId, null, true).toString());
        assertEquals("contoso.onmicrosoft.com", Office365Handler.getAccountInitialDomain(accountId));
        // the stored app's permissions updated: its reply URLs come back in the older form
        JSONObject updated = MSRestAPIHandler.updateAppPermissions(accountId);
        // The expected reply URL is fixed in the assertion and does not depend on the port the
        // server took.
        assertEquals("[\"http://localhost:8365/webclient/GrantAccess\"]", updated.get("APPLICATION_REPLY_URLS").toString());
    }

    @Test
    void refreshOfATenantWhoseApplicationSignsInWithItsCertificateSucceeds() throws Exception {
        // keytool from the running JDK writes the key store, and waitFor blocks until it is done;
        // with no -alias given, keytool names the entry mykey, which is read below.
        File store = new File(dataDir.toFile(), "fabrikam-app.p12");
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA", "-dname", "CN=Fabrikam App",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "Fabrikam#Cert1").start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "Fabrikam#Cert1".toCharArray());
        }
        // the certificate registered on the tenant's application by its admin
        String graph = Environment.azure.msGraph();
        // An admin user token lets the test PATCH the application so that the public certificate
        // is registered on it before the tenant is added.
        String token = TokenVendor.getUserToken("1b730954-1685-4b74-9bfd-dac224a7b894", null, "fabrikam.com", "admin@fabrikam.onmicrosoft.com", "Fabrikam#Admin1", graph, Environment.azure).getString("access_token");
        RequestHandler.makeRequest(graph + "v1.0/applications/5b3d7f9a-0000-4000-8000-0000000000a1", token, "PATCH", new JSONObject().put("keyCredentials", new JSONArray()
                .put(new JSONObject().put("key", Base64.getEncoder().encodeToString(keyStore.getCertificate("mykey").getEncoded())))).toString(), null, null);
        // The whole PKCS#12 file, Base64-encoded, together with its password.
        JSONObject certificate = new JSONObject().put("KEYSTORE_ENCODED", Base64.getEncoder().encodeToString(Files.readAllBytes(store.toPath()))).put("KEYSTORE_PASSWORD", "Fabrikam#Cert1");
        JSONObject app = new JSONObject().put("id", "5b3d7f9a-0000-4000-8000-0000000000a1").put("appId", "5b3d7f9a-0000-4000-8000-0000000000a2")
                .put("displayName", "Fabrikam M365 Reporting").put("CERTIFICATE", certificate).put("replyUrls", new JSONArray()).put("CONSENT_STATUS", "SUCCESS");
        // The tenant has no service account and the app no secret, so the refresh can only get
        // tokens through the certificate.
        JSONObject details = new JSONObject().put("TENANT_INFO", new JSONObject().put("TENANT", "fabrikam.com").put("DOMAINS", new JSONArray())).put("APP", app).put("ENVIRONMENT", "AzureCloud");
        assertEquals("SUCCESS", Office365Handler.addTenantAndApp(details));
        JSONObject status = Office365Handler.refreshAndUpdateTenantStatus(details.getLong("O365_ACCOUNT_ID"));
        assertTrue(status.getBoolean("SUCCESS"), status.toString());
    }

    @Test
    void noApplicationIsRegisteredForATenantOutsideTheGlobalCloud() throws Exception {
        // Account 61 is in AzureChinaCloud, and updateAppPermissions returns null for it.
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, ACCOUNT_NAME, PASSWORD, AZURE_ENVIRONMENT, LICENSE_STATUS) "
                + "VALUES (61, 'fabrikam.onmicrosoft.com', 'dave@fabrikam.com', 'Dave#Pass1', 'AzureChinaCloud', TRUE)");
        assertNull(MSRestAPIHandler.updateAppPermissions(61L));
    }

    @Test
    void refusesTheAdminLoginWithAWrongPassword() {
        // A wrong password fails with an MSRestAPIException whose custom message is the
        // invalid-credentials resource key.
        MSRestAPIException refused = assertThrows(MSRestAPIException.class, () -> Office365Handler.testRestAPIConnection(login("not-the-password")));
        assertEquals("o365.admin.office_365_stgs.exception.invalid_username_password", refused.getCustomMessage());
    }

    @Test
    void aGraphErrorWithoutCauseKeepsItsMessage() throws Exception {
        // Account 60 has app details but no user named nobody, so the lookup fails and the message
        // must name that user.
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (60, 'fabrikam.onmicrosoft.com', TRUE)");
        DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (60, '5b3d7f9a-0000-4000-8000-0000000000a2', 'Fabrikam-App-Secret-1')");
        MSRestAPIException notFound = assertThrows(MSRestAPIException.class,
                () -> MSRestAPIHandler.getExistingRelationShip("nobody@fabrikam.com", 60L, Environment.azure.msGraph(), "users", "memberOf"));
        assertTrue(notFound.getMessage().contains("nobody@fabrikam.com"), notFound.getMessage());
    }

    @Test
    void refreshOfATenantWithoutApplicationReportsTheMissingApplication() throws Exception {
        // Account 9 has no O365RestAPIDetails row, so the refresh status carries the bundle's
        // refresh error text in eSTATUS.
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (9, 'fabrikam.onmicrosoft.com', TRUE)");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONObject status = Office365Handler.refreshTenant(9L, rb, false);
        assertEquals(rb.getString("aad.config.refresh_tenant.error"), status.getString("eSTATUS"), status.toString());
    }

    @Test
    void aVirtualTenantUpdateThatFailsKeepsItsObjectsAndMembers() throws Exception {
        // The cache is reloaded so that account 70 is known, and the default admin's credential is
        // set before the virtual tenant is created in their name.
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (70, 'adatum.onmicrosoft.com', TRUE)");
        Office365Handler.updateAccountsCache();
        Long admin = RoleHandler.getDefaultAdminUserId();
        AuthUtil.setUserCredential(new Credential(admin, "admin", "-", "localhost"));
        DBUtil.executeQuery("INSERT INTO O365VirtualTenantDetails (VIRTUAL_TENANT_ID, O365_ACCOUNT_ID, VIRTUAL_TENANT_NAME, CREATED_BY) VALUES (70, 70, 'Sales', " + admin + ")");
        DBUtil.executeQuery("INSERT INTO O365VTObjects (VT_OBJECT_ID, VIRTUAL_TENANT_ID, OBJECT_TYPE_ID) VALUES (70, 70, 1)");
        DBUtil.executeQuery("INSERT INTO O365VTenantsUsers (VIRTUAL_TENANT_ID, USER_PRINCIPAL_NAME) VALUES (70, 'amy@adatum.com')");
        // the filter detail names its column but not its table
        JSONObject filter = new JSONObject().put("OBJECT_TYPE_ID", 1).put("FILTER_DETAILS", new JSONArray().put(new JSONObject().put("COLUMN_NAME", "CITY")));
        // Updates the existing virtual tenant 70 with the filter above and no domain filter.
        JSONObject update = new JSONObject().put("VIRTUAL_TENANT_ID", 70).put("VIRTUAL_TENANT_NAME", "Sales").put("O365_ACCOUNT_ID", 70)
                .put("DOMAIN_FILTER", new JSONArray()).put("FILTERS", new JSONArray().put(filter));
        // The update must fail with its resource key, and both counts staying at 1 show that the
        // existing objects and members were kept.
        assertEquals("o365.admin.virtual_tenants.update_failed", assertThrows(Exception.class, () -> VirtualTenantsHandler.addUpdateVTenants(update, admin)).getMessage());
        assertEquals(1L, DBUtil.getCount("O365VTObjects", new Criteria(Column.getColumn("O365VTObjects", "VIRTUAL_TENANT_ID"), 70L, 0)));
        assertEquals(1L, DBUtil.getCount("O365VTenantsUsers", new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), 70L, 0)));
    }

    @Test
    void domainDelegationsBecomeOneVirtualTenantHoweverOftenTenantsAreEnabled() throws Exception {
        // Account 50 has one domain delegated to technician 20 and one visible object type, USERS.
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (50, 'northwind.onmicrosoft.com', TRUE)");
        DBUtil.executeQuery("INSERT INTO O365Domains (O365_ACCOUNT_ID, DOMAIN_NAME) VALUES (50, 'fabrikam.com')");
        DBUtil.executeQuery("INSERT INTO ADSTechnicianDelegatedObjects (USER_ID, DOMAIN_NAME, OBJECT_TYPE, OBJECT_VALUE) VALUES (20, 'fabrikam.com', 'DOMAINS', 'fabrikam.com')");
        DBUtil.executeQuery("INSERT INTO O365VTSupportedObjects (OBJECT_TYPE_ID, OBJECT_TYPE, IS_VISIBLE, PRIORITY) VALUES (1, 'USERS', TRUE, 1)");
        // Enabling twice still leaves exactly one virtual tenant for account 50.
        VirtualTenantsHandler.toggleVTenants(true);
        VirtualTenantsHandler.toggleVTenants(true);
        assertEquals(1L, DBUtil.getCount("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), 50L, 0)));
    }
}
