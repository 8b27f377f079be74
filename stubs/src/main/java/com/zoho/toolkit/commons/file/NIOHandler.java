// Stand-in for the maker's file toolkit: FileHandler on java.nio.
package com.zoho.toolkit.commons.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class NIOHandler implements FileHandler {
    @Override
    public void copyIntoDirectory(Path source, Path directory) throws IOException {
        Files.createDirectories(directory);
        Files.copy(source, directory.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }
}
