package com.calvodex.o365.server.export;

/**
 * What an export is fed by: the rows (DataProvider) and, optionally, how each value is written
 * (DataHandler).
 */
public interface ExportInterface {

    /** Hands the rows to exportConfig.getReportExporter() (onNext per row, then onComplete). */
    interface DataProvider {
        void onStart(ReportExporter.ExportConfig exportConfig) throws Exception;

        void onException(Exception e);
    }

    interface DataHandler {
        String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig);
    }
}
