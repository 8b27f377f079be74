package com.calvodex.o365.server.flow;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Where one input object stands in a flow: the node running, the node after it, the state the
 * last node ended in, and the results of the nodes that ran.
 */
public class FlowState {

    public enum State { START, DEFAULT, SUCCESS, FAILURE, ERROR, PAUSE, FUTURE, TERMINATE, END }

    /**
     * Stays START until a node sets another state.
     */
    private State state = State.START;
    private FlowObject currentFlowObject;
    private FlowObject nextFlowObject;
    private final ArrayList<Hashtable> result = new ArrayList<>();
    private final ArrayList<Exception> errors = new ArrayList<>();
    private int failures = 0;

    public State getState() {
        return state;
    }

    /**
     * Each FAILURE or ERROR adds one to getErrors(), so setting either twice on one object counts
     * twice.
     */
    public void setState(State state) {
        this.state = state;
        if (state == State.FAILURE || state == State.ERROR) {
            failures++;
        }
    }

    public FlowObject getCurrentFlowObject() {
        return currentFlowObject;
    }

    void setCurrentFlowObject(FlowObject currentFlowObject) {
        this.currentFlowObject = currentFlowObject;
    }

    public FlowObject getNextFlowObject() {
        return nextFlowObject;
    }

    public void setNextFlowObject(FlowObject nextFlowObject) {
        this.nextFlowObject = nextFlowObject;
    }

    /** Adds the result of the node with this id. */
    public void setResult(Long flowObjectId, Hashtable nodeResult) {
        // The id is written into the caller's table itself. Hashtable refuses null values, so a
        // null flowObjectId throws here.
        nodeResult.put("FLOW_OBJECT_ID", flowObjectId);
        result.add(nodeResult);
    }

    public ArrayList getResult() {
        return result;
    }

    /** The result of the node that ran last, or null before any ran. */
    public Object getRecentResult() {
        return result.isEmpty() ? null : result.get(result.size() - 1);
    }

    public void setError(Exception e) {
        errors.add(e);
    }

    /** How many nodes failed or broke on this object. */
    public int getErrors() {
        return failures;
    }
}
