package com.calvodex.o365.server.audit;

/**
 * PROFILE_SOURCE_TYPE of an audit profile: where its events are read from. The value of a
 * Management Activity API source is the content type that API names.
 */
public enum AuditLogSourceType {

    /**
     * The ids are the stored values that getAuditLogSoureType maps back, so changing one breaks
     * reading values already stored.
     */
    AUDIT_POWERSHELL_SOURCE(0, "PowerShell"),
    AUDIT_AZURE_ACTIVE_DIRECTORY(1, "Audit.AzureActiveDirectory"),
    AUDIT_EXCHANGE(2, "Audit.Exchange"),
    AUDIT_SHAREPOINT(3, "Audit.SharePoint"),
    AUDIT_GENERAL(4, "Audit.General"),
    AUDIT_DLP(5, "DLP.All"),
    AUDIT_GRAPH_API(6, "GraphAPI");

    private final int id;
    private final String value;

    AuditLogSourceType(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public static AuditLogSourceType getAuditLogSoureType(int id) {
        for (AuditLogSourceType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        // An unknown id throws instead of returning null.
        throw new IllegalArgumentException("Unknown audit log source type " + id);
    }
}
