package com.calvodex.wsmfw.apf.groups.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class APFGroupHandler {

    /**
     * The ids of the groups (APFGroups) the member belongs to, for the given member entity types:
     * the static memberships in APFGroupMembers and the dynamic groups whose members match their
     * criteria are both kept there.
     */
    public static List<Long> getAllStaticAndDynamicUserGroups(Long memberId, List<String> entityTypes) throws Exception {
        List<Long> groupIds = new ArrayList<>();
        Criteria criteria = new Criteria(Column.getColumn("APFGroupMembers", "MEMBER_ID"), memberId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("APFGroupMembers", "MEMBER_TYPE"), entityTypes.toArray(), QueryConstants.IN));
        // A null iterator gives an empty list.
        Iterator<Row> rows = DBUtil.getRows("APFGroupMembers", criteria);
        while (rows != null && rows.hasNext()) {
            Long groupId = (Long) rows.next().get("GROUP_ID");
            // A member listed in one group under several entity types is counted once; ids keep
            // row order.
            if (!groupIds.contains(groupId)) {
                groupIds.add(groupId);
            }
        }
        return groupIds;
    }
}
