package com.calvodex.o365.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.MoreObjects;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.util.CommonUtil;
import com.calvodex.o365.server.util.UserAgentUtil;
import java.sql.Time;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class unites all action handler for O365Reports
 */
public class ReportsActionHandler extends Thread
{
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * This method is used to fetch business hours criteria
     *<pre>
     *
     *@param queryCriteria Criteria to extend
     *@param requestDetails Request details
     *@param columns Column details
     *@param isElasticsearch Whether the criteria is built for Elasticsearch
     *@return Returns criteria which is applied to the query
     *</pre>
     */
    public static Criteria getBusinessHoursCriteria(Criteria queryCriteria, JSONObject requestDetails, DataObject columns, boolean isElasticsearch)
    {
        try
        {
            String colId = (String) requestDetails.get("FILTER_COLUMN_ID");
            if(isElasticsearch)
            {
                String filtTable = null;
                String filtCol = null;
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
                Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                while (iterator.hasNext())
                {
                    Row filR = (Row) iterator.next();
                    filtTable = (String) filR.get("RESULT_TABLE_NAME");
                    filtCol = (String) filR.get("RESULT_COLUMN_NAME");
                }
                queryCriteria = QueryUtil.getBusinessHoursCriteria(requestDetails.getBoolean("IS_BUSINESS_HOURS"), new DBColumn(filtTable, filtCol), requestDetails.getLong("USER_ID"), true);
            }
            else
            {
                JSONObject businessHours;
                TimeZone tz;
                if(requestDetails.has("BUSINESS_HOURS"))
                {
                    businessHours = new JSONObject(requestDetails.get("BUSINESS_HOURS").toString());
                    tz = TimeZone.getTimeZone(businessHours.optString("TIME_ZONE", null));
                }
                else
                {
                    Long userId = requestDetails.getLong("USER_ID");
                    businessHours = BusinessHoursHandler.getBusinessHours(userId);
                    tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
                }
                JSONArray daysArray = businessHours.getJSONArray("DAYS");
                String[] days = new String[daysArray.length()];
                for (int i = 0; i < daysArray.length(); i++)
                {
                    // A zero entry leaves its slot null. Other entries are 1-based indexes into
                    // TimeZoneHandler.days.
                    if (daysArray.getInt(i) != 0)
                    {
                        days[i] = TimeZoneHandler.days[daysArray.getInt(i) - 1];
                    }
                }

                String filtTable = null;
                String filtCol = null;
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
                Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                while (iterator.hasNext())
                {
                    Row filR = (Row) iterator.next();
                    filtTable = (String) filR.get("RESULT_TABLE_NAME");
                    filtCol = (String) filR.get("RESULT_COLUMN_NAME");
                }

                // The shift is the difference between the business-hours zone and the server
                // default zone, using raw offsets only, so daylight saving time is ignored.
                TimeZone tt = TimeZone.getDefault();
                int rawOffset = tz.getRawOffset();
                int srawOffset = tt.getRawOffset();
                rawOffset = rawOffset - srawOffset;
                int hour = rawOffset / (60 * 60 * 1000);
                // The added minutes are hour*60 plus the minute remainder. For a +5:30 difference
                // this gives 330. For -5:30 it gives -300, because the remainder is taken as an
                // absolute value and added rather than subtracted.
                int minute = ((Math.abs(rawOffset / (60 * 1000)) % 60) + (hour * 60));

                Function time = Column.createFunction("DATEADD", new Object[]{Column.getColumn(filtTable, filtCol), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});
                time.setDataType("TIMESTAMP");
                Function nameOfDay = Column.createFunction("NAME_OF_DAY", new Object[]{time});
                Function trimedName = Column.createFunction("TRIM", new Object[]{nameOfDay});
                trimedName.setDataType("NCHAR");

                Time[] times = new Time[2];
                times[0] = new Time(businessHours.getInt("FROM_TIME"), 0, 0);
                int toTime = businessHours.getInt("TO_TIME");
                // A closing hour of 24 has no Time value, so 23:59:59 is used to cover the end of
                // the day.
                if (toTime == 24)
                {
                    times[1] = new Time(23, 59, 59);
                }
                else
                {
                    times[1] = new Time(toTime, 0, 0);
                }
                Function castTime = Column.createFunction("CAST", new Object[]{time, new Function.ReservedParameter("TIME")});
                castTime.setDataType("TIME");
                // Business hours need both the weekday and the time range to match; non-business
                // hours accept a row that fails either test (9 and 15 are the negated forms).
                if(requestDetails.getBoolean("IS_BUSINESS_HOURS"))
                {
                    queryCriteria = DBUtil.andCriteria(queryCriteria, new Criteria(trimedName, days, 8, false), new Criteria(castTime, times, 14, false));
                }
                else
                {
                    Criteria dateCrit = new Criteria(trimedName, days, 9, false);
                    dateCrit = dateCrit.or(new Criteria(castTime, times, 15, false));
                    queryCriteria = DBUtil.andCriteria(queryCriteria, dateCrit);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.FINE, "busiess criteria::" + queryCriteria + "\n Exception in busiess hours criteria :" + e.getMessage());
        }
        return queryCriteria;
    }

    /**
     * This method is used to fetch the criteria matching members of the given Groups
     *<pre>
     *
     *@param arrayList Group ids
     *@param queryConst Query Constant
     *@param accountId Current Account Id
     *@return Returns criteria which is applied to the query
     *</pre>
     */
    private static Criteria getMemberOfCriteria(ArrayList arrayList, int queryConst, Long accountId)
    {
        Criteria criteria = null;
        try
        {
            Criteria groupMembersCrit = new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), arrayList.toArray(), 8,false);

            // The group membership is tied to the latest GROUP_MEMBERS generation run by the
            // default admin. Versioned generations filter on GENERATION_ID directly; older ones go
            // through the HASH_IDs stored in the object report result.
            Row reportGenRow = getReportGenRow(ReportHandler.getReportId("GROUP_MEMBERS"), RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
            if (reportGenRow != null)
            {
                Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                if (reportGenRow.get("REPORT_GENERATION_VERSION") != null && reportGenId != null)
                {
                    groupMembersCrit = groupMembersCrit.and(Column.getColumn("O365GroupMembers", "GENERATION_ID"), reportGenId, 4);
                }
                else if (reportGenId != null)
                {
                    SelectQuery objResultQuery = new SelectQueryImpl(Table.getTable("O365ObjectReportResult"));
                    objResultQuery.addSelectColumn(Column.getColumn("O365ObjectReportResult", "HASH_ID"));
                    objResultQuery.setCriteria(new Criteria(new Column("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0));
                    DerivedColumn dcObjectReportResult = new DerivedColumn("HASH_ID", objResultQuery);
                    groupMembersCrit = groupMembersCrit.and(Column.getColumn("O365GroupMembers", "HASH_ID"), dcObjectReportResult, 8, false);
                }
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
            query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
            // Deleted memberships are excluded. Users are then matched by OBJECT_ID against this
            // subquery with the caller's operator.
            groupMembersCrit = DBUtil.andCriteria(groupMembersCrit, new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, 0));
            query.setCriteria(groupMembersCrit);
            DerivedColumn dc = new DerivedColumn("OBJECT_ID", query);

            criteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), dc, queryConst, false);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return criteria;
    }

    private static Criteria getInCriteria(String tableName , String columnName , ArrayList arrayList , int queryConst) throws JSONException
    {
        return new Criteria(Column.getColumn(tableName, columnName), arrayList.toArray(), queryConst, false); 
    }

    /**
     * This method is used to fetch the filter criteria for the given reportId along with filter details and column details table
     *<pre>
     *
     *@param reportId
     *@param filterArray Filter details
     *@param columns Column details
     *@return Filter criteria
     *</pre>
     */
    public static Criteria getFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns) throws JSONException, DataAccessException, ParseException
    {
        return getFilterCriteria(reportId, null, filterArray, columns);
    }

    /**
     * This method is used to fetch the filter criteria for the given reportId along with filter details and column details table
     *<pre>
     *
     *@param reportId
     *@param userId Current User Id
     *@param filterArray Filter details
     *@param columns Column details
     *@return Filter criteria
     *</pre>
     */
    public static Criteria getFilterCriteria(Long reportId, Long userId, JSONArray filterArray, DataObject columns) throws JSONException, DataAccessException, ParseException
    {
        return getFilterCriteria(reportId, userId, null, filterArray, columns);
    }

    /**
     * This method is used to fetch the filter criteria for the given reportId along with filter details and column details table
     *<pre>
     *
     *@param reportId
     *@param userId Current User Id
     *@param accountId Current Account Id
     *@param filterArray Filter details
     *@param columns Column details
     *@return Filter criteria
     *</pre>
     */
    public static Criteria getFilterCriteria(Long reportId, Long userId, Long accountId, JSONArray filterArray, DataObject columns) throws JSONException, DataAccessException, ParseException
    {
        // Elasticsearch criteria are built only when the product has it enabled and this report
        // supports it.
        boolean isESCriteria = ProductHandler.isESEnabled && isESReport(reportId);
        Criteria filterCrit = null;
        for (int i = 0; i < filterArray.length(); i++)
        {
            Criteria reverseFilter = null;
            boolean applyNegate = false;
            JSONObject filter = filterArray.optJSONObject(i);
            if (filter != null)
            {
                // FILTER_COLUMN_ID wins over COLUMN_ID, and the latter is copied into
                // FILTER_COLUMN_ID so later readers of the filter find it. With neither, the
                // table, column and type come from the filter itself and dataType stays 2000.
                Long colId = null;
                if (filter.has("FILTER_COLUMN_ID"))
                {
                    colId = filter.getLong("FILTER_COLUMN_ID");
                }
                else if (filter.has("COLUMN_ID"))
                {
                    colId = filter.getLong("COLUMN_ID");
                    filter.put("FILTER_COLUMN_ID", colId);
                }
                String filterTable = null;
                String filterCol = null;
                Long dataType = 2000L;
                JSONObject extendedProperties = null;
                if (colId != null)
                {
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
                    Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                    // If several rows share the column id, the last row read supplies the table,
                    // column, type and properties.
                    while (iterator.hasNext())
                    {
                        Row filR = (Row) iterator.next();
                        filterTable = (String) filR.get("RESULT_TABLE_NAME");
                        filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                        dataType = (Long) filR.get("COLUMN_DATA_TYPE");
                        extendedProperties = filR.get("EXTENDED_PROPERTIES") != null? new JSONObject((String) filR.get("EXTENDED_PROPERTIES")) : null;
                    }
                }
                else
                {
                    filterTable = filter.optString("TABLE_NAME", null);
                    filterCol = filter.optString("COLUMN_NAME", null);
                    if (filter.has("COLUMN_TYPE"))
                    {
                        dataType = filter.getLong("COLUMN_TYPE");
                    }
                }
                ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataType);
                // Filters that carry only QUERY_CONSTANT have it copied to FILTER_CRITERIA,
                // because every later branch reads FILTER_CRITERIA.
                if (!filter.has("FILTER_CRITERIA"))
                {
                    filter.put("FILTER_CRITERIA", filter.getLong("QUERY_CONSTANT"));
                }
                // A date column takes the date path only for FILTER_DATE, DATE_TIME, or a
                // START_DATE/END_DATE pair where START_DATE is a string of digits only; other date
                // filters fall through to the generic handling.
                if (ColumnDataType.getColumnDataType(dataType).isDateColumn() && (filter.has("FILTER_DATE") || filter.has("DATE_TIME") || (filter.has("START_DATE") && filter.has("END_DATE") && ((filter.get("START_DATE") instanceof String) && Pattern.compile("^[0-9]*$").matcher(filter.getString("START_DATE")).matches()))))
                {
                    JSONObject dateArray = filter.has("FILTER_DATE") ? filter.getJSONObject("FILTER_DATE") : filter.has("DATE_TIME") ? filter.getJSONObject("DATE_TIME") : new JSONObject().put("START_DATE", filter.get("START_DATE")).put("END_DATE", filter.get("END_DATE"));
                    dateArray.put("CONSTANT", filter.get("FILTER_CRITERIA"));
                    // Relative periods in the date object are resolved in UTC before
                    // getDateCriteria builds the range.
                    CommonUtil.setRelativeTimePeriod(dateArray, TimeZone.getTimeZone("UTC"));
                    reverseFilter = getDateCriteria(columns, dateArray, colId, userId, isESCriteria);
                }
                else if (columnDataType.isDaysPseudoColumn())
                {
                    reverseFilter = getDaysPseudoColumnCrit(filterTable, filterCol, filter.getInt("FILTER_CRITERIA"), filter.get("FILTER_VALUE"), columnDataType, userId);
                }
                else if((ColumnDataType.getColumnDataType(filter.optInt("COLUMN_TYPE"))).isSelectObjectColumn() && (filter.getInt("FILTER_CRITERIA") == 8 || filter.getInt("FILTER_CRITERIA") == 9))
                {
                    if (!(filter.get("FILTER_VALUE") instanceof JSONArray))
                    {
                        filter.put("FILTER_VALUE", JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString()));
                    }
                    JSONArray filterVal = filter.getJSONArray("FILTER_VALUE");
                    ArrayList arrayList = new ArrayList();
                    for (int index = 0; index < filterVal.length(); index++)
                    {
                        arrayList.add(filterVal.getJSONObject(index).optString("PK", null));
                    }
                    switch(ColumnDataType.getColumnDataType(filter.optInt("COLUMN_TYPE")))
                    {
                        case MNG_LIC_GROUPS_IN_QUERY :
                            reverseFilter = getMemberOfCriteria(arrayList, filter.getInt("FILTER_CRITERIA"), accountId);
                            break;
                        case MNG_LIC_UPN_IN_QUERY :
                            reverseFilter = getInCriteria("O365Users" , "OBJECT_ID" , arrayList , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case DOMAIN_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "O365_DOMAIN_ID" , arrayList , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case GROUP_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "GROUP_ID" , arrayList , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case CONTACT_IN_QUERY :
                        case TEAM_IN_QUERY :
                        case DEVICE_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "OBJECT_ID" , arrayList , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case PUBLIC_FOLDER_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "ENTRY_ID" , arrayList , filter.getInt("FILTER_CRITERIA"));
                            break;
                        case SHAREPOINT_SITE_IN_QUERY :
                            reverseFilter = getInCriteria(filterTable , "WEB_URL" , arrayList , filter.getInt("FILTER_CRITERIA"));
                            break;
                    }
                }
                else if ((filter.getInt("COLUMN_TYPE") >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && filter.getInt("COLUMN_TYPE") <= ColumnDataType.LICENSE_DETAILS_2.getColumnDataType()
                        && filter.get("FILTER_VALUE") != null && (filter.get("FILTER_VALUE") instanceof JSONArray || JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString()) != null))
                {
                    if (!(filter.get("FILTER_VALUE") instanceof JSONArray))
                    {
                        filter.put("FILTER_VALUE", JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString()));
                    }
                    reverseFilter = getLicenseCriteria(filter, filterTable, filterCol);
                }
                else if (columnDataType.equals(ColumnDataType.CLIENT) && filter.has("FILTER_VALUE"))
                {
                    reverseFilter = UserAgentUtil.getUserAgentMappedValueCriteria(Column.getColumn(filterTable, filterCol), reverseFilter, (filter.get("FILTER_VALUE").toString()), filter.getInt("FILTER_CRITERIA"), isESCriteria);
                }
                else
                {
                    Object filterValue;
                    if (filter.has("FILTER_VALUE"))
                    {
                        filterValue = filter.get("FILTER_VALUE").toString().equalsIgnoreCase("null") ? null : filter.get("FILTER_VALUE");
                    }
                    else
                    {
                        filterValue = "";
                    }
                    int originalCriteriaType = filter.getInt("FILTER_CRITERIA");
                    Boolean includeNullValues = true;

                    // Criteria 16 and 17 are turned into an equality (0) or inequality (1) against
                    // the placeholder stored for an empty value: "[]" for JSONArray columns, "-"
                    // for other data types strictly between 2000 and 3000, null for the rest, and
                    // "none" for the two MFA method types whatever their range.
                    if (originalCriteriaType == 16)
                    {
                        originalCriteriaType = 0;
                        if (dataType > 2000 && dataType < 3000)
                        {
                            if (ColumnDataType.JSONArray == columnDataType)
                            {
                                filterValue = "[]";
                            }
                            else
                            {
                                filterValue = "-";
                            }
                        }
                        else
                        {
                            filterValue = null;
                        }
                        if (dataType == ColumnDataType.DEFAULT_MFA_METHOD.getColumnDataType() || dataType == ColumnDataType.USER_PREFERRED_METHOD.getColumnDataType())
                        {
                            filterValue = "none";
                        }
                    }
                    else if (originalCriteriaType == 17)
                    {
                        // A 17 filter is rewritten to criteria 1 with a placeholder value, and
                        // nulls are left out so the rows without a value stay excluded; 16 keeps
                        // includeNullValues true but becomes criteria 0, so it never reaches the
                        // null OR below.
                        includeNullValues = false;
                        originalCriteriaType = 1;
                        if (dataType > 2000 && dataType < 3000)
                        {
                            if (ColumnDataType.JSONArray == columnDataType)
                            {
                                filterValue = "[]";
                            }
                            else
                            {
                                filterValue = "-";
                            }
                        }
                        else
                        {
                            filterValue = null;
                        }
                        if (dataType == ColumnDataType.DEFAULT_MFA_METHOD.getColumnDataType() || dataType == ColumnDataType.USER_PREFERRED_METHOD.getColumnDataType())
                        {
                            filterValue = "none";
                        }
                    }
                    else if (originalCriteriaType == 19)
                    {
                        originalCriteriaType = 10;
                        applyNegate = true;
                    }
                    else if (filterValue != null && (originalCriteriaType == 8 || originalCriteriaType == 9))
                    {
                        // Brackets and quotes are stripped so a JSON list like ["a","b"] becomes
                        // a,b, which is split on commas further down.
                        filterValue = filterValue.toString().replace("[", "").replace("]", "").replace("\"", "");
                    }
                    else if ((filterValue == null || StringUtils.isEmpty(filterValue.toString())) && (dataType < 2000 || dataType >= 3000))
                    {
                        filterValue = null;
                    }

                    // Negated criteria types are evaluated through their positive form and negated afterwards
                    int modifiedCriteriaType = originalCriteriaType;
                    switch (originalCriteriaType)
                    {
                        case 1:
                            modifiedCriteriaType = 0;
                            break;
                        case 3:
                            modifiedCriteriaType = 2;
                            break;
                        case 9:
                            modifiedCriteriaType = 8;
                            break;
                        case 13:
                            modifiedCriteriaType = 12;
                            break;
                        default:
                            break;
                    }
                    Criteria modifiedValuesCriteria = null;
                    Object[] filVal = DataHandler.getReverseCustomData(dataType, filterValue, extendedProperties, modifiedCriteriaType, HDTAuthHandler.getDefaultADSResourceBundle(), isESCriteria);
                    for (int j = 0; j < filVal.length; j++)
                    {
                        int tempCriteria = modifiedCriteriaType;
                        boolean isEmptyValue = filVal[j] == null || ("").equalsIgnoreCase(filVal[j] + "");
                        // An empty value cannot be used for a contains, like, range or comparison
                        // match, so those operators fall back to equality (0) for that value.
                        if ((modifiedCriteriaType == 2 || modifiedCriteriaType == 12 || modifiedCriteriaType == 10 || modifiedCriteriaType == 4 || modifiedCriteriaType == 5) && isEmptyValue)
                        {
                            tempCriteria = 0;
                        }
                        switch (tempCriteria)
                        {
                            case 2:
                                if (isESCriteria)
                                {
                                    filVal[j] = MoreObjects.firstNonNull(filVal[j], "");
                                    break;
                                }
                                // Outside Elasticsearch a 2 match needs wildcards on both sides,
                                // so "abc" becomes "*abc*"; Elasticsearch gets the bare value.
                                filVal[j] = "*" + MoreObjects.firstNonNull(filVal[j], "") + "*";
                                break;
                            case 8:
                                filVal[j] = MoreObjects.firstNonNull(filVal[j], "");
                                // A comma-separated string becomes an array for the IN match, so
                                // "a,b" yields two entries; a null becomes "" and then a
                                // one-element array.
                                filVal[j] = filVal[j].toString().split(",");
                                break;
                        }
                        Criteria crit = null;
                        // The first ACCOUNT_SKU type is matched with 12 only when the value is
                        // non-empty, while ACCOUNT_SKU_1 always uses 12; grouping keeps the empty
                        // check on the first type alone.
                        if ((!isEmptyValue && Long.valueOf(ColumnDataType.ACCOUNT_SKU.getColumnDataType()).equals(dataType)) || (Long.valueOf(ColumnDataType.ACCOUNT_SKU_1.getColumnDataType()).equals(dataType)))
                        {
                            crit = new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], 12, false);
                        }
                        else
                        {
                            crit = new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], tempCriteria, false);
                        }

                        // Elasticsearch columns with data types from 2300 up to 2399 also accept a
                        // MATCHES hit, ORed with the regular criteria.
                        if (isESCriteria && dataType >= 2300 && dataType < 2400)
                        {
                            crit = DBUtil.orCriteria(new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], Operator.MATCHES.getOperator(), false), crit);
                        }
                        modifiedValuesCriteria = DBUtil.orCriteria(modifiedValuesCriteria, crit);
                    }
                    if (modifiedValuesCriteria != null)
                    {
                        // Negated operators are built as the negation of the ORed positive
                        // matches, so "not in a,b" means neither a nor b matched.
                        switch (originalCriteriaType)
                        {
                            case 1:
                            case 3:
                            case 9:
                            case 13:
                                reverseFilter = modifiedValuesCriteria.negate();
                                // A negation does not match null cells, so unless the filter came
                                // from 17 the null rows are added back explicitly.
                                if (includeNullValues)
                                {
                                    reverseFilter = DBUtil.orCriteria(reverseFilter, new Criteria(Column.getColumn(filterTable, filterCol), null, 0));
                                }
                                break;
                            default:
                                reverseFilter = modifiedValuesCriteria;
                        }
                    }
                    // Criteria 19 is built as 10 and then negated, with no null rows added. If
                    // getReverseCustomData returns no values, modifiedValuesCriteria is still null
                    // at this point.
                    if (applyNegate)
                    {
                        reverseFilter = modifiedValuesCriteria.negate();
                    }
                }
                // The first usable filter always starts the chain; later ones are ANDed for
                // FILTER_CONDITION 0 and ORed for 1. Any other condition drops that filter, and a
                // null reverseFilter leaves the chain unchanged.
                if ((filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0) || filterCrit == null)
                {
                    filterCrit = DBUtil.andCriteria(filterCrit, reverseFilter);
                }
                else if (filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 1)
                {
                    filterCrit = DBUtil.orCriteria(filterCrit, reverseFilter);
                }
            }
        }
        return filterCrit;
    }
}
