// Stand-in for the maker's update installer (a host program): it runs a service pack's validator and pre/post processors by class name through their own interfaces,
// puts the pack's files in place between them (the replaced ones kept under <home>/Patch/<patch>/<context>), tells the state tracker, and keeps the product
// statistics it records of the install before a run (old crypt tag and algorithm, region ...) in <home>/Patch/product-stats.properties.
package com.adventnet.tools.update.installer;

import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DefaultPatchValidator;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

public class UpdateManager {
    private static final Logger LOGGER = Logger.getLogger(UpdateManager.class.getName());
    private static final UpdateState UPDATE_STATE = new UpdateState();
    private static Properties productStats;

    public static class UpdateState {
        private int currentState;

        public int getCurrentState() {
            return currentState;
        }

        public void setCurrentState(int state) {
            currentState = state;
        }
    }

    public static boolean isGUI() {
        return !GraphicsEnvironment.isHeadless();
    }

    public static UpdateState getUpdateState() {
        return UPDATE_STATE;
    }

    private static File statsFile() {
        return new File(UpdateManagerUtil.getHomeDirectory(), "Patch" + File.separator + "product-stats.properties");
    }

    public static synchronized String getProductStat(String key) {
        if (productStats == null) {
            productStats = new Properties();
            if (statsFile().exists()) {
                try (InputStream in = new FileInputStream(statsFile())) {
                    productStats.load(in);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to read " + statsFile(), e);
                }
            }
        }
        return productStats.getProperty(key);
    }

    public static synchronized void setProductStats(String key, String value) {
        getProductStat(key);
        productStats.setProperty(key, value);
        statsFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(statsFile())) {
            productStats.store(out, "Update Manager product statistics");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to write " + statsFile(), e);
        }
    }

    public static String getRegion() {
        return getProductStat("region");
    }

    /**
     * Applies (install) or reverts (post processors first) a service pack. props: home, patchversion, context, the ppm folder holding
     * inf.xml ("ppm"), and comma-separated class names under "validator", "preprocessors",
     * "postprocessors", "stateTracker". Returns 1 on success, the failing processor's status otherwise.
     */
    public static int applyPatch(Properties props, Connection con, boolean install) throws Exception {
        synchronized (UpdateManager.class) {
            productStats = null;
        }
        UpdateManagerUtil.setHomeDirectory(props.getProperty("home", UpdateManagerUtil.getHomeDirectory()));
        recordProductStats(UpdateManagerUtil.getHomeDirectory());
        if (isGUI()) {
            UpdateManagerUI window = new UpdateManagerUI(props.getProperty("ppm"));
            InstallUI installUI = new InstallUI();
            window.add(installUI);
            UpdateManagerUtil.setParent(installUI);
        }
        File infXml = new File(props.getProperty("ppm", "."), "inf.xml");
        UpdateManagerUtil.setXmlData(infXml.exists() ? new XmlParser(infXml.getPath()).getXmlData() : new XmlData());
        String patch = props.getProperty("patchversion");
        PatchInstallationStateTracker tracker = props.getProperty("stateTracker") == null ? null
                : (PatchInstallationStateTracker) load(props.getProperty("stateTracker"));
        notify(tracker, patch, PatchInstallationState.PATCH_INSTALLATION_STARTED);
        int status = 1;
        if (install && props.getProperty("validator") != null) {
            DefaultPatchValidator validator = (DefaultPatchValidator) load(props.getProperty("validator"));
            status = validator.validate(con, UpdateManagerUtil.getXmlData()) ? 1 : 7;
        }
        Map<String, List<PrePostProcessInterface>> ran = new HashMap<>();
        boolean installed = false;
        for (String stage : install ? new String[] {"preprocessors", "postprocessors"} : new String[] {"postprocessors", "preprocessors"}) {
            UPDATE_STATE.setCurrentState(stage.startsWith("pre") ? 1 : 2);
            if (install && status == 1 && stage.startsWith("post")) {
                installFiles(props);
                installed = true;
            } else if (!install && stage.startsWith("pre")) {
                restoreFiles(props);
            }
            for (String name : props.getProperty(stage, "").split(",")) {
                if (status != 1 || name.trim().isEmpty()) {
                    continue;
                }
                PrePostProcessInterface processor = (PrePostProcessInterface) load(name.trim());
                LOGGER.info("Running " + name + (install ? " install" : " revert"));
                ran.computeIfAbsent(stage, s -> new ArrayList<>()).add(processor);
                status = install ? processor.install(props) : processor.revert(props);
            }
        }
        // a failed install is undone as a revert would: the processors that ran, the post processors first, and the pack's files between them
        for (String stage : install && status != 1 ? new String[] {"postprocessors", "preprocessors"} : new String[0]) {
            UPDATE_STATE.setCurrentState(stage.startsWith("pre") ? 1 : 2);
            if (installed && stage.startsWith("pre")) {
                restoreFiles(props);
            }
            for (PrePostProcessInterface processor : ran.getOrDefault(stage, new ArrayList<>())) {
                LOGGER.info("Reverting " + processor.getClass().getName() + " after status " + status);
                processor.revert(props);
            }
        }
        notify(tracker, patch, status == 1 ? PatchInstallationState.PATCH_INSTALLATION_COMPLETED : PatchInstallationState.PATCH_INSTALLATION_FAILED);
        return status;
    }

    /** The install as it is before the pack: the crypt tag in use (customer configuration, else persistence configuration, else the framework's
     * default tag), the crypt algorithm (the default aes256 when unset) and the build region of product.conf. */
    private static void recordProductStats(String home) throws Exception {
        Path conf = Paths.get(home, "conf");
        ConfigurationParser customer = new ConfigurationParser(conf.resolve("customer-config.xml").toString());
        ConfigurationParser persistence = new ConfigurationParser(conf.resolve(Paths.get("Persistence", "persistence-configurations.xml")).toString());
        String cryptTag = customer.getConfigurationValue("CryptTag") != null ? customer.getConfigurationValue("CryptTag") : persistence.getConfigurationValue("CryptTag");
        setProductStats("oldCryptTag", cryptTag != null ? cryptTag : "MLITE_ENCRYPT_DECRYPT");
        setProductStats("ENCRYPTED_KEY_HANDLED_ONCE", "false");
        setProductStats("oldCryptAlgo", persistence.getConfigurationValue("cryptAlgo") != null ? persistence.getConfigurationValue("cryptAlgo") : "aes256");
        Properties product = new Properties();
        if (Files.exists(conf.resolve("product.conf"))) {
            try (InputStream in = Files.newInputStream(conf.resolve("product.conf"))) {
                product.load(in);
            }
        }
        setProductStats("region", product.getProperty("product.build_region", ""));
    }

    /** Copies the files of the run's context from the pack folder into the home, keeping each replaced file under Patch/<patch>/<context> (the
     * backUpDir that the processors read) and the pack's inf.xml in Patch/<patch>. */
    private static void installFiles(Properties props) throws Exception {
        UpdateData files = UpdateManagerUtil.getXmlData().getContextTable().get(props.getProperty("context", ""));
        if (files == null) {
            return;
        }
        Path home = Paths.get(UpdateManagerUtil.getHomeDirectory());
        Path ppm = Paths.get(props.getProperty("ppm"));
        Path backUpDir = Paths.get("Patch", props.getProperty("patchversion"), props.getProperty("context"));
        System.setProperty("backUpDir", backUpDir.toString());
        Files.createDirectories(home.resolve(backUpDir));
        Files.copy(ppm.resolve("inf.xml"), home.resolve(backUpDir).resolveSibling("inf.xml"), StandardCopyOption.REPLACE_EXISTING);
        for (FileGroup group : files.getContextVector()) {
            for (String name : group.getFileNameVector()) {
                Path target = home.resolve(name);
                if (Files.exists(target)) {
                    Files.createDirectories(home.resolve(backUpDir).resolve(name).getParent());
                    Files.copy(target, home.resolve(backUpDir).resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.createDirectories(target.getParent());
                Files.copy(ppm.resolve(name), target, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("Installed " + name);
            }
        }
    }

    /** Puts back the files that installFiles replaced, and removes those it added. */
    private static void restoreFiles(Properties props) throws Exception {
        UpdateData files = UpdateManagerUtil.getXmlData().getContextTable().get(props.getProperty("context", ""));
        if (files == null) {
            return;
        }
        Path home = Paths.get(UpdateManagerUtil.getHomeDirectory());
        Path backUpDir = home.resolve(Paths.get("Patch", props.getProperty("patchversion"), props.getProperty("context")));
        for (FileGroup group : files.getContextVector()) {
            for (String name : group.getFileNameVector()) {
                if (Files.exists(backUpDir.resolve(name))) {
                    Files.copy(backUpDir.resolve(name), home.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.deleteIfExists(home.resolve(name));
                }
                LOGGER.info("Restored " + name);
            }
        }
    }

    /**
     * The installer's console run: applies the pack in the folder args[0] to the install at server.home (default .). The pack's inf.xml names
     * its files and, as attributes, the run's properties: &lt;Update productVersion="" patchversion="" validator="" stateTracker=""&gt;&lt;Context
     * name="" preprocessors="" postprocessors="" ddxml.listener="" ...&gt;&lt;FileGroup&gt;&lt;File name="conf/..."/&gt;... (its first context is
     * applied). With no display the run is unattended, as a web update is. Exits with 0 when the pack is applied, else with the failing status.
     */
    public static void main(String[] args) throws Exception {
        Path ppm = Paths.get(args[0]);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element update = factory.newDocumentBuilder().parse(ppm.resolve("inf.xml").toFile()).getDocumentElement();
        Element context = (Element) update.getElementsByTagName("Context").item(0);
        Properties props = new Properties();
        for (Element element : new Element[] {update, context}) {
            for (int i = 0; i < element.getAttributes().getLength(); i++) {
                props.setProperty(element.getAttributes().item(i).getNodeName(), element.getAttributes().item(i).getNodeValue());
            }
        }
        props.remove("name");
        props.remove("productVersion");
        System.setProperty("server.home", System.getProperty("server.home", "."));
        props.setProperty("home", System.getProperty("server.home"));
        props.setProperty("ppm", ppm.toString());
        props.setProperty("context", context.getAttribute("name"));
        if (!isGUI() && System.getProperty("IsWebUpdate") == null) {
            System.setProperty("IsWebUpdate", "true");
        }
        int status = applyPatch(props, null, true);
        System.out.println("Service pack " + props.getProperty("patchversion") + (status == 1 ? " applied" : " not applied (status " + status + ")")
                + (System.getProperty("UPDATE_FAILURE_MESSAGE") != null ? ": " + System.getProperty("UPDATE_FAILURE_MESSAGE") : ""));
        System.exit(status == 1 ? 0 : status);
    }

    private static Object load(String className) throws Exception {
        return Thread.currentThread().getContextClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
    }

    private static void notify(PatchInstallationStateTracker tracker, String patch, PatchInstallationState state) {
        if (tracker != null) {
            tracker.onNotify(patch, state);
        }
    }
}
