package com.calvodex.o365.server.archive.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * The Elasticsearch side of moving archivable data: Elasticsearch splits its indices by time
 * itself, so archiving here makes each archivable table's index current (refreshed) for the
 * archive to files that follows.
 */
public class DataArchiverImpl extends com.calvodex.o365.server.archive.db.DataArchiverImpl {

    private static final DataArchiverImpl INSTANCE = new DataArchiverImpl();
    /**
     * A flag separate from the superclass's, and isArchiveInProgress is overridden to report this
     * one.
     */
    private volatile boolean archiveInProgress = false;

    public static DataArchiverImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void archiveData(JSONObject props) throws Exception {
        archiveInProgress = true;
        try {
            Map<String, String> tables = ArchiveUtil.getTableVSDaysColumn();
            // A null map refreshes nothing. indexOf throws when Elasticsearch is unavailable,
            // which ends the loop; finally still clears the flag.
            for (String table : tables == null ? new java.util.HashSet<String>() : tables.keySet()) {
                ESHandler.refreshIndices(DataArchiveHandlerImpl.indexOf(table));
            }
        } finally {
            archiveInProgress = false;
        }
    }

    @Override
    public boolean isArchiveInProgress() {
        return archiveInProgress;
    }
}
