/*
 * Prepares the JVM and the database for patch install and revert plugins, then offers helpers
 * those plugins call. init fixes server paths and config-file properties, and initLog redirects
 * logging and the standard streams. initializeForInstall or initializeForRevert then set
 * UpdateOperation and backUpDir before initializeMicKey starts the DB and loads the dictionaries
 * and modules. State is shared through static fields (patch version, context, PPM file list, the
 * initialized flag) and system properties such as UpdateOperation, STARTING_TO_PROCESS, server.dir
 * and backUpDir. Other helpers re-encrypt configuration values, run commands and stream their
 * output, edit Postgres conf files, stop the DB and check digests.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.util.OSCheckUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileCleanUpTracker;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.mickey.crypto.DESUtil;
import com.zoho.tools.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is will be used by all UpdateManager Plugins.
 * This class will provide required class/methods for UpdateManager plugins
 */
public class UpdateManagerUtil {

    /**
     * This will be set while installing patch.
     */
    public static final int INSTALL = 1;

    /**
     * This will be set while reverting patch.
     */
    public static final int REVERT = 2;

    /**
     * This will be set while Starting to install module alone.
     */
    public static final int INSTALL_STARTED = 1;

    /**
     * This will be set while initializing mickey in installing process.
     */
    public static final int INSTALL_INIT = 2;

    /**
     * This will be set while initializing logs in installing process.
     */
    public static final int INSTALL_INIT_LOGS = 3;

    /**
     * This will be set while initializing Mickey while installing process.
     */
    public static final int INSTALL_INITIALIZE_MICKEY = 4;

    /**
     * This will be set while updating meta-dd in installing process.
     */
    public static final int INSTALL_UPDATE_META_DD = 5;

    /**
     * This will be set while generating personality xml's while installing
     * process.
     */
    public static final int INSTALL_PERS_XML_GENERATION = 6;

    /**
     * This will be set while updating data-dictionary.xml in installing process.
     */
    public static final int INSTALL_UPDATE_DD = 7;

    /**
     * This will be set while updating dynamic-value-handlers.xml while installing
     * process.
     */
    public static final int INSTALL_UPDATE_DVH = 8;

    /**
     * This will be set while updating personality's in installing module.
     */
    public static final int INSTALL_UPDATE_PERS_XMLS = 9;

    /**
     * This will be set while updating DOXML in installing process.
     */
    public static final int INSTALL_UPDATE_DOXMLS = 10;

    /**
     * This will be set while completing installation of moudle.
     */
    public static final int INSTALL_COMPLETED = 11;

    /**
     * This will be set after completing installation of module while stopping the
     * DB.
     */
    public static final int INSTALL_STOPDB = 12;

    /**
     * This will be set while Starting to revert module alone.
     */
    public static final int REVERT_STARTED = 12;

    /**
     * This will be set while initializing mickey in revert process.
     */
    public static final int REVERT_INIT = 13;

    /**
     * This will be set while initializing logs in reverting process.
     */
    public static final int REVERT_INIT_LOGS = 14;

    /**
     * This will be set while initializing mickey while reverting process.
     */
    public static final int REVERT_INITIALIZE_MICKEY = 15;

    /**
     * This will be set while updating meta-dd while reverting process.
     */
    public static final int REVERT_UPDATE_META_DD = 16;

    /**
     * This will be set while updating data-dictionary.xml while reverting process.
     */
    public static final int REVERT_UPDATE_DD = 17;

    /**
     * This will be set while updating dynamic-value-handlers.xml while reverting
     * process.
     */
    public static final int REVERT_UPDATE_DVH = 18;

    /**
     * This will be set while updating personalities while reverting process.
     */
    public static final int REVERT_UPDATE_PERS_XMLS = 19;

    /**
     * This will be set while updating DOXMLs while reverting process.
     */
    public static final int REVERT_UPDATE_DOXMLS = 20;

    /**
     * This will be set after completing revert of the module.
     */
    public static final int REVERT_COMPLETED = 21;

    /**
     * Logger Object
     */
    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());

    /**
     * contains files available in PPM
     */
    private static List<String> filesInPPM = new ArrayList<String>();

    /**
     * Stores Patch version name
     */
    private static String patchVersionName = null;

    /**
     * Stores Patch context
     */
    private static String patchContext = null;

    /**
     * This will be set to true if Mickey Initialize was Executed.
     */
    private static boolean isMickeyInitialized = false;

    /**
     * Defines the OS Name
     */
    private static final String OSNAME = System.getProperty("os.name").trim();
    
    /**
     * This will be set to true only if OS is windows
     */
    private static boolean isWindows = false;

    static {
        // Runs once at class load. Any os.name containing "windows", in any case, sets the flag to
        // true. The Linux, SunOS and Mac branch and every other OS name leave it at its default of
        // false.
        if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows")) {
            isWindows = true;
        } else if (OSNAME.toLowerCase(Locale.ENGLISH).equals("linux") || OSNAME.toLowerCase(Locale.ENGLISH).equalsIgnoreCase("sunos") || OSNAME.toLowerCase(Locale.ENGLISH).contains("mac os")) {
        	isWindows = false;
		}
	}

    /**
     * Returns true if it is Windows otherwise false;
     */
    public static boolean isWindows() {
        // Returns the flag cached at class load, not a fresh check. getPostgresVersion uses it to
        // add ".exe", executeCommand uses it to always run commands directly, and
        // changePermissionOfFile uses it to skip chmod.
        return isWindows;
    }

    /**
     * To get the directory where UDT serializable files be stored.
     */
    private static final String DATA_TYPE_CONF_DIR = System.getProperty("server.home") + File.separator + "conf" + File.separator + "udt";
    
    /**
     * Defines if GUI or CUI
     */
    private static final boolean IS_GUI;
    
    static {
    	// Captured once when the class loads, so displayError keeps using this value even if the
    	// UpdateManager mode changes later in the same JVM.
    	IS_GUI = UpdateManager.isGUI();
	}

    /**
     * Only static members are offered, so no instances are created.
     */
    private UpdateManagerUtil() {

    }

    /**
     * Returns the live static list rather than a copy, so changes made by the caller are seen by
     * isExistInPPM.
     */
    static List<String> getFilesInPPM() {
        return filesInPPM;
    }

    /**
     * This method will revert the back to console logs. (Which means Unlocking
     * Standard out from the Logger)
     */
    public static void revertToConsoleLog() {
        // Undoes the redirection installed at the end of initLog. Both stdout and stderr go back
        // to the same ConsoleOut.out stream.
        System.setOut(ConsoleOut.out);
        System.setErr(ConsoleOut.out);
    }

    /**
     * This method returns the Patch Version
     * @return String patch version name
     */
    public static String getPatchVersion() {
        // The value is null until init has stored the "patchversion" property.
        LOGGER.log(Level.INFO, "Returning Patch version [[0]]", patchVersionName);
        return patchVersionName;
    }

    /**
     * This method returns the Patch Context
     *
     * @return String patch context name
     */
    public static String getPatchContext() {
        // The value is null until init has stored the "context" property.
        LOGGER.log(Level.INFO, "Returning Patch context [[0]]", patchContext);
        return patchContext;
    }

    public static DataObject getAllModuleDO() throws Exception {
        // A null criteria fetches every Module row. The database and DataAccess must already be
        // usable, so this belongs after initializeMicKey has succeeded.
        return DataAccess.get("Module", (Criteria) null);
    }

    public static void loadAllDVH() throws Exception {
        // Parses the persistence-level handlers from the classpath first. It then parses each
        // module's server.home/conf/<MODULENAME>/dynamic-value-handlers.xml in the row order of
        // the Module DataObject, so later modules are parsed after earlier ones.
        DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();

        //load for persistence
        dvhrep.parse(DataDictionary.class.getResource("conf/dynamic-value-handlers.xml"));

        Iterator moduleItr = getAllModuleDO().getRows("Module");
        while (moduleItr.hasNext()) {
            Row moduleRow = (Row) moduleItr.next();
            String moduleName = (String) moduleRow.get("MODULENAME");
            Path dvhPath = Paths.get(System.getProperty("server.home"), "conf", moduleName, "dynamic-value-handlers.xml");

            File dvhFile = dvhPath.toFile();

            // A module without this file is skipped silently, with no error and no log entry.
            if (dvhFile.exists()) {
                dvhrep.parse(dvhFile.toURI().toURL());
            }
        }
    }

    public static void loadPersonalities() throws Exception {
        // load for persistence
        URL persURL = DataDictionary.class.getResource("conf/personality-configuration.xml");
        // Loads the persistence personality configuration under the name "Persistence" before any
        // module. Unlike loadAllDVH, it does not check whether the module directory exists, so an
        // absent directory is left to PersistenceInitializer.loadPersonality to handle.
        PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence", persURL);

        DataObject allModuleDO = getAllModuleDO();
        Iterator moduleItr = allModuleDO.getRows("Module");
        while (moduleItr.hasNext()) {
            Row moduleRow = (Row) moduleItr.next();
            String moduleName = (String) moduleRow.get("MODULENAME");
            Path moduleDir = Paths.get(System.getProperty("server.home"), "conf", moduleName);
            PersistenceInitializer.loadPersonality(moduleName, moduleDir.toString());
        }
    }

    /**
     * This will initialize the Logger.
     *
     * @param homeDir
     * @throws Exception
     */
    public static void initLog(String homeDir, Properties properties) throws Exception {
        // The phase is recorded before any file work, so a failure later in this method leaves the
        // INIT_LOGS state visible. When UpdateOperation is unset it is treated as INSTALL.
        if (System.getProperty("UpdateOperation", String.valueOf(INSTALL)).equals(String.valueOf(REVERT))) {
            setProcessorState(REVERT_INIT_LOGS);
        } else {
            setProcessorState(INSTALL_INIT_LOGS);
        }
        // The log.enabled system property makes the file configuration happen at most once per
        // JVM. The finally block sets it to true even when configuring failed, so later calls skip
        // this block.
        if (System.getProperty("log.enabled", "false").equals("false")) {
            new File(homeDir + "/logs").mkdirs();
            // A umlog.file system property overrides the pattern. Otherwise the patch version
            // becomes a prefix: with patchversion "5.1" the pattern is
            // <homeDir>/logs/5.1-updatemanagerlog%g.txt, and %g is the FileHandler generation
            // number.
            String logFile = System.getProperty("umlog.file");

            if (logFile == null) {
                String patchVersion = properties.getProperty("patchversion");
                if (patchVersion != null) {
                    patchVersion = patchVersion + '-';
                } else {
                    patchVersion = "";
                }
                logFile = homeDir + "/logs/" + patchVersion + "updatemanagerlog%g.txt";
            }
            Properties props = new Properties();
            //put handlers
            props.setProperty("handlers", "java.util.logging.FileHandler");

            //put level
            props.setProperty(".level", "INFO");

            //file pattern
            props.setProperty("java.util.logging.FileHandler.pattern", logFile);

            // Each log file is capped at 10,000,000 bytes, and the next line keeps 20 rotating
            // generations, so old output is dropped once all 20 files are full.
            props.setProperty("java.util.logging.FileHandler.limit", "10000000");

            props.setProperty("java.util.logging.FileHandler.count", "20");

            props.setProperty("java.util.logging.FileHandler.formatter", "java.util.logging.SimpleFormatter");

            FileOutputStream fos = null;
            InputStream in = null;
            try {

                // The properties are stored to logs/upmgrlog.props and read back because
                // LogManager.readConfiguration takes a stream. Reading it resets the whole JVM
                // logging configuration, replacing any handlers configured earlier.
                fos = new FileOutputStream(homeDir + "/logs/upmgrlog.props");
                props.store(fos, "Logger for UpdateManager");
                in = new FileInputStream(homeDir + "/logs/upmgrlog.props");
                LogManager.getLogManager().readConfiguration(in);
                LOGGER.log(Level.INFO, "\n\n");
            } finally {

                if (in != null) {
                    in.close();
                }
                if (fos != null) {
                    fos.close();
                }

                System.setProperty("log.enabled", "true");
            }
        }
        //Locking Standard Out from displaying to the Console (swingConsole)
        System.setOut(new DummyLogger(true));
        // Runs on every call, even when the file configuration was skipped. From here on,
        // System.out and System.err writes become INFO records on the SYSOUT and SYSERR loggers
        // instead of console output.
        System.setErr(new DummyLogger(false));
    }

    /**
     * Initialize the Database
     *
     * @throws Exception
     */
    public static void initializeDB() throws Exception {
        // The configuration is loaded first because the DBName and StartDBServer values are read
        // from it just below.
        PersistenceInitializer.loadPersistenceConfigurations();

        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        String startDBServer = PersistenceInitializer.getConfigurationValue("StartDBServer");

        // The version probe is used only for a bundled Postgres that this product starts, and only
        // while UpdateManager reports current state 10. Every other case goes through the standard
        // initializeDB with server.conf.
        if ((dbName.equalsIgnoreCase("postgres")) && (startDBServer.equalsIgnoreCase("true")) && (UpdateManager.getUpdateState().getCurrentState() == 10)) {
            // The first 22 characters of the probe line are dropped, and the first two
            // dot-separated parts of the rest are read as major.minor. A remainder "10.5" gives
            // 10.5 >= 10, which takes the adapter path. A remainder "9.6.3" gives 9.6, which takes
            // the standard path. A remainder without a dot throws ArrayIndexOutOfBoundsException.
            String version = getPostgresVersion(System.getProperty("db.home"));
            version = version.substring(22, version.length());
            String[] versionSplit = version.split("\\.");
            if (new Float(versionSplit[0] + "." + versionSplit[1]) >= new Float("10")) {
                initializePostgresDBWithOlderSource();
            } else {
                PersistenceInitializer.initializeDB(System.getProperty("server.conf"));
            }
        } else {
            PersistenceInitializer.initializeDB(System.getProperty("server.conf"));
        }
    }

    /**
     * Initializes only the RelationalAPI and then lets the DB adapter set up the database from its
     * own URL and credentials, instead of running the full PersistenceInitializer.initializeDB.
     */
    private static void initializePostgresDBWithOlderSource() throws Exception {
        // Sets up the bundled DB directly through the DB adapter.
        PersistenceInitializer.initializeRelationalAPI(System.getProperty("server.conf"));
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        Properties dbProperties = dbAdapter.getDBProps();
        String startDB = PersistenceInitializer.getConfigurationValue("StartDBServer");

        // Because && binds tighter than ||, setup happens in two cases. The first is when the
        // configuration value, the StartDBServer system property and the adapter's lack of its own
        // StartDBServer entry all agree. The second is when the adapter properties themselves say
        // "true".
        if (startDB != null && (startDB.equalsIgnoreCase("true") && "true".equalsIgnoreCase(System.getProperty("StartDBServer")) && dbProperties.getProperty("StartDBServer") == null)
                || Boolean.valueOf(dbProperties.getProperty("StartDBServer", "false"))) {

            // The adapter's db.home is preferred and the system property is the fallback. The path
            // must be an existing directory, otherwise a PersistenceException stops the setup
            // before setUpDB is reached.
            String dbHome = dbProperties.getProperty("db.home", System.getProperty("db.home"));
            File dbFolder = new File(dbHome).getAbsoluteFile();
            if (!dbFolder.exists() || !dbFolder.isDirectory()) {
                throw new PersistenceException("No DB is bundled with this product.");
            }
            String url = dbProperties.getProperty("url");
            String userName = dbProperties.getProperty("username");
            String password = dbProperties.getProperty("password");
            dbAdapter.setUpDB(url, userName, password);
        }
    }

    /**
     * Load the Meta DD of the Persistence alone.
     *
     * @throws MetaDataException
     */
    static void loadMetaDDXML() throws MetaDataException {
        // Resolved as a classpath resource relative to the DataDictionary class, so it comes from
        // the installed persistence jar rather than from the patch.
        URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
        MetaDataAccess.loadDataDictionary(metaDDURL, false);
        LOGGER.log(Level.INFO, "Loaded the meta-dd of persistence from existing jar.");
    }

    /**
     * Load the Persistence DD alone.
     * Note:- only latest base layer. No customer layer information
     * @throws MetaDataException
     */
    static void loadPersistenceDDXML() throws MetaDataException {
        // Called by initializeMicKey after loadMetaDDXML, so the meta definitions are already
        // present when this dictionary is parsed.
        LOGGER.log(Level.INFO, "Loading Persistence dd via MetaDataAccess.loadDataDictionary API");
        URL persistenceDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
        MetaDataAccess.loadDataDictionary(persistenceDDURL, false);
    }

    protected static void validateCryptTag(ConfigurationParser parser) {
        // Two rules apply. If the old installation used the marker value MLITE_ENCRYPT_DECRYPT, a
        // new CryptTag must be absent or equal that marker. If the old tag was anything else, the
        // new CryptTag must equal it exactly, so an absent new value is rejected too. A missing
        // oldCryptTag product stat throws NullPointerException.
        if ((UpdateManager.getProductStat("oldCryptTag").equals("MLITE_ENCRYPT_DECRYPT")) && (parser.getConfigurationValue("CryptTag") != null) && (!parser.getConfigurationValue("CryptTag").equals("MLITE_ENCRYPT_DECRYPT"))) {
            throw new IllegalArgumentException("product-specific CryptTag is not supported. It has to be generated installation specific. Try migration after removing \"CryptTag\" configuration from configuration file.");
        }
        if ((!UpdateManager.getProductStat("oldCryptTag").equals("MLITE_ENCRYPT_DECRYPT")) && (!UpdateManager.getProductStat("oldCryptTag").equals(parser.getConfigurationValue("CryptTag")))) {
            throw new IllegalArgumentException("Change of \"CryptTag\" configuration is not supported during ppm.");
        }
    }

    protected static void handleEncryptionAlgorithm() throws Exception {
        // The ENCRYPTED_KEY_HANDLED_ONCE product stat, kept by UpdateManager, makes this
        // re-encryption run at most once. It is set only when the method reaches its end or finds
        // the old and new algorithms equal.
        if (Boolean.valueOf(UpdateManager.getProductStat("ENCRYPTED_KEY_HANDLED_ONCE"))) {
            LOGGER.info("Encrypted keys already handled, hence skipped.");
            return;
        }
        // Reads persistence-configurations.xml directly under server.home, defaulting to the
        // working directory. The crypt tag is validated before anything is decrypted or written,
        // so a rejected tag change aborts with nothing altered.
        String fileName = Paths.get(System.getProperty("server.home", "."), "conf", "Persistence", "persistence-configurations.xml").toString();
        ConfigurationParser parser = new ConfigurationParser(fileName);
        validateCryptTag(parser);
		String algorithm = parser.getConfigurationValue("cryptAlgo");
		// When no cryptAlgo is configured, the new algorithm is taken to be aes256.
		algorithm = algorithm == null ? "aes256" : algorithm;
        LOGGER.info("The algorithm returned from the implemented EnDecrypt class - " + algorithm);
        int algo = EnDecryptUtil.getIntValueForAlgorithm(algorithm);
        // An old algorithm named "des" maps to 0, which encrypt and decrypt treat as DESUtil. Any
        // other name goes through EnDecryptUtil. When the old and new numbers match, nothing is
        // rewritten and the stat is marked handled.
        int oldCryptAlgo = (UpdateManager.getProductStat("oldCryptAlgo").equals("des")) ? 0 : EnDecryptUtil.getIntValueForAlgorithm(UpdateManager.getProductStat("oldCryptAlgo"));
        if (oldCryptAlgo == algo) {
            LOGGER.info("The algorithm used in old and new build are same.");
            UpdateManager.setProductStats("ENCRYPTED_KEY_HANDLED_ONCE", "true");
            return;
        }
        EnDecryptUtil.setCryptTag(UpdateManager.getProductStat("oldCryptTag"));
        HashMap<String, Properties> persConfProps = new HashMap<>();
        Properties mssqlProperties = parser.getConfigurationProps("mssql");
        Properties mssqlEncryptedProperties = new Properties();
        // For each SQL Server property that holds encrypted data, the value is decrypted with the
        // old algorithm and re-encrypted with the new one. An IllegalArgumentException from
        // decrypt is taken to mean the value was plain text, so it is kept as is.
        for (String encryptedKey : PersistenceUtil.getEncryptedSqlServerProps()) {
            String originalValue = mssqlProperties.getProperty(encryptedKey);
            // Absent or blank values have nothing to convert and are skipped.
            if (originalValue == null || originalValue.trim().isEmpty()) {
                continue;
            }
            String valueAfterDecryptWithOldAlgorithm;
            try {
                valueAfterDecryptWithOldAlgorithm = decrypt(originalValue, oldCryptAlgo);
            } catch (IllegalArgumentException e) {
                valueAfterDecryptWithOldAlgorithm = originalValue;
            }
            // A decrypt result equal to its input means the value was not encrypted under the old
            // algorithm, so it is left untouched. Only a ciphertext that actually changes is
            // queued. For example, C decrypts to P, P encrypts to C2, and C2 is stored when it
            // differs from C.
            if (!originalValue.equals(valueAfterDecryptWithOldAlgorithm)) {
                String valueToBeUpdated = encrypt(valueAfterDecryptWithOldAlgorithm, algo);
                if (!originalValue.equals(valueToBeUpdated)) {
                    mssqlEncryptedProperties.setProperty(encryptedKey, valueToBeUpdated);
                }
            }
        }
        // The mssql group is handed to the writer only when at least one of its values changed.
        if (!mssqlEncryptedProperties.isEmpty()) {
            persConfProps.put("mssql", mssqlEncryptedProperties);
        }
        HashMap<String, String> persConfValues = new HashMap<>();
        // Same conversion as the SQL Server loop, applied to the general persistence configuration
        // keys, with an extra fallback for LVInstance.
        for (String encryptedKey : PersistenceUtil.getEncryptedConfigurations()) {
            String originalValue = parser.getConfigurationValue(encryptedKey);
            if (originalValue == null || originalValue.trim().isEmpty()) {
                continue;
            }
            String valueAfterDecryptWithOldAlgorithm;
            try {
                valueAfterDecryptWithOldAlgorithm = decrypt(originalValue, oldCryptAlgo);
            } catch (IllegalArgumentException e) {
                valueAfterDecryptWithOldAlgorithm = originalValue;
            }
            if (!originalValue.equals(valueAfterDecryptWithOldAlgorithm)) {
                //encrypted with oldCryptAlgo
                String valueToBeUpdated = encrypt(valueAfterDecryptWithOldAlgorithm, algo);
                if (!originalValue.equals(valueToBeUpdated)) {
                    persConfValues.put(encryptedKey, valueToBeUpdated);
                }
            } else if (encryptedKey.equals("LVInstance")) {
                //LVInstance may still be DES encrypted; re-encrypt it with the new algorithm
                String desDecryptedLVInstance = decrypt(originalValue, 0);
                // Reached only when the old-algorithm decrypt left LVInstance unchanged. It is
                // then tried as a DES value with algorithm 0, and if that yields something
                // different it is re-encrypted with the new algorithm. Unlike the earlier decrypt
                // calls, an IllegalArgumentException here is not caught.
                if (!originalValue.equals(desDecryptedLVInstance)) {
                    String valueToBeUpdated = encrypt(desDecryptedLVInstance, algo);
                    persConfValues.put(encryptedKey, valueToBeUpdated);
                }
            }
        }
        // Files are touched only when some value changed. customer.config must be set, as init
        // does, and backUpDir must be set, as the initializeFor methods do. The customer-config
        // backup is copied only if no backup exists yet, so a rerun keeps the first copy.
        if (!persConfProps.isEmpty() || !persConfValues.isEmpty()) {
            File customerConfigFile = new File(System.getProperty("customer.config"));
            String backUpDir = getBackUpDir();
            File backUpCustomerConf = Paths.get(backUpDir, "customerConf", "customer-config.xml").toFile();
            if (!backUpCustomerConf.exists() && customerConfigFile.exists()) {
                FileUtils.copyFile(customerConfigFile, backUpCustomerConf);
            }
            if (!customerConfigFile.exists()) {
                File touchFile = Paths.get(backUpDir, "customerConf", "customerConfigCreated").toFile();
                if (!touchFile.getParentFile().exists()) {
                    // mkdir creates only the last directory level. If backUpDir itself is missing,
                    // the directory is not created and the following createNewFile throws
                    // IOException.
                    touchFile.getParentFile().mkdir();
                }
                // When no customer-config file exists yet, this marker under
                // backUpDir/customerConf records that fact.
                touchFile.createNewFile();
                LOGGER.info("Created a touch file to ensure customer-config is created by Mickey");
            }
            LOGGER.info("Going to write properly encrypted data to configuration files");
            // The changed general values and the changed property groups are written together in
            // one call.
            ConfigurationParser.writeExtendedPersistenceConfFile(persConfValues, persConfProps, null, null);
            LOGGER.info("Encrypted data have been written to configuration files");
        }
        // Marks the work done and then switches EnDecryptUtil to the tag from the new
        // configuration, so later encryption uses the new setup.
        UpdateManager.setProductStats("ENCRYPTED_KEY_HANDLED_ONCE", "true");
        EnDecryptUtil.setCryptTag(parser.getConfigurationValue("CryptTag"));
    }

    /**
     * A null algorithm falls back to the cryptAlgo in the currently loaded persistence
     * configuration. Algorithm 0 selects DESUtil and any other number is passed to CryptoUtil.
     */
    protected static String encrypt(String value, Integer algorithm) throws Exception {
        if (algorithm == null) {
            algorithm = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));
        }
        //des alone
        if (algorithm == 0) {
            return DESUtil.encrypt(value);
        } else {
            return CryptoUtil.encrypt(value, algorithm);
        }
    }

    /**
     * When the loaded configuration has no cryptAlgo, DES is used whatever algorithm is passed, so
     * results in handleEncryptionAlgorithm depend on what PersistenceInitializer has loaded.
     * Otherwise a null argument means the configured algorithm, 0 means DES, and any other value
     * goes to CryptoUtil.
     */
    protected static String decrypt(String value, Integer algorithm) throws Exception {
        if (PersistenceInitializer.getConfigurationValue("cryptAlgo") == null) {
            // when there is no cryptAlgo configured, default algorithm is des
            return DESUtil.decrypt(value);
        } else {
            if (algorithm == null) {
                algorithm = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));
            }
            //des alone
            if (algorithm == 0) {
                return DESUtil.decrypt(value);
            } else {
                return CryptoUtil.decrypt(value, algorithm);
            }
        }
    }

    /**
     * This method will initialize the Mickey -> operations on DB, migration of Old
     * Format to new format
     * @throws Exception
     */
    public static boolean initializeMicKey() throws Exception {
        // A repeat call returns true without doing any work. The flag is set only after every load
        // step succeeds, so a false return or an exception leaves it unset and a later call starts
        // over.
        if (isMickeyInitialized) {
            LOGGER.log(Level.WARNING, "mickey already initialized.");
            return true;
        }
        // Reads UpdateOperation without a default, so it must already be set, as
        // initializeForInstall and initializeForRevert do. An unset property throws
        // NullPointerException here.
        if (System.getProperty("UpdateOperation").equals(String.valueOf(REVERT))) {
            setProcessorState(REVERT_INITIALIZE_MICKEY);
        } else {
            setProcessorState(INSTALL_INITIALIZE_MICKEY);
        }

        // The DB must be running before the table check. A missing SeqGenState table is taken to
        // mean there is no schema, so migration is skipped and false is returned; both callers
        // then stop the DB.
        initializeDB();
        if (!isDBHasTables("SeqGenState")) {
            LOGGER.log(Level.INFO, "\n\nNO TABLES EXISTS IN DB. Hence, ignoring migration process.\n\n");
            return false;
        }

        LOGGER.log(Level.INFO, "Updating Migration Status");
        // Writes status 6 into every ServerStatus row, which the following log line reports as
        // MIGRATION_INVOKED.
        updateStatus(6);
        LOGGER.log(Level.INFO, "Updated Migration Status :: MIGRATION_INVOKED");
        /*Load Extended DD before loading the DD or any attributes*/
        loadExtendedDDConfiguration();
        // Only failures in these three load steps stop the DB before being rethrown. Failures in
        // initializeDB, updateStatus or loadExtendedDDConfiguration propagate with the DB left
        // running.
        try {
            /*Load Persistence DD alone*/
            loadMetaDDXML();

            loadPersistenceDDXML();

            loadNonPersistenceModule();
        } catch (Exception e) {
            stopDB();
            throw e;
        }
        isMickeyInitialized = true;
        return true;
    }

    /**
     * This method will load the Extended DD.
     * @throws Exception
     */
    protected static void loadExtendedDDConfiguration() throws Exception {
        // Collects each module's conf/<module>/extended_dd.attr that exists as a regular file, in
        // module order from module.xml. It calls loadCustomAttributes only when at least one such
        // file was found.
        String moduleFilePath = Paths.get(System.getProperty("server.home"), "conf", "module.xml").toString();
        List<String> moduleNames = getModuleNames(moduleFilePath);
        List<URL> extFilePaths = new ArrayList<URL>();
        for (String moduleName : moduleNames) {
            File confFilePath = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator + "extended_dd.attr");
            if (confFilePath.exists() && confFilePath.isFile()) {
                extFilePaths.add(confFilePath.toURI().toURL());
            }
        }
        if (!extFilePaths.isEmpty()) {
            MetaDataUtil.loadCustomAttributes(extFilePaths, false, false);
        }
    }

    /**
     * To get the list of Modules
     * @param filePath
     * @return
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    protected static List<String> getModuleNames(String filePath) throws SAXException, IOException, ParserConfigurationException {
        // Reads the direct child elements of the module.xml root and orders them by their integer
        // moduleorder attribute through a TreeMap. For example, orders 2 "B" and 1 "A" give [A,
        // B]. A repeated order keeps only the last name read, and a missing or non-numeric
        // moduleorder throws NumberFormatException.
        List<String> moduleNames = new ArrayList<String>();
        File moduleXml = new File(filePath);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // module.xml needs no external entities
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(moduleXml);
        NodeList nList = doc.getDocumentElement().getChildNodes();
        TreeMap<Integer, String> moduleOrderVsModuleName = new TreeMap<Integer, String>();
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            // Text, whitespace and comment nodes between module entries are skipped; only element
            // nodes carry module data.
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                moduleOrderVsModuleName.put(Integer.parseInt(eElement.getAttribute("moduleorder")), eElement.getAttribute("modulename"));
            }
        }
        for (Integer key : moduleOrderVsModuleName.keySet()) {
            moduleNames.add(moduleOrderVsModuleName.get(key));
        }
        return moduleNames;
    }

    /**
     * Steps run in order: UDTs, the sequence generator, the preprocessor, then SchemaBrowserUtil
     * is marked ready and loads every data dictionary, and finally the operation handler is
     * registered. An IllegalAccessError from either initializer is logged and loading continues.
     */
    static void loadNonPersistenceModule() throws Exception {
        loadUDT();
        try {
            LOGGER.log(Level.INFO, "Going to initialize SeqGenerator.");
            PersistenceInitializer.initializeSeqGenerator();
            LOGGER.log(Level.INFO, "Going to initialize Preprocessor for SAS setup.");
            PersistenceInitializer.initializePreprocessor();

        } catch (IllegalAccessError accessError) {
            LOGGER.log(Level.SEVERE, accessError.getMessage());
        }

        SchemaBrowserUtil.setReady(true);

        SchemaBrowserUtil.loadAllDDs();
        LOGGER.info("All Modules loaded successfully...");
        Operation.setOperationHandler("OperationHandler");
    }

    static void loadUDT() throws Exception {
        // Depends on server.dir, which init sets. DataTypeManager is initialized only when
        // conf/udt exists as a directory; otherwise the step is logged and skipped.
        Path udtDirectoryPath = Paths.get(getServerDir(), "conf", "udt");
        File udtDirectory = udtDirectoryPath.toFile();
        if (udtDirectory.isDirectory()) {
            LOGGER.log(Level.INFO, "Loading UDTs from directory :: {0}", udtDirectory.getCanonicalPath());
            DataTypeManager.initialize();
        } else {
            LOGGER.info("UDT directory not exists.");
        }
    }

    /**
     * This method will initialize system properties
     *
     * @param properties
     * @throws Exception
     */
    public static void init(Properties properties) throws Exception {
        // Records the INIT phase, defaulting to INSTALL like initLog. It then defaults server.home
        // to the working directory when it is unset.
        if (System.getProperty("UpdateOperation", String.valueOf(INSTALL)).equals(String.valueOf(REVERT))) {
            setProcessorState(REVERT_INIT);
        } else {
            setProcessorState(INSTALL_INIT);
        }
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", ".");
        }
        // server.dir is the canonical server.home with backslashes turned into forward slashes, so
        // "C:\app" becomes "C:/app". server.conf is its conf subdirectory as an absolute path.
        System.setProperty("server.dir", new File(System.getProperty("server.home")).getCanonicalPath().replaceAll("\\\\", "/"));
        System.setProperty("server.conf", Paths.get(System.getProperty("server.dir"), "conf").toFile().getAbsolutePath());
        // Stores the version and context in the static fields that getPatchVersion and
        // getPatchContext return.
        patchVersionName = properties.getProperty("patchversion");
        LOGGER.log(Level.INFO, "Patch version name [{0}]", patchVersionName);
        patchContext = properties.getProperty("context");
        LOGGER.log(Level.INFO, "context name [{0}]", patchContext);
        LOGGER.log(Level.INFO, "server.home{0}", System.getProperty("server.home"));
        LOGGER.log(Level.INFO, "server.dir{0}", System.getProperty("server.dir"));
        LOGGER.log(Level.INFO, "server.conf{0}", System.getProperty("server.conf"));
        //Initalizing UpdateManager Utils
        if ((System.getProperty("customer.config") == null) || (System.getProperty("product.config") == null)) {
            Path sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "system_properties.conf");
            if(!sysPropsFilePath.toFile().exists()) {
                sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "systemproperties.conf");
            }
            Properties systemProperties = new Properties();
            if (sysPropsFilePath.toFile().exists()) {
                systemProperties.load(new FileInputStream(sysPropsFilePath.toFile()));
            }
            Path updateManagerRelativePath = Paths.get(System.getProperty("server.home"), "bin");

            if (systemProperties.containsKey("product.config")) {
                System.setProperty("product.config", updateManagerRelativePath.toString() + File.separator + systemProperties.getProperty("product.config"));
            } else {
                System.setProperty("product.config", Paths.get(System.getProperty("server.home"), "conf", "product-config.xml").toString());
            }
            if (systemProperties.containsKey("customer.config")) {
                System.setProperty("customer.config", updateManagerRelativePath.toString() + File.separator + systemProperties.getProperty("customer.config"));
            } else {
                System.setProperty("customer.config", Paths.get(System.getProperty("server.home"), "conf", "customer-config.xml").toString());
            }
        }
    }

    /**
     * This method will set the status of processor while migration
     */
    public static void setProcessorState(int state) {
        // Stored as a system property so that any code in the same JVM can read the current phase.
        System.setProperty("STARTING_TO_PROCESS", "" + state);
    }

    /**
     * This method will get the status of processor while migration
     *
     * @return
     */
    public static int getProcessorState() {
        // Returns -1 when no phase has been recorded; a non-numeric value throws
        // NumberFormatException.
        String s = System.getProperty("STARTING_TO_PROCESS");
        return Integer.parseInt(s == null ? "-1" : s);
    }

    /**
     * This method will delete the specified file.
     *
     * @param fileName The <code>fileName</code> who needs to be deleted.
     * @return This will return TRUE when the file sucessfully deleted. FALSE when we can't delete the file.
     * @throws Exception
     */
    public static boolean delete(String fileName) throws Exception {
        // Returns true only when the file existed before and is gone afterwards. A missing file,
        // or one that File.delete could not remove, such as a non-empty directory, gives false.
        File file = new File(fileName);

        if (!file.exists()) {
            return false;
        }
        file.delete();
        if (!file.exists()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * This method will move the files and folders to the specified file/directory in the path.
     *
     * @param src The <code>src</code> file/directory object.
     * @param dest The <code>dest</code> file/directory object.
     * @throws Exception
     */
    public static void moveFolder(File src, File dest) throws Exception {
        // Moves by copying and then deleting. A directory is handled by recursing into each child
        // and removing the emptied source directory afterwards. mkdir creates only one level, so
        // the parent of dest must exist.
        if (src.isDirectory()) {
            //Recursively call the method if source is Directory.
            if (!dest.exists()) {
                dest.mkdir();
            }
            String[] files = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                moveFolder(srcFile, destFile);
            }
            src.delete();
        } else {
            // Copies in 1024-byte chunks and overwrites any existing destination file. Any copy or
            // close failure is rethrown before the src.delete below, so the source file is kept
            // when the copy did not finish.
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    throw ioe;
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    throw ioe;
                }

            }
            src.delete();
        }
    }

    /**
     * This method will check whether the DB has some tables or not.
     *
     * @param tableName The <code>tableName</code> who needs to be checked.
     * @return This will return <code>TRUE</code> when the table exists in the DB. Otherwise it will return <code>FALSE</code>.
     */
    public static boolean isDBHasTables(String tableName) {
        // Any failure while getting a connection or querying the adapter is wrapped in a
        // RuntimeException. The connection is closed in every case, and errors from closing are
        // only printed.
        RelationalAPI rAPIInstance = RelationalAPI.getInstance();
        Connection conn = null;
        boolean returnVal = true;
        try {
            conn = rAPIInstance.getConnection();
            returnVal = rAPIInstance.getDBAdapter().isTablePresentInDB(conn, null, tableName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnVal;
    }

    /**
     * This method is to stop the DB forcefully.
     */
    public static void stopDB() {

        // Acts only when the loaded configuration and the StartDBServer system property, which
        // defaults to "true", both say "true". The configuration value is dereferenced outside the
        // try block, so configuration must already be loaded or a NullPointerException reaches the
        // caller.
        if (PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") && System.getProperty("StartDBServer", "true").equalsIgnoreCase("true")) {
            try {
                LOGGER.info("Going to stop DB forcefully.");
                Properties dbProps = PersistenceInitializer.getDefaultDBProps();
                String url = dbProps.getProperty("url"), user = dbProps.getProperty("username");
                String password = dbProps.getProperty("password");
                String host = dbProps.getProperty("Server");
                // The port comes from the adapter's parse of the connection URL; its "Port" entry
                // must be an Integer.
                int port = (Integer) RelationalAPI.getInstance().getDBAdapter().splitConnectionURL(url).get("Port");

                /*Step to stop the DB forcefully*/
                LOGGER.log(Level.INFO, "stopscript property is set as true to forcefully stop the DB.");
                // The stopscript property is set before the adapter's stopDB call so that the stop
                // can read it.
                System.setProperty("stopscript", "true");
                RelationalAPI.getInstance().getDBAdapter().stopDB(url, user, password);
                boolean isDBServerStopped = false;
                Socket socket = null;
                // Polls up to five times. Each round waits one second and then tries to open a
                // socket to host and port, and a refused connection counts as stopped. If the port
                // still accepts after about five seconds, the method returns without reporting it.
                for (int i = 0; i < 5; i++) {

                    try {
                        LOGGER.info("StopDBServer :: Waiting for 1 second...");
                        Thread.sleep(1000);
                        socket = new Socket(host, port);
                    }
                    catch (Exception ex) {
                        isDBServerStopped = true;
                    } finally {
                        if (socket != null) {
                            socket.close();
                        }
                    }

                    if (isDBServerStopped) {
                        LOGGER.info("isDBServerStopped returns :: " + isDBServerStopped);
                        break;
                    }
                }
            }
            catch (Exception ee) {
                LOGGER.info("Error occured While StopDB :: ");
                ee.printStackTrace();
            }
        } else {
            String confValue = PersistenceInitializer.getConfigurationValue("StartDBServer");
            String propValue = System.getProperty("StartDBServer");
            LOGGER.info("Either confValue [" + confValue + "] or propValue [" + propValue + "] is false.So, not stopping the DB.");
        }
    }

    /**
     * This method will initialize the default stuff required for installing.
     *
     * @param properties
     * @throws Exception
     */
    public static boolean initializeForInstall(Properties properties) throws Exception {
        // UpdateOperation is set before init and initializeMicKey because both read it. backUpDir
        // is relative, Patch/<patchversion>/<context>, for example Patch/5.1/ctx. A false result
        // means no schema was found, and the DB is stopped here.
        if (isMickeyInitialized) {
            LOGGER.log(Level.INFO, "Mickey already initialized.");
            return true;
        }
        System.setProperty("UpdateOperation", String.valueOf(INSTALL));
        init(properties);
        Path backupDirPath = Paths.get("Patch", properties.getProperty("patchversion"), properties.getProperty("context"));
        System.setProperty("backUpDir", backupDirPath.toString());
        LOGGER.log(Level.INFO, "properties :: {0}", properties);
        boolean returnVal = initializeMicKey();
        if(!returnVal) {
            com.adventnet.persistence.PersistenceInitializer.stopDB();
        }
        LOGGER.log(Level.INFO, "initializeMicKey finished");
        return returnVal;
    }

    /**
     * This method will initialize the default stuff required for reverting.
     *
     * @param properties
     * @throws Exception
     */
    public static boolean initializeForRevert(Properties properties) throws Exception {
        // Mirrors initializeForInstall with REVERT as the operation, so the revert phases are
        // recorded, and without logging the properties.
        if (isMickeyInitialized) {
            LOGGER.log(Level.INFO, "Mickey already initialized.");
            return true;
        }
        System.setProperty("UpdateOperation", String.valueOf(REVERT));
        init(properties);
        Path backupDirPath = Paths.get("Patch", properties.getProperty("patchversion"), properties.getProperty("context"));
        System.setProperty("backUpDir", backupDirPath.toString());
        boolean returnVal = initializeMicKey();
        if(!returnVal) {
            com.adventnet.persistence.PersistenceInitializer.stopDB();
        }
        LOGGER.log(Level.INFO, "initializeMicKey finished");
        return returnVal;
    }

    /**
     * This method will get the list of files that are there in PPM.
     *
     * @param properties <code>Properties</code> which contains addional required information.
     */
    static void loadPPMFileList(Properties properties) {
        // Resolves inf.xml one level above backUpDir:
        // server.dir/Patch/<version>/<context>/../inf.xml. The context from properties selects the
        // UpdateData entry. A context missing from inf.xml makes ud null and throws
        // NullPointerException.
        Path infXmlPath = Paths.get(System.getProperty("server.dir"), System.getProperty("backUpDir"), "..", "inf.xml");
        LOGGER.log(Level.INFO, "Going to read file ::: {0}", infXmlPath.toAbsolutePath());
        XmlParser xmlParser = new XmlParser(infXmlPath.toString());
        Object context = (properties.getProperty("context"));
        UpdateData ud = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
        Vector v = ud.getContextVector();
        for (int i = 0; i < v.size(); i++) {
            FileGroup fg = (FileGroup) v.get(i);
            Vector v1 = fg.getFileNameVector();
            // Each FileGroup's names are appended without clearing the list, so a second call adds
            // the same names again.
            for (int j = 0; j < v1.size(); j++) {
                filesInPPM.add(v1.get(j).toString());
            }
        }
    }

    /**
     * This method will detect whether the file exists in PPM or not.
     *
     * @param fileName <code>fileName</code> to be checked.
     * @return This will return <code>TRUE</code> is the file exists in the PPM. Otherwise it will return <code>FALSE</code>.
     */
    public static boolean isExistInPPM(String fileName) {
        // Exact, case-sensitive match against names as listed in inf.xml. The result is false for
        // every name until loadPPMFileList has run.
        return filesInPPM.contains(fileName);
    }

    /**
     * This method will stop the DBServer
     *
     * @param port <code>int</code> which has the PORT number.
     * @param userName <code>String</code> which has the userName.
     * @param passwd <code>String</code> which has the Password.
     * @throws IOException
     */
    public static void stopDBServer(int port, String userName, String passwd) throws IOException {
        // The port and credentials are ignored; stopDB reads its own settings from the loaded
        // configuration.
        stopDB();
    }

    /**
     * This method will invoke if some error occurs in updatemanager or persistence tasts other than errors in install/revert/enableInstaller operations
     *
     * @return
     */
    public static int halt() {
        return halt("This Patch cannot be reverted henceforth.");
    }

    /**
     * Stops the DB, ignoring any failure, and appends a fixed message to
     * server.home/Patch/ppm.err, so repeated halts accumulate lines. It then logs haltMessage and
     * returns 5 to the caller. If the Patch directory is missing, the write fails and is only
     * logged.
     */
    public static int halt(String haltMessage) {
        try {
            stopDB();
        } catch (Exception ignored) {

        }
        /*writing a file into Patch folder to indicate ppm installation/ ppm uninstallation has failed*/
        try {
            FileOutputStream fos = null;
            String message = "Some exception occurred during previous patch installation / uninstallation. Please contact support team.";
            try {
                Path ppmErrFilePath = Paths.get(System.getProperty("server.home"), "Patch", "ppm.err");
                fos = new FileOutputStream(ppmErrFilePath.toFile(), true);
                fos.write(message.getBytes());
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Error Occured while writing ppm.err file.");
            e.printStackTrace();
        }
        LOGGER.severe("\n\nError occurred :: " + haltMessage + "\n\n");
        return 5;
    }

    /**
     * This Logger class will log and print the Standard Out and Standard Err onto the log File. It will not display and Swig.
     *
     */
    public static class DummyLogger extends PrintStream {

        /**
         * Set by the constructor to the SYSOUT or SYSERR logger.
         */
        Logger logger = null;

        public DummyLogger(boolean isSysOut)
        {
            // The stream wraps whatever System.err is at construction, but the overridden write
            // and print methods log instead of forwarding to it.
            super(System.err);
            if (isSysOut) {
                logger = Logger.getLogger("SYSOUT");
            }
            else {
                logger = Logger.getLogger("SYSERR");
            }
        }

        /**
         * flush and close do nothing, so closing System.out after redirection cannot close the
         * wrapped stream.
         */
        @Override
        public void flush()
        {

        }

        @Override
        public void close()
        {

        }

        /**
         * Always reports no error, and setError below does nothing, so callers never see a failure
         * from this stream.
         */
        @Override
        public boolean checkError()
        {
            return false;
        }

        @Override
        protected void setError()
        {

        }

        @Override
        public void write(int b)
        {
            logger.log(Level.INFO, String.valueOf(b));
        }

        @Override
        public void write(byte[] buff, int off, int len)
        {

            // Each chunk becomes one INFO record, decoded with the platform default charset. A
            // null buffer or zero length is ignored.
            if (buff != null && len > 0) {
                logger.log(Level.INFO, new String(buff, off, len));
            }
        }

        @Override
        public void println(char message[]) {

            if (message != null && message.length > 0) {
                // Blank arrays are dropped, and the trimmed text is logged, so surrounding
                // whitespace is removed.
                String str = String.valueOf(message).trim();
                if (str.length() > 0 && !str.equals("\n")) {
                    logger.log(Level.INFO, str);
                }
            }
        }

        @Override
        public void println(char message)
        {
            // Only a space or a newline character is dropped; any other character becomes its own
            // record.
            if (message != ' ' && message != '\n') {
                logger.log(Level.INFO, String.valueOf(message));
            }
        }

        @Override
        public void println(boolean message)
        {
            logger.log(Level.INFO, message ? "true" : "false");
        }

        @Override
        public void println(Object message) {

            // The trimmed text decides whether to log, but the untrimmed toString is what gets
            // logged, so leading and trailing whitespace stays in the record.
            if (message != null) {
                String str = message.toString().trim();
                if (str.length() > 0 && !str.equals("\n")) {
                    logger.log(Level.INFO, message.toString());
                }
            }
        }

        @Override
        public void print(Object message) {

            // Applies the same blank check as println(Object), so print and println of an object
            // produce identical records.
            if (message != null) {
                String str = message.toString().trim();
                if (str.length() > 0 && !str.equals("\n")) {
                    logger.log(Level.INFO, message.toString());
                }
            }
        }
    }

    /**
     * This method checks whether it is Installing a Patch or Reverting a Patch.
     *
     * @return This will return true when installing a patch. Otherwise it will return false.
     */
    public static boolean isInstall() {
        // True only when UpdateOperation is "1". It throws NullPointerException if the property
        // was never set by initializeForInstall or initializeForRevert.
        return System.getProperty("UpdateOperation").equals(String.valueOf(INSTALL));
    }

    /**
     * This method will return the backup directory for the Patch
     *
     * @return
     */
    public static String getBackUpDir() {
        // A path relative to server.dir, Patch/<version>/<context>, set by initializeForInstall or
        // initializeForRevert; null before they run.
        return System.getProperty("backUpDir");
    }

    /**
     * This method will return the Server Directory.
     *
     * @return
     */
    public static String getServerDir() {
        return System.getProperty("server.dir");
    }

    /**
     * This will get the output and error from Process and print to the log.
     *
     */
    private static class ProcessWriter extends Thread {

        /**
         * Each instance drains one stream of a child process on its own thread. The reader is read
         * to its end but never closed here.
         */
        BufferedReader br;
        Logger log = null;

        ProcessWriter(BufferedReader br, Logger logger) {
            this.br = br;
            this.log = logger;
        }

        /**
         * These stay null when the two-argument constructor is used, and then every line is simply
         * forwarded.
         */
        List<String> errMsgList = null, ignoreMsgList = null;
        AtomicBoolean notifyObj = null;

        ProcessWriter(BufferedReader br, Logger logger, List<String> errMsg, List<String> ignoreMsg, AtomicBoolean notifyVariable) {
            this.br = br;
            this.log = logger;
            this.errMsgList = errMsg;
            this.notifyObj = notifyVariable;
            this.ignoreMsgList = ignoreMsg;
        }

        @Override
        public void run() {
            try {
                String line;
                while ((line = br.readLine()) != null) {

                    // The line is lowercased before matching, so only lowercase keywords can
                    // match. For example, the keyword "warning" drops "WARNING: x". An ignored
                    // line is neither checked for errors nor logged.
                    if (ignoreMsgList != null) {
                        boolean toIgnore = false;
                        for (String ignoreMsg : ignoreMsgList) {
                            if (line.toLowerCase(Locale.ENGLISH).contains(ignoreMsg)) {
                                toIgnore = true;
                            }
                        }
                        if (toIgnore) {
                            continue;
                        }
                    }

                    // Every error keyword found in the line logs the line again and sets the
                    // shared flag, so a line matching two keywords is reported twice. The flag is
                    // only ever set to true here, and notifyObj must be non-null whenever error
                    // keywords are given.
                    if (errMsgList != null) {
                        for (String errMsg : errMsgList) {
                            if (line.toLowerCase(Locale.ENGLISH).contains(errMsg)) {
                                if (log == null) {
                                    com.adventnet.tools.update.installer.ConsoleOut.print("\rError :::: " + line);
                                } else {
                                    log.log(Level.WARNING, "Error :::: {0}", line);
                                }
                                notifyObj.set(true);
                            }
                        }
                    }

                    // Without a logger the line goes to the installer console. The leading
                    // carriage return overwrites the current console line.
                    if (log == null) {
                        com.adventnet.tools.update.installer.ConsoleOut.print("\r" + line);
                    } else {
                        log.info(line);
                    }
                }
            } catch (Exception exc) {
				// Read failures are reported on this class's logger, not the one passed in, and
				// the thread then ends.
				LOGGER.severe(exc.getMessage());
            }
        }
    }

    /**
     * This will print the console message into the Log from a Process.
     *
     * @param p The <code>Process</code> object from which the message needs to printed.
     * @param logger The <code>Logger</code> object which needs to be used for logging.
     */
    public static void dump(Process p, Logger logger) {
        // Drains stderr and stdout on separate threads so the child process cannot block on a full
        // pipe. The method returns at once without joining the threads, so output may still be
        // arriving after the caller's waitFor returns.
        ProcessWriter pw = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getErrorStream())), logger);
        ProcessWriter pw1 = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getInputStream())), logger);
        pw.start();
        pw1.start();
    }

    /**
     * Prints and errMsgList and ignoreMsgList will be constructed using keywords of console messages
     * if those keywords are obtained from stdout message, notifyObj will be set as True.
     * @param p process of executed command
     * @param logger used to log all the messages received from process stdout and stderr
     * @param errMsg list of keywords to search in stdout message for failure of mentioned operation
     * @param ignoreMsg list of keywords to ignore console message
     * @param notifyObj to communicate the failure in stdout to current thread
     */
    public static void dump(Process p, Logger logger, List<String> errMsg, List<String> ignoreMsg, AtomicBoolean notifyObj) {
        // Both threads share the same keyword lists and flag, so an error keyword found on either
        // stream sets the flag.
        ProcessWriter pw = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getErrorStream())), logger, errMsg, ignoreMsg, notifyObj);
        ProcessWriter pw1 = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getInputStream())), logger, errMsg, ignoreMsg, notifyObj);
        pw.start();
        pw1.start();
    }

    public static String get7zipPath(Properties props, String osName) {
    	// A sun.arch.data.model of 64 selects the x86-64 subfolder; any other number selects x86,
    	// and a non-numeric value throws NumberFormatException. Windows and Linux defaults include
    	// this folder, while every other OS uses the mac default. For example, 64-bit Linux gives
    	// tools/archiver/linux/x86-64/7zzs unless tools.7zip.lin.path is set.
    	osName = osName.toLowerCase(Locale.ENGLISH);
        String architecture = System.getProperty("sun.arch.data.model");
        boolean is64Bit;
        is64Bit = (Integer.parseInt(architecture) == 64);
		String arch = is64Bit ? "x86-64" : "x86";
        if (osName.contains("windows")) {
			return props.getProperty("tools.7zip.win.path", "tools/archiver/windows/"+arch+"/7za.exe");
        } else if (osName.contains("linux")) {
			return props.getProperty("tools.7zip.lin.path", "tools/archiver/linux/"+arch+"/7zzs");
        } else {
			return props.getProperty("tools.7zip.mac.path", "tools/archiver/mac/7zz");
        }
    }

    public static String get7zaPath(Properties props, String osName) {
    	// Uses a flat tools/archiver layout with the same override keys as get7zipPath. Only Linux
    	// varies with architecture: 64-bit gives tools/archiver/7za_64 and any other value gives
    	// tools/archiver/7za.
    	osName = osName.toLowerCase(Locale.ENGLISH);
        String architecture = System.getProperty("sun.arch.data.model");
        if (osName.contains("windows")) {
			return props.getProperty("tools.7zip.win.path", "tools/archiver/7za.exe");
        } else if (osName.contains("linux")) {
			return props.getProperty("tools.7zip.lin.path", "tools/archiver/7za" + (architecture.equals("64") ? "_64" : ""));
        } else {
			return props.getProperty("tools.7zip.mac.path", "tools/archiver/7za_mac");
        }
    }

    public static void updateStatus(int status) throws Exception {
        // No criteria is set, so the generated SQL updates STATUS in every ServerStatus row. The
        // SQL runs through RelationalAPI.execute rather than through DataAccess.
        UpdateQuery uq = new UpdateQueryImpl("ServerStatus");
        uq.setUpdateColumn("STATUS", status);
        RelationalAPI rel = RelationalAPI.getInstance();
        String updateQuery = rel.getDBAdapter().getSQLGenerator().getSQLForUpdate(uq.getTableName(), uq.getUpdateColumns(), uq.getCriteria());
        rel.execute(updateQuery);
    }

    /**
     * This function will add a new entry to Default_Task_Input table for first backup after ppm, whenever the ppm contains backup configuration
     *
     * @throws DataAccessException
     */
    public static void addPPMBackupEntry() throws DataAccessException {
        // Acts only when a framework.online.backup variable exists. Its INSTANCE_ID selects the
        // joined task rows, and column 4 of Task_Input is read as the enabled status.
        Criteria frameworkCondition = new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "framework.online.backup", QueryConstants.EQUAL);
        DataObject d = DataAccess.get("Default_Task_Input", frameworkCondition);

        if (!d.isEmpty()) {
            long instance = (Long) d.getFirstValue("Default_Task_Input", "INSTANCE_ID");
            List<String> list = new ArrayList<String>();
            list.add("TaskEngine_Task");
            list.add("Scheduled_Task");
            list.add("Task_Input");
            list.add("Default_Task_Input");
            Criteria c = new Criteria(new Column("Task_Input", "INSTANCE_ID"), instance, QueryConstants.EQUAL);
            d = DataAccess.get(list, c);
            LOGGER.log(Level.INFO, "taskInputDO :: {0}", d);
            int enabledStatus = (Integer) d.getFirstValue("Task_Input", 4);

            Criteria ppmCondition = new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "first.backup.after.ppm", QueryConstants.EQUAL);
            // Looks for an existing first.backup.after.ppm row inside the fetched DataObject, so
            // running this again does not add a duplicate.
            Row ppmRow = d.getRow("Default_Task_Input", ppmCondition);

            // Only status 3 leads to an insert; any other value is logged as the backup schedule
            // not being enabled.
            if (enabledStatus == 3) {
                if (ppmRow == null) {
                    DataObject dob = new WritableDataObject();
                    Row r = new Row("Default_Task_Input");
                    r.set("INSTANCE_ID", instance);
                    r.set("VARIABLE_NAME", "first.backup.after.ppm");
                    r.set("VARIABLE_VALUE", "true");
                    dob.addRow(r);
                    DataAccess.add(dob);
                    LOGGER.log(Level.INFO, "Added first.backup.after.ppm record");
                } else {
                    LOGGER.log(Level.INFO, "first.backup.after.ppm record already exists");
                }
            } else {
                LOGGER.log(Level.INFO, "DbBackupTask Schedule is not enabled");
            }
        }
        else {
            LOGGER.log(Level.INFO, "Framework Backup Configuration not found. first.backup.after.ppm entry not required.");
        }
    }

    /**
     * Returns the Postgres DB version which is bundled with this product
     *
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    public static String getPostgresVersion(String pg_Home) throws IOException, InterruptedException {
        LOGGER.info("Getting current version using 'postgres' binary.");
        List<String> commandList = new ArrayList<String>();
        // Runs <pg_Home>/bin/postgres -V, with ".exe" on Windows, and keeps only the first stdout
        // line, or null when there is none. stderr is not read. The process is waited for and then
        // destroyed.
        Path postgresPath = Paths.get(pg_Home, "bin", "postgres" + (isWindows ? ".exe" : ""));
        commandList.add(postgresPath.toString());
        commandList.add("-V");
        Process postgresProcess = null;
        BufferedReader br = null;
        try {
            postgresProcess = executeCommand(commandList, null, null);
            br = new BufferedReader(new InputStreamReader(postgresProcess.getInputStream()));
            String ipStream = br.readLine();
            int waitFor = postgresProcess.waitFor();
            LOGGER.log(Level.INFO, "postgresProcess waitFor :: {0}", waitFor);
            LOGGER.log(Level.INFO, "Returning version {0}", ipStream);
            return ipStream;
        } finally {
            if (br != null) {
                br.close();
            }
            if (postgresProcess != null) {
                postgresProcess.destroy();
            }
        }
    }

    /**
     * Each entry is added to the child's environment, replacing an inherited variable of the same
     * name. A null argument leaves the environment unchanged, and non-String keys throw
     * ClassCastException.
     */
    public static void setEnvProps(ProcessBuilder processBuilder, Properties envVariables) {
        if (envVariables != null) {
            Map<String, String> environment = processBuilder.environment();
            Enumeration<Object> keys = envVariables.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                environment.put(key, envVariables.getProperty(key));
            }
        }
    }

    public static Process executeCommand(List<String> commandList, Properties envProps, File directoryPath) throws IOException {
        // Runs the command directly and at once, with nothing masked in the log.
        return executeCommand(commandList, envProps, directoryPath, false, true);
    }

    public static Process executeCommand(List<String> commandList, Properties envProps, File directoryPath, boolean writeToFile, boolean executeCmd) throws IOException {
        // Passes an empty mask list, so the logged command shows every argument as is.
        return executeCommand(commandList, envProps, directoryPath, writeToFile, executeCmd, Collections.emptyList());
    }
    
    /**
     * Returns the original list when it is null or empty, and otherwise a copy in which each
     * occurrence of each sensitive value is replaced by eight asterisks. For example, masking
     * "pw1" turns ["login","-p","pw1"] into ["login","-p","********"]. The list passed in is not
     * changed, so the real command still receives the values.
     */
    public static List<String> obfuscateSensitiveData(List<String> valueList, List<String> valuesToObfuscate) {
    	if((valueList == null) || valueList.isEmpty()) {
    		return valueList;
    	}
		List<String> valueListClone = new ArrayList<>(valueList);
		if((valuesToObfuscate == null) || valuesToObfuscate.isEmpty()) {
			return valueListClone;
		}
    	
    	for(String value : valuesToObfuscate) {
			valueListClone.forEach(listValue -> {
				if(listValue.contains(value)) {
					valueListClone.set(valueListClone.indexOf(listValue), listValue.replace(value, "********"));
				}
			}
	);
    }
    	return valueListClone;
    }

    public static Process executeCommand(List<String> commandList, Properties envProps, File directoryPath, boolean writeToFile, boolean executeCmd, List<String> valuesToMask) throws IOException {
        // Direct execution is used whenever writeToFile is false, and always on Windows, where
        // writeToFile has no effect.
        if (!writeToFile || isWindows) {
            LOGGER.log(Level.INFO, "Command to be executed ::: {0}", obfuscateSensitiveData(commandList, valuesToMask));
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            if (directoryPath != null) {
                processBuilder.directory(directoryPath);
            }
            setEnvProps(processBuilder, envProps);
            return processBuilder.start();
        } else {
            /*
             * Commands are appended to ext.sh so that all of them can be executed together.
             */
            File extFile = Paths.get(UpdateManagerUtil.getServerDir(), "ext.sh").toFile();
            // Appends the command to server.dir/ext.sh, with tokens joined by spaces and unquoted,
            // each command on a new line after any existing content. The file keeps earlier
            // commands, so later runs execute everything appended so far.
            LOGGER.log(Level.INFO, "Writing comman to ext.sh file ::: {0}", obfuscateSensitiveData(commandList, valuesToMask));
            RandomAccessFile f = new RandomAccessFile(extFile.getAbsolutePath(), "rw");
            // A "rw" RandomAccessFile starts at position 0, so the seek to the end is needed to
            // append. A new or empty file is written from the start without a leading line break.
            if (extFile.length() != 0) {
                f.seek(extFile.length());
                f.write(System.getProperty("line.separator").getBytes());
            }
            for (String cmd : commandList) {
                f.write(cmd.toString().getBytes());
                f.write(" ".getBytes());
            }
            f.close();

            // With executeCmd false, nothing runs and null is returned; callers must check for
            // null, as changePermissionOfFile does. With true, "sh ext.sh" executes every
            // accumulated command.
            if (executeCmd) {
                LOGGER.info("Executing all commands in ext.sh ");
                List<String> extCmdList = new ArrayList<String>();
                extCmdList.add("sh");
                extCmdList.add(extFile.getAbsolutePath());
                LOGGER.log(Level.INFO, "Command to be executed ::: {0}", extCmdList);
                ProcessBuilder processBuilder = new ProcessBuilder(extCmdList);
                // A null directory leaves the child in the current working directory.
                processBuilder.directory(directoryPath);
                setEnvProps(processBuilder, envProps);
                return processBuilder.start();
            } else {
                return null;
            }
        }
    }

    /**
     * This method will call UpdateManagerUtil for Install/Revert Operation at UpdateManager UI
     *
     * @param message The <code>message</code> which needs to be shown in the UI progress bar.
     * @param status The <code>status</code> which needs to be shown in the UI progress bar
     * @param percent The <code>percent</code> which needs to be shown in the UI progress bar
     * @param props The <code>props</code> object which contains additional UI information.
     */
    protected static void showProgressMessage(String message, String status, int percent, Properties props) {
        // A "mode" property of "true" routes progress to the install or revert window, chosen by
        // isInstall. A missing or other value uses the generic updateProgress.
        if (Boolean.valueOf(props.getProperty("mode"))) {
            if (isInstall()) {
                com.adventnet.tools.update.UpdateManagerUtil.updateInstallUIProgress(percent, message, status);
            } else {
                com.adventnet.tools.update.UpdateManagerUtil.updateRevertUIProgress(percent, message, status);
            }
        } else {
            com.adventnet.tools.update.UpdateManagerUtil.updateProgress(percent, message, status);
        }
    }

    protected static int getCurrentCompletedPercentage() {
        int currentProgressBarStatus;
        try {
            // A NoSuchMethodError is caught so this still runs against an UpdateManager jar
            // without the method, in which case 0 is reported.
            currentProgressBarStatus = com.adventnet.tools.update.UpdateManagerUtil.getCurrentCompletedPercentage();
        } catch (NoSuchMethodError nsm) {
            LOGGER.warning("Using older Updatemanager build jar.");
            currentProgressBarStatus = 0;
        }
        return currentProgressBarStatus;
    }

    /**
     * This method will execute the net use command to map and unmap drive
     *
     * @param command net use command
     * @throws Exception
     */
    @Deprecated
    public static void executeNetUseCommand(String command) throws Exception {
    	Process p = null;
        try {
            // Runs only on Windows, through "cmd /c". The whole command string is passed as the
            // value to mask, so the log shows asterisks in its place. Output is drained
            // asynchronously, the exit code is logged after waitFor, and the process is destroyed
            // in every case.
            boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
            if (isWindows) {

                List<String> commandList = new ArrayList<String>();
                commandList.add("cmd");
                commandList.add("/c");
                commandList.add(command);
                p = UpdateManagerUtil.executeCommand(commandList, null, null, false, true, Arrays.asList(command));
                UpdateManagerUtil.dump(p, LOGGER);
                p.waitFor();

                int exitValue = p.exitValue();
                LOGGER.log(Level.INFO, "Net use Process completed with exit code: [{0}]", new Object[] { exitValue });
            } else {
                LOGGER.info("FOS in not supported in Linux yet");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
        	if (p != null) {
        		p.destroy();
        	}
        }
    }

    /**
     * To update Postgres conf files by appending the given properties
     *
     * @param pgHome
     * @param confProps
     * @param checkKey
     * @param checkValue
     */
    public static void updatePostgresConfFiles(String pgHome, Properties confProps, String checkKey, String checkValue) {
        // Two layouts are supported. If <pgHome>/ext_conf exists, its 00framework_ext.conf must
        // exist, and the share-directory copy of that name is updated too. Otherwise
        // <pgHome>/data/postgres_ext.conf is created or appended, and postgresql.conf.sample is
        // updated too. No exception propagates; every failure is logged.
        Path pgDataDirPath = Paths.get(pgHome, "data");
        Path pgExtDirPath = Paths.get(pgHome, "ext_conf");
        boolean writeProps = false;
        if (pgExtDirPath.toFile().exists()) {
            Path pgExtConfPath = Paths.get(pgExtDirPath.toString(), "00framework_ext.conf");
            File pgExtConfFile = pgExtConfPath.toFile();
            try {
                if (!pgExtConfFile.exists()) {
                    throw new FileNotFoundException("00framework_ext.conf not found at :: " + pgExtConfFile.getCanonicalPath());
                }
                Properties props = FileUtils.readPropertyFile(pgExtConfFile);
                // Properties are appended only when checkKey is absent or its trimmed value starts
                // with checkValue. For example, with checkKey "max_connections" and checkValue
                // "100", an existing "max_connections = 200" blocks the write, while an absent key
                // or "100" allows it.
                if ((props.getProperty(checkKey) == null) || (props.getProperty(checkKey).trim().startsWith(checkValue))) {
                    LOGGER.log(Level.INFO, "Appending to existing file :: {0}", pgExtConfFile);
                    writeProps = true;
                }
                if (writeProps) {
                    writePropsToConfFile(pgExtConfPath.toString(), confProps);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while updating postgres configurations");
                e.printStackTrace();
            }
            Path pgsqlShareDirPath;
            // When OSCheckUtil.getOS() returns 2 the share directory is <pgHome>/share; otherwise
            // it is <pgHome>/share/postgresql.
            if (OSCheckUtil.getOS() == 2) {
                pgsqlShareDirPath = Paths.get(pgHome, "share");
            } else {
                pgsqlShareDirPath = Paths.get(pgHome, "share", "postgresql");
            }
            // Reset so that the decision for the share-directory file depends only on that file's
            // own contents.
            writeProps = false;
            if (pgsqlShareDirPath.toFile().exists()) {
                Path pgsqlSamplePath = Paths.get(pgsqlShareDirPath.toString(), "00framework_ext.conf");
                File pgsqlSampleFile = pgsqlSamplePath.toFile();
                try {
                    if (pgsqlSampleFile.exists()) {
                        LOGGER.log(Level.INFO, "Appending to existing file :: {0}", pgsqlSamplePath.toString());
                        Properties props = FileUtils.readPropertyFile(pgsqlSampleFile);
                        if ((props.getProperty(checkKey) == null) || (props.getProperty(checkKey).trim().startsWith(checkValue))) {
                            writeProps = true;
                        }
                        if (writeProps) {
                            writePropsToConfFile(pgsqlSamplePath.toString(), confProps);
                        }
                    } else {
                        LOGGER.log(Level.INFO, "File Not Found :: {0}", pgsqlSamplePath.toString());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occured while updating postgres sample configurations");
                    e.printStackTrace();
                }
            }
        } else if (pgDataDirPath.toFile().exists()) {
            Path pgExtConfPath = Paths.get(pgDataDirPath.toString(), "postgres_ext.conf");
            File pgExtConfFile = pgExtConfPath.toFile();
            try {
                // In this layout a missing postgres_ext.conf is not an error: it is created by the
                // append below.
                if (pgExtConfFile.exists()) {
                    Properties props = FileUtils.readPropertyFile(pgExtConfFile);
                    if ((props.getProperty(checkKey) == null) || (props.getProperty(checkKey).trim().startsWith(checkValue))) {
                        LOGGER.log(Level.INFO, "Appending to existing file :: {0}", pgExtConfFile);
                        writeProps = true;
                    }
                } else {
                    LOGGER.log(Level.INFO, "Creating new file :: {0}", pgExtConfFile);
                    writeProps = true;
                }
                if (writeProps) {
                    writePropsToConfFile(pgExtConfPath.toString(), confProps);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while updating postgres configurations");
                e.printStackTrace();
            }
            Path pgsqlShareDir;
            if (OSCheckUtil.getOS() == 2) {
                pgsqlShareDir = Paths.get(pgHome, "share");
            } else {
                pgsqlShareDir = Paths.get(pgHome, "share", "postgresql");
            }
            writeProps = false;
            if (pgsqlShareDir.toFile().exists()) {
                Path pgsqlSamplepPath = Paths.get(pgsqlShareDir.toString(), "postgresql.conf.sample");
                File pgsqlSampleFile = pgsqlSamplepPath.toFile();
                try {
                    if (pgsqlSampleFile.exists()) {
                        LOGGER.log(Level.INFO, "Appending to existing file :: {0}", pgsqlSamplepPath.toString());
                        Properties props = FileUtils.readPropertyFile(pgsqlSampleFile);
                        if ((props.getProperty(checkKey) == null) || (props.getProperty(checkKey).trim().startsWith(checkValue))) {
                            writeProps = true;
                        }
                        if (writeProps) {
                            writePropsToConfFile(pgsqlSamplepPath.toString(), confProps);
                        }
                    } else {
                        LOGGER.log(Level.INFO, "File Not Found :: {0}", pgsqlSamplepPath.toString());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occured while updating postgres sample configurations");
                    e.printStackTrace();
                }
            }
        } else {
            LOGGER.log(Level.SEVERE, "Either conf directory or data directory doesnot exists at [{0}] or [{1}]", new Object[] { pgExtDirPath.toString(), pgDataDirPath.toString() });
        }
    }

    /**
     * Appends in FileWriter append mode, writing each entry as "key = value" preceded by an empty
     * line, in the unspecified enumeration order of Properties. For example,
     * {shared_buffers=256MB} adds a line separator, "shared_buffers = 256MB", and then two more
     * line breaks. IOExceptions are printed, not thrown.
     */
    public static void writePropsToConfFile(String confFile, Properties props) {
        PrintWriter out;
        try {
            LOGGER.log(Level.INFO, "Writing Props to file :: {0}", confFile);
            out = new PrintWriter(new BufferedWriter(new FileWriter(confFile, true)));
            Enumeration<?> e = props.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                out.println(System.getProperty("line.separator") + key + " = " + props.getProperty(key));
            }
            out.println(System.getProperty("line.separator"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * To change permission of files in linux/Mac using chmod commands
     *
     * @param filePath
     * @param writeCmdToFile
     * @param permission
     * @throws IOException
     * @throws InterruptedException
     */
    public static void changePermissionOfFile(String filePath, boolean writeCmdToFile, String permission) throws IOException, InterruptedException {
        // Does nothing on Windows. chmod -R is always passed executeCmd false, so with
        // writeCmdToFile true it is only appended to ext.sh and no process is returned. Otherwise
        // it runs at once, its output is drained, and it is waited for and destroyed.
        if (!isWindows) {
            List<String> commandList = new ArrayList<String>();
            commandList.add("chmod");
            commandList.add("-R");
            commandList.add(permission);
            commandList.add(filePath);
            Process proc = executeCommand(commandList, null,  null, writeCmdToFile, false);
            if (proc != null) {
                try {
                    dump(proc, LOGGER);
                    proc.waitFor();
                    } finally {
                    	proc.destroy();
                    }
            }
        }
    }

    /**
     * To display error messages in console / GUI
     *
     * @param message
     */
    public static void displayError(String message) {
    	// The message is always logged at SEVERE, and is then shown in a dialog or on the console
    	// depending on IS_GUI.
    	LOGGER.severe(message);
        if (IS_GUI) {
        	JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), message, "Error", JOptionPane.ERROR_MESSAGE);
        } else {
        	com.adventnet.tools.update.installer.ConsoleOut.println(message);
        }
    }
    /**
     * Removes all the orphan rows specified in the ForeignKeyDefinition.
     * @param fkDef The indicator of removing orphan rows
     * @throws com.adventnet.db.persistence.metadata.MetaDataException
     * @throws QueryConstructionException
     */
    public static int removeOrphanRows(ForeignKeyDefinition fkDef) throws MetaDataException, QueryConstructionException, SQLException {
        // Deletes slave rows whose foreign key finds no master row. It left-joins master and
        // requires every master reference column to be null. For a nullable key column it also
        // requires the slave value to be non-null, so rows that reference nothing are kept. For
        // example, with slave.A referring to master.ID, a non-null A matching no ID is deleted. It
        // returns the number of rows removed.
        List<String> tableNames = new ArrayList<String>();
        tableNames.add(fkDef.getSlaveTableName());
        tableNames.add(fkDef.getMasterTableName());

        // Create the SQL query
        SelectQuery sq = new SelectQueryImpl(Table.getTable(fkDef.getSlaveTableName()));
        List<String> pkColumns = MetaDataUtil.getTableDefinitionByName(fkDef.getSlaveTableName()).getPrimaryKey().getColumnList();
        for (String columnName : pkColumns) {
            Column column = Column.getColumn(fkDef.getSlaveTableName(), columnName);
            sq.addSelectColumn(column);
        }
        Join join = new Join(fkDef.getSlaveTableName(), fkDef.getMasterTableName(), ((String[]) (fkDef.getFkColumns().toArray(new String[fkDef.getFkColumns().size()]))), ((String[]) (fkDef.getFkRefColumns().toArray(new String[fkDef.getFkRefColumns().size()]))), Join.LEFT_JOIN);
        sq.addJoin(join);
        Criteria criteria = null;
        for (String columnName : fkDef.getFkRefColumns()) {
            Column column = Column.getColumn(fkDef.getMasterTableName(), columnName);
            criteria = criteria == null ? new Criteria(column, null, QueryConstants.EQUAL) : criteria.and(column, null, QueryConstants.EQUAL);
        }
        // criteria stays null only when the key has no reference columns, and in that case the
        // delete is generated without a condition.
        if (criteria != null) {
            for (String columnName : fkDef.getFkColumns()) {
                if (MetaDataUtil.getTableDefinitionByName(fkDef.getSlaveTableName()).getColumnDefinitionByName(columnName).isNullable()) {
                    Column column = Column.getColumn(fkDef.getSlaveTableName(), columnName);
                    criteria = criteria.and(column, null, QueryConstants.NOT_EQUAL);
                }
            }
        }
        String sql = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForDelete(fkDef.getSlaveTableName(), join, criteria);
        Statement statement = null;
        Connection conn = null;
        // Executes the raw SQL on its own connection through the adapter. The statement is closed
        // before the connection, both in finally, so they are released even if the delete fails.
        try {
            conn = RelationalAPI.getInstance().getConnection();
            statement = conn.createStatement();
            LOGGER.fine("Query to be executed :: " + sql);
            int affectedRows = RelationalAPI.getInstance().getDBAdapter().executeUpdate(statement, sql);
            LOGGER.fine("No of rows affected ::: " + affectedRows);
            return affectedRows;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * To enclose quotes in string
     * @param input
     * @return
     */
    public static String encloseQuotes(String input) {
       // Wraps the input only when neither end already has a quote. For example, abc becomes
       // "abc", while a value quoted on one side only is returned unchanged. An empty string
       // becomes a pair of quotes, and null throws NullPointerException.
       if (!input.startsWith("\"") && !input.endsWith("\"")) {
            return "\"" + input + "\"";
        }
        return input;
    }

    /**
     * Add the files that needs to be deleted during Framework Start up to the startup cleanup list
     * @param file <code>File</code> that needs to be deleted during business layer FrameWork Start up
     */
    public static void includeFileEntryForRemovalDuringStartUp(File file)throws IOException {
        // A null or nonexistent file is ignored silently; otherwise its path is added to the
        // tracker's startup cleanup list.
        if(file!=null && file.exists()) {
            FileCleanUpTracker.getInstance().addToCleanupOnStartup(file.toPath());
            LOGGER.info("Added "+file.getCanonicalPath()+" to the file startup_file_cleanup.txt");
        }
    }

    /**
     * Remove the files that needs to be deleted during Framework Start up from the startup cleanup list
     * @param file <code>File</code>
     */
    public static void removeFileEntryFromDeletionDuringStartUp(File file)throws IOException {
        // Like the add method, this acts only on a file that still exists, so the entry for an
        // already deleted file is left in the list.
        if(file!=null && file.exists()) {
            FileCleanUpTracker.getInstance().removeFromCleanupOnStartup(file.toPath());
            LOGGER.info("Removed "+file.getCanonicalPath()+" from the file startup_file_cleanup.txt");
        }
    }

    /**
     * To get MD5 checksum
     * @param filePath
     * @return
     */
    public static String getMD5Digest(String filePath) {
        // Returns the MD5 of the file as hex. Any failure, such as a missing file, is printed and
        // gives null, which no stored digest string can equal.
        try {
            byte[] b = createChecksum(filePath);
            return FileUtils.bytesToHex(b);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Streams the file in 1024-byte chunks, feeding only positive read counts to the digest and
     * stopping at end of stream, so files of any size use constant memory.
     */
    private static byte[] createChecksum(String filename) throws Exception {
        InputStream fis = null;
        try {
            fis = new FileInputStream(filename);
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
            return complete.digest();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Utility class to filter directory with files having .dt extension
     */
    static class DataTypeFileNameFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            // The ".dt" suffix is matched case-sensitively on the name alone, so a directory with
            // that suffix would also pass.
            return pathname.getName().endsWith(".dt");
        }

    }

    /**
     * DATA_TYPE_CONF_DIR was built from server.home when the class loaded. Every .dt file needs a
     * .digest companion, or a RuntimeException stops the loop. A stored MD5 match is backed up and
     * regenerated with FileUtils.generateDigestFile. Otherwise the stored text must equal
     * FileUtils.getDigest, or the file counts as modified.
     */
    public static void modifyUDTDigest(File confDir, File backupConfDir) throws Exception {
        String dataTypeConfDir = UpdateManagerUtil.DATA_TYPE_CONF_DIR;
        if (new File(dataTypeConfDir).exists()) {
            File[] dataTypeConfFiles = new File(dataTypeConfDir).listFiles(new DataTypeFileNameFilter());

            if (dataTypeConfFiles != null && dataTypeConfFiles.length > 0) {
                for (File dataTypeConfFile : dataTypeConfFiles) {
                    File srcFile = new File(dataTypeConfFile.getAbsolutePath() + ".digest");
                    if (!srcFile.exists()) {
                        throw new RuntimeException("Digest file not found for configuration file :: " + dataTypeConfFile.getAbsolutePath());
                    }
                    String newDigest = UpdateManagerUtil.getMD5Digest(dataTypeConfFile.getAbsolutePath());
                    // The stored digest is read with the platform charset and compared exactly, so
                    // any extra character, such as a trailing newline, fails both comparisons.
                    String oldDigest = new String(Files.readAllBytes(Paths.get(dataTypeConfFile.getAbsolutePath() + ".digest")));
                    if (oldDigest.equals(newDigest)) {
                        Files.createDirectories(Paths.get(backupConfDir + File.separator + "udt_digest"));
                        if (Paths.get(backupConfDir.toString(), "udt_digest").toFile().exists()) {
                            FileUtils.copyFile(srcFile, Paths.get(backupConfDir.toString(), "udt_digest", srcFile.getName()).toFile());
                            // confDir is copied into backupConfDir once for every .dt file whose
                            // stored digest matched MD5, not once per call.
                            FileUtil.copy(confDir, backupConfDir);
                        }
                        FileUtils.generateDigestFile(dataTypeConfFile.getAbsolutePath());
                    } else {
                        String newDigestWithSHA256 = FileUtils.getDigest(dataTypeConfFile.getAbsolutePath());
                        if (!(oldDigest.equals(newDigestWithSHA256))) {
                            throw new RuntimeException("DataType Configuration File :: " + dataTypeConfFile.getAbsolutePath() + " is modified");
                        }

                    }
                }
            }
        } else {
            UpdateManagerUtil.LOGGER.log(Level.SEVERE, "No datatype configuration found in :: {0}", dataTypeConfDir);
        }
    }

}
