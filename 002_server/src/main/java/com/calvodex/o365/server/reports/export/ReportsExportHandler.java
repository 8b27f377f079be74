/*
 * Exports a report by fixing its column list first and then pulling its rows page by page.
 * exportAsFile turns getColumnParams into ExportColumns, keeping either the requested ids or the
 * visible columns, and stores them on the config. It then installs a DataProvider whose onStart
 * copies the request, asks for PAGE_SIZE rows per page, and pushes each row's cell values to the
 * exporter. Paging stops at a short page or when the navigation reaches the total. isSchedule only
 * changes the wording of the failure log.
 */
package com.calvodex.o365.server.reports.export;

import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exports a generated report: its rows, read page by page through ReportsActionHandler.getReport,
 * are written by the export configuration given.
 */
public class ReportsExportHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");
    /**
     * Rows asked for per page; a page that returns fewer rows than this ends the paging loop.
     */
    static final int PAGE_SIZE = 5000;
    /**
     * Used only to word the failure log in onException.
     */
    private boolean isSchedule = false;

    public void setSchedule(boolean isSchedule) {
        this.isSchedule = isSchedule;
    }

    /** exportDetails names the report (REPORT_ID, O365_ACCOUNT_ID, USER_ID, REPORT_GENERATION_ID...) and may narrow its columns (DISPLAY_COLUMNS) and rows (DB_FILTER_ARRAY). */
    public void exportAsFile(JSONObject exportDetails, ReportExporter.ExportConfig exportConfig) throws Exception {
        Long reportId = exportDetails.getLong("REPORT_ID");
        // optLong gives 0 when USER_ID is absent, and that 0 is then passed on to both
        // ReportsActionHandler calls.
        Long userId = exportDetails.optLong("USER_ID");
        List<Long> columnIds = exportDetails.has("DISPLAY_COLUMNS") ? (List<Long>) exportDetails.get("DISPLAY_COLUMNS") : null;
        JSONArray columns = ReportsActionHandler.getColumnParams(reportId, userId, columnIds, exportConfig.getResourceBundle());
        List<ReportExporter.ExportColumn> exportColumns = new ArrayList<>();
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            // With DISPLAY_COLUMNS given, only the listed ids are exported; otherwise a column is
            // exported unless its VISIBLE is false, and a missing VISIBLE counts as visible.
            if (columnIds != null ? columnIds.contains(column.getLong("COLUMN_ID")) : column.optBoolean("VISIBLE", true)) {
                // The third argument is the position in exportColumns, so indices run 0, 1, 2… in
                // the order getColumnParams returned the kept columns.
                exportColumns.add(new ReportExporter.ExportColumn(column.optString("COLUMN_NAME"), column.optString("COLUMN_DISPLAY_NAME"), exportColumns.size()));
            }
        }
        exportConfig.setExportColumns(exportColumns);
        exportConfig.dataProvider = new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig config) throws Exception {
                // The request is a copy of exportDetails built from its own key names, so the
                // PAGE, ROW_COUNT and IS_NEXT keys put below leave the caller's object unchanged.
                JSONObject request = new JSONObject(exportDetails, JSONObject.getNames(exportDetails));
                if (columnIds != null) {
                    // The cast picks put(String, Object), which stores the List as it is, the same
                    // form it was read in from exportDetails.
                    request.put("DISPLAY_COLUMNS", (Object) columnIds);
                }
                request.put("ROW_COUNT", PAGE_SIZE);
                int page = 1;
                while (true) {
                    request.put("PAGE", page);
                    request.put("IS_NEXT", true);
                    JSONObject data = ReportsActionHandler.getReport(request, config.getResourceBundle(), userId);
                    JSONArray rows = data.optJSONArray("ROWS");
                    for (int r = 0; rows != null && r < rows.length(); r++) {
                        JSONArray cells = rows.getJSONObject(r).getJSONArray("COLUMNS");
                        // Cells are mapped to exportColumns by position. Cells beyond the column
                        // count are dropped, and columns with no cell stay null.
                        Object[] vals = new Object[exportColumns.size()];
                        for (int c = 0; c < cells.length() && c < vals.length; c++) {
                            vals[c] = cells.getJSONObject(c).opt("COLUMN_DATA");
                        }
                        config.getReportExporter().onNext(vals);
                    }
                    JSONObject navigation = data.optJSONObject("NAVIGATION");
                    // Paging stops on missing rows, a short page (e.g. 1200 of 5000), missing
                    // navigation, or END_COUNT reaching TOTAL_COUNT. Example: with TOTAL_COUNT
                    // 10000, page 2 ends at 10000 and stops. Missing counts read as 0, so 0 >= 0
                    // also stops.
                    if (rows == null || rows.length() < PAGE_SIZE || navigation == null || navigation.optInt("END_COUNT") >= navigation.optInt("TOTAL_COUNT")) {
                        break;
                    }
                    page++;
                }
                // Reached only when the loop ends by break; an exception from getReport skips it.
                config.getReportExporter().onComplete();
            }

            @Override
            public void onException(Exception e) {
                // The failure is only logged here, not rethrown.
                logger.log(Level.INFO, (isSchedule ? "Scheduled export" : "Export") + " of report " + reportId + " failed", e);
            }
        };
        exportConfig.export();
    }
}
