-- The technician audit's table (HDTAuditHandler.getHDDAudit, table name ADMIN_ACTIVITY): the columns it lists from
-- ADSHDDAuditDetails and the action and category names it joins, with their data types (NCHAR 2000, DATETIME 4000).
INSERT INTO O365TableSetterDetails (TABLE_NAME) VALUES ('ADMIN_ACTIVITY');
INSERT INTO O365TableSetterColumns (TABLE_ID, COLUMN_INDEX, TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, DISPLAY_NAME, IS_VISIBLE)
    SELECT d.TABLE_ID, t.I, t.T, t.C, t.Y, t.N, TRUE FROM O365TableSetterDetails d, (VALUES
    (0, 'ADSHDDAuditDetails', 'TECHNICIAN_NAME', '2000', 'Technician'), (1, 'ADSHDDAuditActions', 'AUDIT_ACTION_NAME', '2000', 'Action'),
    (2, 'ADSHDDCategory', 'CATEGORY_NAME', '2000', 'Category'), (3, 'ADSHDDAuditDetails', 'MANAGED_ON', '2000', 'Managed on'),
    (4, 'ADSHDDAuditDetails', 'AUDIT_TIME', '4000', 'Time'), (5, 'ADSHDDAuditDetails', 'CLIENT_IP', '2000', 'Client IP')) t(I, T, C, Y, N)
    WHERE d.TABLE_NAME = 'ADMIN_ACTIVITY';

-- The technicians' detailed view (TechnicianUserHandler.getDetailedTechnician and its export, table name HDT_DETAILS):
-- technician, tenant, role, virtual tenant and domains, by the names the export reads. The technician listing
-- (getTechniciansReportDataColumn, HDT_CONFIG) takes its columns in this order: it drops the fifth (STATUS, shown as the
-- enable/disable action), swaps authentication and description, and drops EXTENDED_PROPERTIES without AD group delegation.
INSERT INTO O365TableSetterDetails (TABLE_NAME) VALUES ('HDT_DETAILS'), ('HDT_CONFIG');
INSERT INTO O365TableSetterColumns (TABLE_ID, COLUMN_INDEX, TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, DISPLAY_NAME, IS_VISIBLE)
    SELECT d.TABLE_ID, t.I, t.T, t.C, '2000', t.N, TRUE FROM O365TableSetterDetails d, (VALUES
    ('HDT_DETAILS', 0, 'AaaLogin', 'USER_NAME', 'Technician'), ('HDT_DETAILS', 1, 'O365DelegatedVTenants', 'DELEGATED_TENANT', 'Tenant'),
    ('HDT_DETAILS', 2, 'ADSRoles', 'ROLE_NAME', 'Role'), ('HDT_DETAILS', 3, 'O365VirtualTenantDetails', 'VIRTUAL_TENANT_NAME', 'Virtual tenant'),
    ('HDT_DETAILS', 4, 'ADSTechnicianDelegatedObjects', 'DELEGATED_DOMAINS', 'Domains'),
    ('HDT_CONFIG', 0, 'AaaLogin', 'USER_NAME', 'Technician'), ('HDT_CONFIG', 1, 'ADSRoles', 'ROLE_NAME', 'Role'),
    ('HDT_CONFIG', 2, 'AaaLogin', 'AUTHENTICATION', 'Authentication'), ('HDT_CONFIG', 3, 'AaaUser', 'DESCRIPTION', 'Description'),
    ('HDT_CONFIG', 4, 'AaaUserStatus', 'STATUS', 'Status'), ('HDT_CONFIG', 5, 'O365GroupTechnicians', 'EXTENDED_PROPERTIES', 'Extended properties')) t(S, I, T, C, N)
    WHERE d.TABLE_NAME = t.S;
