/*
 * Carries one action's input and result along with its execution id. build() loads the
 * APFActionExecutions row, keeps its method name and lets the input prepare itself from that row,
 * so it has to run before the action executes. execute() hands the bean to
 * APFActionEngine.doPreProcess when an event group id or a callback is set, and otherwise calls
 * executeProcess at once, which invokes the named method reflectively on the execution service.
 * clone() gives the copy its own input and result.
 */
package com.calvodex.wsmfw.apf.acf.action;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngine;
import com.calvodex.wsmfw.apf.acf.api.action.APFActionsHandler;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.APFExecutionService;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * One action to run: its input and result, the execution (APFActionExecutions row) that names the
 * execution service method, and the ids it gets once it is queued.
 */
public class APFActionBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * eventVsActionId stays null when the three-argument constructor is used.
     */
    private Long eventVsActionId = null, actionExecutionId = null;
    /**
     * These ids are filled in through setters; a non-null executableEventGroupId alone is enough
     * to route execute() through pre-processing.
     */
    private Long executableEventGroupId = null, executableActionGroupId = null, executableActionId = null;
    private APFActionInput actionInput;
    private APFActionResult actionResult;
    /**
     * Any non-null callback also routes execute() through pre-processing instead of running
     * inline.
     */
    private APFEventActionCallbackInterface actionCallback = null;
    private String executionMethod = null, dfsRefName = null, moduleName = null;
    private long groupIndex = 0L;

    public APFActionBean(Long actionExecutionId, APFActionInput actionInput, APFActionResult actionResult) {
        this(null, actionExecutionId, actionInput, actionResult);
    }

    public APFActionBean(Long eventVsActionId, Long actionExecutionId, APFActionInput actionInput, APFActionResult actionResult) {
        this.eventVsActionId = eventVsActionId;
        this.actionExecutionId = actionExecutionId;
        this.actionInput = actionInput;
        this.actionResult = actionResult;
    }

    /** Loads the execution: its method name and the builder, executor and parser ids of the input. */
    public APFActionBean build() throws Exception {
        // Fetched by ACTION_EXECUTION_ID; executionMethod stays null until this runs, so
        // executeProcess depends on build having been called first.
        Row executionRow = DBUtil.getRowFromTable("APFActionExecutions", "ACTION_EXECUTION_ID", actionExecutionId);
        executionMethod = (String) executionRow.get("ACTION_EXECUTION_METHOD");
        actionInput.buildQuickActionInput(executionRow);
        return this;
    }

    /**
     * Runs the action now, or queues it when it belongs to an event group or carries a callback
     * (the callback then reports the end of the run).
     */
    public void execute() throws Exception {
        // Either condition is enough: a bean with an event group id but no callback still goes to
        // pre-processing and is not run here.
        if (executableEventGroupId != null || actionCallback != null) {
            APFActionEngine.doPreProcess(this);
        } else {
            executeProcess();
        }
    }

    /**
     * Calls the execution method with the input and result on the execution service registered as
     * AMF_ACTION_EXECUTION_SERVICE (APFExecutionService when none is).
     */
    public void executeProcess() throws Exception {
        Object service = ObjectFactory.getInstance().getImpl(APFActionsHandler.AMF_ACTION_EXECUTION_SERVICE);
        // With no registered service the target passed to invoke is null, so the method is then
        // called as a static method of APFExecutionService.
        Class<?> serviceClass = service == null ? APFExecutionService.class : service.getClass();
        try {
            // getMethod finds only a public method, inherited ones included, whose parameters are
            // exactly APFActionInput and APFActionResult; any other signature fails with
            // NoSuchMethodException.
            serviceClass.getMethod(executionMethod, APFActionInput.class, APFActionResult.class).invoke(service, actionInput, actionResult);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the method's own exception; a cause
            // that is an Error rather than an Exception leaves the wrapper itself to be thrown.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    @Override
    public APFActionBean clone() throws CloneNotSupportedException {
        // super.clone copies each field as is, so ids, names and the callback are shared with the
        // original; only input and result are replaced with their own clones.
        APFActionBean clone = (APFActionBean) super.clone();
        clone.actionInput = actionInput.clone();
        clone.actionResult = actionResult.clone();
        return clone;
    }

    public Long getEventVsActionId() {
        return eventVsActionId;
    }

    public Long getActionExecutionId() {
        return actionExecutionId;
    }

    public APFActionInput getActionInput() {
        return actionInput;
    }

    public APFActionResult getActionResult() {
        return actionResult;
    }

    public void setActionResult(APFActionResult actionResult) {
        this.actionResult = actionResult;
    }

    public APFEventActionCallbackInterface getActionCallback() {
        return actionCallback;
    }

    public Long getExecutableEventGroupId() {
        return executableEventGroupId;
    }

    public void setExecutableEventGroupId(Long executableEventGroupId) {
        this.executableEventGroupId = executableEventGroupId;
    }

    public Long getExecutableActionGroupId() {
        return executableActionGroupId;
    }

    public void setExecutableActionGroupId(Long executableActionGroupId) {
        this.executableActionGroupId = executableActionGroupId;
    }

    public Long getExecutableActionId() {
        return executableActionId;
    }

    public void setExecutableActionId(Long executableActionId) {
        this.executableActionId = executableActionId;
    }

    public String getDFSRefName() {
        return dfsRefName;
    }

    public void setDFSRefName(String dfsRefName) {
        this.dfsRefName = dfsRefName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setGroupIndex(long groupIndex) {
        this.groupIndex = groupIndex;
    }
}
