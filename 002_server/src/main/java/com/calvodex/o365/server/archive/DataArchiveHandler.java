package com.calvodex.o365.server.archive;

import org.json.JSONObject;

/**
 * Moves expired data from the data engine to archive files, and back.
 */
public interface DataArchiveHandler {

    /** Archives the data of the configuration, or of every enabled one when null. */
    void archiveDataEngineToFile(Long archiveConfigId) throws Exception;

    /**
     * Whether archiveDataEngineToFile is running now.
     */
    boolean isIsArchiveToFileInProgress();

    /** Whether the archived file's data is in the data engine now (restored). */
    boolean hasFile(Long archivedFileId);

    void restoreFileToDataEngine(JSONObject fileSettings) throws Exception;

    /**
     * Deletes the restored file's data from the data engine again.
     */
    void dropRestoredFile(JSONObject fileSettings) throws Exception;
}
