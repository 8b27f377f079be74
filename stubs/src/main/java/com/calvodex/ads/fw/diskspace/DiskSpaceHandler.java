// Stand-in for the maker's disk space monitor: free and total space of the drive holding the data folder (setting o365.data.dir), and sizes as readable text.
package com.calvodex.ads.fw.diskspace;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class DiskSpaceHandler {

    private static final String[] UNITS = {"Bytes", "KB", "MB", "GB", "TB"};

    public static JSONObject getDriveSpaceDetails() {
        File dataDir = new File(System.getProperty("o365.data.dir", "./data")).getAbsoluteFile();
        File drive = dataDir.exists() ? dataDir : dataDir.getParentFile();
        JSONObject details = new JSONObject();
        details.put("DRIVE", drive.getPath());
        details.put("FREE_SPACE", drive.getUsableSpace());
        details.put("TOTAL_SPACE", drive.getTotalSpace());
        return details;
    }

    /** For example 1610612736 gives "1.5 GB"; the unit names come from the bundle. */
    public static String getCustomizedSize(Long bytes, ADSResourceBundle rb) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(size) + " " + rb.getString(UNITS[unit]);
    }
}
