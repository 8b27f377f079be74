/*
 * Exports the objects processed by one management task input as a downloadable, printable or
 * mailed report. exportRows loads the task, execution and input records and builds a
 * ReportExporter.ExportConfig with localized header properties. It then builds a query that joins
 * the task's per-object input rows to the task's data table. An anonymous DataProvider streams
 * each result row to the exporter as localized values, and a DataHandler formats the STATUS and
 * EXTENDED_PROPERTIES cells. The export is either mailed with notification templates or written to
 * the given HTTP response.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.client.management.TasksAction;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementExportHandler {
    private static Logger logger = TasksAction.logger;

    /**
     * Fetches the parameter name and value pairs that were entered for an execution, passing true
     * as the last argument for the export case; exportRows adds them to the report header.
     */
    public static ArrayList<JSONObject> getUIInputsForExport(Long taskExecutionId, Long accountId, Long userId) {
        return InputHandlerImpl.getUIInputs(taskExecutionId, accountId, userId, true);
    }
    /**
     * The method is static synchronized, so only one export built here runs at a time across the
     * JVM. Any id missing from exportDetails falls back to 1, while O365_ACCOUNT_ID must be
     * present because getLong throws without it.
     */
    public static synchronized void exportRows(JSONObject exportDetails,HttpServletResponse response) throws Exception {
        Long taskExecutionId = exportDetails.optLong("TASK_EXECUTION_ID",  1L);
        Long taskInputId = exportDetails.optLong("TASK_INPUT_ID",  1L);
        Long userId = exportDetails.optLong("USER_ID",  1L);
        // The bundle is resolved for the requesting user, so every header label, column title and
        // cell value below is localized for that user.
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

        String fileFormat = exportDetails.optString("FILE_FORMAT", ".pdf");
        JSONObject taskExecutionDetails = TaskUtils.getTaskExecutionDetail(taskExecutionId);

        JSONObject taskDetails = TaskUtils.getTask(taskExecutionDetails.getLong("TASK_ID"), exportDetails.getLong("O365_ACCOUNT_ID"));
        JSONObject taskInputDetail = TaskUtils.getTaskInputDetail(taskInputId);
        // Parameters named here are left out of the exported columns when DATA_COLUMNS is walked
        // below.
        Set<String> ignoredAttribs = TaskUtils.getIgnoredAttributes(taskInputId);

        String generationTime = TimeZoneHandler.getCurrentTime(userId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // GENERATION_TIME is read as a "yyyy-MM-dd HH:mm:ss" string and converted to epoch millis,
        // then rendered in the user's time zone; if the field is absent the parse fails and the
        // export aborts with an exception.
        String executionTime = TimeZoneHandler.getDateTime(sdf.parse(taskExecutionDetails.optString("GENERATION_TIME", null)).getTime(), userId);

        Long accountId = taskExecutionDetails.getLong("O365_ACCOUNT_ID");

        // The last constructor argument is true only when a response is supplied. The file name is
        // the localized task title plus the current millis, which keeps repeated exports of the
        // same task apart.
        ReportExporter.ExportConfig config = new ReportExporter.ExportConfig(rb.getString(taskDetails.optString("TASK_TITLE", null)), userId, accountId, response != null)
                .setLogoPath(JRDesignUtil.getLogoPath(userId))
                .addHeaderProperty(rb.getString("o365.common.text.description"), taskDetails.has("CUSTOM_DESC") ? taskDetails.optString("CUSTOM_DESC", null) : rb.getString(taskDetails.optString("TASK_DESC", null)))
                .addHeaderProperty(rb.getString("o365.common.text.exported_time"), generationTime)
                .setExportType(fileFormat)
                .addHeaderProperty(rb.getString("o365.common.text.execution_time"), executionTime)
                .setExportType(fileFormat)
                .setExportType(fileFormat)
                .setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, rb.getString(taskDetails.optString("TASK_TITLE", null)) + "_" + System.currentTimeMillis())
                .setUserId(userId)
                .setResourceBundle(rb)
                ;
        // A print request hides the export job, so only the printed output is produced for the
        // user.
        config.print = exportDetails.optBoolean("IS_PRINT");
        if (config.print) {
            config.exportJob.setIsHidden(true);
        }

        List<ReportExporter.ExportColumn> exportColumns = new ArrayList<>();

        // The base query reads every object row recorded for this task input, sorted ascending by
        // OBJECT_GENERATION_ID, so the report rows follow that order.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));

        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"));

        ArrayList<Column> selectColumnsList = new ArrayList<>();
        // Input parameters are shown as extra header lines unless the task previews its inputs
        // through the summary table.
        if (TaskUtils.TaskInputPreviewOption.SHOW_PREVIEW_USING_SUMMARY_TABLE != TaskUtils.TaskInputPreviewOption.getPreviewOption(taskDetails.getLong("INPUT_PREVIEW"))) {
            ArrayList<JSONObject> uiInputs = getUIInputsForExport(taskExecutionId, accountId, userId);
            for (int i = 0; i < uiInputs.size(); i++) {
                JSONObject uiInput = uiInputs.get(i);
                config.addHeaderProperty(rb.getString(uiInput.optString("PARAM_DISPLAY_NAME", null)), uiInput.optString("PARAM_DISPLAY_VALUE", null));
            }
        }

        JSONArray operations = TaskUtils.getOperationDetailsForTask(taskDetails.getLong("TASK_ID"), accountId);
        // Maps each data column name to a display-name resource key; the key is used for the
        // column titles below.
        HashMap<String, String> attribsColMap = TaskUtils.getDataColDisplayNameMap(operations);

        // The inner join keeps only objects that also have a row in the task's own data table
        // (DATA_TABLE_NAME), matched on OBJECT_GENERATION_ID.
        Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs", taskDetails.optString("DATA_TABLE_NAME", null), new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"},
                Join.INNER_JOIN);
        selectQuery.addJoin(objectDetailsJoin);

        // DATA_COLUMNS is a JSON array of {TABLE, COLUMN, PARAMETER, DATA_TYPE} entries stored on
        // the task input; it decides which data-table columns are selected and exported.
        JSONArray selectColumns = new JSONArray(taskInputDetail.optString("DATA_COLUMNS",  null));

        Map columnVsDataType = new HashMap<>();
        Map columnVsParamName = new HashMap<>();
        for (int i = 0; i < selectColumns.length(); i++) {
            JSONObject selectColumn = selectColumns.getJSONObject(i);
            if (!ignoredAttribs.contains(selectColumn.optString("PARAMETER", null))) {
                // The column is aliased to its own name, so the data provider can find it later
                // with dataSet.indexOf(columnName).
                selectColumnsList.add(Column.getColumn(selectColumn.optString("TABLE",  null), selectColumn.optString("COLUMN",  null), selectColumn.optString("COLUMN",  null)));
                // The third argument is the column's position. Query columns and export columns
                // are appended in step, so export column i lines up with vals[i] in onStart.
                exportColumns.add(new ReportExporter.ExportColumn(selectColumn.optString("COLUMN",  null), rb.getString(attribsColMap.get(selectColumn.optString("COLUMN",  null))), exportColumns.size()));
                if (selectColumn.has("DATA_TYPE")) {
                    // Only columns with a DATA_TYPE get a display conversion in onStart; columns
                    // without one skip to the IDENTITY handling.
                    columnVsDataType.put(selectColumn.optString("COLUMN",  null), selectColumn.opt("DATA_TYPE"));
                }
                columnVsParamName.put(selectColumn.optString("COLUMN",  null), selectColumn.opt("PARAMETER"));
            }
        }

        selectQuery.addSelectColumns(selectColumnsList);

        // STATUS and EXTENDED_PROPERTIES always come last. They are added both to the query and to
        // exportColumns, so the two lists stay aligned.
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "EXTENDED_PROPERTIES"));

        exportColumns.add(new ReportExporter.ExportColumn("STATUS", rb.getString("o365.mgmt.data_column.status"), exportColumns.size()));
        exportColumns.add(new ReportExporter.ExportColumn("EXTENDED_PROPERTIES", rb.getString("o365.audit.col_name.extended_properties"), exportColumns.size()));

        // The provider keeps its connection and dataset in fields, so onException can close the
        // same resources that onStart opened.
        config.dataProvider = new ExportInterface.DataProvider() {
            RelationalAPI relationalAPI = null;
            Connection connection = null;
            DataSet dataSet = null;
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();

                // Rows are read one at a time and passed to the exporter as they are read; the
                // whole result set is never collected first.
                dataSet = relationalAPI.executeQuery(selectQuery,connection);
                while (dataSet.next()) {
                    Object[] vals = new Object[exportColumns.size()];
                    for (int i = 0; i < exportColumns.size(); i++) {
                        ReportExporter.ExportColumn exportColumn = exportColumns.get(i);
                        String columnName = exportColumn.columnName;

                        // Values are looked up by column alias, which matches the name given to
                        // each ExportColumn.
                        Object data = dataSet.getValue(dataSet.indexOf(columnName));

                        // These four columns hold stored ids. When TaskUtils.getClientValue
                        // returns a value for the account, the id is replaced with it; otherwise
                        // the stored value is kept.
                        if (columnName.equals("WEB_TEMPLATE") || columnName.equals("SENSITIVITY_LABEL")|| columnName.equals("LOCALE_ID")|| columnName.equals("TIMEZONE_ID")) {

                            // Map stored ids to their client-facing values where available
                            Object tempObj = TaskUtils.getClientValue(data, accountId);
                            if (tempObj != null) {
                                data = tempObj;
                            }
                        }
                        else if (columnName.equalsIgnoreCase("TAP_TIME_PERIOD") && data != null) {
                            // TAP_TIME_PERIOD holds a zone-qualified ISO string. It is shifted to
                            // the server's default zone and formatted with the zone name, such as
                            // "05 Mar 2020, 02:30 PM IST"-style text.
                            ZonedDateTime utc = ZonedDateTime.parse((String) data);
                            ZoneId serverZone = ZoneId.systemDefault();
                            ZonedDateTime zDt = utc.withZoneSameInstant(ZoneId.of(serverZone.toString()));
                            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a z");
                            data = zDt.format(fmt);
                        }

                        // Columns with a DATA_TYPE are converted to display text. Six membership
                        // and permission columns store a JSON object with ADD and REMOVE lists and
                        // get a combined sentence; all other typed columns go to the default
                        // branch.
                        if (columnVsDataType.containsKey(columnName)){
                            switch (columnName) {
                                case "ADD_TO_DIST_GROUPS":
                                case "ADD_TO_O365_GROUPS":
                                case "ADD_TO_SEC_GROUPS":
                                case "ROLE_IDENTITY":
                                case "SEND_AS_MEMBERS":
                                case "FULL_ACCESS_MEMBERS": {

                                    // When the value is not valid JSON, the if block is skipped
                                    // and control falls through to the default branch, so the raw
                                    // string is still converted there.
                                    if(JSONUtil.isValidJSONString((String) data)) {
                                        JSONObject jsonObject = new JSONObject((String) dataSet.getValue(columnName));

                                        String addContentKey = "";
                                        String removeContentKey = "";
                                        String tableName = "";
                                        String criteriaColumnName = "";
                                        String paramColumnName = "";
                                        boolean isDBValuesNeeded = false;

                                        // optString returns an empty string when ADD or REMOVE is
                                        // absent. The length checks below then leave that side out
                                        // of the sentence.
                                        String add = jsonObject.optString("ADD");
                                        String remove = jsonObject.optString("REMOVE");

                                        switch (columnName) {
                                            case "SEND_AS_MEMBERS":
                                            case "FULL_ACCESS_MEMBERS":
                                                addContentKey = "o365.mgmt.summary_view.permission_granted";
                                                removeContentKey = "o365.mgmt.summary_view.permission_removed";
                                                break;

                                            case "ADD_TO_DIST_GROUPS":
                                            case "ADD_TO_O365_GROUPS":
                                            case "ADD_TO_SEC_GROUPS":
                                                addContentKey = "o365.mgmt.summary_view.add_to_group";
                                                removeContentKey = "o365.mgmt.summary_view.remove_from_group";

                                                // Microsoft 365 group ids are replaced with the
                                                // groups' email addresses, and security group ids
                                                // with their display names. Distribution group
                                                // values are shown as stored.
                                                if (columnName.equalsIgnoreCase("ADD_TO_O365_GROUPS")) {
                                                    add= getDBValues(add,"O365Groups","GROUP_ID","EMAIL_ADDRESS");
                                                    remove=getDBValues(remove,"O365Groups","GROUP_ID","EMAIL_ADDRESS");
                                                } else if(columnName.equalsIgnoreCase("ADD_TO_SEC_GROUPS")){
                                                    add= getDBValues(add,"O365Groups","GROUP_ID","DISPLAY_NAME");
                                                    remove= getDBValues(remove,"O365Groups","GROUP_ID","DISPLAY_NAME");
                                                }

                                                break;

                                            case "ROLE_IDENTITY":
                                                addContentKey = "o365.mgmt.summary_view.add_role";
                                                removeContentKey = "o365.mgmt.summary_view.remove_role";

                                                // Role ids are converted through the same data-type
                                                // conversion used by the default branch, applied
                                                // separately to the added and the removed values.
                                                if (add.length() > 0) {
                                                    add = (String) UIDataHandler.getDisplayValueForDBValue(((Integer) columnVsDataType.get(columnName)).intValue(), add, (String) columnVsParamName.get(columnName), userId,
                                                            true);
                                                }
                                                if (remove.length() > 0) {
                                                    remove = (String) UIDataHandler.getDisplayValueForDBValue(((Integer) columnVsDataType.get(columnName)).intValue(), remove, (String) columnVsParamName.get(columnName), userId,
                                                            true);
                                                }

                                                break;
                                        }
                                        String dataString = "";

                                        // With add "a,b" and remove "c", the cell becomes the
                                        // localized add text + " (a,b) , " + the localized remove
                                        // text + " (c) ". When only one side is present, only that
                                        // side is shown.
                                        if (add.length() > 0) {
                                            dataString = rb.getString(addContentKey) + " (" + add + ")";
                                        }
                                        if (remove.length() > 0) {
                                            if (dataString.length() > 0) {
                                                dataString = dataString + " , ";
                                            }
                                            dataString = dataString + rb.getString(removeContentKey) + " (" + remove + ") ";
                                        }
                                        data = dataString;

                                        // This break leaves the outer switch, so a converted
                                        // membership value does not reach the default branch.
                                        break;
                                    }
                                }

                                default:
                                    // A null value is passed through as null, so the conversion
                                    // decides the display of empty cells.
                                    data = UIDataHandler.getDisplayValueForDBValue(((Integer) columnVsDataType.get(columnName)).intValue(), data == null ? null : data.toString(),
                                            (String) columnVsParamName.get(columnName), userId, true);
                                    break;
                            }
                        } else {
                            switch (columnName){
                                // For untyped columns, IDENTITY is shown as OBJECT_NAME when that
                                // is not blank; otherwise the stored identity value is used.
                                case "IDENTITY":
                                    if(StringUtils.isBlank(dataSet.getAsString("OBJECT_NAME"))){
                                        data = dataSet.getAsString(columnName);
                                    }else{
                                        data = dataSet.getValue("OBJECT_NAME");
                                    }
                                    break;
                            }
                        }
                        // Every non-null value, including converted ones, goes through
                        // rb.getString, so values stored as resource keys become localized text.
                        vals[i] = data != null ? rb.getString(data.toString()) : null;
                    }
                    exportConfig.getReportExporter().onNext(vals);
                }
                // onComplete is signalled only after the last row has been passed on, and the
                // connection is closed only after that.
                exportConfig.getReportExporter().onComplete();
                DBUtil.safeClose(connection, dataSet);
            }

            // Turns a comma-separated id list into the matching paramColumnName values joined by
            // commas, in the order the rows come back. For example, "g1,g2" with GROUP_ID and
            // EMAIL_ADDRESS gives "a@x,b@x". Ids with no matching row are dropped, and any
            // exception returns what was gathered so far.
            public String getDBValues(String ids, String tableName, String criteriaColumnName, String paramColumnName){
                String dbValues = "";

                try {
                    String[] idArray = ids.split(",");
                    Criteria criteria = new Criteria(Column.getColumn(tableName, criteriaColumnName), idArray, QueryConstants.IN);
                    DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName, criteria);
                    Iterator<Row> rows = dataObject.getRows(tableName);
                    while(rows.hasNext()){
                        Row eachrow = rows.next();
                        if(dbValues.isEmpty())
                            dbValues = (String) eachrow.get(paramColumnName);
                        else
                            dbValues += "," + (String) eachrow.get(paramColumnName);
                    }

                } catch (Exception e) {
                }
                return dbValues;
            }

            @Override
            public void onException(Exception e) {
                // Releases the same connection and dataset that onStart opened, then logs the
                // exception at INFO level.
                DBUtil.safeClose(connection, dataSet);
                logger.log(Level.INFO, e.getMessage(), e);

            }
        };

        config.dataHandler = new ExportInterface.DataHandler() {
            @Override
            public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig) {
                // Null or blank cells are always rendered as "-", before any column-specific
                // handling.
                if(value == null || StringUtils.isBlank(value.toString())){
                    return "-";
                }
                if(columnName.equals("STATUS")) {
                    String message = rb.getString((String) value);
                    // The localized status can contain an HTML link; it is cut at the link so the
                    // exported text carries no markup.
                    return trimAnchorLinksEnd(message);
                }
                else if(columnName.equals("EXTENDED_PROPERTIES")){
                    try {
                        // EXTENDED_PROPERTIES is a JSON array of per-task entries. Only entries
                        // whose TASK_ID equals this execution's task and that carry DETAILS are
                        // rendered.
                        JSONArray tasksDetails = new JSONArray((String) value);
                        Long taskId = taskExecutionDetails.getLong("TASK_ID");
                        StringBuilder sB = new StringBuilder();
                        for(int i=0; i<tasksDetails.length(); i++) {
                            JSONObject task = tasksDetails.getJSONObject(i);
                            // getLong returns a primitive long, so comparing it with the Long
                            // taskId unboxes the Long and compares the numbers rather than the
                            // object references.
                            if(task.getLong("TASK_ID") == taskId && task.has("DETAILS"))
                            {
                                JSONArray extProps = new JSONArray(task.optString("DETAILS", null));
                                for(int itr=0; itr< extProps.length(); itr++) {
                                    JSONObject extProp = extProps.getJSONObject(itr);
                                    String operationTitle = rb.getString(extProp.optString("OPERATION_TITLE", null));
                                    JSONArray executions = extProp.getJSONArray("STATUS");
                                    for(int j=0; j<executions.length(); j++) {
                                        JSONObject subOperation = executions.getJSONObject(j);

                                        // The message is built from the sub-operation's MESSAGE,
                                        // STATUS_TYPE and resource parameters. For array-type
                                        // messages the result is itself a JSON array of strings.
                                        String message = InputHandlerImpl.constructMessage(subOperation.opt("MESSAGE"), subOperation.getInt("STATUS_TYPE"), rb, subOperation.opt("MESSAGE_RB_PARAMS"));
                                        TaskStatus.MessageType msgType = TaskStatus.MessageType.getMessageType(subOperation.getInt("STATUS_TYPE"));
                                        if(msgType.isArrayType()) {
                                            StringBuilder sb= new StringBuilder();
                                            // Array messages are joined with ", " after each
                                            // element has its link trimmed. For example, ["x", "y
                                            // <a ..>more</a>"] becomes "x, y ".
                                            JSONArray msgArr = new JSONArray(message);
                                            for (int m = 0; m < msgArr.length(); m++) {
                                                if(m>0)
                                                    sb.append(", ");
                                                sb.append(trimAnchorLinksEnd(msgArr.getString(m)));
                                            }
                                            message = sb.toString();
                                        }
                                        else{
                                            message = trimAnchorLinksEnd(message);
                                        }

                                        // Each sub-operation is written as
                                        // Attributes(...),Operation(title),Message(text). using
                                        // localized labels; a sub-operation without ATTRIBUTES
                                        // shows "-" inside the parentheses.
                                        sB.append(rb.getString("o365.mgmt.name.attribs")).append('(');
                                        if(!subOperation.has("ATTRIBUTES"))
                                        {
                                            sB.append("-");
                                        }
                                        else {
                                            JSONArray attributes = subOperation.getJSONArray("ATTRIBUTES");
                                            // skipComma keeps the separator off the first
                                            // attribute, so the list reads "a, b" with no leading
                                            // comma.
                                            boolean skipComma = true;
                                            for (int k = 0; k < attributes.length(); k++) {
                                                String attrib = attributes.optString(k, null);
                                                if (!skipComma) {
                                                    sB.append(", ");
                                                }
                                                skipComma = false;

                                                // Convert camel-case attribute names to snake-case resource keys
                                                String text = attrib.replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2").toLowerCase();
                                                sB.append(rb.getString("o365.audit.param_name." + text));
                                            }
                                        }
                                        sB.append("),");

                                        sB.append(rb.getString("o365.mgmt.name.opn_title")).append('(').append(operationTitle).append("),");
                                        sB.append(rb.getString("o365.mgmt.name.msg")).append('(').append(message).append(").");
                                    }
                                    // Details are separated by a newline, and none is added after
                                    // the last one.
                                    if (itr<extProps.length()-1){
                                        sB.append(" \n");
                                    }
                                }
                            }
                        }
                        return sB.toString();
                    } catch (Exception e) {
                        // A malformed JSON value is logged, and the method then falls through and
                        // returns the raw string unchanged.
                        logger.log(Level.SEVERE, "While Parsing Extended Properties during ManagementSummary View Export Export", e);
                    }
                }

                return value.toString();
            }
        };

        // Assigned after the query and provider are set up, so the exporter sees the same ordered
        // list the provider indexes into.
        config.exportColumns = exportColumns;

        // When MAIL_SETTINGS is present the report is mailed using the selected notification
        // templates instead of being written to the response.
        if (exportDetails.has("MAIL_SETTINGS")) {
            if (config.exportJob != null) {
                config.exportJob.setIsMailExport(true);
            }
            JSONObject mailSettings = exportDetails.getJSONObject("MAIL_SETTINGS");

            // Both template macros resolve to the localized task title.
            HashMap<String, Object> macroValueMap = new HashMap<>();
            macroValueMap.put("report_name", rb.getString(taskDetails.optString("TASK_TITLE", null)));
            macroValueMap.put("task_name", rb.getString(taskDetails.optString("TASK_TITLE", null)));

            // MAIL_TEMPLATES is a JSON array from the mail settings. The ids resolved from it are
            // loaded as template properties for the user's locale and set on the config.
            List<Long> templateIds = NotificationTemplateHandler.getTemplateIds(mailSettings.getJSONArray("MAIL_TEMPLATES"));
            List<NotificationTemplate> notificationTemplateList = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds, userId);
            config.setMailSettings(notificationTemplateList, macroValueMap);
            config.export();
        }
        else {
            config.export(response);
        }
    }

    /**
     * Returns the text before the first "<a" that is followed by a ">" and a "</a>". For example,
     * "Failed. <a href='x'>Retry</a>" becomes "Failed. ". Text without such a link is returned
     * unchanged.
     */
    public static String trimAnchorLinksEnd(String message) {
        // The pattern is compiled again on every call. find() reports the earliest start that can
        // match, so with several links the text is cut at the first one.
        Pattern regPattern = Pattern.compile("(<a).*(>).*(</a>)");
        Matcher matcher = regPattern.matcher(message);
        if (matcher.find()) {
            message = message.substring(0, matcher.start());
        }
        return message;
    }

}
