/*
 * Both methods are static and hold no state. getTaskExecutionDetails delegates to TaskUtils and
 * turns any failure into null, logged only at FINE. updateStoppedGenerationForUnprocessedObjects
 * issues one bulk update and lets its exceptions reach the caller.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads and closes task executions.
 */
public class ManagementTaskHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");

    /** The execution's row as JSON, or null when there is none. */
    public static JSONObject getTaskExecutionDetails(Long taskExecutionId) {
        try {
            return TaskUtils.getTaskExecutionDetail(taskExecutionId);
        } catch (Exception e) {
            logger.log(Level.FINE, "No task execution " + taskExecutionId, e);
            return null;
        }
    }

    /** The objects of the input that the stopped task had not reached are marked stopped. */
    public static void updateStoppedGenerationForUnprocessedObjects(Long taskInputId) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
        // Only rows of this input that are still unprocessed match, so objects the task already
        // handled keep their own status.
        update.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), false, QueryConstants.EQUAL)));
        update.setUpdateColumn("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.STOPPED));
        // STATUS stores the message key of code 6, the same key that getMessage(6) returns.
        update.setUpdateColumn("STATUS", TaskStatus.getMessage(TaskStatus.getStatusCode(TaskStatus.STOPPED)));
        // After this the rows no longer match the criteria, so a repeated call updates nothing.
        update.setUpdateColumn("IS_PROCESSED", true);
        CommonUtil.getPersistenceLite().update(update);
    }
}
