package com.calvodex.o365.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsActionHandler extends Thread {

    /**
     * Builds one Criteria from a report's filter list. Filters from the generic branches (COUNT
     * and plain column filters) are chained in filterCrit by each filter's own AND/OR choice;
     * every other kind is ANDed into attrSelCriteria; the two are ANDed at the end. An empty
     * filterArray returns the combination of two null criteria.
     */
    public static Criteria getDBFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns, ReportQuery query, Long accID) throws Exception {
        Criteria filterCrit = null;

        Criteria attrSelCriteria = null;

        // Zone used for display dates; compared against the JVM default zone below to get the
        // minute shift applied to DB_TIME_PERIOD columns.
        TimeZone tz = TimeZoneHandler.getSimpleDateFormat(null).getTimeZone();

        TimeZone tt = TimeZone.getDefault();

        for (int i = 0; i < filterArray.length(); i++) {
            JSONObject filter = filterArray.getJSONObject(i);

            String filterTable = "";
            String filterCol = "";

            // Default type code, kept only when no column row matches the filter's COLUMN_ID.
            int filterColType = 2000;

            if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY")) {
                if (filter.has("COLUMN_ID")) {
                    String colidList = filter.get("COLUMN_ID").toString();
                    // Whitespace is stripped before parsing, so COLUMN_ID may arrive as a JSON
                    // array string with spaces, e.g. "[1, 2]".
                    colidList = colidList.replaceAll("\\s", "");
                    JSONArray colids = new JSONArray(colidList);

                    Criteria c = null;

                    for (int k = 0; k < colids.length(); k++) {

                        Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colids.getLong(k), 0);

                        Iterator it = columns.getRows("O365ReportColumnDetails", cf);

                        while (it.hasNext()) {
                            Row filR = (Row) it.next();

                            filterTable = (String) filR.get("RESULT_TABLE_NAME");
                            filterCol = (String) filR.get("RESULT_COLUMN_NAME");

                            Long filterColDataType = (Long) filR.get("COLUMN_DATA_TYPE");

                            // Comparison code 0 is used with null and "" here to build the "value
                            // is empty" test.
                            Criteria nullChecker = new Criteria(Column.getColumn(filterTable, filterCol), null, 0);

                            // Date columns get only the null check; non-date columns also count an
                            // empty string as empty.
                            if (!ColumnDataType.getColumnDataType(filterColDataType).isDateColumn()) {
                                nullChecker = nullChecker.or(new Criteria(Column.getColumn(filterTable, filterCol), "", 0));
                            }

                            // COMPONENT_CHOICE is read with a null default and dereferenced, so an
                            // EMPTY filter with column ids must carry it. OR matches rows where
                            // any listed column is empty; otherwise all must be.
                            if (filter.optString("COMPONENT_CHOICE", null).equalsIgnoreCase("OR")) {
                                c = DBUtil.orCriteria(c, nullChecker);
                            } else {
                                c = DBUtil.andCriteria(c, nullChecker);
                            }
                        }
                    }
                    // If no column row matched, c stays null and this filter adds nothing.
                    attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, c);
                }
            } else if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE")) {

                if (filter.has("COLUMN_ID")) {
                    Long colId = filter.getLong("COLUMN_ID");
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);

                    // Only one row is read here, so COLUMN_ID must be a single value, not an
                    // array.
                    Row filR = columns.getRow("O365ReportColumnDetails", cf);

                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");

                    Long filterColDataType = (Long) filR.get("COLUMN_DATA_TYPE");

                    // Code 1 with null and "" builds the not-null and not-empty tests, so empty
                    // values are never reported as duplicates of each other.
                    Criteria notNull = new Criteria(Column.getColumn(filterTable, filterCol), null, 1);

                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable(filterTable));
                    subQuery.addSelectColumn(Column.getColumn(filterTable, filterCol));

                    Criteria subQueryCriteria = new Criteria(Column.getColumn(filterTable, filterCol), null, 1);

                    if (!ColumnDataType.getColumnDataType(filterColDataType).isDateColumn()) {
                        subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn(filterTable, filterCol), "", 1));
                        notNull = notNull.and(new Criteria(Column.getColumn(filterTable, filterCol), "", 1));
                    }

                    // The subquery is limited to the filter's O365_ACCOUNT_ID and to rows not
                    // marked deleted, so duplicates are counted within one account only. The
                    // filter must carry O365_ACCOUNT_ID.
                    subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn(filterTable, "O365_ACCOUNT_ID"), filter.getLong("O365_ACCOUNT_ID"), 0));
                    subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn(filterTable, "IS_DELETED"), false, 0));

                    subQuery.setCriteria(subQueryCriteria);

                    Column col = new Column(filterTable, filterCol).count();

                    List groupList = new ArrayList();
                    groupList.add(new Column(filterTable, filterCol));

                    // HAVING COUNT(col) with code 5 against 1 keeps the values that occur more
                    // than once, for example a value present in 3 rows.
                    GroupByClause gr = new GroupByClause(groupList, new Criteria(col, 1, 5));

                    subQuery.setGroupByClause(gr);

                    DerivedColumn column = new DerivedColumn("ColList", subQuery);

                    // The outer column is matched against the list of duplicated values returned
                    // by the subquery.
                    attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, new Criteria(new Column(filterTable, filterCol), column, 8, false));
                    attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, notNull);
                }
            } else if(filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE").equalsIgnoreCase("STALE_LICENSES")) {
            	
            	Long inactiveForDays = filter.getLong("FILTER_VALUE");
            	
            	// Cutoff is now minus FILTER_VALUE days; for example 30 gives a timestamp 30 days
            	// back.
            	Timestamp lastActivityDate = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(inactiveForDays));
                filterTable = "O365OfficeUserLastActivity";
                
                boolean isColSelected = false;
                boolean excludeUnlicensed = filter.optBoolean("EXCLUDE_UNLICENSED_USERS", true);
                boolean matchAll = filter.optBoolean("MATCH_ALL", false);
                JSONObject serviceLicenseSelection = ReportHandler.getServiceSelection();
                
                JSONArray filterColumns;
                
                // Explicit FILTER_COLUMNS are plain column-name strings. The fallback selection
                // holds objects whose SERVER_VALUE is the column name, which is why the loop below
                // reads the two forms differently.
                if(filter.has("FILTER_COLUMNS") && filter.getJSONArray("FILTER_COLUMNS").length() > 0) {
                	filterColumns = filter.getJSONArray("FILTER_COLUMNS");
                	isColSelected = true;
                }
                else {
                	filterColumns = serviceLicenseSelection.getJSONArray("FILTER_COLUMNS_SELECTION");
                }
                
                JSONObject filterColsVsHasCols = serviceLicenseSelection.getJSONObject("FILTER_COLUMN_VS_HAS_COLUMN");
                
                for(int index = 0; index < filterColumns.length(); index++) {
                	
                	String filterColumn = isColSelected ? (String) filterColumns.optString(index, null) : filterColumns.getJSONObject(index).optString("SERVER_VALUE", null);
                	
                	// A user is stale for a service when its last activity is at or before the
                	// cutoff (code 6), or when there is no activity date at all.
                	Criteria crit = new Criteria(Column.getColumn(filterTable, filterColumn), lastActivityDate, 6);
                	
                	crit = crit.or(Column.getColumn(filterTable, filterColumn), null, 0);
                	            	
                	if(excludeUnlicensed) {
                		
                		// With EXCLUDE_UNLICENSED_USERS, which defaults to true, the service's
                		// paired has-license column must also be true.
                		crit = crit.and(Column.getColumn(filterTable, filterColsVsHasCols.optString(filterColumn, null)), true, 0);
                	}
                	
                	// MATCH_ALL requires staleness in every listed service; otherwise staleness in
                	// any one service is enough.
                	if(matchAll) {
                		attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, crit);
                	}
                	else {
                		attrSelCriteria = DBUtil.orCriteria(attrSelCriteria, crit);
                	}
                }
                
            } else if(filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE").equalsIgnoreCase("UPN_GROUP_FILTER")) {
            	
            	JSONArray columnIds = filter.getJSONArray("COLUMN_IDS");
            	JSONArray objects = filter.getJSONArray("OBJECTS");
            	
            	Criteria crit = null;
            	
            	for(int index = 0; index < objects.length(); index++) {
            		JSONObject obj = objects.getJSONObject(index);
            		
            		JSONArray values = obj.getJSONArray("OBJECT_IDS");
            		String targetType = obj.optString("TARGET_TYPE", null);
            		
                    JSONArray allDomains = null;
            		
                    // Domains are loaded only when an account id is given; otherwise null is
                    // passed to getUPNFilter.
                    if(filter.has("O365_ACCOUNT_ID")) {                        
                        allDomains = Office365Handler.getAccountDomainNames(filter.getLong("O365_ACCOUNT_ID"), null, true);
                    }

            		if(values.length() > 0) {
            			if(filter.has("COMPONENT_NAME_VS_COLUMN_ID")) {
            				JSONObject componentNameVsColumnId = filter.getJSONObject("COMPONENT_NAME_VS_COLUMN_ID");	
            				
            				// When the mapping knows this target type, the column ids are rebuilt
            				// from every mapping key that starts with the target type. The rebuilt
            				// ids stay in effect for the objects that follow.
            				if(componentNameVsColumnId.has(targetType)) {
            					
            					columnIds = new JSONArray();
            					
            					for(String componentName : componentNameVsColumnId.keySet()) {
            						
            						if(componentName.startsWith(targetType)) {
            							columnIds.put(componentNameVsColumnId.getLong(componentName));
            						}
            					}
            				}
            			}
            			
            			// targetType is dereferenced, so each object must carry TARGET_TYPE
            			// whenever it has OBJECT_IDS.
            			if(targetType.equalsIgnoreCase("UPN_FILTER")) {
                            Criteria upnCriteria = getUPNFilter(values, columnIds, columns, !targetType.contains("UPN_FILTER"), allDomains, query);
                            
    	            		// Each object's criteria are ANDed, so a row must satisfy every UPN,
    	            		// domain and group selection.
    	            		crit = DBUtil.andCriteria(upnCriteria, crit);
            			}
            			else if(targetType.equalsIgnoreCase("DOMAIN_FILTER")) {
                            Criteria upnCriteria = getUPNFilter(values, columnIds, columns, !targetType.contains("UPN_FILTER"), allDomains, query, "Others");
                            
    	            		crit = DBUtil.andCriteria(upnCriteria, crit);
            			}
            			
            			else {
            				
            				Criteria groupCriteria = getGroupCriteria(values, columnIds, columns, targetType, filter.optBoolean("EXCLUDE_NESTED_GROUPS"), query, accID);
            				
            				crit = DBUtil.andCriteria(groupCriteria, crit);
            			}
            		}
            	}
            	attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, crit);
            } else if (filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE").equalsIgnoreCase("CSV_FILTER")) {
                JSONObject dbFilterCrits = filter.getJSONObject("DB_FILTER_CRITERIA");

                Long csvInputId = filter.getJSONObject("DB_FILTER_VALUES").getLong("CSV_INPUT_ID");

                Criteria csvCrit = null;

                String pattern = dbFilterCrits.optString("CRITERIA_PATTERN", null);

                JSONArray filterQueryArrayObj = dbFilterCrits.getJSONArray("FILTER_QUERY_ARRAY");

                int rowOperation = dbFilterCrits.optInt("SELECTED_CSV_ROW_OPERATION", 1);

                DataObject O365CSVInputForReportDO = CommonUtil.getPersistenceLite().get("O365CSVInputValuesForUserReport", new Criteria(new Column("O365CSVInputValuesForUserReport", "CSV_INPUT_ID"), csvInputId, 0));

                Iterator itr = O365CSVInputForReportDO.getRows("O365CSVInputValuesForUserReport");

                while (itr.hasNext()) {
                    Row csvInputValueRow = (Row) itr.next();

                    // The criteria template is copied for every CSV row, so one row's values never
                    // carry over into the next row.
                    JSONArray filterQueryArray = new JSONArray(filterQueryArrayObj.toString());

                    for (int k = 0; k < filterQueryArray.length(); k++) {
                        JSONObject filterQuery = filterQueryArray.getJSONObject(k);

                        Long dataType = filterQuery.getLong("COLUMN_TYPE");

                        Object filterValue = csvInputValueRow.get(filterQuery.optString("COLUMN_NAME", null));

                        // CSV values are HTML-unescaped before use in the query.
                        if(filterValue != null && !StringUtils.isEmpty(filterValue.toString())) {
                            filterQuery.put("FILTER_VALUE", StringEscapeUtils.unescapeHtml4(filterValue.toString()));
                        } else if(dataType >= Long.valueOf(ColumnDataType.NCHAR.getColumnDataType()) && dataType < Long.valueOf(ColumnDataType.BOOLEAN.getColumnDataType())) {
                            filterQuery.put("FILTER_VALUE", "-");
                            filterQuery.put("QUERY_CONSTANT", 0);
                        } else {
                            filterQuery.remove("FILTER_VALUE");
                        } 
                    }

                    // SELECTED_CSV_ROW_OPERATION 1, the default, matches rows fitting any CSV row;
                    // any other value requires all CSV rows to match.
                    if(rowOperation == 1) {
                        csvCrit = DBUtil.orCriteria(csvCrit, formCriteria(reportId, filterQueryArray, columns, pattern));
                    } else {
                        csvCrit = DBUtil.andCriteria(csvCrit, formCriteria(reportId, filterQueryArray, columns, pattern));
                    }
                }
                attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, csvCrit);
            } else if (filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE").equalsIgnoreCase("COUNT")) {
                Criteria countCriteria = null;
                // COLUMN_ID may be a JSON array or a string that JSONUtil parses into one.
                JSONArray colids = filter.get("COLUMN_ID") instanceof JSONArray ? new JSONArray(filter.get("COLUMN_ID").toString()) : JSONUtil.parseToJSONArray(filter.get("COLUMN_ID").toString());

                for (int itr = 0; itr < colids.length(); itr++) {

                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colids.getLong(itr), 0);

                    Iterator it = columns.getRows("O365ReportColumnDetails", cf);

                    while (it.hasNext()) {
                        Row filR = (Row) it.next();

                        filterTable = (String) filR.get("RESULT_TABLE_NAME");
                        filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                        filterColType = ((Long) filR.get("COLUMN_DATA_TYPE")).intValue();

                        Object filVal = filter.opt("FILTER_VALUE") == JSONObject.NULL ? null : (Object) filter.opt("FILTER_VALUE");

                        ColumnDataType columnDataType = ColumnDataType.getColumnDataType(filterColType);

                        // For type codes of 4000 and up, the number of days becomes a past date;
                        // for example 7 gives now minus 7 days.
                        if(filterColType >= 4000 && filVal != null) {
                            filVal = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Long.valueOf(filVal.toString())));
                        } else if(columnDataType == ColumnDataType.DAYS_SINCE_FROM_DATE && filVal != null) {
                            // One extra day is subtracted here; for example 7 gives now minus 8
                            // days.
                            filVal = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Long.valueOf(filVal.toString()) + 1));
                        } else if(columnDataType == ColumnDataType.DAYS_TO_EXPIRE && filVal != null) {
                            // Days to expire becomes a future date; for example 7 gives now plus 7
                            // days.
                            filVal = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(Long.valueOf(filVal.toString())));
                        } else if(columnDataType == ColumnDataType.DAYS_TO_EXPIRE_FROM_MILLIS && filVal != null) {
                            long currentTimeMillis = System.currentTimeMillis();

                            // This produces a millisecond range from now to now plus N days; code
                            // 14 is used with it below.
                            filVal = new Long[]{currentTimeMillis, currentTimeMillis + TimeUnit.DAYS.toMillis(Long.valueOf(filVal.toString()))};
                        } else if(filVal != null) {
                            // Other values are parsed as double and truncated, so "5.9" becomes 5.
                            filVal = Double.valueOf(filVal.toString()).longValue();
                        }

                        int filCriteria;

                        if(filter.optString("COMPONENT_NAME").equalsIgnoreCase("LESS_THAN_NULL_EXCLUDED") || filter.optString("COMPONENT_NAME").equalsIgnoreCase("WITHIN_NULL_EXCLUDED") ||filter.optString("COMPONENT_NAME").equalsIgnoreCase("WITHIN") || filter.optString("COMPONENT_NAME").equalsIgnoreCase("LESS_THAN")) {
                            // "Less than" style names use code 6, or code 14 for the millis range;
                            // all other names use code 4.
                            filCriteria = (columnDataType == ColumnDataType.DAYS_TO_EXPIRE_FROM_MILLIS) ? 14 : 6;
                        } else {
                            filCriteria = 4;
                        }

                        if(filVal == null) {
                            // With no value, the column is compared with code 0 against null.
                            filCriteria = 0;
                        }

                        // Within one COUNT filter, the matched columns are ORed.
                        countCriteria = DBUtil.orCriteria(countCriteria, new Criteria(Column.getColumn(filterTable, filterCol), filVal, filCriteria, false));
                    }
                }
                boolean ishiddenFilter = filter.optString("COMPONENT_TYPE").contains("HIDDEN_FILTER");
                // A filter joins with AND only when FILTER_CONDITION is 0 and it is not hidden;
                // otherwise it joins with OR, including when FILTER_CONDITION is missing.
                Boolean isAnd = filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0 && !ishiddenFilter;
                filterCrit = DBUtil.combineCriteria(isAnd ? " AND " : " OR ", filterCrit, countCriteria);
            } else if (!filter.has("COMPONENT_TYPE") || !filter.optString("COMPONENT_TYPE").equalsIgnoreCase("AD_DOMAIN_SELECTION")) {
                Long colId = filter.getLong("COLUMN_ID");
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);

                Iterator it = columns.getRows("O365ReportColumnDetails", cf);

                // If several rows match, the last one decides the table, column and type.
                while (it.hasNext()) {
                    Row filR = (Row) it.next();

                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                    filterColType = ((Long) filR.get("COLUMN_DATA_TYPE")).intValue();
                }
                
                if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("LICENSES")) {

                    // A choice of "All" is rewritten to "Enabled" inside the filter object itself.
                    if(filter.optString("COMPONENT_CHOICE", null).equalsIgnoreCase("All"))
                    {
                        filter.put("COMPONENT_CHOICE", "Enabled");
                    }

                    if(!filter.optString("COMPONENT_CHOICE", null).equalsIgnoreCase("Enabled") || ((filter.has("SERVICES") && new JSONArray(filter.optString("SERVICES", null)).length() > 0)) ) {

                        JSONArray services = new JSONArray();
                        if (filter.has("SERVICES") && new JSONArray(filter.optString("SERVICES", null)).length() > 0) {
                            String serviceList = filter.get("SERVICES").toString();
                            serviceList = serviceList.replaceAll("\\s", "");
                            services = new JSONArray(serviceList);
                        } else {

                            JSONObject reqDetails = new JSONObject();
                            reqDetails.put("SORT_TYPE", true);
                            reqDetails.put("FETCH_ALL", true);
                            reqDetails.put("REPORT_ID", reportId);

                            JSONObject servList = ReportHandler.getSelectLicenses(reqDetails);

                            // When the license lookup reports eSTATUS, services stay empty and no
                            // license criteria are added.
                            if (!servList.has("eSTATUS")) {

                                JSONArray sList = new JSONArray(servList.optString("DATA", null));
                                JSONArray serviceLicense = new JSONArray();
                                for (int k = 0; k < sList.length(); k++) {
                                    serviceLicense.put(sList.getJSONObject(k).optString("PK", null));
                                }
                                services = serviceLicense;
                            }

                        }

                        for (int k = 0; k < services.length(); k++) {
                            // Each entry is split on ";" into service plan name and license name.
                            // An entry without ";" throws when index 1 is read.
                            String [] licenseName = services.optString(k, null).split(";");
                            // Code 12 is used to match a JSON fragment of status, license name and
                            // plan name inside the stored value. Services are ORed.
                            attrSelCriteria = DBUtil.orCriteria(attrSelCriteria, new Criteria(Column.getColumn(filterTable, filterCol), "\"CapabilityStatus\":\"" + filter.optString("COMPONENT_CHOICE", null) + "\",\"LicenseName\":\"" + licenseName[1] + "\",\"ServicePlanName\":\"" + licenseName[0] + "\"", 12));
                        }
                    }
                } else {
                    int filCriteria = filter.optInt("FILTER_CRITERIA", 0);

                    Object filVal = filter.opt("FILTER_VALUE") == JSONObject.NULL ? null : (Object) filter.opt("FILTER_VALUE");

                    if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
                        JSONObject dateObject = new JSONObject(filter.optString("FILTER_VALUE", "{}"));

                        boolean isESCriteria = ProductHandler.isESEnabled && isESReport(reportId);

                        // ES-backed reports on GMT-typed columns treat the range as UTC already.
                        if(isESCriteria && (filterColType == ColumnDataType.GMT_DATE.getColumnDataType() || filterColType == ColumnDataType.GMT_DATETIME_UTC_STRING.getColumnDataType() || filterColType == ColumnDataType.GMT_DATE_FUTURE.getColumnDataType())) {
                            dateObject.put("IS_UTC", true);
                        }

                        // A missing START_DATE defaults to 2592000000 ms, that is 30 days, before
                        // now; a missing END_DATE defaults to now. Values not marked UTC are
                        // converted with TimeZoneHandler.
                        Date startDate = dateObject.optBoolean("IS_UTC") ? new Date(dateObject.optLong("START_DATE", System.currentTimeMillis() - 2592000000L)) : TimeZoneHandler.getUTCDate(dateObject.optLong("START_DATE", System.currentTimeMillis() - 2592000000L));

                        Date endDate = dateObject.optBoolean("IS_UTC") ? new Date((dateObject.optLong("END_DATE", System.currentTimeMillis()))) : TimeZoneHandler.getUTCDate(dateObject.optLong("END_DATE", System.currentTimeMillis()));

                        filVal = new Date[] {startDate, endDate};
                        // Code 14 is used with the two-date range.
                        filCriteria = 14;
                    }

                    if (filVal == null) {
                        filCriteria = 0;
                    }

                    boolean ishiddenFilter = filter.optString("COMPONENT_TYPE").contains("HIDDEN_FILTER");
                    Boolean isAnd = filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0 && !ishiddenFilter;

                    Column filCol = null;

                    if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
                        int rawOffset = tz.getRawOffset();

                        int srawOffset = tt.getRawOffset();

                        // Shift the stored value by the offset between the display time zone and the server time zone
                        rawOffset = (filterColType == ColumnDataType.GMT_DATE.getColumnDataType() || filterColType == ColumnDataType.GMT_DATETIME_UTC_STRING.getColumnDataType() || filterColType == ColumnDataType.GMT_DATE_FUTURE.getColumnDataType()) ? -srawOffset : (rawOffset - srawOffset);

                        // Raw offsets ignore daylight saving.
                        int hour = rawOffset / (60 * 60 * 1000);
                        int minute = (rawOffset / (60 * 1000)) % 60;

                        minute = minute + hour * 60;

                        // The DATEADD on the column shifts stored values before comparison rather
                        // than changing the bounds.
                        filCol = Column.createFunction("DATEADD", new Object[]{Column.getColumn(filterTable, filterCol), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});

                        filCol.setDataType("TIMESTAMP");
                    } else {
                        filCol = Column.getColumn(filterTable, filterCol);
                    }

                    filterCrit = DBUtil.combineCriteria(isAnd ? " AND " : " OR ", filterCrit, new Criteria(filCol, filVal, filCriteria, false));
                }
            }
        }

        return DBUtil.andCriteria(filterCrit, attrSelCriteria);
    }

}
