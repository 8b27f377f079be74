// Stand-in for the maker's persistence framework: builds the select query for some columns of one table.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class QueryConstructor {
    public static SelectQuery get(String tableName, Criteria criteria, String[] columns) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        for (String column : columns) {
            query.addSelectColumn(Column.getColumn(tableName, column));
        }
        query.setCriteria(criteria);
        return query;
    }
}
