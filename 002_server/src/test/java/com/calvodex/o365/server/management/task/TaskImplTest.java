/*
 * Unit tests that build a TaskImpl from OperationImpl instances, each holding SetDisplayName
 * steps, and run it on a JSON input whose INPUT_ROW carries a DisplayName. Each step records the
 * name it receives and reports success or failure. executeOperation returns a Hashtable, and the
 * tests check its STATUS, JOB_ERROR and SUB_OPERATION_DETAILS entries. Together the tests show
 * three things: operations run in the order they were added, a failed operation marked
 * break-on-failure stops the ones after it, and a throwing step turns its operation into a partial
 * success.
 */
package com.calvodex.o365.server.management.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.OperationImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A management task run on one object: its operations in order, as OperationImpl runs their steps. */
class TaskImplTest {

    /** A step that sets DisplayName, and fails for a display name of "bad". */
    static class SetDisplayName extends SubOperationImpl {
        /**
         * Every DisplayName this step was run with, in order; an empty list shows that the step
         * never ran.
         */
        final List<String> seen = new ArrayList<>();

        /**
         * Declares a single NCHAR parameter named DisplayName as the step's whole parameter list.
         */
        SetDisplayName(Long id) {
            super(id);
            Parameter param = new Parameter();
            param.setName("DisplayName");
            param.setDataType(ColumnDataType.NCHAR);
            List<Parameter> params = new ArrayList<>();
            params.add(param);
            setParameterList(params);
        }

        @Override
        public JSONObject executeOperationWithOutValidation(JSONObject input, JSONObject result) {
            seen.add(input.getString("DisplayName"));
            // Only the exact value "bad" fails; any other name, including an empty one, succeeds.
            boolean ok = !"bad".equals(input.getString("DisplayName"));
            updateResult(result, ok ? "o365.mgmt.common.success" : "o365.mgmt.error_msg.invalid_value", ok ? TaskStatus.SUCCESS : TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
            return result;
        }
    }

    /**
     * The mandatory flag becomes the operation's break-on-failure setting, while the step passed
     * in is always set to break on failure.
     */
    private static OperationImpl operation(long id, String name, boolean mandatory, SubOperationImpl step) {
        OperationImpl operation = new OperationImpl(id);
        operation.setOperationName(name);
        operation.setOperationTitle(name);
        operation.setOperationCategory("USER");
        operation.setBreakOnFailure(mandatory);
        operation.setDelayOperation(false);
        step.setBreakOnFailure(true);
        operation.addExecutor(step);
        return operation;
    }

    private static JSONObject input(String displayName) {
        return new JSONObject().put("INPUT_ROW", new JSONObject().put("DisplayName", displayName));
    }

    @Test
    void runsEveryOperationAndSumsUpTheirStatus() {
        SetDisplayName first = new SetDisplayName(1L), second = new SetDisplayName(2L);
        TaskImpl task = new TaskImpl(10L, 1L, 100L, null);
        task.addOperation(operation(1L, "MODIFY_USER", true, first));
        task.addOperation(operation(2L, "MODIFY_MAILBOX", false, second));
        Hashtable result = task.executeOperation(input("Ann"));
        assertEquals(TaskStatus.getStatusCode(TaskStatus.SUCCESS), result.get("STATUS"));
        assertFalse((Boolean) result.get("JOB_ERROR"));
        // There is one detail entry per operation, since both of them ran.
        assertEquals(2, ((JSONArray) result.get("SUB_OPERATION_DETAILS")).length());
        // The second, non-mandatory operation received the same input row as the first.
        assertEquals(List.of("Ann"), second.seen);
    }

    @Test
    void aFailedMandatoryOperationStopsTheTask() {
        SetDisplayName first = new SetDisplayName(1L), second = new SetDisplayName(2L);
        TaskImpl task = new TaskImpl(10L, 1L, 100L, null);
        task.addOperation(operation(1L, "MODIFY_USER", true, first));
        task.addOperation(operation(2L, "MODIFY_MAILBOX", false, second));
        // "bad" fails the first operation, which is mandatory.
        Hashtable result = task.executeOperation(input("bad"));
        assertEquals(TaskStatus.getStatusCode(TaskStatus.FAILURE), result.get("STATUS"));
        assertTrue((Boolean) result.get("JOB_ERROR"));
        assertTrue(second.seen.isEmpty(), "the operation after a failed mandatory one does not run");
    }

    @Test
    void aStepThatThrowsFailsItsOperation() {
        OperationImpl operation = operation(1L, "MODIFY_USER", false, new SetDisplayName(1L));
        // A second step that throws, added after a step that succeeds, so the operation ends with
        // one success and one failure.
        operation.addExecutor(new SetDisplayName(2L) {
            @Override
            public JSONObject executeOperationWithOutValidation(JSONObject input, JSONObject result) {
                throw new IllegalStateException("backend down");
            }
        });
        TaskImpl task = new TaskImpl(10L, 1L, 100L, null);
        task.addOperation(operation);
        Hashtable result = task.executeOperation(input("Ann"));
        // One step succeeded and one threw, which gives partial success rather than failure, yet
        // JOB_ERROR is still set.
        assertEquals(TaskStatus.getStatusCode(TaskStatus.PARTIAL_SUCCESS), result.get("STATUS"));
        assertTrue((Boolean) result.get("JOB_ERROR"));
    }
}
