// Stand-in for the maker's persistence framework: a query that cannot be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message) {
        super(message);
    }
}
