package com.calvodex.o365.server.archive;

import com.calvodex.o365.server.jobs.Job;

/**
 * The job of archiving data to files, or of restoring or dropping an archived file.
 */
public class ArchiveJob extends Job {

    private final boolean isArchive;

    /** name is the job's resource key; a job not shown is kept out of the job list. */
    public ArchiveJob(Long userId, Long accountId, String name, boolean isArchive, boolean showJob) {
        // Job takes the name first, then the user and the account.
        super(name, userId, accountId);
        this.isArchive = isArchive;
        if (!showJob) {
            hideJob();
        }
    }

    /** JOB_TYPE: archiving to files, or restoring or dropping a file. */
    @Override
    public String getType() {
        // "RestoreJob" covers both restoring and dropping a file.
        return isArchive ? "ArchiveJob" : "RestoreJob";
    }
}
