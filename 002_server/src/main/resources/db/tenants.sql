-- Tenants, technicians and roles: the rows a cold start needs for them.

-- The sign-in roles of AaaLogin rows (AaaRole.NAME): TechnicianUserHandler lists and counts technicians by them, and
-- UserHandler.addUser gives each technician the one its USER_TYPE names.
INSERT INTO AaaRole (NAME) VALUES ('PRODUCT_USER'), ('AD_USER'), ('O365_USER');

-- The built-in admin is an active product user; totalUsedLicense counts it and leaves it out of the technicians used.
INSERT INTO AaaUserStatus (USER_ID, STATUS) SELECT USER_ID, 'ACTIVE' FROM AaaLogin WHERE NAME = 'admin' AND DOMAINNAME = '-';
INSERT INTO AaaAccount (LOGIN_ID) SELECT LOGIN_ID FROM AaaLogin WHERE NAME = 'admin' AND DOMAINNAME = '-';
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a
    JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID JOIN AaaRole r ON r.NAME = 'PRODUCT_USER' WHERE l.NAME = 'admin' AND l.DOMAINNAME = '-';

-- No technician skips two-factor sign-in yet (a JSON array of {"ID": userId}; deleting a technician removes its entry).
INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES (1, 'SKIP_TFA_TECHNICIANS_IDS', '[]');

-- The virtual tenant that technicians are delegated to when tenants are not split (VirtualTenantsHandler.getDefaultVTenantId).
INSERT INTO O365VirtualTenantDetails (VIRTUAL_TENANT_NAME, IS_ENABLED) VALUES ('o365.delegation.vtenant.default_name', TRUE);

-- The actions a role can grant (HDTRoleHandler): the tabs, and the menus under them that the code checks by name.
INSERT INTO ADSActionTypes (TYPE_NAME) VALUES ('TAB'), ('LHS_MENU');
INSERT INTO ADSActions (ACTION_TYPE_ID, ACTION_NAME, PRIORITY) SELECT TYPE_ID, t.NAME, t.P FROM ADSActionTypes, (VALUES
    ('HOME', 1), ('REPORTS', 2), ('AUDIT', 3), ('ALERT', 4), ('MONITORING', 5), ('MANAGEMENT', 6), ('DELEGATION', 7), ('ADMIN', 8)) t(NAME, P)
    WHERE TYPE_NAME = 'TAB';
INSERT INTO ADSActions (ACTION_TYPE_ID, PARENT_ACTION_ID, ACTION_NAME, PRIORITY) SELECT y.TYPE_ID, a.ACTION_ID, t.NAME, t.P
    FROM ADSActionTypes y, ADSActions a, (VALUES ('SCHEDULE_REPORTS', 'REPORTS', 1), ('MONITOR_PROFILES', 'MONITORING', 1),
    ('NOTIFICATION_TEMPLATES', 'ADMIN', 1), ('PASSWORD_EXPIRY_NOTIFICATION', 'ADMIN', 2)) t(NAME, TAB, P)
    WHERE y.TYPE_NAME = 'LHS_MENU' AND a.ACTION_NAME = t.TAB;

-- "Follow the browser's language" (LANGUAGE "--"), the locale a user has until choosing one (PersonalizeHandler).
INSERT INTO ADSLocaleDetails (LANGUAGE, COUNTRY, DISPLAY_NAME) VALUES ('--', '--', 'Browser Default');

-- What the technician audit names (HDTAuditHandler): its actions, categories and parameter kinds, by the ids the code uses.
INSERT INTO ADSHDDAuditActions (AUDIT_ACTION_ID, AUDIT_ACTION_NAME) VALUES (1, 'Modified'), (2, 'Created'), (3, 'Deleted'),
    (4, 'Enabled'), (5, 'Disabled'), (6, 'License restrictions modified'), (7, 'License usage count reset'), (8, 'Password reset'),
    (9, 'Deleted automatically');
INSERT INTO ADSHDDCategory (CATEGORY_ID, CATEGORY_NAME) VALUES (1, 'Technician'), (2, 'Role'), (3, 'Domain'), (4, 'Virtual tenant');
INSERT INTO ADSHDDSubCategory (SUB_CATEGORY_ID, DISPLAY_NAME) VALUES (1, 'Tenant and role'), (2, 'Tenant and domains'),
    (3, 'Impersonate admin'), (4, 'Licenses'), (5, 'Authentication type'), (6, 'Created by'), (7, 'Group'), (8, 'Deleted by');
