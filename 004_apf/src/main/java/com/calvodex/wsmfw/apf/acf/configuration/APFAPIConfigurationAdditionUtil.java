/*
 * Translates between the names the configuration API receives and the values stored for UI field
 * types, OAuth flows and credential processors. Lookups by name throw an ADSException with
 * INVALID_ATTRIBUTE_VALUE when the name matches nothing. The reverse lookups from stored values
 * return null instead of throwing.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

/**
 * Converts the names the configuration API uses to the values stored, and back.
 */
public class APFAPIConfigurationAdditionUtil {

    /** The stored FIELD_TYPE of a UI field type name such as "TEXT_FIELD". */
    public static Integer getFieldType(String fieldType) throws ADSException {
        // This is a linear scan in which the first match wins.
        for (APFAppHandler.APFUIFieldTypes type : APFAppHandler.APFUIFieldTypes.values()) {
            // The match ignores case, so "text_field" finds the same entry as "TEXT_FIELD". A null
            // name matches nothing, because equalsIgnoreCase returns false on null, and ends in
            // the exception below.
            if (type.getFieldType().equalsIgnoreCase(fieldType)) {
                return type.getFieldIdentifier();
            }
        }
        throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Unknown field type : " + fieldType);
    }

    public static String getFieldTypeValue(Integer fieldType) {
        APFAppHandler.APFUIFieldTypes type = APFAppHandler.APFUIFieldTypes.getAPFUIFieldType(fieldType);
        // When no type is found for the stored value, the result is null.
        return type == null ? null : type.getFieldType();
    }

    /** The stored OAUTH_FLOW of a flow name such as "CODE_GRANT". */
    public static Integer getOauthDbValue(String oauthFlow) throws ADSException {
        try {
            // The name is upper-cased before Enum.valueOf, so "code_grant" resolves like
            // "CODE_GRANT". A null name fails in toUpperCase with a NullPointerException, not with
            // the ADSException below.
            return CredentialConstants.ADSOAuthType.valueOf(oauthFlow.toUpperCase()).getOauthType();
        } catch (IllegalArgumentException e) {
            // Enum.valueOf reports an unknown constant with IllegalArgumentException, which is
            // rethrown as the API's validation error.
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Unknown oauth flow : " + oauthFlow);
        }
    }

    public static String getOauthTypeClientValue(Integer oauthFlow) {
        CredentialConstants.ADSOAuthType type = CredentialConstants.ADSOAuthType.getOAuthType(oauthFlow);
        return type == null ? null : type.name();
    }

    /** The credential processor named (the base processor when none is named). */
    public static Long getProcessorId(String authType, String processorName) throws Exception {
        // A null name and an empty name both fall back to BASE_CREDENTIAL_PROCESSOR.
        String name = processorName == null || processorName.isEmpty() ? "BASE_CREDENTIAL_PROCESSOR" : processorName;
        Object processorId = DBUtil.getColumnValue("APFCredentialProcessors", "PROCESSOR_ID", new Criteria(Column.getColumn("APFCredentialProcessors", "PROCESSOR_NAME"), name, QueryConstants.EQUAL));
        // authType only appears in the message; the lookup uses the processor name alone.
        if (processorId == null) {
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Unknown credential processor " + name + " for auth type " + authType);
        }
        return (Long) processorId;
    }
}
