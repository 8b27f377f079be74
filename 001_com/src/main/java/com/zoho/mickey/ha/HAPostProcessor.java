/*
 * Runs when the update tool installs or reverts a patch on a high-availability setup. On install
 * it starts the persistence layer and, with database HA on, switches the replication user to
 * scram-sha-256. It then mirrors the Patch directory and the whole installation to the peer node,
 * optionally over a Windows net use share, and refreshes the database HA scripts. Finally it
 * records the build number through a VersionHandler and flags a re-clone after a pg_migrate run.
 * revert refuses to go on while the peer database or peer node is alive. Both return 1 on success
 * or when HA is off and 9 on failure, and stop the database only if they started it.
 */
package com.zoho.mickey.ha;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.db.DataBaseHAUtil;
import com.zoho.mickey.tools.postgres.ModifyPostgresAlgorithm;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state: each call works only from the Properties passed in and from
 * configuration files on disk.
 */
public class HAPostProcessor implements PrePostProcessInterface
{
    private static final Logger OUT = Logger.getLogger(HAPostProcessor.class.getName());

    /**
     * props must carry patchversion, which names the Patch/<version> directory used for
     * pushChanges.txt and the pg_migrate check; optional keys versionHandler, toExclude,
     * toExcludeFiles, toExcludeInPeer and toExcludeFilesInPeer tune the push. Returns 1 when HA is
     * off or every step succeeded, 9 when any Throwable is raised or stopping the database fails.
     */
    @Override
    public int install(Properties props)
    {

        String version = props.getProperty("patchversion");
        OUT.info("Entering HA post processor. Patch version" + props.getProperty("patchversion"));
        int returnVal = 0;
        // Set to true only after initializeForInstall returns, so the finally block stops the
        // database only when this call started it.
        boolean isDBStarted = false;

        try
        {
            UpdateManagerUtil.init(props);
            // With neither HA nor database HA enabled nothing is done, yet returnVal still becomes
            // 1 below, so the skip counts as success.
            if (!HAMigrationUtil.isHAEnabled() && !HAMigrationUtil.isDataBaseHAEnabled())
            {
                OUT.info("HA is not enabled. Hence skipping HAPostProcessor");
            }
            else
            {
            OUT.info("Initializing mickey");
            UpdateManagerUtil.initializeForInstall(props);
            OUT.info("Initializing mickey Completed");
            isDBStarted = true;

            OUT.info("HA enabled. Initializing ha for post processor");

            HAImpl ha = new HAImpl();
            ha.initialize();
            if (HAMigrationUtil.isDataBaseHAEnabled())
            {
                Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
                String replUserName = dbProps.getProperty("repl.username");
                // The superuser password is the PASSWORD of the first DBCredentialsAudit row
                // fetched for USERNAME postgres.
                String superUserPassword = (String) DataAccess.get(QueryConstructor.get("DBCredentialsAudit", new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL),
                        new String[] { "USERNAME", "PASSWORD" })).getFirstValue("DBCredentialsAudit", "PASSWORD");
                PostgresDBAdapter dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
                try (Connection connection = RelationalAPI.getInstance().getConnection())
                {
                    // The replication user's password hashing is switched only when that role can
                    // log in (rolcanlogin); its repl.password value is first resolved through the
                    // postgres password provider.
                    if (dbAdapter.isRole(connection, "rolcanlogin", replUserName))
                    {
                        ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", superUserPassword, replUserName, PersistenceUtil.getDBPasswordProvider("postgres").getPassword(dbProps.getProperty("repl.password")), "scram-sha-256");
                    }
                }
            }
            // A null peer skips every push to the peer, but the version handler check,
            // build-number update and pg_migrate handling below still run.
            String peerIP = ha.getOtherNode();
            if (peerIP != null)
            {
                Path haConfPath;
                // ha.conf.file, when configured, is taken relative to the server directory;
                // otherwise conf/ha.conf is used.
                if (PersistenceInitializer.getConfigurationValue("ha.conf.file") != null)
                {
                    haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("ha.conf.file"));
                }
                else
                {
                    haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "ha.conf");
                }
                OUT.info("Loading ha conf");
                Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
                // repl.conf names a separate replication properties file; when that file does not
                // exist, the repl.* keys are read from ha.conf itself.
                File replConfFile = new File(UpdateManagerUtil.getServerDir() + File.separator + haProps.getProperty("repl.conf"));
                Properties replProps = haProps;
                if (replConfFile.exists())
                {
                    replProps = FileUtils.readPropertyFile(replConfFile);
                }

                // The PPM file list must be loaded before any isExistInPPM call, both here and in
                // copyDatabaseHARelatedScriptFiles.
                HAMigrationUtil.loadPPMFileList(props);
                String replFile = "ReplicateFiles." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
                // Only when the patch ships a ReplicateFiles script under tools/ha/bin is the copy
                // in bin overwritten with it.
                if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + replFile))
                {
                    OUT.info("Replication bat file modified. Hence replace it to with old replication bat/sh");
                    Path homeDirPath = Paths.get(UpdateManagerUtil.getServerDir());
                    Path sourcePath = Paths.get(homeDirPath.toString(), "tools", "ha", "bin", replFile);
                    Path destPath = Paths.get(homeDirPath.toString(), "bin", replFile);

                    FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
                    OUT.info("Replication bat/sh file modified successfully");
                }
                String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir");
                // repl.usecredentials defaults to false; when false, or off Windows, both the net
                // use mapping and its removal are skipped.
                Boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"));
                List<String> netusePrefix = null;
                List<String> netuseSuffix = null;
                String sharename = replProps.getProperty("repl.sharename");
                String userName = replProps.getProperty("repl.username");
                String password = CryptoUtil.decrypt(replProps.getProperty("repl.password"));

                if (useCredentials && UpdateManagerUtil.isWindows())
                {
                    // The password is sanitized and wrapped in double quotes before it goes on the
                    // net use command line.
                    password = "\"" + HAMigrationUtil.sanitizeCredential(password) + "\"";
                    // The share is mapped only when all three of these values pass
                    // validateCredential. If any fails, an exception is thrown and install
                    // returns 9.
                    if (HAMigrationUtil.validateCredential(userName) && HAMigrationUtil.validateCredential(peerIP) && HAMigrationUtil.validateCredential(sharename))
                    {
                        // Builds net use \\<peer>\<share> /user:<user> "<password>" to map the
                        // share, and the matching net use \\<peer>\<share> /d that removes it
                        // after all pushes.
                        netusePrefix = Arrays.asList("net", "use", "\\\\" + peerIP + "\\" + sharename, "/user:" + userName, password);
                        netuseSuffix = Arrays.asList("net", "use", "\\\\" + peerIP + "\\" + sharename, "/d");
                        UpdateManagerUtil.executeCommand(netusePrefix, null, null, false, true, Arrays.asList(password));
                    }
                    else
                    {
                        throw new Exception("userName or machine name or share name has invalid characters");
                    }
                }

                // Push the local Patch directory to the peer node
                HAMigrationUtil.pushChanges(peerIP, remoteInstallationDir, "Patch", null, null, false, userName, useCredentials);

                // Each exclusion setting defaults to an empty string when absent from props.
                String toExclude = props.getProperty("toExclude", "");
                String toExcludeFiles = props.getProperty("toExcludeFiles", "");
                // jre.lock is always put first in the local file exclusions, e.g.
                // toExcludeFiles=a.txt becomes jre.lock,a.txt, and an absent value becomes
                // jre.lock followed by a trailing comma.
                toExcludeFiles = "jre.lock," + toExcludeFiles;
                String toExcludeInPeer = props.getProperty("toExcludeInPeer", "");
                String toExcludeFilesInPeer = props.getProperty("toExcludeFilesInPeer", "");

                // Patch/<patchversion>/pushChanges.txt is written after the Patch directory push
                // above, so it is not part of that push.
                Path touchFilePath = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", version, "pushChanges.txt");
                File touchFile = touchFilePath.toFile();
                Properties mirrorProps = new Properties();
                mirrorProps.put("peerIP", peerIP);
                mirrorProps.put("remoteInstallationDir", remoteInstallationDir);
                mirrorProps.put("toExclude", toExclude);
                mirrorProps.put("toExcludeFiles", toExcludeFiles);
                mirrorProps.put("toExcludeInPeer", toExcludeInPeer);
                mirrorProps.put("toExcludeFilesInPeer", toExcludeFilesInPeer);

                // Record the mirror settings in the patch's pushChanges.txt file
                FileUtils.writeToFile(touchFile, mirrorProps, "Mirror Properties");

                OUT.info("creating sync_patch_dir touch file");
                // sync_patch_dir in the server directory exists only while the full push and
                // script copies run and is deleted after them.
                File syncPatch = Paths.get(UpdateManagerUtil.getServerDir(), "sync_patch_dir").toFile();
                syncPatch.createNewFile();

                // On Windows local entries get the server directory in backslash form plus a
                // separator and peer entries get the UNC path \\<peer>\<remoteDir>\, with no
                // suffix; elsewhere both prefix and suffix are a single quote. These are handed to
                // getList with each exclusion list.
                String serverHome = UpdateManagerUtil.isWindows() ? UpdateManagerUtil.getServerDir().replace("/", "\\") + File.separator : "'";
                String suffix = UpdateManagerUtil.isWindows() ? "" : "'";
                String peerServerHome = UpdateManagerUtil.isWindows() ? "\\\\" + peerIP + File.separator + remoteInstallationDir + File.separator : "'";

                List<String> filesWithPattern = new ArrayList<String>(0);
                // categorizeFiles returns the string that goes through getList, while entries it
                // puts into filesWithPattern are appended as they are, without the home prefix;
                // peer-side entries come from toExcludeFilesInPeer with the peer prefix.
                toExcludeFiles = HAMigrationUtil.categorizeFiles(toExcludeFiles, filesWithPattern);
                List<String> excludeFileList = HAMigrationUtil.getList(serverHome, toExcludeFiles, suffix);
                excludeFileList.addAll(filesWithPattern);
                excludeFileList.addAll(HAMigrationUtil.getList(peerServerHome, toExcludeFilesInPeer, suffix));

                List<String> foldersWithPattern = new ArrayList<String>(0);
                // Folder exclusions are split and prefixed the same way as file exclusions.
                toExclude = HAMigrationUtil.categorizeFiles(toExclude, foldersWithPattern);
                List<String> excludeFolderList = HAMigrationUtil.getList(serverHome, toExclude, suffix);
                excludeFolderList.addAll(foldersWithPattern);
                excludeFolderList.addAll(HAMigrationUtil.getList(peerServerHome, toExcludeInPeer, suffix));

                // An empty relative path pushes the whole installation directory, minus the
                // collected folder and file exclusions.
                HAMigrationUtil.pushChanges(peerIP, remoteInstallationDir, "", excludeFolderList, excludeFileList, false, userName, useCredentials);

                // Looks for system_properties.conf first and falls back to systemproperties.conf,
                // both under server.home rather than getServerDir; if neither exists,
                // systemProperties stays empty.
                Path sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "system_properties.conf");
                if (!sysPropsFilePath.toFile().exists())
                {
                    sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "systemproperties.conf");
                }

                Properties systemProperties = new Properties();

                if (sysPropsFilePath.toFile().exists())
                {
                    try (FileInputStream inputStream = new FileInputStream(sysPropsFilePath.toFile()))
                    {
                        systemProperties.load(inputStream);
                    }
                }

                // Defining hasCustomHAScripts, with any value, keeps the shipped HA scripts from
                // replacing the ones in the data directory and on the peer.
                if (!systemProperties.containsKey("hasCustomHAScripts") && HAMigrationUtil.isDataBaseHAEnabled())
                {
                    copyDatabaseHARelatedScriptFiles(peerIP, remoteInstallationDir, userName, useCredentials);
                }

                OUT.info("deleting sync_patch_dir touch file");
                syncPatch.delete();
                // encrypt_share is removed when present; this method never creates it.
                File encrypt_share = Paths.get(UpdateManagerUtil.getServerDir(), "encrypt_share").toFile();
                if (encrypt_share.exists())
                {
                    OUT.info("deleting encrypt_share touch file");
                    encrypt_share.delete();
                }
                // Same condition that guarded the mapping; on that path netuseSuffix was either
                // set or an exception was thrown, so it is non-null here.
                if (useCredentials && UpdateManagerUtil.isWindows())
                {
                    UpdateManagerUtil.executeCommand(netuseSuffix, null, null);
                }
            }
            else
            {
                OUT.info("No other node is present in the system. Hence pushing changes to remote node is skipped");
            }
            // versionHandler from props wins over the VersionHandler configuration value; with
            // neither, install returns 9 even after a successful push.
            String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
            if (versionHandlerClass != null)
                {
                updateBuildNumber(ha.getHAConfig().ipaddr(), versionHandlerClass);
                }
            else
                {
                throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when HA is enabled");
                }
            // A pgsql_old/data directory under the patch's pg_migrate folder marks a pg_migrate
            // run; with database HA on, the peer's DBStatus is set to reClone, PG configurations
            // are added, and the old restore and cleanup scripts are copied into the current data
            // directory.
            File oldPG = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"), "SERVER", "PostInstall", "pg_migrate", "pgsql_old", "data").toFile();
            if (HAMigrationUtil.isDataBaseHAEnabled() && oldPG.exists())
            {

                DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), "reClone");
                DataBaseHAUtil.addPGConfigurations();

                String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
                String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");

                FileHandler fileHandler = new NIOHandler();
                // The data directory is db.home/data, or <server dir>/pgsql/data when db.home is
                // unset; replaceFiles uses the same rule.
                Path dataDirPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(), "pgsql").toString()), "data");

                Path restoreFileOldPath = Paths.get(oldPG.toString(), restoreFile);
                // Each script is copied only if it exists in the old data directory; a missing one
                // is skipped without error.
                if (restoreFileOldPath.toFile().exists())
                {
                    fileHandler.copyIntoDirectory(restoreFileOldPath, dataDirPath);
                }
                Path cleanUpFileOldPath = Paths.get(oldPG.toString(), cleanUpFile);
                if (cleanUpFileOldPath.toFile().exists())
                {
                    fileHandler.copyIntoDirectory(cleanUpFileOldPath, dataDirPath);
                }
            }
            // Status 7 is recorded only on the HA path, after every step above has succeeded.
            UpdateManagerUtil.updateStatus(7);
            }
            returnVal = 1;
        }
        catch (Throwable e)
        {
            // Any Throwable, Errors included, becomes 9; the stack trace goes to standard error,
            // not to the logger.
            e.printStackTrace();
            returnVal = 9;
        }
        finally
        {
            try
            {
                // Runs on success and failure alike; if stopping the database throws, the result
                // becomes 9 even when every patch step succeeded.
                if (isDBStarted)
                {
                    PersistenceInitializer.stopDB();
                }
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        OUT.info("Returing from HAPostProcessor");
        return returnVal;
    }

    /**
     * Same as the four-argument overload with useCredentials false: ha_restore and
     * ha_archive_cleanup (.bat on Windows, .sh elsewhere) are each replaced only when the PPM
     * ships them under tools/ha/bin.
     */
    protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName) throws Exception
    {
        String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
        if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + restoreFile))
        {
            replaceFiles(restoreFile, peerIP, remoteInstallationDir, userName, false);
        }

        String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
        if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + cleanUpFile))
        {
            replaceFiles(cleanUpFile, peerIP, remoteInstallationDir, userName, false);
        }
    }

    /**
     * install calls this when database HA is on and hasCustomHAScripts is absent, after the PPM
     * file list has been loaded for isExistInPPM.
     */
    protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName, boolean useCredentials) throws Exception
    {
        String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
        if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + restoreFile))
        {
            replaceFiles(restoreFile, peerIP, remoteInstallationDir, userName, useCredentials);
        }

        String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
        if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + cleanUpFile))
        {
            replaceFiles(cleanUpFile, peerIP, remoteInstallationDir, userName, useCredentials);
        }
    }

    private void replaceFiles(String fileToBeReplaced, String peerIP, String remoteInstallationDir, String userName, boolean useCredentials) throws Exception
    {
        OUT.log(Level.INFO, "file {0} is modified. Hence replacing it in data directory", fileToBeReplaced);

        Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin", fileToBeReplaced);
        Path destPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(), "pgsql").toString()), "data", fileToBeReplaced);

        FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
        OUT.log(Level.INFO, " file {0} modified successfully", fileToBeReplaced);
        HAMigrationUtil.pushChanges(peerIP, remoteInstallationDir, Paths.get("pgsql", "data", fileToBeReplaced).toString(), null, null, true, userName, useCredentials);
        OUT.log(Level.INFO, "pushed {0} file to peer machine", fileToBeReplaced);
    }

    /**
     * The named class is loaded and built with its no-argument constructor; a missing class or one
     * that is not a VersionHandler throws, and install turns that into 9. Its current build number
     * is stored against the ipaddr taken from the HA config.
     */
    private void updateBuildNumber(String ipaddr, String versionHandler) throws Exception
    {
        OUT.log(Level.INFO, "Entering updateBuildNumber.. Version Handler class :" + versionHandler);
        VersionHandler handler = (VersionHandler) Class.forName(versionHandler).newInstance();
        DBUtil.updateBuildNumber(ipaddr, handler.getCurrentBuildNumber());
    }

    /**
     * Succeeds only while the peer is down. With database HA on, it first checks Postgres directly
     * on peer.ip and peer.db.port. For either HA mode it then calls standAloneMasterHealthCheck
     * after initializeForRevert. Returns 1 on success or when HA is off, 9 on any Exception.
     */
    @Override
    public int revert(Properties props)
    {
        OUT.info("Entering HAPostProcessor Revert");
        int returnVal = 0;
        boolean isDBStarted = false;

        // server.home falls back to the current directory, so later lookups of that property get a
        // value.
        if (System.getProperty("server.home") == null)
        {
            OUT.info("setting server.home");
            System.setProperty("server.home", ".");
        }
        try
        {
            if (HAMigrationUtil.isDataBaseHAEnabled())
            {
                // Configurations are loaded here, before initializeForRevert, so ha.conf.file and
                // the postgres props can be read.
                PersistenceInitializer.loadPersistenceConfigurations();
                Path haConfPath;
                if (PersistenceInitializer.getConfigurationValue("ha.conf.file") != null)
                {
                    haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("ha.conf.file"));
                }
                else
                {
                    haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "ha.conf");
                }
                OUT.info("Loading ha conf");
                Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
                String peerIP = haProps.getProperty("peer.ip");
                String port = haProps.getProperty("peer.db.port");
                // Without both peer.ip and peer.db.port the direct peer check is skipped rather
                // than failed; a non-numeric port throws and yields 9.
                if (peerIP != null && port != null)
                {
                    DefaultPostgresDBInitializer pg = new DefaultPostgresDBInitializer();
                    pg.initialize(PersistenceInitializer.getConfigurationProps("postgres"));
                    if (pg.checkServerStatus(peerIP, Integer.parseInt(port), "postgres"))
                    {
                        throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
                    }
                }
                else
                {
                    OUT.info("peerIP or peer DB port is empty");
                }
                OUT.log(Level.INFO, "IS installation failure :: {0}", UpdateManagerUtil.isInstall());
                File oldPG = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"), "SERVER", "PostInstall", "pg_migrate", "pgsql_old", "data").toFile();
                // After a pg_migrate run, the peer's DBStatus is cleared to null when isInstall is
                // true and set to reClone otherwise, as install does.
                if (oldPG.exists())
                {
                    if (UpdateManagerUtil.isInstall())
                    {
                        DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), null);
                    }
                    else
                    {
                        DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), "reClone");
                    }
                }
            }

            // isDBStarted is set right after initialization, so the finally block stops the
            // database even when the health check throws.
            if (HAMigrationUtil.isHAEnabled() || HAMigrationUtil.isDataBaseHAEnabled())
            {
                OUT.info("Initializing mickey for HA revert in PostProcessor");
                UpdateManagerUtil.initializeForRevert(props);
                isDBStarted = true;
                OUT.info("checking whether peer node is alive");
                if (HAImpl.standAloneMasterHealthCheck())
                {
                    throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
                }
                OUT.info("Peer node is down");
            }
            returnVal = 1;
        }
        catch (Exception e)
        {
            // Only Exceptions map to 9 here; an Error propagates after the finally block has run.
            e.printStackTrace();
            returnVal = 9;
        }
        finally
        {
            try
            {
                if (isDBStarted)
                {
                    PersistenceInitializer.stopDB();
                }
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        OUT.info("Exiting revert in HAPostProcessor");
        return returnVal;
    }

    @Override
    public String getErrorMsg()
    {
        return null;
    }

    /**
     * No files are listed for modification and no backup is requested, so the update tool receives
     * null here and false below.
     */
    @Override
    public Object[] getFilesToModify()
    {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp()
    {
        return false;
    }
}
