/*
 * Tests APFActionsHandler.createUser end to end on an in-memory database and a local HttpServer.
 * setUp stores application 7 with its USER entity, a CREATE_OBJECT action bound to a POST /users
 * URL, three attributes and a Basic credential linked to the app configuration. The test then
 * checks the single request the server recorded. Rows are added in dependency order, because ids
 * returned by earlier rows, and the fixed ids 70 and 700, are needed by the rows that follow them.
 */
package com.calvodex.wsmfw.apf.acf.api.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.APFTestDatabase;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationAdditionUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Creating a user in an application: the USER entity's CREATE_OBJECT action is built from its API
 * URL, the body from the user's properties through the entity's outbound attribute models, and it
 * is sent with the app configuration's credential.
 */
class APFActionsHandlerTest {

    /**
     * Started in setUp and stopped in tearDown; the port is chosen at start.
     */
    static HttpServer server;
    /**
     * One line per request: method, path, Authorization header and body, separated by single
     * spaces.
     */
    static final List<String> REQUESTS = new ArrayList<>();
    /**
     * Set from the APFAppConfig row and passed to createUser, which uses it to find the linked
     * credential.
     */
    static long appConfigId;

    @BeforeAll
    static void setUp() throws Exception {
        // Called first, because every DBUtil and CredentialHandler call below goes to the database
        // it configures; the name gives this class its own in-memory database.
        APFTestDatabase.open("apfactions");
        System.setProperty("server.home", Files.createTempDirectory("apf").toString());
        // Names the integration class, whose getAMURLKeys returns an empty object.
        System.setProperty("APF_APPLICATIONS", APFTestDatabase.Integration.class.getName());
        // Port 0 lets the system pick a free port; the port is read back when the BASE_URL is
        // stored.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read fully before the response is sent, so the recorded line is
            // complete by the time createUser returns.
            REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = "{\"id\":\"u-1\"}".getBytes(StandardCharsets.UTF_8);
            // Answers 201 with an id, whatever the request contained.
            exchange.sendResponseHeaders(201, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();

        // The fixed APP_ENTITY_ID 70 and APP_ENTITY_ACTION_ID 700 tie the entity, its action, URL,
        // parser values and attributes together.
        long appId = 7L;
        appConfigId = (Long) DBUtil.addRow("APFAppConfig", new JSONObject().put("APP_ID", appId).put("APP_CONFIG_NAME", "crm")).get("APP_CONFIG_ID");
        Long entityId = (Long) DBUtil.addRow("APFEntity", new JSONObject().put("APP_ID", appId).put("ENTITY_NAME", "USER")).get("ENTITY_ID");
        DBUtil.addRow("APFAppVsEntity", new JSONObject().put("APP_ENTITY_ID", 70).put("APP_ID", appId).put("ENTITY_ID", entityId));
        Long actionId = (Long) DBUtil.addRow("APFActions", new JSONObject().put("ACTION_NAME", "CREATE_OBJECT")).get("ACTION_ID");
        Long executionId = (Long) DBUtil.addRow("APFActionExecutions", new JSONObject().put("ACTION_EXECUTION_METHOD", "createObject")).get("ACTION_EXECUTION_ID");
        DBUtil.addRow("APFEntityActions", new JSONObject().put("APP_ENTITY_ACTION_ID", 700).put("APP_ENTITY_ID", 70).put("ACTION_ID", actionId).put("ACTION_EXECUTION_ID", executionId));
        // BASE_URL uses the port actually bound; IS_PAYLOAD_NEEDED true makes the request carry a
        // body.
        Long urlId = (Long) DBUtil.addRow("APFAPIURLs", new JSONObject().put("APP_ID", appId).put("BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort())
                .put("URL_PATH", "/users").put("METHOD", "POST").put("IS_PAYLOAD_NEEDED", true).put("TIMEOUT_DURATION", 10)).get("URL_ID");
        DBUtil.addRow("APFEntityActionsVsAPIURLs", new JSONObject().put("APP_ENTITY_ACTION_ID", 700).put("URL_ID", urlId));
        DBUtil.addRow("APFActionParserValues", new JSONObject().put("APP_ENTITY_ACTION_ID", 700).put("RESULT_TYPE", "1000").put("CHECK_IS_SUCCESS", true));
        // Both name attributes share OUTBOUND ATTRIBUTE_NAME "name" with different paths, and the
        // test expects them nested under one "name" object.
        attribute("givenName", "FIRST_NAME", new JSONObject().put("OUTBOUND_ATTRIBUTE_MODEL", "{\"ATTRIBUTE_NAME\":\"name\",\"ATTRIBUTE_PATH\":\"givenName\"}").put("OUTBOUND_CONVERSION_METHOD", "CHAR"));
        attribute("familyName", "LAST_NAME", new JSONObject().put("OUTBOUND_ATTRIBUTE_MODEL", "{\"ATTRIBUTE_NAME\":\"name\",\"ATTRIBUTE_PATH\":\"familyName\"}").put("OUTBOUND_CONVERSION_METHOD", "CHAR"));
        // ACTIVE is not in the user properties passed to createUser, so its value in the body
        // comes from APP_DEFAULT_VALUE.
        attribute("active", "ACTIVE", new JSONObject().put("APP_DEFAULT_VALUE", "true"));

        Long processorId = APFAPIConfigurationAdditionUtil.getProcessorId("BASIC", null);
        // Created with owner id -1 and type "APPLICATION", then joined to its processor and the
        // app configuration by the next two rows.
        Long credentialId = CredentialHandler.createNewCredentialEntry("BASIC", new JSONObject().put("AUTH_CREDENTIAL_NAME", "crm-link")
                .put("USERNAME", "crm").put("PASSWORD", "key"), -1L, "APPLICATION", true);
        DBUtil.addRow("APFAuthCredExtendedProps", new JSONObject().put("AUTH_CREDENTIAL_ID", credentialId).put("PROCESSOR_ID", processorId).put("IS_CUSTOM", false).put("CONNECTION_PROPS", "{}"));
        DBUtil.addRow("APFAppConfigVsAuthCredentials", new JSONObject().put("APP_AUTH_CREDENTIALS_ID", 1).put("APP_CONFIG_ID", appConfigId).put("AUTH_CREDENTIAL_ID", credentialId));
    }

    /**
     * Adds an attribute under entity 70 and its properties row. The props object passed in is
     * modified by put, gaining ATTRIBUTE_ID.
     */
    private static void attribute(String name, String columnName, JSONObject props) throws Exception {
        Long attributeId = (Long) DBUtil.addRow("APFAttributes", new JSONObject().put("APP_ENTITY_ID", 70).put("ATTRIBUTE_NAME", name).put("ATTRIBUTE_COLUMN_NAME", columnName)).get("ATTRIBUTE_ID");
        DBUtil.addRow("APFAttributesProps", props.put("ATTRIBUTE_ID", attributeId));
    }

    @AfterAll
    static void tearDown() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    @Test
    void createUserPostsTheMappedPayload() throws Exception {
        // Only FIRST_NAME and LAST_NAME are given; the third attribute must come from its default.
        APFActionsHandler.createUser(appConfigId, new JSONObject().put("FIRST_NAME", "Ann").put("LAST_NAME", "Lee"));

        assertEquals(1, REQUESTS.size());
        // The limit 5 keeps the JSON body whole even if it contains spaces.
        String[] request = REQUESTS.get(0).split(" ", 5);
        // "Basic" and the token are separate space-split fields, hence request[2] and request[3].
        assertEquals("POST /users Basic Y3JtOmtleQ==", request[0] + " " + request[1] + " " + request[2] + " " + request[3]);
        JSONObject body = new JSONObject(request[4]);
        assertEquals("Ann", body.getJSONObject("name").getString("givenName"));
        assertEquals("Lee", body.getJSONObject("name").getString("familyName"));
        // A string, as the default value was stored as the string "true".
        assertEquals("true", body.getString("active"));
    }
}
