// Stand-in for the maker's dashboard layout framework: the user's layouts of a layout group (ADSLayoutGroup, ADSLayout), keyed by priority.
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class Layout {

    /** PRIORITY_ID (as text) to the layout's row (LAYOUT_ID, LAYOUT_NAME, USER_ID ...) for the user's layouts of the group. */
    public JSONObject getLayoutNamesBasedOnGroup(long userId, String layoutGroupName) throws Exception {
        JSONObject layouts = new JSONObject();
        DataObject groups = CommonUtil.getPersistence().get("ADSLayoutGroup", new Criteria(Column.getColumn("ADSLayoutGroup", "LAYOUT_GROUP_NAME"), layoutGroupName, QueryConstants.EQUAL));
        if (groups.isEmpty()) {
            return layouts;
        }
        Object groupId = groups.getFirstRow("ADSLayoutGroup").get("LAYOUT_GROUP_ID");
        Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), groupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject rows = CommonUtil.getPersistence().get("ADSLayout", criteria);
        Iterator<?> it = rows.getRows("ADSLayout");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            layouts.put(String.valueOf(row.get("PRIORITY_ID")), JSONUtil.rowToJSON(row));
        }
        return layouts;
    }
}
