// Stand-in for the maker's persistence framework: a UNION of select queries.
package com.adventnet.ds.query;

public interface UnionQuery extends Query {
    UnionQuery union(SelectQuery query, boolean retainDuplicates);

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);
}
