package com.calvodex.o365.server.flow;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A node of a flow: a task, a timer... It is built from its rows, bound to the nodes after it,
 * initialized for one execution and then run once per input object.
 */
public interface FlowObject {

    Long getId();

    String getName();

    /**
     * Called once, right after the node is created, with the node's DATA object from the flow
     * tables.
     */
    void build(Object flowProps) throws Exception;

    /** Links the node that follows when this one ends in executionState. */
    void bindNode(FlowObject nextObject, FlowObject previousObject, String executionState);

    FlowObject getPreviousObject();

    ArrayList<FlowObject> getNodeObjects();

    /**
     * Called before the node runs in an execution. flowProps carries that execution's data, such
     * as TIMER_SCHEDULES.
     */
    void initialize(Flow parentFlow, FlowObject parentFlowObject, Long flowDataId, JSONObject flowProps);

    /** Runs the node on one input object and sets the state's next node. */
    FlowState execute(JSONObject flowProps, FlowState state);
}
