// Stand-in for the maker's RoboUpdate backup step: before an automatic update it backs the database up (through BackUpRestoreHandler) into Patch/BackupDB/<version>_<build> and hands back the RUM parameters and the result.
package com.calvodex.ads.fw.roboupdate.process;

import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateFileUtil;
import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class BackupProcessor {
    private static final Logger LOGGER = Logger.getLogger(BackupProcessor.class.getName());

    public Properties preInstall(String version, String buildNo, String ppmLocation) {
        Properties result = new Properties();
        result.setProperty("PPM_LOCATION", String.valueOf(ppmLocation));
        try {
            JSONObject rumParams = RoboUpdateFileUtil.getRUMParamsFromFile();
            for (String key : rumParams.keySet()) {
                result.setProperty(key, String.valueOf(rumParams.get(key)));
            }
            String backupDir = System.getProperty("server.home", ".") + File.separator + "Patch" + File.separator + "BackupDB"
                    + File.separator + version + "_" + buildNo + File.separator;
            result.setProperty("BACKUP_PATH", backupDir);
            result.setProperty("BACKUP_STATUS", String.valueOf(BackUpRestoreHandler.backupDB(backupDir, null)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "RoboUpdate backup failed", e);
            result.setProperty("BACKUP_STATUS", "0");
        }
        return result;
    }
}
