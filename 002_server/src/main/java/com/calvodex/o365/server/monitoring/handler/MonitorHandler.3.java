package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles monitor profile column details, default monitor scheduling and profile population,
 * and the left-hand menu rows for monitoring reports.
 */
public class MonitorHandler {

  private static Logger logger = Logger.getLogger("O365Logger");

  public static void getProfileColumnDetails(JSONObject columnProps, ADSResourceBundle rb) {
    try {
      JSONArray allColumns = new JSONArray();
      Long profileId = columnProps.getLong("PROFILE_ID");
      Long reportProfileId = columnProps.getLong("REPORT_PROFILE_ID");
      final SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsColumns"));
      sq.addJoin(new Join("O365MonitorProfileVsColumns", "O365MonitorProfileColumnDetails",
          new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 1));

      Criteria crit =
          new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "MONITOR_PROFILE_ID"),
              profileId, 0);
      if (reportProfileId != null) {
        Criteria c1 = new Criteria(
            Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),
            reportProfileId, 0);
        c1 = c1.and(new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"),
            Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"), 0));
        if (columnProps.has("USER_ID")) {
          c1 = c1.and(
              new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),
                  columnProps.getLong("USER_ID"), 0));
        }
        Join profileColumn = new Join("O365MonitorProfileColumnDetails",
            "O365MonitorProfileCustomColumns", new String[] {"COLUMN_ID"},
            new String[] {"COLUMN_ID"}, 1);
        profileColumn.setCriteria(c1);
        // The custom-column join filters per report profile and, when given, per user; without
        // this criteria every user's custom layout would be merged into the result.
        sq.addJoin(profileColumn);
        sq.addSelectColumn(Column.getColumn("O365MonitorProfileCustomColumns", "*"));
      }
      crit = crit.and(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"),
          Boolean.valueOf(false), 0);
      sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsColumns", "*"));
      sq.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "*"));
      sq.setCriteria(crit);
      DataObject columnObj = CommonUtil.getPersistence().get(sq);
      Boolean isCustomColAvail = false;
      String table = "O365MonitorProfileVsColumns";
      // DataObject.size returns -1 when the table has no rows, so this picks the custom per-user
      // layout when one exists and falls back to the profile defaults otherwise.
      if (columnObj.size("O365MonitorProfileCustomColumns") != -1) {
        columnObj.sortRows("O365MonitorProfileCustomColumns", new SortColumn[] {new SortColumn(
            Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_INDEX"), true)});
        isCustomColAvail = true;
        table = "O365MonitorProfileCustomColumns";
      } else {
        columnObj.sortRows("O365MonitorProfileVsColumns", new SortColumn[] {
            new SortColumn(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_INDEX"), true)});
      }

      Iterator<Row> it = columnObj.getRows(table);
      Row visibleRow;
      int index = 0;
      ArrayList<String> tables = new ArrayList<String>();
      ArrayList<Long> columnIds = new ArrayList<Long>();
      JSONArray visibleColumnIds = new JSONArray();
      JSONObject columnIndexMap = new JSONObject();
      ArrayList ids = new ArrayList();
      while (it.hasNext()) {
        visibleRow = it.next();
        Row detailRow = null;
        if (table.equalsIgnoreCase("O365MonitorProfileVsColumns")) {
          detailRow = visibleRow;
        } else {
          // When iterating custom columns, the profile row still supplies IS_MANDATORY and
          // IS_DEFAULT_SORT, so it is looked up by COLUMN_ID; a custom column with no matching
          // profile row makes detailRow null and the whole call ends in the catch.
          detailRow = columnObj.getRow("O365MonitorProfileVsColumns",
              new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_ID"),
                  visibleRow.get("COLUMN_ID"), 0));
        }


        JSONObject columnObject = new JSONObject();
        List<String> keys = detailRow.getColumns();
        for (String column : keys) {
          if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
            columnObject.put(column, rb.getString(detailRow.get(column).toString()));
          } else {
            columnObject.put(column, detailRow.get(column));
          }
        }
        // Mandatory columns are always reported visible, even when the stored IS_VISIBLE is false.
        if (!((Boolean) visibleRow.get("IS_VISIBLE")) && !((Boolean) detailRow.get("IS_MANDATORY"))) {
          columnObject.put("IS_VISIBLE", false);
        } else {
          visibleColumnIds.put(detailRow.get("COLUMN_ID"));
          columnObject.put("IS_VISIBLE", true);
        }
        Row col = columnObj.getRow("O365MonitorProfileColumnDetails", new Criteria(
            Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"),
            0));
        for (String column : col.getColumns()) {
          if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
            columnObject.put(column, rb.getString(col.get(column).toString()));
          } else {
            columnObject.put(column, col.get(column));
          }
        }
        // A table is collected only once, and only when at least one of its columns will be shown.
        if (!tables.contains(col.get("TABLE_NAME"))
            && ((Boolean) visibleRow.get("IS_VISIBLE") || ((Boolean) detailRow.get("IS_MANDATORY")))) {
          tables.add((String) col.get("TABLE_NAME"));
        }

        // Checked for null first because unboxing a null IS_DEFAULT_SORT would throw.
        if ((detailRow.get("IS_DEFAULT_SORT") != null) && (Boolean) detailRow.get("IS_DEFAULT_SORT")) {
          columnProps.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
        }
        ids.add(detailRow.get("COLUMN_ID"));
        columnObject.put("COLUMN_ALIAS", col.get("TABLE_NAME") + "/" + col.get("COLUMN_NAME"));
        columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
        columnObject.put("CLIENT_VALUE",
            rb.getString(columnObject.get("COLUMN_DISPLAY_NAME").toString()));
        // Index is shared across both loops, so custom-ordered columns come first and leftover
        // profile columns follow; for example three custom columns take 0 to 2 and the next
        // profile column gets 3.
        columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), index);
        columnObject.put("COLUMN_INDEX", index++);
        allColumns.put(columnObject);
      }

      // Remaining profile columns not already covered above
      if (ids.size() > 0) {
        // Comparator 9 excludes the ids already emitted; with no ids the criteria is null and
        // every profile column is taken.
        crit = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_ID"),
            ids.toArray(), 9);
      } else {
        crit = null;
      }
      Iterator<Row> leftColumns = columnObj.getRows("O365MonitorProfileVsColumns", crit);
      while (leftColumns.hasNext()) {
        Row detailRow = leftColumns.next();
        JSONObject columnObject = new JSONObject();
        List<String> keys = detailRow.getColumns();
        for (String column : keys) {
          if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
            columnObject.put(column, rb.getString(detailRow.get(column).toString()));
          } else {
            columnObject.put(column, detailRow.get(column));
          }
        }
        if (!((Boolean) detailRow.get("IS_VISIBLE")) && !((Boolean) detailRow.get("IS_MANDATORY"))) {
          columnObject.put("IS_VISIBLE", false);
        } else {
          visibleColumnIds.put(detailRow.get("COLUMN_ID"));
          columnObject.put("IS_VISIBLE", true);
        }
        Row col = columnObj.getRow("O365MonitorProfileColumnDetails", new Criteria(
            Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"),
            0));
        for (String column : col.getColumns()) {
          if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
            columnObject.put(column, rb.getString(col.get(column).toString()));
          } else {
            columnObject.put(column, col.get(column));
          }
        }
        if (!tables.contains(col.get("TABLE_NAME"))
            && ((Boolean) detailRow.get("IS_VISIBLE") || ((Boolean) detailRow.get("IS_MANDATORY")))) {
          tables.add((String) col.get("TABLE_NAME"));
        }

        if ((detailRow.get("IS_DEFAULT_SORT") != null) && (Boolean) detailRow.get("IS_DEFAULT_SORT")) {
          // This loop stores the default sort under IS_DEFAULT_SORT while the first loop uses
          // DEFAULT_SORT, so callers see different keys depending on which loop found it.
          columnProps.put("IS_DEFAULT_SORT", columnObject.get("COLUMN_ID"));
        }
        // Here the alias is built from columnObject, which already holds the detail table's
        // TABLE_NAME and COLUMN_NAME copied in the loop above.
        columnObject.put("COLUMN_ALIAS", columnObject.get("TABLE_NAME") + "/" + columnObject.get("COLUMN_NAME"));
        columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
        columnObject.put("CLIENT_VALUE",
            rb.getString(columnObject.get("COLUMN_DISPLAY_NAME").toString()));
        columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), index);
        columnObject.put("COLUMN_INDEX", index++);
        allColumns.put(columnObject);
      }
      columnProps.put("COLUMN_DETAILS", allColumns);
      columnProps.put("VISIBLE_COLUMN_LIST", visibleColumnIds);
      columnProps.put("COLUMN_INDEX_MAP", columnIndexMap);
    } catch (Exception e) {
      // Failures are only logged, so the caller gets columnProps without COLUMN_DETAILS rather
      // than an exception.
      logger.log(Level.INFO, e.getMessage(), e);
    }
  }

  /**
   * Creates a monitor schedule and default profiles for every account that has no tenant
   * configuration yet; accounts already configured are left untouched, so repeated calls add
   * nothing twice.
   */
  public static void enableMonitorByDefault(Boolean isAdd) {
    try {
      DataObject dObj =
          CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
      DataObject monitorConfig = CommonUtil.getPersistence()
          .get("O365MonitorTenantConfiguration", (Criteria) null);
      if (!dObj.isEmpty()) {
        Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
        while (it.hasNext()) {
          Row r = it.next();
          Long accountId = (Long) r.get("O365_ACCOUNT_ID");
          if (monitorConfig.getRow("O365MonitorTenantConfiguration",
              new Criteria(
                  Column.getColumn("O365MonitorTenantConfiguration",
                      "O365_ACCOUNT_ID"),
                  accountId, 0)) == null) {
            JSONObject account = new JSONObject();
            account.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
            account.put("O365_ACCOUNT", r.get("O365_ACCOUNT"));
            account.put("IS_ADD", isAdd);
            enableMonitorConfiguration(account);
            if(!isAdd){
              // SCHEDULE_ID is available here because enableMonitorConfiguration writes it back
              // into the account object.
              SchedulerUtil.changeStatus(account.getLong("SCHEDULE_ID"), "0");
            }
          }
        }
        logger.info("Monitor schedule enabled by default");
      }
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
  }

  /**
   * Adds an hourly schedule at minute 30 for one account, records it in the tenant configuration
   * as disabled, and copies the default report profiles for it; expects O365_ACCOUNT_ID in
   * monitorProps and fills in SCHEDULE_ID.
   */
  public static void enableMonitorConfiguration(JSONObject monitorProps) throws Exception {
    DataObject dObj = CommonUtil.getPersistence().constructDataObject();
    monitorProps.put("TASK_NAME", "MonitoringTask");
    monitorProps.put("SCHEDULE_NAME", "Monitoring -"
        + monitorProps.getLong("O365_ACCOUNT_ID") + monitorProps.optString("O365_ACCOUNT"));
    monitorProps.put("DESCRIPTION", "Desc Monitoring -"
        + monitorProps.getLong("O365_ACCOUNT_ID") + monitorProps.optString("O365_ACCOUNT"));
    monitorProps.put("SCHEDULE_FREQUENCY", "Hourly");
    monitorProps.put("TIME_OF_DAY", 0L);
    monitorProps.put("MIN_OF_HOUR", 30L);
    SchedulerUtil.populateScheduleTables(monitorProps, dObj);
    Row scheduleRow = new Row("O365MonitorTenantConfiguration");
    scheduleRow.set("O365_ACCOUNT_ID", monitorProps.getLong("O365_ACCOUNT_ID"));
    // The schedule id is read from dObj after populateScheduleTables has added the Schedule row to
    // it.
    scheduleRow.set("SCHEDULE_ID", dObj.getFirstValue("Schedule", "SCHEDULE_ID"));
    scheduleRow.set("ENABLED", false);
    dObj.addRow(scheduleRow);
    CommonUtil.getPersistence().add(dObj);
    // The configuration is read back from the database after the add so the stored SCHEDULE_ID is
    // used.
    Row scheduleIdRow =
        CommonUtil.getPersistence()
            .get("O365MonitorTenantConfiguration",
                new Criteria(
                    Column
                        .getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"),
                    monitorProps.getLong("O365_ACCOUNT_ID"), 0))
            .getFirstRow("O365MonitorTenantConfiguration");
    // The schedule status is set to "0" right after creation, matching ENABLED false in the
    // configuration row.
    SchedulerUtil.changeStatus((Long) scheduleIdRow.get("SCHEDULE_ID"), "0");
    monitorProps.put("SCHEDULE_ID", scheduleIdRow.get("SCHEDULE_ID"));
    Long userId =
        AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null;
    // Without a logged-in user, as in startup jobs, the profiles are attributed to the default
    // admin.
    userId = userId != null ? userId : RoleHandler.getDefaultAdminUserId();
    populateDefaultMonitorProfiles(userId, monitorProps.getLong("O365_ACCOUNT_ID"));
  }

  /**
   * Copies every default report profile and its parameters into account-specific rows, translating
   * name and description through the product's default locale, and writes all of them in one
   * update at the end.
   */
  public static void populateDefaultMonitorProfiles(Long userId, Long accountId) throws Exception {
    final ADSResourceBundle rb =
        I18N.getInstance().getBundle(I18NUtil.getLocale(ProductHandler.getProductDefaultLocale()));
    List<String> tableList = new ArrayList<>();
    tableList.add("O365MonitorProfileDetails");
    tableList.add("O365MonitorDefaultReportProfiles");
    tableList.add("O365MonitorDefaultReportProfileVsParameters");

    List<String> optTableList = new ArrayList<>();
    // Parameters are optional, so default profiles without any parameters are still loaded.
    optTableList.add("O365MonitorDefaultReportProfileVsParameters");
    Criteria crit = null;
    DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);
    Date tN = new Date();
    Timestamp timeNow = new Timestamp(tN.getTime());
    // Sorted by default profile id so menu entries are created in a fixed order, which sets their
    // priorities.
    dobj.sortRows("O365MonitorDefaultReportProfiles", new SortColumn[] {
        new SortColumn(Column.getColumn("O365MonitorDefaultReportProfiles",
            "MONITOR_REPORT_PROFILE_ID"), true)});
    Iterator<Row> defaultProfileRows =
        dobj.getRows("O365MonitorDefaultReportProfiles");
    while (defaultProfileRows.hasNext()) {
      Row defaultProfileRow = defaultProfileRows.next();
      Row profileRow = new Row("O365MonitorReportProfiles");
      List<String> profileColNames = defaultProfileRow.getColumns();
      for (String profileColName : profileColNames) {
        // The id is skipped so a new one is generated, and CATEGORY_GROUP is used only to place
        // the menu entry.
        if (!profileColName.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID")
            && !profileColName.equalsIgnoreCase("CATEGORY_GROUP")) {
          if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME")
              || profileColName.equalsIgnoreCase("DESCRIPTION")) {
            profileRow.set(profileColName,
                rb.getString((String) defaultProfileRow.get(profileColName)));
          } else {
            profileRow.set(profileColName, defaultProfileRow.get(profileColName));
          }
        }
      }

      profileRow.set("CREATED_TIME", timeNow);
      profileRow.set("MODIFIED_TIME", timeNow);
      profileRow.set("CREATED_BY", userId);
      profileRow.set("MODIFIED_BY", userId);
      profileRow.set("O365_ACCOUNT_ID", accountId);
      dobj.addRow(profileRow);
      // Generated values are filled in now because the menu row and parameter rows below need the
      // new MONITOR_REPORT_PROFILE_ID before the final update.
      CommonUtil.getPersistence().fillGeneratedValues(dobj);
      dobj.addRow(createMonitoringLHSRow(dobj, profileRow,
          (String) (defaultProfileRow.get("CATEGORY_GROUP")), false));

      Long reportProfileId = (Long) profileRow.get("MONITOR_REPORT_PROFILE_ID");
      Iterator<Row> defProfileParameterRows = dobj.getRows(
          "O365MonitorDefaultReportProfileVsParameters",
          new Criteria(
              Column.getColumn(
                  "O365MonitorDefaultReportProfileVsParameters",
                  "MONITOR_REPORT_PROFILE_ID"),
              defaultProfileRow.get("MONITOR_REPORT_PROFILE_ID"), 0));
      while (defProfileParameterRows.hasNext()) {
        Row defProfileParameterRow = defProfileParameterRows.next();
        Row profileParamRow =
            new Row("O365MonitorReportProfileVsParameters");
        List<String> profileParamColumnNames = defProfileParameterRow.getColumns();
        for (String profileParamColumn : profileParamColumnNames) {
          if (!profileParamColumn.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID")) {
            profileParamRow.set(profileParamColumn,
                defProfileParameterRow.get(profileParamColumn));
          } else {
            // Parameter rows are re-pointed from the default profile id to the newly generated
            // one.
            profileParamRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
          }
        }
        dobj.addRow(profileParamRow);
      }
    }
    CommonUtil.getPersistence().update(dobj);
  }

  /**
   * Builds or, when isEdit is true, reloads the left panel menu row for a report profile under the
   * menu whose CATEGORY_GROUP matches; a non-null dObj marks a default profile, which gets no
   * USER_ID.
   */
  public static Row createMonitoringLHSRow(DataObject dObj, Row profileDetails, String categoryGroup,
      Boolean isEdit) throws Exception {
    Row row = null;
    try {
      Boolean isDefault = dObj != null;
      Criteria c = new Criteria(
          Column.getColumn("O365MonitorLHSPanelMenus", "CATEGORY_GROUP"),
          categoryGroup, 0);
      if (dObj == null) {
        dObj = CommonUtil.getPersistence().get("O365MonitorLHSPanelMenus", (Criteria) null);
      } else {
        // The menu table is merged into the caller's DataObject so the new row's priority accounts
        // for menu rows already added in the same batch.
        if (!dObj.containsTable("O365MonitorLHSPanelMenus")) {
          dObj.merge(CommonUtil.getPersistence().get("O365MonitorLHSPanelMenus", (Criteria) null));
        }
      }
      SortColumn sort =
          new SortColumn(Column.getColumn("O365MonitorLHSPanelMenus", "PRIORITY"), false);
      // Sorting by PRIORITY descending makes the first child of the parent the one with the
      // highest priority.
      dObj.sortRows("O365MonitorLHSPanelMenus", new SortColumn[] {sort});
      Row parentRow = dObj.getRow("O365MonitorLHSPanelMenus", c);
      Long parentMenuId = parentRow != null ? (Long) parentRow.get("MENU_ID") : null;
      // With no matching category, parentMenuId is null and this looks for top-level menus
      // instead.
      Row highestPri = dObj.getRow("O365MonitorLHSPanelMenus",
          new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "PARENT_MENU_ID"),
              parentMenuId, 0));
      Integer highestPriority = highestPri != null ? (Integer) highestPri.get("PRIORITY") : 0;
      if (isEdit) {
        row =
            CommonUtil.getPersistence()
                .get("O365MonitorLHSPanelMenus",
                    new Criteria(Column.getColumn("O365MonitorLHSPanelMenus",
                        "MONITOR_REPORT_PROFILE_ID"), profileDetails.get("MONITOR_REPORT_PROFILE_ID"),
                        0))
                .getFirstRow("O365MonitorLHSPanelMenus");
      } else {
        row = new Row("O365MonitorLHSPanelMenus");
      }
      row.set("MENU_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
      row.set("MENU_DISPLAY_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
      row.set("PRIORITY", (highestPriority + 1));
      // The all-service-health entry is pinned to priority 0 regardless of the computed value.
      if(categoryGroup.equalsIgnoreCase("ALL_SERVICE_HEALTH")){
        row.set("PRIORITY", 0);
      }
      row.set("LINK_TO", "monitoring.viewMonitoring");
      if (!isDefault) {
        row.set("USER_ID", profileDetails.get("CREATED_BY"));
      }
      row.set("TAB_ID",
          parentRow != null ? parentRow.get("TAB_ID")
              : dObj.getFirstRow("O365MonitorLHSPanelMenus").get("TAB_ID"));
      row.set("PARENT_MENU_ID", parentMenuId);
      row.set("MONITOR_REPORT_PROFILE_ID", profileDetails.get("MONITOR_REPORT_PROFILE_ID"));
      row.set("MONITOR_PROFILE_ID", profileDetails.get("MONITOR_PROFILE_ID"));
      row.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));
    } catch (Exception e) {
      // On any failure the method returns null, or a partly filled row if the error came after it
      // was created.
      logger.info("Error occurred during createAuditLHSRow");
      logger.info("profileDetails:" + profileDetails.toString());
      logger.info("catGroup:" + categoryGroup.toString());
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return row;
  }

}
