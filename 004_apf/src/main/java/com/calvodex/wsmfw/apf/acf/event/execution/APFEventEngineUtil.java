/*
 * Helpers that drive an event's chain of actions. They find a node in an action tree by its
 * event-vs-action id, and they ask the database whether every audited action of an event group has
 * reached a final status. They queue a bulk sub-action group and store each action's input
 * properties in APF cache storage. They also build an action's URL, parameter, header and property
 * maps from mapping rows. A cache key per event group serves as a callback lock: eventCallbackLock
 * takes it with a put-if-absent and eventCallbackUnlock removes it.
 */
package com.calvodex.wsmfw.apf.acf.event.execution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

import org.json.JSONObject;

public class APFEventEngineUtil {

    /**
     * Codes matched against a mapping row's SOURCE_LOCATION column in constructEventActionInput;
     * any other value makes that row do nothing.
     */
    public static class SOURCE_LOCATION {

        public static final int EVENT_PROPERTIES = 1;

        public static final int PREV_ACTION_RESULT = 2;

        /**
         * Unlike codes 1 and 2, this writes the previous result's value into the event properties
         * map itself, not into the action input, and only when the destination is
         * ACTION_PROPERTIES.
         */
        public static final int PREV_ACTION_RESULT_TO_EVENT_PROPERTIES = 3;
    }

    /**
     * Codes matched against DESTINATION_LOCATION to pick which of the four input maps receives a
     * value; unknown codes leave every map unchanged.
     */
    public static class DESTINATION_LOCATION {

        public static final int ACTION_PROPERTIES = 1;

        public static final int URL_VALUES = 2;

        public static final int PARAM_VALUES = 3;

        public static final int HEADER_VALUES = 4;
    }

    /**
     * Used as a prefix joined directly to the group id, so group 42 locks the key
     * "EVENT_CALLBACK_LOCK_KEY42".
     */
    public static final String EVENT_CALLBACK_LOCK_KEY = "EVENT_CALLBACK_LOCK_KEY";

    public static final String SKIPPED_UNIQUE_IDS = "SKIPPED_UNIQUE_IDS";

    public static final String SCHEDULED_UNIQUE_IDS = "SCHEDULED_UNIQUE_IDS";

    /**
     * Breadth-first search for the node whose event-vs-action id equals the action's, returning
     * null when none matches; ids are compared with Objects.equals, so two null ids count as a
     * match.
     */
    public static APFActionsTree getActionTree(APFActionsTree actionTree, APFActionBean action) {
        Queue<APFActionsTree> queue = new LinkedList<APFActionsTree>();
        queue.add(actionTree);
        while (!queue.isEmpty()) {
            APFActionsTree currentNode = queue.poll();
            ArrayList<APFActionsTree> successActionsTrees = currentNode.getSuccessActionNodes();
            ArrayList<APFActionsTree> failureActionsTrees = currentNode.getFailureActionNodes();
            // The root is checked when dequeued, but children are checked as soon as their parent
            // is dequeued, and success children before failure children, so a match is found one
            // level before it would reach the queue head.
            if (Objects.equals(currentNode.getActionBean().getEventVsActionId(), action.getEventVsActionId())) {
                return currentNode;
            }
            // Null child lists are skipped rather than enqueued.
            if (successActionsTrees != null) {
                for (APFActionsTree successActionsTree : successActionsTrees) {
                    if (Objects.equals(successActionsTree.getActionBean().getEventVsActionId(), action.getEventVsActionId())) {
                        return successActionsTree;
                    }
                }
                queue.addAll(successActionsTrees);
            }
            if (failureActionsTrees != null) {
                for (APFActionsTree failureActionsTree : failureActionsTrees) {
                    if (Objects.equals(failureActionsTree.getActionBean().getEventVsActionId(), action.getEventVsActionId())) {
                        return failureActionsTree;
                    }
                }
                queue.addAll(failureActionsTrees);
            }
        }
        return null;
    }

    /**
     * The event counts as completed when no action in the group has an audit row with a status
     * other than 3, 4, 5 or 6 (SUCCESS, FAILURE, SKIPPED, STOPPED). This is decided by the absence
     * of the manager table in the result, so it is true when the query returns no rows.
     */
    public static boolean isEventCompleted(Long executableEventGroupId) throws Exception {
        Criteria executableActionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionGroup", "EXECUTABLE_EVENT_GROUP_ID"), executableEventGroupId, QueryConstants.EQUAL);
        // NOT_IN with an int array keeps only the audit rows whose status is not one of the
        // listed final statuses.
        executableActionManagerCriteria = executableActionManagerCriteria.and(new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTED_STATUS"), new int[] { APFActionEngineUtil.EXECUTED_STATUS.SUCCESS, APFActionEngineUtil.EXECUTED_STATUS.FAILURE, APFActionEngineUtil.EXECUTED_STATUS.SKIPPED, APFActionEngineUtil.EXECUTED_STATUS.STOPPED }, QueryConstants.NOT_IN));
        // Both joins are inner, so an action with no audit row at all is left out and never holds
        // the event open; for example, one audited action in SUCCESS plus one unaudited action
        // still gives true.
        SelectQuery executableEventQuery = DBUtil.getJoinQuery("APFExecutableActionGroup", "APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID", "EXECUTABLE_ACTION_GROUP_ID", Join.INNER_JOIN, executableActionManagerCriteria);
        executableEventQuery.addJoin(new Join("APFExecutableActionManager", "APFActionExecutionAudit", new String[] { "EXECUTABLE_ACTION_ID" }, new String[] { "EXECUTABLE_ACTION_ID" }, Join.INNER_JOIN));
        executableEventQuery.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));
        DataObject executableActionsDO = CommonUtil.getPersistence().get(executableEventQuery);
        // The table is absent from the DataObject when the query matched no rows, which is the
        // completed case.
        return !executableActionsDO.containsTable("APFExecutableActionManager");
    }

    /**
     * Queues the sub-action group as BULK, then stores each properties map, serialized, under
     * "<executableActionId>_INPUT". Maps and ids are paired by position, so propertiesGroup must
     * not be longer than the id list or get throws IndexOutOfBoundsException.
     */
    protected static void addEventActionExecutionInQueue(APFActionQueueBean queue, DataObject executableActionsDO, Row executableActionGroupRow, ArrayList<HashMap<Object, Object>> propertiesGroup, ArrayList<APFActionBean> subActionGroup, String moduleName) throws Exception {
        int actionIndex = 0;
        ArrayList<Long> executableActionIds = APFActionEngineUtil.addActionExecutionInQueue(executableActionGroupRow, subActionGroup, executableActionsDO, queue, APFActionEngineUtil.ACTION_TYPE.BULK, moduleName);
        if (!propertiesGroup.isEmpty()) {
            for (HashMap<Object, Object> properties : propertiesGroup) {
                APFCacheStorageUtil.put(executableActionIds.get(actionIndex) + "_INPUT", CacheUtil.serializeObject(properties));
                actionIndex++;
            }
        }
    }

    /**
     * Starts from the input's existing maps, so earlier values survive unless a row writes the
     * same key. Rows apply in DataObject order, so a source-3 row that copies
     * previousActionResult["id"] into properties["userId"] is visible to a later source-1 row
     * reading "userId", but not to an earlier one.
     */
    protected static void constructEventActionInput(DataObject inputParamsDO, APFActionInput actionInput, HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult) throws Exception {
        HashMap<Object, Object> urlValues = actionInput.getURLValues() == null ? new HashMap<>() : actionInput.getURLValues();
        HashMap<Object, Object> paramValues = actionInput.getParamValues() == null ? new HashMap<>() : actionInput.getParamValues();
        HashMap<Object, Object> headerValues = actionInput.getHeaderValues() == null ? new HashMap<>() : actionInput.getHeaderValues();
        HashMap<Object, Object> actionProperties = actionInput.getProperties() == null ? new HashMap<>() : actionInput.getProperties();
        Iterator<Row> inputParamsDOItr = inputParamsDO.getRows("APFEventsVsActionInputParams");
        while (inputParamsDOItr.hasNext()) {
            Row inputParamRow = inputParamsDOItr.next();
            // Unboxing the Integer means a row with a null SOURCE_LOCATION throws
            // NullPointerException.
            int sourceLocation = (Integer) inputParamRow.get("SOURCE_LOCATION");
            if (sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.EVENT_PROPERTIES) {
                setValues(properties, urlValues, paramValues, headerValues, actionProperties, inputParamRow);
            } else if (sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.PREV_ACTION_RESULT) {
                setValues(previousActionResult, urlValues, paramValues, headerValues, actionProperties, inputParamRow);
            } else if (sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.PREV_ACTION_RESULT_TO_EVENT_PROPERTIES) {
                if (((Integer) inputParamRow.get("DESTINATION_LOCATION")) == APFEventEngineUtil.DESTINATION_LOCATION.ACTION_PROPERTIES) {
                    // This path reads previousActionResult without a null check, so it must be
                    // non-null whenever a source-3 row is present.
                    properties.put(inputParamRow.get("DESTINATION_PARAM_NAME"), previousActionResult.get(inputParamRow.get("SOURCE_PARAM_NAME")));
                }
            }
        }
        // Maps left empty are stored back as null, which matches the null-to-empty handling at the
        // top of this method.
        actionInput.setProperties(actionProperties.isEmpty() ? null : actionProperties);
        actionInput.setURLValues(urlValues.isEmpty() ? null : urlValues);
        actionInput.setParamValues(paramValues.isEmpty() ? null : paramValues);
        actionInput.setHeaderValues(headerValues.isEmpty() ? null : headerValues);
    }

    /**
     * Resolves SOURCE_PARAM_NAME with JSONTransformerUtil.transform against a JSONObject built
     * from the source map, then writes the result under DESTINATION_PARAM_NAME in the map chosen
     * by DESTINATION_LOCATION. A null source map, a JSON null result or NOT_FOUND writes nothing.
     */
    private static void setValues(HashMap<Object, Object> properties, HashMap<Object, Object> urlValues, HashMap<Object, Object> paramValues, HashMap<Object, Object> headerValues, HashMap<Object, Object> actionProperties, Row inputParamRow) {
        Object sourceParamName = inputParamRow.get("SOURCE_PARAM_NAME");
        if (properties != null) {
            Object value = JSONTransformerUtil.transform((String) sourceParamName, new JSONObject(properties));
            if ((!value.equals(JSONObject.NULL)) && (!value.equals(JSONTransformerUtil.NOT_FOUND))) {
                // Read only after a usable value is found, so rows whose source is missing never
                // reach the destination dispatch.
                int destLocation = (Integer) inputParamRow.get("DESTINATION_LOCATION");
                if (destLocation == DESTINATION_LOCATION.ACTION_PROPERTIES) {
                    actionProperties.put(inputParamRow.get("DESTINATION_PARAM_NAME"), value);
                } else if (destLocation == DESTINATION_LOCATION.URL_VALUES) {
                    urlValues.put(inputParamRow.get("DESTINATION_PARAM_NAME"), value);
                } else if (destLocation == DESTINATION_LOCATION.PARAM_VALUES) {
                    paramValues.put(inputParamRow.get("DESTINATION_PARAM_NAME"), value);
                } else if (destLocation == DESTINATION_LOCATION.HEADER_VALUES) {
                    headerValues.put(inputParamRow.get("DESTINATION_PARAM_NAME"), value);
                }
            }
        }
    }

    /**
     * Method to enable lock for EVENT_CALLBACK_LOCK_KEY
     *
     * true will be returned if the lock for the key was successfully acquired, else false will be returned
     */
    public static boolean eventCallbackLock(Long executableEventGroupId) {
        // The lock is taken only when the response equals 1; any other response means the key
        // already existed and another holder owns the callback.
        Long putNxResponse = CacheHandler.putNx(EVENT_CALLBACK_LOCK_KEY + executableEventGroupId.toString(), Boolean.TRUE.toString(), true);
        return putNxResponse == 1L;
    }

    /**
     * Method to disable lock for EVENT_CALLBACK_LOCK_KEY
     */
    public static void eventCallbackUnlock(Long executableEventGroupId) {
        // Removing the key lets the next eventCallbackLock for the same group succeed again.
        CacheHandler.removeCache(EVENT_CALLBACK_LOCK_KEY + executableEventGroupId.toString(), true);
    }
}
