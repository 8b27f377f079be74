package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.powershell.NativeException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Builds per-table column/attribute maps that drive audit log handling. Table-level maps are
 * cached in tableMap under the lower-cased table name, so lookups are case-insensitive and each
 * table is queried once per process.
 */
public class ProfileHandler {
    /**
     * Returns the cached or freshly built map for a table, or null when no column rows match or
     * any exception occurs. Callers must handle null. Only non-empty results are cached, so a
     * table with no rows is re-queried on every call.
     */
    public static JSONObject getColumnAttributeForTable(String tableName) {
        try {
            if (tableMap.has(tableName.toLowerCase())) {
                return tableMap.getJSONObject(tableName.toLowerCase());
            }
            // The table name is matched case-insensitively (false flag), which fits the
            // lower-cased cache key.
            Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), tableName, 0, false);
            if(!ProductHandler.isESEnabled) {
                // Exclude business-hour and domain column types (comparator 9: not in)
                c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), new Object[]{ColumnDataType.BH_DAY_OF_WEEK.getColumnDataType(), ColumnDataType.BH_MINUTE_OF_DAY.getColumnDataType(), ColumnDataType.SENDER_DOMAIN.getColumnDataType(), ColumnDataType.RECIPIENT_DOMAIN.getColumnDataType()}, 9));
            }
            List<String>tableList = new ArrayList<>();
            tableList.add("O365ProfileColumnDetails");
            tableList.add("O365AttributeDetails");
            DataObject dObj = CommonUtil.getPersistenceLite().get(tableList, c);
            if (!dObj.isEmpty()) {
                JSONObject columnDetails = new JSONObject();
                JSONObject columnTypeDetails = new JSONObject();
                ArrayList<String> uniqueAttribs = new ArrayList<>();
                ArrayList<String> tableColumns = new ArrayList<>();
                JSONObject map = new JSONObject();
                Criteria criteria = new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), tableName, 0, false);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_UI_ONLY"), false, 0));
                // A second query lists every non-UI column of the table. It is run without the ES
                // filter above, so excluded column types can still reach tableColumns. They are
                // skipped below only when their attribute row was not fetched in dObj.
                DataObject allColumnsObj = CommonUtil.getPersistenceLite().get("O365ProfileColumnDetails", criteria);
                
                Iterator columnsIt = allColumnsObj.getRows("O365ProfileColumnDetails");
                JSONObject model = new JSONObject();
                ArrayList keyOrder = new ArrayList();
                while (columnsIt.hasNext()) {
                    Row columnRow = (Row) columnsIt.next();
                    String columnName = (String) columnRow.get("COLUMN_NAME");
                    // The first row per column name wins. Later duplicates are skipped before any
                    // attribute or key handling, so they never overwrite earlier values.
                    if (!tableColumns.contains(columnName)) {
                        tableColumns.add(columnName);
                    } else {
                        continue;
                    }
                    // Attribute rows come from dObj, which holds only attributes joined by the
                    // filtered query. A column whose attribute is absent there is already listed
                    // in tableColumns but left out of every other map.
                    Row attrRow = dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), columnRow.get("ATTRIB_ID"), 0));
                    if (attrRow == null) {
                        continue;
                    }
                    String attribName = (String) attrRow.get("ATTRIB_NAME");
                    // The management API name, when present, replaces ATTRIB_NAME everywhere
                    // below, including in the key and date entries.
                    if(attrRow.get("MGMT_API_ATTRIB_NAME") != null) {
                        attribName = (String) attrRow.get("MGMT_API_ATTRIB_NAME");
                    }
                    // Because of operator precedence this reads as (exchange admin table and DATE)
                    // or CREATION_TIME. CREATION_TIME therefore sets the event date column for any
                    // table. When both appear, the later row overwrites the earlier one.
                    if ((tableName.equalsIgnoreCase("O365ExchangeAdminActivity") && columnName.equalsIgnoreCase("DATE") || (columnName.equalsIgnoreCase("CREATION_TIME")))) {
                        map.put("EVENT_DATE_COLUMN", attribName);
                    }
                    if (columnRow.get("IS_KEY_COLUMN") != null && (boolean) columnRow.get("IS_KEY_COLUMN")) {
                        uniqueAttribs.add(attribName);
                        // Every key column is added to UNIQUE_ATTRIBUTES, but KEY_ATTRIBUTE holds
                        // only the last key column seen.
                        map.put("KEY_ATTRIBUTE", attribName);
                    }
                    if (columnRow.get("SERVER_TRANSFORMER_MODEL") != null) {
                        String transformerModel = (String)columnRow.get("SERVER_TRANSFORMER_MODEL");
                        // Transformer entries build up in model and keyOrder, so the row order
                        // decides keyOrder.
                        JSONTransformer.updateTransformerModel(attribName, transformerModel, model, keyOrder);
                    }
                    columnDetails.put(columnName, attribName);
                    columnTypeDetails.put(columnName, columnRow.get("COLUMN_TYPE"));
                }
                JSONTransformer jsonTransformer = new JSONTransformer(model, keyOrder);
                map.put("JSON_TRANSFORMER", jsonTransformer);
                map.put("TABLE_COLUMNS", tableColumns);
                map.put("COLUMN_TYPE_DETAILS", columnTypeDetails);
                map.put("COLUMN_DETAILS", columnDetails);
                map.put("UNIQUE_ATTRIBUTES", uniqueAttribs);
                // Only the two Exchange tables use their own name as the index. Every other table
                // shares the unified audit log index.
                if ((tableName.equalsIgnoreCase("O365ExchangeAdminActivity") || tableName.equalsIgnoreCase("O365ExchangeUserActivities"))) {
                    map.put("TABLE_INDEX_NAME", tableName);
               
                } else {
                    map.put("TABLE_INDEX_NAME", "O365UnifiedAuditLogs");
                }
                logger.log(Level.INFO, "mgmt-audit table details for {0} : {1}", new String[]{tableName, map.toString()});
                tableMap.put(tableName.toLowerCase(), map);
                return map;
            } else {
                logger.log(Level.INFO, "data object is empty for {0}", tableName);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds table details for a profile's gathering tables and stores them in props under
     * TABLE_DETAILS. Null props is replaced with a new object. On any exception the error is
     * logged and props is returned with whatever it already held, possibly without TABLE_DETAILS.
     */
    public static JSONObject getColumnAttributeMap(Long profileId, JSONObject props) {

        try {
            if (props == null) {
                props = new JSONObject();

            }
            Criteria c = new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileId, 0);
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsTables", "IS_GATHERING"), Boolean.TRUE, 0));
            DataObject tableObj = CommonUtil.getPersistence().get("O365ProfileVsTables", c);
            JSONObject tableMap = new JSONObject();
            // Tables are sorted by ascending PRIORITY. The result goes into a JSONObject, which
            // does not promise to keep that order for its readers.
            tableObj.sortRows("O365ProfileVsTables", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true)});
            if (!tableObj.isEmpty()) {
                Iterator<Row> it = tableObj.getRows("O365ProfileVsTables");
                while (it.hasNext()) {
                    Row row = it.next();
                    // The criteria variable is reused for each table and rebuilt from scratch, so
                    // filters never carry over from one table to the next.
                    c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, 0);
                    c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), row.get("TABLE_NAME"), 0));
                    c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_UI_ONLY"), false, 0));  // To filter out UI asso columns
                    if(!ProductHandler.isESEnabled) {
                        // Exclude business-hour and domain column types (comparator 9: not in)
                        c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), new Object[]{ColumnDataType.BH_DAY_OF_WEEK.getColumnDataType(), ColumnDataType.BH_MINUTE_OF_DAY.getColumnDataType(), ColumnDataType.SENDER_DOMAIN.getColumnDataType(), ColumnDataType.RECIPIENT_DOMAIN.getColumnDataType()}, 9));
                    }
                    List<String>tableList = new ArrayList<>();
                    tableList.add("O365ProfileVsColumns");
                    tableList.add("O365ProfileColumnDetails");
                    tableList.add("O365AttributeDetails");
                    DataObject dObj = CommonUtil.getPersistence().get(tableList, c);
                    if (!dObj.isEmpty()) {
                        JSONObject columnDetails = new JSONObject();
                        JSONObject columnTypeDetails = new JSONObject();
                        ArrayList<String> uniqueAttribs = new ArrayList<>();
                        ArrayList<String> tableColumns = new ArrayList<>();
                        JSONObject map = new JSONObject();
                        // Columns are walked in ascending UNIQUE_COLUMN_INDEX. Where a column name
                        // repeats, the lowest-index row is kept.
                        dObj.sortRows("O365ProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsColumns", "UNIQUE_COLUMN_INDEX"), true)});
                        Iterator<Row> columns = dObj.getRows("O365ProfileVsColumns");
                        while (columns.hasNext()) {
                            Row colR = columns.next();
                            Row r = dObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), colR.get("COLUMN_ID"), 0));
                            String colName = (String) r.get("COLUMN_NAME");
                            // This throws if the attribute row is missing from dObj. The exception
                            // ends the whole method, not just this table.
                            String attribName = (String) dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), colR.get("ATTRIB_ID"), 0)).get("ATTRIB_NAME");
                            if (!columnDetails.has(colName)) {
                                if (colR.get("UNIQUE_COLUMN") != null && (boolean) colR.get("UNIQUE_COLUMN")) {
                                    uniqueAttribs.add(attribName);
                                }
                                if (colR.get("EVENT_DATE_COLUMN") != null && (boolean) colR.get("EVENT_DATE_COLUMN")) {
                                    // EVENT_DATE_COLUMN is written to the shared props, not the
                                    // per-table map. With several tables, the last flagged column
                                    // processed wins.
                                    props.put("EVENT_DATE_COLUMN", attribName);
                                }
                                columnDetails.put(colName, attribName);
                                // Comparison with the profile's KEY_COLUMN is case-sensitive,
                                // unlike the table-name match below.
                                if (r.get("COLUMN_NAME").equals(row.get("KEY_COLUMN"))) {
                                    map.put("KEY_ATTRIBUTE", attribName);
                                }
                                columnTypeDetails.put(colName, r.get("COLUMN_TYPE"));
                            }
                        }
                        // As in getColumnAttributeForTable, TABLE_COLUMNS lists every non-UI
                        // column of the table with no ES type filter. It can include columns that
                        // are absent from COLUMN_DETAILS.
                        Criteria allColCrit = DBUtil.andCriteria(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), (String) row.get("TABLE_NAME"), 0, false), new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_UI_ONLY"), false, 0));
                        DataObject allColumnsObj = CommonUtil.getPersistenceLite().get("O365ProfileColumnDetails", allColCrit);
                        
                        Iterator columnsIt = allColumnsObj.getRows("O365ProfileColumnDetails");
                        while (columnsIt.hasNext()) {
                            Row columnRow = (Row) columnsIt.next();
                            String columnName = (String) columnRow.get("COLUMN_NAME");
                            if (!tableColumns.contains(columnName)) {
                                tableColumns.add(columnName);
                            }
                        }
                        map.put("TABLE_COLUMNS", tableColumns);
                        map.put("COLUMN_TYPE_DETAILS", columnTypeDetails);
                        map.put("COLUMN_DETAILS", columnDetails);
                        map.put("UNIQUE_ATTRIBUTES", uniqueAttribs);
                        map.put("KEY_COLUMN", row.get("KEY_COLUMN"));
                        map.put("TABLE_INDEX_NAME", row.get("TABLE_INDEX_NAME"));
                        tableMap.put((String) row.get("TABLE_NAME"), map);
                    }
                }
            }
            props.put("TABLE_DETAILS", tableMap);
        } catch (Exception e) {
            logger.log(Level.INFO, "test", e);
        }
        return props;
    }

    /**
     * Closes a generation row with its status, error, next start time and end time. The next start
     * time moves forward only on a run that was neither stopped nor in error, so a failed or
     * stopped run resumes from the old point.
     */
    public static void updateNextStartDate(Long generationId, Long eventStartDate, Long lastEventDate, JSONObject auditProps, NativeException ne, String generalErrors, boolean isStopped) throws Exception {

        boolean profileFromJson = auditProps.optBoolean("CUSTOM_GENERATION_PROFILE");
        DataObject auditGenRow = CommonUtil.getPersistenceLite().get("O365ProfileGenerationDetails", new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), generationId, 0));
        Row genRow = auditGenRow.getRow("O365ProfileGenerationDetails");
        if (eventStartDate != null && !isStopped && generalErrors == null) {
            genRow.set("NEXT_START_TIME", eventStartDate);
        }
        if ((ne != null && ne.getErrorMessage() != null) || generalErrors != null) {
            // A general error takes precedence over the native error. When the native error has no
            // NATIVE_ERROR_MESSAGE key, the value is null.
            String errorMessage = generalErrors != null ? generalErrors : ne.getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null);
            
            auditProps.put("NATIVE_ERROR_MESSAGE", errorMessage);
            // An earlier SUCCESS status is kept and only the message is recorded. Any other status
            // becomes FAILURE.
            if (genRow.get("AUDIT_STATUS") != null && "SUCCESS".equalsIgnoreCase(genRow.get("AUDIT_STATUS").toString())) {
                genRow.set("ERROR_MESSAGE", errorMessage);
            } else {
                genRow.set("AUDIT_STATUS", "FAILURE");
                genRow.set("ERROR_MESSAGE", errorMessage);
            }
        } else if (genRow.get("AUDIT_STATUS") != null && "SUCCESS".equalsIgnoreCase(genRow.get("AUDIT_STATUS").toString()) && isStopped) {
            genRow.set("ERROR_MESSAGE", "STOPPED");
        } else {
            // A custom JSON profile gets SUCCESS_JSON even when stopped.
            genRow.set("AUDIT_STATUS", profileFromJson ? "SUCCESS_JSON" : isStopped ? "STOPPED" : "SUCCESS");
        }
        genRow.set("END_TIME", new Timestamp(System.currentTimeMillis()));
        auditGenRow.updateRow(genRow);
        CommonUtil.getPersistenceLite().update(auditGenRow);
    }

    /**
     * Skipped for report-triggered and custom-profile runs, so only scheduled audits update the
     * account's last audit status.
     */
    public static void updateAuditStatus(JSONObject auditProps, long generationId, boolean hasError) throws Exception {
        if (!auditProps.has("TRIGGERED_BY_REPORT") && !auditProps.optBoolean("CUSTOM_GENERATION_PROFILE")) {
            UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
            Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), 0);
            String status = hasError ? "FAILURE" : "SUCCESS";
            if (!hasError) {
                // A failed generation earlier in the same schedule run marks the whole audit as failed
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
                selectQuery.addSelectColumn(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"));
                // Looks for another generation of this account in FAILURE that started at or after
                // the schedule start (comparator 5). The current generation is excluded
                // (comparator 1). The range 1,1 fetches at most one row, enough to test for
                // existence. This requires AUDIT_SCHEDULE_START_TIME and O365_ACCOUNT_ID in
                // auditProps, otherwise getLong throws.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), 0).and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "FAILURE", 0)).and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "START_TIME"), new Timestamp(auditProps.getLong("AUDIT_SCHEDULE_START_TIME")), 5)).and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), generationId, 1)));
                selectQuery.setRange(new Range(1, 1));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), true));
                DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    status = "FAILURE";
                }
            }
            update.setCriteria(c);
            update.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
            update.setUpdateColumn("LAST_AUDIT_STATUS", status);
            CommonUtil.getPersistence().update(update);
        }

    }

    /**
     * Uses the current user's ID and default resource bundle. This needs an authenticated user
     * credential in the calling context.
     */
    public static JSONObject addReportProfile(JSONObject reportProfileDetails) throws Exception {
        Long userId = AuthUtil.getUserCredential().getUserId();
        return addReportProfile(reportProfileDetails, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }

    static JSONObject tableColumns;
    private static Logger logger;
    private static JSONObject tableMap;
}
