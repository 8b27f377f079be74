// Stand-in for the maker's persistence framework: which rows of a result to return (start counts from 1).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {
    final int startIndex;
    final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
