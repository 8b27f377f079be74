/*
 * Runs one management operation as an ordered chain of sub-operation executors against a single
 * task input and folds their outcomes into one status JSON. executeOperation drives the chain: for
 * each executor it sets the input, runs a license pre-check through validateForOperationExecution
 * and validateLicenseRestrictionAndLimit, then runs the executor and merges its result into a
 * shared result object. After a successful step, updateAppliedAttributesToResult records which
 * inputs were applied and rewrites license messages. A missing target object can stop the chain
 * and flag the task for rescheduling when the delay flag is on. The name, category and delay flag
 * are read during execution, so they are expected to be set through the setters first.
 */
package com.calvodex.o365.server.management.task.operation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Optional;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OperationImpl implements OperationInterface{

    private Long operationId;
    private String operationTitle;
    private String operationName;
    private String operationCategory;
    private boolean breakOnFailure;
    private List<SubOperationInterface> executors;
    private Boolean delayOperation;
    /**
     * Operation names that get a pre-execution check; for any other name
     * validateForOperationExecution returns an object without HAS_ERROR, so the executor runs
     * unchecked.
     */
    private static List<String> operationsListTobeValidated = Arrays.asList("ASSIGN_LICENSE","MODIFY_LICENSE","REPLACE_ALL_LICENSE","USER_CREATION_WITH_LICENSE","USER_CREATION");


    /**
     * Starts with an empty executor list; breakOnFailure stays false and delayOperation stays null
     * until the setters are called.
     */
    public OperationImpl(Long operationId)
    {
        executors = new ArrayList<SubOperationInterface>();
        this.operationId = operationId;
    }

    @Override
    public Long getOperationId()
    {
        return operationId;
    }

    @Override
    public String getOperationTitle()
    {
        return operationTitle;
    }

    @Override
    public String getOperationName()
    {
        return operationName;
    }

    @Override
    public String getOperationCategory()
    {
        return operationCategory;
    }

    @Override
    public boolean breakOnFailure()
    {
        return breakOnFailure;
    }

    @Override
    public void setOperationTitle(String operationTitle)
    {
        this.operationTitle = operationTitle;
    }

    @Override
    public void setOperationName(String operationName)
    {
        this.operationName = operationName;
    }

    @Override
    public void setOperationCategory(String operationCategory)
    {
        this.operationCategory = operationCategory;
    }

    @Override
    public void setBreakOnFailure(boolean breakOnFailure)
    {
        this.breakOnFailure = breakOnFailure;
    }

    /***
     * Executes all the sub operations
     * @param inputObj - taskinput(row)
     * @return result of the operation as JsonObject, or null if no sub operation reported a status. The keys are
     * {"STATUS":{
     *     "OPERATION_TITLE":"Operation title",
     *     "STATUS":[{
     *                  "SUB_OPERATION_TITLE":"User creation",
     *                  "STATUS_TYPE":1,
     *                  "MESSAGE":"success message"
     *     }, {
     *                  "SUB_OPERATION_TITLE":"License assignment.",
     *                  "STATUS_TYPE":2,
     *              "MESSAGE":"failed message"
     *              }
     *   ]}
     *   "STATUS_LEVEL":"Status Of the operation";
     *   "SCHEDULE_TASK":true
     *   "IS_DELEGATION_ERROR":false
     *   "IS_STOPPING_DELEGATION_ERROR":false
     *   "ATTRIBUTES":List<String> Attributes modified
     * }
     */
    @Override
   public JSONObject executeOperation(JSONObject inputObj)
    {
        // Shared across all executors: each executor's result, minus the keys removed below, is
        // merged into it, and the aggregate keys are written over it at the end.
        JSONObject result = new JSONObject();
        // Declared outside the loop so the catch blocks and the delegation check at the loop's end
        // can read what the current executor left in it; it is replaced with a fresh object at the
        // start of each try.
        JSONObject executionResult = null;
        JSONObject operationStatus;
        operationStatus = new JSONObject();
        JSONArray executionStatusArray = new JSONArray();
        // Raw list collecting the attribute names reported by every executor, including those
        // attached to recorded rule-validation failures.
        List attributesModified = new ArrayList<>();        //E.g ["FIRST_NAME"]
        // Overwritten by each executor whose result is evaluated; because a true value breaks the
        // loop, true at the end means the chain stopped on that executor for rescheduling.
        boolean schedule = false;
        boolean delegationError = false, stoppingDelegationError = false;

        operationStatus.put("OPERATION_TITLE", getOperationTitle());
        Level level;
        // One entry per recorded sub-operation outcome; TaskStatus.getTaskStatus turns it into the
        // operation-level STATUS_LEVEL.
        List<TaskStatus> statusList = new ArrayList<TaskStatus>();
        for (int i = 0; i < getExecutors().size(); i++) {
            SubOperationInterface executor = getExecutors().get(i);
            // Input properties are set before the pre-check and before execution, so the executor
            // has its context even when the pre-check rejects it.
            executor.setInputProperties(inputObj);
            try {
                executionResult = new JSONObject();
                JSONObject preValidationResult = validateForOperationExecution(executor, inputObj);
                // A failed pre-check records a FAILURE with the check's ERROR_MSG and never calls
                // the executor; the chain stops only if this executor breaks on failure.
                if(!preValidationResult.optBoolean("HAS_ERROR", false)){
                    executionResult = executor.executeOperation(inputObj.getJSONObject("INPUT_ROW"), executionResult);
                }
                else{
                    statusList.add(TaskStatus.FAILURE);
                    executionStatusArray.put(new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType()).put("MESSAGE", preValidationResult.getString("ERROR_MSG")));
                    if (executor.isBreakOnFailure()) {
                        break;
                    }
                    continue;
                }
                // A skipped sub-operation records nothing: no status, no attributes, no schedule
                // decision, and its delegation flag is not collected because continue passes over
                // the end of the loop.
                if(executionResult.optBoolean("OPERATION_SKIPPED", false))
                {
                    continue;
                }
                // STATUS, ATTRIBUTES and FQID are removed before the merge so they stay out of the
                // shared result; STATUS_LEVEL is only read, so it is merged and later overwritten
                // by the aggregated level.
                JSONObject executionResultStatus1 = (JSONObject) executionResult.remove("STATUS");
                TaskStatus status = (TaskStatus) executionResult.get("STATUS_LEVEL");
                statusList.add(status);
                attributesModified.addAll((List) executionResult.remove("ATTRIBUTES"));
                String fqid = (String)executionResult.remove("FQID");

                JSONUtil.mergeJSON(executionResult, result, false);

                String msg = executionResultStatus1.optString("MESSAGE_KEY", null);
                // True when the message key or ORIGINAL_MESSAGE equals one of the not-found keys,
                // or the FQID names a not-found exception type; for example an FQID containing
                // ManagementObjectNotFoundException gives true even when the message key is null.
                boolean isObjectNotFound = "o365.rest_api.exception.object_not_found".equalsIgnoreCase(msg) || "o365.rest_api.exception.object_not_found".equalsIgnoreCase(executionResult.optString("ORIGINAL_MESSAGE")) || "o365.native.exception.user_object_not_found".equalsIgnoreCase(msg) || "o365.native.exception.usr_not_found".equalsIgnoreCase(msg) || (fqid != null && (fqid.contains("ManagementObjectNotFoundException") || fqid.contains("ADNoSuchObjectException"))) || (msg != null && msg.toLowerCase().contains("o365.native.exception.user_object_not_found")) || "o365.rest_api.exception.sp_user_not_found".equalsIgnoreCase(msg);
                // Rescheduling happens only when the delay flag is set and the target object was
                // not found; a failure of any other kind never schedules.
                schedule = isDelayOperation() && isObjectNotFound;
                if(schedule)
                {
                    executionResultStatus1.put("IS_DELAYED_TASK", schedule);
                }

                // Only the first matching branch rewrites the message: a scheduled mailbox
                // operation gets the delay message, and the contact and group branches apply only
                // when that first branch does not.
                if(schedule && operationCategory.equals("MAILBOX")) {
                    executionResultStatus1.put("MESSAGE", "o365.mgmt.error_msg.error.delay_operation.mailbox_license");
                }
                else if(isObjectNotFound && operationName.equalsIgnoreCase("CONTACTS_CREATION")) {
                    executionResultStatus1.put("MESSAGE", "o365.mgmt.error_msg.error.contact_creation.object_not_found");
                }
                else if(isObjectNotFound && (operationName.equalsIgnoreCase("ADD_DISTRIBUTION_GROUP_MEMBER") || operationName.equalsIgnoreCase("ADD_OFFICE_365_GRP_MEMBERS") || operationName.equalsIgnoreCase("REST_API_ADD_OFFICE_365_GRP_MEMBERS_CSV")) && executionResultStatus1.optInt("STATUS_TYPE", -1) == TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType())
                {
                    JSONArray messageArray = executionResultStatus1.getJSONArray("MESSAGE");
                    for(int messageIndex = 0; messageIndex<messageArray.length(); messageIndex++)
                    {
                        JSONArray message = messageArray.getJSONArray(messageIndex);
                        message.put(1, "o365.mgmt.error_msg.error.group_member_unavailable_for_addition");
                    }

                }

                // Applied inputs are recorded only when the executor did not report HAS_ERROR as
                // true; a missing key counts as no error.
                if (!executionResult.has("HAS_ERROR") || !executionResult.getBoolean("HAS_ERROR")) {
                    updateAppliedAttributesToResult(executor, inputObj, result, executionResultStatus1);
                }
                executionStatusArray.put(executionResultStatus1);

                // The chain stops after a scheduled step, or after a FAILURE from an executor
                // marked to break on failure; other failures let the next executor run.
                if (schedule || (executor.isBreakOnFailure() && TaskStatus.FAILURE.equals(status))) {
                    break;
                }
            } catch(SubOperationImpl.TaskRuleValidationException e) {
                level = Level.FINE;
                // A rule-validation failure is normally ignored and logged at FINE. It is recorded
                // as a failure when the exception says to consider it, or when the operation
                // breaks on failure and either this executor breaks on failure or it is the last
                // executor with nothing recorded yet. Example: with three executors and the first
                // two skipped, a rule failure on the third is recorded, so the operation does not
                // return null.
                if(e.consider() || (breakOnFailure() && (executor.isBreakOnFailure() || (executionStatusArray.length()==0 && i == getExecutors().size()-1)))) {
                    level = Level.SEVERE;
                    JSONObject subOperationStatus = new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.RULE_VALIDATION.getMessageType()).put("MESSAGE", e.getMessage());
                    // Attributes the executor had already placed in its result are attached to
                    // this failure status and counted in the operation's attribute list.
                    if(executionResult.has("ATTRIBUTES")){
                        List attributes = (List) executionResult.remove("ATTRIBUTES");
                        subOperationStatus.put("ATTRIBUTES",attributes);
                        attributesModified.addAll(attributes);
                    }
                    executionStatusArray.put(subOperationStatus);
                    statusList.add(TaskStatus.FAILURE);
                    // The flag is removed once read, so the same check at the end of the loop
                    // finds nothing and the flag is not counted twice.
                    delegationError |= executionResult.has("IS_DELEGATION_ERROR") ? (boolean) executionResult.remove("IS_DELEGATION_ERROR") : false;
                    if(executor.isBreakOnFailure()){
                        break;
                    }
                }
                LOGGER.log(level, "OperationImpl -> executeOperation : Rule Validation Exception for subOperation id : " + executor.getSubOperationId() + " ; subOperation title : " + executor.getSubOperationTitle() + " ; " + executor.getAvailabilityRule() + " -> ", e);
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.INFO,"Non Delegated values found in input ", e);
                // With no usable exception message, the generic non-delegated key is wrapped in a
                // JSON array string so MESSAGE has the same shape as the other array-of-strings
                // messages.
                String msg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : new JSONArray().put("o365.mgmt.error_msg.error.non_delegated_values_found").toString();
                executionStatusArray.put(new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType()).put("MESSAGE", msg));
                statusList.add(TaskStatus.FAILURE);
                // Marks the whole operation with a stopping delegation error; unlike the other
                // failure paths this one never breaks, so the remaining executors still run.
                stoppingDelegationError = true;
            } catch(Exception e) {
                // Any other exception fails the sub operation with the unexpected-error message, and
                // stops the operation when the sub operation breaks on failure.
                LOGGER.log(Level.SEVERE, "OperationImpl -> executeOperation : Exception -> ",e);
                executionStatusArray.put(new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType()).put("MESSAGE", new JSONArray().put("o365.common.msg.unexpected_error").toString()));
                statusList.add(TaskStatus.FAILURE);
                if (executor.isBreakOnFailure()) {
                    break;
                }
            }
            // Delegation errors are OR-ed across executors; once any executor sets the flag it
            // stays true for the operation.
            delegationError |= executionResult.has("IS_DELEGATION_ERROR") ? (boolean) executionResult.remove("IS_DELEGATION_ERROR") : false;
        }
        // Returns null when no executor recorded any status, for example when every sub-operation
        // was skipped.
        if(executionStatusArray.length() > 0){
            operationStatus.put("STATUS", executionStatusArray.length() > 0 ? executionStatusArray : null);
            result.put("STATUS", operationStatus);
            result.put("SCHEDULE_TASK", schedule);
            // These keys are written after all merges, so they replace any copies of STATUS_LEVEL
            // or IS_DELEGATION_ERROR merged in from executor results.
            result.put("STATUS_LEVEL", TaskStatus.getTaskStatus(statusList));
            result.put("IS_DELEGATION_ERROR", delegationError);
            result.put("IS_STOPPING_DELEGATION_ERROR", stoppingDelegationError);
            // The Object cast selects put(String, Object), so the raw List is stored rather than
            // being wrapped into a JSONArray by the Collection overload; callers cast it back to
            // List.
            result.put("ATTRIBUTES", (Object) attributesModified);
            return result;
        }
        return null;
    }

    /***
     * not used yet
     * @return null
     */
    @Override
    public JSONObject constructResult()
    {
        return null;
    }

    /***
     * list of sub operations
     * @return sub operations list(java)
     */
    @Override
    public List<SubOperationInterface> getExecutors()
    {
        return executors;
    }

    /***
     * adds the executor
     * @param executor - sub operation handler
     */
    @Override
    public void addExecutor(SubOperationInterface executor)
    {
        executors.add(executor);
    }

    @Override
    public void setDelayOperation(Boolean delayOperation)
    {
        this.delayOperation = delayOperation;
    }

    @Override
    public Boolean isDelayOperation()
    {
        return delayOperation;
    }

    /**
     * The third argument is the operation's shared result, not a single executor's result, so
     * APPLIED_INPUTS_ROW and APPLIED_INPUT_PARAMETERS build up across every successful executor.
     * Any exception is logged at INFO and swallowed. Because an existing APPLIED_INPUTS_ROW is
     * changed in place, entries written before the exception remain.
     */
    public void updateAppliedAttributesToResult(SubOperationInterface subOperationHandler, JSONObject inputObj, JSONObject executionResult, JSONObject executionResultStatus)
    {
        try {
            JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");
            JSONObject appliedInputsRow = executionResult.has("APPLIED_INPUTS_ROW") ? executionResult.getJSONObject("APPLIED_INPUTS_ROW") : new JSONObject();
            JSONArray messages = new JSONArray();
            // The original message is always the first element; license summaries are appended
            // after it, and MESSAGE is rewritten only if at least one summary was added.
            messages.put(executionResultStatus.optString("MESSAGE",""));
            boolean isStatusModified = false;
            List<Parameter> appliedInputParametersList = new ArrayList<Parameter>();
            if(executionResult.has("APPLIED_INPUT_PARAMETERS")){
                // Kept as a raw List, matching how the list is stored back below, so parameters
                // from earlier executors are kept.
                appliedInputParametersList.addAll((List)executionResult.get("APPLIED_INPUT_PARAMETERS"));
            }
            List<Parameter> parameterList = subOperationHandler.getParameterList();
            for (Parameter parameter : parameterList) {
                // Only parameters present in the input row and not marked for output count as
                // applied; a parameter listed by several executors is added once per executor.
                if (inputRow.has(parameter.getName()) && !parameter.isForOutput()) {
                    appliedInputsRow.put(parameter.getName(), inputRow.get(parameter.getName())); // only the inputs that are not from output
                    appliedInputParametersList.add(parameter);
                    if(parameter.getDataType().equals(ColumnDataType.O365_LICENSE_SERVICES)) {
                        // The executor leaves its license changes as a JSON string in the merged
                        // result; it is removed there and the parsed object moves into the applied
                        // inputs row.
                        JSONObject licenseModifications = new JSONObject((String) executionResult.remove("LicenseModifications"));
                        appliedInputsRow.put("LicenseModifications",licenseModifications);
                        JSONObject skuIdVsLicenseDetails = new JSONObject();
                        boolean isSkuId = licenseModifications.optBoolean("isSkuId");
                        // When the lists hold SKU ids, each id is mapped through this account's
                        // O365ServiceLicenseDetails rows to its OBJECT_ID before the display-name
                        // lookup; otherwise the list values go to that lookup directly.
                        if(isSkuId){
                            DataObject dObj = CommonUtil.getPersistenceLite().get("O365ServiceLicenseDetails", new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), Long.valueOf(inputObj.getLong("ACCOUNT_ID")), QueryConstants.EQUAL));
                            Iterator<Row> rows = dObj.getRows("O365ServiceLicenseDetails");
                            while (rows.hasNext()){
                                Row r = rows.next();
                                skuIdVsLicenseDetails.put(r.get("SKU_ID").toString(), DBUtil.rowToJson(r));
                            }
                        }

                        JSONObject licenseModificationsUI = new JSONObject();
                        // Each summary is built only for a non-empty list and when the string form
                        // of the merged STATUS_LEVEL is not FAILURE. For NewlyAddedLicenses ["A"]
                        // with display name "Name A", messages becomes ["original", [[["Name A"]],
                        // "o365.mgmt.message.license_operations.newly_added"]].
                        if(licenseModifications.has("NewlyAddedLicenses") && licenseModifications.getJSONArray("NewlyAddedLicenses").length() > 0 && !executionResult.optString("STATUS_LEVEL", "").toString().equalsIgnoreCase("FAILURE")) {
                            JSONArray licenses = licenseModifications.getJSONArray("NewlyAddedLicenses");
                            JSONArray licenseNames= new JSONArray();
                            for(int i=0;i<licenses.length();i++){
                                licenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId ? skuIdVsLicenseDetails.getJSONObject(licenses.getString(i)).getString("OBJECT_ID") : licenses.getString(i)));
                            }
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.newly_added", licenseNames);
                            messages.put(new JSONArray().put(new JSONArray().put(licenseNames)).put("o365.mgmt.message.license_operations.newly_added"));
                            isStatusModified = true;
                        }

                        if(licenseModifications.has("ModifiedLicenses") && licenseModifications.getJSONArray("ModifiedLicenses").length() > 0 && !executionResult.optString("STATUS_LEVEL", "").toString().equalsIgnoreCase("FAILURE")) {
                            JSONArray licenses = licenseModifications.getJSONArray("ModifiedLicenses");
                            JSONArray licenseNames= new JSONArray();
                            for(int i=0;i<licenses.length();i++){
                                licenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId ? skuIdVsLicenseDetails.getJSONObject(licenses.getString(i)).getString("OBJECT_ID") : licenses.getString(i)));
                            }
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.modified", licenseNames);
                            messages.put(new JSONArray().put(new JSONArray().put(licenseNames)).put("o365.mgmt.message.license_operations.modified"));
                            isStatusModified = true;
                        }

                        if(licenseModifications.has("RemovedLicenses") && licenseModifications.getJSONArray("RemovedLicenses").length() > 0 && !executionResult.optString("STATUS_LEVEL", "").toString().equalsIgnoreCase("FAILURE")) {
                            JSONArray licenses = licenseModifications.getJSONArray("RemovedLicenses");
                            // The removed-licenses branch requires an unAvailableLicenses array;
                            // without it getJSONArray throws, and the method ends through its
                            // catch.
                            JSONArray unAvailableLicenses = licenseModifications.getJSONArray("unAvailableLicenses");
                            JSONArray licenseNames= new JSONArray();
                            JSONArray notRemovedLicenseNames= new JSONArray();
                            for(int i=0;i<licenses.length();i++){
                                licenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId ? skuIdVsLicenseDetails.getJSONObject(licenses.getString(i)).getString("OBJECT_ID") : licenses.getString(i)));
                            }
                            for(int i=0;i<unAvailableLicenses.length();i++){
                                notRemovedLicenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId ? skuIdVsLicenseDetails.getJSONObject(unAvailableLicenses.getString(i)).getString("OBJECT_ID") : unAvailableLicenses.getString(i)));
                            }
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.removed", licenseNames);
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.not_removed", notRemovedLicenseNames);
                            messages.put(new JSONArray().put(new JSONArray().put(licenseNames)).put("o365.mgmt.message.license_operations.removed"));
                            // The not-removed entry goes into MESSAGE only when some licenses
                            // could not be removed, but the UI object always gets that key,
                            // possibly with an empty array.
                            if(!notRemovedLicenseNames.isEmpty()){
                                messages.put(new JSONArray().put(new JSONArray().put(notRemovedLicenseNames)).put("o365.mgmt.message.license_operations.not_removed"));
                            }
                            isStatusModified = true;
                        }
                        // LicenseModificationsUI maps each message key to its display names and is
                        // stored even when every list was empty or the status was FAILURE.
                        appliedInputsRow.put("LicenseModificationsUI", licenseModificationsUI);

                    }
                }
            }

            executionResult.put("APPLIED_INPUTS_ROW", appliedInputsRow);
            executionResult.put("APPLIED_INPUT_PARAMETERS", (Object) appliedInputParametersList);
            // A rewritten message is a JSON array string, so the status type changes to
            // array-of-strings to match.
            if(isStatusModified){
                executionResultStatus.put("MESSAGE", messages.toString());
                executionResultStatus.put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType());
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Returns an object with HAS_ERROR and, on error, ERROR_MSG as a JSON array string; for
     * operation names outside the checked list it returns an empty object. Any exception turns
     * into HAS_ERROR true with the unexpected-error key instead of being thrown.
     */
    public JSONObject validateForOperationExecution(SubOperationInterface subOperationHandler, JSONObject inputObj) throws Exception{
        JSONObject resultObj = new JSONObject();
        try {
            JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");
            String operationName = getOperationName();

            if(operationsListTobeValidated.contains(operationName)){
                List<Parameter> parameterList = subOperationHandler.getParameterList();
                boolean hasError = false;
                JSONArray errors = new JSONArray();

                //Parsing through each parameter & validate it
                for(Parameter parameter : parameterList){
                    // A parameter without a data type is treated as NCHAR because switching on a
                    // null enum would throw.
                    ColumnDataType dataType = Optional.fromNullable(parameter.getDataType()).or(ColumnDataType.NCHAR);
                    switch (dataType){
                        case O365_LICENSE_SERVICES:
                            List<String>  assignOperationsList = Arrays.asList("ASSIGN_LICENSE","MODIFY_LICENSE","REPLACE_ALL_LICENSE","USER_CREATION_WITH_LICENSE","USER_CREATION");
                            // The license check runs only when the license parameter is present in
                            // the input row and the executor is not the REST implementation,
                            // identified by its class name.
                            if(assignOperationsList.contains(operationName) && inputRow.has(parameter.getName()) && !subOperationHandler.getClass().getName().equalsIgnoreCase("com.calvodex.o365.server.management.task.operation.suboperation.restapi.RestImpl")) {
                                errors = validateLicenseRestrictionAndLimit(inputObj);
                                // hasError stays true once set, while errors is replaced by each
                                // matching parameter's check.
                                if(!hasError) {
                                    hasError = errors.length() > 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                resultObj.put("HAS_ERROR", hasError);
                if(hasError)
                    resultObj.put("ERROR_MSG",errors.toString());
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO,e.getMessage(),e);
            resultObj.put("HAS_ERROR", true);
            resultObj.put("ERROR_MSG",new JSONArray().put("o365.common.msg.unexpected_error").toString());
        }
        return resultObj;
    }

    /**
     * Checks every requested license against up to three scopes: the technician from USER_ID, the
     * domain taken from the input row, and the virtual tenant when one is found. Each error entry
     * has the shape [[names, scope name if any], localized message]. All limit-reached entries
     * come before all not-delegated entries, and within each group the technician comes first,
     * then the domain, then the virtual tenant.
     */
    public static JSONArray validateLicenseRestrictionAndLimit(JSONObject inputObj) throws Exception
    {
        boolean hasError = false;
        JSONArray errors =new JSONArray();
        // Messages and license display names are localized with the requesting user's resource
        // bundle.
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(Long.valueOf(inputObj.optLong("USER_ID")));
        List<String> userCreationTasks = Arrays.asList(new String[]{"USER_CREATION_WITH_LICENSE","USER_CREATION_WITHOUT_LICENSE","SINGLE_USER_CREATION","USER_CREATION_CSV"});
        JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");
        String domainName = TaskUtils.getDomainNameFromInputRow(inputRow, inputObj.getLong("ACCOUNT_ID"));
        // The boolean tells the lookup whether TASK_NAME is a user-creation task.
        JSONObject vTenant = TaskUtils.getVTenantForTaskInput(inputObj, userCreationTasks.contains(inputObj.optString("TASK_NAME", null)));
        List<String> licenseList = new ArrayList<String>();
        // Licenses is a JSON array string of objects, and each object's LICENSE_NAME is checked.
        JSONArray licenses = new JSONArray(inputRow.getString("Licenses"));
        for(int i=0; i < licenses.length(); i++){
            licenseList.add(licenses.getJSONObject(i).getString("LICENSE_NAME"));
        }
        JSONObject allowedLicenseDetailsForUser = TechnicianUserHandler.getAllowedLicenseDetails(Long.valueOf(inputObj.getLong("USER_ID")), null, null, Long.valueOf(inputObj.getLong("ACCOUNT_ID")));
        JSONObject allowedLicenseDetailsForDomain = TechnicianUserHandler.getAllowedLicenseDetails(null, domainName, null, Long.valueOf(inputObj.getLong("ACCOUNT_ID")));
        // Starts empty, so with no virtual tenant that scope adds no check.
        JSONObject allowedLicenseDetailsForVT = new JSONObject();
        if(vTenant != null) {
            allowedLicenseDetailsForVT = TechnicianUserHandler.getAllowedLicenseDetails(null, null, Long.valueOf(vTenant.getLong("VIRTUAL_TENANT_ID")), Long.valueOf(inputObj.getLong("ACCOUNT_ID")));
        }
        JSONArray limitReachedLicensesForTechnician = new JSONArray();
        JSONArray licensesRestrictedForTechnician = new JSONArray();
        JSONArray limitReachedLicensesForDomain = new JSONArray();
        JSONArray licensesRestrictedForDomain = new JSONArray();
        JSONArray limitReachedLicensesForVT = new JSONArray();
        JSONArray licensesRestrictedForVT = new JSONArray();
        for(String licenseName : licenseList){
            // An empty allowed-license map means the scope sets no restriction. A non-empty map
            // rejects any license it does not list, and a listed license fails only when MAX_LIMIT
            // is not -1 and REMAINING_COUNT is below 1. For example MAX_LIMIT 5 with
            // REMAINING_COUNT 0 fails, while MAX_LIMIT -1 with REMAINING_COUNT 0 passes.
            if(allowedLicenseDetailsForUser.length() > 0) {
                if(allowedLicenseDetailsForUser.has(licenseName)) {
                    JSONObject licenseDetail = allowedLicenseDetailsForUser.getJSONObject(licenseName);
                    if((licenseDetail.getLong("MAX_LIMIT") != -1 && licenseDetail.getLong("REMAINING_COUNT") < 1))
                    {
                        hasError = true;
                        limitReachedLicensesForTechnician.put(rb.getString(DataHandler.getDispNameForAccountSKU(licenseName)));
                    }
                }
                else {
                    hasError = true;
                    licensesRestrictedForTechnician.put(rb.getString(DataHandler.getDispNameForAccountSKU(licenseName)));
                }
            }
            if(allowedLicenseDetailsForDomain.length() > 0) {
                if(allowedLicenseDetailsForDomain.has(licenseName)) {
                    JSONObject licenseDetail = allowedLicenseDetailsForDomain.getJSONObject(licenseName);
                    if((licenseDetail.getLong("MAX_LIMIT") != -1 && licenseDetail.getLong("REMAINING_COUNT") < 1))
                    {
                        hasError = true;
                        limitReachedLicensesForDomain.put(rb.getString(DataHandler.getDispNameForAccountSKU(licenseName)));
                    }
                }
                else {
                    hasError = true;
                    licensesRestrictedForDomain.put(rb.getString(DataHandler.getDispNameForAccountSKU(licenseName)));
                }
            }
            if(allowedLicenseDetailsForVT.length() > 0) {
                if(allowedLicenseDetailsForVT.has(licenseName)) {
                    JSONObject licenseDetail = allowedLicenseDetailsForVT.getJSONObject(licenseName);
                    if((licenseDetail.getLong("MAX_LIMIT") != -1 && licenseDetail.getLong("REMAINING_COUNT") < 1))
                    {
                        hasError = true;
                        limitReachedLicensesForVT.put(rb.getString(DataHandler.getDispNameForAccountSKU(licenseName)));
                    }
                }
                else {
                    hasError = true;
                    licensesRestrictedForVT.put(rb.getString(DataHandler.getDispNameForAccountSKU(licenseName)));
                }
            }
        }
        if(hasError) {
            if(limitReachedLicensesForTechnician.length() > 0)
                errors.put(new JSONArray().put(new JSONArray().put(limitReachedLicensesForTechnician)).put(rb.getString("o365.mgmt.error_msg.license_count_restriction.technician_max_reached_for_licenses")));
            // Domain and virtual-tenant entries add the scope's name as the second element of the
            // inner array, next to the license names.
            if(limitReachedLicensesForDomain.length() > 0)
                errors.put(new JSONArray().put(new JSONArray().put(limitReachedLicensesForDomain).put(domainName)).put(rb.getString("o365.mgmt.error_msg.license_count_restriction.domain_max_reached_for_licenses")));
            if(limitReachedLicensesForVT.length() > 0)
                errors.put(new JSONArray().put(new JSONArray().put(limitReachedLicensesForVT).put(vTenant.getString("VIRTUAL_TENANT_NAME"))).put(rb.getString("o365.mgmt.error_msg.license_count_restriction.vt_max_reached_for_licenses")));
            if(licensesRestrictedForTechnician.length() > 0)
                errors.put(new JSONArray().put(new JSONArray().put(licensesRestrictedForTechnician)).put(rb.getString("o365.mgmt.error_msg.license_count_restriction.technician_license_not_delegated")));
            if(licensesRestrictedForDomain.length() > 0)
                errors.put(new JSONArray().put(new JSONArray().put(licensesRestrictedForDomain).put(domainName)).put(rb.getString("o365.mgmt.error_msg.license_count_restriction.domain_license_not_delegated")));
            if(licensesRestrictedForVT.length() > 0)
                errors.put(new JSONArray().put(new JSONArray().put(licensesRestrictedForVT).put(vTenant.getString("VIRTUAL_TENANT_NAME"))).put(rb.getString("o365.mgmt.error_msg.license_count_restriction.vt_license_not_delegated")));
        }
        return errors;
    }


}
