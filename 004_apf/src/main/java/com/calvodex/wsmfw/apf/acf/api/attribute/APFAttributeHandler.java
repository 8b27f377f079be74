/*
 * Maps between external JSON payloads and persisted entity data, driven by the attribute metadata
 * in an APFAttributeBean's DataObject. Each APFAttributes row is paired with its
 * APFAttributesProps row by ATTRIBUTE_ID. The inbound methods read a value at the attribute
 * model's path in each JSON result and convert it with INBOUND_CONVERSION_METHOD, producing DB
 * Rows or JSON objects. getEntityData works the other way, turning input values or app defaults
 * into an outbound JSON body via OUTBOUND_CONVERSION_METHOD. getCustomizedValues is the conversion
 * step all of these share, and getAttributesProperties queries attribute metadata straight from
 * the database.
 */
package com.calvodex.wsmfw.apf.acf.api.attribute;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.common.iamapps.server.util.JSONMergeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAttributeHandler
{
  private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(APFAttributeHandler.class.getName());

  /**
   * Looks up the single APFEntity row matching both the app id and the entity name; both
   * conditions are ANDed, so a name shared across apps resolves to this app's row only.
   */
  private static Row getEntityRow(Long appId, String entityName) throws Exception
  {
    Criteria entityCriteria = new Criteria(Column.getColumn("APFEntity", "APP_ID"), appId, QueryConstants.EQUAL);
    entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, QueryConstants.EQUAL));
    return DBUtil.getRowFromTable("APFEntity", entityCriteria);
  }

  public static Criteria getPrimaryAttributeCriteria()
  {
    // Selects attributes whose linking capability is 1 and whose ATTRIBUTE_TYPE is 4; callers add
    // this to their own queries to pick out primary attributes.
    Criteria primartAttrCriteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_LINKING_CAPABILITY"), 1, QueryConstants.EQUAL);

    primartAttrCriteria = primartAttrCriteria.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_TYPE"), Integer.valueOf(4), QueryConstants.EQUAL));
    return primartAttrCriteria;
  }

  /**
   * Builds one DB Row per JSON result from the attribute values found in it. A result with no
   * extractable attribute adds nothing, so the returned list can be shorter than results and its
   * positions need not line up with them.
   */
  public static ArrayList<Row> getRowsFromResults(APFAttributeBean attributeBuilder, JSONArray results)
    throws Exception
  {
    ArrayList entityRows = new ArrayList();

    DataObject attributesDO = attributeBuilder.getAttributesDO();

    for (int i = 0; i < results.length(); i++) {
      Row entityRow = null;

      Iterator attributesRowsItr = attributesDO.getRows("APFAttributes");
      while (attributesRowsItr.hasNext()) {
        Row attributeRow = (Row)attributesRowsItr.next();
        // Props rows are looked up in the same DataObject, so the bean must already hold
        // APFAttributesProps rows; attributes without one are ignored.
        Row attributePropsRow = attributesDO.getRow("APFAttributesProps", new Criteria(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"), attributeRow.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));
        if (attributePropsRow == null) {
          continue;
        }

        HashMap attributeModel = JSONTransformerUtil.getAttributeModel((String)attributeRow.get("ATTRIBUTE_COLUMN_NAME"), (String)attributePropsRow.get("INBOUND_ATTRIBUTE_MODEL"));
        Object attrValue = JSONTransformerUtil.transform((String)attributeModel.get("ATTRIBUTE_PATH"), results.getJSONObject(i));

        // Both an explicit JSON null and a path missing from the result are treated as absent, so
        // neither creates a row nor sets a column.
        if ((attrValue.equals(JSONObject.NULL)) || (attrValue.equals(JSONTransformerUtil.NOT_FOUND))) {
          continue;
        }
        // The Row is created lazily with the table name of the first attribute that yields a
        // value; later attributes set their columns on that same Row whatever table they name.
        entityRow = entityRow == null ? new Row((String)attributeRow.get("ATTRIBUTE_TABLE_NAME")) : entityRow;

        entityRow.set((String)attributeModel.get("ATTRIBUTE_NAME"), getCustomizedValues(attrValue, (String)attributePropsRow.get("INBOUND_CONVERSION_METHOD")));
      }

      if (entityRow != null) {
        entityRows.add(entityRow);
      }

    }

    return entityRows;
  }

  /**
   * Single-object form of the inbound mapping: the result becomes a flat JSONObject keyed by each
   * model's ATTRIBUTE_NAME, and an empty object is returned when nothing matches.
   */
  public static JSONObject getJSONObjectFromResult(APFAttributeBean attributeBuilder, JSONObject result) throws Exception
  {
    JSONObject entityDetails = new JSONObject();

    DataObject attributesDO = attributeBuilder.getAttributesDO();

    Iterator attributesRowsItr = attributesDO.getRows("APFAttributes");
    while (attributesRowsItr.hasNext()) {
      Row attributeRow = (Row)attributesRowsItr.next();
      Row attributePropsRow = attributesDO.getRow("APFAttributesProps", new Criteria(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"), attributeRow.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));
      if (attributePropsRow == null) {
        continue;
      }

      HashMap attributeModel = JSONTransformerUtil.getAttributeModel((String)attributeRow.get("ATTRIBUTE_COLUMN_NAME"), (String)attributePropsRow.get("INBOUND_ATTRIBUTE_MODEL"));
      Object attrValue = JSONTransformerUtil.transform((String)attributeModel.get("ATTRIBUTE_PATH"), result);

      if ((attrValue.equals(JSONObject.NULL)) || (attrValue.equals(JSONTransformerUtil.NOT_FOUND))) {
        continue;
      }
      entityDetails.put((String)attributeModel.get("ATTRIBUTE_NAME"), getCustomizedValues(attrValue, (String)attributePropsRow.get("INBOUND_CONVERSION_METHOD")));
    }

    return entityDetails;
  }

  /**
   * Unlike the other inbound methods, the attribute model is keyed by ATTRIBUTE_NAME rather than
   * ATTRIBUTE_COLUMN_NAME, and the output always has one entry per input result.
   */
  public static JSONArray getJSONArrayFromResults(APFAttributeBean attributeBuilder, JSONArray results) throws Exception
  {
    JSONArray entityArray = new JSONArray();

    DataObject attributesDO = attributeBuilder.getAttributesDO();

    for (int i = 0; i < results.length(); i++) {
      JSONObject entityDetails = new JSONObject();

      Iterator attributesRowsItr = attributesDO.getRows("APFAttributes");
      while (attributesRowsItr.hasNext()) {
        Row attributeRow = (Row)attributesRowsItr.next();
        Row attributePropsRow = attributesDO.getRow("APFAttributesProps", new Criteria(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"), attributeRow.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));
        // Attributes with no props row or no inbound model are skipped here; the two sibling
        // methods skip only a missing props row.
        if (attributePropsRow == null) {
          continue;
        }
        Object inboundAttributeModel = attributePropsRow.get("INBOUND_ATTRIBUTE_MODEL");
        if (inboundAttributeModel == null) {
          continue;
        }

        String attributeName = (String)attributeRow.get("ATTRIBUTE_NAME");

        LOGGER.log(java.util.logging.Level.FINEST, "Going to transform the data for attributeName ::  {0} , attributePath :: {1}", new Object[] { attributeName, inboundAttributeModel });

        HashMap attributeModel = JSONTransformerUtil.getAttributeModel(attributeName, (String)inboundAttributeModel);

        Object attrValue = JSONTransformerUtil.transform((String)attributeModel.get("ATTRIBUTE_PATH"), results.getJSONObject(i));

        LOGGER.log(java.util.logging.Level.FINEST, "Ending transformation with the data :: {0} for attributeName :: {1}, attributePath :: {2}", new Object[] { attrValue, attributeName, inboundAttributeModel });

        if ((attrValue.equals(JSONObject.NULL)) || (attrValue.equals(JSONTransformerUtil.NOT_FOUND))) {
          continue;
        }
        attrValue = getCustomizedValues(attrValue, (String)attributePropsRow.get("INBOUND_CONVERSION_METHOD"));

        entityDetails.put((String)attributeModel.get("ATTRIBUTE_NAME"), attrValue);
      }

      // A result from which no attribute could be extracted is passed through unchanged instead of
      // as an empty object, so results.length() equals entityArray.length().
      entityArray.put(!entityDetails.isEmpty() ? entityDetails : results.get(i));
    }

    return entityArray;
  }

  /**
   * With null inputValues the caller's bodyContent is returned as is; otherwise the freshly built
   * entity data is returned, after JSONUtil.mergeJSONObject has been given bodyContent and that
   * data.
   */
  public static JSONObject getEntityData(APFAttributeBean attributeBuilder, HashMap<Object, Object> inputValues, JSONObject bodyContent) throws Exception
  {
    if (inputValues == null) {
      return bodyContent;
    }

    JSONObject entityData = getEntityData(attributeBuilder, inputValues);
    JSONUtil.mergeJSONObject(bodyContent, entityData);
    return entityData;
  }

  /**
   * Outbound mapping: for each attribute, the value comes from inputValues keyed by
   * ATTRIBUTE_COLUMN_NAME, or else from the props row's APP_DEFAULT_VALUE, and is placed under
   * ATTRIBUTE_NAME or at the outbound model's path.
   */
  private static JSONObject getEntityData(APFAttributeBean attributeBuilder, HashMap<Object, Object> inputValues) throws Exception
  {
    JSONObject entityData = new JSONObject();

    DataObject attributesDO = attributeBuilder.getAttributesDO();

    Iterator attributesItr = attributesDO.getRows("APFAttributes");
    while (attributesItr.hasNext()) {
      Row attributeRow = (Row)attributesItr.next();
      String columnName = (String)attributeRow.get("ATTRIBUTE_COLUMN_NAME");

      Row attributePropsRow = attributesDO.getRow("APFAttributesProps", new Criteria(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"), attributeRow.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));

      boolean hasKey = inputValues.containsKey(columnName);
      // An attribute is skipped only when it has no props row, or when the caller supplied no key
      // and no default exists; a key present with a null value is still written.
      if ((attributePropsRow == null) || ((!hasKey) && (attributePropsRow.get("APP_DEFAULT_VALUE") == null))) {
        continue;
      }
      // Only caller-supplied values go through OUTBOUND_CONVERSION_METHOD; the APP_DEFAULT_VALUE
      // is used exactly as stored.
      Object value = hasKey ? getCustomizedValues(inputValues.get(columnName), (String)attributePropsRow.get("OUTBOUND_CONVERSION_METHOD")) : attributePropsRow.get("APP_DEFAULT_VALUE");

      String attrModelStr = (String)attributePropsRow.get("OUTBOUND_ATTRIBUTE_MODEL");

      if (attrModelStr == null) {
        // JSONObject.put with a null value removes the key, so null is mapped to JSONObject.NULL
        // to keep an explicit null in the body.
        entityData.put((String)attributeRow.get("ATTRIBUTE_NAME"), value == null ? JSONObject.NULL : value);
      }
      else
      {
        HashMap attributeModel = JSONTransformerUtil.getAttributeModel((String)attributeRow.get("ATTRIBUTE_NAME"), attrModelStr);

        String attributeName = (String)attributeModel.get("ATTRIBUTE_NAME");
        Object attributeValue = JSONTransformerUtil.transform((String)attributeModel.get("ATTRIBUTE_PATH"), value);

        // Several attributes can map under the same top-level name; their transformed fragments
        // are merged as strings and re-parsed as a JSONObject if the existing value was one,
        // otherwise as a JSONArray.
        if (entityData.has(attributeName)) {
          Object conValue = entityData.get(attributeName);
          String mergedValue = JSONMergeUtil.merge(conValue.toString(), attributeValue.toString());

          entityData.put(attributeName, (conValue instanceof JSONObject ? new JSONObject(mergedValue) : new JSONArray(mergedValue)));
        }
        else {
          entityData.put(attributeName, attributeValue);
        }

      }

    }

    return entityData;
  }

  /**
   * Converts a value according to a conversion method name; null input returns null before the
   * switch, and a non-null value needs a non-null dataType because switching on a null String
   * throws NullPointerException.
   */
  private static Object getCustomizedValues(Object dataValue, String dataType) {
    if (dataValue != null) {
      switch (dataType) {
      case "BIGINT":
        // Parses the value's string form, so "42" and Integer 42 both give 42L; non-numeric text
        // throws NumberFormatException.
        return Long.valueOf(dataValue.toString());
      case "CHAR":
        return String.valueOf(dataValue);
      case "BOOLEAN":
        // A Boolean is kept as is; anything else is cast to String and parsed, so only "true" in
        // any case gives true, and a non-String non-Boolean such as an Integer throws
        // ClassCastException.
        boolean value = !(dataValue instanceof Boolean) ? Boolean.parseBoolean((String)dataValue) : ((Boolean)dataValue).booleanValue();
        return Boolean.valueOf(value);
      case "INVERT_BOOLEAN":
        value = dataValue instanceof Boolean ? !((Boolean)dataValue).booleanValue() : !Boolean.parseBoolean((String)dataValue);
        return Boolean.valueOf(value);
      case "BOOLEAN_TO_BINARY":
        value = !(dataValue instanceof Boolean) ? Boolean.parseBoolean((String)dataValue) : ((Boolean)dataValue).booleanValue();
        // Same parsing as BOOLEAN, then encoded as 1 for true and 0 for false.
        return Integer.valueOf(value ? 1 : 0);
      case "STRING_TO_JSON":
        return new JSONObject(dataValue.toString());
      case "STRING_TO_JSON_ARRAY":
        return new JSONArray(dataValue.toString());
      case "JSON_ARRAY_TO_STRING":
        // Joins the parsed array's elements with commas and no trailing separator, so
        // ["a","b","c"] becomes "a,b,c" and an empty array becomes "".
        JSONArray array = new JSONArray(dataValue.toString());
        String data = "";
        for (int l = 0; l < array.length(); l++) {
          if (data.equals(JSONObject.NULL)) {
            data = "";
          }
          data = data + array.optString(l, null);
          if (l < array.length() - 1) {
            data = data + ",";
          }
        }
        return data;
      case "JSON_ARRAY":
        return dataValue;
      }
      // JSON_ARRAY and any unrecognised method name return the value unchanged.
      return dataValue;
    }

    return null;
  }

  /**
   * Returns attribute name to the value of columnName for attributes of the named entity in the
   * given app; exceptions are logged and an empty or partly filled map is returned instead of
   * thrown.
   */
  public static HashMap<String, Object> getAttributesProperties(Long appId, String entityName, Object[] attributes, String columnName) {
    HashMap displayKeys = new HashMap();
    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable("APFEntity"));
      Criteria attrCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, QueryConstants.EQUAL, false);
      attrCrit = attrCrit.and(new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, QueryConstants.EQUAL));
      // The IN filter keeps only the requested attribute names; names that match no row are simply
      // absent from the result map.
      attrCrit = attrCrit.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), attributes, QueryConstants.IN));

      query.setCriteria(attrCrit);
      query.addJoin(new Join("APFEntity", "APFAppVsEntity", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));

      query.addJoin(new Join("APFAppVsEntity", "APFAttributes", new String[] { "APP_ENTITY_ID" }, new String[] { "APP_ENTITY_ID" }, Join.INNER_JOIN));

      // Only ATTRIBUTE_ID and ATTRIBUTE_NAME are selected, and these are the columns columnName
      // can read from the returned rows.
      query.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"));
      query.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"));

      DataObject queryDO = CommonUtil.getPersistence(new boolean[0]).get(query);
      Iterator attrRows = queryDO.getRows("APFAttributes");
      while (attrRows.hasNext()) {
        Row attrRow = (Row)attrRows.next();
        // If two rows share an ATTRIBUTE_NAME, the later one overwrites the earlier entry.
        displayKeys.put((String)attrRow.get("ATTRIBUTE_NAME"), attrRow.get(columnName));
      }
    }
    catch (Exception e) {
      LOGGER.log(java.util.logging.Level.SEVERE, "Error occurred while getting the display keys for the attributes", e);
    }
    return displayKeys;
  }
}
