/*
 * Static helpers for an application module: a paged listing of non-deleted users with their
 * primary app config and application, recursive conversion of org.json values into Java maps and
 * lists, request-to-JSON parsing, Java-serialization round trips through Base64, assembly of
 * localized messages, and scoping of queries on APFApplications to the current service endpoint.
 * The methods share no mutable state and can be called in any order. Several of them catch every
 * exception, log it and return null, false, -1 or an empty object rather than throwing, so callers
 * must check results instead of relying on exceptions.
 */
package com.calvodex.wsmfw.apf.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIConstants;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFCommonUtil
{
    private static final Logger LOGGER = Logger.getLogger(APFCommonUtil.class.getName());
    private static final Set<String> TABLE_LIST = new HashSet();
    
    static
    {
        TABLE_LIST.add("APFApplications");
    }
    
    /**
     * Returns true as soon as an error entry's source.pointer equals DATA_PATH, ignoring case; an
     * empty array gives false. An entry lacking source or pointer throws inside the loop, which is
     * logged and yields false even if a later entry would have matched.
     */
    public static boolean isBaseErrorObjectSet(JSONArray errArr)
    {
        try
        {
            for(int i=0; i<errArr.length(); i++)
            {
                JSONObject errObj = errArr.getJSONObject(i);
                String path = errObj.getJSONObject("source").getString("pointer");

                if(path.equalsIgnoreCase(JSONAPIConstants.DATA_PATH))
                {
                    return true;
                }
            }
            return false;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while checking for base error object", e);
        }
    
        return false;
    }
    
    /**
     * Reads PAGE_NUMBER (default 1), PAGE_SIZE (default 25) and SEARCH_CRITERIA, a JSON array
     * string (default "[]") whose entries need SEARCH_VALUE and COLUMN_NAME naming an AaaUser
     * column. Returns an object with data and meta; if building the query fails, an empty object
     * comes back.
     */
    public static JSONObject getAssignedUnassignedEntityDetails(JSONObject requestData, Criteria defaultCriteria)
    {
        JSONArray events = new JSONArray();
        JSONObject resp = new JSONObject();
        try
        {
            int page_number = requestData.optInt("PAGE_NUMBER", 1);
            int page_size = requestData.optInt("PAGE_SIZE", 25);
            JSONArray searchCritArray = new JSONArray(requestData.optString("SEARCH_CRITERIA", "[]"));
            
                    
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            // Left join so users with no primary config still appear, with null config and
            // application columns.
            query.addJoin(new Join("AaaUser", "APFAppConfig", new String[]{"PRIMARY_APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.LEFT_JOIN));
            // The integration implementation registered as APF_APPLICATIONS receives the query
            // plus the user table and key column and may add its own joins or criteria; what it
            // adds is decided there.
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            integrationImpl.getAppUserAssignmentQuery(query, "AaaUser", "USER_ID");
            // Keyed on APFAppConfig, so this join must come after the one that brings APFAppConfig
            // into the query.
            query.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.LEFT_JOIN));
            
    
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "DISPLAY_NAME"));
            // The third argument is an alias, so EMAIL is selected under the name LOGIN_NAME, and
            // APP_CONFIG_NAME below under PRIMARY_SOURCE.
            query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL" , "LOGIN_NAME"));
            query.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            query.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME", "PRIMARY_SOURCE"));
            
            Criteria deletedCriteria = new Criteria(Column.getColumn("AaaUser",  "IS_DELETED"), false, QueryConstants.EQUAL);
            // Deleted users are always excluded; a caller criteria is ANDed with that filter
            // rather than replacing it.
            Criteria assignCriteria = (defaultCriteria == null) ? deletedCriteria : defaultCriteria.and(deletedCriteria);
            for(int i=0; i<searchCritArray.length(); i++)
            {
                JSONObject searchObject = searchCritArray.getJSONObject(i);
                String searchValue = StringUtil.formatCriteriaValue(searchObject.getString("SEARCH_VALUE"), QueryConstants.CONTAINS);
                Criteria searchCrit = new Criteria(Column.getColumn("AaaUser", searchObject.getString("COLUMN_NAME")), searchValue, QueryConstants.CONTAINS, false);
                // Terms are joined with AND, so a user must match every search entry; two entries
                // on DISPLAY_NAME narrow the result rather than widen it.
                assignCriteria = (assignCriteria == null) ? searchCrit : assignCriteria.and(searchCrit);
            }
            query.setCriteria(assignCriteria);
            query.addSortColumn(new SortColumn(Column.getColumn("AaaUser",  "DISPLAY_NAME"), true));
            
            Range range = DBUtil.constructRange(page_number, page_size);

            // The total is counted before the range is set, so meta reports all matching users,
            // not just the current page.
            Integer totalCount = (int) DBUtilHandler.getTotalCount(query);
            JSONObject meta = new JSONObject();
            JSONAPIUtil.getPaginationMeta(meta, page_number, page_size, totalCount);

            query.setRange(range);

            Connection connection = null;
            DataSet dataSet = null;
            try
            {
                RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);

                // Each row becomes a resource object whose id is the USER_ID attribute and whose
                // attributes hold every selected column.
                while (dataSet.next())
                {
                    JSONObject eventAttrs = JSONUtil.datasetToJson(dataSet);
                    JSONObject event = new JSONObject();

                    event.put("id", eventAttrs.get("USER_ID"));
                    event.put("type", APFResources.ResourceType.APF_APP_USERS.getResType());
                    event.put("attributes", eventAttrs);

                    events.put(event);

                }
            }
            catch (Exception e)
            {
                // A query failure is only logged, so the response still carries the rows collected
                // so far along with the already built meta.
                LOGGER.log(Level.SEVERE, "Error while generating individual assigned user data", e);
            }
            finally
            {
                // Runs on success and failure alike, releasing the data set and the connection.
                DBUtil.safeClose(null, dataSet, null, null, connection);
            }

            resp.put("data", events);
            resp.put("meta", meta);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while generating assigned user data", e);
        }
        return resp;
    }
    
    /**
     * Recursively converts nested objects to HashMap and nested arrays to ArrayList, storing other
     * values as they are, so org.json's NULL marker stays as that marker rather than Java null. A
     * null input returns null rather than an empty map.
     */
    public static HashMap<Object, Object> convertJSONToHashMap(JSONObject data)
    {
        HashMap<Object, Object> resultData = null;
        if(data != null)
        {
            resultData = new HashMap<>();
            Iterator<String> keys = data.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                Object value = data.get(key);
                if (value instanceof JSONObject)
                {
                    resultData.put(key, convertJSONToHashMap((JSONObject) value));
                }
                else if (value instanceof JSONArray)
                {
                    resultData.put(key, convertJSONArrayToArrayList((JSONArray)value));
                }
                else
                {
                    resultData.put(key, value);
                }
            }
        }
        return resultData;
    }
    
    /**
     * Mirror of the object conversion for arrays, keeping element order; for example [1, {"a":
     * [2]}] becomes a list holding 1 and a map from a to a list holding 2.
     */
    public static ArrayList<Object> convertJSONArrayToArrayList(JSONArray dataArray)
    {
        ArrayList<Object> resultDataArray = new ArrayList<>();
        for(int i=0; i < dataArray.length(); i++)
        {
            Object value = dataArray.get(i);
            if (value instanceof JSONObject)
            {
                resultDataArray.add(convertJSONToHashMap((JSONObject) value));
            }
            else if (value instanceof JSONArray)
            {
                resultDataArray.add(convertJSONArrayToArrayList((JSONArray)value));
            }
            else
            {
                resultDataArray.add(value);
            }
        }
        return resultDataArray;
    }
    /**
     * Returns the AaaUser row with the given ZUID as JSON, or null when no row matches or the
     * lookup throws.
     */
    public static JSONObject getAaaUserDetailsFromZUID(Long zuid)
    {
        try
        {
            Row userRow = DBUtil.getRowFromTable("AaaUser", "ZUID", zuid);
            return (userRow != null) ? JSONUtil.rowToJSON(userRow) : null;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getAaaUserIdFromZUID method",e);
        }
        return null;
    }

    /**
     * The entries of valueArrays are themselves resource keys: for keys {"x", "y"}, {0} is
     * replaced by the localized text of x and {1} by that of y. A failed lookup part way through
     * returns the message with only the earlier placeholders replaced, or null if the main key
     * itself failed.
     */
    public static String getConstructedExceptionMessage(String rbKey, String[] valueArrays)
    {
        String constructedMessage = null;
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            constructedMessage = rb.getString(rbKey);
            if(valueArrays != null)
            {
                for(int i=0; i < valueArrays.length; i++)
                {
                    constructedMessage = constructedMessage.replace("{" + i + "}", rb.getString(valueArrays[i]));
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting exception message", e);
        }
        return constructedMessage;
    }

    /**
     * Looks up the APP_ID column of the APFAppConfig row whose APP_CONFIG_ID matches, cast to
     * Long.
     */
    public static Long getAppID(Long appConfigID) {
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
        return (Long) DBUtil.getColumnValue("APFAppConfig", "APP_ID", criteria);
    }

    /**
     * Counts by consuming the iterator, so it is exhausted afterwards; an iterator over three
     * elements returns 3 and cannot be reused.
     */
    public static int getSize(Iterator<?> itr) {
        int size = 0;
        while (itr.hasNext()) {
            itr.next();
            size++;
        }
        return size;
     }
    
    /**
     * Returns the table's row from the DataObject, or null when the DataObject holds no such
     * table.
     */
    public static Row getRowFromDO(DataObject dataObject, String table) throws Exception
                                {
                            return dataObject.containsTable(table)?dataObject.getRow(table):null;
                }

    /**
     * A GET without the method-override header becomes a flat JSON object of request parameters.
     * Any other request has its body parsed as one JSON object, and an empty body gives an empty
     * object. A non-empty body that is not a valid JSON object makes the JSONObject constructor
     * throw, and that exception is not caught here.
     */
    public static JSONObject processRequest(HttpServletRequest request) {
        String headerValue = request.getHeader("X-HTTP-Method-Override");
        // Uppercasing makes the method check case-insensitive, and the mere presence of the
        // override header, whatever its value, sends a GET down the body path.
        if (request.getMethod().toUpperCase().equals("GET") && headerValue == null) {
            JSONObject req = new JSONObject();
            try {
                Enumeration<String> parameterNames = request.getParameterNames();

                while (parameterNames.hasMoreElements()) {

                    String parameterName = parameterNames.nextElement();
                    // getParameter yields only the first value of a repeated parameter, so
                    // ?a=1&a=2 stores a as "1".
                    req.put(parameterName, request.getParameter(parameterName));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while processing request ", e);
            }
            return req;
        } else {
            StringBuffer jb = new StringBuffer();
            try {
                BufferedReader reader = request.getReader();
                String line;
                // Lines are appended without separators; this does not change the parsed result,
                // because JSON allows no raw line breaks inside strings.
                while ((line = reader.readLine()) != null) {
                    jb.append(line);
                }

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Received exception", e);
            }
            if (jb.length() > 0) {
                return new JSONObject(jb.toString());
            } else {
                return new JSONObject();
            }
        }
    }
    
    /**
     * Finds the row in the DataObject where critCol equals critVal and returns its fetchCol value.
     * A DataAccessException is rethrown as an unchecked RuntimeException.
     */
    public static Object getColumnValue(DataObject dataObj, String tableName, String critCol, String fetchCol, Object critVal) {
        Object colValue = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, critCol), critVal, QueryConstants.EQUAL);
            Row row = dataObj.getRow(tableName, criteria);
            colValue = row.get(fetchCol);
            return colValue;
        }
        catch (DataAccessException e) {
            throw new RuntimeException("Exception occured while fetching column value from the DataObject", e);
        }
    }
    
    /**
     * Serializes with Java object serialization and Base64-encodes the bytes; a null object gives
     * null. An object that cannot be serialized is logged and also gives null.
     */
    public static String encodeObjectToBase64String(Object object) {
        if(object == null) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            objectOutputStream.writeObject(object);
            // Closing here flushes the object stream's buffered data into the byte array before
            // toByteArray reads it. The second close in finally has no further effect on this
            // already closed stream.
            objectOutputStream.close();
            return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while encoding to Base64 string", e);
            return null;
        }
        finally {
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            }
            catch (IOException e) {
                LOGGER.log(Level.SEVERE, "IOException while closing streams", e);
            }
        }
    }

    /**
     * Reverses encodeObjectToBase64String; null input, text that is not valid Base64, or bytes
     * that cannot be deserialized all give null after logging.
     */
    public static Object decodeObjectFromBase64String(String base64String) {
        if(base64String == null) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        ObjectInputStream objInputStream = null;
        try {
            byte[] decodedData = Base64.getDecoder().decode(base64String);
            byteArrayInputStream = new ByteArrayInputStream(decodedData);
            objInputStream = new ObjectInputStream(byteArrayInputStream);
            return objInputStream.readObject();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while decoding Base64 string ", e);
            return null;
        }
        finally {
            try {
                if (objInputStream != null) {
                    objInputStream.close();
                }
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            }
            catch (IOException e) {
                LOGGER.log(Level.SEVERE, "IOException while closing streams ", e);
            }
        }
    }

    /**
     * Falls back to -1 when the endpoint cannot be obtained; if getEndpoint returns null, the call
     * on it throws and is caught, giving -1. The failure is logged at INFO without a stack trace.
     */
    public static Long getServiceEndpointId()
    {
        Long endpointId = -1L;
        try
        {
            EndpointInterface endpoint = ObjectFactory.getEndpoint();
            endpointId = endpoint.getEndpointId();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception while getting endpointId");
        }
        return endpointId;
    }
    
    /**
     * Changes the query only when it includes APFApplications. It left-joins the
     * application-to-endpoint mapping and ADSEndpoints, so applications without a mapping remain
     * unless the endpoint filter is added below.
     */
    public static void appendServiceEndpoint(SelectQuery selectQuery)
    {
        try
        {
            List<Table> tableList = selectQuery.getTableList();
            for (Table table : tableList)
            {
                if (table.getTableName().equals("APFApplications"))
                {
                    EndpointInterface endpoint = ObjectFactory.getEndpoint();
                    Join mappingTablejoin = new Join("APFApplications", "APFApplicationsVsEndpoints", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.LEFT_JOIN);
                    Join endpointJoin = new Join("APFApplicationsVsEndpoints", "ADSEndpoints", new String[]{"ENDPOINT_ID"}, new String[]{"ENDPOINT_ID"}, Join.LEFT_JOIN);
                    selectQuery.addJoin(mappingTablejoin);
                    selectQuery.addJoin(endpointJoin);
                    // Counts mapping rows for the current endpoint; with no endpoint the count
                    // spans all mappings, but no filter is applied in that case anyway.
                    SelectQuery countQuery = new SelectQueryImpl(Table.getTable("APFApplicationsVsEndpoints"));

                    countQuery.addSelectColumn(Column.getColumn("APFApplicationsVsEndpoints", "APF_APPLICATION_VS_ENDPOINT_ID"));
                    if(endpoint != null)
                    {
                        countQuery.setCriteria(new Criteria(Column.getColumn("APFApplicationsVsEndpoints", "ENDPOINT_ID"), endpoint.getEndpointId(), QueryConstants.EQUAL));
                    }
                    long count = DBUtilHandler.getTotalCount(countQuery, "APFApplicationsVsEndpoints", "APF_APPLICATION_VS_ENDPOINT_ID", true);
                    // Endpoint filtering applies only when the current endpoint has application mappings
                    if(endpoint != null && count >= 1)
                    {
                        Criteria joinCriteria = endpoint.getEndpointNameCriteria();
                        if(selectQuery.getCriteria() != null)
                        {
                            // The endpoint criteria is ANDed with any existing criteria so earlier
                            // filters are kept.
                            selectQuery.setCriteria(selectQuery.getCriteria().and(joinCriteria));
                        }
                        else
                        {
                            selectQuery.setCriteria(joinCriteria);
                        }
                    }
                    // Stops after the first APFApplications entry so the joins are added only
                    // once.
                    break;
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while appending service endpoint to select query", e);
        }
    }

}
