// Stand-in for the maker's persistence framework: a sub-query used as a table of a query.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedTable extends Table {
    private final SelectQuery subQuery;

    public DerivedTable(String tableAlias, SelectQuery subQuery) {
        super(tableAlias);
        this.subQuery = subQuery;
    }

    @Override
    void toSQL(StringBuilder sb, List<Object> params) {
        sb.append('(').append(((SelectQueryImpl) subQuery).toSQL(params)).append(") ").append(Column.quote(tableAlias));
    }
}
