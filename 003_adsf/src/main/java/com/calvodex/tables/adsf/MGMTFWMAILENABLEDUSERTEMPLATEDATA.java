/*
 * Holds the MgmtFwMailEnabledUserTemplateData table name, its 14 column names and their positions
 * 1 to 14 as constants, in a final class with no state or methods. Each column string equals its
 * constant's identifier, and each _IDX value follows the order of the names.
 */
package com.calvodex.tables.adsf;

public final class MGMTFWMAILENABLEDUSERTEMPLATEDATA
{
    public static final String TABLE = "MgmtFwMailEnabledUserTemplateData";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String TASK_ID = "TASK_ID";
    public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
    /**
     * EXCHANGE_ALIAS sits at position 4 here but at 6 in MGMTFWMBENABLEDUSERTEMPLATEDATA, so
     * positions must come from the class matching the table being read.
     */
    public static final String EXCHANGE_ALIAS = "EXCHANGE_ALIAS";
    public static final String EXTERNAL_EMAIL_ADDRESS = "EXTERNAL_EMAIL_ADDRESS";
    public static final String ASSOCIATED_ADMINISTRATIVE_GROUP = "ASSOCIATED_ADMINISTRATIVE_GROUP";
    public static final String SIMPLE_DIPLAY_NAME = "SIMPLE_DIPLAY_NAME";
    public static final String HIDE_FROM_ADDRESSLIST = "HIDE_FROM_ADDRESSLIST";
    public static final String EMAIL_ADDRESSES = "EMAIL_ADDRESSES";
    public static final String AUTO_UPDATE_EMAIL = "AUTO_UPDATE_EMAIL";
    public static final String MODIFY_RECEIVING_MESSAGE_SIZE = "MODIFY_RECEIVING_MESSAGE_SIZE";
    public static final String ME_MODIFY_ACCEPT_MESSAGE_RESTRICTIONS = "ME_MODIFY_ACCEPT_MESSAGE_RESTRICTIONS";
    public static final String ME_MODIFY_REJECT_MESSAGE_RESTRICTIONS = "ME_MODIFY_REJECT_MESSAGE_RESTRICTIONS";
    public static final String REQUIRES_AUTHENTICATION = "REQUIRES_AUTHENTICATION";

    public static final int UNIQUE_ID_IDX = 1;
    public static final int TASK_ID_IDX = 2;
    public static final int APP_INSTANCE_ID_IDX = 3;
    public static final int EXCHANGE_ALIAS_IDX = 4;
    public static final int EXTERNAL_EMAIL_ADDRESS_IDX = 5;
    public static final int ASSOCIATED_ADMINISTRATIVE_GROUP_IDX = 6;
    public static final int SIMPLE_DIPLAY_NAME_IDX = 7;
    public static final int HIDE_FROM_ADDRESSLIST_IDX = 8;
    public static final int EMAIL_ADDRESSES_IDX = 9;
    public static final int AUTO_UPDATE_EMAIL_IDX = 10;
    public static final int MODIFY_RECEIVING_MESSAGE_SIZE_IDX = 11;
    public static final int ME_MODIFY_ACCEPT_MESSAGE_RESTRICTIONS_IDX = 12;
    public static final int ME_MODIFY_REJECT_MESSAGE_RESTRICTIONS_IDX = 13;
    /**
     * Fourteen columns end here; appending one would give it 15 without renumbering the rest,
     * while inserting one earlier would shift every later value by one.
     */
    public static final int REQUIRES_AUTHENTICATION_IDX = 14;

    private MGMTFWMAILENABLEDUSERTEMPLATEDATA()
    {
    }
}
