// Stand-in for the maker's update installer: the file groups of one context of a service pack's inf.xml.
package com.adventnet.tools.update;

import java.util.Vector;

public class UpdateData {
    private final Vector<FileGroup> fileGroups = new Vector<>();

    public Vector<FileGroup> getContextVector() {
        return fileGroups;
    }
}
