package com.calvodex.o365.server.reports.export;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Helpers of report exports.
 */
public class ReportExportUtil {

    /**
     * Macro names are letters and underscores only. "%ACCOUNT_NAME%" matches; "%ACCOUNT-NAME%"
     * does not.
     */
    private static final Pattern MACRO = Pattern.compile("%([A-Za-z_]+)%");

    /** The description with each %NAME% macro replaced by the export's NAME value; unknown macros stay. */
    public static String customizeDescription(String description, JSONObject exportDetails) {
        if (description == null) {
            return null;
        }
        Matcher matcher = MACRO.matcher(description);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            // Upper-cased, so %name% and %NAME% both look up NAME. Keys of exportDetails must be
            // upper case to be found.
            String key = matcher.group(1).toUpperCase();
            String value = exportDetails.has(key) ? String.valueOf(exportDetails.get(key)) : matcher.group();
            // quoteReplacement keeps $ and \ in values literal instead of being read as group
            // references.
            matcher.appendReplacement(text, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(text).toString();
    }
}
