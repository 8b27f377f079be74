package com.calvodex.wsmfw.apf.acf.action.execution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.action.retry.APFActionRetryManager;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionEngineUtil {

	private static final Logger LOGGER = Logger.getLogger(APFActionEngineUtil.class.getName());
	public static final String ACTION_DATA = "ACTION_DATA";
	public static final String ACTION_INDEX = "_ACTION_INDEX_";
	public static final String UNIQUE_IDENTIFIER = "UNIQUE_IDENTIFIER";
	public static final String BULK = "BULK";
	public static final String ACTION_EXECUTION_SCHEDULER_NAME = "Action Execution Scheduler";
	public static final String ACTION_CALLBACK_LOCK_KEY = "ACTION_CALLBACK_LOCK_KEY";
	
	public static class ACTION_TYPE {
		public static final int SINGLE = 0;
		public static final int BULK = 1;
	}
	
	public static class ACTION_STATUS {
		public static final int NORMAL = 0;
		public static final int RETRY = 1;
	}
	
	public static class AUDIT_TYPE {
		public static final int NORMAL = 0;
		public static final int RETRY = 1;
	}
	
	public static class EXECUTED_STATUS {
		public static final int QUEUED = 0;
		public static final int INITIATED = 1;
		public static final int RUNNING = 2;
		public static final int SUCCESS = 3;
		public static final int FAILURE = 4;
		public static final int SKIPPED = 5;
		public static final int STOPPED = 6;
		public static final int POST_OP_ON_SUCCESS = 7;
		public static final int POST_OP_ON_FAILURE = 8;
		public static final int POST_OP_ON_SKIPPED = 9;
	}
	
	/**
	 * Builds the group row and adds it to the given DataObject without persisting it; the caller
	 * persists it together with the action rows.
	 */
	public static Row addExecutableActionGroupEntry(APFActionBean action, APFActionInput actionInput, DataObject executableActionsDO) throws DataAccessException {
		Row executableActionGroupRow = new Row("APFExecutableActionGroup");
		executableActionGroupRow.set("EXECUTABLE_EVENT_GROUP_ID", action.getExecutableEventGroupId());
		executableActionGroupRow.set("APP_ENTITY_ACTION_ID", actionInput.getAppEntityActionId());
		executableActionGroupRow.set("APP_CONFIG_ID", actionInput.getAppConfigId());
		// The callback is stored on the action group only when there is no event group; with an
		// event group, the callback lives on APFExecutableEventGroup and isActionStopped reads it
		// from there.
		executableActionGroupRow.set("CALLBACK_INSTANCE", action.getExecutableEventGroupId() == null ? APFCommonUtil.encodeObjectToBase64String(action.getActionCallback()) : null);
		executableActionsDO.addRow(executableActionGroupRow);
		return executableActionGroupRow;
	}
	
	/**
	 * This method returns executableActionGroupRow for a particular action data reference name
	 *
	 * @param refName - action data reference name
	 * @throws DataAccessException
	 */
	public static Row getExecutableGroupRow(String refName) throws DataAccessException {

		Persistence persistence = CommonUtil.getPersistence();
		Criteria executableActionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionManager","ACTION_DATA_REFERENCE"),refName,QueryConstants.EQUAL);
		SelectQuery executableActionsQuery = DBUtil.getJoinQuery("APFExecutableActionManager", "APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID", "EXECUTABLE_ACTION_GROUP_ID", Join.INNER_JOIN, executableActionManagerCriteria);
		executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID"));
		executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "EXECUTABLE_EVENT_GROUP_ID"));

		DataObject executableActionDO = persistence.get(executableActionsQuery);
		// Returns the first group row; all actions under one reference share a single group, so
		// any row gives the same group.
		return executableActionDO.getFirstRow("APFExecutableActionGroup");
	}	

	/**
	 * This method is used to move the Action Executions to Queue with ActionType, reference name and audit status as QUEUED
	 *
	 * @param executableActionGroupRow - This would be the respective actions group row to which the actions belongs to.
	 * @param actionGroup - An ArrayList of Action to be executed
	 * @param executableActionsDO - DataObject which holds the Executable Action details
	 * @param queue - Queue to which the action reference is added
	 * @param actionType - {@link ACTION_TYPE}
	 * @param moduleName - Module name passed to the queue
	 * @throws Exception
	 * @return Newly generated ExecutableActionId to be stored later. 
	 */
	public static ArrayList<Long> addActionExecutionInQueue(Row executableActionGroupRow,  ArrayList<APFActionBean> actionGroup, DataObject executableActionsDO, APFActionQueueBean queue, int actionType, String moduleName) throws Exception {
		
		Persistence persistence = CommonUtil.getPersistence();
		// Reference name under which the serialized action group is stored
		String refName = ACTION_DATA+"-"+UUID.randomUUID();
		ArrayList<Long> executableActionIds = new ArrayList<>();
		for (APFActionBean action : actionGroup) {
			Row executableActionManagerRow = new Row("APFExecutableActionManager");
			executableActionManagerRow.set("EXECUTABLE_ACTION_GROUP_ID", executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID"));
			executableActionManagerRow.set("ACTION_TYPE", actionType);
			executableActionManagerRow.set("ACTION_DATA_REFERENCE", refName);
			executableActionManagerRow.set("ACTION_STATUS", ACTION_STATUS.NORMAL);
			executableActionsDO.addRow(executableActionManagerRow);
			// To store in the APFActionExecutionAudit table.
			executableActionsDO.addRow(createActionExecutionAuditRow(executableActionManagerRow.get("EXECUTABLE_ACTION_ID"), AUDIT_TYPE.NORMAL, EXECUTED_STATUS.QUEUED));

			// Add rows into APFExecutableActionManager, APFExecutableActionGroup, APFActionExecutionAudit Tables.
			persistence.add(executableActionsDO);

			Long executableActionGroupId = (Long) executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID");
			action.setDFSRefName(refName);
			action.setExecutableActionGroupId(executableActionGroupId);
			action.setExecutableActionId((Long) executableActionManagerRow.get("EXECUTABLE_ACTION_ID"));

			APFActionInput actionInput = action.getActionInput();
			actionInput.setExecutableEventGroupId(action.getExecutableEventGroupId());
			actionInput.setExecutableActionGroupId(executableActionGroupId);
			executableActionIds.add((Long)executableActionManagerRow.get("EXECUTABLE_ACTION_ID"));
			
			// A fresh DataObject is needed for the next action because the previous one has
			// already been persisted by the add call; re-adding it would insert the group and
			// earlier rows again.
			executableActionsDO = persistence.constructDataObject();
		}

		// The serialized group is cached only after every action bean has its ids and refName set,
		// so a consumer reading the cache sees the populated beans. Queueing comes last so the
		// reference is never handed out before its data exists.
		APFCacheStorageUtil.put(refName, CacheUtil.serializeObject(actionGroup));
		queue.addToQueue(refName, moduleName);
		return executableActionIds;
	}
	
	/**
	 * This method adds the action group, action and audit entries for a single action without queueing it.
	 * The audit entry is created with status RUNNING.
	 *
	 * @param action - Action to be executed
	 * @throws Exception
	 */
	public static void addActionExecutionEntryWithoutQueue(APFActionBean action) throws Exception {
		// Same layout as addExecutableActionGroupEntry plus one action and its audit row, all
		// persisted in one add so the generated ids can be read back afterwards.
		APFActionInput actionInput = action.getActionInput();
		Persistence persistence = CommonUtil.getPersistence();
		DataObject executableActionsDO = persistence.constructDataObject();
		Row executableActionGroupRow = new Row("APFExecutableActionGroup");
		executableActionGroupRow.set("EXECUTABLE_EVENT_GROUP_ID", action.getExecutableEventGroupId());
		executableActionGroupRow.set("APP_ENTITY_ACTION_ID", actionInput.getAppEntityActionId());
		executableActionGroupRow.set("APP_CONFIG_ID", actionInput.getAppConfigId());
		executableActionGroupRow.set("CALLBACK_INSTANCE", action.getExecutableEventGroupId() == null ? APFCommonUtil.encodeObjectToBase64String(action.getActionCallback()) : null);
		executableActionsDO.addRow(executableActionGroupRow);
		
		Row executableActionManagerRow = new Row("APFExecutableActionManager");
		executableActionManagerRow.set("EXECUTABLE_ACTION_GROUP_ID", executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID"));
		executableActionManagerRow.set("ACTION_TYPE", ACTION_TYPE.SINGLE);
		executableActionManagerRow.set("ACTION_STATUS", ACTION_STATUS.NORMAL);
		executableActionsDO.addRow(executableActionManagerRow);
		
		// Audit starts as RUNNING rather than QUEUED because this action is executed directly
		// without going through a queue.
		executableActionsDO.addRow(APFActionEngineUtil.createActionExecutionAuditRow((executableActionManagerRow.get("EXECUTABLE_ACTION_ID")), AUDIT_TYPE.NORMAL, EXECUTED_STATUS.RUNNING));
		
		persistence.add(executableActionsDO);
		
		Long executableActionGroupId = (Long) executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID");
		action.setExecutableActionGroupId(executableActionGroupId);
		action.setExecutableActionId((Long) executableActionManagerRow.get("EXECUTABLE_ACTION_ID"));
		actionInput.setExecutableEventGroupId(action.getExecutableEventGroupId());
		actionInput.setExecutableActionGroupId(executableActionGroupId);
	}
	
	/**
	 * This is to update the action reference name in the respective executableActionId
	 *
	 * @param executableActionId - Action Id to be updated
	 * @param refName - New action data reference name
	 * @throws Exception
	 */
	public static void updateActionRefName(Long executableActionId, String refName) throws Exception {
		UpdateQuery actionManagerUpdateQuery = new UpdateQueryImpl("APFExecutableActionManager");
		actionManagerUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"), executableActionId, QueryConstants.EQUAL));
		actionManagerUpdateQuery.setUpdateColumn("ACTION_DATA_REFERENCE", refName);
		Persistence persistence = CommonUtil.getPersistence();
		persistence.update(actionManagerUpdateQuery);
	}
	
	public static void updateActionStatus(Long executableActionId, int status) throws Exception {
		UpdateQuery actionManagerUpdateQuery = new UpdateQueryImpl("APFExecutableActionManager");
		actionManagerUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"), executableActionId, QueryConstants.EQUAL));
		actionManagerUpdateQuery.setUpdateColumn("ACTION_STATUS", status);
		Persistence persistence = CommonUtil.getPersistence();
		persistence.update(actionManagerUpdateQuery);
	}

	/**
	 * This will create rows for the ActionExecutionAudit table
	 *
	 * @param executableActionId - Action Id to be added
	 * @param auditType - {@link AUDIT_TYPE}
	 * @param executionStatus - {@link EXECUTED_STATUS}
	 * @return It returns the newly created row.
	 */
	public static Row createActionExecutionAuditRow(Object executableActionId, int auditType, int executionStatus) {
		Row actionExecutionAuditRow = new Row("APFActionExecutionAudit");
		actionExecutionAuditRow.set("EXECUTABLE_ACTION_ID", executableActionId);
		actionExecutionAuditRow.set("AUDIT_TYPE", auditType);
		// QUEUED and RUNNING both mark the start time; only STOPPED sets an end time here, and
		// other statuses set neither.
		if (executionStatus == EXECUTED_STATUS.RUNNING || executionStatus == EXECUTED_STATUS.QUEUED) {
			actionExecutionAuditRow.set("EXECUTION_START_TIME", System.currentTimeMillis());
		} else if (executionStatus == EXECUTED_STATUS.STOPPED) {
			actionExecutionAuditRow.set("EXECUTION_END_TIME", System.currentTimeMillis());
		}
		actionExecutionAuditRow.set("EXECUTED_STATUS", executionStatus);
		return actionExecutionAuditRow;
	}

	/**
	 * This method will get the Batch Size of each individual action, used to limit the execution.
	 *
	 * @param actionInput
	 * @return Batch size configured for the action
	 */
	public static int getActionBatchSize(APFActionInput actionInput) throws DataAccessException {
		Criteria appEntityCriteria = new Criteria(Column.getColumn("APFEntityActions" , "APP_ENTITY_ACTION_ID"), actionInput.getAppEntityActionId(), QueryConstants.EQUAL);
		Row entityActionRow = DBUtil.getRowFromTable("APFEntityActions", appEntityCriteria);
		// The stored ACTION_BATCH_SIZE is unboxed to int, so the row must exist and the column
		// must be non-null.
		return (int) entityActionRow.get("ACTION_BATCH_SIZE");
	}

	/**
	 * This will get the rows which hold the details of the executableActionId and ActionType of
	 * the Actions for the given reference name. 
	 *
	 * @param refName - Ref Name of the action used to differentiate each action uniquely.
	 * @return Iterator over the APFExecutableActionManager rows
	 */
	public static Iterator<Row> getActionBatch(String refName) throws Exception {
		// Reads APFExecutableActionManager rows by reference; the trailing 10 is passed through to
		// DBUtil as given.
		DataObject actionManagerDO = DBUtil.getDataObject("APFExecutableActionManager", "ACTION_DATA_REFERENCE", refName, 10);
		return actionManagerDO.getRows("APFExecutableActionManager");
	}

	/**
	 * Updates the Action Execution status based on the refName. This is mainly for group actions where
	 * multiple rows will be updated for a single refName to update all the actions present there.
	 *
	 * @param refName - Ref Name of the action used to differentiate each action uniquely.
	 * @param executionStatus - {@link EXECUTED_STATUS}
	 */
	public static void updateActionExecutionStatus(String refName, int executionStatus) throws Exception {
		UpdateQuery actionAuditUpdateQuery = new UpdateQueryImpl("APFActionExecutionAudit");
		Join actionAuditJoin = new Join("APFActionExecutionAudit", "APFExecutableActionManager", new String[] {"EXECUTABLE_ACTION_ID"}, new String[] {"EXECUTABLE_ACTION_ID"}, Join.INNER_JOIN);
		Criteria actionAuditCriteria = new Criteria(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"), refName, QueryConstants.EQUAL);
		actionAuditUpdateQuery.addJoin(actionAuditJoin);
		actionAuditUpdateQuery.setCriteria(actionAuditCriteria);
		actionAuditUpdateQuery.setUpdateColumn("EXECUTED_STATUS", executionStatus);
		// Unlike the per-id overload, INITIATED, SKIPPED and STOPPED do not touch either timestamp
		// in this refName version.
		if(executionStatus == EXECUTED_STATUS.RUNNING || executionStatus == EXECUTED_STATUS.QUEUED) {
			actionAuditUpdateQuery.setUpdateColumn("EXECUTION_START_TIME", System.currentTimeMillis());
		} else if(executionStatus == EXECUTED_STATUS.SUCCESS || executionStatus == EXECUTED_STATUS.FAILURE) {
			actionAuditUpdateQuery.setUpdateColumn("EXECUTION_END_TIME", System.currentTimeMillis());
		}
		CommonUtil.getPersistence().update(actionAuditUpdateQuery);
	}

	/**
	 * Updates the Action Execution status based on the ActionId. This is mainly for single actions where
	 * one row will be updated for a single ActionId based on the criteria.
	 *
	 * @param executableActionId - ExecutableActionId of the action used to differentiate each action uniquely.
	 * @param executionStatus - {@link EXECUTED_STATUS}
	 */
	public static void updateActionExecutionStatus(Long executableActionId, int executionStatus) throws Exception {
		UpdateQuery actionExecutionAuditQuery = new UpdateQueryImpl("APFActionExecutionAudit");
		// Every audit row of the action is updated, including retry audit rows that share the
		// EXECUTABLE_ACTION_ID.
		actionExecutionAuditQuery.setCriteria(new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTABLE_ACTION_ID"), executableActionId, QueryConstants.EQUAL));
		actionExecutionAuditQuery.setUpdateColumn("EXECUTED_STATUS", executionStatus);
		// Start-type statuses refresh EXECUTION_START_TIME, so moving from QUEUED to RUNNING
		// overwrites the queued time. Terminal statuses set the end time; POST_OP statuses change
		// neither.
		if(executionStatus == EXECUTED_STATUS.INITIATED || executionStatus == EXECUTED_STATUS.RUNNING || executionStatus == EXECUTED_STATUS.QUEUED) {
			actionExecutionAuditQuery.setUpdateColumn("EXECUTION_START_TIME", System.currentTimeMillis());
		} 
		else if(executionStatus == EXECUTED_STATUS.SUCCESS || executionStatus == EXECUTED_STATUS.FAILURE || executionStatus == EXECUTED_STATUS.SKIPPED || executionStatus == EXECUTED_STATUS.STOPPED)
		{
			actionExecutionAuditQuery.setUpdateColumn("EXECUTION_END_TIME", System.currentTimeMillis());
		}
		CommonUtil.getPersistence().update(actionExecutionAuditQuery);
	}
	
	/**
	 * Get the count based on the criteria
	 *
	 * @param executableActionId - ExecutableActionId of the action used to differentiate each action uniquely.
	 * @param criteria - Criteria of the query
	 */
	public static int getActionExecutionCount(Long executableActionId, Criteria criteria) {
		Criteria actionExecutionAuditCriteria = new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTABLE_ACTION_ID"), executableActionId, QueryConstants.EQUAL);
		SelectQuery actionExecutionAuditQuery = new SelectQueryImpl(Table.getTable("APFActionExecutionAudit"));
		actionExecutionAuditQuery.addSelectColumn(Column.getColumn("APFActionExecutionAudit", "ACTION_EXECUTION_AUDIT_ID"));
		// With a null criteria, all audit rows of the action are counted; otherwise the extra
		// criteria narrows the count further.
		actionExecutionAuditQuery.setCriteria(criteria == null ? actionExecutionAuditCriteria : actionExecutionAuditCriteria.and(criteria));
		return DBUtil.getUnmodifiedQueryCount(actionExecutionAuditQuery);
	}
	
	/**
	 * Return true if the action execution is completed
	 *
	 * @param executableActionGroupId - ExecutableActionGroupId of the action used to differentiate each action uniquely.
	 */
	public static boolean isActionCompleted(Long executableActionGroupId) throws Exception {
		Criteria executableActionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID"), executableActionGroupId, QueryConstants.EQUAL);
		// Selects only actions still unfinished; the POST_OP statuses are not in this list, so an
		// action in one of them keeps the group incomplete.
		executableActionManagerCriteria = executableActionManagerCriteria.and(new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTED_STATUS"), new int[] {EXECUTED_STATUS.SUCCESS, EXECUTED_STATUS.FAILURE, EXECUTED_STATUS.SKIPPED, EXECUTED_STATUS.STOPPED}, QueryConstants.NOT_IN));
		SelectQuery executableActionsQuery = DBUtil.getJoinQuery("APFExecutableActionManager", "APFActionExecutionAudit", "EXECUTABLE_ACTION_ID", "EXECUTABLE_ACTION_ID", Join.INNER_JOIN, executableActionManagerCriteria);
		executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));
		DataObject executableActionsDO = CommonUtil.getPersistence().get(executableActionsQuery);
		// No rows from the join means no action in the group has a status outside SUCCESS,
		// FAILURE, SKIPPED and STOPPED, so the group counts as completed. An empty group also
		// returns true.
		return !executableActionsDO.containsTable("APFExecutableActionManager");
	}
	
	public static boolean isActionStopped(String queueRefName) throws Exception {
		Criteria actionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"), queueRefName, QueryConstants.EQUAL);
		SelectQuery executableActionsQuery = DBUtil.getJoinQuery("APFExecutableActionManager", "APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID", "EXECUTABLE_ACTION_GROUP_ID", Join.INNER_JOIN, actionManagerCriteria);
		executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "EXECUTABLE_EVENT_GROUP_ID"));
		executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID"));
		executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "CALLBACK_INSTANCE"));
		Persistence persistence = CommonUtil.getPersistence();
		DataObject executableActionDO = persistence.get(executableActionsQuery);
		Row executableGroupRow = executableActionDO.getFirstRow("APFExecutableActionGroup");
		// When the group belongs to an event group, the callback is taken from the event group row
		// instead, matching where addExecutableActionGroupEntry stores it.
		if (executableGroupRow.get("EXECUTABLE_EVENT_GROUP_ID") != null) {
			executableActionsQuery = new SelectQueryImpl(Table.getTable("APFExecutableEventGroup"));
			executableActionsQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableEventGroup", "EXECUTABLE_EVENT_GROUP_ID"), (Long)executableGroupRow.get("EXECUTABLE_EVENT_GROUP_ID"), QueryConstants.EQUAL));
			executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableEventGroup", "EXECUTABLE_EVENT_GROUP_ID"));
			executableActionsQuery.addSelectColumn(Column.getColumn("APFExecutableEventGroup", "CALLBACK_INSTANCE"));
			executableGroupRow = persistence.get(executableActionsQuery).getFirstRow("APFExecutableEventGroup");
		}
		String refID = null;
		if (executableGroupRow.get("CALLBACK_INSTANCE") != null) {
			APFEventActionCallbackInterface eventCallback = (APFEventActionCallbackInterface) APFCommonUtil.decodeObjectFromBase64String(executableGroupRow.get("CALLBACK_INSTANCE").toString());
			refID = eventCallback.getRefId().toString();
		}
		else{
			LOGGER.log(Level.INFO,"No RefID found while looking for action stop status  ");
		}
		
		// Returns false whenever no callback is stored, since there is then no refId to check for
		// a stop signal.
		return refID != null && APFAMCommonUtil.hasStopSignal(refID);
	}

	public static void stopAction(String refName, long queueID, boolean isRetryAction) throws Exception {
		SelectQuery actionManagerQuery = new SelectQueryImpl(Table.getTable("APFExecutableActionManager"));
		// STARTS_WITH matches every action whose reference begins with refName, so one call can
		// stop several batches sharing a prefix.
		Criteria actionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"), refName, QueryConstants.STARTS_WITH);
		actionManagerQuery.setCriteria(actionManagerCriteria);
		actionManagerQuery.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));
		actionManagerQuery.addSelectColumn(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"));
		DataObject actionManagerDO = CommonUtil.getPersistence().get(actionManagerQuery);

		Iterator<Row> executableActionRows = actionManagerDO.getRows("APFExecutableActionManager");
		while (executableActionRows.hasNext()) {
			Row executableActionRow = executableActionRows.next();
			long executableActionId = (long) executableActionRow.get("EXECUTABLE_ACTION_ID");
			String actionRefName = (String) executableActionRow.get("ACTION_DATA_REFERENCE");

			LOGGER.log(Level.INFO, "Received Stop signal for the action :: {0}, retry action :: {1} with refName :: {2}", new Object[] {executableActionId, isRetryAction, actionRefName});
			updateActionExecutionStatus(executableActionId, EXECUTED_STATUS.STOPPED);

			// The cached action data is dropped so a queue consumer can no longer load and run the
			// stopped actions.
			if(APFCacheStorageUtil.get(actionRefName) != null) {
				APFCacheStorageUtil.remove(actionRefName);
			}
			
			LOGGER.log(Level.INFO, "Action is stopped for :: {0} and File of the action has been removed", executableActionId);
		}
		
		// Retry actions live in the retry queue, so the queue status update must go to the manager
		// that owns that queue.
		if (isRetryAction) {
			APFActionRetryManager.updateActionQueueStatus(queueID, 4);
		}else {
			APFActionQueueUtil.updateActionQueueStatus(queueID, 4);
		}
	}
	
}
