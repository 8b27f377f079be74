package com.calvodex.o365.server.common;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Turns the stored values of management task fields into what the UI and exports show, with
 * the display rules of the reports (DataHandler's customizers) for the field's data type.
 */
public class UIDataHandler {

	public static Object getDisplayValueForDBValue(int dataType, String value, String paramName, Long userId, boolean isExport) {
		return getDisplayValueForDBValue(dataType, value, paramName, -1L, userId, isExport);
	}

	/** Each comma-separated value shown as its data type displays it; the value itself when the type has no display rule. */
	public static Object getDisplayValueForDBValue(int dataType, String value, String paramName, long fieldId, Long userId, boolean isExport) {
		// A null value, or a type with no ColumnDataType, is returned unchanged.
		if (value == null || !ColumnDataType.isValidEnum(dataType)) {
			return value;
		}
		try {
			ColumnDataType type = ColumnDataType.getColumnDataType(dataType);
			// Exports use the export customizer, so their rendering can differ from the UI's.
			DataHandler.DataCustomizer customizer = isExport ? new DataHandler.ExportDataCustomizer(null, userId) : new DataHandler.DataCustomizer(null, userId);
			List<String> shown = new ArrayList<>();
			// The value is always split at commas, so a single value that itself holds a comma is
			// shown piece by piece. Results are joined with ", ".
			for (String part : value.split(",")) {
				shown.add(String.valueOf(customizer.getCustomizedData(part.trim(), type, null)));
			}
			return String.join(", ", shown);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.FINE, "No display value for " + paramName + " (field " + fieldId + ")", e);
			return value;
		}
	}
}
