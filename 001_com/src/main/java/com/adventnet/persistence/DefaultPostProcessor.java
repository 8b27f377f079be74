/*
 * Applies and rolls back the database side of a server patch: install and revert are final
 * template methods that run the preInstall, installPatch and postInstall hooks (or their revert
 * counterparts) and return 1 for success, 9 for failure, or the value of UpdateManagerUtil.halt on
 * a failed revert. The backup copies of module.xml, dd-files.xml, data-dictionary.xml,
 * conf-files.xml and extended_dd.attr are compared with the current ones, and the resulting URL
 * lists are handed to MigrationUtil for schema and data changes. Static fields carry the server
 * and backup directories, listener class names and failure flags between the steps. System
 * properties and StateKeeper flags record which stages finished, so a revert undoes only those.
 * install must set up the listeners and the persistence jar files (in
 * initMickeyAndApplyMedataDDChanges) before installPatch, updateDDs or updateMetaDD use them.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.ConfigurationUpdater;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DDLChanges;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.ExtendedDDAggregator;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.framework.utils.crypto.EncryptionHandler;
import com.zoho.migration.TableLevelConfigurationHandlerUtil;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.xml.sax.SAXException;

public class DefaultPostProcessor implements PrePostProcessInterface{
    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());
    /**
     * Backup directory name from UpdateManagerUtil, set by install, revert and
     * revertConfigChanges; paths are built by joining it under serverDir, and
     * getOldPersistenceJarFile falls back to the current jar while it is null.
     */
    protected static String backUpDir = null;
    /**
     * Names of system properties set to "true" when an install stage fails; revert and revertPatch
     * read them to decide how much to undo, and DO_XML_INSTALL_FAILURE shares its value with the
     * literal set after a failed DO-XML transaction in installPatch.
     */
    private static final String CONFIG_CHANGES_FAILURE = "CONFIG_CHANGES_FAILURE";
    private static final String DD_XML_INSTALL_FAILURE = "DD_XML_INSTALL_FAILURE";
    private static final String DO_XML_INSTALL_FAILURE = "InstallFailure";
    private static final String MODULE_XML_INSTALL_FAILURE = "MODULE_XML_INSTALL_FAILURE";
    /**
     * Static failure flags set in the catch blocks of installPatch and revertPatch; install and
     * revert turn them into failure codes after the call, and this class only ever sets them to
     * true.
     */
    private static boolean isInstallPatchFailed = false;
    private static boolean isRevertPatchFailed = false;
    /**
     * Copy of the installer properties, filled at the start of installPatch and revertPatch and
     * read for the ignore.maxsize switch by updateDDs and applyExtendedDDChanges.
     */
    private Properties ppmProperties = new Properties();

    /**
     * Backup and current AdvPersistence.jar; both stay null until
     * initMickeyAndApplyMedataDDChanges or revert assign them, so updateMetaDD,
     * updatePersistenceDD and revertPatch must run after that.
     */
    private File backupPersistenceFile = null;
    private File existingPersistenceFile = null;
    /**
     * Set to true when the persistence data-dictionary.xml inside the jar differs between backup
     * and current; updateDDs then migrates or reverts that dictionary alongside the module DDs.
     */
    private static boolean isPersistenceDDModified = false;

    /**
     * Fully qualified listener and updater class names filled by initListeners from the installer
     * properties (with defaults), instantiated later through the thread context class loader.
     */
    private static String  configChangeListener = null;
    protected static String doXMLDefaultListener = null;
    private static String defaultConfigurationUpdator = null;

    private static String metaDDListener = null;
    //this can be overridden by the other PPM's
    protected static String ddXMLDefaultListener = null;
    protected static String schemachangeListener = null;

    /**
     * Server root directory from UpdateManagerUtil, set in install and revert and used to locate
     * AdvPersistence.jar.
     */
    protected static String serverDir = null;

    /**
     * Entry paths of the meta and persistence dictionaries inside AdvPersistence.jar, used both
     * for jar: URLs and for the content comparison in isDataDictionaryModified.
     */
    private final String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
    private final String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";

    /**
     * Applies meta-dd.xml differences between the backup and current jar through the configured
     * listener; isInstall picks the direction.
     */
    public void updateMetaDD( boolean isInstall ) throws Exception{
        // metaDDListener must already be set by initListeners, otherwise loadClass receives null.
        DDChangeListener listener = (DDChangeListener)Thread.currentThread().getContextClassLoader().loadClass(metaDDListener).newInstance();

        MigrationUtil.applyMetaDDChanges( backupPersistenceFile.getCanonicalPath(), existingPersistenceFile.getCanonicalPath() , listener , isInstall);

        // Marks the meta-dd step as done so initMickeyAndApplyMedataDDChanges does not apply it
        // again in this JVM, and so revert knows it has to be undone.
        System.setProperty("META_DD_XML_CHANGES_DONE","true");
    }
    
    
    @Override
    public String getErrorMsg() {
        return "Error Occured...";
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return true;
    }

    /**
     * Finds the ConfFile row whose URL equals the given dd file name; a null result means the
     * dd-files.xml behind the DataObject does not list that file, which separates added files from
     * kept ones.
     */
    private Row getConfFileRow( DataObject dataObject , String confFileURL) throws DataAccessException{
        Criteria cri = new Criteria( Column.getColumn("ConfFile", "URL" ), confFileURL, QueryConstants.EQUAL );
        return dataObject.getRow( "ConfFile", cri );
    }

    /**
     * Adding the New,Modified and Deleted DD's into the Migration Tool
     * We check for the differencess in the dd-files.xml to get the list of modified and new dd-files.xml and the corresponding DD's
     *
     * @return newddlist and the oddlist
     * @throws Exception if something fails!
     */
    protected List[] getChangedDDs() throws Exception{
        // Builds two parallel URL lists for MigrationUtil: dictionaries as they were before the
        // patch (old) and as they are now (new); a file present only in old is dropped, only in
        // new is created, in both is compared.
        List<URL> oldDDs = new ArrayList<URL>();
        List<URL> newDDs = new ArrayList<URL>();

        String serverHome=System.getProperty("server.dir");
        Path existingModuleXMLPath = Paths.get(serverHome, "conf","module.xml");
        // The backup module.xml sits under the backup directory with the same conf layout as the
        // live one; when it is absent, every current module is treated as pre-existing and
        // compared directory by directory.
        Path backupModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf","module.xml");

        File existingModuleXMLFile = existingModuleXMLPath.toFile();
        File backupModuleXMLFile = backupModuleXMLPath.toFile();

        DataObject backModuleXMLDO = null;

        if(backupModuleXMLFile.exists()){
            backModuleXMLDO = Xml2DoConverter.transform(backupModuleXMLFile.toURI().toURL());
        }

        DataObject existingModuleXMLDO = Xml2DoConverter.transform(existingModuleXMLFile.toURI().toURL());
        // First pass: each module in the current module.xml.
        Iterator modules = existingModuleXMLDO.getRows("Module");

        while (modules.hasNext()){
            Row moduleEntry = (Row) modules.next();
            String moduleName = (String) moduleEntry.get("MODULENAME");
            Criteria cri = new Criteria( Column.getColumn("Module", "MODULENAME" ), moduleName, QueryConstants.EQUAL );

            // A module missing from the backup module.xml is new in this patch, so every
            // dictionary it declares goes to the new list with nothing in the old list; the exists
            // check also keeps backModuleXMLDO from being used while null.
            if(backupModuleXMLFile.exists() && (backModuleXMLDO.getRow( "Module", cri ) == null ) ){

                Path ddPath = Paths.get(existingModuleXMLFile.getParent(),moduleName,"dd-files.xml");
                File ddFile = ddPath.toFile();

                // A module lists its dictionaries either in dd-files.xml, with each ConfFile URL
                // relative to the module directory, or as a single data-dictionary.xml;
                // dd-files.xml wins when both exist.
                if(ddFile.exists()){
                    DataObject ddFileDO = Xml2DoConverter.transform(ddFile.toURI().toURL());
                    Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
                    while ( ddFileEntries.hasNext() ){
                        Row ddEntry = (Row) ddFileEntries.next();
                        String ddName = (String) ddEntry.get("URL");
                        Path ddFilePath = Paths.get(ddFile.getParent(), ddName);
                        File ddFileToAdd = ddFilePath.toFile();
                        newDDs.add(ddFileToAdd.toURI().toURL());
                    }
                }else{
                    ddPath = Paths.get(existingModuleXMLFile.getParent(),moduleName,"data-dictionary.xml");
                    ddFile = ddPath.toFile();
                    if(ddFile.exists()){
                        newDDs.add(ddFile.toURI().toURL());
                    }
                }
            }else{
                Path existingModulePath = Paths.get(existingModuleXMLFile.getParent(),moduleName);
                Path backupModulePath = Paths.get(backupModuleXMLFile.getParent(),moduleName);

                Path existingDDFilesPath = Paths.get(existingModulePath.toString(),"dd-files.xml");
                Path backUpDDFilesPath = Paths.get(backupModulePath.toString(),"dd-files.xml");

                File existingDDFile = existingDDFilesPath.toFile();
                File backUpDDFile = backUpDDFilesPath.toFile();

                Path existingDataDictionaryPath = Paths.get(existingModulePath.toString(),"data-dictionary.xml");
                Path backUpDataDictionaryPath = Paths.get(backupModulePath.toString(),"data-dictionary.xml");

                File existingDataDictionaryFile=existingDataDictionaryPath.toFile();
                File backUpDataDictionaryFile=backUpDataDictionaryPath.toFile();
                // !backUpDDFile.exists() case will happen when there is no dd-files.xml in older version and the dd files are added or modified in patch.
                if((!backUpDDFile.exists() && existingDDFile.exists()) && UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/dd-files.xml") ){
                    DataObject ddFileDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
                    Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
                    while ( ddFileEntries.hasNext() ){
                        Row ddEntry = (Row) ddFileEntries.next();
                        String ddName = (String) ddEntry.get("URL");
                        Path ddFilePath = Paths.get(existingDDFile.getParent(), ddName);
                        File ddFileToAdd = ddFilePath.toFile();
                        newDDs.add(ddFileToAdd.toURI().toURL());
                    }
                    // The old side is the backed-up data-dictionary.xml, or the live one when the
                    // patch did not ship it, because an unshipped file is still the pre-patch
                    // version.
                    if(backUpDataDictionaryFile.exists()){
                        oldDDs.add(backUpDataDictionaryFile.toURI().toURL());
                    }else if(existingDataDictionaryFile.exists() && !UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/data-dictionary.xml")){
                        oldDDs.add(existingDataDictionaryFile.toURI().toURL());
                    }
                }else if((!backUpDataDictionaryFile.exists() && existingDataDictionaryFile.exists()) && UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/data-dictionary.xml")){
                    newDDs.add(existingDataDictionaryFile.toURI().toURL());
                }else{ // otherwise compare the module's backup DDs with its current DDs
                    File backupModule = backupModulePath.toFile();
                    // Modules without a backup directory were not touched by the patch and
                    // contribute nothing.
                    if(backupModule.isDirectory()){
                        List[] changedFiles = getChangedDDsOfModule(backupModulePath.toString(),existingModulePath.toString());
                        oldDDs.addAll(changedFiles[0]);
                        newDDs.addAll(changedFiles[1]);
                    }
                }
            }
        }
        // Second pass: modules present only in the backup module.xml were removed by the patch, so
        // their dictionaries are added only to the old list, which makes the migration drop their
        // tables.
        if(backupModuleXMLFile.exists()){
            Iterator it = backModuleXMLDO.getRows("Module");
            while ( it.hasNext() ){
                Row moduleEntry = (Row) it.next();
                String moduleName = (String) moduleEntry.get("MODULENAME");
                Criteria cri = new Criteria( Column.getColumn("Module", "MODULENAME" ), moduleName, QueryConstants.EQUAL );

                if(existingModuleXMLDO.getRow( "Module", cri ) == null ){
                    Path backupModuleDirPath = Paths.get(backupModuleXMLFile.getParent(),moduleName);
                    Path existingModuleDirPath = Paths.get(existingModuleXMLFile.getParent(),moduleName);

                    Path backupDDFilesPath = Paths.get(backupModuleDirPath.toString(),"dd-files.xml");
                    File backupDDFile = backupDDFilesPath.toFile();

                    Path backupDataDictionaryFilePath = Paths.get(backupModuleDirPath.toString(),"data-dictionary.xml");
                    File backupDataDictionaryFile = backupDataDictionaryFilePath.toFile();

                    // The dictionary files are taken from the backup dd-files.xml, else the backup
                    // data-dictionary.xml, else from what is still left in the live module
                    // directory.
                    if(backupDDFile.exists()){
                        DataObject backupDDFilesDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
                        Iterator ddEntries = backupDDFilesDO.getRows("ConfFile");
                        while ( ddEntries.hasNext() ){
                            Row ddEntry = (Row) ddEntries.next();
                            String ddName = (String) ddEntry.get("URL");
                            Path ddFilePath = Paths.get(backupModuleDirPath.toString(), ddName);
                            File ddFile = ddFilePath.toFile();
                            // A listed file that was not backed up was left unchanged by the
                            // patch, so the live copy stands for the old version.
                            if(!ddFile.exists()){
                                ddFilePath = Paths.get(existingModuleDirPath.toString(), ddName);
                                ddFile = ddFilePath.toFile();
                            }                    
                            oldDDs.add(ddFile.toURI().toURL());
                        }
                    }else if(backupDataDictionaryFile.exists()){
                        oldDDs.add(backupDataDictionaryFile.toURI().toURL());
                    }else{ //when the module is removed in the patch.
                        Path existingDDFilesPath = Paths.get(existingModuleDirPath.toString(),"dd-files.xml");
                        File existingDDFile = existingDDFilesPath.toFile();

                        Path existingDataDictionaryFilePath = Paths.get(existingModuleDirPath.toString(),"data-dictionary.xml");
                        File existingDataDictionaryFile = existingDataDictionaryFilePath.toFile();
                        
                        if(existingDDFile.exists()){
                            DataObject existingDDFilesDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
                            Iterator ddEntries = existingDDFilesDO.getRows("ConfFile");
                            while ( ddEntries.hasNext() ){
                                Row ddEntry = (Row) ddEntries.next();
                                String ddName = (String) ddEntry.get("URL");
                                Path ddFilePath = Paths.get(backupModuleDirPath.toString(), ddName);
                                File ddFile = ddFilePath.toFile();
                                if(!ddFile.exists()){
                                    ddFilePath = Paths.get(existingModuleDirPath.toString(), ddName);
                                    ddFile = ddFilePath.toFile();
                                }
                                oldDDs.add(ddFile.toURI().toURL());
                            }
                        }else if(existingDataDictionaryFile.exists()){
                            oldDDs.add(existingDataDictionaryFile.toURI().toURL());
                        }
                    }
                }
            }
        }
        // Index 0 holds the old URLs and index 1 the new ones; updateDDs swaps them for a revert.
        return new List[]{oldDDs,newDDs};
    }

    /**
     * Compares the dd-files.xml (or data-dictionary.xml) of a module's backup directory with that of its current directory.
     *
     * @param backupModuleDir - Backup Directory which contains all data-dictionary.xml & dd-files.xml
     * @param existingModuleDir - Updated Directory which contains all data-dictionary.xml & dd-files.xml
     * @return all the modified or removed dd-files from the Backup path and all the modified or added dd-files from the Updated path
     * @throws Exception if something fails
     */
    protected List[] getChangedDDsOfModule(String backupModuleDir,String existingModuleDir) throws Exception{
        // Compares one module's backup and live directories and returns old and new URL lists in
        // the same layout as getChangedDDs.
        List<URL> oldDDs = new ArrayList<URL>();
        List<URL> newDDs = new ArrayList<URL>();

        Path existingDDFilesPath = Paths.get(existingModuleDir,"dd-files.xml");
        Path backupDDFilesPath = Paths.get(backupModuleDir,"dd-files.xml");

        File existingDDFile = existingDDFilesPath.toFile();
        File backupDDFile = backupDDFilesPath.toFile();

        LOGGER.log(Level.INFO,"oldDDFilesPath :: {0}.........newDDFilesPath :: {1}",new String[]{backupDDFile.getCanonicalPath(), existingDDFile.getCanonicalPath()});

        // With data-dictionary.xml in both places, the pair is compared; with it only in the
        // backup, the file is reported as removed; with it only live, nothing is reported.
        if(!existingDDFile.exists() && !backupDDFile.exists()){// neither version has dd-files.xml, so compare data-dictionary.xml

            existingDDFilesPath = Paths.get(existingModuleDir,"data-dictionary.xml");
            existingDDFile = existingDDFilesPath.toFile();
            backupDDFilesPath = Paths.get(backupModuleDir,"data-dictionary.xml");
            backupDDFile = backupDDFilesPath.toFile();

            if(existingDDFile.exists() && backupDDFile.exists()){
                LOGGER.log(Level.INFO,"Going to check whether modified :: :: {0}, {1}",new String[]{backupDDFile.getCanonicalPath(), existingDDFile.getCanonicalPath()});
                oldDDs.add(backupDDFile.toURI().toURL());
                newDDs.add(existingDDFile.toURI().toURL());
            }else if(backupDDFile.exists()){
                LOGGER.log(Level.INFO,"Going to removed xml :: :: {0}",new String[]{backupDDFile.getCanonicalPath()});
                oldDDs.add(backupDDFile.toURI().toURL());
            }
        }else{
            // Each DataObject is parsed only when its dd-files.xml exists and is only read under
            // the same exists check.
            DataObject oldDDFilesDO = null;
            DataObject newDDFilesDO = null;

            if(existingDDFile.exists()){
                newDDFilesDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
            }

            if(backupDDFile.exists()){
                oldDDFilesDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
            }

            if(existingDDFile.exists()){
                Iterator ddFiles = newDDFilesDO.getRows("ConfFile");
                while (ddFiles.hasNext()){
                    Row ddEntry = (Row) ddFiles.next();
                    String ddFileName = (String) ddEntry.get("URL");

                    Path oldDDFilePath = Paths.get(backupModuleDir,ddFileName);
                    Path newDDFilePath = Paths.get(existingModuleDir,ddFileName);

                    File oldDDFile = oldDDFilePath.toFile();
                    File newDDFile = newDDFilePath.toFile();

                    // When there is no backup dd-files.xml the flag stays true, so a listed file
                    // counts as pre-existing whenever copies exist in both directories.
                    boolean isExitsInBackupDDFile = true;
                    if(backupDDFile.exists() && getConfFileRow(oldDDFilesDO,ddFileName) == null ){
                        isExitsInBackupDDFile = false;
                    }

                    // Example: backup lists a.xml and b.xml, live lists b.xml and c.xml; b.xml is
                    // paired here, c.xml is added by the next branch, and the loop below adds
                    // a.xml to the old list, giving old = [b, a] and new = [b, c].
                    if( oldDDFile.exists() && newDDFile.exists() && isExitsInBackupDDFile ){
                        LOGGER.log(Level.INFO,"Going to check whether modified :: :: {0}, {1}",new String[]{oldDDFile.getCanonicalPath(), newDDFile.getCanonicalPath()});
                        oldDDs.add(oldDDFile.toURI().toURL());
                        newDDs.add(newDDFile.toURI().toURL());
                    }else if(newDDFile.exists() && !isExitsInBackupDDFile){
                        LOGGER.log(Level.INFO,"Going to add xml :: :: {0}",new String[]{newDDFile.getCanonicalPath()});
                        newDDs.add(newDDFile.toURI().toURL());
                    }
                }
            }
            // Second loop: entries listed only in the backup dd-files.xml were removed by the
            // patch.
            if(backupDDFile.exists()){
                Iterator ddFiles = oldDDFilesDO.getRows("ConfFile");
                while (ddFiles.hasNext()){

                    Row ddEntry = (Row) ddFiles.next();
                    String ddFileName = (String) ddEntry.get("URL");

                    // Entries still listed live were already handled by the first loop.
                    if(existingDDFile.exists() && getConfFileRow(newDDFilesDO,ddFileName ) != null ){
                        continue;
                    }

                    Path oldDDPath = Paths.get(backupModuleDir,ddFileName);
                    File oldDD = oldDDPath.toFile();

                    // A removed entry without a backed-up file was not changed by the patch, so
                    // the live copy is used as its old content.
                    if(!oldDD.exists()){
                        oldDDPath = Paths.get(existingModuleDir,ddFileName);
                        oldDD = oldDDPath.toFile();
                    }

                    LOGGER.log(Level.INFO,"Going to removed xml :: :: {0}",new String[]{oldDD.getCanonicalPath()});
                    oldDDs.add(oldDD.toURI().toURL());
                }
            }
        }
        return new List[]{oldDDs,newDDs};
    }

    /**
     * Brings the Module and SB_Applications tables in line with the given module.xml: install
     * passes the live file and revertPatch the backup one. Rows are added and MODULEORDER is
     * synced; removal happens in clearRemovedModules.
     */
    protected void updateModuleDO(String moduleXmlPath, boolean isInstall) throws Exception {
        DataObject moduleDO = DataAccess.get("Module", (Criteria) null);
        DataObject sbApplicationDO = DataAccess.get("SB_Applications", (Criteria) null);
        LOGGER.log(Level.INFO, "moduleDO :: " + moduleDO);
        LOGGER.log(Level.INFO, "SB_Applications DO :: " + sbApplicationDO);

        DataObject moduleXMLDO = null;

        moduleXMLDO = Xml2DoConverter.transform(moduleXmlPath);
        LOGGER.log(Level.INFO, "moduleXMLDO :: " + moduleXMLDO);

        // getRows(null) walks every row of the parsed module.xml, which holds Module rows.
        Iterator moduleIterator = moduleXMLDO.getRows(null);
        while (moduleIterator.hasNext()) {
            Row moduleXMLRow = (Row) moduleIterator.next();
            Row moduleRow = moduleDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleXMLRow.get("MODULENAME"), QueryConstants.EQUAL));
            // A module unknown to the database gets its Module row and, through addNewModuleDD, an
            // SB_Applications row plus a metadata registration.
            if (moduleRow == null) {
                moduleDO.addRow(moduleXMLRow);
                addNewModuleDD((String) moduleXMLRow.get("MODULENAME"), sbApplicationDO, isInstall);//No I18N
            } else {
                // Orders are compared as integers after toString, so a stored order of 3 against 5
                // in the XML sets the row to 5 and marks it updated.
                int moduleOrderInXml = new Integer(moduleXMLRow.get("MODULEORDER").toString());
                int moduleOrder = new Integer(moduleRow.get("MODULEORDER").toString());
                if (moduleOrderInXml != moduleOrder) {
                    moduleRow.set("MODULEORDER", moduleOrderInXml);
                    moduleDO.updateRow(moduleRow);
                }
                // An existing module that still lacks an SB_Applications row with APPL_NAME equal
                // to the module name gets one.
                Row sbRow = sbApplicationDO.getRow(
                        "SB_Applications",
                        new Criteria(
                                Column.getColumn("SB_Applications", "APPL_NAME"),
                                moduleRow.get("MODULENAME"), QueryConstants.EQUAL));
                if (sbRow == null) {
                    addNewModuleDD((String) moduleRow.get("MODULENAME"), sbApplicationDO, isInstall);//No I18N
                }
            }
        }

        // Generated values are filled before each update so newly added rows have their keys; the
        // two DataObjects are persisted separately, Module first.
        DataAccess.fillGeneratedValues(moduleDO);
        LOGGER.log(Level.INFO, "Updating the modified moduleDO :: " + moduleDO);
        DataAccess.update(moduleDO);

        DataAccess.fillGeneratedValues(sbApplicationDO);
        LOGGER.log(Level.INFO, "Updating the modified sb_DO :: " + sbApplicationDO);
        DataAccess.update(sbApplicationDO);
    }

    /**
     * Chooses one dictionary file for a module and records its name, description, dynamic column
     * type and template meta handler class as a new SB_Applications row, then registers an empty
     * DataDictionary of the same name in the metadata.
     */
    private void addNewModuleDD(String moduleName, DataObject sbApplicationDO, boolean isInstall) throws DataAccessException, IOException, SAXException, ParserConfigurationException, MetaDataException {
        // backUpDir here is a local value from UpdateManagerUtil.getBackUpDir, used as returned
        // and not joined with serverHome.
        String serverHome = System.getProperty("server.dir");
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File moduleDDFile = null;

        File backUpDDFilesXml = Paths.get(backUpDir, "conf", moduleName, "dd-files.xml").toFile();
        File backupDDXml = Paths.get(backUpDir, "conf", moduleName, "data-dictionary.xml").toFile();

        File ddFilesXml = Paths.get(serverHome, "conf", moduleName, "dd-files.xml").toFile();
        File ddXml = Paths.get(serverHome, "conf", moduleName, "data-dictionary.xml").toFile();

        // On revert the pre-patch files win: first entry of the backup dd-files.xml, else the
        // backup data-dictionary.xml; on install, or when neither exists, the live dd-files.xml
        // and then the live data-dictionary.xml are tried.
        if (!isInstall && backUpDDFilesXml.exists()) {//Check whether there is any conf file present in dd-files.xml of backup directory. If so, take the first conf file entry of the dd-files.xml

            DataObject backUpddFileDO = Xml2DoConverter.transform(backUpDDFilesXml.toURI().toURL());
            Iterator backUpddFileEntries = backUpddFileDO.getRows("ConfFile");

            // Only the first ConfFile entry is read, so a module with several dictionaries is
            // registered under the name of its first one.
            if (backUpddFileEntries.hasNext()) {
                Row backUpddEntry = (Row) backUpddFileEntries.next();
                String ddName = (String) backUpddEntry.get("URL");

                moduleDDFile = Paths.get(backUpDDFilesXml.getParent(), ddName).toFile();
                // A first entry that was not backed up is taken from the live module directory.
                if (!moduleDDFile.exists()) {
                    moduleDDFile = Paths.get(ddFilesXml.getParent(), ddName).toFile();
                }
            }
        } else if (!isInstall && backupDDXml.exists()) {
            moduleDDFile = backupDDXml;
        } else if (ddFilesXml.exists()) {//Check whether there is any conf file present in dd-files.xml of new version . If so, take the first conf file entry of the dd-files.xml
            DataObject ddFileDO = Xml2DoConverter.transform(ddFilesXml.toURI().toURL());
            Iterator ddFileEntries = ddFileDO.getRows("ConfFile");

            if (ddFileEntries.hasNext()) {
                Row ddEntry = (Row) ddFileEntries.next();
                String ddName = (String) ddEntry.get("URL");

                moduleDDFile = Paths.get(ddFilesXml.getParent(), ddName).toFile();
            }
        } else if (ddXml.exists()) {
            moduleDDFile = ddXml;
        }

        // When no candidate exists or the chosen file is absent, the module gets no
        // SB_Applications row here and the method returns quietly.
        if (moduleDDFile != null && moduleDDFile.exists()) {
            DataDictionary dd = ElementTransformer.getDataDictionary(moduleDDFile.toURI().toURL());

            Row sbApplicationRow = new Row("SB_Applications");
            sbApplicationRow.set("APPL_NAME", dd.getName());
            sbApplicationRow.set("APPL_DESC", dd.getDescription());
            sbApplicationRow.set("DC_TYPE", dd.getDynamicColumnType());
            // The handler is stored by class name, or null when the dictionary defines none.
            String templateMetaHandler = dd.getTemplateMetaHandler() != null ? dd.getTemplateMetaHandler().getClass().getName() : null;
            sbApplicationRow.set("TEMPLATE_META_HANDLER", templateMetaHandler);
            sbApplicationDO.addRow(sbApplicationRow);

            //Add the dd to Meta-data-Dictionary
            DataDictionary newDD = new DataDictionary(dd.getName(), null, templateMetaHandler, dd.getDynamicColumnType());
            // Registers the dictionary without tables so later DD migration can attach tables to a
            // known application.
            MetaDataUtil.addDataDictionaryConfiguration(newDD);
        }
    }   

    protected void updateSBDO(String moduleXMLPath) throws Exception{
        // delete dummy dds
        // if no TableDetails row for that dd then that is a dummy dd
        SelectQuery sq = new SelectQueryImpl( new Table( "SB_Applications" ) );
        sq.addSelectColumn( new Column( null, "*" ) );
        // The left join keeps SB_Applications rows even when no TableDetails row refers to them;
        // such rows come from dictionaries that define no tables and are deleted below.
        sq.addJoin(new Join("SB_Applications", "TableDetails", new String[]{"APPL_ID"}, new String[]{"APPL_ID"}, Join.LEFT_JOIN ));
        DataObject sbDO = DataAccess.get(sq);
        Iterator iter = sbDO.getRows("SB_Applications");
        while(iter.hasNext()){
            Row sbRow = (Row)iter.next();
            // getRow with a parent row returns the joined TableDetails row for that application,
            // or null when the join found none.
            Row tabDetRow = sbDO.getRow("TableDetails", sbRow);
            if(tabDetRow == null){
                LOGGER.log( Level.INFO , "Deleting dummy SB_Applications row "+ sbRow );
                DataAccess.delete(sbRow);
            }
        }
        clearRemovedModules(moduleXMLPath);
    }

    // for modules which are not in module.xml
    protected void clearRemovedModules(String moduleXMLPath) throws Exception{
        // Deletes Module rows whose MODULENAME is not in the given module.xml; an absent file
        // leaves the table untouched.
        File moduleXMLFile = new File( moduleXMLPath );
        if(moduleXMLFile.exists()){
            DataObject dbModuleDO = DataAccess.get("Module", (Criteria)null);
            DataObject XMLModuleDO = Xml2DoConverter.transform(moduleXMLFile.toURI().toURL());

            Iterator it = dbModuleDO.getRows(null);
            while ( it.hasNext() ){
                Row dbModuleEntryRow  = (Row) it.next();
                String moduleName = (String) dbModuleEntryRow.get("MODULENAME");

                // The criterion is built anew for each database row, so one pass over the DB table
                // compares every module against the XML.
                Row xmlModuleEntryRow = XMLModuleDO.getRow("Module",  new Criteria (new Column("Module", "MODULENAME"),moduleName, QueryConstants.EQUAL));
                if(xmlModuleEntryRow == null){
                    LOGGER.log(Level.INFO ,"Deleting \"" + moduleName + "\" entry from Module table." );
                    DataAccess.delete(new Criteria (new Column("Module", "MODULENAME"),moduleName, QueryConstants.EQUAL));
                }
            }
        }
    }
    /**
     * Migrates only the persistence data-dictionary.xml packed inside AdvPersistence.jar, reading
     * both versions through jar: URLs.
     */
    protected void updatePersistenceDD( boolean isInstall, boolean ignoreMaxSizeReduction, DDChangeListener listener ) throws Exception {
        // The URL form jar:file:<path>!/<entry> lets the dictionary loader read the entry directly
        // without extracting it.
        String newJarUrlString = "jar:file:" + existingPersistenceFile.getCanonicalPath() + "!/" + persDDEntry;
        String oldJarUrlString = "jar:file:" + backupPersistenceFile.getCanonicalPath() + "!/" + persDDEntry;

        URL oldPersistenceDD = new URL(oldJarUrlString);
        URL newPersistenceDD = new URL(newJarUrlString);

        DataDictionariesInfo dataDictionariesInfo = null;
        // Install migrates from the backup jar's dictionary to the live one; revert swaps the two
        // and marks the operation REVERT.
        if(isInstall){
            dataDictionariesInfo = new DataDictionariesInfo( new URL[] { oldPersistenceDD }, new URL[] { newPersistenceDD } );
            dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.INSTALL);
            if(ignoreMaxSizeReduction){//ignoring max-size reduction, if dd is reverted
                dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
            }
            MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
        }else{
            dataDictionariesInfo = new DataDictionariesInfo( new URL[] { newPersistenceDD }, new URL[] { oldPersistenceDD } );
            dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
            if(ignoreMaxSizeReduction){//ignoring max-size reduction, if dd is reverted
                dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
            }
            MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
        }
    }
    /**
     * This method may be overridden by subclasses to have their own way of updating DDs
     * @throws Exception in case of any failure
     */
    public void updateDDs( ) throws Exception {
        // Applies or reverts all module dictionary changes plus, when flagged, the persistence
        // dictionary, pairing them so that a failure in one half undoes the other.
        LOGGER.log(Level.INFO, "UpdateDDs called:::::: ");
        DDChangeListener listener = null;

        // ddXMLDefaultListener must be set by initListeners before this runs.
        listener = (DDChangeListener) Thread.currentThread().getContextClassLoader().loadClass(ddXMLDefaultListener).newInstance();
        List [] changedDDs = getChangedDDs();
        List < URL > oldDDs = changedDDs[0];
        List < URL > newDDs = changedDDs[1];
        URL[] oldDDsArray,newDDsArray;
        // The lists are copied into arrays in the same order, keeping old and new entries aligned
        // as getChangedDDs produced them.
        oldDDsArray = new URL[oldDDs.size()];
        newDDsArray = new URL[newDDs.size()];
        for(int i=0;i<oldDDs.size();i++){
            LOGGER.log(Level.INFO,"Old DD File {0} --> {1}",new Object[]{i,oldDDs.get(i).toString()});
            oldDDsArray[i]=oldDDs.get(i);
        }
        for(int j=0;j<newDDs.size();j++){
            LOGGER.log(Level.INFO,"New DD File {0} --> {1}",new Object[]{j,newDDs.get(j).toString()});
            newDDsArray[j]=newDDs.get(j);
        }

        DataDictionariesInfo dataDictionariesInfo = null;

        // ignore.maxsize comes from the installer properties copied into ppmProperties by
        // installPatch or revertPatch.
        boolean ignoreMaxSizeReduction = Boolean.parseBoolean(ppmProperties.getProperty("ignore.maxsize" , "false"));
        LOGGER.log(Level.INFO, "Ignore Max-size reduction on Install-failure or Uninstall time : "+ignoreMaxSizeReduction);
        // Install order: persistence dictionary first, then module dictionaries; revert runs the
        // reverse order.
        if( UpdateManagerUtil.isInstall() ) {
            listener.setMigrationType(DDChangeListener.MigrationType.INSTALL); // DO NOT MOVE THIS STATEMENT
            if( isPersistenceDDModified ){
                LOGGER.log(Level.INFO,"Updating Persistence DD changes started.....");
                updatePersistenceDD(true,ignoreMaxSizeReduction,listener);
                System.setProperty("PERS_DD_XML_CHANGES_DONE","true");
                LOGGER.log(Level.INFO,"Updating Persistence DD changes completed.....");
            }
            // With both lists empty there is nothing to migrate and only the persistence step
            // above runs.
            try{
                if( !oldDDs.isEmpty() || !newDDs.isEmpty()){
                    LOGGER.log(Level.INFO,"Updating DD changes started.....");
                    dataDictionariesInfo = new DataDictionariesInfo( oldDDsArray, newDDsArray );
                    if(ignoreMaxSizeReduction){//ignoring max-size reduction, if dd is reverted
                        dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                    }
                    MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
                    LOGGER.log(Level.INFO,"Updating DD changes completed.....");
                }
            }catch(Exception e){
                e.printStackTrace();
                // If the module DDs fail after the persistence DD was migrated, the persistence
                // change is reverted in the UNINSTALL direction before the error is rethrown.
                listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);// DO NOT MOVE THIS STATEMENT

                if( isPersistenceDDModified ) {
                    LOGGER.log(Level.INFO,"Exception occured while updating DD changes, reverting Persistence DD changes started .......");
                    updatePersistenceDD(false, ignoreMaxSizeReduction, listener);
                    LOGGER.log(Level.INFO,"Reverting Persistence DD changes completed.....");
                }
                throw e;
            }
        } else {
            // Revert migrates from the new dictionaries back to the old ones by passing the arrays
            // swapped.
            listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);// DO NOT MOVE THIS STATEMENT
            try{
                if( !oldDDs.isEmpty() ||  !newDDs.isEmpty() ){
                    LOGGER.log(Level.INFO,"Updating DD changes started.....");
                    // The REVERT operation type is set here only together with the max-size
                    // switch; otherwise the DataDictionariesInfo keeps whatever type it starts
                    // with.
                    dataDictionariesInfo = new DataDictionariesInfo( newDDsArray, oldDDsArray );
                    if(ignoreMaxSizeReduction){//ignoring max-size reduction, if dd is reverted
                        dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                        dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
                    }
                    MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
                    LOGGER.log(Level.INFO,"Updating DD changes completed.....");
                }
            }catch(Exception e){
                e.printStackTrace();
                throw e;
            }
            // If reverting the Persistence DD fails, the module DD changes reverted above are applied again.
            if( isPersistenceDDModified ){
                // Persistence dictionary reverted last, after the module dictionaries that may
                // reference its tables.
                try{
                    LOGGER.log(Level.INFO,"Updating Persistence DD changes started.....");
                    updatePersistenceDD(false,ignoreMaxSizeReduction,listener);
                    System.setProperty("PERS_DD_XML_CHANGES_DONE","true");
                    LOGGER.log(Level.INFO,"Updating Persistence DD changes completed.....");
                }catch(Exception e){
                    e.printStackTrace();
                    // If the persistence revert fails, the module dictionaries are migrated
                    // forward again in the INSTALL direction so both halves end in the installed
                    // state, and the error is rethrown.
                    listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);// DO NOT MOVE THIS STATEMENT
                    if(!oldDDs.isEmpty() || !newDDs.isEmpty() ){
                        LOGGER.log(Level.INFO, "Exception occured while updating Persistence DD changes, reverting DD changes and module changes started.......");
                        dataDictionariesInfo = new DataDictionariesInfo( oldDDsArray, newDDsArray );
                        if(ignoreMaxSizeReduction){//ignoring max-size reduction, if dd is reverted
                            dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                        }
                        MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener); 
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Restores MODULEORDER values from the given module.xml for modules already in the table; it
     * adds and deletes nothing and does nothing when the file is absent.
     */
    private void revertModuleOrder(String moduleXmlPath) throws Exception {
        File f = new File(moduleXmlPath);
        if (f.exists()) {
            DataObject moduleDO = DataAccess.get("Module", (Criteria) null);//NO I18N
            LOGGER.log(Level.FINE, "moduleDO In RevertModuleOrder:: " + moduleDO);//NO I18N

            DataObject moduleXMLDO = Xml2DoConverter.transform(moduleXmlPath);
            LOGGER.log(Level.FINE, "moduleXMLDO In RevertModuleOrder:: " + moduleXMLDO);//NO I18N

            Iterator moduleIterator = moduleXMLDO.getRows(null);
            while (moduleIterator.hasNext()) {
                Row moduleXMLRow = (Row) moduleIterator.next();
                Row moduleRow = moduleDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleXMLRow.get("MODULENAME"), QueryConstants.EQUAL));//NO I18N
                // Modules listed in the XML but missing from the database are skipped.
                if (moduleRow != null) {
                    int moduleOrderInXml = new Integer(moduleXMLRow.get("MODULEORDER").toString());
                    int moduleOrder = new Integer(moduleRow.get("MODULEORDER").toString());
                    if (moduleOrderInXml != moduleOrder) {
                        moduleRow.set("MODULEORDER", moduleOrderInXml);//NO I18N
                        moduleDO.updateRow(moduleRow);
                    }
                }
            }
            LOGGER.log(Level.INFO, "Updating the modified moduleDO In RevertModuleOrder:: " + moduleDO);//NO I18N
            DataAccess.update(moduleDO);
        }
    }

    /**
     * Parses dynamic-value-handlers.xml only for modules that are new in this patch, since the
     * others were loaded earlier by loadDynamicValueHandlers.
     */
    protected void loadNewModuleDynamicValueHandlers() throws Exception{
        Path backupModuleXMLPath = Paths.get(System.getProperty("server.dir"), UpdateManagerUtil.getBackUpDir(),"conf","module.xml");
        // Without a backup module.xml there is no way to tell new modules apart, so nothing is
        // loaded.
        if(!backupModuleXMLPath.toFile().exists()){
            return;
        }
        Path existingModuleXMLPath = Paths.get(System.getProperty("server.dir"), "conf", "module.xml");
        DataObject backmodulesDO = Xml2DoConverter.transform(backupModuleXMLPath.toUri().toURL());
        DataObject newmodulesDO = Xml2DoConverter.transform(existingModuleXMLPath.toUri().toURL());

        Iterator newModulesIterator = newmodulesDO.getRows("Module");
        while(newModulesIterator.hasNext()){
            Row moduleRow = (Row)newModulesIterator.next();
            String moduleName = (String)moduleRow.get("MODULENAME");
            Row backupModuleRow = backmodulesDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
            // A module absent from the backup module.xml is new; its handler file is optional.
            if(backupModuleRow == null){
                Path dvhPath = Paths.get(System.getProperty("server.dir"),"conf", moduleName,"dynamic-value-handlers.xml");
                if(dvhPath.toFile().exists()){
                    DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();
                    dvhrep.parse(dvhPath.toUri().toURL());
                }
            }
        }        
    }

    /**
     * Overridable hooks delegating to UpdateManagerUtil and PersonalityConfigurationUtil.
     */
    protected void loadDynamicValueHandlers() throws Exception{
        UpdateManagerUtil.loadAllDVH();
    }

    protected void loadPersonalities() throws Exception{
        UpdateManagerUtil.loadPersonalities();
    }

    protected void unloadPersonalities() {
        PersonalityConfigurationUtil.unloadAllPersonalities();
    }

    /**
     * Do not override this method without very good reason
     */
    public void updateDOXmls() throws Exception{
        // Applies or reverts data-object XML files per module; installPatch and revertPatch call
        // it inside a transaction so a failure can be rolled back as a whole.
        String serverHome=System.getProperty("server.dir");
        // The handler map must be set before the listener and MigrationUtil run, because it is
        // stored in a static helper for table-level handling.
        TableLevelConfigurationHandlerUtil.setTableLevelConfigurationHandlerMap(getTableLevelConfigurationHandlerMap());
        // doXMLDefaultListener must be set by initListeners first.
        DOXMLChangeListener doXmlChangeListener = (DOXMLChangeListener)Thread.currentThread().getContextClassLoader().loadClass(doXMLDefaultListener).newInstance();
        // Install path: modules are walked in module.xml order.
        if(UpdateManagerUtil.isInstall()){// Checking whether installing
            Path backUpModuleXMLPath = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf","module.xml");
            File backUpModuleXMLFile = backUpModuleXMLPath.toFile();
            DataObject backUPModuleDO = null;
            if(backUpModuleXMLFile.exists()){
                backUPModuleDO = Xml2DoConverter.transform(backUpModuleXMLFile.toURI().toURL());
            }
            Path existingModuleXMLPath = Paths.get(serverHome,"conf","module.xml");
            DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath.toString());
            Iterator it = existingXMLModuleDO.getRows("Module");
            while (it.hasNext()){
                Row xmlModuleRow = (Row) it.next();
                String moduleName = (String) xmlModuleRow.get("MODULENAME");
                // Without a backup module.xml no module counts as new, and every module falls
                // through to the conf-files.xml check below.
                if(backUpModuleXMLFile.exists()){
                    Row backUpModuleRow = backUPModuleDO.getRow("Module", new Criteria( Column.getColumn("Module", "MODULENAME" ), moduleName, QueryConstants.EQUAL ));
                    if(backUpModuleRow == null){// Checking whether newly added module
                        LOGGER.log(Level.INFO,"Going to populate do-xml's entries of newly added \"" + moduleName + "\" module in DB.");
                        // Going to add do-xmls's entries of newly added modules in DB.
                        Path confFilesXmlPath = Paths.get(serverHome,"conf",moduleName, "conf-files.xml");
                        MigrationUtil.populateDOXMLFiles(confFilesXmlPath.toFile(),moduleName, doXmlChangeListener);
                        continue;
                    }
                }
                // Checking whether existing module newly added in the patch
                Path backUpConfFilesPath = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf",moduleName,"conf-files.xml");
                // conf-files.xml shipped by the patch but absent from the backup means the module
                // had no DO-XMLs before, so all of them are populated rather than compared.
                if(UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/conf-files.xml") && !backUpConfFilesPath.toFile().exists()){
                    LOGGER.log(Level.INFO,"Going to populate existing \"" + moduleName + "\" module's newly added do-xmls's entries in DB.");
                    Path confFilesXmlPath = Paths.get(serverHome,"conf",moduleName,"conf-files.xml");
                    MigrationUtil.populateDOXMLFiles(confFilesXmlPath.toFile(),moduleName, doXmlChangeListener);
                }else{
                    Path existingModuleDir = Paths.get(serverHome,"conf",moduleName);
                    Path backupModuleDir = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf",moduleName);
                    // Otherwise the backup and live module directories are compared and only
                    // differing DO-XML content is applied.
                    MigrationUtil.applyDOChanges(backupModuleDir.toString(),existingModuleDir.toString(), doXmlChangeListener);
                }   
            }
            // Modules dropped by the patch have their DO-XML rows removed; the final true argument
            // is the install direction, and revert passes false.
            if(backUpModuleXMLFile.exists()){// Checking whether removed da patch
                Iterator iterator = backUPModuleDO.getRows("Module");
                while (iterator.hasNext()){
                    Row backUpModuleRow = (Row) iterator.next();
                    String moduleName = (String) backUpModuleRow.get("MODULENAME");
                    Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria( Column.getColumn("Module", "MODULENAME" ), moduleName, QueryConstants.EQUAL ));
                    if(existingModuleRow == null){
                        LOGGER.log(Level.INFO,"Going to delete removed \"" + moduleName + "\" module's do-xml's entries from DB.");//NO I18N
                        Path existingModuleDir = Paths.get(serverHome,"conf",moduleName);
                        Path backupModuleDir = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf",moduleName);
                        MigrationUtil.removeDOXMLFiles(existingModuleDir.toString(),backupModuleDir.toString(), doXmlChangeListener,true);
                    }
                }
            }
        }else{
            // Revert path: modules are walked from last to first, the reverse of the install
            // order.
            Path existingModuleXMLPath = Paths.get(serverHome,"conf","module.xml");
            DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath.toString());
            Path backUpModuleXmlPath = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf","module.xml");
            File backUpModuleFile = backUpModuleXmlPath.toFile();
            DataObject backUpModuleXMLDO = null;
            if(backUpModuleFile.exists()){
                backUpModuleXMLDO = Xml2DoConverter.transform(backUpModuleFile.toURI().toURL());
            }
            // getListIterator returns an iterator positioned after the last row, so hasPrevious
            // and previous drive the reverse walk.
            ListIterator li = DefaultPostProcessor.getListIterator(existingXMLModuleDO.getRows("Module"));
            while ( li.hasPrevious() ){
                Row existingModuleRow = (Row) li.previous();
                String moduleName = (String) existingModuleRow.get("MODULENAME");
                // A module missing from the backup module.xml was added by the patch, so its
                // DO-XML rows are removed entirely.
                if(backUpModuleFile.exists()){
                    Row backUpModuleRow = backUpModuleXMLDO.getRow("Module", new Criteria( Column.getColumn("Module", "MODULENAME" ), moduleName, QueryConstants.EQUAL ));
                    if(backUpModuleRow == null){
                        // Checking whether newly added module
                        LOGGER.log(Level.INFO,"Going to delete removed \"" + moduleName + "\" module's do-xml's entries from DB.");
                        Path existingModuleDir = Paths.get(serverHome,"conf",moduleName);
                        Path backupModuleDir = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf",moduleName);
                        MigrationUtil.removeDOXMLFiles(existingModuleDir.toString(),backupModuleDir.toString(), doXmlChangeListener,false );
                        continue;
                    }
                }
                // Checking whether existing module newly added in the patch
                Path backUpConfFilesPath = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf",moduleName,"conf-files.xml");
                // Same test as on install: DO-XMLs that were populated for the first time are
                // removed instead of reverted.
                if(UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/conf-files.xml") && !backUpConfFilesPath.toFile().exists()){
                    // Going to delete do-xmls's entries which are newly populated in DB during installation.
                    LOGGER.log(Level.INFO,"Going to delete existing \"" + moduleName + "\" module's do-xmls's entries from DB. There were added during installation.");
                    Path existingModuleDir = Paths.get(serverHome,"conf",moduleName);
                    Path backupModuleDir = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf",moduleName);
                    MigrationUtil.removeDOXMLFiles(existingModuleDir.toString(),backupModuleDir.toString(), doXmlChangeListener,false);
                }else{ 
                    Path existingModuleDir = Paths.get(serverHome,"conf",moduleName);
                    Path backupModuleDir = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf",moduleName);
                    // For the remaining modules the live and backup directories are compared and
                    // the DO changes are undone.
                    MigrationUtil.revertDOChanges(backupModuleDir.toString(),existingModuleDir.toString(),doXmlChangeListener);
                }
            }
            // Modules removed by the patch are not restored here; a warning is logged for each of
            // them.
            if(backUpModuleFile.exists()){
                // Checking whether removed da patch
                ListIterator listIterator = DefaultPostProcessor.getListIterator(backUpModuleXMLDO.getRows("Module"));
                while ( listIterator.hasPrevious() ){
                    Row backUpModuleRow = (Row) listIterator.previous();
                    String moduleName = (String) backUpModuleRow.get("MODULENAME");
                    Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria( Column.getColumn("Module", "MODULENAME" ), moduleName, QueryConstants.EQUAL ));
                    if(existingModuleRow == null){
                        LOGGER.log(Level.WARNING,"\""+moduleName+"\" module's table configurations were not populted in DB. So skipping \""+moduleName+"\" module's do-xml files population.");
                    }
                }
            }
        }
    }
    /**
     * Copies all rows into a list and starts a ListIterator at its end, so callers walk the rows
     * backwards; an empty input yields an iterator whose hasPrevious is false.
     */
    private static ListIterator getListIterator(Iterator it) {
        List<Row> rows = new ArrayList<Row>();
        while (it.hasNext()) {
            Row r = (Row) it.next();
            rows.add(r);
        }
        return rows.listIterator(rows.size());
    }
    /**
     * Empty hooks that subclasses can override; this class does not call them.
     */
    public void updateNonDOXmls() throws Exception {
    }
    public void updateConfFiles() throws Exception {
    }
    public void updatePropertyFiles() throws Exception {
    }

    /**
     * Returning 1 lets install proceed; any other value is returned from install unchanged, and an
     * exception makes install return 9.
     */
    public int preInstall(Properties properties) throws Exception {
        updateUDTFileDigest(properties);
        return 1;
    }

    /**
     * Passes the live conf directory and the patch backup conf directory
     * (Patch/<patchversion>/<context>/conf under server.home) to
     * UpdateManagerUtil.modifyUDTDigest.
     */
    public void updateUDTFileDigest(Properties properties) throws Exception{
        File confDir = Paths.get(System.getProperty("server.home","."),"conf").toFile();
        File backupConfDir = Paths.get(System.getProperty("server.home","."), "Patch",properties.getProperty("patchversion"),properties.getProperty("context"),"conf").toFile();

        UpdateManagerUtil.modifyUDTDigest(confDir,backupConfDir);
    }

    /**
     * Runs after the database work and the DB stop, whatever the result; install turns an
     * exception here into 9 only when it would otherwise have returned 1.
     */
    public void postInstall(Properties properties, int returnVal) throws Exception {
        String serverHome = UpdateManagerUtil.getServerDir();
        File srcDir = Paths.get(serverHome, "fixes").toFile();
        File destnDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "fixes").toFile();
        // The fixes folder is moved into the backup only when it exists and has entries.
        if (srcDir.exists()) {
            if (srcDir.listFiles().length > 0) {
                UpdateManagerUtil.moveFolder(srcDir, destnDir);
            }
        }
        // The archive script matters only for a bundled Postgres server that this product starts
        // itself.
        String dbName=PersistenceInitializer.getConfigurationValue("DBName");
        boolean startdbserver=Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
        if(dbName.equals("postgres") && startdbserver){
            updateArchiveScript();
        }
        LOGGER.info("Going to take backup of jreCorrector script files.");
        copyJRECorrectorScript(properties);
        // Any value other than a case-insensitive "true" keeps the file-encoding argument enabled.
        boolean excludeFileEncoding = (properties.getProperty("exclude.wrapper.file.encoding", "false").equalsIgnoreCase("true")) ? true : false ;
        File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
        // Each wrapper file is skipped when another post processor has already recorded updating
        // it in StateKeeper.
        if( !StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR") ){
            updateWrapperConf(windowsWrapperConfFile,excludeFileEncoding);
        }
        File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
        if( !StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR") ){
            updateWrapperConf(linuxWrapperConfFile,excludeFileEncoding);
        }
        // Runs last; it throws when neither system_properties.conf nor configuration.properties
        // exists, which install reports as 9.
        updateConfigProps(serverHome);
    }

    /**
     * Compare the oldFile and the newFile with the given entry. If the content seems to be different return true else return false. 
     * 
     * @param oldFile the old File
     * @param newFile the new File
     * @param entryNameWithPackage the path of the file (Eg - com/adventnet/db/persistence/metadata/conf/meta-dd.xml) 
     * @return true if the content in both the files are different otherwise return false
     * @throws Exception exceptions while comparing file content
     */
    protected boolean isDataDictionaryModified(File oldFile, File newFile, String entryNameWithPackage) throws Exception {
        // Returns false when either jar is absent, so a missing backup jar never counts as a
        // change.
        if(oldFile.exists() && newFile.exists()) {
            JarFile oldJarFile = new JarFile(oldFile);
            JarFile newJarFile = new JarFile(newFile);

            JarEntry oldEntry = oldJarFile.getJarEntry(entryNameWithPackage);
            JarEntry newEntry = newJarFile.getJarEntry(entryNameWithPackage);

            // Both entries are read as line-joined text, so files that differ only in line breaks
            // compare equal.
            String oldFileContent = getFileContent(oldJarFile, oldEntry);
            String newFileContent = getFileContent(newJarFile, newEntry);

            return !(oldFileContent.equals(newFileContent));
        }
        return false;
    }

    /**
     * Return the Contents of the given JarEntry as string.
     * 
     * @param jarFile the Jar file
     * @param entry the JarEntry of the Jar file
     * @return the file content in string
     * @throws IOException exception while reading content
     */
    private static String getFileContent(JarFile jarFile, JarEntry entry) throws IOException {
       // Joins the entry's lines with no separator, decoding them with the platform default
       // charset.
       StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            InputStream inputStream = jarFile.getInputStream(entry);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while( (line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        return builder.toString();
    }

    /**
     * Crypt tags used by the revert helpers: the tag currently configured and the tag to go back
     * to.
     */
    private String oldCryptTagForRevert = null;
    private String newCryptTagForRevert = null;

    /**
     * Undoes the crypt-tag work of install: re-encrypts application data, passwords and
     * configurations, then restores database_params.conf and customer-config.xml from their
     * backups.
     */
    private void handleConfigurationsRevert() throws Exception {
        String fileName = Paths.get(System.getProperty("server.home","."),"conf","Persistence","persistence-configurations.xml").toString();
        ConfigurationParser parser = new ConfigurationParser( fileName );
        // The live persistence-configurations.xml holds the tag written during install, so it is
        // the "old" tag from the revert's point of view.
        oldCryptTagForRevert = parser.getConfigurationValue("CryptTag");
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpCustomerConf=Paths.get(backUpDir,"customerConf_CryptTag","customer-config.xml").toFile();
        File createdCustomerConf=Paths.get(backUpDir,"customerConf_CryptTag","customerConfigCreated").toFile();
        // A backed-up customer-config.xml or the marker file shows that install changed the tag,
        // so the revert target is the fixed tag MLITE_ENCRYPT_DECRYPT.
        if(backUpCustomerConf.exists() || createdCustomerConf.exists()){
            newCryptTagForRevert = "MLITE_ENCRYPT_DECRYPT";
        }
        // Otherwise both tags are equal and every handleAppSpecificEncryption call below returns
        // at once.
        if(!backUpCustomerConf.exists() && !createdCustomerConf.exists()){
            newCryptTagForRevert = oldCryptTagForRevert;
        }
        // Data and passwords are re-encrypted before database_params.conf is restored;
        // configurations follow, and customer-config.xml is restored last for both the crypt tag
        // and the encrypted keys.
        handleAppSpecificEncryption("DATA", oldCryptTagForRevert, newCryptTagForRevert,false);
        handleAppSpecificEncryption("PASSWORDS", oldCryptTagForRevert, newCryptTagForRevert,false);
        handleRevertForEncryptedPasswordInDBConf();
        handleAppSpecificEncryption("CONFIGURATIONS", oldCryptTagForRevert, newCryptTagForRevert,false);
        handleRevertForCryptTag();
        handleRevertForEncryptedKeys();
    }

    /**
     * Restores the database_params.conf that handleEncryptedPasswordInDBConf saved under
     * dbparams/DPP before re-encrypting the password.
     */
    private void handleRevertForEncryptedPasswordInDBConf() throws Exception{
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpdbParamsFileForDPP=Paths.get(backUpDir,"dbparams","DPP","database_params.conf").toFile();
        if(backUpdbParamsFileForDPP.exists()){
            LOGGER.info("Going to revert the database_params.conf: handleRevertForEncryptedPasswordInDBConf");
            FileUtils.copyFile(backUpdbParamsFileForDPP,Paths.get(System.getProperty("server.home","."), "conf", "database_params.conf").toFile());
        }
    }

    /**
     * Puts customer-config.xml back from the copy handleCryptTag saved, or deletes it when the
     * marker shows that install created it.
     */
    private void handleRevertForCryptTag() throws Exception {
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpCustomerConf=Paths.get(backUpDir,"customerConf_CryptTag","customer-config.xml").toFile();
        File createdCustomerConf=Paths.get(backUpDir,"customerConf_CryptTag","customerConfigCreated").toFile();

        if(backUpCustomerConf.exists()){
            LOGGER.info("Going to revert the customer-config.xml: handleRevertForCryptTag");
            FileUtils.copyFile(backUpCustomerConf,Paths.get(System.getProperty("server.home","."), "conf", "customer-config.xml").toFile());
        }else if(createdCustomerConf.exists()){
            LOGGER.info("Deleting the installed customer-config as there is no customer-config before installation - Revert for CryptTag.");
            FileUtils.deleteFile(Paths.get(System.getProperty("server.home","."), "conf", "customer-config.xml").toFile());
        }
    }

    /**
     * Same restore as handleRevertForCryptTag, but for the customerConf backup directory, which
     * this class does not write.
     */
    private void handleRevertForEncryptedKeys() throws Exception {
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpCustomerConf=Paths.get(backUpDir,"customerConf","customer-config.xml").toFile();
        File createdCustomerConf=Paths.get(backUpDir,"customerConf","customerConfigCreated").toFile();

        if(backUpCustomerConf.exists()){
            LOGGER.info("Going to revert the customer-config.xml: handleRevertForEncryptedKeys");
            FileUtils.copyFile(backUpCustomerConf,Paths.get(System.getProperty("server.home","."), "conf", "customer-config.xml").toFile());
        }else if(createdCustomerConf.exists()){
            LOGGER.info("Deleting the installed customer-config as there is no customer-config before installation.");
            FileUtils.deleteFile(Paths.get(System.getProperty("server.home","."), "conf", "customer-config.xml").toFile());
        }
    }

    /**
     * Sets drivername to the SQL Server JDBC driver class; false means no drivername line existed.
     */
    private boolean updateDriverNameInDBConf() throws IOException{
        return updateInDBConf("drivername","com.microsoft.sqlserver.jdbc.SQLServerDriver");
    }
    
    /**
     * Rewrites the database params file line by line, replacing the first line for the property
     * (commented or not) and dropping later ones.
     */
    private boolean updateInDBConf(String propertyName,String propertyValue) throws IOException{
        String fileNameWithAbsolutePath = PersistenceInitializer.getDBParamsFilePath();
        File dbparamsPath = new File(fileNameWithAbsolutePath);
        StringBuffer buffer = new StringBuffer();
        BufferedReader br =null;
        BufferedWriter bw = null;
        boolean addedNewValue = false;
        try {
            // Each line is trimmed before matching and written back trimmed.
            br = new BufferedReader(new FileReader(dbparamsPath));

            String line = br.readLine();     
            while (line != null) {
                line = line.trim();
                // Matches lines starting with optional '#' characters, the property name, then '='
                // or a space. For example "#url=a" and "url=b" become one "url=<value> " line with
                // a trailing space.
                if(line.matches("(#*)("+propertyName+")(=| ).*")){
                    // Only the first match is rewritten; later matches are dropped, so duplicates
                    // collapse into one line.
                    if(!addedNewValue){
                        buffer.append(propertyName+"="+propertyValue+" \n");
                        addedNewValue = true;
                    }
                }
                else{
                    buffer.append(line+"\n");
                }
                line = br.readLine();
            }
            // The whole file is overwritten from the buffer; an exception is printed and the
            // method returns whatever addedNewValue holds at that point.
            bw = new BufferedWriter(new FileWriter(dbparamsPath));
            bw.write(buffer.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            if(br != null){
                br.close();
            }
            if(bw != null){
                bw.close();
            }
        }
        // A property absent from the file is not appended; the false result lets the caller report
        // it.
        return addedNewValue;
    }

    /**
     * This method updates the below in database_params.conf : 
     * 
     * 1. drivername property in database_params.conf by mssql specific jdbc drivername
     * 2. url property in database_params.conf to make it compatible with mssql specific jdbc driver
     * 
     * backup the dbparams details 
     * @throws Exception while handling conversion
     */
    protected void handleJtdsToJdbcConversion() throws Exception {
        // Converts database_params.conf from the jTDS driver to the SQL Server JDBC driver.
        // Nothing is done when another driver is configured.
        Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        if ( dbProps.getProperty("drivername").equals("net.sourceforge.jtds.jdbc.Driver") ) {
            // The backup location comes from the backUpDir system property;
            // handleRevertForJtdsToJdbcConversion later looks in UpdateManagerUtil.getBackUpDir.
            String backUpDir=System.getProperty("backUpDir");
            File backUpdbParamsFile=Paths.get(backUpDir,"jtdsdbparams","database_params.conf").toFile();
            FileUtils.copyFile(Paths.get(System.getProperty("server.home","."), "conf", "database_params.conf").toFile(),backUpdbParamsFile);
            LOGGER.info("database_params.conf is copied to "+backUpdbParamsFile.getAbsolutePath()+" for jtds to jdbc driver conversion.");
            // The drivername line must exist, and the URL is rewritten only after the driver was
            // changed; either failure throws with the file already partly updated.
            if(!updateDriverNameInDBConf()){
                throw new Exception("database_params.conf is not updated with jdbc sqlserver driver name.");
            }
            LOGGER.info("SQL Server driver name is successfully updated in database_params.conf");
            if(!handleConnectionUrl(dbProps.getProperty("url"))){
                throw new Exception("database_params.conf is not updated with jdbc sqlserver compatible url.");
            }
            LOGGER.info("SQL Server compatible url is successfully updated in database_params.conf");
        } else {
            LOGGER.info("database_params.conf does not contain drivername property.");
        }
    }
    /**
     * Rewrites the URL for the JDBC driver and stores it with updateInDBConf.
     */
    private boolean handleConnectionUrl(String connectionUrl) throws IOException {
        connectionUrl = getJdbcDriverCompatibleConnectionUrl(connectionUrl);
        LOGGER.info("New connection url: "+connectionUrl);
        return updateInDBConf("url",connectionUrl);
    }
    /**
     * @param connectionUrl connection url from database_params.conf
     * @return connection url based on the jdbc driver compatibility
     */
    protected String getJdbcDriverCompatibleConnectionUrl(String connectionUrl) {
        // The first ';'-separated token is the base URL without options.
        StringTokenizer tokenizer = new StringTokenizer(connectionUrl,";", false);
        // A URL that already names the database only loses ":jtds".
        if ( connectionUrl.contains("DatabaseName=") || connectionUrl.contains("databaseName=") ) {
            connectionUrl = connectionUrl.replace(":jtds", "");
        } else {
            String token = tokenizer.nextToken();
            String strToBeReplaced = token.substring(token.lastIndexOf("/")+1);
            LOGGER.info("String to be replaced: " + strToBeReplaced);
            connectionUrl = connectionUrl.replace("/"+strToBeReplaced, ";databaseName="+strToBeReplaced);
            connectionUrl = connectionUrl.replace(":jtds", "");
        }
        return connectionUrl;
    }
    /**
     * Handles encryption changes, initializes the DB and loads the meta-dd, Persistence DD and extended DDs,
     * applying meta-dd changes when meta-dd.xml differs in the backup AdvPersistence.jar.
     * @return false if the DB has no tables, otherwise true
     * @throws Exception exception while performing db related activities 
     */
    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception{
        // Prepares the database and metadata for migration: encryption handling,
        // connection-parameter conversion, DB start, then loading of the pre-patch dictionaries so
        // the metadata matches the schema still in the database.
        LOGGER.info(" Mickey initialization started");
        // Encryption runs before the DB starts because it can rewrite the crypt tag,
        // configurations and the encrypted DB password used to connect.
        handleEncryption();
        if(PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")){
            handleJtdsToJdbcConversion();
        }
        UpdateManagerUtil.initializeDB();
        // SeqGenState is the table checked for an initialised schema; without it, migration is
        // skipped and install reports success without running installPatch.
        if(!UpdateManagerUtil.isDBHasTables("SeqGenState")){
            LOGGER.log(Level.INFO,"NO TABLES EXISTS IN DB. Hence, ignoring migration process.\n Hint:: If the tables exist in the database,then there could be a possibility of database corruption issue.\n\n");
            return false;
        }
        // Extended attribute files are loaded in their old form, with the aggregator told both
        // versions so applyExtendedDDChanges can migrate them later.
        List[] changedExtendedDDs = getExtendedDDs();
        List<URL> oldExtendedDDs = changedExtendedDDs[0];
        List<URL> newExtendedDDs = changedExtendedDDs[1];
        Path backUpDirPath = Paths.get(System.getProperty("server.dir"), backUpDir);
        String homeDirPath = System.getProperty("server.dir");
        ExtendedDDAggregator.initialize(oldExtendedDDs, newExtendedDDs,backUpDirPath.toString(),homeDirPath);

        if(!oldExtendedDDs.isEmpty()){
            MetaDataUtil.loadCustomAttributes(oldExtendedDDs,false, false);
        }

        // Sets the jar fields that updateMetaDD, updatePersistenceDD and revertPatch depend on.
        backupPersistenceFile = getOldPersistenceJarFile();
        existingPersistenceFile = getNewPersistenceJarFile();

        // meta-dd.xml from the backup jar is loaded and migrated only when it exists there,
        // differs from the live jar, and was not already migrated in this JVM; otherwise the
        // current meta-dd is loaded.
        if((backupPersistenceFile.exists()) && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), metaDDEntry) && isDataDictionaryModified(backupPersistenceFile, existingPersistenceFile, metaDDEntry) && !Boolean.getBoolean("META_DD_XML_CHANGES_DONE")) {
            LOGGER.log(Level.INFO, "meta-dd.xml modified in AdvPersistence.jar. So loading it from backup jar.");
            String metaDDURLPath = "jar:file:" + backupPersistenceFile.getCanonicalPath() + "!/" + "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
            URL metaDDURL = new URL(metaDDURLPath);
            // Loading the old meta-dd first gives updateMetaDD a metadata state matching the
            // database before moving it to the new version.
            MetaDataAccess.loadDataDictionary(metaDDURL, false);
            updateMetaDD(true);
        } else {
            UpdateManagerUtil.loadMetaDDXML();
        }
        // A changed persistence dictionary is loaded in its old form and flagged, and updateDDs
        // migrates it later; otherwise the current one is loaded.
        if((backupPersistenceFile.exists()) && (FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), persDDEntry)) && isDataDictionaryModified(backupPersistenceFile, existingPersistenceFile, persDDEntry) && !Boolean.getBoolean("PERS_DD_XML_CHANGES_DONE")){
            isPersistenceDDModified = true;
            LOGGER.log(Level.INFO, "data-dictionary.xml modified in AdvPersistence.jar. So loading it from backup jar.");
            String persistenceDDURLPath = "jar:file:" + backupPersistenceFile.getCanonicalPath() + "!/" + "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
            URL persistenceDDURL = new URL(persistenceDDURLPath);
            MetaDataAccess.loadDataDictionary(persistenceDDURL, false);
        }else {
            UpdateManagerUtil.loadPersistenceDDXML();
        }
        // Returns true only after every dictionary is loaded, which tells install to continue with
        // installPatch.
        UpdateManagerUtil.loadNonPersistenceModule();
        LOGGER.info(" Mickey initialization finished");
        return true;
    }

    /**
     * Uses the backup jar when a backup directory is known; otherwise it returns the live jar, so
     * comparisons against it report no change.
     */
    protected File getOldPersistenceJarFile() throws IOException{
        if(backUpDir!=null){
            return Paths.get(serverDir, backUpDir,"lib", "AdvPersistence.jar").toFile();
        }
        return getNewPersistenceJarFile();
    }

    protected File getNewPersistenceJarFile(){
        return Paths.get(serverDir, "lib", "AdvPersistence.jar").toFile();
    }

    /**
     * Drives a whole installation and maps every outcome to a status code.
     */
    public final int install(Properties properties) {
        int returnVal = -1;
        LOGGER.log( Level.INFO, "Entering Into :: DefaultPostProcessor :: install" );
        LOGGER.log( Level.INFO, "properties in DefaultPostProcessor :: install :: {0}", properties );
        // All four progress properties start as "false"; stages set them to "true" as they finish,
        // and revert reads them with a default of "true" when they were never set.
        System.setProperty("META_DD_XML_CHANGES_DONE","false");
        System.setProperty("PERS_DD_XML_CHANGES_DONE","false");
        System.setProperty("DD_XML_CHANGES_DONE","false");
        System.setProperty("DO_XML_CHANGES_DONE","false");
        try {
            LOGGER.log( Level.INFO, "Invoking preInstall() method." );
            // preInstall runs before the DB and listeners are set up; an exception there returns 9
            // immediately.
            int preReturn = preInstall(properties);
            if ( preReturn != 1 ) {
                return preReturn;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 9;
        }
        try {
            try {
                UpdateManagerUtil.init(properties);

                serverDir = UpdateManagerUtil.getServerDir();
                backUpDir = UpdateManagerUtil.getBackUpDir();
                UpdateManagerUtil.loadPPMFileList( properties );
                // Runs only on Windows and only when the patch ships initPgsql.bat.
                resetDataDirectoryPermissionsForWindows();

                Path confDir = Paths.get(System.getProperty("server.home", "."),"conf");
                Path backupConfDir = Paths.get(System.getProperty("server.home", "."), "Patch",properties.getProperty("patchversion"),properties.getProperty("context"),"conf");
                // Listener class names must be known before any configuration, meta-dd or DD step
                // instantiates them.
                initListeners(properties);
                try{
                    // A failure while applying persistence configuration changes is recorded in
                    // CONFIG_CHANGES_FAILURE so revert undoes only those changes.
                    boolean enableExtendedPersConfFiles = Boolean.parseBoolean(properties.getProperty("enableextended.conffiles" , "false"));
                    if(enableExtendedPersConfFiles){
                        ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(defaultConfigurationUpdator).newInstance();
                        confUpdater.applyPersistenceConfChanges(confDir.toString(), backupConfDir.toString(), configChangeListener );
                    }
                }catch( Exception e ){
                    System.setProperty(CONFIG_CHANGES_FAILURE, "true");
                    throw e;
                }
                // A database without tables yields 1 here; any exception in this block yields 9,
                // and either way the DB is stopped and the code returned without running
                // installPatch.
                if( ! initMickeyAndApplyMedataDDChanges() ){
                    returnVal = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                returnVal = 9;
            }
            if(returnVal != -1){
                try{
                    PersistenceInitializer.stopDB();
                }catch( Exception e ){
                    LOGGER.info("Error occured While StopDB :: ");
                    e.printStackTrace();
                }
                return returnVal ;
            }
            try {
                // Progress messages are shown relative to the percentage already completed, +1
                // before and +7 after the patch work.
                int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
                UpdateManagerUtil.showProgressMessage("Applying DB Level Changes", "Post invocation in progress", currentProgressBarStatus + 1, properties);
                installPatch(properties);
                // installPatch records failures in the static flag as well as throwing, so both
                // paths end in 9.
                if (isInstallPatchFailed) {
                    returnVal = 9;
                } else {
                    LOGGER.log(Level.INFO, "Updating Migration Status");
                    UpdateManagerUtil.updateStatus(7);
                    LOGGER.log(Level.INFO, "Updated Migration Status ::  MIGRATION_COMPLETED");
                    returnVal = 1;
                }
                UpdateManagerUtil.showProgressMessage("", "Post invocation in progress", currentProgressBarStatus + 7, properties);
            } catch (Exception e) {
                e.printStackTrace();
                returnVal = 9;
            } finally {
                // The DB is stopped whether or not the patch succeeded, and a stop failure is
                // ignored.
                try{
                    PersistenceInitializer.stopDB();
                }catch( Exception e ){
                }
            }
            try {
                LOGGER.log( Level.INFO, "Invoking postInstall() method" );
                postInstall(properties, returnVal);
            } catch (Exception e) {
                e.printStackTrace();
                // A postInstall failure only downgrades a success; an existing 9 stays 9.
                if (returnVal == 1) {
                    returnVal = 9;
                }
            }
            // Even after a success, every named state must have been recorded in StateKeeper
            // during this run, unless a subclass skips the check; the first missing state turns
            // the result into 9 so the installer rolls back.
            if(returnVal != 9) {//Check required States for success
                String[] states = new String[] {    "MODULE_TABLE_UPDATED",
                        "DD_XML_CHANGES_DONE",
                        "DO_XML_CHANGES_DONE",
                        "SB_Applications_TABLE_UPDATED",
                        "RECREATE_UK_FOR_UVHVALUES",
                        "UNIQUE_INDEX_CREATED",
                        "CHAR_CONVERTED_TO_NCHAR"};
                for (String state : states) {
                    if(!StateKeeper.isSet(state) && !skipStateValidation()){
                        LOGGER.severe(state+" state is not set. Going to uninstall the changes.");
                        returnVal = 9;
                        break;
                    }else{
                        LOGGER.info(state+" state is set successfully");
                    }
                }
            }
            // UpdateOperation "0" signals a successful install.
            if( returnVal == 1 ) {// says migration status as complete
                System.setProperty("UpdateOperation", String.valueOf(0));//Install successful
            }
            return returnVal;
        } finally {
            LOGGER.log( Level.INFO, "Returning from DefaultPostProcessor install with the value :: " + returnVal );
        }
    }

    /*
     * Subclasses may return true to skip validating the required states after install.
     */
    protected boolean skipStateValidation() {
        // Returns false, so install checks the required states by default.
        LOGGER.info("Going to return false from skipStateValidation API.");
        return false;
    }

    /**
     * For a bundled Postgres whose configured user is not "postgres", connects as the superuser
     * and lets that user run the WAL switch and backup-stop functions, both in the product
     * database and in template1.
     */
    private void UpdatePermissionsForDefaultUser() throws Exception
    {
        // Runs only when DBName is "postgres" and StartDBServer is "true".
        if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true"))
        {
            Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            String userName=dbProps.getProperty("username");
            String superUserPassword= PostgresUtil.getSuperUserPasswordFromDB();
            // The postgres superuser already has these rights.
            if(!userName.equals("postgres"))
            {
                // The superuser password is read from the database, and the URL from
                // database_params.conf.
                try(Connection connection=DriverManager.getConnection(dbProps.getProperty("url"), "postgres", superUserPassword))
                {
                    LOGGER.log(Level.INFO,"Going to grant execute on pg_switch_wal and pg_stop_backup for User :: {0} on default database",userName);
                    try(Statement stmt =connection.createStatement())
                    {
                        DatabaseMetaData dbm = connection.getMetaData();
                        // The version is built as major.minor, e.g. 15.2 becomes 15.2f and selects
                        // pg_backup_stop, while 14.5 keeps pg_stop_backup(boolean, boolean).
                        Float version = new Float(dbm.getDatabaseMajorVersion()+"."+dbm.getDatabaseMinorVersion());
                        String backupStopFunction = "pg_stop_backup(boolean, boolean)";
                        if(version >= 15)
                        {
                            backupStopFunction = "pg_backup_stop";
                        }
                        // Servers older than 10 get no grants at all.
                        if(version >= new Float("10"))
                        {
                            stmt.execute("GRANT EXECUTE ON FUNCTION pg_switch_wal TO \""+userName+"\"");
                            stmt.execute("GRANT EXECUTE ON FUNCTION "+backupStopFunction+" TO \""+userName+"\"");
                        }
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.INFO,"Grant execute on pg_switch_wal failed for user :: {0} on default database ",userName);
                    throw e;
                }
                // Repeats the grants in template1, which new databases are copied from, so
                // databases created later carry the same grants.
                String url=dbProps.getProperty("url");
                StringBuilder builder=new StringBuilder(url);
                Map urlProps = RelationalAPI.getInstance().getDBAdapter().splitConnectionURL(url);
                String dbName=(String)urlProps.get("DBName");
                int lastIndex=url.lastIndexOf(dbName);
                builder.replace(lastIndex, lastIndex+dbName.length(), "template1");
                url=builder.toString();
                try(Connection connection=DriverManager.getConnection(url, "postgres", superUserPassword))
                {
                    LOGGER.log(Level.INFO,"Going to grant execute on pg_switch_wal and pg_stop_backup for User :: {0} on database '{1}'",new Object[] {userName,"template1"});
                    try(Statement stmt =connection.createStatement())
                    {
                        DatabaseMetaData dbm = connection.getMetaData();
                        Float version = new Float(dbm.getDatabaseMajorVersion()+"."+dbm.getDatabaseMinorVersion());
                        String backupStopFunction = "pg_stop_backup(boolean, boolean)";
                        if(version >= 15)
                        {
                            backupStopFunction = "pg_backup_stop";
                        }
                        if(version >= new Float("10"))
                        {
                            stmt.execute("GRANT EXECUTE ON FUNCTION pg_switch_wal TO \""+userName+"\"");
                            stmt.execute("GRANT EXECUTE ON FUNCTION "+backupStopFunction+" TO \""+userName+"\"");
                        }
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.INFO,"Grant execute on pg_switch_wal failed for user :: {0} on database '{1}'",new Object[] {userName,"template1"});
                    throw e;
                }
            }
        }
    }

    /**
     * Order matters: the algorithm first, then the crypt tag (which rewrites the encrypted
     * configuration), then a reload, and the DB password last so it is re-encrypted with the final
     * tag.
     */
    protected static void handleEncryption() throws Exception{
        UpdateManagerUtil.handleEncryptionAlgorithm();
        handleCryptTag();
        PersistenceInitializer.loadPersistenceConfigurations();
        handleEncryptedPasswordInDBConf();
    }
    /**
     * Moves encrypted configuration values from the pre-patch crypt tag to the tag of the new
     * build, generating a random tag when the build carries none or the fixed MLITE value.
     */
    private static void handleCryptTag() throws Exception {
        String fileName = Paths.get(System.getProperty("server.home","."),"conf","Persistence","persistence-configurations.xml").toString();
        ConfigurationParser parser = new ConfigurationParser( fileName );
        // The tag is validated before any value is read or rewritten.
        UpdateManagerUtil.validateCryptTag(parser);
        String ecTagValue = parser.getConfigurationValue("ECTag");
        // A missing ECTag is only warned about, in a dialog under GUI mode or on the console
        // otherwise; installation continues.
        if(ecTagValue == null) {
            String warningMessage="There is no Encryption key in the build, so null will be considered as the encryption key for proceeding with the installation.";
            if (UpdateManager.isGUI()) {
                JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), warningMessage, "Encryption key not found", JOptionPane.WARNING_MESSAGE);
            } else {
                ConsoleOut.print("\n" + warningMessage+"\n");
            }
            LOGGER.warning(warningMessage);
        }
        // The pre-patch tag comes from the stored product stats; equal tags other than
        // MLITE_ENCRYPT_DECRYPT need no re-encryption.
        String newCryptTag = parser.getConfigurationValue("CryptTag");
        String oldCryptTag = UpdateManager.getProductStat("oldCryptTag");
        if(oldCryptTag.equals(newCryptTag) && !newCryptTag.equals("MLITE_ENCRYPT_DECRYPT")) {
            return;
        }
        // A null or fixed MLITE tag is replaced by a random 20-character value.
        if(newCryptTag == null || newCryptTag.equals("MLITE_ENCRYPT_DECRYPT")) {
            newCryptTag = PersistenceUtil.generateRandomValue(20);
        }
        // Configurations are reloaded with the old tag so they are held decrypted; the new tag is
        // then set so the encrypt calls below use it.
        EnDecryptUtil.setCryptTag(oldCryptTag);
        PersistenceInitializer.loadPersistenceConfigurations(); // this refreshes Configurations HashMap, so that it decrypts with old crypt tag
        EnDecryptUtil.setCryptTag(newCryptTag); // included to encrypt using new crypt tag
        // cryptAlgo selects the algorithm used for every value encrypted below.
        int cryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));
        HashMap<String, Properties> encryptedSqlMap = new HashMap<>();
        Properties encryptedSqlProps = new Properties();
        // Only SQL Server properties listed as encrypted are re-encrypted; the mssql entry is put
        // into the map even when it is empty.
        if(PersistenceInitializer.getConfigurationProps("mssql")!=null) {
            Properties decryptedSqlProps = PersistenceInitializer.getConfigurationProps("mssql");
            for (Object sqlProp: decryptedSqlProps.keySet()) {
                if(PersistenceUtil.getEncryptedSqlServerProps().contains(sqlProp)) {
                    encryptedSqlProps.put(sqlProp, UpdateManagerUtil.encrypt(decryptedSqlProps.getProperty((String)sqlProp), cryptAlgo));
                }
            }
        }
        encryptedSqlMap.put("mssql", encryptedSqlProps);
        HashMap<String, String> confProps = new HashMap<>();
        // Each encrypted configuration key that has a value is re-encrypted; keys without a value
        // are left out of the written file.
        for (String confKey : PersistenceUtil.getEncryptedConfigurations()) {
            if(confKey.equals("ECTag")) { // ECTag is always written, even when it is missing in the build
                confProps.put("ECTag", UpdateManagerUtil.encrypt(ecTagValue == null ? String.valueOf(ecTagValue) : PersistenceInitializer.getConfigurationValue("ECTag"), cryptAlgo));
            } else if(PersistenceInitializer.getConfigurationValue(confKey) !=null){
                String confValue = PersistenceInitializer.getConfigurationValue(confKey);
                // LVInstance may still be DES encrypted; use its decrypted value in that case
                if(confKey.equals("LVInstance")) {
                    // A value that changes when decrypted with algorithm 0 was stored in that
                    // form, so its decrypted text is what gets re-encrypted.
                    String desDecryptedLVInstance = UpdateManagerUtil.decrypt(confValue, 0);
                    if (!confValue.equals(desDecryptedLVInstance)){
                        confValue = desDecryptedLVInstance;
                    }
                }
                confProps.put(confKey, UpdateManagerUtil.encrypt(confValue, cryptAlgo));
            }
        }
        // The new tag is stored in plain form next to the values encrypted with it.
        confProps.put("CryptTag", newCryptTag);
        File customerConfigFile= new File(System.getProperty("customer.config"));
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpCustomerConf=Paths.get(backUpDir, "customerConf_CryptTag","customer-config.xml").toFile();
        // customer-config.xml is backed up only once, so a rerun keeps the pre-install copy that
        // handleRevertForCryptTag restores.
        if(!backUpCustomerConf.exists() && customerConfigFile.exists()) {
            FileUtils.copyFile(customerConfigFile,backUpCustomerConf);
        }
        // When no customer-config.xml existed, a marker file records that install created it, so
        // revert deletes it instead of restoring.
        if(!customerConfigFile.exists()){
            File touchFile=Paths.get(backUpDir, "customerConf_CryptTag", "customerConfigCreated").toFile();
            if(!touchFile.getParentFile().exists()){
                touchFile.getParentFile().mkdir();
            }
            touchFile.createNewFile();
            LOGGER.info("Created a touch file to ensure customer-config is created by Mickey");
        }
        // Writes the collected values into the extended persistence configuration, then lets an
        // application encryption handler move its own configurations to the new tag.
        ConfigurationParser.writeExtendedPersistenceConfFile(confProps, encryptedSqlMap,null,null);
        handleAppSpecificEncryption("CONFIGURATIONS", oldCryptTag, newCryptTag, true);
    }

    /**
     * Re-encrypts the password and Postgres replication password in database_params.conf with the
     * current tag, backing up the file before the password is rewritten.
     */
    private static void handleEncryptedPasswordInDBConf() throws Exception{
        String fileName = System.getProperty("server.home")+"/conf/Persistence/persistence-configurations.xml";
        ConfigurationParser parser = new ConfigurationParser(fileName);
        String dbType = parser.getConfigurationValue("DBName");
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpdbParamsFileForDPP=Paths.get(backUpDir,"dbparams","DPP","database_params.conf").toFile();
        File file=new File(PersistenceInitializer.getDBParamsFilePath());
        Properties properties=new Properties();
        FileInputStream fis = null;

        // The old tag comes from product stats, the new one from the configuration that
        // handleCryptTag already refreshed.
        String oldCryptTag = UpdateManager.getProductStat("oldCryptTag");
        String newCryptTag = PersistenceInitializer.getConfigurationValue("CryptTag");

        try {
            fis=new FileInputStream(file);
            properties.load(fis);
            String passwordInActualForm= properties.getProperty("password");
            String replPassword = properties.getProperty("repl.password");
            // A missing or blank password leaves the file alone, although the PASSWORDS handler
            // still runs at the end.
            if(passwordInActualForm != null && ! passwordInActualForm.trim().isEmpty()){
                String passwordAfterDecrypt;
                String originalReplPassword = null;
                try {
                    // Decryption runs under the old tag; the finally block always switches back to
                    // the new tag.
                    EnDecryptUtil.setCryptTag(oldCryptTag);
                    int oldCryptAlgo = 0;
                    // First attempt with algorithm 0; an unchanged result means the value was not
                    // stored in that form.
                    String decryptedDESPassword = UpdateManagerUtil.decrypt(passwordInActualForm, oldCryptAlgo);
                    // The stored old algorithm name selects the algorithm unless it is "des",
                    // which stays 0.
                    if(!UpdateManager.getProductStat("oldCryptAlgo").equals("des")) {
                        oldCryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(UpdateManager.getProductStat("oldCryptAlgo"));
                    }
                    // When algorithm 0 did not change the value, the DB-specific password provider
                    // decrypts it using the old algorithm.
                    if(passwordInActualForm.equals(decryptedDESPassword)) {
                        Properties algoProps = new Properties();
                        algoProps.put("algorithm", oldCryptAlgo);
                        algoProps.put("password", passwordInActualForm);
                        passwordAfterDecrypt = PersistenceUtil.getDBPasswordProvider(dbType).getPassword(algoProps);
                    } else {
                        passwordAfterDecrypt = decryptedDESPassword;
                    }
                    // The Postgres replication password is always decrypted through the provider
                    // with the old algorithm.
                    if(dbType.equals("postgres") && replPassword !=null ){
                        Properties algoProps = new Properties();
                        algoProps.put("algorithm", oldCryptAlgo);
                        algoProps.put("password", replPassword);
                        originalReplPassword = PersistenceUtil.getDBPasswordProvider(dbType).getPassword(algoProps);
                    }
                }catch (IllegalArgumentException iae) {
                    // A value that cannot be decrypted is treated as plain text.
                    passwordAfterDecrypt = passwordInActualForm;
                } finally {
                    EnDecryptUtil.setCryptTag(newCryptTag);
                }
                // Still equal after the old-tag attempts, so one more attempt is made through the
                // provider under the new tag.
                if(passwordInActualForm.equals(passwordAfterDecrypt)) {
                    passwordAfterDecrypt = PersistenceUtil.getDBPasswordProvider(dbType).getPassword(passwordInActualForm);
                }
                // Re-encryption is needed when the stored value was encrypted (it differs from the
                // decrypted one) or when the tag changed.
                boolean isCryptTagModified = !oldCryptTag.equals(newCryptTag);
                if(!passwordInActualForm.equals(passwordAfterDecrypt) || isCryptTagModified) {
                    String passwordToBeUpdated = PersistenceUtil.getDBPasswordProvider(dbType).getEncryptedPassword(passwordAfterDecrypt);
                    // The file is written only when the new cipher text differs, and the copy
                    // under dbparams/DPP lets handleRevertForEncryptedPasswordInDBConf restore it.
                    if(!passwordInActualForm.equals(passwordToBeUpdated)) {
                        FileUtils.copyFile(Paths.get(System.getProperty("server.home","."), "conf", "database_params.conf").toFile(),backUpdbParamsFileForDPP);
                        LOGGER.info("database_params.conf is copied to "+backUpdbParamsFileForDPP.getAbsolutePath());
                        LOGGER.info("Going to update password in database_params.conf by re-encrypting it.");
                        PersistenceUtil.updatePasswordInDBConf(passwordToBeUpdated);
                        LOGGER.info("Password updated in database_params.conf");
                    }
                }
                //Re encrypt repl password
                String replPaswordToBeUpdated = PersistenceUtil.getDBPasswordProvider(dbType).getEncryptedPassword(originalReplPassword);
                // The replication password is rewritten as a remove plus add of its key, when the
                // tag changed or its cipher text differs.
                if(dbType.equals("postgres") && replPassword != null && (isCryptTagModified || !replPassword.equals(replPaswordToBeUpdated))) {
                    LOGGER.log(Level.INFO, "re-encrypting replication user password");
                    PersistenceUtil.removeKeyInDBConf("repl.password");
                    PersistenceUtil.addKeyInDBConf("repl.password", replPaswordToBeUpdated);
                    LOGGER.info("repl password updated in database_params.conf");
                }
            }
        } finally {
            if(fis !=null) {
                fis.close();
            }
        }
        handleAppSpecificEncryption("PASSWORDS", oldCryptTag, newCryptTag, true);
    }

    /**
     * Delegates to the application's EncryptionHandler for one category (CONFIGURATIONS, PASSWORDS
     * or DATA) in the install or revert direction.
     */
    protected static void handleAppSpecificEncryption(String type, String oldCryptTag, String newCryptTag, boolean isInstall) throws Exception{
        // Equal tags need no work; this is how revert becomes a no-op when install did not change
        // the tag.
        if(oldCryptTag.equals(newCryptTag)) {
            return;
        }
        // Without a registered handler nothing is done; an unknown type calls no handler method
        // but still reloads the configurations.
        EncryptionHandler encryptionHandler = EnDecryptUtil.getEncryptionHandler();
        if(encryptionHandler !=null) {
            if(isInstall){
                switch (type) {
                    case "CONFIGURATIONS":
                        encryptionHandler.handleConfigurationDuringInstall(oldCryptTag,newCryptTag);
                        break;
                    case "PASSWORDS":
                        encryptionHandler.handlePasswordDuringInstall(oldCryptTag,newCryptTag);
                        break;
                    case "DATA":
                        encryptionHandler.handleDataDuringInstall(oldCryptTag,newCryptTag);
                        break;
                }
            } else {
                switch (type) {
                    case "CONFIGURATIONS":
                        encryptionHandler.handleConfigurationDuringRevert(oldCryptTag,newCryptTag);
                        break;
                    case "PASSWORDS":
                        encryptionHandler.handlePasswordDuringRevert(oldCryptTag,newCryptTag);
                        break;
                    case "DATA":
                        encryptionHandler.handleDataDuringRevert(oldCryptTag,newCryptTag);
                        break;
                }
            }
            // Reloading afterwards makes the next steps see the configuration the handler may have
            // changed.
            PersistenceInitializer.loadPersistenceConfigurations(); // this refreshes loaded encryption hadnler
        }
    }

    /**
     * Lists extended_dd.attr files as old and new URL lists in the same layout as getChangedDDs;
     * install passes them as (old, new) and revert as (new, old).
     */
    private List[] getExtendedDDs() throws SAXException, IOException, ParserConfigurationException {
        Path backUpConfDirPath = Paths.get(System.getProperty("server.dir"), backUpDir, "conf");
        Path confDirPath = Paths.get(System.getProperty("server.dir"), "conf");
        List<URL> newExtendedDDs = new ArrayList<URL>();
        List<URL> oldExtendedDDs = new ArrayList<URL>();
        Path moduleFilePath = Paths.get(confDirPath.toString(), "module.xml");
        // The new list covers modules in the live module.xml that have the file.
        List<String> newModuleNames = UpdateManagerUtil.getModuleNames(moduleFilePath.toString());

        List<String> oldModuleNames;
        // Old module names come from the backup module.xml only when the patch ships module.xml;
        // otherwise the module set is unchanged.
        if(UpdateManagerUtil.isExistInPPM("conf/module.xml")) {
            Path oldModuleFilePath = Paths.get(backUpConfDirPath.toString(), "module.xml");
            oldModuleNames = UpdateManagerUtil.getModuleNames(oldModuleFilePath.toString());
        }else{
            oldModuleNames = newModuleNames;
        }


        for(String moduleName : newModuleNames) {
            File filePath = Paths.get(confDirPath.toString(), moduleName, "extended_dd.attr").toFile();
            if(filePath.exists()) {
                newExtendedDDs.add(filePath.toURI().toURL());
            }
        }

        // For each old module the backed-up file is used, else the live one when the patch did not
        // ship it, because an unshipped file is still the old version.
        for(String moduleName : oldModuleNames) {
            File filePath = Paths.get(confDirPath.toString(), moduleName, "extended_dd.attr").toFile();
            File oldFilePath = Paths.get(backUpConfDirPath.toString(), moduleName, "extended_dd.attr").toFile();

            if(oldFilePath.exists()) {
                oldExtendedDDs.add(oldFilePath.toURI().toURL());
            }else if(filePath.exists()  && !UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/extended_dd.attr")) {
                oldExtendedDDs.add(filePath.toURI().toURL());
            }
        }
        return new List[]{oldExtendedDDs, newExtendedDDs};
    }

    /**
     * Restores wrapper confs and configuration.properties before the database revert; returning 1
     * lets revert continue.
     */
    public int preRevert(Properties properties) throws Exception {
        // This path is relative to the process working directory.
        Path backupDirPath = Paths.get("Patch", properties.getProperty("patchversion"), properties.getProperty("context"));
        // When another post processor did not record handling both wrapper files, every backed-up
        // .conf file in wrapperConf is copied back into conf.
        if( !StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR") || !StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR") ){
            File backupContents = Paths.get(backupDirPath.toString(), "wrapperConf").toFile();
            // listFiles returns null when the directory does not exist, which skips the copy.
            File[] fileslist = backupContents.listFiles( path -> path.toString().endsWith(".conf") );
            if( fileslist != null ){
                for( File file : fileslist ) {
                    LOGGER.info("Reverting file :: "+file);
                    FileUtils.copyFile(file, Paths.get(System.getProperty("server.home", "."), "conf", file.getName()).toFile());
                }
            }
        }
        // configuration.properties is restored from the ConfigProps copy made by copySysProps, but
        // only when both files exist.
        File configPropsFile = Paths.get(System.getProperty("server.home", "."), "conf", "configuration.properties").toFile();
        File backUpConfigPropsFile = Paths.get(backupDirPath.toString(), "ConfigProps", "configuration.properties").toFile();
        if ( configPropsFile.exists() && backUpConfigPropsFile.exists() ) {
            FileUtils.copyFile(backUpConfigPropsFile, configPropsFile);
        }
        return 1;
    }

    /**
     * Empty hook, run after the DB is stopped; an exception turns a success into 9.
     */
    public void postRevert(Properties properties, int returnVal) throws Exception {}

    /**
     * Reads listener and updater class names from the installer properties, with defaults for all
     * of them except schemachange.listener.
     */
    private void initListeners(Properties properties) {
        metaDDListener = properties.getProperty("metadd.listener", "com.adventnet.persistence.migration.MetaDDListener");
        LOGGER.log(Level.INFO, "Meta-dd.xml Listener class [{0}] ", metaDDListener);

        ddXMLDefaultListener = properties.getProperty("ddxml.listener", "com.adventnet.persistence.migration.DefaultDDChangeListener");
        LOGGER.log(Level.INFO, "DD-XMLs default Listener class [{0}] ", ddXMLDefaultListener);

        doXMLDefaultListener = properties.getProperty("doxml.listener", "com.adventnet.persistence.migration.DefaultDOXMLChangeListener");
        LOGGER.log(Level.INFO, "DO-XMLs default Listener class [{0}] ", doXMLDefaultListener);

        defaultConfigurationUpdator = properties.getProperty("config.updater", "com.adventnet.persistence.migration.DefaultConfigurationUpdater");
        LOGGER.log(Level.INFO, "default Configuration Updator class [{0}] ", defaultConfigurationUpdator );

        configChangeListener = properties.getProperty("configchange.listener", "com.adventnet.persistence.migration.DefaultConfigChangeListener");
        LOGGER.log(Level.INFO, "Config Change Listener class [{0}] ", configChangeListener );

        // No default here, so ConstraintHandler receives null when the property is not set.
        schemachangeListener = properties.getProperty("schemachange.listener");
        LOGGER.log(Level.INFO, "Schema Change Listener class [{0}] ", schemachangeListener );
    }


    /**
     * Drives a whole revert; failures during setup or the patch revert return the value of
     * UpdateManagerUtil.halt.
     */
    public final int revert(Properties properties) {
        LOGGER.log( Level.INFO, "Entering Into :: DefaultPostProcessor :: revert" );
        LOGGER.log( Level.INFO, "properties in DefaultPostProcessor :: revert :: {0}", properties );
        try {
            LOGGER.log( Level.INFO, "Invoking preRevert() method." );
            // A preRevert exception halts immediately; any value other than 1 is returned
            // unchanged.
            int preReturn = preRevert(properties);
            if ( preReturn != 1 ) {
                return preReturn;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UpdateManagerUtil.halt();
        }
        int returnVal = -1;
        try {
            // When only configuration changes failed during install, nothing else was applied, so
            // just they are reverted and 1 is returned.
            if(Boolean.getBoolean(CONFIG_CHANGES_FAILURE)){// configuration changes failed during install, so only they are reverted
                UpdateManagerUtil.init(properties);
                initListeners(properties);
                revertConfigChanges();
                returnVal = 1;
                return returnVal;
            }
            // A false result gives 1, which leads to stopping the DB and returning without
            // reverting the patch.
            if( ! UpdateManagerUtil.initializeForRevert( properties )) {
                returnVal = 1;
            }
            serverDir = UpdateManagerUtil.getServerDir();
            backUpDir = UpdateManagerUtil.getBackUpDir();
            // The jar fields must be set before revertPatch and the meta-dd check below use them.
            backupPersistenceFile = getOldPersistenceJarFile();
            existingPersistenceFile = getNewPersistenceJarFile();
            UpdateManagerUtil.loadPPMFileList( properties );
            initListeners(properties);
            List[] changedExtendedDDs = getExtendedDDs();
            List<URL> oldExtendedDDs = changedExtendedDDs[0];
            List<URL> newExtendedDDs = changedExtendedDDs[1];
            Path backUpDirPath = Paths.get(System.getProperty("server.dir"), backUpDir);
            String homeDirPath = System.getProperty("server.dir");
            // The aggregator gets the lists and directories swapped, so reverting moves from the
            // live extended attributes back to the backup ones.
            ExtendedDDAggregator.initialize(newExtendedDDs, oldExtendedDDs, homeDirPath,backUpDirPath.toString());
        } catch ( Exception e ) {
            e.printStackTrace();
            LOGGER.log( Level.INFO, "Returning from :: DefaultPostProcessor :: revert with FAILURE_REVERT_COMPLETE for exception while initializing MicKey in revert" );
            returnVal = UpdateManagerUtil.halt();
        }
        // Reached when setup gave 1 or a halt value: the DB is stopped and that code is returned.
        if(returnVal != -1) {
            try{
                PersistenceInitializer.stopDB();
            }catch( Exception e ){
                LOGGER.info("Error occured While StopDB :: ");
                e.printStackTrace();
            }
            return returnVal;
        }
        try {
            int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
            UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes", currentProgressBarStatus + 1, properties);
            revertPatch(properties);
            UpdateManagerUtil.showProgressMessage("", "Uninstalling post invocation classes", currentProgressBarStatus + 7, properties);
            // revertPatch records failures in the static flag as well as throwing.
            if (isRevertPatchFailed) {
                returnVal = UpdateManagerUtil.halt();
            } else {
                // meta-dd is reverted after the rest of the patch, provided the two jars differ in
                // it and install applied it; an unset property counts as applied.
                if( backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), metaDDEntry) && isDataDictionaryModified(existingPersistenceFile, backupPersistenceFile, metaDDEntry) && System.getProperty("META_DD_XML_CHANGES_DONE","true").equals("true")) {
                    LOGGER.log(Level.INFO, "Revert :: Going to updateMetaDD");
                    updateMetaDD(false);
                    LOGGER.log(Level.INFO, "Revert :: updateMetaDD finished");
                }
                returnVal = 1;
            }
            // Configuration, connection-parameter and crypt-tag reverts run after revertPatch even
            // when it reported a failure through the flag.
            revertConfigChanges();
            if(PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")){
                handleRevertForJtdsToJdbcConversion(); //Revert driver from jdbc to jtds and connection url from jdbc compatible to jtds compatible
            }
            LOGGER.log(Level.INFO, "Invoking revert for encrypted data/configurations/passwords.");
            // Reverts everything that handleCryptTag and handleEncryptedPasswordInDBConf changed
            // during install.
            handleConfigurationsRevert(); // Revert for CryptTag to revert all the things encrypted with MLITE
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log( Level.INFO, "Returning from :: DefaultPostProcessor :: exception occured while reverting the Patch" );
            returnVal = UpdateManagerUtil.halt();
        } finally {
            try{
                PersistenceInitializer.stopDB();
            }catch( Exception e ){
                LOGGER.info("Error occured While StopDB :: ");
                e.printStackTrace();
            }
        }
        try {
            LOGGER.log( Level.INFO, "Invoking postRevert() method" );
            postRevert(properties, returnVal);
        } catch (Exception e) {
            e.printStackTrace();
            // A postRevert failure downgrades only a success.
            if (returnVal == 1) {
                returnVal = 9;
            }
        }
        return returnVal;
    }
    
    /**
     * Copy the database_params.conf present in the backup folder to conf folder.
     * @throws IOException file is not present in backup folder or unable to copy database_params
     */
    protected void handleRevertForJtdsToJdbcConversion() throws IOException {
        // Restores the database_params.conf saved under jtdsdbparams; without that backup nothing
        // is changed.
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpdbParamsFile=Paths.get(backUpDir,"jtdsdbparams","database_params.conf").toFile();
        if(backUpdbParamsFile.exists()){
            LOGGER.info("Going to revert the database_params.conf: handleRevertForJtdsToJdbcConversion");
            FileUtils.copyFile(backUpdbParamsFile,Paths.get(System.getProperty("server.home","."), "conf", "database_params.conf").toFile());
            LOGGER.info("Reverted database_params.conf successfully.");
        }
    }

    /**
     * Performs the database side of the install in a fixed order: fix ConfFile URLs, load
     * handlers, schema clean-ups, Module table, DDs, extended DDs, DO-XMLs, SB_Applications, then
     * permissions and data encryption.
     */
    public void installPatch(Properties properties) throws Exception {
        try{
            LOGGER.log( Level.INFO, "Entering Into :: DefaultPostProcessor :: installPatch" );
            // The properties are kept for updateDDs and applyExtendedDDChanges, which read
            // ignore.maxsize.
            ppmProperties.putAll(properties);
            String serverHome=System.getProperty("server.dir");
            Path existingModuleXMLPath = Paths.get(serverHome,"conf","module.xml");

            LOGGER.info("Going to update Confile Table URL");
            // ConfFile URLs are normalised first, so later lookups see the relative form.
            updateConfFileURL();
            LOGGER.info("ConfFile URL updation completed.");
            LOGGER.info("Going to load dynamic-value-handlers.");
            loadDynamicValueHandlers();
            LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");

            LOGGER.log(Level.INFO, "Clearing up Personalities details started...");
            // All DominantTableConfig rows are deleted here, and loadPersonalities fills
            // personality data again after the DD changes.
            DataAccess.delete("DominantTableConfig", (Criteria) null);  //NO I18N
            LOGGER.log(Level.INFO, "Clearing up Personalities details completed...");

            LOGGER.log(Level.INFO, "Going to change CHAR columns as CITEXT in DB.");
            // Runs before the DD migration so that existing CHAR columns are converted first.
            DataTypeHandler.start();
            LOGGER.log(Level.INFO, "Changing CHAR columns as CITEXT in DB finished.");

            UVHValuesCleanUp.recreateUK();

            // remove PK duplicating unique constraints
            List<TableDefinition> tableDefinitions = MetaDataUtil.getTableDefinitions();
            // Unique keys that only duplicate a table's primary key are removed before other
            // unique keys are recreated.
            for(TableDefinition td : tableDefinitions){
                MetaDataCorrector.removePrimaryKeyDuplicatingUniqueKeys(td);
            }
            ConstraintHandler.recreateUniqueKeyIfApplicable(schemachangeListener);

            ConstraintHandler.recreateSelfRefFKTriggers();
            // Concurrent module population is switched off when the module hierarchy check fails;
            // the StateKeeper flag makes the end of this method, and revertPatch, switch it back
            // on.
            if ( ConcurrentStartupUtil.isConcurrentModulesEnabled() && !checkForModuleHierarchy()){
                StateKeeper.set("CONCURRENT_MODULE_POPULATION_ENABLED");
                ConcurrentStartupUtil.setConcurrentModulePopulation(false);
            }
            try {
                // Module rows, and SB_Applications rows for new modules, are written before the DD
                // migration so new dictionaries are already registered.
                updateModuleDO(existingModuleXMLPath.toString(), true);
                StateKeeper.set("MODULE_TABLE_UPDATED");
            }
            catch (Exception e) {
                LOGGER.info("Exception occurred while updating MODULE XML changes during installation....");
                // The failure flag tells revertPatch to undo only module changes.
                System.setProperty(MODULE_XML_INSTALL_FAILURE, "true");
                e.printStackTrace();
                throw e;
            }

            LOGGER.log( Level.INFO, "Updating Module changes completed....." );
            // Runs before updateDDs, on the table definitions loaded in their pre-patch form.
            dropDuplicateIndex();
            LOGGER.log( Level.FINE, "When local columns are identical to PK columns, the FK index that was built for FK local columns is not required. These unnecessary duplicate indexes are dropped.");
            try{
                updateDDs();
            }catch( Exception e ){
                // A DD failure is flagged so revertPatch undoes only the module changes.
                System.setProperty(DD_XML_INSTALL_FAILURE,"true");
                throw e;
            }
            LOGGER.log(Level.INFO, "updateDDs finished");
            // Extended attributes are applied after the DD changes; revertPatch undoes them before
            // reverting the DDs.
            if(ExtendedDDAggregator.isExtendedDDModified()) {
                LOGGER.log(Level.INFO, "applying extendedDD changes");
                applyExtendedDDChanges(true);
                LOGGER.log(Level.INFO, "extendedDD changes applied");
            }
            // Marks the DD stage as done for revert in this JVM and for the state check in
            // install.
            System.setProperty("DD_XML_CHANGES_DONE", "true");
            StateKeeper.set("DD_XML_CHANGES_DONE");//No I18N
            UpdateManagerUtil.showProgressMessage("Applying DB Level Changes", "Post invocation in progress", UpdateManagerUtil.getCurrentCompletedPercentage() + 3, properties);

            LOGGER.info("Loading new module dynamic-value-handlers");
            // Must follow the DD changes, because handlers of new modules can refer to the new
            // tables.
            loadNewModuleDynamicValueHandlers();
            LOGGER.info("Loading new module dynamic-value-handlers finished");

            LOGGER.log(Level.INFO, "LoadPersonalities started.");
            loadPersonalities();
            LOGGER.log(Level.INFO, "LoadPersonalities completed.");

            try{
                // DO-XML changes run in one transaction with a timeout from
                // getTransactionTimeoutInSeconds, 300 seconds by default.
                final int transactionTimeOut = getTransactionTimeoutInSeconds();
                LOGGER.info("Setting do-xml transactionTimeOut in seconds :: " + transactionTimeOut);
                DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeOut);
                DataAccess.getTransactionManager().begin();
                updateDOXmls();
                LOGGER.log(Level.INFO, "updateDOXmls finished");
                DataAccess.getTransactionManager().commit();
                System.setProperty("DO_XML_CHANGES_DONE", "true");
                StateKeeper.set("DO_XML_CHANGES_DONE");
            }catch( Exception e ) {
                e.printStackTrace();
                System.setProperty("InstallFailure", "true");//No I18N
                // Rolling back leaves no partial DO changes, and the InstallFailure property tells
                // revertPatch to skip reverting them.
                DataAccess.getTransactionManager().rollback();
                throw e;
            }
            // SB_Applications rows without tables and Module rows for removed modules are deleted
            // after the DO changes.
            updateSBDO(existingModuleXMLPath.toString());
            StateKeeper.set("SB_Applications_TABLE_UPDATED");//No I18N
            LOGGER.log( Level.INFO, "Deleted Removed Module Entries");//No I18N
            if ( StateKeeper.isSet("CONCURRENT_MODULE_POPULATION_ENABLED") ){//No I18N
                ConcurrentStartupUtil.setConcurrentModulePopulation(true);
            }
            // The remaining steps run after the required states were recorded; an exception still
            // marks the install as failed.
            UpdateManagerUtil.addPPMBackupEntry();
            LOGGER.log( Level.FINE, "Added PPM Backup Entry");
            UpdatePermissionsForDefaultUser();
            // Application data is re-encrypted last, from the pre-patch tag to the configured one.
            handleAppSpecificEncryption("DATA", UpdateManager.getProductStat("oldCryptTag"),PersistenceInitializer.getConfigurationValue("CryptTag"), true);
            LOGGER.log( Level.INFO, "Returning from :: DefaultPostProcessor :: installPatch" );
        }catch(Exception e){
            // The static flag lets install report a failure even if the exception were lost.
            isInstallPatchFailed = true;
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Drops indexes built for foreign keys whose local columns are exactly the primary key
     * columns, because the primary key index already covers them.
     */
    private void dropDuplicateIndex() throws Exception{
        String dbName=PersistenceInitializer.getConfigurationValue("DBName");
        RelationalAPI relapi = RelationalAPI.getInstance(); 
        String dbType = relapi.getDBAdapter().getSQLGenerator().getDBType();
        List<TableDefinition> tableDefinitionList = MetaDataUtil.getTableDefinitions();  
        for(TableDefinition td : tableDefinitionList ) {
            String tableName = td.getTableName();
            Set<String> possibleDuplicateIndexes = new HashSet<String>();
            // Every table is expected to have a primary key here, as its column list is read
            // unconditionally.
            PrimaryKeyDefinition pkDef = td.getPrimaryKey();
            List<String> pkColumnList = pkDef.getColumnList();
            List<ForeignKeyDefinition> fkDefs = td.getForeignKeyList();
            for(ForeignKeyDefinition fkDef : fkDefs){
                // List equality requires the same columns in the same order.
                if(fkDef.getFkColumns().equals(pkColumnList)){
                    String fkIndexName = getIndexName(fkDef.getName(), dbType);
                    // Postgres reports index and table names in lower case in its catalog, so both
                    // are lowered before comparing.
                    if(dbName.equals("postgres")){
                        fkIndexName = fkIndexName.toLowerCase();
                    }
                    possibleDuplicateIndexes.add(fkIndexName);
                }
            }
            if(dbName.equals("postgres")){
                tableName = tableName.toLowerCase();
            }
            // Tables without such foreign keys cause no metadata query.
            if(possibleDuplicateIndexes.size() != 0) {
                try(Connection connection = relapi.getConnection()){
                    DatabaseMetaData meta = connection.getMetaData();
                    // JDBC getIndexInfo returns one row per index column, so a two-column index
                    // shows up twice.
                    try(ResultSet rs = meta.getIndexInfo(null, null, tableName, false, true)){
                        while(rs.next()){
                            String indexName = rs.getString("INDEX_NAME"); //No I18N
                            if(possibleDuplicateIndexes.contains(indexName)){
                                AlterTableQuery aq = new AlterTableQueryImpl(td.getTableName());
                                aq.dropIndex(indexName);
                                String alterSQLquery = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(aq);
                                relapi.execute(alterSQLquery);
                                // Removing the name after the drop stops a second row of the same
                                // index from issuing a second DROP.
                                possibleDuplicateIndexes.remove(indexName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Derives the index name created for a foreign key; for example "FK1" hashes to 69644 and
     * gives "IDX_69644" on SQL Server and "FK1_IDX" elsewhere, and a negative hash such as -12
     * gives "IDX__12".
     */
    private String getIndexName(String foreignKeyName, String dbType){
        if(dbType.equals( "mssql" )){ // mssql uses a name derived from the FK name's hash code
            return "IDX_" + (String.valueOf(foreignKeyName.hashCode()).replace("-", "_"));
        }
        return foreignKeyName + "_IDX";
    }

    /**
     * Used when the module or DD stage failed during install: removes table-less SB_Applications
     * rows and modules not in the given module.xml, then restores the module order from it.
     */
    private void revertModuleChanges(String moduleXMLPath) throws Exception{
        updateSBDO(moduleXMLPath);
        LOGGER.info("Updating SB_Applications Table started as exception occurred completed....");
        revertModuleOrder(moduleXMLPath);
        LOGGER.info("Updating ModuleOrder started as exception occurred completed....");
    }

    /**
     * Undoes installPatch in reverse order, guided by the failure and progress properties set
     * during install.
     */
    public void revertPatch(Properties properties) throws Exception {
        String serverHome=System.getProperty("server.dir");
        Path existingModuleXMLPath = Paths.get(serverHome,"conf","module.xml");
        Path backupModuleXMLPath = Paths.get(serverHome,UpdateManagerUtil.getBackUpDir(),"conf","module.xml");
        // The backup module.xml describes the pre-patch modules; the live one is used only when no
        // backup exists.
        String moduleXMLPath = backupModuleXMLPath.toFile().exists() ? backupModuleXMLPath.toString() : existingModuleXMLPath.toString() ;
        try{
            LOGGER.log( Level.INFO, "Entering Into :: DefaultPostProcessor :: revertPatch" );
            ppmProperties.putAll(properties);
            // Concurrent population is switched off again while reverting if install had switched
            // it off.
            if ( StateKeeper.isSet("CONCURRENT_MODULE_POPULATION_ENABLED") ){
                ConcurrentStartupUtil.setConcurrentModulePopulation(false);
            }
            // If the module or DD stage failed, the later stages never ran, so only the module
            // changes are reverted.
            if(System.getProperty(MODULE_XML_INSTALL_FAILURE ,"false").equals("true") || System.getProperty(DD_XML_INSTALL_FAILURE ,"false").equals("true")){
                LOGGER.info("Reverting module xml changes a module xml or DDChanges failed started....");
                revertModuleChanges(backupModuleXMLPath.toString());
                LOGGER.info("Reverting module xml changes a module xml or DDChanges failed completed....");
                return;
            }

            // isPersistenceDDModified is recomputed for revert when install applied the
            // persistence dictionary (unset counts as applied).
            if( backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), persDDEntry) && System.getProperty("PERS_DD_XML_CHANGES_DONE","true").equals("true")){
                isPersistenceDDModified = isDataDictionaryModified(existingPersistenceFile, backupPersistenceFile, persDDEntry);
            }

            // A failed DO-XML transaction was rolled back during install, so here only modules,
            // extended attributes and DDs are reverted.
            if( System.getProperty(DO_XML_INSTALL_FAILURE , "false").equals("true")){
                loadDynamicValueHandlers();
                LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");


                LOGGER.log(Level.INFO, "Updating Module changes started.....");//NO I18N
                // With isInstall false, addNewModuleDD picks dictionaries from the backup
                // directory first.
                updateModuleDO(moduleXMLPath, false);
                LOGGER.log(Level.INFO, "Updating Module changes completed.....");//NO I18N
                if(ExtendedDDAggregator.isExtendedDDModified()) {
                    LOGGER.log(Level.INFO, "reverting extendedDD changes");
                    applyExtendedDDChanges(false);
                    LOGGER.log(Level.INFO, "extendedDD changes applied");
                }

                // updateDDs reads UpdateManagerUtil.isInstall and goes down its revert branch
                // here.
                updateDDs();
                LOGGER.log(Level.INFO, "updateDDs finished");

                LOGGER.log(Level.INFO, "Going to remove Removed Module Entries");//No I18N
                updateSBDO(backupModuleXMLPath.toString());
                LOGGER.log(Level.INFO, "Going to remove Removed Module Entries");//NO I18N
                UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes", UpdateManagerUtil.getCurrentCompletedPercentage() + 3, properties);
                LOGGER.log( Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch" );
                return ;
            }
            // Module rows are reverted before the DO and DD changes.
            updateModuleDO(moduleXMLPath, false);
            LOGGER.log(Level.INFO, "Reverting of Module XML changes completed before DD changes reverted...");//No I18N

            // DO-XMLs are reverted in one transaction when install applied them, or when the
            // property is unset.
            if(System.getProperty("DO_XML_CHANGES_DONE","true").equals("true")){
                loadDynamicValueHandlers();
                LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");
                LOGGER.log(Level.INFO, "LoadPersonalities started.");
                loadPersonalities();
                LOGGER.log(Level.INFO, "LoadPersonalities completed.");
                try{
                    final int transactionTimeOut = getTransactionTimeoutInSeconds();
                    LOGGER.info("Setting do-xml transactionTimeOut in seconds :: " + transactionTimeOut);
                    DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeOut);
                    DataAccess.getTransactionManager().begin();
                    updateDOXmls();
                    LOGGER.log(Level.INFO, "updateDOXmls finished");
                    DataAccess.getTransactionManager().commit();
                }catch( Exception e ){
                    DataAccess.getTransactionManager().rollback();
                    LOGGER.log( Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting DoXml changes." );
                    throw e;
                }
                // UDT digest files backed up under Patch/<patchversion>/<context>/conf/udt_digest
                // are copied back into conf/udt, replacing the current ones.
                File backupUDTConfDir = Paths.get(System.getProperty("server.home", "."), "Patch", properties.getProperty("patchversion"), properties.getProperty("context"),"conf","udt_digest").toFile();
                File[] udtFileslist = backupUDTConfDir.listFiles();
                if ( udtFileslist != null ) {
                    LOGGER.log(Level.INFO, "files exists in udt_digest");
                    for ( File file : udtFileslist ) {
                        LOGGER.info("Reverting file :: "+file);
                        Files.copy(file.toPath(),Paths.get(System.getProperty("server.home", "."), "conf","udt", file.getName()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                LOGGER.info("Unloading Personalities.");
                // Personalities loaded for the DO revert are unloaded afterwards.
                unloadPersonalities();
                LOGGER.info("Unloading Personalities completed.");
                UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes", UpdateManagerUtil.getCurrentCompletedPercentage() + 3, properties);
            }
            // Extended attributes are reverted before the DDs, the reverse of install.
            if(System.getProperty("DD_XML_CHANGES_DONE","true").equals("true")){//if DD_changes fails in install then don't revert them,
                if(ExtendedDDAggregator.isExtendedDDModified()) {
                    LOGGER.log(Level.INFO, "reverting extendedDD changes");
                    applyExtendedDDChanges(false);
                    LOGGER.log(Level.INFO, "extendedDD changes applied");
                }
                updateDDs();
                LOGGER.log(Level.INFO, "updateDDs finished");
            }
            // Table-less SB_Applications rows are removed, along with Module rows not listed in
            // the backup module.xml.
            updateSBDO(backupModuleXMLPath.toString());
            LOGGER.log(Level.INFO, "Removed Module Entries in revertPatch");
            if ( StateKeeper.isSet("CONCURRENT_MODULE_POPULATION_ENABLED") ){
                ConcurrentStartupUtil.setConcurrentModulePopulation(true);
            }
            LOGGER.log( Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch" );
        }catch(Exception e){
            isRevertPatchFailed = true;
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Overridable; install and revert use it for the DO-XML transaction.
     */
    public int getTransactionTimeoutInSeconds(){
        return 5 * 60; // 5 minutes
    }

    /**
     * Applies the extended attribute changes prepared in ExtendedDDAggregator through a new
     * instance of the DD listener.
     */
    private void applyExtendedDDChanges(boolean isInstall) throws Exception{

        boolean ignoreMaxSizeReduction = Boolean.parseBoolean(ppmProperties.getProperty("ignore.maxsize" , "false"));
        DDChangeListener listener = null;

        listener = (DDChangeListener)Thread.currentThread().getContextClassLoader().loadClass(ddXMLDefaultListener).newInstance();
        // Only the revert direction sets a migration type; install keeps the listener's initial
        // type.
        if(!isInstall) {
            listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
        }
        MigrationUtil.applyExtendedDDChanges(listener, ignoreMaxSizeReduction);
    }

    /**
     * Undoes persistence configuration and database params changes from the backup directory,
     * refreshing the static backUpDir first.
     */
    private void revertConfigChanges() throws Exception{
        backUpDir = UpdateManagerUtil.getBackUpDir();
        ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(defaultConfigurationUpdator).newInstance();
        confUpdater.revertPersistenceConfChanges(backUpDir);
        confUpdater.revertDBParamsChanges(backUpDir);
    }

    /**
     * Backs up the jreCorrector scripts when a JRE migration happened, then records in StateKeeper
     * which wrapper scripts contain the expected exit line.
     */
    private void copyJRECorrectorScript(Properties properties) throws IOException {
        String backupDir = UpdateManagerUtil.getBackUpDir();
        String serverHome=System.getProperty("server.home");
        Path jreMigrationIndicatorFilePath = Paths.get(serverHome, backupDir,"jre_migrated");
        File jreMigrationIndicatorFile = jreMigrationIndicatorFilePath.toFile();

        Path existingShellFilePath = Paths.get(serverHome, "bin", "jreCorrector.sh");
        Path destinationShellFilePath = Paths.get(serverHome, backupDir,"jreCorrector.sh");

        Path existingBatchFilePath = Paths.get(serverHome, "bin", "jreCorrector.bat");
        Path destinationBatchFilePath = Paths.get(serverHome, backupDir,"jreCorrector.bat");

        // The jre_migrated marker in the backup directory decides whether the live scripts are
        // copied into it.
        if(jreMigrationIndicatorFile.exists()){
            File existingShellFile = existingShellFilePath.toFile();
            if(existingShellFile.exists()){
                File destinationShellFile = destinationShellFilePath.toFile();
                LOGGER.info("Going to copy \""+existingShellFile.getCanonicalPath()+"\" to \""+destinationShellFile.getCanonicalPath()+"\".");
                FileUtils.copyFile(existingShellFile,destinationShellFile);
            } 

            File existingBatchFile = existingBatchFilePath.toFile();
            if(existingBatchFile.exists()){
                File destinationBatchFile = destinationBatchFilePath.toFile();
                LOGGER.info("Going to copy \""+existingBatchFile.getCanonicalPath()+"\" to \""+destinationBatchFile.getCanonicalPath()+"\".");
                FileUtils.copyFile(existingBatchFile,destinationBatchFile);
            }
        }
        boolean exitCodeLinuxWrapper = false;
        boolean exitCodeInWrapper = false;

        // A live script with the exit line sets the flag, unless the patch's own backup script
        // lacks it; a copy in the backup directory, when present, has the final say.
        if ( isExitCodePresent(existingShellFilePath) ) {
            exitCodeLinuxWrapper = true;
            Path backupShellPath = Paths.get("Patch",properties.getProperty("patchversion"),properties.getProperty("context"),"bin","jreCorrector.sh");
            // Example: the live script has the line, the Patch copy lacks it and no
            // backup-directory copy exists, so the flag ends false.
            if ( Files.exists(backupShellPath) && !isExitCodePresent(backupShellPath) ) {
                exitCodeLinuxWrapper = false;
            }
            if ( Files.exists(destinationShellFilePath) ) {
                if ( isExitCodePresent(destinationShellFilePath) ) {
                    exitCodeLinuxWrapper = true;
                } else {
                    exitCodeLinuxWrapper = false;
                }
            }
        }
        if ( isExitCodePresent(existingBatchFilePath) ) {
            exitCodeInWrapper = true;
            Path backupBatPath = Paths.get("Patch",properties.getProperty("patchversion"),properties.getProperty("context"),"bin","jreCorrector.bat");
            if ( Files.exists(backupBatPath) && !isExitCodePresent(backupBatPath) ) {
                exitCodeInWrapper = false;
            }
            if( Files.exists(destinationBatchFilePath) ) {
                if ( isExitCodePresent(destinationBatchFilePath) ) {
                    exitCodeInWrapper = true;
                } else {
                    exitCodeInWrapper = false;
                }
            }
        }
        // Only true flags are recorded; nothing is cleared here.
        if ( exitCodeInWrapper ) {
            StateKeeper.set("EXIT_CODE_PRESENT_IN_WRAPPERCONF");
        }
        if ( exitCodeLinuxWrapper ) {
            StateKeeper.set("EXIT_CODE_PRESENT_IN_WRAPPERLINUXCONF");
        }
    }

    /**
     * Edits one wrapper configuration in place after saving a copy: removes the check.tomcatport
     * and server.stats arguments, points the prelaunch command at jreCorrector, and adds conf.jar,
     * UTF-8 encoding and the framework include when they are absent.
     */
    private void updateWrapperConf( File wrapperConfFile, boolean excludeFileEncoding ) throws Exception {
        if ( wrapperConfFile.exists() ) {
            String fileName = wrapperConfFile.getName();
            boolean isConfJarPresent = false;
            boolean isFileEncodingPresent = false;
            String jvm_prelaunch_key = null;
            String ctpKey = null ;
            String serverStatsKey = null ;
            // The copy goes to <backUpDir>/wrapperConf under the same file name.
            File backUpWrapperConfFile = Paths.get(backUpDir.toString(),"wrapperConf",wrapperConfFile.getName()).toFile();

            LOGGER.info("Creating backup of wrapper conf before updating classpath" ); //NO I18N
            FileUtils.copyFile(wrapperConfFile,backUpWrapperConfFile);
            try(InputStream wrapperStream = new FileInputStream(wrapperConfFile))
            {
                Properties wrapperProps = new Properties();
                // Properties parsing is used only to find keys and values; the edits are made on
                // the raw text so comments and layout survive.
                wrapperProps.load(wrapperStream);
                Set<Object> wrapperKeys = wrapperProps.keySet();
                List<Integer> cpNum = new ArrayList<Integer>();
                int jaNum = 0;
                for (Object key : wrapperKeys) {
                    String keyString = (String) key;
                    // substring(23) is the text after "wrapper.java.classpath.", i.e. the entry
                    // number.
                    if ( keyString.matches("(wrapper.java.classpath.[(0-9)]+$)")) {
                        cpNum.add(Integer.valueOf(keyString.substring(23)));
                        String cpValue = wrapperProps.getProperty(keyString);
                        if(cpValue.contains("../lib/conf.jar")) {
                            LOGGER.info("Conf.jar entry is already present in "+wrapperConfFile.getName()); //NO I18N
                            isConfJarPresent = true;
                        }
                    }
                    // substring(24) is the number after "wrapper.java.additional."; the highest
                    // one is kept as jaNum.
                    if (Pattern.matches("(wrapper.java.additional.[(0-9)]+$)", keyString)) {
                        int temp = Integer.valueOf(keyString.substring(24));
                        jaNum = jaNum > temp ? jaNum : temp;
                        String cpValue = wrapperProps.getProperty(keyString);
                        cpValue = cpValue.replace(" ","");
                        cpValue = cpValue.trim().toLowerCase();
                        // Values are compared with spaces removed and in lower case, so
                        // "-Dcheck.tomcatport = x" still matches.
                        if ( cpValue.contains("-dcheck.tomcatport") ) {
                            ctpKey = keyString ;
                        }
                        if ( cpValue.contains("-dserver.stats") ){
                            serverStatsKey = keyString ;
                        }
                        if ( !excludeFileEncoding ) {
                            cpValue = cpValue.trim().toLowerCase();
                            if ( cpValue.equals("-dfile.encoding=utf8") || cpValue.equals("-dfile.encoding=utf-8") ) {
                                isFileEncodingPresent = true;
                            }
                        }
                    }
                    // Only the first argument of the prelaunch command is checked, and it is
                    // changed only when it mentions "prepare.".
                    if (Pattern.matches("(wrapper.event.jvm_prelaunch.command.argv.1)", keyString)) {
                        String cpValue = wrapperProps.getProperty(keyString);
                        if ( cpValue.trim().contains("prepare.") ) {
                            jvm_prelaunch_key = keyString ;
                        }
                    }
                }
                // With no classpath entries the maximum defaults to 1, so conf.jar is then added
                // as entry 2.
                int maxCpNum = cpNum.isEmpty() ? 1 : Collections.max(cpNum);
                // readFile ends every line with "\n", so a key found at line start always has a
                // line end to cut at.
                String presentContent = readFile(wrapperConfFile);
                if ( ctpKey != null ) {
                    int startIndex = indexOfKey(presentContent, ctpKey);
                    int endIndex = presentContent.indexOf("\n",startIndex);
                    // A key not found at the start of an uncommented line has every occurrence of
                    // its text commented out instead; otherwise its whole line is removed.
                    if ( startIndex == -1 || endIndex == -1 ) {
                        presentContent = presentContent.replace(ctpKey,"#".concat(ctpKey));
                    } else {
                        presentContent = presentContent.substring(0, startIndex) + presentContent.substring(endIndex + 1);
                    }
                    LOGGER.info("Removed wrapper.java.additional.<n>=-Dcheck.tomcatport property from wrapper.conf");
                }
                if ( serverStatsKey != null ) {
                    int startIndex = indexOfKey(presentContent, serverStatsKey);
                    int endIndex = presentContent.indexOf("\n",startIndex);
                    if ( startIndex == -1 || endIndex == -1 ) {
                        presentContent = presentContent.replace(serverStatsKey,"#".concat(serverStatsKey));
                    } else {
                        presentContent = presentContent.substring(0, startIndex) + presentContent.substring(endIndex + 1);
                    }
                    LOGGER.info("Removed wrapper.java.additional.<n>=-Dserver.stats property from wrapper.conf");
                }
                // The prelaunch line is replaced in place by key=value.
                if ( jvm_prelaunch_key != null ) {
                    String value = wrapperProps.getProperty(jvm_prelaunch_key);
                    // point the prelaunch command to the jreCorrector script
                    if ( wrapperConfFile.getName().contains("linux") ) {
                        value = value.replace("prepare", "jreCorrector");
                    } else {
                        // On Windows the whole value becomes ..\bin\jreCorrector.bat, built with
                        // the platform separator.
                        value = ".." + File.separator +"bin"+File.separator+"jreCorrector.bat";
                    }
                    String replacement = jvm_prelaunch_key + "=" + value ;
                    int startIndex = indexOfKey(presentContent, jvm_prelaunch_key);
                    int endIndex = presentContent.indexOf("\n",startIndex);
                    if ( startIndex == -1 || endIndex == -1 ) {
                        presentContent = presentContent.replace(jvm_prelaunch_key,"#".concat(jvm_prelaunch_key));
                        presentContent.concat("\n");
                        presentContent.concat(replacement);
                        presentContent.concat("\n");
                    } else {
                        presentContent = presentContent.substring(0, startIndex) + replacement + "\n" + presentContent.substring(endIndex + 1);
                    }
                    LOGGER.info("wrapper.event.jvm_prelaunch.command.argv.1 property updated in wrapper configuration file");
                }
                // Additions go at the end of the file, each on a new line.
                StringBuilder cpAdd = new StringBuilder(presentContent);
                if(!isConfJarPresent) {
                    cpAdd.append("\n");
                    // Example: classpath entries 1 to 5 give
                    // "wrapper.java.classpath.6=../lib/conf.jar".
                    String classpathEntry = ("wrapper.java.classpath."+String.valueOf(++maxCpNum)+"=../lib/conf.jar");//No NLS
                    cpAdd.append(classpathEntry);
                }
                if(!excludeFileEncoding) {
                    if ( !isFileEncodingPresent ) {
                        cpAdd.append("\n");
                        // Example: additional entries up to 12 give entry 13; with none, entry 1
                        // is used.
                        String fileEncodingProperty = ("wrapper.java.additional."+(jaNum==0?String.valueOf(1):++jaNum)+"=-Dfile.encoding=UTF-8");
                        cpAdd.append(fileEncodingProperty);
                        LOGGER.log(Level.INFO, "Going to include {0} in {1}", new Object[]{fileEncodingProperty, fileName});
                    } else {
                        LOGGER.log(Level.INFO, "Skipping including File Encoding java additional arg in wrapper conf as it is present already");
                    }
                }
                // The include line names the framework file matching this file, e.g.
                // framework_wrapper.conf.
                String frameworkConfKeyword = ("#include.required ../conf/framework_"+fileName);
                if(!presentContent.contains(frameworkConfKeyword)){
                    cpAdd.append("\n");
                    cpAdd.append(frameworkConfKeyword);
                }
                writeIntoFile(wrapperConfFile, new String(cpAdd));
            }
            // The StateKeeper flag is chosen by exact file name; other names get no flag.
            if(wrapperConfFile.getName().equals("wrapper.conf")) {
                StateKeeper.set("WRAPPERCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR");
            }else if(wrapperConfFile.getName().equals("wrapper_linux.conf")) {
                StateKeeper.set("WRAPPERLINUXCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR");
            }
        }else{
            LOGGER.info(wrapperConfFile.getName() + " is not present in the location " + wrapperConfFile.getAbsolutePath() + ", hence skipping the updation");
        }
    }
    /**
     * Merges system_properties.conf into configuration.properties once, after saving a copy that
     * preRevert can restore.
     */
    private void copySysProps(File sysPropsFile,File configPropsFile) throws Exception{
        File backUpConfigPropsFile = Paths.get(backUpDir.toString(),"ConfigProps","configuration.properties").toFile();
        LOGGER.info("Creating backup of Configuration Properties before updating");
        // The copy is taken on every call, before the migrated check.
        FileUtils.copyFile(configPropsFile,backUpConfigPropsFile);

        Properties sysProps = new Properties();
        Properties configProps = new Properties();
        try( InputStream sysPropIn = new FileInputStream(sysPropsFile) ) {
            sysProps.load(sysPropIn);
        }
        // server.class is not copied when it names the default server class
        Boolean serverClass = sysProps.getProperty("server.class")!=null ? sysProps.getProperty("server.class").trim().equalsIgnoreCase("com.adventnet.mfw.Server") : false;
        // server.class is dropped when it names com.adventnet.mfw.Server (case-insensitive,
        // trimmed), so that default is not carried over.
        if( serverClass ) {
            sysProps.remove("server.class");
        }
        try( FileInputStream configIn = new FileInputStream(configPropsFile) ){
            configProps.load(configIn);
        }
        // sys.props.migrated makes the merge happen only once across patches.
        boolean migratedOnce = Boolean.parseBoolean(configProps.getProperty("sys.props.migrated"));
        if(migratedOnce) {
            LOGGER.info("System properties have already been copied to Configuration.properties. Hence, skipping the task");
        }
        else {
            // The file is rewritten by Properties.store, so comments and key order from before are
            // lost.
            try( FileOutputStream configOut = new FileOutputStream(configPropsFile) ) {
                // System properties overwrite configuration properties with the same key.
                configProps.putAll(sysProps);
                configProps.setProperty("sys.props.migrated", "true");
                configProps.store(configOut, "Storing System properties to Configuration Properties");
            }
        }
    }

    /**
     * Copies system_properties.conf into configuration.properties (creating it if needed), records the product version
     * when system_properties.conf is absent and adds the DummyConfProvider entry.
     * @param serverHome server home directory
     * @throws Exception if both files are absent or on I/O failure
     */
    protected void updateConfigProps(String serverHome) throws Exception {
        // Handles four cases: both files exist (merge), only system properties (create, then
        // merge), only configuration properties (record the version), neither (throw).
        File sysPropsFile =  Paths.get(serverHome, "conf","system_properties.conf").toFile();
        File configPropsFile = Paths.get(serverHome, "conf","configuration.properties").toFile();
        boolean sysPropsExists = sysPropsFile.exists();
        boolean configPropsExists = configPropsFile.exists();
        LOGGER.log(Level.INFO, "The file system_properties.conf exists :: {0}", sysPropsExists);
        LOGGER.log(Level.INFO, "The file configuration.properties exists :: {0}", configPropsExists);
        // The same merge is used whether configuration.properties existed or was just created
        // empty.
        if ( sysPropsExists && configPropsExists ) {
            LOGGER.info("Both system_properties.conf and configuration.properties file exist. Since properties will only be read from configuration.properties in framework, all system properties will be copied to this file");
            copySysProps(sysPropsFile, configPropsFile);
        } else if ( sysPropsExists && !configPropsExists ) {
            LOGGER.info("Configuration.properties file is mandatory for framework functioning and hence is created. And all system properties are copied to this file");
            configPropsFile.createNewFile();
            copySysProps(sysPropsFile,configPropsFile);
        } else if ( !sysPropsExists && configPropsExists ) {
            // The product version is read from the installer's XML data and stored as
            // sys.props.removed.version.
            String productVersion = com.adventnet.tools.update.UpdateManagerUtil.getXmlData().getProductVersion();
            Properties configProps = new Properties();
            try( FileInputStream configTemp = new FileInputStream(configPropsFile) ) {
                configProps.load(configTemp);
            }
            String removedVersion = configProps.getProperty("sys.props.removed.version");
            if( Objects.isNull(removedVersion) ) {
                // The version is recorded only the first time; later patches keep the original
                // value and leave the file as it is.
                try( FileOutputStream configTemp = new FileOutputStream(configPropsFile) ) {
                    configProps.setProperty("sys.props.removed.version",productVersion);
                    configProps.store(configTemp, "System properties file removed version is recorded");
                }
            }
        } else if ( !sysPropsExists && !configPropsExists ) {
            throw new Exception("Both system_properties.conf and configuration.properties files are absent and the system cannot function without these files");
        }
        // The conf.provider entry is added only when configuration.properties existed at the
        // start, so a file created in this call does not get it.
        if( configPropsExists ) {
            Properties cProps = new Properties();
            try ( FileInputStream cIn = new FileInputStream(configPropsFile) ) {
                cProps.load(cIn);
            }
            try( FileOutputStream cOut = new FileOutputStream(configPropsFile)) {
                // Always overwrites conf.provider, on every patch.
                cProps.setProperty("conf.provider","com.zoho.conf.DummyConfProvider");
                cProps.store(cOut, "Dummy Conf Provider is added");
            }

        }
    }

    /** Start of the first uncommented line of a wrapper configuration that sets the key, or -1. */
    public static int indexOfKey(String content, String key) {
        // Matches the key at a line start after optional spaces or tabs, not followed by a
        // character other than whitespace, '=' or ':'. So "wrapper.java.additional.1" does not
        // match "wrapper.java.additional.10=…", and lines starting with '#' never match.
        Matcher matcher = Pattern.compile("^[ \\t]*" + Pattern.quote(key) + "(?![^\\s=:])", Pattern.MULTILINE).matcher(content);
        // Returns the offset of the line's leading whitespace, so cutting from there removes the
        // whole line.
        return matcher.find() ? matcher.start() : -1;
    }

    /**
     * Reads the file with the default charset, ending every line with "\n" whatever line breaks
     * the file had.
     */
    private String readFile( File f  ) throws IOException {
        StringBuilder content = new StringBuilder();
        BufferedReader br = null;
        FileReader fr = null ;
        try {
            fr = new FileReader( f );
            br = new BufferedReader( fr );
            String line = br.readLine();
            while ( line != null ) {
                content.append(line);
                content.append("\n");
                line = br.readLine();
            }
        }
        finally {
            if( br != null )
                br.close();
            if( fr != null )
                fr.close();
        }
        return content.toString();
    }

    /**
     * Overwrites the file with the given text using the default charset.
     */
    private void writeIntoFile( File f, String content ) throws IOException{
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            fw = new FileWriter( f );
            bw = new BufferedWriter( fw );
            bw.write( content );
        }
        finally {
            if( bw != null )
                bw.close();
            if( fw != null )
                fw.close();
        }
    }

    /**
     * This method may be overridden to have user defined handler map.
     * @return map characterizing the class name of the configuration handlers for a table.
     */
    protected Map<String,String> getTableLevelConfigurationHandlerMap() {
        // The default empty map means no table-level handlers; updateDOXmls passes the result to
        // TableLevelConfigurationHandlerUtil before any DO change.
        return new HashMap<>();
    }
    /**
     * Keeps the Postgres archive script in the data directory identical to the one shipped in
     * tools/postgres/bin.
     */
    private void updateArchiveScript() throws IOException {
        // db.home is used only when it ends with "pgsql"; otherwise server.home/pgsql is assumed.
        String pg_home=System.getProperty("db.home",System.getProperty("server.home")+File.separator+"pgsql");
        if(!pg_home.endsWith("pgsql")) {
            pg_home=System.getProperty("server.home") + File.separator + "pgsql";
        }
        if(!new File(pg_home).exists()){
            LOGGER.info("pgsql directory not exists. So, skipping archive script copy task.");
            return;
        }
        boolean isWindows=OSCheckUtil.isWindows(OSCheckUtil.getOS());
        Path latestArchiveFilePath=Paths.get(System.getProperty("server.home"),"tools","postgres","bin","archive"+(isWindows?".bat":".sh"));
        // A missing shipped script is an error, which postInstall passes on to install.
        if(!latestArchiveFilePath.toFile().exists()){
            throw new IOException("archive script is not found in product.");
        }
        // The two scripts are compared by SHA-512 digest of their bytes, and the data-directory
        // copy is replaced only when they differ.
        String latestArchiveFilesha512Hex=DigestUtils.sha512Hex(Files.readAllBytes(latestArchiveFilePath));
        Path dataDirArchiveFilePath=Paths.get(pg_home,"data","archive"+(isWindows?".bat":".sh"));
        String dataDirArchiveFilesha512Hex=DigestUtils.sha512Hex(Files.readAllBytes(dataDirArchiveFilePath));
        if(!latestArchiveFilesha512Hex.equals(dataDirArchiveFilesha512Hex)){
            LOGGER.info("Copying latest archive script to postgres data directory.");
            FileUtils.copyFile(latestArchiveFilePath.toFile(),dataDirArchiveFilePath.toFile());
        }
    }

    /*
    Runs initPgsql.bat on Windows for a bundled postgres, only when initPgsql.bat is part of this patch.
    */
    protected void resetDataDirectoryPermissionsForWindows() throws Exception{
        // Applies only on Windows, when the patch ships initPgsql.bat and the bundled Postgres is
        // started by the product.
        if(!OSCheckUtil.isWindows(OSCheckUtil.getOS())){
            return;
        }
        if(!UpdateManagerUtil.isExistInPPM("bin/initPgsql.bat")){
            return;
        }
        String serverHome=System.getProperty("server.home")==null?".":System.getProperty("server.home"); // No I18N
        String fileName = Paths.get(serverHome,"conf","Persistence","persistence-configurations.xml").toString(); // No I18N
        ConfigurationParser configurationParser=new ConfigurationParser(fileName);
        String dbName=configurationParser.getConfigurationValue("DBName");
        boolean startdbserver=Boolean.parseBoolean(configurationParser.getConfigurationValue("StartDBServer"));
        if(dbName.equals("postgres") && startdbserver){
            List<String> commandList = new ArrayList<String>();
            String initPgsql = Paths.get(serverHome, "bin", "initPgsql.bat").toString(); // No I18N
            commandList.add(UpdateManagerUtil.encloseQuotes(initPgsql));
            // The script is made executable and run; its output is dumped to the log before
            // waiting for it to end.
            UpdateManagerUtil.changePermissionOfFile(initPgsql, false, "755");
            Process initPgsqlProcess = UpdateManagerUtil.executeCommand(commandList, null, null, false, true, Collections.emptyList());
            try {
                UpdateManagerUtil.dump(initPgsqlProcess, LOGGER);
                // A non-zero exit code throws, failing install during setup.
                initPgsqlProcess.waitFor();
                if (initPgsqlProcess.exitValue() != 0) {
                    LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: {0}", initPgsqlProcess.exitValue());
                    throw new Exception("InitPgsqlScript exited with value :: " + initPgsqlProcess.exitValue());
                }
            } finally {
                // The process is destroyed in every case once the wait is over.
                initPgsqlProcess.destroy();
            }
        }
    }
    /**
     * @throws DataAccessException
     * change wrong configuration file url in ConfFile table column as correct formatting.
     * If DD file movement done in patch, going to update wrong path in DD table.
     */
    private void updateConfFileURL() throws DataAccessException {
        // Rewrites ConfFile URLs that are absolute or contain "//" into the relative form
        // ConfUrlInfo produces.
        SelectQuery sq = new SelectQueryImpl( Table.getTable( "ConfFile" ));
        sq.addSelectColumn( Column.getColumn( null, "*" ));
        String serverHomeString = "server.home}/conf";
        // Rows are selected when the URL matches either criterion: the first compares against the
        // text "server.home}/conf" using comparator 13, the second looks for "//".
        Criteria homeUrlCriteria = new Criteria( Column.getColumn( "ConfFile", "URL" ), serverHomeString, 13 );
        Criteria doubleSlashCriteria = new Criteria( Column.getColumn( "ConfFile", "URL" ), "//", QueryConstants.CONTAINS );
        sq.setCriteria( homeUrlCriteria.or( doubleSlashCriteria ) );
        DataObject confFileDO = DataAccess.get( sq );
        // An empty result leaves the table untouched.
        if ( !confFileDO.isEmpty() ) {
            LOGGER.log( Level.INFO, "Going to update the wrong URL in ConfFile table." );
            Iterator it = confFileDO.getRows( "ConfFile" );
            while ( it.hasNext() ) {
                Row confFileRow = ( Row ) it.next();
                String dbUrl = ( String ) confFileRow.get( "URL" );
                // Only the part from the last "/conf/" onward is kept and resolved under the
                // server directory. For example ".../x//conf/m/a.xml" becomes
                // <serverDir>/conf/m/a.xml before conversion.
                Path filePath = Paths.get( UpdateManagerUtil.getServerDir(), dbUrl.substring( dbUrl.lastIndexOf( "/conf/" ) ) );
                String relativePath = ConfUrlInfo.getRelativePath( filePath.toFile().getPath() );
                // A path that ConfUrlInfo cannot make relative keeps its old URL.
                if (relativePath != null ) {
                    LOGGER.log( Level.INFO, "Going to update URL from \"{0}\" to \"{1}\".", new String[] { dbUrl, relativePath } );
                    confFileRow.set( "URL", relativePath );
                    confFileDO.updateRow( confFileRow );
                }
            }
            // All changed rows are written in one update.
            DataAccess.update( confFileDO );
        }
    }
    /**
     * Method to check jreCorrector Script(sh/bat) contain exit code
     * @param correctorPath jreCorrector script path
     * @return boolean
     */
    private boolean isExitCodePresent( Path correctorPath ) {
        // The file name alone decides Linux or Windows rules; each checks for one exact trimmed
        // exit line.
        File correctorFile = correctorPath.toFile() ;
        boolean IS_WINDOWS_FILE = ( (correctorFile.getName()).equals("jreCorrector.bat") ) ;
        if ( correctorFile.exists() ) {
            try {
                List<String> jreCorrectorList = Files.readAllLines(correctorFile.toPath(), Charset.defaultCharset() );
                // An unreadable script is logged as a warning and treated as having no exit line;
                // a missing one also returns false.
                if( jreCorrectorList != null && !( jreCorrectorList.isEmpty() ) ) {
                    for ( String s : jreCorrectorList ) {
                        if ( !IS_WINDOWS_FILE && (s.trim()).equals("exit 1970") ) {//check LinuxWrapper
                            return true;
                        } else if ( IS_WINDOWS_FILE && (s.trim()).equals("exit /b %error%")) {//check windowsWrapper
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING,"Some exception occurred while reading jreCorrector script ::{0}" , e.getMessage());
            }
        }
        return false;
    }



    /**
     * Returns true when the backup module.xml is absent, and otherwise only when every line of it
     * contains "modulehierarchy"; the first line without that text returns false.
     */
    private boolean checkForModuleHierarchy() throws IOException{
        String serverHome = System.getProperty("server.dir");
        Path backupModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
        File backupModuleXMLFile = backupModuleXMLPath.toFile();
        // installPatch switches concurrent module population off when this returns false.
        if ( backupModuleXMLFile.exists()){
            try (BufferedReader br = new BufferedReader(new FileReader(backupModuleXMLFile))){
                String line;
                while((line = br.readLine()) != null){
                    if ( !line.contains("modulehierarchy") ){
                        return false;
                    }
                }
            } 
            catch ( IOException e){
                throw new IOException("error occurred while reading the module.xml");
            }
        }
        // Also reached for an existing but empty file.
        return true;
    }
}
