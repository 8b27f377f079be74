// Stand-in for the maker's persistence framework: an UPDATE of one table's rows that match a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);
}
