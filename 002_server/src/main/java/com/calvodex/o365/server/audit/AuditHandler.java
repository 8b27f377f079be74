/*
 * Sets up and queries per-account auditing. enableAuditByDefault finds each account without an
 * O365AuditConfiguration row and builds an hourly schedule for it through SchedulerUtil. It links
 * the schedule in a new configuration row, stores both in one add, then creates the default
 * profiles. isAuditEnabled follows that row to its Scheduled_Task and checks the admin status. Two
 * lazily filled static caches hold the mail trace profile id and the profile customization flag,
 * and the flag gates writeToJSONConfig.
 */
package com.calvodex.o365.server.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Auditing per tenant: each account gets an audit schedule (O365AuditConfiguration) and the
 * default audit and alert profiles.
 */
public class AuditHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");
    public static final String TASK_NAME = "O365AuditTask";
    public static final String MAIL_TRACE_PROFILE = "MAIL_TRACE";
    /**
     * Null means the flag has not yet been read from the execution policy;
     * resetIsProfileCustomizationEnabled sets it back to null.
     */
    private static Boolean isProfileCustomizationEnabled = null;
    private static Long mailTraceProfileId = null;

    /**
     * Gives every account that has none an hourly audit schedule and the default profiles. Added
     * from a tenant's configuration (isAdd) the schedule runs; added at start-up it stays disabled.
     */
    public static void enableAuditByDefault(boolean isAdd) {
        try {
            // All accounts and all existing configurations are loaded once, and the per-account
            // check below searches the loaded configurations in memory.
            DataObject accounts = DataAccess.get("O365AccountConfiguration", (Criteria) null);
            DataObject configs = DataAccess.get("O365AuditConfiguration", (Criteria) null);
            for (Iterator it = accounts.getRows("O365AccountConfiguration"); it.hasNext(); ) {
                Row account = (Row) it.next();
                Long accountId = (Long) account.get("O365_ACCOUNT_ID");
                // An account that already has a configuration is skipped, so calling this again
                // adds nothing twice.
                if (configs.getRow("O365AuditConfiguration", new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)) != null) {
                    continue;
                }
                JSONObject props = new JSONObject();
                props.put("TASK_NAME", TASK_NAME);
                // The account id and the O365_ACCOUNT value are joined with no separator: account
                // 5 named tenant1 gives "Audit -5tenant1".
                props.put("SCHEDULE_NAME", "Audit -" + accountId + account.get("O365_ACCOUNT"));
                props.put("DESCRIPTION", "Desc Audit -" + accountId + account.get("O365_ACCOUNT"));
                props.put("SCHEDULE_FREQUENCY", "Hourly");
                props.put("TIME_OF_DAY", 0L);
                props.put("MIN_OF_HOUR", 0L);
                DataObject dObj = new WritableDataObject();
                SchedulerUtil.populateScheduleTables(props, dObj);
                Row config = new Row("O365AuditConfiguration");
                config.set("O365_ACCOUNT_ID", accountId);
                // The schedule rows and the configuration row share one data object, so a single
                // DataAccess.add stores both.
                config.set("SCHEDULE_ID", dObj.getFirstValue("Schedule", "SCHEDULE_ID"));
                dObj.addRow(config);
                DataAccess.add(dObj);
                Long scheduleId = (Long) dObj.getFirstValue("Schedule", "SCHEDULE_ID");
                if (!isAdd) {
                    // Status "0" is the same value disableAudit passes, and it turns the new
                    // schedule off.
                    SchedulerUtil.changeStatus(scheduleId, "0");
                }
                // When there is no logged-in user credential, the default admin becomes the owner
                // of the profiles.
                Long userId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId();
                ProfileHandler.populateDefaultProfiles(userId, accountId, scheduleId);
            }
        } catch (Exception e) {
            // Any failure ends the pass, so the remaining accounts get no schedule until the next
            // call. The error is only logged.
            logger.log(Level.INFO, "Unable to enable audit by default", e);
        }
    }

    /** Whether the account's audit schedule exists and is enabled. */
    public static boolean isAuditEnabled(Long accountId) {
        try {
            DataObject config = DataAccess.get("O365AuditConfiguration", new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            if (config.isEmpty()) {
                return false;
            }
            DataObject task = DataAccess.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), config.getFirstValue("O365AuditConfiguration", "SCHEDULE_ID"), QueryConstants.EQUAL));
            // Also false when the configuration exists but its Scheduled_Task row does not.
            return !task.isEmpty() && SchedulerUtil.ADMIN_STATUS_ENABLE.equals(task.getFirstValue("Scheduled_Task", "ADMIN_STATUS"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    public static void disableAudit(Long scheduleId) throws Exception {
        SchedulerUtil.changeStatus(scheduleId, "0");
    }

    /** PROFILE_ID of the mail trace profile, which its own listener collects. */
    public static Long getMailTraceProfileId() {
        // Only a found id is kept. While the profile is absent, each call queries again and
        // returns null.
        if (mailTraceProfileId == null) {
            try {
                DataObject dobj = DataAccess.get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), MAIL_TRACE_PROFILE, QueryConstants.EQUAL));
                mailTraceProfileId = dobj.isEmpty() ? null : (Long) dobj.getFirstValue("O365ProfileDetails", "PROFILE_ID");
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return mailTraceProfileId;
    }

    private static synchronized boolean isProfileCustomizationEnabled() {
        if (isProfileCustomizationEnabled == null) {
            // Read once from the execution policy, and false when PROFILE_CUSTOMIZATION is not
            // set.
            isProfileCustomizationEnabled = ProductHandler.getExecutionPolicy().optBoolean("PROFILE_CUSTOMIZATION", false);
        }
        return isProfileCustomizationEnabled;
    }

    public static synchronized void resetIsProfileCustomizationEnabled() {
        isProfileCustomizationEnabled = null;
    }

    /**
     * Records in the custom profile file (custom_audit_profiles.json in the data folder) whether
     * the custom run of the profile is still pending for the tenant.
     */
    public static synchronized void writeToJSONConfig(String profileName, String tenantName, boolean pending) {
        if (!isProfileCustomizationEnabled()) {
            return;
        }
        // The folder comes from the o365.data.dir system property, or else the relative folder
        // "data".
        File file = new File(System.getProperty("o365.data.dir", "data"), "custom_audit_profiles.json");
        try {
            // The whole file is read, changed and rewritten. Calls are serialized on the class
            // lock, so concurrent updates run their read-modify-write in turn.
            JSONObject config = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
            JSONObject profile = config.optJSONObject(profileName);
            if (profile == null) {
                profile = new JSONObject();
                config.put(profileName, profile);
            }
            // Profile P, tenant t1 and pending true yield {"P":{"t1":true}} beside any profiles
            // and tenants already in the file. A later call for the same pair overwrites the flag.
            profile.put(tenantName, pending);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), config.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Read and write failures are only logged, and the caller is not told.
            logger.log(Level.INFO, "Unable to write " + file, e);
        }
    }
}
