/*
 * Numbers the two node kinds as FLOW_OBJECT_TYPE stores them; FlowUtil.getFlowById switches on
 * this lookup to build a timer or a task.
 */
package com.calvodex.o365.server.flow;

/**
 * The kinds of flow node, as ADSFlowObjects.FLOW_OBJECT_TYPE numbers them.
 */
public enum FlowObjectType {
    FLOW_ACTION(1), FLOW_TIMER(2);

    private final int flowObjectType;

    FlowObjectType(int flowObjectType) {
        this.flowObjectType = flowObjectType;
    }

    public int getFlowObjectType() {
        return flowObjectType;
    }

    public static FlowObjectType getFlowObjectType(int type) {
        for (FlowObjectType t : values()) {
            if (t.flowObjectType == type) {
                return t;
            }
        }
        // An unmatched number throws, so a stored type such as 3 makes the whole flow fail to load
        // in getFlowById.
        throw new IllegalArgumentException("Unknown flow object type " + type);
    }
}
