package com.calvodex.o365.server.datasource;

import com.adventnet.persistence.DataObject;

import java.util.List;

import org.json.JSONObject;

/**
 * One configured data source: its settings as the client shows them, and a reader of its objects.
 */
public interface DataSourceConfig {

    /** The configuration held in the data source's rows. */
    JSONObject getConfiguration(DataObject configDO) throws Exception;

    /** A reader over the objects the configuration selects. */
    DataSourceReader getDataReader(JSONObject configuration) throws Exception;

    /** The data source configurations to use when the task names none. */
    void setDefaultConfigIds(List<Long> configIds);
}
