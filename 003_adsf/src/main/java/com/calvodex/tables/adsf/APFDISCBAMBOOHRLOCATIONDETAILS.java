/*
 * Constant holder naming a location table and its six columns with 1-based positions. The columns
 * follow the same UNIQUE_ID, APP_CONFIG_ID, id, name, IS_DELETED, LAST_SYNCED_TIME order as the
 * other detail tables.
 */
package com.calvodex.tables.adsf;

public final class APFDISCBAMBOOHRLOCATIONDETAILS {
    private APFDISCBAMBOOHRLOCATIONDETAILS(){}
    public static final String TABLE = "APFDiscBamboohrLocationDetails";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final int UNIQUE_ID_IDX = 1;
    public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
    public static final int APP_CONFIG_ID_IDX = 2;
    public static final String LOCATION_ID = "LOCATION_ID";
    public static final int LOCATION_ID_IDX = 3;
    public static final String LOCATION_NAME = "LOCATION_NAME";
    public static final int LOCATION_NAME_IDX = 4;
    /**
     * IS_DELETED and LAST_SYNCED_TIME sit at 5 and 6 here, just as in the division and job title
     * classes.
     */
    public static final String IS_DELETED = "IS_DELETED";
    public static final int IS_DELETED_IDX = 5;
    public static final String LAST_SYNCED_TIME = "LAST_SYNCED_TIME";
    public static final int LAST_SYNCED_TIME_IDX = 6;
}
