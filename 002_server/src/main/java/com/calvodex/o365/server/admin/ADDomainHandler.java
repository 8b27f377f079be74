/*
 * Manages Active Directory domain setup and LDAP lookups for the server. Domain input arrives as
 * JSON and is turned into a Properties set. The native handler resolves and checks that set, and
 * ADSDomainHandler then adds or updates the stored domain. A static map caches each domain's
 * controller names: getDCsForDomain fills it lazily, and updateADDomainConfiguration overwrites an
 * entry after every native check that has no severe error. Lookup methods load a domain's stored
 * credentials, build an LDAP filter, run it through the native search, and map native error keys
 * to resource-bundle keys. GUID text is converted to escaped bytes so it can be matched against
 * objectGUID.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADDomainHandler {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Keyed by the exact name string callers pass, so a DNS name and a flat name for the same
     * domain are cached as separate entries.
     */
    private static ConcurrentHashMap<String, List> domainVsDCs = null;

    static {
        domainVsDCs = new ConcurrentHashMap<>();
    }

    /**
     * To get the DC List for the specified domain
     *
     * @param domainName Contains the domain Name. It can be either DNSName or the flatName
     * @return A List containing the DCNames
     */
    public static List getDCsForDomain(final String domainName) {
        List DCsList = null;
        // On a miss the native lookup runs once and its result is stored. Later calls with the
        // same name are served from the map until updateADDomainConfiguration replaces the entry.
        if (!domainVsDCs.containsKey(domainName)) {
            //
            // DC's values are not present in the map. Lets do a native call for this
            //
            DCsList = ADSDomainHandler.getDCList(domainName);
            domainVsDCs.put(domainName, DCsList);
        }
        // The value is read back from the map, so a hit and a miss both return through the same
        // path.
        DCsList = domainVsDCs.get(domainName);
        return DCsList;
    }

    /**
     * Validates a domain through the native layer, then either adds it or updates it, depending on
     * isUpdate. The result is a JSON object holding either sSTATUS or eSTATUS, each with text from
     * rb. The input must contain DC_LIST as an array and IS_AUTHENTICATION_REQUIRED as a boolean,
     * because getJSONArray and getBoolean throw when these are missing or of the wrong type.
     */
    public static JSONObject updateADDomainConfiguration(JSONObject domainDetails, Boolean isUpdate, ADSResourceBundle rb) throws Exception {
        Boolean domainUpdated = false;
        JSONObject status = new JSONObject();
        String errorMessage = null;

        Properties domainProps = new Properties();
        // This is the name as submitted; it is replaced by the resolved DNS name if the native
        // reply supplies one.
        domainProps.put("DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME", null));
        List<String> dcList = new ArrayList<String>();
        JSONArray dcsArray = domainDetails.getJSONArray("DC_LIST");
        for (int itr = 0; itr < dcsArray.length(); itr++) {
            // The order of entries is kept, and it later becomes the controller priority order.
            dcList.add(dcsArray.optString(itr, null));
        }
        domainProps.put("USER_DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME", null));
        domainProps.put("DOMAIN_CONTROLLER_LIST", dcList);
        if (domainDetails.getBoolean("IS_AUTHENTICATION_REQUIRED")) {
            String userDNName = domainDetails.optString("USER_NAME", null);
            String userName = "";
            if (userDNName.contains("@")) {
                int pos = userDNName.indexOf('@');
                userName = userDNName.substring(0, pos);
                domainProps.put("USER_NAME", userName);
            } else if (userDNName.contains("\\")) {
                int pos = userDNName.indexOf('\\');
                userName = userDNName.substring(pos + 1, userDNName.length());
                domainProps.put("USER_NAME", userName);
            } else {
                domainProps.put("USER_NAME", userDNName);
            }
            domainProps.put("IS_AUTHENTICATION_REQUIRED", "true");
            domainProps.put("USER_DISTINGUISHED_NAME", domainDetails.optString("USER_NAME", null));
            domainProps.put("PASSWORD", domainDetails.optString("PASSWORD", null));
        } else {
            // Empty strings are stored so that the credential keys always exist in the property
            // set.
            domainProps.put("IS_AUTHENTICATION_REQUIRED", "false");
            domainProps.put("USER_DISTINGUISHED_NAME", "");
            domainProps.put("USER_NAME", "");
            domainProps.put("PASSWORD", "");
        }
        // The native call resolves the domain. Its reply may carry DOMAIN_DNS_NAME and, under
        // ERROR, an ADSADErrorHandler with errors per controller.
        Properties props = ADSNativeHandler.getDomainDetails(domainProps);
        if (props != null && props.containsKey("DOMAIN_DNS_NAME")) {
            domainProps.put("DOMAIN_NAME", props.get("DOMAIN_DNS_NAME"));
        }
        ADSADErrorHandler errorHandler = null;
        if (props.containsKey("ERROR")) {
            errorHandler = (ADSADErrorHandler) props.get("ERROR");
            // Only an error of SEVERE severity blocks saving. Lesser errors still let the domain
            // be stored, with per-controller messages.
            errorMessage = ADDomainHandler.getNativeErrorBySeverity(errorHandler, "SEVERE");
        }
        if (errorMessage == null) {
            // Set to true only when getDefaultDomainName returns null at this moment.
            props.put("IS_DEFAULT_DOMAIN", ADSDomainHandler.getDefaultDomainName() == null);
            // Submitted values are copied over the native reply, so any key present in both,
            // including the resolved DOMAIN_NAME, takes the value from domainProps.
            props.putAll(domainProps);
            // This reads back the ArrayList built from DC_LIST through domainProps, which is why
            // the cast holds.
            ArrayList<String> dcsList = (ArrayList<String>) props.get("DOMAIN_CONTROLLER_LIST");
            ArrayList<Properties> newdcsList = new ArrayList<>();
            // Priority follows input order. For example, DC_LIST ["dc1","dc2"] gives dc1 priority
            // 1 and dc2 priority 2, and getDomainControllersStatus later sorts ascending on this
            // value.
            long priority = 1;
            for (String dc : dcsList) {
                ArrayList errlist = null;
                if (errorHandler != null) {
                    errlist = errorHandler.getErrorMessage(dc);
                }
                Properties dcProperty = new Properties();
                // Stores a resource key, not translated text: the controller's first native error
                // if it has one, otherwise the success key. getDomainControllersStatus translates
                // it when reading.
                dcProperty.put("MESSAGE", (errlist != null && errlist.size() >= 1) ? errlist.get(0) : "o365.common.text.success");
                dcProperty.put("DOMAIN_CONTROLLER_NAME", dc);
                dcProperty.put("PRIORITY_ID", priority);
                newdcsList.add(dcProperty);
                priority++;
            }
            // The plain name list is replaced by one Properties per controller, in the shape the
            // add and update calls receive here.
            props.put("DOMAIN_CONTROLLER_LIST", newdcsList);
            // The cache is refreshed under the resolved name with the plain name list. This
            // happens before the add or update runs, so it happens even if that later save fails.
            domainVsDCs.put(props.getProperty("DOMAIN_NAME"), dcsList);
            if (isUpdate) {
                domainUpdated = ADSDomainHandler.updateDomainDetails(props);
            } else {
                // The duplicate check uses the name as submitted, not the resolved one, and
                // matches it against the DNS, flat or domain name columns.
                if ((isDomainExists(domainDetails.optString("DOMAIN_NAME", null)))) {
                    errorMessage = "o365.admin.logon_settings.ad_auth.domain_already_exists";
                } else {
                    domainUpdated = ADSDomainHandler.addDomainDetails(props);
                }
            }
        }
        if (domainUpdated) {
            status.put("sSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.domain_config_updated_successfully"));
        } else {
            // errorMessage, whether a native SEVERE message or the duplicate key, is looked up as
            // a bundle key. When no specific error is known, the generic failure key is used.
            status.put("eSTATUS", rb.getString(errorMessage != null ? errorMessage : "o365.admin.logon_settings.ad_auth.failed_to_update_domain_config"));
        }
        return status;
    }

    /**
     * Returns null if any step throws; the exception is logged at INFO. Each domain record has
     * PASSWORD removed before it is returned. A domain with no controller rows gets null for
     * DC_LIST, and org.json's put then leaves the key absent.
     */
    public static JSONObject getDomainConfigurations(ADSResourceBundle rb) {
        JSONObject domainConfiguration = null;
        try {
            JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
            HashMap<Long, JSONArray> dcMap = getDomainControllersStatus(rb);
            for (int index = 0; index < domainDetails.length(); index++) {
                JSONObject domainDetail = domainDetails.getJSONObject(index);
                domainDetail.remove("PASSWORD");
                domainDetail.put("DC_LIST", dcMap.get(domainDetail.getLong("DOMAIN_ID")));
            }
            domainConfiguration = new JSONObject();
            domainConfiguration.put("DOMAIN_DETAILS", domainDetails);
            domainConfiguration.put("DISABLE_AD_AUTHENTICATION", ADDomainHandler.isADAuthenticationDisabled());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domainConfiguration;
    }

    /**
     * The errors table maps string keys to lists of tables, each holding ERROR_SEVERITY and
     * ERROR_MESSAGE. The break only leaves the inner loop, so scanning continues across keys. The
     * result is the first matching message of the last key, in Hashtable enumeration order, that
     * has a match. The result is null when there is none.
     */
    public static String getNativeErrorBySeverity(ADSADErrorHandler errorHandler, String severity) {
        String error = null;
        Hashtable errors = errorHandler.getErrors();
        if (errors == null) {
            return error;
        }
        for (Enumeration enumeration = errors.keys(); enumeration.hasMoreElements(); ) {
            String key = (String) enumeration.nextElement();
            ArrayList<Hashtable> listOfErrors = (ArrayList<Hashtable>) errors.get(key);
            for (int itr = 0; itr < listOfErrors.size(); itr++) {
                Hashtable errorDetail = listOfErrors.get(itr);
                String errorSeverity = (String) errorDetail.get("ERROR_SEVERITY");
                if (errorSeverity.equalsIgnoreCase(severity)) {
                    error = (String) errorDetail.get("ERROR_MESSAGE");
                    break;
                }
            }
        }
        return error;
    }

    /**
     * Builds pairs for a selection list: CLIENT_VALUE holds the domain name, and SERVER_VALUE
     * holds the domain id in string form.
     */
    public static JSONArray getADDomainsList() throws Exception {
        JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
        JSONArray domainList = new JSONArray();
        for (int itr = 0; itr < domainDetails.length(); itr++) {
            JSONObject domaindetail = domainDetails.getJSONObject(itr);
            JSONObject domain = new JSONObject();
            domain.put("CLIENT_VALUE", domaindetail.optString("DOMAIN_NAME", null));
            domain.put("SERVER_VALUE", domaindetail.optString("DOMAIN_ID", null));
            domainList.put(domain);
        }
        return domainList;
    }

    public static Boolean isADAuthenticationDisabled() throws Exception {
        String paramValue = ProductHandler.getParam("DISABLE_AD_AUTHENTICATION", null, null);
        // Only the exact lowercase string "true" disables authentication; a missing parameter or
        // any other value counts as enabled.
        return paramValue != null && paramValue.equals("true");
    }

    /**
     * Reloads the stored record and resubmits it through the update path. The stored DC_LIST is an
     * ArrayList, so it is wrapped in a JSONArray first, because updateADDomainConfiguration reads
     * it with getJSONArray. An eSTATUS reply is rethrown as an exception carrying that message.
     */
    public static Boolean refreshDomain(String domainName, ADSResourceBundle rb) throws Exception {
        JSONObject domainDetail = ADSDomainHandler.getDomainDetails(domainName);
        domainDetail.put("DC_LIST", new JSONArray((ArrayList<String>) domainDetail.get("DC_LIST")));
        JSONObject status = updateADDomainConfiguration(domainDetail, true, rb);
        if (status.has("eSTATUS")) {
            throw new Exception(status.optString("eSTATUS", null));
        }
        return true;
    }

    /**
     * Users are looked up by userPrincipalName and groups by sAMAccountName; any other objectType
     * returns null. Native error keys from the search are translated into user-specific or
     * group-specific bundle keys. Authentication problems get one shared key, and every other
     * failure becomes the generic contact-support key.
     */
    public static ArrayList isObjectPresent(String name, String domainName, ArrayList adAttributes, String objectType) throws Exception {
        ArrayList objectDetails = null;
        try {
            if ("user".equalsIgnoreCase(objectType)) {
                objectDetails = ADDomainHandler.getADUserAttribute("userPrincipalName", name, domainName, adAttributes);
            } else if ("group".equalsIgnoreCase(objectType)) {
                objectDetails = ADDomainHandler.getADGroupAttribute("sAMAccountName", name, domainName, adAttributes);
            }
            return objectDetails;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            if (e.getMessage().equalsIgnoreCase("ads.error.native.servers_not_operational") || e.getMessage().equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")) {
                throw new Exception(("user".equalsIgnoreCase(objectType)) ? "o365.admin.logon_settings.ad_auth.server_not_operational_to_verify_users" : "o365.admin.logon_settings.ad_auth.server_not_operational_to_verify_groups");
            } else {
                if (e.getMessage().equalsIgnoreCase("ads.error.native.domainutil.invalid_user_pwd")) {
                    throw new Exception(("user".equalsIgnoreCase(objectType)) ? "o365.logon_settings.admin.ad_auth.domain_invalid_user_password_to_verify_ad_user" : "o365.admin.logon_settings.ad_auth.domain_invalid_user_password_to_verify_ad_group");
                } else if (e.getMessage().equalsIgnoreCase("ads.error.native.domainutil.no_read_permission")) {
                    throw new Exception(("user".equalsIgnoreCase(objectType)) ? "o365.logon_settings.admin.ad_auth.user_no_read_permission_to_verify_ad_user" : "o365.admin.logon_settings.ad_auth.user_no_read_permission_to_verify_ad_group");
                } else if (e.getMessage().equalsIgnoreCase("ads.error.native.object.authentication_problem")) {
                    throw new Exception("o365.admin.logon_settings.ad_auth.authentication_problem");
                } else {
                    throw new Exception("o365.admin.logon_settings.ad_auth.unable_to_add_tech_contact_support");
                }
            }
        }
    }

    /**
     * Groups stored controller rows by domain id, each into a JSON array of DC_NAME and translated
     * MESSAGE. A row with a null message shows "-".
     */
    public static HashMap getDomainControllersStatus(ADSResourceBundle rb) throws Exception {
        HashMap<Long, JSONArray> dcMap = new HashMap<>();
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSDCConfiguration", (Criteria) null);
        // Sorting first makes each domain's array list its controllers in ascending PRIORITY_ID
        // order, because rows are appended in iteration order.
        dataObject.sortRows("ADSDCConfiguration", new SortColumn[]{new SortColumn(Column.getColumn("ADSDCConfiguration", "PRIORITY_ID"), true)});
        Iterator iterator = dataObject.getRows("ADSDCConfiguration");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Long domainId = (Long) row.get("DOMAIN_ID");
            JSONObject dc = new JSONObject();
            dc.put("DC_NAME", row.get("DOMAIN_CONTROLLER_NAME"));
            dc.put("MESSAGE", row.get("MESSAGE") != null ? rb.getString(row.get("MESSAGE").toString()) : "-");
            if (dcMap.containsKey(domainId)) {
                dcMap.get(domainId).put(dc);
            } else {
                JSONArray dcArray = new JSONArray();
                dcArray.put(dc);
                dcMap.put(domainId, dcArray);
            }

        }
        return dcMap;
    }

    public static String getDomainDNSName(String domainName) throws Exception {
        // Matches the given name against either DOMAIN_NAME or DOMAIN_FLAT_NAME.
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false).or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false)));
        if (!dataObject.isEmpty()) {
            // When several rows match, the DNS name of the first row is returned; when none match,
            // the method returns null.
            return dataObject.getFirstRow("ADSDomainConfiguration").get("DOMAIN_DNS_NAME").toString();
        }
        return null;
    }

    /**
     * Searches only when the stored credentials include DEFAULT_NAMING_CONTEXT, which is used as
     * the search base; otherwise it returns null. An objectGUID search needs its value as escaped
     * bytes, so it gets its own filter builder instead of the generic user query.
     */
    public static ArrayList getADUserAttribute(String searchKey, String searchValue, String domainName, ArrayList<String> adAttributeList) throws Exception {
        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
        ArrayList userDetails = null;
        if (domainProperties.containsKey("DEFAULT_NAMING_CONTEXT")) {
            String ldapQuery;
            if (searchKey.equalsIgnoreCase("objectGUID")) {
                ldapQuery = createObjectGuidBasedLdapQuery(searchValue);
            } else {
                ldapQuery = ADSNativeHandler.createUserSearchQuery(searchValue, new ArrayList<String>(Arrays.asList(new String[]{searchKey})));
            }
            userDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), adAttributeList, ldapQuery);
        }
        return userDetails;
    }

    public static ArrayList getADGroupAttribute(String searchKey, String searchValue, String domainName, ArrayList<String> adAttributeList) throws Exception {
        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
        // The filter matches the group name on the single given attribute, built through
        // createGroupSearchQuery with a one-element list.
        String ldapQuery = createGroupSearchQuery(searchValue, new ArrayList<String>(Arrays.asList(new String[]{searchKey})));
        logger.log(Level.FINE, "LDAP Query For checking Group is present in AD -" + ldapQuery + ".");
        ArrayList groupDetails = null;
        groupDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), adAttributeList, ldapQuery);
        return groupDetails;
    }

    public static boolean isUserMemberOfGroup(String userDN, String groupDN, String domainName, ArrayList<String> adAttributeList) throws Exception {
        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
        // Both distinguished names are escaped before being placed into the filter, so special
        // characters in a DN are sent as literals. The filter matches the group only if the user
        // is listed directly in its member attribute.
        String ldapQuery = "(&(objectClass=group)(distinguishedName=" + StrUtil.ldapEscape(groupDN) + ")(member=" + StrUtil.ldapEscape(userDN) + "))";
        logger.log(Level.FINE, "LDAP Query For checking User is Member of given group -" + ldapQuery + ".");
        ArrayList adObjectDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), adAttributeList, ldapQuery);
        // Returns true when the search returns at least one group.
        return adObjectDetails.isEmpty() ? false : true;
    }

    /**
     * Create an LDAP group search query matching the given name on any of the given attributes.
     *
     * @param loginName       Group name to search for.
     * @param loginAttributes Attributes to match the name against.
     * @return LDAP Query String.
     */
    public static String createGroupSearchQuery(final String loginName, final ArrayList<String> loginAttributes) {
        StringBuilder query = new StringBuilder();
        try {
            String esLoginName = StrUtil.ldapEscape(loginName);
            int i;
            query.append("(&(objectClass=group)(objectCategory=group)");
            // For example, ["sAMAccountName"] with "Sales" gives
            // (&(objectClass=group)(objectCategory=group)(sAMAccountName=Sales)). ["cn","name"]
            // wraps the terms in an OR:
            // (&(objectClass=group)(objectCategory=group)(|(cn=Sales)(name=Sales))). An empty list
            // adds no name term at all.
            if (loginAttributes.size() == 1) {
                query.append("(").append(loginAttributes.get(0)).append("=").append(esLoginName).append(")");
            } else {
                for (i = 0; i < loginAttributes.size(); i++) {
                    if (i == 0) {
                        query.append("(|");
                    }
                    query.append("(");
                    query.append(loginAttributes.get(i));
                    query.append("=");
                    query.append(esLoginName);
                    query.append(")");
                    if (i == loginAttributes.size() - 1) {
                        query.append(")");
                    }
                }
            }
            query.append(")");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error Creating LDAP String : " + e.getMessage());
        }
        return query.toString();
    }

    /**
     * Returns the sAMAccountName and objectGUID of those groups, among the given GUIDs, that list
     * the user's DN as a direct member. Native error keys are mapped to membership-specific bundle
     * keys, in the same way as isObjectPresent.
     */
    public static ArrayList getGroupsAttributeADUserMemberOf(String domainName, String distinguishedName, ArrayList<String> grpList) throws Exception {
        ArrayList userDetails = null;
        try {
            Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
            String ldapQuery = createGroupMemberSearchQuery(distinguishedName, grpList);
            logger.log(Level.FINE, "LDAP Query For getting Group this user is member of -" + ldapQuery + ".");
            ArrayList<String> adAttributes = new ArrayList<>();
            adAttributes.add("sAMAccountName");
            adAttributes.add("objectGUID");
            userDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), adAttributes, ldapQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            if (e.getMessage().equalsIgnoreCase("ads.error.native.servers_not_operational") || e.getMessage().equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")) {
                throw new Exception("o365.admin.logon_settings.ad_auth.server_not_operational_to_verify_ad_user_membership");
            } else {
                if (e.getMessage().equalsIgnoreCase("ads.error.native.domainutil.invalid_user_pwd")) {
                    throw new Exception("o365.admin.logon_settings.ad_auth.domain_invalid_user_password_to_verify_ad_user_membership");
                } else if (e.getMessage().equalsIgnoreCase("ads.error.native.domainutil.no_read_permission")) {
                    throw new Exception("o365.admin.logon_settings.ad_auth.user_no_read_permission_to_verify_ad_user_membership");
                } else if (e.getMessage().equalsIgnoreCase("ads.error.native.object.authentication_problem")) {
                    throw new Exception("o365.admin.logon_settings.ad_auth.authentication_problem");
                } else {
                    throw new Exception("o365.admin.logon_settings.ad_auth.unable_to_add_tech_contact_support");
                }
            }
        }
        return userDetails;
    }

    /**
     * With GUIDs g1 and g2, the result is
     * (&(objectClass=group)(member=DN)(|(objectGUID=hex1)(objectGUID=hex2))). The "))" added after
     * the last GUID closes both the OR and the outer AND, so nothing is appended after the loop.
     */
    public static String createGroupMemberSearchQuery(final String userDistinguishedName, final ArrayList<String> groupListObjectGuids) {
        StringBuilder query = new StringBuilder();
        try {
            String escapedDistinguishedName = StrUtil.ldapEscape(userDistinguishedName);
            int i;
            query.append("(&(objectClass=group)(member=" + escapedDistinguishedName + ")");
            for (i = 0; i < groupListObjectGuids.size(); i++) {
                if (i == 0) {
                    query.append("(|");
                }
                query.append("(objectGUID=");
                query.append(getHexCodeForObjectGuid(groupListObjectGuids.get(i)));
                query.append(")");
                if (i == groupListObjectGuids.size() - 1) {
                    query.append("))");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error Creating LDAP String : " + e.getMessage());
        }
        return query.toString();
    }

    /**
     * Reports whether a stored domain matches the name by DNS name, flat name or domain name. The
     * first matching row is copied into JSON, and its DOMAIN_NAME field decides the answer.
     */
    public static boolean isDomainExists(String domainName) throws Exception {
        JSONObject domainDetails = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
        criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
        criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
        DataObject dataObj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("ADSDomainConfiguration", criteria);
        if (!dataObj.isEmpty()) {
            JSONUtil.getTableFirstRowInJSON(dataObj, "ADSDomainConfiguration", domainDetails);
        }
        return domainDetails.has("DOMAIN_NAME");
    }

    /**
     * Converts GUID text into the escaped byte form that an objectGUID filter needs. Surrounding
     * braces and whitespace are removed first. For example, 00112233-4455-6677-8899-aabbccddeeff
     * becomes \33\22\11\00\55\44\77\66\88\99\aa\bb\cc\dd\ee\ff.
     */
    public static String getHexCodeForObjectGuid(String objectGuid) {
        objectGuid = objectGuid.trim();
        if (objectGuid.startsWith("{") && objectGuid.endsWith("}")) {
            objectGuid = objectGuid.substring(1, objectGuid.length() - 1);
        }
        String[] strArray = objectGuid.split("-");
        StringBuilder hexcode = new StringBuilder();
        // The first three GUID groups are stored little-endian, so their bytes are reversed
        for (int j = 0; j < strArray.length; j++) {
            String str = strArray[j];
            for (int i = 0; i < str.length(); i += 2) {
                // The reversal depends on the group count: with the usual five groups, indexes 0
                // to 2 are reversed, but input without dashes forms one group and is copied in
                // order.
                if (j < strArray.length - 2) {
                    hexcode.append("\\").append(str.substring(str.length() - (i + 2), str.length() - i));
                } else {
                    hexcode.append("\\").append(str.substring(i, i + 2));
                }
            }
        }
        return hexcode.toString();
    }

    /**
     * Each GUID adds one objectGUID term inside a single OR, so a group with any of the given
     * GUIDs matches.
     */
    public static String createGroupSearchQueryUsingGuids(ArrayList<String> groupObjectGuids) {
        StringBuilder query = new StringBuilder();
        query.append("(&(objectClass=group)(objectCategory=group)(|");
        for (String guid : groupObjectGuids) {
            query.append("(objectGUID=").append(getHexCodeForObjectGuid(guid)).append(")");
        }
        query.append("))");
        return query.toString();
    }

    private static String createObjectGuidBasedLdapQuery(String objectGuid) {
        // A single objectGUID term inside an OR, limited to user objects of category person.
        String ldapQuery = "(&(objectClass=user)(objectCategory=person)(|(objectGUID=" + getHexCodeForObjectGuid(objectGuid) + ")))";
        return ldapQuery;
    }
}
