/*
 * Declares the calls the application framework makes into the hosting product: directory and
 * product URLs, SAML and OAuth sign-in hooks, account linking, entity assignment, user and
 * attribute lookups, and checks around adding, disabling and deleting configurations. Framework
 * code gets the one implementation from ObjectFactory and casts it to this type;
 * APFOAuthUtils.getIssuer and APFOAuthRequestHandler.getOAuthRequestUser both work this way. The
 * interface holds no state, and no call order is set here.
 */
package com.calvodex.wsmfw.apf.integration.interfaces;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the application framework needs from the product that hosts it. The product registers its
 * implementation (normally a subclass of APFAbstractIntegrationImpl) under the ObjectFactory key
 * "APF_APPLICATIONS".
 */
public interface APFIntegrationInterface {

    /**
     * Only the methods that declare throws Exception can raise checked exceptions; the others,
     * such as getProductName, can fail only with unchecked ones, so callers need no try block for
     * them.
     */
    Long getDirectoryId() throws Exception;
    String getProductName();
    /**
     * This value is the base of every OAuth issuer: APFOAuthUtils.getIssuer appends "/sso/oauth/"
     * and the identifier directly, so a base ending in "/" gives an issuer with two slashes at
     * that point.
     */
    String getProductAccessURL();
    String getCredentialOauthCallbackURI(HttpServletRequest httpServletRequest);
    /**
     * Overload of the no-argument form, chosen by the flag; APFOAuthUtils.getIssuer builds issuers
     * from the no-argument form only.
     */
    String getProductAccessURL(boolean isRedirectURI);
    JSONObject getProxySettings();
    String getSamlURLPath(String appName, String ssoType, String key);
    Integer getDefaultSamlCertVal();
    boolean checkDomainNameValidation();
    boolean assignPolicyWhileAppAddition();
    boolean isBulkAssignmentSupported();
    boolean isHttpsEnabledInAccessUrl();
    /**
     * Raw ArrayList, so callers cast each element. This is separate from
     * APFEntityAssignmentInterface.getMappedAppConfigIds, which takes only the entity id.
     */
    ArrayList getMappedAppConfigIds(String key, Long id);
    Criteria getAppConfigListCritForEntityMapping();
    Long getDefaultDirectoryTypeId();
    boolean isDirectoriesConfigured(Long id);
    String getDefaultDirSrcAttributesforApp();
    JSONObject getMappedADUserDetails(Long appConfigId, String loginName, ArrayList list);
    JSONObject getMultiADDomainList();
    String getDefaultDirSrcAttributeName(Long id);
    void linkAccount(JSONObject linkConfigJson) throws Exception;
    void unLinkAccount(Long appAcctId, Long appConfigId) throws Exception;
    String getCustomizedDate(Long time);
    boolean isAccountLinked(Long appAcctId, Long appConfigId);
    String getLinkedAccountUserName(Long appAcctId, Long appConfigId);
    boolean isAppAssignedForEntity(Long catId, Long appConfigId);
    JSONObject getSSORediectUrls();
    JSONObject getUserLoginDetails(Long appConfigId, HttpServletRequest request);
    void postActionOfSAMLLogin(HttpServletRequest request, JSONObject params);
    void postOAuthLogin(HttpServletRequest request);
    JSONArray getAvailableAssignmentModules();
    /**
     * The entity string picks the handler whose assignEntityDetails and unassignEntityDetails take
     * one configuration id and a JSONArray of entity ids.
     */
    APFEntityAssignmentInterface getInstanceForEntity(String entity);
    boolean isValidOAuthReqUri(String oauthReqUri);
    void handlePersistence(String subDomain);
    void addOAuthCookieSession(Long appConfigId,String oauthRequestId,HttpServletRequest req,HttpServletResponse res);
    void deleteOAuthCookieSession(HttpServletRequest req,HttpServletResponse res);
    boolean isAllowHostDetails(JSONObject linkConfigJson);
    JSONObject getUserDetails(Long userId);
    /**
     * APFOAuthRequestHandler.getOAuthRequestUser turns a null result into -1, so returning null
     * here means the request has no product user.
     */
    Long getCurrentUserId();
    String getProductHome();
    boolean validateCapabilityCheck(Set<String> capabilities, boolean editMode);
    void handlePostConfigDisable(Long appConfigId);
    boolean isUserLicensed(Long userID);
    SelectQuery getAppUserAssignmentQuery(SelectQuery appUserAssignmentQuery, String appTableName,String appTableColIndetifier);
    JSONObject getOauthUserInfo(Long userId, Long appConfigId, JSONObject userAttributeList, JSONObject oauthAttributeList) throws Exception;
    void preProcessConnectionProps(JSONObject linkPropJSON, String linkedApp);
    JSONObject getUserAttributeValues(Long userId, Object[] attributesList, Long attributeType) throws Exception;
    List<String> getSupportedEntitiesList();
    List<Long> fetchCurrentUserGroupIds();
    void addCredentialRotationJob();
    JSONObject preDeleteCheck(Long appConfigId) throws Exception;
    void setDefaultAccountLinkingSettings(Long appConfigId) throws Exception;
    /**
     * Overload of the single-JSON form below. This one takes the configuration, template, users
     * and product list as separate arguments, and neither form declares a checked exception.
     */
    JSONObject initiateAccessMgmtTask(Long appConfigId,Long appTemplateId, JSONArray userList, JSONObject JsonproductList,String userName);
    Set<Long> getConfiguredAppIds() throws Exception;
    void updateValidStatusForApp(Long appConfigId) throws Exception;
    JSONObject getAttributeProps(Long attributeId);
    Long getAttributeID(Long appConfigId, String attributeName);
    JSONArray getAMProvisionedApps();
    JSONObject getApplicationsTemplates(JSONObject requestObj) throws Exception;
    JSONObject getDirectoryUserAttributes();
    JSONObject initiateAccessMgmtTask(JSONObject requestJSON);
    JSONObject getMappedUserAttrDetails(String loginName, JSONObject attributeList) throws Exception;
    Long getUniversalDirectoryAppConfigId() throws Exception;
    String getCurrentUserPrimaryEmail();
    JSONObject getAMURLKeys(Long appConfigId) throws Exception;
    JSONObject validateTFAResponse(JSONObject requestObject) throws Exception;
    /**
     * Gets the APFAppHandler.APFAppAction that is about to run, and may throw any Exception back
     * to its caller.
     */
    void preActionCheck(Long appConfigId, APFAppHandler.APFAppAction action) throws Exception;
    String generatePassword(JSONObject JsonproductList);
    Boolean isTechnicianAuthorizedForApp(Long appConfigId, JSONObject requestObj);
    boolean isUpdateUserAllowedWhileCreateUser();
    String getMappedUserName(JSONObject userLoginDetails);
    boolean isScimAdvConfigSupported(Long appConfigId);
    boolean isSSOLoginRequest(HttpServletRequest request);
    long auditApplicationAccess(HttpServletRequest request, JSONObject auditParams);
    String getDefaultValueForKey(String key);
    boolean isUserDeleted(long aaaLogin);
    Long getServiceEndpointId();
    boolean preProcessor(JSONObject postParameters, String key, Object value);
    Long getDefaultAttributeIDForSSO();
    Object getOrgPreferenceForSSOKey(String key) throws Exception;
    Object getGroupList(Long userId) throws Exception;
    /**
     * Takes the user's persistence Row and the attributes to fill, and returns the result as JSON.
     */
    JSONObject setSSOAttributesValue(Row userRow, Object[] attributeList) throws Exception;
}
