// Stand-in for the maker's update installer: one group of files listed in a service pack's inf.xml.
package com.adventnet.tools.update;

import java.util.Vector;

public class FileGroup {
    private final Vector<String> fileNames = new Vector<>();

    public Vector<String> getFileNameVector() {
        return fileNames;
    }
}
