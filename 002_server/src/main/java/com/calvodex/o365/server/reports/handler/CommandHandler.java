/*
 * Builds PowerShell pipeline text for a report from cmdlet definitions stored in the database, and
 * separately turns one cmdlet line into a JSON payload. buildCommand drives the first path. It
 * loads each cmdlet tied to the report with getCommand and may merge saved date-range parameters
 * through getCustomParams and loadCustomParams. It then appends parameters, a -Filter block and a
 * Where stage, joins cmdlets with "|", and ends with a select of the report's attribute columns.
 * getCmdletAsPayload, modifyParameterValues and addPayloadParameter build and extend a CmdletInput
 * object. The database lookups catch and log exceptions and return whatever they had built so far.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.config.ReportConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and a shared logger, so calls keep no state between them.
 */
public class CommandHandler
{
	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Returns an empty string when the report has no cmdlet rows; if an exception occurs partway,
	 * the text built up to that point is returned.
	 */
	public static String buildCommand(Long reportId,Long userId,JSONObject props)
	{
		String builtCommand = "";
		Criteria crit = new Criteria(Column.getColumn("O365ReportCmdletProperties","REPORT_ID"),reportId,QueryConstants.EQUAL);
		Properties cmd = null;
		try
		{
			DataObject obj = CommonUtil.getPersistence().get("O365ReportCmdletProperties",crit);
			// Cmdlet rows are ordered by PRIORITY, which fixes their order in the pipeline.
			SortColumn sortCol = new SortColumn("O365ReportCmdletProperties","PRIORITY",true);
			obj.sortRows("O365ReportCmdletProperties",new SortColumn[]{sortCol});
			if(!obj.isEmpty())
			{
				Iterator iterator = obj.getRows("O365ReportCmdletProperties");
				while(iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					Long commandId = (Long) r.get("CMDLET_ID");
					Boolean isCustomizable = (Boolean) r.get("IS_CUSTOMIZABLE");
					// Each row replaces cmd with a fresh lookup, so custom parameters merged for
					// one cmdlet never carry over to the next.
					cmd = getCommand(commandId);
					
					if(isCustomizable)
					{
						// Caller-supplied CMDLET_PARAMS take precedence over the saved custom
						// parameters; the value must be a Properties object stored in the
						// JSONObject.
						if(props.has("CMDLET_PARAMS"))
						{
							cmd.putAll((Properties)props.get("CMDLET_PARAMS"));
						}
						else
						{
							String command = cmd.getProperty("COMMAND");
							// The macro check tells loadCustomParams whether to clamp the saved
							// range to the last 90 days.
							boolean hasTimePeriodMacro = command != null && command.contains("%timePeriod%");
							cmd.putAll(getCustomParams(reportId, userId, props, hasTimePeriodMacro));
						}
					}
					builtCommand += addParameters(cmd,reportId);
					// addFilter and addWhereCondition append to the whole accumulated string,
					// which works because the current cmdlet is always at its end.
					builtCommand = addFilter(cmd, builtCommand);
					builtCommand = addWhereCondition(cmd, builtCommand);
					// Separators go only between cmdlets, and columns are selected only after the
					// last one. For two rows the result looks like "A ... | B ... | select X,Y".
					if(iterator.hasNext())
					{
						builtCommand += "|";
					}
					else
					{
						String[] columns = getColumns(reportId);
						if(columns.length != 0)
						{
							builtCommand = selectColumns(builtCommand, columns);
						}
					}
				}
				
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		logger.log(Level.FINEST, "builtCommand::" + builtCommand);
		return builtCommand;
	}
	
	/**
	 * The "\\$" in these strings becomes a literal "$" once addParameters passes the value as a
	 * replaceAll replacement. For example, start and end yield $startDate=([DateTime]'01/02/2020
	 * 00:00:00 Z');$endDate=(...).
	 */
	private static Properties getCustomParams(Long reportId, Long userId, JSONObject props, boolean hasTimePeriodMacro)
	{
		Properties properties = loadCustomParams(reportId, userId, props, hasTimePeriodMacro, "MM/dd/yyyy HH:mm:ss 'Z'");
		Properties cmd = new Properties();
		if(properties.containsKey("startDate") && properties.containsKey("endDate"))
		{
			cmd.put("CUSTOM_PARAMETER", "\\$startDate=([DateTime]'"+properties.getProperty("startDate")+"');\\$endDate=([DateTime]'"+properties.getProperty("endDate")+"')");
		}
		else if(properties.containsKey("parameter")){
			String parameter = properties.getProperty("parameter");
			parameter = parameter.replace("StartDate ", "\\$startDate=");
			parameter = parameter.replace(" -EndDate ", ";\\$endDate=");
			cmd.put("CUSTOM_PARAMETER", parameter);
		}
		return cmd;
	}
	
	/**
	 * The pattern argument sets only the output format of startDate and endDate. Parsing always
	 * uses MM/dd/yyyy HH:mm:ss in UTC.
	 */
	public static Properties loadCustomParams(Long reportId,Long userId,JSONObject props, boolean hasTimePeriodMacro, String pattern)
	{
		Properties cmd = new Properties();
		try
		{
			// Graph parameters are keyed by GRAPH_ID, while report parameters are keyed by
			// O365_ACCOUNT_ID.
			Boolean isGraph = props.has("IS_GRAPH") ? props.getBoolean("IS_GRAPH") : false;
			String tableName = "O365ReportCustomParams";
			if (isGraph) {
				tableName = "O365DashboardGraphParams";
			}

			Criteria crit = new Criteria(Column.getColumn(tableName,"REPORT_ID"),reportId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName,"USER_ID"),userId,QueryConstants.EQUAL));
			if (isGraph) {
				Long graphId = (Long) props.get("GRAPH_ID");
				crit = crit.and(new Criteria(Column.getColumn(tableName,"GRAPH_ID"),graphId,QueryConstants.EQUAL));
			} else {
				crit = crit.and(new Criteria(Column.getColumn(tableName,"O365_ACCOUNT_ID"),props.getLong("O365_ACCOUNT_ID"),QueryConstants.EQUAL));
			}
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty())
			{
				Iterator iterator = obj.getRows(tableName);
				// Every row overwrites the same keys, so with several matching rows the last one
				// read wins.
				while(iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					String parameter = (String) r.get("CMDLET_PARAM_VALUE");
					cmd.put("parameter", parameter);
					if(parameter!=null  && !parameter.isEmpty() && parameter.indexOf("StartDate") != -1 && parameter.indexOf("EndDate") != -1) {
							SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
							sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
							// Reads a 22-character slice starting 10 characters after "StartDate",
							// and one starting 8 characters after "EndDate". A slice that is too
							// short or does not parse throws, and the exception is logged.
							Long startDate = sdf.parse(parameter.substring(parameter.indexOf("StartDate") + 10, parameter.indexOf("StartDate") + 32)).getTime();
							Long endDate = sdf.parse(parameter.substring(parameter.indexOf("EndDate") + 8, parameter.indexOf("EndDate") + 30)).getTime();
							// An empty range is widened by moving the start to one millisecond
							// before midnight UTC of that day. For example, 90,000,000 ms becomes
							// 86,400,000 − 1 = 86,399,999.
							if (startDate.equals(endDate)) {
								startDate = (startDate / (1000 * 24 * 3600))*(1000 * 24 * 3600)-1;
							}
							if(hasTimePeriodMacro) {
								Date dt = new Date(startDate);
								Date eDate = new Date(endDate);
								// The long cast keeps 60·60·24·90·1000 = 7,776,000,000 from
								// overflowing int arithmetic.
								Long ninetyDaysAgo = System.currentTimeMillis() - ((long) 60 * 60 * 24 * 90 * 1000);
								// A start older than 90 days is raised to exactly 90 days ago. An
								// end older than that is replaced by now, so the range stays
								// inside the window.
								if (dt.before(new Date(ninetyDaysAgo))) {
									startDate = ninetyDaysAgo;
								}
								if (eDate.before(new Date(ninetyDaysAgo))) {
									endDate = System.currentTimeMillis();
								}

							}
							sdf.applyPattern(pattern);
							cmd.put("startDate", sdf.format(new Date(startDate)));
							cmd.put("endDate", sdf.format(new Date(endDate)));
					}
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		
		return cmd;
	}
	
	private static String addWhereCondition(Properties cmd,String builtCommand) 
	{
		String defaultWhere = "";
		String customWhere = "";
		String where = "";
		if (cmd.containsKey("DEFAULT_WHERE")) 
		{
			defaultWhere = cmd.getProperty("DEFAULT_WHERE");
		}
		if (cmd.containsKey("CUSTOM_WHERE")) 
		{
			customWhere = cmd.getProperty("CUSTOM_WHERE");
		}
		
		// Builds "| Where{ <default> and <custom>}" when both parts are set, with only the present
		// part otherwise, and nothing when neither is set.
		if ((defaultWhere != "" && defaultWhere != null) || (customWhere != null && customWhere !="")) {
			where = "| Where{";
			if (defaultWhere != "" && defaultWhere != null && customWhere != null && customWhere !="") 
			{
				where += " "+defaultWhere + " and " + customWhere;
			}
			else if(defaultWhere != "" && defaultWhere != null)
			{
				where += " "+defaultWhere;
			}
			else if(customWhere != null && customWhere !="")
			{
				where += " "+customWhere;
			}
			where += "}";
		}	
		builtCommand  += where;
		return builtCommand;
	}
	
	private static String addFilter(Properties cmd,String builtCommand) 
	{
		String defaultFilter = "";
		String customFilter = "";
		String filter = "";
		if (cmd.containsKey("DEFAULT_FILTER")) 
		{			
			defaultFilter = cmd.getProperty("DEFAULT_FILTER");
		}
		if (cmd.containsKey("CUSTOM_FILTER")) 
		{
			customFilter = cmd.getProperty("CUSTOM_FILTER");
		}
		
		// Same merge as the Where stage. For example, default "A -eq 1" and custom "B" give "
		// -Filter{ A -eq 1 and B}".
		if ((defaultFilter != "" && defaultFilter != null) || (customFilter != null && customFilter !="")) 
		{
			filter = " -Filter{";
			if (defaultFilter != "" && defaultFilter != null && customFilter != null && customFilter !="") 
			{
				filter += " "+defaultFilter + " and " + customFilter;
			}
			else if(defaultFilter != "" && defaultFilter != null)
			{
				filter += " "+defaultFilter;
			}
			else if(customFilter != null && customFilter !="")
			{
				filter += " "+customFilter;
			}
			filter += "}";
		}	
		builtCommand  += filter;
		return builtCommand;
	}
	
	/**
	 * Returns an empty Properties object when the cmdlet id has no row. Default keys are added
	 * only when their value is non-empty, which the filter and Where builders rely on.
	 */
	public static Properties getCommand(Long cmdletId)
	{
		Properties cmd = new Properties();
		Criteria crit = new Criteria(Column.getColumn("O365Cmdlets","CMDLET_ID"),cmdletId,QueryConstants.EQUAL);
		try
		{
			DataObject obj = CommonUtil.getPersistence().get("O365Cmdlets",crit);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow("O365Cmdlets");
				String command = (String) r.get("CMDLET");
				String defaultParameter = (String) r.get("DEFAULT_PARAMETER");
				String defaultFilter = (String) r.get("DEFAULT_FILTER");
				String defaultWhere = (String) r.get("DEFAULT_WHERE");
				cmd.put("COMMAND", command);
				if (defaultParameter != null && defaultParameter != "") 
				{
					cmd.put("DEFAULT_PARAMETER", defaultParameter);
				}
				if (defaultFilter != null && defaultFilter != "") 
				{
					cmd.put("DEFAULT_FILTER", defaultFilter);
				}
				if (defaultWhere != null && defaultWhere != "") 
				{
					cmd.put("DEFAULT_WHERE", defaultWhere);
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return cmd;
	}
	
	/**
	 * Keeps each attribute name once, in row order, skipping rows whose name is null. Returns an
	 * empty array when nothing matches.
	 */
	public static String[] getColumns(Long reportId)
	{
		List<String> list = new ArrayList<String>();
		List<String> attribList = getAttributes(reportId, false);
		Long[] attribs = attribList.toArray(new Long[attribList.size()]);
		Criteria crit = new Criteria(Column.getColumn("O365AttributeDetails","ATTRIB_ID"),attribs,QueryConstants.IN);
		crit = crit.and(new Criteria(Column.getColumn("O365AttributeDetails","ATTRIB_NAME"),null,QueryConstants.NOT_EQUAL));
		try
		{
			DataObject obj = CommonUtil.getPersistence().get("O365AttributeDetails",crit);
			if(!obj.isEmpty())
			{
				String columns = "";
				Iterator iterator = obj.getRows("O365AttributeDetails");
				while(iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					columns = (String) r.get("ATTRIB_NAME");
					if(!list.contains(columns))
					{
						list.add(columns);
					}
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return  list.toArray(new String[list.size()]);
	}
	
	public static ArrayList getAttributes(Long reportId, Boolean isUniqueId)
	{
		ArrayList attribs = new ArrayList();
		Criteria crit = new Criteria(Column.getColumn("O365ReportVsAttributes","REPORT_ID"),reportId,QueryConstants.EQUAL);
		// With isUniqueId true, only attributes flagged UNIQUE_ID_ATTRIB are returned.
		if(isUniqueId)
		{
			crit = crit.and(new Criteria(Column.getColumn("O365ReportVsAttributes","UNIQUE_ID_ATTRIB"),true,QueryConstants.EQUAL));
		}
		try
		{
			DataObject obj = CommonUtil.getPersistence().get("O365ReportVsAttributes",crit);
			Iterator iterator = obj.getRows("O365ReportVsAttributes");
			while(iterator.hasNext())
			{
				Row r = (Row) iterator.next();
				Long attribId = (Long) r.get("ATTRIB_ID");
				attribs.add(attribId);
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return attribs;
	}

	/**
	 * Builds two lists from the same names. For columns A and B, selectColumns is "| select A,B"
	 * and the quoted list is "\"A\",\"B\"". A %selectColumns% placeholder is replaced in place;
	 * otherwise the select is appended at the end.
	 */
	public static String selectColumns(String command,String[] columns)
	{
		String selectColumns = "";
		String auditLogSelectColumnNames = "";
		String comma = ",";
		try
		{
			if(columns.length > 0)
			{
				selectColumns = "| select ";
				for(int i=0;i<columns.length;i++)
				{
					selectColumns += columns[i];
					auditLogSelectColumnNames += "\""+columns[i]+"\"";

					if(i+1<columns.length) {
						selectColumns += comma;
						auditLogSelectColumnNames += comma;
					}
				}
			}
			if(command.contains("%selectColumns%")) {
				command = command.replaceAll("%selectColumns%", selectColumns);
			}
			else {
				command += selectColumns;
			}

			if (command.contains("%auditLogSelectColumnNames%")) {
				command = command.replaceAll("%auditLogSelectColumnNames%", auditLogSelectColumnNames);
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return command;
	}
	
	public static String addParameters(Properties cmd,Long reportId)
	{
		String command = cmd.getProperty("COMMAND");		
		if (cmd.containsKey("DEFAULT_PARAMETER")) 
		{
			command += " -"+cmd.getProperty("DEFAULT_PARAMETER");
		}
		// Only INDIRECT_PERIOD, DB_TIME_PERIOD and PERIOD components trigger substitution of
		// %timePeriod%. Without one, the macro stays in the text.
		JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId,false);
		try {
			if (uiComponents != null) {
				for (int i = 0; i < uiComponents.length(); i++) {
					JSONObject componentModel = uiComponents.getJSONObject(i);
					if (componentModel.optString("COMPONENT_NAME").equalsIgnoreCase("INDIRECT_PERIOD") || componentModel.optString("COMPONENT_NAME").equalsIgnoreCase("DB_TIME_PERIOD") || componentModel.optString("COMPONENT_NAME").equalsIgnoreCase("PERIOD")) {
						if (cmd.containsKey("CUSTOM_PARAMETER")) {
							command = command.replaceAll("%timePeriod%",cmd.getProperty("CUSTOM_PARAMETER"));
						} else {
							// Falls back to the last 90 days when no custom range was supplied.
							command = command.replaceAll("%timePeriod%", "\\$startDate=(Get-Date).AddDays(-90);\\$endDate=(Get-Date)");
						}
					}
				}
			}
		}catch (Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return command;
	}
	
	public static String customizeParameters(String parameter, String value)
	{
		// For "startDate", a non-numeric value throws NumberFormatException to the caller. Other
		// parameters pass through unchecked.
		if(parameter.equalsIgnoreCase("startDate")) 
		{
			// only checks that the value is numeric; the value itself is returned unchanged
			Long.parseLong(value);
		}
		return value;
	}
	
	public static Long daysToMillisecs(Long days) 
	{
		// Multiplies by 86,400,000, so 2 days gives 172,800,000 ms.
		return (days * 24 * 60 * 60 * 1000);
	}
	
	public static JsonObject getCmdletAsPayload(String input) {
		input = input.trim();
		// Whitespace is collapsed before quoted values are extracted, so runs of spaces inside
		// quotes also shrink to one.
		input = input.replaceAll("\\s+", " ");
		String regex = "\"([^\"]*)\"";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(input);

		HashMap<String,String> params=new HashMap<>();
		StringBuffer replaced = new StringBuffer();
		int i = 0;
		// Each quoted value is swapped for a "paramN" token, so spaces inside it survive the
		// split. For example, -Identity "a b" becomes -Identity "param0", with param0 mapped to a
		// b.
		while (matcher.find()) {

			String group=matcher.group(1);
			params.put("param"+i,group);
			matcher.appendReplacement(replaced, "\"param" + i + "\"");
			i++;

		}
		matcher.appendTail(replaced);
		input = replaced.toString();
		String[] parts = input.split(" ");
		JsonObject parameters = new JsonObject();
		for (int partIndex = 1; partIndex < parts.length; partIndex++) {
			// substring(1) drops the leading dash of each switch name. The first token is kept as
			// the cmdlet name.
			String param = parts[partIndex].substring(1);

			if (partIndex + 1 < parts.length) {
				String value = parts[partIndex + 1];

				// A token followed by another dash token, or by nothing, is a switch and is stored
				// as true. For example, "-Force -Names x,y" gives Force=true.
				if (!value.startsWith("-")) {
					partIndex++;
					value = parts[partIndex];
					value = modifyParameterValues(value);
					String temp=value; //removing double quotes if any in the data to validate it with the params hashmap
					temp=temp.replaceAll("\"","");
					value=params.get(temp)!=null? params.get(temp):value;
					// Any value containing a comma, including a restored quoted value, becomes a
					// JSON array of trimmed items. For example, x, y becomes ["x","y"].
					if (value.contains(",")) {
						JsonArray valueArray = new JsonArray();
						String[] values = value.split(",");
						for (String val : values) {
							valueArray.add(val.trim());
						}
						parameters.add(param, valueArray);
					} else {
						parameters.addProperty(param, value);
					}
				} else {
					parameters.addProperty(param, true);
				}
			} else {
				parameters.addProperty(param, true);
			}
		}
		JsonObject cmdletInput = new JsonObject();
		cmdletInput.addProperty("CmdletName", parts[0]);
		cmdletInput.add("Parameters", parameters);

		JsonObject payload = new JsonObject();
		payload.add("CmdletInput", cmdletInput);
		return payload;
	}

	public static String modifyParameterValues(String value) {
		// Only these two placeholders are replaced, each with a UTC yyyy-MM-ddTHH:mm:ss timestamp.
		// Any other value is returned unchanged.
		switch (value) {
			case "%minus_90_days%":
				Long minus_90_days = System.currentTimeMillis() - ((long) 60 * 60 * 24 * 90 * 1000);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
				value =  sdf.format(new Date(minus_90_days));
				break;
			case "%current_date%":
				Long currentDate = System.currentTimeMillis();
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
				value =  sdf.format(new Date(currentDate));
				break;
		}
		return value;
	}

	public static void addPayloadParameter(JsonObject apiPayload, String param, String value) {
		// Expects the CmdletInput.Parameters shape built by getCmdletAsPayload. An existing
		// parameter of the same name is overwritten, and an empty payload is left as it is.
		if(!apiPayload.isEmpty()){
			JsonObject params = apiPayload.getAsJsonObject("CmdletInput").getAsJsonObject("Parameters");
			params.addProperty(param,value);
		}
	}



}
