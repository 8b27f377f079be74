/*
 * A single dispatcher thread, started by the lazily built singleton, walks a sorted snapshot of
 * the waiting list and tries to start each object. addToQueue wakes it; otherwise it retries every
 * second while anything waits. An object leaves the waiting list once its sessions are acquired or
 * acquiring throws. It is then tracked in running so that module limits count it.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues the tasks that need PowerShell sessions. One dispatcher thread takes the waiting objects
 * by priority (lower first) and age, acquires their sessions through PSNativeHandler and starts
 * them on a pool thread; an object whose module already runs its limit, whose sessions are busy
 * or that holds itself back stays queued.
 */
public class NativeExecutionQueue implements Runnable {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static NativeExecutionQueue instance;

    /**
     * Guarded by its own monitor, which addToQueue also notifies to wake the dispatcher.
     */
    private final List<QueueObject> waiting = new ArrayList<>();
    /**
     * A copy-on-write list, so the dispatcher and getRunningCount callers can add, prune and scan
     * it without a lock.
     */
    private final List<QueueObject> running = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Runs onSessionPrepared and onFailed off the dispatcher thread, so a long task never blocks
     * dispatching.
     */
    private final ExecutorService starter = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "NativeExecutionQueue-task");
        t.setDaemon(true);
        return t;
    });

    private NativeExecutionQueue() {
        Thread dispatcher = new Thread(this, "NativeExecutionQueue");
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    public static synchronized NativeExecutionQueue getInstance() {
        if (instance == null) {
            instance = new NativeExecutionQueue();
        }
        return instance;
    }

    public void addToQueue(QueueObject object) {
        synchronized (waiting) {
            waiting.add(object);
            waiting.notifyAll();
        }
    }

    /** True when the object was still waiting and is now out of the queue. */
    public boolean removeFromQueue(QueueObject object) {
        synchronized (waiting) {
            return waiting.remove(object);
        }
    }

    /** The objects of the module that were started and have not completed, failed or ended their thread. */
    int getRunningCount(String module) {
        // Pruning at each count is the only place started objects leave the list.
        running.removeIf(o -> Boolean.TRUE.equals(o.getCompleted()) || o.runningStatus == 2 || (o.executingThread != null && o.executingThread.getState() == Thread.State.TERMINATED));
        return (int) running.stream().filter(o -> o.module.equals(module)).count();
    }

    public static String getQueueInfo() {
        NativeExecutionQueue queue = getInstance();
        synchronized (queue.waiting) {
            return "waiting=" + queue.waiting.size() + " " + queue.waiting + ", started=" + queue.running;
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                List<QueueObject> candidates;
                synchronized (waiting) {
                    // Blocks until addToQueue notifies; if woken with the list still empty, the
                    // loop simply comes round again.
                    if (waiting.isEmpty()) {
                        waiting.wait();
                    }
                    candidates = new ArrayList<>(waiting);
                }
                // Lower priority numbers go first, with equal priorities oldest first by queuedAt.
                // For example, priorities 2 and 1, queued in that order, start 1 first.
                candidates.sort(Comparator.comparingInt((QueueObject o) -> o.priority).thenComparingLong(o -> o.queuedAt));
                for (QueueObject object : candidates) {
                    dispatch(object);
                }
                synchronized (waiting) {
                    if (!waiting.isEmpty()) {
                        // Objects left waiting are retried after at most a second, or sooner when
                        // a new one is added.
                        waiting.wait(1000);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "NativeExecutionQueue dispatcher", t);
            }
        }
    }

    private void dispatch(QueueObject object) {
        synchronized (waiting) {
            // The snapshot may be stale, so an object removed meanwhile is skipped.
            if (!waiting.contains(object)) {
                return;
            }
        }
        if (object.holdReportGeneration()) {
            return;
        }
        int limit = PSNativeHandler.getSessionLimit(object.module);
        // A limit of -1 means no limit for the module.
        if (limit != -1 && object.getRunningCount() >= limit) {
            return;
        }
        List<SessionInfo> acquired = new ArrayList<>();
        try {
            SessionType[] types = object.requiredSessions;
            // A type listed more than once is acquired with one call per entry, so each gets its
            // own session. For example, {EXCHANGE, EXCHANGE, MSOL} makes three calls, while
            // {EXCHANGE, MSOL} makes one.
            boolean repeated = types.length > 1 && Arrays.stream(types).distinct().count() < types.length;
            SessionType[][] groups = repeated ? Arrays.stream(types).map(t -> new SessionType[]{t}).toArray(SessionType[][]::new) : new SessionType[][]{types};
            for (SessionType[] group : groups) {
                SessionInfo info = PSNativeHandler.acquireSessions(object.credential, object.isAllowedToCreate, group);
                if (info == null) {
                    // Partial success is undone, and the object stays queued for the next round.
                    acquired.forEach(SessionInfo::releaseSession);
                    return;
                }
                acquired.add(info);
            }
        } catch (Throwable t) {
            acquired.forEach(SessionInfo::releaseSession);
            // onFailed runs only if this call removed the object, so a task taken out meanwhile is
            // not reported as failed.
            if (removeFromQueue(object)) {
                Exception e = t instanceof Exception ? (Exception) t : new IllegalStateException(t.getMessage(), t);
                starter.execute(() -> object.onFailed(e));
            }
            return;
        }
        // If someone else removed the object while its sessions were being acquired, the sessions
        // are handed back and it is not started.
        if (!removeFromQueue(object)) {
            acquired.forEach(SessionInfo::releaseSession);
            return;
        }
        object.sessionInfos = acquired;
        object.sessionInfo = acquired.isEmpty() ? null : acquired.get(0);
        // Added before the task starts, so the module limit counts it at once.
        running.add(object);
        starter.execute(() -> {
            try {
                object.onSessionPrepared();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "NativeExecutionQueue -> onSessionPrepared", e);
                object.onFailed(e);
            }
        });
    }
}
