package com.calvodex.o365.server.cache.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The direct members of one group, by member object type.
 */
public class GroupMembership implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer groupReferenceId;
	private int index;
	/**
	 * Member type id to member reference ids, in the order added. A member added twice is listed
	 * twice.
	 */
	private final HashMap<Integer, ArrayList<Integer>> members = new HashMap<>();

	public GroupMembership(Integer groupReferenceId) {
		this.groupReferenceId = groupReferenceId;
	}

	public void addMember(int memberReferenceId, int typeId) {
		members.computeIfAbsent(typeId, t -> new ArrayList<>()).add(memberReferenceId);
	}

	/** The members of the type; an empty list when there are none. */
	public ArrayList<Integer> getMembers(int typeId) {
		// The empty list is new and not stored, so adding to it does not change the membership.
		return members.getOrDefault(typeId, new ArrayList<>());
	}

	public Integer getGroupReferenceId() {
		return groupReferenceId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
