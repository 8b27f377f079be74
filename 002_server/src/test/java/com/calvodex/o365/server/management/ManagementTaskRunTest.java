/*
 * Integration tests that run against a fresh named in-memory database for each test, chosen by
 * setting the o365.db.url property before any data access in that test. Each test seeds rows with
 * the update helper and builds inputs through Template and InputHandlerImpl. It then reads stored
 * rows back with the query helper, which returns only the first row's column values in select
 * order. The cmdlet test also queues a ManagementTask on ManagementThreadPool and polls until the
 * job has finished and its object row shows failure, since that work runs on another thread.
 */
package com.calvodex.o365.server.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.templates.Template;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A shipped cmdlet task run on a UI input: each object ends with the PowerShell stand-in's "not installed" error. */
class ManagementTaskRunTest {

    @Test
    void cmdletTaskEndsEachObjectWithTheNotInstalledError() throws Exception {
        // Each test uses its own database name, so rows from other tests never show up here;
        // DB_CLOSE_DELAY=-1 keeps the database alive between the separate connections that the
        // helpers open and close.
        System.setProperty("o365.db.url", "jdbc:h2:mem:mgmttaskrun;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        Long admin = RoleHandler.getDefaultAdminUserId();
        update("INSERT INTO O365AccountConfiguration (ACCOUNT_NAME, PASSWORD, AZURE_ENVIRONMENT, O365_ACCOUNT, LICENSE_STATUS) VALUES (?, ?, ?, ?, ?)",
                "admin@contoso.onmicrosoft.com", "Contoso#Admin1", "AzureCloud", "contoso.onmicrosoft.com", true);
        // The query helper returns the first row, so this read relies on the table holding only
        // the account just inserted.
        Long accountId = (Long) query("SELECT O365_ACCOUNT_ID FROM O365AccountConfiguration").get(0);
        // Gives the account a REST API details row keyed by the id just read.
        update("INSERT INTO O365RestAPIDetails (O365_ACCOUNT_ID, APPLICATION_ID, APPLICATION_SECRET) VALUES (?, ?, ?)", accountId, "app", "secret");
        Long taskId = TaskUtils.getTaskId("MAILBOX_CUSTOM_ATTRIBUTE");
        // Stores Identity and CustomAttribute1 as field values under template id 0 for this
        // account; the returned value map id ties the input, the execution row and the task JSON
        // together below.
        Long valueMapId = Template.addFieldValues(0L, new JSONArray().put(new JSONObject().put("PARAM_NAME", "Identity").put("VALUE", "alice@contoso.com"))
                .put(new JSONObject().put("PARAM_NAME", "CustomAttribute1").put("VALUE", "Sales")), accountId);
        // Creating the handler records the task input; getTaskInputId yields the id whose object
        // rows are checked at the end.
        Long inputId = new InputHandlerImpl(new JSONObject().put("USER_ID", admin).put("O365_ACCOUNT_ID", accountId).put("TASK_ID", taskId)
                .put("VALUE_MAP_ID", valueMapId)).getTaskInputId();
        // The execution row starts at PROCESSED_INPUT, and its generated TASK_EXECUTION_ID is read
        // back into the task JSON next.
        update("INSERT INTO O365TaskExecutionDetails (TASK_ID, TASK_INPUT_ID, VALUE_MAP_ID, O365_ACCOUNT_ID, USER_ID, STATUS_CODE) VALUES (?, ?, ?, ?, ?, ?)",
                taskId, inputId, valueMapId, accountId, admin, TaskStatusHandler.PROCESSED_INPUT);
        // Assembles the JSON that ManagementTask is built from: the task definition plus its
        // operation details and the ids of the execution, input, account, user and value map.
        JSONObject task = TaskUtils.getTask(taskId, admin).put("OPERATION_DETAILS", TaskUtils.getOperationDetailsForTask(taskId, accountId, admin))
                .put("TASK_EXECUTION_ID", query("SELECT TASK_EXECUTION_ID FROM O365TaskExecutionDetails").get(0)).put("TASK_INPUT_ID", inputId)
                .put("O365_ACCOUNT_ID", accountId).put("USER_ID", admin).put("VALUE_MAP_ID", valueMapId);
        ManagementTask run = new ManagementTask(task);
        // Queuing hands the run to the pool, so it is asynchronous and the test must poll for its
        // outcome.
        ManagementThreadPool.addTaskToQueue(run);
        // the job completes before its failed objects are marked
        for (int i = 0; i < 100 && !(run.managementJob.isCompleted()
                && query("SELECT STATUS_CODE FROM O365MgmtTaskInputVsObjs WHERE TASK_INPUT_ID = " + inputId).contains(TaskStatus.getStatusCode(TaskStatus.FAILURE))); i++) {
            // At most 100 waits of 100 ms, about ten seconds; if the condition never holds, the
            // loop just ends and the assertions below report the failure.
            Thread.sleep(100);
        }
        assertTrue(run.managementJob.isHasError());
        // The object row holds the Identity value and the failure status code, compared in select
        // order.
        assertEquals(Arrays.asList("alice@contoso.com", TaskStatus.getStatusCode(TaskStatus.FAILURE)),
                query("SELECT OBJECT_NAME, STATUS_CODE FROM O365MgmtTaskInputVsObjs WHERE TASK_INPUT_ID = " + inputId));
        // The STATUS column of the first object row carries the error message text.
        assertTrue(String.valueOf(query("SELECT STATUS FROM O365MgmtTaskInputVsObjs").get(0)).contains("No PowerShell host"));
    }

    @Test
    void theManagedObjectCheckKeepsALicenceExceededObjectRefused() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:mgmtmanagedcheck;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        Long admin = RoleHandler.getDefaultAdminUserId();
        // This account has no credentials; only its licence status is set.
        update("INSERT INTO O365AccountConfiguration (O365_ACCOUNT, LICENSE_STATUS) VALUES (?, ?)", "contoso.onmicrosoft.com", true);
        Long accountId = (Long) query("SELECT O365_ACCOUNT_ID FROM O365AccountConfiguration").get(0);
        Long taskId = TaskUtils.getTaskId("MAILBOX_CUSTOM_ATTRIBUTE");
        Long valueMapId = Template.addFieldValues(0L, new JSONArray().put(new JSONObject().put("PARAM_NAME", "Identity").put("VALUE", "alice@contoso.com")), accountId);
        JSONObject request = new JSONObject().put("USER_ID", admin).put("O365_ACCOUNT_ID", accountId).put("TASK_ID", taskId).put("VALUE_MAP_ID", valueMapId);
        // Building the handler is enough to write the object rows for the input.
        InputHandlerImpl input = new InputHandlerImpl(request);
        // the free edition allows no object of a UI input
        List<Object> refused = Arrays.asList(true, "o365.mgmt.input.common.cant_perform_op_license_exceeded");
        // The expected pair is HAS_ERROR true and the licence-exceeded message key, in select
        // order.
        assertEquals(refused, query("SELECT HAS_ERROR, STATUS FROM O365MgmtTaskInputVsObjs WHERE TASK_INPUT_ID = " + input.getTaskInputId()));
        // Running the managed object check again on the same request must leave the refusal in
        // place; the second assertion checks that the row is unchanged.
        input.updateManagedObj(request);
        assertEquals(refused, query("SELECT HAS_ERROR, STATUS FROM O365MgmtTaskInputVsObjs WHERE TASK_INPUT_ID = " + input.getTaskInputId()));
    }

    @Test
    void findsAGroupByItsDisplayNameOrEmailAddress() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:mgmtgrouplookup;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // A group of account 5 with both a display name and an email address; the loop tries each
        // of them as the identity.
        update("INSERT INTO O365Groups (GROUP_ID, O365_ACCOUNT_ID, DISPLAY_NAME, EMAIL_ADDRESS) VALUES (?, ?, ?, ?)", "g-1", 5L, "Sales", "sales@contoso.com");
        for (String identity : new String[]{"Sales", "sales@contoso.com"}) {
            JSONObject group = TaskUtils.getOffice365ObjectDetail(new JSONObject().put("OBJECT_TYPE", "GROUP").put("IDENTITY", identity).put("IDENTITY_ATTRIBUTE", "Identity"), 5L);
            // The identity is passed as the assertion message, so a failure names the lookup that
            // missed; a null result is compared as null instead of being dereferenced.
            assertEquals("g-1", group == null ? null : group.optString("GROUP_ID"), identity);
        }
    }

    @Test
    void templateRulesAreCheckedAndOneThatCannotBeRefusesTheInput() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:mgmttemplaterule;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        update("INSERT INTO O365AccountConfiguration (O365_ACCOUNT, LICENSE_STATUS) VALUES (?, ?)", "contoso.onmicrosoft.com", true);
        Long accountId = (Long) query("SELECT O365_ACCOUNT_ID FROM O365AccountConfiguration").get(0);
        Long valueMapId = Template.addFieldValues(0L, new JSONArray().put(new JSONObject().put("PARAM_NAME", "Identity").put("VALUE", "alice@contoso.com"))
                .put(new JSONObject().put("PARAM_NAME", "CustomAttribute1").put("VALUE", "5")), accountId);
        JSONObject request = new JSONObject().put("USER_ID", RoleHandler.getDefaultAdminUserId()).put("O365_ACCOUNT_ID", accountId)
                .put("TASK_ID", TaskUtils.getTaskId("MAILBOX_CUSTOM_ATTRIBUTE")).put("VALUE_MAP_ID", valueMapId);
        // A BETWEEN rule with bounds 1 and 10 on CustomAttribute1 for template 0; the stored value
        // 5 satisfies it, so the next handler is built without throwing.
        update("INSERT INTO O365MgmtTemplateVsRules (TEMPLATE_ID, RULE_ID) VALUES (?, ?)", 0L, rule("CustomAttribute1", Operator.BETWEEN, new JSONArray().put("1").put("10")));
        // A copy of the request is passed, so the request object used in the refused case below
        // stays exactly as built.
        new InputHandlerImpl(new JSONObject(request.toString()));
        // a number rule on a text value
        update("INSERT INTO O365MgmtTemplateVsRules (TEMPLATE_ID, RULE_ID) VALUES (?, ?)", 0L, rule("Identity", Operator.GREATER_THAN, "3"));
        // With a second rule comparing the Identity text value as a number, building a handler for
        // the same request throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new InputHandlerImpl(request));
    }

    @Test
    void aTemplateUpdateWithAnUnknownFieldKeepsTheStoredValues() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:mgmttemplateupdate;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // Stores a single Identity value under template 0 for account 5.
        Long valueMapId = Template.addFieldValues(0L, new JSONArray().put(new JSONObject().put("PARAM_NAME", "Identity").put("VALUE", "alice@contoso.com")), 5L);
        // Nickname is not among the stored fields, so the update throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Template.updateFieldValues(0L, valueMapId, new JSONArray().put(new JSONObject().put("PARAM_NAME", "Nickname").put("VALUE", "Al"))));
        // The earlier value survives the failed update.
        assertEquals("alice@contoso.com", Template.getFieldValues(valueMapId).getJSONObject(0).getString("VALUE"));
    }

    /** Stores a rule of one condition on the input parameter, in the filter form; its id. */
    private static Object rule(String param, Operator operator, Object value) throws Exception {
        // updateFilterToRuleDO turns the named one-condition filter into rule rows; adding them to
        // persistence returns the stored data, whose first O365Rules row holds the generated
        // RULE_ID.
        return CommonUtil.getPersistence().add(RuleUtil.updateFilterToRuleDO(new JSONObject().put("NAME", param), new JSONArray().put(new JSONObject()
                .put("COLUMN_NAME", param).put("QUERY_CONSTANT", operator.getOperator()).put("FILTER_VALUE", value)), null)).getFirstRow("O365Rules").get("RULE_ID");
    }

    private static void update(String sql, Object... values) throws Exception {
        // Each call opens and closes its own connection, and the values bind to the ? placeholders
        // in order.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            RelationalAPI.executeUpdate(c, sql, Arrays.asList(values));
        }
    }

    /** The first row's values. */
    private static List<Object> query(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            // next is called once and its result is not checked; with no rows, the column reads
            // below fail instead of returning an empty list.
            rs.next();
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                // JDBC columns are numbered from 1, hence i + 1.
                row[i] = rs.getObject(i + 1);
            }
            return Arrays.asList(row);
        }
    }
}
