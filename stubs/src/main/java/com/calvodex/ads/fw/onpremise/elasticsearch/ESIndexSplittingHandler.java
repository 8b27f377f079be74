// Stand-in for the maker's Elasticsearch layer: the time-split indices of a root index that cover a time range (table ADSESIndexSplitting).
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESIndexSplittingHandler {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    /** Names of the live split indices of rootIndex ("<root>_...") whose event times overlap [minTime, maxTime]. */
    public static List<String> getSplitIndices(String rootIndex, Long minTime, Long maxTime) {
        List<String> indices = new ArrayList<>();
        try {
            DataObject splits = CommonUtil.getPersistence().get("ADSESIndexSplitting",
                    new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), rootIndex + "_*", QueryConstants.LIKE));
            Iterator<?> it = splits.getRows("ADSESIndexSplitting");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (Boolean.TRUE.equals(row.get("IS_DELETED"))) {
                    continue;
                }
                Object min = row.get("MIN_EVENT_TIME_IN_MILLS");
                Object max = row.get("MAX_EVENT_TIME_IN_MILLS");
                boolean overlaps = min == null || max == null
                        || (Long.parseLong(min.toString()) <= maxTime && Long.parseLong(max.toString()) >= minTime);
                if (overlaps) {
                    indices.add((String) row.get("INDEX_NAME"));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while reading split indices of " + rootIndex, e);
        }
        return indices;
    }
}
