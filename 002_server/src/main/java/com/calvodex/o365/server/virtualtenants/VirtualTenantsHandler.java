/*
 * Manages virtual tenants. A virtual tenant is a record tied to one Office 365 account whose
 * member users, groups, contacts, teams and SharePoint sites are chosen by stored filters. Add,
 * edit and copy write a details row, one object row per selected object type, and ordered
 * filter-detail rows under each object row. updateVTenantObjects then fills members by running
 * that object type's report query with the saved filters and bulk-inserting the matches into that
 * type's member table. The criteria builders turn the member tables into IN subqueries that narrow
 * other queries. Member rebuilds share one static lock, and the default tenant id, the support
 * flag and the object-type map are cached lazily in static fields.
 */
package com.calvodex.o365.server.virtualtenants;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.util.FeatureUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualTenantsHandler {

    /**
     * Persistence table names used throughout: the tenant details table, the per-tenant object
     * type selections, their filter detail rows, the supported-object catalogue, and one member
     * table per object type that updateVTenantObjects deletes and refills.
     */
    public static final String O365_VTENANT_DETAILS = "O365VirtualTenantDetails";
    public static final String VTENANT_FILTER_DETAILS = "O365VTFilterDetails";
    public static final String O365_VT_OBJECTS = "O365VTObjects";
    public static final String O365_VT_SUPPORTED_OBJECTS = "O365VTSupportedObjects";
    public static final String O365_VTENANT_USERS = "O365VTenantsUsers";
    public static final String O365_VTENANT_DOMAINS = "O365VTenantsDomains";
    public static final String O365_VTENANT_GROUPS = "O365VTenantsGroups";
    public static final String O365_VTENANT_CONTACTS = "O365VTenantsContacts";
    public static final String O365_VTENANT_TEAMS = "O365VTenantsTeams";
    public static final String O365_VTENANT_SHAREPOINT_SITES = "O365VTenantsSharepointSites";

    /**
     * Key column that links a row of O365_VT_OBJECTS to its filter detail rows in
     * VTENANT_FILTER_DETAILS; copies and reads join and look up filter rows through it.
     */
    public static final String VT_OBJECT_ID = "VT_OBJECT_ID";

    /**
     * Object type strings are compared with equalsIgnoreCase against the OBJECT_TYPE values loaded
     * from the supported-objects table, so each must match one stored value for dispatch, copying
     * and criteria building to pick a member table.
     */
    public static final String USER_OBJECT_TYPE = "USERS";
    public static final String GROUP_OBJECT_TYPE = "GROUPS";
    public static final String CONTACT_OBJECT_TYPE = "CONTACTS";
    public static final String TEAM_OBJECT_TYPE = "TEAMS";
    public static final String SHAREPOINT_SITE_OBJECT_TYPE = "SHAREPOINT_SITES";
    public static final String DOMAIN_TECHNICIAN_DELEGATED_LICENSES = "O365TechnicianDelegatedLicenses";

    /**
     * Lazily cached id of the default tenant; it stays null until a lookup succeeds, so a failed
     * lookup is retried on the next call.
     */
    private static Long default_vtenant = null;
    /**
     * Tri-state cache for isVirtualTenantSupported: null means not yet computed, false is sticky
     * until reset, and true still re-checks the license on each call.
     */
    private static Boolean is_vt_supported = null;
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Object type id to object type name cache, filled once from the supported-objects table by
     * getVTObjectTypeIdVsObjectType and shared by every caller that dispatches on object type.
     */
    private static HashMap<Long, String> vtObjectTypeIdVsObjectType = new HashMap<>();

    /**
     * Returns the cached id when present; otherwise it looks up the details row whose stored name
     * equals the default-name resource key and caches its VIRTUAL_TENANT_ID.
     */
    public static Long getDefaultVTenantId() {
        try {
            if (default_vtenant != null) {
                return default_vtenant;
            }
            // The default tenant is found by its stored name, which is the resource key itself
            // rather than a translated string. getVTenants uses the same comparison to flag
            // IS_DEFAULT.
            DataObject dataObject = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), "o365.delegation.vtenant.default_name", QueryConstants.EQUAL, false));
            default_vtenant = (Long) dataObject.getRow(O365_VTENANT_DETAILS).get("VIRTUAL_TENANT_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in VirtualTenantsHandler.getDefaultVTenantId", e);
            // Any failure, including no matching row when getRow returns null, leaves the cache
            // null and the method returns null.
            default_vtenant = null;
        }
        return default_vtenant;
    }

    /**
     * Compares the given id with the default id. If the default id cannot be resolved, equals is
     * invoked on null and a NullPointerException is thrown.
     */
    public static Boolean isDefaultVTenant(Long vTenantId) {
        return getDefaultVTenantId().equals(vTenantId);
    }

    /**
     * Creates a tenant when the JSON has no VIRTUAL_TENANT_ID and otherwise replaces an existing
     * one. It writes the details row, the V2 domain rows, the object rows and the filter detail
     * rows in one persistence update, records the activity, and starts a background rebuild of the
     * members. It returns true. A duplicate name throws the duplicate key message as is, and any
     * later failure is reported as the add or update failure key.
     */
    public static Boolean addUpdateVTenants(JSONObject vTenant, Long userId) throws Exception {
        // The presence of the id key alone decides between edit and create; the id value is read
        // with getLong, so a non-numeric value throws before any write.
        Boolean isUpdate = vTenant.has("VIRTUAL_TENANT_ID");
        Object vTenantId = isUpdate ? vTenant.getLong("VIRTUAL_TENANT_ID") : null;
        String vTenantName = vTenant.getString("VIRTUAL_TENANT_NAME");
        Long accountId = vTenant.getLong("O365_ACCOUNT_ID");
        JSONObject activity = new JSONObject();
        activity.put("TARGET", vTenantName);
        // The activity JSON is assembled up front so that only ACTIVITY_TYPE_ID differs between
        // the two branches; getAccountsCache must return an object for the given account or this
        // line throws before any check.
        activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(accountId).get("O365_ACCOUNT"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        if (!isUpdate) {
            // The create path checks for a duplicate against the name with outer spaces trimmed
            // and runs of spaces collapsed, so "  Sales   Team " is looked up as "Sales Team"; the
            // row itself stores the name exactly as received.
            DataObject duplicate = CommonUtil.getPersistenceLite().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), vTenantName.trim().replaceAll(" +", " "), QueryConstants.EQUAL, false));
            if (!duplicate.isEmpty()) {
                throw new Exception("o365.admin.virtual_tenants.duplicate_name_failed");
            }
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
        } else {
            // Edit permission is checked for the user in the current credential, not the userId
            // parameter; it throws for the default tenant, for a tenant delegated to that user,
            // and for a tenant they did not create unless they are the default admin.
            isPermissionAllowed(AuthUtil.getUserCredential().getUserId(), (Long) vTenantId);
            // On edit, a clash is any other tenant with the same name; excluding the tenant's own
            // id lets it be saved under its current name.
            DataObject duplicate = CommonUtil.getPersistenceLite().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), vTenantName, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.NOT_EQUAL, false)));
            if (!duplicate.isEmpty()) {
                throw new Exception("o365.admin.virtual_tenants.duplicate_name_failed");
            }
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
        }
        try {
            Row row = null;
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            DataObject dataObject = null;
            if (isUpdate) {
                // Updating replaces the whole configuration in one transaction: the object
                // selections and every member table of this tenant are deleted first, and the new
                // filters and members are written afterwards; a failure before the commit keeps the
                // old ones.
                DataAccess.getTransactionManager().begin();
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(O365_VT_OBJECTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(O365_VTENANT_DOMAINS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(O365_VTENANT_USERS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(O365_VTENANT_GROUPS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(O365_VTENANT_CONTACTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(O365_VTENANT_TEAMS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(O365_VTENANT_SHAREPOINT_SITES, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                // The existing details row is reloaded inside the transaction and only name,
                // description, account and modifier change, so CREATED_BY, PRECEDENCE and
                // IS_ENABLED keep their stored values.
                dataObject = CommonUtil.getPersistenceLite().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                row = dataObject.getFirstRow(O365_VTENANT_DETAILS);
                row.set("VIRTUAL_TENANT_NAME", vTenantName);
                row.set("DESCRIPTION", vTenant.opt("DESCRIPTION"));
                row.set("O365_ACCOUNT_ID", accountId);
                row.set("MODIFIED_BY", userId);
                dataObject.updateRow(row);
            } else {
                // A new tenant goes to the end of its account's order: its PRECEDENCE is the
                // largest current value plus one.
                dataObject = new WritableDataObject();
                row = new Row(O365_VTENANT_DETAILS);
                row.set("VIRTUAL_TENANT_NAME", vTenantName);
                row.set("DESCRIPTION", vTenant.opt("DESCRIPTION"));
                row.set("O365_ACCOUNT_ID", accountId);
                row.set("CREATED_BY", userId);
                row.set("MODIFIED_BY", userId);
                // If the account's tenants have precedences 1, 2 and 5, the new row gets 6; for an
                // account with no tenants it gets 1.
                row.set("PRECEDENCE", getLastPrecedence(accountId) + 1);
                dataObject.addRow(row);
            }
            // The id is taken from the row object in both branches, so the domain, object and
            // filter rows added below all refer to this tenant through one value.
            vTenantId = row.get("VIRTUAL_TENANT_ID");
            // DOMAIN_FILTER is read only when the V2 feature is on; with the feature on a missing
            // array throws and ends in the add or update failure key. Each array entry becomes one
            // domain row, and entries that are not strings are stored as null.
            if (FeatureUtil.isVTV2FeatureEnabled()) {
                JSONArray domainArray = vTenant.getJSONArray("DOMAIN_FILTER");
                for (int i = 0; i < domainArray.length(); i++) {
                    Row domainRow = new Row(O365_VTENANT_DOMAINS);
                    domainRow.set("VIRTUAL_TENANT_ID", vTenantId);
                    domainRow.set("DOMAIN_NAME", domainArray.optString(i, null));
                    dataObject.addRow(domainRow);
                }
            }
            JSONArray selectedVTObjects = new JSONArray();
            // Each FILTERS entry selects one object type: it yields one O365_VT_OBJECTS row and
            // zero or more ordered filter detail rows under it.
            JSONArray filters = vTenant.getJSONArray("FILTERS");
            for (int i = 0; i < filters.length(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                // The object type name is collected only for the activity record's
                // delegated-objects list; an id missing from the map adds null.
                String objectType = getVTObjectTypeIdVsObjectType().get(filter.optLong("OBJECT_TYPE_ID"));
                selectedVTObjects.put(objectType);
                Row vtVsObjectRow = new Row(O365_VT_OBJECTS);
                vtVsObjectRow.set("VIRTUAL_TENANT_ID", vTenantId);
                vtVsObjectRow.set("OBJECT_TYPE_ID", filter.optLong("OBJECT_TYPE_ID"));
                // CUSTOM_CRITERIA is copied only when sent; updateVTenantObjects later uses it as
                // the pattern that combines the filter rows.
                if (filter.has("CUSTOM_CRITERIA")) {
                    vtVsObjectRow.set("CUSTOM_CRITERIA", filter.get("CUSTOM_CRITERIA"));
                }
                dataObject.addRow(vtVsObjectRow);
                JSONArray filterDetails = filter.optJSONArray("FILTER_DETAILS");
                if (filterDetails != null) {
                    // The new object row's VT_OBJECT_ID is read before persisting and set on each
                    // filter row so the filters attach to their own object row.
                    Object vtVsObjectTypeId = vtVsObjectRow.get(VT_OBJECT_ID);
                    for (int j = 0; j < filterDetails.length(); j++) {
                        JSONObject filterDetail = filterDetails.getJSONObject(j);
                        Row filterRow = new Row(VTENANT_FILTER_DETAILS);
                        filterRow.set(VT_OBJECT_ID, vtVsObjectTypeId);
                        filterRow.set("COLUMN_NAME", filterDetail.get("COLUMN_NAME"));
                        filterRow.set("TABLE_NAME", filterDetail.get("TABLE_NAME"));
                        filterRow.set("COLUMN_TYPE", filterDetail.get("COLUMN_TYPE"));
                        filterRow.set("QUERY_CONSTANT", filterDetail.get("QUERY_CONSTANT"));
                        // QUERY_CONSTANT and COLUMN_TYPE must be integers here; getInt throws on a
                        // missing or non-numeric value, which aborts the whole save.
                        int queryCont = filterDetail.getInt("QUERY_CONSTANT");
                        int columnType = filterDetail.getInt("COLUMN_TYPE");
                        ColumnDataType columnDataType = ColumnDataType.getColumnDataType(columnType);
                        // Java binds && before ||, so FILTER_VALUE is wrapped for any license
                        // column whatever the query constant, and for select-object columns only
                        // when the query constant is 8 or 9. For example, constant 8 on a
                        // select-object column with the string "[{...}]" stores
                        // {"FILTER_VALUE":[{...}]}. getVTFilters and getFilters unwrap the same
                        // cases.
                        if ((queryCont == 8 || queryCont == 9) && columnDataType.isSelectObjectColumn() || columnDataType.isLicenseColumn()) {
                            JSONObject obj = new JSONObject();
                            obj.put("FILTER_VALUE", JSONUtil.parseToJSONArray(filterDetail.get("FILTER_VALUE").toString()));
                            filterRow.set("FILTER_VALUE", obj);
                        } else {
                            filterRow.set("FILTER_VALUE", filterDetail.opt("FILTER_VALUE"));
                        }
                        // The client sends FILTER_CONDITION as a number: 0 or absent is stored as
                        // false and any other value as true. getVTFilters turns it back into 1 or
                        // 0.
                        filterRow.set("FILTER_CONDITION", filterDetail.optInt("FILTER_CONDITION", 0) == 0 ? false : true);
                        // INDEX records the position in FILTER_DETAILS; getVTFilters sorts by it
                        // so filters come back in the order they were saved.
                        filterRow.set("INDEX", j);
                        dataObject.addRow(filterRow);
                    }
                }
            }
            // All new rows, and on edit the changed details row, go to the database in one update,
            // and then the transaction begun on edit is committed.
            CommonUtil.getPersistenceLite().update(dataObject);
            DataAccess.getTransactionManager().commit();
            // The activity record is written only after a successful commit and lists the object
            // types chosen in this save.
            JSONArray extProps = new JSONArray();
            extProps.put(new JSONObject().put("KEY", rb.getString("o365.common.text.delegated_objects")).put("VALUE", selectedVTObjects));
            activity.put("EXTENDED_PROPERTIES", extProps);
            HDTAuditHandler.updateHDDAudit(activity, false);
            // The id is read again as a Long after persisting for use inside the background
            // thread.
            Long vID = (Long) row.get("VIRTUAL_TENANT_ID");
            (new Thread(() -> {
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject filter = filters.getJSONObject(i);
                    JSONArray filterDetails = filter.optJSONArray("FILTER_DETAILS");
                    String objectType = getVTObjectTypeIdVsObjectType().get(filter.optLong("OBJECT_TYPE_ID"));
                    if (filterDetails != null) {
                        updateVTenantObjects(accountId, vID, objectType, filterDetails, filter.optString("CUSTOM_CRITERIA"));
                    } else {
                        updateVTenantObjects(accountId, vID, objectType, new JSONArray(), filter.optString("CUSTOM_CRITERIA"));
                    }
                }
            })).start();
        } catch (Exception e) {
            // Rollback is called on any failure inside the block, and the exception is replaced by
            // the add or update failure message key, so callers only see the key.
            DataAccess.getTransactionManager().rollback();
            logger.log(Level.INFO, "Exception ", e);
            if (isUpdate) {
                throw new Exception("o365.admin.virtual_tenants.update_failed");
            } else {
                throw new Exception("o365.admin.virtual_tenants.add_failed");
            }
        }
        return true;
    }

    /**
     * Copies a tenant under a new name with the same account and description, domain rows, object
     * rows and filter rows, then copies each object type's member rows instead of recomputing
     * them. It records an activity entry and returns true. Copying requires the same permission as
     * editing.
     */
    public static Boolean copyVTenants(Long vTenantId, String vTenantName, Long userId) throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        isPermissionAllowed(userId, vTenantId);
        // The copy's duplicate check uses the name exactly as given, without the trimming applied
        // when a tenant is added.
        DataObject duplicate = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), vTenantName, QueryConstants.EQUAL, false));
        if (!duplicate.isEmpty()) {
            throw new Exception("o365.admin.virtual_tenants.duplicate_name_failed");
        }
        try {
            // One query loads the source tenant with its domains, object rows and filter rows.
            // LEFT joins keep the details row even when some of those tables have no rows for the
            // tenant.
            SelectQuery sq = new SelectQueryImpl(Table.getTable(O365_VTENANT_DETAILS));
            sq.addJoin(new Join(O365_VTENANT_DETAILS, O365_VTENANT_DOMAINS, new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join(O365_VTENANT_DETAILS, O365_VT_OBJECTS, new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join(O365_VT_OBJECTS, VTENANT_FILTER_DETAILS, new String[]{VT_OBJECT_ID}, new String[]{VT_OBJECT_ID}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);
            // The source details row supplies the account and description; the copy starts with
            // the caller as creator and modifier.
            Row origRow = dataObject.getFirstRow(O365_VTENANT_DETAILS);
            Row row = new Row(O365_VTENANT_DETAILS);
            row.set("VIRTUAL_TENANT_NAME", vTenantName);
            row.set("O365_ACCOUNT_ID", origRow.get("O365_ACCOUNT_ID"));
            row.set("DESCRIPTION", origRow.get("DESCRIPTION"));
            // Like a new tenant, the copy is placed after the last tenant of the same account in
            // precedence order.
            row.set("PRECEDENCE", getLastPrecedence((Long) origRow.get("O365_ACCOUNT_ID")) + 1);
            row.set("CREATED_BY", userId);
            row.set("MODIFIED_BY", userId);
            dataObject.addRow(row);
            // The new tenant's id comes from its row object and is used to link the copied domain
            // and object rows to it before anything is persisted.
            Object newVTenantId = row.get("VIRTUAL_TENANT_ID");

            // The source's domain names are collected for the activity record; the record includes
            // a delegated-domains entry only when this list is not empty.
            List<Object> domainsList = DBUtil.getColumnValuesAsArray(O365_VTENANT_DOMAINS, "DOMAIN_NAME", dataObject);

            Iterator<Row> iterator = dataObject.getRows(O365_VTENANT_DOMAINS, new Criteria(Column.getColumn(O365_VTENANT_DOMAINS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            // Copies each source domain row with the new tenant id, leaving out UNIQUE_ID so the
            // copy gets its own key.
            copyRowsToDO(dataObject, iterator, O365_VTENANT_DOMAINS, "VIRTUAL_TENANT_ID", newVTenantId, new ArrayList<>(Arrays.asList("UNIQUE_ID", "VIRTUAL_TENANT_ID")));

            // Each object row is copied by hand rather than through copyRowsToDO because its new
            // VT_OBJECT_ID is needed right after to re-link that object's filter rows.
            iterator = dataObject.getRows(O365_VT_OBJECTS, new Criteria(Column.getColumn(O365_VT_OBJECTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            List<String> columns = null;
            while (iterator.hasNext()) {
                Row oldRow = iterator.next();
                // The column list is taken from the first row and reused for later rows, since all
                // rows come from the same table.
                if (columns == null) {
                    columns = oldRow.getColumns();
                }
                Row newRow = new Row(O365_VT_OBJECTS);
                newRow.set("VIRTUAL_TENANT_ID", newVTenantId);
                for (String column : columns) {
                    // VT_OBJECT_ID and VIRTUAL_TENANT_ID are skipped so the copy gets its own key
                    // and keeps the new tenant id set above.
                    if (!column.equalsIgnoreCase(VT_OBJECT_ID) && !column.equalsIgnoreCase("VIRTUAL_TENANT_ID")) {
                        newRow.set(column, oldRow.get(column));
                    }
                }
                dataObject.addRow(newRow);

                Long vtVsObjectTypeId = (Long) oldRow.get(VT_OBJECT_ID);
                Object newVtVsObjectTypeId = newRow.get(VT_OBJECT_ID);
                // Only the filter rows of this source object row are copied; each copy points at
                // the new object row's key, and UNIQUE_ID is dropped so it is regenerated.
                Iterator<Row> itr = dataObject.getRows(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, VT_OBJECT_ID), vtVsObjectTypeId, QueryConstants.EQUAL));
                copyRowsToDO(dataObject, itr, VTENANT_FILTER_DETAILS, VT_OBJECT_ID, newVtVsObjectTypeId, new ArrayList<>(Arrays.asList("UNIQUE_ID", VT_OBJECT_ID)));
            }
            // The details row, domain rows, object rows and filter rows of the copy are persisted
            // in one update before any member rows are copied.
            CommonUtil.getPersistenceLite().update(dataObject);

            JSONArray selectedVTObjects = new JSONArray();
            Long newVT = (Long) row.get("VIRTUAL_TENANT_ID");
            // The source tenant's object rows are walked a second time, now to copy each object
            // type's member table rows to the new tenant and to list the types for the activity
            // record.
            iterator = dataObject.getRows(O365_VT_OBJECTS, new Criteria(Column.getColumn(O365_VT_OBJECTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            while (iterator.hasNext()) {
                Row oldRow = iterator.next();
                Long objectTypeId = (Long) oldRow.get("OBJECT_TYPE_ID");
                HashMap<Long, String> objectTypeIdVsObjectType = getVTObjectTypeIdVsObjectType();
                String objectType = objectTypeIdVsObjectType.get(objectTypeId);
                // Members are copied as they stand rather than rebuilt from the filters, so the
                // copy starts with the same members as the source.
                copyObjectsForVTS(vTenantId, newVT, objectType);
                selectedVTObjects.put(objectType);
            }

            JSONObject activity = new JSONObject();
            activity.put("TARGET", vTenantName);
            activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long) origRow.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
            activity.put("STATUS", "o365.delegation.hdt_audit.success");
            JSONArray extProps = new JSONArray();
            if (domainsList.size() > 0) {
                extProps.put(new JSONObject().put("KEY", rb.getString("o365.common.text.delegated_domains")).put("VALUE", domainsList));
            }
            extProps.put(new JSONObject().put("KEY", rb.getString("o365.common.text.delegated_objects")).put("VALUE", selectedVTObjects));
            activity.put("EXTENDED_PROPERTIES", extProps);
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
            // Any failure after the duplicate check becomes the copy failure message key; rows
            // already persisted by the earlier update stay in place.
            throw new Exception("o365.admin.virtual_tenants.copy_failed");
        }
        return true;
    }

    /**
     * Returns the largest PRECEDENCE among the account's tenants, or 0 when the account has none
     * or the top row's PRECEDENCE is null. Rows are sorted descending so the first row holds the
     * maximum; for stored values 3, 7 and 1 it returns 7.
     */
    public static Long getLastPrecedence(Long accountId) throws Exception {
        Long precedence = 0L;
        SelectQuery sq = new SelectQueryImpl(Table.getTable(O365_VTENANT_DETAILS));
        sq.addSelectColumn(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"));
        sq.addSelectColumn(Column.getColumn(O365_VTENANT_DETAILS, "PRECEDENCE"));
        sq.setCriteria(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn(O365_VTENANT_DETAILS, "PRECEDENCE", false));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);
        if (!dataObject.isEmpty()) {
            Row r = dataObject.getFirstRow(O365_VTENANT_DETAILS);
            if (r.get("PRECEDENCE") != null) {
                precedence = (Long) r.get("PRECEDENCE");
            }
        }
        return precedence;
    }

    /**
     * Appends to dataObject a copy of each row from the iterator, setting identifierColName to
     * identifierColVal and copying every other column except those in excludedColumnList. The
     * column list is taken from the first row, and an empty iterator adds nothing.
     */
    private static void copyRowsToDO(DataObject dataObject, Iterator<Row> iterator, String tableName, String identifierColName, Object identifierColVal, ArrayList<String> excludedColumnList) throws Exception {
        List<String> columns = null;
        while (iterator.hasNext()) {
            Row oldRow = iterator.next();
            if (columns == null) {
                columns = oldRow.getColumns();
            }
            Row newRow = new Row(tableName);
            newRow.set(identifierColName, identifierColVal);
            for (String column : columns) {
                if (!excludedColumnList.contains(column)) {
                    newRow.set(column, oldRow.get(column));
                }
            }
            dataObject.addRow(newRow);
        }
    }

    /**
     * Copies every member row of one object type from oldVT to newVT in batches. It reads the rows
     * straight from the database, and an unrecognised object type copies nothing.
     */
    private static void copyObjectsForVTS(Long oldVT, Long newVT, String objectType) {
        String tableName = null;
        String[] columnList = null;
        if (objectType.equalsIgnoreCase(USER_OBJECT_TYPE)) {
            tableName = O365_VTENANT_USERS;
            // The user copy includes MAILBOX_EMAIL along with the columns that
            // updateVTenantObjects takes from the users table.
            columnList = new String[]{"OBJECT_ID", "USER_PRINCIPAL_NAME", "GUID", "IDENTITY", "MAILBOX_EMAIL", "USER_SEQ_ID"};
        } else if (objectType.equalsIgnoreCase(GROUP_OBJECT_TYPE)) {
            tableName = O365_VTENANT_GROUPS;
            columnList = new String[]{"GROUP_ID", "DISPLAY_NAME", "EMAIL_ADDRESS"};
        } else if (objectType.equalsIgnoreCase(CONTACT_OBJECT_TYPE)) {
            tableName = O365_VTENANT_CONTACTS;
            columnList = new String[]{"OBJECT_ID", "DISPLAY_NAME"};
        } else if (objectType.equalsIgnoreCase(TEAM_OBJECT_TYPE)) {
            tableName = O365_VTENANT_TEAMS;
            columnList = new String[]{"OBJECT_ID", "DISPLAY_NAME"};
        } else if (objectType.equalsIgnoreCase(SHAREPOINT_SITE_OBJECT_TYPE)) {
            tableName = O365_VTENANT_SHAREPOINT_SITES;
            columnList = new String[]{"WEB_URL", "OBJECT_ID"};
        } else {
            return;
        }
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "VIRTUAL_TENANT_ID"), oldVT, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Source rows are read in descending UNIQUE_ID order; order does not affect the
            // result, since every row is copied.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "UNIQUE_ID"), false));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            int count = 0;
            WritableDataObject writableDO = new WritableDataObject();
            // Each value is read with getAsString and written into the new row; only the listed
            // columns and the new tenant id are set.
            while (dataSet.next()) {
                Row row = new Row(tableName);
                row.set("VIRTUAL_TENANT_ID", newVT);
                for (String column : columnList) {
                    row.set(column, dataSet.getAsString(column));
                }
                writableDO.addRow(row);
                count++;
                // Rows are written every 500 so no single update grows too large; 1,230 source
                // rows give writes of 500, 500 and a final 230.
                if (count == 500) {
                    CommonUtil.getPersistenceLite().update(writableDO);
                    writableDO = new WritableDataObject();
                    count = 0;
                }
            }
            // Writes the final partial batch; when the total is an exact multiple of 500, count is
            // 0 here and no empty update is made.
            if (count != 0) {
                CommonUtil.getPersistenceLite().update(writableDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Returns the tenant's saved filters in the JSON shape addUpdateVTenants accepts, plus its
     * delegated domains. FILTERS is omitted when the tenant has no object rows, and other failures
     * are logged and return whatever was built so far. Asking for the default tenant throws
     * "permission denied".
     */
    public static JSONObject getVTFilters(Long vTenantId) throws Exception {
        if (vTenantId.compareTo(getDefaultVTenantId()) == 0) {
            throw new Exception("permission denied");
        }
        JSONObject vTenant = new JSONObject();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(O365_VT_OBJECTS));
            sq.addJoin(new Join(O365_VT_OBJECTS, VTENANT_FILTER_DETAILS, new String[]{VT_OBJECT_ID}, new String[]{VT_OBJECT_ID}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(new Criteria(Column.getColumn(O365_VT_OBJECTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);
            // Filter rows are sorted by object row key and then INDEX, so each object's filter
            // details come back in the order they were saved.
            dataObject.sortRows(VTENANT_FILTER_DETAILS, new SortColumn[]{
                new SortColumn(Column.getColumn(VTENANT_FILTER_DETAILS, VT_OBJECT_ID), true),
                new SortColumn(Column.getColumn(VTENANT_FILTER_DETAILS, "INDEX"), true)
            });
            if (!dataObject.isEmpty()) {
                // One FILTERS entry is built per object row, with its OBJECT_TYPE_ID,
                // CUSTOM_CRITERIA and ordered filter details.
                Iterator<Row> itr = dataObject.getRows(O365_VT_OBJECTS);
                JSONArray filters = new JSONArray();
                while (itr.hasNext()) {
                    Row r = itr.next();
                    JSONObject rObj = new JSONObject();
                    rObj.put("OBJECT_TYPE_ID", r.get("OBJECT_TYPE_ID"));
                    rObj.put("CUSTOM_CRITERIA", r.get("CUSTOM_CRITERIA"));
                    Long vtVsObjectTypeId = (Long) r.get(VT_OBJECT_ID);
                    Iterator<Row> iterator = dataObject.getRows(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, VT_OBJECT_ID), vtVsObjectTypeId, QueryConstants.EQUAL));
                    List<String> columns = null;
                    JSONArray filterDetails = new JSONArray();
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        JSONObject rowObj = new JSONObject();
                        columns = row.getColumns();
                        // Query constant and column type are read from each stored row to decide
                        // whether FILTER_VALUE was wrapped when saved.
                        int queryCont = Integer.parseInt(row.get("QUERY_CONSTANT").toString());
                        int columnType = Integer.parseInt(row.get("COLUMN_TYPE").toString());
                        ColumnDataType columnDataType = ColumnDataType.getColumnDataType(columnType);
                        for (String column : columns) {
                            if (column.equalsIgnoreCase("FILTER_CONDITION")) {
                                // The stored boolean is turned back into the 1 or 0 that
                                // addUpdateVTenants accepts.
                                rowObj.put("FILTER_CONDITION", (Boolean) row.get("FILTER_CONDITION") ? 1 : 0);
                            } else if (column.equalsIgnoreCase("FILTER_VALUE") && ((queryCont == 8 || queryCont == 9) && columnDataType.isSelectObjectColumn() || columnDataType.isLicenseColumn())) {
                                // For wrapped values the inner array is returned; a null value or
                                // the text "null" is left out, so FILTER_VALUE is absent from that
                                // row.
                                if (row.get("FILTER_VALUE") != null && !row.get("FILTER_VALUE").toString().equalsIgnoreCase("null")) {
                                    JSONObject obj = new JSONObject((String) row.get("FILTER_VALUE"));
                                    rowObj.put("FILTER_VALUE", obj.getJSONArray("FILTER_VALUE"));
                                }
                            } else {
                                rowObj.put(column, row.get(column));
                            }

                        }
                        filterDetails.put(rowObj);
                    }
                    // FILTER_DETAILS is added only when the object row has filter rows, which
                    // matches how addUpdateVTenants treats a missing FILTER_DETAILS.
                    if (!filterDetails.isEmpty()) {
                        rObj.put("FILTER_DETAILS", filterDetails);
                    }
                    filters.put(rObj);
                }
                vTenant.put("FILTERS", filters);
            }
            // The delegated domains are always looked up for this single tenant id and returned
            // under DOMAIN_FILTER.
            HashSet<Long> allowedVts = new HashSet<>();
            allowedVts.add(vTenantId);
            vTenant.put("DOMAIN_FILTER", TechnicianUserHandler.getDelegatedDomains(allowedVts));
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in VirtualTenantsHandler.editVTenants", e);
        }
        return vTenant;
    }

    /**
     * Rebuilds one object type's members for every enabled tenant in scope. With a null account
     * that is all tenants except the default; otherwise it is the account's tenants. It does
     * nothing when the license lacks the virtual tenants menu. Each tenant is rebuilt in turn on
     * the calling thread, and errors are logged.
     */
    public static void updateVTenantObjects(Long accountId, String objectType) {
        try {
            LicenseManager.getInstance();
            if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANTS")) {
                return;
            }
            Criteria criteria = null;
            // A null accountId is read as all accounts; only the default tenant is excluded.
            if (accountId == null) {
                criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), getDefaultVTenantId(), QueryConstants.NOT_EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            }
            // Disabled tenants are skipped; toggleEnable rebuilds a tenant's members when it is
            // enabled again.
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "IS_ENABLED"), true, QueryConstants.EQUAL));
            logger.info("Updating vtenant objects for account " + accountId);
            DataObject dO = CommonUtil.getPersistenceLite().get(O365_VTENANT_DETAILS, criteria);
            if (!dO.isEmpty()) {
                Iterator<Row> rows = dO.getRows(O365_VTENANT_DETAILS);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // Each rebuild uses the tenant's own stored account id, even when the call
                    // covers all accounts.
                    updateVTenantObjectsForVT((Long) row.get("O365_ACCOUNT_ID"), (Long) row.get("VIRTUAL_TENANT_ID"), objectType);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    }

    /**
     * Shortcut that rebuilds only the USERS members of the account's enabled tenants.
     */
    public static void updateVTenantUsers(Long accountId) {
        updateVTenantObjects(accountId, USER_OBJECT_TYPE);
    }

    /**
     * Builds, for the account's enabled tenants (limited to vTenantIds when that list is
     * non-empty), their USERS filters in the form consumed by user filtering. The result is keyed
     * by tenant id as a string, and each entry holds the tenant name, filters and criteria
     * pattern. It returns an empty object when the license lacks the virtual tenants menu or on
     * any error.
     */
    public static JSONObject getVTenantUserFilters(Long accountId, List<Long> vTenantIds) {
        JSONObject vTenantFilters = new JSONObject();
        try {
            LicenseManager.getInstance();
            if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANTS")) {
                return vTenantFilters;
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable(O365_VTENANT_DETAILS));
            sq.addJoin(new Join(O365_VTENANT_DETAILS, O365_VT_OBJECTS, new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join(O365_VT_OBJECTS, VTENANT_FILTER_DETAILS, new String[]{VT_OBJECT_ID}, new String[]{VT_OBJECT_ID}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            // A null or empty id list applies no id restriction, so all enabled tenants of the
            // account are included.
            if (vTenantIds != null && vTenantIds.size() > 0) {
                criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantIds, QueryConstants.IN));
            }
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "IS_ENABLED"), true, QueryConstants.EQUAL));

            sq.setCriteria(criteria);
            DataObject dO = CommonUtil.getPersistenceLite().get(sq);
            if (!dO.isEmpty()) {
                Iterator<Row> rows = dO.getRows(O365_VTENANT_DETAILS);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
                    // Object rows are matched by the USERS type id; a tenant with no USERS object
                    // row is skipped and has no entry in the result.
                    HashMap<String, Long> objectTypeVsObjectTypeId = getVTObjectTypeVsObjectTypeId();
                    Long objectTypeId = objectTypeVsObjectTypeId.get(USER_OBJECT_TYPE);

                    Criteria crit = new Criteria(Column.getColumn(O365_VT_OBJECTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn(O365_VT_OBJECTS, "OBJECT_TYPE_ID"), objectTypeId, QueryConstants.EQUAL));
                    Row vtVsObjectsRow = dO.getRow(O365_VT_OBJECTS, crit);

                    if (vtVsObjectsRow == null) {
                        continue;
                    }

                    Long vtVsObjectTypeId = (Long) vtVsObjectsRow.get("VT_OBJECT_ID");

                    String pattern = (String) vtVsObjectsRow.get("CUSTOM_CRITERIA");
                    Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, VT_OBJECT_ID), vtVsObjectTypeId, QueryConstants.EQUAL));
                    List<String> columns = null;
                    JSONArray filters = new JSONArray();
                    while (filterRows.hasNext()) {
                        Row filterRow = filterRows.next();
                        JSONObject rowObj = new JSONObject();
                        columns = filterRow.getColumns();
                        int queryCont = Integer.parseInt(filterRow.get("QUERY_CONSTANT").toString());
                        int columnType = Integer.parseInt(filterRow.get("COLUMN_TYPE").toString());
                        for (String column : columns) {
                            // Only DOMAIN_IN_QUERY, MNG_LIC_GROUPS_IN_QUERY and
                            // MNG_LIC_UPN_IN_QUERY columns with query constant 8 or 9 are
                            // reshaped. Each stored item maps UNIQUE_DISPLAY_VALUE to CLIENT_VALUE
                            // and PK to both SERVER_VALUE and CONDITION_VALUE; for example
                            // {"PK":"42","UNIQUE_DISPLAY_VALUE":"a.com"} becomes
                            // {"CLIENT_VALUE":"a.com","SERVER_VALUE":"42","CONDITION_VALUE":"42"}.
                            if (column.equalsIgnoreCase("FILTER_VALUE") && (queryCont == 8 || queryCont == 9) && (columnType == ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType())) {
                                if (filterRow.get("FILTER_VALUE") != null && !filterRow.get("FILTER_VALUE").toString().equalsIgnoreCase("null")) {
                                    JSONObject obj = new JSONObject((String) filterRow.get("FILTER_VALUE"));
                                    JSONArray filterValues = obj.getJSONArray("FILTER_VALUE");
                                    JSONArray selectedObjects = new JSONArray();
                                    for (int i = 0; i < filterValues.length(); i++) {
                                        JSONObject filterValue = filterValues.getJSONObject(i);
                                        JSONObject selectedObject = new JSONObject();
                                        selectedObject.put("CLIENT_VALUE", filterValue.get("UNIQUE_DISPLAY_VALUE"));
                                        selectedObject.put("SERVER_VALUE", filterValue.get("PK"));
                                        selectedObject.put("CONDITION_VALUE", filterValue.get("PK"));
                                        selectedObjects.put(selectedObject);
                                    }
                                    rowObj.put("FILTER_VALUE", selectedObjects);
                                }
                            } else {
                                rowObj.put(column, filterRow.get(column));
                            }

                        }
                        // COLUMN_TYPE is set again as the parsed int after the column loop,
                        // replacing whatever form the stored row had.
                        rowObj.put("COLUMN_TYPE", columnType);
                        filters.put(rowObj);

                    }
                    JSONObject vTenantFilterDetails = new JSONObject();
                    vTenantFilterDetails.put("VTENANT_ID", vTenantId);
                    vTenantFilterDetails.put("VTENANT_NAME", (String) row.get("VIRTUAL_TENANT_NAME"));
                    vTenantFilterDetails.put("FILTERS", filters);
                    vTenantFilterDetails.put("CRITERIA_PATTERN", pattern);
                    // Entries are keyed by the tenant id's string form, so callers look them up
                    // with toString of the id.
                    vTenantFilters.put(vTenantId.toString(), vTenantFilterDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
        return vTenantFilters;
    }

    /**
     * Throws for the default tenant. For any user except the default admin, it also throws when
     * the tenant is delegated to that user or when that user did not create it. Otherwise it
     * returns true.
     */
    private static Boolean isPermissionAllowed(Long userId, Long vTenantId) throws Exception {
        if (vTenantId.equals(getDefaultVTenantId())) {
            throw new Exception("permission denied");
        }

        // The default admin skips both checks below and may change any tenant except the default
        // one.
        if (!userId.equals(RoleHandler.getDefaultAdminUserId())) {

            SelectQuery query = new SelectQueryImpl(Table.getTable(O365_VTENANT_DETAILS));
            query.addJoin(new Join(O365_VTENANT_DETAILS, "O365DelegatedVTenants", new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn(O365_VTENANT_DETAILS, "*"));
            query.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "*"));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
            // A user may not change a tenant that is delegated to them; the LEFT join loads the
            // tenant's delegation rows together with its details row.
            Row techRow = dataObject.getRow("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL));
            if (techRow != null) {
                throw new Exception("o365.admin.virtual_tenant.cannot_modify_logged_vt");
            }

            // Apart from the default admin, only the creator may change a tenant; a row for
            // another creator or a missing tenant both give not_authorized.
            Criteria criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "CREATED_BY"), userId, QueryConstants.EQUAL);
            Row actionRow = dataObject.getRow(O365_VTENANT_DETAILS, criteria);
            if (actionRow == null) {
                throw new Exception("o365.admin.virtual_tenant.not_authorized");
            }
        }
        return true;

    }

    /**
     * Shared by every updateVTenantObjects call, so member rebuilds run one at a time across all
     * tenants and object types, including background rebuilds.
     */
    private static final Object LOCK = new Object();

    /**
     * Turns stored filter rows into the JSON form used by updateVTenantObjects, with the same
     * conversions as getVTFilters: FILTER_CONDITION becomes 1 or 0, and wrapped FILTER_VALUE is
     * unwrapped to its array. Rows are taken in the iterator's order.
     */
    public static JSONArray getFilters(Iterator<Row> filterRows) {

        JSONArray filters = new JSONArray();
        List<String> columns = null;
        while (filterRows.hasNext()) {
            JSONObject rowObj = new JSONObject();
            Row filterRow = filterRows.next();
            columns = filterRow.getColumns();
            int queryCont = Integer.parseInt(filterRow.get("QUERY_CONSTANT").toString());
            int columnType = Integer.parseInt(filterRow.get("COLUMN_TYPE").toString());
            ColumnDataType columnDataType = ColumnDataType.getColumnDataType(columnType);
            for (String column : columns) {
                if (column.equalsIgnoreCase("FILTER_CONDITION")) {
                    rowObj.put("FILTER_CONDITION", (Boolean) filterRow.get("FILTER_CONDITION") ? 1 : 0);
                } else if (column.equalsIgnoreCase("FILTER_VALUE") && ((queryCont == 8 || queryCont == 9) && columnDataType.isSelectObjectColumn() || columnDataType.isLicenseColumn())) {
                    if (filterRow.get("FILTER_VALUE") != null && !filterRow.get("FILTER_VALUE").toString().equalsIgnoreCase("null")) {
                        JSONObject obj = new JSONObject((String) filterRow.get("FILTER_VALUE"));
                        rowObj.put("FILTER_VALUE", obj.getJSONArray("FILTER_VALUE"));
                    }
                } else {
                    rowObj.put(column, filterRow.get(column));
                }
            }
            filters.put(rowObj);
        }
        return filters;
    }

    /**
     * Rebuilds the members of every object type selected for one tenant from its stored filters
     * and pattern, one type after another on the calling thread. It does nothing without the
     * virtual tenants license menu, and errors are logged.
     */
    public static void updateVTenantObjectsForVT(Long accountId, Long vTenantId) {

        try {
            LicenseManager.getInstance();
            if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANTS")) {
                return;
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable(O365_VT_OBJECTS));
            sq.addJoin(new Join(O365_VT_OBJECTS, VTENANT_FILTER_DETAILS, new String[]{VT_OBJECT_ID}, new String[]{VT_OBJECT_ID}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(new Criteria(Column.getColumn(O365_VT_OBJECTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistenceLite().get(sq);
            if (!dO.isEmpty()) {
                Iterator<Row> itr = dO.getRows(O365_VT_OBJECTS);
                while (itr.hasNext()) {
                    Row row = itr.next();
                    Long vtVsObjectTypeId = (Long) row.get(VT_OBJECT_ID);
                    String pattern = (String) row.get("CUSTOM_CRITERIA");
                    Long objectTypeId = (Long) row.get("OBJECT_TYPE_ID");
                    Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, VT_OBJECT_ID), vtVsObjectTypeId, QueryConstants.EQUAL));
                    JSONArray filters = getFilters(filterRows);
                    HashMap<Long, String> objectTypeIdVsObjectType = getVTObjectTypeIdVsObjectType();
                    String objectType = objectTypeIdVsObjectType.get(objectTypeId);
                    updateVTenantObjects(accountId, vTenantId, objectType, filters, pattern);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    }

    /**
     * Rebuilds one object type's members for one tenant from its stored filters. Nothing happens
     * when the license menu is absent or the tenant has not selected that type.
     */
    public static void updateVTenantObjectsForVT(Long accountId, Long vTenantId, String updateObjectType) {

        try {
            LicenseManager.getInstance();
            if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANTS")) {
                return;
            }

            HashMap<String, Long> objectTypeVsObjectTypeId = getVTObjectTypeVsObjectTypeId();
            // The type name is mapped to its id through the inverted supported-objects map; an
            // unknown name gives null, which matches no object row.
            Long objectTypeId = objectTypeVsObjectTypeId.get(updateObjectType);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(O365_VT_OBJECTS));
            sq.addJoin(new Join(O365_VT_OBJECTS, VTENANT_FILTER_DETAILS, new String[]{VT_OBJECT_ID}, new String[]{VT_OBJECT_ID}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(new Criteria(Column.getColumn(O365_VT_OBJECTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(O365_VT_OBJECTS, "OBJECT_TYPE_ID"), objectTypeId, QueryConstants.EQUAL)));
            DataObject dO = CommonUtil.getPersistenceLite().get(sq);
            if (!dO.isEmpty()) {
                // A tenant has at most one object row per type, so the first row is taken.
                Row row = dO.getRow(O365_VT_OBJECTS);
                if (row != null) {
                    Long vtVsObjectTypeId = (Long) row.get(VT_OBJECT_ID);
                    String pattern = (String) row.get("CUSTOM_CRITERIA");
                    Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, VT_OBJECT_ID), vtVsObjectTypeId, QueryConstants.EQUAL));
                    JSONArray filters = getFilters(filterRows);
                    updateVTenantObjects(accountId, vTenantId, updateObjectType, filters, pattern);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    }

    /**
     * Rebuilds one object type's member table for a tenant. Under the shared lock it first deletes
     * the old member rows; without the V2 feature it also resets domain and group rows. It then
     * selects from the type's source table the rows of the account that pass the generation,
     * domain and saved filter criteria, and inserts them in batches of 500. Errors are logged, not
     * thrown, and an unknown object type does nothing.
     */
    public static void updateVTenantObjects(Long accountId, Long vTenantId, String objectType, JSONArray filterArray, String pattern) {
        String reportName = null;
        String objectTableName = null;
        String baseTableName = null;
        String[] columnList = null;
        String joinTableName = null;
        String[] joinColumnList = null;
        Criteria crit = null;
        Join join = null;
        // Users draw on the custom users report and left-join mailboxes for MAILBOX_EMAIL, so
        // users without a mailbox are kept with that value empty.
        if (objectType.equalsIgnoreCase(USER_OBJECT_TYPE)) {
            reportName = "CUSTOM_ALL_USERS_VT";
            objectTableName = O365_VTENANT_USERS;
            baseTableName = "O365Users";
            columnList = new String[]{"OBJECT_ID", "USER_PRINCIPAL_NAME", "GUID", "IDENTITY", "USER_SEQ_ID"};
            joinTableName = "O365Mailboxes";
            joinColumnList = new String[]{"MAILBOX_EMAIL"};
            join = new Join("O365Users", "O365Mailboxes", new String[]{"OBJECT_ID"}, new String[]{"EXT_OBJECT_ID"}, Join.LEFT_JOIN);
            // Only managed users or guests count, and deleted users are excluded; with delegated
            // domains the set is further limited to users in those domain ids.
            crit = new Criteria(Column.getColumn("O365Users", "MANAGED"), true, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365Users", "O365_USER_TYPE"), "Guest", QueryConstants.EQUAL, false));
            crit = crit.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, QueryConstants.EQUAL));
            ArrayList domainIdArray = getDomainIdsForVT(accountId, vTenantId);
            if (domainIdArray != null && domainIdArray.size() > 0) {
                crit = crit.and(new Criteria(Column.getColumn("O365Users", "O365_DOMAIN_ID"), domainIdArray.toArray(), QueryConstants.IN));
            }
        } else if (objectType.equalsIgnoreCase(GROUP_OBJECT_TYPE)) {
            reportName = "ALL_GROUPS";
            objectTableName = O365_VTENANT_GROUPS;
            baseTableName = "O365Groups";
            columnList = new String[]{"GROUP_ID", "DISPLAY_NAME", "EMAIL_ADDRESS"};
            // Groups are limited to the delegated domains when there are any; with the V2 feature,
            // security groups are added by an OR whatever their domain. With no delegated domains,
            // no extra group criteria apply.
            ArrayList domainIdArray = getDomainIdsForVT(accountId, vTenantId);
            if (domainIdArray != null && domainIdArray.size() > 0) {
                crit = new Criteria(Column.getColumn("O365Groups", "O365_DOMAIN_ID"), domainIdArray.toArray(), QueryConstants.IN);
                // security groups are included regardless of their domain
                if (FeatureUtil.isVTV2FeatureEnabled()) {
                    crit = crit.or(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "Security", QueryConstants.EQUAL));
                }
            }
        } else if (objectType.equalsIgnoreCase(CONTACT_OBJECT_TYPE)) {
            // Contacts, teams and SharePoint sites get no type-specific criteria; only the
            // account, generation and saved filters apply.
            reportName = "MAIL_CONTACTS";
            objectTableName = O365_VTENANT_CONTACTS;
            baseTableName = "O365Contacts";
            columnList = new String[]{"OBJECT_ID", "DISPLAY_NAME"};
        } else if (objectType.equalsIgnoreCase(TEAM_OBJECT_TYPE)) {
            reportName = "ALL_TEAMS";
            objectTableName = O365_VTENANT_TEAMS;
            baseTableName = "O365Teams";
            columnList = new String[]{"OBJECT_ID", "DISPLAY_NAME"};
        } else if (objectType.equalsIgnoreCase(SHAREPOINT_SITE_OBJECT_TYPE)) {
            reportName = "SP_SITE_COLLECTION";
            objectTableName = O365_VTENANT_SHAREPOINT_SITES;
            baseTableName = "O365SPSites";
            columnList = new String[]{"WEB_URL", "OBJECT_ID"};
        } else {
            // An unrecognised object type returns before taking the lock, so nothing is deleted.
            return;
        }

        // The delete and the refill run under the same lock, so concurrent rebuilds cannot
        // interleave their deletes and inserts.
        synchronized (LOCK) {
            logger.info("Update begin for vtenant " + objectType + " : " + vTenantId);
            Connection connection = null;
            DataSet resultSet = null;
            try {
                logger.info("deleting old entries for vtenant " + objectType + " : " + vTenantId);
                // All existing member rows of this tenant and type are deleted first; if the query
                // below fails, the table stays empty until the next rebuild.
                DeleteQuery userDelete = new DeleteQueryImpl(objectTableName);
                userDelete.setCriteria(new Criteria(Column.getColumn(objectTableName, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(userDelete);
                // Without the V2 feature, user rebuilds also clear the tenant's domain rows, which
                // are regenerated below from the users' principal names.
                if (!FeatureUtil.isVTV2FeatureEnabled() && objectType.equalsIgnoreCase(USER_OBJECT_TYPE)) {
                    DeleteQuery domainDelete = new DeleteQueryImpl(O365_VTENANT_DOMAINS);
                    domainDelete.setCriteria(new Criteria(Column.getColumn(O365_VTENANT_DOMAINS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                    CommonUtil.getPersistenceLite().delete(domainDelete);
                }
                // Without the V2 feature, group rows are rebuilt from group filters for every
                // object type. Rows of filters with column type 2502 become included groups when
                // QUERY_CONSTANT is 8 and excluded groups otherwise.
                if (!FeatureUtil.isVTV2FeatureEnabled()) {
                    CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(O365_VTENANT_GROUPS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                    HashMap<String, String> allowedGroups = new HashMap<>();
                    HashMap<String, String> rejectedGroups = new HashMap<>();
                    for (int i = 0; i < filterArray.length(); i++) {
                        JSONObject filterObject = filterArray.getJSONObject(i);
                        if (filterObject.optString("COLUMN_TYPE", null).equalsIgnoreCase("2502")) {
                            // FILTER_VALUE may arrive as text, as it comes from the stored row, or
                            // as an array; text is parsed into an array and written back into the
                            // filter JSON so the calls below can read it as one.
                            if(!(filterObject.get("FILTER_VALUE") instanceof JSONArray)){
                                filterObject.put("FILTER_VALUE",JSONUtil.parseToJSONArray(filterObject.get("FILTER_VALUE").toString()));
                            }
                            JSONArray array = filterObject.getJSONArray("FILTER_VALUE");
                            ArrayList arrayList = new ArrayList();
                            for (int index = 0; index < array.length(); index++) {
                                arrayList.add(array.getJSONObject(index).optString("PK", null));
                            }
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject obj = array.getJSONObject(j);
                                // Entries are keyed by PK, so a group repeated within or across
                                // filters of the same kind is stored once, and the last display
                                // name seen wins.
                                if (filterObject.getInt("QUERY_CONSTANT") == 8) {
                                    allowedGroups.put(obj.optString("PK", null), obj.optString("UNIQUE_DISPLAY_VALUE", null));
                                } else {
                                    rejectedGroups.put(obj.optString("PK", null), obj.optString("UNIQUE_DISPLAY_VALUE", null));
                                }
                            }
                        }
                    }
                    // Group rows are written only when at least one group was found; IS_INCLUDED
                    // records whether it came from an include or exclude filter.
                    if (!allowedGroups.isEmpty() || !rejectedGroups.isEmpty()) {
                        Row row;
                        WritableDataObject newDo = new WritableDataObject();
                        if (!allowedGroups.isEmpty()) {
                            for (String key : allowedGroups.keySet()) {
                                row = new Row(O365_VTENANT_GROUPS);
                                row.set("VIRTUAL_TENANT_ID", vTenantId);
                                row.set("GROUP_ID", key);
                                row.set("DISPLAY_NAME", (String) allowedGroups.get(key));
                                row.set("IS_INCLUDED", true);
                                newDo.addRow(row);
                            }
                        }
                        if (!rejectedGroups.isEmpty()) {
                            for (String key : rejectedGroups.keySet()) {
                                row = new Row(O365_VTENANT_GROUPS);
                                row.set("VIRTUAL_TENANT_ID", vTenantId);
                                row.set("GROUP_ID", key);
                                row.set("DISPLAY_NAME", (String) rejectedGroups.get(key));
                                row.set("IS_INCLUDED", false);
                                newDo.addRow(row);
                            }
                        }
                        CommonUtil.getPersistenceLite().update(newDo);
                    }
                }
            } catch (Exception e) {
                // A failure in the delete phase is only logged, and the refill below still runs.
                logger.log(Level.INFO, "Error in deleting old entries", e);
            }
            try {

                // The report's id and column definitions are what the filter-criteria builders in
                // ReportsActionHandler translate the saved filters against.
                Long reportId = ReportHandler.getReportId(reportName);
                DataObject columns = ReportsActionHandler.getReportColumnsDO(reportId);
                Criteria criteria = new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                // The default admin's generation row for this report and account sets a floor:
                // only source rows with GENERATION_ID at or above its REPORT_GENERATION_ID are
                // taken. Without such a row, no generation limit applies.
                Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
                if (reportGenRow != null) {
                    Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                    Criteria reportGenCriteria = new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL);
                    // Dynamic distribution groups are measured against their own report's
                    // generation. Non-dynamic groups need GENERATION_ID at or above the ALL_GROUPS
                    // generation, and dynamic ones need it at or above the
                    // DYNAMIC_DISTRIBUTION_GROUPS generation. Without a generation row for the
                    // dynamic report, dynamic groups are excluded.
                    if (objectType.equalsIgnoreCase(GROUP_OBJECT_TYPE)) {
                        reportGenCriteria = reportGenCriteria.and(new Criteria(Column.getColumn(baseTableName, "GROUP_TYPE"), "DynamicDistributionGroup", QueryConstants.NOT_EQUAL));
                        reportGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("DYNAMIC_DISTRIBUTION_GROUPS"), RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
                        if (reportGenRow != null) {
                            reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                            Criteria DDGReportGenCriteria = new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL);
                            DDGReportGenCriteria = DDGReportGenCriteria.and(new Criteria(Column.getColumn(baseTableName, "GROUP_TYPE"), "DynamicDistributionGroup", QueryConstants.EQUAL));
                            reportGenCriteria = reportGenCriteria.or(DDGReportGenCriteria);
                        }
                    }
                    criteria = criteria.and(reportGenCriteria);
                }

                // The type-specific criteria from the branches above are ANDed in last, after the
                // account and generation limits.
                if (crit != null) {
                    criteria = criteria.and(crit);
                }

                // A non-empty CUSTOM_CRITERIA pattern makes formCriteria combine the filters by
                // that pattern; otherwise getFilterCriteria combines them without a pattern.
                if (StringUtils.isNotEmpty(pattern)) {
                    criteria = DBUtil.andCriteria(criteria, ReportsActionHandler.formCriteria(reportId, filterArray, columns, pattern));
                } else {
                    criteria = DBUtil.andCriteria(criteria, ReportsActionHandler.getFilterCriteria(reportId, filterArray, columns));
                }
                logger.log(Level.FINEST, "constructed criteria in updateVTenantObjects for vTenant Id : " + vTenantId + ", ObjectType : " + objectType + ", Criteria : " + criteria.toString());
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));

                if (join != null) {
                    selectQuery.addJoin(join);
                }

                // Only the columns the member table stores are selected, plus MAILBOX_EMAIL from
                // the joined mailboxes table for users.
                selectQuery.addSelectColumns(DBUtil.getSelectColumnList(baseTableName, columnList));
                if (joinColumnList != null) {
                    selectQuery.addSelectColumns(DBUtil.getSelectColumnList(joinTableName, joinColumnList));
                }

                selectQuery.setCriteria(criteria);
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                // The query runs on a raw connection and streams rows, which the finally block
                // closes whether or not the refill succeeds.
                resultSet = relationalAPI.executeQuery(selectQuery, connection);
                int count = 0;
                WritableDataObject newDo = new WritableDataObject();
                if (resultSet != null) {
                    HashSet<String> domainList = new HashSet<>();
                    Row row;
                    while (resultSet.next()) {
                        row = new Row(objectTableName);
                        row.set("VIRTUAL_TENANT_ID", vTenantId);
                        for (String column : columnList) {
                            // Every column is copied as text through getAsString into the member
                            // row along with the tenant id.
                            row.set(column, resultSet.getAsString(column));
                        }
                        if (joinColumnList != null) {
                            for (String column : joinColumnList) {
                                row.set(column, resultSet.getAsString(column));
                            }
                        }
                        newDo.addRow(row);
                        count++;
                        // Rows are flushed every 500; 1,230 matches give writes of 500, 500 and
                        // 230, the last one after the loop.
                        if (count == 500) {
                            CommonUtil.getPersistenceLite().update(newDo);
                            newDo = new WritableDataObject();
                            count = 0;
                        }
                        if (!FeatureUtil.isVTV2FeatureEnabled() && objectType.equalsIgnoreCase(USER_OBJECT_TYPE)) {
                            String userPrincipalName = (String) row.get("USER_PRINCIPAL_NAME");
                            domainList.add(userPrincipalName.substring(userPrincipalName.indexOf("@") + 1).toLowerCase());
                        }
                    }
                    // Writes the final partial batch; when the match count is a multiple of 500
                    // nothing is left and no update is made.
                    if (count != 0) {
                        CommonUtil.getPersistenceLite().update(newDo);
                    }

                    // The collected domains are written as the tenant's domain rows; with no
                    // matched users the set is empty and no domain rows are written.
                    if (!FeatureUtil.isVTV2FeatureEnabled() && objectType.equalsIgnoreCase(USER_OBJECT_TYPE)) {
                        newDo = new WritableDataObject();
                        for (String domain : domainList) {
                            Row domainRow = new Row(O365_VTENANT_DOMAINS);
                            domainRow.set("VIRTUAL_TENANT_ID", vTenantId);
                            domainRow.set("DOMAIN_NAME", domain);
                            newDo.addRow(domainRow);
                        }
                        CommonUtil.getPersistenceLite().update(newDo);
                    }
                }
                logger.info("Update finished for vtenant " + objectType + " : " + vTenantId);
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in updating " + objectType + " for vtenant", e);
            } finally {
                DBUtil.safeClose(connection, resultSet);
            }
        }
    }

    /**
     * Returns the account domain ids for the domains delegated to this tenant, or null when it has
     * none; callers check for null and an empty list before adding a domain restriction.
     */
    private static ArrayList getDomainIdsForVT(Long accountId, Long vTenantId) {
        HashSet<Long> allowedVts = new HashSet<>();
        allowedVts.add(vTenantId);
        JSONArray domainNameArray = TechnicianUserHandler.getDelegatedDomains(allowedVts);
        ArrayList domainIdArray = null;
        if(domainNameArray.length()>0){
            domainIdArray = Office365Handler.getAccountDomainIds(accountId,domainNameArray,null);
        }
        return domainIdArray;
    }

    /**
     * Builds one page of the tenant list with navigation counts, the accounts the user may pick,
     * and for each tenant its associated technicians and technician groups. A user who is not the
     * default admin and lacks all-account access (-1) sees only tenants they created in their
     * delegated accounts. Errors are logged and return what was built so far.
     */
    public static JSONObject getVTenants(Long userId, JSONObject requestDetails) {
        JSONObject vTenants = new JSONObject();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

            Criteria criteria = null;
            HashSet<Long> delegatedAccountIds = null;
            HashMap<String, HashSet<Long>> menuVsAccounts = HDTAuthObject.getHDTAuthObject(userId).getMenuVsAccounts();
            // Without the default admin flag or the -1 all-accounts entry, the list is limited to
            // tenants created by this user in the accounts delegated to them for the
            // VIRTUAL_TENANTS menu.
            if (!HDTAuthHandler.getAuthObject().isDefaultAdmin && !menuVsAccounts.get("VIRTUAL_TENANTS").contains(-1L)) {
                delegatedAccountIds = menuVsAccounts.containsKey("VIRTUAL_TENANTS") ? menuVsAccounts.get("VIRTUAL_TENANTS") : new HashSet<>();
                criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "CREATED_BY"), userId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), delegatedAccountIds.toArray(), QueryConstants.IN));
            }
            // The account choices returned are those of getAccounts for this user and delegated
            // set, reshaped as SERVER_VALUE id and CLIENT_VALUE name pairs.
            JSONArray accounts = Office365Handler.getAccounts(userId, delegatedAccountIds);
            JSONArray delegatedAccounts = new JSONArray();
            if (accounts != null) {
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject accnt = accounts.getJSONObject(i);
                    JSONObject newAccnt = new JSONObject();
                    newAccnt.put("SERVER_VALUE", accnt.get("O365_ACCOUNT_ID"));
                    newAccnt.put("CLIENT_VALUE", accnt.get("O365_ACCOUNT"));
                    delegatedAccounts.put(newAccnt);
                }
            }
            // Each search entry adds a CONTAINS match on its column of the details table, and all
            // entries are ANDed with the access criteria.
            if (requestDetails.has("SEARCH_ARRAY")) {
                JSONArray searchArray = requestDetails.getJSONArray("SEARCH_ARRAY");
                Criteria searchCrit = null;
                for (int i = 0; i < searchArray.length(); i++) {
                    JSONObject searchObj = searchArray.getJSONObject(i);
                    Criteria localCrit = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, searchObj.optString("COLUMN_NAME", null)), searchObj.optString("SEARCH_VALUE", null), QueryConstants.CONTAINS, false);
                    searchCrit = DBUtil.andCriteria(searchCrit, localCrit);
                }
                criteria = DBUtil.andCriteria(criteria, searchCrit);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(O365_VTENANT_DETAILS));
            query.addSelectColumn(Column.getColumn(O365_VTENANT_DETAILS, "*"));
            query.setCriteria(criteria);

            // Page size defaults to 25 and page to 1; both are parsed from strings, so a
            // non-numeric value throws and returns the partly built result.
            int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0;
            recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.optString("RECORDS_PER_PAGE", null)) : 25;
            pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.optString("PAGE_NAVIGATION", null)) : 1;

            int totalCount = DBUtil.getQueryResultCount(query);
            // PAGE_NAVIGATION -1 means the last page. With 53 tenants and 25 per page, maxPageNav
            // is 2, the remainder 3 is not zero, so the page becomes 3; with exactly 50 the page
            // is 2.
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }

            // The page's first record number, counted from 1: page 3 of 25 starts at 1 + 75 - 25 =
            // 51.
            startCount = 1 + recPerPage * pageNav - recPerPage;

            // SHOW_ALL skips the range so every matching tenant is returned, though the navigation
            // still shows page-based numbers.
            if (!requestDetails.optBoolean("SHOW_ALL")) {
                query.setRange(new Range(startCount, recPerPage));
            }

            // Tenants are ordered by name; SORT_TYPE picks the direction and defaults to true.
            query.addSortColumn(new SortColumn(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), requestDetails.optBoolean("SORT_TYPE", true)));
            DataObject dO = CommonUtil.getPersistence().get(query);
            // Loads every tenant delegation with the login, account and role rows of its
            // technicians, so each tenant's technicians are found in memory instead of by one
            // query per tenant.
            SelectQuery techQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
            techQuery.addJoin(new Join("O365DelegatedVTenants", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            techQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            techQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            techQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
            techQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Logins with the PRODUCT_USER role count only under O365 authentication; logins with
            // any other role count whatever their domain.
            Criteria productCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL).and(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL);
            productCriteria = productCriteria.or(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.NOT_EQUAL);
            techQuery.setCriteria(productCriteria);
            DataObject techDO = CommonUtil.getPersistence().get(techQuery);
            List<String> tableList = new ArrayList<>();
            tableList.add("O365GroupTechnicianDelegatedVTenants");
            tableList.add("O365GroupTechnicians");
            // All group delegations and group technician rows are loaded without criteria and
            // matched to each tenant in memory.
            DataObject groupHDTDO = CommonUtil.getPersistenceLite().get(tableList, (Criteria) null);
            
            JSONArray tenantArray = null;
            if (!dO.isEmpty()) {
                tenantArray = new JSONArray();
                Iterator<Row> itr = dO.getRows(O365_VTENANT_DETAILS);
                while (itr.hasNext()) {
                    Row row = itr.next();
                    JSONObject object = new JSONObject();
                    object.put("VIRTUAL_TENANT_ID", row.get("VIRTUAL_TENANT_ID"));
                    // The default tenant is flagged by its stored name, the same resource key used
                    // by getDefaultVTenantId.
                    if (row.get("VIRTUAL_TENANT_NAME").toString().equalsIgnoreCase("o365.delegation.vtenant.default_name")) {
                        object.put("IS_DEFAULT", true);
                    }
                    object.put("VIRTUAL_TENANT_NAME", row.get("VIRTUAL_TENANT_NAME"));
                    object.put("DESCRIPTION", row.get("DESCRIPTION"));
                    object.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
                    // A tenant with no account shows the localised all-accounts text as its tenant
                    // name.
                    if (row.get("O365_ACCOUNT_ID") != null) {
                        object.put("O365_TENANT_NAME", Office365Handler.getAccountsCache((Long) row.get("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null));
                    } else {
                        object.put("O365_TENANT_NAME", rb.getString("o365.admin.technicians.delegated_object.all_accounts"));
                    }
                    object.put("PRECEDENCE", row.get("PRECEDENCE"));
                    object.put("IS_ENABLED", (Boolean) row.get("IS_ENABLED"));
                    // A set is used so a technician reached through more than one row appears
                    // once.
                    HashSet<String> associatedTechnicians = new HashSet<>();
                    if (!techDO.isEmpty()) {
                        Iterator<Row> techRows = techDO.getRows("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), row.get("VIRTUAL_TENANT_ID"), QueryConstants.EQUAL));
                        while (techRows.hasNext()) {
                            Long techUserId = (Long)techRows.next().get("USER_ID");
                            Row techUserRow = techDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techUserId, QueryConstants.EQUAL));
                            if (techUserRow != null) {
                                String domainName = (String) techUserRow.get("DOMAINNAME");
                                // Technicians under O365 authentication are listed by login name
                                // alone; others as name@domain, for example "ann@corp".
                                if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                                    associatedTechnicians.add((String) techUserRow.get("NAME"));
                                } else {
                                    associatedTechnicians.add((String) techUserRow.get("NAME") + "@" + domainName);
                                }
                            }
                        }
                    }
                    if (!groupHDTDO.isEmpty()) {
                        Iterator<Row> groupHDTRows = groupHDTDO.getRows("O365GroupTechnicianDelegatedVTenants", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "VIRTUAL_TENANT_ID"), row.get("VIRTUAL_TENANT_ID"), QueryConstants.EQUAL));
                        while (groupHDTRows.hasNext()) {
                            String groupId = (String)groupHDTRows.next().get("GROUP_ID");
                            Row groupHDTRow = groupHDTDO.getRow("O365GroupTechnicians", new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), groupId, QueryConstants.EQUAL));
                            if (groupHDTRow != null) {
                                String groupDisplayName = (String) groupHDTRow.get("DISPLAY_NAME");
                                // Group technicians are listed as "display name (group id)" so
                                // groups with the same name stay apart.
                                associatedTechnicians.add(groupDisplayName + " (" + groupId + ")");
                            }
                        }
                    }
                    object.put("ASSOCIATED_TECHNICIANS", new JSONArray(associatedTechnicians));
                    tenantArray.put(object);
                    // endCount counts rows actually placed on this page and feeds END_COUNT below.
                    endCount++;

                }
            }

            JSONObject navigation = new JSONObject();
            // START_COUNT and END_COUNT are 0 when nothing matches. Otherwise END_COUNT is the
            // rows before this page plus the rows on it: page 3 of 25 holding 3 rows gives 50 + 3
            // = 53.
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            navigation.put("END_COUNT", totalCount < 1 ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            vTenants.put("NAVIGATION", navigation);
            vTenants.put("VIRTUAL_TENANTS", tenantArray);
            vTenants.put("ACCOUNTS", delegatedAccounts);

        } catch (Exception e) {
            logger.log(Level.INFO, "Error in fetching vtenant", e);
        }
        return vTenants;
    }

    /**
     * Deletes a tenant after the same permission check as editing, but only when neither a
     * technician nor a technician group is delegated to it. Otherwise it throws the
     * associated-tenant delete message. The activity record is written after the row is deleted,
     * and a tenant that no longer exists is skipped without error.
     */
    public static void deleteVTenants(Long vTenantId) throws Exception {
        isPermissionAllowed(AuthUtil.getUserCredential().getUserId(), vTenantId);
        DataObject techDO = CommonUtil.getPersistenceLite().get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
        DataObject groupHDTDO = CommonUtil.getPersistenceLite().get("O365GroupTechnicianDelegatedVTenants", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
        // Both delegation tables must be empty for the tenant; a single delegation of either kind
        // blocks deletion.
        if (techDO.isEmpty() && groupHDTDO.isEmpty()) {
            try {
                DataObject dO = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                if (!dO.isEmpty()) {
                    Row row = dO.getRow(O365_VTENANT_DETAILS);
                    JSONObject activity = new JSONObject();
                    activity.put("TARGET", row.get("VIRTUAL_TENANT_NAME"));
                    activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long) row.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                    activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
                    activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                    activity.put("STATUS", "o365.delegation.hdt_audit.success");
                    // Only the details row is deleted explicitly.
                    dO.deleteRow(row);
                    CommonUtil.getPersistence().update(dO);
                    HDTAuditHandler.updateHDDAudit(activity, false);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception ", e);
                throw new Exception("o365.admin.virtual_tenants.delete_failed");
            }
        } else {
            throw new Exception("o365.delegation.virtual_tenants.associate_vt_delete_failed");
        }
    }

    /**
     * Flips a tenant's enabled state after the edit permission check, refusing tenants delegated
     * to a technician or group. isEnabled is the tenant's current state, so true disables it and
     * false enables it. Enabling starts a background rebuild of its members. Afterwards the auth
     * objects of its delegated technicians are reinitialised.
     */
    public static void toggleEnable(Long vTenantId, Boolean isEnabled) throws Exception {
        isPermissionAllowed(AuthUtil.getUserCredential().getUserId(), vTenantId);
        DataObject techDO = CommonUtil.getPersistenceLite().get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
        DataObject groupHDTDO = CommonUtil.getPersistenceLite().get("O365GroupTechnicianDelegatedVTenants", new Criteria(Column.getColumn("O365GroupTechnicianDelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
        if (!techDO.isEmpty() || !groupHDTDO.isEmpty()) {
            throw new Exception("o365.delegation.virtual_tenants.associate_vt_modify_failed");
        }
        try {
            DataObject dO = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            if (!dO.isEmpty()) {
                Row row = dO.getRow(O365_VTENANT_DETAILS);
                // The stored value is the negation of the argument: passing true stores IS_ENABLED
                // false.
                row.set("IS_ENABLED", !isEnabled);
                dO.updateRow(row);
                CommonUtil.getPersistence().update(dO);

                Long accountId = (Long) row.get("O365_ACCOUNT_ID");
                JSONObject activity = new JSONObject();
                activity.put("TARGET", row.get("VIRTUAL_TENANT_NAME"));
                activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(accountId).get("O365_ACCOUNT"));
                activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
                // With isEnabled true the tenant was just disabled, so DISABLE is recorded; with
                // false, ENABLE.
                activity.put("ACTIVITY_TYPE_ID", isEnabled ? HDTAuditHandler.DISABLE : HDTAuditHandler.ENABLE);
                activity.put("STATUS", "o365.delegation.hdt_audit.success");
                HDTAuditHandler.updateHDDAudit(activity, false);
                // Members are rebuilt only when enabling, because rebuild paths such as
                // updateVTenantObjects(accountId, objectType) skip disabled tenants while they
                // stay disabled. The rebuild runs on its own thread, so the method returns first.
                if (!isEnabled){
                    logger.log(Level.INFO, "Going to update vtenant objects");
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateVTenantObjectsForVT(accountId, vTenantId);
                        }
                    })).start();
                }
                // The auth object of each technician directly delegated this tenant is rebuilt.
                updateAuthObject(vTenantId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
            throw new Exception("o365.admin.virtual_tenants.update_failed");
        }
    }

    /**
     * Returns every tenant of every account, including the default one, sorted by precedence.
     */
    public static JSONArray getAllVTenants() {
        return getAllVTenants(null);
    }

    /**
     * Lists tenants, optionally for one account, in ascending PRECEDENCE order. Each tenant
     * carries both its own field names and the SERVER_VALUE and CLIENT_VALUE pair used by
     * selection lists. Errors are logged and yield the entries built so far.
     */
    public static JSONArray getAllVTenants(Long accountId) {
        JSONArray vTenantArray = new JSONArray();
        try {
            DataObject dO = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, accountId != null ? new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL) : null);
            dO.sortRows(O365_VTENANT_DETAILS, new SortColumn[]{
                new SortColumn(new Column(O365_VTENANT_DETAILS, "PRECEDENCE"), true)
            });
            if (!dO.isEmpty()) {
                Iterator<Row> itr = dO.getRows(O365_VTENANT_DETAILS);
                while (itr.hasNext()) {
                    Row row = itr.next();
                    JSONObject object = new JSONObject();
                    object.put("VIRTUAL_TENANT_ID", row.get("VIRTUAL_TENANT_ID"));
                    object.put("SERVER_VALUE", row.get("VIRTUAL_TENANT_ID"));
                    object.put("VIRTUAL_TENANT_NAME", row.get("VIRTUAL_TENANT_NAME"));
                    object.put("CLIENT_VALUE", row.get("VIRTUAL_TENANT_NAME"));
                    object.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
                    object.put("PRECEDENCE", row.get("PRECEDENCE"));
                    vTenantArray.put(object);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in fetch all vtenants", e);
        }
        return vTenantArray;
    }

    /**
     * For each details row from the iterator, returns its id and name as a selection pair with the
     * tenant's object type names. Each tenant costs one query. On an error it returns the entries
     * built before it.
     */
    public static JSONArray getVTAndItsObjectTypes(Iterator<Row> rows) {
        JSONArray vtArray = new JSONArray();
        try {
            while (rows.hasNext()) {
                JSONObject object = new JSONObject();
                Row row = rows.next();
                Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
                object.put("SERVER_VALUE", vTenantId);
                object.put("CLIENT_VALUE", row.get("VIRTUAL_TENANT_NAME"));
                JSONArray objectTypeArray = new JSONArray(getVTObjectTypes(vTenantId));
                object.put("OBJECT_TYPES", objectTypeArray);
                vtArray.put(object);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in fetching vTenant and its objectTypes", e);
        }
        return vtArray;
    }

    /**
     * Returns the object type names selected for a tenant, in row order; an id not in the
     * supported-objects map adds null, and a tenant with no object rows gives an empty list.
     */
    public static ArrayList<String> getVTObjectTypes(Long vTenantId) throws Exception {
        ArrayList<String> vtObjectTypes = new ArrayList<>();
        HashMap<Long, String> objectTypeIdVsObjectType = getVTObjectTypeIdVsObjectType();
        DataObject dObj = CommonUtil.getPersistenceLite().get(O365_VT_OBJECTS, new Criteria(Column.getColumn(O365_VT_OBJECTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            Iterator<Row> itr = dObj.getRows(O365_VT_OBJECTS);
            while (itr.hasNext()) {
                Row r = itr.next();
                vtObjectTypes.add(objectTypeIdVsObjectType.get((Long) r.get("OBJECT_TYPE_ID")));
            }
        }
        return vtObjectTypes;
    }

    /**
     * Lists the filterable columns of a report for the tenant filter editor. It skips hidden and
     * date columns, drops some SharePoint and Teams columns, localises display names and sets
     * special column types for key columns of some reports. Errors are logged and return the
     * columns gathered so far.
     */
    public static JSONArray getColumnParams(String reportName, Long userId) {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        Long reportId = ReportHandler.getReportId(reportName);
        JSONArray cols = new JSONArray();
        try {

            Criteria reportColumnsCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            // For SP_SITE_COLLECTION and ALL_TEAMS the listed result columns are left out of the
            // report's column set.
            if (reportName.equalsIgnoreCase("SP_SITE_COLLECTION")) {
                reportColumnsCriteria = reportColumnsCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), new String[]{"UNIQUE_ROLE_ASSIGNMENT", "OBJECT_ID"}, QueryConstants.NOT_IN));
            } else if (reportName.equalsIgnoreCase("ALL_TEAMS")) {
                reportColumnsCriteria = reportColumnsCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"), new String[]{"WEB_URL", "ALLOW_CHANNEL_MENTIONS", "GIPHY_CONTENT_RATING", "SHOW_IN_TEAMS_SEARCH_AND_SUGGESTIONS", "ALLOW_CUSTOM_MEMES", "ALLOW_STICKERS_AND_MEMES", "ALLOW_GIPHY", "ALLOW_TEAM_MENTIONS", "ALLOW_OWNER_DELETE_MESSAGES", "ALLOW_USER_DELETE_MESSAGES", "ALLOW_USER_EDIT_MESSAGES", "ALLOW_GUEST_DELETE_CHANNELS", "ALLOW_GUEST_CREATE_UPDATE_CHANNELS", "ALLOW_MEMBER_CREATE_UPDATE_REMOVE_CONNECTORS", "ALLOW_MEMBER_CREATE_UPDATE_REMOVE_TABS", "ALLOW_MEMBER_ADD_OR_REMOVE_APPS", "ALLOW_MEMBER_DELETE_CHANNELS", "ALLOW_MEMBER_CREATE_PRIVATE_CHANNELS", "ALLOW_MEMBER_CREATE_UPDATE_CHANNELS"}, QueryConstants.NOT_IN));
            }
            DataObject columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", reportColumnsCriteria);
            if (!columns.isEmpty()) {
                Iterator iterator = columns.getRows("O365ReportColumnDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    JSONObject columnParams = new JSONObject();
                    // Hidden columns and date-typed columns are skipped; each remaining column
                    // becomes one entry in the order the rows come back.
                    if (!(Boolean) row.get("IS_HIDDEN") && !ColumnDataType.getColumnDataType((Long) row.get("COLUMN_DATA_TYPE")).isDateColumn()) {
                        columnParams.put("COLUMN_ID", row.get("COLUMN_ID"));
                        columnParams.put("IS_SEARCH_COLUMN", row.get("IS_SEARCH_COLUMN"));
                        columnParams.put("COLUMN_NAME", row.get("RESULT_COLUMN_NAME"));
                        columnParams.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                        columnParams.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
                        columnParams.put("MANDATORY", row.get("IS_MANDATORY"));
                        columnParams.put("VISIBLE", row.get("IS_VISIBLE"));
                        columnParams.put("INDEX", row.get("COLUMN_INDEX"));
                        columnParams.put("SORT_ENABLED", row.get("SORT_ENABLED"));
                        // COLUMN_TYPE is always sent as a string, both the stored type and the
                        // overrides below, which also lets updateVTenantObjects compare it as
                        // text.
                        columnParams.put("COLUMN_TYPE", row.get("COLUMN_DATA_TYPE").toString());
                        String colName = (String) row.get("RESULT_COLUMN_NAME");

                        // For one key column of some reports, the stored type is replaced by the
                        // matching IN_QUERY type so the editor offers an object picker for it. For
                        // MAIL_CONTACTS and MOBILE_DEVICES that column is also marked searchable.
                        if (reportName.equalsIgnoreCase("ALL_GROUPS") && colName.equalsIgnoreCase("GROUP_ID")) {
                            columnParams.put("COLUMN_TYPE", String.valueOf(ColumnDataType.GROUP_IN_QUERY.getColumnDataType()));
                        } else if (reportName.equalsIgnoreCase("MAIL_CONTACTS") && colName.equalsIgnoreCase("OBJECT_ID")) {
                            columnParams.put("IS_SEARCH_COLUMN", true);
                            columnParams.put("COLUMN_TYPE", String.valueOf(ColumnDataType.CONTACT_IN_QUERY.getColumnDataType()));
                        } else if (reportName.equalsIgnoreCase("ALL_TEAMS") && colName.equalsIgnoreCase("OBJECT_ID")) {
                            columnParams.put("COLUMN_TYPE", String.valueOf(ColumnDataType.TEAM_IN_QUERY.getColumnDataType()));
                        } else if (reportName.equalsIgnoreCase("MOBILE_DEVICES") && colName.equalsIgnoreCase("OBJECT_ID")) {
                            columnParams.put("IS_SEARCH_COLUMN", true);
                            columnParams.put("COLUMN_TYPE", String.valueOf(ColumnDataType.DEVICE_IN_QUERY.getColumnDataType()));
                        } else if (reportName.equalsIgnoreCase("PUBLIC_FOLDERS") && colName.equalsIgnoreCase("ENTRY_ID")) {
                            columnParams.put("COLUMN_TYPE", String.valueOf(ColumnDataType.PUBLIC_FOLDER_IN_QUERY.getColumnDataType()));
                        } else if (reportName.equalsIgnoreCase("SP_SITE_COLLECTION") && colName.equalsIgnoreCase("WEB_URL")) {
                            columnParams.put("COLUMN_TYPE", String.valueOf(ColumnDataType.SHAREPOINT_SITE_IN_QUERY.getColumnDataType()));
                        }
                        cols.put(columnParams);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in fetch column details", e);
        }
        return cols;
    }

    /**
     * Reinitialises the HDT auth object of every user directly delegated the tenant, so changes to
     * it take effect for those users. Errors are logged.
     */
    public static void updateAuthObject(Long vTenantID){
        try {
            DataObject techDO = CommonUtil.getPersistence().get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantID, QueryConstants.EQUAL));
            if (!techDO.isEmpty()) {
                Iterator<Row> techRows = techDO.getRows("O365DelegatedVTenants");
                while (techRows.hasNext()) {
                    Long techUserId = (Long)techRows.next().get("USER_ID");
                    HDTAuthObject.reinitHDTAuthObject(techUserId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
    }

    /**
     * Returns the ids of tenants whose user member table holds the given principal name. The list
     * may repeat an id if the name appears more than once in one tenant, and it is empty on no
     * match or error.
     */
    public static List<Long> getVTenantsForUser(String upn) {
        List<Long> vTenantIds = new ArrayList<>();
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get(O365_VTENANT_USERS, new Criteria(Column.getColumn(O365_VTENANT_USERS, "USER_PRINCIPAL_NAME"), upn, QueryConstants.EQUAL, false));
            if(!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows(O365_VTENANT_USERS);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    vTenantIds.add((Long) row.get("VIRTUAL_TENANT_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return vTenantIds;
    }

    /**
     * USERS variant of getVTObjectCriteria with the default principal-name matching.
     */
    public static Criteria getVTUserCriteria(HashSet<Long> vTenantIds, Column column) {
        return getVTObjectCriteria(vTenantIds, column, USER_OBJECT_TYPE);
    }

    /**
     * Builds the object criteria with no column type hint, so each type uses its default member
     * column.
     */
    public static Criteria getVTObjectCriteria(HashSet<Long> vTenantIds, Column column, String objectType) {
        return getVTObjectCriteria(vTenantIds, column, objectType, null);
    }

    /**
     * Uses principal names rather than USER_SEQ_ID for users unless the column type says
     * otherwise.
     */
    public static Criteria getVTObjectCriteria(HashSet<Long> vTenantIds, Column column, String objectType, ColumnDataType columnType) {
        return getVTObjectCriteria(vTenantIds, column, objectType, columnType, false);
    }

    /**
     * Returns a criteria "column IN (member column of the tenants' member table)" that limits a
     * query to the objects of the given tenants. It returns null, meaning no limit, when virtual
     * tenants are not supported, when the set holds the default tenant or -1, or when the object
     * type is unknown. columnType and intCriteria choose which member column is compared.
     */
    public static Criteria getVTObjectCriteria(HashSet<Long> vTenantIds, Column column, String objectType, ColumnDataType columnType, boolean intCriteria) {
        Criteria criteria = null;
        // The default tenant id or the sentinel -1 in the set yields null, so callers apply no
        // tenant restriction at all.
        if (isVirtualTenantSupported() && !vTenantIds.contains(getDefaultVTenantId()) && !vTenantIds.contains(-1L)) {
        String objectTableName = null;
        String objectColumnName = null;
        Criteria subQueryCriteria = null;
        // For users the member column follows the caller's column. Principal name is the default
        // and USER_SEQ_ID replaces it when intCriteria is set. IDENTITY, OBJECT_ID and MAIL_ID
        // pick those columns, and MAIL_ID also builds a not-null criteria on MAILBOX_EMAIL.
        if(objectType.equalsIgnoreCase(USER_OBJECT_TYPE)) {
            objectTableName = O365_VTENANT_USERS;
            objectColumnName = "USER_PRINCIPAL_NAME";
            if(intCriteria){
                objectColumnName = "USER_SEQ_ID";
            }
            if(columnType != null) {
                switch (columnType) {
                    case IDENTITY:
                        objectColumnName = "IDENTITY";
                        break;
                    case OBJECT_ID:
                        // When the caller's column comes from the table aliased
                        // O365MailTrafficTopSummary, an OBJECT_ID column is matched against
                        // mailbox addresses instead of object ids.
                        objectColumnName = "O365MailTrafficTopSummary".equalsIgnoreCase(column.getTableAlias()) ? "MAILBOX_EMAIL" : "OBJECT_ID";
                        break;
                    case MAIL_ID:
                        objectColumnName = "MAILBOX_EMAIL";
                        subQueryCriteria = new Criteria(Column.getColumn(objectTableName, objectColumnName),null,QueryConstants.NOT_EQUAL);
                        break;
                    default:
                        objectColumnName = "USER_PRINCIPAL_NAME";
                        if(intCriteria){
                            objectColumnName = "USER_SEQ_ID";
                        }
                        break;
                }
            }

            } else if (objectType.equalsIgnoreCase(GROUP_OBJECT_TYPE)) {
                objectTableName = O365_VTENANT_GROUPS;
                objectColumnName = "GROUP_ID";
                if(columnType != null) {
                    switch (columnType) {
                        case MAIL_ID:
                            objectColumnName = "EMAIL_ADDRESS";
                            subQueryCriteria = new Criteria(Column.getColumn(objectTableName, objectColumnName),null,QueryConstants.NOT_EQUAL);
                            break;
                        default:
                            objectColumnName = "GROUP_ID";
                            break;
                    }
                }
            } else if (objectType.equalsIgnoreCase(CONTACT_OBJECT_TYPE)) {
                objectTableName = O365_VTENANT_CONTACTS;
                objectColumnName = "OBJECT_ID";
            } else if (objectType.equalsIgnoreCase(TEAM_OBJECT_TYPE)) {
                objectTableName = O365_VTENANT_TEAMS;
                objectColumnName = "OBJECT_ID";
            } else if (objectType.equalsIgnoreCase(SHAREPOINT_SITE_OBJECT_TYPE)) {
                objectTableName = O365_VTENANT_SHAREPOINT_SITES;
                objectColumnName = "WEB_URL";
            } else {
                // An object type not listed gives null, meaning no restriction.
                return criteria;
            }
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable(objectTableName));
                query.addSelectColumn(Column.getColumn(objectTableName, objectColumnName));
                if(subQueryCriteria != null) {
                    query.setCriteria(subQueryCriteria);
                }
                // The subquery selects member values of every tenant in the set, so an object in
                // any of them passes.
                query.setCriteria(new Criteria(Column.getColumn(objectTableName, "VIRTUAL_TENANT_ID"), vTenantIds.toArray(), QueryConstants.IN));
                DerivedColumn dc = new DerivedColumn(objectColumnName, query);
                // The subquery is wrapped as a derived column and compared with IN, so the
                // database evaluates membership without loading member rows into memory.
                criteria = new Criteria(column, dc, QueryConstants.IN, false);
                logger.log(Level.FINEST,"constructed criteria in getVTObjectCriteria for vTenantIds : " + vTenantIds.toString() + " ObjectType : " + objectType + " Criteria : " + criteria + " subquery : " + dc.toString());
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return criteria;
    }

    /**
     * GROUPS variant of getVTObjectCriteria matching on GROUP_ID.
     */
    public static Criteria getVTGroupCriteria(HashSet<Long> vTenant, Column column) {
        return getVTObjectCriteria(vTenant, column, GROUP_OBJECT_TYPE);
    }

    /**
     * Returns "column IN (distinct domain names of the given tenants)", or null when those tenants
     * have no domain rows or on error, so an empty domain list applies no restriction instead of
     * matching nothing.
     */
    public static Criteria getVTDomainCriteria(HashSet vTenant, Column column) {
        Criteria criteria = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(O365_VTENANT_DOMAINS));
            query.addSelectColumn(Column.getColumn(O365_VTENANT_DOMAINS, "DOMAIN_NAME").distinct());
            query.setCriteria(new Criteria(Column.getColumn(O365_VTENANT_DOMAINS, "VIRTUAL_TENANT_ID"), vTenant.toArray(), QueryConstants.IN));
            // The count is run first only to decide whether to return a criteria at all.
            int count = DBUtil.getQueryResultCount(query);
            if (count > 0) {
                DerivedColumn dc = new DerivedColumn("DOMAIN_NAME", query);
                criteria = new Criteria(column, dc, QueryConstants.IN, true);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return criteria;
    }

    /**
     * Reports whether virtual tenants may be used: the license must list VIRTUAL_TENANTS under
     * DELEGATION and the product parameter VIRTUAL_TENANT_ENABLED must parse as true. The result
     * is cached. A cached false is returned without any checks, while a cached true re-checks the
     * license each call.
     */
    public static Boolean isVirtualTenantSupported() {
        try {
            // Once computed, false stays until toggleVTenants or resetVTSupport clears the cache;
            // true is confirmed against the license on every call.
            if (is_vt_supported != null) {
                if (!is_vt_supported) {
                    return false;
                }
                LicenseManager.getInstance();
                return LicenseManager.moduleVsMenu.containsKey("DELEGATION") && LicenseManager.moduleVsMenu.get("DELEGATION").contains("VIRTUAL_TENANTS");
            }
            // The flag is set to false before checking, so an unlicensed product, a missing
            // parameter or an exception leaves a cached false.
            is_vt_supported = false;
            LicenseManager.getInstance();
            if (LicenseManager.moduleVsMenu.containsKey("DELEGATION") && LicenseManager.moduleVsMenu.get("DELEGATION").contains("VIRTUAL_TENANTS")) {
                String isEnabled = CommonUtil.getProductParamValue("VIRTUAL_TENANT_ENABLED");
                if (isEnabled != null) {
                    is_vt_supported = Boolean.valueOf(isEnabled);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception  ", e);
        }
        return is_vt_supported;
    }

    /**
     * Stores the new setting in the product parameter and clears the support cache so the next
     * check reads it again. Enabling also converts existing domain delegations into tenants and
     * clears the HDT auth objects. An activity record is written either way, and errors are only
     * logged.
     */
    public static void toggleVTenants(Boolean isEnable) {
        try {
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "VIRTUAL_TENANT_ENABLED", isEnable.toString());
            // Clearing the cache here makes the next isVirtualTenantSupported call read the
            // parameter just written.
            is_vt_supported = null;
            // Only enabling converts delegations; disabling leaves existing tenants and
            // delegations unchanged.
            if (isEnable) {
                updateExistingDelegation();
                HDTAuthObject.clearAuthObject();
            }
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
            activity.put("TARGET", rb.getString("o365.common.text.product_short_name"));
            activity.put("ACTIVITY_TYPE_ID", isEnable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
            activity.put("STATUS", "o365.delegation.hdt_audit.success");
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception "+e);
        }
    }

    /**
     * Sets the precedence of the account's tenants from a JSON map keyed by tenant id as a string,
     * for example {"12":1,"15":2}. Tenants not in the map keep their value, and ids of other
     * accounts are ignored. Errors are logged.
     */
    public static void updateVTenantsPrecedence(JSONObject vtenantVsPrecedenceOrder, Long accId) {
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            Iterator itr = dataObject.getRows(O365_VTENANT_DETAILS);
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                String vTenantId = r.get("VIRTUAL_TENANT_ID").toString();
                if (vtenantVsPrecedenceOrder.has(vTenantId)) {
                    r.set("PRECEDENCE", vtenantVsPrecedenceOrder.getLong(vTenantId));
                    dataObject.updateRow(r);
                }
            }
            CommonUtil.getPersistenceLite().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    }

    /**
     * Clears the cached support flag so the next isVirtualTenantSupported call reads the license
     * and product parameter again.
     */
    public static void resetVTSupport() {
        is_vt_supported = null;
    }

    /**
     * Picks the conversion of existing domain delegations for the active feature level: with V2
     * the generic converter runs for technician rows with numbering from 1, and otherwise the V1
     * converter runs.
     */
    private static void updateExistingDelegation() {
        int i = 1;

        if (FeatureUtil.isVTV2FeatureEnabled()) {
            updateExistingUserGroupDelegation("ADSTechnicianDelegatedObjects", "O365DelegatedVTenants", "USER_ID", i);
        } else {
            updateExistingV1Delegation();
        }
    }

    /**
     * Turns each technician's domain delegation for one account into a tenant named "Delegated
     * Domains N". Each tenant has a USERS object with one domain filter, and the technician's
     * delegation rows for that account are pointed at it. The users are then rebuilt and all
     * loaded domain delegation rows are removed. Errors are logged and stop the conversion where
     * they occur.
     */
    private static void updateExistingV1Delegation() {
        try {
            // Keyed by technician user id and account, each cell holds that pair's delegated
            // domain names, so each pair becomes exactly one tenant.
            HashBasedTable<Long, String, HashSet<String>> userDomains = HashBasedTable.create();
            DataObject domainDO = CommonUtil.getPersistence().get("O365Domains", (Criteria) null);
            DataObject delagtedDO = CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false));
            DataObject vTenantDO = CommonUtil.getPersistence().get("O365DelegatedVTenants", (Criteria) null);
            if (!delagtedDO.isEmpty()) {
                Iterator<Row> rows = delagtedDO.getRows("ADSTechnicianDelegatedObjects");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long userId = (Long) row.get("USER_ID");
                    String account = (String) row.get("DOMAIN_NAME");
                    String domain = (String) row.get("OBJECT_VALUE");
                    // The first domain of a pair creates its set, and later ones are added to it.
                    if (userDomains.contains(userId, account)) {
                        userDomains.get(userId, account).add(domain);
                    } else {
                        userDomains.put(userId, account, new HashSet<>());
                        userDomains.get(userId, account).add(domain);
                    }
                }
            }
            // Tenants are numbered in the order cells are visited: "Delegated Domains 1",
            // "Delegated Domains 2", and so on.
            String vTenantName = "Delegated Domains ";
            int i = 1;
            for (com.google.common.collect.Table.Cell<Long, String, HashSet<String>> cell : userDomains.cellSet()) {
                Long userId = cell.getRowKey();
                String account = cell.getColumnKey();
                // The account name is matched against O365Domains rows to find its account id; a
                // name with no such row makes getRow return null and ends the conversion in the
                // catch block.
                Long accId = (Long) domainDO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), account, QueryConstants.EQUAL, false)).get("O365_ACCOUNT_ID");
                JSONArray filterArray = new JSONArray();
                Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), cell.getValue().toArray(), QueryConstants.IN, false);
                c = c.and(new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL, false));
                Iterator<Row> iterator = domainDO.getRows("O365Domains", c);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String domainName = (String) row.get("DOMAIN_NAME");
                    Long domainId = (Long) row.get("O365_DOMAIN_ID");
                    // Each selected domain becomes an item in the picker's stored shape: PK is the
                    // domain id as text and UNIQUE_DISPLAY_VALUE the domain name.
                    JSONObject object = new JSONObject();
                    object.put("DATA", new JSONArray().put(domainName));
                    object.put("UNIQUE_DISPLAY_VALUE", domainName);
                    object.put("PK", domainId.toString());
                    object.put("TARGET_TYPE", "DOMAINS");
                    object.put("selected", true);
                    filterArray.put(object);
                }
                WritableDataObject newDO = new WritableDataObject();
                Row row = new Row(O365_VTENANT_DETAILS);
                row.set("VIRTUAL_TENANT_NAME", vTenantName + i);
                i++;
                row.set("O365_ACCOUNT_ID", accId);
                // Every converted tenant gets PRECEDENCE 1 rather than a value after the account's
                // last tenant.
                row.set("PRECEDENCE", 1);
                row.set("DESCRIPTION", "o365.delegation.vtenant.domain_delegation_default_desc");
                newDO.addRow(row);
                // The details row is added on its own first so the tenant exists before the object
                // and filter rows that use its id are added to the same DataObject.
                CommonUtil.getPersistenceLite().add(newDO);
                Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
                // The USERS type id is read from the supported-objects table; without a USERS row
                // getFirstRow gives null and the conversion stops with an exception.
                Row userObjectRow = CommonUtil.getPersistenceLite().get("O365VTSupportedObjects", new Criteria(Column.getColumn("O365VTSupportedObjects", "OBJECT_TYPE"), "USERS", QueryConstants.EQUAL)).getFirstRow("O365VTSupportedObjects");
                Long userObjectTypeId = (Long) userObjectRow.get("OBJECT_TYPE_ID");
                Row vtObjectsRow = new Row(O365_VT_OBJECTS);
                vtObjectsRow.set("VIRTUAL_TENANT_ID", vTenantId);
                vtObjectsRow.set("OBJECT_TYPE_ID", userObjectTypeId);
                newDO.addRow(vtObjectsRow);
                Object vtObjectId = vtObjectsRow.get("VT_OBJECT_ID");
                // One domain filter on O365Users.O365_DOMAIN_ID with query constant 8 holds all
                // the selected domains wrapped under FILTER_VALUE, matching what addUpdateVTenants
                // stores.
                Row filterRow = new Row(VTENANT_FILTER_DETAILS);
                filterRow.set("VIRTUAL_TENANT_ID", vTenantId);
                filterRow.set("TABLE_NAME", "O365Users");
                filterRow.set("COLUMN_NAME", "O365_DOMAIN_ID");
                filterRow.set("COLUMN_TYPE", "2501");
                filterRow.set("FILTER_VALUE", new JSONObject().put("FILTER_VALUE", filterArray));
                filterRow.set("QUERY_CONSTANT", 8);
                filterRow.set("FILTER_CONDITION", 0);
                filterRow.set("INDEX", 1);
                filterRow.set(VT_OBJECT_ID, vtObjectId);
                newDO.addRow(filterRow);
                // The technician's delegation rows for this account are pointed at the new tenant.
                Iterator<Row> roleArray = vTenantDO.getRows("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), account, QueryConstants.EQUAL, false)));
                while (roleArray.hasNext()) {
                    Row oldRow = roleArray.next();
                    oldRow.set("VIRTUAL_TENANT_ID", vTenantId);
                    vTenantDO.updateRow(oldRow);
                }
                // The object and filter rows and the re-pointed delegations are saved before the
                // users are rebuilt, since the rebuild reads the stored filters.
                CommonUtil.getPersistence().update(newDO);
                CommonUtil.getPersistence().update(vTenantDO);
                // USERS members are computed right away from the stored domain filter.
                updateVTenantObjectsForVT(accId, vTenantId, USER_OBJECT_TYPE);
            }
            // The converted domain delegation rows are removed.
            delagtedDO.deleteRows("ADSTechnicianDelegatedObjects", (Criteria) null);
            CommonUtil.getPersistence().update(delagtedDO);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * V2 conversion, generic over the delegated-objects table, the delegated-tenants table and the
     * owner column. For each owner and account it makes a "Delegated Domains N" tenant with domain
     * rows and an object row for every supported type. It rebuilds every type and points the
     * owner's delegations at the tenant. It returns the next unused number, so a later call can
     * continue the numbering.
     */
    private static int updateExistingUserGroupDelegation(String delegatedObjectsTable, String delegatedTenantsTable, String objectsId, int i) {
        try {
            HashBasedTable<Object, String, HashSet<String>> userDomains = HashBasedTable.create();
            DataObject domainDO = CommonUtil.getPersistenceLite().get("O365Domains", (Criteria) null);
            DataObject delagtedDO = CommonUtil.getPersistenceLite().get(delegatedObjectsTable, new Criteria(Column.getColumn(delegatedObjectsTable, "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false));
            DataObject vTenantDO = CommonUtil.getPersistenceLite().get(delegatedTenantsTable, (Criteria) null);
            if (!delagtedDO.isEmpty()) {
                Iterator<Row> rows = delagtedDO.getRows(delegatedObjectsTable);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // The owner key is read from the column named by objectsId and kept as Object,
                    // so the same code serves tables with different owner columns.
                    Object objectId = row.get(objectsId);
                    String account = (String) row.get("DOMAIN_NAME");
                    String domain = (String) row.get("OBJECT_VALUE");
                    if (userDomains.contains(objectId, account)) {
                        userDomains.get(objectId, account).add(domain);
                    } else {
                        userDomains.put(objectId, account, new HashSet<>());
                        userDomains.get(objectId, account).add(domain);
                    }
                }
            }
            String vTenantName = "Delegated Domains ";
            for (com.google.common.collect.Table.Cell<Object, String, HashSet<String>> cell : userDomains.cellSet()) {
                Object objectId = cell.getRowKey();
                String account = cell.getColumnKey();
                Long accId = (Long) domainDO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), account, QueryConstants.EQUAL, false)).get("O365_ACCOUNT_ID");
                JSONArray filterArray = new JSONArray();
                JSONArray domainNameArray = new JSONArray();

                Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), cell.getValue().toArray(), QueryConstants.IN, false);
                c = c.and(new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL, false));
                Iterator<Row> iterator = domainDO.getRows("O365Domains", c);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    JSONObject object = new JSONObject();
                    object.put("SERVER_VALUE", row.get("O365_DOMAIN_ID").toString());
                    object.put("CLIENT_VALUE", row.get("DOMAIN_NAME"));
                    filterArray.put(object);
                    domainNameArray.put(row.get("DOMAIN_NAME"));
                }
                WritableDataObject newDO = new WritableDataObject();
                Row row = new Row(O365_VTENANT_DETAILS);
                JSONObject filter = new JSONObject();
                row.set("VIRTUAL_TENANT_NAME", vTenantName + i);
                i++;
                row.set("O365_ACCOUNT_ID", accId);
                row.set("PRECEDENCE", 1);
                row.set("DESCRIPTION", "o365.delegation.vtenant.domain_delegation_default_desc");
                newDO.addRow(row);
                CommonUtil.getPersistenceLite().add(newDO);
                Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");

                // Each matched domain becomes one domain row of the new tenant, saved before the
                // member rebuilds in the loop below run.
                WritableDataObject domainDo = new WritableDataObject();
                for (int z = 0; z < domainNameArray.length(); z++) {
                    Row domainRow = new Row(O365_VTENANT_DOMAINS);
                    domainRow.set("VIRTUAL_TENANT_ID", vTenantId);
                    domainRow.set("DOMAIN_NAME", domainNameArray.optString(z, null));
                    domainDo.addRow(domainRow);
                }
                CommonUtil.getPersistenceLite().update(domainDo);
                // The tenant gets an object row for every supported type; the rows have no filters
                // or custom criteria.
                HashMap<String, Long> objectTypeVsObjectTypeId = getVTObjectTypeVsObjectTypeId();
                for (String objectType : objectTypeVsObjectTypeId.keySet()) {
                    Row vtVsReportRow = new Row(O365_VT_OBJECTS);
                    vtVsReportRow.set("VIRTUAL_TENANT_ID", vTenantId);
                    vtVsReportRow.set("OBJECT_TYPE_ID", objectTypeVsObjectTypeId.get(objectType));
                    newDO.addRow(vtVsReportRow);
                    // Each type's members are rebuilt at once with no filters or pattern, and this
                    // runs before the object rows in newDO are persisted.
                    updateVTenantObjects(accId, vTenantId, objectType, new JSONArray(), null);
                }
                // The owner's delegations for this account are pointed at the new tenant.
                Iterator<Row> roleArray = vTenantDO.getRows(delegatedTenantsTable, new Criteria(Column.getColumn(delegatedTenantsTable, objectsId), objectId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(delegatedTenantsTable, "DELEGATED_TENANT"), account, QueryConstants.EQUAL, false)));
                while (roleArray.hasNext()) {
                    Row oldRow = roleArray.next();
                    oldRow.set("VIRTUAL_TENANT_ID", vTenantId);
                    vTenantDO.updateRow(oldRow);
                }
                CommonUtil.getPersistence().update(newDO);
                CommonUtil.getPersistence().update(vTenantDO);
            }
            delagtedDO.deleteRows(delegatedObjectsTable, (Criteria) null);
            CommonUtil.getPersistence().update(delagtedDO);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // The counter after the last tenant created; if an exception stopped the loop, the value
        // returned is still the initial argument.
        return i;
    }

    /**
     * Describes each visible supported object type in PRIORITY order for the tenant editor,
     * copying its non-null columns. The display name is localised, and the report name is given
     * with that report's filterable columns for the current credential's user. Errors are logged
     * and return the entries built so far.
     */
    public static JSONArray getVTObjectDetails() {
        JSONArray tabDetails = new JSONArray();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            Criteria criteria = new Criteria(Column.getColumn(O365_VT_SUPPORTED_OBJECTS, "IS_VISIBLE"), true, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(O365_VT_SUPPORTED_OBJECTS, criteria);
            dataObject.sortRows(O365_VT_SUPPORTED_OBJECTS, new SortColumn[]{new SortColumn(Column.getColumn(O365_VT_SUPPORTED_OBJECTS, "PRIORITY"), true)});
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows(O365_VT_SUPPORTED_OBJECTS);
                while (iterator.hasNext()) {
                    JSONObject tab = new JSONObject();
                    Row row = iterator.next();
                    List<String> columns = row.getColumns();
                    for (String column : columns) {
                        // Null columns are left out of the entry rather than sent as null.
                        if (row.get(column) != null) {
                            if (column.equalsIgnoreCase("OBJECT_DISPLAY_NAME")) {
                                tab.put(column, rb.getString((String) row.get(column)));
                            } else if (column.equalsIgnoreCase("REPORT_NAME")) {
                                String reportName = (String) row.get("REPORT_NAME");
                                tab.put("COLUMN_DETAILS", getColumnParams(reportName, AuthUtil.getUserCredential().getUserId()));
                                tab.put("REPORT_NAME", reportName);
                            } else {
                                tab.put(column, row.get(column));
                            }
                        }
                    }
                    tabDetails.put(tab);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in fetching vtenant Objects", e);
        }
        return tabDetails;
    }

    /**
     * Returns the shared cache mapping each visible supported object type id to its name. The
     * cache is filled from the database the first time it is empty, and the same map instance is
     * returned to every caller.
     */
    public static HashMap<Long, String> getVTObjectTypeIdVsObjectType() {
        // Filling happens only while the map is empty, so an empty table or a failed load is
        // retried on the next call.
        if (vtObjectTypeIdVsObjectType.isEmpty()) {
            try {
                Criteria criteria = new Criteria(Column.getColumn(O365_VT_SUPPORTED_OBJECTS, "IS_VISIBLE"), true, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistenceLite().get(O365_VT_SUPPORTED_OBJECTS, criteria);
                dataObject.sortRows(O365_VT_SUPPORTED_OBJECTS, new SortColumn[]{new SortColumn(Column.getColumn(O365_VT_SUPPORTED_OBJECTS, "PRIORITY"), true)});
                if (!dataObject.isEmpty()) {
                    Iterator<Row> iterator = dataObject.getRows(O365_VT_SUPPORTED_OBJECTS);
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        vtObjectTypeIdVsObjectType.put((Long) row.get("OBJECT_TYPE_ID"), (String) row.get("OBJECT_TYPE"));
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in fetching vtenant Objects", e);
            }
        }
        return vtObjectTypeIdVsObjectType;
    }

    /**
     * Inverts the cached id-to-name map into a new name-to-id map on every call; callers may
     * change it without touching the cache.
     */
    public static HashMap<String, Long> getVTObjectTypeVsObjectTypeId() {
        HashMap<String, Long> objectTypeVsObjectTypeId = new HashMap<>();
        for (Map.Entry<Long, String> entry : getVTObjectTypeIdVsObjectType().entrySet()) {
            objectTypeVsObjectTypeId.put(entry.getValue(), entry.getKey());
        }
        return objectTypeVsObjectTypeId;
    }

    /**
     * Returns true when any of the given tenants has at least one group member row, by counting
     * those rows. An error is logged and returns false.
     */
    public static Boolean isGroupVTenant(HashSet<Long> vTenants) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(O365_VTENANT_GROUPS));
            selectQuery.addSelectColumn(Column.getColumn(O365_VTENANT_GROUPS, "VIRTUAL_TENANT_ID", "DISTINCT_COUNT").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn(O365_VTENANT_GROUPS, "VIRTUAL_TENANT_ID"), vTenants.toArray(), QueryConstants.IN));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            Long count = 0L;
            // The count query yields a single row; the loop keeps its value, and with no row the
            // count stays 0.
            while (dataSet.next()) {
                count = dataSet.getAsLong(1);
            }
            return count > 0;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return false;
    }
}
