/*
 * Constant holder for the temp version of the 28-column user table, with positions 1 to 27
 * matching the non-temp class name for name. Unlike the other temp classes, it has no
 * LAST_SYNCED_TIME column. Instead, UD_PROVISIONING_ID takes position 28, the index that the
 * non-temp class gives to LAST_SYNCED_TIME. Position 28 therefore addresses a different column in
 * each of the two classes.
 */
package com.calvodex.tables.adsf;

public final class APFDISCBONUSLYUSERDETAILSTEMP {
    /**
     * The private constructor means no instances can be created; callers use the static constants
     * directly.
     */
    private APFDISCBONUSLYUSERDETAILSTEMP(){}
    public static final String TABLE = "APFDiscBonuslyUserDetailsTemp";
    /**
     * UNIQUE_ID, APP_CONFIG_ID and USER_ID keep positions 1 to 3, as in every user details class
     * shown.
     */
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final int UNIQUE_ID_IDX = 1;
    public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
    public static final int APP_CONFIG_ID_IDX = 2;
    public static final String USER_ID = "USER_ID";
    public static final int USER_ID_IDX = 3;
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final int DISPLAY_NAME_IDX = 4;
    public static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
    public static final int PRIMARY_EMAIL_IDX = 5;
    public static final String USERNAME = "USERNAME";
    public static final int USERNAME_IDX = 6;
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final int FIRST_NAME_IDX = 7;
    public static final String LAST_NAME = "LAST_NAME";
    public static final int LAST_NAME_IDX = 8;
    public static final String SHORT_NAME = "SHORT_NAME";
    public static final int SHORT_NAME_IDX = 9;
    public static final String FULL_NAME = "FULL_NAME";
    public static final int FULL_NAME_IDX = 10;
    public static final String PREFERRED_FIRST_NAME = "PREFERRED_FIRST_NAME";
    public static final int PREFERRED_FIRST_NAME_IDX = 11;
    public static final String USER_MODE = "USER_MODE";
    public static final int USER_MODE_IDX = 12;
    public static final String TIME_ZONE = "TIME_ZONE";
    public static final int TIME_ZONE_IDX = 13;
    public static final String COUNTRY = "COUNTRY";
    public static final int COUNTRY_IDX = 14;
    /**
     * DEPARTMENT at 15 and LOCATION at 16 differ from the 21 and 19 used by the 32-column user
     * details classes.
     */
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final int DEPARTMENT_IDX = 15;
    public static final String LOCATION = "LOCATION";
    public static final int LOCATION_IDX = 16;
    public static final String ROLE = "ROLE";
    public static final int ROLE_IDX = 17;
    public static final String STATUS = "STATUS";
    public static final int STATUS_IDX = 18;
    public static final String MANAGER_EMAIL = "MANAGER_EMAIL";
    public static final int MANAGER_EMAIL_IDX = 19;
    public static final String EXTERNAL_ID = "EXTERNAL_ID";
    public static final int EXTERNAL_ID_IDX = 20;
    public static final String LAST_ACTIVE_AT = "LAST_ACTIVE_AT";
    public static final int LAST_ACTIVE_AT_IDX = 21;
    public static final String CREATED_AT = "CREATED_AT";
    public static final int CREATED_AT_IDX = 22;
    public static final String CAN_GIVE = "CAN_GIVE";
    public static final int CAN_GIVE_IDX = 23;
    public static final String CAN_RECEIVE = "CAN_RECEIVE";
    public static final int CAN_RECEIVE_IDX = 24;
    public static final String HIRED_ON = "HIRED_ON";
    public static final int HIRED_ON_IDX = 25;
    public static final String BUDGET_BOOST = "BUDGET_BOOST";
    public static final int BUDGET_BOOST_IDX = 26;
    /**
     * IS_DELETED at 27 is the last column shared with the non-temp class.
     */
    public static final String IS_DELETED = "IS_DELETED";
    public static final int IS_DELETED_IDX = 27;
    /**
     * This column takes 28 directly after IS_DELETED, so the temp layout has 28 columns: the same
     * count as the non-temp one, but a different last column.
     */
    public static final String UD_PROVISIONING_ID = "UD_PROVISIONING_ID";
    public static final int UD_PROVISIONING_ID_IDX = 28;
}
