// Stand-in for the maker's Elasticsearch layer: builds the stats aggregation (min, max ...) of one field, named after the index.
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;

public class ESQueryUtil {

    public static AggregationBuilder getStatsAggregationBuilder(String name, String field) {
        return AggregationBuilders.stats(name).field(field);
    }
}
