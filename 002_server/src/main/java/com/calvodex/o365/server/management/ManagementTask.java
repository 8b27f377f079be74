/*
 * Runs one queued Office 365 management task on its own thread once the session it asked for is
 * ready. The constructor builds a TaskInputProvider and a ManagementJob (or AutomationJob) from
 * taskProps, and onSessionPrepared then starts a thread that runs run(). run() builds the input
 * provider, prepares handlers and counts, creates the task object and loops over inputs. It always
 * ends in afterTaskExecution, which releases the session and marks the task finished. If the
 * session cannot be obtained, onFailed runs instead; stopTask sets a volatile flag that the worker
 * loop checks before each input.
 */
package com.calvodex.o365.server.management;

import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.management.input.InputStatusHandler;
import com.calvodex.o365.server.management.input.TaskInputPreprocessor;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.management.task.operation.OperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementTask extends QueueObject implements Runnable
{
    public Long taskId;
    private Long userId;
    public JSONObject taskProps;
    public Long taskExecutionId;
    public Long taskInputId;
    public UIInputHandler uiInputHandler;
    private InputStatusHandler inputStatusHandler;
    public TaskInputProvider inputProvider;
    public ManagementJob managementJob = null;
    /**
     * Written by stopTask on a caller's thread and read by the worker loop, so it is volatile so
     * that the loop sees the change.
     */
    public volatile Boolean isStopping = false;
    private boolean isCompleted = false;
    public List<OperationInterface> list = new ArrayList<>();
    public static Logger logger = Logger.getLogger("O365Logger");
    public TaskInterface task;
    /**
     * Set once any input returns PAUSE; afterTaskExecution reads it to decide whether the delay
     * schedule is disabled.
     */
    private Boolean isPaused = Boolean.FALSE;
    /**
     * Comes from SCHEDULE_ID if present; otherwise it is created lazily on the first paused input
     * and then reused for all later pauses.
     */
    private Long scheduleId = null;
    private Boolean inputProviderSet = false;

    public ManagementTask(JSONObject taskProps) throws Exception
    {
        // getModule is static because it must run before any field exists; the credential is
        // looked up again here, and the required sessions are derived from the modules listed in
        // OPERATION_DETAILS.
        super(getModule(taskProps), true, Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID")), 1, TaskUtils.getRequiredSessions(TaskUtils.getRequiredModules(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS"))), Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"))));
        this.userId = taskProps.getLong("USER_ID");
        this.taskProps = taskProps;
        this.taskId = taskProps.getLong("TASK_ID");
        if(taskProps.has("SCHEDULE_ID"))
        {
            this.scheduleId = taskProps.getLong("SCHEDULE_ID");
        }
        this.taskExecutionId = taskProps.getLong("TASK_EXECUTION_ID");
        // The constructor requires TASK_INPUT_ID, because getLong throws when the key is absent.
        inputProvider = new TaskInputProvider(taskProps.getLong("TASK_INPUT_ID"));
        inputProvider.setScheduleId(scheduleId);
        inputProvider.setTaskInterceptor(taskId);
        inputProvider.setTaskProps(taskProps);

        // optBoolean gives false for a missing key, so a plain ManagementJob is the default; its
        // last argument is true unless IS_RESUME is set.
        if(taskProps.optBoolean("IS_AUTOMATION"))
        {
            managementJob = new AutomationJob(taskProps.optString("TASK_TITLE", null),Long.valueOf(this.taskProps.getLong("USER_ID")),Long.valueOf(this.taskProps.getLong("O365_ACCOUNT_ID")),this.taskId,this.taskExecutionId,null,true);
        }
        else
        {
            managementJob = new ManagementJob(taskProps.optString("TASK_TITLE", null),Long.valueOf(this.taskProps.getLong("USER_ID")),Long.valueOf(this.taskProps.getLong("O365_ACCOUNT_ID")),this.taskId,this.taskExecutionId,!taskProps.optBoolean("IS_RESUME"));
        }
    }

    public void setTaskInputId(Long taskInputId) {
        this.taskInputId = taskInputId;
    }

    /**
     * Must run before preSessionPrepared, because the total and not-processed counts are read from
     * the provider that build() produces here.
     */
    private void setInputProvider(JSONArray operations, List<String> identifiers) throws Exception
    {
        if(taskProps.has("TASK_INPUT_ID"))
        {
            // Keeps taskInputId in step with the props, since stopTask uses it to mark unprocessed
            // objects.
            taskInputId = taskProps.getLong("TASK_INPUT_ID");
        }
        inputProvider.setDataTable(taskProps.optString("DATA_TABLE_NAME", null));
        inputProvider.setOperationDetails(operations);
        inputProvider.setIdentifiers(identifiers);
        inputProvider.setResume(taskProps.optBoolean("IS_RESUME"));
        inputProvider.build();
        inputProviderSet = true;
    }

    /**
     * Any failure is rethrown as a RuntimeException so that run() records it on the job and its
     * finally block still completes the task.
     */
    private void preSessionPrepared()
    {
        try
        {
            // VALUE_MAP_ID and TEMPLATE_ID are optional and are passed as null when absent.
            uiInputHandler = new UIInputHandler(taskProps.has("VALUE_MAP_ID") ? taskProps.getLong("VALUE_MAP_ID") : null, taskProps.has("TEMPLATE_ID") ? taskProps.getLong("TEMPLATE_ID") : null, userId);
            inputStatusHandler = new InputStatusHandler(taskProps, userId);
            managementJob.setTotal(inputProvider.getCount());
            // Inputs left unprocessed count as errors up front: with 10 inputs and 2 unprocessed,
            // the total is 10 and the error count starts at 2.
            Long notProcessedCount = inputProvider.getNotProcessedCount();
            managementJob.increaseErrorCount(notProcessedCount);
            if(notProcessedCount > 0)
                inputProvider.updateProcessedFlag();
            TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId,TaskStatusHandler.RUNNING,"Task is running Running");
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"ManagementTask::preSessionPrepared() -> ",e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public Boolean getCompleted() {
        return isCompleted;
    }

    @Override
    public String toString() {
        return "ManagementTask{" +
                "taskId=" + taskId +
                ", taskProps=" + taskProps +
                ", taskExecutionId=" + taskExecutionId +
                '}';
    }

    /**
     * Resets runningStatus to 0 and starts the worker thread; the job is flagged running only
     * after start(), so run() may already be executing by then.
     */
    @Override
    public void onSessionPrepared()
    {
        this.runningStatus = 0;
        Thread t = new Thread(this);
        t.start();
        managementJob.setRunning(true);
    }

    private void startTaskExecution()
    {
        try
        {
            // The stop flag is checked only between inputs, so an input already being executed
            // finishes before the loop exits.
            while(inputProvider.hasNext() && !isStopping)
            {
                JSONObject inputObj = inputProvider.next();
                // Passwords are generated only for create-type tasks on USER objects; both values
                // come from taskProps, not from the input.
                boolean generatePwd = SubOperationImpl.Type.isCreateType(taskProps.getInt("TASK_TYPE")) && "USER".equals(taskProps.optString("OBJECT_TYPE"));
                inputObj.put("INPUT_ROW", TaskInputPreprocessor.processData(uiInputHandler, inputObj.getJSONObject("INPUT_ROW"), generatePwd, inputProvider, true));
                Hashtable result = task.executeOperation(inputObj);
                // A result without JOB_ERROR counts as a success.
                if (result.containsKey("JOB_ERROR") && (boolean) result.get("JOB_ERROR"))
                    managementJob.increaseErrorCount();
                else
                    managementJob.increaseSuccessCount();

                // The result must carry STATUS as an Integer; a missing one makes the cast throw,
                // which ends the loop through the catch below.
                inputStatusHandler.addInputStatus(inputProvider.getCurrentObject(), (Hashtable) result.get("RESULT_ATTRIBUTES"), inputObj, (int) result.get("STATUS"), (ArrayList) result.get("ATTRIBUTES"), (String) inputProvider.getCorrelationId(), uiInputHandler.getUIElements());
                // A paused input is stored as PENDING_DELAYED_TASK under the schedule, so the
                // first pause creates a delayed task for this execution id.
                if((int)result.get("STATUS") == TaskStatus.getStatusCode(TaskStatus.PAUSE))
                {
                    // Paused objects are parked under a delayed-task schedule
                    this.isPaused = true;
                    if(this.scheduleId == null)
                    {
                        this.scheduleId = DelayTaskUtil.createDelayedTask(this.taskExecutionId, null);
                    }
                    result.put("STATUS", TaskStatus.getStatusCode(TaskStatus.PENDING_DELAYED_TASK));
                    inputProvider.updateCurrentObject(result, true, this.taskId,this.scheduleId);
                }
                else
                {
                    // Inputs that did not pause are stored with no schedule and their delay
                    // schedule is cleared.
                    inputProvider.updateCurrentObject(result, true, this.taskId,null);
                    inputProvider.updateDelaySchedule(null);
                }
            }
        }
        catch (Exception e)
        {
            // An exception stops processing of the remaining inputs, but the counts are still
            // pushed to the tracking row and run() still finishes the task.
            logger.log(Level.INFO,"ManagementTask -> startTaskExecution",e);
        }
        updateMETrack();
    }

    /**
     * Runs when no session could be obtained: the message starts as STOPPED, an Exchange-specific
     * text is used when Exchange is a required session, and otherwise the native error text is
     * used.
     */
    @Override
    public void onFailed(Exception e)
    {
        logger.log(Level.INFO,"Getting Session failed. Triggered onFailed() callback.");
        String message = "STOPPED";
        runningStatus = 2;
        if(e instanceof NativeException)
        {
            O365SessionHandler.SessionType[] sessionTypes = this.requiredSessions;
            // The loop stops at the first EXCHANGE entry whether or not that entry yields a
            // message.
            for(O365SessionHandler.SessionType sessionType:sessionTypes)
            {
                if(sessionType == O365SessionHandler.SessionType.EXCHANGE)
                {
                    String exoMsg = CommonUtil.getEXOErrorMessage((NativeException) e);
                    if (exoMsg != null)
                        message = exoMsg;
                    break;
                }
            }
            if (message.equals("STOPPED"))
            {
                message = ((NativeException) e).getErrorMessage() != null ? ((NativeException) e).getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null) : "STOPPED";
            }
        }
        // Records the stop, drops the task from the pool, fails the job and its counts, then marks
        // the remaining inputs as failures with the same message.
        TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId,TaskStatusHandler.STOPPED,message);
        ManagementThreadPool.tasks.remove(this);
        managementJob.completeJobWithError(message, true);
        updateMETrack();
        inputProvider.updateObjectsStateInBulk(message, TaskStatus.getStatusCode(TaskStatus.FAILURE));
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Called from run()'s finally block; the schedule is disabled only when one exists and no
     * input paused during this run.
     */
    private void afterTaskExecution()
    {
        if(!this.isPaused && this.scheduleId != null)
        {
            try
            {
                DelayTaskUtil.enableDisableSchedule(this.scheduleId, false);
            }
            catch (Exception e)
            {
                logger.log(Level.INFO,"ManagementTask::afterTaskExecution() -> ",e);
            }
        }
        sessionInfo.releaseSession();
        // Set before removeFinishedTasks is called, so getCompleted already returns true at that
        // point.
        isCompleted=true;
        TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId,TaskStatusHandler.FINISHED,"Task is finished");
        logger.log(Level.INFO,"Releasing session for executionId ::"+taskExecutionId+", session id: "+sessionInfo);
        managementJob.completeJob();
        ManagementThreadPool.removeFinishedTasks();
    }

    /**
     * Called from outside the worker thread; the current input still runs, and afterTaskExecution
     * later calls completeJob again.
     */
    public void stopTask()
    {
        this.isStopping = true;
        try
        {
            // taskInputId stays null unless setInputProvider or setTaskInputId has set it.
            ManagementTaskHandler.updateStoppedGenerationForUnprocessedObjects(taskInputId);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"ManagementTask -> stopTask",e);
        }
        managementJob.completeJob();

    }

    /**
     * Adds this run's counts to the stored totals: a row with 5 failures and a job with 2 errors
     * becomes 7. It is skipped for automation tasks, and errors are only logged.
     */
    private void updateMETrack()
    {
        try{
            if(!taskProps.optBoolean("IS_AUTOMATION"))
            {
                METrackHandler.getInstance().updateTaskRow(taskId, new Function<Row, Row>() {
                    @Override
                    public Row apply(Row row) {
                        Long failureCount = (Long) row.get("FAILED_COUNT");
                        Long successCount = (Long) row.get("SUCCESS_COUNT");
                        row.set("FAILED_COUNT",failureCount+managementJob.getErrors());
                        row.set("SUCCESS_COUNT",successCount+managementJob.getSuccessCount());
                        return row;
                    }
                });
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.FINE,"Exception while updating failure count in report metrack -> "+ex.getMessage(),ex);
        }
    }
    @Override
    public void run()
    {
        try
        {
            // OBJECT_IDENTIFIER_ATTRIB_NAME must be present; "a,b" becomes the identifiers [a, b].
            setInputProvider(taskProps.getJSONArray("OPERATION_DETAILS"), Arrays.asList(taskProps.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null).split(",")));
            preSessionPrepared();
            // Needs the uiInputHandler built by preSessionPrepared and the sessionInfo of the
            // prepared session, so it cannot move earlier.
            task = TaskUtils.getTaskObject(taskProps,uiInputHandler,sessionInfo);
            startTaskExecution();
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception while running management task thread.",e);
            managementJob.setError(e.getMessage(), true);
        }
        finally
        {
            afterTaskExecution();
        }
    }

    /**
     * Builds the queue module key: with a credential whose first session type allows 3 sessions it
     * returns MANAGEMENT_3; with a null credential it returns MANAGEMENT.
     */
    private static String getModule(JSONObject taskProps) throws Exception
    {
        String module = "MANAGEMENT";
        O365CredentialProvider.O365Credential credential = Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"));

        // The module key carries the max session count of the first required session type; a task
        // whose modules are not installed stops first with the "not installed" message.
        TaskUtils.getRequiredModules(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS")));
        // Unlike the constructor, this passes the raw module list to getRequiredSessions; indexing
        // [0] needs at least one session type.
        O365SessionHandler.SessionType[] sessionTypes = TaskUtils.getRequiredSessions(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS")), credential);
        if(credential != null)
            module=module+"_"+credential.getMaxSessionCount(sessionTypes[0]);

        return module;
    }

    /**
     * The running count is per Office 365 account, taken from the job's account id.
     */
    @Override
    public int getRunningCount() {
        return ManagementThreadPool.getRunningCount(managementJob.getAccountId());
    }
}
