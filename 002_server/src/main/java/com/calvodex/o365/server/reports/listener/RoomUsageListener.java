/*
 * Builds a per-room usage report for one account's room mailboxes over a date range. run gets the
 * range from getDateTimeParams and groups the account's room calendar events by email address. It
 * runs that grouping either as a ReportQuery from QueryUtil or as a direct SQL SelectQuery. Each
 * group is matched against the room mailbox rows loaded once by getRoomMailboxDetails, and each
 * match becomes one JSON record passed to updateData. Rooms with no matching group then get
 * zero-valued records from updateRoomUsageTable or updateBookingCount. After that, run completes
 * the report, records any error, releases the session and removes the running report.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.Operator;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Relies on inherited state (reportProps, reportId, accountId, reportLogger, sessionInfo) that
 * init and the surrounding listener provide.
 */
public class RoomUsageListener extends AbstractListener{

	/**
	 * Two try levels keep a fixed order. A failure while querying is caught so completeReport and
	 * setErrorMessage still run. The outer finally releases the session, updates tracking and
	 * removes the running report even if init or completeReport throws.
	 */
	public void run() {

		// Stays empty unless the inner catch fills it, so a successful run passes null to
		// setErrorMessage.
		JSONObject error = new JSONObject();
		reportLogger.log(Level.INFO, "Using Room Usage Listener");
		try {

			// Must come before any read of reportProps, which getDateTimeParams and the criteria
			// below depend on.
			init(reportProps);

			// Declared outside the inner try so the finally block can close them; both stay null
			// on the ES path.
			DataSet resultData=null;
			Connection connection = null;
			
			try {
				JSONObject dateTime = getDateTimeParams();
				boolean isEsEnabled = ProductHandler.isESEnabled();
				QueryResult result = null;

				// Range length in milliseconds: a start of 1,000,000 and an end of 4,000,000 give
				// 3,000,000. The same value goes into every record as TotalDuration and is the
				// divisor of DurationPerCent.
				long totalDuration = dateTime.getLong("endDate")-dateTime.getLong("startDate");
				Date startDate = getFormattedDate(dateTime.getLong("startDate"));
				Date endDate = getFormattedDate(dateTime.optLong("endDate"));
				// Both branches select the same aliases (BOOKING_COUNT, USED_DURATION,
				// AVG_DURATION, TOTAL_ATTENDEES, AVG_ATTENDEES), so the record building after each
				// query is the same.
				if(isEsEnabled) {
					ReportQuery query = QueryUtil.getReportQuery(isEsEnabled);
					query.setBaseTable("o365calendarevents","HASH_ID");
					query.setCriteria(getCommonCriteria(startDate,endDate,reportProps.getLong("O365_ACCOUNT_ID")));

					// Grouping on EMAIL_ADDRESS yields one result row per room address, which the
					// loops below match to a mailbox row.
					DBColumn emailColumn = new DBColumn("o365calendarevents", "EMAIL_ADDRESS");
					emailColumn.setDataType(ColumnDataType.MAIL_ID);
					query.setGroupByColumn(emailColumn);

					// Counts the events in each address group, giving the number of bookings.
					DBColumn bookingCountColumn = new DBColumn("o365calendarevents", "EMAIL_ADDRESS", "BOOKING_COUNT");
					bookingCountColumn.setDataType(ColumnDataType.MAIL_ID);
					bookingCountColumn.setAggFunction(Operator.COUNT);
					query.addSelectColumn(bookingCountColumn);

					// The sum and average of DURATION and of ATTENDEES_COUNT per group feed the
					// usage and attendee fields.
					DBColumn usedDurationColumn = new DBColumn("o365calendarevents", "DURATION", "USED_DURATION");
					usedDurationColumn.setDataType(ColumnDataType.BIGINT);
					usedDurationColumn.setAggFunction(Operator.SUM);
					query.addSelectColumn(usedDurationColumn);

					DBColumn avgDurationColumn = new DBColumn("o365calendarevents", "DURATION", "AVG_DURATION");
					avgDurationColumn.setDataType(ColumnDataType.BIGINT);
					avgDurationColumn.setAggFunction(Operator.AVG);
					query.addSelectColumn(avgDurationColumn);

					DBColumn attendeesCountColumn = new DBColumn("o365calendarevents", "ATTENDEES_COUNT", "TOTAL_ATTENDEES");
					attendeesCountColumn.setDataType(ColumnDataType.BIGINT);
					attendeesCountColumn.setAggFunction(Operator.SUM);
					query.addSelectColumn(attendeesCountColumn);

					DBColumn averageAttendeesColumn = new DBColumn("o365calendarevents", "ATTENDEES_COUNT", "AVG_ATTENDEES");
					averageAttendeesColumn.setDataType(ColumnDataType.BIGINT);
					averageAttendeesColumn.setAggFunction(Operator.AVG);
					query.addSelectColumn(averageAttendeesColumn);
					result = query.execute();
					
					// Loaded once and searched in memory for each result row, rather than queried
					// once per row.
					DataObject mailboxDataObject = getRoomMailboxDetails();
					
					// The ROOM_BOOKING_USAGE report gets the full usage record; any other report
					// id gets only Count, ExchangeGuid and Guid.
					if(reportId.equals(ReportHandler.getReportId("ROOM_BOOKING_USAGE"))) {
						// Holds the addresses that matched a room row, so the zero-fill step after
						// the loop can skip them.
						List<String> collectedMailIDs = new ArrayList<>();
						while(result.next()) {
							JSONObject data = new JSONObject();
	
							// An event address with no room mailbox row gives r == null, and that
							// group is dropped.
							Row r = mailboxDataObject.getRow("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), result.getAsString("EMAIL_ADDRESS"), QueryConstants.EQUAL, false));
	
							if(r != null) {
								collectedMailIDs.add(result.getAsString("EMAIL_ADDRESS"));
								data.put("UserPrincipalName", r.get("MAILBOX_UPN"));
								data.put("ObjectId", r.get("OBJECT_ID"));
								// ExchangeGuid is filled from OBJECT_ID, the same value as
								// ObjectId.
								data.put("ExchangeGuid", r.get("OBJECT_ID"));
								data.put("PrimarySmtpAddress", r.get("MAILBOX_EMAIL"));
								data.put("DisplayName", r.get("MAILBOX_DISPLAY_NAME"));							
								data.put("Count", result.getAsLong("BOOKING_COUNT"));
								data.put("TotalDuration", totalDuration);							 
								data.put("totalAttendees", result.getAsDouble("TOTAL_ATTENDEES"));
								data.put("Duration", result.getAsDouble("USED_DURATION"));
								// Used duration times 10,000 over the range length: a
								// USED_DURATION of 5 with a totalDuration of 20 gives 2500.
								data.put("DurationPerCent", (result.getAsDouble("USED_DURATION")*10000)/totalDuration);
								data.put("avgDuration", result.getAsDouble("AVG_DURATION"));
								data.put("avgAttendees", result.getAsDouble("AVG_ATTENDEES"));
								updateData(data);
							}
	
						}
						// Must follow the loop, because it needs the complete list of matched
						// addresses to find the rooms with no events.
						updateRoomUsageTable(mailboxDataObject, totalDuration, collectedMailIDs);
					}
					else {
						List<String> collectedMailIDs = new ArrayList<>();
						while(result.next()) {
							JSONObject data = new JSONObject();
	
							Row r = mailboxDataObject.getRow("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), result.getAsString("EMAIL_ADDRESS"), QueryConstants.EQUAL, false));
	
							if(r != null) {
								collectedMailIDs.add(result.getAsString("EMAIL_ADDRESS"));
								data.put("Count", result.getAsLong("BOOKING_COUNT"));
								data.put("ExchangeGuid", r.get("OBJECT_ID"));
								data.put("Guid", r.get("GUID"));
								updateData(data);
							}
						}
	
						updateBookingCount(mailboxDataObject, collectedMailIDs);
					}

				}
				else {
					// Same aggregation written as a SelectQuery and run on a connection from
					// RelationalAPI; the finally block closes that connection and the DataSet.
					SelectQuery query = new SelectQueryImpl(Table.getTable("o365calendarevents"));
					query.addSelectColumn(Column.getColumn("o365calendarevents", "EMAIL_ADDRESS"));

					Column bookingCount = Column.getColumn("o365calendarevents", "EMAIL_ADDRESS").count();
					bookingCount.setColumnAlias("BOOKING_COUNT");
					query.addSelectColumn(bookingCount);

					Column usedDuration = Column.getColumn("o365calendarevents", "DURATION").summation();
					usedDuration.setColumnAlias("USED_DURATION");
					query.addSelectColumn(usedDuration);

					Column avgDuration = Column.getColumn("o365calendarevents", "DURATION").average();
					avgDuration.setColumnAlias("AVG_DURATION");
					query.addSelectColumn(avgDuration);

					Column totalAttendees = Column.getColumn("o365calendarevents", "ATTENDEES_COUNT").summation();
					totalAttendees.setColumnAlias("TOTAL_ATTENDEES");
					query.addSelectColumn(totalAttendees);

					Column avgAttendees = Column.getColumn("o365calendarevents", "ATTENDEES_COUNT").average();
					avgAttendees.setColumnAlias("AVG_ATTENDEES");
					query.addSelectColumn(avgAttendees);

					query.setCriteria(getCommonCriteria(startDate,endDate,reportProps.getLong("O365_ACCOUNT_ID"))); 

					query.addGroupByColumn(Column.getColumn("o365calendarevents", "EMAIL_ADDRESS"));

					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					resultData = relationalAPI.executeQuery(query, connection);
					
					// Same in-memory lookup table as the ES branch; the loops below mirror that
					// branch over the DataSet.
					DataObject mailboxDataObject = getRoomMailboxDetails();
										
					if(reportId.equals(ReportHandler.getReportId("ROOM_BOOKING_USAGE"))) {
						List<String> collectedMailIDs = new ArrayList<>();
						while(resultData.next()) {
							JSONObject data = new JSONObject();
	
							Row r = mailboxDataObject.getRow("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), resultData.getAsString("EMAIL_ADDRESS"), QueryConstants.EQUAL, false));
	
							if(r != null) {
								collectedMailIDs.add(resultData.getAsString("EMAIL_ADDRESS"));
								data.put("UserPrincipalName", r.get("MAILBOX_UPN"));
								data.put("ObjectId", r.get("OBJECT_ID"));
								data.put("ExchangeGuid", r.get("OBJECT_ID"));
								data.put("PrimarySmtpAddress", r.get("MAILBOX_EMAIL"));
								data.put("DisplayName", r.get("MAILBOX_DISPLAY_NAME"));							
								data.put("Count", resultData.getAsLong("BOOKING_COUNT"));
								data.put("TotalDuration", totalDuration);							 
								data.put("totalAttendees", resultData.getDouble("TOTAL_ATTENDEES"));
								data.put("Duration", resultData.getDouble("USED_DURATION"));
								// Same scaling as the ES branch: a USED_DURATION of 5 with a
								// totalDuration of 20 gives 2500.
								data.put("DurationPerCent", (resultData.getDouble("USED_DURATION")*10000)/totalDuration);
								data.put("avgDuration", resultData.getDouble("AVG_DURATION"));
								data.put("avgAttendees", resultData.getDouble("AVG_ATTENDEES"));
								updateData(data);
							}
	
						}
						updateRoomUsageTable(mailboxDataObject, totalDuration, collectedMailIDs);
					}
					else {
						List<String> collectedMailIDs = new ArrayList<>();
						while(resultData.next()) {
							JSONObject data = new JSONObject();
	
							Row r = mailboxDataObject.getRow("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), resultData.getAsString("EMAIL_ADDRESS"), QueryConstants.EQUAL, false));
	
							if(r != null) {
								collectedMailIDs.add(resultData.getAsString("EMAIL_ADDRESS"));
								data.put("Count", resultData.getAsLong("BOOKING_COUNT"));
								data.put("ExchangeGuid", r.get("OBJECT_ID"));
								data.put("Guid", r.get("GUID"));
								updateData(data);
							}
						}
	
						updateBookingCount(mailboxDataObject, collectedMailIDs);
					}

				}
			} catch (Exception e) {
				// Any failure in the date lookup, the query or the record writing ends here, and
				// records written before it stay written.
				reportLogger.log(Level.INFO, "Unexpected error :: "+e.getMessage(), e);
				// Falls back to a message key when the exception carries no message, so error is
				// never left empty after a failure.
				error.put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ?e.getMessage() : "o365.reports.unexpected_error_while_processing_report");
			} finally {
				// Runs on success and on failure for both branches.
				DBUtil.safeClose(connection, resultData);
			}

			// Runs even after a caught failure, so a report is completed with whatever records
			// were written.
			completeReport();

			setErrorMessage(generationId, error.isEmpty() ? null : error);
		} finally {
			sessionInfo.releaseSession();
			updateMETrack(reportId, reportJob);
			removeRunningReport();
		}
	}

	/**
	 * Matches room mailbox events of one account whose END_TIME or START_TIME lies between the two
	 * dates. An event that starts before startDate and ends after endDate matches neither bound.
	 */
	private static Criteria getCommonCriteria(Date startDate, Date endDate, Long accountID) {
		Criteria c1 = new Criteria(Column.getColumn("o365calendarevents", "RECIPIENT_TYPE_DETAILS"), "roommailbox", QueryConstants.EQUAL);
		c1 = c1.and(new Criteria(Column.getColumn("o365calendarevents", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
		// Events that end or start within the requested range
		Criteria c2 = new Criteria(Column.getColumn("o365calendarevents", "END_TIME"), new Date[]{startDate,endDate}, QueryConstants.BETWEEN);
		c2 = c2.or(new Criteria(Column.getColumn("o365calendarevents", "START_TIME"), new Date[]{startDate,endDate}, QueryConstants.BETWEEN));
		return DBUtil.andCriteria(c1, c2); 
	}

	@SuppressWarnings("unchecked")
	private void updateBookingCount(DataObject mailboxDO , List<String> collectedMailIDs) throws Exception {

		JSONObject data = new JSONObject();	
		// Boxed zero, shared by every put below.
		Long initialValue = (long) 0;
		// Room mailboxes without any booking in the range
		Iterator<Row> itr = mailboxDO.getRows("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), collectedMailIDs.toArray(), QueryConstants.NOT_IN, false));
	
		while (itr.hasNext()) {
			Row r = itr.next();
			if(r != null) {
				data.put("Count", initialValue);
				data.put("ExchangeGuid", r.get("OBJECT_ID"));
				data.put("Guid", r.get("GUID"));
				updateData(data);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void updateRoomUsageTable(DataObject mailboxDO, long totalDuration, List<String> collectedMailIDs) throws Exception {

		JSONObject data = new JSONObject();
		Long initialValue = (long) 0;
		
		Iterator<Row> itr = mailboxDO.getRows("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), collectedMailIDs.toArray(), QueryConstants.NOT_IN, false));
		
		while (itr.hasNext()) {
			Row r = itr.next();
			if(r != null) {
				data.put("UserPrincipalName", r.get("MAILBOX_UPN"));
				data.put("ObjectId", r.get("OBJECT_ID"));
				data.put("ExchangeGuid", r.get("OBJECT_ID"));
				data.put("PrimarySmtpAddress", r.get("MAILBOX_EMAIL"));
				data.put("DisplayName", r.get("MAILBOX_DISPLAY_NAME"));							
				data.put("Count", initialValue);
				data.put("TotalDuration", totalDuration);							 
				data.put("totalAttendees", initialValue);
				data.put("Duration", initialValue);
				data.put("DurationPerCent", initialValue);
				data.put("avgDuration", initialValue);
				data.put("avgAttendees", initialValue);
				updateData(data);
			}
		}
	}

	/**
	 * Gives local midnight of the day daysBack days ago. Called at 14:00 with daysBack 30, it
	 * returns 00:00 thirty days earlier, so the default range is 30 days and 14 hours.
	 */
	private long getPastDateMillis(long daysBack) {
		// Use the system's default time zone to get the local date
		LocalDateTime pastDateTime = LocalDate.now(ZoneId.systemDefault())
				.minusDays(daysBack)
				.atStartOfDay();

		// Convert LocalDateTime to Instant using the system's time zone, so it aligns with local time
		Instant instant = pastDateTime.atZone(ZoneId.systemDefault()).toInstant();
		return instant.toEpochMilli();
	}

	/**
	 * Formats the instant as UTC text and parses it back with the same pattern and zone. The seven
	 * S letters write the milliseconds zero-padded, so 123 ms becomes 0000123 and parses back to
	 * 123.
	 */
	private Date getFormattedDate(Long millis) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
		sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
		return sdf.parse(sdf.format(new Date(millis)));
	}
	
	/**
	 * Reads the saved "yyyy-MM-dd HH:mm:ss" text as local wall-clock time. A ParseException
	 * propagates to getDateTimeParams, whose catch leaves whatever values are already set.
	 */
	private long getFormattedMillis(String date) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		long time = sdf.parse(date).getTime();
		// The text is read as UTC and then moved back by the default zone's offset. With a +05:30
		// default zone, a time of 10:00 becomes 10:00Z minus 19,800,000 ms, which is 04:30Z.
		int offset = TimeZone.getDefault().getOffset(time);
		return time - offset;
	}

	/**
	 * Starts from the default range and replaces it only when OBJECT_TYPE is ROOM or ROOM_MAILBOX.
	 * CMDLET_PARAMS takes precedence over saved custom parameters.
	 */
	private JSONObject getDateTimeParams() {
		int initialCollectionDays = 30;
		JSONObject dateTime = new JSONObject();
		dateTime.put("startDate", getPastDateMillis(initialCollectionDays));
		dateTime.put("endDate", System.currentTimeMillis());

		try {
			// getString throws if OBJECT_TYPE is absent; the catch below then keeps the default
			// range.
			if(reportProps.getString("OBJECT_TYPE").equalsIgnoreCase("ROOM") || reportProps.getString("OBJECT_TYPE").equalsIgnoreCase("ROOM_MAILBOX")) {
				if (reportProps.has("CMDLET_PARAMS")) {
					Properties props = (Properties) reportProps.get("CMDLET_PARAMS");
					String dateString = props.getProperty("CUSTOM_PARAMETER");
					// If the text does not match or fails to parse, the map is empty and both puts
					// receive null. org.json's put removes a key given null, so run's getLong
					// fails and the report ends with an error message.
					HashMap<String, Long> extractedDateMap = extractStartAndEndDatesToUTC(dateString);
					dateTime.put("startDate", extractedDateMap.get("startDateMillis"));
					dateTime.put("endDate", extractedDateMap.get("endDateMillis"));
				}
				else {
					// Saved parameters override the default range only when both startDate and
					// endDate are present.
					Properties properties = CommandHandler.loadCustomParams(reportId, loginId, new JSONObject().put("O365_ACCOUNT_ID", accountId), false,"yyyy-MM-dd HH:mm:ss");
					if(properties.containsKey("startDate") && properties.containsKey("endDate")) {
						dateTime.put("startDate", getFormattedMillis(properties.getProperty("startDate")));
						dateTime.put("endDate", getFormattedMillis(properties.getProperty("endDate")));
					}
				} 
			}
			
		}catch(Exception e) {
			reportLogger.log(Level.INFO, e.getMessage(), e);
		}

		return dateTime;
	}
	
	/**
	 * Expects $startDate=([DateTime]'...') followed later by $endDate=([DateTime]'...'), and
	 * captures the quoted text. The lazy .*? allows other text between them. A null input makes
	 * matcher throw, which is caught in getDateTimeParams.
	 */
	private HashMap<String, Long> extractStartAndEndDatesToUTC(String input) {
		HashMap<String, Long> result = new HashMap<>();
	    Pattern pattern = Pattern.compile("\\$startDate=\\(\\[DateTime\\]'([^']+)'\\).*?\\$endDate=\\(\\[DateTime\\]'([^']+)'\\)");
	    Matcher matcher = pattern.matcher(input);

		if (matcher.find()) {
			// Clean up the extracted date strings by removing any trailing character 'Z'
			String startDateStr = matcher.group(1).trim().replaceAll("Z$", "");
			String endDateStr = matcher.group(2).trim().replaceAll("Z$", "");

			try {
				// hh is combined with a, so the hour is on the 12-hour clock and the AM/PM
				// marker sets the half of the day.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
			    sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // Explicitly set UTC timezone for parsing

			    // Both values are parsed before anything is stored, so the map holds both keys or
			    // neither.
			    Date startDate = sdf.parse(startDateStr);
			    Date endDate = sdf.parse(endDateStr);

			    // Directly store epoch milliseconds (UTC)
			    result.put("startDateMillis", startDate.getTime());
			    result.put("endDateMillis", endDate.getTime());

			} catch (Exception e) {
				reportLogger.log(Level.INFO, e.getMessage(), e);
			}
		} else {
			// The map is returned empty here as well.
			reportLogger.log(Level.INFO, "No valid date pattern found in input.");
		}

		return result;
	}
	
	/**
	 * Loads the email, display name, OBJECT_ID, GUID and UPN of the account's RoomMailbox rows.
	 * run searches them by MAILBOX_EMAIL, and the zero-fill methods select from them with NOT_IN.
	 * The account comes from the accountId field, while the event criteria read O365_ACCOUNT_ID
	 * from reportProps.
	 */
	private DataObject getRoomMailboxDetails() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes","MAILBOX_EMAIL"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes","MAILBOX_DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes","OBJECT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes","GUID"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes","MAILBOX_UPN"));
		Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "RoomMailbox", QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		return CommonUtil.getPersistenceLite().get(selectQuery);
	}
}
