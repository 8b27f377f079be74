// Stand-in for the maker's update state keeper: named steps done for the service pack being applied, kept in states.properties in its backup folder (server.home/backUpDir) so a later run sees them.
package com.zoho.update.state;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.Properties;

public class StateKeeper {

    private static File stateFile() {
        return Paths.get(System.getProperty("server.home", "."), System.getProperty("backUpDir", "Patch"), "states.properties").toFile();
    }

    private static Properties load() throws IOException {
        Properties states = new Properties();
        if (stateFile().exists()) {
            try (InputStream in = new FileInputStream(stateFile())) {
                states.load(in);
            }
        }
        return states;
    }

    public static synchronized boolean isSet(String state) {
        try {
            return load().containsKey(state);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void set(String state) {
        try {
            Properties states = load();
            states.setProperty(state, String.valueOf(System.currentTimeMillis()));
            stateFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(stateFile())) {
                states.store(out, "update states");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
