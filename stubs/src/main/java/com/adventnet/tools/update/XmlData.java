// Stand-in for the maker's update installer: the parsed inf.xml of a service pack, context name to its files, and the product version it brings.
package com.adventnet.tools.update;

import java.util.Hashtable;

public class XmlData {
    private final Hashtable<String, UpdateData> contextTable = new Hashtable<>();
    private String productVersion;

    public Hashtable<String, UpdateData> getContextTable() {
        return contextTable;
    }

    public String getProductVersion() {
        return productVersion;
    }

    void setProductVersion(String version) {
        productVersion = version;
    }
}
