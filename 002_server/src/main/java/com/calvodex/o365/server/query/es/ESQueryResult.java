/*
 * Runs report queries against Elasticsearch and then serves as a cursor over the results.
 * executeQuery has to run first: it builds an ESRetriever through ESQueryBuilder, stores the
 * query, fetches the hits and, for group-by queries, switches to the buckets of the composite
 * aggregation, and it records the current and next page keys on the query. next() then moves
 * through those hits or buckets and fills currentData, which getValue, the typed getters and the
 * map accessors read. Delete and update go straight to ESHandler with the query criteria and do
 * not touch the cursor state.
 */
package com.calvodex.o365.server.query.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.elasticsearch.search.aggregations.metrics.avg.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.tophits.ParsedTopHits;
import org.elasticsearch.search.aggregations.metrics.valuecount.ParsedValueCount;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.joda.time.DateTime;
import org.json.JSONObject;

public class ESQueryResult implements QueryResult {

    /**
     * Replaced by every setRetriever call and also by getResultSize, so getAggregations reads
     * whichever search was set last.
     */
    private ESRetriever retriever;
    /**
     * Iterates SearchHit objects or CompositeAggregation.Bucket objects, depending on
     * reportQuery.isGroupBy. It stays null until executeQuery assigns it, and until then next()
     * returns false.
     */
    private Iterator result;
    private Object resultPointer;
    private Map<String, Object> afterKey;
    /**
     * The current row. For a bucket it is the bucket's own key map with the top hit's source
     * fields and metric values added to it.
     */
    private Map<String, Object> currentData;
    private ReportQuery reportQuery;
    /**
     * Running total of the buckets returned. It is never reset, so it keeps growing across
     * executeQuery calls on the same instance.
     */
    private long aggsResultScrolled;
    boolean isCompositeAggregation = false;
    /**
     * Hits from the last executeQuery only, because executeAndFetchRow keeps its hits in a local
     * variable. getSortValues reads this list.
     */
    ArrayList<SearchHit> searchHits = new ArrayList<SearchHit>();
    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public QueryResult executeQuery(ReportQuery reportQuery) {
        try {
            setRetriever(reportQuery);
            searchHits = retriever.searchAndRetrieve();
            // Group-by results come from the composite aggregation buckets, not from the hits. If
            // there are several composite aggregations, the last one replaces result and afterKey.
            if (reportQuery.isGroupBy) {
                for (Aggregation agg : retriever.getAggregations()) {
                    if (agg instanceof CompositeAggregation) {
                        isCompositeAggregation = true;
                        CompositeAggregation compAggs = ((CompositeAggregation) agg);
                        afterKey = compAggs.afterKey();
                        List<? extends CompositeAggregation.Bucket> buckets = compAggs.getBuckets();
                        aggsResultScrolled = aggsResultScrolled + buckets.size();
                        result = buckets.iterator();
                        // With no buckets, the page keys set on the query by an earlier page are
                        // left as they were.
                        if (buckets.size() > 0) {
                            JSONObject key = new JSONObject(buckets.get(0).getKey());
                            reportQuery.setCurrentPageKey(key);

                            JSONObject afterKeyJson=new JSONObject();
                            // JSONObject.put with a null value removes the key, so nulls are
                            // mapped to JSONObject.NULL to keep every after-key field in the next
                            // page key.
                            afterKey.forEach((k,v)->
                                    afterKeyJson.put(k, v == null ? JSONObject.NULL : v)
                            );
                            reportQuery.setNextPageKey(afterKeyJson);
                        }
                    }
                }
            } else {
                // Both keys are the sort values of hits, and both are null when there are no hits.
                reportQuery.setCurrentPageKey(getSortValues(0));
                reportQuery.setNextPageKey(getSortValues(reportQuery.recordsPerPage));
                result = searchHits.iterator();
            }
        } catch (Exception e) {
            // Failures are logged and thrown, as the database result does, so no caller takes them for an empty result.
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            throw new IllegalStateException("Report query failed", e);
        }
        // Returns itself so the caller can loop on next().
        return this;
    }

    @Override
    public DBTable.DBTableRow executeAndFetchRow(ReportQuery reportQuery) {
        try {
            setRetriever(reportQuery);
            ArrayList<SearchHit> searchHits = retriever.searchAndRetrieve();
            if (searchHits.size() > 0) {
                return hitToDBRow(searchHits.get(0));
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public DBTable.DBTableRow executeAndFetchAggregationRow(ReportQuery reportQuery) {
        try {
            setRetriever(reportQuery);
            retriever.search();
            Aggregations aggregations = retriever.getAggregations();
            Map<String, Object> rowMap = new HashMap<>();
            for (Aggregation aggregation : aggregations.asList()) {
                String name = aggregation.getName();
                NumericMetricsAggregation.SingleValue agg = aggregations.get(name);
                rowMap.put(name, agg.value());
            }
            return new DBTable.DBTableRow(rowMap);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void deleteData(ReportQuery reportQuery, String... table) {
        String[] indices = getSplittedIndices(reportQuery);
        long deleted = ESHandler.deleteByQuery(ESQueryBuilder.toESCriteria(reportQuery.getCriteria()), indices);
        // Refreshing makes the deletions visible to searches that run right after this one.
        ESHandler.refreshIndices(indices);
        logger.log(java.util.logging.Level.INFO, "Deleted Data count : " + deleted);
    }

    @Override
    public boolean next() {
        if (result == null) {
            return false;
        }
        boolean hasNext = result.hasNext();
        if (hasNext) {
            resultPointer = result.next();
            // getKey()'s map is modified in place. A source field can override a key field, and
            // because the metrics are put afterwards, a metric name overrides a source field.
            if (reportQuery.isGroupBy) {
                CompositeAggregation.Bucket bucket = (CompositeAggregation.Bucket) resultPointer;
                currentData = bucket.getKey();
                // The bucket must carry a TOP_HITS sub-aggregation with at least one hit; the
                // source of its first hit supplies the non-grouped fields.
                currentData.putAll(((ParsedTopHits) bucket.getAggregations().get("TOP_HITS")).getHits()
                        .getHits()[0].getSourceAsMap());
                // Only sum, value-count and average metrics are copied. Other aggregations,
                // including TOP_HITS itself, are skipped.
                for (Aggregation aggregation : bucket.getAggregations()) {
                    if (aggregation instanceof ParsedSum) {
                        currentData.put(aggregation.getName(), ((ParsedSum) aggregation).getValue());
                    } else if (aggregation instanceof ParsedValueCount) {
                        currentData.put(aggregation.getName(), ((ParsedValueCount) aggregation).getValue());
                    } else if (aggregation instanceof ParsedAvg) {
                        currentData.put(aggregation.getName(), ((ParsedAvg) aggregation).getValue());
                    }
                }
            } else {
                currentData = ((SearchHit) resultPointer).getSourceAsMap();
            }
        }
        return hasNext;
    }

    @Override
    public Object getValue(String columnName) {
        // Keeps only the segment after the first slash, so "table/col" becomes "col" and "a/b/c"
        // becomes "b".
        if(columnName.contains("/")) {
            columnName = columnName.split("/")[1];
        }
        if (reportQuery.isGroupBy) {
            // COUNT_COLUMN is not stored in currentData; it is the document count of the bucket.
            if (columnName.equals("COUNT_COLUMN")) {
                return ((CompositeAggregation.Bucket) resultPointer).getDocCount();
            } else {
                return currentData.get(columnName);
            }
        }
        // The hit id is not part of the source map, so "_id" is read from the hit itself.
        if (columnName.equals("_id")) {
            return ((SearchHit) resultPointer).getId();
        } else {
            return currentData.get(columnName);
        }
    }

    @Override
    public Boolean getAsBoolean(String columnName) {
        // A plain cast, so a stored value that is not a Boolean throws ClassCastException.
        return (Boolean) getValue(columnName);
    }

    @Override
    public String getAsString(String columnName) {
        Object value = getValue(columnName);
        return value != null ? value.toString() : null;
    }

    @Override
    public Object getAsDate(String columnName) {
        Object value = getValue(columnName);
        if (value instanceof Long) {
            return new Timestamp((Long) value);
        } else {
            Object columnValue = getValue(columnName);
            return columnValue == null ? null : new Timestamp(DateTime.parse((String) getValue(columnName)).getMillis());
        }
    }

    @Override
    public Long getAsLong(String columnName) {
        Object value = getValue(columnName);
        if (value != null) {
            return Long.valueOf(value.toString());
        }
        return null;
    }

    @Override
    public Double getAsDouble(String columnName) {
        Object value = getValue(columnName);
        if (value instanceof Double) {
            return (Double) value;
        } else if (value != null) {
            // Other non-null values are parsed from their string form; null gives null, like getAsLong.
            return Double.valueOf(value.toString());
        }
        return null;
    }

    @Override
    public Long getDoubleAsLong(String columnName) {
        Object value = getValue(columnName);
        if (value != null) {
            return Double.valueOf(value.toString()).longValue();
        }
        return null;
    }

    @Override
    public long getResultSize(ReportQuery reportQuery) {
        TimeZone timeZone = null;
        retriever = ((ESRetriever) (reportQuery).getQuery());
        if (reportQuery.isGroupBy) {
            Map<String, ValueType> columns = new HashMap<>();
            for (DBColumn column : reportQuery.getGroupByColumns()) {
                if (column.getColumnDataType() != null && column.getColumnDataType().isDateColumn()) {
                    columns.put(column.getColumnName(), ValueType.DATE);
                    timeZone = column.getZoneForDateAggregation();
                } else {
                    columns.put(column.getColumnName(), null);
                }
            }
            return retriever.getAggregationResultSize(columns, timeZone);
        } else {
            return retriever.getResultSize();
        }
    }

    @Override
    public Long updateData(ReportQuery reportQuery, String updateScript) {
        long updated = ESHandler.updateByQuery(ESQueryBuilder.toESCriteria(reportQuery.getCriteria()),
                updateScript, new String[]{reportQuery.getBaseTable()});
        return updated;
    }

    @Override
    public Map<String, Object> getAsMap() {
        if (!reportQuery.isGroupBy) {
            currentData.put("_id", ((SearchHit) resultPointer).getId());
        }
        return currentData;
    }

    @Override
    public Map<String, Object> getAggrResultAsMap() {
        return currentData;
    }

    @Override
    public void closeConnection() {

    }

    /**
     * next() and getValue read reportQuery, so this must have run before the cursor is used.
     */
    private void setRetriever(ReportQuery reportQuery) {
        ESQueryBuilder builder = new ESQueryBuilder();
        this.retriever = ((ESRetriever) builder.getQuery(reportQuery));
        this.reportQuery = reportQuery;
    }

    private DBTable.DBTableRow hitToDBRow(SearchHit hit) {
        DBTable.DBTableRow row = new DBTable.DBTableRow(hit.getSourceAsMap());
        row.setPk(hit.getId());
        return row;
    }

    // Sort values of the hit at the given index, or of the last hit when the index is past the end
    public Object[] getSortValues(int index) {
        if (searchHits.size() > 0) {
            if (index <= searchHits.size() - 1) {
                return searchHits.get(index).getSortValues();
            } else {
                return searchHits.get(searchHits.size() - 1).getSortValues();
            }
        }
        return null;
    }

    public Aggregations getAggregations() {
        return retriever.getAggregations();
    }

    /**
     * When both a minimum and a maximum time are set, the split indices covering that range are
     * used, with duplicates removed. Otherwise it uses a wildcard on the lowercased base table, so
     * "Audit" becomes "audit*".
     */
    public String[] getSplittedIndices(ReportQuery reportQuery) {
        ArrayList<String> indices = new ArrayList<>();
        if (reportQuery.getMinTime() != null && reportQuery.getMaxTime() != null) {
            List<String> indexes = ESIndexSplittingHandler.getSplitIndices(reportQuery.getBaseTable().toLowerCase(), reportQuery.getMinTime(), reportQuery.getMaxTime());
            indices = (ArrayList) indexes.stream().distinct().collect(Collectors.toList());
        } else {
            indices.add(reportQuery.getBaseTable().toLowerCase() + "*");
        }
        return indices.toArray(new String[indices.size()]);
    }
}
