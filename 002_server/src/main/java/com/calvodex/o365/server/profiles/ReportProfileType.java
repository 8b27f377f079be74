/*
 * Pairs each profile kind with its PROFILE_TYPE code, taken from ProfileConstants so profiles and
 * schedules share one number.
 */
package com.calvodex.o365.server.profiles;

public enum ReportProfileType {

    AuditProfile(ProfileConstants.AUDIT_PROFILE.intValue()),
    AlertProfile(ProfileConstants.ALERT_PROFILE.intValue());

    private final int reportProfileType;

    ReportProfileType(int reportProfileType) {
        this.reportProfileType = reportProfileType;
    }

    public int getReportProfileType() {
        return reportProfileType;
    }
}
