-- The technician audit's table (HDTAuditHandler.getHDDAudit, table name ADMIN_ACTIVITY): the columns it lists from
-- ADSHDDAuditDetails and the action and category names it joins, with their data types (NCHAR 2000, DATETIME 4000).
INSERT INTO O365TableSetterDetails (TABLE_NAME) VALUES ('ADMIN_ACTIVITY');
INSERT INTO O365TableSetterColumns (TABLE_ID, COLUMN_INDEX, TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, DISPLAY_NAME, IS_VISIBLE)
    SELECT d.TABLE_ID, t.I, t.T, t.C, t.Y, t.N, TRUE FROM O365TableSetterDetails d, (VALUES
    (0, 'ADSHDDAuditDetails', 'TECHNICIAN_NAME', '2000', 'Technician'), (1, 'ADSHDDAuditActions', 'AUDIT_ACTION_NAME', '2000', 'Action'),
    (2, 'ADSHDDCategory', 'CATEGORY_NAME', '2000', 'Category'), (3, 'ADSHDDAuditDetails', 'MANAGED_ON', '2000', 'Managed on'),
    (4, 'ADSHDDAuditDetails', 'AUDIT_TIME', '4000', 'Time'), (5, 'ADSHDDAuditDetails', 'CLIENT_IP', '2000', 'Client IP')) t(I, T, C, Y, N)
    WHERE d.TABLE_NAME = 'ADMIN_ACTIVITY';
