package com.calvodex.o365.server.admin;

import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work that follows configuring or refreshing a tenant: its base reports are collected again (and
 * its Graph reports when the tenant's app allows REST calls), on a thread of its own.
 */
public class PostConfiguration implements Runnable {

    private static final Logger logger = Logger.getLogger("O365Logger");
    private final JSONObject accountDetails;

    public PostConfiguration(JSONObject accountDetails) {
        this(accountDetails, true);
    }

    public PostConfiguration(Long accountId, Long userId) throws Exception {
        this(Office365Handler.getAccountDetails(accountId), true);
        logger.log(Level.INFO, "Post configuration of account {0} started by user {1}", new Object[]{accountId, userId});
    }

    /** restEnabled false leaves the Graph reports out; inBackground false runs the collection on the caller's thread. */
    public PostConfiguration(Long accountId, Long userId, boolean restEnabled, boolean inBackground) throws Exception {
        // withoutRest changes the fetched details in place; dropping AZURE_AD_APP_STATUS is what
        // leaves the Graph reports out.
        this(restEnabled ? Office365Handler.getAccountDetails(accountId) : withoutRest(Office365Handler.getAccountDetails(accountId)), inBackground);
        logger.log(Level.INFO, "Post configuration of account {0} started by user {1}", new Object[]{accountId, userId});
    }

    private PostConfiguration(JSONObject accountDetails, boolean inBackground) {
        // Must be set before the thread starts or run() is called, since run() reads it.
        this.accountDetails = accountDetails;
        if (inBackground) {
            // The thread starts before the constructor returns, and the caller does not wait for
            // the collection.
            new Thread(this, "O365PostConfiguration").start();
        } else {
            run();
        }
    }

    private static JSONObject withoutRest(JSONObject accountDetails) {
        accountDetails.remove("AZURE_AD_APP_STATUS");
        return accountDetails;
    }

    @Override
    public void run() {
        try {
            ReportHandler.syncOffice365Accounts(new JSONArray().put(accountDetails));
        } catch (Exception e) {
            logger.log(Level.INFO, "Post configuration failed for " + accountDetails.opt("O365_ACCOUNT_ID"), e);
        }
    }
}
