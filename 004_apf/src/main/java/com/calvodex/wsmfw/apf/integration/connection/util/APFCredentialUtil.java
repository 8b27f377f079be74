/*
 * Static helpers over the persistence layer that tie applications, app configurations and stored
 * auth credentials together. Most methods build a select query that joins the APF app,
 * credential-type, processor and extended-props tables with the ADS credential tables, then return
 * a DataObject, a Row or one column value. Credential processors are created by reflection: the
 * class name in PROCESSOR_IMPL is resolved through WhitelistedReflectionHandler and built with the
 * matching app credential-type row. Credentials come from CredentialHandler, with the consumer
 * name taken from IS_CUSTOM, and per-credential CONNECTION_PROPS are kept as JSON text and parsed
 * on read. The class holds no mutable state, only a logger and a constant key list.
 */
package com.calvodex.wsmfw.apf.integration.connection.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class APFCredentialUtil {

    private static final Logger LOGGER = Logger.getLogger(APFCredentialUtil.class.getName());

    /**
     * Keys that normalizeAuthDetails strips from an auth-details object. Matching is exact and
     * case-sensitive, so "id" removes only a lowercase "id" key and not "ID".
     */
    private static final String[] UNUSED_KEYS = {"IS_VISIBLE", "APP_CONFIG_NAME", "id", "type", "REDIRECT_URI", "IS_RENEWABLE", "IS_MODIFIABLE", "IS_PERSIST", "CLIENT_ID", "CLIENT_SECRET", "consumerName", "IS_CREDENTIAL_ROTATABLE"};

    /**
     * Narrows the shared join query to one app credential-type mapping id.
     */
    public static DataObject getAuthCredentialsDO(Long appCredentialTypeId) throws Exception {
        Criteria authCriteria = new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appCredentialTypeId, QueryConstants.EQUAL);
        return getAuthCredentialsDO(authCriteria);
    }

    /**
     * The inner join to ADSAuthCredentialTypes keeps only mappings whose auth type exists. The
     * left join to the TFA verification table still returns mappings that have no TFA settings,
     * with no row in that table. Only the columns added below are selected, so callers can read
     * only these columns from the result.
     */
    public static DataObject getAuthCredentialsDO(Criteria credentialCriteria) throws Exception {
        SelectQuery authQuery = DBUtil.getJoinQuery("APFAppVsAuthCredentialType", "ADSAuthCredentialTypes", "AUTH_TYPE_ID", "AUTH_TYPE_ID", Join.INNER_JOIN, credentialCriteria);
        authQuery.addJoin(new Join("APFAppVsAuthCredentialType", "APFAppCredentialTypeVsTFAVerification", new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, Join.LEFT_JOIN));
        authQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"));
        authQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"));
        authQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "CONFIG_TABLE_NAME"));
        authQuery.addSelectColumn(Column.getColumn("APFAppCredentialTypeVsTFAVerification", "APP_CREDENTIAL_TYPE_VS_TFA"));
        authQuery.addSelectColumn(Column.getColumn("APFAppCredentialTypeVsTFAVerification", "APP_AUTH_CREDENTIAL_TYPE_ID"));
        authQuery.addSelectColumn(Column.getColumn("APFAppCredentialTypeVsTFAVerification", "TFA_CLIENT_IDENTIFIER_EXPRESSION"));
        authQuery.addSelectColumn(Column.getColumn("APFAppCredentialTypeVsTFAVerification", "TFA_AUTH_ID"));
        authQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"));
        authQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"));
        authQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "API_ENDPOINT_ID"));
        authQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "PROCESSOR_ID"));
        authQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "AUTH_TYPE_ID"));
        return CommonUtil.getPersistence().get(authQuery);
    }

    /**
     * Returns the auth type row (type id, name, config table) for the mapping, not the mapping row
     * itself.
     */
    public static Row getAuthCredentialsRow(Long apfAppCredentialTypeId) throws Exception {
        DataObject authDO = getAuthCredentialsDO(apfAppCredentialTypeId);
        return authDO.getFirstRow("ADSAuthCredentialTypes");
    }

    /**
     * An app can match several mapping rows; getFirstRow takes whichever comes first, and no
     * ordering is added to the query.
     */
    public static Long getAppAuthCredentialId(Long appId) throws Exception {
        Criteria authCriteria = new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId, QueryConstants.EQUAL);
        DataObject authDO = getAuthCredentialsDO(authCriteria);
        return (Long) authDO.getFirstRow("APFAppVsAuthCredentialType").get("APP_AUTH_CREDENTIAL_TYPE_ID");
    }

    /**
     * Reads only the mapping table with no joins, so the row carries that table's own columns.
     */
    public static Row getAppAuthCredentialsRow(Long appAuthCredentialId) throws Exception {
        Criteria authCredentialRowCriteria = new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appAuthCredentialId, QueryConstants.EQUAL);
        DataObject authCredentialDO = CommonUtil.getPersistence().get("APFAppVsAuthCredentialType", authCredentialRowCriteria);
        return authCredentialDO.getRow("APFAppVsAuthCredentialType");
    }

    public static Row getAppAuthCredentialsRowForApp(Long appId) throws Exception {
        Criteria authCredentialRowCriteria = new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId, QueryConstants.EQUAL);
        DataObject authCredentialDO = CommonUtil.getPersistence().get("APFAppVsAuthCredentialType", authCredentialRowCriteria);
        return authCredentialDO.getRow("APFAppVsAuthCredentialType");
    }

    /**
     * Goes from a credential id through the app-vs-ADS credential mapping to the app
     * credential-type row, selecting its app, processor and endpoint ids.
     */
    public static Row getAppAuthCredentialsRowFromCredentialId(Long credentialId) throws Exception {
        Criteria authCredentialRowCriteria = new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL);
        SelectQuery authCredentialRowQuery = DBUtil.getJoinQuery("APFApplicationVsADSAuthCredentialMapping", "APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID", "APP_AUTH_CREDENTIAL_TYPE_ID", Join.INNER_JOIN, authCredentialRowCriteria);
        authCredentialRowQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"));
        authCredentialRowQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"));
        authCredentialRowQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "PROCESSOR_ID"));
        authCredentialRowQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "API_ENDPOINT_ID"));
        DataObject authCredentialDO = CommonUtil.getPersistence().get(authCredentialRowQuery);
        return authCredentialDO.getRow("APFAppVsAuthCredentialType");
    }

    /**
     * Loads a credential's id and name together with its auth type name and config table through
     * an inner join, so the credential's type row must exist.
     */
    public static DataObject getAuthCredentialsDOForCredential(Long authCredentialId) throws Exception {
        Criteria credentialCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL);
        SelectQuery credentialQuery = DBUtil.getJoinQuery("ADSAuthCredentials", "ADSAuthCredentialTypes", "AUTH_TYPE_ID", "AUTH_TYPE_ID", Join.INNER_JOIN, credentialCriteria);
        credentialQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
        credentialQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"));
        credentialQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"));
        credentialQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"));
        credentialQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "CONFIG_TABLE_NAME"));
        return CommonUtil.getPersistence().get(credentialQuery);
    }

    /**
     * The parameter is a primitive long, so a caller that passes a null Long fails with a
     * NullPointerException during unboxing before any query runs.
     */
    public static Row getExtendedCredentialRow(long credentialId) {
        return DBUtil.getFirstRow("APFAuthCredExtendedProps", new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
    }

    /**
     * With no credential id it falls back to the app's default processor. Otherwise the processor
     * comes from the credential's extended props, and the two left joins still find a processor
     * when the credential is not mapped to any app. In that case no app credential-type row exists
     * and the processor is built with a null row.
     */
    public static APFBaseCredentialProcessor getCredentialProcessor(Long authCredentialId, Long appId) throws Exception {
        if (authCredentialId == null) {
            return getCredentialProcessorFromAppId(appId);
        }

        SelectQuery credentialProcessorQuery = DBUtil.getJoinQuery("APFAuthCredExtendedProps", "APFCredentialProcessors", "PROCESSOR_ID", "PROCESSOR_ID", Join.INNER_JOIN, new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL));
        credentialProcessorQuery.addJoin(new Join("APFAuthCredExtendedProps", "APFApplicationVsADSAuthCredentialMapping", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
        credentialProcessorQuery.addJoin(new Join("APFApplicationVsADSAuthCredentialMapping", "APFAppVsAuthCredentialType", new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, Join.LEFT_JOIN));
        credentialProcessorQuery.addSelectColumn(Column.getColumn("APFCredentialProcessors", "PROCESSOR_ID"));
        credentialProcessorQuery.addSelectColumn(Column.getColumn("APFCredentialProcessors", "PROCESSOR_IMPL"));
        credentialProcessorQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"));
        credentialProcessorQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"));

        DataObject credentialDO = CommonUtil.getPersistence().get(credentialProcessorQuery);
        Row credentialProcessorRow = credentialDO.getRow("APFCredentialProcessors");
        Row authCredentialTypeRow = null;
        // The left joins can leave APFAppVsAuthCredentialType absent from the result, so the row
        // stays null here instead of being read from a missing table.
        if (credentialDO.containsTable("APFAppVsAuthCredentialType")) {
            authCredentialTypeRow = credentialDO.getRow("APFAppVsAuthCredentialType");
        }
        // The class named in PROCESSOR_IMPL is resolved with the base processor class name as a
        // parameter. It must declare a public constructor that takes a single Row, otherwise
        // getConstructor throws NoSuchMethodException.
        return (APFBaseCredentialProcessor) new WhitelistedReflectionHandler().forName((String) credentialProcessorRow.get("PROCESSOR_IMPL"), APFBaseCredentialProcessor.class.getName(), (String) null).getConstructor(Row.class).newInstance(authCredentialTypeRow);
    }

    /**
     * App-level lookup used when no specific credential is given; the result depends on which
     * mapping row for the app is returned.
     */
    public static APFBaseCredentialProcessor getCredentialProcessorFromAppId(Long appId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId, QueryConstants.EQUAL);
        return getAppDefaultCredentialProcessor(criteria);
    }

    public static APFBaseCredentialProcessor getAppDefaultCredentialProcessor(Long appAuthCredentialTypeId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appAuthCredentialTypeId, QueryConstants.EQUAL);
        return getAppDefaultCredentialProcessor(criteria);
    }

    /**
     * Both tables are joined with an inner join, so a mapping with no processor row returns
     * nothing. The processor row is then read without a null check, so the criteria must match an
     * existing mapping and processor.
     */
    private static APFBaseCredentialProcessor getAppDefaultCredentialProcessor(Criteria processorCriteria) throws Exception {
        SelectQuery appCredentialProcessorQuery = DBUtil.getJoinQuery("APFAppVsAuthCredentialType", "APFCredentialProcessors", "PROCESSOR_ID", "PROCESSOR_ID", Join.INNER_JOIN, processorCriteria);
        appCredentialProcessorQuery.addSelectColumn(Column.getColumn("APFCredentialProcessors", "PROCESSOR_ID"));
        appCredentialProcessorQuery.addSelectColumn(Column.getColumn("APFCredentialProcessors", "PROCESSOR_IMPL"));
        appCredentialProcessorQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"));
        appCredentialProcessorQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"));

        DataObject appCredentialProcessorDO = CommonUtil.getPersistence().get(appCredentialProcessorQuery);
        Row defautCredentialProcessorRow = appCredentialProcessorDO.getRow("APFCredentialProcessors");
        Row authCredentialTypeRow = appCredentialProcessorDO.getRow("APFAppVsAuthCredentialType");
        return (APFBaseCredentialProcessor) new WhitelistedReflectionHandler().forName((String) defautCredentialProcessorRow.get("PROCESSOR_IMPL"), APFBaseCredentialProcessor.class.getName(), (String) null).getConstructor(Row.class).newInstance(authCredentialTypeRow);
    }


    /**
     * Returns the single AUTH_CREDENTIAL_ID column of the credential with this exact name.
     */
    public static Long getAuthCredentialId(String authCredentialName) {
        return (Long) DBUtil.getColumnValue("ADSAuthCredentials", "AUTH_CREDENTIAL_ID", new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), authCredentialName, QueryConstants.EQUAL));
    }

    /**
     * Builds the "username:password" form and Base64-encodes it; for example "a" and "b" give
     * "a:b", encoded as "YTpi". getBytes() uses the platform default charset, and a null argument
     * becomes the text "null" through string concatenation.
     */
    public static String getBase64EncodedToken(String username, String password) {
        String authToken = username + ":" + password;
        return Base64.getEncoder().encodeToString(authToken.getBytes());
    }

    /**
     * Changes the given object in place: first the fixed UNUSED_KEYS, then every key name that
     * BaseCredentialHandler reports as encrypted. Absent keys are simply skipped by remove.
     */
    public static void normalizeAuthDetails(JSONObject authDetails) {
        for (String unusedKey : UNUSED_KEYS) {
            authDetails.remove(unusedKey);
        }
        for (String secureKey : BaseCredentialHandler.getEncryptedKeyNames()) {
            authDetails.remove(secureKey);
        }
    }

    /**
     * Defaults to no endpoint filter and renewal on; this calls the three-argument overload, which
     * supplies an empty additionalProps object.
     */
    public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId) throws Exception {
        return getAuthCredentialForAppConfig(appConfigId, null, Boolean.TRUE);
    }

    public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId, Long apiEndpointId) throws Exception {
        return getAuthCredentialForAppConfig(appConfigId, apiEndpointId, new JSONObject(), Boolean.TRUE);
    }

    public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId, Long apiEndpointId, Boolean isRenew) throws Exception {
        return getAuthCredentialForAppConfig(appConfigId, apiEndpointId, new JSONObject(), isRenew);
    }

    /**
     * Finds the credential mapped to an app configuration. The inner join with
     * APFAuthCredExtendedProps means a credential without extended props is not found, and null is
     * returned. isRenew and IS_CUSTOM are unboxed, so null for either throws a
     * NullPointerException.
     */
    public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId, Long apiEndpointId, JSONObject additionalProps, Boolean isRenew) throws Exception {
        Criteria appConfigVsCredentialCriteria = new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        // The endpoint criterion is added only when an id is given; it refers to a column of the
        // joined extended-props table, so it filters after the join.
        appConfigVsCredentialCriteria = apiEndpointId == null ? appConfigVsCredentialCriteria : appConfigVsCredentialCriteria.and(new Criteria(Column.getColumn("APFAuthCredExtendedProps", "API_ENDPOINT_ID"), apiEndpointId, QueryConstants.EQUAL));
        SelectQuery appConfigVsCredentialQuery = DBUtil.getJoinQuery("APFAppConfigVsAuthCredentials", "APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID", "AUTH_CREDENTIAL_ID", Join.INNER_JOIN, appConfigVsCredentialCriteria);
        appConfigVsCredentialQuery.addSelectColumn(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"));
        appConfigVsCredentialQuery.addSelectColumn(Column.getColumn("APFAuthCredExtendedProps", "IS_CUSTOM"));
        appConfigVsCredentialQuery.addSelectColumn(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_AUTH_CREDENTIALS_ID"));
        appConfigVsCredentialQuery.addSelectColumn(Column.getColumn("APFAppConfigVsAuthCredentials", "AUTH_CREDENTIAL_ID"));
        DataObject appConfigVsCredentialDO = CommonUtil.getPersistence().get(appConfigVsCredentialQuery);
        Row appConfigVsCredentialRow = appConfigVsCredentialDO.getRow("APFAppConfigVsAuthCredentials");
        Row appExtendedPropsRow = appConfigVsCredentialDO.getRow("APFAuthCredExtendedProps");

        if (appConfigVsCredentialRow != null) {
            if (isRenew) {
                // Example: IS_CUSTOM true gives consumer "CUSTOM_APPLICATION", false gives
                // "APPLICATION". Only the renew path passes a consumer name and additionalProps to
                // CredentialHandler.
                String consumerName = (Boolean) appExtendedPropsRow.get("IS_CUSTOM") ? "CUSTOM_APPLICATION" : "APPLICATION";
                return CredentialHandler.getCredential((Long) appConfigVsCredentialRow.get("AUTH_CREDENTIAL_ID"), consumerName, additionalProps);
            } else {
                // Without renewal the credential is fetched by id alone, and additionalProps is
                // ignored.
                return CredentialHandler.getCredential((Long) appConfigVsCredentialRow.get("AUTH_CREDENTIAL_ID"));
            }
        }
        return null;
    }

    /**
     * The credential must have an extended-props row; its IS_CUSTOM flag picks the consumer name,
     * as in the app-config lookup.
     */
    public static BaseCredential getAuthCredential(Long credentialId) throws Exception {
        Row appAuthCredentialRow = getExtendedCredentialRow(credentialId);
        String consumerName = (Boolean) appAuthCredentialRow.get("IS_CUSTOM") ? "CUSTOM_APPLICATION" : "APPLICATION";
        return CredentialHandler.getCredential(credentialId, consumerName);
    }

    /**
     * Resolves the link name to a credential id through CredentialHandler, then follows the
     * id-based path.
     */
    public static BaseCredential getAuthCredential(String linkName) throws Exception {
        Long credentialId = CredentialHandler.getCredentialId(linkName);
        return getAuthCredential(credentialId);
    }

    /**
     * Links a credential to an app configuration and may record its API endpoint. apiEndpointId
     * must not be null, because the comparison with -1 unboxes it. The value -1 means "take the
     * endpoint from the credential's app mapping", and that lookup may still yield null.
     */
    public static void mapCredentialToAppConfig(Long appConfigId, Long credentialId, Long apiEndpointId, boolean isUpdateConfig) throws Exception {
        JSONObject mappingObject = new JSONObject();
        mappingObject.put("AUTH_CREDENTIAL_ID", credentialId);
        if (apiEndpointId == -1) {
            apiEndpointId = getEndpointIdForCredential(credentialId);
        }
        // The endpoint is written to the extended props only when one is known, so an existing
        // value is left alone when none can be derived.
        if (apiEndpointId != null) {
            DBUtil.updateColumn("APFAuthCredExtendedProps", new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL), "API_ENDPOINT_ID", apiEndpointId);
        }

        Row apfConnectionRow = DBUtil.getRowFromTable("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID", appConfigId);
        // Updates the existing row only when isUpdateConfig is true and a row exists for this
        // configuration. With isUpdateConfig false, a new mapping row is added even if one already
        // exists.
        if (isUpdateConfig && apfConnectionRow != null) {
            Criteria updateCriteria = new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            DBUtil.updateRow("APFAppConfigVsAuthCredentials", updateCriteria, mappingObject);
        } else {
            // APP_CONFIG_ID is set only on insert, because on update the criteria already fix it
            // and only AUTH_CREDENTIAL_ID changes.
            mappingObject.put("APP_CONFIG_ID", appConfigId);
            DBUtil.addRow("APFAppConfigVsAuthCredentials", mappingObject);
        }
    }

    /**
     * Reads the endpoint id from the app credential-type row reached through the credential's app
     * mapping. Returns null both when the credential is unmapped and when any exception occurs
     * (logged as SEVERE), so callers cannot tell these cases apart.
     */
    public static Long getEndpointIdForCredential(Long credentialId) {
        try {
            Criteria authCredentialRowCriteria = new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL);
            SelectQuery authCredentialRowQuery = DBUtil.getJoinQuery("APFApplicationVsADSAuthCredentialMapping", "APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID", "APP_AUTH_CREDENTIAL_TYPE_ID", Join.INNER_JOIN, authCredentialRowCriteria);
            authCredentialRowQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"));
            authCredentialRowQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "API_ENDPOINT_ID"));
            DataObject authCredentialDO = CommonUtil.getPersistence().get(authCredentialRowQuery);
            if (authCredentialDO.isEmpty()) {
                return null;
            }
            return (Long) authCredentialDO.getRow("APFAppVsAuthCredentialType").get("API_ENDPOINT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while getting endpoint for the credential :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Unlike getAuthCredentialId, this reads the whole first matching row, and the row is used
     * without a null check, so an unknown name throws a NullPointerException.
     */
    public static Long getCredentialIdUsingName(String credentialName) {
        Criteria authCriteria = new Criteria(Column. getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), credentialName, QueryConstants.EQUAL);
        Row row = DBUtil.getFirstRow("ADSAuthCredentials", authCriteria);
        return (Long) row.get("AUTH_CREDENTIAL_ID");
    }
    
    /**
     * Collects URL keys from up to two sources. With a credential id, its processor preprocesses
     * the stored connection props; with an app config id, the integration implementation supplies
     * its keys. When both are present the two objects are merged, and when neither id is given an
     * empty object is returned, so the result is never null.
     */
    public static JSONObject getURLKeys(Long credentialId,Long appConfigId) throws Exception {
    	JSONObject urlKeys=null;
    	if(credentialId!=null) {
    		// appId is passed as null, which is harmless here because credentialId is non-null and
    		// the app fallback is not taken.
    		urlKeys=getCredentialProcessor(credentialId, null).preProcess(getConnectionProps(credentialId));
    	}
    	if(appConfigId!=null) {
    		// The integration implementation is looked up from ObjectFactory under the
    		// "APF_APPLICATIONS" key and cast to APFIntegrationInterface; the same lookup is used
    		// by the URI helpers below.
    		APFIntegrationInterface integrationImpl=(APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
    		urlKeys=urlKeys==null?integrationImpl.getAMURLKeys(appConfigId):JSONUtil.mergeJSON(integrationImpl.getAMURLKeys(appConfigId),urlKeys, false);
    	}
		return urlKeys==null?new JSONObject():urlKeys;
    }


    /**
     * Passes the request to the integration implementation, which builds the OAuth callback URI.
     */
    public static String getRedirectUri(HttpServletRequest httpServletRequest) throws Exception {
        APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        return integrationImpl.getCredentialOauthCallbackURI(httpServletRequest);
    }

    public static String getProductAccessUrl() throws Exception {
        APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        // Passes Boolean.TRUE to the integration implementation's access-URL builder.
        return integrationImpl.getProductAccessURL(Boolean.TRUE);
    }

    /**
     * Returns the credential's app mapping row, or null when the credential is not linked to any
     * app.
     */
    public static Row getAppVsConnectionMappingRow(Long authCredentialId) throws DataAccessException {
        DataObject appCredentialDO = DBUtil.getDataObject("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID", authCredentialId);
        if (!appCredentialDO.isEmpty()) {
            return appCredentialDO.getRow("APFApplicationVsADSAuthCredentialMapping");
        }
        return null;
    }

    /**
     * CONNECTION_PROPS is stored as JSON text and must be a String. Each call parses a new object,
     * and an empty one is returned when the column is null, so callers may change the result
     * freely.
     */
    public static JSONObject getConnectionProps(Long authCredential) {
        Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), authCredential, QueryConstants.EQUAL);
        Object serializedConnectionObject = DBUtil.getColumnValue("APFAuthCredExtendedProps", "CONNECTION_PROPS", appConfigCriteria);
        if (serializedConnectionObject != null) {
            return new JSONObject((String) serializedConnectionObject);
        }
        return new JSONObject();
    }

    /**
     * Reaches the connection props through the app config's credential mapping. The result is
     * empty when the config has no mapped credential or the column is null; if several match,
     * getRow supplies one.
     */
    public static JSONObject getAppConfigConnectionProps(Long appConfigId) throws DataAccessException {
        JSONObject connectionProps = new JSONObject();
        Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        SelectQuery appCredentialMappingQuery = DBUtil.getJoinQuery("APFAppConfigVsAuthCredentials", "APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID", "AUTH_CREDENTIAL_ID", Join.INNER_JOIN, appConfigCriteria);
        appCredentialMappingQuery.addSelectColumn(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"));
        appCredentialMappingQuery.addSelectColumn(Column.getColumn("APFAuthCredExtendedProps", "CONNECTION_PROPS"));
        DataObject appCredentialDO = CommonUtil.getPersistence().get(appCredentialMappingQuery);
        if (!appCredentialDO.isEmpty()) {
            Object serializedConnectionObject = appCredentialDO.getRow("APFAuthCredExtendedProps").get("CONNECTION_PROPS");
            if (serializedConnectionObject != null) {
                connectionProps = new JSONObject((String) serializedConnectionObject);
            }
        }
        return connectionProps;
    }

    /**
     * Looks up the app-config mapping by credential, the reverse of the next method, which looks
     * it up by app config id.
     */
    public static Row getAppConfigVsAuthCredentialMappingRow(Long authCredentialId) throws DataAccessException {
        DataObject appCredentialDO = DBUtil.getDataObject("APFAppConfigVsAuthCredentials", "AUTH_CREDENTIAL_ID", authCredentialId);
        if (!appCredentialDO.isEmpty()) {
            return appCredentialDO.getRow("APFAppConfigVsAuthCredentials");
        }
        return null;
    }

    public static Row getAuthCredentialVsAppConfigMappingRow(Long appConfigId) throws DataAccessException {
        DataObject appCredentialDO = DBUtil.getDataObject("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID", appConfigId);
        if (!appCredentialDO.isEmpty()) {
            return appCredentialDO.getRow("APFAppConfigVsAuthCredentials");
        }
        return null;
    }

    /**
     * Appends, but does not replace, the standard connection-listing columns. AUTH_CREDENTIAL_ID
     * occurs in three tables, so aliases keep the results apart: CREDENTIAL_ID for the mapping,
     * CRED_ID for extended props, and the plain name for ADSAuthCredentials. Likewise
     * APPLICATION_ID differs from APFApplications.APP_ID. The caller's query must join every table
     * named here.
     */
    public static void setDefaultConnectionSelectColumns(List<Column> selectColumns) {
        selectColumns.add(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_VS_CONNECTION_ID"));
        selectColumns.add(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID", "CREDENTIAL_ID"));
        selectColumns.add(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_ID", "APPLICATION_ID"));
        selectColumns.add(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_AUTH_CREDENTIAL_TYPE_ID"));

        selectColumns.add(Column.getColumn("APFApplications", "APP_ID"));
        selectColumns.add(Column.getColumn("APFApplications", "DISPLAY_NAME"));
        selectColumns.add(Column.getColumn("APFApplications", "APP_NAME"));

        selectColumns.add(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
        selectColumns.add(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"));
        selectColumns.add(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_STATUS"));
        selectColumns.add(Column.getColumn("ADSAuthCredentials", "AUTH_TYPE_ID"));

        selectColumns.add(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID", "APPLICATION_AUTH_CREDENTIAL_TYPE_ID"));


        selectColumns.add(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID", "CRED_ID"));
        selectColumns.add(Column.getColumn("APFAuthCredExtendedProps", "CONNECTION_PROPS"));
        selectColumns.add(Column.getColumn("APFAuthCredExtendedProps", "IS_CUSTOM"));
    }

    /**
     * Copies each field defined for the custom auth type named by AUTH_TYPE_NAME from the
     * connection props into the credential object. A field missing from connectionProps gives null
     * from opt, and org.json's put with null removes that key. Any exception, such as a missing
     * AUTH_TYPE_NAME, is logged and swallowed, which can leave the object partly filled.
     */
    public static void appendCustomCredentialFieldData(JSONObject credentialObject, JSONObject connectionProps) {
        try {
            APFCustomCredential customCredential = APFCustomCredential.getCustomCredential(connectionProps.getString("AUTH_TYPE_NAME"));
            for (String fieldName: customCredential.getFieldsList()) {
                credentialObject.put(fieldName, connectionProps.opt(fieldName));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while trying setting Custom Credential Fields :: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the update payload for a credential's connection props. updateData must contain
     * AUTH_CREDENTIAL_ID. When the credential is mapped to an app it must also contain
     * APP_AUTH_CREDENTIAL_TYPE_ID, because getLong throws if it is missing. The stored props get
     * APP_ID from the mapping, then updateData is merged with the flag FALSE. The result holds
     * connectionProps as it stands after the merge call, plus the type id when mapped.
     */
    public static JSONObject getUpdatedConnectionProps(JSONObject updateData) throws Exception{
        JSONObject updatedConnectionProps = new JSONObject();
        Row connectionRow = APFCredentialUtil.getAppVsConnectionMappingRow(updateData.getLong("AUTH_CREDENTIAL_ID"));
        JSONObject connectionProps = APFCredentialUtil.getConnectionProps(updateData.getLong("AUTH_CREDENTIAL_ID"));
        if (connectionRow != null) {
            connectionProps.put("APP_ID", connectionRow.get("APP_ID"));
            updatedConnectionProps.put("APP_AUTH_CREDENTIAL_TYPE_ID", updateData.getLong("APP_AUTH_CREDENTIAL_TYPE_ID"));
        }
        // The merge's return value is not used; CONNECTION_PROPS receives the connectionProps
        // object itself.
        JSONUtil.mergeJSON(updateData, connectionProps, Boolean.FALSE);
        updatedConnectionProps.put("CONNECTION_PROPS", connectionProps);
        return updatedConnectionProps;
    }
}
