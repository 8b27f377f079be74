/*
 * Lets an administrator view, validate and save a fixed set of JSON configuration files chosen by
 * numeric id, then reloads the server state that depends on each file. The nested enum holds each
 * file's id, its file names, its directory under the server.home system property, and a schema.
 * getFiles decides which ids the current user may see, and getFileContent reads one file into a
 * status object. saveFileContent strips whole-line // comments, checks the text against the schema
 * through validateJSON, writes the re-serialized JSON and then calls resetStaticContent. Results
 * are JSON objects in which eSTATUS carries an error text and sSTATUS a success text.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTRoleHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.o365.server.util.UserAgentUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomOptionsHandler {
    
    /**
     * Read and write failures are logged here at SEVERE with their stack trace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Each constant is one row: id, editable file name, optional synced file name, optional
     * default file name, directory, and schema. The id is what callers pass around, and it is also
     * matched as a literal: 8 in the static block and 9 in the outer methods.
     */
    public enum CustomOptionFiles {
        /**
         * The directory is built from server.home once, when the enum is initialized, and the
         * schema is parsed from its string literal at the same moment. Any change to either takes
         * effect only after a restart.
         */
        EXECUTION_POLICY(1,"ExecutionPolicy.json",null,"DefaultExecutionPolicy.json",System.getProperty("server.home")+File.separator+"conf"+File.separator+"o365",new JSONObject("{\"type\":\"object\",\"properties\":{\"GLOBAL_DATA\":{\"type\":\"object\",\"properties\":{\"CONTENT_SEARCH_MAX_LIMIT\":{\"type\":\"number\"}}},\"EXO_MAX_SESSIONS\":{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9]+([.A-Za-z]*)$\":{\"type\":\"number\"}}},\"SHOW_PROFILE_JOB\":{\"type\":\"boolean\"},\"EXO_MODULE\":{\"type\":\"boolean\"},\"EXO_VERSION\":{\"type\":\"string\"},\"CUSTOM_PROFILE_GENERATION_ENABLED\":{\"type\":\"boolean\"},\"DEBUG_MODE\":{\"type\":\"boolean\"},\"AUDIT_FRAGMENT_HOURS\":{\"type\":\"number\"},\"REST_API_CONNECTION_TIMEOUT\":{\"type\":\"number\"},\"DISABLE_OAUTH_LOGIN\":{\"type\":\"boolean\"},\"FORCE_EXO_MODULE\":{\"type\":\"boolean\"},\"MANDATE_EXO_MODULE\":{\"type\":\"boolean\"},\"INITIATE_FULL_SYNC\":{\"type\":\"boolean\"},\"HDT_CREATION_MODE\":{\"type\":\"number\"},\"REST_API_READ_TIMEOUT\":{\"type\":\"number\"},\"REST_API_WRITE_TIMEOUT\":{\"type\":\"number\"},\"CLEAN_REPORT_GENERATION_DATA\":{\"type\":\"boolean\"},\"SUPPORT_CERT_AUTH_FOR_EXO\":{\"type\":\"boolean\"},\"XLS_ENABLED\":{\"type\":\"boolean\"},\"ON_DEMAND_AUTOMATION_EXECUTION\":{\"type\":\"boolean\"},\"RESTAPI_OBJECT_THREAD_COUNT\":{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9_]+([.A-Za-z_]*)$\":{\"type\":\"number\"}}}}}")),
        AZURE_ENVIRONMENTS(2,"AzureEnvironmentsCustom.json",null,null,System.getProperty("server.home")+File.separator+"conf",new JSONObject("{\"type\":\"object\",\"properties\":{\"AzureGermanyCloud\":{\"type\":\"object\",\"properties\":{\"TOKEN_PROVIDER\":{\"type\":\"string\"},\"EXO_RPS_CONNECTION_URI\":{\"type\":\"string\"},\"LOGIN\":{\"type\":\"string\"},\"MANAGEMENT_ENDPOINT\":{\"type\":\"string\"},\"EXO_RPS_ENDPOINT\":{\"type\":\"string\"},\"PORTAL_ENDPOINT\":{\"type\":\"string\"},\"AZURE_AD\":{\"type\":\"string\"},\"MS_GRAPH\":{\"type\":\"string\"}}},\"AzureUSGovernment\":{\"type\":\"object\",\"properties\":{\"TOKEN_PROVIDER\":{\"type\":\"string\"},\"EXO_RPS_CONNECTION_URI\":{\"type\":\"string\"},\"LOGIN\":{\"type\":\"string\"},\"MANAGEMENT_ENDPOINT\":{\"type\":\"string\"},\"EXO_RPS_ENDPOINT\":{\"type\":\"string\"},\"PORTAL_ENDPOINT\":{\"type\":\"string\"},\"AZURE_AD\":{\"type\":\"string\"},\"MS_GRAPH\":{\"type\":\"string\"}}},\"AzureCloud\":{\"type\":\"object\",\"properties\":{\"TOKEN_PROVIDER\":{\"type\":\"string\"},\"EXO_RPS_CONNECTION_URI\":{\"type\":\"string\"},\"LOGIN\":{\"type\":\"string\"},\"MANAGEMENT_ENDPOINT\":{\"type\":\"string\"},\"EXO_RPS_ENDPOINT\":{\"type\":\"string\"},\"PORTAL_ENDPOINT\":{\"type\":\"string\"},\"AZURE_AD\":{\"type\":\"string\"},\"MS_GRAPH\":{\"type\":\"string\"}}},\"AzureChinaCloud\":{\"type\":\"object\",\"properties\":{\"TOKEN_PROVIDER\":{\"type\":\"string\"},\"EXO_RPS_CONNECTION_URI\":{\"type\":\"string\"},\"LOGIN\":{\"type\":\"string\"},\"MANAGEMENT_ENDPOINT\":{\"type\":\"string\"},\"EXO_RPS_ENDPOINT\":{\"type\":\"string\"},\"PORTAL_ENDPOINT\":{\"type\":\"string\"},\"AZURE_AD\":{\"type\":\"string\"},\"MS_GRAPH\":{\"type\":\"string\"}}}}}")),
        AAD_CONFIGURATION(3,"AADConfigurationCustom.json",null,"AADConfiguration.json",System.getProperty("server.home")+File.separator+"conf",new JSONObject("{\"type\":\"object\",\"properties\":{\"usgov_dod_client_id\":{\"type\":\"string\"},\"after_config_redirect_to\":{\"type\":\"string\"},\"version\":{\"type\":\"number\"},\"client_id\":{\"type\":\"string\"},\"app_scope_and_roles\":{\"type\":\"object\",\"properties\":{\"default\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"resourceAppId\":{\"type\":\"string\"},\"resourceAccess\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"type\":{\"type\":\"string\"}}}}}}},\"AzureGermanyCloud\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"resourceAppId\":{\"type\":\"string\"},\"resourceAccess\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"type\":{\"type\":\"string\"}}}}}}},\"AzureChinaCloud\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"resourceAppId\":{\"type\":\"string\"},\"resourceAccess\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"type\":{\"type\":\"string\"}}}}}}}}},\"usgov_client_id\":{\"type\":\"string\"},\"grant_type\":{\"type\":\"string\"},\"account_role_templates\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"china_client_id\":{\"type\":\"string\"},\"scope\":{\"type\":\"string\"},\"stages\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"STAGE\":{\"type\":\"string\"},\"DISPLAY_KEY\":{\"type\":\"string\"},\"IGNORE_ERROR\":{\"type\":\"boolean\"},\"BREAK_ON_FAILURE\":{\"type\":\"boolean\"},\"VISIBLE\":{\"type\":\"boolean\"}}}},\"app_role_templates\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"redirect_uri\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"germany_client_id\":{\"type\":\"string\"}}}")),
        /**
         * The only constant whose schema has type array. validateJSON checks each element against
         * items and passes uniqueKeys (MODULE) to JSONUtil; the required MODULE rule sits inside
         * items.
         */
        SESSION_CONFIGURATION(4,"SessionConfiguration.json",null,null,System.getProperty("server.home")+File.separator+"conf",new JSONObject("{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"MODULE\":{\"type\":\"string\",\"enum\":[\"AUDIT\",\"REPORT\",\"MANAGEMENT\",\"OBJECT_REPORT\",\"AUDIT_REPORT\",\"AUDIT2\"]},\"MAX_LIMIT\":{\"type\":\"number\"},\"MIN_LIMIT\":{\"type\":\"number\"},\"regexMAX_LIMIT_([1]?[0-9]|20)?$\":{\"type\":\"number\"}},\"required\":[\"MODULE\"]},\"uniqueKeys\":[\"MODULE\"]}")),
        PROFILE_GENERATION(5,"ProfileGeneration.json",null,null,System.getProperty("server.home")+File.separator+"conf",new JSONObject("{\"type\":\"object\",\"properties\":{\"GENERATE_PROFILES\":{\"uniqueKeys\":[\"PROFILE_NAME\",\"TENANT_NAME\"],\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"START_TIME\":{\"format\":\"date\",\"pattern\":\"yyyy-MM-dd HH:mm:ss\",\"type\":\"string\"},\"END_TIME\":{\"format\":\"date\",\"pattern\":\"yyyy-MM-dd HH:mm:ss\",\"type\":\"string\"},\"PROFILE_NAME\":{\"type\":\"string\",\"enum\":[\"AZURE_AD_USER\",\"AZURE_AD_PASSWORD\",\"AZURE_AD_LICENSE\",\"AZURE_ACCOUNT_LOGON\",\"AZURE_STS_LOGON\",\"AZURE_AD_GROUP\",\"AZURE_AD_ROLE_ADMINISTRATION\",\"AZURE_AD_APP_ADMINISTRATION\",\"EXCHANGE_ACTIVITY\",\"CONNECTOR\",\"MAILFLOW\",\"ACCEPTED_DOMAINS\",\"REMOTE_DOMAINS\",\"MANAGEMENT_ROLES\",\"ROLE_ASSIGNMENT_POLICY\",\"ROLE_ENTRY\",\"ROLE_GROUP\",\"ROLE_SCOPE\",\"PARTNER_APP\",\"ROLE_ASSIGNMENT\",\"SHARING\",\"PUBLIC_FOLDER\",\"SITE_MAILBOX\",\"FEDERATION\",\"HYBRID\",\"MAILBOX\",\"MAILBOX_CONFIG\",\"MAILBOX_PERMISSION\",\"OUTLOOK_APPS\",\"CALENDAR\",\"CLUTTER\",\"FOCUSSED_INBOX\",\"INBOX_RULE\",\"USER_PHOTO\",\"MISCELLANEOUS_MBX\",\"EX_USER\",\"MAIL_CONTACT\",\"GROUP\",\"CAS_MAILBOX_SETTINGS\",\"MOBILE_DEVICE\",\"OWA\",\"TEXT_MSGING\",\"PUBLIC_FOLDER_MIGRATION\",\"MAILBOX_MOVE\",\"ADVANCED_THREAT_PROTECTION\",\"ANTI_MALWARE\",\"ANTI_SPAM\",\"DK_IDENTIFIED_MAILS\",\"MBX_JUNK_CONFIG\",\"UM_AUTO_ATTENDANT\",\"UM_CALL_ANSWERING_RULE\",\"UM_DIAL_PLAN\",\"UM_HUNT_GROUP\",\"UM_IP_GATEWAY\",\"UM_MAILBOX\",\"UM_MAILBOX_PIN\",\"UM_MAILBOX_POLICY\",\"UM_PROMPT_MANAGEMENT\",\"CONNECTED_ACCOUNTS\",\"ORGANIZATION\",\"PUBLIC_FOLDER_SYNC\",\"MAIL_TRACE\",\"DETAILED_MALWARE_MATCHES\",\"DETAILED_SPAM_MATCHES\",\"DETAILED_DLP_POLICY_MATCHES\",\"DETAILED_TRANSPORT_RULE_MATCHES\",\"EOP_AUDITING\",\"EOP_CONTENT\",\"EOP_DLP\",\"EOP_EDISCOVERY\",\"EOP_PRESERVATION_POLICY\",\"EOP_SECURITY\",\"EOP_USER_AND_GROUP\",\"ComplianceDLPExchange\",\"ComplianceDLPSharePoint\",\"DataCenterSecurityCmdlet\",\"EDISCOVERY_ACTIVITY\",\"ADVANCED_EDISCOVERY_ACTIVITIES\",\"OD_FILE_FOLDER_ACTIVITIES\",\"OD_SHARING_ACTIVITIES\",\"OD_SYNC_ACTIVITIES\",\"SH_FILE_FOLDER_ACTIVITIES\",\"SH_SHARING_ACTIVITIES\",\"SH_SYNC_ACTIVITIES\",\"SH_SITE_ADMINISTRATION\",\"SH_LIST_ACTIVITIES\",\"SH_LABELING_ACTIVITIES\",\"SWAY\",\"MICROSOFT_TEAMS\",\"MICROSOFT_TEAMS_SETTINGS_OPERATION\",\"POWER_BI\",\"YAMMER_USER_ACTIVITIES\",\"YAMMER_CONFIGURATION_ACTIVITIES\",\"STREAMS_GENERAL\",\"STREAM_VIDEO_ACTIVITIES\",\"STREAM_GROUP_CHANNEL_ACTIVITIES\",\"FORMS_ACTIVITIES\",\"POWER_APPS_ACTIVITIES\",\"POWER_AUTOMATE_ACTIVITIES\",\"AZURE_AD_POLICY\",\"AZURE_AD_DEVICE\",\"AZURE_AD_DIRECTORY_MANAGEMENT\",\"OD_SITE_ADMINISTRATION\",\"OD_LIST_ACTIVITIES\"]},\"TENANT_NAME\":{\"type\":\"string\"},\"ENABLED\":{\"type\":\"boolean\"}}}},\"GENERATION_ENABLED\":{\"type\":\"boolean\"}}}")),
        /**
         * The only constant with a synced file name; every other constant passes null there.
         */
        LICENSE_SKU_DISPLAY_VALUES(6,"LicenseSKUDetails.json","SyncedSKUDetails.json","DefaultLicenseSKUDetails.json",System.getProperty("server.home")+File.separator+"conf"+File.separator+"o365",new JSONObject("{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9_-]+\":{\"type\":\"string\"}}}")),
        USER_PARSER_CONFIGURATION(7,"UserUAPatterns.json",null,"DefaultUAPatterns.json",System.getProperty("server.home")+File.separator+"conf"+File.separator+"o365",new JSONObject("{\"type\":\"object\",\"properties\":{\"ua_search-mapping\":{\"type\":\"object\",\"properties\":{\"regex[(\\\\s)A-Za-z0-9_-]+\":{\"type\":\"string\"}}},\"user_agent_parsers\":{\"uniqueKeys\":[\"matcher\"],\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"matcher\":{\"type\":\"string\"},\"family_replacement\":{\"type\":\"string\"},\"v1_replacement\":{\"type\":\"string\"},\"v2_replacement\":{\"type\":\"string\"}}}},\"os_parsers\":{\"uniqueKeys\":[\"matcher\"],\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"matcher\":{\"type\":\"string\"},\"os_replacement\":{\"type\":\"string\"},\"os_v1_replacement\":{\"type\":\"string\"},\"os_v2_replacement\":{\"type\":\"string\"}}}},\"device_parsers\":{\"uniqueKeys\":[\"matcher\"],\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"matcher\":{\"type\":\"string\"},\"matcher_flag\":{\"type\":\"string\"},\"device_replacement\":{\"type\":\"string\"}}}}}}")),
        APP_INTEGRATION(8,"AppIntegrationConfig.json",null,null,System.getProperty("server.home")+File.separator+"conf",new JSONObject("{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9_-]+\":{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9_-]+\":{\"type\":\"object\",\"properties\":{\"ATTRIBUTES\":{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9_-]+\":{\"type\":\"string\"}}},\"TABLE_NAME\":{\"type\":\"string\"},\"FILTER_FIELD\":{\"type\":\"string\"},\"FILTER_VALUE\":{\"type\":\"string\"},\"FEEDBACK_DETAILS\":{\"type\":\"object\",\"properties\":{\"regex[A-Z]+\":{\"type\":\"object\",\"properties\":{\"CRITERIA\":{\"type\":\"object\",\"properties\":{\"COLUMN_NAME\":{\"type\":\"string\"},\"REFERENCE_ATTRIBUTE\":{\"type\":\"string\"}}},\"TABLE_NAME\":{\"type\":\"string\"},\"ACTION_PARAMS\":{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9_-]+\":{\"type\":\"string\"}}},\"ENABLED\":{\"type\":\"boolean\"},\"ACTION_NAME\":{\"type\":\"string\"},\"UPDATE_COLUMNS\":{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9_-]+\":{\"type\":\"string\"}}}}}}}}}}}}}")),
        /**
         * Unlike the other object schemas, this one has a top-level required list, which
         * validateJSON forwards to JSONUtil.objectSchemaValidation together with the properties.
         */
        DELETE_OLD_DATA(9,"DeleteOldData.json",null,null,System.getProperty("server.home")+File.separator+"conf",new JSONObject("{\"type\":\"object\",\"properties\":{\"MODULE\":{\"type\":\"String\"},\"DAYS_OLD_TO_BE_DELETED\":{\"type\":\"number\"},\"TENANT_NAME\":{\"type\":\"string\"},\"OVERRIDE_DAYS_LIMIT\":{\"type\":\"boolean\"},\"ALLOWED_TABLES\":{\"type\":\"array\",items:{\"type\":\"string\"}},\"RUN_TYPE\":{\"type\":\"string\"},\"ENABLED\":{\"type\":\"boolean\"}},\"required\":[\"DAYS_OLD_TO_BE_DELETED\",\"RUN_TYPE\",\"ENABLED\"]}"));

        /**
         * Id-to-constant index filled by the static block; getFile returns null for an id that is
         * not in it.
         */
        private static final Map<Integer, CustomOptionFiles> LOOKUP = new HashMap<>();
        /**
         * {FILE_ID, FILE_NAME} pairs shown to the default admin. The list is built once, and
         * getFiles hands out this same instance rather than a copy.
         */
        private static JSONArray files = new JSONArray();

        private int fileId;
        private String customizableFileName;
        private String syncedFileName;
        private String defaultFileName;
        private String filePath;
        private JSONObject fileSchema;

        static {
            // Runs after every constant has been constructed, so values() is complete here. Every
            // constant goes into LOOKUP, but APP_INTEGRATION (id 8) joins files only if the
            // app-integration feature is on at class initialization. Turning the feature on later
            // does not add it to this list.
            for(CustomOptionFiles c : CustomOptionFiles.values()) {
                LOOKUP.put(c.getFileId(), c);
                if(c.getFileId() != 8){
                    files.put(new JSONObject().put("FILE_ID",c.getFileId()).put("FILE_NAME",c.getCustomizableFileName()));
                }
                else if(FeatureUtil.isAppIntegrationEnable()){
                    files.put(new JSONObject().put("FILE_ID",c.getFileId()).put("FILE_NAME",c.getCustomizableFileName()));
                }
            }
        }

        /**
         * A null syncedFile or defaultFile means the file has no such variant.
         */
        CustomOptionFiles(int id,String customizableFile,String syncedFile,String defaultFile,String path,JSONObject schema) {
            this.fileId = id;
            this.customizableFileName = customizableFile;
            this.syncedFileName = syncedFile;
            this.defaultFileName = defaultFile;
            this.filePath = path;
            this.fileSchema = schema;
        }

        /**
         * Checks run in order, fetching the user id from AuthUtil for each check. A user with the
         * TP_INTEGRATION delegation who is not the default admin, while the feature is on, sees
         * only the APP_INTEGRATION entry. The default admin sees the full list. Anyone else gets
         * null, so callers must handle null.
         */
        public static JSONArray getFiles(){
            if(HDTRoleHandler.isActionDelegatedForUser(AuthUtil.getUserCredential().getUserId(),"TP_INTEGRATION") && FeatureUtil.isAppIntegrationEnable() && !RoleHandler.isDefaultAdmin(AuthUtil.getUserCredential().getUserId())){
                return new JSONArray().put(new JSONObject().put("FILE_ID",APP_INTEGRATION.getFileId()).put("FILE_NAME",APP_INTEGRATION.getCustomizableFileName()));
            }
            else if(RoleHandler.isDefaultAdmin(AuthUtil.getUserCredential().getUserId())){
                return files;
            }
            return null;
        }

        /**
         * Returns null for any id other than 1 to 9.
         */
        public static CustomOptionFiles getFile(int id) {
            return LOOKUP.get(id);
        }

        public int getFileId() {
            return fileId;
        }

        public String getCustomizableFileName(){
            return customizableFileName;
        }

        public String getSyncedFileName(){
            return syncedFileName;
        }

        public String getDefaultFileName(){
            return defaultFileName;
        }

        public String getFilePath(){
            return filePath;
        }

        /**
         * Unlike getFile, this uses the lookup result directly, so an unknown id throws
         * NullPointerException instead of returning null. Example: id 2 gives
         * <server.home>/conf/AzureEnvironmentsCustom.json.
         */
        public static String getCustomizableFilePath(int id){
            CustomOptionFiles file = LOOKUP.get(id);
            return file.getFilePath()+File.separator+file.getCustomizableFileName();
        }

        public String getCustomizableFilePath(){
            return this.getFilePath()+File.separator+this.getCustomizableFileName();
        }

        /**
         * Only LICENSE_SKU_DISPLAY_VALUES has a synced name; for it this gives
         * <server.home>/conf/o365/SyncedSKUDetails.json.
         */
        public String getSyncedFilePath(){
            return this.getFilePath()+File.separator+this.getSyncedFileName();
        }

        /**
         * Falls back to the customizable name when there is no default file. SESSION_CONFIGURATION
         * therefore resolves to conf/SessionConfiguration.json, the same path as its editable
         * file, while EXECUTION_POLICY resolves to conf/o365/DefaultExecutionPolicy.json.
         */
        public String getDefaultFilePath(){
            return this.getFilePath()+File.separator+(this.getDefaultFileName() != null ? this.getDefaultFileName() : this.getCustomizableFileName());
        }

        /**
         * Returns the constant's own schema object, shared by every caller.
         */
        public JSONObject getSchema(){
            return fileSchema;
        }

    }

    public static JSONArray getFiles() {
        return CustomOptionFiles.getFiles();
    }

    /**
     * Builds a response holding either CONTENT (with DATA or IS_EMPTY, plus an optional size
     * MESSAGE) or eSTATUS, never both. The path lookup sits outside the try, so an unknown id
     * throws to the caller instead of producing eSTATUS.
     */
    public static JSONObject getFileContent(int file_id) {
        JSONObject fileContent = new JSONObject();
        String filePath = CustomOptionFiles.getCustomizableFilePath(file_id);
        JSONObject content = new JSONObject();
        String error = null;
        try {
            File file = new File(filePath);
            // A missing file is reported through eSTATUS rather than as empty CONTENT, and the
            // message tells the user that saving will create it.
            if(file.exists()){
                String data = FileUtil.fileToString(filePath,true,true);
                // Warns when the file exceeds 2 MiB (bytes divided by 1024*1024). For example,
                // 3,250,000 bytes is about 3.10, so MESSAGE reads "Unusual File size: 3.1MB
                // (appx)". The data has already been read by this point, and the warning does not
                // stop it from being returned.
                if(((file.length()/(1024F * 1024F)) > 2)) {
                    content.put("MESSAGE","Unusual File size: "+String.format("%.1f", (file.length() / (1024F * 1024F)))+"MB (appx)");
                }
                // An empty file yields IS_EMPTY instead of a DATA key, so the client can tell an
                // empty file apart from a missing one.
                if(data.isEmpty()){
                    content.put("IS_EMPTY",true);
                }
                else {
                    content.put("DATA",data);
                }
            }
            else{
                error = "File does not exist. It will be created on saving the content";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CustomOptionsHandler -> Exception in getting file content: ", e);
            error = "Error getting file content";
        }
        if(error != null){
            fileContent.put("eSTATUS",error);
        }
        else{
            fileContent.put("CONTENT",content);
        }
        // The DESC help text for DeleteOldData is added whatever the outcome, including when
        // eSTATUS is set. It is HTML, using <br> and &nbsp; for layout.
        if(file_id == 9){
            fileContent.put("DESC","Sample Format: <br>{<br> &nbsp;&nbsp;\"TENANT_NAME\": \"tenantname.onmicrosoft.com\",<br> &nbsp;&nbsp;\"DAYS_OLD_TO_BE_DELETED\": 30,<br> &nbsp;&nbsp;\"ENABLED\": true,<br> &nbsp;&nbsp;\"RUN_TYPE\": \"RUN_ONCE\"<br>}<br><br> TENANT_NAME <br> &nbsp;&nbsp; It is optional. If it is not provided, all the tenants will be included for deletion. <br><br> DAYS_OLD_TO_BE_DELETED <br> &nbsp;&nbsp; Must be greater than or equal to 90 <br><br> ENABLED <br> &nbsp;&nbsp; Must be true or false <br><br> RUN_TYPE <br> &nbsp;&nbsp; If Value given is \"RUN_ONCE\", ES Data would be deleted once saved and ENABLED will be set to false once Deletion is Completed<br>");
        }
        return fileContent;
    }

    public static String removeCommentLines(String content){
        return content.replaceAll("(?m)^\\s*//.*", "").replaceAll("[\n\r\t]","") ;
    }

    /**
     * Returns isValid plus either parsedData or error. The schema's top-level type picks the
     * parser. Object schemas check the parsed object against properties and the optional required
     * list; array schemas check the elements against items with the optional uniqueKeys.
     */
    public static JSONObject validateJSON(int file_id,String data){
        JSONObject result = new JSONObject();
        try {
            // An empty string is accepted as valid without consulting the schema, so saving
            // nothing writes an empty file.
            if(!data.isEmpty()) {
                CustomOptionFiles file = CustomOptionFiles.getFile(file_id);
                JSONObject fileSchema = file.getSchema();
                // Every schema in the enum has type object or array, so one of the two branches
                // below always runs.
                String fileType = fileSchema.getString("type");
                if(fileType.equalsIgnoreCase("object")){
                    JSONObject object = new JSONObject(data);
                    JSONUtil.objectSchemaValidation(fileSchema.getJSONObject("properties"),object,fileSchema.optJSONArray("required"));
                    // parsedData is the parsed value re-serialized by toString, so the saved file
                    // keeps none of the submitted whitespace or layout.
                    result.put("parsedData",object.toString());
                }
                else if(fileType.equalsIgnoreCase("array")){
                    JSONArray array = new JSONArray(data);
                    JSONUtil.arraySchemaValidation(fileSchema.getJSONObject("items"),array,"",fileSchema.optJSONArray("uniqueKeys"));
                    result.put("parsedData",array.toString());
                }
            }
            else{
                result.put("parsedData","");
            }
        }
        catch (JSONException je){
            result.put("error","Invalid JSON Format: "+je.getMessage().split(" at")[0]);
        }
        catch (Exception e){
            // Other exceptions surface with their message unchanged.
            result.put("error",e.getMessage());
        }
        // Validity is derived only from whether an error key was set, so neither branch above sets
        // isValid itself.
        result.put("isValid",!result.has("error"));
        return result;
    }

    /**
     * Steps run in order: strip comment lines, validate, create the file if needed, write the
     * compact parsedData, reload the cached state, and, for DeleteOldData, start the deletion.
     * Invalid input returns the validation error as eSTATUS and leaves the file untouched.
     */
    public static JSONObject saveFileContent(int file_id, String content) {
        JSONObject status = new JSONObject();
        String filePath = CustomOptionFiles.getCustomizableFilePath(file_id);
        String data = removeCommentLines(content);
        try {
            JSONObject validationResult = validateJSON(file_id,data);
            if(validationResult.getBoolean("isValid")){
                // FileUtil.createFile takes the directory and the name separately, while the write
                // below uses the joined path from getCustomizableFilePath.
                if(!new File(filePath).exists()){
                    CustomOptionFiles file = CustomOptionFiles.getFile(file_id);
                    FileUtil.createFile(file.getFilePath(),file.getCustomizableFileName());
                }
                FileUtil.writeToFile(filePath,validationResult.getString("parsedData"));
                // The reload runs only after a successful write, so dependent state is reset once
                // the file holds the new content. The validated text is passed on for the case
                // that uses it directly.
                resetStaticContent(file_id,validationResult.getString("parsedData"));
                // For DeleteOldData, saving also triggers the deletion. The stripped text is
                // parsed again, and ESDataDeletionHandler.deleteOldData's result is returned in
                // place of the sSTATUS message.
                if(file_id == 9){
                    JSONObject obj = new JSONObject(data);
                    return ESDataDeletionHandler.deleteOldData(obj);
                }
                status.put("sSTATUS","File saved successfully!");
            }
            else{
                status.put("eSTATUS",validationResult.getString("error"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CustomOptionsHandler -> Exception in writing content to file: ", e);
            status.put("eSTATUS","Error in writing content to file");
        }
        return status;
    }

    /**
     * An unknown id gives a null constant, and switching on null throws NullPointerException.
     * PROFILE_GENERATION, APP_INTEGRATION and DELETE_OLD_DATA fall through to default and reload
     * nothing here.
     */
    public static void resetStaticContent(int file_id,String content){
        CustomOptionFiles file = CustomOptionFiles.getFile(file_id);
        switch (file){
            case AZURE_ENVIRONMENTS:
                // Only this case uses the content argument. An empty save becomes an empty
                // JSONObject rather than being parsed, because new JSONObject("") would throw.
                JSONObject environment = content.isEmpty() ? new JSONObject() : new JSONObject(content);
                Environment.loadEnvironment(environment);
                break;
            case EXECUTION_POLICY:
                // The execution policy feeds several cached flags and credentials, so each holder
                // is reset in turn.
                ProductHandler.resetExecutionPolicy();
                O365CredentialProvider.resetCredentials();
                PSNativeHandler.resetCanUseEXOModuleStatus();
                Office365Handler.resetRestApiEnabledStatus();
                AuditHandler.resetIsProfileCustomizationEnabled();
                ProfileJob.resetShowJob();
                break;
            case AAD_CONFIGURATION:
                AzureADTenantConfiguration.resetConfigProps();
                break;
            case SESSION_CONFIGURATION:
                // Session limits are reloaded after SessionConfiguration.json changes; the saved
                // text is not passed in.
                PSNativeHandler.resetSessionConfig();
                break;
            case LICENSE_SKU_DISPLAY_VALUES:
                // The license SKU display names are reloaded after the editable SKU file changes.
                DataHandler.loadLicenseSKUsToDisplayValues();
                break;
            case USER_PARSER_CONFIGURATION:
                // The user-agent parser object is rebuilt so that new matcher patterns take
                // effect.
                UserAgentUtil.createUserAgentParserObject();
                break;
            default: break;
        }
    }

}
