/*
 * Checks ArchiveUtil on an in-memory H2 database shared by both tests. Setup seeds account 7 with
 * alert and Exchange admin rows 400 days old plus one current alert, and gives account 8 an old
 * alert. The first test archives with a 30-day threshold, restores and re-archives one archived
 * file, then lets ESDataDeletionHandler drop files past 365 days. The second stores a per-profile
 * threshold and reads it back from O365ProfileArchiveSettings.
 */
package com.calvodex.o365.server.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.o365.server.admin.ESDataDeletionHandler;
import com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl;
import com.calvodex.o365.server.db.DBUtil;

import java.io.File;
import java.nio.file.Files;

import net.lingala.zip4j.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Archiving moves a tenant's expired rows of the shipped archive tables into its protected zip; restoring brings them back, retention drops them. */
class DataArchiveTest {

    static File dir;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the L makes DAY a long, so 400 * DAY, about 3.5e10,
     * does not overflow an int.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @BeforeAll
    static void database() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:dataarchive;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        dir = Files.createTempDirectory("o365archive").toFile();
        // Archiving runs under user id 1, named admin.
        AuthUtil.setUserCredential(new Credential(1L, "admin", "-", "localhost"));
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (7, 'contoso.onmicrosoft.com', TRUE)");
        // old is 400 days back, past both the 30-day archive threshold and the 365-day retention
        // used below; now falls inside both.
        long old = System.currentTimeMillis() - 400 * DAY, now = System.currentTimeMillis();
        // Account 8's old alert is there to show that archiving account 7 leaves other accounts
        // alone.
        DBUtil.executeQuery("INSERT INTO O365AlertMessages (O365_ACCOUNT_ID, ALERT_MESSAGE, CREATION_TIME) VALUES (7, 'a', " + old + "), (7, 'b', " + now + "), (8, 'c', " + old + ")");
        DBUtil.executeQuery("INSERT INTO O365ExchangeAdminActivity (AUDIT_LOG_ID, O365_ACCOUNT_ID, DATE) VALUES ('x1', 7, " + old + "), ('x2', 7, " + old + ")");
    }

    static long rows(String table, long accountId) {
        return DBUtil.getCount(table, new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0));
    }

    @Test
    void archiveRestoreDropAndRetention() throws Exception {
        JSONObject settings = new JSONObject().put("ARCHIVE_ENABLED", true).put("O365_ACCOUNT_ID", 7L).put("ARCHIVE_DAYS_THRESHOLD", 30)
                .put("ARCHIVE_TO_DIRECTORY", dir.getPath()).put("ARCHIVE_PASSWORD", "secret");
        // Stores the settings; the same JSONObject then drives an immediate run.
        ArchiveUtil.setArchiveSettings(settings, false);
        ArchiveUtil.archiveNow(settings);
        // Worked numbers: of account 7's two alerts only the current one stays, both old admin
        // activity rows leave, and account 8 keeps its old alert.
        assertEquals(1L, rows("O365AlertMessages", 7L));
        assertEquals(0L, rows("O365ExchangeAdminActivity", 7L));
        assertEquals(1L, rows("O365AlertMessages", 8L));
        // The zip is named after the tenant, with dots turned into underscores.
        File zip = new File(dir, "contoso_onmicrosoft_com.zip");
        assertTrue(new ZipFile(zip).isEncrypted());
        // Two entries, one for each table that had expired rows.
        assertEquals(2, new ZipFile(zip).getFileHeaders().size());

        // Finds the admin activity table's archived file so it can be restored on its own.
        Long fileId = (Long) DBUtil.getColumnValuesAsArray("O365ArchivedFiles", "ARCHIVED_FILE_ID", new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_PARENT_TABLE"), "O365ExchangeAdminActivity", 0)).get(0);
        JSONObject file = new JSONObject().put("ARCHIVED_FILE_ID", fileId).put("O365_ACCOUNT_ID", 7L);
        // RESTORE brings both rows back while hasFile stays true; ARCHIVE moves them out again and
        // hasFile turns false.
        ArchiveUtil.fileArchiveHandle(file, "RESTORE");
        assertEquals(2L, rows("O365ExchangeAdminActivity", 7L));
        assertTrue(DataArchiveHandlerImpl.getInstance().hasFile(fileId));
        ArchiveUtil.fileArchiveHandle(file, "ARCHIVE");
        assertEquals(0L, rows("O365ExchangeAdminActivity", 7L));
        assertFalse(DataArchiveHandlerImpl.getInstance().hasFile(fileId));

        // Retention of 365 days over AUDIT and ALERT for account 7: the archived rows are 400 days
        // old, so the zip empties and every O365ArchivedFiles row goes.
        ESDataDeletionHandler.deleteOldArchiveFiles(365L, "AUDIT,ALERT", 7L, null);
        assertEquals(0, new ZipFile(zip).getFileHeaders().size());
        assertEquals(0L, DBUtil.getCount("O365ArchivedFiles", null));
    }

    @Test
    void aProfileKeepsItsOwnArchiveDays() throws Exception {
        // A second tenant, account 9, so these settings stay apart from account 7's.
        DBUtil.executeQuery("INSERT INTO O365AccountConfiguration (O365_ACCOUNT_ID, O365_ACCOUNT, LICENSE_STATUS) VALUES (9, 'fabrikam.onmicrosoft.com', TRUE)");
        // The id of the MAIL_TRACE profile keys the per-profile override.
        Long profileId = (Long) DBUtil.getColumnValuesAsArray("O365ProfileDetails", "PROFILE_ID", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), "MAIL_TRACE", 0)).get(0);
        // 30 days for the account as a whole but 90 for MAIL_TRACE, given under
        // PROFILE_ARCHIVE_SETTINGS keyed by the profile id as a string.
        JSONObject settings = new JSONObject().put("ARCHIVE_ENABLED", true).put("O365_ACCOUNT_ID", 9L).put("ARCHIVE_DAYS_THRESHOLD", 30).put("ARCHIVE_TO_DIRECTORY", dir.getPath())
                .put("ARCHIVE_PASSWORD", "secret").put("PROFILE_ARCHIVE_SETTINGS", new JSONObject().put(profileId.toString(), new JSONObject().put("ARCHIVE_DAYS_THRESHOLD", 90)));
        // setArchiveSettings writes the new ARCHIVE_CONFIG_ID back into the passed JSONObject, and
        // the query below uses it.
        ArchiveUtil.setArchiveSettings(settings, false);
        assertEquals(90L, DBUtil.getColumnValuesAsArray("O365ProfileArchiveSettings", "ARCHIVE_DAYS_THRESHOLD", new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ID"), profileId, 0)
                .and(new Criteria(Column.getColumn("O365ProfileArchiveSettings", "ARCHIVE_CONFIG_ID"), settings.get("ARCHIVE_CONFIG_ID"), 0))).get(0));
    }
}
