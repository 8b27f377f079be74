// Stand-in for the maker's update installer (a host program): it runs a service pack's validator and pre/post processors by class name through their own interfaces, tells the state tracker, and keeps the product statistics (old crypt tag, region ...) in <home>/Patch/product-stats.properties.
package com.adventnet.tools.update.installer;

import com.adventnet.persistence.DefaultPatchValidator;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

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
     * Applies (install) or reverts (post processors first) a service pack. props: home, patchversion, the ppm folder holding
     * inf.xml ("ppm"), and comma-separated class names under "validator", "preprocessors",
     * "postprocessors", "stateTracker". Returns 1 on success, the failing processor's status otherwise.
     */
    public static int applyPatch(Properties props, Connection con, boolean install) throws Exception {
        synchronized (UpdateManager.class) {
            productStats = null;
        }
        UpdateManagerUtil.setHomeDirectory(props.getProperty("home", UpdateManagerUtil.getHomeDirectory()));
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
        for (String stage : install ? new String[] {"preprocessors", "postprocessors"} : new String[] {"postprocessors", "preprocessors"}) {
            UPDATE_STATE.setCurrentState(stage.startsWith("pre") ? 1 : 2);
            for (String name : props.getProperty(stage, "").split(",")) {
                if (status != 1 || name.trim().isEmpty()) {
                    continue;
                }
                PrePostProcessInterface processor = (PrePostProcessInterface) load(name.trim());
                LOGGER.info("Running " + name + (install ? " install" : " revert"));
                status = install ? processor.install(props) : processor.revert(props);
            }
        }
        notify(tracker, patch, status == 1 ? PatchInstallationState.PATCH_INSTALLATION_COMPLETED : PatchInstallationState.PATCH_INSTALLATION_FAILED);
        return status;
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
