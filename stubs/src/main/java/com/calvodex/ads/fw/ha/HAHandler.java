// Stand-in for the maker's high-availability (fail-over pair) handler: HA is on where conf/Persistence/module-startstop-processors.xml under the product home names an
// HA processor of type "HA"; the nodes come from the HA cluster's configuration (conf/ha.conf, conf/ha_nodes.properties), and the node that served last is the primary,
// which may change the database. Without HA, this is a single server: the primary, with no other node.
package com.calvodex.ads.fw.ha;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HA;
import com.zoho.mickey.ha.HAImpl;
import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HAHandler {

    private static String productHome = System.getProperty("server.home", ".");

    public static void setProductHome(String home) {
        productHome = home;
    }

    public static boolean isHAEnabled() throws Exception {
        File file = Paths.get(productHome, "conf", "Persistence", "module-startstop-processors.xml").toFile();
        if (!file.exists()) {
            return false;
        }
        NodeList processors = SecurityUtil.createDocumentBuilder(false, false, null).parse(file).getElementsByTagName("ModuleStartStopProcessor");
        for (int i = 0; i < processors.getLength(); i++) {
            Element processor = (Element) processors.item(i);
            if ("HA".equals(processor.getAttribute("PROCESSOR_NAME"))) {
                return "HA".equals(((HA) Class.forName(processor.getAttribute("CLASSNAME")).getDeclaredConstructor().newInstance()).getType());
            }
        }
        return false;
    }

    /** This node's HA cluster, or null without HA. */
    private static HAImpl cluster() throws Exception {
        if (!isHAEnabled()) {
            return null;
        }
        HAImpl ha = new HAImpl();
        ha.initialize();
        return ha;
    }

    public static String getHAServerType() throws Exception {
        HAImpl ha = cluster();
        return ha == null ? "STANDALONE" : ha.isLastServingNode() ? "PRIMARY" : "STANDBY";
    }

    public static boolean isMasterServer() throws Exception {
        HAImpl ha = cluster();
        return ha == null || ha.isLastServingNode();
    }

    public static boolean canMakeDBChange() throws Exception {
        return isMasterServer();
    }

    /** This node changes the database now, so it is the one that served last. */
    public static void startDBChange() throws Exception {
        HAImpl ha = cluster();
        if (ha != null) {
            DBUtil.updateServingTime(ha.getHAConfig().ipaddr());
        }
    }

    /** The peer node (NODE_IP, and NODE_STATUS up when its server answers), or null when there is none. */
    public static Properties getOtherNodeDetails() throws Exception {
        HAImpl ha = cluster();
        if (ha == null || ha.getOtherNode() == null) {
            return null;
        }
        Properties node = new Properties();
        node.setProperty("NODE_IP", ha.getOtherNode());
        node.setProperty("NODE_STATUS", HAImpl.standAloneMasterHealthCheck() ? "up" : "down");
        return node;
    }

    /** The HA settings: the primary (MASTER_SERVER_NAME) and standby (SLAVE_SERVER_NAME) nodes; empty without HA. */
    public static JSONObject getSettings(String productName) throws Exception {
        JSONObject settings = new JSONObject();
        HAImpl ha = cluster();
        if (ha != null) {
            boolean primary = ha.isLastServingNode();
            settings.put("MASTER_SERVER_NAME", primary ? ha.getHAConfig().ipaddr() : ha.getOtherNode());
            settings.put("SLAVE_SERVER_NAME", primary ? ha.getOtherNode() : ha.getHAConfig().ipaddr());
        }
        return settings;
    }
}
