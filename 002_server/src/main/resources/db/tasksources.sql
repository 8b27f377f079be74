-- The report input of the user tasks that change existing users (datasource.report.ReportConfigImpl): the objects are
-- the collected rows of the ALL_USERS report, each row's user name given as the task's UserPrincipalName and its user
-- type as Type (the group removal looks up a Member's or Guest's groups). Objects read
-- from a report table are not counted against the licence's users (InputHandlerImpl).
INSERT INTO O365DataSourceConfig (CONFIG_NAME, DATA_SOURCE_TYPE) VALUES ('MGMT_REPORT_ALL_USERS', 2);
INSERT INTO O365ReportDataSource (REPORT_CONFIG_ID, REPORT_ID)
    SELECT c.DATA_SOURCE_CONFIG_ID, r.REPORT_ID FROM O365DataSourceConfig c, O365Reports r WHERE c.CONFIG_NAME = 'MGMT_REPORT_ALL_USERS' AND r.REPORT_NAME = 'ALL_USERS';
INSERT INTO O365ReportDataSourceColumn (REPORT_CONFIG_ID, COLUMN_NAME, PARAMETER_NAME)
    SELECT REPORT_CONFIG_ID, m.C, m.P FROM O365ReportDataSource r JOIN O365DataSourceConfig c
    ON c.DATA_SOURCE_CONFIG_ID = r.REPORT_CONFIG_ID, (VALUES ('USER_PRINCIPAL_NAME', 'UserPrincipalName'), ('O365_USER_TYPE', 'Type')) m (C, P)
    WHERE c.CONFIG_NAME = 'MGMT_REPORT_ALL_USERS';
INSERT INTO O365MgmtTaskVsDataSourceConfig (TASK_ID, DATA_SOURCE_CONFIG_ID, PRIORITY, TITLE)
    SELECT t.TASK_ID, c.DATA_SOURCE_CONFIG_ID, 2, 'o365.mgmt.data_source.report' FROM O365DataSourceConfig c, O365MgmtTasks t
    WHERE c.CONFIG_NAME = 'MGMT_REPORT_ALL_USERS' AND t.OBJECT_TYPE = 'USER' AND t.TASK_TYPE <> 1;
INSERT INTO O365MgmtTaskVsDataSource (TASK_ID, DATA_SOURCE_TYPE, IS_DEFAULT, PRIORITY)
    SELECT TASK_ID, 2, FALSE, 2 FROM O365MgmtTasks WHERE OBJECT_TYPE = 'USER' AND TASK_TYPE <> 1;
