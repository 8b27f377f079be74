// Stand-in for the maker's persistence framework: an UPDATE query, rendered as H2 SQL with its values as parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    public String getTableName() {
        return tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    /** The SQL of this update, its values added to params. */
    public String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(Column.quote(tableName)).append(" SET ");
        String sep = "";
        for (Map.Entry<String, Object> e : updateColumns.entrySet()) {
            sb.append(sep).append(Column.quote(e.getKey())).append(" = ");
            Column.appendValue(sb, e.getValue(), params);
            sep = ", ";
        }
        whereSQL(sb, tableName, joins, criteria, params);
        return sb.toString();
    }

    /** WHERE of an UPDATE/DELETE; with joins, the rows are picked by a sub-select of their row ids. */
    static void whereSQL(StringBuilder sb, String tableName, List<Join> joins, Criteria criteria, List<Object> params) {
        if (joins.isEmpty()) {
            if (criteria != null) {
                sb.append(" WHERE ");
                criteria.toSQL(sb, params);
            }
            return;
        }
        sb.append(" WHERE _ROWID_ IN (SELECT ").append(Column.quote(tableName)).append("._ROWID_ FROM ").append(Column.quote(tableName));
        for (Join j : joins) {
            j.toSQL(sb, params);
        }
        if (criteria != null) {
            sb.append(" WHERE ");
            criteria.toSQL(sb, params);
        }
        sb.append(')');
    }
}
