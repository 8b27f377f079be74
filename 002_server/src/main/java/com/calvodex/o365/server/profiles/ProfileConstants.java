package com.calvodex.o365.server.profiles;

import com.calvodex.o365.server.scheduler.ScheduleConstants;

/**
 * PROFILE_TYPE codes of O365ReportProfiles. Audit and alert profiles carry their schedule module's
 * value, so schedules and profiles share one code.
 */
public class ProfileConstants {

    public static final Integer AUDIT_PROFILE = ScheduleConstants.Module.AUDIT.getValue();
    public static final Integer ALERT_PROFILE = ScheduleConstants.Module.ALERT.getValue();
    public static final Integer CONTENT_PROFILE = 5;
}
