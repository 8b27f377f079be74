/*
 * Patches the service-wrapper configuration files in the server's conf directory during a patch
 * install and restores them on revert. install backs up wrapper.conf and wrapper_linux.conf, then
 * edits each as one string: it drops check.tomcatport and server.stats JVM arguments, points the
 * prelaunch command at jreCorrector, and appends conf.jar classpath, UTF-8 file encoding and
 * framework include lines. After that it inserts a SHUTDOWN action for prelaunch exit code 1970.
 * StateKeeper flags decide which files are edited and which steps revert repeats. Files are
 * rewritten whole from text read line by line, so every line ends in "\n" afterwards.
 */
package com.zoho.mickey.wrapper;

import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class WrapperPostProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(WrapperPostProcessor.class.getName());

    @Override
    public final int install(Properties properties) {
        LOGGER.log(Level.INFO, "Entering Into :: WrapperPostProcessor :: install");
        LOGGER.log(Level.INFO, "properties in WrapperPostProcessor :: install :: {0}", properties);
        try {
            // Only the text "true", in any case, turns the file-encoding step off; a missing
            // property means the step runs.
            boolean excludeFileEncoding = properties.getProperty("exclude.wrapper.file.encoding", "false").equalsIgnoreCase("true");
            String serverHome = UpdateManagerUtil.getServerDir();
            // Process Windows wrapper.conf
            File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
            // A set flag means this file was already handled elsewhere, so it is neither backed up
            // nor edited again here.
            if (!StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR")) {
                updateWrapperConf(windowsWrapperConfFile, excludeFileEncoding);
            }

            // Process Linux wrapper_linux.conf
            File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
            if (!StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR")) {
                updateWrapperConf(linuxWrapperConfFile, excludeFileEncoding);
            }
            
            // Add shutdown property to both files
            addJVMShutDownProperty(windowsWrapperConfFile);
            addJVMShutDownProperty(linuxWrapperConfFile);
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return 9;
        }
    }

    @Override
    public final int revert(Properties properties) {
        Path backupDirPath = Paths.get("Patch", properties.getProperty("patchversion"), properties.getProperty("context"));
        try {
            // Runs before the backups are copied back, so when a backup copy exists it receives
            // the shutdown line and that copy is what lands in conf.
            revertJVMShutDownProperty(backupDirPath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return UpdateManagerUtil.halt(e.getMessage());
        }
        // The copy-back is skipped only when both flags are set.
        if (!(StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR") && StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR"))) {
            try {
                revertWrapperConf(backupDirPath);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return UpdateManagerUtil.halt(e.getMessage());
            }
        }
        return 1;
    }

    /**
     * Copies every .conf file in the wrapperConf backup folder over the file of the same name in
     * server.home/conf (default "."). If the folder is missing, listFiles gives null and nothing
     * is copied.
     */
    private void revertWrapperConf(Path backupDirPath) throws Exception{
        File backupContents = Paths.get(backupDirPath.toString(), "wrapperConf").toFile();
        File[] fileslist = backupContents.listFiles(pathname -> pathname.toString().endsWith(".conf"));
        if(fileslist!=null) {
            for(File file : fileslist) {
                LOGGER.info("Reverting file :: "+file);
                FileUtils.copyFile(file, Paths.get(System.getProperty("server.home", "."), "conf", file.getName()).toFile());
            }
        }
    }
    
    /**
     * For each file whose EXIT_CODE_PRESENT flag is set, applies addJVMShutDownProperty to the
     * backup copy if it exists, otherwise to the live file.
     */
    private void revertJVMShutDownProperty(Path backupDirPath) throws Exception{
        Path windowsWrapperConfFile = Paths.get(System.getProperty("server.home", "."), "conf", "wrapper.conf");
        Path backUpWindowsWrapperConfFile = Paths.get(backupDirPath.toString(), "wrapperConf", "wrapper.conf");
        if (StateKeeper.isSet("EXIT_CODE_PRESENT_IN_WRAPPERCONF")) {
            addJVMShutDownProperty(Files.exists(backUpWindowsWrapperConfFile) ? backUpWindowsWrapperConfFile.toFile() : windowsWrapperConfFile.toFile());
        }
        
        
        Path linuxWrapperConfFile = Paths.get(System.getProperty("server.home", "."), "conf", "wrapper_linux.conf");
        Path backUpLinuxWrapperConfFile = Paths.get(backupDirPath.toString(), "wrapperConf", "wrapper_linux.conf");
        if (StateKeeper.isSet("EXIT_CODE_PRESENT_IN_WRAPPERLINUXCONF")) {
            addJVMShutDownProperty(Files.exists(backUpLinuxWrapperConfFile) ? backUpLinuxWrapperConfFile.toFile() : linuxWrapperConfFile.toFile());
        }
    }

    /**
     * Inserts the line wrapper.event.jvm_prelaunch.command.on_exit.1970=SHUTDOWN directly above
     * each line that mentions the default on_exit key and does not start with "#". Nothing is
     * written unless four things hold: the default is exactly CONTINUE or IGNORE, no 1970 key
     * exists yet, and the matching jreCorrector script in server.home/bin contains its exit line.
     * The absent 1970 key makes a second call a no-op.
     */
    private void addJVMShutDownProperty(File wrapperConfFile) throws Exception {
        if(wrapperConfFile.exists()) {
            try (InputStream wrapperStream = new FileInputStream(wrapperConfFile)) {
                Properties wrapperProps = new Properties();
                wrapperProps.load(wrapperStream);
                // The name decides which script is checked: wrapper.conf pairs with
                // jreCorrector.bat, any other name with jreCorrector.sh.
                boolean IS_WINDOWS_FILE = wrapperConfFile.getName().equals("wrapper.conf") ;
                String jvm_prelaunch_default = wrapperProps.getProperty("wrapper.event.jvm_prelaunch.command.on_exit.default");
                String wrapperText = readFile(wrapperConfFile);
                if (jvm_prelaunch_default != null && (jvm_prelaunch_default.equals("CONTINUE") || jvm_prelaunch_default.equals("IGNORE")) && !wrapperProps.containsKey("wrapper.event.jvm_prelaunch.command.on_exit.1970") && isExitCodePresent(Paths.get(System.getProperty("server.home", "."), "bin", IS_WINDOWS_FILE ? "jreCorrector.bat" : "jreCorrector.sh"))) {
                    StringBuilder jvmShutDownBuilder = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new StringReader(wrapperText))) {
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            // A line counts as commented only when "#" is its very first
                            // character; a line with leading spaces before "#" is treated as
                            // active.
                            if (line.contains("wrapper.event.jvm_prelaunch.command.on_exit.default") && !line.startsWith("#")) {
                                jvmShutDownBuilder.append("wrapper.event.jvm_prelaunch.command.on_exit.1970=SHUTDOWN");
                                jvmShutDownBuilder.append("\n");
                            }
                            jvmShutDownBuilder.append(line);
                            jvmShutDownBuilder.append("\n");
                        }
                    }
                    writeIntoFile(wrapperConfFile, jvmShutDownBuilder.toString());
                    LOGGER.info("Added wrapper.event.jvm_prelaunch.command.on_exit.1970 property to wrapper configuration file");
                }
            }
        }
    }

    /**
     * Copies the file to the wrapperConf backup folder before reading it, so a failed copy throws
     * before anything is changed. Keys are gathered from a Properties load, but the edits are made
     * to the raw text, which keeps comments and ordering.
     */
    private void updateWrapperConf(File wrapperConfFile,  boolean excludeFileEncoding) throws Exception {
        if(wrapperConfFile.exists()) {
            String fileName = wrapperConfFile.getName();
            boolean isConfJarPresent = false;
            boolean isFileEncodingPresent = false;
            String jvm_prelaunch_key = null;
            String ctpKey = null;
            String serverStatsKey = null;
            File backUpWrapperConfFile = Paths.get(UpdateManagerUtil.getBackUpDir(), "wrapperConf", wrapperConfFile.getName()).toFile();
            LOGGER.info("Creating backup of wrapper conf before updating classpath");
            FileUtils.copyFile(wrapperConfFile, backUpWrapperConfFile);
            try (InputStream wrapperStream = new FileInputStream(wrapperConfFile)) {
                Properties wrapperProps = new Properties();
                wrapperProps.load(wrapperStream);
                Set<Object> wrapperKeys = wrapperProps.keySet();
                List<Integer> cpNum = new ArrayList<>();
                int jaNum = 0;
                for (Object key : wrapperKeys) {
                    String keyString = (String) key;
                    // The substring after the 23-character prefix "wrapper.java.classpath." is the
                    // entry number, e.g. wrapper.java.classpath.7 gives 7.
                    if (keyString.matches("(wrapper.java.classpath.[(0-9)]+$)")) {
                        cpNum.add(Integer.valueOf(keyString.substring(23)));
                        String cpValue = wrapperProps.getProperty(keyString);
                        if (cpValue.contains("../lib/conf.jar")) {
                            LOGGER.info("Conf.jar entry is already present in " + wrapperConfFile.getName());
                            isConfJarPresent = true;
                        }
                    }
                    // The prefix "wrapper.java.additional." is 24 characters long, and jaNum keeps
                    // the highest number seen.
                    if (Pattern.matches("(wrapper.java.additional.[(0-9)]+$)", keyString)) {
                        int temp = Integer.valueOf(keyString.substring(24));
                        jaNum = jaNum > temp ? jaNum : temp;
                        String cpValue = wrapperProps.getProperty(keyString);
                        // Spaces are removed and the value is lowercased, so "-D
                        // check.tomcatport=1" still matches. If several keys match, the last one
                        // met in the set's iteration order wins, and only that key's line is
                        // edited.
                        cpValue = cpValue.replace(" ", "");
                        cpValue = cpValue.trim().toLowerCase();
                        if (cpValue.contains("-dcheck.tomcatport")) {
                            ctpKey = keyString;
                        }
                        if (cpValue.contains("-dserver.stats")) {
                            serverStatsKey = keyString;
                        }
                        if (!excludeFileEncoding) {
                            cpValue = cpValue.trim().toLowerCase();
                            // Only an argument that is exactly -Dfile.encoding=UTF8 or UTF-8 (any
                            // case) counts; a line that only contains it among other text does
                            // not.
                            if (cpValue.equals("-dfile.encoding=utf8") || cpValue.equals("-dfile.encoding=utf-8")) {
                                isFileEncodingPresent = true;
                            }
                        }
                    }
                    if (Pattern.matches("(wrapper.event.jvm_prelaunch.command.argv.1)", keyString)) {
                        String cpValue = wrapperProps.getProperty(keyString);
                        // The command is retargeted only when its value contains "prepare.".
                        if (cpValue.trim().contains("prepare.")) {
                            jvm_prelaunch_key = keyString;
                        }
                    }
                }
                // The new conf.jar entry takes the next number, e.g. classpath.1 to classpath.3
                // gives classpath.4; with no classpath keys the pre-increment below yields 2.
                int maxCpNum = cpNum.isEmpty() ? 1 : Collections.max(cpNum);
                StringBuilder cpAdd;
                String presentContent = readFile(wrapperConfFile);
                if (ctpKey != null) {
                    // The key is matched by its first uncommented line. The whole line up to and
                    // including its newline is removed. If no newline follows, the key is
                    // commented out in place instead.
                    int startIndex = DefaultPostProcessor.indexOfKey(presentContent, ctpKey);
                    int endIndex = presentContent.indexOf("\n", startIndex);
                    if (startIndex != -1 && endIndex != -1) {
                        presentContent = presentContent.substring(0, startIndex) + presentContent.substring(endIndex + 1);
                    } else {
                        presentContent = presentContent.replace(ctpKey, "#".concat(ctpKey));
                    }
                    LOGGER.info("Removed wrapper.java.additional.<n>=-Dcheck.tomcatport property from wrapper.conf");
                }
                // Follows the same removal rule as the tomcatport key above.
                if (serverStatsKey != null) {
                    int startIndex = DefaultPostProcessor.indexOfKey(presentContent, serverStatsKey);
                    int endIndex = presentContent.indexOf("\n", startIndex);
                    if (startIndex != -1 && endIndex != -1) {
                        presentContent = presentContent.substring(0, startIndex) + presentContent.substring(endIndex + 1);
                    } else {
                        presentContent = presentContent.replace(serverStatsKey, "#".concat(serverStatsKey));
                    }
                    LOGGER.info("Removed wrapper.java.additional.<n>=-Dserver.stats property from wrapper.conf");
                }
                if (jvm_prelaunch_key != null) {
                    String value = wrapperProps.getProperty(jvm_prelaunch_key);
                    // On the Linux file only the word is swapped, e.g. ../bin/prepare.sh becomes
                    // ../bin/jreCorrector.sh; on any other file the value is rebuilt with the
                    // separator of the running JVM.
                    if (wrapperConfFile.getName().contains("linux")) {
                        value = value.replace("prepare", "jreCorrector");
                    } else {
                        value = ".." + File.separator + "bin" + File.separator + "jreCorrector.bat";
                    }
                    // The value comes from Properties, which has already undone any escaping, so
                    // the line written back is the parsed form.
                    String replacement = jvm_prelaunch_key + "="+ value ;
                    int startIndex = DefaultPostProcessor.indexOfKey(presentContent, jvm_prelaunch_key);
                    int endIndex = presentContent.indexOf("\n", startIndex);
                    if (startIndex != -1 && endIndex != -1) {
                        // The whole old line is swapped for key=value, keeping its place in the
                        // file.
                        presentContent = presentContent.substring(0, startIndex) + replacement + "\n" + presentContent.substring(endIndex + 1);
                    } else {
                        // replace prefixes every occurrence of the key text with "#", commented
                        // lines included.
                        presentContent = presentContent.replace(jvm_prelaunch_key, "#".concat(jvm_prelaunch_key));
                        presentContent.concat("\n");
                        presentContent.concat(replacement);
                        presentContent.concat("\n");
                    }
                    LOGGER.info("wrapper.event.jvm_prelaunch.command.argv.1 property updated in wrapper configuration file");
                }
                cpAdd = new StringBuilder(presentContent);
                if(!isConfJarPresent) {
                    cpAdd.append("\n");
                    cpAdd.append("wrapper.java.classpath.").append(String.valueOf(++maxCpNum)).append("=../lib/conf.jar");
                }
                if (!excludeFileEncoding) {
                    if (!isFileEncodingPresent) {
                        cpAdd.append("\n");
                        // Example: additional.1 to additional.5 present gives additional.6; with
                        // none present the number is 1.
                        String fileEncodingProperty = "wrapper.java.additional." + 
                                (jaNum == 0 ? "1" : ++jaNum) + 
                                "=-Dfile.encoding=UTF-8";
                        cpAdd.append(fileEncodingProperty);
                        LOGGER.log(Level.INFO, "Going to include {0} in {1}", new Object[]{fileEncodingProperty, fileName});
                    } else {
                        LOGGER.log(Level.INFO, "Skipping including File Encoding java additional arg in wrapper conf as it is present already");
                    }
                }
                // Looks for the exact text, e.g. "#include.required
                // ../conf/framework_wrapper.conf", and appends it only when absent.
                String frameworkConfKeyword = "#include.required ../conf/framework_"+fileName;
                if (!presentContent.contains(frameworkConfKeyword)) {
                    cpAdd.append("\n");
                    cpAdd.append(frameworkConfKeyword);
                }
                writeIntoFile(wrapperConfFile, new String(cpAdd));
            }
            // These flags carry the WRAPPERPOSTPROCESSOR suffix, while the checks in install and
            // revert read the DEFAULTPOSTPROCESSOR ones.
            if (wrapperConfFile.getName().equals("wrapper.conf")) {
                StateKeeper.set("WRAPPERCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR");
            } else if (wrapperConfFile.getName().equals("wrapper_linux.conf")) {
                StateKeeper.set("WRAPPERLINUXCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR");
            }
        } else {
            LOGGER.info(wrapperConfFile.getName() + " is not present in the location " + wrapperConfFile.getAbsolutePath() + ", hence skipping the updation");
        }
    }

    /**
     * FileWriter truncates the file and writes in the platform default charset.
     */
    private void writeIntoFile(File f, String content) throws IOException {
        try (FileWriter fw = new FileWriter(f)) {
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(content);
            }
        }
    }

    /**
     * Every line, the last included, gets a trailing "\n", so the searches for "\n" after a key
     * normally succeed.
     */
    private String readFile(File f) throws IOException {
        StringBuilder content = new StringBuilder();
        try (FileReader fr = new FileReader(f)) {
            try (BufferedReader br = new BufferedReader(fr)) {
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    content.append(line);
                    content.append("\n");
                }
            }
        }
        return content.toString();
    }
    
    /**
     * Returns true when the script has a line that, trimmed, equals "exit 1970" (shell) or "exit
     * /b %error%" (the .bat file). A missing file, an empty file or a read error gives false; read
     * errors are logged, not thrown.
     */
    private boolean isExitCodePresent(Path correctorPath){
        File correctorFile = correctorPath.toFile();
        boolean IS_WINDOWS_FILE = correctorFile.getName().equals("jreCorrector.bat");
        if (correctorFile.exists()) {
            try {
                List<String> jreCorrectorList = Files.readAllLines(correctorFile.toPath(), Charset.defaultCharset());
                if (jreCorrectorList != null && !jreCorrectorList.isEmpty()) {
                    for (String s : jreCorrectorList) {
                        if (!IS_WINDOWS_FILE && s.trim().equals("exit 1970")) {
                            return true;
                        } else if (IS_WINDOWS_FILE && s.trim().equals("exit /b %error%")) {
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Some exception occurred while reading jreCorrector script ::{0}", e.getMessage());
            }
        }
        return false;
    }

    @Override
    public String getErrorMsg() {
        return null;
    }

    @Override
    public Object[] getFilesToModify() {
        return new Object[0];
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

}
