package com.calvodex.o365.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.rules.Operator;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActionHandler extends Thread {

    /**
     * Builds a criteria for a column holding a date, expressing a filter given in whole days
     * relative to now. Returns null for any other column data type.
     */
    public static Criteria getDaysPseudoColumnCrit(String tableName, String columnName, int queryCondition, Object value, ColumnDataType columnDataType, Long userId) {
        Criteria criteria = null;

        if (columnDataType == ColumnDataType.DAYS_TO_EXPIRE || columnDataType == ColumnDataType.DAYS_TO_EXPIRE_FROM_MILLIS) {

            Operator operator = Operator.getOperator(queryCondition);
            Object filVal = null;
            if (operator == Operator.IS_EMPTY || operator == Operator.IS_NOT_EMPTY) {
                // compare against null: 0 = equal, 1 = not equal
                queryCondition = operator == Operator.IS_EMPTY ? 0 : 1;
            } else {
                // The value must parse as a long. Otherwise parseLong throws
                // NumberFormatException.
                Long filterValue = Long.parseLong(value.toString());
                if (operator == Operator.LESS_THAN || operator == Operator.GREATER_EQUAL) {
                    long startTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(filterValue);
                    filVal = columnDataType == ColumnDataType.DAYS_TO_EXPIRE ? TimeZoneHandler.getJVMTime(startTime, userId) : TimeZoneHandler.getJVMTimeMillis(startTime, userId);

                } else if (operator == Operator.LESS_EQUAL || operator == Operator.GREATER_THAN) {
                    // Inclusive day bounds become exclusive ones one day later. For example,
                    // LESS_EQUAL 3 becomes LESS_THAN now plus 4 days, so the whole third day is
                    // kept.
                    queryCondition = operator == Operator.LESS_EQUAL ? Operator.LESS_THAN.getOperator() : Operator.GREATER_EQUAL.getOperator();
                    long endtime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(filterValue + 1);
                    filVal = columnDataType == ColumnDataType.DAYS_TO_EXPIRE ? TimeZoneHandler.getJVMTime(endtime, userId) : TimeZoneHandler.getJVMTimeMillis(endtime, userId);
                } else if (operator == Operator.EQUAL || operator == Operator.NOT_EQUAL) {
                    queryCondition = Operator.EQUAL == operator ? Operator.BETWEEN.getOperator() : Operator.NOT_BETWEEN.getOperator();
                    long startTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(filterValue);
                    long endtime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(filterValue + 1);
                    filVal = columnDataType == ColumnDataType.DAYS_TO_EXPIRE ? new Date[] {TimeZoneHandler.getJVMTime(startTime, userId), TimeZoneHandler.getJVMTime(endtime, userId)} : new Long[] {TimeZoneHandler.getJVMTimeMillis(startTime, userId), TimeZoneHandler.getJVMTimeMillis(endtime, userId)};
                }
            }
            criteria = new Criteria(Column.getColumn(tableName, columnName), filVal, queryCondition);
            if (columnDataType == ColumnDataType.DAYS_TO_EXPIRE_FROM_MILLIS) {
                // Millisecond columns must also lie after now, so entries already past their
                // expiry never match any day filter.
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), System.currentTimeMillis(), Operator.GREATER_THAN.getOperator()));
            }
        } else if (columnDataType == ColumnDataType.DAYS_SINCE_FROM_DATE) {
            Operator operator = Operator.getOperator(queryCondition);
            Object filVal = null;
            if (operator == Operator.IS_EMPTY || operator == Operator.IS_NOT_EMPTY) {
                // compare against null: 0 = equal, 1 = not equal
                queryCondition = operator == Operator.IS_EMPTY ? 0 : 1;
            } else {
                Long filterValue = Long.parseLong(value.toString());
                if (operator == Operator.LESS_THAN || operator == Operator.GREATER_EQUAL) {
                    // The operators are inverted because more days since means an earlier date.
                    // For example, LESS_THAN 5 days becomes date GREATER_THAN now minus 5 days.
                    queryCondition = operator == Operator.LESS_THAN ? Operator.GREATER_THAN.getOperator() : Operator.LESS_EQUAL.getOperator();
                    long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(filterValue);
                    filVal = TimeZoneHandler.getJVMTime(startTime, userId);
                } else if (operator == Operator.LESS_EQUAL || operator == Operator.GREATER_THAN) {
                    // LESS_EQUAL n uses the cutoff now minus (n+1) days, so the whole n-th day is
                    // included.
                    queryCondition = operator == Operator.LESS_EQUAL ? Operator.GREATER_THAN.getOperator() : Operator.LESS_EQUAL.getOperator();
                    long endtime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(filterValue + 1);
                    filVal = TimeZoneHandler.getJVMTime(endtime, userId);
                } else if (operator == Operator.EQUAL || operator == Operator.NOT_EQUAL) {
                    queryCondition = operator == Operator.EQUAL ? Operator.BETWEEN.getOperator() : Operator.NOT_BETWEEN.getOperator();
                    long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(filterValue);
                    long endtime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(filterValue + 1);
                    // The older bound comes first because subtracting n+1 days gives the earlier
                    // instant. A range in the other order would match nothing.
                    filVal = new Date[] {TimeZoneHandler.getJVMTime(endtime, userId), TimeZoneHandler.getJVMTime(startTime, userId)};
                }
            }
            criteria = new Criteria(Column.getColumn(tableName, columnName), filVal, queryCondition);
        }
        return criteria;
    }

    public static Criteria getLicenseCriteria(JSONObject filter, String tableName, String columnName) {
        // FILTER_VALUE may arrive either as a JSON array or as its string form.
        JSONArray licenses = filter.get("FILTER_VALUE") instanceof JSONArray ? filter.getJSONArray("FILTER_VALUE") : JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString());
        String filterCriteria = filter.optString("QUERY_CONSTANT", filter.optString("FILTER_CRITERIA", null));
        Column licenseColumn = Column.getColumn(tableName, columnName);
        Criteria licenseCriteria = null;
        for (int index = 0; index < licenses.length(); index++) {
            // OBJECT_ID must hold at least two parts separated by ';'. Part 1 is matched before
            // part 0 in the stored text, and fewer parts throw ArrayIndexOutOfBoundsException.
            String[] licenseDetail = licenses.getJSONObject(index).optString("OBJECT_ID", null).split(";");
            // the license entry must be present (like) and not marked as disabled (not like)
            Criteria criteria = new Criteria(licenseColumn, "*" + licenseDetail[1] + "\":*\"" + licenseDetail[0] + "\":*}*", 2, false);
            criteria = criteria.and(new Criteria(licenseColumn, "*" + licenseDetail[1] + "\":*\"" + licenseDetail[0] + "\":\"Disabled\"*}*", 3, false));
            if (licenseCriteria == null) {
                licenseCriteria = criteria;
            } else if (!filterCriteria.equalsIgnoreCase("25") && !filterCriteria.equalsIgnoreCase("26")) {
                licenseCriteria = licenseCriteria.and(criteria);
            } else {
                licenseCriteria = licenseCriteria.or(criteria);
            }
        }
        // For 26 and 27 the combined match is negated, and rows whose column is null are added, so
        // they count as lacking the licenses.
        if ((filterCriteria.equalsIgnoreCase("26") || filterCriteria.equalsIgnoreCase("27")) && licenseCriteria != null) {
            licenseCriteria = licenseCriteria.negate();
            licenseCriteria = DBUtil.orCriteria(licenseCriteria, new Criteria(licenseColumn, null, 0));
        }
        return licenseCriteria;
    }

    public static Criteria getDateCriteria(DataObject columns, JSONObject dateObj, Long colId, boolean isElasticsearch) throws DataAccessException, JSONException, ParseException {
        // Uses the logged-in user's id for time zone conversion when a credential exists, and null
        // otherwise.
        if (AuthUtil.getUserCredential() != null) {
            return getDateCriteria(columns, dateObj, colId, AuthUtil.getUserCredential().getUserId(), isElasticsearch);
        }
        return getDateCriteria(columns, dateObj, colId, null, isElasticsearch);
    }

    public static Criteria getDateCriteria(DataObject columns, JSONObject dateObj, Long colId, Long userId, boolean isElasticSearch) throws DataAccessException, JSONException, ParseException {
        Criteria dateCrit = null;
        if (isElasticSearch) {
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
            Row filR = columns.getRow("O365ReportColumnDetails", cf);
            String searchTable = (String) filR.get("RESULT_TABLE_NAME");
            String searchCol = (String) filR.get("RESULT_COLUMN_NAME");
            Long dataType = (Long) filR.get("COLUMN_DATA_TYPE");
            Operator operator = Operator.BETWEEN;
            ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataType);
            if (dateObj.has("CONSTANT")) {
                operator = Operator.getOperator(Integer.parseInt(dateObj.get("CONSTANT").toString()));
            }
            Object filterValue;
            // Greater-than filters compare against END_DATE and less-than filters against
            // START_DATE, so the bounds of the chosen range are used.
            if (operator.equals(Operator.GREATER_THAN) || operator.equals(Operator.GREATER_EQUAL)) {
                // GMT-typed columns are compared as UTC dates, and all other columns in the user's
                // time zone.
                if (columnDataType == ColumnDataType.GMT_DATE || columnDataType == ColumnDataType.GMT_DATETIME_UTC_STRING || columnDataType == ColumnDataType.GMT_DATE_FUTURE) {
                    filterValue = TimeZoneHandler.getUTCDate(dateObj.getLong("END_DATE"), true);
                } else {
                    filterValue = TimeZoneHandler.getESTime(dateObj.getLong("END_DATE"), userId);
                }
            } else if (operator.equals(Operator.LESS_THAN) || operator.equals(Operator.LESS_EQUAL)) {
                if (columnDataType == ColumnDataType.GMT_DATE || columnDataType == ColumnDataType.GMT_DATETIME_UTC_STRING || columnDataType == ColumnDataType.GMT_DATE_FUTURE) {
                    filterValue = TimeZoneHandler.getUTCDate(dateObj.getLong("START_DATE"), true);
                } else {
                    filterValue = TimeZoneHandler.getESTime(dateObj.getLong("START_DATE"), userId);
                }
            } else {
                if (columnDataType == ColumnDataType.GMT_DATE || columnDataType == ColumnDataType.GMT_DATETIME_UTC_STRING || columnDataType == ColumnDataType.GMT_DATE_FUTURE) {
                    filterValue = new Date[] {TimeZoneHandler.getUTCDate(dateObj.getLong("START_DATE"), true), TimeZoneHandler.getUTCDate(dateObj.getLong("END_DATE"), true)};
                } else {
                    filterValue = new Date[] {TimeZoneHandler.getESTime(dateObj.getLong("START_DATE"), userId), TimeZoneHandler.getESTime(dateObj.getLong("END_DATE"), userId)};
                }
                // Any operator other than the four comparisons is treated as a range. Only
                // NOT_EQUAL and NOT_BETWEEN exclude it.
                operator = operator.equals(Operator.NOT_EQUAL) || operator.equals(Operator.NOT_BETWEEN) ? Operator.NOT_BETWEEN : Operator.BETWEEN;
            }
            return new Criteria(Column.getColumn(searchTable, searchCol), filterValue, operator.getOperator());
        } else {
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
            String searchTable = "";
            String searchCol = "";
            Long dataType = 2000L;
            // If several rows match, the last one wins. With no row, the empty table and column
            // names and type 2000 remain.
            Iterator it = columns.getRows("O365ReportColumnDetails", cf);
            while (it.hasNext()) {
                Row filR = (Row) it.next();
                searchTable = (String) filR.get("RESULT_TABLE_NAME");
                searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                dataType = (Long) filR.get("COLUMN_DATA_TYPE");
            }
            // 0 = equal, 1 = not equal, 14 = between, 15 = not between
            int constant = 14;
            if (dateObj.has("CONSTANT")) {
                constant = Integer.parseInt(dateObj.get("CONSTANT").toString());
            }
            TimeZone tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
            TimeZone tt = TimeZone.getDefault();
            int rawOffset = tz.getRawOffset();
            int srawOffset = tt.getRawOffset();
            // GMT columns only remove the server offset. Other columns shift from the server zone
            // to the user's zone.
            if (dataType.longValue() == ColumnDataType.GMT_DATE.getColumnDataType() || dataType.longValue() == ColumnDataType.GMT_DATETIME_UTC_STRING.getColumnDataType() || (dataType.longValue() == ColumnDataType.GMT_DATE_FUTURE.getColumnDataType())) {
                rawOffset = -srawOffset;
            } else {
                rawOffset = rawOffset - srawOffset;
            }
            // Converts the millisecond offset to whole minutes for DATEADD. For example, +5:30
            // gives 19800000 ms, hour 5, min 30, minute 330. Negative offsets keep their sign in
            // both parts.
            int hour = rawOffset / (60 * 60 * 1000);
            int min = rawOffset / (60 * 1000) % 60;
            int minute = min + (hour * 60);
            Function dateInTZ = Column.createFunction("DATEADD", new Object[] {Column.getColumn(searchTable, searchCol), new Function.ReservedParameter(minute + ""), new Function.ReservedParameter("minute")});//NO I18N
            dateInTZ.setDataType("TIMESTAMP");

            dateInTZ.setDataType("TIMESTAMP");
            Date startDate = TimeZoneHandler.getUTCDate(dateObj.getLong("START_DATE"));
            // Equal or not-equal with distinct START_DATE and END_DATE becomes between or
            // not-between over that span. Otherwise a single day is compared.
            if (dateObj.has("END_DATE") && (constant == 14 || constant == 15 || (constant == 0 || constant == 1) && !dateObj.get("START_DATE").equals(dateObj.get("END_DATE")))) {
                if (constant == 0) {
                    constant = 14;
                } else if (constant == 1) {
                    constant = 15;
                }
                Date endDate = TimeZoneHandler.getUTCDate(dateObj.getLong("END_DATE"));
                dateCrit = new Criteria(dateInTZ, new Date[] {startDate, endDate}, constant);
            } else {
                // A single day with a range constant falls back to equality on the date part.
                if (constant == 14 || constant == 15) {
                    constant = 0;
                }
                // Casting to DATE drops the time, so every moment of the chosen day matches
                // START_DATE.
                Function castAsDate = Column.createFunction("CAST", new Object[] {dateInTZ, new Function.ReservedParameter("DATE")});//NO I18N
                castAsDate.setDataType("DATE");
                dateCrit = new Criteria(castAsDate, startDate, constant);
            }

            return dateCrit;
        }
    }
}
