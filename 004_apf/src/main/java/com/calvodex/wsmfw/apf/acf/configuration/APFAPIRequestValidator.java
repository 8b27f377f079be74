package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;

import org.json.JSONObject;

/**
 * Checks the requests of the configuration API; a bad request raises an ADSException
 * (INVALID_ATTRIBUTE_VALUE) naming the problem.
 */
public class APFAPIRequestValidator {

    private static void require(boolean condition, String message) throws ADSException {
        if (!condition) {
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, message);
        }
    }

    /** An app needs a numeric id, a name, a category and capabilities; a new one an unused id and name. */
    public static void validateAppData(JSONObject appMeta, boolean isAppAddition) throws Exception {
        // optString gives "" for a missing id, so a missing id fails this check instead of
        // throwing. The getLong below then sees digits only.
        require(appMeta.optString("id").matches("\\d+"), "The application id must be numeric");
        require(!appMeta.optString("app_name").trim().isEmpty(), "The application name is required");
        require(!appMeta.optString("category").trim().isEmpty(), "The application category is required");
        // Only the presence of an array is checked; an empty array passes.
        require(appMeta.optJSONArray("capabilities") != null, "The application capabilities are required");
        if (isAppAddition) {
            // A clash on either the id or the name rejects the app. The name is compared
            // case-insensitively.
            Criteria sameApp = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appMeta.getLong("id"), QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), appMeta.getString("app_name"), QueryConstants.EQUAL, false));
            require(DBUtil.getFirstRow("APFApplications", sameApp) == null, "An application with this id or name already exists");
        }
    }

    /** The auth type must be known; OAuth 2 also needs its flow. */
    public static void validateCredentialRequest(JSONObject authConfigs) throws Exception {
        // has is checked first, so a missing auth_type fails here instead of throwing from
        // getString.
        require(authConfigs.has("auth_type") && CredentialHandler.getAuthTypeId(authConfigs.getString("auth_type")) != null, "Given auth type is not supported");
        // Only the exact text "OAUTH2" requires oauth_flow.
        require(!"OAUTH2".equals(authConfigs.getString("auth_type")) || authConfigs.has("oauth_flow"), "The oauth flow is required for OAUTH2");
    }

    /** The ENTITY_ID of the named entity. */
    public static Long isEntityExist(String entityName) throws Exception {
        // A missing entity throws rather than returning null. The name is compared
        // case-insensitively.
        Object entityId = DBUtil.getColumnValue("APFEntity", "ENTITY_ID", new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, QueryConstants.EQUAL, false));
        require(entityId != null, "No entity found with the name " + entityName);
        return (Long) entityId;
    }
}
