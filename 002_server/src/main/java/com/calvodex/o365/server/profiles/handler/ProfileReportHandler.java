/*
 * Turns a profile's stored table and column layout into a paged report. getQuery drives the build:
 * getReportDetails loads the profile rows, getTables orders them, getColumns fills selectedColumns
 * and columnIdMap, and getCriteria uses that map to turn UI components into criteria. getData then
 * counts, pages and runs the query. resultToJSONArray reads each row back by column alias and
 * keeps only the shown columns. The fields carry this state between the steps, so getQuery must
 * run before any data is read.
 */
package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report of a profile (audit, alert...): its tables (O365ProfileVsTables) and columns
 * (O365ProfileVsColumns, O365ProfileColumnDetails) make a report query over the profile's data,
 * narrowed by the request's UI components and paged; subclasses add the profile kind's criteria.
 */
public abstract class ProfileReportHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");
    /**
     * Rows per page when the request has no ROW_COUNT.
     */
    static final int DEFAULT_PAGE_SIZE = 25;

    protected final JSONObject details;
    protected ADSResourceBundle rb;
    protected ReportQuery reportQuery;
    protected boolean isSummaryView = false;
    /**
     * A null list makes getColumns select every column; otherwise only the listed COLUMN_IDs are
     * selected.
     */
    protected List<Long> summaryViewColumns = null;
    protected boolean ignoreUIComponents = false;
    protected String[] excludeComponents = new String[0];
    /**
     * getColumns replaces this with every profile column, hidden and unselected ones included. The
     * output methods filter with isHidden and isSelected.
     */
    protected List<DBColumn> selectedColumns = new ArrayList<>();
    /**
     * Maps COLUMN_ID to its column so getCriteria can resolve UI component filters. getColumns
     * fills it and never clears it, so a repeated call overwrites the same keys.
     */
    protected HashMap<Long, DBColumn> columnIdMap = new HashMap<>();

    public ProfileReportHandler(JSONObject details) {
        this.details = details;
        // A missing USER_ID passes null, which asks for the default bundle.
        this.rb = HDTAuthHandler.getDefaultADSResourceBundle(details.has("USER_ID") ? details.optLong("USER_ID") : null);
        // The query implementation depends on ProductHandler.isESEnabled.
        this.reportQuery = QueryUtil.getReportQuery(ProductHandler.isESEnabled);
        this.ignoreUIComponents = details.optBoolean("IGNORE_UI_COMPONENTS");
    }

    /** One page of the profile's rows: DATA, COLUMNS and NAVIGATION (PAGE, TOTAL_COUNT, START_COUNT, END_COUNT). */
    public JSONObject getData(JSONObject details) throws Exception {
        // This call fills reportQuery, selectedColumns and columnIdMap, which every later step
        // reads.
        getQuery(details);
        int count = details.optInt("ROW_COUNT", DEFAULT_PAGE_SIZE);
        // A PAGE of 0 or below is treated as page 1.
        int page = Math.max(1, details.optInt("PAGE", 1));
        // The total is read before setRange, so it counts every matching row, not just this page.
        int total = reportQuery.getResultSize();
        // The range start is 1-based. For example, page 3 with count 25 starts at row 51 and asks
        // for 25 rows.
        reportQuery.setRange((page - 1) * count + 1, count);
        QueryResult result = reportQuery.execute();
        JSONObject data = new JSONObject();
        try {
            JSONArray rows = resultToJSONArray(details, result, reportQuery);
            data.put("DATA", rows);
            JSONArray columns = new JSONArray();
            for (DBColumn column : selectedColumns) {
                if (!column.isHidden() && column.isSelected()) {
                    columns.put(column.toJSON(rb));
                }
            }
            data.put("COLUMNS", columns);
            // END_COUNT uses the rows actually returned. With 60 rows total and count 25, page 3
            // reports 51 to 60. START_COUNT is 0 when nothing matched.
            data.put("NAVIGATION", new JSONObject().put("PAGE", page).put("TOTAL_COUNT", total)
                    .put("START_COUNT", total == 0 ? 0 : (page - 1) * count + 1).put("END_COUNT", (page - 1) * count + rows.length()));
        } finally {
            // The database connection is closed even when building the JSON throws.
            result.closeConnection();
        }
        return data;
    }

    /** The profile's row of O365ProfileDetails with its tables and columns. */
    public DataObject getReportDetails(JSONObject details) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsTables");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        // Every table except O365ProfileDetails is optional, so a profile with no tables or
        // columns still returns its detail row. This is why getTables and getColumns check
        // containsTable first.
        List<String> optional = new ArrayList<>(tables.subList(1, tables.size()));
        return DataAccess.get(tables, optional, new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), details.get("PROFILE_ID"), QueryConstants.EQUAL));
    }

    /** The profile's tables in PRIORITY order (base table first), without the gathering ones other than the base table. */
    public JSONArray getTables(JSONObject profileDetails, DataObject dO) throws DataAccessException, JSONException {
        JSONArray tables = new JSONArray();
        if (!dO.containsTable("O365ProfileVsTables")) {
            return tables;
        }
        // The sort happens in place on the DataObject, so any later read of O365ProfileVsTables
        // sees this order. Ties on IS_BASE_TABLE are broken by ascending PRIORITY.
        dO.sortRows("O365ProfileVsTables", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsTables", "IS_BASE_TABLE"), false), new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true)});
        for (Iterator it = dO.getRows("O365ProfileVsTables"); it.hasNext(); ) {
            Row row = (Row) it.next();
            // A null IS_GATHERING counts as not gathering, so the table is kept.
            if (Boolean.TRUE.equals(row.get("IS_BASE_TABLE")) || !Boolean.TRUE.equals(row.get("IS_GATHERING"))) {
                JSONObject table = new JSONObject();
                for (String column : row.getColumns()) {
                    // putOpt skips null values, so a missing JOIN_COLUMN or JOIN_TYPE falls back
                    // to the defaults in getQuery.
                    table.putOpt(column, row.get(column));
                }
                tables.put(table);
            }
        }
        return tables;
    }

    /**
     * The profile's columns (aliased TABLE/COLUMN), each marked selected unless hidden or left
     * out of the summary view's VIEW_COLUMNS.
     */
    public List<DBColumn> getColumns(JSONObject details, DataObject dO) throws DataAccessException, JSONException {
        List<DBColumn> columns = new ArrayList<>();
        if (!dO.containsTable("O365ProfileColumnDetails")) {
            return columns;
        }
        // The index is the 0-based position in the row order of O365ProfileColumnDetails.
        long index = 0;
        for (Iterator it = dO.getRows("O365ProfileColumnDetails"); it.hasNext(); ) {
            Row row = (Row) it.next();
            String table = (String) row.get("TABLE_NAME");
            String name = (String) row.get("COLUMN_NAME");
            // The alias "TABLE/COLUMN" is the key resultToJSONObject uses to read values back, so
            // it must stay unique for each table and column pair.
            DBColumn column = new DBColumn(table, name, table + "/" + name);
            Long columnId = (Long) row.get("COLUMN_ID");
            column.setColumnId(columnId);
            column.setDisplayKey((String) row.get("COLUMN_DISPLAY_NAME"));
            // With no COLUMN_TYPE, the column keeps the data type DBColumn gives it by default.
            if (row.get("COLUMN_TYPE") != null) {
                column.setDataType(ColumnDataType.getColumnDataType(((Number) row.get("COLUMN_TYPE")).intValue()));
            }
            // UI-only columns are hidden as well, so they are queried but never reach COLUMNS or
            // DATA.
            column.setHidden(Boolean.TRUE.equals(row.get("IS_HIDDEN")) || Boolean.TRUE.equals(row.get("IS_UI_ONLY")));
            column.setSelected(summaryViewColumns == null || summaryViewColumns.contains(columnId));
            column.setIndex(index++);
            columnIdMap.put(columnId, column);
            columns.add(column);
        }
        selectedColumns = columns;
        return columns;
    }

    /** The request's UI components (time period, filters...) as criteria on the profile's columns. */
    public Criteria getCriteria(JSONObject profileDetails, DataObject dO) {
        try {
            JSONArray components = profileDetails.optJSONArray("UI_COMPONENTS");
            // When there are no UI_COMPONENTS the result is null, meaning no filter. Any criteria
            // are resolved through columnIdMap, so getColumns must have run first.
            return components == null ? null : QueryUtil.getComponentsCriteria(components, columnIdMap, profileDetails.has("USER_ID") ? profileDetails.getLong("USER_ID") : null);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // Any failure is logged and rethrown unchecked, which aborts getQuery.
            throw new IllegalStateException(e);
        }
    }

    /** Builds reportQuery: the base table, its joined tables, the selected columns, the criteria and the sort. */
    public ReportQuery getQuery(JSONObject jsonobject) throws Exception {
        DataObject dO = getReportDetails(jsonobject);
        JSONArray tables = getTables(jsonobject, dO);
        getColumns(jsonobject, dO);
        if (tables.length() == 0) {
            // The exception message is a resource key, raised when no table survives the filter in
            // getTables.
            throw new Exception("o365.admin.audit.profile_tables_not_found");
        }
        JSONObject base = tables.getJSONObject(0);
        String baseTable = base.optString("TABLE_NAME", null);
        // The base table name is also written back into the request as BASE_TABLE for later use.
        jsonobject.put("BASE_TABLE", baseTable);
        reportQuery.setBaseTable(baseTable);
        for (int i = 1; i < tables.length(); i++) {
            JSONObject table = tables.getJSONObject(i);
            // Joins use the same column name on both sides: the table's JOIN_COLUMN, else the base
            // table's KEY_COLUMN, else UNIQUE_ID.
            String column = table.optString("JOIN_COLUMN", base.optString("KEY_COLUMN", "UNIQUE_ID"));
            // Without a JOIN_TYPE a left join is used, so base rows with no match in the joined
            // table are kept.
            reportQuery.addJoin(new Join(baseTable, table.optString("TABLE_NAME", null), new String[]{column}, new String[]{column}, table.optInt("JOIN_TYPE", Join.LEFT_JOIN)));
        }
        for (DBColumn column : selectedColumns) {
            // Every column is selected in SQL, hidden ones included; filtering happens only when
            // the output is built.
            reportQuery.addSelectColumn(column);
        }
        // The criteria may be null, leaving the query unfiltered.
        reportQuery.setCriteria(getCriteria(jsonobject, dO));
        return reportQuery;
    }

    /** Each row as DATA: the selected, shown columns' values in order. */
    public JSONArray resultToJSONArray(JSONObject details, QueryResult result, ReportQuery reportQuery) throws SQLException, JSONException {
        JSONArray rows = new JSONArray();
        while (result.next()) {
            JSONObject row = resultToJSONObject(result, selectedColumns);
            JSONArray data = new JSONArray();
            // The same isHidden and isSelected filter in the same order as getData's COLUMNS keeps
            // each value aligned with its header.
            for (DBColumn column : selectedColumns) {
                if (!column.isHidden() && column.isSelected()) {
                    data.put(row.opt(column.getColumnAlias()));
                }
            }
            rows.put(new JSONObject().put("DATA", data));
        }
        return rows;
    }

    /** The row's values by column alias. */
    public JSONObject resultToJSONObject(QueryResult result, List<DBColumn> columns) {
        JSONObject row = new JSONObject();
        for (DBColumn column : columns) {
            // Null is stored as JSONObject.NULL because putting a Java null would remove the key
            // instead of recording an empty value.
            row.put(column.getColumnAlias(), result.getValue(column.getColumnAlias()) == null ? JSONObject.NULL : result.getValue(column.getColumnAlias()));
        }
        return row;
    }
}
