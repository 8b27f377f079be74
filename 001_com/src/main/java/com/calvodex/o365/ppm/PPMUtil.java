/*
 * Static helpers for a patch or upgrade step: they read and rewrite configuration files under the
 * product home's conf folder (product.conf, patch.conf, wrapper.conf, web.xml, ProcessInfo.xml,
 * the DB params file and task CSV files) and migrate rows through the DataAccess persistence API.
 * Much of the data work keeps saved reports, which are O365Reports rows whose PARENT_REPORT_NAME
 * names another report, in step with that parent. It pairs columns by RESULT_COLUMN_NAME and
 * translates COLUMN_ID through maps keyed "parentColumnId_savedReportId". Shared static state is
 * cached lazily, and the static initializer reads patch.conf first. Most methods log exceptions
 * instead of throwing them.
 */
package com.calvodex.o365.ppm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.db.DBUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PPMUtil {

    /**
     * Named logger used throughout the class; most caught exceptions reach nothing but this
     * logger, so callers usually get no failure signal.
     */
    private static final Logger LOGGER = Logger.getLogger("O365PPMLogger");
    /**
     * Marker accepted as oldValue by addOrUpdateWrapperParams to mean "replace whatever value the
     * key has"; that method compares against the same literal text rather than this field, so the
     * two must stay identical.
     */
    protected static final String WILDCARD = "|*|";
    /**
     * Target build number held as decimal text. fetchSanityTestProperties adds one to it in either
     * sanity-test mode, so "4811" becomes "4812", and updateBuildNumberInDB writes the result to
     * the product params table.
     */
    private static String newbuildNumber = "4811";
    /**
     * Version text that updateRegistryProductVersion writes as the registry DisplayVersion value.
     */
    private static String newProductVersion = "4.8";
    /**
     * Cached product.name from product.conf. It stays null while the key or the file is missing,
     * so getProductName re-reads the file on every call in that case.
     */
    private static String productName = null;
    /**
     * Null until isRoboUpdate first runs; after that it holds the parsed IsWebUpdate system
     * property for the life of the class.
     */
    private static Boolean isRoboUpdate = null;
    /**
     * Lazily loaded patch.conf contents. Once created it is never reloaded, even when the file was
     * absent or failed to load at first use.
     */
    private static Properties patchProps = null;
    /**
     * The two sanity.test values that turn on sanity-test mode; FUTURE_FAILURE_PPM also suppresses
     * the database build-number write.
     */
    private static final String FUTURE_PPM = "FUTURE_PPM";
    private static final String FUTURE_FAILURE_PPM = "FUTURE_FAILURE_PPM";
    /**
     * Raw sanity.test value from patch.conf, null when the key is absent; only the two constants
     * above change behaviour.
     */
    private static String sanityTestCase = null;

    static {
        // Runs once at class load, before any other member is used, so patch.conf is located
        // through getProductHome at that moment. If neither home property is set yet, the path
        // starts with "null" and the file is treated as absent.
        fetchSanityTestProperties();
    }

    /**
     * Reads sanity.test and, in either sanity-test mode, raises newbuildNumber by one. Any
     * failure, including a build number that is not a valid int, is logged and leaves
     * newbuildNumber unchanged, although sanityTestCase may already be set.
     */
    private static void fetchSanityTestProperties() {
        try {
            Properties properties = getPatchProperties();
            // containsKey keeps sanityTestCase null when the key is missing, which makes both mode
            // checks false.
            if (properties.containsKey("sanity.test")) {
                sanityTestCase = properties.getProperty("sanity.test");
                if (isSanityTestPPM()) {
                    // The increment happens at class load. Non-digit text or a value outside int
                    // range throws NumberFormatException into the catch below before the field is
                    // reassigned.
                    newbuildNumber = String.valueOf(Integer.parseInt(newbuildNumber) + 1);
                    LOGGER.log(Level.INFO, "Sanity Test enabled with "+sanityTestCase+". Build Number updated to "+newbuildNumber);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception found while initializing static block of PPMUtil", e);
        }
    }

    /**
     * True only for FUTURE_FAILURE_PPM; the constant is the receiver of equals, so a null
     * sanityTestCase simply returns false.
     */
    protected static boolean isFutureFailurePPM() {
        return FUTURE_FAILURE_PPM.equals(sanityTestCase);
    }

    /**
     * True for either sanity-test value, false for null or any other text.
     */
    protected static boolean isSanityTestPPM() {
        return FUTURE_FAILURE_PPM.equals(sanityTestCase) || FUTURE_PPM.equals(sanityTestCase);
    }

    protected static String getNewbuildNumber() {
        return newbuildNumber;
    }

    /**
     * Only in FUTURE_PPM mode (sanity test on, failure variant off) does this set PARAM_VALUE of
     * every O365ProductParams row named PRODUCT_DB_BUILD_NUMBER to the bumped build number, in one
     * update query. No row is inserted when none exists, and errors are only logged.
     */
    protected static void updateBuildNumberInDB() {
        try {
            if (isSanityTestPPM() && !isFutureFailurePPM()) {
                String buildNumber = getNewbuildNumber();
                UpdateQuery updateQuery = new UpdateQueryImpl("O365ProductParams");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "PRODUCT_DB_BUILD_NUMBER", QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("PARAM_VALUE",buildNumber);
                LOGGER.log(Level.INFO, "PPMUtil :: updateBuildNumberInDB - Going to update build number in O365ProductParams as " + buildNumber);
                DataAccess.update(updateQuery);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception found while executing updateBuildNumberInDB", e);
        }
    }

    protected static String getNewProductVersion() {
        return newProductVersion;
    }

    /**
     * Prefers the product.home system property and falls back to server.home. It returns null when
     * neither is set, and the callers here then build paths that begin with "null".
     */
    protected static  String getProductHome(){
        String productHome = System.getProperty("product.home");
        if(productHome==null){
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }

    /**
     * Returns product.conf as Properties, or an empty set when the file is missing or cannot be
     * read, so callers cannot tell absence from an empty file.
     */
    protected static Properties getBuildProperties() {
        String productHome = getProductHome();
        String fileHome = productHome+File.separator+"conf";
        Properties installProp = new Properties();
        try {
            File installFile = new File(fileHome + File.separator + "product.conf");
            if ( installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
            }
        }
        catch (Exception e) {
           LOGGER.log(Level.SEVERE,"Exception in getBuildProperties:",e);
        }
        return installProp;
    }
    /**
     * Returns the cached product.name, loading it through getBuildProperties on first use; a
     * missing key leaves both the cache and the result null.
     */
    protected static String getProductName(){
        try {
            if(productName==null){
                Properties properties = getBuildProperties();
                productName = properties.getProperty("product.name");
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception in getProductName:",e);
        }
        return productName;
    }

    /**
     * Maps a property key to a fixed value. SUPPORT_MAIL_ID is the only recognised key and any
     * other key yields an empty string. A null key throws NullPointerException from the string
     * switch.
     */
    protected static String getProductProperties(String property) {
        switch (property) {
            case "SUPPORT_MAIL_ID":
                // Picks one of two support addresses by comparing the cached product name with one
                // fixed name; a null name fails equals and selects the second address.
                return "CalvoDex Office365 Manager Plus".equals(getProductName())
                        ? "support-a@mail.example" : "support-b@mail.example";
            default:
                return "";
        }
    }

    /**
     * Overwrites product.conf with the given properties, but only when the file already exists.
     * Properties.store writes the keys in its own order, drops the file's former comments and adds
     * a timestamp comment line.
     */
    protected static void updateBuildProperty(Properties properties){
        String productHome = getProductHome();
        String fileHome = productHome+File.separator+"conf";
        try {
            File installFile = new File(fileHome + File.separator + "product.conf");
            if ( installFile.exists()) {
                properties.store(new FileOutputStream(installFile),null);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in updateBuildProperty:",e);
        }
    }

    /**
     * Loads the properties file named on the following lines from the conf folder. It returns an
     * empty set when the file is missing or unreadable, and failures are logged at INFO level
     * only.
     */
    protected static Properties getZohoCreatorProperties() {
        String productHome = getProductHome();
        String fileHome = productHome + File.separator + "conf";
        Properties zohoCreatorProps = new Properties();
        try {
            File zohoCreatorFile = new File(fileHome + File.separator + "ZohoCreator.properties");
            if(zohoCreatorFile.exists()) {
                zohoCreatorProps.load(new FileInputStream(zohoCreatorFile));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "getZohoCreatorProperties():Error while getting ZohoCreator properties.", ex);
        }
        return zohoCreatorProps;
    }

    /**
     * Reads the IsWebUpdate system property once. Boolean.parseBoolean turns a missing or
     * non-"true" value into false, and later changes to the property are not seen.
     */
    protected static boolean isRoboUpdate(){
        if(isRoboUpdate == null){
            isRoboUpdate = Boolean.parseBoolean(System.getProperty("IsWebUpdate"));
        }
        return isRoboUpdate;
    }

    /**
     * Loads patch.conf from the conf folder on first call and returns the same object on every
     * later call; a missing file gives an empty set.
     */
    protected static Properties getPatchProperties() {
        if (patchProps == null) {
            String patchConfigFilePath = getProductHome() + File.separator + "conf" + File.separator + "patch.conf";
            File patchConfig = new File(patchConfigFilePath);
            // Assigned before loading so the field is non-null even when the file is absent or
            // loading fails, which makes the null check above a one-time check.
            patchProps = new Properties();
            if (patchConfig.exists()) {
                LOGGER.log(Level.INFO, "Custom patch conf present.");
                try {
                    // A load failure is logged, and the object is kept with whatever it holds, so
                    // later calls never retry.
                    patchProps.load(new FileInputStream(patchConfig));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error loading Custom Patch Properties.", e);
                }
            }
        }
        return patchProps;
    }

    /**
     * Runs the command through Runtime.exec, which splits it on whitespace with no shell, and
     * returns the process's standard output lines. Standard error is not read, and the exit code
     * is not checked.
     */
    protected static List<String> executeCommand(String command) throws Exception {
        List<String> dataList = null;
        Process p1 = Runtime.getRuntime().exec(command);
        String line = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
            dataList = new ArrayList<>();
            while ((line = in.readLine()) != null) {
                // Only lines that are exactly empty are skipped; lines of spaces are kept.
                if (!line.equals("")) {
                    dataList.add(line);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return dataList;
    }

    /**
     * Copies through commons-io FileUtils and reports failure as false instead of throwing; the
     * log line carries only the file name, not the exception.
     */
    protected static boolean copyFile(File srcFile, File destFile) {
        boolean result = true;
        try {
            FileUtils.copyFile(srcFile, destFile);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "File not copied : " + srcFile.getName());
            result = false;
        }
        return result;
    }

    /**
     * Moves through FileUtils and returns false on failure, logging the exception at SEVERE level.
     */
    protected static boolean moveFile(File srcFile, File destFile) {
        boolean result = true;
        try {
            FileUtils.moveFile(srcFile, destFile);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "File move failed : " + srcFile.getName(),ex);
            result = false;
        }
        return result;
    }

    /**
     * forceDelete also removes directories with their contents; any failure, including a missing
     * target, returns false.
     */
    protected static boolean deleteFile(File targetFile) {
        boolean result = true;
        try {
            FileUtils.forceDelete(targetFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "File delete failed : " + targetFile.getName(), e);
            result = false;
        }
        return result;
    }

    /**
     * Bulk-updates AZURE_AD_APP_STATUS to newStatus on every account row whose status equals
     * oldStatus; rows with other statuses are untouched and errors are only logged.
     */
    protected static void setAADAppConsent(String oldStatus, String newStatus) {
        try {
            String accountConfiguration = "O365AccountConfiguration";
            UpdateQuery updateQuery = new UpdateQueryImpl(accountConfiguration);
            updateQuery.setCriteria(new Criteria(Column.getColumn(accountConfiguration, "AZURE_AD_APP_STATUS"), oldStatus, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("AZURE_AD_APP_STATUS" , newStatus);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in setAADAppConsent :: ", e);
        }
    }

    /**
     * Writes SCOPE and ENV_VS_SCOPE_IDS into the EXTENDED_PROPERTIES JSON of every
     * O365RestAPIDetails row, replacing earlier values of those two keys and keeping all other
     * keys. environmentVsScopeIds must be JSON object text; a parse error raises JSONException,
     * which the DataAccessException catch does not handle.
     */
    protected static void setAADAppScope(String scope, String environmentVsScopeIds) {
        try {
            DataObject dataObject = DataAccess.get("O365RestAPIDetails", (Criteria) null);
            Iterator<Row> rows = dataObject.getRows("O365RestAPIDetails");
            while (rows.hasNext()) {
                JSONObject extProps;
                Row row = rows.next();
                String extendedProperties = (String) row.get("EXTENDED_PROPERTIES");
                // A null column starts a fresh object, so rows without extended properties still
                // receive both keys.
                if (extendedProperties != null) {
                    extProps = new JSONObject(extendedProperties);
                } else {
                    extProps = new JSONObject();
                }
                extProps.put("SCOPE", scope);
                // Parsed again for each row, so every row gets its own JSONObject instance.
                extProps.put("ENV_VS_SCOPE_IDS", new JSONObject(environmentVsScopeIds));
                row.set("EXTENDED_PROPERTIES", extProps.toString());
                dataObject.updateRow(row);
            }
            // One update call after the loop writes all modified rows together.
            DataAccess.update(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Error in setAADAppScopes(): ", e);
        }
    }

    /**
     * For each saved report of reportName, moves its hidden filter from the column named
     * oldColumnName to the column named newColName by setting the filter row's COLUMN_ID. Both
     * columns must exist on each saved report and the old one must carry a filter; otherwise the
     * NullPointerException is logged and nothing is written, since the single update comes after
     * the loop.
     */
    protected static void changeSavedReportHiddenFilterCol(String reportName, String oldColumnName, String newColName) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            // The inner join keeps only reports that have column rows. The left join below keeps
            // columns without a hidden filter, so the new column's row is present for the lookup.
            selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365ReportHiddenFilters", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            // Both column names are fetched so the old column's filter and the new column's
            // COLUMN_ID sit in the same data object.
            Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), new String[]{oldColumnName,newColName}, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportName, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject reportFiltersDO = DataAccess.get(selectQuery);
            // Only rows whose PARENT_REPORT_NAME equals reportName are walked, so the named report
            // itself changes only if it is its own parent.
            Iterator<Row> savedReports = reportFiltersDO.getRows("O365Reports",
                    new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportName, QueryConstants.EQUAL));
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Object reportId = savedReport.get("REPORT_ID");
                Criteria colCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                colCrit = colCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), oldColumnName, QueryConstants.EQUAL));
                // Finds the hidden-filter row through the joined column criteria: the filter on
                // this report's oldColumnName column.
                Row filterRow = reportFiltersDO.getRow("O365ReportHiddenFilters", colCrit);
                colCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                colCrit = colCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), newColName, QueryConstants.EQUAL));
                // Takes COLUMN_ID from the same report's newColName column; e.g. if the old column
                // is 501 and the new one is 507, the filter's COLUMN_ID goes from 501 to 507.
                filterRow.set("COLUMN_ID", reportFiltersDO.getRow("O365ReportColumnDetails", colCrit).get("COLUMN_ID"));
                reportFiltersDO.updateRow(filterRow);
            }
            // All moved filters are written in one update.
            DataAccess.update(reportFiltersDO);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "changeSavedReportHiddenFilterCol() -> ", e);
        }
    }


    /**
     * Rewrites TARGET_TYPE values inside the JSON PARAM_VALUE of parameter paramName, first in
     * schedule report parameters and then in data source definitions, for the report named
     * reportName and every report whose parent it is. Each table is saved by its own update call,
     * so a failure in the second pass leaves the first pass already written.
     */
    public static void updateScheduleFilterParams(String reportName, String paramName, String newParamValue, String oldParamValue) {
        try {
            // Covers the report itself and its saved copies; the same criteria object is reused
            // for the second query.
            Criteria reportNameCrit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reportName, QueryConstants.EQUAL);
            reportNameCrit = reportNameCrit.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportName, QueryConstants.EQUAL));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ScheduleReportParams"));
            selectQuery.addJoin(new Join("O365ScheduleReportParams", "O365ScheduleReportIDs", new String[]{"SCHEDULE_REPORT_MAPPING_ID"}, new String[]{"SCHEDULE_REPORT_MAPPING_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("O365ScheduleReportIDs", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            Criteria paramNameCrit = new Criteria(Column.getColumn("O365ScheduleReportParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            selectQuery.setCriteria(reportNameCrit.and(paramNameCrit));
            selectQuery.addSelectColumn(Column.getColumn("O365ScheduleReportParams", "*"));
            DataObject reportScheduleFiltersDO = DataAccess.get(selectQuery);
            Iterator<Row> updateRows = reportScheduleFiltersDO.getRows("O365ScheduleReportParams");
            while (updateRows.hasNext()) {
                Row updateRow = updateRows.next();
                // JSONUtil.parseToJSONObject turns the stored text into an object, getUpdatedJson
                // changes it in place, and the row receives the object itself.
                JSONObject paramValue = JSONUtil.parseToJSONObject((String) updateRow.get("PARAM_VALUE"));
                updateRow.set("PARAM_VALUE", getUpdatedJson(paramValue, newParamValue, oldParamValue));
                reportScheduleFiltersDO.updateRow(updateRow);
            }
            // Schedule parameters are committed here, before the data source pass starts.
            DataAccess.update(reportScheduleFiltersDO);
            // Second pass: data source definitions joined to reports by DATA_SOURCE_CONFIG_ID =
            // REPORT_CONFIG_ID, filtered by the same report criteria and parameter name.
            selectQuery = new SelectQueryImpl(Table.getTable("O365DataSourceDefinition"));
            selectQuery.addJoin(new Join("O365DataSourceDefinition", "O365ReportDataSource", new String[]{"DATA_SOURCE_CONFIG_ID"}, new String[]{"REPORT_CONFIG_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("O365ReportDataSource", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            paramNameCrit = new Criteria(Column.getColumn("O365DataSourceDefinition", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            selectQuery.setCriteria(reportNameCrit.and(paramNameCrit));
            selectQuery.addSelectColumn(Column.getColumn("O365DataSourceDefinition", "*"));
            reportScheduleFiltersDO = DataAccess.get(selectQuery);
            updateRows = reportScheduleFiltersDO.getRows("O365DataSourceDefinition");
            while (updateRows.hasNext()) {
                Row updateRow = updateRows.next();
                JSONObject paramValue = JSONUtil.parseToJSONObject((String) updateRow.get("PARAM_VALUE"));
                updateRow.set("PARAM_VALUE", getUpdatedJson(paramValue, newParamValue, oldParamValue));
                reportScheduleFiltersDO.updateRow(updateRow);
            }
            DataAccess.update(reportScheduleFiltersDO);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "updateScheduleFilterParams() -> ", e);
        }
    }

    /**
     * Replaces TARGET_TYPE equal to oldParamValue with newParamValue in every object of the nested
     * SELECTED_OBJECTS arrays and of the flat OBJECTS array, mutating paramValue and returning it.
     * Both keys must be present or getJSONArray throws JSONException. Example: OBJECTS
     * [{TARGET_TYPE:"A"}] and SELECTED_OBJECTS [[{TARGET_TYPE:"A"}]] with old "A" and new "B" end
     * with both set to "B".
     */
    private static Object getUpdatedJson(JSONObject paramValue, String newParamValue, String oldParamValue) {
        JSONArray selectedObjects = paramValue.getJSONArray("SELECTED_OBJECTS");
        for (int i = 0; i < selectedObjects.length(); i++) {
            JSONArray innerArray = selectedObjects.getJSONArray(i);
            for (int j = 0; j < innerArray.length(); j++) {
                JSONObject obj = innerArray.getJSONObject(j);
                // has skips objects without the key; the comparison is exact and case-sensitive.
                if (obj.has("TARGET_TYPE") && obj.getString("TARGET_TYPE").equals(oldParamValue)) {
                    obj.put("TARGET_TYPE", newParamValue);
                }
            }
        }

        // The flat list is handled the same way after the nested one.
        JSONArray objects = paramValue.getJSONArray("OBJECTS");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject obj = objects.getJSONObject(i);
            if (obj.has("TARGET_TYPE") && obj.getString("TARGET_TYPE").equals(oldParamValue)) {
                obj.put("TARGET_TYPE", newParamValue);
            }
        }
        return paramValue;
    }

    /**
     * Copies rows of tableName, a per-column component table with REPORT_ID, COLUMN_ID and
     * COMPONENT_NAME, from each parent report to its saved reports for the selected columns. Map
     * keys are comma-separated report names and values are comma-separated RESULT_COLUMN_NAMEs.
     * With hasExistingColumn, a copy whose component already exists on the saved report is written
     * as an update instead of an insert.
     */
    public static void insertSavedReportHiddenFiltersOrUIComponents(HashMap<String, String> reportNamesVsColumns, String tableName, boolean hasExistingColumn) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365ReportColumnDetails", tableName, new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "IS_SAVED_REPORT"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            Criteria reportNameCrit;
            Criteria columnCrit = null;
            for (Map.Entry<String, String> entry : reportNamesVsColumns.entrySet()) {
                // Keys are split on commas with no trimming, so "A, B" yields " B" with a leading
                // space; a name matches either the report itself or a saved report's parent.
                reportNameCrit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN);
                reportNameCrit = reportNameCrit.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN));
                // Each entry contributes (columns IN value AND report matches key) to an OR chain,
                // so a column name only counts for the reports listed with it.
                columnCrit = DBUtil.orCriteria(columnCrit, new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), entry.getValue().split(","), QueryConstants.IN).and(reportNameCrit));
            }
            selectQuery.setCriteria(columnCrit);
            DataObject reportFiltersDO = DataAccess.get(selectQuery);
            // Maps "parentColumnId_savedReportId" to the saved report's COLUMN_ID; e.g. parent
            // column 101 and saved report 205 give key "101_205", which points at the saved
            // report's column with the same RESULT_COLUMN_NAME.
            HashMap parentVsChildColIdMap = new HashMap<>();
            // IS_SAVED_REPORT = true decides which fetched reports receive copies.
            Iterator<Row> savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Long savedReportId = (Long) savedReport.get("REPORT_ID");
                // Selects, through the joined REPORT_NAME, the parent's column rows among the
                // fetched set.
                Iterator<Row> columnDetails = reportFiltersDO.getRows("O365ReportColumnDetails",
                        new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                while (columnDetails.hasNext()) {
                    Row columnDetail = columnDetails.next();
                    Criteria matchingColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), savedReportId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnDetail.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));
                    // The saved report must have a fetched column with the same
                    // RESULT_COLUMN_NAME; otherwise matchingColRow is null and the
                    // NullPointerException ends the method with nothing written.
                    Row matchingColRow = reportFiltersDO.getRow("O365ReportColumnDetails", matchingColCrit);
                    parentVsChildColIdMap.put(columnDetail.get("COLUMN_ID") + "_" + savedReportId, matchingColRow.get("COLUMN_ID"));
                }
            }
            // Second pass over the saved reports; the map above must be complete before any row is
            // cloned.
            savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Object reportId = savedReport.get("REPORT_ID");
                Iterator<Row> reportFilterRows = reportFiltersDO.getRows(tableName, new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                while (reportFilterRows.hasNext()) {
                    // Cloning leaves the parent's row untouched in the data object; the clone gets
                    // the saved report's ids below.
                    Row reportFilterRow = (Row) reportFilterRows.next().clone();
                    reportFilterRow.set("REPORT_ID", reportId);
                    // Looks up the translated column id; when no entry exists the clone gets a
                    // null COLUMN_ID.
                    reportFilterRow.set("COLUMN_ID", parentVsChildColIdMap.get(reportFilterRow.get("COLUMN_ID") + "_" + reportId));
                    if (hasExistingColumn) {
                        // The existing component is searched by REPORT_ID and COMPONENT_NAME only
                        // among the rows already fetched, which include components on the selected
                        // columns only.
                        Row existingComponent = reportFiltersDO.getRow(tableName, new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL).and(Column.getColumn(tableName, "COMPONENT_NAME"), reportFilterRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
                        if (existingComponent != null) {
                            reportFiltersDO.updateRow(reportFilterRow);
                            continue;
                        }
                    }

                    // Without hasExistingColumn, or when no same-named component was found, the
                    // clone is inserted.
                    reportFiltersDO.addRow(reportFilterRow);
                }
            }
            // Inserts and updates for all saved reports go out in one call.
            DataAccess.update(reportFiltersDO);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "insertSavedReportHiddenFiltersOrUIComponents() -> ", e);
        }
    }

    /**
     * Makes every saved report of the given reports hold the parent's column definitions for the
     * given RESULT_COLUMN_NAMEs. A missing column is inserted as a copy of the parent's row, and
     * an existing one has every field except COLUMN_ID and REPORT_ID overwritten from the parent.
     * All changes go out in one DataAccess.update.
     */
    public static void addOrUpdateSavedReportColumns(String[] reports, String[] columns) {
        try {
            SelectQuery columnDetsQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            Criteria joinCrit = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"),
                    Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), QueryConstants.EQUAL);
            // The column filter is part of the left-join condition rather than the WHERE clause,
            // so reports lacking all listed columns are still returned and can receive inserted
            // copies.
            joinCrit = joinCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columns, QueryConstants.IN).or(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), null, QueryConstants.EQUAL)));
            columnDetsQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", joinCrit, Join.LEFT_JOIN));
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reports, QueryConstants.IN);
            c = c.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reports, QueryConstants.IN));
            columnDetsQuery.setCriteria(c);
            columnDetsQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            columnDetsQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_NAME"));
            columnDetsQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            columnDetsQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "*"));
            DataObject colDetDo = DataAccess.get(columnDetsQuery);
            // Any report with a non-null PARENT_REPORT_NAME counts as a saved report here, unlike
            // the methods that test IS_SAVED_REPORT.
            Iterator<Row> savedReps = colDetDo.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), null, QueryConstants.NOT_EQUAL));
            // COLUMN_ID and REPORT_ID are never copied from parent to child: an inserted row
            // leaves COLUMN_ID unset and receives the saved report's REPORT_ID.
            List skipCols = new ArrayList();
            skipCols.add("COLUMN_ID");
            skipCols.add("REPORT_ID");
            while (savedReps.hasNext()) {
                Row savedRep = savedReps.next();
                // The parent's column rows, selected through the joined REPORT_NAME.
                Iterator<Row> parRepColRows = colDetDo.getRows("O365ReportColumnDetails", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedRep.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                while (parRepColRows.hasNext()) {
                    Row parRepColRow = parRepColRows.next();
                    Row savedRepCol = colDetDo.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), savedRep.get("REPORT_ID"), QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), parRepColRow.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL)));
                    // No same-named column on the saved report means a new row; otherwise the
                    // existing row is overwritten field by field.
                    if (savedRepCol == null) {
                        savedRepCol = getClonedRow(parRepColRow, skipCols);
                        savedRepCol.set("REPORT_ID", savedRep.get("REPORT_ID"));
                        colDetDo.addRow(savedRepCol);
                    } else {
                        updateChildRow(parRepColRow, savedRepCol, skipCols);
                        colDetDo.updateRow(savedRepCol);
                    }
                }
            }
            DataAccess.update(colDetDo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in addOrUpdateSavedReportColumns() -> ", e);
        }
    }


    /**
     * Builds a new row of the same table holding every column of r except those in skipCols;
     * skipped columns stay unset.
     */
    private static Row getClonedRow(Row r, List skipCols) {
        Row newRow = new Row(r.getTableName());
        List<String> columns = r.getColumns();
        for (String column : columns) {
            if (!skipCols.contains(column)) {
                newRow.set(column, r.get(column));
            }
        }
        return newRow;
    }

    /**
     * Copies every column of parentRow except skipCols onto childRow in place, so the child's own
     * keys survive.
     */
    private static void updateChildRow(Row parentRow, Row childRow, List skipCols) {
        List<String> columns = parentRow.getColumns();
        for (String column : columns) {
            if (!skipCols.contains(column)) {
                childRow.set(column, parentRow.get(column));
            }
        }
    }

    /**
     * Uses UPDATE_CONSENT_BY_LOGIN as the new status.
     */
    public static void updateAppStatus(JSONObject permissions) {
        updateAppStatus(permissions, "UPDATE_CONSENT_BY_LOGIN");
    }

    /**
     * For each account row whose AZURE_ENVIRONMENT is a key of permissions, moves
     * AZURE_AD_APP_STATUS from SUCCESS or UPDATE_CONSENT to newAppStatus and rewrites the scopes
     * of that account's REST API detail rows. Accounts in other environments are left alone. Both
     * tables are loaded into one data object and saved at the end.
     */
    public static void updateAppStatus(JSONObject permissions, String newAppStatus) {
        try {
            String accountConfiguration = "O365AccountConfiguration";
            List<String> tables = new ArrayList<String>();
            tables.add(accountConfiguration);
            tables.add("O365RestAPIDetails");
            // Loads both tables unfiltered; getDataObject below narrows to the REST rows related
            // to each account row.
            DataObject dO = DataAccess.get(tables, (Criteria) null);
            Iterator<Row> rows = dO.getRows(accountConfiguration);
            while (rows.hasNext()) {
                Row r = rows.next();
                if (permissions.has((String) r.get("AZURE_ENVIRONMENT"))) {
                    // The status is read before it is overwritten, so setAADAppScope decides on
                    // the previous status.
                    Object appStatus = r.get("AZURE_AD_APP_STATUS");
                    if ("SUCCESS".equals(appStatus) || "UPDATE_CONSENT".equals(appStatus)) {
                        r.set("AZURE_AD_APP_STATUS", newAppStatus);
                    }

                    // Passes the sub data object of rows linked to r; those rows are written by
                    // the inner call and again by the outer update.
                    setAADAppScope(permissions, dO.getDataObject(tables, r), appStatus);
                    dO.updateRow(r);
                }
            }
            DataAccess.update(dO);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "updateAppStatus() -> ", e);
        }
    }

    /**
     * Sets SCOPE to ".default" and ENV_VS_SCOPE_IDS to a copy of environmentVsScopeIds on every
     * REST API row in dataObject. When the previous status was neither SUCCESS nor UPDATE_CONSENT
     * and the row already has ENV_VS_SCOPE_IDS, the existing entries are merged into the copy and
     * kept; otherwise they are replaced.
     */
    private static void setAADAppScope(JSONObject environmentVsScopeIds, DataObject dataObject, Object appStatus) {
        try {
            Iterator<Row> rows = dataObject.getRows("O365RestAPIDetails");
            while (rows.hasNext()) {
                // Copied through its text for each row, so a merge for one row never changes the
                // caller's object or another row's value.
                JSONObject newEnvVsScopes = new JSONObject(environmentVsScopeIds.toString());
                JSONObject extProps;
                Row row = rows.next();
                String extendedProperties = (String) row.get("EXTENDED_PROPERTIES");
                if (extendedProperties != null) {
                    extProps = new JSONObject(extendedProperties);
                    if (extProps.has("ENV_VS_SCOPE_IDS")) {
                        JSONObject existingEnvVsScopes = extProps.getJSONObject("ENV_VS_SCOPE_IDS");
                        // Rows whose account was already SUCCESS or UPDATE_CONSENT skip the merge,
                        // so their stored scopes are replaced outright.
                        if (!"SUCCESS".equals(appStatus) && !"UPDATE_CONSENT".equals(appStatus)) {
                            combineResource(newEnvVsScopes, existingEnvVsScopes);
                        }
                    }
                } else {
                    extProps = new JSONObject();
                }
                extProps.put("SCOPE", ".default");
                extProps.put("ENV_VS_SCOPE_IDS", newEnvVsScopes);
                row.set("EXTENDED_PROPERTIES", extProps.toString());
                dataObject.updateRow(row);
            }
            DataAccess.update(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Error in setAADAppScopes(): ", e);
        }
    }

    /**
     * Merges source into target per environment key: a key absent from target takes source's array
     * as is, and a shared key has its resource entries combined. Values under every key must be
     * JSON arrays.
     */
    private static void combineResource(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (target.has(key)) {
                combineResourceAccess(target.getJSONArray(key), source.getJSONArray(key));
            } else {
                target.put(key, source.getJSONArray(key));
            }
        }
    }

    /**
     * Merges resource entries keyed by resourceAppId: an app missing from target is appended
     * whole, and an app present in both hands its resourceAccess arrays to
     * JSONUtil.appendArrayOfObjects keyed on "id". Returns true if anything was appended or that
     * call reported a change.
     */
    private static boolean combineResourceAccess(JSONArray target, JSONArray source) throws JSONException {
        boolean added = false;
        for (int i = 0; i < source.length(); i++) {
            JSONObject sourceResourceObject = source.getJSONObject(i);
            String resourceAppId = sourceResourceObject.getString("resourceAppId");
            JSONArray sourceResource = sourceResourceObject.getJSONArray("resourceAccess");
            // A separately imported JSONUtil class finds the target entry with the same
            // resourceAppId; a null result is treated as absent.
            JSONObject targetResourceObject = com.calvodex.ads.fw.util.JSONUtil.getJSONObject(target, "resourceAppId", resourceAppId);
            if (targetResourceObject == null) {
                target.put(sourceResourceObject);
                added = true;
                continue;
            }
            JSONArray targetResource = targetResourceObject.getJSONArray("resourceAccess");
            added |= JSONUtil.appendArrayOfObjects(sourceResource, targetResource, "id");
        }
        return added;
    }

    /**
     * Changes COLUMN_DATA_TYPE on saved reports. Keys are parent report names, and each value map
     * supplies COLUMN_NAME, EXISTING_COL_DATA_TYPE and NEW_COL_DATA_TYPE. For each saved report of
     * a key, the first column whose type equals the existing type and whose RESULT_COLUMN_NAME
     * matches COLUMN_NAME with LIKE receives the new type.
     */
    public static void updateColumnTypeForSavedReports(HashMap<String, HashMap<String, Object>> reportvsColumnsMapping) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Reports"));
            sql.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportvsColumnsMapping.keySet().toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            sql.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            sql.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            sql.setCriteria(criteria);
            DataObject dob = DataAccess.get(sql);
            // An empty result skips the loop, but the update call below still runs.
            if (!dob.isEmpty()) {
                reportvsColumnsMapping.forEach((reportName, columnDetails) -> {
                    // The per-report try keeps one report's failure from stopping the others; all
                    // changes still go out in the single update afterwards.
                    try {
                        Iterator<Row> reportRows = dob.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportName, QueryConstants.EQUAL));
                        while (reportRows.hasNext()) {
                            Row reportRow = reportRows.next();
                            Criteria columnCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportRow.get("REPORT_ID"), QueryConstants.EQUAL);
                            columnCriteria = columnCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), columnDetails.get("EXISTING_COL_DATA_TYPE"), QueryConstants.EQUAL));
                            // LIKE lets COLUMN_NAME carry a pattern, and getRow returns only the
                            // first matching row per saved report.
                            columnCriteria = columnCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnDetails.get("COLUMN_NAME"), QueryConstants.LIKE));
                            Row columnRow = dob.getRow("O365ReportColumnDetails", columnCriteria);
                            if (columnRow != null) {
                                columnRow.set("COLUMN_DATA_TYPE", columnDetails.get("NEW_COL_DATA_TYPE"));
                                dob.updateRow(columnRow);
                            }
                        }
                    } catch (Exception e1) {
                        LOGGER.log(Level.INFO, "Exception while updating columndatatype for saved reports :: Report Name :: " + reportName, e1);
                    }
                });
            }
            DataAccess.update(dob);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating columndatatype for saved reports", e);
        }
    }

    /**
     * Edits the wrapper.java.additional.N entries of wrapper.conf. Inside the first run of such
     * lines it tracks the highest N; a line there starting with
     * wrapper.java.additional.N=paramName has every occurrence of oldParamValue replaced by
     * newParamValue. If the run ends without that param,
     * wrapper.java.additional.(max+1)=paramName=newParamValue is inserted right after it. Later
     * lines are copied unchanged and the whole file is rewritten.
     */
    public static void updateWrapperAdditionalParams(String paramName, String oldParamValue, String newParamValue) {
        try {
            LOGGER.info(String.format("Trying to add wrapper.additional param (name oldValue newValue) '%s' '%s' '%s'", paramName, oldParamValue, newParamValue));
            String wrapper_path = getProductHome() + File.separator + "conf" + File.separator + "wrapper.conf";
            StringBuilder contents = new StringBuilder();
            BufferedReader input = new BufferedReader(new FileReader(wrapper_path));
            String line = null;
            // Three-state scan: before the run of entries, inside it, and done, after which the
            // rest is copied verbatim.
            int START_READING = 0;
            int FOUND_PARMS = 1;
            int END_OF_PARAMS = 2;

            int state = START_READING;
            Pattern pattern = Pattern.compile("^wrapper.java.additional.(\\d+)=");
            // paramName is inserted into the regular expression unquoted, so any regex
            // metacharacters in it take effect, and the match is a prefix test on the text after
            // the first '='.
            Pattern smtp_ssl_pattern = Pattern.compile("^wrapper.java.additional.(\\d+)=" + paramName);

            int maxVal = 0;
            while ((line = input.readLine()) != null) {
                // Once done, lines are appended as read with no further matching.
                if(state==END_OF_PARAMS) {
                    contents.append(line);
                    contents.append(System.getProperty("line.separator"));
                    continue;
                }
                Matcher matcher = pattern.matcher(line);
                if(matcher.find()) {
                    int value = Integer.parseInt(matcher.group(1));
                    // maxVal keeps the largest index seen, not the last, so gaps are tolerated;
                    // e.g. indexes 1, 2 and 5 give a new entry numbered 6.
                    maxVal = maxVal > value ? maxVal : value;
                    state = FOUND_PARMS;
                    Matcher smtp_ssl_matcher = smtp_ssl_pattern.matcher(line);
                    if(smtp_ssl_matcher.find()) {
                        state = END_OF_PARAMS;
                        // Replaces every occurrence of oldParamValue anywhere in the line, not
                        // only in the value part.
                        line = line.replace(oldParamValue, newParamValue);
                    }
                } else if(state==FOUND_PARMS){
                    /*since new param is not present add it here*/
                    state = END_OF_PARAMS;
                    // The first line after the run that is not an additional entry marks its end,
                    // and the new entry goes before that line. If the run reaches the end of the
                    // file, no such line exists and nothing is added.
                    maxVal++;
                    contents.append("wrapper.java.additional."+ maxVal+"="+String.format("%s=%s", paramName, newParamValue));
                    contents.append(System.getProperty("line.separator"));
                }
                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }
            String wrapperContent = contents.toString();
            File file = new File(wrapper_path);
            // The reader has consumed the whole file before this FileWriter truncates it, and the
            // content is written in one call.
            FileWriter writers = new FileWriter(file, false);
            writers.write(wrapperContent);
            writers.flush();
            if (writers != null) {
                writers.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, String.format("Exception while trying to add wrapper.additional param (name oldValue newValue) '%s' '%s' '%s'", paramName, oldParamValue, newParamValue), e);
        }
    }

    /**
     * Overload with no insertion anchor; when oldValue is null the new line is appended at the end
     * of the file.
     */
    public static void addOrUpdateWrapperParams(String paramName, String oldValue, String newValue) {
        addOrUpdateWrapperParams(paramName, oldValue, newValue, null);
    }

    /**
     * Edits wrapper.conf as key=value lines. With a non-null oldValue it updates the first
     * uncommented line containing paramName anywhere: if that line's key equals paramName and its
     * value equals oldValue, or oldValue is the |*| wildcard, the value becomes newValue. With a
     * null oldValue it adds paramName=newValue after the first uncommented line whose key equals
     * insertAfterPattern, or at the end when no anchor is given.
     */
    public static void addOrUpdateWrapperParams(String paramName, String oldValue, String newValue, String insertAfterPattern) {
        try {
            LOGGER.info(String.format("Trying to add/update wrapper params (paramName newParam oldParam) '%s' '%s' '%s'", paramName, oldValue, newValue));
            Path path = Paths.get(getProductHome() + File.separator + "conf" + File.separator + "wrapper.conf");
            if (oldValue != null) {
                List<String> fileContent = new ArrayList<>(Files.readAllLines(path));

                for (int i = 0; i < fileContent.size(); i++) {
                    String line = fileContent.get(i);
                    if (line.startsWith("#") || !line.contains(paramName)) {
                        continue;
                    }
                    // The key is the text before the first '=' and the value the text between the
                    // first and second '='; a line containing paramName with no '=' throws
                    // ArrayIndexOutOfBoundsException, which is logged. Example: "wrapper.x=5" with
                    // oldValue "5" and newValue "6" becomes "wrapper.x=6".
                    String[] paramArr = line.split("=");
                    String param = paramArr[0];
                    String existingVal = paramArr[1];
                    if (paramName.equals(param)) {
                        if (oldValue.equals("|*|") || existingVal.equals(oldValue)) {
                            // String.replace changes every occurrence of the old value text in the
                            // line.
                            line = line.replace(existingVal, newValue);
                        }
                    }
                    fileContent.set(i, line);
                    // The loop stops at the first containing line even when its key differs, such
                    // as a longer key that contains paramName, so later lines are never examined.
                    break;
                }
                // Files.write rewrites the list as UTF-8 text with a line separator after each
                // line, even when nothing changed.
                Files.write(path, fileContent);
                LOGGER.info(String.format("Updated the values in wrapper params"));
                return;
            }
            String newLine = paramName + "=" + newValue;
            if (insertAfterPattern != null) {
                List<String> fileContent = new ArrayList<>(Files.readAllLines(path));
                for (int i = 0; i < fileContent.size(); i++) {
                    String line = fileContent.get(i);
                    if(line.startsWith("#")){
                        continue;
                    }
                    // The anchor must equal the key exactly. If no line matches, the list is
                    // written back unchanged and no line is added, though the success message is
                    // still logged.
                    if(insertAfterPattern.equals(line.split("=")[0])) {
                        fileContent.add(i + 1, newLine);
                        break;
                    }
                }
                Files.write(path, fileContent);
            } else {
                // A separator goes before the new line so it does not join an unterminated last
                // line; a file already ending in a newline gains an empty line before it.
                newLine = System.lineSeparator() + newLine;
                Files.write(path, newLine.getBytes(), StandardOpenOption.APPEND);
            }
            LOGGER.info(String.format("Added the new values in wrapper params"));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, String.format("Exception while trying to addOrUpdateWrapperParams param ( newValue oldValue) '%s' '%s' '%s'", paramName, oldValue, newValue), e);
        }
    }

    /**
     * Appends each entry of params after the first run of patternString.N= lines in wrapper.conf,
     * numbering them from one past the highest index in that run; e.g. a run with indexes 1 to 3
     * and params [a, b] adds patternString.4=a and patternString.5=b. No duplicate check is made,
     * and patternString enters the regex unquoted, where '.' matches any character.
     */
    public static void addWrapperParams(String patternString, ArrayList<String> params) {
        try {

            String wrapper_path = getProductHome() + File.separator + "conf" + File.separator + "wrapper.conf";
            StringBuilder contents = new StringBuilder();
            BufferedReader input = new BufferedReader(new FileReader(wrapper_path));
            String line = null;
            int START_READING = 0;
            int FOUND_PARMS = 1;
            int END_OF_PARAMS = 2;

            int state = START_READING;
            Pattern pattern = Pattern.compile("^"+patternString+".(\\d+)=");

            int maxVal = 0;
            while ((line = input.readLine()) != null) {
                if(state==END_OF_PARAMS) {
                    contents.append(line);
                    contents.append(System.getProperty("line.separator"));
                    continue;
                }
                Matcher matcher = pattern.matcher(line);
                if(matcher.find()) {
                    int value = Integer.parseInt(matcher.group(1));
                    maxVal = maxVal > value ? maxVal : value;
                    state = FOUND_PARMS;
                    contents.append(line);
                    contents.append(System.getProperty("line.separator"));
                } else if(state==FOUND_PARMS){
                    /* since new param is not present add it here */
                    state = END_OF_PARAMS;
                    // The new entries are written before the first line after the run; if the run
                    // reaches the end of the file nothing is added.
                    for (Object param: params) {
                        maxVal++;
                        contents.append(patternString + "." +maxVal+"="+param);
                        contents.append(System.getProperty("line.separator"));
                    }
                    contents.append(line);
                    contents.append(System.getProperty("line.separator"));
                } else {
                    contents.append(line);
                    contents.append(System.getProperty("line.separator"));
                }
            }

            String wrapperContent = contents.toString();
            File file = new File(wrapper_path);
            FileWriter writers = new FileWriter(file, false);
            writers.write(wrapperContent);
            writers.flush();
            if (writers != null) {
                writers.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while trying to add Wrapper params", e);
        }

    }
    /**
     * Copies parent hidden filters of the selected columns onto every saved report with translated
     * COLUMN_ID, as insertSavedReportHiddenFiltersOrUIComponents does, but with array keys and
     * values. Each clone is inserted, or written as an update when a filter with the same
     * COMPONENT_NAME already exists on that saved report among the fetched rows. Writes go only
     * through a separate data object, and only when at least one saved report was found.
     */
    public static void addOrUpdateSavedReportHiddenFilters(HashMap<String[], String[]> reportNamesVsColumns) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365ReportHiddenFilters", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "IS_SAVED_REPORT"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            Criteria reportNameCrit;
            Criteria columnCrit = null;
            // Array keys are compared by identity in the HashMap, so each entry needs its own
            // array; iteration still visits every entry.
            for (Map.Entry<String[], String[]> entry : reportNamesVsColumns.entrySet()) {
                reportNameCrit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), entry.getKey(), QueryConstants.IN);
                reportNameCrit = reportNameCrit.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), entry.getKey(), QueryConstants.IN));
                columnCrit = DBUtil.orCriteria(columnCrit, new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), entry.getValue(), QueryConstants.IN).and(reportNameCrit));
            }
            selectQuery.setCriteria(columnCrit);

            DataObject reportFiltersDO = DataAccess.get(selectQuery);
            HashMap parentVsChildColIdMap = new HashMap<>();
            Iterator<Row> savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));
            // Collected so the saved reports' existing hidden filters can be loaded in one query
            // below.
            Set<Long> savedReportIDs = new HashSet<>();
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Long savedReportId = (Long) savedReport.get("REPORT_ID");
                savedReportIDs.add(savedReportId);
                Iterator<Row> ParentReportColumnDetails = reportFiltersDO.getRows("O365ReportColumnDetails", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                while (ParentReportColumnDetails.hasNext()) {
                    Row ParentColumnDetail = ParentReportColumnDetails.next();
                    Criteria matchingColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), savedReportId, QueryConstants.EQUAL).and(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), ParentColumnDetail.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL);
                    Row matchingColRow = reportFiltersDO.getRow("O365ReportColumnDetails", matchingColCrit);
                    // Key "parentColumnId_savedReportId" maps to the saved report's column with
                    // the same RESULT_COLUMN_NAME; a saved report lacking that column makes
                    // matchingColRow null and aborts the method with nothing written.
                    parentVsChildColIdMap.put(ParentColumnDetail.get("COLUMN_ID") + "_" + savedReportId, matchingColRow.get("COLUMN_ID"));
                }
            }
            // With no saved reports found, no second query runs and nothing is written.
            if (!savedReportIDs.isEmpty()) {
                savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));
                // dObj holds all hidden filters of the saved reports, not limited to the selected
                // columns, and it is the only data object saved.
                DataObject dObj = DataAccess.get("O365ReportHiddenFilters", new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), savedReportIDs.toArray(), QueryConstants.IN));

                while (savedReports.hasNext()) {
                    Row savedReport = savedReports.next();
                    Object savedReportId = savedReport.get("REPORT_ID");
                    Iterator<Row> ParentReportFilterRows = reportFiltersDO.getRows("O365ReportHiddenFilters", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                    while (ParentReportFilterRows.hasNext()) {
                        Row reportFilterRow = (Row) ParentReportFilterRows.next().clone();
                        reportFilterRow.set("REPORT_ID", savedReportId);
                        reportFilterRow.set("COLUMN_ID", parentVsChildColIdMap.get(reportFilterRow.get("COLUMN_ID") + "_" + savedReportId));
                        String componentName = (String) reportFilterRow.get("COMPONENT_NAME");
                        // Existence is checked in reportFiltersDO, which holds only filters on the
                        // selected columns, not in dObj.
                        Row existingFilter = reportFiltersDO.getRow("O365ReportHiddenFilters", new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), savedReportId, QueryConstants.EQUAL).and(Column.getColumn("O365ReportHiddenFilters", "COMPONENT_NAME"), componentName, QueryConstants.EQUAL));
                        if (existingFilter == null) {
                            dObj.addRow(reportFilterRow);
                        } else {
                            dObj.updateRow(reportFilterRow);
                        }
                    }
                }
                DataAccess.update(dObj);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "addOrUpdateSavedReportHiddenFilters() -> ", e);
        }
    }


    /**
     * Builds the UPN filter component for one report column: COMPONENT_NAME UPN_FILTER, ORDER_ID
     * 1, type UPN_GROUP_FILTER and its label key.
     */
    private static Row getUPNDomainFilterRow(Object reportId, Object columnId) {
        Row r = new Row("O365ReportUIComponents");
        r.set("REPORT_ID", reportId);
        r.set("COLUMN_ID", columnId);
        r.set("COMPONENT_NAME", "UPN_FILTER");
        r.set("ORDER_ID", 1);
        r.set("COMPONENT_TYPE", "UPN_GROUP_FILTER");
        r.set("COMPONENT_LABEL_PREFIX", "o365.common.popup_client_value.upn_filter");
        return r;
    }

    /**
     * Companion groups component with the same type and ORDER_ID 2, so it follows the UPN filter
     * row built above.
     */
    private static Row getUPNGroupFilterRow(Object reportId, Object columnId) {
        Row r = new Row("O365ReportUIComponents");
        r.set("REPORT_ID", reportId);
        r.set("COLUMN_ID", columnId);
        r.set("COMPONENT_NAME", "EXCHANGE_GROUPS_UPN_FILTER");
        r.set("ORDER_ID", 2);
        r.set("COMPONENT_TYPE", "UPN_GROUP_FILTER");
        r.set("COMPONENT_LABEL_PREFIX", "o365.common.popup_client_value.groups");
        return r;
    }
    /**
     * Builds a standalone UPN_FILTERS component row with ORDER_ID 1 and no label prefix; each call
     * is logged at INFO level.
     */
    public static  Row getUPNDomainFilterAloneRow(Object reportId,Object columnId){
        LOGGER.info("Inside getUPNDomainFilterAloneRow()");
        Row r = new Row("O365ReportUIComponents");
        r.set("REPORT_ID", reportId);
        r.set("COLUMN_ID", columnId);
        r.set("COMPONENT_NAME", "UPN_FILTERS");
        r.set("ORDER_ID", 1);
        r.set("COMPONENT_TYPE", "UPN_FILTERS");
        return r;
    }
    /**
     * Each element is {parentReportName, resultColumnName}. Every fetched column row of reports
     * whose PARENT_REPORT_NAME matches gets the two UPN components above, inserted in one
     * DataAccess.add. No check is made for components already present, so running it again adds
     * them again if the table allows it.
     */
    public static void updateDomainGroupFilter(String[][] reportVsColumn) {
        try {
           LOGGER.info("Inside updateDomainGroupFilter()");
            DataObject dO = new WritableDataObject();
            Criteria c = null;
            for(String[] reportAndColumn : reportVsColumn) {
                // Each pair is ANDed internally and ORed with the others, so a column name applies
                // only to its own report name.
                c = DBUtil.orCriteria(c,(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportAndColumn[0], QueryConstants.EQUAL).
                        and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), reportAndColumn[1], QueryConstants.EQUAL))));
            }
            List<String> tables = new ArrayList<>();
            tables.add("O365Reports");
            tables.add("O365ReportColumnDetails");
            DataObject reportConfig = DataAccess.get(tables,c);
            Iterator<Row> rows = reportConfig.getRows("O365ReportColumnDetails");
            while (rows.hasNext()){
                Row r = rows.next();
                Object reportId = r.get("REPORT_ID");
                Object columnId = r.get("COLUMN_ID");
                // Both rows share the column's REPORT_ID and COLUMN_ID.
                dO.addRow(getUPNDomainFilterRow(reportId,columnId));
                dO.addRow(getUPNGroupFilterRow(reportId,columnId));
            }
            DataAccess.add(dO);
        }
        catch (Exception e){
            LOGGER.log(Level.WARNING,"Exception in updateDomainGroupFilter() ",e);
        }
    }

    /**
     * Edits url-pattern entries of conf/web.xml. With ifPresentDelete it removes url-patterns
     * equal to any resource, ignoring case, from all web-resource-collection elements and then
     * saves. Otherwise it appends resources to the first collection whose web-resource-name equals
     * resourceName, ignoring case, skipping those already present only when checkPresentAndUpdate
     * is true, then saves and returns; when no collection matches nothing is written.
     */
    public static void  addUrlPatterns(List<String> resources, String  resourceName,boolean checkPresentAndUpdate, boolean ifPresentDelete) {
        try {

                String xmlPath = getProductHome()+File.separator+"conf"+File.separator+"web.xml";
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // External general and parameter entities are switched off before the file is
                // parsed.
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();
                Document doc = documentBuilder.parse(new File(xmlPath));
                Element rootElement = doc.getDocumentElement();
                NodeList webRescourceCollection = rootElement.getElementsByTagName("web-resource-collection");
                int webRscLength = webRescourceCollection.getLength();
                for (int itr = 0; itr < webRscLength; itr++) {
                    // Looked up again by index on each pass; the count was taken before the loop,
                    // and neither branch adds or removes collections.
                    Node childNode = rootElement.getElementsByTagName("web-resource-collection").item(itr);
                    NodeList list = childNode.getChildNodes();
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        // Delete mode compares each child against every resource and removes
                        // matches from the collection node.
                        if (ifPresentDelete) {
                            for(String resource : resources) {
                                if (node.getNodeName().equalsIgnoreCase("url-pattern") && node.getTextContent().equalsIgnoreCase(resource)) {
                                    childNode.removeChild(node);
                                }
                            }
                        } else {
                            // Recomputed for each child node and left empty when
                            // checkPresentAndUpdate is false, so every resource is appended even
                            // if it exists. Presence uses exact, case-sensitive text, unlike the
                            // name comparisons.
                            Set<String> alreadyPresentPatterns = new HashSet<>();
                            if(checkPresentAndUpdate){
                                alreadyPresentPatterns = getTextContents(childNode,"url-pattern");
                            }
                            if (node.getNodeName().equalsIgnoreCase("web-resource-name") && node.getTextContent().equalsIgnoreCase(resourceName)) {
                                for(String resource : resources) {
                                    if (!alreadyPresentPatterns.contains(resource)) {
                                        Element urlpattern = doc.createElement("url-pattern");
                                        urlpattern.setTextContent(resource);
                                        childNode.appendChild(urlpattern);
                                    }
                                }
                                // Saves at once and returns, so only the first collection with
                                // that name is extended.
                                PPMUtil.writeToFile(rootElement, xmlPath);
                                return;
                            }
                        }
                    }
                }


                // In add mode, reaching this point means no collection matched, and the file is
                // left untouched.
                if(!ifPresentDelete){
                    return;
                }
                PPMUtil.writeToFile(rootElement, xmlPath);

        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception in addingURLPatterns",e);
        }
    }

    /**
     * Collects the text of direct children of node whose name equals nodeName, ignoring case;
     * deeper descendants are not searched.
     */
    private static Set<String>  getTextContents(Node node,String nodeName){
        Set<String> result = new HashSet<>();
        NodeList list = node.getChildNodes();
        for(int i =0;i<list.getLength();i++){
            Node node1 = list.item(i);
            if(node1.getNodeName().equalsIgnoreCase(nodeName)){
                result.add(node1.getTextContent());
            }
        }
        return result;
    }


    /**
     * Serialises rootElement with indentation and an ISO-8859-1 encoding declaration into
     * filePath, replacing the file. Any failure is printed to standard error, so callers get no
     * signal.
     */
    protected static void writeToFile(Element rootElement, String filePath) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer trans = factory.newTransformer();
            trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource domSource = new DOMSource(rootElement);
            FileWriter writer = new FileWriter(new File(filePath));
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a properties file, closing the stream through try-with-resources. It returns null, not
     * an empty set, when the file is missing or unreadable, so callers must check for null.
     */
    public static Properties getPropertiesFromFile(File file) {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
            return properties;
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while getPropertiesFromFile",e);
            return null;
        }
    }

    /**
     * Combines the arguments in order into a new Properties, and for a key in several the last
     * argument wins. Example: {x=1} then {x=2, y=3} gives {x=2, y=3}. Only entries stored directly
     * are copied, not an object's defaults, and a null argument throws NullPointerException.
     */
    public static Properties mergeProperties(Properties... properties) {
        return Stream.of(properties)
                .collect(Properties::new, Map::putAll, Map::putAll);
    }

    /**
     * Writes properties to filePath, creating or truncating the file, with a comment line carrying
     * the current date; it returns false and logs on failure.
     */
    public static boolean copyPropertiesToFile(Properties properties, String filePath) {
        try (OutputStream os = Files.newOutputStream(Paths.get(filePath))) {
            properties.store(os, "PPM changes updated at " + new Date());
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while copyPropertiesToFile",e);
            return false;
        }
    }

    /**
     * Inserts one O365ReportUIComponents row per saved report of parentReportNames, matched by
     * PARENT_REPORT_NAME. With resultColumnName, only reports having that column are used and the
     * row points at its COLUMN_ID. With null, COLUMN_ID stays unset, but the inner join still
     * needs the report to have at least one column. Existing components are not checked.
     */
    public static void addReportUIComponent(String[] parentReportNames, String componentName,
                                            String componentLabelPrefix,String componentLabelSuffix, String
                                                    componentType, String resultColumnName, Long defaultValue, Long orderId) {
        try {

            LOGGER.log(Level.INFO, "Going to add reportUIComponent for reports "+ Arrays.toString(parentReportNames));
            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Reports"));
            Criteria crit = new Criteria(Column.getColumn("O365Reports","PARENT_REPORT_NAME"),parentReportNames,QueryConstants.IN);
            if(resultColumnName!=null) {
                crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),resultColumnName,QueryConstants.EQUAL));
            }
            sql.addJoin(new Join("O365Reports", "O365ReportColumnDetails",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},Join.INNER_JOIN));
            sql.setCriteria(crit);
            sql.addSelectColumn(Column.getColumn("O365Reports","REPORT_ID"));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails","COLUMN_ID"));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails","REPORT_ID"));
            DataObject dob = DataAccess.get(sql);
            DataObject newReportUIComponent = new WritableDataObject();
            if(!dob.isEmpty()) {
                Iterator<Row> reportRows = dob.getRows("O365Reports");
                while(reportRows.hasNext()){
                    Row reportRow = reportRows.next();
                    // First column row of the report; with resultColumnName set it is that column,
                    // otherwise its id is not used.
                    Row columnRow = dob.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn
                            ("O365ReportColumnDetails","REPORT_ID"), reportRow.get("REPORT_ID"), QueryConstants.EQUAL));
                    Row newCompRow = new Row("O365ReportUIComponents");
                    newCompRow.set("REPORT_ID",reportRow.get("REPORT_ID"));
                    newCompRow.set("COMPONENT_NAME",componentName);
                    if(resultColumnName!=null) {
                        newCompRow.set("COLUMN_ID",columnRow.get("COLUMN_ID"));
                    }
                    newCompRow.set("COMPONENT_LABEL_PREFIX",componentLabelPrefix);
                    newCompRow.set("COMPONENT_LABEL_SUFFIX",componentLabelSuffix);
                    newCompRow.set("COMPONENT_TYPE",componentType);
                    newCompRow.set("DEFAULT_VALUE",defaultValue);
                    newCompRow.set("ORDER_ID",orderId);
                    newReportUIComponent.addRow(newCompRow);
                }
                // Inserted only when something matched; the success message below is logged either
                // way.
                DataAccess.add(newReportUIComponent);
            }
            LOGGER.log(Level.INFO, "Successfully added reportUIComponent for reports "+ Arrays.toString(parentReportNames));
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Exception while adding reportUIComponent", e);
        }
    }

    /**
     * For each listed report and account pair, marks the latest successful generation with
     * GENERATION_TYPE 1 by setting FORCE_FULL_SYNC_ONCE = true in its DETAILS JSON. Example:
     * report 10 for account 3 with successful generations 55 and 61 has only row 61 flagged.
     */
    public static void forceFullSyncOnce(List<String> reportNames) {
        try {
            LOGGER.log(Level.INFO,"Inside forceFullSyncOnce method for "+reportNames);
            SelectQuery reportQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            reportQuery.setCriteria(new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reportNames.toArray(), QueryConstants.IN));
            reportQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            // Subquery of REPORT_IDs for the names, used below as the IN list.
            DerivedColumn reportIds = new DerivedColumn("REPORT_IDS", reportQuery);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            // MAX of REPORT_GENERATION_ID per (REPORT_ID, O365_ACCOUNT_ID) group, aliased back to
            // the column name so the DataSet can read it by that name.
            Column maxColumn = Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID").maximum();
            maxColumn.setColumnAlias("REPORT_GENERATION_ID");
            selectQuery.addSelectColumn(maxColumn);
            selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            ArrayList<Column> groupByColumns = new ArrayList<>();
            groupByColumns.add(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"));
            groupByColumns.add(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setGroupByClause(groupByClause);
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails","GENERATION_TYPE"),1, QueryConstants.EQUAL);
            criteria =criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","STATUS"),"SUCCESS",QueryConstants.EQUAL));
            criteria =criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"),reportIds,QueryConstants.IN));
            selectQuery.setCriteria(criteria);

            List<Long> reportGenerationIds = new ArrayList<>();
            Connection connection = null;
            DataSet dataSet = null;
            // Runs the grouped query over a RelationalAPI connection and DataSet, both handed to
            // DBUtil.safeClose in finally. A query error is printed and leaves the id list empty
            // or partial.
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                while (dataSet.next()) {
                    reportGenerationIds.add(dataSet.getAsLong("REPORT_GENERATION_ID"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }finally {
                DBUtil.safeClose(connection, dataSet);
            }

            // With no ids found nothing is read or written.
            if(reportGenerationIds.size()!=0) {
                DataObject obj = DataAccess.get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenerationIds.toArray(), QueryConstants.IN));
                Iterator<Row> rows = obj.getRows("O365ReportGenerationDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // Null DETAILS starts from an empty object; other keys are kept and the flag
                    // is added or overwritten.
                    JSONObject details = row.get("DETAILS") == null ? new JSONObject() : new JSONObject((String) row.get("DETAILS"));
                    details.put("FORCE_FULL_SYNC_ONCE", true);
                    // The row is given the JSONObject itself rather than its text.
                    row.set("DETAILS", details);
                    obj.updateRow(row);
                }
                DataAccess.update(obj);
                LOGGER.log(Level.INFO,"Full Sync Forced for report generation ids -> "+reportGenerationIds.toString());
            }else {
                LOGGER.log(Level.INFO,"No report generations available to set force full sync ");
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while forcing full sync", e);
        }
    }


    /**
     * Update the attributes id's in table
     * <strong>
     * O365ReportColumnDetails
     * O365ReportVsAttributes
     * </strong>
     *
     * @param reportName                Name of the parent report
     * @param oldvsNewAttributesPattern Old Attribute Pattern vs New Attribute Pattern
     */
    public static void updateAttributeIds(String reportName, HashMap<String, String> oldvsNewAttributesPattern) {

        // For each old-to-new UVH pattern pair, looks up both GENVALUES in UVHValues and changes
        // ATTRIB_ID from the old value to the new one in O365ReportColumnDetails and
        // O365ReportVsAttributes, limited to reports whose PARENT_REPORT_NAME is reportName. Each
        // pair is committed by its own update queries, so a missing pattern stops the loop with
        // earlier pairs already written.
        try {
            SelectQuery childReportIds = new SelectQueryImpl(Table.getTable("O365Reports"));
            childReportIds.setCriteria(new Criteria(new Column("O365Reports", "PARENT_REPORT_NAME"), reportName, QueryConstants.EQUAL));
            childReportIds.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            // Derived set of the child report ids, reused as the IN list for both tables.
            DerivedColumn reportIds = new DerivedColumn("REPORT_IDS", childReportIds);

            for (String oldAttributePattern : oldvsNewAttributesPattern.keySet()) {
                SelectQuery attributeSelect = new SelectQueryImpl(Table.getTable("UVHValues"));
                attributeSelect.setCriteria(new Criteria(new Column("UVHValues", "PATTERN"), new String[]{oldAttributePattern, oldvsNewAttributesPattern.get(oldAttributePattern)}, QueryConstants.IN));
                attributeSelect.addSelectColumn(Column.getColumn("UVHValues", "*"));
                DataObject attributes = DataAccess.get(attributeSelect);
                // An in-memory LIKE picks the row for each pattern; both patterns must exist in
                // UVHValues, or the get below throws NullPointerException.
                Row old = attributes.getRow("UVHValues", new Criteria(Column.getColumn("UVHValues", "PATTERN"), oldAttributePattern, QueryConstants.LIKE));
                Row newAttributeRow = attributes.getRow("UVHValues", new Criteria(Column.getColumn("UVHValues", "PATTERN"), oldvsNewAttributesPattern.get(oldAttributePattern), QueryConstants.LIKE));
                Long oldAttribute = (Long) old.get("GENVALUES");
                Long newAttribute = (Long) newAttributeRow.get("GENVALUES");

                Criteria newCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportIds, QueryConstants.IN);
                newCriteria = newCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), oldAttribute, QueryConstants.EQUAL));
                UpdateQuery reportColumnDetailsQuery = new UpdateQueryImpl("O365ReportColumnDetails");
                reportColumnDetailsQuery.setCriteria(newCriteria);
                reportColumnDetailsQuery.setUpdateColumn("ATTRIB_ID", newAttribute);
                DataAccess.update(reportColumnDetailsQuery);

                newCriteria = new Criteria(Column.getColumn("O365ReportVsAttributes", "REPORT_ID"), reportIds, QueryConstants.IN);
                newCriteria = newCriteria.and(new Criteria(Column.getColumn("O365ReportVsAttributes", "ATTRIB_ID"), oldAttribute, QueryConstants.EQUAL));
                UpdateQuery reportVsAttributesQuery = new UpdateQueryImpl("O365ReportVsAttributes");
                reportVsAttributesQuery.setCriteria(newCriteria);
                reportVsAttributesQuery.setUpdateColumn("ATTRIB_ID", newAttribute);
                DataAccess.update(reportVsAttributesQuery);

            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error in  : changeReportAttribute", e);
        }
    }


    /**
     * Adds the column definitions identified by columnUVHPattern to every saved report of
     * reportName. The source rows are O365ReportColumnDetails rows whose COLUMN_ID equals a
     * pattern's GENVALUES; each is copied per saved report without COLUMN_ID and REPORT_ID, then
     * given the saved report's id. Example: 2 patterns and 3 saved reports insert 6 column rows,
     * plus 6 attribute links when includeReportVsAttributes is true.
     */
    public static void addReportColumnForSavedReport(String reportName, String[] columnUVHPattern, boolean includeReportVsAttributes) {
        try {
            DataObject savedReportDo = DataAccess.get("O365Reports", new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL)));
            String reportColumnTable = "O365ReportColumnDetails";
            SelectQuery sql = new SelectQueryImpl(Table.getTable(reportColumnTable));
            // Joins COLUMN_ID to UVHValues.GENVALUES, so each pattern identifies one fixed column
            // row.
            sql.addJoin(new Join(reportColumnTable, "UVHValues", new String[]{"COLUMN_ID"}, new String[]{"GENVALUES"}, Join.INNER_JOIN));
            sql.setCriteria(new Criteria(Column.getColumn("UVHValues", "PATTERN"), columnUVHPattern, QueryConstants.IN));
            sql.addSelectColumn(Column.getColumn(null, "*"));
            DataObject object = DataAccess.get(sql);
            Iterator<Row> rows = object.getRows(reportColumnTable);

            WritableDataObject addDO = new WritableDataObject();
            while (rows.hasNext()) {
                Row row = rows.next();
                List<String> colNames = row.getColumns();
                // The saved reports are iterated afresh for each source row.
                Iterator<Row> savedReportRows = savedReportDo.getRows("O365Reports");
                while (savedReportRows.hasNext()) {
                    Row savedReportColumn = new Row(reportColumnTable);
                    Row savedReportRow = savedReportRows.next();
                    for (String colName : colNames) {
                        if (!colName.equalsIgnoreCase("COLUMN_ID") && !colName.equalsIgnoreCase("REPORT_ID")) {
                            savedReportColumn.set(colName, row.get(colName));
                        }
                    }
                    savedReportColumn.set("REPORT_ID", savedReportRow.get("REPORT_ID"));
                    addDO.addRow(savedReportColumn);

                    if (includeReportVsAttributes) {
                        // Links the saved report to the source row's ATTRIB_ID.
                        Row reportVsAttrRow = new Row("O365ReportVsAttributes");
                        reportVsAttrRow.set("REPORT_ID", savedReportRow.get("REPORT_ID"));
                        reportVsAttrRow.set("ATTRIB_ID", row.get("ATTRIB_ID"));
                        addDO.addRow(reportVsAttrRow);
                    }

                }
            }
            // Everything is inserted in one call, with no check for columns already present on the
            // saved reports.
            DataAccess.add(addDO);

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while adding new columns for saved reports :: Report Name :: " + reportName + " UVH :: " + columnUVHPattern, e);
        }
    }
    /**
     * Adds the given role templates to DIRECTORY_ROLES_TO_UPDATE in the extended properties of every REST API detail row.
     */
    public static void updateAppRole(JSONArray roleTemplates) {
        // Existing arrays get every template appended with no de-duplication, so repeated runs add
        // the same templates again; a row whose properties lack the key receives roleTemplates as
        // is.
        try {
            DataObject dataObject = DataAccess.get("O365RestAPIDetails", (Criteria) null);
            if(!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("O365RestAPIDetails");
                while (rows.hasNext()) {
                    JSONObject extProps;
                    Row row = rows.next();
                    String extendedProperties = (String) row.get("EXTENDED_PROPERTIES");
                    // Malformed EXTENDED_PROPERTIES text throws JSONException, which the
                    // DataAccessException catch does not handle.
                    if (extendedProperties != null) {
                        extProps = new JSONObject(extendedProperties);
                        if (extProps.has("DIRECTORY_ROLES_TO_UPDATE")) {
                            JSONArray existingRolesToUpdate = extProps.getJSONArray("DIRECTORY_ROLES_TO_UPDATE");
                            for (int itr = 0; itr < roleTemplates.length(); itr++) {
                                existingRolesToUpdate.put(roleTemplates.get(itr));
                            }
                        }
                    } else {
                        extProps = new JSONObject();
                    }
                    // Keeps the array extended above when present; otherwise stores roleTemplates,
                    // the same instance for every such row.
                    extProps.put("DIRECTORY_ROLES_TO_UPDATE", extProps.has("DIRECTORY_ROLES_TO_UPDATE") ? extProps.getJSONArray("DIRECTORY_ROLES_TO_UPDATE") : roleTemplates);
                    row.set("EXTENDED_PROPERTIES", extProps.toString());
                    dataObject.updateRow(row);
                }
                // Written only when the table has rows, so an empty table means no change.
                DataAccess.update(dataObject);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Error in updateAppRole: ", e);
        }
    }

    /**
     * Sets one O365Reports column to value on every report whose PARENT_REPORT_NAME is in
     * reportName; the named parent rows themselves are not matched. Failures are logged as a
     * warning without the exception.
     */
    public static void updateReportTableProperty(String[] reportName, String columnName, Object value) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365Reports");
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportName, QueryConstants.IN);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn(columnName,value);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while updating report table property. " +
                    "Report Name : " + reportName + ". " +
                    "COlumn Name : " + columnName +
                    " Value : " + value);
        }
    }

    /**
     * Creates a saved report from oldReportId. It finds that report's parent through a self-join
     * on PARENT_REPORT_NAME and inserts a copy of the parent's O365Reports row. Then it adds a
     * menu entry and copies REST API rows, eight per-report tables, filters, graph and
     * interceptors from oldReportId. reportDetails must hold NEW_REPORT_NAME, NEW_REPORT_PARENT,
     * USER_ID, O365_ACCOUNT_ID and FILTER_ARRAY; HAS_GRAPH is put into it here.
     */
    public static Long copySavedReport(Long userId, Long oldReportId, JSONObject reportDetails) {
        Long newReportId = null;
        DataObject repObject = null;
        try {
            // Per-report tables copied by updateTable; the column table must be copied before
            // processReportFilter, which pairs old and new column rows.
            String[] tables = {"O365ReportTableDetails", "O365ReportCmdletProperties", "O365ReportVsAttributes", "O365ReportCustomParams",
                    "O365ReportColumnDetails", "O365ReportUIComponents", "O365ReportHiddenFilters", "O365ReportRestAPIRules"};

            Table rep = Table.getTable("O365Reports");
            Table parent = Table.getTable("O365Reports", "O365ReportParent");

            // Self-join: O365ReportParent is an alias of O365Reports matched by REPORT_NAME to the
            // copied report's PARENT_REPORT_NAME, so oldReportId must have a parent or getFirstRow
            // yields nothing.
            Join join = new Join(rep, parent, new String[]{"PARENT_REPORT_NAME"}, new String[]{"REPORT_NAME"}, Join.INNER_JOIN);
            SelectQuery sql1 = new SelectQueryImpl(rep);
            sql1.addJoin(join);

            Criteria c1 = new Criteria(Column.getColumn("O365Reports","REPORT_ID"), oldReportId, QueryConstants.EQUAL);
            sql1.setCriteria(c1);
            sql1.addSelectColumn(Column.getColumn("O365ReportParent", "REPORT_ID"));
            DataObject dobj = DataAccess.get(sql1);
            Row row = dobj.getFirstRow("O365ReportParent");
            Long parentReportId = (Long) row.get("REPORT_ID");

            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), parentReportId, QueryConstants.EQUAL);
            repObject = DataAccess.get("O365Reports", c);

            Row repRow = repObject.getFirstRow("O365Reports");

            // Stored so processReportFilter can decide whether to copy the graph.
            reportDetails.put("HAS_GRAPH",repRow.get("HAS_GRAPH"));
            Row newRow = new Row("O365Reports");
            List<String> columns = repRow.getColumns();
            // Every column of the parent row except REPORT_ID is copied, so the insert receives a
            // new id; name, description and the saved flag are overridden.
            for (String column : columns) {
                if (column.equalsIgnoreCase("REPORT_NAME")) {
                    newRow.set(column, reportDetails.optString("NEW_REPORT_NAME", null));
                } else if (column.equalsIgnoreCase("DESCRIPTION")) {
                    newRow.set(column, reportDetails.optString("NEW_REPORT_DESC", null));
                } else if (column.equalsIgnoreCase("IS_SAVED_REPORT")) {
                    newRow.set(column, true);
                } else {
                    if (!column.equalsIgnoreCase("REPORT_ID")) {
                        newRow.set(column, repRow.get(column));
                    }
                }
            }
            // The new report's parent is the parent of oldReportId, so copying a saved report
            // yields a sibling of it rather than a child.
            newRow.set("PARENT_REPORT_NAME", repRow.get("REPORT_NAME"));
            newRow.set("DISPLAY_NAME", reportDetails.optString("NEW_REPORT_NAME", null));

            repObject.addRow(newRow);
            DataAccess.update(repObject);

            Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), parentReportId, QueryConstants.NOT_EQUAL);
            // repObject holds only the parent row and the new row, so after the update the row
            // whose REPORT_ID differs from the parent's is the new report with its assigned id.
            newReportId = (Long) repObject.getRow("O365Reports", crit).get("REPORT_ID");

            updateReportsMenu(newReportId,reportDetails);
            updateRestApiDetails(newReportId,oldReportId);
            // Each table's rows for oldReportId are copied with REPORT_ID replaced, while
            // COLUMN_ID, TABLE_ID and UNIQUE_ID are dropped; UI components and hidden filters get
            // COLUMN_ID back in processReportFilter.
            for (int i = 0; i < tables.length; i++) {

                Criteria ct = new Criteria(Column.getColumn(tables[i], "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
                DataObject obj2 = DataAccess.get(tables[i], ct);
                updateTable(tables[i], oldReportId, newReportId, obj2.getRows(tables[i]));

            }
            // Must run after the table copies above, since it reads the new report's column rows.
            processReportFilter(oldReportId, newReportId,reportDetails);

            updateReportInterceptor(newReportId, oldReportId);

        }
        catch (DataAccessException | JSONException e) {
            // On DataAccessException or JSONException, criteria for newReportId is passed to
            // DBUtil.deleteRows; other runtime exceptions, such as a NullPointerException,
            // propagate to the caller.
            DBUtil.deleteRows(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), newReportId, QueryConstants.EQUAL));
            LOGGER.info("Error while creating saved report");
            e.printStackTrace();
        }
        return newReportId;
    }

    /**
     * Adds a left-panel menu entry for the new report under parent menu NEW_REPORT_PARENT, taking
     * TAB_ID from the highest-priority existing entry and a PRIORITY one above it. Example: if the
     * top PRIORITY is 42 the new entry gets 43. USER_ID must be present in reportDetails or
     * getLong throws JSONException.
     */
    private static void updateReportsMenu(Long newReportId, JSONObject reportDetails) throws DataAccessException, JSONException {
        Criteria c = new Criteria(Column.getColumn("O365ReportLHSPanelMenus","PARENT_MENU_NAME"),reportDetails.optString("NEW_REPORT_PARENT",null),QueryConstants.EQUAL);
        DataObject dataObject = DataAccess.get("O365ReportLHSPanelMenus", (Criteria) null);

        // Sorting PRIORITY descending puts the highest value first for getFirstRow; the whole menu
        // table is loaded for this.
        SortColumn sort = new SortColumn(Column.getColumn("O365ReportLHSPanelMenus", "PRIORITY"), false);
        dataObject.sortRows("O365ReportLHSPanelMenus", new SortColumn[]{sort});
        Row row = dataObject.getFirstRow("O365ReportLHSPanelMenus");
        int priority = (int) row.get("PRIORITY");
        Row newRow = new Row("O365ReportLHSPanelMenus");
        newRow.set("MENU_NAME", reportDetails.optString("NEW_REPORT_NAME", null));
        newRow.set("MENU_DISPLAY_NAME",reportDetails.optString("NEW_REPORT_NAME", null));
        // TabHandler resolves the parent menu name to its id.
        newRow.set("PARENT_MENU_ID", TabHandler.getReportLHSMenuId(reportDetails.optString("NEW_REPORT_PARENT", null)));
        newRow.set("REPORT_ID", newReportId);
        newRow.set("LINK_TO", "reports.viewReport");
        newRow.set("TAB_ID", row.get("TAB_ID"));
        newRow.set("PRIORITY", priority + 1);
        newRow.set("USER_ID", reportDetails.getLong("USER_ID"));
        dataObject.addRow(newRow);
        DataAccess.update(dataObject);
    }

    /**
     * Copies every O365ReportRestAPIs row of oldReportId to newReportId without its UNIQUE_ID,
     * plus each row's path-parameter rows, with REPORT_REST_API_PATH_ID pointing at the copy. The
     * parameter table is optional in the fetch, so REST rows with no parameters are still copied.
     */
    private static void updateRestApiDetails(Long newReportId, Long oldReportId) throws DataAccessException, JSONException {
        String restTable = "O365ReportRestAPIs";
        String restParamTable = "O365ReportRestAPIPathParamValues";
        List<String> tableNames = new ArrayList<>();
        tableNames.add(restTable);
        tableNames.add(restParamTable);

        List<String> optional = new ArrayList<>();
        optional.add(restParamTable);
        DataObject newDo = new WritableDataObject();
        DataObject dataObject = DataAccess.get(tableNames, optional, new Criteria(Column.getColumn(restTable, "REPORT_ID"), oldReportId, QueryConstants.EQUAL));
        Iterator<Row> restParamRows = null;

        if (!dataObject.isEmpty()) {
            Iterator<Row> restRows = dataObject.getRows(restTable);

            while (restRows.hasNext()) {
                Row newRestRow = new Row(restTable);
                Row oldRestRow = restRows.next();
                List<String> restColumns = oldRestRow.getColumns();
                newRestRow.set("REPORT_ID", newReportId);
                for (String column : restColumns) {
                    if (!column.equalsIgnoreCase("REPORT_ID") && !column.equalsIgnoreCase("UNIQUE_ID")) {
                        newRestRow.set(column, oldRestRow.get(column));
                    }
                }
                newDo.addRow(newRestRow);

                // Reads the UNIQUE_ID the data object holds for the row just added and uses it as
                // the link value for the copied parameter rows, before anything is inserted.
                Object newUniqueId = newDo.getRow(restTable, newRestRow).get("UNIQUE_ID");
                restParamRows = dataObject.getRows(restParamTable, new Criteria(Column.getColumn(restParamTable, "REPORT_REST_API_PATH_ID"), oldRestRow.get("UNIQUE_ID"), QueryConstants.EQUAL));
                while (restParamRows.hasNext()) {
                    Row newRestParamRow = new Row(restParamTable);
                    Row oldRestParamRow = restParamRows.next();
                    List<String> restParamColumns = oldRestParamRow.getColumns();
                    newRestParamRow.set("REPORT_REST_API_PATH_ID", newUniqueId);
                    for (String column : restParamColumns) {
                        if (!column.equalsIgnoreCase("REPORT_REST_API_PATH_ID") && !column.equalsIgnoreCase("UNIQUE_ID")) {
                            newRestParamRow.set(column, oldRestParamRow.get(column));
                        }
                    }
                    newDo.addRow(newRestParamRow);
                }

            }
            // restParamRows is assigned inside the loop, so it is non-null exactly when at least
            // one REST row was copied.
            if (restParamRows != null) {
                DataAccess.add(newDo);
            }
        }
    }

    /**
     * Inserts a copy of every row from it into table, with REPORT_ID set to newRepId and
     * COLUMN_ID, TABLE_ID and UNIQUE_ID left unset; other columns are copied unchanged. The whole
     * table is loaded first and the new rows are added to it before one update.
     */
    public static void updateTable(String table, Long oldRepId, Long newRepId, Iterator it) throws DataAccessException {
        DataObject obj = DataAccess.get(table, (Criteria) null);
        while (it.hasNext()) {
            Row r = (Row) it.next();
            Row newRow = new Row(table);
            List<String> columns = r.getColumns();
            for (String column : columns) {
                if (column.equalsIgnoreCase("REPORT_ID")) {
                    newRow.set(column, newRepId);
                } else if (column.equalsIgnoreCase("COLUMN_ID") || column.equalsIgnoreCase("TABLE_ID") || column.equalsIgnoreCase("UNIQUE_ID")) {
                    continue;
                } else {
                    newRow.set(column, r.get(column));
                }
            }
            obj.addRow(newRow);
        }
        DataAccess.update(obj);
    }

    /**
     * Builds colMap from each column id of oldRepId to the new column of newRepId with the same
     * RESULT_TABLE_NAME, RESULT_COLUMN_NAME, COLUMN_DISPLAY_NAME and COLUMN_DATA_TYPE. It then
     * uses that map to rewrite the copy's filter, graph, UI components and hidden filters. Every
     * new column must match an old one, or a NullPointerException follows. Nothing happens when
     * neither report has column rows.
     */
    public static void processReportFilter(Long oldRepId, Long newRepId, JSONObject filterDetails) throws DataAccessException, JSONException {
        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        c = c.or(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
        DataObject repObj = DataAccess.get("O365ReportColumnDetails", c);
        Hashtable colMap = new Hashtable();
        if (!repObj.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
            Iterator it = repObj.getRows("O365ReportColumnDetails", crit);
            while (it.hasNext()) {
                Row newRow = (Row) it.next();
                Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), newRow.get("RESULT_TABLE_NAME"), QueryConstants.EQUAL, false));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), newRow.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"), newRow.get("COLUMN_DISPLAY_NAME"), QueryConstants.EQUAL, false));
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), newRow.get("COLUMN_DATA_TYPE"), QueryConstants.EQUAL));

                // The colMap key is the old COLUMN_ID and the value the new one; e.g. old 501
                // paired with new 902 gives 501 -> 902.
                Row oldRow = repObj.getRow("O365ReportColumnDetails", criteria);
                colMap.put(oldRow.get("COLUMN_ID"), newRow.get("COLUMN_ID"));
            }

            JSONArray filterArray = filterDetails.getJSONArray("FILTER_ARRAY");
            JSONArray newFilterArray = new JSONArray();
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filColObject = filterArray.getJSONObject(i);
                // Each FILTER_COLUMN_ID is translated and stored back as a string, so with the map
                // above 501 becomes "902". The objects change in place, so filterDetails' array
                // changes too, and a filter on an unmapped column throws NullPointerException.
                Long colId = filColObject.getLong("FILTER_COLUMN_ID");
                Long newColId = (Long) colMap.get(colId);
                filColObject.put("FILTER_COLUMN_ID", newColId.toString());
                newFilterArray.put(filColObject);
            }

            // getBoolean requires HAS_GRAPH, which copySavedReport puts into the details.
            if(filterDetails.getBoolean("HAS_GRAPH")) {
                updateGraph(oldRepId, newRepId, filterDetails.optString("NEW_REPORT_NAME",null), colMap);
            }

            // UI components and hidden filters are remapped last, after updateTable copied them
            // without COLUMN_ID.
            saveReportFilter(newRepId, filterDetails.getLong("USER_ID"), filterDetails.getLong("O365_ACCOUNT_ID"), newFilterArray);
            updateUIComponents(oldRepId, newRepId, colMap);
            updateHiddenFilters(oldRepId, newRepId, colMap);
        }
    }

    /**
     * Copies each interceptor row of oldReportId (handler name, class and priority) to newReportId
     * and saves them in one update; errors are logged, not thrown.
     */
    public static void updateReportInterceptor(Long newReportId, Long oldReportId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportInterceptors", "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("O365ReportInterceptors", criteria);
            Iterator rows = dataObject.getRows("O365ReportInterceptors");

            if (rows.hasNext()) {
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Row newRow = new Row("O365ReportInterceptors");
                    newRow.set("REPORT_ID", newReportId);
                    newRow.set("HANDLER_CLASS_NAME", row.get("HANDLER_CLASS_NAME"));
                    newRow.set("HANDLER_CLASS", row.get("HANDLER_CLASS"));
                    newRow.set("PRIORITY", row.get("PRIORITY"));
                    dataObject.addRow(newRow);
                }
                DataAccess.update(dataObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Copies the graph model linked to oldReportId: it inserts a model row with every field except
     * GRAPH_MODEL_ID copied and NAME set to graphName. It then adds one O365GraphModelsVsReports
     * row and one O365ReportGraphs row pointing at the new model and newReportId. Only the columns
     * handled in the loop are filled, with SORT_COLUMN translated through columnMap. Errors are
     * logged.
     */
    public static void updateGraph(Long oldReportId, Long newReportId, String graphName, Hashtable columnMap) {
        try {
            Criteria c = null;
            // Takes the first model linked to the old report; a report without one throws, and the
            // method only logs.
            Long graphModelId = (Long) DataAccess.get("O365GraphModelsVsReports", new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), oldReportId, QueryConstants.EQUAL)).getFirstRow("O365GraphModelsVsReports").get("GRAPH_MODEL_ID");
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);

            DataObject graphModels = DataAccess.get("O365GraphModels", c);
            Row modelRow = graphModels.getFirstRow("O365GraphModels");
            Row newRow = new Row("O365GraphModels");
            List<String> columns = modelRow.getColumns();
            for (String column : columns) {
                if (column.equalsIgnoreCase("NAME")) {
                    newRow.set(column, graphName);
                } else if (column.equalsIgnoreCase("GRAPH_MODEL_ID")) {
                    continue;
                } else {
                    newRow.set(column, modelRow.get(column));
                }
            }
            graphModels.addRow(newRow);
            DataAccess.update(graphModels);

            // graphModels held the source model and the new one, so the row with a different id is
            // the copy with its assigned GRAPH_MODEL_ID.
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.NOT_EQUAL);
            modelRow = graphModels.getRow("O365GraphModels", c);
            Long newModelId = (Long) modelRow.get("GRAPH_MODEL_ID");

            List<String> tableList = new ArrayList<>();
            tableList.add("O365GraphModelsVsReports");
            tableList.add("O365ReportGraphs");
            for (int i = 0; i < tableList.size(); i++) {
                // The whole table is loaded and the new row added to it before the update.
                DataObject graphObj = DataAccess.get(tableList.get(i), (Criteria) null);

                c = new Criteria(Column.getColumn(tableList.get(i), "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
                Row graphReportRow = new Row(tableList.get(i));

                // The first row still linked to the source model supplies SORT_ORDER and
                // SORT_COLUMN.
                Row oldRow = graphObj.getRow(tableList.get(i), c);
                columns = graphReportRow.getColumns();
                for (String column : columns) {
                    if (column.equalsIgnoreCase("GRAPH_MODEL_ID")) {
                        graphReportRow.set(column, newModelId);
                    } else if (column.equalsIgnoreCase("REPORT_ID")) {
                        graphReportRow.set(column, newReportId);
                    } else if (column.equalsIgnoreCase("SORT_ORDER")) {
                        graphReportRow.set(column, oldRow.get(column));
                    } else if (column.equalsIgnoreCase("SORT_COLUMN") && oldRow.get(column) != null) {
                        // A non-null SORT_COLUMN is an old column id and becomes the copy's column
                        // id; an id missing from columnMap gives null.
                        graphReportRow.set(column, columnMap.get(oldRow.get(column)));
                    } else if (column.equalsIgnoreCase("UNIQUE_ID") && column.equalsIgnoreCase("REPORT_GRAPH_ID")) {
                        graphReportRow.set(column, oldRow.get(column));
                    } else if (column.equalsIgnoreCase("NAME")) {
                        graphReportRow.set(column, graphName);
                    }

                }
                graphObj.addRow(graphReportRow);
                DataAccess.update(graphObj);

            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Upserts the report's custom params row: the first existing row gets the filter JSON, account
     * and user, otherwise a new row is created. Further rows for the same report are not touched.
     */
    public static void saveReportFilter(Long newReportId, Long userId, Long o365_account_id, JSONArray filterArray) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), newReportId, QueryConstants.EQUAL);
        DataObject obj = DataAccess.get("O365ReportCustomParams", c);

        if (!obj.isEmpty()) {
            Row r = obj.getFirstRow("O365ReportCustomParams");

            r.set("DB_FILTER_VALUE", filterArray.toString());
            r.set("O365_ACCOUNT_ID", o365_account_id);
            r.set("USER_ID", userId);
            obj.updateRow(r);
        } else {
            Row r = new Row("O365ReportCustomParams");
            r.set("REPORT_ID", newReportId);
            r.set("USER_ID", userId);
            r.set("O365_ACCOUNT_ID", o365_account_id);
            r.set("DB_FILTER_VALUE", filterArray.toString());
            obj.addRow(r);
        }
        DataAccess.update(obj);
    }

    /**
     * Gives each UI component of newRepId the COLUMN_ID translated from the same-named component
     * of oldRepId. The fetch takes old components that have a COLUMN_ID plus all new ones, and a
     * new component with no such old counterpart keeps its current value. All rows of newRepId are
     * written back.
     */
    public static void updateUIComponents(Long oldRepId, Long newRepId, Hashtable columnMap) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
        c = c.or(new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
        DataObject repObj = DataAccess.get("O365ReportUIComponents", c);
        if (!repObj.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
            Iterator it = repObj.getRows("O365ReportUIComponents", crit);
            while (it.hasNext()) {
                Row newRow = (Row) it.next();
                Criteria criteria = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
                Row oldRow = repObj.getRow("O365ReportUIComponents", criteria);
                if (oldRow != null) {
                    Long colId = (Long) oldRow.get("COLUMN_ID");
                    // columnMap is keyed by the old column id as a Long; an id missing from the
                    // map sets COLUMN_ID to null.
                    Long newColId = (Long) columnMap.get(colId);
                    newRow.set("COLUMN_ID", newColId);
                }
                repObj.updateRow(newRow);
            }
            DataAccess.update(repObj);
        }
    }

    /**
     * Same remapping as updateUIComponents, applied to O365ReportHiddenFilters.
     */
    public static void updateHiddenFilters(Long oldRepId, Long newRepId, Hashtable columnMap) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
        c = c.or(new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
        DataObject repObj = DataAccess.get("O365ReportHiddenFilters", c);
        if (!repObj.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
            Iterator it = repObj.getRows("O365ReportHiddenFilters", crit);
            while (it.hasNext()) {
                Row newRow = (Row) it.next();
                Criteria criteria = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
                Row oldRow = repObj.getRow("O365ReportHiddenFilters", criteria);
                if (oldRow != null) {
                    Long colId = (Long) oldRow.get("COLUMN_ID");
                    Long newColId = (Long) columnMap.get(colId);
                    newRow.set("COLUMN_ID", newColId);
                }
                repObj.updateRow(newRow);
            }
            DataAccess.update(repObj);
        }
    }

    /**
     * Returns true when userId holds a delegation with the role named "Super Admin" that covers
     * accountId, either through that account's row or through a DELEGATED_TENANT condition on the
     * all-accounts label key. Any query failure is logged and returns false.
     */
    public static Boolean isSuperAdmin(Long userId, Long accountId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), "Super Admin", QueryConstants.EQUAL));
            // The account and all-accounts conditions are ORed together before being ANDed with
            // the user and role checks.
            c = c.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL).
                    or(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"),
                            "o365.admin.technicians.delegated_object.all_accounts", 0));
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));

            query.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            // The left join keeps delegations whose tenant value matches no account row, which the
            // all-accounts branch relies on.
            query.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, Join.LEFT_JOIN));
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dO = DataAccess.get(query);
            return !dO.isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Writes getNewProductVersion as the DisplayVersion value under one of two fixed Windows
     * uninstall registry keys, chosen by whether the product name equals one fixed name, by
     * running reg add through executeCommand. A null product name raises NullPointerException,
     * which is logged.
     */
    public static void updateRegistryProductVersion(){
        try {
            if (getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus")) {
                String uninstall_key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{D4882F70-5B72-4094-B4CC-631839FB5D5E}";
                // MessageFormat puts the key in place of {0}; with version "4.8" the command ends
                // in "/d 4.8". Output is ignored, and a reg command that reports failure does not
                // throw here.
                PPMUtil.executeCommand(MessageFormat.format("reg add {0}  /f /v DisplayVersion /t REG_EXPAND_SZ /d " + getNewProductVersion(), uninstall_key));
            }else {
                String uninstall_key ="HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{95A17EFC-BA9B-45D4-AF31-5B2094ED9473}";
                PPMUtil.executeCommand(MessageFormat.format("reg add {0}  /f /v DisplayVersion /t REG_EXPAND_SZ /d "+getNewProductVersion(),uninstall_key));
            }
            LOGGER.log(Level.INFO, "Registry Keys updated successfully " );
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Exception in updateRegistryProductVersion() ", e);
        }
    }

    /**
     * Replaces the UI components of type componentType on each saved report with copies of its
     * parent's components of that type for the selected columns. Keys are comma-separated report
     * names and values comma-separated RESULT_COLUMN_NAMEs. Fetched components of a saved report
     * are deleted and the parent's are cloned with translated COLUMN_ID; deletions are saved
     * before the clones are inserted.
     */
    public static void addOrUpdateUIComponentForSavedReports(HashMap<String, String> reportNamesVsColumns, String componentType) {
        try {
            LOGGER.log(Level.INFO, "Going to update UIComponentForSavedReports");
            DataObject writableDO = new WritableDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365ReportUIComponents", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "IS_SAVED_REPORT"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));

            Criteria componentTypeCriteria = new Criteria(Column.getColumn("O365ReportUIComponents","COMPONENT_TYPE"), componentType, QueryConstants.EQUAL);
            Criteria criteria = null;
            for (Map.Entry<String, String> entry : reportNamesVsColumns.entrySet()) {
                Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN);
                c = c.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN));
                c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), entry.getValue().split(","), QueryConstants.IN));
                criteria = DBUtil.orCriteria(criteria, c);
            }
            // The COMPONENT_TYPE test on the left-joined table lands in the WHERE clause, so only
            // report-column pairs that already carry a component of that type are returned; a
            // saved report is processed only when it already has one.
            criteria = DBUtil.andCriteria(criteria, componentTypeCriteria); // adding componenttype criteria with reports and columns
            selectQuery.setCriteria(criteria);

            DataObject dataObject = DataAccess.get(selectQuery);

            Iterator<Row> parentReportUIComponents;
            Row parentReportUIComponent;
            Row savedReportUIComponent;
            Row savedReportColumDetail;

            Criteria savedReportcolumncriteria;
            HashMap parentVsChildColIdMap = new HashMap<>();
            Object savedReportId;

            //Collecting All Saved Reports Columns
            Iterator<Row> savedReports = dataObject.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports","IS_SAVED_REPORT"), true, QueryConstants.EQUAL));
            //Finding Saved Report's Parent corresponding column id so that we can set Saved Report's UI component column id exactly same
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                savedReportId = savedReport.get("REPORT_ID");
                Iterator<Row> parentReportColumDetails = dataObject.getRows("O365ReportColumnDetails", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                while (parentReportColumDetails.hasNext()) {
                    Row parentReportColumDetail = parentReportColumDetails.next();
                    savedReportcolumncriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), savedReportId, QueryConstants.EQUAL);
                    savedReportcolumncriteria = savedReportcolumncriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), parentReportColumDetail.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));
                    savedReportColumDetail = dataObject.getRow("O365ReportColumnDetails", savedReportcolumncriteria);
                    // A saved report lacking a fetched column with the parent's RESULT_COLUMN_NAME
                    // makes savedReportColumDetail null, and the NullPointerException ends the
                    // method before any write.
                    parentVsChildColIdMap.put(parentReportColumDetail.get("COLUMN_ID") + "_" + savedReportId, savedReportColumDetail.get("COLUMN_ID"));
                }
            }



            //Iterating Saved Reports and copy UI Components of Parent to SavedReport
            savedReports = dataObject.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports","IS_SAVED_REPORT"), true, QueryConstants.EQUAL));
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                savedReportId = savedReport.get("REPORT_ID");
                Criteria delCrit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"),savedReportId,QueryConstants.EQUAL);
                // Removal is limited to components present in dataObject, that is, of
                // componentType on the selected columns; the saved report's other components
                // remain.
                dataObject.deleteRows("O365ReportUIComponents",delCrit); // Deleting Existing Componet for SavedReport if Exists.
                parentReportUIComponents = dataObject.getRows("O365ReportUIComponents", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                while (parentReportUIComponents.hasNext()) {
                    parentReportUIComponent = parentReportUIComponents.next();
                    savedReportUIComponent = (Row) parentReportUIComponent.clone();
                    savedReportUIComponent.set("REPORT_ID", savedReportId);
                    // The column id comes from the map built in the first pass; without an entry
                    // the clone gets a null COLUMN_ID.
                    savedReportUIComponent.set("COLUMN_ID", parentVsChildColIdMap.get(parentReportUIComponent.get("COLUMN_ID") + "_" + savedReportId));
                    writableDO.addRow(savedReportUIComponent);
                }
            }

            // Deletions are committed before the clones from writableDO are inserted.
            DataAccess.update(dataObject);
            DataAccess.add(writableDO);

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating UI component for saved report", e);
        }
    }


    /**
     * Copies the listed O365Reports columns from each parent, meaning a fetched report with null
     * PARENT_REPORT_NAME, onto every fetched report whose PARENT_REPORT_NAME is that parent's
     * name. Example: modifiedColumns {"HAS_GRAPH"} with a parent holding true sets true on each of
     * its saved reports. All changes go out in one update.
     */
    public static void updateColumnsForSavedReports(String[] reports, String[] modifiedColumns) {
        LOGGER.log(Level.INFO, "Entering into updateColumnsForSavedReports");
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reports, QueryConstants.IN)
                    .or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reports, QueryConstants.IN));
            DataObject dataObject = DataAccess.get("O365Reports", criteria);
            Iterator<Row> parentReports = dataObject.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), null, QueryConstants.EQUAL));
            while (parentReports.hasNext()) {
                Row parentReport = parentReports.next();
                Iterator<Row> childReports = dataObject.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), parentReport.get("REPORT_NAME"), QueryConstants.EQUAL));
                while (childReports.hasNext()) {
                    Row childReport = childReports.next();
                    for (int i = 0; i < modifiedColumns.length; i++) {
                        childReport.set(modifiedColumns[i], parentReport.get(modifiedColumns[i]));
                    }
                    dataObject.updateRow(childReport);
                }
            }
            DataAccess.update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Unexpected Error occured in updateColumnsForSavedReports",e);
        }
        LOGGER.log(Level.INFO, "Exiting into updateColumnsForSavedReports");
    }

    /**
     * Deletes O365DeltaQueryDetails rows whose REPORT_ID belongs to a report named in reportNames;
     * saved reports are matched only if their own REPORT_NAME is listed.
     */
    public static void removeDeltaEntriesForReports(String[] reportNames) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365DeltaQueryDetails");
            deleteQuery.addJoin(new Join("O365DeltaQueryDetails", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            Criteria deleteCriteria = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reportNames, QueryConstants.IN);
            deleteQuery.setCriteria(deleteCriteria);
            DataAccess.delete(deleteQuery);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error occurred while removing delta entry for reports : " + reportNames, e);
        }
    }

    /**
     * For listed non-saved reports whose DEPRECATION_STATUS is already nonzero, it sets the status
     * to 2 when EXTENDED_PROPERTIES has ALTERNATE_REPORT_NAME and to 3 otherwise, but only when
     * properties exist. It copies status and EXTENDED_PROPERTIES to their saved reports and marks
     * graph models of reports with HAS_GRAPH as IS_DEPRECATED. Reports with status 0 are left
     * alone.
     */
    public static void updateDeprecatedReportsAndGraphs(String[] reportNames) {
        LOGGER.log(Level.INFO, "Entering updateDeprecatedReports");
        try {
            ArrayList<String> graphReportList = new ArrayList<>();
            Criteria reportNameCriteria = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reportNames, QueryConstants.IN);
            reportNameCriteria = reportNameCriteria.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN));
            Criteria deprecationCriteria = new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), 0, QueryConstants.NOT_EQUAL);
            // Loads the listed reports together with their saved reports, so the children are
            // updated from the same data object.
            DataObject dataObject = DataAccess.get("O365Reports", reportNameCriteria);
            Iterator<Row> rows = dataObject.getRows("O365Reports", deprecationCriteria.and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), false, QueryConstants.EQUAL)));

            while (rows.hasNext()) {
                Row row = rows.next();
                if ((boolean) row.get("HAS_GRAPH")) {
                    graphReportList.add((String) row.get("REPORT_NAME"));
                }
                // Without extended properties the existing nonzero status is kept and still copied
                // to the saved reports.
                if (row.get("EXTENDED_PROPERTIES") != null) {
                    JSONObject extendedProperties = new JSONObject((String) row.get("EXTENDED_PROPERTIES"));
                    row.set("DEPRECATION_STATUS", (extendedProperties.has("ALTERNATE_REPORT_NAME") ? 2 : 3));
                    dataObject.updateRow(row);
                }
                Iterator<Row> savedReports = dataObject.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), (String) row.get("REPORT_NAME"), QueryConstants.EQUAL));
                while (savedReports.hasNext()) {
                    Row r = savedReports.next();
                    r.set("DEPRECATION_STATUS", (int) row.get("DEPRECATION_STATUS"));
                    r.set("EXTENDED_PROPERTIES", (String) row.get("EXTENDED_PROPERTIES"));
                    dataObject.updateRow(r);
                }
            }
            DataAccess.update(dataObject);

            // Graph models are reached through O365GraphModelsVsReports and flagged in one joined
            // update.
            if (graphReportList.size() > 0) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365GraphModels");
                updateQuery.addJoin(new Join("O365GraphModels", "O365GraphModelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
                updateQuery.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
                Criteria updateCriteria = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), graphReportList.toArray(), QueryConstants.IN);
                updateQuery.setCriteria(updateCriteria);
                updateQuery.setUpdateColumn("IS_DEPRECATED", true);
                DataAccess.update(updateQuery);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unexpected Error in updateDeprecatedReports ", e);
        }
        LOGGER.log(Level.INFO, "Exiting updateDeprecatedReports");
    }

    /**
     * Replaces the first existing or commented-out entry of a property in DBParams.conf with the given value.
     * @param propertyName which parameter we need to set in DBParams.conf
     * @param propertyValue what is the value for the corresponding property
     * @return true if an entry for the property was found and replaced
     * @throws IOException if closing the file fails
     */
    public static boolean updateInDBConf(String propertyName, String propertyValue) throws IOException {
        // The path comes from PersistenceInitializer, and after a successful read the file is
        // rewritten in full whether or not a match was found.
        String fileNameWithAbsolutePath = PersistenceInitializer.getDBParamsFilePath();
        File dbparamsPath = new File(fileNameWithAbsolutePath);
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        boolean addedNewValue = false;
        try {
            br = new BufferedReader(new FileReader(dbparamsPath));
            String str = br.readLine();
            while (str != null) {
                str = str.trim();
                // Trimmed lines match when they start with any number of '#', then propertyName,
                // then '=' or a space, so "# name" with a space after '#' does not match.
                // propertyName is regex text, unquoted. Example: "#db.x=1" followed by "db.x=2"
                // with value 5 leaves one "db.x=5" where the first line was, and the second is
                // dropped.
                if (str.matches("(#*)(" + propertyName + ")(=| ).*")) {
                    if (!addedNewValue){
                        buffer.append(propertyName+"="+propertyValue+"\n");
                        addedNewValue=true;
                    }
                }
                else {
                    // Non-matching lines are kept, but trimmed and ended with \n, so indentation
                    // and Windows line endings are not preserved.
                    buffer.append(str+"\n");
                }
                str = br.readLine();
            }
            bw = new BufferedWriter(new FileWriter(dbparamsPath));
            bw.write(buffer.toString());

        } catch (Exception ex) {
            // Exceptions are printed; if reading failed the writer is never opened and the file
            // stays as it was.
            ex.printStackTrace();
        } finally {
            if (br != null) br.close();
            if (bw != null) bw.close();
        }
        return addedNewValue;
    }

    /**
     * Sets DEPRECATION_STATUS to 3 on every monitor profile whose MONITOR_PROFILE_NAME is listed;
     * errors are logged.
     */
    public static void markDeprecateMonitoringProfiles(String[] monitorProfileNames) {
        LOGGER.log(Level.INFO, "Entering updateMonitoringDeprecatedProfiles");
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorProfileDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails","MONITOR_PROFILE_NAME"),monitorProfileNames, QueryConstants.IN));
            updateQuery.setUpdateColumn("DEPRECATION_STATUS", 3);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updateMonitoringDeprecatedProfiles! ", e);
        }
        LOGGER.log(Level.INFO, "Exiting updateMonitoringDeprecatedProfiles");
    }

    /**
     * Hides columns on saved reports of reportNames, matched by PARENT_REPORT_NAME: sets IS_HIDDEN
     * and clears visibility, sorting, search and mandatory flags. Names and tables are matched
     * independently, so names {A, B} with tables {T1, T2} also hit B in T1.
     */
    public static void hideReportColumnsForSavedReport(String[] reportNames,String[] columnNames,String[] tableNames){
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnNames, QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableNames, QueryConstants.IN));

            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportColumnDetails");
            updateQuery.addJoin(new Join("O365ReportColumnDetails", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_HIDDEN", true);
            updateQuery.setUpdateColumn("IS_VISIBLE", false);
            updateQuery.setUpdateColumn("SORT_ENABLED", false);
            updateQuery.setUpdateColumn("IS_SEARCH_COLUMN", false);
            updateQuery.setUpdateColumn("IS_MANDATORY",false);
            DataAccess.update(updateQuery);

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Unexpected error occurred while executing hideReportColumnsForSavedReport for report "+reportNames,e);
        }
    }

    /**
     * Deletes rows of tableName whose uniqueColumn value is not among the GENVALUES registered in
     * UVHValues for that table and column. If no UVHValues row matches, the subquery is empty, NOT
     * IN holds for every row and the whole table is emptied; under SQL rules a NULL GENVALUES in
     * the subquery makes NOT IN match nothing.
     */
    public static void deleteEntriesWithoutGenValues(String tableName, String uniqueColumn) {
        try {
            // Delete entries from the specified table where the value in uniqueColumn is not present in UVHValues
            LOGGER.log(Level.INFO, "Deleting duplicate entries in table: " + tableName);
            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("UVHValues"));
            subQuery.setCriteria(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), uniqueColumn, QueryConstants.EQUAL, false)));
            subQuery.addSelectColumn(Column.getColumn("UVHValues", "GENVALUES"));
            DerivedColumn dc = new DerivedColumn("GENVALUES", subQuery);

            DeleteQueryImpl deleteQuery = new DeleteQueryImpl(tableName);
            deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName, uniqueColumn), dc, QueryConstants.NOT_IN));
            DataAccess.delete(deleteQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error occured in deleteEntriesWithoutGenValues", e);
        }
    }

    /**
     * On a 64-bit JVM where JREUpdater.isJREUpdated(existing, expected) returns false, adds
     * ZIP_PATH_64 and COPY_SMARTCARD_CACERTS to prop and calls JREUpdater.migrateJRE. It then
     * makes wrapper.conf's prelaunch argv.1 entry point at ADSChangeJRE.bat. expected_version
     * defaults to the running version, and prop is modified in place.
     */
    protected static void upgradeJRE(Properties prop){
        FileWriter writer = null;
        BufferedReader input = null;
        try {
            String existingVersion = System.getProperty("java.version");
            LOGGER.log(Level.INFO, "Existing JRE version : {0}", existingVersion);
            String expectedVersion = prop.getProperty("expected_version", existingVersion);
            LOGGER.log(Level.INFO, "Expected JRE version : {0}", expectedVersion);
            String processorArchitecture = System.getProperty("sun.arch.data.model");
            // The single & evaluates both sides, so isJREUpdated runs even on a 32-bit JVM.
            if (processorArchitecture.equals("64") & !JREUpdater.isJREUpdated(existingVersion, expectedVersion)) {
                prop.put("ZIP_PATH_64", getProductHome() + File.separator + "jre_64.zip");
                prop.put("COPY_SMARTCARD_CACERTS", "true");
                JREUpdater.migrateJRE(prop);

                /* Point the prelaunch command argv at ADSChangeJRE.bat */
                boolean ispreLaunchCommandAvailable = false;
                String xml_path = getProductHome() + File.separator + "conf" + File.separator + "wrapper.conf";
                StringBuilder contents = new StringBuilder();
                input = new BufferedReader(new FileReader(xml_path));
                String line = null;
                while ((line = input.readLine()) != null) {
                    // Every line containing that key is replaced whole by the fixed bat path; when
                    // none exists, the buffer is passed to JREUpdater.updateWrapper below.
                    if (line.contains("wrapper.event.jvm_prelaunch.command.argv.1")) {
                        line = "wrapper.event.jvm_prelaunch.command.argv.1=\"..\\bin\\adsf\\ADSChangeJRE.bat\"";
                        contents.append(line);
                        contents.append(System.getProperty("line.separator"));
                        ispreLaunchCommandAvailable = true;
                        LOGGER.log(Level.INFO, "Post processor -> upgradeJRE :: wrapper.event.jvm_prelaunch.command already available, hence updating bat file name");
                        continue;
                    }
                    contents.append(line);
                    contents.append(System.getProperty("line.separator"));
                }
                if (!ispreLaunchCommandAvailable) {
                    JREUpdater.updateWrapper(contents);
                    LOGGER.log(Level.INFO, "Post processor -> upgradeJRE :: wrapper.event.jvm_prelaunch.command not available, hence adding prelaunch command");
                }
                String wrapperContent = contents.toString();
                File file = new File(xml_path);
                // The reader has consumed the file before this writer truncates it.
                writer = new FileWriter(file, false);
                writer.write(wrapperContent);
                writer.flush();
                if (writer != null) {
                    writer.close();
                }
                if (input != null) {
                    input.close();
                }
            }else if (processorArchitecture.equals("64")){
                LOGGER.log(Level.INFO, "Skipping JRE upgrade as product is already using expected version");
            }
            else {
                LOGGER.log(Level.INFO, "Skipping JRE upgrade as product is 32 bit Architecture");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Post processor -> upgradeJRE :: ", e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Post processor -> upgradeJRE - finally Block :: ", e);
            }
        }

    }

    /**
     * Sets IS_MANDATORY to value on matching saved-report columns; true also makes them visible
     * and not hidden, while false leaves visibility as it was. Matching works as in
     * hideReportColumnsForSavedReport, including every name and table combination.
     */
    public static void changeMandatoryColumnsForSavedReports(String[] reportNames,String[] columnNames,String[] tableNames,boolean value){
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnNames, QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableNames, QueryConstants.IN));

            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportColumnDetails");
            updateQuery.addJoin(new Join("O365ReportColumnDetails", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_MANDATORY",value);
            if(value){
                updateQuery.setUpdateColumn("IS_VISIBLE",true);
                updateQuery.setUpdateColumn("IS_HIDDEN",false);
            }
            DataAccess.update(updateQuery);

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Unexpected error occurred while executing changeMandatoryColumnsForSavedReports for report "+reportNames,e);
        }
    }

    /**
     * Clears IS_HIDDEN on saved-report columns identified by display name and result table; other
     * flags, such as IS_VISIBLE, are left unchanged.
     */
    public static void removeHiddenColumnForSavedReports(String reportName, String columnDisplayName, String resultTableName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"), columnDisplayName, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), resultTableName, QueryConstants.EQUAL));
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportColumnDetails");
            updateQuery.addJoin(new Join("O365ReportColumnDetails", "O365Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            updateQuery.setUpdateColumn("IS_HIDDEN", false);
            updateQuery.setCriteria(criteria);
            DataAccess.update(updateQuery);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unexpected error occurred while executing removeHiddenColumnForSavedReports for report " + reportName, ex);
        }
    }

    /**
     * Stores failureInfo as text under RUM_FAILURE_INFO in O365ProductParams, updating the first
     * existing row or inserting one.
     */
    public static void setRUMFailure(JSONObject failureInfo){
        try {
            DataObject dob = DataAccess.get("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "RUM_FAILURE_INFO", QueryConstants.EQUAL));
            if (!dob.isEmpty()) {
                Row row = dob.getFirstRow("O365ProductParams");
                row.set("PARAM_VALUE", failureInfo.toString());
                dob.updateRow(row);
            } else {
                Row row = new Row("O365ProductParams");
                row.set("PARAM_NAME", "RUM_FAILURE_INFO");
                row.set("PARAM_VALUE", failureInfo.toString());
                dob.addRow(row);
            }
            DataAccess.update(dob);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Unexpected error in setRUMFailure ",e);
        }
    }

    public static void removeRUMFailure(){
        try {
           // Deletes every O365ProductParams row named RUM_FAILURE_INFO; the table follows from
           // the criteria column.
           DataAccess.delete(new Criteria(Column.getColumn("O365ProductParams","PARAM_NAME"), "RUM_FAILURE_INFO", QueryConstants.EQUAL));
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Unexpected error in removeRUMFailure ",e);
        }
    }

    /**
     * Returns PARAM_VALUE of the first row with PARAM_NAME param, or null when none exists or the
     * read fails.
     */
    public static String getProductParam(String param){
        String paramValue = null;
        try {
            Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), param, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("O365ProductParams", paramCriteria);
            if(!dataObject.isEmpty()){
                Row oldRow = dataObject.getRow("O365ProductParams");
                paramValue = (String) oldRow.get("PARAM_VALUE");
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Unexpected error in getProductParam ",e);
        }
        return paramValue;
    }

    /**
     * Deletes hidden filters with this COMPONENT_NAME on every report, parent reports included,
     * not only saved ones.
     */
    public static void removeSavedReportHiddenFilter(String componentName) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ReportHiddenFilters");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COMPONENT_NAME"), componentName, QueryConstants.EQUAL));
            DataAccess.delete(deleteQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error in removeSavedReportHiddenFilter ", e);
        }
    }

    /**
     * Collects FILE_URL of every file data source used by automations of the task named taskName:
     * AUTOMATION_TYPE 1 ones linked directly through O365AutomationVsTasks, and AUTOMATION_TYPE 2
     * ones linked through policy, flow objects and the flow-task map. It then rewrites each file's
     * header with replaceHeaders; a URL found twice is processed twice.
     */
    public static void updateAutomationTaskCSVHeaderFile(String taskName, JSONObject replaceHeaders) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Automations"));
            selectQuery.addSelectColumn(Column.getColumn("O365Automations", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365FileDataSource", "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365Automations", "AUTOMATION_ID"),true));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365Automations", "AUTOMATION_TYPE"), 1,QueryConstants.EQUAL));
            selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), taskName,QueryConstants.EQUAL)));
            selectQuery.addJoin(new Join("O365Automations", "O365AutomationVsTasks", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365AutomationVsTasks", "O365MgmtTasks", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365Automations", "O365AutomationVsDatasource", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365AutomationVsDatasource", "O365FileDataSource", new String[]{"DATA_SOURCE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, Join.INNER_JOIN));
            DataObject dataObject = DataAccess.get(selectQuery);
            List<String> fileURLs = new ArrayList<>();
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("O365FileDataSource");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    fileURLs.add((String)r.get("FILE_URL"));
                }
            }
            // Second query for automations reached through policies; its URLs are appended to the
            // same list.
            selectQuery = new SelectQueryImpl(Table.getTable("O365Automations"));
            selectQuery.addSelectColumn(Column.getColumn("O365Automations", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365FileDataSource", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365Automations", "AUTOMATION_TYPE"), 2,QueryConstants.EQUAL));
            selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), taskName,QueryConstants.EQUAL)));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365Automations", "AUTOMATION_ID"),true));
            selectQuery.addJoin(new Join("O365Automations", "O365AutomationVsPolicy", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365AutomationVsPolicy", "O365AutomationPolicies", new String[]{"AUTOMATION_POLICY_ID"}, new String[]{"AUTOMATION_POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365AutomationPolicies", "ADSFlowObjects", new String[]{"FLOW_ID"}, new String[]{"FLOW_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ADSFlowObjects", "O365FlowObjectTaskMap", new String[]{"UNIQUE_FLOW_OBJECT_ID"}, new String[]{"UNIQUE_FLOW_OBJECT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365FlowObjectTaskMap", "O365MgmtTasks", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365Automations", "O365AutomationVsDatasource", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365AutomationVsDatasource", "O365FileDataSource", new String[]{"DATA_SOURCE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, Join.INNER_JOIN));
            dataObject = DataAccess.get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("O365FileDataSource");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    fileURLs.add((String) r.get("FILE_URL"));
                }
            }
            for (String fileURL : fileURLs) {
                updateCSVHeader(fileURL, replaceHeaders);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in PPM --> updateAutomationTaskCSVHeaderFile() ", e);
        }
    }

    /**
     * Rewrites the first non-blank line as the header, replacing each key of replaceHeaders with
     * its value in key iteration order, and keeps every other line. Replacement is plain
     * substring: {"Mail":"Email"} turns "Name,Mail" into "Name,Email" but would also change
     * "MailNickname". A file of only blank lines, or a read error, leaves the file untouched.
     */
    private static void updateCSVHeader(String filePath, JSONObject replaceHeaders) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line = null;
            String headerLine = null;

            while ((line = reader.readLine()) != null) {
                // Leading blank lines are kept in place ahead of the header.
                if (line.trim().isEmpty()) {
                    lines.add(line);
                    continue;
                }

                headerLine = line;
                break;
            }

            if (headerLine != null) {
                Iterator<String> keys = replaceHeaders.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = replaceHeaders.optString(key);
                    if(headerLine.contains(key)){
                        headerLine = headerLine.replace(key, value);
                    }
                }
                lines.add(headerLine);

                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } else {
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in PPM --> updateCSVHeader() while reading the file ", e);
            return;
        }

        // Writes with BufferedWriter.newLine, so every line, the last one included, ends with the
        // platform separator in the default charset.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in PPM --> updateCSVHeader() while writing the file ", e);
        }
    }

    /**
     * Returns a map from each found UVH pattern to its GENVALUES; patterns not present in
     * UVHValues are absent. One pattern uses equality and more use IN. Any exception is swallowed,
     * giving an empty or partial map, and a null array also yields an empty map because the map is
     * created first.
     */
    public static HashMap<String,Long> getUVHValues(String[] pattern) {
        HashMap<String,Long> uvhValues = null;
        try {
            uvhValues = new HashMap<>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("UVHValues"));
            query.addSelectColumn(Column.getColumn("UVHValues", "UVHID"));
            query.addSelectColumn(Column.getColumn("UVHValues", "PATTERN"));
            query.addSelectColumn(Column.getColumn("UVHValues", "GENVALUES"));
            Criteria c = null;
            if (pattern.length == 1) {
                c = new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern[0], QueryConstants.EQUAL);
            } else {
                c = new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern, QueryConstants.IN);
            }
            query.setCriteria(c);
            DataObject uvhDObj = DataAccess.get(query);
            Iterator iterator;
            // Filters the fetched rows again by the same criteria before reading them.
            iterator = uvhDObj.getRows("UVHValues", c);
            Row row;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                uvhValues.put((String)row.get("PATTERN"), (Long)row.get("GENVALUES"));
            }
        } catch (Exception e) {

        }
        return uvhValues;
    }

    /**
     * Adds an ADDITIONALPARAMS element with ParamName and ParamValue under the COMMAND named
     * commandName of the PROCESS named processName in conf/ProcessInfo.xml, then saves the whole
     * document with four-space indentation. If that command already has an element with the same
     * ParamName nothing is written. Only the first matching command changes; when none is found a
     * warning is logged.
     */
    public static void addAdditionalParamsToProcessInfo(String processName, String commandName, String paramName, String paramValue) {
        try {
            String processInfoFilePath = getProductHome() + File.separator + "conf" + File.separator + "ProcessInfo.xml";
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(processInfoFilePath);
            NodeList processList = doc.getElementsByTagName("PROCESS");
            for (int i = 0; i < processList.getLength(); i++) {
                Element processElement = (Element) processList.item(i);
                if (processElement.getAttribute("Name").equals(processName)) {
                    // getElementsByTagName returns matching descendants at any depth, not only
                    // direct children.
                    NodeList commandList = processElement.getElementsByTagName("COMMAND");
                    for (int j = 0; j < commandList.getLength(); j++) {
                        Element commandElement = (Element) commandList.item(j);
                        if (commandElement.getAttribute("Name").equals(commandName)) {
                            NodeList existingParams = commandElement.getElementsByTagName("ADDITIONALPARAMS");
                            for (int k = 0; k < existingParams.getLength(); k++) {
                                Element existingParam = (Element) existingParams.item(k);
                                if (existingParam.getAttribute("ParamName").equals(paramName)) {
                                    LOGGER.log(Level.INFO, "ADDITIONALPARAMS with ParamName=" + paramName +
                                            " already exists in command " + commandName +
                                            " in process " + processName);
                                    return;
                                }
                            }

                            Element newParam = doc.createElement("ADDITIONALPARAMS");
                            newParam.setAttribute("ParamName", paramName);
                            newParam.setAttribute("ParamValue", paramValue);
                            commandElement.appendChild(newParam);
                            TransformerFactory transformerFactory = TransformerFactory.newInstance();
                            Transformer transformer = transformerFactory.newTransformer();
                            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                            DOMSource source = new DOMSource(doc);
                            // Output goes back to the same path, overwriting the parsed file.
                            StreamResult result = new StreamResult(processInfoFilePath);
                            transformer.transform(source, result);
                            LOGGER.log(Level.INFO, "Successfully added ADDITIONALPARAMS with ParamName=" + paramName +
                                    " to command " + commandName + " in process " + processName);
                            return;
                        }
                    }
                }
            }
            LOGGER.log(Level.WARNING, "Could not find process: " + processName + " or command: " + commandName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while adding ADDITIONALPARAMS to ProcessInfo.xml", e);
        }
    }
}
