/*
 * Builds an application's configuration in a single DataObject by running a series of join queries
 * and copying the rows of the named tables into it. getApplicationDo starts from the capabilities
 * object, then adds the category, the entity actions with their retry rules, the authorization,
 * the UI fields and the API URLs, each filtered by the APP_ID of its leading table.
 * getEntityActionDo runs only the entity-action part, optionally narrowed to one action or to one
 * entity name. The load helper does the selecting and copying, so each query only states its joins
 * and criteria.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

/**
 * Loads an application's configuration (application, capabilities, category, entities and their
 * actions, authorization, UI fields, API URLs) into one DataObject, one query per group of tables.
 */
public class APFAPIConfigurationDOHandler {

    /**
     * Passed as the join type wherever a join is built here, both to getJoinQuery and to Join.
     */
    private static final int LEFT = 1, INNER = 2;

    /** Runs the query and adds the rows of the given tables to the target. */
    private static void load(DataObject target, SelectQuery query, String... tables) throws Exception {
        // Every listed table gets all its columns selected. A table that is joined but not listed
        // adds no rows to the target.
        for (String table : tables) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        DataObject result = CommonUtil.getPersistence().get(query);
        for (String table : tables) {
            // The null check skips a table for which getRows gives no iterator.
            for (Iterator<Row> rows = result.getRows(table); rows != null && rows.hasNext(); ) {
                // Rows are appended to the shared target, so the groups loaded by separate queries
                // accumulate in one DataObject.
                target.addRow(rows.next());
            }
        }
    }

    /**
     * Joins on a column that has the same name on both sides. The query is returned for chaining,
     * but the callers here ignore it.
     */
    private static SelectQuery join(SelectQuery query, String from, String to, String column, int type) {
        query.addJoin(new Join(from, to, new String[] {column}, new String[] {column}, type));
        return query;
    }

    /**
     * Each group of tables is restricted by the APP_ID of the table its query starts from.
     */
    private static Criteria appCriteria(String table, Long appId) {
        return new Criteria(Column.getColumn(table, "APP_ID"), appId, QueryConstants.EQUAL);
    }

    public static DataObject getApplicationDo(Long appId) throws Exception {
        // The capabilities object serves as the base, so the application row and its capabilities
        // are loaded first.
        DataObject appDo = getAppCapabilitiesDo(appId);
        load(appDo, DBUtil.getJoinQuery("APFApplicationVsCategory", "APFAppCategory", "CATEGORY_ID", "CATEGORY_ID", INNER, appCriteria("APFApplicationVsCategory", appId)),
                "APFApplicationVsCategory", "APFAppCategory");
        // With a null action id and a null entity name, every entity of the app is loaded with all
        // its actions.
        addEntityActions(appDo, null, appId, null);
        // The credential-type mappings are left-joined to the credential types, processors and
        // OAuth flow rows, so a mapping that lacks any of these is still loaded.
        SelectQuery authQuery = DBUtil.getJoinQuery("APFAppVsAuthCredentialType", "ADSAuthCredentialTypes", "AUTH_TYPE_ID", "AUTH_TYPE_ID", LEFT, appCriteria("APFAppVsAuthCredentialType", appId));
        join(authQuery, "APFAppVsAuthCredentialType", "APFCredentialProcessors", "PROCESSOR_ID", LEFT);
        join(authQuery, "APFAppVsAuthCredentialType", "APFOAuthAppCredentialVsOAuthType", "APP_AUTH_CREDENTIAL_TYPE_ID", LEFT);
        load(appDo, authQuery, "APFAppVsAuthCredentialType", "ADSAuthCredentialTypes", "APFCredentialProcessors", "APFOAuthAppCredentialVsOAuthType");
        load(appDo, DBUtil.getJoinQuery("APFAppVsUIFields", "APFUIFields", "FIELD_ID", "FIELD_ID", INNER, appCriteria("APFAppVsUIFields", appId)), "APFAppVsUIFields", "APFUIFields");
        // The params and the values are each joined to APFAPIURLs on URL_ID, not to each other.
        SelectQuery urlQuery = DBUtil.getJoinQuery("APFAPIURLs", "APFAPIURLParams", "URL_ID", "URL_ID", LEFT, appCriteria("APFAPIURLs", appId));
        join(urlQuery, "APFAPIURLs", "APFAPIValues", "URL_ID", LEFT);
        load(appDo, urlQuery, "APFAPIURLs", "APFAPIURLParams", "APFAPIValues");
        return appDo;
    }

    public static DataObject getAppCapabilitiesDo(Long appId) throws Exception {
        DataObject appDo = CommonUtil.getPersistence().constructDataObject();
        // The left joins keep the application row even when it has no capabilities.
        SelectQuery query = DBUtil.getJoinQuery("APFApplications", "APFAppVsCapability", "APP_ID", "APP_ID", LEFT, appCriteria("APFApplications", appId));
        join(query, "APFAppVsCapability", "APFCapabilities", "CAPABILITY_ID", LEFT);
        load(appDo, query, "APFApplications", "APFAppVsCapability", "APFCapabilities");
        return appDo;
    }

    /** The app's entity (by name) with its actions (or the one action given), executions, URLs, parser values and retry rules. */
    public static DataObject getEntityActionDo(Long appEntityActionId, Long appId, String entityName) throws Exception {
        DataObject actionDo = CommonUtil.getPersistence().constructDataObject();
        addEntityActions(actionDo, appEntityActionId, appId, entityName);
        return actionDo;
    }

    private static void addEntityActions(DataObject target, Long appEntityActionId, Long appId, String entityName) throws Exception {
        Criteria criteria = appCriteria("APFAppVsEntity", appId);
        // Each non-null argument adds an AND condition; when both are null, no narrowing is
        // applied.
        if (appEntityActionId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"), appEntityActionId, QueryConstants.EQUAL));
        }
        if (entityName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, QueryConstants.EQUAL, false));
        }
        // The inner join keeps only mappings whose entity row exists. Actions and their parts are
        // left-joined, so an entity without actions still loads.
        SelectQuery query = DBUtil.getJoinQuery("APFAppVsEntity", "APFEntity", "ENTITY_ID", "ENTITY_ID", INNER, criteria);
        join(query, "APFAppVsEntity", "APFEntityActions", "APP_ENTITY_ID", LEFT);
        join(query, "APFEntityActions", "APFActions", "ACTION_ID", LEFT);
        join(query, "APFEntityActions", "APFActionExecutions", "ACTION_EXECUTION_ID", LEFT);
        join(query, "APFEntityActions", "APFEntityActionsVsAPIURLs", "APP_ENTITY_ACTION_ID", LEFT);
        join(query, "APFEntityActions", "APFActionParserValues", "APP_ENTITY_ACTION_ID", LEFT);
        load(target, query, "APFAppVsEntity", "APFEntity", "APFEntityActions", "APFActions", "APFActionExecutions", "APFEntityActionsVsAPIURLs", "APFActionParserValues");
        // Retry rules come from a second query that reuses the same criteria. It must therefore
        // join every table those criteria name: APFEntityActions, APFAppVsEntity (APP_ID) and
        // APFEntity (ENTITY_NAME).
        SelectQuery retryQuery = DBUtil.getJoinQuery("APFEntityActionRetryMapping", "APFEntityActions", "APP_ENTITY_ACTION_ID", "APP_ENTITY_ACTION_ID", INNER, criteria);
        join(retryQuery, "APFEntityActions", "APFAppVsEntity", "APP_ENTITY_ID", INNER);
        join(retryQuery, "APFAppVsEntity", "APFEntity", "ENTITY_ID", INNER);
        join(retryQuery, "APFEntityActionRetryMapping", "APFRetryRules", "RULE_ID", LEFT);
        join(retryQuery, "APFEntityActionRetryMapping", "APFErrorRetryConditions", "ERROR_CONDITION_ID", LEFT);
        join(retryQuery, "APFEntityActionRetryMapping", "APFExceptionRetryConditions", "EXCEPTION_CONDITION_ID", LEFT);
        // Only the four retry tables are listed. The action and entity tables joined above serve
        // the filter and were already added by the first load.
        load(target, retryQuery, "APFEntityActionRetryMapping", "APFRetryRules", "APFErrorRetryConditions", "APFExceptionRetryConditions");
    }
}
