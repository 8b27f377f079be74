package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.StringJoiner;

import org.json.JSONObject;

/**
 * Builds the Exchange Online cmdlet that collects an audit profile's events: a unified audit log
 * search from the profile's start time (START_TIME, else a day back) to END_TIME (else now), with
 * the operations the profile audits (its O365ProfileCriteriaMap rows of CRITERIA_TYPE 0, named
 * by CRITERIA_NAME).
 */
public class ProfileCommandBuilder {

    static final int RESULT_SIZE = 5000;

    public static String buildCommand(Long profileId, JSONObject profileProps) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a 'Z'");
        // The formatter uses UTC so the times it writes match the literal Z.
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
        long now = System.currentTimeMillis();
        // START_TIME and END_TIME are appended verbatim right after the parameter name, so they
        // must bring their own leading space and PowerShell syntax. The default start is
        // 86,400,000 ms before now.
        String start = profileProps.optString("START_TIME", " ([DateTime]'" + sdf.format(now - 24 * 60 * 60 * 1000L) + "')");
        String end = profileProps.optString("END_TIME", " ([DateTime]'" + sdf.format(now) + "')");
        StringBuilder command = new StringBuilder("Search-UnifiedAuditLog -StartDate").append(start).append(" -EndDate").append(end);
        DataObject criteria = DataAccess.get("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        StringJoiner operations = new StringJoiner(",");
        for (Iterator it = criteria.getRows("O365ProfileCriteriaMap"); it.hasNext(); ) {
            Row row = (Row) it.next();
            // Only a Long 0 matches; a 0 of another numeric type is skipped.
            if (Long.valueOf(0L).equals(row.get("CRITERIA_TYPE")) && row.get("CRITERIA_NAME") != null) {
                // Quotes are doubled for a PowerShell single-quoted string, e.g. O'Brien becomes
                // 'O''Brien'.
                operations.add("'" + String.valueOf(row.get("CRITERIA_NAME")).replace("'", "''") + "'");
            }
        }
        // With no operations, -Operations is left out and the search is not narrowed by operation.
        if (operations.length() > 0) {
            command.append(" -Operations ").append(operations);
        }
        // Each call asks for at most RESULT_SIZE (5000) records.
        return command.append(" -SessionCommand ReturnLargeSet -ResultSize ").append(RESULT_SIZE).toString();
    }
}
