/*
 * Reads every ADSTemplateNamingFormats row into a list of small JSON objects.
 */
package com.calvodex.wsmfw.apf.applications.attributes.service;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class APFAttributeHandler {

    /** The product's naming formats (ADSTemplateNamingFormats) as {displayName, attributeId}. */
    public static List<JSONObject> getAllNamingFormatsAsList() throws Exception {
        List<JSONObject> namingFormats = new ArrayList<>();
        Iterator<Row> rows = DBUtil.getRows("ADSTemplateNamingFormats", null);
        // A null iterator or an empty table gives an empty list instead of an error.
        while (rows != null && rows.hasNext()) {
            Row row = rows.next();
            // org.json drops a key whose put value is null, so a row with a null column lacks that
            // key.
            namingFormats.add(new JSONObject().put("displayName", row.get("FORMAT_DISPLAY_NAME")).put("attributeId", row.get("FORMAT_ID")));
        }
        return namingFormats;
    }
}
