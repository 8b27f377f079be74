package com.calvodex.o365.server.admin;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUserHandler {
    public static final String GROUP_TECHNICIANS_TABLE = "O365GroupTechnicians";
    public static final String GROUP_TECHNICIANS_VS_USERS_TABLE = "O365GroupTechnicianVsUsers";
    public static final String GROUP_TECHNICIANS_DELEGATED_VTENANTS_TABLE = "O365GroupTechnicianDelegatedVTenants";

    public static final String ALLOW_ALL_ACCOUNTS = "o365.admin.technicians.delegated_object.all_accounts";

    public static final String[] AAAUSER_COLUMNS = {"DESCRIPTION", "FIRST_NAME"};
    public static final String[] AAAUSERSTATUS_COLUMNS = {"STATUS"};
    public static final String[] ADSDELEGATEDROLE_COLUMNS = {"ROLE_ID", "DOMAIN_NAME", "DELEGATED_ROLE_ID"};
    public static final String[] ADSCRED_COLUMNS = {"IMPERSONATE_ADMIN"};
    public static final String[] AAALOGIN_COLUMNS = {"LOGIN_ID", "NAME", "DOMAINNAME"};


    public static final String DELEGATED_TEMPLATES = "ADSTechnicianDelegatedTemplates";
    public static final String GROUP_DELEGATED_TEMPLATES = "O365GroupTechnicianDelegatedTemplates";
    public static final String DELEGATED_OBJECTS = "ADSTechnicianDelegatedObjects";
    public static final String GROUP_DELEGATED_OBJECTS = "O365GroupTechnicianDelegatedObjects";
    public static final String DOMAIN_TECHNICIAN_DELEGATED_LICENSES = "O365TechnicianDelegatedLicenses";
    public static final String LICENSE_QUOTA_LIMIT_CONFIGURATION_TABLE = "O365LicenseQuotaNotification";
    public static final String LICENSE_QUOTA_LIMIT_CONFIG_VS_V_TENANT_TABLE = "O365LicenseQuotaNotificationVsVirtualTenants";


    public static final String USER_ID = "USER_ID";
    public static final String GROUP_ID ="GROUP_ID";
    private static final String CREATED_BY = "CREATED_BY";

    private static final int LICENSE_LIMIT_TYPE_USER = 1;
    private static final int LICENSE_LIMIT_TYPE_DOMAIN = 2;
    private static final int LICENSE_LIMIT_TYPE_VTENANT = 3;
    private static final int LICENSE_LIMIT_TYPE_GROUP = 4;

    public static final int HDT_CREATION_BASIC_MODE = 1;
    public static final int HDT_CREATION_ADV_MODE = 2;

    private static Logger logger = Logger.getLogger("O365Logger");


    public static JSONArray getTechnicians(Criteria extraCriteria) {
        return getTechnicians(extraCriteria, false);
    }

    public static JSONArray getTechnicians(Criteria extraCriteria, Boolean setNameAsServerValue) {
        JSONArray technicians = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            selectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            selectQuery.addJoin(new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));

            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            // Product users logged in through O365 authentication, or any user without the product user role
            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 0).and(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 0);
            // The OR applies to the whole product-user-via-O365 condition, so the result is
            // (PRODUCT_USER with O365 login) or (any non-PRODUCT_USER role); the extra criteria
            // are then ANDed on top of both branches.
            criteria = criteria.or(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 1);
            if (extraCriteria != null) {
                criteria = criteria.and(extraCriteria);
            }

            selectQuery.setCriteria(criteria);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                JSONObject technician = new JSONObject();
                // SERVER_VALUE is either the login name or the numeric USER_ID; callers reading it
                // must know which mode they asked for.
                if (setNameAsServerValue) {
                    technician.put("SERVER_VALUE", dataSet.getValue("NAME"));
                } else {
                    technician.put("SERVER_VALUE", dataSet.getAsLong("USER_ID"));
                }
                String domainName = (String) dataSet.getValue("DOMAINNAME");
                String upn = null;
                if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                    upn = (String) dataSet.getValue("NAME");
                } else {
                    upn = dataSet.getValue("NAME") + "@" + dataSet.getValue("DOMAINNAME");
                }

                technician.put("CLIENT_VALUE", upn);

                // The left padding is added only in name-as-server-value mode, where entries
                // appear indented in the list.
                String style = (setNameAsServerValue) ? "style=\"padding-left:20px;\"" : "";

                // The UPN is HTML-escaped once and used for both the tooltip attribute and the
                // visible text, since DATA_CONTENT is rendered as markup.
                String escapedUpn = StringEscapeUtils.escapeHtml4(upn);
                technician.put("DATA_CONTENT", String.format("<span data-toggle=\"tooltip\" data-original-title=\"%s\" data-placement=\"right\" data-container=\"body\" class=\"ellipsisText ellipsisTextOverflowEllipsis show pull-left\" %s>%s</span>", escapedUpn, style, escapedUpn));
                technicians.put(technician);
            }
        } catch (Exception e) {
            // Errors are logged and whatever rows were collected so far are returned, so a partial
            // list is possible.
            logger.log(Level.INFO, e.getMessage(), e);
            return technicians;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return technicians;
    }

    public static JSONArray getGroupTechnicians(Criteria criteria) {
        return getGroupTechnicians(criteria, false);
    }

    public static JSONArray getGroupTechnicians(Criteria criteria, Boolean setNameAsServerValue) {
        JSONArray technicians = new JSONArray();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            ArrayList<String> tableList = new ArrayList<>();

            tableList.add(GROUP_TECHNICIANS_TABLE);
            tableList.add("ADSDomainConfiguration");

            DataObject dataObject = CommonUtil.getPersistenceLite().get(tableList, criteria);

            Iterator<Row> rows = dataObject.getRows(GROUP_TECHNICIANS_TABLE);
            HashMap<Long,String> domainIdVsName = new HashMap<>();

            while (rows.hasNext()) {

                Row row = rows.next();
                Long domainId = (Long) row.get("AD_DOMAIN_ID");

                String domainName = "";

                // Domain names are cached per AD_DOMAIN_ID so each domain row is looked up in the
                // DataObject only once across technicians sharing a domain.
                if (!domainIdVsName.containsKey(domainId)){

                    Criteria domainCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration","DOMAIN_ID"),domainId,0);

                    // Assumes every group technician row has a matching ADSDomainConfiguration row
                    // in the same DataObject; a missing one throws and ends the loop, returning
                    // the technicians built so far.
                    domainName = (String) dataObject.getRow("ADSDomainConfiguration",domainCriteria).get("DOMAIN_NAME");
                    domainIdVsName.put(domainId,domainName);

                }else {
                    domainName = domainIdVsName.get(domainId);
                }

                JSONObject technician = new JSONObject();
                // The whole label, including the display name, domain and lower-cased group id, is
                // escaped because it goes into both a tooltip attribute and element text.
                String grpClientName = StringEscapeUtils.escapeHtml4(row.get("DISPLAY_NAME") + " [" + domainName + "] (" +
                        rb.getString("o365.reports.col_name.group_id") + " - " + row.get(GROUP_ID).toString().toLowerCase() + ")");
                technician.put("CLIENT_VALUE", grpClientName);
                if (setNameAsServerValue) {
                    technician.put("SERVER_VALUE", row.get("DISPLAY_NAME"));
                } else {
                    technician.put("SERVER_VALUE", row.get(GROUP_ID));
                }
                technician.put("CLASS_TYPE", "GROUP");
                technician.put("DATA_CONTENT", String.format("<span data-toggle=\"tooltip\" data-original-title=\"%s\" data-placement=\"right\" data-container=\"body\" class=\"ellipsisText ellipsisTextOverflowEllipsis show pull-left\">%s</span>", grpClientName, grpClientName));
                technicians.put(technician);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return technicians;
    }

    /********
     * Fetch only those domains which the technician has permission to query data or if no domains are assigned, return all domains available in the account.
     *
     ********/
    public static JSONArray getDelegatedOrAllDomains(Long userId, Long accountId) {
        JSONArray domains = getDelegatedDomains(userId, accountId);
        // An empty delegation is treated as unrestricted, so a technician with no delegated
        // domains sees every domain of the account.
        if (domains != null && domains.length() > 0) {
            return domains;
        }
        return getAccountDomains(accountId, "DOMAIN_NAME");
    }

    /********
     * Fetch only those domains which the admin has permission to query data with HDT, return empty if not any.
     *
     ********/
    public static JSONArray getDelegatedDomains(Long userId, Long accountId) {
        JSONArray domains = null;
        try {
            // With a null accountId the method returns null, not an empty array;
            // getDelegatedOrAllDomains checks for null before use.
            if (accountId != null) {
                domains = (getDelegatedDomains(userId, Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null)));
            }
        } catch (Exception e) {
            // Any failure, including an unknown account in the cache, yields an empty array, which
            // getDelegatedOrAllDomains then widens to all account domains.
            domains = new JSONArray();
            return domains;
        }
        return domains;
    }

    public static JSONArray getAccountDelegatedDomains(Long userId, Long accountId, Boolean onlyVerifiedDomains) {
        JSONArray domains = null;
        if (userId != null) {
            if (!VirtualTenantsHandler.isVirtualTenantSupported()) {
                domains = getDelegatedDomains(userId, accountId);
                return Office365Handler.getAccountDomains(accountId, domains, onlyVerifiedDomains);
            }
            LicenseManager.getInstance();
            if (LicenseManager.isDomainGroupDelegation()) {
                List<Long> delegatedVTenants = getDelegatedVTenants(accountId, userId);
                // The default virtual tenant stands for unrestricted access, so a delegation that
                // includes it, or an empty delegation, falls through to all account domains rather
                // than a filtered list.
                if (delegatedVTenants != null && delegatedVTenants.size() > 0 && !delegatedVTenants.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
                    domains = getDelegatedDomains(new HashSet(delegatedVTenants));
                    return Office365Handler.getAccountDomains(accountId, domains, onlyVerifiedDomains);
                }
                return Office365Handler.getAccountDomains(accountId, null, onlyVerifiedDomains);
            }
        }
        // Null is returned when userId is null, and also when virtual tenants are supported but
        // domain group delegation is not licensed.
        return null;
    }


    /**
     * selectColumn picks which O365Domains column is returned per domain, for example DOMAIN_NAME;
     * an unknown account gives an empty array.
     */
    public static JSONArray getAccountDomains(Long accountId, String selectColumn) {
        JSONArray domains = new JSONArray();
        try {
            DataObject domainOBJ = CommonUtil.getPersistence().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, 0));
            if (!domainOBJ.isEmpty()) {
                Iterator<Row> rows = domainOBJ.getRows("O365Domains");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    domains.put(row.get(selectColumn));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domains;
    }

    public static JSONArray getDelegatedDomainIds(Long userId, String account) {
        JSONArray domains = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(DELEGATED_OBJECTS));
            Criteria criteria = new Criteria(Column.getColumn(DELEGATED_OBJECTS, USER_ID), userId, 0);
            // The account match is passed with case sensitivity off, so the stored account name
            // may differ in case from the argument.
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "DOMAIN_NAME"), account, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_TYPE"), "DOMAINS", 0));
            selectQuery.addSelectColumn(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_VALUE"));

            selectQuery.setCriteria(criteria);
            // The first query becomes a subquery of delegated domain names for this user and
            // account; the outer query then selects ids of O365Domains whose name is in that set.
            DerivedColumn derivedColumn = new DerivedColumn("DOMAIN_NAME", selectQuery);

            selectQuery = new SelectQueryImpl(Table.getTable("O365Domains"));
            selectQuery.addSelectColumn(Column.getColumn("O365Domains", "O365_DOMAIN_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), derivedColumn, 8, false));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.size("O365Domains") > 0) {
                Iterator<Row> iterator = dataObject.getRows("O365Domains");

                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    domains.put(row.get("O365_DOMAIN_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return domains;
    }

    public static JSONArray getDelegatedDomains(Long userId, String account) {
        return getDelegatedObjects(userId, account, "DOMAINS");
    }

    public static JSONArray getDelegatedLicense(Long userId, String account) {
        return getDelegatedObjects(userId, account, "LICENSE");
    }

    /**
     * Returns OBJECT_VALUE entries for one user, account and object type such as "DOMAINS" or
     * "LICENSE"; an empty array means none are stored or the lookup failed.
     */
    public static JSONArray getDelegatedObjects(Long userId, String account, String type) {
        JSONArray objects = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn(DELEGATED_OBJECTS, USER_ID), userId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "DOMAIN_NAME"), account, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_TYPE"), type, 0, false));

            DataObject dObj = CommonUtil.getPersistence().get(DELEGATED_OBJECTS, criteria);

            if (!dObj.isEmpty()) {
                Iterator<Row> iterator = dObj.getRows(DELEGATED_OBJECTS);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    objects.put(row.get("OBJECT_VALUE"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return objects;
    }

    public static JSONArray getDelegatedDomains(HashSet allowedVTS) {
        JSONArray domains = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // Returns an empty array when the default virtual tenant is allowed; callers must
            // treat empty as "no filter" rather than "no domains".
            if (allowedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
                return domains;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsDomains"));
            // Matches any of the allowed virtual tenant ids; the set must be non-empty, as callers
            // ensure before calling.
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsDomains", "VIRTUAL_TENANT_ID"), allowedVTS.toArray(), 8));
            selectQuery.addSelectColumn(Column.getColumn("O365VTenantsDomains", "DOMAIN_NAME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                domains.put(dataSet.getAsString("DOMAIN_NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception " + e);
            return domains;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return domains;
    }

    public static List<Long> getDelegatedVTenants(Long accountId, Long userId) {
        List<Long> delegatedVTenants = new ArrayList<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
            selectQuery.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"));
            // Links delegations to the account through the tenant name, so the accountId filter
            // below works even though delegation rows store only DELEGATED_TENANT.
            selectQuery.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
            criteria = criteria.and(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0);
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                delegatedVTenants.add(dataSet.getAsLong("VIRTUAL_TENANT_ID"));
            }
        } catch (Exception e) {
            // On failure the partial list gathered so far is returned, which callers treat like a
            // normal delegation list.
            logger.log(Level.INFO, "Exception " + e);
            return delegatedVTenants;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return delegatedVTenants;
    }

    public static Long totalUsedLicense() {
        Long totalUsedLicense = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserStatus"));
        query.addJoin(new Join("AaaUserStatus", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
        // Same role filter as getTechnicians, so the license count covers the same set of users
        // the technician list shows, restricted to ACTIVE status.
        Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 0).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 0));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 1));
        criteria = criteria.and(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0));
        query.setCriteria(criteria);
        int noOfUsersInThisProduct = DBUtil.getQueryResultCount(query);
        // One active user is subtracted from the count before it is reported as used licenses;
        // with 6 matching active users this returns 5, and with 0 it returns -1.
        totalUsedLicense =  noOfUsersInThisProduct-1L;
        return totalUsedLicense;
    }
}
