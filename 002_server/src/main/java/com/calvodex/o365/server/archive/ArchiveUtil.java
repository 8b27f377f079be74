/*
 * Manages per-account archive settings and the rows that track archive zip files, and moves legacy
 * unified audit rows into per-workload tables. Settings saved by setArchiveSettings are copied to
 * every profile by setProfilesArchiveConfig. An archive run can record a file first as an Added
 * placeholder through getArchiveFileId and later mark it Archived through updateFileName, and
 * getArchivedFiles lists only the completed rows. Work goes to Elasticsearch-backed or
 * database-backed archiver and handler singletons, chosen by ProductHandler's ES setting or, for
 * an existing file, by its stored format. migrateData drains the legacy tables batch by batch,
 * waits for collection and archiving to stop, then archives and backfills the Exchange admin
 * tables; two static flags and a lazily built map are the shared state.
 */
package com.calvodex.o365.server.archive;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.archive.es.DataArchiveHandlerImpl;
import com.calvodex.o365.server.archive.es.DataArchiverImpl;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import com.calvodex.o365.server.query.es.ESQueryBuilder;
import com.calvodex.o365.server.reports.ReportsThreadPool;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.ParsedStats;
import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveUtil {
    /**
     * Checked at the start of migrateData, which returns at once when it is true; every write to
     * it is made under the ArchiveUtil class lock.
     */
    public static boolean isMigratingData = false;
    /**
     * Set by migrateData just before it starts polling for report collection and running archives
     * to stop, and cleared when polling ends; an exception during the poll leaves it set.
     */
    public static boolean isArchiveWaitingForNativeQueue = false;
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Lazily filled cache from table name to that table's DAYS_COLUMN in O365TableArchivePolicy;
     * it stays null until getTableVSDaysColumn finds at least one policy row.
     */
    private static Map<String, String> tablesToDaysColumn = null;
    /**
     * deleteArchiveTempFolder appends an underscore and the account ID to this name and looks for
     * the folder under each account's archive directory.
     */
    protected static final String ARCHIVE_TEMP_FOLDER_NAME = "M365_Archive_Temp";

    /**
     * Saves one account's archive settings and then pushes them to the profiles. When archiving is
     * enabled, the target folder is created and probed first, and any failure there throws
     * o365.archive.permission_error before the database is touched. Later failures are logged and
     * rethrown as o365.archive.settings_error. With isUpdate false an existing row wins, and the
     * call returns without writing anything.
     */
    public static void setArchiveSettings(JSONObject archiveSettings, boolean isUpdate) throws Exception {
        String error = null;
        if (archiveSettings.getBoolean("ARCHIVE_ENABLED")) {
            try {
                // A missing ARCHIVE_TO_DIRECTORY gives new File(null), whose NullPointerException
                // also ends as the permission error. The result of mkdirs is ignored; only the
                // write probe decides whether the folder is usable.
                File file = new File(archiveSettings.optString("ARCHIVE_TO_DIRECTORY", null));
                file.mkdirs();
                checkArchiveFolderPermission(archiveSettings.optString("ARCHIVE_TO_DIRECTORY", null));
            } catch (Exception e) {
                error = "o365.archive.permission_error";
                logger.log(Level.INFO, e.getMessage(), e);
                throw new Exception(error);

            }
        }
        try {
            // Only the first matching configuration row for the account is used.
            DataObject archiveDo = CommonUtil.getPersistence().get("O365ArchiveConfiguration", new Criteria(Column.getColumn("O365ArchiveConfiguration", "O365_ACCOUNT_ID"), archiveSettings.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
            Row r = null;
            boolean dirChanged = false;
            if (!archiveDo.isEmpty()) {
                r = archiveDo.getFirstRow("O365ArchiveConfiguration");
            }
            if (r != null && !isUpdate) {
                return;
            } else if (r == null) {
                // A new row is built only when archiving is being enabled; ARCHIVE_ZIP_FILE_NAME
                // comes from the cached account name with every dot replaced by an underscore.
                if (archiveSettings.getBoolean("ARCHIVE_ENABLED")) {
                    JSONObject account = Office365Handler.getAccountsCache(Long.valueOf(archiveSettings.getLong("O365_ACCOUNT_ID")));
                    r = new Row("O365ArchiveConfiguration");
                    r.set("ARCHIVE_ENABLED", archiveSettings.get("ARCHIVE_ENABLED"));
                    r.set("O365_ACCOUNT_ID", archiveSettings.get("O365_ACCOUNT_ID"));
                    r.set("ARCHIVE_DAYS_THRESHOLD", archiveSettings.get("ARCHIVE_DAYS_THRESHOLD"));
                    r.set("ARCHIVE_TO_DIRECTORY", archiveSettings.get("ARCHIVE_TO_DIRECTORY"));
                    r.set("ARCHIVE_PASSWORD", archiveSettings.get("ARCHIVE_PASSWORD"));
                    r.set("ARCHIVE_ZIP_FILE_NAME", account.optString("O365_ACCOUNT", null).replace(".", "_"));
                    archiveDo.addRow(r);
                } else {
                    // Disabling an account that has no saved row stores nothing; NO_CHANGE is
                    // written only into the caller's JSON object.
                    archiveSettings.put("NO_CHANGE", true); // No I18N
                }
            } else {
                // Existing row with isUpdate: the enabled flag always follows the request, while
                // threshold, directory and password change only when archiving stays enabled, so
                // disabling keeps the last directory and threshold.
                r.set("ARCHIVE_ENABLED", archiveSettings.get("ARCHIVE_ENABLED"));
                r.set("O365_ACCOUNT_ID", archiveSettings.get("O365_ACCOUNT_ID"));
                String prevDir = (String) r.get("ARCHIVE_TO_DIRECTORY");
                if (archiveSettings.getBoolean("ARCHIVE_ENABLED")) {
                    String newFilePath = archiveSettings.optString("ARCHIVE_TO_DIRECTORY", null);
                    // The comparison ignores letter case, so changing only the case of the path
                    // moves no files.
                    dirChanged = !prevDir.equalsIgnoreCase(newFilePath);
                    if (dirChanged) {
                        // Files are moved before the row's directory is rewritten.
                        // moveArchivedFilesToNewDirectory catches its own exceptions, so the new
                        // directory is saved even if some files stayed behind.
                        moveArchivedFilesToNewDirectory(newFilePath, Long.valueOf(archiveSettings.get("O365_ACCOUNT_ID").toString()));
                    }
                    r.set("ARCHIVE_DAYS_THRESHOLD", archiveSettings.get("ARCHIVE_DAYS_THRESHOLD"));
                    r.set("ARCHIVE_TO_DIRECTORY", archiveSettings.get("ARCHIVE_TO_DIRECTORY"));
                    // getArchiveSettings hands out the password masked with asterisks; without
                    // PASS_CHANGED the value sent here is ignored and the stored password stays.
                    if (archiveSettings.optBoolean("PASS_CHANGED")) {
                        r.set("ARCHIVE_PASSWORD", archiveSettings.get("ARCHIVE_PASSWORD"));
                    }
                }
                archiveDo.updateRow(r);
            }

            // One write for the added or updated row; the ARCHIVE_CONFIG_ID generated for it is
            // then read back from the row and handed to the profile step.
            CommonUtil.getPersistenceLite().update(archiveDo);
            archiveSettings.put("ARCHIVE_CONFIG_ID", r.get("ARCHIVE_CONFIG_ID")); // No I18N
            // Forced to true, so every profile without its own entry in PROFILE_ARCHIVE_SETTINGS
            // is enabled along with the account.
            archiveSettings.put("PROFILE_ARCHIVE_ENABLED", true); // No I18N
            setProfilesArchiveConfig(archiveSettings);

        } catch (Exception ex) {
            // Any failure in the database part reaches the caller only as the
            // o365.archive.settings_error key; the cause goes to the log.
            error = error != null ? error : "o365.archive.settings_error";
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        if (error != null) {
            throw new Exception(error);
        }
    }

    /**
     * Moves every zip of one account into newFilePath and rewrites ARCHIVED_FILE_PATH, reading
     * O365ArchivedFiles in pages of 1000 sorted by ARCHIVED_FILE_ID. Each page is written back
     * with one update before the next is read, so an exception midway leaves earlier pages already
     * pointing at the new folder while later ones keep the old path.
     */
    private static void moveArchivedFilesToNewDirectory(String newFilePath, Long o365AccountID) {
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ArchivedFiles"));
            selectQuery.addSelectColumn(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID")); // No I18N
            selectQuery.addSelectColumn(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_PATH")); // No I18N
            selectQuery.addSelectColumn(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ZIP_NAME")); // No I18N
            selectQuery.addSelectColumn(Column.getColumn("O365ArchivedFiles", "O365_ACCOUNT_ID")); // No I18N
            selectQuery.addSortColumn(new SortColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID", true)); // No I18N
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365ArchivedFiles", "O365_ACCOUNT_ID"), o365AccountID, QueryConstants.EQUAL)); // No I18N


            //updating archive files path
            DataObject dataObject;
            // The total is counted once. The filter is on the account ID, which this loop never
            // changes, so the page windows stay aligned while rows are rewritten; with 2500 files
            // the pages start at 1, 1001 and 2001.
            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            int startCount = 1;
            int batchSize = 1000;
            Iterator<Row> iterator;
            Row row;
            while (startCount <= totalCount) {
                selectQuery.setRange(new Range(startCount, batchSize));
                dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                iterator = dataObject.getRows("O365ArchivedFiles");
                File oldFile;
                while (iterator.hasNext()) {
                    row = iterator.next();
                    // The stored folder and the zip name are joined with a backslash to find the
                    // current file.
                    oldFile = new File(row.get("ARCHIVED_FILE_PATH") + "\\" + row.get("ARCHIVED_FILE_ZIP_NAME"));
                    if (oldFile.exists()) {
                        try {
                            // Only the file is moved and the destination folder is not created
                            // here; setArchiveSettings creates it before calling. A failed move
                            // leaves the row's old path unchanged.
                            FileUtils.moveFileToDirectory(oldFile, new File(newFilePath), false);
                            row.set("ARCHIVED_FILE_PATH", newFilePath);
                            dataObject.updateRow(row);
                            logger.log(Level.INFO, "File moved to new location " + newFilePath);
                        } catch (Exception exception) {
                            logger.log(Level.WARNING, "Unable to move file " + oldFile.getAbsolutePath(), exception);
                        }
                    } else {
                        // A file not found at the old path is treated as already moved, and its
                        // row is pointed at the new folder anyway.
                        logger.log(Level.INFO, "File missing or already moved to new location " + oldFile.getAbsolutePath());
                        row.set("ARCHIVED_FILE_PATH", newFilePath);
                        dataObject.updateRow(row);
                    }
                }
                CommonUtil.getPersistenceLite().update(dataObject);
                startCount = startCount + batchSize;
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while moving archived file path to " + newFilePath, e);
        }

    }

    /**
     * Writes one O365ProfileArchiveSettings row per profile in O365ProfileDetails under the
     * configuration in ARCHIVE_CONFIG_ID, updating rows that exist and adding the rest, all in a
     * single update at the end. Profiles are read with no criteria, so every profile gets a row
     * under this configuration. Failures are logged and not rethrown, which leaves every profile
     * row as it was.
     */
    public static void setProfilesArchiveConfig(JSONObject archiveSettings) {
        try {
            DataObject profilesDO = CommonUtil.getPersistenceLite().get("O365ProfileDetails", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileArchiveSettings", "ARCHIVE_CONFIG_ID"), archiveSettings.get("ARCHIVE_CONFIG_ID"), QueryConstants.EQUAL);
            DataObject archiveDO = CommonUtil.getPersistenceLite().get("O365ProfileArchiveSettings", criteria);

            Row profile, archiveRow;
            Iterator<Row> rows = profilesDO.getRows("O365ProfileDetails");
            boolean isAdd;
            while (rows.hasNext()) {
                profile = rows.next();
                criteria = new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ID"), profile.get("PROFILE_ID"), QueryConstants.EQUAL);
                // Existing rows were loaded once for this configuration, and each profile's row is
                // found among them in memory by PROFILE_ID.
                archiveRow = archiveDO.getRow("O365ProfileArchiveSettings", criteria);
                isAdd = false;
                if (archiveRow == null) {
                    isAdd = true;
                    archiveRow = new Row("O365ProfileArchiveSettings");
                }
                archiveRow.set("ARCHIVE_CONFIG_ID", archiveSettings.get("ARCHIVE_CONFIG_ID"));
                archiveRow.set("PROFILE_ID", profile.get("PROFILE_ID"));

                // Each profile gets the account-level threshold (default 180) and enabled flag
                // unless PROFILE_ARCHIVE_SETTINGS holds an entry keyed by that profile's
                // PROFILE_ID. In that case the entry's values win and the account-level ones
                // fill in what is missing.
                if (!archiveSettings.has("PROFILE_ARCHIVE_SETTINGS") || !archiveSettings.getJSONObject("PROFILE_ARCHIVE_SETTINGS").has(profile.get("PROFILE_ID").toString())) {
                    archiveRow.set("ARCHIVE_DAYS_THRESHOLD", archiveSettings.optLong("ARCHIVE_DAYS_THRESHOLD", 180l));
                    archiveRow.set("PROFILE_ARCHIVE_ENABLED", archiveSettings.optBoolean("PROFILE_ARCHIVE_ENABLED", false));
                } else {
                    JSONObject profileSettings = archiveSettings
                            .getJSONObject("PROFILE_ARCHIVE_SETTINGS").getJSONObject(profile.get("PROFILE_ID").toString());
                    // Unlike the branch above, the fallbacks here use getLong and getBoolean, so
                    // when a profile has an entry but the account-level ARCHIVE_DAYS_THRESHOLD or
                    // PROFILE_ARCHIVE_ENABLED is absent, an exception skips the whole update.
                    // Example: account threshold 90 and an entry holding only
                    // ARCHIVE_DAYS_THRESHOLD 30 give that profile 30 and the account's enabled
                    // flag.
                    archiveRow.set("ARCHIVE_DAYS_THRESHOLD", profileSettings.optLong("ARCHIVE_DAYS_THRESHOLD", archiveSettings.getLong("ARCHIVE_DAYS_THRESHOLD")));
                    archiveRow.set("PROFILE_ARCHIVE_ENABLED", profileSettings.optBoolean("PROFILE_ARCHIVE_ENABLED", archiveSettings.getBoolean("PROFILE_ARCHIVE_ENABLED")));
                }
                if (isAdd) {
                    archiveDO.addRow(archiveRow);
                } else {
                    archiveDO.updateRow(archiveRow);
                }

            }
            CommonUtil.getPersistenceLite().update(archiveDO);

        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

    }

    /**
     * Returns one page of archived files for ARCHIVE_CONFIG_ID, joined to their profiles, together
     * with the sort used and a NAV object holding PAGE, START_COUNT, END_COUNT and TOTAL_COUNT.
     * Any exception is logged and whatever was put into result so far is returned, possibly an
     * empty object.
     */
    public static JSONObject getArchivedFiles(JSONObject details) {
        JSONObject result = new JSONObject();
        DataSet ds = null;
        Connection con = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ArchivedFiles"));
            // Left joins keep files without a profile link, but the ARCHIVE_CONFIG_ID criterion
            // below is on O365ProfileArchiveSettings, so only files reached through a profile
            // setting of that configuration match.
            selectQuery.addJoin(new Join("O365ArchivedFiles", "O365ProfileArchivedFiles", new String[]{"ARCHIVED_FILE_ID"}, new String[]{"ARCHIVED_FILE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("O365ProfileArchivedFiles", "O365ProfileArchiveSettings", new String[]{"PROFILE_ARCHIVE_CONFIG_ID"}, new String[]{"PROFILE_ARCHIVE_CONFIG_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("O365ProfileArchiveSettings", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        
            // An empty row of the table supplies its full column list; each column is aliased as
            // table/column so it can be read back by that name and stored under the part after the
            // slash.
            Row f = new Row("O365ArchivedFiles");
            List columns = new ArrayList();
            for (String column : f.getColumns()) {
                selectQuery.addSelectColumn(Column.getColumn("O365ArchivedFiles", column, "O365ArchivedFiles/" + column));
                columns.add("O365ArchivedFiles/" + column);
            }
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileDetails", "SERVICE_DISPLAY_NAME", "O365ProfileDetails/SERVICE_DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileDetails", "O365_SERVICE", "O365ProfileDetails/O365_SERVICE"));
      
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileDetails", "CATEGORY", "O365ProfileDetails/CATEGORY"));
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileArchivedFiles", "PROFILE_ARCHIVE_CONFIG_ID", "O365ProfileArchivedFiles/PROFILE_ARCHIVE_CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileArchivedFiles", "ARCHIVED_FILE_ID", "O365ProfileArchivedFiles/ARCHIVED_FILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileDetails", "DISPLAY_NAME", "O365ProfileDetails/DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ID", "O365ProfileArchiveSettings/PROFILE_ID"));
            Criteria c = new Criteria(Column.getColumn("O365ProfileArchiveSettings", "ARCHIVE_CONFIG_ID"), details.optLong("ARCHIVE_CONFIG_ID"), QueryConstants.EQUAL);
            // A service or profile value of -1 means no filter on that field.
            if (details.has("O365_SERVICE") && !details.optString("O365_SERVICE", null).equalsIgnoreCase("-1")) {
                c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), details.get("O365_SERVICE"), QueryConstants.EQUAL));
            }
            if (details.has("PROFILE_ID") && !Objects.equals(Long.valueOf(details.getLong("PROFILE_ID")), Long.valueOf(-1))) {
                c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), details.get("PROFILE_ID"), QueryConstants.EQUAL));
            }
           // ARCHIVE_STATUS is matched with CONTAINS. Rows still marked Added are excluded in
           // every case: getArchiveFileId inserts them as placeholders, and only updateFileName
           // sets the file name and the Archived status.
           if(details.has("ARCHIVE_STATUS")){
               c = c.and(new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_STATUS"), details.get("ARCHIVE_STATUS"), QueryConstants.CONTAINS, false));
            }  
            c = c.and(new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_STATUS"), "Added", QueryConstants.NOT_EQUAL, false));
            c = c.and(new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_NAME"), null, QueryConstants.NOT_EQUAL));

            selectQuery.setCriteria(c);
            SortColumn sortColumn = null;
            String sortCol = "ARCHIVED_DATE";
            String sortTable = "O365ArchivedFiles";
            // The requested sort column is accepted only if it is O365_SERVICE or CATEGORY, read
            // from O365ProfileDetails, or a column of O365ArchivedFiles matched
            // case-insensitively; anything else falls back to ARCHIVED_DATE. SORT_ASC defaults to
            // false when absent.
            if (details.has("SORT_COLUMN")) {
                String requestedCol = details.optString("SORT_COLUMN", null);
                if (requestedCol != null) {
                    if (requestedCol.equalsIgnoreCase("O365_SERVICE") || requestedCol.equalsIgnoreCase("CATEGORY")) {
                        sortCol = requestedCol;
                        sortTable = "O365ProfileDetails";
                    } else if (isArchivedFilesColumn(f, requestedCol)) {
                        sortCol = requestedCol;
                        sortTable = "O365ArchivedFiles";
                    }
                }
            }

            sortColumn = new SortColumn(Column.getColumn(sortTable, sortCol, sortTable + "/" + sortCol), details.optBoolean("SORT_ASC"));

            selectQuery.addSortColumn(sortColumn);
            // SORT_COLUMN echoes the name as the caller sent it when accepted, so its letter case
            // can differ from the real column.
            result.put("SORT_COLUMN", sortCol);
            result.put("SORT_ASC", details.optBoolean("SORT_ASC"));
            JSONObject nav = details.optJSONObject("NAV");
            if (nav == null) {
                nav = new JSONObject();
                nav.put("PAGE", 1);
                nav.put("ROWS", 25);
            }

            DBQuery dbQuery = new DBQuery(selectQuery);
            dbQuery.setUnionQuery(false);

            int size = dbQuery.getCount();
            int count = nav.optInt("ROWS", 25);
            int page = nav.optInt("PAGE", 1);

            // A page of -1 or past the end moves to the last page. Example: 60 files, 25 rows,
            // page 5 gives maxPage 2 and 60 % 25 = 10, so page becomes 3, the range starts at 51
            // and, with 10 rows read, END_COUNT is 60. A ROWS value of 0 is divided as 1.
            int maxPage = size / (count != 0 ? count : 1);
            if (page == -1 || page > maxPage) {
                if (size % (count != 0 ? count : 1) == 0) {
                    page = maxPage;
                } else {
                    page = maxPage + 1;
                }
            }
            // With no files, page works out to 0; NAV then reports page 1, START_COUNT 0 and
            // END_COUNT 0.
            nav.put("PAGE", page != 0 ? page : 1);
            nav.put("START_COUNT", size != 0 ? (1 + (count * page) - count) : 0);
            nav.put("TOTAL_COUNT", size);

            Range r = new Range((1 + (count * page) - count), count);
            dbQuery.setRange(r);
            JSONArray files = new JSONArray();
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            // The query runs over a raw connection, which the finally block closes together with
            // the data set.
            ds = relAPI.executeQuery(dbQuery.getSelectSQL(), con);

            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            // Dates are formatted with the SimpleDateFormat that TimeZoneHandler gives for the
            // logged-in user's ID.
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());

            while (ds.next()) {
                JSONObject file = new JSONObject();
                for (String col : (List<String>) columns) {
                    file.put(col.substring(col.indexOf("/") + 1), ds.getValue(col));
                }

                // Service and profile display names are stored as resource keys and translated
                // here with the default bundle.
                file.put("SERVICE_DISPLAY_NAME", rb.getString(ds.getAsString("O365ProfileDetails/SERVICE_DISPLAY_NAME")));
                file.put("DISPLAY_NAME", rb.getString(ds.getAsString("O365ProfileDetails/DISPLAY_NAME")));
                Timestamp date = (Timestamp) ds.getValue("O365ArchivedFiles/ARCHIVED_DATE");
                file.put("ARCHIVED_DATE", sdf.format(date));

                // Files from Elasticsearch store their range as plain epoch millis and are
                // formatted directly; for other formats the value goes through
                // TimeZoneHandler.getUTCDate first. A missing value is shown as a dash.
                boolean isESFormat = ds.getAsString("O365ArchivedFiles/ARCHIVED_FILE_FORMAT").toLowerCase().contains("elasticsearch");

                file.put("START_TIME_IN_MILLIS", ds.getValue("O365ArchivedFiles/START_TIME_IN_MILLIS") == null ? "-"
                        : isESFormat ? sdf.format(ds.getAsLong("O365ArchivedFiles/START_TIME_IN_MILLIS")) : sdf.format(TimeZoneHandler.getUTCDate(ds.getAsLong("O365ArchivedFiles/START_TIME_IN_MILLIS"))));
                file.put("END_TIME_IN_MILLIS", ds.getValue("O365ArchivedFiles/END_TIME_IN_MILLIS") == null ? "-"
                        : isESFormat ? sdf.format(ds.getAsLong("O365ArchivedFiles/END_TIME_IN_MILLIS")) : sdf.format(TimeZoneHandler.getUTCDate(ds.getAsLong("O365ArchivedFiles/END_TIME_IN_MILLIS"))));
                file.put("RESTORED_DATE", ds.getValue("O365ArchivedFiles/RESTORED_DATE") == null ? "-" : sdf.format(ds.getValue("O365ArchivedFiles/RESTORED_DATE")));
                // The handler here follows the current ES setting, not the file's
                // ARCHIVED_FILE_FORMAT as getArchiveHandlerInstance does; its hasFile answer fills
                // IN_USE.
                DataArchiveHandler dataArchiveHandler = ProductHandler.isESEnabled() ? com.calvodex.o365.server.archive.es.DataArchiveHandlerImpl.getInstance() :
                        com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl.getInstance();
                file.put("IN_USE", dataArchiveHandler.hasFile(ds.getAsLong("O365ArchivedFiles/ARCHIVED_FILE_ID")));
                files.put(file);
            }
            // END_COUNT counts the rows actually read, so a short last page ends at TOTAL_COUNT.
            nav.put("END_COUNT", size != 0 ? ((count * page) - count) + files.length() : 0);
            result.put("FILES", files);
            result.put("NAV", nav);

        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            DBUtil.safeClose(con, ds);
        }

        return result;
    }

    /**
     * Case-insensitive lookup of a name among the table's columns; getArchivedFiles uses it so
     * that only a real column name reaches the sort clause.
     */
    private static boolean isArchivedFilesColumn(Row archivedFilesRow, String columnName) {
        for (String column : archivedFilesRow.getColumns()) {
            if (column.equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tags the event with the archive activity category and hands it to the audit handler; audit
     * failures are logged and do not reach the archive or restore that called it.
     */
    public static void addToHDDAudit(JSONObject event) {
        try {
            event.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_ARCHIVE);
            HDTAuditHandler.updateHDDAudit(event, false);
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Starts a new thread and returns at once. The thread does nothing if a file archive is
     * running in either handler; otherwise it runs the archiver's pre-process, archives data with
     * IS_META_TABLES_ONLY true and IS_PARENT_TABLE_ONLY false, then writes the data engine to
     * files with a null configuration ID. The steps run one after another, and errors are only
     * logged.
     */
    public static void startArchive() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isArchiveToFileInProgress()) {
                        DataArchiver archiver = ProductHandler.isESEnabled() ? com.calvodex.o365.server.archive.es.DataArchiverImpl.getInstance() :
                                com.calvodex.o365.server.archive.db.DataArchiverImpl.getInstance();
                        archiver.archivePreProcess(null);
                        JSONObject props = new JSONObject();
                        props.put("IS_META_TABLES_ONLY", true);
                        props.put("IS_PARENT_TABLE_ONLY", false);
                        archiver.archiveData(props);
                        logger.log(Level.INFO, "Archiving tables to files");
                        DataArchiveHandler dataArchiveHandler = ProductHandler.isESEnabled() ? com.calvodex.o365.server.archive.es.DataArchiveHandlerImpl.getInstance() :
                                com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl.getInstance();
                        dataArchiveHandler.archiveDataEngineToFile(null);
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                }
            }
        }).start();
    }

    /**
     * Drains the legacy unified audit tables, waits until collection and any archive run have
     * stopped, then archives and backfills the Exchange admin tables. It returns at once when
     * isMigratingData is already true; the final reset of the flag sits after the try, so it also
     * runs after an exception.
     */
    public static void migrateData() {
        if (isMigratingData) {
            return;
        }
        synchronized (ArchiveUtil.class) {
            isMigratingData = true;
        }
        try {
            int i = 0;
            logger.log(Level.INFO, "Starting to migrate data by checkAndMigrateDataByBatch");
            synchronized (ArchiveUtil.class) {
                isMigratingData = false;
            }
            if (!DBUtil.isTableEmpty("O365UnifiedAuditLogs")) {
                // checkAndMigrateDataByBatch returns true while it still reads rows and false once
                // the source is empty or a batch fails, which ends the loop.
                while (checkAndMigrateDataByBatch()) {
                    logger.log(Level.INFO, "Migrate Batch:" + i);
                    i++;
                }
                logger.log(Level.INFO, "checkAndMigrateDataByBatch done");
            }else{
                logger.log(Level.INFO, "No data to migrate started");
                // With O365UnifiedAuditLogs empty, the delete on O365UnifiedAuditLogs1 is built
                // with no criteria, and the number of deleted rows is logged.
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365UnifiedAuditLogs1");
                deleteQuery.setCriteria(null);
                logger.log(Level.INFO, "O365UnifiedAuditLogs1 Deleted Rows:" +DBUtil.executeQuery(RelationalAPI.getInstance().getDeleteSQL(deleteQuery), true));
            }
            synchronized (ArchiveUtil.class) {
                isMigratingData = false;
            }
            isArchiveWaitingForNativeQueue = true;
            DataArchiver archiver = null;
            archiver = ProductHandler.isESEnabled() ? com.calvodex.o365.server.archive.es.DataArchiverImpl.getInstance() :
                    com.calvodex.o365.server.archive.db.DataArchiverImpl.getInstance();
            // Polls every five seconds; the wait has no limit while reports, audit collection or
            // an archive keep running.
            while (isArchiveSupportedReportsCollectingData()
                    || archiver.isArchiveInProgress()) {
                Thread.sleep(5000);
            }
            isArchiveWaitingForNativeQueue = false;
            logger.log(Level.INFO, "splitTablesBySize invoked");
            JSONObject props = new JSONObject();
            props.put("IS_META_TABLES_ONLY", true);
             props.put("IS_PARENT_TABLE_ONLY", false);
            // The archive pass starts only after the poll, and the Exchange admin backfill runs
            // last.
            archiver.archiveData(props);
            logger.log(Level.INFO, "splitTablesBySize completed");
            updateExchangeAdminTable();
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        synchronized (ArchiveUtil.class) {
            isMigratingData = false;
        }
    }

    /**
     * Moves up to 50000 joined rows from the unified audit tables into the per-workload tables,
     * then deletes the moved rows from both sources. It returns true whenever any row was read, so
     * migrateData keeps calling it until the source is drained. An exception is logged and false
     * is returned, so the loop in migrateData stops.
     */
    public static boolean checkAndMigrateDataByBatch() {
        DataSet dataSet = null;
        Connection connection = null;
        Boolean available = false;

        try {
            logger.log(Level.INFO, "checkAndMigrateDataByBatch Started");

            // Each list gives the target columns of one per-workload table, in the order they are
            // filled. In the copy loop AUDIT_LOG_ID takes the source OBJECT_ID, OBJECT_ID takes
            // TARGET_OBJECT, CREATION_TIME_IN_MILLIS is getTime of CREATION_TIME, AUDIT_LOG_SCOPE
            // stays null, and every other column is copied from the source column of the same
            // name.
            JSONArray adNewColumns = new JSONArray("[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"AZURE_AD_EVENT_TYPE\",\"EXTENDED_PROPERTIES\",\"MODIFIED_PROPERTIES\",\"APPLICATION\",\"CLIENT\",\"LOGIN_STATUS\",\"USER_DOMAIN\",\"ACTOR\",\"ACTOR_CONTEXT_ID\",\"ACTOR_IP_ADDRESS\",\"INTER_SYSTEM_ID\",\"INTRA_SYSTEM_ID\",\"SUPPORT_TICKET_ID\",\"TARGET\",\"TARGET_CONTEXT_ID\",\"LOGON_ERROR\",\"APPLICATION_ID\",\"O365_ACCOUNT_ID\"]");
            JSONArray oldADColumns = new JSONArray("[\"OBJECT_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"TARGET_OBJECT\",\"USER_ID\",\"CLIENT_IP\",\"\",\"AZURE_AD_EVENT_TYPE\",\"EXTENDED_PROPERTIES\",\"MODIFIED_PROPERTIES\",\"APPLICATION\",\"CLIENT\",\"LOGIN_STATUS\",\"USER_DOMAIN\",\"ACTOR\",\"ACTOR_CONTEXT_ID\",\"ACTOR_IP_ADDRESS\",\"INTER_SYSTEM_ID\",\"INTRA_SYSTEM_ID\",\"SUPPORT_TICKET_ID\",\"TARGET\",\"TARGET_CONTEXT_ID\",\"LOGON_ERROR\",\"APPLICATION_ID\",\"O365_ACCOUNT_ID\"]");
            JSONArray spNewColumns = new JSONArray("[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"SITE\",\"ITEM_TYPE\",\"EVENT_SOURCE\",\"SOURCE_NAME\",\"USER_AGENT\",\"MACHINE_DOMAIN_INFO\",\"MACHINE_ID\",\"SITE_URL\",\"SOURCE_RELATIVE_URL\",\"SOURCE_FILE_NAME\",\"SOURCE_FILE_EXTENSION\",\"DESTINATION_RELATIVE_URL\",\"DESTINATION_FILE_NAME\",\"DESTINATION_FILE_EXTENSION\",\"USER_SHARED_WITH\",\"SHARING_TYPE\",\"TARGET_USER_OR_GROUP_NAME\",\"TARGET_USER_OR_GROUP_TYPE\",\"EVENT_DATA\",\"CUSTOM_EVENT\",\"MODIFIED_PROPERTIES\",\"O365_ACCOUNT_ID\"]");
            JSONArray oldSPColumns = new JSONArray("[\"OBJECT_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"TARGET_OBJECT\",\"USER_ID\",\"CLIENT_IP\",\"\",\"SITE\",\"ITEM_TYPE\",\"EVENT_SOURCE\",\"SOURCE_NAME\",\"USER_AGENT\",\"MACHINE_DOMAIN_INFO\",\"MACHINE_ID\",\"SITE_URL\",\"SOURCE_RELATIVE_URL\",\"SOURCE_FILE_NAME\",\"SOURCE_FILE_EXTENSION\",\"DESTINATION_RELATIVE_URL\",\"DESTINATION_FILE_NAME\",\"DESTINATION_FILE_EXTENSION\",\"USER_SHARED_WITH\",\"SHARING_TYPE\",\"TARGET_USER_OR_GROUP_NAME\",\"TARGET_USER_OR_GROUP_TYPE\",\"EVENT_DATA\",\"CUSTOM_EVENT\",\"MODIFIED_PROPERTIES\",\"O365_ACCOUNT_ID\"]");
            JSONArray swayNewColumns = new JSONArray("[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"OBJECT_TYPE\",\"ENDPOINT\",\"BROWSER_NAME\",\"DEVICE_TYPE\",\"SWAY_LOOKUP_ID\",\"SITE_URL\",\"OPERATION_RESULT\",\"O365_ACCOUNT_ID\"]");
            JSONArray oldSwayColumns = new JSONArray("[\"OBJECT_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"TARGET_OBJECT\",\"USER_ID\",\"CLIENT_IP\",\"\",\"OBJECT_TYPE\",\"ENDPOINT\",\"BROWSER_NAME\",\"DEVICE_TYPE\",\"SWAY_LOOKUP_ID\",\"SITE_URL\",\"OPERATION_RESULT\",\"O365_ACCOUNT_ID\"]");
            JSONArray compNewColumns = new JSONArray("[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"POLICY_DETAILS\",\"SHAREPOINT_METADATA\",\"EXCHANGE_METADATA\",\"EXCEPTION_INFO\",\"SENSITIVEINFO_DETEC_ISINCLUD\",\"CMDLET_START_TIME\",\"CLIENT_REQUEST_ID\",\"CMDLET_VERSION\",\"EFFECTIVE_ORGANIZATION\",\"USER_SERVICE_PLAN\",\"CLIENT_APPLICATION\",\"PARAMETERS\",\"DATA_CENTER_SECURITY_EVENTTYPE\",\"ELEVATION_TIME\",\"ELEVATION_APPROVER\",\"ELEVATION_APPROVED_TIME\",\"ELEVATION_REQUESTID\",\"ELEVATION_ROLE\",\"ELEVATION_DURATION\",\"GENERIC_INFO\",\"COMPLIANCE_EVENT_TYPE\",\"O365_ACCOUNT_ID\"]");
            JSONArray oldCompColumns = new JSONArray("[\"OBJECT_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"TARGET_OBJECT\",\"USER_ID\",\"CLIENT_IP\",\"\",\"POLICY_DETAILS\",\"SHAREPOINT_METADATA\",\"EXCHANGE_METADATA\",\"EXCEPTION_INFO\",\"SENSITIVEINFO_DETEC_ISINCLUD\",\"START_TIME\",\"CLIENT_REQUEST_ID\",\"CMDLET_VERSION\",\"EFFECTIVE_ORGANIZATION\",\"USER_SERVICE_PLAN\",\"CLIENT_APPLICATION\",\"PARAMETERS\",\"DATA_CENTER_SECURITY_EVENTTYPE\",\"ELEVATION_TIME\",\"ELEVATION_APPROVER\",\"ELEVATION_APPROVED_TIME\",\"ELEVATION_REQUESTID\",\"ELEVATION_ROLE\",\"ELEVATION_DURATION\",\"GENERIC_INFO\",\"COMPLIANCE_EVENT_TYPE\",\"O365_ACCOUNT_ID\"]");
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365UnifiedAuditLogs"));
            // The left join on OBJECT_ID adds the second table's columns; names it shares with the
            // first table are selected only from O365UnifiedAuditLogs, because tColumns skips
            // duplicates.
            selectQuery.addJoin(new Join("O365UnifiedAuditLogs", "O365UnifiedAuditLogs1", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.LEFT_JOIN));
            Row uR = new Row("O365UnifiedAuditLogs");
            Row uR1 = new Row("O365UnifiedAuditLogs1");
            ArrayList<String> tColumns = new ArrayList<>();
            for (String column : uR.getColumns()) {
                if(!tColumns.contains(column)) {
                    selectQuery.addSelectColumn(Column.getColumn("O365UnifiedAuditLogs", column));
                    tColumns.add(column);
                }
            }
            for (String column : uR1.getColumns()) {
                if(!tColumns.contains(column)) {
                    selectQuery.addSelectColumn(Column.getColumn("O365UnifiedAuditLogs1", column));
                    tColumns.add(column);
                }
            }
            // At most 50000 rows per call; migrated rows are deleted from the source, so the next
            // call reads the remaining rows from the top again.
            selectQuery.setRange(new Range(0, 50000));
            SortColumn sortColumn = new SortColumn(Column.getColumn("O365UnifiedAuditLogs", "O365_ACCOUNT_ID"), false, false);
            selectQuery.addSortColumn(sortColumn);
            logger.log(Level.INFO,relationalAPI.getSelectSQL(selectQuery));
            int count = 0;

            String tableName = "";
            // Pending rows and their source OBJECT_IDs are kept per target table, in matching
            // order, until a flush writes them and deletes their sources.
            Hashtable<String, ArrayList<Row>> rows = new Hashtable<>();
            rows.put("O365AzureADAuditLogs", new ArrayList<Row>());
            rows.put("O365SharePointAuditLogs", new ArrayList<Row>());
            rows.put("O365SwayAuditLogs", new ArrayList<Row>());
            rows.put("O365ComplianceAuditLogs", new ArrayList<Row>());


            Hashtable<String, ArrayList<String>> ids = new Hashtable<>();
            ids.put("O365AzureADAuditLogs", new ArrayList<String>());
            ids.put("O365SharePointAuditLogs", new ArrayList<String>());
            ids.put("O365SwayAuditLogs", new ArrayList<String>());
            ids.put("O365ComplianceAuditLogs", new ArrayList<String>());
            JSONArray columns = null;
            List<String> unknownWorkloads = new ArrayList<String>();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery,connection);
            logger.log(Level.INFO, "Dataset obtained..starting migration");
            while (dataSet.next()) {
                available = true;
                String workLoad = dataSet.getAsString("WORKLOAD");
                String recordType = dataSet.getAsString("RECORD_TYPE");
                tableName = null;
                // Routing tests the workload name or one of the listed RECORD_TYPE codes, in this
                // order, and the first match wins; a row matching none is only remembered for
                // deletion at the end.
                if("AzureActiveDirectory".equalsIgnoreCase(workLoad) || "8".equalsIgnoreCase(recordType) || "15".equalsIgnoreCase(recordType) || "9".equalsIgnoreCase(recordType)) {
                       tableName = "O365AzureADAuditLogs"; //No I18N
                       columns = adNewColumns;
                }
                else if("SharePoint".equalsIgnoreCase(workLoad) || "OneDrive".equalsIgnoreCase(workLoad) || "4".equalsIgnoreCase(recordType) || "14".equalsIgnoreCase(recordType) || "6".equalsIgnoreCase(recordType)){
                    tableName = "O365SharePointAuditLogs"; //No I18N
                    columns = spNewColumns;
                }

                else if("Sway".equalsIgnoreCase(workLoad) || "12".equalsIgnoreCase(recordType)){
                    tableName = "O365SwayAuditLogs"; //No I18N
                    columns = swayNewColumns;
                }
                else if("Compliance".equalsIgnoreCase(workLoad) || "DataCenterSecurity".equalsIgnoreCase(workLoad) || "SecurityComplianceCenter".equalsIgnoreCase(workLoad) || "11".equalsIgnoreCase(recordType) || "18".equalsIgnoreCase(recordType) || "24".equalsIgnoreCase(recordType)){
                    tableName = "O365ComplianceAuditLogs"; //No I18N
                    columns = compNewColumns;
                }


                if(tableName != null){
                    Row r = new Row(tableName);
                    for (int i = 0; i < columns.length(); i++) {
                        // Example: a source row with OBJECT_ID X and TARGET_OBJECT Y becomes a
                        // target row with AUDIT_LOG_ID X and OBJECT_ID Y.
                        if(columns.optString(i, null).equalsIgnoreCase("AUDIT_LOG_ID")) {
                            r.set(columns.optString(i, null), dataSet.getValue("OBJECT_ID"));
                        }else if(columns.optString(i, null).equalsIgnoreCase("OBJECT_ID")) {
                            r.set(columns.optString(i, null), dataSet.getValue("TARGET_OBJECT"));
                        }else if(columns.optString(i, null).equalsIgnoreCase("CREATION_TIME_IN_MILLIS")) {
                            // A null CREATION_TIME makes getTime throw here, and the whole call
                            // then returns false.
                            Date date = dataSet.getAsDate("CREATION_TIME");
                            r.set(columns.optString(i, null), date.getTime());
                        }else if(columns.optString(i, null).equalsIgnoreCase("AUDIT_LOG_SCOPE")) {
                            r.set(columns.optString(i, null), null);
                        }else {
                            r.set(columns.optString(i, null), dataSet.getValue(columns.optString(i, null)));
                        }
                    }
                    rows.get(tableName).add(r);
                    // The source key is recorded so the flush can delete the same rows from both
                    // legacy tables.
                    ids.get(tableName).add((String) dataSet.getValue("OBJECT_ID"));
                count++;
                }
                else{
                    unknownWorkloads.add((String) dataSet.getValue("OBJECT_ID"));
                    logger.log(Level.INFO, "Unknown workload:", workLoad);
                    logger.log(Level.INFO, "Unknown recordtype:", recordType);
                }
                // count grows only for routed rows and is never reset, so the flush runs at 5000,
                // 10000 and so on; it also runs while count is still 0, for example after unknown
                // rows at the start.
                if (count % 5000 == 0) {
                    logger.log(Level.INFO, "Updating to new tables... "+ count);
                    ArrayList<String> tables = new ArrayList<>();
                    tables.add("O365AzureADAuditLogs");
                    tables.add("O365SharePointAuditLogs");
                    tables.add("O365SwayAuditLogs");
                    tables.add("O365ComplianceAuditLogs");

                    WritableDataObject writableDataObject;
                    ArrayList<String> list;
                    ArrayList<Row> rowList;
                    for (String table : tables) {
                        writableDataObject = new WritableDataObject();
                        list = ids.get(table);
                        rowList = rows.get(table);
                        logger.log(Level.INFO, table +":" + rowList.size());
                        String[] pks = list.toArray(new String[list.size()]);
                        Column col = Column.getColumn(table, "AUDIT_LOG_ID");
                        // Rows already stored under these AUDIT_LOG_IDs are loaded, and only
                        // pending rows that getRow does not find among them are added.
                        Criteria crit = new Criteria(col, pks, QueryConstants.IN, false);
                        DataObject obj = CommonUtil.getPersistence().get(table, crit);
                        Row oldRow;
                        for (Row logRow : rowList) {
                            oldRow = obj.getRow(table, logRow);
                            if (oldRow == null) {
                                writableDataObject.addRow(logRow);
                            }
                        }
                        CommonUtil.getPersistenceLite().update(writableDataObject);
                        // Source rows are deleted from both legacy tables for every pending ID,
                        // whether its row was inserted or already present.
                        crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"), pks, QueryConstants.IN, false);
                        CommonUtil.getPersistenceLite().delete(crit);
                        crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs1", "OBJECT_ID"), pks, QueryConstants.IN, false);
                        CommonUtil.getPersistenceLite().delete(crit);
                        // Fresh lists replace the flushed ones, so the next 5000 rows start empty.
                        ids.put(table, new ArrayList<String>());
                        rows.put(table, new ArrayList<Row>());
                    }
                }
            }
            logger.log(Level.INFO, "dataSet finished..");
            // Final flush for what remains after the last multiple of 5000; tables with nothing
            // pending are skipped.
            ArrayList<String> tables = new ArrayList<>();
            tables.add("O365AzureADAuditLogs");
            tables.add("O365SharePointAuditLogs");
            tables.add("O365SwayAuditLogs");
            tables.add("O365ComplianceAuditLogs");

            WritableDataObject writableDataObject;
            ArrayList<String> list;
            ArrayList<Row> rowList;
            for (String table : tables) {
                logger.log(Level.INFO, "Updating to new tables outside..." + table);
                writableDataObject = new WritableDataObject();
                list = ids.get(table);
                rowList = rows.get(table);
                logger.log(Level.INFO, table+":" + rowList.size());
                if (!rowList.isEmpty()) {

                    String[] pks = list.toArray(new String[list.size()]);
                    Column col = Column.getColumn(table, "AUDIT_LOG_ID");
                    Criteria crit = new Criteria(col, pks, QueryConstants.IN, false);
                    DataObject obj = CommonUtil.getPersistence().get(table, crit);
                    Row oldRow;
                    for (Row logRow : rowList) {
                        oldRow = obj.getRow(table, logRow);
                        if (oldRow == null) {
                            writableDataObject.addRow(logRow);
                        }
                    }
                    CommonUtil.getPersistenceLite().update(writableDataObject);
                    crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"), pks, QueryConstants.IN, false);
                    CommonUtil.getPersistenceLite().delete(crit);
                    crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs1", "OBJECT_ID"), pks, QueryConstants.IN, false);
                    CommonUtil.getPersistenceLite().delete(crit);
                    ids.put(table, new ArrayList<String>());
                    rows.put(table, new ArrayList<Row>());
                }
            }
            // Rows with an unknown workload are deleted without being copied, so later batches do
            // not read them again.
            if(!unknownWorkloads.isEmpty() && unknownWorkloads.size() > 0){
                Object[] workLoads = unknownWorkloads.toArray();
                logger.info("UNKNOWN OBJCTS :  "+ Arrays.toString(workLoads));
                Criteria crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"), workLoads, QueryConstants.IN, false);
                CommonUtil.getPersistenceLite().delete(crit);
                crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs1", "OBJECT_ID"), workLoads, QueryConstants.IN, false);
                CommonUtil.getPersistenceLite().delete(crit);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            available = false;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        logger.log(Level.INFO, "Batch completed.. available for next migration:" + available);
        // True whenever the data set produced a row, including rows that were only deleted as
        // unknown.
        return available;
    }


    /**
     * Backfills AUDIT_LOG_ID and DATE_IN_MILLIS in O365ExchangeAdminActivity and its meta tables
     * for rows whose AUDIT_LOG_ID is null. Each table is counted first and updated only when it
     * has such rows; an exception stops the remaining tables and is only logged.
     */
    public static void updateExchangeAdminTable() {

        logger.log(Level.INFO, "updateExchangeAdminTable invoked");
        try {
            ArrayList<String> tables = DBMetaDataHandler.getInstance().getMetaTableNames("O365ExchangeAdminActivity", null, null);
            tables.add("O365ExchangeAdminActivity");
            for (String table : tables) {
                logger.log(Level.INFO, "Table to update "+table);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
                selectQuery.addSelectColumn(Column.getColumn(table, "AUDIT_LOG_ID"));
                Range range = new Range(1, 1);
                SortColumn sortColumn = new SortColumn(Column.getColumn(table, "O365_ACCOUNT_ID"), true);
                selectQuery.addSortColumn(sortColumn);
                selectQuery.setRange(range);
                selectQuery.setCriteria(new Criteria(Column.getColumn(table, "AUDIT_LOG_ID"), null, QueryConstants.EQUAL));
                logger.info(RelationalAPI.getInstance().getSelectSQL(selectQuery));
                int count = DBUtil.getQueryResultCount(selectQuery);
                if (count > 0) {
                    logger.log(Level.INFO, "Updating "+table+" count "+ count);
                    UpdateQuery updateQuery = new UpdateQueryImpl(table);
                    updateQuery.setCriteria(new Criteria(Column.getColumn(table, "AUDIT_LOG_ID"), null, QueryConstants.EQUAL));
                    // AUDIT_LOG_ID is copied from the row's own OBJECT_ID, and DATE_IN_MILLIS is
                    // computed in the database from DATE with DATETIME_TO_MILLIS, typed BIGINT;
                    // both are set in one statement over the same rows.
                    updateQuery.setUpdateColumn("AUDIT_LOG_ID", Column.getColumn(table, "OBJECT_ID"));
                    Function castDate = Column.createFunction("DATETIME_TO_MILLIS", new Object[]{Column.getColumn(table, "DATE", "DATE"), "1970-01-01"});
                    castDate.setDataType("BIGINT");
                    updateQuery.setUpdateColumn("DATE_IN_MILLIS", castDate);
                    CommonUtil.getPersistenceLite().update(updateQuery);
                } else {
                    logger.log(Level.INFO, "No data to update for "+table);
                }

            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        logger.log(Level.INFO, "updateExchangeAdminTable completed");
    }

    public static JSONObject getArchiveSettings() throws Exception {
        // Same as passing null: every licensed account, with no per-user filter.
        return getArchiveSettings(null);

    }

    /**
     * Returns archive settings keyed by account ID as text, one entry per licensed account the
     * user may see. A null user or the default admin sees every licensed account; any other user
     * sees only accounts granted under ARCHIVE_SETTINGS, and null is returned when that menu is
     * not granted at all.
     */
    public static JSONObject getArchiveSettings(Long userId) throws Exception {
        JSONObject archiveSettings = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
        selectQuery.addJoin(new Join("O365AccountConfiguration", "O365ArchiveConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), Boolean.valueOf(true), 0));
        if (userId != null && !RoleHandler.getDefaultAdminUserId().equals(userId)) {
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            HashMap<String, HashSet<Long>> menusVsAccounts = authObject.getMenuVsAccounts();
            HashSet<Long> accounts = menusVsAccounts.get("ARCHIVE_SETTINGS"); // No I18N
            // accounts is read before this check but used only after it, so a missing grant
            // returns before the null set is touched.
            if (!menusVsAccounts.containsKey("ARCHIVE_SETTINGS")) {
                return null;
            }
            // Which operator filters the granted accounts depends on whether the set contains -1.
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accounts.toArray(), accounts.contains(-1l) ? 9 : 8));
        }
        DataObject archiveDO = CommonUtil.getPersistenceLite().get(selectQuery);
        Row accountRow, archiveRow;
        if (!archiveDO.isEmpty()) {
            Iterator<Row> rows = archiveDO.getRows("O365AccountConfiguration");
            while (rows.hasNext()) {
                accountRow = rows.next();
                archiveRow = (Row) archiveDO.getRow("O365ArchiveConfiguration", new Criteria(Column.getColumn("O365ArchiveConfiguration", "O365_ACCOUNT_ID"), accountRow.get("O365_ACCOUNT_ID"), 0));
                if (archiveRow != null) {
                    // A saved row is returned with its password replaced by eight asterisks, plus
                    // the account name.
                    archiveSettings.put(accountRow.get("O365_ACCOUNT_ID").toString(), DBUtil.rowToJson(archiveRow).put("ARCHIVE_PASSWORD", "********").put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT")));
                } else {
                    // Accounts with no saved row get defaults: disabled, 180 days, the archive
                    // folder under the install location, an empty password marked as changed, and
                    // the account name with dots turned into underscores as the zip name.
                    JSONObject settings = new JSONObject();
                    settings.put("ARCHIVE_ENABLED", false);
                    settings.put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT"));
                    settings.put("O365_ACCOUNT_ID", accountRow.get("O365_ACCOUNT_ID"));
                    settings.put("ARCHIVE_DAYS_THRESHOLD", 180);
                    settings.put("ARCHIVE_TO_DIRECTORY", new File(ProductHandler.INSTALL_LOCATION + "\\archive").getCanonicalPath());
                    settings.put("ARCHIVE_PASSWORD", "");
                    settings.put("PASS_CHANGED", true);
                    settings.put("ARCHIVE_ZIP_FILE_NAME", ((String) accountRow.get("O365_ACCOUNT")).replace(".", "_"));
                    archiveSettings.put(accountRow.get("O365_ACCOUNT_ID").toString(), settings);
                }
            }
        }
        return archiveSettings;
    }

    /**
     * True when at least one licensed account has archiving enabled. With no licensed accounts,
     * names() returns null and the loop throws; that exception, like any other, is logged and
     * false is returned.
     */
    public static Boolean getArchiveEnableStatus() {
        Boolean archiveEnableStatus = false;
        try {
            JSONObject archiveSettings = getArchiveSettings();
            JSONArray accountIds = archiveSettings.names();
            for (int i = 0; i < accountIds.length(); i++) {
                JSONObject setting = archiveSettings.getJSONObject(accountIds.getString(i));
                if ((setting.getBoolean("ARCHIVE_ENABLED"))) {
                    archiveEnableStatus = true;
                }

            }

        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return archiveEnableStatus;
    }

    /**
     * Probes write access by creating a file named after the current millis with a .txt suffix and
     * deleting it again. Any exception, such as a missing folder, is rethrown as IOException
     * carrying the o365.archive.permission_error key; if the name already exists, createNewFile
     * returns false and nothing is thrown.
     */
    public static void checkArchiveFolderPermission(String archivePath) throws Exception {
        File file;
        try {
            file = new File(archivePath + File.separator + System.currentTimeMillis() + ".txt");
            if (file.createNewFile()) {
                file.delete();
            }
        } catch (Exception e) {
            throw new IOException("o365.archive.permission_error");
        }
    }

    /**
     * Overload for database tables: passes isIndex false, so the time range comes from SQL MIN and
     * MAX.
     */
    public static synchronized Long getArchiveFileId(Long archiveConfigId, String folderpath, String table, String archiveTable, Long profileId, int count, Long accountId, String zipFile, String password, Long profileArchiveId, String eventColumn, Criteria criteria) {
        return getArchiveFileId(archiveConfigId, folderpath, table, archiveTable, profileId, count, accountId, zipFile, password, profileArchiveId, eventColumn, criteria, false);
    }

    /**
     * Inserts a placeholder O365ArchivedFiles row with status Added and returns its generated ID,
     * or null on failure; updateFileName later completes the same row, and getArchivedFiles hides
     * it until then. Both methods and their overloads are static synchronized, so they run one at
     * a time on the class lock.
     */
    public static synchronized Long getArchiveFileId(Long archiveConfigId, String folderpath, String table, String archiveTable, Long profileId, int count, Long accountId, String zipFile, String password, Long profileArchiveId, String eventColumn, Criteria criteria, boolean isIndex) {
        Long fileId = null;

        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().constructDataObject();
            Row r = new Row("O365ArchivedFiles");
            r.set("ARCHIVE_CONFIG_ID", archiveConfigId);
            r.set("ARCHIVED_FILE_PATH", folderpath);
            r.set("ARCHIVED_FILE_STATUS", "Added");
            r.set("ARCHIVED_FILE_PARENT_TABLE", table);
            r.set("ARCHIVED_FILE_SOURCE_TABLE", archiveTable);
            r.set("ARCHIVED_FILE_ZIP_NAME", zipFile);
            r.set("ARCHIVED_FILE_PASSWORD", password);
            r.set("ARCHIVED_ROWS_COUNT", count);
            r.set("O365_ACCOUNT_ID", accountId);
            r.set("ARCHIVED_DATE", new Timestamp(System.currentTimeMillis()));
            // The format is Elasticsearch or the database server name from DBUtil;
            // getArchiveHandlerInstance and getArchivedFiles branch on whether it contains
            // elasticsearch.
            r.set("ARCHIVED_FILE_FORMAT", ProductHandler.isESEnabled() ? "Elasticsearch" : DBUtil.getDBServer());

            // For an index, or a table's millisecond column, the extremes come back as epoch millis.
            // A table's timestamp column gives UTC text such as "1970-01-01 00:00:01", which parses
            // to 1000. A missing value leaves the column null.
            JSONObject extremeValues = getExtremeValues(archiveTable, eventColumn, criteria, isIndex);
            if (isIndex || extremeValues.opt("MIN_VALUE") instanceof Number) {
                r.set("START_TIME_IN_MILLIS", extremeValues.has("MIN_VALUE") ? extremeValues.getLong("MIN_VALUE") : null);
                r.set("END_TIME_IN_MILLIS", extremeValues.has("MAX_VALUE") ? extremeValues.getLong("MAX_VALUE") : null);
            } else {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
                sf.setTimeZone(TimeZone.getTimeZone("UTC"));
                r.set("START_TIME_IN_MILLIS", extremeValues.has("MIN_VALUE") ? sf.parse(extremeValues.optString("MIN_VALUE", null)).getTime() : null);
                r.set("END_TIME_IN_MILLIS", extremeValues.has("MAX_VALUE") ? sf.parse(extremeValues.optString("MAX_VALUE", null)).getTime() : null);
            }
            dataObject.addRow(r);
            CommonUtil.getPersistenceLite().add(dataObject);
            // The ID is read from the row after add, which fills in the generated key.
            fileId = (Long) r.get("ARCHIVED_FILE_ID");
        } catch (Exception ex) {

            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return fileId;
    }

    /**
     * Overload without event times; START_TIME_IN_MILLIS and END_TIME_IN_MILLIS keep whatever
     * getArchiveFileId stored.
     */
    public static synchronized boolean updateFileName(String fileName, Long archiveFileId, Long archiveConfigId, String folderpath, String table, String archiveTable, Long profileId, int count, Long accountId, String zipFile, String password, Long profileArchiveId) {
        return updateFileName(fileName, archiveFileId, archiveConfigId, folderpath, table, archiveTable, profileId, count, accountId, zipFile, password, profileArchiveId, null, null);
    }

    /**
     * Completes the placeholder row from getArchiveFileId: sets the file name, status Archived and
     * a fresh ARCHIVED_DATE, and links the file to the profile setting in profileArchiveId through
     * a new O365ProfileArchivedFiles row. Both changes go out in one update. Returns true only
     * when that update succeeds; any failure is logged and gives false.
     */
    public static synchronized boolean updateFileName(String fileName, Long archiveFileId, Long archiveConfigId, String folderpath, String table, String archiveTable, Long profileId, int count, Long accountId, String zipFile, String password, Long profileArchiveId, Long maxEventTime, Long minEventTime) {

        boolean added = false;

        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ArchivedFiles", new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), archiveFileId, QueryConstants.EQUAL));
            Row r = dataObject.getFirstRow("O365ArchivedFiles");
            r.set("ARCHIVE_CONFIG_ID", archiveConfigId);
            r.set("ARCHIVED_FILE_PATH", folderpath);
            r.set("ARCHIVED_FILE_NAME", fileName);
            r.set("ARCHIVED_FILE_STATUS", "Archived");
            r.set("ARCHIVED_FILE_PARENT_TABLE", table);
            r.set("ARCHIVED_FILE_SOURCE_TABLE", archiveTable);
            r.set("ARCHIVED_FILE_ZIP_NAME", zipFile);
            r.set("ARCHIVED_FILE_PASSWORD", password);
            r.set("ARCHIVED_ROWS_COUNT", count);
            r.set("O365_ACCOUNT_ID", accountId);
            r.set("ARCHIVED_DATE", new Timestamp(System.currentTimeMillis()));
            r.set("ARCHIVED_FILE_ID", archiveFileId);
            r.set("ARCHIVED_FILE_FORMAT", ProductHandler.isESEnabled() ? "Elasticsearch" : DBUtil.getDBServer());
            // Event times replace the stored range only when both are given; one alone is ignored.
            if (maxEventTime != null && minEventTime != null) {
                r.set("START_TIME_IN_MILLIS", minEventTime);
                r.set("END_TIME_IN_MILLIS", maxEventTime);
            }
            dataObject.updateRow(r);

            Row profile = new Row("O365ProfileArchivedFiles");
            profile.set("PROFILE_ARCHIVE_CONFIG_ID", profileArchiveId);
            profile.set("ARCHIVED_FILE_ID", archiveFileId);
            dataObject.addRow(profile);
            CommonUtil.getPersistenceLite().update(dataObject);
            added = true;
        } catch (Exception ex) {

            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return added;
    }

    /**
     * Deletes the O365ArchivedFiles row with this ID; only database access errors are caught and
     * logged.
     */
    public static void deleteArchiveFile(Long instance) {
        Criteria criteria = new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), instance, QueryConstants.EQUAL);
        try {
            CommonUtil.getPersistenceLite().delete(criteria);
        } catch (DataAccessException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

    }

    public static void updateArchivedFilesTable() {
        // Fills missing time ranges for every file and discards the result, which is null in this
        // case.
        updateArchivedFilesTable(null);
    }

    /**
     * Fills START_TIME_IN_MILLIS and END_TIME_IN_MILLIS for files where either is null. With a
     * file ID only that file is handled and the returned object holds its two values; without one
     * every such file is handled and null is returned. All changes go out in one update at the
     * end, and an exception is logged and skips that write.
     */
    public static JSONObject updateArchivedFilesTable(Long fileID) {
        JSONObject returnObj = null;
        try {
            Criteria c = new Criteria(Column.getColumn("O365ArchivedFiles", "START_TIME_IN_MILLIS"), null, QueryConstants.EQUAL);
            c = c.or(new Criteria(Column.getColumn("O365ArchivedFiles", "END_TIME_IN_MILLIS"), null, QueryConstants.EQUAL));
            if (fileID != null) {
                c = c.and(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), fileID, QueryConstants.EQUAL);
                returnObj = new JSONObject();
            }
            DataObject fileObj = CommonUtil.getPersistenceLite().get("O365ArchivedFiles", c);
            DataObject archivePolicyObj = CommonUtil.getPersistenceLite().get("O365TableArchivePolicy", (Criteria) null);
            DataObject archiveConfigObj = CommonUtil.getPersistenceLite().get("O365ArchiveConfiguration", (Criteria) null);
            if (!fileObj.isEmpty()) {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
                sf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Iterator iterator = fileObj.getRows("O365ArchivedFiles");

                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String parentTable = (String) row.get("ARCHIVED_FILE_PARENT_TABLE");
                    // The column holding each record's time comes from the policy row of the
                    // file's parent table.
                    String daysColumn = (String) archivePolicyObj.getRow("O365TableArchivePolicy", new Criteria(Column.getColumn("O365TableArchivePolicy", "TABLE_NAME"), parentTable, QueryConstants.EQUAL)).get("DAYS_COLUMN");
                    String fileName = (String) row.get("ARCHIVED_FILE_NAME");
                    // A file restored to a table takes its range from that table, but only in the
                    // all-files run; a single requested file is read from its zip.
                    if (row.get("ARCHIVED_FILE_RESTORED_TABLE") != null && fileID == null) {
                        String targetTable = (String) row.get("ARCHIVED_FILE_RESTORED_TABLE");
                        logger.log(Level.INFO, fileName + " restored. Hence calculating from table " + targetTable);
                        JSONObject extremeValues = getExtremeValues(targetTable, daysColumn, null, false);
                        row.set("START_TIME_IN_MILLIS", extremeValues.has("MIN_VALUE") ? sf.parse(extremeValues.optString("MIN_VALUE", null)).getTime() : null);
                        row.set("END_TIME_IN_MILLIS", extremeValues.has("MAX_VALUE") ? sf.parse(extremeValues.optString("MAX_VALUE", null)).getTime() : null);
                        fileObj.updateRow(row);
                    } else {
                        String parentPath = (String) row.get("ARCHIVED_FILE_PATH");
                        String zipName = (String) row.get("ARCHIVED_FILE_ZIP_NAME");
                        String zipPath = parentPath + "\\" + zipName;
                        String password = (String) row.get("ARCHIVED_FILE_PASSWORD");
                        logger.log(Level.INFO, fileName + " not restored. Hence calculating from file...");
                        File zipFile = new File(zipPath);
                        if (zipFile.exists()) {
                            String dir = (String) archiveConfigObj.getRow("O365ArchiveConfiguration", new Criteria(Column.getColumn("O365ArchiveConfiguration", "O365_ACCOUNT_ID"), row.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL)).get("ARCHIVE_TO_DIRECTORY");
                            // A folder named after the current millis is made under the account's
                            // archive directory for the extraction and deleted once the file has
                            // been read.
                            dir = dir + "//" + System.currentTimeMillis();
                            ZipFile zip = new ZipFile(zipFile);
                            zip.setPassword(password.toCharArray());
                            if (zip.isValidZipFile()) {
                                zip.extractFile(fileName, dir);
                                String tempFile = dir + "\\" + fileName;
                                Reader in = new FileReader(tempFile);
                                // The archived CSV uses a pipe between fields, backslash escapes,
                                // double quotes and \N for null; its first record holds the column
                                // names.
                                CSVFormat format = CSVFormat.DEFAULT.withDelimiter('|').withEscape('\\').withIgnoreEmptyLines(false).withQuote('"').withRecordSeparator('\n').withNullString("\\N").withFirstRecordAsHeader();
                                CSVParser records = format.parse(in);
                                Map<String, Integer> headerMap = records.getHeaderMap();
                                Integer daysColumnIndex = null;
                                // The header is matched case-insensitively against DAYS_COLUMN; if
                                // none matches, the row is left unchanged and only a log line is
                                // written.
                                for (String header : headerMap.keySet()) {
                                    if (daysColumn.equalsIgnoreCase(header)) {
                                        daysColumnIndex = headerMap.get(header);
                                        break;
                                    }
                                }
                                if (daysColumnIndex != null) {
                                    Long startTime = null, endTime = null;
                                    for (CSVRecord record : records) {
                                        // Each value is parsed as UTC yyyy-MM-dd HH:mm:ss and the
                                        // smallest and largest millis are kept. Values 3000, 1000
                                        // and 2000 give start 1000 and end 3000; a file with no
                                        // records leaves both null.
                                        Long currentDate = sf.parse(record.get(daysColumnIndex)).getTime();
                                        startTime = (startTime == null ? currentDate : startTime > currentDate ? currentDate : startTime);
                                        endTime = (endTime == null ? currentDate : endTime < currentDate ? currentDate : endTime);
                                    }
                                    row.set("START_TIME_IN_MILLIS", startTime);
                                    row.set("END_TIME_IN_MILLIS", endTime);
                                    fileObj.updateRow(row);
                                } else {
                                    logger.log(Level.INFO, "DAYS_COLUMN not found in " + tempFile);
                                }
                                in.close();
                                FileUtils.deleteQuietly(new File(dir));
                            } else {
                                logger.log(Level.INFO, zipPath + " is not a valid zip file");
                            }

                        } else {
                            logger.log(Level.INFO, zipPath + " not exists");
                        }
                    }
                    // returnObj exists only when fileID was given; it receives the row's values
                    // whether or not they were computed in this run.
                    if (fileID != null) {
                        returnObj.put("START_TIME_IN_MILLIS", row.get("START_TIME_IN_MILLIS"));
                        returnObj.put("END_TIME_IN_MILLIS", row.get("END_TIME_IN_MILLIS"));
                    }
                }
                CommonUtil.getPersistenceLite().update(fileObj);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return returnObj;
    }

    /**
     * Returns MIN_VALUE and MAX_VALUE of columnName under criteria, from an Elasticsearch stats
     * aggregation when isIndex is true, otherwise from SQL MIN and MAX. Errors are logged and give
     * an object without the keys, which getArchiveFileId and updateArchivedFilesTable turn into
     * null times.
     */
    private static JSONObject getExtremeValues(String tableName, String columnName, Criteria criteria, boolean isIndex) {
        JSONObject retVal = new JSONObject();
        if (isIndex) {
            try {
                // The index name is the table name in lower case, and the aggregation result is
                // looked up under that same name.
                String index = tableName.toLowerCase();
                ESRetriever retriever = ESHandler.getESRetriever(new String[]{index});
                retriever.setQuery(ESQueryBuilder.toESCriteria(criteria));
                retriever.setRange(0);
                retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(index, columnName));
                retriever.search();
                Aggregations aggs = retriever.getAggregations();
                ParsedStats extendedStats = aggs.get(index);
                // The stats arrive as doubles and are cast to long millis.
                retVal.put("MIN_VALUE", (long) extendedStats.getMin());
                retVal.put("MAX_VALUE", (long) extendedStats.getMax());
            } catch (Exception ex) {
                logger.log(Level.INFO, "Error while getExtremeValues in es  ", ex);
            }
            return retVal;
        } else {
            Connection connection = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                query.setCriteria(criteria);
                // Both aggregates come back in one row under their aliases. On an empty table they
                // are SQL nulls, and JSONObject.put with a null value removes the key, so callers
                // see has() as false.
                Column minDateColumn = Column.getColumn(tableName, columnName).minimum();
                minDateColumn.setColumnAlias("MIN_VALUE_COLUMN");
                Column maxDateColumn = Column.getColumn(tableName, columnName).maximum();
                maxDateColumn.setColumnAlias("MAX_VALUE_COLUMN");
                query.addSelectColumn(minDateColumn);
                query.addSelectColumn(maxDateColumn);
                dataSet = relationalAPI.executeQuery(query, connection);
                if (dataSet.next()) {
                    retVal.put("MIN_VALUE", dataSet.getValue("MIN_VALUE_COLUMN"));
                    retVal.put("MAX_VALUE", dataSet.getValue("MAX_VALUE_COLUMN"));
                }

            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } finally {
                DBUtil.safeClose(connection, dataSet);
            }

            return retVal;
        }
    }

    /**
     * Creates each table named by an O365TableArchivePolicy row whose ARCHIVE_TYPE is 1 when it
     * does not exist yet; a failure stops the remaining tables and is only logged.
     */
    public static void validateArchiveTables() {
        Row archivePolicyRow;
        String tableToArchive;
        try {
            DataObject archivePolicyDO = CommonUtil.getPersistenceLite().get("O365TableArchivePolicy", new Criteria(Column.getColumn("O365TableArchivePolicy", "ARCHIVE_TYPE"), 1, QueryConstants.EQUAL));
            if (!archivePolicyDO.isEmpty()) {
                Iterator<Row> rows = archivePolicyDO.getRows("O365TableArchivePolicy");
                while (rows.hasNext()) {
                    archivePolicyRow = rows.next();
                    tableToArchive = (String) archivePolicyRow.get("TABLE_NAME");
                    DBUtil.createTableIfMissing(tableToArchive);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * True if either the Elasticsearch or the database archiver is running, whichever one is
     * active now.
     */
    public static boolean isDataArchiveInProgress() {
        return DataArchiverImpl.getInstance().isArchiveInProgress() || com.calvodex.o365.server.archive.db.DataArchiverImpl.getInstance().isArchiveInProgress();
    }

    /**
     * The same check for writing archives to files, across both handlers; startArchive uses it to
     * skip a new run.
     */
    public static boolean isArchiveToFileInProgress() {
        return com.calvodex.o365.server.archive.es.DataArchiveHandlerImpl.getInstance().isIsArchiveToFileInProgress() || com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl.getInstance().isIsArchiveToFileInProgress();
    }

    /**
     * Picks the handler from the file's stored ARCHIVED_FILE_FORMAT, so a file written from
     * Elasticsearch keeps the Elasticsearch handler even after the product setting changes.
     */
    public static DataArchiveHandler getArchiveHandlerInstance(Long fileId) throws Exception {
        Row fileRow = CommonUtil.getPersistenceLite().get("O365ArchivedFiles", new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), fileId, QueryConstants.EQUAL)).getRow("O365ArchivedFiles");
        return ((String) fileRow.get("ARCHIVED_FILE_FORMAT")).toLowerCase().contains("elasticsearch") ? com.calvodex.o365.server.archive.es.DataArchiveHandlerImpl.getInstance()
                : com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl.getInstance();
    }

    /**
     * Builds the table-to-days-column map on first use and returns the cached map afterwards. If
     * the policy table is empty or the read fails, null is returned and the next call tries again.
     */
    public static Map<String, String> getTableVSDaysColumn() {
        try {
            if (tablesToDaysColumn == null) {
                DataObject archivePolicyObj = CommonUtil.getPersistenceLite().get("O365TableArchivePolicy", (Criteria) null);
                if(!archivePolicyObj.isEmpty()) {
                    tablesToDaysColumn = new HashMap<>();
                    Iterator rows = archivePolicyObj.getRows("O365TableArchivePolicy");
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        tablesToDaysColumn.put((String) row.get("TABLE_NAME"), (String) row.get("DAYS_COLUMN"));
                    }
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.INFO,"Exception while getting tablesToDaysColumn:: ", ex);
        }
        return tablesToDaysColumn;
    }

    /**
     * True while archive-supported reports run or audit data is being collected; migrateData waits
     * for it to turn false.
     */
    public static boolean isArchiveSupportedReportsCollectingData() {
        return ReportsThreadPool.isArchiveSupportedReportsRunning() || AbstractListener.isAuditCollectingData();
    }

    /**
     * For each account with archiving enabled, deletes the folder M365_Archive_Temp_ plus the
     * account ID under its ARCHIVE_TO_DIRECTORY, for example M365_Archive_Temp_7 for account 7. A
     * failure for one account is logged and the rest continue.
     */
    public static void deleteArchiveTempFolder() {
        try {
            DataObject archiveConfig = CommonUtil.getPersistenceLite().get("O365ArchiveConfiguration", new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_ENABLED"), true, QueryConstants.EQUAL));
            if(!archiveConfig.isEmpty()){
                Iterator<Row> configRows = archiveConfig.getRows("O365ArchiveConfiguration");
                while (configRows.hasNext()){
                    Row configRow = configRows.next();
                    Long accountId = (Long) configRow.get("O365_ACCOUNT_ID");
                    String archiveDir = (String) configRow.get("ARCHIVE_TO_DIRECTORY");
                    String archiveFolderPath = archiveDir + File.separator + ARCHIVE_TEMP_FOLDER_NAME + "_" + accountId;
                    File tempFolder = new File(archiveFolderPath);
                    try {
                        FileUtils.deleteDirectory(tempFolder);
                        logger.info("Archive Temp folder deleted for account ID :: " + accountId);
                    }catch (Exception ex){
                        logger.log(Level.INFO,"Unable to delete temp archive folder for account ID :: " + accountId,ex);
                    }
                }
            }
        } catch (Exception ex){
            logger.log(Level.INFO,"Exception while deleting archive temp files",ex);
        }
    }


    /**
     * Runs the file archive in the calling thread under an ArchiveJob for the user and account,
     * passing ARCHIVE_CONFIG_ID on, or null when absent. When Elasticsearch is enabled but not
     * initialised, the job ends with the ProductHandler.checkForESProcess message and the same
     * text is thrown.
     */
    public static void archiveNow(JSONObject archiveSettings) throws Exception {
        ArchiveJob archiveJob = new ArchiveJob(AuthUtil.getUserCredential().getUserId(),
                archiveSettings.optLong("O365_ACCOUNT_ID"), "o365.archive.name.archive_data", true, true);
        Long archiveConfigId = archiveSettings.has("ARCHIVE_CONFIG_ID") ? archiveSettings.getLong("ARCHIVE_CONFIG_ID") : null;
        try {
            DataArchiveHandler archiveHandler = ProductHandler.isESEnabled ? com.calvodex.o365.server.archive.es.DataArchiveHandlerImpl.getInstance()
                    : com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl.getInstance();
            archiveJob.setRunning(true);
            if(ProductHandler.isESEnabled && !ProductHandler.isESInitCompleted) {
                archiveJob.completeJobWithError(ProductHandler.checkForESProcess(),true);
                throw new Exception(ProductHandler.checkForESProcess());
            }
            archiveHandler.archiveDataEngineToFile(archiveConfigId);
            archiveJob.completeJob();
        } catch (Exception ex){
            // The job gets the generic failure key only if it is not completed yet, so the
            // Elasticsearch message set above is kept; the exception is rethrown in every case.
            if(!archiveJob.isCompleted()) {
                archiveJob.completeJobWithError("o365.archive.name.archive_data_failed",true);
            }
            throw ex;
        }
    }

    /**
     * Archives a restored file back through dropRestoredFile when action is ARCHIVE, otherwise
     * restores the file into the data engine, tracked as an ArchiveJob and audited on success. The
     * handler comes from the file's stored format. While an Elasticsearch migration runs nothing
     * is done: the job fails with archive_later and that key is returned in eSTATUS instead of
     * being thrown.
     */
    public static JSONObject fileArchiveHandle(JSONObject fileSettings, String action) throws Exception {
        JSONObject status = new JSONObject();
        String jobName = action.equals("ARCHIVE") ? "o365.archive.name.archive_from_file" : "o365.archive.name.archive_restore_file";
        ArchiveJob restoreJob = new ArchiveJob(AuthUtil.getUserCredential().getUserId(),
                fileSettings.optLong("O365_ACCOUNT_ID"), jobName,
                action.equals("ARCHIVE"), true);
        try {
            if (ESMigrationHandler.getInstance().isMigrationRunning()) {
                status.put("eSTATUS", "o365.elasticsearch.migration.archive_later");
                restoreJob.completeJobWithError("o365.elasticsearch.migration.archive_later", true);
            } else {
                restoreJob.setRunning(true);
                JSONObject event = new JSONObject();
                DataArchiveHandler handler = getArchiveHandlerInstance(fileSettings.getLong("ARCHIVED_FILE_ID"));
                if(action.equals("ARCHIVE")) {
                    handler.dropRestoredFile(fileSettings);
                    status.put("sSTATUS", "o365.archive.archive_success");
                    event.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ARCHIVE);
                } else {
                    handler.restoreFileToDataEngine(fileSettings);
                    status.put("sSTATUS", "o365.archive.restore_success");
                    event.put("ACTIVITY_TYPE_ID", HDTAuditHandler.RESTORE);
                }
                restoreJob.completeJob();
                status.put("FILE", fileSettings);
                event.put("TARGET", fileSettings.optString("ARCHIVED_FILE_NAME"));
                addToHDDAudit(event);
            }
        } catch(Exception ex) {
            // UNKNOWN_EXCEPTION is replaced by the job name plus _failed, such as
            // o365.archive.name.archive_restore_file_failed; any other message goes to the job and
            // the exception is rethrown unchanged.
            if(ex.getMessage().equalsIgnoreCase("UNKNOWN_EXCEPTION")){
                restoreJob.completeJobWithError(jobName+"_failed", true);
                throw new Exception(jobName+"_failed");
            }
            restoreJob.completeJobWithError(ex.getMessage(), true);
            throw ex;
        }
        return status;
    }

    /**
     * Builds a new zip name by keeping everything up to the last underscore and appending the
     * current millis; with update it also stores the name as ARCHIVE_ZIP_FILE_NAME of the
     * configuration. Example: a_b_1000 keeps a_b_ and gets the millis appended, while a name with
     * no underscore becomes only the millis.
     */
    public static String createNewZipForArchiveAndUpdate(String zipFileName, long archiveConfigId, boolean update) throws Exception{
        int pos = zipFileName.lastIndexOf("_");      
        String newZipFileName = (zipFileName.substring(0, pos + 1)) + System.currentTimeMillis();       

        if(update) {
            logger.log(Level.INFO, "Created New Zip " + newZipFileName + ", Going to update in O365ArchiveConfiguration");
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365ArchiveConfiguration");
            Criteria criteria = new Criteria(new Column("O365ArchiveConfiguration", "ARCHIVE_CONFIG_ID"),
                    archiveConfigId, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("ARCHIVE_ZIP_FILE_NAME", newZipFileName);
            CommonUtil.getPersistenceLite().update(updateQuery);
            logger.log(Level.INFO, "Updated zip successfully in O365ArchiveConfiguration for archiveConfigId: " + archiveConfigId + ",zipName :" + newZipFileName);
        }

        return newZipFileName;
    }
}
