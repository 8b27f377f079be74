/*
 * Stores APF cache entries as files: each key maps to "<key>.txt" in apf/apf-cache under the
 * server.home system property, and the directory is created on demand for every call. A single
 * value is the whole file as UTF-8, and a list is one element per line, appended through toString.
 * put, get, putList, both getList variants and getListLength log exceptions and return null, an
 * empty list or 0 instead of throwing. remove and removeKeys have no catch.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.storage;

import com.calvodex.wsmfw.apf.acf.interfaces.storage.APFCacheStorageInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class APFCacheStorageImpl implements APFCacheStorageInterface {

    private static final Logger LOGGER = Logger.getLogger(APFCacheStorageImpl.class.getName());

    @Override
    public String put(String key, String value) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + key + ".txt";
            File file = new File(filePath);

            // Files.write with no options creates the file or truncates it, so put replaces any
            // earlier value.
            Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));

            // Reads the file back, so the returned string is what is on disk, or null if the read
            // fails.
            return this.get(key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in write to file cache :: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public String get(String key) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + key + ".txt";
            File file = new File(filePath);

            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            LOGGER.log(Level.FINE, "No file found for the action");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting from file cache :: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void putList(String key, List<Object> value) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + key + ".txt";
            File file = new File(filePath);
            // Opened in append mode, so calling putList twice with [a, b] leaves four lines.
            // Elements containing a line break come back as several entries.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
                for (Object obj : value) {
                    writer.write(obj.toString());
                    writer.newLine();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in writing list to file cache :: " + e.getMessage(), e);
        }
    }

    @Override
    public List<Object> getList(String key) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + key + ".txt";
            File file = new File(filePath);
            if (file.exists()) {
                // Files.lines decodes UTF-8, matching the writer, and the try-with-resources
                // closes the file handle.
                try (Stream<String> lines = Files.lines(file.toPath())) {
                    return lines.map(line -> (Object) line).collect(Collectors.toList());
                }
            } else {
                return new ArrayList<>();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in reading list from file cache :: " + e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    @Override
    public List<Object> getList(String key, long startRange, long endRange) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + key + ".txt";
            File file = new File(filePath);
            if (file.exists()) {
                int start = (int) startRange;
                int end = (int) endRange;
                try (Stream<String> lines = Files.lines(file.toPath())) {
                    return lines.skip(start - 1).limit(end - start + 1).map(line -> (Object) line).collect(Collectors.toList());
                }
            } else {
                return new ArrayList<>();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting list range from file cache :: " + e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    @Override
    public long getListLength(String key) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + key + ".txt";
            File file = new File(filePath);
            if (file.exists()) {
                try (Stream<String> lines = Files.lines(file.toPath())) {
                    // Counts lines, so the length equals the number of elements putList has
                    // appended.
                    return lines.count();
                }
            } else {
                return 0L;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting list length from file cache :: " + e.getMessage(), e);
        }
        return 0L;
    }

    @Override
    public void remove(String key) {
        String filePath = getBaseDirectoryPath() + File.separator + key + ".txt";
        File file = new File(filePath);
        if (file.exists()) {
            // The result of delete is ignored, and removing a missing key is a no-op.
            file.delete();
        }
    }

    @Override
    public void removeKeys(String[] keys) {
        for (String key : keys) {
            this.remove(key);
        }
    }

    private static String getBaseDirectoryPath() {
        // If server.home is unset, System.getProperty returns null and the path starts with the
        // text "null".
        String dirPath = System.getProperty("server.home") + File.separator + "apf" + File.separator + "apf-cache";
        File directory = new File(dirPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return dirPath;
    }
}
