package com.calvodex.o365.server.admin;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.util.FeatureUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUserHandler {
    private static Logger logger = Logger.getLogger("O365Logger");

    public static ExportInterface.DataProvider getDetailedTechnicianRows(JSONObject config) {
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                JSONObject details = null;
                JSONArray technicians = null;
                config.put("PAGE_NAVIGATION", 1);
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                // Pages through the detailed view, starting at page 1, until a page comes back
                // without DETAILED_VIEW.
                do {
                    details = TechnicianUserHandler.getDetailedTechnician(config, exportConfig.getUserId());
                    if (details.has("DETAILED_VIEW")) {
                        technicians = details.getJSONArray("DETAILED_VIEW");
                        for (int i = 0; i < technicians.length(); i++) {
                            JSONObject technician = technicians.getJSONObject(i);
                            String userName = technician.optString("TECHNICIAN", null);
                            JSONArray roles = technician.getJSONArray("ROLES");
                            for (int index = 0; index < roles.length(); index++) {
                                JSONObject role = roles.getJSONObject(index);
                                JSONArray accounts = role.getJSONArray("DELEGATED_ACCOUNTS");
                                String roleName = role.optString("ROLE_NAME", null);
                                // One export row is written per technician role, so a technician
                                // with three roles produces three rows.
                                Object[] vals = new Object[exportConfig.exportColumns.size()];
                                for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                    if (exportColumn.columnName.equalsIgnoreCase("USER_NAME")) {
                                        vals[exportColumn.columnIndex] = userName;
                                    } else if (exportColumn.columnName.equalsIgnoreCase("DOMAIN_NAME") || exportColumn.columnName.equalsIgnoreCase("DELEGATED_TENANT")) {
                                        String account = "";
                                        for (int k = 0; k < accounts.length(); k++) {
                                            // Each entry is passed through the resource bundle and
                                            // the list ends with '.', e.g. two accounts give "a,
                                            // b.".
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
                        // The page counter lives in the caller's config, so the same config object
                        // is left pointing past the last page after export.
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                        continue;
                    }
                    // Clearing details ends the loop; the continue above re-checks the condition,
                    // which stops only when a page has no technicians.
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
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                // Without both USER_INPUT_PARAMS and USER_ID the export completes with no rows.
                if (config.has("USER_INPUT_PARAMS") && config.has("USER_ID")) {
                    Long userId = config.getLong("USER_ID");
                    JSONObject params = config.getJSONObject("USER_INPUT_PARAMS");
                    String technicianName = params.optString("USER_NAME");
                    String domainName = params.optString("DOMAIN_NAME");
                    String vTenantName = params.optString("VTENANT_NAME");
                    JSONArray delegatedLicenseDetails = TechnicianUserHandler.getLicenseDelegationReportData(userId, params, true);
                    for (int i = 0; i < delegatedLicenseDetails.length(); i++) {
                        JSONObject license = delegatedLicenseDetails.getJSONObject(i);
                        // count stays -1 until a MAX_LIMIT or REMAINING_COUNT column is read, so
                        // USED_COUNT shows "-" for unlimited licenses only when one of those
                        // columns comes earlier in the column order.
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
                                // -1 marks an unlimited license and is shown as the localised
                                // "unlimited" text.
                                vals[exportColumn.columnIndex] = count == -1L ? rb.getString("o365.admin.manage_license.unlimited") : count;
                                continue;
                            }
                            if (columnName.equalsIgnoreCase("USED_COUNT")) {
                                licensesUsed = license.optLong("USED_COUNT");
                                vals[exportColumn.columnIndex] = count == -1L ? "-" : licensesUsed;
                                continue;
                            }
                            // Name columns are filled only when the matching limit flag is set;
                            // otherwise the cell stays null.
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
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e) {
                TechnicianUserHandler.logger.log(Level.INFO, e.getMessage(), e);
            }
        };
    }

    /**
     * Chooses the data provider from config flags; the detailed view wins over the license usage
     * reports, and anything else falls to the technician configuration export.
     */
    public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig) {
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
        // A plain technician request (no domain, no virtual tenant) that belongs to a group is
        // resolved by the group's limits, so userId is cleared to make the type 2... selection
        // pick type 4.
        if (userId != null && domainName == null && vTenantId == null && (groupId = TechnicianGroupHandler.getHighPrecedenceGroupIdForUser(userId, accountId)) != null) {
            userId = null;
        }
        return TechnicianUserHandler.getAllowedLicenseDetails(userId, groupId, domainName, vTenantId, accountId);
    }

    /**
     * Returns limit details keyed by lower-cased license id; any failure is logged and yields the
     * entries read so far, possibly an empty object.
     */
    public static JSONObject getAllowedLicenseDetails(Long userId, String groupId, String domainName, Long vTenantId, Long accountId) {
        JSONObject allowedLicenseServices = new JSONObject();
        try {
            // Limit type: 1 = technician, 4 = group, 2 = domain, 3 = virtual tenant
            int licenseLimitType;
            // Only the first non-null key decides the type, so precedence is user, then group,
            // then domain, then virtual tenant; the criteria still filter on all four values,
            // including the null ones.
            if (userId != null) {
                licenseLimitType = 1;
            } else if (groupId != null) {
                licenseLimitType = 4;
            } else if (domainName != null) {
                licenseLimitType = 2;
            } else {
                licenseLimitType = 3;
            }
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, 0);
            if (accountId != null) {
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, 0);
            }
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "GROUP_ID"), groupId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"), domainName, 0, false);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), vTenantId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), Integer.valueOf(licenseLimitType), 0);
            Iterator itr = CommonUtil.getPersistenceLite().get("O365TechnicianDelegatedLicenses", crit).getRows("O365TechnicianDelegatedLicenses");
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                JSONObject licenseLimitDetail = new JSONObject();
                licenseLimitDetail.put("LICENSE_NAME", row.get("LICENSE_OBJECT_ID"));
                Long maxLimit = (Long)row.get("MAX_LIMIT");
                Long usedCount = (Long)row.get("USED_COUNT");
                licenseLimitDetail.put("MAX_LIMIT", maxLimit);
                licenseLimitDetail.put("USED_COUNT", usedCount);
                // REMAINING_COUNT is only set for positive limits and is clamped at 0, e.g. limit
                // 10 with 12 used gives 0; callers fall back to -1 when it is absent.
                if (maxLimit > 0L) {
                    licenseLimitDetail.put("REMAINING_COUNT", maxLimit - usedCount < 0L ? 0L : maxLimit - usedCount);
                }
                // SERVICES is stored as a JSON array string; entries and the map key are
                // lower-cased so later lookups must use lower-case license ids.
                JSONArray servicesArray = new JSONArray((String)row.get("SERVICES"));
                for (int i = 0; i < servicesArray.length(); ++i) {
                    servicesArray.put(i, servicesArray.getString(i).toLowerCase());
                }
                licenseLimitDetail.put("SERVICES", servicesArray);
                // Rows with the same LICENSE_OBJECT_ID overwrite each other, so only the last one
                // read is kept.
                allowedLicenseServices.put(((String)row.get("LICENSE_OBJECT_ID")).toLowerCase(), licenseLimitDetail);
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return allowedLicenseServices;
    }

    /**
     * Fills both JSON objects passed in: the total adds MAX_LIMIT over every virtual-tenant row of
     * the account per license, e.g. 10 and 15 give 25, while the current one holds only the row
     * for vtenantID.
     */
    private static void getTotalVTUsedCount(Long accountId, Long vtenantID, JSONObject totalVTBasedMaxCount, JSONObject currentVTBasedMaxCount) {
        try {
            Iterator it;
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), Integer.valueOf(3), 0);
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
                    // The running total is read back as Long, so it relies on the first put
                    // storing a Long.
                    totalVTBasedMaxCount.put(licenseName, ((Long)totalVTBasedMaxCount.get(licenseName)).longValue() + maxUnit.longValue());
                    continue;
                }
                totalVTBasedMaxCount.put(licenseName, maxUnit);
            }
        }
        catch (Exception e) {
            // Failures are logged and the output objects are left as partially filled.
            logger.log(Level.INFO, "Exception While getting the Vt Based Max Limit", e.getMessage());
        }
    }

    /**
     * Builds the license rows for the delegation report; errors are logged and the rows gathered
     * so far are returned.
     */
    public static JSONArray getLicenseDelegationReportData(Long userId, JSONObject params, Boolean onlyDelegated) {
        JSONArray delegatedLicenses = new JSONArray();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            String searchString = null;
            ArrayList licenseList = null;
            boolean isLicenseV2Enabled = FeatureUtil.isLicenseV2FeatureEnabled();
            // A non-blank LICENSE_NAME search narrows the license list; otherwise licenseList
            // stays null.
            if (params.has("LICENSE_DETAILS") && params.getJSONObject("LICENSE_DETAILS").has("CLEARTEXTPATTERN") && params.getJSONObject("LICENSE_DETAILS").getJSONObject("CLEARTEXTPATTERN").has("LICENSE_NAME") && StringUtils.isNotBlank(params.getJSONObject("LICENSE_DETAILS").getJSONObject("CLEARTEXTPATTERN").getString("LICENSE_NAME"))) {
                searchString = params.getJSONObject("LICENSE_DETAILS").getJSONObject("CLEARTEXTPATTERN").getString("LICENSE_NAME");
                licenseList = DataHandler.getAccountSKUfromKeyValue(rb, searchString.toLowerCase(), 12);
            }
            Long accountID = params.optLong("O365_ACCOUNT_ID");
            Long vTTenantId = params.optLong("VTENANT_ID");
            JSONArray licenseDetails = Office365Handler.getLicenseServiceDetails(userId, accountID, licenseList, rb);
            JSONObject allowedLicenseServices = null;
            // With GROUP_ID present the five-argument overload is called directly, so the user's
            // high-precedence group lookup is skipped; without it the four-argument overload may
            // swap the user for their group.
            allowedLicenseServices = params.has("GROUP_ID") ? TechnicianUserHandler.getAllowedLicenseDetails(params.optBoolean("LICENSE_LIMIT_FOR_TECHNICIAN") && params.has("USER_ID") ? Long.valueOf(params.optLong("USER_ID")) : null, params.optBoolean("LICENSE_LIMIT_FOR_TECHNICIAN") && params.has("GROUP_ID") ? params.optString("GROUP_ID") : null, params.optBoolean("LICENSE_LIMIT_FOR_DOMAIN") ? params.optString("DOMAIN_NAME") : null, params.optBoolean("LICENSE_LIMIT_FOR_VTENANT") ? Long.valueOf(params.optLong("VTENANT_ID")) : null, accountID) : TechnicianUserHandler.getAllowedLicenseDetails(params.optBoolean("LICENSE_LIMIT_FOR_TECHNICIAN") && params.has("USER_ID") ? Long.valueOf(params.optLong("USER_ID")) : null, params.optBoolean("LICENSE_LIMIT_FOR_DOMAIN") ? params.optString("DOMAIN_NAME") : null, params.optBoolean("LICENSE_LIMIT_FOR_VTENANT") ? Long.valueOf(params.optLong("VTENANT_ID")) : null, accountID);
            ArrayList<String> licenseNames = new ArrayList<String>();
            HashMap<String, Long> VTLicensedUser = null;
            JSONObject licenseUnassignedCount = null;
            // The unassigned counts and virtual-tenant usage are fetched only when the license V2
            // feature is on; they stay null otherwise.
            if (isLicenseV2Enabled) {
                for (int i = 0; i < licenseDetails.length(); ++i) {
                    licenseNames.add(licenseDetails.getJSONObject(i).getString("SERVER_VALUE"));
                }
                licenseUnassignedCount = TechnicianUserHandler.getLicenseAvailableCount(null, licenseNames);
                VTLicensedUser = TechnicianUserHandler.getVTUsedLicenseCount(params.optLong("VTENANT_ID"), accountID);
            }
            // No limit rows for this technician, group, domain or virtual tenant means nothing is
            // restricted yet, so every license counts as delegated.
            Boolean isDefaultDelegtion = allowedLicenseServices.length() == 0;
            for (int i = 0; i < licenseDetails.length(); ++i) {
                JSONObject license = licenseDetails.getJSONObject(i);
                String licenseName = license.getString("SERVER_VALUE");
                Long tenantLevelAvailableCount = license.optLong("AVAILABLE_UNITS", 0L);
                JSONObject allowedLicenseService = allowedLicenseServices.optJSONObject(license.optString("SERVER_VALUE"));
                if (isLicenseV2Enabled && VTLicensedUser != null) {
                    // SERVER_VALUE is split on ':' and the second part upper-cased is the lookup
                    // key; a value without ':' throws here and the outer catch returns the
                    // licenses gathered so far.
                    Long consumedUnits = VTLicensedUser.getOrDefault(license.getString("SERVER_VALUE").split(":")[1].toUpperCase(), 0L);
                    JSONObject VTStats = TechnicianUserHandler.getVTLicenseStats(accountID, licenseName, vTTenantId);
                    Long VTBasedAvailableCount = VTStats.getLong("TOTAL_VT_BASED_LICENSE_COUNT");
                    Long currentVTAvailableCount = VTStats.getLong("VT_BASED_LICENSE_COUNT");
                    Long totalVTBasedConsumedCount = VTStats.getLong("VT_BASED_CONSUMED_COUNT");
                    // Worked example: consumed 5, all virtual tenants allocated 20, tenant-level
                    // available 30, this virtual tenant allocated 8 gives 5 - 20 + 30 + 8 = 23
                    // applicable units.
                    Long maximumApplicableUnit = consumedUnits - VTBasedAvailableCount + tenantLevelAvailableCount + currentVTAvailableCount;
                    license.put("maximumApplicableUnit", maximumApplicableUnit);
                    license.put("consumedUnits", consumedUnits);
                    license.put("unallocatedUnits", currentVTAvailableCount);
                    license.put("availableUnitsAtTenantLevel", tenantLevelAvailableCount - totalVTBasedConsumedCount);
                    license.put("AVAILABLE_LICENSE", licenseUnassignedCount.optLong(license.optString("SERVER_VALUE"), 0L));
                }
                if (allowedLicenseService != null) {
                    license.put("MAX_LIMIT", allowedLicenseService.optLong("MAX_LIMIT", -1L));
                    license.put("REMAINING_COUNT", allowedLicenseService.optLong("REMAINING_COUNT", -1L));
                    license.put("USED_COUNT", allowedLicenseService.optLong("USED_COUNT", 0L));
                    license.put("SELECTED_SERVICES", allowedLicenseService.optJSONArray("SERVICES"));
                    delegatedLicenses.put(license);
                    continue;
                }
                // A license with no limit row is dropped only when onlyDelegated is true and at
                // least one limit row exists; with no rows at all every license is listed as
                // unlimited (MAX_LIMIT -1).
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
}
