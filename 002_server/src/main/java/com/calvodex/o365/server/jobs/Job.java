/*
 * Tracks one unit of background work: its counters, error messages, status and completion
 * listeners. The constructor registers the job with JobManager, which hands back the job id. The
 * work moves the job between WAITING, RUNNING and PAUSED, can check isStopped, and ends with
 * completeJob. completeJob fixes the end time, picks COMPLETED or FAILED from hasError, saves the
 * job through JobManager.updateJobInDB and then tells each notifier. The counters are read and
 * changed under the job's lock, and the status fields are volatile so that other threads see their
 * changes.
 */
package com.calvodex.o365.server.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One piece of background work shown to the user (a report generation, a profile's collection, a
 * management task...): its counts, errors and state from waiting to completed. Every job is
 * registered with the JobManager when it is created and written to the O365Jobs table when it
 * completes.
 */
public abstract class Job {

    protected static final Logger LOGGER = Logger.getLogger("O365Logger");

    /** Told once when the job completes. */
    public interface JobNotifier {
        void onJobCompleted(Job job);
    }

    public enum Status { WAITING, RUNNING, PAUSED, COMPLETED, FAILED }

    private final Long jobId;
    private final String name;
    private final Long userId;
    private Long accountId;
    private volatile Status status = Status.WAITING;
    private volatile boolean stopped = false;
    private volatile boolean hasError = false;
    private volatile boolean hidden = false;
    private long total;
    private long count;
    private long successCount;
    private long errorCount;
    private long waitingCount;
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final List<JobNotifier> notifiers = new CopyOnWriteArrayList<>();
    private final long startTime = System.currentTimeMillis();
    private volatile long endTime = -1;

    protected Job(String name, Long userId, Long accountId) {
        this.name = name;
        this.userId = userId;
        this.accountId = accountId;
        // The id comes from JobManager.addJob, so a job is registered with the manager as soon as
        // it is constructed.
        this.jobId = JobManager.getInstance().addJob(this);
    }

    /** The job's kind as stored in O365Jobs.JOB_TYPE. */
    public String getType() {
        // The runtime subclass's simple name is used, so renaming a subclass changes the JOB_TYPE
        // that gets stored.
        return getClass().getSimpleName();
    }

    public Long getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isWaiting() {
        return status == Status.WAITING;
    }

    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    public boolean isCompleted() {
        // FAILED also counts as completed; setRunning, pause and completeJob use this check, so a
        // finished job never goes back to an earlier status.
        return status == Status.COMPLETED || status == Status.FAILED;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isHasError() {
        return hasError;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void hideJob() {
        hidden = true;
    }

    public synchronized void setRunning(boolean running) {
        if (!isCompleted()) {
            status = running ? Status.RUNNING : Status.WAITING;
        }
    }

    public synchronized void pause() {
        if (!isCompleted()) {
            status = Status.PAUSED;
        }
    }

    /** Asks the work to stop; it completes the job itself when it has stopped. */
    public void stopJob() {
        stopped = true;
    }

    public synchronized void setTotal(long total) {
        this.total = total;
    }

    public synchronized long getTotal() {
        return total;
    }

    public synchronized void increaseCount() {
        count++;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized void increaseSuccessCount() {
        // Successes and errors also raise count. For example, 3 successes plus
        // increaseErrorCount(2) give count 5, while increaseWaitingCount leaves count unchanged.
        successCount++;
        count++;
    }

    public synchronized long getSuccessCount() {
        return successCount;
    }

    public synchronized void increaseErrorCount() {
        increaseErrorCount(1L);
    }

    public synchronized void increaseErrorCount(long errors) {
        errorCount += errors;
        count += errors;
    }

    /** The number of objects that failed. */
    public synchronized long getErrors() {
        return errorCount;
    }

    public synchronized void increaseWaitingCount() {
        waitingCount++;
    }

    /** Records an error message; with hasError the job counts as failed when it completes. */
    public void setError(String message, boolean hasError) {
        if (message != null) {
            errors.add(message);
        }
        // The flag is OR-ed in, so once a call passes true, a later call with false cannot clear
        // it.
        this.hasError |= hasError;
    }

    public List<String> readErrors() {
        return new ArrayList<>(errors);
    }

    public Long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void addJobNotifier(JobNotifier notifier) {
        // A notifier added after completion is called at once on the caller's thread instead of
        // being stored.
        if (isCompleted()) {
            notifier.onJobCompleted(this);
        } else {
            notifiers.add(notifier);
        }
    }

    public void completeJob() {
        synchronized (this) {
            // A second completeJob call returns here, so the job is saved and its notifiers are
            // told only once.
            if (isCompleted()) {
                return;
            }
            endTime = System.currentTimeMillis();
            status = hasError ? Status.FAILED : Status.COMPLETED;
        }
        // Saving and notifying happen outside the lock, so slow listeners do not hold up the
        // synchronized counters.
        JobManager.getInstance().updateJobInDB(this);
        for (JobNotifier notifier : notifiers) {
            try {
                // If one notifier throws, the exception is logged and the remaining notifiers are
                // still called.
                notifier.onJobCompleted(this);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Job notifier failed for job " + jobId, e);
            }
        }
    }

    public void completeJobWithError(String message, boolean hasError) {
        setError(message, hasError);
        completeJob();
    }

    @Override
    public String toString() {
        return getType() + "{id=" + jobId + ", name=" + name + ", account=" + accountId + ", status=" + status + ", count=" + count + "/" + total + ", errors=" + errorCount + "}";
    }
}
