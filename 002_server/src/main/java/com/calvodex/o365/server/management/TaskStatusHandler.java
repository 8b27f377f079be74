/*
 * Writes a task execution's status code to O365TaskExecutionDetails and keeps an in-memory record,
 * per user, of which inputs were processed. A failed database update is logged and swallowed, so
 * callers are never told about it. Notes live in one static map shared by all threads. Each note
 * is added by addInputProcessedList and stays until removeRunningTaskDetailsForUser drops that
 * user's whole list.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The stage of a task's input and execution (the STATUS_CODE of O365MgmtInputDetails and
 * O365TaskExecutionDetails), and, per user, the inputs whose processing finished.
 */
public class TaskStatusHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");

    /**
     * Codes are Long so they can be passed straight into the status parameter of
     * updateTaskGenerationDetails.
     */
    public static final Long PROCESSED_INPUT = 1L;
    public static final Long WAITING = 2L;
    public static final Long RUNNING = 3L;
    public static final Long FINISHED = 4L;
    public static final Long STOPPED = 5L;

    /**
     * Keyed by USER_ID. The copy-on-write lists let a reader iterate while other threads add or
     * remove notes.
     */
    private static final Map<Long, List<JSONObject>> processedInputs = new ConcurrentHashMap<>();

    /**
     * Updates every row with this TASK_EXECUTION_ID. The message is only logged and never stored.
     */
    public static void updateTaskGenerationDetails(Long taskExecutionId, Long status, String message) {
        try {
            UpdateQuery update = new UpdateQueryImpl("O365TaskExecutionDetails");
            update.setCriteria(new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
            update.setUpdateColumn("STATUS_CODE", status);
            // The success line is logged only if the update returns without throwing.
            CommonUtil.getPersistence().update(update);
            logger.log(Level.INFO, "Task execution " + taskExecutionId + " : " + message);
        } catch (Exception e) {
            logger.log(Level.INFO, "TaskStatusHandler -> updateTaskGenerationDetails " + taskExecutionId, e);
        }
    }

    /**
     * Never replaces, so calling this twice for the same input leaves two notes.
     */
    public static void addInputProcessedList(JSONObject request) {
        addInputProcessedList(request, false);
    }

    /**
     * Notes for the request's USER_ID that its input (TASK_INPUT_ID) is processed; with replace, an
     * earlier note of the same input is dropped first.
     */
    public static void addInputProcessedList(JSONObject request, boolean replace) {
        // Requests without USER_ID are ignored, since getLong would otherwise throw.
        if (!request.has("USER_ID")) {
            return;
        }
        // computeIfAbsent creates the list atomically, so two threads handling a new user share
        // one list.
        List<JSONObject> list = processedInputs.computeIfAbsent(request.getLong("USER_ID"), u -> new CopyOnWriteArrayList<>());
        if (replace) {
            // optLong yields 0 for a missing id, so a request without TASK_INPUT_ID also removes
            // notes that lack it. A request with id 7 removes only the notes for 7.
            list.removeIf(o -> o.optLong("TASK_INPUT_ID") == request.optLong("TASK_INPUT_ID"));
        }
        // Only the input id, the task id and the time are kept, not the whole request.
        list.add(new JSONObject().put("TASK_INPUT_ID", request.opt("TASK_INPUT_ID")).put("TASK_ID", request.opt("TASK_ID")).put("TIME", System.currentTimeMillis()));
    }

    /**
     * Ids without a list are skipped. A null id throws, because ConcurrentHashMap rejects null
     * keys.
     */
    public static void removeRunningTaskDetailsForUser(List<Long> userIds) {
        for (Long userId : userIds) {
            processedInputs.remove(userId);
        }
    }
}
