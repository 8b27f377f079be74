/*
 * Runs a stored automation flow over each task input once the queued session is ready, and records
 * per-input outcomes on an AutomationJob. The constructor passes the module name and required
 * session types, both derived from OPERATION_DETAILS, to QueueObject. onSessionPrepared starts a
 * thread that calls run(), which loads the flow and builds the UI input handler and input
 * provider. run() then either initializes the flow or resumes a timer-stopped one, and calls
 * startFlow, which executes the flow per input and hands each result to updateCurrentObject.
 * scheduleId and isPaused are set during per-input updates and read after the loop, and
 * afterPolicyExecution always releases the session and completes the job.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.flow.Flow;
import com.calvodex.o365.server.flow.FlowObject;
import com.calvodex.o365.server.flow.FlowState;
import com.calvodex.o365.server.flow.FlowTimer;
import com.calvodex.o365.server.flow.FlowUtil;
import com.calvodex.o365.server.management.input.InputStatusHandler;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.QueueObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomationMgmtTask extends QueueObject implements Runnable
{
	public Long taskId;
	public Long o365AccountId;
	public Long vTenantId;
	public Long userId;
	public Long flowId;
	public Long taskInputId;
	public JSONObject taskProps;
	public volatile Boolean isStopping = false;
	public TaskInputProvider inputProvider;
	public UIInputHandler uiInputHandler;
	public Flow flow = null;
	long flowExecutionId;
	/**
	 * Set only in afterPolicyExecution and reported through getCompleted.
	 */
	private boolean isCompleted = false;
	private InputStatusHandler inputStatusHandler;
	public AutomationJob job = null;
	/**
	 * Becomes true once any result reports PAUSE and is never reset, which keeps the delayed-task
	 * schedule enabled after the run.
	 */
	private Boolean isPaused = Boolean.FALSE;
	/**
	 * Delayed-task schedule created by the first paused result and reused for every later paused
	 * input in this run.
	 */
	private Long scheduleId = null;
	private boolean isTimerTask;

	public AutomationMgmtTask(JSONObject taskProps) throws Exception
	{
		// The credential is looked up twice, once for the module name and once for the required
		// sessions.
		super(getModule(taskProps), true,
				Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID")), 1, TaskUtils.getRequiredSessions(TaskUtils.getRequiredModules(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS"))), Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"))));
		this.userId = taskProps.getLong("USER_ID");
		this.o365AccountId = taskProps.getLong("O365_ACCOUNT_ID");
		this.vTenantId = taskProps.getLong("VTENANT_ID");
		this.taskProps = taskProps;
		this.flowId = taskProps.getLong("FLOW_ID");
		this.job = new AutomationJob(
				taskProps.optString("TASK_TITLE", null),
				this.taskProps.getLong("USER_ID"),
				this.taskProps.getLong("O365_ACCOUNT_ID"),
				this.taskId,
				null,
				taskProps.optLong("AUTOMATION_EXECUTION_ID"),
				true
				);
		// optBoolean gives false when RESUME_TIMER is absent, so the task starts a fresh flow
		// execution by default.
		this.isTimerTask = taskProps.optBoolean("RESUME_TIMER");
		// taskProps is the same object kept in this.taskProps, so the flag is visible to every
		// later reader, including InputStatusHandler.
		taskProps.put("IS_AUTOMATION", true);
	}

	@Override
	public void onSessionPrepared()
	{
		// The flow runs on its own thread, so this callback returns without waiting for the inputs
		// to be processed.
		this.runningStatus = 0;
		this.job.setRunning(true);
		final Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Stores the new flow execution id on the history row whose AUTOMATION_EXECUTION_ID equals
	 * aLong. It is called only for fresh runs, so a resumed timer run keeps its stored id.
	 */
	private void updateFlowExecutionIdToHistory(final long aLong, final Long executionId) throws DataAccessException
	{
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
		updateQuery.setUpdateColumn("FLOW_EXECUTION_ID", executionId);
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), aLong, QueryConstants.EQUAL));
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	/**
	 * This path completes the job and clears finished tasks itself, because afterPolicyExecution
	 * is reached only through run().
	 */
	@Override
	public void onFailed(final Exception ne)
	{
		this.runningStatus = 2;
		this.job.setError(ne.getMessage(), true);
		this.job.completeJob();
		ManagementThreadPool.removeFinishedTasks();
	}

	@Override
	public int getType()
	{
		return 2;
	}

	@Override
	public Boolean getCompleted()
	{
		return this.isCompleted;
	}

	/**
	 * taskInputId stays null when TASK_INPUT_ID is absent. Inputs already marked not processed are
	 * counted as errors up front. For example, 10 inputs with 2 not processed give a total of 10
	 * and a starting error count of 2.
	 */
	private void setInputProvider(final JSONArray operations, final List<String> identifiers) throws Exception
	{
		if (this.taskProps.has("TASK_INPUT_ID"))
		{
			taskInputId = this.taskProps.getLong("TASK_INPUT_ID");
		}
		this.inputProvider = new TaskInputProvider(this.taskInputId);
		this.inputProvider.setDataTable(this.taskProps.optString("DATA_TABLE_NAME", null));
		this.inputProvider.setOperationDetails(operations);
		this.inputProvider.setIdentifiers(identifiers);
		if (this.taskProps.has("TIMER_SCHEDULE_ID"))
		{
			this.inputProvider.setTimerCriteria(this.taskProps.getLong("TIMER_SCHEDULE_ID"));
		}
		this.inputProvider.build();
		this.job.setTotal(this.inputProvider.getCount());
		final Long notProcessedCount = this.inputProvider.getNotProcessedCount();
		this.job.increaseErrorCount(notProcessedCount);
		// The processed flag is updated only when such inputs exist.
		if (notProcessedCount > 0)
		{
			this.inputProvider.updateProcessedFlag();
		}
	}

	private void startFlow() throws Exception
	{
		// A resumed timer continues from the first node object of the timer given by TIMER_ID.
		// With no node objects, the start object is null.
		if(isTimerTask)
		{
			final ArrayList<FlowObject> nodes = this.flow.getFlowObject(taskProps.getLong("TIMER_ID")).getNodeObjects();
			if(nodes.size() > 0)
			{
				this.flow.setStartObject(nodes.get(0));
			}
			else
			{
				this.flow.setStartObject(null);
			}
		}
		// Each input is executed separately. An exception is logged and the loop moves on, so one
		// failing input stops none of the others, but it adds to no counter.
		while (this.inputProvider.hasNext())
		{
			try
			{
				final JSONObject o = inputProvider.next();
				// Passes the provider along inside the input so the flow's nodes can reach it.
				o.put("INPUT_PROVIDER", this.inputProvider);
				final FlowState state = this.flow.execute(o);
				DataSourceConstants.logger.log(Level.INFO, state.getState().name());
				final ArrayList result = state.getResult();
				// FUTURE means execution stopped at a timer, so the current flow object is read as
				// a FlowTimer and its schedule id is stored with the input. The input counts as
				// waiting, not as a success or an error.
				if (state.getState().equals(FlowState.State.FUTURE))
				{
					final Long timerId = ((FlowTimer) state.getCurrentFlowObject()).getScheduleId();
					updateCurrentObject(result, true, o, uiInputHandler, timerId, FlowState.State.FUTURE);
					this.job.increaseWaitingCount();
				}
				else
				{
					updateCurrentObject(result, true, o, uiInputHandler, null, state.getState());
					// Any recorded error counts the input as an error, even when the final state
					// is SUCCESS or END.
					if (state.getErrors() > 0)
					{
						this.job.increaseErrorCount();
					}
					else
					{
						this.job.increaseSuccessCount();
					}
				}
			}
			catch (final Exception e)
			{
				DataSourceConstants.logger.log(Level.INFO, "", e);
			}
		}
	}

	/**
	 * The flow state maps to a single status code used for every result of this input. States not
	 * listed keep ERROR.
	 */
	public void updateCurrentObject(final ArrayList results, final boolean isProcess, final JSONObject o, final UIInputHandler uiInputHandler, final Long timerId, final FlowState.State state)
	{
		final JSONArray l = new JSONArray();
		TaskStatus taskStatus = TaskStatus.ERROR;
		switch (state)
		{
			case START:
				taskStatus = TaskStatus.NOT_PROCESSED;
				break;
			case FUTURE:
			case PAUSE:
				taskStatus = TaskStatus.PAUSE;
				break;
			case SUCCESS:
			case END:
				taskStatus = TaskStatus.SUCCESS;
				break;
			case ERROR:
				taskStatus = TaskStatus.ERROR;
				break;
			case FAILURE:
			case TERMINATE:
				taskStatus = TaskStatus.FAILURE;
				break;
			default:
				break;
		}
		final int status = TaskStatus.getStatusCode(taskStatus);
		try
		{
			final Hashtable attribs = new Hashtable();
			final ArrayList<String> attributes = new ArrayList<>();
			final Hashtable resultAll = new Hashtable<>();
			final HashMap<String,String> uiInputsForAudit = new HashMap<>();
			// Attributes from all results accumulate, and later results overwrite keys they share
			// with earlier ones. resultAll merges top-level keys only, so the RESULT_ATTRIBUTES
			// read after the loop come from the last result holding that key, not from the merged
			// attribs.
			for (int i = 0; i < results.size(); i++)
			{
				final Hashtable result = (Hashtable) results.get(i);
				resultAll.putAll(result);
				final JSONArray extendedProps = (JSONArray) result.get("SUB_OPERATION_DETAILS");

				final Hashtable resultAttributes = (Hashtable) result.get("RESULT_ATTRIBUTES");
				final ArrayList<String> attributes1 = (ArrayList) result.get("ATTRIBUTES");
				if (attributes1 != null)
				{
					attributes.addAll(attributes1);
				}
				if (resultAttributes != null)
				{
					attribs.putAll(resultAttributes);
				}
				// A paused result creates the delayed task only if none exists yet. Its STATUS in
				// the shared result map is then rewritten to SUCCESS, and isPaused is set.
				if (result.get("STATUS") != null && ((int) result.get("STATUS")) == TaskStatus.getStatusCode(TaskStatus.PAUSE))
				{
					if (this.scheduleId == null)
					{
						this.scheduleId = DelayTaskUtil.createDelayedTask(null, (Long) result.get("TASK_ID"), (Long) result.get("VALUE_MAP_ID"), inputProvider.taskInputId, uiInputHandler.templateId, o365AccountId, null);
					}
					result.put("STATUS", TaskStatus.getStatusCode(TaskStatus.SUCCESS));
					this.isPaused = true;
				}

				// For a timer stop, the future state and timer id are recorded on the current
				// object before its regular state update.
				if (state.equals(FlowState.State.FUTURE) && timerId != null)
				{
					this.inputProvider.updateCurrentObjectFutureState(l, TaskStatus.getStatusCode(TaskStatus.FUTURE), timerId);
				}
				// Uses the status mapped from the flow state, not the per-result STATUS rewritten
				// above.
				this.inputProvider.updateCurrentObjectState(isProcess, extendedProps, status, (Long) result.get("TASK_ID"), timerId, this.scheduleId);
				final HashMap<String,String> uiInputsForAuditFromResult = (HashMap<String, String>) result.get("UI_INPUTS_FOR_AUDIT");

				if (uiInputsForAuditFromResult != null)
				{
					uiInputsForAudit.putAll(uiInputsForAuditFromResult);
				}
			}
			// One input status entry is written per input, carrying the attributes merged from all
			// of its results.
			this.inputStatusHandler.addInputStatus(this.inputProvider.getCurrentObject(), attribs, o, status, attributes, null, this.uiInputHandler.getUIElements());
			this.inputProvider.updateCurrentObjectToDataTables((Hashtable) resultAll.get("RESULT_ATTRIBUTES"));
		}
		catch (Exception e)
		{
			DataSourceConstants.logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Valid only after run() has loaded the flow, since flow starts as null.
	 */
	public Long getFlowExecutionId()
	{
		return this.flow.getExecutionId();
	}

	@Override
	public void run()
	{
		try {
			this.flow = FlowUtil.getFlowById(this.flowId);
			this.uiInputHandler = new UIInputHandler(this.taskProps.has("VALUE_MAP_ID") ? this.taskProps.getLong("VALUE_MAP_ID") : null, this.taskProps.has("TEMPLATE_ID") ? this.taskProps.getLong("TEMPLATE_ID") : null, userId);
			this.setInputProvider(this.taskProps.getJSONArray("OPERATION_DETAILS"), (List) this.taskProps.get("OBJECT_IDENTIFIERS"));
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("SESSION_INFO", this.sessionInfo);
			jsonObject.put("TASK_INPUT_ID", this.taskInputId);
			jsonObject.put("USER_ID", this.userId);
			jsonObject.put("O365_ACCOUNT_ID", this.o365AccountId);
			jsonObject.put("VTENANT_ID", this.vTenantId);
			// A fresh run initializes the flow to obtain a new execution id and writes it to
			// history. A timer resume reuses FLOW_EXECUTION_ID with the existing timer schedules,
			// and SKIP_TIMER_CREATION is set so those timers are not made again.
			if (!isTimerTask) {
				this.flow.initialize(jsonObject);
				updateFlowExecutionIdToHistory(this.taskProps.getLong("AUTOMATION_EXECUTION_ID"), this.flow.getExecutionId());
			} else {
				jsonObject.put("FLOW_EXECUTION_ID", this.taskProps.getLong("FLOW_EXECUTION_ID"));
				jsonObject.put("SKIP_TIMER_CREATION", true);
				final HashMap timerScheuleMap = FlowUtil.getTimerSchedules(this.taskProps.getLong("FLOW_EXECUTION_ID"));
				jsonObject.put("TIMER_SCHEDULES", (Object) timerScheuleMap);
				this.flow.resume(this.taskProps.getLong("FLOW_EXECUTION_ID"), jsonObject);
			}
			// Must exist before startFlow, because updateCurrentObject writes every input's status
			// through it.
			this.inputStatusHandler = new InputStatusHandler(this.taskProps, this.userId);
			this.startFlow();
			DataSourceConstants.logger.log(Level.INFO, "Completed automation policy");
			// A delayed-task schedule is disabled only when one was created and no input paused. A
			// failure to disable it is only logged.
			if (! this.isPaused && this.scheduleId != null) {
				try {
					DelayTaskUtil.enableDisableSchedule(this.scheduleId, false);
				} catch (Exception e) {
					DataSourceConstants.logger.log(Level.INFO, e.getMessage(), e);
				}
			}
		}
		catch (Exception e) {
			// The job carries the exception message as its error, and the finally block still
			// releases the session and completes the job.
			DataSourceConstants.logger.log(Level.SEVERE,"Exception while running automation management task thread.",e);
			this.job.setError(e.getMessage(), true);
		}
		finally
		{
			this.afterPolicyExecution();
		}
	}

	/**
	 * Releases the session, marks the task completed, completes the job, then asks the pool to
	 * remove finished tasks.
	 */
	private void afterPolicyExecution()
	{
		this.sessionInfo.releaseSession();
		this.isCompleted = true;
		this.job.completeJob();
		ManagementThreadPool.removeFinishedTasks();
	}

	private static String getModule(final JSONObject taskProps) throws Exception
	{
		final String module = "MANAGEMENT";
		O365CredentialProvider.O365Credential credential = Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"));

		TaskUtils.getRequiredModules(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS")));
		// The result of the line above is discarded, so the session types here come straight from
		// getModules, unlike in the constructor.
		final O365SessionHandler.SessionType[] requiredSessions = TaskUtils.getRequiredSessions(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS")), credential);
		// The module name carries the maximum session count of the first required session type (a
		// task whose modules are not installed stops first with the "not installed" message).
		// For example, a count of 5 gives "MANAGEMENT_5". Without a credential, the name is plain
		// "MANAGEMENT".
		return credential != null ? module + "_" + credential.getMaxSessionCount(requiredSessions[0]) : module;
	}

	@Override
	public int getRunningCount()
	{
		// Counts running tasks for the same account id recorded on the job.
		return ManagementThreadPool.getRunningCount(this.job.getAccountId());
	}

}
