// Stand-in for the maker's Elasticsearch layer: index administration, searchers and indexers. No Elasticsearch server runs with this product: there are no indices, nothing is deleted or updated, and the REST client points at setting o365.es.url (default http://localhost:9200).
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONObject;

public class ESHandler {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static RestHighLevelClient restClient;

    public static synchronized RestHighLevelClient getRestClient() {
        if (restClient == null) {
            restClient = new RestHighLevelClient(RestClient.builder(HttpHost.create(System.getProperty("o365.es.url", "http://localhost:9200"))));
        }
        return restClient;
    }

    public static List<String> getIndices(String pattern) {
        return new ArrayList<>();
    }

    public static JSONObject getIndicesStats(String index) {
        return new JSONObject();
    }

    public static ClusterHealthStatus getIndicesHealth(String index) {
        return ClusterHealthStatus.RED;
    }

    public static List<String> getIndexFields(String index) {
        return new ArrayList<>();
    }

    public static boolean deleteIndex(String[] indices) {
        return false;
    }

    public static boolean updateSettings(String setting, Object value, String[] indices) {
        return false;
    }

    public static long deleteByQuery(QueryBuilder query, String[] indices) {
        return 0L;
    }

    public static long updateByQuery(QueryBuilder query, String script, String[] indices) {
        return 0L;
    }

    public static void refreshIndices(String[] indices) {
    }

    public static ESRetriever getESRetriever(String[] indices) {
        return new ESRetriever(indices);
    }

    public static ESIndexer getESIndexer(String name) {
        return new ESIndexer(name);
    }

    public static void flushDefaultIndexer() {
        ESStartupHandler.esIndexer.flush();
    }

    public static synchronized void stopElasticsearch(boolean wait) {
        if (restClient != null) {
            try {
                restClient.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while closing the Elasticsearch client", e);
            }
            restClient = null;
        }
    }
}
