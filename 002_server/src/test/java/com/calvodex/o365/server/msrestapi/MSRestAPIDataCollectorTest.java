/*
 * Exercises Graph paging and app-token handling against a local HttpServer. Its login endpoint
 * grants numbered tokens only for the secret right and refuses any other with a sign-in error. Its
 * users endpoint serves two pages joined by @odata.nextLink and accepts only tok-1. The sites
 * endpoint always answers 403 in plain text, and the groups endpoint refuses any query carrying
 * $skipToken. The tokenRequests counter shows whether a token is reused across pages.
 */
package com.calvodex.o365.server.msrestapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.restapi.RestMethod;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A Graph collection against a local stand-in of the login and Graph endpoints. */
class MSRestAPIDataCollectorTest {

    private static HttpServer server;
    /**
     * Counts token grants across all tests; the N-th grant issues the token tok-N.
     */
    private static final AtomicInteger tokenRequests = new AtomicInteger();
    /**
     * Base URL with the bound port, also used to build the absolute nextLink of the first users
     * page.
     */
    private static String base;

    /**
     * Writes body with the given status as JSON, declaring its exact UTF-8 byte length; closing
     * the stream ends the exchange.
     */
    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("o365.db.url", "jdbc:h2:mem:msrestapi;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("o365.ms.url", base);
        server.createContext("/AzureCloud/login/contoso.onmicrosoft.com/oauth2/token", ex -> {
            // Reads the whole form body so the secret can be matched; only client_secret=right
            // earns a token, and anything else gets the 401 sign-in error.
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (form.contains("client_secret=right")) {
                reply(ex, 200, new JSONObject().put("access_token", "tok-" + tokenRequests.incrementAndGet()).put("expires_in", 3600).toString());
            } else {
                reply(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client secret provided.\"}");
            }
        });
        server.createContext("/AzureCloud/graph/v1.0/users", ex -> {
            // Any bearer other than tok-1 gets a 401, so a collection passes only if it carries
            // the first token granted.
            if (!"Bearer tok-1".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token is empty.\"}}");
            } else if (ex.getRequestURI().getQuery() != null && ex.getRequestURI().getQuery().contains("page=2")) {
                reply(ex, 200, "{\"value\":[{\"id\":\"3\"}]}");
            } else {
                // First page: ids 1 and 2 plus an absolute nextLink pointing to page 2.
                reply(ex, 200, new JSONObject().put("value", new JSONArray("[{\"id\":\"1\"},{\"id\":\"2\"}]"))
                        .put("@odata.nextLink", base + "/AzureCloud/graph/v1.0/users?page=2").toString());
            }
        });
        // Always refuses with 403 and a body that is not JSON.
        server.createContext("/AzureCloud/graph/v1.0/sites", ex -> reply(ex, 403, "Forbidden"));
        // A query containing $skipToken gets 400 with the expired-page-token error, and any other
        // gets the single group g1. getQuery() is called without a null check, so requests here
        // must carry a query string.
        server.createContext("/AzureCloud/graph/v1.0/groups", ex -> reply(ex, ex.getRequestURI().getQuery().contains("$skipToken") ? 400 : 200,
                ex.getRequestURI().getQuery().contains("$skipToken") ? "{\"error\":{\"code\":\"BadRequest\",\"message\":\"The specified page token value has expired and can no longer be included in your request.\"}}"
                        : "{\"value\":[{\"id\":\"g1\"}]}"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void collectsEveryPageWithOneCachedAppToken() throws Exception {
        JSONObject restApiDetails = new JSONObject().put("O365_ACCOUNT", "contoso.onmicrosoft.com").put("APPLICATION_ID", "app-1").put("APPLICATION_SECRET", "right");
        String graph = Environment.azure.msGraph();
        // The path is appended straight to the Graph base URL, so the base is expected to end with
        // a slash.
        RestAPIRequest request = new RestAPIRequest(graph, graph + "v1.0/users");
        // The app credential supplies tokens; getToken() on the next line makes the first grant,
        // and the counter check shows that page 2 reuses it.
        request.setTokenClass(CredentialManager.getAppCredentialFor(restApiDetails));
        request.setHeader("BEARER_TOKEN", request.getToken());

        List<String> ids = new ArrayList<>();
        RestAPIDataListener listener = new RestAPIDataListener() {
            public boolean isStopped() { return false; }
            public void updateData(JSONObject data) { }
            // Appends each page's ids in order, giving 1, 2, 3 across the two pages.
            public void processResponse(RestAPIRequest r, JSONObject previous, JSONArray values) {
                for (int i = 0; i < values.length(); i++) {
                    ids.add(values.getJSONObject(i).getString("id"));
                }
            }
            public boolean processResponse(RestAPIRequest r, JSONObject previous, JSONObject value) { return true; }
        };
        MSRestAPIDataCollector.collectData(request, listener);

        assertEquals(List.of("1", "2", "3"), ids);
        // One grant for two pages shows the token was kept between them.
        assertEquals(1, tokenRequests.get(), "the token is requested once and reused for the next page");
    }

    @Test
    void wrongSecretIsRefusedWithTheSignInError() {
        JSONObject restApiDetails = new JSONObject().put("O365_ACCOUNT", "contoso.onmicrosoft.com").put("APPLICATION_ID", "app-2").put("APPLICATION_SECRET", "wrong");
        // The 401 reply's error description is expected to appear in the exception message.
        MSRestAPIException e = org.junit.jupiter.api.Assertions.assertThrows(MSRestAPIException.class,
                () -> CredentialManager.getAppCredentialFor(restApiDetails).getToken(Environment.azure.msGraph()));
        assertTrue(e.getMessage().contains("AADSTS7000215"));
    }

    @Test
    void aCallRefusedWithAPlainTextReplyIsReportedAsAnError() throws Exception {
        String graph = Environment.azure.msGraph();
        RestAPIRequest request = new RestAPIRequest(graph, graph + "v1.0/sites");
        request.setType(RestMethod.POST);
        request.setPathName("CREATE_SITE");
        JSONObject result = new JSONObject();
        // Called with an explicit token and a result object filled in place; the 403 plain-text
        // reply is expected to set IS_ERROR to true.
        RestAPIUtil.makeRequest("tok-1", result, request, null);
        assertTrue(result.getBoolean("IS_ERROR"), result.toString());
    }

    @Test
    void anExpiredPageTokenRestartsThePaging() throws Exception {
        JSONObject restApiDetails = new JSONObject().put("O365_ACCOUNT", "contoso.onmicrosoft.com").put("APPLICATION_ID", "app-3").put("APPLICATION_SECRET", "right");
        String graph = Environment.azure.msGraph();
        // Starts from a URL that already carries an expired $skipToken, which the server refuses.
        // g1 is served only for a query without $skipToken, so getting it shows the collector
        // restarted the paging without the token.
        RestAPIRequest request = new RestAPIRequest(graph, graph + "v1.0/groups?$top=5&$skipToken=old");
        request.setTokenClass(CredentialManager.getAppCredentialFor(restApiDetails));
        request.setPathName("LIST_GROUPS");
        List<String> ids = new ArrayList<>();
        MSRestAPIDataCollector.collectData(request, new RestAPIDataListener() {
            public boolean isStopped() { return false; }
            public void updateData(JSONObject data) { }
            // Takes only the first id of each page.
            public void processResponse(RestAPIRequest r, JSONObject previous, JSONArray values) { ids.add(values.getJSONObject(0).getString("id")); }
            public boolean processResponse(RestAPIRequest r, JSONObject previous, JSONObject value) { return true; }
        });
        assertEquals(List.of("g1"), ids);
    }
}
