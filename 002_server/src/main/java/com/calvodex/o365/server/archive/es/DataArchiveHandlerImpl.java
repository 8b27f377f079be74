/*
 * Reads, deletes and restores archived rows in Elasticsearch indices by overriding the database
 * handler's hooks. Every hook resolves its index through indexOf, which throws when Elasticsearch
 * is not running or not enabled. Each filters by the O365_ACCOUNT_ID term plus a range on the date
 * column. readRows and insertRows convert between documents and a header row followed by string
 * rows, with the inherited NULL marker standing for absent values.
 */
package com.calvodex.o365.server.archive.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.o365.server.admin.ProductHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * The archive to files of data kept in Elasticsearch: as for the database, with each table's rows
 * read from, deleted from and restored to its index (the table name in lower case).
 */
public class DataArchiveHandlerImpl extends com.calvodex.o365.server.archive.db.DataArchiveHandlerImpl {

    private static final DataArchiveHandlerImpl INSTANCE = new DataArchiveHandlerImpl();
    static final int MAX_DOCUMENTS = 10000;

    public static DataArchiveHandlerImpl getInstance() {
        return INSTANCE;
    }

    @Override
    protected boolean isIndex() {
        return true;
    }

    static String[] indexOf(String table) throws Exception {
        String error = ProductHandler.checkForESProcess();
        // A non-null text from checkForESProcess becomes the exception message. When there is none
        // but Elasticsearch is disabled, the key o365.elasticsearch.not_enabled is used instead.
        if (error != null || !ProductHandler.isESEnabled) {
            throw new Exception(error != null ? error : "o365.elasticsearch.not_enabled");
        }
        return new String[]{table.toLowerCase()};
    }

    private static BoolQueryBuilder query(String daysColumn, Long accountId, Timestamp from, Timestamp to) {
        RangeQueryBuilder range = QueryBuilders.rangeQuery(daysColumn);
        // A null bound is left open. The lower bound is inclusive (gte) and the upper exclusive
        // (lt), both in epoch milliseconds.
        if (from != null) {
            range.gte(from.getTime());
        }
        if (to != null) {
            range.lt(to.getTime());
        }
        return QueryBuilders.boolQuery().must(QueryBuilders.termQuery("O365_ACCOUNT_ID", accountId)).must(range);
    }

    @Override
    protected List<String[]> readRows(String table, String daysColumn, Long accountId, Timestamp before) throws Exception {
        ESRetriever retriever = new ESRetriever(indexOf(table));
        // Only the upper bound is set, so the query matches every document of the account dated
        // before the given time.
        retriever.setQuery(query(daysColumn, accountId, null, before));
        retriever.setRange(MAX_DOCUMENTS);
        List<Map<String, Object>> documents = new ArrayList<>();
        // LinkedHashSet keeps field names in first-seen order, so documents with differing fields
        // widen the header to their union: documents {a,b} then {b,c} give the header a,b,c.
        Set<String> fields = new LinkedHashSet<>();
        for (SearchHit hit : retriever.searchAndRetrieve()) {
            documents.add(hit.getSourceAsMap());
            fields.addAll(hit.getSourceAsMap().keySet());
        }
        List<String[]> rows = new ArrayList<>();
        String[] header = fields.toArray(new String[0]);
        rows.add(header);
        for (Map<String, Object> document : documents) {
            String[] row = new String[header.length];
            for (int i = 0; i < header.length; i++) {
                Object value = document.get(header[i]);
                // A field that a document lacks, or holds as null, becomes the NULL marker, so
                // every row has the header's length.
                row[i] = value == null ? NULL : String.valueOf(value);
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected void deleteRows(String table, String daysColumn, Long accountId, Timestamp from, Timestamp to) throws Exception {
        // When from is given, to is moved up one millisecond so the exclusive lt keeps to itself:
        // from 1000 and to 2000 deletes 1000 through 2000 inclusive. Without from, the range is lt
        // 2000 and the document at 2000 stays.
        ESHandler.deleteByQuery(query(daysColumn, accountId, from, to == null ? null : new Timestamp(to.getTime() + (from == null ? 0 : 1))), indexOf(table));
    }

    @Override
    protected void insertRows(String table, List<String[]> rows) throws Exception {
        String index = indexOf(table)[0];
        ESIndexer indexer = new ESIndexer(index);
        String[] header = rows.get(0);
        for (String[] row : rows.subList(1, rows.size())) {
            Map<String, Object> source = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                // The NULL marker turns back into null. Every other value is indexed as a string,
                // whatever its type was when it was read.
                source.put(header[i], NULL.equals(row[i]) ? null : row[i]);
            }
            ESDocument document = new ESDocument(index, "_doc");
            document.setDocSource(source);
            indexer.indexRecord(document);
        }
        indexer.flush();
        indexer.waitForCompletion();
        // The failure state and message are read before destroy, and the exception is raised only
        // after the indexer is destroyed.
        boolean failed = indexer.isFailed();
        String failure = indexer.getFailureMessage();
        indexer.destroy();
        if (failed) {
            throw new Exception(failure);
        }
    }
}
