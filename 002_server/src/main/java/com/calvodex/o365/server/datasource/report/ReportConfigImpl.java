/*
 * Serves a report data source: getConfiguration merges the O365ReportDataSource row and lists the
 * column map under COLUMNS, and getDataReader reads REPORT_ID, COLUMNS and O365_ACCOUNT_ID from
 * such a configuration. The reader looks up the report's base table and loads all of the account's
 * rows at once. When a column map exists, it renames each row's values to parameter names before
 * handing them out.
 */
package com.calvodex.o365.server.datasource.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.datasource.DataSourceConfigImpl;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.db.DBUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A report's collected objects as a data source: O365ReportDataSource names the report and
 * O365ReportDataSourceColumn maps its columns (COLUMN_NAME) to task parameters (PARAMETER_NAME).
 * The reader reads the account's rows of the report's base table.
 */
public class ReportConfigImpl extends DataSourceConfigImpl {

    public ReportConfigImpl() {
    }

    public ReportConfigImpl(ADSResourceBundle rb) {
        super(rb);
    }

    @Override
    public JSONObject getConfiguration(DataObject configDO) throws Exception {
        JSONObject configuration = super.getConfiguration(configDO);
        if (configDO.containsTable("O365ReportDataSource")) {
            DBUtil.rowToJson(configDO.getFirstRow("O365ReportDataSource"), configuration);
        }
        JSONArray columns = new JSONArray();
        if (configDO.containsTable("O365ReportDataSourceColumn")) {
            Iterator<Row> rows = configDO.getRows("O365ReportDataSourceColumn");
            while (rows.hasNext()) {
                columns.put(DBUtil.rowToJson(rows.next()));
            }
        }
        // COLUMNS is always present, as an empty array when no column rows exist; an empty map
        // makes the reader pass rows through unchanged.
        configuration.put("COLUMNS", columns);
        return configuration;
    }

    @Override
    public DataSourceReader getDataReader(JSONObject configuration) throws Exception {
        Long reportId = configuration.getLong("REPORT_ID");
        Row report = CommonUtil.getPersistenceLite().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL)).getFirstRow("O365Reports");
        String table = (String) report.get("BASE_TABLE_NAME");
        // O365_ACCOUNT_ID must be in the configuration, since getLong throws otherwise. Every
        // matching row is loaded into memory here, which is why close has nothing to release.
        DataObject data = CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), configuration.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
        JSONArray columns = configuration.optJSONArray("COLUMNS", new JSONArray());
        List<JSONObject> objects = new ArrayList<>();
        Iterator<Row> rows = data.getRows(table);
        while (rows.hasNext()) {
            JSONObject row = DBUtil.rowToJson(rows.next());
            // Without a column map each row is handed out under its own column names.
            if (columns.isEmpty()) {
                objects.add(row);
                continue;
            }
            JSONObject object = new JSONObject();
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                // putOpt skips null, so a mapped column the row lacks leaves that parameter out;
                // e.g. the map UPN to user over a row {UPN:a@x, ID:1} gives {user:a@x}.
                object.putOpt(column.getString("PARAMETER_NAME"), row.opt(column.getString("COLUMN_NAME")));
            }
            objects.add(object);
        }
        final Iterator<JSONObject> it = objects.iterator();
        final List<String> params = new ArrayList<>();
        // Parameter names follow the order of COLUMNS.
        for (int i = 0; i < columns.length(); i++) {
            params.add(columns.getJSONObject(i).getString("PARAMETER_NAME"));
        }
        return new DataSourceReader() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public JSONObject next() {
                return it.next();
            }

            @Override
            public Map<String, Object> nextAsMap() {
                return it.next().toMap();
            }

            @Override
            public void close() {
            }

            @Override
            public Collection<String> getPermittedParams() {
                // An empty map yields null, which tells callers the parameters are not named
                // beforehand, as the base class default does.
                return params.isEmpty() ? null : params;
            }
        };
    }
}
