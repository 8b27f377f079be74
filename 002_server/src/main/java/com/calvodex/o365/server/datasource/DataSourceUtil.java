/*
 * Writes an automation's data source into a DataObject the caller supplies: saveDataSource
 * resolves the kind from DATA_SOURCE_TYPE, adds or updates the O365DataSourceConfig row, and then
 * childRow adds or updates the single row of that kind's own table, linked through the config
 * row's DATA_SOURCE_CONFIG_ID. For a report source whose config row is created here,
 * addReportColumns copies a column map already stored for the same report. Whether a row is added
 * or updated depends only on whether the DataObject already holds that table.
 */
package com.calvodex.o365.server.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stores the data source of an automation: its O365DataSourceConfig row and the row of its kind
 * (O365FileDataSource, O365ReportDataSource or O365AppDataSource), in the caller's DataObject; a new report source
 * takes the report's column map.
 */
public class DataSourceUtil {

    /**
     * Adds the rows, or updates those already in the DataObject; with RESET_CSV the earlier file
     * settings are replaced. Returns the O365DataSourceConfig row.
     */
    public static Row saveDataSource(JSONObject automation, DataObject dataObject) throws Exception {
        // The type is resolved before any row is touched, so an unknown number throws
        // IllegalArgumentException and leaves the DataObject unchanged.
        DataSourceConstants.DataSourceType type = DataSourceConstants.DataSourceType.getDataSource(automation.getInt("DATA_SOURCE_TYPE"));
        Row config = dataObject.containsTable("O365DataSourceConfig") ? dataObject.getFirstRow("O365DataSourceConfig") : null;
        boolean isNew = config == null;
        if (isNew) {
            config = new Row("O365DataSourceConfig");
        }
        config.set("DATA_SOURCE_TYPE", type.getDataSourceType());
        // CONFIG_NAME prefers RULE_NAME, falls back to AUTOMATION_NAME, and is null when neither
        // key is present.
        config.set("CONFIG_NAME", automation.optString("RULE_NAME", automation.optString("AUTOMATION_NAME", null)));
        if (isNew) {
            dataObject.addRow(config);
        } else {
            dataObject.updateRow(config);
        }
        switch (type) {
            case CSV:
                // SAMPLE_FILE_URL defaults to FILE_URL and FILE_TYPE to CSV. Because
                // JSONObject.put with a null value stores nothing, an absent FILE_URL leaves the
                // stored one unchanged on update. With RESET_CSV the old file row is deleted and a
                // fresh one added, so its earlier columns do not carry over.
                childRow(dataObject, "O365FileDataSource", "FILE_CONFIG_ID", config, automation.optBoolean("RESET_CSV"), new JSONObject()
                        .put("FILE_URL", automation.optString("FILE_URL", null))
                        .put("SAMPLE_FILE_URL", automation.optString("SAMPLE_FILE_URL", automation.optString("FILE_URL", null)))
                        .put("FILE_TYPE", automation.optString("FILE_TYPE", "CSV"))
                        .put("NEW_DATA_ONLY", automation.optBoolean("NEW_DATA_ONLY")));
                break;
            case REPORT:
                childRow(dataObject, "O365ReportDataSource", "REPORT_CONFIG_ID", config, false, new JSONObject().put("REPORT_ID", automation.getLong("REPORT_ID")));
                // The column map is copied only when the config row is new; an update keeps
                // whatever O365ReportDataSourceColumn rows the DataObject already has.
                if (isNew) {
                    addReportColumns(dataObject, config, automation.getLong("REPORT_ID"));
                }
                break;
            case DB:
                // optLong yields 0 when APPLICATION_ID is absent.
                childRow(dataObject, "O365AppDataSource", "DATA_SOURCE_CONFIG_ID", config, false, new JSONObject().put("APP_CONFIG_ID", automation.optLong("APPLICATION_ID")));
                break;
        }
        return config;
    }

    /** The report's column map (O365ReportDataSourceColumn) as its first report data source, the tasks' own, has it. */
    private static void addReportColumns(DataObject dataObject, Row config, Long reportId) throws Exception {
        // Loads every report data source of the same report with their column rows; if none of
        // them has columns, the new source gets no column map.
        DataObject shipped = CommonUtil.getPersistenceLite().get(Arrays.asList("O365ReportDataSource", "O365ReportDataSourceColumn"),
                new Criteria(Column.getColumn("O365ReportDataSource", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        if (!shipped.containsTable("O365ReportDataSourceColumn")) {
            return;
        }
        // Sorting by REPORT_CONFIG_ID and filtering on the first value picks the source with the
        // lowest id, so only one map is copied even when several sources of this report exist;
        // e.g. sources 5 and 9 both on report 3 yield only source 5's rows.
        shipped.sortRows("O365ReportDataSourceColumn", new SortColumn("O365ReportDataSourceColumn", "REPORT_CONFIG_ID", true));
        Criteria first = new Criteria(Column.getColumn("O365ReportDataSourceColumn", "REPORT_CONFIG_ID"), shipped.getFirstValue("O365ReportDataSourceColumn", "REPORT_CONFIG_ID"), QueryConstants.EQUAL);
        for (Iterator<Row> columns = shipped.getRows("O365ReportDataSourceColumn", first); columns.hasNext(); ) {
            Row column = columns.next();
            Row row = new Row("O365ReportDataSourceColumn");
            // Each copy points at the new config row and keeps only COLUMN_NAME and
            // PARAMETER_NAME.
            row.set("REPORT_CONFIG_ID", config.get("DATA_SOURCE_CONFIG_ID"));
            row.set("COLUMN_NAME", column.get("COLUMN_NAME"));
            row.set("PARAMETER_NAME", column.get("PARAMETER_NAME"));
            dataObject.addRow(row);
        }
    }

    /**
     * Only the first row of the table is considered. A new row is tied to the config through
     * idColumn; an existing row keeps its id and has just the given columns overwritten.
     */
    private static void childRow(DataObject dataObject, String table, String idColumn, Row config, boolean reset, JSONObject values) throws Exception {
        Row row = dataObject.containsTable(table) ? dataObject.getFirstRow(table) : null;
        if (row != null && reset) {
            dataObject.deleteRow(row);
            row = null;
        }
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(table);
            row.set(idColumn, config.get("DATA_SOURCE_CONFIG_ID"));
        }
        for (String column : values.keySet()) {
            row.set(column, values.get(column));
        }
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
    }
}
