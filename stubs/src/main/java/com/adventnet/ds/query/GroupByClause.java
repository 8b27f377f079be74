// Stand-in for the maker's persistence framework: GROUP BY columns of a query, with an optional HAVING criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {
    private final List<Column> columns;
    final Criteria having;

    public GroupByClause(List<? extends Column> columns) {
        this(columns, null);
    }

    public GroupByClause(List<? extends Column> columns, Criteria having) {
        this.columns = new ArrayList<>(columns);
        this.having = having;
    }

    public List<Column> getGroupByColumns() {
        return columns;
    }
}
