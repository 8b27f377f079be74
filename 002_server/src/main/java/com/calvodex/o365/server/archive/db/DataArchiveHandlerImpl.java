/*
 * One shared instance runs each archive step through protected row methods.
 * archiveDataEngineToFile picks the configurations. For each table in ArchiveUtil's
 * table-to-date-column map, archive reads the expired rows with readRows and registers the file
 * with ArchiveUtil to get its id. It then appends a CSV entry to the zip with writeToZip, records
 * the entry's name and deletes the rows with deleteRows. restoreFileToDataEngine reads an entry
 * back through readFromZip and insertRows and marks the file Restored. dropRestoredFile deletes
 * that file's time range again and marks it Archived.
 */
package com.calvodex.o365.server.archive.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.archive.DataArchiveHandler;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONObject;

/**
 * Archives expired rows of the database to files: for each archive configuration, the rows of its
 * account in each archivable table older than its threshold are written as CSV into the
 * configuration's zip (encrypted with its password when it has one), registered in
 * O365ArchivedFiles and deleted. A file can be restored into its table and dropped again.
 */
public class DataArchiveHandlerImpl implements DataArchiveHandler {

    protected static final Logger logger = Logger.getLogger("O365Logger");
    /**
     * Stands for SQL NULL in CSV cells. readRows writes it for a null value and insertRows binds
     * null for it, so a cell holding exactly this text also comes back as null.
     */
    protected static final String NULL = "\\N";
    private static final DataArchiveHandlerImpl INSTANCE = new DataArchiveHandlerImpl();
    /**
     * Volatile so that isIsArchiveToFileInProgress on another thread sees the current run.
     */
    private volatile boolean archiveToFileInProgress = false;

    public static DataArchiveHandlerImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void archiveDataEngineToFile(Long archiveConfigId) throws Exception {
        archiveToFileInProgress = true;
        try {
            // A null id takes every enabled configuration; a given id takes that configuration
            // even when archiving is disabled on it.
            Criteria configCriteria = archiveConfigId == null
                    ? new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_ENABLED"), true, QueryConstants.EQUAL)
                    : new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_CONFIG_ID"), archiveConfigId, QueryConstants.EQUAL);
            DataObject configs = DataAccess.get("O365ArchiveConfiguration", configCriteria);
            Map<String, String> tables = ArchiveUtil.getTableVSDaysColumn();
            // With no table map nothing is archived. A failure in one configuration ends the run
            // and skips the rest, though the flag is still reset.
            for (Iterator it = configs.getRows("O365ArchiveConfiguration"); tables != null && it.hasNext(); ) {
                archive((Row) it.next(), tables);
            }
        } finally {
            archiveToFileInProgress = false;
        }
    }

    private void archive(Row config, Map<String, String> tables) throws Exception {
        Long configId = (Long) config.get("ARCHIVE_CONFIG_ID");
        Long accountId = (Long) config.get("O365_ACCOUNT_ID");
        String directory = (String) config.get("ARCHIVE_TO_DIRECTORY");
        String zipName = (String) config.get("ARCHIVE_ZIP_FILE_NAME");
        String password = (String) config.get("ARCHIVE_PASSWORD");
        Number threshold = (Number) config.get("ARCHIVE_DAYS_THRESHOLD");
        // The cutoff is now minus the threshold in days, or 180 days when the threshold is unset.
        // Example: 30 days is 30 × 86,400,000 = 2,592,000,000 ms before now. The product is a long
        // because threshold.longValue() is.
        Timestamp before = new Timestamp(System.currentTimeMillis() - (threshold == null ? 180L : threshold.longValue()) * 24 * 60 * 60 * 1000L);
        DataObject profileSettings = DataAccess.get("O365ProfileArchiveSettings", new Criteria(Column.getColumn("O365ProfileArchiveSettings", "ARCHIVE_CONFIG_ID"), configId, QueryConstants.EQUAL));
        for (Map.Entry<String, String> table : tables.entrySet()) {
            List<String[]> rows = readRows(table.getKey(), table.getValue(), accountId, before);
            // The first list entry is the header, so size minus one is the row count. A table with
            // only the header is skipped with no file and no delete.
            int count = rows.size() - 1;
            if (count < 1) {
                continue;
            }
            // When the configuration has no profile settings, both ids stay null.
            Row profileSetting = profileSetting(profileSettings, table.getKey());
            Long profileId = profileSetting == null ? null : (Long) profileSetting.get("PROFILE_ID");
            Long profileArchiveId = profileSetting == null ? null : (Long) profileSetting.get("PROFILE_ARCHIVE_CONFIG_ID");
            // This is the same account and cutoff filter as readRows, handed to ArchiveUtil. For
            // indices the value is the Timestamp itself; for tables it is the value in the
            // column's type.
            Criteria expired = new Criteria(Column.getColumn(table.getKey(), "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(table.getKey(), table.getValue()), isIndex() ? before : dateValue(table.getKey(), table.getValue(), before), QueryConstants.LESS_THAN));
            // the zip's whole file name is kept with each archived file (ARCHIVED_FILE_ZIP_NAME)
            String zipFileName = zipName + ".zip";
            // The file is registered first because its id is part of the entry name.
            Long fileId = ArchiveUtil.getArchiveFileId(configId, directory, table.getKey(), table.getKey(), profileId, count, accountId, zipFileName, password, profileArchiveId, table.getValue(), expired, isIndex());
            // Example: table T and file id 42 give the entry T_42.csv.
            String fileName = table.getKey() + "_" + fileId + ".csv";
            // Each table adds its own entry to the configuration's single zip, and later runs keep
            // adding to it.
            writeToZip(new File(directory, zipFileName), fileName, rows, password);
            ArchiveUtil.updateFileName(fileName, fileId, configId, directory, table.getKey(), table.getKey(), profileId, count, accountId, zipFileName, password, profileArchiveId);
            // Runs after the entry is written and registered, so a failed write leaves the rows in
            // place. A null lower bound makes the delete use the same strict less-than as
            // readRows.
            deleteRows(table.getKey(), table.getValue(), accountId, null, before);
            logger.log(Level.INFO, "{0} rows of {1} archived to {2}", new Object[]{count, table.getKey(), fileName});
        }
    }

    /** The configuration's setting of the profile whose table (or index) this is; the first setting when no profile holds it. */
    private static Row profileSetting(DataObject settings, String table) throws Exception {
        if (settings.isEmpty()) {
            return null;
        }
        // A profile can list the table under TABLE_NAME or under TABLE_INDEX_NAME.
        DataObject holders = DataAccess.get("O365ProfileVsTables", new Criteria(Column.getColumn("O365ProfileVsTables", "TABLE_NAME"), table, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("O365ProfileVsTables", "TABLE_INDEX_NAME"), table, QueryConstants.EQUAL)));
        for (Iterator it = holders.getRows("O365ProfileVsTables"); it.hasNext(); ) {
            // Looks in the settings already read, not in the database; the first holder with a
            // setting wins.
            Row setting = settings.getRow("O365ProfileArchiveSettings", new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ID"), ((Row) it.next()).get("PROFILE_ID"), QueryConstants.EQUAL));
            if (setting != null) {
                return setting;
            }
        }
        return settings.getFirstRow("O365ProfileArchiveSettings");
    }

    /** Whether the data lives in indices rather than tables. */
    protected boolean isIndex() {
        // This class works on tables, so expired criteria compare in the column's own type.
        return false;
    }

    @Override
    public boolean isIsArchiveToFileInProgress() {
        return archiveToFileInProgress;
    }

    @Override
    public boolean hasFile(Long archivedFileId) {
        try {
            // Only the status Restored counts. An unknown file id makes getFileRow throw, which is
            // logged and gives false.
            return "Restored".equals(getFileRow(archivedFileId).get("ARCHIVED_FILE_STATUS"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void restoreFileToDataEngine(JSONObject fileSettings) throws Exception {
        Row file = getFileRow(fileSettings.getLong("ARCHIVED_FILE_ID"));
        List<String[]> rows = readFromZip(new File((String) file.get("ARCHIVED_FILE_PATH"), (String) file.get("ARCHIVED_FILE_ZIP_NAME")),
                (String) file.get("ARCHIVED_FILE_NAME"), (String) file.get("ARCHIVED_FILE_PASSWORD"));
        // Column names come from the entry's header row, so the table must still have those
        // columns.
        insertRows((String) file.get("ARCHIVED_FILE_PARENT_TABLE"), rows);
        // The status is set only after all rows are inserted, so a failed insert leaves it as it
        // was.
        setStatus(file, "Restored", new Timestamp(System.currentTimeMillis()));
    }

    @Override
    public void dropRestoredFile(JSONObject fileSettings) throws Exception {
        Row file = getFileRow(fileSettings.getLong("ARCHIVED_FILE_ID"));
        String table = (String) file.get("ARCHIVED_FILE_PARENT_TABLE");
        Number start = (Number) file.get("START_TIME_IN_MILLIS");
        // Example: END_TIME_IN_MILLIS 5000 deletes through 5999 when a start is stored. Without a
        // start, deleteRows uses less-than, so 5999 itself stays.
        Number end = (Number) file.get("END_TIME_IN_MILLIS");
        // the file's range is kept to the second, so its last second is taken whole
        deleteRows(table, ArchiveUtil.getTableVSDaysColumn().get(table), (Long) file.get("O365_ACCOUNT_ID"),
                start == null ? null : new Timestamp(start.longValue()), end == null ? null : new Timestamp(end.longValue() + 999));
        // Clears RESTORED_DATE along with the status.
        setStatus(file, "Archived", null);
    }

    private static Row getFileRow(Long fileId) throws Exception {
        DataObject file = DataAccess.get("O365ArchivedFiles", new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), fileId, QueryConstants.EQUAL));
        // An unknown id fails with the generic key, which hasFile turns into false.
        if (file.isEmpty()) {
            throw new Exception("UNKNOWN_EXCEPTION");
        }
        return file.getFirstRow("O365ArchivedFiles");
    }

    private static void setStatus(Row file, String status, Timestamp restoredDate) throws Exception {
        // Re-reads the row, so only the status and the restored date change in the update.
        DataObject dobj = DataAccess.get("O365ArchivedFiles", new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), file.get("ARCHIVED_FILE_ID"), QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("O365ArchivedFiles");
        row.set("ARCHIVED_FILE_STATUS", status);
        row.set("RESTORED_DATE", restoredDate);
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    /** The account's rows of the table older than the time, the column names first. */
    protected List<String[]> readRows(String table, String daysColumn, Long accountId, Timestamp before) throws Exception {
        List<String[]> rows = new ArrayList<>();
        // The table and column names go into the SQL text; the account and the cutoff are bound
        // parameters.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table + " WHERE O365_ACCOUNT_ID = ? AND " + daysColumn + " < ?")) {
            statement.setLong(1, accountId);
            statement.setObject(2, dateValue(table, daysColumn, before));
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] header = new String[meta.getColumnCount()];
                for (int i = 0; i < header.length; i++) {
                    // These labels form the header that insertRows later uses as column names.
                    header[i] = meta.getColumnLabel(i + 1);
                }
                rows.add(header);
                while (rs.next()) {
                    String[] row = new String[header.length];
                    for (int i = 0; i < header.length; i++) {
                        Object value = rs.getObject(i + 1);
                        // Every value is kept as its String.valueOf text, so a restore binds
                        // strings and leaves conversion to the driver.
                        row[i] = value == null ? NULL : String.valueOf(value);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Deletes the account's rows of the table with the date in [from, to] (an open end when null). */
    protected void deleteRows(String table, String daysColumn, Long accountId, Timestamp from, Timestamp to) throws Exception {
        // Example: with only to set, the SQL ends in col < ?; with both set, col >= ? AND col <=
        // ?. With both null, all of the account's rows in the table are deleted.
        String sql = "DELETE FROM " + table + " WHERE O365_ACCOUNT_ID = ?" + (from == null ? "" : " AND " + daysColumn + " >= ?") + (to == null ? "" : " AND " + daysColumn + (from == null ? " < ?" : " <= ?"));
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            int i = 1;
            // i advances only for the bounds that are present, so the placeholders line up.
            statement.setLong(i++, accountId);
            if (from != null) {
                statement.setObject(i++, dateValue(table, daysColumn, from));
            }
            if (to != null) {
                statement.setObject(i, dateValue(table, daysColumn, to));
            }
            statement.executeUpdate();
        }
    }

    /** The time as the table's date column holds it: milliseconds in a numeric column, else the Timestamp. */
    protected static Object dateValue(String table, String daysColumn, Timestamp time) throws Exception {
        // A query that matches no rows, run only to read the column's type; each call opens its
        // own connection.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT " + daysColumn + " FROM " + table + " WHERE 1 = 0");
             ResultSet rs = statement.executeQuery()) {
            int type = rs.getMetaData().getColumnType(1);
            // BIGINT, INTEGER and NUMERIC columns get the milliseconds as a long; any other type
            // gets the Timestamp.
            return type == Types.BIGINT || type == Types.INTEGER || type == Types.NUMERIC ? time.getTime() : time;
        }
    }

    /** Inserts the rows (the column names first) into the table. */
    protected void insertRows(String table, List<String[]> rows) throws Exception {
        // An empty list throws here; a list with only the header runs an empty batch.
        String[] header = rows.get(0);
        String sql = "INSERT INTO " + table + " (" + String.join(",", header) + ") VALUES (" + String.join(",", java.util.Collections.nCopies(header.length, "?")) + ")";
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (String[] row : rows.subList(1, rows.size())) {
                for (int i = 0; i < header.length; i++) {
                    statement.setObject(i + 1, NULL.equals(row[i]) ? null : row[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    protected static void writeToZip(File zip, String fileName, List<String[]> rows, String password) throws Exception {
        // The whole CSV is built in memory before it is zipped.
        StringWriter csv = new StringWriter();
        try (CSVPrinter printer = new CSVPrinter(csv, CSVFormat.DEFAULT)) {
            for (String[] row : rows) {
                printer.printRecord((Object[]) row);
            }
        }
        zip.getParentFile().mkdirs();
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(fileName);
        // A null or empty password writes the entry unencrypted; otherwise it is encrypted with
        // AES.
        boolean encrypt = password != null && !password.isEmpty();
        if (encrypt) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
        }
        // Opening an existing zip adds the entry to it; a missing zip is created.
        try (ZipFile zipFile = encrypt ? new ZipFile(zip, password.toCharArray()) : new ZipFile(zip)) {
            zipFile.addStream(new java.io.ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8)), parameters);
        }
    }

    protected static List<String[]> readFromZip(File zip, String fileName, String password) throws Exception {
        List<String[]> rows = new ArrayList<>();
        // Uses the same password rule as writeToZip, so the stored password must be the one used
        // when writing.
        try (ZipFile zipFile = password != null && !password.isEmpty() ? new ZipFile(zip, password.toCharArray()) : new ZipFile(zip)) {
            FileHeader header = zipFile.getFileHeader(fileName);
            if (header == null) {
                // A missing entry fails with this message key.
                throw new Exception("o365.archive.file_not_found");
            }
            try (Reader reader = new InputStreamReader(zipFile.getInputStream(header), StandardCharsets.UTF_8)) {
                for (CSVRecord record : CSVFormat.DEFAULT.parse(reader)) {
                    // The header row comes back first, as writeToZip wrote it.
                    rows.add(record.stream().toArray(String[]::new));
                }
            }
        }
        return rows;
    }
}
