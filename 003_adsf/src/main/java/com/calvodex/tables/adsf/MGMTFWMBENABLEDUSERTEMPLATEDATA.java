/*
 * Holds the MgmtFwMBEnabledUserTemplateData table name, its 30 column names and their positions 1
 * to 30 as compile-time constants. Each name is paired with an _IDX constant whose value is the
 * name's place in declaration order, so the two lists must be edited together. Java inlines such
 * constants into every class that refers to them, so a changed value reaches those classes only
 * after they are recompiled.
 */
package com.calvodex.tables.adsf;

public final class MGMTFWMBENABLEDUSERTEMPLATEDATA
{
    public static final String TABLE = "MgmtFwMBEnabledUserTemplateData";
    /**
     * UNIQUE_ID, TASK_ID and APP_INSTANCE_ID open this table at positions 1 to 3, matching
     * MGMTFWADUSERTEMPLATEDATA and MGMTFWMAILENABLEDUSERTEMPLATEDATA.
     */
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String TASK_ID = "TASK_ID";
    public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
    /**
     * MAIL_SERVER and MAIL_BOX_STORE are positions 4 and 5 here but 20 and 21 in
     * MGMTFWADUSERTEMPLATEDATA, so a shared column name does not carry a shared position.
     */
    public static final String MAIL_SERVER = "MAIL_SERVER";
    public static final String MAIL_BOX_STORE = "MAIL_BOX_STORE";
    public static final String EXCHANGE_ALIAS = "EXCHANGE_ALIAS";
    public static final String SIMPLE_DISPLAY_NAME = "SIMPLE_DISPLAY_NAME";
    public static final String HIDE_FROM_ADDRESSLIST = "HIDE_FROM_ADDRESSLIST";
    public static final String STORAGE_LIMITS_TEMPLATE = "STORAGE_LIMITS_TEMPLATE";
    public static final String KEEP_DELETED_ITEMS_FOR = "KEEP_DELETED_ITEMS_FOR";
    public static final String ARCHIVE_MAILBOX = "ARCHIVE_MAILBOX";
    public static final String AUTO_UPDATE_EMAIL = "AUTO_UPDATE_EMAIL";
    public static final String EMAIL_ADDRESSES = "EMAIL_ADDRESSES";
    public static final String MODIFY_MESSAGE_SIZE = "MODIFY_MESSAGE_SIZE";
    public static final String AD_MODIFY_RCV_MESSAGE_SIZE = "AD_MODIFY_RCV_MESSAGE_SIZE";
    public static final String MODIFY_ACCEPT_MESSAGE_RESTRICTIONS = "MODIFY_ACCEPT_MESSAGE_RESTRICTIONS";
    public static final String MODIFY_REJECT_MESSAGE_RESTRICTIONS = "MODIFY_REJECT_MESSAGE_RESTRICTIONS";
    public static final String REQUIRES_AUTHENTICATION = "REQUIRES_AUTHENTICATION";
    public static final String MODIFY_SEND_ON_BEHALF = "MODIFY_SEND_ON_BEHALF";
    public static final String MODIFY_SEND_AS = "MODIFY_SEND_AS";
    public static final String MAILBOX_FORWARD_TO = "MAILBOX_FORWARD_TO";
    public static final String RECIPIENT_LIMITS = "RECIPIENT_LIMITS";
    public static final String SHARING_POLICY = "SHARING_POLICY";
    public static final String ROLE_ASSIGNMENT_POLICY = "ROLE_ASSIGNMENT_POLICY";
    public static final String RETENTION_POLICY = "RETENTION_POLICY";
    public static final String ACTIVESYNC_POLICY = "ACTIVESYNC_POLICY";
    public static final String ADDRESS_BOOK_POLICY = "ADDRESS_BOOK_POLICY";
    public static final String UM_POLICY_SETTINGS = "UM_POLICY_SETTINGS";
    public static final String MOBILE_SERVICES = "MOBILE_SERVICES";
    public static final String PROTOCOLS = "PROTOCOLS";

    /**
     * Values rise by one with no gaps; for example STORAGE_LIMITS_TEMPLATE is the ninth name
     * declared and its _IDX is 9.
     */
    public static final int UNIQUE_ID_IDX = 1;
    public static final int TASK_ID_IDX = 2;
    public static final int APP_INSTANCE_ID_IDX = 3;
    public static final int MAIL_SERVER_IDX = 4;
    public static final int MAIL_BOX_STORE_IDX = 5;
    public static final int EXCHANGE_ALIAS_IDX = 6;
    public static final int SIMPLE_DISPLAY_NAME_IDX = 7;
    public static final int HIDE_FROM_ADDRESSLIST_IDX = 8;
    public static final int STORAGE_LIMITS_TEMPLATE_IDX = 9;
    public static final int KEEP_DELETED_ITEMS_FOR_IDX = 10;
    public static final int ARCHIVE_MAILBOX_IDX = 11;
    public static final int AUTO_UPDATE_EMAIL_IDX = 12;
    public static final int EMAIL_ADDRESSES_IDX = 13;
    public static final int MODIFY_MESSAGE_SIZE_IDX = 14;
    public static final int AD_MODIFY_RCV_MESSAGE_SIZE_IDX = 15;
    public static final int MODIFY_ACCEPT_MESSAGE_RESTRICTIONS_IDX = 16;
    public static final int MODIFY_REJECT_MESSAGE_RESTRICTIONS_IDX = 17;
    /**
     * REQUIRES_AUTHENTICATION is 18 here, against 14 in MGMTFWMAILENABLEDUSERTEMPLATEDATA.
     */
    public static final int REQUIRES_AUTHENTICATION_IDX = 18;
    public static final int MODIFY_SEND_ON_BEHALF_IDX = 19;
    public static final int MODIFY_SEND_AS_IDX = 20;
    public static final int MAILBOX_FORWARD_TO_IDX = 21;
    public static final int RECIPIENT_LIMITS_IDX = 22;
    public static final int SHARING_POLICY_IDX = 23;
    public static final int ROLE_ASSIGNMENT_POLICY_IDX = 24;
    public static final int RETENTION_POLICY_IDX = 25;
    public static final int ACTIVESYNC_POLICY_IDX = 26;
    public static final int ADDRESS_BOOK_POLICY_IDX = 27;
    public static final int UM_POLICY_SETTINGS_IDX = 28;
    public static final int MOBILE_SERVICES_IDX = 29;
    /**
     * PROTOCOLS_IDX, 30, is the highest position and equals the column count; inserting a column
     * before it would shift it to 31.
     */
    public static final int PROTOCOLS_IDX = 30;

    /**
     * A private constructor in a final class means the type exists only to hold static constants.
     */
    private MGMTFWMBENABLEDUSERTEMPLATEDATA()
    {
    }
}
