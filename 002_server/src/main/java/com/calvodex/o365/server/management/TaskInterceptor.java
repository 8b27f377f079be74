/*
 * An Executor, built for one task id, reads that task's handler classes, creates each through its
 * no-argument constructor and keeps them in a list in PRIORITY order. Each hook then calls every
 * interceptor in list order. The modify hooks change their arguments in place, so later
 * interceptors see the edits of earlier ones. An exception from any interceptor stops the rest and
 * reaches the caller. isAuthorized refuses everything when loading failed.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A task's own handling of its inputs, configured per task in O365MgmtTaskInterceptors
 * (TASK_ID, HANDLER_CLASS, PRIORITY): it may change an input row before its cmdlets run, the
 * preview table, and refuse an object the technician may not touch.
 */
public interface TaskInterceptor {

    /**
     * There is no return value, so an implementation must make its changes on the inputRow it
     * receives.
     */
    void modifyCmdletParamsForExecution(JSONObject inputRow) throws Exception;

    void modifyDataTableForPreview(List<JSONObject> uiInputs, List<Column> selectColumns) throws Exception;

    /**
     * Returning false refuses the object, and the Executor then stops asking the other
     * interceptors.
     */
    boolean isAuthorized(JSONObject inputRow, long taskId, long userId, long accountId, String objectType) throws Exception;

    /** Runs the interceptors of one task in PRIORITY order. */
    class Executor {

        private static final Logger logger = Logger.getLogger("O365Logger");
        private final List<TaskInterceptor> interceptors = new ArrayList<>();
        /**
         * Once set, the modify hooks still run over any interceptors added before the failure,
         * while isAuthorized refuses every object.
         */
        private boolean loadFailed;

        public Executor(Long taskId) {
            try {
                DataObject dO = CommonUtil.getPersistenceLite().get("O365MgmtTaskInterceptors", new Criteria(Column.getColumn("O365MgmtTaskInterceptors", "TASK_ID"), taskId, QueryConstants.EQUAL));
                if (!dO.isEmpty()) {
                    // The sort fixes the list order, which every hook below follows.
                    dO.sortRows("O365MgmtTaskInterceptors", new SortColumn[]{new SortColumn(Column.getColumn("O365MgmtTaskInterceptors", "PRIORITY"), true)});
                    Iterator<Row> rows = dO.getRows("O365MgmtTaskInterceptors");
                    while (rows.hasNext()) {
                        String handler = (String) rows.next().get("HANDLER_CLASS");
                        // The named class must exist, have a public no-argument constructor and
                        // implement this interface; otherwise the exception sets loadFailed, and
                        // the interceptors loaded before it stay in the list.
                        interceptors.add((TaskInterceptor) Class.forName(handler).getConstructor().newInstance());
                    }
                }
            } catch (Exception e) {
                loadFailed = true;
                logger.log(Level.INFO, "TaskInterceptor -> unable to load the interceptors of task " + taskId, e);
            }
        }

        public void modifyCmdletParamsForExecution(JSONObject inputRow) throws Exception {
            // Each interceptor receives the row as changed by the ones before it.
            for (TaskInterceptor interceptor : interceptors) {
                interceptor.modifyCmdletParamsForExecution(inputRow);
            }
        }

        public void modifyDataTableForPreview(List<JSONObject> uiInputs, List<Column> selectColumns) throws Exception {
            for (TaskInterceptor interceptor : interceptors) {
                interceptor.modifyDataTableForPreview(uiInputs, selectColumns);
            }
        }

        /** True unless the interceptors could not be loaded or an interceptor refuses the object. */
        public boolean isAuthorized(JSONObject inputRow, long taskId, long userId, long accountId, String objectType) throws Exception {
            // Loading failed, so the method refuses instead of letting an unchecked object
            // through.
            if (loadFailed) {
                return false;
            }
            // The first refusal ends the loop; a task with no interceptors configured is
            // authorised.
            for (TaskInterceptor interceptor : interceptors) {
                if (!interceptor.isAuthorized(inputRow, taskId, userId, accountId, objectType)) {
                    return false;
                }
            }
            return true;
        }
    }
}
