/*
 * Constant holder pairing a table name with each of its seven column names and that column's
 * 1-based position, numbered 1 to 7 in declaration order. It has no state or behaviour.
 */
package com.calvodex.tables.adsf;

public final class APFDISCBAMBOOHRDEPARTMENTDETAILSTEMP {
    private APFDISCBAMBOOHRDEPARTMENTDETAILSTEMP(){}
    public static final String TABLE = "APFDiscBamboohrDepartmentDetailsTemp";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final int UNIQUE_ID_IDX = 1;
    public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
    public static final int APP_CONFIG_ID_IDX = 2;
    public static final String DEPARTMENT_ID = "DEPARTMENT_ID";
    public static final int DEPARTMENT_ID_IDX = 3;
    public static final String DEPARTMENT_NAME = "DEPARTMENT_NAME";
    public static final int DEPARTMENT_NAME_IDX = 4;
    public static final String IS_DELETED = "IS_DELETED";
    public static final int IS_DELETED_IDX = 5;
    public static final String LAST_SYNCED_TIME = "LAST_SYNCED_TIME";
    public static final int LAST_SYNCED_TIME_IDX = 6;
    /**
     * This is the only column after the six shared with the other detail tables, so its position
     * is 7.
     */
    public static final String UD_PROVISIONING_ID = "UD_PROVISIONING_ID";
    public static final int UD_PROVISIONING_ID_IDX = 7;
}
