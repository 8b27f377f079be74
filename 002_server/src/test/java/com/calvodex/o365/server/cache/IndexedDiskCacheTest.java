package com.calvodex.o365.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.o365.server.cache.objects.GroupMembership;
import com.calvodex.o365.server.cache.objects.ObjectStatistics;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class IndexedDiskCacheTest {

	@Test
	void holdsObjectsOnDiskAndReadsThemInIndexOrder() throws Exception {
		System.setProperty("o365.data.dir", Files.createTempDirectory("o365cache").toString());
		IndexedDiskCache cache = new IndexedDiskCache("GROUP_MEMBERSHIP_CACHE_1_1", CacheSpace.newCacheConfiguration().setKeyClass(Integer.class).setValueClass(GroupMembership.class));
		for (int group = 10; group < 13; group++) {
			GroupMembership membership = new GroupMembership(group);
			membership.setIndex(cache.getNextIndex());
			membership.addMember(group * 100, 1);
			cache.setObject(membership.getIndex(), membership);
			cache.indexField(membership.getIndex(), String.valueOf(group));
		}
		assertEquals(1100, ((GroupMembership) cache.get("11")).getMembers(1).get(0).intValue());
		assertNull(cache.get("99"));
		CacheReader reader = cache.getCacheReader();
		assertEquals(10, ((GroupMembership) reader.next()).getGroupReferenceId().intValue());
		assertThrows(IllegalArgumentException.class, () -> cache.setObject(5, new ObjectStatistics(1)));
		cache.clearCacheSpace();
		assertFalse(cache.getCacheReader().hasNext());
	}
}
