package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.util.FeatureUtil;

import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and adjusts per-account license limits in O365TechnicianDelegatedLicenses, where each row
 * is scoped to one technician, group, domain or virtual tenant.
 */
public class TechnicianUserHandler {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Groups every row that passes the MAX_LIMIT criterion by its owner. For example, two rows for
     * technician "a" with licenses L1=5 and L2=3 become {"TECHNICIAN_BASED":[{"L1":5,"L2":3}]}.
     * Any failure is logged, and whatever was collected so far is returned.
     */
    public static JSONObject getmetrackDetailsForLicenseRestriction(){
        JSONObject countBasedLicenseRestrictDetails = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            Criteria c = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "MAX_LIMIT"), 0L, 5);
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365TechnicianDelegatedLicenses"));
            query.addJoin(new Join("O365TechnicianDelegatedLicenses", "O365AccountConfiguration",
                    new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 1));
            query.addJoin(new Join("O365TechnicianDelegatedLicenses", "O365VirtualTenantDetails",
                    new String[]{"VTENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, 1));
            query.addJoin(new Join("O365TechnicianDelegatedLicenses", "AaaLogin",
                    new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME", "TECHNICIAN_NAME"));
            query.addSelectColumn(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_NAME"));
            query.addSelectColumn(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("O365TechnicianDelegatedLicenses", "MAX_LIMIT"));
            // The same query is run again through RelationalAPI below, and only that second result
            // is read.
            CommonUtil.getPersistenceLite().get(query);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONObject licenseRestrictions = new JSONObject();
            while (dataSet.next()) {
                String licenseName = dataSet.getAsString("LICENSE_OBJECT_ID");
                Long maxLimit = dataSet.getAsLong("MAX_LIMIT");
                // The owner key comes from the first non-null of technician name, domain and
                // virtual tenant name, in that order. A row with none of the three gets a null
                // key.
                String key = null;
                if (dataSet.getValue("TECHNICIAN_NAME") != null) {
                    key = "TECHNICIAN_" + (String) dataSet.getValue("TECHNICIAN_NAME");
                }else if (dataSet.getValue("DOMAIN_NAME") != null) {
                    key = "DOMAIN_" + (String) dataSet.getValue("DOMAIN_NAME");
                }else if (dataSet.getValue("VIRTUAL_TENANT_NAME") != null) {
                    key = "VIRTUAL_TENANT_" + (String) dataSet.getValue("VIRTUAL_TENANT_NAME");
                }
                if(licenseRestrictions.has(key)){
                    licenseRestrictions.getJSONObject(key).put(licenseName, maxLimit);
                }else {
                    licenseRestrictions.put(key, new JSONObject().put(licenseName, maxLimit));
                }
            }
            // The technician, domain or virtual tenant name is used only for grouping. The arrays
            // hold just the license-to-limit maps, so the owner cannot be read back from the
            // result.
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
            // Runs on every path, so the connection and data set are closed even when the query
            // throws.
            DBUtil.safeClose(connection, dataSet);
        }
        return countBasedLicenseRestrictDetails;
    }

    /**
     * Sets USED_COUNT back to 0 for the listed licenses of a single owner. Exceptions are logged
     * and not rethrown.
     */
    public static void resetLicenseUsageCount(Long userId, String groupId, String domainName, Long vTenantId, Long accountId, List<String> licenseObjectIds){
        try {
            int licenseUsageType;
            // TYPE follows the owner: 1 for a user, 4 for a group, 2 for a domain, and 3
            // otherwise. A user wins over a group, and a group wins over a domain.
            if(userId != null){
                licenseUsageType = 1;
            } else if (groupId != null) {
                licenseUsageType = 4;
            } else {
                licenseUsageType = (domainName != null) ? 2 : 3;
            }
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, 0);
            // Every owner column is part of the criterion, null ones included, so only the row of
            // exactly this owner and type is matched.
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "GROUP_ID"), groupId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"), domainName, 0, false);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), vTenantId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), licenseUsageType, 0);
            // licenseObjectIds must not be null, because toArray() is called on it.
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), licenseObjectIds.toArray(), 8);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "MAX_LIMIT"), 0L, 5);
            UpdateQuery updateQuery = new UpdateQueryImpl("O365TechnicianDelegatedLicenses");
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("USED_COUNT", 0L);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch (Exception ex){
            logger.log(java.util.logging.Level.INFO,ex.getMessage(),ex);
        }
    }

    /**
     * A plain user without a domain or virtual tenant is counted under its highest-precedence
     * group when one exists. The user id is then dropped, so TYPE becomes 4 instead of 1.
     */
    public static void updateLicenseUsageCount(Long userId, String domainName, Long vTenantId, Long accountId, String[] licenseObjectIds, boolean isSkuId, boolean isIncrement) throws DataAccessException {
        String groupId = null;
        if (userId != null && domainName == null && vTenantId == null) {
            groupId = TechnicianGroupHandler.getHighPrecedenceGroupIdForUser(userId, accountId);
            if (groupId != null) {
                userId = null;
            }
        }
        updateLicenseUsageCount(userId, groupId, domainName, vTenantId, accountId, licenseObjectIds, isSkuId, isIncrement);
    }

    /**
     * Adds or subtracts 1 on USED_COUNT for the matching owner rows in a single update statement.
     * Exceptions are logged and swallowed.
     */
    public static void updateLicenseUsageCount(Long userId, String groupId, String domainName, Long vTenantId, Long accountId, String[] licenseObjectIds, boolean isSkuId, boolean isIncrement){
        try {
            int licenseUsageType;
            if(userId != null){
                licenseUsageType = 1;
            } else if (groupId != null) {
                licenseUsageType = 4;
            } else {
                licenseUsageType = (domainName != null) ? 2 : 3;
            }
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "GROUP_ID"), groupId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"), domainName, 0, false);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), vTenantId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), licenseUsageType, 0);
            // When the ids are SKU ids, they are mapped to license object ids through a subquery
            // on O365ServiceLicenseDetails. Otherwise they are matched against LICENSE_OBJECT_ID
            // directly.
            if(isSkuId) {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ServiceLicenseDetails"));
                subQuery.addSelectColumn(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "SKU_ID"), licenseObjectIds, 8));
                DerivedColumn dc = new DerivedColumn("OBJECT_ID", subQuery);
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), dc, 8);
            }else {
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), licenseObjectIds, 8);
            }
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "MAX_LIMIT"), 0L, 5);
            // A decrement also requires an extra USED_COUNT criterion, which keeps the subtraction
            // from applying to every row regardless of its current count.
            if(!isIncrement) {
                crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "USED_COUNT"), 0L, 5);
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("O365TechnicianDelegatedLicenses");
            updateQuery.setCriteria(crit);
            // The arithmetic runs inside the database as USED_COUNT ± 1. No count is read first,
            // so concurrent calls do not overwrite each other's value.
            Column usage_count_increment = Column.createOperation(isIncrement ? Operation.operationType.ADD : Operation.operationType.SUBTRACT, Column.getColumn("O365TechnicianDelegatedLicenses", "USED_COUNT"), 1L);
            usage_count_increment.setDataType("BIGINT");
            updateQuery.setUpdateColumn("USED_COUNT", usage_count_increment);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch (Exception ex){
            logger.log(java.util.logging.Level.INFO,ex.getMessage(),ex);
        }
    }
    /**
     * Stores limit and services settings for one owner. Existing rows are updated and licenses
     * without a row are added, all in one DataObject update. Errors surface as exceptions whose
     * messages are resource-bundle keys.
     */
    public static void updateLicenseLimitSettings(Long userId, String domainName, Long vTenantId, String groupId, Long accountId, JSONObject licenseDetails, List<String> licenseObjectIds, boolean isOverwriteExisting) throws Exception {
            JSONObject licenseAvailableCount = null;
            JSONObject licenseSKUsToDispValues=null;
            JSONArray invalidCount = new JSONArray();
            HashMap<String, Long> VTLicensedUser = null;
            final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
            boolean isLicenseV2Enabled = FeatureUtil.isLicenseV2FeatureEnabled();
            int licenseLimitType;
            // The precedence here differs from the usage methods: user, then domain, then virtual
            // tenant, and a group only when none of these is set. The TYPE codes are the same.
            if (userId != null) {
                licenseLimitType = 1;
            } else if (domainName != null) {
                licenseLimitType = 2;
            } else if (vTenantId != null) {
                licenseLimitType = 3;
            }else {
                licenseLimitType = 4;
            }
            // The availability maps are filled only under license V2. The type-3 checks below read
            // them only in that case.
            if (isLicenseV2Enabled) {
                licenseAvailableCount = getLicenseAvailableCount(licenseDetails, null);
                licenseSKUsToDispValues = DataHandler.getLicenseSKUsToDispValues();
                if (null != vTenantId) {
                    VTLicensedUser = getVTUsedLicenseCount(vTenantId, accountId);//this VTLicensedUser will be used only if licenseDetails contains any License, which its associated VT exists
                }
            }
            Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "DOMAIN_NAME"), domainName, 0, false);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), vTenantId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "GROUP_ID"), groupId, 0);
            crit = crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "TYPE"), licenseLimitType, 0);
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365TechnicianDelegatedLicenses", crit);
            // With no existing rows and an empty id list, nothing is written and no exception is
            // thrown.
            if (!dObj.isEmpty() || !licenseObjectIds.isEmpty()) {
                List<String> unUpdatedLicenses = new ArrayList<>();
                unUpdatedLicenses.addAll(licenseObjectIds);
                if (!dObj.isEmpty()) {
                    // Overwrite mode first removes this owner's rows for licenses that are absent
                    // from licenseObjectIds, so the stored set ends up equal to the list.
                    if (isOverwriteExisting) {
                        dObj.deleteRows("O365TechnicianDelegatedLicenses",
                                crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), licenseObjectIds.toArray(), 9)
                        );
                    }
                    Iterator itr = dObj.getRows("O365TechnicianDelegatedLicenses", crit.and(Column.getColumn("O365TechnicianDelegatedLicenses", "LICENSE_OBJECT_ID"), licenseObjectIds.toArray(), 8));
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String licenseName = (String) row.get("LICENSE_OBJECT_ID");
                        // Each row's LICENSE_OBJECT_ID has to be a key in licenseDetails, or
                        // getJSONObject throws.
                        JSONObject licenseObj = (JSONObject) licenseDetails.getJSONObject(licenseName);
                        if (licenseObj.has("MAX_LIMIT")) {
                            try {
                                // MAX_LIMIT must parse as an integer in int range. A value like
                                // "3000000000" fails intValueExact and is rethrown as the
                                // input-validation key.
                                Integer maxLimit = new BigInteger(licenseObj.optString("MAX_LIMIT", null)).intValueExact();
                                if(isLicenseV2Enabled && 3 == licenseLimitType){
                                    Integer availableCount = licenseAvailableCount.getInt(licenseName);
                                    JSONObject object = new JSONObject();
                                    // The part after ':' in LICENSE_NAME, upper-cased, is the key
                                    // into the virtual tenant's used counts. A name without ':'
                                    // throws ArrayIndexOutOfBounds.
                                    Long alreadyAssignedCount=VTLicensedUser.getOrDefault(licenseObj.getString("LICENSE_NAME").split(":")[1].toUpperCase(),0l);
                                    // Because && binds tighter than ||, -1 is exempt only from the
                                    // lower-bound check. Example: assigned 4, available 6 means
                                    // any limit from 4 to 10 is accepted, and 11 or 3 is rejected.
                                    if(maxLimit > (alreadyAssignedCount + availableCount) || maxLimit < alreadyAssignedCount && maxLimit!=-1){ // limiting minimum value to user-assigned values of vt and user to allot limit
                                        object.put("KEY", rb.getString(licenseSKUsToDispValues.optString(licenseName.split(":")[1].toUpperCase(),licenseName.split(":")[1].toUpperCase())));
                                        object.put("VALUE", alreadyAssignedCount);
                                        invalidCount.put(object);
                                        // A rejected license is also dropped from the insert list,
                                        // so the loop below does not create a new row for it.
                                        unUpdatedLicenses.remove(licenseObj.getString("LICENSE_NAME"));//to avoid adding the row
                                        continue;
                                    }else {
                                        // For a virtual tenant, USED_COUNT is resynchronised to
                                        // the count already assigned in that tenant.
                                        row.set("USED_COUNT",alreadyAssignedCount);
                                    }
                                }
                                row.set("MAX_LIMIT", maxLimit);
                            }catch (ArithmeticException ex) {
                                throw new ArithmeticException("o365.inputs.please_enter_valid_input");
                            }
                        }
                        row.set("SERVICES", licenseObj.getJSONArray("SERVICES").toString());
                        dObj.updateRow(row);
                        // Removal uses LICENSE_NAME, so it must equal the id that was added to
                        // unUpdatedLicenses.
                        unUpdatedLicenses.remove(licenseObj.getString("LICENSE_NAME"));
                    }
                }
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
                                if(isLicenseV2Enabled && 3 == licenseLimitType){
                                    Integer availableCount = licenseAvailableCount.getInt(licenseName);
                                    JSONObject object = new JSONObject();
                                    Long alreadyAssignedCount=VTLicensedUser.getOrDefault(licenseObj.getString("LICENSE_NAME").split(":")[1].toUpperCase(),0l);
                                    if(maxLimit > (alreadyAssignedCount + availableCount) || maxLimit < alreadyAssignedCount && maxLimit!=-1){ // limiting minimum value to user-assigned values of vt and user to allot limit
                                        object.put("KEY", rb.getString(licenseSKUsToDispValues.optString(licenseName.split(":")[1].toUpperCase(),licenseName.split(":")[1].toUpperCase())));
                                        object.put("VALUE", alreadyAssignedCount);
                                        invalidCount.put(object);
                                        // A rejected new license is simply not added. The
                                        // rejection is still reported after the save.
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
                try {
                    // Valid rows are saved before invalid limits are reported. A partial batch
                    // therefore persists, and the exception follows afterwards.
                    CommonUtil.getPersistenceLite().update(dObj);
                }catch (com.adventnet.persistence.DataAccessException dae){
                    // For a virtual tenant, a persistence failure is reported as the tenant having
                    // been deleted. For other owners the original exception is rethrown.
                    if(licenseLimitType == 3){
                        throw new Exception("o365.delegation.m365_license_delegation.already_deleted_vt");
                    }else {
                        throw dae;
                    }
                }
                if(!invalidCount.isEmpty()){
                    throw new Exception("o365.inputs.invalidcount_for_license_threshold");
                }
            }
    }

}
