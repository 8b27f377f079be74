/*
 * Collects PowerShell-side errors under caller-chosen keys and turns them into JSON objects whose
 * message is a resource key, an edited slice of the raw text, or the raw text itself. setErrorList
 * appends one Hashtable per error (severity, optional code, module, category, message) to the list
 * kept for a key in the shared errors table, creating the table and the list on first use.
 * getCriticalError, getSeverityLevel, getLastError and clearLastError read a key's list: they scan
 * it for a SEVERE entry, or read or remove index 0. getErrorMessage and getFirstErrorMessage copy
 * an entry's fields into a JSONObject and pass its message, category and error code through
 * getCustomErrorMsg, a first-match chain of substring tests that picks the message to show.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.admin.ProductHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Carries the error table as exception state, so code that catches it can read errors per key; the
 * readers below return null, false or an empty list while the table is still null, rather than
 * throwing.
 */
public class NativeException extends Exception{
    /**
     * Shared by every instance; only getErrorMessage and getFirstErrorMessage write to it, at
     * INFO, when building a JSON message fails.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Raw-typed map from a key to an ArrayList of Hashtable entries, null until setErrorList or
     * setErrors runs; every reader casts the values to ArrayList<Hashtable> unchecked, so a table
     * handed in through setErrors must hold only such lists or reads fail with ClassCastException.
     */
    private Hashtable errors=null;

    
    /**
     * @return the errors
     */
    public Hashtable getErrors() {
        // Hands out the live table rather than a copy, so changes the caller makes show up in
        // every later read on this exception.
        return errors;
    }

    /**
     * @param errors the errors to set
     */
    public void setErrors(Hashtable errors) {
        // Replaces the whole table; passing null returns the object to the no-errors state, and
        // later setErrorList calls append into whatever table is set here.
        this.errors = errors;
    }
    
    public ArrayList<Hashtable> getErrorList(Object key)
    {
        ArrayList<Hashtable> errorList=new ArrayList<>();
        // An empty list comes back only when no table exists at all; with a table but no entry for
        // the key, Hashtable.get yields null and that null is returned, so callers must check for
        // both; a null key makes Hashtable.get throw NullPointerException.
        if(errors!=null)
        {
            // The stored list itself is returned, so adding or removing entries through it changes
            // what the other readers see.
            errorList=(ArrayList<Hashtable>)errors.get(key);
        }
        return errorList;
    }
    public Hashtable getCriticalError()
    {
        if(errors!=null){
            // A Hashtable enumerates keys in bucket order, not insertion order, so with several
            // keys the first key seen here is not necessarily the first one added.
            Enumeration e=errors.keys();
            if(e.hasMoreElements()){
                // Only that single key is searched; if its list has no SEVERE entry the result is
                // null even when another key holds one.
                return getCriticalError(e.nextElement());
            }
        }
        return null;
    }
    public Hashtable getCriticalError(Object key)
    {
        if(errors!=null){
            ArrayList<Hashtable> errorList=(ArrayList<Hashtable>)errors.get(key);
            if(errorList!=null){
                // Scans in insertion order and returns the first match, e.g. entries WARNING,
                // SEVERE, SEVERE yield the entry at index 1; null when no entry matches or the key
                // has no list.
                for(int i=0;i<errorList.size();i++){
                    Hashtable hash=errorList.get(i);
                    // Entries built by setErrorList always have a severity, because Hashtable.put
                    // refuses null values; the comparison is case-sensitive, so "severe" would not
                    // count.
                    if(hash.get("ERROR_SEVERITY").equals("SEVERE")){
                        return hash;
                    }
                }
            }            
        }
        return null;
    }
    public JSONObject getErrorMessage() {
        // Stays null when there is no table or when every list is null or empty; callers get null
        // rather than an empty object.
        JSONObject errorMessage=null;
        if(errors!=null){
            try {                
                Enumeration enumeration=errors.keys();
                while(enumeration.hasMoreElements())
                {
                    String key = (String)enumeration.nextElement();
                    ArrayList<Hashtable> list=(ArrayList<Hashtable>)errors.get(key);
                    if(list!=null&&!list.isEmpty()){
                        // A fresh object is created for every entry and overwrites the previous
                        // one, so the result describes only the last entry of the last non-empty
                        // key in enumeration order; with one key holding [e1, e2], only e2's
                        // fields are returned.
                        for(Hashtable hashtable:list){
                            errorMessage=new JSONObject();
                            // Message, category and code are cast to String for getCustomErrorMsg;
                            // a non-String value throws ClassCastException, which the catch below
                            // absorbs.
                            String category = (String) hashtable.get("CATEGORY");
                            String fqId = (String) hashtable.get("ERROR_CODE");
                            String msg = (String) hashtable.get("NATIVE_ERROR_MESSAGE");
                            // In org.json, put with a null value removes the key, so an entry
                            // without ERROR_CODE produces no ERROR_CODE field rather than an
                            // explicit null.
                            errorMessage.put("ERROR_SEVERITY", hashtable.get("ERROR_SEVERITY"));
                            errorMessage.put("ERROR_CODE",fqId);
                            errorMessage.put("MODULE_NAME",hashtable.get("MODULE_NAME"));
                            errorMessage.put("CATEGORY", category);
                            // The raw text is kept alongside the mapped message, so a caller can
                            // still show the original wording when NATIVE_ERROR_MESSAGE holds a
                            // resource key.
                            errorMessage.put("UNMODIFIED_ERROR_MSG", msg);
                            // getCustomErrorMsg lowercases all three arguments, so a null one,
                            // such as the missing ERROR_CODE of an entry stored without a code,
                            // throws NullPointerException; the catch then returns this partly
                            // filled object, holding severity, category, module and raw text but
                            // no NATIVE_ERROR_MESSAGE.
                            JSONObject errObj = getCustomErrorMsg(msg, category, fqId);
                            // optString with a null default gives null when the key is absent, and
                            // put then leaves the field out; opt returns the parameter array only
                            // when the range rule produced one.
                            errorMessage.put("NATIVE_ERROR_MESSAGE", errObj.optString("NATIVE_ERROR_MESSAGE", null));
                            errorMessage.put("NATIVE_ERROR_MESSAGE_PARAMS", errObj.opt("NATIVE_ERROR_MESSAGE_PARAMS"));
                        }
                    }
                }
            } catch (Exception ex) {
                // The exception is logged, not rethrown, and the loop is left at the failing
                // entry, so keys not yet enumerated are never turned into a message.
                logger.log(Level.INFO, ex.getMessage(),ex);
            }
        }
        return errorMessage;
    }
      public JSONObject getFirstErrorMessage() {
        // Null when there is no table or every list is null or empty.
        JSONObject errorMessage=null;
        if(errors!=null){
            try {                
                Enumeration enumeration=errors.keys();
                while(enumeration.hasMoreElements())
                {
                    String key = (String)enumeration.nextElement();
                    ArrayList<Hashtable> list=(ArrayList<Hashtable>)errors.get(key);
                    if(list!=null&&!list.isEmpty()){
                        // Only index 0, the oldest stored entry, is read for each key, but the
                        // loop still visits every key, so the result comes from the last non-empty
                        // key in enumeration order; with a single key it is that key's first
                        // recorded error.
                        Hashtable hashtable =list.get(0);
                            errorMessage=new JSONObject();
                            String category = (String) hashtable.get("CATEGORY");
                            String fqId = (String) hashtable.get("ERROR_CODE");
                            String msg = (String) hashtable.get("NATIVE_ERROR_MESSAGE");
                            errorMessage.put("ERROR_SEVERITY", hashtable.get("ERROR_SEVERITY"));
                            errorMessage.put("ERROR_CODE",fqId);
                            errorMessage.put("MODULE_NAME",hashtable.get("MODULE_NAME"));
                            errorMessage.put("CATEGORY", category);
                            errorMessage.put("UNMODIFIED_ERROR_MSG", msg);
                            // Same mapping as in getErrorMessage; a null category, code or message
                            // throws here, and the catch returns the object built so far without
                            // NATIVE_ERROR_MESSAGE.
                            JSONObject errObj = getCustomErrorMsg(msg, category, fqId);
                            errorMessage.put("NATIVE_ERROR_MESSAGE", errObj.optString("NATIVE_ERROR_MESSAGE", null));
                            errorMessage.put("NATIVE_ERROR_MESSAGE_PARAMS", errObj.opt("NATIVE_ERROR_MESSAGE_PARAMS"));
                        }
                    }
            } 
            catch(Exception ex) 
            {
                // Logged at INFO and swallowed, so the caller gets null or the partial object from
                // the failing iteration.
                logger.log(Level.INFO, ex.getMessage(),ex);
            }
        }
        return errorMessage;
    }
      
      public String getSeverityLevel(String key)
      {
          String s = null;
          if(errors != null)
          {
              // A null key makes Hashtable.get throw NullPointerException; a missing key or an
              // empty list leaves the result null.
              ArrayList<Hashtable> errorList=(ArrayList<Hashtable>)errors.get(key);
              if(errorList != null && !errorList.isEmpty())
              {
                  // Reports the severity of the oldest entry only, not the highest severity in the
                  // list.
                  Hashtable h = errorList.get(0);
                  s = (String)h.get("ERROR_SEVERITY");
              }
          }
          return s;
      }
    public void setErrorList(Object key,String errorSeverity,Object errorCode,Object moduleName,Object category,Object nativeErrorMessage)
    {
        // The table is created lazily on the first call, which is why every reader guards against
        // a null table.
        if(errors==null){
            errors=new Hashtable();
        }
        // Reuses the key's existing list, so repeated calls with the same key accumulate entries
        // in call order.
        ArrayList<Hashtable> errorList=(ArrayList<Hashtable>)errors.get(key);
        if(errorList==null){
            errorList=new ArrayList<Hashtable>();
        }
        // Hashtable refuses null values, so errorSeverity, moduleName and category must be
        // non-null or put throws NullPointerException; in that case nothing is appended for this
        // call.
        Hashtable errorTable=new Hashtable();
        errorTable.put("ERROR_SEVERITY",errorSeverity);
        // Because of that refusal, a null code is left out instead of stored, and readers then
        // find no ERROR_CODE key.
        if(errorCode!=null){
            errorTable.put("ERROR_CODE",errorCode);
        }        
        errorTable.put("MODULE_NAME",moduleName);
        errorTable.put("CATEGORY",category);
        if(nativeErrorMessage!=null){
            // Cast to String, so a non-String value throws ClassCastException; trim removes
            // surrounding whitespace and line breaks, e.g. "  Access denied\r\n" becomes "Access
            // denied".
            nativeErrorMessage=((String)nativeErrorMessage).trim();
            errorTable.put("NATIVE_ERROR_MESSAGE",nativeErrorMessage);
        }else{
            // With no message, a resource-style key is stored in its place; getCustomErrorMsg
            // later lowercases and tests it like any other text.
            errorTable.put("NATIVE_ERROR_MESSAGE","o365.native.exception.unknown_error");
        }
        
        // Appending at the end keeps index 0 as the oldest entry, which getLastError,
        // clearLastError, getSeverityLevel and getFirstErrorMessage rely on.
        errorList.add(errorTable);
        // Needed when the list was just created; for an existing list it stores the same reference
        // again.
        errors.put(key,errorList);
    }
    public Hashtable getLastError(Object key)
    {
        if(errors!=null){
            ArrayList<Hashtable> errorList=(ArrayList<Hashtable>)errors.get(key);
            if(errorList!=null){
                // Index 0 is the earliest entry still present, not the most recent; the list must
                // be non-empty, since get(0) on an empty list throws IndexOutOfBoundsException.
                return errorList.get(0);
            }            
        }
        return null;
    }
    /**
     * Removes the oldest entry of the key's list, so repeated calls walk the entries from first to
     * last; returns true whenever the list exists and false when there is no table or no list for
     * the key; an empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public boolean clearLastError(Object key){
        if(errors!=null){
            ArrayList<Hashtable> errorList=(ArrayList<Hashtable>)errors.get(key);
            if(errorList!=null)
            {
                Hashtable hash=errorList.get(0);
                // Removal shifts the remaining entries down, so the next oldest becomes index 0
                // for getLastError.
                errorList.remove(0);
                // The list was already changed in place; this stores the same reference under the
                // key again.
                errors.put(key,errorList);
                return true;
            }            
        }
        return false;
    }
    
    /**
     * Rules are tested top to bottom and only the first match applies, so a specific phrase must
     * stay above any broader rule that would also match it; e.g. a message containing both
     * "federated user" and "blocked" maps to cant_perform_on_federated_user, because that rule
     * comes before the "blocked" rule. The returned object always holds NATIVE_ERROR_MESSAGE, and
     * NATIVE_ERROR_MESSAGE_PARAMS appears only from the quota range rule.
     */
    public JSONObject getCustomErrorMsg(String error,String category,String fqid)
    {
        // errorCopy keeps the original casing, both for the text returned when no key replaces it
        // and for the slicing branches, whose markers are searched case-sensitively.
        String errorCopy = error;
        // All three arguments must be non-null or toLowerCase throws NullPointerException; since
        // matching runs on lowercased copies, every phrase tested against error, category or fqid
        // must itself be written in lowercase to ever match.
        error = error.toLowerCase();
        category = category.toLowerCase();
        fqid = fqid.toLowerCase();
        JSONObject object = new JSONObject();
        if(error.contains("couldn't be found. make sure that it was spelled correctly or specify a different recipient"))
        {
            // Keeps only the text after the last pipe, e.g. "Exception|Recipient 'x' couldn't be
            // found..." becomes "Recipient 'x' couldn't be found..."; with no pipe, lastIndexOf
            // gives -1, so substring(0) keeps the whole message.
            errorCopy = errorCopy.substring(errorCopy.lastIndexOf("|")+1);
        }
        else if(error.contains("cannot process argument transformation on parameter 'name'") && error.contains("the length of the property is too long"))
        {
            errorCopy="o365.native.exception.name_too_long";
        }
        else if(error.contains("a parameter cannot be found that matches parameter name 'forcechangepasswordonly'"))
        {
             errorCopy="o365.native.exception.param_not_found_force_change_pwd_only";
        }
        else if(error.contains("the email local part of 'mail' is too long"))
        {
             errorCopy="o365.native.exception.mail_too_long";
        }
        else if(error.contains("employeeid") && error.contains("invalidlength"))
        {
             errorCopy="o365.rest_api.exception.emp_id_max_length";
        }
        else if(error.contains("aadsts700024"))
        {
             // AADSTS codes are matched as plain substrings of the lowercased message, so the code
             // may appear anywhere in the text.
             errorCopy="o365.native.exception.server_time_is_not_synced_to_live";
        }
        else if(error.contains("aadsts50126"))
        {
             errorCopy="o365.native.exception.account_authentication_error";
        }
        else if(error.contains("only members can be owners of a group"))
        {
             errorCopy="o365.native.exception.only_members_can_be_owners";
        }
        else if(error.contains("api is not supported for directory session of consumer type"))
        {
             errorCopy="o365.native.exception.api_not_supported_for_account_type";
        }
        else if(error.contains("queried reference-property") && error.contains("objects are not present") && error.contains("removegroupmember"))
        {
             // This rule and the next two share one "reference-property ... not present" test and
             // are told apart by the operation name in the message; for usr_not_found, the fqid
             // may name the operation instead.
             errorCopy="o365.native.exception.member_reference_not_exist";
        }
        else if(error.contains("queried reference-property") && error.contains("objects are not present") && error.contains("removegroupowner"))
        {
             errorCopy="o365.native.exception.owner_reference_not_exist";
        }
        else if(error.contains("queried reference-property") && error.contains("objects are not present") && (error.contains("revokeuserallrefreshtokens") || fqid.contains("setazureaduserextension")))
        {
             errorCopy="o365.native.exception.usr_not_found";
        }
        else if(error.contains("cannot save changes made to an item to store") && category.contains("notspecified"))
        {
             // The four rules from here on also require the category to contain "notspecified", so
             // the same wording under another category falls through to later rules.
             errorCopy="o365.native.exception.unable_to_make_changes_to_store";
        }
        else if(error.contains("property validation failed") && category.contains("notspecified"))
        {
             errorCopy="o365.native.exception.same_domain_to_trust_not_allowed";
        }
        else if(error.contains("couldn't convert the mailbox") && category.contains("notspecified"))
        {
             errorCopy="o365.native.exception.couldnt_convert_mailbox";
        }
        else if(error.contains("cannot open mailbox") && category.contains("notspecified"))
        {
             errorCopy="o365.native.exception.cannot_open_mailbox";
        }
        else if(error.contains("oes not exist or one of its queried reference-property objects are not present"))
        {
             // Broader "not present" wording; it sits after the three operation-specific rules
             // above, so messages naming those operations keep their own keys.
             errorCopy="o365.native.exception.sec_grp_not_present";
        }
        else if(error.contains("please disable them for mail before removing the public folder"))
        {
             errorCopy="o365.native.exception.plz_disable_mail_folder";
        }
        else if(error.contains("root folder cannot be deleted"))
        {
             errorCopy="o365.native.exception.root_folder_not_deleted";
        }
        else if(error.contains("the command completed successfully but no settings of") && error.contains("have been modified"))
        {
             errorCopy="o365.native.exception.no_setting_modified";
        }
        else if(error.contains("your request is too frequent"))
        {
             errorCopy="o365.native.exception.too_frequent";
        }
        else if(error.contains("a unified group cannot be added as a member of a distribution list or security group"))
        {
             errorCopy="o365.native.exception.unified_grp_can_be_added";
        }
        else if(error.contains("shared mailbox") && error.contains("cannot be enabled"))
        {
             errorCopy="o365.native.exception.shared_mbx_cant_enable";
        }
        else if(error.contains("you can't use the primarysmtpaddress and emailaddresses parameters at the same time"))
        {
             errorCopy="o365.native.exception.primary_and_email_cant_be_added";
        }
        else if(errorCopy.contains("Cannot bind parameter")&&errorCopy.contains("The valid range is from"))
        {
             // property name, lower bound and upper bound become the message parameters
             Pattern p = Pattern.compile("^(Cannot bind parameter ')([a-zA-Z]*)(.*The valid range is from ')(.*)(' to ')(.*)(',.*)");
             // Unlike almost every other rule, this one tests errorCopy with exact casing, and the
             // pattern is anchored with ^, so the text must begin with "Cannot bind parameter '";
             // without DOTALL, a line break between the parts stops the match. Example: "Cannot
             // bind parameter 'IssueWarningQuota'. ... The valid range is from '0' to '100 GB',
             // inclusive." yields IssueWarningQuota, 0 and 100 GB.
             Matcher m = p.matcher(errorCopy);
             String[] rbParams = null;
             // When the pattern fails, rbParams stays null, the key is still replaced, and putting
             // null leaves NATIVE_ERROR_MESSAGE_PARAMS out of the object.
             if(m.find())
             {
                String propertyName = m.group(2);
                String lowerBound = m.group(4);
                String upperBound = m.group(6);
                rbParams = new String[]{propertyName,lowerBound,upperBound};
             }
             errorCopy="o365.native.exception.mbx_quota_out_of_range";
             object.put("NATIVE_ERROR_MESSAGE_PARAMS", rbParams);

        }
        else if(error.contains("mail enabling a public folder as a subtree root or under non_ipm_subtree isn't allowed"))
        {
             errorCopy="o365.native.exception.mail_enabling_pub_folder_not_allow";
        }
        else if(error.contains("'prohibitsendreceivequota' must be greater than or equal to that of property 'prohibitsendquota'"))
        {
             errorCopy="o365.native.exception.please_enter_valid_prohibit_quota";
        }
        else if(error.contains("'issuewarningquota' must be less than or equal to that of property 'prohibitsendquota'") || error.contains("'prohibitsendquota' must be greater than or equal to that of property 'issuewarningquota'"))
        {
             errorCopy="o365.native.exception.please_enter_valid_issue_war_quota";
        }
        else if(error.contains("group must have at least one owner"))
        {
             errorCopy="o365.native.exception.atlest_one_owner";
        }
        else if(error.contains("smtp address is being used by another") || error.contains("is already being used by the proxy addresses"))
        {
             errorCopy="o365.native.exception.smtp_already_used";
        }
        else if(error.contains("namenotavailableexception") && error.contains("is already being used. please try another name."))
        {
             errorCopy="o365.native.exception.name_already_used";
        }
        else if(error.contains("objects currently undergoing migration"))
        {
             errorCopy="o365.native.exception.onprem_object";
        }
        else if(error.contains("couldn't be found") && fqid.contains("clearmobiledevice"))
        {
             // Not-found wording maps to the mailbox key only when the fqid names the
             // mobile-device wipe operation; other not-found messages go on to later rules.
             errorCopy="o365.native.exception.associated_mailbox_not_found";
        }
        else if((error.contains("references already exist") && error.contains("members")) || error.contains("already a member of the group"))
        {
             // Membership and ownership duplicates are told apart only by whether "members" or
             // "owners" appears next to "references already exist".
             errorCopy="o365.native.exception.member_reference_already_exist";
        }
        
        else if(error.contains("references already exist") && error.contains("owners"))
        {
             errorCopy="o365.native.exception.owner_reference_already_exist";
        }
        else if(error.contains("not a valid smtp address.") || error.contains("is not an smtp e-mail address.") || (error.contains("the address") && error.contains("is invalid")))
        {
             errorCopy="o365.native.exception.invalid_smtp";
        }
        else if(error.contains("is already present in the collection"))
        {
             errorCopy="o365.native.exception.already_present";
        }
        else if(error.contains("userprincipalname value cannot be used to delete this account because another account with the same userprincipalname already exists"))
        {
             errorCopy="o365.native.exception.upn_cant_used_to_hard_del";
        }
        else if(error.contains("invalid operation name"))
        {
             errorCopy="o365.native.exception.invalid_operation_name";
        }
        else if(error.contains("user not found in the microsoft online directory deleted users container."))
        {
             errorCopy="o365.native.exception.soft_deleted_first";
        }
        else if(error.contains("user principal name that already exists"))
        {
             errorCopy="o365.native.exception.upn_already_exists";
        }
        else if(error.contains("aadsts50034"))
        {
             errorCopy="o365.native.exception.account_not_found_error";
        }
        else if(error.contains("aadsts53003"))
        {
             errorCopy="o365.native.exception.policy_blocked_account";
        }
        else if(error.contains("invalid object identifier") || (error.contains("the operation couldn't be performed") && error.toLowerCase().contains("couldn't be found")) || error.contains("user not found") || error.contains("aadsts50034") || error.contains("couldn't find object"))
        {
             // Broad not-found fallback for user objects; it comes after the more specific
             // not-found and AADSTS rules above, so those keep their own keys.
             errorCopy="o365.native.exception.user_object_not_found";
        }
        else if(error.contains("only members who are not owners can be removed from group."))
        {
             errorCopy="o365.native.exception.owner_cannot_be_removed";
        }
        else if(error.contains("because the number of allowed licenses have been assigned"))
        {
             errorCopy="o365.native.exception.license_count_exceeded";
        }
        else if(error.contains("unable to assign this license set because it would cause a license violation"))
        {
             // This and the next rule sit above the broad "unable to assign this license" rule
             // further down, which would otherwise swallow them.
             errorCopy="o365.native.exception.unable_to_assign_license";
        }
        else if(error.contains("unable to add a user with a license because the number of allowed licenses have been assigned"))
        {
             errorCopy="o365.native.exception.unable_to_add_user_with_license";
        }
        else if(error.contains("the public folder is mail enabled"))
        {
             errorCopy="o365.native.exception.public_folder_mail_enabled";
        }
        else if(error.contains("the specified user account cannot be restored because of the following error:"))
        {
             errorCopy="o365.native.exception.cannot_restore_user";
        }
        else if(error.contains("the owner of the group should have the following recipient type details: usermailbox,legacymailbox,sharedmailbox,teammailbox,mailuser,linkedmailbox,remoteusermailbox,remotesharedmailbox,remoteteammailbox,mailcontact,user,universalsecuritygroup,mailuniversalsecuritygroup,roommailbox"))
        {
             errorCopy="o365.native.exception.group_owner_recipient_type";
        }
        else if(error.contains("cannot resolve") && category.contains("invalidargument"))
        {
             // Needs both the "cannot resolve" wording and an invalid-argument category.
             errorCopy="o365.native.exception.cannot_resolve_identity";
        }
        else if(fqid.toLowerCase().equalsIgnoreCase("InvalidGroupType"))
        {
             // Compares the whole fqid, ignoring case, with the literal rather than testing for a
             // substring, so an fqid carrying extra text does not match.
             errorCopy="o365.native.exception.invalid_group_type";
        }
        else if(fqid.contains("invalidoperationongroupinheritedlicenseexception"))
        {
             errorCopy="o365.native.exception.group_inherited_license";
        }
        else if(error.contains("unable to assign this license because the  number of allowed licenses have been assigned"))
        {
             errorCopy="o365.native.exception.license_count_exceeded";
        }
        else if(error.contains("unable to assign this license"))
        {
             // Catch-all for license assignment failures not matched by the more specific license
             // rules above it.
             errorCopy="o365.native.exception.invalid_license_unable_to_assign";
        }
        else if(error.contains("tenant is disabled for this service"))
        {
             errorCopy="o365.native.exception.tenant_disabled_service";
        }
        else if(error.contains("unable to connect to the remote server") || error.contains("the remote name could not be resolved"))
        {
             // Network resolution failures share a key with the later "response status code" rule.
             errorCopy="o365.native.exception.unable_to_connect_m365_with_possible_causes";
        }
        else if(error.contains("the user does not exist or has entered the wrong password"))
        {
             errorCopy="o365.native.user_not_exist_or_wrong_password";
        }
        else if(error.contains("federated user"))
        {
             errorCopy="o365.native.exception.cant_perform_on_federated_user";
        }
        else if(error.contains("fail to create a runspace because you have exceeded the maximum number of connections allowed"))
        {
             errorCopy="o365.native.exception.maximum_allowed_connections_exceeded";
        }
        else if(fqid.contains("propertynotsettableexception") || error.contains("because the object is being synchronized from your on-premises organization"))
        {
            // Synced-object failures are split three ways: a contact in the fqid wins first, then
            // distribution-group member changes named in the message, and everything else is
            // treated as a user.
            if(fqid.contains("contact"))
            {
             errorCopy="o365.native.exception.cant_perform_this_operation_on_synced_contact";
            }
            else if(error.contains("add-distributiongroupmember") || error.contains("remove-distributiongroupmember"))
            {
             errorCopy="o365.native.exception.cant_perform_this_operation_on_synced_group";
            }
            else
            {
             errorCopy="o365.native.exception.cant_perform_this_operation_on_synced_user";
            }
        }
        else if(error.contains("you must provide a required property: parameter name: usagelocation"))
        {
             errorCopy="o365.native.exception.you_must_provide_usage_location";
        }
        else if(error.contains("parameter name: user.preferredlanguage.") && error.contains("invalid"))
        {
             errorCopy="o365.native.exception.invalid_language";
        }
        else if(error.contains("user principal name provided is not on a verified domain"))
        {
             errorCopy="o365.native.exception.upn_not_verified_domain";
        }
        else if(error.contains("not an accepted domain for your organization."))
        {
             errorCopy="o365.native.exception.non_accepted_domain";
        }
        else if(error.contains("unable to add this user because a user with this user principal name already exists"))
        {
             errorCopy="o365.native.exception.upn_already_exists";
        }
        else if(error.contains("federateduser.sourceanchor") && error.contains("you must provide a required property"))
        {
             errorCopy="o365.native.exception.source_anchor_is_empty";
        }
        else if((error.contains("object") && error.contains("already exists")) || (error.contains("already being used") && error.contains("try another name")))
        {
             // Generic duplicate rule; it sits after the name and user principal name duplicate
             // rules above so those keep their own keys.
             errorCopy="o365.native.exception.object_already_exists";
        }
        else if(fqid.toLowerCase().equalsIgnoreCase("AddressListRoleNotEnabled") || error.contains("term 'get-addresslist' is not recognized as the name of a cmdlet"))
        {
             // Matches the fqid exactly, ignoring case, or the cmdlet-not-recognized text for
             // get-addresslist; placed before the generic cmdlet-not-found rule so that case keeps
             // its own key.
             errorCopy="o365.native.exception.address_list_role_not_enabled";
        }
        else if(error.contains("get-maildetailspamreport") || error.contains("this cmdlet is no longer supported"))
        {
             errorCopy="o365.native.exception.cmdlet_deprecated";
        }
        else if(error.contains("get-mailtrafficreport"))
        {
            // The key depends on ProductHandler.isIntegratedProduct: true gives cmdlet_deprecated,
            // false gives the data engine migration key.
            errorCopy=ProductHandler.isIntegratedProduct?"o365.native.exception.cmdlet_deprecated":"o365.error.msg.initiate_dataengine_migration";
        }
        else if(error.contains(" is not recognized as the name of a cmdlet"))
        {
             // Generic unknown-cmdlet rule; specific cmdlets matched above keep their own keys.
             errorCopy="o365.native.exception.cmdlet_not_found";
        }
        else if(error.contains("you must choose a strong password that contains "))
        {
             errorCopy="o365.native.exception.strong_password";
        }
        else if(fqid.contains("throttlingexception") || error.contains("operation exceeds the throttling budget"))
        {
             errorCopy="o365.native.exception.exceeds_throttling";
        }
        else if(error.contains("the password is invalid") && error.contains("another password that contains") && error.contains(", a combination of letters"))
        {
             errorCopy="o365.native.exception.new_password_invalid";
        }
        else if(error.contains("retaindeleteditemsfor") && error.contains("exceeds the maximum allowed for"))
        {
             errorCopy="o365.native.exception.retain_deleted_items_for_exceeded";
        }
        else if(error. toLowerCase().contains("hostname could not be parsed") || fqid.toLowerCase().contains("computernotfound") || fqid.toLowerCase().contains("connecting to remote server"))
        {
             errorCopy="o365.native.exception.computer_not_found";
        }
        else if(fqid.toLowerCase().equalsIgnoreCase("UnifiedAuditLogNotEnabled"))
        {
             errorCopy="o365.native.exception.unified_auditlog_not_enabled";
        }
        else if(((error.contains("user name") || error.contains("password")) && error.contains("incorrect")) || fqid.contains("0x80048821"))
        {
             // Either credential word must appear with "incorrect", or the fqid must carry the
             // listed hex code as a substring.
             errorCopy="o365.native.exception.invalid_username_password";
        }
        else if(error.contains("unable to authenticate") || error.contains("potentially a proxy issue"))
        {
             errorCopy="o365.native.exception.check_username_format";
        }
        else if(error.contains("unable to execute commands for the server"))
        {
             errorCopy="o365.native.exception.unable_to_execute_commands";
        }
        else if(error.contains("response status code does not indicate success"))
        {
             errorCopy="o365.native.exception.unable_to_connect_m365_with_possible_causes";
        }
        else if(error.contains("msonline module not found"))
        {
             errorCopy="o365.native.exception.msol_module_not_found";
        }
        else if(error.contains("azuread module not found"))
        {
             errorCopy="o365.native.exception.azuread_module_not_found";
        }
        else if(error.contains("teams module not found"))
        {
             errorCopy="o365.native.exception.no_teams_module";
        }
        else if(error.contains("blocked"))
        {
             // Any message containing "blocked" that no earlier rule claimed lands here, however
             // it is worded.
             errorCopy="o365.native.exception.account_blocked";
        }
        else if(error.contains("password must be changed"))
        {
             errorCopy="o365.native.exception.change_password";
        }
        else if(error.contains("credentials could not be authenticated"))
        {
             errorCopy="o365.native.exception.multi_factor_auth";
        }
        else if(error.contains("error number: \"53\""))
        {
             errorCopy="o365.native.exception.server_database_unavailable";
        }
        else if(fqid.contains("usernotfoundexception"))
        {
             errorCopy="o365.native.exception.user_object_not_found";
        }
        else if(error.contains("a parameter cannot be found that matches parameter name") && error.contains("customattribute"))
        {
             // Sits above the access-denied rule because that rule also matches "a parameter
             // cannot be found that matches parameter name"; a customattribute parameter is mapped
             // to the licensing key instead.
             errorCopy="o365.native.exception.exchange_online_service_not_licensed";
        }
        else if(fqid.contains("accessdenied") || error.contains("access denied") || error.contains("access is denied") || error.contains("a parameter cannot be found that matches parameter name") || error.contains("user is not allowed to call"))
        {
            // Within the access-denied group, a role-member fqid wins first, then an
            // invalid-argument category, and everything else maps to access_denied.
            if(fqid.contains("addrolemember"))
            {
             errorCopy="o365.native.exception.not_role_admin";
            }
            else if(category.contains("invalidargument"))
            {
             errorCopy="o365.native.exception.invalid_argument";
            }
            else
            {
             errorCopy="o365.native.exception.access_denied";
            }
        }
        else if(error.contains("cannotdeletelicensedgroup") || error.contains("unable to remove group"))
        {
             errorCopy="o365.rest_api.exception.group_license_cannot_be_deleted";
        }
        else if(error.contains("password expired") || error.contains("password has expired") || error.contains("aadsts50055"))
        {
             errorCopy="o365.native.exception.password_expired";
        }
        else if(error.contains("logon failure") || error.contains("unknown username") || error.contains("bad password"))
        {
             errorCopy="o365.native.exception.logon_failure";
        }
        else if(error.contains("authentication error") && error.contains("bad username or password"))
        {
             errorCopy="o365.native.exception.account_authentication_error";
        }
        else if(error.contains("aadsts50057"))
        {
             errorCopy="o365.native.exception.account_disabled_error";
        }
        else if(error.contains("aadsts50079") || error.contains("aadsts50076"))
        {
             errorCopy="o365.native.exception.mfa_account_error";
        }
        else if(error.contains("don't have permission to share this calendar"))
        {
             errorCopy="o365.native.exception.insufficient_permission_share_calendar";
        }
        else if(error.contains("unable to get smtp address of the given user"))
        {
             errorCopy="o365.native.exception.unable_get_smtp_address";
        }
        else if(error.contains("We cannot currently process your request") || (error.contains("the domain controller") && error.contains("is not available for use at the moment")) || error.contains("an error caused a change in the current set of domain controllers"))
        {
             errorCopy="o365.native.exception.unable_to_process_request_currently";
        }
        else if((error.contains("one or more errors occurred") && error.contains("getauthheader")) || (error.contains("activex control") && fqid.contains("one or more errors occurred")))
        {
             errorCopy="o365.native.exception.exo_execution_error";
        }
        else if(fqid.contains("invalidsharingrecipientsexception"))
        {
             errorCopy="o365.native.exception.cant_share_with_some_recipients";
        }
        else if(fqid.contains("winrmoperationtimeout"))
        {
             errorCopy="o365.native.exception.operation_timeout";
        }
        else if(error.contains("please run connect-exchangeonline again.") && error.contains("module could not be correctly formed"))
        {
             errorCopy="o365.native.exception.exo_module_not_formed";
        }
        else if(fqid.contains("pssessionopenfailed") || category.contains("openerror"))
        {
            // A session-open failure is split by whether the message says basic authentication is
            // disabled on the client.
            if(error.contains("basic authentication is currently disabled in the client configuration"))
            {
             errorCopy="o365.native.exception.basic_auth_disabled";
            }
            else
            {
             errorCopy="o365.native.exception.open_error";
            }
        }
        else if(fqid.contains("objectnotfoundexception") || fqid.contains("mobiledevicenotexistexception") || error.contains("microsoft.exchange.data.storeobjects.objectnotfoundexception"))
        {
             errorCopy="o365.native.exception.object_not_found";
        }
        else if(fqid.contains("cannotchangepermissionsonfolderexception"))
        {
             errorCopy="o365.native.exception.cannot_change_permission_onfolder";
        }
        else if((fqid.contains("argumentoutofrangeexception") || fqid.contains("delegatecollectionupdatefailedexception") || fqid.contains("delegateuservalidationexception")) && (fqid.contains("addmailboxfolderpermission") || fqid.contains("setmailboxfolderpermission")))
        {
             // Needs one of three exception names and one of two mailbox-folder-permission
             // operations, both in the fqid.
             errorCopy="o365.native.exception.permission_cannot_be_assigned";
        }
        else if(category.contains("notspecified") && error.contains("cannot bind parameter 'simpledisplayname' to the target"))
        {
             errorCopy="o365.native.exception.simpledisplayname_not_valid";
        }
        else if(error.contains("you need to add at least one moderator when message approval is turned on"))
        {
             errorCopy="o365.native.exception.moderator_required";
        }
        else if(error.contains("there is no existing permission entry found for user:") && category.contains("notspecified"))
        {
             errorCopy="o365.native.exception.permission_not_found_for_selected_user";
        }
        else if(category.contains("notspecified") && error.contains("mingroupownerscriteriabreachedexception"))
        {
             errorCopy="o365.native.exception.cant_remove_owner_of_group";
        }
        else if(category.contains("notspecified") && (error.contains("invalidexternaluseridexception") || error.contains("usernotfoundinpermissionentryexception")))
        {
             errorCopy="o365.native.exception.no_existing_permission_for_user";
        }
        else if(error.contains("user is not allowed to call"))
        {
             errorCopy="o365.native.exception.unauthorized_to_run_cmdlet";
        }
        else if(error.contains("unauthorized"))
        {
             errorCopy="o365.native.exception.insufficient_permission_for_exo_app_only_authentication";
        }
        else if(error.contains("aadsts700027"))
        {
            // If neither certificate phrase matches, errorCopy is left as the original message.
            if(error.contains("the certificate with identifier used to sign the client assertion is not registered on application"))
            {
             errorCopy="o365.native.exception.certifcate_not_found_app";
            }
            else if(error.contains("the certificate with identifier used to sign the client assertion is expired on application"))
            {
             errorCopy="aad.config.error.certificate_expired";
            }
        }
        else if(error.contains("aadsts500014"))
        {
             errorCopy="o365.rest_api.exception.application_disabled";
        }
        else if(error.contains("aadsts700016"))
        {
             errorCopy="aad.token.error.app_not_found";
        }
        else if(error.contains("aadsts7000112"))
        {
             errorCopy="o365.rest_api.exception.m365_aad_app_disabled";
        }
        else if(error.contains("role assigned to application") && error.contains("isn't supported in this scenario") && error.contains("exo app-only authentication"))
        {
             errorCopy="o365.native.exception.permission_missing_exo_app_only_auth";
        }
        else if(error.contains("cannot process argument transformation on parameter 'alias'") && error.contains("valid values are: strings formed with characters from a to z (uppercase or lowercase)"))
        {
             errorCopy="o365.native.exception.invalid_alias_name";
        }
        else if(error.contains("there are multiple recipients matching identity") && error.contains("please specify a unique value"))
        {
             // Keeps the text after the first exact occurrence of the marker; since the test above
             // runs on the lowercased copy, the marker must also appear in errorCopy with this
             // exact casing and the two leading pipes.
             errorCopy=errorCopy.substring(errorCopy.indexOf("||There are multiple recipients matching identity ")+ "||There are multiple recipients matching identity ".length());
        }
        else if(error.contains("there are multiple recipients matching the identity") && error.contains("please specify a unique value"))
        {
             // Same slicing as above, but the marker is the exception type name followed by a
             // pipe, so the result starts right after it.
             errorCopy=errorCopy.substring(errorCopy.indexOf("Microsoft.Exchange.Configuration.Tasks.ManagementObjectAmbiguousException|")+ "Microsoft.Exchange.Configuration.Tasks.ManagementObjectAmbiguousException|".length());
        }
        else if(error.contains("an error occurred while sending the request"))
        {
             errorCopy="o365.native.exception.error_while_sending_request";
        }
        else if(error.contains("without an exchange online subscription"))
        {
             errorCopy="o365.native.exception.exchange_online_needed";
        }
        else if(error.contains("is not licensed for exchange email functionality"))
        {
             errorCopy="o365.native.exception.exchange_online_service_not_licensed";
        }
        else if(error.contains("microsoft.exchange.management.tasks.cannotassigndisableddataencryptionpolicyexception"))
        {
             errorCopy="o365.native.exception.disabled_dep_policy";
        }
        else if(error.contains("the directory object quota limit for the tenant has been exceeded"))
        {
             errorCopy="o365.native.exception.quota_limit_exceeded";
        }
        else if(error.contains("microsoft.exchange.configuration.tasks.managementobjectnotfoundexception"))
        {
            // Only mobile device, user or group, and user or contact wording are mapped; any other
            // not-found text keeps the original message.
            if(error.contains("the mobile device"))
            {
             errorCopy="o365.native.exception.object_not_found";
            }
            else if(error.contains("user or group"))
            {
             errorCopy="o365.native.exception.user_or_group_object_not_found";
            }
            else if(error.contains("user or contact"))
            {
             errorCopy="o365.native.exception.user_or_contact_object_not_found";
            }
        }
        else if(error.contains("microsoft.exchange.management.tasks.membernotfoundexception"))
        {
             errorCopy="o365.native.exception.member_not_found";
        }
        else if(error.contains("the attempt to search the administrator audit log failed"))
        {
             errorCopy="o365.native.exception.search_admin_log_failed";
        }
        else if(error.contains("your microsoft exchange online license doesn't permit you to put a litigation hold on this mailbox"))
        {
             errorCopy="o365.native.exception.exchange_license_not_have_provision";
        }
        else if(error.contains("messagebind audit operation type is deprecated"))
        {
             errorCopy="o365.native.exception.message_bind_license_e3_error";
        }
        else if(error.contains("microsoft.exchange.management.tasks.recipienttaskexception"))
        {
             // Cuts at the first "Exception|" with exact casing, so only the text after the
             // exception type name remains.
             errorCopy=errorCopy.substring(errorCopy.indexOf("Exception|")+"Exception|".length());
        }
        else if(error.contains("microsoft.exchange.data.storage.nosharinghandlerfoundexception"))
        {
             errorCopy="o365.native.exception.sharing_handler_not_found";
        }
        else if(error.contains("delegate user validation failed for user"))
        {
             errorCopy="o365.native.exception.user_permission_level";
        }
        else if(error.contains("doesn't support multiple archives per recipient"))
        {
             errorCopy="o365.native.exception.multiple_archive_error";
        }
        else if(error.contains("organization") && error.contains("is marked for removal."))
        {
             errorCopy="o365.native.exception.org_marked_for_removal";
        }
        else if(error.contains("authorizationmanager check failed.") || error.contains("unable to find type [microsoft.exchange.management.restapiclient.exchangeenvironment]"))
        {
             errorCopy="o365.native.exception.authorizationmanager_check_failed";
        }
        else if(error.contains("user or group") && error.contains("wasn't found"))
        {
             // This and the following slicing rules keep only the text after the last pipe, giving
             // the human-readable tail of pipe-delimited output; with no pipe the whole message
             // stays.
             errorCopy=errorCopy.substring(errorCopy.lastIndexOf("|")+1);
        }
        else if(error.contains("members can't add themselves to security groups. please set the group to closed or owner approval for requests to join"))
        {
             errorCopy=errorCopy.substring(errorCopy.lastIndexOf("|")+1);
        }
        else if(error.contains("members can't remove themselves from security groups. please set the group to closed for requests to leave"))
        {
             errorCopy=errorCopy.substring(errorCopy.lastIndexOf("|")+1);
        }
        else if(error.contains("can't be included as both accepted and rejected"))
        {
             errorCopy="o365.native.exception.recipient_cant_include_accept_reject";
        }
        else if(error.contains("the external e-mail address can't be changed because it's the primary smtp address.") && category.contains("notspecified"))
        {
             // Requires a notspecified category as well; with any other category this wording
             // falls through to the rules below.
             errorCopy=errorCopy.substring(errorCopy.lastIndexOf("|")+1);
        }
        else if(error.contains("is not managed by any recipient but the memberjoinrestriction property is set to \"approvalrequired\".") && category.contains("notspecified"))
        {
             errorCopy=errorCopy.substring(errorCopy.lastIndexOf("|")+1);
        }
        else if(error.contains("you can't add") && error.contains("group as a member of") && category.contains("notspecified"))
        {
             errorCopy=errorCopy.substring(errorCopy.lastIndexOf("|")+1);
        }
        else if(error.contains("a server side error has occurred because of which the operation could not be completed. please try again after some time"))
        {
             // Keeps the server-side error text and rewrites every "MS support" in it to
             // "support"; the pattern has no regex metacharacters, so replaceAll acts as a literal
             // replacement here.
             errorCopy=errorCopy.replaceAll("MS support", "support");
        }
        else if(error.contains("contains the word") && error.contains("which isn't allowed in group names") && category.contains("notspecified"))
        {
             errorCopy=errorCopy.substring(errorCopy.lastIndexOf("|")+1);
        }
        else if(error.contains("error: \"the iso-3166 2-letter country/region code") || error.contains("exceeded the maximum allowable length for the field") || error.contains("it's out of the current user's write scope") || error.contains("unable to complete this action. try again later") || (error.contains(" couldn't be found") && fqid.contains("newmailbox")) || error.contains("groups with dynamic membership may not be updated using this cmdlet") || (error.contains("couldn't be found") && fqid.contains("newmailcontact")) || (error.contains("it's out of the current user's write scope") && fqid.contains("setmailbox")) || (error.contains("couldn't be found") && fqid.contains("newdistributiongroup")) || error.contains("couldn't find object") || (error.contains("not available for use at the moment") && category.contains("notspecified")) || error.contains("no active public folder mailboxes were found") || error.contains("uniqueness violation") || (error.contains("user or group") && error.contains("wasn't found")) || error.contains("there is no existing permission entry found for user") || fqid.contains("invalidinternaluseridexception") ||  fqid.contains("invalidexternaluseridexception") || ( error.contains("the recipient ") && error.contains("isn't a member of the group")) || (fqid.contains("invalidrequestexception") && (fqid.contains("addmailboxfolderpermission") || fqid.contains("setmailboxfolderpermission"))) || (error.contains("the valid range is from") && error.contains("exception setting")) || error.contains("conflicting service plans") || error.contains("a group with active licenses assigned cannot be deleted") || (error.contains("invalid startdate value") && category.contains("invalidargument")))
        {
             // the original message is kept as is
        }
        else if(category.contains("invaliddata"))
        {
             // Category fallbacks start here and are reached only when no message or fqid rule
             // above matched; categories are PowerShell error category names compared as lowercase
             // substrings.
             errorCopy="o365.native.exception.invalid_data";
        }
        else if(category.contains("permissiondenied"))
        {
             errorCopy="o365.native.exception.permission_denied";
        }
        else if(category.contains("connectionerror"))
        {
             errorCopy="o365.native.exception.connection_error";
        }
        else if(category.contains("authenticationerror"))
        {
             errorCopy="o365.native.exception.authentication_error";
        }
        else if(category.contains("invalidargument"))
        {
             errorCopy="o365.native.exception.invalid_argument";
        }
        else if(category.contains("invalidoperation"))
        {
             errorCopy="o365.native.exception.invalid_operation";
        }
        else if(category.contains("invalidresult"))
        {
             errorCopy="o365.native.exception.invalid_result";
        }
        else if(category.contains("invalidtype"))
        {
             errorCopy="o365.native.exception.invalid_type";
        }
        else if(category.contains("notenabled"))
        {
             errorCopy="o365.native.exception.not_enabled";
        }
        else if(category.contains("notimplemented"))
        {
             errorCopy="o365.native.exception.not_implemented";
        }
        else if(category.contains("notinstalled"))
        {
             errorCopy="o365.native.exception.not_installed";
        }
        else if(category.contains("notspecified"))
        {
             errorCopy="o365.native.exception.not_specified";
        }
        else if(category.contains("objectnotfound"))
        {
             errorCopy="o365.native.exception.object_not_found";
        }
        else if(category.contains("operationstopped") && fqid.contains("connectmsolservice"))
        {
             // The connect-msolservice case is checked before the plain operationstopped rule so
             // it gets its own key.
             errorCopy="o365.native.exception.azure_env_unsupported";
        }
        else if(category.contains("operationstopped"))
        {
             errorCopy="o365.native.exception.operation_stopped";
        }
        else if(category.contains("operationtimeout"))
        {
             errorCopy="o365.native.exception.operation_timeout";
        }
        else if(category.contains("protocolerror"))
        {
             errorCopy="o365.native.exception.protocol_error";
        }
        else if(category.contains("readerror"))
        {
             errorCopy="o365.native.exception.read_error";
        }
        else if(category.contains("resourcebusy"))
        {
             errorCopy="o365.native.exception.resource_busy";
        }
        else if(category.contains("resourceexists"))
        {
             errorCopy="o365.native.exception.resource_exists";
        }
        else if(category.contains("resourceunavailable"))
        {
             errorCopy="o365.native.exception.resource_unavailable";
        }
        else if(category.contains("securityerror"))
        {
             errorCopy="o365.native.exception.security_error";
        }
        else if(category.contains("syntaxerror"))
        {
             errorCopy="o365.native.exception.syntax_error";
        }
        else if(category.contains("parsererror"))
        {
             errorCopy="o365.native.exception.parser_error";
        }
        else if(category.contains("metadataerror"))
        {
             errorCopy="o365.native.exception.meta_data_error";
        }
        else if(category.contains("limitsexceeded"))
        {
             errorCopy="o365.native.exception.limits_exceeded";
        }
        else if(category.contains("closeerror"))
        {
             errorCopy="o365.native.exception.close_error";
        }
        else if(category.contains("deadlockdetected"))
        {
             errorCopy="o365.native.exception.dead_lock_detected";
        }
        else if(category.contains("deviceerror"))
        {
             errorCopy="o365.native.exception.device_error";
        }
        else if(category.contains("fromstderr"))
        {
             errorCopy="o365.native.exception.from_std_err";
        }
         //custom error messages which are not classified in categories or FQId
        else if(error.contains("unknown_user_type: unknown user type"))
        {
             // Reached only when the category matched none of the category rules above, so these
             // phrases apply just to errors with an unlisted or empty category.
             errorCopy="o365.native.exception.unknown_user_type";
        }
        else if(error.contains("msonline module does not support azure environment"))
        {
             errorCopy="o365.native.exception.azure_env_unsupported";
        }
        else if(error.contains("method not found") || error.contains("could not load file or assembly") || (error.contains("could not load type") && error.contains("from assembly")))
        {
             // Any of these assembly or type loading failures maps to a single key.
             errorCopy="o365.native.exception.requires_recommended_dot_net_version";
        }
        else if(error.contains("set-user -remotepowershellenabled") && error.contains("attempt to connect to this exchange server was denied"))
        {
             errorCopy="o365.native.exception.remote_ps_disabled";
        }
        else if(error.contains("not in gzip format"))
        {
             errorCopy="o365.native.exception.cmdlet_not_available";
        }
        // When no rule replaced it, errorCopy is the unchanged original text, casing included.
        object.put("NATIVE_ERROR_MESSAGE", errorCopy);
        return object;
    }
    
}
