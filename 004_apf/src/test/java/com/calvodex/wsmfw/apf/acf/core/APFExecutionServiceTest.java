/*
 * Tests APFExecutionService quick actions against a local HttpServer with a Basic credential
 * stored under the link name "test-link". The server records path, raw query and Authorization
 * header in REQUESTS and the body in BODIES. /fail answers 500 with an error object, /page2
 * answers a last page, and any other path answers a page whose "next" points to /page2.
 * actionValues builds the URL_VALUES and PARSER_VALUES input of each call; Receiver gathers
 * callback payloads into CALLBACKS. The three static lists are shared by all tests and emptied by
 * clear before each one.
 */
package com.calvodex.wsmfw.apf.acf.core;

import com.calvodex.wsmfw.apf.APFTestDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationAdditionUtil;
import com.calvodex.wsmfw.apf.acf.core.executor.impl.APFActionURLEncodedExecutorImpl;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Quick actions through APFExecutionService: the REST builder signs the request with a stored
 * credential, the REST executor sends it to a server on 127.0.0.1 and the REST parser reads the
 * answer, pages on and hands each page to the callback class.
 */
class APFExecutionServiceTest {

    static HttpServer server;
    /**
     * Set after the server starts; the handler reads it when building the "next" link, which is
     * always after this assignment.
     */
    static String base;
    static final List<String> REQUESTS = new ArrayList<>();
    static final List<String> BODIES = new ArrayList<>();
    static final List<JSONObject> CALLBACKS = new ArrayList<>();

    /** The callback class named in the parser values. */
    public static class Receiver {
        public void receive(JSONObject response) {
            CALLBACKS.add(response);
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        APFTestDatabase.open("apfquick");
        System.setProperty("server.home", Files.createTempDirectory("apf").toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getRawQuery returns null when there is no query, so the recorded line then contains
            // "?null".
            String query = exchange.getRequestURI().getRawQuery();
            REQUESTS.add(exchange.getRequestURI().getPath() + "?" + query + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            BODIES.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/fail") ? 500 : 200;
            // E.g. GET /users gets a page with id 1 and next = base + "/page2"; /page2 has no
            // "next", so following pages stops there.
            String body = path.equals("/fail") ? "{\"error\":{\"message\":\"boom\"}}"
                    : path.equals("/page2") ? "{\"value\":[{\"id\":2}]}"
                    : "{\"value\":[{\"id\":1}],\"next\":\"" + base + "/page2\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Marks every answer, the 500 one included, as JSON.
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The credential is marked custom (type CUSTOM_APPLICATION, IS_CUSTOM true) and named
        // "test-link", the name actionValues passes as CREDENTIAL_LINK_NAME.
        Long processorId = APFAPIConfigurationAdditionUtil.getProcessorId("BASIC", null);
        Long credentialId = CredentialHandler.createNewCredentialEntry("BASIC", new JSONObject().put("AUTH_CREDENTIAL_NAME", "test-link")
                .put("USERNAME", "apf").put("PASSWORD", "secret"), -1L, "CUSTOM_APPLICATION", true);
        DBUtil.addRow("APFAuthCredExtendedProps", new JSONObject().put("AUTH_CREDENTIAL_ID", credentialId).put("PROCESSOR_ID", processorId)
                .put("IS_CUSTOM", true).put("CONNECTION_PROPS", "{}"));
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @BeforeEach
    void clear() {
        // Without this the tests' index-0 assertions would read entries left by an earlier test.
        REQUESTS.clear();
        BODIES.clear();
        CALLBACKS.clear();
    }

    /**
     * Builds a GET to base + path with query top=1 and empty headers and body; the callback class
     * and method are added only when withCallback is true.
     */
    private static JSONObject actionValues(String path, String linkName, JSONObject structures, boolean withCallback) {
        JSONObject urlValues = new JSONObject().put("ABSOLUTE_URL", base + path).put("METHOD", "GET").put("SCOPES", "")
                .put("CREDENTIAL_LINK_NAME", linkName).put("QUERY_PARAMS", new JSONObject().put("top", "1"))
                .put("HEADER_VALUES", new JSONObject()).put("BODY_CONTENT", new JSONObject());
        JSONObject parserValues = new JSONObject().put("STRUCTURES", structures);
        if (withCallback) {
            parserValues.put("CALLBACK_CLASS_NAME", Receiver.class.getName()).put("CALLBACK_METHOD_NAME", "receive");
        }
        return new JSONObject().put("URL_VALUES", urlValues).put("PARSER_VALUES", parserValues);
    }

    @Test
    void quickActionSendsSignedRequestAndReturnsBody() throws Exception {
        APFActionResult result = new APFActionResult();
        // quickAction returns the parsed response body and the result status goes into result; no
        // callback is named.
        JSONObject body = APFExecutionService.quickAction(new APFActionInput(), result, actionValues("/users", "test-link", new JSONObject(), false));

        assertTrue(result.getResultStatus());
        assertEquals(1, body.getJSONArray("value").getJSONObject(0).getInt("id"));
        // The query comes from QUERY_PARAMS and the Authorization header from the stored
        // credential.
        assertEquals("/users?top=1 Basic YXBmOnNlY3JldA==", REQUESTS.get(0));
    }

    @Test
    void quickCallbackActionFollowsNextPagesAndReportsEachPage() throws Exception {
        // Successful pages are read from "value" and the next link from "next"; the request
        // structure is expected to drop the query on the follow-up request, as the "?null"
        // assertion shows.
        JSONObject structures = new JSONObject().put("SUCCESS_RESPONSE_STRUCTURE", "value").put("NEXT_TOKEN_RESPONSE_STRUCTURE", "next")
                .put("NEXT_TOKEN_REQUEST_STRUCTURE", "1001;;<RemoveQueryParams>");
        APFExecutionService.quickCallbackAction(new APFActionInput(), new APFActionResult(), actionValues("/users", "test-link", structures, true));

        // /users and then /page2, with each page's "value" array delivered to the callback under
        // RESULT.
        assertEquals(2, REQUESTS.size());
        assertEquals("/page2?null Basic YXBmOnNlY3JldA==", REQUESTS.get(1));
        assertEquals(2, CALLBACKS.size());
        assertEquals(1, CALLBACKS.get(0).getJSONArray("RESULT").getJSONObject(0).getInt("id"));
        assertEquals(2, CALLBACKS.get(1).getJSONArray("RESULT").getJSONObject(0).getInt("id"));
    }

    @Test
    void failedResponseIsParsedWithTheFailureStructure() throws Exception {
        // The test expects RESULT to be "boom", the text at error.message in the 500 body.
        JSONObject structures = new JSONObject().put("FAILURE_RESPONSE_STRUCTURE", "missing;;error.message");
        APFExecutionService.quickCallbackAction(new APFActionInput(), new APFActionResult(), actionValues("/fail", "test-link", structures, true));

        assertEquals(1, CALLBACKS.size());
        assertFalse(CALLBACKS.get(0).getBoolean("IS_SUCCESS"));
        // CODE carries the HTTP status of the failed response.
        assertEquals(500, CALLBACKS.get(0).getInt("CODE"));
        assertEquals("boom", CALLBACKS.get(0).getString("RESULT"));
    }

    @Test
    void unknownCredentialFailsTheBuildAndNothingIsSent() throws Exception {
        // The link name matches no stored credential, so building fails before any request; the
        // callback still receives a payload, with IS_SUCCESS false and an EXCEPTION entry.
        APFExecutionService.quickCallbackAction(new APFActionInput(), new APFActionResult(), actionValues("/users", "no-such-link", new JSONObject().put("X", 1), true));

        assertTrue(REQUESTS.isEmpty());
        assertFalse(CALLBACKS.get(0).getBoolean("IS_SUCCESS"));
        assertTrue(CALLBACKS.get(0).has("EXCEPTION"));
    }

    @Test
    void formExecutorSendsTheBodyFieldsAsTheForm() throws Exception {
        // Registers an executor row with the URL-encoded executor class and an execution row
        // pointing to it; buildQuickActionInput(execution) makes the action use that executor.
        Long executorId = (Long) DBUtil.addRow("APFActionExecutors", new JSONObject().put("IMPL_CLASS", APFActionURLEncodedExecutorImpl.class.getName())).get("EXECUTOR_ID");
        Row execution = DBUtil.addRow("APFActionExecutions", new JSONObject().put("EXECUTOR_ID", executorId));
        JSONObject values = actionValues("/token", "test-link", new JSONObject(), false);
        // POST with one body field; form encoding turns the space into "+", as the assertion below
        // expects.
        values.getJSONObject("URL_VALUES").put("METHOD", "POST").put("BODY_CONTENT", new JSONObject().put("grant_type", "client credentials"));
        APFExecutionService.quickAction(new APFActionInput().buildQuickActionInput(execution), new APFActionResult(), values);

        assertEquals("grant_type=client+credentials", BODIES.get(0));
    }
}
