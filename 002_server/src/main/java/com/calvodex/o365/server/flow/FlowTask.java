/*
 * A single task step in a flow: it reads its task ids from storage, builds the task object, then
 * runs it and records the outcome for the next step. build must run first because it sets taskId,
 * valueMapId and templateId from the O365FlowObjectTaskMap row keyed by this node's id. initialize
 * uses taskId to load the task details and creates the UIInputHandler. execute needs both that
 * handler and the task. It merges the previous step's result attributes into INPUT_ROW, prepares
 * the input, runs the task and turns its STATUS into a FlowState. bindNode supplies the one
 * successor that execute passes on.
 */
package com.calvodex.o365.server.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.management.input.TaskInputPreprocessor;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowTask extends AbstractFlowObject {

	FlowObject nextObject = null;
	FlowObject previousObject = null;
	public TaskInterface getTask() {
		return task;
	}

	public void setTask(TaskInterface task) {
		this.task = task;
	}

	public TaskInterface task = null;
	JSONObject data = new JSONObject();
	/**
	 * Set by build and copied into every result as TASK_ID.
	 */
	Long taskId = null;
	private Long valueMapId = null;
	private Long templateId = null;
	private Long scheduleId = null;
	private UIInputHandler uiInputHandler;
	
	public FlowTask(Long taskId, String title) throws Exception
	{
		this.id = taskId;
		this.name =  title;
	}
	@Override
	public FlowState execute(JSONObject flowProps,FlowState state ) {
		try
		{
			// Carry the previous object's result attributes into the input row
			Hashtable recentResult =  (Hashtable) state.getRecentResult();
			if(recentResult != null) {
				JSONObject inputRow = flowProps.getJSONObject("INPUT_ROW");
				Hashtable<String, Object> resultAttributes = (Hashtable<String, Object>) recentResult.get("RESULT_ATTRIBUTES");
				CollectionUtil.hastableToJsonobject(inputRow, resultAttributes);
			}
			// uiInputHandler and task must already be set by initialize, or this line throws and
			// the step ends in ERROR.
			uiInputHandler.setAccountId(task.getAccountId());
			TaskInputProvider provider = (TaskInputProvider) flowProps.get("INPUT_PROVIDER");
			TaskInputPreprocessor.processData(uiInputHandler, flowProps.getJSONObject("INPUT_ROW"), SubOperationImpl.Type.isCreateType(task.getTaskType()), provider);
			InputHandlerImpl.fillInputObjectWithParamAliases(flowProps.getJSONObject("INPUT_ROW"), provider.getParamVsAliases());
			// The successor is set before branching, so the flow moves on after a duplicate
			// failure as well as after a run.
			state.setNextFlowObject(nextObject);
			// A duplicate-value error found during input processing fails the step without running
			// the task.
			if (flowProps.has("INPUT_ROW") && flowProps.getJSONObject("INPUT_ROW").has("ERROR_MSG_KEY") && flowProps.getJSONObject("INPUT_ROW").getString("ERROR_MSG_KEY").equals("o365.mgmt.error_msg.duplicate_value_found"))
			{
				state.setState(FlowState.State.FAILURE);
				Hashtable res = null;
				res = new Hashtable();
				res.put("ATTRIBUTES", new ArrayList());
				res.put("RESULT_ATTRIBUTES", new Hashtable());
				res.put("SUB_OPERATION_DETAILS", new JSONArray());
				// The result has the same keys as a normal run, with empty collections, so the
				// following steps can read it the same way.
				res.put("STATUS", TaskStatus.getStatusCode(TaskStatus.PREVENT_DUPLICATION_FAILURE));
				state.setResult(this.id, res);
			}
			else {
				Hashtable res = task.executeOperation(flowProps);
				res.put("TASK_ID", taskId);
				// VALUE_MAP_ID is added only when the input handler holds one.
				if (uiInputHandler.valueMapId != null)
					res.put("VALUE_MAP_ID", uiInputHandler.valueMapId);
				state.setResult(this.id, res);
				// Both SUCCESS and SUCCESS_WITH_DELEGATION_EXCLUSION count as success, and every
				// other code counts as failure. A STATUS that is not an Integer throws, which the
				// catch below turns into ERROR.
				Boolean result = ((Integer) res.get("STATUS")).intValue() == TaskStatus.getStatusCode(TaskStatus.SUCCESS) || ((Integer) res.get("STATUS")).intValue() == TaskStatus.getStatusCode(TaskStatus.SUCCESS_WITH_DELEGATION_EXCLUSION);
				if(result == Boolean.TRUE)
					state.setState(FlowState.State.SUCCESS);
				else if(result == Boolean.FALSE)
					state.setState(FlowState.State.FAILURE);
				else
					state.setState(FlowState.State.DEFAULT);
			}
		}
		catch(Exception e)
		{
			// The exception is stored on the state so the caller can see why the step ended in
			// ERROR.
			state.setError(e);
			state.setState(FlowState.State.ERROR);
			e.printStackTrace();
		}
		return state;
	}
	
	@Override
	public void build(Object flowProps) throws Exception {
		Criteria c = new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"),this.getId(),QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("O365FlowObjectTaskMap", c);
		// Reads only the first matching row; TASK_ID is required, while TASK_VALUE_ID and
		// TEMPLATE_ID are optional and stay null when absent.
		Row r = dataObject.getFirstRow("O365FlowObjectTaskMap");
		this.taskId = (Long) r.get("TASK_ID");
		if(r.get("TASK_VALUE_ID") != null)
			this.valueMapId = (Long) r.get("TASK_VALUE_ID");
		if(r.get("TEMPLATE_ID")!=null) {
			templateId = (Long)r.get("TEMPLATE_ID");
		}
	}
	@Override
	public void bindNode(FlowObject nextObject, FlowObject previousObject, String executionState) {
		this.nextObject = nextObject;
		this.previousObject = previousObject;
	}
	@Override
	public FlowObject getPreviousObject() {
		return this.previousObject;
	}
	@Override
	public ArrayList<FlowObject> getNodeObjects() {
		ArrayList <FlowObject> nodes = new ArrayList<FlowObject>();
		if(this.nextObject != null)
			nodes.add(nextObject);
		return nodes;
	}
	@Override
	public void initialize(Flow parentFlow, FlowObject parentFlowObject, Long flowDataId, JSONObject flowProps)
	{
		try 
		{
			JSONObject taskDetail = TaskUtils.getTask(this.taskId);
			// flowProps must hold O365_ACCOUNT_ID, USER_ID, TASK_INPUT_ID and VTENANT_ID as longs;
			// a missing key throws and leaves the task unset.
			taskDetail.put("OPERATION_DETAILS", TaskUtils.getOperationDetailsForTask(this.taskId, flowProps.getLong("O365_ACCOUNT_ID"), flowProps.getLong("USER_ID")));
			taskDetail.put("O365_ACCOUNT_ID", flowProps.getLong("O365_ACCOUNT_ID"));
			taskDetail.put("TASK_INPUT_ID",flowProps.getLong("TASK_INPUT_ID"));
			taskDetail.put("USER_ID",flowProps.getLong("USER_ID"));
			taskDetail.put("VTENANT_ID",flowProps.getLong("VTENANT_ID"));
			// The handler is created from the ids that build loaded, with null as its third
			// argument.
			uiInputHandler = new UIInputHandler(this.valueMapId, this.templateId,null);
			((FlowTask)parentFlowObject).setTask(TaskUtils.getTaskObject(taskDetail, uiInputHandler, (O365SessionHandler.SessionInfo) flowProps.get("SESSION_INFO")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
