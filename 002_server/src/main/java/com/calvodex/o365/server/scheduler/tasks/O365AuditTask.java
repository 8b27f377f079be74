/*
 * Finds the account through the schedule's audit configuration and collects the ids of its enabled
 * audit and alert profiles. For each profile it resolves the source profile that will actually
 * collect. A source is queued at most once per run, and only when
 * AbstractListener.addAccountProfileQueue accepts the account and profile pair. All profiles of
 * one run carry the same AUDIT_SCHEDULE_START_TIME.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.scheduler.Task;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The task of a tenant's audit schedule (TASK_NAME "O365AuditTask"): queues the collection of the
 * profiles behind the enabled audit and alert profiles of the account whose O365AuditConfiguration
 * holds the schedule. Each runs from the source that processGenerationSource picks (a parent
 * collects for its children once), over REST or, for PowerShell sources, in a native session.
 */
public class O365AuditTask implements Task {

    public void executeTask(Long scheduleId) throws Exception {
        DataObject config = DataAccess.get("O365AuditConfiguration", new Criteria(Column.getColumn("O365AuditConfiguration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        // A schedule with no configuration fails the task run instead of doing nothing.
        if (config.isEmpty()) {
            throw new Exception("No audit configuration holds schedule " + scheduleId);
        }
        Long accountId = (Long) config.getFirstValue("O365AuditConfiguration", "O365_ACCOUNT_ID");
        DataObject reportProfiles = DataAccess.get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), new Long[]{ProfileConstants.AUDIT_PROFILE, ProfileConstants.ALERT_PROFILE}, QueryConstants.IN)));
        // The LinkedHashSet drops duplicate ids and keeps the order of the rows.
        Set<Long> profileIds = new LinkedHashSet<>();
        for (Iterator it = reportProfiles.getRows("O365ReportProfiles"); it.hasNext(); ) {
            profileIds.add((Long) ((Row) it.next()).get("PROFILE_ID"));
        }
        long scheduleStartTime = System.currentTimeMillis();
        Set<Long> queued = new LinkedHashSet<>();
        for (Long profileId : profileIds) {
            JSONObject auditProps = new JSONObject().put("O365_ACCOUNT_ID", accountId).put("PROFILE_ID", profileId).put("AUDIT_SCHEDULE_START_TIME", scheduleStartTime);
            ProfileHandler.processGenerationSource(auditProps);
            // The id is read back from auditProps after processGenerationSource, so it is the
            // chosen source, which need not be profileId.
            Long sourceProfileId = auditProps.getLong("PROFILE_ID");
            // The local set is checked first, so addAccountProfileQueue is called only once for
            // each source in this run. A false from it also skips the source.
            if (!queued.add(sourceProfileId) || !AbstractListener.addAccountProfileQueue(accountId, sourceProfileId)) {
                continue;
            }
            ProfileHandler.getProfileClassification(sourceProfileId, auditProps);
            // Falls back from DISPLAY_NAME to PROFILE_NAME, and to an empty string when neither is
            // set.
            auditProps.put("PROFILE_DISPLAY_NAME", auditProps.optString("DISPLAY_NAME", auditProps.optString("PROFILE_NAME")));
            if (auditProps.getInt("PROFILE_SOURCE_TYPE") == AuditLogSourceType.AUDIT_POWERSHELL_SOURCE.getId()) {
                // putOpt leaves O365_CREDENTIAL out when getCredential returns null.
                auditProps.putOpt("O365_CREDENTIAL", Office365Handler.getCredential(accountId));
                ProfileHandler.addProfileToQueue(auditProps);
            } else {
                ProfileHandler.addRestAPIProfileToQueue(auditProps);
            }
        }
    }
}
