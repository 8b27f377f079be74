/*
 * Adjusts the data-object diff that the persistence migration builds for each shipped XML data
 * file, before that diff is handed on. preInvoke is the entry point. It lower-cases the file name,
 * matches it against known names and runs the matching steps in a fixed order. Each step reads the
 * diff from the XmlChangeNotifyObject, drops or edits rows or actions, and stores it back with
 * setXMLDiffDO before the next step reads it again. Several steps also query the live database
 * through DataAccess, and two helpers delete or update database rows directly rather than in the
 * diff. Build details read once from product.conf in a static initializer are shared by every
 * call.
 */
package com.calvodex.o365.ppm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Overrides three listener hooks. preInvoke and skipXML finish by delegating to the superclass,
 * while getPreference answers on its own.
 */
public class O365DOXMLChangeListener extends DefaultDOXMLChangeListener {

    /**
     * Shared by every static helper. Each helper logs the diff it leaves behind, so this log shows
     * the diff after every step.
     */
    static Logger logger = Logger.getLogger("O365PPMLogger");

    /**
     * Holds product.build_number from product.conf. It stays null when the file is absent or the
     * value cannot be parsed, and it is only logged in preInvoke.
     */
    private static Integer oldBuildNumber = null;

    /**
     * Holds product.installation_exe_type. Only an equal-ignoring-case match with
     * AD360_ADMP_ACTIVATION_BUILD turns on the ADSProducts protection in preInvoke.
     */
    private static String buildType = null;

    static {
        // Runs once when the class loads, so both build fields are set before any preInvoke call
        // reads them.
        setOldBuildNumber();
    }

    public static void setOldBuildNumber() {
        // If the server.dir property is unset, string concatenation yields a path starting with
        // "null", the file is not found and both fields stay null.
        String productDir = System.getProperty("server.dir");
        String confFilePath = productDir + File.separator + "conf" + File.separator + "product.conf";
        File confFile = new File(confFilePath);
        Properties productDetails = new Properties();
        if (confFile.exists()) {
            FileInputStream productConf = null;
            try {
                productConf = new FileInputStream(confFile);
                productDetails.load(productConf);
                // parseInt runs before buildType is read. A missing or non-numeric build number
                // therefore throws before buildType is set, and the catch below leaves both fields
                // null.
                oldBuildNumber = Integer.parseInt(productDetails.getProperty("product.build_number"));
                buildType = productDetails.getProperty("product.installation_exe_type");
            } catch (Exception e) {
                // Every failure while reading the file is printed and swallowed, so class loading
                // never fails because of product.conf.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns whatever the superclass returns, after all edits for this file are stored in the
     * notify object. Most steps are picked by substring checks on the lower-cased file name, so a
     * step runs for any path containing that name.
     */
    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {

        logger.log(Level.INFO, "Old Build number  ::" + oldBuildNumber);
        logger.log(Level.INFO, "Build Type  ::" + buildType);

        // Runs before the diff is fetched below, so the local dataObjDiff is read after this step
        // has stored its result.
        handleDeletedRoles(xmlFileName, doXmlChangeNotifyObject);

        WritableDataObject dataObjDiff = (WritableDataObject) doXmlChangeNotifyObject.getXMLDiffDO();
        // Whatever file is processed, rows of ADSTechnicianDelegatedRoles are removed from the
        // diff with a null criteria, that is, with no row filter.
        if (dataObjDiff.containsTable("ADSTechnicianDelegatedRoles")) {
            dataObjDiff.deleteRows("ADSTechnicianDelegatedRoles", (Criteria) null);
        }


        // Runs only for the products file and only on the build type read at class load. Both
        // conditions must hold together with the table being present in the diff.
        if(xmlFileName.toLowerCase().contains("adproducts.xml") && dataObjDiff.containsTable("ADSProducts")
                && buildType != null && buildType.equalsIgnoreCase("AD360_ADMP_ACTIVATION_BUILD")) {
            // primary field prevent from updation
            logger.log(Level.INFO,"preInvoke alter called for ADSProducts table");
            DataObject existingValues = doXmlChangeNotifyObject.getExistingXMLDO();
            HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
            // The update list is keyed by table name. A null map or a missing entry means no
            // update is pending for ADSProducts, and the block is skipped.
            if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSProducts") != null) {
                ArrayList<ActionInfo> updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSProducts");
                for (ActionInfo info : updateActionInfo) {
                    Row currentRow = info.getValue();
                    Long productId = (Long) currentRow.get("PRODUCT_ID");
                    Criteria cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                    // Each updated PRODUCT_ID is expected to have a row in the existing XML data
                    // object, because existingRow is read without a null check.
                    Row existingRow = existingValues.getRow("ADSProducts", cri);
                    // Copies the installed IS_PRIMARY_PRODUCT and PRIORITY_ID back over the
                    // incoming values. The update then changes every other column but never these
                    // two. For example, an incoming PRIORITY_ID of 3 over an existing 1 is written
                    // back as 1.
                    currentRow.set("IS_PRIMARY_PRODUCT", existingRow.get("IS_PRIMARY_PRODUCT"));
                    currentRow.set("PRIORITY_ID",existingRow.get("PRIORITY_ID"));
                    logger.log(Level.INFO,"DOXMLChangeListener preInvoke udpated ADSProducts row : "+currentRow);
                    dataObjDiff.updateRow(currentRow);
                }
                doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
            }
        }

        // Every ADSContainerVsType row is dropped from the diff, so no pending change to that
        // table survives.
        if (dataObjDiff.containsTable("ADSContainerVsType")) {
            logger.log(Level.INFO, "Deleting ADSContainerVsType operations... ");
            dataObjDiff.deleteRows("ADSContainerVsType", (Criteria) null);
            doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
        }

        if (dataObjDiff.containsTable("ADSFeatures")) {
            logger.log(Level.INFO, "Disabling ES... ");

            // Only rows already present in the diff are touched. If the file carries no
            // ELASTICSEARCH or HIGH_AVAILABILITY row, nothing is forced for that feature.
            Row updateESRow = dataObjDiff.getRow("ADSFeatures", new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "ELASTICSEARCH", QueryConstants.EQUAL, false));
            if (updateESRow != null) {
                // The incoming ELASTICSEARCH flag is always forced to false and the
                // HIGH_AVAILABILITY flag below to true, whatever the XML says.
                updateESRow.set("IS_ENABLED", false);
                dataObjDiff.updateRow(updateESRow);
            }

            Row updateRow = dataObjDiff.getRow("ADSFeatures", new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "HIGH_AVAILABILITY", QueryConstants.EQUAL, false));
            if (updateRow != null) {
                updateRow.set("IS_ENABLED", true);
                dataObjDiff.updateRow(updateRow);
            }
            doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
        }

        if (xmlFileName.toLowerCase().contains("adssinglerowtable.xml") && dataObjDiff.containsTable("ADSCentralizedSettings")) {
            HashMap tableVsInsertActions = dataObjDiff.getActionsFor("insert");
            // Rows are removed only when the diff holds ADSCentralizedSettings inserts. Even then,
            // only rows whose SINGLE_CONSOLE equals the string "true" are dropped, and other rows
            // are kept.
            if (tableVsInsertActions != null && tableVsInsertActions.get("ADSCentralizedSettings") != null) {
                logger.log(Level.INFO, "removing ADSCentralizedSettings insertion... ");
                dataObjDiff.deleteRows("ADSCentralizedSettings", new Criteria(Column.getColumn("ADSCentralizedSettings", "SINGLE_CONSOLE"), "true", QueryConstants.EQUAL, false));
                doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
            }
        }

        // Has its own file-name check and only acts for adstechniciansettings.xml.
        handleRoleUpdation(xmlFileName, doXmlChangeNotifyObject);
        if (xmlFileName.toLowerCase().contains("adsrolevsactions.xml")) {
            // The two pattern strings are looked up in UVHValues to find the generated ROLE_ID and
            // ACTION_ID of the single pairing that may be removed.
            handleEnabledActions(xmlFileName, doXmlChangeNotifyObject, "ADSRoles:ROLE_ID:2", "ADSActions:ACTION_ID:MANAGE_LICENSES");
            // Runs after handleDeletedRoles and handleEnabledActions have edited the same file's
            // diff. It then filters delete actions whose ACTION_ID or ROLE_ID is still a String.
            handleForeignKeyDeletion(doXmlChangeNotifyObject, "ADSRoleVsActions", new String[]{"ACTION_ID", "ROLE_ID"});
        }

        if (xmlFileName.toLowerCase().contains("o365reportrestapis.xml")) {
            handleForeignKeyDeletion(doXmlChangeNotifyObject, "O365ReportRestAPIs", new String[]{"REPORT_ID"});
        }

        if (xmlFileName.toLowerCase().contains("o365reportsvsattributes.xml")) {
            handleForeignKeyDeletion(doXmlChangeNotifyObject, "O365ReportVsAttributes", new String[]{"REPORT_ID"});
        }

        if (xmlFileName.toLowerCase().contains("o365reportvstables.xml")) {
            handleForeignKeyDeletion(doXmlChangeNotifyObject, "O365ReportTableDetails", new String[]{"REPORT_ID"});
        }

        if (xmlFileName.toLowerCase().contains("o365tablecolumns_2.xml")) {
            handleForeignKeyDeletion(doXmlChangeNotifyObject, "O365ReportColumnDetails", new String[]{"REPORT_ID"});
        }

        if (xmlFileName.toLowerCase().contains("adsuitemplatetabgrouping.xml")) {
            handleForeignKeyDeletion(doXmlChangeNotifyObject, "ADSTemplateTabGroupComps", new String[]{"TEMPLATE_COMPONENT_ID"});
        }

        if (xmlFileName.toLowerCase().contains("o365reportvscmdlet.xml")) {
            handleForeignKeyDeletion(doXmlChangeNotifyObject, "O365ReportCmdletProperties", new String[]{"CMDLET_ID"});
        }

        if (xmlFileName.toLowerCase().contains("adsproductparams.xml")) {
            handleADSProductParams(doXmlChangeNotifyObject);
        }

        if (xmlFileName.toLowerCase().contains("adsserversettings.xml")) {
            handleServerSettings(doXmlChangeNotifyObject);
        }

        // Runs only when the diff has an AaaAuthorizedRole table. Once that holds, the diff is
        // stored back even if no insert was pending.
        if (xmlFileName.toLowerCase().contains("auth-policy.xml") && dataObjDiff.containsTable("AaaAuthorizedRole") ) {
            HashMap tableVsInsertActions = dataObjDiff.getActionsFor("insert");
            if (tableVsInsertActions != null && tableVsInsertActions.get("AaaAuthorizedRole") != null ) {
                ArrayList insertActionInfo = (ArrayList) tableVsInsertActions.get("AaaAuthorizedRole");
                if (insertActionInfo != null) {
                    Iterator itr = insertActionInfo.iterator();
                    while (itr.hasNext()) {
                        ActionInfo actionInfo = (ActionInfo) itr.next();
                        Row row = actionInfo.getValue();
                        // An ACCOUNT_ID held as a String rather than a numeric id marks the insert
                        // to drop. Such inserts are removed from the insert action list through
                        // the iterator, so the list can be edited while it is walked.
                        if (row.get("ACCOUNT_ID") instanceof String) {
                            logger.log(Level.INFO, "Deleting AaaAuthorizedRole " + row);
                            itr.remove();
                        }
                    }
                }
            }
            doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
        }

        // && binds tighter than ||, so this reads as (reports file and O365Reports present) or
        // (profiles file and O365ProfileDetails present).
        if (xmlFileName.toLowerCase().contains("o365reports.xml") && dataObjDiff.containsTable("O365Reports") 
        		|| xmlFileName.toLowerCase().contains("o365profiles.xml") && dataObjDiff.containsTable("O365ProfileDetails") ) {
            // prevent deprecation status and extended properties overriting
        	String tableName = "O365Reports";
        	String columnName = "REPORT_ID";
        	// The table and key default to the reports file and switch when the name contains
        	// o365profiles.xml. The key column is cast to Long below, so it must hold a Long.
        	if(xmlFileName.toLowerCase().contains("o365profiles.xml")) {
        		tableName = "O365ProfileDetails";
        		columnName = "PROFILE_ID";
        	}
            logger.log(Level.INFO,"preInvoke alter called for " + tableName);
            DataObject existingValues = doXmlChangeNotifyObject.getExistingXMLDO();
            HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
            if (tableVsUpdateActions != null && tableVsUpdateActions.get(tableName) != null) {
                ArrayList<ActionInfo> updateActionInfo = (ArrayList) tableVsUpdateActions.get(tableName);
                for (ActionInfo info : updateActionInfo) {
                    Row currentRow = info.getValue();
                    Long columnValue = (Long) currentRow.get(columnName);
                    // Matches the existing row only when its DEPRECATION_STATUS is 2 or 3. For
                    // example, if existing REPORT_ID 7 has status 3, the update keeps 3 and the
                    // old EXTENDED_PROPERTIES. If it has status 1, existingRow is null and the
                    // incoming values pass unchanged.
                    Criteria cri = new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL)
                    		.and(new Criteria(Column.getColumn(tableName, "DEPRECATION_STATUS"), 2, QueryConstants.EQUAL)
                    				.or(new Criteria(Column.getColumn(tableName, "DEPRECATION_STATUS"), 3, QueryConstants.EQUAL)));
                    Row existingRow = existingValues.getRow(tableName, cri);
                     if (existingRow != null) {
                    	  currentRow.set("DEPRECATION_STATUS", existingRow.get("DEPRECATION_STATUS"));
                          currentRow.set("EXTENDED_PROPERTIES", existingRow.get("EXTENDED_PROPERTIES"));
                    }
                    logger.log(Level.INFO, "DOXMLChangeListener preInvoke updated for Table : " + tableName +" Row  : " + currentRow);
                    // updateRow is called for every update action, changed or not, so the diff row
                    // always reflects currentRow.
                    dataObjDiff.updateRow(currentRow);
                }
                doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
            }
        }
        if (xmlFileName.toLowerCase().contains("adsactions.xml")) {
            // Deletes database rows that point at the ADSActions ids deleted by this diff, across
            // six referencing tables matched on ACTION_ID.
            deleteReferenceTableRows(doXmlChangeNotifyObject, "ADSActions", "ACTION_ID", new String[]{"O365ActionVsOperationParameterValues", "O365ActionVsTemplateCompDefaultValues", "ADSRoleVsActions", "O365ActionVsTemplateActions", "O365ActionVsTemplateTypes", "O365ActionsVsTasks"}, "ACTION_ID");
            // A second pass removes child ADSActions rows whose PARENT_ACTION_ID is one of the
            // deleted ids.
            deleteReferenceTableRows(doXmlChangeNotifyObject, "ADSActions", "ACTION_ID", new String[]{"ADSActions"}, "PARENT_ACTION_ID");
        }
        if(xmlFileName.toLowerCase().contains("adstemplatecomponentdetails.xml")) {
            checkAndUpdateParentTemplateCompId(doXmlChangeNotifyObject);
            deleteReferenceTableRows(doXmlChangeNotifyObject, "ADSTemplateCompDefinition", "UNIQUE_ID", new String[]{"ADSTemplateCompConstraints"}, "TRIGGER_COMPONENT_ID");
            deleteReferenceTableRows(doXmlChangeNotifyObject, "ADSTemplateCompDefinition", "UNIQUE_ID", new String[]{"ADSTemplateCompConstraints"}, "TARGET_COMPONENT_ID");
            deleteReferenceTableRows(doXmlChangeNotifyObject, "ADSTemplateCompDefinition", "UNIQUE_ID", new String[]{"ADSTemplateFieldValues", "ADSTemplateCompMapping", "ADSTemplateCompDefaultValues", "O365TemplateCompsVsReport", "O365ActionVsTemplateCompDefaultValues"}, "TEMPLATE_COMP_UNIQUE_ID");
            // Deletes ADSTemplateCompDefinition rows whose PARENT_ID is a deleted UNIQUE_ID, after
            // the referencing tables above have been cleared.
            deleteReferenceTableRows(doXmlChangeNotifyObject, "ADSTemplateCompDefinition", "UNIQUE_ID", new String[]{"ADSTemplateCompDefinition"}, "PARENT_ID");
        }
        return super.preInvoke(xmlFileName, doXmlChangeNotifyObject);
    }

    /**
     * Discards every pending update to ADSMailSettings once the database already holds a
     * mail-settings row with a non-null SERVER_NAME. Inserts and deletes for the table are left as
     * they are.
     */
    private static void handleServerSettings(XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {
        WritableDataObject dataObjDiff = (WritableDataObject) doXmlChangeNotifyObject.getXMLDiffDO();
        // The NOT_EQUAL null criteria selects rows that have a server name. An empty result means
        // no server is configured yet, and the XML updates are kept.
        DataObject obj = DataAccess.get("ADSMailSettings",new Criteria(Column.getColumn("ADSMailSettings","SERVER_NAME"),null,QueryConstants.NOT_EQUAL));
        if(!obj.isEmpty() && dataObjDiff.containsTable("ADSMailSettings")){
            HashMap tableVsUpdateActions =  dataObjDiff.getActionsFor("update");
            if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSMailSettings") != null) {
                ArrayList updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSMailSettings");
                if (updateActionInfo != null) {
                    Iterator itr = updateActionInfo.iterator();
                    while (itr.hasNext()) {
                        // next() must be called before each remove(), or the iterator throws.
                        // Together the two calls empty the whole update list.
                        itr.next();
                        itr.remove();
                    }
                }
            }
        }
        // The diff is stored back and logged on every call, even when nothing was removed.
        doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
        logger.log(Level.INFO, "handleServerSettings " + dataObjDiff);
    }

    /**
     * Makes two edits to ADSProductParams actions. It drops updates to DEFAULT_LOCALE, and it
     * drops inserts of O365_JRXML_PATH when such a row is already found in the database.
     */
    private static void handleADSProductParams(XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {
        WritableDataObject dataObjDiff = (WritableDataObject) doXmlChangeNotifyObject.getXMLDiffDO();
        if (dataObjDiff.containsTable("ADSProductParams")) {
            HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
            if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSProductParams") != null) {
                ArrayList updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSProductParams");
                if (updateActionInfo != null) {
                    Iterator itr = updateActionInfo.iterator();
                    while (itr.hasNext()) {
                        ActionInfo actionInfo = (ActionInfo) itr.next();
                        Row rowToUpdate = actionInfo.getValue();
                        String paramName = (String)rowToUpdate.get("PARAM_NAME");
                        // The constant is the receiver, so a row with a null PARAM_NAME does not
                        // throw here and is kept.
                        if("DEFAULT_LOCALE".equalsIgnoreCase(paramName)){
                            logger.log(Level.INFO, "Deleting ADSProductParams:" + rowToUpdate);
                            itr.remove();
                        }
                    }
                }
            }
            // The same variable is reused to hold the insert actions, so from here on it no longer
            // refers to updates.
            tableVsUpdateActions = dataObjDiff.getActionsFor("insert");
            if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSProductParams") != null) {
                ArrayList updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSProductParams");
                if (updateActionInfo != null) {
                    Iterator itr = updateActionInfo.iterator();
                    while (itr.hasNext()) {
                        ActionInfo actionInfo = (ActionInfo) itr.next();
                        Row rowToUpdate = actionInfo.getValue();
                        String paramName = (String)rowToUpdate.get("PARAM_NAME");
                        // Here the receiver is paramName, so each inserted row must carry a
                        // PARAM_NAME. The database lookup is made with the insert row itself, and
                        // any match drops the insert.
                        if(paramName.equalsIgnoreCase("O365_JRXML_PATH") && DataAccess.get("ADSProductParams",rowToUpdate).size("ADSProductParams") > 0) {
                            logger.log(Level.INFO, "Deleting ADSProductParams:" + rowToUpdate);
                            itr.remove();
                        }
                    }
                }
            }
        }
        doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
        logger.log(Level.INFO, "handleADSProductParams " + dataObjDiff);
    }

    /**
     * Walks the delete actions of one table. It removes each action in which any of the given
     * columns holds a String where a numeric id is expected, which the log message treats as a
     * reference already deleted.
     */
    private static void handleForeignKeyDeletion(XmlChangeNotifyObject doXmlChangeNotifyObject, String tableName, String[] columnsToCheck) throws Exception {
        WritableDataObject dataObjDiff = (WritableDataObject) doXmlChangeNotifyObject.getXMLDiffDO();
        HashMap tableVsDeleteActions = dataObjDiff.getActionsFor("delete");
        if (tableVsDeleteActions != null && tableVsDeleteActions.get(tableName) != null) {
            ArrayList deleteActionInfo = (ArrayList) tableVsDeleteActions.get(tableName);
            if (deleteActionInfo != null) {
                Iterator itr = deleteActionInfo.iterator();
                while (itr.hasNext()) {
                    ActionInfo actionInfo = (ActionInfo) itr.next();
                    Row rowToBeDeleted = actionInfo.getValue();
                    for (String columnName : columnsToCheck) {
                        if (rowToBeDeleted.get(columnName) instanceof String) {
                            logger.log(Level.INFO, "Removing row as its foreign key already deleted: " + rowToBeDeleted);
                            itr.remove();
                            // The break stops the column loop after the first match. Without it, a
                            // second matching column would call remove() twice on one element,
                            // which makes the iterator throw IllegalStateException.
                            break;
                        }
                    }
                }
            }
        }
        // Stores the diff back on every call, including when the table had no delete actions.
        doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
    }

    /**
     * Acts only on the role-to-menu and role-to-actions files and drops diff rows for roles that
     * are gone, or that the user changed. Rows for roles inserted by this same diff are never
     * dropped.
     */
    private static void handleDeletedRoles(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {
        if (xmlFileName.toLowerCase().contains("o365rolevslhsmenu.xml") || xmlFileName.toLowerCase().contains("adsrolevsactions.xml")) {

            // The menu file takes precedence. Any name that passed the check above without
            // o365rolevslhsmenu.xml is the role-to-actions file.
            String tableName = xmlFileName.toLowerCase().contains("o365rolevslhsmenu.xml") ? "O365RoleVsLHSMenu" : "ADSRoleVsActions";
            WritableDataObject dataObjDiff = (WritableDataObject) doXmlChangeNotifyObject.getXMLDiffDO();
            // Iterates over a clone so that deleteRow on the real diff inside the loop does not
            // disturb this iterator.
            Iterator it = ((DataObject) dataObjDiff.clone()).getRows(tableName);
            // Loads every ADSRoles row once, so each diff row is checked against memory instead of
            // a query per row.
            DataObject roles = DataAccess.get("ADSRoles", (Criteria) null);

            HashSet<String> newRoleIds = new HashSet<>();
            HashMap tableVsInsertActions = dataObjDiff.getActionsFor("insert");
            if (tableVsInsertActions != null && tableVsInsertActions.get("ADSRoles") != null) {
                ArrayList insertActionInfo = (ArrayList) tableVsInsertActions.get("ADSRoles");
                if (insertActionInfo != null) {
                    int insertListSize = insertActionInfo.size();
                    for (int itr = 0; itr < insertListSize; itr++) {
                        ActionInfo info = (ActionInfo) insertActionInfo.get(itr);
                        Row row = info.getValue();
                        // Ids are compared as strings, so a role id held as a Long in one place
                        // and as text in another still matches.
                        newRoleIds.add(row.get("ROLE_ID").toString());
                    }
                }
            }

            while (it.hasNext()) {
                Row row = (Row) it.next();
                String currentRoleId = row.get("ROLE_ID").toString();
                // Rows whose role is inserted by this diff are kept as they are. The checks below
                // apply only to roles that already existed or have been removed.
                if (!newRoleIds.contains(currentRoleId)) {
                    Row roleChanged = roles.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), row.get("ROLE_ID"), QueryConstants.EQUAL));
                    // Finds the role only if its MODIFIED_TIME is null. A null result for an
                    // existing role therefore means the role has a MODIFIED_TIME set.
                    Row userModifiedRole = roles.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "MODIFIED_TIME"), null, QueryConstants.EQUAL).and(Column.getColumn("ADSRoles", "ROLE_ID"), row.get("ROLE_ID"), QueryConstants.EQUAL));
                    // Example: for ROLE_ID 12, no ADSRoles row drops the row. A row with
                    // MODIFIED_TIME set also drops it, and a row with a null MODIFIED_TIME keeps
                    // it, apart from the menu check below.
                    if (roleChanged == null) {
                        logger.log(Level.INFO, "Row Deleted from diff {0}", row.toString());
                        dataObjDiff.deleteRow(row);
                    } else if (userModifiedRole == null) {
                        logger.log(Level.INFO, "Row Deleted from diff {0}", row.toString());
                        dataObjDiff.deleteRow(row);
                    } else {
                        // For an unchanged role, a menu row is dropped from the diff only when the
                        // database already holds the same ROLE_ID and MENU_ID pair. The
                        // role-to-actions file keeps the row.
                        if (xmlFileName.toLowerCase().contains("o365rolevslhsmenu.xml")) {
                            DataObject roleVsLhs = DataAccess.get("O365RoleVsLHSMenu", new Criteria(Column.getColumn("O365RoleVsLHSMenu", "ROLE_ID"), row.get("ROLE_ID"), QueryConstants.EQUAL).and(Column.getColumn("O365RoleVsLHSMenu", "MENU_ID"), row.get("MENU_ID"), QueryConstants.EQUAL));
                            if (roleVsLhs != null && !roleVsLhs.isEmpty()) {
                                logger.log(Level.INFO, "Row Deleted from diff {0}", row.toString());
                                dataObjDiff.deleteRow(row);
                            }
                        }
                    }
                }

            }
            doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
        }
    }

    /**
     * For the technician settings file, this keeps an ADSRoles update only when the role still
     * exists in the database and its MODIFIED_TIME is null. Every other ADSRoles update action is
     * removed.
     */
    private static void handleRoleUpdation(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {
        if (xmlFileName.toLowerCase().contains("adstechniciansettings.xml")) {
            WritableDataObject dataObjDiff = (WritableDataObject) doXmlChangeNotifyObject.getXMLDiffDO();
            if (dataObjDiff.containsTable("ADSRoles")) {
                // Reads all roles once so that each update action is checked against memory.
                DataObject originalRoles = DataAccess.get("ADSRoles", (Criteria) null);
                HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
                if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSRoles") != null) {

                    ArrayList updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSRoles");
                    if (updateActionInfo != null) {
                        Iterator itr = updateActionInfo.iterator();
                        while (itr.hasNext()) {
                            ActionInfo actionInfo = (ActionInfo) itr.next();
                            Row rowToUpdate = actionInfo.getValue();
                            Object roleId = rowToUpdate.get("ROLE_ID");
                            Row originalRow = originalRoles.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
                            // The role has been deleted from the database, so the update for it is
                            // discarded.
                            if (originalRow == null) {
                                logger.log(Level.INFO, "Deleting ADSRoles operation due to role deletion: " + rowToUpdate);
                                itr.remove();
                            } else if (originalRow.get("MODIFIED_TIME") != null) {
                                logger.log(Level.INFO, "Deleting ADSRoles operation due to role updation: " + rowToUpdate);
                                itr.remove();
                            }
                        }
                    }
                }
            }
            logger.log(Level.INFO, "handleRoleUpdation final XMLDiffDO: " + dataObjDiff);
            doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
        }
    }

    /**
     * Returns true for four fixed paths so they are skipped. Everything else is decided by the
     * superclass. The check is a case-sensitive substring match using forward slashes.
     */
    public boolean skipXML(String fileToBeUpdated) throws Exception {
        if (fileToBeUpdated.contains("delegation/O365TechnicianSettings.xml") || fileToBeUpdated.contains("adsf/ADSSecretKeys.xml") || fileToBeUpdated.contains("adsf/ADSProductInfo.xml") || fileToBeUpdated.contains("Authentication/auth-conf.xml")) {
            return true;
        }
        return super.skipXML(fileToBeUpdated);
    }

    /**
     * Removes one ROLE_ID and ACTION_ID pairing from the role-to-actions diff. The ids are
     * resolved from the two UVHValues patterns passed in, and the row is removed when the diff
     * holds that pairing and the database query returns a data object.
     */
    private static void handleEnabledActions(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject, String rolePattern, String actionPattern) throws Exception {
        if (xmlFileName.toLowerCase().contains("adsrolevsactions.xml")) {
            WritableDataObject dataObjDiff = (WritableDataObject) doXmlChangeNotifyObject.getXMLDiffDO();
            String tableName = "ADSRoleVsActions";

            SelectQuery query = new SelectQueryImpl(Table.getTable("UVHValues"));
            query.addSelectColumn(Column.getColumn("UVHValues", "UVHID"));
            query.addSelectColumn(Column.getColumn("UVHValues", "PATTERN"));
            query.addSelectColumn(Column.getColumn("UVHValues", "GENVALUES"));

            Criteria c = new Criteria(Column.getColumn("UVHValues", "PATTERN"), rolePattern, QueryConstants.EQUAL);
            Criteria c1 = new Criteria(Column.getColumn("UVHValues", "PATTERN"), actionPattern, QueryConstants.EQUAL);
            // One query fetches both patterns. Each pattern's own criteria is kept, so its row can
            // be picked out of the result afterwards.
            Criteria c2 = c.or(c1);
            query.setCriteria(c2);

            DataObject uvhDObj = DataAccess.get(query);
            // The lookup goes on only when exactly two rows come back, one per pattern. If either
            // pattern is missing, or a pattern has duplicates, the diff is left alone.
            if (uvhDObj.size("UVHValues") == 2) {
                logger.log(Level.INFO, "handleEnabledActions: Patterns available in uvhvalues");

                // GENVALUES is read as the generated numeric id for each pattern and is cast to
                // Long.
                Long roleId = (Long) uvhDObj.getRow("UVHValues", c).get("GENVALUES");
                Long actionId = (Long) uvhDObj.getRow("UVHValues", c1).get("GENVALUES");

                // The variables c and c1 are rebuilt here to match on ADSRoleVsActions columns
                // instead of UVHValues.
                c = new Criteria(Column.getColumn(tableName, "ROLE_ID"), roleId, QueryConstants.EQUAL);
                c1 = new Criteria(Column.getColumn(tableName, "ACTION_ID"), actionId, QueryConstants.EQUAL);
                c = c.and(c1);

                // The row is looked up in a clone of the diff, and the same criteria is then run
                // against the database.
                Row xmlRow = ((DataObject) dataObjDiff.clone()).getRow(tableName, c);
                // uvhDObj is reused here to hold the ADSRoleVsActions rows from the database.
                uvhDObj = DataAccess.get(tableName, c);
                logger.log(Level.INFO, "handleEnabledActions final xmlRow: " + xmlRow);
                logger.log(Level.INFO, "handleEnabledActions final uvhDObj: " + uvhDObj);
                logger.log(Level.INFO, "handleEnabledActions final dataObjDiff: " + dataObjDiff);
                if (uvhDObj != null && xmlRow != null) {
                    dataObjDiff.deleteRow(xmlRow);
                    logger.log(Level.INFO, "Row Deleted : " + xmlRow);
                }
            }
            logger.log(Level.INFO, "handleEnabledActions final XMLDiffDO: " + dataObjDiff);
            doXmlChangeNotifyObject.setXMLDiffDO(dataObjDiff);
        }
    }

    /**
     * Reads the ids of the tableName rows deleted by the diff. It then deletes, directly in the
     * database, every row of each reference table whose reference column holds one of those ids.
     * The diff itself is only read and never stored back here.
     */
    private static void deleteReferenceTableRows(XmlChangeNotifyObject doXmlChangeNotifyObject, String tableName, String columnName, String[] refrenceTables, String refernceColumn) throws Exception {
        WritableDataObject dataDiff = (WritableDataObject) doXmlChangeNotifyObject.getXMLDiffDO();
        if (dataDiff.containsTable(tableName)) {
            HashMap tableVsDeleteActions = dataDiff.getActionsFor("delete");
            if (tableVsDeleteActions != null && tableVsDeleteActions.get(tableName) != null) {
                ArrayList<ActionInfo> deleteActionInfo = (ArrayList) tableVsDeleteActions.get(tableName);

                ArrayList<Long> deletedIds = new ArrayList<>();
                for (ActionInfo info : deleteActionInfo) {
                    Row currentRow = info.getValue();
                    // The id column is cast to Long, so the deleted rows must hold numeric ids in
                    // columnName.
                    Long columnValue = (Long) currentRow.get(columnName);
                    deletedIds.add(columnValue);
                }
                for (String table : refrenceTables) {
                    logger.log(Level.INFO, "deleteReferenceTableRows -> TableName:" + table + " Deleted Rows Unique Ids " + deletedIds);
                    // Example: deleted ACTION_ID values 40 and 41 become an IN criteria on each
                    // table's reference column, and the deletion runs once per reference table.
                    DataAccess.delete(table, new Criteria(Column.getColumn(table, refernceColumn), deletedIds.toArray(), QueryConstants.IN));
                }
            }
        }
    }

    /**
     * Resolves six child component patterns and two parent patterns to generated UNIQUE_ID values
     * through UVHValues. It then sets PARENT_ID to null in the database for those child rows whose
     * parent is deleted in this diff.
     */
    private static void checkAndUpdateParentTemplateCompId(XmlChangeNotifyObject doXMLChangeNotifyObject) throws Exception {
        String tableName = "ADSTemplateCompDefinition";
        ArrayList<Long> uniquePatternsIds = new ArrayList<>();
        ArrayList<Long> uniqueParentPatternIds = new ArrayList<>();
        ArrayList<Long> uniqueParentIdsMarkedForDeletion = new ArrayList<>();

        ArrayList<String> uniquePatterns = new ArrayList<>();
        uniquePatterns.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_10");
        uniquePatterns.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_11");
        uniquePatterns.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_12");
        uniquePatterns.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_13");
        uniquePatterns.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_14");
        uniquePatterns.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_15");

        ArrayList<String> uniqueParentPatterns = new ArrayList<>();
        uniqueParentPatterns.add("ADSTemplateCompDefinition:UNIQUE_ID:AUTH_METHODS");
        uniqueParentPatterns.add("ADSTemplateCompDefinition:UNIQUE_ID:AUTH_METHODS_WRAPPED");

        SelectQuery query = new SelectQueryImpl(Table.getTable("UVHValues"));
        query.addSelectColumn(Column.getColumn("UVHValues", "UVHID"));
        query.addSelectColumn(Column.getColumn("UVHValues", "PATTERN"));
        query.addSelectColumn(Column.getColumn("UVHValues", "GENVALUES"));
        // A single IN query covers both pattern lists. Each returned row is then sorted into the
        // child or parent list by which list contains its PATTERN.
        Criteria c = new Criteria(Column.getColumn("UVHValues", "PATTERN"), uniquePatterns.toArray(), QueryConstants.IN);
        c = c.or(new Criteria(Column.getColumn("UVHValues", "PATTERN"), uniqueParentPatterns.toArray(), QueryConstants.IN));
        query.setCriteria(c);
        DataObject uvhDO = DataAccess.get(query);
        if(!uvhDO.isEmpty()) {
            Iterator<Row> uvhRows = uvhDO.getRows("UVHValues");
            while(uvhRows.hasNext()) {
                Row uvhRow = uvhRows.next();
                String pattern = (String) uvhRow.get("PATTERN");
                Long genValue = (Long) uvhRow.get("GENVALUES");
                if(uniquePatterns.contains(pattern)) {
                    uniquePatternsIds.add(genValue);
                } else if (uniqueParentPatterns.contains(pattern)) {
                    uniqueParentPatternIds.add(genValue);
                }
            }
        }
        logger.log(Level.INFO,"checkAndUpdateParentTemplateCompId -> uniquePatternsIds: " + uniquePatternsIds + " uniqueParentPatternIds: " + uniqueParentPatternIds);
        // Both lists must be non-empty. If no child or no parent pattern is registered, nothing is
        // read from the diff and nothing is updated.
        if(!uniquePatternsIds.isEmpty() && !uniqueParentPatternIds.isEmpty()) {
            WritableDataObject dataDiff = (WritableDataObject) doXMLChangeNotifyObject.getXMLDiffDO();
            if (dataDiff.containsTable(tableName)) {
                HashMap tableVsDeleteActions = dataDiff.getActionsFor("delete");
                if (tableVsDeleteActions != null && tableVsDeleteActions.get(tableName) != null) {
                    ArrayList<ActionInfo> deleteActionInfo = (ArrayList) tableVsDeleteActions.get(tableName);
                    for (ActionInfo info : deleteActionInfo) {
                        Row currentRow = info.getValue();
                        Long uniqueId = (Long) currentRow.get("UNIQUE_ID");
                        // Only deleted rows whose UNIQUE_ID is one of the two parent ids are
                        // collected. Other deletions in the diff are ignored here.
                        if (uniqueParentPatternIds.contains(uniqueId)) {
                            uniqueParentIdsMarkedForDeletion.add(uniqueId);
                        }
                    }
                }
                logger.log(Level.INFO,"checkAndUpdateParentTemplateCompId -> uniqueParentIdsMarkedForDeletion: " + uniqueParentIdsMarkedForDeletion);
                //Removing Parent dependency in Template Component Definition
                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                updateQuery.setUpdateColumn("PARENT_ID", null);
                // The update requires both conditions. Example: parent AUTH_METHODS resolves to
                // 501 and is being deleted, and MFA_SETTINGS_10 resolves to 610 with PARENT_ID
                // 501. Row 610 then gets a null PARENT_ID, while other children of 501 keep
                // theirs.
                Criteria updateCrit = new Criteria(Column.getColumn(tableName, "PARENT_ID"), uniqueParentIdsMarkedForDeletion.toArray(),QueryConstants.IN);
                updateCrit = updateCrit.and(new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), uniquePatternsIds.toArray(),QueryConstants.IN));
                updateQuery.setCriteria(updateCrit);
                DataAccess.update(updateQuery);
                logger.log(Level.INFO,"checkAndUpdateParentTemplateCompId -> Updated PARENT_ID to null");
            }
        }
    }

    /**
     * Returns 1 for every preference name. The argument is not read.
     */
    public int getPreference(String preference) {
        return 1;
    }
}
