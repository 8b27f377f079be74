package com.calvodex.o365.server.flow;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * A wait in a flow: an object that reaches it stops in the FUTURE state under the timer's schedule,
 * and the automation resumes it at the next node when the schedule fires.
 */
public class FlowTimer extends AbstractFlowObject {

    private FlowObject nextObject;
    private FlowObject previousObject;
    private Long scheduleId;

    public FlowTimer(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    /** The timer's schedule: the one recorded for this execution (TIMER_SCHEDULES), else its SCHEDULE_ID data. */
    @Override
    public void build(Object flowProps) {
        // Props that are not JSON, or have no SCHEDULE_ID, leave the schedule unchanged.
        if (flowProps instanceof JSONObject && ((JSONObject) flowProps).has("SCHEDULE_ID")) {
            scheduleId = ((JSONObject) flowProps).getLong("SCHEDULE_ID");
        }
    }

    @Override
    public void bindNode(FlowObject nextObject, FlowObject previousObject, String executionState) {
        // executionState is ignored: a timer has one next node, and each bind replaces both links.
        this.nextObject = nextObject;
        this.previousObject = previousObject;
    }

    @Override
    public FlowObject getPreviousObject() {
        return previousObject;
    }

    @Override
    public ArrayList<FlowObject> getNodeObjects() {
        ArrayList<FlowObject> nodes = new ArrayList<>();
        if (nextObject != null) {
            nodes.add(nextObject);
        }
        return nodes;
    }

    @Override
    public void initialize(Flow parentFlow, FlowObject parentFlowObject, Long flowDataId, JSONObject flowProps) {
        // A schedule recorded for this execution overrides the one from build. The lookup uses the
        // Long id, so the map must be keyed by Long, as getTimerSchedules returns it.
        Object schedules = flowProps.opt("TIMER_SCHEDULES");
        if (schedules instanceof Map && ((Map<?, ?>) schedules).get(id) != null) {
            scheduleId = Long.valueOf(((Map<?, ?>) schedules).get(id).toString());
        }
    }

    @Override
    public FlowState execute(JSONObject flowProps, FlowState state) {
        // With no next node the run stops here, in FUTURE, until the schedule resumes it.
        state.setState(FlowState.State.FUTURE);
        state.setNextFlowObject(null);
        return state;
    }
}
