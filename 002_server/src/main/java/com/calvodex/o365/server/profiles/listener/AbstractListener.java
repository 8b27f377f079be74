/*
 * Runs one audit-profile collection as a thread. executeTask calls init and then start, so the
 * profile is registered as running and its tables are registered in DBQueue before run launches
 * the PowerShell command with this object as its listener. Each record the command returns reaches
 * updateData, which converts it into one row per configured table and queues the rows. The finally
 * block in run calls completeAudit, which flushes and deregisters the tables and finishes
 * Elasticsearch indexing. It then queues alerts, records the next start date and status, and
 * removes the profile from the two static per-account maps that track queued and running profiles.
 */
package com.calvodex.o365.server.profiles.listener;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Preconditions;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DataHandlerInterface;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.es.ESDataUpdater;
import com.calvodex.o365.server.ip.IPInfoProvider;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.logforward.LogForwardListener;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.profiles.ProfilesTaskInterface;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractListener extends Thread implements NativeListener, ProfilesTaskInterface
{
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Maps an account id to the ids of its profiles waiting to run. The add, remove and check
     * helpers lock AbstractListener.class around every change; volatile covers only the map
     * reference.
     */
    private static volatile HashMap<Long, HashSet<Long>> profilesInQueue = new HashMap();

    /**
     * Maps an account id to the ids of its profiles that are running. addRunningAudit (from init)
     * adds the profile and removeRunningAudit (from completeAudit) removes it.
     */
    protected static HashMap<Long, HashSet<Long>> profilesCollectingData = new HashMap();


    /**
     * Shared by all listeners; set and started in init only when log forwarding is enabled.
     */
    protected static LogForwardListener logForwardThread = null;

    /**
     * Property object given to init. It is read throughout and also written back:
     * LATEST_START_TIME, MIN_EVENT_DATE, MAX_EVENT_DATE, and DB_TABLE_INSTANCE_ID inside each
     * table's details.
     */
    public JSONObject auditProps = null;

    /**
     * Carries O365_ACCOUNT_ID, set in init, to every dataHandler.getDBCustomizedValues call.
     */
    public JSONObject cacheDetails =  new JSONObject();

    /**
     * DBQueue singleton from the constructor; tables are registered here and rows added here.
     */
    protected DBQueue queue = null;
    protected Long reportId = null;
    protected Long generationId = null;
    /**
     * Both tables are replaced with new empty ones at the start of each updateData call.
     */
    protected Hashtable tableRowMap = new Hashtable();
    protected Hashtable idMap = new Hashtable();
    protected ArrayList dataList = null;
    protected boolean updateDetails = true;

    /**
     * startDate is the largest event time seen, in epoch milliseconds. lastEventDate is the time
     * of the most recent record processed. For events arriving as 900, 700, 500, startDate ends at
     * 900 and lastEventDate at 500.
     */
    protected Long startDate = null;
    protected Long lastEventDate = null;

    protected O365SessionHandler.SessionType sessionType;
    protected JSONTransformer jsonTransformer = null;

    /* Elastic fields */
    protected ESIndexer esIndexer = null;

    /* Database fields */
    public DataHandlerInterface dataHandler = new DataHandler(ProductHandler.isESEnabled);

    /**
     * Every table registered by updateTableDetails, including meta tables; completeAudit flushes
     * and deregisters each one.
     */
    protected ArrayList<DBTable> dbTables;
    /**
     * Must be set before run, because updateData and completeAudit call methods on it without a
     * null check.
     */
    public ProfileJob profileJob;
    /**
     * Returns the live map without locking or copying.
     */
    public static HashMap<Long, HashSet<Long>> getProfilesInQueue()
    {
        return profilesInQueue;
    }

    public static HashMap<Long, HashSet<Long>> getProfilesCollectingData()
    {
        return profilesCollectingData;
    }

    /**
     * Creates the account's set on first use. Returns false and logs a warning when the profile is
     * already queued for that account, so a caller can reject the duplicate.
     */
    public static synchronized boolean addAccountProfileQueue(Long accountId, Long profileId)
    {
        if(!profilesInQueue.containsKey(accountId))
        {
            profilesInQueue.put(accountId, new HashSet<>());
        }

        if(profilesInQueue.get(accountId).add(profileId))
        {
            return true;
        }
        logger.warning("Profile in queue already has:"+ profileId);
        return false;
    }

    /**
     * True when the account has at least one queued or running profile. An account whose sets
     * exist but are empty counts as idle.
     */
    public static synchronized boolean isAuditDataCollectingForAccount(Long accountId)
    {
        return (profilesInQueue.containsKey(accountId) && !profilesInQueue.get(accountId).isEmpty()) || (profilesCollectingData.containsKey(accountId) && !(profilesCollectingData.get(accountId).isEmpty()));
    }

    /**
     * Checks only the running-profile map, not the queue, and stops at the first account with a
     * non-empty set.
     */
    public static synchronized boolean isAuditCollectingData()
    {
        boolean isCollectingData = false;
        for (Long accountId : profilesCollectingData.keySet())
        {
            if (!(profilesCollectingData.get(accountId).isEmpty()))
            {
                isCollectingData = true;
                break;
            }
        }
        return isCollectingData;
    }

    /**
     * checkState throws IllegalStateException when the account was never queued. The catch then
     * logs it and skips both removeFinishedProfiles and the finish message. The lock is held only
     * for the map change; the pool call runs outside it.
     */
    public static void removeAccountProfileQueue(Long accountId, Long profileId)
    {
        try
        {
            synchronized (AbstractListener.class)
            {
                Preconditions.checkState(profilesInQueue.containsKey(accountId));
                profilesInQueue.get(accountId).remove(profileId);
            }
            ProfilesTaskPool.removeFinishedProfiles(accountId,profileId);
            logger.log(Level.INFO, "Profile Execution finished :: " + profileId + " for accountId :: " + accountId);
        }
        catch(IllegalStateException e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Each listener gets the DBQueue singleton at construction, before init registers any table.
     */
    public AbstractListener()
    {
        queue = DBQueue.getInstance();
        dataList = new ArrayList();
    }

    /**
     * cacheDetails gets the account id first so that every later value conversion can see it. A
     * failure in addRunningAudit is only logged, and init carries on.
     */
    public void init(JSONObject auditProps)
    {
        this.auditProps = auditProps;
        cacheDetails.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
        addRunningAudit();
        // The transformer, session type, column attributes, log-forward thread and Elasticsearch
        // indexer are set up in one block. An error here is logged and table registration below
        // still runs. esIndexer must be assigned before the tables are registered, because
        // getProfileTableUpdater hands it to each table's updater.
        try
        {
            jsonTransformer = ProfileHandler.getJSONTransformer(this.auditProps.getLong("PROFILE_ID"));
            sessionType = (O365SessionHandler.SessionType) auditProps.get("SESSION_TYPE");

            ProfileHandler.getColumnAttributeMap(this.auditProps.getLong("PROFILE_ID"),this.auditProps);
            if (LogForwardHandler.isEnabled)
            {
                logForwardThread = LogForwardListener.getInstance();
                logForwardThread.startThread();
            }
            if (ProductHandler.isESEnabled)
            {
                esIndexer = ESHandler.getESIndexer("O365Auditing" + this.auditProps.optString("PROFILE_ID",null));
            }
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        try
        {
            JSONObject tables = auditProps.getJSONObject("TABLE_DETAILS");
            dbTables = new ArrayList<>();

            // Each table in TABLE_DETAILS is registered with isAddTable true, so its instance id
            // is "<profile>_<account>" and is written back as DB_TABLE_INSTANCE_ID. For custom
            // generation profiles, each meta table of that table is registered with the same
            // details but isAddTable false. That gives "<profile>_<account>_<metaTable>" and
            // leaves the stored DB_TABLE_INSTANCE_ID unchanged.
            for (Iterator<String> it = tables.keys(); it.hasNext(); )
            {
                String tableName = it.next();
                JSONObject tableDetails = tables.getJSONObject(tableName);
                updateTableDetails(tableName, tableDetails, true);
                if (auditProps.optBoolean("CUSTOM_GENERATION_PROFILE") && DBMetaDataHandler.metaTables != null && DBMetaDataHandler.metaTables.containsKey(tableName))
                {
                    ArrayList<DBMetaDataHandler.MetaTable> metaTables = DBMetaDataHandler.metaTables.get(tableName);
                    if (metaTables != null)
                    {
                        for (DBMetaDataHandler.MetaTable metaTable : metaTables)
                        {
                            updateTableDetails(metaTable.tableName, tableDetails);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * run calls this for its side effects. It sets generationId, which completeAudit later passes
     * on, and names the thread after the profile and session. Any exception is logged, and a
     * partly filled table is returned.
     */
    public Hashtable getQueueProps()
    {
        Hashtable tableProps = new Hashtable();
        try
        {

            generationId = (Long) auditProps.getLong("AUDIT_GENERATION_ID");

            tableProps.put("GENERATION_ID", generationId);
            tableProps.put("TABLE_DETAILS", auditProps.getJSONObject("TABLE_DETAILS"));
            tableProps.put("AUDIT_PROPS", auditProps);

            setName("Profile:" + auditProps.optLong("PROFILE_ID") + ",Sid:" + auditProps.get("SESSION_INFO"));

            IPInfoProvider.checkForLatestData(false);
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        return tableProps;
    }

    /**
     * init must run before start, because run reads auditProps and the registered tables. A second
     * call on the same object makes start throw, which is only logged.
     */
    @Override
    public void executeTask(JSONObject auditProps)
    {
        try
        {
            init(auditProps);
            this.start();
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public State getThreadState()
    {
        return this.getState();
    }

    @Override
    public void setProfileJob(ProfileJob profileJob)
    {
        this.profileJob = profileJob;
    }

    /**
     * The NativeException is created here and handed to executeCommandAsync so the command can
     * record an error in it. completeAudit later reads that error to set the job error and the
     * failed status.
     */
    @Override
    public void run()
    {
        NativeException ne = new NativeException();
        try
        {
            getQueueProps();

            String command = (String) auditProps.get("COMMAND");
            String[] attribute = (String[]) auditProps.get("ATTRIBUTES");

            O365SessionHandler.SessionInfo sesionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");

            PSNativeHandler.executeCommandAsync(command, attribute, sesionInfo, sessionType, ne, this);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            try
            {
                JSONObject tables = auditProps.getJSONObject("TABLE_DETAILS");
                for (Iterator<String> it = tables.keys(); it.hasNext(); )
                {
                    String tableName = it.next();
                    JSONObject tableDetails = tables.getJSONObject(tableName);
                    queue.updateTableInstance(tableDetails.optString("DB_TABLE_INSTANCE_ID", null));
                }
            }
            catch (JSONException e)
            {
                logger.log(Level.INFO, "Update Table", e);
            }
            completeAudit(ne);
        }
    }

    /**
     * Chooses the row key from the table's UNIQUE_ATTRIBUTES. With two or more attributes, their
     * string values are joined with no separator and hashed with SHA-256 hex; values "a1" and
     * "Exchange" hash "a1Exchange". With one attribute and a HASH_ID key column, that value is
     * hashed. With one attribute otherwise, the raw value is used. With none, KEY_COLUMN is mapped
     * through COLUMN_DETAILS to an attribute whose value is used. A missing attribute, or HASH_ID
     * with an empty list, throws inside the try, is logged, and the method returns null.
     */
    protected Object getUniqueId(JSONObject dataObject, JSONObject tableColumns, String pkColumn, String tableName)
    {
        Object value = null;
        try
        {
            ArrayList<String> uniqueAttribs = (ArrayList<String>) tableColumns.get("UNIQUE_ATTRIBUTES");
            if (uniqueAttribs.size() > 1)
            {
                StringBuilder id = new StringBuilder();
                for (String attrib : uniqueAttribs)
                {
                    id.append(dataObject.get(attrib).toString());
                }
                value = DigestUtils.sha256Hex(id.toString());
            }
            else if (pkColumn.equalsIgnoreCase("HASH_ID"))
            {
                value = DigestUtils.sha256Hex(dataObject.get(uniqueAttribs.get(0)).toString());
            }
            else if (uniqueAttribs.size() > 0)
            {
                value = dataObject.get(uniqueAttribs.get(0));
            }
            else
            {
                value = dataObject.get(tableColumns.getJSONObject("COLUMN_DETAILS").optString(tableColumns.optString("KEY_COLUMN", null), null));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error while fetching unique id :: " + dataObject, e);
        }
        return value;
    }

    public void checkAndForwardLogs(JSONObject logForwardParam)
    {
        if (LogForwardHandler.isEnabled)
        {
            forwardLogs(logForwardParam);
        }
    }

    /**
     * Adds TenantName and, when configured, O365_EVENT_DATE_COLUMN to the object it is given.
     * Because updateData passes its own record, those keys stay on the record for the table
     * mapping that follows.
     */
    public void forwardLogs(JSONObject logForwardParam)
    {
        try
        {
            logForwardParam.put("TenantName",auditProps.optString("O365_TENANT_NAME",null));
            if (auditProps.has("EVENT_DATE_COLUMN"))
            {
                logForwardParam.put("O365_EVENT_DATE_COLUMN", auditProps.optString("EVENT_DATE_COLUMN",null));
            }
            LogForwardListener.addToQueue(logForwardParam);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Handles one record in a fixed order. It forwards logs, tracks event dates, and resolves
     * sensitivity labels. It then adds the account id and transforms the record before any table
     * row is built, so column mappings see the transformed fields. Any exception drops the whole
     * record with a log entry.
     */
    public void updateData(JSONObject data)
    {
        try
        {
            checkAndForwardLogs(data);

            tableRowMap = new Hashtable();
            idMap = new Hashtable();

            JSONObject tableDetails = auditProps.getJSONObject("TABLE_DETAILS");
            // optString returns null here when the column is absent, so the null checks below
            // skip the date tracking and the event is still stored.
            String eventDate = data.optString(auditProps.optString("EVENT_DATE_COLUMN", null), null);
            // A value containing "T" is taken as an ISO-8601 timestamp with offset and converted
            // to epoch milliseconds. Any other value must already be a number of milliseconds;
            // otherwise parseLong throws and the record is dropped.
            if (eventDate != null && eventDate.contains("T"))
            {
                OffsetDateTime odt = OffsetDateTime.parse(eventDate);
                eventDate = String.valueOf(odt.toInstant().toEpochMilli());
            }
            // Keeps the maximum: startDate only moves forward. LATEST_START_TIME is written each
            // time it does.
            if ((startDate == null && eventDate != null) || (startDate != null && eventDate != null && startDate < Long.parseLong(eventDate)))
            {
                startDate = Long.parseLong(eventDate);
                auditProps.put("LATEST_START_TIME", startDate);
            }

            if (eventDate != null)
            {
                lastEventDate = Long.parseLong(eventDate);
            }

            // The label data arrives as a PowerShell-style string. It is parsed into key/value
            // pairs, and the current and old label ids are looked up so their names are stored
            // beside them.
            if (data.has("SensitivityLabelEventData") && !data.getString("SensitivityLabelEventData").isEmpty())
            {
                long accountId = auditProps.getLong("O365_ACCOUNT_ID");
                JSONObject sensitivityLabelEventData = parsePowerShellJSONObject(data.getString("SensitivityLabelEventData"));
                if (sensitivityLabelEventData.has("SensitivityLabelId"))
                {
                    sensitivityLabelEventData.put("SensitivityLabel",MSRestAPIHandler.getSensitivityLabels(accountId,String.valueOf(sensitivityLabelEventData.get("SensitivityLabelId"))));
                }
                if (sensitivityLabelEventData.has("OldSensitivityLabelId"))
                {
                    sensitivityLabelEventData.put("OldSensitivityLabel",MSRestAPIHandler.getSensitivityLabels(accountId,String.valueOf(sensitivityLabelEventData.get("OldSensitivityLabelId"))));
                }
                data.put("SensitivityLabelEventData",sensitivityLabelEventData);
            }

            data.put("O365_ACCOUNT_ID",auditProps.getLong("O365_ACCOUNT_ID"));
            jsonTransformer.transformInOld(data);

            for (Iterator<String> it = tableDetails.keys(); it.hasNext(); )
            {
                String key = it.next();

                JSONObject table = tableDetails.getJSONObject(key);
                String instance = table.optString("DB_TABLE_INSTANCE_ID", null);
                DBTable dbTable = queue.getRegisteredTableWithInstance(key,instance);

                // For custom generation profiles, the record's date picks a meta table. The row
                // goes to the instance registered under that meta table's name only when one
                // exists; otherwise it goes to the base table.
                if (auditProps.optBoolean("CUSTOM_GENERATION_PROFILE"))
                {
                    String tempKey = getMetaTableForData(dbTable, key, data);
                    if (tempKey != null && queue.getRegisteredTableWithInstance(key, instance + "_" + tempKey) != null)
                    {
                        dbTable = queue.getRegisteredTableWithInstance(key, instance + "_" + tempKey);
                    }
                }

                Object id = getUniqueId(data, table, dbTable.getPkColumn(), dbTable.getTableName());

                Hashtable<String, Integer> schemaMap = dbTable.getSchema();

                Set<String> keys = schemaMap.keySet();
                Object[] list = new Object[keys.size()];

                Hashtable<String, String> attributeMap = dbTable.getAttributeMap();
                Hashtable<String, ColumnDataType> type = dbTable.getColumnTypeMap();

                // Builds the row array in schema order. A column gets a converted value only when
                // its attribute is present and non-empty, except the account-id column, which is
                // always converted. Every other column gets the DBTable.EMPTY marker, which
                // addData and addESData skip.
                for (String column : keys)
                {
                    int index = schemaMap.get(column);
                    String attrib = attributeMap.get(column);
                    ColumnDataType columnDataType = type.get(column);
                    if ((data.has(attrib) && !data.get(attrib).toString().isEmpty()) || ColumnDataType.O365_ACCOUNT_ID == columnDataType)
                    {
                        list[index] = dataHandler.getDBCustomizedValues(attrib, type.get(column), data,cacheDetails);
                    }
                    else
                    {
                        list[index] = DBTable.EMPTY;
                    }
                }
                // Set after the loop so the key column always holds the id from getUniqueId,
                // overriding any mapped value.
                list[schemaMap.get(dbTable.getPkColumn())] = id;

                DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(id, list, false);

                queue.addTableRow(dbTable,dbTableRow, id);
            }
            // Counts once per record, not per table, and only when every table's row was queued
            // without an exception.
            profileJob.increaseCount();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error while updating audit data : ", e);
        }
    }

    /**
     * Listener callback from the native handler. The payload must be a Hashtable; anything else
     * throws a ClassCastException, which is logged and skips the record.
     */
    @Override
    public void updateData(Object data)
    {
        try
        {
            JSONObject dataObject = new JSONObject((Hashtable) data);
            updateData(dataObject);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Called by completeAudit just before the next start date is stored; the base version leaves
     * everything unchanged.
     */
    protected void processNextStartDate(NativeException ex)
    {
        // Hook for subclasses; nothing to do here
    }

    /**
     * The argument must be a NativeException or null, because the cast happens before any
     * exception handler.
     */
    public void completeAudit(Exception ex)
    {
        NativeException ne = (NativeException) ex;
        try
        {
            String errorMessage = null;
            // Pending rows are written first and the instance deregistered afterwards, for every
            // table this listener registered.
            for (DBTable table : dbTables)
            {
                queue.updateTable(table);
                queue.deRegisterTableWithInstance(table.getInstanceId());
            }
            // Flushes and waits for the indexer, then refreshes each table's index so the new
            // documents are searchable. An indexer failure becomes the ES_FAILURE error message.
            // The indexer is destroyed after a five-second pause.
            if (ProductHandler.isESEnabled && esIndexer != null)
            {
                esIndexer.flush();
                esIndexer.waitForCompletion();

                for (DBTable table : dbTables)
                {
                    esIndexer.refreshIndices(new String[]{table.getTableIndexName()});
                }
                if (esIndexer.isFailed())
                {
                    errorMessage = "ES_FAILURE";
                    logger.severe("Error while indexing profile docs : " + auditProps.getLong("PROFILE_ID") + " " + esIndexer.getFailureMessage());
                }
                java.lang.Thread.sleep(5000);
                esIndexer.destroy();
            }
            // Set only when at least one event carried a date. MIN_EVENT_DATE receives
            // lastEventDate and MAX_EVENT_DATE receives startDate; with events 900, 700, 500 that
            // is 500 and 900.
            if (lastEventDate != null && startDate != null)
            {
                auditProps.put("MIN_EVENT_DATE", lastEventDate);
                auditProps.put("MAX_EVENT_DATE", startDate);
            }
            if (lastEventDate != null && startDate != null && !auditProps.optBoolean("SKIP_ALERTS", false))
            {
                AlertListener.getInstance().addToQueue(auditProps);
            }
            // Each child profile gets a clone of the properties with only PROFILE_ID replaced, so
            // the parent's object stays unchanged for the calls that follow.
            if (lastEventDate != null && startDate != null && auditProps.has("CHILD_PROFILES"))
            {
                HashSet<Long> childProfiles = (HashSet) auditProps.get("CHILD_PROFILES");
                for (Long childProfileId : childProfiles)
                {
                    JSONObject clonedChildProfileProp = JSONUtil.clone(auditProps);
                    clonedChildProfileProp.put("PROFILE_ID", childProfileId);
                    AlertListener.getInstance().addToQueue(clonedChildProfileProp);
                }
            }
            processNextStartDate(ne);
            ProfileHandler.updateNextStartDate(generationId, startDate, lastEventDate, auditProps, ne, errorMessage, profileJob.isStopped());
            // The run is marked failed when the native command reported an error or Elasticsearch
            // indexing failed.
            ProfileHandler.updateAuditStatus(auditProps, generationId, (ne != null && ne.getErrorMessage() != null) || (errorMessage != null));
            if (auditProps.optBoolean("CUSTOM_GENERATION_PROFILE"))
            {
                AuditHandler.writeToJSONConfig(auditProps.optString("PROFILE_NAME"), auditProps.optString("O365_TENANT_NAME"), false);
            }
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        // Kept in a separate try so the profile is released from both static maps and the job is
        // completed even when the block above threw. The error is set before completeJob so the
        // completed job carries it.
        try
        {
            removeRunningAudit();
           Long accId = auditProps.getLong("O365_ACCOUNT_ID"); 
           Long profileId = auditProps.getLong("PROFILE_ID");
            removeAccountProfileQueue(accId, profileId);

            if(ne != null && ne.getErrorMessage() != null)
            {
                profileJob.setError(ne.getErrorMessage().optString("NATIVE_ERROR_MESSAGE",null),true);
            }
            profileJob.completeJob();
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * A duplicate profile id for the account throws IllegalStateException inside the lock. It is
     * only logged, so init continues with the duplicate run.
     */
    protected void addRunningAudit() {
        try {

            Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
            synchronized (AbstractListener.class) {
                if(!profilesCollectingData.containsKey(accountId)) {
                    profilesCollectingData.put(accountId, new HashSet<Long>());
                }
                if(!profilesCollectingData.get(accountId).add(auditProps.getLong("PROFILE_ID"))) {
                    throw new IllegalStateException("Already Audit Id exists for account:" + auditProps.get("O365_ACCOUNT_ID") +
                            " ProfileId: " + auditProps.getLong("PROFILE_ID"));
                }
            }
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * checkState throws when the account has no entry; the exception is logged and nothing is
     * removed.
     */
    protected void removeRunningAudit() {
        try {
            Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
            synchronized (AbstractListener.class) {
                Preconditions.checkState(profilesCollectingData.containsKey(accountId));
                profilesCollectingData.get(accountId).remove(auditProps.getLong("PROFILE_ID"));
            }
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * With Elasticsearch enabled, each table gets an ESDataUpdater that shares this listener's
     * indexer and has skipUpdate set. Without it, each table gets a DefaultDBUpdater.
     */
    protected DBTableUpdater getProfileTableUpdater()
    {
        if (ProductHandler.isESEnabled)
        {
            ESDataUpdater esUpdater = new ESDataUpdater();
            esUpdater.esIndexer = esIndexer;
            esUpdater.skipUpdate = true;
            return esUpdater;
        }
        return new DefaultDBUpdater();
    }

    /**
     * Merges queued rows into stored ones. Stored rows whose key is in rowsMap are fetched, their
     * non-EMPTY columns overwritten, and they are removed from rowsMap. The rows left over are
     * inserted. Updates, deletes and inserts all go through one DataObject and one update call, so
     * an exception before that call writes nothing.
     */
    protected void addData(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap)
    {
        try
        {
            List pks = new ArrayList();
            pks.addAll(rowsMap.keySet());
            Hashtable<Object, DBTable.DBTableRow> hashIdRowsMap = new Hashtable<Object, DBTable.DBTableRow>();
            List<String> exchangeAdminOldPks = new ArrayList<String>();
            Map<String, String> exchangeAdminNewLogIdVsPks = new HashMap<String, String>();
            MetaDataUtil.getTableDefinitionByName(table.getTableName());
            // Exchange admin rows are stored under hashed keys. For a key "AbC", both the hash of
            // "AbC" and the hash of "abc" are looked up. The raw key and the lowercase hash, if it
            // differs, are marked for deletion. The new row gets the hash of "AbC".
            if (table.getTableName().equalsIgnoreCase("O365ExchangeAdminActivity"))
            {
                for (Object pk : rowsMap.keySet())
                {
                    String hashId = DigestUtils.sha256Hex(pk.toString());
                    pks.add(hashId);
                    hashIdRowsMap.put(hashId, rowsMap.get(pk));

                    String oldHash = DigestUtils.sha256Hex(pk.toString().toLowerCase());
                    pks.add(oldHash);
                    if (!oldHash.equals(hashId))
                    {
                        exchangeAdminOldPks.add(oldHash);
                    }
                    exchangeAdminOldPks.add(pk.toString());
                    exchangeAdminNewLogIdVsPks.put(pk.toString(), hashId);
                }
            }
            // The Criteria comparator IN is passed through as is; the final false argument is
            // the case-sensitivity flag of the query API.
            Criteria c = new Criteria(Column.getColumn(table.getTableName(), table.getPkColumn()), pks.toArray(), QueryConstants.IN, false);
            Criteria defaultCriteria = table.getDefaultCriteria();
            if (defaultCriteria != null)
            {
                c = c.and(defaultCriteria);
            }
            DataObject oldDo = CommonUtil.getPersistenceLite().get(table.getTableName(), c);

            String pk = table.getPkColumn();
            Hashtable<String, Integer> schema = table.getSchema();
            Iterator<Row> rowIterator = oldDo.getRows(table.getTableName());
            while (rowIterator.hasNext())
            {
                Row r = rowIterator.next();
                DBTable.DBTableRow dbTableRow = null;
                // For Exchange admin rows the stored key is a hash that is not a key of rowsMap.
                // So the matched row is removed from rowsMap by value here; the removal by key
                // below has no effect for them.
                if (rowsMap.containsKey(r.get(pk)) && !table.getTableName().equalsIgnoreCase("O365ExchangeAdminActivity"))
                {
                    dbTableRow = rowsMap.get(r.get(pk));
                }
                else if (hashIdRowsMap.containsKey(r.get(pk)))
                {
                    dbTableRow = hashIdRowsMap.get(r.get(pk));
                    rowsMap.values().remove(dbTableRow);
                }
                else
                {
                    continue;
                }
                Object[] row = dbTableRow.getValues();
                for (String s : schema.keySet())
                {
                    int i = schema.get(s);
                    // Identity comparison with the EMPTY marker keeps the stored value for columns
                    // the event did not carry. The stored key is kept.
                    if (DBTable.EMPTY != row[i] && !s.equals(pk))
                    {
                        r.set(s, row[i]);
                    }
                }
                oldDo.updateRow(r);
                rowsMap.remove(r.get(pk));
            }

            // Old-key Exchange admin rows are deleted before the remaining queued rows are added
            // as new rows.
            Enumeration enu = rowsMap.keys();
            if (table.getTableName().equalsIgnoreCase("O365ExchangeAdminActivity"))
            {
                oldDo.deleteRows("O365ExchangeAdminActivity", new Criteria(Column.getColumn("O365ExchangeAdminActivity", pk), exchangeAdminOldPks.toArray(), QueryConstants.IN));
            }
            while (enu.hasMoreElements())
            {
                Object key = enu.nextElement();
                DBTable.DBTableRow dbTableRow = rowsMap.get(key);
                Object[] row = dbTableRow.getValues();
                Row r = new Row(table.getTableName());
                for (String s : schema.keySet())
                {
                    int i = schema.get(s);
                    if (DBTable.EMPTY != row[i])
                    {
                        r.set(s, row[i]);
                    }
                }
                // Replaces the raw key with its hash so new Exchange admin rows are stored under
                // the current key form.
                if (table.getTableName().equalsIgnoreCase("O365ExchangeAdminActivity"))
                {
                    r.set(table.getPkColumn(), exchangeAdminNewLogIdVsPks.get(key.toString()));
                }
                oldDo.addRow(r);
            }

            CommonUtil.getPersistenceLite().update(oldDo);
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, "Error while adding data abstract listener : " + table.getTableName(), e);
        }

    }

    /**
     * Turns each queued row into one document in the lowercased index name, with the row key as
     * document id. Columns holding the EMPTY marker are left out of the source. The key must be a
     * String; there is no catch here, so a cast failure reaches the caller.
     */
    protected void addESData(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap)
    {
        String tableName = table.getTableIndexName().toLowerCase();
        Enumeration enu = rowsMap.keys();
        Hashtable<String, Integer> schema = table.getSchema();
        while (enu.hasMoreElements())
        {
            Object key = enu.nextElement();
            DBTable.DBTableRow dbTableRow = rowsMap.get(key);
            ESDocument document = new ESDocument(tableName, "_doc",(String) dbTableRow.getPk());
            Object[] row = dbTableRow.getValues();
            Map<String, Object> source = new HashMap<>();
            for (String column : schema.keySet())
            {
                int index = schema.get(column);
                if (DBTable.EMPTY != row[index])
                {
                    source.put(column, row[index]);
                }
            }
            document.setDocSource(source);
            esIndexer.indexRecord(document);
        }
    }

    /**
     * Registers a meta table: isAddTable false appends the table name to the instance id and
     * leaves DB_TABLE_INSTANCE_ID unchanged.
     */
    public void updateTableDetails(String tableName, JSONObject tableDetails) throws JSONException
    {
        updateTableDetails(tableName, tableDetails, false);
    }

    /**
     * The instance id is "<profile>_<account>", for example "12_3", or "12_3_<tableName>" for meta
     * tables. Table columns are passed to registration only when Elasticsearch is enabled.
     * Attributes and types are set only for columns the registered table already has; other
     * entries in COLUMN_DETAILS are ignored.
     */
    public void updateTableDetails(String tableName, JSONObject tableDetails, boolean isAddTable) throws JSONException
    {
        String instanceId = (auditProps.optString("PROFILE_ID", null) + "_" + auditProps.optString("O365_ACCOUNT_ID", null));
        if (!isAddTable){
            instanceId = instanceId + "_" + tableName;
        }
        DBTable table = queue.registerTableWithInstance(tableName,instanceId, ProductHandler.isESEnabled ? (List) tableDetails.get("TABLE_COLUMNS") : null);
        table.setDbTableUpdater(getProfileTableUpdater());

        JSONObject tableColumnDetails = tableDetails.getJSONObject("COLUMN_DETAILS");
        JSONObject columnTypeDetails = tableDetails.getJSONObject("COLUMN_TYPE_DETAILS");
        table.setTableIndexName(tableDetails.optString("TABLE_INDEX_NAME", tableName));

        List<String> columns = table.getColumns();
        for (Iterator<String> columnDetails = tableColumnDetails.keys(); columnDetails.hasNext(); )
        {
            String column = columnDetails.next();

            if (columns.contains(column))
            {
                table.setColumnAttribute(column, tableColumnDetails.getString(column));
                table.setColumnType(column, ColumnDataType.getColumnDataType(columnTypeDetails.getInt(column)));
            }
        }

        ArrayList<String> uniqueColumns = (ArrayList) tableDetails.get("UNIQUE_ATTRIBUTES");
        for (int j = 0; j < uniqueColumns.size(); j++)
        {
            uniqueColumns.set(j, uniqueColumns.get(j));
        }

        table.setPkColumn(tableDetails.getString("KEY_COLUMN"));
        // The table is created if missing before it is added to dbTables, so completeAudit's later
        // flush has a target.
        DBUtil.createTableIfMissing(tableName);
        dbTables.add(table);

        if (isAddTable)
        {
            tableDetails.put("DB_TABLE_INSTANCE_ID", instanceId);
        }
    }

    /**
     * Finds the table's date column through ArchiveUtil, converts the record's value to a Date,
     * and returns the first meta table whose range covers that time. It returns null when the
     * record lacks the attribute, when no meta table matches, or on any exception, which is logged
     * at FINE.
     */
    public String getMetaTableForData(DBTable dbTable, String tableName, JSONObject data)
    {
        String table = null;
        try
        {
            String daysColumn = ArchiveUtil.getTableVSDaysColumn().get(tableName);
            Hashtable<String, String> attributeMap = dbTable.getAttributeMap();
            Hashtable<String, ColumnDataType> type = dbTable.getColumnTypeMap();
            String attrib = attributeMap.get(daysColumn);
            Date dateValue = null;
            if (data.has(attrib))
            {
                dateValue = (Date) dataHandler.getDBCustomizedValues(attrib, type.get(daysColumn), data,cacheDetails);
                DBMetaDataHandler.MetaTable metaTable = DBMetaDataHandler.getInstance().getFirstMetaTableWithinRange(dbTable.getTableName(), dateValue.getTime());
                table = metaTable != null ? metaTable.tableName : null;
            }
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.FINE, "exception in getMetaTableForData..", e);
        }
        return table;
    }

    /**
     * Picks out each "key=value" pair, where the key is word characters and the value runs until
     * ';', '{' or '}'. "@{A=1; B=2}" becomes {"A":"1","B":"2"}. All values stay strings, and a
     * repeated key keeps its last value.
     */
    public static JSONObject parsePowerShellJSONObject(String powerShellString)
    {
        JSONObject jsonObject = new JSONObject();
        Pattern pattern = Pattern.compile("(\\w+)=([^;{}]+)");
        Matcher matcher = pattern.matcher(powerShellString);
        while (matcher.find())
        {
            String key = matcher.group(1);
            String value = matcher.group(2);
            jsonObject.put(key, value);
        }
        return jsonObject;
    }
}
