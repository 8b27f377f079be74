/*
 * Builds the filter criteria for audit report profiles on top of the generic profile report
 * handler, and turns query results into JSON rows. getCriteria combines several filters with AND.
 * These are the profile's stored criteria map (managed-user and delegation filters from
 * getManagedCriteria, action parameter filters from getParameterCriteria, workload filters from
 * getWorkLoadCriteria), an account filter, rule-based filters from getRuleCriteria and the
 * superclass criteria. getDefaultCriteria writes CALLER_COLUMN, TARGET_COLUMN and LICENSE_COLUMN
 * aliases back into the shared profile details object. getQuery loads UI_COMPONENTS and the
 * configured rules into that object before delegating, and resultToJSONArray later formats each
 * result row by the selected columns.
 */
package com.calvodex.o365.server.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.handler.ProfileReportHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;
import com.calvodex.o365.server.util.UserAgentUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditReportHandler extends ProfileReportHandler
{
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Reads IS_SUMMARY_VIEW, which is false when absent. In summary view, or when a VIEW_ID is
     * given, ProfileHandler.getViewDetails is called on the same details object, and in summary
     * view VIEW_COLUMNS is read from it only after that call. Any exception, such as a missing
     * VIEW_COLUMNS array, is logged and swallowed, so the handler is still constructed, with
     * summaryViewColumns possibly left unset.
     */
    public AuditReportHandler(JSONObject details)
    {
        super(details);
        try
        {
            isSummaryView = details.optBoolean("IS_SUMMARY_VIEW");
            if(isSummaryView)
            {
                ProfileHandler.getViewDetails(details);
                summaryViewColumns= CollectionUtil.getJSONToLongArray(details.getJSONArray("VIEW_COLUMNS"));
            }
            else if(details.has("VIEW_ID"))
            {
                ProfileHandler.getViewDetails(details);
            }
        }
        catch(Exception e)
        {
        	logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public JSONObject getData(JSONObject details) throws Exception
    {
    	return super.getData(details);
    }
    
    @Override
    public DataObject getReportDetails(JSONObject details) throws DataAccessException, JSONException
    {
        return super.getReportDetails(details);
    }
    
    @Override
    public List<DBColumn> getColumns(JSONObject details, DataObject dO) throws DataAccessException, JSONException
    {
       return super.getColumns(details, dO);
    }
    
    /**
     * With a PK present, the result is one equality on BASE_TABLE.KEY_COLUMN, and no profile,
     * account, rule or superclass filter is added. Otherwise the default profile criteria, the
     * O365_ACCOUNT_ID filter (falling back to the default account), the rule criteria when RULES
     * is present and the superclass criteria are ANDed in that order.
     */
    @Override
    public Criteria getCriteria(JSONObject profileDetails, DataObject dO)
    {
        Criteria criteria = null;
        try
        {
            if(profileDetails.has("PK"))
            {
                criteria = new Criteria(Column.getColumn(profileDetails.optString("BASE_TABLE", null), profileDetails.optString("KEY_COLUMN", null)), profileDetails.get("PK"), QueryConstants.EQUAL);
            }
            else
            {
                // Besides returning criteria, getDefaultCriteria stores CALLER_COLUMN,
                // TARGET_COLUMN and LICENSE_COLUMN aliases into profileDetails.
                criteria = DBUtil.andCriteria(criteria, getDefaultCriteria(profileDetails));
                criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn(profileDetails.optString("BASE_TABLE", null), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL));
                if(profileDetails.has("RULES"))
                	criteria = DBUtil.andCriteria(criteria, getRuleCriteria(profileDetails));
                
                criteria = DBUtil.andCriteria(criteria, super.getCriteria(profileDetails, dO));
            }
        }
        catch(Exception e)
        {
        	// Errors are logged and rethrown, so no partially built criteria is returned.
        	logger.log(Level.INFO, e.getMessage(), e);
        	throw new RuntimeException(e);
        }
        return criteria;
    }

    
    @Override
    public ReportQuery getQuery(JSONObject jsonobject) throws Exception
    {
        // UI_COMPONENTS is fetched only when the caller did not supply it and ignoreUIComponents
        // is off, leaving out the components named in excludeComponents.
        if(!jsonobject.has("UI_COMPONENTS") && !ignoreUIComponents)
		{
			ProfileHandler.getUIComponents(jsonobject,Arrays.asList(excludeComponents));
		}
		// The configured rules from rb are put into the same details object before super.getQuery
		// runs on it.
		ProfileHandler.setConfiguredRules(jsonobject, rb);
		
    	super.getQuery(jsonobject);
    	
    	// Returns the reportQuery field rather than anything returned by super.getQuery.
    	return reportQuery;
    }
    
    @Override
    public JSONArray getTables(JSONObject profileDetails, DataObject dO) throws DataAccessException, JSONException
    {
        return super.getTables(profileDetails, dO);
    }
    
    @Override
    public JSONArray resultToJSONArray(JSONObject details, QueryResult result, ReportQuery reportQuery) throws SQLException, JSONException
    {
    	// Produces one JSON object per result row, shaped {"DATA": [...]}, whose array holds the
    	// values of visible, selected columns in selectedColumns order. The number of rows read is
    	// written back to details as BATCH_COUNT.
    	JSONArray data = new JSONArray();

    	DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer(details.getLong("REPORT_PROFILE_ID"), details.getLong("USER_ID"), ProductHandler.isESEnabled);
    	// The date formatter is resolved per USER_ID; summary view uses getDateFormat and detailed
    	// view uses getSimpleDateFormat.
    	SimpleDateFormat sdf = (isSummaryView) ? TimeZoneHandler.getDateFormat(details.getLong("USER_ID")) : TimeZoneHandler.getSimpleDateFormat(details.getLong("USER_ID"));
    	int count = 0;
    	while(result.next())
    	{
    		JSONArray row = new JSONArray();

    		// Hidden or unselected columns add no entry, so array positions match only the visible
    		// selected columns.
    		for(DBColumn column: selectedColumns)
    		{
    			if(!column.isHidden() && column.isSelected())
    			{
    				// In summary view a CLIENT column's alias has every "_N" removed, where N is
    				// the CLIENT data type code, e.g. "AGENT_N" becomes "AGENT". This mutates the
    				// shared DBColumn, so the first row rewrites the alias and the endsWith check
    				// stops any later row from stripping it again.
    				if(isSummaryView && column.getColumnDataType().equals(ColumnDataType.CLIENT)
    						 && column.getColumnAlias().endsWith("_"+column.getColumnDataType().getColumnDataType()))
    				{
    					column.setColumnAlias(column.getColumnAlias().replace("_"+column.getColumnDataType().getColumnDataType(), ""));					
    				}
    				// Date columns are read with getAsDate so they can be formatted; all others
    				// are read as raw values.
    				Object value = (column.getColumnDataType().isDateColumn() ? result.getAsDate(column.getColumnAlias()) : result.getValue(column.getColumnAlias()));
					// A null date is shown as "-", while non-date values, null included, are
					// passed to dataCustomizer.getCustomizedData for display.
					row.put(column.getColumnDataType().isDateColumn() ? ((value != null) ? sdf.format(value) : "-") : dataCustomizer.getCustomizedData(value, column.getColumnDataType(), null));
    			}	
    		}
    		
    		JSONObject o = new JSONObject();
    		o.put("DATA", row);
    		data.put(o);
    		count++;
    	}
    	details.put("BATCH_COUNT", count);
    	
    	return data;
    }
    
    @Override
    public JSONObject resultToJSONObject(QueryResult result, List<DBColumn> columns)
    {
    	return super.resultToJSONObject(result, columns);
    }

    /**
     * Same as the three-argument form with no meta table, so columns come straight from
     * columnIdMap.
     */
    public static Criteria getWorkLoadCriteria(Long profileId, HashMap<Long, DBColumn> columnIdMap) throws Exception
    {
        return getWorkLoadCriteria(profileId, columnIdMap, null);
    }

    /**
     * Collects the profile's criteria map rows of CRITERIA_TYPE 7 and ORs one criteria per row,
     * each built from the row's column, DEFAULT_VALUE and QUERY_CONSTANT. It returns null when
     * there are no such rows.
     */
    public static Criteria getWorkLoadCriteria(Long profileId, HashMap<Long, DBColumn> columnIdMap, String metaTableName) throws Exception
    {
        Criteria profileCriteria = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
        profileCriteria = profileCriteria.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 7L, QueryConstants.EQUAL));
        
        DataObject dObj = CommonUtil.getPersistence().get("O365ProfileCriteriaMap", profileCriteria);
        Criteria workLoadCriteria = null;
        
        if(!dObj.isEmpty())
        {
            Iterator iterator = dObj.getRows("O365ProfileCriteriaMap");
            while(iterator.hasNext())
            {
                Row r = (Row) iterator.next();

                // With a metaTableName, only the column name is taken from columnIdMap and rebound
                // to that table; a COLUMN_ID absent from the map causes a NullPointerException
                // here.
                DBColumn column = metaTableName == null ? columnIdMap.get(r.get("COLUMN_ID")) : new DBColumn(Column.getColumn(metaTableName, columnIdMap.get(r.get("COLUMN_ID")).getColumnName()));
                String value = r.get("DEFAULT_VALUE").toString();
                // QUERY_CONSTANT is stored as a value parsed from its string form; a non-numeric
                // value throws NumberFormatException to the caller.
                int queryConstant = Integer.parseInt(r.get("QUERY_CONSTANT").toString());

                // IN (8) and NOT_IN (9) take a comma separated list of values
                if(workLoadCriteria == null)
                {
                    // Example: DEFAULT_VALUE "x,y" with constant 8 becomes the values {"x","y"};
                    // with any other constant the whole string "x,y" is compared.
                    workLoadCriteria = new Criteria(column, (queryConstant == 8 || queryConstant == 9) ? value.split(",") : value, queryConstant, false);
                }
                else
                {
                    // Rows are ORed, so a row matching any one workload condition passes.
                    workLoadCriteria = workLoadCriteria.or(new Criteria(column, (queryConstant == 8 || queryConstant == 9) ? value.split(",") : value, queryConstant, false));
                }
            }
        }

        return workLoadCriteria;
    }
    
    
	/**
	 * Reads every criteria map row of the profile except CRITERIA_TYPE 0. Column roles come from
	 * types 2 to 5 and 8, the managed-user criteria is built from them, and the parameter and
	 * workload criteria are added with AND. It returns null when the profile has no such rows.
	 */
	private Criteria getDefaultCriteria(JSONObject profileDetails) throws Exception
	{
		Criteria defaultCriteria = null;
		Criteria type =  new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), QueryConstants.EQUAL);
        type =  type.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 0L, QueryConstants.NOT_EQUAL));
        
		DataObject dObj = CommonUtil.getPersistence().get("O365ProfileCriteriaMap", type);
		
		if(!dObj.isEmpty())
		{
			
			Criteria criteria1 = null;
			DBColumn callerColumn = null;
			DBColumn targetColumn = null;
			DBColumn licenseColumn = null;
			
			Iterator it = dObj.getRows("O365ProfileCriteriaMap");
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				
				// Each column is looked up by COLUMN_ID; an unknown id gives null, which fails on
				// getColumnAlias for types 2 to 5 and 8.
				DBColumn column =  columnIdMap.get(r.get("COLUMN_ID"));
								
				// Types 4 and 5 mark the caller column and types 2 and 3 the target column. When
				// several rows share a role, the last row read wins.
				if(r.get("CRITERIA_TYPE").equals(4L) || r.get("CRITERIA_TYPE").equals(5L))
				{
					callerColumn = column;
					profileDetails.put("CALLER_COLUMN", column.getColumnAlias()); 
				}
				else if(r.get("CRITERIA_TYPE").equals(2L) || r.get("CRITERIA_TYPE").equals(3L))
				{
					targetColumn = column;
					profileDetails.put("TARGET_COLUMN",column.getColumnAlias()); 
				}
				
				// This check is separate from the if-else above, so the type 8 license column is
				// recorded independently of caller and target.
				if(r.get("CRITERIA_TYPE").equals(8L))
				{
					licenseColumn = column;
					profileDetails.put("LICENSE_COLUMN",column.getColumnAlias()); 
				}
				
			}
			
	        // When present, UI_COMPONENTS is cast to a JSONArray. Without it the sequence-id path
	        // is not used. getQuery loads it unless ignoreUIComponents is set. A failure
	        // propagates to getCriteria, which logs it.
	        Boolean useIntCompare =  profileDetails.has("UI_COMPONENTS") && PostBuildUpdateUtil.ManageCriteriaChangeHandler.useSequenceIdCriteria((JSONArray) profileDetails.get("UI_COMPONENTS"));

	        // The USER_SEQ_ID-based managed criteria is used only when sequence-id criteria is
	        // enabled and a license column exists; then it runs even without a caller column.
	        // Otherwise a managed criteria is built only when a caller column exists.
	        if(useIntCompare && licenseColumn != null)
	        	criteria1 = getManagedCriteria(targetColumn, callerColumn, profileDetails, licenseColumn);
	        else
			{
	        	if(callerColumn != null)
	        		criteria1 = getManagedCriteria(targetColumn, callerColumn, profileDetails);
			}
	        
	        defaultCriteria = DBUtil.andCriteria(defaultCriteria, criteria1);
			
	        HashMap<Object, HashSet<Pair<DBColumn, Object>>> parameterColumnMap = new HashMap<>();
	        // Types 2, 3, 4, 5 and 7 are skipped here and type 0 was never loaded, so the
	        // remaining rows are grouped by CRITERIA_TYPE into sets of (column, QUERY_CONSTANT)
	        // pairs. getParameterCriteria reads only the groups for types 1 and 6.
	        Iterator<Row> it2 = dObj.getRows("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), new Long[]{2L, 3L, 4L, 5L, 7L}, QueryConstants.NOT_IN));
	        while(it2.hasNext())
			{
				Row r = it2.next();
				DBColumn column =  columnIdMap.get(r.get("COLUMN_ID"));
				
				if(parameterColumnMap.containsKey(r.get("CRITERIA_TYPE")))
					parameterColumnMap.get(r.get("CRITERIA_TYPE")).add(Pair.of(column,r.get("QUERY_CONSTANT")));
				else
				{
					HashSet<Pair<DBColumn, Object>> columnPairs = new HashSet<>();
					columnPairs.add(Pair.of(column,r.get("QUERY_CONSTANT")));
					parameterColumnMap.put(r.get("CRITERIA_TYPE"), columnPairs);	
				}				
			}
	        
	        Criteria paramCrit = getParameterCriteria(profileDetails, parameterColumnMap);
            // Type 7 rows are read again from the database by getWorkLoadCriteria rather than
            // taken from dObj.
            Criteria workLoadCriteria = getWorkLoadCriteria(profileDetails.getLong("PROFILE_ID"), columnIdMap);
            
            paramCrit = DBUtil.andCriteria(paramCrit, workLoadCriteria);
			
	        defaultCriteria = DBUtil.andCriteria(defaultCriteria, paramCrit);


		}
		return defaultCriteria;
	}
	
	 /**
	  * Same as the four-argument form with no license column, so user principal names are compared
	  * against the caller column.
	  */
	 public static Criteria getManagedCriteria(DBColumn targetColumn, DBColumn callerColumn,JSONObject profileDetails)
	 {
		 return getManagedCriteria(targetColumn, callerColumn, profileDetails, null);
	 }
	 
	 /**
	  * Without virtual tenants, the result excludes audit rows belonging to unmanaged users and
	  * can limit callers to delegated domains. With virtual tenants, it filters by the delegated
	  * virtual tenants and returns null when DELEGATED_vTENANTS is absent. Passing a licenseColumn
	  * switches the comparison from USER_PRINCIPAL_NAME to USER_SEQ_ID and applies it to the
	  * license column instead of the caller column.
	  */
	 public static Criteria getManagedCriteria(DBColumn targetColumn, DBColumn callerColumn,JSONObject profileDetails, DBColumn licenseColumn)
	{
		Criteria criteria = null;
		
		try
		{
			if(!VirtualTenantsHandler.isVirtualTenantSupported())
			{
				String tableName = ManageLicenseHandler.getTableName();
                String columnName = "USER_PRINCIPAL_NAME";
                
                if(licenseColumn != null)
                	columnName ="USER_SEQ_ID";
                
                Criteria unManagedCrit = null;
                
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365Users"));
                // The account filter is applied to the table returned by ManageLicenseHandler,
                // before tableName is switched to O365Users below.
                Criteria accountCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0);
                
                // When the license table is O365Users itself, the unmanaged filter also adds a
                // condition on O365_USER_TYPE against "Guest". Any other table is joined to
                // O365Users on OBJECT_ID = EXT_OBJECT_ID, and the selected column is then taken
                // from O365Users.
                if(tableName.equalsIgnoreCase("O365Users"))
                {
                	unManagedCrit = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0);
                	unManagedCrit = unManagedCrit.and(new Criteria(Column.getColumn("O365Users", "O365_USER_TYPE"), "Guest", 1));
                }
                else
                {
                	unManagedCrit = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0);
	                query.addJoin(new Join("O365Users", tableName, new String[] {"OBJECT_ID"}, new String[] {"EXT_OBJECT_ID"}, 1));
	                tableName = "O365Users";
                }
                query.addSelectColumn(Column.getColumn(tableName, columnName));        
                query.setCriteria(unManagedCrit.and(accountCriteria));
                
                // The unmanaged users are counted first; with a count of zero no exclusion
                // criteria is built and criteria stays null.
                int unManagedUsers = DBUtil.getQueryResultCount(query); 
                
                if(unManagedUsers > 0)
	            {
	            	DerivedColumn dc = new DerivedColumn(columnName, query);
	            	// Builds NOT_IN (9) against the subquery, so rows whose caller or license
	            	// value belongs to an unmanaged user of this account are dropped.
	            	criteria = new Criteria(licenseColumn != null ? licenseColumn : callerColumn, dc, 9, false);
	            	
	            	// Without ES, a further condition on the license column against null is ORed
	            	// in.
	            	if(licenseColumn != null && !ProductHandler.isESEnabled)
	            		criteria = criteria.or(licenseColumn, null, 0);
	            }
                
                if(profileDetails.has("DELEGATED_DOMAINS"))
				{
					JSONArray domains = profileDetails.getJSONArray("DELEGATED_DOMAINS");
					int length = domains.length();
					JSONArray accountDomains = TechnicianUserHandler.getAccountDomains(profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), "O365_DOMAIN_ID");
					
					// Delegating as many domains as the account has is treated as all domains and
					// adds no domain filter. Example: delegating 2 of 3 account domains, "a.com"
					// and "b.com", ORs caller conditions on "@a.com" and "@b.com" and ANDs them
					// onto the managed criteria.
					if(length == accountDomains.length())
						domains = new JSONArray();

					if(domains.length()>0)
					{
						Criteria domainCriteria = null;
						for(int i=0;i<domains.length(); i++)
						{
							// The domain match always uses callerColumn, even when a license
							// column was passed.
							domainCriteria= DBUtil.orCriteria(domainCriteria, new Criteria(callerColumn, "@"+domains.get(i).toString(), 11));
						}
						criteria= DBUtil.andCriteria(criteria, domainCriteria);
					}
				}				

			}
			else 
			{
				if(profileDetails.has("DELEGATED_vTENANTS"))
				{
					JSONArray domains = profileDetails.getJSONArray("DELEGATED_vTENANTS");
					List<Long> vTenant = new ArrayList<>();
					for(int i=0;i<domains.length(); i++)
						vTenant.add(domains.getLong(i));

					// Holding -1 or the default virtual tenant gives the same exclusion of
					// unmanaged users as the non-tenant path, limited to rows with a condition on
					// USER_PRINCIPAL_NAME against null. It then returns at once without any
					// virtual tenant filter.
					if(vTenant.contains(-1L) || vTenant.contains(VirtualTenantsHandler.getDefaultVTenantId()))
					{
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
			            selectQuery.addSelectColumn(Column.getColumn("O365Users", licenseColumn != null ? "USER_SEQ_ID" : "USER_PRINCIPAL_NAME"));
			            selectQuery.setCriteria(new Criteria(Column.getColumn("O365Users", "MANAGED"), false, 0).and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0).and(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), null, 1))));
			            DerivedColumn dc = new DerivedColumn(licenseColumn != null ? "USER_SEQ_ID" : "USER_PRINCIPAL_NAME", selectQuery);

		            	criteria = new Criteria(licenseColumn != null ? licenseColumn : callerColumn, dc, 9, false);
		            	return criteria;
					}
					SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
					
					if(licenseColumn == null)
						query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"));
					else
						query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "USER_SEQ_ID"));     
					query.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenant.toArray(), 8));

					new DerivedColumn(licenseColumn != null ? "USER_SEQ_ID" : "USER_PRINCIPAL_NAME", query);
					// Per-profile filtering is read from the AUDIT_PROFILE_VT_FILTER_DETAILS
					// product parameter, a JSON object keyed by PROFILE_NAME under the same key.
					String paramValue = ProductHandler.getParam("AUDIT_PROFILE_VT_FILTER_DETAILS", null, null);
					
					if(paramValue != null)
					{
						JSONObject details = new JSONObject(paramValue);

						if(details.getJSONObject("AUDIT_PROFILE_VT_FILTER_DETAILS").has(profileDetails.optString("PROFILE_NAME")))
						{
							JSONObject profileVTDetails = details.getJSONObject("AUDIT_PROFILE_VT_FILTER_DETAILS").getJSONObject(profileDetails.getString("PROFILE_NAME"));
							
							// CATEGORY defaults to 1, which filters only the target column by the
							// delegated tenants' users.
							int category = profileVTDetails.optInt("CATEGORY",1);
							
							if(category == 1)
							{
								criteria = VirtualTenantsHandler.getVTUserCriteria(new HashSet(vTenant), targetColumn);
							}
							else if(category == 2)
							{
								Criteria callerCriteria = VirtualTenantsHandler.getVTUserCriteria(new HashSet(vTenant),(licenseColumn != null ? licenseColumn : callerColumn));
								Criteria targetCriteria = VirtualTenantsHandler.getVTUserCriteria(new HashSet(vTenant),targetColumn);
								// Category 2 filters both the caller (or license) column and the
								// target column, joined with AND when IS_AND_OPERATION is true and
								// with OR by default.
								criteria = DBUtil.combineCriteria(profileVTDetails.optBoolean("IS_AND_OPERATION", false) ? " AND " : " OR ", callerCriteria, targetCriteria); 	
							} 
							else
								criteria = VirtualTenantsHandler.getVTObjectCriteria(new HashSet<Long>(vTenant), (licenseColumn != null ? licenseColumn : callerColumn), "USERS", null, licenseColumn != null);
						}
						else
							criteria = VirtualTenantsHandler.getVTObjectCriteria(new HashSet<Long>(vTenant), (licenseColumn != null ? licenseColumn : callerColumn), "USERS", null, licenseColumn != null);
					}
					else
					{
						// With no parameter, or for a profile not listed in it, as for categories
						// other than 1 and 2, the caller (or license) column is filtered to users
						// of the delegated tenants through getVTObjectCriteria.
						criteria = VirtualTenantsHandler.getVTObjectCriteria(new HashSet<Long>(vTenant), (licenseColumn != null ? licenseColumn : callerColumn), "USERS", null, licenseColumn != null);
					}
				}
			}
			
			
		}
		catch(Exception e)
		{
			// Exceptions are logged and the criteria built up to that point, possibly null, is
			// returned.
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return criteria;
	}

	/**
	 * Loads the enabled audit actions of the report profile along with their parameter values, and
	 * builds one criteria per action from the type 1 and type 6 column groups. The per-action
	 * criteria are ORed together, and null is returned when nothing applies or an exception is
	 * logged.
	 */
	private Criteria getParameterCriteria(JSONObject profileDetails, Map<Object, HashSet<Pair<DBColumn, Object>>> columnsMap)
	{
        Criteria queryCriteria = null;

        try 
        {
        	Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
        	List<String> tables = new ArrayList<>();
            tables.add("O365ReportProfileVsParameters");
            tables.add("O365AuditVsActions");
            tables.add("O365ParameterValues");

		    Criteria criteria = new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL)
		    		.and(Column.getColumn("O365AuditVsActions", "ENABLED"), true, QueryConstants.EQUAL);
		    
            // The user is taken from LOGIN_ID, then USER_ID, then the current credential, and last
            // the default admin.
            Long userId = profileDetails.has("LOGIN_ID") ? profileDetails.getLong("LOGIN_ID") : profileDetails.optLong("USER_ID", AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId());
            Long accountId = profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
        	HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        	
        	// Only non-default-admin users are limited to the parameter values delegated to them.
        	// Those values come from the DELEGATED_vTENANTS listed in the details, or else from
        	// the virtual tenants tied to this account and report profile.
        	if(!authObject.isDefaultAdmin)
			{
				if(profileDetails.has("DELEGATED_vTENANTS"))
				{
					JSONArray delegatedVTs =  profileDetails.getJSONArray("DELEGATED_vTENANTS");
					HashSet<Long> delegatedParams = new HashSet<>();
					
					for(int i = 0; i < delegatedVTs.length(); i++)
					{
						if(authObject.getDelegatedParams(accountId, delegatedVTs.getLong(i)) != null)
							delegatedParams.addAll(authObject.getDelegatedParams(accountId, delegatedVTs.getLong(i)));
					}
					// When no delegated parameters are found, no PARAMETER_VALUE_ID restriction is
					// added and every enabled action stays in scope.
					if(delegatedParams.size() > 0)
						criteria = criteria.and(new Criteria(Column.getColumn("O365ParameterValues","PARAMETER_VALUE_ID"), delegatedParams.toArray(), QueryConstants.IN));
					
				}
				else
				{
					HashSet<Long> vTenants = authObject.getAccountsVTsReportProfiles(accountId, reportProfileId);
					HashSet<Long> delegatedParams = new HashSet<>();
					for(Long vTenantId : vTenants)
					{
						if(authObject.getDelegatedParams(accountId, vTenantId) != null)
							delegatedParams.addAll(authObject.getDelegatedParams(accountId, vTenantId));
					}
					
					if(delegatedParams.size() > 0)
						criteria = criteria.and(new Criteria(Column.getColumn("O365ParameterValues","PARAMETER_VALUE_ID"), delegatedParams.toArray(), QueryConstants.IN));
					
				}
			}

            // Rows of the three tables matching the combined criteria are fetched together, and
            // each action row is then paired with its parameter row by PARAMETER_VALUE_ID.
            DataObject dObj = CommonUtil.getPersistence().get(tables, criteria);
            
            if(!dObj.isEmpty())
            {
                Iterator<Row> it = dObj.getRows("O365AuditVsActions");

                while(it.hasNext())
                {
                    Row actionRow = it.next();
                    
                    Criteria parameterCriteria = null;
                    
                    if(columnsMap.containsKey(1L))
                    {	
                    	Row parameterRow = dObj.getRow("O365ParameterValues", new Criteria(Column.getColumn("O365ParameterValues","PARAMETER_VALUE_ID"), actionRow.get("PARAMETER_VALUE_ID"), QueryConstants.EQUAL)); 
	                    
	                	// VALUE_TYPE 2 selects query constant 0 and every other type selects 12;
	                	// each type 1 column is compared with the action's PARAMETER_VALUE and the
	                	// columns are ORed.
	                	int queryConst = parameterRow.get("VALUE_TYPE").equals(2L) ? 0 : 12;
	                    for (Pair<DBColumn, Object> columnPair : columnsMap.get(1L))
	                    {
	                    	if(parameterCriteria == null)
	                    	{
	                    		parameterCriteria = new Criteria(columnPair.getKey(), parameterRow.get("PARAMETER_VALUE"), queryConst);
	                    	}
	                    	else
	                    	{
	                    		parameterCriteria = parameterCriteria.or(new Criteria(columnPair.getKey(), parameterRow.get("PARAMETER_VALUE"), queryConst));
	                    	}	                    	
	                    }
                    }
                    
                    Criteria customCriteria = null;
                    // Type 6 columns apply only when the action has a CRITERIA_VALUE, and each
                    // column uses its own stored QUERY_CONSTANT.
                    if(columnsMap.containsKey(6L) && actionRow.get("CRITERIA_VALUE") != null)
                    {
                    	for (Pair<DBColumn, Object> columnPair : columnsMap.get(6L))
                    	{
                    		 if(customCriteria == null)
                    		 {
                    			 customCriteria = new Criteria(columnPair.getKey(), actionRow.get("CRITERIA_VALUE"), Integer.parseInt(columnPair.getValue().toString()), false);
                    		 }
                             else
                             {
                            	 customCriteria = customCriteria.or(new Criteria(columnPair.getKey(), actionRow.get("CRITERIA_VALUE"), Integer.parseInt(columnPair.getValue().toString()), false));
                             }
                    	}                       	
                    }
                    // Within one action the parameter and custom parts are ANDed.
                    parameterCriteria =  DBUtil.andCriteria(parameterCriteria, customCriteria);
                    
                    if(parameterCriteria != null)
                    {
                        // Actions are ORed. Example: action A gives (p1 AND c1) and action B gives
                        // p2, so the result is (p1 AND c1) OR p2.
                        queryCriteria = queryCriteria == null ? parameterCriteria : queryCriteria.or(parameterCriteria);
                    }
                }
            }
        }
        catch(Exception e)
        {
        	logger.log(Level.INFO, e.getMessage(), e);
        }
        return queryCriteria;
    }
	
    
    /**
     * Loads the rule linked to the report profile and turns each of its conditions into a
     * criteria, choosing the form by data type and operator. Conditions are combined left to
     * right. Exceptions are logged, and the criteria built so far, or null, is returned.
     */
    private Criteria getRuleCriteria(JSONObject profileDetails)
    {
    	Criteria ruleCriteria= null;
    	try
    	{
	    	Criteria ruleProfileCriteria = null;
	    	ArrayList<String> tables = new ArrayList<>();
	    	tables.add("O365ReportProfiles");
	    	tables.add("O365ReportProfileRules");
	    	
	    	ruleProfileCriteria = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"),  QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistenceLite().get(tables, ruleProfileCriteria);
			
			if(!dObj.isEmpty())			
			{
				// Only the first O365ReportProfileRules row is used, so a profile with several
				// rule rows is filtered by one of them.
				Rule rule = RuleUtil.getRuleById((Long) dObj.getFirstRow("O365ReportProfileRules").get("RULE_ID"));
				
			    if(rule != null)
			    {
			    	for(Condition condition : rule.getConditions())
				    {
			    		Criteria filterCriteria =  null;
				    	ColumnDataType dataType = condition.getDataType();
				    	Operator operator = condition.getOperator();
				    	
				    	// AUDIT_TARGETS with IN or NOT_IN is checked before the date and text
				    	// branches, so such conditions always go to getTargetObjectsCriteria.
				    	if(dataType.equals(ColumnDataType.AUDIT_TARGETS) && (operator.equals(Operator.IN) || operator.equals(Operator.NOT_IN)))
				    	{
				    		filterCriteria = getTargetObjectsCriteria(condition, profileDetails);
				    	}
				    	else if(dataType.getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType())
				    	{
				    		if(operator.equals(Operator.GREATER_THAN) || operator.equals(Operator.LESS_THAN))
					    	{			
				    			// The condition value is an epoch millisecond number converted to
				    			// a UTC date for a plain greater-than or less-than comparison.
				    			filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), TimeZoneHandler.getUTCDate(Long.parseLong(String.valueOf(condition.getValue()))), operator.getOperator());
			
					    	}
				    		else if(operator.equals(Operator.EQUAL) || operator.equals(Operator.NOT_EQUAL))
					    	{
					    		JSONObject values = new JSONObject(condition.getValue().toString());
					    		// Equal start and end dates are widened by 86,400,000 ms, one day.
					    		// Example: START_DATE = END_DATE = T becomes BETWEEN T and T +
					    		// 86,400,000, and NOT_EQUAL becomes NOT_BETWEEN over the same
					    		// range.
					    		if(Long.valueOf(values.getLong("START_DATE")).equals(values.getLong("END_DATE")))
					    		{
					    			values.put("END_DATE", values.getLong("END_DATE") + (24 * 60 * 60 * 1000));
					    		} 
					    		
					    		filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), new Date[] {TimeZoneHandler.getUTCDate(values.getLong("START_DATE")), TimeZoneHandler.getUTCDate(values.getLong("END_DATE"))}, operator.equals(Operator.EQUAL) ? Operator.BETWEEN.getOperator() : Operator.NOT_BETWEEN.getOperator());
					    	}
				    		else
				    		{
				    			JSONObject values = new JSONObject(condition.getValue().toString());
					    		// Other date operators are relative periods; START_DATE and
					    		// END_DATE are read from values after setRelativeTimePeriod has
					    		// processed it.
					    		com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(values);
					    		
					    		filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), new Date[] {TimeZoneHandler.getUTCDate(values.getLong("START_DATE")), TimeZoneHandler.getUTCDate(values.getLong("END_DATE"))}, operator.getOperator());
				    		}
				    		
				    	}
				    	else if(ProductHandler.isESEnabled && dataType.getColumnDataType() >= ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType() && dataType.getColumnDataType() < ColumnDataType.HASH_ID.getColumnDataType())
				    	{
				    		// With ES enabled, text types from COLUMN_SIZE_UNLIMITED up to, but
				    		// not including, HASH_ID match when MATCHES or CONTAINS succeeds.
				    		filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), condition.getValue(), Operator.MATCHES.getOperator(), false)
				    				.or(new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), condition.getValue(), Operator.CONTAINS.getOperator(), false));
				    				
				    				// NOT_LIKE negates the combined match; any other operator
				    				// keeps the positive MATCHES-or-CONTAINS form.
				    				if(operator.equals(Operator.NOT_LIKE))
				    					filterCriteria = filterCriteria.negate();
				    	}
				    	else if(dataType.equals(ColumnDataType.CLIENT))
		                {
		                	// Multi-value client conditions are joined with single spaces into one
		                	// string before mapping.
		                	filterCriteria = UserAgentUtil.getUserAgentMappedValueCriteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), filterCriteria, condition.isMultiValue() ? String.join(" ", (ArrayList<String>) condition.getValue()) : condition.getValue().toString(), operator.getOperator());
		                }
				    	else
				    	{
				    		if(operator.equals(Operator.IN) || operator.equals(Operator.NOT_IN))
					    	{
				    			// IN and NOT_IN take the list of a multi-value condition or split
				    			// a single value on commas, e.g. "a,b" gives {"a","b"}.
				    			filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), (condition.isMultiValue() ? ((ArrayList<String>) condition.getValue()).toArray() : condition.getValue().toString().split(",")), operator.getOperator(), false);
					    	}
					    	else if(operator.equals(Operator.LIKE) || operator.equals(Operator.NOT_LIKE))
					    	{
					    		// LIKE values are wrapped in "*", e.g. "abc" becomes "*abc*".
					    		filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), "*"+condition.getValue().toString()+"*", operator.getOperator(), false);
					    	}
					    	else
					    	{
					    		filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), condition.isMultiValue() ? ((ArrayList<String>) condition.getValue()).toArray() : condition.getValue(), operator.getOperator(), false);
					    	}
				    	}
				    	
				    	// Each condition's own getFilterCondition decides how it joins the result
				    	// so far. Example: c1, then c2 with true, then c3 with false gives ((c1 OR
				    	// c2) AND c3).
				    	if(ruleCriteria == null)
				    	{
				    		ruleCriteria = filterCriteria;
				    	}
				    	else
				    	{
				    		ruleCriteria = condition.getFilterCondition() ? ruleCriteria.or(filterCriteria) : ruleCriteria.and(filterCriteria);
				    	}
				    }	
			    }		    
			}
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.INFO, e.getMessage(), e);
    	}
    	return ruleCriteria;
    }
    
    /**
     * Builds an IN or NOT_IN criteria for audit target conditions. The target column is compared
     * with the user principal names, mailbox UPNs or group member email addresses of the selected
     * objects, and values of different source tables or columns become separate sub-criteria.
     */
    private Criteria getTargetObjectsCriteria(Condition condition, JSONObject profileDetails) throws Exception
    {
    	Criteria targetCriteria = null;
    	Operator operator = condition.getOperator();
    	
    	Boolean castColumn =  false;
    	//To check whether the profile configured Targeted user_upn as UPN or UPN Prefix / Mailbox UPN or Mailbox UPN Prefix
    	SelectQuery columnIdQuery = new SelectQueryImpl(Table.getTable("O365ProfileColumnDetails"));             
		// Finds the profile's criteria map row for the condition's table and column through a
		// COLUMN_ID subquery. When the first matching row has CRITERIA_TYPE 3, both sides are
		// compared in upper case on the part of the address that getSubStringColumn cuts at "@".
		columnIdQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"), condition.getColumnName(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), condition.getTableName(), QueryConstants.EQUAL)));
		columnIdQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"));
		DerivedColumn columnId = new DerivedColumn("COLUMN_ID_1", columnIdQuery);

		Criteria criteria = new Criteria(Column.getColumn("O365ProfileCriteriaMap","PROFILE_ID"), profileDetails.getLong("PROFILE_ID"), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap","COLUMN_ID"), columnId,  QueryConstants.IN) );
		DataObject obj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", criteria);
		
		if(!obj.isEmpty())
		{
			Long profileCriteriaType = (Long) obj.getFirstRow("O365ProfileCriteriaMap").get("CRITERIA_TYPE");
			castColumn = profileCriteriaType.equals(3L);
		}
		
		ArrayList<Object> values = null;
		
		// A single value is wrapped in a list; each element must be a JSON string with TABLE_NAME,
		// COLUMN_NAME and COLUMN_VALUE.
		if(condition.getValue() instanceof ArrayList)
		{
			values = (ArrayList<Object>) condition.getValue();
		}
		else
		{
			values = new ArrayList<>();
			values.add(condition.getValue());
		}
		
		Iterator iterator = values.iterator();
		
		// Values are grouped by their (TABLE_NAME, COLUMN_NAME) pair, and repeated values collapse
		// in the HashSet.
		HashBasedTable<String, String, HashSet<String>> valuesMap = HashBasedTable.create();
		
		while(iterator.hasNext()) 
		{
			JSONObject value = new JSONObject((String) iterator.next());
			String tableName = value.optString("TABLE_NAME", null);
			String columnName =  value.optString("COLUMN_NAME", null);
			String columnvalue =  value.optString("COLUMN_VALUE", null);
			
			if(valuesMap.contains(tableName, columnName))
			{
				valuesMap.get(tableName, columnName).add(columnvalue);
			}
			else
			{	
				valuesMap.put(tableName, columnName, new HashSet<String>());
				valuesMap.get(tableName, columnName).add(columnvalue);
			}
		}
		
		 for (com.google.common.collect.Table.Cell<String, String, HashSet<String>> cell : valuesMap.cellSet()) 
		 {
			 	String tableName = cell.getRowKey();
			 	String columnName =  cell.getColumnKey();
			 	HashSet<String> columnValues = cell.getValue();
			 	Criteria c = null;
			 	
			 	// Any table other than O365Groups is queried directly by the grouped values;
			 	// O365Mailboxes yields MAILBOX_UPN and other tables yield USER_PRINCIPAL_NAME.
			 	if(!cell.getRowKey().equals("O365Groups"))
			 	{
			 		SelectQuery userQuery = new SelectQueryImpl(Table.getTable(tableName));
					userQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName),columnValues.toArray(), QueryConstants.IN));  
					
					Column selectColumn = Column.getColumn(tableName, tableName.equals("O365Mailboxes") ? "MAILBOX_UPN" : "USER_PRINCIPAL_NAME");
					userQuery.addSelectColumn(castColumn ? DBUtil.toUpperCase(DBUtil.getSubStringColumn(selectColumn, "@")) : selectColumn);
							 			
					DerivedColumn dc = new DerivedColumn("COLUMN_1", userQuery);
					
					Column targetColumn = Column.getColumn(condition.getTableName(), condition.getColumnName());
					c = new Criteria(castColumn ? DBUtil.toUpperCase(targetColumn) : targetColumn, dc, operator.getOperator(), false);
			 	}
			 	else
			 	{
			 		// For groups, the values are group IDs and the subquery returns EMAIL_ADDRESS
			 		// of members not marked deleted.
			 		SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
					memberQuery.setCriteria(new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"),columnValues.toArray(), QueryConstants.IN)
							.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL)));  
							
					Column selectColumn = Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS");
					memberQuery.addSelectColumn(castColumn ? DBUtil.toUpperCase(DBUtil.getSubStringColumn(selectColumn, "@")) : selectColumn);
					
					DerivedColumn dc = new DerivedColumn("COLUMN_2", memberQuery);
					 
					Column targetColumn = Column.getColumn(condition.getTableName(), condition.getColumnName());
					c = new Criteria(castColumn ? DBUtil.toUpperCase(targetColumn) : targetColumn, dc, operator.getOperator(), false);

			 	}
			 	
			 	// IN ORs the sub-criteria and any other operator ANDs them. Example: NOT_IN on
			 	// users {a,b} and group {g} gives target NOT IN users(a,b) AND target NOT IN
			 	// members(g).
			 	targetCriteria = targetCriteria == null ? c : operator == Operator.IN ? targetCriteria.or(c) : targetCriteria.and(c) ;	
		 }
                
		return targetCriteria;
	}
	
}
