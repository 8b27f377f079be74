/*
 * Drives APFEventEngine end to end on an in-memory database and a local HttpServer. setUp stores a
 * Basic credential for app configuration 50 and four events (9, 10, 11, 12) of application 5, each
 * mapped to its own entity action and URL. Each test pre-processes an APFEventBean, runs the first
 * cached action tree and then waits, because the actions run later on the queue's scheduler
 * threads. Latches, the thread-safe REQUESTS and CLEANED lists and polling loops of up to 100
 * sleeps of 100 ms carry results back to the test thread. The static state is shared, so the
 * events use distinct paths and callback reference ids.
 */
package com.calvodex.wsmfw.apf.acf.event;

import com.calvodex.wsmfw.apf.APFTestDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngine;
import com.calvodex.wsmfw.apf.acf.interfaces.APFACFInterface;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationAdditionUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An event's action runs through the action queue: the event group and the action are stored, the
 * queue schedules the batch, the scheduler job calls the REST API on 127.0.0.1 with the app
 * configuration's credential, the result is stored for the action group and the event's callback
 * is told once the event is complete.
 */
class APFEventEngineTest {

    static HttpServer server;
    /**
     * Copy-on-write, since server handler threads append while the test thread filters and reads.
     */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Released once, by Callback.onComplete, when event 9 completes.
     */
    static final CountDownLatch DONE = new CountDownLatch(1);
    /**
     * Released once, by RetryCallback.onComplete, after event 10's attempts end.
     */
    static final CountDownLatch RETRIED = new CountDownLatch(1);
    /**
     * Reference ids handed to Host.processCleaning; the first test waits for its event group id to
     * appear here.
     */
    static final List<Long> CLEANED = new CopyOnWriteArrayList<>();

    /** The caller's callback, stored serialized with the event group. */
    public static class Callback implements APFEventActionCallbackInterface {
        /**
         * A fixed UID, as the callback is stored serialized and read back later on another thread.
         */
        private static final long serialVersionUID = 1L;

        public Object getRefId() {
            // The key under which the first test later finds the ids of the stored action groups.
            return "sync-42";
        }

        public void onComplete() {
            DONE.countDown();
        }
    }

    /**
     * Callback of the retry test; its reference id keys that test's stored results.
     */
    public static class RetryCallback implements APFEventActionCallbackInterface {
        private static final long serialVersionUID = 1L;

        public Object getRefId() {
            return "sync-43";
        }

        public void onComplete() {
            RETRIED.countDown();
        }
    }

    public static class StoppedCallback implements APFEventActionCallbackInterface {
        private static final long serialVersionUID = 1L;

        public Object getRefId() {
            return "sync-44";
        }

        /**
         * Does nothing; the stop test checks the database instead of waiting for completion.
         */
        public void onComplete() {
        }
    }

    /**
     * Inherits the no-op onComplete and changes only the reference id, so the bulk event keys its
     * own results.
     */
    public static class BulkCallback extends StoppedCallback {
        public Object getRefId() {
            return "sync-45";
        }
    }

    /** What the host program hands in as APF_AMF_IMPL. */
    public static class Host implements APFACFInterface {
        public String getCommonSpaceName() {
            return "apf";
        }

        public Persistence getCommonDBPersistence() {
            return CommonUtil.getPersistence();
        }

        public String getThreadPoolName(String moduleName) {
            return "apf-" + moduleName;
        }

        public boolean stopQueue(boolean isRetry) {
            // Returns true for both retry and non-retry calls.
            return true;
        }

        public boolean processCleaning(long referenceActionId, boolean isEvent) {
            // Records the id and reports success.
            CLEANED.add(referenceActionId);
            return true;
        }
    }


    @BeforeAll
    static void setUp() throws Exception {
        // Called first so that every later DBUtil and CredentialHandler call reaches this class's
        // own database.
        APFTestDatabase.open("apfevent");
        System.setProperty("server.home", Files.createTempDirectory("apf").toString());
        // Names Host as the host implementation; APF_APPLICATIONS names the integration used to
        // resolve app configurations.
        System.setProperty("APF_AMF_IMPL", Host.class.getName());
        System.setProperty("APF_APPLICATIONS", APFTestDatabase.Integration.class.getName());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            REQUESTS.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // Only /down fails, with 503; every other path, /bulk and /stopped included, gets 200
            // with id 7 and name alice.
            boolean down = exchange.getRequestURI().getPath().equals("/down");
            byte[] bytes = (down ? "{\"error\":\"busy\"}" : "{\"id\":7,\"name\":\"alice\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(down ? 503 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Fixed ids tie the rows together: application 5, app configuration 50 for the credential
        // link, entity action 500 for event 9.
        long appId = 5L, appConfigId = 50L, appEntityActionId = 500L;
        Long processorId = APFAPIConfigurationAdditionUtil.getProcessorId("BASIC", null);
        Long credentialId = CredentialHandler.createNewCredentialEntry("BASIC", new JSONObject().put("AUTH_CREDENTIAL_NAME", "app-link")
                .put("USERNAME", "svc").put("PASSWORD", "pw"), -1L, "APPLICATION", true);
        // Not custom, so the credential is reached through app configuration 50 rather than by
        // link name.
        DBUtil.addRow("APFAuthCredExtendedProps", new JSONObject().put("AUTH_CREDENTIAL_ID", credentialId).put("PROCESSOR_ID", processorId).put("IS_CUSTOM", false).put("CONNECTION_PROPS", "{}"));
        DBUtil.addRow("APFAppConfigVsAuthCredentials", new JSONObject().put("APP_AUTH_CREDENTIALS_ID", 1).put("APP_CONFIG_ID", appConfigId).put("AUTH_CREDENTIAL_ID", credentialId));
        Long urlId = (Long) DBUtil.addRow("APFAPIURLs", new JSONObject().put("APP_ID", appId).put("BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort())
                .put("URL_PATH", "/users/7").put("METHOD", "GET").put("IS_PAYLOAD_NEEDED", false).put("TIMEOUT_DURATION", 10)).get("URL_ID");
        Long executionId = (Long) DBUtil.addRow("APFActionExecutions", new JSONObject().put("ACTION_EXECUTION_METHOD", "fetchObject")).get("ACTION_EXECUTION_ID");
        // All four entity actions share APP_ENTITY_ID 55 and the one execution method fetchObject.
        DBUtil.addRow("APFEntityActions", new JSONObject().put("APP_ENTITY_ACTION_ID", appEntityActionId).put("APP_ENTITY_ID", 55).put("ACTION_EXECUTION_ID", executionId));
        DBUtil.addRow("APFEntityActionsVsAPIURLs", new JSONObject().put("APP_ENTITY_ACTION_ID", appEntityActionId).put("URL_ID", urlId));
        DBUtil.addRow("APFActionParserValues", new JSONObject().put("APP_ENTITY_ACTION_ID", appEntityActionId).put("RESULT_TYPE", "1000").put("CHECK_IS_SUCCESS", true));
        // Event 9 runs entity action 500 at priority 1.
        DBUtil.addRow("APFEventsVsActions", new JSONObject().put("EVENT_ID", 9).put("APP_ENTITY_ACTION_ID", appEntityActionId).put("PRIORITY", 1));

        // A second event whose action meets a busy service: 503 is retried twice (no delay).
        Long downUrlId = (Long) DBUtil.addRow("APFAPIURLs", new JSONObject().put("APP_ID", appId).put("BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort())
                .put("URL_PATH", "/down").put("METHOD", "GET").put("IS_PAYLOAD_NEEDED", false).put("TIMEOUT_DURATION", 10)).get("URL_ID");
        // Entity action 501, for event 10, calls /down.
        DBUtil.addRow("APFEntityActions", new JSONObject().put("APP_ENTITY_ACTION_ID", 501).put("APP_ENTITY_ID", 55).put("ACTION_EXECUTION_ID", executionId));
        DBUtil.addRow("APFEntityActionsVsAPIURLs", new JSONObject().put("APP_ENTITY_ACTION_ID", 501).put("URL_ID", downUrlId));
        DBUtil.addRow("APFActionParserValues", new JSONObject().put("APP_ENTITY_ACTION_ID", 501).put("RESULT_TYPE", "1000").put("CHECK_IS_SUCCESS", true));
        DBUtil.addRow("APFEventsVsActions", new JSONObject().put("EVENT_ID", 10).put("APP_ENTITY_ACTION_ID", 501).put("PRIORITY", 1));
        // The rule reaches action 501 through error condition 1, which matches error code 503; the
        // test expects three requests in all.
        Long ruleId = (Long) DBUtil.addRow("APFRetryRules", new JSONObject().put("TOTAL_ATTEMPTS", 2).put("ATTEMPTS_FREQUENCY", "0,0")).get("RULE_ID");
        DBUtil.addRow("APFErrorRetryConditions", new JSONObject().put("ERROR_CONDITION_ID", 1).put("ERROR_CODE", 503));
        DBUtil.addRow("APFEntityActionRetryMapping", new JSONObject().put("APP_ENTITY_ACTION_ID", 501).put("ERROR_CONDITION_ID", 1).put("RULE_ID", ruleId));

        // A third event, stopped by its caller before its queued action runs.
        Long stoppedUrlId = (Long) DBUtil.addRow("APFAPIURLs", new JSONObject().put("APP_ID", appId).put("BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort())
                .put("URL_PATH", "/stopped").put("METHOD", "GET").put("IS_PAYLOAD_NEEDED", false).put("TIMEOUT_DURATION", 10)).get("URL_ID");
        // Action 502 gets a URL but no parser values row.
        DBUtil.addRow("APFEntityActions", new JSONObject().put("APP_ENTITY_ACTION_ID", 502).put("APP_ENTITY_ID", 55).put("ACTION_EXECUTION_ID", executionId));
        DBUtil.addRow("APFEntityActionsVsAPIURLs", new JSONObject().put("APP_ENTITY_ACTION_ID", 502).put("URL_ID", stoppedUrlId));
        DBUtil.addRow("APFEventsVsActions", new JSONObject().put("EVENT_ID", 11).put("APP_ENTITY_ACTION_ID", 502).put("PRIORITY", 1));

        // A fourth event takes a bulk payload in batches of two; only entries with a userId pass.
        Long bulkUrlId = (Long) DBUtil.addRow("APFAPIURLs", new JSONObject().put("APP_ID", appId).put("BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort())
                .put("URL_PATH", "/bulk").put("METHOD", "GET").put("IS_PAYLOAD_NEEDED", false).put("TIMEOUT_DURATION", 10)).get("URL_ID");
        // ACTION_BATCH_SIZE 2 splits event 12's bulk entries into batches of two.
        DBUtil.addRow("APFEntityActions", new JSONObject().put("APP_ENTITY_ACTION_ID", 503).put("APP_ENTITY_ID", 55).put("ACTION_EXECUTION_ID", executionId).put("ACTION_BATCH_SIZE", 2));
        DBUtil.addRow("APFEntityActionsVsAPIURLs", new JSONObject().put("APP_ENTITY_ACTION_ID", 503).put("URL_ID", bulkUrlId));
        DBUtil.addRow("APFActionParserValues", new JSONObject().put("APP_ENTITY_ACTION_ID", 503).put("RESULT_TYPE", "1000").put("CHECK_IS_SUCCESS", true));
        Long bulkMappingId = (Long) DBUtil.addRow("APFEventsVsActions", new JSONObject().put("EVENT_ID", 12).put("APP_ENTITY_ACTION_ID", 503).put("PRIORITY", 1).put("PARAMS_CRITERIA", "1")).get("MAPPING_ID");
        // Copies each entry's userId into the action input as USER_ID.
        DBUtil.addRow("APFEventsVsActionInputParams", new JSONObject().put("MAPPING_ID", bulkMappingId).put("PARAM_POSITION", 1).put("SOURCE_LOCATION", 1)
                .put("SOURCE_PARAM_NAME", "userId").put("DESTINATION_LOCATION", 1).put("DESTINATION_PARAM_NAME", "USER_ID"));
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void eventActionRunsThroughTheQueueAndCallsBack() throws Exception {
        // App 5, app configuration 50 and event 9, as stored in setUp, with no properties.
        APFEventBean event = new APFEventBean(5L, 50L, 9L, null, new Callback(), "SYNC");
        APFEventEngine.doPreProcess(event);
        // The test pre-processes first, then runs the first action tree cached for app 5 and event
        // 9.
        APFEventEngine.executeEventActions(APFEventsUtil.getActionsTreesFromCache(5L, 9L).get(0), event);

        // Waits up to 30 s, because the action runs on a scheduler thread.
        assertTrue(DONE.await(30, TimeUnit.SECONDS), "the event callback was not called");
        assertTrue(REQUESTS.contains("/users/7 Basic c3ZjOnB3"));
        // The host cleans up after the callback returns.
        for (int i = 0; i < 100 && !CLEANED.contains(event.getExecutableEventGroupId()); i++) {
            Thread.sleep(100);
        }
        assertTrue(CLEANED.contains(event.getExecutableEventGroupId()));

        // The callback's reference names the action groups whose results were stored.
        String actionGroupId = new JSONArray(APFCacheStorageUtil.get("sync-42")).getString(0);
        List<Object> keys = APFCacheStorageUtil.getList("apf-ds-" + actionGroupId);
        JSONObject stored = new JSONObject(APFCacheStorageUtil.get(keys.get(0).toString()));
        assertTrue(stored.getBoolean("IS_SUCCESS"));
        assertEquals("alice", stored.getJSONObject("RESULT").getString("name"));
        // Every queued batch is marked done (status 3).
        assertEquals(null, DBUtil.getFirstRow("APFActionQueue", new Criteria(Column.getColumn("APFActionQueue", "QUEUE_STATUS"), 3, 1)));
    }

    @Test
    void stopSignalStopsTheQueuedActionBeforeItRuns() throws Exception {
        APFEventBean event = new APFEventBean(5L, 50L, 11L, null, new StoppedCallback(), "SYNC");
        APFEventEngine.doPreProcess(event);
        // Added after pre-processing and before execution, so the queued action meets the signal
        // before it sends anything.
        APFAMCommonUtil.addStopSignal("sync-44");
        APFEventEngine.executeEventActions(APFEventsUtil.getActionsTreesFromCache(5L, 11L).get(0), event);

        // Polls up to about 10 s for a queue row with status 4 before asserting.
        Criteria stoppedQueue = new Criteria(Column.getColumn("APFActionQueue", "QUEUE_STATUS"), 4, 0);
        for (int i = 0; i < 100 && DBUtil.getFirstRow("APFActionQueue", stoppedQueue) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(DBUtil.getFirstRow("APFActionQueue", stoppedQueue) != null, "the queued action was not stopped");
        // The test expects an audit row with status 6, and no request to /stopped, so the action
        // never reached the server.
        assertEquals(6, DBUtil.getColumnValue("APFActionExecutionAudit", "EXECUTED_STATUS", new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTED_STATUS"), 6, 0)));
        assertTrue(REQUESTS.stream().noneMatch(request -> request.startsWith("/stopped")));
    }

    @Test
    void failingActionIsRetriedUntilTheRuleAllowsNoMoreAttempts() throws Exception {
        APFEventBean event = new APFEventBean(5L, 50L, 10L, null, new RetryCallback(), "SYNC");
        APFEventEngine.doPreProcess(event);
        APFEventEngine.executeEventActions(APFEventsUtil.getActionsTreesFromCache(5L, 10L).get(0), event);

        assertTrue(RETRIED.await(30, TimeUnit.SECONDS), "the event callback was not called");
        // The first run and two retries.
        assertEquals(3, REQUESTS.stream().filter(request -> request.startsWith("/down")).count());
        String actionGroupId = new JSONArray(APFCacheStorageUtil.get("sync-43")).getString(0);
        List<Object> keys = APFCacheStorageUtil.getList("apf-ds-" + actionGroupId);
        // Three attempts leave exactly one stored result.
        assertEquals(1, keys.size());
        JSONObject stored = new JSONObject(APFCacheStorageUtil.get(keys.get(0).toString()));
        // The stored result is that of a 503 answer, with IS_SUCCESS false.
        assertEquals(503, stored.getInt("CODE"));
        assertTrue(!stored.getBoolean("IS_SUCCESS"));
    }

    @Test
    void bulkEntriesLeftAfterAFullBatchAreQueuedWhenTheLastEntryFailsTheCriteria() throws Exception {
        ArrayList<HashMap<Object, Object>> bulk = new ArrayList<>();
        // The last entry has no userId, and its UNIQUE_IDENTIFIER is "unull" through string
        // concatenation with null.
        for (Object userId : new Object[] {1, 2, 3, null}) {
            HashMap<Object, Object> entry = new HashMap<>();
            entry.put("UNIQUE_IDENTIFIER", "u" + userId);
            if (userId != null) {
                entry.put("userId", userId);
            }
            bulk.add(entry);
        }
        HashMap<Object, Object> properties = new HashMap<>();
        properties.put("BULK", bulk);
        // The entries go in under BULK; with batch size 2, entries 1 and 2 fill a batch and the
        // rest are left over.
        APFEventBean event = new APFEventBean(5L, 50L, 12L, properties, new BulkCallback(), "SYNC");
        APFEventEngine.doPreProcess(event);
        APFEventEngine.executeEventActions(APFEventsUtil.getActionsTreesFromCache(5L, 12L).get(0), event);

        // Polls up to about 10 s for three /bulk requests, the same number as the entries that
        // have a userId.
        for (int i = 0; i < 100 && REQUESTS.stream().filter(request -> request.startsWith("/bulk")).count() < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, REQUESTS.stream().filter(request -> request.startsWith("/bulk")).count());
    }
}
