/*
 * Sets up a tenant in memory whose ALL_USERS report generation 900 holds three collected users,
 * then works through the built-in admin's MANAGEMENT dashboard with DashboardHandler. The test
 * sets up the defaults, reads the first tab's containers and the first graph's data, and reads the
 * stats tiles. It then adds one graph and removes it again. The @BeforeAll rows must exist first,
 * because the calls read account 5 and user 1 from them.
 */
package com.calvodex.o365.server.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.o365.server.db.DBUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The built-in admin's management dashboard, set up from the shipped defaults, draws counts of a tenant's collected users. */
class DashboardHandlerTest {

    @BeforeAll
    static void tenantWithCollectedUsers() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:dashboard;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // The current credential is user id 1, the same USER_ID that the delegation and report
        // generation rows use.
        AuthUtil.setUserCredential(new Credential(1L, "admin", "-", "localhost"));
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS, IS_DEFAULT_ACCOUNT) VALUES (5, 'contoso.onmicrosoft.com', TRUE, TRUE)");
        // Grants user 1 the delegation to all accounts.
        DBUtil.executeQuery("INSERT INTO O365DelegatedVTenants (USER_ID, DELEGATED_TENANT) VALUES (1, 'o365.admin.technicians.delegated_object.all_accounts')");
        // the users of the tenant as the ALL_USERS report of the catalog collects them
        DBUtil.executeQuery("INSERT INTO O365ReportGenerationDetails (REPORT_GENERATION_ID, REPORT_ID, O365_ACCOUNT_ID, USER_ID, STATUS, REPORT_GENERATION_VERSION, GENERATION_TYPE, IS_GRAPH) SELECT 900, REPORT_ID, 5, 1, 'SUCCESS', 1, 1, FALSE FROM O365Reports WHERE REPORT_NAME = 'ALL_USERS'");
        // u1's password expired a day ago, u2's expires in three days and u3 is set never to
        // expire with no date; two Members and one Guest give the counts 2 and 1 in the
        // users-by-type graph.
        DBUtil.executeQuery("INSERT INTO O365Users (OBJECT_ID, GENERATION_ID, O365_ACCOUNT_ID, O365_USER_TYPE, IS_DELETED, MANAGED, PWD_NEVER_EXPIRES, PASSWORD_EXPIRY_DATE) VALUES "
                + "('u1', 900, 5, 'Member', FALSE, TRUE, FALSE, DATEADD(DAY, -1, CURRENT_TIMESTAMP)), ('u2', 900, 5, 'Member', FALSE, TRUE, FALSE, DATEADD(DAY, 3, CURRENT_TIMESTAMP)), ('u3', 900, 5, 'Guest', FALSE, TRUE, TRUE, NULL)");
        // the tenant add's monitoring configuration, which the service health tile reads
        DBUtil.executeQuery("INSERT INTO O365MonitorTenantConfiguration (O365_ACCOUNT_ID, ENABLED) VALUES (5, FALSE)");
    }

    @Test
    void defaultDashboardDrawsTheCollectedCountsAndTakesTheUsersGraphs() throws Exception {
        // Copies the shipped MANAGEMENT defaults for account 5; getLayout then reads the layout
        // for user 1, and the first tab is used.
        DashboardHandler.setupDefaultDashboard(5L, "MANAGEMENT");
        long tabId = DashboardHandler.getTabs(DashboardHandler.getLayout(1L, "MANAGEMENT")).getJSONObject(0).getLong("Id");
        JSONArray containers = DashboardHandler.getContainers(tabId, 5L, 1L);
        assertEquals("o365.dashboard.graph.users_by_type", containers.getJSONObject(0).getString("dispName"));
        JSONObject graph = DashboardHandler.getGraph(new JSONObject().put("gId", containers.getJSONObject(0).getLong("gId")).put("accId", 5L), 1L);
        // The columns hold the label row first and then the count row, with Member before Guest as
        // in the label row.
        assertEquals("[[\"User Type\",\"Member\",\"Guest\"],[\"o365.charts.axis_title.count\",2,1]]", graph.getJSONObject("data").getJSONArray("columns").toString());

        JSONArray tiles = DashboardHandler.getDashboardStats(5L, 1L, null, 3L, null);
        // Three tiles are drawn, and the password expiration tile comes first.
        assertEquals(3, tiles.length());
        assertEquals("PASSWORD_EXPIRATION_TILE", tiles.getJSONObject(0).getString("MODEL_NAME"));
        // [1,1] fits the rows: u1 is already past its expiry date and u2 is three days short of
        // it, while u3 has no date.
        assertEquals("[1,1]", tiles.getJSONObject(0).getJSONObject("VALUES").getJSONArray("VALUE").toString());

        // MODEL_TYPE 1 asks for the graphs that can still be added for account 5; exactly one is
        // expected.
        JSONArray addable = DashboardHandler.getGraphWidgetDisplayList(1L, new JSONObject().put("MODEL_TYPE", 1L).put("O365_ACCOUNT_ID", 5L));
        assertEquals(1, addable.length());
        DashboardHandler.addGraph(addable.getJSONObject(0).getLong("SERVER_VALUE"), 30, "licences", 1L, 1L, 5L);
        JSONArray withAdded = DashboardHandler.getContainers(tabId, 5L, 1L);
        // The added graph shows up as one extra container and is the last one, which the removal
        // below relies on.
        assertEquals(containers.length() + 1, withAdded.length());
        DashboardHandler.removeGraph(withAdded.getJSONObject(withAdded.length() - 1).getLong("conId"));
        assertEquals(containers.length(), DashboardHandler.getContainers(tabId, 5L, 1L).length());

        // A graph id of 1 without an accId is expected to throw.
        assertThrows(Exception.class, () -> DashboardHandler.getGraph(new JSONObject().put("gId", 1L), 1L));
    }
}
