-- The report catalog: the Microsoft 365 REST endpoints and paths the code calls by name, the reports the code
-- names, their result tables, columns and attributes, and the REST paths each report collects.
-- Rows refer to each other by name (no fixed ids), so other definition files can add rows beside them.

-- REST_API_URL_TYPE: 1 application token, 3 Exchange admin API token (RestAPIUtil); the endpoints are the public
-- ones, which Environment maps to o365.ms.url.
INSERT INTO O365RestAPIURLs (REST_API_URL, REST_API_URL_ENDPOINT, REST_API_URL_NAME, REST_API_URL_TYPE) VALUES
    ('https://graph.microsoft.com/v1.0/', 'https://graph.microsoft.com/', 'GRAPH_API', 1),
    ('https://graph.microsoft.com/beta/', 'https://graph.microsoft.com/', 'GRAPH_BETA_API', 1),
    ('https://outlook.office365.com/adminapi/beta/', 'https://outlook.office365.com/', 'EXO_API', 3);

-- RESPONSE_TYPE 1: a JSON object; %select% becomes the report's $select.
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'users%select%', 'GET', 'LIST_USERS', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'users/delta%select%', 'GET', 'USERS_DELTA', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'groups%select%', 'GET', 'LIST_GROUPS', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'groups?$filter=groupTypes/any(c:c eq ''Unified'')', 'GET', 'LIST_UNIFIED_GROUPS', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'directory/deletedItems/microsoft.graph.user%select%', 'GET', 'LIST_DELETED_USERS', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'groups/{id}/members%select%', 'GET', 'LIST_GROUP_MEMBERS', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'subscribedSkus', 'GET', 'LIST_SUBSCRIBED_SKUS', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), '$batch', 'POST', 'GRAPH_BATCH_API', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'servicePrincipals?$filter=appId eq ''{id}''', 'GET', 'GET_SERVICE_PRINICPAL_ID', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'servicePrincipals/{id}/memberOf', 'GET', 'SERVICE_PRINCIPAL_ROLES', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'security/informationProtection/sensitivityLabels', 'GET', 'GET_SENSITIVE_LABEL', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_BETA_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), 'identity/conditionalAccess/namedLocations', 'GET', 'BETA_NAMED_LOCATIONS', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'GRAPH_BETA_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), '{tenant}/InvokeCommand', 'POST', 'TOP_SENDER', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'EXO_API';
INSERT INTO O365RestAPIURLPaths (REST_API_URL_ID, REST_API_URL_PATH, REST_API_URL_PATH_METHOD, REST_API_URL_PATH_NAME, RESPONSE_TYPE)
    SELECT MIN(REST_API_URL_ID), '{tenant}/EXOModuleFile', 'GET', 'EXO_CMDLET_LIST', 1 FROM O365RestAPIURLs WHERE REST_API_URL_NAME = 'EXO_API';

-- The Microsoft 365 attributes the reports store (Graph property names).
INSERT INTO O365AttributeDetails (ATTRIB_NAME, MS_GRAPH_ATTRIB_NAME) VALUES
    ('id', 'id'), ('displayName', 'displayName'), ('userPrincipalName', 'userPrincipalName'), ('mail', 'mail'),
    ('userType', 'userType'), ('accountEnabled', 'accountEnabled'), ('onPremisesImmutableId', 'onPremisesImmutableId'),
    ('groupTypes', 'groupTypes'), ('skuId', 'skuId'), ('skuPartNumber', 'skuPartNumber'),
    ('consumedUnits', 'consumedUnits'), ('capabilityStatus', 'capabilityStatus'), ('appliesTo', 'appliesTo'),
    ('@odata.type', '@odata.type'), ('groupId', NULL), ('lastPasswordChangeDateTime', 'lastPasswordChangeDateTime'),
    ('ExternalDirectoryObjectId', NULL), ('ObjectId', NULL), ('DisplayName', NULL), ('UserPrincipalName', NULL), ('PrimarySmtpAddress', NULL),
    ('Identity', NULL), ('Name', NULL), ('Description', NULL), ('Count', NULL), ('Duration', NULL), ('totalAttendees', NULL);

-- The reports. GENERATION_TYPE 1 normal, 11 delta; CLASS_NAME is the listener that collects the report.
INSERT INTO O365Reports (REPORT_NAME, DISPLAY_NAME, CLASS_NAME, OBJECT_TYPE, OBJECT_TYPE_DETAILS, O365_SERVICE, BASE_TABLE_NAME, RESULT_TABLE_NAME,
        OBJECT_IDENTIFIER_COLUMN_NAME, GENERATION_TYPE, DEPRECATION_STATUS, IS_SAVED_REPORT, IS_HIDDEN, HAS_GRAPH, ALLOW_FILTERED_REPORT, RESTRICT_GENERATION) VALUES
    ('ALL_USERS', 'All Users', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'USER', 'USER', 'AZURE_AD', 'O365Users', 'O365Users', 'OBJECT_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('PASSWORD_EXPIRY_USERS', 'Password Expiry Users', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'USER', 'USER', 'AZURE_AD', 'O365Users', 'O365Users', 'OBJECT_ID', 1, 0, FALSE, TRUE, FALSE, TRUE, FALSE),
    ('CUSTOM_ALL_USERS_VT', 'All Users of a Virtual Tenant', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'USER', 'USER', 'AZURE_AD', 'O365Users', 'O365Users', 'OBJECT_ID', 1, 0, FALSE, TRUE, FALSE, TRUE, FALSE),
    ('O365_ALL_USERS_PROXY_REPORT', 'All Users (delta)', 'com.calvodex.o365.server.reports.listener.DeltaSyncRestAPIListener', 'USER', 'USER', 'AZURE_AD', 'O365Users', 'O365Users', 'OBJECT_ID', 11, 0, FALSE, TRUE, FALSE, TRUE, FALSE),
    ('IMMUTABLE_IDS', 'Immutable Ids', 'com.calvodex.o365.server.reports.listener.GraphAPIDeltaSyncListener', 'USER', 'USER', 'AZURE_AD', 'O365Users', 'O365Users', 'OBJECT_ID', 1, 0, FALSE, TRUE, FALSE, TRUE, FALSE),
    ('ALL_GROUPS', 'All Groups', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'GROUP', 'GROUP', 'AZURE_AD', 'O365Groups', 'O365Groups', 'GROUP_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('GROUP_MEMBERS', 'Group Members', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'GROUP_MEMBER', 'GROUP_MEMBER', 'AZURE_AD', 'O365GroupMembers', 'O365GroupMembers', 'HASH_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('LICENSE_DETAILS', 'License Details', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'LICENSE', 'LICENSE', 'AZURE_AD', 'O365ServiceLicenseDetails', 'O365ServiceLicenseDetails', 'OBJECT_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('GROUPS_DIR_SYNC', 'Groups Directory Sync', 'com.calvodex.o365.server.reports.listener.GraphAPIDeltaSyncListener', 'GROUP', 'GROUP_DIR_SYNC', 'AZURE_AD', 'O365Groups', 'O365Groups', 'GROUP_ID', 1, 0, FALSE, TRUE, FALSE, TRUE, FALSE),
    ('O365_MAILBOXES', 'Mailboxes', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX', 'EXCHANGE', 'O365Mailboxes', 'O365Mailboxes', 'OBJECT_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('O365_MAILBOX_PROXY_REPORT', 'Mailboxes (all)', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX', 'EXCHANGE', 'O365Mailboxes', 'O365Mailboxes', 'OBJECT_ID', 1, 0, FALSE, TRUE, FALSE, TRUE, FALSE),
    ('EX_USERS_DISABLED', 'Disabled Mailbox Users', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'DISABLED_MAILBOX_USER', 'EXCHANGE', 'O365Mailboxes', 'O365Mailboxes', 'OBJECT_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('DYNAMIC_DISTRIBUTION_GROUPS', 'Dynamic Distribution Groups', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'EXCHANGE_GROUP', 'DYNAMIC_DISTRIBUTION_GROUP', 'EXCHANGE', 'O365Groups', 'O365Groups', 'GROUP_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('EXCHANGE_ROLE_GROUPS', 'Exchange Role Groups', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'ROLE_GROUP', 'ROLE_GROUP', 'EXCHANGE', 'O365ExchangeRoleGroups', 'O365ExchangeRoleGroups', 'IDENTITY', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('ROOM_BOOKING_USAGE', 'Room Booking Usage', 'com.calvodex.o365.server.reports.listener.RoomUsageListener', 'ROOM_USAGE', 'ROOM_MAILBOX', 'EXCHANGE', 'O365RoomBookingUsage', 'O365RoomBookingUsage', 'OBJECT_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('CUSTOM_ALL_USERS', 'All Users (custom)', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'USER', 'USER', 'AZURE_AD', 'O365Users', 'O365Users', 'OBJECT_ID', 1, 0, FALSE, TRUE, FALSE, TRUE, FALSE),
    ('DELETED_USERS', 'Deleted Users', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'USER', 'USER', 'AZURE_AD', 'O365Users', 'O365Users', 'OBJECT_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('O365_GROUPS', 'Microsoft 365 Groups', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'GROUP', 'GROUP', 'AZURE_AD', 'O365Groups', 'O365Groups', 'GROUP_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('EXCHANGE_USERS', 'Exchange Users', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'EXCHANGE_USER', 'EXCHANGE_USER', 'EXCHANGE', 'O365Users', 'O365Users', 'OBJECT_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('DISTRIBUTION_GROUP', 'Distribution Groups', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'EXCHANGE_GROUP', 'DISTRIBUTION_GROUP', 'EXCHANGE', 'O365Groups', 'O365Groups', 'GROUP_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('DISTRIBUTION_LIST_LAST_ACTIVITY', 'Distribution List Last Activity', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'EXCHANGE_GROUP', 'DISTRIBUTION_LIST_LAST_ACTIVITY', 'EXCHANGE', 'O365Groups', 'O365Groups', 'GROUP_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('DISTRIBUTION_MAIL_STATISTICS', 'Distribution List Mail Statistics', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'EXCHANGE_GROUP', 'DISTRIBUTION_MAIL_STATISTICS', 'EXCHANGE', 'O365Groups', 'O365Groups', 'GROUP_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('MAILBOX_RETENTION_POLICY_DETAILS', 'Mailbox Retention Policies', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX_RETENTION_POLICY', 'EXCHANGE', 'O365Mailboxes', 'O365Mailboxes', 'OBJECT_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('MOBILE_DEVICES', 'Mobile Devices', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MOBILE_DEVICE', 'MOBILE_DEVICE', 'EXCHANGE', 'O365MobileDevices', 'O365MobileDevices', 'OBJECT_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE),
    ('MAIL_TRAFFIC_SUMMARY', 'Mail Traffic Summary', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAIL_TRAFFIC', 'MAIL_TRAFFIC_SUMMARY', 'EXCHANGE', 'O365MailTrafficSummary', 'O365MailTrafficSummary', 'HASH_ID', 1, 0, FALSE, FALSE, FALSE, TRUE, FALSE);
-- The users with their licenses: the license graphs' report, which an upgrade's Viva Engage rebranding looks up.
INSERT INTO O365Reports (REPORT_NAME, DISPLAY_NAME, CLASS_NAME, OBJECT_TYPE, OBJECT_TYPE_DETAILS, O365_SERVICE, BASE_TABLE_NAME, RESULT_TABLE_NAME,
        OBJECT_IDENTIFIER_COLUMN_NAME, GENERATION_TYPE, DEPRECATION_STATUS, IS_SAVED_REPORT, IS_HIDDEN, HAS_GRAPH, ALLOW_FILTERED_REPORT, RESTRICT_GENERATION) VALUES
    ('LICENSES_VS_USERS', 'Licenses vs Users', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'USER', 'USER', 'AZURE_AD', 'O365Users', 'O365Users', 'OBJECT_ID', 1, 0, FALSE, FALSE, TRUE, TRUE, FALSE);

-- GROUP_MEMBERS' post step counts each group's members (O365Groups.MEMBERS_COUNT ...) once they are written.
UPDATE O365Reports SET POST_DB_UPDATION_CLASS_NAME = 'com.calvodex.o365.server.reports.postdbupdation.GroupMemberPostDBUpdation' WHERE REPORT_NAME = 'GROUP_MEMBERS';

-- Each report's result table (JOIN_TYPE 2 with the table itself: the query starts on it, no join).
INSERT INTO O365ReportTableDetails (REPORT_ID, RESULT_TABLE_NAME, JOIN_TABLE_NAME, JOIN_TYPE, JOIN_CRITERIA, PRIORITY)
    SELECT REPORT_ID, RESULT_TABLE_NAME, RESULT_TABLE_NAME, 2, 0, 1 FROM O365Reports WHERE IS_SAVED_REPORT = FALSE AND RESULT_TABLE_NAME IS NOT NULL;

-- Each report's REST path.
INSERT INTO O365ReportRestAPIs (REPORT_ID, REST_API_URL_PATH_ID)
    SELECT r.REPORT_ID, MIN(p.REST_API_URL_PATH_ID) FROM O365Reports r, O365RestAPIURLPaths p
    WHERE p.REST_API_URL_PATH_NAME = CASE r.REPORT_NAME WHEN 'ALL_USERS' THEN 'LIST_USERS' WHEN 'PASSWORD_EXPIRY_USERS' THEN 'LIST_USERS'
        WHEN 'CUSTOM_ALL_USERS_VT' THEN 'LIST_USERS' WHEN 'O365_ALL_USERS_PROXY_REPORT' THEN 'USERS_DELTA' WHEN 'ALL_GROUPS' THEN 'LIST_GROUPS'
        WHEN 'LICENSE_DETAILS' THEN 'LIST_SUBSCRIBED_SKUS' WHEN 'LICENSES_VS_USERS' THEN 'LIST_USERS'
        WHEN 'CUSTOM_ALL_USERS' THEN 'LIST_USERS' WHEN 'DELETED_USERS' THEN 'LIST_DELETED_USERS' WHEN 'O365_GROUPS' THEN 'LIST_UNIFIED_GROUPS' END
    GROUP BY r.REPORT_ID;
-- GROUP_MEMBERS: the groups, then each group's members (the members path leads from the groups path).
INSERT INTO O365ReportRestAPIs (REPORT_ID, REST_API_URL_PATH_ID, REST_API_LEADING_URL_PATH_ID)
    SELECT r.REPORT_ID, MIN(g.REST_API_URL_PATH_ID), MIN(m.REST_API_URL_PATH_ID) FROM O365Reports r, O365RestAPIURLPaths g, O365RestAPIURLPaths m
    WHERE r.REPORT_NAME = 'GROUP_MEMBERS' AND g.REST_API_URL_PATH_NAME = 'LIST_GROUPS' AND m.REST_API_URL_PATH_NAME = 'LIST_GROUP_MEMBERS' GROUP BY r.REPORT_ID;
INSERT INTO O365ReportRestAPIs (REPORT_ID, REST_API_URL_PATH_ID)
    SELECT r.REPORT_ID, MIN(m.REST_API_URL_PATH_ID) FROM O365Reports r, O365RestAPIURLPaths m
    WHERE r.REPORT_NAME = 'GROUP_MEMBERS' AND m.REST_API_URL_PATH_NAME = 'LIST_GROUP_MEMBERS' GROUP BY r.REPORT_ID;
-- The members path's {id} is filled from the group; the group's id reaches each member row as groupId.
INSERT INTO O365ReportRestAPIPathParamValues (REPORT_REST_API_PATH_ID, ATTRIB_ID, TRANSFORMER_MODEL)
    SELECT ra.UNIQUE_ID, a.ATTRIB_ID, 'id' FROM O365ReportRestAPIs ra, O365Reports r, O365RestAPIURLPaths p, O365AttributeDetails a
    WHERE ra.REPORT_ID = r.REPORT_ID AND r.REPORT_NAME = 'GROUP_MEMBERS' AND ra.REST_API_LEADING_URL_PATH_ID = p.REST_API_URL_PATH_ID
        AND p.REST_API_URL_PATH_NAME = 'LIST_GROUP_MEMBERS' AND a.ATTRIB_NAME = 'groupId';

-- The columns each report shows: (report, attribute, result column, display name, data type, index, unique id, hidden, default sort).
-- Data types (ColumnDataType): 1007 INTEGER, 2000 NCHAR, 2118 GROUP_TYPE (from groupTypes, mailEnabled and securityEnabled),
-- 2201 USER_PRINCIPAL_NAME, 2203 MAIL_ID, 2401 HASH_ID, 2404 OBJECT_ID, 2407 O365_DOMAIN_ID, 3000 BOOLEAN, 3002 INVERTED_BOOLEAN.
-- 2113 OBJECT_TYPE: the type names User, Guest, Group ... from @odata.type (and userType).
INSERT INTO O365ReportColumnDetails (REPORT_ID, ATTRIB_ID, RESULT_TABLE_NAME, RESULT_COLUMN_NAME, COLUMN_NAME, COLUMN_DISPLAY_NAME, COLUMN_DATA_TYPE,
        COLUMN_INDEX, IS_UNIQUE_ID_ATTRIB, UNIQUE_ID_ATTRIB_INDEX, IS_HIDDEN, IS_VISIBLE, IS_DEFAULT_SORT, IS_MANDATORY, IS_SEARCH_COLUMN, IS_SELECTABLE, SORT_ENABLED)
    SELECT r.REPORT_ID, a.ATTRIB_ID, r.RESULT_TABLE_NAME, c.COL, c.COL, c.LABEL, c.TYPE, c.IDX, c.UID, c.IDX, FALSE, NOT c.HIDDEN, c.SORT, c.SORT, NOT c.HIDDEN, NOT c.HIDDEN, TRUE
    FROM O365Reports r JOIN (VALUES
        ('USER', 'id', 'OBJECT_ID', 'Object Id', 2404, 0, TRUE, TRUE, FALSE),
        ('USER', 'displayName', 'DISPLAY_NAME', 'Display Name', 2000, 1, FALSE, FALSE, TRUE),
        ('USER', 'userPrincipalName', 'USER_PRINCIPAL_NAME', 'User Principal Name', 2201, 2, FALSE, FALSE, FALSE),
        ('USER', 'mail', 'EMAIL_ADDRESS', 'Email Address', 2203, 3, FALSE, FALSE, FALSE),
        ('USER', 'userType', 'O365_USER_TYPE', 'User Type', 2000, 4, FALSE, FALSE, FALSE),
        ('USER', 'userPrincipalName', 'O365_DOMAIN_ID', 'Domain', 2407, 5, FALSE, TRUE, FALSE),
        ('USER', 'accountEnabled', 'ACCOUNT_DISABLED', 'Account Disabled', 3002, 6, FALSE, FALSE, FALSE),
        ('GROUP', 'id', 'GROUP_ID', 'Group Id', 2404, 0, TRUE, TRUE, FALSE),
        ('GROUP', 'displayName', 'DISPLAY_NAME', 'Group Name', 2000, 1, FALSE, FALSE, TRUE),
        ('GROUP', 'mail', 'EMAIL_ADDRESS', 'Email Address', 2203, 2, FALSE, FALSE, FALSE),
        ('GROUP', 'groupTypes', 'GROUP_TYPE', 'Group Type', 2118, 3, FALSE, FALSE, FALSE),
        ('GROUP_MEMBER', 'groupId', 'GROUP_ID', 'Group Id', 2404, 0, TRUE, FALSE, TRUE),
        ('GROUP_MEMBER', 'id', 'OBJECT_ID', 'Member Id', 2404, 1, TRUE, FALSE, FALSE),
        ('GROUP_MEMBER', 'mail', 'EMAIL_ADDRESS', 'Member Email Address', 2203, 2, FALSE, FALSE, FALSE),
        ('GROUP_MEMBER', '@odata.type', 'MEMBER_TYPE', 'Member Type', 2113, 3, FALSE, FALSE, FALSE),
        ('GROUP_MEMBER', 'id', 'HASH_ID', 'Hash Id', 2401, 4, FALSE, TRUE, FALSE),
        ('LICENSE', 'skuId', 'OBJECT_ID', 'License Id', 2404, 0, TRUE, TRUE, FALSE),
        ('LICENSE', 'skuPartNumber', 'SKU_ID', 'License', 2000, 1, FALSE, FALSE, TRUE),
        ('LICENSE', 'consumedUnits', 'CONSUMED_UNITS', 'Consumed Units', 1007, 2, FALSE, FALSE, FALSE),
        ('LICENSE', 'capabilityStatus', 'STATUS', 'Status', 2000, 3, FALSE, FALSE, FALSE),
        ('LICENSE', 'appliesTo', 'TARGET_CLASS', 'Applies To', 2000, 4, FALSE, FALSE, FALSE),
        ('MAILBOX', 'ExternalDirectoryObjectId', 'OBJECT_ID', 'Object Id', 2404, 0, TRUE, TRUE, FALSE),
        ('MAILBOX', 'DisplayName', 'MAILBOX_DISPLAY_NAME', 'Display Name', 2000, 1, FALSE, FALSE, TRUE),
        ('MAILBOX', 'UserPrincipalName', 'MAILBOX_UPN', 'User Principal Name', 2201, 2, FALSE, FALSE, FALSE),
        ('MAILBOX', 'PrimarySmtpAddress', 'MAILBOX_EMAIL', 'Email Address', 2203, 3, FALSE, FALSE, FALSE),
        ('EXCHANGE_GROUP', 'ExternalDirectoryObjectId', 'GROUP_ID', 'Group Id', 2404, 0, TRUE, TRUE, FALSE),
        ('EXCHANGE_GROUP', 'DisplayName', 'DISPLAY_NAME', 'Group Name', 2000, 1, FALSE, FALSE, TRUE),
        ('EXCHANGE_GROUP', 'PrimarySmtpAddress', 'EMAIL_ADDRESS', 'Email Address', 2203, 2, FALSE, FALSE, FALSE),
        ('ROLE_GROUP', 'Identity', 'IDENTITY', 'Identity', 2000, 0, TRUE, TRUE, FALSE),
        ('ROLE_GROUP', 'Name', 'NAME', 'Name', 2000, 1, FALSE, FALSE, TRUE),
        ('ROLE_GROUP', 'Description', 'DESCRIPTION', 'Description', 2000, 2, FALSE, FALSE, FALSE),
        ('ROOM_USAGE', 'ObjectId', 'OBJECT_ID', 'Object Id', 2404, 0, TRUE, TRUE, FALSE),
        ('ROOM_USAGE', 'DisplayName', 'DISPLAY_NAME', 'Room', 2000, 1, FALSE, FALSE, TRUE),
        ('ROOM_USAGE', 'PrimarySmtpAddress', 'EMAIL_ADDRESS', 'Email Address', 2203, 2, FALSE, FALSE, FALSE),
        ('ROOM_USAGE', 'Count', 'BOOKING_COUNT', 'Bookings', 1000, 3, FALSE, FALSE, FALSE),
        ('ROOM_USAGE', 'Duration', 'USED_DURATION', 'Booked Duration', 1200, 4, FALSE, FALSE, FALSE),
        ('ROOM_USAGE', 'totalAttendees', 'TOTAL_ATTENDEES', 'Attendees', 1200, 5, FALSE, FALSE, FALSE),
        ('EXCHANGE_USER', 'ExternalDirectoryObjectId', 'OBJECT_ID', 'Object Id', 2404, 0, TRUE, TRUE, FALSE),
        ('EXCHANGE_USER', 'DisplayName', 'DISPLAY_NAME', 'Display Name', 2000, 1, FALSE, FALSE, TRUE),
        ('EXCHANGE_USER', 'UserPrincipalName', 'USER_PRINCIPAL_NAME', 'User Principal Name', 2201, 2, FALSE, FALSE, FALSE),
        ('MOBILE_DEVICE', 'Identity', 'OBJECT_ID', 'Device Identity', 2404, 0, TRUE, TRUE, FALSE),
        ('MOBILE_DEVICE', 'DisplayName', 'DISPLAY_NAME', 'Device', 2000, 1, FALSE, FALSE, TRUE),
        ('MAIL_TRAFFIC', 'Name', 'NAME', 'Name', 2000, 0, TRUE, FALSE, TRUE),
        ('MAIL_TRAFFIC', 'Count', 'MESSAGE_COUNT', 'Messages', 1000, 1, TRUE, FALSE, FALSE),
        ('MAIL_TRAFFIC', 'Name', 'HASH_ID', 'Hash Id', 2401, 2, FALSE, TRUE, FALSE)
    ) AS c(KIND, ATTRIB, COL, LABEL, TYPE, IDX, UID, HIDDEN, SORT) ON c.KIND = r.OBJECT_TYPE
    JOIN O365AttributeDetails a ON a.ATTRIB_NAME = c.ATTRIB
    WHERE r.IS_SAVED_REPORT = FALSE;

-- PASSWORD_EXPIRY_USERS also stores each user's last password change (Graph's lastPasswordChangeDateTime, 4002
-- DATETIME_UTC_STRING). PWD_NEVER_EXPIRES and PASSWORD_EXPIRY_DATE, which PasswordExpiryHandler reads, get no column:
-- Graph serves neither, DataHandler converts no passwordPolicies on collection and no code computes an expiry date.
INSERT INTO O365ReportColumnDetails (REPORT_ID, ATTRIB_ID, RESULT_TABLE_NAME, RESULT_COLUMN_NAME, COLUMN_NAME, COLUMN_DISPLAY_NAME, COLUMN_DATA_TYPE,
        COLUMN_INDEX, IS_UNIQUE_ID_ATTRIB, UNIQUE_ID_ATTRIB_INDEX, IS_HIDDEN, IS_VISIBLE, IS_DEFAULT_SORT, IS_MANDATORY, IS_SEARCH_COLUMN, IS_SELECTABLE, SORT_ENABLED)
    SELECT r.REPORT_ID, a.ATTRIB_ID, r.RESULT_TABLE_NAME, 'LAST_PWD_CHANGE_TIME', 'LAST_PWD_CHANGE_TIME', 'Last Password Change', 4002, 7, FALSE, 7,
        FALSE, TRUE, FALSE, FALSE, TRUE, TRUE, TRUE
    FROM O365Reports r JOIN O365AttributeDetails a ON a.ATTRIB_NAME = 'lastPasswordChangeDateTime' WHERE r.REPORT_NAME = 'PASSWORD_EXPIRY_USERS';

-- The results of MOBILE_DEVICES and MAIL_TRAFFIC_SUMMARY (Exchange reports, collected through PowerShell).
CREATE TABLE O365MobileDevices (
    OBJECT_ID VARCHAR PRIMARY KEY,
    O365_ACCOUNT_ID BIGINT,
    GENERATION_ID BIGINT,
    DISPLAY_NAME VARCHAR
);
CREATE TABLE O365MailTrafficSummary (
    HASH_ID VARCHAR PRIMARY KEY,
    O365_ACCOUNT_ID BIGINT,
    GENERATION_ID BIGINT,
    NAME VARCHAR,
    MESSAGE_COUNT BIGINT
);

-- ROOM_BOOKING_USAGE's result: each room's bookings from the collected calendar events (RoomUsageListener).
CREATE TABLE O365RoomBookingUsage (
    OBJECT_ID VARCHAR PRIMARY KEY,
    O365_ACCOUNT_ID BIGINT,
    GENERATION_ID BIGINT,
    DISPLAY_NAME VARCHAR,
    EMAIL_ADDRESS VARCHAR,
    BOOKING_COUNT BIGINT,
    USED_DURATION DOUBLE PRECISION,
    TOTAL_ATTENDEES DOUBLE PRECISION
);

-- A report schedule's saved inputs per report (ScheduleConstants.Module.REPORT's parameter table); 001_com's schema,
-- when it is loaded too, defines the same table.
CREATE TABLE IF NOT EXISTS O365ScheduleReportParams (
    SCHEDULE_REPORT_MAPPING_ID BIGINT,
    PARAM_NAME VARCHAR,
    PARAM_VALUE VARCHAR,
    PRIMARY KEY (SCHEDULE_REPORT_MAPPING_ID, PARAM_NAME)
);
