/*
 * Shifts a schedule's hour, minute and weekday between a user's time zone and the server's default
 * zone. It also builds, from the Schedule, Calendar and Periodic rows, the details, export
 * columns, parameter maps and list text that the schedule pages use. toScheduleDetails copies the
 * row columns and then calls getScheduleTimeByTimeZone toward the user's zone, and
 * getCustomizedScheduleTime builds its label from that result. Every method is static, and the
 * logger is the class's only state.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's side of scheduling. The scheduler framework's own members (the Schedule tables,
 * populateScheduleTables, changeStatus, deleteScheduler, ADMIN_STATUS_*) are inherited, so this
 * one class serves under both names; the rest converts schedule times between a user's time zone
 * and the server's, and gives the schedule pages what they show.
 */
public class SchedulerUtil extends com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil {

    private static final Logger logger = Logger.getLogger("O365Logger");

    /**
     * Same conversion without a DataObject, so only the values already in scheduleProps are moved.
     */
    public static void getScheduleTimeByTimeZone(JSONObject scheduleProps, Long userId, boolean toUserTimeZone) throws Exception {
        getScheduleTimeByTimeZone(scheduleProps, userId, toUserTimeZone, null);
    }

    /**
     * Moves TIME_OF_DAY, MIN_OF_HOUR and DAY_OF_WEEK (1 = Sunday) of the schedule from the user's
     * time zone to the server's, or back when toUserTimeZone. With a DataObject, missing values
     * are first read from its Calendar row.
     */
    public static void getScheduleTimeByTimeZone(JSONObject scheduleProps, Long userId, boolean toUserTimeZone, DataObject dataObject) throws Exception {
        // Values already in scheduleProps win: the Calendar row only fills keys that are missing,
        // and its null columns are skipped.
        if (dataObject != null && dataObject.containsTable("Calendar")) {
            Row calendar = dataObject.getFirstRow("Calendar");
            for (String column : new String[]{"TIME_OF_DAY", "MIN_OF_HOUR", "DAY_OF_WEEK"}) {
                if (!scheduleProps.has(column) && calendar.get(column) != null) {
                    scheduleProps.put(column, calendar.get(column));
                }
            }
        }
        // Without an hour there is nothing to convert, so the props are left untouched even when
        // MIN_OF_HOUR or DAY_OF_WEEK are present.
        if (!scheduleProps.has("TIME_OF_DAY")) {
            return;
        }
        TimeZone userZone = TimeZoneHandler.getTimeZone(userId);
        TimeZone serverZone = TimeZone.getDefault();
        TimeZone from = toUserTimeZone ? serverZone : userZone;
        TimeZone to = toUserTimeZone ? userZone : serverZone;
        // The calendar starts at the current instant in the source zone. So the date, and with it
        // any daylight-saving offset, is today's, or that of the set weekday in the current week.
        Calendar time = Calendar.getInstance(from);
        time.set(Calendar.HOUR_OF_DAY, scheduleProps.getInt("TIME_OF_DAY"));
        time.set(Calendar.MINUTE, scheduleProps.optInt("MIN_OF_HOUR", 0));
        // A missing DAY_OF_WEEK, or a value of 0 or less, means the schedule has no weekday, and
        // the day is neither set nor written back.
        int dayOfWeek = scheduleProps.optInt("DAY_OF_WEEK", -1);
        if (dayOfWeek > 0) {
            time.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        }
        // Example: user zone UTC+05:30, server UTC, TIME_OF_DAY 9, MIN_OF_HOUR 0, DAY_OF_WEEK 2
        // (Monday). 09:00 Monday becomes 03:30 Monday, giving 3, 30, 2. A 02:00 Monday start would
        // become 20:30 on Sunday, with DAY_OF_WEEK 1.
        Calendar converted = Calendar.getInstance(to);
        converted.setTimeInMillis(time.getTimeInMillis());
        // MIN_OF_HOUR is written even when the input had none, starting from 0 and then shifted.
        scheduleProps.put("TIME_OF_DAY", (long) converted.get(Calendar.HOUR_OF_DAY));
        scheduleProps.put("MIN_OF_HOUR", (long) converted.get(Calendar.MINUTE));
        if (dayOfWeek > 0) {
            scheduleProps.put("DAY_OF_WEEK", converted.get(Calendar.DAY_OF_WEEK));
        }
    }

    /** The schedule's frequency and time, in the user's time zone, from its Calendar or Periodic row. */
    public static JSONObject toScheduleDetails(DataObject dObj, Long userId, Long startTime) throws Exception {
        JSONObject details = new JSONObject();
        // Calendar wins when both tables are present. With neither, details hold only START_DATE,
        // if given, and the conversion leaves them as they are because TIME_OF_DAY is absent.
        if (dObj.containsTable("Calendar")) {
            Row calendar = dObj.getFirstRow("Calendar");
            for (String column : calendar.getColumns()) {
                if (calendar.get(column) != null) {
                    details.put(column, calendar.get(column));
                }
            }
            // SCHEDULE_FREQUENCY is the raw REPEAT_FREQUENCY value; getCustomizedScheduleTime
            // lowercases it into a resource key.
            details.put("SCHEDULE_FREQUENCY", calendar.get("REPEAT_FREQUENCY"));
            // minute-based calendars hold minutes since midnight in TIME_OF_DAY
            if ("Minutes".equalsIgnoreCase((String) calendar.get("UNIT_OF_TIME"))) {
                // Example: a stored TIME_OF_DAY of 570 becomes TIME_OF_DAY 9 and MIN_OF_HOUR 30,
                // and the zone conversion below then shifts both.
                long minutes = ((Number) calendar.get("TIME_OF_DAY")).longValue();
                details.put("TIME_OF_DAY", minutes / 60);
                details.put("MIN_OF_HOUR", minutes % 60);
            }
        } else if (dObj.containsTable("Periodic")) {
            Row periodic = dObj.getFirstRow("Periodic");
            for (String column : periodic.getColumns()) {
                details.put(column, periodic.get(column));
            }
            details.put("SCHEDULE_FREQUENCY", "Periodic");
        }
        if (startTime != null && startTime > 0) {
            // START_DATE is kept as given; the conversion moves only hour, minute and weekday.
            details.put("START_DATE", startTime);
        }
        // The true flag shifts the copied server-zone time into the user's zone.
        getScheduleTimeByTimeZone(details, userId, true);
        return details;
    }

    public static JSONObject toScheduleDetails(Long scheduleId, Long userId) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("Schedule");
        tables.add("Calendar");
        tables.add("Periodic");
        // Calendar and Periodic are optional tables, so a schedule with rows in only one of them
        // still loads.
        List<String> optionals = new ArrayList<>(tables.subList(1, 3));
        DataObject dObj = DataAccess.get(tables, optionals, new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        return toScheduleDetails(dObj, userId, null);
    }

    /** The columns a scheduled report, audit profile or monitor can be exported with. */
    public static JSONArray getColumnDetails(Long userId, ScheduleConstants.Module module, Long id) throws Exception {
        // AUDIT and ALERT share the report-profile path, and any other module is read as a monitor
        // report profile.
        switch (module) {
            case REPORT:
                return ReportsActionHandler.getColumnParams(id, userId);
            case AUDIT:
            case ALERT: {
                DataObject profile = DataAccess.get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), id, QueryConstants.EQUAL));
                // A missing profile passes a null name on to getFilterableColumns instead of
                // failing here.
                String name = profile.isEmpty() ? null : (String) profile.getFirstValue("O365ReportProfiles", "REPORT_PROFILE_NAME");
                return ProfileHandler.getFilterableColumns(id, name, HDTAuthHandler.getDefaultADSResourceBundle(userId));
            }
            default: {
                DataObject monitor = DataAccess.get("O365MonitorReportProfiles", new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), id, QueryConstants.EQUAL));
                JSONObject props = new JSONObject();
                props.put("PROFILE_ID", monitor.getFirstValue("O365MonitorReportProfiles", "MONITOR_PROFILE_ID"));
                props.put("REPORT_PROFILE_ID", id);
                MonitorHandler.getProfileColumnDetails(props, HDTAuthHandler.getDefaultADSResourceBundle(userId));
                // Null when getProfileColumnDetails added no COLUMN_DETAILS array.
                return props.optJSONArray("COLUMN_DETAILS");
            }
        }
    }

    public static void setReportUIComponents(Long userId, Long reportId, JSONObject reportDetails) {
        // Changes reportDetails in place, adding the report's UI components in the user's
        // language.
        reportDetails.put("UI_COMPONENTS", ReportConfiguration.getUIComponents(reportId, true, HDTAuthHandler.getDefaultADSResourceBundle(userId)));
        reportDetails.put("SHOW_BY_DEFAULT", true);
    }

    /** PARAM_NAME -> PARAM_VALUE of a schedule's parameter rows, JSON values parsed. */
    public static JSONObject getScheduleInputParams(DataObject paramValueObj, String paramTable) throws Exception {
        JSONObject params = new JSONObject();
        for (Iterator it = paramValueObj.getRows(paramTable); it.hasNext(); ) {
            Row row = (Row) it.next();
            String value = (String) row.get("PARAM_VALUE");
            Object parsed = value;
            // Only values that begin with { or [ are parsed; others, numbers included, stay
            // strings. For example, "[1,2]" becomes a JSONArray and "42" stays text. A value that
            // begins with a brace but is not valid JSON makes the whole call throw.
            if (value != null && (value.startsWith("{") || value.startsWith("["))) {
                parsed = value.startsWith("{") ? new JSONObject(value) : new JSONArray(value);
            }
            params.put((String) row.get("PARAM_NAME"), parsed);
        }
        return params;
    }

    /** "<frequency>, <start date> <time>" for the schedule list. */
    public static String getCustomizedScheduleTime(Long scheduleId, Long startTime, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat, ADSResourceBundle rb) throws Exception {
        // Only SCHEDULE_FREQUENCY is taken from the details; the date and time shown come from
        // startTime in the caller's formats.
        JSONObject details = toScheduleDetails(scheduleId, null);
        String frequency = details.optString("SCHEDULE_FREQUENCY", "");
        // Example: frequency "Daily" looks up o365.admin.schedule_reports.frequency.daily. An
        // empty frequency adds no text, so the result may start with the date.
        String text = frequency.isEmpty() ? "" : rb.getString("o365.admin.schedule_reports.frequency." + frequency.toLowerCase());
        if (startTime != null && startTime > 0) {
            Date start = new Date(startTime);
            // The comma is added only when frequency text comes before the date.
            text += (text.isEmpty() ? "" : ", ") + dateFormat.format(start) + " " + timeFormat.format(start);
        }
        return text;
    }

    /** Enables or disables the report schedules of the given accounts. */
    public static void enableDisableSchedule(Object[] accountIds, boolean enable) throws Exception {
        // Returns early when there are no accounts, and again below when they have no schedules,
        // so the update never runs with an empty id list.
        if (accountIds.length == 0) {
            return;
        }
        DataObject schedules = DataAccess.get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), accountIds, QueryConstants.IN));
        List<Object> scheduleIds = new ArrayList<>();
        for (Iterator it = schedules.getRows("O365ScheduleReports"); it.hasNext(); ) {
            scheduleIds.add(((Row) it.next()).get("SCHEDULE_ID"));
        }
        if (scheduleIds.isEmpty()) {
            return;
        }
        // One update sets the status of every matched schedule of all the given accounts.
        UpdateQuery update = new UpdateQueryImpl("Scheduled_Task");
        update.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleIds.toArray(), QueryConstants.IN));
        update.setUpdateColumn("ADMIN_STATUS", enable ? ADMIN_STATUS_ENABLE : ADMIN_STATUS_DISABLE);
        DataAccess.update(update);
    }

    /** Sleeps, returning early (with the thread's interrupt flag set again) when interrupted. */
    public static void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.log(Level.INFO, "Sleep interrupted", e);
            // Thread.sleep clears the interrupt flag when it throws, so setting it again lets
            // callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
