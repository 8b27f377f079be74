package com.calvodex.o365.server.profiles.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ProfileHandler {
    private static Logger logger;

    /**
     * Looks up the parent profiles of the given profile and, based on their source type and
     * the last successful execution times, picks the profile to run and its next start time.
     * The chosen profile id, its child profiles, next start time and source type are written
     * back into auditProps.
     * @param auditProps
     * @throws Exception
     */
    public static void processGenerationSource(JSONObject auditProps) throws Exception {
        Long profileId = auditProps.getLong("PROFILE_ID");
        Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
        Boolean isCmdletOnly = auditProps.optBoolean("IS_CMDLET_ONLY");
        Boolean isMgmtApiOnly = auditProps.optBoolean("IS_MGMT_API_ONLY");


        HashMap<java.lang.Long, HashSet<java.lang.Long>> parentChildMap = getParentChildMap(profileId);

        // The criteria cover the given profile, every parent related to it, and every child of
        // those parents, so later row lookups for any source or target profile find a match.
        Criteria criteria = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), parentChildMap.keySet().toArray(), QueryConstants.IN);
        criteria = DBUtil.orCriteria(criteria, new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL));

        for(Long parentProfileId : parentChildMap.keySet()) {
            criteria = DBUtil.orCriteria(criteria, new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), parentChildMap.get(parentProfileId).toArray(), QueryConstants.IN));
        }


        DataObject profileDetails = CommonUtil.getPersistenceLite().get("O365ProfileDetails", criteria);


        //constructing next start time for each profile id.
        HashMap<Long, Long> profileGenerationDetails = new HashMap<>();
        Connection con = null;
        DataSet ds = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
            Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"),
                    parentChildMap.keySet().toArray(), QueryConstants.IN);
            c = DBUtil.orCriteria(c,
                    new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"),
                            profileId, QueryConstants.EQUAL));
            for (Long parentProfileId : parentChildMap.keySet()) {
                c = DBUtil.orCriteria(c,
                        new Criteria(
                                Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"),
                                parentChildMap.get(parentProfileId).toArray(), QueryConstants.IN));
            }

            // The trailing false makes the status match case-insensitive, so "success" and
            // "SUCCESS" both count.
            c = DBUtil.andCriteria(c,
                    new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"),
                            "SUCCESS", QueryConstants.EQUAL, false));

            c = DBUtil.andCriteria(c,
                    new Criteria(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), null, QueryConstants.NOT_EQUAL));

            c = DBUtil.andCriteria(c,
                    new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"),
                            accountId, QueryConstants.EQUAL));
            selectQuery.setCriteria(c);
            Column column = Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME")
                    .maximum();
            column.setColumnAlias("MAX_START_TIME");
            selectQuery.addSelectColumn(column);
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"));

            List groupByColumn = new ArrayList<>();
            groupByColumn.add(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"));
            // Grouping by profile gives one row per profile with its largest next start time.
            selectQuery.setGroupByClause(new GroupByClause(groupByColumn));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            con = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery, con);
            // next start time is never older than 90 days
            Long minimumGenTime = System.currentTimeMillis() - 7776000000L;
            while (ds.next()) {
                // This is the latest successful next start time per profile. Rows with a null next
                // start time are filtered out above, so the unboxing in the comparison always has
                // a value.
                Long startTime = (Long) ds.getValue("MAX_START_TIME");
                startTime = startTime > minimumGenTime ? startTime : minimumGenTime;
                Long currentProfileId = (Long) ds.getValue("PROFILE_ID");
                profileGenerationDetails.put(currentProfileId, startTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DBUtil.safeClose(con, ds);
        }


        Long targetProfileId = null;
        Long targetNextStartTime = null;
        // The fallback start is 86,400,000 ms, one day, before now. It applies whenever the chosen
        // profile has no usable successful run.
        Long defaultNextStartTime = System.currentTimeMillis() - 86400000L;

        if(!parentChildMap.isEmpty()) {
            Long restAPISourceProfileId = null;
            Long cmdletSourceProfileId = null;
            for (Long parentProfileId : parentChildMap.keySet()) {
                // Only parents that list the given profile as a child decide the sources. A parent
                // of PowerShell source type becomes the cmdlet source and any other type becomes
                // the REST API source. With several parents of one kind, the last in map order
                // wins.
                if (parentChildMap.get(parentProfileId).contains(profileId)) {
                    Row row = profileDetails.getRow("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), parentProfileId, QueryConstants.EQUAL));
                    if (Integer.parseInt(row.get("PROFILE_SOURCE_TYPE").toString()) == AuditLogSourceType.AUDIT_POWERSHELL_SOURCE.getId()) {
                        cmdletSourceProfileId = (Long) row.get("PROFILE_ID");
                    } else {
                        restAPISourceProfileId = (Long) row.get("PROFILE_ID");
                    }
                }
            }

            // With no PowerShell parent, the given profile itself acts as the cmdlet source.
            if(cmdletSourceProfileId == null) {
                cmdletSourceProfileId = profileId;
            }

            logger.log(Level.INFO,"processGenerationSource for profileId "+profileId+" and accountId "+accountId+" :: restAPISourceProfileId - "+restAPISourceProfileId+" ::  cmdletSourceProfileId - "+ cmdletSourceProfileId );



            if (restAPISourceProfileId != null) {
                Long nextStartTime = null;
                Long restAPISourceNextStartTime = null;
                if(profileGenerationDetails.containsKey(restAPISourceProfileId)){
                    restAPISourceNextStartTime = profileGenerationDetails.get(restAPISourceProfileId);
                }
                Long cmdletSourceNextStartTime = null;
                // This takes the earliest time among the children of the REST API parent, so the
                // cmdlet side is judged by its least advanced child. The REST API parent may be
                // among its own children, in which case its time is counted here too.
                for(Long currentProfileId : parentChildMap.get(restAPISourceProfileId)) {
                    if(profileGenerationDetails.containsKey(currentProfileId)){
                        Long currentNextStartTime = profileGenerationDetails.get(currentProfileId);
                        if(cmdletSourceNextStartTime == null || cmdletSourceNextStartTime >currentNextStartTime){
                            cmdletSourceNextStartTime = currentNextStartTime;
                        }
                    }
                }

                if(restAPISourceNextStartTime != null && cmdletSourceNextStartTime!= null) {
                    // When both sources have a time, the later one is used so the new run resumes
                    // after whichever source has already covered more. For example, times of day
                    // 10 and day 12 give day 12.
                    nextStartTime = Math.max(restAPISourceNextStartTime, cmdletSourceNextStartTime);
                }
                else if(restAPISourceNextStartTime != null) {
                    nextStartTime = restAPISourceNextStartTime;
                } else if(cmdletSourceNextStartTime != null) {
                    nextStartTime = cmdletSourceNextStartTime;
                }

                // The cmdlet profile's own time is used only when neither the REST API parent nor
                // its children have a successful time.
                if(nextStartTime == null && profileGenerationDetails.containsKey(cmdletSourceProfileId)) {
                    nextStartTime = profileGenerationDetails.get(cmdletSourceProfileId);
                }

                long sevenDays = 7 * 24 * 60 * 60 * 1000L;


                // The management API profile is chosen when it is forced, or when all of these
                // hold: the start time is known and under seven days old (or unknown), cmdlet mode
                // is not forced, and the account passes isMgmtAPISupported. For example, a start
                // time eight days back sends the run to the cmdlet profile. A null start time does
                // not block the management API.
                if (
                        (isMgmtApiOnly) ||
                        (!(nextStartTime != null && (System.currentTimeMillis() - nextStartTime) >= sevenDays) &&
                            !(isCmdletOnly) &&
                            isMgmtAPISupported(accountId))
                        )
                {
                    targetProfileId = restAPISourceProfileId;
                }
                else {
                    targetProfileId = cmdletSourceProfileId;
                }
                // Both branches fall back to the one-day default only when no time was found.
                targetNextStartTime = nextStartTime == null ? defaultNextStartTime : nextStartTime;
            }
            else {
                targetProfileId = cmdletSourceProfileId;
                targetNextStartTime = profileGenerationDetails.containsKey(targetProfileId) ?
                        profileGenerationDetails.get(targetProfileId) : defaultNextStartTime;
            }
        }
        else {
            targetProfileId = profileId;
            targetNextStartTime = profileGenerationDetails.containsKey(targetProfileId) ?
                    profileGenerationDetails.get(targetProfileId) : defaultNextStartTime;
        }

        // The target row is looked up in the profile details loaded at the start. Its source type
        // is parsed from the string form of the column value.
        Row targetProfileRow = profileDetails.getRow("O365ProfileDetails",new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"),targetProfileId,QueryConstants.EQUAL));
        Integer targetProfileSourceType = Integer.parseInt(targetProfileRow.get("PROFILE_SOURCE_TYPE").toString());

        // This overwrites the caller's PROFILE_ID, so after the call auditProps describes the
        // chosen profile and not the one passed in.
        auditProps.put("PROFILE_ID", targetProfileId);
        // The child profiles are attached only when the target is itself a parent.
        if(parentChildMap.containsKey(targetProfileId)) {
            auditProps.put("CHILD_PROFILES", (Object) parentChildMap.get(targetProfileId));
        }
        auditProps.put("NEXT_START_TIME", targetNextStartTime);
        auditProps.put("PROFILE_SOURCE_TYPE", targetProfileSourceType);

        logger.log(Level.INFO,"processGenerationSource for profileId "+profileId+" and accountId "+accountId+" :: targetProfileId - "+ targetProfileId +" :: targetNextStartTime - "+(targetNextStartTime == null ? null : new Date(targetNextStartTime)) +" ::  targetProfileSourceType - "+targetProfileSourceType);
    }

    /**
     * to check if the pre-requisite to qualify for mgmt api is satisfied
     * checks condition,
     * 1. Cmdlet flow is not forced
     * 2. Azure app exists in RestAPI login state
     * 3. Acquiring Auth token successfully
     * @param accountId
     * @return true if the mgmt api flow can be used
     */
    public static boolean isMgmtAPISupported(Long accountId) {
        try {
            // The FORCE_AUDIT_CMDLET product parameter defaults to "false" when it is not set.
            Boolean isCmdletOnly = Boolean.valueOf(ProductHandler.getParam("FORCE_AUDIT_CMDLET", null, null, Boolean.toString(false)));
            if (isCmdletOnly) {
                return false;
            }

            JSONObject accDetail = Office365Handler.getAccountsCache(accountId);
            // A missing status is read as an empty string and passed to the REST API check.
            String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS", "");

            if (!MSRestAPIHandler.restAPIEnabled(azureADAppStatus)) {
                logger.log(Level.INFO, "Audit: application is not successfully configured. starting with cmdlet flow");
                return false;
            }

            AppCredential credentials = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
                try {
                    // The token is requested for the management endpoint of the credential's
                    // environment. Any failure, or a null token, means the cmdlet flow is used.
                    String token = credentials.getToken(credentials.getEnvironment().managementEndpoint());
                    return token != null;

                } catch (Exception e) {
                    logger.log(Level.INFO, "Audit: getting auth token failed for mgmt api flow. starting with cmldet flow", e);
                    return false;
                }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    /**
     * get the parent-child list of profiles associated
     * @param profileId
     * @return map of parent profile id to its child profile ids
     */
    private static HashMap<Long, HashSet<Long>> getParentChildMap(Long profileId) throws Exception {
        HashMap<Long, HashSet<Long>> parentChildMap = new HashMap<>();

        SelectQuery parentProfiles = new SelectQueryImpl(Table.getTable("O365ParentVsChildProfiles"));
        parentProfiles.addSelectColumn(Column.getColumn("O365ParentVsChildProfiles", "PARENT_PROFILE_ID"));
        parentProfiles.setCriteria(new Criteria(Column.getColumn("O365ParentVsChildProfiles", "CHILD_PROFILE_ID"), profileId, QueryConstants.EQUAL));
        // This subquery returns the parents of the given profile. It is used below to pull in the
        // sibling rows that belong to those parents.
        DerivedColumn parentProfileList = new DerivedColumn("PARENT_PROFILE_LIST", parentProfiles);


        // The rows matched are those where the profile is a child, those where it is a parent, and
        // all rows under any of its parents. The result maps each parent to its set of children,
        // and the set drops duplicate child ids.
        Criteria c = new Criteria(Column.getColumn("O365ParentVsChildProfiles", "CHILD_PROFILE_ID"), profileId, QueryConstants.EQUAL);
        c = DBUtil.orCriteria(c, new Criteria(Column.getColumn("O365ParentVsChildProfiles", "PARENT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
        c = DBUtil.orCriteria(c, new Criteria(Column.getColumn("O365ParentVsChildProfiles", "PARENT_PROFILE_ID"), parentProfileList, QueryConstants.IN));

        DataObject obj = CommonUtil.getPersistenceLite().get("O365ParentVsChildProfiles", c);
        Iterator<Row> rows = obj.getRows("O365ParentVsChildProfiles");
        while (rows.hasNext()) {
            Row row = rows.next();
            Long parentProfileId = (Long) row.get("PARENT_PROFILE_ID");
            Long childProfileId = (Long) row.get("CHILD_PROFILE_ID");
            if (!parentChildMap.containsKey(parentProfileId)) {
                parentChildMap.put(parentProfileId, new HashSet<>());
            }
            HashSet<Long> childProfiles = parentChildMap.get(parentProfileId);
            childProfiles.add(childProfileId);
            parentChildMap.put(parentProfileId, childProfiles);
        }

        return parentChildMap;
    }

    /**
     * This fills NEXT_START_TIME, START_TIME and LAST_RUN_TIME in auditProps for the account and
     * profile already set in it. Failures are logged and leave auditProps unchanged.
     */
    public static void getExecutionStartTime(JSONObject auditProps) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
            Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "SUCCESS", QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), null, QueryConstants.NOT_EQUAL));

            selectQuery.setCriteria(c);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setRange(new Range(0, 1));
            // Sorting descending with a range of one row picks the latest successful next start
            // time.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), false));

            DataObject auditGenDetail = CommonUtil.getPersistenceLite().get(selectQuery);
            Row genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
            if(genRow != null) {
                if(genRow.get("NEXT_START_TIME") != null) {
                    // The date is formatted in UTC and wrapped as a PowerShell [DateTime] cast
                    // string. The 'Z' is a literal character, not a zone pattern.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a 'Z'");
                    sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
                    java.sql.Date startDate = new java.sql.Date((Long) genRow.get("NEXT_START_TIME"));
                    auditProps.put("NEXT_START_TIME", genRow.get("NEXT_START_TIME"));
                    auditProps.put("START_TIME", " ([DateTime]'" + sdf.format(startDate) + "')");
                    auditProps.put("LAST_RUN_TIME", ((Timestamp)genRow.get("START_TIME")).getTime());

                }
            } else {
                // no successful run with a next start time; fall back to the earliest non-successful run
                selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileGenerationDetails"));
                c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "SUCCESS", QueryConstants.NOT_EQUAL));
                selectQuery.setCriteria(c);
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setRange(new Range(0, 1));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "START_TIME"), true));

                auditGenDetail = CommonUtil.getPersistenceLite().get(selectQuery);
                genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
                if(genRow != null) {
                    if(genRow.get("START_TIME") != null) {
                        Long startTime = ((Timestamp)genRow.get("START_TIME")).getTime();
                        // The unsuccessful run's start is used as the next start only if it began
                        // at least one day (86,400,000 ms) ago. LAST_RUN_TIME is set either way.
                        if(startTime <= System.currentTimeMillis() - 86400000L) {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a 'Z'");
                            sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
                            java.sql.Date startDate = new java.sql.Date(startTime);
                            auditProps.put("NEXT_START_TIME", startTime);
                            auditProps.put("START_TIME", " ([DateTime]'" + sdf.format(startDate) + "')");
                        }
                        auditProps.put("LAST_RUN_TIME", startTime);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * This inserts a row with status "Started" and the current time. It returns the generated
     * AUDIT_GENERATION_ID, or null if the insert throws.
     */
    public static Long addProfileExecutionDetails(JSONObject auditProps) {
        Long id = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("O365ProfileGenerationDetails");
            r.set("START_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
            r.set("AUDIT_STATUS", "Started");
            r.set("O365_ACCOUNT_ID", auditProps.get("O365_ACCOUNT_ID"));
            r.set("PROFILE_ID", auditProps.get("PROFILE_ID"));
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            // The id is read back from the row after add, because the persistence layer fills the
            // generated key on insert.
            id = (Long) r.get("AUDIT_GENERATION_ID");
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return id;
    }

    /**
     * This returns the newest report generation row that has a status, as JSON. It returns null
     * when there is none or the query fails.
     */
    public static JSONObject getLastExecutedProfileGenerationDetails(Long reportProfileId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileGenerationDetails"));
            Criteria c = new Criteria(Column.getColumn("O365ReportProfileGenerationDetails", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL);
            // Rows with a null status are skipped, so a run whose status has not yet been set is
            // not returned.
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileGenerationDetails", "STATUS"), null, QueryConstants.NOT_EQUAL));
            selectQuery.setCriteria(c);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfileGenerationDetails", "START_TIME"), false));
            selectQuery.setRange(new Range(0,1));
            DataObject obj =CommonUtil.getPersistenceLite().get(selectQuery);
            if(obj.isEmpty()) {
                return null;
            }

            Row lastProfileGenerationRow = obj.getFirstRow("O365ReportProfileGenerationDetails");
            return DBUtil.rowToJson(lastProfileGenerationRow);
        } catch (Exception e) {
            logger.log(Level.INFO,"updateProfileGenerationStatus",e);
            return null;
        }
    }

    /**
     * This returns the profile's table row flagged as the base table. It returns null when there
     * is none or the lookup fails.
     */
    public static Row getBaseTableRow(Long profileId) {
        Row baseTableRow = null;
        try {
            Criteria c = new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsTables", "IS_BASE_TABLE"), Boolean.valueOf(true), QueryConstants.EQUAL));
            DataObject tableObj = CommonUtil.getPersistenceLite().get("O365ProfileVsTables", c);
            baseTableRow = tableObj.getRow("O365ProfileVsTables");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while getting basetable for profile id -> "+profileId,e);
        }
        return baseTableRow;
    }

}
