/*
 * Forwards each finished job to the schedule executor, tagged with the report id given at
 * construction; the job's kind and its error flag choose between onExportCompleted, onReportFailed
 * and onReportSuccess.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.jobs.Job;

/**
 * Reports a schedule item's generation or export job back to the schedule run when it completes.
 */
public class ScheduleNotifier implements Job.JobNotifier {

    private final ScheduleExecutorImpl executor;
    private final Long reportId;

    public ScheduleNotifier(ScheduleExecutorImpl executor, Job job, Long reportId) {
        this.executor = executor;
        this.reportId = reportId;
    }

    @Override
    public void onJobCompleted(Job job) {
        // Export jobs are tested first, so an export that has an error still goes to
        // onExportCompleted.
        if (job instanceof ExportJob) {
            executor.onExportCompleted((ExportJob) job, reportId);
        } else if (job.isHasError()) {
            executor.onReportFailed(job, reportId);
        } else {
            executor.onReportSuccess(job, reportId);
        }
    }
}
