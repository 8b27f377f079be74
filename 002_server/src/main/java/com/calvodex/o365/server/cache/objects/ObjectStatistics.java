package com.calvodex.o365.server.cache.objects;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Counts of the related objects of one object, by object type.
 */
public class ObjectStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;
	private int index;
	private final HashMap<Integer, Integer> counts = new HashMap<>();

	public ObjectStatistics(int id) {
		this.id = id;
	}

	/** Counts one related object of the type; each also counts as a member (type 1, ObjectStatisticsUpdation.ObjectType.Member). */
	public void addCount(int typeId) {
		counts.merge(typeId, 1, Integer::sum);
		// Keeps a type 1 object from counting twice. addCount(3) adds one to type 3 and one to
		// type 1, while addCount(1) adds one only.
		if (typeId != 1) {
			counts.merge(1, 1, Integer::sum);
		}
	}

	public int getCount(int typeId) {
		// Zero for a type that was never counted.
		return counts.getOrDefault(typeId, 0);
	}

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
