// Stand-in for the maker's notification template framework: its settings (product parameters "NOTIFICATION_TEMPLATES.<name>"), config names (ADSNotificationTemplatesConfig) and template types (ADSNotificationTemplateTypes).
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplatesUtil {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static final String PARAM_PREFIX = "NOTIFICATION_TEMPLATES.";

    /** The framework settings (e.g. RT_EDITOR_OPTIONS, ATTACHMENT_FORMATS), name to value. */
    public static Hashtable<String, Object> getNotificationTemplatesParams() {
        Hashtable<String, Object> params = new Hashtable<>();
        Long productId = CommonUtil.getProductId();
        if (productId != null) {
            JSONObject all = CommonUtil.getProductParamValue(productId);
            for (String name : all.keySet()) {
                if (name.startsWith(PARAM_PREFIX) && !all.isNull(name)) {
                    params.put(name.substring(PARAM_PREFIX.length()), all.get(name));
                }
            }
        }
        return params;
    }

    public static JSONArray getNotificationTemplateAttachmentFormats() {
        Object formats = getNotificationTemplatesParams().get("ATTACHMENT_FORMATS");
        return formats == null ? new JSONArray() : new JSONArray(formats.toString());
    }

    /** CONFIG_ID to CONFIG_NAME, both ways. */
    public static DualTreeBidiMap<Long, String> getNotificationTemplatesConfig() {
        DualTreeBidiMap<Long, String> configs = new DualTreeBidiMap<>();
        for (Map.Entry<Object, Object> entry : read("ADSNotificationTemplatesConfig", "CONFIG_ID", "CONFIG_NAME").entrySet()) {
            configs.put((Long) entry.getKey(), (String) entry.getValue());
        }
        return configs;
    }

    /** TYPE_NAME to NOTIFICATION_TEMPLATE_TYPE_ID. */
    public static Map<Object, Object> getNotificationTemplateTypesMap() {
        return read("ADSNotificationTemplateTypes", "TYPE_NAME", "NOTIFICATION_TEMPLATE_TYPE_ID");
    }

    private static Map<Object, Object> read(String table, String keyColumn, String valueColumn) {
        Map<Object, Object> map = new HashMap<>();
        try {
            DataObject rows = CommonUtil.getPersistence().get(table, (Criteria) null);
            Iterator<?> it = rows.getRows(table);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                map.put(row.get(keyColumn), row.get(valueColumn));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while reading " + table, e);
        }
        return map;
    }
}
