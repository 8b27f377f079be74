/*
 * Each count method tries its component names in order and reads, from the first one present in
 * COMPONENT_DETAILS, the key at the same index. The value "unlimited" in any letter case becomes
 * -1 and a missing key becomes 0. Any lookup or parse failure is logged and also yields 0. The
 * single-letter licence codes from LicenseManager decide isLicensePurchased and getLicenseMessage.
 */
package com.calvodex.o365.server.license;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The counts the licence allows, read from the components the licence framework reports. -1 means
 * unlimited; a component the licence does not name allows none.
 */
public class LicenseHandler {

    private static final Logger logger = Logger.getLogger("O365Logger");

    /**
     * Read once when this class initialises, and getInstance loads the licence first; later
     * changes to LicenseManager.licenseName do not reach this copy.
     */
    public static String licenseName = LicenseManager.getInstance().licenseName;

    public static Long getUserLicenseCount() {
        // Names and keys pair by index: "Users" is read with "NumberOfUsers", and "Mailboxes" with
        // "NumberOfMailboxes" is tried only when "Users" is absent.
        return getCount(new String[]{"Users", "Mailboxes"}, new String[]{"NumberOfUsers", "NumberOfMailboxes"});
    }

    public static Long getTenantLicenseCount() {
        return getCount(new String[]{"Tenants", "Domains"}, new String[]{"NumberOfTenants", "NumberOfDomains"});
    }

    public static Long purchasedTechniciansCount() {
        // The fallback component "HelpDeskUsers" is read with "NumberOfUsers", not with a
        // technician key.
        return getCount(new String[]{"Technicians", "HelpDeskUsers"}, new String[]{"NumberOfTechnicians", "NumberOfUsers"});
    }

    public static boolean isLicensePurchased() {
        // Only code "R" counts; the trial code "T", the free code "F" and a null code all give
        // false.
        return "R".equals(LicenseManager.getLicenseCode());
    }

    /** The resource key of the licence's state: expired, trial, free or registered. */
    public static String getLicenseMessage() {
        JSONObject details = LicenseManager.getLicenseDetails();
        String code = LicenseManager.getLicenseCode();
        // Expiry is checked first, so an expired trial reports expired rather than trial; without
        // DAYS_TO_EXPIRE there is no expiry check.
        if (details.has("DAYS_TO_EXPIRE") && details.optLong("DAYS_TO_EXPIRE") < 0) {
            return "o365.license.status.expired";
        }
        if ("T".equals(code)) {
            return "o365.license.status.trial";
        }
        // Any other code, null included, reads as registered.
        return "F".equals(code) ? "o365.license.status.free" : "o365.license.status.registered";
    }

    private static Long getCount(String[] components, String[] keys) {
        try {
            JSONObject componentDetails = LicenseManager.getLicenseDetails().optJSONObject("COMPONENT_DETAILS");
            // A missing COMPONENT_DETAILS skips the loop and the method returns 0.
            for (int i = 0; componentDetails != null && i < components.length; i++) {
                if (componentDetails.has(components[i])) {
                    Object component = componentDetails.get(components[i]);
                    // A component stored as a JSON string is parsed here; a malformed string
                    // throws and ends in the catch below.
                    JSONObject counts = component instanceof JSONObject ? (JSONObject) component : new JSONObject(component.toString());
                    String count = counts.optString(keys[i], "0");
                    // The first component present wins even when it lacks its key, and later
                    // components are not tried. For {"Users":{"NumberOfUsers":"50"}} the result is
                    // 50, for "Unlimited" it is -1, and for a non-numeric value Long.valueOf
                    // throws, so the result is 0.
                    return "unlimited".equalsIgnoreCase(count) ? -1L : Long.valueOf(count);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to read licence counts", e);
        }
        return 0L;
    }
}
