/*
 * Looks up one entity action of an app with a single query that inner-joins APFEntityActions to
 * APFAppVsEntity, APFEntity and APFActions and filters on the app id, the entity name and the
 * action name.
 */
package com.calvodex.wsmfw.apf.acf.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class APFActionsUtil {

    /**
     * The APFEntityActions row of the app's entity and action, matched by name (case-insensitive);
     * null when the app has no such action.
     */
    public static Row getAppEntityActionRow(Long appId, String entityName, String actionName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, QueryConstants.EQUAL, false))
                .and(new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), actionName, QueryConstants.EQUAL, false));
        SelectQuery query = DBUtil.getJoinQuery("APFEntityActions", "APFAppVsEntity", "APP_ENTITY_ID", "APP_ENTITY_ID", Join.INNER_JOIN, criteria);
        // Inner joins drop any entity action whose app link, entity or action row is absent, so
        // such rows never match.
        query.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("APFEntityActions", "APFActions", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, Join.INNER_JOIN));
        // Only APFEntityActions columns are selected; when several rows match, getFirstRow returns
        // the first of them.
        query.addSelectColumn(Column.getColumn("APFEntityActions", "*"));
        DataObject actionDO = CommonUtil.getPersistence().get(query);
        return actionDO.getFirstRow("APFEntityActions");
    }
}
