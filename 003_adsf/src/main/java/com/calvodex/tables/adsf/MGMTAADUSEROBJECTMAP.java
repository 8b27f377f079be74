/*
 * Holds the MgmtAADUserObjectMap table name, its seven column names and matching positions 1 to 7
 * as compile-time constants. Java inlines such constants into the classes that use them, so an
 * edit here needs those classes recompiled.
 */
package com.calvodex.tables.adsf;

public final class MGMTAADUSEROBJECTMAP
{
    public static final String TABLE = "MgmtAADUserObjectMap";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String USER_PRINCIPAL_NAME = "USER_PRINCIPAL_NAME";
    public static final String MGMT_UNIQUE_ID = "MGMT_UNIQUE_ID";
    public static final String STATUS = "STATUS";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String TASK_ID = "TASK_ID";
    public static final String LICENSE_ASSIGNED = "LICENSE_ASSIGNED";

    /**
     * Positions follow declaration order, so LICENSE_ASSIGNED, the seventh name, gets 7.
     */
    public static final int UNIQUE_ID_IDX = 1;
    public static final int USER_PRINCIPAL_NAME_IDX = 2;
    public static final int MGMT_UNIQUE_ID_IDX = 3;
    public static final int STATUS_IDX = 4;
    public static final int OBJECT_ID_IDX = 5;
    public static final int TASK_ID_IDX = 6;
    public static final int LICENSE_ASSIGNED_IDX = 7;

    private MGMTAADUSEROBJECTMAP()
    {
    }
}
