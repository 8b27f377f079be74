/*
 * Saves a flow and its nodes from a policy's FLOW JSON into the four flow tables, and loads them
 * back as a runnable Flow. createFlow and updateFlow both go through addFlowObjects, which numbers
 * the nodes from 1 in array order, stores each node's DATA and chains each node to the one before
 * it. getFlowById reads the tables through getFlowDetails, builds a FlowTimer or a FlowTask for
 * each node and links them by the stored connections, or by order when no connection matches. It
 * then takes the first node without a previous node as the start. getTimerSchedules reads the
 * schedule each timer of a waiting execution was given.
 */
package com.calvodex.o365.server.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores flows and loads them to run. ADSFlowDetails holds a flow (FLOW_ID, FLOW_NAME),
 * ADSFlowObjects its nodes (UNIQUE_FLOW_OBJECT_ID, FLOW_ID, FLOW_OBJECT_ID = position,
 * FLOW_OBJECT_TYPE), ADSFlowObjectData a node's DATA and ADSFlowObjectConnections the links
 * (SOURCE_OBJECT_ID to TARGET_OBJECT_ID, EXECUTION_STATE); the nodes are linked in their order.
 */
public class FlowUtil {

    /**
     * getFlowDO fetches all four tables. The three node tables are passed as optional, so a flow
     * that has no nodes still loads with its details row alone.
     */
    private static final String[] FLOW_TABLES = {"ADSFlowDetails", "ADSFlowObjects", "ADSFlowObjectData", "ADSFlowObjectConnections"};

    /** Adds the flow of policyDetails.FLOW (FLOW_NAME, FLOW_OBJECTS in order) to the DataObject. */
    public static void createFlow(JSONObject policyDetails, DataObject dataObject) throws Exception {
        JSONObject flowJson = policyDetails.getJSONObject("FLOW");
        Row flow = new Row("ADSFlowDetails");
        // Without a FLOW_NAME in the flow JSON the policy's POLICY_NAME is used, and without that
        // the name is null.
        flow.set("FLOW_NAME", flowJson.optString("FLOW_NAME", policyDetails.optString("POLICY_NAME", null)));
        dataObject.addRow(flow);
        addFlowObjects(flowJson.getJSONArray("FLOW_OBJECTS"), flow, dataObject);
        // FLOW_ID is read from the row after addRow and written back into policyDetails, so the
        // caller gets the new flow's id in the same JSON.
        policyDetails.put("FLOW_ID", flow.get("FLOW_ID"));
    }

    /** Replaces the nodes of the flow in the DataObject (loaded with the flow tables) with those of policy.FLOW. */
    public static void updateFlow(JSONObject policy, DataObject dataObject) throws Exception {
        JSONObject flowJson = policy.getJSONObject("FLOW");
        // The DataObject must already hold the flow's ADSFlowDetails row, since getFirstRow takes
        // it as the flow to change.
        Row flow = dataObject.getFirstRow("ADSFlowDetails");
        if (flowJson.has("FLOW_NAME")) {
            flow.set("FLOW_NAME", flowJson.getString("FLOW_NAME"));
            dataObject.updateRow(flow);
        }
        // Connection and data rows point at node rows through UNIQUE_FLOW_OBJECT_ID, so they are
        // deleted before the ADSFlowObjects rows they refer to.
        for (String table : new String[]{"ADSFlowObjectConnections", "ADSFlowObjectData", "ADSFlowObjects"}) {
            if (dataObject.containsTable(table)) {
                List<Row> rows = new ArrayList<>();
                // The rows are copied into a list first, so that no row is deleted while the
                // DataObject's iterator is still walking them.
                dataObject.getRows(table).forEachRemaining(r -> rows.add(r));
                for (Row row : rows) {
                    dataObject.deleteRow(row);
                }
            }
        }
        addFlowObjects(flowJson.getJSONArray("FLOW_OBJECTS"), flow, dataObject);
    }

    /**
     * For three objects this adds nodes with FLOW_OBJECT_ID 1, 2 and 3 and the connections 1→2 and
     * 2→3; an empty array adds no node and no connection.
     */
    private static void addFlowObjects(JSONArray flowObjects, Row flow, DataObject dataObject) throws Exception {
        Row previous = null;
        for (int i = 0; i < flowObjects.length(); i++) {
            JSONObject flowObject = flowObjects.getJSONObject(i);
            Row object = new Row("ADSFlowObjects");
            object.set("FLOW_ID", flow.get("FLOW_ID"));
            object.set("FLOW_OBJECT_ID", i + 1);
            object.set("FLOW_OBJECT_TYPE", flowObject.getInt("FLOW_OBJECT_TYPE"));
            dataObject.addRow(object);
            if (flowObject.has("DATA")) {
                Row data = new Row("ADSFlowObjectData");
                // UNIQUE_FLOW_OBJECT_ID is read from the object row only after it was added to the
                // DataObject, so this read must stay after addRow.
                data.set("UNIQUE_FLOW_OBJECT_ID", object.get("UNIQUE_FLOW_OBJECT_ID"));
                data.set("DATA", flowObject.getJSONObject("DATA").toString());
                dataObject.addRow(data);
            }
            if (previous != null) {
                Row connection = new Row("ADSFlowObjectConnections");
                connection.set("FLOW_ID", flow.get("FLOW_ID"));
                connection.set("SOURCE_OBJECT_ID", previous.get("UNIQUE_FLOW_OBJECT_ID"));
                connection.set("TARGET_OBJECT_ID", object.get("UNIQUE_FLOW_OBJECT_ID"));
                // The connection's state is taken from the target node's JSON, not the source's,
                // and is "DEFAULT" when that node gives none.
                connection.set("EXECUTION_STATE", flowObject.optString("EXECUTION_STATE", "DEFAULT"));
                dataObject.addRow(connection);
            }
            previous = object;
        }
    }

    private static DataObject getFlowDO(Long flowId) throws Exception {
        List<String> tables = new ArrayList<>(List.of(FLOW_TABLES));
        List<String> optionals = new ArrayList<>(List.of("ADSFlowObjects", "ADSFlowObjectData", "ADSFlowObjectConnections"));
        return CommonUtil.getPersistenceLite().get(tables, optionals, new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), flowId, QueryConstants.EQUAL));
    }

    /** The flow and its nodes (UNIQUE_FLOW_OBJECT_ID, FLOW_OBJECT_ID, FLOW_OBJECT_TYPE, DATA), in order. */
    public static JSONObject getFlowDetails(Long flowId, DataObject dObj, ADSResourceBundle rb) throws DataAccessException {
        // getFlowById passes a null bundle, which keeps the stored name. With a bundle, the stored
        // name is used as a key and translated.
        Row flow = dObj.getRow("ADSFlowDetails", new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), flowId, QueryConstants.EQUAL));
        JSONObject details = new JSONObject();
        details.put("FLOW_ID", flowId);
        String flowName = (String) flow.get("FLOW_NAME");
        details.put("FLOW_NAME", flowName == null || rb == null ? flowName : rb.getString(flowName));
        JSONArray objects = new JSONArray();
        if (dObj.containsTable("ADSFlowObjects")) {
            // Sorting by FLOW_OBJECT_ID puts FLOW_OBJECTS in position order; getFlowById relies on
            // this order for its fallback chain and for picking the start node.
            dObj.sortRows("ADSFlowObjects", new SortColumn[]{new SortColumn(Column.getColumn("ADSFlowObjects", "FLOW_OBJECT_ID"), true)});
            Iterator<Row> rows = dObj.getRows("ADSFlowObjects", new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), flowId, QueryConstants.EQUAL));
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONObject object = new JSONObject();
                object.put("UNIQUE_FLOW_OBJECT_ID", row.get("UNIQUE_FLOW_OBJECT_ID"));
                object.put("FLOW_OBJECT_ID", row.get("FLOW_OBJECT_ID"));
                object.put("FLOW_OBJECT_TYPE", row.get("FLOW_OBJECT_TYPE"));
                Row data = dObj.containsTable("ADSFlowObjectData") ? dObj.getRow("ADSFlowObjectData", new Criteria(Column.getColumn("ADSFlowObjectData", "UNIQUE_FLOW_OBJECT_ID"), row.get("UNIQUE_FLOW_OBJECT_ID"), QueryConstants.EQUAL)) : null;
                // A node without a data row gets an empty DATA object, so getFlowById's
                // getJSONObject("DATA") always finds one.
                object.put("DATA", data != null && data.get("DATA") != null ? new JSONObject((String) data.get("DATA")) : new JSONObject());
                objects.put(object);
            }
        }
        details.put("FLOW_OBJECTS", objects);
        return details;
    }

    /** Loads the flow to run: its nodes built and linked, the first one as start. */
    public static Flow getFlowById(Long flowId) throws Exception {
        DataObject dObj = getFlowDO(flowId);
        // An empty result means the flow has no ADSFlowDetails row, so loading stops here.
        if (dObj.isEmpty()) {
            throw new IllegalStateException("No flow " + flowId);
        }
        JSONObject details = getFlowDetails(flowId, dObj, null);
        Flow flow = new Flow(flowId, details.optString("FLOW_NAME", null));
        JSONArray objects = details.getJSONArray("FLOW_OBJECTS");
        List<FlowObject> ordered = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            Long id = object.getLong("UNIQUE_FLOW_OBJECT_ID");
            FlowObject node;
            // Type 2 becomes a FlowTimer and type 1 a FlowTask; any other number throws inside
            // getFlowObjectType before the default branch is reached.
            switch (FlowObjectType.getFlowObjectType(object.getInt("FLOW_OBJECT_TYPE"))) {
                case FLOW_TIMER:
                    node = new FlowTimer(id, object.getJSONObject("DATA").optString("FLOW_OBJECT_NAME", null));
                    break;
                default:
                    node = new FlowTask(id, object.getJSONObject("DATA").optString("FLOW_OBJECT_NAME", null));
            }
            // build gets the node's stored DATA; for a timer this is where SCHEDULE_ID is read.
            node.build(object.getJSONObject("DATA"));
            flow.addFlowObject(node);
            ordered.add(node);
        }
        boolean linked = false;
        if (dObj.containsTable("ADSFlowObjectConnections")) {
            Iterator<Row> connections = dObj.getRows("ADSFlowObjectConnections");
            while (connections.hasNext()) {
                Row c = connections.next();
                // Nodes are looked up by UNIQUE_FLOW_OBJECT_ID; a connection whose source or
                // target is not among this flow's nodes is skipped.
                FlowObject source = flow.getFlowObject((Long) c.get("SOURCE_OBJECT_ID"));
                FlowObject target = flow.getFlowObject((Long) c.get("TARGET_OBJECT_ID"));
                if (source != null && target != null) {
                    // The source binds the target under the connection's state and keeps its own
                    // previous node.
                    source.bindNode(target, source.getPreviousObject(), (String) c.get("EXECUTION_STATE"));
                    // The target is bound again with its current first next node only so that it
                    // records the source as its previous node.
                    target.bindNode(target.getNodeObjects().isEmpty() ? null : target.getNodeObjects().get(0), source, null);
                    linked = true;
                }
            }
        }
        // Runs only when no connection matched. For nodes A, B and C it binds A→B with no previous
        // node, then B→C with A as previous.
        for (int i = 0; !linked && i + 1 < ordered.size(); i++) {
            ordered.get(i).bindNode(ordered.get(i + 1), i > 0 ? ordered.get(i - 1) : null, "DEFAULT");
        }
        // The start is the first node in position order whose previous node is still null; when
        // the chain is built by order, that is the first node.
        for (FlowObject node : ordered) {
            if (node.getPreviousObject() == null) {
                flow.setStartObject(node);
                break;
            }
        }
        return flow;
    }

    public static void deleteFlow(Long flowId) throws DataAccessException {
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), flowId, QueryConstants.EQUAL));
    }

    /** The schedule of each timer of a waiting execution, by the timer's UNIQUE_FLOW_OBJECT_ID (ADSFlowTimerSchedules). */
    public static HashMap<Long, Long> getTimerSchedules(Long flowExecutionId) throws Exception {
        // The map is keyed by the timer's UNIQUE_FLOW_OBJECT_ID, the same id FlowTimer.initialize
        // uses in TIMER_SCHEDULES. With no rows it is empty, and with two rows for one timer the
        // later row wins.
        HashMap<Long, Long> schedules = new HashMap<>();
        DataObject dObj = CommonUtil.getPersistenceLite().get("ADSFlowTimerSchedules", new Criteria(Column.getColumn("ADSFlowTimerSchedules", "FLOW_EXECUTION_ID"), flowExecutionId, QueryConstants.EQUAL));
        Iterator<Row> rows = dObj.getRows("ADSFlowTimerSchedules");
        while (rows.hasNext()) {
            Row row = rows.next();
            schedules.put((Long) row.get("UNIQUE_FLOW_OBJECT_ID"), (Long) row.get("SCHEDULE_ID"));
        }
        return schedules;
    }
}
