// Stand-in for the maker's persistence framework: starts and stops the embedded H2 database and answers the persistence
// configuration (conf/Persistence/persistence-configurations.xml under server.home, else the defaults of an embedded database).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistenceInitializer {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, Properties> PROPS = new ConcurrentHashMap<>();

    static {
        defaults();
    }

    private PersistenceInitializer() {
    }

    private static void defaults() {
        VALUES.clear();
        PROPS.clear();
        VALUES.put("DBName", "postgres");
        VALUES.put("StartDBServer", "false");
    }

    /** True when this run found the database empty and loaded the schema into it. */
    public static boolean isColdStart() {
        try {
            return RelationalAPI.getInstance().isColdStart();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the database " + RelationalAPI.getURL(), e);
        }
    }

    /** Opens the database (loading the schema on a cold start). */
    public static void initializeDB(String confDir) throws SQLException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.isValid(1);
        }
    }

    public static void initializeRelationalAPI(String confDir) throws SQLException {
        initializeDB(confDir);
    }

    public static void initializeMickey(boolean startDB) throws SQLException {
        initializeDB(null);
    }

    public static void initializeSeqGenerator() throws SQLException {
        initializeDB(null);
    }

    public static void initializePreprocessor() throws SQLException {
        initializeDB(null);
    }

    public static void stopDB() {
        RelationalAPI.getInstance().closeDB();
    }

    /** Reads conf/Persistence/persistence-configurations.xml: &lt;configuration name="" value=""/&gt;, or with &lt;property name="" value=""/&gt; children. */
    public static void loadPersistenceConfigurations() throws Exception {
        defaults();
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml");
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("configuration");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                NodeList children = e.getElementsByTagName("property");
                if (children.getLength() == 0) {
                    VALUES.put(e.getAttribute("name"), e.getAttribute("value"));
                    continue;
                }
                Properties props = new Properties();
                for (int j = 0; j < children.getLength(); j++) {
                    Element p = (Element) children.item(j);
                    props.setProperty(p.getAttribute("name"), p.getAttribute("value"));
                }
                PROPS.put(e.getAttribute("name"), props);
            }
        }
    }

    public static String getConfigurationValue(String name) {
        return VALUES.get(name);
    }

    public static Properties getConfigurationProps(String name) {
        return PROPS.get(name);
    }

    public static String getDBParamsFilePath() {
        return System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "database_params.conf";
    }

    /** The database parameters of a params file, or of the embedded database (url, username, password, drivername). */
    public static Properties getDBProps(String paramsFile) throws IOException {
        Properties props = new Properties();
        props.setProperty("url", RelationalAPI.getURL());
        props.setProperty("username", "");
        props.setProperty("password", "");
        props.setProperty("drivername", "org.h2.Driver");
        File file = new File(paramsFile);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    public static Properties getDBProps() {
        try {
            return getDefaultDBProps();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Properties getDefaultDBProps() throws IOException {
        return getDBProps(getDBParamsFilePath());
    }

    /** Loads a module's personality configuration (conf/&lt;module&gt;/personality-configuration.xml), when it has one. */
    public static void loadPersonality(String moduleName, String moduleDir) throws Exception {
        File file = new File(moduleDir, "personality-configuration.xml");
        if (file.isFile()) {
            PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName, file.toURI().toURL());
        }
    }
}
