/*
 * Holds everything needed to run one action: the app, entity and action names, credentials,
 * request values, and the ids of the stored execution with its builder, executor and parser.
 * Callers fill it through a constructor or the setters. They then call build() to resolve the
 * entity-action and URL ids from the database, or use buildQuickActionInput or the executionId
 * constructor to take builder, executor and parser ids from an execution row. clone() returns a
 * copy whose url, header and param maps are separate from the original's, while properties and
 * every other reference stay shared.
 */
package com.calvodex.wsmfw.apf.acf.bean.io;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionsUtil;

import java.io.Serializable;
import java.util.HashMap;

public class APFActionInput implements Serializable, Cloneable {
	/**
	 * A stream written with a different serialVersionUID fails to deserialize into this class, so
	 * this value ties the serialized form to the class.
	 */
	private static final long serialVersionUID = 5L;

	// common
	private Long appId = null, appConfigId = null;
	private String entityName = null, actionName = null;
	private Long credentialId = null;
	private BaseCredential baseCredential = null;
	/**
	 * requestId and refId are typed Object, so any value can be stored, and this class only hands
	 * them back through getters.
	 */
	private Object requestId = null, refId = null;

	// to run the action
	private Long executableActionId = null;
	/**
	 * The constructors and setters keep the caller's map itself, so later changes by the caller
	 * show here too; only clone() makes new copies, and only of the first three.
	 */
	private HashMap<Object, Object> urlValues = null, headerValues = null, paramValues = null, properties = null;

	/**
	 * These stay null until build(), buildQuickActionInput, setBuilderParserExecutorId or a setter
	 * fills them.
	 */
	private Long appEntityActionId = null, appEntityId = null, appActionExecutionId = null, urlId = null, builderId = null, executorId = null, parserId = null;
	private Long executableEventGroupId = null;
	/**
	 * Public, unlike its neighbours, so it can be written directly as well as through
	 * setExecutableActionGroupId.
	 */
	public Long executableActionGroupId = null;

	/**
	 * Public field with the same name as the isRetryEnabled() method; Java keeps fields and
	 * methods apart, so both exist. It starts true, so retry stays on unless setActionRetry(false)
	 * is called.
	 */
	public boolean isRetryEnabled = true;

	/**
	 * Leaves every field null and retry on, so the caller must set appId, entityName and
	 * actionName, or appEntityActionId, before calling build().
	 */
	public APFActionInput() {
	}

	/**
	 * Queries the database for the given execution id and fills only builderId, executorId and
	 * parserId, throwing whatever the lookup throws.
	 */
	public APFActionInput(final Long executionId) throws Exception {
		this.setBuilderParserExecutorId(executionId);
	}

	public APFActionInput(final Long appId, final Long appConfigId, final String entityName, final String actionName) {
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
	}

	public APFActionInput(final Long appId, final String entityName, final String actionName, final Long credentialId) {
		this.appId = appId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.credentialId = credentialId;
	}

	public APFActionInput(final Long appId, final String entityName, final String actionName, final BaseCredential baseCredential) {
		this.appId = appId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.baseCredential = baseCredential;
	}

	/**
	 * Supplying appEntityActionId here lets build() skip the name lookup and go straight to the
	 * URL lookup.
	 */
	public APFActionInput(final Long appId, final Long appEntityActionId, final Long appEntityId, final Long appActionExecutionId) {
		this.appId = appId;
		this.appEntityActionId = appEntityActionId;
		this.appEntityId = appEntityId;
		this.appActionExecutionId = appActionExecutionId;
	}

	public APFActionInput(final Long appId, final Long appConfigId, final String entityName, final String actionName, final HashMap<Object, Object> properties) {
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.properties = properties;
	}

	public APFActionInput(final Long appId, final Long appConfigId, final String entityName, final String actionName, final HashMap<Object, Object> urlValues, final HashMap<Object, Object> properties) {
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.urlValues = urlValues;
		this.properties = properties;
	}

	public APFActionInput(final Long appId, final Long appConfigId, final String entityName, final String actionName, final HashMap<Object, Object> urlValues, final HashMap<Object, Object> headerValues, final HashMap<Object, Object> properties) {
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.urlValues = urlValues;
		this.headerValues = headerValues;
		this.properties = properties;
	}

	public APFActionInput(final Long appId, final Long appConfigId, final String entityName, final String actionName, final HashMap<Object, Object> urlValues, final HashMap<Object, Object> headerValues, final HashMap<Object, Object> paramValues, final HashMap<Object, Object> properties) {
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.urlValues = urlValues;
		this.headerValues = headerValues;
		this.paramValues = paramValues;
		this.properties = properties;
	}

	/**
	 * Copies the execution id and its builder, executor and parser ids from a row the caller
	 * already holds, so no query runs. A column holding something other than a Long makes the cast
	 * throw ClassCastException. Returns this so calls can be chained.
	 */
	public APFActionInput buildQuickActionInput(final Row actionExecutionRow) throws Exception {

		this.appActionExecutionId = ((Long) actionExecutionRow.get("ACTION_EXECUTION_ID"));
		this.builderId = ((Long) actionExecutionRow.get("BUILDER_ID"));
		this.executorId = ((Long) actionExecutionRow.get("EXECUTOR_ID"));
		this.parserId = ((Long) actionExecutionRow.get("PARSER_ID"));

		return this;
	}

	/**
	 * Unlike buildQuickActionInput, this queries APFActionExecutions by the given id and leaves
	 * appActionExecutionId unchanged.
	 */
	public void setBuilderParserExecutorId(final Long executionId) throws Exception {
		final Row appEntityActionRow = DBUtil.getRowFromTable("APFActionExecutions", "ACTION_EXECUTION_ID",
				executionId);
		this.builderId = ((Long) appEntityActionRow.get("BUILDER_ID"));
		this.executorId = ((Long) appEntityActionRow.get("EXECUTOR_ID"));
		this.parserId = ((Long) appEntityActionRow.get("PARSER_ID"));
	}

	/**
	 * Works in two steps. If appEntityActionId is unset, it finds the entity-action row by appId,
	 * entityName and actionName and fills the entity action, entity and execution ids. It then
	 * looks up the URL mapping for that entity action id. For example, an input made with the
	 * four-id constructor skips the first step, and only urlId can change.
	 */
	public APFActionInput build() throws Exception {
		if (this.appEntityActionId == null) {
			final Row appEntityActionRow = APFActionsUtil.getAppEntityActionRow(this.appId, this.entityName, this.actionName);
			this.appEntityActionId = ((Long) appEntityActionRow.get("APP_ENTITY_ACTION_ID"));
			this.appEntityId = ((Long) appEntityActionRow.get("APP_ENTITY_ID"));
			this.appActionExecutionId = ((Long) appEntityActionRow.get("ACTION_EXECUTION_ID"));
		}

		// Runs on both paths, so a preset appEntityActionId still gets its URL id. When no mapping
		// row is found, urlId keeps its earlier value.
		final Row appEntityActionAPIRow = DBUtil.getRowFromTable("APFEntityActionsVsAPIURLs",
				"APP_ENTITY_ACTION_ID", this.appEntityActionId);
		if (appEntityActionAPIRow != null) {
			this.urlId = ((Long) appEntityActionAPIRow.get("URL_ID"));
		}
		return this;
	}

	public void setAppId(final Long appId) {
		this.appId = appId;
	}

	public void setAppConfigId(final Long appConfigId) {
		this.appConfigId = appConfigId;
	}

	public void setActionName(final String actionName) {
		this.actionName = actionName;
	}

	public void setEntityName(final String entityName) {
		this.entityName = entityName;
	}

	public void setCredentialId(final Long credentialId) {
		this.credentialId = credentialId;
	}

	public void setBaseCredential(final BaseCredential baseCredential) {
		this.baseCredential = baseCredential;
	}

	public void setRequestId(final Object requestId) {
		this.requestId = requestId;
	}

	public void setAppEntityActionId(final Long appEntityActionId) {
		this.appEntityActionId = appEntityActionId;
	}

	public void setAppEntityId(final Long appEntityId) {
		this.appEntityId = appEntityId;
	}

	public void setAppActionExecutionId(final Long appActionExecutionId) {
		this.appActionExecutionId = appActionExecutionId;
	}

	public void setExecutableActionId(final Long executableActionId) {
		this.executableActionId = executableActionId;
	}

	/**
	 * Stores the given map itself, not a copy.
	 */
	public void setURLValues(final HashMap<Object, Object> urlValues) {
		this.urlValues = urlValues;
	}

	public void setParamValues(final HashMap<Object, Object> paramValues) {
		this.paramValues = paramValues;
	}

	public void setHeaderValues(final HashMap<Object, Object> headerValues) {
		this.headerValues = headerValues;
	}

	public void setProperties(final HashMap<Object, Object> properties) {
		this.properties = properties;
	}

	public void setURLId(final Long urlId) {
		this.urlId = urlId;
	}

	public void setBuilderId(final Long builderId) {
		this.builderId = builderId;
	}

	public void setExecutorId(final Long executorId) {
		this.executorId = executorId;
	}

	public void setParserId(final Long parserId) {
		this.parserId = parserId;
	}

	/**
	 * Apart from writing the public field directly, this is the only way to turn retry off or back
	 * on.
	 */
	public void setActionRetry(final boolean isRetryEnabled) {
		this.isRetryEnabled = isRetryEnabled;
	}

	public void setRefId(final Object refId) {
		this.refId = refId;
	}

	public void setExecutableEventGroupId(final Long executableEventGroupId) {
		this.executableEventGroupId = executableEventGroupId;
	}

	public void setExecutableActionGroupId(final Long executableActionGroupId) {
		this.executableActionGroupId = executableActionGroupId;
	}

	public Long getAppId() {
		return this.appId;
	}

	public Long getAppConfigId() {
		return this.appConfigId;
	}

	public Long getCredentialId() {
		return this.credentialId;
	}

	public BaseCredential getBaseCredential() {
		return this.baseCredential;
	}

	public Object getRequestId() {
		return this.requestId;
	}

	public String getActionName() {
		return this.actionName;
	}

	public String getEntityName() {
		return this.entityName;
	}

	public Long getExecutableActionId() {
		return this.executableActionId;
	}

	public Long getAppEntityActionId() {
		return this.appEntityActionId;
	}

	public Long getAppEntityId() {
		return this.appEntityId;
	}

	public Long getAppActionExecutionId() {
		return this.appActionExecutionId;
	}

	public HashMap<Object, Object> getURLValues() {
		return this.urlValues;
	}

	public HashMap<Object, Object> getParamValues() {
		return this.paramValues;
	}

	public HashMap<Object, Object> getHeaderValues() {
		return this.headerValues;
	}

	public HashMap<Object, Object> getProperties() {
		return this.properties;
	}

	public Long getURLId() {
		return this.urlId;
	}

	public Long getBuilderId() {
		return this.builderId;
	}

	public Long getExecutorId() {
		return this.executorId;
	}

	public Long getParserId() {
		return this.parserId;
	}

	public Long getExecutableEventGroupId() {
		return this.executableEventGroupId;
	}

	public Object getRefId() {
		return this.refId;
	}

	public Long getExecutableActionGroupId() {
		return this.executableActionGroupId;
	}

	public boolean isRetryEnabled() {
		return this.isRetryEnabled;
	}

	@Override
	public APFActionInput clone() throws CloneNotSupportedException {
		// super.clone() copies every field by reference: credential, properties, ids and names.
		// The ids and names are immutable Long and String values.
		final APFActionInput clone = (APFActionInput) super.clone();

		HashMap<Object, Object> urlValues = clone.getURLValues();
		// HashMap.clone copies the map's entries but not the keys or values they point to, so
		// mutable values stay shared between original and clone. A null map stays null.
		clone.setURLValues((urlValues != null) ? (HashMap<Object, Object>) urlValues.clone() : null);

		HashMap<Object, Object> headerValues = clone.getHeaderValues();
		clone.setHeaderValues((headerValues != null) ? (HashMap<Object, Object>) headerValues.clone() : null);

		HashMap<Object, Object> paramValues = clone.getParamValues();
		clone.setParamValues((paramValues != null) ? (HashMap<Object, Object>) paramValues.clone() : null);

		// properties was not copied, so a change made to it through either object is seen by both.
		return clone;
	}
}
