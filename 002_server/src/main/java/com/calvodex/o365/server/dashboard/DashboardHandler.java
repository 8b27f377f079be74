package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps dashboard model types to layout groups, layouts and tabs, and copies the default graphs and
 * tiles onto a user's dashboard on first use.
 */
public class DashboardHandler
{
	public static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Model type values must match MODEL_TYPE in O365GraphModels; the switches below use them to
     * choose groups, layouts and tabs.
     */
    public static final int REPORTS_GRAPH_MODEL_TYPE = 1;
    public static final int REPORTS_SUMMARY_GRAPH_MODEL_TYPE = 2;
    public static final int REPORTS_TILE_MODEL_TYPE = 3;
    
    public static final int AUDIT_GRAPH_MODEL_TYPE      = 4;
    public static final int AUDIT_TILE_MODEL_TYPE       = 5;
    
    public static final int SECURITY_GRAPH_MODEL_TYPE  = 6;
    public static final int SECURITY_TILE_MODEL_TYPE    = 7;

    private static final Long SINGLE_DATA_TILE = 1L;
    private static final Long DOUBLE_DATA_TILE = 2L;
    private static final Long TRIPLE_DATA_TILE = 3L;
        
    private static final String MANAGEMENT_LAYOUT_GROUP_NAME = "MANAGEMENT";
    private static final String AUDITING_LAYOUT_GROUP_NAME   = "AUDITING";
    private static final String SECURITY_LAYOUT_GROUP_NAME   = "SECURITY";
    
    private static final String MANAGEMENT_LAYOUT_NAME = "layout";
    private static final String AUDITING_LAYOUT_NAME   = "auditing_layout";
    private static final String SECURITY_LAYOUT_NAME   = "security_layout";

    private static final String MANAGEMENT_TAB_1_NAME = "o365";
    private static final String MANAGEMENT_TAB_2_NAME = "o365Summary";

    private static final String AUDITING_TAB_NAME     = "o365Auditing";
    private static final String SECURITY_TAB_NAME     = "o365Security";
    
    /**
     * Widget kind codes, stored as Long values.
     */
    public static class O365WidgetType
	{
		public static final Long CHART = 0L;
		public static final Long RECENT_ALERTS = 1L;
	}

    /**
     * Returns null for an unknown group name. Callers call toArray on the result, so an unknown
     * group ends in an exception that the caller catches and logs.
     */
    private static List<Integer> getSupportedGraphTypes ( String layoutGroupName )
    {
        List<Integer> modelTypes = new ArrayList<Integer>();
        
        switch ( layoutGroupName )
        {
            case MANAGEMENT_LAYOUT_GROUP_NAME  : 
                modelTypes.add ( REPORTS_GRAPH_MODEL_TYPE );
                modelTypes.add ( REPORTS_SUMMARY_GRAPH_MODEL_TYPE );
                break;
                
            case AUDITING_LAYOUT_GROUP_NAME    :
                modelTypes.add ( AUDIT_GRAPH_MODEL_TYPE );
                break;

            case SECURITY_LAYOUT_GROUP_NAME :
                modelTypes.add ( SECURITY_GRAPH_MODEL_TYPE );
                break;
                
            default :
                return null;
        }
        
        return modelTypes;
    }

    /**
     * Same contract as getSupportedGraphTypes: null for an unknown group.
     */
    private static List<Integer> getSupportedTileTypes ( String layoutGroupName )
    {
        List<Integer> modelTypes = new ArrayList<Integer>();
        
        switch ( layoutGroupName )
        {
            case MANAGEMENT_LAYOUT_GROUP_NAME  :
                modelTypes.add ( REPORTS_TILE_MODEL_TYPE );
                break;
                
            case AUDITING_LAYOUT_GROUP_NAME    :
                modelTypes.add ( AUDIT_TILE_MODEL_TYPE );
                break;
            
            case SECURITY_LAYOUT_GROUP_NAME   :
                modelTypes.add ( SECURITY_TILE_MODEL_TYPE );
                break;
                
            default :
                 return null;
        }
        
        return modelTypes;
    }

    /**
     * Returns null for a model type with no tab.
     */
    private static String getTabName ( int modelType ) 
    {
        String tabName = null;
        
        switch ( modelType )
        {
            case REPORTS_GRAPH_MODEL_TYPE :
            case REPORTS_TILE_MODEL_TYPE  :
                tabName = MANAGEMENT_TAB_1_NAME;
                break;

            case REPORTS_SUMMARY_GRAPH_MODEL_TYPE : 
                tabName = MANAGEMENT_TAB_2_NAME;
                break;

            case AUDIT_GRAPH_MODEL_TYPE :
            case AUDIT_TILE_MODEL_TYPE  :
                tabName = AUDITING_TAB_NAME;
                break;
                
            case SECURITY_GRAPH_MODEL_TYPE : 
            case SECURITY_TILE_MODEL_TYPE : 
                tabName = SECURITY_TAB_NAME;
				
            default:
                break;
        }
        
        return tabName;
    }
    
    private static String getLayoutGroupName ( int modelType )
    {
        String layoutGroupName = null;
        
        switch ( modelType )
        {
            case REPORTS_GRAPH_MODEL_TYPE : 
            case REPORTS_SUMMARY_GRAPH_MODEL_TYPE : 
            case REPORTS_TILE_MODEL_TYPE :
                layoutGroupName = MANAGEMENT_LAYOUT_GROUP_NAME;
                break;
                
            case AUDIT_TILE_MODEL_TYPE :
            case AUDIT_GRAPH_MODEL_TYPE :
                layoutGroupName = AUDITING_LAYOUT_GROUP_NAME;
                break;
                
            case SECURITY_GRAPH_MODEL_TYPE : 
            case SECURITY_TILE_MODEL_TYPE : 
                layoutGroupName = SECURITY_LAYOUT_GROUP_NAME;
            default:
                break;
        }
        
        return layoutGroupName;
    }

    /**
     * REPORTS_TILE_MODEL_TYPE has no case here, so it returns null, as does any unknown type.
     */
    private static String getlayoutName ( int modelType )
    {
        String layoutName = null;
        
        switch ( modelType )
        {
            case REPORTS_GRAPH_MODEL_TYPE : 
            case REPORTS_SUMMARY_GRAPH_MODEL_TYPE : 
                layoutName = MANAGEMENT_LAYOUT_NAME;
                break;

            case AUDIT_TILE_MODEL_TYPE :
            case AUDIT_GRAPH_MODEL_TYPE :
                layoutName = AUDITING_LAYOUT_NAME;
                break;
                
            case SECURITY_TILE_MODEL_TYPE :
            case SECURITY_GRAPH_MODEL_TYPE :
                layoutName = SECURITY_LAYOUT_NAME;
                break;
                
            default:
                break;
        }
        
        return layoutName;
    }
    
	public static String getDefaultLayoutGroupName()
	{
		return MANAGEMENT_LAYOUT_GROUP_NAME;
	}

	public static String getDefaultTabName()
	{
		return MANAGEMENT_TAB_1_NAME;
	}
	
    /**
     * Best effort: every failure is logged at INFO and swallowed, so a user can be left with a
     * partly built dashboard.
     */
    public static void setupDefaultDashboard(Long accId,String layoutGroupName)
    {
        try
        {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();           
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long layoutId = getLayout(userId,layoutGroupName);
            // -1 means the user owns no layout in this group yet; only then are default graphs and
            // tiles copied.
            if(layoutId == -1)
            {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
                
                selectQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, 1));
                selectQuery.addSelectColumn(Column.getColumn("O365DashboardGraphs", "*"));
                selectQuery.addSelectColumn(Column.getColumn("O365GraphModels", "*"));

                // Rows with a null USER_ID are the shared default graphs that act as the template
                // for every user.
                Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), null, QueryConstants.EQUAL).and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), getSupportedGraphTypes(layoutGroupName).toArray(), QueryConstants.IN);
                
                // Default admins, super admins of this account and groups with no report graphs
                // get every default graph; the empty branch leaves the query unfiltered.
                if ( authObject.isDefaultAdmin || authObject.isSuperAdmin(accId) || !(getSupportedGraphTypes(layoutGroupName).contains(REPORTS_GRAPH_MODEL_TYPE) || getSupportedGraphTypes(layoutGroupName).contains(REPORTS_SUMMARY_GRAPH_MODEL_TYPE)))
                {
                    
                }
                else
                {
                    // Restrict delegated technicians to graphs of the reports delegated to them
                    selectQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphmodelsVsReports", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN));
                    
                    // Delegated technicians only get default graphs linked to one of their
                    // delegated reports.
                    c = c.and(new Criteria(Column.getColumn("O365GraphmodelsVsReports", "REPORT_ID"), (authObject.getDelegatedReports()).toArray(), QueryConstants.IN));
                }
                
                selectQuery.setCriteria(c);
                
                DataObject cols = CommonUtil.getPersistence().get(selectQuery);
                        
                if(!cols.isEmpty())
                {
                    Iterator iterator = cols.getRows("O365DashboardGraphs");
                    while(iterator.hasNext())
                    {
                        Row row = (Row) iterator.next();
                        // The joined model row supplies MODEL_TYPE, which the graph row itself
                        // lacks.
                        Row graphModelRow = cols.getRow("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), row.get("GRAPH_MODEL_ID"), QueryConstants.EQUAL));
                        
                        addGraph((Long)row.get("GRAPH_MODEL_ID"), (Integer)row.get("PERIOD"), row.get("GRAPH_DISPLAY_NAME").toString(), (Long)row.get("WIDTH"), (Long)graphModelRow.get("MODEL_TYPE"), accId);
                    }
                }
                
                // Tiles are copied after graphs, even when no graph matched.
                addDefaultTiles(userId,layoutGroupName);
            }
        }
        catch (Exception e)
        {
            // INFO level with the stack trace; the exception is not rethrown.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Synchronized so two requests cannot both pass the "user has no tiles" check and insert the
     * defaults twice, within this JVM.
     */
    public static synchronized void addDefaultTiles(Long userId,String layoutGroupName) throws Exception
    {
        RelationalAPI relationalAPI = null;
        Connection connection       = null;
        DataSet ds                  = null;

        try
        {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            
            SelectQuery tileQuery = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));
            tileQuery.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, 1));
            tileQuery.addSelectColumn(Column.getColumn("O365DashboardGraphs", "*"));
			tileQuery.addSelectColumn(Column.getColumn("O365GraphModels", "MODEL_NAME"));

            // Null USER_ID again selects the default template tiles.
            Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), null, QueryConstants.EQUAL).and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), getSupportedTileTypes(layoutGroupName).toArray(), QueryConstants.IN);
            
            tileQuery.setCriteria(c);
            
            // The clone keeps the join and select columns; only the criteria change to this user's
            // tiles.
            SelectQuery userQuery = (SelectQuery) tileQuery.clone();
            userQuery.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL).and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), getSupportedTileTypes(layoutGroupName).toArray(), QueryConstants.IN));
                        
            DataObject tiles = CommonUtil.getPersistence().get(tileQuery);
            DataObject userObj = CommonUtil.getPersistence().get(userQuery);
            HDTAuthObject authObj = HDTAuthHandler.getAuthObject();
            
            // Copies only when templates exist and the user has none, so repeated calls do not
            // duplicate tiles.
            if ( !tiles.isEmpty() && userObj.isEmpty() )
            {
                // The template rows are read again row by row; each copy is added to the tiles
                // object so a single update writes all of them.
                ds = relationalAPI.executeQuery(tileQuery, connection);
				
                while(ds.next())
                {
                    Row r = new Row("O365DashboardGraphs");
                    r.set("USER_ID", userId);
                    r.set("PRIORITY", ds.getValue("PRIORITY"));
					// In the management group, users who are neither default admin nor super admin
					// get BLOCKED_USERS_TILE in place of MONITOR_SERVICE_HEALTH_TILE, with the
					// same priority.
					if( layoutGroupName.equalsIgnoreCase("MANAGEMENT") && !authObj.isDefaultAdmin && !authObj.isSuperAdmin && ds.getValue("MODEL_NAME") != null && "MONITOR_SERVICE_HEALTH_TILE".equalsIgnoreCase(ds.getValue("MODEL_NAME").toString()) )
					{
						// Assumes a BLOCKED_USERS_TILE model row exists; otherwise the exception
						// is caught and logged and no tiles are written.
						Row blockedUsersTile = CommonUtil.getPersistence().get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "MODEL_NAME"), "BLOCKED_USERS_TILE", QueryConstants.EQUAL)).getFirstRow("O365GraphModels");
						r.set("GRAPH_MODEL_ID", blockedUsersTile.get("GRAPH_MODEL_ID"));
						r.set("GRAPH_NAME", blockedUsersTile.get("MODEL_NAME"));
					}
					else
					{
						r.set("GRAPH_MODEL_ID", ds.getValue("GRAPH_MODEL_ID"));
						r.set("GRAPH_NAME", ds.getValue("GRAPH_NAME"));
					}
                    tiles.addRow(r);
                }

                // Only the newly added rows are new; the template rows loaded into tiles are
                // written back unchanged.
                CommonUtil.getPersistence().update(tiles);
            }
        }
        catch(Exception e)
        {
            // Only the message is logged, with no stack trace.
            logger.info("Exception while adding Tiles ::::    " + e.getMessage());
        }
        finally
        {
            // The connection and data set are closed on every path, including when the copy was
            // skipped.
            DBUtil.safeClose(connection, ds);
        }
    }

    /**
     * Uses the first layout group row that matches a supported product category; with several
     * matches, which one wins depends on row order.
     */
    public static long getLayout(long userId)
    {
        long layoutId = -1;

        try 
        {
            DataObject o365Layout = CommonUtil.getPersistenceLite().get("ADSLayoutGroup",new Criteria(Column.getColumn("ADSLayoutGroup", "LAYOUT_GROUP_NAME"), (LicenseManager.getSupportedProductCategories()).toArray(), QueryConstants.IN));

            if(!o365Layout.isEmpty())
            {
                String layoutGroupName = (String) o365Layout.getFirstRow("ADSLayoutGroup").get("LAYOUT_GROUP_NAME");
                // Returns -1 when no matching group exists or lookup fails.
                layoutId = getLayout(userId,layoutGroupName);
            }
        }
        catch ( Exception e )
        {
            logger.log ( Level.INFO, e.getMessage(), e );
        }

        return layoutId;
    }
    
    public static long getLayout ( long userId, String layoutGroupName )
    {
        long layoutId = -1;

        try 
        {
            JSONObject priorityVslayoutTabs = new Layout().getLayoutNamesBasedOnGroup ( userId, layoutGroupName);
            
            if(priorityVslayoutTabs.length()>0)
            {
                // Only the first priority key is read; the layout counts only if it belongs to
                // this user, otherwise -1 is returned.
                String priority = (String) (priorityVslayoutTabs.keys()).next();
                JSONObject layoutDetails = priorityVslayoutTabs.getJSONObject(priority);

                if(layoutDetails.getLong("USER_ID") == userId)
                {
                    layoutId = layoutDetails.getLong("LAYOUT_ID");
                }
            }
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365DashboardGraphs"));                    
            sq.addJoin(new Join("O365DashboardGraphs", "O365GraphModels", new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, 1));
            sq.setCriteria(new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL).and(Column.getColumn("O365GraphModels", "MODEL_TYPE"), getSupportedTileTypes(layoutGroupName).toArray(), QueryConstants.IN));
            
            // Tile count is checked separately so a user who already has a layout but no tiles
            // still gets the defaults.
            int count = DBUtil.getQueryResultCount(sq);
            
            if(count <= 0)
            {
                addDefaultTiles(userId,layoutGroupName);
            }
        }
        catch ( Exception e )
        {
            logger.log ( Level.INFO, e.getMessage(), e );
        }

        return layoutId;
    }
    
    public static JSONArray getTabs(long layoutId)
    {
        JSONArray Tabs = new JSONArray();

        try
        {
            List<String> tables = new ArrayList<String>();
            List<String> optionalTables = new ArrayList<String>();
            tables.add("ADSLayoutTabs");
            tables.add("ADSLayoutTabsVsParams");
            optionalTables.add("ADSLayoutTabsVsParams");

            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            DataObject cols = CommonUtil.getPersistence().get(tables, optionalTables, c);

            if(!cols.isEmpty())
            {
                // Tabs are returned in ascending order of tab name.
                cols.sortRows("ADSLayoutTabs", new SortColumn[] { new SortColumn(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), true) } );

                Iterator iterator = cols.getRows("ADSLayoutTabs");

                while(iterator.hasNext())
                {
                    Row row = (Row) iterator.next();

                    long tabId = Long.parseLong(row.get("TAB_ID").toString());
                    String tabName = (String) row.get("TAB_NAME");

                    JSONObject tab = new JSONObject();
                    tab.put("Id", tabId);
                    tab.put("Name", tabName);

                    JSONObject params = new JSONObject();

                    // The params table is optional in the fetch, so a tab without params yields an
                    // empty params object.
                    Iterator pIte = cols.getRows("ADSLayoutTabsVsParams", new Criteria(Column.getColumn("ADSLayoutTabsVsParams", "TAB_ID"), tabId, QueryConstants.EQUAL));

                    while(pIte.hasNext())
                    {
                        Row pRow = (Row)pIte.next();

                        String paramName = (String) pRow.get("PARAM_NAME");
                        String paramValue = (String) pRow.get("PARAM_VALUE");

                        if(paramName.equals("TIME_PERIOD"))
                        {
                            // The stored value is a number of days back from now
                            JSONObject timePeriod = new JSONObject();
                            // For example, "7" gives START_TIME = now - 604,800,000 ms. A
                            // non-numeric value throws, and the loop stops for all remaining tabs.
                            timePeriod.put("START_TIME", (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Integer.valueOf(paramValue))));
                            timePeriod.put("END_TIME", (System.currentTimeMillis()));
                            params.put(paramName, timePeriod);
                        }
                        else
                        {
                            params.put((String) pRow.get("PARAM_NAME"), pRow.get("PARAM_VALUE"));
                        }
                        
                    }
                    tab.put("params", params);                        
                    Tabs.put(tab);
                }
            }
        }
        catch ( Exception e )
        {
            logger.log ( Level.INFO, e.getMessage(), e );
        }

        // On failure, returns whatever tabs were built before the error, possibly none.
        return Tabs;
    }
    
    public static JSONArray getContainers(long tabId, long accId)
    {
        // Passes a null userId; the three-argument form passes null for its last argument.
        return getContainers(tabId, accId, null);
    }
    
    public static JSONArray getContainers(long tabId, long accId, Long userId)
    {
        return getContainers(tabId, accId, userId, null);
    }

}
