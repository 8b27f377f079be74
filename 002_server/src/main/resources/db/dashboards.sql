-- Dashboards: the layout groups, the template layouts of each group, the graph module, the graph
-- models with the reports that feed them, and the default graphs and tiles (O365DashboardGraphs rows with no
-- USER_ID) that DashboardHandler.setupDefaultDashboard copies onto a user's dashboard.

INSERT INTO ADSLayoutGroup (LAYOUT_GROUP_ID, LAYOUT_GROUP_NAME) VALUES (1, 'MANAGEMENT'), (2, 'AUDITING'), (3, 'SECURITY');

-- No user owns a template layout: addGraph gives a user's new layout the group and priority of the one it names.
INSERT INTO ADSLayout (LAYOUT_ID, LAYOUT_GROUP_ID, PRIORITY_ID, LAYOUT_NAME) VALUES (1, 1, 1, 'layout'), (2, 2, 1, 'auditing_layout'), (3, 3, 1, 'security_layout');

-- Module 1: every component that addGraph places on a dashboard.
INSERT INTO ADSLayoutModules (MODULE_ID, DATA_PROVIDER_CLASS, GENERATOR_CLASS) VALUES (1, 'com.calvodex.o365.client.graphs.GraphDataProvider', 'com.calvodex.o365.server.graphs.GraphGenerator');

-- MODEL_TYPE: 1 report graph, 3 tile (management), 4 audit graph, 6 security graph. TYPE: 1 column, 2 bar, 3 pie.
INSERT INTO O365GraphModels (GRAPH_MODEL_ID, MODEL_NAME, NAME, MODEL_TYPE, TYPE, AXIS_LABEL_COLUMN, GROUP_BY, AGGREGATE_TYPE, AXIS_TITLE, IS_DEPRECATED) VALUES
(1, 'USERS_BY_TYPE', 'o365.dashboard.graph.users_by_type', 1, '3', 'O365_USER_TYPE', 'O365_USER_TYPE', 'COUNT', 'o365.charts.axis_title.count', FALSE),
(2, 'GROUPS_BY_TYPE', 'o365.dashboard.graph.groups_by_type', 1, '1', 'GROUP_TYPE', 'GROUP_TYPE', 'COUNT', 'o365.charts.axis_title.count', FALSE),
(3, 'LICENSE_USAGE', 'o365.dashboard.graph.license_usage', 1, '2', 'SKU_ID', 'SKU_ID', 'SUM', 'o365.charts.axis_title.consumed_units', FALSE),
(4, 'ACTIVITIES_BY_SERVICE', 'o365.dashboard.graph.activities_by_service', 4, '3', 'SERVICE_NAME', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(5, 'LOGON_ACTIVITIES', 'o365.dashboard.graph.logon_activities', 4, '1', 'OPERATION', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(6, 'MICROSOFT_TEAMS_ACTIVITIES', 'o365.dashboard.graph.microsoft_teams_activities', 4, '1', 'OPERATION', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(7, 'LICENSE_MODIFICATIONS', 'o365.dashboard.graph.license_modifications', 4, '1', 'OPERATION', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(8, 'PASSWORD_CHANGES', 'o365.dashboard.graph.password_changes', 4, '1', 'OPERATION', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(9, 'ROLE_ADMINISTRATION_ACTIVITIES', 'o365.dashboard.graph.role_administration_activities', 4, '1', 'OPERATION', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(10, 'FAILED_LOGINS_BY_COUNTRY', 'o365.dashboard.graph.failed_logins_by_country', 6, '2', 'CLIENT_IP_COUNTRY_CODE', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(11, 'RARE_LOGIN_BY_COUNTRY', 'o365.dashboard.graph.rare_login_by_country', 6, '2', 'CLIENT_IP_COUNTRY_CODE', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(12, 'MAILBOX_PERMISSION_CHANGES', 'o365.dashboard.graph.mailbox_permission_changes', 6, '1', 'CMDLET_NAME', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(13, 'EXCHANGE_NON_OWNER_ACTIVITIES', 'o365.dashboard.graph.exchange_non_owner_activities', 6, '1', 'OPERATION', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(14, 'OD_EXTERNAL_SHARING', 'o365.dashboard.graph.od_external_sharing', 6, '1', 'OPERATION', NULL, NULL, 'o365.charts.axis_title.count', FALSE),
(15, 'OD_ANONYMOUS_SHARING', 'o365.dashboard.graph.od_anonymous_sharing', 6, '1', 'OPERATION', NULL, NULL, 'o365.charts.axis_title.count', FALSE);

INSERT INTO O365GraphModels (GRAPH_MODEL_ID, MODEL_NAME, NAME, MODEL_TYPE, IS_DEPRECATED) VALUES
(16, 'MANAGE_LICENSE_TILE', 'o365.dashboard.unused_total_licenses', 3, FALSE),
(17, 'PASSWORD_EXPIRATION_TILE', 'o365.dashboard.title.password_exp_soon_to_expire', 3, FALSE),
(18, 'MONITOR_SERVICE_HEALTH_TILE', 'o365.dashboard.title.service_health', 3, FALSE),
(19, 'EMPTY_GROUPS_TILE', 'o365.dashboard.title.empty_groups', 3, FALSE),
(20, 'BLOCKED_USERS_TILE', 'o365.dashboard.title.blocked_users', 3, FALSE),
(21, 'EXCHAGE_AUDIT_SETTINGS_TILE', 'o365.dashboard.title.mailbox_audit', 3, FALSE),
(22, 'DISABLE_EXCHANGE_USERS_TILE', 'o365.dashboard.title.disabled_ex_user', 3, FALSE),
(23, 'MFA_SETTINGS_TILE', 'o365.dashboard.title.mfa_status', 3, FALSE);

-- The reports of the catalog (reports.sql) behind each model, by report name: a report graph reads the report's results,
-- a tile links to its report. A statement fails, and is run again after the other files, until the catalog row is in.
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (1, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'ALL_USERS'));
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (2, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'ALL_GROUPS'));
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (3, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'LICENSE_DETAILS'));
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (16, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'LICENSE_DETAILS'));
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (17, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'ALL_USERS'));
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (19, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'ALL_GROUPS'));
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (20, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'ALL_USERS'));
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (21, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'O365_MAILBOXES'));
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (22, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'EX_USERS_DISABLED'));
INSERT INTO O365GraphModelsVsReports (GRAPH_MODEL_ID, REPORT_ID) VALUES (23, (SELECT REPORT_ID FROM O365Reports WHERE REPORT_NAME = 'ALL_USERS'));

-- The report columns the report graphs draw (FOR_GRAPH); likewise run again until the catalog's column row is in.
MERGE INTO O365ReportColumnDetails (COLUMN_ID, FOR_GRAPH) KEY (COLUMN_ID) VALUES ((SELECT c.COLUMN_ID FROM O365ReportColumnDetails c
JOIN O365Reports r ON r.REPORT_ID = c.REPORT_ID WHERE r.REPORT_NAME = 'ALL_USERS' AND c.RESULT_COLUMN_NAME = 'O365_USER_TYPE'), TRUE);
MERGE INTO O365ReportColumnDetails (COLUMN_ID, FOR_GRAPH) KEY (COLUMN_ID) VALUES ((SELECT c.COLUMN_ID FROM O365ReportColumnDetails c
JOIN O365Reports r ON r.REPORT_ID = c.REPORT_ID WHERE r.REPORT_NAME = 'ALL_GROUPS' AND c.RESULT_COLUMN_NAME = 'GROUP_TYPE'), TRUE);
MERGE INTO O365ReportColumnDetails (COLUMN_ID, FOR_GRAPH) KEY (COLUMN_ID) VALUES ((SELECT c.COLUMN_ID FROM O365ReportColumnDetails c
JOIN O365Reports r ON r.REPORT_ID = c.REPORT_ID WHERE r.REPORT_NAME = 'LICENSE_DETAILS' AND c.RESULT_COLUMN_NAME = 'SKU_ID'), TRUE);
MERGE INTO O365ReportColumnDetails (COLUMN_ID, FOR_GRAPH) KEY (COLUMN_ID) VALUES ((SELECT c.COLUMN_ID FROM O365ReportColumnDetails c
JOIN O365Reports r ON r.REPORT_ID = c.REPORT_ID WHERE r.REPORT_NAME = 'LICENSE_DETAILS' AND c.RESULT_COLUMN_NAME = 'CONSUMED_UNITS'), TRUE);

-- The default graphs of each group (PERIOD in days; LICENSE_USAGE is left for the user to add) and the default tiles of
-- the management dashboard (the licence tile reads ACTIVE_UNITS, which the catalog does not collect, so it is not one).
INSERT INTO O365DashboardGraphs (DASHBOARD_GRAPH_ID, GRAPH_MODEL_ID, GRAPH_NAME, GRAPH_DISPLAY_NAME, PERIOD, PRIORITY, WIDTH) VALUES
(1, 1, 'USERS_BY_TYPE', 'o365.dashboard.graph.users_by_type', 30, 1, 1),
(2, 2, 'GROUPS_BY_TYPE', 'o365.dashboard.graph.groups_by_type', 30, 2, 1),
(4, 4, 'ACTIVITIES_BY_SERVICE', 'o365.dashboard.graph.activities_by_service', 30, 4, 1),
(5, 5, 'LOGON_ACTIVITIES', 'o365.dashboard.graph.logon_activities', 30, 5, 1),
(6, 6, 'MICROSOFT_TEAMS_ACTIVITIES', 'o365.dashboard.graph.microsoft_teams_activities', 30, 6, 1),
(7, 7, 'LICENSE_MODIFICATIONS', 'o365.dashboard.graph.license_modifications', 30, 7, 1),
(8, 8, 'PASSWORD_CHANGES', 'o365.dashboard.graph.password_changes', 30, 8, 1),
(9, 9, 'ROLE_ADMINISTRATION_ACTIVITIES', 'o365.dashboard.graph.role_administration_activities', 30, 9, 1),
(10, 10, 'FAILED_LOGINS_BY_COUNTRY', 'o365.dashboard.graph.failed_logins_by_country', 30, 10, 1),
(11, 11, 'RARE_LOGIN_BY_COUNTRY', 'o365.dashboard.graph.rare_login_by_country', 30, 11, 1),
(12, 12, 'MAILBOX_PERMISSION_CHANGES', 'o365.dashboard.graph.mailbox_permission_changes', 30, 12, 1),
(13, 13, 'EXCHANGE_NON_OWNER_ACTIVITIES', 'o365.dashboard.graph.exchange_non_owner_activities', 30, 13, 1),
(14, 14, 'OD_EXTERNAL_SHARING', 'o365.dashboard.graph.od_external_sharing', 30, 14, 1),
(15, 15, 'OD_ANONYMOUS_SHARING', 'o365.dashboard.graph.od_anonymous_sharing', 30, 15, 1),
(17, 17, 'o365.dashboard.title.password_exp_soon_to_expire', 'o365.dashboard.title.password_exp_soon_to_expire', NULL, 1, NULL),
(18, 18, 'o365.dashboard.title.service_health', 'o365.dashboard.title.service_health', NULL, 2, NULL),
(19, 19, 'o365.dashboard.title.empty_groups', 'o365.dashboard.title.empty_groups', NULL, 3, NULL);
