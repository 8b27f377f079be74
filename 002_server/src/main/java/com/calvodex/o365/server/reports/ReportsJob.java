package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.google.common.collect.ArrayListMultimap;

import java.util.List;

/**
 * The job of one report generation. Reports it depends on run as its dependent jobs, by level:
 * level 0 runs with it, levels 1 and 2 wait paused and are started, level by level, as the level
 * before completes.
 */
public class ReportsJob extends Job {

    private final Long reportId;
    private final String reportName;
    private final boolean isUserGenerated;
    private Long genId;
    private ReportHandler.GenerationType generationType;
    private Long graphId;
    private Long modelType;
    private boolean fullSync = false;
    /**
     * Set only on the first switch to running. Later pauses and restarts keep the first time.
     */
    private Long collectionStartTime = null;
    private ArrayListMultimap<Integer, Job> dependentJobs = ArrayListMultimap.create();

    public ReportsJob(String displayName, Long reportId, Long userId, Long accountId, boolean isUserGenerated, Long genId, String reportName) {
        super(displayName, userId, accountId);
        this.reportId = reportId;
        this.isUserGenerated = isUserGenerated;
        this.genId = genId;
        this.reportName = reportName;
    }

    public Long getReportId() {
        return reportId;
    }

    public String getReportDisplayName() {
        return getName();
    }

    public Long getGenId() {
        return genId;
    }

    public void setGenId(Long genId) {
        this.genId = genId;
    }

    public void setGenerationType(ReportHandler.GenerationType generationType) {
        this.generationType = generationType;
    }

    public void setGraph(Long graphId, Long modelType) {
        this.graphId = graphId;
        this.modelType = modelType;
    }

    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    /** When the collection first started running, or null while it has not. */
    public Long getCollectionStartTime() {
        return collectionStartTime;
    }

    /**
     * Synchronized so that the null check and the stamp happen together. Two threads starting the
     * job at once still record a single start time.
     */
    @Override
    public synchronized void setRunning(boolean running) {
        if (running && collectionStartTime == null) {
            collectionStartTime = System.currentTimeMillis();
        }
        super.setRunning(running);
    }

    /**
     * Notifiers go on the jobs of levels 0 and 1 only. Completing a level-2 job starts nothing. A
     * level with no jobs registers no notifier, so the level after it is never started from here.
     */
    public void setDependentJobs(ArrayListMultimap<Integer, Job> dependentJobs) {
        this.dependentJobs = dependentJobs;
        // each paused level is started when every job of the level before it has completed
        for (int level = 0; level < 2; level++) {
            final List<Job> next = dependentJobs.get(level + 1);
            // Guava's get returns a live view. Jobs added to this level later are included in the
            // all-completed check.
            final List<Job> current = dependentJobs.get(level);
            for (Job job : current) {
                job.addJobNotifier(completed -> {
                    // Every completed job runs this check. Only the last job of the level to
                    // complete finds all of them done.
                    if (current.stream().allMatch(Job::isCompleted)) {
                        next.forEach(paused -> paused.setRunning(true));
                    }
                });
            }
        }
    }

    public List<Job> getPreLevel() {
        return dependentJobs.get(0);
    }

    public List<Job> getCurrentLevel() {
        return dependentJobs.get(1);
    }

    public List<Job> getPostLevel() {
        return dependentJobs.get(2);
    }
}
