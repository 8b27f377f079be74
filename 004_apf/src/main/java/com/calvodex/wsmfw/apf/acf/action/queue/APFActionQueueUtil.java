/*
 * Persists queued action batches and schedules their runs. queue writes one APFActionQueue row at
 * status 1, reads back its id after the add and creates a one-time job carrying that id, the
 * reference name, the module and the action type. updateActionQueueStatus later rewrites
 * QUEUE_STATUS for one id as the run moves on.
 */
package com.calvodex.wsmfw.apf.acf.action.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionExecutionScheduler;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import org.json.JSONObject;

/**
 * The action queue table APFActionQueue: one row per queued batch reference, run by a one-time
 * APFActionExecutionScheduler job. QUEUE_STATUS 1 queued, 2 running, 3 done, 4 stopped;
 * QUEUE_TYPE 0 first run, 1 retry.
 */
public class APFActionQueueUtil {

    /**
     * The ACTION_TYPE values put into the scheduled task: the first for a first run, the second
     * for a retry.
     */
    public static final String ACTION_EXECUTION = "ACTION_EXECUTION";
    public static final String RETRY_ACTION_EXECUTION = "RETRY_ACTION_EXECUTION";

    /** Adds the queue row and schedules its run at the given time; returns the queue id. */
    static Long queue(String refName, Long time, String moduleName, boolean isRetry) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject queueDO = persistence.constructDataObject();
        Row queueRow = new Row("APFActionQueue");
        queueRow.set("QUEUE_REF_NAME", refName);
        queueRow.set("MODULE_NAME", moduleName);
        queueRow.set("QUEUE_TYPE", isRetry ? 1 : 0);
        queueRow.set("SCHEDULE_TIME", time);
        queueRow.set("QUEUE_STATUS", 1);
        queueDO.addRow(queueRow);
        persistence.add(queueDO);
        // Read after persistence.add, which fills in the row's id; the job name and task both need
        // it, so the add must come first.
        Long queueId = (Long) queueRow.get("QUEUE_ID");
        JSONObject task = new JSONObject();
        // One job name per queue row, e.g. queue id 57 gives APF_ACTION_QUEUE_57.
        task.put("SCHEDULE_NAME", "APF_ACTION_QUEUE_" + queueId);
        task.put("SCHEDULE_CLASS", APFActionExecutionScheduler.class.getName());
        // The job's run time equals the row's SCHEDULE_TIME, so batches from APFActionQueueBean,
        // queued at the current time, run at once while retries run at the time their caller
        // gives.
        task.put("SCHEDULE_TIME", time);
        task.put("QUEUE_ID", queueId.toString());
        task.put("QUEUE_REF_NAME", refName);
        task.put("MODULE_NAME", moduleName);
        task.put("ACTION_TYPE", isRetry ? RETRY_ACTION_EXECUTION : ACTION_EXECUTION);
        APFAMCommonUtil.createOneTimeScheduler(task);
        return queueId;
    }

    public static void updateActionQueueStatus(Long queueId, int status) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("APFActionQueue");
        query.setCriteria(new Criteria(Column.getColumn("APFActionQueue", "QUEUE_ID"), queueId, QueryConstants.EQUAL));
        // Only QUEUE_STATUS of the row with this QUEUE_ID changes; an id that matches no row
        // changes nothing.
        query.setUpdateColumn("QUEUE_STATUS", status);
        CommonUtil.getPersistence().update(query);
    }
}
