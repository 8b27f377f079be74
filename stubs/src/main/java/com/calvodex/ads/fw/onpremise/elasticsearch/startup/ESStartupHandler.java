// Stand-in for the maker's Elasticsearch layer: start-up status and the default indexer. No Elasticsearch server runs with this product, so it is neither running nor responding.
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;

public class ESStartupHandler {

    public static ESIndexer esIndexer = new ESIndexer("default");

    public static boolean isESRunning() {
        return false;
    }

    public static boolean isESResponding() {
        return false;
    }
}
