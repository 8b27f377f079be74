-- Personal settings: the rows a cold start needs for them.

-- The naming formats' "remove umlauts" (NamingFormats.removeUmlautAccent replaces each UMLAUT by its REPLACE_CHAR).
INSERT INTO ADSUmlautConfigurations (UMLAUT, REPLACE_CHAR) VALUES ('ä', 'ae'), ('ö', 'oe'), ('ü', 'ue'), ('Ä', 'Ae'), ('Ö', 'Oe'), ('Ü', 'Ue'), ('ß', 'ss');

-- The notification template modules (NotificationTemplateHandler.Module) and the template settings their mails take
-- (the attachment flags a template's config holds); a module is offered once it has a setting and the licence covers it.
INSERT INTO ADSNotificationTemplatesModules (MODULE_NAME, MODULE_DISPLAY_NAME, PRIORITY) VALUES
    ('REPORTS', 'Reports', 1), ('MANAGEMENT', 'Management', 2), ('AUDIT', 'Audit', 3), ('ALERT', 'Alerts', 4),
    ('MONITORING', 'Monitoring', 5), ('SEARCH', 'Search', 6), ('SCHEDULE', 'Scheduled Reports', 7), ('AUTOMATION', 'Automation', 8);
INSERT INTO ADSNotificationTemplatesConfig (CONFIG_ID, CONFIG_NAME) VALUES (1, 'COMPRESS_ATTACHMENTS'), (2, 'DONT_ATTACH_EMPTY_FILE');
INSERT INTO ADSNotificationTemplatesModuleVsConfig (MODULE_ID, CONFIG_ID) SELECT m.MODULE_ID, c.CONFIG_ID FROM ADSNotificationTemplatesModules m CROSS JOIN ADSNotificationTemplatesConfig c;
