package com.calvodex.wsmfw.apf.acf.action;

import java.util.ArrayList;

/**
 * One configured action of an event with the actions that follow it on success and on failure.
 */
public class APFActionsTree {

    private final APFActionBean actionBean;
    private final String paramsCriteria;
    private final Long delayDuration;
    /**
     * Both child lists stay null until the first addChild for that branch, so a caller reading
     * them must treat null as no follow-up actions.
     */
    private ArrayList<APFActionsTree> successActionNodes = null, failureActionNodes = null;

    public APFActionsTree(APFActionBean actionBean, String paramsCriteria, Long delayDuration) {
        this.actionBean = actionBean;
        this.paramsCriteria = paramsCriteria;
        this.delayDuration = delayDuration;
    }

    public APFActionBean getActionBean() {
        return actionBean;
    }

    /** The infix criteria over the input parameter positions, e.g. "1 and (2 or 3)"; may be null. */
    public String getParamsCriteria() {
        return paramsCriteria;
    }

    /** Milliseconds to wait before the action runs; null for none. */
    public Long getDelayDuration() {
        return delayDuration;
    }

    public ArrayList<APFActionsTree> getSuccessActionNodes() {
        return successActionNodes;
    }

    public ArrayList<APFActionsTree> getFailureActionNodes() {
        return failureActionNodes;
    }

    public void addChild(APFActionsTree child, boolean onSuccess) {
        if (onSuccess) {
            // The list is created on first use, so a node with no children on a branch keeps null
            // there, never an empty list.
            successActionNodes = successActionNodes == null ? new ArrayList<>() : successActionNodes;
            successActionNodes.add(child);
        } else {
            failureActionNodes = failureActionNodes == null ? new ArrayList<>() : failureActionNodes;
            failureActionNodes.add(child);
        }
    }
}
