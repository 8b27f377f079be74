/*
 * Runs the actions configured for an event and records each run in the database and a cache.
 * doPreProcess has to run first: it saves the event group row, including the serialized callback,
 * and copies the generated group id onto the event, which later steps stamp on every action.
 * executeEventActions filters payload entries by the tree's parameter criteria and queues them in
 * batches. executeInstantEventActions runs one action at once, then walks its success or failure
 * child trees through executeChildEventActions and the recursive executeChildActions. Input
 * properties reach the child phase through a cache entry keyed "<executable action id>_INPUT".
 * sendCallback rebuilds the stored callback under a per-event-group lock, publishes the action
 * group ids and calls onComplete.
 */
package com.calvodex.wsmfw.apf.acf.event.execution;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.action.retry.APFActionRetryManager;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;
import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.acf.event.APFEventsUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and a logger, so any ordering between calls is carried by persisted
 * rows and cache entries rather than instance state.
 */
public class APFEventEngine 
{
	

	private static final Logger LOGGER = Logger.getLogger(APFEventEngine.class.getName());


	/**
	 * Saves one APFExecutableEventGroup row for the event; the callback is stored as a Base64
	 * string so sendCallback can rebuild it from this row after the actions finish.
	 */
	@SuppressWarnings("unchecked")
	public static void doPreProcess(APFEventBean event) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();

		DataObject executableEventDO = persistence.constructDataObject();
		Row executableEventGroupRow = new Row("APFExecutableEventGroup");
		executableEventGroupRow.set("EVENT_ID", event.getEventId());
		executableEventGroupRow.set("APP_CONFIG_ID", event.getAppConfigId());
		executableEventGroupRow.set("CALLBACK_INSTANCE", APFCommonUtil.encodeObjectToBase64String(event.getEventCallback()));
		executableEventDO.addRow(executableEventGroupRow);
		persistence.update(executableEventDO);
		// The generated EXECUTABLE_EVENT_GROUP_ID is read from the row only after
		// persistence.update has run, so this line must stay after the update.
		event.setExecutableEventGroupId((Long) executableEventGroupRow.get("EXECUTABLE_EVENT_GROUP_ID"));
		// When the callback's ref id has a limited data sync key, the event group's key is mapped
		// to the ref id's key so the sync key can be found by event group id; sendCallback removes
		// this entry.
		if (event.getEventCallback() != null && APFAMCommonUtil.hasLimitedDataSyncKey(event.getEventCallback().getRefId().toString())) {
			CacheHandler.put(APFAMCommonUtil.getLimitedDataSyncKey(event.getExecutableEventGroupId().toString()),
				APFAMCommonUtil.getLimitedDataSyncKey(event.getEventCallback().getRefId().toString()));
		}
		if (event.getEventCallback() != null) {
			LOGGER.log(Level.INFO,
				"Reference id [" + event.getEventCallback().getRefId() + "] is mapped for event " + "["
						+ event.getExecutableEventGroupId() + "]");
		}

	}

	/**
	 * A null tree gives an empty map. Null event properties run the action directly and return
	 * only an empty SCHEDULED_UNIQUE_IDS list. Otherwise both SCHEDULED_UNIQUE_IDS and
	 * SKIPPED_UNIQUE_IDS are returned. The event must carry a callback here, because its ref id is
	 * read without a null check.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<Object>> executeEventActions(APFActionsTree actionTree, APFEventBean event)
			throws Exception {
		boolean hasNeedToStoreInputProps = false;
		APFActionQueueBean queue = null;
		HashMap<Object, Object> eventProperties = null;
		HashMap<String, ArrayList<Object>> resultMap = new HashMap<>();
		ArrayList<Object> skippedIDs = new ArrayList<>();
		ArrayList<Object> scheduledIDs = new ArrayList<>();
		if (actionTree != null) {
			eventProperties = event.getProperties();
			// Cloning keeps the setters below from changing the action bean held by the tree.
			APFActionBean eventAction = actionTree.getActionBean().clone();
			APFActionInput actionInput = eventAction.getActionInput();
			APFActionResult actionResult = eventAction.getActionResult();
			actionInput.setAppConfigId(event.getAppConfigId());
			actionInput.setRefId(event.getEventCallback().getRefId());
			eventAction.setExecutableEventGroupId(event.getExecutableEventGroupId());
			eventAction.setModuleName(event.getModuleName());

			if (eventProperties == null) {
				eventAction.execute();
				resultMap.put("SCHEDULED_UNIQUE_IDS", scheduledIDs);
			} else {
				queue = new APFActionQueueBean();
				Persistence persistence = CommonUtil.getPersistence();
				// Property maps are kept with each action only when the tree has success or
				// failure children, which need the original input later; otherwise the queued
				// property groups stay empty.
				if (actionTree.getSuccessActionNodes() != null || actionTree.getFailureActionNodes() != null) {
					hasNeedToStoreInputProps = true;
				}
				DataObject executableActionsDO = persistence.constructDataObject();
				// One action group row serves every batch of this event action; only the
				// DataObject is replaced after each flush.
				Row executableActionGroupRow = APFActionEngineUtil.addExecutableActionGroupEntry(eventAction,
						actionInput, executableActionsDO);
				DataObject inputParamsDO = DBUtil.getDataObject("APFEventsVsActionInputParams",
						"MAPPING_ID", eventAction.getEventVsActionId());
				// The criteria are converted to postfix once and then evaluated against each
				// payload entry.
				List<String> postfix = APFEventActionInputValidator.infixToPostfix(actionTree.getParamsCriteria());

				if (eventProperties.containsKey("BULK")) {
					// Counts every BULK entry from 1, whether it passes or not, so equality with
					// the array size marks the last entry.
					Long propertiesArrayIndex = 1L;
					int batchSize = APFActionEngineUtil.getActionBatchSize(actionInput);
					ArrayList<HashMap<Object, Object>> propertiesArray = (ArrayList<HashMap<Object, Object>>) eventProperties
							.get("BULK");
					ArrayList<APFActionBean> subActionGroup = new ArrayList<>();
					ArrayList<HashMap<Object, Object>> propertyGroup = new ArrayList<>();
					// Each entry that meets the criteria becomes its own sub-action with a cloned
					// input and result. A failing entry is recorded as skipped only when it
					// carries UNIQUE_IDENTIFIER.
					for (HashMap<Object, Object> propertiesObject : propertiesArray) {
						if (APFEventActionInputValidator.evaluatePostfix(inputParamsDO, propertiesObject, null,
								postfix)) {
							APFActionInput subActionInput = actionInput.clone();
							if (propertiesObject.containsKey("UNIQUE_IDENTIFIER")) {
								subActionInput.setRequestId(propertiesObject.get("UNIQUE_IDENTIFIER"));
							}
							APFActionBean subAction = new APFActionBean(eventAction.getEventVsActionId(),
									eventAction.getActionExecutionId(), subActionInput, actionResult.clone())
											.build();
							APFEventEngineUtil.constructEventActionInput(inputParamsDO, subActionInput,
									propertiesObject, null);
							subAction.setExecutableEventGroupId(eventAction.getExecutableEventGroupId());
							// This is the position inside the current batch, counted from 0. It
							// restarts after each flush because the group list is cleared.
							subAction.setGroupIndex((long) subActionGroup.size());
							subActionGroup.add(subAction);
							if (hasNeedToStoreInputProps) {
								propertyGroup.add(propertiesObject);
							}
							// Flush the current group once it fills a batch or the last payload entry is reached
							if ((batchSize == propertiesArray.size() && (batchSize == subActionGroup.size()))
									|| (batchSize > propertiesArray.size()
											&& propertiesArrayIndex == propertiesArray.size())
									|| (batchSize < propertiesArray.size() && ((batchSize == subActionGroup.size())
											|| propertiesArrayIndex == propertiesArray.size()))) {
								// Example: batch size 2 and five passing entries take the third
								// branch. Flushes happen at entries 2 and 4, when the group
								// reaches 2, and at entry 5 because it is last, giving batches of
								// 2, 2 and 1. When the batch size equals the entry count, a flush
								// needs every entry to pass; when it is larger, the last entry
								// must pass.
								APFEventEngineUtil.addEventActionExecutionInQueue(queue, executableActionsDO,
										executableActionGroupRow, propertyGroup, subActionGroup,
										event.getModuleName());
								// A fresh DataObject gives each batch its own rows, and clearing
								// the lists lets the next batch start empty.
								executableActionsDO = persistence.constructDataObject();
								subActionGroup.clear();
								propertyGroup.clear();
							}
							// A passing entry without UNIQUE_IDENTIFIER adds null to the scheduled
							// list.
							scheduledIDs.add(propertiesObject.get("UNIQUE_IDENTIFIER"));
						} else if (propertiesObject.containsKey("UNIQUE_IDENTIFIER")) {
							skippedIDs.add(propertiesObject.get("UNIQUE_IDENTIFIER"));
						}
						propertiesArrayIndex++;
					}

					// The flush condition only sees entries that passed the criteria. If the final
					// entry was skipped, passing entries can remain unflushed. They are queued
					// here, whether or not an earlier group was queued.
					if (queue.isEmpty() || !subActionGroup.isEmpty()) {
						// When nothing was queued and nothing was scheduled, every entry failed
						// the criteria, so no queue is submitted and the skip is logged.
						if (!scheduledIDs.isEmpty()) {
							APFEventEngineUtil.addEventActionExecutionInQueue(queue, executableActionsDO,
									executableActionGroupRow, propertyGroup, subActionGroup, event.getModuleName());
							subActionGroup.clear();
							propertyGroup.clear();
						} else {
							LOGGER.log(Level.SEVERE,
									"Event is skipped for [" + event.getExecutableEventGroupId() + ", "
											+ eventAction.getEventVsActionId() + ", " + event.getEventId() + ", "
											+ event.getAppId() + "] due to empty payload");
						}
					}

				} else if (APFEventActionInputValidator.evaluatePostfix(inputParamsDO, eventProperties, null,
						postfix)) {
					// A single payload is handled as one group of one action, with its properties
					// kept alongside.
					APFEventEngineUtil.constructEventActionInput(inputParamsDO, actionInput, eventProperties, null);
					APFEventEngineUtil.addEventActionExecutionInQueue(queue, executableActionsDO,
							executableActionGroupRow, new ArrayList<>(Collections.singletonList(eventProperties)),
							new ArrayList<>(Collections.singletonList(eventAction)), event.getModuleName());
					scheduledIDs.add(eventProperties.get("UNIQUE_IDENTIFIER"));
				} else {
					LOGGER.log(Level.INFO, "Event for [{0}], is skipped due to param missing",
							eventAction.getEventVsActionId());
					// Adds the UNIQUE_IDENTIFIER value, which is null when the payload has none.
					skippedIDs.add(eventProperties.get("UNIQUE_IDENTIFIER"));
				}

				// Submits only when at least one group was added. The logged ref id comes from the
				// event group id when set, otherwise from the action group id, with the flag
				// telling which was used.
				if (!queue.isEmpty()) {
					LOGGER.log(Level.INFO, "Executable Action Group Created With ExecutableActionGroupId :: "
							+ executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID")
							+ " & ExecutableEventGroupId :: "
							+ executableActionGroupRow.get("EXECUTABLE_EVENT_GROUP_ID") + " & Ref Id :: "
							+ APFActionParserUtil.getCallbackReferenceId(
									eventAction.getExecutableEventGroupId() != null
											? eventAction.getExecutableEventGroupId()
											: (Long) executableActionGroupRow
													.get("EXECUTABLE_ACTION_GROUP_ID"),
									eventAction.getExecutableEventGroupId() != null));
					queue.submitQueue();
				}
				resultMap.put("SCHEDULED_UNIQUE_IDS", scheduledIDs);
				resultMap.put("SKIPPED_UNIQUE_IDS", skippedIDs);
			}
		} else {
			LOGGER.log(Level.INFO, "Action tree [{0}] is null for {1} of {2}",
					new Object[] { event.getExecutableEventGroupId(), event.getEventId(), event.getAppId() });
		}
		return resultMap;
	}

	
	/**
	 * Runs one action at once instead of queuing it. Retry is turned off on its input. Returns
	 * false for a null tree, for a BULK payload in either the event or the action properties, or
	 * when the criteria fail.
	 */
	public static boolean executeInstantEventActions(APFActionsTree actionTree, APFEventBean event) throws Exception {

		if (actionTree != null) {
			HashMap<Object, Object> eventProperties = event.getProperties();
			APFActionBean eventAction = actionTree.getActionBean().clone();
			APFActionInput actionInput = eventAction.getActionInput();
			actionInput.isRetryEnabled = Boolean.FALSE;
			actionInput.setAppConfigId(event.getAppConfigId());
			eventAction.setExecutableEventGroupId(event.getExecutableEventGroupId());
			// With no event properties, the action's own properties are checked for BULK. This
			// path writes no "_INPUT" cache entry, so children find properties only if that key
			// already holds a value.
			if (eventProperties == null) {
				HashMap<Object, Object> properties = actionInput.getProperties();
				if (properties != null && properties.containsKey("BULK")) {
					LOGGER.log(Level.INFO, "Bulk action cannot be executed as instant action");
					return false;
				}
				APFActionEngineUtil.addActionExecutionEntryWithoutQueue(eventAction);
				// The INITIATED status is recorded only on this path, before executeInstantActions
				// moves it to RUNNING.
				APFActionEngineUtil.updateActionExecutionStatus(eventAction.getExecutableActionId(), APFActionEngineUtil.EXECUTED_STATUS.INITIATED);
				executeInstantActions(event, eventAction, null);
				LOGGER.log(Level.INFO,
						"Instant Event Action execution is completed for event action with event group and action group id :: {0}, {1}",
						new Object[] { actionInput.getExecutableEventGroupId(),
								actionInput.getExecutableActionGroupId() });
				return true;
			} else {
				DataObject inputParamsDO = DBUtil.getDataObject("APFEventsVsActionInputParams",
						"MAPPING_ID", eventAction.getEventVsActionId());
				List<String> postfix = APFEventActionInputValidator.infixToPostfix(actionTree.getParamsCriteria());
				if (eventProperties.containsKey("BULK")) {
					LOGGER.log(Level.INFO, "Bulk action cannot be executed as instant action");
					return false;
				} else if (APFEventActionInputValidator.evaluatePostfix(inputParamsDO, eventProperties, null,
						postfix)) {
					APFEventEngineUtil.constructEventActionInput(inputParamsDO, actionInput, eventProperties, null);
					APFActionEngineUtil.addActionExecutionEntryWithoutQueue(eventAction);
					// The serialized event properties are cached under the action's id so
					// executeChildEventActions can reload them when given null;
					// executeInstantActions removes the entry once the event group is complete.
					APFCacheStorageUtil.put(eventAction.getExecutableActionId() + "_INPUT", CacheUtil.serializeObject(eventProperties));
					executeInstantActions(event, eventAction, eventProperties);
					LOGGER.log(Level.INFO,
							"Instant Event Action execution is completed for event action with event group and action group id :: {0}, {1}",
							new Object[] { actionInput.getExecutableEventGroupId(),
									actionInput.getExecutableActionGroupId() });
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the status to RUNNING, runs the action, then records SUCCESS or FAILURE according to
	 * the result status. Children run afterwards, with retry allowed only when the event has a
	 * callback.
	 */
	public static void executeInstantActions(APFEventBean event, APFActionBean action,
			HashMap<Object, Object> propertiesObject) throws Exception {
		boolean hasCallback = (event.getEventCallback() != null);
		Long executableActionId = action.getExecutableActionId();
		Long executableEventGroupId = action.getExecutableEventGroupId();
		Long executableActionGroupId = action.getExecutableActionGroupId();
		APFActionEngineUtil.updateActionExecutionStatus(executableActionId, APFActionEngineUtil.EXECUTED_STATUS.RUNNING);
		action.executeProcess();
		APFActionResult actionResult = action.getActionResult();
		APFActionEngineUtil.updateActionExecutionStatus(executableActionId, (actionResult.getResultStatus())? APFActionEngineUtil.EXECUTED_STATUS.SUCCESS : APFActionEngineUtil.EXECUTED_STATUS.FAILURE);
		// When the result asks for a retry, a callback exists and the retry manager accepts the
		// action, its children are not run now and the event is marked as no longer an instant
		// execution.
		if (actionResult.isRetryNeeded() && hasCallback && APFActionRetryManager.sentActionForRetry(action, true)) {
				LOGGER.log(Level.INFO,
						"Instant Event Action with executable Action Id :: {0} is sent for retry with actiongroup and eventgroup IDs [{1},{2}]",
						new Object[] { executableActionId, executableActionGroupId, executableEventGroupId });
				event.setInstantEventExecution(false);
		} else {
			LOGGER.log(Level.INFO,
					"Child actions execution is started for :: instantEventAction [{0} , {1} , {2}], retry action ::  false ",
					new Object[] { executableActionId, executableActionGroupId, executableEventGroupId });
			// A failure in the child phase is logged and not rethrown, so the cache cleanup below
			// still runs.
			try {
				if (!executeChildEventActions(action, propertiesObject, hasCallback)) {
					event.setInstantEventExecution(false);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"Unable to execute child actions for the instantEventExecution :: ["
								+ executableActionId + "," + executableActionGroupId + ","
								+ executableEventGroupId + "], retry action :: false due to :: ",
						e);
			}
			LOGGER.log(Level.INFO,
					"Child actions execution is completed for instantEventAction :: [{0} , {1} , {2}], retry action :: false",
					new Object[] { executableActionId, executableActionGroupId, executableEventGroupId });
			// The cached input is kept while the event group is incomplete and removed once it
			// completes; a failed removal is only logged.
			if (APFEventEngineUtil.isEventCompleted(executableEventGroupId)) {
				String key = executableActionId.toString() + "_INPUT";
				try {
					APFCacheStorageUtil.remove(key);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,
							"Unable to remove key " + key + " during action execution for :: "
									+ executableActionId + " due to ",
							e);
				}
			}
		}
	}

	/**
	 * Uses the action's mapping row to find its event, loads every action tree for the app and
	 * that event, finds this action's node in each tree and runs that node's children. Returns
	 * false when any child was sent for retry, but every tree is still processed.
	 */
	@SuppressWarnings("unchecked")
	public static boolean executeChildEventActions(APFActionBean action, HashMap<Object, Object> properties,
			boolean allowRetry) throws Exception {
		boolean isActionProcessedWithoutRetry = true;
		APFActionInput actionInput = action.getActionInput();
		APFActionResult actionResult = action.getActionResult();
		Row eventVsActionRow = DBUtil.getRowFromTable("APFEventsVsActions", "MAPPING_ID",
				action.getEventVsActionId());
		ArrayList<APFActionsTree> actionsTrees = APFEventsUtil.getActionsTreesFromCache(actionInput.getAppId(),
				(Long) eventVsActionRow.get("EVENT_ID"));
		// Null properties are reloaded from the "_INPUT" cache entry and stay null if no entry
		// exists.
		if (properties == null) {
			String inputProperties = APFCacheStorageUtil.get(action.getExecutableActionId().toString() + "_INPUT");
			properties = (inputProperties != null) ? (HashMap<Object, Object>) CacheUtil.deSerializeObject(inputProperties) : null;
		}
		for (APFActionsTree actionTree : actionsTrees) {
			APFActionsTree subActionTree = APFEventEngineUtil.getActionTree(actionTree, action);
			if(!executeChildActions(subActionTree, actionInput.getAppConfigId(), action.getEventVsActionId(),
					action.getExecutableEventGroupId(), properties, actionResult, allowRetry)) {
				isActionProcessedWithoutRetry = false;
			}
		}
		return isActionProcessedWithoutRetry;
	}

	/**
	 * Walks the children of one node depth first. The returned flag reflects only the direct
	 * children at this level, because each recursive call passes allowRetry false and its result
	 * is ignored.
	 */
	@SuppressWarnings("unchecked")
	private static boolean executeChildActions(APFActionsTree actionTree, Long appConfigId, Long eventVsActionId,
			Long executableEventGroupId, HashMap<Object, Object> properties, APFActionResult previousActionResult,
			boolean allowRetry) throws Exception {
		boolean isActionProcessedWithoutRetry = true;
		// An Exception result, set by the catch below when an action throws, stops the walk, so
		// nothing runs beneath a thrown action.
		if (actionTree != null && !(previousActionResult.getResult() instanceof Exception)) {
			ArrayList<APFActionsTree> subActionTrees = (previousActionResult.getResultStatus())
					? actionTree.getSuccessActionNodes()
					: actionTree.getFailureActionNodes();
			if (subActionTrees != null) {
				HashMap<Object, Object> previousActionResultMap = null;
				// The previous result feeds the child inputs. A JSONObject is converted directly;
				// a JSONArray uses its last element, so [{a:1},{a:2}] gives {a=2}. Any other type,
				// or an empty array, leaves the map null.
				if (previousActionResult.getResult() instanceof JSONObject) {
					previousActionResultMap = APFCommonUtil.convertJSONToHashMap((JSONObject) previousActionResult.getResult());
				} else if (previousActionResult.getResult() instanceof JSONArray) {
					JSONArray resultArray = (JSONArray) previousActionResult.getResult();
					if (resultArray.length() > 0) {
						previousActionResultMap = APFCommonUtil.convertJSONToHashMap(
								resultArray.getJSONObject(resultArray.length() - 1));
					}	
				}
				for (APFActionsTree subActionTree : subActionTrees) {
					DataObject inputParamsDO = DBUtil.getDataObject("APFEventsVsActionInputParams",
							"MAPPING_ID", subActionTree.getActionBean().getEventVsActionId());
					// A child with no input param rows runs unconditionally; otherwise the
					// properties and previous result must pass its criteria.
					if (inputParamsDO.isEmpty() || APFEventActionInputValidator.validate(inputParamsDO, properties,
							previousActionResultMap, subActionTree.getParamsCriteria())) {
						if (subActionTree.getDelayDuration() != null) {
							// Thread.sleep takes milliseconds and blocks the calling thread, so
							// each delay adds to the run time of the whole chain.
							Thread.sleep(subActionTree.getDelayDuration());
						}
						// The clone keeps the cached tree's action bean unchanged by the setters
						// below.
						APFActionBean action = subActionTree.getActionBean().clone();
						APFActionInput actionInput = action.getActionInput();
						APFActionResult actionResult = action.getActionResult();
						actionInput.setAppConfigId(appConfigId);
						if (properties != null) {
							if (properties.containsKey("UNIQUE_IDENTIFIER")) {
								actionInput.setRequestId(properties.get("UNIQUE_IDENTIFIER"));
							}
							actionInput.setURLValues(properties);
							APFEventEngineUtil.constructEventActionInput(inputParamsDO, actionInput, properties,
									previousActionResultMap);
							// Setting the request id again after the input is built makes
							// UNIQUE_IDENTIFIER win over any request id that
							// constructEventActionInput sets.
							if (properties.containsKey("UNIQUE_IDENTIFIER")) {
								actionInput.setRequestId(properties.get("UNIQUE_IDENTIFIER"));
							}
						}
						actionResult.setAppConfigId(appConfigId);
						action.setExecutableEventGroupId(executableEventGroupId);
						APFActionEngineUtil.addActionExecutionEntryWithoutQueue(action);
						// A POST_OP_ON_* status is held while this child's own children run. The
						// final status is written only after the recursion returns.
						int finalStatus;
						try {
							action.executeProcess();
							if (actionResult.getResultStatus()) {
								APFActionEngineUtil.updateActionExecutionStatus(action.getExecutableActionId(), APFActionEngineUtil.EXECUTED_STATUS.POST_OP_ON_SUCCESS);
								finalStatus = APFActionEngineUtil.EXECUTED_STATUS.SUCCESS;
							} else {
								APFActionEngineUtil.updateActionExecutionStatus(action.getExecutableActionId(), APFActionEngineUtil.EXECUTED_STATUS.POST_OP_ON_FAILURE);
								finalStatus = APFActionEngineUtil.EXECUTED_STATUS.FAILURE;
							}
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception occurred during the child action execution of :: ["
									+ action.getExecutableActionId() + " ," + action.getExecutableActionGroupId()
									+ " ," + executableEventGroupId + "]", e);
							actionResult.setResultStatus(false);
							actionResult.setResult(e);
							APFActionEngineUtil.updateActionExecutionStatus(action.getExecutableActionId(), APFActionEngineUtil.EXECUTED_STATUS.POST_OP_ON_SKIPPED);
							finalStatus = APFActionEngineUtil.EXECUTED_STATUS.SKIPPED;
						}
						// A child accepted for retry does not run its own children now. Otherwise
						// the recursion runs with allowRetry false, so only first-level children
						// can be sent for retry.
						if (action.getActionResult().isRetryNeeded() && allowRetry
								&& APFActionRetryManager.sentActionForRetry(action, true)) {
							isActionProcessedWithoutRetry = false;
						} else {
							executeChildActions(subActionTree, appConfigId,
									(action.getEventVsActionId() != null) ? action.getEventVsActionId() : eventVsActionId,
									executableEventGroupId, properties, actionResult, false);
						}
						APFActionEngineUtil.updateActionExecutionStatus(action.getExecutableActionId(), finalStatus);
					}
				}
			}
		}
		return isActionProcessedWithoutRetry;
	}

	/**
	 * Returns each action group id of the event group as a string. On an exception it logs and
	 * returns the ids gathered before the failure, which may be none.
	 */
	public static JSONArray getActionGroupIds(Long executableEventGroupId) {
		JSONArray executableActionGroupIds = new JSONArray();
		try {
			DataObject executableActionGroupDO = DBUtil.getDataObject("APFExecutableActionGroup",
					"EXECUTABLE_EVENT_GROUP_ID", executableEventGroupId);
			Iterator<Row> executableActionGroupRows = executableActionGroupDO.getRows("APFExecutableActionGroup");
			while (executableActionGroupRows.hasNext()) {
				String actionGroupId = executableActionGroupRows.next().get("EXECUTABLE_ACTION_GROUP_ID")
						.toString();
				executableActionGroupIds.put(actionGroupId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred on fetching action group ids for event with event group id :: [" + executableEventGroupId
							+ "]", e);
		}
		return executableActionGroupIds;
	}

	/**
	 * The lock is keyed by event group, so only the caller that obtains it sends the callback; a
	 * caller that fails to lock returns without doing anything.
	 */
	public static void sendCallback(Long executableEventGroupId, Long executableActionGroupId, Long executableActionId) throws Exception {
		String lockKey = "EVENT_CALLBACK_LOCK_KEY"+executableEventGroupId;
		if(APFLockUtil.lock(lockKey)) {
			try {
				Row executableEventGroupRow = DBUtil.getRowFromTable("APFExecutableEventGroup", "EXECUTABLE_EVENT_GROUP_ID",
						executableEventGroupId);
				// The callback is rebuilt from the Base64 string that doPreProcess stored in the
				// event group row.
				APFEventActionCallbackInterface eventCallback = (APFEventActionCallbackInterface) APFCommonUtil
						.decodeObjectFromBase64String(executableEventGroupRow.get("CALLBACK_INSTANCE").toString());
				// Publishes the JSON array of action group ids under the callback's ref id. A null
				// return is logged, but the callback still goes ahead.
				if (APFCacheStorageUtil.put(eventCallback.getRefId().toString(), getActionGroupIds(executableEventGroupId).toString()) == null) {
					LOGGER.log(Level.SEVERE,
							"Unable to send action callback sent for :: [" + executableActionId + " ,"
									+ executableActionGroupId + " ," + executableEventGroupId + "]");
				}
				// Removes the limited sync mapping that doPreProcess added for this event group.
				String limitedSyncKey = APFAMCommonUtil.getLimitedDataSyncKey(executableEventGroupId.toString());
				if (CacheHandler.containsKey(limitedSyncKey)) {
					CacheHandler.removeCache(limitedSyncKey);
				}
				LOGGER.log(Level.INFO, "Event callback sent for :: [{0} ,{1} ,{2}]",
						new Object[] { executableActionId, executableActionGroupId, executableEventGroupId });
				try {
					// processCleaning runs only when onComplete returns normally; an exception
					// from either is logged and not rethrown.
					eventCallback.onComplete();
					APFAMCommonUtil.processCleaning(executableEventGroupId, true);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,
							"Exception occurred on callback handling for :: [" + executableActionId + " ,"
									+ executableActionGroupId + " ," + executableEventGroupId + "]",
							e);
				}
			} finally {
				// Releasing the lock in finally frees it even when decoding or the cache calls
				// throw.
				APFLockUtil.unlock(lockKey);
			}
		}
	}

}
