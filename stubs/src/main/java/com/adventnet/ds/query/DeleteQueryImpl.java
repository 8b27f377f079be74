// Stand-in for the maker's persistence framework: a DELETE query, rendered as H2 SQL with its values as parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    /** The SQL of this delete, its values added to params. */
    public String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(Column.quote(tableName));
        UpdateQueryImpl.whereSQL(sb, tableName, joins, criteria, params);
        return sb.toString();
    }
}
