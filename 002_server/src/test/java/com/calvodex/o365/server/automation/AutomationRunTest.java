package com.calvodex.o365.server.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.onpremise.scheduler.TaskEngine;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.management.TaskUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An automation of a shipped task on a CSV file runs its task on the file's objects once its schedule is due. */
class AutomationRunTest {

    @TempDir
    Path dir;

    @Test
    void dueAutomationRunsItsTaskThroughTheTaskEngine() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:automationrun;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("o365.scheduler.poll.seconds", "1");
        update("INSERT INTO O365AccountConfiguration (ACCOUNT_NAME, PASSWORD, AZURE_ENVIRONMENT, O365_ACCOUNT, LICENSE_STATUS) VALUES (?, ?, ?, ?, ?)",
                "admin@contoso.onmicrosoft.com", "Contoso#Admin1", "AzureCloud", "contoso.onmicrosoft.com", true);
        Long accountId = (Long) value("SELECT O365_ACCOUNT_ID FROM O365AccountConfiguration");
        update("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (?, ?, ?)", accountId, "app", "secret");
        Path csv = Files.writeString(dir.resolve("mailboxes.csv"), "Identity,CustomAttribute1\nalice@contoso.com,Sales\n");
        AutomationUtil.createAutomation(new JSONObject().put("AUTOMATION_NAME", "Nightly").put("AUTOMATION_TYPE", 1)
                .put("TASK_POLICY", TaskUtils.getTaskId("MAILBOX_CUSTOM_ATTRIBUTE")).put("O365_ACCOUNT_ID", accountId)
                .put("CREATED_BY", RoleHandler.getDefaultAdminUserId()).put("DATA_SOURCE_TYPE", 1).put("FILE_URL", csv.toString())
                .put("SCHEDULE_DETAILS", new JSONObject().put("SCHEDULE_FREQUENCY", "Daily").put("TIME_OF_DAY", 3L).put("MIN_OF_HOUR", 0L)));
        TaskEngine.start();
        try {
            for (int i = 0; i < 100 && value("SELECT SCHEDULE_TIME FROM Task_Input") == null; i++) {
                Thread.sleep(100);
            }
            update("UPDATE Task_Input SET SCHEDULE_TIME = ?", System.currentTimeMillis() - 1000);
            for (int i = 0; i < 150 && !"COMPLETED_ERROR".equals(value("SELECT STATUS FROM O365AutomationHistory")); i++) {
                Thread.sleep(100);
            }
            assertEquals("COMPLETED_ERROR", value("SELECT STATUS FROM O365AutomationHistory"));
            assertEquals("alice@contoso.com", value("SELECT OBJECT_NAME FROM O365MgmtTaskInputVsObjs o JOIN O365AutomationHistory h ON h.TASK_INPUT_ID = o.TASK_INPUT_ID"));
        } finally {
            TaskEngine.stop();
        }
    }

    private static void update(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            RelationalAPI.executeUpdate(c, sql, Arrays.asList(values));
        }
    }

    private static Object value(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
