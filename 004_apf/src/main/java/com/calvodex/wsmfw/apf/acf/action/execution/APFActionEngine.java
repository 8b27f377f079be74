/*
 * Turns an action into queued executions and later delivers its completion callback. doPreProcess
 * creates an executable action group row. It then queues the action alone, or splits a BULK
 * payload into sub actions queued in batches, and submits the queue only when something was added.
 * sendCallback runs for a finished group under a per-group lock. It rebuilds the stored callback,
 * records the callback ref id against the group id, drops the limited data sync cache key for that
 * group id (the key doPreProcess may put), then calls onComplete and cleans up.
 */
package com.calvodex.wsmfw.apf.acf.action.execution;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionEngine 
{
    private static final Logger LOGGER = Logger.getLogger(APFActionEngine.class.getName());

    /**
     * Creates the executable action group entry and queues the action for execution.
     * If the action has a bulk input, one sub action is built per bulk entry and
     * the sub actions are queued in batches.
     */
    public static void doPreProcess(APFActionBean action) throws Exception
    {
        APFActionInput actionInput = action.getActionInput();
        APFActionQueueBean queue = new APFActionQueueBean();

        Persistence persistence = CommonUtil.getPersistence();
        DataObject executableActionsDO = persistence.constructDataObject();

        HashMap<Object, Object> properties = actionInput.getProperties();

        // The group row is created against executableActionsDO, which travels with the first
        // queued batch; later batches get a fresh DataObject.
        Row executableActionGroupRow = APFActionEngineUtil.addExecutableActionGroupEntry(action, actionInput, executableActionsDO);

        String moduleName = action.getModuleName();

        // Only when there is no executable event group id does the input take the callback's ref
        // id.
        if(action.getExecutableEventGroupId() == null)
        {
            actionInput.setRefId(action.getActionCallback().getRefId());
        }

        if(properties != null && properties.containsKey("BULK"))
        {
            ArrayList<APFActionBean> subActionGroup = new ArrayList<>();

            ArrayList<HashMap<Object, Object>> propertiesArray = (ArrayList<HashMap<Object, Object>>) properties.get("BULK");

            int batchSize = APFActionEngineUtil.getActionBatchSize(actionInput);

            // Counts from 1 so that it equals the list size exactly on the last entry, which is
            // how the last partial batch is detected.
            Long propertiesArrayIndex = 1L;

            for (HashMap<Object, Object> propertiesObject : propertiesArray)
            {
                // Each sub action works on its own clone of the input carrying just one bulk
                // entry's properties.
                APFActionInput subActionInput = actionInput.clone();

                subActionInput.setProperties(propertiesObject);

                if(propertiesObject.containsKey("UNIQUE_IDENTIFIER"))
                {
                    subActionInput.setRequestId(propertiesObject.get("UNIQUE_IDENTIFIER"));
                }

                APFActionBean subAction = new APFActionBean(action.getEventVsActionId(), action.getActionExecutionId(), subActionInput, action.getActionResult().clone()).build();

                // The index is the position inside the current batch, so it restarts at 0 after
                // every flush.
                subAction.setGroupIndex((long) subActionGroup.size());

                subActionGroup.add(subAction);
                
                // Flush when the batch fills or the last entry is reached. With batchSize 3 and 7
                // entries, batches flush after entries 3, 6 and 7 (sizes 3, 3, 1). With batchSize
                // 10 and 4 entries, one batch of 4 flushes at the last entry. With batchSize equal
                // to the entry count, one full batch flushes at the end.
                if((batchSize==propertiesArray.size() && batchSize == subActionGroup.size()) 
                                || (batchSize > propertiesArray.size() && propertiesArrayIndex == propertiesArray.size()) 
                  				|| (batchSize < propertiesArray.size() && (batchSize == subActionGroup.size() || propertiesArrayIndex == propertiesArray.size()))){
                	
                    APFActionEngineUtil.addActionExecutionInQueue(executableActionGroupRow, subActionGroup, executableActionsDO, queue, APFActionEngineUtil.ACTION_TYPE.BULK, moduleName);

                    // A new DataObject and an emptied list keep a flushed batch's rows and actions
                    // out of the next batch.
                    executableActionsDO = persistence.constructDataObject();
                    subActionGroup.clear();
                }
                
                propertiesArrayIndex++;
            }

            // Only reached with an empty BULK list, since any non-empty list flushes at its last
            // entry; nothing is queued and no submit happens below.
            if (queue.isEmpty())
            {
            	LOGGER.log(Level.INFO, "Action is skipped for [{0}] due to empty payload", action.getEventVsActionId());
            }
        }
        else
        {
            APFActionEngineUtil.addActionExecutionInQueue(executableActionGroupRow, new ArrayList<>(Collections.singletonList(action)), executableActionsDO, queue, APFActionEngineUtil.ACTION_TYPE.SINGLE, moduleName);
        }

        // carry the limited data sync key of the callback's ref id over to this action group
        if (action.getActionCallback()!=null && APFAMCommonUtil.hasLimitedDataSyncKey(action.getActionCallback().getRefId().toString())) {

            CacheHandler.put(APFAMCommonUtil.getLimitedDataSyncKey(action.getExecutableActionGroupId().toString()), APFAMCommonUtil.getLimitedDataSyncKey(action.getActionCallback().getRefId().toString()));
        }

        if (!queue.isEmpty())
        {
            // The logged ref id comes from the event group id when one exists, otherwise from the
            // new action group id, with the flag telling which was used.
            LOGGER.log(Level.INFO, "Executable Action Group Created With ExecutableActionGroupId :: " +
                    ((Long) executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID")) +
                    " & ExecutableEventGroupId :: " +
                    ((Long) executableActionGroupRow.get("EXECUTABLE_EVENT_GROUP_ID")) +
                    " & Ref Id :: " +
                    APFActionParserUtil.getCallbackReferenceId((action.getExecutableEventGroupId() != null ? action.getExecutableEventGroupId() : ((Long) executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID"))), (action.getExecutableEventGroupId() != null)));

            // Submission happens once, after every batch has been added.
            queue.submitQueue();
        }
    }
    
    public static void sendCallback(Long executableActionGroupId, Long executableActionId) throws Exception
    {
        // When the lock cannot be taken the call does nothing, so at most one caller handles a
        // group's callback at a time.
        if (APFLockUtil.lock("ACTION_CALLBACK_LOCK_KEY" + executableActionGroupId))
        {
            try
            {
                Row executableActionGroupRow = DBUtil.getRowFromTable("APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID", executableActionGroupId);

                // The callback object is restored from the Base64 string stored in the group row's
                // CALLBACK_INSTANCE column.
                APFEventActionCallbackInterface actionCallback = (APFEventActionCallbackInterface) APFCommonUtil.decodeObjectFromBase64String(executableActionGroupRow.get("CALLBACK_INSTANCE").toString());

                // A null result is only logged; the callback still runs.
                if(APFCacheStorageUtil.put(actionCallback.getRefId().toString(), executableActionGroupId.toString()) == null)
                {
                	LOGGER.log(Level.SEVERE, "Unable to send action callback sent for :: [" + executableActionId + " ," + executableActionGroupId  +"]");
                }

                String limitedSyncKey = APFAMCommonUtil.getLimitedDataSyncKey(executableActionGroupId.toString());
                if(CacheHandler.containsKey(limitedSyncKey))
                {
                    CacheHandler.removeCache(limitedSyncKey);
                }
                
                LOGGER.log(Level.INFO, "Action callback sent for :: [{0} ,{1}]", new Object[] { executableActionId, executableActionGroupId });

                // Failures from onComplete or cleaning are logged and not rethrown, and cleaning
                // is skipped when onComplete throws.
                try
                {
                    actionCallback.onComplete();

                    APFAMCommonUtil.processCleaning(executableActionGroupId, false);
                }
                catch (Exception e) 
                {
                	LOGGER.log(Level.SEVERE, "Exception occurred on callback handling for :: [" + executableActionId + " ," + executableActionGroupId  +"]" , e);
                }
            }
            finally 
            {
                // Releasing in finally frees the lock even when reading the row or decoding the
                // callback throws.
                APFLockUtil.unlock("ACTION_CALLBACK_LOCK_KEY" + executableActionGroupId);
            }
        }
    }
}
