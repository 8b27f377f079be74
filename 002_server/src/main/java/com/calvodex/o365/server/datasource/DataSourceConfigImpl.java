/*
 * Base for the data source kinds: getConfiguration turns the O365DataSourceConfig row into JSON
 * for subclasses to extend with their own table's row, and the fields hold state given at
 * construction or through setDefaultConfigIds.
 */
package com.calvodex.o365.server.datasource;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.db.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * What the data source configurations share: the resource bundle of the user, the configuration
 * id and the O365DataSourceConfig row.
 */
public abstract class DataSourceConfigImpl implements DataSourceConfig {

    protected static final Logger logger = Logger.getLogger("O365Logger");

    protected ADSResourceBundle rb;
    protected Long configId;
    protected List<Long> defaultConfigIds = new ArrayList<>();

    protected DataSourceConfigImpl() {
    }

    protected DataSourceConfigImpl(ADSResourceBundle rb) {
        this.rb = rb;
    }

    protected DataSourceConfigImpl(Long configId) {
        this.configId = configId;
    }

    @Override
    public JSONObject getConfiguration(DataObject configDO) throws Exception {
        // Without an O365DataSourceConfig table the result is an empty object, not null, so
        // subclass overrides can still add their rows to it.
        return configDO.containsTable("O365DataSourceConfig") ? DBUtil.rowToJson(configDO.getFirstRow("O365DataSourceConfig")) : new JSONObject();
    }

    @Override
    public void setDefaultConfigIds(List<Long> configIds) {
        // A null list becomes an empty one, so defaultConfigIds is never null after this call; a
        // non-null list is kept as the same instance.
        this.defaultConfigIds = configIds == null ? new ArrayList<>() : configIds;
    }
}
