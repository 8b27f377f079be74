package com.calvodex.wsmfw.apf.integration.interfaces;

import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the values of an application UI field from the application itself (e.g. the users of a
 * selection field); APFUIFields.FIELD_HANDLING_CLASS names the implementation, which each
 * application integration hands in.
 */
public interface APFAppFieldInterface {

    /**
     * getNextPageDetails returns the same JSONArray type that getValues takes, so its result can
     * be passed into the next getValues call.
     */
    JSONArray getValues(Long appId, Long credentialId, Long fieldId, JSONObject fields, ApplicationConstants.APFEntityType entityType, JSONArray nextPageDetails) throws Exception;

    JSONArray getNextPageDetails(Long appId, Long fieldId, JSONArray fieldValues, JSONArray nextPageDetails) throws Exception;
}
