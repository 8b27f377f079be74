// Stand-in for the maker's notification template framework: the codes of modes, mail severities, share types and attachment types.
package com.calvodex.ads.fw.common.notificationtemplates;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplatesConstants {

    /** SERVER_VALUE (code) and CLIENT_VALUE (text of "ads.notification_template.<kind>.<name>") for each value not excluded. */
    private static JSONArray toMap(Long userId, Enum<?>[] values, int[] codes, Set<?> excluded, String kind) {
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        JSONArray map = new JSONArray();
        for (int i = 0; i < values.length; i++) {
            if (!excluded.contains(values[i])) {
                map.put(new JSONObject().put("SERVER_VALUE", codes[i])
                        .put("CLIENT_VALUE", rb.getString("ads.notification_template." + kind + "." + values[i].name().toLowerCase())));
            }
        }
        return map;
    }

    public enum Mode {
        MAIL(1), SMS(2), MAIL_SMS(3);

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static JSONArray getMap(Long userId, Set<Mode> excluded) {
            Mode[] modes = values();
            int[] codes = new int[modes.length];
            for (int i = 0; i < modes.length; i++) {
                codes[i] = modes[i].value;
            }
            return toMap(userId, modes, codes, excluded, "mode");
        }
    }

    public enum MailSeverity {
        LOW(1), MEDIUM(2), HIGH(3);

        private final int value;

        MailSeverity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static JSONArray getMap(Long userId) {
            MailSeverity[] severities = values();
            int[] codes = new int[severities.length];
            for (int i = 0; i < severities.length; i++) {
                codes[i] = severities[i].value;
            }
            return toMap(userId, severities, codes, Collections.emptySet(), "severity");
        }
    }

    /** PRIVATE: only the creator; ALL: every technician; RESTRICTED: the users it is shared with. */
    public enum ShareType {
        PRIVATE(0), ALL(1), RESTRICTED(2);

        private final int value;

        ShareType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum FileAttachmentType {
        FILE_ATTACHMENT(1), INLINE_IMAGE(2);

        private final int value;

        FileAttachmentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
