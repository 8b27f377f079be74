/*
 * Loads the interceptors configured for a report and applies them to its query. Executor reads the
 * report's rows once, sorts them by ascending PRIORITY and creates each handler class through its
 * public no-argument constructor. Its modifyQuery then passes the same ReportQuery to each
 * interceptor in turn, so each one sees the changes made before it.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.query.ReportQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Row-level control of a report: an interceptor configured for the report (O365ReportInterceptors)
 * narrows the report's query before it runs.
 */
public interface ReportInterceptor {

    void modifyQuery(Long accountId, Long userId, String reportType, JSONObject filterDetails, ReportQuery query) throws Exception;

    /** Runs the interceptors of a report (HANDLER_CLASS_NAME), in PRIORITY order. */
    class Executor {

        private static final Logger logger = Logger.getLogger("O365Logger");
        private final List<ReportInterceptor> interceptors = new ArrayList<>();
        /**
         * Holds the exception from loading, if any, so that every later modifyQuery call fails
         * with it.
         */
        private Exception loadFailure;

        public Executor(Long reportId, String reportType) {
            try {
                DataObject rows = DataAccess.get("O365ReportInterceptors", new Criteria(Column.getColumn("O365ReportInterceptors", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                rows.sortRows("O365ReportInterceptors", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportInterceptors", "PRIORITY"), true)});
                for (Iterator it = rows.getRows("O365ReportInterceptors"); it.hasNext(); ) {
                    String className = (String) ((Row) it.next()).get("HANDLER_CLASS_NAME");
                    // The first class that cannot be found, created or cast stops the loading.
                    // Interceptors already added stay in the list but are never run, because
                    // loadFailure is set.
                    interceptors.add((ReportInterceptor) Class.forName(className).getConstructor().newInstance());
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Interceptors of report " + reportId + " (" + reportType + ") not loaded", e);
                loadFailure = e;
            }
        }

        public void modifyQuery(Long accountId, Long userId, String reportType, JSONObject filterDetails, ReportQuery query) throws Exception {
            // A report whose interceptors failed to load throws here instead of running without
            // its narrowing.
            if (loadFailure != null) {
                throw new Exception("Interceptors of report " + reportType + " not loaded", loadFailure);
            }
            // An exception from one interceptor stops the loop, so the interceptors after it do
            // not run.
            for (ReportInterceptor interceptor : interceptors) {
                interceptor.modifyQuery(accountId, userId, reportType, filterDetails, query);
            }
        }
    }
}
