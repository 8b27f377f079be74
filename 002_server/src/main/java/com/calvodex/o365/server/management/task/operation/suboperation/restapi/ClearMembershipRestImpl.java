/*
 * Clears a directory object's memberships through the REST API. It first fetches what the object
 * belongs to, or which teams a user joined, then keeps only the kind of membership being cleared.
 * It runs the inherited operation once per kept group, with that group's id under "Group". Each
 * outcome becomes a [display name, message] pair, and all statuses are merged into one task
 * status.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClearMembershipRestImpl extends RestImpl {

    public ClearMembershipRestImpl(Long executionID, RestAPIRequest restApi, String h_operation) {
        super(executionID, restApi, h_operation);
    }

    @Override
    public JSONObject executeOperation(JSONObject indObj, JSONObject result) throws Exception {
        Object message = null;
        TaskStatus.MessageType messageType = TaskStatus.MessageType.ARRAY_OF_OBJECTS;
        TaskStatus taskStatus;
        JsonArray objects = null;

        boolean clearO365Group = indObj.optBoolean("ClearO365GrpMem");
        boolean clearO365Team = indObj.optBoolean("ClearO365TeamMem");
        List<Parameter> parameters = getParameterList();

        // Only the first identity parameter present in the request triggers the lookup; once
        // objects is set, the condition stays false for the rest of the loop.
        for (Parameter parameter : parameters) {
            String parameterName = parameter.getName();
            // Group is marked as not ignored because each per-group call below fills "Group" in
            // indObj.
            if (parameter.getName().equalsIgnoreCase("Group")) {
                parameter.setIgnored(false);
            }
            if (parameter.isIdentity() && indObj.has(parameterName) && objects == null) {
                try {
                    String resourceType;
                    String operation;
                    String objectId = indObj.optString(parameterName, null);
                    String groupType = indObj.optString("Type");

                    // Team clearing and user-like types query users; otherwise an empty Type means
                    // a device and any other Type a group. For example, Type "Guest" with
                    // ClearSecGrpMem gives users/memberOf, and Type "" gives devices/memberOf.
                    if (clearO365Team || (groupType.equals("User") || groupType.equals("Guest") || groupType.equals("Member"))) {
                        resourceType = "users";
                    } else {
                        resourceType = groupType.isEmpty() ? "devices" : "groups";
                    }
                    operation = clearO365Team ? "joinedTeams" : "memberOf";
                    indObj.remove("UserType");
                    objects = (JsonArray) MSRestAPIHandler.getExistingRelationShip(objectId, getAccountId(), getRestApi().getEndpoint(), resourceType, operation);
                } catch (MSRestAPIException ex) {
                    // On a lookup failure the result names one requested clear flag, checked in
                    // the order O365 group, security group, then team, and the method returns
                    // before any group is touched.
                    List<String> attribsModified = new ArrayList<>();
                    String key = indObj.optBoolean("ClearO365GrpMem", false) ? "ClearO365GrpMem" : indObj.optBoolean("ClearSecGrpMem", false) ? "ClearSecGrpMem" : "ClearO365TeamMem";
                    attribsModified.add(key);
                    result.put("ATTRIBUTES", (Object) attribsModified);

                    updateResult(result, ex.getCustomMessage(), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
                    return result;
                }
            }
        }

        // The incoming result is replaced, so the first per-group call starts from an empty
        // object.
        result = new JSONObject();
        List<TaskStatus> statusList = new ArrayList<>();
        int size = objects == null ? 0 : objects.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                JsonObject jsonElement = objects.get(i).getAsJsonObject();
                JsonArray groupTypes = jsonElement.getAsJsonArray("groupTypes");

                // Teams, plain security groups, or unified groups when clearing O365 group membership
                if (clearO365Team || ((jsonElement.get("@odata.type").getAsString().contains("group") && ((!jsonElement.get("mailEnabled").getAsBoolean() && jsonElement.get("securityEnabled").getAsBoolean() && (jsonElement.getAsJsonArray("groupTypes").size() == 0)) || (clearO365Group && IntStream.range(0, groupTypes.size()).anyMatch(j -> groupTypes.get(j).getAsString().equalsIgnoreCase("Unified")) && jsonElement.get("mailEnabled").getAsBoolean()))))) {
                    // The array is created only when an object passes the filter, so a null
                    // message below means nothing matched.
                    if (message == null) {
                        message = new JSONArray();
                    }
                    String id = jsonElement.get("id").getAsString();
                    JSONArray err = new JSONArray();
                    // indObj is shared by every iteration, so "Group" is overwritten with each id
                    // before the inherited call.
                    indObj.put("Group", id);
                    result = super.executeOperation(indObj, result);
                    statusList.add((TaskStatus) result.get("STATUS_LEVEL"));
                    err.put(jsonElement.get("displayName").getAsString());
                    err.put(result.getJSONObject("STATUS").get("MESSAGE"));
                    ((JSONArray) message).put(err);
                }
            }
        }
        // Both halves reduce to the lookup returning a list in which nothing matched, an empty
        // list included, and that is reported as success.
        if ((message == null && size > 0) || (objects != null && message == null)) {
            validate(indObj, result);
            message = "o365.mgmt.common.success";
            messageType = TaskStatus.MessageType.STRING;
            statusList.add(TaskStatus.SUCCESS);
        }
        else if (objects == null) {
            validate(indObj, result);
            message = "o365.rest_api.exception.object_not_found";
            messageType = TaskStatus.MessageType.STRING;
            statusList.add(TaskStatus.FAILURE);
        }
        // Merges every per-group status, or the single success or failure added above, into the
        // final status.
        taskStatus = TaskStatus.getTaskStatus(statusList);
        updateResult(result, message, taskStatus, messageType.getMessageType());
        return result;
    }
}
