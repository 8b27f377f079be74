package com.calvodex.o365.server.admin;

/**
 * Tenant organisation settings the product keeps per account in its product parameters: whether
 * Microsoft 365 usage reports conceal user names, and whether the unified audit log is on.
 */
public class O365OrgSettingsHandler {

    public static final String REPORT_PRIVACY_ENABLED = "REPORT_PRIVACY_ENABLED";
    public static final String UNIFIED_AUDIT_LOG_ENABLED = "UNIFIED_AUDIT_LOG_ENABLED";

    public static boolean getPrivacyStatus(Long accountId) {
        // Unset or unreadable gives false. Any stored text other than "true", in any case, also
        // reads as false.
        return Boolean.parseBoolean(ProductHandler.getParam(REPORT_PRIVACY_ENABLED, accountId, null, "false"));
    }

    /** null while the tenant's setting is not known yet. */
    public static Boolean isUnifiedAuditLogEnabled(Long accountId) {
        String value = ProductHandler.getParam(UNIFIED_AUDIT_LOG_ENABLED, accountId, null);
        // Unlike the privacy flag, unset stays null rather than false, so callers can tell "not
        // known" from "off".
        return value == null ? null : Boolean.valueOf(value);
    }
}
