// Stand-in for the maker's backup checks: only the database that BackUpRestoreHandler can back up (H2) is supported; for any other the error key says the database version is not supported.
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupDBUtil {
    private static final Logger LOGGER = Logger.getLogger(BackupDBUtil.class.getName());
    private static String errorKey = "";

    public static boolean isDBSupported() {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            if ("H2".equalsIgnoreCase(con.getMetaData().getDatabaseProductName())) {
                errorKey = "";
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the database version", e);
        }
        errorKey = "ads.admin.autobackup.savesettings.dbversionnotsupported";
        return false;
    }

    public static String getErrorKey() {
        return errorKey;
    }
}
