// Stand-in for the maker's backup product (integrated add-on, not part of this install): a tenant added here would be registered with it; without it the registration is only logged.
package com.calvodex.rmp.office365.configuration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TenantConfigurationServer {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static void addO365AccountEntryForOMP(Long accountId, String tenant, String serviceAccount, String password, String status, int configured, Object cloudType) {
        LOGGER.log(Level.INFO, "Backup add-on not installed: tenant {0} (account {1}) not registered with it", new Object[]{tenant, accountId});
    }
}
