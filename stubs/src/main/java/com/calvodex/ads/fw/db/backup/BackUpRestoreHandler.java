// Stand-in for the maker's database backup: hands on to H2's SCRIPT TO, which writes the whole database as SQL.
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.api.RelationalAPI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackUpRestoreHandler {
    private static final Logger LOGGER = Logger.getLogger(BackUpRestoreHandler.class.getName());

    /**
     * Writes the database to backupDir/fileName (backup_<time>.sql when fileName is null).
     * Returns 1 on success and 0 on failure.
     */
    public static int backupDB(String backupDir, String fileName) {
        String file = Paths.get(backupDir, fileName != null ? fileName : "backup_" + System.currentTimeMillis() + ".sql").toString();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SCRIPT TO ?")) {
            Files.createDirectories(Paths.get(backupDir));
            ps.setString(1, file);
            ps.execute();
            LOGGER.log(Level.INFO, "Database backed up to {0}", file);
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Database backup to " + file + " failed", e);
            return 0;
        }
    }
}
