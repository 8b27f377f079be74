// Stand-in for the maker's startup file clean-up list: conf/startup_file_cleanup.txt under server.home, one path a line, for the server to delete when it next starts.
package com.zoho.framework.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FileCleanUpTracker {
    private static final FileCleanUpTracker INSTANCE = new FileCleanUpTracker();

    public static FileCleanUpTracker getInstance() {
        return INSTANCE;
    }

    private Path listFile() {
        return Paths.get(System.getProperty("server.home", "."), "conf", "startup_file_cleanup.txt");
    }

    private List<String> read() throws IOException {
        return Files.exists(listFile()) ? new ArrayList<>(Files.readAllLines(listFile(), StandardCharsets.UTF_8)) : new ArrayList<>();
    }

    public synchronized void addToCleanupOnStartup(Path path) throws IOException {
        List<String> entries = read();
        String entry = path.toAbsolutePath().normalize().toString();
        if (!entries.contains(entry)) {
            entries.add(entry);
            Files.createDirectories(listFile().getParent());
            Files.write(listFile(), entries, StandardCharsets.UTF_8);
        }
    }

    public synchronized void removeFromCleanupOnStartup(Path path) throws IOException {
        List<String> entries = read();
        if (entries.remove(path.toAbsolutePath().normalize().toString())) {
            Files.write(listFile(), entries, StandardCharsets.UTF_8);
        }
    }
}
