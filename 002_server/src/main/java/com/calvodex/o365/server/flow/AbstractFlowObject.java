package com.calvodex.o365.server.flow;

/**
 * The id (UNIQUE_FLOW_OBJECT_ID) and name every flow node has.
 */
public abstract class AbstractFlowObject implements FlowObject {

    protected Long id;
    protected String name;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
