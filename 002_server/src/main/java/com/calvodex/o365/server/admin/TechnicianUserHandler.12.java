package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUserHandler {
    
    private static Logger logger = Logger.getLogger("O365Logger");
    
     /**
     * Fetches usages of as well as available licenses based on vTenant
     */
    public static JSONObject getVTLicenseStats(Long accountID , String licenseName , Long vtTenantId) {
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
                // The consumed counts are fetched once per virtual tenant and reused for every
                // license row of that tenant.
                VTBasedConsumedLicenses = getVTUsedLicenseCount(temp.getLong("VIRTUAL_TENANT_ID"), accountID);
                // The license rows are filtered in memory from the single DataObject loaded above,
                // so only one query runs against the delegated-license table per call.
                Iterator<Row> licenseRows = VTLicenseDo.getRows("O365TechnicianDelegatedLicenses",
                    new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), temp.getLong("VIRTUAL_TENANT_ID"), QueryConstants.EQUAL));
                while (licenseRows.hasNext()) {
                    Row row = licenseRows.next();
                    Long vTTenantId = (Long) row.get("VTENANT_ID");
                    Long maxLimit = (Long) row.get("MAX_LIMIT");
                    String license = (String) row.get("LICENSE_OBJECT_ID");
                    // LICENSE_OBJECT_ID is expected to hold at least one ':'; the upper-cased part
                    // after the first ':' is the key into the consumed-count map, while the full
                    // value is the key for every map built here. A value with no ':' throws, and
                    // the catch below then returns whatever was put into the result so far.
                    Long usedCount = VTBasedConsumedLicenses.getOrDefault(license.split(":")[1].toUpperCase(), 0L);
                    // Available count is clamped at zero, so a tenant that used more than its
                    // limit adds nothing rather than a negative amount. For example, a limit of 10
                    // with 12 used gives 0, and a limit of 10 with 4 used gives 6.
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
                    // Rows whose MAX_LIMIT is -1 add nothing to this total. For those rows,
                    // maxLimit minus usedCount is always negative, so the available count is
                    // already clamped to 0. Note that this total sums available counts, not used
                    // counts.
                    totalVTBasedConsumedLicenses.put(license, totalVTBasedConsumedCount + (maxLimit != -1 ? availableCount : 0L));
                }
            }
            result.put("TOTAL_VT_BASED_LICENSE_COUNT", totalVTBasedAvailableLicenses.containsKey(licenseName) ? 
                totalVTBasedAvailableLicenses.get(licenseName) : 0L);
            // If the requested tenant has no entry, or has no entry for this license, the result
            // is 0 rather than null.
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
    
    /**
     * Loads only TYPE 3 delegated-license rows for the account. getVTLicenseStats treats these as
     * the per-virtual-tenant limits.
     */
    private static DataObject getVTLicenseDO(Long accountId) throws DataAccessException{
        SelectQuery VTLicense =
                new SelectQueryImpl (Table.getTable("O365TechnicianDelegatedLicenses"));   
            Criteria crit =
                new Criteria (Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"),
                              accountId, QueryConstants.EQUAL);
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE") , 3, QueryConstants.EQUAL);
                VTLicense.setCriteria (crit);
                VTLicense.addSelectColumn (Column.getColumn("O365TechnicianDelegatedLicenses", "*"));
                
          DataObject dO = CommonUtil.getPersistenceLite().get(VTLicense);
          return dO;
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
        // A present but non-numeric RECORDS_PER_PAGE or PAGE makes parseInt throw. A
        // RECORDS_PER_PAGE of 0 leads to division by zero on the next line.
        int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;
        int page = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
        // This is integer division. For example, 53 records at 25 per page give 2, and the last
        // partial page is added back below.
        int maxPageNav = (int) (totalCount / recPerPage);

        // Adjust page number based on input validation
        if (page == 0) {
          page = 1;
        }
        if (page < 0 || page > maxPageNav) {
          // Out-of-range pages move to the last page. With 53 records at 25 per page, the last
          // page is 3; with 50 records, it is 2. When there are no records, maxPageNav is 0, so
          // page 1 becomes page 0 here.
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
        // Paging is applied to the distinct config IDs inside the subquery, before the join to
        // tenants. Because of that, a config linked to many tenants still counts as one record on
        // the page. The sort on CONFIG_ID, newest first, has to match the outer sort so the page
        // stays stable.
        configurationSubSelectQuery.setRange(new Range(startCount, Math.min(recPerPage, totalCount)));

        // Create a derived table based on the configuration subquery
        DerivedTable derivedTable = new DerivedTable("derivedConfigTable", configurationSubSelectQuery);

        // Main query to fetch license quota data along with associated VT (Virtual Tenant) details
        SelectQuery allDataQuery = new SelectQueryImpl(Table.getTable("O365LicenseQuotaNotificationVsVirtualTenants"));
        // Join the main query with the derived table using CONFIG_ID
        Join join = new Join(Table.getTable("O365LicenseQuotaNotificationVsVirtualTenants"), derivedTable,
                             new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN);
        // This is an inner join back to the link table, so every virtual tenant of each paged
        // config is returned, including disabled ones and ones outside the user's delegated set.
        allDataQuery.addJoin(join);
        // Select columns from both the derived table and the main table
        Column virtualTenantIdCol = Column.getColumn("O365LicenseQuotaNotificationVsVirtualTenants", "VIRTUAL_TENANT_ID");
        allDataQuery.addSelectColumn(Column.getColumn("derivedConfigTable", "*"));
        allDataQuery.addSelectColumn(virtualTenantIdCol);
        // Sorting again by CONFIG_ID keeps all rows of a config together in descending order, and
        // the LinkedHashMap below keeps that order.
        allDataQuery.addSortColumn(new SortColumn(Column.getColumn("derivedConfigTable", "CONFIG_ID"), false));
        // Execute the query and fetch the result set
        RelationalAPI relApi = RelationalAPI.getInstance();
        connection = relApi.getConnection();
        dataSet = relApi.executeQuery(allDataQuery, connection);

        // Map to store configuration data and associated VT IDs
        Map<Long, JSONObject> configMap = new LinkedHashMap<>();

        // Process each row in the result set
        while (dataSet.next()) {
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
            JSONArray tenantIds = thresholdConfigData.optJSONArray("VIRTUAL_TENANT_IDS");
            tenantIds.put(tenantId); // Append new tenant ID to the list
          }
        }

        // Convert map back into JSON array
        configMap.values().forEach(thresholdConfigsArray::put);

        // Update navigation details
        navigation.put("START", totalCount == 0 ? 0 : startCount);
        // END counts merged configs, not raw joined rows, so it matches the records actually shown
        // on the page.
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
        // The exception is rethrown after logging, and the finally block still closes the
        // connection and dataset.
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
      // A null or 0 ID means the config is being created, so there is no owner to check.
      if (configId == null || configId == 0L) {
        return true; // New configuration creation is always allowed
      } else {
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
      // DISTINCT is needed because joining to tenants repeats each config once per tenant. Without
      // it, both the count and the paging would be inflated.
      query.setDistinct(true); // Ensure unique configuration IDs

      // Base criteria for active virtual tenants
      Criteria criteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"),
                               true, QueryConstants.EQUAL);

      // Non-admins see only configs they created that touch at least one delegated tenant. The
      // default admin sees all configs.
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
      // A tenant search value of 0, or a missing one, means no tenant filter. The config still
      // returns all of its tenants in the listing, not only the one searched for.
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
        Long existingConfigId = (Long) row.get("CONFIG_ID");

        // If configId is 0 or null, it assumes the configuration is being created, so return true
        return (configId == null || configId == 0L) || !existingConfigId.equals(configId);
      }

      // Return false if no configuration with the given name is found
      return false;
    }
    
}
