/*
 * Constant holder for the temp user details table: the 32 columns of the non-temp user details
 * class, with the same names and positions, followed by UD_PROVISIONING_ID at position 33. Only
 * the TABLE value and the extra column differ. Nothing ties the two classes together, so a column
 * added to one and not the other leaves their indexes out of step. Every index is 1-based and
 * consecutive, and no code here checks that.
 */
package com.calvodex.tables.adsf;

public final class APFDISCBAMBOOHRUSERDETAILSTEMP {
    /**
     * The private constructor prevents instantiation; the class has only static members.
     */
    private APFDISCBAMBOOHRUSERDETAILSTEMP(){}
    public static final String TABLE = "APFDiscBamboohrUserDetailsTemp";
    /**
     * Column 1 is UNIQUE_ID and column 2 is APP_CONFIG_ID, matching the opening pair of every
     * other table class shown.
     */
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final int UNIQUE_ID_IDX = 1;
    public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
    public static final int APP_CONFIG_ID_IDX = 2;
    public static final String USER_ID = "USER_ID";
    public static final int USER_ID_IDX = 3;
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final int FIRST_NAME_IDX = 4;
    public static final String LAST_NAME = "LAST_NAME";
    public static final int LAST_NAME_IDX = 5;
    public static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
    public static final int PRIMARY_EMAIL_IDX = 6;
    public static final String WORK_PHONE = "WORK_PHONE";
    public static final int WORK_PHONE_IDX = 7;
    public static final String HOME_EMAIL = "HOME_EMAIL";
    public static final int HOME_EMAIL_IDX = 8;
    public static final String HOME_PHONE = "HOME_PHONE";
    public static final int HOME_PHONE_IDX = 9;
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final int DISPLAY_NAME_IDX = 10;
    public static final String GENDER = "GENDER";
    public static final int GENDER_IDX = 11;
    public static final String JOB_TITLE = "JOB_TITLE";
    public static final int JOB_TITLE_IDX = 12;
    public static final String MARITAL_STATUS = "MARITAL_STATUS";
    public static final int MARITAL_STATUS_IDX = 13;
    public static final String MIDDLE_NAME = "MIDDLE_NAME";
    public static final int MIDDLE_NAME_IDX = 14;
    public static final String MOBILE_PHONE = "MOBILE_PHONE";
    public static final int MOBILE_PHONE_IDX = 15;
    public static final String STATE = "STATE";
    public static final int STATE_IDX = 16;
    public static final String IS_ACTIVE = "IS_ACTIVE";
    public static final int IS_ACTIVE_IDX = 17;
    public static final String SUPERVISOR = "SUPERVISOR";
    public static final int SUPERVISOR_IDX = 18;
    /**
     * LOCATION, DEPARTMENT and DIVISION sit at 19, 21 and 22, with EMPLOYEE_NUMBER at 20 between
     * them, so their indexes are not contiguous.
     */
    public static final String LOCATION = "LOCATION";
    public static final int LOCATION_IDX = 19;
    public static final String EMPLOYEE_NUMBER = "EMPLOYEE_NUMBER";
    public static final int EMPLOYEE_NUMBER_IDX = 20;
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final int DEPARTMENT_IDX = 21;
    public static final String DIVISION = "DIVISION";
    public static final int DIVISION_IDX = 22;
    public static final String DATE_OF_BIRTH = "DATE_OF_BIRTH";
    public static final int DATE_OF_BIRTH_IDX = 23;
    public static final String ADDRESS1 = "ADDRESS1";
    public static final int ADDRESS1_IDX = 24;
    public static final String ADDRESS2 = "ADDRESS2";
    public static final int ADDRESS2_IDX = 25;
    public static final String AGE = "AGE";
    public static final int AGE_IDX = 26;
    public static final String CITY = "CITY";
    public static final int CITY_IDX = 27;
    public static final String COUNTRY = "COUNTRY";
    public static final int COUNTRY_IDX = 28;
    public static final String ZIP_CODE = "ZIP_CODE";
    public static final int ZIP_CODE_IDX = 29;
    public static final String FIELDS = "FIELDS";
    public static final int FIELDS_IDX = 30;
    /**
     * IS_DELETED and LAST_SYNCED_TIME keep positions 31 and 32, the same as in the non-temp user
     * details class.
     */
    public static final String IS_DELETED = "IS_DELETED";
    public static final int IS_DELETED_IDX = 31;
    public static final String LAST_SYNCED_TIME = "LAST_SYNCED_TIME";
    public static final int LAST_SYNCED_TIME_IDX = 32;
    /**
     * Appended after LAST_SYNCED_TIME, so positions 1 to 32 line up with the non-temp class; its
     * index 33 is one past the non-temp column count.
     */
    public static final String UD_PROVISIONING_ID = "UD_PROVISIONING_ID";
    public static final int UD_PROVISIONING_ID_IDX = 33;
}
