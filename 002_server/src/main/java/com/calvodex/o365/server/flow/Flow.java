package com.calvodex.o365.server.flow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An automation policy's flow: its nodes by UNIQUE_FLOW_OBJECT_ID and the node each input object
 * starts at. One execution runs every input object from the start node along the nodes' links.
 */
public class Flow {

    private final Long flowId;
    private final String name;
    private final Map<Long, FlowObject> flowObjects = new LinkedHashMap<>();
    private FlowObject startObject;
    private Long executionId;
    private JSONObject flowProps = new JSONObject();

    public Flow(Long flowId, String name) {
        this.flowId = flowId;
        this.name = name;
    }

    void addFlowObject(FlowObject flowObject) {
        flowObjects.put(flowObject.getId(), flowObject);
    }

    public FlowObject getFlowObject(Long id) {
        return flowObjects.get(id);
    }

    public void setStartObject(FlowObject startObject) {
        this.startObject = startObject;
    }

    public Long getExecutionId() {
        return executionId;
    }

    /** Starts a new execution, recorded in ADSFlowExecutionDetails: every node is set up with the execution's properties. */
    public void initialize(JSONObject flowProps) throws Exception {
        DataObject execution = new WritableDataObject();
        Row row = new Row("ADSFlowExecutionDetails");
        row.set("FLOW_ID", flowId);
        execution.addRow(row);
        CommonUtil.getPersistenceLite().add(execution);
        start((Long) row.get("FLOW_EXECUTION_ID"), flowProps);
    }

    /** Continues an execution that waited on a timer. */
    public void resume(Long flowExecutionId, JSONObject flowProps) {
        start(flowExecutionId, flowProps);
    }

    private void start(Long id, JSONObject props) {
        this.executionId = id;
        this.flowProps = props;
        props.put("FLOW_EXECUTION_ID", id);
        for (FlowObject flowObject : flowObjects.values()) {
            flowObject.initialize(this, flowObject, id, props);
        }
    }

    /**
     * Runs one input object from the start node until no node follows, or a node leaves it waiting
     * (FUTURE), paused or broken (ERROR, TERMINATE). The returned state holds every node's result.
     */
    public FlowState execute(JSONObject input) {
        for (String key : flowProps.keySet()) {
            if (!input.has(key)) {
                input.put(key, flowProps.get(key));
            }
        }
        FlowState state = new FlowState();
        FlowObject current = startObject;
        while (current != null) {
            state.setCurrentFlowObject(current);
            state.setNextFlowObject(null);
            state = current.execute(input, state);
            FlowState.State s = state.getState();
            if (s == FlowState.State.FUTURE || s == FlowState.State.PAUSE || s == FlowState.State.ERROR || s == FlowState.State.TERMINATE) {
                return state;
            }
            current = state.getNextFlowObject();
        }
        return state;
    }

    @Override
    public String toString() {
        return "Flow{" + flowId + " " + name + ", nodes=" + flowObjects.keySet() + ", execution=" + executionId + "}";
    }
}
