// Stand-in for the maker's credential framework: creates, reads, updates, renews and removes the credentials kept in ADSAuthCredentials (type in ADSAuthCredentialTypes, whose BASIC, OAUTH2 and KEYS rows it adds on first use; the fields as JSON in ADSAuthCredentialData.CREDENTIAL_DATA, expiry in its EXPIRY_TIME field). Two-factor checks of the maker's sign-in service are not available and are refused.
package com.calvodex.ads.fw.common.credentials;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

public class CredentialHandler {

    private static final String TABLE = "ADSAuthCredentials";
    private static final String TYPES = "ADSAuthCredentialTypes";
    private static final String DATA = "ADSAuthCredentialData";
    private static final String[][] BUILT_IN_TYPES = {{"1", "BASIC", "ADSBasicAuthCredentials"}, {"2", "OAUTH2", "ADSOAuth2AuthCredentials"}, {"3", "KEYS", "ADSKeyAuthCredentials"}};

    private static Row typeRow(String column, Object value) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        if (persistence.get(TYPES, (Criteria) null).isEmpty()) {
            DataObject typesDO = persistence.constructDataObject();
            for (String[] type : BUILT_IN_TYPES) {
                Row row = new Row(TYPES);
                row.set("AUTH_TYPE_ID", type[0]);
                row.set("AUTH_TYPE_NAME", type[1]);
                row.set("CONFIG_TABLE_NAME", type[2]);
                typesDO.addRow(row);
            }
            persistence.add(typesDO);
        }
        return persistence.get(TYPES, new Criteria(Column.getColumn(TYPES, column), String.valueOf(value), 0)).getFirstRow(TYPES);
    }

    private static Row dataRow(Long authCredentialId) throws Exception {
        return CommonUtil.getPersistence().get(DATA, new Criteria(Column.getColumn(DATA, "AUTH_CREDENTIAL_ID"), authCredentialId, 0)).getFirstRow(DATA);
    }

    private static Row credentialRow(Long authCredentialId) throws Exception {
        return CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "AUTH_CREDENTIAL_ID"), authCredentialId, 0)).getFirstRow(TABLE);
    }

    public static Long getAuthTypeId(String authTypeName) throws Exception {
        Row row = typeRow("AUTH_TYPE_NAME", authTypeName);
        return row == null ? null : Long.valueOf(String.valueOf(row.get("AUTH_TYPE_ID")));
    }

    public static BaseCredentialHandler getInstanceFromType(String authTypeName) {
        return "OAUTH2".equals(authTypeName) ? new Oath2CredentialHandler() : new BaseCredentialHandler(authTypeName);
    }

    public static BaseCredential getCredential(Long authCredentialId) throws Exception {
        Row row = credentialRow(authCredentialId);
        if (row == null) {
            return null;
        }
        String type = (String) typeRow("AUTH_TYPE_ID", row.get("AUTH_TYPE_ID")).get("AUTH_TYPE_NAME");
        JSONObject data = new JSONObject((String) dataRow(authCredentialId).get("CREDENTIAL_DATA"));
        Long expiry = data.has("EXPIRY_TIME") ? data.getLong("EXPIRY_TIME") : null;
        String name = (String) row.get("AUTH_CREDENTIAL_NAME");
        switch (type) {
            case "OAUTH2": return new Oauth2Credentials(authCredentialId, name, type, data, expiry);
            case "KEYS": return new KeyBasedCredentials(authCredentialId, name, type, data, expiry);
            default: return new BasicCredentials(authCredentialId, name, type, data, expiry);
        }
    }

    public static BaseCredential getCredential(Long authCredentialId, String consumerName) throws Exception {
        return getCredential(authCredentialId, consumerName, new JSONObject());
    }

    /** The credential for a consumer; an expired one is renewed first when it can be. */
    public static BaseCredential getCredential(Long authCredentialId, String consumerName, JSONObject additionalProps) throws Exception {
        BaseCredential credential = getCredential(authCredentialId);
        if (credential != null && credential.getCredentialHandlerInstance().isCredentialExpired(credential) && renewCredential(credential, consumerName, additionalProps)) {
            credential = getCredential(authCredentialId);
        }
        return credential;
    }

    public static Long getCredentialId(String authCredentialName) throws Exception {
        Row row = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "AUTH_CREDENTIAL_NAME"), authCredentialName, 0)).getFirstRow(TABLE);
        return row == null ? null : (Long) row.get("AUTH_CREDENTIAL_ID");
    }

    /** Throws when another credential already has the request's AUTH_CREDENTIAL_NAME. */
    public static boolean isCredentialNameExist(JSONObject request) throws Exception {
        Long existingId = request.has("AUTH_CREDENTIAL_NAME") ? getCredentialId(request.getString("AUTH_CREDENTIAL_NAME")) : null;
        if (existingId != null && existingId != request.optLong("AUTH_CREDENTIAL_ID", -1L)) {
            throw new Exception("appfw.applications.connection.status.connection_name_exists");
        }
        return false;
    }

    public static boolean isCredentialRenewable(long authCredentialId) throws Exception {
        BaseCredential credential = getCredential(authCredentialId);
        return credential instanceof Oauth2Credentials && credential.credentialJson(Boolean.FALSE).has("TOKEN_URL");
    }

    /** Stores a new credential of the type from the request's fields; null when validation fails. */
    public static Long createNewCredentialEntry(String authTypeName, JSONObject request, long authCredentialId, String moduleName, Boolean isValidate) throws Exception {
        Long typeId = getAuthTypeId(authTypeName);
        if (typeId == null || (isValidate && !getInstanceFromType(authTypeName).isValid(request))) {
            return null;
        }
        Persistence persistence = CommonUtil.getPersistence();
        DataObject credentialDO = persistence.constructDataObject();
        Row row = new Row(TABLE);
        row.set("AUTH_CREDENTIAL_NAME", request.optString("AUTH_CREDENTIAL_NAME", authTypeName + "-" + System.currentTimeMillis()));
        row.set("AUTH_TYPE_ID", typeId.toString());
        row.set("AUTH_CREDENTIAL_STATUS", "1");
        row.set("IS_VISIBLE", request.optBoolean("IS_VISIBLE", true));
        credentialDO.addRow(row);
        persistence.add(credentialDO);
        Long newCredentialId = (Long) row.get("AUTH_CREDENTIAL_ID");
        DataObject dataDO = persistence.constructDataObject();
        Row dataRow = new Row(DATA);
        dataRow.set("AUTH_CREDENTIAL_ID", newCredentialId);
        dataRow.set("MODULE_NAME", moduleName);
        dataRow.set("CREDENTIAL_DATA", request.toString());
        dataDO.addRow(dataRow);
        persistence.add(dataDO);
        return newCredentialId;
    }

    /** Merges the data into the stored fields (replaces them on a type change); false when invalid. */
    public static boolean updateCredentialEntry(long authCredentialId, JSONObject updateData, Boolean isTypeChange, String moduleName, String newAuthTypeName, Boolean isValidate) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject credentialDO = persistence.get(TABLE, new Criteria(Column.getColumn(TABLE, "AUTH_CREDENTIAL_ID"), authCredentialId, 0));
        Row row = credentialDO.getFirstRow(TABLE);
        if (row == null) {
            return false;
        }
        DataObject dataDO = persistence.get(DATA, new Criteria(Column.getColumn(DATA, "AUTH_CREDENTIAL_ID"), authCredentialId, 0));
        Row dataRow = dataDO.getFirstRow(DATA);
        JSONObject data = isTypeChange ? new JSONObject() : new JSONObject((String) dataRow.get("CREDENTIAL_DATA"));
        for (String key : updateData.keySet()) {
            data.put(key, updateData.get(key));
        }
        String typeName = isTypeChange && newAuthTypeName != null ? newAuthTypeName : (String) typeRow("AUTH_TYPE_ID", row.get("AUTH_TYPE_ID")).get("AUTH_TYPE_NAME");
        if (isValidate && !getInstanceFromType(typeName).isValid(data)) {
            return false;
        }
        row.set("AUTH_TYPE_ID", getAuthTypeId(typeName).toString());
        if (updateData.has("AUTH_CREDENTIAL_NAME")) {
            row.set("AUTH_CREDENTIAL_NAME", updateData.getString("AUTH_CREDENTIAL_NAME"));
        }
        credentialDO.updateRow(row);
        persistence.update(credentialDO);
        dataRow.set("CREDENTIAL_DATA", data.toString());
        dataDO.updateRow(dataRow);
        persistence.update(dataDO);
        return true;
    }

    public static boolean destroyCredential(Long authCredentialId, String consumerName, JSONObject additionalProps) throws Exception {
        if (credentialRow(authCredentialId) == null) {
            return false;
        }
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(DATA, "AUTH_CREDENTIAL_ID"), authCredentialId, 0));
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TABLE, "AUTH_CREDENTIAL_ID"), authCredentialId, 0));
        return true;
    }

    public static boolean renewCredential(BaseCredential credential, String consumerName) throws Exception {
        return renewCredential(credential, consumerName, new JSONObject());
    }

    /** Only OAuth 2 credentials renew (through their token URL); others report false. */
    public static boolean renewCredential(BaseCredential credential, String consumerName, JSONObject additionalProps) throws Exception {
        return credential instanceof Oauth2Credentials && new Oath2CredentialHandler().renew((Oauth2Credentials) credential);
    }

    /** True when the credential holds the fields its type needs and has not expired. */
    public static boolean validate(BaseCredential credential, JSONObject additionalProps, String consumerName) {
        BaseCredentialHandler handler = credential.getCredentialHandlerInstance();
        return handler.isValid(credential.credentialJson(Boolean.FALSE)) && !handler.isCredentialExpired(credential);
    }

    public static Long processTFARequestForCredential(Long tfaAuthId, String clientIdentifierExpression, JSONObject request, String consumerName) throws Exception {
        throw new Exception("appfw.applications.credential.tfa_not_available");
    }

    public static JSONObject validateTFAResponse(JSONObject request, Long tfaAuthId, long tfaBufferId, String authTypeName, String clientIdentifierExpression, String consumerName, Boolean isNewCredential) throws Exception {
        throw new Exception("appfw.applications.credential.tfa_not_available");
    }
}
