/*
 * Holds the APFTemplateOrgAttributesExtended table name and four column names as strings. Each
 * column is paired with an _IDX position from 1 to 4 that follows declaration order, so
 * ASSOCIATED_APPS_DISPLAY_NAME, declared last, is 4.
 */
package com.calvodex.tables.adsf;

public final class APFTEMPLATEORGATTRIBUTESEXTENDED
{
    public static final String TABLE = "APFTemplateOrgAttributesExtended";
    public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
    public static final String ENTITY_NAME = "ENTITY_NAME";
    public static final String ATTRIBUTE_VALUES_DISPLAY_NAME = "ATTRIBUTE_VALUES_DISPLAY_NAME";
    public static final String ASSOCIATED_APPS_DISPLAY_NAME = "ASSOCIATED_APPS_DISPLAY_NAME";

    public static final int ATTRIBUTE_ID_IDX = 1;
    public static final int ENTITY_NAME_IDX = 2;
    public static final int ATTRIBUTE_VALUES_DISPLAY_NAME_IDX = 3;
    public static final int ASSOCIATED_APPS_DISPLAY_NAME_IDX = 4;

    private APFTEMPLATEORGATTRIBUTESEXTENDED()
    {
    }
}
