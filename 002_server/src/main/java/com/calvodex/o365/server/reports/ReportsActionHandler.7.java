package com.calvodex.o365.server.reports;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.rules.Operator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsActionHandler extends Thread {
	public  static HashSet<String> fetchAllReports 			= new HashSet<>();

	private static Logger logger = Logger.getLogger("O365Logger");
	
	private static String extendedDataCustomizerClassname = null; 

    /**
     * Builds the JSON response for a report: status, paging, sorting, selection and rows.
     */
    public static JSONObject getReport(JSONObject requestDetails, ADSResourceBundle rb, Long userId)
    {
        String dbgMessage = "";
        Long reportId = null;
        JSONObject data = new JSONObject();
        JSONArray allRows = new JSONArray();
        JSONObject navigation = new JSONObject();
        try
        {
            reportId = (Long) requestDetails.get("REPORT_ID");
            Long accntId = (Long) requestDetails.get("O365_ACCOUNT_ID");
            JSONObject rtm_init_info = requestDetails.optJSONObject("RTM_INIT_INFO");
            Boolean rtmInitCall = requestDetails.optBoolean("RTM_INIT_CALL");
            boolean isForPreview = requestDetails.optBoolean("IS_FOR_PREVIEW");
            String module = requestDetails.optString("MODULE", "REPORTS");

            JSONObject selectCritInfo = null;
            boolean isReportRunning = false;

            String dbgReportName = ""; //NO I18N
            String dbgTechName = ""; //NO I18N

            Long identityCol = requestDetails.has("IDENTITY_COLUMN") ? requestDetails.getLong("IDENTITY_COLUMN") : null;
            Long displayCol = requestDetails.has("DISPLAY_COLUMN") ? requestDetails.optLong("DISPLAY_COLUMN") : null;

            HashSet<Long> reportIds = ReportHandler.getParentAndSiblingReportSet(reportId,true);
            DataObject reportDetails = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDetails.getFirstRow("O365Reports");//Report details row from the O365Reports table
                ReportHandler.GenerationType generationType = ReportHandler.GenerationType.getGenerationType((Integer) reportRow.get("GENERATION_TYPE"));
                if (requestDetails.optBoolean("IS_REAL_TIME"))
                {
                    boolean dataBeingGenerated = false;
                    // When a report depends on user input, any user's run can't stand in for this
                    // user's request, so the running check is skipped and a fresh execution is
                    // attempted.
                    if(!hasUserDependentInput(reportId))
                    {
                        dataBeingGenerated = AbstractListener.isReportsRunningForAnyUser(accntId, reportIds, "_REPORT",generationType);
                    }
                    if (dataBeingGenerated)
                    {
                        dbgMessage = "o365.reports.data_being_generated"; //NO I18N
                        data.put("sSTATUS", rb.getString(dbgMessage));

                        JSONArray sStatusParams = new JSONArray();
                        sStatusParams.put(dbgReportName);
                        sStatusParams.put(dbgTechName);
                        data.put("sSTATUS_PARAMS", sStatusParams);
                    }
                    else
                    {
                        // Real-time execution starts only when the internet is reachable.
                        // Otherwise `isReportRunning` stays false and stored data is shown.
                        if (com.calvodex.o365.server.util.CommonUtil.hasInternetConnection()) {
                            ReportsJob reportsJob = ReportHandler.executeReport(requestDetails);
                            data.put("REPORT_JOB_ID", reportsJob.getJobId());
                            data.put("COUNT", reportsJob.getCount());
                            data.put("COMPLETED", reportsJob.isCompleted());
                            isReportRunning = true;
                        }
                    }
                }
                else
                {
                    isReportRunning = AbstractListener.isReportRunningForAnyUser(accntId, reportId, "_REPORT",generationType);
                    if (isReportRunning) {
                        Long reportJobId = AbstractListener.getJobIDForRunningReport(accntId,reportIds, "_REPORT",generationType);
                        if (reportJobId != null) {
                            data.put("REPORT_JOB_ID", reportJobId);
                            Job job = JobManager.getInstance().getJob(reportJobId);
                            data.put("COUNT", job.getCount());
                            data.put("COMPLETED", job.isCompleted());
                        }
                    }
                }
            JSONObject repGenDetails = getReportGenDetails(reportId, userId, accntId, false, null, (requestDetails.has("GET_PREV_REPORT") && requestDetails.getBoolean("GET_PREV_REPORT")));
            Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
            int repGenVersion = repGenDetails.optInt("REPORT_GENERATION_VERSION",-1);

            JSONObject generatedStatus = new JSONObject();

            Boolean isESReport = ProductHandler.isESEnabled && reportRow.get("RESULT_TABLE_INDEX_NAME") != null;
            
            if(!LicenseManager.getInstance().supportedModuleService("REPORTS", reportRow.get("O365_SERVICE").toString())){
            	data.put("lSTATUS" , rb.handleGetObject("o365.license.supported_product.not_supported", new String[] {LicenseManager.licenseName}));
            	data.put("PRODUCT_NAME", LicenseManager.licenseName);
        	}       
            
            String reportType = (String) reportRow.get("OBJECT_TYPE");
            // Object types in `fetchAllReports` show data even without a finished generation. This
            // lets the block below run with a null `latestReportGenId`.
            boolean fetchAllData = fetchAllReports.contains(reportType);
            // If the report has no parent or siblings, the report's own id is used so the lookup
            // still has a set to search. The generation found here can override `reportGenId`
            // after a failed run.
            JSONObject latestReportGenDet = getReportGenDetails(reportId, userId, accntId, false, null, (requestDetails.optBoolean("GET_PREV_REPORT")), false, (reportIds.size() == 0 ? new Long[]{reportId} : reportIds.toArray(new Long[reportIds.size()])), true);

            Long latestReportGenId = latestReportGenDet.has("REPORT_GENERATION_ID") ? latestReportGenDet.getLong("REPORT_GENERATION_ID") : null;
            // Rows are built only when the license allows the service, and only when there is a
            // latest generation, an Elasticsearch real-time report, or a fetch-all object type.
            // `&&` binds tighter than `||`, so fetch-all alone is enough.
            if (!data.has("lSTATUS") && ((latestReportGenId != null) || (isESReport && requestDetails.optBoolean("IS_REAL_TIME") || fetchAllData))) {
                String reportName = (String) reportRow.get("REPORT_NAME");
                String baseTable = (String) reportRow.get("BASE_TABLE_NAME");

                if (!isReportRunning) {
                    try {
                        Row genRow = ReportHandler.getGeneratedReportDetails(latestReportGenId);
                        data.put("PREV_REPORT_AVAILABLE", latestReportGenDet.optBoolean("PREV_REPORT_AVAILABLE",false));
                        if (genRow != null) {
                            // The end time is preferred. The start time is used when a run never
                            // recorded an end.
                            Long lastGenTime = (((Long)genRow.get("GENERATION_END_TIME")) != null) ?  (Long)genRow.get("GENERATION_END_TIME") : (Long)genRow.get("GENERATION_TIME");
                            // Any status other than SUCCESS is an error. "Started" on a row that
                            // is no longer running means the run was cut off.
                            if (!genRow.get("STATUS").toString().equalsIgnoreCase("SUCCESS")) {
                                if (genRow.get("STATUS").toString().equalsIgnoreCase("Started")) {
                                    generatedStatus.put("eSTATUS", rb.getString("o365.reports.error.report_interrupted"));
                                } else {
                                    if(isESReport){
                                        String errorDetails = (String) genRow.get("ERROR_DETAILS");
                                        if(errorDetails != null && errorDetails.contains("o365.elasticsearch")){/*NO OUTPUTSTRING*/
                                            generatedStatus.put("IS_ES_ERROR",true);
                                        }
                                    }
                                    generatedStatus.put("eSTATUS", getStatusMessage(genRow,rb));//NO I18N
                                }
                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                                generatedStatus.put("ERROR_STATUS", true);//NO I18N
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                                int deprecationStatus = (Integer) reportRow.get("DEPRECATION_STATUS");
                                // Deprecated reports, whether flagged on the row or by a
                                // "cmdlet_deprecated" status, suppress the retry and troubleshoot
                                // options.
                                boolean isDeprecated = genRow.get("STATUS").toString().contains("cmdlet_deprecated") || deprecationStatus != 0;
                                generatedStatus.put("TRY_AGAIN", !isDeprecated);
                                generatedStatus.put("SHOW_TROUBLESHOOT_LINK", !isDeprecated);
                                generatedStatus.put("isDeprecated", isDeprecated);

                                String errorDetails = (String) genRow.get("ERROR_DETAILS");

                                // The USER_STOPPED_GENERATION flag depends only on the error text
                                // containing the stopped-by-user key. The STOPPED status check
                                // adds nothing once `errorDetails` is non-null.
                                if ((genRow.get("STATUS").toString().equalsIgnoreCase("STOPPED") || errorDetails!= null) && errorDetails != null && errorDetails.contains("o365.reports.stopped_by_user")) {
                                    generatedStatus.put("USER_STOPPED_GENERATION", true);
                                }
                                data.put("PREV_REPORT_AVAILABLE", true);
                                // After a failed run the failed generation's id is shown, so any
                                // partial data it left is displayed with the error.
                                reportGenId=latestReportGenId;
                            } else {
                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                                generatedStatus.put("ERROR_STATUS", false);
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
                    }
                }

                if (generatedStatus.has("eSTATUS")) {
                    String errorString = generatedStatus.optString("eSTATUS",null);
                    if (errorString != null) {
                        JSONArray arr = null;
                        // An `{{action ...}}...{{/action}}` block is stripped to form
                        // DETAILED_MSG. The full string is still parsed below.
                        String matchString = "\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}";
                        Pattern pat = Pattern.compile(matchString);
                        Matcher m = pat.matcher(errorString);
                        if (m.find()) {
                            String detailedMsg = errorString.replace(m.group(),"");
                            JSONArray msgArray = JSONUtil.parseToJSONArray(detailedMsg);
                            generatedStatus.put("DETAILED_MSG", msgArray != null ? msgArray : detailedMsg);
                        }
                        // The error text is either a resource key or a JSON array of message
                        // parts. A key is localized; an array has its parts joined with single
                        // spaces, dropping the trailing one.
                        arr = JSONUtil.parseToJSONArray(errorString);
                        if(!generatedStatus.has("DETAILED_MSG")) {
                            generatedStatus.put("DETAILED_MSG", arr != null ? arr : errorString);
                        }
                        if(arr == null)
                        {
                            errorString = rb.getString(errorString);
                        }
                        else
                        {
                            StringBuilder errMsg = new StringBuilder();
                            for(int i =0;i<arr.length();i++)
                            {
                                errMsg.append(arr.getString(i)).append(" ");
                            }
                            // This fails on an empty array, because there is no trailing space to
                            // delete.
                            errMsg.deleteCharAt(errMsg.length()-1);
                            errorString = errMsg.toString();

                        }
                        matchString = "<a.*?href=[\",'](.*?)[\",'].*?>.*?<\\/a>";
                        pat = Pattern.compile(matchString);
                        m = pat.matcher(errorString);
                        // The first anchor's href becomes the troubleshoot link and is removed
                        // from the message, so the loop below sees only later anchors.
                        if (m.find()) {
                            generatedStatus.put("TROUBLESHOOT_LINK", m.group(1));
                            errorString = errorString.replace(m.group(),"");
                        }

                        m = pat.matcher(errorString);

                        // For each remaining anchor, single-quoted tokens in the href become the
                        // action, then its parameter. The anchor text is taken only when a third
                        // token exists. When there are several anchors, the last one wins.
                        while (m.find())
                        {
                            Matcher tmp = Pattern.compile("'(.*?)'").matcher(m.group(1));
                            JSONArray actionParams = new JSONArray();
                            while(tmp.find()) {
                                actionParams.put(tmp.group(1));
                            }
                            generatedStatus.put("TROUBLESHOOT_ACTION", actionParams.optString(0,null));
                            if(actionParams.length()>=2)
                            {
                                generatedStatus.put("TROUBLESHOOT_ACTION_PARAMETER", actionParams.optString(1,null));
                                if(actionParams.length()>=3)
                                {
                                    generatedStatus.put("TROUBLESHOOT_TEXT", m.group(2));
                                }
                            }
                            errorString = errorString.replace(m.group(),"");
                        }
                    }
                    generatedStatus.put("eSTATUS", errorString);

                }
            if (reportGenId != null) {
                ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportType);
                JSONObject ouFilterDetails = requestDetails.has("OU_FILTER_OBJECT") ? (JSONObject) requestDetails.get("OU_FILTER_OBJECT") : new JSONObject();
                ouFilterDetails.put("REPORT_NAME", reportName);
                ouFilterDetails.put("QUERY_TYPE", "REPORT_QUERY");
                ouFilterDetails.put("BASE_TABLE_NAME", baseTable);//NO I18N
                ouFilterDetails.put("REPORT_ID",reportId);
                if(!requestDetails.has("REPORT_NAME"))
                    {
                        requestDetails.put("REPORT_NAME",reportName);
                    }
                if (requestDetails.has("TASK_ID")) {
                    ouFilterDetails.put("TASK_ID",requestDetails.get("TASK_ID"));
                }
                if (requestDetails.has("SESSION")) {
                    ouFilterDetails.put("SESSION",requestDetails.get("SESSION"));
                }
                if(requestDetails.has("DB_FILTER_ARRAY")) {
                    ouFilterDetails.put("DB_FILTER_ARRAY",requestDetails.get("DB_FILTER_ARRAY"));
                }
                List<Long> displayColumnIds = null;
                DataObject columnsObject = null;
                if (requestDetails.has("DISPLAY_COLUMNS")) {
                    displayColumnIds = (List<Long>) requestDetails.get("DISPLAY_COLUMNS");
                    // The identity column is added to the caller's DISPLAY_COLUMNS list in place,
                    // so row identity values can always be read.
                    if(identityCol != null && !displayColumnIds.contains(identityCol)) {  // the identity column is always fetched
                        displayColumnIds.add(identityCol);
                    }

                    columnsObject = getReportColumnsDO(displayColumnIds);
                } else {
                    columnsObject = getReportColumnsDO(reportId);
                }
                JSONObject columnDetails = AttributeHandler.getColumnDetails(reportId, userId, (displayColumnIds == null), columnsObject);

                String tasksVsObjectsTable = "O365MgmtTaskVsObjectType"; //NO OUTPUTSTRING
                ArrayList<Column> selectCols = (ArrayList<Column>) columnDetails.get("SELECT_COLUMNS");
                JSONArray idCols = new JSONArray();
                Criteria idCrit = new Criteria(Column.getColumn(tasksVsObjectsTable, "OBJECT_TYPE"), reportRow.get("OBJECT_TYPE"), 0);
                idCrit = idCrit.and(new Criteria(Column.getColumn(tasksVsObjectsTable, "OBJECT_TYPE_DETAILS"), reportRow.get("OBJECT_TYPE_DETAILS"), 0));
                idCrit = idCrit.and(new Criteria(Column.getColumn(tasksVsObjectsTable, "ID_TABLE_NAME"), null, 1));
                DataObject mgmtTaskVsObjectTypeDO = CommonUtil.getPersistence().get(tasksVsObjectsTable, idCrit);//No OutputString

                Iterator<Row> idInfoRows = mgmtTaskVsObjectTypeDO.getRows(tasksVsObjectsTable);
                while (idInfoRows.hasNext()) {
                    Row idInfoRow = idInfoRows.next();
                    idCols.put(idInfoRow.getAsJSON());
                    // Identity columns are aliased as "table/column". Row values are later read
                    // back under that same alias for ID_INFO.
                    Column idCol = Column.getColumn((String) idInfoRow.get("ID_TABLE_NAME"), (String) idInfoRow.get("ID_COLUMN_NAME"), idInfoRow.get("ID_TABLE_NAME") + "/" + idInfoRow.get("ID_COLUMN_NAME"));//No OutputString
                    if (!selectCols.contains(idCol)) {
                        selectCols.add(idCol);
                    }
                }
                columnDetails.put("SELECT_COLUMNS", (Object) selectCols);
                columnDetails.put("IDENTITY_COLUMNS", idCols);

                Boolean isSavedReport = (Boolean) reportRow.get("IS_SAVED_REPORT");
                requestDetails.put("IS_SAVED_REPORT",isSavedReport);

                // Managed criteria are looked up under the parent report's name for saved reports.
                // The query's Boolean flag later decides whether IS_MANAGED is computed per row.
                Pair<ReportQuery,Boolean> baseQuery = getReportBaseQuery(reportId, accntId, reportGenId, repGenVersion, isManagedCriteriaApplicableForReport((isSavedReport) ? (String) reportRow.get("PARENT_REPORT_NAME") : reportName,module) && isManagedCriteriaApplicable(accntId), null, displayColumnIds != null && !reportName.equalsIgnoreCase("GROUP_SIZE"),generationType); //NO OUTPUTSTRING
                ReportQuery query = baseQuery.getLeft();
                Criteria queryCriteria = query.getCriteria();
                if(requestDetails.has("SEARCH_STRING"))
                {
                    queryCriteria = DBUtil.andCriteria(queryCriteria, getSearchQueryForColumns(reportId, requestDetails.has("DISPLAY_COLUMNS") ? columnsObject : getReportColumnsDO(reportId),requestDetails.optString("SEARCH_STRING",null)));
                }
                Criteria reportCriteria = getReportCriteria(reportId, requestDetails, (displayColumnIds != null && !displayColumnIds.isEmpty()) ? getReportColumnsDO(reportId,displayColumnIds) : getReportColumnsDO(reportId),query);//criteria can be a combination of both filter and search

                query.setCriteria(DBUtil.andCriteria(queryCriteria, reportCriteria));
                query.addSelectColumns((List) columnDetails.get("SELECT_COLUMNS"));

                if(isDistinctNeeded(requestDetails))
                {
                    query.setDistinct(true);
                }
                ouFilterDetails.put("SELECT_COLUMNS", columnDetails.get("SELECT_COLUMNS"));
                ouFilterDetails.put("IS_REAL_TIME",requestDetails.optBoolean("IS_REAL_TIME"));
                boolean countOnly = (requestDetails.has("FOR_COUNT_ONLY"));
                try {
                    Integer rtmSelectedCount = null;
                    int selectedCount = 0;
                    boolean isSelectedColumnAvailable = false;
                    if (!countOnly) {
                        // Each RTM_INIT_INFO table/column entry overwrites SELECT_CRITERIA_INFO.
                        // Only the last entry's ids, and their count, take effect.
                        if (rtm_init_info != null) {
                            Iterator<String> rtmInitInfoKeys = rtm_init_info.keys();
                            while (rtmInitInfoKeys.hasNext()) {
                                String tableName = rtmInitInfoKeys.next();
                                JSONObject tableRtmInitInfo = rtm_init_info.getJSONObject(tableName);
                                Iterator<String> tableRtmInitInfoKeys = tableRtmInitInfo.keys();
                                while (tableRtmInitInfoKeys.hasNext()) {
                                    String columnName = tableRtmInitInfoKeys.next();
                                    JSONArray ids = tableRtmInitInfo.getJSONArray(columnName);
                                    String idsArr[] = new String[ids.length()];
                                    for (int j = 0; j < ids.length(); j++) {
                                        idsArr[j] = ids.optString(j, null);
                                    }
                                    rtmSelectedCount = ids.length();
                                    JSONObject selectQueryBuilder = new JSONObject();
                                    selectQueryBuilder.put("IDENTITY_COLUMN_ID", identityCol);
                                    selectQueryBuilder.put("IDENTITY_COLUMN_VALUES", new JSONArray(Arrays.asList(idsArr)));
                                    selectQueryBuilder.put("ACTION", "SELECT");
                                    JSONObject selectCriteriaInfo = new JSONObject();
                                    selectCriteriaInfo.put("SELECT_CRITERIA", new JSONArray().put(selectQueryBuilder));
                                    requestDetails.put("SELECT_CRITERIA_INFO", selectCriteriaInfo);
                                }
                            }
                        }
                        if (requestDetails.has("SELECT_CRITERIA_INFO")) {
                            selectCritInfo = requestDetails.getJSONObject("SELECT_CRITERIA_INFO");
                            JSONObject processedSelectCritInfo = processSelectCriteria(reportId, identityCol, selectCritInfo.getJSONArray("SELECT_CRITERIA"), userId, accntId, reportType, executor, requestDetails);// No I18N
                            JSONArray selectCritArray = processedSelectCritInfo.getJSONArray("SELECT_CRITERIA");
                            selectCritInfo.put("SELECT_CRITERIA", selectCritArray);

                            // RTM_EXCLUDED_COUNT is cleared so a stale value is not returned. It
                            // is set again only when RTM ids were supplied.
                            selectCritInfo.remove("RTM_EXCLUDED_COUNT");
                            Column isSelectedCol = null;
                            // The selection count ignores search and filter flags. The copy is
                            // used so `requestDetails` keeps them for the main query.
                            JSONObject req = new JSONObject(requestDetails.toString());
                            req.remove("IS_SEARCH");// No I18N
                            req.remove("IS_FILTER");// No I18N
                            Criteria criteriaWithoutSearchArray = DBUtil.andCriteria(queryCriteria, getReportCriteria(reportId, req, getReportColumnsDO(reportId)));
                            // A partial selection is expressed as a CASE column: 1 when a row
                            // matches the selection criteria, 0 otherwise. Its count comes from a
                            // separate query over the same base.
                            if (!processedSelectCritInfo.optBoolean("SELECT_ALL") && !processedSelectCritInfo.optBoolean("DESELECT_ALL") && processedSelectCritInfo.has("SELECT_QUERY_CRITERIA_OBJECT")) {
                                isSelectedCol = new CaseExpression("IS_SELECTED");//NO OUTPUTSTRING
                                ((CaseExpression) isSelectedCol).addWhen((Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"), 1);
                                ((CaseExpression) isSelectedCol).elseVal(0);
                                Pair<ReportQuery,Boolean> tempbaseQuery = getReportBaseQuery(reportId, accntId, reportGenId, repGenVersion, isManagedCriteriaApplicableForReport(reportName,module) && isManagedCriteriaApplicable(accntId), null, displayColumnIds != null && !reportName.equalsIgnoreCase("GROUP_SIZE"), generationType);//No OutputString
                                ReportQuery query1 = tempbaseQuery.getLeft();

                                query1.addSelectColumns((List) columnDetails.get("SELECT_COLUMNS"));
                                Criteria c = DBUtil.andCriteria(criteriaWithoutSearchArray, (Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"));
                                query1.setCriteria(c);
                                if(processedSelectCritInfo.optBoolean("OU_FILTER_ADDED",false)) {
                                    JSONObject clonedOUFilter = JSONUtil.clone(ouFilterDetails);//No OutputString
                                    clonedOUFilter.put("SHOW_SPL_FILTER",false);//No OutputString
                                    clonedOUFilter.put("OU_TABLE_JOIN_REQUIRED",processedSelectCritInfo.optBoolean("OU_FILTER_ADDED",false));//No OutputString
                                    ouFilterDetails.put("OU_TABLE_JOIN_REQUIRED",processedSelectCritInfo.optBoolean("OU_FILTER_ADDED",false));//No OutputString
                                    ReportQuery dummyQuery = QueryUtil.getReportQuery();
                                    executor.modifyQuery(accntId, userId, reportType, clonedOUFilter, dummyQuery);
                                    // Only joins on O365Users are taken from the scratch query.
                                    // They supply the OU tables the selection criteria refer to.
                                    for(Join join : dummyQuery.getJoins())
                                    {
                                        if(join.getBaseTable().getTableName().equalsIgnoreCase("O365Users"))//No OutputString
                                        {
                                            query1.addJoin(join);
                                        }
                                    }
                                }

                                if(isDistinctNeeded(requestDetails))
                                {
                                    query1.setDistinct(true);
                                }
                                logger.log(Level.FINEST, "Mgmt Select query  :: " + query1.getQueryAsString());//No OutputString
                                selectedCount = query1.getResultSize();

                                if(isForPreview)
                                {
                                    query.setCriteria(DBUtil.andCriteria(criteriaWithoutSearchArray,(Criteria)processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT")));
                                }

                            } else {

                                // For select-all or deselect-all, IS_SELECTED is a constant 1 or 0
                                // for every row. The count is the unsearched total, or 0.
                                isSelectedCol = Column.createFunction("DUMMY_COL", new Object[]{processedSelectCritInfo.optBoolean("SELECT_ALL") ? 1 : 0});//No OutputString
                                isSelectedCol.setColumnAlias("IS_SELECTED");
                                selectedCount = 0;
                                if (processedSelectCritInfo.optBoolean("SELECT_ALL")) {
                                    ReportQuery sQ = (ReportQuery) query.clone();
                                    sQ.setCriteria(criteriaWithoutSearchArray);
                                    selectedCount = sQ.getResultSize();
                                    if(isForPreview)
                                    {
                                        query.setCriteria(criteriaWithoutSearchArray);
                                    }
                                }
                            }
                            isSelectedCol.setDataType("INTEGER");//No OutputString
                            selectCritInfo.put("SELECT_CRITERIA_COUNT", selectedCount);
                            if (rtmSelectedCount != null) {
                                // The excluded count is the number of RTM ids minus those the
                                // selection matched. It can be negative if more rows match than
                                // ids were sent.
                                selectCritInfo.put("RTM_EXCLUDED_COUNT", (rtmSelectedCount - selectedCount));
                            }
                            query.addSelectColumn(new DBColumn(isSelectedCol));
                            isSelectedColumnAvailable = true;
                        }
                        if (!columnsObject.isEmpty()) {
                            Criteria sortC;
                            boolean isSortAsc = requestDetails.optBoolean("IS_ASCENDING");
                            // Sort priority is the requested column, then the report's custom
                            // sort, then the default-sort column, with the first mandatory column
                            // as the last resort.
                            if (requestDetails.has("SORT_COLUMN") && StringUtils.isNotBlank((String) requestDetails.get(("SORT_COLUMN")))) {
                                Long sortColId = Long.parseLong((String) requestDetails.get("SORT_COLUMN"));
                                sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, 0);//No OutputString
                            } else if (columnDetails.has("CUSTOM_SORT")) {
                                JSONObject customSortColumn = columnDetails.getJSONObject("CUSTOM_SORT");
                                isSortAsc = customSortColumn.optBoolean("SORT_TYPE");
                                Long sortColId = customSortColumn.getLong("COLUMN_ID");
                                sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, 0);//No OutputString
                            } else {
                                sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, 0);//No OutputString
                            }
                            Row sortR = columnsObject.getRow("O365ReportColumnDetails", sortC);
                            sortR = (sortR != null) ? sortR : columnsObject.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"), true, 0));//No OutputString
                            if (sortR != null) {
                                String sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
                                String sortTable = (String) sortR.get("RESULT_TABLE_NAME");
                                Long sortColId = (Long) sortR.get("COLUMN_ID");
                                // When the client did not pick a sort, columns whose data type
                                // code starts with "4" default to descending.
                                if (!requestDetails.has("SORT_COLUMN")
                                        && sortR.get("COLUMN_DATA_TYPE").toString().startsWith("4")) {
                                    isSortAsc = false;
                                }
                                Column sortColumn = Column.getColumn(sortTable, sortCol, sortTable + "/" + sortCol);//No OutputString
                                DBColumn sort = new DBColumn(sortTable, sortCol, sortTable + "/" + sortCol);//No OutputString
                                // Days-since columns run opposite to their dates, so the sort flag
                                // is inverted to keep the order the user expects.
                                if (ColumnDataType.getColumnDataType(Long.valueOf(Long.parseLong(sortR.get("COLUMN_DATA_TYPE").toString()))) == ColumnDataType.DAYS_SINCE_FROM_DATE) {
                                    sort.setSortAsc(!isSortAsc);
                                } else {
                                    sort.setSortAsc(isSortAsc);
                                }
                                query.addSortColumn(sort);
                                navigation.put("SORT_TYPE", (isSortAsc) ? "asc" : "desc");
                                navigation.put("SORT_COLUMN_ID", sortColId);
                                // The sort column is selected too if it isn't already selected.
                                if (!query.getSelectColumns().contains(sortColumn)) {
                                    query.addSelectColumn(sort);
                                }
                            }
                        }
                    }
                    //Interceptor - Row level control
                    if(!isForPreview) {
                        executor.modifyQuery(accntId, userId, reportType, ouFilterDetails, query);//No OutputString
                    } else if(ouFilterDetails.optBoolean("OU_TABLE_JOIN_REQUIRED",false)) {// No I18N
                        JSONObject clonedOUFilter = JSONUtil.clone(ouFilterDetails);//No OutputString
                        clonedOUFilter.put("SHOW_SPL_FILTER",false);// No I18N
                        clonedOUFilter.put("OU_TABLE_JOIN_REQUIRED",true);//No OutputString
                        executor.modifyQuery(accntId, userId, reportType, clonedOUFilter, query);
                    }

                    if(requestDetails.has("DB_FILTER_ARRAY")) {
                        JSONArray dbFilterArray = requestDetails.getJSONArray("DB_FILTER_ARRAY");
                        for (int size = 0; size < dbFilterArray.length(); size++) {
                            JSONObject filter = dbFilterArray.getJSONObject(size);
                            // Only the first DB_TIME_PERIOD filter sets the query's time window. A
                            // filter without COMPONENT_NAME causes an exception here.
                            if (filter.optString("COMPONENT_NAME", null).equalsIgnoreCase("DB_TIME_PERIOD")) {
                                JSONObject filterValue = JSONUtil.parseToJSONObject(filter.optString("FILTER_VALUE", null));
                                query.setMinMaxTime(filterValue.getLong("START_DATE"),filterValue.getLong("END_DATE"));
                                break;
                            }
                        }
                    }

                    // In preview mode the total is the count of selected rows. It is taken from
                    // the selection query, not the main query.
                    int count = isForPreview ? selectedCount : query.getResultSize();// in preview the select query set is to be displayed

                    int size = count;
                    // `size` keeps the true total before ROW_COUNT replaces `count` with the
                    // requested page length. TOTAL_COUNT and the page maths depend on that order.
                    count = (requestDetails.has("ROW_COUNT")) ? (int) requestDetails.get("ROW_COUNT") : count;

                    int page = (int) requestDetails.get("PAGE");
                    // Paging arithmetic: `size` is the full result count and `count` the page
                    // length, with zero treated as 1 to avoid dividing by zero. For example, 45
                    // rows at 20 per page give maxPage 2, and 45 % 20 is not 0, so the last page
                    // is 3. A PAGE of -1, or one past the end, is clamped to that last page.
                    int maxPage = size / ((count != 0) ? count : 1);
                    if (page == -1 || page > maxPage) {
                        if (size % ((count != 0) ? count : 1) == 0) {
                            page = maxPage;
                        } else {
                            page = maxPage + 1;
                        }
                    }
                    navigation.put("PAGE", page);
                    // START_COUNT is 1-based. Page 3 at 20 per page starts at 1 + 60 - 20 = 41. An
                    // empty result reports 0 so the client shows no range.
                    navigation.put("START_COUNT", (size != 0) ? (((1 + (count * page)) - count)) : 0);
                    navigation.put("TOTAL_COUNT", size);
                    if(countOnly) {
                        data.put("NAVIGATION", navigation);//No OutputString
                        return data;
                    }
                    if (requestDetails.has("CURRENT_PAGE")){
                        JSONArray currentPageKey = new JSONArray(requestDetails.optString("CURRENT_PAGE",null));
                        query.setCurrentPageKey(currentPageKey);
                    }
                    if (requestDetails.has("NEXT_PAGE")){
                        JSONArray nextPageKey = new JSONArray(requestDetails.optString("NEXT_PAGE",null));
                        query.setNextPageKey(nextPageKey);
                    }
                    // Keyset paging needs a direction for every page but the first. PAGE -1 (last
                    // page) reads forward over everything; otherwise IS_NEXT picks forward or
                    // back.
                    if (requestDetails.getInt("PAGE") != 1) {
                        query.setPageOperation((requestDetails.getInt("PAGE") == -1) ? Operator.NEXT_ALL : (requestDetails.optBoolean("IS_NEXT")) ? Operator.NEXT : Operator.PREV);
                    }
                    // The same 1-based start index is used as the query offset. It goes negative
                    // only when `page` is 0, and is then floored at 0.
                    int startIndex = (1 + (count * page)) - count;
                    query.setRange((startIndex < 0) ? 0 : startIndex, count);
                    logger.finest("Report query for report-" + reportName + " : " + query.getQueryAsString());//No OutputString
                    QueryResult result = query.execute();
                    String identityColName = null;
                    String displayColName = null;
                    if (identityCol != null) {
                        Row col = columnsObject.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), identityCol, 0));//No OutputString
                        identityColName = col.get("RESULT_TABLE_NAME") + "/" + col.get("RESULT_COLUMN_NAME");
                    }
                    if (displayCol != null) {
                        Row col = columnsObject.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), displayCol, 0));//No OutputString
                        displayColName = col.get("RESULT_TABLE_NAME") + "/" + col.get("RESULT_COLUMN_NAME");
                    }
                    int k = 0;
                    JSONArray visibleColumns = columnDetails.getJSONArray("VISIBLE_COLUMNS");
                    JSONArray identityColumns = columnDetails.optJSONArray("IDENTITY_COLUMNS");
                    DataHandler.ReportDataCustomizer dataCustomizer = new DataHandler.ReportDataCustomizer(reportId, userId,isESReport);

                    while (result.next())
                    {
                        JSONObject rowDetails = new JSONObject();
                        JSONArray row = new JSONArray();
                        JSONObject colNameVsValue = new JSONObject();
                        JSONArray idInfo = null;
                        Boolean isManaged = false;
                        for (int q = 0; q < visibleColumns.length(); q++)
                        {
                            JSONObject column = visibleColumns.getJSONObject(q);
                            String columAlias = column.optString("COLUMN_ALIAS", null);
                            Long columnDataType = column.getLong("COLUMN_DATA_TYPE");
                            String extendedPropertiesString = column.optString("EXTENDED_PROPERTIES", null);
                            JSONObject extendedProperties = extendedPropertiesString != null ? new JSONObject(extendedPropertiesString) : new JSONObject();

                            // Date-type codes in the DATETIME to INFINITE_DATE_RANGE range, except
                            // GMT_DATE, are read as dates. All others are read as raw values.
                            JSONObject columnData = (JSONObject) dataCustomizer.getCustomizedData((columnDataType.longValue() != ColumnDataType.GMT_DATE.getColumnDataType() && columnDataType.longValue() >= ColumnDataType.DATETIME.getColumnDataType() && columnDataType.longValue() <= ColumnDataType.INFINITE_DATE_RANGE.getColumnDataType()) ? result.getAsDate(columAlias) : result.getValue(columAlias), ColumnDataType.getColumnDataType(columnDataType.intValue()), extendedProperties);
                            // An optional customizer class, when a name is set, is looked up and
                            // called through reflection for each cell. Its static
                            // getCustomizedData replaces COLUMN_DATA.
                            if(StringUtils.isNotBlank(extendedDataCustomizerClassname)) {
                                Class<?> extendedDataCustomizerClass = Class.forName(extendedDataCustomizerClassname);
                                Class<?>[] argTypes = {Object.class,Object.class,String.class,String.class,String.class,String.class,ColumnDataType.class, JSONObject.class,ADSResourceBundle.class};
                                Method extendedDataCustomizerMethod = extendedDataCustomizerClass.getMethod("getCustomizedData", argTypes);// No I18N
                                if(extendedDataCustomizerMethod != null) {
                                    columnData.put("COLUMN_DATA",extendedDataCustomizerMethod.invoke(null, columnData.get("COLUMN_DATA"),result.getValue(columAlias),column.optString("TABLE_NAME", null),column.optString("COLUMN_NAME", null),column.optString("COLUMN_ALIAS", null),column.optString("COLUMN_DISPLAY_NAME", null),ColumnDataType.getColumnDataType(columnDataType.intValue()),extendedProperties,rb));
                                }
                            }
                            columnData.put("COLUMN_INDEX",visibleColumns.getJSONObject(q).get("COLUMN_INDEX"));
                            row.put(columnData);
                            colNameVsValue.put(column.optString("COLUMN_NAME", null), result.getValue(columAlias));
                        }
                        try {
                            if (identityColumns != null) {
                                if (idInfo == null) {
                                    idInfo = new JSONArray();
                                }
                                for (int i = 0; i < identityColumns.length(); i++) {

                                    JSONObject idColumn = new JSONObject();
                                    idColumn.put("ID_TABLE_NAME", identityColumns.getJSONObject(i).get("id_table_name"));
                                    idColumn.put("ID_COLUMN_NAME", identityColumns.getJSONObject(i).get("id_column_name"));
                                    idColumn.put("ID_VALUE", result.getValue(idColumn.optString("ID_TABLE_NAME", null) + "/" + idColumn.optString("ID_COLUMN_NAME", null)));
                                    // `putOpt`-style semantics do not apply here. A null ID_VALUE
                                    // leaves the key absent, so OBJECT_ID is used as the fallback
                                    // identity.
                                    if (idColumn.has("ID_VALUE")) {
                                        boolean alreadyPresent = false;
                                        for (int j = 0; j < idInfo.length(); j++) {
                                            JSONObject apIdColumn = idInfo.getJSONObject(j);
                                            // Matching table, column and value are added only
                                            // once, so repeated identity columns don't duplicate
                                            // ID_INFO entries.
                                            if (apIdColumn.optString("ID_TABLE_NAME", null).equalsIgnoreCase(idColumn.optString("ID_TABLE_NAME", null)) && apIdColumn.optString("ID_COLUMN_NAME", null).equalsIgnoreCase(idColumn.optString("ID_COLUMN_NAME", null)) && apIdColumn.get("ID_VALUE").equals(idColumn.get("ID_VALUE"))) {
                                                alreadyPresent = true;
                                                break;
                                            }
                                        }
                                        if (!alreadyPresent) {
                                            idInfo.put(idColumn);
                                        }
                                    }else  if(result.getValue("OBJECT_ID") !=null){
                                        idColumn.put("ID_TABLE_NAME", identityColumns.getJSONObject(i).get("id_table_name"));
                                        idColumn.put("ID_COLUMN_NAME", "OBJECT_ID");
                                        idColumn.put("ID_VALUE", result.getValue("OBJECT_ID"));
                                        idInfo.put(idColumn);
                                    }
                                    rowDetails.putOpt("ID_INFO",idInfo);
                                }
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
                        }
                        rowDetails.put("COLUMNS", row);
                        if (isSelectedColumnAvailable) {
                            rowDetails.put("IS_SELECTED", result.getValue("IS_SELECTED").equals(1));
                        }
                        if (displayCol != null) {
                            rowDetails.put("CLIENT_VALUE", result.getAsString(displayColName));
                        }
                        if (identityCol != null) {
                            rowDetails.put("SERVER_VALUE", result.getAsString(identityColName));
                        }
                        rowDetails.put("VALUES", colNameVsValue);
                        if(baseQuery.getValue()) {
                            String recipientType = result.getAsString("MANAGED_RECIPIENT_TYPE_DETAILS");//No OutputString
                            String userType = LicenseManager.isAzureNotSupported() ? null : result.getAsString("MANAGED_USER_TYPE");
                            // A row counts as managed when its recipient type is missing or not a
                            // user kind, or it is a guest. It also counts when the MANAGED column
                            // is true or the report is deleted users or guest users.
                            isManaged = recipientType == null ||
                                    !(recipientType.equalsIgnoreCase("User") ||
                                            recipientType.equalsIgnoreCase("UserMailbox") ||
                                            recipientType.equalsIgnoreCase("UserMail") ||
                                            recipientType.equalsIgnoreCase("DisabledUser")) || Objects.equals(userType, "Guest");
                            rowDetails.put("IS_MANAGED",isManaged || result.getAsBoolean("MANAGED") || reportName.equalsIgnoreCase("DELETED_USERS") || reportName.equalsIgnoreCase("GUEST_USERS"));//No I18N
                        } else {
                            rowDetails.put("IS_MANAGED",true);
                        }
                        allRows.put(rowDetails);
                        k++;
                    }
                    // END_COUNT is the page's start offset plus the rows actually read. For
                    // example, page 3 at 20 per page with 5 rows returned gives 40 + 5 = 45.
                    navigation.put("END_COUNT", (size != 0) ? (((count * page) - count) + k) : 0);
                    if (query.getNextPageKey() != null)
                        navigation.put("NEXT_PAGE", query.getNextPageKey());
                    if (query.getCurrentPageKey() != null)
                        navigation.put("CURRENT_PAGE", query.getCurrentPageKey());

                } catch (Exception e) {
                    logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
                }
            }
            }
            // These fields are filled even when no data was loaded, so the client always gets the
            // same shape of response.
            data.put("SELECTED_ACCOUNT", accntId);
            data.put("ROWS", allRows);
            data.put("RTM_INIT_CALL",rtmInitCall);
            data.put("NAVIGATION", navigation);
            data.put("IS_REPORT_RUNNING", isReportRunning);
            data.put("REPORT_STATUS", generatedStatus);
             data.put("DISPLAY_NAME", rb.getString((String)reportRow.get("DISPLAY_NAME")));
            data.put("SELECT_CRITERIA_INFO", selectCritInfo);
            logger.log(Level.FINEST, "is reportid::" + reportId + " Running::" + isReportRunning);
        }

        catch (Exception e)
        {
            logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
        }
        return data;
    }

}
