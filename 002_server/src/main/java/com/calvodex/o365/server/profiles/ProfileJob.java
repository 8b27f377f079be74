package com.calvodex.o365.server.profiles;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.jobs.Job;

/**
 * The job of one audit or alert profile's collection. Collections the product starts by itself are
 * kept out of the job list unless the execution policy's SHOW_PROFILE_JOBS says to show them.
 */
public class ProfileJob extends Job {

    /**
     * Cached for all jobs; null means the policy has not been read yet or resetShowJob cleared it.
     */
    private static Boolean showJob = null;

    private final Long profileId;
    private final String profileName;
    private final boolean triggeredByReport;

    public ProfileJob(String displayName, Long profileId, Long userId, Long accountId, boolean triggeredByReport, boolean isUserGenerated, String profileName) {
        super(displayName, userId, accountId);
        this.profileId = profileId;
        this.profileName = profileName;
        this.triggeredByReport = triggeredByReport;
        // Jobs a user started are always shown; only jobs the product started consult the policy.
        if (!isUserGenerated && !isShowJob()) {
            hideJob();
        }
    }

    /**
     * Synchronized so concurrent constructors read the policy once and see the same cached value.
     */
    private static synchronized boolean isShowJob() {
        if (showJob == null) {
            // A missing key counts as false, which hides jobs the product started.
            showJob = ProductHandler.getExecutionPolicy().optBoolean("SHOW_PROFILE_JOBS", false);
        }
        return showJob;
    }

    /** Reads SHOW_PROFILE_JOBS again on the next job. */
    public static synchronized void resetShowJob() {
        showJob = null;
    }
}
