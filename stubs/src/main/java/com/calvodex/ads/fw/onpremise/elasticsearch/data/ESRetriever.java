// Stand-in for the maker's Elasticsearch layer: a search over indices. No Elasticsearch server runs with this product, so every search finds nothing.
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class ESRetriever {

    private final String[] indices;
    private final SearchSourceBuilder source = new SearchSourceBuilder();

    public ESRetriever(String[] indices) {
        this.indices = indices;
    }

    public void setQuery(QueryBuilder query) {
        source.query(query);
    }

    public void setRange(int size) {
        source.size(size);
    }

    public void addAggregation(AggregationBuilder aggregation) {
        source.aggregation(aggregation);
    }

    public void search() {
    }

    public ArrayList<SearchHit> searchAndRetrieve() {
        return new ArrayList<>();
    }

    public Aggregations getAggregations() {
        return new Aggregations(Collections.emptyList());
    }

    public long getResultSize() {
        return 0L;
    }

    public long getAggregationResultSize(Map<String, ValueType> groupColumns, TimeZone timeZone) {
        return 0L;
    }
}
