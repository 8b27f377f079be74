package com.calvodex.o365.server.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a graph's data model into the chart the page draws. The data stays in the columns form
 * that GraphHandler and the monitoring graphs build: each array is one column headed by its name,
 * the first holding the labels (or times) of the x axis and the others the values of one series.
 */
public class GraphGenerator
{
	/**
	 * dataModel: gtype (chart type), repData (the columns), isDateTime (the labels are times in
	 * milliseconds), axis_title (of the values), IS_PERCENTAGE. The bundles may be null.
	 */
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle[] rb) throws Exception
	{
		JSONObject graph = new JSONObject();
		// Draws a column chart when no gtype is given.
		graph.put("chart", new JSONObject().put("type", dataModel.optString("gtype", "column")));
		JSONArray columns = dataModel.optJSONArray("repData");
		// A missing repData gives an empty columns array, so data.columns is always present.
		graph.put("data", new JSONObject().put("columns", columns != null ? columns : new JSONArray()));
		// An absent or false isDateTime gives a category axis.
		graph.put("xAxis", new JSONObject().put("type", dataModel.optBoolean("isDateTime") ? "datetime" : "category"));
		graph.put("yAxis", new JSONObject().put("title", new JSONObject().put("text", dataModel.optString("axis_title", ""))));
		if (dataModel.optBoolean("IS_PERCENTAGE"))
		{
			// Only the tooltip gets the % suffix; the values are not scaled.
			graph.put("tooltip", new JSONObject().put("valueSuffix", "%"));
		}
		return graph;
	}
}
