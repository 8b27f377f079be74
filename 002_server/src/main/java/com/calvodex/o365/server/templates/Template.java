/*
 * Stores, reads and deletes template field values through the persistence layer, joining value
 * rows to component definitions in memory. addFieldValues builds a value map row and its value
 * rows in one DataObject and adds them together. updateFieldValues deletes a map's old rows and
 * then adds the new ones. getDefaultFieldValues walks the template's extensions, then their
 * mappings, then the definitions, and looks up each default by PARAM_NAME. deleteTemplate removes
 * child rows before the template rows.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The field values of a management template: a value map (ADSTemplateValueMap: FIELD_VALUE_MAP_ID,
 * TEMPLATE_ID, O365_ACCOUNT_ID) holds one ADSTemplateFieldValues row per field, keyed by the
 * field's component (ADSTemplateCompDefinition: UNIQUE_ID, PARAM_NAME). A template's fields are
 * the components of its extensions (ADSTemplateCompExtended, ADSTemplateCompMapping), whose
 * defaults are in ADSTemplateCompDefaultValues by PARAM_NAME.
 */
public class Template {

	/**
	 * Builds an equality criteria on the named table and column.
	 */
	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/**
	 * Gives an empty list when the DataObject has no rows of the table, so callers can loop
	 * without null checks.
	 */
	private static List<Row> rows(DataObject dataObject, String table) throws Exception {
		List<Row> rows = new ArrayList<>();
		if (dataObject.containsTable(table)) {
			for (Iterator<Row> it = dataObject.getRows(table); it.hasNext();) {
				rows.add(it.next());
			}
		}
		return rows;
	}

	/** PARAM_NAME to component id of all field components. */
	private static Map<String, Object> getComponentIds() throws Exception {
		Map<String, Object> ids = new HashMap<>();
		// Reads every definition row; if two rows share a PARAM_NAME, the later one wins.
		for (Row row : rows(CommonUtil.getPersistenceLite().get("ADSTemplateCompDefinition", (Criteria) null), "ADSTemplateCompDefinition")) {
			ids.put((String) row.get("PARAM_NAME"), row.get("UNIQUE_ID"));
		}
		return ids;
	}

	private static void addValueRows(DataObject dataObject, Object valueMapId, JSONArray fieldValues) throws Exception {
		Map<String, Object> componentIds = getComponentIds();
		for (int i = 0; i < fieldValues.length(); i++) {
			JSONObject field = fieldValues.getJSONObject(i);
			// TEMPLATE_COMP_UNIQUE_ID is preferred over PARAM_NAME; e.g. {"PARAM_NAME":"x"} with
			// no definition named x throws "Unknown template field x" before anything is stored,
			// since rows are only added to the in-memory DataObject.
			Object componentId = field.has("TEMPLATE_COMP_UNIQUE_ID") ? field.get("TEMPLATE_COMP_UNIQUE_ID") : componentIds.get(field.optString("PARAM_NAME", null));
			if (componentId == null) {
				throw new IllegalArgumentException("Unknown template field " + field.optString("PARAM_NAME", null));
			}
			Row row = new Row("ADSTemplateFieldValues");
			row.set("FIELD_VALUE_MAP_ID", valueMapId);
			row.set("TEMPLATE_COMP_UNIQUE_ID", componentId);
			// isNull is true for a missing key as well as for JSON null, so both store null; other
			// values are stored as text, e.g. 5 becomes "5".
			row.set("VALUE", field.isNull("VALUE") ? null : String.valueOf(field.get("VALUE")));
			dataObject.addRow(row);
		}
	}

	/** Stores the field values ([{PARAM_NAME, VALUE}]) as a new value map of the template; its id. */
	public static Long addFieldValues(long templateId, JSONArray fieldValues, Long accountId) throws Exception {
		DataObject dataObject = new WritableDataObject();
		Row map = new Row("ADSTemplateValueMap");
		map.set("TEMPLATE_ID", templateId);
		map.set("O365_ACCOUNT_ID", accountId);
		dataObject.addRow(map);
		// The map row's id is read before anything is stored and set on each value row; the id to
		// return is read from the DataObject that the add call gives back.
		addValueRows(dataObject, map.get("FIELD_VALUE_MAP_ID"), fieldValues);
		dataObject = CommonUtil.getPersistenceLite().add(dataObject);
		return (Long) dataObject.getFirstRow("ADSTemplateValueMap").get("FIELD_VALUE_MAP_ID");
	}

	/** Replaces the field values of the value map. */
	public static void updateFieldValues(Long templateId, Long valueMapId, JSONArray fieldValues) throws Exception {
		DataObject dataObject = new WritableDataObject();
		// The new rows are built first, so an unknown field throws before the old values are
		// deleted; the delete and the add are separate calls.
		addValueRows(dataObject, valueMapId, fieldValues);
		CommonUtil.getPersistenceLite().delete(eq("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID", valueMapId));
		CommonUtil.getPersistenceLite().add(dataObject);
	}

	/** The field values of the value map: [{PARAM_NAME, DATA_TYPE, FIELD_ID, VALUE, TEMPLATE_COMP_UNIQUE_ID}]. */
	public static JSONArray getFieldValues(Long valueMapId) throws Exception {
		// All definitions are loaded once so that each value row is matched without a query per
		// row; every value row's component must have a definition here.
		Map<Object, Row> definitions = new HashMap<>();
		for (Row row : rows(CommonUtil.getPersistenceLite().get("ADSTemplateCompDefinition", (Criteria) null), "ADSTemplateCompDefinition")) {
			definitions.put(row.get("UNIQUE_ID"), row);
		}
		JSONArray values = new JSONArray();
		for (Row row : rows(CommonUtil.getPersistenceLite().get("ADSTemplateFieldValues", eq("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID", valueMapId)), "ADSTemplateFieldValues")) {
			Row definition = definitions.get(row.get("TEMPLATE_COMP_UNIQUE_ID"));
			// A null VALUE is written as JSONObject.NULL so the key stays in the object, because
			// org.json drops a key when it is put with null.
			values.put(new JSONObject().put("PARAM_NAME", definition.get("PARAM_NAME")).put("DATA_TYPE", definition.get("DATA_TYPE")).put("FIELD_ID", definition.get("UNIQUE_ID")).put("VALUE", row.get("VALUE") == null ? JSONObject.NULL : row.get("VALUE"))
					.put("TEMPLATE_COMP_UNIQUE_ID", row.get("TEMPLATE_COMP_UNIQUE_ID")));
		}
		return values;
	}

	/** The fields of the template with their default values: [{PARAM_NAME, DATA_TYPE, FIELD_ID, VALUE, TEMPLATE_COMP_UNIQUE_ID}]. */
	public static JSONArray getDefaultFieldValues(Long templateId) throws Exception {
		List<Object> componentIds = new ArrayList<>();
		// One query per extension of the template and one per extension's mappings; a component
		// mapped more than once is listed more than once.
		for (Row extension : rows(CommonUtil.getPersistenceLite().get("ADSTemplateCompExtended", eq("ADSTemplateCompExtended", "TEMPLATE_ID", templateId)), "ADSTemplateCompExtended")) {
			for (Row mapping : rows(CommonUtil.getPersistenceLite().get("ADSTemplateCompMapping", eq("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID", extension.get("TEMPLATE_COMPONENT_ID"))), "ADSTemplateCompMapping")) {
				componentIds.add(mapping.get("TEMPLATE_COMP_UNIQUE_ID"));
			}
		}
		JSONArray values = new JSONArray();
		// A template without mapped components returns an empty array without querying the
		// definitions.
		if (componentIds.isEmpty()) {
			return values;
		}
		// The IN query returns each definition once, so repeated component ids in the list still
		// give one entry per field.
		DataObject definitions = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefinition", new Criteria(Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), componentIds.toArray(), QueryConstants.IN));
		DataObject defaults = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", (Criteria) null);
		for (Row definition : rows(definitions, "ADSTemplateCompDefinition")) {
			// The default is looked up among all the loaded default rows; a missing row or a null
			// SERVER_VALUE gives JSONObject.NULL.
			Row value = defaults.getRow("ADSTemplateCompDefaultValues", eq("ADSTemplateCompDefaultValues", "PARAM_NAME", definition.get("PARAM_NAME")));
			values.put(new JSONObject().put("PARAM_NAME", definition.get("PARAM_NAME")).put("DATA_TYPE", definition.get("DATA_TYPE")).put("FIELD_ID", definition.get("UNIQUE_ID")).put("TEMPLATE_COMP_UNIQUE_ID", definition.get("UNIQUE_ID"))
					.put("VALUE", value == null || value.get("SERVER_VALUE") == null ? JSONObject.NULL : value.get("SERVER_VALUE")));
		}
		return values;
	}

	/** Deletes the template with its value maps and their field values. */
	public static void deleteTemplate(Long templateId) throws Exception {
		// Collects the template's value map ids so their field values can be deleted before the
		// maps themselves.
		List<Object> mapIds = new ArrayList<>();
		for (Row map : rows(CommonUtil.getPersistenceLite().get("ADSTemplateValueMap", eq("ADSTemplateValueMap", "TEMPLATE_ID", templateId)), "ADSTemplateValueMap")) {
			mapIds.add(map.get("FIELD_VALUE_MAP_ID"));
		}
		// Field values and value maps are deleted only when maps exist, while the template rows in
		// O365MgmtTemplates and ADSUITemplates are always deleted.
		if (!mapIds.isEmpty()) {
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), mapIds.toArray(), QueryConstants.IN));
			CommonUtil.getPersistenceLite().delete(eq("ADSTemplateValueMap", "TEMPLATE_ID", templateId));
		}
		CommonUtil.getPersistenceLite().delete(eq("O365MgmtTemplates", "TEMPLATE_ID", templateId));
		CommonUtil.getPersistenceLite().delete(eq("ADSUITemplates", "TEMPLATE_ID", templateId));
	}
}
