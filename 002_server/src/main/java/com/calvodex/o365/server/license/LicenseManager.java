package com.calvodex.o365.server.license;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The product's view of the licence the licence framework reports: its name, code and edition,
 * and which modules, menus and Microsoft 365 services it covers. It extends the framework's
 * LicenseManager, so getLicenseCode and getLicenseDetails are the framework's own.
 */
public class LicenseManager extends com.calvodex.ads.fw.license.LicenseManager {

    private static final Logger logger = Logger.getLogger("O365Logger");

    public static final String NATIVE_LICENSE_NAME = "Office365 Manager Plus";
    /** Modules of the product; those in PROFESSIONAL_MODULES need the Professional edition. */
    static final String[] MODULES = {"HOME", "REPORTS", "AUDIT", "ALERTS", "MONITORING", "MANAGEMENT", "DELEGATION", "ADMIN", "EXCHANGE_BACKUP"};
    static final Set<String> PROFESSIONAL_MODULES = new HashSet<>(Arrays.asList("AUDIT", "ALERTS", "MONITORING"));
    static final String PROMOTION_URL = "https://localhost/o365/pricing";

    /**
     * Set once by getInstance; the public statics below are filled by load.
     */
    private static LicenseManager instance = null;

    public static String licenseName = NATIVE_LICENSE_NAME;
    public static String licenseCode = null;
    public static String licenseType = "STANDARD";
    public static boolean nonProductLicense = false;
    public static boolean allowAllServices = false;
    public static boolean uiRestricted = false;
    public static HashMap<String, HashSet<String>> moduleVsService = new HashMap<>();
    public static HashMap<String, HashSet<String>> moduleVsMenu = new HashMap<>();
    public static HashMap<String, HashSet<String>> promotionalModuleVsMenu = new HashMap<>();

    protected LicenseManager() {
    }

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
            // The statics stay at their defaults until this first load.
            instance.load();
        }
        return instance;
    }

    private void load() {
        // The maps are replaced rather than cleared, so a caller holding an old map keeps its old
        // contents.
        moduleVsService = new HashMap<>();
        moduleVsMenu = new HashMap<>();
        promotionalModuleVsMenu = new HashMap<>();
        JSONObject details = new JSONObject();
        try {
            details = getLicenseDetails();
            licenseCode = getLicenseCode();
        } catch (Exception e) {
            // When the framework throws, details stay empty: the name falls back to the native one
            // and the edition to STANDARD, and licenseCode is left as it was.
            logger.log(Level.SEVERE, "Unable to read the licence", e);
        }
        licenseName = details.optString("PRODUCT_NAME", NATIVE_LICENSE_NAME);
        // The name is compared with case ignored, both bare and with the "CalvoDex " prefix; any
        // other name counts as another product's licence.
        nonProductLicense = !NATIVE_LICENSE_NAME.equalsIgnoreCase(licenseName) && !("CalvoDex " + NATIVE_LICENSE_NAME).equalsIgnoreCase(licenseName);
        // A trial covers every edition; otherwise the licence names its edition, Standard when it names none.
        licenseType = "T".equals(licenseCode) ? "PROFESSIONAL" : details.optString("EDITION", "STANDARD").toUpperCase();
        // Any edition but STANDARD counts as professional, e.g. ENTERPRISE as well.
        boolean professional = !"STANDARD".equals(licenseType);
        // A licence of another product covers only the modules and services it lists.
        JSONObject modules = details.optJSONObject("MODULES");
        for (String module : MODULES) {
            if (nonProductLicense) {
                if (modules != null && modules.has(module)) {
                    HashSet<String> services = new HashSet<>();
                    for (Object service : modules.getJSONArray(module)) {
                        services.add(String.valueOf(service));
                    }
                    moduleVsService.put(module, services);
                    // For another product, the services it lists double as the module's menus.
                    moduleVsMenu.put(module, new HashSet<>(services));
                } else {
                    // Modules that the other product does not list are shown only as promotions.
                    promotionalModuleVsMenu.put(module, new HashSet<>(Arrays.asList("ALL")));
                }
            } else if (professional || !PROFESSIONAL_MODULES.contains(module)) {
                moduleVsService.put(module, new HashSet<>(Arrays.asList("ALL")));
                moduleVsMenu.put(module, new HashSet<>(Arrays.asList("ALL")));
            } else {
                promotionalModuleVsMenu.put(module, new HashSet<>(Arrays.asList("ALL")));
            }
        }
        // This also applies to another product's Standard licence that lists DELEGATION: its menus
        // narrow to technicians and roles.
        if (!professional && moduleVsMenu.containsKey("DELEGATION")) {
            moduleVsMenu.put("DELEGATION", new HashSet<>(Arrays.asList("TECHNICIANS", "ROLES")));
        }
        // Only this product's non-Standard or trial licence passes every service.
        allowAllServices = !nonProductLicense && professional;
        uiRestricted = nonProductLicense || !professional;
    }

    /** Whether the licence covers this menu of the module ("ALL" covers every menu). */
    public static boolean supportedModuleMenu(String module, String menu) {
        // Called first so the maps are loaded before they are read.
        getInstance();
        HashSet<String> menus = moduleVsMenu.get(module);
        return menus != null && (menus.contains("ALL") || menus.contains(menu));
    }

    public static boolean supportedModuleService(String module, String service) {
        getInstance();
        HashSet<String> services = moduleVsService.get(module);
        // With allowAllServices, any service passes, even for a module that is missing from
        // moduleVsService.
        return allowAllServices || (services != null && (services.contains("ALL") || services.contains(service)));
    }

    public static JSONObject getErrorObject(String module, String edition) {
        return getErrorObject(module, edition, null);
    }

    /**
     * Empty when the licence covers the module (and the service, when one is named) in the given
     * edition; else ERROR_MESSAGE (a resource key taking the licence name) and the promotion link.
     */
    public static JSONObject getErrorObject(String module, String edition, String service) {
        getInstance();
        JSONObject error = new JSONObject();
        String message = null;
        if (!moduleVsService.containsKey(module)) {
            // The edition message is given only when the caller asks for PROFESSIONAL on this
            // product's own licence; otherwise the message is that the module is not supported.
            message = "PROFESSIONAL".equalsIgnoreCase(edition) && !nonProductLicense ? "o365.license.edition.not_supported" : "o365.license.module.not_supported";
        } else if (service != null && !supportedModuleService(module, service)) {
            message = "o365.license.supported_product.not_supported";
        }
        if (message != null) {
            error.put("ERROR_MESSAGE", message);
            error.put("PROMOTION_URL", PROMOTION_URL);
            error.put("PROMOTION_TEXT", "o365.license.promotion.upgrade");
        }
        return error;
    }

    /** A licence of another product that counts mailboxes covers no Azure AD users. */
    public static boolean isAzureNotSupported() {
        getInstance();
        // True only for another product's licence without MANAGEMENT whose REPORTS lists neither
        // AZURE_AD nor ALL.
        return nonProductLicense && !moduleVsService.containsKey("MANAGEMENT") && !supportedModuleService("REPORTS", "AZURE_AD");
    }

    /** Technicians of an AD-integrated licence are delegated by domain group. */
    public static boolean isDomainGroupDelegation() {
        getInstance();
        // The match is case-sensitive.
        return nonProductLicense && licenseName.contains("ADManager Plus");
    }

    public static boolean isCrossTenantDelegation() {
        getInstance();
        // A trial is loaded as PROFESSIONAL, so it allows cross-tenant delegation.
        return !"STANDARD".equals(licenseType);
    }

    public static boolean isLog360License() {
        getInstance();
        return licenseName.contains("Log360");
    }

    /** Dashboard layout groups the licence shows: one per covered module. */
    public static Set<String> getSupportedProductCategories() {
        getInstance();
        // This is the live key set: removing from it removes modules from moduleVsMenu.
        return moduleVsMenu.keySet();
    }
}
