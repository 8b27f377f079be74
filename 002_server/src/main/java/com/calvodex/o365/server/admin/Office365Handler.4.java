package com.calvodex.o365.server.admin;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Office365Handler {

    private static Logger logger = Logger.getLogger("O365Logger");

    public static JSONArray getAccountDomainNames(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) {
        JSONArray domains = null;
        try {
            DataObject domainDO = getAccountDomainDO(accountId, domainNames, onlyVerifiedDomains);
            if (!domainDO.isEmpty()) {
                domains = new JSONArray();
                Iterator<Row> itr = domainDO.getRows("O365Domains");
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    domains.put(domainRow.get("DOMAIN_NAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domains;
    }

    public static ArrayList getAccountDomainIds(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) {
        ArrayList domainIds = null;
        try {
            DataObject domainDO = getAccountDomainDO(accountId, domainNames, onlyVerifiedDomains);
            if (!domainDO.isEmpty()) {
                domainIds = new ArrayList();
                Iterator<Row> itr = domainDO.getRows("O365Domains");
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    domainIds.add(domainRow.get("O365_DOMAIN_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domainIds;
    }

    public static String getAccountInitialDomain(Long accountId) {
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, 0).and(Column.getColumn("O365Domains", "IS_INITIAL"), true, 0));
            if (dObj.isEmpty()) {
                return null;
            }
            Row row = dObj.getFirstRow("O365Domains");
            return (String) row.get("DOMAIN_NAME");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    public static JSONObject getAccountDomains(JSONObject requestDetails) {
        JSONObject dataModel = new JSONObject();
        JSONArray domains = null;
        try {
            Long accountId = requestDetails.getLong("ACCOUNT_ID");
            Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, 0);
            c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", 0, false));
            if (requestDetails.has("SEARCH_VALUE")) {
                c = c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), requestDetails.optString("SEARCH_VALUE", null), 12, false));
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Domains"));
            query.addSelectColumn(Column.getColumn("O365Domains", "*"));
            query.setCriteria(c);
            int recPerPage = 10;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            recPerPage = (requestDetails.has("DOMAIN_RECORDS_PER_PAGE")) ? Integer.parseInt(requestDetails.optString("DOMAIN_RECORDS_PER_PAGE", null)) : 10;
            pageNav = (requestDetails.has("DOMAIN_PAGE_NAVIGATION")) ? Integer.parseInt(requestDetails.optString("DOMAIN_PAGE_NAVIGATION", null)) : 1;
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            // -1 or a page past the end falls back to the last page
            if ((pageNav == -1) || (pageNav > maxPageNav)) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            startCount = 1 + recPerPage * pageNav - recPerPage;
            query.setRange(new Range(startCount, recPerPage));
            query.addSortColumn(new SortColumn(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), false));
            DataObject domainDO = CommonUtil.getPersistence().get(query);
            if (!domainDO.isEmpty()) {
                domains = new JSONArray();
                Iterator<Row> itr = domainDO.getRows("O365Domains");
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    JSONObject domainDetails = new JSONObject();
                    domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
                    domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
                    domainDetails.put("STATUS", domainRow.get("STATUS"));
                    domains.put(domainDetails);
                    ++endCount;
                }
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("DOMAIN_RECORDS_PER_PAGE", recPerPage);
            navigation.put("DOMAIN_PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION_DOMAIN", navigation);
            dataModel.put("DOMAIN_NAMES", domains);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

    public static JSONObject getAccountObjects(JSONObject requestDetails) {
        JSONObject dataModel = new JSONObject();
        JSONArray objects = null;
        try {
            Long accountId = requestDetails.getLong("ACCOUNT_ID");
            String tableName = requestDetails.optString("TABLE_NAME", null);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
            Criteria searchCrit = null;
            Criteria search;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            JSONArray columns = requestDetails.getJSONArray("COLUMNS");
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                query.addSelectColumn(Column.getColumn(tableName, column.optString("SERVER_VALUE", null)));
                if (column.has("SEARCH_VALUE") && !StringUtils.isBlank(column.optString("SEARCH_VALUE", null))) {
                    search = new Criteria(Column.getColumn(tableName, column.optString("SERVER_VALUE", null)), column.get("SEARCH_VALUE"), 12, false);
                    if (searchCrit == null) {
                        searchCrit = search;
                    } else {
                        searchCrit = searchCrit.and(search);
                    }
                }
            }
            if (searchCrit != null) {
                criteria = criteria.and(searchCrit);
            }
            String reportName = null;
            Criteria deletedCriteria = null;
            if (tableName.equalsIgnoreCase("O365Users")) {
                reportName = "ALL_USERS";
                deletedCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), true, 1);
            } else if (tableName.equalsIgnoreCase("O365Groups")) {
                reportName = "ALL_GROUPS";
                deletedCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), true, 1);
                deletedCriteria = deletedCriteria.or(new Criteria(Column.getColumn(tableName, "IS_DELETED"), null, 0));
            }
            if (reportName != null) {
                Row reportRow = ReportHandler.getReportDetails(reportName).getFirstRow("O365Reports");
                Long reportId = (Long) reportRow.get("REPORT_ID");
                Long reportGenId = null;
                Long userId = requestDetails.optLong("USER_ID", RoleHandler.getDefaultAdminUserId());
                criteria = criteria.and(ReportsActionHandler.getHiddenCriteria(reportId, ReportsActionHandler.getReportColumnsDO(reportId), userId, ProductHandler.isESEnabled && ReportsActionHandler.isESReport(reportId), accountId));
                Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, userId, accountId, false, null, true);
                if (reportGenRow != null) {
                    reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                }
                Criteria objectReportCrit;
                Join objectReportResultJoin = null;
                if (reportGenId != null) {
                    String objectColumn = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
                    if (reportGenRow.get("REPORT_GENERATION_VERSION") == null) {
                        objectReportCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0);
                        criteria = criteria.and(objectReportCrit);
                        objectReportResultJoin = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{objectColumn}, new String[]{objectColumn}, 2);
                        if (objectReportResultJoin != null) {
                            query.addJoin(objectReportResultJoin);
                        }
                    } else {
                        objectReportCrit = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), reportGenId, 4);
                        criteria = criteria.and(objectReportCrit);
                    }
                }
            }
            criteria = DBUtil.andCriteria(criteria, deletedCriteria);
            query.addSelectColumn(Column.getColumn(tableName, requestDetails.optString("UNIQUE_ID", null)));
            if (tableName.equalsIgnoreCase("O365Users")) {
                criteria = criteria.and(ManageLicenseHandler.getManageableUsersCriteria(tableName));
            }
            query.setCriteria(criteria);
            int recPerPage = 10;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            recPerPage = (requestDetails.has("RECORDS_PER_PAGE")) ? Integer.parseInt(requestDetails.optString("RECORDS_PER_PAGE", null)) : 25;
            pageNav = (requestDetails.has("PAGE_NAVIGATION")) ? Integer.parseInt(requestDetails.optString("PAGE_NAVIGATION", null)) : 1;
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            // -1 or a page past the end falls back to the last page
            if ((pageNav == -1) || (pageNav > maxPageNav)) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            startCount = 1 + recPerPage * pageNav - recPerPage;
            query.setRange(new Range(startCount, recPerPage));
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, requestDetails.optString("SORT_COLUMN", null)), true));
            if (tableName.equalsIgnoreCase("O365Groups")) {
                query.addSortColumn(new SortColumn(Column.getColumn(tableName, "GROUP_ID"), true));
            }
            logger.info("getAccountObjecs query -> " + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject domainDO = CommonUtil.getPersistence().get(query);
            if (!domainDO.isEmpty()) {
                objects = new JSONArray();
                Iterator<Row> itr = domainDO.getRows(tableName);
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    JSONObject object = new JSONObject();
                    for (int i = 0; i < columns.length(); i++) {
                        object.put(columns.getJSONObject(i).optString("SERVER_VALUE", null), domainRow.get(columns.getJSONObject(i).optString("SERVER_VALUE", null)));
                    }
                    object.put(requestDetails.optString("UNIQUE_ID", null), domainRow.get(requestDetails.optString("UNIQUE_ID", null)).toString());
                    objects.put(object);
                    ++endCount;
                }
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("OBJECTS", objects);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

    public static JSONArray getLicenseServiceDetails(Long userId, Long accId, ArrayList licenseList, ADSResourceBundle rb) {
        JSONArray array = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("o365servicelicensedetails", "O365_ACCOUNT_ID"), accId, 0);
            crit = crit.and(new Criteria(Column.getColumn("o365servicelicensedetails", "TARGET_CLASS"), "User", 0, false));
            crit = crit.and(new Criteria(Column.getColumn("o365servicelicensedetails", "STATUS"), "Suspended", 1, false));
            Row reportGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("LICENSE_DETAILS"), userId != null ? userId : RoleHandler.getDefaultAdminUserId(), accId, false, null, true);
            if (reportGenRow != null) {
                Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                crit = crit.and(Column.getColumn("o365servicelicensedetails", "GENERATION_ID"), reportGenId, 4, false);
            }
            if (licenseList != null) {
                Criteria searchCrit = null;
                for (Object license : licenseList) {
                    searchCrit = DBUtil.orCriteria(searchCrit, new Criteria(Column.getColumn("o365servicelicensedetails", "OBJECT_ID"), license, 12, false));
                }
                crit = crit.and(searchCrit);
            }
            DataObject dataObject = CommonUtil.getPersistenceLite().get("o365servicelicensedetails", crit);
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("o365servicelicensedetails");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    JSONObject object = new JSONObject();
                    String accountSKU = (String) row.get("OBJECT_ID");
                    object.put("SERVER_VALUE", accountSKU);
                    object.put("AVAILABLE_UNITS", (Long) row.get("AVAILABLE_UNITS"));
                    object.put("CLIENT_VALUE", rb.getString(DataHandler.getDispNameForAccountSKU(accountSKU.substring(accountSKU.lastIndexOf(":") + 1).toUpperCase())));
                    if (row.get("SUBSCRIPTIONS") != null) {
                        object.put("SERVICE_DETAILS", getServiceDetails(new JSONObject(row.get("SUBSCRIPTIONS").toString()), rb));
                    } else {
                        object.put("SERVICE_DETAILS", new JSONArray());
                    }
                    array.put(object);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return array;
    }

    public static HashMap<String, Set<String>> getLicenseVsServices(Long accId, ADSResourceBundle rb) {
        HashMap<String, Set<String>> map = new HashMap<>();
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("o365servicelicensedetails", new Criteria(Column.getColumn("o365servicelicensedetails", "O365_ACCOUNT_ID"), accId, 0));
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("o365servicelicensedetails");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String accountSKU = (String) row.get("OBJECT_ID");
                    if (row.get("SUBSCRIPTIONS") != null) {
                        map.put(accountSKU, getServices(new JSONObject(row.get("SUBSCRIPTIONS").toString())));
                    } else {
                        Set<String> services = new HashSet();
                        map.put(accountSKU, services);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return map;
    }

    private static JSONArray getServiceDetails(JSONObject subscriptions, ADSResourceBundle rb) {
        JSONArray array = new JSONArray();
        try {
            Iterator iterator = subscriptions.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                JSONObject object = new JSONObject();
                object.put("SERVER_VALUE", key.toUpperCase().trim());
                object.put("CLIENT_VALUE", rb.getString(DataHandler.getDispNameForAccountSKU(key)));
                array.put(object);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return array;
    }

    public static JSONObject isLicenseAvailable(Long accId, String[] licenses, Boolean checkEnabledState) {
        JSONObject result = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("o365servicelicensedetails", "O365_ACCOUNT_ID"), accId, 0);
            if (checkEnabledState) {
                crit = crit.and(Column.getColumn("o365servicelicensedetails", "STATUS"), new Object[]{"Enabled", "Warning"}, 8, false);
            }
            Row reportGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("LICENSE_DETAILS"), RoleHandler.getDefaultAdminUserId(), accId, false, null, true);
            if (reportGenRow != null) {
                Long reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                crit = crit.and(Column.getColumn("o365servicelicensedetails", "GENERATION_ID"), reportGenId, 4, false);
            }
            Criteria licCriteria = null;
            for (Object lic : licenses) {
                licCriteria = DBUtil.orCriteria(licCriteria,
                        new Criteria(Column.getColumn("o365servicelicensedetails", "OBJECT_ID"), lic, 12, false)
                                .or(Column.getColumn("o365servicelicensedetails", "SUBSCRIPTIONS"), lic, 12,
                                        false));
            }
            crit = crit.and(licCriteria);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("o365servicelicensedetails", crit);
            if (!dataObject.isEmpty()) {
                List<String> licenseList = new ArrayList<>();
                for (String s : licenses) {
                    licenseList.add(s);
                }
                Iterator<Row> iterator = dataObject.getRows("o365servicelicensedetails");
                while (iterator.hasNext() && !licenseList.isEmpty()) {
                    Row row = iterator.next();
                    String accountSKU = (String) row.get("OBJECT_ID");
                    for (String s : licenses) {
                        if (StringUtils.containsIgnoreCase(accountSKU, s)) {
                            result.put(s, true);
                            licenseList.remove(s);
                            break;
                        }
                    }
                    if ((row.get("SUBSCRIPTIONS") != null) && !licenseList.isEmpty()) {
                        JSONObject subscriptions = new JSONObject(row.get("SUBSCRIPTIONS").toString().toUpperCase());
                        for (String s : licenses) {
                            String status = subscriptions.optString(s.toUpperCase());
                            if (!status.equals("") && ((checkEnabledState && status.equals("SUCCESS")) || !checkEnabledState)) {
                                licenseList.remove(s);
                                result.put(s, true);
                            }
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    private static Set<String> getServices(JSONObject subscriptions) {
        Set<String> services = new HashSet();
        try {
            Iterator iterator = subscriptions.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                services.add(key.toUpperCase().trim());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return services;
    }
}
