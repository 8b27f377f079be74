// Stand-in for the maker's file utilities: copy, delete, property files, digests and jar entries, on java.nio.
package com.zoho.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class FileUtils {

    public static void copyFile(File src, File dest) throws IOException {
        if (dest.getParentFile() != null) {
            Files.createDirectories(dest.getParentFile().toPath());
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean deleteFile(File file) throws IOException {
        if (!file.exists()) {
            return false;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
        return true;
    }

    public static Properties readPropertyFile(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    public static void writeToFile(File file, Properties props, String comment) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, comment);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** SHA-256 of the file, in hex. */
    public static String getDigest(String filePath) throws Exception {
        return bytesToHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(filePath).toPath())));
    }

    /** Writes getDigest(filePath) to filePath.digest. */
    public static void generateDigestFile(String filePath) throws Exception {
        Files.write(new File(filePath + ".digest").toPath(), getDigest(filePath).getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isExistsInJar(String jarPath, String entryName) throws IOException {
        try (JarFile jar = new JarFile(jarPath)) {
            return jar.getEntry(entryName) != null;
        }
    }
}
