package com.calvodex.o365.server.reports.postdbupdation;

import com.calvodex.o365.server.reports.ReportTask;

import java.util.logging.Logger;

/**
 * Work run on a report's tables once its collector has written them (named by the report's
 * POST_DB_UPDATION property).
 */
public abstract class PostDBUpdation {

    protected static final Logger logger = Logger.getLogger("O365Logger");
    /**
     * Null until setReportTask is called.
     */
    protected ReportTask reportTask;

    public void setReportTask(ReportTask reportTask) {
        this.reportTask = reportTask;
    }

    public abstract void update() throws Exception;
}
