// Stand-in for the maker's persistence framework: comparison codes of Criteria (the callers also pass them as raw ints).
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int STARTS_WITH = 10;
    int ENDS_WITH = 11;
    int CONTAINS = 12;
    int BETWEEN = 14;
}
