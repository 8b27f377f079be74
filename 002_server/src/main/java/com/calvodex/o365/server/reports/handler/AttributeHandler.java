/*
 * Reads a report's table and column metadata from the persistence layer and turns its rows into
 * JSON. getTableDetails lists the tables and filters them; getReportTables reduces that list to
 * distinct result table names. getTableColumns and getTableAttributes describe one table's columns
 * and the attribute each holds. getColumnDetails builds a query's select list and its ordered
 * visible columns, merging in a user's saved choices. Apart from the logger the methods share no
 * state; each call runs its own DataAccess.get queries.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The layout of a report's data: its tables (O365ReportTableDetails), their columns
 * (O365ReportColumnDetails) and the Microsoft 365 attributes the columns hold
 * (O365AttributeDetails). Query columns are aliased "TABLE/COLUMN".
 */
public class AttributeHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");

    /**
     * Keeps gathering tables, passing includeGatheringTables as true.
     */
    public static JSONArray getTableDetails(Long reportId, boolean forQuery) {
        return getTableDetails(reportId, forQuery, true);
    }

    /**
     * The report's tables as rows of O365ReportTableDetails, in their PRIORITY order. Gathering
     * tables (IS_GATHERING) are left out unless asked for; a query reads only tables that hold
     * results (RESULT_TABLE_NAME).
     */
    public static JSONArray getTableDetails(Long reportId, Boolean forQuery, Boolean includeGatheringTables) {
        JSONArray tables = new JSONArray();
        // Any failure is logged and the tables gathered so far are returned, so callers get an
        // empty or partial array, never an exception.
        try {
            DataObject dobj = DataAccess.get("O365ReportTableDetails", new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            // The PRIORITY check on the first row avoids sorting by a column the rows do not
            // carry; an empty result is not sorted at all.
            if (!dobj.isEmpty() && dobj.getFirstRow("O365ReportTableDetails").getColumns().contains("PRIORITY")) {
                dobj.sortRows("O365ReportTableDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportTableDetails", "PRIORITY"), true)});
            }
            for (Iterator it = dobj.getRows("O365ReportTableDetails"); it.hasNext(); ) {
                Row row = (Row) it.next();
                JSONObject table = new JSONObject();
                for (String column : row.getColumns()) {
                    // putOpt skips null values, so a null RESULT_TABLE_NAME leaves the key absent
                    // and makes has() false below.
                    table.putOpt(column, row.get(column));
                }
                // Example: with forQuery true, a row whose RESULT_TABLE_NAME is null is skipped;
                // with includeGatheringTables false, a row whose IS_GATHERING is true is skipped.
                if ((!includeGatheringTables && table.optBoolean("IS_GATHERING")) || (forQuery && !table.has("RESULT_TABLE_NAME"))) {
                    continue;
                }
                tables.put(table);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Tables of report " + reportId + " not read", e);
        }
        return tables;
    }

    public static List<String> getReportTables(Long reportId, boolean forQuery, boolean includeGatheringTables) {
        List<String> names = new ArrayList<>();
        JSONArray tables = getTableDetails(reportId, forQuery, includeGatheringTables);
        for (int i = 0; i < tables.length(); i++) {
            // Names keep first-seen order, and several tables sharing one result table yield it
            // once; a missing name gives null and is skipped.
            String name = tables.getJSONObject(i).optString("RESULT_TABLE_NAME", null);
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The report's columns of one table: COLUMN_ID, COLUMN_NAME, COLUMN_TYPE, IS_UNIQUE_ID_ATTRIB
     * (and COLUMN_PROPERTY when set); hidden ones only when includeHidden, and only the listed
     * ones when columnIds is given.
     */
    public static JSONArray getTableColumns(String tableName, Long reportId, boolean includeHidden, List<Long> columnIds) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false));
        if (columnIds != null) {
            // Narrows the result to the listed ids with an IN criterion.
            c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
        }
        JSONArray columns = new JSONArray();
        DataObject dobj = DataAccess.get("O365ReportColumnDetails", c);
        for (Iterator it = dobj.getRows("O365ReportColumnDetails"); it.hasNext(); ) {
            Row row = (Row) it.next();
            // Only an explicit TRUE hides a column; a null IS_HIDDEN counts as shown.
            if (!includeHidden && Boolean.TRUE.equals(row.get("IS_HIDDEN"))) {
                continue;
            }
            JSONObject column = new JSONObject();
            column.put("COLUMN_ID", row.get("COLUMN_ID"));
            // Stored keys differ from the column names: RESULT_COLUMN_NAME becomes COLUMN_NAME and
            // COLUMN_DATA_TYPE becomes COLUMN_TYPE.
            column.put("COLUMN_NAME", row.get("RESULT_COLUMN_NAME"));
            column.put("COLUMN_TYPE", row.get("COLUMN_DATA_TYPE"));
            // A null IS_UNIQUE_ID_ATTRIB becomes false, so this key is always present.
            column.put("IS_UNIQUE_ID_ATTRIB", Boolean.TRUE.equals(row.get("IS_UNIQUE_ID_ATTRIB")));
            if (row.getColumns().contains("COLUMN_PROPERTY")) {
                column.putOpt("COLUMN_PROPERTY", row.get("COLUMN_PROPERTY"));
            }
            columns.put(column);
        }
        return columns;
    }

    /** Column name -> the attribute (attribColumnName of O365AttributeDetails) it holds, for one table of the report. */
    public static Hashtable<String, String> getTableAttributes(Long reportId, String tableName, String attribColumnName) throws DataAccessException {
        Hashtable<String, String> attributes = new Hashtable<>();
        // Only columns that point to an attribute (a non-null ATTRIB_ID) are read.
        DataObject columns = DataAccess.get("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false))
                .and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), null, QueryConstants.NOT_EQUAL)));
        List<Object> attribIds = new ArrayList<>();
        for (Iterator it = columns.getRows("O365ReportColumnDetails"); it.hasNext(); ) {
            attribIds.add(((Row) it.next()).get("ATTRIB_ID"));
        }
        // Returning here avoids a query with an empty IN list.
        if (attribIds.isEmpty()) {
            return attributes;
        }
        // All attributes are fetched in one query and then matched to each column in memory with
        // getRow.
        DataObject attribs = DataAccess.get("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), attribIds.toArray(), QueryConstants.IN));
        for (Iterator it = columns.getRows("O365ReportColumnDetails"); it.hasNext(); ) {
            Row column = (Row) it.next();
            Row attrib = attribs.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), column.get("ATTRIB_ID"), QueryConstants.EQUAL));
            // A column is left out when its attribute row is missing or the requested attribute
            // column is null; otherwise the value is stored as a string.
            if (attrib != null && attrib.get(attribColumnName) != null) {
                attributes.put((String) column.get("RESULT_COLUMN_NAME"), String.valueOf(attrib.get(attribColumnName)));
            }
        }
        return attributes;
    }

    /**
     * The columns a report query selects (SELECT_COLUMNS) and shows (VISIBLE_COLUMNS, in display
     * order; IS_VISIBLE, never IS_HIDDEN ones), from the given O365ReportColumnDetails rows. With userColumns, the user's choices
     * (O365ReportCustomColumns: IS_VISIBLE, COLUMN_INDEX, SORT_ASC) decide which show and
     * their order, and a sorted one becomes CUSTOM_SORT.
     */
    public static JSONObject getColumnDetails(Long reportId, Long userId, boolean userColumns, DataObject columnsObject) throws Exception {
        // custom stays null when userColumns is false, so only the columns' own settings decide
        // visibility and order.
        DataObject custom = null;
        if (userColumns) {
            custom = DataAccess.get("O365ReportCustomColumns", new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL)));
        }
        List<JSONObject> visible = new ArrayList<>();
        ArrayList<Column> selectColumns = new ArrayList<>();
        JSONObject details = new JSONObject();
        for (Iterator it = columnsObject.getRows("O365ReportColumnDetails"); it.hasNext(); ) {
            Row row = (Row) it.next();
            String table = (String) row.get("RESULT_TABLE_NAME");
            String name = (String) row.get("RESULT_COLUMN_NAME");
            // The "TABLE/COLUMN" alias ties each visible column to its select column.
            String alias = table + "/" + name;
            Column column = Column.getColumn(table, name, alias);
            // A column that several rows name is selected once, as judged by Column.equals.
            if (!selectColumns.contains(column)) {
                selectColumns.add(column);
            }
            Row choice = custom == null ? null : custom.getRow("O365ReportCustomColumns", new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), row.get("COLUMN_ID"), QueryConstants.EQUAL));
            // A true IS_HIDDEN always hides the column. Otherwise the user's IS_VISIBLE overrides
            // the column's own, and only an explicit false hides it. Example: a column with
            // IS_VISIBLE false that the user set to true is shown.
            boolean shown = !Boolean.TRUE.equals(row.get("IS_HIDDEN")) && !Boolean.FALSE.equals(choice != null ? choice.get("IS_VISIBLE") : row.get("IS_VISIBLE"));
            // Columns skipped here were already added to selectColumns, so they are still queried,
            // just not shown.
            if (!shown) {
                continue;
            }
            JSONObject visibleColumn = new JSONObject();
            visibleColumn.put("COLUMN_ID", row.get("COLUMN_ID"));
            visibleColumn.put("COLUMN_ALIAS", alias);
            visibleColumn.put("TABLE_NAME", table);
            visibleColumn.put("COLUMN_NAME", name);
            visibleColumn.put("COLUMN_DISPLAY_NAME", row.get("COLUMN_DISPLAY_NAME"));
            visibleColumn.put("COLUMN_DATA_TYPE", row.get("COLUMN_DATA_TYPE"));
            visibleColumn.putOpt("EXTENDED_PROPERTIES", row.getColumns().contains("EXTENDED_PROPERTIES") ? row.get("EXTENDED_PROPERTIES") : null);
            // The user's COLUMN_INDEX is used when it is present and non-null; otherwise the
            // column's own index is used.
            Object index = choice != null && choice.getColumns().contains("COLUMN_INDEX") && choice.get("COLUMN_INDEX") != null ? choice.get("COLUMN_INDEX") : row.get("COLUMN_INDEX");
            // With no index at all, the count of columns shown so far is used, so the third shown
            // column gets 2; this can tie with explicit indexes.
            visibleColumn.put("COLUMN_INDEX", index == null ? visible.size() : ((Number) index).longValue());
            if (choice != null && choice.getColumns().contains("SORT_ASC") && choice.get("SORT_ASC") != null) {
                // Only shown columns reach this point. When several carry SORT_ASC, the last one
                // iterated wins CUSTOM_SORT.
                details.put("CUSTOM_SORT", new JSONObject().put("COLUMN_ID", row.get("COLUMN_ID")).put("SORT_TYPE", choice.get("SORT_ASC")));
            }
            visible.add(visibleColumn);
        }
        // List.sort is stable, so columns with equal indexes keep their row order.
        visible.sort((a, b) -> Long.compare(a.getLong("COLUMN_INDEX"), b.getLong("COLUMN_INDEX")));
        // The cast keeps the ArrayList of Column objects as it is instead of the Collection
        // overload, which would turn it into a JSONArray.
        details.put("SELECT_COLUMNS", (Object) selectColumns);
        details.put("VISIBLE_COLUMNS", new JSONArray(visible));
        return details;
    }
}
