/*
 * Tests the backup step run before a pack installs. It uses one in-memory H2 database in
 * PostgreSQL mode and one static temp home, both shared by every test in the class.
 * DB_CLOSE_DELAY=-1 keeps the database alive between connections, so tables made by the test's
 * connection are seen by the processor's own. Each test resets the JSON settings files it depends
 * on, so no test relies on running in a given order.
 */
package com.calvodex.o365.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.roboupdate.RoboUpdateFileUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class O365BackupProcessorTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void setUp() {
        System.setProperty("o365.db.url", "jdbc:h2:mem:ppmbackup;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        System.setProperty("server.home", home.toString());
    }

    @Test
    void robotUpdateBackupStoresTheCipherSettingsAndAScriptThatRestores() throws Exception {
        Files.deleteIfExists(home.resolve("conf/roboupdate/rum_params.json"));
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            st.execute("CREATE TABLE PpmBackupProbe (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            st.execute("INSERT INTO PpmBackupProbe VALUES (7, 'kept')");
        }
        // The result properties carry BACKUP_STATUS, the chosen cipher class and BACKUP_PATH, all
        // checked below.
        Properties result = new O365BackupProcessor().preInstall("7100", "7101", "ppm");

        assertEquals("1", result.getProperty("BACKUP_STATUS"));
        assertEquals("com.calvodex.ads.fw.security.AES128BlockCipher", result.getProperty("FILE_ENDECRYPT_CLASS"));
        assertEquals("ADS_ENDECRYPT_SALT", RoboUpdateFileUtil.getRUMParamsFromFile().getString("RU_ENCRYPT_DECRYPT"));
        // The folder must hold exactly one file: an SQL script that H2's RUNSCRIPT replays into an
        // empty second database, where the row with ID 7 must come back as 'kept'.
        File[] scripts = new File(result.getProperty("BACKUP_PATH")).listFiles();
        assertEquals(1, scripts.length);
        // Without DB_CLOSE_DELAY, this database lives only while its connection is open, so each
        // run restores into an empty one.
        try (Connection restored = DriverManager.getConnection("jdbc:h2:mem:ppmrestore;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE");
             PreparedStatement run = restored.prepareStatement("RUNSCRIPT FROM ?")) {
            run.setString(1, scripts[0].getPath());
            run.execute();
            try (ResultSet rs = restored.createStatement().executeQuery("SELECT NAME FROM PpmBackupProbe WHERE ID = 7")) {
                rs.next();
                assertEquals("kept", rs.getString(1));
            }
        }
    }

    @Test
    void cipherSettingsAlreadyChosenAreKept() throws Exception {
        // The file holds only a chosen cipher class; preInstall must keep that class and still add
        // the salt key.
        RoboUpdateFileUtil.updateRUMParamsToFile(new JSONObject().put("FILE_ENDECRYPT_CLASS", "custom.Cipher"));
        new O365BackupProcessor().preInstall("7100", "7102", "ppm");
        JSONObject params = RoboUpdateFileUtil.getRUMParamsFromFile();
        assertEquals("custom.Cipher", params.getString("FILE_ENDECRYPT_CLASS"));
        assertEquals("ADS_ENDECRYPT_SALT", params.getString("RU_ENCRYPT_DECRYPT"));
    }

    @Test
    void mailHandlerIsWrittenOnlyWhenMissing() throws Exception {
        Files.deleteIfExists(home.resolve("conf/roboupdate/mail_settings.json"));
        new O365BackupProcessor().storeMailHandler();
        assertEquals("SMTP", RoboUpdateFileUtil.getMailSettingsFromFile().getString("MAIL_HANDLER"));
        // A handler that already exists, EWS here, must survive a second call.
        Files.writeString(home.resolve("conf/roboupdate/mail_settings.json"), "{\"MAIL_HANDLER\":\"EWS\"}");
        new O365BackupProcessor().storeMailHandler();
        assertEquals("EWS", RoboUpdateFileUtil.getMailSettingsFromFile().getString("MAIL_HANDLER"));
    }
}
