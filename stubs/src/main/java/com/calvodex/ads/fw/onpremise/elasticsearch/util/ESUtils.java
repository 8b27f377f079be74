// Stand-in for the maker's Elasticsearch layer: indices blocked for writing. No Elasticsearch server runs with this product, so there are none.
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import java.util.ArrayList;
import java.util.List;

public class ESUtils {

    public static List<String> getReadOnlyIndices(String[] indexPatterns) {
        return new ArrayList<>();
    }
}
