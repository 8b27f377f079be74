/*
 * Checks the edition LicenseManager settles on when no licence key is present, by reading its
 * static fields after getInstance(), and the error object it builds for a module that edition
 * lacks.
 */
package com.calvodex.o365.server.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An install without a licence key gets the free edition's Standard modules and nothing more. */
class LicenseRulesTest {

    @Test
    void freeInstallCoversStandardModulesOnly() {
        LicenseManager.getInstance();
        assertEquals("STANDARD", LicenseManager.licenseType);
        assertTrue(LicenseManager.moduleVsService.get("REPORTS").contains("ALL"));
        assertFalse(LicenseManager.moduleVsService.containsKey("AUDIT"));
        assertFalse(LicenseManager.allowAllServices);
        assertFalse(LicenseManager.isCrossTenantDelegation());
        assertFalse(VirtualTenantsHandler.isVirtualTenantSupported());
    }

    @Test
    void professionalModulesAreRefusedWithTheUpgradeMessage() {
        // AUDIT is missing from the Standard module map, so the error object carries the edition
        // message key and a promotion link. REPORTS is covered, so its object has no
        // ERROR_MESSAGE.
        JSONObject audit = LicenseManager.getErrorObject("AUDIT", "PROFESSIONAL", "EXCHANGE");
        assertEquals("o365.license.edition.not_supported", audit.getString("ERROR_MESSAGE"));
        assertTrue(audit.has("PROMOTION_URL"));
        assertFalse(LicenseManager.getErrorObject("REPORTS", "PROFESSIONAL", "EXCHANGE").has("ERROR_MESSAGE"));
    }
}
