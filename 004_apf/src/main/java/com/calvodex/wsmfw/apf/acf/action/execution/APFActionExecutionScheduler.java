/*
 * Runs one queued batch of actions as a scheduled job: executeSchedule calls onInit, onExecute and
 * onComplete in that order, and onExecute reads the queue id, reference name and run type from
 * defaultInputs. The batch is a serialized list of APFActionBean kept in cache storage under the
 * reference name. Each action is run and its execution status is moved through RUNNING and a
 * POST_OP state. postOperation then either records a queued retry, runs child event actions, or
 * finishes the queue entry and cleans up the cache. Retry runs and first runs differ in which
 * queue their status updates go to and in whether the retry manager stores a fresh copy of the
 * action.
 */
package com.calvodex.wsmfw.apf.acf.action.execution;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.action.retry.APFActionRetryManager;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngine;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngineUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.scheduler.APFSchedulerInterface;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This scheduler runs the batch of actions stored under a queue reference
 * <br>
 * Methods are logically invoked as follows, <br>
 * onInit -> logs the start of the execution <br>
 * onExecute -> run the actions and update the status <br>
 * onComplete -> logs the end of the execution
 *
 */
public class APFActionExecutionScheduler implements APFSchedulerInterface
{
	private static final Logger LOGGER = Logger.getLogger(APFActionExecutionScheduler.class.getName());
	
	/**
	 * Used only in the start and end log messages here.
	 */
	protected Long scheduleConfigId;
	
	// Holds QUEUE_ID, QUEUE_REF_NAME and ACTION_TYPE for the run
	protected HashMap<String, String> defaultInputs;

	/**
	 * parameterless APFActionExecutionScheduler
	 */
	public APFActionExecutionScheduler()
	{
		this.scheduleConfigId = null;
		// onExecute dereferences defaultInputs, so a scheduler built with this constructor or the
		// next one needs the field set before executeSchedule runs.
		this.defaultInputs = null;
	}

	/**
	 * APFActionExecutionScheduler with scheduleConfigId
	 * @param scheduleConfigId
	 */
	public APFActionExecutionScheduler(Long scheduleConfigId)
	{
		this.scheduleConfigId = scheduleConfigId;
		this.defaultInputs = null;
	}

	/**
	 * APFActionExecutionScheduler with scheduleConfigId & defaultInputs
	 * @param scheduleConfigId
	 * @param defaultInputs
	 */
	public APFActionExecutionScheduler(Long scheduleConfigId, HashMap<String, String> defaultInputs)
	{
		this.scheduleConfigId = scheduleConfigId;
		this.defaultInputs = defaultInputs;
	}

	/**
	 * Final so the init, execute, complete order cannot be overridden; an exception from onInit or
	 * onExecute propagates and onComplete is not called.
	 */
	@Override
	public final void executeSchedule() throws Exception
	{
		onInit();
		onExecute();
		onComplete();
	}

	@Override
	public void onInit() throws Exception
	{
		LOGGER.log(Level.INFO, "Starting action execution for schedule :: {0} at {1}", new Object[] { scheduleConfigId, System.currentTimeMillis() });
	}

	@Override
	public void onExecute() throws Exception
	{
		String queueIdStr = defaultInputs.get("QUEUE_ID");
		// A missing QUEUE_ID gives a null queue id, while a non-numeric one throws
		// NumberFormatException before any status is written.
		final Long queueId = queueIdStr == null ? null : Long.parseLong(queueIdStr);
		final String refName = defaultInputs.get("QUEUE_REF_NAME");
		// ACTION_TYPE must be present or this throws NullPointerException; any value other than
		// RETRY_ACTION_EXECUTION is treated as a first run.
		final boolean isRetryActionExecution = defaultInputs.get("ACTION_TYPE").equals("RETRY_ACTION_EXECUTION");
		// For a stopped reference no action runs, and the stop branch of postOperation handles the
		// queue entry.
		if (!APFActionEngineUtil.isActionStopped(refName))
		{
			// Queue status 2 is written before the batch is read, to the retry queue for retry
			// runs and to the regular queue otherwise.
			if (isRetryActionExecution)
			{
				APFActionRetryManager.updateActionQueueStatus(queueId, 2);
			}
			else
			{
				APFActionQueueUtil.updateActionQueueStatus(queueId, 2);
			}
			ArrayList<APFActionBean> actionBatch = null;
			Long executableActionId = null;
			try
			{
				// The cached bytes must deserialize to an ArrayList of APFActionBean, which is the
				// shape the retry manager writes when it stores an action.
				actionBatch = (ArrayList<APFActionBean>) CacheUtil.deSerializeObject(APFCacheStorageUtil.get(refName));
			}
			catch (Exception e)
			{
				// executableActionId is still null at this point, so the status update and
				// postOperation carry no action id; the group ids come from the group row looked
				// up by refName.
				LOGGER.log(Level.SEVERE, "Exception occured during action execution as Action is NULL for :: " + executableActionId + ", retry action :: " + isRetryActionExecution + " & with reference :: " + refName, e);
				APFActionEngineUtil.updateActionExecutionStatus(executableActionId, APFActionEngineUtil.EXECUTED_STATUS.POST_OP_ON_SKIPPED);
				Row executableActionGroupRow = APFActionEngineUtil.getExecutableGroupRow(refName);
				postOperation(null, queueId, (Long) executableActionGroupRow.get("EXECUTABLE_EVENT_GROUP_ID"), (Long) executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID"), executableActionId, refName, APFActionEngineUtil.EXECUTED_STATUS.SKIPPED, false, isRetryActionExecution, false);
				// An empty batch makes the loop below run zero times, so only the skip handling
				// above takes effect.
				actionBatch = new ArrayList<>();
			}
			for (APFActionBean action : actionBatch)
			{
				try
				{
					executableActionId = action.getExecutableActionId();
					// Copies the id into the action's input so the process run by executeProcess
					// can see which execution it belongs to.
					action.getActionInput().setExecutableActionId(action.getExecutableActionId());
					LOGGER.log(Level.INFO, "Action execution is running for :: {0} & retry action :: {1}", new Object[] { executableActionId, isRetryActionExecution });
					APFActionResult actionResult = action.getActionResult();
					actionResult.setIsRetried(isRetryActionExecution);
					APFActionEngineUtil.updateActionExecutionStatus(executableActionId, APFActionEngineUtil.EXECUTED_STATUS.RUNNING);
					action.executeProcess();
					int actionStatus;
					// The outcome is read from the result object that executeProcess filled, not
					// from a return value; for example, getResultStatus false gives FAILURE and a
					// POST_OP_ON_FAILURE status.
					if (actionResult.getResultStatus())
					{
						actionStatus = APFActionEngineUtil.EXECUTED_STATUS.SUCCESS;
						APFActionEngineUtil.updateActionExecutionStatus(executableActionId, APFActionEngineUtil.EXECUTED_STATUS.POST_OP_ON_SUCCESS);
					}
					else
					{
						actionStatus = APFActionEngineUtil.EXECUTED_STATUS.FAILURE;
						APFActionEngineUtil.updateActionExecutionStatus(executableActionId, APFActionEngineUtil.EXECUTED_STATUS.POST_OP_ON_FAILURE);
					}
					// sentActionForRetry is called only when the result asks for a retry; on a
					// first run it stores a new copy of the action, on a retry run it reuses the
					// existing reference, and a true return sends postOperation down its
					// status-only path.
					postOperation(action, queueId, action.getExecutableEventGroupId(), action.getExecutableActionGroupId(), executableActionId, refName, actionStatus, actionResult.isRetryNeeded() && APFActionRetryManager.sentActionForRetry(action, !isRetryActionExecution), isRetryActionExecution, false);
				}
				catch (Exception e)
				{
					LOGGER.log(Level.SEVERE, "Exception occurred during the action execution of :: " + executableActionId + ", retry action :: " + isRetryActionExecution + " & with reference :: " + refName, e);
					// An exception in one action marks it SKIPPED and the loop continues with the
					// next action; here the retry manager is always asked to store a copy.
					APFActionEngineUtil.updateActionExecutionStatus(executableActionId, APFActionEngineUtil.EXECUTED_STATUS.POST_OP_ON_SKIPPED);
					APFActionResult actionResult = action.getActionResult();
					postOperation(action, queueId, action.getExecutableEventGroupId(), action.getExecutableActionGroupId(), executableActionId, refName, APFActionEngineUtil.EXECUTED_STATUS.SKIPPED, actionResult.isRetryNeeded() && APFActionRetryManager.sentActionForRetry(action, true), isRetryActionExecution, false);
				}
			}
		}
		else
		{
			// No action ran, so all ids are null and only the stop flag matters.
			postOperation(null, queueId, null, null, null, refName, APFActionEngineUtil.EXECUTED_STATUS.STOPPED, false, isRetryActionExecution, true);
		}
		LOGGER.log(Level.INFO, "Ending action execution for schedule :: {0} at {1}", new Object[] { scheduleConfigId, System.currentTimeMillis() });
	}
	
	/**
	 * Handles one action in one of three ways: stop the reference, only record statuses when a
	 * retry was queued, or record statuses and, once the action group or event group is reported
	 * complete, delete the cached data and send the completion callback.
	 */
	private static void postOperation(APFActionBean action, Long queueId, Long executableEventGroupId, Long executableActionGroupId, Long executableActionId, String refName, int parentActionStatus, boolean isActionReadyForRetry, boolean isRetryActionExecution, boolean isActionStopped) throws Exception
	{
		LOGGER.log(Level.INFO, "Going to do post operation for :: {0}, retry action :: {1} & with reference :: {2}", new Object[] { executableActionId, isRetryActionExecution, refName });
		if(isActionStopped)
		{
			APFActionEngineUtil.stopAction(refName, queueId, isRetryActionExecution);
		}
		else if (!isActionReadyForRetry)
		{
			// Without an event group, cleanup and the callback happen only on a call where
			// isActionCompleted reports the action group complete.
			if (executableEventGroupId == null)
			{
				LOGGER.log(Level.INFO, "Action execution is completed for :: [{0} ,{1} ,{2}], retry action :: {3} & with reference :: {4}", new Object[] { executableActionId, executableActionGroupId, executableEventGroupId, isRetryActionExecution, refName });
				APFActionEngineUtil.updateActionExecutionStatus(executableActionId, parentActionStatus);
				if (isRetryActionExecution)
				{
					APFActionRetryManager.updateActionQueueStatus(queueId, 3);
				}
				else
				{
					APFActionQueueUtil.updateActionQueueStatus(queueId, 3);
				}
				if (APFActionEngineUtil.isActionCompleted(executableActionGroupId))
				{
					if (isRetryActionExecution)
					{
						// The builder config entry is removed only on retry runs.
						APFCacheStorageUtil.remove("BUILDER_CONFIG_" + executableActionId);
					}
					APFCacheStorageUtil.remove(refName);
					LOGGER.log(Level.INFO, "File of the action has been removed");
					APFActionEngine.sendCallback(executableActionGroupId, executableActionId);
				}
			}
			else
			{
				LOGGER.log(Level.INFO, "Child actions execution is started for :: [{0} ,{1} ,{2}], retry action :: {3} & with reference :: {4}", new Object[] { executableActionId, executableActionGroupId, executableEventGroupId, isRetryActionExecution, refName });
				try
				{
					// Failures in child actions are logged and swallowed so the parent's status
					// and queue updates below still run.
					APFEventEngine.executeChildEventActions(action, null, true);
				}
				catch (Exception e)
				{
					LOGGER.log(Level.SEVERE, "Unable to execute child actions for :: [" + executableActionId + " ," + executableActionGroupId + " ," + executableEventGroupId + "], retry action :: " + isRetryActionExecution + " & with reference :: " + refName, e);
				}
				LOGGER.log(Level.INFO, "Child actions execution is completed for :: [{0} ,{1} ,{2}], retry action :: {3} & with reference :: {4}", new Object[] { executableActionId, executableActionGroupId, executableEventGroupId, isRetryActionExecution, refName });
				APFActionEngineUtil.updateActionExecutionStatus(executableActionId, parentActionStatus);
				if (isRetryActionExecution)
				{
					APFActionRetryManager.updateActionQueueStatus(queueId, 3);
				}
				else
				{
					APFActionQueueUtil.updateActionQueueStatus(queueId, 3);
				}
				if (APFEventEngineUtil.isEventCompleted(executableEventGroupId))
				{
					// The per-action input entry is keyed by the action id, e.g. action 42 uses
					// "42_INPUT"; a failure removing it is logged and cleanup continues.
					String key = executableActionId.toString() + "_INPUT";
					try
					{
						APFCacheStorageUtil.remove(key);
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE, "Unable to remove key " + key + " during action execution for :: "+ executableActionId +", retry action :: " + isRetryActionExecution +" & with reference :: "+refName , e);
					}
					if (isRetryActionExecution)
					{
						APFCacheStorageUtil.remove("BUILDER_CONFIG_" + executableActionId);
					}
					APFCacheStorageUtil.remove(refName);
					LOGGER.log(Level.INFO, "File of the action has been removed");
					APFEventEngine.sendCallback(executableEventGroupId, executableActionGroupId, executableActionId);
				}
			}
		}
		else
		{
			// On this path no cache entry is removed and no callback is sent; only the action and
			// queue statuses are written.
			LOGGER.log(Level.INFO, "Action execution is completed for :: {0}, retry action :: {1} & with reference :: {2}", new Object[] { executableActionId, isRetryActionExecution, refName });
			APFActionEngineUtil.updateActionExecutionStatus(executableActionId, parentActionStatus);
			if (isRetryActionExecution)
			{
				APFActionRetryManager.updateActionQueueStatus(queueId, 3);
			}
			else
			{
				APFActionQueueUtil.updateActionQueueStatus(queueId, 3);
			}
		}
	}

	@Override
	public void onComplete()
	{
		// Logs the same end message as onExecute, after it returns.
		LOGGER.log(Level.INFO, "Ending action execution for schedule :: {0} at {1}", new Object[] { scheduleConfigId, System.currentTimeMillis() });
	}

}
