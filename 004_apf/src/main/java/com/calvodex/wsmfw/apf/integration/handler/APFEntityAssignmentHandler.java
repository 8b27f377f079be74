/*
 * Reads and deletes rows in the tables that link application configurations to users and groups,
 * and builds JSON lists of applications and attribute options for the UI. Simple lookups query the
 * persistence layer directly through SelectQuery and DataObject. Entity-specific and
 * directory-specific answers come from the implementation ObjectFactory returns for
 * "APF_APPLICATIONS". getEntityMappedAppList gathers config ids per entity kind, loads enabled SSO
 * configs, then enriches each through APFAppHandler, module classes loaded by name and
 * setAdditionalAppAttributes. Every method is static with no shared state, and all but
 * getMappedUserAttrDetails and constructAttributeUIOptions log failures and return a default or
 * partial result instead of throwing.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;
import com.calvodex.wsmfw.apf.sync.util.APFSyncClientUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles assignment of applications to users, groups and other entities.
 */
public class APFEntityAssignmentHandler {

    private static final Logger LOGGER = Logger.getLogger(APFEntityAssignmentHandler.class.getName());

    /**
     * Method implementation to remove existing users from assignment list.
     * @param configID Application config ID.
     * @param userIDS user ids needs to be checked.
     * @return JSONArray new user ids
     */
    public static JSONArray removeExistingUsersFromList(Long configID, JSONArray userIDS){
        JSONArray resultArray = new JSONArray();
        try{
            // All assignment rows of the config are loaded once here, so each id below is matched
            // in memory rather than by a query per id.
            DataObject assignmentDObj = DBUtil.getDataObject("APFAppUserAssignment","APP_CONFIG_ID", configID);
            // With no assignment rows nothing is assigned yet, so the caller's own array is
            // returned as it is, not a filtered copy.
            if(!assignmentDObj.containsTable("APFAppUserAssignment")) return userIDS;
            for (int i = 0; i < userIDS.length(); i++) {
                long userID = userIDS.getLong(i);
                // Example: if user 5 is already assigned to this config, input [5, 7] yields [7];
                // an id listed twice and not assigned is kept twice.
                Row appUserConfigRow = assignmentDObj.getRow("APFAppUserAssignment",new Criteria(Column.getColumn("APFAppUserAssignment","USER_ID"),userID,QueryConstants.EQUAL));
                if(appUserConfigRow == null){
                    resultArray.put(userID);
                }
            }
        }catch(Exception e){
            // On failure, such as a non-numeric element making getLong throw, the ids collected
            // before the error are returned with no sign that the list is incomplete.
            LOGGER.log(Level.SEVERE,"Error occurred while removing users from assignment list :: ", e);
        }
        return resultArray;
    }

    /**
     * Method implementation to remove existing groups from the assignment list
     * @param configId Application config ID.
     * @param groupIds group ids needs to be checked.
     * @return JSONArray new group ids
     */
    public static JSONArray removeExistingGroupsFromList(Long configId, JSONArray groupIds){
        JSONArray resultArray = new JSONArray();
        try {
            DataObject assignmentDObj = DBUtil.getDataObject("APFAppGroupAssignment","APP_CONFIG_ID", configId);
            // Same shortcut as for users: no group rows means every given group id is new, and the
            // input array itself is returned.
            if(!assignmentDObj.containsTable("APFAppGroupAssignment")) return groupIds;
            for (int i = 0; i < groupIds.length(); i++) {
                long groupId = groupIds.getLong(i);
                // Matched against the rows already loaded for this config; only groups with no
                // existing row are copied to the result.
                Row appUserConfigRow = assignmentDObj.getRow("APFAppGroupAssignment",
                        new Criteria(Column.getColumn("APFAppGroupAssignment","GROUP_ID"), groupId, QueryConstants.EQUAL));
                if(appUserConfigRow == null){
                    resultArray.put(groupId);
                }
            }
        }catch(Exception e){
            // A failure mid-loop returns only the group ids gathered so far.
            LOGGER.log(Level.SEVERE,"Error occurred while removing groups from assignment list :: ", e);
        }
        return resultArray;
    }

    /**
     * Method implementation to get assigned user ids.
     * @param configID  Application config ID.
     * @return Assigned user ids.
     */
    public static ArrayList<Long> getAssignedUserIDS(Long configID){
        ArrayList<Long> userIDS = new ArrayList<>();
        try{
            // Queries the assignment table restricted to one config id; only USER_ID is read from
            // each row.
            SelectQuery appUserConfigsQuery = new SelectQueryImpl(Table.getTable("APFAppUserAssignment"));
            appUserConfigsQuery.addSelectColumn(Column.getColumn("APFAppUserAssignment","APP_CONFIG_ID"));
            appUserConfigsQuery.addSelectColumn(Column.getColumn("APFAppUserAssignment","USER_ASSIGNMENT_ID"));
            appUserConfigsQuery.addSelectColumn(Column.getColumn("APFAppUserAssignment","USER_ID"));

            appUserConfigsQuery.setCriteria(new Criteria(Column.getColumn("APFAppUserAssignment","APP_CONFIG_ID")
                    ,configID,QueryConstants.EQUAL));

            DataObject appUserConfigsDO = CommonUtil.getPersistence().get(appUserConfigsQuery);
            Iterator<Row> appUserConfigsItr = appUserConfigsDO.getRows("APFAppUserAssignment");
            while(appUserConfigsItr.hasNext()){
                Row appUserConfigRow = appUserConfigsItr.next();
                // The value is cast to Long and unboxed, so a null USER_ID throws, and the catch
                // below returns the ids read up to that row.
                userIDS.add((long) (Long) appUserConfigRow.get("USER_ID"));
            }
        }catch(Exception e){
            // Errors yield an empty or partial list, which callers cannot tell apart from a config
            // with fewer assignments.
            LOGGER.log(Level.SEVERE,"Error occurred while getting user id's from user assignment table :: ", e);
        }
        return userIDS;
    }

    /**
     * Method implementation to get assigned group ids.
     * @param configID Application config ID.
     * @return Assigned group ids.
     */
    public static ArrayList<Long> getAssignedGroupIDS(Long configID){
        ArrayList<Long> groupIdS = new ArrayList<>();
        try{
            SelectQuery appGroupConfigsQuery = new SelectQueryImpl(Table.getTable("APFAppGroupAssignment"));
            appGroupConfigsQuery.addSelectColumn(Column.getColumn("APFAppGroupAssignment","APP_CONFIG_ID"));
            appGroupConfigsQuery.addSelectColumn(Column.getColumn("APFAppGroupAssignment","GROUP_ASSIGNMENT_ID"));
            appGroupConfigsQuery.addSelectColumn(Column.getColumn("APFAppGroupAssignment","GROUP_ID"));

            appGroupConfigsQuery.setCriteria(new Criteria(Column.getColumn("APFAppGroupAssignment","APP_CONFIG_ID")
                    ,configID,QueryConstants.EQUAL));

            // One row per group assignment of the config; GROUP_ID is unboxed the same way as
            // USER_ID above.
            DataObject appGroupConfigsDO = CommonUtil.getPersistence().get(appGroupConfigsQuery);
            Iterator<Row> appGroupConfigsItr = appGroupConfigsDO.getRows("APFAppGroupAssignment");
            while(appGroupConfigsItr.hasNext()){
                Row appGroupConfigRow = appGroupConfigsItr.next();
                groupIdS.add((long) (Long) appGroupConfigRow.get("GROUP_ID"));
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting group id's from user assignment table :: ", e);
        }
        return groupIdS;
    }

    /**
     * Method implementation to get whether an application is assigned to the given entity.
     * @param entityId Entity ID.
     * @param appConfigId Application config ID.
     * @return true if the application is assigned, false otherwise or on error.
     */
    public static boolean isAppAssignedForEntity(Long entityId, Long appConfigId) {
        try {
            // The integration implementation is looked up on each call and answers the question
            // itself.
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl(
                    "APF_APPLICATIONS");
            return integrationImpl.isAppAssignedForEntity(entityId, appConfigId);
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception :: ", e);
        }
        // Reached only after an exception, so a failed lookup reads the same as an unassigned app.
        return false;
    }

    /**
     * Builds one JSON object per enabled, SSO-enabled application config mapped to the entity
     * through any of the named entity kinds, with names, icons, module list and login data from
     * the modules.
     */
    public static JSONArray getEntityMappedAppList(Long entityID, List<String> entitySelectedList, JSONObject userDetails) {
        LOGGER.log(Level.INFO, "Getting Mapped app user accounts starts...");
        JSONArray mappedAppList = new JSONArray();
        try {
            int count = 0;
            ArrayList appConfigIds = new ArrayList();
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl(
                    "APF_APPLICATIONS");

            for (String entityName : entitySelectedList) {
                APFEntityAssignmentInterface entityInterface = integrationImpl.getInstanceForEntity(entityName);
                // Each entity kind supplies its own mapped config ids for the same entityID.
                ArrayList appConfigIdList = entityInterface.getMappedAppConfigIds(entityID);

                // The first non-empty list is taken as is, so duplicates inside it are kept; they
                // only fold into the IN criteria below.
                if (appConfigIds.size() == 0) {
                    appConfigIds.addAll(appConfigIdList);
                    continue;
                }

                appConfigIds.addAll(appConfigIdList);
                // Later lists are merged and deduplicated through a HashSet, which drops the
                // order: [1, 2] then [2, 3] gives the three ids 1, 2, 3 in set order.
                Set<Integer> appConfigSet = new HashSet<>(appConfigIds);
                appConfigIds.clear();
                appConfigIds.addAll(appConfigSet);
            }

            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigIds.toArray(), QueryConstants.IN, false);
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
            // The SSO capability filter, together with both IS_ENABLED checks, keeps only configs
            // that are enabled and whose SSO capability mapping is also enabled.
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), ApplicationConstants.APFCapability.SSO.getCapabilityName(), QueryConstants.EQUAL));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));

            SelectQuery appQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            appQuery.setCriteria(appConfigCriteria);

            // Inner joins are needed for the capability criteria to apply; a config with no
            // capability rows is dropped from the result.
            appQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
            appQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));

            appQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            appQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
            appQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
            appQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_BIG_ICON"));
            appQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_SMALL_ICON"));

            DataObject appConfigDO = CommonUtil.getPersistence().get(appQuery);
            Iterator appConfigItr = appConfigDO.getRows("APFAppConfig");
            while (appConfigItr.hasNext()) {
                Boolean addHost = true;
                Row appConfigRow = (Row) appConfigItr.next();
                Long appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");
                Long appId = (Long) appConfigRow.get("APP_ID");
                // Each row costs three separate APFAppHandler lookups by app id, for display name,
                // app name and logo class.
                String providerName = (String) APFAppHandler.getAppDetails(appId, "DISPLAY_NAME");
                String appName = (String) APFAppHandler.getAppDetails(appId, "APP_NAME");

                JSONObject appConfigProps = new JSONObject();
                appConfigProps.put("APP_CONFIG_ID", appConfigId);
                appConfigProps.put("APP_ID", appId);
                appConfigProps.put("APP_NAME", appName);
                appConfigProps.put("PROVIDER_NAME", providerName);

                String applicationName = (String) appConfigRow.get("APP_CONFIG_NAME");
                appConfigProps.put("APP_CONFIG_NAME", applicationName);
                appConfigProps.put("LOGO_CLASS", APFAppHandler.getAppDetails(appId, "LOGO_CLASS"));
                appConfigProps.put("APP_BIG_ICON", APFAppHandler.getBase64AppIcon((String) appConfigRow.get("APP_BIG_ICON")));
                appConfigProps.put("APP_SMALL_ICON", APFAppHandler.getBase64AppIcon((String) appConfigRow.get("APP_SMALL_ICON")));

                String mappedUserName = "-";
                // The shown user name comes from the current session's primary email, not from
                // entityID.
                mappedUserName = integrationImpl.getCurrentUserPrimaryEmail();

                // Only modules enabled for this config are returned by this lookup.
                DataObject modulesDO = APFAppHandler.getAppConfigEnabledModulesDO(appConfigId);
                Iterator<Row> modulesItr = modulesDO.getRows("APFModules");
                JSONArray configuredModuleArr = new JSONArray();
                while (modulesItr.hasNext()) {
                    Row moduleRow = modulesItr.next();

                    // Each IMPL_CLASS must name a class with a public no-argument constructor that
                    // implements APFModuleInterface; otherwise the exception ends the whole loop
                    // and the apps already built are returned.
                    APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                    // The module receives appConfigProps itself, so anything it adds lands in the
                    // same JSON that is returned.
                    appModuleInterface.constructIdpLoginUrl(appConfigId, appConfigProps, mappedUserName);
                    configuredModuleArr.put(moduleRow.get("MODULE_NAME"));
                }
                appConfigProps.put("CONFIGURED_MODULES", configuredModuleArr);
                appConfigProps.put("MAPPED_USER_NAME", mappedUserName);
                appConfigProps.put("DISP_USER_NAME", mappedUserName);
                appConfigProps.put("DISP_APPLICATION_NAME", applicationName);
                // The same object comes back, now with IS_ENABLED and possibly IS_NEW_APP added.
                appConfigProps = setAdditionalAppAttributes(appConfigId, appConfigProps);

                if (addHost == true) {
                    // count grows with each append, so explicit indexes match plain appending.
                    mappedAppList.put(count++, appConfigProps);
                }
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred while getting entity mapped applications :: ", e);
        }
        LOGGER.log(Level.INFO, "Getting Mapped app user accounts ends...");
        return mappedAppList;
    }

    /**
     * Adds the config's IS_ENABLED value and, when the config has no access audit row, IS_NEW_APP
     * = true.
     */
    public static JSONObject setAdditionalAppAttributes(Long configID, JSONObject appConfigProps){
        try{
            Row appConfigRow = DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", configID);
            // Any error in the lookups is logged and the props are returned with whatever was
            // already set.
            appConfigProps.put("IS_ENABLED", appConfigRow.get("IS_ENABLED"));
            Row accessAudit = DBUtil.getRowFromTable("APFAppAccessAudit", "APP_CONFIG_ID", configID);
            // When an audit row exists, IS_NEW_APP is left out rather than set to false.
            if(accessAudit == null) appConfigProps.put("IS_NEW_APP", true);
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Error occurred while setting custom app_config props :: ", ex);
        }
        return appConfigProps;
    }

    /**
     * Unlike the other delegating methods, this one logs and rethrows, so callers must handle the
     * failure.
     */
    public static JSONObject getMappedUserAttrDetails(String logonName, JSONObject attributeList) throws Exception {
        try {
            APFIntegrationInterface apfImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            return apfImpl.getMappedUserAttrDetails(logonName, attributeList);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting Mapped user attribute details.", ex);
            throw ex;
        }
    }

    /**
     * Translates ZUIDs to internal USER_ID values through AaaUser, then deletes those users'
     * assignment rows.
     */
    public static boolean unassignAppForUsers(List ZUIDs){
        try {
            ArrayList<Long> userIDs = new ArrayList<>();
            Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "ZUID"), ZUIDs.toArray(), QueryConstants.IN);
            DataObject userObj = CommonUtil.getPersistence().get("AaaUser", userCrit);
            // ZUIDs with no AaaUser row are skipped silently.
            if (userObj.containsTable("AaaUser")) {
            Iterator<Row> rows = userObj.getRows("AaaUser");
            while (rows.hasNext()) {
                Row userRow = rows.next();
                userIDs.add((Long) userRow.get("USER_ID"));
            }
            }
            // The criteria name no config, so the users lose their assignments to every
            // application config, not only one.
            Criteria userMappingCriteria=new Criteria(Column.getColumn("APFAppUserAssignment","USER_ID"),userIDs.toArray(),QueryConstants.IN);
            CommonUtil.getPersistence().delete(userMappingCriteria);
            // true means no exception was raised, not that any row was deleted.
            return true;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while removing appUserMapping for user(s)", e);
            return false;
        }
    }

    /**
     * Returns two option groups for attribute pickers: directory user attributes first, then
     * naming formats.
     */
    public static JSONArray getUserAvailableAttributes() {
        JSONArray attributesArray = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject directoryAttributes = new JSONObject();
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");

            directoryAttributes.put("label", rb.getString("apf.applications.sso.custom_attribute.universal_directory_attributes"));
            directoryAttributes.put("type", ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType());
            // Directory attributes arrive as a JSON object of keys to labels and are turned into
            // text/value options.
            directoryAttributes.put("options", constructAttributeUIOptions(apfApplicationImpl.getDirectoryUserAttributes()));
            // insertLink is false for directory attributes and true for naming formats below, so
            // the UI treats the two groups differently.
            directoryAttributes.put("insertLink", false);

            attributesArray.put(directoryAttributes);

            // Passed as the field names used when converting each naming format into a select
            // option.
            String[] modelJSONKeys = new String[]{"displayName" ,"attributeId" };

            JSONObject namingFormatAttributes = new JSONObject();
            namingFormatAttributes.put("label", rb.getString("apf.applications.sso.custom_attribute.naming_format_attributes"));
            namingFormatAttributes.put("type", ApplicationConstants.APFAppResponseAttributeType.NAMING_FORMAT.getAppAttributeType());
            namingFormatAttributes.put("options",APFSyncClientUtil.getAsAPFSelectOptions(APFAttributeHandler.getAllNamingFormatsAsList(),modelJSONKeys));
            namingFormatAttributes.put("insertLink", true);
            attributesArray.put(namingFormatAttributes);
        } catch (Exception ex) {
            // A failure after the first group is added returns the array with that group only.
            LOGGER.log(Level.SEVERE, "Error occurred while fetching directory user attributes :: " + ex.getMessage(), ex);
        }
        return attributesArray;
    }

    /**
     * Each key/value pair becomes an option whose text is the value and whose value is the key:
     * {"mail": "Email"} gives [{"text": "Email", "value": "mail"}].
     */
    public static  JSONArray constructAttributeUIOptions(JSONObject optionsObject){
        JSONArray optionsArray = new JSONArray();
        // An empty object gives an empty array; a null argument throws, since there is no try
        // here.
        if(!optionsObject.isEmpty()){
            Iterator<String> keys = optionsObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject option = new JSONObject();
                // getString throws for a value that is not a string, and that propagates to the
                // caller.
                option.put("text", optionsObject.getString(key));
                option.put("value", key);
                optionsArray.put(option);
            }
        }
        return optionsArray;
    }
}
