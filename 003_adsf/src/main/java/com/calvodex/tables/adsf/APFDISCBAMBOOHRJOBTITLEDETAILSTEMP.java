/*
 * Temp job title table constants: the six columns of the non-temp job title class at the same
 * positions, followed by one extra column at position 7.
 */
package com.calvodex.tables.adsf;

public final class APFDISCBAMBOOHRJOBTITLEDETAILSTEMP {
    private APFDISCBAMBOOHRJOBTITLEDETAILSTEMP(){}
    public static final String TABLE = "APFDiscBamboohrJobTitleDetailsTemp";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final int UNIQUE_ID_IDX = 1;
    public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
    public static final int APP_CONFIG_ID_IDX = 2;
    public static final String JOB_TITLE_ID = "JOB_TITLE_ID";
    public static final int JOB_TITLE_ID_IDX = 3;
    public static final String JOB_TITLE_NAME = "JOB_TITLE_NAME";
    public static final int JOB_TITLE_NAME_IDX = 4;
    public static final String IS_DELETED = "IS_DELETED";
    public static final int IS_DELETED_IDX = 5;
    public static final String LAST_SYNCED_TIME = "LAST_SYNCED_TIME";
    public static final int LAST_SYNCED_TIME_IDX = 6;
    /**
     * Appended last, so the existing indexes stay valid; code that reads by position must treat 7
     * as present only in this temp layout.
     */
    public static final String UD_PROVISIONING_ID = "UD_PROVISIONING_ID";
    public static final int UD_PROVISIONING_ID_IDX = 7;
}
