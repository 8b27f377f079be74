// Stand-in for the maker's Elasticsearch layer: marks a split index as deleted in ADSESIndexSplitting once the index is gone.
package com.calvodex.ads.fw.onpremise.elasticsearch.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ESIndexSplitterTask {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    /** With no new values the index's row is marked deleted; otherwise the given columns are set on it. */
    public static void updateSplittedIndex(String index, JSONObject values) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject splits = persistence.get("ADSESIndexSplitting", new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), index, QueryConstants.EQUAL));
            Iterator<?> it = splits.getRows("ADSESIndexSplitting");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (values == null) {
                    row.set("IS_DELETED", true);
                } else {
                    for (String key : values.keySet()) {
                        row.set(key, values.get(key));
                    }
                }
                splits.updateRow(row);
            }
            persistence.update(splits);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating split index " + index, e);
        }
    }
}
