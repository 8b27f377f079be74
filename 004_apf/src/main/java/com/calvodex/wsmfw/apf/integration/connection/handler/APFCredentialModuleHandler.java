/*
 * Manages stored connection credentials for integrated applications: it lists and reads them as
 * JSON:API resources, creates and edits them, and removes them. Create and edit requests are
 * validated first and then take one of three paths. The first is an OAuth authorization-code
 * redirect, finished later by fetchAndUpdateToken from the callback state. The second is a
 * two-factor OTP round trip, finished by validateTFAResponse. The third is a direct write through
 * CredentialHandler. saveExtendedCredential pairs each credential it saves with an
 * APFAuthCredExtendedProps row and, for app-backed credentials, an application mapping row; the
 * destroy paths here destroy a credential only after deleteExtendedCredential succeeds. The
 * remaining methods build action inputs, authorization headers and URL builders for outgoing API
 * calls, loading a credential processor class by name and renewing expired credentials before
 * headers are built.
 */
package com.calvodex.wsmfw.apf.integration.connection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFUIFieldHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

// Credential handler for apf applications
public class APFCredentialModuleHandler {

    private static final Logger LOGGER = Logger.getLogger(APFCredentialModuleHandler.class.getName());

    /**
     * Passes null so APFCredentialUtil builds the redirect URI without a current servlet request;
     * getSupportedConnectionTypes and getOauthAuthorizationURL pass their request instead when
     * they have one.
     */
    public static String getRedirectUri() throws Exception {
        return APFCredentialUtil.getRedirectUri(null);
    }

    /**
     * Updates every row of updateTableName whose AUTH_CREDENTIAL_ID equals authCredentialId with
     * the columns in connectionApplicationMapping, so the table must have an AUTH_CREDENTIAL_ID
     * column; the boolean is whatever DBUtil.updateRow reports.
     */
    public static boolean updateCredentialRow(Long authCredentialId, String updateTableName, JSONObject connectionApplicationMapping) throws Exception {
        Criteria updateCriteria = new Criteria(Column.getColumn(updateTableName, "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL);

        return DBUtil.updateRow(updateTableName, updateCriteria, connectionApplicationMapping);
    }

    /**
     * Writes REDIRECT_URI into authProps in place, replacing any value already there.
     */
    public static void setRedirectURI(JSONObject authProps) throws Exception {
        authProps.put("REDIRECT_URI", getRedirectUri());
    }

    // Get all the available connections from the table
    public static JSONObject getConfiguredConnections(JSONObject request) throws Exception {
        // Builds one page of connections as a JSON:API collection in four steps: filters from
        // SEARCH and APP_ID, a joined query, a total count for the pagination meta, then the
        // ranged fetch, with each credential row turned into a resource whose id is its
        // AUTH_CREDENTIAL_ID.
        String type = APFResources.ResourceType.APF_CONNECTIONS.getResType();

        JSONObject meta = new JSONObject();
        JSONObject resp = new JSONObject();
        JSONArray configuredCredentials = new JSONArray();

        // Search for Application Name if Search PARAM is provided
        JSONObject search = request.optJSONObject("SEARCH") != null ? request.optJSONObject("SEARCH") : new JSONObject();

        // Only IS_VISIBLE credentials are listed, so the per-endpoint credentials that
        // createCredentialEntryAndMapCredential stores with IS_VISIBLE false do not show up here,
        // except the one it marks visible.
        Criteria connectionCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "IS_VISIBLE"), true, QueryConstants.EQUAL);

        // SEARCH is read with optJSONObject, and a request without it is treated as an empty
        // SEARCH object.
        for (Iterator<String> keys = search.keys(); keys.hasNext(); ) {
            // Keys other than CONNECTION_NAME and APPLICATION_NAME are ignored; each recognised
            // key adds a CONTAINS match that is ANDed onto the visibility filter.
            String key = keys.next();
            if (key.equals("CONNECTION_NAME")) {
                connectionCriteria = connectionCriteria.and(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), StringUtil.formatCriteriaValue(search.getString(key), QueryConstants.CONTAINS), QueryConstants.CONTAINS, false));
            }
            if (key.equals("APPLICATION_NAME")) {
                // This filter is on the left-joined APFApplications.DISPLAY_NAME, so custom
                // connections, which have no application row, do not match it.
                connectionCriteria = connectionCriteria.and(new Criteria(Column.getColumn("APFApplications", "DISPLAY_NAME"), StringUtil.formatCriteriaValue(search.getString(key), QueryConstants.CONTAINS), QueryConstants.CONTAINS, false));
            }
        }


        // APP_ID narrows the list to connections mapped to that application through the mapping
        // table, and is ANDed after any SEARCH filters.
        if (request.has("APP_ID")) {
            Criteria appConnectionCriteria = new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_ID"), request.get("APP_ID"), QueryConstants.EQUAL);
            connectionCriteria = connectionCriteria == null ? appConnectionCriteria : connectionCriteria.and(appConnectionCriteria);
        }

        // Select Query for APFApplicationVsAuthCredentialMapping
        SelectQuery credentialSelectQuery;
        // The inner join ties every credential to its extended-props row, while the left joins to
        // the mapping, application and credential-type tables are optional, so custom connections
        // with no mapping still come back.
        credentialSelectQuery = DBUtil.getJoinQuery("ADSAuthCredentials", "APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID", "AUTH_CREDENTIAL_ID", Join.INNER_JOIN, connectionCriteria);
        credentialSelectQuery.addJoin(new Join("ADSAuthCredentials", "APFApplicationVsADSAuthCredentialMapping", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
        credentialSelectQuery.addJoin(new Join("APFApplicationVsADSAuthCredentialMapping", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.LEFT_JOIN));
        credentialSelectQuery.addJoin(new Join("APFApplicationVsADSAuthCredentialMapping", "APFAppVsAuthCredentialType", new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, Join.LEFT_JOIN));
        List<Column> selectColumns = new ArrayList<Column>();

        // The shared column list is filled by APFCredentialUtil so this listing and
        // getConnectionData select the same columns.
        APFCredentialUtil.setDefaultConnectionSelectColumns(selectColumns);

        credentialSelectQuery.addSelectColumns(selectColumns);
        // Sorting by credential id ascending keeps the order the same from page to page, which the
        // range-based paging relies on.
        credentialSelectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), true));

        // Defaults are page 1 and 25 rows when the request omits these keys.
        Integer pageNumber = request.optInt("PAGE_NUMBER", 1);
        Integer pageSize = request.optInt("PAGE_SIZE", 25);

        // The count is taken before setRange, so it covers every match and not just the page; the
        // long is narrowed to int for the meta.
        long totalCount = DBUtilHandler.getTotalCount(credentialSelectQuery);

        JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, (int) totalCount);

        Range range = DBUtil.constructRange(pageNumber, pageSize);

        credentialSelectQuery.setRange(range);
        APFCommonUtil.appendServiceEndpoint(credentialSelectQuery);

        DataObject connectionDataObject = CommonUtil.getPersistence().get(credentialSelectQuery);

        if (!connectionDataObject.isEmpty()) {
            // All joined tables come back in one DataObject; each credential's related rows are
            // then picked out of it by criteria rather than by new queries.
            Iterator<?> connectionRowIterator = connectionDataObject.getRows("ADSAuthCredentials");
            while (connectionRowIterator.hasNext()) {
                Row connectionRow = (Row) connectionRowIterator.next();
                Criteria configuredCredentialCriteria = new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID"), connectionRow.get("AUTH_CREDENTIAL_ID"), QueryConstants.EQUAL);

                Row credentialExtendedPropsRow = connectionDataObject.getRow("APFAuthCredExtendedProps", new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), connectionRow.get("AUTH_CREDENTIAL_ID"), QueryConstants.EQUAL));
                JSONObject connectionObject = JSONUtil.rowToJSON(connectionRow);

                // Custom connections keep "Custom" for both APP_NAME and DISPLAY_NAME.
                String appName = "Custom";
                String displayName = "Custom";

                // IS_CUSTOM is cast and unboxed; every credential reaching this loop has an
                // extended-props row because of the inner join.
                if (!(boolean) credentialExtendedPropsRow.get("IS_CUSTOM")) {
                    // 	If Not Custom then Add the valus of AppId and Auth cred Type Id
                    Row appConfiguredCredentialRow = connectionDataObject.getRow("APFApplicationVsADSAuthCredentialMapping", configuredCredentialCriteria);

                    Row appAuthCredentialRow = connectionDataObject.getRow("APFAppVsAuthCredentialType", new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_AUTH_CREDENTIAL_TYPE_ID"), appConfiguredCredentialRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"), QueryConstants.EQUAL));
                    Row connectionAssociateAppRow = connectionDataObject.getRow("APFApplications", new Criteria(Column.getColumn("APFApplications", "APP_ID"), appConfiguredCredentialRow.get("APP_ID"), QueryConstants.EQUAL));

                    // APP_ID comes from the mapping row and APP_AUTH_CREDENTIAL_TYPE_ID from the
                    // credential-type row, both taken from the same DataObject.
                    connectionObject.put("APP_ID", appConfiguredCredentialRow.get("APP_ID"));
                    connectionObject.put("APP_AUTH_CREDENTIAL_TYPE_ID", appAuthCredentialRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"));

                    // Connections of apps flagged by isUnsupportedConnectionForApp get
                    // IS_MODIFIABLE false; other connections get no IS_MODIFIABLE key at all in
                    // this listing.
                    if (connectionAssociateAppRow != null && APFAppHandler.isUnsupportedConnectionForApp((String) connectionAssociateAppRow.get("APP_NAME"))) {
                        connectionObject.put("IS_MODIFIABLE", false);
                    }

                    appName = (String) connectionAssociateAppRow.get("APP_NAME");
                    displayName = (String) connectionAssociateAppRow.get("DISPLAY_NAME");
                }

                connectionObject.put("IS_CUSTOM", credentialExtendedPropsRow.get("IS_CUSTOM"));
                connectionObject.put("APP_NAME", appName);
                connectionObject.put("DISPLAY_NAME", displayName);
                // IS_RENEWABLE is asked per credential through CredentialHandler after the row has
                // been turned into JSON.
                connectionObject.put("IS_RENEWABLE", CredentialHandler.isCredentialRenewable(connectionObject.getLong("AUTH_CREDENTIAL_ID")));

                //creating attributes
                JSONObject credentialConfig = new JSONObject();
                // The id is put as a long here, whereas getConnectionData puts it as a string.
                credentialConfig.put("id", connectionObject.getLong("AUTH_CREDENTIAL_ID"));
                credentialConfig.put("type", type);
                credentialConfig.put("attributes", connectionObject);
                configuredCredentials.put(credentialConfig);
            }
        }
        resp.put("data", configuredCredentials);
        resp.put("meta", meta);
        return resp;
    }

    public static JSONObject getConnectionData(JSONObject request) throws Exception {
        // Reads the credential id from the JSON:API body at data.id; a missing data or id throws.
        Long authCredentialId = request.getJSONObject("data").getLong("id");

        return getConnectionData(authCredentialId);
    }

    // Getting Connection DATA
    public static JSONObject getConnectionData(Long authCredentialId) throws Exception {

        // Returns {"data": resource} for one credential, or an empty object when no row matches.
        // The result starts from the credential's minimal object and gets the row columns added to
        // it, then either the app's UI fields or the custom fields parsed from CONNECTION_PROPS.
        JSONObject resp = new JSONObject();
        String type = APFResources.ResourceType.APF_CONNECTIONS.getResType();

        // This single-credential read uses the same joins as the listing but no range, sort or
        // IS_VISIBLE filter, so hidden credentials can be read by id.
        Criteria connectionCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL);
        SelectQuery credentialSelectQuery = DBUtil.getJoinQuery("ADSAuthCredentials", "APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID", "AUTH_CREDENTIAL_ID", Join.INNER_JOIN, connectionCriteria);
        credentialSelectQuery.addJoin(new Join("ADSAuthCredentials", "APFApplicationVsADSAuthCredentialMapping", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
        credentialSelectQuery.addJoin(new Join("APFApplicationVsADSAuthCredentialMapping", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.LEFT_JOIN));
        credentialSelectQuery.addJoin(new Join("APFApplicationVsADSAuthCredentialMapping", "APFAppVsAuthCredentialType", new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, Join.LEFT_JOIN));

        List<Column> selectColumns = new ArrayList<Column>();
        APFCredentialUtil.setDefaultConnectionSelectColumns(selectColumns);

        credentialSelectQuery.addSelectColumns(selectColumns);

        APFCommonUtil.appendServiceEndpoint(credentialSelectQuery);
        DataObject connectionDataObject = CommonUtil.getPersistence().get(credentialSelectQuery);

        if (!connectionDataObject.isEmpty()) {

            // getRow without criteria returns the first ADSAuthCredentials row in the result.
            Row connectionRow = connectionDataObject.getRow("ADSAuthCredentials");
            Row credentialExtendedPropsRow = connectionDataObject.getRow("APFAuthCredExtendedProps", new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), connectionRow.get("AUTH_CREDENTIAL_ID"), QueryConstants.EQUAL));
            // The minimal credential object from CredentialHandler is the base that the row
            // columns are then written into.
            JSONObject connectionObject = CredentialHandler.getCredential(authCredentialId).getMinimalCredentialObject();

            JSONUtil.rowToJSON(connectionRow, connectionObject); // fetch remaining attributes for credential
            String appName = "Custom";
            String displayName = "Custom";

            // CONNECTION_PROPS is held as a JSON string, as written by saveExtendedCredential from
            // authDetails.toString(), and is parsed back here.
            JSONObject connectionProps = new JSONObject(credentialExtendedPropsRow.get("CONNECTION_PROPS").toString());
            if (!(boolean) credentialExtendedPropsRow.get("IS_CUSTOM")) {
                Criteria configuredCredentialCriteria = new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID"), connectionRow.get("AUTH_CREDENTIAL_ID"), QueryConstants.EQUAL);
                // 	If Not Custom then Add the values of AppId and Auth cred Type Id.
                Row appConfiguredCredentialRow = connectionDataObject.getRow("APFApplicationVsADSAuthCredentialMapping", configuredCredentialCriteria);
                Row connectionAssociateAppRow = connectionDataObject.getRow("APFApplications", new Criteria(Column.getColumn("APFApplications", "APP_ID"), appConfiguredCredentialRow.get("APP_ID"), QueryConstants.EQUAL));
                Row appAuthCredentialRow = connectionDataObject.getFirstRow("APFAppVsAuthCredentialType");

                connectionObject.put("APP_ID", appConfiguredCredentialRow.get("APP_ID"));
                connectionObject.put("APP_AUTH_CREDENTIAL_TYPE_ID", appAuthCredentialRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"));
                connectionObject.put("DISPLAY_NAME", connectionAssociateAppRow == null ? "Custom" : connectionAssociateAppRow.get("DISPLAY_NAME"));

                // The field handler gets the app id, -1L, the app credential type id and the
                // stored props; its UI field object is merged with connectionObject with the false
                // flag.
                APFUIFieldHandler fieldTransformer = new APFUIFieldHandler((Long) appConfiguredCredentialRow.get("APP_ID"), -1L, (Long) appConfiguredCredentialRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"), connectionProps);

                JSONObject connectionUIFields = fieldTransformer.getModelUIFieldObject();
                JSONUtil.mergeJSON(connectionUIFields, connectionObject, Boolean.FALSE);
                appName = (String) connectionAssociateAppRow.get("APP_NAME");
                displayName = (String) connectionAssociateAppRow.get("DISPLAY_NAME");
            } else {
                // Custom connections have no app field model, so APFCredentialUtil adds their
                // fields straight from the stored props.
                APFCredentialUtil.appendCustomCredentialFieldData(connectionObject, connectionProps);
            }
            connectionObject.put("IS_CUSTOM", credentialExtendedPropsRow.get("IS_CUSTOM"));
            connectionObject.put("APP_NAME", appName);
            connectionObject.put("DISPLAY_NAME", displayName);
            connectionObject.put("IS_RENEWABLE", CredentialHandler.isCredentialRenewable(connectionObject.getLong("AUTH_CREDENTIAL_ID")));

// 		create JSON AS PER JSON API SPEC
            JSONObject credentialConfig = new JSONObject();
            // The id is a string here, the form JSON:API uses for resource ids.
            credentialConfig.put("id", Long.toString(connectionObject.getLong("AUTH_CREDENTIAL_ID")));
            credentialConfig.put("type", type);
            credentialConfig.put("attributes", connectionObject);
            resp.put("data", credentialConfig);
        }
        return resp;
    }

    // getting Supported Connections for application
    public static JSONObject getSupportedConnectionTypes(Long appId, HttpServletRequest httpServletRequest) throws Exception {
        // Lists the credential types an app offers, ordered by PRIORITY ascending, each with its
        // auth type name and the shared callback URL, wrapped as a JSON:API resource collection.
        String type = APFResources.ResourceType.APF_APP_CONNECTION_TYPES.getResType();

        Criteria appConnectionTypesCriteria = new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId, QueryConstants.EQUAL);
        // The inner join to ADSAuthCredentialTypes drops any type mapping whose AUTH_TYPE_ID has
        // no row there, so such types are not offered.
        SelectQuery appConnectionTypesQuery = DBUtil.getJoinQuery("APFAppVsAuthCredentialType", "APFApplications", "APP_ID", "APP_ID", Join.LEFT_JOIN, appConnectionTypesCriteria);
        appConnectionTypesQuery.addJoin(new Join("APFAppVsAuthCredentialType", "ADSAuthCredentialTypes", new String[]{"AUTH_TYPE_ID"}, new String[]{"AUTH_TYPE_ID"}, Join.INNER_JOIN));
        appConnectionTypesQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"));
        appConnectionTypesQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"));
        appConnectionTypesQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "DISPLAY_NAME"));
        appConnectionTypesQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "AUTH_TYPE_ID"));
        appConnectionTypesQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"));
        appConnectionTypesQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"));

        appConnectionTypesQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppVsAuthCredentialType", "PRIORITY"), true));

        APFCommonUtil.appendServiceEndpoint(appConnectionTypesQuery);
        DataObject appConnectionTypesDO = CommonUtil.getPersistence().get(appConnectionTypesQuery);

        Iterator<Row> appConnectionTypesIterator = appConnectionTypesDO.getRows("APFAppVsAuthCredentialType");
        JSONArray appConnectionTypeArray = new JSONArray();

        // The callback URL is worked out once from the current request and reused for every type
        // in the loop.
        String callbackURL = APFCredentialUtil.getRedirectUri(httpServletRequest);
        while (appConnectionTypesIterator.hasNext()) {
            Row appConnectionTypeRow = appConnectionTypesIterator.next();
            // The matching type row is looked up by AUTH_TYPE_ID inside the same DataObject, so
            // AUTH_TYPE_NAME can be added without another query.
            Row adsAuthCredentialTypeRow = appConnectionTypesDO.getRow("ADSAuthCredentialTypes", new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"), appConnectionTypeRow.get("AUTH_TYPE_ID"), QueryConstants.EQUAL));

            JSONObject connectionTypeObject = new JSONObject();
            JSONObject attributes = JSONUtil.rowToJSON(appConnectionTypeRow);

            attributes.put("AUTH_TYPE_NAME", adsAuthCredentialTypeRow.get("AUTH_TYPE_NAME").toString());
            attributes.put("CALLBACK_URL", callbackURL);

            connectionTypeObject.put("attributes", attributes);
            connectionTypeObject.put("type", type);
            connectionTypeObject.put("id", appConnectionTypeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"));

            appConnectionTypeArray.put(connectionTypeObject);
        }
        return JSONAPIUtil.getResourceObject(appConnectionTypeArray);
    }

    // trigger otp request
    public static JSONObject executeTFARequest(JSONObject request, Row credentialTFARow) throws Exception {
        // Send OTP
        JSONArray errorsArray = new JSONArray();
        // Starts an OTP challenge with the TFA_AUTH_ID and client-identifier expression from
        // credentialTFARow, and returns the TFA_BUFFER_ID the client must send back with the code
        // to validateTFAResponse. Failures are logged and returned as a JSON:API error object
        // instead of thrown.
        try {
            Long tfaBufferId = CredentialHandler.processTFARequestForCredential((Long) credentialTFARow.get("TFA_AUTH_ID"), (String) credentialTFARow.get("TFA_CLIENT_IDENTIFIER_EXPRESSION"), request, "APPLICATION");
            JSONObject otpRequestObject = new JSONObject();

            otpRequestObject.put("TFA_BUFFER_ID", tfaBufferId);

            JSONObject connectionObject = new JSONObject();

            connectionObject.put("attributes", otpRequestObject);
            connectionObject.put("type", APFResources.ResourceType.APF_CONNECTIONS.getResType());
            // A new connection has no AUTH_CREDENTIAL_ID yet, so the resource id falls back to
            // "current"; the edit path passes data that carries the real id.
            connectionObject.put("id", request.optString("AUTH_CREDENTIAL_ID", "current"));

            return JSONAPIUtil.getResourceObject(connectionObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while Executing TFA Request :: " + e.getMessage(), e);
            errorsArray.put(JSONAPIUtil.getBaseErrorObject(e.getMessage()));
            return JSONAPIUtil.getErrorObject(errorsArray);
        }
    }

    // tfa response
    public static JSONObject validateTFAResponse(JSONObject request) throws Exception {

        // Completes the OTP step begun by executeTFARequest. The request must carry
        // APP_AUTH_CREDENTIAL_TYPE_ID, TFA_BUFFER_ID and IS_EDIT. The credential object returned
        // after validation is then stored as a new credential or applied as an edit, and any
        // failure comes back as an error object.
        try {
            JSONObject response = new JSONObject();

            Long appCredentialTypeId = request.getLong("APP_AUTH_CREDENTIAL_TYPE_ID");
            DataObject authCredentialsDO = APFCredentialUtil.getAuthCredentialsDO(appCredentialTypeId);

            // Both the credential type row and the TFA verification row come from the one
            // DataObject loaded for the app credential type.
            Row authCredentialsRow = APFCommonUtil.getRowFromDO(authCredentialsDO, "ADSAuthCredentialTypes");
            Row credentialTFARow = APFCommonUtil.getRowFromDO(authCredentialsDO, "APFAppCredentialTypeVsTFAVerification");

            JSONObject credentialObject = CredentialHandler.validateTFAResponse(request, (Long) credentialTFARow.get("TFA_AUTH_ID"), request.getLong("TFA_BUFFER_ID"), (String) authCredentialsRow.get("AUTH_TYPE_NAME"), (String) credentialTFARow.get("TFA_CLIENT_IDENTIFIER_EXPRESSION"), "APPLICATION", Boolean.TRUE);

            // Marks the validated credential as TFA-enabled before it is stored.
            credentialObject.put("IS_TFA_ENABLED", Boolean.TRUE);

            if (!request.getBoolean("IS_EDIT")) {
                Long authCredentialId = createCredentialEntry(appCredentialTypeId, credentialObject);
                // createCredentialEntry returns -1 when CredentialHandler created nothing; the
                // thrown message key is turned into an error object by the catch below.
                if (authCredentialId == -1) {
                    throw new Exception("appfw.applications.connection.status.invalid_tfa");
                }
                response.put("IS_AUTHORIZED", true);
                response.put("CONNECTION", getConnectionData(authCredentialId));
            } else {
                // Edits pass isTypeChange false and no new type name, so an edit finished through
                // TFA keeps its credential type.
                modifyCredentialEntry(credentialObject, Boolean.FALSE, null);
                response.put("IS_AUTHORIZED", true);
                response.put("CONNECTION", getConnectionData(credentialObject.getLong("AUTH_CREDENTIAL_ID")));
            }
            return response;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while validating TFA Response :: " + e.getMessage(), e);

            JSONArray errorsArray = new JSONArray();
            errorsArray.put(JSONAPIUtil.getBaseErrorObject(e.getMessage()));
            return JSONAPIUtil.getErrorObject(errorsArray);
        }
    }


    /**
     * Decides whether connectionProps needs the OAuth authorization-code redirect, and sets
     * OAUTH_FLOW in connectionProps on the way. Custom OAUTH2 connections are decided by
     * AUTHORIZATION_TYPE, other custom connections give false, and app connections need an OAuth2
     * config table plus either a code-grant flow row or no flow row. Any exception is logged and
     * gives false, which sends callers on to the TFA or direct path.
     */
    public static boolean checkIsAuthCodeFlow(JSONObject connectionProps, DataObject authCredentialsDO, Row oauthCredentialFlowRow) {
        try {
            if (connectionProps.optBoolean("IS_CUSTOM") && connectionProps.getString("AUTH_TYPE_NAME").equals("OAUTH2")) {
                if ("CLIENT_CREDENTIALS".equals(connectionProps.getString("AUTHORIZATION_TYPE"))) {
                    // A custom client-credentials connection has its OAUTH_FLOW set to the
                    // client-credentials code and then gets false on the next line, because its
                    // type is not AUTHORIZATION_CODE.
                    connectionProps.put("OAUTH_FLOW", CredentialConstants.ADSOAuthType.CLIENT_CREDENTIALS.getOauthType());
                }
                return "AUTHORIZATION_CODE".equals(connectionProps.getString("AUTHORIZATION_TYPE"));
            } else if (connectionProps.optBoolean("IS_CUSTOM")) { // for custom without oauth
                return false;
            }

            Row authCredentialsRow = APFCommonUtil.getRowFromDO(authCredentialsDO, "ADSAuthCredentialTypes");

            // With no flow row OAUTH_FLOW is set to 0, yet the return below still treats the
            // missing row as a code-grant flow.
            connectionProps.put("OAUTH_FLOW", oauthCredentialFlowRow == null ? 0 : oauthCredentialFlowRow.get("OAUTH_FLOW"));

            // CONFIG_TABLE_NAME says where the credential type is stored; only
            // ADSOAuth2AuthCredentials counts as OAuth here.
            if (!authCredentialsRow.get("CONFIG_TABLE_NAME").equals("ADSOAuth2AuthCredentials")) {
                return false; // not an oauth credential
            }

            // Example: a flow row whose OAUTH_FLOW maps to CODE_GRANT gives true, a
            // client-credentials flow row gives false, and a null row gives true.
            return oauthCredentialFlowRow == null ||
                    CredentialConstants.ADSOAuthType.getOAuthType((Integer) oauthCredentialFlowRow.get("OAUTH_FLOW")).equals(CredentialConstants.ADSOAuthType.CODE_GRANT);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while checking oauth flow :: " + e.getMessage(), e);

            return false;
        }
    }


    // modify Credential
    public static JSONObject modifyCredentialEntry(JSONObject request, HttpServletRequest httpServletRequest) throws Exception {
        // Handles an edit in order: it validates name and email, loads the stored props and merges
        // the submitted attributes into them, and detects a change of credential type. It then
        // takes the OAuth redirect, the TFA challenge or a direct update. It returns the refreshed
        // connection, an error object, an authorization resource, or null.
        JSONObject data = request.getJSONObject("data");
        Long credentialId = data.getLong("id");
        // Accepts either the JSON:API form with attributes or flat fields directly under data.
        JSONObject connectionData = data.has("attributes") ? data.getJSONObject("attributes") : data;


        // Initial Process Request
        boolean isTypeChange = Boolean.FALSE;
        JSONArray errorsArray = new JSONArray();
        Long appCredentialTypeId = null;
        JSONObject oldConnectionData = new JSONObject();
        String authTypeName = null;

        if (connectionData.has("AUTH_CREDENTIAL_NAME")) {
            // The name is trimmed and written back before the empty check and the duplicate check,
            // so "  sales " is checked and stored as "sales".
            connectionData.put("AUTH_CREDENTIAL_NAME", connectionData.getString("AUTH_CREDENTIAL_NAME").trim());
            if (StringUtil.isNullOrEmpty(connectionData.getString("AUTH_CREDENTIAL_NAME"))) {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("appfw.applications.connection.status.invalid_connection_name"));
            }
            try {
                // isCredentialNameExist reports a clash by throwing; its message becomes one error
                // entry so the other checks still run.
                CredentialHandler.isCredentialNameExist(connectionData); // check whether credential exists similar to existing credential entry
            } catch (Exception e) {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject(e.getMessage()));
            }
        }

        try {
            oldConnectionData = APFCredentialUtil.getConnectionProps(credentialId);
            Row credentialRow = APFCredentialUtil.getAppVsConnectionMappingRow(credentialId);

            // A custom type change means the stored connection is custom and the submitted
            // AUTH_TYPE_NAME differs from the stored one; a missing AUTH_TYPE_NAME defaults to the
            // stored value and counts as no change. Example: stored BASIC and submitted OAUTH2
            // gives true.
            boolean isCustomConnectionTypeChange = oldConnectionData.optBoolean("IS_CUSTOM") && !oldConnectionData.get("AUTH_TYPE_NAME").equals(connectionData.optString("AUTH_TYPE_NAME", oldConnectionData.getString("AUTH_TYPE_NAME"))); // custom to another type changes
            boolean isDefaultConnectionTypeChange = false; // default connection type changes

            JSONObject minimalCredentialObj = CredentialHandler.getCredential(credentialId).getMinimalCredentialObject(); // get existing minimal credential data

            // oldConnectionData is the second argument to both merges and is the object used as
            // the full data when the type changes.
            JSONUtil.mergeJSON(minimalCredentialObj, oldConnectionData, Boolean.FALSE);

            JSONUtil.mergeJSON(connectionData, oldConnectionData, Boolean.FALSE); // merge existing credential data with new values

            if (!oldConnectionData.optBoolean("IS_CUSTOM")) {
                // For app connections a submitted APP_AUTH_CREDENTIAL_TYPE_ID wins over the mapped
                // one; APP_ID is always taken from the mapping row, so an edit keeps the
                // connection on its app.
                appCredentialTypeId = connectionData.has("APP_AUTH_CREDENTIAL_TYPE_ID") ? connectionData.getLong("APP_AUTH_CREDENTIAL_TYPE_ID") : (long) credentialRow.get("APP_AUTH_CREDENTIAL_TYPE_ID");

                connectionData.put("APP_AUTH_CREDENTIAL_TYPE_ID", appCredentialTypeId);
                connectionData.put("APP_ID", credentialRow.get("APP_ID"));
                // Example: mapped type 12 and submitted 15 gives a type change; with no submitted
                // type the mapped 12 is copied in and the result is false.
                isDefaultConnectionTypeChange = connectionData.has("APP_AUTH_CREDENTIAL_TYPE_ID") && !connectionData.get("APP_AUTH_CREDENTIAL_TYPE_ID").equals(credentialRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"));

                // UI fields are validated on the merged stored-plus-submitted data, not only on
                // the submitted fields.
                APFAppHandler.validateUIFields(oldConnectionData, Boolean.TRUE);
            }

            isTypeChange = isCustomConnectionTypeChange || isDefaultConnectionTypeChange;

            if (isTypeChange) {
                // On a type change the merged object replaces the submitted attributes for the
                // rest of the edit.
                connectionData = oldConnectionData;
            }
        } catch (Exception e) {
            // Any failure while loading or merging the stored data is reported as an error entry
            // rather than thrown.
            errorsArray.put(JSONAPIUtil.getBaseErrorObject(e.getMessage()));
        }

        // The email is checked on whichever object connectionData now refers to, so on a type
        // change a stored email is checked too.
        if (connectionData.has("EMAIL") && !StringUtil.isValidEmail(connectionData.getString("EMAIL"))) {
            errorsArray.put(JSONAPIUtil.getBaseErrorObject("appfw.applications.credential.invalid.email_id"));
        }

        // return output if error
        if (errorsArray.length() > 0) {
            return JSONAPIUtil.getErrorObject(errorsArray);
        }

        // nothing is processed when attributes are present at the top level of the request
        if (request.has("attributes")) {
            return null;
        }

        // The credential id is put back into the data so the update and the later lookups target
        // this credential.
        connectionData.put("AUTH_CREDENTIAL_ID", credentialId);

        // get updated connection props
        JSONObject updatedConnectionProps = APFCredentialUtil.getUpdatedConnectionProps(connectionData).getJSONObject("CONNECTION_PROPS");

        // for auth code flow
        DataObject authCredentialsDO = APFCredentialUtil.getAuthCredentialsDOForCredential(credentialId);
        // This first type row comes from the credential's stored type; for app connections it is
        // replaced below by the row for the chosen appCredentialTypeId.
        Row authCredentialTypeRow = authCredentialsDO.getRow("ADSAuthCredentialTypes");

        authTypeName = (String) authCredentialTypeRow.get("AUTH_TYPE_NAME");

        // IS_CUSTOM always comes from the stored data, so a submitted value cannot switch a
        // connection between custom and app-backed.
        connectionData.put("IS_CUSTOM", oldConnectionData.optBoolean("IS_CUSTOM"));

        if (connectionData.optBoolean("IS_CUSTOM")) {
            // A custom connection may switch to a submitted AUTH_TYPE_NAME; without one it keeps
            // the stored type's name.
            authTypeName = connectionData.optString("AUTH_TYPE_NAME", authTypeName);
        } else { // Update auth props of application
            // Loading by the possibly new type id makes the auth type name, TFA row and OAuth
            // check below follow the new type.
            authCredentialsDO = APFCredentialUtil.getAuthCredentialsDO(appCredentialTypeId);
            authCredentialTypeRow = authCredentialsDO.getRow("ADSAuthCredentialTypes");

            authTypeName = (String) authCredentialTypeRow.get("AUTH_TYPE_NAME");
        }

        // process auth code response
        Row oauthCredentialFlowRow = null;
        Row credentialTFARow = null;

        if (!connectionData.optBoolean("IS_CUSTOM")) {
            // Flow and TFA rows exist only for app credential types, so custom connections leave
            // both null.
            oauthCredentialFlowRow = DBUtil.getRowFromTable("APFOAuthAppCredentialVsOAuthType", "APP_AUTH_CREDENTIAL_TYPE_ID", appCredentialTypeId);
            credentialTFARow = APFCommonUtil.getRowFromDO(authCredentialsDO, "APFAppCredentialTypeVsTFAVerification");
        }

        // The checks run in this order: code-grant OAuth, then TFA, then direct update, so a type
        // that has both OAuth and TFA only gets the OAuth redirect here.
        if (checkIsAuthCodeFlow(updatedConnectionProps, authCredentialsDO, oauthCredentialFlowRow)) {
            // AUTH_CREDENTIAL_ID is carried into the token details built by
            // getOauthAuthorizationURL, and saveExtendedCredential treats a present
            // AUTH_CREDENTIAL_ID as an update of existing rows.
            updatedConnectionProps.put("AUTH_CREDENTIAL_ID", credentialId);
            updatedConnectionProps.put("AUTH_CREDENTIAL_NAME", oldConnectionData.get("AUTH_CREDENTIAL_NAME"));
            updatedConnectionProps.put("IS_TYPE_CHANGE", isTypeChange);
            JSONObject authorizationObject = getOauthAuthorizationURL(updatedConnectionProps, oauthCredentialFlowRow, httpServletRequest);
            JSONObject connectionObject = new JSONObject();

            connectionObject.put("attributes", authorizationObject);
            connectionObject.put("type", APFResources.ResourceType.APF_CONNECTIONS.getResType());
            connectionObject.put("id", connectionData.get("AUTH_CREDENTIAL_ID").toString());

            return JSONAPIUtil.getResourceObject(connectionObject);
        } else if (credentialTFARow != null) {
            // The TFA request gets connectionData, which now holds AUTH_CREDENTIAL_ID, so the
            // returned resource id is this credential instead of "current".
            return executeTFARequest(connectionData, credentialTFARow);
        } else {

            try {
                // Errors from the direct update come back as an error object rather than
                // propagating.
                modifyCredentialEntry(updatedConnectionProps, isTypeChange, authTypeName);
            } catch (Exception e) {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject(e.getMessage()));

                return JSONAPIUtil.getErrorObject(errorsArray);
            }
        }

        // Re-reads the connection after the direct update so the response shows the stored state.
        return getConnectionData(data.getLong("id"));
    }

    // create new Credential entry
    public static JSONObject createNewCredentialEntry(JSONObject request, HttpServletRequest httpServletRequest) throws Exception {

        // Initial Process Request
        JSONArray errorsArray = new JSONArray();

        // Handles a create on a flat request object that it mutates. It collects all validation
        // errors (name, uniqueness, app, email, app UI fields) and returns them together, then
        // takes the same three ways as an edit: OAuth redirect, TFA challenge or direct creation.
        if (request.has("AUTH_CREDENTIAL_NAME")) {
            request.put("AUTH_CREDENTIAL_NAME", request.getString("AUTH_CREDENTIAL_NAME").trim());
        }

        if (!request.has("AUTH_CREDENTIAL_NAME")) {
            errorsArray.put(JSONAPIUtil.getErrorObject("appfw.applications.connection.status.no_connection_name"));
        } else if (StringUtil.isNullOrEmpty(request.getString("AUTH_CREDENTIAL_NAME"))) {
            errorsArray.put(JSONAPIUtil.getErrorObject("appfw.applications.connection.status.invalid_connection_name"));
        }

        try {
            CredentialHandler.isCredentialNameExist(request);
        } catch (Exception e) {
            errorsArray.put(JSONAPIUtil.getBaseErrorObject(e.getMessage()));
        }

        // A non-custom connection must name its APP_ID.
        if (!request.has("APP_ID") && !request.optBoolean("IS_CUSTOM")) {
            errorsArray.put(JSONAPIUtil.getBaseErrorObject("appfw.applications.connection.status.invalid_application"));
        }

        if (request.has("EMAIL") && !StringUtil.isValidEmail(request.getString("EMAIL"))) {
            errorsArray.put(JSONAPIUtil.getBaseErrorObject("appfw.applications.credential.invalid.email_id"));
        }

        // validate application specific credentials
        try {
            // Custom connections skip app UI-field validation since they have no app field model.
            if (!request.optBoolean("IS_CUSTOM"))
                APFAppHandler.validateUIFields(request, Boolean.TRUE);
        } catch (Exception e) {
            errorsArray.put(JSONAPIUtil.getBaseErrorObject(e.getMessage()));
        }

        // return output if error
        if (errorsArray.length() > 0) {
            return JSONAPIUtil.getErrorObject(errorsArray);
        }

        // for auth code flow
        Long appCredentialTypeId = request.optLong("APP_AUTH_CREDENTIAL_TYPE_ID");
        // optLong gives 0 when APP_AUTH_CREDENTIAL_TYPE_ID is absent, as for custom connections,
        // and the lookup still runs with that value.
        DataObject authCredentialsDO = APFCredentialUtil.getAuthCredentialsDO(appCredentialTypeId);
        Row appAuthCredentialRow = APFCommonUtil.getRowFromDO(authCredentialsDO, "APFAppVsAuthCredentialType");
        Row oauthCredentialFlowRow = null;
        Row credentialTFARow = null;

        if (!request.optBoolean("IS_CUSTOM")) {
            // The flow row is keyed by the type id read back from the loaded row, and both rows
            // apply only to app connections.
            oauthCredentialFlowRow = DBUtil.getRowFromTable("APFOAuthAppCredentialVsOAuthType", "APP_AUTH_CREDENTIAL_TYPE_ID", appAuthCredentialRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"));
            credentialTFARow = APFCommonUtil.getRowFromDO(authCredentialsDO, "APFAppCredentialTypeVsTFAVerification");
        }

        // process auth code response
        if (checkIsAuthCodeFlow(request, authCredentialsDO, oauthCredentialFlowRow)) {
            JSONObject authorizationObject = getOauthAuthorizationURL(request, oauthCredentialFlowRow, httpServletRequest);
            JSONObject connectionObject = new JSONObject();

            connectionObject.put("attributes", authorizationObject);
            connectionObject.put("type", APFResources.ResourceType.APF_CONNECTIONS.getResType());
            // No credential exists until the OAuth callback, so the resource id is "current".
            connectionObject.put("id", "current");

            return JSONAPIUtil.getResourceObject(connectionObject);
        } else if (credentialTFARow != null) {
            return executeTFARequest(request, credentialTFARow);
        } else {
            try {
                Long authCredentialId = createCredentialEntry(appCredentialTypeId, request);
                // -1 means CredentialHandler returned no credential id.
                if (authCredentialId == -1) {
                    errorsArray.put(JSONAPIUtil.getBaseErrorObject("appfw.applications.connection.status.invalid_connection_config"));
                    return JSONAPIUtil.getErrorObject(errorsArray);
                }
                return getConnectionData(authCredentialId);

            } catch (APFAuthException e) {
                // Only APFAuthException becomes an error object here; other exceptions propagate
                // to the caller.
                errorsArray.put(JSONAPIUtil.getBaseErrorObject(e.getMessage()));

                return JSONAPIUtil.getErrorObject(errorsArray);
            }
        }
    }


    public static HashMap<Object, Object> getAuthorizationHeaderMap(String linkName, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) throws Exception {
        // Resolves the credential from a link name and delegates with no action input, processor
        // or props, so the processor is looked up from the credential alone.
        return getAuthorizationHeaderMap(null, APFCredentialUtil.getAuthCredential(linkName), null, null, apiBean, apiUrlBean);
    }

    public static HashMap<Object, Object> getAuthorizationHeaderMap(APFActionInput actionInput, Long authCredentialId, APFBaseCredentialProcessor credentialProcessor, JSONObject connectionProps, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) throws Exception {
        // Resolves the credential by id, then uses the core overload.
        BaseCredential baseCredential = APFCredentialUtil.getAuthCredential(authCredentialId);
        return getAuthorizationHeaderMap(actionInput, baseCredential, credentialProcessor, connectionProps, apiBean, apiUrlBean);
    }

    public static HashMap<Object, Object> getAuthorizationHeaderMap(BaseCredential credential, APFBaseCredentialProcessor credentialProcessor, JSONObject connectionProps, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) throws Exception {
        return getAuthorizationHeaderMap(null, credential, credentialProcessor, connectionProps, apiBean, apiUrlBean);
    }

    /**
     * Core overload: it fills in a missing processor, replaces props when an action input is
     * given, renews the credential if expired, then asks the processor for the header map. The
     * expiry check and renewal run before the processor builds headers from the credential.
     */
    public static HashMap<Object, Object> getAuthorizationHeaderMap(APFActionInput actionInput, BaseCredential credential, APFBaseCredentialProcessor credentialProcessor, JSONObject connectionProps, APFAPIBean apiBean, APFAPIURLBean apiUrlBean) throws Exception {

        if (credentialProcessor == null) {
            // The processor lookup uses the action's app id when there is an action input, else
            // null.
            credentialProcessor = APFCredentialUtil.getCredentialProcessor(credential.getAuthCredentialId(), actionInput == null ? null : actionInput.getAppId());
        }

        if (actionInput != null) {
            // With an action input, the caller's connectionProps are replaced by an object holding
            // only APP_ID.
            connectionProps = new JSONObject().put("APP_ID", actionInput.getAppId());
        }

        BaseCredentialHandler baseCredentialHandler = credential.getCredentialHandlerInstance();
        if (baseCredentialHandler.isCredentialExpired(credential)) {
            CredentialHandler.renewCredential(credential, "APPLICATION", connectionProps);
        }

        return credentialProcessor.getAuthorizationHeaderMap(credential, connectionProps, apiBean, apiUrlBean);
    }

    public static APFActionInput getActionInput(String methodName, String urlName, BaseCredential credential, JSONObject authProps) throws Exception {
        return getActionInput(methodName, urlName, credential, authProps, Boolean.FALSE);
    }

    public static APFActionInput getActionInput(String methodName, String urlName, BaseCredential credential, JSONObject authProps, boolean isIgnoreBodyContent) throws Exception {
        return getActionInput(methodName, urlName, credential, authProps, isIgnoreBodyContent, Boolean.FALSE);
    }

    /**
     * Builds the action input for a credential HTTP call: URL props carry the URL name, auth
     * props, chosen processor and any ignore flags, and the execution id comes from
     * getActionExecutionIdByMethod. The shorter overloads default both ignore flags to false.
     */
    public static APFActionInput getActionInput(String actionName, String urlName, BaseCredential credential, JSONObject authProps, boolean isIgnoreBodyContent, boolean isIgnoreAuthHeader) throws Exception {
        HashMap<Object, Object> urlProps = new HashMap<>();
        APFBaseCredentialProcessor credentialProcessor;
        Row authCredentialTypeRow = null;

        urlProps.put("URL_NAME", urlName);
        urlProps.put("AUTH_PROPS", authProps);

        boolean isCustom = authProps.optBoolean("IS_CUSTOM");
        if (isCustom) {
            // Custom connections pick the processor by CREDENTIAL_PROCESSOR name, default
            // BASE_CREDENTIAL_PROCESSOR, and leave authCredentialTypeRow null.
            credentialProcessor = getCredentialProcessor(authProps.optString("CREDENTIAL_PROCESSOR", "BASE_CREDENTIAL_PROCESSOR"));
        } else {
            authCredentialTypeRow = getAuthCredentialTypeRow(authProps, credential);
            credentialProcessor = getCredentialProcessor((Long) authCredentialTypeRow.get("PROCESSOR_ID"), authCredentialTypeRow);
        }

        urlProps.put("CREDENTIAL_PROCESSOR", credentialProcessor);

        // Each ignore flag is added only when true; otherwise its key is absent from urlProps.
        if (isIgnoreAuthHeader) {
            urlProps.put("IGNORE_AUTH_HEADER", true);
        }

        if (isIgnoreBodyContent) {
            urlProps.put("IGNORE_BODY_CONTENT", true);
        }

        APFActionInput actionInput = new APFActionInput(getActionExecutionIdByMethod(actionName, authCredentialTypeRow, isCustom));
        actionInput.setBaseCredential(credential);
        actionInput.setURLValues(urlProps);

        return actionInput;
    }

    /**
     * Maps a processor name to its implementation class name in APFCredentialProcessors, then
     * builds it with no type row.
     */
    private static APFBaseCredentialProcessor getCredentialProcessor(String credentialProcessor) throws Exception {
        String credentialProcessorImpl = (String) DBUtil.getColumnValue("APFCredentialProcessors", "PROCESSOR_IMPL", new Criteria(Column.getColumn("APFCredentialProcessors", "PROCESSOR_NAME"), credentialProcessor, QueryConstants.EQUAL));

        return getCredentialProcessor(credentialProcessorImpl, null);
    }

    private static APFBaseCredentialProcessor getCredentialProcessor(Long credentialProcessorId, Row authCredentialTypeRow) throws Exception {
        String credentialProcessorImpl = (String) DBUtil.getColumnValue("APFCredentialProcessors", "PROCESSOR_IMPL", new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "PROCESSOR_ID"), credentialProcessorId, QueryConstants.EQUAL));

        return getCredentialProcessor(credentialProcessorImpl, authCredentialTypeRow);
    }

    /**
     * The class name is resolved through WhitelistedReflectionHandler with the
     * APFBaseCredentialProcessor class name passed alongside; getConstructor needs a public
     * constructor taking one Row, which receives null for custom connections.
     */
    private static APFBaseCredentialProcessor getCredentialProcessor(String credentialProcessor, Row authCredentialTypeRow) throws Exception {
        return (APFBaseCredentialProcessor) new WhitelistedReflectionHandler().forName(credentialProcessor, APFBaseCredentialProcessor.class.getName(), (String) null).getConstructor(Row.class).newInstance(authCredentialTypeRow);
    }

    private static Row getAuthCredentialTypeRow(JSONObject additionalProps, BaseCredential credential) throws Exception {
        // Precedence for finding the type row: an explicit APP_AUTH_CREDENTIAL_TYPE_ID, then
        // APP_ID, then the credential's own mapping; null only when none of these is available and
        // the credential is null.
        if (additionalProps.has("APP_AUTH_CREDENTIAL_TYPE_ID")) {
            return APFCredentialUtil.getAppAuthCredentialsRow(additionalProps.getLong("APP_AUTH_CREDENTIAL_TYPE_ID"));
        } else if (additionalProps.has("APP_ID")) {
            return APFCredentialUtil.getAppAuthCredentialsRowForApp(additionalProps.getLong("APP_ID"));
        } else if (credential == null) {
            return null;
        }
        return APFCredentialUtil.getAppAuthCredentialsRowFromCredentialId(credential.getAuthCredentialId());
    }

    private static Long getActionExecutionIdByMethod(String actionName, Row appAuthCredentialTypeRow, boolean isCustom) throws Exception {
        // Maps the action to an execution method name and returns the ACTION_EXECUTION_ID of the
        // first APFActionExecutions row with that name.
        String executionName = "";

        if (isCustom) {
            // Custom connections use apfCustomConnectionPost for AUTHORIZE and RENEW and
            // apfCustomConnectionFetch for every other action.
            executionName = "apfCustomConnectionFetch";

            if (actionName.equals("AUTHORIZE") || actionName.equals("RENEW")) {
                executionName = "apfCustomConnectionPost";
            }

        } else {
            // App connections use apfConnectionPost for AUTHORIZE, and for RENEW only when the app
            // name equals the literal compared below; every other action or app uses
            // apfConnectionFetch.
            executionName = "apfConnectionFetch";

            if (actionName.equals("AUTHORIZE")) {
                executionName = "apfConnectionPost";

            } else if (actionName.equals("RENEW")) {
                // The type row is read for its APP_ID only on this RENEW branch; the app name
                // comes from APFAppHandler.
                if (APFAppHandler.getAppName((Long) appAuthCredentialTypeRow.get("APP_ID")).equals("AZURE_DIRECTORY"))
                    executionName = "apfConnectionPost";
            }
        }

        return (Long) DBUtil.getFirstRow("APFActionExecutions", new Criteria(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_METHOD"), executionName, QueryConstants.EQUAL)).get("ACTION_EXECUTION_ID");
    }


    /**
     * Runs RENEWAL or VALIDATION on a credential and writes ACTION_STATUS into the caller's
     * response; any other ACTION_NAME leaves the response as it was. Failures add an errors array
     * to the response instead of throwing.
     */
    public static JSONObject credentialAction(JSONObject details, JSONObject response) throws Exception {
        try {
            Long authCredentialId = details.getLong("AUTH_CREDENTIAL_ID");
            String action = details.getString("ACTION_NAME");
            // Custom connections act under the CUSTOM_APPLICATION consumer name, others under
            // APPLICATION.
            String consumerName = details.optBoolean("IS_CUSTOM") ? "CUSTOM_APPLICATION" : "APPLICATION";

            if (action.equals("RENEWAL")) {
                BaseCredential credential = CredentialHandler.getCredential(authCredentialId);
                response.put("ACTION_STATUS", CredentialHandler.renewCredential(credential, consumerName));
            } else if (action.equals("VALIDATION")) {
                // VALIDATION loads the credential with the consumer name and passes details
                // through to CredentialHandler.validate; RENEWAL loads it by id only.
                BaseCredential credential = CredentialHandler.getCredential(authCredentialId, consumerName);
                response.put("ACTION_STATUS", CredentialHandler.validate(credential, details, consumerName));
            }
        } catch (Exception e) {
            JSONArray errorsArray = new JSONArray();
            errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
            response.put("errors", errorsArray);
        }

        return response;
    }

    public static JSONObject destroyCredential(JSONObject request) throws Exception {
        // Deletes a connection unless an app config uses it. Connection props are read before any
        // row is removed and passed to destroyCredential. If deleting the extended props fails,
        // nothing is destroyed and the response has neither IS_DELETED nor errors.
        JSONObject response = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        Long authCredentialId = request.getJSONObject("data").getLong("id");
        JSONObject connectionProps = APFCredentialUtil.getConnectionProps(authCredentialId);

        if (!(isCredentialAssociatedToAppConfig(authCredentialId))) {
            if (deleteExtendedCredential(authCredentialId)) { // if we delete extended parameters, then only we can destroy credential.
                response.put("IS_DELETED", CredentialHandler.destroyCredential(authCredentialId, "APPLICATION", connectionProps));
            }
        } else {
            errorsArray.put(JSONAPIUtil.getErrorObject("appfw.applications.connection.status.connection_associated_with_appconfig"));
            response.put("errors", errorsArray);
        }

        return response;
    }

    /**
     * True when any APFAppConfigVsAuthCredentials row references the credential; a
     * DataAccessException is logged and gives false, which lets destroyCredential go ahead.
     */
    public static boolean isCredentialAssociatedToAppConfig(Long credentialId) {
        try {
            DataObject appVsAuthCredentialDO = DBUtil.getDataObject("APFAppConfigVsAuthCredentials", "AUTH_CREDENTIAL_ID", credentialId);

            return !appVsAuthCredentialDO.isEmpty();
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while checking Credential VS AppConfig Association :: " + e.getMessage(), e);

            return false;
        }

    }

    // delete Credentials of Application Config
    public static boolean destroyCredential(Long appConfigId) throws Exception {
        // Destroys every credential mapped to appConfigId and returns false if any destroy
        // reported false. Credentials whose extended-props delete fails are skipped and do not
        // change the result.
        boolean isDeleteSuccess = true;
        Criteria credentialCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        DataObject credentialMappingDO = CommonUtil.getPersistence().get("APFAppConfigVsAuthCredentials", credentialCriteria);
        Iterator<Row> credentialsDOItr = credentialMappingDO.getRows("APFAppConfigVsAuthCredentials");

        while (credentialsDOItr.hasNext()) {
            Row credentialRow = credentialsDOItr.next();
            Long credentialId = (Long) credentialRow.get("AUTH_CREDENTIAL_ID");

            if (deleteExtendedCredential(credentialId)) { // if we delete extended parameters, then only we can destroy credential.
                // The destroy call comes first in the &&, so every credential is destroyed even
                // after an earlier failure.
                isDeleteSuccess = (CredentialHandler.destroyCredential(credentialId, "APPLICATION", APFCredentialUtil.getConnectionProps(credentialId))) && (isDeleteSuccess);
            }
        }

        return isDeleteSuccess;
    }

    // fetch and update the token once authorised with the code provided
    public static void fetchAndUpdateToken(JSONObject request) throws Exception {
        // Handles the OAuth callback. The state value selects the stored row whose AUTH_DETAILS
        // holds the props saved when the authorization URL was made. Those details are attached to
        // the request, the code is exchanged through the OAUTH2 handler, and the extended rows are
        // saved. Every error is logged and swallowed, so the caller never sees a failure.
        try {
            Row stateRow = Oath2CredentialHandler.getStateRow(request.getString("state"));
            JSONObject authDetails = new JSONObject((String) stateRow.get("AUTH_DETAILS"));

            request.put("AUTH_DETAILS", authDetails);

            // IS_CUSTOM in the saved details decides the module name, matching the consumer names
            // used when the credential was started.
            String moduleName = authDetails.optBoolean("IS_CUSTOM") ? "CUSTOM_APPLICATION" : "APPLICATION";
            Long credentialId = ((Oath2CredentialHandler) CredentialHandler.getInstanceFromType("OAUTH2")).fetchAndUpdateTokenFromAuthCode(request, moduleName);

            // -1 from the handler means no credential was created; throwing sends it to the log
            // below.
            if (credentialId == -1) { // to validate if credential is not created.
                throw new Exception("Auth Credential not Created");
            }

            // The details are normalized before saving, as createCredentialEntry and
            // modifyCredentialEntry also do before their saves.
            APFCredentialUtil.normalizeAuthDetails(authDetails);

            saveExtendedCredential(credentialId, authDetails);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Issue Occurred in Oauth Credential Callback :: " + e.getMessage(), e);
        }
    }

    public static void saveExtendedCredential(Long credentialId, JSONObject authDetails) throws Exception {
        // Takes the type id from authDetails; optLong gives 0 when it is absent.
        saveExtendedCredential(credentialId, authDetails.optLong("APP_AUTH_CREDENTIAL_TYPE_ID"), authDetails);
    }

    // save extended credential properties
    public static void saveExtendedCredential(Long credentialId, Long appAuthCredentialType, JSONObject authDetails) throws Exception {
        // The presence of AUTH_CREDENTIAL_ID in authDetails picks update or insert. An update
        // rewrites the extended-props row and, for app connections, the mapping's type id. An
        // insert looks up the processor id, and for app connections also the endpoint and app,
        // then adds the mapping row and the extended-props row. On any failure, on either path,
        // the credential itself is destroyed and the exception rethrown.
        try {
            JSONObject extendedAuthCredentialProps = new JSONObject();
            JSONObject connectionApplicationMapping = new JSONObject();

            // The whole authDetails object is stored as a JSON string in CONNECTION_PROPS;
            // getConnectionData parses it back.
            extendedAuthCredentialProps.put("CONNECTION_PROPS", authDetails.toString());
            extendedAuthCredentialProps.put("AUTH_CREDENTIAL_ID", credentialId);
            extendedAuthCredentialProps.put("IS_CUSTOM", authDetails.optBoolean("IS_CUSTOM"));
            if (authDetails.has("AUTH_CREDENTIAL_ID")) {
                updateCredentialRow(credentialId, "APFAuthCredExtendedProps", extendedAuthCredentialProps);

                if (!authDetails.optBoolean("IS_CUSTOM")) { // Update only if is not custom.
                    connectionApplicationMapping.put("APP_AUTH_CREDENTIAL_TYPE_ID", authDetails.getLong("APP_AUTH_CREDENTIAL_TYPE_ID"));

                    updateCredentialRow(credentialId, "APFApplicationVsADSAuthCredentialMapping", connectionApplicationMapping);
                }
            } else {
                if (authDetails.optBoolean("IS_CUSTOM")) {
                    // Custom connections record the processor chosen by CREDENTIAL_PROCESSOR,
                    // default BASE_CREDENTIAL_PROCESSOR, and get no mapping row.
                    Long processorId = (Long) DBUtil.getColumnValue("APFCredentialProcessors", "PROCESSOR_ID", new Criteria(Column.getColumn("APFCredentialProcessors", "PROCESSOR_NAME"), authDetails.optString("CREDENTIAL_PROCESSOR", "BASE_CREDENTIAL_PROCESSOR"), QueryConstants.EQUAL));
                    extendedAuthCredentialProps.put("PROCESSOR_ID", processorId);
                } else {
                    // The type row is found by the authDetails type id when present, else by the
                    // appAuthCredentialType argument.
                    Row appVsAuthCredentialTypeRow = DBUtil.getFirstRow("APFAppVsAuthCredentialType", new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), authDetails.optLong("APP_AUTH_CREDENTIAL_TYPE_ID", appAuthCredentialType), QueryConstants.EQUAL));
                    extendedAuthCredentialProps.put("PROCESSOR_ID", appVsAuthCredentialTypeRow.get("PROCESSOR_ID"));
                    extendedAuthCredentialProps.put("API_ENDPOINT_ID", appVsAuthCredentialTypeRow.get("API_ENDPOINT_ID"));
                    connectionApplicationMapping.put("AUTH_CREDENTIAL_ID", credentialId);
                    // The mapping stores the appAuthCredentialType argument, while the row lookup
                    // above prefers the value in authDetails.
                    connectionApplicationMapping.put("APP_AUTH_CREDENTIAL_TYPE_ID", appAuthCredentialType);
                    connectionApplicationMapping.put("APP_ID", appVsAuthCredentialTypeRow.get("APP_ID"));

                    // The mapping row is added before the extended-props row; if the second insert
                    // fails, the catch destroys the credential.
                    DBUtil.addRow("APFApplicationVsADSAuthCredentialMapping", connectionApplicationMapping);
                }

                DBUtil.addRow("APFAuthCredExtendedProps", extendedAuthCredentialProps);
            }
        } catch (Exception e) {
            CredentialHandler.destroyCredential(credentialId, "APPLICATION", authDetails);
            throw e;
        }
    }

    //delete Extended Parameters of Credential
    public static boolean deleteExtendedCredential(Long credentialId) {
        try {
            // Returns DBUtil's delete result; an exception is logged and gives false, which makes
            // every caller here skip destroying the credential.
            return DBUtil.deleteRow("APFAuthCredExtendedProps", new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while deleting Extended Credential :: ", e);

            return false;
        }
    }

    public static JSONArray getScopesArray(String scopes) {
        // Splits a comma list and trims each part. Example: "read, write" gives ["read","write"];
        // "a,b," gives ["a","b"] because split drops trailing empty parts; "" gives [""].
        JSONArray scopesArray = new JSONArray();

        for (String scope : scopes.split(",")) {
            scopesArray.put(scope.trim());
        }

        return scopesArray;
    }

    public static Long createCredentialEntry(Long appCredentialTypeId, JSONObject request) throws Exception {
        // Creates the credential through CredentialHandler and then its extended rows. IS_VALIDATE
        // defaults to true. Custom connections take the type name from AUTH_TYPE_NAME and apps
        // take it from the credential type row. Returns -1 when the handler gives a null id; a
        // save failure destroys the new credential and propagates.
        String moduleName = request.optBoolean("IS_CUSTOM") ? "CUSTOM_APPLICATION" : "APPLICATION";
        Boolean isValidate = request.optBoolean("IS_VALIDATE", Boolean.TRUE);
        String credentialTypeName = request.optBoolean("IS_CUSTOM") ? request.getString("AUTH_TYPE_NAME") : (String) APFCredentialUtil.getAuthCredentialsRow(appCredentialTypeId).get("AUTH_TYPE_NAME");

        // create credential entry object
        Long credentialId = CredentialHandler.createNewCredentialEntry(credentialTypeName, request, -1L, moduleName, isValidate);

        if (credentialId == null) {
            return -1L;
        }

        // The request is normalized in place before its props are saved, so callers see the
        // normalized object afterwards.
        APFCredentialUtil.normalizeAuthDetails(request);

        saveExtendedCredential(credentialId, appCredentialTypeId, request);

        return credentialId;
    }

    // createCredential Entry
    public static void createCredentialEntryAndMapCredential(Long appId, Long appCredentialTypeId, Long appConfigId, List<String> endpoints, JSONObject credentialDetails) throws Exception {
        // Creates one credential per endpoint name from a copy of credentialDetails and maps it to
        // the app config with that endpoint's id. Example: endpoint GRAPH_API with name prod
        // becomes "GRAPH-API-prod". All endpoint rows are loaded once before the loop.
        DataObject endpointDO = CommonUtil.getPersistence().get("APFAPIEndpoints", (Criteria) null);
        String credentialIdentifier = credentialDetails.optString("AUTH_CREDENTIAL_NAME");

        for (String endpoint : endpoints) {
            // Each endpoint gets a fresh copy made through toMap, so the name and visibility set
            // for one endpoint do not carry into the next.
            JSONObject clonedCredentialDetails = new JSONObject(credentialDetails.toMap());

            clonedCredentialDetails.put("AUTH_CREDENTIAL_NAME", endpoint.replaceAll("_", "-") + "-" + credentialIdentifier);

            // MANUALLY HANDLED AS OF NOW
            // Graph API Credential is added new credential entry which is shown in connections for the users
            if (APFAppHandler.isUnsupportedConnectionForApp(appId) && endpoint.equals("GRAPH_API")) {
                clonedCredentialDetails.put("IS_VISIBLE", Boolean.TRUE);
            } else {
                clonedCredentialDetails.put("IS_VISIBLE", Boolean.FALSE);
            }

            Long credentialId = createCredentialEntry(appCredentialTypeId, clonedCredentialDetails);
            // The endpoint id is found by API_ENDPOINT_NAME inside the preloaded endpoint rows
            // rather than by a new query.
            Long endpointId = (Long) endpointDO.getRow("APFAPIEndpoints", new Criteria(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_NAME"), endpoint, QueryConstants.EQUAL, false)).get("API_ENDPOINT_ID");

            APFCredentialUtil.mapCredentialToAppConfig(appConfigId, credentialId, endpointId, false);
        }
    }

    public static void modifyCredentialEntry(JSONObject updateData, Boolean isTypeChange, String newCredentialType) throws Exception {
        // Applies an edit through CredentialHandler with validation on. On success it recomputes
        // and normalizes the connection props and saves them through saveExtendedCredential; a
        // false result throws the invalid_connection_config message key.
        String moduleName = updateData.optBoolean("IS_CUSTOM") ? "CUSTOM_APPLICATION" : "APPLICATION";

        boolean isSuccess = CredentialHandler.updateCredentialEntry(updateData.getLong("AUTH_CREDENTIAL_ID"), updateData, isTypeChange, moduleName, newCredentialType, Boolean.TRUE);

        if (isSuccess) {
            JSONObject updatedConnectionProps = APFCredentialUtil.getUpdatedConnectionProps(updateData); // get updated connection props

            APFCredentialUtil.normalizeAuthDetails(updatedConnectionProps.getJSONObject("CONNECTION_PROPS"));

            saveExtendedCredential(updateData.getLong("AUTH_CREDENTIAL_ID"), updatedConnectionProps.getJSONObject("CONNECTION_PROPS"));
        } else {
            throw new Exception("appfw.applications.connection.status.invalid_connection_config");
        }
    }

    public static void modifyCredentialEntry(List<String> endpoints, JSONObject updateData) throws Exception {
        // For each endpoint, finds the app config's credential for that endpoint, updates it with
        // updateData (IS_VALIDATE defaults to true) and then renews it. It throws at the first
        // endpoint with no credential, and endpoints already handled stay updated.
        DataObject endpointDO = CommonUtil.getPersistence().get("APFAPIEndpoints", (Criteria) null);

        for (String endpoint : endpoints) {
            Long endpointId = (Long) endpointDO.getRow("APFAPIEndpoints", new Criteria(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_NAME"), endpoint, QueryConstants.EQUAL, false)).get("API_ENDPOINT_ID");

            BaseCredential credential = APFCredentialUtil.getAuthCredentialForAppConfig(updateData.getLong("APP_CONFIG_ID"), endpointId, Boolean.FALSE);

            if (credential == null) {
                throw new Exception("Credential object is empty");
            }

            CredentialHandler.updateCredentialEntry(credential.getAuthCredentialId(), updateData, Boolean.FALSE, "APPLICATION", null, updateData.optBoolean("IS_VALIDATE", Boolean.TRUE));

            CredentialHandler.renewCredential(credential, "APPLICATION");
        }

    }

    //get the old values for connections in data migration module
    public static JSONObject getOldConnectionConfiguration(Long authCredentialId, JSONObject oldConfiguration, List<String> attributeKeys) {
        // An id of 0 means there is no stored connection: the given configuration is returned as
        // is, or null when it is empty.
        if (authCredentialId == 0L) {
            return oldConfiguration.isEmpty() ? null : oldConfiguration;
        }

        try {
            Criteria criteria = new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL);
            DataObject connectionDO = CommonUtil.getPersistence().get("APFApplicationVsADSAuthCredentialMapping", criteria);
            Row connectionRow = connectionDO.getRow("APFApplicationVsADSAuthCredentialMapping");
            // With no mapping row the configuration is returned unchanged.
            if (connectionRow != null) {
                List<String> columnList = connectionRow.getColumns();
                JSONObject connectionProps = APFCredentialUtil.getConnectionProps(authCredentialId);

                // Each key is read from the mapping-row column when the row has that column, else
                // from the connection props; opt gives null for a missing key, and org.json put
                // with null removes that key from oldConfiguration.
                for (int index = 0; index < attributeKeys.size(); index++) {
                    if (columnList.contains(attributeKeys.get(index))) {
                        oldConfiguration.put(attributeKeys.get(index), connectionRow.get(attributeKeys.get(index)));
                    } else {
                        oldConfiguration.put(attributeKeys.get(index), connectionProps.opt(attributeKeys.get(index)));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting old configuration for connection :: " + e.getMessage(), e);
        }

        return oldConfiguration;
    }

    // get Oauth Authorization URL
    public static JSONObject getOauthAuthorizationURL(JSONObject details) throws Exception {
        // With no flow row and no request, a non-custom connection takes the default-scope branch
        // and the redirect URI is built without a request.
        return getOauthAuthorizationURL(details, null, null);
    }

    public static JSONObject getOauthAuthorizationURL(JSONObject details, Row oauthFlowRow, HttpServletRequest httpServletRequest) throws Exception {
        // Builds the OAuth authorization info. It loads the app's credential types and OAuth
        // client mapping and preprocesses the details. It then assembles the token details carried
        // through authorization, resolves the authorization URL, and asks the OAUTH2 handler.
        // APP_ID defaults to -1 when absent, as for custom connections, so the query then matches
        // no app.
        Long appId = details.optLong("APP_ID", -1L);
        // The left join to APFAppVsOauthClientMapping means an app with no OAuth client still
        // returns its credential type rows.
        SelectQuery query = DBUtil.getJoinQuery("APFApplications", "APFAppVsAuthCredentialType", "APP_ID", "APP_ID", Join.INNER_JOIN, null);
        query.addJoin(new Join("APFAppVsAuthCredentialType", "ADSAuthCredentialTypes", new String[]{"AUTH_TYPE_ID"}, new String[]{"AUTH_TYPE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("APFAppVsAuthCredentialType", "APFAppVsOauthClientMapping", new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("APFAppVsOauthClientMapping", "APP_OAUTH_CREDENTIAL_CLIENT_ID"));
        query.addSelectColumn(Column.getColumn("APFAppVsOauthClientMapping", "APP_AUTH_CREDENTIAL_TYPE_ID"));
        query.addSelectColumn(Column.getColumn("APFAppVsOauthClientMapping", "OAUTH_CREDENTIAL_CLIENT_ID"));
        query.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        query.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
        query.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"));
        query.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"));

        // This criterion replaces the null passed to getJoinQuery and limits rows to the app's
        // credential types.
        query.setCriteria(new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId, QueryConstants.EQUAL));

        APFCommonUtil.appendServiceEndpoint(query);

        DataObject appVsOauthClientMappingDO = CommonUtil.getPersistence().get(query);

        Row oauthCredentialMappingRow = appVsOauthClientMappingDO.getRow("APFAppVsOauthClientMapping");
        Row authCredentialsRow = appVsOauthClientMappingDO.getRow("ADSAuthCredentialTypes");
        boolean isCustom = details.optBoolean("IS_CUSTOM");
        // Non-custom connections need the app's type row for AUTH_TYPE_NAME; custom ones use the
        // submitted name.
        String authTypeName = isCustom ? details.getString("AUTH_TYPE_NAME") : (String) authCredentialsRow.get("AUTH_TYPE_NAME");
        BaseCredentialHandler credentialHandler = CredentialHandler.getInstanceFromType(authTypeName);

        if (!isCustom) {
            // App connections are first run through the default processor of their credential
            // type, and its result replaces details.
            details = APFCredentialUtil.getAppDefaultCredentialProcessor(details.getLong("APP_AUTH_CREDENTIAL_TYPE_ID")).preProcess(details);
        }

        // The app implementation's preprocessing runs only when the query found rows, since it
        // needs the app name from them.
        if (!appVsOauthClientMappingDO.isEmpty()) {
            ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).preProcessConnectionProps(details, (String) (appVsOauthClientMappingDO.getRow("APFApplications")).get("APP_NAME"));
        }

        JSONObject tokenDetails = new JSONObject();

        if (appId != -1L) // if appId is present only set APP ID
            tokenDetails.put("APP_ID", appId);

        // Visibility and persistence default to true unless details say otherwise.
        tokenDetails.put("IS_VISIBLE", details.optBoolean("IS_VISIBLE", Boolean.TRUE));
        tokenDetails.put("IS_PERSIST", details.optBoolean("IS_PERSIST", Boolean.TRUE));
        // STATE is copied only when present.
        if (details.has("STATE")) {
            tokenDetails.put("STATE", details.getString("STATE"));
        }

        tokenDetails.put("IS_CREDENTIAL_ROTATABLE", Boolean.TRUE);

        APFAPIURLBean urlBuilder;

        // With an app id the URL comes from the app's AUTHORIZATION_URL definition; otherwise a
        // GET builder is made from the AUTHORIZE_URL the details supply.
        if (appId != -1L) {
            urlBuilder = new APFAPIURLBean(appId, "AUTHORIZATION_URL").build();
        } else {
            urlBuilder = new APFAPIURLBean((String) details.get("AUTHORIZE_URL"), null, "GET", false, null); // construct url builder manually for user to acess
        }

        // processBaseURL fills the URL from both details and tokenDetails.
        urlBuilder.processBaseURL(details, tokenDetails);

        APFAPIBean apiBuilder = new APFAPIBean(urlBuilder);

        details.put("AUTHORIZATION_URL", urlBuilder.getAbsoluteURL());
        // A REDIRECT_URI already in details is kept; otherwise one is built from the current
        // request.
        details.put("REDIRECT_URI", details.optString("REDIRECT_URI", APFCredentialUtil.getRedirectUri(httpServletRequest)));

        // The OAuth client id is added only when the left join found a client mapping.
        if (oauthCredentialMappingRow != null) {
            details.put("OAUTH_CREDENTIAL_CLIENT_ID", oauthCredentialMappingRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
        }

//		CHECK FOR CREDENTIAL DATA
        tokenDetails.put("AUTH_CREDENTIAL_NAME", details.opt("AUTH_CREDENTIAL_NAME"));
        // AUTH_CREDENTIAL_ID is present only on edits; the modify path puts it into details before
        // calling here.
        if (details.has("AUTH_CREDENTIAL_ID")) {
            tokenDetails.put("AUTH_CREDENTIAL_ID", details.get("AUTH_CREDENTIAL_ID"));
        }

        JSONUtil.mergeJSON(details, tokenDetails, Boolean.FALSE);

        // An app connection with no flow row uses the handler overload without explicit scopes.
        // Otherwise scopes are explicit: custom ones come from the comma-separated SCOPES, and app
        // ones from the flow row's SCOPES JSON array string.
        if (oauthFlowRow == null && !isCustom) {
            return ((Oath2CredentialHandler) credentialHandler).getAuthorizationInfo(details, apiBuilder.getQueryParams(), "APPLICATION", tokenDetails);
        } else {
            JSONArray scopesArray = details.optBoolean("IS_CUSTOM") ? getScopesArray(details.getString("SCOPES")) : new JSONArray((String) oauthFlowRow.get("SCOPES"));

            // CLIENT_ID is preferred over CLIENT_KEY and CLIENT_SECRET over SECRET_KEY; when both
            // names are missing the value is "".
            tokenDetails.put("CLIENT_KEY", details.optString("CLIENT_ID", details.optString("CLIENT_KEY")));
            tokenDetails.put("SECRET_KEY", details.optString("CLIENT_SECRET", details.optString("SECRET_KEY")));
            String consumerName = isCustom ? "CUSTOM_APPLICATION" : "APPLICATION";

            return ((Oath2CredentialHandler) credentialHandler).getAuthorizationInfo(details, apiBuilder.getQueryParams(), consumerName, scopesArray, tokenDetails);
        }
    }

    public static boolean dropAppCredentials(Long appId) throws Exception {
        // Destroys every credential mapped to the app with empty props and always returns true.
        // Credentials whose extended-props delete fails are left in place.
        DataObject appCredentialDO = CommonUtil.getPersistence().get("APFApplicationVsADSAuthCredentialMapping", new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_ID"), appId, QueryConstants.EQUAL));
        if (!appCredentialDO.isEmpty()) {
            Iterator<Row> appCredentialItr = appCredentialDO.getRows("APFApplicationVsADSAuthCredentialMapping");

            while (appCredentialItr.hasNext()) {
                Row appCredentialRow = appCredentialItr.next();
                Long authCredentialId = (Long) appCredentialRow.get("AUTH_CREDENTIAL_ID");
                if (deleteExtendedCredential(authCredentialId)) { // if we delete extended parameters, then only we can destroy credential.
                    CredentialHandler.destroyCredential(authCredentialId, "APPLICATION", new JSONObject());
                }

            }
        }

        return true;
    }

    public static APFAPIURLBean getUrlBuilder(JSONObject authProps, String urlName) throws Exception {
        // Requires APP_ID in authProps and builds with a null endpoint id, then fills the base URL
        // from authProps alone.
        APFAPIURLBean authURLBuilder = new APFAPIURLBean(authProps.getLong("APP_ID"), urlName, null).build();

        authURLBuilder.processBaseURL(authProps);

        return authURLBuilder;
    }

    public static APFAPIURLBean getUrlBuilder(JSONObject authProps, String urlName, BaseCredential credential) throws Exception {
        // Works out app id, endpoint id and base-URL props from the credential's mappings. The
        // endpoint comes from the app-config mapping, then from the ENDPOINT name. The app id
        // comes from authProps, then the app mapping, then the app config.
        Long appId = null, apiEndpointId = null, appConfigId = null;

        Row connectionMappingRow = APFCredentialUtil.getAppVsConnectionMappingRow(credential.getAuthCredentialId());
        Row appConfigVsCredentialMappingRow = APFCredentialUtil.getAppConfigVsAuthCredentialMappingRow(credential.getAuthCredentialId());

        if (appConfigVsCredentialMappingRow != null) {
            apiEndpointId = (Long) appConfigVsCredentialMappingRow.get("API_ENDPOINT_ID");
            appConfigId = (Long) appConfigVsCredentialMappingRow.get("APP_CONFIG_ID");
        }

        if (apiEndpointId == null && authProps.has("ENDPOINT")) {
            // The ENDPOINT name is matched exactly against API_ENDPOINT_NAME, and only when the
            // app-config mapping gave no endpoint.
            apiEndpointId = (Long) DBUtil.getRowFromTable("APFAPIEndpoints", new Criteria(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_NAME"), authProps.getString("ENDPOINT"), QueryConstants.EQUAL)).get("API_ENDPOINT_ID");
        }

        if (authProps.has("APP_ID")) { // props are provided from user
            appId = authProps.getLong("APP_ID");
        } else if (connectionMappingRow != null) {
            appId = (Long) connectionMappingRow.get("APP_ID");
        } else { // if mapping row is null and from action of appconfig
            appId = APFAppHandler.getAppIdFromAppConfigId(appConfigId);
        }

        APFAPIURLBean authURLBuilder = new APFAPIURLBean(appId, urlName, apiEndpointId).build();

        // The base URL has three sources. With no mapping of either kind authProps is used alone.
        // With an app mapping, authProps is merged with the mapping row's CONNECTION_PROPS.
        // Otherwise the URL keys come from the app config.
        if (connectionMappingRow == null && appConfigId == null) { // if mapping row is null , then its from application creation where we are using its own connection properties
            authURLBuilder.processBaseURL(authProps);
        } else if (connectionMappingRow != null) {
            authURLBuilder.processBaseURL(JSONUtil.mergeJSON(authProps, new JSONObject((String) connectionMappingRow.get("CONNECTION_PROPS")), false));
        } else { // from appconfig
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");

            authURLBuilder.processBaseURL(apfApplicationImpl.getAMURLKeys(appConfigId));
        }

        return authURLBuilder;
    }
}
