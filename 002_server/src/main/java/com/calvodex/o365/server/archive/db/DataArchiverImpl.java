/*
 * Moves rows of each archivable base table into its time-sliced meta tables. archiveData pairs
 * ArchiveUtil's table-to-date-column map with DBMetaDataHandler's base-to-meta-tables map by base
 * name. It then calls moveRows once per meta table with that meta table's start and end time, and
 * moveRows copies and then deletes the matching rows in one transaction. archiveInProgress is set
 * for the length of an archiveData call.
 */
package com.calvodex.o365.server.archive.db;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.db.DBMetaDataHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Splits the archivable tables of the database by time: each row of a base table moves into the
 * meta table whose time range holds the row's date (the DAYS_COLUMN of O365TableArchivePolicy).
 */
public class DataArchiverImpl implements DataArchiver {

    private static final Logger logger = Logger.getLogger("O365Logger");
    private static final DataArchiverImpl INSTANCE = new DataArchiverImpl();
    /**
     * Volatile so that isArchiveInProgress, which takes no lock, sees the value archiveData sets
     * while it holds the instance lock.
     */
    private volatile boolean archiveInProgress = false;

    public static DataArchiverImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void archivePreProcess(JSONObject props) {
        ArchiveUtil.validateArchiveTables();
    }

    @Override
    public synchronized void archiveData(JSONObject props) throws Exception {
        archiveInProgress = true;
        try {
            Map<String, String> tableVsDaysColumn = ArchiveUtil.getTableVSDaysColumn();
            // With either map missing nothing moves, and the finally block still clears the flag.
            if (tableVsDaysColumn == null || DBMetaDataHandler.metaTables == null) {
                return;
            }
            for (Map.Entry<String, String> table : tableVsDaysColumn.entrySet()) {
                List<DBMetaDataHandler.MetaTable> metaTables = new ArrayList<>();
                // Base names are compared ignoring case, so meta tables listed under "Audit" and
                // "AUDIT" both serve a table keyed "audit".
                DBMetaDataHandler.metaTables.forEach((base, tables) -> {
                    if (base.equalsIgnoreCase(table.getKey())) {
                        metaTables.addAll(tables);
                    }
                });
                for (DBMetaDataHandler.MetaTable metaTable : metaTables) {
                    // Rows are picked by the table's date column and the meta table's own bounds.
                    // Each meta table's count is logged before the next one starts.
                    int moved = moveRows(table.getKey(), metaTable.tableName, table.getValue(), metaTable.startTime, metaTable.endTime);
                    logger.log(Level.INFO, "{0} rows of {1} moved to {2}", new Object[]{moved, table.getKey(), metaTable.tableName});
                }
            }
        } finally {
            archiveInProgress = false;
        }
    }

    /** Moves the rows whose daysColumn lies in [start, end] (millis) from one table to the other, in one transaction. */
    static int moveRows(String fromTable, String toTable, String daysColumn, long start, long end) throws Exception {
        // BETWEEN includes both bounds: with start 1000 and end 2000, rows dated at 1000 and at
        // 2000 both move.
        String where = " WHERE " + daysColumn + " BETWEEN ? AND ?";
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + toTable + " SELECT * FROM " + fromTable + where);
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM " + fromTable + where)) {
                // Insert and delete get identical bounds, each converted by
                // DataArchiveHandlerImpl.dateValue for this table and column, so both statements
                // select the same rows.
                for (PreparedStatement statement : new PreparedStatement[]{insert, delete}) {
                    statement.setObject(1, DataArchiveHandlerImpl.dateValue(fromTable, daysColumn, new Timestamp(start)));
                    statement.setObject(2, DataArchiveHandlerImpl.dateValue(fromTable, daysColumn, new Timestamp(end)));
                }
                // The copy runs before the delete, so a failed insert leaves the rows in the
                // source table. The returned count is the insert's, not the delete's.
                int moved = insert.executeUpdate();
                delete.executeUpdate();
                connection.commit();
                return moved;
            } catch (Exception e) {
                // Any failure undoes both statements before the exception reaches archiveData,
                // which then stops the whole run.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    @Override
    public boolean isArchiveInProgress() {
        return archiveInProgress;
    }
}
