// Stand-in for the maker's persistence framework: what select and union queries share, so either can be run or shown as SQL.
package com.adventnet.ds.query;

import java.util.List;

public interface Query {
    /** The SQL of the query; values are added to params, or written inline when params is null. */
    String toSQL(List<Object> params);
}
