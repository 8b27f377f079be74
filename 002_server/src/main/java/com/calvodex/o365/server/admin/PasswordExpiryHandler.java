/*
 * Manages password-expiry notification schedules. It turns a JSON form into scheduler rows plus
 * O365PasswordExp* detail rows, and reads them back for the list and edit screens. It also pages
 * the domain, group and notification-history tables, and at run time mails users whose passwords
 * are near or past expiry. createSchedule builds one DataObject and either adds it or hands it to
 * updateScheduler for a diff-based edit. sendMailToUser writes one O365PasswordExpNotifyDetails
 * row per attempt. sendMailToManager and sendMailToAdmin export only rows newer than a given time,
 * so they see a run's results only after the per-user pass has written them.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.calvodex.o365.server.scheduler.tasks.PasswordExpiryTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members. The lookup arrays, the storage path and the logger are shared by
 * every caller, and no method keeps state between calls outside the database and its own locals.
 */
public class PasswordExpiryHandler
{
    /**
     * Schedule kinds stored in SCHEDULE_TYPE. createSchedule maps both DAILY and ON_SPECIFIC_DAY
     * to a daily scheduler run, so the difference between them is applied in sendMailToUser.
     * ON_SPECIFIC_DAY mails only on days matching a configured DAYS value, while the others mail
     * on each run once the user is inside the window.
     */
    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int ON_SPECIFIC_DAY = 3;
    /**
     * Priority codes stored in MAIL_PRIORITY and ADMIN_MAIL_PRIORITY. getPriority turns 2 into
     * High, 0 into Low and any other value into Medium.
     */
    public static final int LOW_PRIORITY_MAIL = 0;
    public static final int MEDIUM_PRIORITY_MAIL = 1;
    public static final int HIGH_PRIORITY_MAIL = 2;
    /**
     * Written into scheduleProps as TASK_NAME before the scheduler tables are populated, tying
     * each created schedule to the task of this name.
     */
    public static final String TASK_NAME = "PasswordExpiryTask";
    
    private static final int MAIL = 1;
    private static final int SMS = 2;
    private static final int MAIL_AND_SMS = 3;
    
    /**
     * Folder under the web application where exported reports and their zip files are written and
     * read. It is computed once when the class loads and is also handed to the mail layer as
     * DIRECTORY_PATH, so attachments are looked up there.
     */
    private static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION + ProductHandler.getRelativeWebappDirectory()+"PasswordExpiryNotification";
    
    /**
     * Label and value arrays come in index-matched pairs (minutes with minValues, hours with
     * hourValues and so on). getScheduleTimePeriods pairs element i of each, so any edit must keep
     * both arrays the same length and order. Here there are 12 labels from 00 to 55 in steps of
     * five.
     */
    public static String[] minutes = new String[]
        {
            "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"
        };
    public static Long[] minValues =
            {
                0L, 5L, 10L, 15L, 20L, 25L, 30L, 35L, 40L, 45L, 50L, 55L
            };
    /**
     * Eleven entries from 05 to 55; unlike minutes there is no 00 entry.
     */
    public static String[] hourMins = new String[]
        {
             "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"
        };
    public static Long[] hourMinVals =
            {
                 5L, 10L, 15L, 20L, 25L, 30L, 35L, 40L, 45L, 50L, 55L
            };
    /**
     * Twenty-three entries, 01 to 23, with no zero hour; the time array below is the one that
     * starts at 00.
     */
    public static String[] hours = new String[]
            {
                "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12",
                "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"
            };
    public static Long[] hourValues =
        {
            1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L,
            17L, 18L, 19L, 20L, 21L, 22L, 23L
        };
    /**
     * Twenty-four hour-of-day entries from 00 to 23, paired with timeValues 0 to 23.
     */
    public static String[] time = new String[]
            {
                "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
                "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"
            };
    public static Long[] timeValues =
        {
            0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L,
            17L, 18L, 19L, 20L, 21L, 22L, 23L
        };
    /**
     * These are resource keys rather than text; getScheduleTimePeriods resolves them through the
     * bundle. dayValues numbers them 1 for Sunday through 7 for Saturday, the same numbering
     * java.util.Calendar uses for its day-of-week constants.
     */
    public static String[] days =
        {
            "ads.common.text.sunday", "ads.common.text.monday", "ads.common.text.tuesday", "ads.common.text.wednesday",
            "ads.common.text.thursday", "ads.common.text.friday", "ads.common.text.saturday"
        };
    public static Integer[] dayValues =
        {
            1, 2, 3, 4, 5, 6, 7
        };
    /**
     * Day-of-month labels 01 to 31, paired by index with dateValues 1 to 31.
     */
    public static String[] date =
        {
            "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12",
            "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"
        };
    public static Integer[] dateValues =
        {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31
        };
    /**
     * Resource keys for the frequency choice, paired by index with frequencies 1, 2 and 3. These
     * equal DAILY, WEEKLY and ON_SPECIFIC_DAY, so the chosen value can be stored as
     * SCHEDULE_FREQUENCY directly.
     */
    public static String[] frequencyValues =
        {
            "o365.admin.pass_exp.daily", "o365.admin.pass_exp.weekly", "o365.admin.pass_exp.on_specifi_day"
        };
    public static int[] frequencies =
        {
            1,2,3
        };
    /**
     * Priority labels are listed from high to low and paired with 2, 1 and 0, so each label
     * carries the matching HIGH, MEDIUM or LOW_PRIORITY_MAIL code. createSchedule's local
     * mailPriority array shadows this field inside that method.
     */
    public static String[] mailPriorityValues =
        {
            "o365.admin.pass_exp.high_priority", "o365.admin.pass_exp.medium_priority", "o365.admin.pass_exp.low_priority"
        };
    public static int[] mailPriority =
        {
            2, 1, 0
        };
	 /**
	  * Shared logger. Many methods here catch failures, log them at INFO and return what they
	  * built so far instead of rethrowing.
	  */
	 private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Builds every row of a schedule in one DataObject from the form JSON: scheduler rows via
     * populateScheduleTables, then a details row, account, attribute, mail, domain and group rows.
     * All rows are keyed by the SCHEDULE_ID read back from the Schedule row. Required keys such as
     * SCHEDULE_FREQUENCY, NOTIFICATION_TYPE, O365_ACCOUNT_ID and the SCHEDULE_MAIL_* arrays are
     * read with get* methods, so a missing one throws before anything is stored. When
     * scheduleProps already carries SCHEDULE_ID, the rows are diffed into the existing schedule
     * instead of added.
     */
    public static void createSchedule(Long userId, JSONObject scheduleProps) throws Exception 
    {
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        // The numeric frequency is read before SCHEDULE_FREQUENCY is overwritten with the
        // scheduler's text value below; it is the numeric form that is stored as SCHEDULE_TYPE.
        Long freq = (Long)scheduleProps.getLong("SCHEDULE_FREQUENCY");
        String tempScheduleName = scheduleProps.optString("SCHEDULE_NAME", null);
        scheduleProps.put("TASK_NAME", TASK_NAME);
        // Only DAILY and WEEKLY reach the scheduler here. ON_SPECIFIC_DAY runs daily too, and its
        // day matching is done at send time against the DAYS column. Any value other than 1 or 3
        // becomes WEEKLY.
        scheduleProps.put("SCHEDULE_FREQUENCY", (freq == ON_SPECIFIC_DAY || freq == DAILY)?"DAILY":"WEEKLY");
        String schName = tempScheduleName + "_" + System.currentTimeMillis(); //timestamp suffix keeps the internal schedule name unique
        int length = schName.length();
        // Keeps the last 150 characters so the timestamp suffix survives truncation. For example,
        // a 160-character name plus "_" and a 13-digit timestamp gives 174 characters, and
        // substring(24, 174) drops the first 24 characters of the typed name.
        schName = (length > 150)?(schName.substring(length-150, length)):(schName);
        scheduleProps.put("SCHEDULE_NAME", schName);
        // Runs on scheduleProps with userId and false before the scheduler tables are filled from
        // the same object. getSchedulerDetails calls the same helper with true when reading a
        // schedule back.
        SchedulerUtil.getScheduleTimeByTimeZone(scheduleProps, userId, false);
        com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.populateScheduleTables(scheduleProps, dObj);
        // Every child row below uses this value as its SCHEDULE_ID, so it can only be read after
        // populateScheduleTables has added the Schedule row.
        Object scheduleId = dObj.getFirstValue("Schedule", "SCHEDULE_ID");
        Row notificationRow = new Row("O365PasswordExpScheduleDetails");
        notificationRow.set("SCHEDULE_ID", scheduleId);
        notificationRow.set("USER_ID", userId);
        // The details row keeps the name as typed, without the timestamp suffix; checkScheduleName
        // and the list screen work with this value.
        notificationRow.set("SCHEDULE_NAME", tempScheduleName);
        notificationRow.set("DESCRIPTION", scheduleProps.optString("DESCRIPTION"));
        notificationRow.set("SCHEDULE_TYPE", freq);
        notificationRow.set("NOTIFICATION_TYPE", scheduleProps.getLong("NOTIFICATION_TYPE"));
        notificationRow.set("EXCLUDE_DISABLED_USERS", scheduleProps.optBoolean("EXCLUDE_DISABLED_USERS"));
        notificationRow.set("EXCLUDE_UNLICENSED_USERS", scheduleProps.optBoolean("EXCLUDE_UNLICENSED_USERS"));
        notificationRow.set("RETRY_NOTIFICATION", scheduleProps.optBoolean("RETRY_NOTIFICATION"));
        notificationRow.set("IS_MAIL_TO_ADMIN", scheduleProps.optBoolean("IS_MAIL_TO_ADMIN"));
        notificationRow.set("IS_MAIL_TO_MANAGER", scheduleProps.optBoolean("IS_MAIL_TO_MANAGER"));
        notificationRow.set("NOTIFY_PASSWORD_EXPIRED_USERS", scheduleProps.optBoolean("NOTIFY_PASSWORD_EXPIRED_USERS"));
        // Both times are set to now. On an edit, updateScheduler puts the stored creation time
        // back, so only the modification time moves and the list order changes.
        notificationRow.set("SCHEDULE_CREATION_TIME", System.currentTimeMillis());
        notificationRow.set("SCHEDULE_MODIFICATION_TIME", System.currentTimeMillis());
        // Admin and manager mail settings are stored only when one of the two flags is set;
        // otherwise these columns stay unset. ADMIN_MAIL_PRIORITY is read with getLong, so it must
        // be present whenever either flag is on. FILE_TYPE is normalised by looking up the export
        // type for the given extension and storing that type's own extension.
        if(scheduleProps.optBoolean("IS_MAIL_TO_ADMIN") || scheduleProps.optBoolean("IS_MAIL_TO_MANAGER"))
        {
            notificationRow.set("ADMIN_MAIL_ADDRESS", scheduleProps.optString("ADMIN_MAIL_ADDRESS"));
            notificationRow.set("ADMIN_MAIL_SUBJECT", scheduleProps.optString("ADMIN_MAIL_SUBJECT", null));
            notificationRow.set("ADMIN_MAIL_MESSAGE", scheduleProps.optString("ADMIN_MAIL_MESSAGE", null));
            notificationRow.set("ADMIN_MAIL_PRIORITY", scheduleProps.getLong("ADMIN_MAIL_PRIORITY"));
            notificationRow.set("ADMIN_MAIL_ATTACHMENTS", scheduleProps.optString("ADMIN_MAIL_ATTACHMENTS"));
            notificationRow.set("IS_FILE_COMPRESSED", scheduleProps.optBoolean("IS_FILE_COMPRESSED"));
            notificationRow.set("FILE_TYPE", ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension(scheduleProps.optString("FILE_TYPE",
                null)).getFileExtension());
        }
        dObj.addRow(notificationRow);
        JSONArray selectedAccount = scheduleProps.getJSONArray("O365_ACCOUNT_ID");
        
        // An empty account list aborts with a resource-key message. Nothing has been persisted
        // yet, because the DataObject is only added or diffed at the end.
        if(selectedAccount.length()<1)
        {
            throw new Exception("o365.admin.pass_exp.o365.no_acc_selected");
        }
        
        for (int i=0; i < selectedAccount.length(); i++)
        {
            Row schedAccountRow = new Row("O365PasswordExpSchedAccount");
            schedAccountRow.set("SCHEDULE_ID", scheduleId);
            schedAccountRow.set("O365_ACCOUNT_ID", selectedAccount.getLong(i));
            dObj.addRow(schedAccountRow);
        }
        // Attribute rows are written for every account visible to this user, not just the selected
        // ones. SCHEDULE_MAIL_ATTRIBUTES must therefore hold an object keyed by each such account
        // id as a string, each with index-matched ATTRIBUTE_NAME, ATTRIBUTE_TYPE and IS_SELECTED
        // arrays.
        JSONArray accountDetails = getAccountDetails(userId);
        JSONObject mailAttribute = scheduleProps.getJSONObject("SCHEDULE_MAIL_ATTRIBUTES");
        for(int i=0; i<accountDetails.length(); i++)
        {
            JSONObject accountObj = accountDetails.getJSONObject(i);
            JSONObject mailAttributeAccount = mailAttribute.getJSONObject(accountObj.get("ACCOUNT_ID").toString());
            JSONArray mailAttributeName = mailAttributeAccount.getJSONArray("ATTRIBUTE_NAME");
            JSONArray mailAttributeType = mailAttributeAccount.getJSONArray("ATTRIBUTE_TYPE");
            JSONArray mailAttributeSelection = mailAttributeAccount.getJSONArray("IS_SELECTED");
            for(int j=0; j<mailAttributeName.length(); j++)
            {
               Row attrbuteRow = new Row("O365PasswordExpSchedAttributes");
               attrbuteRow.set("SCHEDULE_ID", scheduleId);
               attrbuteRow.set("O365_ACCOUNT_ID", accountObj.getLong("ACCOUNT_ID"));
               attrbuteRow.set("ATTRIBUTE_TYPE", mailAttributeType.getLong(j));
               attrbuteRow.set("ATTRIBUTE_NAME", mailAttributeName.optString(j, null));
               // ORDER_ID is the 1-based position, so j = 0 gives 1. getAttribute and
               // sendMailToUser sort by it ascending, so it decides which address attribute is
               // tried first when mailing a user.
               attrbuteRow.set("ORDER_ID", Long.parseLong(String.valueOf(j+1)));
               attrbuteRow.set("IS_SELECTED", mailAttributeSelection.get(j));
               dObj.addRow(attrbuteRow);
            }
        }
        
        // The five SCHEDULE_MAIL_* arrays are index-matched to SCHEDULE_MAIL_DAYS, with one mail
        // row per entry. DAYS and MAIL_PRIORITY use getLong and throw on a missing element, while
        // subject, body and attachment fall back to null. A DAYS value of -1 marks the mail for
        // already-expired users: getSchedulerDetails splits negative days out as EXPIRED_MAIL_*,
        // and sendMailToUser looks that row up by -1.
        JSONArray mailDays = scheduleProps.getJSONArray("SCHEDULE_MAIL_DAYS");
        JSONArray mailSubject = scheduleProps.getJSONArray("SCHEDULE_MAIL_SUBJECT");
        JSONArray mailBody = scheduleProps.getJSONArray("SCHEDULE_MAIL_BODY");
        JSONArray mailPriority = scheduleProps.getJSONArray("SCHEDULE_MAIL_PRIORITY");
        JSONArray mailAttachments = scheduleProps.getJSONArray("SCHEDULE_MAIL_ATTACHMENTS");
        for (int i=0; i < mailDays.length(); i++)
        {
                Row mailRow = new Row("O365PasswordExpMailDetails");
                mailRow.set("SCHEDULE_ID", scheduleId);
                mailRow.set("DAYS", mailDays.getLong(i));
                mailRow.set("MAIL_SUBJECT", mailSubject.optString(i, null));
                mailRow.set("MAIL_MESSAGE", mailBody.optString(i, null));
                mailRow.set("MAIL_PRIORITY", mailPriority.getLong(i));
                mailRow.set("MAIL_ATTACHMENT", mailAttachments.optString(i, null));
                dObj.addRow(mailRow);
        }
        // SELECTED_DOMAINS and SELECTED_GROUPS are expected as arrays. An empty array writes no
        // rows, and sendMailToUser then applies no domain or no group restriction respectively.
        JSONArray selectedDomains = scheduleProps.optJSONArray("SELECTED_DOMAINS");
        
        for(int i=0; i<selectedDomains.length(); i++)
        {
           Row domainRow = new Row("O365PasswordExpSchedDomains");
           domainRow.set("SCHEDULE_ID", scheduleId);
           domainRow.set("DOMAIN_NAME", selectedDomains.optString(i, null));
           dObj.addRow(domainRow);
        }
        
        JSONArray selectedGroups = scheduleProps.optJSONArray("SELECTED_GROUPS");
        for(int i=0; i<selectedGroups.length(); i++)
        {
               Row groupRow = new Row("O365PasswordExpSchedGroups");
               groupRow.set("SCHEDULE_ID", scheduleId);
               // GROUP_ID is stored as whatever JSON value the array holds, without conversion.
               groupRow.set("GROUP_ID", selectedGroups.get(i));
               dObj.addRow(groupRow);
        }
        // An edit is recognised by SCHEDULE_ID in the input, and the freshly built rows go to
        // updateScheduler to be diffed against the stored ones. Otherwise the whole DataObject is
        // added in one call.
        if(scheduleProps.has("SCHEDULE_ID"))
        {
            updateScheduler(dObj, scheduleProps.getLong("SCHEDULE_ID"));
        }
        else
        {
            CommonUtil.getPersistence().add(dObj);
        }
    
    }
    /**
     * Loads the current rows of a schedule from the scheduler tables and the O365PasswordExp*
     * tables, diffs them against newDO and writes only the difference. Before writing, it copies
     * the stored SCHEDULE_CREATION_TIME, LAST_RUN_ON and ADMIN_STATUS into the changed rows. As a
     * result an edit keeps the creation time, the last-run display and the enabled state the
     * schedule already had.
     */
    public static void updateScheduler(DataObject newDO,Long scheduleId) throws Exception
        {
            Criteria crit = new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<>();
            tableList.add("Schedule");
            tableList.add("Scheduled_Task");
            tableList.add("Periodic");
            tableList.add("Calendar");
            tableList.add("Task_Input");
            tableList.add("O365PasswordExpScheduleDetails");
            tableList.add("O365PasswordExpSchedDomains");
            tableList.add("O365PasswordExpSchedGroups");
            tableList.add("O365PasswordExpMailDetails");
            tableList.add("O365PasswordExpSchedAttributes");
            tableList.add("O365PasswordExpSchedAccount");
            List<String> optionalTables     = new ArrayList<>();
            optionalTables.add("Periodic");
            optionalTables.add("Calendar");
            optionalTables.add("O365PasswordExpSchedDomains");
            optionalTables.add("O365PasswordExpSchedAttributes");
            optionalTables.add("O365PasswordExpSchedGroups");
            // Tables in the second list are fetched when present but do not have to hold rows for
            // this schedule, so a schedule without domains, groups, attributes or a
            // Periodic/Calendar row still loads.
            DataObject oldDO = CommonUtil.getPersistence().get(tableList, optionalTables,crit);
            DataObject diffDO = oldDO.diff(newDO);
    
            if (diffDO.size("O365PasswordExpScheduleDetails") > 0)
            {
                // createSchedule stamps a fresh creation time and sets no LAST_RUN_ON, so without
                // copying the old values the edit would reset both. The list screen's last-run
                // text and IS_REPORT_AVAILABLE depend on LAST_RUN_ON.
                Row o365SchRepO = oldDO.getFirstRow("O365PasswordExpScheduleDetails");
                Row o365SchRepN = diffDO.getFirstRow("O365PasswordExpScheduleDetails");
                o365SchRepN.set("SCHEDULE_CREATION_TIME", o365SchRepO.get("SCHEDULE_CREATION_TIME"));
                o365SchRepN.set("LAST_RUN_ON", o365SchRepO.get("LAST_RUN_ON"));
                diffDO.updateRow(o365SchRepN);
            }
    
            if (diffDO.size("Scheduled_Task") > 0)
            {
                // ADMIN_STATUS is carried over so that editing a schedule does not change whether
                // it is enabled; getScheduleDetails reports it as enabled only when this value is
                // 3.
                Row schTaskO = oldDO.getFirstRow("Scheduled_Task");
                Row schTaskN = diffDO.getFirstRow("Scheduled_Task");
                schTaskN.set("ADMIN_STATUS", schTaskO.get("ADMIN_STATUS"));
                diffDO.updateRow(schTaskN);
            }
            CommonUtil.getPersistence().update(diffDO);
        }
    /**
     * Account list with no user filtering: the null userId makes the overload below skip the
     * delegation lookup.
     */
    public static JSONArray getAccountDetails() throws Exception
    {
         return getAccountDetails(null);
    }
    
    /**
     * Returns the accounts a user may use for this feature, each as ACCOUNT_ID and O365_ACCOUNT
     * plus the same two values again as SERVER_VALUE and CLIENT_VALUE for choice lists. For a null
     * user or the default admin, null is passed as the id set; other users get the set derived
     * from their delegation map. A null result from getAccounts yields an empty array.
     */
    public static JSONArray getAccountDetails(Long userId) throws Exception
    {
        HashSet<Long> delegatedAccountIds = null;
        if (userId != null && !RoleHandler.getDefaultAdminUserId().equals(userId))
        {
            HashMap<String, HashSet<Long>> menuVsAccounts = HDTAuthObject.getHDTAuthObject(userId).getMenuVsAccounts();
            // There are three outcomes. No PASSWORD_EXPIRY_NOTIFICATION entry gives an empty set,
            // an entry containing -1 gives null, and any other entry is passed as it is.
            delegatedAccountIds = menuVsAccounts.containsKey("PASSWORD_EXPIRY_NOTIFICATION") ? (menuVsAccounts.get("PASSWORD_EXPIRY_NOTIFICATION").contains((long) -1) ? null : menuVsAccounts.get("PASSWORD_EXPIRY_NOTIFICATION")) : new HashSet<Long>();
        }
        JSONArray accounts = Office365Handler.getAccounts(userId, delegatedAccountIds);
        JSONArray o365Accounts = new JSONArray();
        if (accounts != null)
        {
            for (int i = 0; i < accounts.length(); i++)
            {
                JSONObject accnt = accounts.getJSONObject(i);
                JSONObject newAccnt = new JSONObject();
                newAccnt.put("ACCOUNT_ID", accnt.get("O365_ACCOUNT_ID"));
                newAccnt.put("O365_ACCOUNT", accnt.get("O365_ACCOUNT"));
                newAccnt.put("SERVER_VALUE", accnt.get("O365_ACCOUNT_ID"));
                newAccnt.put("CLIENT_VALUE", accnt.get("O365_ACCOUNT"));
                o365Accounts.put(newAccnt);
            }
        }
        return o365Accounts;
    }
    /**
     * Builds the schedule list for one user, newest modification first, with name, account names,
     * last run, and enabled and running flags. The inner joins drop schedules that lack a
     * Scheduled_Task row or any account row. Listing has a side effect: a schedule whose accounts
     * are all absent from the account list is left out and is either deleted or has its status
     * changed. Any exception is logged and the array built so far is returned.
     */
    public static JSONArray getScheduleDetails(Long userId)
    {
        JSONArray scheduleArray = new JSONArray();
        try
        {
            Join scheduleDetailJoin = new Join("O365PasswordExpScheduleDetails", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            Join scheduleAccountDetailJoin = new Join("Scheduled_Task", "O365PasswordExpSchedAccount", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            Join scheduleTaskJoin = new Join("O365PasswordExpSchedAccount", "Schedule_Audit", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365PasswordExpScheduleDetails"));
            query.addJoin(scheduleDetailJoin);
            query.addJoin(scheduleAccountDetailJoin);
            query.addJoin(scheduleTaskJoin);
            query.addSelectColumn(Column.getColumn("O365PasswordExpScheduleDetails", "*"));
            query.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
            query.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
            query.addSelectColumn(Column.getColumn("O365PasswordExpSchedAccount", "*"));
            query.setCriteria(new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "USER_ID"),userId, QueryConstants.EQUAL));
            SortColumn sortCol = new SortColumn(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_MODIFICATION_TIME"), false);
            query.addSortColumn(sortCol);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator iterator = dObj.getRows("O365PasswordExpScheduleDetails");
            while(iterator.hasNext())
            {
                Row scheduleRow = (Row)iterator.next();
                JSONObject scheduleDetails = new JSONObject();
                JSONArray accDetails = new JSONArray();
                scheduleDetails.put("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
                scheduleDetails.put("SCHEDULE_NAME", scheduleRow.get("SCHEDULE_NAME"));
                // Filters the already-fetched join result in memory to this schedule's account
                // rows, rather than querying again.
                Iterator accIterator = dObj.getRows("O365PasswordExpSchedAccount",new Criteria(Column.getColumn("O365PasswordExpSchedAccount", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
                Set <Long> scheduleAcnts = new HashSet<Long>();
                while(accIterator.hasNext())
                {
                    Row accRow = (Row) accIterator.next();
                    // The unfiltered account list is fetched once per account row and scanned for
                    // the matching id. A match contributes the account's name; a miss contributes
                    // nothing, which feeds the orphan check below.
                    JSONArray accountDetail = getAccountDetails();
                     scheduleAcnts.add((Long)accRow.get("O365_ACCOUNT_ID"));
                    for (int i=0; i < accountDetail.length(); i++)
                    {
                        if(accountDetail.getJSONObject(i).getLong("ACCOUNT_ID") == ((Long)accRow.get("O365_ACCOUNT_ID")))
                        {
                            accDetails.put(accountDetail.getJSONObject(i).get("O365_ACCOUNT"));
                        }
                    }
                }
                scheduleDetails.put("SCHEDULED_ACCOUNTS",accDetails);
                // Returns this schedule's row only when LAST_RUN_ON is set, so a schedule that has
                // never run shows "-" and IS_REPORT_AVAILABLE false.
                Row scheduleAuditRow = dObj.getRow("O365PasswordExpScheduleDetails", new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "LAST_RUN_ON"), null, QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)));
                String dateValue = "-";
                Boolean isReportAvail = false;
                if(scheduleAuditRow != null)
                {
                    // Formatted with the viewing user's date format, so the same run time reads
                    // differently per user time zone.
                    dateValue = TimeZoneHandler.getSimpleDateFormat(userId).format((Timestamp)scheduleAuditRow.get("LAST_RUN_ON"));
                    isReportAvail = true;
                }
                scheduleDetails.put("IS_REPORT_AVAILABLE",isReportAvail);
                 scheduleDetails.put("SCHEDULE_LAST_RUN",dateValue);
                 Row scheduleTaskRow = dObj.getRow("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
                // ENABLED_STATUS is true only for ADMIN_STATUS 3. Any other stored status reads as
                // disabled, including the 4 written by disablePasswordExpiryNotification.
                scheduleDetails.put("ENABLED_STATUS", (int)scheduleTaskRow.get("ADMIN_STATUS") == 3);
                // Reads the running flags PasswordExpiryTask keeps in its shared scheduleRunning
                // JSON, keyed by schedule id as a string; a missing key reads as false.
                scheduleDetails.put("IS_SCHEDULE_RUNNING", PasswordExpiryTask.scheduleRunning.has(scheduleRow.get("SCHEDULE_ID").toString()) ? PasswordExpiryTask.scheduleRunning.optBoolean(scheduleRow.get("SCHEDULE_ID").toString()) : false);
                // No resolved account names means none of the schedule's accounts appears in the
                // account list. If at least one of its ids is still in the accounts cache, the
                // schedule is kept with a changed status; otherwise it is deleted. Either way it
                // is left out of the returned list.
                if (accDetails.length() == 0)
                {
                    Boolean deleteSchedule = true;
                    Map<Long, JSONObject> allAccounts = Office365Handler.getAccountsCache();
                    for (Long accId : scheduleAcnts)
                    {
                        if (allAccounts.containsKey(accId))
                        {
                            deleteSchedule = false;
                            break;
                        }
                    }
                    if (deleteSchedule)
                    {
                        com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.deleteScheduler((Long) scheduleRow.get("SCHEDULE_ID"));
                    }
                    else
                    {
                        com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus((Long) scheduleRow.get("SCHEDULE_ID"), "0"); //Disable the schedule when none of its accounts is available
                    }
                }
                else
                {
                    scheduleArray.put(scheduleDetails);
                }  
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return scheduleArray;
    }

    /**
     * Default-bundle entry point. The UI components consist only of the schedule time-period
     * choice lists built by getScheduleTimePeriods.
     */
    public static JSONObject getPasswordExpUIComponents() throws Exception
	{
        return getPasswordExpUIComponents(HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONObject getPasswordExpUIComponents(ADSResourceBundle rb) throws Exception
    {
        return getScheduleTimePeriods(rb);
    }
    
    /**
     * Rebuilds the edit-form JSON for one schedule. It returns the non-empty details columns, the
     * per-day mail settings, the expired-user mail, and the selected accounts with their first
     * page of domains and groups. It also returns the run time split into hour and minute. The
     * inner joins need at least one mail row, one account row and one Calendar row for the
     * schedule, otherwise the query returns nothing. Exceptions are logged and whatever was
     * collected is returned.
     */
    public static JSONObject getSchedulerDetails (Long scheduleId)
    {
        JSONObject scheduleProps = new JSONObject();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365PasswordExpScheduleDetails"));
            Join scheduleMailJoin = new Join("O365PasswordExpScheduleDetails", "O365PasswordExpMailDetails", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            Join scheduleAccountJoin = new Join("O365PasswordExpMailDetails", "O365PasswordExpSchedAccount", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            Join scheduleCalendarJoin = new Join("O365PasswordExpSchedAccount", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            query.addJoin(scheduleMailJoin);
            query.addJoin(scheduleAccountJoin);
            query.addJoin(scheduleCalendarJoin);
            query.addSelectColumn(Column.getColumn("O365PasswordExpScheduleDetails", "*"));
            query.addSelectColumn(Column.getColumn("O365PasswordExpMailDetails", "*"));
            query.addSelectColumn(Column.getColumn("O365PasswordExpSchedAccount", "*"));
            query.addSelectColumn(Column.getColumn("Calendar", "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("O365PasswordExpMailDetails", "DAYS"), false));
            query.setCriteria(new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"),  scheduleId, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Row notificationRow = dObj.getFirstRow("O365PasswordExpScheduleDetails");
            List<String> columns = notificationRow.getColumns();
            for (String column:columns)
            {
                // Null and empty-string columns are left out, so the form receives only values
                // that were set. FILE_TYPE is mapped through the export type and upper-cased
                // before it is returned.
                if(notificationRow.get(column) != null && !notificationRow.get(column).toString().equals(""))
                {
                    if (column.equalsIgnoreCase("FILE_TYPE"))
                    {
                        scheduleProps.put(column, ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension((String) notificationRow.get(column)).getFileExtension().toUpperCase());
                    }
                    else
                    {
                        scheduleProps.put(column, notificationRow.get(column));
                    }
                }
            }
            scheduleProps.put("SCHEDULE_ID", scheduleId);
            Iterator mailIterator = dObj.getRows("O365PasswordExpMailDetails");
            JSONArray mailArray = new JSONArray();
            while(mailIterator.hasNext())
            {
                Row mailRow = (Row)mailIterator.next();
                JSONObject mailObj = new JSONObject();
                // Non-negative DAYS rows become entries of SCHEDULE_MAIL_DATA. The negative row,
                // written by createSchedule with DAYS -1 for expired passwords, is flattened into
                // the EXPIRED_MAIL_* keys instead.
                if((Long)mailRow.get("DAYS") >= 0)
                {
                    mailObj.put("MAIL_DAY", mailRow.get("DAYS"));
                    mailObj.put("MAIL_SUBJECT", mailRow.get("MAIL_SUBJECT"));
                    mailObj.put("MAIL_MESSAGE", mailRow.get("MAIL_MESSAGE"));
                    mailObj.put("MAIL_PRIORITY", mailRow.get("MAIL_PRIORITY"));
                    mailObj.put("MAIL_ATTACHMENT", mailRow.get("MAIL_ATTACHMENT"));
                    mailArray.put(mailObj);
                }
                else
                {
                    scheduleProps.put("EXPIRED_MAIL_SUBJECT", mailRow.get("MAIL_SUBJECT"));
                    scheduleProps.put("EXPIRED_MAIL_MESSAGE", mailRow.get("MAIL_MESSAGE"));
                    scheduleProps.put("EXPIRED_MAIL_PRIORITY", mailRow.get("MAIL_PRIORITY"));
                    scheduleProps.put("EXPIRED_MAIL_ATTACHMENT", mailRow.get("MAIL_ATTACHMENT"));
                }
            }
            scheduleProps.put("SCHEDULE_MAIL_DATA", mailArray);
            Iterator accountIterator = dObj.getRows("O365PasswordExpSchedAccount");
            JSONObject selectedDomain = new JSONObject();
            JSONObject selectedGroups = new JSONObject();
            JSONArray selectAccountArr = new JSONArray();
            while(accountIterator.hasNext())
            {
                Row selectAccountRow = (Row)accountIterator.next();
                selectAccountArr.put(selectAccountRow.get("O365_ACCOUNT_ID"));
                // For each selected account, the first page of domains and groups is loaded with
                // this schedule's selections marked; navigation is null, so the page holds 25
                // rows. The user id comes from the current logged-in credential, not from the
                // schedule's USER_ID.
                selectedDomain.put(selectAccountRow.get("O365_ACCOUNT_ID").toString(), getPasswordExpReportDetails(scheduleId, Long.parseLong(selectAccountRow.get("O365_ACCOUNT_ID").toString()), AuthUtil.getUserCredential().getUserId(), null, "O365Domains"));
                selectedGroups.put(selectAccountRow.get("O365_ACCOUNT_ID").toString(), getPasswordExpReportDetails(scheduleId, Long.parseLong(selectAccountRow.get("O365_ACCOUNT_ID").toString()), AuthUtil.getUserCredential().getUserId(), null, "O365Groups"));
            }
            scheduleProps.put("SELECTED_ACCOUNTS", selectAccountArr);
            scheduleProps.put("SELECTED_DOMAINS", selectedDomain);
            scheduleProps.put("SELECTED_GROUPS", selectedGroups);
            Row calendarRow = dObj.getFirstRow("Calendar");
            // When UNIT_OF_TIME is Minutes, TIME_OF_DAY holds minutes since midnight and is split,
            // so 570 gives MIN_OF_HOUR 30 and TIME_OF_DAY 9. Any other unit passes TIME_OF_DAY
            // through with MIN_OF_HOUR 0.
            Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
            Long minOfHour = 0L;
            String unitOfTime = (String) calendarRow.get("UNIT_OF_TIME");
            if(unitOfTime.equalsIgnoreCase("Minutes"))
            {
                minOfHour = timeOfDay%60L;
                timeOfDay /= 60;
            }
            scheduleProps.put("TIME_OF_DAY", timeOfDay);
            scheduleProps.put("MIN_OF_HOUR", minOfHour);
            scheduleProps.put("DAY_OF_WEEK", calendarRow.get("DAY_OF_WEEK"));
            // This is the same helper createSchedule calls with false. Here it is called with true
            // and with the schedule owner's USER_ID rather than the viewer's.
            SchedulerUtil.getScheduleTimeByTimeZone(scheduleProps, (Long)notificationRow.get("USER_ID"), true);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return scheduleProps;
    }
    
    /**
     * One paging routine serves three tables chosen by tableName. O365Groups and O365Domains rows
     * are filtered by account and flagged is_Selected when this schedule picked them.
     * O365PasswordExpNotifyDetails, the per-user send history, is filtered by schedule. The
     * routine applies search and sort from navigation, counts matches, clamps the page and fetches
     * it; for groups and domains it also returns every selected object. navigation is updated in
     * place, and exceptions are logged and the partly filled model returned.
     */
    public static JSONObject getPasswordExpReportDetails(Long scheduleId, Long accountId, Long userId, JSONObject navigation, String tableName) throws Exception
    {
        JSONObject dataModel = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        // Maps each table's UI column key to its database column, keyed by the lower-cased table
        // name. Only the search code uses it; for example, the EMAIL key of the history table
        // searches EMAIL_ADDRESS.
        String columnDetails ="{\"o365groups\":{\"GROUP_NAME\":\"DISPLAY_NAME\",\"GROUP_TYPE\":\"GROUP_TYPE\",\"EMAIL_ADDRESS\":\"EMAIL_ADDRESS\" },\"o365domains\":{\"DOMAIN_NAME\":\"DOMAIN_NAME\",\"O365_DOMAIN_ID\":\"O365_DOMAIN_ID\" },\"o365passwordexpnotifydetails\":{\"EMAIL\":\"EMAIL_ADDRESS\",\"BASE_TABLE\":\"O365PasswordExpNotifyDetails\",\"DISPLAY_NAME\":\"DISPLAY_NAME\",\"O365_ACCOUNT\":\"O365_ACCOUNT_NAME\",\"SENT_ON\":\"LAST_NOTIFICATION_ON\",\"STATUS\":\"STATUS\",\"IS_MAIL_SENT\":\"IS_MAIL_SENT\" } }";
        JSONObject tableColumns = new JSONObject(columnDetails);
        String[] columnList = null;
        String joinTableName = null;
        try
        {
            // History rows belong to a schedule, while group and domain rows belong to an account,
            // so the base filter differs by table.
            Criteria crit = tableName.equalsIgnoreCase("O365PasswordExpNotifyDetails") ? new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL) : new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            int selectedCount=0;
            String[] columns = null;
            // columns are the UI search keys, and columnList holds the database columns selected
            // and returned. columnList[0] doubles as the default sort column and as the key joined
            // to the selection table.
            if(tableName.equalsIgnoreCase("O365Groups"))
            {
                joinTableName = "O365PasswordExpSchedGroups";
                columns = new String[]{"GROUP_NAME","GROUP_TYPE", "EMAIL_ADDRESS"};
                columnList = new String[] {"GROUP_ID","DISPLAY_NAME","GROUP_TYPE", "EMAIL_ADDRESS"};
            
            }
            else if(tableName.equalsIgnoreCase("O365Domains"))
            {
                joinTableName = "O365PasswordExpSchedDomains";
                columns = new String[]{"DOMAIN_NAME","O365_DOMAIN_ID"};
                columnList = new String[] {"DOMAIN_NAME", "O365_DOMAIN_ID", "O365_ACCOUNT_ID"};
            }
            if(navigation!=null)
            {
                // Page size and page number arrive as strings and go through Integer.parseInt. A
                // non-numeric value throws and is handled by the outer catch, leaving the model
                // mostly empty.
                recPerPage = (navigation.has("RECORDS_PER_PAGE")) ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : recPerPage;
                pageNav = (navigation.has("PAGE_NAVIGATION")) ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", null)) : pageNav;
                JSONObject columnObject = tableColumns.optJSONObject(tableName.toLowerCase());
                JSONObject searchQuery = (navigation.has("SEARCH_QUERY")) ? navigation.optJSONObject("SEARCH_QUERY") : null;
                // The history table gets its column lists only in this branch, so it is expected
                // to be requested with navigation. Rows are limited to the schedule's current
                // accounts, or to a single account with FILTER_BY_ACCOUNT, and the account ids are
                // returned as SCHEDULED_ACCOUNTS.
                if(tableName.equalsIgnoreCase("O365PasswordExpNotifyDetails"))
                {
                    columns = new String[]{ "DISPLAY_NAME", "EMAIL", "O365_ACCOUNT", "SENT_ON", "STATUS", "IS_MAIL_SENT" };
                    columnList = new String[]{ "DISPLAY_NAME", "EMAIL_ADDRESS", "O365_ACCOUNT_NAME", "LAST_NOTIFICATION_ON", "STATUS", "IS_MAIL_SENT"};
                    Criteria accountCrit = new Criteria(Column.getColumn("O365PasswordExpSchedAccount", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
                    DataObject dObj = CommonUtil.getPersistence().get("O365PasswordExpSchedAccount", accountCrit);
                    Iterator it = dObj.getRows("O365PasswordExpSchedAccount");
                    JSONArray scheduledAccounts = new JSONArray();
                    while (it.hasNext())
                    {
                        Row schedAcc = (Row) it.next();
                        scheduledAccounts.put(schedAcc.get("O365_ACCOUNT_ID"));
                    }
                    if (navigation.has("FILTER_BY_ACCOUNT"))
                    {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), navigation.getLong("FILTER_BY_ACCOUNT"), QueryConstants.EQUAL));
                    }
                    else
                    {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), JSONUtil.getStringArray(scheduledAccounts), QueryConstants.IN));
                    }
                    dataModel.put("SCHEDULED_ACCOUNTS", scheduledAccounts);
                }
                if(searchQuery!=null && searchQuery.length()>0 && columns !=null)
                {
                    for(String column : columns)
                    {
                        // Each non-empty search value adds a CONTAINS filter on the mapped column.
                        // SENT_ON is excluded here because it carries a date-range object, which
                        // is handled just below as a BETWEEN on LAST_NOTIFICATION_ON.
                        if(searchQuery.has(column) && !(searchQuery.optString(column, null).equalsIgnoreCase("")) && !column.equalsIgnoreCase("SENT_ON"))
                        {
                            crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.optString(column, null)), searchQuery.optString(column, null), QueryConstants.CONTAINS, false));
                        } 
                        if(column.equalsIgnoreCase("SENT_ON") && searchQuery.has("SENT_ON"))
                        {
                            String searchCol = "LAST_NOTIFICATION_ON";
                            String searchTable = "O365PasswordExpNotifyDetails";
                            JSONObject dateObj = searchQuery.optJSONObject("SENT_ON");
                            crit = crit.and(getPasswordExpDateCriteria(dateObj, searchTable, searchCol));  
                        }
                    }
                }
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            if(navigation!=null && navigation.has("IS_SORTED"))
            {
                // The caller's SORT_COLUMN is used as a column name of this table and IS_SORTED as
                // the direction. The column name is also written into navigation with the value
                // true, so the client sees which column is sorted.
                SortColumn sortCol = new SortColumn(Column.getColumn(tableName,navigation.optString("SORT_COLUMN", null)), navigation.optBoolean("IS_SORTED"));
                query.addSortColumn(sortCol);
                navigation.put(navigation.optString("SORT_COLUMN", null),true);
            }
            else
            {
                SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, columnList[0]), true);
                query.addSortColumn(sortColumn);
            }
            // The first test is implied by the second, so this block runs only for O365Groups and
            // limits them to the latest ALL_GROUPS report generation. With no
            // REPORT_GENERATION_VERSION it joins that generation's result rows; otherwise it keeps
            // rows with GENERATION_ID at or above that generation. Groups flagged IS_DELETED true
            // are dropped, while a null flag is kept.
            if(!tableName.equalsIgnoreCase("O365PasswordExpNotifyDetails") && tableName.equalsIgnoreCase("O365Groups"))
            {
                DataObject repObj = CommonUtil.getPersistence().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), "ALL_GROUPS", QueryConstants.EQUAL));
                Row reportRow = repObj.getFirstRow("O365Reports");
                Long reportId = Long.parseLong(reportRow.get("REPORT_ID").toString());
                Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, userId, accountId, false, null, false);
                if (reportGenRow != null)
                {
                    Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                    if(reportGenRow.get("REPORT_GENERATION_VERSION") ==null)
                    {
                        crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));
                        Join userJoin = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN);
                        query.addJoin(userJoin);
                    }
                    else
                    {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL));
                    }
                }
                Criteria deletedCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), true, QueryConstants.NOT_EQUAL);
                deletedCriteria = deletedCriteria.or(new Criteria(Column.getColumn(tableName, "IS_DELETED"), null, QueryConstants.EQUAL));
                crit=DBUtil.andCriteria(crit, deletedCriteria);
            }
            query.setCriteria(crit);
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            // The count is taken before the range and before the selection join, so TOTAL_COUNT
            // covers every matching object on all pages.
            int totalUsers = DBUtil.getQueryResultCount(query);
            // A page of -1 or a page past the end moves to the last page. With 53 matches at 25
            // per page, maxPageNav is 2, the remainder 3 makes the last page 3, and startCount is
            // 1 + 75 - 25 = 51. With 50 matches the last page is 2, starting at 26. With no
            // matches, pageNav becomes 0 and startCount -24, and the next check resets them to
            // page 1, start 0.
            int maxPageNav = totalUsers / recPerPage;
            if ((pageNav == -1) || pageNav > maxPageNav)
            {
                pageNav = ((totalUsers % recPerPage) == 0) ? maxPageNav : maxPageNav + 1;
            }
            startCount = 1 + ((recPerPage * pageNav) - recPerPage);
            if (pageNav <= 0)
            {
                pageNav = 1;
                startCount = 0;
            }
            if(!tableName.equalsIgnoreCase("O365PasswordExpNotifyDetails"))
            {
                // A left join whose join condition includes this schedule's id keeps every object
                // row. The selection table's SCHEDULE_ID is non-null only for objects this
                // schedule selected, and that is what drives is_Selected.
                Join selectDomainJoin = new Join(tableName, joinTableName ,new String[]{ columnList[0] },new String[]{ columnList[0] },Join.LEFT_JOIN);
                selectDomainJoin.setCriteria(new Criteria(Column.getColumn(joinTableName, "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn(tableName, columnList[0]), Column.getColumn(joinTableName, columnList[0]),QueryConstants.EQUAL)));
                query.addJoin(selectDomainJoin);
                query.addSelectColumn(Column.getColumn(joinTableName,"SCHEDULE_ID"));
            }
            // Cloned after the join but before the range, so the selected-objects query below
            // covers all pages.
            SelectQuery countQuery = (SelectQuery)query.clone();
            query.setRange(new Range(startCount, recPerPage));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray reports = new JSONArray();
           
            while (dataSet.next())
            {
                JSONObject usersDetails = new JSONObject();
                for(String aColumnList : columnList)
                {
                // Timestamp columns are read back as text in yyyy-MM-dd kk:mm:ss form and
                // reformatted in the user's date format.
                if (dataSet.getColumnType(dataSet.findColumn(aColumnList)) == Types.TIMESTAMP)
                {
                    SimpleDateFormat userSdf = TimeZoneHandler.getSimpleDateFormat(userId);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                    Date date = sdf.parse(dataSet.getValue(aColumnList).toString());
                    usersDetails.put(aColumnList, userSdf.format(date));
                }
                else
                {
                    // Null or empty values are shown as "-" so every returned column has a
                    // displayable value.
                    usersDetails.put(aColumnList, (dataSet.getValue(aColumnList) != null && !dataSet.getValue(aColumnList).equals("")) ? dataSet.getValue(aColumnList) : "-");
                }
            }
                if(!tableName.equalsIgnoreCase("O365PasswordExpNotifyDetails"))
                {
                    usersDetails.put("is_Selected",false);
                    if(dataSet.getValue("SCHEDULE_ID") != null && dataSet.getValue("SCHEDULE_ID") != "")
                    {
                        usersDetails.put("is_Selected", true);
                    }
                }
                reports.put(usersDetails);
                // endCount is the number of rows on this page. END_COUNT below adds it to the rows
                // before the page, so page 3 holding 3 rows at 25 per page gives 50 + 3 = 53.
                endCount++;
            }
            JSONArray selectedDetails = new JSONArray();
            if(!tableName.equalsIgnoreCase("O365PasswordExpNotifyDetails"))
            {
                selectedCount = 0;
                // The unpaged clone gets the paged query's criteria plus a non-null selection id,
                // so it returns every object this schedule selected; SELECTED_COUNT and
                // SELECTED_OBJECTS come from it. The page's result set is closed first because the
                // same variable and connection are reused.
                countQuery.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(joinTableName, "SCHEDULE_ID"), null, QueryConstants.NOT_EQUAL)));
                DBUtil.safeClose(dataSet);
                dataSet = relationalAPI.executeQuery(countQuery, connection);
                while(dataSet.next())
                {
                    JSONObject usersDetails = new JSONObject();
                    for(String aColumnList : columnList)
                    {
                        if (dataSet.getColumnType(dataSet.findColumn(aColumnList)) == Types.TIMESTAMP)
                        {
                            SimpleDateFormat userSdf = TimeZoneHandler.getSimpleDateFormat(userId);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                            Date date = sdf.parse(dataSet.getValue(aColumnList).toString());
                            usersDetails.put(aColumnList, userSdf.format(date));
                        }
                        else
                        {
                            usersDetails.put(aColumnList, (dataSet.getValue(aColumnList) != null && !dataSet.getValue(aColumnList).equals("")) ? dataSet.getValue(aColumnList) : "-");
                        }
                    }
                    if (!tableName.equalsIgnoreCase("O365PasswordExpNotifyDetails"))
                    {
                        usersDetails.put("is_Selected", false);
                        if (dataSet.getValue("SCHEDULE_ID") != null && dataSet.getValue("SCHEDULE_ID") != "")
                        {
                            usersDetails.put("is_Selected", true);
                        }
                    }
                    selectedDetails.put(usersDetails);
                    selectedCount++;
                }
            }
            // navigation is returned with the computed start, end, total, page size and page, so
            // the client can render the pager from the object it sent.
            if(navigation!=null)
            {
                navigation.put("START_COUNT", startCount);
                navigation.put("END_COUNT", (recPerPage * pageNav) - recPerPage + endCount);
                navigation.put("TOTAL_COUNT", totalUsers);
                navigation.put("RECORDS_PER_PAGE", recPerPage);
                navigation.put("PAGE_NAVIGATION", pageNav);
            }
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("SCHEDULE_ID", scheduleId);
            dataModel.put("REPORT_DETAILS", reports);
            dataModel.put("SELECTED_COUNT", selectedCount);
            dataModel.put("SELECTED_OBJECTS", selectedDetails);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            // Closes the connection together with whichever result set is current, which is the
            // selection one when that query ran.
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }
    
    /**
     * Returns, for each visible account id as a string, the ordered address attributes with their
     * selection flags. With a scheduleId, the rows stored for that schedule and account are used
     * in ORDER_ID order. With no scheduleId, or when none are stored, the defaults
     * primarySMTPAddress, userPrincipalName and alternateEmailAddress are returned in that order,
     * all selected. These names are the keys sendMailToUser maps to O365Users columns. Exceptions
     * are logged and the accounts done so far are returned.
     */
    public static JSONObject getAttribute(Long scheduleId)
    {
        JSONObject attrObj = new JSONObject();
        String[] attributeValues = { "primarySMTPAddress", "userPrincipalName", "alternateEmailAddress" };
        try
        {
           JSONArray accounts = getAccountDetails();
           for(int i=0; i<accounts.length(); i++)
           {
               JSONArray attrArray = new JSONArray();
               JSONObject accountObj = accounts.optJSONObject(i);
               DataObject dObj = null;
               if(scheduleId != null)
               {
                Criteria attributeCrit = new Criteria(Column.getColumn("O365PasswordExpSchedAttributes", "O365_ACCOUNT_ID"), accountObj.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
                 SortColumn sortCol = new SortColumn(Column.getColumn("O365PasswordExpSchedAttributes", "ORDER_ID"), true);
                 dObj = CommonUtil.getPersistence().get("O365PasswordExpSchedAttributes", attributeCrit.and(new Criteria(Column.getColumn("O365PasswordExpSchedAttributes", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL))); 
                 // Sorting in memory by ORDER_ID restores the saved order, which is also the order
                 // in which addresses are tried when mailing.
                 dObj.sortRows("O365PasswordExpSchedAttributes", new SortColumn[] { sortCol });
                 if(!dObj.isEmpty())
                 {
                    Iterator iterator = dObj.getRows("O365PasswordExpSchedAttributes");
                    while(iterator.hasNext())
                    {
                       Row attributeRow = (Row)iterator.next();
                       JSONObject attributes = new JSONObject();
                       attributes.put("ATTRIBUTE_NAME",attributeRow.get("ATTRIBUTE_NAME"));
                       attributes.put("is_Selected", attributeRow.get("IS_SELECTED"));
                       attrArray.put(attributes);
                    }
                }
               }
               if((scheduleId == null) || (dObj == null) || (dObj.isEmpty()))
               {
                   for(String attributeValue : attributeValues)
                   {
                       JSONObject attributes = new JSONObject();
                       attributes.put("ATTRIBUTE_NAME", attributeValue);
                       attributes.put("is_Selected", true);
                       attrArray.put(attributes);
                   }
               }
               attrObj.put(accountObj.get("ACCOUNT_ID").toString(), attrArray);

           }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return attrObj;
    }
    
    /**
     * Resolves the default resource bundle for userId and delegates.
     */
    public static void exportPasswordExpNotifyDetail(Long scheduleId, Long userId, String fileType, JSONObject filters, HttpServletResponse response)
    {
       exportPasswordExpNotifyDetail(scheduleId, userId, fileType, filters, response, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Exports a schedule's notification history straight to the HTTP response. It applies the same
     * account filter, text search and SENT_ON date range as the history table, but neither limits
     * rows to the schedule's current accounts nor offers the IS_MAIL_SENT search key. The title is
     * localised, and the description comes from the schedule's details row. Failures are logged,
     * not rethrown.
     */
    public static void exportPasswordExpNotifyDetail(Long scheduleId, Long userId, String fileType, JSONObject filters, HttpServletResponse response, ADSResourceBundle rb)
    {
        try
        {
        DataObject dObj = CommonUtil.getPersistence().get("O365PasswordExpScheduleDetails", new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL));
             String title = "o365.admin.pass_exp.pass_exp_notify";
             String description = (String)dObj.getFirstRow("O365PasswordExpScheduleDetails").get("DESCRIPTION");
            JSONObject exportDetails = new JSONObject();
            // UI search key to column map for the history table, used to turn each search key into
            // the column it filters.
            JSONObject columnObject = new JSONObject("{\"EMAIL\":\"EMAIL_ADDRESS\",\"BASE_TABLE\":\"O365PasswordExpNotifyDetails\",\"DISPLAY_NAME\":\"DISPLAY_NAME\",\"O365_ACCOUNT\":\"O365_ACCOUNT_NAME\",\"SENT_ON\":\"LAST_NOTIFICATION_ON\",\"STATUS\":\"STATUS\" }");
            exportDetails.put("TITLE", rb.getString(title));
            exportDetails.put("DESCRIPTION", description);
            exportDetails.put("FILE_TYPE", fileType);
            exportDetails.put("RESPONSE", response);
            exportDetails.put("SORT_COLUMN", filters.optString("SORT_COLUMN"));
            exportDetails.put("IS_SORTED", filters.optBoolean("IS_SORTED"));
            Criteria notificationCrit = new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            String[] columns = { "DISPLAY_NAME", "EMAIL", "O365_ACCOUNT", "SENT_ON", "STATUS" };
            if(filters.has("FILTER_BY_ACCOUNT"))
            {
                 notificationCrit = notificationCrit.and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "O365_ACCOUNT_ID"), filters.getLong("FILTER_BY_ACCOUNT"),  QueryConstants.EQUAL)); 
            
            }
            JSONObject searchQuery = (filters.has("SEARCH_QUERY")) ? filters.optJSONObject("SEARCH_QUERY") : null;
            if (searchQuery != null)
            {
                for (String column : columns)
                {
                    // Text keys add CONTAINS filters. SENT_ON is skipped inside the loop and
                    // applied once afterwards as a date range.
                    if (searchQuery.has(column) && !(searchQuery.optString(column, null).equalsIgnoreCase("")) && !column.equalsIgnoreCase("SENT_ON"))
                        {
                            notificationCrit = notificationCrit.and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", columnObject.optString(column, null)), searchQuery.optString(column, null), QueryConstants.CONTAINS, false));
                        }
                    }
                    if (searchQuery.has("SENT_ON"))
                    {
                        JSONObject dateObj = searchQuery.optJSONObject("SENT_ON");
                        notificationCrit = notificationCrit.and(getPasswordExpDateCriteria(dateObj, "O365PasswordExpNotifyDetails", "LAST_NOTIFICATION_ON"));
                    }
                }
            // A non-null response makes the exporter write to the response instead of to a file.
            exportPasswordExpReport(scheduleId, userId, notificationCrit, exportDetails, response);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Resolves the default resource bundle for userId and delegates.
     */
    public static String exportPasswordExpReport(Long scheduleId,Long userId,Criteria exportCri,JSONObject attachmentDetails,HttpServletResponse response) throws Exception
    {
        return exportPasswordExpReport(scheduleId, userId, exportCri, attachmentDetails, response, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Exports history rows that match exportCri and this schedule as a five-column report with
     * localised headers and a description header. The file name is a timestamp-based stem without
     * an extension; callers that attach the file append the export type's extension. When no row
     * matches it exports nothing and returns null. Without a response it writes to
     * DEFAULT_FILE_STORAGE_LOCATION and blocks until the job completes; with a response it writes
     * there instead.
     */
    public static String exportPasswordExpReport(Long scheduleId,Long userId,Criteria exportCri,JSONObject attachmentDetails,HttpServletResponse response, ADSResourceBundle rb) throws Exception
    {
        Table table = Table.getTable("O365PasswordExpNotifyDetails");
        SelectQuery query =  new SelectQueryImpl(table);
        JSONObject visibleColumns = new JSONObject();
        ArrayList<Column> selectColumns = new ArrayList<>();
        ArrayList<Properties> columnList = new ArrayList<>();
        String[] colName =
            {
                "DISPLAY_NAME", "EMAIL_ADDRESS", "O365_ACCOUNT_NAME", "LAST_NOTIFICATION_ON", "STATUS"
            };
        String[] colDisplayName =
            {
                "o365.admin.pass_exp.user_name", "o365.admin.pass_exp.email", "o365.admin.pass_exp.o365_account", "o365.admin.pass_exp.sent_on", "o365.admin.pass_exp.status"
            };
        
        // COLUMN_ID, visibleColumns and the select list are all built from the same index, so
        // colName and colDisplayName must stay index-matched.
        for(int i = 0; i < colName.length; i++)
        {
                Properties prop = new Properties();
                prop.put("COLUMN_ID", i);
                prop.put("COLUMN_NAME",colName[i]);
                prop.put("COLUMN_ALIAS",colName[i]);
                prop.put("COLUMN_DISPLAY_NAME",rb.getString(colDisplayName[i]));
                columnList.add(prop);
                visibleColumns.put(colName[i],i);
                selectColumns.add(Column.getColumn("O365PasswordExpNotifyDetails",colName[i]));
            }
        query.addSelectColumns(selectColumns);
        // Manager and admin exports pass no SORT_COLUMN, so they sort by LAST_NOTIFICATION_ON
        // ascending; the UI export passes its current sort.
        SortColumn sortCol = (!attachmentDetails.optString("SORT_COLUMN", "").isEmpty()) ? new SortColumn(Column.getColumn("O365PasswordExpNotifyDetails", attachmentDetails.optString("SORT_COLUMN", null)), attachmentDetails.optBoolean("IS_SORTED")) :new SortColumn(Column.getColumn("O365PasswordExpNotifyDetails", "LAST_NOTIFICATION_ON"), true);
        query.addSortColumn(sortCol);
        query.setCriteria(exportCri.and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)));
        String fileName = "Password_Expiry_Notification_report_" + System.currentTimeMillis();
        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
        ArrayList<Properties>exportColumns = columnList;
        for (int i = 0; i < exportColumns.size(); i++)
        {
            Properties exportCol = exportColumns.get(i);
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_ALIAS"), exportCol.getProperty("COLUMN_DISPLAY_NAME"), i);
            exportColumnList.add(exportColumn);
        }
        ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(attachmentDetails.optString("TITLE", null), userId, true);
        exportConfig.dataProvider = new ReportExporter.DefaultDataProvider(query);
        exportConfig.setExportColumns(exportColumnList);
        exportConfig.setFilePath(DEFAULT_FILE_STORAGE_LOCATION, fileName);
        exportConfig.setResourceBundle(rb);
        exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), attachmentDetails.optString("DESCRIPTION", null)).addHeaderProperty(rb.getString("o365.common.text.generation_time"), com.calvodex.o365.server.common.TimeZoneHandler.getCurrentTime(userId));
        exportConfig.setExportType(attachmentDetails.optString("FILE_TYPE", null)); 
        exportConfig.setUserId(userId); 
        // The count runs the full query first, so an empty result produces no file and a null
        // return.
        if(DBUtil.getQueryResultCount(query) > 0)
        {
            if (response == null)
            {
                exportConfig.export();
                while (!exportConfig.exportJob.isCompleted())
                {
                    Thread.sleep(1000); //Wait for the asynchronous export to finish before its file name is used
                }
            }
            else
            {
                exportConfig.export(response);
            }
            return fileName;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns true when no other schedule already uses the name. On an edit the schedule's own id
     * is excluded, so keeping the same name passes. It compares against the name stored in the
     * details table, which has no timestamp suffix.
     */
    public static boolean checkScheduleName(JSONObject scheduleProps) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_NAME"), scheduleProps.optString("SCHEDULE_NAME", null), QueryConstants.EQUAL, false);
        if (scheduleProps.has("SCHEDULE_ID"))
        {
            crit = crit.and(new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleProps.getLong("SCHEDULE_ID"), QueryConstants.NOT_EQUAL));
        }
        DataObject dObj = CommonUtil.getPersistence().get("O365PasswordExpScheduleDetails", crit);
        Iterator it = dObj.getRows("O365PasswordExpScheduleDetails");
        return !it.hasNext();
    }
    
   /**
    * Builds a BETWEEN criterion on a timestamp column shifted into the display time zone. The
    * shift is the raw-offset difference, in whole minutes, between the zone TimeZoneHandler gives
    * for a null user and the JVM default zone; raw offsets ignore daylight saving. For a +5:30
    * display zone on a +0 server, the difference is 19,800,000 ms, hour 5 and minute 330 % 60 +
    * 300 = 330. For -3:30, Java's % keeps the sign, giving -30 + -180 = -210. START_DATE is
    * required, while a missing END_DATE reads as 0.
    */
   public static Criteria getPasswordExpDateCriteria(JSONObject dateObj, String tableName, String columnName) throws Exception
   {
        TimeZone tz = TimeZoneHandler.getSimpleDateFormat(null).getTimeZone();
        TimeZone tt = TimeZone.getDefault();
        int rawOffset = tz.getRawOffset();
        int srawOffset = tt.getRawOffset();
        rawOffset = rawOffset - srawOffset;
        int hour = (rawOffset / (1000 * 60 * 60));
        int minute = ((rawOffset / (1000 * 60)) % 60) + (hour * 60); 
        
        // DATEADD receives the minute count and unit as reserved, unquoted parameters, so the
        // comparison is made on the shifted column value.
        Function dateInTZ = Column.createFunction("DATEADD", new Object[]
        {
            Column.getColumn(tableName, columnName), new Function.ReservedParameter("" + minute),
            new Function.ReservedParameter("minute")
        });
        dateInTZ.setDataType("TIMESTAMP");
        Date startDate = TimeZoneHandler.getDBTime(dateObj.getLong("START_DATE"));
        Date endDate = TimeZoneHandler.getDBTime(dateObj.optLong("END_DATE"));
        return new Criteria(dateInTZ, new Date[]
        {
            startDate, endDate
        }, QueryConstants.BETWEEN);
    }

    /**
     * Uses the default resource bundle for the status texts written to history rows.
     */
    public static void sendMailToUser(DataObject dObj, Row notifyRow, Long accountId, Long scheduleId, String accountName) throws Exception
    {
        sendMailToUser(dObj, notifyRow, accountId, scheduleId, accountName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Runs one account's part of a schedule. It selects the account's users whose passwords can
     * expire, narrowed by the schedule's domains, groups and the latest PASSWORD_EXPIRY_USERS
     * report. In batches of 500 it decides per user whether to mail, sends to the first usable
     * address attribute and records one history row per attempt. dObj must hold this schedule's
     * mail, attribute, domain and group rows, and notifyRow its details row. A user already
     * notified by this schedule since midnight is skipped, and errors are logged, not rethrown.
     */
    public static void sendMailToUser(DataObject dObj, Row notifyRow, Long accountId, Long scheduleId, String accountName, ADSResourceBundle rb) throws Exception
    {
        DataSet dataSet = null;
        RelationalAPI  relationalAPI = RelationalAPI.getInstance();
        Connection connection = relationalAPI.getConnection();
        try
        {
            // Maps the attribute names stored in O365PasswordExpSchedAttributes to the O365Users
            // columns that hold each address.
            JSONObject colNames = new JSONObject("{\"userPrincipalName\":\"USER_PRINCIPAL_NAME\",\"primarySMTPAddress\":\"PROXY_ADDRESSES\",\"alternateEmailAddress\":\"ALTERNATE_EMAIL_ADDRESS\"}"); 
            // The selected attribute rows for this account, in ORDER_ID order, become the list of
            // columns tried for each user's address; the first usable one wins.
            Criteria recipientCri = new Criteria(Column.getColumn("O365PasswordExpSchedAttributes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            recipientCri = recipientCri.and(new Criteria(Column.getColumn("O365PasswordExpSchedAttributes", "IS_SELECTED"), true, QueryConstants.EQUAL)); 
            SortColumn sortCol = new SortColumn(Column.getColumn("O365PasswordExpSchedAttributes", "ORDER_ID"), true);
            dObj.sortRows("O365PasswordExpSchedAttributes", new SortColumn[] { sortCol });
            Iterator iter = dObj.getRows("O365PasswordExpSchedAttributes",recipientCri);
            ArrayList<String> selectedColumns = new ArrayList<>();
            while(iter.hasNext())
            {
                Row attributeRow = (Row) iter.next();
                String attributeName = (String) attributeRow.get("ATTRIBUTE_NAME");
                String columnName = colNames.optString(attributeName, null);
                selectedColumns.add(columnName);
            }
            // Base user filter: passwords that can expire, this account, the managed-recipient
            // criteria, not deleted and an expiry date present. The two flags optionally also
            // exclude disabled and unlicensed users.
            Criteria userCrit = new Criteria(Column.getColumn("O365Users", "PWD_NEVER_EXPIRES"),false,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL).and(ManageLicenseHandler.getManageRecipientCriteria("O365Users"))); 
            userCrit = userCrit.and(Column.getColumn("O365Users", "IS_DELETED"), true, QueryConstants.NOT_EQUAL);
            if((Boolean)notifyRow.get("EXCLUDE_DISABLED_USERS"))
            {
                userCrit = userCrit.and(Column.getColumn("O365Users", "ACCOUNT_DISABLED"), true, QueryConstants.NOT_EQUAL);
            }
            if((Boolean)notifyRow.get("EXCLUDE_UNLICENSED_USERS"))
            {
                userCrit = userCrit.and(Column.getColumn("O365Users", "IS_LICENSED"), false, QueryConstants.NOT_EQUAL);
            }
            userCrit = userCrit.and(new Criteria(Column.getColumn("O365Users", "PASSWORD_EXPIRY_DATE"), null, QueryConstants.NOT_EQUAL));
           
            SelectQuery userquery=new SelectQueryImpl(Table.getTable("O365Users"));
            // Limits users to the latest PASSWORD_EXPIRY_USERS report generation seen by the
            // schedule owner, using the same join-or-generation rule as the group table. When
            // there is no generation row, no such limit applies.
            Row reportGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("PASSWORD_EXPIRY_USERS"), (Long) notifyRow.get("USER_ID"), accountId, false, null, false);
            if (reportGenRow != null)
            {
              Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
              if(reportGenRow.get("REPORT_GENERATION_VERSION") == null)
              {
                  userCrit = userCrit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));
                  Join userjoin = new Join(Table.getTable("O365Users"), Table.getTable("O365ObjectReportResult"), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN);
                  userquery.addJoin(userjoin);
              }
              else
              {
                 userCrit = userCrit.and(new Criteria(Column.getColumn("O365Users", "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL));
              }
            }

            // Domains are OR'ed together as LIKE patterns on the principal name; a domain d
            // becomes the pattern "*@d*".
            Iterator domainIt = dObj.getRows("O365PasswordExpSchedDomains");
            
            Criteria domainCrit = null;
           
            
            while(domainIt.hasNext())
            {
                Row domainRow = (Row) domainIt.next();
                if(domainCrit == null)
                {
                    domainCrit = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"),"*@"+domainRow.get("DOMAIN_NAME")+"*",QueryConstants.LIKE);
                }
                else
                {
                     domainCrit = domainCrit.or(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"),"*@"+domainRow.get("DOMAIN_NAME")+"*",QueryConstants.LIKE));
                }
            }
            // When groups are selected, users must also be members, found through a subquery of
            // non-deleted memberships in this schedule's groups. That subquery is AND'ed with the
            // domain patterns, so with both set a user must match a domain and belong to a group.
            // With neither set, domainCrit stays null.
            Iterator groupIterator = dObj.getRows("O365PasswordExpSchedGroups");
            if(groupIterator.hasNext())
            {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("o365GroupMembers"));
                Join groupJoin = new Join(Table.getTable("o365GroupMembers"),Table.getTable("o365PasswordExpSchedGroups"), new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"},Join.INNER_JOIN);
                subQuery.setCriteria(new Criteria(Column.getColumn("o365PasswordExpSchedGroups", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("o365GroupMembers", "IS_DELETED"),false,QueryConstants.EQUAL)));
                subQuery.addSelectColumn(Column.getColumn("o365GroupMembers","OBJECT_ID"));
                subQuery.addJoin(groupJoin);
                DerivedColumn dc = new DerivedColumn("OBJECT_ID",subQuery);
                if(domainCrit == null)
                {
                    domainCrit = new Criteria(Column.getColumn("O365Users","OBJECT_ID") ,dc, QueryConstants.IN);
                }
                else
                {
                    domainCrit= domainCrit.and(new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), dc, QueryConstants.IN));
                }
            }
            userquery.setCriteria(userCrit.and(domainCrit));
            SortColumn userSortCol = new SortColumn(Column.getColumn("O365Users", "OBJECT_ID"), true);
            // The clone is taken before sorting and before selecting all columns, so it selects
            // only USER_PRINCIPAL_NAME and can serve as an IN subquery.
            SelectQuery userQueryClone = (SelectQuery) userquery.clone();
            userquery.addSortColumn(userSortCol);
            userquery.addSelectColumn(Column.getColumn("O365Users", "*"));
            userQueryClone.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
            // Gets the latest LAST_NOTIFICATION_ON per user principal name for this schedule. It
            // drives both the once-a-day skip and the retry window below.
            SelectQuery notifyDetailQuery =  new SelectQueryImpl(Table.getTable("O365PasswordExpNotifyDetails"));
            notifyDetailQuery.addSelectColumn(Column.getColumn("O365PasswordExpNotifyDetails","USER_PRINCIPAL_NAME"));
            Column maxLastNotificationOn = Column.getColumn("O365PasswordExpNotifyDetails","LAST_NOTIFICATION_ON").maximum();
            maxLastNotificationOn.setColumnAlias("MAX_LAST_NOTIFICATION_ON");
            notifyDetailQuery.addSelectColumn(maxLastNotificationOn);
            notifyDetailQuery.addGroupByColumn(Column.getColumn("O365PasswordExpNotifyDetails","USER_PRINCIPAL_NAME"));
            int totalCount = DBUtil.getQueryResultCount(userquery);
            int recPerBatch = 500;
            int batchNav = 1;
            // The batch count is the ceiling of the total over 500. For example, 1,234 users give
            // 3 batches starting at 1, 501 and 1001, and 0 users give no batch. The user query is
            // sorted by OBJECT_ID so the batches page through one fixed order.
            int maxPage = (totalCount % recPerBatch == 0) ? totalCount / recPerBatch : (totalCount / recPerBatch) + 1;
            logger.info("Password Expiry Notification : query to select users to send mail to  : " + relationalAPI.getSelectSQL(userquery));
            while (batchNav <= maxPage)
            {
                int startCount = (totalCount != 0) ? (1 + ((recPerBatch * batchNav) - recPerBatch)) : 0;
                startCount = startCount < 0 ? 0 : startCount;
                userquery.setRange(new Range(startCount, recPerBatch));
                // The subquery is the unpaged candidate list, so each batch reloads
                // last-notification times for all candidate users, not only its own 500.
                DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME",userQueryClone);
                notifyDetailQuery.setCriteria(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails","USER_PRINCIPAL_NAME"),dc,QueryConstants.IN).and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL)));
                batchNav++;
                // Each batch gathers its history rows in its own DataObject and adds them in one
                // call at the end. An exception in a batch is logged, and the loop goes on to the
                // next batch.
                DataObject mailDataObj = new  WritableDataObject();
                try
                {
                    DataSet notifyDetailDS = relationalAPI.executeQuery(notifyDetailQuery, connection);
                    Map<String, Timestamp> lastNotifyDetails = new HashMap<>();
                    try
                    {
                        while(notifyDetailDS.next()) 
                        {
                            String userPrincipalName = notifyDetailDS.getAsString("USER_PRINCIPAL_NAME");
                            Timestamp lastNotificationOn = (Timestamp)notifyDetailDS.getValue("MAX_LAST_NOTIFICATION_ON");
                            lastNotifyDetails.put(userPrincipalName, lastNotificationOn);
                        }
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.INFO, e.getMessage(), e);
                    }
                    finally
                    {
                        DBUtil.safeClose(notifyDetailDS);
                    }
                    dataSet = relationalAPI.executeQuery(userquery, connection);
                    while (dataSet.next())
                    {
                        String userName =(String)dataSet.getValue("DISPLAY_NAME");
                        String userPrincipalName = (String)dataSet.getValue("USER_PRINCIPAL_NAME");
                        // Both dates are formatted for the schedule's USER_ID, the user who
                        // created it, and fill %lastPasswordChange% and %dateTime% in the mail
                        // body.
                        String lastPasswordChange = TimeZoneHandler.getDateTime(((Timestamp) dataSet.getValue("LAST_PWD_CHANGE_TIME")).getTime(), (Long) notifyRow.get("USER_ID"));
                        String dateTime = TimeZoneHandler.getDateTime(((Timestamp) dataSet.getValue("PASSWORD_EXPIRY_DATE")).getTime(),(Long) notifyRow.get("USER_ID"));
                        Long expireOn = ((Timestamp)dataSet.getValue("PASSWORD_EXPIRY_DATE")).getTime();
                        // Whole days left, truncated toward zero. 36 hours ahead gives 1 and 10
                        // hours ahead gives 0. 10 hours past expiry also gives 0, so it still
                        // counts as not expired, while 30 hours past gives -1.
                        Long noOfDays = (expireOn - (new Timestamp(System.currentTimeMillis()).getTime())) / (1000*60*60*24);
                        Long scheduleType = (Long) notifyRow.get("SCHEDULE_TYPE");
                        Boolean isExpiredMailEnabled = (Boolean) notifyRow.get("NOTIFY_PASSWORD_EXPIRED_USERS");
                        Boolean isResendMailEnabled = (Boolean) notifyRow.get("RETRY_NOTIFICATION");
                        Boolean isSendMail = false;
                        Boolean isExpiredMail = false;
                        Row notificationDetailRow = null;
                        // Daily and weekly schedules use the first mail row whose DAYS is not -1.
                        // They mail while the days left are below that value, and on the expiry
                        // day itself when DAYS is 0, subject to the once-a-day check. With DAYS 7,
                        // 3 days left sends but 7 or 10 do not.
                        if ((scheduleType != ON_SPECIFIC_DAY) && (noOfDays >= 0))
                        {
                            notificationDetailRow = dObj.getRow("O365PasswordExpMailDetails",new Criteria(Column.getColumn("O365PasswordExpMailDetails", "DAYS"),-1,QueryConstants.NOT_EQUAL)); 
                            Long notificationDay = (Long)notificationDetailRow.get("DAYS");
                            if ((notificationDay > noOfDays) || ((notificationDay == 0) && (noOfDays == 0)))
                            {
                                isSendMail = true;
                            }
                        }
                        else if((scheduleType == ON_SPECIFIC_DAY) && (noOfDays >= 0))
                        {
                            notificationDetailRow = dObj.getRow("O365PasswordExpMailDetails",new Criteria(Column.getColumn("O365PasswordExpMailDetails", "DAYS"),noOfDays, QueryConstants.EQUAL)); 
                            if(notificationDetailRow != null)
                            {
                                isSendMail = true;
                            }
                            else if (isResendMailEnabled)
                            {
                                Long currentTime = new Timestamp(System.currentTimeMillis()).getTime();
                                Long scheduleLastRun = 0L;
                                if(lastNotifyDetails.containsKey(userPrincipalName))
                                {
                                    scheduleLastRun = lastNotifyDetails.get(userPrincipalName).getTime();
                                }
                                scheduleLastRun = (scheduleLastRun == 0) ? (Long) notifyRow.get("SCHEDULE_CREATION_TIME") : scheduleLastRun;
                                Long dayDiff = (currentTime - scheduleLastRun) / (1000 * 60 * 60 * 24);
                                Iterator it = dObj.getRows("O365PasswordExpMailDetails",(Criteria) null);
                                while(it.hasNext())
                                {
                                    Row resendRow = (Row) it.next();
                                    Long resendDay = (Long) resendRow.get("DAYS");
                                    if ((resendDay - noOfDays >= 0) && (resendDay - noOfDays <= dayDiff))
                                    {
                                        isSendMail = true;
                                        notificationDetailRow = dObj.getRow("O365PasswordExpMailDetails",new Criteria(Column.getColumn("O365PasswordExpMailDetails", "DAYS"),resendDay, QueryConstants.EQUAL)); 
                                        break;
                                    }
                                }
                            }
                        }
                        else if ((noOfDays < 0) && isExpiredMailEnabled)
                        {
                            isSendMail = true;
                            isExpiredMail = true;
                            notificationDetailRow = dObj.getRow("O365PasswordExpMailDetails",new Criteria(Column.getColumn("O365PasswordExpMailDetails", "DAYS"),-1, QueryConstants.EQUAL)); 
                            noOfDays = Math.abs(noOfDays);
                        }
                        if(isSendMail)
                        {
                            String recipientAddress = null;
                            Boolean isValidAddress = false;
                            Boolean isEmptyAddress = true;
                            String mailStatus = "";
                            // Tries the selected columns in order, skipping null, blank, "null"
                            // and "-" values. The first usable value is reduced by
                            // getRecipientAddress, and only that one is validated. isEmptyAddress
                            // stays true when every column was unusable, and that records "-" as
                            // the address.
                            for(String selectedColumn : selectedColumns)
                            {
                                recipientAddress = (String) dataSet.getValue(selectedColumn);
                                if(recipientAddress == null || recipientAddress.trim().isEmpty() || recipientAddress.trim().equalsIgnoreCase("null") ||  recipientAddress.trim().equalsIgnoreCase("-"))
                                {
                                    continue;
                                }
                                isEmptyAddress = false;
                                recipientAddress = getRecipientAddress(recipientAddress);
                                if(recipientAddress != null)
                                {
                                    isValidAddress = StrUtil.isValidEmailID(recipientAddress);
                                    break;
                                }
                            }
                            // Midnight today in the JVM's default zone. A user whose latest
                            // notification by this schedule is after it has already been handled
                            // today, so a rerun on the same day neither mails nor records them
                            // again.
                            Date now = new Date();
                            Calendar cal = new GregorianCalendar();
                            cal.setTime(now);
                            cal.set(Calendar.HOUR, 0); 
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            Date thresholdDate = cal.getTime(); 
                            boolean isMailSent = false;
                            if(lastNotifyDetails.containsKey(userPrincipalName))
                            {
                                Timestamp lastNofityUserTimestamp = lastNotifyDetails.get(userPrincipalName);
                                if ((lastNofityUserTimestamp.after(new Timestamp(thresholdDate.getTime()))))
                                { 
			                 isMailSent = true;                                
                                }
                            }
                            if (!isMailSent)
                            {
                                // An invalid address sends nothing but still records a row. Its
                                // status names the unusable address, and its IS_MAIL_SENT is false
                                // because mailStatus stays empty.
                                if(isValidAddress)
                                {
                                    String mailSubject = (String)notificationDetailRow.get("MAIL_SUBJECT");
                                    String mailBody = replaceMacro((String)notificationDetailRow.get("MAIL_MESSAGE"), userName, userPrincipalName, Long.toString(noOfDays), lastPasswordChange, dateTime);
                                    Long mailPriority = (Long)notificationDetailRow.get("MAIL_PRIORITY");
                                    // MAIL_ATTACHMENT is stored as JSON array text and parsed here
                                    // into the mail layer's FILE_NAME list.
                                    JSONArray mailAttachment = new JSONArray((String)notificationDetailRow.get("MAIL_ATTACHMENT"));
                                    JSONObject mailprops = new JSONObject();
                                    mailprops.put("TO_ADDRESSES", recipientAddress);
                                    mailprops.put("SUBJECT", mailSubject);
                                    mailprops.put("MESSAGE", mailBody);
                                    mailprops.put("PRIORITY", getPriority(mailPriority));
                                    mailprops.put("FILE_NAME", mailAttachment);
                                    mailprops.put("IMG_CONTENT", ProductHandler.getDefaultWebappContext() + "PasswordExpiryNotification");
                                    mailprops.put("FILE_NAME", mailAttachment);
                                    mailprops.put("ATTACHMENT_TYPE", "FILE");
                                    mailprops.put("DIRECTORY_PATH", DEFAULT_FILE_STORAGE_LOCATION);
                                    mailprops.put("ENABLE_HTML_FORMAT", true);
                                    mailprops.put("DECODE_IMAGE_NAME", true);
                                    logger.log(Level.FINE, "Password Expiry Notifiaction Mail Triggered - {0}"+mailprops);
                                    mailStatus = sendBulkMail(mailprops);
                                }
                                Row mailRow = new Row("O365PasswordExpNotifyDetails");
                                mailRow.set("SCHEDULE_ID", scheduleId);
                                mailRow.set("USER_PRINCIPAL_NAME",userPrincipalName);
                                mailRow.set("DISPLAY_NAME", userName);
                                // A user with no usable address is recorded with "-"; otherwise
                                // the address that was tried is recorded, even when it failed
                                // validation.
                                mailRow.set("EMAIL_ADDRESS", isEmptyAddress ? "-" : recipientAddress);
                                mailRow.set("LAST_NOTIFICATION_ON", new Timestamp(System.currentTimeMillis()));
                                mailRow.set("O365_ACCOUNT_ID", dataSet.getValue("O365_ACCOUNT_ID"));
                                mailRow.set("O365_ACCOUNT_NAME", accountName);
                                // mailStatus is a resource key from sendBulkMail and is stored in
                                // localised form, while an invalid address gets the
                                // unknown-address text followed by that address.
                                mailRow.set("STATUS", isValidAddress ? rb.getString(mailStatus) : rb.getString("o365.admin.pass_exp.unknown_smtp") + " " + ((recipientAddress != null) ? recipientAddress : ""));
                                // True only when sendBulkMail returned its success key; every
                                // failure key and the empty status leave it false.
                                mailRow.set("IS_MAIL_SENT", mailStatus.contains("o365.admin.pass_exp.mail_success")); 
                                mailRow.set("IS_EXPIRED", isExpiredMail);
                                mailDataObj.addRow(mailRow);
                            }
                        }
                    }
                    CommonUtil.getPersistence().add(mailDataObj);
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
                finally
                {
                    DBUtil.safeClose(dataSet);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            DBUtil.safeClose(connection);
        }
    }

    /**
     * For one account, mails each manager a report of their direct reports that this schedule
     * notified after currentTime. Managers are the O365Users rows whose IDENTITY appears in some
     * user's MANAGER value for the account. Each manager's address comes from PROXY_ADDRESSES,
     * then USER_PRINCIPAL_NAME, then ALTERNATE_EMAIL_ADDRESS. Each manager is handled in its own
     * try, so one failure is logged and the rest continue.
     */
    public static void sendMailToManager(DataObject dObj, Row notifyRow, Long accountId, Long scheduleId, Date currentTime)
    {
        DataSet adminDataSet = null;
        Connection connection = null;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            DataSet managerDataSet = null;
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            String reportTitle = rb.getString("o365.admin.pass_exp.pass_exp_notify");
            String reportDescription = (String) notifyRow.get("DESCRIPTION");
            String managerMailSubject = (String) notifyRow.get("ADMIN_MAIL_SUBJECT");
            String managerMailMessage = (String) notifyRow.get("ADMIN_MAIL_MESSAGE");
            Long managerMailPriority = (Long) notifyRow.get("ADMIN_MAIL_PRIORITY");
            String attachmentType = (String) notifyRow.get("FILE_TYPE");
            Boolean isCompressed = (Boolean) notifyRow.get("IS_FILE_COMPRESSED");
            JSONObject exportDetails = new JSONObject();
            exportDetails.put("TITLE", reportTitle);
            exportDetails.put("DESCRIPTION", reportDescription);
            exportDetails.put("FILE_TYPE", attachmentType);
            // Builds the day list for the %noOfDays% macro in row order, with negative days
            // replaced by the localised expired label, for example "7,3," followed by that label.
            Iterator mailDaysIterator = dObj.getRows("O365PasswordExpMailDetails");
            String adminNotifyDays = "";
            while (mailDaysIterator.hasNext())
            {
                Row mailDaysRow = (Row) mailDaysIterator.next();
                if ((Long) mailDaysRow.get("DAYS") < 0)
                {
                    adminNotifyDays += rb.getString("o365.admin.pass_exp.expired");
                }
                else
                {
                    adminNotifyDays += mailDaysRow.get("DAYS");
                }
                if (mailDaysIterator.hasNext())
                {
                    adminNotifyDays += ",";
                }
            }
            Table table = Table.getTable("O365Users");
            SelectQuery query = new SelectQueryImpl(table);
            Column selCol = Column.getColumn("O365Users", "MANAGER");
            // Subquery of the distinct non-empty MANAGER values in this account. The outer query
            // then loads the users whose IDENTITY is one of them, without an account filter of its
            // own.
            Criteria queryCriteria = new Criteria(Column.getColumn("O365Users", "MANAGER"), "", QueryConstants.NOT_EQUAL);
            queryCriteria = queryCriteria.and(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            query.setCriteria(queryCriteria.and(queryCriteria.and(new Criteria(Column.getColumn("O365Users", "MANAGER"), null, QueryConstants.NOT_EQUAL))));
            query.addSelectColumn(selCol);
            query.addGroupByColumn(selCol);
            DerivedColumn dc = new DerivedColumn("IDENTITY", query);
            query = new SelectQueryImpl(Table.getTable("O365Users"));
            query.setCriteria(new Criteria(Column.getColumn("O365Users", "IDENTITY"), dc, QueryConstants.IN));
            query.addSelectColumn(Column.getColumn("O365Users", "*"));
            connection = relationalAPI.getConnection();
            adminDataSet = relationalAPI.executeQuery(query, connection);
            while (adminDataSet.next())
            {
                try
                {
                    String managerRecipientAddress = null;
                    // Parsed anew for each manager, so the export file appended below does not
                    // pile up across managers.
                    JSONArray adminMailAttachment = new JSONArray((String) notifyRow.get("ADMIN_MAIL_ATTACHMENTS"));
                    String managerIden = (String) adminDataSet.getValue("IDENTITY");
                    String managerUPN = (String) adminDataSet.getValue("USER_PRINCIPAL_NAME");
                    String managerDisplayName = (String) adminDataSet.getValue("DISPLAY_NAME");
                    String[] managerCol =
                    {
                        "PROXY_ADDRESSES", "USER_PRINCIPAL_NAME", "ALTERNATE_EMAIL_ADDRESS"
                    };
                    // Uses a fixed address order for managers. If no column yields an address, the
                    // last value read remains, and the validity check below then logs instead of
                    // mailing.
                    for (String aManagerCol : managerCol)
                    {
                        managerRecipientAddress = (String) adminDataSet.getValue(aManagerCol);
                        if (managerRecipientAddress != null && !managerRecipientAddress.trim().isEmpty() && !managerRecipientAddress.trim().equalsIgnoreCase("null") && !managerRecipientAddress.trim().equalsIgnoreCase("-"))
                        {
                            managerRecipientAddress = getRecipientAddress(managerRecipientAddress);
                            if (managerRecipientAddress != null)
                            {
                                break;
                            }
                        }
                    }
                    query = new SelectQueryImpl(table);
                    Join join = new Join(table, Table.getTable("O365PasswordExpNotifyDetails"), new String[]{"USER_PRINCIPAL_NAME"}, new String[]{"USER_PRINCIPAL_NAME"}, Join.INNER_JOIN);
                    // Selects the direct reports of this manager that have a history row from this
                    // schedule newer than currentTime.
                    queryCriteria = new Criteria(Column.getColumn("O365Users", "MANAGER"), managerIden, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
                    query.setCriteria(queryCriteria.and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "LAST_NOTIFICATION_ON"),currentTime,QueryConstants.GREATER_THAN)));
                    query.addJoin(join);
                    query.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
                    // The same query is run for its count and wrapped as a subquery, so the export
                    // selects exactly these users' history rows. A manager with no such rows gets
                    // no mail.
                    DerivedColumn managerDC = new DerivedColumn("UPN", query);
                    managerDataSet = relationalAPI.executeQuery(query, connection);
                    if (!managerDataSet.wasNull() && DBUtil.getQueryResultCount(query) > 0)
                    {
                        Criteria exportCrit = new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "USER_PRINCIPAL_NAME"),managerDC, QueryConstants.IN);
                        exportCrit = exportCrit.and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
                        exportCrit = exportCrit.and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "LAST_NOTIFICATION_ON"),currentTime,QueryConstants.GREATER_THAN));
                        if (managerRecipientAddress != null && !managerRecipientAddress.trim().isEmpty() && !managerRecipientAddress.trim().equalsIgnoreCase("null") && !managerRecipientAddress.trim().equalsIgnoreCase("-") && StrUtil.isValidEmailID(managerRecipientAddress))
                        {
                             // Exports to a file and waits for completion. A null name means no
                             // matching rows and no mail.
                             String fileName = exportPasswordExpReport(scheduleId,(Long)notifyRow.get("USER_ID"),exportCrit,exportDetails, null);
                            if (fileName != null)
                            {
                                fileName = fileName + "." + ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension(attachmentType).getFileExtension(); //append the export file extension
                                String managerMessage = replaceMacro(managerMailMessage, managerDisplayName, managerUPN, adminNotifyDays, "", "");
                                JSONObject mailProps = new JSONObject();
                                mailProps.put("TO_ADDRESSES", managerRecipientAddress);
                                mailProps.put("SUBJECT", managerMailSubject);
                                mailProps.put("MESSAGE", managerMessage);
                                mailProps.put("IMG_CONTENT", ProductHandler.getDefaultWebappContext() + "PasswordExpiryNotification");
                                mailProps.put("PRIORITY", getPriority(managerMailPriority));
                                mailProps.put("DIRECTORY_PATH", DEFAULT_FILE_STORAGE_LOCATION);
                                // When compression is on, the attachment becomes the .zip built
                                // from the export instead of the export itself.
                                if(isCompressed)
                                {
                                    fileName = compressFile(fileName);
                                }
                                JSONObject temp = new JSONObject();
                                temp.put("SERVER_FILE_NAME", fileName);
                                adminMailAttachment.put(temp);
                                mailProps.put("FILE_NAME", adminMailAttachment);
                                mailProps.put("ATTACHMENT_TYPE", "FILE");
                                mailProps.put("ENABLE_HTML_FORMAT", true);
                                mailProps.put("DECODE_IMAGE_NAME", true);
                                MailAction.sendBulkMailMsg(mailProps, MailHandler.getMailSettings());
                            }
                        }
                        else
                        {
                            logger.log(Level.INFO, "Invalid address for Manager Account : for selected attribute or empty email address");
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
                finally
                {
                    DBUtil.safeClose(managerDataSet);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            DBUtil.safeClose(connection, adminDataSet);
        }
    }

    /**
     * Mails the configured admin addresses one report of every history row this schedule wrote
     * after scheduleStartTime, across all its accounts. The address field is checked as a whole
     * with isValidEmailID, then split on commas and mailed one address at a time with the same
     * attachment list. Each address's local part before the @ fills %userName%. Unlike the manager
     * mail, the day list uses the raw DAYS values, so the expired row appears as -1. Failures are
     * logged.
     */
    public static void sendMailToAdmin(DataObject dObj, Row notifyRow, Long scheduleId, Date scheduleStartTime)
    {
        try
        {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            String reportTitle = rb.getString("o365.admin.pass_exp.pass_exp_notify");
            String reportDescription = (String) notifyRow.get("DESCRIPTION");
            String managerMailSubject = (String) notifyRow.get("ADMIN_MAIL_SUBJECT");
            Long managerMailPriority = (Long) notifyRow.get("ADMIN_MAIL_PRIORITY");
            String adminMailAddress = (String) notifyRow.get("ADMIN_MAIL_ADDRESS");
            String attachmentType = (String) notifyRow.get("FILE_TYPE");
            Boolean isCompressed = (Boolean) notifyRow.get("IS_FILE_COMPRESSED");
            String adminNotifyDays = "";
            if (StrUtil.isValidEmailID(adminMailAddress))
            {
                JSONObject exportDetails = new JSONObject();
                exportDetails.put("TITLE", reportTitle);
                exportDetails.put("DESCRIPTION", reportDescription);
                exportDetails.put("FILE_TYPE", attachmentType);
                Iterator mailDaysIterator = dObj.getRows("O365PasswordExpMailDetails");
               
                while (mailDaysIterator.hasNext())
                {
                    Row mailDaysRow = (Row) mailDaysIterator.next();
                    adminNotifyDays += mailDaysRow.get("DAYS");
                    if (mailDaysIterator.hasNext())
                    {
                        adminNotifyDays += ",";
                    }
                }
                Criteria exportAdminCrit = new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "LAST_NOTIFICATION_ON"),scheduleStartTime,QueryConstants.GREATER_THAN));
                String fileName = exportPasswordExpReport(scheduleId,(Long)notifyRow.get("USER_ID"),exportAdminCrit,exportDetails, null);
                JSONArray adminMailAttachment = new JSONArray((String) notifyRow.get("ADMIN_MAIL_ATTACHMENTS"));
                if (fileName != null)
                {
                    fileName = fileName + "." + ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension(attachmentType).getFileExtension(); //append the export file extension
                    JSONObject mailProps = new JSONObject();
                    String adminMailMessage = (String) notifyRow.get("ADMIN_MAIL_MESSAGE");
                    String[] adminMails = adminMailAddress.split(",");
                    if(isCompressed)
                    {
                        fileName = compressFile(fileName);
                    }
                    JSONObject temp = new JSONObject();
                    temp.put("SERVER_FILE_NAME", fileName);
                    adminMailAttachment.put(temp);
                    // mailProps is reused across addresses, but every key is overwritten each
                    // time, so nothing from an earlier address carries over.
                    for(String adminMail : adminMails)
                    {
                    String adminMessage = replaceMacro(adminMailMessage, adminMail.split("@")[0], adminMail, adminNotifyDays, "", "");
                    mailProps.put("TO_ADDRESSES", adminMail);
                    mailProps.put("SUBJECT", managerMailSubject);
                    mailProps.put("MESSAGE", adminMessage);
                    mailProps.put("IMG_CONTENT", ProductHandler.getDefaultWebappContext() + "PasswordExpiryNotification");
                    mailProps.put("PRIORITY", getPriority(managerMailPriority));
                    mailProps.put("DIRECTORY_PATH", DEFAULT_FILE_STORAGE_LOCATION);
                    mailProps.put("FILE_NAME", adminMailAttachment);
                    mailProps.put("ATTACHMENT_TYPE", "FILE");
                    mailProps.put("ENABLE_HTML_FORMAT", true);
                    mailProps.put("DECODE_IMAGE_NAME", true);
                    MailAction.sendBulkMailMsg(mailProps, MailHandler.getMailSettings());
                }
            }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Unable to Send Admin Mail");
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Sends one mail and returns a resource key. On success it returns the success key; on failure
     * it matches the lower-cased exception message against known phrases in order, and the first
     * match wins. Anything unmatched gets the generic failure key. sendMailToUser stores the
     * localised key as STATUS and marks the row sent only for the success key.
     */
    private static String sendBulkMail(JSONObject mailprops) 
    {
        try
        {
            MailAction.sendBulkMailMsg(mailprops, MailHandler.getMailSettings());
            return "o365.admin.pass_exp.mail_success";
        }
        catch(Exception e)
        {
            // Lower-casing lets the phrase checks below match whatever capitalisation the mail
            // layer used.
            String message = e.getMessage().toLowerCase();
            if(message.contains("authentication failed"))
            {
                return "o365.admin.pass_exp.mail_exception.auth_fail";
            }
            else if(message.contains("invalid username or password") || message.contains("ads.common.error.invalid_credential") || message.equalsIgnoreCase("ads.admin.server_settings.mail_settings_excep.unknown_excep"))
            {
                return "o365.jobs.export.send_mail_invalid_credentials";
            }
            else if(message.contains("verify whether the from address and the uploaded json private key are correct"))
            {
                return "o365.admin.schedule_reports.send_mail_private_key_error";
            }
            else if(message.contains("invalid from mail address") || message.contains("enter a valid email address"))
            {
                return "o365.admin.pass_exp.mail_exception.invalid_addr";
            }
            else if(message.contains("unable to configure mail server") ||  message.contains("could not connect to smtp host") || message.contains("unrecognized ssl message"))
            {
                return "o365.admin.pass_exp.mail_exception.connection_err";
            }
            else if(message.contains("verify if the client id"))
            {
                return "o365.admin.schedule_reports.send_mail_invalid_client_failure";
            }
            else
            {
                return "o365.admin.pass_exp.mail_exception.unable_send_mail";
            }
        }
    }

    /**
     * Reduces an address attribute to a single address. Braces and spaces are removed, and an
     * entry starting with upper-case SMTP: is preferred, with the prefix stripped. Otherwise the
     * first entry separated by a comma or semicolon is used. For example, a proxy list holding an
     * smtp:-prefixed alias and an SMTP:-prefixed primary returns the primary without its prefix.
     */
    public static String getRecipientAddress(String recipientAddress)
    {
        recipientAddress = recipientAddress.replaceAll("[\\}\\{ ]", ""); //Remove braces and spaces
        String [] addresses = recipientAddress.split(",");
        for(String address : addresses)
        {
            if(address.startsWith("SMTP:"))
            {
                recipientAddress = address.replace("SMTP:", "");
                break;
            }
        }
        recipientAddress = recipientAddress.replace(";", ",");
        recipientAddress = recipientAddress.split(",")[0];
        return recipientAddress;
    }


    /**
     * Fills every occurrence of the %userName%, %userPrincipalName%, %noOfDays%,
     * %lastPasswordChange% and %dateTime% placeholders. %noOfDays% goes through replaceAll, so its
     * replacement text is read as a regex replacement, while the others are literal. Manager and
     * admin mails pass empty strings for the last two placeholders and a comma-separated day list
     * for %noOfDays%.
     */
    public static String replaceMacro(String data,String userName,String userprincipalname,String noOfDays,String lastPasswordChange,String dateTime)
    {
        data= (data.contains("%userName%"))?data.replace("%userName%", userName):data;
        data = (data.contains("%userPrincipalName%"))?data.replace("%userPrincipalName%",userprincipalname): data;
        data = (data.contains("%noOfDays%"))?data.replaceAll("%noOfDays%", noOfDays):data;
        data = (data.contains("%lastPasswordChange%"))?data.replace("%lastPasswordChange%", String.valueOf(lastPasswordChange)):data;
        data = (data.contains("%dateTime%"))?data.replace("%dateTime%", String.valueOf(dateTime)):data;
        return data;
    }
    
     /**
      * The Long is unboxed for the comparison, so callers pass the stored MAIL_PRIORITY or
      * ADMIN_MAIL_PRIORITY directly. Any code that is neither the high nor the low one, including
      * unknown codes, yields Medium.
      */
     public static String getPriority(Long mailPriority)
    {
        if (mailPriority == HIGH_PRIORITY_MAIL)
        {
            return "High";
        }
        else if (mailPriority == LOW_PRIORITY_MAIL)
        {
            return "Low";
        }
        else
        {
            return "Medium";
        }
    }
    /**
     * Zips one exported file into the storage folder and returns the zip's bare name for use as
     * SERVER_FILE_NAME. The zip name is the text before the first dot plus .zip, so report_123.csv
     * becomes report_123.zip; the stems from exportPasswordExpReport contain no dot. Paths are
     * joined with a backslash. If reading the export fails, the error is logged and the zip name
     * is still returned after the streams are closed.
     */
    public static String compressFile(String exportFile) throws IOException 
    { 
        File file = new File(DEFAULT_FILE_STORAGE_LOCATION+"\\"+exportFile);
        String zipFile = exportFile.split("\\.")[0].concat(".zip");
        String zipFileName =  DEFAULT_FILE_STORAGE_LOCATION+"\\"+zipFile;
        FileOutputStream fos = new FileOutputStream(zipFileName);
        ZipOutputStream zos = new ZipOutputStream(fos);
        zos.putNextEntry(new ZipEntry(file.getName()));
        byte[] bytes;
        try
        {
        bytes = Files. readAllBytes(Paths.get(DEFAULT_FILE_STORAGE_LOCATION+ "\\"+ exportFile));
        zos.write(bytes, 0, bytes.length);
        
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
            return zipFile;
        }
        finally
        {
            // Closing happens in finally, so the entry and both streams are closed on success and
            // on failure.
            zos.closeEntry();
            zos.close();
            fos.close();
        }
        return zipFile;
    }

    /**
     * Deletes the history rows of every schedule whose LAST_NOTIFICATION_ON is more than 30
     * calendar days before now in the JVM's default zone. For users whose history is gone, the
     * retry window in sendMailToUser falls back to the schedule creation time.
     */
    public static void deleteOldNotifications() throws Exception
    {
        DeleteQuery dQ = new DeleteQueryImpl("O365PasswordExpNotifyDetails");
        Date now = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(now);
        cal.add(Calendar.DAY_OF_MONTH, -30);
        Date thresholdDate = cal.getTime();
        Criteria crit = new Criteria(Column.getColumn("O365PasswordExpNotifyDetails",
            "LAST_NOTIFICATION_ON"), thresholdDate, QueryConstants.LESS_THAN);
        dQ.setCriteria(crit);
        CommonUtil.getPersistence().delete(dQ);
    }
    
    /**
     * Stamps LAST_RUN_ON with the current time. getScheduleDetails uses it for the last-run text
     * and IS_REPORT_AVAILABLE, and updateScheduler carries it over on edits. Failures are only
     * logged.
     */
    public static void updateLastRunTime(Long scheduleId)
    {
        try
        {
            logger.log(Level.INFO, "Password Expiry Notification Schedule Triggered");
            UpdateQuery updateQuery = new UpdateQueryImpl("O365PasswordExpScheduleDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("LAST_RUN_ON",new Timestamp(System.currentTimeMillis()));
            CommonUtil.getPersistence().update(updateQuery);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Sets ADMIN_STATUS to 4 on the Scheduled_Task row of every schedule present in the details
     * table, in one update with an IN subquery. getScheduleDetails shows any status other than 3
     * as not enabled. Failures are only logged.
     */
    public static void disablePasswordExpiryNotification()
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365PasswordExpScheduleDetails")); 
            query.addSelectColumn(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"));
            DerivedColumn scheduleIds = new DerivedColumn("SCHEDULE_ID", query);
            UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
            updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN));
            updateQuery.setUpdateColumn("ADMIN_STATUS" , 4);
            CommonUtil.getPersistence().update(updateQuery);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Reports IS_LICENSED false only when the license is a non-product one without
     * allowAllServices and its ADMIN module lists neither PASSWORD_EXPIRY_NOTIFICATION nor ALL. In
     * that case it also adds a localised lSTATUS naming the license; every other case reports
     * true. If the check throws, the object is returned without an IS_LICENSED key.
     */
    public static JSONObject getLicenseStatus()
    {
        JSONObject licenseDetails = new JSONObject();
        String licenseText = null;
        try
        {
            if ((LicenseManager.getInstance().nonProductLicense && !LicenseManager.getInstance().allowAllServices) && LicenseManager.getInstance().moduleVsMenu.containsKey("ADMIN")) 
            {
                if (!(LicenseManager.moduleVsMenu.get("ADMIN").contains("PASSWORD_EXPIRY_NOTIFICATION") || LicenseManager.moduleVsMenu.get("ADMIN").contains("ALL")))
                {
                    ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                    licenseDetails.put("lSTATUS",rb.handleGetObject("o365.license.supported_product.not_supported", new String[]
                    {
                        LicenseManager.licenseName
                    }));
                    licenseDetails.put("IS_LICENSED", false);
                    return licenseDetails;
                }
                else
                {
                    licenseDetails.put("IS_LICENSED",true);
                    return licenseDetails;
                }
            }
            else
            {
                licenseDetails.put("IS_LICENSED",true);
            }
        }
        catch (Exception e)
        {
           logger.log(Level.INFO,e.getMessage(),e);
        }
        return licenseDetails;
    }

    /**
     * Turns each label/value array pair into a list of CLIENT_VALUE and SERVER_VALUE objects,
     * resolving the day, frequency and priority labels through the bundle. The lists are returned
     * under the fixed keys the UI reads. Each loop indexes the value array by the label array's
     * length, so a value array shorter than its labels throws.
     */
    public static JSONObject getScheduleTimePeriods(ADSResourceBundle rb) throws Exception
    {
        JSONArray minsArray = new JSONArray();
        JSONArray hoursArray = new JSONArray();
        JSONArray hourMinsArray = new JSONArray();
        JSONArray timeArray = new JSONArray();
        JSONArray daysArray = new JSONArray();
        JSONArray dateArray = new JSONArray();
        JSONArray frequencyArray = new JSONArray();
        JSONArray priorityArray = new JSONArray();
        for (int i = 0; i < minutes.length; i++)
        {
            JSONObject obj = new JSONObject();
            obj.put("CLIENT_VALUE", minutes[i]);
            obj.put("SERVER_VALUE", minValues[i]);
            minsArray.put(obj);
        }
        for (int i = 0; i < hours.length; i++)
        {
            JSONObject obj = new JSONObject();
            obj.put("CLIENT_VALUE", hours[i]);
            obj.put("SERVER_VALUE", hourValues[i]);
            hoursArray.put(obj);
        }
        for (int i = 0; i < hourMins.length; i++)
        {
            JSONObject obj = new JSONObject();
            obj.put("CLIENT_VALUE", hourMins[i]);
            obj.put("SERVER_VALUE", hourMinVals[i]);
            hourMinsArray.put(obj);
        }
        for (int i = 0; i < time.length; i++)
        {
            JSONObject obj = new JSONObject();
            obj.put("CLIENT_VALUE", time[i]);
            obj.put("SERVER_VALUE", timeValues[i]);
            timeArray.put(obj);
        }
        for (int i = 0; i < days.length; i++)
        {
            JSONObject obj = new JSONObject();
            obj.put("CLIENT_VALUE", rb.getString(days[i]));
            obj.put("SERVER_VALUE", dayValues[i]);
            daysArray.put(obj);
        }
        for (int i = 0; i < date.length; i++)
        {
            JSONObject obj = new JSONObject();
            obj.put("CLIENT_VALUE", date[i]);
            obj.put("SERVER_VALUE", dateValues[i]);
            dateArray.put(obj);
        }
        for (int i = 0; i < frequencyValues.length; i++)
        {
            JSONObject obj = new JSONObject();
            obj.put("CLIENT_VALUE", rb.getString(frequencyValues[i]));
            obj.put("SERVER_VALUE", frequencies[i]);
            frequencyArray.put(obj);
        }
        for (int i = 0; i < mailPriorityValues.length; i++)
        {
            JSONObject obj = new JSONObject();
            obj.put("CLIENT_VALUE", rb.getString(mailPriorityValues[i]));
            obj.put("SERVER_VALUE", mailPriority[i]);
            priorityArray.put(obj);
        }
        JSONObject timePeriodValues = new JSONObject();
        timePeriodValues.put("MINUTES", minsArray);
        timePeriodValues.put("HOURS", hoursArray);
        timePeriodValues.put("HOUR_MINTUES", hourMinsArray);
        timePeriodValues.put("DAYS", daysArray);
        timePeriodValues.put("DATE", dateArray);
        timePeriodValues.put("TIME", timeArray);
        timePeriodValues.put("FREQUENCY", frequencyArray);
        timePeriodValues.put("MAIL_PRIORITY", priorityArray);
        return timePeriodValues;
    }
}
