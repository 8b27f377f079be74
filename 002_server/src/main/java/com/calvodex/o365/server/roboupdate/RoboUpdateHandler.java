package com.calvodex.o365.server.roboupdate;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Automatic build updates: on when the setting o365.roboupdate.enabled is true. The outcome of
 * the last update is the product parameter ROBO_UPDATE_STATUS ({STATUS, BUILD, MESSAGE,
 * NOTIFIED}); a failure is mailed to the admin once.
 */
public class RoboUpdateHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	public static boolean isRoboUpdateEnabled() {
		// On only when the system property is "true", in any case. A missing value or any other
		// value means off.
		return Boolean.parseBoolean(System.getProperty("o365.roboupdate.enabled", "false"));
	}

	public static void checkAndNotifyFailureToAdmin() {
		try {
			String value = ProductHandler.getParam("ROBO_UPDATE_STATUS");
			if (value == null) {
				return;
			}
			JSONObject status = new JSONObject(value);
			// Only a FAILED status that has not been NOTIFIED is mailed; the flag makes the mail
			// go out once.
			if (!"FAILED".equalsIgnoreCase(status.optString("STATUS")) || status.optBoolean("NOTIFIED")) {
				return;
			}
			// Without mail configured nothing is sent and NOTIFIED stays unset, so a later call
			// tries again.
			if (MailHandler.isMailConfigured()) {
				JSONObject mail = new JSONObject();
				mail.put("TO_ADDRESSES", NotificationTemplateHandler.getAdminMailId());
				mail.put("SUBJECT", "Automatic update to build " + status.optString("BUILD") + " failed");
				mail.put("MESSAGE", status.optString("MESSAGE", "The automatic update failed."));
				MailAction.sendMail(mail);
				// NOTIFIED is set only after sendMail returns. If sending throws, the flag stays
				// unset and the next call retries.
				status.put("NOTIFIED", true);
				ProductHandler.setParam("ROBO_UPDATE_STATUS", null, null, status.toString());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Update failure not notified", e);
		}
	}
}
