// Stand-in for the maker's Elasticsearch layer: one document to index (index, type, id, source fields).
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.Map;

public class ESDocument {

    private final String index;
    private final String type;
    private String docId;
    private Map<String, Object> docSource;

    public ESDocument(String index, String type) {
        this(index, type, null);
    }

    public ESDocument(String index, String type, String docId) {
        this.index = index;
        this.type = type;
        this.docId = docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocSource(Map<String, Object> docSource) {
        this.docSource = docSource;
    }

    @Override
    public String toString() {
        return index + "/" + type + "/" + docId;
    }
}
