/*
 * Holds the APFTemplateApplicationFieldValidationMapping table name, its two column names and
 * their positions 1 and 2 as compile-time constants, in a final class that cannot be instantiated.
 */
package com.calvodex.tables.adsf;

public final class APFTEMPLATEAPPLICATIONFIELDVALIDATIONMAPPING
{
    public static final String TABLE = "APFTemplateApplicationFieldValidationMapping";
    public static final String COMPONENT_VALIDATION_MAPPING_ID = "COMPONENT_VALIDATION_MAPPING_ID";
    public static final String APPLICATION_FIELD_ID = "APPLICATION_FIELD_ID";

    public static final int COMPONENT_VALIDATION_MAPPING_ID_IDX = 1;
    public static final int APPLICATION_FIELD_ID_IDX = 2;

    private APFTEMPLATEAPPLICATIONFIELDVALIDATIONMAPPING()
    {
    }
}
