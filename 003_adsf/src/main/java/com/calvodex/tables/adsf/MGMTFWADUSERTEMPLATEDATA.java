/*
 * Names the MgmtFwADUserTemplateData table and its 66 columns as string constants, and gives each
 * column a position constant from 1 to 66. The class has no state and no methods; each name is
 * paired with an _IDX constant whose number follows declaration order, so the two lists must be
 * edited together. All members are compile-time constants, so Java copies their values into any
 * class that uses them, and a change here reaches those classes only once they are recompiled.
 */
package com.calvodex.tables.adsf;

/**
 * Final and holding only static final members, so the class carries no row data and no mutable
 * state.
 */
public final class MGMTFWADUSERTEMPLATEDATA
{
    /**
     * TABLE uses the mixed-case table name, whereas every column constant holds an upper-case
     * string identical to its own identifier.
     */
    public static final String TABLE = "MgmtFwADUserTemplateData";
    /**
     * UNIQUE_ID, TASK_ID and APP_INSTANCE_ID take positions 1 to 3 here, as in
     * MGMTFWMAILENABLEDUSERTEMPLATEDATA and MGMTFWMBENABLEDUSERTEMPLATEDATA, while MGMTFWINPUTDATA
     * places APP_INSTANCE_ID at 4, so a column name alone does not fix its position.
     */
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String TASK_ID = "TASK_ID";
    public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String INITIAL = "INITIAL";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String LOGON_NAME = "LOGON_NAME";
    public static final String SAM_ACCOUNT_NAME = "SAM_ACCOUNT_NAME";
    public static final String FULL_NAME = "FULL_NAME";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String EMPLOYEE_ID = "EMPLOYEE_ID";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String OFFICE = "OFFICE";
    public static final String TELEPHONE_NUMBER = "TELEPHONE_NUMBER";
    public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    public static final String WEB_PAGE = "WEB_PAGE";
    public static final String OU_NAME = "OU_NAME";
    public static final String PREVENT_DELETION = "PREVENT_DELETION";
    /**
     * MAIL_SERVER and MAIL_BOX_STORE also appear in MGMTFWMBENABLEDUSERTEMPLATEDATA, at positions
     * 4 and 5 there against 20 and 21 here, so positions must come from the class of the table
     * being read.
     */
    public static final String MAIL_SERVER = "MAIL_SERVER";
    public static final String MAIL_BOX_STORE = "MAIL_BOX_STORE";
    public static final String MAIL_ALIAS = "MAIL_ALIAS";
    public static final String SIMPLE_DISPLAY_NAME = "SIMPLE_DISPLAY_NAME";
    public static final String HIDDEN_TO_ADDRESSLISTS = "HIDDEN_TO_ADDRESSLISTS";
    public static final String WARN_AT = "WARN_AT";
    public static final String IN_MESSAGE_SIZE = "IN_MESSAGE_SIZE";
    public static final String OUT_MESSAGE_SIZE = "OUT_MESSAGE_SIZE";
    public static final String FORWARD_TO = "FORWARD_TO";
    public static final String DELIVER_AND_REDIRECT = "DELIVER_AND_REDIRECT";
    public static final String REQUIRE_AUTH = "REQUIRE_AUTH";
    public static final String PROHIBIT_SEND_MESSAGES_AT = "PROHIBIT_SEND_MESSAGES_AT";
    public static final String PROHIBIT_SEND_REC_MESSAGES_AT = "PROHIBIT_SEND_REC_MESSAGES_AT";
    public static final String RECIPIENT_LIMITS = "RECIPIENT_LIMITS";
    public static final String KEEP_DELETED_ITEMS = "KEEP_DELETED_ITEMS";
    public static final String PERMANENT_DELETION = "PERMANENT_DELETION";
    public static final String OMA = "OMA";
    public static final String HTTP_PROTOCOL = "HTTP_PROTOCOL";
    public static final String IMAP4_PROTOCOL = "IMAP4_PROTOCOL";
    public static final String POP3_PROTOCOL = "POP3_PROTOCOL";
    public static final String MAPI_PROTOCOL = "MAPI_PROTOCOL";
    public static final String USE_DEFAULT_STORAGE = "USE_DEFAULT_STORAGE";
    public static final String TARGET_ADDRESS = "TARGET_ADDRESS";
    public static final String UPDATE_ON_POLICIES = "UPDATE_ON_POLICIES";
    public static final String MOBILE_SERVICE_FLAG = "MOBILE_SERVICE_FLAG";
    public static final String ACTIVE_SYNC = "ACTIVE_SYNC";
    public static final String ARCHIVE_DATABASE = "ARCHIVE_DATABASE";
    public static final String ARCHIVE_DOMAIN = "ARCHIVE_DOMAIN";
    public static final String EXCH_SHARING_POLICY = "EXCH_SHARING_POLICY";
    public static final String EXCH_ROLE_ASSIGNMENT_POLICY = "EXCH_ROLE_ASSIGNMENT_POLICY";
    public static final String EXCH_RETENTION_POLICY = "EXCH_RETENTION_POLICY";
    public static final String EXCH_UM_POLICY = "EXCH_UM_POLICY";
    public static final String EXCH_ACTIVESYNC_POLICY = "EXCH_ACTIVESYNC_POLICY";
    public static final String EXCH_ADDRESSBOOK_POLICY = "EXCH_ADDRESSBOOK_POLICY";
    public static final String EXCH_MANAGEDFOLDERMB_POLICY = "EXCH_MANAGEDFOLDERMB_POLICY";
    public static final String OFFLINE_ADDRESS_LIST = "OFFLINE_ADDRESS_LIST";
    public static final String EXCHANGE_SERVER_VERSION = "EXCHANGE_SERVER_VERSION";
    public static final String TYPE_OF_MAILBOX = "TYPE_OF_MAILBOX";
    public static final String MS_EXCH_ADMIN_GROUP = "MS_EXCH_ADMIN_GROUP";
    /**
     * ACCEPT_MESSAGES_FROM and REJECT_MESSAGES_FROM are each declared just before their _GROUP
     * companion, and their positions keep that order, 59 to 62.
     */
    public static final String ACCEPT_MESSAGES_FROM = "ACCEPT_MESSAGES_FROM";
    public static final String ACCEPT_MESSAGES_FROM_GROUP = "ACCEPT_MESSAGES_FROM_GROUP";
    public static final String REJECT_MESSAGES_FROM = "REJECT_MESSAGES_FROM";
    public static final String REJECT_MESSAGES_FROM_GROUP = "REJECT_MESSAGES_FROM_GROUP";
    public static final String EMAIL_PROXY_ADDRESSES = "EMAIL_PROXY_ADDRESSES";
    public static final String SEND_ON_BEHALF = "SEND_ON_BEHALF";
    public static final String ARCHIVE_REMOTE_MAILBOX = "ARCHIVE_REMOTE_MAILBOX";
    public static final String EXTENSION = "EXTENSION";

    /**
     * Position values run from 1 to 66 with no gaps, in the same order as the names above, so the
     * n-th declared name pairs with n; for example OBJECT_GUID is the fourth name and
     * OBJECT_GUID_IDX is 4.
     */
    public static final int UNIQUE_ID_IDX = 1;
    public static final int TASK_ID_IDX = 2;
    public static final int APP_INSTANCE_ID_IDX = 3;
    public static final int OBJECT_GUID_IDX = 4;
    public static final int FIRST_NAME_IDX = 5;
    public static final int INITIAL_IDX = 6;
    public static final int LAST_NAME_IDX = 7;
    public static final int LOGON_NAME_IDX = 8;
    public static final int SAM_ACCOUNT_NAME_IDX = 9;
    public static final int FULL_NAME_IDX = 10;
    public static final int DISPLAY_NAME_IDX = 11;
    public static final int EMPLOYEE_ID_IDX = 12;
    public static final int DESCRIPTION_IDX = 13;
    public static final int OFFICE_IDX = 14;
    public static final int TELEPHONE_NUMBER_IDX = 15;
    public static final int EMAIL_ADDRESS_IDX = 16;
    public static final int WEB_PAGE_IDX = 17;
    public static final int OU_NAME_IDX = 18;
    /**
     * Adding a column inside the list renumbers everything after it: a new column placed right
     * after OU_NAME would take 19, moving PREVENT_DELETION_IDX to 20 and EXTENSION_IDX to 67.
     */
    public static final int PREVENT_DELETION_IDX = 19;
    public static final int MAIL_SERVER_IDX = 20;
    public static final int MAIL_BOX_STORE_IDX = 21;
    public static final int MAIL_ALIAS_IDX = 22;
    public static final int SIMPLE_DISPLAY_NAME_IDX = 23;
    public static final int HIDDEN_TO_ADDRESSLISTS_IDX = 24;
    public static final int WARN_AT_IDX = 25;
    public static final int IN_MESSAGE_SIZE_IDX = 26;
    public static final int OUT_MESSAGE_SIZE_IDX = 27;
    public static final int FORWARD_TO_IDX = 28;
    public static final int DELIVER_AND_REDIRECT_IDX = 29;
    public static final int REQUIRE_AUTH_IDX = 30;
    public static final int PROHIBIT_SEND_MESSAGES_AT_IDX = 31;
    public static final int PROHIBIT_SEND_REC_MESSAGES_AT_IDX = 32;
    public static final int RECIPIENT_LIMITS_IDX = 33;
    public static final int KEEP_DELETED_ITEMS_IDX = 34;
    public static final int PERMANENT_DELETION_IDX = 35;
    /**
     * OMA_IDX, 36, matches OMA being the 36th name declared, between PERMANENT_DELETION at 35 and
     * HTTP_PROTOCOL at 37.
     */
    public static final int OMA_IDX = 36;
    public static final int HTTP_PROTOCOL_IDX = 37;
    public static final int IMAP4_PROTOCOL_IDX = 38;
    public static final int POP3_PROTOCOL_IDX = 39;
    public static final int MAPI_PROTOCOL_IDX = 40;
    public static final int USE_DEFAULT_STORAGE_IDX = 41;
    public static final int TARGET_ADDRESS_IDX = 42;
    public static final int UPDATE_ON_POLICIES_IDX = 43;
    public static final int MOBILE_SERVICE_FLAG_IDX = 44;
    public static final int ACTIVE_SYNC_IDX = 45;
    public static final int ARCHIVE_DATABASE_IDX = 46;
    public static final int ARCHIVE_DOMAIN_IDX = 47;
    public static final int EXCH_SHARING_POLICY_IDX = 48;
    public static final int EXCH_ROLE_ASSIGNMENT_POLICY_IDX = 49;
    public static final int EXCH_RETENTION_POLICY_IDX = 50;
    public static final int EXCH_UM_POLICY_IDX = 51;
    public static final int EXCH_ACTIVESYNC_POLICY_IDX = 52;
    public static final int EXCH_ADDRESSBOOK_POLICY_IDX = 53;
    public static final int EXCH_MANAGEDFOLDERMB_POLICY_IDX = 54;
    public static final int OFFLINE_ADDRESS_LIST_IDX = 55;
    /**
     * EXCHANGE_SERVER_VERSION_IDX is 56 because fifty-five column names precede
     * EXCHANGE_SERVER_VERSION in the declarations.
     */
    public static final int EXCHANGE_SERVER_VERSION_IDX = 56;
    public static final int TYPE_OF_MAILBOX_IDX = 57;
    public static final int MS_EXCH_ADMIN_GROUP_IDX = 58;
    public static final int ACCEPT_MESSAGES_FROM_IDX = 59;
    public static final int ACCEPT_MESSAGES_FROM_GROUP_IDX = 60;
    public static final int REJECT_MESSAGES_FROM_IDX = 61;
    public static final int REJECT_MESSAGES_FROM_GROUP_IDX = 62;
    public static final int EMAIL_PROXY_ADDRESSES_IDX = 63;
    public static final int SEND_ON_BEHALF_IDX = 64;
    public static final int ARCHIVE_REMOTE_MAILBOX_IDX = 65;
    /**
     * EXTENSION_IDX, 66, is the highest position and equals the number of column constants, so a
     * column appended at the end would take 67 without touching the others.
     */
    public static final int EXTENSION_IDX = 66;

    /**
     * A private constructor in a final class leaves the type usable only through its static
     * constants, with no instances or subclasses.
     */
    private MGMTFWADUSERTEMPLATEDATA()
    {
    }
}
