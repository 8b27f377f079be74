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
        AuthUtil.setUserCredential(new Credential(1L, "admin", "-", "localhost"));
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS, IS_DEFAULT_ACCOUNT) VALUES (5, 'contoso.onmicrosoft.com', TRUE, TRUE)");
        DBUtil.executeQuery("INSERT INTO O365DelegatedVTenants (USER_ID, DELEGATED_TENANT) VALUES (1, 'o365.admin.technicians.delegated_object.all_accounts')");
        DBUtil.executeQuery("INSERT INTO O365Reports (REPORT_ID, REPORT_NAME, DISPLAY_NAME, BASE_TABLE_NAME, OBJECT_TYPE, OBJECT_TYPE_DETAILS, GENERATION_TYPE, OBJECT_IDENTIFIER_COLUMN_NAME, DEPRECATION_STATUS, IS_SAVED_REPORT) VALUES (501, 'ALL_USERS', 'o365.reports.all_users', 'O365Users', 'USER', 'ALL_USERS', 1, 'OBJECT_ID', 0, FALSE)");
        DBUtil.executeQuery("INSERT INTO O365ReportTableDetails (REPORT_ID, RESULT_TABLE_NAME, JOIN_TABLE_NAME, JOIN_TYPE, PRIORITY) VALUES (501, 'O365Users', 'O365ObjectReportResult', -1, 1)");
        DBUtil.executeQuery("INSERT INTO O365ReportColumnDetails (REPORT_ID, RESULT_TABLE_NAME, RESULT_COLUMN_NAME, COLUMN_DISPLAY_NAME, COLUMN_DATA_TYPE, FOR_GRAPH, IS_HIDDEN) VALUES (501, 'O365Users', 'IS_LICENSED', 'o365.reports.col_name.licensed', 3000, TRUE, FALSE)");
        DBUtil.executeQuery("INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (1, 501)");
        DBUtil.executeQuery("INSERT INTO O365ReportGenerationDetails (REPORT_GENERATION_ID, REPORT_ID, O365_ACCOUNT_ID, USER_ID, STATUS, REPORT_GENERATION_VERSION, GENERATION_TYPE, ERROR_SHOWN, IS_GRAPH) VALUES (900, 501, 5, 1, 'SUCCESS', 1, 1, FALSE, FALSE)");
        DBUtil.executeQuery("INSERT INTO O365Users (OBJECT_ID, GENERATION_ID, O365_ACCOUNT_ID, IS_LICENSED, IS_DELETED) VALUES ('u1', 900, 5, TRUE, FALSE), ('u2', 900, 5, TRUE, FALSE), ('u3', 900, 5, FALSE, FALSE)");
    }

    @Test
    void defaultDashboardDrawsTheCollectedCountsAndTakesTheUsersGraphs() throws Exception {
        DashboardHandler.setupDefaultDashboard(5L, "MANAGEMENT");
        long tabId = DashboardHandler.getTabs(DashboardHandler.getLayout(1L, "MANAGEMENT")).getJSONObject(0).getLong("Id");
        JSONArray containers = DashboardHandler.getContainers(tabId, 5L, 1L);
        assertEquals("o365.dashboard.graph.licensed_users", containers.getJSONObject(0).getString("dispName"));
        JSONObject graph = DashboardHandler.getGraph(new JSONObject().put("gId", containers.getJSONObject(0).getLong("gId")).put("accId", 5L), 1L);
        assertEquals("[[\"o365.reports.col_name.licensed\",true,false],[\"o365.charts.axis_title.count\",2,1]]", graph.getJSONObject("data").getJSONArray("columns").toString());

        JSONArray addable = DashboardHandler.getGraphWidgetDisplayList(1L, new JSONObject().put("MODEL_TYPE", 1L).put("O365_ACCOUNT_ID", 5L));
        assertEquals(1, addable.length());
        DashboardHandler.addGraph(addable.getJSONObject(0).getLong("SERVER_VALUE"), 30, "licences", 1L, 1L, 5L);
        JSONArray withAdded = DashboardHandler.getContainers(tabId, 5L, 1L);
        assertEquals(containers.length() + 1, withAdded.length());
        DashboardHandler.removeGraph(withAdded.getJSONObject(withAdded.length() - 1).getLong("conId"));
        assertEquals(containers.length(), DashboardHandler.getContainers(tabId, 5L, 1L).length());

        assertThrows(Exception.class, () -> DashboardHandler.getGraph(new JSONObject().put("gId", 1L), 1L));
    }
}
