/*
 * Holds the APFTemplateComponentAppInfo table name, its four column names and their positions as
 * constants. Each _IDX value gives the column's place in declaration order, counted from 1.
 */
package com.calvodex.tables.adsf;

public final class APFTEMPLATECOMPONENTAPPINFO
{
    public static final String TABLE = "APFTemplateComponentAppInfo";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String TEMPLATE_COMPONENT_ID = "TEMPLATE_COMPONENT_ID";
    public static final String OVERWRITE_APP_COMPONENT = "OVERWRITE_APP_COMPONENT";
    public static final String OVERWRITE_DOMAIN_COMPONENT = "OVERWRITE_DOMAIN_COMPONENT";

    public static final int UNIQUE_ID_IDX = 1;
    public static final int TEMPLATE_COMPONENT_ID_IDX = 2;
    public static final int OVERWRITE_APP_COMPONENT_IDX = 3;
    public static final int OVERWRITE_DOMAIN_COMPONENT_IDX = 4;

    /**
     * Private, so the class serves only as a holder of static constants.
     */
    private APFTEMPLATECOMPONENTAPPINFO()
    {
    }
}
