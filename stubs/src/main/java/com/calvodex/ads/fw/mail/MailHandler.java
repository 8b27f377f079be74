// Stand-in for the maker's mail framework: the mail server settings, taken from settings o365.smtp.host / o365.smtp.port / o365.smtp.from; the admin's address is product parameter ADMIN_MAIL_ID.
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class MailHandler {

    /** Mail counts as configured once an SMTP host is named. */
    public static boolean isMailConfigured() {
        String host = System.getProperty("o365.smtp.host");
        return host != null && !host.trim().isEmpty();
    }

    public static JSONObject getMailSettings() {
        JSONObject settings = new JSONObject();
        settings.put("SERVER_NAME", System.getProperty("o365.smtp.host", ""));
        settings.put("PORT", Integer.getInteger("o365.smtp.port", 25));
        settings.put("FROM_ADDRESS", System.getProperty("o365.smtp.from", ""));
        settings.put("ADMIN_MAIL_ID", CommonUtil.getProductParamValue("ADMIN_MAIL_ID"));
        return settings;
    }
}
