package com.calvodex.o365.server.profiles;

public enum ReportProfileType {

    AuditProfile(ProfileConstants.AUDIT_PROFILE),
    AlertProfile(ProfileConstants.ALERT_PROFILE);

    private final int reportProfileType;

    ReportProfileType(int reportProfileType) {
        this.reportProfileType = reportProfileType;
    }

    public int getReportProfileType() {
        return reportProfileType;
    }
}
