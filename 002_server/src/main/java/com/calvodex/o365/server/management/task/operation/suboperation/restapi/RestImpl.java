/*
 * Runs one REST call for a task step: it turns the step's input record into a JSON request body
 * and a URL, sends it through RestAPIUtil, and writes the status and output values into the shared
 * result object. executeOperation validates first and returns early when validation marks
 * OPERATION_SKIPPED; otherwise executeOperationWithOutValidation builds the body through
 * constructPayload and fillPayload, fills URL macros, and then makes the request. The result
 * JSONObject is shared state: payload building stores keys in it (Password, LicenseOperation,
 * LicenseModifications, HAS_ERROR) that later steps read. Some data types fetch the user's current
 * data before writing the body, and license updates are retried on error.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.OperationImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * SubOperation implementation for RestAPI request
 * 
 */
public class RestImpl extends SubOperationImpl {

	/**
	 * Request descriptor that is reused and changed on each execution: its payload and URL are
	 * overwritten before every request.
	 */
	private RestAPIRequest restApi;

	/**
	 * URL template that may hold %name% macros; each execution copies it into a StringBuilder, so
	 * the template stays intact for later runs.
	 */
	private String url;

	public RestImpl(Long executionId, RestAPIRequest restApi, String url) {
		super(executionId);
		this.restApi = restApi;
		this.url = url;
	}

	/**
	 * Sends the request without validation and always returns the same result object it was given,
	 * with status set by updateResult on every path. Only UPDATE_USER_LICENSE is retried: up to 3
	 * retries after the first attempt, so at most 4 requests.
	 */
	@Override
	public JSONObject executeOperationWithOutValidation(JSONObject inputObj, final JSONObject result) {

		result.put("API_NAME", restApi.getPathName());
		boolean retry = false;
		int retryCount = 0;
		try {
			JSONObject inputObject = inputObj;
			// The transformed copy is used only to build the payload; the untransformed inputObj
			// is the one passed to updateResult, which receives the output values.
			if (getJsonTransformer() != null) {
				inputObject = getJsonTransformer().transformToNew(inputObj);
			}

			String token = restApi.getToken();
			StringBuilder url = new StringBuilder(this.url);
			// constructPayload may replace macros in url and may set HAS_ERROR in result, so the
			// URL is set on restApi only after it returns.
			restApi.setPayload(constructPayload(inputObject, result, url));

			// HAS_ERROR comes from the license limit check in fillPayload; returning here means no
			// request is sent.
			if (result.has("HAS_ERROR") && result.getBoolean("HAS_ERROR")) {
				updateResult(result, result.getString("ERROR_MSG"), TaskStatus.FAILURE,
						TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType());
				return result;
			}
			restApi.setUrl(url.toString());

			LOGGER.log(Level.INFO, "RestImpl:: executeOperation() {0} -> {1}",
					new Object[] { restApi.getType(), url.toString() });

			do {
				RestAPIUtil.makeRequest(token, result, restApi, getAccountId());

				// IS_ERROR is written into result by RestAPIUtil.makeRequest; a retry reuses the
				// same payload, URL and result.
				if (result.optBoolean("IS_ERROR") && "UPDATE_USER_LICENSE".equals(restApi.getPathName())
						&& retryCount < 3) {
					retry = true;
					retryCount++;
					LOGGER.log(Level.FINE,
							"RestImpl:: executeOperation() - Retrying REST API for UPDATE_USER_LICENSE. Attempt: {0}",
							retryCount);
					// Linear backoff: 5 s after the first failure, then 10 s, then 15 s.
					Thread.sleep(5000 * retryCount);
				} else {
					retry = false;
					// MESSAGE and IS_ERROR are removed as they are read, so they become the status
					// message and flag instead of staying as raw keys in the result.
					updateResult(result, result.remove("MESSAGE"), (Boolean) result.remove("IS_ERROR"), inputObj);

					// Remove password from the request in case of logging
					JsonObject obj = restApi.getPayload();
					// Masks the password in the payload object held by restApi after the final
					// attempt, so anything that later reads that payload sees asterisks.
					if (obj.has("passwordProfile")) {
						JsonObject pwdProf = obj.getAsJsonObject("passwordProfile");
						if (pwdProf.has("password")) {
							pwdProf.addProperty("password", "********");
						}
					}
				}
			} while (retry);
		} catch (RestAPIException | IOException ex) {
			// Transport and REST errors are wrapped in MSRestAPIException with code -1 and a
			// lowercased "class:message" text, so its custom message becomes the failure text.
			LOGGER.log(Level.SEVERE, "IOException in RestImpl -> executeOperation() : ", ex);
			updateResult(result,
					new MSRestAPIException(-1, (ex.getClass().getName() + ":" + ex.getMessage()).toLowerCase(), ex)
							.getCustomMessage(),
					TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
		} catch (Exception e) {
			// Any other exception fails the step with its raw message.
			LOGGER.log(Level.SEVERE, "Exception in RestImpl -> executeOperation() : ", e);
			updateResult(result, e.getMessage(), TaskStatus.FAILURE,
					TaskStatus.MessageType.STRING.getMessageType());
		}

		return result;
	}

	/**
	 * Runs validation first; when validation sets OPERATION_SKIPPED to true, no request is built
	 * or sent.
	 */
	@Override
	public JSONObject executeOperation(JSONObject inputObj, JSONObject result) throws Exception {
		validate(inputObj, result);
		if (result.has("OPERATION_SKIPPED") && result.getBoolean("OPERATION_SKIPPED")) {
			return result;
		}
		return executeOperationWithOutValidation(inputObj, result);
	}

	/**
	 * Gives the value used for URL macros: the raw input string, except ROLE_OBJECT_ID, which is
	 * resolved to a directory role id through MSRestAPIHandler and becomes null when no id is
	 * returned.
	 */
	private String getCustomizedValue(Parameter param, JSONObject inputObj) throws Exception {
		String value = inputObj.optString(param.getName(), null);
		switch (param.getDataType()) {
			case ROLE_OBJECT_ID:
				String token = restApi.getToken();
				Object roleId = MSRestAPIHandler.getDirectoryRoleId(value, token, getAccountId());
				value = roleId != null ? roleId.toString() : null;
				break;
		}
		return value;
	}

	/**
	 * Walks the parameter list in order and builds the body. A present value either replaces the
	 * %restapiparamname% macro in the URL (lowercased; for example "UserId" gives "%userid%"), or,
	 * when the URL has no such macro, goes into the body through fillPayload. Because fillPayload
	 * reads keys written by earlier parameters, and needs the identity, the order of the list
	 * matters.
	 */
	private JsonObject constructPayload(JSONObject inputObj, JSONObject result, StringBuilder url) throws Exception {
		JsonObject requestContent = new JsonObject();
		String identity = null;
		List<Parameter> list = getParameterList();
		for (Parameter param : list) {
			if (param.isIgnored()) {
				continue;
			}

			// After one identity parameter with a value has been used, any later identity
			// parameters are skipped.
			if (param.isIdentity() && identity != null) {
				continue;
			}

			// Missing and JSON-null values take this branch and are never sent to fillPayload.
			if (!inputObj.has(param.getName()) || JSONObject.NULL.equals(inputObj.get(param.getName()))) {

				String restApiParamName = param.getRestApiParamName();
				// The first letter is lowercased, so "DisplayName" becomes "displayName"; unlike
				// fillPayload, this is done even for the SharePoint native APIs.
				restApiParamName = Character.toLowerCase(restApiParamName.charAt(0)) + restApiParamName.substring(1);

				// Nullable parameters send an explicit null, or an empty array for the JSONArray
				// type, so the remote side clears the field.
				if (param.isNullable()) {
					if (param.getDataType() == ColumnDataType.JSONArray) {
						requestContent.add(restApiParamName, new JsonArray());
					} else {
						requestContent.add(restApiParamName, null);
					}
				}
				// SharePoint metadata objects are added even when the value is missing and the
				// parameter is not nullable.
				if (param.getDataType() == ColumnDataType.SP_USER_META_DATA) {
					JsonObject adf = new JsonObject();
					adf.addProperty("type", "SP.User");
					requestContent.add(restApiParamName, adf);
				} else if (param.getDataType() == ColumnDataType.SP_GROUP_META_DATA) {
					JsonObject group = new JsonObject();
					group.addProperty("type", "SP.Group");
					requestContent.add(restApiParamName, group);
				}
				continue;
			}

			Object value = inputObj.get(param.getName());
			if (param.isIdentity()) {
				// Recorded before later parameters are handled, so the password-policy, license
				// and domain cases in fillPayload can look up the user's current data by it.
				identity = value.toString();
			}

			String macro = "%" + param.getRestApiParamName().toLowerCase() + "%";
			int index = url.indexOf(macro);
			if (index > -1) {
				if (inputObj.has(param.getName())) {
					url.replace(index, index + macro.length(),
							RestAPIUtil.encodeURL(getCustomizedValue(param, inputObj)));
				}
			} else {
				// Copies LicenseOperation into result so the O365_LICENSE_SERVICES case in
				// fillPayload can read it.
				if (inputObj.has("LicenseOperation")) {
					result.put("LicenseOperation", inputObj.get("LicenseOperation"));
				}
				if (param.getDataType() != ColumnDataType.DUMMY_DATA
						&& param.getDataType() != ColumnDataType.MULTI_SELECT_UI) {
					fillPayload(param, value, requestContent, identity, result, inputObj);
				}
			}
		}
		// API_NAME was set from restApi.getPathName() at the start of execution; this call sends
		// its body wrapped under a "request" key.
		if (result.has("API_NAME")
				&& result.getString("API_NAME").equalsIgnoreCase("SHAREPOINT_SITE_CREATION")) {
			JsonObject resultObj = new JsonObject();
			resultObj.add("request", requestContent);
			return resultObj;
		}
		return requestContent;
	}

	/**
	 * On success, output values are copied into the input record and result before the status is
	 * set; on error only the status and message are written.
	 */
	public void updateResult(JSONObject result, Object msg, Boolean isError, JSONObject inputObj) throws Exception {

		if (!isError) {
			fillInputObjWithOutput(result, inputObj);
		}

		updateResult(result, msg, isError ? TaskStatus.FAILURE : TaskStatus.SUCCESS, TaskStatus.MessageType.STRING.getMessageType());
	}

	/**
	 * For each output parameter, reads the response key (first letter lowercased except for the
	 * three SharePoint native APIs) from result and stores its value under the parameter's own
	 * name in both inputObj and result.
	 */
	private void fillInputObjWithOutput(JSONObject result, JSONObject inputObj) throws Exception {
		for (Parameter param : getParameterList()) {
			String restApiParamName = param.getRestApiParamName();
			if (!(restApi.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API_1")
					|| restApi.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API")
					|| restApi.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API_MERGE"))) {
				restApiParamName = Character.toLowerCase(restApiParamName.charAt(0)) + restApiParamName.substring(1);
			}
			if (param.isForOutput() && result.has(restApiParamName)) {
				inputObj.put(param.getName(), result.get(restApiParamName));
				result.put(param.getName(), result.get(restApiParamName));
			}
		}
	}

	/**
	 * Writes one parameter into the body according to its data type. The three SharePoint native
	 * APIs keep the parameter name exactly as configured, and all other APIs lowercase its first
	 * letter.
	 */
	private void fillPayload(Parameter param, Object value, JsonObject requestContent, String identity,
			JSONObject result, JSONObject input) throws Exception {

		String restApiParamName = param.getRestApiParamName();
		if (!(restApi.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API_1")
				|| restApi.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API")
				|| restApi.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API_MERGE"))) {
			restApiParamName = Character.toLowerCase(restApiParamName.charAt(0)) + restApiParamName.substring(1);
		}

		switch (param.getDataType()) {
			case SP_USER_META_DATA:
				JsonObject adf = new JsonObject();
				adf.addProperty("type", "SP.User");
				requestContent.add(restApiParamName, adf);
				break;

			case SP_GROUP_META_DATA:
				JsonObject group = new JsonObject();
				group.addProperty("type", "SP.Group");
				requestContent.add(restApiParamName, group);
				break;

			// Folds ccRecipient and customizedMessageBody, already written by earlier parameters,
			// into one message object; for example ccRecipient "a@b" becomes ccRecipients
			// [{emailAddress:{address:"a@b"}}]. sendInvitationMessage is true only when at least
			// one of them was present.
			case SET_USER_MESSAGE_INFO:
				JsonObject invitedUserMessage = new JsonObject();
				boolean sendInvitationMessage = false;
				if (requestContent.has("ccRecipient") && !requestContent.get("ccRecipient").isJsonNull()) {
					JsonObject emailAddress = new JsonObject();
					emailAddress.addProperty("address", requestContent.get("ccRecipient").getAsString());
					JsonArray ccRecipients = new JsonArray();
					JsonObject ccRecipient = new JsonObject();
					ccRecipient.add("emailAddress", emailAddress);
					ccRecipients.add(ccRecipient);
					invitedUserMessage.add("ccRecipients", ccRecipients);
					requestContent.remove("ccRecipient");
					sendInvitationMessage = true;
				}
				if (requestContent.has("customizedMessageBody") && !requestContent.get("customizedMessageBody").isJsonNull()) {
					invitedUserMessage.addProperty("customizedMessageBody", requestContent.get("customizedMessageBody").getAsString());
					requestContent.remove("customizedMessageBody");
					sendInvitationMessage = true;
				}
				requestContent.add(restApiParamName, invitedUserMessage);
				requestContent.addProperty("sendInvitationMessage", sendInvitationMessage);
				break;

			// Reuses a passwordProfile built earlier or starts a new one with
			// forceChangePasswordNextSignIn false; the plain value is also stored in result under
			// "Password".
			case PASSWORD:
				JsonObject pwdProfile;
				if (requestContent.has("passwordProfile")) {
					pwdProfile = requestContent.getAsJsonObject("passwordProfile");
				} else {
					pwdProfile = new JsonObject();
					pwdProfile.addProperty("forceChangePasswordNextSignIn", false);
				}
				result.put("Password", value);
				pwdProfile.addProperty(restApiParamName, value.toString());
				requestContent.add("passwordProfile", pwdProfile);
				break;

			case JSONArray:
				JsonArray arr = new JsonArray();
				// No trimming is done: "a, b" gives the entries "a" and " b".
				for (String s : value.toString().split(",")) {
					arr.add(s);
				}
				requestContent.add(restApiParamName, arr);
				break;

			case JsonObject:
				// The value must already be a Gson object; it is merged with any object already in
				// the body under the same name.
				JsonObject valueObj = (JsonObject) value;
				JsonObject obj = requestContent.has(restApiParamName)
						? JSONUtil.mergeJsonObjects(requestContent.getAsJsonObject(restApiParamName), valueObj)
						: valueObj;
				requestContent.add(restApiParamName, obj);
				break;

			case JsonArray:
				// The value must already be a Gson array; it is merged with any array already in
				// the body.
				JsonArray valueArr = (JsonArray) value;
				JsonArray jsonArray = requestContent.has(restApiParamName)
						? JSONUtil.mergeJsonArrays(requestContent.getAsJsonArray(restApiParamName), valueArr)
						: valueArr;
				requestContent.add(restApiParamName, jsonArray);
				break;

			// Starts from passwordPolicies already in the body, or "None"; when it is "None" and
			// an identity is known, the user's current value is fetched. False adds
			// DisableStrongPassword and true removes it, so "DisablePasswordExpiration" with false
			// becomes "DisablePasswordExpiration,DisableStrongPassword", and
			// "DisableStrongPassword" with true becomes "" and then "None".
			case PWD_POLICY_STRONG_PWD:
				JsonElement policiesElement = requestContent.get("passwordPolicies");
				String val = (policiesElement != null && policiesElement != JsonNull.INSTANCE)
						? policiesElement.getAsString() : "None";
				if ("None".equals(val) && identity != null) {
					JsonElement existingData = (JsonElement) MSRestAPIHandler.getExistingDataForUser(identity,
							getAccountId(), restApi.getEndpoint(), "passwordPolicies");
					val = (existingData != null && existingData != JsonNull.INSTANCE)
							? existingData.getAsString() : val;
				}
				if (!Boolean.valueOf(value.toString())) {
					val = "None".equals(val) ? "DisableStrongPassword"
							: val.contains("DisableStrongPassword") ? val : val + "," + "DisableStrongPassword";
				} else {
					val = "DisableStrongPassword".equals(val) ? ""
							: val.replace("DisableStrongPassword,", "").replace(",DisableStrongPassword", "");
				}
				val = "".equals(val) ? "None" : val;
				requestContent.addProperty("passwordPolicies", val);
				break;

			// Same lookup as above. True adds DisablePasswordExpiration, and false strips it
			// together with the commas next to it, so
			// "DisableStrongPassword,DisablePasswordExpiration" becomes "DisableStrongPassword".
			case PWD_POLICY_EXPIRY:
				policiesElement = requestContent.get("passwordPolicies");
				val = (policiesElement != null && policiesElement != JsonNull.INSTANCE)
						? policiesElement.getAsString() : "None";
				if ("None".equals(val) && identity != null) {
					JsonElement existingData = (JsonElement) MSRestAPIHandler.getExistingDataForUser(identity,
							getAccountId(), restApi.getEndpoint(), "passwordPolicies");
					val = (existingData != null && existingData != JsonNull.INSTANCE)
							? existingData.getAsString() : val;
				}
				if (Boolean.parseBoolean(value.toString())) {
					val = "None".equals(val) ? "DisablePasswordExpiration"
							: val.contains("DisablePasswordExpiration") ? val
									: val + "," + "DisablePasswordExpiration";
				} else {
					val = val.replaceAll("(,)*DisablePasswordExpiration(,)*", "");
				}
				val = "".equals(val) ? "None" : val;
				requestContent.addProperty("passwordPolicies", val);
				break;

			case O365_LICENSE_SERVICES:
				
				// The value is a JSON array of licenses with SKU_ID, ALL_PLANS_IDS and
				// SELECTED_PLANS_IDS. The user's assignedLicenses are fetched and turned into
				// addLicenses and removeLicenses according to the sub-operation type.
				JsonArray addLicenses = new JsonArray();
				JsonArray removeLicenses = new JsonArray();
				JsonArray unAvailableLicenses = new JsonArray();
				JsonArray existingLicenses = (JsonArray) MSRestAPIHandler.getExistingDataForUser(identity,
						getAccountId(), restApi.getEndpoint(), "assignedLicenses");
				if (existingLicenses == null) {
					existingLicenses = new JsonArray();
				}
				JsonArray existingDisabledplans;
				int i = 0;
				int operationType = getSubOperationType();
				switch (Type.get(operationType)) {
					case ADD:
					case REMOVE:
					case MODIFY:
						// For ADD, REMOVE and MODIFY, each selected SKU becomes an add entry with
						// its disabled plans from getPlansToDisable.
						List<String> existingLicenseSkuIds=new ArrayList<>();
						
						for (int j = 0; j < existingLicenses.size(); j++) {
							existingLicenseSkuIds.add(existingLicenses.get(j).getAsJsonObject().get("skuId").getAsString());
						}
						JSONArray selectedLicenses = new JSONArray(value.toString());
						for (; i < selectedLicenses.length(); i++) {
							JSONObject selectedLicense = selectedLicenses.getJSONObject(i);
							JSONArray allPlans = selectedLicense.getJSONArray("ALL_PLANS_IDS");
							JSONArray selectedPlans = selectedLicense.getJSONArray("SELECTED_PLANS_IDS");
							String skuId = selectedLicense.optString("SKU_ID", null);

							existingDisabledplans = getExistingDisabledPlans(existingLicenses, skuId);

							JsonObject license = new JsonObject();
							license.addProperty("skuId", skuId);

							JsonArray plansToDisable = getPlansToDisable(selectedPlans, allPlans, existingDisabledplans,
									operationType);
							// Under "remove-selected", a SKU whose plans would all be disabled is
							// removed instead: it goes to removeLicenses when the user holds it
							// and to unAvailableLicenses when the user does not.
							if (plansToDisable.size() == allPlans.length() && result.has("LicenseOperation")
									&& result.get("LicenseOperation").equals("remove-selected")) {
								if (existingLicenseSkuIds.contains(skuId)) {
									removeLicenses.add(skuId);
								} else {
									unAvailableLicenses.add(skuId);
								}
								continue;
							}
							license.add("disabledPlans", plansToDisable);
							addLicenses.add(license);
						}
						break;

					// CLEAR removes every license the user currently holds and ignores the value.
					case CLEAR:
						for (; i < existingLicenses.size(); i++) {
							removeLicenses.add(existingLicenses.get(i).getAsJsonObject().get("skuId"));
						}
						break;

					// REPLACE adds every selected SKU and removes each held SKU that is not in the
					// selection.
					case REPLACE:
						selectedLicenses = new JSONArray(value.toString());
						for (; i < selectedLicenses.length(); i++) {
							JSONObject selectedLicense = selectedLicenses.getJSONObject(i);
							JSONArray allPlans = selectedLicense.getJSONArray("ALL_PLANS_IDS"),
									selectedPlans = selectedLicense.getJSONArray("SELECTED_PLANS_IDS");
							String skuId = selectedLicense.optString("SKU_ID", null);

							existingDisabledplans = getExistingDisabledPlans(existingLicenses, skuId);

							JsonObject license = new JsonObject();
							license.addProperty("skuId", skuId);
							license.add("disabledPlans",
									getPlansToDisable(selectedPlans, allPlans, existingDisabledplans, operationType));

							addLicenses.add(license);
						}

						List<String> selectedSkus = new ArrayList<>();
						for (i = 0; i < selectedLicenses.length(); i++) {
							selectedSkus.add(selectedLicenses.getJSONObject(i).optString("SKU_ID", null));
						}

						for (i = 0; i < existingLicenses.size(); i++) {
							String skuId = existingLicenses.get(i).getAsJsonObject().get("skuId").getAsString();
							if (!selectedSkus.contains(skuId)) {
								removeLicenses.add(skuId);
							}
						}

						break;
				}

				requestContent.add("addLicenses", addLicenses);
				requestContent.add("removeLicenses", removeLicenses);
				
				// Builds a summary: an added SKU counts as newly added when the user does not hold
				// it yet and the operation is not "remove-selected"; otherwise it counts as
				// modified. The summary is stored in result as a JSON string.
				JSONArray newlyAddedLicenseSkuIds = new JSONArray();
				JSONArray modifiedLicenseSkuIds = new JSONArray();
				List<String> existingLicenseSkuIds=new ArrayList<>();
				boolean hasLicenseOperation = result.has("LicenseOperation");
				boolean isNotRemoveSelected=hasLicenseOperation && !result.get("LicenseOperation").toString().equalsIgnoreCase("remove-selected");
				for (int i1 = 0; i1 < existingLicenses.size(); i1++) {
					existingLicenseSkuIds.add(existingLicenses.get(i1).getAsJsonObject().get("skuId").getAsString());
				}
		        
				for (int i2 = 0; i2 < addLicenses.size(); i2++) {
				    String skuId = addLicenses.get(i2).getAsJsonObject().get("skuId").getAsString();
			        if(!existingLicenseSkuIds.contains(skuId) && (!hasLicenseOperation || isNotRemoveSelected)) {
			        	newlyAddedLicenseSkuIds.put(skuId);
			        }
			        else {
			        	modifiedLicenseSkuIds.put(skuId);
			        }
				}
				
				JSONObject licenseModifications = new JSONObject();
				licenseModifications.put("NewlyAddedLicenses", newlyAddedLicenseSkuIds);
				licenseModifications.put("ModifiedLicenses", modifiedLicenseSkuIds);
				licenseModifications.put("RemovedLicenses", new JSONArray(removeLicenses.toString()));
				licenseModifications.put("unAvailableLicenses", new JSONArray(unAvailableLicenses.toString()));
				licenseModifications.put("isSkuId", true);
				result.put("LicenseModifications",licenseModifications.toString());

				// The license restriction and limit check runs only when new SKUs are assigned;
				// its errors set HAS_ERROR, which stops the request in
				// executeOperationWithOutValidation.
				if (newlyAddedLicenseSkuIds.length() > 0) {
					JSONArray errors = OperationImpl.validateLicenseRestrictionAndLimit(this.getInputProperties());
					if (errors.length() > 0) {
						result.put("HAS_ERROR", true);
						result.put("ERROR_MSG", errors.toString());
					}
				}
				break;

			case BOOLEAN:
				// Boolean.valueOf accepts "true" in any case; any other text becomes false.
				requestContent.addProperty(restApiParamName, Boolean.valueOf(value.toString()));
				break;

			case DOMAIN:
			case MANAGED_DOMAINS:
				JsonElement upnElement = (JsonElement) MSRestAPIHandler.getExistingDataForUser(identity, getAccountId(),
						restApi.getEndpoint(), "userPrincipalName");
				String oldUpn = upnElement != null ? upnElement.getAsString() : identity;
				String newUpn = oldUpn.substring(0, oldUpn.indexOf('@') + 1) + value;
				requestContent.addProperty(restApiParamName, newUpn);
				result.put("newUserPrincipalName", newUpn);
				break;

			case USER_GRAPH_OBJECT_COLLECTION:
				// Each comma-separated user becomes a Graph user URL built by getUserGraphObject.
				JsonArray arr1 = new JsonArray();
				for (String s : value.toString().split(",")) {
					arr1.add(getUserGraphObject(getAccountId(), s));
				}
				requestContent.add(restApiParamName, arr1);
				break;

			case MACRO_STRING:
				// Macros in the text are replaced using values from the input record.
				requestContent.addProperty(restApiParamName,
						PowerShellUtil.getMacrosReplaced((String) value, input));
				break;
			case DUMMY_DATA:
				break;
			case BIGINT:
				// The value must already be a Number; it is sent as a JSON number, not as a
				// string.
				requestContent.addProperty(restApiParamName, (Number) value);
				break;
			default:
				requestContent.addProperty(restApiParamName, value.toString());
		}
	}

	/**
	 * Returns the disabledPlans array of the held license with the same SKU itself, so changes
	 * made by getPlansToDisable apply to that array; when the SKU is not held, it returns a new
	 * empty array.
	 */
	private JsonArray getExistingDisabledPlans(JsonArray existingLicenses, String skuId) {
		for (int i = 0; i < existingLicenses.size(); i++) {
			JsonObject existingLicense = existingLicenses.get(i).getAsJsonObject();
			if (existingLicense.get("skuId").getAsString().equals(skuId)) {
				return existingLicense.getAsJsonArray("disabledPlans");
			}
		}
		return new JsonArray();
	}

	/**
	 * For MODIFY, REPLACE, or ADD on a SKU with nothing disabled yet, the result is all plans
	 * minus the selected ones: all [p1,p2,p3] with selected [p1] gives [p2,p3]. Otherwise the
	 * existing disabled list is changed in place: ADD enables the selected plans by removing them,
	 * and other types disable them by adding any that are missing, so existing [p2] with REMOVE of
	 * [p1] gives [p2,p1].
	 */
	private JsonArray getPlansToDisable(JSONArray selectedPlans, JSONArray allPlans, JsonArray existingDisabledplans,
			int operationType) {
		JsonParser parser = new JsonParser();
		JsonArray plansToDisable;
		Type type = Type.get(operationType);
		if (type == Type.MODIFY || type == Type.REPLACE
				|| (existingDisabledplans.size() == 0 && type == Type.ADD)) {
			plansToDisable = new JsonArray();
			for (int i = 0; i < allPlans.length(); i++) {
				Object plan = allPlans.opt(i);
				if (!com.calvodex.ads.fw.util.JSONUtil.hasObject(selectedPlans, plan)) {
					plansToDisable.add(parser.parse(plan.toString()));
				}
			}
			return plansToDisable;
		}

		plansToDisable = existingDisabledplans;
		for (int i = 0; i < selectedPlans.length(); i++) {
			if (type == Type.ADD) {
				plansToDisable.remove(parser.parse(selectedPlans.optString(i)));
				continue;
			}

			JsonElement planElement = parser.parse(selectedPlans.optString(i));
			if (!plansToDisable.contains(planElement)) {
				plansToDisable.add(planElement);
			}
		}
		return plansToDisable;
	}

	/**
	 * After an execution, the payload of this request has any passwordProfile password masked.
	 */
	public RestAPIRequest getRestApi() {
		return restApi;
	}

	public static String getUserGraphObject(Long accId, String userObject) throws UnsupportedEncodingException {
		JSONObject accountDetails = Office365Handler.getAccountsCache(accId);
		Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT", null));
		String endponit = environment.msGraph();
		userObject = URLEncoder.encode(userObject, "UTF-8");
		return endponit + "v1.0/users/" + userObject;
	}

	@Override
	public boolean isNull(Object value) {
		// Treats JSONObject.NULL the same as a Java null.
		return value == null || JSONObject.NULL.equals(value);
	}

	/**
	 * Replaces the URL template used by the next execution.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
