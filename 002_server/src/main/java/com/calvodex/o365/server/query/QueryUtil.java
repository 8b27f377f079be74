package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.rules.Operator;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes report queries and the criteria of the common UI components (time period, business hours).
 */
public class QueryUtil {

	/** A query over the database. */
	public static ReportQuery getReportQuery() {
		return getReportQuery(false);
	}

	/** A query over the search index when isES, else over the database. */
	public static ReportQuery getReportQuery(boolean isES) {
		return new ReportQuery(isES);
	}

	/**
	 * The criteria of the UI components, each on the column its COLUMN_ID maps to:
	 * DB_TIME_PERIOD (START_TIME to END_TIME, when given) and COMP_BUSINESS_HOURS
	 * (IS_BUSINESS_HOURS). Other components add nothing here.
	 */
	public static Criteria getComponentsCriteria(JSONArray components, Map<Long, DBColumn> columnIdMap, Long userId) throws Exception {
		Criteria criteria = null;
		for (int i = 0; i < components.length(); i++) {
			JSONObject component = components.getJSONObject(i);
			DBColumn column = columnIdMap.get(component.optLong("COLUMN_ID", -1L));
			if (column == null) {
				continue;
			}
			String name = component.optString("COMPONENT_NAME", component.optString("COMPONENT_TYPE", ""));
			if ("DB_TIME_PERIOD".equalsIgnoreCase(name) && component.has("START_TIME") && component.has("END_TIME")) {
				criteria = DBUtil.andCriteria(criteria, new Criteria(column.getSourceColumn(), new Date[]{new Date(component.getLong("START_TIME")), new Date(component.getLong("END_TIME"))}, Operator.BETWEEN.getOperator()));
			} else if ("COMP_BUSINESS_HOURS".equalsIgnoreCase(name)) {
				criteria = DBUtil.andCriteria(criteria, getBusinessHoursCriteria(component.optBoolean("IS_BUSINESS_HOURS", true), column, userId, false));
			}
		}
		return criteria;
	}

	/**
	 * The criteria of a date filter picked by the user (the picker's millis are the user's
	 * wall-clock time): the range for BETWEEN/EQUAL and NOT_BETWEEN/NOT_EQUAL, after its end for
	 * GREATER_THAN, before its start for LESS_THAN, from its start for GREATER_EQUAL and up to its
	 * end for LESS_EQUAL. GMT columns compare in UTC.
	 */
	public static Criteria getDateCriteria(Column column, long startDate, long endDate, Operator operator, boolean isGMTColumn, Long userId, boolean isES) {
		Date start = toColumnTime(startDate, isGMTColumn, userId, isES);
		Date end = toColumnTime(endDate, isGMTColumn, userId, isES);
		switch (operator == null ? Operator.BETWEEN : operator) {
		case GREATER_THAN:
		case LESS_EQUAL:
			return new Criteria(column, end, operator.getOperator());
		case LESS_THAN:
		case GREATER_EQUAL:
			return new Criteria(column, start, operator.getOperator());
		case NOT_EQUAL:
		case NOT_BETWEEN:
			return new Criteria(column, new Date[]{start, end}, Operator.NOT_BETWEEN.getOperator());
		default:
			return new Criteria(column, new Date[]{start, end}, Operator.BETWEEN.getOperator());
		}
	}

	private static Date toColumnTime(long millis, boolean isGMTColumn, Long userId, boolean isES) {
		long instant = TimeZoneHandler.getJVMTimeMillis(millis, userId);
		return isGMTColumn ? TimeZoneHandler.getUTCDate(instant, true) : isES ? TimeZoneHandler.getESTime(millis, userId) : new Date(instant);
	}

	/**
	 * The user's business hours (days and FROM_TIME to TO_TIME hours in their time zone) on the
	 * column, or the hours outside them. In the index the BH_DAY_OF_WEEK and BH_MINUTE_OF_DAY
	 * fields of the documents are compared; in the database the column's day name and time.
	 */
	public static Criteria getBusinessHoursCriteria(boolean isBusinessHours, DBColumn column, Long userId, boolean isES) throws Exception {
		JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
		if (businessHours == null) {
			return null;
		}
		JSONArray daysArray = businessHours.getJSONArray("DAYS");
		int from = businessHours.getInt("FROM_TIME");
		int to = businessHours.getInt("TO_TIME");
		Criteria dayCriteria;
		Criteria timeCriteria;
		if (isES) {
			List<Integer> days = new ArrayList<>();
			for (int i = 0; i < daysArray.length(); i++) {
				if (daysArray.getInt(i) != 0) {
					days.add(daysArray.getInt(i));
				}
			}
			dayCriteria = new Criteria(Column.getColumn(column.getTableAlias(), "BH_DAY_OF_WEEK"), days.toArray(), Operator.IN.getOperator());
			timeCriteria = new Criteria(Column.getColumn(column.getTableAlias(), "BH_MINUTE_OF_DAY"), new Integer[]{from * 60, to * 60 - 1}, Operator.BETWEEN.getOperator());
		} else {
			List<String> days = new ArrayList<>();
			for (int i = 0; i < daysArray.length(); i++) {
				if (daysArray.getInt(i) != 0) {
					days.add(TimeZoneHandler.days[daysArray.getInt(i) - 1]);
				}
			}
			// The column holds JVM time; it is moved into the user's zone by the offset difference now, daylight saving included.
			int minutes = TimeZoneHandler.getOffsetInMintes(TimeZoneHandler.getTimeZone(userId), TimeZone.getDefault());
			Function time = Column.createFunction("DATEADD", new Object[]{column.getSourceColumn(), new Function.ReservedParameter("" + minutes), new Function.ReservedParameter("minute")});
			time.setDataType("TIMESTAMP");
			Function dayName = Column.createFunction("TRIM", new Object[]{Column.createFunction("NAME_OF_DAY", new Object[]{time})});
			dayName.setDataType("NCHAR");
			Function castTime = Column.createFunction("CAST", new Object[]{time, new Function.ReservedParameter("TIME")});
			castTime.setDataType("TIME");
			dayCriteria = new Criteria(dayName, days.toArray(), Operator.IN.getOperator(), false);
			timeCriteria = new Criteria(castTime, new Time[]{Time.valueOf(String.format("%02d:00:00", from)), to == 24 ? Time.valueOf("23:59:59") : Time.valueOf(String.format("%02d:00:00", to))}, Operator.BETWEEN.getOperator(), false);
		}
		return isBusinessHours ? dayCriteria.and(timeCriteria) : dayCriteria.and(timeCriteria).negate();
	}
}
