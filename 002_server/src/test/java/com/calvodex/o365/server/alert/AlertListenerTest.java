/*
 * Feeds one audit notice for profile 104 and account 5 into the AlertListener queue and checks the
 * O365AlertMessages rows it writes. The seeded report profiles cover the cases to tell apart: an
 * enabled alert of account 5, a disabled one, one of account 6 and an enabled profile of type 1.
 * Only report profile 1 is expected to produce a message.
 */
package com.calvodex.o365.server.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.o365.server.db.DBUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A collected audit raises one alert message per enabled alert profile on it, for that account only. */
class AlertListenerTest {

    @BeforeAll
    static void database() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:alertlistener;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        DBUtil.executeQuery("INSERT INTO O365ProfileDetails (PROFILE_ID, PROFILE_NAME) VALUES (104, 'EXCHANGE_ADMIN')");
        // Only row 1 is at once enabled, of type 2 and of account 5; every other row breaks
        // exactly one of these.
        DBUtil.executeQuery("INSERT INTO O365ReportProfiles (REPORT_PROFILE_ID, PROFILE_ID, O365_ACCOUNT_ID, PROFILE_TYPE, ENABLED, REPORT_PROFILE_NAME) VALUES "
                + "(1, 104, 5, 2, TRUE, 'Admin role changes'), (2, 104, 5, 2, FALSE, 'Disabled alert'), (3, 104, 6, 2, TRUE, 'Other tenant'), (4, 104, 5, 1, TRUE, 'An audit report')");
        DBUtil.executeQuery("INSERT INTO O365AlertProfileSettings (REPORT_PROFILE_ID, ALERT_MESSAGE, SEVERITY, EMAIL_ALERT) VALUES "
                + "(1, 'Admin role changed', 3, FALSE), (2, 'x', 1, FALSE), (3, 'y', 1, FALSE), (4, 'z', 1, FALSE)");
    }

    @Test
    void enabledAlertsOfTheAccountAreRaised() throws Exception {
        // MIN_EVENT_DATE is expected back as the message's START_TIME, as checked below.
        AlertListener.getInstance().addToQueue(new JSONObject().put("PROFILE_ID", 104L).put("O365_ACCOUNT_ID", 5L).put("MIN_EVENT_DATE", 1000L).put("MAX_EVENT_DATE", 2000L));
        // The queue is worked off asynchronously, so this polls up to 100 times at 50 ms for the
        // first message.
        for (int i = 0; i < 100 && DBUtil.getCount("O365AlertMessages", (Criteria) null) == 0; i++) {
            Thread.sleep(50);
        }
        // A further 200 ms lets any extra message arrive, so the count of exactly one means
        // something.
        Thread.sleep(200);
        assertEquals(1L, DBUtil.getCount("O365AlertMessages", (Criteria) null));
        assertEquals(1L, DBUtil.getCount("O365AlertMessages", new Criteria(Column.getColumn("O365AlertMessages", "ALERT_MESSAGE"), "Admin role changed", 0)
                .and(new Criteria(Column.getColumn("O365AlertMessages", "START_TIME"), 1000L, 0))));
    }
}
