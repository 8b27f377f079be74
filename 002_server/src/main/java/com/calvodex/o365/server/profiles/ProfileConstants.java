package com.calvodex.o365.server.profiles;

import com.calvodex.o365.server.scheduler.ScheduleConstants;

/**
 * PROFILE_TYPE codes of O365ReportProfiles. Audit and alert profiles carry their schedule module's
 * value, so schedules and profiles share one code.
 */
public class ProfileConstants {

    public static final Long AUDIT_PROFILE = (long) ScheduleConstants.Module.AUDIT.getValue();
    public static final Long ALERT_PROFILE = (long) ScheduleConstants.Module.ALERT.getValue();
    /**
     * This code is fixed at 3 rather than taken from a schedule module.
     */
    public static final Long CONTENT_PROFILE = 3L;
}
