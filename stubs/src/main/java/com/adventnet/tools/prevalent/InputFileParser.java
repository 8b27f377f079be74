// Stand-in for the maker's licence framework: opens the licence file; this stand-in reads no key from it, so its data holds no licence details.
package com.adventnet.tools.prevalent;

public class InputFileParser {

    private final DataClass dataClass = new DataClass();

    public InputFileParser(String licenseFile) {
    }

    public DataClass getDataClass() {
        return dataClass;
    }
}
