package com.calvodex.o365.server.reports.handler;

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
import com.google.gson.JsonObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.RuleUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ReportHandler extends Thread {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns the distinct Graph attribute names used by a report, in row order. Any lookup
     * failure is logged and yields the names collected so far, possibly an empty array.
     */
    public static String[] getColumns(Long reportId) {

        List<String> list = new ArrayList<>();

        List<String> attribList = CommandHandler.getAttributes(reportId, false);
        Long[] attribs = attribList.toArray(new Long[attribList.size()]);
        // Selects attributes of the report whose ATTRIB_ID is in the list and whose Graph name is
        // set.
        Criteria crit = new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), attribs, 8);
        crit = crit.and(new Criteria(Column.getColumn("O365AttributeDetails", "MS_GRAPH_ATTRIB_NAME"), null, 1));
        try {
            DataObject obj = CommonUtil.getPersistence().get("O365AttributeDetails", crit);
            if (!obj.isEmpty()) {
                String columns = "";
                Iterator iterator = obj.getRows("O365AttributeDetails");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    columns = (String) r.get("MS_GRAPH_ATTRIB_NAME");
                    // The same Graph name can back several attributes; duplicates are kept out of
                    // the result.
                    if (!list.contains(columns)) {
                        list.add(columns);
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return list.toArray(new String[list.size()]);

    }

    /**
     * Maps each report attribute name, optionally lower-cased, to its result column. Query errors
     * are logged and an empty or partial map is returned. When two attributes share a name, the
     * later row wins.
     */
    public static HashMap<String, String> getAttribVsColumns(Long reportId, boolean covertToLower) throws Exception {
        DataSet dataSet = null;
        Connection connection = null;

        HashMap<String, String> attribVsColumns = new HashMap<>();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
            query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
            query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));

            Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
            query.addJoin(new Join("O365ReportColumnDetails", "O365AttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
            query.setCriteria(c);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                attribVsColumns.put(covertToLower ? dataSet.getAsString("ATTRIB_NAME").toLowerCase() : dataSet.getAsString("ATTRIB_NAME"), dataSet.getAsString("RESULT_COLUMN_NAME"));
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            // Connection and data set are closed on every path, including after a logged failure.
            DBUtil.safeClose(connection, dataSet);
        }

        return attribVsColumns;
    }

    /**
     * Builds the request for a path, then recursively its child chain, applying headers (type 4),
     * query params (type 5), attribute mappings, rules, transformers and payload stored for that
     * path.
     */
    public static RestAPIRequest getRestApiRequest(Long currentRestAPIPathId, DataObject dObj, Long reportId, HashMap<Long, Long> parentChildMap, Long accountId, HashMap<Long, Integer> pathRelationShipMap) throws Exception {

        RestAPIRequest request = RestAPIUtil.getRestAPIRequest(currentRestAPIPathId, accountId);

        // SharePoint native calls use a per-account endpoint instead of the default one from the
        // stored request.
        if (request.getName().equalsIgnoreCase("SHAREPOINT_NATIVE_API")) {
            request.setEndpoint(MSRestAPIHandler.getSharePointEndPoint(accountId));
        }

        Row ruleRow = dObj.getRow("O365ReportRestAPIRules", new Criteria(Column.getColumn("O365ReportRestAPIRules", "REST_API_URL_PATH_ID"), currentRestAPIPathId, 0));
        if (ruleRow != null) {
            request.setRule(RuleUtil.getRuleById((Long) ruleRow.get("RULE_ID")));
        }

        // The report API row is matched either as the leading path or as the path itself, and
        // getRow returns the first match.
        Row r = dObj.getRow("O365ReportRestAPIs", new Criteria(Column.getColumn("O365ReportRestAPIs", "REST_API_LEADING_URL_PATH_ID"), currentRestAPIPathId, 0).or(new Criteria(Column.getColumn("O365ReportRestAPIs", "REST_API_URL_PATH_ID"), currentRestAPIPathId, 0)));
        if (r != null) {
            Criteria paramCrit = new Criteria(Column.getColumn("O365ReportRestAPIPathParamValues", "REPORT_REST_API_PATH_ID"), r.get("UNIQUE_ID"), 0);
            // Param rows are sorted by UNIQUE_ID before iterating, so the transformer model and
            // keyOrder are built in insertion order of the param rows, not in whatever order the
            // DataObject holds them.
            dObj.sortRows("O365ReportRestAPIPathParamValues", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportRestAPIPathParamValues", "UNIQUE_ID"), true)});
            Iterator params = dObj.getRows("O365ReportRestAPIPathParamValues", paramCrit);
            JSONObject model = new JSONObject();
            ArrayList<String> keyOrder = new ArrayList<>();
            while (params.hasNext()) {
                Row param = (Row) params.next();

                Row attribRow = dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), param.get("ATTRIB_ID"), 0));
                // The Graph attribute name wins over the plain attribute name whenever it is set.
                String attribName = attribRow.get("MS_GRAPH_ATTRIB_NAME") != null ? (String) attribRow.get("MS_GRAPH_ATTRIB_NAME") : (String) attribRow.get("ATTRIB_NAME");

                // Params without a path param id still feed the transformer model below but add
                // nothing to headers, query or attribute maps.
                if (param.get("REST_API_URL_PATH_PARAM_ID") != null) {
                    Row reportPathParam = dObj.getRow("O365RestAPIURLPathParams", new Criteria(Column.getColumn("O365RestAPIURLPathParams", "REST_API_URL_PATH_PARAM_ID"), param.get("REST_API_URL_PATH_PARAM_ID"), 0));
                    String paramName = (String) reportPathParam.get("PATH_PARAM_NAME");
                    Long paramType = (Long) reportPathParam.get("PATH_PARAM_TYPE");
                    // type 4 goes to the headers, type 5 to the query string, others are attribute mappings
                    if (4L == paramType.longValue()) {
                        request.getHeadersMap().put(paramName, (String) reportPathParam.get("PATH_PARAM_VALUE"));
                    } else if (5L == paramType.longValue()) {
                        request.getQueryMap().put(paramName, (String) reportPathParam.get("PATH_PARAM_VALUE"));
                    } else {
                        request.setAttributesMap(paramName, attribName);
                    }
                }

                if (param.get("TRANSFORMER_MODEL") != null) {
                    String v = (String) param.get("TRANSFORMER_MODEL");
                    JSONTransformer.updateTransformerModel(attribName, v, model, keyOrder);
                }
            }

            // A transformer is attached only if at least one param carried a TRANSFORMER_MODEL
            // that contributed to the model or key order; otherwise the request keeps whatever
            // transformer it already had.
            if (model.length() > 0 || keyOrder.size() > 0) {
                request.setJsonTransformer(new JSONTransformer(model, keyOrder));
            }

            Criteria transformCrit = new Criteria(Column.getColumn("O365RestAPIPathTransformers", "REST_API_URL_PATH_ID"), currentRestAPIPathId, 0);
            // The path-level transformer is read from persistence directly, not from dObj, and
            // when present it replaces any transformer built from the param rows above.
            Row jtransformer = CommonUtil.getPersistenceLite().get("O365RestAPIPathTransformers", transformCrit).getRow("O365RestAPIPathTransformers");
            if (jtransformer != null) {
                String transformer = (String) jtransformer.get("TRANSFORMER");
                JSONTransformer jsonTransformer = new JSONTransformer(new JSONObject(transformer));
                request.setJsonTransformer(jsonTransformer);
            }

            Criteria payloadCrit = new Criteria(Column.getColumn("O365RestAPIPathPayload", "REST_API_URL_PATH_ID"), currentRestAPIPathId, 0);
            Row payload = CommonUtil.getPersistenceLite().get("O365RestAPIPathPayload", payloadCrit).getRow("O365RestAPIPathPayload");
            if (payload != null) {
                String payloadString = (String) payload.get("PAYLOAD");
                JsonObject jsonObject = CommandHandler.getCmdletAsPayload(payloadString);
                request.setPayload(jsonObject);
            }
        }

        // The relationship type comes from pathRelationShipMap and is set even when the map has no
        // entry for this path, in which case null is stored.
        request.setRelationShipType(pathRelationShipMap.get(currentRestAPIPathId));

        if (parentChildMap.get(currentRestAPIPathId) != null) {
            // Recursion follows parentChildMap one link per call, so a cycle in that map never
            // terminates. Only the innermost request of the chain gets select columns; every
            // parent has its %select% placeholder stripped instead.
            request.setChildRequest(getRestApiRequest(parentChildMap.get(currentRestAPIPathId), dObj, reportId, parentChildMap, accountId, pathRelationShipMap));
            request.setUrl(request.getRawUrl().replace("%select%", ""));
        } else {
            addSelectColumns(request, reportId);
        }

        return request;
    }

    public static JSONTransformer getJSONTransformer(Long reportId) throws Exception {
        return getJSONTransformer(reportId, false);
    }

    /**
     * Returns null when no report column matches the criteria.
     */
    public static JSONTransformer getJSONTransformer(Long reportId, boolean isNative) throws Exception {
        JSONTransformer jsonTransformer = null;
        List<String> tables = new ArrayList<>();
        tables.add("O365ReportColumnDetails");
        tables.add("O365AttributeDetails");

        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
        // Columns without a server transformer model are excluded; with none left the method
        // returns null rather than an empty transformer.
        c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "SERVER_TRANSFORMER_MODEL"), null, 1));

        // In native mode only business-hour day and minute columns, or columns whose server model
        // mentions resolveObjectID, are kept.
        if (isNative) {
            c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), new Object[]{Integer.valueOf(ColumnDataType.BH_DAY_OF_WEEK.getColumnDataType()), Integer.valueOf(ColumnDataType.BH_MINUTE_OF_DAY.getColumnDataType())}, 8).or(new Criteria(Column.getColumn("O365ReportColumnDetails", "SERVER_TRANSFORMER_MODEL"), "resolveObjectID", 12)));
        }

        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, c);
        // Rows are sorted by COLUMN_INDEX so keyOrder follows the report's column order.
        dataObject.sortRows("O365ReportColumnDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), true)});
        if (!dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("O365ReportColumnDetails");

            JSONObject model = new JSONObject();
            ArrayList<String> keyOrder = new ArrayList<>();

            while (rows.hasNext()) {
                Row r = rows.next();

                Row attribute = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), 0));

                String attrib = attribute.get("MS_GRAPH_ATTRIB_NAME") != null ? (String) attribute.get("MS_GRAPH_ATTRIB_NAME") : (String) attribute.get("ATTRIB_NAME");

                String transformerModel = (String) r.get("SERVER_TRANSFORMER_MODEL");

                JSONTransformer.updateTransformerModel(attrib, transformerModel, model, keyOrder);

            }

            // updateTransformerModel may add null keys; they are dropped so the transformer's key
            // order holds only real attribute names.
            keyOrder.removeAll(Collections.singleton(null));

            jsonTransformer = new JSONTransformer(model, keyOrder);
        }
        return jsonTransformer;

    }

    /**
     * Numeric codes are looked up through LOOKUP; an unknown code returns null.
     */
    public static enum RelationShipType {
        CHILD(0),
        OPTIONAL_SIBLING(1),
        OPTIONAL_CHILD(2),
        UPDATE_REMOVED_MAP(3),;

        private static final Map<Integer, RelationShipType> LOOKUP = new HashMap<>();

        static {
            for (RelationShipType r : RelationShipType.values()) {
                LOOKUP.put(r.getRelationShipType(), r);
            }
        }

        Integer type;

        RelationShipType(int m) {
            this.type = m;
        }

        public static RelationShipType getRelationShipType(Integer module) {
            return LOOKUP.get(module);
        }

        public Integer getRelationShipType() {
            return this.type;
        }

    }
}
