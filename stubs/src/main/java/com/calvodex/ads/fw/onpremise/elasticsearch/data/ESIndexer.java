// Stand-in for the maker's Elasticsearch layer: the bulk indexer. No Elasticsearch server runs with this product, so documents handed in are not indexed and the indexer reports that as its failure.
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.concurrent.atomic.AtomicLong;
import org.elasticsearch.index.query.QueryBuilder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESIndexer {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private final String name;
    private final AtomicLong notIndexed = new AtomicLong();

    public ESIndexer(String name) {
        this.name = name;
    }

    public void indexRecord(ESDocument document) {
        notIndexed.incrementAndGet();
    }

    public void flush() {
        if (notIndexed.get() > 0) {
            LOGGER.log(Level.INFO, "Elasticsearch not available: {0} documents of indexer {1} not indexed", new Object[]{notIndexed.get(), name});
        }
    }

    /** Deletes the documents matching the query; with no server there are none, so the count is 0. */
    public long deleteByQuery(QueryBuilder query, String[] indices) {
        LOGGER.log(Level.INFO, "Elasticsearch not available: nothing deleted from {0}", String.join(",", indices));
        return 0;
    }

    public void waitForCompletion() {
    }

    public void refreshIndices(String[] indices) {
    }

    public boolean isFailed() {
        return notIndexed.get() > 0;
    }

    public String getFailureMessage() {
        return isFailed() ? notIndexed.get() + " documents not indexed: Elasticsearch is not available" : null;
    }

    public void destroy() {
        notIndexed.set(0);
    }
}
