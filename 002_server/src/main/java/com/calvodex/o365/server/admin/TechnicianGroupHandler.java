package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.authentication.account.GroupHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;

/**
 * Technicians that come from technician groups (O365GroupTechnicians): a user who is a member of
 * such a group (O365GroupMembers, by mail address) is a technician of it
 * (O365GroupTechnicianVsUsers) and holds its delegation.
 */
public class TechnicianGroupHandler {

    static final String ACTIVE = "ACTIVE";

    /** Takes the user out of every technician group; a direct edit of the user also drops the delegation it inherited. */
    public static void removeGroupMappingsFromUser(Long userId, boolean isDirectEdit) throws Exception {
        // Removes the user's rows for every group and account at once.
        DataAccess.delete(new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "USER_ID"), userId, QueryConstants.EQUAL));
        if (isDirectEdit) {
            // Otherwise the user's current delegation is left as it is.
            HDTAuthObject.reinitHDTAuthObject(userId);
        }
    }

    /** The user's technician group of the account (or of all accounts) that takes precedence: the earliest created, i.e. the lowest group id. */
    public static String getHighPrecedenceGroupIdForUser(Long userId, Long accountId) throws com.adventnet.persistence.DataAccessException {
        List<String> groupIds = GroupHandler.getGroupIdsForUser(userId);
        if (groupIds.isEmpty()) {
            return null;
        }
        DataObject groups = DataAccess.get("O365GroupTechnicians", new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("O365GroupTechnicians", "O365_ACCOUNT_ID"), new Long[]{accountId, -1L}, QueryConstants.IN)));
        // Shorter ids first, then lexical order, which sorts decimal ids numerically: "9" comes
        // before "10", which a plain string sort would not do.
        TreeSet<String> candidates = new TreeSet<>(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        for (Iterator it = groups.getRows("O365GroupTechnicians"); it.hasNext(); ) {
            candidates.add((String) ((Row) it.next()).get("GROUP_ID"));
        }
        // null when none of the user's groups is in scope.
        return candidates.isEmpty() ? null : candidates.first();
    }

    /**
     * Adds the user to the technician groups (all when groupIds is null) it is a member of.
     * Throws o365.login.no_groups_associated when it is in none, and
     * o365.login.associated_groups_disabled when they are all disabled.
     */
    public static void addUserToGroups(JSONArray groupIds, Long userId, String userName, String domain, String userType, Long accountId, boolean isLogin) throws Exception {
        DataObject memberships = DataAccess.get("O365GroupMembers", new Criteria(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"), userName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), true, QueryConstants.NOT_EQUAL)));
        List<String> memberOf = new ArrayList<>();
        for (Iterator it = memberships.getRows("O365GroupMembers"); it.hasNext(); ) {
            String groupId = String.valueOf(((Row) it.next()).get("GROUP_ID"));
            // Entries of groupIds must be strings to match, since they are compared with the
            // String group id.
            if (groupIds == null || groupIds.toList().contains(groupId)) {
                memberOf.add(groupId);
            }
        }
        DataObject groups = memberOf.isEmpty() ? new WritableDataObject() : DataAccess.get("O365GroupTechnicians", new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), memberOf.toArray(), QueryConstants.IN));
        // Also reached when the user's groups are not technician groups.
        if (groups.isEmpty()) {
            throw new Exception("o365.login.no_groups_associated");
        }
        DataObject mappings = new WritableDataObject();
        List<String> existing = GroupHandler.getGroupIdsForUser(userId);
        for (Iterator it = groups.getRows("O365GroupTechnicians"); it.hasNext(); ) {
            Row group = (Row) it.next();
            // Disabled groups and ones the user already holds are skipped; STATUS is matched
            // ignoring case.
            if (ACTIVE.equalsIgnoreCase((String) group.get("STATUS")) && !existing.contains((String) group.get("GROUP_ID"))) {
                Row mapping = new Row("O365GroupTechnicianVsUsers");
                mapping.set("GROUP_ID", group.get("GROUP_ID"));
                mapping.set("USER_ID", userId);
                mappings.addRow(mapping);
            }
        }
        // A user already in some group passes even when every group found is disabled.
        if (mappings.isEmpty() && existing.isEmpty()) {
            throw new Exception("o365.login.associated_groups_disabled");
        }
        if (!mappings.isEmpty()) {
            DataAccess.add(mappings);
            // The delegation is rebuilt only when a mapping was added.
            HDTAuthObject.reinitHDTAuthObject(userId);
        }
    }
}
