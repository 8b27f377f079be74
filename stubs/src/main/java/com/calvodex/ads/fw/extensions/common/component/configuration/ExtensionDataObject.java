// Stand-in for the maker's extension (configuration profile) framework: the top-level rows of a profile.
package com.calvodex.ads.fw.extensions.common.component.configuration;

import java.util.ArrayList;
import java.util.List;

public class ExtensionDataObject {

    private final List<ExtensionRow> rows = new ArrayList<>();

    public ExtensionRow newRow(String tableName) {
        ExtensionRow row = new ExtensionRow(tableName);
        rows.add(row);
        return row;
    }

    public List<ExtensionRow> getRows() {
        return rows;
    }
}
