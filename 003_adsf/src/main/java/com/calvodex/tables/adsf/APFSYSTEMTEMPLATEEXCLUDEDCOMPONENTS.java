/*
 * Holds the APFSystemTemplateExcludedComponents table name and its single column name as
 * constants, plus that column's position, 1, in a final class that cannot be instantiated.
 */
package com.calvodex.tables.adsf;

public final class APFSYSTEMTEMPLATEEXCLUDEDCOMPONENTS
{
    public static final String TABLE = "APFSystemTemplateExcludedComponents";
    public static final String COMPONENT_MAPPING_ID = "COMPONENT_MAPPING_ID";

    public static final int COMPONENT_MAPPING_ID_IDX = 1;

    private APFSYSTEMTEMPLATEEXCLUDEDCOMPONENTS()
    {
    }
}
