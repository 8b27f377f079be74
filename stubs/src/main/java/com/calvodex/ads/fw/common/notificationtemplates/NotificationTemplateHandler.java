// Stand-in for the maker's notification template framework: stores templates (ADSNotificationTemplates), their mail/SMS content, recipients and config (ADSNotificationTemplateContent), attachments (ADSNotificationTemplateFiles) and shares (ADSNotificationTemplatesShare); the product's handler extends it.
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplateHandler {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    protected static final String TEMPLATES = "ADSNotificationTemplates";
    protected static final String CONTENT = "ADSNotificationTemplateContent";
    protected static final String FILES = "ADSNotificationTemplateFiles";
    protected static final String SHARE = "ADSNotificationTemplatesShare";
    private static final String[] JSON_COLUMNS = {"TO_MAIL_IDS", "CC_MAIL_IDS", "TO_MACROS", "CC_MACROS", "SMS_RECIPIENTS"};

    private static NotificationTemplateHandler instance;
    private String relativeEmberAppDir = "";
    private String webAppContext = "";

    /** The latest handler created (the product's own, once it exists) is the one getInstance hands out. */
    public NotificationTemplateHandler() {
        instance = this;
    }

    public static synchronized NotificationTemplateHandler getInstance() {
        return instance != null ? instance : new NotificationTemplateHandler();
    }

    public void setRelativeEmberAppDir(String dir) {
        this.relativeEmberAppDir = dir;
    }

    public String getRelativeEmberAppDirectory() {
        return relativeEmberAppDir;
    }

    public void setWebAppContext(String context) {
        this.webAppContext = context;
    }

    public Integer getNotificationTemplateDefaultShareType() {
        return NotificationTemplatesConstants.ShareType.PRIVATE.getValue();
    }

    /** The recipient macros a template may use: the admin's and the technician's address. */
    public JSONArray getModuleMailRecipientMacros(Long userId, String module) {
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        JSONArray macros = new JSONArray();
        for (String macro : new String[]{"Admin", "Technician"}) {
            macros.put(new JSONObject().put("SERVER_VALUE", "%" + macro + "%").put("CLIENT_VALUE", rb.getString("ads.notification_template.macro." + macro.toLowerCase())));
        }
        return macros;
    }

    /** Templates with their content row (if any). */
    public SelectQuery getNotificationTemplateSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TEMPLATES));
        query.addJoin(new Join(TEMPLATES, CONTENT, new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(TEMPLATES, "*"));
        query.addSelectColumn(Column.getColumn(CONTENT, "*"));
        return query;
    }

    /** The content row of the template in dataObject, added to it when missing. */
    private static Row contentRow(Long templateId, DataObject dataObject) throws Exception {
        Row row = dataObject.containsTable(CONTENT) ? dataObject.getRow(CONTENT, new Criteria(Column.getColumn(CONTENT, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL)) : null;
        if (row == null) {
            row = new Row(CONTENT);
            row.set("NOTIFICATION_TEMPLATE_ID", templateId);
            dataObject.addRow(row);
        }
        return row;
    }

    private static void setContent(Long templateId, DataObject dataObject, JSONObject template, String... keys) throws Exception {
        Row row = contentRow(templateId, dataObject);
        for (String key : keys) {
            Object value = template.opt(key);
            row.set(key, value == null || value == JSONObject.NULL ? null : (value instanceof JSONArray || value instanceof JSONObject ? value.toString() : value));
        }
        dataObject.updateRow(row);
    }

    public void saveMailContent(Long templateId, DataObject dataObject, JSONObject template, boolean isUpdate) throws Exception {
        setContent(templateId, dataObject, template, "MAIL_SUBJECT", "MAIL_CONTENT", "MAIL_SEVERITY");
    }

    public void saveMailRecipients(Long templateId, DataObject dataObject, JSONObject template, boolean isUpdate) throws Exception {
        setContent(templateId, dataObject, template, "TO_MAIL_IDS", "CC_MAIL_IDS", "TO_MACROS", "CC_MACROS");
    }

    public void saveSMSContent(Long templateId, DataObject dataObject, JSONObject template, boolean isUpdate) throws Exception {
        setContent(templateId, dataObject, template, "SMS_CONTENT");
    }

    public void saveSMSRecipients(Long templateId, DataObject dataObject, JSONObject template, boolean isUpdate) throws Exception {
        setContent(templateId, dataObject, template, "SMS_RECIPIENTS");
    }

    public void saveNotificationTemplateConfig(Long templateId, DataObject dataObject, JSONObject template, boolean isUpdate) throws Exception {
        setContent(templateId, dataObject, template, "TEMPLATE_CONFIG");
    }

    private static Criteria fileCriteria(Long templateId) {
        return new Criteria(Column.getColumn(FILES, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
    }

    /** The stored file names of one attachment type of the template. */
    public List<String> getFileList(Long templateId, int fileType) throws Exception {
        List<String> files = new ArrayList<>();
        DataObject rows = CommonUtil.getPersistence().get(FILES, fileCriteria(templateId).and(new Criteria(Column.getColumn(FILES, "FILE_TYPE"), fileType, QueryConstants.EQUAL)));
        Iterator<Row> it = rows.getRows(FILES);
        while (it.hasNext()) {
            files.add((String) it.next().get("FILE_NAME"));
        }
        return files;
    }

    /** Records the files the template keeps (new uploads and retained ones); earlier records of other files are dropped. */
    public void updateFileAttachmentStatus(JSONArray filesToRetain, Long templateId, Long userId) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        persistence.delete(fileCriteria(templateId));
        DataObject dataObject = new WritableDataObject();
        for (int i = 0; i < filesToRetain.length(); i++) {
            Row row = new Row(FILES);
            row.set("NOTIFICATION_TEMPLATE_ID", templateId);
            row.set("FILE_NAME", filesToRetain.getString(i));
            row.set("FILE_TYPE", NotificationTemplatesConstants.FileAttachmentType.FILE_ATTACHMENT.getValue());
            row.set("UPLOADED_BY", userId);
            dataObject.addRow(row);
        }
        if (!dataObject.isEmpty()) {
            persistence.add(dataObject);
        }
    }

    /** Deletes the files from the template's folder and their records. */
    public void removeFileAttachments(JSONArray files, Long templateId) throws Exception {
        for (int i = 0; i < files.length(); i++) {
            String name = files.getString(i);
            new File(new File(relativeEmberAppDir, String.valueOf(templateId)), name).delete();
            CommonUtil.getPersistence().delete(fileCriteria(templateId).and(new Criteria(Column.getColumn(FILES, "FILE_NAME"), name, QueryConstants.EQUAL)));
        }
    }

    /** Filters of the template list: SEARCH_VALUE (name contains), MODULE (module id). */
    public Criteria getSelectionCriteria(JSONObject filterCriteria, Long userId) {
        Criteria criteria = null;
        if (filterCriteria != null) {
            String search = filterCriteria.optString("SEARCH_VALUE", null);
            if (search != null && !search.isEmpty()) {
                criteria = new Criteria(Column.getColumn(TEMPLATES, "TEMPLATE_NAME"), "*" + search + "*", QueryConstants.LIKE, false);
            }
            if (filterCriteria.has("MODULE")) {
                Criteria module = new Criteria(Column.getColumn(TEMPLATES, "MODULE_ID"), filterCriteria.get("MODULE"), QueryConstants.EQUAL);
                criteria = criteria == null ? module : criteria.and(module);
            }
        }
        return criteria;
    }

    /** The templates (all when templateIds is null; else the ids, an Object[] or a DerivedColumn) that pass the selection criteria, with content and attachments. */
    public JSONArray getTemplates(Object templateIds, JSONObject filterCriteria, Long userId) throws Exception {
        SelectQuery query = getNotificationTemplateSelectQuery();
        Criteria criteria = getSelectionCriteria(filterCriteria, userId);
        if (templateIds != null) {
            Criteria ids = new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), templateIds, QueryConstants.IN);
            criteria = criteria == null ? ids : criteria.and(ids);
        }
        query.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        JSONArray templates = new JSONArray();
        Iterator<Row> it = dataObject.getRows(TEMPLATES);
        while (it.hasNext()) {
            Row row = it.next();
            Long templateId = (Long) row.get("NOTIFICATION_TEMPLATE_ID");
            JSONObject template = JSONUtil.rowToJSON(row);
            template.put("TEMPLATE_ID", templateId);
            template.put("TEMPLATE_DESC", row.get("TEMPLATE_DESCRIPTION"));
            template.put("MODE", row.get("NOTIFICATION_MODE"));
            template.put("MODULE", row.get("MODULE_ID"));
            Row content = dataObject.containsTable(CONTENT) ? dataObject.getRow(CONTENT, new Criteria(Column.getColumn(CONTENT, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL)) : null;
            if (content != null) {
                JSONUtil.rowToJSON(content, template);
                for (String column : JSON_COLUMNS) {
                    if (template.has(column)) {
                        template.put(column, new JSONArray(template.getString(column)));
                    }
                }
                if (template.has("TEMPLATE_CONFIG")) {
                    template.put("TEMPLATE_CONFIG", new JSONObject(template.getString("TEMPLATE_CONFIG")));
                }
            }
            JSONArray attachments = new JSONArray();
            for (String file : getFileList(templateId, NotificationTemplatesConstants.FileAttachmentType.FILE_ATTACHMENT.getValue())) {
                attachments.put(new JSONObject().put("SERVER_FILE_NAME", file));
            }
            template.put("MAIL_ATTACHMENT", attachments);
            templates.put(template);
        }
        return templates;
    }

    public List<NotificationTemplate> getTemplatesProperties(List<Long> templateIds, Long userId) throws Exception {
        List<NotificationTemplate> list = new ArrayList<>();
        JSONArray templates = getTemplates(templateIds.toArray(), null, userId);
        for (int i = 0; i < templates.length(); i++) {
            JSONObject template = templates.getJSONObject(i);
            list.add(new NotificationTemplate(template.getLong("TEMPLATE_ID"), template));
        }
        return list;
    }

    /** The framework knows no module that templates are assigned to; the product's handler does. */
    public JSONArray getAssignedTemplates(Object templateIds) throws Exception {
        return new JSONArray();
    }

    /** Deletes the templates that are not defaults; DELETED_TEMPLATES lists their names. */
    public JSONObject deleteTemplates(JSONArray templateIdArray, Long userId) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        Criteria criteria = new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), templateIdArray.toList().toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn(TEMPLATES, "IS_DEFAULT"), true, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn(TEMPLATES, "IS_DEFAULT"), null, QueryConstants.EQUAL)));
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataObject = persistence.get(TEMPLATES, criteria);
        JSONArray deleted = new JSONArray();
        Iterator<Row> it = dataObject.getRows(TEMPLATES);
        while (it.hasNext()) {
            Row row = it.next();
            Object id = row.get("NOTIFICATION_TEMPLATE_ID");
            for (String table : new String[]{CONTENT, FILES, SHARE, TEMPLATES}) {
                persistence.delete(new Criteria(Column.getColumn(table, "NOTIFICATION_TEMPLATE_ID"), id, QueryConstants.EQUAL));
            }
            deleted.put(row.get("TEMPLATE_NAME"));
        }
        JSONObject status = new JSONObject();
        if (deleted.length() > 0) {
            status.put("sSTATUS", rb.getString("ads.notification_template.template_delete_success"));
            status.put("DELETED_TEMPLATES", deleted);
        } else {
            status.put("eSTATUS", rb.getString("ads.notification_template.template_update_not_exists"));
        }
        return status;
    }

    /** A new template of the user with the template's content under a new name. */
    public JSONObject copyTemplate(Long templateId, String newTemplateName, Long userId) {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        try {
            SelectQuery query = getNotificationTemplateSelectQuery();
            query.setCriteria(new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            DataObject source = CommonUtil.getPersistence().get(query);
            if (source.isEmpty()) {
                return status.put("eSTATUS", rb.getString("ads.notification_template.template_update_not_exists"));
            }
            Row copy = copyOf(source.getFirstRow(TEMPLATES), "NOTIFICATION_TEMPLATE_ID");
            long now = System.currentTimeMillis();
            copy.set("TEMPLATE_NAME", newTemplateName);
            copy.set("IS_DEFAULT", false);
            copy.set("CREATED_BY_USER_ID", userId);
            copy.set("MODIFIED_BY_USER_ID", userId);
            copy.set("CREATION_TIME_IN_MILLIS", now);
            copy.set("MODIFIED_TIME_IN_MILLIS", now);
            copy.set("SHARE_TYPE", getNotificationTemplateDefaultShareType());
            DataAccess.generateValues(copy);
            DataObject target = new WritableDataObject();
            target.addRow(copy);
            if (source.containsTable(CONTENT)) {
                Row content = copyOf(source.getFirstRow(CONTENT), null);
                content.set("NOTIFICATION_TEMPLATE_ID", copy.get("NOTIFICATION_TEMPLATE_ID"));
                target.addRow(content);
            }
            CommonUtil.getPersistence().add(target);
            status.put("sSTATUS", rb.getString("ads.notification_template.template_copy_success"));
            status.put("TEMPLATE_ID", copy.get("NOTIFICATION_TEMPLATE_ID"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while copying template " + templateId, e);
            status.put("eSTATUS", rb.getString("ads.notification_template.template_copy_failure"));
        }
        return status;
    }

    private static Row copyOf(Row row, String skipColumn) throws Exception {
        Row copy = new Row(row.getTableName());
        for (String column : row.getColumns()) {
            if (!column.equals(skipColumn)) {
                copy.set(column, row.get(column));
            }
        }
        return copy;
    }

    /** Sets SHARE_TYPE of TEMPLATE_ID and, for a restricted share, the SHARED_USERS it is shared with. */
    public JSONObject saveShareSettings(JSONObject saveParams, Long userId) {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        try {
            Long templateId = saveParams.getLong("TEMPLATE_ID");
            int shareType = saveParams.getInt("SHARE_TYPE");
            Persistence persistence = CommonUtil.getPersistence();
            DataObject template = persistence.get(TEMPLATES, new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            if (template.isEmpty()) {
                return status.put("eSTATUS", rb.getString("ads.notification_template.template_update_not_exists"));
            }
            Row row = template.getFirstRow(TEMPLATES);
            row.set("SHARE_TYPE", shareType);
            template.updateRow(row);
            persistence.update(template);
            persistence.delete(new Criteria(Column.getColumn(SHARE, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            JSONArray users = saveParams.optJSONArray("SHARED_USERS");
            if (shareType == NotificationTemplatesConstants.ShareType.RESTRICTED.getValue() && users != null && users.length() > 0) {
                DataObject shares = new WritableDataObject();
                for (int i = 0; i < users.length(); i++) {
                    Row share = new Row(SHARE);
                    share.set("NOTIFICATION_TEMPLATE_ID", templateId);
                    share.set("SHARED_USER_ID", users.getLong(i));
                    shares.addRow(share);
                }
                persistence.add(shares);
            }
            status.put("sSTATUS", rb.getString("ads.notification_template.share_settings_saved"));
            status.put("TEMPLATE_NAME", row.get("TEMPLATE_NAME"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while saving share settings", e);
            status.put("eSTATUS", rb.getString("ads.notification_template.share_settings_failure"));
        }
        return status;
    }
}
