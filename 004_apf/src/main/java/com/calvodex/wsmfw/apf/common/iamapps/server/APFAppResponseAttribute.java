package com.calvodex.wsmfw.apf.common.iamapps.server;

/**
 * A user attribute value sent in a sign-in response: one value, or several (a JSONArray) when multi-valued.
 */
public class APFAppResponseAttribute {

    private final Object attribValue;
    /**
     * Nothing here checks that attribValue is a JSONArray when this flag is true.
     */
    private final boolean isMultiValued;

    public APFAppResponseAttribute(Object attribValue, boolean isMultiValued) {
        this.attribValue = attribValue;
        this.isMultiValued = isMultiValued;
    }

    public Object getAttribValue() {
        return attribValue;
    }

    public boolean isMultiValued() {
        return isMultiValued;
    }
}
