package com.calvodex.o365.server.datasource;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hands out the objects of a data source one at a time.
 */
public abstract class DataSourceReader {

    public abstract boolean hasNext();

    /**
     * next and nextAsMap both consume an object, so call hasNext before either.
     */
    public abstract JSONObject next();

    public abstract Map<String, Object> nextAsMap() throws Exception;

    /**
     * Call this when done, even before the end is reached; the file reader keeps its file open
     * until then.
     */
    public abstract void close();

    /** The attributes the source offers, or null when it does not name them beforehand. */
    public Collection<String> getPermittedParams() {
        return null;
    }
}
