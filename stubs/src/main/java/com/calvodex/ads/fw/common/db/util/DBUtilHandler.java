// Stand-in for the maker's DB query helper: counts the rows a select query returns.
package com.calvodex.ads.fw.common.db.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.adventnet.ds.query.SelectQuery;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DBUtilHandler {

    public static long getTotalCount(SelectQuery query) throws Exception {
        String tableName = query.getTableList().get(0).getTableName();
        return Math.max(0, CommonUtil.getPersistence().get(query).size(tableName));
    }

    /** Counts the rows of the table, or its distinct values of the column when distinct is set. */
    public static long getTotalCount(SelectQuery query, String tableName, String columnName, boolean distinct) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if (!distinct) {
            return Math.max(0, dataObject.size(tableName));
        }
        Set<Object> values = new HashSet<>();
        Iterator<Row> rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            values.add(rows.next().get(columnName));
        }
        return values.size();
    }
}
