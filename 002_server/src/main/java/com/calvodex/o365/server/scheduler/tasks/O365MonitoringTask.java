package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.onpremise.scheduler.Task;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import org.json.JSONObject;

/**
 * The task of a tenant's monitoring schedule (TASK_NAME "MonitoringTask"): starts the monitoring
 * of the account whose O365MonitorTenantConfiguration holds the schedule.
 */
public class O365MonitoringTask implements Task {

    /** account id (as text) -> whether its monitoring is running now */
    public static final JSONObject monitoringQueue = new JSONObject();

    public void executeTask(Long scheduleId) throws Exception {
        DataObject config = DataAccess.get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        // A schedule with no monitoring configuration throws rather than doing nothing.
        if (config.isEmpty()) {
            throw new Exception("No monitoring configuration holds schedule " + scheduleId);
        }
        Long accountId = (Long) config.getFirstValue("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID");
        // Monitoring is not started while the account's flag is true. An account missing from the
        // map counts as not running.
        if (!monitoringQueue.optBoolean(accountId.toString(), false)) {
            MonitorHandler.startMonitoring(accountId);
        }
    }
}
