/*
 * Codes and resource keys shared by schedule runs. Module maps a stored MODULE code to the tables
 * that link a schedule to its items, their saved parameters and their chosen columns. The other
 * enums give the stored codes for schedule type, sharing, run type, notification and status,
 * together with the resource keys used to display them.
 */
package com.calvodex.o365.server.scheduler;

/**
 * Codes stored with a schedule (O365ScheduleReports and its audit tables).
 */
public class ScheduleConstants {

    /**
     * What a schedule runs, with the tables that map a schedule to its items, their parameters and
     * their chosen columns.
     */
    public enum Module {
        /**
         * The int value is the stored MODULE code that getModule matches.
         */
        REPORT(0, "O365ScheduleReportIds", "REPORT_ID", "SCHEDULE_REPORT_MAPPING_ID", "O365ScheduleReportParams", "O365ScheduleReportColumns"),
        AUDIT(1, "O365ScheduleReportProfileIds", "REPORT_PROFILE_ID", "SCHEDULE_PROFILE_MAPPING_ID", "O365ScheduleReportProfileParams", "O365ScheduleReportProfileColumns"),
        /**
         * ALERT uses the same profile tables as AUDIT; only its code differs.
         */
        ALERT(2, "O365ScheduleReportProfileIds", "REPORT_PROFILE_ID", "SCHEDULE_PROFILE_MAPPING_ID", "O365ScheduleReportProfileParams", "O365ScheduleReportProfileColumns"),
        MONITOR(3, "O365ScheduleMonitorProfileIds", "MONITOR_REPORT_PROFILE_ID", "SCHEDULE_MONITOR_MAPPING_ID", "O365ScheduleMonitorProfileParams", "O365ScheduleMonitorProfileColumns");

        private final int value;
        private final String mappingTable;
        private final String keyColumn;
        private final String mappingColumn;
        private final String paramTable;
        private final String customColumnsTable;

        Module(int value, String mappingTable, String keyColumn, String mappingColumn, String paramTable, String customColumnsTable) {
            this.value = value;
            this.mappingTable = mappingTable;
            this.keyColumn = keyColumn;
            this.mappingColumn = mappingColumn;
            this.paramTable = paramTable;
            this.customColumnsTable = customColumnsTable;
        }

        public int getValue() {
            return value;
        }

        public String getMappingTable() {
            return mappingTable;
        }

        public String getKeyColumn() {
            return keyColumn;
        }

        public String getMappingColumn() {
            return mappingColumn;
        }

        public String getParamTable() {
            return paramTable;
        }

        public String getCustomColumnsTable() {
            return customColumnsTable;
        }

        public static Module getModule(int value) {
            for (Module module : values()) {
                if (module.value == value) {
                    return module;
                }
            }
            // Unknown codes are rejected, with a resource key as the exception message, rather
            // than mapped to a default.
            throw new IllegalArgumentException("o365.admin.schedule_reports.module_not_implemented");
        }
    }

    public enum ScheduleType {
        RUN_ONLY(1), RUN_AND_EXPORT(2), DELTA_REPORT_FULL_SYNC(3);

        private final int value;

        ScheduleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Only a run-and-export schedule exports; the others end at generation. */
        public static boolean isRunOnly(ScheduleType scheduleType) {
            // Anything but RUN_AND_EXPORT counts as run-only, including DELTA_REPORT_FULL_SYNC and
            // a null type.
            return scheduleType != RUN_AND_EXPORT;
        }
    }

    /** VISIBILITY / SHARE_TYPE of a schedule. */
    public enum ShareType {
        NONE(0), ALL(1), RESTRICTED(2);

        private final int value;

        ShareType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getKey() {
            // The key is built from the lower-cased name, e.g. RESTRICTED gives
            // o365.admin.schedule_reports.share_type.restricted.
            return "o365.admin.schedule_reports.share_type." + name().toLowerCase();
        }

        public static ShareType getShareType(int value) {
            for (ShareType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // Unknown codes fall back to NONE rather than failing.
            return NONE;
        }
    }

    /** RUN_TYPE of a schedule run, shown by its resource key. */
    public enum RunType {
        SCHEDULED(0, "o365.admin.schedule_reports.run_type.scheduled"),
        MANUAL(1, "o365.admin.schedule_reports.run_type.manual");

        private final int value;
        private final String key;

        RunType(int value, String key) {
            this.value = value;
            this.key = key;
        }

        public int getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        public static RunType getRunType(int value) {
            // Only code 1 means MANUAL; every other value, unknown ones included, reads as
            // SCHEDULED.
            return value == MANUAL.value ? MANUAL : SCHEDULED;
        }
    }

    public enum NotificationType {
        /**
         * Checked in ScheduleExecutorImpl.mail against the schedule's NOTIFICATION_TYPE, which
         * defaults to DONT_NOTIFY.
         */
        DONT_NOTIFY(0), NOTIFY_ALWAYS(1), NOTIFY_ON_FAILURE(2);

        private final int value;

        NotificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ScheduleStage {
        /**
         * Each item keeps a status entry per stage, under which START_TIME, END_TIME, HAS_ERROR,
         * MESSAGE and MAIL_ERROR are recorded.
         */
        GENERATION("o365.admin.schedule_reports.stage.generation"), EXPORT("o365.admin.schedule_reports.stage.export");

        private final String key;

        ScheduleStage(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public enum ScheduleStatus {
        /**
         * Stored by name in the audit STATUS column; PARTIAL_SUCCESS marks an item whose
         * generation succeeded but whose export or mail failed.
         */
        RUNNING, SUCCESS, PARTIAL_SUCCESS, FAILURE
    }
}
