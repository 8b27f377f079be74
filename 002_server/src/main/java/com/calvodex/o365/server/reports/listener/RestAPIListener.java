/*
 * Runs one REST API report collection and receives the pages the collector returns. run builds the
 * report's request for the account, sets its bearer token and hands it to MSRestAPIDataCollector,
 * which calls back processResponse. Each object is merged onto its parents' result and checked
 * against the request's rule. It is then either stored or used to fill and start the child
 * request, so collection recurses one level per child request. Failures become a
 * NATIVE_ERROR_MESSAGE, and the finally block closes out the report in every case.
 */
package com.calvodex.o365.server.reports.listener;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.rules.Rule;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects a report through the REST API: the report's request chain is built from its rows,
 * every page goes through MSRestAPIDataCollector, a child request runs once per parent object,
 * and each object that passes its rule is stored by the AbstractListener.
 */
public class RestAPIListener extends AbstractListener {

    @Override
    public void run() {
        JSONObject error = null;
        try {
            RestAPIRequest request = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);
            // Only the top request gets its token here; each child request sets its own before it
            // is called.
            request.setHeader("BEARER_TOKEN", request.getToken());
            processRequest(request);
        } catch (RestAPIException e) {
            reportLogger.log(Level.INFO, "RestAPIListener -> report " + reportId, e);
            // A plain RestAPIException is wrapped so its custom message can be read the same way.
            MSRestAPIException ex = e instanceof MSRestAPIException ? (MSRestAPIException) e : new MSRestAPIException(e);
            error = new JSONObject().put("NATIVE_ERROR_MESSAGE", ex.getCustomMessage());
        } catch (Exception e) {
            reportLogger.log(Level.INFO, "RestAPIListener -> report " + reportId, e);
            // Falls back to toString for exceptions with no message, such as a bare
            // NullPointerException.
            error = new JSONObject().put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on both success and failure; on success error is still null when it is passed
            // to setErrorMessage.
            completeReport();
            setErrorMessage(generationId, error);
            updateMETrack(reportId, reportJob);
            removeRunningReport();
        }
    }

    void processRequest(RestAPIRequest request) throws Exception {
        MSRestAPIDataCollector.collectData(request, this, null);
    }

    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
        boolean processed = false;
        for (int i = 0; i < values.length(); i++) {
            // Placing the call before || makes every value be processed; with processed first,
            // evaluation would short-circuit and skip the rest once one value was taken.
            processed = processResponse(request, previousResult, values.optJSONObject(i)) || processed;
        }
        // For an OPTIONAL_SIBLING request, a page where no value was taken, including an empty
        // page, still stores the parent result alone.
        if (!processed && ReportHandler.RelationShipType.getRelationShipType(request.getRelationShipType()) == ReportHandler.RelationShipType.OPTIONAL_SIBLING) {
            updateData(previousResult);
        }
    }

    /** Stores the object merged onto its parents, or runs the child request for it. */
    @Override
    public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject r) throws Exception {
        // Top-level values are used as they are; deeper ones are merged onto the parent result.
        JSONObject currentResult = previousResult == null ? r : JSONUtil.appendJSON(previousResult, r);
        Rule rule = request.getRule();
        RestAPIRequest childRequest = request.getChildRequest();
        if (currentResult == null || isStopped()) {
            return false;
        }
        if (rule == null || rule.validate(currentResult)) {
            if (childRequest == null) {
                updateData(currentResult);
            } else {
                RestAPIRequest leadingRequest = childRequest.clone();
                if (leadingRequest.getJsonTransformer() != null) {
                    // Runs before updatePathValues and updateQueryMap, so both read the
                    // transformed result.
                    leadingRequest.getJsonTransformer().transformInOld(currentResult);
                }
                leadingRequest.setHeader("BEARER_TOKEN", leadingRequest.getToken());
                leadingRequest.updatePathValues(currentResult);
                leadingRequest.updateQueryMap(currentResult);
                // Recursion: the collector calls back processResponse with currentResult as the
                // parent of the child's values.
                MSRestAPIDataCollector.collectData(leadingRequest, this, currentResult);
            }
            // True once the rule passes, whether the object was stored or passed on to the child
            // request.
            return true;
        }
        // For an OPTIONAL_CHILD request, a parent that fails its rule is still stored, without
        // running the child request.
        if (childRequest != null && ReportHandler.RelationShipType.getRelationShipType(request.getRelationShipType()) == ReportHandler.RelationShipType.OPTIONAL_CHILD) {
            updateData(currentResult);
            return true;
        }
        return false;
    }
}
