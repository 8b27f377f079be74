/*
 * Runs the update's default preprocessing with guards for a high-availability pair. It records the
 * update step and database version in system properties. It stops with an error while the other
 * node is still up, and it skips all database work when this node may not change the database.
 * Otherwise it runs the base preprocessor and the file step. For builds below 4701,
 * populateDeletedGraphEntries then re-inserts graph configuration rows that exist in the shipped
 * XML files but are missing from their tables. UPDATE_STEP moves from 4 to 8 only on the full
 * path.
 */
package com.calvodex.o365.ppm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365DefaultPreProcessor extends DefaultPreProcessor
{
	private static Logger logger = Logger.getLogger("O365PPMLogger");

	@Override
	@SuppressWarnings("restriction")
	public void installPatch(Properties ppmInstallProperties) throws Exception{
		logger.log(Level.INFO,"O365DefaultPreProcessor is invoked!");
		// These system properties are visible to any later code in the same JVM.
		System.setProperty("UPDATE_MANAGER_INSTALLER_INVOKED","true");
		System.setProperty("UPDATE_STEP",String.valueOf(4));
		// Parsed once here and used by both the file and database steps; a non-numeric value
		// throws before any HA check.
		int buildNumber = Integer.parseInt(CommonUtil.getBuildNumber());
		String dbVersion = RelationalAPI.getInstance().getDBAdapter().getDBInitializer().getVersion();
		System.setProperty("db.version",dbVersion);
		HAHandler.setProductHome(ppmInstallProperties.getProperty("home"));
		if(HAHandler.isHAEnabled())
		{ 
			Properties otherNodeProp = HAHandler.getOtherNodeDetails();
			logger.log(Level.INFO,"High Availability Setup detected");
			try{
				// A missing status or status "down" (in any case) lets the install go on; a
				// missing NODE_STATUS value throws inside the try and is rethrown.
				if(otherNodeProp == null || otherNodeProp.getProperty("NODE_STATUS").equalsIgnoreCase("down"))
				{
				}
				else
				{
					logger.log(Level.INFO,otherNodeProp.getProperty("NODE_IP")+" Still alive need to stop that node...");
					// The message names the role to stop: when this server is the master, the
					// other node is called Standby.
					JOptionPane.showMessageDialog(null,"Need to stop the O365 Manager Plus Running in the "+(HAHandler.isMasterServer()?"Standby":"Primary")+" server ("+otherNodeProp.getProperty("NODE_IP")+") before applying this ppm","Update Manager Information",JOptionPane.ERROR_MESSAGE);
					throw new Exception(otherNodeProp+" Still alive need to stop that node...");
				}
			}catch(Exception e)
			{
				// Prints the trace and rethrows, so installPatch aborts, including for the
				// still-alive exception thrown just above.
				e.printStackTrace();
					throw e;
			}

			// This path sets HA_SKIP_DB_CHANGES and runs only the file step, skipping the base
			// preprocessor, the graph changes and UPDATE_STEP 8.
			if(!HAHandler.canMakeDBChange()){
				logger.log(Level.INFO,"Server type : "+HAHandler.getHAServerType());
				logger.log(Level.INFO,"Can not make DB change so Skipping all default preprocessor actions");
				System.setProperty("HA_SKIP_DB_CHANGES","true");
				preInstallFileChanges(buildNumber);
				return;
			}
			else
			{
				HAHandler.startDBChange();
			}
		}
		try
		{
			// If the base preprocessor fails, the stack trace is printed and the exception is
			// rethrown, so the graph data changes do not run.
			super.installPatch(ppmInstallProperties);
			preInstallFileChanges(buildNumber);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		// Reached only when both the base preprocessor and the file step completed without
		// throwing.
		preInstallDBChanges(buildNumber);
		System.setProperty("UPDATE_STEP",String.valueOf(8));
	}

	private void preInstallDBChanges(int buildNumber)
	{
		// For example, build 4600 repopulates the graph rows, while 4701 or later skips them.
		if (buildNumber < 4701)
		{
			populateDeletedGraphEntries();
		}
	}

	/**
	 * The body is empty, so both callers do no file work here.
	 */
	private void preInstallFileChanges(int buildNumber)
	{

	}

    @SuppressWarnings("restriction")
	  public static void populateDeletedGraphEntries ()
	  {
		try
		{
		  UpdateManagerUtil.loadAllDVH();

		  String confPath=System.getProperty("server.home")+File.separator+"conf"+File.separator;

		  // Each entry pairs a conf-relative XML file with its table and primary-key column; they
		  // are handled in order 0 to 3.
		  JSONArray affectedFiles= new JSONArray();
			affectedFiles.put(0,new JSONObject().put("FILE_NAME","o365/graphs/O365GraphModels.xml").put("TABLE_NAME","O365GraphModels").put("PK","GRAPH_MODEL_ID"));
			affectedFiles.put(1,new JSONObject().put("FILE_NAME","o365/graphs/O365GraphModelsVsReports.xml").put("TABLE_NAME","O365GraphModelsVsReports").put("PK","UNIQUE_ID"));
			affectedFiles.put(2,new JSONObject().put("FILE_NAME","o365/graphs/O365ReportGraphs.xml").put("TABLE_NAME","O365ReportGraphs").put("PK","REPORT_GRAPH_ID"));
			affectedFiles.put(3,new JSONObject().put("FILE_NAME","o365/graphs/O365DashboardGraphs.xml").put("TABLE_NAME","O365DashboardGraphs").put("PK","DASHBOARD_GRAPH_ID"));

		  for (int i=0;i<affectedFiles.length();i++)
		  {
		    JSONObject affectedFile=affectedFiles.getJSONObject(i);

		    String filePath = affectedFile.getString("FILE_NAME");
		    String tableName = affectedFile.getString("TABLE_NAME");
		    String pk = affectedFile.getString("PK");

			// Finds the Conffile row whose URL ends with the path, with backslashes turned into
			// slashes; any exception here or later ends the whole loop, so later files are
			// skipped.
			DataObject confFileObj = DataAccess.get("Conffile",new Criteria(Column.getColumn("Conffile", "URL"),filePath.replaceAll("\\\\","/"),QueryConstants.ENDS_WITH));
			Long fileId=(Long) confFileObj.getFirstRow("Conffile").get("FILEID");
			DataObject xmlDO=Xml2DoConverter.transform(new File(confPath+filePath).toURL(), true,Xml2DoConverter.getPatternVsValue(fileId));

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UVHValues"));
			subQuery.addSelectColumn(Column.getColumn("UVHValues", "GENVALUES"));
			subQuery.setCriteria(new Criteria(Column.getColumn("UVHValues", "FILEID"), fileId, QueryConstants.EQUAL));
			// The subquery selects the GENVALUES recorded for this file id, so the fetch below
			// loads only table rows whose key is in that set.
			DerivedColumn pks=new DerivedColumn("PKS",subQuery);

			DataObject buildDO=DataAccess.get(tableName,new Criteria(Column.getColumn(tableName,pk),pks,QueryConstants.IN));

			// The diff goes from the database rows to the XML rows; dropping deletes and updates
			// leaves only inserts, so XML rows missing from the table are added and existing rows
			// are left unchanged.
			WritableDataObject xmlDiffDO= (WritableDataObject)buildDO.diff(xmlDO);
			xmlDiffDO.removeActionsFor("delete");
			xmlDiffDO.removeActionsFor("update");

			// For dashboard graphs, inserts whose USER_ID is set are dropped, and every insert for
			// O365DashboardGraphParams is dropped, so only rows without a user are restored.
			if(tableName.equals("O365DashboardGraphs")){
				HashMap tableVsInsertActions = xmlDiffDO.getActionsFor("insert");
				if(tableVsInsertActions != null){
					ArrayList insertActionInfo = (ArrayList)tableVsInsertActions.get("O365DashboardGraphs");
					if(insertActionInfo != null){
						Iterator itr = insertActionInfo.iterator();
						while(itr.hasNext()){
							ActionInfo actionInfo = (ActionInfo)itr.next();
							Row row = actionInfo.getValue();
							if(row.get("USER_ID") != null){
								logger.log(Level.INFO,"Removing default user dashboard graph: " +row);
								itr.remove();
							}
						}
					}

					insertActionInfo = (ArrayList)tableVsInsertActions.get("O365DashboardGraphParams");
					if(insertActionInfo != null){
						Iterator itr = insertActionInfo.iterator();
						while(itr.hasNext()){
							itr.next();
							// Logs once for each removed parameter insert.
							logger.log(Level.INFO,"Removing insert actions for O365DashboardGraphParams table");
							itr.remove();
						}
					}

				}
			}
		    logger.log(Level.INFO,"O365DefaultPreProcessor : populateDeletedGraphEntries - Build Diff for  "+filePath+" : ");
		    logger.log(Level.INFO,xmlDiffDO.toString());
			// Applies the remaining inserts one file at a time, so files handled earlier stay
			// applied if a later one fails.
			DataAccess.update(xmlDiffDO);
		  }
		}
		catch (Exception e)
		{
		  // Logged at INFO and swallowed, so installPatch still goes on to set UPDATE_STEP to 8.
		  logger.log(Level.INFO,"Unexpected error occurred while populateDeletedGraphEntries",e);
		}
	 }


}
