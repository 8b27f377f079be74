package com.calvodex.o365.server.admin;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.dbsync.DBSyncUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.templates.TemplateActionHandler;
import com.calvodex.o365.server.util.FeatureUtil;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUserHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    public static final String[] AAAUSERSTATUS_COLUMNS = {"STATUS"};


    public static JSONArray getAccountsDelegationdetails(Long userId, JSONArray accounts, String menuName) {

        JSONArray delegatedAccounts = new JSONArray();
        try {
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            HashMap<String, HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();

            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                Long accountId = account.getLong("O365_ACCOUNT_ID");
                // A default admin gets every account. Otherwise the account must be in the set for
                // this menu, or that set must hold -1, which grants every account for the menu.
                if (authObject.isDefaultAdmin ||
                        (menuName != null && menuVsAccounts.get(menuName).contains(accountId)) ||
                        menuVsAccounts.get(menuName).contains(-1L)) {
                    account.put("LICENSE_DETAILS", Office365Handler.getLicenseServiceDetails(userId, account.getLong("O365_ACCOUNT_ID"), null, HDTAuthHandler.getDefaultADSResourceBundle(userId)));
                    account.put("TEMPLATES", TemplateActionHandler.getAllTemplates(account.getLong("O365_ACCOUNT_ID"), userId).getJSONArray("TEMPLATES_ARRAY"));

                    Criteria accCriteria = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, 0);
                    Criteria licenseLimitTypeDomainCriteria = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), 2, 0);
                    Criteria licenseLimitTypeVTenantCriteria = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), 3, 0);
                    // One read fetches both limit types for this account. The rows are then
                    // filtered in memory by type, so the table is not queried twice.
                    DataObject dObj = CommonUtil.getPersistenceLite().get("O365TechnicianDelegatedLicenses", accCriteria.and(licenseLimitTypeDomainCriteria.or(licenseLimitTypeVTenantCriteria)));
                    // Per-domain license limits are added only when a row of type 2 exists for
                    // this account. Otherwise DOMAINS is left as received.
                    if (dObj.getRow("O365TechnicianDelegatedLicenses", licenseLimitTypeDomainCriteria) != null) {
                        JSONArray domains = account.getJSONArray("DOMAINS");

                        for (int index = 0; index < domains.length(); index++) {
                            JSONObject domainDetails = domains.getJSONObject(index);
                            // An empty result leaves the domain without DELEGATED_LICENSE_SERVICE,
                            // so callers must treat that key as optional.
                            JSONObject allowedLicenseServices = getAllowedLicenseDetails(null, domainDetails.getString("DOMAIN_NAME"), null, accountId);
                            if (allowedLicenseServices.length() > 0) {
                                domainDetails.put("DELEGATED_LICENSE_SERVICE", allowedLicenseServices);
                                domains.put(index, domainDetails);
                            }
                        }

                        account.put("DOMAINS", domains);
                    }
                    // Per-vTenant limits follow the same pattern as domains, keyed by the
                    // vTenant's SERVER_VALUE instead of a name.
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
            // Any failure stops the loop. The caller still gets the accounts collected before the
            // failure, not an error.
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return delegatedAccounts;
    }


    /**
     * Checks every named tenant in DELEGATED_TENANTS against the caller's delegated accounts.
     * Entries without ACCOUNT_NAME are skipped. It either returns true or throws, never returns
     * false.
     */
    public static boolean isAuthorizedForUser(Long userId, JSONObject technicianDetails) throws Exception {
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        JSONArray delegatedTenants = technicianDetails.getJSONArray("DELEGATED_TENANTS");
        for (int i = 0; i < delegatedTenants.length(); i++) {
            JSONObject account = delegatedTenants.getJSONObject(i);
            if (account.has("ACCOUNT_NAME")) {
                String accName = account.optString("ACCOUNT_NAME", null);
                Long accId = Office365Handler.getAccountId(accName);
                if (!authObject.isDefaultAdmin) {
                    if (!authObject.delegatedAccounts.contains(accId)) {
                        // This throws on the first tenant the caller may not manage, so any later
                        // entries are not checked.
                        throw new Exception("00000008");
                    }
                }
            }
        }
        return true;
    }


    public static void enableorDisableCTMFeature(String licensedProductName, String licenseCode) {
        boolean isLicenseChanged = false;
        // Integrated products leave feature flags untouched.
        if (ProductHandler.isIntegratedProduct) {
            return;
        }
        // Log360 gets only the limited feature and license code "F" gets neither. Every other
        // license gets the full feature, and the limited flag is left as it is.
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
        // Sync runs only when a flag actually flipped, so reapplying the same license does no
        // sync.
        if (isLicenseChanged) {
            DBSyncUtil.synchronizeNow("License applied");
        }
    }


    public static void publishTechnicianSyncModules() {
        String isTechSyncComplete = CommonUtil.getProductParamValue("IS_TECH_SYNC_COMPLETE");
        // This runs once after upgrade. It runs when the param is missing or "false", and is
        // skipped for integrated products.
        if (!(ProductHandler.isIntegratedProduct) && (isTechSyncComplete == null || isTechSyncComplete.equals("false"))) {
            try {
                // The work runs on its own thread so the caller is not blocked. The catch below
                // covers only starting the thread; failures inside it are not logged here.
                Thread thread = new Thread(() -> {
                    logger.info("Publishing Technician Sync Modules after upgrade : starts");
                    // The completion flag is set before publishing. If publishing then fails, this
                    // method will not try again on the next call.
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

    /**
     * Re-publishes the login rows of the given users so subscribers pick up their changed
     * delegation. An empty list still runs the query and then the sync.
     */
    public static void publishTechnicianDataOnTenantDeletion(List<Long> userIdList) {
        try {
            if (!ProductHandler.isIntegratedProduct) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
                query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIdList.toArray(), 8);
                query.setCriteria(criteria);

                DataObject userDataObject = CommonUtil.getPersistence().get(query);
                Iterator iterator = userDataObject.getRows("AaaLogin");
                while (iterator.hasNext()) {
                    // The publisher is fetched for each row. The event is read right after addRow,
                    // so each logged event matches one login row.
                    Publisher publisher = DBSyncModulesContainer.getPublisher();
                    publisher.addRow((Row) iterator.next());
                    JSONObject toBePublishedEvent = publisher!=null ? publisher.getEventToPublish() : null;
                    DBSyncLogHandler.addEvent(toBePublishedEvent);
                }
                // One sync covers all rows queued above.
                DBSyncUtil.synchronizeNow("Modify Technician");
            }
        } catch (Exception e) {
            // Failures are logged without the exception and are not rethrown to the caller.
            logger.log(Level.SEVERE, "CTM : Exception occured while syncing modified technicians after Tenant deletion");
        }
    }


    /**
     * Adds one template row per template id for each tenant to the caller's DataObject. Nothing is
     * written to the database here, and a null array adds nothing. TENANT_NAME may be absent,
     * which stores a null DOMAIN_NAME.
     */
    public static void delegateMgmtTemplates(JSONArray delegatedTemplates, DataObject dataObject, Long userId) throws Exception {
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

    /**
     * Keys of delegatedLicenseDetails are account ids as strings. A key that is not a number
     * throws NumberFormatException before any later account is handled.
     */
    public static void delegateLicenses(JSONObject delegatedLicenseDetails, Long userId, boolean overwriteExisting) throws Exception {
        if (delegatedLicenseDetails != null) {
            Iterator itr = delegatedLicenseDetails.keys();
            while (itr.hasNext()) {
                Long accId = Long.valueOf((String) itr.next());
                JSONObject accountLicense = delegatedLicenseDetails.getJSONObject(accId.toString());

                String licenseNamesString = accountLicense.optString("LICENSE_NAMES", null);
                List<String> licenseNames = new ArrayList<>();
                // Names are split on commas with no trimming, so "A, B" yields "A" and " B". A
                // null or empty value gives an empty list.
                if (StringUtils.isNotEmpty(licenseNamesString)) {
                    licenseNames.addAll(Arrays.asList(licenseNamesString.split(",")));
                }
                JSONObject jsonObject = accountLicense.getJSONObject("LICENSE_DETAILS");
                // The last argument is true when overwriteExisting is set. Otherwise it is true
                // only when cross-tenant delegation is off.
                updateLicenseLimitSettings(userId, null, null, null, accId, jsonObject, licenseNames, overwriteExisting ? true : LicenseManager.getInstance().isCrossTenantDelegation() ? false : true);
            }
        }
    }

    /**
     * Each domain becomes its own row with OBJECT_TYPE "DOMAINS", added to the caller's DataObject
     * and not saved here.
     */
    public static void delegateO365Domains(JSONArray delegatedDomains, DataObject dataObject, Long userId) throws Exception {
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

    /**
     * This is the group counterpart of delegateO365Domains. Rows are keyed by GROUP_ID instead of
     * USER_ID.
     */
    public static void delegateGroupO365Domains(JSONArray delegatedDomains, DataObject dataObject, String groupId) throws Exception {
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

    /**
     * This is the group counterpart of delegateMgmtTemplates, keyed by GROUP_ID.
     */
    public static void delegateGroupMgmtTemplates(JSONArray delegatedTemplates, DataObject dataObject, String groupId) throws Exception {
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

    /**
     * This matches delegateLicenses but passes the group id, leaving the user id null.
     */
    public static void delegateGroupLicenses(JSONObject delegatedLicenseDetails, String groupId, boolean overwriteExisting) throws Exception {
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

        Long id = TableSetterHandler.getTableIDFromName("HDT_CONFIG");
        Criteria criteria = null;
        // Without AD group delegation, the EXTENDED_PROPERTIES column is filtered out of the
        // column list.
        if(!FeatureUtil.isAdGroupDelegationAllowed()) {
            criteria = new Criteria(Column.getColumn("O365TableSetterColumns", "COLUMN_NAME"),"EXTENDED_PROPERTIES", 1);
        }
        JSONArray columnsForHDT = TableSetterHandler.getUserColumnDetailsForTableId(id, loginUserId, false,false, criteria,rb);

        // Positions here assume the column order returned above. The removal happens first, so
        // later indices refer to the shortened array. For example, [a,b,c,d,e,f] becomes
        // [a,b,c,d,f] and then, after the swap below, [a,b,d,c,f].
        columnsForHDT.remove(4);
        // Every column from index 2 on gets COLUMN_TYPE "-1". The first two keep their type.
        for (int i = 2; i < columnsForHDT.length(); i++) {
            JSONObject column = columnsForHDT.getJSONObject(i);
            column.put("COLUMN_TYPE", "-1");
        }

        // Copies are made through toString so the two put calls below do not overwrite a shared
        // object while swapping positions 2 and 3.
        JSONObject authColumn = new JSONObject(columnsForHDT.getJSONObject(2).toString());
        JSONObject desColumn = new JSONObject(columnsForHDT.getJSONObject(3).toString());
        columnsForHDT.put(2, desColumn);
        columnsForHDT.put(3, authColumn);

        return columnsForHDT;

    }

    /**
     * Both queries feed a UNION, so they must select the same number of columns, in the same order
     * and with compatible types. Every column added to one branch needs a matching one at the same
     * position in the other. The shared aliases, in order, are USER_ID, LOGIN_ID, NAME,
     * DOMAINNAME, AAA_ROLE_NAME and TYPE.
     */
    public static void setTechnicianColumnsForUnionQuery(SelectQuery userSelectQuery, SelectQuery groupSelectQuery,String dataType){

        //User query column for union
        Column userIdCol = Column.createFunction("CAST",new Object[]{Column.getColumn("AaaLogin","USER_ID"),new Function.ReservedParameter("VARCHAR")});
        // Ids are cast to VARCHAR because the group branch supplies GROUP_ID in these positions.
        userIdCol.setColumnAlias("USER_ID");
        userIdCol.setType(Types.VARCHAR);
        userSelectQuery.addSelectColumn(userIdCol);
        Column loginIdCol = Column.createFunction("CAST",new Object[]{Column.getColumn("AaaLogin","LOGIN_ID"),new Function.ReservedParameter("VARCHAR")});
        loginIdCol.setType(Types.VARCHAR);
        loginIdCol.setColumnAlias("LOGIN_ID");
        userSelectQuery.addSelectColumn(loginIdCol);
        userSelectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        Column domainNameCol = Column.getColumn("AaaLogin", "DOMAINNAME");
        // Marked NCHAR to line up with the group branch's constant "Group_Domain" column.
        domainNameCol.setDataType("NCHAR");
        userSelectQuery.addSelectColumn(domainNameCol);
        userSelectQuery.addSelectColumn(new Column("AaaRole", "NAME", "AAA_ROLE_NAME"));
        // The constant TYPE column tells user rows ("USER") apart from group rows ("GROUP") after
        // the union.
        Column userTypeCol = Column.createFunction("DUMMY_COL",new Object[]{"USER"});
        userTypeCol.setDataType("NCHAR");
        userTypeCol.setColumnAlias("TYPE");
        userSelectQuery.addSelectColumn(userTypeCol);

        //Group query column for union
        Column groupIdCol = Column.getColumn("O365GroupTechnicians","GROUP_ID","USER_ID");
        groupIdCol.setType(Types.VARCHAR);
        groupSelectQuery.addSelectColumn(groupIdCol);
        // GROUP_ID is selected a second time to fill the LOGIN_ID slot, since groups have no login
        // id.
        Column groupIdDummyCol = Column.getColumn("O365GroupTechnicians","GROUP_ID","LOGIN_ID");
        groupIdDummyCol.setType(Types.VARCHAR);
        groupSelectQuery.addSelectColumn(groupIdDummyCol);
        groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "DISPLAY_NAME","NAME"));
        Column groupDomainDummyCol = Column.createFunction("DUMMY_COL",new Object[]{"Group_Domain"});
        groupDomainDummyCol.setDataType("NCHAR");
        groupDomainDummyCol.setColumnAlias("DOMAINNAME");
        groupSelectQuery.addSelectColumn(groupDomainDummyCol);
        // For groups, AUTH_TYPE takes the role-name slot.
        groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "AUTH_TYPE","AAA_ROLE_NAME"));
        Column groupTypeCol = Column.createFunction("DUMMY_COL",new Object[]{"GROUP"});
        groupTypeCol.setDataType("NCHAR");
        groupTypeCol.setColumnAlias("TYPE");
        groupSelectQuery.addSelectColumn(groupTypeCol);

        // The extra columns depend on dataType. Any value other than the two cases adds nothing,
        // leaving both branches at six columns.
        switch(dataType){
            case "DetailedTechnician" :
                userSelectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
                userSelectQuery.addSelectColumn(new Column("AaaRole", "ROLE_ID", "AAAROLE_ROLE_ID"));
                //Below columns are added for group technicians data
                groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "O365_ACCOUNT_ID","ACCOUNT_ID"));
                // AD_DOMAIN_ID takes the AAAROLE_ROLE_ID slot for groups, so that column holds a
                // different kind of id in group rows.
                groupSelectQuery.addSelectColumn(Column.getColumn("O365GroupTechnicians", "AD_DOMAIN_ID","AAAROLE_ROLE_ID"));
                break;
            case "ReportTechnician":
                userSelectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaUserStatus", TechnicianUserHandler.AAAUSERSTATUS_COLUMNS));
                userSelectQuery.addSelectColumn(Column.getColumn("AaaUser", "DESCRIPTION"));
                // Users get constant 0 BIGINT ids here so their columns line up with the group
                // branch's O365_ACCOUNT_ID and AD_DOMAIN_ID.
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

}
