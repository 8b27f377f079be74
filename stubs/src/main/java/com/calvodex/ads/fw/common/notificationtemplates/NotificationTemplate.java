// Stand-in for the maker's notification template framework: one template as read by NotificationTemplateHandler.getTemplates (mail subject, content, severity, recipients, recipient macros, attachments, config).
package com.calvodex.ads.fw.common.notificationtemplates;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplate {

    private final Long templateId;
    private final JSONObject template;

    public NotificationTemplate(Long templateId, JSONObject template) {
        this.templateId = templateId;
        this.template = template;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public JSONObject getTemplateConfig() {
        return template.optJSONObject("TEMPLATE_CONFIG");
    }

    public void setTemplateConfig(JSONObject config) {
        template.put("TEMPLATE_CONFIG", config);
    }

    public String getMailSubject() {
        return template.optString("MAIL_SUBJECT", "");
    }

    public String getMailContent() {
        return template.optString("MAIL_CONTENT", "");
    }

    public Integer getMailSeverity() {
        return template.has("MAIL_SEVERITY") ? template.getInt("MAIL_SEVERITY") : null;
    }

    public JSONArray getToMailIds() {
        return array("TO_MAIL_IDS");
    }

    public JSONArray getCcMailIds() {
        return array("CC_MAIL_IDS");
    }

    public JSONArray getToMacros(Map<String, String> replacements) {
        return resolve(array("TO_MACROS"), replacements);
    }

    public JSONArray getCcMacros(Map<String, String> replacements) {
        return resolve(array("CC_MACROS"), replacements);
    }

    /** The attached files, each {SERVER_FILE_NAME: ...}. */
    public JSONArray getMailAttachmentDetails() {
        return array("MAIL_ATTACHMENT");
    }

    private JSONArray array(String key) {
        JSONArray array = template.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    /** The addresses the macros stand for; a macro with no or an empty address is left out. */
    private static JSONArray resolve(JSONArray macros, Map<String, String> replacements) {
        JSONArray addresses = new JSONArray();
        for (int i = 0; i < macros.length(); i++) {
            String address = replacements.get(macros.optString(i));
            if (address != null && !address.isEmpty()) {
                addresses.put(address);
            }
        }
        return addresses;
    }
}
