/*
 * Prepares a move to the Java runtime that a service pack ships. isJREUpdated compares version
 * strings numerically, migrateJRE extracts the runtime archive into jre_new and may carry over the
 * current cacerts, and updateWrapper appends hook lines to wrapper text that the caller holds. The
 * methods share no state and take all input as arguments or properties.
 */
package com.calvodex.o365.ppm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Moves the product to the JRE a service pack ships: compares Java versions, unpacks ZIP_PATH_64 into jre_new
 * beside it for the prelaunch script to switch to, and adds that script to wrapper.conf.
 */
public class JREUpdater {

    /**
     * True when existing is the same as or newer than expected, compared part by part with missing
     * parts taken as 0: "1.8.0_472" against "17.0.2" gives [8,0,472] against [17,0,2], and 8 < 17
     * returns false, while "17" against "17.0.0" returns true; two strings without digits also
     * give true.
     */
    public static boolean isJREUpdated(String existingVersion, String expectedVersion) {
        int[] existing = numbers(existingVersion);
        int[] expected = numbers(expectedVersion);
        for (int i = 0; i < Math.max(existing.length, expected.length); i++) {
            int a = i < existing.length ? existing[i] : 0;
            int b = i < expected.length ? expected[i] : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    /** The numbers of a Java version, one of the Java 8 style ("1.8.0_472") read as 8.0.472. */
    private static int[] numbers(String version) {
        // The filter drops the empty piece that split yields when the string starts with a
        // non-digit, so "v17" reads as [17].
        return Arrays.stream(version.replaceFirst("^1\\.(?=\\d)", "").split("\\D+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    public static void migrateJRE(Properties prop) throws IOException {
        File zip = new File(prop.getProperty("ZIP_PATH_64"));
        Path target = zip.getAbsoluteFile().getParentFile().toPath().resolve("jre_new");
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entries whose normalized path would leave jre_new, such as "../x", are refused
                // with IOException, and files written by earlier entries stay.
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new IOException("Bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        // This runs after extraction, so the running JVM's cacerts replaces any that the archive
        // shipped; the flag must be exactly "true".
        if ("true".equals(prop.getProperty("COPY_SMARTCARD_CACERTS")) && Files.exists(cacerts)) {
            Files.createDirectories(target.resolve("lib/security"));
            Files.copy(cacerts, target.resolve("lib/security/cacerts"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Each call appends both lines again, and writing the buffer back is left to the caller.
     */
    public static void updateWrapper(StringBuilder contents) {
        String nl = System.getProperty("line.separator");
        contents.append("wrapper.event.jvm_prelaunch.command.argv.1=\"..\\bin\\adsf\\ADSChangeJRE.bat\"").append(nl);
        contents.append("wrapper.event.jvm_prelaunch.command.block=TRUE").append(nl);
    }
}
