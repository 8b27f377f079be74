/*
 * Holds helpers for copying a server installation to a peer machine and for checking its
 * high-availability setup. isHAEnabled and isDataBaseHAEnabled read a processor entry from an XML
 * config and compare the type it reports. loadPPMFileList fills a static list from an
 * update-package descriptor, and isExistInPPM queries it, so the load must run first. pushChanges
 * builds a robocopy command on Windows, or an rsync command on other systems written into a
 * sync.sh script. It runs the command from the server's bin directory and turns a failing exit
 * code into an exception. The PowerShell helpers check and set encryption on a Windows share.
 */
package com.zoho.mickey.ha;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HAMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(HAMigrationUtil.class.getName());
    /**
     * File names gathered by loadPPMFileList; it is only appended to and never cleared, so a
     * second load adds duplicates, and isExistInPPM returns false for everything until a load has
     * run.
     */
    private static List<String> filesInPPM = new ArrayList<>();
    /**
     * Resolved once, when the class loads, from the server.home property; it falls back to the
     * working directory when the property is unset.
     */
    public static final Path PEM_FILE_PATH = Paths.get(System.getProperty("server.home", "."), "conf", "ha", "auth.pem");

    /**
     * True only when the processor named "HA" reports the type "HA"; a missing config file yields
     * false, and errors are printed and rethrown.
     */
    public static boolean isHAEnabled() throws Exception {
        try {
            String type = "HA";
            String value = HAMigrationUtil.getType(type);
            return value != null ? value.equals("HA") : Boolean.FALSE;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static boolean isDataBaseHAEnabled() throws Exception {
        try {
            String type = "DataBaseHA";
            // The same "HA" processor entry is looked up here and compared with "DataBaseHA", so
            // this check and isHAEnabled cannot both be true at once.
            String value = HAMigrationUtil.getType("HA");
            return value != null ? value.equals(type) : Boolean.FALSE;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns null when the config file is missing or has no matching processor; the first element
     * whose PROCESSOR_NAME matches wins.
     */
    private static String getType(String entry) throws Exception {
        File file = Paths.get(System.getProperty("server.home", "."), "conf", "Persistence", "module-startstop-processors.xml").toFile();
        if (!file.exists()) {
            return null;
        }
        DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
        Document doc = docBuilder.parse(file);
        Element root = doc.getDocumentElement();
        NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor");
        int length = connList.getLength();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                Element connectorEl = (Element) connList.item(i);
                if (connectorEl.getAttribute("PROCESSOR_NAME").equals(entry)) {
                    String className = connectorEl.getAttribute("CLASSNAME");
                    // The class named in CLASSNAME needs a public no-argument constructor and must
                    // be castable to HA, or the reflective call or the cast throws.
                    HA instance = (HA) Class.forName(className).newInstance();
                    return instance.getType();
                }
            }
        }
        return null;
    }

    public static void loadPPMFileList(Properties properties) {
        // The descriptor sits one level above the backup directory, under server.dir; both system
        // properties must be set for the path to build.
        Path infXmlPath = Paths.get(System.getProperty("server.dir"), System.getProperty("backUpDir"), "..", "inf.xml");
        LOGGER.log(Level.INFO, "Going to read file ::: {0}", infXmlPath.toAbsolutePath());
        XmlParser xmlParser = new XmlParser(infXmlPath.toString());
        Object context = properties.getProperty("context");
        // The "context" property selects which update context's file groups get collected; every
        // file name from every group in that context is appended.
        UpdateData updateData = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
        Vector fileGroups = updateData.getContextVector();
        for (int i = 0; i < fileGroups.size(); i++) {
            FileGroup fileGroup = (FileGroup) fileGroups.get(i);
            Vector fileNames = fileGroup.getFileNameVector();
            for (int j = 0; j < fileNames.size(); j++) {
                filesInPPM.add(fileNames.get(j).toString());
            }
        }
    }

    public static boolean isExistInPPM(String fileName) {
        return filesInPPM.contains(fileName);
    }

    /**
     * Copies a directory with no user name and no key file; see the full overload for how the
     * command is built.
     */
    public static void pushChanges(String peerIP, String remoteInstallationDir, String dirName, List<String> toExclude, List<String> toExcludeFiles) throws Exception {
        pushChanges(peerIP, remoteInstallationDir, dirName, toExclude, toExcludeFiles, false, null);
    }

    public static void pushChanges(String peerIP, String remoteInstallationDir, String dirName, List<String> toExclude, List<String> toExcludeFiles,
                                   boolean isFile, String userName) throws Exception {
        pushChanges(peerIP, remoteInstallationDir, dirName, toExclude, toExcludeFiles, isFile, userName, false);
    }

    /**
     * Mirrors dirName from the local installation to remoteInstallationDir on peerIP. Source paths
     * begin with "..", and executeCommand runs from serverDir/bin, so "../lib" resolves to
     * serverDir/lib. If getServerDir is null, the working directory is inherited instead. A
     * non-success exit raises an exception.
     */
    public static void pushChanges(String peerIP, String remoteInstallationDir, String dirName, List<String> toExclude, List<String> toExcludeFiles,
                                   boolean isFile, String userName, boolean useCredentials) throws Exception {
        int exitValue = 0;
        boolean isWindows = UpdateManagerUtil.isWindows();
        File syncFile = null;
        List<String> commandList = new ArrayList<>();
        if (isWindows) {
            String fileName = null;
            if (isFile) {
                // Splits at the last separator so robocopy gets a directory and a file filter; for
                // example "conf\\a.xml" becomes dirName "conf" and fileName "a.xml", while a bare
                // "a.xml" leaves dirName empty.
                if (dirName.contains(File.separator)) {
                    String path = dirName;
                    int index = path.lastIndexOf(File.separator);
                    dirName = path.substring(0, index);
                    fileName = path.substring(index + 1);
                }
                else {
                    fileName = dirName;
                    dirName = "";
                }
            }
            commandList.add("cmd");
            commandList.add("/c");
            commandList.add("robocopy");
            commandList.add("..\\" + dirName);
            commandList.add("\\\\" + peerIP + "\\" + remoteInstallationDir + "\\" + dirName);
            if (fileName != null) {
                commandList.add(fileName);
            }
            if (!isFile) {
                // Mirroring is used only for whole directories; it also removes destination files
                // that are missing from the source.
                commandList.add("/MIR");
            }
            commandList.add("/tee");
            if (toExclude != null && toExclude.size() > 0) {
                commandList.add("/XD");
                commandList.addAll(toExclude);
            }
            if (toExcludeFiles != null && toExcludeFiles.size() > 0) {
                commandList.add("/XF");
                commandList.addAll(toExcludeFiles);
            }
            // Uses 32 copy threads, with no retries and no wait between retries, so a failed file
            // is reported at once instead of stalling the sync.
            commandList.add("/MT:32");
            commandList.add("/R:0");
            commandList.add("/W:0");
        }
        else {
            List<String> linuxCommandList = new ArrayList<>();
            // A trailing slash makes rsync copy the directory's contents into the matching remote
            // directory instead of nesting it; "lib" becomes "lib/", an empty name mirrors the
            // whole parent "../", and a single file is left without the slash.
            String dirToMirror = isFile ? dirName : StringUtils.isEmpty(dirName) ? "" : dirName + "/";
            linuxCommandList.add("rsync");
            // Archive mode plus hard links, ACLs and extended attributes, staying on one file
            // system; --delete removes remote files not present locally.
            linuxCommandList.add("-aHAXxv");
            linuxCommandList.add("--numeric-ids");
            linuxCommandList.add("--progress");
            linuxCommandList.add("--delete");
            // Keeps the generated script itself out of the transfer, since it is written inside
            // the server directory.
            linuxCommandList.add("--exclude=sync.sh");
            if (CollectionUtils.isNotEmpty(toExclude)) {
                toExclude.forEach(dir -> {
                    linuxCommandList.add("--exclude=" + dir);
                });
            }
            if (CollectionUtils.isNotEmpty(toExcludeFiles)) {
                toExcludeFiles.forEach(file -> {
                    linuxCommandList.add("--exclude=" + file);
                });
            }
            linuxCommandList.add("-e");
            // With credentials, ssh authenticates using the key at PEM_FILE_PATH, and a missing
            // key file aborts before anything is written or run.
            if (useCredentials) {
                if (!PEM_FILE_PATH.toFile().exists()) {
                    throw new Exception("PEM file to authenticate with peer server does not exist");
                }
                linuxCommandList.add("ssh -i \"" + PEM_FILE_PATH.toAbsolutePath() + "\" -T -c aes128-ctr -o Compression=no -x");
            }
            else {
                linuxCommandList.add("ssh -T -c aes128-ctr -o Compression=no -x");
            }
            linuxCommandList.add("../" + dirToMirror);
            // The remote path is single-quoted here and quoted again by quoteForShell when the
            // script is written, so the local sh removes one layer and the remote shell still sees
            // a quoted path; for example dir a'b becomes 'dir/a'\''b'.
            linuxCommandList.add(userName + "@" + peerIP + ":'" + (remoteInstallationDir + "/" + dirToMirror).replace("'", "'\\''") + "'");
            LOGGER.log(Level.INFO, "Writing comman to sync.sh file ::: {0}", linuxCommandList);
            syncFile = Paths.get(UpdateManagerUtil.getServerDir(), "sync.sh").toFile();
            // Each argument is written single-quoted and followed by a space, so the script is one
            // command line that sh runs without splitting on spaces in paths.
            try (RandomAccessFile syncWriter = new RandomAccessFile(syncFile.getAbsolutePath(), "rw")) {
                // drop any content left over from an earlier run
                syncWriter.setLength(0);
                for (String cmd : linuxCommandList) {
                    syncWriter.write(quoteForShell(cmd).getBytes());
                    syncWriter.write(" ".getBytes());
                }
            }
            commandList.add("sh");
            commandList.add(syncFile.getAbsolutePath());
            LOGGER.log(Level.INFO, "Command to be executed ::: {0}", commandList);
        }
        LOGGER.info("command to be executed to sync files" + commandList);
        exitValue = executeCommand(commandList);
        if (isWindows) {
            // robocopy exit codes below 8 mean the copy succeeded
            if (exitValue > 7 && exitValue <= 17) {
                throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
            }
            if (exitValue > 17) {
                // Codes above 17 get a separate message, distinguishing them from the 8 to 17
                // range of copy failures.
                throw new Exception("Error in executing script. ErrorCode :[ " + exitValue + " ]");
            }
        }
        else {
            if (exitValue != 0) {
                throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
            }
            // The script is removed only after a zero exit; on failure the exception is raised
            // first and sync.sh stays in the server directory.
            FileUtils.deleteFile(syncFile);
        }
        LOGGER.info("Mirroring completed. ExitValue :[ " + exitValue + " ]");
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into '\''; for example
     * it's becomes 'it'\''s'.
     */
    private static String quoteForShell(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Moves entries containing "*" into filesWithPattern and returns the remaining names joined by
     * commas; for example "a.txt,*.log,b" adds "*.log" and returns "a.txt,b". The loop walks the
     * original split array, while removeElement drops the first equal entry from the shrinking
     * copy.
     */
    static String categorizeFiles(String toExcludeFiles, List<String> filesWithPattern) {
        String[] excludedFiles = toExcludeFiles.split(",");
        for (String file : excludedFiles) {
            if (file.contains("*")) {
                filesWithPattern.add(file);
                excludedFiles = ArrayUtils.removeElement(excludedFiles, file);
            }
        }
        return String.join(",", excludedFiles);
    }

    public static List<String> getList(String prefix, String prop, String suffix) {
        if (prop == null) {
            throw new IllegalArgumentException("Property to be splitted cannot be null");
        }
        List<String> list = new ArrayList<>();
        String[] parts = prop.split(",");
        // Converts the other platform's separator to the local one: on Windows "/" becomes "\\",
        // elsewhere "\\" becomes "/".
        String separator = UpdateManagerUtil.isWindows() ? "/" : "\\";
        for (String entry : parts) {
            // Blank entries are skipped, and inner entries are not trimmed before joining; only
            // the combined string is trimmed, so prefix "x/" with entry " y" gives "x/ y".
            if (entry.trim().length() > 0) {
                entry = entry.replace(separator, File.separator);
                list.add((prefix + entry + suffix).trim());
            }
        }
        return list;
    }

    public static boolean isWinShareEncryptionSupported() throws Exception {
        if (!UpdateManagerUtil.isWindows()) {
            return false;
        }
        List<String> isEncryptionSupported = new ArrayList<>();
        isEncryptionSupported.add("powershell.exe");
        isEncryptionSupported.add("-Command");
        isEncryptionSupported.add("\"Get-SmbShare\"");
        // Support is judged only by whether Get-SmbShare exits with zero.
        if (executePowerShellCommand(isEncryptionSupported) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns false off Windows or when the share already reports encryption, and true after
     * encryption is turned on. It throws when the share does not exist or the set command fails.
     */
    public static boolean encryptWindowsShare(String shareName) throws Exception {
        if (!UpdateManagerUtil.isWindows()) {
            return false;
        }
        List<String> isShareExists = new ArrayList<>();
        isShareExists.add("powershell.exe");
        isShareExists.add("-Command");
        isShareExists.add("\"Get-SmbShare -Name " + shareName + "\"");
        if (executePowerShellCommand(isShareExists) != 0) {
            throw new Exception("windows share with name :: " + shareName + " does not exist");
        }
        List<String> isShareEncrypted = new ArrayList<>();
        isShareEncrypted.add("powershell.exe");
        isShareEncrypted.add("-Command");
        isShareEncrypted.add("\"Get-SmbShare -Name " + shareName + " -EncryptData $true\"");
        // A zero exit from this query is taken to mean encryption is already on, so the method
        // returns without changing anything.
        if (executePowerShellCommand(isShareEncrypted) == 0) {
            return false;
        }
        List<String> encryptShare = new ArrayList<>();
        encryptShare.add("powershell.exe");
        encryptShare.add("-Command");
        encryptShare.add("\"Set-SmbShare -Name " + shareName + " -EncryptData $true\"");
        // Suppresses PowerShell's confirmation prompt, since no one answers it in this process.
        encryptShare.add("-Confirm:$false");
        if (executePowerShellCommand(encryptShare) == 0) {
            LOGGER.log(Level.INFO, "Windows share is encrypted in this system");
            return true;
        }
        throw new Exception("Exception occurred while setting encryption for windows share");
    }

    private static int executeCommand(List<String> commandList) throws InterruptedException, IOException {
        Process p = null;
        try {
            File dirPath = UpdateManagerUtil.getServerDir() != null ? Paths.get(UpdateManagerUtil.getServerDir(), "bin").toFile() : null;
            p = UpdateManagerUtil.executeCommand(commandList, null, dirPath);
            // Output is drained before waiting so the child process can finish; destroy in finally
            // releases the process even when waiting is interrupted.
            UpdateManagerUtil.dump(p, LOGGER);
            p.waitFor();
            return p.exitValue();
        }
        finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    private static int executePowerShellCommand(List<String> commandList) throws InterruptedException, IOException {
        Process p = null;
        try {
            File dirPath = UpdateManagerUtil.getServerDir() != null ? Paths.get(UpdateManagerUtil.getServerDir(), "bin").toFile() : null;
            p = UpdateManagerUtil.executeCommand(commandList, null, dirPath);
            // Closing the child's standard input first lets PowerShell see end of input while its
            // output is drained.
            p.getOutputStream().close();
            UpdateManagerUtil.dump(p, LOGGER);
            p.waitFor();
            return p.exitValue();
        }
        finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Doubles every double quote, so a"b becomes a""b.
     */
    public static String sanitizeCredential(String credential) {
        if (credential.contains("\"")) {
            credential = credential.replace("\"", "\"\"");
        }
        return credential;
    }

    /**
     * Rejects any credential containing a double quote and accepts all others, including an empty
     * one.
     */
    public static boolean validateCredential(String credential) {
        if (credential.contains("\"")) {
            return false;
        }
        return true;
    }

}
