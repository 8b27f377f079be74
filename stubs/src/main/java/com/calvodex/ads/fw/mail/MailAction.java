// Stand-in for the maker's mail framework: sends a mail (TO_ADDRESSES, CC_ADDRESS, SUBJECT, MESSAGE, PRIORITY, FILE_NAME attachments in DIRECTORY_PATH) through the SMTP host of the mail settings; with no host it is logged as not sent.
package com.calvodex.ads.fw.mail;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailAction {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static void sendMail(JSONObject mailProps) throws Exception {
        sendBulkMailMsg(mailProps, MailHandler.getMailSettings());
    }

    public static void sendBulkMailMsg(JSONObject mailProps, JSONObject settings) throws Exception {
        String host = settings.optString("SERVER_NAME", "");
        if (host.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "No SMTP host set (o365.smtp.host): mail \"{0}\" to {1} not sent", new Object[]{mailProps.optString("SUBJECT"), mailProps.optString("TO_ADDRESSES")});
            return;
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(settings.optInt("PORT", 25)));
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        String from = settings.optString("FROM_ADDRESS", "");
        if (!from.isEmpty()) {
            message.setFrom(new InternetAddress(from));
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailProps.optString("TO_ADDRESSES", "")));
        Object cc = mailProps.opt("CC_ADDRESS");
        if (cc instanceof JSONArray || cc instanceof String[]) {
            JSONArray ccArray = cc instanceof JSONArray ? (JSONArray) cc : new JSONArray((Object) cc);
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(String.join(",", ccArray.toList().toArray(new String[0]))));
        } else if (cc instanceof String) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse((String) cc));
        }
        message.setSubject(mailProps.optString("SUBJECT", ""), "UTF-8");
        message.setHeader("X-Priority", priority(mailProps.optString("PRIORITY", "Medium")));
        message.setSentDate(new Date());

        MimeMultipart content = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        String text = mailProps.optString("MESSAGE", "");
        if (mailProps.optBoolean("ENABLE_HTML_FORMAT")) {
            body.setContent(text, "text/html; charset=UTF-8");
        } else {
            body.setText(text, "UTF-8");
        }
        content.addBodyPart(body);
        JSONArray files = mailProps.optJSONArray("FILE_NAME");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                Object file = files.get(i);
                String name = file instanceof JSONObject ? ((JSONObject) file).optString("SERVER_FILE_NAME") : String.valueOf(file);
                File attachment = new File(mailProps.optString("DIRECTORY_PATH", ""), name);
                if (attachment.isFile()) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.attachFile(attachment);
                    content.addBodyPart(part);
                }
            }
        }
        message.setContent(content);
        Transport.send(message);
    }

    private static String priority(String priority) {
        return "High".equalsIgnoreCase(priority) ? "1" : ("Low".equalsIgnoreCase(priority) ? "5" : "3");
    }
}
