/*
 * Runs after group membership rows are stored, and does three things in a fixed order: it rebuilds
 * the flattened nested-group membership table, recomputes how many groups each user or guest
 * belongs to, and ranks groups by member count. update() drives these steps, and the nested step
 * can be switched off by a feature flag. For the nested step, direct memberships go into an
 * indexed disk cache of GroupMembership objects keyed by integer references from the inherited
 * lookup. Stale nested rows are then deleted, and the cache is walked recursively to write one row
 * per parent, child group and member. The steps share the lookup and lookupIndex counters,
 * emailAddressLookup and userStatistics. setBasicDetails must run before update(), because it sets
 * isDeltaSync and generationId, which later steps read.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.cache.CacheReader;
import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.IndexedDiskCache;
import com.calvodex.o365.server.cache.objects.GroupMembership;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.util.FeatureUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.codec.digest.DigestUtils;

public class GroupMemberPostDBUpdation extends ObjectStatisticsUpdation
{

	/**
	 * Holds one GroupMembership per loaded group, stored at a cache index and indexed by the
	 * group's reference id as a string. It is created at the start of populateNestedMembersData
	 * and its space is cleared in that method's finally block.
	 */
	private IndexedDiskCache groupMemberships = null;
	/**
	 * Maps a member's lookup reference id to its count of non-deleted membership rows, for User
	 * and Guest members only. It is recreated in populateStatisticsData and emptied once the
	 * counts have been handed to the updater.
	 */
	private HashMap<Integer, Integer> userStatistics = null;
	/**
	 * Maps a member's reference id to the email address seen on its membership rows, for use in
	 * addNestedMemberRow. A null address never overwrites a stored one, and a later non-null
	 * address replaces an earlier one.
	 */
	private HashMap<Integer, String> emailAddressLookup = new HashMap<>();
	/**
	 * True unless the listener forces a full sync. It selects the delta paths in
	 * populateMembershipCache and in the statistics step.
	 */
	private boolean isDeltaSync = false;

	@Override
	public void setBasicDetails()
	{
		// Fills the inherited column fields and the columnVsType map, which links each count
		// column name to an ObjectType. The inherited statistics code reads these.
		objectKeyColumn = Column.getColumn("O365Groups", "GROUP_ID");
		memberShipKeyColumn = Column.getColumn("O365GroupMembers", "GROUP_ID");

		memberShipDeletedColumn = Column.getColumn("O365GroupMembers", "IS_DELETED");
		memberShipHashIdColumn = Column.getColumn("O365GroupMembers", "HASH_ID");

		memberShipTableColumns.add(memberShipKeyColumn);
		memberShipTableColumns.add(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"));
		memberShipTableColumns.add(Column.getColumn("O365GroupMembers", "OBJECT_ID"));

		columnVsType.put("MEMBERS_COUNT", ObjectType.Member);
		columnVsType.put("USER_COUNT", ObjectType.User);
		columnVsType.put("GUEST_COUNT", ObjectType.Guest);
		columnVsType.put("GROUP_COUNT", ObjectType.Group);
		
		// The cast throws ClassCastException if reportTask is not an AbstractListener. This flag
		// must be set before update() runs, because both the nested step and the statistics step
		// branch on it.
		isDeltaSync = !((AbstractListener) reportTask).isForceFullSync();
		generationId = reportTask.getGenerationId();
		
	}

	@Override
	public void update() throws Exception
	{
		// Only the nested step depends on the flag. Statistics and group size order are always
		// recomputed.
		if (!FeatureUtil.isNestedGroupMembersSupportDisabled())
		{
			populateNestedMembersData();
		}
		populateStatisticsData();
		updateGroupSizeOrder();
	}

	private void populateNestedMembersData() throws Exception
	{
		Long startTime = System.currentTimeMillis();
		String processName = "Nested Members Update";
		logStart(processName);
		boolean success = true;
		try
		{

			// The cache is keyed by Integer and holds GroupMembership values. Its name combines
			// the report id and the account id.
			CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration();
			cacheConfiguration.setKeyClass(Integer.class).setValueClass(GroupMembership.class);
			groupMemberships = new IndexedDiskCache("GROUP_MEMBERSHIP_CACHE_" + reportTask.getReportId() + "_"+reportTask.getAccountId(), cacheConfiguration);

			// A null return means full sync, and deleteNestedMembers then removes every nested row
			// of the account instead of deleting by group.
			HashSet<String> affectedGroupIds = populateMembershipCache();
			deleteNestedMembers(affectedGroupIds);
			processNestedMembers();
		}
		catch (Exception e)
		{
			success = false;
			logError(processName, e);
			throw e;
		}
		finally
		{
			// Clearing in finally releases the disk cache even when a step throws. The null check
			// covers a failure in the IndexedDiskCache constructor.
			if (groupMemberships != null)
			{
				groupMemberships.clearCacheSpace();
			}
			logEnd(processName, null, startTime, success);
		}

	}

	/**
	 * Works out which groups need their nested rows rebuilt and loads the direct, non-deleted
	 * members of those groups into groupMemberships. It returns the group ids whose nested rows
	 * must be deleted on a delta sync, or null on a full sync. Along the way it assigns lookup
	 * reference ids and records member email addresses.
	 */
	private HashSet<String> populateMembershipCache() throws Exception
	{
		HashSet<String> affectedGroupIds = null;
		HashSet<String> affectedDependentGroupIds = null;
		HashSet<String> groupIdsToDelete = null;
		Long startTime = System.currentTimeMillis();
		String processName = "Nested Members Cache Population";
		logStart(processName);
		boolean success = true;
		DataSet dataSet = null;
		Connection connection = null;
		int count = 0;
		// Full sync is used when the listener forces it, or when delta handling for nested members
		// is disabled on its own.
		boolean isFullSync = !isDeltaSync || FeatureUtil.isNestedGroupMembersDeltaSyncDisabled();
		try
		{
			SelectQuery query = null;
			Criteria criteria;
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			// On full sync, only groups that take part in some group-in-group relation, as parent
			// or as child, are loaded. A group with no group members and no parent group produces
			// no nested rows, so it is not needed.
			if (isFullSync)
			{
				affectedDependentGroupIds = new HashSet<>();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
				Criteria subQueryCriteria = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
				subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"), ObjectType.Group.name(), QueryConstants.EQUAL));
				subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));

				subQuery.setCriteria(subQueryCriteria);
				subQuery.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
				subQuery.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"));

				logger.log(Level.INFO, defaultLog + " Child group query - " + relationalAPI.getSelectSQL(subQuery));
				dataSet = relationalAPI.executeQuery(subQuery, connection);
				while (dataSet.next())
				{
					// For example, a row with GROUP_ID A and OBJECT_ID B adds both A and B. A is
					// needed as the parent to expand, and B is needed so its own members can be
					// read.
					affectedDependentGroupIds.add(dataSet.getAsString("OBJECT_ID"));
					affectedDependentGroupIds.add(dataSet.getAsString("GROUP_ID"));
				}
				dataSet.close();

				logger.log(Level.INFO, defaultLog + " Full Sync Affected Dependent Group Count - " + affectedDependentGroupIds.size());
				logger.log(Level.FINEST, defaultLog + " Full Sync Affected Dependent Groups - " + affectedDependentGroupIds);
			}
			else
			{
				// The delta path widens the set in three rounds: groups touched in this
				// generation, then their direct parents, then every group linked to them in the
				// existing nested table.
				affectedGroupIds = new HashSet<>();
				affectedDependentGroupIds = new HashSet<>();
				query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
				criteria = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
				// GENERATION_ID at or above the current generation selects the membership rows
				// written or changed by this run, including deleted ones.
				criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "GENERATION_ID"), reportTask.getGenerationId(), QueryConstants.GREATER_EQUAL));

				query.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"));
				query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
				query.addSelectColumn(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"));
				query.setCriteria(criteria);

				logger.log(Level.INFO, defaultLog + " Affected group query - " + relationalAPI.getSelectSQL(query));
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next())
				{
					affectedGroupIds.add(dataSet.getAsString("GROUP_ID"));
					affectedDependentGroupIds.add(dataSet.getAsString("GROUP_ID"));
					// When the changed member is itself a group, that child group is treated as
					// affected too, because its members now appear under a different parent.
					if ("Group".equalsIgnoreCase(dataSet.getAsString("MEMBER_TYPE")))
					{
						affectedGroupIds.add(dataSet.getAsString("OBJECT_ID"));
						affectedDependentGroupIds.add(dataSet.getAsString("OBJECT_ID"));
					}
				}
				dataSet.close();

				logger.log(Level.INFO, defaultLog + " Affected Group Count - " + affectedGroupIds.size());
				logger.log(Level.FINEST, defaultLog + " Affected Groups - " + affectedGroupIds);

				// Round two finds direct parents. These are rows, deleted or not, in which an
				// affected group appears as a Group-type member.
				query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
				criteria = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"), "Group", QueryConstants.EQUAL));
				query.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"));
				query.addSortColumn(new SortColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"), true));

				HashSet<String> batch = new HashSet<>();
				int processedCount = 0;
				// The loop iterates over a copy because it adds parents to affectedGroupIds.
				// Changing the set being iterated would throw ConcurrentModificationException.
				// Parents added here are not expanded further in this round, and higher ancestors
				// are picked up in round three through PARENT_GROUP_ID.
				HashSet<String> clonedAffectedGroupIds = (HashSet<String>) affectedGroupIds.clone();
				Iterator<String> itr = clonedAffectedGroupIds.iterator();
				while (itr.hasNext())
				{
					processedCount++;
					String id = itr.next();
					itr.remove();
					batch.add(id);
					// Ids are collected until processedCount reaches a multiple of batchQuerySize
					// or the last id is taken. For example, with batchQuerySize 3 and 7 ids,
					// queries run after ids 3, 6 and 7.
					if (processedCount % batchQuerySize != 0 && itr.hasNext())
					{
						continue;
					}
					logProgress(processName + " : started processing affected groups", processedCount);
					query.setCriteria(criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "OBJECT_ID"), batch.toArray(), QueryConstants.IN)));
					// Pages are read with a 1-based Range, and reading stops at the first page
					// that is not full. For example, with recordsPerPage 500 and 1200 rows, pages
					// start at 1, 501 and 1001, and the third page returns 200 rows. With exactly
					// 1000 rows, one extra empty page is read.
					int startIndex = 1;
					boolean hasNext;
					do
					{
						query.setRange(new Range(startIndex, recordsPerPage));
						startIndex = startIndex + recordsPerPage;
						dataSet = relationalAPI.executeQuery(query, connection);
						int resultCount = 0;
						while (dataSet.next())
						{
							resultCount++;
							affectedGroupIds.add(dataSet.getAsString("GROUP_ID"));
							affectedDependentGroupIds.add(dataSet.getAsString("GROUP_ID"));
						}
						hasNext = resultCount == recordsPerPage;
						dataSet.close();
					}
					while (hasNext);
					batch = new HashSet<>();
					logProgress(processName + " : completed processing affected groups", processedCount);
				}

				logger.log(Level.INFO, defaultLog + " Affected Parent Group Count - " + affectedGroupIds.size());
				logger.log(Level.FINEST, defaultLog + " Affected Parent Groups - " + affectedGroupIds);

				// Round three searches the existing nested table for rows that mention an affected
				// group as child group, top parent or member. It collects every group on those
				// rows so that all of their flattened rows are rebuilt.
				query = new SelectQueryImpl(Table.getTable("O365NestedGroupMembers"));
				criteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
				query.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "GROUP_ID"));
				query.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"));
				query.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "OBJECT_ID"));
				query.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "MEMBER_TYPE"));
				query.addSortColumn(new SortColumn(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"), true));

				batch = new HashSet<>();
				processedCount = 0;
				// This loop drains affectedGroupIds directly, which is safe because nothing is
				// added to it here. Afterwards only affectedDependentGroupIds is used.
				itr = affectedGroupIds.iterator();
				while (itr.hasNext())
				{
					processedCount++;
					String id = itr.next();
					itr.remove();
					batch.add(id);
					if (processedCount % batchQuerySize != 0 && itr.hasNext())
					{
						continue;
					}
					logProgress(processName + " : started processing affected parent groups", processedCount);
					Object[] batchIds = batch.toArray();
					Criteria affectedGroupCriteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "GROUP_ID"), batchIds, QueryConstants.IN);
					affectedGroupCriteria = affectedGroupCriteria.or(new Criteria(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"), batchIds, QueryConstants.IN));
					affectedGroupCriteria = affectedGroupCriteria.or(new Criteria(Column.getColumn("O365NestedGroupMembers", "OBJECT_ID"), batchIds, QueryConstants.IN));
					query.setCriteria(criteria.and(affectedGroupCriteria));

					int startIndex = 1;
					boolean hasNext;
					do
					{
						query.setRange(new Range(startIndex, recordsPerPage));
						startIndex = startIndex + recordsPerPage;
						dataSet = relationalAPI.executeQuery(query, connection);
						int resultCount = 0;
						while (dataSet.next())
						{
							resultCount++;
							affectedDependentGroupIds.add(dataSet.getAsString("GROUP_ID"));
							affectedDependentGroupIds.add(dataSet.getAsString("PARENT_GROUP_ID"));
							// Only Group-type members are added, since user and guest ids are not
							// groups to reload.
							if ("Group".equals(dataSet.getAsString("MEMBER_TYPE")))
							{
								affectedDependentGroupIds.add(dataSet.getAsString("OBJECT_ID"));
							}
						}
						hasNext = resultCount == recordsPerPage;
						dataSet.close();
					}
					while (hasNext);
					batch = new HashSet<>();
					logProgress(processName + " : completed processing affected parent groups", processedCount);
				}
				logger.log(Level.INFO, defaultLog + " Delta Sync Affected Dependent Group Count - " + affectedDependentGroupIds.size());
				logger.log(Level.FINEST, defaultLog + " Delta Sync Affected Dependent Groups - " + affectedDependentGroupIds);
			}

			// The same load runs for both sync modes. Sorting by GROUP_ID keeps each group's rows
			// together within a batch, and each group id belongs to exactly one batch, so one
			// GroupMembership is built per group.
			query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
			criteria = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));

			query.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
			query.addSelectColumn(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"));
			query.addSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));
			query.addSortColumn(new SortColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"), true));
			GroupMembership groupMembership = null;
			String lastGroupId = null;
			HashSet<String> batch = new HashSet<>();
			groupIdsToDelete = new HashSet<>();
			int processedCount = 0;
			Iterator<String> itr = affectedDependentGroupIds.iterator();
			while (itr.hasNext())
			{
				processedCount++;
				String id = itr.next();
				// Every dependent group is recorded for deletion before it is drained from the
				// set. On a delta sync this set is the return value.
				groupIdsToDelete.add(id);
				itr.remove();
				batch.add(id);
				if (processedCount % batchQuerySize != 0 && itr.hasNext())
				{
					continue;
				}
				logProgress(processName + " : started processing affected dependent groups", processedCount);
				Criteria affectedGroupCriteria = new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), batch.toArray(), QueryConstants.IN);
				query.setCriteria(criteria.and(affectedGroupCriteria));
				int startIndex = 1;
				boolean hasNext;
				do
				{
					query.setRange(new Range(startIndex, recordsPerPage));
					startIndex = startIndex + recordsPerPage;
					dataSet = relationalAPI.executeQuery(query, connection);
					int resultCount = 0;
					while (dataSet.next())
					{
						resultCount++;
						count++;
						logProgress(processName, count);
						String groupId = dataSet.getAsString("GROUP_ID");
						// New ids get the next value of the inherited lookupIndex through
						// pre-increment. The same counter is used later by the statistics step, so
						// reference ids stay unique across both steps.
						if (!lookup.containsKey(groupId))
						{
							lookup.put(groupId, ++lookupIndex);
						}
						int groupReferenceId = lookup.get(groupId);
						String memberId = dataSet.getAsString("OBJECT_ID");
						if (!lookup.containsKey(memberId))
						{
							lookup.put(memberId, ++lookupIndex);
						}
						int memberReferenceId = lookup.get(memberId);
						String objectType = dataSet.getAsString("MEMBER_TYPE");
						ObjectType groupMemberType = ObjectType.getValue(objectType);

						String emailAddress = dataSet.getAsString("EMAIL_ADDRESS");
						// The address is keyed by the member's reference id. A member listed in
						// several groups keeps the last non-null address read.
						if (emailAddress != null)
						{
							emailAddressLookup.put(memberReferenceId, emailAddress);
						}

						// When GROUP_ID changes, the finished membership is stored at its index
						// and indexed by its reference id string, which is the key
						// processNestedGroup uses with get.
						if (!groupId.equals(lastGroupId))
						{
							if (groupMembership != null)
							{
								groupMemberships.setObject(groupMembership.getIndex(), groupMembership);
								groupMemberships.indexField(groupMembership.getIndex(), String.valueOf(groupMembership.getGroupReferenceId()));
							}
							int index = groupMemberships.getNextIndex();
							groupMembership = new GroupMembership(groupReferenceId);
							groupMembership.setIndex(index);
							lastGroupId = groupId;
						}
						groupMembership.addMember(memberReferenceId, groupMemberType.getTypeId());
					}
					hasNext = resultCount == recordsPerPage;
					dataSet.close();
				}
				while (hasNext);
				batch = new HashSet<>();
				logProgress(processName + " : completed processing affected dependent groups", processedCount);
			}
			// The last group has no following row to trigger its store, so it is flushed here.
			if (groupMembership != null)
			{
				groupMemberships.setObject(groupMembership.getIndex(), groupMembership);
				groupMemberships.indexField(groupMembership.getIndex(), String.valueOf(groupMembership.getGroupReferenceId()));
			}
		}
		catch (Exception e)
		{
			success = false;
			logError(processName, e);
			throw e;
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
			logEnd(processName, count, startTime, success);
		}
		// On a full sync the collected ids are discarded, which tells deleteNestedMembers to clear
		// the whole account.
		return !isFullSync ? groupIdsToDelete : null;
	}

	/**
	 * Removes nested rows before new ones are written. A null argument deletes every row of the
	 * account. Otherwise it deletes in batches the rows whose PARENT_GROUP_ID is one of the given
	 * groups, and the set is emptied in the process.
	 */
	private void deleteNestedMembers(HashSet<String> affectedGroupIds) throws Exception
	{
		Long startTime = System.currentTimeMillis();
		String processName = "Nested Members Deletion";
		logStart(processName);
		boolean success = true;
		try
		{
			if (affectedGroupIds == null)
			{
				DeleteQuery deleteQuery = new DeleteQueryImpl("O365NestedGroupMembers");
				Criteria criteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
				deleteQuery.setCriteria(criteria);
				logger.log(Level.INFO, defaultLog + " Nested Members delete query - " + RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
				CommonUtil.getPersistenceLite().delete(deleteQuery);
			}
			else
			{
				logger.log(Level.INFO, defaultLog + " Affected Group Ids - " + affectedGroupIds.size());
				DeleteQuery deleteQuery = new DeleteQueryImpl("O365NestedGroupMembers");
				Criteria criteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
				HashSet<String> batch = new HashSet<>();
				int processedCount = 0;
				Iterator<String> itr = affectedGroupIds.iterator();
				while (itr.hasNext())
				{
					processedCount++;
					String id = itr.next();
					itr.remove();
					batch.add(id);
					if (processedCount % batchQuerySize != 0 && itr.hasNext())
					{
						continue;
					}
					// Deletion goes by PARENT_GROUP_ID because each flattened row belongs to the
					// top group it was expanded from. That top group is among the dependent groups
					// and is rebuilt in full.
					deleteQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"), batch.toArray(), QueryConstants.IN)));
					CommonUtil.getPersistenceLite().delete(deleteQuery);
					batch = new HashSet<>();
					logProgress(processName, processedCount);
				}
			}
		}
		catch (Exception e)
		{
			success = false;
			logError(processName, e);
			throw e;
		}
		finally
		{
			logEnd(processName, null, startTime, success);
		}
	}

	/**
	 * Walks every cached group and expands its Group-type members recursively, writing flattened
	 * rows through a FileToDBUpdater. It then closes the updater, deregisters the table instance,
	 * and throws if the updater reported an error.
	 */
	private void processNestedMembers() throws Exception
	{
		Long startTime = System.currentTimeMillis();
		String processName = "Nested Members Cache Processor";
		logStart(processName);
		boolean success = true;
		int count = 0;
		try
		{
			DBTable dbTable = registerNestedGroupMembers();
			CacheReader reader = groupMemberships.getCacheReader();
			while (reader.hasNext())
			{
				count++;
				if (count % logBatchCount == 0)
				{
					logger.log(Level.FINE, "GroupMemberPostDBUpdate - Nested Group Members update - Processed Count - " + count);
				}
				GroupMembership groupMembership = (GroupMembership) reader.next();
				ArrayList<Integer> groupTypeMembers = groupMembership.getMembers(ObjectType.Group.getTypeId());
				HashSet<Integer> processedGroupIds = new HashSet<>();
				// The visited set is seeded with the top group so that a cycle leading back to it
				// stops. A new set is made for each top group, so a child shared by several
				// parents is expanded under each of them.
				processedGroupIds.add(groupMembership.getGroupReferenceId());
				if (groupTypeMembers != null)
				{
					for (Integer childGroup : groupTypeMembers)
					{
						processNestedGroup(groupMembership.getGroupReferenceId(), childGroup, processedGroupIds, dbTable);
					}
				}
			}

			// The updater is closed before its error state is checked, so failures that surface
			// during close are also reported.
			FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) dbTable.dbTableUpdater;
			fileToDBUpdater.close();
			dbQueue.deRegisterTableWithInstance(dbTable.getInstanceId());
			if (fileToDBUpdater.isError())
			{
				throw new Exception(fileToDBUpdater.getCustomErrorMessage());
			}
		}
		catch (Exception e)
		{
			success = false;
			logError(processName, e);
			throw e;
		}
		finally
		{
			logEnd(processName, count, startTime, success);
		}

	}

	/**
	 * Adds rows for every member of childGroupId under the fixed top parent, then recurses into
	 * Group-type members. For example, if A contains B, B contains user U and group C, and C
	 * contains user V, then expanding A writes the rows (A,B,U), (A,B,C) and (A,C,V). The direct
	 * children of A get no row with parent A.
	 */
	private void processNestedGroup(Integer parentGroupId, Integer childGroupId, HashSet<Integer> processedGroupIds, DBTable o365NestedMembersTable) throws Exception
	{
		// The visited check blocks both cycles and repeat visits to a group reached by two paths.
		// Groups missing from the cache are not expanded, even though the caller has already
		// written their row as a member.
		if (!processedGroupIds.contains(childGroupId) && groupMemberships.get(String.valueOf(childGroupId)) != null)
		{
			processedGroupIds.add(childGroupId);
			GroupMembership childGroupMembership = (GroupMembership) groupMemberships.get(String.valueOf(childGroupId));

			// Each member type is read in ObjectType declaration order. A Group member's row is
			// added before its own members are expanded.
			for (ObjectType groupMemberType : ObjectType.values())
			{
				ArrayList<Integer> members = childGroupMembership.getMembers(groupMemberType.getTypeId());
				if (members != null)
				{
					for (Integer member : members)
					{
						addNestedMemberRow(parentGroupId, childGroupMembership.getGroupReferenceId(), member, groupMemberType.name(), o365NestedMembersTable);
						if (groupMemberType == ObjectType.Group)
						{
							processNestedGroup(parentGroupId, member, processedGroupIds, o365NestedMembersTable);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one nested row by placing values at each column's index. Only columns marked as
	 * updating by registerNestedGroupMembers are filled, and the rest stay null.
	 */
	private void addNestedMemberRow(int parentGroupReferenceId, int childGroupReferenceId, int memberReferenceId, String memberType, DBTable o365NestedMembersTable)
	{
		// lookup.getKey turns reference ids back into the original string ids. emailAddressLookup
		// is null for members that had no address.
		String parentGroupId = lookup.getKey(parentGroupReferenceId);
		String childGroupId = lookup.getKey(childGroupReferenceId);
		String memberId = lookup.getKey(memberReferenceId);
		String emailAddress = emailAddressLookup.get(memberReferenceId);

		Object[] values = new Object[o365NestedMembersTable.getColumns().size()];
		List<DBTable.DBTableColumn> dbTableColumns = o365NestedMembersTable.getDbTableColumns();
		List<DBTable.DBTableColumn> dbTableUpdatingColumns = o365NestedMembersTable.getUpdatingColumns();

		for (int j = 0; j < dbTableColumns.size(); j++)
		{
			DBTable.DBTableColumn dbTableColumn = dbTableColumns.get(j);
			if (dbTableUpdatingColumns.contains(dbTableColumn))
			{
				String columnName = dbTableColumn.getName();
				switch (columnName)
				{
					// The hash covers the top parent, child group and member ids joined with no
					// separator. For example, parent g1, child g2 and member u1 hash the string
					// "g1g2u1", so the same triple always gets the same value.
					case "HASH_ID":
						StringBuilder sb = new StringBuilder();
						sb.append(parentGroupId);
						sb.append(childGroupId);
						sb.append(memberId);
						values[dbTableColumn.index] = DigestUtils.sha256Hex(sb.toString());
						break;
					case "GROUP_ID":
						values[dbTableColumn.index] = childGroupId;
						break;
					case "OBJECT_ID":
						values[dbTableColumn.index] = memberId;
						break;
					case "PARENT_GROUP_ID":
						values[dbTableColumn.index] = parentGroupId;
						break;
					case "MEMBER_TYPE":
						values[dbTableColumn.index] = memberType;
						break;
					case "O365_ACCOUNT_ID":
						values[dbTableColumn.index] = reportTask.getAccountId();
						break;
					case "EMAIL_ADDRESS":
						values[dbTableColumn.index] = emailAddress;
						break;
				}
			}
		}

		// The row key is whatever value was placed in the primary key column's slot.
		Object guid = values[o365NestedMembersTable.getPkDBColumn().index];
		DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);

		o365NestedMembersTable.addRowDBUpdater(dbTableRow, guid);
	}

	/**
	 * Registers a per-run instance of the nested members table with dbQueue and attaches a new
	 * FileToDBUpdater. It sets the attribute name and column type for the seven known columns and
	 * marks those as updating. Columns with other names are left out of the updating list.
	 */
	private DBTable registerNestedGroupMembers()
	{
		String tableName = "O365NestedGroupMembers";
		// The instance name combines the report id, account id, table name and generation, so it
		// differs per run.
		String instance = reportTask.getReportId() + "_" + reportTask.getAccountId() + "_" + tableName + "_REPORT_" + reportTask.getGenerationId();

		DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);
		dbTable.setProperty("REPORT_ID", reportTask.getReportId());
		dbTable.setProperty("O365_ACCOUNT_ID", reportTask.getAccountId());

		FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
		dbTable.setDbTableUpdater(fileToDBUpdater);

		List<DBTable.DBTableColumn> columns = new ArrayList<>();
		Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
		for (String columnName : dbTableColumnsMap.keySet())
		{
			DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);
			switch (columnName)
			{
				case "HASH_ID":
					dbTableColumn.setAttribute("hashId");
					dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
					columns.add(dbTableColumn);
					break;
				case "GROUP_ID":
					dbTableColumn.setAttribute("groupId");
					dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
					columns.add(dbTableColumn);
					break;
				case "OBJECT_ID":
					dbTableColumn.setAttribute("objectId");
					dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
					columns.add(dbTableColumn);
					break;
				case "PARENT_GROUP_ID":
					dbTableColumn.setAttribute("parentGroupId");
					dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
					columns.add(dbTableColumn);
					break;
				case "MEMBER_TYPE":
					dbTableColumn.setAttribute("memberType");
					dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
					columns.add(dbTableColumn);
					break;
				case "O365_ACCOUNT_ID":
					dbTableColumn.setAttribute("accountId");
					dbTable.setColumnType(columnName, ColumnDataType.O365_ACCOUNT_ID);
					columns.add(dbTableColumn);
					break;
				case "EMAIL_ADDRESS":
					dbTableColumn.setAttribute("emailAddress");
					dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
					columns.add(dbTableColumn);
					break;
			}
			// This runs on every key with the list built so far. After the last key, the full list
			// of matched columns is set.
			dbTable.setUpdatingColumn(columns);
		}
		return dbTable;
	}

	@Override
	public void populateStatisticsData() throws Exception
	{
		// The map is created before the base pass so that notifyStatisticsData, which adds to it
		// on full sync, has a map to write into.
		userStatistics = new HashMap<>();
		super.populateStatisticsData();
		// On delta, counts are recomputed only for users whose memberships changed in this
		// generation, not taken from the base pass.
		if (isDeltaSync)
		{
			populateUserStatisticsDataForDelta();

		}
		// Counts are handed to the updater before resetUserValues, so the reset only touches users
		// still without a count.
		processUserStatisticsCache();
		resetUserValues();
	}

	@Override
	protected void notifyStatisticsData(DataSet dataSet) throws Exception
	{
		// On full sync, each row passed here adds to userStatistics. On delta the rows are
		// ignored, since populateUserStatisticsDataForDelta builds the counts instead.
		if (!isDeltaSync)
		{
			addToUserStatisticsCache(dataSet);
		}
	}

	/**
	 * Finds the users and guests with membership rows changed in this generation. It then recounts
	 * all of their memberships from the generation returned by getLastSuccessfulGenerationId
	 * onward and stores each total in userStatistics under the user's lookup reference id.
	 */
	private void populateUserStatisticsDataForDelta() throws Exception
	{
		Long startTime = System.currentTimeMillis();
		String processName = "User Statistics Cache Population For Delta";
		logStart(processName);
		boolean success = true;
		DataSet dataSet = null;
		Connection connection = null;
		int count = 0;
		try
		{
			Criteria criteria;
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
			criteria = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "GENERATION_ID"), reportTask.getGenerationId(), QueryConstants.GREATER_EQUAL));
			// Only User and Guest rows are selected, and distinct object ids avoid duplicates
			// before batching.
			criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"), new String[] { "User", "Guest" }, QueryConstants.IN));
			query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
			query.setCriteria(criteria);
			query.setDistinct(true);

			logger.log(Level.FINE, defaultLog + " Affected User Query - " + relationalAPI.getSelectSQL(query));
			dataSet = relationalAPI.executeQuery(query, connection);
			HashSet<String> affectedUserIds = new HashSet<>();

			while (dataSet.next())
			{
				affectedUserIds.add(dataSet.getAsString("OBJECT_ID"));
			}
			dataSet.close();

			logger.log(Level.INFO, defaultLog + " Affected User Count - " + affectedUserIds.size());
			logger.log(Level.FINE, defaultLog + " Affected Users - " + affectedUserIds);
			Long fullGenerationId = getLastSuccessfulGenerationId(reportTask.getReportId(), 1);

			query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
			Criteria c = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
			// The second query has no MEMBER_TYPE filter, but it is restricted to affected user
			// ids and includes deleted rows so their flag can be checked.
			c = c.and(new Criteria(Column.getColumn("O365GroupMembers", "GENERATION_ID"), fullGenerationId, QueryConstants.GREATER_EQUAL));
			query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
			query.addSelectColumn(Column.getColumn("O365GroupMembers", "IS_DELETED"));
			// Sorting by OBJECT_ID keeps each user's rows together. Each user id sits in one
			// batch, so lastUserId can carry across pages and batches. For example, rows u1 not
			// deleted, u1 deleted, u2 not deleted give u1 a count of 1 and u2 a count of 1.
			query.addSortColumn(new SortColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"), true));

			String lastUserId = null;
			int groupCount = 0;
			HashSet<String> batch = new HashSet<>();
			int processedCount = 0;
			Iterator<String> itr = affectedUserIds.iterator();
			while (itr.hasNext())
			{
				processedCount++;
				String id = itr.next();
				itr.remove();
				batch.add(id);
				if (processedCount % batchQuerySize != 0 && itr.hasNext())
				{
					continue;
				}
				logProgress(processName + " : started processing affected users", processedCount);
				query.setCriteria(c.and(new Criteria(Column.getColumn("O365GroupMembers", "OBJECT_ID"), batch.toArray(), QueryConstants.IN)));
				int startIndex = 1;
				boolean hasNext;
				do
				{
					query.setRange(new Range(startIndex, recordsPerPage));
					startIndex = startIndex + recordsPerPage;
					dataSet = relationalAPI.executeQuery(query, connection);
					int resultCount = 0;
					while (dataSet.next())
					{
						count++;
						resultCount++;
						logProgress(processName, count);
						String userId = dataSet.getAsString("OBJECT_ID");
						// A change of user ends the previous user's run, and that user's count is
						// stored under its reference id, which is created if needed.
						if (!userId.equals(lastUserId))
						{
							if (lastUserId != null)
							{
								if (!lookup.containsKey(lastUserId))
								{
									lookup.put(lastUserId, ++lookupIndex);
								}
								int referenceId = lookup.get(lastUserId);
								userStatistics.put(referenceId, groupCount);
							}
							groupCount = 0;
							lastUserId = userId;
						}
						// Deleted rows still mark the user as seen, so a user whose memberships
						// were all removed is stored with a count of 0.
						if (!dataSet.getAsBoolean("IS_DELETED"))
						{
							groupCount++;
						}
					}
					hasNext = resultCount == recordsPerPage;
					dataSet.close();
				}
				while (hasNext);
				batch = new HashSet<>();

				logProgress(processName + " : completed processing affected users", processedCount);
			}
			// The last user has no following row to trigger its store, so it is flushed here.
			if (lastUserId != null)
			{
				if (!lookup.containsKey(lastUserId))
				{
					lookup.put(lastUserId, ++lookupIndex);
				}
				int referenceId = lookup.get(lastUserId);
				userStatistics.put(referenceId, groupCount);
			}
		}
		catch (Exception e)
		{
			success = false;
			logError(processName, e);
			throw e;
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
			logEnd(processName, count, startTime, success);
		}
	}

	/**
	 * Adds one row from the base pass to userStatistics. Every member gets a lookup reference id,
	 * but only User and Guest members are counted. A user whose rows are all deleted is stored
	 * with a count of 0.
	 */
	private void addToUserStatisticsCache(DataSet dataSet) throws Exception
	{
		ObjectType objectType = ObjectType.getValue(dataSet.getAsString("MEMBER_TYPE"));
		String memberId = dataSet.getAsString("OBJECT_ID");
		if (!lookup.containsKey(memberId))
		{
			lookup.put(memberId, ++lookupIndex);
		}
		int memberReferenceId = lookup.get(memberId);
		if (objectType == ObjectType.User || objectType == ObjectType.Guest)
		{
			Integer groupCount = userStatistics.get(memberReferenceId);
			groupCount = groupCount == null ? 0 : groupCount;
			if (!dataSet.getAsBoolean("IS_DELETED"))
			{
				++groupCount;
			}
			userStatistics.put(memberReferenceId, groupCount);
		}
	}

	/**
	 * Writes one row per entry of userStatistics into the user table through a FileToDBUpdater. It
	 * then closes the updater, deregisters the instance and throws on error. The map is emptied in
	 * finally whether or not writing succeeded.
	 */
	private void processUserStatisticsCache() throws Exception
	{
		String processName = "User Statistics Cache Processor";
		Long startTime = System.currentTimeMillis();
		boolean success = true;
		int count = 0;
		try
		{
			DBTable table = registerUserTable();
			for (Integer userId : userStatistics.keySet())
			{
				count++;
				logProgress(processName, count);
				addUserStatistics(table, userId, userStatistics.get(userId));

			}
			FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) table.dbTableUpdater;
			fileToDBUpdater.close();
			dbQueue.deRegisterTableWithInstance(table.getInstanceId());
			if (fileToDBUpdater.isError())
			{
				throw new Exception(fileToDBUpdater.getCustomErrorMessage());
			}
		}
		catch (Exception e)
		{
			success = false;
			logError(processName, e);
			throw e;
		}
		finally
		{
			if (userStatistics != null)
			{
				userStatistics.clear();
			}
			logEnd(processName, count, startTime, success);
		}

	}

	/**
	 * Registers a per-run instance of the user table and marks only OBJECT_ID, GROUP_COUNT and
	 * O365_ACCOUNT_ID as updating. The other columns of a written row stay null in its values
	 * array.
	 */
	private DBTable registerUserTable()
	{
		String tableName = "O365users";
		String instance = reportTask.getReportId() + "_" + reportTask.getAccountId() + "_" + tableName + "_REPORT_" + reportTask.getGenerationId();

		DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);
		dbTable.setProperty("REPORT_ID", reportTask.getReportId());
		dbTable.setProperty("O365_ACCOUNT_ID", reportTask.getAccountId());

		FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
		dbTable.setDbTableUpdater(fileToDBUpdater);

		List<DBTable.DBTableColumn> columns = new ArrayList<>();
		Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
		for (String columnName : dbTableColumnsMap.keySet())
		{
			DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);
			switch (columnName)
			{
				case "OBJECT_ID":
					dbTableColumn.setAttribute("ObjectId");
					dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
					columns.add(dbTableColumn);
					break;

				case "GROUP_COUNT":
					dbTableColumn.setAttribute("Count");
					dbTable.setColumnType(columnName, ColumnDataType.BIGINT);
					columns.add(dbTableColumn);
					break;

				case "O365_ACCOUNT_ID":
					dbTableColumn.setAttribute("accountId");
					dbTable.setColumnType(columnName, ColumnDataType.O365_ACCOUNT_ID);
					columns.add(dbTableColumn);
					break;
			}
			dbTable.setUpdatingColumn(columns);
		}
		return dbTable;
	}

	/**
	 * Builds a row from the string id recovered through lookup.getKey, the group count and the
	 * account id. It fills only the updating columns set in registerUserTable.
	 */
	private void addUserStatistics(DBTable table, Integer objectReferenceId, Integer groupCount)
	{
		String objectId = lookup.getKey(objectReferenceId);
		List<DBTable.DBTableColumn> dbTableUpdatingColumns = table.getUpdatingColumns();
		Object[] values = new Object[table.getColumns().size()];
		for (int j = 0; j < dbTableUpdatingColumns.size(); j++)
		{
			DBTable.DBTableColumn dbTableColumn = dbTableUpdatingColumns.get(j);
			String columnName = dbTableColumn.getName();
			switch (columnName)
			{
				case "OBJECT_ID":
					values[dbTableColumn.index] = objectId;
					break;
				case "GROUP_COUNT":
					values[dbTableColumn.index] = groupCount;
					break;
				case "O365_ACCOUNT_ID":
					values[dbTableColumn.index] = reportTask.getAccountId();
					break;
			}
		}
		Object guid = values[table.getPkDBColumn().index];
		DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);
		table.addRowDBUpdater(dbTableRow, guid);
	}

	/**
	 * Sets GROUP_COUNT to 0 for the account's non-deleted users whose count is still null, which
	 * covers users given no count in userStatistics.
	 */
	private void resetUserValues() throws Exception
	{
		Long startTime = System.currentTimeMillis();
		String processName = "User Vs Group Count Reset";
		logStart(processName);
		boolean success = true;
		try
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("O365Users");
			Criteria updateCriteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
			// Comparing with a null value is how this query API matches a null column.
			updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("O365Users", "GROUP_COUNT"), null, QueryConstants.EQUAL));
			updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, QueryConstants.EQUAL));
			updateQuery.setCriteria(updateCriteria);
			updateQuery.setUpdateColumn("GROUP_COUNT", 0);
			CommonUtil.getPersistenceLite().update(updateQuery);
		}
		catch (Exception e)
		{
			success = false;
			logError(processName, e);
			throw e;
		}
		finally
		{
			logEnd(processName, null, startTime, success);
		}

	}

	/**
	 * Gives each non-deleted group of the account a dense rank by MEMBERS_COUNT, from the largest
	 * down. Equal counts share a rank and the next distinct count takes the next number. For
	 * example, counts 10, 10, 7, 3 give ranks 1, 1, 2, 3.
	 */
	private void updateGroupSizeOrder() throws Exception
	{
		Long startTime = System.currentTimeMillis();
		String processName = "Group Size Order Update";
		logStart(processName);
		boolean success = true;
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
			selectQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365Groups", "MEMBERS_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_SIZE_ORDER"));
			Criteria criteria = new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), true, QueryConstants.NOT_EQUAL);
			// A null IS_DELETED is matched by its own clause, because a SQL not-equal comparison
			// never matches null.
			criteria = criteria.or(new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), null, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365Groups", "MEMBERS_COUNT"), false));

			int order = 0;
			// Starting at -1 makes the first row always differ, so the largest count gets rank 1.
			int lastMembersCount = -1;
			DBTable o365GroupsTable = registerO365GroupsOrder();
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			int count = 0;
			while (dataSet.next())
			{
				count++;
				logProgress(processName, count);
				String id = dataSet.getAsString("GROUP_ID");
				int membersCount = dataSet.getAsLong("MEMBERS_COUNT").intValue();
				if (membersCount != lastMembersCount)
				{
					lastMembersCount = membersCount;
					order++;
				}
				// Each group gets a row holding only its id, rank and account id.
				addGroupOrderRow(o365GroupsTable, id, order);
			}
			FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) o365GroupsTable.dbTableUpdater;
			fileToDBUpdater.close();
			dbQueue.deRegisterTableWithInstance(o365GroupsTable.getInstanceId());
			if (fileToDBUpdater.isError())
			{
				throw new Exception(fileToDBUpdater.getCustomErrorMessage());
			}
		}
		catch (Exception e)
		{
			success = false;
			logError(processName, e);
			throw e;
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
			logEnd(processName, null, startTime, success);
		}
	}

	/**
	 * Registers an O365Groups instance whose name includes ORDER, so it is kept apart from other
	 * registrations of the same table in one run. Only GROUP_ID, GROUP_SIZE_ORDER and
	 * O365_ACCOUNT_ID are marked as updating.
	 */
	private DBTable registerO365GroupsOrder()
	{
		String tableName = "O365Groups";
		String instance = reportTask.getReportId() + "_" + reportTask.getAccountId() + "_" + tableName + "_ORDER_REPORT_" + reportTask.getGenerationId();

		DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);
		dbTable.setProperty("REPORT_ID", reportTask.getReportId());
		dbTable.setProperty("O365_ACCOUNT_ID", reportTask.getAccountId());

		FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
		dbTable.setDbTableUpdater(fileToDBUpdater);

		List<DBTable.DBTableColumn> columns = new ArrayList<>();
		Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
		for (String columnName : dbTableColumnsMap.keySet())
		{
			DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);
			switch (columnName)
			{
				case "GROUP_ID":
					dbTableColumn.setAttribute("groupId");
					dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
					columns.add(dbTableColumn);
					break;

				case "GROUP_SIZE_ORDER":
					dbTableColumn.setAttribute("groupSizeOrder");
					dbTable.setColumnType(columnName, ColumnDataType.BIGINT);
					columns.add(dbTableColumn);
					break;

				case "O365_ACCOUNT_ID":
					dbTableColumn.setAttribute("accountId");
					dbTable.setColumnType(columnName, ColumnDataType.O365_ACCOUNT_ID);
					columns.add(dbTableColumn);
					break;
			}
			dbTable.setUpdatingColumn(columns);
		}
		return dbTable;
	}

	/**
	 * Builds one rank row from the updating columns set in registerO365GroupsOrder and keys it by
	 * the value in the primary key column's slot.
	 */
	private void addGroupOrderRow(DBTable table, String groupId, int order)
	{
		List<DBTable.DBTableColumn> dbTableUpdatingColumns = table.getUpdatingColumns();
		Object[] values = new Object[table.getColumns().size()];
		for (int j = 0; j < dbTableUpdatingColumns.size(); j++)
		{
			DBTable.DBTableColumn dbTableColumn = dbTableUpdatingColumns.get(j);
			String columnName = dbTableColumn.getName();
			switch (columnName)
			{
				case "GROUP_ID":
					values[dbTableColumn.index] = groupId;
					break;
				case "GROUP_SIZE_ORDER":
					values[dbTableColumn.index] = order;
					break;
				case "O365_ACCOUNT_ID":
					values[dbTableColumn.index] = reportTask.getAccountId();
					break;
			}
		}
		Object guid = values[table.getPkDBColumn().index];
		DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);
		table.addRowDBUpdater(dbTableRow, guid);

	}

}
