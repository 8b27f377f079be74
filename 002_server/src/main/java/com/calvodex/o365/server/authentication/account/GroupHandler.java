/*
 * Looks up a user's technician group memberships in O365GroupTechnicianVsUsers.
 * isUserGroupInherited builds on getGroupIdsForUser and is true when at least one membership
 * exists.
 */
package com.calvodex.o365.server.authentication.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Technicians that come from a technician group (O365GroupTechnicianVsUsers) inherit the group's
 * delegation.
 */
public class GroupHandler {

    public static List<String> getGroupIdsForUser(Long userId) throws com.adventnet.persistence.DataAccessException {
        // Holds one entry per membership row, with GROUP_ID turned into a string. The list is
        // empty, not null, when the user is in no group.
        List<String> groupIds = new ArrayList<>();
        DataObject dobj = DataAccess.get("O365GroupTechnicianVsUsers", new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "USER_ID"), userId, QueryConstants.EQUAL));
        for (Iterator it = dobj.getRows("O365GroupTechnicianVsUsers"); it.hasNext(); ) {
            groupIds.add(String.valueOf(((Row) it.next()).get("GROUP_ID")));
        }
        return groupIds;
    }

    public static boolean isUserGroupInherited(Long userId) throws com.adventnet.persistence.DataAccessException {
        // Any DataAccessException from the lookup propagates to the caller instead of yielding
        // false.
        return !getGroupIdsForUser(userId).isEmpty();
    }
}
