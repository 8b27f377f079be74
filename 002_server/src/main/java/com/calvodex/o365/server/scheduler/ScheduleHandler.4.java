package com.calvodex.o365.server.scheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleHandler {
  
  private static Logger logger = Logger.getLogger("O365Logger");
  
  private static Long scheduleListTableSetterId;
  private static Long scheduleHistoryTableSetterId;
  private static Long scheduleHistoryDetailsTableSetterId;
  private static Long productSchedulersTableSetterId;
  private static Long productSchedulersHistoryTableSetterId;
  private static Long productSchedulersHistoryDetailsTableSetterId;

  
  /**
   * Sets ADMIN_STATUS to disabled on every Scheduled_Task whose SCHEDULE_ID is in the subquery
   * from getSchedulers. Failures are only logged, so callers cannot tell whether anything changed.
   */
  public static void disableSchedulers(ScheduleConstants.Module module,Long accountId, HashSet servicesToSkip)
  {
    try
    {
      DerivedColumn scheduleIds = getSchedulers(module,accountId,servicesToSkip);
      UpdateQuery updateQuery =  new UpdateQueryImpl("Scheduled_Task");
      updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleIds,8));
      updateQuery.setUpdateColumn("ADMIN_STATUS", com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
      CommonUtil.getPersistenceLite().update(updateQuery);
      
    }
    catch(Exception e)
    {
      logger.log(Level.INFO,e.getMessage(),e);
    }
  }
  
  /**
   * Passes no skip set, so every schedule of the module is re-enabled, limited to the account when
   * accountId is non-null.
   */
  public static void enableSchedulers(ScheduleConstants.Module module,Long accountId)
  {
    enableSchedulers(module, accountId,null);
  }
  
  public static void enableSchedulers(ScheduleConstants.Module module,Long accountId,HashSet servicesToSkip)
  {
    try
    {
      DerivedColumn scheduleIds = getSchedulers(module,accountId,servicesToSkip);
      UpdateQuery updateQuery =  new UpdateQueryImpl("Scheduled_Task");
      updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleIds,8));
      updateQuery.setUpdateColumn("ADMIN_STATUS",com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE);
      CommonUtil.getPersistenceLite().update(updateQuery);
    }
    catch(Exception e)
    {
      logger.log(Level.INFO,e.getMessage(),e);
    }
  }
  
  /**
   * Builds a subquery of SCHEDULE_ID values for use as an IN operand (comparator 8) in the enable
   * and disable updates.
   */
  public static DerivedColumn getSchedulers(ScheduleConstants.Module module,Long accountId,HashSet servicesToSkip)
  {
    SelectQuery query=null;
    // With servicesToSkip set, the query is built only for AUDIT, ALERT and MONITOR, and accountId
    // is ignored; any other module leaves query null, so the returned DerivedColumn wraps a null
    // query.
    if(servicesToSkip!=null)
    {
      switch (module) {
      case AUDIT:
      case ALERT:
        {
          query = new SelectQueryImpl(Table.getTable(module.getMappingTable()));
          query.addJoin(new Join(module.getMappingTable(),"O365ScheduleReports",new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},1));
          query.addJoin(new Join(module.getMappingTable(),"O365ReportProfiles",new String[]{module.getMappingColumn()},new String[]{"REPORT_PROFILE_ID"},2));
          query.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},2));
          // Criteria comparator 9 is applied to the skipped services array, selecting schedules
          // whose linked profile service falls outside that set, so the services passed in are the
          // ones left untouched.
          query.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails","O365_SERVICE"), servicesToSkip.toArray(), 9));
          query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"));
          break;
        }
      case MONITOR:
        {
          query = new SelectQueryImpl(Table.getTable(module.getMappingTable()));
          query.addJoin(new Join(module.getMappingTable(),"O365ScheduleReports",new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},1));
          query.addJoin(new Join(module.getMappingTable(),"O365MonitorReportProfiles",new String[]{module.getMappingColumn()},new String[]{"MONITOR_PROFILE_ID"},2));
          query.addJoin(new Join("O365MonitorReportProfiles","O365MonitorProfileDetails",new String[]{"MONITOR_REPORT_PROFILE_ID"},new String[]{"MONITOR_REPORT_PROFILE_ID"},2));
          query.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles","O365_SERVICE"), servicesToSkip.toArray(), 9));
          query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"));
          break;
        }
     default:
       break;
      }
    }
    else
    {
    query = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
    query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"));
    query.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", "MODULE"), Integer.valueOf(module.getValue()), 0));
    if(accountId != null)
    {
      query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), accountId, 0))); 
    }
    }
    return new DerivedColumn("SCHEDULE_REPORT_IDS",query);
  }
  
  public static JSONArray getCategories(Long userId,Long accountId,ScheduleConstants.Module module)
  {    
    JSONArray categories = new JSONArray();
    try
    {
      Criteria criteria = null;
      Join[] joins = null;
      HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
      String tabName = null;
      DataObject dObj = null;
      HashSet delegatedActions = new HashSet();
      boolean isOtherRequired = false;
      switch (module) {
      
      
      case REPORT:
      {
        tabName = "REPORTS";
        criteria=new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "MENU_NAME"),"SKYPE",1);
        // A default admin sees every report menu, so delegatedActions stays empty and is passed as
        // an empty list.
        if(!authObject.isDefaultAdmin) 
        {
          delegatedActions = authObject.getDelegatedReports(accountId);
        }
        dObj = TabHandler.getLHSMenuDO(userId,tabName,criteria,new ArrayList(delegatedActions),joins,isOtherRequired);
        break;
      }
      case AUDIT:
      case ALERT:
      {
        boolean isAuditEnabled = AuditHandler.isAuditEnabled(accountId);
        if(isAuditEnabled)
        {
          // Rows with a null PROFILE_TYPE, ENABLED or O365_ACCOUNT_ID are kept alongside the
          // matching ones, since the left join (type 1) below yields nulls for menu entries with
          // no report profile.
          criteria=new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PROFILE_TYPE"), module == ScheduleConstants.Module.ALERT ? ProfileConstants.ALERT_PROFILE : ProfileConstants.AUDIT_PROFILE,0).or(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PROFILE_TYPE"),null,0));
          criteria=criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true,0).or(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"),null,0)));
          criteria=criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "O365_ACCOUNT_ID"),accountId,0).or(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","O365_ACCOUNT_ID"),null,0)));
          criteria=criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "MENU_NAME"),"MICROSOFT_STREAMS_AUDIT",1));
          if(!authObject.isDefaultAdmin)
          {
            delegatedActions = authObject.getDelegatedReportProfile(accountId);
            // For delegated users the profile restriction is ANDed in and then the whole criteria
            // is ORed with REPORT_PROFILE_ID null, so entries without a profile pass regardless of
            // the earlier audit conditions.
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"),delegatedActions.toArray(),8));
            criteria = criteria.or(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"),null,0));
          }
          joins = new Join[1];
          joins[0] = new Join("O365ProfileLHSPanelMenus", "O365ReportProfiles", new String[] {"REPORT_PROFILE_ID"},new String[] {"REPORT_PROFILE_ID"}, 1);
          tabName = "AUDIT";
          dObj = TabHandler.getLHSMenuDO(userId,tabName,criteria,null,joins,isOtherRequired);
        }
        else
        {
          logger.log(Level.FINE,"getCategories: Audit disabled for the account! Hence empty categories returned. "+accountId);
        }
        break;
      }
      case MONITOR:
      {
        boolean isMonitoringEnabled = MonitorHandler.isMonitoringEnabled(accountId);
        if(isMonitoringEnabled)
        {
          criteria=new Criteria(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), true,0).or(new Criteria(Column.getColumn("O365MonitorReportProfiles", "ENABLED"),null,0));
          criteria=criteria.and(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"),accountId,0).or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus","O365_ACCOUNT_ID"),null,0)));
          // Only MONITOR_REPORT_TYPE values -1 and 2 pass through the comparator-9 criteria, plus
          // entries with no monitor profile joined.
          criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"),new Long[]{-1L,2L}, 9).or(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"),null,0)));
          if(!authObject.isDefaultAdmin)
          {
            delegatedActions = authObject.getDelegatedMonitors(accountId);
          }
          joins = new Join[1];
          joins[0] = new Join("O365MonitorLHSPanelMenus", "O365MonitorReportProfiles", new String[] {"MONITOR_REPORT_PROFILE_ID"},new String[] {"MONITOR_REPORT_PROFILE_ID"}, 1);
          tabName = "MONITORING";
          dObj = TabHandler.getLHSMenuDO(userId,tabName,criteria,new ArrayList(delegatedActions),joins,isOtherRequired);
        }
        else
        {
          logger.log(Level.FINE,"getCategories: Monitoring disabled for the account! Hence empty categories returned. "+accountId);
        }
        break;
      }
      default:
        break;
      }
      
      // dObj stays null when audit or monitoring is disabled for the account, or the module is
      // unmatched, so an empty array is returned.
      if(dObj!=null)
      {
        // Each category maps MENU_NAME to SERVER_VALUE and MENU_DISPLAY_NAME to CLIENT_VALUE.
        JSONArray menus=TabHandler.getLHSMenu(dObj,-1);
        for(int i=0;i<menus.length();i++)
        {
          JSONObject menu=menus.getJSONObject(i);
          // For REPORT, the OTHER_SERVICES menu is flattened: each of its submenus becomes its own
          // category instead of the parent entry. optString returns null when MENU_NAME is
          // missing, so equals would throw there and the catch would end the loop early.
          if(module == ScheduleConstants.Module.REPORT && menu.optString("MENU_NAME",null).equals("OTHER_SERVICES"))
          {
            JSONArray subMenus = menu.getJSONArray("SUB_MENU");
            for(int j=0;j<subMenus.length();j++)
            {
              JSONObject subMenu = subMenus.getJSONObject(j);
              JSONObject category = new JSONObject();
              category.put("SERVER_VALUE", subMenu.optString("MENU_NAME",null));
              category.put("CLIENT_VALUE",subMenu.optString("MENU_DISPLAY_NAME",null));
              categories.put(category);
            }
          }
          else
          {
            JSONObject category = new JSONObject();
            category.put("SERVER_VALUE", menu.optString("MENU_NAME",null));
            category.put("CLIENT_VALUE",menu.optString("MENU_DISPLAY_NAME",null));
            categories.put(category);
          }
        }
      }
    }
    catch(Exception e)
    {
      logger.log(Level.INFO,"ScheduleHandler:: getCategories: "+e.getMessage(),e);
    }
    return categories;
    
  }

  public static JSONObject getReportDetails(Long userId,ScheduleConstants.Module module,Long id,Long scheduleId)
  {
    JSONObject reportdetails=new JSONObject();
    try
    {
      reportdetails.put("INPUT_COMPONENTS", getInputComponents(userId,module,id));
      // Saved values are added only when editing an existing schedule; a new schedule gets input
      // components alone.
      if(scheduleId!=null)
      {
        reportdetails.put("COMPONENT_VALUES",getComponentValues(userId,module,id,scheduleId));
      }
    }
    catch (Exception e)
    {
      logger.log(Level.INFO,e.getMessage(),e);
    }
    return reportdetails;
  }
  
  public static JSONObject getInputComponents(Long userId,ScheduleConstants.Module module,Long id)
  {
    JSONObject reportDetails = new JSONObject();
    try {
      HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
      ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

      Map<Long, Set<Long>> delegatedVts = null;
      String defaultExportName = null;
      switch (module) {

        case REPORT: {
          SchedulerUtil.setReportUIComponents(userId, id, reportDetails);

          reportDetails.put("COLUMN_DETAILS", SchedulerUtil.getColumnDetails(userId, module, id));
          delegatedVts = authObject.getAccountsVTsReports(id);
          defaultExportName = "%Report_Name%";
          break;
        }
        case AUDIT:
        case ALERT:
        {
          JSONObject details = new JSONObject(); 
          details.put("REPORT_PROFILE_ID",id);
          ProfileHandler.getUIComponents(details);
          reportDetails.put("UI_COMPONENTS", details.getJSONArray("UI_COMPONENTS"));
          reportDetails.put("SHOW_BY_DEFAULT", true); 
          reportDetails.put("COLUMN_DETAILS",SchedulerUtil.getColumnDetails(userId,module,id));
          delegatedVts = authObject.getAccountsVTsReportProfiles(id);
          defaultExportName = "%Report_Name%";
          break;
        }
        case MONITOR: {

          JSONArray uiComponents = new JSONArray();
          uiComponents.put(new JSONObject().put("COMPONENT_LABEL_PREFIX", rb.getString("o365.reports.ui_component.prefix_generate_for_last")).put("COMPONENT_LABEL_SUFFIX", rb.getString("o365.reports.ui_component.suffix_days")).put("CRITERIA_NAME", "COMP_BUSINESS_HOURS").put("COMPONENT_NAME", "COMP_BUSINESS_HOURS").put("COMPONENT_TYPE", "COMP_BUSINESS_HOURS").put("COMP_BUSINESS_HOURS", true));
          // The period component defaults to 30 days.
          uiComponents.put(new JSONObject().put("COMPONENT_LABEL_PREFIX", rb.getString("o365.reports.ui_component.period")).put("COMPONENT_LABEL_SUFFIX", rb.getString("o365.reports.ui_component.suffix_days")).put("DEFAULT_VALUE", 30).put("CRITERIA_NAME", "DATE_RANGE").put("CRITERIA_TYPE", 0).put("COMPONENT_NAME", "DB_TIME_PERIOD").put("COMPONENT_TYPE", "DB_TIME_PERIOD").put("COUNT", true));
          reportDetails.put("UI_COMPONENTS", uiComponents);
          reportDetails.put("SHOW_BY_DEFAULT", true);
          reportDetails.put("COLUMN_DETAILS", SchedulerUtil.getColumnDetails(userId, module, id));
          delegatedVts = authObject.getAccountsVTsMonitors(id);
          defaultExportName = "%Report_Name%";
          break;
        }
        default:
          break;
      }
      //Preparing the delegated ac vts
      JSONObject accountVts = new JSONObject();
      // delegatedVts is assigned only in the REPORT, AUDIT, ALERT and MONITOR branches; for any
      // other module it stays null, this loop throws, the catch logs it, and the partly filled
      // reportDetails is returned without ACCOUNT_VTS, DEFAULT_EXPORT_NAME or ID.
      for (Long account : delegatedVts.keySet()) {
        JSONArray vts = new JSONArray();
        for (Long vt : delegatedVts.get(account)) {
          vts.put(vt);
        }
        accountVts.put(account.toString(), vts);
      }
      reportDetails.put("ACCOUNT_VTS", accountVts);
      reportDetails.put("DEFAULT_EXPORT_NAME", defaultExportName);
      reportDetails.put("ID", id);
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
  
    }
  return reportDetails;
  }
  
  /**
   * Loads the stored settings of one schedule for the report or profile id. An empty result leaves
   * inputParams empty rather than failing.
   */
  private static JSONObject getComponentValues(Long userId,ScheduleConstants.Module module,Long id, Long scheduleId)
  {
    JSONObject inputParams=new JSONObject();
    
    try
    {
      SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
      query.addJoin(new Join("Schedule","O365ScheduleReports",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
      query.addJoin(new Join("O365ScheduleReports",module.getMappingTable(),new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},2));
      query.addSelectColumn(Column.getColumn(module.getMappingTable(),"*"));
      Criteria criteria = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,0);
      criteria = criteria.and(new Criteria(Column.getColumn(module.getMappingTable(),module.getKeyColumn()),id,0));
      query.setCriteria(criteria);
      DataObject obj = CommonUtil.getPersistenceLite().get(query);
      if (!obj.isEmpty()) {
        // Only the first mapping row is read; the criteria on scheduleId and the key column are
        // expected to match at most one row.
        Row reportRow = obj.getFirstRow(module.getMappingTable());
        inputParams.put("EXPORT_NAME", reportRow.get("EXPORT_NAME"));
        Long scheduleMappingId = (Long) reportRow.get(module.getMappingColumn());
        DataObject paramValueObj = CommonUtil.getPersistenceLite().get(module.getParamTable(), new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), scheduleMappingId, 0));

        DataObject customColumnsObj = CommonUtil.getPersistenceLite().get(module.getCustomColumnsTable(), new Criteria(Column.getColumn(module.getCustomColumnsTable(), module.getMappingColumn()), scheduleMappingId, 0));
        // Sorting by COLUMN_INDEX ascending keeps SELECTED_COLUMNS in the saved display order.
        customColumnsObj.sortRows(module.getCustomColumnsTable(), new SortColumn[] {new SortColumn(Column.getColumn(module.getCustomColumnsTable(), "COLUMN_INDEX"), true)});
        inputParams.put("PARAM_VALUE_MAP", SchedulerUtil.getScheduleInputParams(paramValueObj, module.getParamTable()));
        JSONArray selectedColumns = new JSONArray();
        Iterator customColumnRows = customColumnsObj.getRows(module.getCustomColumnsTable());
        while(customColumnRows.hasNext()){
          Row customColumnRow = (Row) customColumnRows.next();
          JSONObject column = new JSONObject();
          column.put("COLUMN_ID", customColumnRow.get("COLUMN_ID"));
          column.put("COLUMN_INDEX", customColumnRow.get("COLUMN_INDEX"));
          column.put("SORT_ASC", customColumnRow.get("SORT_ASC"));
          selectedColumns.put(column);
        }
        inputParams.put("SELECTED_COLUMNS", selectedColumns);
      }
    }
    catch(Exception e)
    {
      logger.log(Level.INFO,e.getMessage(),e);
    }
    return inputParams;
  }
  
  public static JSONObject getReportData(JSONObject details, String sourceType){
    JSONObject data = new JSONObject();
    try{
      // USER_ID is taken from the current login credential, overwriting any USER_ID the caller put
      // in details.
      details.put("USER_ID", AuthUtil.getUserCredential().getUserId());
      Long tableSetterId = null;
      // An unknown sourceType leaves tableSetterId null, and that null is passed on to
      // customizeColumns and getTableData.
      switch(sourceType){
        case "SCHEDULE_LIST": tableSetterId = scheduleListTableSetterId; break;
        case "SCHEDULE_HISTORY": tableSetterId = scheduleHistoryTableSetterId; break;
        case "SCHEDULE_HISTORY_DETAILS": tableSetterId = scheduleHistoryDetailsTableSetterId; break;
        case "PRODUCT_SCHEDULERS": tableSetterId = productSchedulersTableSetterId; break;
        case "PRODUCT_SCHEDULERS_HISTORY": tableSetterId = productSchedulersHistoryTableSetterId; break;
        case "PRODUCT_SCHEDULERS_HISTORY_DETAILS": tableSetterId = productSchedulersHistoryDetailsTableSetterId; break;
        default: break;
      }
      // Column customization runs only when the request sets CUSTOMIZE_COLUMNS.CUSTOMIZE_COLUMNS
      // to true or sends a non-empty SORT_COLUMNS array, and never for a preview (IS_PREVIEW
      // true), so a preview shows the layout without changing it.
      if(((details.has("CUSTOMIZE_COLUMNS") && details.getJSONObject("CUSTOMIZE_COLUMNS").getBoolean("CUSTOMIZE_COLUMNS")) || (details.has("SORT_COLUMNS") && details.getJSONArray("SORT_COLUMNS").length() > 0)) && !details.optBoolean("IS_PREVIEW")) {
        customizeColumns(details,tableSetterId);
      }
      data = getTableData(details,tableSetterId);
    }
    catch(Exception e){
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return data;
  }

  
}
