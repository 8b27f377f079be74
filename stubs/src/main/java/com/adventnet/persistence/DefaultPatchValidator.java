// Stand-in for the maker's service-pack validator: a pack may be applied only while the server is down (its H2 database, o365 under the o365.data.dir setting, holds no lock file) and when the pack lists its files.
package com.adventnet.persistence;

import com.adventnet.tools.update.XmlData;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

public class DefaultPatchValidator {

    public boolean allowProductUpgrade(Connection con, XmlData genpatchData) {
        return genpatchData != null && !genpatchData.getContextTable().isEmpty();
    }

    protected boolean isServerDown() {
        return !Files.exists(Paths.get(System.getProperty("o365.data.dir", "./data"), "o365.lock.db"));
    }

    /** The installer's check: the server is down and the upgrade is allowed. */
    public boolean validate(Connection con, XmlData genpatchData) {
        return isServerDown() && allowProductUpgrade(con, genpatchData);
    }
}
