/*
 * Tests TPDataBaseReader, which turns an application's records into objects whose keys follow the
 * ATTRIBUTES mapping in the APP_INTEGRATION options file, such as requester_email read as USER.
 * The first test registers an enabled SERVICEDESK app whose DATA_URL points at a local HTTP server
 * and links it to an automation created an hour ago. It then builds the reader through
 * TPDataBaseConfigImpl.getDataReader, which fetches the records. The second test skips the fetch
 * and fills the cache buckets the reader reads. Both point server.home at a new temporary folder,
 * write the options file and delete what they created in finally.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A never collected source reads the records that the application's endpoint answers for the window since the automation was created. */
class TPDataBaseReaderTest {

    @Test
    void recordsOfTheAppEndpointAreReadThroughTheReader() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:tpdatabase;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("server.home", Files.createTempDirectory("o365home").toString());
        File config = new File(CustomOptionsHandler.CustomOptionFiles.APP_INTEGRATION.getCustomizableFilePath());
        // the install folder the product took when it first read its options (another test may have loaded them before)
        File home = config.getParentFile().getParentFile();
        // Records whether this test created the folder, so cleanup deletes it only then and leaves
        // a folder another test created.
        boolean made = !home.exists();
        config.getParentFile().mkdirs();
        // For the DISABLE_USER task, the record key requester_email becomes the output key USER.
        Files.writeString(config.toPath(), "{\"SERVICEDESK\":{\"DISABLE_USER\":{\"ATTRIBUTES\":{\"USER\":\"requester_email\"}}}}");
        // Port 0 picks a free loopback port; /records answers two records only when the query asks
        // for TASK_NAME=DISABLE_USER and an empty array otherwise, so the reader must send the
        // task's name to get any records.
        HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        app.createContext("/records", exchange -> {
            byte[] body = (exchange.getRequestURI().getQuery().contains("TASK_NAME=DISABLE_USER")
                    ? "[{\"requester_email\":\"ann@contoso.com\"},{\"requester_email\":\"bob@contoso.com\"}]" : "[]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        app.start();
        try {
            DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (3, 'contoso.onmicrosoft.com', TRUE)");
            DBUtil.executeQuery("INSERT INTO APFApplications (APP_ID, APP_NAME) VALUES (1, 'SERVICEDESK')");
            DBUtil.executeQuery("INSERT INTO APFAppConfig (APP_CONFIG_ID, APP_ID, IS_ENABLED) VALUES (1, 1, TRUE)");
            // DATA_URL is built from the server's actual port.
            DBUtil.executeQuery("INSERT INTO APFAppConfigParams (APP_CONFIG_ID, PARAM_NAME, PARAM_VALUE) VALUES (1, 'DATA_URL', 'http://127.0.0.1:" + app.getAddress().getPort() + "/records')");
            // Data source config 905 names TPDataBaseConfigImpl as its handler and is linked both
            // to app config 1 and to automation 9.
            DBUtil.executeQuery("INSERT INTO O365DataSourceConfig (DATA_SOURCE_CONFIG_ID, HANDLER_CLASS) VALUES (905, '" + TPDataBaseConfigImpl.class.getName() + "')");
            DBUtil.executeQuery("INSERT INTO O365AppDataSource (APP_CONFIG_ID, DATA_SOURCE_CONFIG_ID) VALUES (1, 905)");
            // CREATED_ON one hour (3600000 ms) back starts the window that this never collected
            // source asks for.
            DBUtil.executeQuery("INSERT INTO O365Automations (AUTOMATION_ID, O365_ACCOUNT_ID, CREATED_ON) VALUES (9, 3, '" + new Timestamp(System.currentTimeMillis() - 3600000L) + "')");
            DBUtil.executeQuery("INSERT INTO O365AutomationVsDatasource (AUTOMATION_ID, DATA_SOURCE_CONFIG_ID) VALUES (9, 905)");
            // Task 904 is named DISABLE_USER, so the id in TASKS leads to both the mapping entry
            // and the name sent in the query.
            DBUtil.executeQuery("INSERT INTO O365MgmtTasks (TASK_ID, TASK_NAME) VALUES (904, 'DISABLE_USER')");

            // The cast selects put(String, Object), so the list itself is stored instead of the
            // JSONArray copy that the Collection overload makes.
            List<Long> tasks = new ArrayList<>(List.of(904L));
            TPDataBaseReader reader = new TPDataBaseConfigImpl().getDataReader(new JSONObject().put("TASKS", (Object) tasks).put("AUTOMATION_ID", 9L));

            assertTrue(reader.hasNext());
            JSONObject first = reader.next();
            assertEquals("ann@contoso.com", first.getString("USER"));
            // Each record carries APP_DETAILS naming the app config it came from.
            assertEquals(1L, first.getJSONObject("APP_DETAILS").getLong("APP_CONFIG_ID"));
            assertEquals("bob@contoso.com", reader.next().getString("USER"));
            // Two records, then the reader is exhausted.
            assertFalse(reader.hasNext());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            app.stop(0);
            config.delete();
            if (made) {
                FileUtils.deleteDirectory(home);
            }
        }
    }

    @Test
    void commonAttributesOfTheAppAreReadWithTheTasksOwn() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:tpcommon;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("server.home", Files.createTempDirectory("o365home").toString());
        File config = new File(CustomOptionsHandler.CustomOptionFiles.APP_INTEGRATION.getCustomizableFilePath());
        File home = config.getParentFile().getParentFile();
        boolean made = !home.exists();
        config.getParentFile().mkdirs();
        // COMMON_TASK maps id to TICKET, and the expected record has it together with
        // DISABLE_USER's own USER key.
        Files.writeString(config.toPath(), "{\"SERVICEDESK\":{\"COMMON_TASK\":{\"ATTRIBUTES\":{\"TICKET\":\"id\"}},\"DISABLE_USER\":{\"ATTRIBUTES\":{\"USER\":\"requester_email\"}}}}");
        try {
            DBUtil.executeQuery("INSERT INTO APFApplications (APP_ID, APP_NAME) VALUES (1, 'SERVICEDESK')");
            DBUtil.executeQuery("INSERT INTO APFAppConfig (APP_CONFIG_ID, APP_ID, IS_ENABLED) VALUES (1, 1, TRUE)");
            // one collected bucket, as ApplicationUtil.collectData stores it
            APFCacheStorageUtil.putList("apf-ds-1-common", List.of("1-common-0"));
            // The bucket holds a stored response; its RESULT array carries the records, here one
            // record with both mapped source keys.
            APFCacheStorageUtil.put("1-common-0", "{\"IS_SUCCESS\":true,\"CODE\":200,\"RESULT\":[{\"id\":\"77\",\"requester_email\":\"ann@contoso.com\"}]}");

            // The reader is built directly over one entry whose bucket id 1-common, with the
            // apf-ds- prefix, is the list key stored above; DISABLE_USER selects the mapping.
            TPDataBaseReader reader = new TPDataBaseReader(new JSONArray("[{\"BUCKET_IDS\":[\"1-common\"],\"TICKET_ID\":\"1-common\"}]"), "DISABLE_USER", 1L);

            assertTrue(reader.hasNext());
            JSONObject record = reader.next();
            assertEquals("ann@contoso.com", record.getString("USER"));
            assertEquals("77", record.getString("TICKET"));
        } finally {
            config.delete();
            if (made) {
                FileUtils.deleteDirectory(home);
            }
        }
    }
}
