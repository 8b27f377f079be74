/*
 * Lets only one run of a given password expiry schedule proceed at a time, using the shared
 * scheduleRunning map; an overlapping run returns at once. After recording the run time, it loads
 * the schedule row with its account rows and the optional attribute, mail, domain and group rows.
 * It then mails the users and managers of each account in turn, and finally sends one summary to
 * the admin.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.scheduler.Task;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The task of a password expiry notification schedule (TASK_NAME "PasswordExpiryTask"): for each
 * account of the schedule its users and their managers are notified, then the admin gets the
 * summary.
 */
public class PasswordExpiryTask implements Task {

    /** schedule id (as text) -> whether it is running now */
    public static final JSONObject scheduleRunning = new JSONObject();

    public void executeTask(Long scheduleId) throws Exception {
        // The check and the set happen under one lock, so two threads cannot both start the same
        // schedule.
        synchronized (scheduleRunning) {
            if (scheduleRunning.optBoolean(scheduleId.toString(), false)) {
                return;
            }
            scheduleRunning.put(scheduleId.toString(), true);
        }
        try {
            // Taken once before any mail, so every manager mail and the admin summary use the same
            // reference time.
            Date startTime = new Date();
            // The last run time is updated even when the schedule rows are gone and the run
            // returns below.
            PasswordExpiryHandler.updateLastRunTime(scheduleId);
            List<String> tables = new ArrayList<>();
            tables.add("O365PasswordExpScheduleDetails");
            tables.add("O365PasswordExpSchedAccount");
            tables.add("O365PasswordExpSchedAttributes");
            tables.add("O365PasswordExpMailDetails");
            tables.add("O365PasswordExpSchedDomains");
            tables.add("O365PasswordExpSchedGroups");
            // Only the schedule and account tables are required; the others may have no rows.
            List<String> optional = new ArrayList<>(tables.subList(2, tables.size()));
            DataObject dObj = DataAccess.get(tables, optional, new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            if (dObj.isEmpty()) {
                return;
            }
            Row notifyRow = dObj.getFirstRow("O365PasswordExpScheduleDetails");
            for (Iterator it = dObj.getRows("O365PasswordExpSchedAccount"); it.hasNext(); ) {
                Long accountId = (Long) ((Row) it.next()).get("O365_ACCOUNT_ID");
                JSONObject account = Office365Handler.getAccountsCache(accountId);
                // An account missing from the cache passes a null account name instead of failing.
                PasswordExpiryHandler.sendMailToUser(dObj, notifyRow, accountId, scheduleId, account == null ? null : account.optString("O365_ACCOUNT", null));
                PasswordExpiryHandler.sendMailToManager(dObj, notifyRow, accountId, scheduleId, startTime);
            }
            PasswordExpiryHandler.sendMailToAdmin(dObj, notifyRow, scheduleId, startTime);
        } finally {
            // Cleared in finally, so an exception or the early return above still lets the next
            // run of this schedule start.
            scheduleRunning.put(scheduleId.toString(), false);
        }
    }
}
