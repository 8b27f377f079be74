package com.calvodex.o365.server.restapi;

import com.calvodex.o365.server.reports.ReportsJob;

import org.json.JSONObject;

/**
 * A report listener that collects through the REST API: the RestAPIQueue sets it up with the
 * report's request and starts it once a slot of its queue is free.
 */
public interface RestAPILifeCycleListener {

    void setGenerationId(Long generationId);

    void setAccountId(Long accountId);

    void setLoginId(Long loginId);

    void setReportJob(ReportsJob reportJob);

    void init(JSONObject reportDetails);

    /**
     * Receives the report's properties; init receives its details separately.
     */
    void executeTask(JSONObject reportProps);
}
