package com.calvodex.wsmfw.apf.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The common part of the sign-in modules: a module that keeps no parameters of its own in
 * APFAppConfigParams and no per-entity data needs nothing more than these.
 */
public abstract class APFBaseModuleImpl implements APFModuleInterface {

    @Override
    public String[] getModuleConfigParams() {
        return new String[0];
    }

    /** Adds the stored APFAppConfigParams values of the listed keys to the old configuration. */
    @Override
    public JSONObject getOldModuleConfiguration(Long appConfigId, JSONObject oldConfiguration, JSONObject attributes, List<String> oldAttributeKeys) throws Exception {
        if (oldAttributeKeys == null || oldAttributeKeys.isEmpty()) {
            return oldConfiguration;
        }
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, 0)
                .and(new Criteria(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), oldAttributeKeys.toArray(), 8));
        for (Iterator<Row> rows = DBUtil.getRows("APFAppConfigParams", criteria); rows != null && rows.hasNext(); ) {
            Row row = rows.next();
            oldConfiguration.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
        }
        return oldConfiguration;
    }

    /** After a configuration is saved: an updated one must not be served from the module's cache. */
    @Override
    public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId) {
        if (isUpdateConfig) {
            clearAppConfigCache(configId);
        }
    }

    /** A module without per-entity data has nothing to do when entities are assigned. */
    @Override
    public void handleEntityAssignment(long appConfigId, String entity, JSONArray entityIds, JSONObject additionalAttributes, JSONArray errors) throws Exception {
    }

    @Override
    public void handleEntityUnAssignment(long appConfigId, String entity, JSONArray entityIds, JSONArray errors) throws Exception {
    }
}
