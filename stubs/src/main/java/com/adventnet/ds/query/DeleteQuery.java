// Stand-in for the maker's persistence framework: a DELETE of one table's rows that match a criteria.
package com.adventnet.ds.query;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    void addJoin(Join join);
}
