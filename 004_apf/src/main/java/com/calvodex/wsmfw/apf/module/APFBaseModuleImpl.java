package com.calvodex.wsmfw.apf.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The common part of the sign-in modules: the parameters of the UI fields mapped to the module are
 * kept in APFAppConfigParams; a module with no per-entity data needs no assignment work.
 */
public abstract class APFBaseModuleImpl implements APFModuleInterface {

    private static final Logger LOGGER = Logger.getLogger(APFBaseModuleImpl.class.getName());

    /**
     * The names of the UI fields mapped to this module (APFAppUIFieldVsModule of the APFModules row
     * whose IMPL_CLASS is this class); their values are kept in APFAppConfigParams.
     */
    @Override
    public String[] getModuleConfigParams() {
        // A LinkedHashSet keeps rows in the order the query returns them and drops a field name
        // mapped more than once.
        Set<String> params = new LinkedHashSet<>();
        try {
            SelectQuery query = DBUtil.getJoinQuery("APFModules", "APFAppUIFieldVsModule", "MODULE_ID", "MODULE_ID", Join.INNER_JOIN,
                    new Criteria(Column.getColumn("APFModules", "IMPL_CLASS"), getClass().getName(), QueryConstants.EQUAL));
            query.addJoin(new Join("APFAppUIFieldVsModule", "APFAppVsUIFields", new String[] {"FIELD_MAPPING_ID"}, new String[] {"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("APFAppVsUIFields", "APFUIFields", new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
            query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
            for (Iterator<Row> rows = CommonUtil.getPersistence().get(query).getRows("APFUIFields"); rows != null && rows.hasNext(); ) {
                params.add((String) rows.next().get("FIELD_NAME"));
            }
        } catch (Exception e) {
            // A failed read is logged and returns whatever names were gathered before the failure,
            // so callers get an array instead of an exception.
            LOGGER.log(Level.SEVERE, "Unable to read the configuration parameters of " + getClass().getName(), e);
        }
        return params.toArray(new String[0]);
    }

    /** Adds the stored APFAppConfigParams values of the listed keys to the old configuration. */
    @Override
    public JSONObject getOldModuleConfiguration(Long appConfigId, JSONObject oldConfiguration, JSONObject attributes, List<String> oldAttributeKeys) throws Exception {
        // Without keys the database is not queried, and oldConfiguration comes back exactly as
        // given, even null.
        if (oldAttributeKeys == null || oldAttributeKeys.isEmpty()) {
            return oldConfiguration;
        }
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), oldAttributeKeys.toArray(), QueryConstants.IN));
        for (Iterator<Row> rows = DBUtil.getRows("APFAppConfigParams", criteria); rows != null && rows.hasNext(); ) {
            Row row = rows.next();
            // A stored value overwrites a key the old configuration already holds. Keys with no
            // stored row keep their earlier value.
            oldConfiguration.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
        }
        return oldConfiguration;
    }

    /** After a configuration is saved: an updated one must not be served from the module's cache. */
    @Override
    public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId) {
        // An add leaves the cache alone; only an update clears it, through the subclass's
        // clearAppConfigCache.
        if (isUpdateConfig) {
            clearAppConfigCache(configId);
        }
    }

    /** A module without per-entity data has nothing to do when entities are assigned. */
    @Override
    public void handleEntityAssignment(long appConfigId, String entity, JSONArray entityIds, JSONObject additionalAttributes, JSONArray errors) throws Exception {
    }

    /**
     * Nothing to remove on unassignment either. Modules that keep per-entity data override both
     * methods.
     */
    @Override
    public void handleEntityUnAssignment(long appConfigId, String entity, JSONArray entityIds, JSONArray errors) throws Exception {
    }
}
