/*
 * Holds the MgmtFwInputData table name and four column names with positions 1 to 4. Unlike the
 * template-data tables, this one puts APP_INSTANCE_ID last, at position 4.
 */
package com.calvodex.tables.adsf;

public final class MGMTFWINPUTDATA
{
    public static final String TABLE = "MgmtFwInputData";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String TASK_ID = "TASK_ID";
    public static final String INPUT_VALUE = "INPUT_VALUE";
    public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";

    public static final int UNIQUE_ID_IDX = 1;
    public static final int TASK_ID_IDX = 2;
    public static final int INPUT_VALUE_IDX = 3;
    public static final int APP_INSTANCE_ID_IDX = 4;

    private MGMTFWINPUTDATA()
    {
    }
}
