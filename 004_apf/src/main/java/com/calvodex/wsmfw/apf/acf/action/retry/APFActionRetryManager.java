/*
 * Decides whether an action gets another attempt and, if so, queues it. The retry rule mapped to
 * the action's app entity action id gives a total attempt limit and a comma-separated list of
 * delays in seconds. The number of RETRY audit rows already written for the action decides both
 * whether to retry and which delay to use. Queue rows are created and updated through the
 * APFActionQueue implementation registered in ObjectFactory under APF_ACTION_QUEUE_IMPL.
 */
package com.calvodex.wsmfw.apf.acf.action.retry;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueue;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class APFActionRetryManager
{
	public static final String RETRY_ACTION_EXECUTION_SCHEDULER_NAME = "Retry Action Execution Scheduler";

	public static Row getActionRetryRuleRow(Long appEntityActionId) throws Exception
	{
		// A left join from the mapping to the rules table, filtered on the app entity action id;
		// only the rule id, attempt limit and delay list are selected.
		SelectQuery retryRuleQuery = DBUtil.getJoinQuery("APFEntityActionRetryMapping","APFRetryRules","RULE_ID","RULE_ID",Join.LEFT_JOIN,
															new Criteria(Column.getColumn("APFEntityActionRetryMapping", "APP_ENTITY_ACTION_ID"),appEntityActionId,QueryConstants.EQUAL));
		retryRuleQuery.addSelectColumn(Column.getColumn("APFRetryRules", "RULE_ID"));
		retryRuleQuery.addSelectColumn(Column.getColumn("APFRetryRules", "TOTAL_ATTEMPTS"));
		retryRuleQuery.addSelectColumn(Column.getColumn("APFRetryRules", "ATTEMPTS_FREQUENCY"));
		DataObject retryRuleDO = CommonUtil.getPersistence().get(retryRuleQuery);
		return retryRuleDO.getFirstRow("APFRetryRules");
	}
	
	public static boolean sentActionForRetry(APFActionBean action, boolean storeAction) throws Exception
	{
		Row retryRuleRow = getActionRetryRuleRow(action.getActionInput().getAppEntityActionId());
		int attemptsCounts = APFActionEngineUtil.getActionExecutionCount(action.getExecutableActionId(), new Criteria(Column.getColumn("APFActionExecutionAudit", "AUDIT_TYPE"),Integer.valueOf(APFActionEngineUtil.AUDIT_TYPE.RETRY),QueryConstants.EQUAL));
		// With TOTAL_ATTEMPTS 3, ATTEMPTS_FREQUENCY "60,300,900" and two earlier retries, the
		// count 2 passes the check and index 2 selects 900 seconds; the delay list needs at least
		// TOTAL_ATTEMPTS plain integer entries, or the lookup or parse below throws.
		if(retryRuleRow != null && attemptsCounts< (Integer)retryRuleRow.get("TOTAL_ATTEMPTS"))
		{
			String [] frequencyArray = retryRuleRow.get("ATTEMPTS_FREQUENCY").toString().split(",");
			// When storing, the action gets a new random reference, and the executable action row
			// is pointed at that reference and given RETRY status, so the retry run reads this
			// copy.
			if(storeAction)
			{
				String refName = "ACTION_DATA-" + UUID.randomUUID();
				action.setDFSRefName(refName);
				// A fresh result replaces the one from the failed run, so the retry starts with no
				// earlier outcome.
				action.setActionResult(new APFActionResult(action.getActionInput().getAppConfigId(),action.getActionInput().getAppEntityActionId()));
				// Stored as a one-element ArrayList so the scheduler can deserialize it like any
				// other batch.
				APFCacheStorageUtil.put(refName, CacheUtil.serializeObject(new ArrayList<>(Collections.singletonList(action))));
				APFActionEngineUtil.updateActionRefName(action.getExecutableActionId(), refName);
				APFActionEngineUtil.updateActionStatus(action.getExecutableActionId(), APFActionEngineUtil.ACTION_STATUS.RETRY);
			}
			Persistence persistence = CommonUtil.getPersistence();
			// Queue the retry after the delay configured for this attempt (in seconds)
			addExecutableActionEntryInQueue(action.getDFSRefName(),System.currentTimeMillis()+Long.parseLong(frequencyArray[attemptsCounts])*1000L, action.getModuleName());
			DataObject executableRetryActionAuditDO = persistence.constructDataObject();
			// This QUEUED audit row of type RETRY raises the count read above by one, so the next
			// call uses the next delay in the list.
			executableRetryActionAuditDO.addRow(APFActionEngineUtil.createActionExecutionAuditRow(action.getExecutableActionId(), APFActionEngineUtil.AUDIT_TYPE.RETRY, APFActionEngineUtil.EXECUTED_STATUS.QUEUED));
			persistence.add(executableRetryActionAuditDO);
			return true;
		}
		return false;
		
	}
	
	public static void addExecutableActionEntryInQueue(String queueRefName, Long time, String moduleName) throws Exception
	{
		// The queue implementation is looked up on every call rather than cached.
		APFActionQueue actionQueueImpl = (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
		actionQueueImpl.createRetryActionQueueRow(queueRefName, time, moduleName);
	}
	
	public static void updateActionQueueStatus(Long retryActionQueueId, int status) throws Exception
	{
		APFActionQueue actionQueueImpl = (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
		actionQueueImpl.updateRetryActionQueueStatus(retryActionQueueId, status);
	}
}
