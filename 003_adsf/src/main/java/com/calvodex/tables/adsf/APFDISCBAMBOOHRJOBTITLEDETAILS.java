/*
 * Constant holder naming a job title table and its six columns, each with a 1-based position. The
 * layout mirrors the division and location detail classes, with only the id and name columns
 * renamed.
 */
package com.calvodex.tables.adsf;

public final class APFDISCBAMBOOHRJOBTITLEDETAILS {
    private APFDISCBAMBOOHRJOBTITLEDETAILS(){}
    public static final String TABLE = "APFDiscBamboohrJobTitleDetails";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final int UNIQUE_ID_IDX = 1;
    public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
    public static final int APP_CONFIG_ID_IDX = 2;
    /**
     * Positions 3 and 4 are the only ones whose names differ from the sibling detail tables.
     */
    public static final String JOB_TITLE_ID = "JOB_TITLE_ID";
    public static final int JOB_TITLE_ID_IDX = 3;
    public static final String JOB_TITLE_NAME = "JOB_TITLE_NAME";
    public static final int JOB_TITLE_NAME_IDX = 4;
    public static final String IS_DELETED = "IS_DELETED";
    public static final int IS_DELETED_IDX = 5;
    public static final String LAST_SYNCED_TIME = "LAST_SYNCED_TIME";
    public static final int LAST_SYNCED_TIME_IDX = 6;
}
