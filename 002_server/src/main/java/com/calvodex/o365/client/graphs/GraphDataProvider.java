package com.calvodex.o365.client.graphs;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.graphs.GraphHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The data model of one dashboard or report graph: GraphHandler reads the graph's model and the
 * report results behind it (repData, GRAPH_DATA_MODEL, MODEL_TYPE, eSTATUS ...); to that this adds
 * the chart type (gtype) and the localised axis title that the graph generator draws.
 */
public class GraphDataProvider
{
	/** Chart type by the TYPE of O365GraphModels (the monitoring graphs draw 3 as pie and 4 as line). */
	private static final String[] CHART_TYPES = { null, "column", "bar", "pie", "line" };

	/**
	 * params: gId (a dashboard graph) or report_id (a report's graph), accId, and optionally userId,
	 * isRealtime, TIME_PERIOD, PARMS. Without a userId the signed-in user's is taken; with neither
	 * the model is empty.
	 */
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) throws Exception
	{
		Credential credential = AuthUtil.getUserCredential();
		// An explicit userId wins over the signed-in user. With neither, userId stays null.
		Long userId = params.has("userId") ? Long.valueOf(params.getLong("userId")) : credential != null ? credential.getUserId() : null;
		// Embedded graphs are viewed with no one signed in: the owner's language is used then.
		ADSResourceBundle rb = credential != null ? HDTAuthHandler.getDefaultADSResourceBundle(userId) : I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(userId, request));

		JSONObject dataModel = GraphHandler.getGraphData(new JSONObject().put("DATA_MODEL", params), rb);
		// With no data for these params, callers get an empty object rather than null.
		if (dataModel == null)
		{
			return new JSONObject();
		}
		JSONObject model = dataModel.optJSONObject("GRAPH_DATA_MODEL");
		if (model != null && model.has("type"))
		{
			int type = model.getInt("type");
			// Types outside 1..4 give null, and putOpt then leaves gtype unset. For example, 3
			// gives "pie", while 0 or 5 give none.
			dataModel.putOpt("gtype", type > 0 && type < CHART_TYPES.length ? CHART_TYPES[type] : null);
		}
		if (model != null && model.has("axis_title"))
		{
			// The model holds a resource key, and the localised text is put under the top-level
			// key.
			dataModel.put("axis_title", rb.getString(model.getString("axis_title")));
		}
		return dataModel;
	}
}
