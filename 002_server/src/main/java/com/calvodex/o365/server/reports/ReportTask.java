package com.calvodex.o365.server.reports;

import org.json.JSONObject;

/**
 * A report's collector, created by name from O365Reports.CLASS_NAME and run for one account and
 * generation.
 */
public interface ReportTask {

    void setGenerationId(Long generationId);

    Long getGenerationId();

    void setAccountId(Long accountId);

    Long getAccountId();

    void setLoginId(Long userId);

    Long getLoginId();

    Long getReportId();

    void setReportJob(ReportsJob reportJob);

    void init(JSONObject reportDetails);

    void executeTask(JSONObject request);

    /** Asks the collection to stop. */
    void stopReport();

    void setErrorMessage(Long generationId, JSONObject error);

    /**
     * The collection's progress, given as one of java.lang.Thread's states.
     */
    Thread.State getReportStatus();
}
