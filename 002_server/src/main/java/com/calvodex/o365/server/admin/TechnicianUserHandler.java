/*
 * Server-side administration of technicians, covering both individual user logins and group
 * technicians. It lists them for pickers, paged grids and exports, adds and bulk-manages them, and
 * stores what each may reach: roles per tenant and virtual tenant, domains, templates and
 * per-license limits. Listings run a union of an AaaLogin query and an O365GroupTechnicians query
 * lined up by setTechnicianColumnsForUnionQuery, then fill in each row from delegation DataObjects
 * loaded once per request. Write paths check licence seats and permissions first, then persist.
 * After that they refresh HDTAuthObject caches, write HDT audit entries and trigger DB sync unless
 * the request is centralised. License-limit rows are told apart by a TYPE code and feed both
 * reports and usage counters; license quota notification configs are handled at the end.
 */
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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.license.LicenseHandler;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.o365.client.admin.Technicians;
import com.calvodex.o365.server.dbsync.O365PublisherImpl;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.templates.TemplateActionHandler;
import java.util.LinkedList;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.delegation.TechnicianCredential;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.o365.server.authentication.account.GroupHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.management.TaskStatusHandler;
import java.util.Collections;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.util.FeatureUtil;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Operation;
import java.math.BigInteger;
import com.adventnet.ds.query.Function;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import java.sql.Types;
import java.util.Arrays;
import com.google.common.collect.HashBasedTable;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.templates.Template;
import com.adventnet.ds.query.DerivedTable;
import java.util.LinkedHashMap;

/**
 * A holder of static helpers only. The logger is the sole shared field, and callers pass ids and
 * JSON payloads in and get JSON, Criteria or export providers back.
 */
public class TechnicianUserHandler {
    /**
     * Group technicians are keyed by a string GROUP_ID, not a numeric id. The group listing, the
     * union queries and groupManageActions all read or write this table and its member and
     * delegation tables.
     */
    public static final String GROUP_TECHNICIANS_TABLE = "O365GroupTechnicians";
    public static final String GROUP_TECHNICIANS_VS_USERS_TABLE = "O365GroupTechnicianVsUsers";
    public static final String GROUP_TECHNICIANS_DELEGATED_VTENANTS_TABLE = "O365GroupTechnicianDelegatedVTenants";

    /**
     * This is the literal stored in DELEGATED_TENANT when a role covers every account. Much of the
     * code below compares against the same text written out in full rather than through this
     * constant, so both must keep the same value.
     */
    public static final String ALLOW_ALL_ACCOUNTS = "o365.admin.technicians.delegated_object.all_accounts";

    public static final String[] AAAUSER_COLUMNS = {"DESCRIPTION", "FIRST_NAME"};
    /**
     * This column list is handed to DBUtil.getSelectColumnList when the report union needs the
     * user's STATUS, which lines up with the group side's STATUS column.
     */
    public static final String[] AAAUSERSTATUS_COLUMNS = {"STATUS"};
    public static final String[] ADSDELEGATEDROLE_COLUMNS = {"ROLE_ID", "DOMAIN_NAME", "DELEGATED_ROLE_ID"};
    public static final String[] ADSCRED_COLUMNS = {"IMPERSONATE_ADMIN"};
    public static final String[] AAALOGIN_COLUMNS = {"LOGIN_ID", "NAME", "DOMAINNAME"};


    /**
     * Delegation tables come in pairs. The user tables are keyed by USER_ID and the group tables
     * by GROUP_ID. Each row pairs a tenant name in DOMAIN_NAME with either a TEMPLATE_ID or an
     * OBJECT_TYPE/OBJECT_VALUE pair.
     */
    public static final String DELEGATED_TEMPLATES = "ADSTechnicianDelegatedTemplates";
    public static final String GROUP_DELEGATED_TEMPLATES = "O365GroupTechnicianDelegatedTemplates";
    public static final String DELEGATED_OBJECTS = "ADSTechnicianDelegatedObjects";
    public static final String GROUP_DELEGATED_OBJECTS = "O365GroupTechnicianDelegatedObjects";
    /**
     * One table holds license limits for every kind of holder, told apart by the TYPE codes
     * declared below. Export code shows a MAX_LIMIT of -1 as unlimited, and
     * updateLicenseUsageCount moves USED_COUNT only on rows whose MAX_LIMIT is above zero.
     */
    public static final String DOMAIN_TECHNICIAN_DELEGATED_LICENSES = "O365TechnicianDelegatedLicenses";
    /**
     * These are the quota notification configs and their link rows to virtual tenants, kept by the
     * config methods at the end of the class.
     */
    public static final String LICENSE_QUOTA_LIMIT_CONFIGURATION_TABLE = "O365LicenseQuotaNotification";
    public static final String LICENSE_QUOTA_LIMIT_CONFIG_VS_V_TENANT_TABLE = "O365LicenseQuotaNotificationVsVirtualTenants";


    public static final String USER_ID = "USER_ID";
    public static final String GROUP_ID ="GROUP_ID";
    private static final String CREATED_BY = "CREATED_BY";

    /**
     * These codes are written to and matched against the TYPE column of
     * O365TechnicianDelegatedLicenses. resetLicenseUsageCount and updateLicenseUsageCount use the
     * same numbers as bare literals, so any change must be made in both places.
     */
    private static final int LICENSE_LIMIT_TYPE_USER = 1;
    private static final int LICENSE_LIMIT_TYPE_DOMAIN = 2;
    private static final int LICENSE_LIMIT_TYPE_VTENANT = 3;
    private static final int LICENSE_LIMIT_TYPE_GROUP = 4;

    public static final int HDT_CREATION_BASIC_MODE = 1;
    public static final int HDT_CREATION_ADV_MODE = 2;

    /**
     * This is the shared logger. Most failures below are logged at INFO and swallowed, so callers
     * usually get an empty or partial result rather than an exception.
     */
    private static Logger logger = Logger.getLogger("O365Logger");


    /**
     * Delegates with setNameAsServerValue false, so each entry's SERVER_VALUE carries the numeric
     * USER_ID.
     */
    public static JSONArray getTechnicians(Criteria extraCriteria) {
        return getTechnicians(extraCriteria, false);
    }

    public static JSONArray getTechnicians(Criteria extraCriteria, Boolean setNameAsServerValue) {
        // Returns one picker entry per qualifying login row. Each entry holds SERVER_VALUE, the
        // display CLIENT_VALUE and a DATA_CONTENT HTML snippet that the dropdown renders.
        JSONArray technicians = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // The AaaLogin and AaaUserStatus inner joins keep only users that have a login and a
            // status row. The role chain through AaaAccount and AaaAuthorizedRole is left-joined
            // because it is only needed for the role-name criteria.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            // AaaUserProperty is left-joined even though the base criteria never uses it, so
            // extraCriteria may refer to its columns without dropping users that have no property
            // row.
            selectQuery.addJoin(new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));

            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            // Product users logged in through O365 authentication, or any user without the product user role
            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL).and(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL);
            criteria = criteria.or(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.NOT_EQUAL);
            // extraCriteria is ANDed onto the whole role/domain expression, so it can only narrow
            // the list. A null argument leaves the base filter alone.
            if (extraCriteria != null) {
                criteria = criteria.and(extraCriteria);
            }

            selectQuery.setCriteria(criteria);

            // The connection and data set opened here are closed in the finally block, including
            // when an exception ends the loop early.
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                JSONObject technician = new JSONObject();
                // With setNameAsServerValue the login NAME is sent back to the server and the
                // label gets 20px of left padding. Otherwise the numeric USER_ID is sent and no
                // padding is added.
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

                // The padding style goes into the span as a raw attribute. It is a fixed string,
                // unlike the UPN, which is escaped.
                String style = (setNameAsServerValue) ? "style=\"padding-left:20px;\"" : "";

                // The UPN is HTML-escaped once and then used as both the tooltip attribute and the
                // body text, because String.format places it straight into markup.
                String escapedUpn = StringEscapeUtils.escapeHtml4(upn);
                technician.put("DATA_CONTENT", String.format("<span data-toggle=\"tooltip\" data-original-title=\"%s\" data-placement=\"right\" data-container=\"body\" class=\"ellipsisText ellipsisTextOverflowEllipsis show pull-left\" %s>%s</span>", escapedUpn, style, escapedUpn));
                technicians.put(technician);
            }
        } catch (Exception e) {
            // On any failure the entries collected so far are returned; the finally block still
            // closes the database resources.
            logger.log(Level.INFO, e.getMessage(), e);
            return technicians;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return technicians;
    }

    /**
     * Delegates with setNameAsServerValue false, so SERVER_VALUE carries each group's GROUP_ID.
     */
    public static JSONArray getGroupTechnicians(Criteria criteria) {
        return getGroupTechnicians(criteria, false);
    }

    public static JSONArray getGroupTechnicians(Criteria criteria, Boolean setNameAsServerValue) {
        // Builds picker entries for group technicians that match the criteria. The group rows and
        // ADSDomainConfiguration rows arrive in one DataObject, and each group's domain name is
        // read from it without a second query.
        JSONArray technicians = new JSONArray();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            ArrayList<String> tableList = new ArrayList<>();

            tableList.add(GROUP_TECHNICIANS_TABLE);
            tableList.add("ADSDomainConfiguration");

            // Both tables are fetched with the same criteria, so the criteria must suit both or
            // name columns of only one of them.
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tableList, criteria);

            Iterator<Row> rows = dataObject.getRows(GROUP_TECHNICIANS_TABLE);
            // This map caches AD_DOMAIN_ID to domain name for this call only, so several groups in
            // one domain resolve the name once.
            HashMap<Long,String> domainIdVsName = new HashMap<>();

            while (rows.hasNext()) {

                Row row = rows.next();
                Long domainId = (Long) row.get("AD_DOMAIN_ID");

                String domainName = "";

                if (!domainIdVsName.containsKey(domainId)){

                    Criteria domainCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration","DOMAIN_ID"),domainId,QueryConstants.EQUAL);

                    // The domain row is looked up in the DataObject already loaded above, not in a
                    // new database query.
                    domainName = (String) dataObject.getRow("ADSDomainConfiguration",domainCriteria).get("DOMAIN_NAME");
                    domainIdVsName.put(domainId,domainName);

                }else {
                    domainName = domainIdVsName.get(domainId);
                }

                JSONObject technician = new JSONObject();
                // The label reads DISPLAY_NAME [domain] (group-id label - lowercased GROUP_ID). It
                // is escaped as a whole and then used for CLIENT_VALUE and for both the tooltip
                // and the body of DATA_CONTENT.
                String grpClientName = StringEscapeUtils.escapeHtml4(row.get("DISPLAY_NAME") + " [" + domainName + "] (" +
                        rb.getString("o365.reports.col_name.group_id") + " - " + row.get(GROUP_ID).toString().toLowerCase() + ")");
                technician.put("CLIENT_VALUE", grpClientName);
                if (setNameAsServerValue) {
                    technician.put("SERVER_VALUE", row.get("DISPLAY_NAME"));
                } else {
                    technician.put("SERVER_VALUE", row.get(GROUP_ID));
                }
                // CLASS_TYPE GROUP lets the client tell these entries from user entries, which
                // getTechnicians builds without a CLASS_TYPE.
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
        // A null result, which getDelegatedDomains returns when accountId is null, falls through
        // to the account-wide list just as an empty one does.
        JSONArray domains = getDelegatedDomains(userId, accountId);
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
        // Resolves the account's O365_ACCOUNT name from the accounts cache, then reads the DOMAINS
        // objects delegated to the user under that name.
        JSONArray domains = null;
        try {
            // A null accountId leaves the result null rather than empty. getDelegatedOrAllDomains
            // treats both the same, but other callers have to check for null.
            if (accountId != null) {
                domains = (getDelegatedDomains(userId, Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null)));
            }
        } catch (Exception e) {
            // Any failure, including an account missing from the cache, yields an empty array,
            // which getDelegatedOrAllDomains reads as no restriction.
            domains = new JSONArray();
            return domains;
        }
        return domains;
    }

    /**
     * Returns the account's domains filtered for this technician, or null. Without virtual-tenant
     * support the filter is the user's delegated domain objects. With it, and with domain-group
     * delegation licensed, the filter is the set of domains mapped to the user's delegated virtual
     * tenants. Null comes back when userId is null, or when virtual tenants are supported but
     * domain-group delegation is off.
     */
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
                // Filtering applies only when the user holds at least one virtual tenant and none
                // of them is the default one. Holding the default virtual tenant, or none at all,
                // passes null as the domain filter.
                if (delegatedVTenants != null && delegatedVTenants.size() > 0 && !delegatedVTenants.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
                    domains = getDelegatedDomains(new HashSet(delegatedVTenants));
                    return Office365Handler.getAccountDomains(accountId, domains, onlyVerifiedDomains);
                }
                // This branch passes null as the domain filter, the same value used for a user
                // without virtual-tenant restrictions.
                return Office365Handler.getAccountDomains(accountId, null, onlyVerifiedDomains);
            }
        }
        return null;
    }


    /**
     * Returns the chosen column, such as DOMAIN_NAME, from every O365Domains row of the account.
     * Errors are logged and give an empty array.
     */
    public static JSONArray getAccountDomains(Long accountId, String selectColumn) {
        JSONArray domains = new JSONArray();
        try {
            // getPersistence().get is a full read of the rows matching the account id. An unknown
            // id gives an empty DataObject and so an empty result.
            DataObject domainOBJ = CommonUtil.getPersistence().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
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
        // Works as two steps in one query. An inner select of OBJECT_VALUE for the user's DOMAINS
        // objects under the account name becomes a derived column. The outer select then returns
        // O365_DOMAIN_ID for every O365Domains row whose DOMAIN_NAME is in that set.
        JSONArray domains = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(DELEGATED_OBJECTS));
            Criteria criteria = new Criteria(Column.getColumn(DELEGATED_OBJECTS, USER_ID), userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "DOMAIN_NAME"), account, QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_VALUE"));

            selectQuery.setCriteria(criteria);
            // The derived column makes the database run the inner select as a subquery instead of
            // fetching the names into Java first.
            DerivedColumn derivedColumn = new DerivedColumn("DOMAIN_NAME", selectQuery);

            selectQuery = new SelectQueryImpl(Table.getTable("O365Domains"));
            selectQuery.addSelectColumn(Column.getColumn("O365Domains", "O365_DOMAIN_ID"));
            // The outer query is not limited to one account, so a domain name that exists under
            // several accounts returns every matching id.
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), derivedColumn, QueryConstants.IN, false));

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

    /**
     * DOMAINS is the OBJECT_TYPE under which delegated domain names are stored.
     * delegateO365Domains writes those rows.
     */
    public static JSONArray getDelegatedDomains(Long userId, String account) {
        return getDelegatedObjects(userId, account, "DOMAINS");
    }

    /**
     * LICENSE is the OBJECT_TYPE read here for license entries delegated to the user under the
     * account name.
     */
    public static JSONArray getDelegatedLicense(Long userId, String account) {
        return getDelegatedObjects(userId, account, "LICENSE");
    }

    public static JSONArray getDelegatedObjects(Long userId, String account, String type) {
        // Collects OBJECT_VALUE from every ADSTechnicianDelegatedObjects row that matches the
        // user, the account name and the object type. Failures are logged and give an empty array.
        JSONArray objects = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn(DELEGATED_OBJECTS, USER_ID), userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "DOMAIN_NAME"), account, QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_TYPE"), type, QueryConstants.EQUAL, false));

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
        // Maps a set of virtual tenant ids to their domain names through O365VTenantsDomains. An
        // error returns the names read up to that point.
        JSONArray domains = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // If the set contains the default virtual tenant, the method returns an empty array at
            // once and runs no query.
            if (allowedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
                return domains;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsDomains"));
            // The set is turned into an array for an IN criterion. Duplicate ids cannot occur
            // because the caller builds a HashSet.
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsDomains", "VIRTUAL_TENANT_ID"), allowedVTS.toArray(), QueryConstants.IN));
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
        // Lists the VIRTUAL_TENANT_ID of each delegation row for the user whose DELEGATED_TENANT
        // names the given account. Errors return the list built so far.
        List<Long> delegatedVTenants = new ArrayList<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
            selectQuery.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"));
            // The left join matches the tenant name stored in DELEGATED_TENANT to O365_ACCOUNT, so
            // the account-id filter can apply. Rows stored under the all-accounts literal have no
            // matching account row, and that filter drops them.
            selectQuery.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                delegatedVTenants.add(dataSet.getAsLong("VIRTUAL_TENANT_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception " + e);
            return delegatedVTenants;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return delegatedVTenants;
    }

    public static Long totalUsedLicense() {
        // Counts active technician logins under the same role/domain filter as getTechnicians,
        // adds STATUS ACTIVE, and subtracts one. addTechnician and manageActions compare the
        // result with the purchased seat count.
        Long totalUsedLicense = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserStatus"));
        query.addJoin(new Join("AaaUserStatus", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
        Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 0).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 0));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 1));
        criteria = criteria.and(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0));
        query.setCriteria(criteria);
        int noOfUsersInThisProduct = DBUtil.getQueryResultCount(query);
        // Three qualifying logins give 2. The count is an int that is widened to long before the
        // subtraction.
        totalUsedLicense =  noOfUsersInThisProduct-1L;
        return totalUsedLicense;
    }

    /**
     * Turns the grid's FILTER array into one Criteria on AaaLogin.USER_ID when isUser is true, or
     * on O365GroupTechnicians.GROUP_ID otherwise. Each entry runs its own select to collect
     * matching ids and becomes an IN criterion over them. Errors are logged and the criteria built
     * so far is returned. An empty filter returns null.
     */
    public static Criteria getCriteria(JSONArray filter,boolean isUser) throws Exception
    {
        Criteria crit,c=null;

        String delegatedVTenantTable =null;
        String ID=null;

        // User and group delegations live in parallel tables, so the delegation table and its id
        // column are chosen once and reused for every filter entry.
        if(isUser){
            delegatedVTenantTable="O365DelegatedVTenants";
            ID="USER_ID";
        }else{
            delegatedVTenantTable="O365GroupTechnicianDelegatedVTenants";
            ID="GROUP_ID";
        }
        RelationalAPI relationalAPI;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery q1 = null;
            for (int i = 0; i < filter.length(); i++) {

                JSONObject obj = filter.getJSONObject(i);

                // FILTER_ACTIONS entries pick the technicians whose delegated roles include the
                // listed action ids, compared with the operator code in the entry's CRITERIA.
                if(obj.has("FILTER_ACTIONS")){

                    // Joining delegations to AdsRoleVsActions on ROLE_ID gives one row per
                    // delegation and action, so a technician can be collected several times. The
                    // IN list tolerates the repeats.
                    q1 = new SelectQueryImpl(Table.getTable(delegatedVTenantTable));
                    q1.addJoin(new Join(delegatedVTenantTable, "AdsRoleVsActions", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));

                    ArrayList<Long> actions=new ArrayList<>();
                    JSONArray actionArray = obj.getJSONArray("FILTER_ACTIONS");

                    for(int j=0;j<actionArray.length();j++){
                        actions.add(actionArray.getLong(j));
                    }
                    crit = new Criteria(Column.getColumn("AdsRoleVsActions", "ACTION_ID"),actions.toArray(), obj.getInt("CRITERIA"));

                    q1.addSelectColumn(Column.getColumn(delegatedVTenantTable,ID));
                    q1.setCriteria(crit);
                    dataSet = relationalAPI.executeQuery(q1, connection);
                    List<Object> list = new ArrayList<>();
                    while (dataSet.next()) {
                        list.add(dataSet.getValue(ID));
                    }
                    if(isUser){
                        crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), list.toArray(), QueryConstants.IN);
                        // In this branch the default admin's user id is always ORed in, so an
                        // action filter never hides that account from the user grid.
                        crit=crit.or(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), RoleHandler.getDefaultAdminUserId(), QueryConstants.EQUAL));
                    }else{
                        crit = new Criteria(Column.getColumn("O365GroupTechnicians","GROUP_ID"), list.toArray(), QueryConstants.IN);
                    }

                }else{
                    // The remaining entries name a table and a column. For groups the user table
                    // names are swapped for their group equivalents; for example,
                    // ADSTechnicianDelegatedObjects becomes O365GroupTechnicianDelegatedObjects.
                    String tableName=obj.optString("TABLE_NAME", null);
                    if(tableName.equalsIgnoreCase("O365DelegatedVTenants")){
                        tableName=isUser?tableName:"O365GroupTechnicianDelegatedVTenants";
                    }else if(tableName.equalsIgnoreCase("ADSTechnicianDelegatedObjects")){
                        tableName=isUser?tableName:"O365GroupTechnicianDelegatedObjects";
                    }else if(tableName.equalsIgnoreCase("AAAUser") || tableName.equalsIgnoreCase("AAALogin")){
                        tableName=isUser?tableName:"O365GroupTechnicians";
                    }
                    // OBJECT_VALUE filters query the named delegated-objects table directly. Any
                    // other column is matched on the delegation table joined with ADSRoles, which
                    // lets a filter use role columns such as ROLE_NAME.
                    if (obj.optString("COLUMN_NAME", null).equalsIgnoreCase("OBJECT_VALUE")) {

                        q1=new SelectQueryImpl(Table.getTable(tableName));
                        q1.setCriteria(new Criteria(Column.getColumn(tableName, obj.optString("COLUMN_NAME", null)), obj.get("VALUE"), obj.getInt("CRITERIA"), false));
                        q1.addSelectColumn(Column.getColumn(tableName,ID));

                    }else {
                        q1 = new SelectQueryImpl(Table.getTable(delegatedVTenantTable));

                        q1.addJoin(new Join(delegatedVTenantTable, "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                        Criteria crit1 = null;
                        // DELEGATED_TENANT filters also test the fixed text
                        // o365.admin.technicians. with the same operator, so depending on the
                        // operator, rows stored under the all-accounts key can match a tenant
                        // filter too.
                        if (obj.optString("COLUMN_NAME", null).equalsIgnoreCase("DELEGATED_TENANT")) {
                            crit1 = new Criteria(Column.getColumn(tableName, obj.optString("COLUMN_NAME", null)), obj.get("VALUE"), obj.getInt("CRITERIA"), false);
                            crit1 = crit1.or(new Criteria(Column.getColumn(tableName, obj.optString("COLUMN_NAME", null)), "o365.admin.technicians.", obj.getInt("CRITERIA"), false));
                        } else {
                            crit1 = new Criteria(Column.getColumn(tableName, obj.optString("COLUMN_NAME", null)), obj.get("VALUE"), obj.getInt("CRITERIA"), false);
                        }
                        q1.addSelectColumn(Column.getColumn(delegatedVTenantTable,ID));
                        q1.setCriteria(crit1);
                    }
                    List<Object> list = new ArrayList<>();
                    dataSet = relationalAPI.executeQuery(q1, connection);
                    while (dataSet.next()) {
                        list.add(dataSet.getValue(ID));
                    }
                    // The collected ids become one IN criterion. An empty list still produces a
                    // criterion, over an empty array.
                    if(isUser){
                        crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), list.toArray(), QueryConstants.IN);
                    }else{
                        crit = new Criteria(Column.getColumn("O365GroupTechnicians","GROUP_ID"), list.toArray(), QueryConstants.IN);
                    }
                }

                // The first entry seeds c, and each later entry's AND_OR decides how it joins: 0
                // or missing means AND, anything else means OR. For example, [A, B with AND_OR 1,
                // C] becomes (A OR B) AND C.
                if (c == null) {
                    c = crit;
                } else {
                    if (obj.optInt("AND_OR", 0) == 0) {
                        c = c.and(crit);
                    } else {
                        c = c.or(crit);
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception " + e);
        } finally {
            DBUtil.safeClose(connection, dataSet);

        }
        return c;
    }

    public static JSONObject getDetailedTechnician(JSONObject requestObject, Long userId) {
        // Uses the requesting user's resource bundle, so role and tenant labels in the detailed
        // view come out in that user's language.
        return getDetailedTechnician(requestObject, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }

    public static JSONObject getDetailedTechnician(JSONObject requestObject, ADSResourceBundle rb, Long user) {
        // Builds the paged detailed view of user and group technicians, with their roles,
        // delegated accounts, virtual tenants, domains and per-column action trees. Failures are
        // logged, and the data model is returned as far as it was filled.
        JSONArray technicians = new JSONArray();
        JSONObject dataModel = new JSONObject();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;

        try {
            // This is the table id for this grid's saved column layout. It is used both to store
            // COLUMN_DETAILS and to read the columns back.
            final Long tableId = TableSetterHandler.getTableIDFromName("HDT_DETAILS");
            SelectQuery userSelectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            userSelectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            userSelectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            userSelectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));

            SelectQuery groupSelectQuery = new SelectQueryImpl(new Table("O365GroupTechnicians"));

            // Both sides get matching select columns so the union lines up. For group rows, the
            // extra ACCOUNT_ID and AAAROLE_ROLE_ID columns carry O365_ACCOUNT_ID and AD_DOMAIN_ID.
            setTechnicianColumnsForUnionQuery(userSelectQuery, groupSelectQuery ,"DetailedTechnician");

            SortColumn userSortCol = new SortColumn(Column.getColumn("AaaLogin", "USER_ID"), true);
            userSelectQuery.addSortColumn(userSortCol);

            Criteria userCriteria = null;

            // FILTER, SEARCH and HIDDEN_FILTER are each ANDed onto the user criteria through
            // DBUtil.andCriteria, which starts from null here.
            if (requestObject.has("FILTER")) {
                Criteria filterCriteria = getCriteria(requestObject.getJSONArray("FILTER"), true);
                userCriteria = DBUtil.andCriteria(userCriteria, filterCriteria);
            }

            if (requestObject.has("SEARCH")) {
                JSONObject searchObj = requestObject.getJSONObject("SEARCH");
                // The search text is matched as a substring of the login NAME only. The domain
                // part is not searched on this side.
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchObj.optString("USER_NAME", null), QueryConstants.CONTAINS, false);
                userCriteria = DBUtil.andCriteria(userCriteria, searchCrit);
            }

            boolean userHidden = false;
            // A HIDDEN_FILTER with USER_ID restricts the view to that one login and later switches
            // paging to the user query alone.
            if (requestObject.has("HIDDEN_FILTER") && requestObject.getJSONObject("HIDDEN_FILTER").optString("USER_ID", null) != null) {
                userHidden = true;
                JSONObject object = requestObject.getJSONObject("HIDDEN_FILTER");
                Criteria filterCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), object.optString("USER_ID", null), QueryConstants.EQUAL, false);
                userCriteria = DBUtil.andCriteria(userCriteria, filterCriteria);
            }

            // This filter is applied last, so every user-side filter is also limited to technician
            // logins: product users under the product's own authentication, plus any other role.
            Criteria productCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL).and(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL);
            productCriteria = productCriteria.or((Column.getColumn("AaaRole", "NAME")), "PRODUCT_USER", QueryConstants.NOT_EQUAL);

            userCriteria = DBUtil.andCriteria(userCriteria, productCriteria);
            userSelectQuery.setCriteria(userCriteria);

            SortColumn groupSortCol = new SortColumn(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), true);
            groupSelectQuery.addSortColumn(groupSortCol);

            Criteria groupCriteria = null;

            // The same FILTER is translated a second time with isUser false, so the group tables
            // and GROUP_ID are used on this side.
            if (requestObject.has("FILTER")) {
                Criteria filterCriteria = getCriteria(requestObject.getJSONArray("FILTER"), false);
                groupCriteria = DBUtil.andCriteria(groupCriteria, filterCriteria);
            }
            if (requestObject.has("SEARCH")) {
                JSONObject searchObj = requestObject.getJSONObject("SEARCH");
                Criteria searchCrit = new Criteria(Column.getColumn("O365GroupTechnicians", "DISPLAY_NAME"), searchObj.optString("USER_NAME", null), QueryConstants.CONTAINS, false);
                groupCriteria = DBUtil.andCriteria(groupCriteria, searchCrit);
            }

            boolean groupHidden = false;
            if (requestObject.has("HIDDEN_FILTER") && requestObject.getJSONObject("HIDDEN_FILTER").optString("GROUP_ID", null) != null) {
                groupHidden = true;
                JSONObject object = requestObject.getJSONObject("HIDDEN_FILTER");
                Criteria filterCriteria = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), object.optString("GROUP_ID", null), QueryConstants.EQUAL, false);
                groupCriteria = DBUtil.andCriteria(groupCriteria, filterCriteria);
            }
            groupSelectQuery.setCriteria(groupCriteria);

            SelectQuery selectQueryWithHiddenFilter = null;
            UnionQuery unionQuery = null;

            // A hidden filter on either side skips the union. When both USER_ID and GROUP_ID are
            // present, the user query is the one run.
            if (userHidden || groupHidden) {
                selectQueryWithHiddenFilter = userHidden ? userSelectQuery : groupSelectQuery;
            }

            else {
                unionQuery = new UnionQueryImpl(userSelectQuery, groupSelectQuery, false);

                SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), true);
                unionQuery.addSortColumn(sortCol);
            }

            // The submitted layout is saved first, so the column reads below already reflect it.
            if (requestObject.has("COLUMN_DETAILS")) {
                TableSetterHandler.saveColumnConfigurationForUser(user, tableId, requestObject.getJSONArray("COLUMN_DETAILS"));
            }

            Criteria columnsCriteria = null;

            // When the UI is restricted, ADSActions columns are limited to the menu keys of
            // enabled or promotional modules. Columns from other tables pass through the OR branch
            // unchanged.
            if (LicenseManager.uiRestricted) {
                columnsCriteria = new Criteria(Column.getColumn("O365TableSetterColumns", "TABLE_NAME"), "ADSActions", QueryConstants.EQUAL);

                columnsCriteria = columnsCriteria.and((new Criteria(Column.getColumn("O365TableSetterColumns", "COLUMN_NAME"), LicenseManager.moduleVsMenu.keySet().toArray(), QueryConstants.IN).or(new Criteria(Column.getColumn("O365TableSetterColumns", "COLUMN_NAME"), LicenseManager.promotionalModuleVsMenu.keySet().toArray(), QueryConstants.IN))));

                columnsCriteria = columnsCriteria.or(new Criteria(Column.getColumn("O365TableSetterColumns", "TABLE_NAME"), "ADSActions", QueryConstants.NOT_EQUAL));
            }

            // columnsArray is the full layout. visibleColumnsArray is the visible subset, and it
            // is pruned further while roles are built below.
            JSONArray columnsArray = TableSetterHandler.getUserColumnDetailsForTableId(tableId, user, false, false, columnsCriteria);
            JSONArray visibleColumnsArray = TableSetterHandler.getUserColumnDetailsForTableId(tableId, user, true, false, columnsCriteria);

            // code for pagination
            int recPerPage = 0;
            int pageNav = 0;
            int startCount = 0;
            int endCount = 0;

            // RECORDS_PER_PAGE defaults to 10 and PAGE_NAVIGATION to 1. Both arrive as strings and
            // are parsed with Integer.parseInt.
            recPerPage = requestObject.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestObject.optString("RECORDS_PER_PAGE", null)) : 10;
            pageNav = requestObject.has("PAGE_NAVIGATION") ? Integer.parseInt(requestObject.optString("PAGE_NAVIGATION", null)) : 1;

            // With the union, the total is the sum of the two side counts. With a hidden filter,
            // only the chosen side is counted.
            int totalCount = selectQueryWithHiddenFilter != null ? DBUtil.getQueryResultCount(selectQueryWithHiddenFilter) : (DBUtil.getQueryResultCount(userSelectQuery) + DBUtil.getQueryResultCount(groupSelectQuery));

            int maxPageNav = (totalCount / recPerPage);

            // A page of -1 asks for the last page. With totalCount 25 at 10 per page, maxPageNav
            // is 2 and the remainder of 5 makes pageNav 3; with totalCount 20 it stays 2.
            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                }
                else {
                    pageNav = maxPageNav + 1;
                }
            }
            // This is the first row number of the page: page 3 at 10 per page gives 1 + 30 - 10 =
            // 21.
            startCount = 1 + (recPerPage * pageNav) - recPerPage;

            // Exports override the window: EXPORT_START_COUNT becomes the start row and
            // EXPORT_END_COUNT becomes the second Range argument.
            if (requestObject.has("EXPORT_START_COUNT")) {
                startCount = requestObject.getInt("EXPORT_START_COUNT");
                recPerPage = requestObject.getInt("EXPORT_END_COUNT");
            }

            if (selectQueryWithHiddenFilter != null) {
                selectQueryWithHiddenFilter.setRange(new Range(startCount, recPerPage));
            }
            else {
                unionQuery.setRange(new Range(startCount, recPerPage));
            }

            // The generated SQL is logged at FINE for whichever query will actually run.
            logger.log(Level.FINE, RelationalAPI.getInstance().getSelectSQL(selectQueryWithHiddenFilter != null ? selectQueryWithHiddenFilter : unionQuery));

            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQueryWithHiddenFilter != null ? selectQueryWithHiddenFilter : unionQuery, connection);

            // Delegated-object rows for all users and all groups are loaded once here and then
            // filtered in memory for each result row.
            DataObject userDomainObj = CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", (Criteria) null);
            DataObject groupDomainObj = CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedObjects", (Criteria)null);

            technicians = new JSONArray();
            while (dataSet.next()) {

                List<String> tables = new ArrayList<> ();
                JSONObject technicianDetails = new JSONObject();

                // TYPE is the constant column added by setTechnicianColumnsForUnionQuery, USER for
                // logins and GROUP for group technicians. On group rows, USER_ID holds the
                // GROUP_ID.
                String type = dataSet.getAsString("TYPE");

                Object userId = dataSet.getValue("USER_ID");
                technicianDetails.put("USER_ID", userId);
                technicianDetails.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));

                String delegatedObjects = null;
                String delegatedVTenantTable =null;
                String ID = null;
                DataObject domainObj = null;

                // The user or group delegation and object tables are chosen per row, because one
                // union page can mix both kinds.
                if(type.equalsIgnoreCase("USER")){
                    delegatedVTenantTable="O365DelegatedVTenants";
                    delegatedObjects="ADSTechnicianDelegatedObjects";
                    ID="USER_ID";
                    domainObj=userDomainObj;
                    tables.add("O365DelegatedVTenants");
                    tables.add("O365VirtualTenantDetails");
                    tables.add("ADSRoles");
                }else{
                    delegatedObjects="O365GroupTechnicianDelegatedObjects";
                    delegatedVTenantTable="O365GroupTechnicianDelegatedVTenants";
                    ID="GROUP_ID";
                    domainObj=groupDomainObj;
                    tables.add("O365GroupTechnicianDelegatedVTenants");
                    tables.add("O365VirtualTenantDetails");
                    tables.add("ADSRoles");
                }
                setGroupOrUserSpecificDetailsForDetailedTechnician(type, technicianDetails, dataSet,rb);
                // The whole delegation table for this side, with virtual tenant details and roles,
                // is read again for each result row.
                DataObject dO = CommonUtil.getPersistence().get(tables, (Criteria)null);

                JSONArray delegatedRoles = new JSONArray();

                // userId is the string value from the union's VARCHAR column. It is compared
                // against the user or group id column of the delegation rows.
                Criteria crit = new Criteria(Column.getColumn(delegatedVTenantTable, ID), userId, QueryConstants.EQUAL);
                Iterator techDelegateRows = dO.getRows(delegatedVTenantTable,crit);

                // One role object is built per delegation row. It holds the role name, the
                // translated delegated accounts and virtual tenants, and the delegated domains.
                while(techDelegateRows.hasNext()) {
                    JSONObject object = new JSONObject();
                    Row delegateRow = ((Row)techDelegateRows.next());
                    Long role = (Long) delegateRow.get("ROLE_ID");

                    crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), role, QueryConstants.EQUAL);

                    HashSet deleatedAcc = new HashSet();
                    HashSet deleatedVtenants = new HashSet();
                    // All delegation rows of this role for this technician are gathered, so
                    // several rows of one role produce identical objects. The role-name check
                    // below keeps only the first of them.
                    Iterator roleRows = dO.getRows("ADSRoles",crit);
                    while(roleRows.hasNext()) {
                        Row roleRow = ((Row)roleRows.next());
                        object.put("ROLE_NAME", roleRow.get("ROLE_NAME"));

                        crit = new Criteria(Column.getColumn(delegatedVTenantTable, "ROLE_ID"), role, QueryConstants.EQUAL);
                        crit = crit.and(new Criteria(Column.getColumn(delegatedVTenantTable, ID), userId, QueryConstants.EQUAL));
                        Iterator delegateRows = dO.getRows(delegatedVTenantTable, crit);

                        while(delegateRows.hasNext()) {
                            Row row =((Row) delegateRows.next());
                            // Tenant names go through the bundle, so the all-accounts key is shown
                            // as its translated text rather than the raw key.
                            deleatedAcc.add(rb.getString((String)row.get("DELEGATED_TENANT")));

                            Long vTenantId = (Long)row.get("VIRTUAL_TENANT_ID");
                            Row vtRow =  dO.getRow("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                            // The virtual tenant row is looked up in the same DataObject, and its
                            // name is translated as well.
                            deleatedVtenants.add(rb.getString((String)vtRow.get("VIRTUAL_TENANT_NAME")));
                        }

                        object.put("DELEGATED_ACCOUNTS", new JSONArray(deleatedAcc));
                        object.put("VIRTUAL_TENANT_NAME", new JSONArray(deleatedVtenants));

                        // Domains are the DOMAINS objects this technician holds under any of the
                        // account names collected for the role.
                        Criteria domainCrit = new Criteria(Column.getColumn(delegatedObjects, ID), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(delegatedObjects, "DOMAIN_NAME"), deleatedAcc.toArray(), QueryConstants.IN, false).and(new Criteria(Column.getColumn(delegatedObjects, "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false)));

                        JSONArray domainsArray = new JSONArray();
                        Iterator<Row> domainRow = domainObj.getRows(delegatedObjects, domainCrit);
                        while (domainRow.hasNext()) {
                            domainsArray.put(domainRow.next().get("OBJECT_VALUE"));
                        }
                        object.put("DELEGATED_DOMAINS", domainsArray);

                    }
                    // If a role with the same name is already in delegatedRoles, the new object is
                    // not added, so each role appears once per technician.
                    boolean isPresent = false;
                    for(int i=0;i<delegatedRoles.length();i++){
                        if(delegatedRoles.getJSONObject(i).optString("ROLE_NAME", null).equalsIgnoreCase(object.optString("ROLE_NAME", null))){
                            isPresent = true;
                        }
                    }
                    // For a new role, the delegated action tree of each action is stored under its
                    // ACTION_NAME. ACTIONS_ARRAY gets one SUB_MENU per column of
                    // visibleColumnsArray, matched by COLUMN_NAME, and null where no action
                    // matches or the column is hidden.
                    if(!isPresent) {
                        JSONArray actions = RoleHandler.getDelegatedActionIds(role);
                        JSONArray actionsArray = new JSONArray();
                        JSONArray temp = new JSONArray();
                        JSONArray action=null;
                        if(actions!=null){

                            for (int i = 0; i < actions.length(); i++) {
                                JSONObject obj = actions.getJSONObject(i);

                                object.put(obj.optString("ACTION_NAME", null), obj.getJSONArray("SUB_MENU"));
                            }

                            for(int j=0;j<visibleColumnsArray.length();j++){
                                JSONObject column = visibleColumnsArray.getJSONObject(j);
                                action=null;
                                if(!column.optBoolean("IS_HIDDEN", false)){
                                    for (int i = 0; i < actions.length(); i++) {
                                        JSONObject obj = actions.getJSONObject(i);
                                        if (obj.optString("ACTION_NAME", null).equalsIgnoreCase(column.optString("COLUMN_NAME", null)))
                                            action = obj.getJSONArray("SUB_MENU");
                                    }
                                    temp.put(column);

                                }
                                // A slot is added for every column, hidden ones included, so
                                // ACTIONS_ARRAY is as long as visibleColumnsArray was at the start
                                // of this pass.
                                actionsArray.put(action);
                            }
                            // Only the non-hidden columns stay. Later roles, and the
                            // VISIBLE_COLUMN_DETAILS in the response, see this pruned list.
                            visibleColumnsArray = temp;
                        }else{
                            // Without delegated actions, every column gets a null slot, so
                            // ACTIONS_ARRAY still lines up with the columns.
                            for(int j=0;j<visibleColumnsArray.length();j++){
                                actionsArray.put((Object)null);
                            }

                        }
                        object.put("ACTIONS_ARRAY", actionsArray);
                        delegatedRoles.put(object);
                    }
                }
                technicianDetails.put("ROLES", delegatedRoles);
                technicians.put(technicianDetails);
                // endCount counts the rows actually read on this page. END_COUNT uses it below.
                endCount++;
            }
            JSONObject navigation = new JSONObject();
            // With totalCount 25, page 3 at 10 per page reads 5 rows, so END_COUNT is 30 - 10 + 5
            // = 25. An empty result reports 0 for both START_COUNT and END_COUNT.
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            navigation.put("END_COUNT", totalCount < 1 ? 0 : (recPerPage * pageNav - recPerPage + endCount));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("DETAILED_VIEW", technicians);
            dataModel.put("COLUMN_DETAILS", columnsArray);
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_DETAILS"));
            dataModel.put("VISIBLE_COLUMN_DETAILS", visibleColumnsArray);

        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }

    /**
     * Fills TECHNICIAN, DOMAIN and CLASS_TYPE from one union row. For groups, AAA_ROLE_NAME holds
     * the group's AUTH_TYPE, and ACCOUNT_ID or AAAROLE_ROLE_ID holds the O365 account id or AD
     * domain id that setTechnicianColumnsForUnionQuery placed there.
     */
    public static void setGroupOrUserSpecificDetailsForDetailedTechnician(String type, JSONObject technicianDetails, DataSet dataSet, ADSResourceBundle rb) throws Exception {
        String loginName = (String) dataSet.getValue("NAME");
        String domainName = (String) dataSet.getValue("DOMAINNAME");
        if(type.equalsIgnoreCase("USER")) {
            technicianDetails.put("", loginName);
            // Product-authenticated logins show the bare name. Logins with the AD_USER role, and
            // all other logins, show name@domain with the AD or Microsoft365 label respectively.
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
            // The account and domain ids are read through getAsLong from the columns renamed in
            // the union.
            String authType = dataSet.getAsString("AAA_ROLE_NAME");
            Long o365Id = dataSet.getAsLong("ACCOUNT_ID");
            Long adId = dataSet.getAsLong("AAAROLE_ROLE_ID");
            // If the account or domain row is missing, TECHNICIAN and DOMAIN are left unset for
            // the group, while CLASS_TYPE is still written.
            if(authType.equalsIgnoreCase("O365")) {
                DataObject grpAccDomainDO = CommonUtil.getPersistence().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), o365Id, QueryConstants.EQUAL, false));
                Row accDomainDORow = grpAccDomainDO.getRow("O365AccountConfiguration");
                if(accDomainDORow != null) {
                    domainName = (String) accDomainDORow.get("O365_ACCOUNT");
                    technicianDetails.put("TECHNICIAN", loginName + " (" + domainName + ")");
                    technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.office365_auth"));
                }
            }else if(authType.equalsIgnoreCase("AD")) {
                DataObject grpAccDomainDO = CommonUtil.getPersistence().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), adId, QueryConstants.EQUAL, false));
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
        // Returns three fixed CLIENT_VALUE entries in order: the product's own authentication,
        // Microsoft365 Authentication and AD Authentication. None of them carries a SERVER_VALUE.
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
     * Delegates with the all-accounts literal as the delegated tenant, so the new technician's
     * role covers every account.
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
     * Wraps a single technician into the payload that addTechnician(JSONObject) expects and
     * reports success as an empty error list.
     */
    public static Boolean addTechnician(String loginName, String domainName, String roleName, String delegatedTenant,
            String createdBy, Boolean ignoreLicenseCount, String adDomainName) throws Exception {

        // The role is looked up by name in ADSRoles, and its ROLE_ID is used as the server value
        // of the single delegation row.
        Long roleId = Long.parseLong(CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, 0)).getFirstRow("ADSRoles").get("ROLE_ID").toString());
        JSONObject delegationRow = new JSONObject();
        // The same tenant name is used for both SERVER_VALUE and CLIENT_VALUE. The cross-tenant
        // check in the batch method reads CLIENT_VALUE.
        delegationRow.put("ACCOUNT_DETAIL", new JSONObject().put("SERVER_VALUE", delegatedTenant).put("CLIENT_VALUE", delegatedTenant));
        delegationRow.put("ROLE_DETAIL", new JSONObject().put("SERVER_VALUE", roleId).put("CLIENT_VALUE", roleName));

        JSONObject technicianDetails = new JSONObject();
        JSONArray users = new JSONArray();
        // A login name that already contains @ is used as the UPN. Otherwise name@domain is built
        // and UPN_COMPUTED_FROM_LOGON_NAME is set, which for AD users makes the batch method look
        // up the real UPN in the directory.
        if (loginName.contains("@")) {
            users.put(loginName);
        } else {
            users.put(new StringBuilder(loginName).append("@").append(domainName));
            technicianDetails.put("UPN_COMPUTED_FROM_LOGON_NAME", true);
        }
        // The technician gets an empty password, any existing delegation is overwritten, and admin
        // impersonation is off.
        technicianDetails.put("PASSWORD", "");
        technicianDetails.put("OVERWRITE_EXISTING", true);
        technicianDetails.put("IMPERSONATE_ADMIN", false);
        technicianDetails.put("USERS", users);
        technicianDetails.put("DELEGATION_ROWS", new JSONArray().put(delegationRow));
        technicianDetails.put("DELEGATED_ACCOUNTS", new JSONArray().put(delegatedTenant));
        // A domain equal to the product's own authentication makes the technician a product user.
        // Any other domain is treated as AD.
        technicianDetails.put("USER_TYPE",
                domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION) ? "PRODUCT_USER" : "AD_USER");
        technicianDetails.put("CREATED_BY", createdBy);
        technicianDetails.put("IGNORE_LICENSE_COUNT", ignoreLicenseCount);
        technicianDetails.put("AD_DOMAIN_NAME", adDomainName);

        // The error list is logged whether or not it is empty.
        JSONArray error = addTechnician(technicianDetails);
        logger.log(Level.INFO, "Unable to add Technician : " + error.toString());
        // Returns true only when the batch returned no error entries.
        return error.length() <= 0;
    }

    public static JSONArray addTechnician(JSONObject technicianDetails) throws Exception {
        return addTechnician(technicianDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONArray addTechnician(JSONObject technicianDetails, ADSResourceBundle rb) throws Exception {
        /* Technician UPNs are present here */
        JSONArray user = technicianDetails.getJSONArray("USERS");
        // IGNORE_LICENSE_COUNT lets every listed user be tried regardless of free seats. In that
        // mode, the first DELEGATED_ACCOUNTS entry decides whether the cross-tenant check below is
        // skipped.
        Boolean ignoreLicenseAndAdd = technicianDetails.optBoolean("IGNORE_LICENSE_COUNT", false);
        String delegatedDomain = ignoreLicenseAndAdd && technicianDetails.has("DELEGATED_ACCOUNTS")
                ? technicianDetails.getJSONArray("DELEGATED_ACCOUNTS").optString(0, null)
                : null;

        JSONArray errorArray = new JSONArray();

        // License count is checked here
        Long purchaseCount = LicenseHandler.purchasedTechniciansCount();
        // A centralised request suppresses the DB sync at the end and selects the persistence
        // target for the copy-tracking update.
        boolean isCentralisedRequest = technicianDetails.optBoolean("IS_CENTRALISED_REQUEST", false);
        // availableCount is purchased seats minus the seats totalUsedLicense reports in use.
        Long totalCount = totalUsedLicense();
        Long availableCount = purchaseCount - totalCount;

        Long usersLength = (long) user.length();//Length of Technicians

        List accountDomainTables = new ArrayList();
        accountDomainTables.add("O365AccountConfiguration");
        accountDomainTables.add("O365Domains");
        // A purchase count of -1 is treated as unlimited: availableCount becomes the number of
        // users, so all of them fit.
        if (purchaseCount == -1) {
            availableCount = usersLength;
        }
        // When there is no free seat and the purchase is finite, the whole batch fails before any
        // user is tried, unless the license count is ignored.
        if (availableCount <= 0 && purchaseCount != -1 && !ignoreLicenseAndAdd) {
            throw new Exception(rb.getString("o365.license.count_exceeded.maximum_technician"));
        }
        /* Only available number techs in terms of user count is added remaining is discarded */
        Long toBeAdded = Math.min(availableCount, usersLength);
        // These AD attributes are requested for each AD user. objectGUID guards against duplicates
        // and sAMAccountName is stored with the user.
        ArrayList<String> adAttributes = new ArrayList<String>();
        adAttributes.add("objectGUID");
        adAttributes.add("sAMAccountName");
        // Worked example: 5 seats purchased, 3 used, 4 users gives toBeAdded 2. Each rejected user
        // raises toBeAdded by one, so if the first user fails the third is tried. Users from index
        // toBeAdded onward are reported later as needing a purchase.
        for (int iter = 0; (iter < toBeAdded || ignoreLicenseAndAdd) && iter < usersLength; iter++) {
            // The UPN is lowercased before use. Name and domain come from splitting it at the
            // first @.
            String upn = user.optString(iter, null).toLowerCase();
            // For AD users whose UPN was built from a logon name, the part before @ is looked up
            // as sAMAccountName in AD_DOMAIN_NAME, and its userPrincipalName replaces the UPN. A
            // missing attribute, or one without @, throws out of the whole call, not just this
            // user.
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
                upn = ((String) upnlist.get(0)).toLowerCase();
                if (!upn.contains("@")) {
                    throw new Exception("o365.admin.technicians.invalid_upn");
                }
                logger.log(Level.INFO, "Login Name changed : " + upn);
            }
            // The error object gets NAME now, so every later rejection of this user can just add
            // MESSAGE.
            JSONObject error = new JSONObject();
            int index = upn.indexOf("@");
            String userName = upn.substring(0, index);
            error.put("NAME", userName);
            String password = ""; //Empty password is given
            // After lowercasing, the domain is compared with the product's authentication name
            // ignoring case, and is replaced by the constant's exact spelling when it matches.
            String domainName = (upn.substring(index + 1, upn.length())).toLowerCase();
            domainName = domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)
                    ? AuthConstants.O365_AUTHENTICATION
                    : domainName;
            String uniqueIdForUser = null;
            try {
                Boolean isAllowedToAdd = true;
                // AD users are checked against the directory. AD authentication must be enabled,
                // the user must exist in the domain, and its objectGUID must not already belong to
                // a product user.
                if (technicianDetails.optString("USER_TYPE", null).equalsIgnoreCase("AD_USER")) {
                    try {
                        if (ADDomainHandler.isADAuthenticationDisabled()) {
                            throw new Exception(rb.getString("o365.delegation.hdt_config.enable_ad_auth_in_login_settings"));
                        }
                        if (domainName == null) {
                            throw new Exception("o365.delegation.hdt_config.invalid_ad_domain");
                        }
                        // The lookup uses the full UPN in AD_DOMAIN_NAME, falling back to the
                        // UPN's own domain when that key is missing.
                        ArrayList userDetail = ADDomainHandler.isObjectPresent(upn,
                                technicianDetails.optString("AD_DOMAIN_NAME", domainName), adAttributes, "user");
                        if (userDetail != null && userDetail.size() > 0) {
                            ArrayList uniqueId = (ArrayList) ((Properties) userDetail.get(0)).get("objectGUID");
                            if (uniqueId != null && !uniqueId.isEmpty()) {
                                uniqueIdForUser = (String) uniqueId.get(0);
                                // An objectGUID already stored as a user property means this AD
                                // account is already a technician, so it is rejected as a
                                // duplicate.
                                if (UserHandler.getUserIdByProperty("objectGUID", uniqueIdForUser) != null) {
                                    throw new Exception("o365.delegation.hdt_config.duplicate_entry");
                                }
                                technicianDetails.put("OBJECT_GUID", uniqueIdForUser);
                            } else {
                                logger.log(Level.INFO, "unable to find unique id for AD user : " + upn);
                            }
                            // The found sAMAccountName and a mapping such as tech1_corp.local are
                            // written into the shared technicianDetails for UserHandler.addUser.
                            // The next user in the batch overwrites them.
                            ArrayList samAccountNameList = (ArrayList) ((Properties) userDetail.get(0)).get("sAMAccountName");
                            if (samAccountNameList != null && !samAccountNameList.isEmpty()) {
                                String samAccountName = (String) samAccountNameList.get(0);
                                technicianDetails.put("sAMAccountName", samAccountName);
                                technicianDetails.put("sAMAccountNameMapping", samAccountName + "_"
                                        + technicianDetails.optString("AD_DOMAIN_NAME", domainName).toLowerCase());
                            } else {
                                logger.log(Level.INFO, "unable to find sAMAccountName for AD user : " + upn);
                            }
                        } else {
                            error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.ad_user_not_found"));
                            errorArray.put(error);
                            isAllowedToAdd = false;
                            // Each rejected user frees its seat, so toBeAdded grows and the loop
                            // tries one more user.
                            toBeAdded++;
                        }
                    } catch (Exception e) {
                        // The messages thrown in this block are resource keys, and they are
                        // translated here before being stored.
                        error.put("MESSAGE", rb.getString(e.getMessage()));
                        logger.log(Level.FINE, e.getMessage(), e); // No I18N
                        errorArray.put(error);
                        isAllowedToAdd = false;
                        toBeAdded++;
                    }
                }

                // A non-AD user whose UPN equals a configured account's ACCOUNT_NAME is rejected,
                // because an account login cannot also be a technician.
                if (!technicianDetails.optString("USER_TYPE", null).equalsIgnoreCase("AD_USER") && isAllowedToAdd) {
                    ConcurrentHashMap<Long, JSONObject> configuredTenants = Office365Handler.getAccountsCache();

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

                // Without cross-tenant delegation, and unless the batch is delegated to all
                // accounts, the user's domain must be a domain of every account in
                // DELEGATION_ROWS. The first account that lacks it rejects the user.
                if (isAllowedToAdd && !technicianDetails.optString("USER_TYPE", null).equals("AD_USER")) {
                    if (!LicenseManager.getInstance().isCrossTenantDelegation()
                            && !"o365.admin.technicians.delegated_object.all_accounts".equals(delegatedDomain)) {
                        JSONArray delegatedAccounts = technicianDetails.getJSONArray("DELEGATION_ROWS");

                        for (int accIndex = 0; accIndex < delegatedAccounts.length(); accIndex++) {
                            // The query joins account configuration and domains and asks for a
                            // domain with this name under the delegated account's O365_ACCOUNT. No
                            // account row means no such pairing.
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
                // Only users that passed every check reach UserHandler.addUser, with an empty
                // password and the shared technicianDetails.
                if (isAllowedToAdd)
                    UserHandler.addUser(userName, password, domainName, technicianDetails);
            }
            catch (Exception e) {

                // Failures from addUser are mapped to messages. Text containing "already exists"
                // becomes the duplicate message; USERNAME_REACHED_MAX_CHARS becomes the
                // 100-character UPN prefix limit; anything else becomes the contact-support
                // message. Each failure also frees a seat.
                String errorMessage = e.getMessage();
                String message;
                if (errorMessage.toLowerCase().contains("already exists")) {
                    message = rb.getString("o365.delegation.hdt_config.duplicate_entry");
                }
                else if(errorMessage.equalsIgnoreCase("USERNAME_REACHED_MAX_CHARS")) {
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

        // Users from index toBeAdded onward were never attempted (with IGNORE_LICENSE_COUNT every
        // user was), so each is reported as needing a purchase. The original, un-lowercased entry
        // is used for the name.
        for (int iter = ignoreLicenseAndAdd ? usersLength.intValue() : toBeAdded.intValue(); iter < usersLength; iter++) {
            /* Users beyond the license limit are reported as not added */
            JSONObject error = new JSONObject();
            String upn = user.optString(iter, null);
            int index = upn.indexOf("@");
            String userName = upn.substring(0, index);
            error.put("NAME", userName);
            error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.purchase_to_add"));
            errorArray.put(error);
        }

        // For copy-technician requests, the successful adds (users minus error entries) are added
        // to NO_OF_COPY_TECHS in the single O365DelegationTracking row, which is created when
        // absent. For example, 5 users with 1 error add 4.
        if (technicianDetails.optBoolean("IS_COPY_TECH")) {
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
            CommonUtil.getPersistence(isCentralisedRequest).update(dO);
        }

        // Centralised requests skip the DB sync here; other requests sync at once so the new
        // logins propagate.
        if (!isCentralisedRequest) {
            DBSyncUtil.synchronizeNow("Add Technician"); // No I18N
        }
        return errorArray;
    }

    /**
     * With no login user, TECHNICIAN_NAME in the audit keeps whatever params already hold.
     */
    public static JSONArray manageActions(JSONObject params)throws Exception {
        return manageActions(params, null, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Uses the default bundle, so error messages for this overload are not in the login user's
     * language.
     */
    public static JSONArray manageActions(JSONObject params, Long loginUserId)throws Exception {
        return manageActions(params, loginUserId, HDTAuthHandler.getDefaultADSResourceBundle());
    }
	public static JSONArray manageActions(JSONObject params, Long loginUserId, ADSResourceBundle rb) throws Exception {
        // Applies delete, auto_delete, active, or any other action word (treated as disable) to
        // each technician in TECHNICIAN_DETAILS. A failure on one technician becomes an error
        // entry and the loop continues. Each success writes an audit entry built from params,
        // which is changed and reused across technicians.
        JSONArray errorArray = new JSONArray();
        String action = params.optString("ACTION", null);
        boolean isCentralisedRequest = params.optBoolean("IS_CENTRALISED_REQUEST", false);
        JSONArray array = (JSONArray) params.getJSONArray("TECHNICIAN_DETAILS");
        Long actionId;
        // The action word is mapped to an audit activity id. Any unknown word is recorded as
        // DISABLED.
        if (action.equalsIgnoreCase("delete")) {
            actionId = HDTAuditHandler.DELETED;
        } else if (action.equalsIgnoreCase("auto_delete")) {
            actionId = HDTAuditHandler.AUTO_DELETE;
        } else if (action.equalsIgnoreCase("active")) {
            actionId = HDTAuditHandler.ACTIVE;
        } else {
            actionId = HDTAuditHandler.DISABLED;
        }
        for (int i = 0; i < array.length(); i++) {
            // LOGIN_ID from the request is used as the user id for every table touched below.
            Long userId = array.getJSONObject(i).getLong("LOGIN_ID");
            String userName = array.getJSONObject(i).optString("LOGIN_NAME", null);
            String domainName = array.getJSONObject(i).optString("DOMAIN_NAME", null);
            Long accId = array.getJSONObject(i).optLong("O365_ACCOUNT_ID", -1L);
            String authType = array.getJSONObject(i).optString("USER_AUTH_TYPE");
            try {
                // Activating an O365 technician whose account is marked unlicensed in the cache is
                // refused. O365_ACCOUNT_ID defaults to -1, which skips this check.
                if ((accId != -1L) && (actionId == HDTAuditHandler.ACTIVE) && !Office365Handler.getAccountsCache(accId).optBoolean("LICENSE_STATUS") && authType.equals("O365_USER")) {
                    throw new Exception("o365.admin.technicians.technician_tenant_disabled");
                }
                // Runs the Technicians permission check before any change. An exception from it
                // becomes this technician's error entry.
                Technicians.isPermissionAllowed(userId);
                if (action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("auto_delete")) {
                    // Deletion is refused while another technician still uses one of this
                    // technician's management templates.
                    if (TemplateActionHandler.isTemplateUsedByOtherHDT(userId)) {
                        throw new Exception("o365.admin.technicians.mgmt_templates_using_by_other_hdt");
                    }
                    // Saved reports owned by the technician are moved to the default admin first.
                    // When any moved, a single audit entry lists them along with the technician's
                    // name.
                    List<String> reports = updateSavedReport(userId);
                    if (!reports.isEmpty()) {
                        JSONObject updateAudit = new JSONObject();
                        updateAudit.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
                        updateAudit.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);

                        JSONArray extendedProperties = new JSONArray();
                        JSONObject prop = new JSONObject();

                        prop.put("KEY", rb.getString("ads.common.text.action"));
                        prop.put("VALUE", rb.getString("o365.audit.action_desc.savedreport_assigned_to_admin"));
                        extendedProperties.put(prop);

                        prop = new JSONObject();
                        prop.put("KEY", rb.getString("o365.common.text.reports"));
                        prop.put("VALUE", String.join(", ", reports));
                        extendedProperties.put(prop);

                        prop = new JSONObject();
                        prop.put("KEY", rb.getString("o365.delegation.hdt_config.technician_name"));
                        prop.put("VALUE", userName + ((domainName != null) ? "@" + domainName : ""));
                        extendedProperties.put(prop);

                        updateAudit.put("EXTENDED_PROPERTIES", extendedProperties);

                        updateAudit.put("STATUS", "o365.delegation.hdt_audit.success");

                        HDTAuditHandler.updateHDDAudit(updateAudit, false);
                    }
                    // assign deleting techs templates to admin
                    NotificationTemplateHandler.changeAssignedTemplatesOwner(userId, RoleHandler.getDefaultAdminUserId());
                    // Delete tfa enrollment
                    Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
                    // TFA enrollment rows are selected by the AaaUser USER_ID criterion built just
                    // above.
                    ADSTwoFactorHandler.deleteUserEnrollment(crit);
                    // deleteUser later deletes the user's templates again through
                    // Template.deleteTemplate.
                    deleteTemplatesCreatedByUser(userId);
                    // Delete automations created by the technician
                    CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365Automations", "CREATED_BY"), userId, 0));
                    // Remove the technician from the list of technicians skipping TFA
                    JSONArray skippedIDs = new JSONArray(CommonUtil.getProductParamValue("SKIP_TFA_TECHNICIANS_IDS"));
                    // SKIP_TFA_TECHNICIANS_IDS is a JSON array of objects whose ID is the user id
                    // as a string. Only the first match is removed.
                    for (int index = 0; index < skippedIDs.length(); index++) {
                        JSONObject skipTechID = skippedIDs.getJSONObject(index);
                        if (skipTechID.get("ID").equals(String.valueOf(userId))) {
                            skippedIDs.remove(index);
                            break;
                        }
                    }
                    CommonUtil.setProductParamValue("SKIP_TFA_TECHNICIANS_IDS", skippedIDs.toString());
                    if (skippedIDs.length() < 1) // if the last Technician skipped TFA details also deleting, turning skip option as false
                        CommonUtil.setProductParamValue("IS_SKIP_TFA_ENABLED", String.valueOf(false));
                    // The user's properties are stored in O365PublisherImpl.deletedUsers before
                    // the rows are deleted, while they can still be read.
                    JSONObject aaaUserPropertyValue = UserHandler.getUserProperties(userId);
                    if (!aaaUserPropertyValue.isEmpty()) {
                        O365PublisherImpl.deletedUsers.put(userId, aaaUserPropertyValue);
                    }
                    // Scheduled jobs in JobManager are removed before deleteUser drops the
                    // schedule rows and the user.
                    JobManager.getInstance().removeUserJobs(userId);
                    // deleteUser removes the AaaUser row, syncs unless the request is centralised,
                    // and reinitializes the auth object.
                    deleteUser(userId, isCentralisedRequest);
                } else {
                    // Enabling a disabled technician takes a seat, so it is refused when no seat
                    // is free under a finite purchase. Re-enabling an already enabled one, or
                    // disabling, is not counted.
                    Long purchaseCount = LicenseHandler.purchasedTechniciansCount();
					Long availableCount = purchaseCount - totalUsedLicense();
					if (action.equalsIgnoreCase("ACTIVE") && !UserHandler.isUserEnabled(userId)) {
						if (availableCount < 1 && purchaseCount != -1) {
							throw new Exception(rb.getString("o365.license.count_exceeded.maximum_technician"));
						}
					}
                    Criteria crit = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0);
                    // STATUS is set to the action word exactly as it was sent.
                    UpdateQuery updateQuery = new UpdateQueryImpl("AaaUserStatus");
                    updateQuery.setUpdateColumn("STATUS", action);
                    updateQuery.setCriteria(crit);
                    CommonUtil.getPersistence(isCentralisedRequest).update(updateQuery);
                    // Any status other than ACTIVE reinitializes the technician's auth object at
                    // once. Centralised requests reinitialize again after the update instead of
                    // syncing.
                    if (!action.equalsIgnoreCase("ACTIVE")) {
                        HDTAuthObject.reinitHDTAuthObject(userId);
                    }
                    if (!isCentralisedRequest) {
                        DBSyncUtil.synchronizeNow("Enable/Disable Technician");
                    }
                    else {
                        HDTAuthObject.reinitHDTAuthObject(userId); // No synchronization in case of central server delegation.
                    }
                }
                // When the System technician acts, the audit records that the change came from
                // group inheritance and which authentication type the technician used.
                if (params.has("TECHNICIAN_NAME") && params.optString("TECHNICIAN_NAME", null).equalsIgnoreCase("System")) {
                    JSONArray auditParameters = new JSONArray();
                    JSONObject auditParam = new JSONObject();
                    auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.DELETED_BY);
                    auditParam.put("PARAMETER_NAME", domainName);
                    auditParam.put("PARAMETER_VALUE", "o365.delegation.text.group_inheritance");
                    auditParameters.put(auditParam);

                    JSONObject auditParamForAuthType = new JSONObject();
                    auditParamForAuthType.put("SUB_CATEGORY_ID", HDTAuditHandler.AUTHENTICATION_TYPE);
                    auditParamForAuthType.put("PARAMETER_NAME", domainName);
                    auditParamForAuthType.put("PARAMETER_VALUE", authType.equalsIgnoreCase("AD_USER") ? "AD Authentication" : "Microsoft365 Authentication");
                    auditParameters.put(auditParamForAuthType);
                    params.put("AUDIT_PARAMS", auditParameters);
                }
                // A known login user replaces TECHNICIAN_NAME with its cached user entry.
                if(loginUserId != null) {
                    params.put("TECHNICIAN_NAME", UserHandler.getUserCache(loginUserId));
                }
                // An AUDIT_ID left over from an earlier iteration is removed before this
                // technician's audit write.
                if(params.has("AUDIT_ID")) {
                    params.remove("AUDIT_ID");
                }
                // MANAGED_ON names the technician being changed, and AUDIT_ACTION_ID carries the
                // mapped action.
                params.put("AUDIT_ACTION_ID", actionId);
                params.put("MANAGED_ON", userName);
                params.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                HDTAuditHandler.updateHDDAudit(params,true);
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
                JSONObject error = new JSONObject();
				// Exception messages are treated as resource keys here, so throws inside this loop
				// must use keys.
				error.put("MESSAGE", rb.getString(e.getMessage()));
                error.put("NAME", userName);
                if (domainName != null) {
                    error.put("DOMAIN_NAME", domainName);
                }
                errorArray.put(error);
            }
        }
        return errorArray;
    }

    public static void deleteTemplatesCreatedByUser(Long userId) throws Exception {
        // Deletes the UI templates the user created, children first: field formats, then tabs that
        // have a parent tab, then the template rows themselves.
        ArrayList<Object> templateIds = new ArrayList<>();
        Criteria templatesCrit = new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), userId, QueryConstants.EQUAL);
        DataObject adsuiTemplates = CommonUtil.getPersistenceLite().get("ADSUITemplates", templatesCrit);
        Iterator<Row> iteratorRows = adsuiTemplates.getRows("ADSUITemplates", (Criteria) null);
        while (iteratorRows.hasNext()) {
            Row row = iteratorRows.next();
            templateIds.add(row.get("TEMPLATE_ID"));
        }
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_ID"), templateIds.toArray(), QueryConstants.IN));
        // Only tab rows with a non-null PARENT_TAB_ID are deleted by this criterion.
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "TEMPLATE_ID"), templateIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"), null, QueryConstants.NOT_EQUAL)));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateIds.toArray(), QueryConstants.IN));
    }

    public static List<String> updateSavedReport(Long userId) throws DataAccessException {
        // Moves the user's saved reports (rows with a DB_FILTER_VALUE) and their menu entries to
        // the default admin. It returns "menu name<account name>" labels for the audit.
        List<String> reports = new LinkedList<>();
        Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "USER_ID"), userId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL));
        SelectQuery sql = new SelectQueryImpl(Table.getTable("O365ReportCustomParams"));
        sql.addJoin(new Join("O365ReportCustomParams", "O365ReportLHSPanelMenus", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("O365ReportCustomParams", "O365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN));
        sql.setCriteria(c);
        sql.addSelectColumn(Column.getColumn("O365ReportCustomParams", "*"));
        sql.addSelectColumn(Column.getColumn("O365ReportLHSPanelMenus", "*"));
        sql.addSelectColumn(Column.getColumn("O365AccountConfiguration", "*"));
        Long defaultAdminUserId = RoleHandler.getDefaultAdminUserId();
        DataObject dobj = CommonUtil.getPersistenceLite().get(sql);
        Iterator itr = dobj.getRows("O365ReportCustomParams");
        Iterator itr1 = dobj.getRows("O365ReportLHSPanelMenus");
        // The two iterators are walked in step, pairing the n-th custom-param row with the n-th
        // menu row, and the loop stops when either runs out.
        while (itr.hasNext() && itr1.hasNext()) {
            Row customParams = (Row) itr.next();
            customParams.set("USER_ID", defaultAdminUserId);
            dobj.updateRow(customParams);
            Row lhsPanel = (Row) itr1.next();
            lhsPanel.set("USER_ID", defaultAdminUserId);
            dobj.updateRow(lhsPanel);
            Row account = dobj.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), customParams.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
            reports.add(((String) lhsPanel.get("MENU_DISPLAY_NAME") + "<" + (String) account.get("O365_ACCOUNT") + ">"));
        }
        // All row changes are written in one update after the loop.
        CommonUtil.getPersistenceLite().update(dobj);
        return reports;
    }

    /**
     * Uses the default resource bundle for error messages.
     */
    public static JSONArray groupManageActions(JSONObject params, Long loginUserId) throws Exception {
        return groupManageActions(params, loginUserId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

	public static JSONArray groupManageActions(JSONObject params, Long loginUserId, ADSResourceBundle rb) throws Exception{
        // Disables, enables or deletes group technicians by GROUP_ID, then rebuilds group mappings
        // for every member user of the groups touched.
        JSONArray errorArray = new JSONArray();
        String action = params.optString("ACTION",null);
        Long actionId;
        if (action.equalsIgnoreCase("delete")) {
            actionId = HDTAuditHandler.DELETED;
        } else if (action.equalsIgnoreCase("auto_delete")) {
            actionId = HDTAuditHandler.AUTO_DELETE;
        } else if (action.equalsIgnoreCase("active")) {
            actionId = HDTAuditHandler.ACTIVE;
        } else {
            actionId = HDTAuditHandler.DISABLED;
        }


        JSONArray array = params.getJSONArray("TECHNICIAN_DETAILS");
        ArrayList<Long> finalUserIdList = new ArrayList<>();

        // This is the acting user's auth object. Its inherited group ids protect the groups that
        // user's own rights come from.
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(loginUserId);
        for (int i = 0; i < array.length(); i++) {
            JSONObject groupObject = array.getJSONObject(i);
            String groupId = groupObject.getString("GROUP_ID");
            String groupName = groupObject.optString("LOGIN_NAME",null);
            String domainName = groupObject.optString("DOMAIN_NAME",null);
            String userType = groupObject.optString("USER_AUTH_TYPE",null);
            try{
                // A technician cannot change a group it inherits its own rights from.
                if(authObject.inheritedGroupIds.contains(groupId)) {
                    throw new Exception("o365.admin.technicians.no_permission_modify_group_logged_in_user");
                }
                Criteria criteria = new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "GROUP_ID"), groupId, QueryConstants.EQUAL);
                // Members are read before the change. For any action other than ACTIVE, their auth
                // objects are reinitialized so group-derived access is dropped.
                List<Long> userIdList = DBUtil.getColumnValuesAsArray("O365GroupTechnicianVsUsers", "USER_ID", criteria);
                if (!action.equalsIgnoreCase("ACTIVE") && !userIdList.isEmpty()) {
                    HDTAuthObject.reinitHDTAuthObject(userIdList);
                }
                // Members of every touched group are gathered, repeats included, for the remapping
                // after the loop.
                finalUserIdList.addAll(userIdList);

                // delete and auto_delete remove the O365GroupTechnicians row. Other actions write
                // the action word into STATUS.
                if (action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("auto_delete")) {
                    DeleteQuery deleteQuery = new DeleteQueryImpl("O365GroupTechnicians");
                    Criteria crit = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupId, QueryConstants.EQUAL);
                    deleteQuery.setCriteria(crit);
                    CommonUtil.getPersistenceLite().delete(deleteQuery);
                } else {
                    Criteria crit = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupId, QueryConstants.EQUAL);
                    UpdateQuery updateQuery = new UpdateQueryImpl("O365GroupTechnicians");
                    updateQuery.setUpdateColumn("STATUS", action);
                    updateQuery.setCriteria(crit);
                    CommonUtil.getPersistenceLite().update(updateQuery);
                }

                JSONArray auditParameters = new JSONArray();
                JSONObject auditParam = new JSONObject();
                auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.GROUP_ID);
                auditParam.put("PARAMETER_NAME", domainName);
                // The audit parameters record the lowercased group id and the group's
                // authentication type under its domain name.
                auditParam.put("PARAMETER_VALUE", groupId.toLowerCase());
                auditParameters.put(auditParam);

                JSONObject auditParamForAuthType = new JSONObject();
                auditParamForAuthType.put("SUB_CATEGORY_ID", HDTAuditHandler.AUTHENTICATION_TYPE);
                auditParamForAuthType.put("PARAMETER_NAME", domainName);
                auditParamForAuthType.put("PARAMETER_VALUE", userType.equalsIgnoreCase("AD_USER") ? "AD Authentication" : "Microsoft365 Authentication");
                auditParameters.put(auditParamForAuthType);

                params.put("AUDIT_PARAMS", auditParameters);

                params.put("AUDIT_ACTION_ID", actionId);
                params.put("MANAGED_ON", groupName);
                params.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                // Unlike manageActions, TECHNICIAN_NAME is always set from the login user here.
                params.put("TECHNICIAN_NAME", UserHandler.getUserCache(loginUserId));
                if(params.has("AUDIT_ID")) {
                    params.remove("AUDIT_ID");
                }
                HDTAuditHandler.updateHDDAudit(params,true);
            }
            catch(Exception e){
                logger.log(Level.INFO,e.getMessage(), e);
                JSONObject error = new JSONObject();
				error.put("MESSAGE", rb.getString(e.getMessage()));
                error.put("NAME", groupName);
                if(domainName !=null) {
                    error.put("DOMAIN_NAME", domainName);
                }
                errorArray.put(error);
            }
        }
        // Member users are passed to getUserDetailsForUpdatingGroupMappings, which re-adds each
        // one to its groups after the changes.
        if (!finalUserIdList.isEmpty()) {
            getUserDetailsForUpdatingGroupMappings(finalUserIdList);
        }
        return errorArray;
    }

    public static void updateTechnician(JSONObject technicianDetails, Long userId) throws Exception {
        updateTechnician(technicianDetails, userId, false);
    }

	public static void updateTechnician(JSONObject technicianDetails, Long userId, boolean isGroupUpdate) throws Exception {
		updateTechnician(technicianDetails, userId, isGroupUpdate, HDTAuthHandler.getDefaultADSResourceBundle());
	}

    public static void updateTechnician(JSONObject technicianDetails, Long loginUserId, boolean isGroupUpdate, ADSResourceBundle rb) throws Exception {
        // Replaces or extends a technician's delegations from the edit form: virtual-tenant role
        // rows, domains, templates and license limits. It then refreshes caches, syncs domain
        // users and writes a MODIFIED audit. Group updates skip the permission checks and the
        // audit.
        try {
            Boolean isDomainUser = Boolean.FALSE;
            Boolean impersonate = technicianDetails.optBoolean("IMPERSONATE_ADMIN");
            Boolean overwriteExisting = Boolean.valueOf(technicianDetails.optBoolean("OVERWRITE_EXISTING"));
            // USER_ID in the payload names the technician being edited. The method argument is the
            // editor.
            Long userId = Long.valueOf(technicianDetails.getLong("USER_ID"));
            String userName = technicianDetails.optString("USER_NAME", null);
            Long accID = Long.valueOf(technicianDetails.optLong("O365_ACCOUNT_ID", -1L));
            String domainName = technicianDetails.optString("DOMAIN_NAME", null);
            String userType = technicianDetails.optString("USER_AUTH_TYPE");
            // A technician whose O365 account is marked unlicensed in the cache cannot be edited.
            // An account of -1 skips this check.
            if (accID.longValue() != -1L &&
                    !Office365Handler.getAccountsCache(accID).optBoolean("LICENSE_STATUS") &&
                    technicianDetails.getString("USER_AUTH_TYPE").equals("O365_USER"))
                throw new Exception("o365.admin.technicians.technician_tenant_disabled");
            // For direct edits, the editor must pass the permission check and be delegated every
            // account named in DELEGATED_TENANTS.
            if (!isGroupUpdate) {
                Technicians.isPermissionAllowed(userId);
                isAuthorizedForUser(loginUserId, technicianDetails);
            }
            // DELEGATED_TENANTS is required. Templates, domains and licenses are optional, and
            // domains default to an empty array.
            JSONArray delegatedRows = technicianDetails.getJSONArray("DELEGATED_TENANTS");
            JSONArray delegatedTemplates = technicianDetails.optJSONArray("DELEGATED_TEMPLATES");
            JSONArray delegatedDomains = technicianDetails.optJSONArray("DELEGATED_DOMAINS", new JSONArray());
            JSONObject delegatedLicenseDetails = technicianDetails.optJSONObject("DELEGATED_LICENSES");
            DataObject dataObject = null;
            // Existing delegations are kept only under cross-tenant delegation without overwrite
            if (overwriteExisting.booleanValue() || !LicenseManager.getInstance().isCrossTenantDelegation()) {
                CommonUtil.getPersistence(new boolean[0]).delete(new Criteria(
                        Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0));
                // Centralised requests do not clear existing domain objects and templates before
                // the new ones are added.
                if (!technicianDetails.optBoolean("IS_CENTRALISED_REQUEST", false)) {
                    CommonUtil.getPersistence(new boolean[0]).delete(new Criteria(
                            Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, 0));
                    CommonUtil.getPersistence(new boolean[0]).delete(new Criteria(
                            Column.getColumn("ADSTechnicianDelegatedTemplates", "USER_ID"), userId, 0));
                }
                // A fresh WritableDataObject collects every new row so they are saved in one
                // update near the end.
                dataObject = new WritableDataObject();
            } else {
                // In the keep path, the loaded rows let the loop below skip role and virtual
                // tenant pairs already stored.
                dataObject = CommonUtil.getPersistence(new boolean[0]).get("O365DelegatedVTenants", new Criteria(
                        Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0));
            }
            JSONArray auditParameters = new JSONArray();
            // Virtual tenant names are loaded once, so audit entries can show names instead of
            // ids.
            DataObject dataObjectVT = CommonUtil.getPersistence(new boolean[0]).get("O365VirtualTenantDetails", (Criteria)null);
            HashMap<Long, String> vtsIdVsName = new HashMap<>();
            Iterator<Row> rows = dataObjectVT.getRows("O365VirtualTenantDetails");
            while (rows.hasNext()) {
                Row row = rows.next();
                vtsIdVsName.put((Long)row.get("VIRTUAL_TENANT_ID"), (String)row.get("VIRTUAL_TENANT_NAME"));
            }
            HashMap<String, String> tenantVsDomains = new HashMap<>();
            // Each tenant's delegated domains are joined with ", " for the audit text; for
            // example, [a.com, b.com] becomes "a.com, b.com".
            if (delegatedDomains.length() > 0)
                for (int i = 0; i < delegatedDomains.length(); i++) {
                    JSONObject jsonObject = delegatedDomains.getJSONObject(i);
                    String tenantName = jsonObject.optString("TENANT_NAME", null);
                    JSONArray array = jsonObject.getJSONArray("DOMAINS");
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < array.length(); j++) {
                        sb.append(array.optString(j, null));
                        sb.append(", ");
                    }
                    sb.delete(sb.length() - 2, sb.length());
                    tenantVsDomains.put(tenantName, sb.toString());
                }
            // Each delegated row carries ROLE_ID, ROLE_NAME, ACCOUNT_NAME and, under cross-tenant
            // delegation, a vTENANT_ID array.
            for (int j = 0; j < delegatedRows.length(); j++) {
                JSONObject delegatedRow = delegatedRows.getJSONObject(j);
                Long roleid = Long.valueOf(delegatedRow.getLong("ROLE_ID"));
                String tenantName = delegatedRow.optString("ACCOUNT_NAME", null);
                // A tenant with delegated domains gets one audit entry listing the role and its
                // domains. A tenant without them gets one entry per newly added virtual tenant,
                // below.
                if (delegatedDomains.length() > 0 && tenantVsDomains.get(tenantName) != null) {
                    JSONObject auditParam = new JSONObject();
                    auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                    auditParam.put("PARAMETER_NAME", tenantName);
                    auditParam.put("PARAMETER_VALUE", delegatedRow.optString("ROLE_NAME") + " (" + rb
                            .getString("o365.delegation.audit.domains") + " - " + tenantVsDomains.get(tenantName) + " )");
                    auditParameters.put(auditParam);
                }
                Criteria skipCrit = (new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0))
                        .and(new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"), roleid, 0));
                // skipCrit finds an existing row for this user and role, stored either under this
                // tenant name or under the all-accounts literal.
                Criteria tenantCrit = (new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), "o365.admin.technicians.delegated_object.all_accounts", 0)).or(new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), tenantName, 0, false));
                skipCrit = tenantCrit.and(skipCrit);
                // Without cross-tenant delegation, every row goes to the default virtual tenant
                // and is added without the duplicate check.
                if (!LicenseManager.getInstance().isCrossTenantDelegation()) {
                    Row row = new Row("O365DelegatedVTenants");
                    row.set("VIRTUAL_TENANT_ID", VirtualTenantsHandler.getDefaultVTenantId());
                    row.set("ROLE_ID", roleid);
                    row.set("DELEGATED_TENANT", tenantName);
                    row.set("USER_ID", userId);
                    dataObject.addRow(row);
                    continue;
                }
                JSONArray vTenantArray = delegatedRow.getJSONArray("vTENANT_ID");
                // An empty list with virtual tenants unsupported falls back to the default virtual
                // tenant, so at least one row is made.
                if (vTenantArray.length() == 0 && !VirtualTenantsHandler.isVirtualTenantSupported())
                    vTenantArray.put(VirtualTenantsHandler.getDefaultVTenantId());
                for (int k = 0; k < vTenantArray.length(); k++) {
                    // Each pass narrows a fresh copy of skipCrit to only this VIRTUAL_TENANT_ID,
                    // so an existing row for the tenant is found on every pass.
                    Criteria vTenantSkipCrit = skipCrit.and(new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), Long.valueOf(vTenantArray.getLong(k)), 0));
                    // A row already present for this virtual tenant is skipped. That only happens
                    // in the keep path, where dataObject holds the existing rows.
                    if (dataObject.getRow("O365DelegatedVTenants", vTenantSkipCrit) == null) {
                        Row row = new Row("O365DelegatedVTenants");
                        row.set("VIRTUAL_TENANT_ID", Long.valueOf(vTenantArray.getLong(k)));
                        row.set("ROLE_ID", roleid);
                        row.set("DELEGATED_TENANT", tenantName);
                        row.set("USER_ID", userId);
                        dataObject.addRow(row);
                        if (tenantVsDomains.get(tenantName) == null) {
                            JSONObject auditParam = new JSONObject();
                            auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                            auditParam.put("PARAMETER_NAME", tenantName);
                            auditParam.put("PARAMETER_VALUE", delegatedRow.optString("ROLE_NAME") + " (" + rb
                                    .getString("o365.delegation.activity.virtual_tenant") + " - " + rb
                                    .getString(vtsIdVsName.get(Long.valueOf(vTenantArray.getLong(k)))) + " )");
                            auditParameters.put(auditParam);
                        }
                    }
                }
            }
            // Domain users get their credential record refreshed with the IMPERSONATE_ADMIN choice
            // and an empty password.
            if (TechnicianHandler.isDomainUser(userId)) {
                isDomainUser = Boolean.TRUE;
                JSONObject techDetails = new JSONObject();
                techDetails.put("USER_ID", userId);
                techDetails.put("IMPERSONATE_ADMIN", impersonate);
                techDetails.put("PASSWORD", "");
                TechnicianCredential.setTechnicianCredentials(techDetails);
            }
            // License limits are written right away through updateLicenseLimitSettings. Templates
            // and domains are only added to dataObject and saved with the role rows by the next
            // update.
            delegateLicenses(delegatedLicenseDetails, userId, overwriteExisting.booleanValue());
            delegateMgmtTemplates(delegatedTemplates, dataObject, userId);
            delegateO365Domains(delegatedDomains, dataObject, userId);
            // This single update saves the new role, template and domain rows. In the keep path it
            // also saves the untouched existing role rows.
            CommonUtil.getPersistence(new boolean[0]).update(dataObject);
            // After the save, the auth object, the dashboard graph caches and the running-task
            // details for the user are refreshed so the new rights take effect.
            HDTAuthObject.reinitHDTAuthObject(userId);
            DashboardHandler.invalidateGraphCachesForUsers(userId);
            TaskStatusHandler.removeRunningTaskDetailsForUser(Collections.singletonList(userId));
            // In a standalone setup, a domain user's AaaLogin row is published for DB sync and
            // then sync runs.
            if (!ProductHandler.isIntegratedProduct &&
                    isDomainUser.booleanValue() &&
                    !technicianDetails.optBoolean("IS_CENTRALISED_REQUEST", false)) {
                Publisher publisher = DBSyncModulesContainer.getPublisher();
                Row aaaloginrow = new Row("AaaLogin");
                aaaloginrow.set("USER_ID", userId);
                // USER_NAME is split at @ into the NAME and DOMAINNAME of the published row, so
                // the payload must carry name@domain here.
                aaaloginrow.set("NAME", userName.split("@")[0]);
                aaaloginrow.set("DOMAINNAME", userName.split("@")[1]);
                publisher.addRow(aaaloginrow);
                JSONObject toBePublishedEvent = (publisher != null) ? publisher.getEventToPublish() : null;
                DBSyncLogHandler.addEvent(toBePublishedEvent);
                DBSyncUtil.synchronizeNow("Modify Technician");
            }
            // Group-driven updates write no audit entry and keep their group mappings.
            if (!isGroupUpdate) {
                JSONObject auditParam = new JSONObject();
                auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.AUTHENTICATION_TYPE);
                auditParam.put("PARAMETER_NAME", domainName);
                auditParam.put("PARAMETER_VALUE", userType.equalsIgnoreCase("AD_USER")?"AD Authentication":"Microsoft365 Authentication");
                auditParameters.put(auditParam);
                JSONObject auditObject = new JSONObject();
                auditObject.put("AUDIT_PARAMS", auditParameters);
                auditObject.put("MANAGED_ON", userName);
                auditObject.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                auditObject.put("TECHNICIAN_NAME", UserHandler.getUserCache(loginUserId));
                auditObject.put("AUDIT_ACTION_ID", HDTAuditHandler.MODIFIED);
                HDTAuditHandler.updateHDDAudit(auditObject, true);
                // A technician edited directly loses its group-inherited mappings.
                if (GroupHandler.isUserGroupInherited(userId))
                    TechnicianGroupHandler.removeGroupMappingsFromUser(userId, true);
            }
        } catch (Exception e) {
            // Error keys under o365.admin.technicians pass through unchanged, as does the 00000008
            // code from isAuthorizedForUser in centralised requests. Everything else is replaced
            // by a generic update-failed key.
            if (e.getMessage().contains("o365.admin.technicians") || (technicianDetails.optBoolean("IS_CENTRALISED_REQUEST") && e.getMessage().equals("00000008")))
                throw e;
            throw new Exception("o365.admin.technicians.user_updated_failed");
        }
    }

    public static void deleteTechnician(Long userId) throws Exception {
        // Deletes the AaaUser row and the user's scheduled jobs. It does none of the template, TFA
        // or sync work that deleteUser does.
        Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        CommonUtil.getPersistence(new boolean[0]).delete(crit);
        JobManager.getInstance().removeUserJobs(userId);
    }

    public static JSONArray getDelegatedAccounts(Long userId) {
        // Returns the DELEGATED_TENANT names found among the user's loaded delegation rows. It
        // returns null when nothing was loaded for the user or when a row is delegated to all
        // accounts.
        JSONArray delegatedAccounts = null;
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("AaaUser");
            tableList.add("AaaLogin");
            tableList.add("ADSRoles");
            tableList.add("O365DelegatedVTenants");
            Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(tableList, crit);
            if (dObj.isEmpty())
                return delegatedAccounts;
            // A row under the all-accounts literal means the technician has no account
            // restriction, so no list is built and null is returned.
            Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), "o365.admin.technicians.delegated_object.all_accounts", QueryConstants.EQUAL);
            if (dObj.getRow("O365DelegatedVTenants", c) == null) {
                delegatedAccounts = new JSONArray();
                Iterator delegateRows = dObj.getRows("O365DelegatedVTenants", crit);
                while (delegateRows.hasNext()) {
                    Row delegateRow = (Row)delegateRows.next();
                    delegatedAccounts.put(delegateRow.get("DELEGATED_TENANT"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return delegatedAccounts;
    }

    public static JSONObject getTechnicianDetails(Long technician_id) {
        // Returns one technician's AaaLogin columns plus USER_NAME, AUTHENTICATION,
        // DELEGATED_ACCOUNTS and role fields. An unknown id or a failure gives an empty object.
        JSONObject technicianDetails = new JSONObject();
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("AaaUser");
            tableList.add("AaaLogin");
            tableList.add("ADSRoles");
            tableList.add("O365DelegatedVTenants");
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(tableList, new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technician_id, QueryConstants.EQUAL));
            // The AaaLogin rows are sorted by name, so getFirstRow is the first by name when
            // several logins match.
            SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), true);
            dObj.sortRows("AaaLogin",new SortColumn[] { sortCol });
            if (!dObj.isEmpty()) {
                Row techRow = dObj.getFirstRow("AaaLogin");
                Long userId = (Long)techRow.get("USER_ID");
                // Only non-null columns are copied, because JSONObject.put with a null value would
                // remove the key instead of storing it.
                List<String> columns = techRow.getColumns();
                for (String column : columns) {
                    if (techRow.get(column) != null)
                        technicianDetails.put(column, techRow.get(column));
                }
                String loginName = technicianDetails.optString("NAME", null);
                String domainName = technicianDetails.optString("DOMAINNAME", null);
                // Logins under the product's own authentication keep the bare name. Any other
                // domain is labelled Microsoft365 Authentication and shown as name@domain.
                if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                    technicianDetails.put("USER_NAME", loginName);
                    technicianDetails.put("AUTHENTICATION", AuthConstants.O365_AUTHENTICATION);
                } else {
                    technicianDetails.put("USER_NAME", loginName + "@" + domainName);
                    technicianDetails.put("AUTHENTICATION", "Microsoft365 Authentication");
                }
                JSONArray delegatedAccounts = new JSONArray();
                Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL);
                Iterator delegateRows = dObj.getRows("O365DelegatedVTenants", crit);
                // Each delegation row appends its tenant but replaces DELEGATED_ROLES and
                // DELEGATED_ROLES_IDS, so the role fields end up from the last row read.
                while (delegateRows.hasNext()) {
                    Row delegateRow = (Row)delegateRows.next();
                    Long roleId = (Long)delegateRow.get("ROLE_ID");
                    delegatedAccounts.put(delegateRow.get("DELEGATED_TENANT"));
                    JSONArray delegatedRoles = new JSONArray();
                    JSONArray delegatedRoleIds = new JSONArray();
                    crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
                    for (Iterator roleRows = dObj.getRows("ADSRoles", crit); roleRows.hasNext(); ) {
                        Row roleRow = (Row)roleRows.next();
                        delegatedRoles.put(roleRow.get("ROLE_NAME"));
                        delegatedRoleIds.put(roleRow.get("ROLE_ID"));
                    }
                    technicianDetails.put("DELEGATED_ROLES", delegatedRoles);
                    technicianDetails.put("DELEGATED_ROLES_IDS", delegatedRoleIds);
                }
                technicianDetails.put("DELEGATED_ACCOUNTS", delegatedAccounts);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return technicianDetails;
    }

    public static ExportInterface.DataProvider getTechnicianConfig(final JSONObject config) {
        // Export provider for the technician grid. It pages through getTechniciansReportData from
        // page 1 and writes one export row per technician, until a page has no DATA or an empty
        // array.
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                JSONObject navigation = new JSONObject();
                navigation.put("PAGE", 1);
                // NAVIGATION gets a fresh copy each time, because getTechniciansReportData writes
                // into the navigation object it receives.
                config.put("NAVIGATION", new JSONObject(navigation.toString()));
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                JSONArray technicians = null;
                JSONObject details = null;
                do {
                    details = TechnicianUserHandler.getTechniciansReportData(config);
                    if (details.has("DATA")) {
                        technicians = details.getJSONArray("DATA");
                        for (int i = 0; i < technicians.length(); i++) {
                            JSONObject technician = (JSONObject)(technicians.getJSONObject(i)).get("TECHNICIAN_DETAILS");
                            Object[] vals = new Object[exportConfig.exportColumns.size()];
                            for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                String columnName = exportColumn.columnName;
                                // ROLE_NAME joins the translated role names with ", " and ends
                                // with "."; [A, B] gives "A, B.", and no roles give an empty
                                // string.
                                if (columnName.equalsIgnoreCase("ROLE_NAME")) {
                                    String roleName = "";
                                    JSONArray roles = technician.getJSONArray("DELEGATED_ROLES");
                                    int roleLength = roles.length();
                                    for (int roleIndex = 0; roleIndex < roleLength; roleIndex++) {
                                        roleName = roleName + rb.getString(roles.optString(roleIndex, null));
                                        if (roleIndex < roleLength - 1) {
                                            roleName = roleName + ", ";
                                        } else {
                                            roleName = roleName + ".";
                                        }
                                    }
                                    vals[exportColumn.columnIndex.intValue()] = roleName;
                                    continue;
                                }
                                // STATUS shows enabled when the details carry ACTIVE true.
                                // setGroupOrUserSpecificDetailsForReportData sets a key named
                                // after the STATUS value.
                                if (columnName.equalsIgnoreCase("STATUS")) {
                                    if (technician.optBoolean("ACTIVE")) {
                                        vals[exportColumn.columnIndex.intValue()] = rb.getString("o365.delegation.activity_type.enabled");
                                        continue;
                                    }
                                    vals[exportColumn.columnIndex.intValue()] = rb.getString("o365.delegation.activity_type.disabled");
                                    continue;
                                }
                                // Other columns are read from the technician details by column
                                // name, with Java escapes undone.
                                vals[exportColumn.columnIndex.intValue()] = StringEscapeUtils.unescapeJava(
                                        technician.optString(columnName, null));
                            }
                            reportExporter.onNext(vals);
                        }
                        // The page counter is bumped and copied into config before the next fetch.
                        navigation.put("PAGE", navigation.getInt("PAGE") + 1);
                        config.put("NAVIGATION", new JSONObject(navigation.toString()));
                        continue;
                    }
                    // A page without DATA clears details, and the loop condition then ends the
                    // export.
                    details = null;
                } while (technicians != null && technicians.length() > 0 && details != null && details
                        .has("DATA"));
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e) {
                TechnicianUserHandler.logger.log(Level.INFO, e.getMessage(), e);
            }
        };
    }

    public static String getChildNames(JSONArray parent, ADSResourceBundle rb) throws Exception {
        // Collects display names two SUB_MENU levels down. Each child's grandchildren are
        // translated, joined with ", ", and the group is closed with ". ". Entries without
        // SUB_MENU add nothing.
        String children = "";
        for (int i = 0; i < parent.length(); i++) {
            JSONObject firstChild = parent.getJSONObject(i);
            if (firstChild.has("SUB_MENU")) {
                JSONArray childSubMenu = firstChild.getJSONArray("SUB_MENU");
                for (int j = 0; j < childSubMenu.length(); j++) {
                    JSONObject childObject = childSubMenu.getJSONObject(j);
                    if (childObject.has("SUB_MENU")) {
                        JSONArray childArray = childObject.getJSONArray("SUB_MENU");
                        for (int k = 0; k < childArray.length(); k++) {
                            JSONObject child = childArray.getJSONObject(k);
                            children = children + rb.getString(child.optString("DISPLAY_NAME", null));
                            children = (k < childArray.length() - 1) ? (children + ", ") : (children + ". ");
                        }
                    }
                }
            }
        }
        return children;
    }

    public static ExportInterface.DataProvider getDetailedTechnicianRows(JSONObject config) {
        // Export provider for the detailed view. It writes one export row per role per technician,
        // paging through getDetailedTechnician by PAGE_NAVIGATION until a page comes back empty.
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                JSONObject details = null;
                JSONArray technicians = null;
                // getDetailedTechnician reads PAGE_NAVIGATION as a string and parses it, so the
                // int placed here works through optString.
                config.put("PAGE_NAVIGATION", 1);
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                do {
                    details = TechnicianUserHandler.getDetailedTechnician(config, exportConfig.getUserId());
                    if (details.has("DETAILED_VIEW")) {
                        technicians = details.getJSONArray("DETAILED_VIEW");
                        for (int i = 0; i < technicians.length(); i++) {
                            JSONObject technician = technicians.getJSONObject(i);
                            String userName = technician.optString("TECHNICIAN", null);
                            JSONArray roles = technician.getJSONArray("ROLES");
                            // A technician with no roles produces no export row.
                            for (int index = 0; index < roles.length(); index++) {
                                JSONObject role = roles.getJSONObject(index);
                                JSONArray accounts = role.getJSONArray("DELEGATED_ACCOUNTS");
                                String roleName = role.optString("ROLE_NAME", null);
                                Object[] vals = new Object[exportConfig.exportColumns.size()];
                                for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                    if (exportColumn.columnName.equalsIgnoreCase("USER_NAME")) {
                                        vals[exportColumn.columnIndex] = userName;
                                    } else if (exportColumn.columnName.equalsIgnoreCase("DOMAIN_NAME") || exportColumn.columnName.equalsIgnoreCase("DELEGATED_TENANT")) {
                                        String account = "";
                                        for (int k = 0; k < accounts.length(); k++) {
                                            account = account + rb.getString(accounts.optString(k, null));
                                            account = k < accounts.length() - 1 ? account + ", " : account + ".";
                                        }
                                        vals[exportColumn.columnIndex] = account;
                                    } else if (exportColumn.columnName.equalsIgnoreCase("ROLE_NAME")) {
                                        vals[exportColumn.columnIndex] = roleName;
                                    } else if (exportColumn.columnName.equalsIgnoreCase("VIRTUAL_TENANT_NAME")) {
                                        String domainsName = "";
                                        JSONArray domains = role.getJSONArray("VIRTUAL_TENANT_NAME");
                                        for (int k = 0; k < domains.length(); k++) {
                                            domainsName = domainsName + rb.getString(domains.optString(k, null));
                                            domainsName = k < domains.length() - 1 ? domainsName + ", " : domainsName + ".";
                                        }
                                        vals[exportColumn.columnIndex] = domainsName;
                                    } else if (exportColumn.columnName.equalsIgnoreCase("DELEGATED_DOMAINS")) {
                                        String domainsName = "";
                                        JSONArray domains = role.getJSONArray("DELEGATED_DOMAINS");
                                        for (int k = 0; k < domains.length(); k++) {
                                            domainsName = domainsName + rb.getString(domains.optString(k, null));
                                            domainsName = k < domains.length() - 1 ? domainsName + ", " : domainsName + ".";
                                        }
                                        vals[exportColumn.columnIndex] = domainsName;
                                    } else if (role.has(exportColumn.columnName)) {
                                        vals[exportColumn.columnIndex] = TechnicianUserHandler.getChildNames(role.getJSONArray(exportColumn.columnName), rb);
                                    } else if (roleName.equalsIgnoreCase("Super Admin")) {
                                        vals[exportColumn.columnIndex] = rb.getString("o365.delegation.text.all");
                                    }
                                }
                                reportExporter.onNext(vals);
                            }
                        }
                        // The page number advances only after a page with DETAILED_VIEW has been
                        // exported.
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                        continue;
                    }
                    // A page without DETAILED_VIEW clears details, which ends the loop.
                    details = null;
                } while (details != null && technicians != null && technicians.length() != 0 && details.has("DETAILED_VIEW"));
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e) {
                TechnicianUserHandler.logger.log(Level.INFO, e.getMessage(), e);
            }
        };
    }

    public static ExportInterface.DataProvider getLicenseDelegationReportRows(JSONObject config) {
        // Export provider for the license delegation usage of one user, domain or virtual tenant.
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                // Without USER_INPUT_PARAMS and USER_ID in the config, no rows are written and the
                // export just completes.
                if (config.has("USER_INPUT_PARAMS") && config.has("USER_ID")) {
                    Long userId = config.getLong("USER_ID");
                    JSONObject params = config.getJSONObject("USER_INPUT_PARAMS");
                    String technicianName = params.optString("USER_NAME");
                    String domainName = params.optString("DOMAIN_NAME");
                    String vTenantName = params.optString("VTENANT_NAME");
                    // onlyDelegated true lists only licenses with stored limits, unless the holder
                    // has no limits at all.
                    JSONArray delegatedLicenseDetails = TechnicianUserHandler.getLicenseDelegationReportData(userId, params, true);
                    for (int i = 0; i < delegatedLicenseDetails.length(); i++) {
                        JSONObject license = delegatedLicenseDetails.getJSONObject(i);
                        // count carries over between the columns of one row. USED_COUNT shows "-"
                        // while count is -1, so it depends on a MAX_LIMIT or REMAINING_COUNT
                        // column coming earlier; if USED_COUNT comes first, it always shows "-".
                        Long count = -1L;
                        Long licensesUsed = 0L;
                        Object[] vals = new Object[exportConfig.exportColumns.size()];
                        for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                            String columnName = exportColumn.columnName;
                            if (columnName.equalsIgnoreCase("LICENSE_NAME")) {
                                vals[exportColumn.columnIndex] = license.optString("CLIENT_VALUE");
                                continue;
                            }
                            if (columnName.equalsIgnoreCase("MAX_LIMIT") || columnName.equalsIgnoreCase("REMAINING_COUNT")) {
                                count = license.optLong(columnName);
                                vals[exportColumn.columnIndex] = count == -1L ? rb.getString("o365.admin.manage_license.unlimited") : count;
                                continue;
                            }
                            if (columnName.equalsIgnoreCase("USED_COUNT")) {
                                licensesUsed = license.optLong("USED_COUNT");
                                vals[exportColumn.columnIndex] = count == -1L ? "-" : licensesUsed;
                                continue;
                            }
                            // Holder columns are filled only when the matching LICENSE_LIMIT_FOR_*
                            // flag is set; otherwise the cell stays null.
                            if (columnName.equalsIgnoreCase("USER_NAME") && params.optBoolean("LICENSE_LIMIT_FOR_TECHNICIAN")) {
                                vals[exportColumn.columnIndex] = technicianName;
                                continue;
                            }
                            if (columnName.equalsIgnoreCase("DOMAIN_NAME") && params.optBoolean("LICENSE_LIMIT_FOR_DOMAIN")) {
                                vals[exportColumn.columnIndex] = domainName;
                                continue;
                            }
                            if (columnName.equalsIgnoreCase("VIRTUAL_TENANT_NAME") && params.optBoolean("LICENSE_LIMIT_FOR_VTENANT")) {
                                vals[exportColumn.columnIndex] = vTenantName;
                            }
                        }
                        reportExporter.onNext(vals);
                    }
                }
                // onComplete runs in both branches, so an export missing its inputs still finishes
                // empty.
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e) {
                TechnicianUserHandler.logger.log(Level.INFO, e.getMessage(), e);
            }
        };
    }

    public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig) {
        // DETAILED_VIEW wins first, then any of the four license-usage flags. Otherwise the plain
        // technician grid is exported.
        if (config.optBoolean("DETAILED_VIEW")) {
            return TechnicianUserHandler.getDetailedTechnicianRows(config);
        }
        if (config.optBoolean("TECHNICIAN_LICENSE_USAGE") || config.optBoolean("DOMAIN_LICENSE_USAGE") || config.optBoolean("VTENANT_LICENSE_USAGE") || config.optBoolean("MY_LICENSE_USAGE")) {
            return TechnicianUserHandler.getLicenseDelegationReportRows(config);
        }
        return TechnicianUserHandler.getTechnicianConfig(config);
    }

    public static JSONObject getAllowedLicenseDetails(Long userId, String domainName, Long vTenantId, Long accountId) throws DataAccessException {
        String groupId = null;
        // When only a user is given and it has a highest-precedence group for the account, that
        // group's limits are read instead of the user's own.
        if (userId != null && domainName == null && vTenantId == null && (groupId = TechnicianGroupHandler.getHighPrecedenceGroupIdForUser(userId, accountId)) != null) {
            userId = null;
        }
        return TechnicianUserHandler.getAllowedLicenseDetails(userId, groupId, domainName, vTenantId, accountId);
    }

    public static JSONObject getAllowedLicenseDetails(Long userId, String groupId, String domainName, Long vTenantId, Long accountId) {
        // Returns limits keyed by lowercased LICENSE_OBJECT_ID. Each entry holds MAX_LIMIT,
        // USED_COUNT, the lowercased SERVICES and, for positive limits, REMAINING_COUNT. Failures
        // give an empty object.
        JSONObject allowedLicenseServices = new JSONObject();
        try {
            // Limit type: 1 = technician, 4 = group, 2 = domain, 3 = virtual tenant
            int licenseLimitType;
            // The first non-null identifier, in the order user, group, domain, picks the limit
            // type. If all three are null, the type is virtual tenant.
            if (userId != null) {
                licenseLimitType = LICENSE_LIMIT_TYPE_USER;
            } else if (groupId != null) {
                licenseLimitType = LICENSE_LIMIT_TYPE_GROUP;
            } else if (domainName != null) {
                licenseLimitType = LICENSE_LIMIT_TYPE_DOMAIN;
            } else {
                licenseLimitType = LICENSE_LIMIT_TYPE_VTENANT;
            }
            // Every identifier goes into the criteria with EQUAL, the null ones included, along
            // with the type. accountId is added only when it is given.
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, QueryConstants.EQUAL);
            if (accountId != null) {
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            }
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "GROUP_ID"), groupId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), vTenantId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), Integer.valueOf(licenseLimitType), QueryConstants.EQUAL);
            Iterator itr = CommonUtil.getPersistenceLite().get("O365TechnicianDelegatedLicenses", crit).getRows("O365TechnicianDelegatedLicenses");
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                JSONObject licenseLimitDetail = new JSONObject();
                licenseLimitDetail.put("LICENSE_NAME", row.get("LICENSE_OBJECT_ID"));
                Long maxLimit = (Long)row.get("MAX_LIMIT");
                Long usedCount = (Long)row.get("USED_COUNT");
                licenseLimitDetail.put("MAX_LIMIT", maxLimit);
                licenseLimitDetail.put("USED_COUNT", usedCount);
                // REMAINING_COUNT is clamped at zero: MAX_LIMIT 10 with USED_COUNT 12 gives 0. A
                // MAX_LIMIT of 0 or -1 leaves it out.
                if (maxLimit > 0L) {
                    licenseLimitDetail.put("REMAINING_COUNT", maxLimit - usedCount < 0L ? 0L : maxLimit - usedCount);
                }
                // SERVICES is stored as JSON array text and is lowercased entry by entry, so
                // comparisons do not depend on case.
                JSONArray servicesArray = new JSONArray((String)row.get("SERVICES"));
                for (int i = 0; i < servicesArray.length(); ++i) {
                    servicesArray.put(i, servicesArray.getString(i).toLowerCase());
                }
                licenseLimitDetail.put("SERVICES", servicesArray);
                // The key is lowercased, while LICENSE_NAME inside the entry keeps the stored
                // case.
                allowedLicenseServices.put(((String)row.get("LICENSE_OBJECT_ID")).toLowerCase(), licenseLimitDetail);
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return allowedLicenseServices;
    }

    private static void getTotalVTUsedCount(Long accountId, Long vtenantID, JSONObject totalVTBasedMaxCount, JSONObject currentVTBasedMaxCount) {
        try {
            Iterator it;
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), Integer.valueOf(LICENSE_LIMIT_TYPE_VTENANT), QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365TechnicianDelegatedLicenses"));
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn(new Column("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), false));
            DataObject dbj = CommonUtil.getPersistenceLite().get(selectQuery);
            for (it = dbj.getRows("O365TechnicianDelegatedLicenses"); it.hasNext(); ) {
                Row row = (Row)it.next();
                String licenseName = (String)row.get("LICENSE_OBJECT_ID");
                Long maxUnit = (Long)row.get("MAX_LIMIT");
                if (vtenantID.equals((Long)row.get("VTENANT_ID"))) {
                    currentVTBasedMaxCount.put(licenseName, maxUnit);
                }
                if (totalVTBasedMaxCount.has(licenseName)) {
                    totalVTBasedMaxCount.put(licenseName, ((Long)totalVTBasedMaxCount.get(licenseName)).longValue() + maxUnit.longValue());
                    continue;
                }
                totalVTBasedMaxCount.put(licenseName, maxUnit);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception While getting the Vt Based Max Limit", e.getMessage());
        }
    }

    public static JSONArray getLicenseDelegationReportData(Long userId, JSONObject params, Boolean onlyDelegated) {
        // Returns the account's licenses, optionally filtered by a name search. Each is annotated
        // with the holder's limit figures and selected services, plus virtual-tenant figures when
        // license v2 is on. Errors return what was built so far.
        JSONArray delegatedLicenses = new JSONArray();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            String searchString = null;
            ArrayList licenseList = null;
            boolean isLicenseV2Enabled = FeatureUtil.isLicenseV2FeatureEnabled();
            // A non-blank LICENSE_NAME search is turned into matching SKU ids, which limit the
            // licenses getLicenseServiceDetails returns.
            if (params.has("LICENSE_DETAILS") && params.getJSONObject("LICENSE_DETAILS").has("CLEARTEXTPATTERN") && params.getJSONObject("LICENSE_DETAILS").getJSONObject("CLEARTEXTPATTERN").has("LICENSE_NAME") && StringUtils.isNotBlank(params.getJSONObject("LICENSE_DETAILS").getJSONObject("CLEARTEXTPATTERN").getString("LICENSE_NAME"))) {
                searchString = params.getJSONObject("LICENSE_DETAILS").getJSONObject("CLEARTEXTPATTERN").getString("LICENSE_NAME");
                licenseList = DataHandler.getAccountSKUfromKeyValue(rb, searchString.toLowerCase(), 12);
            }
            // optLong gives 0 when O365_ACCOUNT_ID or VTENANT_ID is missing.
            Long accountID = params.optLong("O365_ACCOUNT_ID");
            Long vTTenantId = params.optLong("VTENANT_ID");
            JSONArray licenseDetails = Office365Handler.getLicenseServiceDetails(userId, accountID, licenseList, rb);
            JSONObject allowedLicenseServices = null;
            // A GROUP_ID in params selects the five-argument overload with an explicit group.
            // Otherwise the four-argument overload is used, which may swap a lone user for its
            // highest-precedence group. Each identifier is passed only when its
            // LICENSE_LIMIT_FOR_* flag is set.
            allowedLicenseServices = params.has("GROUP_ID") ? TechnicianUserHandler.getAllowedLicenseDetails(params.optBoolean("LICENSE_LIMIT_FOR_TECHNICIAN") && params.has("USER_ID") ? Long.valueOf(params.optLong("USER_ID")) : null, params.optBoolean("LICENSE_LIMIT_FOR_TECHNICIAN") && params.has("GROUP_ID") ? params.optString("GROUP_ID") : null, params.optBoolean("LICENSE_LIMIT_FOR_DOMAIN") ? params.optString("DOMAIN_NAME") : null, params.optBoolean("LICENSE_LIMIT_FOR_VTENANT") ? Long.valueOf(params.optLong("VTENANT_ID")) : null, accountID) : TechnicianUserHandler.getAllowedLicenseDetails(params.optBoolean("LICENSE_LIMIT_FOR_TECHNICIAN") && params.has("USER_ID") ? Long.valueOf(params.optLong("USER_ID")) : null, params.optBoolean("LICENSE_LIMIT_FOR_DOMAIN") ? params.optString("DOMAIN_NAME") : null, params.optBoolean("LICENSE_LIMIT_FOR_VTENANT") ? Long.valueOf(params.optLong("VTENANT_ID")) : null, accountID);
            ArrayList<String> licenseNames = new ArrayList<String>();
            HashMap<String, Long> VTLicensedUser = null;
            JSONObject licenseUnassignedCount = null;
            // License v2 needs the free units of each license and the selected virtual tenant's
            // per-license user counts.
            if (isLicenseV2Enabled) {
                for (int i = 0; i < licenseDetails.length(); ++i) {
                    licenseNames.add(licenseDetails.getJSONObject(i).getString("SERVER_VALUE"));
                }
                licenseUnassignedCount = TechnicianUserHandler.getLicenseAvailableCount(null, licenseNames);
                VTLicensedUser = TechnicianUserHandler.getVTUsedLicenseCount(params.optLong("VTENANT_ID"), accountID);
            }
            // No stored limits for the holder means default delegation, where every license is
            // listed as unlimited.
            Boolean isDefaultDelegtion = allowedLicenseServices.length() == 0;
            for (int i = 0; i < licenseDetails.length(); ++i) {
                JSONObject license = licenseDetails.getJSONObject(i);
                String licenseName = license.getString("SERVER_VALUE");
                Long tenantLevelAvailableCount = license.optLong("AVAILABLE_UNITS", 0L);
                JSONObject allowedLicenseService = allowedLicenseServices.optJSONObject(license.optString("SERVER_VALUE"));
                if (isLicenseV2Enabled && VTLicensedUser != null) {
                    // The per-VT user counts are keyed by the uppercased second ":"-separated part
                    // of SERVER_VALUE.
                    Long consumedUnits = VTLicensedUser.getOrDefault(license.getString("SERVER_VALUE").split(":")[1].toUpperCase(), 0L);
                    JSONObject VTStats = TechnicianUserHandler.getVTLicenseStats(accountID, licenseName, vTTenantId);
                    Long VTBasedAvailableCount = VTStats.getLong("TOTAL_VT_BASED_LICENSE_COUNT");
                    Long currentVTAvailableCount = VTStats.getLong("VT_BASED_LICENSE_COUNT");
                    Long totalVTBasedConsumedCount = VTStats.getLong("VT_BASED_CONSUMED_COUNT");
                    // maximumApplicableUnit = consumed - total VT available + tenant available +
                    // this VT's available; for example, 4 - 6 + 10 + 2 = 10.
                    Long maximumApplicableUnit = consumedUnits - VTBasedAvailableCount + tenantLevelAvailableCount + currentVTAvailableCount;
                    license.put("maximumApplicableUnit", maximumApplicableUnit);
                    license.put("consumedUnits", consumedUnits);
                    license.put("unallocatedUnits", currentVTAvailableCount);
                    // availableUnitsAtTenantLevel subtracts VT_BASED_CONSUMED_COUNT from the
                    // tenant's available units.
                    license.put("availableUnitsAtTenantLevel", tenantLevelAvailableCount - totalVTBasedConsumedCount);
                    // AVAILABLE_LICENSE falls back to 0 for licenses with no row in
                    // O365ServiceLicenseDetails.
                    license.put("AVAILABLE_LICENSE", licenseUnassignedCount.optLong(license.optString("SERVER_VALUE"), 0L));
                }
                // A stored limit overrides the defaults. Missing limit fields read as -1 for
                // MAX_LIMIT and REMAINING_COUNT and 0 for USED_COUNT.
                if (allowedLicenseService != null) {
                    license.put("MAX_LIMIT", allowedLicenseService.optLong("MAX_LIMIT", -1L));
                    license.put("REMAINING_COUNT", allowedLicenseService.optLong("REMAINING_COUNT", -1L));
                    license.put("USED_COUNT", allowedLicenseService.optLong("USED_COUNT", 0L));
                    license.put("SELECTED_SERVICES", allowedLicenseService.optJSONArray("SERVICES"));
                    delegatedLicenses.put(license);
                    continue;
                }
                // Licenses without a stored limit are skipped only when onlyDelegated is true and
                // the holder has some limits. Otherwise they are listed as unlimited with
                // USED_COUNT 0.
                if (onlyDelegated != false && !isDefaultDelegtion.booleanValue()) continue;
                license.put("MAX_LIMIT", -1L);
                license.put("REMAINING_COUNT", -1L);
                license.put("USED_COUNT", 0L);
                delegatedLicenses.put(license);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return delegatedLicenses;
    }

    public static JSONObject getmetrackDetailsForLicenseRestriction(){
        // Summarises positive license limits for usage tracking. Rows are grouped by holder under
        // TECHNICIAN_, DOMAIN_ or VIRTUAL_TENANT_ prefixed keys, each mapping license to
        // MAX_LIMIT. The groups are then filed into the TECHNICIAN_BASED, DOMAIN_BASED and
        // VIRTUAL_TENANT_BASED arrays.
        JSONObject countBasedLicenseRestrictDetails = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            // Only rows with MAX_LIMIT above 0 count, so unlimited entries are left out of the
            // summary.
            Criteria c = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "MAX_LIMIT"), 0L, QueryConstants.GREATER_THAN);
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365TechnicianDelegatedLicenses"));
            query.addJoin(new Join("O365TechnicianDelegatedLicenses", "O365AccountConfiguration",
                    new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("O365TechnicianDelegatedLicenses", "O365VirtualTenantDetails",
                    new String[]{"VTENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("O365TechnicianDelegatedLicenses", "AaaLogin",
                    new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.setCriteria(c);
            // AaaLogin.NAME is aliased TECHNICIAN_NAME so it can be read by a name of its own from
            // the data set.
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME", "TECHNICIAN_NAME"));
            query.addSelectColumn(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_NAME"));
            query.addSelectColumn(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("O365TechnicianDelegatedLicenses", "MAX_LIMIT"));
            CommonUtil.getPersistenceLite().get(query);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONObject licenseRestrictions = new JSONObject();
            while (dataSet.next()) {
                String licenseName = dataSet.getAsString("LICENSE_OBJECT_ID");
                Long maxLimit = dataSet.getAsLong("MAX_LIMIT");
                String key = null;
                // The holder is the first non-null of technician name, domain name and virtual
                // tenant name.
                if (dataSet.getValue("TECHNICIAN_NAME") != null) {
                    key = "TECHNICIAN_" + (String) dataSet.getValue("TECHNICIAN_NAME");
                }else if (dataSet.getValue("DOMAIN_NAME") != null) {
                    key = "DOMAIN_" + (String) dataSet.getValue("DOMAIN_NAME");
                }else if (dataSet.getValue("VIRTUAL_TENANT_NAME") != null) {
                    key = "VIRTUAL_TENANT_" + (String) dataSet.getValue("VIRTUAL_TENANT_NAME");
                }
                // Several licenses for one holder go into the same map, one key per license.
                if(licenseRestrictions.has(key)){
                    licenseRestrictions.getJSONObject(key).put(licenseName, maxLimit);
                }else {
                    licenseRestrictions.put(key, new JSONObject().put(licenseName, maxLimit));
                }
            }
            // Holder names are dropped here. Only the per-holder license maps go into the arrays.
            for (String key : licenseRestrictions.keySet()) {
                if(key.startsWith("TECHNICIAN_")){
                    if (countBasedLicenseRestrictDetails.has("TECHNICIAN_BASED")) {
                        countBasedLicenseRestrictDetails.getJSONArray("TECHNICIAN_BASED").put(licenseRestrictions.getJSONObject(key));
                    } else {
                        countBasedLicenseRestrictDetails.put("TECHNICIAN_BASED", new JSONArray().put(licenseRestrictions.getJSONObject(key)));
                    }
                }else if(key.startsWith("DOMAIN_")){
                    if (countBasedLicenseRestrictDetails.has("DOMAIN_BASED")) {
                        countBasedLicenseRestrictDetails.getJSONArray("DOMAIN_BASED").put(licenseRestrictions.getJSONObject(key));
                    } else {
                        countBasedLicenseRestrictDetails.put("DOMAIN_BASED", new JSONArray().put(licenseRestrictions.getJSONObject(key)));
                    }
                }else if(key.startsWith("VIRTUAL_TENANT_")){
                    if (countBasedLicenseRestrictDetails.has("VIRTUAL_TENANT_BASED")) {
                        countBasedLicenseRestrictDetails.getJSONArray("VIRTUAL_TENANT_BASED").put(licenseRestrictions.getJSONObject(key));
                    } else {
                        countBasedLicenseRestrictDetails.put("VIRTUAL_TENANT_BASED", new JSONArray().put(licenseRestrictions.getJSONObject(key)));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.INFO, "Exception occurred in getmetrackDetailsForLicenseRestriction: ", ex);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return countBasedLicenseRestrictDetails;
    }

    public static void resetLicenseUsageCount(Long userId, String groupId, String domainName, Long vTenantId, Long accountId, List<String> licenseObjectIds){
        // Sets USED_COUNT to 0 on the holder's rows that have a positive MAX_LIMIT, for the given
        // license ids. The type is chosen in the order user, group, then domain, else virtual
        // tenant.
        try {
            int licenseUsageType;
            if(userId != null){
                licenseUsageType = 1;
            } else if (groupId != null) {
                licenseUsageType = 4;
            } else {
                licenseUsageType = (domainName != null) ? 2 : 3;
            }
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "GROUP_ID"), groupId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), vTenantId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), licenseUsageType, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), licenseObjectIds.toArray(), QueryConstants.IN);
            // Rows whose limit is 0 or below have no usage count to reset and are not touched.
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "MAX_LIMIT"), 0L, QueryConstants.GREATER_THAN);
            UpdateQuery updateQuery = new UpdateQueryImpl("O365TechnicianDelegatedLicenses");
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("USED_COUNT", 0L);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch (Exception ex){
            logger.log(java.util.logging.Level.INFO,ex.getMessage(),ex);
        }
    }

    public static void updateLicenseUsageCount(Long userId, String domainName, Long vTenantId, Long accountId, String[] licenseObjectIds, boolean isSkuId, boolean isIncrement) throws DataAccessException {
        // Swaps a lone user for its highest-precedence group in the account, the same lookup
        // getAllowedLicenseDetails uses, so the usage lands on the row that holds the limit.
        String groupId = null;
        if (userId != null && domainName == null && vTenantId == null) {
            groupId = TechnicianGroupHandler.getHighPrecedenceGroupIdForUser(userId, accountId);
            if (groupId != null) {
                userId = null;
            }
        }
        updateLicenseUsageCount(userId, groupId, domainName, vTenantId, accountId, licenseObjectIds, isSkuId, isIncrement);
    }

    public static void updateLicenseUsageCount(Long userId, String groupId, String domainName, Long vTenantId, Long accountId, String[] licenseObjectIds, boolean isSkuId, boolean isIncrement){
        // Adds or subtracts 1 on USED_COUNT for the holder's limit rows of the given licenses, in
        // a single UPDATE with an arithmetic column. Rows whose MAX_LIMIT is not above 0 are left
        // alone.
        try {
            int licenseUsageType;
            if(userId != null){
                licenseUsageType = 1;
            } else if (groupId != null) {
                licenseUsageType = 4;
            } else {
                licenseUsageType = (domainName != null) ? 2 : 3;
            }
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "GROUP_ID"), groupId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), vTenantId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), licenseUsageType, QueryConstants.EQUAL);
            // When SKU ids are given, a subquery maps them to OBJECT_IDs in
            // O365ServiceLicenseDetails, so the match is on LICENSE_OBJECT_ID.
            if(isSkuId) {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ServiceLicenseDetails"));
                subQuery.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "SKU_ID"), licenseObjectIds, QueryConstants.IN));
                DerivedColumn dc = new DerivedColumn("OBJECT_ID", subQuery);
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), dc, QueryConstants.IN);
            }else {
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), licenseObjectIds, QueryConstants.IN);
            }
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "MAX_LIMIT"), 0L, QueryConstants.GREATER_THAN);
            // Decrements only hit rows with USED_COUNT above 0, so the count cannot drop below
            // zero.
            if(!isIncrement) {
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "USED_COUNT"), 0L, QueryConstants.GREATER_THAN);
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("O365TechnicianDelegatedLicenses");
            updateQuery.setCriteria(crit);
            // The arithmetic expression is typed BIGINT to match the column.
            Column usage_count_increment = Column.createOperation(isIncrement ? Operation.operationType.ADD : Operation.operationType.SUBTRACT, Column.getColumn("O365TechnicianDelegatedLicenses", "USED_COUNT"), 1L);
            usage_count_increment.setDataType("BIGINT");
            updateQuery.setUpdateColumn("USED_COUNT", usage_count_increment);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch (Exception ex){
            logger.log(java.util.logging.Level.INFO,ex.getMessage(),ex);
        }
    }
    public static void updateLicenseLimitSettings(Long userId, String domainName, Long vTenantId, String groupId, Long accountId, JSONObject licenseDetails, List<String> licenseObjectIds, boolean isOverwriteExisting) throws Exception {
            // Writes per-license limits for one holder and account. Rows for the listed licenses
            // are updated or added. With isOverwriteExisting, the holder's rows for unlisted
            // licenses are deleted. Virtual-tenant limits under license v2 are range-checked;
            // rejected entries are skipped and reported as one error after the save.
            JSONObject licenseAvailableCount = null;
            JSONObject licenseSKUsToDispValues=null;
            JSONArray invalidCount = new JSONArray();
            HashMap<String, Long> VTLicensedUser = null;
            // Error labels use the bundle of the user in the current credential, so a credential
            // must be present when this runs.
            final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
            boolean isLicenseV2Enabled = FeatureUtil.isLicenseV2FeatureEnabled();
            int licenseLimitType;
            // The type is chosen in the order user, domain, virtual tenant, else group, unlike
            // getAllowedLicenseDetails, so callers pass exactly one identifier.
            if (userId != null) {
                licenseLimitType = LICENSE_LIMIT_TYPE_USER;
            } else if (domainName != null) {
                licenseLimitType = LICENSE_LIMIT_TYPE_DOMAIN;
            } else if (vTenantId != null) {
                licenseLimitType = LICENSE_LIMIT_TYPE_VTENANT;
            }else {
                licenseLimitType = LICENSE_LIMIT_TYPE_GROUP;
            }
            // Under license v2, free units, display names and, for a virtual tenant, the
            // per-license user counts are fetched before the checks.
            if (isLicenseV2Enabled) {
                licenseAvailableCount = getLicenseAvailableCount(licenseDetails, null);
                licenseSKUsToDispValues = DataHandler.getLicenseSKUsToDispValues();
                if (null != vTenantId) {
                    VTLicensedUser = getVTUsedLicenseCount(vTenantId, accountId);//this VTLicensedUser will be used only if licenseDetails contains any License, which its associated VT exists
                }
            }
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), vTenantId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "GROUP_ID"), groupId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), licenseLimitType, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365TechnicianDelegatedLicenses", crit);
            // There is nothing to do when the holder has no rows and no licenses are listed.
            if (!dObj.isEmpty() || !licenseObjectIds.isEmpty()) {
                List<String> unUpdatedLicenses = new ArrayList<>();
                unUpdatedLicenses.addAll(licenseObjectIds);
                if (!dObj.isEmpty()) {
                    // Overwrite deletes the holder's rows for licenses that are not listed. The
                    // rows for listed licenses are updated below.
                    if (isOverwriteExisting) {
                        dObj.deleteRows("O365TechnicianDelegatedLicenses",
                                crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), licenseObjectIds.toArray(), QueryConstants.NOT_IN)
                        );
                    }
                    // Each existing row for a listed license is updated. Licenses left in
                    // unUpdatedLicenses afterwards get new rows.
                    Iterator itr = dObj.getRows("O365TechnicianDelegatedLicenses", crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), licenseObjectIds.toArray(), QueryConstants.IN));
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String licenseName = (String) row.get("LICENSE_OBJECT_ID");
                        // licenseDetails is keyed by license id. The LICENSE_NAME inside each
                        // entry is what gets struck off unUpdatedLicenses.
                        JSONObject licenseObj = licenseDetails.getJSONObject(licenseName);
                        if (licenseObj.has("MAX_LIMIT")) {
                            try {
                                // MAX_LIMIT must fit an int. intValueExact throws
                                // ArithmeticException for a value such as 3000000000, and that is
                                // rethrown as the please-enter-valid-input key.
                                Integer maxLimit = new BigInteger(licenseObj.optString("MAX_LIMIT", null)).intValueExact();
                                if(isLicenseV2Enabled && LICENSE_LIMIT_TYPE_VTENANT == licenseLimitType){
                                    // Worked check: 8 users already hold the license and 5 units
                                    // are free, so MAX_LIMIT must lie between 8 and 13. 7 or 14 is
                                    // rejected, and -1 passes.
                                    Integer availableCount = licenseAvailableCount.getInt(licenseName);
                                    JSONObject object = new JSONObject();
                                    Long alreadyAssignedCount=VTLicensedUser.getOrDefault(licenseObj.getString("LICENSE_NAME").split(":")[1].toUpperCase(),0l);
                                    if(maxLimit > (alreadyAssignedCount + availableCount) || maxLimit < alreadyAssignedCount && maxLimit!=-1){ // limiting minimum value to user-assigned values of vt and user to allot limit
                                        object.put("KEY", rb.getString(licenseSKUsToDispValues.optString(licenseName.split(":")[1].toUpperCase(),licenseName.split(":")[1].toUpperCase())));
                                        object.put("VALUE", alreadyAssignedCount);
                                        invalidCount.put(object);
                                        unUpdatedLicenses.remove(licenseObj.getString("LICENSE_NAME"));//to avoid adding the row
                                        continue;
                                    }else {
                                        // An accepted virtual-tenant limit also sets USED_COUNT to
                                        // the number of users already assigned.
                                        row.set("USED_COUNT",alreadyAssignedCount);
                                    }
                                }
                                row.set("MAX_LIMIT", maxLimit);
                            }catch (ArithmeticException ex) {
                                throw new ArithmeticException("o365.inputs.please_enter_valid_input");
                            }
                        }
                        // SERVICES is stored as the JSON text of the submitted array.
                        row.set("SERVICES", licenseObj.getJSONArray("SERVICES").toString());
                        dObj.updateRow(row);
                        unUpdatedLicenses.remove(licenseObj.getString("LICENSE_NAME"));
                    }
                }
                // Licenses without an existing row get a new row carrying every holder identifier
                // and the type, with the nulls included.
                if (!unUpdatedLicenses.isEmpty()) {
                    for (String licenseName : unUpdatedLicenses) {
                        Row row = new Row("O365TechnicianDelegatedLicenses");
                        JSONObject licenseObj = licenseDetails.getJSONObject(licenseName);
                        row.set("O365_ACCOUNT_ID", accountId);
                        row.set("LICENSE_OBJECT_ID", licenseObj.getString("LICENSE_NAME"));
                        row.set("USER_ID", userId);
                        row.set("DOMAIN_NAME", domainName);
                        row.set("VTENANT_ID", vTenantId);
                        row.set("GROUP_ID", groupId);
                        row.set("TYPE", licenseLimitType);
                        if (licenseObj.has("MAX_LIMIT")) {
                            try {
                                Integer maxLimit = new BigInteger(licenseObj.optString("MAX_LIMIT", null)).intValueExact();
                                if(isLicenseV2Enabled && LICENSE_LIMIT_TYPE_VTENANT == licenseLimitType){
                                    Integer availableCount = licenseAvailableCount.getInt(licenseName);
                                    JSONObject object = new JSONObject();
                                    Long alreadyAssignedCount=VTLicensedUser.getOrDefault(licenseObj.getString("LICENSE_NAME").split(":")[1].toUpperCase(),0l);
                                    if(maxLimit > (alreadyAssignedCount + availableCount) || maxLimit < alreadyAssignedCount && maxLimit!=-1){ // limiting minimum value to user-assigned values of vt and user to allot limit
                                        object.put("KEY", rb.getString(licenseSKUsToDispValues.optString(licenseName.split(":")[1].toUpperCase(),licenseName.split(":")[1].toUpperCase())));
                                        object.put("VALUE", alreadyAssignedCount);
                                        invalidCount.put(object);
                                        continue;
                                    }else {
                                        row.set("USED_COUNT",alreadyAssignedCount);
                                    }

                                }
                                row.set("MAX_LIMIT", maxLimit);
                            }catch (ArithmeticException ex) {
                                throw new ArithmeticException("o365.inputs.please_enter_valid_input");
                            }
                        }
                        row.set("SERVICES", licenseObj.getJSONArray("SERVICES").toString());
                        dObj.addRow(row);
                    }
                }
                // A DataAccessException on a virtual-tenant save is reported as the virtual tenant
                // having been deleted. Other failures propagate unchanged.
                try {
                    CommonUtil.getPersistenceLite().update(dObj);
                }catch (com.adventnet.persistence.DataAccessException dae){
                    if(licenseLimitType == LICENSE_LIMIT_TYPE_VTENANT){
                        throw new Exception("o365.delegation.m365_license_delegation.already_deleted_vt");
                    }else {
                        throw dae;
                    }
                }
                // Invalid counts are raised only after the valid rows have been saved.
                if(!invalidCount.isEmpty()){
                    throw new Exception("o365.inputs.invalidcount_for_license_threshold");
                }
            }
    }


    public static JSONArray getAccountsDelegationdetails(Long userId, JSONArray accounts, String menuName) {

        // Returns the accounts the user may use for the given menu, each enriched with license
        // details and templates. Where domain or virtual-tenant limits exist for an account,
        // DELEGATED_LICENSE_SERVICE is added to its DOMAINS and vTENANTS entries. The input
        // objects are changed in place.
        JSONArray delegatedAccounts = new JSONArray();
        try {
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            // The menu-to-account map comes from the user's cached auth object, not from a fresh
            // query.
            HashMap<String, HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();

            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                Long accountId = account.getLong("O365_ACCOUNT_ID");
                // A default admin gets every account. Otherwise the account must be in the set for
                // this menu, or that set must hold -1, which grants every account for the menu; a
                // menu not delegated to the user, or no menu, grants none.
                if (authObject.isDefaultAdmin ||
                        (menuName != null && menuVsAccounts.getOrDefault(menuName, new HashSet<>()).contains(accountId)) ||
                        menuVsAccounts.getOrDefault(menuName, new HashSet<>()).contains(-1L)) {
                    // License details and templates are fetched with the user's id, so they
                    // reflect that user's delegation.
                    account.put("LICENSE_DETAILS", Office365Handler.getLicenseServiceDetails(userId, account.getLong("O365_ACCOUNT_ID"), null, HDTAuthHandler.getDefaultADSResourceBundle(userId)));
                    account.put("TEMPLATES", TemplateActionHandler.getAllTemplates(account.getLong("O365_ACCOUNT_ID"), userId).getJSONArray("TEMPLATES_ARRAY"));

                    Criteria accCriteria = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    Criteria licenseLimitTypeDomainCriteria = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), LICENSE_LIMIT_TYPE_DOMAIN, QueryConstants.EQUAL);
                    Criteria licenseLimitTypeVTenantCriteria = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), LICENSE_LIMIT_TYPE_VTENANT, QueryConstants.EQUAL);
                    // One read fetches both the domain and the virtual-tenant limit rows. Each
                    // kind is expanded only when at least one row of it exists.
                    DataObject dObj = CommonUtil.getPersistenceLite().get("O365TechnicianDelegatedLicenses", accCriteria.and(licenseLimitTypeDomainCriteria.or(licenseLimitTypeVTenantCriteria)));
                    if (dObj.getRow("O365TechnicianDelegatedLicenses", licenseLimitTypeDomainCriteria) != null) {
                        JSONArray domains = account.getJSONArray("DOMAINS");

                        for (int index = 0; index < domains.length(); index++) {
                            JSONObject domainDetails = domains.getJSONObject(index);
                            // Limits are read per domain with no user or group, which selects the
                            // domain-type rows.
                            JSONObject allowedLicenseServices = getAllowedLicenseDetails(null, domainDetails.getString("DOMAIN_NAME"), null, accountId);
                            if (allowedLicenseServices.length() > 0) {
                                domainDetails.put("DELEGATED_LICENSE_SERVICE", allowedLicenseServices);
                                domains.put(index, domainDetails);
                            }
                        }

                        account.put("DOMAINS", domains);
                    }
                    if (dObj.getRow("O365TechnicianDelegatedLicenses", licenseLimitTypeVTenantCriteria) != null) {
                        JSONArray vTenants = account.getJSONArray("vTENANTS");

                        for (int index = 0; index < vTenants.length(); index++) {
                            JSONObject vTenantDetails = vTenants.getJSONObject(index);
                            JSONObject allowedLicenseServices = getAllowedLicenseDetails(null, null, vTenantDetails.getLong("SERVER_VALUE"), accountId);
                            if (allowedLicenseServices.length() > 0) {
                                vTenantDetails.put("DELEGATED_LICENSE_SERVICE", allowedLicenseServices);
                                vTenants.put(index, vTenantDetails);
                            }
                        }

                        account.put("vTENANTS", vTenants);
                    }

                    delegatedAccounts.put(account);
                }

            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return delegatedAccounts;
    }


    public static boolean isAuthorizedForUser(Long userId, JSONObject technicianDetails) throws Exception {
        // Throws the fixed code 00000008 when a non-default admin names, in DELEGATED_TENANTS, an
        // account it has not been delegated. Entries without ACCOUNT_NAME are not checked.
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        JSONArray delegatedTenants = technicianDetails.getJSONArray("DELEGATED_TENANTS");
        for (int i = 0; i < delegatedTenants.length(); i++) {
            JSONObject account = delegatedTenants.getJSONObject(i);
            if (account.has("ACCOUNT_NAME")) {
                String accName = account.optString("ACCOUNT_NAME", null);
                Long accId = Office365Handler.getAccountId(accName);
                // Default admins pass every account. Others need the account id in their
                // delegatedAccounts set.
                if (!authObject.isDefaultAdmin) {
                    if (!authObject.delegatedAccounts.contains(accId)) {
                        throw new Exception("00000008");
                    }
                }
            }
        }
        return true;
    }


    public static void enableorDisableCTMFeature(String licensedProductName, String licenseCode) {
        // Sets the centralised technician management feature flags from the license, and syncs
        // when a flag changed. Integrated products are left alone.
        boolean isLicenseChanged = false;
        if (ProductHandler.isIntegratedProduct) {
            return;
        }
        // One named product gets only the limited flag, and license code F gets neither flag.
        // Every other license turns on the full flag and leaves the limited flag as it is.
        if (licensedProductName.equalsIgnoreCase("Log360") || licenseCode.equals("F")) {
            if (licensedProductName.equalsIgnoreCase("Log360")) {

                //For Log360 enable the limited feature
                if (!(com.calvodex.ads.fw.util.FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED").getBoolean("IS_ENABLED"))) {
                    com.calvodex.ads.fw.util.FeatureUtil.enableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED");
                    isLicenseChanged = true;
                }
                //For Log360 disable the unlimited feature if enabled
                if ((com.calvodex.ads.fw.util.FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT").getBoolean("IS_ENABLED"))) {
                    com.calvodex.ads.fw.util.FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
                    isLicenseChanged = true;
                }
            } else {//For license code "F" disable both features
                if ((com.calvodex.ads.fw.util.FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT").getBoolean("IS_ENABLED"))) {
                    com.calvodex.ads.fw.util.FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
                    isLicenseChanged = true;
                }
                if ((com.calvodex.ads.fw.util.FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED").getBoolean("IS_ENABLED"))) {
                    com.calvodex.ads.fw.util.FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED");
                    isLicenseChanged = true;
                }
            }
        } else {//Otherwise enable the full feature
            if (!(com.calvodex.ads.fw.util.FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT").getBoolean("IS_ENABLED"))) {
                com.calvodex.ads.fw.util.FeatureUtil.enableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
                isLicenseChanged = true;
            }
        }
        // A sync runs only when a flag actually changed, so repeated calls with the same license
        // do nothing.
        if (isLicenseChanged) {
            DBSyncUtil.synchronizeNow("License applied");
        }
    }


    public static void publishTechnicianSyncModules() {
        // After an upgrade, publishes the existing technician, role and tenant data to sync
        // subscribers once, on a background thread. Integrated products skip this.
        String isTechSyncComplete = CommonUtil.getProductParamValue("IS_TECH_SYNC_COMPLETE");
        if (!(ProductHandler.isIntegratedProduct) && (isTechSyncComplete == null || isTechSyncComplete.equals("false"))) {
            try {
                Thread thread = new Thread(() -> {
                    logger.info("Publishing Technician Sync Modules after upgrade : starts");
                    // The flag is set before publishing starts, so a second call will not start
                    // another run while this one is in progress or after it has failed.
                    CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(),"IS_TECH_SYNC_COMPLETE", "true");
                    DBSyncModulesContainer.publishExistingData(new String[]{"TechnicianRoleSync", "OMPADAPTenantSync","TechnicianSync"});
                    DBSynchronizer.syncWithSubscribers();
                    logger.info("Publishing Technician Sync Modules after upgrade : completed");
                });
                thread.start();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Publishing Technician Sync Modules after upgrade : fails", e);
            }
        }
    }

    public static void publishTechnicianDataOnTenantDeletion(List<Long> userIdList) {
        // Publishes the AaaLogin rows of the given users as sync events, one event per row, then
        // syncs. Errors are logged without the exception.
        try {
            if (!ProductHandler.isIntegratedProduct) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
                query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIdList.toArray(), QueryConstants.IN);
                query.setCriteria(criteria);

                DataObject userDataObject = CommonUtil.getPersistence().get(query);
                Iterator iterator = userDataObject.getRows("AaaLogin");
                while (iterator.hasNext()) {
                    // The publisher is fetched for each row, and each row's event is logged before
                    // the next one is added.
                    Publisher publisher = DBSyncModulesContainer.getPublisher();
                    publisher.addRow((Row) iterator.next());
                    JSONObject toBePublishedEvent = publisher!=null ? publisher.getEventToPublish() : null;
                    DBSyncLogHandler.addEvent(toBePublishedEvent);
                }
                DBSyncUtil.synchronizeNow("Modify Technician");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CTM : Exception occured while syncing modified technicians after Tenant deletion");
        }
    }


    public static void delegateMgmtTemplates(JSONArray delegatedTemplates, DataObject dataObject, Long userId) throws Exception {
        // Adds one ADSTechnicianDelegatedTemplates row per template id per tenant to dataObject.
        // Nothing is saved here, and null adds nothing.
        if (delegatedTemplates != null) {
            for (int i = 0; i < delegatedTemplates.length(); i++) {
                JSONObject jsonObject = delegatedTemplates.getJSONObject(i);

                String tenantName = jsonObject.optString("TENANT_NAME", null);
                JSONArray array = jsonObject.getJSONArray("TEMPLATES");
                for (int j = 0; j < array.length(); j++) {
                    Row row = new Row("ADSTechnicianDelegatedTemplates");
                    row.set("USER_ID", userId);
                    row.set("DOMAIN_NAME", tenantName);
                    row.set("TEMPLATE_ID", array.getLong(j));
                    dataObject.addRow(row);
                }
            }
        }
    }

    public static void delegateLicenses(JSONObject delegatedLicenseDetails, Long userId, boolean overwriteExisting) throws Exception {
        // For each account id key, writes that account's license limits for the user.
        // LICENSE_NAMES is a comma-separated list of license ids, and an empty or missing value
        // means none.
        if (delegatedLicenseDetails != null) {
            Iterator itr = delegatedLicenseDetails.keys();
            while (itr.hasNext()) {
                Long accId = Long.valueOf((String) itr.next());
                JSONObject accountLicense = delegatedLicenseDetails.getJSONObject(accId.toString());

                String licenseNamesString = accountLicense.optString("LICENSE_NAMES", null);
                List<String> licenseNames = new ArrayList<>();
                if (StringUtils.isNotEmpty(licenseNamesString)) {
                    licenseNames.addAll(Arrays.asList(licenseNamesString.split(",")));
                }
                JSONObject jsonObject = accountLicense.getJSONObject("LICENSE_DETAILS");
                // Overwrite applies when it was asked for, or when cross-tenant delegation is off.
                // It is skipped only under cross-tenant delegation without an overwrite request.
                updateLicenseLimitSettings(userId, null, null, null, accId, jsonObject, licenseNames, overwriteExisting ? true : LicenseManager.getInstance().isCrossTenantDelegation() ? false : true);
            }
        }
    }

    public static void delegateO365Domains(JSONArray delegatedDomains, DataObject dataObject, Long userId) throws Exception {
        // Adds one ADSTechnicianDelegatedObjects row of type DOMAINS per domain per tenant to
        // dataObject, for a later save.
        if (delegatedDomains != null) {
            for (int i = 0; i < delegatedDomains.length(); i++) {
                JSONObject jsonObject = delegatedDomains.getJSONObject(i);

                String tenantName = jsonObject.optString("TENANT_NAME", null);
                JSONArray array = jsonObject.getJSONArray("DOMAINS");
                for (int j = 0; j < array.length(); j++) {
                    Row row = new Row("ADSTechnicianDelegatedObjects");
                    row.set("USER_ID", userId);
                    row.set("DOMAIN_NAME", tenantName);
                    row.set("OBJECT_TYPE", "DOMAINS");
                    row.set("OBJECT_VALUE", array.optString(j, null));
                    dataObject.addRow(row);
                }
            }
        }
    }

    public static void delegateGroupO365Domains(JSONArray delegatedDomains, DataObject dataObject, String groupId) throws Exception {
        // The group version of delegateO365Domains, keyed by GROUP_ID in the group objects table.
        if (delegatedDomains != null) {
            for (int i = 0; i < delegatedDomains.length(); i++) {
                JSONObject jsonObject = delegatedDomains.getJSONObject(i);

                String tenantName = jsonObject.optString("TENANT_NAME", null);
                JSONArray array = jsonObject.getJSONArray("DOMAINS");
                for (int j = 0; j < array.length(); j++) {
                    Row row = new Row("O365GroupTechnicianDelegatedObjects");
                    row.set("GROUP_ID", groupId);
                    row.set("DOMAIN_NAME", tenantName);
                    row.set("OBJECT_TYPE", "DOMAINS");
                    row.set("OBJECT_VALUE", array.optString(j, null));
                    dataObject.addRow(row);
                }
            }
        }
    }

    public static void delegateGroupMgmtTemplates(JSONArray delegatedTemplates, DataObject dataObject, String groupId) throws Exception {
        // The group version of delegateMgmtTemplates, writing to the group templates table.
        if (delegatedTemplates != null) {
            for (int i = 0; i < delegatedTemplates.length(); i++) {
                JSONObject jsonObject = delegatedTemplates.getJSONObject(i);

                String tenantName = jsonObject.optString("TENANT_NAME", null);
                JSONArray array = jsonObject.getJSONArray("TEMPLATES");
                for (int j = 0; j < array.length(); j++) {
                    Row row = new Row("O365GroupTechnicianDelegatedTemplates");
                    row.set("GROUP_ID", groupId);
                    row.set("DOMAIN_NAME", tenantName);
                    row.set("TEMPLATE_ID", array.getLong(j));
                    dataObject.addRow(row);
                }
            }
        }
    }

    public static void delegateGroupLicenses(JSONObject delegatedLicenseDetails, String groupId, boolean overwriteExisting) throws Exception {
        // The group version of delegateLicenses: limits are written with only groupId set, which
        // selects the group limit type.
        if (delegatedLicenseDetails != null) {
            Iterator itr = delegatedLicenseDetails.keys();
            while (itr.hasNext()) {
                Long accId = Long.valueOf((String) itr.next());
                JSONObject accountLicense = delegatedLicenseDetails.getJSONObject(accId.toString());

                String licenseNamesString = accountLicense.optString("LICENSE_NAMES", null);
                List<String> licenseNames = new ArrayList<>();
                if (StringUtils.isNotEmpty(licenseNamesString)) {
                    licenseNames.addAll(Arrays.asList(licenseNamesString.split(",")));
                }
                JSONObject jsonObject = accountLicense.getJSONObject("LICENSE_DETAILS");
                updateLicenseLimitSettings(null, null, null, groupId, accId, jsonObject, licenseNames, overwriteExisting ? true : LicenseManager.getInstance().isCrossTenantDelegation() ? false : true);
            }
        }
    }

    public static JSONArray getTechniciansReportDataColumn(Long loginUserId, ADSResourceBundle rb) throws Exception {

        // Builds the column layout for the technician grid. With AD group delegation off, the
        // EXTENDED_PROPERTIES column is excluded.
        Long id = TableSetterHandler.getTableIDFromName("HDT_CONFIG");
        Criteria criteria = null;
        if(!FeatureUtil.isAdGroupDelegationAllowed()) {
            criteria = new Criteria(Column.getColumn("O365TableSetterColumns", "COLUMN_NAME"),"EXTENDED_PROPERTIES", QueryConstants.NOT_EQUAL);
        }
        JSONArray columnsForHDT = TableSetterHandler.getUserColumnDetailsForTableId(id, loginUserId, false,false, criteria,rb);

        // The fifth column is removed, the columns from the third onward get COLUMN_TYPE -1, and
        // the third and fourth are swapped. So [a, b, c, d, e, f] becomes [a, b, d, c, f].
        columnsForHDT.remove(4);
        for (int i = 2; i < columnsForHDT.length(); i++) {
            JSONObject column = columnsForHDT.getJSONObject(i);
            column.put("COLUMN_TYPE", "-1");
        }

        // Copies are swapped in, so the two positions hold separate objects afterwards.
        JSONObject authColumn = new JSONObject(columnsForHDT.getJSONObject(2).toString());
        JSONObject desColumn = new JSONObject(columnsForHDT.getJSONObject(3).toString());
        columnsForHDT.put(2, desColumn);
        columnsForHDT.put(3, authColumn);

        return columnsForHDT;

    }

    public static void setTechnicianColumnsForUnionQuery(SelectQuery userSelectQuery, SelectQuery groupSelectQuery,String dataType){

        //User query column for union
        Column userIdCol = Column.createFunction("CAST",new Object[]{Column.getColumn("AaaLogin","USER_ID"),new Function.ReservedParameter("VARCHAR")});
        // User ids are cast to VARCHAR because the group side supplies its string GROUP_ID in the
        // same position. The columns of both halves line up by position: USER_ID, LOGIN_ID, NAME,
        // DOMAINNAME, AAA_ROLE_NAME, TYPE, then extras.
        userIdCol.setColumnAlias("USER_ID");
        userIdCol.setType(Types.VARCHAR);
        userSelectQuery.addSelectColumn(userIdCol);
        Column loginIdCol = Column.createFunction("CAST",new Object[]{Column.getColumn("AaaLogin","LOGIN_ID"),new Function.ReservedParameter("VARCHAR")});
        loginIdCol.setType(Types.VARCHAR);
        loginIdCol.setColumnAlias("LOGIN_ID");
        userSelectQuery.addSelectColumn(loginIdCol);
        userSelectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        Column domainNameCol = Column.getColumn("AaaLogin", "DOMAINNAME");
        domainNameCol.setDataType("NCHAR");
        userSelectQuery.addSelectColumn(domainNameCol);
        userSelectQuery.addSelectColumn(new Column("AaaRole", "NAME", "AAA_ROLE_NAME"));
        // A constant column tags each user row with TYPE USER. The group side adds GROUP in the
        // same position.
        Column userTypeCol = Column.createFunction("DUMMY_COL",new Object[]{"USER"});
        userTypeCol.setDataType("NCHAR");
        userTypeCol.setColumnAlias("TYPE");
        userSelectQuery.addSelectColumn(userTypeCol);

        //Group query column for union
        Column groupIdCol = Column.getColumn("O365GroupTechnicians","GROUP_ID","USER_ID");
        // GROUP_ID fills both the USER_ID and the LOGIN_ID positions, so group rows carry the
        // group id twice.
        groupIdCol.setType(Types.VARCHAR);
        groupSelectQuery.addSelectColumn(groupIdCol);
        Column groupIdDummyCol = Column.getColumn("O365GroupTechnicians","GROUP_ID","LOGIN_ID");
        groupIdDummyCol.setType(Types.VARCHAR);
        groupSelectQuery.addSelectColumn(groupIdDummyCol);
        groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "DISPLAY_NAME","NAME"));
        // Groups have no login domain, so a constant fills DOMAINNAME, and the group's AUTH_TYPE
        // fills AAA_ROLE_NAME.
        Column groupDomainDummyCol = Column.createFunction("DUMMY_COL",new Object[]{"Group_Domain"});
        groupDomainDummyCol.setDataType("NCHAR");
        groupDomainDummyCol.setColumnAlias("DOMAINNAME");
        groupSelectQuery.addSelectColumn(groupDomainDummyCol);
        groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "AUTH_TYPE","AAA_ROLE_NAME"));
        Column groupTypeCol = Column.createFunction("DUMMY_COL",new Object[]{"GROUP"});
        groupTypeCol.setDataType("NCHAR");
        groupTypeCol.setColumnAlias("TYPE");
        groupSelectQuery.addSelectColumn(groupTypeCol);

        // Extras must be added in the same order on both sides. Any other dataType adds none.
        switch(dataType){
            case "DetailedTechnician" :
                userSelectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
                userSelectQuery.addSelectColumn(new Column("AaaRole", "ROLE_ID", "AAAROLE_ROLE_ID"));
                //Below columns are added for group technicians data
                groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "O365_ACCOUNT_ID","ACCOUNT_ID"));
                groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "AD_DOMAIN_ID","AAAROLE_ROLE_ID"));
                break;
            // User rows get constant 0 for O365_ACCOUNT_ID and AD_DOMAIN_ID, so the union has
            // those columns for the group side to fill.
            case "ReportTechnician":
                userSelectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaUserStatus", TechnicianUserHandler.AAAUSERSTATUS_COLUMNS));
                userSelectQuery.addSelectColumn(Column.getColumn("AaaUser", "DESCRIPTION"));
                Column userDummyO365IdCol = Column.createFunction("DUMMY_COL",new Object[]{0});
                userDummyO365IdCol.setDataType("BIGINT");
                userDummyO365IdCol.setColumnAlias("O365_ACCOUNT_ID");
                userSelectQuery.addSelectColumn(userDummyO365IdCol);
                Column userDummyADIdCol = Column.createFunction("DUMMY_COL",new Object[]{0});
                userDummyADIdCol.setDataType("BIGINT");
                userDummyADIdCol.setColumnAlias("AD_DOMAIN_ID");
                userSelectQuery.addSelectColumn(userDummyADIdCol);
                //Below columns are added for group technicians data
                groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "STATUS"));
                groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "DESCRIPTION"));
                groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "O365_ACCOUNT_ID"));
                groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "AD_DOMAIN_ID"));
        }

    }
	public static JSONArray getExtendedProperties(String userId, String type, JSONArray extendedPropsArray,
			JSONObject technicianDetails, ADSResourceBundle rb) throws Exception {

		// Adds inherited-group details for users, or the lowercased group id for groups, to
		// EXTENDED_PROPERTIES, and a [label, value] pair to extendedPropsArray for the grid popup.
		// Users with no groups get "-" and no pair.
		if (type.equalsIgnoreCase("USER")) {
			JSONObject extProps = getExtendedPropertiesForInheritedUser(Long.valueOf(userId));
			if (!extProps.isEmpty()) {
				technicianDetails.put("EXTENDED_PROPERTIES", extProps);
				JSONObject extKey = new JSONObject();
				extKey.put("DATA", rb.getString("o365.login.user.inherited.groups"));
				JSONObject extData = new JSONObject();
				extData.put("DATA", extProps.get(rb.getString("o365.login.user.inherited.groups")));
				JSONArray extPropObj = new JSONArray();
				extPropObj.put(extKey);
				extPropObj.put(extData);
				extendedPropsArray.put(extPropObj);
			} else
				technicianDetails.put("EXTENDED_PROPERTIES", "-");
		} else if (type.equalsIgnoreCase("GROUP")) {
			// For groups the userId argument is the GROUP_ID, and it is shown lowercased.
			JSONObject extProps = new JSONObject();
			extProps.put(rb.getString("o365.reports.col_name.group_id"), userId.toLowerCase());
			technicianDetails.put("EXTENDED_PROPERTIES", extProps);
			JSONObject extKey = new JSONObject();
			extKey.put("DATA", rb.getString("o365.reports.col_name.group_id"));
			JSONObject extData = new JSONObject();
			extData.put("DATA", userId.toLowerCase());
			JSONArray extPropObj = new JSONArray();
			extPropObj.put(extKey);
			extPropObj.put(extData);
			extendedPropsArray.put(extPropObj);
		}

		return extendedPropsArray;
	}

	public static void setGroupOrUserSpecificDetailsForReportData(String userId, String type,
			JSONArray extendedPropsArray, JSONObject technicianDetails, DataSet dataSet, DataObject accDomainDO,
			JSONArray data, ADSResourceBundle rb) throws Exception {
		// Fills name, authentication, domain, description and flags for one union row. The NAME is
		// passed through the bundle before use.
		String loginName = rb.getString(dataSet.getAsString("NAME"));
		String domainName = null;
		String authenType = null;
		technicianDetails.put("NAME", loginName);
		technicianDetails.put("USER_ID", userId);
		technicianDetails.put("CLIENT_VALUE", loginName);
		technicianDetails.put("SERVER_VALUE", userId);
		technicianDetails.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));

		if (type.equalsIgnoreCase("GROUP")) {
			technicianDetails.put("CLASS_TYPE", "GROUP");
			String authType = dataSet.getAsString("AAA_ROLE_NAME");
			// The STATUS value becomes a key set to true, such as ACTIVE: true, and the export
			// reads it from there.
			technicianDetails.put(dataSet.getAsString("STATUS"), true);
			Long o365Id = dataSet.getAsLong("O365_ACCOUNT_ID");
			Long adId = dataSet.getAsLong("AD_DOMAIN_ID");
			// Group rows resolve their domain from the O365 account or the AD domain id, and
			// record the matching tenant or domain id.
			if (authType.equalsIgnoreCase("O365")) {
				DataObject grpAccDomainDO = CommonUtil.getPersistence().get("O365AccountConfiguration",
						new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), o365Id, QueryConstants.EQUAL,
								false));
				Row accDomainDORow = grpAccDomainDO.getRow("O365AccountConfiguration");
				if (accDomainDORow != null) {
					technicianDetails.put("O365_TENANT_ID", accDomainDORow.get("O365_ACCOUNT_ID"));
					domainName = (String) accDomainDORow.get("O365_ACCOUNT");
				}
				authenType = rb.getString("o365.delegation.hdt_config.office365_auth");
				technicianDetails.put("AUTHENTICATION", authenType);
				technicianDetails.put("USER_AUTH_TYPE", "O365_USER");
			} else if (authType.equalsIgnoreCase("AD")) {
				DataObject grpAccDomainDO = CommonUtil.getPersistence().get("ADSDomainConfiguration",
						new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), adId, QueryConstants.EQUAL, false));
				Row accDomainDORow = grpAccDomainDO.getRow("ADSDomainConfiguration");
				if (accDomainDORow != null) {
					technicianDetails.put("AD_DOMAIN_ID", accDomainDORow.get("DOMAIN_ID"));
					domainName = (String) accDomainDORow.get("DOMAIN_NAME");
				}
				authenType = rb.getString("o365.delegation.hdt_config.ad_auth");
				technicianDetails.put("AUTHENTICATION", authenType);
				technicianDetails.put("USER_AUTH_TYPE", "AD_USER");
			}
			loginName = loginName + " (" + domainName + ")";
			technicianDetails.put("USER_NAME", loginName);
			technicianDetails.put("DOMAINNAME", domainName);
			technicianDetails.put("DESCRIPTION", dataSet.getValue("DESCRIPTION"));
			technicianDetails.put("IS_PRODUCT_TECHNICIAN", false);
			getExtendedProperties(userId, type, extendedPropsArray, technicianDetails, rb);
		}
		if (type.equalsIgnoreCase("USER")) {
			technicianDetails.put("CLASS_TYPE", "USER");
			String aaaRoleName = dataSet.getAsString("AAA_ROLE_NAME");
			technicianDetails.put(dataSet.getAsString("STATUS"), true);
			domainName = dataSet.getAsString("DOMAINNAME");
			technicianDetails.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));
			// A description is shown only for product-authenticated logins that have an
			// o365.hdt_user.text.<name>_desc key. Other rows get "-".
			if (rb.containsKey("o365.hdt_user.text." + loginName + "_desc")
					&& domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
				technicianDetails.put("DESCRIPTION", rb.getString("o365.hdt_user.text." + loginName + "_desc"));
			} else {
				technicianDetails.put("DESCRIPTION", "-");
			}
			technicianDetails.put("DOMAINNAME", domainName);
			// Product-authenticated logins are marked as product technicians.
			if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
				authenType = rb.getString("o365.delegation.hdt_config.product_auth");
				technicianDetails.put("AUTHENTICATION", authenType);
				technicianDetails.put("USER_AUTH_TYPE", "PRODUCT_USER");
				technicianDetails.put("IS_PRODUCT_TECHNICIAN", true);
				// The built-in admin login is flagged and its row actions are disabled. The loop
				// runs once per key of the action object, which getActions builds with two keys,
				// so the first two child actions are disabled.
				if (loginName.equalsIgnoreCase("admin")) {
					technicianDetails.put("IS_DEFAULT_ADMIN", true);
					JSONObject actionObj = data.getJSONObject(0);
					for (int i = 0; i < actionObj.length(); i++) {
						JSONObject childAction = actionObj.getJSONArray("ACTIONS").getJSONObject(i);
						childAction.put("DISABLED", true);
					}
				}
			} else {
				// Other logins are shown as name@domain, with AD or Microsoft365 labels chosen by
				// the AD_USER role.
				loginName = loginName + "@" + domainName;
				authenType = "AD_USER".equalsIgnoreCase(aaaRoleName)
						? rb.getString("o365.delegation.hdt_config.ad_auth")
						: rb.getString("o365.delegation.hdt_config.office365_auth");
				technicianDetails.put("AUTHENTICATION", authenType);
				technicianDetails.put("USER_AUTH_TYPE",
						"AD_USER".equalsIgnoreCase(aaaRoleName) ? "AD_USER" : "O365_USER");
				technicianDetails.put("IS_PRODUCT_TECHNICIAN", false);
				// The tenant is found through a Verified O365Domains row equal to the login's
				// domain. accDomainDO holds both the account and the domain tables.
				Row accDomainDORow = accDomainDO.getRow("O365AccountConfiguration",
						new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
								.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL, false)));
				if (accDomainDORow != null) {
					technicianDetails.put("O365_TENANT_ID", accDomainDORow.get("O365_ACCOUNT_ID"));
				}
			}
			technicianDetails.put("USER_NAME", loginName);
			// Users whose rights come from a group are flagged GROUP_INHERITED for the grid.
			if (GroupHandler.isUserGroupInherited(Long.valueOf(userId))) {
				technicianDetails.put("GROUP_INHERITED", true);
			}
			getExtendedProperties(userId, type, extendedPropsArray, technicianDetails, rb);
		}
	}

	public static void setTechnicianDelegatedRolesForReportData(String columnIdName, String userId, String type,
			JSONArray vTenantRoles, HashSet<String> roleNames, HashSet<Long> roleIds, JSONObject technicianDetails,
			DataObject vTenantTech, String delegatedVTenantTable) throws DataAccessException {
		// Builds DELEGATION_ROWS for the report: one object per delegation row with role, virtual
		// tenant and account details. Role names and ids are collected into the given sets.
		Long delegatedDefaultAccountID = null;
		Long delegatedNonDefaultAccountID = null;
		Iterator<Row> rows = vTenantTech.getRows(delegatedVTenantTable,
				new Criteria(Column.getColumn(delegatedVTenantTable, columnIdName), userId, QueryConstants.EQUAL));
		while (rows.hasNext()) {
			Row row = rows.next();
			Long roleId = (Long) row.get("ROLE_ID");
			Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
			String delegatedTenant = (String) row.get("DELEGATED_TENANT");
			// Role and virtual tenant names are looked up in the same joined DataObject, so the
			// join must have loaded ADSRoles and O365VirtualTenantDetails.
			String roleName = (String) vTenantTech.getRow("ADSRoles",
					new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL)).get("ROLE_NAME");
			String vTenantName = (String) vTenantTech
					.getRow("O365VirtualTenantDetails", new Criteria(
							Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL))
					.get("VIRTUAL_TENANT_NAME");
			JSONObject roleObj = new JSONObject()
					.put("ROLE_DETAIL",
							new JSONObject().put("SERVER_VALUE", roleId).put("CLIENT_VALUE", roleName))
					.put("vTENANT_DETAIL",
							new JSONObject().put("SERVER_VALUE", vTenantId).put("CLIENT_VALUE", vTenantName));
			roleNames.add(roleName);
			roleIds.add(roleId);
			// The all-accounts literal gets SERVER_VALUE -1. A tenant name with no account row
			// gets no ACCOUNT_DETAIL.
			if (delegatedTenant.equalsIgnoreCase("o365.admin.technicians.delegated_object.all_accounts")) {
				roleObj.put("ACCOUNT_DETAIL",
						new JSONObject().put("SERVER_VALUE", -1).put("CLIENT_VALUE", delegatedTenant));
			} else {
				if (vTenantTech.getRow("O365AccountConfiguration",
						new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenant, QueryConstants.EQUAL,
								false)) != null)
				{
					Row accRow=vTenantTech.getRow("O365AccountConfiguration",
							new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenant, QueryConstants.EQUAL,
							false));
					Long tenantId=(Long)accRow.get("O365_ACCOUNT_ID");
					roleObj.put("ACCOUNT_DETAIL",
							new JSONObject().put("SERVER_VALUE", tenantId).put("CLIENT_VALUE", delegatedTenant));
						
					// Tracks whether a default account was delegated. Otherwise the last
					// non-default account seen is kept.
					if((Boolean)accRow.get("IS_DEFAULT_ACCOUNT")) {
						delegatedDefaultAccountID=tenantId;
					}
					else {
						delegatedNonDefaultAccountID=tenantId;
					}
				}
			}
			vTenantRoles.put(roleObj);
		}
		// AD users with no default account delegated get O365_TENANT_ID from the last non-default
		// account seen, or null.
		if (type.equalsIgnoreCase("USER")&& technicianDetails.optString("USER_AUTH_TYPE").equalsIgnoreCase("AD_USER") && delegatedDefaultAccountID == null ) {
			technicianDetails.put("O365_TENANT_ID",delegatedNonDefaultAccountID); 	
		}
		technicianDetails.put("DELEGATION_ROWS", vTenantRoles);
	}
	
	
	public static void setDelegatedLicensesForReportData(boolean inheritedUser,Long accountId,String columnIdName, String userId, int licenseLimitType, JSONObject technicianDetails)
			throws DataAccessException {
		// Builds DELEGATED_LICENSE_SERVICE as a map from account id to lowercased license id to
		// limit details.
		JSONObject accountVsAllowedLicenseServices=null;
		// Inherited users merge into the map already on technicianDetails, so calls for several
		// accounts accumulate.
		if (inheritedUser && technicianDetails.has("DELEGATED_LICENSE_SERVICE"))
		{
			accountVsAllowedLicenseServices=technicianDetails.getJSONObject("DELEGATED_LICENSE_SERVICE");
		}
		else
			accountVsAllowedLicenseServices=new JSONObject();
		// Inherited users are limited to the given account. Direct holders read rows for every
		// account.
		Criteria crit=new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", columnIdName), userId, QueryConstants.EQUAL);
		crit=crit.and(Column.getColumn("O365TechnicianDelegatedLicenses","TYPE"),licenseLimitType, QueryConstants.EQUAL);
		if (inheritedUser)
			crit=crit.and(Column.getColumn("O365TechnicianDelegatedLicenses","O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		
		Iterator itr = CommonUtil.getPersistenceLite()
				.get("O365TechnicianDelegatedLicenses",crit)
				.getRows("O365TechnicianDelegatedLicenses");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			JSONObject licenseLimitDetail = new JSONObject();
			String licenseName = (String) row.get("LICENSE_OBJECT_ID");
			licenseLimitDetail.put("LICENSE_NAME", licenseName);
			Long maxLimit = (Long) row.get("MAX_LIMIT");
			Long usedCount = (Long) row.get("USED_COUNT");
			licenseLimitDetail.put("MAX_LIMIT", maxLimit);
			licenseLimitDetail.put("USED_COUNT", usedCount);
			// REMAINING_COUNT here is MAX_LIMIT minus USED_COUNT without clamping, so 10 and 12
			// give -2.
			if(maxLimit > 0) {
				licenseLimitDetail.put("REMAINING_COUNT", maxLimit-usedCount);
			}
			JSONArray servicesArray = new JSONArray((String) row.get("SERVICES"));
			for(int i=0;i<servicesArray.length();i++) {
				servicesArray.put(i, servicesArray.getString(i).toLowerCase());
			}
			licenseLimitDetail.put("SERVICES", servicesArray);
			// The account key is the id as a string, matching JSON object key type.
			String accId=((Long)row.get("O365_ACCOUNT_ID")).toString();
			if (accountVsAllowedLicenseServices.has(accId))
				accountVsAllowedLicenseServices.getJSONObject(accId).put(licenseName.toLowerCase(), licenseLimitDetail);
			else
				accountVsAllowedLicenseServices.put(accId, new JSONObject().put(licenseName.toLowerCase(),licenseLimitDetail));
			
		}
		technicianDetails.put("DELEGATED_LICENSE_SERVICE", accountVsAllowedLicenseServices);
	}
	public static void setTechnicianDelegatedLicensesForReportData(String columnIdName, String userId, String type, int licenseLimitType, JSONObject technicianDetails)
			throws DataAccessException {
		// Group-inherited users get the limits of their highest-precedence group in each delegated
		// account. Everyone else reads rows keyed by their own id and type.
		if (type.equalsIgnoreCase("USER") && GroupHandler.isUserGroupInherited(Long.valueOf(userId))) {
			JSONArray delegatedAccounts = getDelegatedAccounts(Long.valueOf(userId));
			if (delegatedAccounts != null) {
				for (Object accountName : delegatedAccounts) {
					Long accountId = Office365Handler.getAccountId(String.valueOf(accountName));
					String groupId = TechnicianGroupHandler.getHighPrecedenceGroupIdForUser(Long.valueOf(userId),
							accountId);
					// Inherited users read group-delegated licenses of type 4 for each account,
					// ignoring licenseLimitType, and use the highest-precedence group for that
					// account.
					setDelegatedLicensesForReportData(true,accountId,"GROUP_ID",groupId, LICENSE_LIMIT_TYPE_GROUP,technicianDetails);
				}
			}
		} else
			setDelegatedLicensesForReportData(false,null,columnIdName, userId, licenseLimitType, technicianDetails);
	}

	/**
	 * Puts the templates delegated to the technician into technicianDetails.
	 * 
	 * @param columnIdName
	 * @param userId
	 * @param delegatedTemplates
	 * @param templateDO
	 * @param technicianDetails
	 * @throws DataAccessException
	 */
	public static void setTechnicianDelegatedTemplatesForReportData(String columnIdName, String userId,
			String delegatedTemplates, DataObject templateDO, JSONObject technicianDetails) throws DataAccessException {
		// Each delegated template row becomes {TENANT_NAME, TEMPLATE_ID} in
		// DELEGATED_TEMPLATES_ARRAY.
		JSONArray tempaltesArr = new JSONArray();
		Iterator<Row> templateItr = templateDO.getRows(delegatedTemplates,
				new Criteria(Column.getColumn(delegatedTemplates, columnIdName), userId, QueryConstants.EQUAL));
		while (templateItr.hasNext()) {
			Row row = templateItr.next();
			JSONObject template = new JSONObject();
			template.put("TENANT_NAME", row.get("DOMAIN_NAME"));
			template.put("TEMPLATE_ID", row.get("TEMPLATE_ID"));
			tempaltesArr.put(template);
		}
		technicianDetails.put("DELEGATED_TEMPLATES_ARRAY", tempaltesArr);
	}

	public static void setTechnicianDelegatedDomainsForReportData(String columnIdName, String userId,
			String delegatedObjects, DataObject technicianDomainDO, DataObject vTenantTech, JSONObject technicianDetails) throws DataAccessException 
	{
		// Domains under a tenant name with no O365AccountConfiguration row in vTenantTech are left
		// out, because their account id cannot be set.
		JSONArray domainArray = new JSONArray();
		Iterator<Row> domainItr = technicianDomainDO.getRows(delegatedObjects,
				new Criteria(Column.getColumn(delegatedObjects, columnIdName), userId, QueryConstants.EQUAL));
		while (domainItr.hasNext()) {
			Row row = domainItr.next();
			Row vtAccountRow=vTenantTech
					.getRow("O365AccountConfiguration", new Criteria(
							Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), row.get("DOMAIN_NAME"), QueryConstants.EQUAL,
							false));
			if (vtAccountRow != null)
			{
				Long tenantId = (Long) vtAccountRow.get("O365_ACCOUNT_ID");
				JSONObject domainObj = new JSONObject();
				domainObj.put("TENANT_NAME", row.get("DOMAIN_NAME"));
				domainObj.put("O365_ACCOUNT_ID", tenantId);
				domainObj.put("DOMAIN", row.get("OBJECT_VALUE"));
				domainArray.put(domainObj);
			}
		}
		technicianDetails.put("DELEGATED_DOMAINS_ARRAY", domainArray);

	}

	public static JSONObject getTechniciansReportData(JSONObject requestObject)
	{
		// With no login user, the default bundle is used and the column layout is read without a
		// user.
		return getTechniciansReportData(null, requestObject, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	public static JSONObject getTechniciansReportData(Long loginUserId, JSONObject requestObject)
	{
		// Uses the login user's bundle, so labels follow that user's language.
		return getTechniciansReportData(loginUserId, requestObject,
				HDTAuthHandler.getDefaultADSResourceBundle(loginUserId));
	}

	public static JSONObject getTechniciansReportData(Long loginUserId, JSONObject requestObject, ADSResourceBundle rb) {
		// Builds the paged technician grid from the union of user logins and group technicians.
		// The delegation tables for both sides are loaded once up front, and each result row is
		// filled in from them in memory. Errors are logged and the data model is returned as far
		// as it was built.
		JSONObject dataModel = new JSONObject();
		JSONArray technicians = null;
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// The layout is fetched first, because the name column's sort flags are set on it
			// later.
			JSONArray columnsForHDT = getTechniciansReportDataColumn(loginUserId, rb);

			//Domains
			List<String> accountDomainTables = new ArrayList();
			accountDomainTables.add("O365AccountConfiguration");
			accountDomainTables.add("O365Domains");
			// Account and domain rows are loaded once for the verified-domain tenant lookup in the
			// user branch.
			DataObject accDomainDO = CommonUtil.getPersistence().get(accountDomainTables, (Criteria) null);

			// Only DOMAINS objects are loaded, since those are the rows shown as delegated
			// domains.
			DataObject userTechnicianDomainDO = CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false));
			DataObject userTemplateDO = CommonUtil.getPersistence().get("ADSTechnicianDelegatedTemplates", (Criteria) null);
			SelectQuery userVTenantQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
			userVTenantQuery.addJoin(new Join("O365DelegatedVTenants", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			userVTenantQuery.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
			userVTenantQuery.addJoin(new Join("O365DelegatedVTenants", "O365VirtualTenantDetails", new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
			userVTenantQuery.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, Join.LEFT_JOIN));
			userVTenantQuery.addSelectColumn(Column.getColumn(null, "*"));
			// Selecting every column of the joined tables loads role, virtual tenant and account
			// rows into the DataObject for the role helper's lookups.
			DataObject userVTenantTech = CommonUtil.getPersistence().get(userVTenantQuery);
			
			//Needed for technician group
			DataObject grpTechnicianDomainDO = CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedObjects", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false));
			DataObject grpTemplateDO = CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedTemplates", (Criteria) null);
			SelectQuery grpVTenantQuery = new SelectQueryImpl(Table.getTable("O365GroupTechnicianDelegatedVTenants"));
			grpVTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "O365GroupTechnicians", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
			grpVTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
			grpVTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "O365VirtualTenantDetails", new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
			grpVTenantQuery.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "O365AccountConfiguration", new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, Join.LEFT_JOIN));
			grpVTenantQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject grpVTenantTech = CommonUtil.getPersistence().get(grpVTenantQuery);
			
			// Join for users
			SelectQuery userSelectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			// AaaUserStatus is inner-joined so that every user row has the STATUS the action
			// toggle reads.
			userSelectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			userSelectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			userSelectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			userSelectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
			userSelectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
			
			// Join for Technician group
			SelectQuery groupSelectQuery = new SelectQueryImpl(new Table("O365GroupTechnicians"));

			// ReportTechnician adds STATUS, DESCRIPTION and the two domain id columns to both
			// sides.
			setTechnicianColumnsForUnionQuery(userSelectQuery, groupSelectQuery, "ReportTechnician");


			Criteria userCriteria = null;

			if (requestObject.has("SEARCH")) {
				JSONObject search = requestObject.getJSONObject("SEARCH");
				
				// Search key 1 is the name. Text containing @ is split, so "tech1@corp" matches
				// NAME containing tech1 and DOMAINNAME containing corp.
				if (search.has("1")) // No I18N
				{
					String username = search.optString("1", null);
					String domain = null;
					
					if (username != null && username.contains("@")) {
						domain = username.substring(username.indexOf("@") + 1, username.length());
						username = username.substring(0, username.indexOf("@"));
					}

					userCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, QueryConstants.CONTAINS, false);
					
					if (domain != null) {
						userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, QueryConstants.CONTAINS, false));
					}
					
				}
				
				// Search key 2 matches role names. Users holding a delegation with such a role are
				// kept through an IN subquery.
				if (search.has("2"))// No I18N
				{
					SelectQuery q1 = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
					q1.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
					Criteria c2 = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), search.optString("2", null), QueryConstants.CONTAINS, false);
					q1.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "USER_ID"));
					q1.setCriteria(c2);
					DerivedColumn dc = new DerivedColumn("USER_ID", q1);
					userCriteria = DBUtil.andCriteria(userCriteria, new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, QueryConstants.IN));
				}
			}
			
			// Product users must authenticate via O365; all other roles are included as they are
			Criteria productCriteria = (new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL));
			// Product users are kept only under the product's own authentication. This filter is
			// ANDed after the searches.
			productCriteria = productCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.NOT_EQUAL));
			userCriteria= DBUtil.andCriteria(userCriteria, productCriteria);
			userSelectQuery.setCriteria(userCriteria);
			
			// Group Criteria
			Criteria groupCriteria = null;
			
			if (requestObject.has("SEARCH")) {
				JSONObject search = requestObject.getJSONObject("SEARCH");
				
				// Groups match the whole name text against DISPLAY_NAME, without the @ split.
				if (search.has("1")) {// No I18N
					
					groupCriteria = new Criteria(Column.getColumn("O365GroupTechnicians", "DISPLAY_NAME"), search.optString("1", null), QueryConstants.CONTAINS, false); // No I18N
				}
				
				if (search.has("2"))// No I18N
				{
					SelectQuery q1 = new SelectQueryImpl(Table.getTable("O365GroupTechnicianDelegatedVTenants"));
					q1.addJoin(new Join("O365GroupTechnicianDelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
					Criteria c2 = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), search.optString("2", null), QueryConstants.CONTAINS, false);
					q1.addSelectColumn(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "GROUP_ID"));
					q1.setCriteria(c2);
					DerivedColumn dc = new DerivedColumn("GROUP_ID", q1);
					groupCriteria = DBUtil.andCriteria(groupCriteria, new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), dc, QueryConstants.IN));
				}
			}

			groupSelectQuery.setCriteria(groupCriteria);
			
			// Both halves are paged together through the union and its shared Range.
			UnionQuery unionQuery = new UnionQueryImpl(userSelectQuery, groupSelectQuery, false);
			
			Boolean sortType = true;
			
			// Only the SORT_ASC of the last SORT_COLUMNS entry counts, and sorting is always by
			// name.
			if (requestObject.has("SORT_COLUMNS")) {
				JSONArray sorts = requestObject.getJSONArray("SORT_COLUMNS");
				
				for (int i = 0; i < sorts.length(); i++) {
					JSONObject sort = sorts.getJSONObject(i);
					sortType = sort.optBoolean("SORT_ASC", true);
				}
			}

			// The first column is marked as sorted, so the client shows the direction used.
			JSONObject column = columnsForHDT.getJSONObject(0); //Tech name
			column.put("SORTED", true);
			column.put("IS_SORTED", true);
			column.put("SORT", true);
			column.put("SORT_ASC", sortType);
			
			SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), sortType);
			unionQuery.addSortColumn(sortCol);
			
			int startCount = 0;
			JSONObject navigation = requestObject.has("NAVIGATION") ? requestObject.getJSONObject("NAVIGATION") : new JSONObject();
			// RECORDS_PER_PAGE defaults to 25 and PAGE to 1; both arrive as strings.
			int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;

			int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
			
			// The total adds the two side counts, so the last-page maths covers users and groups
			// together.
			int totalCount = DBUtil.getQueryResultCount(userSelectQuery) + DBUtil.getQueryResultCount(groupSelectQuery);
			
			int maxPageNav = totalCount / recPerPage;
			
			// Page 0 is read as page 1.
			if (pageNav == 0) {
				pageNav = 1;
			}
			
			// A negative page means the last page
			if (pageNav < 0) {
				
				if (totalCount % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}

			// For example, page 2 at 25 per page starts at row 26.
			startCount = 1 + recPerPage * pageNav - recPerPage;
			
			// The row count is capped at the total, so 7 technicians at 25 per page fetch 7 rows.
			unionQuery.setRange(new Range(startCount, recPerPage < totalCount ? recPerPage : totalCount));
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(unionQuery, connection);
			
			technicians = new JSONArray();
			
			while (dataSet.next()) {
				JSONObject technicianDetails = new JSONObject();
				JSONArray data = new JSONArray();

				// The action cell goes in first, so data index 0 is the action object that later
				// steps address.
				setActionForTechnicianReportData(data, dataSet, rb);

				// USER_ID is VARCHAR from the union cast: a numeric user id as text, or a group
				// id.
				String userId = (String) dataSet.getValue("USER_ID");
				String type = (String) dataSet.getValue("TYPE");
				JSONArray extendedPropsArray = new JSONArray();

				// The user or group details are filled in before the delegation helpers run,
				// because they read USER_AUTH_TYPE from technicianDetails.
				setGroupOrUserSpecificDetailsForReportData(userId, type, extendedPropsArray, technicianDetails, dataSet, accDomainDO, data, rb);

				DataObject vTenantTech = null;
				DataObject templateDO = null;
				DataObject technicianDomainDO = null;
				String delegatedTemplates = null;
				String delegatedObjects = null;
				String delegatedVTenantTable = null;
				String columnIdName = null;
				int licenseLimitType = 0;

				// Picks the user or group side's DataObjects, tables, id column and license type
				// for the helpers below.
				if (type.equalsIgnoreCase("USER")) {
					vTenantTech = userVTenantTech;
					templateDO = userTemplateDO;
					technicianDomainDO = userTechnicianDomainDO;
					delegatedVTenantTable = "O365DelegatedVTenants";
					delegatedTemplates = "ADSTechnicianDelegatedTemplates";
					delegatedObjects = "ADSTechnicianDelegatedObjects";
					licenseLimitType = LICENSE_LIMIT_TYPE_USER;
					columnIdName = "USER_ID";
				} else {
					vTenantTech = grpVTenantTech;
					templateDO = grpTemplateDO;
					technicianDomainDO = grpTechnicianDomainDO;
					delegatedTemplates = "O365GroupTechnicianDelegatedTemplates";
					delegatedObjects = "O365GroupTechnicianDelegatedObjects";
					delegatedVTenantTable = "O365GroupTechnicianDelegatedVTenants";
					licenseLimitType = LICENSE_LIMIT_TYPE_GROUP;
					columnIdName = "GROUP_ID";
				}
				
				JSONArray vTenantRoles = new JSONArray();
				HashSet<String> roleNames = new HashSet();
				HashSet<Long> roleIds = new HashSet();
				// The roles, licenses, templates and domains helpers each add their own keys to
				// technicianDetails.
				setTechnicianDelegatedRolesForReportData(columnIdName, userId, type, vTenantRoles, roleNames, roleIds, technicianDetails, vTenantTech, delegatedVTenantTable);
				setTechnicianDelegatedLicensesForReportData(columnIdName, userId, type, licenseLimitType, technicianDetails);
				setTechnicianDelegatedTemplatesForReportData(columnIdName, userId, delegatedTemplates, templateDO, technicianDetails);
				setTechnicianDelegatedDomainsForReportData(columnIdName, userId, delegatedObjects, technicianDomainDO, vTenantTech, technicianDetails);

				// Role names come from a HashSet, so their order is unspecified. The short label
				// is the first name, plus "..." when there are more.
				JSONArray role = new JSONArray(roleNames);
				String roleName = role.optString(0);

				if (role.length() > 1) {
					roleName = roleName + "...";
				}
				technicianDetails.put("DELEGATED_ROLES_STRING", roleName);
				technicianDetails.put("DELEGATED_ROLES", role);
				technicianDetails.put("DELEGATED_ROLES_IDS", new JSONArray(roleIds));
				
				// The role cell opens the detailed view keyed by this technician's id.
				JSONObject roleJSON = getDataForRoleColumnInReportData(roleName, vTenantRoles, userId);

				JSONObject nameIcon = new JSONObject();
				nameIcon.put("SHOW_AS_STAGES", true);
				nameIcon.put("ICON", type.equalsIgnoreCase("USER") ? "icn-user-black" : "icn-group-black");
				// The name cell shows a user or group icon with the escaped USER_NAME.
				nameIcon.put("STATUS", StringEscapeUtils.escapeHtml4(technicianDetails.getString("USER_NAME")));
				data.put(nameIcon);
				data.put(roleJSON);
				data.put(technicianDetails.getString("DESCRIPTION"));
				data.put(technicianDetails.get("AUTHENTICATION"));

				// The extended properties cell is added only when AD group delegation is allowed,
				// matching the layout, which drops that column otherwise.
				if (FeatureUtil.isAdGroupDelegationAllowed()) {
					//Adding extended properties popup
					JSONObject extendedProp = new JSONObject();
					extendedProp.put("SHOW_AS_POPUP", true);

					ArrayList<String> header = new ArrayList();
					header.add(rb.getString("o365.reports.col_name.properties"));
					header.add(rb.getString("o365.reports.col_name.values"));
					extendedProp.put("TITLE", rb.getString("o365.admin.technicians.extended_properties"));
					extendedProp.put("SUB_TITLE", technicianDetails.getString("USER_NAME"));
					extendedProp.put("HEADERS", header);
					extendedProp.put("DATA", extendedPropsArray);
					data.put(!extendedPropsArray.isEmpty() ? extendedProp : "-");
				}

				// DISABLED blocks selection of the row whose USER_NAME is admin.
				JSONObject technicianReportData = new JSONObject()
						.put("DATA", data)
						.put("PK", dataSet.getValue("USER_ID"))
						.put("LOGIN_NAME", technicianDetails.getString("USER_NAME"))
						.put("TECHNICIAN_DETAILS", technicianDetails)
						.put("selected", false)
						.put("DISABLED", technicianDetails.getString("USER_NAME").equalsIgnoreCase("admin"));
				technicians.put(technicianReportData);
			}

			navigation.put("START", (totalCount == 0) ? 0 : startCount);
			// END counts the rows returned: a start of 26 with 7 rows gives 32.
			navigation.put("END", (totalCount == 0) ? 0 : (startCount - 1 + technicians.length()));
			navigation.put("TOTAL", totalCount);
			navigation.put("PAGE", pageNav);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			
			dataModel.put("NAVIGATION", navigation);
			dataModel.put("DATA", technicians);
			dataModel.put("COLUMNS", columnsForHDT);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return dataModel;
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return dataModel;
	}
	
	private static JSONObject getDataForRoleColumnInReportData(String roleName, JSONArray vTenantRoles, String userId) {
		// Builds the role cell. MESSAGE shows the role label, and BODY has one row per delegation
		// with role, virtual tenant (only when supported) and account, in the order of the TITLE
		// keys.
		JSONObject roleJSON = new JSONObject();
		roleJSON.put("SHOW_STAGES_WITH_DETAILS", true);
		roleJSON.put("MESSAGE", roleName);
		JSONArray roleTitles = new JSONArray();
		roleTitles.put("o365.delegation.hdt_config.role_name");

		// The virtual-tenant column is added to both TITLE and each BODY row only under
		// virtual-tenant support, so they stay aligned.
		if (VirtualTenantsHandler.isVirtualTenantSupported()) {
			roleTitles.put("o365.admin.virtual_tenants.field");
		}
		roleTitles.put("o365.delegation.hdt_config.office_365_accounts");
		roleJSON.put("TITLE", roleTitles);

		JSONArray roleData = new JSONArray();

		for (int i = 0; i < vTenantRoles.length(); i++) {
			JSONArray roleD = new JSONArray();
			roleD.put(vTenantRoles.getJSONObject(i).getJSONObject("ROLE_DETAIL").getString("CLIENT_VALUE"));

			if (VirtualTenantsHandler.isVirtualTenantSupported()) {
				roleD.put(vTenantRoles.getJSONObject(i).getJSONObject("vTENANT_DETAIL").getString("CLIENT_VALUE"));
			}
			roleD.put(vTenantRoles.getJSONObject(i).getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE"));
			roleData.put(roleD);
		}
		roleJSON.put("BODY", roleData);
		roleJSON.put("HANDLEACTION", "routeToDetailedView");
		roleJSON.put("ID", userId);

		return roleJSON;
	}

	private static void setActionForTechnicianReportData(JSONArray data, DataSet dataSet, ADSResourceBundle rb) throws Exception {
		// Makes the first action a status toggle: ACTIVE rows offer disable, any other status
		// offers enable.
		JSONObject action = getActions(rb);
		data.put(action);
		JSONObject actionObj = data.getJSONObject(0);
		JSONObject childAction = actionObj.getJSONArray("ACTIONS").getJSONObject(0);

		if (dataSet.getAsString("STATUS").equalsIgnoreCase("ACTIVE")) {
			childAction.put("TOOLTIP", rb.getString("o365.delegation.hdt_config.disable"));
			childAction.put("ACTION", "disableTechnician");
			childAction.put("CLASS", "o365-icon icn-ok");
		} else {
			childAction.put("ACTION", "enableTechnician");
			childAction.put("CLASS", "o365-icon icn-cancel");
			childAction.put("TOOLTIP", "o365.delegation.hdt_config.enable");
		}
	}

	private static JSONObject getActions(ADSResourceBundle rb) {
		// Three actions in fixed order: status toggle, change role, copy technician.
		// setActionForTechnicianReportData rewrites index 0 per row.
		JSONObject action = new JSONObject();
		action.put("ACTION", true);

		JSONArray actions = new JSONArray();
		JSONObject childAction = null;

		childAction = new JSONObject();
		childAction.put("TOOLTIP", rb.getString("o365.delegation.hdt_config.disable"));
		childAction.put("ACTION", "disableTechnician");
		childAction.put("CLASS", "o365-icon icn-ok");
		actions.put(childAction);

		childAction = new JSONObject();
		childAction.put("TOOLTIP", rb.getString("o365.admin.technicians.change_role"));
		childAction.put("ACTION", "changeRole");
		childAction.put("CLASS", "o365-icon icn-edit");
		actions.put(childAction);

		childAction = new JSONObject();
		childAction.put("TOOLTIP", rb.getString("o365.user_selection.title.copy_tech"));
		childAction.put("ACTION", "triggerCopyTechnician");
		childAction.put("CLASS", "o365-icon icn-copy");
		actions.put(childAction);
		
		action.put("ACTIONS", actions);

		return action;
	}

	public static void getUserDetailsForUpdatingGroupMappings(ArrayList<Long> userIdList) throws Exception {
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// Re-runs group assignment for each user after group changes, with the user name given
			// as NAME@DOMAINNAME.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
			// Users missing from AaaLogin are skipped, since only found rows are processed.
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIdList.toArray(), QueryConstants.IN, false);
			String[] AAALOGINCOLUMNS = { "USER_ID", "NAME", "DOMAINNAME" };
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaLogin", AAALOGINCOLUMNS));
			selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME", "AAA_ROLE_NAME"));
			selectQuery.setCriteria(criteria);
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				Long userId = dataSet.getAsLong("USER_ID");
				String userName = dataSet.getAsString("NAME");
				String domain = dataSet.getAsString("DOMAINNAME");
				userName = userName + "@" + domain;
				String userType = dataSet.getAsString("AAA_ROLE_NAME");
				try {
					// Users without associated or enabled groups are passed over. Any other error
					// escapes to the outer catch, which logs it and stops the remaining users.
					TechnicianGroupHandler.addUserToGroups(null, userId, userName, domain, userType, null, false);
				} catch (Exception e) {
					// Users without associated or enabled groups are skipped
					if (!e.getMessage().equalsIgnoreCase("o365.login.no_groups_associated")
							&& !e.getMessage().equalsIgnoreCase("o365.login.associated_groups_disabled")) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return;
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
	}

	public static void createFinalizedDelegatedDomainsForUser(HashMap<String, Boolean> allDomainsDelegatedInTenant, HashMap<String, HashSet<String>> delegatedDomainsList, JSONObject technicians) {

		// Writes DELEGATED_DOMAINS as {TENANT_NAME, DOMAINS} entries. Tenants whose flag is true
		// in allDomainsDelegatedInTenant get no entry.
		JSONArray delegatedDomains = new JSONArray();
		JSONObject domain;
		HashSet<String> value;
		JSONArray id;
		for(Map.Entry<String,HashSet<String>> set : delegatedDomainsList.entrySet())
		{
			if(allDomainsDelegatedInTenant.get(set.getKey())){
			}
			else {
				domain = new JSONObject();
				domain.put("TENANT_NAME", set.getKey());
				value = set.getValue();
				id = new JSONArray();
				for (String s : value) {
					id.put(s);
				}
				domain.put("DOMAINS", id);
				delegatedDomains.put(domain);
			}
		}
		technicians.put("DELEGATED_DOMAINS",delegatedDomains);
	}

	public static void createFinalizedDelegatedTemplatesForUser(HashMap<String, HashSet<Long>> delegatedTemplatesList, HashMap<String, Boolean> allTemplatesDelegatedInTenant, JSONObject technicians) {

		// Writes DELEGATED_TEMPLATES as {TENANT_NAME, TEMPLATES} entries. Tenants whose flag is
		// true in allTemplatesDelegatedInTenant get no entry.
		JSONArray delegatedTemplates = new JSONArray();
		JSONObject template;
		HashSet<Long> value;
		JSONArray id;
		for (Map.Entry<String, HashSet<Long>> set : delegatedTemplatesList.entrySet()) {
			if(allTemplatesDelegatedInTenant.get(set.getKey())){
			}
			else {
				template = new JSONObject();
				template.put("TENANT_NAME", set.getKey());
				value = set.getValue();
				id = new JSONArray();
				for (Long s : value) {
					id.put(s);
				}
				template.put("TEMPLATES", id);
				delegatedTemplates.put(template);
			}
		}
		technicians.put("DELEGATED_TEMPLATES", delegatedTemplates);
	}

	public static void createFinalizedDelegatedRolesForUser(Long grpUserId, JSONArray delegatedRows, HashBasedTable<String, String, HashSet<String>> groupUpdateUniqueDelegatedRows,HashMap<String,Long> roleNameVsId, JSONObject technicians) {
		// With a user id, each (tenant, role) cell of the table is appended as a delegation row,
		// with ROLE_ID from roleNameVsId and its virtual tenant ids, and stored as
		// DELEGATED_TENANTS, the key updateTechnician reads. Without one, delegatedRows is stored
		// unchanged as DELEGATION_ROWS.
		if (grpUserId != null) {
			JSONObject delegatedRow;
			String tenantName,roleName;
			HashSet<String> vtenantIds;
			for (com.google.common.collect.Table.Cell<String, String, HashSet<String>> cell : groupUpdateUniqueDelegatedRows.cellSet()) {
				delegatedRow = new JSONObject();
				tenantName = cell.getRowKey();
				roleName = cell.getColumnKey();
				vtenantIds = cell.getValue();
				delegatedRow.put("ACCOUNT_NAME", tenantName);
				delegatedRow.put("ROLE_NAME", roleName);
				delegatedRow.put("ROLE_ID", roleNameVsId.get(roleName));
				JSONArray vtArray = new JSONArray();
				for (String id : vtenantIds) {
					vtArray.put(id);
				}
				delegatedRow.put("vTENANT_ID", vtArray);
				delegatedRows.put(delegatedRow);
			}
			technicians.put("DELEGATED_TENANTS", delegatedRows);
		} else {
			technicians.put("DELEGATION_ROWS", delegatedRows);
		}
	}

	public static void deleteUser(Long userId, boolean isCentralisedRequest) throws Exception {
		// Full removal in order: notification templates move to the default admin, then the TFA
		// enrollment, the user's UI templates and schedules are deleted, then the AaaUser row.
		NotificationTemplateHandler.changeAssignedTemplatesOwner(userId, RoleHandler.getDefaultAdminUserId());
		Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
		ADSTwoFactorHandler.deleteUserEnrollment(crit);
		deleteUserCreatedTemplates(userId);
		deleteUserSchedulers(userId);
		CommonUtil.getPersistence(isCentralisedRequest).delete(crit);
		
		// The sync runs before the auth object is reinitialized. Centralised requests skip the
		// sync.
		if(!isCentralisedRequest) {
			DBSyncUtil.synchronizeNow("Delete Technician");
		}
		HDTAuthObject.reinitHDTAuthObject(userId);
	}

	public static void deleteUserCreatedTemplates(Long userId) throws Exception {
		// Deletes each template the user created through Template.deleteTemplate, one at a time.
		Criteria usersTemplateCriteria = new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), userId, QueryConstants.EQUAL);
		List<Long> templateIdList = DBUtil.getColumnValuesAsArray("ADSUITemplates", "TEMPLATE_ID", usersTemplateCriteria);
		for (Long templateId : templateIdList) {
			Template.deleteTemplate(templateId);
		}

	}

	public static void deleteUserSchedulers(Long userId) throws Exception {
		// Collects SCHEDULE_ID from report schedules and password-expiry schedules by USER_ID, and
		// from automations by CREATED_BY, then deletes those Schedule rows in one query.
		List<String> tables = new ArrayList<String>();
		tables.add("O365ScheduleReports");
		tables.add("O365PasswordExpScheduleDetails");
		tables.add("O365Automations");
		List<Long> scheduleIdList = new ArrayList<Long>();
		for (int i = 0; i < tables.size(); i++) {
			// Index 2 is O365Automations, the only table keyed by CREATED_BY here.
			Criteria usersScheduleCriteria = new Criteria(Column.getColumn(tables.get(i), i > 1 ? "CREATED_BY" : "USER_ID"), userId, QueryConstants.EQUAL);
			scheduleIdList.addAll(DBUtil.getColumnValuesAsArray(tables.get(i), "SCHEDULE_ID", usersScheduleCriteria));
		}
		DeleteQuery deleteQuery = new DeleteQueryImpl("Schedule");
		deleteQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleIdList.toArray(), QueryConstants.IN));
		CommonUtil.getPersistenceLite().delete(deleteQuery);
	}

	public static JSONObject getExtendedPropertiesForInheritedUser(Long userId) throws DataAccessException {
		return getExtendedPropertiesForInheritedUser(userId, null);
	}

	public static JSONObject getExtendedPropertiesForInheritedUser(Long userId, List<String> groupIdsForUser) throws DataAccessException {
		// Lists the user's technician groups as "Name (groupid)" pieces, such as "Ops (g1), Sales
		// (g2)", under the inherited-groups label. No group ids gives an empty object.
		JSONObject extProps = new JSONObject();
		// A null group list is looked up from GroupHandler. An empty list passed in is used as it
		// is.
		if (groupIdsForUser == null) {
			groupIdsForUser = GroupHandler.getGroupIdsForUser(userId);
		}

		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		if (groupIdsForUser != null && groupIdsForUser.size() > 0) {
			Criteria c = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupIdsForUser.toArray(), QueryConstants.IN, false);
			DataObject groupBasedHDTDO = CommonUtil.getPersistenceLite().get("O365GroupTechnicians", c);
			Iterator rows = groupBasedHDTDO.getRows("O365GroupTechnicians");

			StringBuffer sb = new StringBuffer();
			while (rows.hasNext()) {
				Row rowGrp = (Row) rows.next();
				String name = (String) rowGrp.get("DISPLAY_NAME");
				String gId = ((String) rowGrp.get("GROUP_ID")).toLowerCase();
				sb.append(name).append(" (").append(gId).append("), ");
			}
			// The trailing ", " after the last group is cut off.
			sb.delete(sb.length() - 2, sb.length());

			extProps.put(rb.getString("o365.login.user.inherited.groups"), sb);
		}
		return extProps;
	}

	public static Criteria getCriteriaForRemovingInheritedTechnician() {
		// Users without a property, or SSO-created users that are not inherited from a group
		Criteria criteria = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), null, QueryConstants.EQUAL);
		Criteria subCriteria = null;

		// Get the user ids for Inherited technicians.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaUserProperty"));
		subQuery.addSelectColumn(Column.getColumn("AaaUserProperty", "USER_ID"));
		subQuery.setCriteria(new Criteria(Column.getColumn("AaaUserProperty", "PROP_VALUE"), "INHERITED_FROM_GROUP", QueryConstants.EQUAL));

		DerivedColumn dc = new DerivedColumn("USER_ID", subQuery);
		// NOT_IN against the inherited user ids keeps SSO-created users unless they were inherited
		// from a group.
		subCriteria = new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), dc, QueryConstants.NOT_IN);

		criteria = criteria.or(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "CREATED_FOR_SSO_BY", QueryConstants.EQUAL).and(subCriteria));

		return criteria;
	}

	public static JSONObject getmetrackDetailsForTechniciansCount() {
		// Counts technicians for usage tracking: user logins outside two fixed product
		// authentication domains, those with the AD_USER role, group technicians, groups with an
		// AD domain, and users marked INHERITED_FROM_GROUP.
		JSONObject techniciansCountDetails = new JSONObject();
		RelationalAPI relationalAPI = null;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			// Initializing the variable
			int totalUserCount = 0;
			int adUserCount = 0;
			int totalGroupCount = 0;
			int adGroupCount = 0;
			int inheritedUserCount = 0;

			// Getting the user technicians count
			SelectQuery userQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			userQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN));
			userQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
			userQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
			Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "Office365 Manager Plus Authentication", QueryConstants.NOT_EQUAL);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "M365 Security Plus Authentication", QueryConstants.NOT_EQUAL));
			userQuery.setCriteria(userCriteria);
			userQuery.addSelectColumn(Column.getColumn("AaaRole", "*"));
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(userQuery, connection);
			Row row = null;
			while (dataSet.next()) {
				totalUserCount++;
				// NAME here is AaaRole.NAME, since only AaaRole columns are selected. A login with
				// no role row would give null.
				if (((String) dataSet.getValue("NAME")).equalsIgnoreCase("AD_USER")) {
					adUserCount++;
				}
			}

			// Getting the group technicians count
			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("O365GroupTechnicians"));
			groupQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject groupDO = CommonUtil.getPersistenceLite().get(groupQuery);
			Iterator<Row> rows = groupDO.getRows("O365GroupTechnicians");
			while (rows.hasNext()) {
				totalGroupCount++;
				row = rows.next();
				// A group counts as AD when it has an AD_DOMAIN_ID.
				if (row.get("AD_DOMAIN_ID") != null) {
					adGroupCount++;
				}
			}

			// Getting the inherited user technicians count
			Criteria criteria = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "USER_TYPE", QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_VALUE"), "INHERITED_FROM_GROUP", QueryConstants.EQUAL, false));
			// Inherited users are counted from USER_TYPE properties set to INHERITED_FROM_GROUP.
			inheritedUserCount = DBUtil.getCount("AaaUserProperty", criteria).intValue();

			// Setting all the count in json object
			techniciansCountDetails.put("TECHNICIANS", totalUserCount + totalGroupCount);
			techniciansCountDetails.put("USERS", totalUserCount);
			techniciansCountDetails.put("GROUPS", totalGroupCount);
			techniciansCountDetails.put("AD_USERS", adUserCount);
			techniciansCountDetails.put("AD_GROUPS", adGroupCount);
			techniciansCountDetails.put("INHERITED_USERS", inheritedUserCount);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurred in getmetrackDetailsForTechniciansCount: ", ex);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return techniciansCountDetails;
	}

	/**
	 * @param licenseDetails, Available Licenses
	 * @param licenses License Object Id's
	 * @return License, Available Units
	 */

	public static JSONObject getLicenseAvailableCount(JSONObject licenseDetails, ArrayList<String> licenses) throws DataAccessException {
		// Maps each OBJECT_ID to its AVAILABLE_UNITS. The ids come from the list and from the
		// LICENSE_NAME of each licenseDetails entry, and ids with no row are left out.
		JSONObject avaiableLicenseCount = new JSONObject();
		SelectQuery licenseCount = new SelectQueryImpl(Table.getTable("O365ServiceLicenseDetails"));
		licenseCount.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "AVAILABLE_UNITS"));
		licenseCount.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"));
		ArrayList<String> licenseName = new ArrayList<>();
		if (licenses != null) {
			licenseName.addAll(licenses);
		}
		if (licenseDetails != null) {
			for (String key : licenseDetails.keySet()) {
				JSONObject license = licenseDetails.getJSONObject(key);
				licenseName.add(license.getString("LICENSE_NAME"));
			}
		}
		Criteria crit = new Criteria(new Column("O365ServiceLicenseDetails", "OBJECT_ID"), licenseName.toArray(), QueryConstants.IN);
		licenseCount.setCriteria(crit);
		DataObject dObj = CommonUtil.getPersistenceLite().get(licenseCount);
		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("O365ServiceLicenseDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				avaiableLicenseCount.put((String) row.get("OBJECT_ID"), (Long) row.get("AVAILABLE_UNITS"));
			}
		}

		return avaiableLicenseCount;
	}

	private static HashMap<String, Long> getVTUsedLicenseCount(Long virtualTenantId, Long accid) {
		// Counts the users of one virtual tenant per license key. Users {A, B} and {A} give A 2
		// and B 1. Errors return what has been counted so far.
		HashMap<String, Long> usedLicenseCount = new HashMap<>();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			Column col = Column.getColumn("O365Users", "USER_PRINCIPAL_NAME");
			// The ALL_USERS report row supplies the latest REPORT_GENERATION_ID, so only user rows
			// from that generation onward are counted.
			Row row = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("ALL_USERS"), RoleHandler.getDefaultAdminUserId(), accid, false, null, false);
			HashSet<Long> virtualTenantIdList = new HashSet<Long>();
			virtualTenantIdList.add(virtualTenantId);
			// The virtual tenant's membership criteria is applied to USER_PRINCIPAL_NAME.
			Criteria criteria = VirtualTenantsHandler.getVTUserCriteria(virtualTenantIdList, col);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
			criteria = criteria.and(new Criteria(new Column("O365Users", "O365_ACCOUNT_ID"), accid, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria.and(new Criteria(new Column("O365Users", "GENERATION_ID"), (Long) row.get("REPORT_GENERATION_ID"), QueryConstants.GREATER_EQUAL)));
			Column licenseDetails = new Column("O365Users", "LICENSE_DETAILS");
			selectQuery.addSelectColumn(licenseDetails);
			selectQuery.addSelectColumn(col);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				String license = dataSet.getAsString("LICENSE_DETAILS");
				if (license != null) {
					JSONObject licenseName = new JSONObject(license);
					// Each key of a user's LICENSE_DETAILS JSON adds 1 to that license's count.
					for (String key : licenseName.keySet()) {
						if (usedLicenseCount.containsKey(key)) {
							usedLicenseCount.put(key, usedLicenseCount.get(key) + 1);
						} else {
							usedLicenseCount.put(key, 1L);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.info("Unexpected Error while getting the VT Licensed Users" + e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}

		return usedLicenseCount;
	}

	/**
	 * @param accountId
	 *            To update the used count for Licenses Delegated to Virtual Tenants
	 */
	public static void updateUsedCountForVT(Long accountId) {
		// For each virtual tenant of the account, sets USED_COUNT of its limit rows to the number
		// of its users holding that license, matched by the uppercased second ":" part of
		// LICENSE_OBJECT_ID.
		try {
			JSONArray VTenants = VirtualTenantsHandler.getAllVTenants(accountId);
			HashMap<String, Long> VTBasedConsumedLicenses = null;
			DataObject VTLicenseDo = getVTLicenseDO(accountId);
			for (int i = 0; i < VTenants.length(); i++) {
				JSONObject temp = VTenants.getJSONObject(i);
				VTBasedConsumedLicenses = getVTUsedLicenseCount(temp.getLong("VIRTUAL_TENANT_ID"), accountId);
				Iterator<Row> licenseRows = VTLicenseDo.getRows("O365TechnicianDelegatedLicenses", new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), Long.valueOf(temp.getLong("VIRTUAL_TENANT_ID")), QueryConstants.EQUAL));
				while (licenseRows.hasNext()) {
					Row row = licenseRows.next();
					String license = (String) row.get("LICENSE_OBJECT_ID");
					Long usedCount = VTBasedConsumedLicenses.getOrDefault(license.split(":")[1].toUpperCase(), 0L);
					row.set("USED_COUNT", usedCount);
					VTLicenseDo.updateRow(row);
				}
				// The DataObject is saved after each virtual tenant.
				CommonUtil.getPersistenceLite().update(VTLicenseDo);
			}
		} catch (Exception e) {
			logger.info("Exception is while updating the used count for VT based LicenseDelegation " + e);
		}
	}
    
     /**
     * Fetches usages of as well as available licenses based on vTenant
     */
    public static JSONObject getVTLicenseStats(Long accountID , String licenseName , Long vtTenantId) {
        // Walks every virtual tenant's limit rows in the account and returns three figures: the
        // total available for the license across virtual tenants, the given virtual tenant's
        // available count, and a consumed total.
        JSONObject result = new JSONObject();
        try {
            JSONArray VTenants = VirtualTenantsHandler.getAllVTenants(accountID);
            HashMap<String, Long> VTBasedConsumedLicenses = null;
            DataObject VTLicenseDo = getVTLicenseDO(accountID);
            HashMap<Long, HashMap<String, Long>> VTBasedAvailableLicenses = new HashMap<>();
            HashMap<String, Long> totalVTBasedAvailableLicenses = new HashMap<>();
            HashMap<String, Long> totalVTBasedConsumedLicenses = new HashMap<>();
            for (int i = 0; i < VTenants.length(); i++) {
                JSONObject temp = VTenants.getJSONObject(i);
                VTBasedConsumedLicenses = getVTUsedLicenseCount(temp.getLong("VIRTUAL_TENANT_ID"), accountID);
                Iterator<Row> licenseRows = VTLicenseDo.getRows("O365TechnicianDelegatedLicenses",
                    new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), temp.getLong("VIRTUAL_TENANT_ID"), QueryConstants.EQUAL));
                while (licenseRows.hasNext()) {
                    Row row = licenseRows.next();
                    Long vTTenantId = (Long) row.get("VTENANT_ID");
                    Long maxLimit = (Long) row.get("MAX_LIMIT");
                    String license = (String) row.get("LICENSE_OBJECT_ID");
                    Long usedCount = VTBasedConsumedLicenses.getOrDefault(license.split(":")[1].toUpperCase(), 0L);
                    // Per row, available is max(MAX_LIMIT - users, 0): a limit of 10 with 7 users
                    // gives 3, and -1 gives 0.
                    Long availableCount = Math.max(maxLimit - usedCount, 0L);
                    HashMap<String, Long> licensesCount = VTBasedAvailableLicenses.containsKey(vTTenantId) ? 
                        VTBasedAvailableLicenses.get(vTTenantId) :  new HashMap<>();
                    licensesCount.put(license, availableCount);
                    VTBasedAvailableLicenses.put(vTTenantId, licensesCount);
                    Long totalLicensesCount = totalVTBasedAvailableLicenses.containsKey(license) ? 
                        totalVTBasedAvailableLicenses.get(license) : 0L;
                    totalVTBasedAvailableLicenses.put(license, totalLicensesCount + availableCount);
                    Long totalVTBasedConsumedCount = totalVTBasedConsumedLicenses.containsKey(license) ?
                        totalVTBasedConsumedLicenses.get(license) : 0L;
                    // The consumed total sums the available counts of limited rows only. Rows with
                    // MAX_LIMIT -1 add nothing.
                    totalVTBasedConsumedLicenses.put(license, totalVTBasedConsumedCount + (maxLimit != -1 ? availableCount : 0L));
                }
            }
            result.put("TOTAL_VT_BASED_LICENSE_COUNT", totalVTBasedAvailableLicenses.containsKey(licenseName) ? 
                totalVTBasedAvailableLicenses.get(licenseName) : 0L);
            result.put("VT_BASED_LICENSE_COUNT" , VTBasedAvailableLicenses.containsKey(vtTenantId) ?
                VTBasedAvailableLicenses.get(vtTenantId).containsKey(licenseName) ? VTBasedAvailableLicenses.get(vtTenantId).get(licenseName) : 0L : 0L);
            result.put("VT_BASED_CONSUMED_COUNT" , totalVTBasedConsumedLicenses.containsKey(licenseName) ? 
                totalVTBasedConsumedLicenses.get(licenseName) : 0L);
        }
        catch(Exception e) {
            logger.info("Exception is while computing VT stats for VT based LicenseDelegation " + e);
        }
        return result;
    }
    
    private static DataObject getVTLicenseDO(Long accountId) throws DataAccessException{
        // Loads every virtual-tenant limit row of the account in one read.
        SelectQuery VTLicense =
                new SelectQueryImpl (Table.getTable("O365TechnicianDelegatedLicenses"));   
            Criteria crit =
                new Criteria (Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"),
                              accountId, QueryConstants.EQUAL);
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE") , LICENSE_LIMIT_TYPE_VTENANT, QueryConstants.EQUAL);
                VTLicense.setCriteria (crit);
                VTLicense.addSelectColumn (Column.getColumn("O365TechnicianDelegatedLicenses", "*"));
                
          return CommonUtil.getPersistenceLite().get(VTLicense);
    }
    
    /**
     * Retrieves a list of all license quota limit configurations from the database.
     *
     * @param userId the user making the request
     * @param details the request details containing navigation and search parameters
     * @param allDelegatedVts set of VT IDs the user has access to
     * @return JSONObject containing the list of license quota configurations and navigation metadata
     * @throws Exception if there is an error retrieving the data
     */
    public static JSONObject getAllLicenseQuotaNotificationConfig(Long userId, JSONObject details, HashSet<Long> allDelegatedVts) throws Exception {
      // Prepare connection and dataset
      Connection connection = null;
      DataSet dataSet = null;
      JSONObject allThresholdConfigData = new JSONObject();

      try {
        JSONArray thresholdConfigsArray = new JSONArray();
        // Fetch search values from the request details
        JSONObject searchObject = details.optJSONObject("SEARCH_VALUE", new JSONObject());
        //Pagination
        // Compute the total count of configurations based on search criteria
        int totalCount = ReportHandler.getQueryResultCount(computeLicenseQuotaSelectQuery(userId, searchObject, allDelegatedVts));
        // Handle navigation details (records per page, current page, etc.)
        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
        int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;
        int page = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
        int maxPageNav = totalCount / recPerPage;

        // Adjust page number based on input validation
        if (page == 0) {
          page = 1;
        }
        // With 30 configs at 25 per page, maxPageNav is 1. Page 2 is above it, but the remainder
        // of 5 keeps it at 2, and page 9 also becomes 2.
        if (page < 0 || page > maxPageNav) {
          page = (totalCount % recPerPage == 0) ? maxPageNav : maxPageNav + 1;
        }

        // Calculate starting index of records for the current page
        int startCount = 1 + ((recPerPage * page) - recPerPage);

        // Create a subquery for license configurations based on user and search criteria
        SelectQuery configurationSubSelectQuery = computeLicenseQuotaSelectQuery(userId, searchObject, allDelegatedVts);
        configurationSubSelectQuery.addSelectColumn(Column.getColumn("O365LicenseQuotaNotification", "CREATED_BY"));
        configurationSubSelectQuery.addSelectColumn(Column.getColumn("O365LicenseQuotaNotification", "THRESHOLD_COUNT"));
        configurationSubSelectQuery.addSelectColumn(Column.getColumn("O365LicenseQuotaNotification", "NOTIFICATION_EMAILS"));
        configurationSubSelectQuery.addSelectColumn(Column.getColumn("O365LicenseQuotaNotification", "IS_ENABLED"));
        configurationSubSelectQuery.addSelectColumn(Column.getColumn("O365LicenseQuotaNotification", "CONFIG_NAME"));
        configurationSubSelectQuery.addSortColumn(new SortColumn(Column.getColumn("O365LicenseQuotaNotification", "CONFIG_ID"), false));
        // Paging runs on distinct configs, so a config linked to several virtual tenants still
        // counts once.
        configurationSubSelectQuery.setRange(new Range(startCount, Math.min(recPerPage, totalCount)));

        // Create a derived table based on the configuration subquery
        DerivedTable derivedTable = new DerivedTable("derivedConfigTable", configurationSubSelectQuery);

        // Main query to fetch license quota data along with associated VT (Virtual Tenant) details
        SelectQuery allDataQuery = new SelectQueryImpl(Table.getTable("O365LicenseQuotaNotificationVsVirtualTenants"));
        // Join the main query with the derived table using CONFIG_ID
        Join join = new Join(Table.getTable("O365LicenseQuotaNotificationVsVirtualTenants"), derivedTable,
                             new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN);
        // The inner join with the paged derived table keeps only this page's configs and brings
        // back every virtual tenant link for each of them.
        allDataQuery.addJoin(join);
        // Select columns from both the derived table and the main table
        Column virtualTenantIdCol = Column.getColumn("O365LicenseQuotaNotificationVsVirtualTenants", "VIRTUAL_TENANT_ID");
        allDataQuery.addSelectColumn(Column.getColumn("derivedConfigTable", "*"));
        allDataQuery.addSelectColumn(virtualTenantIdCol);
        allDataQuery.addSortColumn(new SortColumn(Column.getColumn("derivedConfigTable", "CONFIG_ID"), false));
        // Execute the query and fetch the result set
        RelationalAPI relApi = RelationalAPI.getInstance();
        connection = relApi.getConnection();
        dataSet = relApi.executeQuery(allDataQuery, connection);

        // Map to store configuration data and associated VT IDs
        Map<Long, JSONObject> configMap = new LinkedHashMap<>();

        // Process each row in the result set
        while (dataSet.next()) {
          // Rows arrive sorted by CONFIG_ID descending, and the LinkedHashMap keeps that order.
          Long configId = dataSet.getAsLong("CONFIG_ID");
          Long tenantId = dataSet.getAsLong("VIRTUAL_TENANT_ID");

          // If configuration does not exist in the map, add it
          if (!configMap.containsKey(configId)) {
            JSONObject thresholdConfigData = new JSONObject();
            thresholdConfigData.put("CONFIG_ID", configId);
            thresholdConfigData.put("CONFIG_NAME", dataSet.getAsString("CONFIG_NAME"));
            thresholdConfigData.put("THRESHOLD_COUNT", dataSet.getAsLong("THRESHOLD_COUNT"));
            thresholdConfigData.put("NOTIFICATION_EMAILS", dataSet.getAsString("NOTIFICATION_EMAILS"));
            thresholdConfigData.put("IS_ENABLED", dataSet.getAsBoolean("IS_ENABLED"));
            thresholdConfigData.put("CREATED_BY", UserHandler.getUserCache(dataSet.getAsLong("CREATED_BY")));
            thresholdConfigData.put("VIRTUAL_TENANT_IDS", new JSONArray().put(tenantId)); // Initialize array with the first tenant ID

            // Add to map for later processing
            configMap.put(configId, thresholdConfigData);
          } else {
            // If configuration exists, add the tenant ID to the existing array
            JSONObject thresholdConfigData = configMap.get(configId);
            // Later rows for the same config append their tenant id to the list started by its
            // first row.
            JSONArray tenantIds = thresholdConfigData.optJSONArray("VIRTUAL_TENANT_IDS");
            tenantIds.put(tenantId); // Append new tenant ID to the list
          }
        }

        // Convert map back into JSON array
        configMap.values().forEach(thresholdConfigsArray::put);

        // Update navigation details
        navigation.put("START", totalCount == 0 ? 0 : startCount);
        navigation.put("END", totalCount == 0 ? 0 : (startCount - 1 + thresholdConfigsArray.length()));
        navigation.put("TOTAL", totalCount);
        navigation.put("PAGE", page);
        navigation.put("RECORDS_PER_PAGE", recPerPage);

        // Add the combined data and navigation information to the result
        allThresholdConfigData.put("DATA", thresholdConfigsArray);
        allThresholdConfigData.put("NAVIGATION", navigation);
      } catch (Exception e) {
        // Log any errors during the process
        logger.log(Level.INFO, "Exception while fetching all license quota limit configurations: ", e);
        throw e;
      } finally {
        // Ensure proper closure of database resources
        DBUtil.safeClose(connection, dataSet);
      }
      return allThresholdConfigData;
    }

    /**
     * Updates or creates a license quota limit configuration based on the provided data.
     *
     * @param thresholdConfigData JSON object containing configuration details.
     * @throws Exception if there is an error during the update or insertion process.
     */
    public static void updateLicenseLimitQuotaSettings(JSONObject thresholdConfigData) throws Exception {
      // Retrieve the configuration ID from the provided data
      long configId = thresholdConfigData.optLong("CONFIG_ID");
      // Get the configuration name from the provided data
      String configurationName = thresholdConfigData.optString("CONFIG_NAME");

      // Check if a configuration with the same name already exists
      if (isConfigurationNameExists(configurationName, configId)) {
        // If a configuration with the same name exists, throw an exception
        throw new Exception("o365.license.quota.configuration.name.exists");
      }

      DataObject dataObject;
      Row configRow;

      // If configId is not 0, meaning it is an update operation
      if (configId != 0L) {
        // Prepare a list of tables to fetch the data from
        ArrayList<String> tableList = new ArrayList<>();
        // Both tables are fetched, so the old tenant links can be deleted in the same DataObject
        // as the config update.
        tableList.add("O365LicenseQuotaNotification");
        tableList.add("O365LicenseQuotaNotificationVsVirtualTenants");

        // Create a criteria to match configurations by CONFIG_ID
        Criteria configIdCriteria = new Criteria(Column.getColumn("O365LicenseQuotaNotification", "CONFIG_ID"), configId,
                                 QueryConstants.EQUAL);
        // Fetch the existing configuration data
        dataObject = CommonUtil.getPersistenceLite().get(tableList, configIdCriteria);
        // Get the first row of the configuration data
        configRow = dataObject.getFirstRow("O365LicenseQuotaNotification");
        // Delete associated entries in the O365LicenseQuotaNotificationVsVirtualTenants table
        dataObject.deleteRows("O365LicenseQuotaNotificationVsVirtualTenants", configIdCriteria);
      } else {
        // If it's a new configuration, create a new DataObject and Row
        dataObject = CommonUtil.getPersistenceLite().constructDataObject();
        configRow = new Row("O365LicenseQuotaNotification");
        // Set the current user as the creator of the configuration
        configRow.set("CREATED_BY", AuthUtil.getUserCredential().getUserId());
      }

      // Update the configuration row with the provided data
      configRow.set("CONFIG_NAME", configurationName);
      // optLong gives 0 and optString gives an empty string when these keys are missing.
      configRow.set("THRESHOLD_COUNT", thresholdConfigData.optLong("THRESHOLD_COUNT"));
      configRow.set("NOTIFICATION_EMAILS", thresholdConfigData.optString("NOTIFICATION_EMAILS"));

      // Either update or add the configuration row
      if (configId != 0L) {
        dataObject.updateRow(configRow);  // Update existing row
      } else {
        dataObject.addRow(configRow);  // Add new row
      }

      // Get the virtual tenant IDs from the provided data
      JSONArray vTenantArray = thresholdConfigData.optJSONArray("VIRTUAL_TENANT_IDS");

      // Iterate over the virtual tenants and create a new row for each virtual tenant
      for (int i = 0; i < vTenantArray.length(); i++) {
        // configId is 0 for a new config, so the link rows take CONFIG_ID from configRow after
        // addRow. Each listed tenant id gets one link row, replacing the links deleted above.
        Row vTenantRow = new Row("O365LicenseQuotaNotificationVsVirtualTenants");
        // Set the configuration ID reference
        vTenantRow.set("CONFIG_ID", configId != 0L ? configId : configRow.get("CONFIG_ID"));
        // Set the virtual tenant ID
        vTenantRow.set("VIRTUAL_TENANT_ID", vTenantArray.getLong(i));
        // Add the row for the association between configuration and virtual tenant
        dataObject.addRow(vTenantRow);
      }

      // Update the data in the persistence layer
      CommonUtil.getPersistenceLite().update(dataObject);
    }


    /**
     * Enables or disables a license quota limit configuration based on the provided input.
     *
     * @param configId  The ID of the configuration to be enabled or disabled.
     * @param isEnable  A boolean value indicating whether to enable or disable the configuration.
     * @throws DataAccessException if there is an error during the update operation.
     */
    public static void manageLicenseQuotaNotificationConfig(long configId, boolean isEnable) throws DataAccessException {
      // Create a criteria to match the configuration by its ID
      Criteria configIdCriteria = new Criteria(Column.getColumn("O365LicenseQuotaNotification", "CONFIG_ID"), configId,
                               QueryConstants.EQUAL);

      // Create an UpdateQuery to modify the "IS_ENABLED" field
      UpdateQuery updateQuery = new UpdateQueryImpl("O365LicenseQuotaNotification");
      updateQuery.setCriteria(configIdCriteria);  // Apply the criteria to the query
      updateQuery.setUpdateColumn("IS_ENABLED", isEnable);  // Set the new value for "IS_ENABLED"

      // Execute the update operation in the persistence layer
      CommonUtil.getPersistenceLite().update(updateQuery);
    }


    /**
     * Deletes a license quota limit configuration based on the provided configuration ID.
     *
     * @param configId  The ID of the configuration to be deleted.
     * @throws DataAccessException if there is an error during the delete operation.
     */
    public static void deleteLicenseQuotaNotificationConfig(long configId) throws DataAccessException {
      // Create a criteria to match the configuration by its ID
      Criteria configIdCriteria = new Criteria(Column.getColumn("O365LicenseQuotaNotification", "CONFIG_ID"), configId,
                               QueryConstants.EQUAL);

      // Create a DeleteQuery to delete the configuration
      DeleteQuery deleteConfigQuery = new DeleteQueryImpl("O365LicenseQuotaNotification");
      deleteConfigQuery.setCriteria(configIdCriteria);  // Apply the criteria to the delete query

      // Execute the delete operation on the persistence layer
      CommonUtil.getPersistenceLite().delete(deleteConfigQuery);
    }


    /**
     * Checks if a user is allowed to modify a specific virtual tenant license quota configuration.
     *
     * <p>This method verifies if the given user has the right to modify a specific configuration based on the 
     * `CREATED_BY` field in the `O365LicenseQuotaNotification` table.
     *
     * @param userId The ID of the user attempting to modify the configuration.
     * @param configId The ID of the configuration to be modified. If `configId` is null or 0, the user 
     *                 is allowed to create a new configuration.
     * @return `true` if the user is allowed to modify the configuration, `false` otherwise.
     * @throws Exception if any database error occurs while checking the criteria.
     */
    public static boolean isAllowedToModifyVTLicenseQuotaConfiguration(Long userId, Long configId) throws Exception {
      if (configId == null || configId == 0L) {
        return true; // New configuration creation is always allowed
      } else {
        // Only the creator may modify an existing config, so a matching CREATED_BY row must exist.
        DataObject dataObject;
        // Create criteria for fetching a configuration created by the specified user
        Criteria userCriteria = new Criteria(Column.getColumn("O365LicenseQuotaNotification", "CREATED_BY"), userId, QueryConstants.EQUAL);
        // Combine with the configuration ID criteria
        Criteria configCriteria = userCriteria.and(new Criteria(Column.getColumn("O365LicenseQuotaNotification", "CONFIG_ID"), configId, QueryConstants.EQUAL));

        // Fetch the configuration data from the database
        dataObject = CommonUtil.getPersistenceLite().get("O365LicenseQuotaNotification", configCriteria);
        return !dataObject.isEmpty(); // Returns true if a matching configuration is found
      }
    }

    /**
     * Computes the SelectQuery for fetching license quota notifications based on given user and search filters.
     *
     * <p>This method constructs a SQL query to fetch configuration data for license quota notifications
     * for a specific user, considering search criteria such as configuration name and virtual tenant ID.
     *
     * @param userId The ID of the user requesting the data.
     * @param searchObject A JSON object containing search filters, such as configuration name and virtual tenant ID.
     * @param allDelegatedVts A set of virtual tenant IDs that the user is authorized to access.
     * @return A SelectQuery object to fetch the relevant license quota notification data.
     */
    private static SelectQuery computeLicenseQuotaSelectQuery(Long userId, JSONObject searchObject, HashSet<Long> allDelegatedVts) {
      // Initialize SelectQuery for the LicenseQuotaNotification table
      SelectQuery query = new SelectQueryImpl(Table.getTable("O365LicenseQuotaNotification"));


      // Define columns for the base table
      Column configId = Column.getColumn("O365LicenseQuotaNotification", "CONFIG_ID");
      Column configId1 = Column.getColumn("O365LicenseQuotaNotificationVsVirtualTenants", "CONFIG_ID");
      query.addSelectColumn(configId);
      query.setDistinct(true); // Ensure unique configuration IDs

      // Base criteria for active virtual tenants
      Criteria criteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"),
                               true, QueryConstants.EQUAL);

      // Default admins see every config on enabled virtual tenants. Others see only their own
      // configs on delegated tenants.
      if (!RoleHandler.isDefaultAdmin(userId)) {
        // Criteria for configurations created by the user and within allowed tenants
        Criteria createByCriteria = new Criteria(Column.getColumn("O365LicenseQuotaNotification", "CREATED_BY"),
                                     userId, QueryConstants.EQUAL)
                    .and(new Criteria(
                          Column.getColumn("O365LicenseQuotaNotificationVsVirtualTenants", "VIRTUAL_TENANT_ID"),
                          allDelegatedVts.toArray(), QueryConstants.IN));
        criteria = criteria.and(createByCriteria);
      }

      // Retrieve search criteria values from the search object
      String searchByConfigName = searchObject.optString("SEARCH_BY_CONFIG", "");
      // An empty name or a tenant id of 0 means that filter is not applied.
      long searchByVTenantId = searchObject.optLong("SEARCH_BY_TENANTS", 0);

      // Apply additional search filters based on input criteria
      if (!searchByConfigName.isEmpty()) {
        Criteria tenantCriteria = new Criteria(Column.getColumn("O365LicenseQuotaNotification", "CONFIG_NAME"),
                                     searchByConfigName, QueryConstants.CONTAINS);

        criteria = criteria.and(tenantCriteria);
      }
      if (searchByVTenantId != 0) {
        Criteria vTenantCriteria = new Criteria(
          Column.getColumn("O365LicenseQuotaNotificationVsVirtualTenants", "VIRTUAL_TENANT_ID"), searchByVTenantId,
          QueryConstants.EQUAL);
        criteria = criteria.and(vTenantCriteria);
      }

      // Add joins to extend the query with related tables
      query.addJoin(new Join(Table.getTable("O365LicenseQuotaNotification"),
                   Table.getTable("O365LicenseQuotaNotificationVsVirtualTenants"),
                   new Criteria(configId, configId1,
                            QueryConstants.EQUAL),
                   Join.INNER_JOIN));

      // The inner join to O365VirtualTenantDetails lets the IS_ENABLED criteria drop links to
      // disabled tenants.
      query.addJoin(new Join("O365LicenseQuotaNotificationVsVirtualTenants", "O365VirtualTenantDetails",
                   new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"},
                   Join.INNER_JOIN));

      // Set the criteria for the query
      query.setCriteria(criteria);

      return query; // Return the constructed SelectQuery
    }



    /**
     * Checks if a configuration name already exists in the database.
     *
     * <p>This method verifies whether there is already a configuration with the provided name. 
     * If `configId` is not provided or is 0, any existing configuration with that name counts as a duplicate.
     *
     * @param configName The name of the configuration to check for duplicates.
     * @param configId The ID of the configuration being updated. If 0 or null, the method assumes a new creation.
     * @return `true` if the configuration name exists and the `configId` does not match the found configuration, `false` otherwise.
     * @throws DataAccessException if any database error occurs while checking for configuration existence.
     */
    private static boolean isConfigurationNameExists(String configName, Long configId) throws DataAccessException{
      // Create criteria to search for the configuration by name
      Criteria criteria = new Criteria(Column.getColumn("O365LicenseQuotaNotification", "CONFIG_NAME"), configName,
                               QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistenceLite().get("O365LicenseQuotaNotification", criteria);

      // If no records are found, the configuration name does not exist
      if (!dataObject.isEmpty()) {
        // If records are found, check if the existing configuration matches the provided configId
        Row row = dataObject.getFirstRow("O365LicenseQuotaNotification");
        // Only the first row with this name is compared with configId.
        Long existingConfigId = (Long) row.get("CONFIG_ID");

        // If configId is 0 or null, it assumes the configuration is being created, so return true
        return (configId == null || configId == 0L) || !existingConfigId.equals(configId);
      }

      // Return false if no configuration with the given name is found
      return false;
    }
}
