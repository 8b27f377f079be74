package com.calvodex.o365.server.jobs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the jobs of this run by id, and their state in the O365Jobs table: a job is written when
 * it completes, the live ones when the server stops, and jobs that a stopped server left running
 * are marked failed when it starts again.
 */
public class JobManager {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static final JobManager INSTANCE = new JobManager();
    /** Completed jobs stay listed this long, so a finished report can still be looked up. */
    private static final long KEEP_COMPLETED_MS = 60 * 60 * 1000L;

    private final ConcurrentSkipListMap<Long, Job> jobs = new ConcurrentSkipListMap<>();
    /**
     * Ids start at the clock in milliseconds, so a restart begins above the ids of an earlier run
     * that issued fewer ids than milliseconds passed between the two starts.
     */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    public static JobManager getInstance() {
        return INSTANCE;
    }

    /**
     * This is the manager's own map, not a copy: whatever a caller puts or removes changes the
     * live jobs.
     */
    public static ConcurrentSkipListMap<Long, Job> getAllLiveJobs() {
        return INSTANCE.jobs;
    }

    Long addJob(Job job) {
        long now = System.currentTimeMillis();
        // Pruning happens only when a job is added. Only completed jobs older than an hour go, and
        // running jobs stay however old; a job that ended at 10:00 leaves at the first add after
        // 11:00.
        jobs.values().removeIf(j -> j.isCompleted() && j.getEndTime() < now - KEEP_COMPLETED_MS);
        Long id = ids.incrementAndGet();
        jobs.put(id, job);
        return id;
    }

    public Job getJob(Long jobId) {
        // ConcurrentSkipListMap rejects null keys, so null is answered here instead.
        return jobId == null ? null : jobs.get(jobId);
    }

    /** The account was removed: its jobs are stopped and forgotten. */
    public void removeJobAccount(Long accountId) {
        removeJobs("O365_ACCOUNT_ID", accountId, j -> accountId.equals(j.getAccountId()));
    }

    /** The user was removed: their jobs are stopped and forgotten. */
    public void removeUserJobs(Long userId) {
        removeJobs("USER_ID", userId, j -> userId.equals(j.getUserId()));
    }

    private void removeJobs(String column, Long value, java.util.function.Predicate<Job> match) {
        // This iterator never throws ConcurrentModificationException, but a job added during the
        // loop may be missed.
        Iterator<Map.Entry<Long, Job>> it = jobs.entrySet().iterator();
        while (it.hasNext()) {
            Job job = it.next().getValue();
            if (match.test(job)) {
                // The job is stopped before it is dropped, so no running job is left without an
                // entry.
                job.stopJob();
                it.remove();
            }
        }
        try {
            // The delete runs even when no live job matched, which also clears rows of earlier
            // runs. A failure is only logged, and the removal from memory stands.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365Jobs", column), value, QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to delete the jobs of " + column + " " + value, e);
        }
    }

    void updateJobInDB(Job job) {
        try {
            DataObject dO = CommonUtil.getPersistence().get("O365Jobs", new Criteria(Column.getColumn("O365Jobs", "JOB_ID"), job.getJobId(), QueryConstants.EQUAL));
            // An existing row is reused, so each job id keeps a single row however often it is
            // written.
            Row row = dO.isEmpty() ? new Row("O365Jobs") : dO.getFirstRow("O365Jobs");
            row.set("JOB_ID", job.getJobId());
            row.set("JOB_TYPE", job.getType());
            row.set("NAME", job.getName());
            row.set("USER_ID", job.getUserId());
            row.set("O365_ACCOUNT_ID", job.getAccountId());
            row.set("STATUS", job.getStatus().name());
            row.set("TOTAL", job.getTotal());
            row.set("SUCCESS_COUNT", job.getSuccessCount());
            row.set("ERROR_COUNT", job.getErrors());
            // The errors are stored one per line; a job with none stores an empty string.
            row.set("ERRORS", String.join("\n", job.readErrors()));
            row.set("START_TIME", job.getStartTime());
            row.set("END_TIME", job.getEndTime());
            if (dO.isEmpty()) {
                dO.addRow(row);
            } else {
                dO.updateRow(row);
            }
            CommonUtil.getPersistence().update(dO);
        } catch (Exception e) {
            // A failure is logged, not thrown, so updateAllLiveJobsToDB goes on to the next job.
            LOGGER.log(Level.INFO, "Unable to write job " + job.getJobId(), e);
        }
    }

    /** Writes the state of every job of this run, e.g. when the server stops. */
    public void updateAllLiveJobsToDB() {
        for (Job job : jobs.values()) {
            updateJobInDB(job);
        }
    }

    /** Jobs that the last run left waiting, running or paused can no longer finish: they are marked failed. */
    public void updateAllFailedJobsInDB() {
        try {
            UpdateQuery update = new UpdateQueryImpl("O365Jobs");
            // Every row in these statuses is changed, including any this run has already written;
            // rows in other statuses are untouched.
            update.setCriteria(new Criteria(Column.getColumn("O365Jobs", "STATUS"), new String[]{"WAITING", "RUNNING", "PAUSED"}, QueryConstants.IN));
            update.setUpdateColumn("STATUS", Job.Status.FAILED.name());
            // Here ERRORS holds a resource key rather than error lines.
            update.setUpdateColumn("ERRORS", "o365.job.server_stopped");
            update.setUpdateColumn("END_TIME", System.currentTimeMillis());
            CommonUtil.getPersistence().update(update);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to mark the jobs of the last run as failed", e);
        }
    }
}
