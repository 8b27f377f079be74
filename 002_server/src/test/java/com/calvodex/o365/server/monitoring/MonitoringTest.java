/*
 * Serves a fixed token, health overview and issue list from a local HttpServer, drives one
 * monitoring poll for an account and reads back the all-service health summary. start() sets the
 * database and endpoint URLs and starts the server before any test, and stop() frees it
 * afterwards. The second test checks that MSRestAPIHandler's cache returns app details only for
 * the account that has a stored row. Both tests share the database and use distinct account ids.
 */
package com.calvodex.o365.server.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A tenant's monitoring poll stores Graph's health overview per service, and the all-service health shows it. */
class MonitoringTest {

    /**
     * Shared by start() and stop(); the handlers registered on it serve every request the poll
     * makes.
     */
    private static HttpServer server;

    /**
     * Sends body as a 200 JSON response whose declared length is its exact UTF-8 byte count;
     * closing the body stream in the try completes the exchange.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Builds one issue in the shape the poll reads; only the id, service, classification and
     * resolved flag vary between calls.
     */
    private static JSONObject issue(String id, String service, String classification, boolean resolved) {
        return new JSONObject().put("id", id).put("service", service).put("title", id + " title").put("classification", classification).put("status", "serviceDegradation")
                .put("isResolved", resolved).put("startDateTime", "2026-12-01T08:00:00Z").put("lastModifiedDateTime", "2026-12-01T09:00:00Z");
    }

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("o365.db.url", "jdbc:h2:mem:monitoring;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // Port 0 makes the system pick a free port, read back next for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        System.setProperty("o365.ms.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // Token endpoint under the account's domain path; it always grants the same token.
        server.createContext("/AzureCloud/login/contoso.onmicrosoft.com/oauth2/token", ex -> reply(ex, "{\"access_token\":\"tok\",\"expires_in\":3600}"));
        // Three services: one degraded, one operational and one interrupted.
        server.createContext("/AzureCloud/graph/v1.0/admin/serviceAnnouncement/healthOverviews", ex -> reply(ex, new JSONObject().put("value", new JSONArray()
                .put(new JSONObject().put("id", "Exchange").put("service", "Exchange Online").put("status", "serviceDegradation"))
                .put(new JSONObject().put("id", "SharePoint").put("service", "SharePoint Online").put("status", "serviceOperational"))
                .put(new JSONObject().put("id", "microsoftteams").put("service", "Microsoft Teams").put("status", "serviceInterruption"))).toString()));
        // Exchange gets an open advisory (EX1) and a resolved incident (EX0), and Teams an open
        // incident (TM1).
        server.createContext("/AzureCloud/graph/v1.0/admin/serviceAnnouncement/issues", ex -> reply(ex, new JSONObject().put("value", new JSONArray()
                .put(issue("EX1", "Exchange Online", "advisory", false)).put(issue("EX0", "Exchange Online", "incident", true)).put(issue("TM1", "Microsoft Teams", "incident", false))).toString()));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void pollStoresAndShowsTheHealthOfEachService() throws Exception {
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS, IS_DEFAULT_ACCOUNT) VALUES (7, 'contoso.onmicrosoft.com', TRUE, TRUE)");
        DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (7, 'app', 'secret')");
        // Enables monitoring for account 7 before the poll below.
        MonitorHandler.enableMonitorConfiguration(new JSONObject().put("O365_ACCOUNT_ID", 7L).put("O365_ACCOUNT", "contoso.onmicrosoft.com"));

        MonitorHandler.generateMonitors(7L);

        JSONObject health = MonitorHandler.getAllServiceHealth(7L, null, RoleHandler.getDefaultAdminUserId());
        // One count per service is expected: Teams has the open incident, Exchange only the open
        // advisory since resolved EX0 does not count, and SharePoint is healthy.
        assertEquals(1L, health.getLong("INCIDENT"));
        assertEquals(1L, health.getLong("ADVISORY"));
        assertEquals(1L, health.getLong("HEALTHY"));
        JSONObject services = new JSONObject();
        // Keys each service's errors by SERVICE_NAME, expected as the service name upper-cased
        // with spaces turned to underscores, so "Microsoft Teams" becomes MICROSOFT_TEAMS.
        for (Object service : health.getJSONArray("HEALTH_OVERVIEW")) {
            services.put(((JSONObject) service).getString("SERVICE_NAME"), ((JSONObject) service).getJSONObject("SERVICE_ERRORS"));
        }
        assertEquals("TM1", services.getJSONObject("MICROSOFT_TEAMS").getJSONArray("INCIDENT").getJSONObject(0).getString("EVENT_ID"));
        assertEquals("EX1", services.getJSONObject("EXCHANGE_ONLINE").getJSONArray("ADVISORY").getJSONObject(0).getString("EVENT_ID"));
        assertEquals(3, services.length());
    }

    @Test
    void anAccountWithoutAppLeavesTheOthersRestDetails() throws Exception {
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (78, 'fabrikam.onmicrosoft.com', TRUE), (79, 'northwind.onmicrosoft.com', TRUE)");
        DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (78, 'app78', 'secret78')");
        // Cleared before and after so earlier cached entries cannot answer these lookups, and
        // these entries do not reach later ones.
        MSRestAPIHandler.clearRestApiCache();
        assertEquals("app78", MSRestAPIHandler.getRestApiCache(78L).getString("APPLICATION_ID"));
        // Account 79 has a configuration row but no O365RestAPIDetails row, so its lookup yields
        // null while 78's details still load.
        assertNull(MSRestAPIHandler.getRestApiCache(79L));
        MSRestAPIHandler.clearRestApiCache();
    }
}
