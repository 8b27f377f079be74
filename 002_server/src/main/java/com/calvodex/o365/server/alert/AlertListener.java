/*
 * Drains a queue of finished audit collections on one daemon thread and turns each collection into
 * alert messages. Producers call addToQueue on the thread that getInstance returns, and the first
 * getInstance call starts that thread. run takes the collections in arrival order and hands each
 * to raiseAlerts. raiseAlerts reads the account's enabled alert profiles with their settings,
 * writes all new O365AlertMessages rows in one add, and queues a mail per alert on AlertMailer.
 * The only state other threads see is isAlertRunning.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.profiles.ProfileConstants;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Raises the alerts of an audit collection: each enabled alert profile on the collected audit
 * profile and account records an alert message (O365AlertMessages) for the events' time range,
 * and mails it when the alert asks for mail. A range that ends no later than the alert's last
 * message holds no new events (a collection queues its last batch's range again), so it raises none.
 * Collections are handled one at a time, in order.
 */
public class AlertListener extends Thread {

    private static final Logger logger = Logger.getLogger("O365Logger");
    private static AlertListener instance = null;
    /**
     * Set true when a collection is taken. After raiseAlerts it stays true only if more
     * collections are already queued, so a caller polling it sees no gap between back-to-back
     * collections. It is volatile so that caller reads the latest value.
     */
    public static volatile boolean isAlertRunning = false;
    private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

    private AlertListener() {
        super("O365AlertListener");
        setDaemon(true);
    }

    /**
     * Synchronized so that concurrent first callers cannot create and start two threads; only the
     * creating call starts the thread.
     */
    public static synchronized AlertListener getInstance() {
        if (instance == null) {
            instance = new AlertListener();
            instance.start();
        }
        return instance;
    }

    /** auditProps: PROFILE_ID, O365_ACCOUNT_ID and the collected events' MIN_EVENT_DATE and MAX_EVENT_DATE. */
    public void addToQueue(JSONObject auditProps) {
        queue.add(auditProps);
    }

    @Override
    public void run() {
        while (true) {
            try {
                JSONObject auditProps = queue.take();
                isAlertRunning = true;
                try {
                    raiseAlerts(auditProps);
                } finally {
                    // This runs in finally, so the flag is recomputed even when raiseAlerts
                    // throws.
                    isAlertRunning = !queue.isEmpty();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the thread; an interrupt is the only way
                // out of the loop.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // Any other failure is logged and the loop moves on, so one bad collection does
                // not stop later ones; that collection is not retried.
                logger.log(Level.INFO, "Alert processing failed", e);
            }
        }
    }

    static void raiseAlerts(JSONObject auditProps) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        query.addJoin(new Join("O365ReportProfiles", "O365AlertProfileSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("O365ReportProfiles", "*"));
        query.addSelectColumn(Column.getColumn("O365AlertProfileSettings", "*"));
        // Matches the collection's profile and account, alert profiles only, and ENABLED true or
        // null, so a profile with no ENABLED value counts as enabled; the or sits inside the last
        // and.
        query.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), ProfileConstants.ALERT_PROFILE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), null, QueryConstants.EQUAL))));
        DataObject alerts = DataAccess.get(query);
        DataObject messages = new WritableDataObject();
        for (Iterator it = alerts.getRows("O365AlertProfileSettings"); it.hasNext(); ) {
            Row settings = (Row) it.next();
            // Skips a profile that already has a message ending at or after this range's end.
            // Example: a last message with END_TIME 5000 and a re-queued batch with MAX_EVENT_DATE
            // 5000 give a count of 1 and no alert; a batch ending at 6000 gives 0 and raises one.
            if (DBUtil.getCount("O365AlertMessages", new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), settings.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("O365AlertMessages", "END_TIME"), auditProps.opt("MAX_EVENT_DATE"), QueryConstants.GREATER_EQUAL))) > 0) {
                continue;
            }
            Row message = new Row("O365AlertMessages");
            message.set("REPORT_PROFILE_ID", settings.get("REPORT_PROFILE_ID"));
            message.set("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
            message.set("ALERT_MESSAGE", settings.get("ALERT_MESSAGE"));
            message.set("SEVERITY", settings.get("SEVERITY"));
            // opt returns null for a missing key, so a collection without dates stores a message
            // with null times.
            message.set("START_TIME", auditProps.opt("MIN_EVENT_DATE"));
            message.set("END_TIME", auditProps.opt("MAX_EVENT_DATE"));
            message.set("CREATION_TIME", System.currentTimeMillis());
            messages.addRow(message);
            // Mail goes out only when EMAIL_ALERT is Boolean.TRUE and an address is set; a null
            // flag sends none.
            if (Boolean.TRUE.equals(settings.get("EMAIL_ALERT")) && settings.get("EMAIL_ADDRESS") != null) {
                JSONObject mail = new JSONObject();
                mail.put("TO_ADDRESSES", settings.get("EMAIL_ADDRESS"));
                mail.put("SUBJECT", settings.get("ALERT_MESSAGE"));
                mail.put("MESSAGE", settings.get("ALERT_MESSAGE"));
                // Only a Long SEVERITY equal to 3 gives High; any other value, including null,
                // gives Medium.
                mail.put("PRIORITY", Long.valueOf(3L).equals(settings.get("SEVERITY")) ? "High" : "Medium");
                // The mail is queued inside the loop, before the messages are added, and sent on
                // AlertMailer's thread, so raiseAlerts does not wait for delivery.
                AlertMailer.getInstance().addMail(mail);
            }
        }
        if (!messages.isEmpty()) {
            DataAccess.add(messages);
        }
    }
}
