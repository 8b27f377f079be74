// Stand-in for the maker's persistence framework: SQL text helpers; a row range becomes OFFSET / FETCH (range start counts from 1).
package com.zoho.mickey.api;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;

public class SQLStringAPI {

    private static final SQLStringAPI INSTANCE = new SQLStringAPI();

    public static SQLStringAPI getInstance() {
        return INSTANCE;
    }

    public String getSQLForSelectWithRange(String query, Range range) throws QueryConstructionException {
        int offset = Math.max(range.getStartIndex() - 1, 0);
        return query + " OFFSET " + offset + " ROWS FETCH NEXT " + range.getNumberOfObjects() + " ROWS ONLY";
    }
}
