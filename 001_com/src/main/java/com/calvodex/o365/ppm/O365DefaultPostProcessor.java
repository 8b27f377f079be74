/*
 * Runs the product's own steps around a patch install and revert, on top of the persistence
 * framework's DefaultPostProcessor. installPatch moves MSP resources first. Unless the
 * HA_SKIP_DB_CHANGES system property is true, it then lets the base class install and follows with
 * database migrations, file rewrites, and the product.conf and version-history updates. Both
 * migration groups are gated on the build number read before the update, so each block runs only
 * for installs below its threshold. On a node with that flag set, only the MSP copy runs during
 * install, and only the file part of postRevert runs on revert. Most steps catch and log their own
 * exceptions, so one failed migration does not stop the others.
 */
package com.calvodex.o365.ppm;

import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class O365DefaultPostProcessor extends DefaultPostProcessor {

	/**
	 * Named logger for the patch steps. Several DB migrations below log to CommonConstants.logger
	 * instead, so their messages are not under this name.
	 */
	protected static final Logger LOGGER = Logger.getLogger("O365PPMLogger");

	/**
	 * The skip check runs in the constructor, so the DDL flag is already forced before any method
	 * of this instance is called.
	 */
	public O365DefaultPostProcessor() {
		LOGGER.log(Level.INFO, "Default Post Processor: server.home " + System.getProperty("server.dir"));
		if (Boolean.parseBoolean(System.getProperty("HA_SKIP_DB_CHANGES"))) {
			LOGGER.log(Level.INFO, "Going to stop mickey DDL changes, in current server.");
			stopMickeyDBOperations();
		}
	}

	/**
	 * Initializes the update database, then uses reflection to set UpdateManagerUtil's private
	 * isMickeyInitialized flag to true. The null target in field.set works only because the field
	 * is static. Any failure, such as a NoSuchFieldException, is only printed, and construction
	 * goes on.
	 */
	private void stopMickeyDBOperations() {
		try {
			LOGGER.log(Level.INFO, "Stopping mickey DDL Changes");
			UpdateManagerUtil.initializeDB();
			Field field = UpdateManagerUtil.class.getDeclaredField("isMickeyInitialized");
			field.setAccessible(true);
			field.set(null, true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
      // When HA_SKIP_DB_CHANGES is true, this reports success without calling the base method, so
      // no metadata DD changes are applied on this node. Otherwise the base result is returned
      // unchanged.
      LOGGER.log(Level.INFO, "Executing O365DefaultPostProcessor initMickeyAndApplyMedataDDChanges");
      if (Boolean.parseBoolean(System.getProperty("HA_SKIP_DB_CHANGES"))) {
      LOGGER.log(Level.INFO, "HA skip check passed :: skipping DD changes");
       return true;
     }
      return super.initMickeyAndApplyMedataDDChanges();
    }
	
	
	@Override
	public int getTransactionTimeoutInSeconds() {
		int defaultTimeout = 2400; // 40 minutes
		try {
			Properties patchProperties = PPMUtil.getPatchProperties();
			String transactionTimeOut = patchProperties.getProperty("patch.do_xml_transaction_timeout");
			if (transactionTimeOut != null) {
				LOGGER.log(Level.INFO,"DO-XML changes transaction time out changed to :: " + transactionTimeOut);
				// Example: 3600 returns 3600, while 1200 or 2400 keeps 2400 because the test is
				// strictly greater. A value such as "abc" throws NumberFormatException here, the
				// catch logs it, and 2400 is returned.
				int customTimeout = Integer.parseInt(transactionTimeOut);
				if(customTimeout>defaultTimeout) //only a larger custom value overrides the default
					defaultTimeout = customTimeout;
				else
					LOGGER.log(Level.INFO,"DO-XML changes transaction custom time out value "
						+ customTimeout + " is less than default time out value " + defaultTimeout
						+". So, setting default time out value");
			}
		} catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception while loading patch conf",e);
		}
		return defaultTimeout;
	}
	
	@Override
	public void installPatch(Properties properties) throws Exception {
		// The step marker moves from 16 to 32 only after super.installPatch returns, so the
		// property still holds 16 if the base install throws.
		System.setProperty("UPDATE_STEP", String.valueOf(16L)); //No I18N
		LOGGER.log(Level.INFO, "O365 Post Processor started");
		// Runs before the HA check, so MSP resources are moved on every node, including one that
		// skips DB changes.
		copyMSPResources();
		// On a node with HA_SKIP_DB_CHANGES set, the base install and every post-install step are
		// skipped. Only the MSP copy above and this status update happen.
		if(Boolean.parseBoolean(System.getProperty("HA_SKIP_DB_CHANGES"))) {
			LOGGER.log(Level.INFO, "High Availability Setup detected :: Server type : " + HAHandler.getHAServerType());
			LOGGER.log(Level.INFO, "Can not make DB change so Skipping all default postprocessor actions");
			UpdateManagerUtil.updateStatus(7); //No I18N
			return;
		}
		// An exception from the base install propagates as it is, before UPDATE_STEP becomes 32
		// and outside the try block, so it is neither wrapped nor logged here.
		super.installPatch(properties);
		System.setProperty("UPDATE_STEP", String.valueOf(32L)); //No I18N
		try {
			if(!Boolean.parseBoolean(System.getProperty("HA_SKIP_DB_CHANGES")))
			{
				// Order inside the try: the DB build number and DB migrations first, then file
				// changes, then the common changes, which include product.conf and version
				// history.
				PPMUtil.updateBuildNumberInDB();
				postInstallDBChanges();
			}
			postInstallFileChanges(properties);
			postInstallCommonChanges(properties);
			// When PPMUtil.isFutureFailurePPM() is true, the install is failed on purpose after
			// all changes have run. The message names the new build minus one; for example, new
			// build 4811 gives 4810.
			if (PPMUtil.isFutureFailurePPM()) {
				throw new Exception("PPM failure triggered for Sanity Testing. Build will be reverted to " + (Integer.parseInt(PPMUtil.getNewbuildNumber()) - 1)); //No I18N
			}
		} catch (Exception e){
			// Only exceptions that escape the steps' own catches reach here. They are logged and
			// rethrown wrapped in a new Exception, so installPatch itself fails.
			LOGGER.log(Level.SEVERE, "Exception in postInstall Changes",e);
			throw new Exception(e);
		}
	}

	private void deleteOldPatchFolders(String currentPatchFolderName){
		// Keeps only the current patch entry under <home>/Patch. The prefix is the text before the
		// first '-' of currentPatchFolderName, and an entry is deleted when its name contains that
		// prefix but not the full current name. Example: with current "SP-4811", the prefix is
		// "SP", so "SP-4810" is deleted and "SP-4811" is kept. A null name throws at the split,
		// and the outer catch logs it.
		try {
			LOGGER.log(Level.INFO, "deleteOldPatchFolders() -> Going to delete old folders under Patch directory");
			String patchFolder = PPMUtil.getProductHome() + File.separator + "Patch";   // No I18N
			File patch = new File(patchFolder);
			if (patch.exists()) {
				String[] patchFolderNameSplit = currentPatchFolderName.split("-");  // No I18N
				File[] directories = patch.listFiles((dir,name) -> {
						if(name.contains(patchFolderNameSplit[0]) && !name.contains(currentPatchFolderName)) // No I18N
							return true;
						return false;
				});
				// Each deletion has its own catch, so one failing entry does not stop the rest.
				for (File dir : directories) {
					LOGGER.log(Level.INFO, "deleteOldPatchFolders() -> Deleting folder " + dir.getAbsolutePath());
					try {
						FileUtils.deleteDirectory(dir);
					} catch(Exception e) {
						LOGGER.log(Level.INFO, "Error in deleteOldPatchFolders() deleting folders", e);
					}
				}

				// A second pass removes every entry whose name contains ".ppm", whatever its
				// prefix, including one for the current patch.
				File[] ppmFiles = patch.listFiles((dir, name) -> {
					if(name.contains(".ppm")) // No I18N
						return true;
					return false;
				});
				for (File ppmFile : ppmFiles) {
					LOGGER.log(Level.INFO, "deleteOldPatchFolders() -> Deleting file " + ppmFile.getAbsolutePath());
					try {
						FileUtils.deleteQuietly(ppmFile);
					} catch(Exception e) {
						LOGGER.log(Level.INFO, "Error in deleteOldPatchFolders() deleting ppm files", e);
					}
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Error occurred in deleteLibFolderFromPatch() ", e);
		}
	}

	private void postInstallFileChanges(Properties properties) {
		// The locale and patch-folder steps run on every install. The block below runs only when
		// the build reported here is under 4811; for example, 4810 runs it and 4811 does not.
		int oldBuildNumber = Integer.parseInt(CommonUtil.getBuildNumber());
		updateBuildLocaleSpecificFiles();
		// The patchversion install property names the Patch entry to keep.
		deleteOldPatchFolders(properties.getProperty("patchversion"));
		if (oldBuildNumber < 4811) {
			PPMUtil.addAdditionalParamsToProcessInfo("StartConsole", "startAsConsole", "ProductName", "O365");
			// A failed JRE upgrade is only logged, so the process-info change above stays and the
			// install goes on.
			try {
				Properties jreProps = new Properties();
				jreProps.put("expected_version", "1.8.0_472");
				PPMUtil.upgradeJRE(jreProps);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception in postInstallFileChanges() while migrating jre", e);
			}
		}
	}

	private void postInstallDBChanges() {
		// Each block is a separate if on the pre-update build, so an older install runs every
		// later block too. Example: from 4804, the 4805, 4806, 4809, 4810 and 4811 blocks run in
		// that order, and the 4802 block is skipped.
		int oldBuildNumber = Integer.parseInt(CommonUtil.getBuildNumber());
		
		if (oldBuildNumber < 4802) {
			// updateTenantGUIDs and the rebranding catch their own errors, so a failure there does
			// not stop the report updates that follow in this block.
			updateTenantGUIDs();
			handleYammerRebranding();
			PPMUtil.updateReportTableProperty(new String[] {"USER_AUTH_DETAILS","MFA_ENABLED_USERS","MFA_DISABLED_USERS"},"OBJECT_TYPE_DETAILS","USER_MFA_DETAILS");
            PPMUtil.updateReportTableProperty(new String[] {"USER_AUTH_DETAILS","MFA_ENABLED_USERS","MFA_DISABLED_USERS"},"PROXY_REPORT_NAME","O365_USER_MFA_STATUS_PROXY_REPORT");
			PPMUtil.hideReportColumnsForSavedReport(new String[] {"EMPTY_GROUPS"},new String[]{"GROUP_COUNT","GUEST_COUNT","MEMBERS_COUNT","USER_COUNT"},new String[]{"O365Groups"});
            createSensitiveLabelColumnForSplitTables();
			grantPrivilegeForDBUser();
			// The keys are String arrays, which compare by identity, so each put on this map adds
			// a separate entry even for equal contents.
			HashMap<String[], String[]> reportVsColumnsForHiddenFilter = new HashMap<>();
			reportVsColumnsForHiddenFilter.put(new String[]{"DISTRIBUTION_MAIL_STATISTICS"}, new String[]{"RECIPIENT_TYPE"});
			PPMUtil.addOrUpdateSavedReportHiddenFilters(reportVsColumnsForHiddenFilter);
			String deprecatedReportList[] = {"UNDELIVERED_MAIL_ADDRESS", "UNDELIVERED_SIZE",
					"MAIL_BY_CONNECTOR"};
			PPMUtil.updateDeprecatedReportsAndGraphs(deprecatedReportList);
			HashMap<String, String> reportVsColumns = new HashMap<>();
			reportVsColumns.put("MAIL_RECEIVED_BY_SHARED_MAILBOX", "SENDER");
			PPMUtil.addOrUpdateUIComponentForSavedReports(reportVsColumns, "UPN_GROUP_FILTER");
		}

		if(oldBuildNumber < 4805) {
			PPMUtil.hideReportColumnsForSavedReport(new String[] {"MAILBOX_FORWARD_TO"},new String[]{"FORWARD_BASED_ON_INBOX_RULES"},new String[]{"O365MailboxProperties"});
			PPMUtil.removeSavedReportHiddenFilter("MAILBOX_FORWARD_TO_F3");
			PPMUtil.hideReportColumnsForSavedReport(new String[] {"SOFT_DELETED_MAILBOXES"},new String[]{"IN_PLACE_HOLDS"},new String[]{"O365SoftDeletedMailboxes"});
			migrateSKUAssignedAttribute();
			migrateGroupFilterComponentName();
			PPMUtil.addReportColumnForSavedReport("TRANSPORT_RULES", new String[] {"O365ReportColumnDetails:COLUMN_ID:17660"}, false);
		}
		if (oldBuildNumber < 4806) {
			String updateReports[] = new String[] { "ALL_USERS", "O365_ALL_USERS_PROXY_REPORT", "LOCKED_OUT_USERS",
					"UNLICENSED_USERS", "LICENSED_USERS", "PASSWORD_SETTINGS", "PASSWORD_CHANGE_DETAILS",
					"SYNCED_USERS", "CLOUD_USERS", "PASSWORD_NEVER_EXPIRES", "PASSWORD_SOON_EXPIRES",
					"PASSWORD_EXPIRED", "RECENTLY_CREATED_USER", "PWD_CHANGED", "PWD_UNCHANGED",
					"USER_DUPLPICATE_ATTRIBUTE", "USER_EMPTY_ATTRIBUTE", "PASSWORD_EXPIRY_USERS",
					"USER_LICENSE_DETAILS", "USERS_DIR_SYNC_PROVISIONING_ERRORS", "GUEST_USERS", "UNLOCKED_USERS",
					"USER_DATA_SOURCE",
					"LICENSED_USERS_DATA_SOURCE" };
			PPMUtil.removeDeltaEntriesForReports(new String[]{"O365_ALL_USERS_PROXY_REPORT"});
			PPMUtil.addOrUpdateSavedReportColumns(updateReports, new String[] { "EMAIL" });
			// Maps the old CSV header ObjectId to Identity in the header file of the
			// ADD_REMOVE_SECURITY_GRP_MEMBERS automation task.
			JSONObject replaceHeaders = new JSONObject();
			replaceHeaders.put("ObjectId","Identity");
			PPMUtil.updateAutomationTaskCSVHeaderFile("ADD_REMOVE_SECURITY_GRP_MEMBERS",replaceHeaders);

		}

		if (oldBuildNumber < 4809) {
			PPMUtil.addOrUpdateSavedReportColumns(new String[]{"SWEEP_RULES"},new String[] {"COLUMN_INDEX"});

		}

		if (oldBuildNumber < 4810) {
			// Arguments are child1, child2, child3, parent, child4, so the fourth string is the
			// parent. Here MFA_SETTINGS_AUTH_METHODS is granted to every role holding any of the
			// three call-enforcement actions.
			updateMFARoleVsAction("ADSActions:ACTION_ID:MFA_SETTINGS_ENFORCE_CALL_MOB_NUM",
					"ADSActions:ACTION_ID:MFA_SETTINGS_ENFORCE_CALL_OFFICE_NUM",
					"ADSActions:ACTION_ID:MFA_SETTINGS_ENFORCE_CALL_ALTERNATE_MOB_NUM",
					"ADSActions:ACTION_ID:MFA_SETTINGS_AUTH_METHODS", null);

			updateMFARoleVsAction("ADSActions:ACTION_ID:USER_CREATION_MFA_SETTINGS_ENFORCE_CALL_MOB_NUM",
					"ADSActions:ACTION_ID:USER_CREATION_MFA_SETTINGS_ENFORCE_CALL_OFFICE_NUM",
					"ADSActions:ACTION_ID:USER_CREATION_MFA_SETTINGS_ENFORCE_CALL_ALTERNATE_MOB_NUM",
					"ADSActions:ACTION_ID:USER_CREATION_MFA_SETTINGS_AUTH_METHODS", null);

			// Here the fifth argument is not null, so MFA_SETTINGS_RESET is a fourth child, and
			// MFA_SETTINGS_STATUS is the parent that is granted.
			updateMFARoleVsAction("ADSActions:ACTION_ID:MFA_SETTINGS_ENFORCE", "ADSActions:ACTION_ID:MFA_SETTINGS_ENABLE",
					"ADSActions:ACTION_ID:MFA_SETTINGS_DISABLE", "ADSActions:ACTION_ID:MFA_SETTINGS_STATUS",
					"ADSActions:ACTION_ID:MFA_SETTINGS_RESET");

			updateMFARoleVsAction("ADSActions:ACTION_ID:USER_CREATION_MFA_SETTINGS_ENFORCE",
					"ADSActions:ACTION_ID:USER_CREATION_MFA_SETTINGS_ENABLE",
					"ADSActions:ACTION_ID:USER_CREATION_MFA_SETTINGS_DISABLE",
					"ADSActions:ACTION_ID:USER_CREATION_MFA_SETTINGS_STATUS", null);

			// Runs after the role grants in this block. It copies the old template field values
			// onto the new check-box components.
			updateMFATemplateFieldValues();
		}

		if (oldBuildNumber < 4811) {
			PPMUtil.addReportUIComponent(new String[] { "QUARANTINE_MESSAGES" }, "DB_TIME_PERIOD",
					"o365.reports.ui_component.period", "o365.reports.ui_component.suffix_days", "DB_TIME_PERIOD",
					"RECIEVED_TIME", 30L, 4L);
			PPMUtil.addReportUIComponent(new String[] { "ROOM_BOOKING" }, "INDIRECT_PERIOD",
					"o365.reports.ui_component.prefix_created_within_last",
					"o365.reports.ui_component.suffix_days", "TIME_PERIOD", null, 30L, 5L);
			PPMUtil.addOrUpdateSavedReportColumns(new String[] { "ROOM_BOOKING_USAGE" }, new String[] { "DELETED" });
			HashMap<String[], String[]> reportNamesVsColumns = new HashMap<>();
			String[] reportName = { "ROOM_BOOKING_USAGE" };
			String[] columnUpdate = { "DELETED" };
			reportNamesVsColumns.put(reportName, columnUpdate);
			PPMUtil.addOrUpdateSavedReportHiddenFilters(reportNamesVsColumns);
			PPMUtil.hideReportColumnsForSavedReport(new String[] { "ROOM_BOOKING_USAGE", "ROOM_BOOKING" },
					new String[] { "RECIPIENT_TYPE_DETAILS" }, new String[] { "O365Users", "O365Mailboxes" });
			String updateReports[] = new String[] { "O365_USERS_LOGON_REPORT", "INACTIVE_USERS_REPORT" };
			PPMUtil.addOrUpdateSavedReportColumns(updateReports,
					new String[] { "DAYS_SINCE_LAST_INTERACTIVE_LOGON", "DAYS_SINCE_LAST_NON_INTERACTIVE_LOGON",
							"DAYS_SINCE_LAST_LOGON", "WHEN_CREATED" });
            PPMUtil.addOrUpdateSavedReportColumns(new String[]{"LICENSE_DETAILS"},new String[]{"NEXT_LIFECYCLE_DATE"});
		}
	}

	private void updateMFATemplateFieldValues() {
		// Copies each stored value of the six old MFA_SETTINGS components onto its new check-box
		// component, as a new row with the same FIELD_VALUE_MAP_ID and VALUE "true". Components
		// 10, 11 and 12 map to the mobile, office and alternative check boxes, and 13, 14 and 15
		// map to their _WRAPPED forms. Source rows are neither changed nor deleted.
		try {
			List<String> pattern = new ArrayList<>();
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_10");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_11");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_12");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_OFFICE_CHECK_BOX");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_ALTERNATIVE_CHECK_BOX");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_MOBILE_CHECK_BOX");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_13");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_14");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_15");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_MOBILE_CHECK_BOX_WRAPPED");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_OFFICE_CHECK_BOX_WRAPPED");
			pattern.add("ADSTemplateCompDefinition:UNIQUE_ID:MFA_ALTERNATIVE_CHECK_BOX_WRAPPED");
			// Resolves all twelve pattern strings to ids in one call. The resulting map is then
			// read using the same strings as keys.
			HashMap<String, Long> uvhValue = PPMUtil.getUVHValues(pattern.toArray(new String[0]));

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTemplateFieldValues"));
			Criteria c1 = new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"),
					uvhValue.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_10"), QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"),
					uvhValue.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_11"), QueryConstants.EQUAL);
			Criteria c3 = new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"),
					uvhValue.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_12"), QueryConstants.EQUAL);
			Criteria c4 = new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"),
					uvhValue.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_13"), QueryConstants.EQUAL);
			Criteria c5 = new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"),
					uvhValue.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_14"), QueryConstants.EQUAL);
			Criteria c6 = new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"),
					uvhValue.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_15"), QueryConstants.EQUAL);

			// The nested ORs select rows of any of the six source components. The six target ids
			// are used only when building the new rows, not in the query.
			Criteria c = c1.or(c2.or(c3.or(c4.or(c5.or(c6)))));
			query.setCriteria(c);
			String[] columnList = { "FIELD_VALUE_MAP_ID", "TEMPLATE_COMP_UNIQUE_ID", "VALUE", "FIELD_VALUES_ID" };
			query.addSelectColumns(DBUtil.getSelectColumnList("ADSTemplateFieldValues", columnList));
			DataObject uvhDObj = DataAccess.get(query);
			Iterator iterator = uvhDObj.getRows("ADSTemplateFieldValues");
			// New rows are gathered here and written by one add after the loop. An exception on
			// any row, such as a source key absent from uvhValue making .longValue() throw,
			// therefore leaves nothing added.
			DataObject dataObject = DataAccess.constructDataObject();
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				long fieldValueMapId = ((Long) row.get("FIELD_VALUE_MAP_ID"));
				long templateCompUniqueId = ((Long) row.get("TEMPLATE_COMP_UNIQUE_ID"));
				// Only FIELD_VALUE_MAP_ID is carried over from the source row. The component id is
				// replaced by its target, and VALUE is always "true".
				Row tableRow = new Row("ADSTemplateFieldValues");
				tableRow.set("FIELD_VALUE_MAP_ID", fieldValueMapId);
				Long insertTemplateCompUniqueId = null;
				// Example: a row whose TEMPLATE_COMP_UNIQUE_ID equals the id of MFA_SETTINGS_12
				// produces a new row pointing at MFA_ALTERNATIVE_CHECK_BOX with VALUE "true".
				if (templateCompUniqueId == uvhValue.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_10")
						.longValue()) {
					insertTemplateCompUniqueId = uvhValue.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_MOBILE_CHECK_BOX");
				}
				else if (templateCompUniqueId == uvhValue
						.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_11").longValue()) {
					insertTemplateCompUniqueId = uvhValue.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_OFFICE_CHECK_BOX");
				} else if (templateCompUniqueId == uvhValue
						.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_12").longValue()) {
					insertTemplateCompUniqueId = uvhValue
							.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_ALTERNATIVE_CHECK_BOX");
				} else if (templateCompUniqueId == uvhValue
						.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_13").longValue()) {
					insertTemplateCompUniqueId = uvhValue
							.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_MOBILE_CHECK_BOX_WRAPPED");

				} else if (templateCompUniqueId == uvhValue
						.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_14").longValue()) {
					insertTemplateCompUniqueId = uvhValue
							.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_OFFICE_CHECK_BOX_WRAPPED");

				} else if (templateCompUniqueId == uvhValue
						.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_SETTINGS_15").longValue()) {
					insertTemplateCompUniqueId = uvhValue
							.get("ADSTemplateCompDefinition:UNIQUE_ID:MFA_ALTERNATIVE_CHECK_BOX_WRAPPED");
				}
				// The query criteria use the same six source ids as these branches, so every
				// fetched row matches exactly one of them.
				tableRow.set("TEMPLATE_COMP_UNIQUE_ID", insertTemplateCompUniqueId);
				tableRow.set("VALUE", "true");
				dataObject.addRow(tableRow);
			}
			DataAccess.add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occurred while updateMFATemplateFieldValues", e);
		}
	}

	/**
	 * Grants parent to every role that has any of the child actions (child4 is optional and may be
	 * null). The join type 2 plus the criteria limit the result to roles holding at least one
	 * child. A role that already holds the parent is skipped, so no duplicate row is added. Any
	 * failure of the single add is only logged.
	 */
	private void updateMFARoleVsAction(String child1, String child2, String child3, String parent, String child4) {
		try {

			// child4 joins the lookup only when given, so the three-child calls resolve four names
			// and the four-child calls resolve five.
			List<String> pattern = new ArrayList<>();
			pattern.add(child1);
			pattern.add(child2);
			pattern.add(child3);
			pattern.add(parent);
			if (child4 != null)
				pattern.add(child4);

			HashMap<String, Long> uvhValue = PPMUtil.getUVHValues(pattern.toArray(new String[0]));
			Long parentId = uvhValue.get(parent);
			Long child1Id = uvhValue.get(child1);
			Long child2Id = uvhValue.get(child2);
			Long child3Id = uvhValue.get(child3);
			Long child4Id = null;
			if (child4 != null) {
				child4Id = uvhValue.get(child4);
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
			query.addJoin(new Join(Table.getTable("ADSRoles"), Table.getTable("ADSRoleVsActions"),
					new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			Criteria c2 = new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), child1Id,
					QueryConstants.EQUAL);
			Criteria c3 = new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), child2Id,
					QueryConstants.EQUAL);
			Criteria c4 = new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), child3Id,
					QueryConstants.EQUAL);
			Criteria c = c2.or(c3.or(c4));
			if (child4Id != null) {
				Criteria c5 = new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), child4Id,
						QueryConstants.EQUAL);
				c = c.or(c5);
			}
			query.setCriteria(c);
			String[] columnList = { "ROLE_ID", "ACTION_ID" };
			String[] columnList1 = { "ROLE_ID" };
			query.addSelectColumns(DBUtil.getSelectColumnList("ADSRoleVsActions", columnList));
			query.addSelectColumns(DBUtil.getSelectColumnList("ADSRoles", columnList1));
			DataObject uvhDObj = DataAccess.get(query);
			Iterator iterator = uvhDObj.getRows("ADSRoles");
			// All roles that already hold the parent are fetched in one query and then checked in
			// memory per role, instead of one query per role.
			DataObject existingParentDObj = DataAccess.get("ADSRoleVsActions",
					new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), parentId, QueryConstants.EQUAL));

			DataObject dataObject = DataAccess.constructDataObject();
			// Example: roles 5 and 9 hold a child, and role 9 already has the parent, so only a
			// (5, parent) row is staged.
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				long roleId = ((Long) row.get("ROLE_ID"));
				if (existingParentDObj.getRow("ADSRoleVsActions", new Criteria(
						Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL)) == null) {
					enableParentAction(dataObject, roleId, parentId);
				}
			}
			// One add writes every staged grant; any failure in it, or earlier, is only logged.
			DataAccess.add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occurred while updateMFARoleVsAction", e);
		}

	}

	/**
	 * Only stages the (roleId, parentId) row in the caller's DataObject. Nothing is stored until
	 * the caller adds that DataObject. A failure is logged and the row is left out, so the
	 * caller's batch still goes ahead.
	 */
	public static void enableParentAction(DataObject dataObject, Long roleId, Long parentId) {
		try {
			Row tableRow = new Row("ADSRoleVsActions");
			tableRow.set("ROLE_ID", roleId);
			tableRow.set("ACTION_ID", parentId);
			dataObject.addRow(tableRow);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occurred while enableParentAction", e);
		}
	}

	private void updateBuildLocaleSpecificFiles(){
		// Applies the product's default locale to the resource files, index.html, the startup
		// message file and the readme. The resource step logs its own failures, so index.html is
		// still updated after one. The message and readme copies happen only for one fixed product
		// name and a locale other than en_US.
		LOGGER.log(Level.INFO, "Updating build locale specific files");
		try{
			String productName = PPMUtil.getBuildProperties().getProperty("product.name");
			String productHome = PPMUtil.getProductHome();
			String defaultLocale = ProductHandler.getProductDefaultLocale();
			updateBuildPropertiesToResources(productName, productHome, defaultLocale);
			updateIndexHTMLFile(productHome,defaultLocale);
			if(productName.equals("CalvoDex Office365 Manager Plus") && !defaultLocale.equalsIgnoreCase("en_US")) {
				File startupMsgsSrcFile = new File(productHome+File.separator+"conf"+File.separator+"startupmsgs"+File.separator+"startupmsgs_"+defaultLocale+".txt");
				File startupMsgsDestFile = new File(productHome+File.separator+"conf"+File.separator+"startupmsgs.txt");
				// The per-locale startupmsgs folder is deleted only after a successful copy, so a
				// failed copy leaves the source in place.
				if(PPMUtil.copyFile(startupMsgsSrcFile, startupMsgsDestFile)) {
					FileUtils.deleteDirectory(new File(productHome+File.separator+"conf"+File.separator+"startupmsgs"));
				}
				else{
					LOGGER.log(Level.INFO, "updateBuildLocaleSpecificFiles() -> File not copied::"+startupMsgsSrcFile.getName());
				}
				// ja_JP takes the JAPANESE readme folder, and any other non-en_US locale takes
				// CHINESE. For example, zh_CN copies Readme/CHINESE into the product home, then
				// the whole Readme folder is deleted.
				File readMeSrcDir = new File(productHome+File.separator+"Readme"+File.separator+(defaultLocale.equalsIgnoreCase("ja_JP") ? "JAPANESE":"CHINESE"));
				File readMeDestDir = new File(productHome);
				FileUtils.copyDirectory(readMeSrcDir,readMeDestDir);
				FileUtils.deleteDirectory(new File(productHome+File.separator+"Readme"));
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in updateBuildLocaleSpecificFiles", e);
		}
	}

	private void updateBuildPropertiesToResources(String productName, String productHome, String defaultLocale) throws Exception{
		// Reads the locale's properties from
		// build_properties/<omp|msp>/ApplicationResources_<locale>.properties and merges them into
		// the client and server resource files of the three shipped languages. The folder is omp
		// for the product name checked in updateBuildLocaleSpecificFiles and msp for any other.
		// Exceptions are logged here, not rethrown. build_properties is deleted only after all six
		// files are rewritten, so any failure keeps it.
		LOGGER.log(Level.INFO, "Updating BuildProperties to resources");
		InputStream srcInput = null;
		try{
			String product = productName.equals("CalvoDex Office365 Manager Plus") ? "omp" : "msp";	//No I18N
			String buildResourcesPath = productHome+File.separator+"build_properties"+File.separator+product+File.separator+"ApplicationResources_"+defaultLocale+".properties";
			File buildPropsSrcFile = new File(buildResourcesPath);
			if(buildPropsSrcFile.exists()) {
				Properties srcProps = new Properties();
				srcInput = new FileInputStream(buildPropsSrcFile);
				srcProps.load(srcInput);
				HashMap<String, String> propertyFilesReplacements = null;
				List<String> excludedTexts = null;
				// Only the msp build gets text replacements and excluded keys. For omp both stay
				// null, and updateProperties skips those stages.
				if(product.equalsIgnoreCase("msp")) {
					propertyFilesReplacements = new HashMap<>();
					propertyFilesReplacements.put("support-one@vendor.example", "support-two@vendor.example");	//No I18N
					propertyFilesReplacements.put("M365 Manager Plus", "M365 Security Plus");	//No I18N
					propertyFilesReplacements.put("www.product-one.example", "www.product-two.example");		//No I18N
					propertyFilesReplacements.put("microsoft-365-management-reporting", "microsoft-365-security-protection");	//No I18N
					propertyFilesReplacements.put("o365-manager-plus", "m365-security-plus");	//No I18N
					propertyFilesReplacements.put("m365-manager-plus", "m365-security-plus");	//No I18N
					propertyFilesReplacements.put("https://www.vendor.example/active-directory-360/newsletter/images/mmp-release-mailer-tp.png","https://www.vendor.example/active-directory-360/newsletter/images/osp-release-mailer-tp.png.png");	//No I18N
					propertyFilesReplacements.put("m365managerplus","m365securityplus");	//No I18N
					propertyFilesReplacements.put("to manage, report, monitor, and audit your Office 365 environment", "to monitor and audit your Office 365 environment");	//No I18N
					propertyFilesReplacements.put("/help/tenant/microsoft-365-settings.html", "/help/tenant/microsoft-365-tenant-settings.html");	//No I18N
					propertyFilesReplacements.put("/help/getting-started/licensing-microsoft-365-manager-plus.html", "/help/getting-started/licensing-microsoft-365-security-plus.html"); //No I18N
					propertyFilesReplacements.put("/help/settings/admin/virtual-tenants.html", "/help/settings/configuration/virtual-tenants.html"); //No I18N
					propertyFilesReplacements.put("/help/settings/admin/administration/logon-settings.html", "/help/settings/admin/logon-settings.html"); //No I18N

					// Lines containing these keys get none of the text replacements above, though
					// their {key} placeholders are still filled.
					excludedTexts = new ArrayList<>();
					excludedTexts.add("o365.admin.integration_settings.omp_header"); //No I18N
					excludedTexts.add("o365.admin.integration_settings.omp_note"); //No I18N
				}
				String clientPath = File.separator+"resources"+File.separator+"o365"+File.separator+"client"+File.separator+"common";
				String serverPath = File.separator+"resources"+File.separator+"o365"+File.separator+"server"+File.separator+"common";
				ArrayList<String> langs = new ArrayList<>();
				langs.add("en_US");
				langs.add("ja_JP");
				langs.add("zh_CN");

				// Each language file is rewritten in both the client and server trees, six files
				// in all, from the same source properties whatever the default locale. For
				// example, a ja_JP install still rewrites the en_US and zh_CN files.
				for(String lang : langs) {
					lang = "ApplicationResources_"+lang+".properties";
					String destClient = productHome + clientPath + File.separator+lang;
					String destServer = productHome + serverPath + File.separator+lang;
					updateProperties(destClient,srcProps,propertyFilesReplacements,excludedTexts);
					updateProperties(destServer,srcProps,propertyFilesReplacements,excludedTexts);
				}
				// Closed here so the file is released before build_properties is deleted. The
				// second close in finally has no effect, per the Closeable contract.
				srcInput.close();
				FileUtils.deleteDirectory(new File(productHome+File.separator+"build_properties"));
				LOGGER.log(Level.INFO, "BuildProperties to resources updation completed");
			}
			else{
				// A missing source becomes an exception only so the catch below logs it; the
				// caller is not told.
				throw new Exception(buildPropsSrcFile.getAbsolutePath() +" not found");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in updateBuildPropertiesToResources", e);
		}
		finally{
			if(srcInput!=null)	srcInput.close();
		}
	}

	private static void updateProperties(String srcFilePath, Properties srcProps, HashMap<String, String> replacementMap, List<String> excludedTexts) throws Exception
	{
		BufferedReader reader=null;
		BufferedWriter writer=null;
		try {
			File srcFile = new File(srcFilePath);
			if (srcFile.exists()) {
				File newFile = new File(srcFile.getAbsolutePath() + "_" + System.currentTimeMillis());
				newFile.createNewFile();
				reader = new BufferedReader(new FileReader(srcFilePath));
				writer = new BufferedWriter(new FileWriter(newFile));
				String line = null;
				boolean skip = false;
				while ((line = reader.readLine()) != null) {
					skip = false;
					if (excludedTexts!=null) {
						for (String excludedText : excludedTexts) {
							if (line.contains(excludedText)) {
								skip = true;
								break;
							}
						}
					}
					if(!skip && replacementMap != null) {
						for (String match : replacementMap.keySet()) {
							if (line.contains(match)) {
								// replaceAll treats match as a regular expression and the mapped
								// value as a replacement string, and changes every occurrence on
								// the line.
								line = line.replaceAll(match, replacementMap.get(match));
							}
						}
					}

					for (Object key : srcProps.keySet()) {
						// Example: with srcProps {product.name=X}, the line "title={product.name}
						// help" becomes "title=X help". The braces are escaped in the pattern
						// because they are regex metacharacters.
						String match = "{" + key.toString() + "}";
						if (line.contains(match)) {
							line = line.replaceAll("\\{"+key.toString()+"\\}", srcProps.get(key).toString());
						}
					}
					writer.write(line);
					writer.newLine();
				}
				// Because java.util.Properties.load keeps the last value for a repeated key, these
				// appended entries win over any earlier line with the same key.
				for (Object key : srcProps.keySet()) {
					writer.write(key+"="+ srcProps.get(key));
					writer.newLine();
				}
				// Both streams are closed before the delete and rename, because an open handle can
				// block them on Windows. The closes in finally then have no effect.
				reader.close();
				writer.close();
				srcFile.delete();
				newFile.renameTo(srcFile);
			}
			else{
				throw new Exception(srcFile.getAbsolutePath() +" not found");
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if(writer!=null)	writer.close();
			if(reader!=null)	reader.close();
		}

	}

	private void updateIndexHTMLFile(String productHome,String defaultLocale){
		// Adds the default locale as an extra CSS class on the loader span of
		// webclient/index.html. For example, with ja_JP, <span class="progress-status"></span>
		// becomes <span class="progress-status ja_JP"></span>. A span that is already tagged no
		// longer matches the exact text, so a second run leaves it as it is. It uses the same
		// temp-file-and-rename steps as updateProperties, but a missing file or any error is only
		// logged.
		BufferedReader reader=null;
		BufferedWriter writer=null;
		try {
			LOGGER.log(Level.INFO, "updateIndexHTMLFile() - Going to update index.html");
			String srcFilePath = productHome+File.separator+"webapps"+File.separator+"o365"+File.separator+"webclient"+File.separator+"index.html";
			File srcFile = new File(srcFilePath);
			if (srcFile.exists()) {
				File newFile = new File(srcFile.getAbsolutePath() + "_" + System.currentTimeMillis());
				newFile.createNewFile();
				reader = new BufferedReader(new FileReader(srcFilePath));
				writer = new BufferedWriter(new FileWriter(newFile));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if(line.contains("<span class=\"progress-status\"></span>")) {
						line = line.replaceAll("<span class=\"progress-status\"></span>", "<span class=\"progress-status "+defaultLocale+"\"></span>");
					}
					writer.write(line);
					writer.newLine();
				}
				reader.close();
				writer.close();
				srcFile.delete();
				newFile.renameTo(srcFile);
				LOGGER.log(Level.INFO, "updateIndexHTMLFile() - Updated index.html");
			}
			else{
				throw new Exception(srcFile.getAbsolutePath() +" not found");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in updateIndexHTMLFile", e);
		}
		finally {
			try {
				if(writer!=null)
					writer.close();
				if(reader!=null)
					reader.close();
			}
			catch (IOException io){
				LOGGER.log(Level.INFO, "IOException in updateIndexHTML file");
			}
		}
	}

	private void postInstallCommonChanges(Properties properties){
		// copy64BitFiles must run before remove64BitFiles, which deletes the lib/native/64bit
		// folder it copies from. An exception from one step skips the later steps here and is only
		// logged.
		try{
			copy64BitFiles();
			remove64BitFiles();
			updateProductConf(properties);
		}
		catch (Exception e){
			LOGGER.log(Level.INFO, "Exception in postInstallCommonChanges", e);
		}
	}

	private void updateReplicationChanges() throws Exception {
		// Copies every column of the first ADSHAFileReplication row into a JSON object keyed by
		// column name. If the table is empty, it sets only IS_REPLICATION_ENABLED=false. The
		// object then goes to HAClusterUtil. A read failure is logged, but the call still happens
		// with whatever was put so far, possibly an empty object.
		JSONObject fileRep = new JSONObject();
		try {
			DataObject dataObject = DataAccess.get("ADSHAFileReplication", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Row replicationRow = dataObject.getFirstRow("ADSHAFileReplication");
				List<String> columns = replicationRow.getColumns();
				for (String col : columns) {
					fileRep.put(col, replicationRow.get(col));
				}
			} else {
				fileRep.put("IS_REPLICATION_ENABLED", false);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getFileReplicationSettings() -> " + e);
		}
		HAClusterUtil.setReplicationsettings(fileRep);
	}

	private void copy64BitFiles() {
		// Runs only when CommonUtil reports architecture "64"; a null or other value copies
		// nothing. Each entry of lib/native/64bit is copied to lib/native under the same name, and
		// bin/64bit/wrapper.exe is copied to bin/wrapper.exe. The wrapper copy is tried even when
		// the native folder is absent.
		String buildArchitecture = CommonUtil.getBuildArchitecture();
		if (buildArchitecture != null && buildArchitecture.equals("64")) {	// No L18N
			LOGGER.log(Level.INFO, "Copying 64 bit Dlls");
			String productHome = PPMUtil.getProductHome();
			String srcPath = productHome + File.separator + "lib" + File.separator + "native" + File.separator + "64bit";
			String destPath = productHome + File.separator + "lib" + File.separator + "native";
			File srcFile = new File(srcPath);
			File destFile = new File(destPath);
			if (srcFile.exists()) {
				String[] filesExists = srcFile.list();
				for (int i = 0; i < filesExists.length; i++) {
					// A failed copy of one entry is logged, and the loop goes on with the next.
					boolean copied = PPMUtil.copyFile(new File(srcFile, filesExists[i]), new File(destFile, filesExists[i]));	// No L18N
					if (!copied) {
						LOGGER.log(Level.INFO, "File not copied::"+filesExists[i]);
					}
				}
			}
			else{
				LOGGER.log(Level.INFO, "Directory :" + srcPath + " does not exists..");
			}
			srcFile = new File(productHome + File.separator + "bin" + File.separator + "64bit" + File.separator + "wrapper.exe");	// No L18N
			destFile = new File(productHome + File.separator + "bin" + File.separator + "wrapper.exe");	// No L18N
			if (!PPMUtil.copyFile(srcFile, destFile)) {
				LOGGER.log(Level.INFO, "File not copied::"+srcFile.getName());
			}
		}
	}

	private void remove64BitFiles() {
		// Deletes lib/native/64bit on every build, 64-bit or not, so it must run after
		// copy64BitFiles.
		try {
			String productHome = PPMUtil.getProductHome();
			File file = new File(productHome + File.separator + "lib" + File.separator + "native" + File.separator + "64bit");	// No L18N
			if (file.exists()) {
				FileUtils.deleteDirectory(file);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in remove64BitFiles", e);
		}
	}

	private void updateProductConf(Properties properties) {
		// Backs up product.conf into the update backup folder, which revertProductConf restores on
		// revert. It then records version history, writes the new version, build number and region
		// into the build properties, and on HA setups syncs the build number and replication
		// settings. Every exception is logged here and not rethrown, so a failure here does not
		// fail the install.
		try	{
			int oldBuildNumber =Integer.parseInt(CommonUtil.getBuildNumber());
			Properties buildProperties = PPMUtil.getBuildProperties();
			PPMUtil.copyFile(new File(PPMUtil.getProductHome() + File.separator + "conf" + File.separator + "product.conf"), new File(UpdateManagerUtil.getServerDir() + File.separator + UpdateManagerUtil.getBackUpDir() + File.separator + "conf" + File.separator + "product.conf"));
			String newBuildNumber = PPMUtil.getNewbuildNumber();
			// Runs before product.build_number is set and written, so updateVersionHistory still
			// reads the old build. For example, old 4810 and new 4811 give a history row from 4810
			// to 4811.
			updateVersionHistory(newBuildNumber, false);
			buildProperties.setProperty("product.version", PPMUtil.getNewProductVersion());
			buildProperties.setProperty("product.build_number", newBuildNumber);
			buildProperties.setProperty("product.build_region", UpdateManager.getRegion());
			// Only installs older than 4702 touch installed_build_region. It is set to "US" only
			// when the update manager reports "US" and the stored value differs; for example, null
			// becomes "US". Any other reported region leaves it unchanged.
			if(oldBuildNumber<4702) {
				String updateManagerRegion = UpdateManager.getRegion();
				String existingRegion = buildProperties.getProperty("product.installed_build_region");
				if ("US".equals(updateManagerRegion)) {
					if (!updateManagerRegion.equals(existingRegion)) {
						buildProperties.setProperty("product.installed_build_region", UpdateManager.getRegion());
					}
				}
			}
			PPMUtil.updateBuildProperty(buildProperties);
			// The product home comes from the "home" install property and is set before the HA
			// checks below.
			HAHandler.setProductHome(properties.getProperty("home"));
			if (HAHandler.isHAEnabled()) {
				if (!Boolean.parseBoolean(System.getProperty("HA_SKIP_DB_CHANGES"))) {
					try {
						FOS fos = new FOS();
						fos.initialize();
						// The build number is written for this node's address and for the other
						// node, each parsed as a long; for example, "4811" is stored as 4811 for
						// both. A FOS failure is logged, and the status update below still runs.
						com.adventnet.persistence.fos.DBUtil.updateBuildNumber(fos.getFOSConfig().ipaddr(), Long.parseLong(newBuildNumber));
						com.adventnet.persistence.fos.DBUtil.updateBuildNumber(fos.getOtherNode(), Long.parseLong(newBuildNumber));
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while updating build number in fos", e);
					}
					UpdateManagerUtil.updateStatus(6);
				}
				updateReplicationChanges();
			}
		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception in updateProductConf", e);
		}
	}

	private void updateVersionHistory(String newBuildNumber, boolean isRevert){
		// On revert, it sets IS_SUCCESS false on every O365PPMUpgradeDetails row whose TO_BUILD
		// equals the given build. Otherwise it inserts one row holding the build in the build
		// properties at call time, the new build, the current time, IS_SUCCESS true, and
		// UPGRADE_TYPE 1 when the IsWebUpdate system property equals "true" ignoring case, else 0.
		// Failures are only logged, so version history does not block install or revert.
		try {
			LOGGER.log(Level.INFO, "updateVersionHistory invoked");
			if(isRevert)
			{
				UpdateQuery updateQuery = new UpdateQueryImpl("O365PPMUpgradeDetails");
				Criteria criteria = new Criteria(new Column("O365PPMUpgradeDetails", "TO_BUILD"), Integer.parseInt(newBuildNumber), QueryConstants.EQUAL);
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("IS_SUCCESS", false);
				DataAccess.update(updateQuery);	
			}
			else
			{
				// Both build numbers are parsed as int, so a non-numeric value throws and is
				// logged by the catch below.
				int oldNo = Integer.parseInt(PPMUtil.getBuildProperties().getProperty("product.build_number"));
				int newNo = Integer.parseInt(newBuildNumber);
				DataObject ppmDob = new WritableDataObject();
				Row uHRow = new Row("O365PPMUpgradeDetails");
				uHRow.set("UPDATED_BUILD", oldNo);
				uHRow.set("TO_BUILD", newNo);
				uHRow.set("UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
				uHRow.set("IS_SUCCESS", true);
				if (System.getProperty("IsWebUpdate") != null && System.getProperty("IsWebUpdate").equalsIgnoreCase("true")) {
					uHRow.set("UPGRADE_TYPE", 1);
				}
				else {
					uHRow.set("UPGRADE_TYPE", 0);
				}
				ppmDob.addRow(uHRow);
				DataAccess.add(ppmDob);	
			}
			LOGGER.log(Level.INFO, "updateVersionHistory finished");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in updateVersionHistory ", ex);
		}
	}
	private void copyMSPResources(){
		// Only for the second fixed product name, and only when msp_resources exists, the SP
		// readme goes to the patch folder and the rest of msp_resources is copied over the product
		// home. msp_resources is deleted whenever it is present, for any product.
		String mspResources = PPMUtil.getProductHome() + File.separator + "msp_resources" + File.separator;
		File mspResourceDir = new File(mspResources);
		try{
			PPMUtil.getBuildProperties();
			if(PPMUtil.getProductName().equals("CalvoDex M365 Security Plus") && mspResourceDir.exists()){
				// The readme is moved out first, so the directory copy below does not place it in
				// the product home.
				copySPReadMeFile(mspResourceDir);
				FileUtils.copyDirectory(mspResourceDir,new File(PPMUtil.getProductHome()));
				LOGGER.log(Level.INFO, "MSP Resources Copied Successfully... ");
			}else {
				LOGGER.log(Level.INFO,"Skipped MSP Resources");
			}
			if(mspResourceDir.exists()) {
				FileUtils.deleteDirectory(mspResourceDir);
				LOGGER.log(Level.INFO,"Deleted MSP Resources");
			}
		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception in copyMSPResources",e);
		}
	}

	@Override
	public void postRevert(Properties properties, int returnVal) throws Exception
	{
		// The DB revert runs only without HA_SKIP_DB_CHANGES, and a failure in it skips the file
		// revert. Either failure is only logged, so super.postRevert is still reached.
		try {
			LOGGER.log(Level.INFO, "O365DefaultPostProcessor :: invoked postRevert");
			if (!Boolean.parseBoolean(System.getProperty("HA_SKIP_DB_CHANGES"))) {
				postRevertDBChanges();
			}
			postRevertFileChanges();
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while post revert : ", e);
		}
		super.postRevert(properties, returnVal);

	}

	private void postRevertFileChanges() throws Exception {
		// The parsed build number is discarded. A non-numeric build number throws here, which
		// skips revertProductConf and is logged by postRevert.
		Integer.parseInt(CommonUtil.getBuildNumber());
		revertProductConf();

	}

	private void postRevertDBChanges() throws Exception {
		Integer.parseInt(CommonUtil.getBuildNumber());
		// The build passed is the one being reverted, so its history row, matched on TO_BUILD, is
		// marked as not successful.
		updateVersionHistory(PPMUtil.getNewbuildNumber(), true);
	}

	private void revertProductConf() {
		try {
			// Copies the product.conf backup made by updateProductConf back into conf. An
			// exception is logged with its message and rethrown to postRevert.
			PPMUtil.copyFile(new File(UpdateManagerUtil.getServerDir() + File.separator + UpdateManagerUtil.getBackUpDir() + File.separator + "conf" + File.separator + "product.conf"), new File(PPMUtil.getProductHome() + File.separator + "conf" + File.separator + "product.conf"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "product.conf not reverted : " + e.getMessage());
			throw e;
		}
	}

	private void copySPReadMeFile(File mspResourceDir){
		 // Copies SP_README.html from msp_resources into Patch/<patch version> under the update
		 // tool's home, then deletes the source. Failures are logged and printed, and
		 // copyMSPResources goes on with the directory copy.
		 try{
			 File patchDir = new File(com.adventnet.tools.update.UpdateManagerUtil.getHomeDirectory()+File.separator+"Patch"+ File.separator+ UpdateManagerUtil.getPatchVersion());
		 	 File mspReadMeFile = new File(mspResourceDir+File.separator+"SP_README.html");
		 	 File spReadMeFile = new File(patchDir+File.separator+"SP_README.html");
		 	 FileUtils.copyFile(mspReadMeFile,spReadMeFile);
		 	 FileUtils.deleteQuietly(mspReadMeFile);
		}catch (Exception e){
			LOGGER.log(Level.INFO,"Exception in Copy MSP ReadMEFile:: ",e);
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void updateMasterKey() {
			// Does nothing on an HA node or an mssql database. For other databases, it writes an
			// encrypted masterkey.password under the "mssql" key of the extended persistence conf
			// file.
			try {
				PersistenceInitializer.loadPersistenceConfigurations();
				String dbType = PersistenceInitializer.getConfigurationValue("DBName");
				if(Boolean.parseBoolean(System.getProperty("HA_SKIP_DB_CHANGES"))){
					CommonConstants.logger.log(Level.INFO,"HA Setup. Master Key already modified.");
				}
				else if ("mssql".equalsIgnoreCase(dbType)) { // No I18N
					CommonConstants.logger.log(Level.INFO,"MSSQL Build. Skipping Master Key update");
				}
				else {
					PersistenceInitializer.loadPersistenceConfigurations();
					Properties mssqlProps = new Properties();
					mssqlProps.setProperty("masterkey.password", CryptoUtil.encrypt("<MASTER_KEY_PASSWORD>"));
					HashMap<String, Properties> props = new HashMap<>();
					props.put("mssql", mssqlProps);
		            ConfigurationParser.writeExtendedPersistenceConfFile(null, props, null, null);
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"Exception in updateMasterKey()", e);
			}
		}

	@SuppressWarnings("unused")
	private static void updateVTenantConfiguration() {
		// For every virtual tenant with an account id, adds an O365VTObjects row of the USERS
		// object type carrying the tenant's CUSTOM_CRITERIA, and links each of that tenant's
		// O365VTFilterDetails rows to it through VT_OBJECT_ID. All changes go out in one
		// DataAccess.update at the end, so an error on any tenant leaves the tables unchanged.
		try {
			List<String> tables = new ArrayList<>();
			tables.add("O365VirtualTenantDetails");// No i8n
			tables.add("O365VTFilterDetails");// No i8n
			DataObject obj = DataAccess.get(tables, new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null, QueryConstants.NOT_EQUAL));

			//Get Users Object Type Id
			Row userObjectRow = DataAccess.get("O365VTSupportedObjects", new Criteria(Column.getColumn("O365VTSupportedObjects", "OBJECT_TYPE"),"USERS",QueryConstants.EQUAL)).getFirstRow("O365VTSupportedObjects"); // No I18N
			// The USERS object type id is looked up once and shared by every new O365VTObjects
			// row.
			Long userObjectTypeId = (Long) userObjectRow.get("OBJECT_TYPE_ID"); 
			if(!obj.isEmpty()) {
				Row row, filterRow,vtRow;
				Iterator<Row> vtRows = obj.getRows("O365VirtualTenantDetails");
				while(vtRows.hasNext()) {
					vtRow = vtRows.next();
					Long virtualTenantId = (Long)vtRow.get("VIRTUAL_TENANT_ID");
					row = new Row("O365VTObjects"); // No i8n
					row.set("VIRTUAL_TENANT_ID", virtualTenantId); // No i8n
					row.set("OBJECT_TYPE_ID", userObjectTypeId); // No i8n
					row.set("CUSTOM_CRITERIA", vtRow.get("CUSTOM_CRITERIA")); // No i8n
					obj.addRow(row);
					
					// Read from the row just added. Every filter row of this tenant receives this
					// value.
					Object vtObjectId = row.get("VT_OBJECT_ID");
					
					Iterator<Row> filterRows = obj.getRows("O365VTFilterDetails", new Criteria(Column.getColumn("O365VTFilterDetails", "VIRTUAL_TENANT_ID"), virtualTenantId, QueryConstants.EQUAL));
					
					while(filterRows.hasNext()) {
						filterRow = filterRows.next();
						Long columnDataType = (Long)filterRow.get("COLUMN_TYPE");
						Long queryConstant = (Long)filterRow.get("QUERY_CONSTANT");
						String value = (String)filterRow.get("FILTER_VALUE");
						// Only array-shaped IN and NOT_IN values are converted into a
						// {"FILTER_VALUE": [...]} object. Other filters, and columns of other
						// types, keep their value and only get VT_OBJECT_ID.
						if((queryConstant == QueryConstants.IN || queryConstant == QueryConstants.NOT_IN) && value.startsWith("[")) {
							if(columnDataType == ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType()) {
								JSONArray filterValues = new JSONArray((String)filterRow.get("FILTER_VALUE"));
								JSONArray modifiedFilterValues = new JSONArray();
								for (int i = 0; i < filterValues.length(); i++) {
									JSONObject filterValue = filterValues.getJSONObject(i);
									String domainName = filterValue.getString("CLIENT_VALUE");
									// Example: [{"CLIENT_VALUE":"a.example","SERVER_VALUE":7}]
									// becomes
									// {"FILTER_VALUE":[{"DATA":["a.example"],"UNIQUE_DISPLAY_VALUE":"a.example","PK":"7","TARGET_TYPE":"DOMAINS","selected":true}]}.
									// String.valueOf turns a numeric SERVER_VALUE into a string
									// PK.
									String domainId = String.valueOf(filterValue.get("SERVER_VALUE"));

									JSONObject modifiedFilterValue = new JSONObject();
									modifiedFilterValue.put("DATA", new JSONArray().put(domainName));
									modifiedFilterValue.put("UNIQUE_DISPLAY_VALUE", domainName);
									modifiedFilterValue.put("PK", domainId);
									modifiedFilterValue.put("TARGET_TYPE", "DOMAINS");
									modifiedFilterValue.put("selected", true);

									modifiedFilterValues.put(modifiedFilterValue);
								}
								
								filterRow.set("FILTER_VALUE", new JSONObject().put("FILTER_VALUE", modifiedFilterValues));								

							}
							else if(columnDataType == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType()) {
								JSONArray filterValues = new JSONArray((String)filterRow.get("FILTER_VALUE"));
								JSONArray modifiedFilterValues = new JSONArray();
								for (int i = 0; i < filterValues.length(); i++) {
									JSONObject filterValue = filterValues.getJSONObject(i);
									String clientValue = filterValue.getString("CLIENT_VALUE");
									String serverValue = filterValue.getString("SERVER_VALUE");
									
									JSONObject modifiedFilterValue = new JSONObject();
									modifiedFilterValue.put("DATA", new JSONArray().put(clientValue));
									modifiedFilterValue.put("UNIQUE_DISPLAY_VALUE", clientValue);
									modifiedFilterValue.put("PK", serverValue);
									modifiedFilterValue.put("TARGET_TYPE", "GROUPS");
									modifiedFilterValue.put("selected", true);
									
									modifiedFilterValues.put(modifiedFilterValue);
								}
								
								filterRow.set("FILTER_VALUE", new JSONObject().put("FILTER_VALUE", modifiedFilterValues));								

							}
							else if(columnDataType == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType()) {
								JSONArray filterValues = new JSONArray((String)filterRow.get("FILTER_VALUE"));
								JSONArray modifiedFilterValues = new JSONArray();
								for (int i = 0; i < filterValues.length(); i++) {
									JSONObject filterValue = filterValues.getJSONObject(i);
									String userPrincipalName = filterValue.getString("CLIENT_VALUE");
									String objectId = filterValue.getString("SERVER_VALUE");

									JSONObject modifiedFilterValue = new JSONObject();
									modifiedFilterValue.put("DATA", new JSONArray().put(userPrincipalName));
									modifiedFilterValue.put("UNIQUE_DISPLAY_VALUE", userPrincipalName);
									modifiedFilterValue.put("PK", objectId);
									modifiedFilterValue.put("TARGET_TYPE", "USERS");
									modifiedFilterValue.put("selected", true);
									
									// UPN entries also carry a CONDITION_VALUE that points at
									// O365Users.OBJECT_ID with the same id; the group and domain
									// entries have none.
									JSONObject conditionalValue = new JSONObject();
									conditionalValue.put("TABLE_NAME", "O365Users");
									conditionalValue.put("COLUMN_NAME", "OBJECT_ID");
									conditionalValue.put("COLUMN_VALUE", objectId);
									conditionalValue.put("TARGET_TYPE", "USERS");
									modifiedFilterValue.put("CONDITION_VALUE", conditionalValue);

									modifiedFilterValues.put(modifiedFilterValue);
								}
								
								filterRow.set("FILTER_VALUE", new JSONObject().put("FILTER_VALUE", modifiedFilterValues));								

							}
						}
						filterRow.set("VT_OBJECT_ID", vtObjectId); // No i8n
						obj.updateRow(filterRow);
					}	
				}	
				DataAccess.update(obj);
			}
		}catch(Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "Unexpected error occured in updateVTenantConfiguration() ", e);
		}
	}

	private static void updateTenantGUIDs(){
		// Moves each account's TENANT_ID product param into O365AccountConfiguration.TENANT_GUID,
		// then deletes those params. Although the join is LEFT, the PARAM_NAME criteria drops
		// accounts without such a param, so only accounts that have one are read.
		int count = 0;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
			query.addJoin(new Join("O365AccountConfiguration", "O365ProductParams", new String[] { "O365_ACCOUNT_ID" }, new String[] { "O365_ACCOUNT_ID" }, Join.LEFT_JOIN)); // No i8n
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID")); // No i8n
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME")); // No i8n
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "TENANT_GUID")); // No i8n
			query.addSelectColumn(Column.getColumn("O365ProductParams", "UNIQUE_ID")); // No i8n
			query.addSelectColumn(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID" ,"PARAMS_O365_ACCOUNT_ID")); // No i8n
			query.addSelectColumn(Column.getColumn("O365ProductParams", "PARAM_NAME")); // No i8n
			query.addSelectColumn(Column.getColumn("O365ProductParams", "PARAM_VALUE")); // No i8n
			Criteria criteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "TENANT_ID", QueryConstants.EQUAL); // No i8n
			query.setCriteria(criteria);

			DataObject dataObject = DataAccess.get(query);
			if(!dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("O365ProductParams"); // No i8n
				while(rows.hasNext()){
					Row paramsRow = (Row) rows.next();
					// The account is found through the params row's O365_ACCOUNT_ID. A null
					// PARAM_VALUE or a missing account leaves that account unchanged and
					// uncounted.
					Long accountId = (Long) paramsRow.get("O365_ACCOUNT_ID"); // No i8n
					String paramValue = (String) paramsRow.get("PARAM_VALUE"); // No i8n

					Row accountRow = dataObject.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)); // No i8n
					if(accountRow != null && paramValue != null) {
						accountRow.set("TENANT_GUID", paramValue); // No i8n
						dataObject.updateRow(accountRow);
						count++;
					}
				}
				// The delete runs only after this update succeeds. If the update throws, the
				// TENANT_ID params remain.
				DataAccess.update(dataObject);
				CommonConstants.logger.log(Level.INFO,"updateTenantGUIDs:: Successfully updated Tenant GUIDs for " + count + " tenants."); // No i8n

				DataAccess.delete("O365ProductParams", criteria);
				CommonConstants.logger.log(Level.INFO,"updateTenantGUIDs:: Successfully deleted Tenant GUIDs from O365ProductParams"); // No i8n
			}
		} catch(Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "Unexpected error occurred in updateTenantGUIDs() ", e);
		}
	}

	private void handleYammerRebranding() {
		// Renames the matching monitor profile, every occurrence of the old name in its
		// description, and the matching left-panel menu entry to the new name. It then deletes
		// every dashboard graph cache row whose graph model is linked to the LICENSES_VS_USERS
		// report.
		try {
			DataObject obj = DataAccess.get("O365MonitorReportProfiles",new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), "Yammer", QueryConstants.EQUAL)); // No I18N
			Iterator<Row> rows = obj.getRows("O365MonitorReportProfiles"); // No I18N
			while (rows.hasNext()) {
				Row row = rows.next();
				row.set("REPORT_PROFILE_NAME", "Viva Engage"); // No I18N
				String description = (String) row.get("DESCRIPTION"); // No I18N
				if (description != null) {
					row.set("DESCRIPTION", description.replaceAll("Yammer", "Viva Engage")); // No I18N
				}
				obj.updateRow(row);
			}
			DataAccess.update(obj);

			UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorLHSPanelMenus"); // No I18N
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MENU_DISPLAY_NAME"), "Yammer", // No I18N
					0));
			updateQuery.setUpdateColumn("MENU_DISPLAY_NAME", "Viva Engage"); // No I18N
			DataAccess.update(updateQuery);

			Long reportId = (Long) DataAccess.get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), "LICENSES_VS_USERS", QueryConstants.EQUAL)) // No I18N
					.getFirstRow("O365Reports").get("REPORT_ID"); // No I18N

			// The join chain runs from cache to dashboard graph, to graph model, to model-report
			// link, so the REPORT_ID criteria can pick cache rows by report.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DashboardGraphsVsCache"));
			selectQuery.addJoin(new Join("O365DashboardGraphsVsCache", "O365DashboardGraphs", new String[]{"DASHBOARD_GRAPH_ID"}, new String[]{"DASHBOARD_GRAPH_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("O365GraphModels", "O365GraphModelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(Column.getColumn("O365DashboardGraphsVsCache", "*"));

			obj = DataAccess.get(selectQuery);
			rows = obj.getRows("O365DashboardGraphsVsCache"); // No I18N
			while (rows.hasNext()) {
				Row row = rows.next();
				// Rows are only marked deleted in the DataObject. They are removed by the
				// DataAccess.update that follows.
				obj.deleteRow(row);
			}
			DataAccess.update(obj);

		} catch (Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "Unexpected error occurred in yammerRebranding() ", e); // No I18N
		}
	}

	private static void createSensitiveLabelColumnForSplitTables(){
        // Adds a nullable NCHAR(2000) SENSITIVITY_LABEL_EVENT_DATA column to each TableDetails
        // table selected by the first criteria, excluding the base O365SharePointAuditLogs table
        // itself. One ColumnDefinition is reused for every table. If an alter fails, the loop
        // stops there, the remaining tables are not altered, and the error is only logged.
        CommonConstants.logger.log(Level.INFO, "Going to add SENSITIVITY_LABEL_EVENT_DATA column to O365SharePointAuditLogs tables");
        try{
            Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "O365SharePointAuditLogs",
                    20); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"),
                    "O365SharePointAuditLogs", QueryConstants.NOT_EQUAL)); // No i18N
            DataObject dataObject = DataAccess.get("TableDetails", criteria);
            if (dataObject.isEmpty()) {
                return;
            }
            ColumnDefinition columnDefinition = new ColumnDefinition();
            columnDefinition.setColumnName("SENSITIVITY_LABEL_EVENT_DATA"); // No i18N
            columnDefinition.setDataType("NCHAR"); // No i18N
            columnDefinition.setMaxLength(2000); // No i18N
            columnDefinition.setNullable(true);
            Iterator<Row> tableRows = dataObject.getRows("TableDetails"); // No i18N
            while (tableRows.hasNext()) {
                Row tableRow = tableRows.next();
                String tableName = (String) tableRow.get("TABLE_NAME");
                AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
                alterTableQuery.addColumn(columnDefinition);
                DataAccess.alterTable(alterTableQuery);
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.SEVERE, "Unexpected error occurred in createSensitiveLabelColumnForSplitTables() ", e);
        }
    }

    private static void grantPrivilegeForDBUser() {
        // Grants the pg_write_server_files role to the configured database user while connected as
        // the postgres superuser. Errors do not escape: both catch levels log them.
        try {
            // Runs only for postgres with StartDBServer "true" and a user other than postgres. A
            // null config value throws at equals and is logged by the outer catch.
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
                Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
                String userName = dbProps.getProperty("username");
                String superUserPassword = PostgresUtil.getSuperUserPasswordFromDB();
                if (!userName.equals("postgres")) {
                    // Connects to the configured url as the postgres superuser with the password
                    // PostgresUtil reads. try-with-resources closes the statement and connection.
                    try(Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), "postgres", superUserPassword)) {
                        LOGGER.log(Level.INFO, "Going to grant pg_write_server_files for User :: {0} on default database", userName);
                        try (Statement stmt = connection.createStatement()) {
                            DatabaseMetaData dbm = connection.getMetaData();
                            // The major and minor numbers form a float: 15.4 passes the 15.00
                            // check and 14.9 does not, so the grant is issued only on server 15 or
                            // later.
                            Float version = new Float(dbm.getDatabaseMajorVersion()+"."+dbm.getDatabaseMinorVersion());
                            if(version >= 15.00f) {
                            	// quoted identifier, embedded double quotes escaped
                            	stmt.execute("GRANT pg_write_server_files TO \""+userName.replace("\"", "\"\"")+"\"");
                            }
                        }
                    } catch (Exception e) {
                    	LOGGER.log(Level.INFO, "Grant pg_write_server_files failed for user :: {0} on default database ", userName);
                    	// Rethrown after logging, so the outer catch logs the stack trace too.
                    	// Either way, the method returns normally.
                    	throw e;
                    }
                } 
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "Unexpected error occurred in grantPrivilegeForDBUser() ", e);
        }
    }

	private void migrateSKUAssignedAttribute(){
		// Repoints SKU_ASSIGNED at O365Users.IS_LICENSED with data type "3003" for the listed
		// reports and their child reports. It does this in report column details, custom-param
		// filters and scheduled filter arrays, and then in all automation conditions. The report
		// ids gathered first drive every step but the last. Any exception stops the remaining
		// steps and is only logged.
		LOGGER.log(Level.INFO, "Updating O365Mailboxes.SKU_ASSIGNED column to O365Users.IS_LICENSED column");
		try{
			String[] reportNames = new String[] {"ARCHIVE_MAILBOXES","ARCHIVE_MAILBOXES_SIZE","DISABLED_ARCHIVE_MAILBOXES","DISCONNECTED_MAILBOXES","EQUIPMENT_MAILBOXES","EX_ONLINE_LICENSED","EX_ONLINE_UNLICENSED","HIDDEN_MAILBOXES","INACTIVE_MAILBOXES","INACTIVE_SHARED_MAILBOXES","INACTIVE_SHARED_MAILBOXES_RECEIVETIME","INACTIVE_SHARED_MAILBOXES_SENDTIME","INACTIVE_USERS","INBOX_RULES","MAILBOX_ATTACHMENTS","MAILBOX_AUDITING","MAILBOX_AUTO_REPLY_CONFIGURATION","MAILBOX_DELIVERY_INFO","MAILBOX_FORWARD_TO","MAILBOX_FORWARD_TO_EXTERNAL","MAILBOX_FORWARD_TO_INTERNAL","MAILBOX_JUNK_MAIL_CONFIGURATION","MAILBOX_LITIGATION_HOLD","MAILBOX_MESSAGE_CONFIGURATION","MAILBOX_MOBILE_DEVICES","MAILBOX_RESTRICTIONS_INFO","MAILBOX_RETENTION_POLICY","MAILBOX_SIZE","MAILBOX_SIZE_QUOTA","MAILBOX_SIZE_RESTRICTIONS","MAILBOX_STORAGE_INFO","MAILBOX_WITHOUT_DELEGATES","MAILBOX_WITHOUT_FORWARD_TO","MAILBOX_WITHOUT_INBOX_RULE","MAILBOX_WITHOUT_SWEEP_RULES","MAILTIP_SETTINGS","MBX_AND_PERMISSIONS","MBX_WITH_EMPTY_DELETED_ITEMS_ON_LOGOFF","NEVER_LOGGED_ON_EXCHANGE_USERS","O365_MAILBOXES","OWA_LOGON_USERS","RECENT_MAILBOXES","ROOM_BOOKING","ROOM_BOOKING_USAGE","ROOM_MAILBOXES","SHARED_MAILBOXES","SHARED_MBX_AND_PERMISSIONS","SWEEP_RULES","USER_WITHOUT_PHOTO","USER_WITH_PHOTO"};
			// Changing COLUMN_NAME from SKU_ASSIGNED to IS_LICENSED in O365ReportColumnDetails table.
			List<Long> affectedReportIds = new ArrayList<>();
			Criteria criteria = new Criteria(Column.getColumn("O365Reports","REPORT_NAME"), reportNames, QueryConstants.IN);
			criteria = criteria.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN));
			DataObject obj = DataAccess.get("O365Reports", criteria);
			Iterator<Row> rows = obj.getRows("O365Reports");
			while (rows.hasNext()) {
				Row row = rows.next();
				affectedReportIds.add((Long) row.get("REPORT_ID"));
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportColumnDetails");
			Criteria updateCriteria=new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), affectedReportIds.toArray(), QueryConstants.IN);
			updateCriteria=updateCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"), "SKU_ASSIGNED", QueryConstants.EQUAL));
			updateQuery.setCriteria(updateCriteria);
			updateQuery.setUpdateColumn("RESULT_TABLE_NAME", "O365Users");
			updateQuery.setUpdateColumn("RESULT_COLUMN_NAME","IS_LICENSED");
			updateQuery.setUpdateColumn("COLUMN_DATA_TYPE","3003");
			DataAccess.update(updateQuery);

			// Only custom params with a DB_FILTER_VALUE are read. Each holds a JSON array of
			// filters and is written back, changed or not.
			Criteria customParamCriteria=new Criteria(Column.getColumn("O365ReportCustomParams","REPORT_ID"), affectedReportIds.toArray(), QueryConstants.IN);
			customParamCriteria=customParamCriteria.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL));
			DataObject customParamsObj=DataAccess.get("O365ReportCustomParams",customParamCriteria);
			if(!customParamsObj.isEmpty()) {
				Iterator<Row> customParams=customParamsObj.getRows("O365ReportCustomParams");
				while(customParams.hasNext()){
					Row params = customParams.next();
					JSONArray dbFilterValue = new JSONArray(params.get("DB_FILTER_VALUE").toString());
					for (int i = 0; i < dbFilterValue.length(); i++) {
						JSONObject filter = dbFilterValue.getJSONObject(i);
						// getString throws when a filter has no COLUMN_NAME, which aborts the
						// whole migration through the outer catch.
						String columnName=filter.getString("COLUMN_NAME");
						// Matched ignoring case, so "sku_assigned" is rewritten too. TABLE_NAME
						// and COLUMN_TYPE are replaced together with the name.
						if(columnName.equalsIgnoreCase("SKU_ASSIGNED")){
							filter.put("COLUMN_NAME", "IS_LICENSED");
							filter.put("TABLE_NAME", "O365Users");
							filter.put("COLUMN_TYPE", "3003");
						}	
					}
					params.set("DB_FILTER_VALUE", dbFilterValue);
					customParamsObj.updateRow(params);
				}
				DataAccess.update(customParamsObj);
			}

			// Schedule Report Params
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ScheduleReportParams"));
			query.addJoin(new Join("O365ScheduleReportParams", "O365ScheduleReportIds", new String[] { "SCHEDULE_REPORT_MAPPING_ID" }, new String[] { "SCHEDULE_REPORT_MAPPING_ID" }, Join.INNER_JOIN));
			Criteria scheduleCriteria = new Criteria(Column.getColumn("O365ScheduleReportIds", "REPORT_ID"),affectedReportIds.toArray(), QueryConstants.IN);
			// Only FILTER_ARRAY params are read. Their PARAM_VALUE has the same array shape as
			// DB_FILTER_VALUE and is rewritten the same way.
			scheduleCriteria = scheduleCriteria.and(new Criteria(Column.getColumn("O365ScheduleReportParams", "PARAM_NAME"), "FILTER_ARRAY", QueryConstants.EQUAL));
			query.setCriteria(scheduleCriteria);
			query.addSelectColumn(Column.getColumn("O365ScheduleReportParams", "*"));
			DataObject scheduleObj = DataAccess.get(query);
			if(!scheduleObj.isEmpty()){
				Iterator<Row> scheduleParams = scheduleObj.getRows("O365ScheduleReportParams");
				while(scheduleParams.hasNext()){
					Row params = scheduleParams.next();
					JSONArray dbFilterValue = new JSONArray(params.get("PARAM_VALUE").toString());
					for (int i = 0; i < dbFilterValue.length(); i++) {
						JSONObject filter = dbFilterValue.getJSONObject(i);
						String columnName=filter.getString("COLUMN_NAME");
						if(columnName.equalsIgnoreCase("SKU_ASSIGNED")){
							filter.put("COLUMN_NAME", "IS_LICENSED");
							filter.put("TABLE_NAME", "O365Users");
							filter.put("COLUMN_TYPE", "3003");
						}
					}
					params.set("PARAM_VALUE", dbFilterValue);
					scheduleObj.updateRow(params);
				}
				DataAccess.update(scheduleObj);
			}

			// This update is not limited to the report ids: every O365Conditions row on
			// O365Mailboxes.SKU_ASSIGNED moves to O365Users.IS_LICENSED.
			UpdateQuery automationUpdateQuery = new UpdateQueryImpl("O365Conditions");
			Criteria automationUpdateCriteria=new Criteria(Column.getColumn("O365Conditions", "TABLE_NAME"), "O365Mailboxes", QueryConstants.EQUAL);
			automationUpdateCriteria=automationUpdateCriteria.and(new Criteria(Column.getColumn("O365Conditions", "COLUMN_NAME"), "SKU_ASSIGNED", QueryConstants.EQUAL));
			automationUpdateQuery.setCriteria(automationUpdateCriteria);
			automationUpdateQuery.setUpdateColumn("TABLE_NAME", "O365Users");
			automationUpdateQuery.setUpdateColumn("COLUMN_NAME", "IS_LICENSED");
			automationUpdateQuery.setUpdateColumn("DATA_TYPE", "3003");
			DataAccess.update(automationUpdateQuery);
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception in migrateSKUAssignedAttribute",e);
		}
	}

	private static void migrateGroupFilterComponentName(){
		// Renames the EXCHANGE_GROUPS_UPN_FILTER UI component and its 1-suffixed variant to the
		// EMAIL names, for the listed reports and their child reports. It then rewrites
		// TARGET_TYPE inside their scheduled UPN_GROUP_FILTER params. The two renames need
		// separate updates because each criteria matches one exact name.
		LOGGER.log(Level.INFO, "Updating EXCHANGE_GROUPS_UPN_FILTER component name to EXCHANGE_GROUPS_EMAIL_FILTER");
		try{
			// Renaming EXCHANGE_GROUPS_UPN_FILTER components in O365ReportUIComponents table for these reports.
			String[] reportNames = new String[] {"USER_EMAIL_ACTIVITY","MAIL_TRAFFIC_SUBJECT","EMAIL_ACTIVITY_BY_SHARED_MAILBOX","MAIL_SENT_BY_SHARED_MAILBOX","MAIL_RECEIVED_BY_SHARED_MAILBOX", "UNDELIVERED", "DETAILED_MALWARE_MATCHES", "DETAILED_SPAM_MATCHES", "DETAILED_DLP_POLICY_MATCHES","DETAILED_TRANSPORT_RULE_MATCHES","USER_TO_USER_EMAIL_ACTIVITY"};
			List<Long> affectedReportIds = new ArrayList<>();
			Criteria criteria = new Criteria(Column.getColumn("O365Reports","REPORT_NAME"), reportNames, QueryConstants.IN);
			criteria = criteria.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN));
			DataObject obj = DataAccess.get("O365Reports", criteria);
			Iterator<Row> rows = obj.getRows("O365Reports");
			while (rows.hasNext()) {
				Row row = rows.next();
				affectedReportIds.add((Long) row.get("REPORT_ID"));
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportUIComponents");
			Criteria updateCriteria=new Criteria(Column.getColumn("O365ReportUIComponents","REPORT_ID"),affectedReportIds.toArray(), QueryConstants.IN);
			updateCriteria=updateCriteria.and(new Criteria(Column.getColumn("O365ReportUIComponents","COMPONENT_NAME"), "EXCHANGE_GROUPS_UPN_FILTER", QueryConstants.EQUAL));
			updateQuery.setCriteria(updateCriteria);
			updateQuery.setUpdateColumn("COMPONENT_NAME", "EXCHANGE_GROUPS_EMAIL_FILTER");
			DataAccess.update(updateQuery);

			updateQuery = new UpdateQueryImpl("O365ReportUIComponents");
			updateCriteria=new Criteria(Column.getColumn("O365ReportUIComponents","REPORT_ID"), affectedReportIds.toArray(), QueryConstants.IN);
			updateCriteria=updateCriteria.and(new Criteria(Column.getColumn("O365ReportUIComponents","COMPONENT_NAME"), "EXCHANGE_GROUPS_UPN_FILTER1", QueryConstants.EQUAL));
			updateQuery.setCriteria(updateCriteria);
			updateQuery.setUpdateColumn("COMPONENT_NAME", "EXCHANGE_GROUPS_EMAIL_FILTER1");
			DataAccess.update(updateQuery);

			// Schedule Report Params
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ScheduleReportParams"));
			query.addJoin(new Join("O365ScheduleReportParams", "O365ScheduleReportIds", new String[] { "SCHEDULE_REPORT_MAPPING_ID" }, new String[] { "SCHEDULE_REPORT_MAPPING_ID" }, Join.INNER_JOIN));
			Criteria scheduleCriteria = new Criteria(Column.getColumn("O365ScheduleReportIds", "REPORT_ID"),affectedReportIds.toArray(), QueryConstants.IN);
			scheduleCriteria = scheduleCriteria.and(new Criteria(Column.getColumn("O365ScheduleReportParams", "PARAM_NAME"), "UPN_GROUP_FILTER", QueryConstants.EQUAL));
			query.setCriteria(scheduleCriteria);
			query.addSelectColumn(Column.getColumn("O365ScheduleReportParams", "*"));
			DataObject scheduleObj = DataAccess.get(query);
			if(!scheduleObj.isEmpty()){
				Iterator<Row> scheduleParams = scheduleObj.getRows("O365ScheduleReportParams");
				while(scheduleParams.hasNext()){
					Row params = scheduleParams.next();
					// PARAM_VALUE here is a JSON object, not an array. SELECTED_OBJECTS is an
					// array of arrays, OBJECTS is a flat array, and either may be absent.
					JSONObject upnGroupFilter = new JSONObject(params.get("PARAM_VALUE").toString());
					if(upnGroupFilter.has("SELECTED_OBJECTS")){
						JSONArray selectedObjects = upnGroupFilter.getJSONArray("SELECTED_OBJECTS");
						for (int i = 0; i < selectedObjects.length(); i++) {
							JSONArray objects = selectedObjects.getJSONArray(i);
							for (int j = 0; j < objects.length() ; j++) {
								JSONObject object = objects.getJSONObject(j);
								// optString returns "" for a missing TARGET_TYPE, so such entries
								// are left alone. Only the exact EXCHANGE_GROUPS_UPN_FILTER value
								// changes; the 1-suffixed variant is not touched here.
								if("EXCHANGE_GROUPS_UPN_FILTER".equals(object.optString("TARGET_TYPE")))
									object.put("TARGET_TYPE","EXCHANGE_GROUPS_EMAIL_FILTER");
							}
						}
					}

					if(upnGroupFilter.has("OBJECTS")){
						JSONArray objects = upnGroupFilter.getJSONArray("OBJECTS");
						for (int i = 0; i < objects.length(); i++) {
							JSONObject object = objects.getJSONObject(i);
							if("EXCHANGE_GROUPS_UPN_FILTER".equals(object.optString("TARGET_TYPE")))
								object.put("TARGET_TYPE","EXCHANGE_GROUPS_EMAIL_FILTER");
						}
					}
					// Every fetched row is written back, changed or not, and all are saved by the
					// single update after the loop.
					params.set("PARAM_VALUE", upnGroupFilter);
					scheduleObj.updateRow(params);
				}
				DataAccess.update(scheduleObj);
			}
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception in migrateGroupFilterComponentName",e);
		}
	}
}
