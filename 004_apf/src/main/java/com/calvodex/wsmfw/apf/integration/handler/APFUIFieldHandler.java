/*
 * Finds the UI fields an application has, optionally narrowed to one credential type, and copies
 * only those fields' values out of the given properties. The constructor stores the query inputs,
 * and getModelUIFieldObject does one database read and builds the result.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The values of an application's UI fields (of one credential type) taken from stored properties.
 */
public class APFUIFieldHandler {

    private final Long appId, appAuthCredentialTypeId;
    private final long appConfigId;
    private final JSONObject properties;

    public APFUIFieldHandler(Long appId, long appConfigId, Long appAuthCredentialTypeId, JSONObject properties) {
        this.appId = appId;
        this.appConfigId = appConfigId;
        this.appAuthCredentialTypeId = appAuthCredentialTypeId;
        this.properties = properties;
    }

    /** FIELD_NAME to stored value for every UI field of the app and credential type the properties hold. */
    public JSONObject getModelUIFieldObject() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL);
        // The inner join drops app field mappings that have no matching field definition.
        SelectQuery query = DBUtil.getJoinQuery("APFAppVsUIFields", "APFUIFields", "FIELD_ID", "FIELD_ID", Join.INNER_JOIN, null);
        // Without a credential type id, all of the app's fields count, whatever credential type
        // they belong to.
        if (appAuthCredentialTypeId != null) {
            // This second inner join, together with the criterion below, keeps only fields mapped
            // to this credential type.
            query.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsAuthCredentialType", new String[] {"FIELD_MAPPING_ID"}, new String[] {"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("APFAppUIFieldVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appAuthCredentialTypeId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
        query.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
        DataObject fieldsDO = CommonUtil.getPersistence().get(query);
        JSONObject model = new JSONObject();
        for (Iterator<Row> rows = fieldsDO.getRows("APFUIFields"); rows.hasNext(); ) {
            String fieldName = (String) rows.next().get("FIELD_NAME");
            // Null properties give an empty object, and fields missing from the properties are
            // left out rather than set to null. For example, fields USERNAME and TOKEN with
            // properties {"USERNAME":"a","X":1} give {"USERNAME":"a"}.
            if (properties != null && properties.has(fieldName)) {
                model.put(fieldName, properties.get(fieldName));
            }
        }
        return model;
    }
}
