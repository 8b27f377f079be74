// Stand-in for the maker's framework utilities: persistence handle, product details and parameters (tables ADSProducts, ADSProductParams), table rows from JSON, servlet responses.
package com.calvodex.ads.fw.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.WritableDataObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    /** The domain name that the framework gives accounts of the product's own authentication. */
    private static final String APPLICATION_DOMAIN_NAME = "-";

    private static Row productRow;

    public static Persistence getPersistence() {
        return new StandAlonePersistence();
    }

    public static Persistence getPersistence(boolean... flags) {
        return getPersistence();
    }

    public static Persistence getPersistenceLite() {
        return getPersistence();
    }

    /** The row of the installed product in ADSProducts: the primary product, else the first one. */
    private static synchronized Row getProductRow() {
        if (productRow == null) {
            try {
                DataObject products = getPersistence().get("ADSProducts", (Criteria) null);
                Iterator<?> it = products.getRows("ADSProducts");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    if (productRow == null || Boolean.TRUE.equals(row.get("IS_PRIMARY_PRODUCT"))) {
                        productRow = row;
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while reading the product details", e);
            }
        }
        return productRow;
    }

    private static Object getProductValue(String column) {
        Row row = getProductRow();
        return row == null ? null : row.get(column);
    }

    public static Long getProductId() {
        Object id = getProductValue("PRODUCT_ID");
        return id == null ? null : Long.valueOf(id.toString());
    }

    public static String getProductName() {
        return (String) getProductValue("PRODUCT_NAME");
    }

    public static String getProductDisplayName() {
        Object displayName = getProductValue("DISPLAY_NAME");
        return displayName != null ? displayName.toString() : getProductName();
    }

    /** The build number of the product files: setting o365.build.number, else the installed product's BUILD_NUMBER. */
    public static String getBuildNumber() {
        Object buildNumber = getProductValue("BUILD_NUMBER");
        return System.getProperty("o365.build.number", buildNumber == null ? null : buildNumber.toString());
    }

    /** "64" on a 64-bit Java, else "32". */
    public static String getBuildArchitecture() {
        return System.getProperty("os.arch", "").contains("64") ? "64" : "32";
    }

    public static String getApplicationDomainName() {
        return APPLICATION_DOMAIN_NAME;
    }

    public static boolean isDemo() {
        return Boolean.parseBoolean(getProductParamValue("IS_DEMO"));
    }

    private static Criteria paramCriteria(Long productId, String paramName) {
        Criteria criteria = new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        return paramName == null ? criteria : criteria.and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
    }

    public static String getProductParamValue(String paramName) {
        Long productId = getProductId();
        return productId == null ? null : getProductParamValue(productId.longValue(), paramName);
    }

    public static String getProductParamValue(long productId, String paramName) {
        try {
            DataObject params = getPersistence().get("ADSProductParams", paramCriteria(productId, paramName));
            if (!params.isEmpty()) {
                Object value = params.getFirstRow("ADSProductParams").get("PARAM_VALUE");
                return value == null ? null : value.toString();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while reading product parameter " + paramName, e);
        }
        return null;
    }

    /** All parameters of a product, name to value. */
    public static JSONObject getProductParamValue(Long productId) {
        JSONObject values = new JSONObject();
        try {
            DataObject params = getPersistence().get("ADSProductParams", paramCriteria(productId, null));
            Iterator<?> it = params.getRows("ADSProductParams");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                values.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while reading product parameters", e);
        }
        return values;
    }

    public static void setProductParamValue(String paramName, String paramValue) {
        setProductParamValue(String.valueOf(getProductId()), paramName, paramValue);
    }

    public static void setProductParamValue(String productId, String paramName, String paramValue) {
        try {
            Long id = Long.valueOf(productId);
            Persistence persistence = getPersistence();
            DataObject params = persistence.get("ADSProductParams", paramCriteria(id, paramName));
            if (params.isEmpty()) {
                Row row = new Row("ADSProductParams");
                row.set("PRODUCT_ID", id);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                DataObject dataObject = new WritableDataObject();
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                Row row = params.getFirstRow("ADSProductParams");
                row.set("PARAM_VALUE", paramValue);
                params.updateRow(row);
                persistence.update(params);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while storing product parameter " + paramName, e);
        }
    }

    /** Copies the keys of json that are columns of the table into row. */
    private static void setColumns(Row row, String tableName, JSONObject json) throws Exception {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        for (String key : json.keySet()) {
            if (definition.getColumnDefinitionByName(key) != null) {
                Object value = json.get(key);
                row.set(key, value == JSONObject.NULL ? null : value);
            }
        }
    }

    /** Adds one row made of the JSON's column values; returns its primary key (generated when not given). */
    public static Object addJSONToTable(String tableName, String pkColumn, JSONObject json) {
        try {
            Row row = new Row(tableName);
            setColumns(row, tableName, json);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            getPersistence().add(dataObject);
            return row.get(pkColumn);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while adding a row to " + tableName, e);
            return null;
        }
    }

    /** Sets the JSON's column values on every row of the table that matches the criteria; false when none matched or it failed. */
    public static boolean updateRow(String tableName, Criteria criteria, JSONObject json) {
        try {
            Persistence persistence = getPersistence();
            DataObject dataObject = persistence.get(tableName, criteria);
            if (dataObject.isEmpty()) {
                return false;
            }
            Iterator<?> it = dataObject.getRows(tableName);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                setColumns(row, tableName, json);
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating " + tableName, e);
            return false;
        }
    }

    public static void setResponseJSON(HttpServletResponse response, JSONObject json) {
        setResponseJSON(response, json.toString());
    }

    public static void setResponseJSON(HttpServletResponse response, String json) {
        write(response, "application/json", json);
    }

    public static void setResponseText(HttpServletResponse response, String text) {
        write(response, "text/html", text);
    }

    private static void write(HttpServletResponse response, String contentType, String body) {
        try {
            response.setContentType(contentType + ";charset=UTF-8");
            response.getWriter().write(body);
            response.getWriter().flush();
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Exception while writing the response", e);
        }
    }
}
