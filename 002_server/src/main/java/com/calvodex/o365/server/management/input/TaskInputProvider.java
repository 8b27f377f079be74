/*
 * Feeds the objects of one task input to a task runner one at a time and writes each object's
 * outcome back to the database. build() turns the task input id, plus an optional timer or
 * schedule id, into a selection over O365MgmtTaskInputVsObjs. hasNext() loads the error-free rows
 * of that selection in batches into an in-memory queue, along with name, status and correlation
 * caches. next() takes one id off the queue and reads its mapped columns from the configured data
 * table into a JSON row, which can be authorized and adjusted by a TaskInterceptor executor. The
 * update methods then act on the object that next() last returned, writing status, history, names
 * and result attributes to both tables. Timer and schedule ids only count if set before build(),
 * and the data table and operation details must be set before next().
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskInterceptor;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for supplying task input objects to process.
 * build() should be called before using this class.
*/
public class TaskInputProvider
{
    
    private static final int FEED_COUNT = 100;
    /**
     * Key shared by every query here; each row of O365MgmtTaskInputVsObjs belongs to one task
     * input.
     */
    public Long taskInputId;
    private JSONObject taskProps;
    private String dataTable;
    /**
     * Queue of OBJECT_GENERATION_IDs for the current batch; next() takes from the front and
     * hasNext() refills it only once it is empty.
     */
    private LinkedList<Long> objectIds;
    /**
     * Maps an attribute or parameter name (key) to the data-table column that holds it (value); it
     * is used both to read input rows and to write results back.
     */
    private HashMap<String, String> colAttribMapping;
    /**
     * When non-null, next() passes each input row through this executor.
     */
    public TaskInterceptor.Executor executor = null;
    /**
     * Name cache for the current batch, keyed by OBJECT_GENERATION_ID; it is cleared on each
     * refill.
     */
    private HashMap<Long, String> objectIdVsName;
    private HashMap<Long, Long> objectIdVsStatus;
    /**
     * Id of the object most recently returned by next(); every updateCurrent* method and
     * getCurrentObject() act on it.
     */
    private long currentObjectId;
    private Long timerId;
    /**
     * Base selection built by build(); it stays null until then, so the count, refill and
     * bulk-flag methods depend on build() having run.
     */
    private SelectQuery objectIdSelectQuery;
    /**
     * Cached result of getCount(); after the first call it is not recomputed.
     */
    private Long totalObjects;
    private Long scheduleId;
    private Boolean isResume;
    private SetMultimap<String, String> paramVsAliases;
    private List<String> objectIdentifiers;
    public static Logger logger = Logger.getLogger("O365Logger");
    private HashMap objectIdVsCorrelationId;

    /**
     * @return the paramVsAliases
     */
    public SetMultimap<String, String> getParamVsAliases() {
        return paramVsAliases;
    }

    /**
     * @return the totalObjects
     */
    public Long getTotalObjects() {
        return totalObjects;
    }

    /**
     * Stores only the id; no query runs until build() and the first hasNext().
     */
    public TaskInputProvider(Long taskInputId) throws Exception
    {
        this(taskInputId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    private TaskInputProvider(Long taskInputId, ADSResourceBundle adsrb) throws Exception
    {
        objectIdVsCorrelationId = new HashMap();
        objectIds = new LinkedList<>();
        colAttribMapping = new HashMap<>();
        executor = null;
        objectIdVsName = new HashMap<>();
        objectIdVsStatus = new HashMap<>();
        timerId = null;
        objectIdSelectQuery = null;
        totalObjects = null;
        scheduleId = null;
        isResume = Boolean.FALSE;
        this.taskInputId=taskInputId;
    }

    /**
     * Picks one of three selections. With a timer id, the rows for that timer are chosen whatever
     * their processed flag. Otherwise, with a schedule id, the unprocessed rows for that schedule
     * are chosen. Otherwise the unprocessed rows with neither a timer nor a schedule are chosen.
     * The timer takes precedence when both ids are set. Ascending OBJECT_GENERATION_ID order makes
     * the batches come out in a stable order.
     */
    public void build()
    {
        objectIdSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
        Criteria criteria = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL);
        if (this.timerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TIMER_ID"), this.timerId, QueryConstants.EQUAL));
        }
        else if (this.scheduleId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "SCHEDULE_ID"), this.scheduleId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), false, QueryConstants.EQUAL));
        }
        else {
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), false, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TIMER_ID"), null, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "SCHEDULE_ID"), null, QueryConstants.EQUAL));
        }
        this.objectIdSelectQuery.setCriteria(criteria);
        this.objectIdSelectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));
        this.objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
        this.objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
        this.objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"));
        this.objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "CORRELATION_ID"));
    }

    /**
     * Clones the base query so the extra HAS_ERROR filter does not change objectIdSelectQuery,
     * which getCount() and the other derived queries still use.
     */
    private SelectQuery getQueryForObjectsToProcess()
    {
        SelectQuery objectQuery = (SelectQuery)this.objectIdSelectQuery.clone();
        objectQuery.setCriteria(this.objectIdSelectQuery.getCriteria().and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), false, QueryConstants.EQUAL)));
        return objectQuery;
    }
    
    private SelectQuery getQueryForErrorObjects()
    {
        SelectQuery objectQuery = (SelectQuery)this.objectIdSelectQuery.clone();
        objectQuery.setCriteria(this.objectIdSelectQuery.getCriteria().and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), true, QueryConstants.EQUAL)));
        return objectQuery;
    }

    /**
     * Counts the whole base selection, error rows included, once and caches it. Rows processed
     * later do not lower the returned value.
     */
    public Long getCount()
    {
        if (this.totalObjects == null) {
            this.totalObjects = (long)DBUtil.getUnmodifiedQueryCount(this.objectIdSelectQuery);
            try {
                logger.fine("getSelectSQL(objectIdSelectQuery) -> " + RelationalAPI.getInstance().getSelectSQL(objectIdSelectQuery));
            }
            catch (QueryConstructionException e) {
                logger.log(Level.SEVERE, "Exception while getting input count: " + e);
            }
        }
        return this.totalObjects;
    }

    /**
     * Counts the rows in the base selection flagged HAS_ERROR, which the refill query skips. This
     * value is recounted on every call.
     */
    public Long getNotProcessedCount()
    {
        Long errorObjects = (long)DBUtil.getUnmodifiedQueryCount(getQueryForErrorObjects());
        try {
            logger.fine("getSelectSQL(getNotProcessedCount()) -> " + RelationalAPI.getInstance().getSelectSQL(getQueryForErrorObjects()));
        }
        catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "Exception :: TaskInputProvider :: getNotProcessedCount() " + e);
        }
        return errorObjects;
    }
    
    /**
     * Marks the unprocessed error rows of the current selection as processed. That removes them
     * from the schedule-based and default selections, whose criteria require IS_PROCESSED false.
     */
    public void updateProcessedFlag() throws DataAccessException{
        Criteria criteria = objectIdSelectQuery.getCriteria();
        criteria=criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), true, QueryConstants.EQUAL));
        criteria=criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), false, QueryConstants.EQUAL));
        UpdateQuery updateQuery=new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
        updateQuery.setUpdateColumn("IS_PROCESSED", true);
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    public void setDataTable(String dataTable)
    {
        this.dataTable = dataTable;
    }

    /**
     * Fills both the column map used by next() and the alias map used when writing results.
     * Without this call no columns are read, and fillInputObjectWithParamAliases fails on the null
     * alias map.
     */
    public void setOperationDetails(JSONArray operations)
    {
        this.colAttribMapping = TaskUtils.getDataColNameMap(operations);
        this.paramVsAliases = TaskUtils.getParamsAliases(operations);
    }

    /**
     * The first identifier names the result attribute that becomes the object's new OBJECT_NAME in
     * updateRowsForDataTable, so the list must not be empty when results are written.
     */
    public void setIdentifiers(final List<String> identifiers)
    {
        this.objectIdentifiers = identifiers;
    }

    /**
     * Calling this is what loads data, so next() must be preceded by a true hasNext(); removeFirst
     * throws on an empty queue.
     */
    public boolean hasNext()
    {
        checkAndFillObjectIds();
        return !this.objectIds.isEmpty();
    }

    /**
     * Does nothing while ids remain queued. Otherwise it runs the error-free query and queues rows
     * until the counter check breaks out: feedItr is tested before it is incremented, so the break
     * comes right after the 102nd row is added (feedItr 101 > 100). Any failure is logged, leaving
     * the queue empty or partly filled, and hasNext() then reports what was loaded.
     */
    private void checkAndFillObjectIds()
    {
        if (!this.objectIds.isEmpty()) {
            return;
        }
        this.objectIdVsName.clear();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(getQueryForObjectsToProcess(), connection);
            int feedItr = 0;
            // In timer mode the query has no IS_PROCESSED filter, so a row keeps coming back in
            // later batches until its TIMER_ID changes, as it does in updateCurrentObjectState.
            while (dataSet.next()) {
                this.objectIds.add(dataSet.getAsLong("OBJECT_GENERATION_ID"));
                this.objectIdVsName.put(dataSet.getAsLong("OBJECT_GENERATION_ID"), dataSet.getAsString("OBJECT_NAME"));
                this.objectIdVsStatus.put(dataSet.getAsLong("OBJECT_GENERATION_ID"), dataSet.getAsLong("STATUS_CODE"));
                this.objectIdVsCorrelationId.put(dataSet.getAsLong("OBJECT_GENERATION_ID"), dataSet.getAsString("CORRELATION_ID"));
                if (feedItr++ > 100) {
                    break;
                }
            }
            logger.log(Level.INFO, "Object feed count ::" + this.objectIds.size());
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally {
            // Releases the data set and connection even when the query fails.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
    }

    /**
     * Returns a JSON object with STATUS_CODE and INPUT_ROW. STATUS_CODE is the row's stored status
     * code, which can be null if the column was null, or a delegation failure.
     */
    public JSONObject next() throws Exception
    {
        this.currentObjectId = this.objectIds.removeFirst();
        JSONObject inputRowDetail = new JSONObject();
        
        JSONObject inputRow = new JSONObject();
        // Every listed case falls through to default, so each data table is read the same way.
        switch (this.dataTable) {
            case "O365MgmtUserModification":
            case "O365MgmtMailboxModification":
            case "O365MgmtContactsModification":
            case "O365MgmtFolderModification":
            case "O365MgmtGroupModification":
            default:
               this.fillColumnsForDataTable(inputRow, this.dataTable);
        }
        try {
            if (this.executor != null) {
                boolean isAuthorized = true;
                // Authorization is checked only for user modifications. Any exception here,
                // including one from a missing taskProps key, counts as unauthorized.
                if (this.dataTable.equals("O365MgmtUserModification")) {
                    try {
                        isAuthorized = this.executor.isAuthorized(inputRow, taskProps.getLong("TASK_ID"), taskProps.getLong("USER_ID"), taskProps.getLong("O365_ACCOUNT_ID"), taskProps.getString("OBJECT_TYPE"));
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(), (Throwable)e);
                        isAuthorized = false;
                    }
                    // Unauthorized rows are returned before modifyCmdletParamsForExecution, so
                    // their parameters are not adjusted.
                    if (!isAuthorized) {
                        inputRowDetail.put("STATUS_CODE", TaskStatus.FAILURE_WITH_DELEGATION_ERROR);
                        inputRowDetail.put("INPUT_ROW", inputRow);
                        return inputRowDetail;
                    }
                }
                this.executor.modifyCmdletParamsForExecution(inputRow);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), (Throwable)e);
        }
        
        inputRowDetail.put("STATUS_CODE", this.objectIdVsStatus.get(this.currentObjectId));
        inputRowDetail.put("INPUT_ROW", inputRow);
        return inputRowDetail;
    }

    public String getCurrentObject()
    {
        return this.objectIdVsName.get(this.currentObjectId);
    }

    /**
     * Reads the first data-table row for the current object and copies each mapped column that the
     * row actually has under its attribute name. For example, a mapping DisplayName→DISPLAY_NAME
     * puts the DISPLAY_NAME value under "DisplayName". A missing row or an exception leaves
     * inputRow empty or partly filled.
     */
    private void fillColumnsForDataTable(JSONObject inputRow, String dataTable)
    {
        try {
            DataObject rowObj = CommonUtil.getPersistenceLite().get(dataTable, new Criteria(Column.getColumn(dataTable, "OBJECT_GENERATION_ID"), this.currentObjectId, QueryConstants.EQUAL));
            if (!rowObj.isEmpty()) {
                Row row = rowObj.getFirstRow(dataTable);
                row.getColumns();
                for (Map.Entry<String, String> attribColName : this.colAttribMapping.entrySet()) {
                    if (row.getColumns().indexOf(attribColName.getValue()) == -1) {
                        continue;
                    }
                    final Object val = row.get(attribColName.getValue());
                    inputRow.put(attribColName.getKey(), val);
                }
            
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), (Throwable)e);
        }
    }

    /**
     * Writes the database first and then the cache, so a failed update leaves getCurrentObject()
     * returning the old name.
     */
    public void updateCurrentObjectName(final String objectName)
    {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), this.currentObjectId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL)));
            updateQuery.setUpdateColumn("OBJECT_NAME", objectName);
            CommonUtil.getPersistenceLite().update(updateQuery);
            this.objectIdVsName.put(this.currentObjectId, objectName);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while updateCurrentObjectName", e);
        }
    }

    /**
     * Sets the processed flag and status, and appends one history entry to the row's
     * EXTENDED_PROPERTIES array. An array holding one earlier entry ends up with two, the newest
     * last. TIMER_ID is always overwritten, even with null, while SCHEDULE_ID changes only when
     * schId is non-null.
     */
    public void updateCurrentObjectState(boolean isProcessed, JSONArray extendedProps, int status, Long taskId, Long timerId, Long schId)
    {
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365MgmtTaskInputVsObjs", new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), this.currentObjectId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL)));
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("O365MgmtTaskInputVsObjs");
                row.set("IS_PROCESSED", isProcessed);
                row.set("STATUS", TaskStatus.getMessage(status));
                row.set("STATUS_CODE", status);
                JSONArray extProps = null;
                if (row.get("EXTENDED_PROPERTIES") != null) {
                    extProps = new JSONArray(row.get("EXTENDED_PROPERTIES").toString());
                }
                else {
                    extProps = new JSONArray();
                }
                JSONObject currentObj = new JSONObject();
                currentObj.put("TASK_ID", taskId);
                currentObj.put("STATUS_CODE", status);
                currentObj.put("EXECUTED_TIME", new Timestamp(new Timestamp(System.currentTimeMillis()).getTime()));
                if (extendedProps != null) {
                    currentObj.put("DETAILS", extendedProps);
                }
                extProps.put(currentObj);
                row.set("EXTENDED_PROPERTIES", extProps);
                row.set("TIMER_ID", timerId);
                if (schId != null) {
                    row.set("SCHEDULE_ID", schId);
                }
                dObj.updateRow(row);
                CommonUtil.getPersistenceLite().update(dObj);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "updateCurrentObjectState", e);
        }
    }

    /**
     * Matches rows by OBJECT_GENERATION_ID alone. Without props, only TIMER_ID changes. With
     * props, EXTENDED_PROPERTIES is replaced outright rather than appended to as in
     * updateCurrentObjectState.
     */
    public void updateCurrentObjectFutureState(JSONArray props, int status, Long timerId)
    {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), this.currentObjectId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("TIMER_ID", timerId);
        if (props != null) {
            updateQuery.setUpdateColumn("STATUS", TaskStatus.getMessage(status));
            updateQuery.setUpdateColumn("STATUS_CODE", status);
            updateQuery.setUpdateColumn("EXTENDED_PROPERTIES", props.toString());
        }
        try {
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
        catch (DataAccessException e) {
            logger.log(Level.INFO, "updateCurrentObjectFutureState", (Throwable)e);
        }
    }

    /**
     * Expects result to hold STATUS as an Integer, plus RESULT_ATTRIBUTES and optional
     * SUB_OPERATION_DETAILS. Passing a null timer id clears TIMER_ID on the object's row.
     */
    public void updateCurrentObject(final Hashtable result, final boolean isProcessed, final Long taskId, final Long schId)
    {
        JSONArray extendedProps = (JSONArray) result.get("SUB_OPERATION_DETAILS");
        Hashtable resultAttributes = (Hashtable)result.get("RESULT_ATTRIBUTES");
        this.updateCurrentObjectState(isProcessed, extendedProps, (int) result.get("STATUS"), taskId, null, schId);
        this.updateCurrentObjectToDataTables(resultAttributes);

        // Masking runs after the data-table write, so the stored row gets the real values while
        // the caller's Hashtable afterwards holds only asterisks.
        if (resultAttributes.containsKey("Password")) {
            resultAttributes.put("Password", "********");
        }
        if (resultAttributes.containsKey("NewPassword")) {
            resultAttributes.put("NewPassword", "********");
        }
    }

    /**
     * All cases fall through to default; failures are logged and not thrown.
     */
    public void updateCurrentObjectToDataTables(final Hashtable result)
    {
        try {
            switch (this.dataTable) {
                case "O365MgmtUserModification":
                case "O365MgmtMailboxModification":
                case "O365MgmtContactsModification":
                case "O365MgmtGroupModification":
                default:
                    this.updateRowsForDataTable(result, this.dataTable);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), (Throwable)e);
        }
    }

    /**
     * Setting SCHEDULE_ID puts the object into the selection a schedule-based provider builds for
     * that id.
     */
    public void updateDelaySchedule(final Long scheduleId)
    {
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365MgmtTaskInputVsObjs", new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), this.currentObjectId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL)));
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("O365MgmtTaskInputVsObjs");
                row.set("SCHEDULE_ID", scheduleId);
                dObj.updateRow(row);
                CommonUtil.getPersistenceLite().update(dObj);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), (Throwable)e);
        }
    }

    /**
     * For each parameter missing from result, copies in the value of the first alias that is
     * present, following the alias set's iteration order. For example, with Name aliased to
     * {DisplayName}, a result holding only DisplayName=x also gains Name=x. Existing keys are
     * never overwritten, and alias values must be Strings because of the cast.
     */
    public void fillInputObjectWithParamAliases(final Hashtable result)
    {
        Set<String> keys = this.paramVsAliases.keySet();
        for (final String key : keys) {
            if (!result.containsKey(key)) {
                final Set<String> aliases = this.paramVsAliases.get(key);
                final Set<String> availableAliases = (Set<String>)Sets.intersection((Set)aliases, result.keySet());
                if (availableAliases.isEmpty()) {
                    continue;
                }
                final String value = (String) result.get(availableAliases.iterator().next());
                result.put(key, value);
            }
        }
    }

    /**
     * Aliases are resolved first so results reported under an alias name still reach their mapped
     * column.
     */
    private void updateRowsForDataTable(final Hashtable result, final String table) throws Exception
    {
        this.fillInputObjectWithParamAliases(result);
        DataObject rowObj = CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn(table, "OBJECT_GENERATION_ID"), this.currentObjectId, QueryConstants.EQUAL));
        if (!rowObj.isEmpty()) {
            String objectValue = null;
            Row row = rowObj.getFirstRow(table);
            for (Map.Entry<String, String> attribColName : this.colAttribMapping.entrySet()) {
                if (result.containsKey(attribColName.getKey())) {
                    // BOOLEAN columns are always set from the PowerShell truth test. Other columns
                    // are skipped when the value is a PowerShell null string, and NCHAR columns
                    // are stored as text.
                    if (row.getColumnType(attribColName.getValue()).equalsIgnoreCase("BOOLEAN")) {
                        row.set(attribColName.getValue(), PowerShellUtil.isPowerShellTrue(result.get(attribColName.getKey())));
                    }
                    else if (!PowerShellUtil.isPowerShellNullString(result.get(attribColName.getKey()))) {
                        if (row.getColumnType(attribColName.getValue()).equalsIgnoreCase("NCHAR")) {
                            row.set(attribColName.getValue(), result.get(attribColName.getKey()).toString());
                        }
                        else {
                            row.set(attribColName.getValue(), result.get(attribColName.getKey()));
                        }
                    }
                    // Only a non-null value for the first identifier attribute becomes the new
                    // object name. The identifier match ignores case.
                    if (!this.objectIdentifiers.get(0).equalsIgnoreCase(attribColName.getKey()) || PowerShellUtil.isPowerShellNullString(result.get(attribColName.getKey()))) {
                        continue;
                    }
                    objectValue = (String) result.get(attribColName.getKey());
                }
            }
            rowObj.updateRow(row);
            CommonUtil.getPersistenceLite().update(rowObj);
            // OBJECT_NAME in the input table is written after the data-table row is saved, and the
            // objectIdVsName cache is left as it is.
            if ((objectValue) !=null) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), this.currentObjectId, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("OBJECT_NAME", objectValue);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        }
    }

    /**
     * Read only by build(); setting it afterwards has no effect on the selection.
     */
    public void setTimerCriteria(Long timerId)
    {
        this.timerId = timerId;
    }

    public void setResume(Boolean resume)
    {
        this.isResume = resume;
    }

    /**
     * Read only by build(), and ignored there when a timer id is also set.
     */
    public void setScheduleId(Long scheduleId)
    {
        this.scheduleId = scheduleId;
    }

    public void setTaskInterceptor(Long taskId)
    {
        executor = new TaskInterceptor.Executor(taskId);
    }

    public void setTaskProps(JSONObject taskProps)
    {
        this.taskProps = taskProps;
    }
    
    /**
     * Applies to every row of the task input, whatever its timer, schedule or processed state.
     */
    public void updateObjectsStateInBulk(String message, int status)
    {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("STATUS", message);
        updateQuery.setUpdateColumn("STATUS_CODE", status);
        try {
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
        catch (DataAccessException e) {
            logger.log(Level.INFO, "updateCurrentObjectFutureState", (Throwable)e);
        }
    }

    /**
     * Reads from the correlation cache filled during the batch load that included the current
     * object.
     */
    public Object getCorrelationId() {
        return this.objectIdVsCorrelationId.get(this.currentObjectId);
    }


}
