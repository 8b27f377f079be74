// Stand-in for the maker's persistence framework: a SELECT built from tables, joins, columns and criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query, Cloneable {
    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    List<Column> getSelectColumns();

    void removeSelectColumn(Column column);

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List sortColumns);

    void removeSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void addGroupByColumns(List columns);

    void setDistinct(boolean distinct);

    Object clone();
}
