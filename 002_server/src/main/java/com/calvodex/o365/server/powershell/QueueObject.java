package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

import java.util.ArrayList;
import java.util.List;

/**
 * A report, profile or management task waiting in the NativeExecutionQueue for its PowerShell
 * sessions. The queue starts it (onSessionPrepared) once the sessions are acquired and fewer than
 * its module's limit of the same kind are running, or calls onFailed when no session can be had.
 */
public abstract class QueueObject {

    protected final String module;
    protected final boolean isAllowedToCreate;
    protected final O365Credential credential;
    protected final int priority;
    public final SessionType[] requiredSessions;
    /** -1 waiting, 0 running, 2 failed. */
    public volatile int runningStatus = -1;
    public SessionInfo sessionInfo;
    public List<SessionInfo> sessionInfos = new ArrayList<>();
    public Thread executingThread;
    protected Object job;
    /**
     * A nanoTime stamp is only good for measuring elapsed time within this JVM, not as a
     * wall-clock time.
     */
    final long queuedAt = System.nanoTime();

    protected QueueObject(String module, boolean isAllowedToCreate, O365Credential credential, int priority, SessionType[] requiredSessions) {
        this.module = module;
        this.isAllowedToCreate = isAllowedToCreate;
        this.credential = credential;
        this.priority = priority;
        // A null array becomes an empty one, so toString and callers that iterate need no null
        // check.
        this.requiredSessions = requiredSessions == null ? new SessionType[0] : requiredSessions;
    }

    public void setJob(Object job) {
        this.job = job;
    }

    /** True while the object must stay queued whatever sessions are free. */
    public boolean holdReportGeneration() {
        // By default an object is never held back.
        return false;
    }

    /**
     * How many objects of the same kind are running, to compare with the module's session limit;
     * by default those of the same module that the queue started and that have not completed.
     */
    public int getRunningCount() {
        // Subclasses override this to count another kind of object against the limit.
        return NativeExecutionQueue.getInstance().getRunningCount(module);
    }

    public abstract void onSessionPrepared() throws Exception;

    public abstract void onFailed(Exception e);

    public abstract int getType();

    public abstract Boolean getCompleted();

    @Override
    public String toString() {
        return "module=" + module + ", priority=" + priority + ", status=" + runningStatus + ", sessions=" + java.util.Arrays.toString(requiredSessions);
    }
}
