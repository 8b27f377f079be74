/*
 * Runs the automation engine end to end against an in-memory H2 database. Each test inserts an
 * account and creates an automation through AutomationUtil with a daily schedule, then calls
 * runWhenDue. runWhenDue starts TaskEngine, moves the stored Task_Input schedule time into the
 * past and polls O365AutomationHistory until the expected status appears. The first test feeds a
 * CSV file and checks which object was recorded for the history's task input. The second collects
 * the ALL_USERS report from a local HTTP service and checks the flow execution and the group
 * membership the flow changed. The third inserts its account without REST API details and expects
 * an error status.
 */
package com.calvodex.o365.server.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.m365.M365StandIn;
import com.calvodex.ads.fw.onpremise.scheduler.TaskEngine;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An automation of a shipped task on a CSV file runs its task on the file's objects once its schedule is due; one of a
 * policy on the collected All Users report runs the policy's flow, recorded as a flow execution, on the report's users.
 */
class AutomationRunTest {

    @TempDir
    Path dir;

    @Test
    void dueAutomationRunsItsTaskThroughTheTaskEngine() throws Exception {
        // Each test names its own in-memory database, and DB_CLOSE_DELAY=-1 keeps it alive between
        // the separate connections that update and value open. PostgreSQL mode with
        // case-insensitive identifiers lets mixed-case names such as O365AccountConfiguration
        // match.
        System.setProperty("o365.db.url", "jdbc:h2:mem:automationrun;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // A one second scheduler poll means a due schedule is picked up well inside the waits of
        // runWhenDue, which last at most 10 s (100 × 100 ms) and 15 s (150 × 100 ms).
        System.setProperty("o365.scheduler.poll.seconds", "1");
        update("INSERT INTO O365AccountConfiguration (ACCOUNT_NAME, PASSWORD, AZURE_ENVIRONMENT, O365_ACCOUNT, LICENSE_STATUS) VALUES (?, ?, ?, ?, ?)",
                "admin@contoso.onmicrosoft.com", "Contoso#Admin1", "AzureCloud", "contoso.onmicrosoft.com", true);
        // The id is generated by the insert, so it is read back instead of given; the query takes
        // the first row, and this database holds just one account.
        Long accountId = (Long) value("SELECT O365_ACCOUNT_ID FROM O365AccountConfiguration");
        update("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (?, ?, ?)", accountId, "app", "secret");
        // A header row and one data row, so the Identity value of that single row is the only
        // object the task can receive.
        Path csv = Files.writeString(dir.resolve("mailboxes.csv"), "Identity,CustomAttribute1\nalice@contoso.com,Sales\n");
        // Type 1 with data source type 1 pairs a shipped task id with a file path; the daily 3:00
        // time is never waited for, because runWhenDue rewrites the stored schedule time.
        AutomationUtil.createAutomation(new JSONObject().put("AUTOMATION_NAME", "Nightly").put("AUTOMATION_TYPE", 1)
                .put("TASK_POLICY", TaskUtils.getTaskId("MAILBOX_CUSTOM_ATTRIBUTE")).put("O365_ACCOUNT_ID", accountId)
                .put("CREATED_BY", RoleHandler.getDefaultAdminUserId()).put("DATA_SOURCE_TYPE", 1).put("FILE_URL", csv.toString())
                .put("SCHEDULE_DETAILS", new JSONObject().put("SCHEDULE_FREQUENCY", "Daily").put("TIME_OF_DAY", 3L).put("MIN_OF_HOUR", 0L)));
        // The run is expected to end in COMPLETED_ERROR; what matters here is that the task still
        // received the CSV's object.
        runWhenDue("COMPLETED_ERROR");
        // The join keeps only objects of the task input the history row points to.
        assertEquals("alice@contoso.com", value("SELECT OBJECT_NAME FROM O365MgmtTaskInputVsObjs o JOIN O365AutomationHistory h ON h.TASK_INPUT_ID = o.TASK_INPUT_ID"));
    }

    @Test
    void duePolicyAutomationOnTheAllUsersReportRunsItsFlow() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:automationpolicy;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("o365.scheduler.poll.seconds", "1");
        Path tenants = dir.resolve("tenants.json");
        // Port 0 asks for a free port, read back through getPort; the service keeps its tenant
        // data in tenants.json, which the test reads after the run to see what the flow changed.
        M365StandIn microsoft = M365StandIn.start(0, tenants.toFile());
        // Points the product's remote calls at the local service on its chosen port.
        System.setProperty("o365.ms.url", "http://localhost:" + microsoft.getPort());
        // A fixed account id 30, so the report, policy and automation below can all name it.
        update("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, AZURE_AD_APP_STATUS, LICENSE_STATUS, TENANT_GUID) VALUES (?, ?, ?, ?, ?)",
                30L, "contoso.onmicrosoft.com", "SUCCESS", true, "8a7c9b2e-1f3d-4c5a-9e6b-2d4f6a8c0e11");
        update("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (?, ?, ?)", 30L, "8a7c9b2e-0000-4000-8000-0000000000a2", "Contoso-App-Secret-1");
        Long admin = RoleHandler.getDefaultAdminUserId();
        // Collecting ALL_USERS first gives the report-based automation users to act on; the job
        // runs on its own, so the loop waits up to 10 s for isCompleted.
        ReportsJob collection = ReportHandler.executeReport(new JSONObject().put("O365_ACCOUNT_ID", 30L).put("USER_ID", admin).put("REPORT_ID", ReportHandler.getReportId("ALL_USERS")));
        for (int i = 0; i < 100 && !collection.isCompleted(); i++) {
            Thread.sleep(100);
        }
        // The flow holds one object of type 1 naming the REMOVE_USER_FROM_SEC_GROUPS task with
        // empty data.
        JSONObject policy = new JSONObject().put("O365_ACCOUNT_ID", "30").put("FLOW", new JSONObject().put("FLOW_NAME", "Leavers").put("FLOW_OBJECTS", new JSONArray().put(
                new JSONObject().put("FLOW_OBJECT_TYPE", 1).put("TASK_ID", TaskUtils.getTaskId("REMOVE_USER_FROM_SEC_GROUPS")).put("DATA", new JSONObject()))));
        // createAutomationPolicy writes the new FLOW_ID back into this object, which the flow
        // execution check reads later; JSONObject.get would throw if the key were missing.
        AutomationUtil.createAutomationPolicy(policy);
        AutomationUtil.createAutomation(new JSONObject().put("AUTOMATION_NAME", "Leavers").put("AUTOMATION_TYPE", 2)
                .put("TASK_POLICY", value("SELECT AUTOMATION_POLICY_ID FROM O365AutomationPolicies")).put("O365_ACCOUNT_ID", 30L)
                .put("CREATED_BY", admin).put("DATA_SOURCE_TYPE", 2).put("REPORT_ID", ReportHandler.getReportId("ALL_USERS"))
                .put("SCHEDULE_DETAILS", new JSONObject().put("SCHEDULE_FREQUENCY", "Daily").put("TIME_OF_DAY", 3L).put("MIN_OF_HOUR", 0L)));
        try {
            runWhenDue("COMPLETED");
            // The history's FLOW_EXECUTION_ID must equal the execution stored for this flow, so
            // the run is shown to have gone through the flow.
            assertEquals(value("SELECT FLOW_EXECUTION_ID FROM ADSFlowExecutionDetails WHERE FLOW_ID = " + policy.get("FLOW_ID")), value("SELECT FLOW_EXECUTION_ID FROM O365AutomationHistory"));
            // Reads the second group of the first tenant from the service's saved file after the
            // run; only the device member left means the report's users were removed.
            JSONObject itSecurity = new JSONObject(Files.readString(tenants)).getJSONArray("tenants").getJSONObject(0).getJSONObject("resources").getJSONArray("groups").getJSONObject(1);
            assertEquals("[\"c0a80106-0000-4000-8000-000000000001\"]", itSecurity.getJSONArray("members").toString(), "the device stays, the users leave");
        } finally {
            // Stopped in finally so the server's port is released even when an assertion fails.
            microsoft.stop();
        }
    }

    @Test
    void duePolicyAutomationWhoseTaskCannotStartEndsWithItsError() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:automationpolicyerror;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("o365.scheduler.poll.seconds", "1");
        // Unlike the other tests, this account gets no O365RestAPIDetails row, and the run is
        // expected to end in COMPLETED_ERROR.
        update("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (31, 'contoso.onmicrosoft.com', TRUE)");
        JSONObject policy = new JSONObject().put("O365_ACCOUNT_ID", "31").put("FLOW", new JSONObject().put("FLOW_NAME", "Movers").put("FLOW_OBJECTS", new JSONArray().put(
                new JSONObject().put("FLOW_OBJECT_TYPE", 1).put("TASK_ID", TaskUtils.getTaskId("USER_DEPARTMENT")).put("DATA", new JSONObject()))));
        AutomationUtil.createAutomationPolicy(policy);
        AutomationUtil.createAutomation(new JSONObject().put("AUTOMATION_NAME", "Movers").put("AUTOMATION_TYPE", 2)
                .put("TASK_POLICY", value("SELECT AUTOMATION_POLICY_ID FROM O365AutomationPolicies")).put("O365_ACCOUNT_ID", 31L)
                .put("CREATED_BY", RoleHandler.getDefaultAdminUserId()).put("DATA_SOURCE_TYPE", 2).put("REPORT_ID", ReportHandler.getReportId("ALL_USERS"))
                .put("SCHEDULE_DETAILS", new JSONObject().put("SCHEDULE_FREQUENCY", "Daily").put("TIME_OF_DAY", 3L).put("MIN_OF_HOUR", 0L)));
        runWhenDue("COMPLETED_ERROR");
    }

    /** The task engine runs the automation's schedule, made due, until its history has the status. */
    private static void runWhenDue(String status) throws Exception {
        TaskEngine.start();
        try {
            // Waits up to 10 s for a Task_Input row with a schedule time; value returns null while
            // no such row or time exists.
            for (int i = 0; i < 100 && value("SELECT SCHEDULE_TIME FROM Task_Input") == null; i++) {
                Thread.sleep(100);
            }
            // One second in the past makes the schedule due on the next poll; the UPDATE has no
            // WHERE, so it changes every Task_Input row, and here there is one.
            update("UPDATE Task_Input SET SCHEDULE_TIME = ?", System.currentTimeMillis() - 1000);
            // Polls up to 15 s; the assertion repeats the query, so a timeout fails showing the
            // status actually stored, or null if none.
            for (int i = 0; i < 150 && !status.equals(value("SELECT STATUS FROM O365AutomationHistory")); i++) {
                Thread.sleep(100);
            }
            assertEquals(status, value("SELECT STATUS FROM O365AutomationHistory"));
        } finally {
            // Stopped in finally so a failed wait does not leave the engine running after the
            // test.
            TaskEngine.stop();
        }
    }

    /**
     * Runs one statement on its own connection, closed by try-with-resources; the values bind in
     * order to the ? marks.
     */
    private static void update(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            RelationalAPI.executeUpdate(c, sql, Arrays.asList(values));
        }
    }

    /**
     * Returns the first column of the first row, or null when no row matches; the waiting loops
     * treat null as not written yet.
     */
    private static Object value(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
