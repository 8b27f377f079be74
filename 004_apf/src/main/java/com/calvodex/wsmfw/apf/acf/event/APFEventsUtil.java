/*
 * Builds, for one app and event, the forest of action trees the event runs, and caches it under a
 * key made from both ids. A first pass makes one tree node per mapping row, keyed by MAPPING_ID. A
 * second pass hangs each node under its success or failure parent, or lists it as a root. Later
 * calls return the cached list itself.
 */
package com.calvodex.wsmfw.apf.acf.event;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class APFEventsUtil {

    /**
     * The action trees of the app's event, built from APFEventsVsActions (roots are the mappings
     * that follow no other, children follow their SUCCESS_OF / FAILURE_OF mapping), in PRIORITY
     * order, and kept in the cache.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<APFActionsTree> getActionsTreesFromCache(Long appId, Long eventId) throws Exception {
        // The key carries both ids, so each app and event pair is cached on its own. A cache hit
        // skips every database read below.
        String cacheKey = "APF_ACTIONS_TREES_" + appId + "_" + eventId;
        ArrayList<APFActionsTree> trees = (ArrayList<APFActionsTree>) CacheHandler.get(cacheKey);
        if (trees != null) {
            return trees;
        }
        DataObject mappingDO = DBUtil.getDataObject("APFEventsVsActions", "EVENT_ID", eventId);
        // Both passes follow this row order, so roots are added to the result in ascending
        // PRIORITY order.
        mappingDO.sortRows("APFEventsVsActions", new SortColumn[] {new SortColumn(Column.getColumn("APFEventsVsActions", "PRIORITY"), true)});
        HashMap<Long, APFActionsTree> nodes = new HashMap<>();
        // The rows are kept so that linking waits until every node exists. Linking inside the
        // first loop would miss parents that sort after their children.
        ArrayList<Row> rows = new ArrayList<>();
        for (Iterator<Row> it = mappingDO.getRows("APFEventsVsActions"); it.hasNext(); ) {
            Row row = it.next();
            rows.add(row);
            // One extra lookup per mapping row gives the action's entity id and execution id.
            Row entityActionRow = DBUtil.getRowFromTable("APFEntityActions", "APP_ENTITY_ACTION_ID", row.get("APP_ENTITY_ACTION_ID"));
            Long executionId = (Long) entityActionRow.get("ACTION_EXECUTION_ID");
            APFActionInput actionInput = new APFActionInput(appId, (Long) row.get("APP_ENTITY_ACTION_ID"), (Long) entityActionRow.get("APP_ENTITY_ID"), executionId).build();
            APFActionBean action = new APFActionBean((Long) row.get("MAPPING_ID"), executionId, actionInput, new APFActionResult(null, (Long) row.get("APP_ENTITY_ACTION_ID"))).build();
            // The delay is read as any object and parsed from its trimmed text, so "30 " gives 30
            // and null gives no delay. Non-numeric text throws NumberFormatException.
            Object delay = row.get("DELAY_DURATION");
            nodes.put((Long) row.get("MAPPING_ID"), new APFActionsTree(action, (String) row.get("PARAMS_CRITERIA"), delay == null ? null : Long.valueOf(delay.toString().trim())));
        }
        trees = new ArrayList<>();
        for (Row row : rows) {
            APFActionsTree node = nodes.get((Long) row.get("MAPPING_ID"));
            // The nodes map is keyed by MAPPING_ID, so a parent id links only when it equals a
            // mapping id of this event. SUCCESS_OF wins when both are set. A parent id not found
            // here makes the node a root.
            Object successOf = row.get("SUCCESS_OF_ENTITY_ACTION_ID"), failureOf = row.get("FAILURE_OF_ENTITY_ACTION_ID");
            if (successOf != null && nodes.containsKey(successOf)) {
                nodes.get(successOf).addChild(node, true);
            } else if (failureOf != null && nodes.containsKey(failureOf)) {
                nodes.get(failureOf).addChild(node, false);
            } else {
                trees.add(node);
            }
        }
        CacheHandler.put(cacheKey, trees);
        return trees;
    }
}
