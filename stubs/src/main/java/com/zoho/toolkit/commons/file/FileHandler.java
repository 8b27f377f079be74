// Stand-in for the maker's file toolkit: file operations behind one interface.
package com.zoho.toolkit.commons.file;

import java.io.IOException;
import java.nio.file.Path;

public interface FileHandler {
    void copyIntoDirectory(Path source, Path directory) throws IOException;
}
