/*
 * Loads the APFAttributes rows of one app entity, each joined on ATTRIBUTE_ID with any
 * APFAttributesProps rows, into one DataObject. build() must run before getAttributesDO(), which
 * returns null until then.
 */
package com.calvodex.wsmfw.apf.acf.bean.attribute;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * The attributes of an app entity (APFAttributes) with their mapping properties
 * (APFAttributesProps).
 */
public class APFAttributeBean {

    private final Long appEntityId;
    private DataObject attributesDO = null;

    public APFAttributeBean(Long appEntityId) {
        this.appEntityId = appEntityId;
    }

    public APFAttributeBean build() throws Exception {
        // A left join keeps attributes that have no props row. The criteria keep only this
        // entity's attributes.
        SelectQuery query = DBUtil.getJoinQuery("APFAttributes", "APFAttributesProps", "ATTRIBUTE_ID", "ATTRIBUTE_ID", Join.LEFT_JOIN,
                new Criteria(Column.getColumn("APFAttributes", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL));
        // Both tables' columns are selected so the result carries rows of each table.
        query.addSelectColumn(Column.getColumn("APFAttributes", "*"));
        query.addSelectColumn(Column.getColumn("APFAttributesProps", "*"));
        attributesDO = CommonUtil.getPersistence().get(query);
        // Returns this so construction and loading chain.
        return this;
    }

    public DataObject getAttributesDO() {
        return attributesDO;
    }
}
