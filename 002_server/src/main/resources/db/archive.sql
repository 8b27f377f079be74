-- The tables archived to files and purged by retention, with the date column that ages their rows
-- (those of ESDataDeletionHandler that the product's schema holds).
INSERT INTO O365TableArchivePolicy (ARCHIVE_TYPE, DAYS_COLUMN, TABLE_NAME) VALUES (1, 'CREATION_TIME', 'O365ExchangeUserActivities');
INSERT INTO O365TableArchivePolicy (ARCHIVE_TYPE, DAYS_COLUMN, TABLE_NAME) VALUES (1, 'DATE', 'O365ExchangeAdminActivity');
INSERT INTO O365TableArchivePolicy (ARCHIVE_TYPE, DAYS_COLUMN, TABLE_NAME) VALUES (1, 'CREATION_TIME', 'O365UnifiedAuditLogs');
INSERT INTO O365TableArchivePolicy (ARCHIVE_TYPE, DAYS_COLUMN, TABLE_NAME) VALUES (1, 'CREATION_TIME', 'O365AlertMessages');
