package com.calvodex.o365.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsActionHandler extends Thread {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns the REPORT_IDs whose O365_SERVICE is one of the services licensed for the REPORTS
     * module. Returns an empty set when no row matches.
     */
    public static HashSet supportedReports() throws DataAccessException {
        HashSet reports = new HashSet<>();
        LicenseManager.getInstance();
        HashSet services = LicenseManager.moduleVsService.get("REPORTS");
        // Comparator 8 is used with an array of values. The same comparator with an array appears
        // for identity values below, as a membership test.
        Criteria criteria = new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), services.toArray(), 8);
        DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("O365Reports", criteria);
        if (dataObject.size("O365Reports") > 0) {
            Iterator<Row> iterator = dataObject.getRows("O365Reports");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                reports.add(row.get("REPORT_ID"));
            }
        }
        return reports;
    }
    
    public static Criteria formCriteria(Long reportId, JSONArray filters, DataObject columns, String pattern) throws Exception {
        // Stack For Operators
        Stack<Character> operator = new Stack<>();

        // Stack For Operands
        Stack<Criteria> values = new Stack<>();

        // Keyword rewrite runs before whitespace removal, so "1 AND 2 or 3" becomes "1&2|3".
        // Matching is case-insensitive and not word-bounded, so any "and"/"or" letters inside the
        // pattern are rewritten too.
        pattern = pattern.replaceAll("((a|A)(n|N)(d|D))", "&");
        pattern = pattern.replaceAll("((o|O)(r|R))", "|");
        pattern = pattern.replaceAll("\\s", "");
        int length = pattern.length();

        // Maps the start index of every digit run to its end index, so a multi-digit filter number
        // such as "12" is read as one operand rather than as 1 and 2.
        HashMap<Integer, Integer> positions = new HashMap<>();
        String regex = "[0-9]+";
        Pattern regPattern = Pattern.compile(regex);
        Matcher matcher = regPattern.matcher(pattern);

        while (matcher.find()) {
            positions.put(matcher.start(), matcher.end());
        }

        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);

            // Opening brackets
            if (c == '(') {
                operator.push(c);
            } else if (Character.isDigit(c)) {
                /**
                 * Digit represents filter position from which criteria needs to be generated and pushed to criteria stack
                 */
                if (positions.containsKey(i)) {
                    String str = pattern.substring(i, positions.get(i)); // 1 or 12
                    int index = Integer.parseInt(str) - 1; // array starts from 0 -> 1  or 12
                    if (index < filters.length()) {
                        values.push(getFilterCriteria(reportId, new JSONArray().put(filters.getJSONObject(index)), columns));
                    } else {
                        // A filter number beyond the filters array still pushes a placeholder.
                        // This keeps the operand count aligned with the operators, and DBUtil then
                        // combines with null.
                        values.push(null);
                    }
                    // Jumps to the last digit of the run so the loop's i++ lands on the character
                    // after the number.
                    i = positions.get(i) - 1; // increment till second character i.e to read till 12 and not 1, 2
                }


            } else if (c == ')') {
                // Throws EmptyStackException if ')' has no matching '('. It is not caught here and
                // propagates to the caller.
                while (operator.peek() != '(') {
                    // Pops the right operand first, then the left. Since AND and OR are symmetric
                    // the order does not change the result. An empty stack yields null, so the
                    // DBUtil combiner receives null for a missing operand.
                    values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
                }
                operator.pop();

            } else if (c == '&' || c == '|') {
                // apply the stacked operators until an opening bracket is reached, then stack the current operator
                while (!operator.empty() && hasPrecedence(c, operator.peek())) {
                    values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
                }
                operator.push(c);
            }
        }

        // remaining operator left from equal precedence or low precedence
        while (!operator.empty()) {
            values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
        }

        // Throws EmptyStackException when the pattern contains no operands.
        return values.pop();
    }


    /**
     * All operators other than brackets are treated as having equal precedence.
     * @param op1 operator to be evaluated
     * @param op2 operator on top of the operator stack
     * @return true if the stacked operator is to be applied first, false if it is a bracket
     */
    private static boolean hasPrecedence(char op1, char op2) {
        // Every stacked '&' or '|' is applied before a new one is pushed, so evaluation is
        // strictly left to right. "1|2&3" yields (1 OR 2) AND 3, not 1 OR (2 AND 3). Use brackets
        // to group.
        return op2 != '(' && op2 != ')';
    }

    private static Criteria applyOperation(char c, Criteria c1, Criteria c2) {
        if (c == '&') {
            return DBUtil.andCriteria(c1, c2);
        } else if (c == '|') {
            return DBUtil.orCriteria(c1, c2);
        } else {
            throw new UnsupportedOperationException("Invalid Criteria");
        }
    }

    public static JSONObject processSelectCriteria(Long reportId, Long dependantColumnId, JSONArray selectActionsArray,Long userId, Long accntId,
            String reportType, ReportInterceptor.Executor executor,  JSONObject requestDetails) throws Exception {
        return processSelectCriteria(reportId, getReportColumnsDO(reportId), dependantColumnId,  selectActionsArray, userId, accntId, reportType, executor, requestDetails);
    }

    /**
     * Folds the select and deselect actions, in order, into one criteria on the dependant column.
     * SELECT actions are OR'ed in, and DESELECT actions are negated and AND'ed in. An "ALL" action
     * discards everything before it and restarts the result. If the last action was "ALL", only
     * the SELECT_ALL or DESELECT_ALL flag is returned, not a criteria.
     */
    public static JSONObject processSelectCriteria(Long reportId, DataObject columns, Long dependantColumnId, JSONArray selectActionsArray,
            Long userId, Long accntId, String reportType, ReportInterceptor.Executor executor,JSONObject requestDetails) throws Exception {		
        JSONObject selectCriteriaResult = new JSONObject();
        Criteria resultSelectCriteria = null;
        JSONArray newSelectActions = new JSONArray();
        Boolean isLastCriteriaDenotesAllObjects = false;
		Criteria idColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), dependantColumnId, 0);
        
        // The dependant column id must exist in the columns DataObject, otherwise filR is null and
        // the next line throws.
        Row filR = columns.getRow("O365ReportColumnDetails", idColCrit);
        Column criteriaColumn = Column.getColumn((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME"));
        
        
        for (int i = 0; i < selectActionsArray.length(); i++) {
            JSONObject selectAction = selectActionsArray.getJSONObject(i);
            Criteria selectActionCriteria = null;
            boolean isSelect = selectAction.optString("ACTION", "SELECT").equalsIgnoreCase("SELECT");
            if (selectAction.optBoolean("ALL")) {
                // Earlier actions are dropped from the echoed list, because "ALL" overrides them.
                newSelectActions = new JSONArray();
                newSelectActions.put(selectAction);
                if (isSelect) {
                // SELECT ALL means the column is not null (comparator 1), and DESELECT ALL means
                // it is null (comparator 0).
                resultSelectCriteria = new Criteria(criteriaColumn, null,1);
                }
                else {
                	 resultSelectCriteria = new Criteria(criteriaColumn, null,0);
                }
                isLastCriteriaDenotesAllObjects = true;
            } else {
                if (selectAction.has("SEARCH_ARRAY")) {
                    selectActionCriteria = getSearchCriteria(reportId, selectAction.getJSONArray("SEARCH_ARRAY"), columns, userId);
                                        
                    if(selectAction.has("OU_FILTER_OBJECT"))
                    {
                        JSONObject oufilterObject = new JSONObject(selectAction.optJSONObject("OU_FILTER_OBJECT").toString());
                        ReportQuery q = QueryUtil.getReportQuery();
                        oufilterObject.put("TASK_ID", requestDetails.get("TASK_ID")).put("REPORT_NAME", requestDetails.get("REPORT_NAME")).
                            put("SESSION", requestDetails.get("SESSION"))
                            .put("IS_REAL_TIME", requestDetails.get("IS_REAL_TIME"))
                            .put("REPORT_ID",requestDetails.get("REPORT_ID"))
                            .put("QUERY_TYPE","REPORT_QUERY");
                        executor.modifyQuery(accntId, userId, reportType, oufilterObject,q );
                        // The OU scope is taken from the right-hand criteria of the O365Users join
                        // that the executor added to a fresh report query. It is AND'ed onto the
                        // search criteria, and only when that criteria is non-null. Unlike the
                        // branches below, this loop has no break, so every O365Users join is
                        // applied.
                        for(Join join : q.getJoins())
                        {
                            if (join.getBaseTable().getTableName().equalsIgnoreCase("O365Users") && selectActionCriteria != null)
                            {
                                selectActionCriteria = selectActionCriteria.and(join.getCriteria().getRightCriteria());
                                selectCriteriaResult.put("OU_FILTER_ADDED", true);
                        }
                    }
                    }
                    // FILTER_ARRAY further narrows a search. It is ignored when the search
                    // produced no criteria.
                    if (selectAction.has("FILTER_ARRAY") && selectActionCriteria != null) {
                        selectActionCriteria = selectActionCriteria.and(getFilterCriteria(reportId, selectAction.getJSONArray("FILTER_ARRAY"), columns));
                    }
                    newSelectActions.put(selectAction);
                } else if (selectAction.has("FILTER_ARRAY")) {
                        selectActionCriteria = getFilterCriteria(reportId, selectAction.getJSONArray("FILTER_ARRAY"), columns);
                     	newSelectActions.put(selectAction);
                        
                    if(selectAction.has("OU_FILTER_OBJECT"))
                    {
                        JSONObject oufilterObject = new JSONObject(selectAction.optJSONObject("OU_FILTER_OBJECT").toString());
                        ReportQuery q = QueryUtil.getReportQuery();
                        oufilterObject.put("TASK_ID", requestDetails.get("TASK_ID")).put("REPORT_NAME", requestDetails.get("REPORT_NAME")).
                            put("SESSION", requestDetails.get("SESSION"))
                            .put("IS_REAL_TIME", requestDetails.get("IS_REAL_TIME"))
                            .put("REPORT_ID",requestDetails.get("REPORT_ID"))
                            .put("QUERY_TYPE","REPORT_QUERY");
                        executor.modifyQuery(accntId, userId, reportType, oufilterObject,q );
                        for(Join join : q.getJoins())
                        {
                            if (join.getBaseTable().getTableName().equalsIgnoreCase("O365Users") && selectActionCriteria != null)
                            {
                                selectActionCriteria = selectActionCriteria.and(join.getCriteria().getRightCriteria());
                                selectCriteriaResult.put("OU_FILTER_ADDED", true);
                                break;
                            }
                        }
                     }
                    
                } else if (selectAction.has("IDENTITY_COLUMN_VALUES")) {
                	newSelectActions.put(selectAction);
                    JSONArray idColValues = selectAction.getJSONArray("IDENTITY_COLUMN_VALUES");
                    String[] idColValuesArr = new String[idColValues.length()];
                    for (int j = 0; j < idColValues.length(); j++) {
                    	// A non-string entry at any index becomes null in the array passed to the
                    	// membership criteria.
                    	idColValuesArr[j] = idColValues.optString(j,null);
                    }
                    selectActionCriteria = new Criteria(criteriaColumn,idColValuesArr,8);
                    
                }
                else if (selectAction.has("OU_FILTER_OBJECT")) {
                    JSONObject oufilterObject = new JSONObject(selectAction.optJSONObject("OU_FILTER_OBJECT").toString());
                    ReportQuery q = QueryUtil.getReportQuery();
                    oufilterObject.put("TASK_ID", requestDetails.get("TASK_ID")).put("REPORT_NAME", requestDetails.get("REPORT_NAME")).
                        put("SESSION", requestDetails.get("SESSION"))
                        .put("IS_REAL_TIME", requestDetails.get("IS_REAL_TIME"))
                        .put("REPORT_ID",requestDetails.get("REPORT_ID"))
                        .put("QUERY_TYPE","REPORT_QUERY");
                    executor.modifyQuery(accntId, userId, reportType, oufilterObject,q );
                    for(Join join : q.getJoins())
                    {
                        // With only an OU filter, the join criteria becomes the whole action
                        // criteria. It stays null if no O365Users join is present.
                        if (join.getBaseTable().getTableName().equalsIgnoreCase("O365Users"))
                        {
                            selectActionCriteria = join.getCriteria().getRightCriteria();
                            selectCriteriaResult.put("OU_FILTER_ADDED", true);
                            break;
                        }
                    }
                    newSelectActions.put(selectAction);
                }
                // An action with none of the recognised keys leaves selectActionCriteria null, so
                // a DESELECT of that action throws NullPointerException here.
                if(!isSelect) {
                    selectActionCriteria = selectActionCriteria.negate();
                }
                
                if (isSelect) {
                    resultSelectCriteria = DBUtil.orCriteria(resultSelectCriteria, selectActionCriteria);
                }
                else {
                    resultSelectCriteria = DBUtil.andCriteria(resultSelectCriteria, selectActionCriteria);
                }
                // Any later specific action clears the "ALL" state, so the result is returned as a
                // query criteria instead of a flag.
                isLastCriteriaDenotesAllObjects = false;
            }
        }
        selectCriteriaResult.put("SELECT_CRITERIA", newSelectActions);
        if (isLastCriteriaDenotesAllObjects) {
        	// When the "ALL" flag is set, the list holds only that single "ALL" action, so index 0
        	// is that action.
        	if(newSelectActions.getJSONObject(0).optString("ACTION", "SELECT").equalsIgnoreCase("SELECT")) {
        		selectCriteriaResult.put("SELECT_ALL", true);
        	}
        	else{
        		selectCriteriaResult.put("DESELECT_ALL", true);
            }
        } else {
                selectCriteriaResult.put("SELECT_QUERY_CRITERIA_OBJECT", resultSelectCriteria);
        }
        return selectCriteriaResult;
    }

    /**
     * Builds a case-insensitive comparator-12 criteria for each comma-separated term on each
     * searchable column, and OR's them all together. Returns null when nothing applies or on any
     * exception, which is logged.
     */
    public static Criteria getSearchQueryForColumns(Long reportId, DataObject columns,String search_string) {
        Criteria searchCrit = null;
        try {
            String[] searchArray = search_string.split(",");
            if (searchArray.length != 0) {
                Iterator iterator = columns.getRows("O365ReportColumnDetails", (Criteria) null);
                while (iterator.hasNext()) {
                    Row filR = (Row) iterator.next();
                    String searchTable = (String) filR.get("RESULT_TABLE_NAME");
                    String searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                    if (searchCol.contains("MAILBOX_EMAIL") || searchCol.contains("MAILBOX_UPN")
                            || searchCol.contains("DISPLAY_NAME") || searchCol.contains("IDENTITY")
                            || searchCol.contains("USER_PRINCIPAL_NAME") || searchCol.contains("USER_EMAIL")
                            || searchCol.contains("USER_CN") || searchCol.contains("DEVICE_NAME")
                            || searchCol.contains("EMPLOYEE_ID") || searchCol.equalsIgnoreCase("TITLE")
                            || searchCol.equalsIgnoreCase("LOGIN_NAME")) {
                        for (String searchStr : searchArray) {
                            if(searchStr != null && !searchStr.isEmpty()) {
                                // Emptiness is checked before trimming, so a term of only spaces
                                // becomes an empty search string.
                                searchStr = searchStr.trim();
                                if(searchCrit == null) {
                                    searchCrit = new Criteria(Column.getColumn(searchTable, searchCol), searchStr, 12, false);
                                }
                                else {
                                    searchCrit = searchCrit.or(Column.getColumn(searchTable, searchCol), searchStr, 12,false);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID="+reportId+" Exception Message="+e.getMessage(), e);
        }
        return searchCrit;
    }
    
    /**
     * True when the report itself, or a report related to it through O365ReportRelation, has a
     * non-null RESULT_TABLE_INDEX_NAME. Returns false on error.
     */
    public static boolean isESDependentReport(Long reportId) {
        boolean res = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Reports"));
            query.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));
            query.addSelectColumn(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"));

            // Join type 1 is used so that reports without a relation row are still returned by the
            // query.
            query.addJoin(new Join("O365Reports", "O365ReportRelation", new String[]{"REPORT_ID"}, new String[]{"DEPENDENT_REPORT_ID"}, 1));

            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0);
            criteria = criteria.or(new Criteria(Column.getColumn("O365ReportRelation", "REPORT_ID"), reportId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"), null, 1, false));
            query.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
            res = !dataObject.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in isESErrorReport REPORT_ID="+reportId, e);
        }
        return res;
    }
    
    
    public static boolean isESReport(Long reportId) {
        boolean res = false;
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0)
                    .and(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"), null, 1, false));
            res = !dataObject.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in isESReport REPORT_ID="+reportId, e);
        }
        return res;
    }
    
    /**
     * Returns the most recent SUCCESS generation row for this account, across the parent and
     * sibling reports. Returns null when none exists or on error.
     */
    public static Row getLatestSuccessGenDetail(long reportId,long accountId){
		Row row=null;
		
		try{
			Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"),
							ReportHandler.getParentAndSiblingReports(Long.valueOf(reportId)), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), Long.valueOf(accountId), 0));
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 0));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(
					"O365ReportGenerationDetails", criteria);
			if (!dataObject.isEmpty()) {
				dataObject.sortRows("O365ReportGenerationDetails",
						new SortColumn[] { new SortColumn(Column.getColumn(
								"O365ReportGenerationDetails", "GENERATION_TIME"), false) });
				row = dataObject.getFirstRow("O365ReportGenerationDetails");
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in getting latest generation time for report : "+reportId,e);
		}
		
		return row;
	}
    
    @Deprecated
    public static synchronized void removeLogReportEntryForFirstTimeRun(String reportName,long accountId){
		try{
			String param=ProductHandler.getParam("LOG_REPORT_FLOW_DECIDER", Long.valueOf(accountId), null);
			JSONObject obj=new JSONObject(param);
			JSONArray reports=obj.getJSONArray("LOG_REPORTS");
			int index=-1;
			for(int itr=0;itr<reports.length();itr++){
				if(reports.getString(itr).equalsIgnoreCase(reportName)){
					index=itr;
					break;
				}
			}
			if(index!=-1){
				reports.remove(index);
			}
			// The param is written back even when the report name was not found.
			ProductHandler.setParam("LOG_REPORT_FLOW_DECIDER", Long.valueOf(accountId), null, obj.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in removing logReport entry from product params for report : "+reportName,e);
		}
	}
    
    /**
     * A string of the form "ValueProvider:getDomains" is replaced by a computed value. Any other
     * value is returned unchanged.
     */
    private static Object checkAndGetValueFromProvider(Object value, Long accountId){
    	if(value instanceof String) {
    		String methodName = (String) value;
    	    switch(methodName) {
    	    case "ValueProvider:getDomains": value = getDomains(accountId);break;
    	    default: return value;
    	    }
    	}
    	return value;
    }
    
    /**
     * Joins the domain names with commas and no trailing comma. For example, a.com and b.com
     * become "a.com,b.com". Returns "" when there are no domains.
     */
    private static Object getDomains(Long accountId){
    	String domainList = "";
    	JSONArray domains = Office365Handler.getAccountDomains(accountId);
    	int itr=0;
		if (domains != null && domains.length() > 0) {
			for (; itr < domains.length()-1; itr++) {
				JSONObject domain = domains.getJSONObject(itr);
				domainList += domain.getString("DOMAIN_NAME")+",";
			}
			domainList += domains.getJSONObject(itr).getString("DOMAIN_NAME");
		}
		return domainList;
    }
}
