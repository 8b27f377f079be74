/*
 * Supplies default answers for the integration interface, mostly null, false, empty or fixed
 * values, so a subclass overrides only the hooks its product needs. The real logic is SSO and
 * OAuth attribute resolution. getOauthUserInfo and getMappedUserAttrDetails gather attribute
 * names, load the user's AaaUser row and pass it to setSSOAttributesValue. That method wraps each
 * column value in an APFAppResponseAttribute and expands GROUP into a group-name array through
 * getGroupList. Several steps fetch the "APF_APPLICATIONS" implementation from ObjectFactory and
 * call it rather than this instance, so the registered implementation's overrides take part.
 * getGroupList throws the attribute_value_limit_exceeded message when a user has too many groups;
 * the attribute methods rethrow only that error and log and swallow the rest.
 */
package com.calvodex.wsmfw.apf.integration.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.iamapps.server.APFAppResponseAttribute;
import com.calvodex.wsmfw.apf.common.util.APFConstants;
import com.calvodex.wsmfw.apf.groups.server.APFGroupHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthHandler;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class APFAbstractIntegrationImpl implements APFIntegrationInterface {

    private static final Logger LOGGER = Logger.getLogger(APFAbstractIntegrationImpl.class.getName());
    /**
     * Appended to the redirect form of the access URL in getCredentialOauthCallbackURI, so that
     * URI is only usable once a subclass overrides getProductAccessURL(boolean).
     */
    private static final String CREDENTIAL_OAUTH_CALLBACK_PATH = "/access-management-cb" ;  //NO I18n
    
    /**
     * AaaUser column names, requested as attributes in the fallback branch of getOauthUserInfo and
     * read back from its result by the same keys.
     */
    private static final String STATUS = "STATUS"; //NO I18N
    private static final String PRIMARY_EMAIL = "PRIMARY_EMAIL"; //NO I18N
    private static final String FIRST_NAME = "FIRST_NAME"; //NO I18N

    @Override
    public String getProductName() {
        return null;
    }

    @Override
    public String getProductAccessURL() {
        // Delegates with false so the non-redirect form is used, which lets subclasses override
        // only the boolean overload.
        return getProductAccessURL(Boolean.FALSE);
    }

    @Override
    public String getCredentialOauthCallbackURI(HttpServletRequest httpServletRequest) {
        // The request is not consulted; the URI is the redirect form of the access URL followed by
        // the fixed callback path.
        return getProductAccessURL(Boolean.TRUE) + CREDENTIAL_OAUTH_CALLBACK_PATH;
    }

    @Override
    public String getProductAccessURL(boolean isRedirectURI) {
        return null;
    }

    @Override
    public JSONObject getProxySettings() {
        return null;
    }

    @Override
    public String getSamlURLPath(String appName, String ssoType, String key) {
        return null;
    }

    @Override
    public Integer getDefaultSamlCertVal() {
        return 1;
    }
    
    @Override
    public boolean checkDomainNameValidation(){
    	return true;
    }
    
    @Override 
    public boolean assignPolicyWhileAppAddition() 
    {  
    	return false;
    }
    
	@Override
	public boolean isBulkAssignmentSupported() 
	{
		return true;
	}
	
	@Override
	public boolean isHttpsEnabledInAccessUrl()
	{
		return true;
	}

    @Override
    public ArrayList getMappedAppConfigIds(String key, Long id){
        return null;
    }

    @Override
    public Criteria getAppConfigListCritForEntityMapping()
    {
    	return null;
    }

    @Override
    public Long getDefaultDirectoryTypeId()
    {
    	return null;
    }

    @Override
    public boolean isDirectoriesConfigured(Long id)
    {
    	return false;
    }
    @Override
    public String getDefaultDirSrcAttributesforApp()
    {
    	//Directory Source Attribute is not required by Default
        return null;
    }

    @Override
    public JSONObject getMappedADUserDetails(Long appConfigId, String loginName, ArrayList list){
        return null;
    }

    @Override
    public JSONObject getMultiADDomainList(){
    	return null;
    }

    @Override
    public String getDefaultDirSrcAttributeName(Long id){
    	return null;
    }

    @Override
    public void linkAccount(JSONObject linkConfigJson) throws Exception
    {

    }
       
    @Override
    public void unLinkAccount(Long appAcctId, Long appConfigId) throws Exception
	{

    }

    /*
     * Formats the given time in milliseconds as a readable date
     */
    @Override
    public String getCustomizedDate(Long time) {
        Date date = new Date(time);
        // A new SimpleDateFormat is built on each call because instances are not thread-safe. It
        // uses the JVM default locale and time zone with a 12-hour clock and AM/PM marker: in UTC,
        // 0L gives "01 Jan 1970 12:00:00 AM". A null time fails when unboxed in new Date.
        Format format = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a");
        return format.format(date);
    }
    
	@Override
	public boolean isAccountLinked(Long appAcctId, Long appConfigId)
	{
		return false;
	}
	
	@Override
	public String getLinkedAccountUserName(Long appAcctId, Long appConfigId)
	{
		return null;
	}
	
	@Override
        public boolean isAppAssignedForEntity (Long catId, Long appConfigId)
        {
        	return false;
        }
	
	@Override
	public JSONObject getSSORediectUrls() 
	{
		return null;
	}
	
	@Override
	public JSONObject getUserLoginDetails(Long appConfigId, HttpServletRequest request) {
		return null;
	}
	
	@Override
	public void postActionOfSAMLLogin(HttpServletRequest request, JSONObject params) {
	}
	
	@Override
    public void postOAuthLogin(HttpServletRequest request){

	}
    @Override
    public JSONArray getAvailableAssignmentModules() {
        return new JSONArray();
    }
    
	@Override
	public APFEntityAssignmentInterface getInstanceForEntity(String entity) 
	{
		return null;
	}
	
	@Override
    public boolean isValidOAuthReqUri(String oauthReqUri)
    {
    	return false;
    } 
	
	@Override
    public void handlePersistence(String subDomain)
    {
    	return;
    }

    @Override
    public void addOAuthCookieSession(Long appConfigId,String oauthRequestId,HttpServletRequest req,HttpServletResponse res){
    	return;
    }

    @Override
    public void deleteOAuthCookieSession(HttpServletRequest req,HttpServletResponse res){
    	return;
    }
    
    @Override
    public boolean isAllowHostDetails(JSONObject linkConfigJson)
    {
        try
        {
            // getLong throws when APP_CONFIG_ID is missing or not numeric; the catch below turns
            // that into a false result.
            DataObject appModuleDO = APFAppHandler.getAppConfigEnabledModulesDO(linkConfigJson.getLong("APP_CONFIG_ID"));

            for (Iterator<Row> itr = appModuleDO.getRows("APFModules"); itr.hasNext(); )
            {
                Row appModuleRow = itr.next();
                // ALLOW_HOST_LIST maps module names to flags, and optBoolean yields false for
                // names it lacks. The method returns true as soon as any one enabled module is
                // flagged.
                if(APFAppHandler.ALLOW_HOST_LIST.optBoolean((String) appModuleRow.get("MODULE_NAME")))
                {
                    return true;
                }
            }
        }
        catch(Exception exp)
        {
            // Any failure is logged, and the method then falls through to false.
            LOGGER.log(Level.SEVERE, "Error while deleting isAllowHostDetails :: ", exp);
        }
        return false;
    }
    
    @Override
    public JSONObject getUserDetails(Long userId) 
    {
        return null;
    }
    
    @Override
    public Long getCurrentUserId()
    {
        return 0L;
    }
    
    @Override
    public String getProductHome()
    {
	return null;
    }
    
    @Override
    public boolean validateCapabilityCheck(Set<String> capabilities, boolean editMode)
    {
        return true;
    }
    
	@Override
	public void handlePostConfigDisable(Long appConfigId) {
	}
	
	@Override
	public boolean isUserLicensed (Long userID)
	{
		return false;
	}

    @Override
    public SelectQuery getAppUserAssignmentQuery(SelectQuery appUserAssignmentQuery, String appTableName,String appTableColIndetifier)
	{
        // The default adds nothing to the assignment query and hands back the same instance it
        // received.
        return appUserAssignmentQuery;
	}

    /*
     * get user Attribute values for an OAuth login
     */
    @Override
    public JSONObject getOauthUserInfo(Long userId, Long appConfigId, JSONObject userAttributeList, JSONObject oauthAttributeList) throws Exception
    {
        // Collects the claims to return; when a non-limit exception is swallowed below, whatever
        // was put so far is returned.
        JSONObject userObject = new JSONObject();
        try {
            JSONObject oauthUserInfo = new JSONObject();
            // Uses the registered implementation, so its own getUserAttributeValues and
            // getGroupList are the ones called, not necessarily this class's versions.
            APFIntegrationInterface apfApplicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // Each key of userAttributeList is a numeric client id string mapped to an object of
            // claim name to attribute name.
            if (userAttributeList != null) {
                Set<String> clientIds = userAttributeList.keySet();
                for (String clientId : clientIds) {
                    // A client entry that is not an object falls back to an empty object, so that
                    // client is looked up with no attributes.
                    JSONObject clientAttrDetails = userAttributeList.optJSONObject(clientId, new JSONObject());
                    ArrayList<Object> attributes = new ArrayList<>();
                    Set<String> keys = clientAttrDetails.keySet();
                    for (String key : keys) {
                        attributes.add(clientAttrDetails.opt(key));
                    }
                    Object[] attrs = new Object[attributes.size()];
                    attributes.toArray(attrs);
                    // The client id is parsed and passed as the attribute type; a non-numeric key
                    // throws NumberFormatException, which the catch below swallows. oauthUserInfo
                    // is replaced on each pass, so after the loop it holds only the last client's
                    // values, and the PRIMARY_EMAIL checks below read those.
                    oauthUserInfo = apfApplicationsImpl.getUserAttributeValues(userId, attrs, Long.parseLong(clientId));
                    Iterator<String> iterator = clientAttrDetails.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // A claim is copied only when the lookup returned its mapped attribute
                        // name. For example, {"email":"PRIMARY_EMAIL"} with PRIMARY_EMAIL present
                        // in the result puts that value under "email".
                        if (oauthUserInfo.has(clientAttrDetails.optString(key, null))) {
                            userObject.put(key, oauthUserInfo.get(clientAttrDetails.optString(key, null)));
                        }
                    }
                }
            } else {
                // Without a mapping, the three fixed AaaUser columns are fetched with the UD
                // attribute type and exposed as the uid, email and name claims.
                oauthUserInfo = apfApplicationsImpl.getUserAttributeValues(userId, new String[]{APFAbstractIntegrationImpl.PRIMARY_EMAIL, APFAbstractIntegrationImpl.STATUS, APFAbstractIntegrationImpl.FIRST_NAME},
                        ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType());
                userObject.put("uid", userId);
                userObject.put("email", oauthUserInfo.optString(PRIMARY_EMAIL));
                userObject.put("name", oauthUserInfo.optString(FIRST_NAME));
            }
            // The values of oauthAttributeList are claim names. Each claim already present is
            // overwritten with the primary email when the last lookup returned it, and is
            // otherwise left as it was. A null list throws here and is caught below.
            Iterator<String> keys = oauthAttributeList.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String scope = oauthAttributeList.optString(key);
                if (userObject.has(scope)) {
                    userObject.put(scope, oauthUserInfo.has(PRIMARY_EMAIL) ? oauthUserInfo.get(PRIMARY_EMAIL) : userObject.get(scope));
                }
            }
            // sub and preferred_username take the primary email when the lookup holds it,
            // otherwise their existing value.
            userObject.put("sub", oauthUserInfo.has(PRIMARY_EMAIL) ? oauthUserInfo.get(PRIMARY_EMAIL) : userObject.get("sub"));
            userObject.put("preferred_username", oauthUserInfo.has(PRIMARY_EMAIL) ? oauthUserInfo.get(PRIMARY_EMAIL) : userObject.get("preferred_username"));
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while getting userInfo :: ", exp);
            // Only getGroupList's limit error propagates, keeping it distinguishable for the
            // caller; every other failure yields the partial userObject.
            if ("appfw.iamapps.sso.error.attribute_value_limit_exceeded".equals(exp.getMessage())){
                throw exp;
            }
        }
        return userObject;
    }

    @Override
    public void preProcessConnectionProps(JSONObject linkPropJSON, String linkedApp){
    	return;
    }
    
    @Override
    public JSONObject getUserAttributeValues(Long userId, Object[] attributesList, Long attributeType) throws Exception
    {
    	// The attributeType argument is not used by this default; the lookup is by USER_ID alone.
    	Criteria aaaUserCrt = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL, false);
    	Row userRow = DBUtil.getFirstRow("AaaUser", aaaUserCrt);
        // getFirstRow may return no row; for ordinary columns setSSOAttributesValue then produces
        // empty strings, and the map is passed through convertValueForAttributes.
        return APFOAuthHandler.convertValueForAttributes(setSSOAttributesValue(userRow, attributesList));
    }

	@Override
	public List<String> getSupportedEntitiesList() 
	{
		return new ArrayList<String>();
	}
		
	@Override
	public List<Long> fetchCurrentUserGroupIds() 
	{
		return null;
	}

	@Override
	public void addCredentialRotationJob() {
	}

	@Override
	public JSONObject preDeleteCheck(Long appConfigId) throws Exception
	{
		return new JSONObject();
	}

	@Override
	public void setDefaultAccountLinkingSettings(Long appConfigId) throws Exception 
	{
	}

	@Override
	public JSONObject initiateAccessMgmtTask(Long appConfigId,Long appTemplateId, JSONArray userList, JSONObject JsonproductList,String userName)
	{
		return null;
	}

	@Override
	public Set<Long> getConfiguredAppIds() throws Exception 
	{
 		// An immutable empty set, so callers must not add to the result.
 		return Collections.emptySet();
	}

	@Override
	public void updateValidStatusForApp(Long appConfigId) throws Exception 
	{

	}

	@Override
	public JSONObject getAttributeProps(Long attributeId) 
	{
		return null;
	}
	
	@Override
	public Long getAttributeID(Long appConfigId, String attributeName)
	{
		return 0L;
	}

	@Override
	public JSONArray getAMProvisionedApps() {
		return null;
	}

	@Override
	public JSONObject getApplicationsTemplates(JSONObject requestObj) throws Exception {
		return null;
	}

	@Override
	public JSONObject getDirectoryUserAttributes() {
		return null;
	}
	
	@Override
    public JSONObject initiateAccessMgmtTask(JSONObject requestJSON)
    {
        return null;
    }

	@Override
	public JSONObject getMappedUserAttrDetails(String loginName, JSONObject attributeList) throws Exception {
		JSONObject attrValMap = new JSONObject();
		try {
			// Reads the entry keyed by the UD attribute type's string form and uses its values as
			// AaaUser column names. If that entry is absent, optJSONObject gives null and toMap
			// throws, which the catch below turns into an empty result.
			Collection<Object> attrValues = attributeList.optJSONObject(ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType().toString()).toMap().values();
			ArrayList<String> udAttrList = attrValues.stream().map(Object :: toString).collect(Collectors.toCollection(ArrayList :: new));
			// The login name is matched against the user's PRIMARY_EMAIL column, not a login
			// column.
			Criteria userCrt = new Criteria(Column.getColumn("AaaUser", "PRIMARY_EMAIL"), loginName, QueryConstants.EQUAL, false);
			Row userRow = DBUtil.getFirstRow("AaaUser", userCrt);
			attrValMap = setSSOAttributesValue(userRow, udAttrList.toArray());
		}catch (Exception exp){
			LOGGER.log(Level.SEVERE, "Error in getMappedUserAttrDetails :: " + exp.getMessage(), exp);
			// As in getOauthUserInfo, only the group-limit error is rethrown; anything else leaves
			// attrValMap empty.
			if ("appfw.iamapps.sso.error.attribute_value_limit_exceeded".equals(exp.getMessage())){
				throw exp;
			}
		}
		return attrValMap;
	}

	@Override
	public Long getUniversalDirectoryAppConfigId() throws Exception {
		return 0L;
	}

	@Override
	public String getCurrentUserPrimaryEmail() {
		return "";
	}
	
	@Override
	public JSONObject getAMURLKeys(Long appConfigId) throws Exception
	{
		return null;
	}
	
	@Override
	public JSONObject validateTFAResponse(JSONObject requestObject) throws Exception
	{
		return null;
	}
	
	@Override
	public void preActionCheck(Long appConfigId, APFAppHandler.APFAppAction action) throws Exception{}

	@Override
	public String generatePassword(JSONObject JsonproductList)
	{		
		return null;
	}

    @Override
    public Boolean isTechnicianAuthorizedForApp(Long appConfigId, JSONObject requestObj) {
		return false;
	}
    
    @Override
	public boolean isUpdateUserAllowedWhileCreateUser()
	{
    	return false;
	}
    
    @Override
	public String getMappedUserName(JSONObject userLoginDetails)
    {
    	return null;
    } 
    
    @Override
    public boolean isScimAdvConfigSupported(Long appConfigId)
    {
    	return false;
    }
    @Override
    public boolean isSSOLoginRequest(HttpServletRequest request)
    {
    return false;
    }
    @Override
    public long auditApplicationAccess(HttpServletRequest request, JSONObject auditParams){
        return 1L;
    }
    @Override
    public String getDefaultValueForKey(String key)
    {
    	return null;
    }
    @Override
    public boolean isUserDeleted(long aaaLogin)
    {
    	return false;
    }

    @Override
    public Long getServiceEndpointId() {
        return null;
    }

    @Override
    public boolean preProcessor(JSONObject postParameters, String key, Object value) {
        return false;
    } 

    @Override
    public Long getDefaultAttributeIDForSSO() {
        Long attributeID = null;
        // Looks up the PRIMARY_EMAIL attribute registered for one particular attribute table and
        // returns null when no such row exists.
        Criteria crit = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), "PRIMARY_EMAIL", QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_TABLE_NAME"), "APFDiscZohoUserDetails", QueryConstants.EQUAL));
        Row row = DBUtil.getFirstRow("APFAttributes",crit);
        if(row != null){
            attributeID = (Long) row.get("ATTRIBUTE_ID");
        }
        return attributeID;
    }

    @Override
    public Object getOrgPreferenceForSSOKey(String key) throws Exception
    {
        return null;
    }

    /*
     * return Group list user is included in
     */
    @Override
    public Object getGroupList(Long userId) throws Exception
    {

        JSONArray grpcolumnValList = new JSONArray();
        // Includes both static and dynamic group memberships for the USER entity type.
        List<Long> aaaUserGroupIds = APFGroupHandler.getAllStaticAndDynamicUserGroups(userId, Arrays.asList(ApplicationConstants.APFEntityType.USER.getEntityTypeName()));
        Long maxLimitForSSOAttribute = null;
        // The organisation preference overrides the built-in limit. The default
        // getOrgPreferenceForSSOKey returns null, so the constant applies unless a subclass
        // supplies a value. A non-numeric preference throws NumberFormatException out of this
        // method.
        Object value = getOrgPreferenceForSSOKey("MAX_LIMIT_SSO_ATTRIBUTE");
        maxLimitForSSOAttribute = value != null ? Long.parseLong(value.toString()) : APFConstants.MAX_LIMIT_FOR_SSO_RESPONSE_ATTRIBUTE_VALUE.longValue();
        // The limit is inclusive: with a limit of 50, a user in 50 groups passes and one in 51
        // groups fails.
        if(aaaUserGroupIds.size() > maxLimitForSSOAttribute)
        {
            // This exact message is what getOauthUserInfo and getMappedUserAttrDetails compare
            // against to decide whether to rethrow.
            throw new Exception("appfw.iamapps.sso.error.attribute_value_limit_exceeded");
        }
        else
        {
            Criteria cri = new Criteria(Column.getColumn("APFGroups", "GROUP_ID"), aaaUserGroupIds.toArray(), QueryConstants.IN);
            Iterator<Row> groupRows = DBUtil.getRows("APFGroups", cri);
            // getRows may return null, which is treated as no groups, leaving an empty array.
            while(groupRows!=null && groupRows.hasNext())
            {
                Row row = groupRows.next();
                // Group names are added in the order the rows come back; names are not
                // de-duplicated.
                grpcolumnValList.put(row.get("GROUP_NAME").toString());
            }
        }
        return grpcolumnValList;
    }

    @Override
    public JSONObject setSSOAttributesValue(Row userRow, Object[] attributeList) throws Exception
    {
        JSONObject attrValMap = new JSONObject();
        // getGroupList is called on the registered implementation so an overriding subclass's
        // group logic and limit are used.
        APFIntegrationInterface apfApplicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        Object attributeValue;
        for (Object attribute : attributeList) {
            // Attribute names are matched exactly; "GROUP" is the only one expanded specially, and
            // every other name is treated as an AaaUser column.
            switch (attribute.toString()) {
                case "GROUP":
                    // The cast assumes getGroupList returns a JSONArray, as the default does; its
                    // limit exception propagates out of this method.
                    JSONArray attributeValueArray = (JSONArray) apfApplicationsImpl.getGroupList((Long) userRow.get("USER_ID"));
                    // The flag is true for the group array here and false for the single column
                    // values below.
                    attrValMap.put(attribute.toString(), new APFAppResponseAttribute(attributeValueArray, true));
                    break;
                default:
                    // A missing row or a null column yields an empty string instead of an error;
                    // for example, a FIRST_NAME column holding null is returned as "".
                    attributeValue = new APFAppResponseAttribute(userRow != null && userRow.get(attribute.toString()) != null ? userRow.get(attribute.toString()).toString() : "", false);
                    // A name repeated in attributeList overwrites its earlier entry, so each key
                    // appears once.
                    attrValMap.put(attribute.toString(), attributeValue);
                    break;
            }
        }
        return attrValMap;
    }


}
