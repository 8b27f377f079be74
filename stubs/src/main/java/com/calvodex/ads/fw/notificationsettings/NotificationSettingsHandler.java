// Stand-in for the maker's notification settings: the mail addresses of one notification, kept as product parameter "NOTIFICATION_MAIL_ID.<notification>".
package com.calvodex.ads.fw.notificationsettings;

import com.calvodex.ads.fw.util.CommonUtil;

public class NotificationSettingsHandler {

    private static String paramName(String notification) {
        return "NOTIFICATION_MAIL_ID." + notification;
    }

    /** With append the addresses are added to those stored; otherwise they replace them. */
    public static void setMailIdForNotification(String notification, String mailIds, boolean append, boolean enabled) {
        String stored = CommonUtil.getProductParamValue(paramName(notification));
        String value = append && stored != null && !stored.isEmpty() && mailIds != null ? stored + "," + mailIds : mailIds;
        CommonUtil.setProductParamValue(paramName(notification), value);
    }

    /** The stored addresses; with includeAdmin the admin's address (ADMIN_MAIL_ID) is added. */
    public static String getMailIdForNotification(String notification, boolean includeAdmin) {
        String mailIds = CommonUtil.getProductParamValue(paramName(notification));
        String admin = includeAdmin ? CommonUtil.getProductParamValue("ADMIN_MAIL_ID") : null;
        if (admin == null || admin.isEmpty()) {
            return mailIds;
        }
        return mailIds == null || mailIds.isEmpty() ? admin : mailIds + "," + admin;
    }
}
