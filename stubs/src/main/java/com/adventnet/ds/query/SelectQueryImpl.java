// Stand-in for the maker's persistence framework: a SELECT query, rendered as H2 SQL with its values as parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private Table baseTable;
    private ArrayList<Column> columns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Range range;
    private GroupByClause groupBy;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addSelectColumns(List columns) {
        this.columns.addAll(columns);
    }

    public void removeSelectColumn(Column column) {
        columns.remove(column);
    }

    public List<Column> getSelectColumns() {
        return columns;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) {
            tables.add(j.getReferencedTable());
        }
        return tables;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumns(List sortColumns) {
        this.sortColumns.addAll(sortColumns);
    }

    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupBy = groupByClause;
    }

    public GroupByClause getGroupByClause() {
        return groupBy;
    }

    public void addGroupByColumn(Column column) {
        List<Column> list = new ArrayList<>();
        list.add(column);
        addGroupByColumns(list);
    }

    public void addGroupByColumns(List columns) {
        if (groupBy == null) {
            groupBy = new GroupByClause(new ArrayList<>());
        }
        groupBy.getGroupByColumns().addAll(columns);
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            SelectQueryImpl c = (SelectQueryImpl) super.clone();
            c.columns = (ArrayList<Column>) columns.clone();
            c.joins = (ArrayList<Join>) joins.clone();
            c.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SQL of this query; values are added to params, or written inline when params is null. */
    public String toSQL(List<Object> params) {
        return toSQL(params, true);
    }

    String toSQL(List<Object> params, boolean withOrder) {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (distinct) {
            sb.append("DISTINCT ");
        }
        if (columns.isEmpty()) {
            sb.append('*');
        }
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            c.toSQL(sb, params);
            String alias = c.columnAlias;
            if (alias == null && !(c.getClass() == Column.class && c.function == 0)) {
                alias = c.getColumnAlias();
            }
            if (alias != null && !"*".equals(alias)) {
                sb.append(" AS ").append(Column.quote(alias));
            }
        }
        sb.append(" FROM ");
        baseTable.toSQL(sb, params);
        for (Join j : joins) {
            j.toSQL(sb, params);
        }
        if (criteria != null) {
            sb.append(" WHERE ");
            criteria.toSQL(sb, params);
        }
        if (groupBy != null && !groupBy.getGroupByColumns().isEmpty()) {
            sb.append(" GROUP BY ");
            String sep = "";
            for (Column c : groupBy.getGroupByColumns()) {
                sb.append(sep);
                c.toSQL(sb, params);
                sep = ", ";
            }
            if (groupBy.having != null) {
                sb.append(" HAVING ");
                groupBy.having.toSQL(sb, params);
            }
        }
        if (withOrder) {
            appendOrderAndRange(sb, sortColumns, range, params, false);
        }
        return sb.toString();
    }

    static void appendOrderAndRange(StringBuilder sb, List<SortColumn> sorts, Range range, List<Object> params, boolean byName) {
        String sep = " ORDER BY ";
        for (SortColumn s : sorts) {
            sb.append(sep);
            if (byName) {
                sb.append(Column.quote(s.getColumnAlias()));
            } else if (!s.caseSensitive && s.getColumn().getClass() == Column.class && s.getColumn().getDefinition() != null
                    && "CHAR".equals(s.getColumn().getDefinition().getDataType())) {
                sb.append("LOWER(");
                s.getColumn().toSQL(sb, params);
                sb.append(')');
            } else {
                s.getColumn().toSQL(sb, params);
            }
            sb.append(s.isAscending() ? " ASC" : " DESC");
            sep = ", ";
        }
        if (range != null) {
            sb.append(" LIMIT ");
            Column.appendValue(sb, range.numberOfObjects, params);
            sb.append(" OFFSET ");
            Column.appendValue(sb, Math.max(range.startIndex - 1, 0), params);
        }
    }
}
