/*
 * Each run builds one props object that describes the automation and turns its data source into a
 * task input id. It then writes an O365AutomationHistory row, plus an O365TaskExecutionDetails row
 * for a single task, before queuing the work on ManagementThreadPool. The history row starts as
 * WAITING. A start failure marks it COMPLETED_ERROR and rethrows; otherwise a notifier on the
 * queued job sets COMPLETED or COMPLETED_ERROR. getDataSourceConfiguration builds the data source
 * handler by reflection, and updateStatus only logs its own failures.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.scheduler.Task;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.automation.AutomationUtil;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.management.AutomationMgmtTask;
import com.calvodex.o365.server.management.ManagementTask;
import com.calvodex.o365.server.management.ManagementThreadPool;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskStatusHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.management.input.TaskInputProvider;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task of an automation's schedule (TASK_NAME "O365AutomationTask", stored by AutomationUtil.createAutomation):
 * reads the objects of the automation's data source as the task input, records the run in O365AutomationHistory and
 * queues the automation's management task (AUTOMATION_TYPE 1) or the flow of its policy (otherwise); the run's
 * history status follows its job.
 */
public class O365AutomationTask implements Task {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public void executeTask(Long scheduleId) throws Exception {
        JSONObject automation = AutomationUtil.getAutomationTaskByScheduleId(scheduleId);
        // A missing or false ENABLED ends the run without effect.
        if (!automation.optBoolean("ENABLED")) {
            return;
        }
        boolean isTask = automation.getInt("AUTOMATION_TYPE") == 1;
        Long accountId = automation.getLong("O365_ACCOUNT_ID");
        Long userId = automation.getLong("CREATED_BY");
        JSONObject props = new JSONObject().put("USER_ID", userId).put("O365_ACCOUNT_ID", accountId).put("IS_AUTOMATION", true)
                .put("AUTOMATION_ID", automation.get("AUTOMATION_ID"));
        // For a flow, its first task stands for the run in TASK_ID and in the task lookup below.
        // The flow needs at least one task, or get(0) throws.
        List<Long> tasks = isTask ? Arrays.asList(automation.getLong("TASK_ID")) : AutomationUtil.getTasks(automation.getLong("FLOW_ID"));
        props.put("TASK_ID", tasks.get(0));
        if (!isTask) {
            // The (Object) cast selects put(String, Object), so the list itself is stored instead
            // of being turned into a JSONArray.
            props.put("MULTIPLE_TASKS", true).put("TASKS", (Object) new ArrayList<>(tasks));
        }
        if (automation.has("TEMPLATE_ID")) {
            props.put("TEMPLATE_ID", automation.get("TEMPLATE_ID"));
        }
        if (automation.has("TASK_VALUE_ID")) {
            // The automation's TASK_VALUE_ID is passed on as VALUE_MAP_ID, the key the execution
            // row and task JSON read below.
            props.put("VALUE_MAP_ID", automation.get("TASK_VALUE_ID"));
        }
        JSONObject configuration = getDataSourceConfiguration(automation.getLong("DATA_SOURCE_CONFIG_ID"), userId).put("TASKS", (Object) new ArrayList<>(tasks));
        props.put("CONFIGURATIONS", new JSONArray().put(configuration)).put("DATA_SOURCE_TYPE", configuration.getInt("DATA_SOURCE_TYPE"));
        props.putOpt("FILE_URL", configuration.opt("FILE_URL"));
        // This input id ties the history row, the execution row and the queued work to the same
        // input objects, which the failure path below marks failed.
        Long taskInputId = new InputHandlerImpl(props).getTaskInputId();

        JSONObject task = TaskUtils.getTask(tasks.get(0), userId);
        // Both rows go into one WritableDataObject, so a single add stores them together; a flow
        // stores only the history row.
        DataObject dataObject = new WritableDataObject();
        Row history = new Row("O365AutomationHistory");
        history.set("AUTOMATION_ID", automation.get("AUTOMATION_ID"));
        history.set("TASK_INPUT_ID", taskInputId);
        history.set("START_TIME", System.currentTimeMillis());
        history.set("STATUS", "WAITING");
        Row execRow = new Row("O365TaskExecutionDetails");
        if (isTask) {
            execRow.set("TASK_ID", tasks.get(0));
            execRow.set("VALUE_MAP_ID", props.opt("VALUE_MAP_ID"));
            execRow.set("TASK_INPUT_ID", taskInputId);
            execRow.set("TEMPLATE_ID", props.opt("TEMPLATE_ID"));
            execRow.set("O365_ACCOUNT_ID", accountId);
            execRow.set("USER_ID", userId);
            execRow.set("GENERATION_TIME", new Timestamp(System.currentTimeMillis()));
            execRow.set("STATUS_CODE", TaskStatusHandler.PROCESSED_INPUT);
            dataObject.addRow(execRow);
            // The history row takes the execution row's TASK_EXECUTION_ID as it stands before the
            // add; flows have no execution row, so for them it stays unset.
            history.set("TASK_EXECUTION_ID", execRow.get("TASK_EXECUTION_ID"));
        }
        dataObject.addRow(history);
        CommonUtil.getPersistenceLite().add(dataObject);
        // Read only after the add; updateStatus uses it to find this run's history row.
        Long executionId = (Long) history.get("AUTOMATION_EXECUTION_ID");

        Job job;
        try {
            if (isTask) {
                // For a single task, the task JSON itself, with the run's ids added, becomes the
                // ManagementTask.
                task.put("OPERATION_DETAILS", TaskUtils.getOperationDetailsForTask(tasks.get(0), accountId, userId));
                task.put("TASK_EXECUTION_ID", execRow.get("TASK_EXECUTION_ID")).put("TASK_INPUT_ID", taskInputId).put("O365_ACCOUNT_ID", accountId)
                        .put("USER_ID", userId).put("IS_AUTOMATION", true).putOpt("VALUE_MAP_ID", props.opt("VALUE_MAP_ID")).putOpt("TEMPLATE_ID", props.opt("TEMPLATE_ID"));
                ManagementTask mgmtTask = new ManagementTask(task);
                // The job is taken before queuing, so the notifier at the end can be attached to
                // it.
                job = mgmtTask.managementJob;
                ManagementThreadPool.addTaskToQueue(mgmtTask);
            } else {
                // The flow's first task supplies DATA_TABLE_NAME, and the flow name becomes the
                // task title.
                props.put("FLOW_ID", automation.get("FLOW_ID")).put("VTENANT_ID", -1L).put("TASK_INPUT_ID", taskInputId)
                        .put("AUTOMATION_EXECUTION_ID", executionId).put("DATA_TABLE_NAME", task.opt("DATA_TABLE_NAME"))
                        .put("TASK_TITLE", automation.opt("FLOW_NAME"));
                AutomationMgmtTask policyTask = new AutomationMgmtTask(props);
                job = policyTask.job;
                ManagementThreadPool.addTaskToQueue(policyTask);
            }
        } catch (Exception e) {
            // A task that can't start (its PowerShell module not installed ...) ends its objects with the message, as
            // a task whose sessions fail does.
            if (isTask) {
                // Only a single task has an execution row to stop. Both kinds mark their input
                // objects failed with the exception message.
                TaskStatusHandler.updateTaskGenerationDetails((Long) execRow.get("TASK_EXECUTION_ID"), TaskStatusHandler.STOPPED, e.getMessage());
            }
            new TaskInputProvider(taskInputId).updateObjectsStateInBulk(e.getMessage(), TaskStatus.getStatusCode(TaskStatus.FAILURE));
            // The history shows COMPLETED_ERROR, and the exception still reaches the scheduler.
            updateStatus(executionId, "COMPLETED_ERROR");
            throw e;
        }
        // Any error counts. For example, 1 failed object out of 100 still gives COMPLETED_ERROR,
        // as does the job's error flag on its own.
        job.addJobNotifier(done -> updateStatus(executionId, done.isHasError() || done.getErrors() > 0 ? "COMPLETED_ERROR" : "COMPLETED"));
    }

    /** The data source's configuration as its handler gives it, with the handler and the type. */
    private static JSONObject getDataSourceConfiguration(Long configId, Long userId) throws Exception {
        List<String> tables = Arrays.asList("O365DataSourceConfig", "O365DataSourceTypes", "O365FileDataSource", "O365ReportDataSource", "O365ReportDataSourceColumn", "O365AppDataSource");
        // The first two tables are required, and subList(2, size) makes the four per-type tables
        // optional, so a configuration with no rows in some of them still loads.
        DataObject configDO = CommonUtil.getPersistenceLite().get(tables, tables.subList(2, tables.size()),
                new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), configId, QueryConstants.EQUAL));
        Row config = configDO.getFirstRow("O365DataSourceConfig");
        // A HANDLER_CLASS set on the configuration row overrides the one of its data source type.
        String handler = (String) (config.get("HANDLER_CLASS") != null ? config.get("HANDLER_CLASS") : configDO.getFirstValue("O365DataSourceTypes", "HANDLER_CLASS"));
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        // The handler must be a DataSourceConfig with a public constructor that takes an
        // ADSResourceBundle, or this call throws.
        DataSourceConfig dataSourceConfig = (DataSourceConfig) Class.forName(handler).getConstructor(ADSResourceBundle.class).newInstance(rb);
        return dataSourceConfig.getConfiguration(configDO).put("HANDLER_CLASS", handler).put("DATA_SOURCE_TYPE", config.get("DATA_SOURCE_TYPE"))
                .put("DATA_SOURCE_CONFIG_ID", configId);
    }

    private static void updateStatus(Long executionId, String status) {
        UpdateQuery update = new UpdateQueryImpl("O365AutomationHistory");
        update.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), executionId, QueryConstants.EQUAL));
        update.setUpdateColumn("STATUS", status);
        // A failed update is logged, not thrown, so it cannot break the start-failure path or the
        // job notifier.
        try {
            CommonUtil.getPersistenceLite().update(update);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "O365AutomationTask -> status of automation execution " + executionId, e);
        }
    }
}
