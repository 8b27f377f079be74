// Stand-in for the maker's service-pack validator: a pack may be applied only while the server is down (no process holds the lock that H2 2.x takes on
// its database file, o365.mv.db under the o365.data.dir setting) and when the pack lists its files.
package com.adventnet.persistence;

import com.adventnet.tools.update.XmlData;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;

public class DefaultPatchValidator {

    public boolean allowProductUpgrade(Connection con, XmlData genpatchData) {
        return genpatchData != null && !genpatchData.getContextTable().isEmpty();
    }

    protected boolean isServerDown() {
        Path db = Paths.get(System.getProperty("o365.data.dir", "./data"), "o365.mv.db");
        if (!Files.exists(db)) {
            return true;
        }
        try (FileChannel channel = FileChannel.open(db, StandardOpenOption.WRITE); FileLock lock = channel.tryLock()) {
            return lock != null;
        } catch (OverlappingFileLockException | IOException e) {
            return false;
        }
    }

    /** The installer's check: the server is down and the upgrade is allowed. */
    public boolean validate(Connection con, XmlData genpatchData) {
        return isServerDown() && allowProductUpgrade(con, genpatchData);
    }
}
