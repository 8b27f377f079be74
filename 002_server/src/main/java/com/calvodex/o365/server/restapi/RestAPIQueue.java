package com.calvodex.o365.server.restapi;

import com.calvodex.o365.server.reports.ReportsJob;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the REST API report listeners, each kind in its own queue with a fixed number of listeners
 * collecting at once; the others wait in order.
 */
public class RestAPIQueue {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public enum RestAPIQueueType {
        /**
         * Each pool's size is how many listeners of that queue collect at once; later listeners
         * wait in the pool's queue in the order they were added.
         */
        REST_API_QUEUE(5), EXCHANGE_OBJECTS_REST_API_QUEUE(2), ADVANCED_REST_API_QUEUE(2);

        private final ExecutorService pool;

        RestAPIQueueType(int concurrent) {
            pool = Executors.newFixedThreadPool(concurrent, r -> {
                Thread t = new Thread(r, name());
                // Daemon threads, so idle or waiting pools never keep the JVM from exiting.
                t.setDaemon(true);
                return t;
            });
        }
    }

    /**
     * Queues the listener; when its turn comes it is set up with the request (GENERATION_ID,
     * O365_ACCOUNT_ID, USER_ID, JOB), started, and holds the slot until its thread ends.
     */
    public static void addToQueue(RestAPILifeCycleListener listener, JSONObject request, RestAPIQueueType queueType) {
        queueType.pool.execute(() -> {
            try {
                ReportsJob job = (ReportsJob) request.opt("JOB");
                // A job stopped while its listener was waiting is dropped here; the listener is
                // neither set up nor started.
                if (job != null && job.isStopped()) {
                    return;
                }
                listener.setGenerationId(request.optLong("GENERATION_ID"));
                listener.setAccountId(request.optLong("O365_ACCOUNT_ID"));
                listener.setLoginId(request.optLong("USER_ID"));
                listener.setReportJob(job);
                listener.init(request);
                listener.executeTask(request);
                if (job != null) {
                    job.setRunning(true);
                }
                // Joining keeps this pool thread, and so the queue slot, busy until the listener's
                // own thread ends; otherwise the next listener would start at once.
                if (listener instanceof Thread) {
                    ((Thread) listener).join();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the pool thread still sees the interrupt.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "RestAPIQueue -> " + queueType + " : ", e);
            }
        });
    }
}
