// Stand-in for the maker's native library loader (the DLL_LOADER integration param names it): it loads the PowerShell
// native layer's stand-in, native/libo365psnative.so, from the class path (copied to a temp file when inside a jar).
package com.adventnet.mfw;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NativeLibraryLoader {

    private static final String LIBRARY = "native/libo365psnative.so";

    public static void loadDLL() throws Exception {
        URL url = NativeLibraryLoader.class.getClassLoader().getResource(LIBRARY);
        if (url == null) {
            throw new IllegalStateException(LIBRARY + " is not on the class path");
        }
        if ("file".equals(url.getProtocol())) {
            System.load(Paths.get(url.toURI()).toString());
            return;
        }
        Path copy = Files.createTempFile("libo365psnative", ".so");
        copy.toFile().deleteOnExit();
        try (InputStream in = url.openStream()) {
            Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
        }
        System.load(copy.toString());
    }
}
