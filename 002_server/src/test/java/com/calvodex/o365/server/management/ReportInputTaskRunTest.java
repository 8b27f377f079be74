/*
 * Runs a management task end to end. It starts M365StandIn backed by a temporary tenants file,
 * registers an account with app credentials and collects the All Users report. It then builds a
 * task input from that report's data source, selects one user, queues the task, and checks the
 * per-object status, the stored passwords and a CSV export. Each stage hands an id to the next:
 * task id, value map id holding the new password, task input id, then execution id. Every wait is
 * a loop of at most 100 sleeps of 100 ms, about ten seconds.
 */
package com.calvodex.o365.server.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.m365.M365StandIn;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.templates.Template;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The REST password reset run on a user selected from the collected All Users report: the stand-in's user gets the new password. */
class ReportInputTaskRunTest {

    /**
     * JUnit creates and removes this directory for the test; it holds the tenants file that
     * M365StandIn keeps its data in, which is read back at the end.
     */
    @TempDir
    Path dir;

    @Test
    void resetsThePasswordOfTheSelectedReportUser() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:reportinputtask;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        Path tenants = dir.resolve("tenants.json");
        // Started on port 0, and the real port is read back through getPort() to build the base
        // URL.
        M365StandIn microsoft = M365StandIn.start(0, tenants.toFile());
        try {
            // Set before the report collection so the server's Microsoft calls go to the local
            // server.
            System.setProperty("o365.ms.url", "http://localhost:" + microsoft.getPort());
            DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, AZURE_AD_APP_STATUS, LICENSE_STATUS, TENANT_GUID) VALUES (17, 'contoso.onmicrosoft.com', 'SUCCESS', TRUE, '8a7c9b2e-1f3d-4c5a-9e6b-2d4f6a8c0e11')");
            DBUtil.executeQuery("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (17, '8a7c9b2e-0000-4000-8000-0000000000a2', 'Contoso-App-Secret-1')");
            Long admin = RoleHandler.getDefaultAdminUserId();
            ReportsJob collection = ReportHandler.executeReport(new JSONObject().put("O365_ACCOUNT_ID", 17L).put("USER_ID", admin).put("REPORT_ID", ReportHandler.getReportId("ALL_USERS")));
            // Waits up to 100 × 100 ms for the asynchronous collection; on timeout the loop just
            // ends and later assertions fail instead.
            for (int i = 0; i < 100 && !collection.isCompleted(); i++) {
                Thread.sleep(100);
            }

            // The REPORT data source's first configuration is reused as the task input's only
            // configuration below.
            Long taskId = TaskUtils.getTaskId("RESET_PASSWORD");
            JSONObject report = TaskUtils.getDataSourcesForTask(taskId, admin, 17L, HDTAuthHandler.getDefaultADSResourceBundle(admin))
                    .getJSONObject("DATA_SOURCE_CONFIGURATION").getJSONObject("REPORT").getJSONArray("CONFIGURATIONS").getJSONObject(0);
            // Stores the new password as a field value; the returned id is passed to the task
            // input, the execution row and the run.
            Long valueMapId = Template.addFieldValues(0L, new JSONArray().put(new JSONObject().put("PARAM_NAME", "Password").put("VALUE", "Reset#Pass42")), 17L);
            // DATA_SOURCE_TYPE 2 goes with the report configuration. The next query expects the
            // report's users to be listed in O365MgmtTaskInputVsObjs once this handler has
            // produced the input id.
            Long inputId = new InputHandlerImpl(new JSONObject().put("USER_ID", admin).put("O365_ACCOUNT_ID", 17L).put("TASK_ID", taskId).put("VALUE_MAP_ID", valueMapId)
                    .put("CONFIGURATIONS", new JSONArray().put(report)).put("DATA_SOURCE_TYPE", 2)).getTaskInputId();
            Object alice = values("SELECT OBJECT_GENERATION_ID FROM O365MgmtTaskInputVsObjs WHERE OBJECT_NAME = 'alice@contoso.com'").get(0);
            // DESELECT with one selected id narrows the run to that single object; the other
            // user's password must stay as stored, as the file check confirms.
            InputHandlerImpl.executeTaskWithSelectedObjects(new JSONObject().put("TASK_INPUT_ID", inputId).put("SELECT_ALL", "DESELECT").put("SELECTED_OBJECTS", new JSONArray().put(alice)));

            // The execution row is inserted directly with PROCESSED_INPUT status because the task
            // is queued by hand below rather than through a scheduler.
            DBUtil.executeQuery("INSERT INTO O365TaskExecutionDetails (TASK_ID, TASK_INPUT_ID, VALUE_MAP_ID, O365_ACCOUNT_ID, USER_ID, STATUS_CODE, GENERATION_TIME) VALUES ("
                    + taskId + ", " + inputId + ", " + valueMapId + ", 17, " + admin + ", " + TaskStatusHandler.PROCESSED_INPUT + ", CURRENT_TIMESTAMP)");
            // This database holds a single execution row, so the first row gives its id.
            Long executionId = (Long) values("SELECT TASK_EXECUTION_ID FROM O365TaskExecutionDetails").get(0);
            // The task map carries every id the run reads: operation details, execution, input,
            // account, user and value map.
            ManagementTask run = new ManagementTask(TaskUtils.getTask(taskId, admin).put("OPERATION_DETAILS", TaskUtils.getOperationDetailsForTask(taskId, 17L, admin))
                    .put("TASK_EXECUTION_ID", executionId).put("TASK_INPUT_ID", inputId).put("O365_ACCOUNT_ID", 17L).put("USER_ID", admin).put("VALUE_MAP_ID", valueMapId));
            ManagementThreadPool.addTaskToQueue(run);
            // Polls the job the task exposes, using the same bound as the collection wait.
            for (int i = 0; i < 100 && !run.managementJob.isCompleted(); i++) {
                Thread.sleep(100);
            }

            // values reads only the first row, so this checks the one stored object and its
            // success status code.
            assertEquals(Arrays.asList("alice@contoso.com", TaskStatus.getStatusCode(TaskStatus.SUCCESS)), values("SELECT OBJECT_NAME, STATUS_CODE FROM O365MgmtTaskInputVsObjs"));
            assertEquals(1L, run.managementJob.getSuccessCount());
            String stored = Files.readString(tenants);
            // Expects the new password to be present and the other user's original password still
            // there; the whole file content is the failure message.
            assertTrue(stored.contains("\"Reset#Pass42\"") && stored.contains("\"Bob#Pass1\""), stored);
            ByteArrayOutputStream csv = new ByteArrayOutputStream();
            ManagementExportHandler.exportRows(new JSONObject().put("TASK_EXECUTION_ID", executionId).put("TASK_INPUT_ID", inputId).put("USER_ID", admin)
                    .put("O365_ACCOUNT_ID", 17L).put("FILE_FORMAT", "csv"), response(csv));
            // Expects the CSV row to pair the object name with the new password and the success
            // status key.
            assertTrue(csv.toString().contains("alice@contoso.com,Reset#Pass42,o365.mgmt.status.success"), csv.toString());
        } finally {
            // Stopped in finally so the server's port is released even when an assertion fails.
            microsoft.stop();
        }
    }

    /** The web layer's response, here only its output stream. */
    private static HttpServletResponse response(ByteArrayOutputStream out) {
        // Copies each written byte into out. isReady always answers true, and the write listener
        // is ignored.
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        // A dynamic proxy answers getOutputStream with the stream above and returns null for every
        // other method, so only the output stream is usable.
        return (HttpServletResponse) Proxy.newProxyInstance(ReportInputTaskRunTest.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                (proxy, method, args) -> method.getName().equals("getOutputStream") ? stream : null);
    }

    /** The first row's values. */
    private static List<Object> values(String sql) throws Exception {
        // Each call opens its own connection, and try-with-resources closes the connection,
        // statement and result set.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            List<Object> row = new ArrayList<>();
            // An empty result gives an empty list, so callers doing get(0) expect at least one
            // row.
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
            }
            return row;
        }
    }
}
