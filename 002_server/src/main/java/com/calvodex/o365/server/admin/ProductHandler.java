/*
 * Stores named parameters in O365ProductParams rows keyed by PARAM_NAME and O365_ACCOUNT_ID, with
 * getParam(name) using a null account for product-wide values. The proxy, locale and install-time
 * settings are built on these parameters. Every parameter read, write and delete catches and logs
 * its own exception, so a failure reaches callers only as the default value or as nothing stored.
 * Install facts come from system properties, most of them read once at class load. The execution
 * policy is cached until resetExecutionPolicy. While Elasticsearch is enabled and
 * initElasticSearch has not run, checkForESProcess reports initialisation in progress.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The product's parameters (table O365ProductParams, per account or product-wide), its folders and
 * the settings of the running install.
 */
public class ProductHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");
    private static final String TABLE = "O365ProductParams";

    /**
     * These static finals are read once when the class loads, so setting o365.home, o365.data.dir
     * or o365.integrated.product later changes nothing; INSTALL_LOCATION falls back to the working
     * directory.
     */
    public static final String INSTALL_LOCATION = System.getProperty("o365.home", System.getProperty("user.dir"));
    public static final String MMP_TMP_DIR = System.getProperty("o365.data.dir", "data") + File.separator + "tmp";
    public static final String BUILD_ARCHITECTURE = System.getProperty("sun.arch.data.model", "64");
    public static String productName = System.getProperty("o365.product.name", "Office365 Manager Plus");
    public static final boolean isIntegratedProduct = Boolean.getBoolean("o365.integrated.product");

    /**
     * Unlike the finals above, these flags are plain mutable statics; initElasticSearch writes the
     * last two.
     */
    public static boolean isESEnabled = Boolean.getBoolean("o365.es.enabled");
    public static boolean isESInitCompleted = false;
    public static boolean isESStartupFail = false;

    /**
     * null means not loaded yet; getExecutionPolicy fills it and resetExecutionPolicy clears it,
     * both under the class lock.
     */
    private static JSONObject executionPolicy = null;
    private static final ProductDefaults PRODUCT_DEFAULTS = new ProductDefaults();

    public static String getParam(String paramName) {
        return getParam(paramName, null, null);
    }

    public static String getParam(String paramName, Long accountId, Long userId) {
        return getParam(paramName, accountId, userId, null);
    }

    /** userId is accepted for per-user parameters; the product stores none, so rows are keyed by account alone. */
    public static String getParam(String paramName, Long accountId, Long userId, String defaultValue) {
        // When several rows match, the first row's PARAM_VALUE wins; no row, a null value or any
        // exception all give defaultValue, so getPrivacyStatus then reads "false".
        try {
            DataObject dobj = DataAccess.get(TABLE, paramCriteria(paramName, accountId));
            if (!dobj.isEmpty()) {
                Object value = dobj.getFirstRow(TABLE).get("PARAM_VALUE");
                return value == null ? defaultValue : String.valueOf(value);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to read product param " + paramName, e);
        }
        return defaultValue;
    }

    public static void setParam(String paramName, Long accountId, Long userId, String value) {
        try {
            // Updates the first matching row or inserts a new one, then writes once; userId is
            // ignored, and a failure is only logged, so the caller cannot tell the value was not
            // stored.
            DataObject dobj = DataAccess.get(TABLE, paramCriteria(paramName, accountId));
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow(TABLE);
                row.set("PARAM_VALUE", value);
                dobj.updateRow(row);
            } else {
                Row row = new Row(TABLE);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", value);
                row.set("O365_ACCOUNT_ID", accountId);
                dobj.addRow(row);
            }
            DataAccess.update(dobj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to store product param " + paramName, e);
        }
    }

    public static void removeParam(String paramName, Long accountId, Long userId) {
        try {
            // Deletes every row matching name and account, not just the first.
            DataAccess.delete(paramCriteria(paramName, accountId));
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to remove product param " + paramName, e);
        }
    }

    private static Criteria paramCriteria(String paramName, Long accountId) {
        // Both name and account must match, so a product-wide value and a per-account value of the
        // same name live in separate rows.
        return new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
    }

    /** Integration settings, given by the product this one is built into: o365.integration.NAME. */
    public static String getIntegrationParam(String paramName, String defaultValue) {
        return System.getProperty("o365.integration." + paramName, defaultValue);
    }

    /** Tuning of PowerShell and REST calls, as saved to the custom option file ExecutionPolicy.json (empty when none is saved). */
    public static synchronized JSONObject getExecutionPolicy() {
        // The field is set to an empty object before the read, so a missing, empty or unreadable
        // file caches that empty object, and the file is not read again until
        // resetExecutionPolicy.
        if (executionPolicy == null) {
            executionPolicy = new JSONObject();
            try {
                File file = new File(CustomOptionsHandler.CustomOptionFiles.EXECUTION_POLICY.getCustomizableFilePath());
                String value = file.exists() ? com.calvodex.o365.server.util.FileUtil.fileToString(file.getPath(), true, false) : "";
                executionPolicy = value.isEmpty() ? executionPolicy : new JSONObject(value);
            } catch (Exception e) {
                logger.log(Level.INFO, "Unable to read the execution policy", e);
            }
        }
        return executionPolicy;
    }

    public static synchronized void resetExecutionPolicy() {
        // The next getExecutionPolicy call rereads ExecutionPolicy.json.
        executionPolicy = null;
    }

    /** The proxy stored in the PROXY_SETTINGS param (SERVER_NAME, PORT, USER_NAME, PASSWORD), or null when none is set. */
    public static JSONObject getProxySettingsCache() {
        String value = getParam("PROXY_SETTINGS");
        if (value == null) {
            return null;
        }
        JSONObject proxy = new JSONObject(value);
        // A stored object whose SERVER_NAME is missing or empty counts as no proxy, so
        // isProxyConfigured is false for it.
        return proxy.optString("SERVER_NAME", "").isEmpty() ? null : proxy;
    }

    public static Properties getProxySettingsCacheAsProperties() {
        JSONObject proxy = getProxySettingsCache();
        if (proxy == null) {
            return null;
        }
        Properties props = new Properties();
        // Each value is turned into a string, e.g. a numeric PORT of 8080 becomes "8080".
        for (String key : proxy.keySet()) {
            props.setProperty(key, String.valueOf(proxy.get(key)));
        }
        return props;
    }

    public static boolean isProxyConfigured() {
        return getProxySettingsCache() != null;
    }

    /** Points the JVM's own HTTP(S) connections at the given proxy, or at the stored one when null. */
    public static void setProxySystemProperties(JSONObject proxy) {
        if (proxy == null) {
            proxy = getProxySettingsCache();
        }
        // Only host and port are set, for http and https alike; with a null argument and nothing
        // stored, both pairs are cleared.
        for (String scheme : new String[]{"http", "https"}) {
            if (proxy != null) {
                System.setProperty(scheme + ".proxyHost", proxy.optString("SERVER_NAME"));
                System.setProperty(scheme + ".proxyPort", proxy.optString("PORT"));
            } else {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    public static String getProductDefaultLocale() {
        // Falls back from the stored product-wide value to the o365.default.locale property, then
        // to en_US.
        return getParam("PRODUCT_DEFAULT_LOCALE", null, null, System.getProperty("o365.default.locale", "en_US"));
    }

    public static ProductDefaults getProductDefaults() {
        return PRODUCT_DEFAULTS;
    }

    /** The web server's ports: o365.http.port, o365.https.port and o365.ssl. */
    public static JSONObject getConnectionSettings() {
        JSONObject settings = new JSONObject();
        // Boolean.getBoolean is true only when o365.ssl equals "true" ignoring case; the ports
        // stay strings, defaulting to 8365 and 8366.
        settings.put("SSL", Boolean.getBoolean("o365.ssl"));
        settings.put("HTTP", System.getProperty("o365.http.port", "8365"));
        settings.put("HTTPS", System.getProperty("o365.https.port", "8366"));
        return settings;
    }

    public static String getRelativeWebappDirectory() {
        return File.separator + "webapps" + File.separator + "o365" + File.separator;
    }

    public static String getDefaultWebappContext() {
        return "/";
    }

    /** The PowerShell native library the product loads is built for Windows only. */
    public static boolean isSystemReqSatisfied() {
        // Any os.name starting with "windows" in any case passes; a missing os.name reads as empty
        // and fails.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static JSONObject getSystemRequirementStatus() {
        Runtime runtime = Runtime.getRuntime();
        JSONObject status = new JSONObject();
        status.put("OS_NAME", System.getProperty("os.name"));
        status.put("OS_ARCH", BUILD_ARCHITECTURE);
        status.put("JAVA_VERSION", System.getProperty("java.version"));
        status.put("AVAILABLE_PROCESSORS", runtime.availableProcessors());
        // Integer division gives whole MiB, e.g. a maxMemory of 2147483648 bytes reports 2048.
        status.put("MAX_MEMORY_MB", runtime.maxMemory() / (1024 * 1024));
        status.put("IS_SYSTEM_REQ_SATISFIED", isSystemReqSatisfied());
        return status;
    }

    public static void storeProductInstallationTime() {
        // Only the first call stores a time; later calls find the param and keep it.
        if (getParam("PRODUCT_INSTALLATION_TIME") == null) {
            setParam("PRODUCT_INSTALLATION_TIME", null, null, String.valueOf(System.currentTimeMillis()));
        }
    }

    public static boolean isESEnabled() {
        return isESEnabled;
    }

    /** Checks the Elasticsearch node when it is enabled; the outcome sets isESInitCompleted or isESStartupFail. */
    public static void initElasticSearch() {
        // When Elasticsearch is disabled both flags stay false, and checkForESProcess returns null
        // before looking at them.
        if (!isESEnabled) {
            return;
        }
        try {
            // Elasticsearch must be both running and responding; an exception leaves
            // isESInitCompleted unchanged, which is false unless an earlier call set it.
            isESInitCompleted = ESStartupHandler.isESRunning() && ESStartupHandler.isESResponding();
        } catch (Exception e) {
            logger.log(Level.INFO, "Elasticsearch start check failed", e);
        }
        // Each call sets the failure flag to the opposite of the result, so a later successful
        // call clears it.
        isESStartupFail = !isESInitCompleted;
    }

    /** The resource key of why Elasticsearch can't serve now, or null when it can (or is not used). */
    public static String checkForESProcess() {
        if (!isESEnabled) {
            return null;
        }
        // A startup failure is reported ahead of the in-progress state.
        if (isESStartupFail) {
            return "o365.elasticsearch.notification.start_failed";
        }
        return isESInitCompleted ? null : "o365.elasticsearch.init_in_progress";
    }

    public static class ProductDefaults {

        /** Logins created with the product; they are never listed or removed as technicians. */
        public List<String> getInbuiltTechnicians() {
            // Arrays.asList returns a fixed-size list, so callers cannot add to it.
            return Arrays.asList("admin");
        }

        public String getProductDisplayName() {
            return productName;
        }
    }
}
