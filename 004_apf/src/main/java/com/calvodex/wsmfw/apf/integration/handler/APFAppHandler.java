/*
 * Serves the application catalogue and per-application configurations kept in the APF tables, and
 * returns most results as JSON:API-style objects with id, type and attributes. Read methods build
 * SelectQuery joins over applications, modules, capabilities, categories and UI fields, most of
 * them scoped by APFCommonUtil.appendServiceEndpoint, and reshape the rows into JSON. Write
 * methods gather rows in one DataObject and persist them in a single add or update. They then call
 * each module implementation named by its IMPL_CLASS column through reflection hooks such as
 * postAdd and handleAdvConfiguration. Entity assignment, access tasks and default-value lookups go
 * to the APF_APPLICATIONS implementation taken from ObjectFactory.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.common.util.APFConstants;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFAppFieldInterface;
import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no instance state; each nested enum fills its lookup
 * map once in a static initialiser.
 */
public class APFAppHandler {

    private static final Logger LOGGER = Logger.getLogger(APFAppHandler.class.getName());

    /**
     * addOrUpdateConfigDetails stores this as SUPPORTED_FOR for a common config parameter when no
     * <param>_FIELD_FOR value is given. It marks the parameter as applying to every module rather
     * than to one MODULE_ID.
     */
    public static final Long ALL_MODULE_FLAG = 0L;
    /**
     * APP_NAME of the catalogue row that addOrUpdateCustomAppData looks up to get the shared
     * custom application's APP_ID.
     */
    public static final String CUSTOM_APP = "CUSTOM_APP";
    public static final String USER = "user" ;
    /**
     * Keys are MODULE_NAME values. This JSONObject is shared by the whole process, so its entries
     * are meant to be read, not changed.
     */
    public static final JSONObject ALLOW_HOST_LIST = new JSONObject()
                                                                .put("SAML_SSO", false)
                                                                .put("PASSWORD_SYNC", true)
                                                                .put("SCIM", false)
                                                                .put("OAUTH_SSO", false);

    // Module name -> implementation instance; on a missing key all modules are loaded from APFModules
    private static JSONObject moduleImplCache = new JSONObject() {
        // Only this get(String) triggers the reload; has() and direct map reads see only what is
        // already cached. If the key is still absent after reloading, super.get throws and the
        // catch turns that into null. A failing query or a class that cannot be instantiated also
        // gives null, so callers check for null rather than catch JSONException.
        @Override
        public Object get(String key) throws JSONException {
            if (has(key)) {
                return super.get(key);
            }
            try {
                SelectQuery modulesQuery = new SelectQueryImpl(Table.getTable("APFModules"));
                modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
                modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
                modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_DISPLAY_NAME"));
                modulesQuery.addSelectColumn(Column.getColumn("APFModules", "IMPL_CLASS"));
                modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_COMPONENT_PATH"));
                modulesQuery.addSelectColumn(Column.getColumn("APFModules", "SUPPORTED_CAPABILITY_BIT"));
                modulesQuery.addSelectColumn(Column.getColumn("APFModules", "ENFORCE_AUTO_LINKING"));
                // The query goes through appendServiceEndpoint like the other catalogue reads
                // here, so the cache holds only the modules that scoped query returns.
                APFCommonUtil.appendServiceEndpoint(modulesQuery);
                DataObject dataObject = CommonUtil.getPersistence().get(modulesQuery);
                if (dataObject.containsTable("APFModules")) {
                    Iterator<Row> it = dataObject.getRows("APFModules");
                    while (it.hasNext()) {
                        Row moduleRow = it.next();
                        String className = moduleRow.get("IMPL_CLASS").toString();
                        // Rows with a blank IMPL_CLASS stay out of the cache. Every other module
                        // is instantiated with its no-argument constructor and the instance is
                        // reused until a later miss reloads the table and replaces it.
                        if (className != null && !"".equals(className.trim())) {
                            APFAppHandler.moduleImplCache.put(moduleRow.get("MODULE_NAME").toString(), Class.forName(className).newInstance());
                        }
                    }
                }
                return super.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    };

    /**
     * Lists the accepted entity kinds. assignEntitiesToApp, unassignEntitiesToApp and
     * initiateAccessMgmtTask compare the caller's string with these constant names through
     * EnumUtils.isValidEnum, which is case-sensitive. Each constant also carries a model flag
     * name.
     */
    public enum EntityMapping {
        USER("HAS_USER"),
        GROUP("HAS_GROUP"),
        POLICY("HAS_POLICY");

        private String modelBooleanAttribute;

        EntityMapping(String modelBooleanAttribute) {
            this.modelBooleanAttribute = modelBooleanAttribute;
        }

        /**
         * Returns the HAS_* attribute name set for the constant, for example HAS_GROUP for GROUP.
         */
        public String getDefaultBooleanAttribute() {
            return modelBooleanAttribute;
        }
    }

    /**
     * Builds the category filter list for the catalogue. A category appears only if it is linked
     * to at least one visible application, because every join is inner and IS_VISIBLE must be
     * true. IS_SELECTED starts as false for the UI to toggle. On any exception the categories
     * built so far are returned.
     */
    public static JSONArray getAppCategories(){

        JSONArray categoryArray = new JSONArray();
        try {

            // APFAppProps is joined only so that the IS_VISIBLE filter can be applied; none of its
            // columns are selected.
            SelectQuery applicationQuery = DBUtil.getJoinQuery("APFApplications", "APFApplicationVsCategory", "APP_ID", "APP_ID", Join.INNER_JOIN, null);
            applicationQuery.addJoin(new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            applicationQuery.addJoin(new Join("APFApplicationVsCategory", "APFAppCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));

            applicationQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));

            applicationQuery.addSelectColumn(Column.getColumn("APFAppCategory", "CATEGORY_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFAppCategory", "CATEGORY_NAME"));
            applicationQuery.addSelectColumn(Column.getColumn("APFAppCategory", "DISPLAY_NAME"));

            applicationQuery.addSelectColumn(Column.getColumn("APFApplicationVsCategory", "UNIQUE_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFApplicationVsCategory", "APP_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFApplicationVsCategory", "CATEGORY_ID"));

            Criteria appCriteria = new Criteria(Column.getColumn("APFAppProps", "IS_VISIBLE"), true, QueryConstants.EQUAL);

            applicationQuery.setCriteria(appCriteria);

            APFCommonUtil.appendServiceEndpoint(applicationQuery);

            DataObject applicationDO = CommonUtil.getPersistence().get(applicationQuery);

            if(applicationDO.containsTable("APFAppCategory")) {

                Iterator<Row> appCategoriesItr = applicationDO.getRows("APFAppCategory");

                while (appCategoriesItr.hasNext()) {

                    Row appCategoryRow = appCategoriesItr.next();

                    JSONObject category = new JSONObject();
                    JSONObject attributes = JSONUtil.rowToJSON(appCategoryRow);

                    Criteria appVsCategoryCriteria = new Criteria(Column.getColumn("APFApplicationVsCategory", "CATEGORY_ID"), appCategoryRow.get("CATEGORY_ID"), QueryConstants.EQUAL);

                    // getRows with a criteria filters the DataObject already fetched instead of
                    // querying again. The count therefore covers only visible applications: a
                    // category linked to three visible apps gets APP_COUNT 3.
                    attributes.put("APP_COUNT", APFCommonUtil.getSize(applicationDO.getRows("APFApplicationVsCategory", appVsCategoryCriteria)));
                    attributes.put("IS_SELECTED", false);

                    category.put("id", appCategoryRow.get("CATEGORY_ID"));
                    category.put("type", "application-category");
                    category.put("attributes", attributes);

                    categoryArray.put(category);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application categories :: ", e);
        }

        return categoryArray;
    }

    /**
     * Same shape as getAppCategories, but for modules, and it also drops custom applications, so a
     * module used only by custom apps is absent. APP_COUNT is the number of visible non-custom
     * apps mapped to the module.
     */
    public static JSONArray getApplicationModules() {

        JSONArray moduleArray = new JSONArray();
        try {

            SelectQuery applicationQuery = DBUtil.getJoinQuery("APFApplications", "APFAppVsModule", "APP_ID", "APP_ID", Join.INNER_JOIN, null);
            applicationQuery.addJoin(new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            applicationQuery.addJoin(new Join("APFAppVsModule", "APFModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));

            applicationQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));

            applicationQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
            applicationQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_DISPLAY_NAME"));
            applicationQuery.addSelectColumn(Column.getColumn("APFModules", "IMPL_CLASS"));
            applicationQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_COMPONENT_PATH"));
            applicationQuery.addSelectColumn(Column.getColumn("APFModules", "SUPPORTED_CAPABILITY_BIT"));
            applicationQuery.addSelectColumn(Column.getColumn("APFModules", "ENFORCE_AUTO_LINKING"));

            applicationQuery.addSelectColumn(Column.getColumn("APFAppVsModule", "MODULE_MAPPING_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFAppVsModule", "MODULE_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFAppVsModule", "APP_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFAppVsModule", "PRIORITY"));

            Criteria appCriteria = new Criteria(Column.getColumn("APFAppProps", "IS_VISIBLE"), true, QueryConstants.EQUAL);

            appCriteria = appCriteria.and(new Criteria(Column.getColumn("APFAppProps", "IS_CUSTOM_APP"),false, QueryConstants.EQUAL));

            applicationQuery.setCriteria(appCriteria);

            APFCommonUtil.appendServiceEndpoint(applicationQuery);

            DataObject applicationDO = CommonUtil.getPersistence().get(applicationQuery);

            if (applicationDO.containsTable("APFModules")) {

                Iterator<Row> appModulesItr = applicationDO.getRows("APFModules");

                while(appModulesItr.hasNext()) {

                    Row appModuleRow = appModulesItr.next();

                    JSONObject module = new JSONObject();
                    JSONObject attributes = JSONUtil.rowToJSON(appModuleRow);

                    Criteria appVsModuleCriteria = new Criteria(Column.getColumn("APFAppVsModule", "MODULE_ID"), appModuleRow.get("MODULE_ID"), QueryConstants.EQUAL);

                    attributes.put("APP_COUNT", APFCommonUtil.getSize(applicationDO.getRows("APFAppVsModule", appVsModuleCriteria)));
                    attributes.put("IS_SELECTED", false);

                    module.put("id", appModuleRow.get("MODULE_ID"));
                    module.put("type", "application-module");
                    module.put("attributes", attributes);

                    moduleArray.put(module);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting application modules :: ", e);
        }

        return moduleArray;
    }

    /**
     * Same shape as getApplicationModules, for capabilities. APP_COUNT counts the visible
     * non-custom applications mapped to each capability, and IS_SELECTED starts as false.
     */
    public static JSONArray getApplicationCapabilities() {

        JSONArray capabilitieArray = new JSONArray();
        try {

            SelectQuery applicationQuery = DBUtil.getJoinQuery("APFApplications", "APFAppVsCapability", "APP_ID", "APP_ID", Join.INNER_JOIN, null);
            applicationQuery.addJoin(new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            applicationQuery.addJoin(new Join("APFAppVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));

            applicationQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));

            applicationQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
            applicationQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_DISPLAY_NAME"));
            applicationQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_BIT"));
            applicationQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_DESCRIPTION"));

            applicationQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "CAPABILITY_MAPPING_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "CAPABILITY_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "APP_ID"));
            applicationQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "PRIORITY"));

            Criteria appCriteria = new Criteria(Column.getColumn("APFAppProps", "IS_VISIBLE"), true, QueryConstants.EQUAL);

            appCriteria = appCriteria.and(new Criteria(Column.getColumn("APFAppProps", "IS_CUSTOM_APP"),false, QueryConstants.EQUAL));

            applicationQuery.setCriteria(appCriteria);

            APFCommonUtil.appendServiceEndpoint(applicationQuery);

            DataObject applicationDO = CommonUtil.getPersistence().get(applicationQuery);

            if (applicationDO.containsTable("APFCapabilities")) {

                Iterator<Row> appCapabilitiesItr = applicationDO.getRows("APFCapabilities");

                while(appCapabilitiesItr.hasNext()) {

                    Row appCapabilityRow = appCapabilitiesItr.next();

                    JSONObject capability = new JSONObject();
                    JSONObject attributes = JSONUtil.rowToJSON(appCapabilityRow);

                    Criteria appVsCapabilityCriteria = new Criteria(Column.getColumn("APFAppVsCapability", "CAPABILITY_ID"), appCapabilityRow.get("CAPABILITY_ID"), QueryConstants.EQUAL);

                    attributes.put("APP_COUNT", APFCommonUtil.getSize(applicationDO.getRows("APFAppVsCapability", appVsCapabilityCriteria)));
                    attributes.put("IS_SELECTED", false);

                    capability.put("id", appCapabilityRow.get("CAPABILITY_ID"));
                    capability.put("type", "application-capability");
                    capability.put("attributes",attributes);

                    capabilitieArray.put(capability);
                }
            }

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting application capabilities :: ", e);
        }

        return capabilitieArray;
    }

    /**
     * Returns every capability row as plain JSON, without the id/type/attributes wrapper the other
     * list methods add and without any visibility filter. An exception leaves the array empty or
     * partial.
     */
    public static JSONArray getCapabilities() {

        JSONArray capabilities = new JSONArray();
        try {

            SelectQuery capabilitiesQuery = new SelectQueryImpl(Table.getTable("APFCapabilities"));

            capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
            capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
            capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_DISPLAY_NAME"));
            capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_DESCRIPTION"));
            capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_BIT"));

            APFCommonUtil.appendServiceEndpoint(capabilitiesQuery);

            Iterator<Row> iterator = CommonUtil.getPersistence().get(capabilitiesQuery).getRows("APFCapabilities");

            while(iterator.hasNext()) {

                Row row = iterator.next();

                capabilities.put(JSONUtil.rowToJSON(row));
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting capabilities :: ", e);
        }

        return capabilities;
    }

    /**
     * Built from the APP_UI_LHS enum, not from the database, so the list and its order follow the
     * constant declarations. Each id is the LHS bit, the same value getApplications reports in
     * SUPPORTED_LHS_LIST.
     */
    public static JSONArray getApplicationLHS() {

        String type = APFResources.ResourceType.APPLICATION_NAV_LABEL.getResType();

        JSONArray lhs = new JSONArray();

        try {

            for (APP_UI_LHS appUiLhs : APP_UI_LHS.values()) {

                JSONObject lhsAttrs = new JSONObject();
                lhsAttrs.put("LHS_BIT", appUiLhs.getLHSBit());
                lhsAttrs.put("LHS_NAME", appUiLhs.getLHSName());
                lhsAttrs.put("LHS_DISPLAY_NAME", appUiLhs.getLHSDisplayName());
                lhsAttrs.put("SUPPORTED_CAPS_BIT", appUiLhs.getSupportedCapsBit());

                JSONObject lhsObject = new JSONObject();
                lhsObject.put("id", appUiLhs.getLHSBit());
                lhsObject.put("type", type);
                lhsObject.put("attributes", lhsAttrs);

                lhs.put(lhsObject);
            }
        }

        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting application lhs :: ", e);
        }
        return lhs;
    }

    /**
     * Lists visible, non-custom applications one page at a time, or a single application when
     * data.id is non-zero. A light query first finds the matching APP_IDs, sorted by
     * APFAppProps.PRIORITY, to get the total count and the page of IDs. The wide join then runs
     * only for those IDs, and category, modules, capabilities and LHS bits are assembled for each.
     * The request may carry SEARCH, FILTER, PAGE_NUMBER and PAGE_SIZE under data.attributes.
     * Exceptions are logged and leave resp without data or meta.
     */
    public static JSONObject getApplications(JSONObject request) {

        JSONObject resp = new JSONObject();
        JSONObject meta = new JSONObject();
        JSONArray applications = new JSONArray();

        JSONObject reqAttributes = new JSONObject();
        // Zero means no single application was requested; optLong also returns 0 when id is
        // missing or not numeric.
        Long id = 0L;

        if (request.has("data"))
        {
            JSONObject data = request.getJSONObject("data");
            id = data.optLong("id", 0L);
            reqAttributes = data.has("attributes") ? data.getJSONObject("attributes") : new JSONObject();
        }

        try {

            Persistence persistence = CommonUtil.getPersistence();

            // Every join is inner, so only applications with at least one category, one module and
            // one capability mapping come back from this query.
            SelectQuery appsQuery = DBUtil.getJoinQuery("APFApplications", "APFApplicationVsCategory", "APP_ID", "APP_ID", Join.INNER_JOIN, null);
            appsQuery.addJoin(new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appsQuery.addJoin(new Join("APFApplications", "APFAppVsModule", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appsQuery.addJoin(new Join("APFAppVsModule", "APFModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
            appsQuery.addJoin(new Join("APFApplications", "APFAppVsCapability", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appsQuery.addJoin(new Join("APFAppVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));

            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_TYPE"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "DESCRIPTION"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "LOGO_CLASS"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "SUPPORTED_LHS_BIT"));

            appsQuery.addSelectColumn(Column.getColumn("APFApplicationVsCategory", "UNIQUE_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplicationVsCategory", "APP_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplicationVsCategory", "CATEGORY_ID"));

            appsQuery.addSelectColumn(Column.getColumn("APFAppVsModule", "MODULE_MAPPING_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFAppVsModule", "APP_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFAppVsModule", "MODULE_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFAppVsModule", "PRIORITY"));

            appsQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
            appsQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_DISPLAY_NAME"));
            appsQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_COMPONENT_PATH"));
            appsQuery.addSelectColumn(Column.getColumn("APFModules", "ENFORCE_AUTO_LINKING"));

            appsQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "CAPABILITY_MAPPING_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "APP_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "CAPABILITY_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "PRIORITY"));

            appsQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
            appsQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_DISPLAY_NAME"));
            appsQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_DESCRIPTION"));
            appsQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_BIT"));

            Criteria appCriteria = new Criteria(Column.getColumn("APFAppProps", "IS_CUSTOM_APP"),false, QueryConstants.EQUAL);
            appCriteria = appCriteria.and(new Criteria(Column.getColumn("APFAppProps", "IS_VISIBLE"), true, QueryConstants.EQUAL));

            // A given id is combined with the visibility and non-custom filters, so a hidden or
            // custom application yields an empty data array instead of its details.
            appCriteria = id == 0 ? appCriteria : appCriteria.and(new Criteria(Column.getColumn("APFApplications", "APP_ID"), id, QueryConstants.EQUAL));
            // This sort applies to the detail query; the page order itself comes from the same
            // sort added to appIdQuery below.
            appsQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppProps", "PRIORITY"), true));

            String searchStr = reqAttributes.optString("SEARCH", null);
            // SEARCH is trimmed, lower-cased and matched as a substring of DISPLAY_NAME. The final
            // false argument makes the comparison ignore case, so "abc" matches a display name
            // "XAbCY".
            if (searchStr != null && !searchStr.equals("")) {

                Criteria searchCriteria = new Criteria(Column.getColumn("APFApplications", "DISPLAY_NAME"), StringUtil.formatCriteriaValue(searchStr.toLowerCase().trim(), QueryConstants.CONTAINS), QueryConstants.CONTAINS, false);
                appCriteria = appCriteria == null ? searchCriteria : appCriteria.and(searchCriteria);
            }

            JSONObject filterdata = reqAttributes.optJSONObject("FILTER");
            // A non-empty FILTER is skipped entirely when SELECT_ALL is true. The ID lists from
            // categories, modules, capabilities and CONNECTION are joined into one list, so an
            // application that matches any one selected group is admitted. Duplicate IDs only
            // repeat values in the IN clause. When no entry is selected and CONNECTION is absent,
            // appIds stays empty and no filter is added.
            if (filterdata != null && filterdata.length() > 0 && !filterdata.optBoolean("SELECT_ALL")) {

                Criteria filterCriteria = null;

                JSONArray categoryIds = new JSONArray();
                JSONArray capabilityIds = new JSONArray();
                JSONArray moduleIds = new JSONArray();

                List<Long> appIds = new ArrayList<>();

                if(filterdata.has("CATEGORIES"))
                {
                    JSONArray categoryArray = filterdata.optJSONArray("CATEGORIES");

                    for (int i = 0; i < categoryArray.length(); i++)
                    {
                        JSONObject category = categoryArray.optJSONObject(i);
                        // Only entries flagged IS_SELECTED count; optLong gives 0 for an entry
                        // without CATEGORY_ID.
                        if (category.optBoolean("IS_SELECTED"))
                        {
                            categoryIds.put(category.optLong("CATEGORY_ID"));
                        }
                    }
                    if (categoryIds.length() > 0) {

                        Criteria criteria = new Criteria(Column.getColumn("APFApplicationVsCategory", "CATEGORY_ID"), JSONUtil.getObjectArray(categoryIds), QueryConstants.IN);
                        appIds.addAll(getAppIdList("APFApplicationVsCategory", criteria));
                    }

                }

                if(filterdata.has("MODULES"))
                {
                    JSONArray moduleArray = filterdata.optJSONArray("MODULES");

                    for (int i = 0; i < moduleArray.length(); i++)
                    {
                        JSONObject module = moduleArray.optJSONObject(i);
                        if (module.optBoolean("IS_SELECTED"))
                        {
                            moduleIds.put(module.optLong("MODULE_ID"));
                        }
                    }
                    if (moduleIds.length() > 0) {

                        Criteria criteria = new Criteria(Column.getColumn("APFAppVsModule", "MODULE_ID"), JSONUtil.getObjectArray(moduleIds), QueryConstants.IN);
                        appIds.addAll(getAppIdList("APFAppVsModule", criteria));
                    }
                }

                if(filterdata.has("CAPABILITIES"))
                {
                    JSONArray capabilityArray = filterdata.optJSONArray("CAPABILITIES");

                    for (int i = 0; i < capabilityArray.length(); i++)
                    {
                        JSONObject capability = capabilityArray.optJSONObject(i);
                        if (capability.optBoolean("IS_SELECTED"))
                        {
                            capabilityIds.put(capability.optLong("CAPABILITY_ID"));
                        }
                    }
                    if (capabilityIds.length() > 0) {

                        Criteria criteria = new Criteria(Column.getColumn("APFAppVsCapability", "CAPABILITY_ID"), JSONUtil.getObjectArray(capabilityIds), QueryConstants.IN);
                        appIds.addAll(getAppIdList("APFAppVsCapability", criteria));
                    }
                }

                // CONNECTION works as a presence flag and its value is ignored. It admits every
                // application that has an APFAppVsAuthCredentialType mapping, except the one
                // directory application excluded here by name.
                if(filterdata.has("CONNECTION"))
                {
                    Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), new String[]{"AZURE_DIRECTORY"}, QueryConstants.NOT_IN);
                    appIds.addAll(getAppIdList("APFAppVsAuthCredentialType", criteria));
                }

                if (!appIds.isEmpty()) {

                    filterCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), JSONUtil.getObjectArray(new JSONArray(appIds)), QueryConstants.IN);
                    appCriteria = appCriteria == null ? filterCriteria : appCriteria.and(filterCriteria);
                }
            }

            // Only APFAppProps is joined here, so appCriteria may use only APFApplications and
            // APFAppProps columns. The search and filter parts meet this rule because category,
            // module and capability choices were already turned into APP_ID lists.
            SelectQuery appIdQuery = DBUtil.getJoinQuery("APFApplications","APFAppProps","APP_ID","APP_ID", Join.INNER_JOIN, null);
            appIdQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            appIdQuery.setCriteria(appCriteria);
            appIdQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppProps", "PRIORITY"), true));
            APFCommonUtil.appendServiceEndpoint(appIdQuery);

            Integer pageNumber = reqAttributes.optInt("PAGE_NUMBER", 1);
            Integer pageSize = reqAttributes.optInt("PAGE_SIZE", 25);
            // The total is counted under the full criteria before any range is set, so the meta
            // describes the whole result, not this page.
            JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, (int) DBUtilHandler.getTotalCount(appIdQuery, "APFApplications", "APP_ID", true));

            // The range is set only after counting; setting it first would make the total cover
            // one page. With the defaults this fetches page 1 with up to 25 IDs.
            appIdQuery.setRange(DBUtil.constructRange(pageNumber, pageSize));

            DataObject appIdsDO = persistence.get(appIdQuery);

            // The detail query is restricted only by this page's IDs; those IDs already passed the
            // visibility, search and filter criteria in appIdQuery.
            appsQuery.setCriteria(new Criteria(Column.getColumn("APFApplications", "APP_ID"),JSONUtil.getObjectArray(new JSONArray(getAppIdList(appIdsDO))), QueryConstants.IN));
            APFCommonUtil.appendServiceEndpoint(appsQuery);

            DataObject appsDO = persistence.get(appsQuery);

            if (appsDO.containsTable("APFApplications")) {

                String appResType = APFResources.ResourceType.APPLICATION.getResType();

                Iterator appsItr = appsDO.getRows("APFApplications");

                while (appsItr.hasNext()) {

                    Row appRow = (Row) appsItr.next();
                    Long appId = (Long) appRow.get("APP_ID");

                    String appName = (String) appRow.get("APP_NAME");

                    JSONObject appAttributes = new JSONObject();
                    appAttributes.put("APP_NAME", appName);
                    appAttributes.put("DISPLAY_NAME", appRow.get("DISPLAY_NAME"));
                    appAttributes.put("LOGO_CLASS", appRow.get("LOGO_CLASS"));

                    JSONArray lhs = new JSONArray();
                    for(APP_UI_LHS appUiLhs : APP_UI_LHS.values()){
                        // Each LHS constant is a single bit, so the mask test keeps the bits set
                        // in SUPPORTED_LHS_BIT. A value of 5 gives 5&1 = 1 (SSO) and 5&4 = 4
                        // (CONNECTION), while bits 2 and 8 fail, producing [1, 4]. The column is
                        // unboxed, so it must not be null.
                        if((appUiLhs.getLHSBit()&(Long)appRow.get("SUPPORTED_LHS_BIT"))==appUiLhs.getLHSBit().longValue())
                        {
                            lhs.put(appUiLhs.getLHSBit());
                        }
                    }
                    appAttributes.put("SUPPORTED_LHS_LIST", lhs);

                    // getRow returns the first matching mapping, so an application linked to
                    // several categories reports only one CATEGORY_ID.
                    Row appCategoryRow = appsDO.getRow("APFApplicationVsCategory",new Criteria(Column.getColumn("APFApplicationVsCategory", "APP_ID"), appId, QueryConstants.EQUAL));

                    appAttributes.put("CATEGORY_ID", appCategoryRow.get("CATEGORY_ID"));

                    JSONArray modules = new JSONArray();

                    Iterator<Row> appVsModulesItr = appsDO.getRows("APFAppVsModule", new Criteria(Column.getColumn("APFAppVsModule","APP_ID"),appId,QueryConstants.EQUAL));

                    while ((appVsModulesItr.hasNext())) {

                        Row appVsModuleRow = appVsModulesItr.next();

                        // The DataObject holds the modules of every application on the page; each
                        // mapping row finds its own module by MODULE_ID.
                        Row moduleRow = appsDO.getRow("APFModules", new Criteria(Column.getColumn("APFModules", "MODULE_ID"), appVsModuleRow.get("MODULE_ID"), QueryConstants.EQUAL));
                        modules.put(JSONUtil.rowToJSON(moduleRow));
                    }

                    appAttributes.put("MODULES_LIST", modules);

                    JSONArray capabilities = new JSONArray();

                    SortColumn sortColumn = new SortColumn("APFAppVsCapability", "PRIORITY", true);
                    // The shared APFAppVsCapability rows are sorted by PRIORITY before the
                    // filtered iteration below, so each application's capabilities are listed in
                    // ascending priority.
                    appsDO.sortRows("APFAppVsCapability", new SortColumn[]{sortColumn});

                    // appsDO holds the capabilities of every application on the page, so the
                    // IMPORTSYNC check is limited to this application's own capability mappings.
                    Row importSyncRow = appsDO.getRow("APFCapabilities", new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "IMPORTSYNC", QueryConstants.EQUAL, false));
                    Criteria appImportSyncCriteria = new Criteria(Column.getColumn("APFAppVsCapability", "APP_ID"), appId, QueryConstants.EQUAL);
                    boolean appHasImportSync = importSyncRow != null && appsDO.getRow("APFAppVsCapability", appImportSyncCriteria.and(new Criteria(Column.getColumn("APFAppVsCapability", "CAPABILITY_ID"), importSyncRow.get("CAPABILITY_ID"), QueryConstants.EQUAL))) != null;
                    // The flag needs both conditions: the application is the directory app listed
                    // in isUnsupportedConnectionForApp, and it has an IMPORTSYNC mapping. Every
                    // other application gets false whatever its capabilities.
                    appAttributes.put("IS_UNSUPPORTED_CONNECTION_TYPE", isUnsupportedConnectionForApp(appName) && appHasImportSync);
                    Iterator<Row> appVsCapabilitiesItr = appsDO.getRows("APFAppVsCapability", new Criteria(Column.getColumn("APFAppVsCapability","APP_ID"),appId,QueryConstants.EQUAL));

                    while (appVsCapabilitiesItr.hasNext()) {

                        Row appVsCapabilityRow = appVsCapabilitiesItr.next();

                        Row capabilityRow = appsDO.getRow("APFCapabilities", new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_ID"), appVsCapabilityRow.get("CAPABILITY_ID"), QueryConstants.EQUAL));

                        JSONObject capabilityObject = JSONUtil.rowToJSON(capabilityRow);

                        // HELP_LINK is an i18n key, not a URL: the capability name SSO gives
                        // appfw.applications.app_config.capability.sso.help_link.
                        capabilityObject.put("HELP_LINK", "appfw.applications.app_config.capability." + ((String) capabilityRow.get("CAPABILITY_NAME")).toLowerCase() + ".help_link");

                        capabilities.put(capabilityObject);
                    }

                    appAttributes.put("SUPPORTED_CAPABILITY_LIST", capabilities);

                    JSONObject application = new JSONObject();
                    application.put("id", Long.toString(appId));
                    application.put("type", appResType);
                    application.put("attributes", appAttributes);

                    // For a single-application request the first object built is returned at once,
                    // without meta; the id criteria allow at most that one application.
                    if(id != 0) {
                        resp.put("data", application);
                        return resp;
                    }

                    applications.put(application);
                }
            }

            resp.put("data", applications);
            resp.put("meta", meta);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting applications :: ", e);
        }

        return resp;
    }

    /**
     * Returns one application's configuration form as JSON:API data plus an included list of
     * sub-fields. CONNECTION selects credential fields and any other requestedResourceType selects
     * non-credential ones. One scope then applies, checked in order: a credential type when
     * appCredentialType is not -1, else a module when moduleId is not -1, else, for GENERAL, only
     * fields mapped to neither. Child fields are left out of data and listed under included with
     * their CHECK_VALUE. On failure, whatever responseObject holds so far is returned.
     */
    public static JSONObject getApplicationUIFields(Long appId, String requestedResourceType,Long moduleId,Long credentialId,Long appCredentialType, JSONArray pageDetails) {

        String type = APFResources.ResourceType.APPLICATION_UI_FIELD.getResType();

        JSONObject responseObject = new JSONObject();
        JSONArray uiFields = new JSONArray();
        JSONArray includedArray = new JSONArray();
        try {

            Criteria uiFieldsCriteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL);
            uiFieldsCriteria = uiFieldsCriteria.and(new Criteria(Column.getColumn("APFUIFields", "IS_CREDENTIAL_FIELD"), requestedResourceType.equals("CONNECTION"), QueryConstants.EQUAL));

            SelectQuery uiFieldsQuery = DBUtil.getJoinQuery("APFUIFields", "APFAppVsUIFields", "FIELD_ID", "FIELD_ID", Join.INNER_JOIN, null);
            uiFieldsQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppVsUIFields", "UI_ORDER"), true));

            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_DISPLAY_NAME"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_TYPE"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_HANDLING_CLASS"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_VALUE"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_CREDENTIAL_FIELD"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));

            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "APP_ID"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "SECTION_ID"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "TOOLTIP_DESC"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "PLACE_HOLDER"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "HELP_TEXT"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "HELP_LINK"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MODIFIER"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "DEFAULT_VALUE"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_SIZE"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "CUSTOM_COMPONENT_NAME"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_CLASS"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "UI_ORDER"));

            // The sub-field query starts from APFAppUIFieldsMap and joins the mapping table on the
            // parent side. The scope criteria set below therefore restrict the parent fields, and
            // each map row found names a child of a field in scope.
            SelectQuery uiSubFieldsQuery = DBUtil.getJoinQuery("APFAppUIFieldsMap", "APFAppVsUIFields", "PARENT_FIELD_MAPPING_ID", "FIELD_MAPPING_ID", Join.INNER_JOIN, null);
            uiSubFieldsQuery.addJoin(new Join("APFAppVsUIFields", "APFUIFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "APP_ID"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "SECTION_ID"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "TOOLTIP_DESC"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "PLACE_HOLDER"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "HELP_TEXT"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "HELP_LINK"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MODIFIER"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "DEFAULT_VALUE"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_SIZE"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "CUSTOM_COMPONENT_NAME"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_CLASS"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "UI_ORDER"));

            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppUIFieldsMap", "APP_VS_SUB_FIELD_ID"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppUIFieldsMap", "PARENT_FIELD_MAPPING_ID"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppUIFieldsMap", "CHILD_FIELD_MAPPING_ID"));
            uiSubFieldsQuery.addSelectColumn(Column.getColumn("APFAppUIFieldsMap", "CHECK_VALUE"));

            // The -1 values mean no credential type or no module. Both are unboxed in these
            // comparisons, so callers pass -1, not null.
            if(appCredentialType!=-1) {
                uiFieldsQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsAuthCredentialType", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
                uiSubFieldsQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsAuthCredentialType", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
                uiFieldsCriteria = uiFieldsCriteria.and(new Criteria(Column.getColumn("APFAppUIFieldVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appCredentialType, QueryConstants.EQUAL));
            }
            else if(moduleId!=-1) {
                uiFieldsQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
                uiSubFieldsQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
                uiFieldsCriteria = uiFieldsCriteria.and(new Criteria(Column.getColumn("APFAppUIFieldVsModule","MODULE_ID"),moduleId,QueryConstants.EQUAL));
            }

            else if(requestedResourceType.equals("GENERAL")){
                // The two derived columns are subqueries over every UI field mapping of the
                // application. NOT IN then removes any field tied to a credential type or to a
                // module, leaving the fields that belong to no narrower scope.
                Criteria appUIFieldCriteria = new Criteria(Column.getColumn("APFAppVsUIFields","APP_ID"),appId,QueryConstants.EQUAL);

                SelectQuery appCredentialFieldsQuery = DBUtil.getJoinQuery("APFAppVsUIFields","APFAppUIFieldVsAuthCredentialType","FIELD_MAPPING_ID","FIELD_MAPPING_ID",Join.INNER_JOIN,appUIFieldCriteria);
                appCredentialFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
                DerivedColumn appCredentialFields = new DerivedColumn("FIELD_MAPPING_ID",appCredentialFieldsQuery);

                SelectQuery appModuleFieldsQuery = DBUtil.getJoinQuery("APFAppVsUIFields","APFAppUIFieldVsModule","FIELD_MAPPING_ID","FIELD_MAPPING_ID",Join.INNER_JOIN,appUIFieldCriteria);
                appModuleFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
                DerivedColumn appModuleFields = new DerivedColumn("FIELD_MAPPING_ID",appModuleFieldsQuery);

                uiFieldsCriteria = uiFieldsCriteria.and(new Criteria(Column.getColumn("APFAppVsUIFields","FIELD_MAPPING_ID"),appCredentialFields,QueryConstants.NOT_IN));
                uiFieldsCriteria = uiFieldsCriteria.and(new Criteria(Column.getColumn("APFAppVsUIFields","FIELD_MAPPING_ID"),appModuleFields,QueryConstants.NOT_IN));
            }

            uiFieldsQuery.setCriteria(uiFieldsCriteria);
            // Both queries share one criteria object, so every scope join added to uiFieldsQuery
            // has to be mirrored on uiSubFieldsQuery above. A new branch must add its join to both
            // queries.
            uiSubFieldsQuery.setCriteria(uiFieldsCriteria);

            Persistence persistence = CommonUtil.getPersistence();
            DataObject uiFieldsDO = persistence.get(uiFieldsQuery);

            DataObject uiSubFieldsDO = persistence.get(uiSubFieldsQuery);

            Iterator<Row> uiFieldsItr = uiFieldsDO.getRows("APFUIFields");

            // Maps FIELD_MAPPING_ID to FIELD_ID as strings, so relationships can name sub-fields
            // by the FIELD_ID used as their resource id.
            HashMap<String,String> appUIFieldMap = getParentIdVsChildIdHash(uiFieldsDO,"APFAppVsUIFields","FIELD_MAPPING_ID","FIELD_ID");

            // The app-level attributes are taken from the mapping row looked up for uiFieldRow,
            // so each field is merged with its own mapping.
            while(uiFieldsItr.hasNext()) {

                Row uiFieldRow = uiFieldsItr.next();

                Row appUIFieldRow = uiFieldsDO.getRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), (Long) uiFieldRow.get("FIELD_ID"), QueryConstants.EQUAL));

                // A field counts as a sub-field when its mapping appears as CHILD_FIELD_MAPPING_ID
                // in uiSubFieldsDO, which happens only when its parent is also in scope.
                Row childAppRow = uiSubFieldsDO.getRow("APFAppUIFieldsMap",new Criteria(Column.getColumn("APFAppUIFieldsMap","CHILD_FIELD_MAPPING_ID"),(Long)appUIFieldRow.get("FIELD_MAPPING_ID"),QueryConstants.EQUAL));

                // Sub-fields are returned in "included" instead of the top-level list
                if(childAppRow != null) {
                    continue;
                }

                JSONObject uiField = new JSONObject();
                uiField.put("id", uiFieldRow.get("FIELD_ID"));
                uiField.put("type", type);

                JSONObject fieldData = getFieldData(appId,credentialId,uiFieldRow, appUIFieldRow, pageDetails);
                JSONObject appUIFieldData = getAppUIFieldData(appUIFieldRow);

                // Field-level data from getFieldData and the mapping columns, with MACROS parsed,
                // are combined into a single attributes object.
                uiField.put("attributes", JSONUtil.mergeJSON(fieldData, appUIFieldData, true));

                uiField.put("relationships",getFieldRelationship((Long)appUIFieldRow.get("FIELD_MAPPING_ID"),uiSubFieldsDO,appUIFieldMap));
                uiFields.put(uiField);
            }

            responseObject = JSONAPIUtil.getResourceObject(uiFields);

            Iterator<Row> appFieldMappingItr = uiSubFieldsDO.getRows("APFAppUIFieldsMap");

            while(appFieldMappingItr.hasNext()) {

                Row appFieldMapRow = appFieldMappingItr.next();

                // The child's mapping and field rows are taken from uiFieldsDO, so each child
                // named in the map must also fall within the main scope for its rows to be found.
                Row appUIFieldRow = uiFieldsDO.getRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"), (Long) appFieldMapRow.get("CHILD_FIELD_MAPPING_ID"), QueryConstants.EQUAL));

                Row uiFieldRow = uiFieldsDO.getRow("APFUIFields", new Criteria(Column.getColumn("APFUIFields", "FIELD_ID"), (Long) appUIFieldRow.get("FIELD_ID"), QueryConstants.EQUAL));

                JSONObject uiField = new JSONObject();
                uiField.put("id", uiFieldRow.get("FIELD_ID"));
                uiField.put("type", type);
                // Sub-fields use the three-argument getFieldData, which passes no appId and a zero
                // credentialId, so no dynamic value list is prepared for them. CHECK_VALUE records
                // which parent value shows them.
                uiField.put("attributes", getFieldData(uiFieldRow, appUIFieldRow, (String) appFieldMapRow.get("CHECK_VALUE")));

                uiField.put("relationships",getFieldRelationship((Long)appUIFieldRow.get("FIELD_MAPPING_ID"),uiSubFieldsDO,appUIFieldMap));

                includedArray.put(uiField);
            }

            responseObject.put("included", includedArray);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting general UI fields :: ", e);
        }

        return responseObject;
    }

    /**
     * Reads every row of parentTableName and maps the keyColumn value to the valueColumn value,
     * both as decimal strings; with duplicate keys the last row wins. Both columns must hold Long
     * values because of the casts. On failure the entries collected so far are returned.
     */
    public static HashMap<String,String> getParentIdVsChildIdHash(DataObject parentDO,String parentTableName,String keyColumn,String valueColumn){

        HashMap<String,String> appFieldIdVsFieldIdMap = new HashMap<>();

        try{
            Iterator<Row> uiFieldsItr = parentDO.getRows(parentTableName);

            while(uiFieldsItr.hasNext()){
                Row appUIFieldRow = uiFieldsItr.next();
                appFieldIdVsFieldIdMap.put(((Long)appUIFieldRow.get(keyColumn)).toString(),((Long)appUIFieldRow.get(valueColumn)).toString());
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception Occurred while generating hashMap :: ",e);
        }
        return appFieldIdVsFieldIdMap;
    }

    /**
     * Returns null when relationshipDO is empty or parentId has no children; otherwise it returns
     * {"sub-fields": ...} with one resource identifier per child. The child's id is looked up in
     * relationshipIdMap by the child mapping id as a string. With a FIELD_MAPPING_ID-to-FIELD_ID
     * map, that id is the child's FIELD_ID. Errors are logged and give null.
     */
    public static JSONObject getFieldRelationship(Long parentId,DataObject relationshipDO, HashMap<String,String> relationshipIdMap){

        try{
            String type = APFResources.ResourceType.APPLICATION_UI_FIELD.getResType();
            if( relationshipDO.isEmpty()){
                return null;
            }
            JSONArray relationshipArray = new JSONArray();
            JSONObject relationshipObject = new JSONObject();
            Iterator<Row> relationshipIterator = relationshipDO.getRows("APFAppUIFieldsMap",new Criteria(Column.getColumn("APFAppUIFieldsMap","PARENT_FIELD_MAPPING_ID"),parentId,QueryConstants.EQUAL));

            if(!relationshipIterator.hasNext()){
                return null;
            }
            while(relationshipIterator.hasNext()){
                Row relationshipRow = relationshipIterator.next();
                relationshipArray.put(JSONAPIUtil.getResourceObject(type,relationshipIdMap.get(((Long)relationshipRow.get("CHILD_FIELD_MAPPING_ID")).toString())));
            }
            relationshipObject.put("sub-fields", JSONAPIUtil.getResourceObject(relationshipArray));
            return relationshipObject;
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception Occurred while construction of relationship :: ",e);
            return null;
        }
    }

    /**
     * Fetches one field's definition. For field types 11 and 13 with a non-zero credentialId it
     * also fills FIELD_VALUE and NEXT_PAGE_DETAILS from the field's handler class. The credential
     * must first validate for the APPLICATION context. If it does not, or if the handler fails,
     * the result is a JSON:API error object with the exception message instead of data. fields and
     * nextPageDetails go to the handler as given.
     */
    public static JSONObject getApplicationUIFieldData(Long appId,Long credentialId, Long fieldId, Long fieldType, JSONObject fields, JSONArray nextPageDetails) throws Exception {

        String type = APFResources.ResourceType.APPLICATION_UI_FIELD.getResType();

        JSONObject uiField = new JSONObject();
        JSONObject fieldData = getAppUIField(appId,fieldId);

        if(credentialId != 0l && (fieldType == 11L || fieldType == 13L)) {
            // getCredential sits outside the try, so a failure to load the credential reaches the
            // caller instead of becoming an error object.
            BaseCredential baseCredential = CredentialHandler.getCredential(credentialId);
            boolean isCredentialValid = false;
            try {
                isCredentialValid = CredentialHandler.validate(baseCredential, new JSONObject(), "APPLICATION");
                if (!isCredentialValid){
                    throw new APFAuthException("appfw.applications.connection.inactive");
                }
                APFAppFieldInterface appFieldInterface = (APFAppFieldInterface) Class.forName(fieldData.getString("FIELD_HANDLING_CLASS")).newInstance();
                ApplicationConstants.APFEntityType entityType = null;
                // The entity kind comes from the field name in lower case, except that an ASSIGNEE
                // field always lists users.
                if(!fieldData.get("FIELD_NAME").equals("ASSIGNEE")){
                   entityType = ApplicationConstants.APFEntityType.getEntityType(fieldData.get("FIELD_NAME").toString().toLowerCase());
                } else {
                    entityType = ApplicationConstants.APFEntityType.USER;
                }
                fieldData.put("FIELD_VALUE", appFieldInterface.getValues(appId,credentialId, fieldId, fields, entityType, nextPageDetails));
                // The handler receives the values just fetched, read back from fieldData, to work
                // out the paging details for the next request.
                fieldData.put("NEXT_PAGE_DETAILS", appFieldInterface.getNextPageDetails(appId, fieldId, fieldData.getJSONArray("FIELD_VALUE"), nextPageDetails));
            }
            catch (Exception authException) {
                JSONArray errorsArr = new JSONArray().put(JSONAPIUtil.getBaseErrorObject(authException.getMessage()));
                return JSONAPIUtil.getErrorObject(errorsArr);
            }
        }

        uiField.put("id", fieldId);
        uiField.put("type", type);
        uiField.put("attributes", fieldData);

        return JSONAPIUtil.getResourceObject(new JSONArray().put(uiField));
    }

    /**
     * Lists the UI sections used by the application's fields for one module, in ascending
     * SECTION_UI_ORDER, each with its id, name and APP_ID. Exceptions reach the caller.
     */
    public static JSONArray getApplicationSectionUIFields(Long appId, String requestedResourceType,Long moduleId) throws Exception {

        String type = APFResources.ResourceType.APPLICATION_SECTION_FIELD.getResType();

        JSONArray sectionFields = new JSONArray();
        Criteria sectionCrit = new Criteria(Column.getColumn("APFAppVsUIFields","APP_ID"),appId,QueryConstants.EQUAL);
        sectionCrit = sectionCrit.and(new Criteria(Column.getColumn("APFAppUIFieldVsModule","MODULE_ID"),moduleId,QueryConstants.EQUAL));
        SelectQuery sectionQuery = new SelectQueryImpl(Table.getTable("APFAppVsUIFields"));

        sectionQuery.setCriteria(sectionCrit);
        sectionQuery.addJoin(new Join("APFAppVsUIFields","APFAppModuleUISections",new String[]{"SECTION_ID"},new String[]{"SECTION_ID"},Join.INNER_JOIN));
        sectionQuery.addJoin(new Join("APFAppVsUIFields","APFAppUIFieldVsModule",new String[]{"FIELD_MAPPING_ID"},new String[]{"FIELD_MAPPING_ID"},Join.INNER_JOIN));
        sectionQuery.addSortColumn(new SortColumn("APFAppModuleUISections","SECTION_UI_ORDER",true));

        sectionQuery.addSelectColumn(Column.getColumn("APFAppModuleUISections", "SECTION_ID"));
        sectionQuery.addSelectColumn(Column.getColumn("APFAppModuleUISections","APP_ID"));
        sectionQuery.addSelectColumn(Column.getColumn("APFAppModuleUISections","SECTION_NAME"));

        DataObject sectionDO = CommonUtil.getPersistence().get(sectionQuery);

        Iterator<Row> sectionRows = sectionDO.getRows("APFAppModuleUISections");

        while(sectionRows.hasNext()){
            Row sectionRow = sectionRows.next();

            JSONObject sectionField = new JSONObject();
            sectionField.put("id",sectionRow.get("SECTION_ID"));
            sectionField.put("type",type);
            sectionField.put("attributes",JSONUtil.rowToJSON(sectionRow));

            sectionFields.put(sectionField);
        }

        return sectionFields;
    }

    /**
     * Form used for top-level fields: there is no CHECK_VALUE.
     */
    public static JSONObject getFieldData(Long appId,Long credentialId,Row uiFieldRow, Row appUIFieldRow, JSONArray nextPageDetails) throws Exception {
        return getFieldData(appId,credentialId,uiFieldRow, appUIFieldRow, null, nextPageDetails);
    }

    /**
     * Form used for sub-fields: a null appId and a zero credentialId skip the dynamic value
     * branch, and no next-page details are passed.
     */
    public static JSONObject getFieldData(Row uiFieldRow, Row appUIFieldRow, String checkValue) throws Exception {
        return getFieldData(null,0L,uiFieldRow, appUIFieldRow, checkValue, null);
    }

    /**
     * Builds a field's attributes from its APFUIFields row plus values taken from its mapping row.
     * For FIELD_TYPE 2 and 4, the FIELD_VALUE JSON is reshaped into SELECTED_VALUE and OPTIONS.
     * Types 11 and 13 with a credential get empty placeholders, which getApplicationUIFieldData
     * fills. Every field gets a resolved DEFAULT_VALUE, and DEPENDENT_FIELDS when there are any,
     * at the cost of one extra query per call.
     */
    public static JSONObject getFieldData(Long appId,Long credentialId,Row uiFieldRow, Row appUIFieldRow, String checkValue, JSONArray nextPageDetails) throws Exception {
        int fieldType = (Integer) uiFieldRow.get("FIELD_TYPE");

        JSONObject fieldData = JSONUtil.rowToJSON(uiFieldRow);
        JSONObject appUIFieldData = JSONUtil.rowToJSON(appUIFieldRow);

        fieldData.put("DEFAULT_VALUE", getDefaultValue(appUIFieldData.optString("DEFAULT_VALUE")));
        fieldData.put("MAX_LENGTH", appUIFieldData.optInt(""));
        if (fieldType == 2 || fieldType == 4) {

            JSONObject fieldValue = new JSONObject();
            // For these types FIELD_VALUE must hold a JSON object; a null or non-JSON value throws
            // out of this method.
            JSONObject fieldValueFormat = new JSONObject((String) uiFieldRow.get("FIELD_VALUE"));

            fieldValue.put("SELECTED_VALUE", fieldValueFormat.optString("SELECTED_VALUE",null));
            if (fieldType == 2 || fieldType == 8) {

                fieldValue.put("OPTIONS", fieldValueFormat.getJSONObject("OPTIONS"));

                // The same text is parsed a second time with Jackson into a LinkedHashMap, because
                // the org.json copy placed in OPTIONS does not keep a reliable key order.
                Map<String, Object> map = new ObjectMapper().readValue((String) uiFieldRow.get("FIELD_VALUE"), LinkedHashMap.class);

                // Key order from the stored JSON is kept for the UI
                fieldValue.put("OPTION_KEYS", ((Map) (map.get("OPTIONS"))).keySet().toArray());
            } else {

                JSONArray optArr = new JSONArray();

                // For type 4, OPTIONS may be an array or a string holding one, and optString
                // yields its JSON text either way. Each element, itself an object or its JSON
                // text, is parsed into a JSONObject. A missing OPTIONS makes the JSONArray
                // constructor throw.
                JSONArray options = new JSONArray(fieldValueFormat.optString("OPTIONS",null));

                for(int i = 0;i<options.length();i++){
                    optArr.put(new JSONObject(options.optString(i,null)));
                }
                fieldValue.put("OPTIONS", optArr);
            }

            fieldData.put("FIELD_VALUE", fieldValue);
        } else if (credentialId!=0 && (fieldType == 11 ||fieldType == 13)) {
            // The handler class is instantiated here, so a FIELD_HANDLING_CLASS that cannot be
            // loaded throws out of this method. The values stay empty until
            // getApplicationUIFieldData fetches them for one field.
            APFAppFieldInterface appFieldInterface = (APFAppFieldInterface) Class.forName(fieldData.getString("FIELD_HANDLING_CLASS")).newInstance();
            fieldData.put("FIELD_VALUE", new JSONArray());
            fieldData.put("NEXT_PAGE_DETAILS", new JSONArray());
        }

        if (!StringUtil.isNullOrEmpty(checkValue)) {
            fieldData.put("CHECK_VALUE", checkValue);
        }

        // appUIFieldData must contain FIELD_MAPPING_ID, because getDependentFields reads it with
        // get, which throws when the key is absent.
        getDependentFields(fieldData,appUIFieldData);

        return fieldData;
    }
    /**
     * Resolves a placeholder default. A value containing %...% has its first and last characters
     * removed, and the rest is looked up through the APF_APPLICATIONS implementation, so "%KEY%"
     * asks for KEY. The placeholder is therefore expected to span the whole value. Any other value
     * is returned unchanged, and the implementation is fetched on every call either way.
     */
    public static String getDefaultValue(String defaultValue) throws Exception {
        String pattern = "%(.*?)%";
        boolean isRegexPatternMatch = defaultValue.matches(".*"+pattern+".*");
        APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS", new boolean[0]);
        if(isRegexPatternMatch) {
            defaultValue = applicationsImpl.getDefaultValueForKey(defaultValue.substring(1,defaultValue.length()-1));
        }
        return defaultValue;
    }
    /**
     * Adds DEPENDENT_FIELDS to fieldData: the FIELD_IDs of every field listed against this field's
     * mapping in APFAppUIFieldVsDependentFields. The key is left out when there are none.
     * getDependentFieldNames reads the same table in the other direction.
     */
    public static void getDependentFields(JSONObject fieldData,JSONObject appUIFieldData) throws Exception {
        JSONArray dependentFields = new JSONArray();
        Criteria dependentFieldsCrit = new Criteria(Column.getColumn("APFAppUIFieldVsDependentFields","APP_UI_FIELD_ID"),appUIFieldData.get("FIELD_MAPPING_ID"),QueryConstants.EQUAL);
        SelectQuery query = DBUtil.getJoinQuery("APFAppUIFieldVsDependentFields","APFUIFields","DEPENDENT_FIELD_ID","FIELD_ID",Join.INNER_JOIN,dependentFieldsCrit);

        query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
        DataObject queryDO = CommonUtil.getPersistence().get(query);

        Iterator<Row> rows = queryDO.getRows("APFUIFields");

        while(rows.hasNext()){
            Row row = rows.next();
            dependentFields.put(row.get("FIELD_ID"));
        }

        if(!dependentFields.isEmpty())
            fieldData.put("DEPENDENT_FIELDS",dependentFields);
    }

    /**
     * Copies the mapping row into JSON and turns a MACROS string into a JSON object. If that text
     * is not valid JSON, the error is logged and the string is kept as it was.
     */
    private static JSONObject getAppUIFieldData(Row appUIFieldRow) {

        JSONObject appUIField = JSONUtil.rowToJSON(appUIFieldRow);

        try {

            if (appUIField.has("MACROS")) {
                appUIField.put("MACROS", new JSONObject(appUIField.getString("MACROS")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting app UI field data :: ", e);
        }
        return appUIField;
    }

    /**
     * Creates one configuration for attributes.APP_ID in a single add. It writes the APFAppConfig
     * row, one APFAppConfigVsCapability row per capability of the application, and one
     * APFAppConfigParams row per remaining attribute. After the add, postAdd runs on every module
     * of the application, not only the enabled ones. On failure the error is logged and an empty
     * object is returned, possibly after the rows were already stored.
     */
    public static JSONObject saveApplicationConfiguration(JSONObject attributes) {

        String type = APFResources.ResourceType.APPLICATION_CONFIGURATION.getResType();

        JSONObject appConfig = new JSONObject();

        try {
            Persistence persistence = CommonUtil.getPersistence();

            DataObject appConfigDO = persistence.constructDataObject();
            Row appConfigRow = new Row("APFAppConfig");

            appConfigRow.set("CREATION_TIME", System.currentTimeMillis());
            appConfigRow.set("MODIFIED_TIME", System.currentTimeMillis());
            appConfigRow.set("APP_ATTRIBUTE_PRIORITY", 1);
            appConfigRow.set("APP_PRIORITY", 1);

            SelectQuery capabilitiesQuery = DBUtil.getJoinQuery("APFAppVsCapability","APFCapabilities","CAPABILITY_ID","CAPABILITY_ID",Join.INNER_JOIN,new Criteria(Column.getColumn("APFAppVsCapability", "APP_ID"), attributes.get("APP_ID"), QueryConstants.EQUAL));

            capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities","CAPABILITY_ID"));
            capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities","CAPABILITY_NAME"));

            DataObject capabilitiesDO = CommonUtil.getPersistence().get(capabilitiesQuery);
            Iterator<Row> capabilitiesItr = capabilitiesDO.getRows("APFCapabilities");

            while (capabilitiesItr.hasNext())
            {
                Row capabilityRow = capabilitiesItr.next();
                // A capability named SSO is enabled by IS_SSO_ENABLED: true; a missing flag stores
                // false.
                String key = "IS_" + capabilityRow.get("CAPABILITY_NAME") + "_ENABLED";

                Row appConfigCapabilityRow = new Row("APFAppConfigVsCapability");
                // The mapping rows copy APP_CONFIG_ID from the config row while it is still
                // unsaved; they are then added together with it in one DataObject.
                appConfigCapabilityRow.set("APP_CONFIG_ID", appConfigRow.get("APP_CONFIG_ID"));
                appConfigCapabilityRow.set("CAPABILITY_ID", capabilityRow.get("CAPABILITY_ID"));
                appConfigCapabilityRow.set("IS_ENABLED", attributes.optBoolean(key, false));

                appConfigDO.addRow(appConfigCapabilityRow);
            }

            Iterator<String> attributesItr = attributes.keys();
            while (attributesItr.hasNext()) {

                String attributeName = attributesItr.next();

                // APP_ID, APP_CONFIG_NAME and DESCRIPTION, matched ignoring case, become columns
                // of the config row. Every other key, the IS_..._ENABLED flags included, is stored
                // as a parameter.
                if (attributeName.equalsIgnoreCase("APP_ID") || attributeName.equalsIgnoreCase("APP_CONFIG_NAME") || attributeName.equalsIgnoreCase("DESCRIPTION")) {
                    appConfigRow.set(attributeName, attributes.get(attributeName));
                } else {

                    Row appConfigParamsRow = new Row("APFAppConfigParams");
                    appConfigParamsRow.set("APP_CONFIG_ID", appConfigRow.get("APP_CONFIG_ID"));
                    appConfigParamsRow.set("PARAM_NAME", attributeName);
                    appConfigParamsRow.set("PARAM_VALUE", attributes.get(attributeName));

                    appConfigDO.addRow(appConfigParamsRow);
                }

            }

            // The config row is added last and everything is persisted in one call, so no row is
            // written if the capability query or an attribute copy fails earlier.
            appConfigDO.addRow(appConfigRow);
            persistence.add(appConfigDO);

            DataObject modulesDO = getAppModulesDO(attributes.getLong("APP_ID"), null);
            Iterator<Row> modulesItr = modulesDO.getRows("APFModules");

            while (modulesItr.hasNext()) {

                Row moduleRow = modulesItr.next();
                // IMPL_CLASS must name a class with a public no-argument constructor that
                // implements APFModuleInterface; a new instance is created for each module on each
                // call.
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.postAdd(attributes, false, (Long) appConfigRow.get("APP_CONFIG_ID"));
            }

            appConfig.put("id", appConfigRow.get("APP_CONFIG_ID"));
            appConfig.put("type", type);
            appConfig.put("attributes", attributes);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting saving application configuration :: ", e);
        }

        return appConfig;
    }

    /**
     * Pages through configurations of applications whose APP_TYPE is 2. PAGE_NUMBER and PAGE_SIZE
     * are read from the top level of request, with defaults 1 and 25. The page is streamed through
     * a RelationalAPI DataSet. For each row the APFAppConfigParams rows are fetched with one query
     * and copied into the attributes, where a parameter named like a column overwrites it. The
     * connection and data set are closed in finally on every path.
     */
    public static JSONObject getApplicationConfigurations(JSONObject request) {

        JSONObject resp = new JSONObject();
        JSONObject meta = new JSONObject();

        JSONArray appConfigs = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;

        String type = APFResources.ResourceType.APPLICATION_CONFIGURATION.getResType();
        try {

            Persistence persistence = CommonUtil.getPersistence();

            SelectQuery appConfigsQuery = DBUtil.getJoinQuery("APFAppConfig","APFApplications","APP_ID","APP_ID",Join.INNER_JOIN,new Criteria(Column.getColumn("APFApplications", "APP_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));

            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "DESCRIPTION"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_BIG_ICON"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_SMALL_ICON"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "ENABLED_CAPABILITY_BIT"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "CREATION_TIME"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "MODIFIED_TIME"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ATTRIBUTE_PRIORITY"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_PRIORITY"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFApplications", "SUPPORTED_CAPABILITY_BIT"));
            appConfigsQuery.addSelectColumn(Column.getColumn("APFApplications", "SUPPORTED_LHS_BIT"));

            Integer pageNumber = request.optInt("PAGE_NUMBER", 1);
            Integer pageSize = request.optInt("PAGE_SIZE", 25);

            // The count runs before setRange, so the meta reports every matching configuration,
            // not only this page.
            JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, (int) DBUtilHandler.getTotalCount(appConfigsQuery));
            appConfigsQuery.setRange(DBUtil.constructRange(pageNumber, pageSize));

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(appConfigsQuery, connection);

            while (dataSet.next()) {

                JSONObject appConfigAttrs = JSONUtil.datasetToJson(dataSet);

                SelectQuery appConfigParamsQuery = new SelectQueryImpl(Table.getTable("APFAppConfigParams"));

                appConfigParamsQuery.setCriteria(new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigAttrs.get("APP_CONFIG_ID"), QueryConstants.EQUAL));

                appConfigParamsQuery.addSelectColumn(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"));
                appConfigParamsQuery.addSelectColumn(Column.getColumn("APFAppConfigParams", "PARAM_NAME"));
                appConfigParamsQuery.addSelectColumn(Column.getColumn("APFAppConfigParams", "PARAM_VALUE"));

                DataObject appConfigParamsDO = persistence.get(appConfigParamsQuery);
                Iterator<Row> appConfigParamsItr = appConfigParamsDO.getRows("APFAppConfigParams");

                while (appConfigParamsItr.hasNext()) {

                    Row appConfigParamRow = appConfigParamsItr.next();
                    appConfigAttrs.put((String) appConfigParamRow.get("PARAM_NAME"), appConfigParamRow.get("PARAM_VALUE"));
                }

                JSONObject appConfig = new JSONObject();
                appConfig.put("id", appConfigAttrs.getLong("APP_CONFIG_ID"));
                appConfig.put("type", type);
                appConfig.put("attributes", appConfigAttrs);

                appConfigs.put(appConfig);
            }

            resp.put("data", appConfigs);
            resp.put("meta", meta);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting saving application configuration :: ", e);
        } finally {
            DBUtil.safeClose(null,dataSet,null,null,connection);
        }

        return resp;
    }

    /**
     * Looks up APFAppConfigVsModule by MODULE_ID alone, so the row is not tied to any particular
     * configuration; the result is null when there is none.
     */
    public static JSONObject getModuleDetails(Long moduleId) throws Exception {

        Row moduleRow = DBUtil.getRowFromTable("APFAppConfigVsModule", "MODULE_ID", moduleId);
        return moduleRow != null ? JSONUtil.rowToJSON(moduleRow) : null;
    }

    /**
     * Returns the SAML_SSO and OAUTH_SSO module rows. This read does not go through the service
     * endpoint scope that the other catalogue reads add.
     */
    public static DataObject getCustomAppModules() throws Exception {
        JSONArray enabledModules = new JSONArray();
        enabledModules.put("SAML_SSO");
        enabledModules.put("OAUTH_SSO");

        Criteria customAppModulesCriteria = new Criteria(Column.getColumn("APFModules", "MODULE_NAME"),JSONUtil.getObjectArray(enabledModules), QueryConstants.IN);
        return CommonUtil.getPersistence().get("APFModules", customAppModulesCriteria);
    }

    public static JSONObject getModuleDetailFromName(String moduleName) throws Exception {
        Row moduleRow = DBUtil.getRowFromTable("APFModules", "MODULE_NAME", moduleName);
        return moduleRow != null ? JSONUtil.rowToJSON(moduleRow) : null;
    }
    public static JSONObject getCapabilityDetailFromName(String capabilityName) throws Exception {
        Row capabilityRow = DBUtil.getRowFromTable("APFCapabilities", "CAPABILITY_NAME", capabilityName);
        return capabilityRow != null ? JSONUtil.rowToJSON(capabilityRow) : null;
    }

    /**
     * Returns MODULE_ID and IMPL_CLASS for the application's modules. A null enabledModules
     * returns all of them; otherwise only the module IDs in the array are returned. Callers walk
     * the APFModules table of the result to instantiate each implementation.
     */
    public static DataObject getAppModulesDO(Long appId, JSONArray enabledModules) throws Exception {

        Criteria moduleCriteria = new Criteria(Column.getColumn("APFAppVsModule", "APP_ID"), appId, QueryConstants.EQUAL);
        moduleCriteria = enabledModules != null ? moduleCriteria.and(new Criteria(Column.getColumn("APFAppVsModule", "MODULE_ID"), JSONUtil.getObjectArray(enabledModules), QueryConstants.IN)) : moduleCriteria;
        SelectQuery modulesQuery = DBUtil.getJoinQuery("APFAppVsModule", "APFModules", "MODULE_ID", "MODULE_ID", Join.INNER_JOIN, moduleCriteria);
        modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
        modulesQuery.addSelectColumn(Column.getColumn("APFModules", "IMPL_CLASS"));

        APFCommonUtil.appendServiceEndpoint(modulesQuery);

        return CommonUtil.getPersistence().get(modulesQuery);
    }

    /**
     * Only mappings with IS_ENABLED true for this configuration are returned; assign and unassign
     * use this to choose which modules get the entity hooks.
     */
    public static DataObject getAppConfigEnabledModulesDO(Long appConfigId) throws Exception {

        Criteria moduleCriteria = new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsModule", "IS_ENABLED"), true, QueryConstants.EQUAL));

        SelectQuery modulesQuery = DBUtil.getJoinQuery("APFAppConfigVsModule", "APFModules", "MODULE_ID", "MODULE_ID", Join.INNER_JOIN, moduleCriteria);
        modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
        modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
        modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_DISPLAY_NAME"));
        modulesQuery.addSelectColumn(Column.getColumn("APFModules", "IMPL_CLASS"));

        return CommonUtil.getPersistence().get(modulesQuery);
    }

    /**
     * Null when the module was never mapped to the configuration; getConfigProps treats that case
     * as disabled.
     */
    public static JSONObject getAppConfigModuleDetails(Long appConfigId, Long moduleId) throws Exception {

        Criteria moduleCriteria = new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"), moduleId, QueryConstants.EQUAL));

        Row moduleRow = DBUtil.getRowFromTable("APFAppConfigVsModule", moduleCriteria);
        return moduleRow != null ? JSONUtil.rowToJSON(moduleRow) : null;
    }

    /**
     * A capability with no mapping row, or with IS_ENABLED false, is absent from the result.
     */
    public static DataObject getAppConfigEnabledCapabilities(Long appConfigId) throws Exception {

        SelectQuery capabilityQuery = DBUtil.getJoinQuery("APFAppConfigVsCapability","APFCapabilities","CAPABILITY_ID","CAPABILITY_ID",Join.INNER_JOIN,null);
        Criteria capabilityCriteria = new Criteria(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        capabilityCriteria = capabilityCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability","IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        capabilityQuery.setCriteria(capabilityCriteria);

        capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities","CAPABILITY_ID"));
        capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities","CAPABILITY_NAME"));
        capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities","CAPABILITY_DISPLAY_NAME"));

        return CommonUtil.getPersistence().get(capabilityQuery);
    }
    /**
     * Resolves the application name and passes it to the name-only check. An unknown appId leaves
     * the name null, which that check reports as false.
     */
    public static Boolean isUnsupportedConnectionForApp(Long appId) throws Exception {

        DataObject appCredentialDO = DBUtil.getDataObject("APFApplications", "APP_ID", appId);
        String appName = null;

        if (!appCredentialDO.isEmpty()) {
            Row appRow = appCredentialDO.getRow("APFApplications");
            appName = (String) appRow.get("APP_NAME");
        }
        return isUnsupportedConnectionForApp(appName);
    }

    /**
     * True only for the listed directory application when the capability rows include IMPORTSYNC,
     * matched ignoring case. appName must not be null, since equals is called on it.
     */
    public static Boolean isUnsupportedConnectionForApp(String appName, DataObject capabilityDO) throws Exception {

        String[] directoryAppNamesList = {"AZURE_DIRECTORY"};
        Criteria capabilityCriteria = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "IMPORTSYNC", QueryConstants.EQUAL,false);
        Boolean hasImportSync = (capabilityDO.getRow("APFCapabilities", capabilityCriteria) != null);

        for (String directoryAppName : directoryAppNamesList) {
            if (appName.equals(directoryAppName) && hasImportSync) {
                return true;
            }
        }
        return false;
    }

    /**
     * equals is called on the constant, so a null name gives false. Only one directory name is
     * listed.
     */
    public static Boolean isUnsupportedConnectionForApp(String appName) throws Exception {
        String[] directoryAppNamesList = {"AZURE_DIRECTORY"};
        for (String directoryAppName : directoryAppNamesList) {
            if (directoryAppName.equals(appName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one APFAppProps column. The application must have a props row, because the row is used
     * without a null check.
     */
    public static Object getAppProperty(Long appId, String columnName) throws DataAccessException {

        Row appRow = DBUtil.getRowFromTable("APFAppProps", "APP_ID", appId);
        return appRow.get(columnName);
    }

    /**
     * Reads an APFApplications column for the application behind a configuration. columnName must
     * be a real APFApplications column or the query fails; that failure is logged and gives null,
     * as does an unknown configuration.
     */
    public static Object getAppPropertyFromAppConfigId(Long appConfigId, String columnName) {
        Object value = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            query.setCriteria(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            query.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            query.addSelectColumn(Column.getColumn("APFApplications", columnName));

            DataObject queryDO = CommonUtil.getPersistence().get(query);
            if (queryDO.containsTable("APFApplications")) {
               Row queryRow = queryDO.getFirstRow("APFApplications");
               value = queryRow.get(columnName);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting App Id from App Config Id :: ", e);
        }
        return value;
    }
    /**
     * Null when the configuration does not exist; otherwise the named column, which may itself be
     * null.
     */
    public static Object getAppConfigProperty(Long appConfigId, String columnName) throws DataAccessException {

        Row appConfigRow = DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", appConfigId);
        if (appConfigRow != null) {
            return appConfigRow.get(columnName);
        }
        return null;
    }

    /**
     * Returns the value of the first stored row for this parameter, or null when it is absent or
     * the lookup fails.
     */
    public static String getAppConfigParams(Long app_config_id, String paramName)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), app_config_id, QueryConstants.EQUAL);
            c = c.and(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);

            DataObject dataobject = CommonUtil.getPersistence().get("APFAppConfigParams", c);
            if(dataobject.isEmpty()) return null;

            Row r = dataobject.getFirstRow("APFAppConfigParams");
            return (String)r.get("PARAM_VALUE");
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }

        return null;
    }


    /**
     * Collects a configuration's stored parameters, parsing MODULES back into a JSONArray because
     * parameter values are written as text. Each module implementation of the application then
     * adds or adjusts entries in the same object through getModuleAppConfigProps. Each module is
     * told whether it is enabled for this configuration; a module with no mapping row counts as
     * disabled. Errors are logged and the properties gathered so far are returned.
     */
    public static JSONObject getConfigProps(Long appConfigId) {

        JSONObject configProps = new JSONObject();
        try {

            DataObject configParamsDO = DBUtil.getDataObject("APFAppConfigParams", "APP_CONFIG_ID", appConfigId);

            if (configParamsDO.containsTable("APFAppConfigParams")) {

                Iterator configParamsItr = configParamsDO.getRows("APFAppConfigParams");

                while (configParamsItr.hasNext()) {

                    Row configParamsRow = (Row) configParamsItr.next();
                    configProps.put((String) configParamsRow.get("PARAM_NAME"), configParamsRow.get("PARAM_NAME").equals("MODULES") ? new JSONArray(configParamsRow.get("PARAM_VALUE").toString()) : configParamsRow.get("PARAM_VALUE"));
                }
            }

            Long appId = (Long) getAppConfigProperty(appConfigId, "APP_ID");
            String appName = (String) getAppDetails(appId, "APP_NAME");

            DataObject modulesDO = getAppModulesDO(appId, null);
            Iterator<Row> modulesItr = modulesDO.getRows("APFModules");

            while (modulesItr.hasNext()) {

                Row moduleRow = modulesItr.next();
                JSONObject appConfigModule = getAppConfigModuleDetails(appConfigId, (Long) moduleRow.get("MODULE_ID"));
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.getModuleAppConfigProps(appConfigId, appName, configProps, appConfigModule != null && appConfigModule.getBoolean("IS_ENABLED"),false);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting app configuration properties :: ", e);
        }
        return configProps;
    }
    /**
     * Checks APP_NAME ignoring case. The finally block logs even when the lookup throws; it then
     * logs false before the exception reaches the caller.
     */
    public static boolean isApplicationNameExists(String applicationName) throws DataAccessException {

        boolean result = false;

        try {
            Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), applicationName, QueryConstants.EQUAL, Boolean.FALSE);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("APFApplications", criteria);

            result = dataObject.containsTable("APFApplications");

        } finally {
            LOGGER.log(Level.INFO, "Application Name check for {0}. Exists - {1}", new Object[]{applicationName, result});
        }

        return result;
    }

    /**
     * Checks, ignoring case, for another configuration with this name. Passing the configuration
     * being edited as currentConfigId excludes it, so keeping its own name is not a clash. A null
     * currentConfigId checks all configurations.
     */
    public static boolean isAppConfigNameExists(String applicationName,Long currentConfigId) throws DataAccessException {

        boolean result = false;

        try {
            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), applicationName, QueryConstants.EQUAL, Boolean.FALSE);
            criteria = currentConfigId != null ? criteria.and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), currentConfigId, QueryConstants.NOT_EQUAL)) : criteria;
            DataObject dataObject = CommonUtil.getPersistenceLite().get("APFAppConfig", criteria);

            result = dataObject.containsTable("APFAppConfig");

        } finally {
            LOGGER.log(Level.INFO, "Application Name check for {0}. Exists - {1}", new Object[]{applicationName, result});
        }

        return result;
    }

    public static Object getAppDetails(Long appId, String columnName) {

        Criteria appConfigCriteria = new Criteria(Column.getColumn("APFApplications","APP_ID"),appId,QueryConstants.EQUAL);
        return DBUtil.getColumnValue("APFApplications",columnName,appConfigCriteria);
    }
    /**
     * Whole application row as JSON, or null when the APP_ID is unknown.
     */
    public static JSONObject getAppDetailsAsJSON(Long appId) {

        Criteria appCriteria = new Criteria(Column.getColumn("APFApplications","APP_ID"),appId,QueryConstants.EQUAL);
        Row appRow = DBUtil.getFirstRow("APFApplications",appCriteria);

        if(appRow != null) {
            return JSONUtil.rowToJSON(appRow);
        } else {
            return null;
        }
    }

    /**
     * Field definitions for every UI field mapped to the application; getSecuredFieldNames reads
     * the APFUIFields rows of this result.
     */
    public static DataObject getAppUIFieldsDO(Long appId) throws Exception {
        Criteria appCriteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL);
        SelectQuery uiFieldsQuery = DBUtil.getJoinQuery("APFAppVsUIFields", "APFUIFields", "FIELD_ID", "FIELD_ID", Join.INNER_JOIN, appCriteria);

        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_DISPLAY_NAME"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_TYPE"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_HANDLING_CLASS"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_VALUE"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_CREDENTIAL_FIELD"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));

        return CommonUtil.getPersistence().get(uiFieldsQuery);
    }
    /**
     * Returns one field's definition merged with its mapping to the application, or null when the
     * field is not mapped to that application. Only the first row of each table is used.
     */
    public static JSONObject getAppUIField(Long appId, Long fieldId) throws Exception {

        JSONObject fieldData = null;

        Criteria appCriteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL);
        appCriteria = appCriteria.and(new Criteria(Column.getColumn("APFUIFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));

        SelectQuery uiFieldsQuery = DBUtil.getJoinQuery("APFAppVsUIFields", "APFUIFields", "FIELD_ID", "FIELD_ID", Join.INNER_JOIN, appCriteria);

        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_DISPLAY_NAME"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_TYPE"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_HANDLING_CLASS"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_VALUE"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_CREDENTIAL_FIELD"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));

        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "APP_ID"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "SECTION_ID"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "TOOLTIP_DESC"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "PLACE_HOLDER"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "HELP_TEXT"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "HELP_LINK"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MODIFIER"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "DEFAULT_VALUE"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_SIZE"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "CUSTOM_COMPONENT_NAME"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_CLASS"));
        uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "UI_ORDER"));

        DataObject fieldDO = CommonUtil.getPersistence().get(uiFieldsQuery);

        if(fieldDO.containsTable("APFUIFields") && fieldDO.containsTable("APFAppVsUIFields")) {
            Row fieldRow = fieldDO.getFirstRow("APFUIFields");
            Row appFieldRow = fieldDO.getFirstRow("APFAppVsUIFields");
            fieldData = JSONUtil.mergeJSON(JSONUtil.rowToJSON(fieldRow), JSONUtil.rowToJSON(appFieldRow), true);
        }

        return fieldData;
    }

    /**
     * Collects the names of FIELD_TYPE 7 fields, the PASSWORD_FIELD identifier in APFUIFieldTypes.
     * On error the names found so far are returned.
     */
    public static ArrayList getSecuredFieldNames(DataObject fieldDO) {

        ArrayList<String> secFieldNames = new ArrayList<String>();

        try {
            Iterator<Row> fieldsItr = fieldDO.getRows("APFUIFields");

            while (fieldsItr.hasNext()) {

                Row fieldRow = fieldsItr.next();

                if ((Integer) fieldRow.get("FIELD_TYPE") == 7) {
                    secFieldNames.add((String) fieldRow.get("FIELD_NAME"));
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting secured field names :: ", e);
        }

        return secFieldNames;
    }

    /**
     * Inserts a configuration when updateConfig is false, or updates the one named by
     * configProps.APP_CONFIG_ID, and returns its id. configProps holds the row values: APP_ID,
     * APP_CONFIG_NAME, DESCRIPTION and the icons. configParams holds IS_CUSTOM_APP, MODULES, the
     * IS_..._ENABLED flags and the parameters. After the row is saved, the listed modules run
     * postAdd, parameters are stored, and the modules run handleAdvConfiguration. Failures are
     * logged and rethrown as plain Exceptions.
     */
    public static Long addOrUpdateConfigDetails(JSONObject configProps, JSONObject configParams, boolean updateConfig) throws Exception {

        // Stays -1 until an update reads the id or an insert takes it from the saved row.
        Long configId = -1L;

        try {

            DataObject configDO;
            Row configRow;

            Persistence persistence = CommonUtil.getPersistence();

            if (updateConfig) {
                configId = configProps.getLong("APP_CONFIG_ID");
                Criteria configCrit = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
                configDO = persistence.get("APFAppConfig", configCrit);
                // getFirstRow is used on the result directly, so configProps.APP_CONFIG_ID must
                // name an existing configuration.
                configRow = configDO.getFirstRow("APFAppConfig");
            } else {
                configDO = persistence.constructDataObject();
                configRow = new Row("APFAppConfig");
                configRow.set("APP_ID", configProps.getLong("APP_ID"));
                configRow.set("CREATION_TIME", System.currentTimeMillis());
            }

            // Capability rows are created only for a new configuration; on update they change
            // through updateConfiguredAppCapabilities instead. A custom application gets just the
            // SSO capability, and any other application gets every capability mapped to its
            // APP_ID. IS_CUSTOM_APP must be present, since getBoolean throws without it.
            if (!updateConfig) {

                DataObject capabilitiesDO = CommonUtil.getPersistence().constructDataObject();

                if(configParams.getBoolean("IS_CUSTOM_APP")){
                    capabilitiesDO = CommonUtil.getPersistence().get("APFCapabilities", new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "SSO", QueryConstants.EQUAL));
                }
                else {

                    SelectQuery capabilitiesQuery = DBUtil.getJoinQuery("APFAppVsCapability", "APFCapabilities", "CAPABILITY_ID", "CAPABILITY_ID", Join.INNER_JOIN, new Criteria(Column.getColumn("APFAppVsCapability", "APP_ID"), configProps.getLong("APP_ID"), QueryConstants.EQUAL));
                    capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
                    capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));

                    capabilitiesDO = CommonUtil.getPersistence().get(capabilitiesQuery);
                }

                Iterator<Row> capabilitiesItr = capabilitiesDO.getRows("APFCapabilities");

                while (capabilitiesItr.hasNext()) {
                    Row capabilityRow = capabilitiesItr.next();
                    String key = "IS_" + capabilityRow.get("CAPABILITY_NAME") + "_ENABLED";

                    Row appConfigCapabilityRow = new Row("APFAppConfigVsCapability");
                    appConfigCapabilityRow.set("APP_CONFIG_ID", configRow.get("APP_CONFIG_ID"));
                    appConfigCapabilityRow.set("CAPABILITY_ID", capabilityRow.get("CAPABILITY_ID"));
                    appConfigCapabilityRow.set("IS_ENABLED", configParams.optBoolean(key, false));
                    configDO.addRow(appConfigCapabilityRow);
                }
            }

            configRow.set("APP_ATTRIBUTE_PRIORITY", 1L);
            configRow.set("APP_PRIORITY", 1L);

            // The name held before this change is stored in configParams as OLD_APP_CONFIG_NAME
            // for the module hooks. On insert the new row has no name yet, and org.json removes a
            // key put with null, so nothing is recorded.
            if (configProps.has("APP_CONFIG_NAME")) {
                configParams.put("OLD_APP_CONFIG_NAME", configRow.get("APP_CONFIG_NAME"));
                configRow.set("APP_CONFIG_NAME", configProps.optString("APP_CONFIG_NAME", null));
            }
            if (configParams.has("MODULES")) {

                JSONArray enabledModules = configParams.getJSONArray("MODULES");

                // On update, the flags for modules and capabilities already mapped are applied
                // first; the loop below only adds mapping rows for listed modules that have none.
                if(updateConfig) {
                    updateModules(configParams, configProps.getLong("APP_CONFIG_ID"));
                    updateConfiguredAppCapabilities(configParams,configProps.getLong("APP_CONFIG_ID"));
                }

                // For an insert configId is still -1, so this finds no mapping rows and every
                // listed module gets a new enabled mapping. For an update, only the modules
                // missing from the configuration are added.
                Criteria appConfigVsModuleMappingCrit = new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);

                DataObject appConfigVsModuleMappingDO = CommonUtil.getPersistence().get("APFAppConfigVsModule", appConfigVsModuleMappingCrit);

                for (int i = 0; i < enabledModules.length(); i++) {

                    Criteria enabledModuleCriteria = new Criteria(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"), enabledModules.get(i), QueryConstants.EQUAL);

                    Row enabledModuleRow = appConfigVsModuleMappingDO.getRow("APFAppConfigVsModule",enabledModuleCriteria);

                    if(enabledModuleRow == null) {

                        enabledModuleRow = new Row("APFAppConfigVsModule");
                        enabledModuleRow.set("APP_CONFIG_ID", configRow.get("APP_CONFIG_ID"));
                        enabledModuleRow.set("MODULE_ID", enabledModules.getLong(i));
                        enabledModuleRow.set("IS_ENABLED", true);

                        configDO.addRow(enabledModuleRow);
                    }

                }
            }

            if (configProps.has("DESCRIPTION")) {
                configRow.set("DESCRIPTION", configProps.optString("DESCRIPTION", null));
            }
            // Icons arrive as base64 data URIs and are stored as files, and the file name goes in
            // the column. The big icon may be up to 250 KB and 100x100 pixels, the small one 250
            // KB and 50x50. isValidImageURI throws on any breach, which aborts the save. An empty
            // or missing value leaves the column as it is.
            if (!configProps.optString("APP_BIG_ICON").isEmpty() ) {
                if (isValidImageURI(configProps.optString("APP_BIG_ICON", null), 250, 100, 100)) {
                    configRow.set("APP_BIG_ICON", APFAppHandler.storeAppIcon(configProps.optString("APP_BIG_ICON", null)));
                }
            }
            if (!configProps.optString("APP_SMALL_ICON").isEmpty()) {
                if (isValidImageURI(configProps.optString("APP_SMALL_ICON", null), 250, 50, 50)) {
                    configRow.set("APP_SMALL_ICON", APFAppHandler.storeAppIcon(configProps.optString("APP_SMALL_ICON", null)));
                }
            }
            configRow.set("MODIFIED_TIME", System.currentTimeMillis());

            try {
                // On update the row is saved first. Then the stored parameters whose names appear
                // in configParams are deleted, except the directory parameters, so the new rows
                // written below replace them without duplicates. Parameters that are not sent
                // again keep their stored values.
                if (updateConfig) {

                    configDO.updateRow(configRow);
                    persistence.update(configDO);

                    Criteria configCrit = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
                    configCrit = configCrit.and(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), JSONUtil.getJSONKeys(configParams), QueryConstants.IN);
                    configCrit = configCrit.and(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), APFConstants.DIRECTORY_CONFIG_PARAMS, QueryConstants.NOT_IN);
                    persistence.delete(configCrit);
                } else {

                    configRow.set("IS_ENABLED", true);
                    configDO.addRow(configRow);
                    persistence.add(configDO);

                    // The id is read from the row after add, for use by the hooks and parameter
                    // rows below.
                    configId = (Long) configRow.get("APP_CONFIG_ID");
                }
            } catch (DataAccessException e) {
                // Only the message of the DataAccessException is kept; the outer catch logs it and
                // rethrows it once more.
                throw new Exception(e.getMessage());
            }

            // MODULES is read again outside the earlier check, so it must be present on every
            // call; getJSONArray throws without it. Only the listed modules run the hooks below.
            JSONArray enabledModules = configParams.getJSONArray("MODULES");

            DataObject modulesDO = getAppModulesDO(configProps.getLong("APP_ID"), enabledModules);
            Iterator<Row> modulesItr = modulesDO.getRows("APFModules");

            while (modulesItr.hasNext()) {

                Row moduleRow = modulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                // postAdd receives the saved configuration id and the update flag before this call
                // writes any parameter row.
                appModuleInterface.postAdd(configParams, updateConfig, configId);
            }

            DataObject configParamsDO = new WritableDataObject();

            modulesItr = modulesDO.getRows("APFModules");

            while (modulesItr.hasNext()) {

                Row moduleRow = modulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();

                // Each module declares the parameter names it owns. A present one is stored as
                // text, with SUPPORTED_FOR taken from <name>_FIELD_FOR or, by default, from the
                // module's own MODULE_ID. For parameter X with X_FIELD_FOR 3, SUPPORTED_FOR is 3.
                for (String param : appModuleInterface.getModuleConfigParams()) {

                    if (configParams.has(param)) {

                        configRow = new Row("APFAppConfigParams");

                        configRow.set("APP_CONFIG_ID", configId);
                        configRow.set("PARAM_NAME", param);
                        configRow.set("PARAM_VALUE", String.valueOf(configParams.get(param)));
                        configRow.set("SUPPORTED_FOR", configParams.optLong(param + "_FIELD_FOR", (Long) moduleRow.get("MODULE_ID")));

                        configParamsDO.addRow(configRow);
                    }
                }
            }

            // Common parameters default SUPPORTED_FOR to ALL_MODULE_FLAG, which is 0, instead of a
            // module id.
            for (String param : APFConstants.APP_CONFIG_PARAMS) {
                if (configParams.has(param)) {

                    configRow = new Row("APFAppConfigParams");

                    configRow.set("APP_CONFIG_ID", configId);
                    configRow.set("PARAM_NAME", param);
                    configRow.set("PARAM_VALUE", String.valueOf(configParams.get(param)));
                    configRow.set("SUPPORTED_FOR", configParams.optLong(param + "_FIELD_FOR", ALL_MODULE_FLAG));

                    configParamsDO.addRow(configRow);
                }
            }
            // The parameter rows from both lists are stored in one add, after the old values were
            // deleted on update.
            persistence.add(configParamsDO);

            modulesItr = modulesDO.getRows("APFModules");

            while (modulesItr.hasNext()) {
                Row moduleRow = modulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                // handleAdvConfiguration runs last, after every parameter row of this call has
                // been stored.
                appModuleInterface.handleAdvConfiguration(configProps.getLong("APP_ID"), configId);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while adding/updating configuration details :: ", e);
            // A message containing 50x50 or 125x40 is replaced by the localized small-icon or
            // large-icon message; any other message is rethrown as is.
            if (e.getMessage().contains("50x50")) {
                throw new Exception(I18N.getInstance().getBundle().getString("appfw.applications.custom.common.small_icon") +": ");
            }
            if (e.getMessage().contains("125x40")) {
                throw new Exception(I18N.getInstance().getBundle().getString("appfw.applications.custom.common.large_icon") +": ");
            }
            throw new Exception(e.getMessage());

        }
        return configId;
    }

    /**
     * Puts the APP_ID of the CUSTOM_APP catalogue row into customAppDetails, and leaves
     * customAppDetails unchanged when that row is missing. Errors are only logged.
     */
    public static void addOrUpdateCustomAppData(JSONObject customAppDetails, Boolean updateCustomApp) {

        try {

            Persistence persistence = CommonUtil.getPersistence();
            DataObject apfAppDO;
            Row customAppRow;

            Criteria customAppCriteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), APFAppHandler.CUSTOM_APP, QueryConstants.EQUAL);
            apfAppDO = persistence.get("APFApplications", customAppCriteria);

            if (apfAppDO.containsTable("APFApplications")) {
                customAppRow = apfAppDO.getRow("APFApplications");
                customAppDetails.put("APP_ID", customAppRow.get("APP_ID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while adding/updating custom application data :: ", e);
        }
    }

    /**
     * synchronized makes concurrent callers reach ProductUniqueSeqGenerator one at a time; the
     * name is custom_saml_ followed by the generated identifier.
     */
    private static synchronized String getUniqueCustomAppName() {

        return "custom_saml_" + ProductUniqueSeqGenerator.generateUniqueIdentifier();
    }

    /**
     * Returns true or throws with a localized message; it never returns false. The content type is
     * guessed from the decoded bytes, not from the URI's declared type, and must start with image.
     * Size is checked in KB with a fraction: with imageSize 250, 256000 bytes is exactly 250.0 and
     * passes, while 256001 fails. Width and height are then checked against the maxima.
     */
    public static boolean isValidImageURI(String base64EncodedDataURI, int imageSize, int maxWidth, int maxHeight) throws Exception {
        byte[] fileContent = getDecodedBytesFromEncodedBinaryURLString(base64EncodedDataURI);

        String contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(fileContent));
        if (contentType == null || !contentType.toLowerCase().startsWith("image"))
            throw new Exception(I18N.getInstance().getBundle().getString("appfw.applications.meta_data.status_msg.invalid_file"));

        if ((fileContent.length / 1024.0) > imageSize) {
            throw new Exception(MessageFormat.format(I18N.getInstance().getBundle().getString("appfw.common.file_upload.attach_size_exceed"), imageSize, "KB"));
        }

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(fileContent));

        if (!(image.getHeight() <= maxHeight && image.getWidth() <= maxWidth)) {
            throw new Exception(MessageFormat.format(I18N.getInstance().getBundle().getString("appfw.common.file_upload.dimensions_exceeded"), maxWidth, maxHeight));
        }
        return true;
    }


    /**
     * Upper-cases the entity name, then lets every module enabled for the configuration run
     * handleEntityAssignment, which records problems in errorsArray. Only after that is the name
     * checked against EntityMapping. Module hooks therefore run even for an unknown entity, which
     * then stops before the APF_APPLICATIONS implementation stores the assignment. Exceptions are
     * logged and not rethrown.
     */
    public static void assignEntitiesToApp(long configID,String entitySelected, JSONArray selectedEntityIDS, JSONObject additionalAttributes, JSONArray errorsArray)
    {
        entitySelected = entitySelected.toUpperCase();
        try {

            DataObject modulesDO = APFAppHandler.getAppConfigEnabledModulesDO(configID);
            Iterator<Row> modulesItr = modulesDO.getRows("APFModules");

            while (modulesItr.hasNext()) {

                Row moduleRow = modulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.handleEntityAssignment(configID, entitySelected, selectedEntityIDS, additionalAttributes, errorsArray);
            }
            if(!EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entitySelected))
            {
                LOGGER.log(Level.INFO, "Unknown entity type :: {0}",entitySelected);
                throw new Exception("Unknown entity type");
            }

            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS", new boolean[0]);
            APFEntityAssignmentInterface applicationEntityInst = integrationImpl.getInstanceForEntity(entitySelected);
            applicationEntityInst.assignEntityDetails(configID, selectedEntityIDS);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while assigning apps to users :: ", e);
        }
    }


    /**
     * Removal counterpart of assignEntitiesToApp with the same order: module hooks run first, then
     * the name is checked and the entity implementation removes the IDs. Failures are only logged.
     */
    public static void unassignEntitiesToApp(long configID,String entitySelected, JSONArray selectedEntityIDS, JSONArray errorsArray)
    {
        entitySelected = entitySelected.toUpperCase();
        try {

            DataObject modulesDO = APFAppHandler.getAppConfigEnabledModulesDO(configID);
            Iterator<Row> modulesItr = modulesDO.getRows("APFModules");

            while (modulesItr.hasNext()) {

                Row moduleRow = modulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.handleEntityUnAssignment(configID, entitySelected, selectedEntityIDS, errorsArray);
            }
            if(!EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entitySelected))
            {
                LOGGER.log(Level.INFO, "Unknown entity type :: {0}",entitySelected);
                throw new Exception("Unknown entity type");
            }


            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS", new boolean[0]);
            APFEntityAssignmentInterface applicationEntityInst = integrationImpl.getInstanceForEntity(entitySelected);
            applicationEntityInst.unassignEntityDetails(configID, selectedEntityIDS);

        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while unassigning apps to users :: ", e);
        }

    }

    /**
     * Decodes the part after "base64," of a data URI such as data:image/png;base64,AAAA. Without
     * that marker indexOf returns -1, so decoding starts at index 6 of the whole string.
     */
    public static byte[] getDecodedBytesFromEncodedBinaryURLString(String binaryString) {

        String encodingPrefix = "base64,";
        int contentStartIndex = binaryString.indexOf(encodingPrefix) + encodingPrefix.length();
        return Base64.decodeBase64(binaryString.substring(contentStartIndex));
    }


    /**
     * Applies IS_<MODULE_NAME>_ENABLED flags from configParams to the configuration's module
     * mappings. A row changes only when its flag is present and differs from the stored value. The
     * DataObject is written once, and only if something changed. Modules with no flag in
     * configParams keep their mapping as it is.
     */
    public static void updateModules(JSONObject configParams, Long appConfigId) throws Exception {

        Boolean isUpdateModule = false;
        Persistence persistence = CommonUtil.getPersistence();

        SelectQuery updateModuleQuery = DBUtil.getJoinQuery("APFModules", "APFAppConfigVsModule", "MODULE_ID", "MODULE_ID", Join.INNER_JOIN, null);
        Criteria selectCriteria = new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);

        updateModuleQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
        updateModuleQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
        updateModuleQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_MODULE_MAPPING_ID"));
        updateModuleQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"));
        updateModuleQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "IS_ENABLED"));
        updateModuleQuery.setCriteria(selectCriteria);

        DataObject moduleSelectDO = persistence.get(updateModuleQuery);
        Iterator<Row> updateModuleIterator = moduleSelectDO.getRows("APFAppConfigVsModule");

        while (updateModuleIterator.hasNext()) {

            Row updateModuleRow = updateModuleIterator.next();

            Row moduleRow = moduleSelectDO.getRow("APFModules", new Criteria(Column.getColumn("APFModules", "MODULE_ID"), updateModuleRow.get("MODULE_ID"), QueryConstants.EQUAL));
            String key = "IS_" + moduleRow.get("MODULE_NAME") + "_ENABLED";

            if ((configParams.has(key) && configParams.getBoolean(key) != (Boolean) updateModuleRow.get("IS_ENABLED"))) {
                updateModuleRow.set("IS_ENABLED", configParams.getBoolean(key));
                moduleSelectDO.updateRow(updateModuleRow);
                isUpdateModule = true;
            }
        }
        if (isUpdateModule) {
            persistence.update(moduleSelectDO);
        }
    }


    /**
     * General form of updateModules for any property table joined to a per-configuration mapping
     * table on propertyPKColumn. For each property row it reads IS_<name>_ENABLED and sets the
     * matching mapping's IS_ENABLED. Unlike updateModules, it writes the flag whenever the flag is
     * present, changed or not. One update call follows if any flag was applied.
     */
    public static void updateConfiguredAppProperty(JSONObject configParams,Long appConfigId,String propertyTable,String propertyMappingTableName,String propertyPKColumn,String propertyNameColumn,List<Column> selectColumns) throws Exception {

        boolean isUpdateProperty = false;
        Persistence persistence = CommonUtil.getPersistence();

        SelectQuery configuredAppPropertyQuery = DBUtil.getJoinQuery(propertyMappingTableName, propertyTable, propertyPKColumn, propertyPKColumn, Join.INNER_JOIN, null);
        configuredAppPropertyQuery.addSelectColumns(selectColumns);
        Criteria configuredAppPropertyCriteria = new Criteria(Column.getColumn(propertyMappingTableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);

        configuredAppPropertyQuery.setCriteria(configuredAppPropertyCriteria);
        Criteria updatePropertyCriteria = null;

        DataObject configuredAppPropertyDO = persistence.get(configuredAppPropertyQuery);
        Iterator<Row> configuredAppIterator = configuredAppPropertyDO.getRows(propertyTable);

        while (configuredAppIterator.hasNext()) {

            Row configuredPropertyRow = configuredAppIterator.next();
            String key = "IS_" + configuredPropertyRow.get(propertyNameColumn) + "_ENABLED";

            if (configParams.has(key)) {

                // The mapping row is found in the fetched data by the property's key, for example
                // the APFAppConfigVsCapability row whose CAPABILITY_ID matches.
                updatePropertyCriteria = new Criteria(Column.getColumn(propertyMappingTableName,propertyPKColumn), configuredPropertyRow.get(propertyPKColumn), QueryConstants.EQUAL);
                Row configuredAppPropertyRow = configuredAppPropertyDO.getRow(propertyMappingTableName, updatePropertyCriteria);

                configuredAppPropertyRow.set("IS_ENABLED", configParams.getBoolean(key));
                configuredAppPropertyDO.updateRow(configuredAppPropertyRow);
                isUpdateProperty = true;
            }
        }

        if (isUpdateProperty) {
            persistence.update(configuredAppPropertyDO);
        }
    }

    /**
     * Passes the capability tables and columns to updateConfiguredAppProperty; the flags are keyed
     * IS_<CAPABILITY_NAME>_ENABLED.
     */
    public static void updateConfiguredAppCapabilities(JSONObject configParams, Long appConfigId) throws Exception {

        List<Column> selectColumns = new ArrayList<>();

        selectColumns.add(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
        selectColumns.add(Column.getColumn("APFCapabilities","CAPABILITY_NAME"));
        selectColumns.add(Column.getColumn("APFAppConfigVsCapability","APP_CONFIG_CAPABILITY_MAPPING_ID"));
        selectColumns.add(Column.getColumn("APFAppConfigVsCapability","APP_CONFIG_ID"));
        selectColumns.add(Column.getColumn("APFAppConfigVsCapability","CAPABILITY_ID"));
        selectColumns.add(Column.getColumn("APFAppConfigVsCapability","IS_ENABLED"));

        updateConfiguredAppProperty(configParams,appConfigId,"APFCapabilities","APFAppConfigVsCapability","CAPABILITY_ID","CAPABILITY_NAME",selectColumns);
    }

    /**
     * Passes the module tables and columns to updateConfiguredAppProperty; the flags are keyed
     * IS_<MODULE_NAME>_ENABLED.
     */
    public static void updateConfiguredAppModules(JSONObject configParams, Long appConfigId) throws Exception {

        List<Column> selectColumns = new ArrayList<>();

        selectColumns.add(Column.getColumn("APFModules", "MODULE_ID"));
        selectColumns.add(Column.getColumn("APFModules", "MODULE_NAME"));
        selectColumns.add(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_MODULE_MAPPING_ID"));
        selectColumns.add(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"));
        selectColumns.add(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"));
        selectColumns.add(Column.getColumn("APFAppConfigVsModule", "IS_ENABLED"));

      updateConfiguredAppProperty(configParams,appConfigId,"APFModules","APFAppConfigVsModule","MODULE_ID","MODULE_NAME",selectColumns);
    }

    /**
     * Adds one APFAppAccountLinking row at priority 1, linking the source application to the
     * target configuration through the source's LOGIN_NAME user attribute. getLinkingAttribId
     * returns -1 when that attribute is not found, and the value is stored as LINKING_ID as
     * returned. Errors are only logged.
     */
    public static void setDefaultAccLinkingMapping(JSONObject appConifgAccountLinkingDetails) {

        try {

            DataObject accountLinkingDO = new WritableDataObject();

            Row accountLinkingRow = new Row("APFAppAccountLinking");

            accountLinkingRow.set("SOURCE_APP_ID", appConifgAccountLinkingDetails.getLong("SOURCE_APP_ID"));
            accountLinkingRow.set("TARGET_APP_CONFIG_ID", appConifgAccountLinkingDetails.getLong("TARGET_APP_CONFIG_ID"));
            accountLinkingRow.set("LINKING_ID", getLinkingAttribId(appConifgAccountLinkingDetails.getLong("SOURCE_APP_ID"), "LOGIN_NAME"));
            accountLinkingRow.set("PRIORITY", 1);
            accountLinkingDO.addRow(accountLinkingRow);

            CommonUtil.getPersistence().add(accountLinkingDO);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding default account linking :: ", e);
        }

    }

    /**
     * Finds the attribute with this name, ignoring case, on the application's entity named user,
     * and returns its ATTRIBUTE_ID. If several match, the first row wins. Returns -1 when there is
     * none or the query fails.
     */
    public static Long getLinkingAttribId(Long appId, String attributeName) {
        try {

            SelectQuery attribSelectQuery = DBUtil.getJoinQuery("APFApplications", "APFAppVsEntity", "APP_ID", "APP_ID", Join.INNER_JOIN, null);
            attribSelectQuery.addJoin(new Join("APFAppVsEntity", "APFAttributes", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
            attribSelectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            attribSelectQuery.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"));

            Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), attributeName, QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), "user", QueryConstants.EQUAL, false));

            attribSelectQuery.setCriteria(criteria);

            APFCommonUtil.appendServiceEndpoint(attribSelectQuery);

            DataObject AttribDO = CommonUtil.getPersistence().get(attribSelectQuery);

            if (AttribDO.containsTable("APFAttributes")) {
                return (Long) AttribDO.getRow("APFAttributes").get("ATTRIBUTE_ID");
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting default Linking Attribute :: ", e);
        }

        return -1L;
    }

    /**
     * Looks up an application's id by exact name; failures are logged and give null.
     */
    public static Long getAppId(String appName)
    {
        try
        {
            SelectQuery appsQuery = new SelectQueryImpl(Table.getTable("APFApplications"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));

            Criteria c = new Criteria(Column.getColumn("APFApplications", "APP_NAME"),appName,QueryConstants.EQUAL);
            appsQuery.setCriteria(c);

            APFCommonUtil.appendServiceEndpoint(appsQuery);

            DataObject dataObject = CommonUtil.getPersistence().get(appsQuery);

            Row r = dataObject.getFirstRow("APFApplications");

            return Long.valueOf(r.get("APP_ID").toString());
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"",e);
        }
        return null;
    }

    /**
     * Returns null when the lookup fails, after logging the error.
     */
    public static Long getAppIdFromAppConfigId(Long appConfigId)
    {
        Long appId = null;
        try
        {

            Row appConfigRow = DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", appConfigId);
            appId = (Long) appConfigRow.get("APP_ID");
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while getting App Id from App Config Id :: ", e);
        }
        return appId;
    }

    /**
     * Returns the IDs of applications joined to joinTableName on APP_ID under givenCriteria,
     * scoped like the other catalogue reads; an error gives an empty list. givenCriteria may use
     * columns of either table, as the CONNECTION filter in getApplications does with APP_NAME.
     */
    public static List<Long> getAppIdList(String joinTableName, Criteria givenCriteria) {

        List<Long> list = new ArrayList<>();

        try {

            SelectQuery appsQuery = DBUtil.getJoinQuery("APFApplications", joinTableName, "APP_ID", "APP_ID", Join.INNER_JOIN, givenCriteria);
            appsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));

            APFCommonUtil.appendServiceEndpoint(appsQuery);

            DataObject dataObject = CommonUtil.getPersistence().get(appsQuery);

            list = getAppIdList(dataObject);

        } catch (Exception e) {

            LOGGER.log(Level.SEVERE, "Exception while getting application ID list", e);
        }

        return list;
    }

    /**
     * Reads APP_ID from each APFApplications row. An empty DataObject gives an empty list;
     * getApplications passes it the result of the paged ID query.
     */
    public static List<Long> getAppIdList(DataObject dataObject) {

        List<Long> list = new ArrayList<>();

        try {
            if (!dataObject.isEmpty()) {

                Iterator<Row> iter = dataObject.getRows("APFApplications");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    list.add((Long) row.get("APP_ID"));
                }
            }
        } catch (Exception e) {

            LOGGER.log(Level.SEVERE, "Exception while getting application ID list", e);
        }
        return list;
    }

    /**
     * Starts an access management task through the APF_APPLICATIONS implementation and wraps its
     * result as a JSON:API resource. A null appConfigId returns a base error object with the
     * no-application key. An entity name that is not exactly USER, GROUP or POLICY gives null,
     * since it is not upper-cased here, and so does any other failure.
     */
    public static JSONObject initiateAccessMgmtTask(Long appConfigId,Long templateId,JSONArray templateData,JSONObject selEntities,String entitySelected, String managementId){
        JSONObject resp = new JSONObject();
        try
        {

            if(appConfigId == null){
                return JSONAPIUtil.getBaseErrorObject("appfw.applications.access_management.no_application_selected_for_am");
            }
            if(!EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entitySelected))
            {
                LOGGER.log(Level.INFO, "Unknown entity type :: {0}",entitySelected);
                throw new Exception("Unknown entity type");
            }

            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS", new boolean[0]);
            resp  = integrationImpl.initiateAccessMgmtTask(appConfigId,templateId,templateData,selEntities,managementId);
            return JSONAPIUtil.getResourceObject(resp);

        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error occured while creating entites in the applications: ",e);
            return null;
        }
    }

    /**
     * Passes the planned update or deletion of a configuration to the APF_APPLICATIONS
     * implementation; any exception it throws reaches the caller unchanged.
     */
    public static void preActionCheck(Long appConfigId,APFAppAction appAction) throws Exception {

        APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS", new boolean[0]);
        integrationImpl.preActionCheck(appConfigId, appAction);
    }


    /**
     * Throws a localized message naming the first mandatory field, in UI_ORDER, whose value in
     * configParams is missing or empty. The fields are the application's mandatory UI fields,
     * narrowed to one credential type when isCredentialField is true and to MODULE_NAME when that
     * key is present. Fields of a type not listed in APFUIFieldTypes are skipped. Sub-fields whose
     * parent does not hold their CHECK_VALUE are also skipped.
     */
    public static void validateUIFields(JSONObject configParams, boolean isCredentialField) throws Exception {
        // APP_ID is required; getLong throws without it.
        Long appId = configParams.getLong("APP_ID");
        Criteria uiFieldCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId,QueryConstants.EQUAL);
        uiFieldCriteria = uiFieldCriteria.and(new Criteria(Column.getColumn("APFUIFields", "IS_MANDATORY"), true, QueryConstants.EQUAL));
        SelectQuery uiFieldQuery = DBUtil.getJoinQuery("APFApplications", "APFAppVsUIFields","APP_ID","APP_ID",Join.INNER_JOIN,null);
        uiFieldQuery.addJoin(new Join("APFAppVsUIFields", "APFUIFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));

        if (isCredentialField) {
            uiFieldQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsAuthCredentialType", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
            // APP_AUTH_CREDENTIAL_TYPE_ID is required when isCredentialField is true; getLong
            // throws without it.
            uiFieldCriteria = uiFieldCriteria.and(new Criteria(Column.getColumn("APFAppUIFieldVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), configParams.getLong("APP_AUTH_CREDENTIAL_TYPE_ID"), QueryConstants.EQUAL));
        }

        if(configParams.has("MODULE_NAME")){
            uiFieldQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
            uiFieldQuery.addJoin(new Join("APFAppUIFieldVsModule", "APFModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
            uiFieldQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
            uiFieldQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
            // Through APFAppUIFieldVsModule, only fields mapped to the module with this name
            // remain.
            uiFieldCriteria = uiFieldCriteria.and(new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), configParams.get("MODULE_NAME"), QueryConstants.EQUAL));
        }

        uiFieldQuery.setCriteria(uiFieldCriteria);
        uiFieldQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppVsUIFields", "UI_ORDER"), true));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_DISPLAY_NAME"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_TYPE"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_VALUE"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_CREDENTIAL_FIELD"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_HANDLING_CLASS"));

        uiFieldQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
        APFCommonUtil.appendServiceEndpoint(uiFieldQuery);

        // The map rows cover the whole application, not only the mandatory fields, so that
        // canSkipField can find a field's link to its parent.
        SelectQuery uiFieldMappingQuery = DBUtil.getJoinQuery("APFAppVsUIFields", "APFAppUIFieldsMap", "FIELD_MAPPING_ID", "PARENT_FIELD_MAPPING_ID", Join.INNER_JOIN, new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL));

        uiFieldMappingQuery.addSelectColumn(Column.getColumn("APFAppUIFieldsMap", "APP_VS_SUB_FIELD_ID"));
        uiFieldMappingQuery.addSelectColumn(Column.getColumn("APFAppUIFieldsMap", "PARENT_FIELD_MAPPING_ID"));
        uiFieldMappingQuery.addSelectColumn(Column.getColumn("APFAppUIFieldsMap", "CHILD_FIELD_MAPPING_ID"));
        uiFieldMappingQuery.addSelectColumn(Column.getColumn("APFAppUIFieldsMap", "CHECK_VALUE"));
        APFCommonUtil.appendServiceEndpoint(uiFieldMappingQuery);
        try {

            Persistence persistence = CommonUtil.getPersistence();
            DataObject uiFieldsObject = persistence.get(uiFieldQuery);
            DataObject fieldMappingObject = persistence.get(uiFieldMappingQuery);

            if (uiFieldsObject.containsTable("APFUIFields")) {

               Iterator<Row> uiFieldRowIterator =  uiFieldsObject.getRows("APFUIFields");

               while(uiFieldRowIterator.hasNext()) {

                   Row uiFieldRow = uiFieldRowIterator.next();
                   // The field's own mapping for this application is found by FIELD_ID, and its
                   // FIELD_MAPPING_ID is what canSkipField looks up as a child.
                   Row appFieldMappingRow = uiFieldsObject.getRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), (Long) uiFieldRow.get("FIELD_ID"), QueryConstants.EQUAL));
                   APFUIFieldTypes fieldType = APFUIFieldTypes.getAPFUIFieldType((Integer) uiFieldRow.get("FIELD_TYPE"));
                   String fieldName = (String) uiFieldRow.get("FIELD_NAME");

                   // getAPFUIFieldType gives null for any identifier other than 1, 7 and 2, so
                   // such fields are not checked at all.
                   if(fieldType == null || canSkipField((Long) appFieldMappingRow.get("FIELD_MAPPING_ID"), configParams, uiFieldsObject, fieldMappingObject)) {
                       continue;
                   }

                   switch (fieldType)
                   {
                       default:
                           // Every listed type falls to the default branch: the field passes when
                           // configParams has a non-empty value under its FIELD_NAME, or when it
                           // is not mandatory.
                           if ((configParams.has(fieldName) && !StringUtil.isNullOrEmpty(configParams.getString(fieldName))) || !(Boolean) uiFieldRow.get("IS_MANDATORY")) {
                               continue;
                           }
                           throw new Exception(APFCommonUtil.getConstructedExceptionMessage("appfw.applications.uifields.error.text_field.value", new String[]{(String) uiFieldRow.get("FIELD_DISPLAY_NAME")}));
                   }
               }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE , "Exception Occurred while getting UIFields for Application :: "+appId+" :: ",e);
        }
    }

    /**
     * True only when the field is a sub-field with a non-empty CHECK_VALUE and configParams holds
     * a different value for its parent's FIELD_NAME. With CHECK_VALUE "2", a parent sent as "2" is
     * validated and "1" is skipped. String.equals is used, so a parent sent as the number 2 does
     * not equal "2". A failed lookup, including a parent missing from either object, is logged and
     * gives false, so the field is checked.
     */
    public static boolean canSkipField(Long fieldMappingId , JSONObject configParams, DataObject uiFieldObject,DataObject fieldMappingObject)
    {
        try
        {
            Row fieldMappingRow = fieldMappingObject.getRow("APFAppUIFieldsMap",new Criteria(Column.getColumn("APFAppUIFieldsMap","CHILD_FIELD_MAPPING_ID") ,fieldMappingId,QueryConstants.EQUAL));
            if(fieldMappingRow!=null && !StringUtil.isNullOrEmpty((String) fieldMappingRow.get("CHECK_VALUE"))) {

                Row parentAppFieldRow = uiFieldObject.getRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"), (Long) fieldMappingRow.get("PARENT_FIELD_MAPPING_ID"), QueryConstants.EQUAL));
                Row parentFieldRow = uiFieldObject.getRow("APFUIFields", new Criteria(Column.getColumn("APFUIFields", "FIELD_ID"), (Long) parentAppFieldRow.get("FIELD_ID"), QueryConstants.EQUAL));
                // A sub-field only applies when its parent field holds the check value
                return !fieldMappingRow.get("CHECK_VALUE").equals(configParams.get((String) parentFieldRow.get("FIELD_NAME")));
            }
        }
        catch (Exception e) {
           LOGGER.log(Level.SEVERE, "Exception Occurred while checking skippable fields");
        }
        return false;
    }

    public static String getAppName(Long appId) throws Exception {
        return (String)DBUtil.getColumnValue("APFApplications","APP_NAME",new Criteria(Column.getColumn("APFApplications","APP_ID"),appId, QueryConstants.EQUAL));
    }

    /**
     * Same lookup as getAppPropertyFromAppConfigId: it reads an APFApplications column for a
     * configuration's application, and returns null when nothing is found or on error.
     */
    public static Object getAppPropertyFromAppConfig(Long appConfigId, String columnName) {
        Object value = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            query.setCriteria(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            query.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            query.addSelectColumn(Column.getColumn("APFApplications", columnName));

            DataObject queryDO = CommonUtil.getPersistence().get(query);
            if (queryDO.containsTable("APFApplications")) {
                Row queryRow = queryDO.getFirstRow("APFApplications");
                value = queryRow.get(columnName);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting App Id from App Config Id :: ", e);
        }
        return value;
    }

    /**
     * Copies the stored values of attributeKeys for a configuration into oldConfiguration. A zero
     * id means a new configuration with nothing stored; oldConfiguration is then returned, or null
     * when it is empty. The join with APFAppConfigVsAuthCredentials is inner, so a configuration
     * without a credential link adds nothing. With several links, the last row's values remain.
     */
    public static JSONObject getOldGeneralConfiguration(Long appConfigId, JSONObject oldConfiguration, List<String> attributeKeys) {

        if(appConfigId == 0) {
            return oldConfiguration.isEmpty() ? null : oldConfiguration;
        }

        Connection connection = null;
        DataSet dataSet = null;
        try {

            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            SelectQuery query = DBUtil.getJoinQuery("APFAppConfig", "APFAppConfigVsAuthCredentials", "APP_CONFIG_ID", "APP_CONFIG_ID", Join.INNER_JOIN, criteria);

            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_BIG_ICON"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_SMALL_ICON"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "ENABLED_CAPABILITY_BIT"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "CREATION_TIME"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "MODIFIED_TIME"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ATTRIBUTE_PRIORITY"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_PRIORITY"));
            query.addSelectColumn(Column.getColumn("APFAppConfigVsAuthCredentials" , "APP_AUTH_CREDENTIALS_ID"));
            query.addSelectColumn(Column.getColumn("APFAppConfigVsAuthCredentials" , "APP_CONFIG_ID"));
            query.addSelectColumn(Column.getColumn("APFAppConfigVsAuthCredentials" , "AUTH_CREDENTIAL_ID"));

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();

            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {

                for (String attributeKey : attributeKeys) {

                    Object value = dataSet.getValue(attributeKey);
                    oldConfiguration.put(attributeKey, value);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting old configuration for general :: ", e);
        } finally {
            DBUtil.safeClose(null,dataSet,null, null, connection);
        }

        return oldConfiguration;
    }

    /**
     * Builds a snapshot of the stored values for the attributes being submitted. For each group in
     * APFModuleFields it keeps the submitted keys that belong to that group. GENERAL values are
     * read here, CONNECTION values through APFCredentialModuleHandler, and any other group through
     * the module whose MODULE_NAME equals the group name, ignoring case. The result is the JSON
     * text, or null when nothing was gathered.
     */
    public static Object getOldApplicationConfiguration(Object data) {
        JSONObject oldConfiguration = new JSONObject();
        try {
            JSONObject dataJSON = (JSONObject) data;
            JSONObject attributes = dataJSON.getJSONObject("attributes");
            // A missing id becomes 0, which getOldGeneralConfiguration treats as a new
            // configuration.
            Long id = (dataJSON.has("id") ? Long.parseLong(dataJSON.get("id").toString()) : 0L);
            Set<String> attributeKeys = attributes.keySet();
            // The groups come from a HashMap, so they are visited in no fixed order; each handler
            // receives and returns the same growing object.
            HashMap<String, List<String>> moduleFields = APFModuleFields.getModuleFields();
            Set<String> moduleKeys = moduleFields.keySet();
            HashMap<String, List<String>> oldAttributeKeys = new HashMap<>();

            for (String moduleKey : moduleKeys) {
                List<String> fields = moduleFields.get(moduleKey);
                List<String> oldFields = new ArrayList<>();
                for (String attributeKey : attributeKeys) {
                    if (fields.contains(attributeKey)) {
                        oldFields.add(attributeKey);
                    }
                }
                oldAttributeKeys.put(moduleKey, oldFields);
            }
            DataObject modulesDO = CommonUtil.getPersistence().get("APFModules", (Criteria) null);

            for (String moduleKey : moduleKeys) {
                switch (moduleKey) {
                    case "GENERAL":
                        oldConfiguration = getOldGeneralConfiguration(id, oldConfiguration, oldAttributeKeys.get(moduleKey));
                        break;
                    case "CONNECTION":
                        oldConfiguration = APFCredentialModuleHandler.getOldConnectionConfiguration(id, oldConfiguration, oldAttributeKeys.get(moduleKey));
                        break;
                    default:
                        Iterator<Row> moduleRows = modulesDO.getRows("APFModules");
                        while (moduleRows.hasNext()) {
                            Row moduleRow = moduleRows.next();
                            String moduleName = (String) moduleRow.get("MODULE_NAME");
                            if (moduleKey.equalsIgnoreCase(moduleName)) {
                                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                                oldConfiguration = appModuleInterface.getOldModuleConfiguration(id, oldConfiguration, attributes, oldAttributeKeys.get(moduleKey));
                            }
                        }
                        break;
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting old configuration for the application/connection configuration :: ", e);
        }
        return (oldConfiguration == null || oldConfiguration.isEmpty()) ? null : oldConfiguration.toString();
    }

    /**
     * Reads APFAppUIFieldVsDependentFields in the reverse direction from getDependentFields. It
     * returns the names of the application's fields that list fieldId in their DEPENDENT_FIELDS.
     */
    public static ArrayList<String> getDependentFieldNames(Long appId, Long fieldId) throws Exception {

        ArrayList<String> dependentFields = new ArrayList<String>();
        Criteria crit = new Criteria(Column.getColumn("APFAppUIFieldVsDependentFields" , "DEPENDENT_FIELD_ID") , fieldId , QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("APFAppVsUIFields" , "APP_ID") , appId , QueryConstants.EQUAL));

        SelectQuery query = DBUtil.getJoinQuery("APFAppUIFieldVsDependentFields", "APFAppVsUIFields", "APP_UI_FIELD_ID", "FIELD_MAPPING_ID", Join.INNER_JOIN, crit);
        query.addJoin(new Join("APFAppVsUIFields" , "APFUIFields" , new String[]{"FIELD_ID"} , new String[]{"FIELD_ID"} , Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));

        DataObject queryDO = CommonUtil.getPersistence().get(query);
        Iterator<Row> rows = queryDO.getRows("APFUIFields");

        while(rows.hasNext()){
            Row row = rows.next();
            dependentFields.add((String) row.get("FIELD_NAME"));
        }

        return dependentFields;
    }

    /**
     * Groups attribute names by module key for getOldApplicationConfiguration. The constant name
     * is the key, so a new group needs either its own case there or a module whose MODULE_NAME
     * matches it.
     */
    public enum APFModuleFields {
        TICKETING_TOOL(Arrays.asList("TICKETING_TOOL")),
        CONNECTION(Arrays.asList("AUTH_CREDENTIAL_NAME", "APP_AUTH_CREDENTIAL_TYPE_ID", "INSTANCE_URL", "EMAIL", "USERNAME", "SUB_DOMAIN", "USERNAME", "CLIENT_ID", "DATA_CENTER", "PORTAL", "IS_RENEWABLE", "IS_MODIFIABLE")),
        GENERAL(Arrays.asList("APP_CONFIG_NAME", "DESCRIPTION", "AUTH_CREDENTIAL_ID", "IS_ENABLED"));

        private List<String> fields = new ArrayList<>();

        /**
         * Filled once in the static block; getModuleFields returns this same map and its lists,
         * not copies.
         */
        private static final HashMap<String, List<String>> LOOKUP = new HashMap<>();

        static {
            for (APFModuleFields uiFields : values()) {
                LOOKUP.put(uiFields.name(), uiFields.getFields());
            }
        }

        APFModuleFields(List<String> fields) {
            this.fields.addAll(fields);
        }

        private List<String> getFields() {
            return fields;
        }

        public static HashMap<String, List<String>> getModuleFields() {
            return LOOKUP;
        }
    }

    /**
     * Maps the numeric FIELD_TYPE stored in APFUIFields to a named kind. Only 1, 2 and 7 are
     * listed, so other identifiers used in this class, such as 4, 11 and 13, resolve to null.
     */
    public enum APFUIFieldTypes {

        TEXT_FIELD(1, "TEXT_FIELD", "STRING"),
        PASSWORD_FIELD(7, "PASSWORD_FIELD", "STRING"),
        SELECT_FIELD(2, "SELECT_FIELD", "STRING");

        private Integer fieldIdentifier = null;
        private String fieldType = null;
        private String fieldDataType = null;

        private static final Map<Integer, APFUIFieldTypes> LOOKUP = new HashMap<Integer, APFUIFieldTypes>();

        static {
            for ( APFUIFieldTypes uiFieldTypes : values() ) {
                LOOKUP.put(uiFieldTypes.getFieldIdentifier(), uiFieldTypes);
            }
        }

        APFUIFieldTypes(Integer fieldIdentifier, String fieldType, String fieldDataType) {
            this.fieldIdentifier = fieldIdentifier;
            this.fieldType = fieldType;
            this.fieldDataType = fieldDataType;
        }

        public Integer getFieldIdentifier() {
            return fieldIdentifier;
        }

        public String getFieldDataType() {
            return fieldDataType;
        }

        public String getFieldType(){
            return this.fieldType;
        }

        public static APFUIFieldTypes getAPFUIFieldType(Integer fieldType){
            return LOOKUP.get(fieldType);
        }
    }

    /**
     * Action names are lower case and getAPFAppAction matches them exactly, so "Deletion" gives
     * null.
     */
    public enum APFAppAction {
        UPDATION("updation"),
        DELETION("deletion");

        private String actionName = null;

        private static final Map<String, APFAppAction> LOOKUP = new HashMap<String, APFAppAction>();

        static {
            for ( APFAppAction actions : values() ) {
                LOOKUP.put(actions.getActionName(), actions);
            }
        }

        APFAppAction(String actionName) {
            this.actionName = actionName;
        }

        public String getActionName() {
            return actionName;
        }

        public static APFAppAction getAPFAppAction(String appAction) {
            return LOOKUP.get(appAction);
        }
    }

    /**
     * Left-hand navigation entries reported by getApplicationLHS. Each lhsBit is a distinct power
     * of two, so an application's SUPPORTED_LHS_BIT mask can combine them; supCapabilitiesBit is a
     * separate mask for each entry. LICENSE_OTHERS is registered in LOOKUP under its lhsName
     * PROVISIONING, not under its constant name.
     */
    public enum APP_UI_LHS {
        SSO(1L, "SSO", "appfw.applications.list.add_configuration.connection_settings.nav_label.sso", 1L),
        LICENSE_OTHERS(2L,"PROVISIONING", "appfw.applications.list.add_configuration.connection_settings.nav_label.license_and_others", 0L),
        CONNECTION(4L,"CONNECTION","appfw.applications.list.add_configuration.connection_settings.nav_label.connection", 6L),
        TICKETING_TOOL(8L,"TICKETING_TOOL", "appfw.applications.list.add_configuration.ticketing_tool_settings.nav_label.ticketing_tool", 4L);

        private Long lhsBit = null;
        private String lhsName = null;
        private String lhsDisplayName = null;
        private Long supCapabilitiesBit = null;

        private static final Map<String, APP_UI_LHS> LOOKUP = new HashMap<String, APP_UI_LHS>();

        static {
            for ( APP_UI_LHS lhs : values() ) {
                LOOKUP.put(lhs.getLHSName(), lhs);
            }
        }

        APP_UI_LHS(Long lhsBit, String lhsName, String lhsDisplayName, Long supCapabilitiesBit) {
            this.lhsBit = lhsBit;
            this.lhsName = lhsName;
            this.lhsDisplayName = lhsDisplayName;
            this.supCapabilitiesBit = supCapabilitiesBit;
        }

        public Long getLHSBit(){
            return lhsBit;
        }

        public String getLHSName() { return lhsName;}

        public String getLHSDisplayName() { return lhsDisplayName;}

        public Long getSupportedCapsBit(){ return supCapabilitiesBit;}

        /**
         * Looks up by lhsName, so getLHS("PROVISIONING") returns LICENSE_OTHERS; an unknown name
         * gives null.
         */
        public static APP_UI_LHS getLHS(String lhsName) { return LOOKUP.get(lhsName); }
    }

    /**
     * True when the configuration has the capability mapped with IS_ENABLED true, with names
     * compared ignoring case. Returns false when there is no such mapping, and also when the query
     * fails, since that error is logged and not rethrown.
     */
    public static Boolean hasCapability(Long appConfigId, ApplicationConstants.APFCapability capability) throws Exception {

        try {
            SelectQuery capabilityQuery = DBUtil.getJoinQuery("APFAppConfig", "APFAppConfigVsCapability", "APP_CONFIG_ID", "APP_CONFIG_ID", Join.INNER_JOIN, null);
            capabilityQuery.addJoin(new Join("APFAppConfigVsCapability","APFCapabilities",new String[]{"CAPABILITY_ID"},new String[]{"CAPABILITY_ID"},Join.INNER_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), capability.getCapabilityName(), QueryConstants.EQUAL,false));
            criteria = criteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL,false));

            capabilityQuery.setCriteria(criteria);

            capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
            capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));

            DataObject capabilityDO = CommonUtil.getPersistence().get(capabilityQuery);

            if (capabilityDO.containsTable("APFCapabilities")) {
                return true;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting App Id from App Config Id :: ", e);
        }

        return false;
    }
    /**
     * Returns the APP_CONFIG_ID of the first configuration of the application whose APP_NAME is
     * the directory type name from ApplicationConstants.APFAppType. Throws when that id is null.
     */
    public  static Long getUniversalDirectoryAppConfigId() throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        query.addJoin(new Join("APFAppConfig" ,"APFApplications",new String[]{"APP_ID"},new String[]{"APP_ID"},Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("APFApplications","APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(),QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_ID"));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Row udAppConfigRow = dataObject.getFirstRow("APFAppConfig");
        Long udAppConfigID = (Long) udAppConfigRow.get("APP_CONFIG_ID");
        if(udAppConfigID == null){
            throw new Exception("No Universal Directory App Config entry found");
        }
        return  udAppConfigID;
    }

    /**
     * Closes the gap in APP_PRIORITY left by a deleted configuration by moving every configuration
     * ranked after it up one. With priorities 1, 2, 3, 4 and the one at 2 deleted, 3 becomes 2 and
     * 4 becomes 3. The deleted configuration's priority is read from the rows just fetched, so its
     * row must still exist when this runs. Errors are only logged.
     */
    public static void updateAppPriority(Long deletedAppConfigId)
    {
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            sq.addSelectColumn(Column.getColumn("APFAppConfig","APP_PRIORITY"));
            SortColumn sortCol = new SortColumn(Column.getColumn("APFAppConfig","APP_PRIORITY"),true);
            sq.addSortColumn(sortCol);

            DataObject appConfigDO = CommonUtil.getPersistence().get(sq);
            Object deletedAppPriority = APFCommonUtil.getColumnValue(appConfigDO , "APFAppConfig", "APP_CONFIG_ID", "APP_PRIORITY", deletedAppConfigId);

            // Shift every configuration ranked after the deleted one up by one
            Criteria reorderCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_PRIORITY"), deletedAppPriority, QueryConstants.GREATER_THAN);

            Iterator<Row> appConfigItr = appConfigDO.getRows("APFAppConfig", reorderCriteria);
            while (appConfigItr.hasNext())
            {
                Row appConfigRow = appConfigItr.next();
                Integer appPriority = (Integer) appConfigRow.get("APP_PRIORITY");
                appConfigRow.set("APP_PRIORITY", appPriority - 1);
                appConfigDO.updateRow(appConfigRow);
            }

            // All shifted rows are written back in one update.
            CommonUtil.getPersistence().update(appConfigDO);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while adjusting APP_PRIORITY .Deleted AppConfigId = " + deletedAppConfigId, e);
        }
    }

    /**
     * True only when the configuration has a mapping for the named module with IS_ENABLED true. No
     * mapping, a false flag or an error all give false.
     */
    public static boolean isModuleEnabled(Long appConfigId, String moduleName) {

        try
        {
            SelectQuery moduleQuery = DBUtil.getJoinQuery("APFAppConfigVsModule", "APFModules", "MODULE_ID", "MODULE_ID", Join.INNER_JOIN, null);

            Criteria moduleCriteria = new Criteria(Column.getColumn ("APFModules" , "MODULE_NAME") , moduleName , QueryConstants.EQUAL);
            moduleCriteria = moduleCriteria.and(Column.getColumn("APFAppConfigVsModule","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);

            moduleQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_MODULE_MAPPING_ID"));
            moduleQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"));
            moduleQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "IS_ENABLED"));

            moduleQuery.setCriteria(moduleCriteria);

            DataObject moduleDO = CommonUtil.getPersistence().get(moduleQuery);

            if (!moduleDO.containsTable("APFAppConfigVsModule")){
                return false;
            }

            Row moduleRow = moduleDO.getRow("APFAppConfigVsModule");

            if(!(Boolean)moduleRow.get("IS_ENABLED"))
            {
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while checking module",e);
            return false;
        }
    }

    /**
     * Writes a base64 data URI to a new common file and returns the file name, or an empty string
     * when anything fails. The extension is the text between the first / and the first ;, so
     * data:image/png;base64,... gives png and a name of the form
     * apf_customapp_icon_<uuid>_<millis>.png. The random UUID keeps names unique.
     */
    public static String storeAppIcon(String base64Img) {
        String filePath = "";
        OutputStream outputStream = null;

        try {
            String extension = base64Img.substring(base64Img.indexOf("/") + 1, base64Img.indexOf(";"));
            // The extension comes from the client; keep it free of path characters
            extension = extension.replaceAll("[^A-Za-z0-9]", "");
            // Only the text after the first comma is decoded; the data URI header is dropped.
            base64Img = base64Img.split(",")[1];
            filePath = "apf_customapp_icon_" + UUID.randomUUID().toString() + "_" + System.currentTimeMillis() + "." + extension;
            outputStream = ObjectFactory.getInstance().getFileAdapter().writeCommonFile(filePath);
            outputStream.write(Base64.decodeBase64(base64Img));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while storing app icon " + e.getMessage(), e);
        } finally {
            CommonUtil.closeSilently(new AutoCloseable[]{outputStream});
        }
        return filePath;
    }

    /**
     * Reads a stored icon back as a data URI. The prefix is always image/png, whatever extension
     * the file was stored with. Returns null for an empty name or on failure.
     */
    public static String getBase64AppIcon(String fileName) {
        InputStream inputStream = null;
        String base64Str = null;
        try {
            if (fileName != null && !StringUtil.isNullOrEmpty(fileName.toString())) {
                inputStream = ObjectFactory.getInstance().getFileAdapter().readCommonFile(fileName.toString());
                base64Str = java.util.Base64.getEncoder().encodeToString(IOUtils.toByteArray(inputStream));
                base64Str = "data:image/png;base64," + base64Str;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting stores app icon :: " + e.getMessage(), e);
        } finally {
            CommonUtil.closeSilently(new AutoCloseable[]{inputStream});
        }
        return base64Str;
    }
}
