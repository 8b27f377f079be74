package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that turn technician input into the structures consumed by UserHandler and the
 * delegation screens.
 */
public class TechnicianUserHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Fills TECHNICIAN, DOMAIN and CLASS_TYPE for one row of a technician listing. Type USER picks
     * the label by login domain and role name. Type GROUP looks up the group's tenant or AD
     * domain. Any other type leaves technicianDetails untouched.
     */
    public static void setGroupOrUserSpecificDetailsForDetailedTechnician(String type, JSONObject technicianDetails, DataSet dataSet, ADSResourceBundle rb) throws Exception {
        String loginName = (String) dataSet.getValue("NAME");
        String domainName = (String) dataSet.getValue("DOMAINNAME");
        if(type.equalsIgnoreCase("USER")) {
            technicianDetails.put("", loginName);
            // Product-authenticated users are shown by bare login name, because their stored
            // domain is the product constant rather than a real domain.
            if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                technicianDetails.put("TECHNICIAN", loginName);
                technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.product_auth"));
            } else if ((dataSet.getAsString("AAA_ROLE_NAME").equalsIgnoreCase("AD_USER"))) {
                technicianDetails.put("TECHNICIAN", loginName + "@" + domainName);
                technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.ad_auth"));
            } else {
                technicianDetails.put("TECHNICIAN", loginName + "@" + domainName);
                technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.office365_auth"));
            }
            technicianDetails.put("CLASS_TYPE","USER");
        }
        else if(type.equalsIgnoreCase("GROUP")) {
            String authType = dataSet.getAsString("AAA_ROLE_NAME");
            Long o365Id = dataSet.getAsLong("ACCOUNT_ID");
            Long adId = dataSet.getAsLong("AAAROLE_ROLE_ID");
            // If the configuration row is missing, TECHNICIAN and DOMAIN stay unset for this
            // group, but CLASS_TYPE is still written.
            if(authType.equalsIgnoreCase("O365")) {
                DataObject grpAccDomainDO = CommonUtil.getPersistence().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), o365Id, 0, false));
                Row accDomainDORow = grpAccDomainDO.getRow("O365AccountConfiguration");
                if(accDomainDORow != null) {
                    domainName = (String) accDomainDORow.get("O365_ACCOUNT");
                    technicianDetails.put("TECHNICIAN", loginName + " (" + domainName + ")");
                    technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.office365_auth"));
                }
            }else if(authType.equalsIgnoreCase("AD")) {
                DataObject grpAccDomainDO = CommonUtil.getPersistence().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), adId, 0, false));
                Row accDomainDORow = grpAccDomainDO.getRow("ADSDomainConfiguration");
                if(accDomainDORow != null) {
                    domainName = (String) accDomainDORow.get("DOMAIN_NAME");
                    technicianDetails.put("TECHNICIAN", loginName + " (" + domainName + ")");
                    technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.ad_auth"));
                }
            }
            technicianDetails.put("CLASS_TYPE","GROUP");
        }
    }

    /* Function will return the list of user authentications present */
    public static JSONArray getAuthentications(){
        JSONArray autenticationTypes = null;
        try {
            autenticationTypes = new JSONArray();
            JSONObject o365Auth = new JSONObject();
            JSONObject microsoftAuth = new JSONObject();
            JSONObject adAuth = new JSONObject();

            o365Auth.put("CLIENT_VALUE", AuthConstants.O365_AUTHENTICATION);
            microsoftAuth.put("CLIENT_VALUE", "Microsoft365 Authentication");
            adAuth.put("CLIENT_VALUE","AD Authentication");

            autenticationTypes.put(o365Auth);
            autenticationTypes.put(microsoftAuth);
            autenticationTypes.put(adAuth);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return autenticationTypes;
    }

    /**
     * Delegates to the full overload with the all-accounts key as the delegated tenant.
     */
    public static Boolean addTechnician(String loginName, String domainName, String roleName, String createdBy,
            Boolean ignoreLicenseCount, String adDomainName) throws Exception {

        return addTechnician(loginName, domainName, roleName,
                "o365.admin.technicians.delegated_object.all_accounts", createdBy, ignoreLicenseCount, adDomainName);
    }

    public static Boolean addTechnician(String loginName, String domainName, String roleName, String createdBy,
            Boolean ignoreLicenseCount) throws Exception {

        return addTechnician(loginName, domainName, roleName,
                "o365.admin.technicians.delegated_object.all_accounts", createdBy, ignoreLicenseCount, null);
    }

    /**
     * Builds the same JSON shape a client request would carry for a single technician, then reuses
     * the batch path. The role name must exist in ADSRoles, or getFirstRow finds nothing.
     */
    public static Boolean addTechnician(String loginName, String domainName, String roleName, String delegatedTenant,
            String createdBy, Boolean ignoreLicenseCount, String adDomainName) throws Exception {

        Long roleId = Long.parseLong(CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, 0)).getFirstRow("ADSRoles").get("ROLE_ID").toString());
        JSONObject delegationRow = new JSONObject();
        delegationRow.put("ACCOUNT_DETAIL", new JSONObject().put("SERVER_VALUE", delegatedTenant).put("CLIENT_VALUE", delegatedTenant));
        delegationRow.put("ROLE_DETAIL", new JSONObject().put("SERVER_VALUE", roleId).put("CLIENT_VALUE", roleName));

        JSONObject technicianDetails = new JSONObject();
        JSONArray users = new JSONArray();
        // A bare logon name gets the domain appended. The flag tells the batch path to replace
        // this computed UPN with the real userPrincipalName read from AD.
        if (loginName.contains("@")) {
            users.put(loginName);
        } else {
            users.put(new StringBuilder(loginName).append("@").append(domainName));
            technicianDetails.put("UPN_COMPUTED_FROM_LOGON_NAME", true);
        }
        technicianDetails.put("PASSWORD", "");
        technicianDetails.put("OVERWRITE_EXISTING", true);
        technicianDetails.put("IMPERSONATE_ADMIN", false);
        technicianDetails.put("USERS", users);
        technicianDetails.put("DELEGATION_ROWS", new JSONArray().put(delegationRow));
        technicianDetails.put("DELEGATED_ACCOUNTS", new JSONArray().put(delegatedTenant));
        // Only the product authentication constant counts as a product user. Every other domain
        // value is treated as AD.
        technicianDetails.put("USER_TYPE",
                domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION) ? "PRODUCT_USER" : "AD_USER");
        technicianDetails.put("CREATED_BY", createdBy);
        technicianDetails.put("IGNORE_LICENSE_COUNT", ignoreLicenseCount);
        technicianDetails.put("AD_DOMAIN_NAME", adDomainName);

        JSONArray error = addTechnician(technicianDetails);
        logger.log(Level.INFO, "Unable to add Technician : " + error.toString());
        // True only when the batch reported no error at all, including users cut off by the
        // license limit.
        return error.length() <= 0;
    }

    public static JSONArray addTechnician(JSONObject technicianDetails) throws Exception {
        return addTechnician(technicianDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Adds every UPN in USERS and returns one {NAME, MESSAGE} entry per user not added. Each USERS
     * entry must contain "@", because the name and domain are split at that index. When
     * IGNORE_LICENSE_COUNT is set, the first DELEGATED_ACCOUNTS entry decides whether the
     * same-tenant check below applies.
     */
    public static JSONArray addTechnician(JSONObject technicianDetails, ADSResourceBundle rb) throws Exception {
        /* Technician UPNs are present here */
        JSONArray user = technicianDetails.getJSONArray("USERS");
        Boolean ignoreLicenseAndAdd = technicianDetails.optBoolean("IGNORE_LICENSE_COUNT", false);
        String delegatedDomain = ignoreLicenseAndAdd && technicianDetails.has("DELEGATED_ACCOUNTS")
                ? technicianDetails.getJSONArray("DELEGATED_ACCOUNTS").optString(0, null)
                : null;

        JSONArray errorArray = new JSONArray();

        // License count is checked here
        Long purchaseCount = LicenseHandler.purchasedTechniciansCount();
        boolean isCentralisedRequest = technicianDetails.optBoolean("IS_CENTRALISED_REQUEST", false);
        Long totalCount = totalUsedLicense();
        // For example, 5 purchased and 3 in use leaves 2. A negative result means the purchase
        // count is already exceeded.
        Long availableCount = purchaseCount - totalCount;

        Long usersLength = (long) user.length();//Length of Technicians

        List accountDomainTables = new ArrayList();
        accountDomainTables.add("O365AccountConfiguration");
        accountDomainTables.add("O365Domains");
        // A purchase count of -1 is treated as no limit, so every submitted user gets a slot.
        if (purchaseCount == -1) {
            availableCount = usersLength;
        }
        if (availableCount <= 0 && purchaseCount != -1 && !ignoreLicenseAndAdd) {
            throw new Exception(rb.getString("o365.license.count_exceeded.maximum_technician"));
        }
        /* Only available number techs in terms of user count is added remaining is discarded */
        Long toBeAdded = Math.min(availableCount, usersLength);
        ArrayList<String> adAttributes = new ArrayList<String>();
        adAttributes.add("objectGUID");
        adAttributes.add("sAMAccountName");
        // With IGNORE_LICENSE_COUNT set, the slot bound is ignored and every user is attempted.
        for (int iter = 0; (iter < toBeAdded || ignoreLicenseAndAdd) && iter < usersLength; iter++) {
            String upn = user.optString(iter, null).toLowerCase();
            // Only a UPN built from a logon name is replaced. Any failure here is thrown out of
            // the whole call rather than recorded per user.
            if (technicianDetails.optString("USER_TYPE", null).equalsIgnoreCase("AD_USER")
                    && technicianDetails.optBoolean("UPN_COMPUTED_FROM_LOGON_NAME", false)) {
                logger.log(Level.INFO, "Entered to change UPN");
                ArrayList<String> adAttribute = new ArrayList<String>();
                adAttribute.add("userPrincipalName");

                ArrayList attributeList = ADDomainHandler.getADUserAttribute("sAMAccountName",
                        user.optString(iter).split("@")[0], technicianDetails.optString("AD_DOMAIN_NAME"), adAttribute);
                if (attributeList == null || attributeList.size() <= 0 || attributeList.get(0) == null) {
                    throw new Exception("o365.admin.technicians.invalid_upn");
                }
                logger.log(Level.INFO, "Value Returned ::" + attributeList);
                ArrayList upnlist = (ArrayList) ((Properties) attributeList.get(0)).get("userPrincipalName");
                if (upnlist == null || upnlist.isEmpty()) {
                    throw new Exception("o365.admin.technicians.invalid_upn");
                }
                // The AD value takes precedence, so the name and domain split below use the real
                // UPN.
                upn = ((String) upnlist.get(0)).toLowerCase();
                if (!upn.contains("@")) {
                    throw new Exception("o365.admin.technicians.invalid_upn");
                }
                logger.log(Level.INFO, "Login Name changed : " + upn);
            }
            JSONObject error = new JSONObject();
            int index = upn.indexOf("@");
            String userName = upn.substring(0, index);
            error.put("NAME", userName);
            String password = ""; //Empty password is given
            String domainName = (upn.substring(index + 1, upn.length())).toLowerCase();
            // Maps any casing of the product authentication constant to its canonical form, so
            // later comparisons and stored values match.
            domainName = domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)
                    ? AuthConstants.O365_AUTHENTICATION
                    : domainName;
            String uniqueIdForUser = null;
            try {
                Boolean isAllowedToAdd = true;
                if (technicianDetails.optString("USER_TYPE", null).equalsIgnoreCase("AD_USER")) {
                    // Messages thrown inside this block are looked up in the bundle by the catch
                    // below, so they must be resource keys.
                    try {
                        if (ADDomainHandler.isADAuthenticationDisabled()) {
                            throw new Exception(rb.getString("o365.delegation.hdt_config.enable_ad_auth_in_login_settings"));
                        }
                        if (domainName == null) {
                            throw new Exception("o365.delegation.hdt_config.invalid_ad_domain");
                        }
                        ArrayList userDetail = ADDomainHandler.isObjectPresent(upn,
                                technicianDetails.optString("AD_DOMAIN_NAME", domainName), adAttributes, "user");
                        if (userDetail != null && userDetail.size() > 0) {
                            ArrayList uniqueId = (ArrayList) ((Properties) userDetail.get(0)).get("objectGUID");
                            if (uniqueId != null && !uniqueId.isEmpty()) {
                                uniqueIdForUser = (String) uniqueId.get(0);
                                // The objectGUID already belongs to a user, so adding it again
                                // would create a duplicate technician.
                                if (UserHandler.getUserIdByProperty("objectGUID", uniqueIdForUser) != null) {
                                    throw new Exception("o365.delegation.hdt_config.duplicate_entry");
                                }
                                technicianDetails.put("OBJECT_GUID", uniqueIdForUser);
                            } else {
                                logger.log(Level.INFO, "unable to find unique id for AD user : " + upn);
                            }
                            ArrayList samAccountNameList = (ArrayList) ((Properties) userDetail.get(0)).get("sAMAccountName");
                            if (samAccountNameList != null && !samAccountNameList.isEmpty()) {
                                String samAccountName = (String) samAccountNameList.get(0);
                                technicianDetails.put("sAMAccountName", samAccountName);
                                // The mapping key is sAMAccountName_domain in lower case, for
                                // example jdoe_corp.local.
                                technicianDetails.put("sAMAccountNameMapping", samAccountName + "_"
                                        + technicianDetails.optString("AD_DOMAIN_NAME", domainName).toLowerCase());
                            } else {
                                logger.log(Level.INFO, "unable to find sAMAccountName for AD user : " + upn);
                            }
                        } else {
                            error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.ad_user_not_found"));
                            errorArray.put(error);
                            isAllowedToAdd = false;
                            toBeAdded++;
                        }
                    } catch (Exception e) {
                        error.put("MESSAGE", rb.getString(e.getMessage()));
                        logger.log(Level.FINE, e.getMessage(), e); // No I18N
                        errorArray.put(error);
                        isAllowedToAdd = false;
                        toBeAdded++;
                    }
                }

                if (!technicianDetails.optString("USER_TYPE", null).equalsIgnoreCase("AD_USER") && isAllowedToAdd) {
                    ConcurrentHashMap<Long, JSONObject> configuredTenants = Office365Handler.getAccountsCache();

                    // A login that is itself a configured tenant account cannot be a technician.
                    // Each matching tenant appends the same error object again.
                    for (Map.Entry<Long, JSONObject> account : configuredTenants.entrySet()) {
                        JSONObject o365Account = account.getValue();
                        if (o365Account.opt("ACCOUNT_NAME") != null
                                && o365Account.optString("ACCOUNT_NAME", null)
                                        .equalsIgnoreCase(upn)) {
                            error.put("MESSAGE", rb.getString("o365.admin.technicians.account_cant_be_technician"));
                            isAllowedToAdd = false;
                            errorArray.put(error);
                            toBeAdded++;
                        }
                    }
                }

                if (isAllowedToAdd && !technicianDetails.optString("USER_TYPE", null).equals("AD_USER")) {
                    // Without cross-tenant delegation, the technician's UPN domain must belong to
                    // every delegated account. The first account missing that domain rejects the
                    // user.
                    if (!LicenseManager.getInstance().isCrossTenantDelegation()
                            && !"o365.admin.technicians.delegated_object.all_accounts".equals(delegatedDomain)) {
                        JSONArray delegatedAccounts = technicianDetails.getJSONArray("DELEGATION_ROWS");

                        for (int accIndex = 0; accIndex < delegatedAccounts.length(); accIndex++) {
                            DataObject accDomainDO = CommonUtil.getPersistence().get(accountDomainTables,
                                    new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),
                                            domainName, 0, false)
                                            .and(new Criteria(
                                                    Column.getColumn("O365AccountConfiguration",
                                                            "O365_ACCOUNT"),
                                                    delegatedAccounts.getJSONObject(accIndex)
                                                            .getJSONObject("ACCOUNT_DETAIL").optString("CLIENT_VALUE",
                                                                    null),
                                                    0, false)));
                            if (accDomainDO.size("O365AccountConfiguration") < 1) {
                                error.put("MESSAGE", rb.getString("o365.admin.technicians.cross_tenant_not_supported"));
                                isAllowedToAdd = false;
                                errorArray.put(error);
                                toBeAdded++;
                                break;
                            }
                        }
                    }
                }
                // Only reached when every check passed. Exceptions from addUser fall to the catch
                // below.
                if (isAllowedToAdd)
                    UserHandler.addUser(userName, password, domainName, technicianDetails);
            }
            catch (Exception e) {

                String errorMessage = e.getMessage();
                String message;
                // The store signals duplicates only through its message text, so the match is on
                // "already exists".
                if (errorMessage.toLowerCase().contains("already exists")) {
                    message = rb.getString("o365.delegation.hdt_config.duplicate_entry");
                }
                else if(errorMessage.equalsIgnoreCase("USERNAME_REACHED_MAX_CHARS")) {
                    // The limit text shown to the user is fixed at 100 characters for the UPN
                    // prefix.
                    message = rb.handleGetObject("o365.common.error.text.max_limit", new String[] { "UPN Prefix", "100" });
                }
                else {
                    /* Default message is displayed for other errors */

                    message = rb.getString("o365.security.error.contact_support");
                }
                logger.log(Level.INFO, errorMessage, e);
                error.put("MESSAGE", message);
                errorArray.put(error);
                toBeAdded++;
            }
        }

        // Users from index toBeAdded onward were never attempted, so each is reported as needing a
        // purchase. The original, un-lowercased entry is used for the name.
        for (int iter = toBeAdded.intValue(); iter < usersLength; iter++) {
            /* Users beyond the license limit are reported as not added */
            JSONObject error = new JSONObject();
            String upn = user.optString(iter, null);
            int index = upn.indexOf("@");
            String userName = upn.substring(0, index);
            error.put("NAME", userName);
            error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.purchase_to_add"));
            errorArray.put(error);
        }

        if (technicianDetails.optBoolean("IS_COPY_TECH")) {
            // Counts users added in this call, that is, submitted users minus reported errors, and
            // adds that to a single tracking row. The row is created on first use.
            Long copyTechs = usersLength - errorArray.length();

            DataObject dO = CommonUtil.getPersistence().get("O365DelegationTracking", (Criteria) null);
            if (dO.size("O365DelegationTracking") > 0) {
                Row row = dO.getFirstRow("O365DelegationTracking");
                Long count = (Long) row.get("NO_OF_COPY_TECHS");
                row.set("NO_OF_COPY_TECHS", count + copyTechs);
                dO.updateRow(row);
            } else {
                Row row = new Row("O365DelegationTracking");
                row.set("NO_OF_COPY_TECHS", copyTechs);
                dO.addRow(row);
            }
            // The update goes to the store chosen by the centralised flag.
            CommonUtil.getPersistence(isCentralisedRequest).update(dO);
        }

        // A centralised request skips the immediate sync.
        if (!isCentralisedRequest) {
            DBSyncUtil.synchronizeNow("Add Technician"); // No I18N
        }
        return errorArray;
    }

    /**
     * With no login user, the id passed on is null.
     */
    public static JSONArray manageActions(JSONObject params)throws Exception {
        return manageActions(params, null, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONArray manageActions(JSONObject params, Long loginUserId)throws Exception {
        return manageActions(params, loginUserId, HDTAuthHandler.getDefaultADSResourceBundle());
    }
}
