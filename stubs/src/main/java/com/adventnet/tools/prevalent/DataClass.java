// Stand-in for the maker's licence framework: the details read from a licence file; with no licence key every detail is empty.
package com.adventnet.tools.prevalent;

public class DataClass {

    public Details getDetails(String id) {
        return new Details();
    }

    /** One section of the licence file. */
    public static class Details {

        public String getProductVersion() {
            return null;
        }
    }
}
