package com.calvodex.o365.server.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl;
import com.calvodex.o365.server.db.DBUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Archiving moves an account's expired rows into its archive file, and restoring brings them back. */
class DataArchiveTest {

    static File dir;

    @BeforeAll
    static void database() throws Exception {
        System.setProperty("o365.db.url", "jdbc:h2:mem:dataarchive;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        dir = Files.createTempDirectory("o365archive").toFile();
        AuthUtil.setUserCredential(new Credential(1L, "admin", "-", "localhost"));
        DBUtil.executeQuery("CREATE TABLE O365TestAudit (O365_ACCOUNT_ID BIGINT, EVENT_TIME TIMESTAMP, OPERATION VARCHAR)");
        Timestamp old = new Timestamp(System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000);
        String now = new Timestamp(System.currentTimeMillis()).toString();
        DBUtil.executeQuery("INSERT INTO O365TestAudit VALUES (7, '" + old + "', 'Add-Mailbox'), (7, '" + old + "', 'Set-Mailbox'), (7, '" + now + "', 'Remove-Mailbox'), (8, '" + old + "', 'Add-Mailbox')");
        DBUtil.executeQuery("INSERT INTO O365TableArchivePolicy (ARCHIVE_TYPE, DAYS_COLUMN, TABLE_NAME) VALUES (1, 'EVENT_TIME', 'O365TestAudit')");
        DBUtil.executeQuery("INSERT INTO O365ArchiveConfiguration (ARCHIVE_CONFIG_ID, O365_ACCOUNT_ID, ARCHIVE_DAYS_THRESHOLD, ARCHIVE_ENABLED, ARCHIVE_PASSWORD, ARCHIVE_TO_DIRECTORY, ARCHIVE_ZIP_FILE_NAME) VALUES (1, 7, 30, TRUE, 'secret', '" + dir.getPath().replace("'", "''") + "', 'acc7')");
    }

    static long rows(long accountId) {
        return DBUtil.getCount("O365TestAudit", new Criteria(Column.getColumn("O365TestAudit", "O365_ACCOUNT_ID"), accountId, 0));
    }

    @Test
    void archiveRestoreAndDropAFile() throws Exception {
        ArchiveUtil.archiveNow(new JSONObject().put("O365_ACCOUNT_ID", 7L).put("ARCHIVE_CONFIG_ID", 1L));
        assertEquals(1L, rows(7L));
        assertEquals(1L, rows(8L));
        assertTrue(new File(dir, "acc7.zip").isFile());
        Long fileId = (Long) DBUtil.getColumnValuesAsArray("O365ArchivedFiles", "ARCHIVED_FILE_ID", (Criteria) null).get(0);
        assertFalse(DataArchiveHandlerImpl.getInstance().hasFile(fileId));

        JSONObject file = new JSONObject().put("ARCHIVED_FILE_ID", fileId).put("O365_ACCOUNT_ID", 7L);
        ArchiveUtil.fileArchiveHandle(file, "RESTORE");
        assertEquals(3L, rows(7L));
        assertTrue(DataArchiveHandlerImpl.getInstance().hasFile(fileId));

        ArchiveUtil.fileArchiveHandle(file, "ARCHIVE");
        assertEquals(1L, rows(7L));
        assertFalse(DataArchiveHandlerImpl.getInstance().hasFile(fileId));
    }
}
