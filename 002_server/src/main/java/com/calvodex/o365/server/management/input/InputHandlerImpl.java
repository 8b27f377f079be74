/*
 * Turns a management task's input into stored object rows, checks each row, and later shows those
 * rows as a paged summary. The input comes from UI template values and from records of configured
 * data-source readers. Each input becomes a row in O365MgmtTaskInputVsObjs plus a row in the
 * task's data table. Construction reads the license limits, merges per-operation metadata in init
 * and, unless resuming, reads and stores every object through initTask. A later updateManagedObj
 * call marks rows outside the technician's delegation or managed scope as failed, and
 * DeriveAttributes then fills data columns from object tables. The static methods serve the
 * summary, selection and execution steps, and the shared skipedUpdateObjects map holds deferred
 * column updates until updateSkippedObjects applies them.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.datasource.report.ReportConfigImpl;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskInterceptor;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskStatusHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.validation.InputValidator;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.templates.Template;
import com.calvodex.o365.server.troubleShooting.TroubleShootingHandler;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.util.StringUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one task input. The constructor runs the whole intake, and the same instance
 * must then be used for updateManagedObj, because the managed-object checks and DeriveAttributes
 * read its taskInputId, dataTableName and accountId.
 */
public class InputHandlerImpl {
    /**
     * Built at the end of init from the collected rules and value maps. addObjectToDataTable asks
     * it for both the per-row rule check and the delegation check.
     */
    private InputValidator inputValidator = null;
    public static Logger logger = Logger.getLogger("O365Logger");
    /**
     * taskInputId keys the input details row and every object row. When valueMapId is set, the
     * validator is built without the feasible-value map, and addObjectToDataTable skips
     * validateDelegatedInput.
     */
    private Long taskInputId, valueMapId;
    private Long userId;
    /**
     * Batch of new object rows and data-table rows not yet written. persistInputData adds it, and
     * addObjectToDataTable replaces it with an empty object after each flush.
     */
    private DataObject inputDO;
    private int addedObjects = 1;    //arbitrary value to avoid first loop run of persistInputData
    //indicate license is unlimited or not
    private boolean isUnlimitedLicense = false;
    /**
     * Set in readObjects when props carry TEMPLATE_ID. Template inputs do not get delegation
     * messages written onto their rows.
     */
    private boolean isTemplateInput = false;
    /**
     * Counts objects that are not from a report and are checked against licensesCount; it only
     * grows when the license is limited. Example: with licensesCount 3, the fourth and later such
     * objects are marked as over the license.
     */
    private int totalObjects = 0;
    /**
     * Never null after the constructor: a missing count is stored as 0, and -1 marks an unlimited
     * license.
     */
    private Long licensesCount;
    private String dataTableName;
    /**
     * Input attribute names that identify an object, in order. The first one present in an input
     * becomes its OBJECT_NAME.
     */
    private List<String> objectIdentifiers;
    //Case-insensitive attribute lookups
    private Map<String, String> attribColNameMapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Parameters shown in the summary view. A data column is added only for a parameter in this
     * set, or, for UI inputs, for one in the output parameters.
     */
    private Set<String> summaryViewParams = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * dataSourceRule is handed to every data-source reader; inputRule feeds the InputValidator.
     */
    private HashSet<Rule> dataSourceRule = new HashSet<>();
    private HashSet<Rule> inputRule = new HashSet<>();
    /**
     * Data-source configurations, each read by readObjects. When null, the input comes only from
     * the UI value map.
     */
    private JSONArray configurations = null;
    private String csvFile = null;
    protected Long accountId = null;
    private Long vTenantId = null;
    /**
     * Shared by all instances and keyed by task input id. Each entry maps an object generation id
     * to the column values DeriveAttributes found but did not write, plus DATA_TABLE_NAME.
     * updateSkippedObjects applies an entry and then removes it.
     */
    private static ConcurrentHashMap<Long, HashMap<Long, HashMap>> skipedUpdateObjects = new ConcurrentHashMap<>();
    /**
     * Maps each canonical parameter name, with keys kept sorted, to its accepted aliases.
     * fillInputObjectWithParamAliases copies an alias value into a missing canonical key.
     */
    private SetMultimap<String, String> paramVsAliases = MultimapBuilder.treeKeys().hashSetValues().build();
    /**
     * Maps each attribute to the set of values the technician is delegated for, merged over all
     * operations. Its key set also decides which reader headers and UI inputs get data columns.
     */
    private HashMap<String, HashSet<String>> delegatedAttribVsFeasibleValues = new HashMap<>();
    /**
     * Reader headers that passed the delegation filter, in first-seen order. initTask passes them
     * to TaskUtils.getCSVOptions.
     */
    private HashSet<String> permittedParams = new LinkedHashSet<>();
    /**
     * Created from TASK_ID in init. It rewrites each input's cmdlet parameters before
     * preprocessing.
     */
    private TaskInterceptor.Executor executor;
    ADSResourceBundle rb;

    /**
     * Runs the whole intake on construction. props must hold USER_ID, O365_ACCOUNT_ID and TASK_ID,
     * and, when MULTIPLE_TASKS is set, a TASKS list of Long ids. The license counts as unlimited
     * when the license code is "T", when the count is -1, or when the license name contains a
     * fixed product name. An unlimited license skips the per-object license check.
     */
    public InputHandlerImpl(JSONObject props) throws Exception {
        this.rb = HDTAuthHandler.getDefaultADSResourceBundle((Long) props.getLong("USER_ID"));
        // A null count becomes 0 before the comparison in addObjectToDataTable. With a limited
        // license and 0 licenses, every object not read from a report is marked over the license.
        licensesCount = LicenseHandler.getUserLicenseCount();
        licensesCount = licensesCount == null ? 0L : licensesCount;
        isUnlimitedLicense = LicenseManager.getLicenseCode().equals("T") ||
                licensesCount == -1;
        if (LicenseHandler.licenseName != null && LicenseHandler.licenseName.contains("ADManager Plus")) {
            isUnlimitedLicense = true;
        }
        // init runs after the license fields are set, because it can go straight on to initTask
        // and read every input object.
        init(props);
        logger.log(Level.INFO, "Is unlimited license :: " + isUnlimitedLicense + "licenses count ::" + licensesCount);
    }

    //Applies the column updates that were deferred for the given task input and clears them.
    public static void updateSkippedObjects(long taskInputId) {
        try {
            if (skipedUpdateObjects.get(taskInputId) != null) {
                HashMap<Long, HashMap> skipedObjects = skipedUpdateObjects.get(taskInputId);
                for (Long objectId : skipedObjects.keySet()) {
                    HashMap<String, Object> object = skipedObjects.get(objectId);
                    String dataTableName = (String) object.get("DATA_TABLE_NAME");
                    UpdateQuery updateQuery = new UpdateQueryImpl(dataTableName);
                    updateQuery.setCriteria(new Criteria(Column.getColumn(dataTableName, "OBJECT_GENERATION_ID"), objectId, QueryConstants.EQUAL));
                    for (String column : object.keySet()) {
                        if (!column.equals("DATA_TABLE_NAME")) {
                            Object value = object.get(column);
                            updateQuery.setUpdateColumn(column, value);
                        }
                    }
                    if (!updateQuery.getUpdateColumns().isEmpty()) {
                        CommonUtil.getPersistenceLite().update(updateQuery);
                    }
                }
                skipedUpdateObjects.remove(taskInputId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "InputHandlerImpl::updateSkippedObjects :: ", e);
        }
    }

    /**
     * Runs the managed-object checks for an input that has already been read. resetExistingStatus
     * runs first, then checkAndUpdateManagedObjects. The request reaches
     * TaskStatusHandler.addInputProcessedList only when the checks complete; an exception from
     * them is logged and that last step is skipped.
     */
    public void updateManagedObj(JSONObject requestObj) {
        try {
            // Failures left by earlier managed-object checks are cleared first so that the checks
            // below start from a clean state. Each check only ever marks rows as failed.
            resetExistingStatus();
            checkAndUpdateManagedObjects(requestObj);
            TaskStatusHandler.addInputProcessedList(requestObj, true);
        } catch (Exception e) {
            logger.log(Level.INFO, "TasksAction::updateManagedObj :: ", e);
        }
    }

    /**
     * Clears earlier failures of this task input. It matches rows whose STATUS_CODE is the FAILURE
     * code, or whose STATUS is one of the two keys the virtual-tenant checks write with code -99,
     * which the code test alone would not match. Those rows go back to HAS_ERROR false, code 0 and
     * no status. Rows failed with other codes and statuses, such as the license limit, stay as
     * they are.
     */
    private void resetExistingStatus() {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"), TaskStatus.getStatusCode(TaskStatus.FAILURE), QueryConstants.EQUAL)
                    .or(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS"), new String[]{"o365.mgmt.error_msg.error.owner_not_delegated", "o365.mgmt.error_msg.error.not_available_in_vt"}, QueryConstants.IN)));
            updateQuery.setUpdateColumn("HAS_ERROR", false);
            updateQuery.setUpdateColumn("STATUS_CODE", 0);
            updateQuery.setUpdateColumn("STATUS", null);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, "TasksAction::updateManagedObj :: ", e);
        }
    }

    /**
     * during schedule input will have value for tasks
     * and user input will have value for task
     */
    private void init(JSONObject props) throws Exception {
        this.userId = props.getLong("USER_ID");
        this.accountId = props.getLong("O365_ACCOUNT_ID");
        // A present TASK_INPUT_ID makes initTask reuse that input details row instead of creating
        // a new one.
        Long taskInputId = props.has("TASK_INPUT_ID") ? props.getLong("TASK_INPUT_ID") : null;
        // vTenantId falls back to -1 when absent. It is passed with the user and account to
        // HDTAuthObject.getNonDelegatedOperationParamsForTask for every operation.
        this.vTenantId = props.optLong("VTENANT_ID", -1);
        if (props.has("CONFIGURATIONS")) {
            this.configurations = props.getJSONArray("CONFIGURATIONS");
        }
        if (props.has("VALUE_MAP_ID")) {
            this.valueMapId = props.getLong("VALUE_MAP_ID");
        }
        if (props.has("FILE_URL")) {
            this.csvFile = props.optString("FILE_URL", null);
        }
        this.executor = new TaskInterceptor.Executor(props.getLong("TASK_ID"));
        JSONArray operations = new JSONArray();
        ArrayList operationsList = new ArrayList<>();
        Boolean skipValidation = false;
        // Keys and values are compared without case, so feasible values merged from different
        // operations collapse regardless of case.
        TreeMultimap<String, String> feasibleValueMap = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);
        // Multi-task input: the metadata of every task and operation is merged into one set of
        // maps. props is rewritten for each task, so TASK_TYPE and OBJECT_TYPE end up holding the
        // last task's values.
        if (props.optBoolean("MULTIPLE_TASKS")) {
            objectIdentifiers = new ArrayList<>();
            // TASKS is cast to a raw ArrayList of Long ids, so it must be put into props as a Java
            // list, not a JSONArray.
            ArrayList tasks = (ArrayList) props.get("TASKS");
            for (int i = 0; i < tasks.size(); i++) {
                Long taskId = (Long) tasks.get(i);
                JSONObject taskDetails = TaskUtils.getTask(taskId, this.userId);
                int taskType = Integer.parseInt(taskDetails.getString("TASK_TYPE"));
                props.put("TASK_TYPE", taskType);
                props.put("OBJECT_TYPE", taskDetails.getString("OBJECT_TYPE"));
                // Input rules are collected until a creation task has been seen. The creation
                // task's own rule is still added, because the flag is set only after this check;
                // tasks after it add none.
                if (!props.has("HAS_CREATION_TASK") && taskDetails.has("INPUT_VALIDATION_RULE")) {
                    inputRule.add((Rule) taskDetails.get("INPUT_VALIDATION_RULE"));
                }
                if (SubOperationImpl.Type.isCreateType(props.getInt("TASK_TYPE")) ||
                        SubOperationImpl.Type.isCreateTypeWithoutPassword(props.getInt("TASK_TYPE"))) {
                    props.put("HAS_CREATION_TASK", true);
                }
                // The first task that names a data table decides the table for the whole input.
                if (dataTableName == null) {
                    dataTableName = taskDetails.optString("DATA_TABLE_NAME", null);
                }
                // Identifier names from all tasks are merged in order without duplicates. Example:
                // tasks with "A,B" and "B,C" give [A, B, C].
                String tempString = taskDetails.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null);
                List<String> list = Arrays.asList(tempString.split(","));
                for (String s : list) {
                    if (!objectIdentifiers.contains(s)) {
                        objectIdentifiers.add(s);
                    }
                }
                // For each operation, the ids of its sub-operations and its METHOD select the
                // metadata to merge.
                JSONArray tops = TaskUtils.getOperationDetailsForTask(taskId, accountId, this.userId);
                for (int j = 0; j < tops.length(); j++) {
                    JSONObject operation = tops.getJSONObject(j);
                    operations.put(operation);
                    Object[] executionIds = TaskUtils.getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
                    String method = operation.getString("METHOD");
                    feasibleValueMap.putAll(TaskUtils.getAttribVsFeasibleValues(executionIds, method));
                    attribColNameMapping.putAll(TaskUtils.getDataTableColNameMap(executionIds, method));
                    summaryViewParams.addAll(TaskUtils.getSummaryParams(executionIds, method));
                    paramVsAliases.putAll(TaskUtils.getParamsAliases(executionIds, method));
                    HashMap<String, HashSet<String>> delegatedAttribVsFeasibleValuesForOperation =
                            TaskUtils.getDelegatedAttribVsFeasibleValuesForOperation(HDTAuthObject.getNonDelegatedOperationParamsForTask(this.userId, this.accountId, this.vTenantId, taskId), executionIds, method, false);
                    // Delegated values are unioned per attribute: a later operation adds to the
                    // existing set instead of replacing it.
                    for (String attrib : delegatedAttribVsFeasibleValuesForOperation.keySet()) {
                        if (this.delegatedAttribVsFeasibleValues.containsKey(attrib)) {
                            this.delegatedAttribVsFeasibleValues.get(attrib).addAll(delegatedAttribVsFeasibleValuesForOperation.get(attrib));
                        } else {
                            this.delegatedAttribVsFeasibleValues.put(attrib, delegatedAttribVsFeasibleValuesForOperation.get(attrib));
                        }
                    }
                }
                Object[] ops = TaskUtils.getOperationIds(operations);
                for (Object op : ops) {
                    operationsList.add(op);
                }
            }
            // Stored back into props so later steps and callers holding props can read the merged
            // operation ids and identifiers.
            props.put("OPERATIONS", (Object) operationsList);
            props.put("OBJECT_IDENTIFIERS", (Object) objectIdentifiers);
        } else {
            // Single-task input: the task's UI type, preview option, type and template flag are
            // copied into props, where readObjects and initTask read them.
            JSONObject taskDetails = TaskUtils.getTask((Long) props.getLong("TASK_ID"), this.userId);
            props.put("UI_TYPE", taskDetails.get("UI_TYPE"));
            props.put("INPUT_PREVIEW", taskDetails.get("INPUT_PREVIEW"));
            props.put("TASK_TYPE", taskDetails.get("TASK_TYPE"));
            props.put("IS_TEMPLATE_TASK", taskDetails.getBoolean("IS_TEMPLATE_TASK"));
            props.put("OBJECT_TYPE", taskDetails.optString("OBJECT_TYPE", null));
            if (taskDetails.has("DATA_SOURCE_RULE")) {
                dataSourceRule.add((Rule) taskDetails.get("DATA_SOURCE_RULE"));
            }
            if (taskDetails.has("INPUT_VALIDATION_RULE")) {
                inputRule.add((Rule) taskDetails.get("INPUT_VALIDATION_RULE"));
            }
            dataTableName = taskDetails.optString("DATA_TABLE_NAME", null);
            // Identifier names come from the comma-separated OBJECT_IDENTIFIER_ATTRIB_NAME.
            // Example: "UserPrincipalName,Identity" gives two names, tried in that order.
            objectIdentifiers = Arrays.asList(taskDetails.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null).split(","));

            // Configurations in props take precedence over those stored with the task.
            if (props.has("CONFIGURATIONS")) {
                this.configurations = props.getJSONArray("CONFIGURATIONS");
            } else if (taskDetails.has("CONFIGURATIONS")) {
                this.configurations = taskDetails.getJSONArray("CONFIGURATIONS");
            }

            if (props.has("CSV_PATH")) {
                this.csvFile = props.optString("CSV_PATH", null);
            }

            // Same per-operation merge as in the multi-task branch, for this one task.
            operations = TaskUtils.getOperationDetailsForTask((Long) taskDetails.getLong("TASK_ID"), this.accountId, this.userId);
            for (int i = 0; i < operations.length(); i++) {
                JSONObject operation = operations.getJSONObject(i);
                Object[] executionIds = TaskUtils.getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
                String method = operation.getString("METHOD");
                feasibleValueMap.putAll(TaskUtils.getAttribVsFeasibleValues(executionIds, method));
                attribColNameMapping.putAll(TaskUtils.getDataTableColNameMap(executionIds, method));
                summaryViewParams.addAll(TaskUtils.getSummaryParams(executionIds, method));
                paramVsAliases.putAll(TaskUtils.getParamsAliases(executionIds, method));
                HashMap<String, HashSet<String>> delegatedAttribVsFeasibleValuesForOperation =
                        TaskUtils.getDelegatedAttribVsFeasibleValuesForOperation(HDTAuthObject.getNonDelegatedOperationParamsForTask(this.userId, this.accountId, this.vTenantId, taskDetails.getLong("TASK_ID")), executionIds, method, false);
                for (String attrib : delegatedAttribVsFeasibleValuesForOperation.keySet()) {
                    if (this.delegatedAttribVsFeasibleValues.containsKey(attrib)) {
                        this.delegatedAttribVsFeasibleValues.get(attrib).addAll(delegatedAttribVsFeasibleValuesForOperation.get(attrib));
                    } else {
                        this.delegatedAttribVsFeasibleValues.put(attrib, delegatedAttribVsFeasibleValuesForOperation.get(attrib));
                    }
                }
            }
            props.put("OBJECT_TYPE", taskDetails.get("OBJECT_TYPE"));
            props.put("OBJECT_IDENTIFIERS", (Object) objectIdentifiers);
        }
        // readObjects reads OPERATION_DETAILS to find the output parameters of all operations.
        props.put("OPERATION_DETAILS", operations);
        // The validator is built last, from everything merged above. With a value map, the
        // feasible-value map is left out; without one, both the rules and the feasible values are
        // passed.
        if (skipValidation) {
            inputValidator = new InputValidator(new HashSet<>(), feasibleValueMap, delegatedAttribVsFeasibleValues);
        } else if (this.valueMapId != null) {
            inputValidator = new InputValidator(inputRule, null, delegatedAttribVsFeasibleValues);
        } else {
            inputValidator = new InputValidator(inputRule, feasibleValueMap, delegatedAttribVsFeasibleValues);
        }
        // With RESUME_TIMER the handler is only prepared: no input row is created and nothing is
        // read.
        if (!props.optBoolean("RESUME_TIMER")) {
            initTask(props, taskInputId);
        }
    }

    public Long getTaskInputId() {
        return this.taskInputId;
    }

    public void setTaskInputId(Long t) {
        this.taskInputId = t;
    }

    /**
     * Reads every input object for this task input and records which data columns the summary
     * shows. The UI template values in nextRow are the base that each data-source record is merged
     * into. With no configurations but a value map, the UI values alone make one object.
     * duplicateCheck is shared by every column builder, so each parameter is listed once.
     */
    private void readObjects(JSONArray dataSourceconfigurations, JSONObject props) throws Exception {
        JSONArray dataColumns = new JSONArray();
        // TEMPLATE_ID defaults to 0 through optLong when absent.
        UIInputHandler uiInputHandler = new UIInputHandler(this.valueMapId, props.optLong("TEMPLATE_ID"), this.userId);
        JSONObject nextRow = uiInputHandler.getUIInputs();

        if (props.has("O365_ACCOUNT_ID") && props.has("UI_ELEMENTS")) {
            uiInputHandler.setAccountId(props.getLong("O365_ACCOUNT_ID"));
        }


        // Output parameters of all operations. They decide which UI inputs and output attributes
        // get columns.
        List<String> outputParams = TaskUtils.getOutputParams(props.getJSONArray("OPERATION_DETAILS"));
        List<String> duplicateCheck = new ArrayList<>();
        this.isTemplateInput = props.has("TEMPLATE_ID");
        if (dataSourceconfigurations != null) {
            for (int i = 0; i < dataSourceconfigurations.length(); i++) {
                readObjects(nextRow, dataSourceconfigurations.getJSONObject(i), dataColumns, duplicateCheck, uiInputHandler, props);
            }
        } else if (this.valueMapId != null) {
            if (this.executor != null) {
                this.executor.modifyCmdletParamsForExecution(nextRow);
            }
            // The creation flag passed to preprocessing is true only for user creation: a creation
            // task, by flag or by task type, whose OBJECT_TYPE is USER.
            addObjectToDataTable(TaskInputPreprocessor.processData(uiInputHandler, nextRow, (props.has("HAS_CREATION_TASK") ||
                            SubOperationImpl.Type.isCreateType(props.getInt("TASK_TYPE"))) && "USER".equals(props.optString("OBJECT_TYPE"))),
                    false, props.optLong("UI_TYPE", -1), props.optLong("OBJECT_GENERATION_ID", -1));
        }

        // UI input columns are listed for template tasks and for tasks whose preview option is the
        // summary table. INPUT_PREVIEW defaults to 1 when absent.
        if (props.optBoolean("IS_TEMPLATE_TASK") ||
                TaskUtils.TaskInputPreviewOption.SHOW_PREVIEW_USING_SUMMARY_TABLE == TaskUtils.TaskInputPreviewOption.getPreviewOption(props.optLong("INPUT_PREVIEW", 1))) {
            constructDataColumnForUIInputs(dataColumns, uiInputHandler.getUIElements(), duplicateCheck, outputParams);
        }

        // For task types that support output attributes, the output parameters themselves are
        // offered as columns. constructDataColumn still keeps only those in summaryViewParams that
        // have a mapped column.
        if (props.has("TASK_TYPE") && SubOperationImpl.Type.isOutputAttribSupportedType(props.getInt("TASK_TYPE"))) {
            constructDataColumn(dataColumns, duplicateCheck, outputParams);
        }

        // With SKIP_DATA_COLUMN_UPDATE the stored DATA_COLUMNS are left unchanged.
        boolean skipDataColumnUpdate = props.has("SKIP_DATA_COLUMN_UPDATE") && props.getBoolean("SKIP_DATA_COLUMN_UPDATE");
        if (!skipDataColumnUpdate) {
            updateDataColumns(dataColumns);
        }
    }

    /**
     * Reads one data-source configuration. The configuration is given the file, the rules and the
     * caller context, and its HANDLER_CLASS is loaded by reflection. The resulting reader is
     * drained record by record into addObjectToDataTable. The reader is closed in finally, also
     * when a record fails, and the exception is rethrown unchanged.
     */
    private void readObjects(JSONObject inputObj, JSONObject dataSourceconfiguration, JSONArray dataColumns, List<String> duplicateCheck,
                             UIInputHandler uiInputHandler, JSONObject props) throws Exception {
        DataSourceReader dataSourceReader = null;
        try {
            dataSourceconfiguration.put("FILE_URL", this.csvFile);
            dataSourceconfiguration.put("DATA_SOURCE_RULE", (Object) dataSourceRule);
            dataSourceconfiguration.put("O365_ACCOUNT_ID", this.accountId);
            dataSourceconfiguration.put("VTENANT_ID", this.vTenantId);
            dataSourceconfiguration.put("USER_ID", this.userId);
            dataSourceconfiguration.put("MODULE", "MANAGEMENT");
            dataSourceconfiguration.put("SESSION", props.opt("SESSION"));
            dataSourceconfiguration.put("TASK_ID", props.opt("TASK_ID"));
            dataSourceconfiguration.put("FILE_ENCODING", props.optString("FILE_ENCODING", null));
            dataSourceconfiguration.put("AUTOMATION_ID", props.opt("AUTOMATION_ID"));
            // HANDLER_CLASS must name a DataSourceConfig with a public constructor that takes an
            // ADSResourceBundle, or the reflection call throws.
            DataSourceConfig dataSourceConfig = (DataSourceConfig)
                    Class.forName(dataSourceconfiguration.optString("HANDLER_CLASS", null)).
                            getConstructor(ADSResourceBundle.class).newInstance(this.rb);
            boolean isFromTable = false;
            // Report sources get the default configuration ids of every task in TASKS for data
            // source type 2. Their objects are marked as coming from a table, which exempts them
            // from the license count.
            if (dataSourceConfig instanceof ReportConfigImpl) {
                if (props.has("TASKS")) {
                    dataSourceConfig.setDefaultConfigIds(getdefaultConfigIds((List) props.get("TASKS"), 2));
                }
                isFromTable = true;
            }
            // The account and the delegated attributes are set on the UI input handler before any
            // record is preprocessed.
            uiInputHandler.setAccountId(accountId);
            uiInputHandler.setDelegatedAttributes(delegatedAttribVsFeasibleValues);
            dataSourceReader = dataSourceConfig.getDataReader(dataSourceconfiguration);
            // Only reader headers that are delegated attributes, matched as written or
            // lower-cased, become data columns and CSV option parameters.
            List<String> permittedHeaders = new ArrayList<>();
            Set<String> delegatedParams = delegatedAttribVsFeasibleValues.keySet();
            if(dataSourceReader.getPermittedParams() != null) {
                for(String key : dataSourceReader.getPermittedParams()){
                    if(delegatedParams.contains(key) || delegatedParams.contains(key.toLowerCase()))
                        permittedHeaders.add(key);
                }
            }
            if (permittedHeaders != null) {
                permittedParams.addAll(permittedHeaders);
                constructDataColumn(dataColumns, duplicateCheck, permittedHeaders);
            }
            
            while (dataSourceReader.hasNext()) {
                // Each record starts from a fresh copy of the UI values, made by reparsing their
                // JSON text, so one record's values never leak into the next. The record's fields
                // are then merged into that copy.
                JSONObject inputs = new JSONObject(inputObj.toString());
                JSONUtil.mergeJSON(dataSourceReader.next(), inputs, false);
                if (this.executor != null) {
                    this.executor.modifyCmdletParamsForExecution(inputs);
                }
                addObjectToDataTable(TaskInputPreprocessor.processData(uiInputHandler, inputs, (props.has("HAS_CREATION_TASK") ||
                                SubOperationImpl.Type.isCreateType(props.getInt("TASK_TYPE"))) &&
                                "USER".equals(props.optString("OBJECT_TYPE"))),
                        isFromTable, props.optLong("UI_TYPE", -1), props.optLong("OBJECT_GENERATION_ID", -1));
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (dataSourceReader != null) {
                dataSourceReader.close();
            }
        }
    }

    /**
     * Returns the DATA_SOURCE_CONFIG_ID of every link row that joins the given tasks to a
     * configuration of the given data source type. The list is empty when none match.
     */
    private List<Long> getdefaultConfigIds(List taskIds, int dataSourceType) throws Exception {
        List<Long> configIdList = new ArrayList<>();
        List<String> tables = new ArrayList<>();
        tables.add("O365MgmtTaskVsDataSourceConfig");
        tables.add("O365DataSourceConfig");
        Criteria crit = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig",
                "TASK_ID"), taskIds.toArray(), QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"),
                dataSourceType, QueryConstants.EQUAL));
        DataObject dO = CommonUtil.getPersistence().get(tables, crit);
        Iterator<Row> rows = dO.getRows("O365MgmtTaskVsDataSourceConfig");
        while (rows.hasNext()) {
            configIdList.add((Long) rows.next().get("DATA_SOURCE_CONFIG_ID"));
        }
        return configIdList;
    }

    /**
     * Adds a summary column for each delegated UI input that has a data-table column and is either
     * a summary parameter or an output parameter. A custom-attributes element is expanded: its
     * VALUE is a JSON array whose SERVER_VALUE entries are checked one by one, and the element
     * qualifies when its own name or any entry is delegated. Each column keeps DATA_TYPE so
     * getSummaryTable can turn stored values into display values.
     */
    private void constructDataColumnForUIInputs(JSONArray selectColumns, JSONArray uiElements, List<String> duplicateCheck, List<String> outputParams)
            throws Exception {
        Map<String, String> attribColNameMapping = getAttribColNameMapping();
        // A null uiElements array adds no columns.
        for (int i = 0; uiElements != null && i < uiElements.length(); i++) {
            JSONObject uiElement = uiElements.getJSONObject(i);
            String attribute = uiElement.optString("PARAM_NAME", null);
            if(this.delegatedAttribVsFeasibleValues.containsKey(attribute) || this.delegatedAttribVsFeasibleValues.containsKey(attribute.toLowerCase())
                    || isDelegatedAttribVsFeasibleValuesContainsElement(uiElement)){
                Integer dataType = uiElement.getInt("DATA_TYPE");

                switch (ColumnDataType.getColumnDataType(dataType)) {
                    case CUSTOM_ATTRIBUTES:
                        JSONArray customAttrs = new JSONArray(uiElement.optString("VALUE", null));
                        int attrLength = customAttrs.length();
                        for (int itr = 0; itr < attrLength; itr++) {
                            JSONObject custAttr = customAttrs.getJSONObject(itr);
                            attribute = custAttr.optString("SERVER_VALUE", null);
                            if (attribColNameMapping.containsKey(attribute) && (summaryViewParams.contains(attribute) ||
                                    (outputParams != null && outputParams.contains(attribute))) && !duplicateCheck.contains(attribute)) {
                                duplicateCheck.add(attribute);
                                selectColumns.put(
                                        new JSONObject()
                                                .put("TABLE", getDataTableName())
                                                .put("COLUMN", attribColNameMapping.get(attribute))
                                                .put("PARAMETER", attribute)
                                                .put("DATA_TYPE", dataType)
                                );
                            }
                        }
                        break;

                    default:
                        if (attribColNameMapping.containsKey(attribute) && (summaryViewParams.contains(attribute) ||
                                (outputParams != null && outputParams.contains(attribute))) && !duplicateCheck.contains(attribute)) {
                            duplicateCheck.add(attribute);
                            selectColumns.put(
                                    new JSONObject()
                                            .put("TABLE", getDataTableName())
                                            .put("COLUMN", attribColNameMapping.get(attribute))
                                            .put("PARAMETER", attribute)
                                            .put("DATA_TYPE", dataType)
                            );
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns true when the element is a custom-attributes element and one of its SERVER_VALUE
     * names is delegated, matched as written or lower-cased. Other data types give false, and so
     * does any parsing error, which is logged.
     */
    private boolean isDelegatedAttribVsFeasibleValuesContainsElement(JSONObject uiElement){
        boolean isPresent = false;
        try{
            Integer dataType = uiElement.getInt("DATA_TYPE");

            switch (ColumnDataType.getColumnDataType(dataType)) {
                case CUSTOM_ATTRIBUTES:
                    JSONArray values = new JSONArray(uiElement.optString("VALUE"));
                    for (int i=0;i<values.length();i++) {
                        JSONObject valueObject = values.getJSONObject(i);
                        String attributeName = valueObject.optString("SERVER_VALUE");
                        if (this.delegatedAttribVsFeasibleValues.containsKey(attributeName) || this.delegatedAttribVsFeasibleValues.containsKey(attributeName.toLowerCase())) {
                            isPresent = true;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }catch(Exception e){
            logger.log(Level.INFO, "InputHandlerImpl::isDelegatedAttribVsFeasibleValuesContainsElement :: ", e);
        }
        return isPresent;
    }

    /**
     * Adds a column for each name that is a summary parameter, has a data-table column and is not
     * yet listed. Unlike the UI variant, it stores no DATA_TYPE, so getSummaryTable does no
     * display-value conversion for these columns.
     */
    private void constructDataColumn(JSONArray selectColumns, List<String> duplicateCheck, Collection<String> permittedHeaders) throws Exception {
        Map<String, String> attribColNameMapping = getAttribColNameMapping();
        for (String attribute : permittedHeaders) {
            if (summaryViewParams.contains(attribute) && attribColNameMapping.containsKey(attribute) && !duplicateCheck.contains(attribute)) {
                duplicateCheck.add(attribute);
                selectColumns.put(
                        new JSONObject()
                                .put("TABLE", getDataTableName())
                                .put("COLUMN", attribColNameMapping.get(attribute))
                                .put("PARAMETER", attribute)
                );
            }
        }
    }

    /**
     * Stores the column list as JSON text on this task input's details row. getSummaryTable reads
     * it back as DATA_COLUMNS.
     */
    private void updateDataColumns(JSONArray selectColumns) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtInputDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("DATA_COLUMNS", selectColumns.toString());
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    String getDataTableName() {
        return dataTableName;
    }

    public Map<String, String> getAttribColNameMapping() {
        return this.attribColNameMapping;
    }

    /**
     * Creates or loads the input details row, reads and stores every object, then writes
     * TOTAL_COUNT and, for single non-creation tasks, CSV_OPTIONS back to the same row. A new row
     * starts as WAITING with a count of 0, and its TASK_INPUT_ID is read back from the row after
     * the add.
     */
    private void initTask(JSONObject props, Long taskInputId) throws Exception {
        DataObject dO = null;
        Row row = null;
        if (taskInputId == null) {
            dO = new WritableDataObject();
            row = new Row("O365MgmtInputDetails");
            row.set("DATA_TABLE_NAME", dataTableName);
            row.set("STATUS_CODE", TaskStatusHandler.WAITING);
            row.set("TOTAL_COUNT", 0);
            dO.addRow(row);
            CommonUtil.getPersistenceLite().add(dO);
        } else {
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"),
                    taskInputId,
                    QueryConstants.EQUAL);
            dO = CommonUtil.getPersistence().get("O365MgmtInputDetails", criteria);
            row = dO.getFirstRow("O365MgmtInputDetails");
        }
        // Must be set before readObjects, because every object row and the DATA_COLUMNS update use
        // it.
        this.taskInputId = (Long) row.get("TASK_INPUT_ID");
        logger.log(Level.INFO, "Input processing started");
        this.inputDO = new WritableDataObject();
        readObjects(configurations, props);
        // Flushes the rows left after the last 500-object batch.
        persistInputData();
        // addedObjects starts at 1, so subtracting 1 gives the number of objects read. Example:
        // three records leave addedObjects at 4 and TOTAL_COUNT at 3.
        row.set("TOTAL_COUNT", this.addedObjects - 1);
        // CSV_OPTIONS are built from the operation details, the user and the permitted reader
        // headers. Multi-task and creation inputs get none.
        if (!props.optBoolean("MULTIPLE_TASKS") && !SubOperationImpl.Type.isCreateType(props.optInt("TASK_TYPE")) &&
                !SubOperationImpl.Type.isCreateTypeWithoutPassword(props.optInt("TASK_TYPE"))) {
            row.set("CSV_OPTIONS", TaskUtils.getCSVOptions(props.getJSONArray("OPERATION_DETAILS"), this.userId, this.permittedParams));
        }
        dO.updateRow(row);
        CommonUtil.getPersistenceLite().update(dO);
    }

    /**
     * Turns one input into an object row in O365MgmtTaskInputVsObjs and a row in the task's data
     * table. A generation id with no stored object row, such as the default -1, creates both rows
     * in the pending batch, with the license, duplicate, rule and delegation results. An existing
     * id refreshes OBJECT_NAME and rewrites its data row directly. Each mapped attribute is
     * written to its column.
     */
    private void addObjectToDataTable(JSONObject inputData, boolean isFromTable, long uiType, long objectGenerationId) throws Exception {
        String errorMsg = null, objectIdentifier;
        JSONArray extendedProperties = FeatureUtil.ApplicationIntegration.getExtendedProperties(inputData);
        // For the site modification table, SiteType, Language, SensitivityLabel and TimeZone are
        // replaced by the server value TaskUtils.getServerValue returns for the account. A null
        // result keeps the input value.
        if(this.dataTableName.equals("O365SharePointMgmtModification")) {
            if(inputData.has("SiteType")) {
                Object serverVaue = TaskUtils.getServerValue(inputData.get("SiteType"), accountId);
                if(serverVaue != null){
                    inputData.put("SiteType", serverVaue);
                }
            }

            if(inputData.has("Language")) {
                Object serverVaue = TaskUtils.getServerValue(inputData.get("Language"), accountId);
                if(serverVaue != null){
                    inputData.put("Language", serverVaue);
                }
            }

            if(inputData.has("SensitivityLabel")) {
                Object serverVaue = TaskUtils.getServerValue(inputData.get("SensitivityLabel"), accountId);
                if(serverVaue != null){
                    inputData.put("SensitivityLabel", serverVaue);
                }
            }

            if(inputData.has("TimeZone")) {
                Object serverVaue = TaskUtils.getServerValue(inputData.get("TimeZone"), accountId);
                if(serverVaue != null){
                    inputData.put("TimeZone", serverVaue);
                }
            }

        }
        // A duplicate flagged by preprocessing arrives as ERROR_MSG. It is recorded below with
        // status code 19 unless a later check replaces it.
        if(inputData.has("ERROR_MSG_KEY") &&
                inputData.getString("ERROR_MSG_KEY").equals("o365.mgmt.error_msg.duplicate_value_found")){
            errorMsg = inputData.getString("ERROR_MSG");
        }
        // Flush point, checked before the current object is added. Because addedObjects starts at
        // 1, the first flush comes when it reaches 500 and writes the 499 objects read so far;
        // after that, a flush happens every 500 objects.
        if (this.addedObjects % 500 == 0) {
            persistInputData();
            this.inputDO = new WritableDataObject();
        }


        JSONObject delegationValidationResultObj = new JSONObject();
        // Delegation is checked only when there is no value map. Otherwise the result object stays
        // empty, so none of its keys are found below.
        if (this.valueMapId == null) {
            delegationValidationResultObj = this.inputValidator.validateDelegatedInput(inputData);
        }
        // Aliases are filled in before identifiers are looked up, so an input that uses an alias
        // still gets its OBJECT_NAME.
        fillInputObjectWithParamAliases(inputData, paramVsAliases);
        Object objectGenId = null;
        // Finds an object row already stored under the given generation id; new inputs have none.
        Criteria c = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"),
                objectGenerationId,
                QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("O365MgmtTaskInputVsObjs", c);
        if (dataObject.isEmpty()) {
            Row inputObject = new Row("O365MgmtTaskInputVsObjs");
            inputObject.set("TASK_INPUT_ID", this.taskInputId);
            inputObject.set("IS_PROCESSED", false);

            // The first identifier name present in the input supplies OBJECT_NAME. When none is
            // present, OBJECT_NAME is empty and the first identifier key is added to the input
            // with an empty value.
            List list = CollectionUtil.intersection(objectIdentifiers, inputData);
            if (!list.isEmpty()) {
                objectIdentifier = (String) list.get(0);
                inputObject.set("OBJECT_NAME", inputData.get(objectIdentifier) != null ?
                        inputData.get(objectIdentifier) : "");
            } else {
                inputObject.set("OBJECT_NAME", "");
                inputData.put(objectIdentifiers.iterator().next(), "");
            }
            inputObject.set("STATUS_CODE", 0);
            // Report input and unlimited licenses skip the count. For the rest, totalObjects is
            // raised only here, and the short-circuit keeps report rows from using up licenses. An
            // object over the count is marked with the license key, keeps STATUS_CODE 0 and skips
            // the other checks.
            if (!isFromTable && !this.isUnlimitedLicense && ++this.totalObjects > this.licensesCount) {
                inputObject.set("STATUS", "o365.mgmt.input.common.cant_perform_op_license_exceeded");
                inputObject.set("HAS_ERROR", true);
            } else {
                // Overrides apply in order. The duplicate message is set first, and a rule failure
                // then replaces it. A delegation error is written only when the rules pass, and it
                // replaces STATUS and STATUS_CODE while HAS_ERROR stays as set.
                if (errorMsg != null) {
                    inputObject.set("STATUS", errorMsg);
                    inputObject.set("STATUS_CODE", 19);
                    inputObject.set("HAS_ERROR", true);
                }
                String error = this.inputValidator.validate(inputData);
                if (error != null) {
                    inputObject.set("STATUS", error);
                    // A rule failure gets the FAILURE_WITH_DELEGATION_EXCLUSION code when
                    // delegation also excluded parameters, and -99 otherwise.
                    inputObject.set("STATUS_CODE", delegationValidationResultObj.has("NON_DELEGATED_PARAMS")
                            && delegationValidationResultObj.getJSONArray("NON_DELEGATED_PARAMS").length() > 0 ?
                            TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_EXCLUSION) : -99);
                    inputObject.set("HAS_ERROR", true);
                } else if (delegationValidationResultObj.has("ERROR_MESSAGE") && !this.isTemplateInput) {
                    // Delegation errors are not recorded here for template inputs.
                    inputObject.set("STATUS", delegationValidationResultObj.getString("ERROR_MESSAGE"));
                    // A delegation error sets HAS_ERROR only when some parameter carries a
                    // non-delegated value. Otherwise the row keeps its delegation status without
                    // HAS_ERROR, so executeTaskWithSelectedObjects does not delete it.
                    inputObject.set("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.DELEGATION_ERROR));
                    if(delegationValidationResultObj.has("PARAMS_WITH_NON_DELEGATED_VALUES")){
                        inputObject.set("HAS_ERROR", true);
                    }
                }
            }
            // Every new object gets a random correlation id. When extended properties are present,
            // a row already in error reports its status code for that id through
            // FeatureUtil.ApplicationIntegration.updateTaskStatus, and the properties are stored
            // as JSON text.
            String correlationId = UUID.randomUUID().toString();
            inputObject.set("CORRELATION_ID", correlationId);
            if(extendedProperties != null){
                if(inputObject.get("HAS_ERROR") != null && (boolean)inputObject.get("HAS_ERROR")) {
                    FeatureUtil.ApplicationIntegration.updateTaskStatus(correlationId, (int) inputObject.get("STATUS_CODE"), extendedProperties);
                }
                inputObject.set("EXTENDED_PROPERTIES", extendedProperties.toString());
            }
            this.inputDO.addRow(inputObject);
            // The data-table row below is keyed by the value read from the new object row, so both
            // rows share one OBJECT_GENERATION_ID.
            objectGenId = inputObject.get("OBJECT_GENERATION_ID");
        } else {
            //Refresh OBJECT_NAME of the existing object
            List list = CollectionUtil.intersection(objectIdentifiers, inputData);
            if (!list.isEmpty()) {
                Row row = dataObject.getRow("O365MgmtTaskInputVsObjs");
                objectIdentifier = (String) list.get(0);
                // OBJECT_NAME is rewritten only when the identifier value is present and differs
                // from the stored name.
                if (inputData.get(objectIdentifier) != null && !row.get("OBJECT_NAME").equals(inputData.get(objectIdentifier))) {
                    DataObject dO = CommonUtil.getPersistence().get("O365MgmtTaskInputVsObjs", c);
                    Row inputObject = dO.getRow("O365MgmtTaskInputVsObjs");
                    inputObject.set("OBJECT_NAME", inputData.get(objectIdentifier));
                    dO.updateRow(inputObject);
                    CommonUtil.getPersistenceLite().update(dO);
                }
            }
            objectGenId = objectGenerationId;

        }
        // For user modification, PrimarySmtpAddress stands in for a missing UserPrincipalName
        // before the columns are written.
        switch (this.dataTableName) {
            case "O365MgmtUserModification":
                if (!inputData.has("UserPrincipalName") && inputData.has("PrimarySmtpAddress")) {
                    inputData.put("UserPrincipalName", inputData.get("PrimarySmtpAddress"));
                }
                break;
            default:
                break;
        }
        Row row = null;
        DataObject dO = null;
        boolean isUpdated = false;
        // For a stored object, its existing data row is loaded and updated in place. If the data
        // table has no row for it, a new row is added to the batch instead.
        if (!dataObject.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn(this.dataTableName, "OBJECT_GENERATION_ID"),
                    objectGenerationId,
                    QueryConstants.EQUAL);
            dO = CommonUtil.getPersistence().get(this.dataTableName, criteria);
            if (!dO.isEmpty()) {
                row = dO.getFirstRow(this.dataTableName);
                isUpdated = true;
            }
        }
        // Each mapped attribute is written to its column. The row is created lazily inside the
        // loop, so an empty mapping writes no data row. A present value is stored, and values for
        // boolean columns go through PowerShellUtil.isPowerShellTrue. A missing value is set to
        // null when a generation id was given, which clears old values on a re-read; for new
        // objects it is left unset.
        for (Map.Entry<String, String> attribColName : getAttribColNameMapping().entrySet()) {
            String key = attribColName.getKey();
            String keyVal = attribColName.getValue();
            if (row == null) {
                row = new Row(this.dataTableName);
                row.set("OBJECT_GENERATION_ID", objectGenId);
            }
            if (inputData.has(key) && inputData.get(key) != null) {
                if (row.getSQLType(row.findColumn(keyVal)) == Types.BOOLEAN) {
                    row.set(keyVal, PowerShellUtil.isPowerShellTrue(inputData.get(key).toString()));
                } else {
                    row.set(keyVal, inputData.get(attribColName.getKey()));
                }
            } else if (objectGenerationId != -1) {
                row.set(keyVal, null);
            }
        }

        if (row != null) {
            if (isUpdated) {
                dO.updateRow(row);
                CommonUtil.getPersistenceLite().update(dO);
            } else {
                this.inputDO.addRow(row);
            }
        }
        // Counted for every input, new or existing; the count drives the 500-object flush and
        // TOTAL_COUNT.
        this.addedObjects++;
    }


    /**
     * Returns USER_PRINCIPAL_NAME of the O365USERS row whose OBJECT_ID matches. On any exception
     * it logs and returns the given value.
     */
    private String getUpnName(String owner) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365USERS", "OBJECT_ID"),
                    owner,
                    QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("O365USERS", criteria);
            Row row = dO.getFirstRow("O365USERS");
            return (String) row.get("USER_PRINCIPAL_NAME");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
            return owner;
        }
    }

    /**
     * Adds every row gathered in inputDO since the last flush in one call. addObjectToDataTable
     * then swaps in a new object.
     */
    public void persistInputData() throws Exception {
        CommonUtil.getPersistenceLite().add(inputDO);
    }

    /**
     * Applies the caller's selection changes, then deletes this input's object rows that are not
     * selected or have an error, so only selected valid rows remain. The input status is set to
     * WAITING with CSV_OPTIONS outside the try block, so it is written even when the selection or
     * delete step fails.
     */
    public static void executeTaskWithSelectedObjects(JSONObject requestObj) throws JSONException {
        try {
            Long taskInputId = requestObj.getLong("TASK_INPUT_ID");
            updateSelectedObjects(requestObj, taskInputId);
            Criteria unnecessary = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL);
            unnecessary = unnecessary.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"), false, QueryConstants.EQUAL)
                    .or(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), true, QueryConstants.EQUAL));
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365MgmtTaskInputVsObjs");
            deleteQuery.setCriteria(unnecessary);
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "TASK_INPUT_ID=" + requestObj.optLong("TASK_INPUT_ID") + " Exception Message=", e);
        }
        updateProcessedStatus(requestObj.getLong("TASK_INPUT_ID"), TaskStatusHandler.WAITING, "Finished processing", requestObj.optJSONObject("CSV_OPTIONS"));
    }

    /**
     * Fills data-table columns from object tables, as configured in the EXTENDED_PROPERTIES of the
     * task's data-source link. loadConfiguration builds tableVsColumnMap, and updateDataColumns
     * adds the derived columns to the summary. process joins each input row to those tables page
     * by page and copies or defers the values, failing rows whose identity cannot be resolved.
     */
    class DeriveAttributes {
        JSONObject details;
        Long accountId;
        String dataTaleName;
        /**
         * Maps each object table name to three lists. ID entries hold {data-table column,
         * object-table column, parameter, display name}. UPDATE entries hold {destination, source,
         * parameter, is-UI-column flag, empty-object handling}. CRITERIA entries hold {table,
         * column, value, query constant}.
         */
        Map<String, Map<String, List<String[]>>> tableVsColumnMap = new HashMap<>();
        /**
         * Set from the configuration. Empty-object handling turns on the fallbacks in process,
         * duplicate details turn on hasDuplicateEntries, and the skip list keeps parameters out of
         * DATA_COLUMNS.
         */
        boolean isEmptyObjectHandlingConfigured;
        boolean isDuplicateCheckEnabled;
        List<String> skipUpdateDataColumnList = new ArrayList<>();
        JSONObject duplicateValidationDetails = new JSONObject();

        DeriveAttributes(JSONObject details, String dataTaleName, Long accountId) {
            this.details = details;
            this.accountId = accountId;
            this.dataTaleName = dataTaleName;
        }

        /**
         * Link-table criterion for the task in details. It is protected, so subclasses may
         * override it.
         */
        protected Criteria getTaskVsDSCriteria(JSONObject taskDetails) {
            return new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "TASK_ID"),
                    taskDetails.getLong("TASK_ID"), QueryConstants.EQUAL);
        }

        /**
         * Reads each link row of this task whose data-source type NAME matches
         * DATA_SOURCE_TYPE_NAME and whose EXTENDED_PROPERTIES is set, and merges its TABLE_DETAILS
         * into tableVsColumnMap. Flags and skip lists from a later row overwrite earlier ones.
         * Returns true whenever such a row exists, even one with no table details, and false when
         * none exists or there is no task input.
         */
        private boolean loadConfiguration() throws Exception {
            if (taskInputId != null) {
                List<String> tables = new ArrayList<>();
                tables.add("O365MgmtTaskVsDataSource");
                tables.add("O365DataSourceTypes");
                Criteria criteria = new Criteria(Column.getColumn("O365DataSourceTypes", "NAME"),
                        this.details.optString("DATA_SOURCE_TYPE_NAME", null), QueryConstants.EQUAL);
                criteria = criteria.and(getTaskVsDSCriteria(details));
                criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "EXTENDED_PROPERTIES"), null, QueryConstants.NOT_EQUAL));
                DataObject dO = CommonUtil.getPersistenceLite().get(tables, criteria);
                if (!dO.isEmpty()) {
                    Iterator<Row> rows = dO.getRows("O365MgmtTaskVsDataSource");
                    while (rows.hasNext()) {
                        Row r1 = rows.next();
                        JSONObject details = new JSONObject((String) r1.get("EXTENDED_PROPERTIES"));
                        JSONObject account = Office365Handler.getAccountsCache(this.accountId);
                        this.isEmptyObjectHandlingConfigured = details.optBoolean("IS_EMPTY_OBJECT_HANDLING_CONFIGURED", false);
                        if (details.has("DUPLICATION_VALIDATION_DETAILS")) {
                            this.duplicateValidationDetails = details.getJSONObject("DUPLICATION_VALIDATION_DETAILS");
                        }
                        // SKIP_UPDATE_DATA_COLUMNS is a comma-separated list. An empty value keeps
                        // the previous list.
                        if (details.optString("SKIP_UPDATE_DATA_COLUMNS","").length() > 0){
                            String[] skipUpdateDataColumnArray = details.optString("SKIP_UPDATE_DATA_COLUMNS","").split(",");
                            this.skipUpdateDataColumnList = Arrays.asList(skipUpdateDataColumnArray);
                        }
                        if (details.has("TABLE_DETAILS")) {
                            JSONArray detailsJSONArray = details.getJSONArray("TABLE_DETAILS");
                            for (int i = 0; i < detailsJSONArray.length(); i++) {
                                JSONObject processingDetails = detailsJSONArray.getJSONObject(i);
                                // Entries marked ONLY_FOR_REST_API are used only when
                                // MSRestAPIHandler.restAPIEnabled accepts the account's
                                // AZURE_AD_APP_STATUS.
                                if (!processingDetails.optBoolean("ONLY_FOR_REST_API") || MSRestAPIHandler.restAPIEnabled(account.optString("AZURE_AD_APP_STATUS"))) {
                                    String objectTable = processingDetails.getString("OBJECT_TABLE");
                                    // The three lists are created once per object table, so
                                    // entries from several link rows for the same table
                                    // accumulate.
                                    if (!this.tableVsColumnMap.containsKey(objectTable)) {
                                        Map<String, List<String[]>> columnsMap = new HashMap<>();
                                        columnsMap.put("ID", new ArrayList<>());
                                        columnsMap.put("UPDATE", new ArrayList<>());
                                        columnsMap.put("CRITERIA", new ArrayList<>());
                                        this.tableVsColumnMap.put(objectTable, columnsMap);
                                    }
                                    Map<String, List<String[]>> columnsMap = this.tableVsColumnMap.getOrDefault(objectTable, new HashMap<>());
                                    List<String[]> idColList = columnsMap.get("ID");
                                    List<String[]> updateColList = columnsMap.get("UPDATE");
                                    List<String[]> criteriaColList = columnsMap.get("CRITERIA");
                                    JSONObject idColObj = processingDetails.getJSONObject("IDENTITY_COLUMN");

                                    // One ID entry is created per comma-separated object-table
                                    // column, all sharing the data-table column and parameter.
                                    // Example: OBJECT_TABLE_COLUMN "A,B" gives two entries, and
                                    // the table is joined when either column matches.
                                    String[] identityColumns = idColObj.optString("OBJECT_TABLE_COLUMN", "").split(",");
                                    for (String identityColumn : identityColumns) {
                                        idColList.add(new String[]{idColObj.getString("MODIFICATION_TABLE_COLUMN"), identityColumn, idColObj.getString("PARAMETER"), idColObj.optString("PARAMETER_DISPLAY_NAME", idColObj.getString("PARAMETER"))});
                                    }
                                    // IS_UI_COLUMN defaults to "true" when missing, and
                                    // EMPTY_OBJECT_HANDLING defaults to no handling.
                                    processingDetails.getJSONArray("COLUMNS").forEach(item -> {
                                        JSONObject updateColObj = (JSONObject) item;
                                        updateColList.add(new String[]{updateColObj.getString("DESTINATION_COLUMN"), updateColObj.getString("SOURCE_COLUMN"), updateColObj.getString("PARAMETER"), updateColObj.optString("IS_UI_COLUMN", "true"), updateColObj.optString("EMPTY_OBJECT_HANDLING", "")});
                                    });
                                    if (processingDetails.has("CRITERIA")) {
                                        processingDetails.getJSONArray("CRITERIA").forEach(item -> {
                                            JSONObject criteriaColObj = (JSONObject) item;
                                            criteriaColList.add(new String[]{criteriaColObj.getString("TABLE_NAME"), criteriaColObj.getString("COLUMN_NAME"), criteriaColObj.getString("VALUE"), criteriaColObj.getString("QUERY_CONSTANT")});
                                        });
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * True when an ID entry writes to the given data-table column.
         */
        private boolean isIdCol(List<String[]> idColumns, String destColumn) {
            for (String[] colA : idColumns) {
                if (colA[0].equals(destColumn)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Appends a summary column for each UPDATE entry that is not an identity column, is not
         * already listed by parameter, is marked as a UI column and is not in the skip list, then
         * saves the list back. The skip list is compared with the upper-cased parameter, so its
         * entries match only when written in upper case.
         */
        private void updateDataColumns() throws Exception {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365MgmtInputDetails", new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
            Row r = dataObject.getRow("O365MgmtInputDetails");
            JSONArray dataColumns = new JSONArray((String) r.get("DATA_COLUMNS"));
            List<String> paramListToAvoidDupColumns = new ArrayList<>();
            // Parameters already in DATA_COLUMNS are collected first, so derived columns never
            // repeat them.
            for (int i = 0; i < dataColumns.length(); i++) {
                paramListToAvoidDupColumns.add(dataColumns.getJSONObject(i).optString("PARAMETER", null));
            }
            for (String tableName : this.tableVsColumnMap.keySet()) {
                Map<String, List<String[]>> columnMap = this.tableVsColumnMap.get(tableName);
                List<String[]> idCols = columnMap.get("ID");
                List<String[]> updateCols = columnMap.get("UPDATE");
                for (String[] updateCol : updateCols) {
                    String destCol = updateCol[0];
                    if (!isIdCol(idCols, destCol) && !paramListToAvoidDupColumns.contains(updateCol[2]) && updateCol[3].equalsIgnoreCase("true")
                            && !skipUpdateDataColumnList.contains(updateCol[2].toUpperCase())) {
                        JSONObject obj = new JSONObject().put("TABLE", dataTableName).put("COLUMN", destCol).put("PARAMETER", updateCol[2]);
                        dataColumns.put(obj);
                        paramListToAvoidDupColumns.add(updateCol[2]);
                    }
                }
            }
            r.set("DATA_COLUMNS", dataColumns);
            dataObject.updateRow(r);
            CommonUtil.getPersistenceLite().update(dataObject);
        }

        /**
         * Only names in NAME_FORMAT, meaning neither a valid object id nor an email address, are
         * checked. Rows already fetched in the current page are counted per object table where
         * TABLE_COLUMN_NAME equals the identifier, and a second match anywhere returns true. A
         * lookup error on one table is logged, and the next table is still counted.
         */
        public boolean hasDuplicateEntries(Object objectIdentifier, DataObject dataObject) throws Exception{
            String columnName = this.duplicateValidationDetails.optString("TABLE_COLUMN_NAME");
            String objectIdentifierFormatType = this.duplicateValidationDetails.optString("OBJECT_IDENTIFIER_FORMAT_TYPE");
            boolean isValidFormatType = false;
            switch(objectIdentifierFormatType){
                case "NAME_FORMAT":
                    if(!StringUtil.isValidObjectID(objectIdentifier.toString()) && !StrUtil.isValidEmailID(objectIdentifier.toString())){
                        isValidFormatType = true;
                    }
                    break;
            }

            if(isValidFormatType) {
                int count = 0;
                Iterator<Row> rows;
                for (String tableName : this.tableVsColumnMap.keySet()) {
                    try {
                        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), objectIdentifier, QueryConstants.EQUAL);
                        rows = dataObject.getRows(tableName, criteria);
                        while(rows.hasNext()){
                            rows.next();
                            if(++count > 1){
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception in InputHandler.DeriveAttributes.hasDuplicateEntries - Fetching DataObject : ", e);
                    }
                }
            }
            return false;
        }

        /**
         * Runs only when a configuration exists. The query starts from this input's object rows,
         * inner-joins the data table and left-joins each object table on any of its ID column
         * pairs. Select columns are aliased "table/column" so values can be read back per table.
         * Rows are read in pages of 50. For each row not already in error, UPDATE columns are
         * copied from the matched object row, or deferred when skipManagedObjectUpdate is set.
         * Errors are logged and stop the work without being rethrown.
         */
        public void process(boolean skipDataColumnUpdate, boolean skipManagedObjectUpdate) {
            try {
                if (loadConfiguration()) {
                    if (!skipDataColumnUpdate) {
                        updateDataColumns();
                    }
                    // Counts how many object tables feed each destination column, so a missing
                    // value fails an object only when no table is left to supply it.
                    HashMap<String, Integer> columnVsCount = new HashMap<>();
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
                    selectQuery.addJoin(new Join("O365MgmtTaskInputVsObjs", dataTableName,
                            new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, Join.INNER_JOIN));
                    selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "*"));
                    selectQuery.addSelectColumn(Column.getColumn(dataTableName, "OBJECT_GENERATION_ID",
                            String.format("%s/%s", this.dataTaleName, "OBJECT_GENERATION_ID")));
                    // Sorting by generation id keeps the page ranges stable across the batch loop.
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn(dataTableName, "OBJECT_GENERATION_ID"), true));
                    Criteria criteria = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL);
                    Set<String> uniqueCols = new HashSet<>();
                    for (String tableName : tableVsColumnMap.keySet()) {
                        // The delete and account columns are selected so the per-object criteria
                        // below can filter on them within the fetched rows.
                        String delColName = ReportHandler.getDeleteColumnName(tableName);
                        if (delColName != null) {
                            selectQuery.addSelectColumn(Column.getColumn(tableName, delColName, String.format("%s/%s", tableName, delColName)));
                        }
                        if (MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames().contains("O365_ACCOUNT_ID")) {
                            selectQuery.addSelectColumn(Column.getColumn(tableName, "O365_ACCOUNT_ID", String.format("%s/%s", tableName, "O365_ACCOUNT_ID")));
                        }
                        Map<String, List<String[]>> columnMap = tableVsColumnMap.get(tableName);
                        Criteria joinCriteria = null;
                        List<String[]> idCols = columnMap.get("ID");
                        String temp = null;
                        // The join condition is OR'd over the ID pairs, so any one matching
                        // identity links the object row. Each select alias is added once, tracked
                        // in uniqueCols.
                        for (String[] idCol : idCols) {
                            if (joinCriteria != null) {
                                joinCriteria = joinCriteria.or(DBUtil.orCriteria(new Criteria(Column.getColumn(dataTableName, idCol[0]), Column.getColumn(tableName, idCol[1]), QueryConstants.EQUAL, false)));
                            } else {
                                joinCriteria = DBUtil.orCriteria(new Criteria(Column.getColumn(dataTableName, idCol[0]), Column.getColumn(tableName, idCol[1]), QueryConstants.EQUAL, false));
                            }
                            temp = String.format("%s/%s", this.dataTaleName, idCol[0]);
                            if (!uniqueCols.contains(temp)) {
                                selectQuery.addSelectColumn(Column.getColumn(dataTableName, idCol[0], temp));
                                uniqueCols.add(temp);
                            }
                            temp = String.format("%s/%s", tableName, idCol[1]);
                            if (!uniqueCols.contains(temp)) {
                                selectQuery.addSelectColumn(Column.getColumn(tableName, idCol[1], temp));
                                uniqueCols.add(temp);
                            }
                        }
                        List<String[]> updateCols = columnMap.get("UPDATE");
                        for (String[] updateCol : updateCols) {
                            columnVsCount.put(updateCol[0], columnVsCount.getOrDefault(updateCol[0], 0) + 1);
                            temp = String.format("%s/%s", this.dataTaleName, updateCol[0]);
                            if (!uniqueCols.contains(temp)) {
                                selectQuery.addSelectColumn(Column.getColumn(dataTableName, updateCol[0], temp));
                                uniqueCols.add(temp);
                            }
                            temp = String.format("%s/%s", tableName, updateCol[1]);
                            if (!uniqueCols.contains(temp)) {
                                selectQuery.addSelectColumn(Column.getColumn(tableName, updateCol[1], temp));
                                uniqueCols.add(temp);
                            }
                        }
                        List<String[]> criteriaCols = columnMap.get("CRITERIA");

                        for (String[] criteriaCol : criteriaCols) {
                            Object value = criteriaCol[2];
                            int queryConstant = Integer.parseInt(criteriaCol[3]);
                            // IN and NOT_IN take a list of values, so the configured
                            // VALUE is split on commas before the criterion is built. Example:
                            // "a,b" becomes {"a","b"}.
                            if (value != null && (queryConstant == QueryConstants.IN || queryConstant == QueryConstants.NOT_IN)) {
                                value = value.toString().split(",");
                            }
                            // Configured CRITERIA entries are ANDed into the main where clause,
                            // not into the join condition.
                            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn(criteriaCol[0], criteriaCol[1]), value, queryConstant, true));
                        }
                        // Each object table's primary key columns are added to the selection when
                        // they are not already in it.
                        MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().forEach(columnName -> {
                            Column primaryKeyColumn = Column.getColumn(tableName, columnName);
                            if (!selectQuery.getSelectColumns().contains(primaryKeyColumn)) {
                                selectQuery.addSelectColumn(primaryKeyColumn);
                            }
                        });
                        selectQuery.addJoin(new Join(dataTableName, tableName, joinCriteria, Join.LEFT_JOIN));
                    }

                    if (selectQuery.getCriteria() != null) {
                        selectQuery.setCriteria(selectQuery.getCriteria().and(criteria));
                    } else {
                        selectQuery.setCriteria(criteria);
                    }
                    // Pages use 1-based ranges of 50. With 120 rows, the loop reads ranges
                    // starting at 1, 51 and 101, and stops when the start reaches 151. The
                    // do-while always reads one page, even when the count is 0.
                    int totalObjectsCount = DBUtil.getUnmodifiedQueryCount(selectQuery);
                    int startIndex = 1;
                    int batchSize = 50;//Arbitrary value
                    HashMap<Long, HashMap> skipedObjects = new HashMap<>();
                    do {
                        selectQuery.setRange(new Range(startIndex, batchSize));
                        logger.info(String.format("DeriveAttributes:process() :: selectQuery -> %s", RelationalAPI.getInstance().getSelectSQL(selectQuery)));
                        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                        Iterator<Row> objects = dataObject.getRows("O365MgmtTaskInputVsObjs");
                        boolean needUpdate = false;
                        while (objects.hasNext()) {
                            Row object = objects.next();
                            // Rows already in error, whether from earlier checks or from input
                            // validation, are left alone and get nothing deferred.
                            if ((boolean) object.get("HAS_ERROR")) {
                                continue;
                            }
                            HashMap<String, Object> columnValueMap = new HashMap<>();
                            Row valueRow = dataObject.getRow(dataTableName, object);
                            // Each object starts from a fresh copy of the per-column table counts,
                            // which the UPDATE loop decrements.
                            HashMap<String, Integer> columnVsCountClone = (HashMap) columnVsCount.clone();
                            int totalTablesNo = this.tableVsColumnMap.size();
                            int tableQueriedCount = 0;
                            boolean isDuplicateValidationCompleted = false;
                            // Tables are visited in map order. tableQueriedCount picks out the
                            // last table, where an unresolved column finally counts as an error.
                            for (String tableName : this.tableVsColumnMap.keySet()) {
                                tableQueriedCount++;
                                Criteria objectRowCrit = null;
                                Map<String, List<String[]>> columnMap = this.tableVsColumnMap.get(tableName);
                                List<String[]> idCols = columnMap.get("ID");
                                Object objectIdentifier = null;
                                // All ID pairs form one OR criterion on the object table.
                                // objectIdentifier keeps the last non-null identity value, which
                                // feeds the duplicate check and the empty-object fallbacks.
                                for (String[] idCol : idCols) {
                                    if(valueRow.get(idCol[0]) != null){
                                        objectIdentifier = valueRow.get(idCol[0]);
                                    }
                                    objectRowCrit = DBUtil.orCriteria(objectRowCrit, new Criteria(Column.getColumn(tableName, idCol[1]), valueRow.get(idCol[0]), QueryConstants.EQUAL, false));
                                }
                                // The duplicate check runs at most once per object, on the first
                                // table visited. A duplicate fails the row with a message naming
                                // the identity parameters, and the remaining tables are skipped.
                                if(this.duplicateValidationDetails.length() > 0 && !isDuplicateValidationCompleted){
                                    if(objectIdentifier != null && hasDuplicateEntries(objectIdentifier, dataObject)){
                                        object.set("HAS_ERROR", true);
                                        object.set("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.FAILURE));
                                        String status = HDTAuthHandler.getDefaultADSResourceBundle().handleGetObject("o365.mgmt.error.cannot_resolve_identity_with_attrib_duplicate_entry_found", idCols.stream().map(idCol -> idCol[3]).toArray(String[]::new));
                                        object.set("STATUS", status);
                                        logger.log(Level.SEVERE, "Task/Policy failed for Object with Generation Id "+ object.get("OBJECT_GENERATION_ID") + " due to " + status);
                                        dataObject.updateRow(object);
                                        needUpdate = true;
                                        break;
                                    }
                                    isDuplicateValidationCompleted = true;
                                }
                                // With no identity value there is nothing to look up, so this
                                // table neither fills nor fails the object.
                                if(objectIdentifier != null) {
                                    String delColName = ReportHandler.getDeleteColumnName(tableName);
                                    if (delColName != null) {
                                        Criteria deletedCriteria = new Criteria(Column.getColumn(tableName, delColName), true, QueryConstants.NOT_EQUAL);
                                        objectRowCrit = DBUtil.andCriteria(objectRowCrit, deletedCriteria);
                                    }
                                    if (MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames().contains("O365_ACCOUNT_ID")) {
                                        objectRowCrit = DBUtil.andCriteria(objectRowCrit, new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL));
                                    }
                                    // The object row is looked up among the fetched rows, limited
                                    // to rows not marked deleted and to this account when the
                                    // table has those columns.
                                    Row objectRow = dataObject.getRow(tableName, objectRowCrit);
                                    boolean error = false;
                                    List<String[]> updateCols = columnMap.get("UPDATE");
                                    int updateColumnCount = 0;
                                    for (String[] updateCol : updateCols) {
                                        String sourceCol = updateCol[1];
                                        String destCol = updateCol[0];
                                        // Each UPDATE entry lowers the remaining count for its
                                        // destination column. Example: a column fed by two tables
                                        // has count 2. Missing on the first table leaves 1 and is
                                        // no error; missing again on the second reaches 0 and, if
                                        // the data column is still empty, is an error.
                                        columnVsCountClone.put(updateCol[0], columnVsCountClone.get(updateCol[0]) - 1);
                                        if (objectRow != null) {
                                            Object value = objectRow.get(sourceCol);
                                            // Normally the value is written to the data row at
                                            // once. With skipManagedObjectUpdate it is only
                                            // collected for updateSkippedObjects.
                                            if (!skipManagedObjectUpdate) {
                                                valueRow.set(destCol, value);
                                                dataObject.updateRow(valueRow);
                                                needUpdate = true;
                                                updateColumnCount++;
                                            } else {
                                                columnValueMap.put(destCol, value);
                                            }
                                        } else if (isIdCol(idCols, destCol) || (valueRow.get(destCol) == null && columnVsCountClone.get(updateCol[0]) == 0)) {
                                            // An unmatched object table is an error for an
                                            // identity column, or when the data column is still
                                            // empty and no later table can fill it.
                                            error = true;
                                        }
                                        // Errors count only on the last table visited; on earlier
                                        // tables the loop just moves on to the next entry.
                                        if (!error || tableQueriedCount < totalTablesNo) {
                                            continue;
                                        } else if(error && this.isEmptyObjectHandlingConfigured){
                                            String updateProperties = updateCol[4];
                                            switch (updateProperties){
                                                case "COPY_OBJECT_IDENTIFIER_IF_OBJECT_ID":
                                                    if(StringUtil.isValidObjectID(objectIdentifier.toString())){
                                                        valueRow.set(destCol, objectIdentifier);
                                                        dataObject.updateRow(valueRow);
                                                        needUpdate = true;
                                                        continue;
                                                    }
                                                    break;
                                                case "SKIP_EMPTY_OBJECT":
                                                    continue;
                                                default:
                                                    break;
                                            }
                                        }
                                        // The object is failed with the FAILURE code and a message
                                        // naming the identity parameters by display name, and its
                                        // remaining entries are skipped.
                                        if (error) {
                                            object.set("HAS_ERROR", true);
                                            object.set("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.FAILURE));
                                            String status = HDTAuthHandler.getDefaultADSResourceBundle().handleGetObject("o365.mgmt.error.cannot_resolve_identity_with_attrib", idCols.stream().map(idCol -> idCol[3]).toArray(String[]::new));
                                            object.set("STATUS", status);
                                            logger.log(Level.SEVERE, "Task/Policy failed for Object with Generation Id "+ object.get("OBJECT_GENERATION_ID") + " due to " + status);
                                            dataObject.updateRow(object);
                                            needUpdate = true;
                                            break;
                                        }
                                    }
                                    // When every UPDATE entry of a table was written, later tables
                                    // are not visited. With deferred updates the counter never
                                    // rises, so every table is visited.
                                    if (updateColumnCount == updateCols.size()) {
                                        break;
                                    }
                                }
                            }
                            // Objects failed in this pass are stored too, with whatever values had
                            // been collected, together with the data table name.
                            if (skipManagedObjectUpdate) {
                                columnValueMap.put("DATA_TABLE_NAME", dataTableName);
                                skipedObjects.put((Long) object.get("OBJECT_GENERATION_ID"), columnValueMap);
                            }
                        }
                        // Each page's changes are written in one update, and only when some row
                        // changed.
                        if (needUpdate) {
                            CommonUtil.getPersistenceLite().update(dataObject);
                        }
                        startIndex += batchSize;
                    } while (startIndex <= totalObjectsCount);
                    // The deferred values replace any earlier entry for this task input in the
                    // shared map.
                    if (skipManagedObjectUpdate) {
                        skipedUpdateObjects.put(taskInputId, skipedObjects);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while handling derived attributes", e);
            }
        }
    }

    /**
     * Created on first use by getDeriveAttributes and reused afterwards, so it keeps the request
     * object it was first given.
     */
    DeriveAttributes deriveAttributes = null;

    /**
     * Entry point for the managed-object checks. It rejects a virtual tenant the user is not
     * delegated for on this task, unless the request has -1 or the user's set holds -1, and then
     * narrows the checks to the chosen tenant alone. DeriveAttributes always runs last.
     */
    public void checkAndUpdateManagedObjects(JSONObject requestObj) throws Exception {
        Long accntId = requestObj.getLong("O365_ACCOUNT_ID");
        Long taskId = requestObj.getLong("TASK_ID");
        Long userId = requestObj.getLong("USER_ID");
        Long vId = requestObj.optLong("VTENANT_ID", -1);
        boolean skipDataColumnUpdate = requestObj.has("SKIP_DATA_COLUMN_UPDATE") &&
                requestObj.getBoolean("SKIP_DATA_COLUMN_UPDATE");
        boolean skipManagedObjectUpdate = requestObj.has("SKIP_MANAGED_OBJECT_UPDATE") &&
                requestObj.getBoolean("SKIP_MANAGED_OBJECT_UPDATE");
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        HashSet<Long> vTenants = authObject.getAccountsVTsTasks(accntId, taskId);
        if (vId != -1 && !vTenants.contains(-1L) && !vTenants.contains(vId)) {
            // Selected virtual tenant is not delegated for this task
            throw new Exception("SELECTED_VT_IS_NOT_DELEGATED_FOR_THIS_TASK");
        }
        // From here on the set holds only the requested tenant, which may be -1.
        vTenants = new HashSet<>();
        vTenants.add(vId);
        JSONObject task = TaskUtils.getTask(taskId);
        //Managed object checks are skipped for automations that read from a report data source.
        if(!requestObj.optBoolean("IS_AUTOMATION") || requestObj.getInt("DATA_SOURCE_TYPE") !=
                DataSourceConstants.DataSourceType.REPORT.getDataSourceType()) {
            // DATA_SOURCE_TYPE is read only for automations, because the IS_AUTOMATION test
            // short-circuits first.
            checkAndUpdateManagedObjects(vTenants, userId, accntId, task);
        }
        // DeriveAttributes runs after the status checks, so objects they failed are skipped there.
        getDeriveAttributes(requestObj).process(skipDataColumnUpdate, skipManagedObjectUpdate);
    }

    /**
     * Returns the cached instance when one exists. It is protected, so subclasses may supply their
     * own DeriveAttributes.
     */
    protected DeriveAttributes getDeriveAttributes(JSONObject requestObj) {
        if (deriveAttributes == null) {
            this.deriveAttributes = new DeriveAttributes(requestObj, getDataTableName(), this.accountId);
        }
        return deriveAttributes;
    }

    /**
     * Marks object rows of this task input that the technician may not act on, using at most one
     * rule. The rules are: a data source with DELEGATION_DETAILS, user creation, site creation,
     * user-like target types, or group-like types under a restricted virtual tenant. Every rule
     * only sets errors. The first data source with delegation details ends the method without
     * running the others.
     */
    public void checkAndUpdateManagedObjects(HashSet<Long> vTenants, Long userId, Long accountId, JSONObject taskDetails) throws Exception {
        String taskName = taskDetails.optString("TASK_NAME", null);
        Integer taskType = taskDetails.getInt("TASK_TYPE");
        String objectType = taskDetails.optString("OBJECT_TYPE", null);
        String targetObjectType = taskDetails.optString("TARGET_OBJECT_TYPE", null);
        // Only data sources that are not reports and that have extended properties are checked for
        // delegation details.
        Criteria criteria = new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "TASK_ID"),
                taskDetails.getLong("TASK_ID"), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "DATA_SOURCE_TYPE"),
                DataSourceConstants.DataSourceType.REPORT.getDataSourceType(), QueryConstants.NOT_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "EXTENDED_PROPERTIES"), null, QueryConstants.NOT_EQUAL));
        DataObject dO = CommonUtil.getPersistenceLite().get("O365MgmtTaskVsDataSource", criteria);
        if (!dO.isEmpty()) {
            Iterator<Row> rows = dO.getRows("O365MgmtTaskVsDataSource");
            while (rows.hasNext()) {
                Row r1 = rows.next();
                JSONObject details = new JSONObject((String) r1.get("EXTENDED_PROPERTIES"));
                if (details.has("DELEGATION_DETAILS")) {
                    JSONArray domains = null;
                    // Delegated domains come from the user when virtual tenants are not supported.
                    // When they are supported and domain-group delegation is on, they come from
                    // the user's delegated virtual tenants.
                    if(!VirtualTenantsHandler.isVirtualTenantSupported()) {
                        domains = TechnicianUserHandler.getDelegatedDomains(userId, accountId);
                    }
                    else {
                        com.calvodex.o365.server.license.LicenseManager.getInstance();
                        if(com.calvodex.o365.server.license.LicenseManager.isDomainGroupDelegation()){
                            domains = TechnicianUserHandler.getDelegatedDomains(new HashSet(TechnicianUserHandler.getDelegatedVTenants(accountId, userId)));
                        }
                    }
                    List<String> delegatedDomains = CollectionUtil.jsonArrayToList(domains);
                    JSONArray allDomains = TechnicianUserHandler.getAccountDomains(accountId, "DOMAIN_NAME");
                    Criteria delegatedDomainsCriteria = null;
                    JSONObject delegationDetails = details.optJSONObject("DELEGATION_DETAILS");
                    // COLUMN_NAMES may list several comma-separated columns of TABLE_NAME, and
                    // each is tested against every account domain.
                    String[] columnNames = delegationDetails.optString("COLUMN_NAMES").split(",");
                    String tableName = delegationDetails.optString("TABLE_NAME");
                    // Multi-type columns: rows whose value matches "*@domain" for a domain outside
                    // the delegated list are failed, the match being OR'd over all columns and
                    // domains. If nothing is delegated, or every domain is, the method returns
                    // without marking anything.
                    if(delegationDetails.optBoolean("IS_MULTI_DATA_TYPE_COLUMN",false)){
                        if (!delegatedDomains.isEmpty() && delegatedDomains.size() != allDomains.length()) {
                            for (String column : columnNames) {
                                Column targetColumn = Column.getColumn(tableName, column);
                                for (int index = 0; index < allDomains.length(); index++) {
                                    String domain = allDomains.optString(index, null);
                                    if (!delegatedDomains.contains(domain)) {
                                        delegatedDomainsCriteria = DBUtil.orCriteria(delegatedDomainsCriteria,
                                                new Criteria(targetColumn, "*@" + domain, QueryConstants.LIKE, false));
                                    }
                                }
                            }
                        }else {
                            return;
                        }
                    }else{
                        // Otherwise one criterion per domain, with query constant 3, is ANDed
                        // together: for every account domain when none is delegated, or for each
                        // delegated domain when some are.
                        for (String column : columnNames) {
                            Column targetColumn = Column.getColumn(tableName, column);
                            for (int index = 0; index < allDomains.length(); index++) {
                                String domain = allDomains.optString(index, null);
                                if (delegatedDomains.isEmpty()) {
                                    delegatedDomainsCriteria = DBUtil.andCriteria(delegatedDomainsCriteria, new Criteria(targetColumn, "*@" + domain, 3, false));
                                } else if (delegatedDomains.contains(domain)) {
                                    delegatedDomainsCriteria = DBUtil.andCriteria(delegatedDomainsCriteria, new Criteria(targetColumn, "*@" + domain, 3, false));
                                }
                            }
                        }
                    }
                    // An optional extra condition, built from SKIP_DELEGATION_COLUMN_NAME,
                    // SKIP_DELEGATION_COLUMN_VALUE and SKIP_DELEGATION_QUERY_CONSTANT, is ANDed
                    // in; the constant is parsed from its text.
                    if (delegationDetails.has("SKIP_DELEGATION_COLUMN_VALUE")) {
                        String nonDelegatedColumnName = delegationDetails.getString("SKIP_DELEGATION_COLUMN_NAME");
                        String nonDelegatedColumnValue = delegationDetails.getString("SKIP_DELEGATION_COLUMN_VALUE");
                        int queryConstant = Integer.parseInt(delegationDetails.getString("SKIP_DELEGATION_QUERY_CONSTANT"));
                        delegatedDomainsCriteria = DBUtil.andCriteria(delegatedDomainsCriteria, new Criteria(Column.getColumn(tableName, nonDelegatedColumnName),
                                nonDelegatedColumnValue, queryConstant));
                    }
                    // The left join brings in the source table by generation id so its columns can
                    // be tested. Matching rows get the FAILURE code and ERROR_MSG, or the
                    // domain-not-delegated key by default.
                    updateTaskStatus(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL).and(delegatedDomainsCriteria),
                            new Join("O365MgmtTaskInputVsObjs", tableName,
                                    new String[]{"OBJECT_GENERATION_ID"},
                                    new String[]{"OBJECT_GENERATION_ID"},
                                    Join.LEFT_JOIN),
                            delegationDetails.optString("ERROR_MSG", "o365.mgmt.error_msg.error.domain_not_delegated"));
                    return;
                }
            }
        }
        // Of these tasks, only creation types have checks here. HARD_DELETE_USERS and
        // RESTORE_USERS still enter this branch, so they skip the later target-type checks.
        if (taskName.equalsIgnoreCase("HARD_DELETE_USERS") || taskName.equalsIgnoreCase("RESTORE_USERS") ||
                SubOperationImpl.Type.isCreateType(taskType)) {
            if (SubOperationImpl.Type.isCreateType(taskType)) {
                if (objectType.equalsIgnoreCase("USER")) {
                    JSONArray domains = null;
                    if(!VirtualTenantsHandler.isVirtualTenantSupported()) {
                        domains = TechnicianUserHandler.getDelegatedDomains(userId, accountId);
                    }
                    else {
                        com.calvodex.o365.server.license.LicenseManager.getInstance();
                        if(com.calvodex.o365.server.license.LicenseManager.isDomainGroupDelegation()){
                            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
                            HashSet<Long> delegatedVTs = authObject.getAccountsVTsTasks(accountId, taskDetails.getLong("TASK_ID"));
                            domains = TechnicianUserHandler.getDelegatedDomains(delegatedVTs);
                        }
                    }
                    List<String> delegatedDomains = CollectionUtil.jsonArrayToList(domains);
                    JSONArray allDomains = TechnicianUserHandler.getAccountDomains(accountId, "DOMAIN_NAME");
                    Criteria nonDelegatedDomainsCriteria = null;
                    Column targetColumn = Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME");
                    if (delegatedDomains.size() > 0) {
                        for (int index = 0; index < allDomains.length(); index++) {
                            String domain = allDomains.optString(index, null);
                            if (!delegatedDomains.contains(domain)) {
                                nonDelegatedDomainsCriteria = DBUtil.orCriteria(nonDelegatedDomainsCriteria,
                                        new Criteria(targetColumn, "@" + domain, QueryConstants.ENDS_WITH, false));
                            }
                        }
                        updateTaskStatus(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL).and(nonDelegatedDomainsCriteria), null, "o365.mgmt.error_msg.error.domain_not_delegated");
                    }
                } else if ("SHAREPOINT_SITE_CREATION".equalsIgnoreCase(taskName) && !vTenants.contains(-1L) && VirtualTenantsHandler.isVirtualTenantSupported() && !vTenants.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
                    // Site creation under a virtual tenant other than the default, when the set
                    // has no -1 and virtual tenants are supported.
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
                    sq.addSelectColumn(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"));
                    sq.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenants.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"), null, QueryConstants.NOT_EQUAL)));
                    // The subquery collects the UPNs in the selected virtual tenants. OWNER values
                    // outside that set (NOT_IN, the negated list match) mark the row as owner
                    // not delegated.
                    criteria = new Criteria(Column.getColumn("O365SharePointMgmtModification", "OWNER"), new DerivedColumn("USER_PRINCIPAL_NAME", sq), QueryConstants.NOT_IN, false);
                    // The site table is left-joined by generation id so its OWNER column can be
                    // tested. Matched rows get code -99 and the owner key that resetExistingStatus
                    // clears.
                    UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                    updateQuery.addJoin(new Join("O365MgmtTaskInputVsObjs", "O365SharePointMgmtModification",
                            new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, Join.LEFT_JOIN));
                    updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL).and(criteria));
                    updateQuery.setUpdateColumn("HAS_ERROR", true);
                    updateQuery.setUpdateColumn("STATUS_CODE", -99);
                    updateQuery.setUpdateColumn("STATUS", "o365.mgmt.error_msg.error.owner_not_delegated");
                    CommonUtil.getPersistence().update(updateQuery);
                }
            }
        } else if (targetObjectType.equalsIgnoreCase("USER") || targetObjectType.equalsIgnoreCase("MAILBOX") || targetObjectType.equalsIgnoreCase("SHARED_MAILBOX") ||
                targetObjectType.equalsIgnoreCase("CALENDAR_FOLDER") || targetObjectType.equalsIgnoreCase("MAILBOX_FOLDER")) {
            // User-like targets compare OBJECT_NAME. Folder targets compare the part
            // DBUtil.getSubStringColumn takes with the backslash separator, lower-cased, against
            // principal names that are also lower-cased for folder types.
            Column targetColumn = Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME");
            if(targetObjectType.equalsIgnoreCase("CALENDAR_FOLDER") || targetObjectType.equalsIgnoreCase("MAILBOX_FOLDER")) {
                targetColumn = DBUtil.toLowerCase(DBUtil.getSubStringColumn(targetColumn, "\\"));
            }
            // Under a restricted virtual tenant, names outside the tenant's users fail as not
            // delegated.
            if (!vTenants.contains(VirtualTenantsHandler.getDefaultVTenantId()) && !vTenants.contains(-1L) && VirtualTenantsHandler.isVirtualTenantSupported()) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenants.toArray(), QueryConstants.IN));
                Column selectColumn = Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME");
                if(targetObjectType.equalsIgnoreCase("CALENDAR_FOLDER") || targetObjectType.equalsIgnoreCase("MAILBOX_FOLDER")) {
                    selectColumn = DBUtil.toLowerCase(selectColumn);
                }
                selectQuery.addSelectColumn(selectColumn);
                DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);
                updateTaskStatus(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL).and(targetColumn, dc, QueryConstants.NOT_IN, false), null, "o365.mgmt.error_msg.error.not_delegated");
            } else {
                // Without that restriction, names of unmanaged users fail as not managed, and the
                // remaining rows in a non-delegated domain fail as not delegated. Unmanaged means
                // MANAGED is false and, unless the license is a non-product one, the recipient
                // type is in ManageLicenseHandler.managebleRecipients.
                String tableName = "O365Users";
                String columnName = "USER_PRINCIPAL_NAME";
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                Criteria managedCriteria;
                com.calvodex.o365.server.license.LicenseManager.getInstance();
                if(com.calvodex.o365.server.license.LicenseManager.nonProductLicense){
                    managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"), false, QueryConstants.EQUAL);
                }
                else{
                    managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"), false, QueryConstants.EQUAL).
                            and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),
                                    ManageLicenseHandler.managebleRecipients.toArray(), QueryConstants.IN, false));
                }
                // Here delegated domains are always taken per user, whatever the virtual-tenant
                // support.
                List<String> delegatedDomains = CollectionUtil.jsonArrayToList(TechnicianUserHandler.getDelegatedDomains(userId, accountId));
                JSONArray allDomains = TechnicianUserHandler.getAccountDomains(accountId, "DOMAIN_NAME");
                Criteria nonDelegatedDomainsCriteria = null;
                if (delegatedDomains.size() > 0) {
                    for (int index = 0; index < allDomains.length(); index++) {
                        String domain = allDomains.optString(index, null);
                        if (!delegatedDomains.contains(domain)) {
                            nonDelegatedDomainsCriteria = DBUtil.orCriteria(nonDelegatedDomainsCriteria,
                                    new Criteria(targetColumn,"@" + domain, QueryConstants.ENDS_WITH, false));
                        }
                    }
                }
                selectQuery.setCriteria(managedCriteria);
                Column selectColumn = Column.getColumn(tableName, columnName);
                if(objectType.equalsIgnoreCase("CALENDAR") || objectType.equalsIgnoreCase("MAILBOX_FOLDER")) {
                    selectColumn = DBUtil.toLowerCase(selectColumn);
                }
                selectQuery.addSelectColumn(selectColumn);
                DerivedColumn dc = new DerivedColumn(columnName, selectQuery);
                // Rows whose OBJECT_NAME is among the users that match the unmanaged criteria
                // (IN, list match) are failed as not managed.
                updateTaskStatus(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL).and(targetColumn, dc, QueryConstants.IN, false), null, "o365.mgmt.error_msg.error.not_managed");
                if(nonDelegatedDomainsCriteria != null) {
                    // The remaining rows (NOT_IN, outside the unmanaged set) that fall in a
                    // non-delegated domain are failed as not delegated.
                    updateTaskStatus(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL).
                                    and(targetColumn, dc, QueryConstants.NOT_IN, false)
                                    .and(nonDelegatedDomainsCriteria),
                            null, "o365.mgmt.error_msg.error.not_delegated");
                }
            }
        } else if ((FeatureUtil.isVTV2FeatureEnabled() || ("GROUP".equalsIgnoreCase(targetObjectType))) && !vTenants.contains(-1L) && VirtualTenantsHandler.isVirtualTenantSupported() && !vTenants.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
            // Group-like targets under a restricted virtual tenant: every target type when the VT
            // v2 feature is on, otherwise only GROUP. Each type maps to NOT_IN criteria on
            // OBJECT_NAME, and matching rows get code -99 and the not-available key that
            // resetExistingStatus clears. Unknown types leave the criteria null and mark nothing.
            Criteria updateCriteria = null;
            List<String> list = null;
            switch (targetObjectType.toUpperCase()) {
                // USER_GROUP ANDs four NOT_IN tests, so a row fails only when its name is absent
                // from the tenant's user names, user ids, group addresses and group ids alike.
                case "USER_GROUP":
                    updateCriteria = getManagedCriteriaFromVTTable(vTenants, "O365VTenantsUsers", "USER_PRINCIPAL_NAME");
                    updateCriteria = DBUtil.andCriteria(updateCriteria, getManagedCriteriaFromVTTable(vTenants, "O365VTenantsUsers", "OBJECT_ID"));
                    updateCriteria = DBUtil.andCriteria(updateCriteria, getManagedCriteriaFromVTTable(vTenants, "O365VTenantsGroups", "EMAIL_ADDRESS"));
                    updateCriteria = DBUtil.andCriteria(updateCriteria, getManagedCriteriaFromVTTable(vTenants, "O365VTenantsGroups", "GROUP_ID"));
                    break;
                case "GROUP":
                case "GROUP_MEMBERS":
                case "GROUP_MS_GRAPH_REPORT_TEAM":
                    updateCriteria = getManagedCriteriaFromVTTable(vTenants, "O365VTenantsGroups", "EMAIL_ADDRESS");
                    break;
                case "SHAREPOINT_GROUP":
                    updateCriteria = getManagedCriteriaFromVTTable(vTenants, "O365VTenantsSharepointSites", "WEB_URL");
                    break;
                case "CONTACT":
                    updateCriteria = getManagedCriteriaFromBaseTable(vTenants, "O365Contacts", "EMAIL_ADDRESS", "OBJECT_ID", "CONTACTS");
                    break;
                case "MS_GRAPH_REPORT_TEAM_CHANNEL":
                    updateCriteria = getManagedCriteriaFromBaseTable(vTenants, "O365TeamChannels", "OBJECT_ID", "TEAM_ID", "TEAMS");
                    break;
                case "MS_GRAPH_REPORT_TEAM":
                    updateCriteria = getManagedCriteriaFromBaseTable(vTenants, "O365Teams", "OBJECT_ID", "OBJECT_ID", "TEAMS");
                    break;
                default:
                    break;
            }
            if (updateCriteria != null) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL).and(updateCriteria));
                updateQuery.setUpdateColumn("HAS_ERROR", true);
                updateQuery.setUpdateColumn("STATUS_CODE", -99);
                updateQuery.setUpdateColumn("STATUS", "o365.mgmt.error_msg.error.not_available_in_vt");
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
    }

    /**
     * Builds OBJECT_NAME NOT_IN a subquery. The subquery returns the non-null columnName values of
     * tableName rows that VirtualTenantsHandler.getVTObjectCriteria places in the tenants for
     * vtObjectType, matched on vtIndexingColumnName.
     */
    public static Criteria getManagedCriteriaFromBaseTable(HashSet<Long> vTenants, String tableName, String columnName, String vtIndexingColumnName, String vtObjectType) {
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
        Criteria c = VirtualTenantsHandler.getVTObjectCriteria(vTenants, Column.getColumn(tableName, vtIndexingColumnName), vtObjectType);
        // Null values are kept out of the subquery because SQL NOT IN against a list that holds
        // NULL matches no row.
        c = DBUtil.andCriteria(c, new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL));
        selectQuery.setCriteria(c);
        criteria = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"), new DerivedColumn(columnName, selectQuery), QueryConstants.NOT_IN, false);
        return criteria;
    }

    public static Criteria getManagedCriteriaFromVTTable(HashSet<Long> vTenants, String tableName, String columnName) {
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
        // Same NOT_IN shape, with tenant membership read from the table's own VIRTUAL_TENANT_ID
        // and nulls excluded for the same reason.
        selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "VIRTUAL_TENANT_ID"), vTenants.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL)));
        criteria = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"), new DerivedColumn(columnName, selectQuery), QueryConstants.NOT_IN, false);
        return criteria;
    }

    /**
     * Resolves the resource bundle for USER_ID and passes it to the three-argument form.
     */
    public static JSONObject getSummaryTable(JSONObject csvDetails, List<JSONObject> uiInputs) throws Exception {
        return getSummaryTable(csvDetails, uiInputs, HDTAuthHandler.getDefaultADSResourceBundle((Long) csvDetails.getLong("USER_ID")));
    }

    /**
     * Marks every object row matching the criteria with HAS_ERROR, the FAILURE code and the given
     * status key. The join, when given, lets the criteria test another table's columns.
     */
    public static void updateTaskStatus(Criteria criteria, Join join, String errorMsg) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
        if (join != null) {
            updateQuery.addJoin(join);
        }
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("HAS_ERROR", true);
        updateQuery.setUpdateColumn("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.FAILURE));
        updateQuery.setUpdateColumn("STATUS", errorMsg);

        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    /**
     * Order matters. SELECT_ALL first sets every row of the input as selected (for "SELECT") or
     * not (for any other value). SELECTED_OBJECTS and DESELECTED_OBJECTS then adjust single rows,
     * so an id in both lists ends up deselected. Empty lists change nothing.
     */
    private static void updateSelectedObjects(JSONObject csvDetails, Long taskInputId) throws Exception {
        if (csvDetails.has("SELECT_ALL")) {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("IS_SELECTED", csvDetails.optString("SELECT_ALL", null).equals("SELECT"));
            CommonUtil.getPersistence().update(updateQuery);
        }
        if (csvDetails.has("SELECTED_OBJECTS")) {
            JSONArray selectedObjects = csvDetails.getJSONArray("SELECTED_OBJECTS");
            List<Long> selectedArray = CollectionUtil.getJSONToLongArray(selectedObjects);
            if (!selectedArray.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), selectedArray.toArray(), QueryConstants.IN)
                        .and(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("IS_SELECTED", true);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
        if (csvDetails.has("DESELECTED_OBJECTS")) {
            JSONArray deselectedObjects = csvDetails.getJSONArray("DESELECTED_OBJECTS");
            List<Long> deselectedArray = CollectionUtil.getJSONToLongArray(deselectedObjects);
            if (!deselectedArray.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), deselectedArray.toArray(), QueryConstants.IN)
                        .and(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("IS_SELECTED", false);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
    }

    /**
     * Builds one page of the summary grid for a task input. It applies pending selection changes,
     * filters rows by SHOW_ROWS_TYPE, joins the task's data table and picks columns from the
     * stored DATA_COLUMNS with identifiers first. It reads the page through a raw DataSet and
     * renders each cell by its column name, then adds navigation and several counts. On an
     * exception the partly built result is returned; the data set and connection are closed in
     * finally.
     */
    @SuppressWarnings({"unchecked"})
    public static JSONObject getSummaryTable(JSONObject csvDetails, List<JSONObject> uiInputs, ADSResourceBundle adsrb) throws Exception {
        if (adsrb == null) {
            adsrb = HDTAuthHandler.getDefaultADSResourceBundle();
        }
        Long userId = csvDetails.getLong("USER_ID"), accountId = csvDetails.optLong("O365_ACCOUNT_ID");
        Long taskInputId = csvDetails.getLong("TASK_INPUT_ID"), taskId = csvDetails.getLong("TASK_ID");
        // PAGE is 1-based and defaults to 1; ROW_COUNT defaults to 25.
        int page = csvDetails.optInt("PAGE", 1), rowCount = csvDetails.optInt("ROW_COUNT", 25);
        // Selection changes are applied before counting, so SELECTED_COUNT reflects them.
        updateSelectedObjects(csvDetails, taskInputId);
        JSONObject taskInputDetail = TaskUtils.getTaskInputDetail(taskInputId);
        Set<String> ignoredAttribs = TaskUtils.getIgnoredAttributes(taskInputId);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
        Criteria crit = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL);
        Criteria rowsCategoryCriteria = null;
        String showRowsType = csvDetails.optString("SHOW_ROWS_TYPE", null);
        // ALL shows every row. The input-review view filters by HAS_ERROR, where INVALID means
        // rows with errors and any other type means valid rows. The result view filters by
        // status-code group: SUCCESS, PARTIAL_SUCCESS, or the failure group for any other type.
        if (!showRowsType.equalsIgnoreCase("ALL")) {
            if (csvDetails.optBoolean("SHOW_CSV_INPUT", false)) {
                rowsCategoryCriteria = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), (showRowsType.equalsIgnoreCase("INVALID")), QueryConstants.EQUAL);
            } else {
                int[] statusCodes = showRowsType.equalsIgnoreCase("SUCCESS") ?
                        new int[]{
                                TaskStatus.getStatusCode(TaskStatus.SUCCESS),
                                TaskStatus.getStatusCode(TaskStatus.SUCCESS_WITH_DELEGATION_EXCLUSION)
                        } :
                        showRowsType.equalsIgnoreCase("PARTIAL_SUCCESS") ?
                                new int[]{
                                        TaskStatus.getStatusCode(TaskStatus.PARTIAL_SUCCESS),
                                        TaskStatus.getStatusCode(TaskStatus.PARTIAL_SUCCESS_WITH_DELEGATION_ERROR),
                                        TaskStatus.getStatusCode(TaskStatus.PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION)
                                } :
                                new int[]{
                                        TaskStatus.getStatusCode(TaskStatus.FAILURE),
                                        TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_ERROR),
                                        TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_EXCLUSION)
                                };
                rowsCategoryCriteria = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"), statusCodes, QueryConstants.IN);
            }
        }
        selectQuery.setCriteria(DBUtil.andCriteria(crit, rowsCategoryCriteria));
        JSONArray columnsToDisplay = new JSONArray();
        JSONArray columnsName = new JSONArray();
        selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"));
        JSONObject taskDetails = TaskUtils.getTask(taskId);
        ArrayList<Column> selectColumns = new ArrayList<>();
        // Inner join: object rows without a data-table row are not shown.
        Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs", taskDetails.optString("DATA_TABLE_NAME", null),
                new String[]{"OBJECT_GENERATION_ID"},
                new String[]{"OBJECT_GENERATION_ID"},
                Join.INNER_JOIN);
        selectQuery.addJoin(objectDetailsJoin);
        List<String> paramsToDisplay = new ArrayList<>();
        // DATA_COLUMNS is the JSON list written while the input was read and by DeriveAttributes.
        // Ignored attributes are dropped and repeated columns are listed once.
        JSONArray dataColumns = new JSONArray(taskInputDetail.optString("DATA_COLUMNS", null));
        Map columnVsDataType = new HashMap();
        Map columnVsParamName = new HashMap();
        int index = 0;
        List<String> objectIdentifiers = new ArrayList<>();
        if (taskDetails.has("OBJECT_IDENTIFIER_ATTRIB_NAME")) {
            objectIdentifiers.addAll(Arrays.asList(taskDetails.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null).split(",")));
        }
        for (int i = 0; i < dataColumns.length(); i++) {
            JSONObject selectColumn = dataColumns.getJSONObject(i);
            if (!ignoredAttribs.contains(selectColumn.optString("PARAMETER", null))) {
                Column column = Column.getColumn(
                        selectColumn.optString("TABLE", null),
                        selectColumn.optString("COLUMN", null),
                        selectColumn.optString("COLUMN", null));
                if (!selectColumns.contains(column)) {
                    String paramName = selectColumn.optString("PARAMETER", null);
                    // Identifier parameters are inserted at the front, in their DATA_COLUMNS
                    // order. Example: columns A, ID1, B, ID2, with ID1 and ID2 as identifiers, are
                    // shown as ID1, ID2, A, B.
                    if (paramName != null && objectIdentifiers.contains(paramName)) {
                        selectColumns.add(index, column);
                        paramsToDisplay.add(index, paramName);
                        index++;
                    } else {
                        selectColumns.add(column);
                        paramsToDisplay.add(paramName);
                    }
                }
                // Data types and parameter names are keyed by column name, for display conversion
                // later and for removing empty MAIL columns.
                if (selectColumn.has("DATA_TYPE")) {
                    columnVsDataType.put(selectColumn.optString("COLUMN", null), selectColumn.opt("DATA_TYPE"));
                }
                columnVsParamName.put(selectColumn.optString("COLUMN", null), selectColumn.opt("PARAMETER"));
            }
        }
        // With UI inputs present, the task's executor may change the selected columns for the
        // preview.
        if (uiInputs != null) {
            TaskInterceptor.Executor executor = new TaskInterceptor.Executor(taskId);
            executor.modifyDataTableForPreview(uiInputs, selectColumns);
        }
        // The header lists Status first, then each displayed parameter's translated name.
        // COLUMNS_NAME keeps the raw parameter names in the same order.
        columnsToDisplay.put(adsrb.getString("o365.mgmt.data_column.status"));
        columnsName.put("Status");
        Map<String, String> paramVsDisplayName = TaskUtils.getParamVsDisplayNames(paramsToDisplay);
        for (String param : paramsToDisplay) {
            columnsToDisplay.put(adsrb.getString(paramVsDisplayName.get(param)));
            columnsName.put(param);
        }
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS"));
        selectQuery.addSelectColumns(selectColumns);
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "EXTENDED_PROPERTIES"));
        // The total is counted before the range is set. The range then selects rowCount rows
        // starting at (rowCount × (page − 1)) + 1. Example: page 3 with 25 rows reads rows 51 to
        // 75.
        int totalCount = DBUtil.getQueryResultCount(selectQuery);
        Range range = new Range((rowCount * (page - 1)) + 1, rowCount);
        selectQuery.setRange(range);
        JSONObject object = new JSONObject();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        boolean hasAnySeletedRows = false;
        // Set once any row on the page has extended properties, and then kept for the later rows.
        boolean includeExtendedProps = false;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            int columnCount = dataSet.getColumnCount();
            String[] columnNames = new String[columnCount];
            // DataSet column indexes are 1-based, hence the offset when copying the names.
            for (int itr = 1; itr <= columnCount; itr++) {
                columnNames[itr - 1] = dataSet.getColumnName(itr);
            }
            boolean isDelegationErrorOccurred = false;
            JSONArray rows = new JSONArray();
            while (dataSet.next()) {
                JSONObject row = new JSONObject();
                JSONArray columns = new JSONArray();
                for (int i = 0; i < columnNames.length; i++) {
                    String columnName = columnNames[i];
                    // Bookkeeping columns are not cells. They are read by name for the row flags,
                    // the status text or the identity display.
                    if (columnName.equalsIgnoreCase("STATUS") || columnName.equalsIgnoreCase("OBJECT_NAME") || columnName.equals("OBJECT_GENERATION_ID") ||
                            columnName.equals("HAS_ERROR") || columnName.equalsIgnoreCase("IS_SELECTED") || columnName.equalsIgnoreCase("IS_PROCESSED")) {
                        continue;
                    }
                    int columnIndex = i + 1;
                    JSONObject column = new JSONObject();

                    // The status cell. For FAILURE, PREVENT_DUPLICATION_FAILURE and codes from
                    // DELEGATION_ERROR through FAILURE_WITH_DELEGATION_ERROR that have a stored
                    // key, the translated stored message is shown. Any other code except
                    // NOT_PROCESSED shows the status's own message.
                    if (columnName.equals("STATUS_CODE")) {
                        column.put("TYPE", "I18N");
                        int statusCode = (int) dataSet.getValue(columnIndex);
                        String error = dataSet.getAsString("STATUS");
                        if (error != null && (statusCode == TaskStatus.getStatusCode(TaskStatus.FAILURE) || statusCode == TaskStatus.getStatusCode(TaskStatus.PREVENT_DUPLICATION_FAILURE) ||
                                (statusCode >= TaskStatus.getStatusCode(TaskStatus.DELEGATION_ERROR) && statusCode <= TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_ERROR)))) {
                            error = adsrb.getString(error);
                            // Everything from the first {{action …}}…{{/action}} block onward is
                            // cut from the message.
                            Pattern regPattern = Pattern.compile("\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}");
                            Matcher matcher = regPattern.matcher(error);
                            if (matcher.find()) {
                                error = error.substring(0, matcher.start());
                            }
                            // For rows without extended properties, the first anchor tag of the
                            // message is moved into HELP_DOC and the cell is flagged IS_ERROR.
                            if (dataSet.getValue("EXTENDED_PROPERTIES") == null) {
                                regPattern = Pattern.compile("<a(.*?)<\\/a>");
                                matcher = regPattern.matcher(error);

                                if (matcher.find()) {
                                    String helpDoc = error.substring(matcher.start(), matcher.end());
                                    column.put("HELP_DOC", helpDoc);
                                    error = error.replace(helpDoc, "");
                                }
                                column.put("IS_ERROR", true);
                            }
                            if (statusCode == TaskStatus.getStatusCode(TaskStatus.PREVENT_DUPLICATION_FAILURE)) {
                                column.put("HIDE_ERROR_POPUP", true);
                            }
                            column.put("DATA", error);
                        } else if (TaskStatus.getStatusCode(TaskStatus.NOT_PROCESSED) != statusCode) {
                            column.put("DATA", adsrb.getString(TaskStatus.getMessage(statusCode)));
                        }
                        row.put("STATUS_CODE", statusCode);
                        // Delegation errors are the code range from DELEGATION_ERROR to
                        // FAILURE_WITH_DELEGATION_ERROR. A single such row sets
                        // IS_DELEGATION_ERROR_OCCURRED for the page.
                        boolean isDelegationError = statusCode >= TaskStatus.getStatusCode(TaskStatus.DELEGATION_ERROR)
                                && statusCode <= TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_ERROR);
                        row.put("DELEGATION_ERROR", isDelegationError);
                        if (isDelegationError) {
                            isDelegationErrorOccurred = true;
                        }
                        columns.put(column);
                        continue;
                    } else if (columnName.equals("EXTENDED_PROPERTIES")) {
                        // Extended properties are rendered by processExtendedProperties. Once any
                        // row has had them, later rows without them still get an empty cell of
                        // that type.
                        if (dataSet.getAsString(columnIndex) != null) {
                            includeExtendedProps = true;
                            JSONArray extProps = new JSONArray(dataSet.getAsString(columnIndex));
                            processExtendedProperties(extProps, column, adsrb, taskId);
                        }

                        if (includeExtendedProps) {
                            column.put("TYPE", "EXTENDED_PROPERTIES");
                            columns.put(column);
                        }
                        continue;
                    } else if (columnName.equals("MAIL")) {
                        // A blank MAIL value drops the cell and removes that parameter's entry
                        // from both header arrays.
                        if (StringUtils.isNotBlank(dataSet.getAsString(columnIndex))) {
                            column.put("TYPE", "PLAIN");
                            column.put("DATA", dataSet.getAsString(columnIndex));
                            columns.put(column);
                        } else {
                            com.calvodex.o365.server.common.JSONUtil.removeElementFromArray(columnsToDisplay, (String) columnVsParamName.get(columnName), false);
                            com.calvodex.o365.server.common.JSONUtil.removeElementFromArray(columnsName, (String) columnVsParamName.get(columnName), false);
                        }
                    } else if (columnName.equals("PASSWORD") || columnName.equalsIgnoreCase("NEW_PASSWORD") || columnName.equalsIgnoreCase("TEMPORARY_ACCESS_PASSWORD")) {
                        // Passwords are shown as eight asterisks, and the original plus a form
                        // trimmed to eight characters are also stored. Example: "abcdefghij" is
                        // trimmed to "abcdefgh...". A blank value becomes a plain cell.
                        if (StringUtils.isNotBlank(dataSet.getAsString(columnIndex))) {
                            column.put("TYPE", "PASSWORD");
                            char[] ca = new char[8];
                            Arrays.fill(ca, '*');
                            column.put("MASK", new String(ca));
                            column.put("ORIGINAL", dataSet.getAsString(columnIndex));
                            column.put("TRIMMED", dataSet.getAsString(columnIndex).length() > 8 ? dataSet.getAsString(columnIndex).substring(0, 8) + "..." : dataSet.getAsString(columnIndex));
                            columns.put(column);
                        } else {
                            column.put("TYPE", "PLAIN");
                            column.put("DATA", dataSet.getAsString(columnIndex));
                            columns.put(column);
                        }
                    } else if (columnName.equalsIgnoreCase("USER_PRINCIPAL_NAME") || columnName.equalsIgnoreCase("IDENTITY")) {
                        column.put("TYPE", "PLAIN");
                        // UPN and IDENTITY cells show OBJECT_NAME unless it is blank, in which
                        // case the column's own value is shown.
                        if (StringUtils.isBlank(dataSet.getAsString("OBJECT_NAME"))) {
                            column.put("DATA", dataSet.getValue(columnName));
                        } else {
                            column.put("DATA", dataSet.getValue("OBJECT_NAME"));
                        }
                        columns.put(column);
                    } else if(columnName.equalsIgnoreCase("TAP_TIME_PERIOD")){
                        if (StringUtils.isNotBlank(dataSet.getAsString(columnIndex))) {
                            column.put("TYPE", "PLAIN");
                            // The stored value is parsed as an ISO zoned date-time and shown in
                            // the server's default zone, formatted as day, short month, year,
                            // 12-hour time and zone.
                            ZonedDateTime utc = ZonedDateTime.parse((String) dataSet.getValue(columnName));
                            ZoneId serverZone = ZoneId.systemDefault();
                            ZonedDateTime zDt = utc.withZoneSameInstant(ZoneId.of(serverZone.toString()));
                            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a z");
                            column.put("DATA", zDt.format(fmt));
                        } else {
                            column.put("TYPE", "PLAIN");
                            column.put("DATA", dataSet.getAsString(columnIndex));
                        }
                        columns.put(column);
                    } else if ((columnName.equalsIgnoreCase("ADD_TO_DIST_GROUPS") || columnName.equalsIgnoreCase("ADD_TO_O365_GROUPS")
                                || columnName.equalsIgnoreCase("ADD_TO_SEC_GROUPS") || columnName.equalsIgnoreCase("ROLE_IDENTITY")
                                    || columnName.equalsIgnoreCase("SEND_AS_MEMBERS") || columnName.equalsIgnoreCase("FULL_ACCESS_MEMBERS")) &&
                                    com.calvodex.o365.server.common.JSONUtil.isValidJSONString((String) dataSet.getValue(columnName))) {

                        // Membership-style columns hold JSON with ADD and REMOVE lists. O365
                        // groups are shown by email and security groups by display name, both
                        // looked up by GROUP_ID; roles are shown by display value, and other lists
                        // as stored. The cell reads "<add label> (adds)", followed by " , <remove
                        // label> (removes) " when both are present.
                        JSONObject jsonObject = new JSONObject((String) dataSet.getValue(columnName));

                        String addContentKey = "";
                        String removeContentKey = "";
                        String tableName = "", criteriaColumnName = "", paramColumnName = "";
                        boolean isDBValuesNeeded = false;
                        String add = jsonObject.optString("ADD");
                        String remove = jsonObject.optString("REMOVE");

                        switch (columnName) {
                            case "ADD_TO_DIST_GROUPS":
                            case "ADD_TO_O365_GROUPS":
                            case "ADD_TO_SEC_GROUPS":
                                addContentKey = "o365.mgmt.summary_view.add_to_group";
                                removeContentKey = "o365.mgmt.summary_view.remove_from_group";
                                    if (columnName.equalsIgnoreCase("ADD_TO_O365_GROUPS")) {
                                        add = getDBValues(add, "O365Groups", "GROUP_ID", "EMAIL_ADDRESS");
                                        remove = getDBValues(remove, "O365Groups", "GROUP_ID", "EMAIL_ADDRESS");

                                    } else if (columnName.equalsIgnoreCase("ADD_TO_SEC_GROUPS")) {
                                        add = getDBValues(add, "O365Groups", "GROUP_ID", "DISPLAY_NAME");
                                        remove = getDBValues(remove, "O365Groups", "GROUP_ID", "DISPLAY_NAME");
                                    }
                                break;
                            case "SEND_AS_MEMBERS":
                            case "FULL_ACCESS_MEMBERS":
                                addContentKey = "o365.mgmt.summary_view.permission_granted";
                                removeContentKey = "o365.mgmt.summary_view.permission_removed";
                                break;
                            case "ROLE_IDENTITY":
                                addContentKey = "o365.mgmt.summary_view.add_role";
                                removeContentKey = "o365.mgmt.summary_view.remove_role";

                                if(add.length() > 0)
                                    add = (String)UIDataHandler.getDisplayValueForDBValue((int)columnVsDataType.get(columnName), add, (String) columnVsParamName.get(columnName), userId, true);
                                if(remove.length() > 0)
                                    remove = (String)UIDataHandler.getDisplayValueForDBValue((int)columnVsDataType.get(columnName), remove, (String) columnVsParamName.get(columnName), userId, true);
                                break;
                        }

                        String data = "";
                        if (add.length() > 0) {
                            data = adsrb.getString(addContentKey) + " (" + add + ")";
                        }
                        if (remove.length() > 0) {
                            if (data.length() > 0)
                                data += " , ";
                            data += adsrb.getString(removeContentKey) + " (" + remove + ") ";
                        }
                        column.put("TYPE", "PLAIN");
                        column.put("DATA", data);
                        columns.put(column);

                    } else if (columnName.equals("WEB_TEMPLATE") || columnName.equals("SENSITIVITY_LABEL") ||
                            columnName.equals("LOCALE_ID") || columnName.equals("TIMEZONE_ID")) {

                        // Site settings are mapped back to the client value for the account and
                        // then translated. Without a mapping, the stored value is shown.
                        Object data = dataSet.getValue(columnName);
                        Object tempObj = TaskUtils.getClientValue(data, accountId);
                        if(tempObj != null) {
                            data = adsrb.getString((String) tempObj);
                        }
                        column.put("TYPE", "PLAIN");
                        column.put("DATA", data);
                        columns.put(column);

                    } else {
                        // Other columns go through the display conversion for their data type when
                        // one is known, and the result is then used as a resource-bundle key.
                        Object data = dataSet.getValue(columnName);

                        if(columnVsDataType.containsKey(columnName)) {
                            data = UIDataHandler.getDisplayValueForDBValue((int) columnVsDataType.get(columnName), data == null ? null : data.toString(), (String) columnVsParamName.get(columnName), userId, true);
                        }
                        column.put("TYPE", "PLAIN");
                        column.put("DATA", (data != null) ? adsrb.getString(data.toString()) : null);
                        columns.put(column);
                    }
                }
                row.put("COLUMNS", columns);
                row.put("OBJECT_GENERATION_ID", dataSet.getAsLong("OBJECT_GENERATION_ID"));
                row.put("DISABLED", dataSet.getAsBoolean("HAS_ERROR"));
                // A row shows as selected only when it is selected and has no error; rows in error
                // are disabled.
                boolean isSelected = dataSet.getAsBoolean("IS_SELECTED") && !dataSet.getAsBoolean("HAS_ERROR");
                row.put("IS_SELECTED", isSelected);
                row.put("IS_PROCESSED", dataSet.getAsBoolean("IS_PROCESSED"));
                hasAnySeletedRows = hasAnySeletedRows || isSelected;
                rows.put(row);
            }
            // A blank header is added for the extended-properties cell only when some row on this
            // page had them.
            if (includeExtendedProps) {
                columnsToDisplay.put("");
            }
            object.put("ROWS", rows);
            object.put("COLUMNS", columnsToDisplay);
            object.put("COLUMNS_NAME", columnsName);
            object.put("IS_DELEGATION_ERROR_OCCURRED", isDelegationErrorOccurred);
            JSONObject navigation = new JSONObject();
            navigation.put("PAGE", page);
            navigation.put("START_COUNT", (rowCount * (page - 1) + 1));
            // END_COUNT is capped at the total. Example: with 60 rows, page 3 of 25 gives
            // START_COUNT 51 and END_COUNT 60.
            navigation.put("END_COUNT", totalCount < (rowCount * page) ? totalCount : (rowCount * page));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("ROW_COUNT", rowCount);
            object.put("NAVIGATION", navigation);
            // SELECTED_COUNT keeps the current row filter and adds selected and error-free.
            // ALL_ROWS_COUNT uses only the task input criterion.
            Criteria criteria = selectQuery.getCriteria();
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"), true, QueryConstants.EQUAL)
                    .and(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), false, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            object.put("SELECTED_COUNT", DBUtil.getQueryResultCount(selectQuery));
            selectQuery.setCriteria(crit);
            int allRowsCount = DBUtil.getQueryResultCount(selectQuery);
            object.put("ALL_ROWS_COUNT", allRowsCount);
            // Category counts are added only when positive: valid and invalid counts for input
            // review, and success, partial-success and failure counts for results.
            if (csvDetails.optBoolean("SHOW_CSV_INPUT", false)) {
                selectQuery.setCriteria(DBUtil.andCriteria(crit, new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), false, QueryConstants.EQUAL)));
                int rowsCount = DBUtil.getQueryResultCount(selectQuery);
                if (rowsCount > 0) {
                    object.put("VALID_ROWS_COUNT", rowsCount);
                }
                selectQuery.setCriteria(DBUtil.andCriteria(crit, new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), true, QueryConstants.EQUAL)));
                rowsCount = DBUtil.getQueryResultCount(selectQuery);
                if (rowsCount > 0) {
                    object.put("INVALID_ROWS_COUNT", rowsCount);
                }
            } else {
                selectQuery.setCriteria(DBUtil.andCriteria(crit, new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"), new int[]{
                        TaskStatus.getStatusCode(TaskStatus.SUCCESS),
                        TaskStatus.getStatusCode(TaskStatus.SUCCESS_WITH_DELEGATION_EXCLUSION)
                }, QueryConstants.IN)));
                int rowsCount = DBUtil.getQueryResultCount(selectQuery);
                if (rowsCount > 0) {
                    object.put("SUCCESS_ROWS_COUNT", rowsCount);
                }
                selectQuery.setCriteria(DBUtil.andCriteria(crit, new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"),
                        new int[]{
                                TaskStatus.getStatusCode(TaskStatus.PARTIAL_SUCCESS),
                                TaskStatus.getStatusCode(TaskStatus.PARTIAL_SUCCESS_WITH_DELEGATION_ERROR),
                                TaskStatus.getStatusCode(TaskStatus.PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION)
                        }, QueryConstants.IN)));
                rowsCount = DBUtil.getQueryResultCount(selectQuery);
                if (rowsCount > 0) {
                    object.put("PARTIAL_SUCCESS_ROWS_COUNT", rowsCount);
                }
                selectQuery.setCriteria(DBUtil.andCriteria(crit, new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"),
                        new int[]{
                                TaskStatus.getStatusCode(TaskStatus.FAILURE),
                                TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_ERROR),
                                TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_EXCLUSION)
                        }, QueryConstants.IN)));
                rowsCount = DBUtil.getQueryResultCount(selectQuery);
                if (rowsCount > 0) {
                    object.put("FAILURE_ROWS_COUNT", rowsCount);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "InputHandlerImpl::getSummaryTable() -> ", e);
            return object;
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return object;
    }

    //Looks up paramColumnName values for the given comma separated ids and joins them with commas
    public static String getDBValues(String ids, String tableName, String criteriaColumnName, String paramColumnName) {
        // Ids that are not found add nothing, and values follow the order the rows are returned
        // in. Any failure is logged and returns what was joined so far, possibly nothing. Example:
        // ids "g1,g2" matching two rows give "v1,v2".
        String dbValues = "";
        try {
            String[] idArray = ids.split(",");
            Criteria criteria = new Criteria(Column.getColumn(tableName, criteriaColumnName), idArray, QueryConstants.IN);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName, criteria);
            Iterator<Row> rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                Row row = rows.next();
                if (dbValues.isEmpty()) {
                    dbValues = (String) row.get(paramColumnName);
                } else {
                    dbValues += "," + (String) row.get(paramColumnName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "InputHandlerImpl::getDBValues() -> ", e);
        }
        return dbValues;
    }

    /**
     * Renders the extended properties of one row as a nested table, using the entry whose TASK_ID
     * equals taskId and which has DETAILS. There is one table row per sub-operation execution,
     * with operation title, attribute and message columns. The result is put into the column as
     * DATA with translated headers; errors are logged and leave the column as built so far.
     */
    public static void processExtendedProperties(JSONArray taskDetails, JSONObject column, ADSResourceBundle adsrb, Long taskId) {
        try {
            column.put("TYPE", "EXTENDED_PROPERTIES");
            for (int i = 0; i < taskDetails.length(); i++) {
                JSONObject task = taskDetails.getJSONObject(i);
                if (task.getLong("TASK_ID") == taskId && task.has("DETAILS")) {
                    JSONArray extProps = new JSONArray(task.optString("DETAILS", null));

                    JSONArray result = new JSONArray();
                    // The troubleshooting key list is read once per matching entry and reused for
                    // every execution.
                    List errorTaskKeys = TroubleShootingHandler.getTaskErrorKeys();
                    for (int itr = 0; itr < extProps.length(); itr++) {
                        JSONObject extProp = extProps.getJSONObject(itr);
                        String operationTitle = adsrb.getString(extProp.optString("OPERATION_TITLE", null));
                        JSONArray executions = extProp.getJSONArray("STATUS");
                        int noOfExecutions = executions.length();

                        // The first execution of an operation carries the title cell, with
                        // ROW_SPAN equal to the execution count so the title spans all its rows.
                        for (int j = 0; j < noOfExecutions; j++) {
                            JSONArray columns = new JSONArray();
                            JSONObject columnObj = new JSONObject();
                            JSONObject resultObj = new JSONObject();
                            JSONObject subOperation = executions.getJSONObject(j);
                            StringBuilder attribs = new StringBuilder();
                            if (subOperation.has("ATTRIBUTES")) {
                                JSONArray attributesArr = subOperation.getJSONArray("ATTRIBUTES");
                                for (int l = 0; l < attributesArr.length(); l++) {
                                    String attrib = attributesArr.getString(l);
                                    // Camel-case attribute names become audit key suffixes: an
                                    // underscore is inserted before a capital or digit that
                                    // follows a character other than an underscore or capital, and
                                    // the result is lower-cased. Example: "DisplayName" becomes
                                    // "display_name", giving the key
                                    // o365.audit.param_name.display_name.
                                    String text = attrib.replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2").toLowerCase();
                                    attribs.append(adsrb.getString("o365.audit.param_name." + text));
                                    if (l != attributesArr.length() - 1) {
                                        attribs.append(',');
                                    }
                                }
                            }

                            if (j == 0) {
                                columnObj.put("VALUE", operationTitle);
                                columnObj.put("KEY", "OPERATION_TITLE");
                                columnObj.put("ROW_SPAN", noOfExecutions);
                                columns.put(columnObj);
                                columnObj = new JSONObject();
                            }

                            // An object-not-found MESSAGE_KEY counts as a general error unless
                            // MESSAGE holds a two-item pair whose key is something else. A general
                            // error shows "-" for attributes and only the translated not-found
                            // text as its message.
                            boolean isGeneralError = subOperation.has("MESSAGE_KEY") &&
                                    subOperation.get("MESSAGE_KEY") instanceof String &&
                                    subOperation.getString("MESSAGE_KEY").equals("o365.rest_api.exception.object_not_found_learn_more");
                            if (subOperation.has("MESSAGE") && subOperation.get("MESSAGE") instanceof JSONArray) {
                                JSONArray subOp = subOperation.getJSONArray("MESSAGE");
                                for (int k = 0; k < subOp.length(); k++) {
                                    if (subOp.get(k) instanceof JSONArray) {
                                        JSONArray arr = subOp.getJSONArray(k);
                                        if (arr.length() == 2 &&
                                                !arr.getString(1).equals("o365.rest_api.exception.object_not_found_learn_more")) {
                                            isGeneralError = false;
                                            break;
                                        }
                                    }
                                }
                            }

                            columnObj.put("VALUE", attribs.length() == 0 || isGeneralError ? "-" : attribs);
                            columnObj.put("KEY", "ATTRIBUTES");
                            columnObj.put("ROW_SPAN", 1);
                            columns.put(columnObj);
                            columnObj = new JSONObject();

                            Object errorMsgKey = subOperation.opt("MESSAGE");
                            String errorMsg = "";
                            if (errorMsgKey != null) {
                                errorMsg = constructMessage(errorMsgKey, subOperation.getInt("STATUS_TYPE"), adsrb,
                                        subOperation.opt("MESSAGE_RB_PARAMS"));
                                if (isGeneralError) {
                                    JSONArray errs = new JSONArray();
                                    errs.put(adsrb.getString("o365.rest_api.exception.object_not_found_learn_more"));
                                    errorMsg = errs.toString();
                                }

                                // errorTaskKeys is tested against the raw MESSAGE value; a match
                                // turns on the troubleshooting flag.
                                if (errorTaskKeys.contains(errorMsgKey)) {
                                    columnObj.put("SHOW_TROUBLESHOOTING", true);
                                }
                                // Delayed tasks get a suffix on their message. With STATUS_TYPE 2
                                // the message is a JSON array, and every element gets the suffix.
                                if (subOperation.optBoolean("IS_DELAYED_TASK")) {
                                    if (subOperation.getInt("STATUS_TYPE") == 2) {
                                        JSONArray errs = new JSONArray();
                                        JSONArray errorMap = new JSONArray(errorMsg);
                                        for (int itr1 = 0; itr1 < errorMap.length(); itr1++) {
                                            String err = errorMap.getString(itr1);
                                            err += " - " + adsrb.getString("o365.mgmt.task.added_delayed_task");
                                            errs.put(err);
                                        }
                                        errorMsg = errs.toString();
                                    } else {
                                        errorMsg += " - " + adsrb.getString("o365.mgmt.task.added_delayed_task");
                                    }
                                }
                            }

                            columnObj.put("VALUE", errorMsg);
                            columnObj.put("TYPE", subOperation.getInt("STATUS_TYPE"));
                            columnObj.put("KEY", "MESSAGE");
                            columnObj.put("ROW_SPAN", 1);
                            columns.put(columnObj);

                            resultObj.put("COLUMNS", columns);
                            result.put(resultObj);
                        }
                    }

                    JSONObject obj = new JSONObject();
                    JSONObject extPropColumns = new JSONObject();
                    extPropColumns.put("OPERATION_TITLE", adsrb.getString("o365.mgmt.name.opn_title"));
                    extPropColumns.put("ATTRIBUTES", adsrb.getString("o365.mgmt.name.attribs"));
                    extPropColumns.put("MESSAGE", adsrb.getString("o365.mgmt.name.msg"));
                    obj.put("COLUMNS", extPropColumns);
                    obj.put("ROWS", result);

                    column.put("DATA", obj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "InputHandlerImpl::processExtendedProperties() -> ", e);
        }
    }

    /**
     * Translates a stored message according to its message type. STRING keys are looked up, with
     * MESSAGE_RB_PARAMS as arguments when given. RULE_VALIDATION and ARRAY_OF_OBJECTS_STRINGS
     * parse JSON text, while ARRAY_OF_OBJECTS takes a JSONArray. The list forms return a JSON
     * array of translated lines, and errors are logged.
     */
    public static String constructMessage(Object msg, int errorType, ADSResourceBundle rb, Object resourceBundleParamsForMsg) {
        StringBuilder errorMsg = new StringBuilder();
        try {
            if (msg == null) return "";
            switch (TaskStatus.MessageType.getMessageType(errorType)) {
                case STRING:
                    if (resourceBundleParamsForMsg != null) {
                        return rb.handleGetObject((String) msg, JSONUtil.getStringArray((JSONArray) resourceBundleParamsForMsg));
                    } else {
                        return rb.getString((String) msg);
                    }
                // Each item is a key, or a [value, key] pair whose value is formatted into the
                // key's text. Example: [["x","k"]], with k translating to "%s failed", gives ["x
                // failed"].
                case RULE_VALIDATION:
                    JSONArray errArr = new JSONArray();
                    JSONArray errorMap = new JSONArray((String) msg);
                    for (int i = 0; i < errorMap.length(); i++) {
                        if (errorMap.get(i) instanceof String) {
                            errArr.put(rb.getString(errorMap.optString(i, null)));
                        } else {
                            JSONArray err = errorMap.getJSONArray(i);
                            errArr.put(String.format(rb.getString(err.optString(1, null)), err.get(0)));
                        }
                    }
                    return errArr.toString();
                // Each pair [key1, key2] becomes "<translated key1> - <translated key2>".
                case ARRAY_OF_OBJECTS:
                    JSONArray errArr1 = new JSONArray();
                    JSONArray errorMap1 = (JSONArray)msg;
                    for(int i = 0; i < errorMap1.length(); i++) {
                        JSONArray err = errorMap1.getJSONArray(i);
                        errArr1.put(rb.getString(err.getString(0))+" - "+rb.getString(err.optString(1, null)));
                    }
                    return errArr1.toString();
                // Items are keys, [string, key] pairs, or pairs whose first item holds nested
                // values.
                case ARRAY_OF_OBJECTS_STRINGS:
                    JSONArray errArr2 = new JSONArray();
                    JSONArray errorMap2 = new JSONArray((String) msg);
                    for (int i = 0; i < errorMap2.length(); i++) {
                        if (errorMap2.get(i) instanceof String) {
                            errArr2.put(rb.getString(errorMap2.optString(i, null)));
                        } else {
                            JSONArray err = errorMap2.getJSONArray(i);
                            if (err.get(0) instanceof String) {
                                errArr2.put(String.format(rb.getString(err.optString(1, null)), err.optString(0, null)));
                            } else if (err.getJSONArray(0) != null && err.getJSONArray(0).getJSONArray(0).get(0) instanceof String) {
                                // When the first item is an array of arrays, the number of %s in
                                // the translated key picks the argument list. The inner array's
                                // values are used if the counts match, otherwise the outer
                                // array's; when neither matches, nothing is added. Example: a key
                                // with two %s and [[["a","b"]], key] uses a and b.
                                String key = rb.getString(err.optString(1, null));
                                int noOfFormats = StringUtils.countMatches(key, "%s");
                                if (noOfFormats == err.getJSONArray(0).getJSONArray(0).length()) {
                                    errArr2.put(String.format(key, (Object[]) JSONUtil.getStringArray(err.getJSONArray(0).getJSONArray(0))));
                                } else if (noOfFormats == err.getJSONArray(0).length()) {
                                    errArr2.put(String.format(key, (Object[]) JSONUtil.getStringArray(err.getJSONArray(0))));
                                }
                            } else {
                                // A first value that is not a string is translated recursively
                                // with message type 1 before the values are formatted in.
                                if (!(err.getJSONArray(0).get(0) instanceof String)) {
                                    err.getJSONArray(0).put(0, constructMessage(err.getJSONArray(0).optString(0), 1, rb, null));
                                }
                                errArr2.put(String.format(rb.getString(err.optString(1, null)), (Object[]) JSONUtil.getStringArray(err.getJSONArray(0))));
                            }
                        }
                    }
                    return errArr2.toString();
                default:
                    break;
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "InputHandlerImpl::constructMessage() -> ", e);
        }
        return rb.getString(errorMsg.toString());
    }

    /**
     * Non-export form of getUIInputs.
     */
    private static ArrayList<JSONObject> getUIInputs(Long taskExecutionId, Long accountId, Long userId) {
        return getUIInputs(taskExecutionId, accountId, userId, false);
    }

    /**
     * Collects the summary-view list of UI inputs. An entry for the account comes first when
     * accountId is given. Then, for executions with a value map whose task has UI_TYPE 0, the
     * template's field values are added through addToList. Errors are logged and what was
     * collected is returned.
     */
    public static ArrayList<JSONObject> getUIInputs(Long taskExecutionId, Long accountId, Long userId, boolean forExport) {
        ArrayList<JSONObject> result = new ArrayList<>();
        try {
            if (accountId != null) {
                JSONObject accountDetails = new JSONObject();
                accountDetails.put("PARAM_DISPLAY_NAME", HDTAuthHandler.getDefaultADSResourceBundle(userId).getString("o365.common.text.office365_account"));
                accountDetails.put("PARAM_VALUE", Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null));
                accountDetails.put("PARAM_DISPLAY_VALUE", accountDetails.optString("PARAM_VALUE"));
                accountDetails.put("COMPONENT_NAME", "O365_ACCOUNT");
                result.add(accountDetails);
            }
            JSONObject taskExecutionDetails = ManagementTaskHandler.getTaskExecutionDetails(taskExecutionId);
            if (taskExecutionDetails != null && taskExecutionDetails.has("VALUE_MAP_ID") && taskExecutionDetails.has("TASK_ID")) {
                Row row = CommonUtil.getPersistenceLite().get("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskExecutionDetails.getLong("TASK_ID"), QueryConstants.EQUAL)).getFirstRow("O365MgmtTasks");
                if (((int) row.get("UI_TYPE")) == 0) {
                    Long valueMapId = taskExecutionDetails.getLong("VALUE_MAP_ID");
                    JSONArray uiElements = Template.getFieldValues(valueMapId);
                    addToList(result, uiElements, userId, forExport);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getUIInputs() -> Summary View", e);
        }
        return result;
    }

    /**
     * Sets the status, message and, when given, CSV options on the input details row. A missing
     * row changes nothing, and an error is logged.
     */
    public static void updateProcessedStatus(Long taskInputId, Long status, String msg, JSONObject csvOptions) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"),
                    taskInputId, QueryConstants.EQUAL);
            DataObject inputDetails = CommonUtil.getPersistenceLite().get("O365MgmtInputDetails", criteria);
            if (!inputDetails.isEmpty()) {
                Row row = inputDetails.getFirstRow("O365MgmtInputDetails");
                row.set("STATUS_CODE", status);
                row.set("STATUS_MSG", msg);
                if (csvOptions != null) {
                    row.set("CSV_OPTIONS", csvOptions);
                }
                inputDetails.updateRow(row);
                CommonUtil.getPersistenceLite().update(inputDetails);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "updateProcessedStatus", e);
        }
    }

    /**
     * Returns the summary page of an execution's results, plus its UI inputs and STATUS_CODE. The
     * request must carry the fields getSummaryTable reads, such as TASK_INPUT_ID and TASK_ID.
     * Returns null on any error.
     */
    public static JSONObject getProcessedRows(JSONObject request) throws Exception {
        long userId = request.getLong("USER_ID");
        long taskExecutionId = request.getLong("TASK_EXECUTION_ID");
        try {
            JSONObject taskExecutionDetails = TaskUtils.getTaskExecutionDetail(taskExecutionId);
            long accountId = taskExecutionDetails.getLong("O365_ACCOUNT_ID");
            ArrayList<JSONObject> uiInputs = getUIInputs(taskExecutionId, accountId, userId);
            JSONObject object = getSummaryTable(request, uiInputs);
            // UI_ELEMENTS is added only when at least one UI input was collected.
            if (!uiInputs.isEmpty()) {
                object.put("UI_ELEMENTS", new JSONArray(uiInputs));
            }
            object.put("STATUS_CODE", taskExecutionDetails.getLong("STATUS_CODE"));
            return object;
        } catch (Exception e) {
            logger.log(Level.INFO, "getProcessedRows -> Summary view", e);
            return null;
        }
    }

    /**
     * Appends display entries for template fields. Custom attributes expand to one entry per
     * attribute, and site permission selections with an object name give an object entry and a
     * permission entry. Other fields are added only with a non-blank name and a value that is not
     * blank or "null". Passwords are never listed, SKIP_EXPORT fields are left out of exports, and
     * names and string values are translated.
     */
    private static void addToList(ArrayList list, JSONArray jsonArray, Long userId, boolean forExport)
            throws JSONException {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (ColumnDataType.getColumnDataType(jsonObject.getInt("DATA_TYPE")) == ColumnDataType.CUSTOM_ATTRIBUTES) {
                JSONArray customAttrs = new JSONArray(jsonObject.optString("VALUE", null));
                for (int itr = 0; itr < customAttrs.length(); itr++) {
                    JSONObject custAttr = customAttrs.getJSONObject(itr);
                    custAttr.put("PARAM_DISPLAY_NAME", rb.getString(custAttr.optString("CLIENT_VALUE", null)));
                    custAttr.put("PARAM_DISPLAY_VALUE", custAttr.optString("VALUE", null));
                    list.add(custAttr);
                }
            } else {
                if (ColumnDataType.getColumnDataType(jsonObject.getInt("DATA_TYPE")) == ColumnDataType.SITE_PERMISSION_SELECTION) {
                    JSONObject value = new JSONObject(jsonObject.getString("VALUE"));
                    if (value.has("OBJECT_DISPLAY_NAME")) {
                        JSONObject object = new JSONObject();
                        object.put("PARAM_DISPLAY_NAME", rb.getString(value.getString("OBJECT_DISPLAY_NAME")));
                        object.put("PARAM_DISPLAY_VALUE", rb.getString(value.getString("OBJECT_VALUE")));
                        list.add(object);
                        JSONObject permission = new JSONObject();
                        permission.put("PARAM_DISPLAY_NAME", rb.getString(value.getString("PERMISSION_DISPLAY_NAME")));
                        permission.put("PARAM_DISPLAY_VALUE", value.getString("PERMISSION_DISPLAY_NAMES"));
                        list.add(permission);
                        continue;
                    }
                }
                if (!StringUtils.isBlank(jsonObject.optString("PARAM_DISPLAY_NAME")) && !StringUtils.isBlank(jsonObject.optString("VALUE")) && !"null".equals(jsonObject.optString("VALUE", "null"))) {
                    if (ColumnDataType.getColumnDataType(jsonObject.getInt("DATA_TYPE")) == ColumnDataType.PASSWORD) {
                        continue;
                    }
                    if (forExport && jsonObject.has("EXTENDED_PROPERTIES") && new JSONObject(jsonObject.getString("EXTENDED_PROPERTIES")).optBoolean("SKIP_EXPORT", false)) {
                        continue;
                    }
                    jsonObject.put("PARAM_DISPLAY_NAME", rb.getString(jsonObject.optString("PARAM_DISPLAY_NAME", null)));
                    // The display value is converted from PARAM_DISPLAY_VALUE when present,
                    // otherwise from VALUE.
                    Object val = UIDataHandler.getDisplayValueForDBValue(jsonObject.getInt("DATA_TYPE"), jsonObject.has("PARAM_DISPLAY_VALUE") ? jsonObject.optString("PARAM_DISPLAY_VALUE", null) : jsonObject.optString("VALUE", null),
                            jsonObject.optString("PARAM_NAME", null), jsonObject.getLong("FIELD_ID"), userId, forExport);
                    jsonObject.put("PARAM_DISPLAY_VALUE", val instanceof String ? rb.getString((String) val) : val);
                    if (jsonObject.has("EXTENDED_PROPERTIES")) {
                        // A SUMMARY_VIEW_PATTERN replaces the display value with the pattern
                        // filled in from all fields of the template.
                        if (new JSONObject(jsonObject.getString("EXTENDED_PROPERTIES")).has("SUMMARY_VIEW_PATTERN")) {
                            updateCustomPatternView(jsonObject, jsonArray);
                        }
                    }
                    list.add(jsonObject);
                }
            }
        }
    }

    /**
     * Each %PARAM_NAME% token is replaced by that field's display value, or by its VALUE when it
     * has none yet. The pattern is used only if something changed. Example: "%First% %Last%" with
     * values Ann and Lee gives "Ann Lee".
     */
    private static void updateCustomPatternView(JSONObject jsonObject, JSONArray jsonArray) {
        String pattern = new JSONObject((String) jsonObject.get("EXTENDED_PROPERTIES")).getString("SUMMARY_VIEW_PATTERN");
        String tempPattern = pattern;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            pattern = pattern.replace("%" + object.getString("PARAM_NAME") + "%", String.valueOf(object.has("PARAM_DISPLAY_VALUE") ? object.get("PARAM_DISPLAY_VALUE") : object.get("VALUE")));
        }
        if (!pattern.equals(tempPattern)) {
            jsonObject.put("PARAM_DISPLAY_VALUE", pattern);
        }
    }

    /**
     * Number of inputs read, since addedObjects starts at 1.
     */
    public int getAddedObjects() {
        return this.addedObjects - 1;
    }

    /**
     * For each canonical parameter missing from the input, copies the value of the first alias
     * present, as chosen by CollectionUtil.intersection. The alias value is read with getString,
     * so it must be a string or org.json throws. Parameters already present are never overwritten.
     */
    public static void fillInputObjectWithParamAliases(JSONObject inputObj, SetMultimap<String, String> paramVsAliases) throws Exception {
        Set<String> keys = paramVsAliases.keySet();
        for (String key : keys) {
            if (!inputObj.has(key)) {
                Set<String> aliases = paramVsAliases.get(key);
                List<String> availableAliases = CollectionUtil.intersection(aliases, inputObj.keys());
                if (!availableAliases.isEmpty()) {
                    String value  = inputObj.getString(availableAliases.iterator().next());
                    inputObj.put(key, value);
                }
            }
        }

    }
}
