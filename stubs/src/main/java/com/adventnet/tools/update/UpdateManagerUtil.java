// Stand-in for the maker's update installer: what the installer shares with the processors it runs (its window, the install home, the parsed inf.xml, the progress bar).
package com.adventnet.tools.update;

import java.awt.Component;
import java.util.logging.Logger;

public class UpdateManagerUtil {
    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());
    private static Component parent;
    private static String homeDirectory = System.getProperty("server.home", ".");
    private static XmlData xmlData = new XmlData();
    private static int completedPercentage;

    public static Component getParent() {
        return parent;
    }

    public static void setParent(Component component) {
        parent = component;
    }

    public static String getHomeDirectory() {
        return homeDirectory;
    }

    public static void setHomeDirectory(String home) {
        homeDirectory = home;
    }

    public static XmlData getXmlData() {
        return xmlData;
    }

    public static void setXmlData(XmlData data) {
        xmlData = data;
    }

    public static void updateInstallUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }

    public static void updateRevertUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }

    public static void updateProgress(int percent, String message, String status) {
        completedPercentage = percent;
        LOGGER.info(status + " [" + percent + "%] " + message);
    }

    public static int getCurrentCompletedPercentage() {
        return completedPercentage;
    }
}
