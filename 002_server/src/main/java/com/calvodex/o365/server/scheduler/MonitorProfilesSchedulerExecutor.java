/*
 * Supplies the scheduler base class with the monitoring profile table, id column and license
 * module, and builds the export for one scheduled report. setDataProvider collects the profile's
 * details, lets MonitorHandler derive tables, a base query and column details from them, limits
 * the query to one account, and installs a data provider over that query with the resulting export
 * columns.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a monitoring schedule: as for audit profiles, each delegated monitor report of each account
 * is exported straight away, from the monitor's generations.
 */
public class MonitorProfilesSchedulerExecutor extends ReportProfilesSchedulerExecutor {

    @Override
    protected String profileTable() {
        return "O365MonitorReportProfiles";
    }

    @Override
    protected String idColumn() {
        return "MONITOR_REPORT_PROFILE_ID";
    }

    @Override
    protected String licenseModule() {
        return "MONITORING";
    }

    @Override
    protected void setDataProvider(ScheduleReport report, ReportExporter.ExportConfig config) throws Exception {
        JSONObject details = getProfileDetails(report);
        // The profile's MONITOR_REPORT_TYPE is read from its own row by id and placed in details
        // before the MonitorHandler calls, which all receive this same details object.
        details.put("REPORT_PROFILE_TYPE", com.adventnet.persistence.DataAccess.get(profileTable(), new Criteria(Column.getColumn(profileTable(), idColumn()), report.getId(), QueryConstants.EQUAL))
                .getFirstValue(profileTable(), "MONITOR_REPORT_TYPE"));
        MonitorHandler.getProfileTables(details);
        SelectQuery query = MonitorHandler.getSchBaseQuery(details, rb);
        // The account criterion is ANDed with the base query's criteria, so the base filters still
        // apply.
        query.setCriteria(new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), report.getAccountId(), QueryConstants.EQUAL).and(query.getCriteria()));
        MonitorHandler.getProfileColumnDetails(details, rb);
        JSONArray columnDetails = details.optJSONArray("COLUMN_DETAILS");
        List<ReportExporter.ExportColumn> columns = new ArrayList<>();
        // Missing COLUMN_DETAILS leaves the column list empty.
        for (int i = 0; columnDetails != null && i < columnDetails.length(); i++) {
            JSONObject column = columnDetails.getJSONObject(i);
            // The list size numbers the columns 0, 1, 2 in detail order; a missing CLIENT_VALUE
            // becomes empty text.
            columns.add(new ReportExporter.ExportColumn(column.getString("COLUMN_ALIAS"), column.optString("CLIENT_VALUE"), columns.size()));
        }
        config.setExportColumns(columns);
        config.dataProvider = new ReportExporter.DefaultDataProvider(query);
    }
}
