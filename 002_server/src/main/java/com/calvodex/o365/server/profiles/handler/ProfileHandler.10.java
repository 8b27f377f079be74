package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {

    private static Logger logger;

    public static boolean isProfileEnabled(final Long reportProfileId) throws Exception {
        boolean isProfileEnabled = false;
        final DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, 0));
        if (!dObj.isEmpty()) {
            final Row r = dObj.getFirstRow("O365ReportProfiles");
            isProfileEnabled = (Boolean) r.get("ENABLED");
        }
        return isProfileEnabled;
    }

    public static JSONArray getProfileMacros(final Long reportProfileId, final String profileName) throws Exception {
        return ProfileHandler.getProfileMacros(reportProfileId, profileName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONArray getFilterableColumns(final Long reportProfileId, final String profileName) throws Exception {
        return ProfileHandler.getFilterableColumns(reportProfileId, profileName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONArray getProfileMacros(final Long reportProfileId, final String profileName, final ADSResourceBundle rb) throws Exception {
        final JSONArray macros = new JSONArray();
        final List<String> tables = new ArrayList<String>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        tables.add("O365AttributeDetails");
        Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_HIDDEN"), true, 1);
        if (reportProfileId != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), reportProfileId, 0));
        }
        else if (profileName != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), profileName, 0));
        }
        c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "FILTERABLE"), 0, 1));
        final DataObject dObj = CommonUtil.getPersistence().get(tables, c);
        if (!dObj.isEmpty()) {
            final Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
            while (it.hasNext()) {
                final Row r = it.next();
                final JSONObject macro = DBUtil.rowToJson(r);
                final ColumnDataType columnDataType = ColumnDataType.getColumnDataType((Long) r.get("COLUMN_TYPE"));
                if (columnDataType.equals(ColumnDataType.CLIENT)) {
                    macro.put("SERVER_VALUE", columnDataType.toString());
                } else {
                    macro.put("SERVER_VALUE", r.get("COLUMN_NAME"));
                }
                macro.put("CLIENT_VALUE", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macro.put("COLUMN_DISPLAY_NAME", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macro.put("ATTRIBUTE", (Object)dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), 0)).get("ATTRIB_NAME"));
                macro.put("COLUMN_TYPE",columnDataType.getColumnDataType() );
                macros.put(macro);
            }
        }
        return macros;
    }

    public static JSONArray getFilterableColumns(final Long reportProfileId, final String profileName, final ADSResourceBundle rb) throws Exception {
        final JSONArray macros = new JSONArray();
        final List<String> tables = new ArrayList<String>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        tables.add("O365AttributeDetails");
        Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails", "FILTERABLE"), 0, 1);
        if (reportProfileId != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), reportProfileId, 0));
        }
        else if (profileName != null) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), profileName, 0));
        }
        final DataObject dObj = CommonUtil.getPersistence().get(tables, c);
        final SortColumn sortColumn = new SortColumn(Column.getColumn("O365ProfileColumnDetails", "FILTERABLE"), false);
        dObj.sortRows("O365ProfileColumnDetails", new SortColumn[] { sortColumn });
        if (!dObj.isEmpty()) {
            final Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
            while (it.hasNext()) {
                final Row r = it.next();
                final JSONObject macro = DBUtil.rowToJson(r);
                final ColumnDataType columnDataType = ColumnDataType.getColumnDataType((Long) r.get("COLUMN_TYPE"));
                if (columnDataType.equals(ColumnDataType.CLIENT)) {
                    macro.put("SERVER_VALUE", columnDataType.toString());
                } else {
                    macro.put("SERVER_VALUE", r.get("COLUMN_NAME"));
                }
                macro.put("CLIENT_VALUE", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macro.put("COLUMN_DISPLAY_NAME", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macro.put("ATTRIBUTE", (Object)dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), 0)).get("ATTRIB_NAME"));
                macro.put("COLUMN_TYPE",columnDataType.getColumnDataType() );
                macros.put(macro);
            }
        }
        return macros;
    }

    public static JSONArray getProfileMacros() {
        JSONArray macros = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            final String[] deprecatedProfilesSubCategory = new String[]{"AZURE_ACCOUNT_LOGON"};
            final SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileColumnDetails"));
            query.addJoin(new Join("O365ProfileColumnDetails", "O365ProfileVsColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
            query.addJoin(new Join("O365ProfileVsColumns", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"));
            query.addSelectColumn(Column.getColumn("O365ProfileDetails", "CATEGORY_DISPLAY_NAME"));
            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"));
            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"));
            query.addGroupByColumn(Column.getColumn("O365ProfileDetails", "CATEGORY_DISPLAY_NAME"));
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_HIDDEN"), true, 1);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "FILTERABLE"), 0, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_BASE_TYPE"), 1, 0));
            // leave out the deprecated profile sub-categories
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails", "SUB_CATEGORY"), deprecatedProfilesSubCategory, 9));
            query.setCriteria(criteria);
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            final JSONObject macroHeaderMap = new JSONObject();
            while (dataSet.next()) {
                final String headerValue = dataSet.getAsString("CATEGORY_DISPLAY_NAME");
                if (headerValue != null) {
                    if (!macroHeaderMap.has(headerValue)) {
                        macroHeaderMap.put(headerValue, new JSONArray());
                    }
                    final JSONObject macro = new JSONObject();
                    macro.put("CLIENT_VALUE", rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                    final ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataSet.getAsLong("COLUMN_TYPE"));
                    if (columnDataType.equals(ColumnDataType.CLIENT)) {
                        macro.put("SERVER_VALUE", columnDataType.toString());
                    } else {
                        macro.put("SERVER_VALUE", dataSet.getValue("COLUMN_NAME"));
                    }
                    macroHeaderMap.getJSONArray(headerValue).put(macro);
                }
            }
            Iterator keys = macroHeaderMap.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                macros.put(new JSONObject().put("MACRO_HEADER", rb.getString(key)).put("CHILD_MACROS", macroHeaderMap.get(key)));
            }
        } catch (Exception e) {
            ProfileHandler.logger.log(Level.INFO, "Exception while fetching Macros", e);
            return macros;
        }
        finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return macros;
    }

    public static void getUIComponents(JSONObject uiComponents) {
        ProfileHandler.getUIComponents(uiComponents, new ArrayList());
    }

    public static void getUIComponents(JSONObject uiComponents, List excludeComponents) {
        ProfileHandler.getUIComponents(uiComponents, HDTAuthHandler.getDefaultADSResourceBundle(), excludeComponents);
    }

    public static void getUIComponents(JSONObject uiComponents, ADSResourceBundle rb, List excludeComponents) {
        JSONArray components = null;
        try {
            Criteria crit = null;
            if (!uiComponents.has("PROFILE_ID")) {
                ProfileHandler.getProfileDetails(uiComponents);
            }
            if (uiComponents.optBoolean("IS_TEMPORARY", false)) {
                excludeComponents.add("DB_TIME_PERIOD");
            }
            final List<String> tablesList = new ArrayList<String>();
            tablesList.add("O365ProfileVsComponents");
            tablesList.add("O365UIComponents");
            tablesList.add("O365ProfileCriteriaMap");
            crit = new Criteria(Column.getColumn("O365ProfileVsComponents", "PROFILE_ID"), uiComponents.getLong("PROFILE_ID"), 0);
            crit = crit.and(Column.getColumn("O365UIComponents", "COMPONENT_ID"), Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), 0);
            final Join compJoin = new Join("O365ProfileVsComponents", "O365UIComponents", crit, 1);
            final SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileVsComponents"));
            query.setCriteria(crit);
            query.addJoin(compJoin);
            query.addSelectColumn(Column.getColumn("O365UIComponents", "*"));
            query.addSelectColumn(Column.getColumn("O365ProfileVsComponents", "*"));
            final DataObject dT = CommonUtil.getPersistence().get(tablesList, crit);
            if (!dT.isEmpty()) {
                components = new JSONArray();
                final Iterator iterator = dT.getRows("O365UIComponents");
                while (iterator.hasNext()) {
                    final JSONObject componentDataModel = new JSONObject();
                    Row comRow = (Row) iterator.next();
                    final String componentName = comRow.get("COMPONENT_NAME").toString();
                    List<String> columns = comRow.getColumns();
                    for (String column : columns) {
                        if (column.equals("COMPONENT_TYPE")) {
                            componentDataModel.put((String)comRow.get(column), true);
                        } else if (column.equals("COMPONENT_LABEL_PREFIX") || column.equals("COMPONENT_LABEL_SUFFIX")) {
                            componentDataModel.put(column, rb.getString((String) comRow.get(column)));
                        } else {
                            componentDataModel.put(column, comRow.get(column));
                        }
                        if (column.equals("COMPONENT_NAME") && !excludeComponents.contains(componentName)) {
                            if (componentName.equalsIgnoreCase("DB_TIME_PERIOD")) {
                                // default range: 31 days before the start of today until one day from now
                                componentDataModel.put("START_TIME", System.currentTimeMillis() / 86400000L * 86400000L - 2678400000L);
                                componentDataModel.put("END_TIME", System.currentTimeMillis() + 86400000L);
                                componentDataModel.put("DEFAULT_VALUE", 30);
                            }
                            else if (componentName.equals("BUSINESS_HOURS") && uiComponents.getInt("BUSINESS_HOUR_TYPE") != 1) {
                                componentDataModel.put("DISABLED", true);
                                componentDataModel.put("TOOLTIP_TEXT", rb.getString("o365.admin.report_profile_business_hour_disabled"));
                                componentDataModel.put("BUSINESS_VAL", (uiComponents.getInt("BUSINESS_HOUR_TYPE") == 2) ? "true" : "false");
                                componentDataModel.put("IS_BUSINESS_HOURS", uiComponents.getInt("BUSINESS_HOUR_TYPE") == 2);
                            }
                        }
                    }
                    comRow = dT.getRow("O365ProfileVsComponents", new Criteria(Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), comRow.get("COMPONENT_ID"), 0));
                    comRow = dT.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_ID"), comRow.get("CRITERIA_ID"), 0));
                    columns = comRow.getColumns();
                    for (final String column : columns) {
                        componentDataModel.put(column, comRow.get(column));
                    }
                    if (excludeComponents.contains(componentName)) {
                        continue;
                    }
                    components.put(componentDataModel);
                }
            }
            uiComponents.put("UI_COMPONENTS", (Object)components);
        } catch (Exception e) {
            ProfileHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static void customizeColumns(final JSONObject auditData) throws Exception {
        final Long userId = AuthUtil.getUserCredential().getUserId();
        final Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        final JSONArray allColumns = new JSONArray(auditData.optString("COLUMN_DETAILS", null));
        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), reportProfileId, 0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, 0));
        final DataObject customColumns = CommonUtil.getPersistence().get("O365ReportProfileCustomColumns", c);
        for (int i = 0; i < allColumns.length(); ++i) {
            final JSONObject column = allColumns.getJSONObject(i);
            if (column.getLong("COLUMN_ID") != -1L) {
                final Row oldRow = customColumns.getRow("O365ReportProfileCustomColumns", new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_ID"), column.get("COLUMN_ID"), 0));
                if (oldRow != null) {
                    oldRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                    oldRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                    if (column.has("SORT_TYPE")) {
                        oldRow.set("SORT_ASC", column.optString("SORT_TYPE", null).equalsIgnoreCase("asc"));
                    }
                    else {
                        oldRow.set("SORT_ASC", null);
                    }
                    customColumns.updateRow(oldRow);
                }
                else {
                    if (column.get("COLUMN_ID").equals(-1)) {
                        continue;
                    }
                    final Row newRow = new Row("O365ReportProfileCustomColumns");
                    newRow.set("REPORT_PROFILE_ID", reportProfileId);
                    newRow.set("USER_ID", userId);
                    newRow.set("COLUMN_ID", column.getLong("COLUMN_ID"));
                    newRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                    newRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                    if (column.has("SORT_TYPE")) {
                        newRow.set("SORT_ASC", column.optString("SORT_TYPE", null).equalsIgnoreCase("asc"));
                    }
                    else {
                        newRow.set("SORT_ASC", null);
                    }
                    customColumns.addRow(newRow);
                }
            }
        }
        CommonUtil.getPersistence().update(customColumns);
    }

    public static void resetCustomizeColumn(final Long reportProfileId) {
        try {
            final Long userId = AuthUtil.getUserCredential().getUserId();
            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), reportProfileId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, 0));
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            ProfileHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static void createNewView(JSONObject auditData) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID"),
        userId = AuthUtil.getUserCredential().getUserId();
        createViewIfNotAvailable(reportProfileId, userId);
        DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView", new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, 0).and(Column.getColumn("O365ReportProfileCustomView", "VIEW_NAME"), auditData.optString("VIEW_NAME", null), 0, false));
        if (!dObj.isEmpty()) {
            throw new Exception("o365.audit.view_audit.custom_view_already_exists");
        }
        Row r = new Row("O365ReportProfileCustomView");
        r.set("REPORT_PROFILE_ID", reportProfileId);
        r.set("USER_ID",userId );
        r.set("VIEW_NAME",auditData.optString("VIEW_NAME",null) );
        r.set("VIEW_TYPE", 1L);
        if (auditData.has("GROUP_BY_COLUMNS")) {
            r.set("VIEW_COLUMNS",auditData.optString("GROUP_BY_COLUMNS"));
        }
        if (auditData.has("FILTER")) {
            r.set("VIEW_FILTER", auditData.optString("FILTER"));
        }
        dObj.addRow(r);
        CommonUtil.getPersistence().add(dObj);
    }

    public static void deleteCustomView(JSONObject auditData) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, 0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_ID"), auditData.optString("VIEW_ID",null), 0));
        CommonUtil.getPersistence().delete(c);
    }
    public static Boolean isUserSpecifiedProfile(final Long userId,final Long reportProfile){
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), reportProfile, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"),userId,0));
            DataObject dO = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus",criteria);
            return dO.size("O365ProfileLHSPanelMenus")  > 0;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

}
