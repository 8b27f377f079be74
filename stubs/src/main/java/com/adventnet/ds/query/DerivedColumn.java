// Stand-in for the maker's persistence framework: a sub-query used as a column or as the values of IN.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedColumn extends Column {
    private final SelectQuery subQuery;

    public DerivedColumn(String columnAlias, SelectQuery subQuery) {
        this.columnName = columnAlias;
        this.columnAlias = columnAlias;
        this.subQuery = subQuery;
    }

    @Override
    void toSQL(StringBuilder sb, List<Object> params) {
        sb.append('(').append(((SelectQueryImpl) subQuery).toSQL(params)).append(')');
    }
}
