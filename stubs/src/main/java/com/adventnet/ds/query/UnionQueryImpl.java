// Stand-in for the maker's persistence framework: a UNION (ALL when duplicates are kept) of select queries, sorted by result column.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery {
    private final Object left;
    private final SelectQuery right;
    private final boolean retainDuplicates;
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    public UnionQueryImpl(SelectQuery left, SelectQuery right, boolean retainDuplicates) {
        this((Object) left, right, retainDuplicates);
    }

    private UnionQueryImpl(Object left, SelectQuery right, boolean retainDuplicates) {
        this.left = left;
        this.right = right;
        this.retainDuplicates = retainDuplicates;
    }

    public UnionQuery union(SelectQuery query, boolean retainDuplicates) {
        return new UnionQueryImpl(this, query, retainDuplicates);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    /** The SQL of the union; values are added to params, or written inline when params is null. */
    public String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder();
        sb.append(left instanceof UnionQueryImpl ? ((UnionQueryImpl) left).toSQL(params) : ((SelectQueryImpl) left).toSQL(params, false));
        sb.append(retainDuplicates ? " UNION ALL " : " UNION ");
        sb.append(((SelectQueryImpl) right).toSQL(params, false));
        SelectQueryImpl.appendOrderAndRange(sb, sortColumns, range, params, true);
        return sb.toString();
    }
}
