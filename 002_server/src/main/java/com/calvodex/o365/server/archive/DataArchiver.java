package com.calvodex.o365.server.archive;

import org.json.JSONObject;

/**
 * Moves archivable data inside the data engine (database or Elasticsearch).
 */
public interface DataArchiver {

    void archivePreProcess(JSONObject props) throws Exception;

    /** props: IS_META_TABLES_ONLY, IS_PARENT_TABLE_ONLY. */
    void archiveData(JSONObject props) throws Exception;

    /**
     * Whether an archiveData run is under way.
     */
    boolean isArchiveInProgress();
}
