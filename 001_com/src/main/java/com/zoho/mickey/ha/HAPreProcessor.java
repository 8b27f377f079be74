/*
 * Pre- and post-processing hook for the update manager on installations with HA or database HA.
 * install() starts persistence, finishes any pending file replication when this node is not the
 * last serving node, and records its serving time. revert() restores the replication script and,
 * when a pushChanges.txt marker exists, pushes the reverted installation to the peer with
 * exclusion lists, optionally through an authenticated Windows share. It then resets the build
 * number on both nodes. Both methods return 1 on success or when HA is off, and 9 on any
 * exception; the database is stopped in finally only when a local flag shows it was started.
 */
package com.zoho.mickey.ha;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class HAPreProcessor implements PrePostProcessInterface {

    private static final Logger OUT = Logger.getLogger(HAPreProcessor.class.getName());

    /**
     * Returns 1 when neither HA mode is enabled or when all steps succeed, and 9 on any exception.
     * The early return still runs finally, but the flag is false there, so no stopDB call is made.
     */
    public int install(Properties props) {
        OUT.info("Entering HAPreProcessor");
        int returnValue = 0;

        boolean isDBStarted = false;
        try {
            // UpdateManagerUtil is initialized with the supplied properties before either HA check
            // runs.
            UpdateManagerUtil.init(props);
            if (!HAMigrationUtil.isHAEnabled() && !HAMigrationUtil.isDataBaseHAEnabled()) {
                OUT.info("HA/DataBaseHA is not enabled in the current system. Hence skipping the handling");
                return 1;
            }
            OUT.info("Initializing mickey");
            UpdateManagerUtil.initializeForInstall(props);
            OUT.info("Initializing mickey Completed");

            // The flag is set only after initializeForInstall returns, so finally stops the
            // database only when initialization succeeded.
            isDBStarted = true;
            HAImpl HA = new HAImpl();
            HA.initialize();
            // Pending replication is completed only when replication is enabled and this node was
            // not the last one serving; otherwise nothing is replicated.
            if (HA.getHAConfig().replicationEnabled() && !HA.isLastServingNode()) {
                OUT.log(Level.INFO, "completing pending replication process begin");
                // The handler class name comes from the HA config and is instantiated
                // reflectively; a missing class or a wrong type surfaces as an exception and
                // yields 9.
                FileReplicationHandler replHandler = (FileReplicationHandler) Class.forName(HA.getHAConfig().ReplicationHandler()).newInstance();
                replHandler.initialize(HA.getHAConfig(), HA.getHAConfig().replConf());
                replHandler.completePendingReplication();
                // Serving time is recorded only after completePendingReplication returns without
                // error.
                DBUtil.updateServingTime(HA.getHAConfig().ipaddr());
            } else {
                OUT.log(Level.INFO, "Complete pending replication skipped");
            }
            returnValue = 1;
        } catch (Exception exp) {
            exp.printStackTrace();
            returnValue = 9;
        } finally {
            // A failure while stopping the database overrides an earlier success and turns the
            // result into 9.
            try {
                if (isDBStarted) {
                    PersistenceInitializer.stopDB();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                returnValue = 9;
            }
        }
        OUT.info("Returing from HAPreProcessor");

        return returnValue;
    }

    /**
     * An explicit repl.sharename wins when non-empty; otherwise the share is the text before the
     * first backslash of repl.remoteinstallationDir, e.g. "share\app\server" gives "share". A
     * value with no backslash makes indexOf return -1 and substring throw.
     */
    protected String getShareName(Properties replProperties) {
        String shareName = replProperties.getProperty("repl.sharename");
        if (StringUtils.isNotEmpty(shareName)) {
            return shareName;
        }
        String remoteInstallationDir = replProperties.getProperty("repl.remoteinstallationDir");
        return remoteInstallationDir.substring(0, remoteInstallationDir.indexOf("\\"));
    }

    /**
     * Convenience overload that pushes the scripts without share credentials.
     */
    protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName) throws Exception {
        copyDatabaseHARelatedScriptFiles(peerIP, remoteInstallationDir, userName, false);
    }

    protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir,
                                                    String userName, boolean useCredentials) throws Exception {
        // Script names take the .bat extension on Windows and .sh elsewhere, so only the
        // platform's variant is handled.
        String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
        String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
        Path binPath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin");

        // Each script is handled independently, and only when the PPM lists it under tools/ha/bin
        // and the file is present locally.
        if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + restoreFile) && Files.exists(Paths.get(binPath.toString(), restoreFile))) {
            replaceFiles(restoreFile, peerIP, remoteInstallationDir, userName, useCredentials);
        }
        if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + cleanUpFile) && Files.exists(Paths.get(binPath.toString(), cleanUpFile))) {
            replaceFiles(cleanUpFile, peerIP, remoteInstallationDir, userName, useCredentials);
        }
    }

    private void replaceFiles(String fileToBeReplaced, String peerIP, String remoteInstallationDir, String userName,
                             boolean useCredentials) throws Exception {
        OUT.log(Level.INFO, "file {0} is modified. Hence replacing it in data directory", fileToBeReplaced);
        Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin", fileToBeReplaced);
        Path destPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(), "pgsql").toString()), "data",
                                  fileToBeReplaced);
        FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
        OUT.log(Level.INFO, " file {0} modified successfully", fileToBeReplaced);
        HAMigrationUtil.pushChanges(peerIP, remoteInstallationDir, Paths.get("pgsql", "data", fileToBeReplaced).toString(),
                                    null, null, true, userName, useCredentials);
        OUT.log(Level.INFO, "pushed {0} file to peer machine", fileToBeReplaced);
    }

    /**
     * No files are declared for modification or backup and no error message is reported; all work
     * happens in install and revert.
     */
    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    @Override
    public String getErrorMsg() {
        return null;
    }

    /**
     * Mirrors install's return codes and database-stop handling. The revert steps run only when HA
     * or database HA is enabled; otherwise the method returns 1 at once.
     */
    public int revert(Properties props) {
        OUT.info("Entering revert in HAPreProcessor");
        int returnVal = 0;
        boolean isDBStarted = false;
        try {
            if (HAMigrationUtil.isHAEnabled() || HAMigrationUtil.isDataBaseHAEnabled()) {
                OUT.info("Initializing mickey for HA revert in Preprocessor");
                UpdateManagerUtil.initializeForRevert(props);
                isDBStarted = true;
                HAImpl ha = new HAImpl();
                ha.initialize();
                String peerIP = ha.getOtherNode();
                OUT.log(Level.INFO, "Peer ip obtained {0}", new Object[]{peerIP});
                // The PPM file list must be loaded before isExistInPPM is consulted below.
                HAMigrationUtil.loadPPMFileList(props);
                String replFile = "ReplicateFiles." + (UpdateManagerUtil.isWindows() ? "bat" : "sh"); // No I18N
                // When the PPM ships a replication script, the copy kept in tools/ha/bin is put
                // back into bin.
                if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + replFile)) {
                    OUT.info("Revering new replicatefiles.bat/sh back to original");
                    Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin", replFile); // No I18N
                    Path destPath = Paths.get(UpdateManagerUtil.getServerDir(), "bin", replFile); // No I18N
                    FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
                    OUT.info("Replication bat/sh file reverted successfully");
                }
                // pushChanges.txt in Patch/<patch version> gates the whole peer push; its
                // properties supply the remote directory and the exclusion lists.
                Path patchFolder = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", UpdateManagerUtil.getPatchVersion());
                Path mirrorTouchFilePath = Paths.get(patchFolder.toString(), "pushChanges.txt"); // No I18N
                File mirrorTouchFile = mirrorTouchFilePath.toFile();
                if (mirrorTouchFile.exists()) {
                    Path jre_migrated_file_location = Paths.get(UpdateManagerUtil.getBackUpDir(), "jre_migrated"); // No I18N
                    File jre_migrated_file = jre_migrated_file_location.toFile();
                    String serverHome = props.getProperty("home"); // No I18N
                    Path change_to_old_jre_file_location = Paths.get(serverHome, "use_old_jre"); // No I18N
                    File change_to_old_jre_file = change_to_old_jre_file_location.toFile();
                    // A use_old_jre marker is created in the server home only when the backup
                    // holds jre_migrated. It is deleted near the end of this branch, after the
                    // push.
                    if (jre_migrated_file.exists()) {
                        OUT.log(Level.INFO, "Creating {0} file for jre handling with HA", new Object[]{change_to_old_jre_file}); // No I18N
                        change_to_old_jre_file.createNewFile();
                    }
                    Properties mirrorProps = FileUtils.readPropertyFile(mirrorTouchFile);
                    Path haConfPath;
                    // A configured ha.conf.file path, relative to the server dir, takes precedence
                    // over conf/ha.conf.
                    if (PersistenceInitializer.getConfigurationValue("ha.conf.file") != null) { // No I18N
                        haConfPath = Paths.get(UpdateManagerUtil.getServerDir(),
                                               PersistenceInitializer.getConfigurationValue("ha.conf.file")); // No I18N
                    } else {
                        haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "ha.conf"); // No I18N
                    }
                    OUT.info("Loading ha conf");

                    Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
                    // repl.conf is resolved against the server dir; if that file does not exist,
                    // replication settings are read from ha.conf itself.
                    File replConfFile = new File(UpdateManagerUtil.getServerDir() + File.separator + haProps.getProperty("repl.conf"));
                    Properties replProps = haProps;
                    if (replConfFile.exists()) {
                        replProps = FileUtils.readPropertyFile(replConfFile);
                    }
                    // Credentials are used only when repl.usecredentials is "true"; a missing
                    // property means false.
                    Boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false")); // No I18N
                    List<String> netuseSuffix = null;
                    String shareName = replProps.getProperty("repl.sharename");
                    String userName = replProps.getProperty("repl.username");
                    String password = CryptoUtil.decrypt(replProps.getProperty("repl.password"));
                    // On Windows with credentials, the sanitized password is wrapped in quotes.
                    // The user, peer and share are validated before the share is mapped with net
                    // use. The matching disconnect command is built here and run only after the
                    // push.
                    if (useCredentials && UpdateManagerUtil.isWindows()) {
                        password = "\"" + HAMigrationUtil.sanitizeCredential(password) + "\"";
                        if(!HAMigrationUtil.validateCredential(userName) || !HAMigrationUtil.validateCredential(peerIP) || !HAMigrationUtil.validateCredential(shareName))
                            throw new Exception("userName or machine name or share name has invalid characters");
                        List<String> netusePrefix = Arrays.asList("net", "use", "\\\\" + peerIP + "\\" + shareName, "/user:" + userName, password);
                        netuseSuffix = Arrays.asList("net", "use", "\\\\" + peerIP + "\\" + shareName, "/d");
                        UpdateManagerUtil.executeCommand(netusePrefix, null, null, false, true, Arrays.asList(password));
                    }
                    // sync_patch_dir is created before the push and deleted right after the
                    // database script step.
                    Path syncPatchDirPath = Paths.get(UpdateManagerUtil.getServerDir(), "sync_patch_dir"); //No I18n
                    File syncPatchDir = syncPatchDirPath.toFile();
                    if (!syncPatchDir.exists()) {
                        OUT.info("creating sync_patch_dir touch file");
                        syncPatchDir.createNewFile();
                    }
                    OUT.log(Level.INFO, "Pushing changes to remote node..mirror file properties :[{0}]", mirrorProps);
                    // On Windows the local exclusion prefix is the server dir with backslashes
                    // plus a trailing separator, and the suffix is empty. Elsewhere both prefix
                    // and suffix are a single quote.
                    String serverDir = UpdateManagerUtil.isWindows() ? UpdateManagerUtil.getServerDir().replace("/", "\\") + File.separator : "'";
                    String suffix = (UpdateManagerUtil.isWindows()) ? "" : "'";
                    String remoteInstallationDir = mirrorProps.getProperty("remoteInstallationDir");
                    // Peer-side exclusions on Windows are prefixed with the UNC path
                    // \\peerIP\remoteInstallationDir\.
                    String peerServerHome = UpdateManagerUtil.isWindows() ? "\\\\" + peerIP + File.separator + remoteInstallationDir + File.separator : "'";
                    String toExclude = mirrorProps.getProperty("toExclude"); //No I18N
                    String toExcludeFiles = mirrorProps.getProperty("toExcludeFiles"); //No I18N
                    List<String> filesWithPattern = new ArrayList<String>(0);
                    // Entries that categorizeFiles collects into filesWithPattern are appended as
                    // returned; the remaining string goes through getList with the local prefix
                    // and suffix.
                    toExcludeFiles = HAMigrationUtil.categorizeFiles(toExcludeFiles, filesWithPattern);
                    List<String> excludeFileList = HAMigrationUtil.getList(serverDir, toExcludeFiles, suffix);
                    excludeFileList.addAll(filesWithPattern);

                    List<String> foldersWithPattern = new ArrayList<String>(0);
                    toExclude = HAMigrationUtil.categorizeFiles(toExclude, foldersWithPattern);
                    List<String> excludeFolderList = HAMigrationUtil.getList(serverDir, toExclude, suffix);
                    excludeFolderList.addAll(foldersWithPattern);
                    // Exclusions meant for the peer use the peer prefix and are merged into the
                    // same folder and file lists passed to pushChanges.
                    List<String> toExcludeInPeer = HAMigrationUtil.getList(peerServerHome, mirrorProps.getProperty("toExcludeInPeer"), suffix); //No I18N
                    List<String> toExcludeFilesInPeer = HAMigrationUtil.getList(peerServerHome, mirrorProps.getProperty("toExcludeFilesInPeer"), suffix); //No I18N
                    excludeFolderList.addAll(toExcludeInPeer);
                    excludeFileList.addAll(toExcludeFilesInPeer);

                    // An empty relative path pushes the whole installation tree, minus both
                    // exclusion lists.
                    HAMigrationUtil.pushChanges(peerIP, remoteInstallationDir, "", excludeFolderList, excludeFileList, false, userName, useCredentials);

                    // system_properties.conf is tried first, then systemproperties.conf. If
                    // neither exists, the properties stay empty and hasCustomHAScripts counts as
                    // absent.
                    Path sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "system_properties.conf");
                    if (!sysPropsFilePath.toFile().exists()) {
                        sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "systemproperties.conf");
                    }
                    Properties systemProperties = new Properties();
                    if (sysPropsFilePath.toFile().exists()) {
                        try (FileInputStream fs = new FileInputStream(sysPropsFilePath.toFile())) {
                            systemProperties.load(fs);
                        }
                    }
                    // Database HA scripts are pushed only when no custom scripts are declared and
                    // database HA is enabled.
                    if (!systemProperties.containsKey("hasCustomHAScripts") && HAMigrationUtil.isDataBaseHAEnabled()) { // No I18N
                        copyDatabaseHARelatedScriptFiles(peerIP, remoteInstallationDir, userName, useCredentials);
                    }

                    OUT.info("deleting sync_patch_dir touch file");
                    syncPatchDir.delete();

                    // Disconnects the share mapped earlier, under the same condition that created
                    // it.
                    if (useCredentials && UpdateManagerUtil.isWindows()) {
                        UpdateManagerUtil.executeCommand(netuseSuffix, null, null);
                    }


                    if (change_to_old_jre_file.exists()) {
                        OUT.log(Level.INFO, "Deleting {0} file for jre handling with HA", new Object[]{change_to_old_jre_file}); // No I18N
                        change_to_old_jre_file.delete();
                    }
                } else {
                    OUT.info("pushChanges.txt not found. Hence skip pushing the reverted changes to remote node");
                }
                OUT.info("Reverting build Number");
                String versionHandlerClass = null;
                // A versionHandler passed in the properties takes precedence over the
                // VersionHandler configuration value.
                if(props.getProperty("versionHandler") != null) {
                    versionHandlerClass = props.getProperty("versionHandler");
                }
                else {
                    versionHandlerClass = PersistenceInitializer.getConfigurationValue("VersionHandler"); // No I18N
                }
                if (versionHandlerClass != null) {
                    VersionHandler handler = (VersionHandler) Class.forName(versionHandlerClass).newInstance();
                    // Both this node and the peer receive this node's current build number.
                    DBUtil.updateBuildNumber(ha.getHAConfig().ipaddr(), handler.getCurrentBuildNumber());
                    OUT.info("Reverting build number for peer node");
                    DBUtil.updateBuildNumber(peerIP, handler.getCurrentBuildNumber());
                } else {
                    // Without any version handler class the revert fails, and the catch turns the
                    // result into 9.
                    throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when HA is enabled");
                }
                // Runs only after both build numbers are updated.
                UpdateManagerUtil.updateStatus(7);
            }
            returnVal = 1;
        } catch (Exception e) {
            e.printStackTrace();
            returnVal = 9;
        } finally {
            // As in install, a failing stopDB forces the result to 9.
            try {
                if (isDBStarted) {
                    PersistenceInitializer.stopDB();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        OUT.info("Exiting revert in HAPreProcessor");
        return returnVal;
    }
}
