package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.rules.Operator;

import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A report column: a query column with the report's display settings (display key, index,
 * selected, hidden, sort) and its product data type; an aggregate function makes it a computed
 * column (COUNT, SUM, AVG).
 */
public class DBColumn extends Column {

	private static final long serialVersionUID = 1L;

	private long columnId;
	private ColumnDataType columnDataType;
	private String displayKey;
	private long index;
	private boolean hidden;
	private boolean selected;
	private boolean mandatory;
	private boolean sortable;
	private boolean sortBy;
	/**
	 * Columns sort ascending unless set otherwise.
	 */
	private boolean sortAsc = true;
	private boolean timeZoneOffset;
	/**
	 * Set for computed columns (COUNT, SUM, AVG); null for a plain column.
	 */
	private Operator aggFunction;
	private Column source;

	public DBColumn(String tableAlias, String columnName) {
		super(tableAlias, columnName);
	}

	public DBColumn(String tableAlias, String columnName, String columnAlias) {
		super(tableAlias, columnName, columnAlias);
	}

	/** A report column over any query column (e.g. a case expression), which queries select as it is. */
	public DBColumn(Column column) {
		// Only the table alias, name and alias are copied; the wrapped column itself is kept for
		// queries.
		super(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
		this.source = column;
	}

	/** The query column this report column selects. */
	public Column getSourceColumn() {
		// Returns this column itself when it wraps no other.
		return source != null ? source : this;
	}

	/**
	 * The column for the filter and column pickers of the UI. A column can be filtered on when its
	 * data type is known and it is a real database column (see DBUtil.isValidDBColumn).
	 */
	public JSONObject toJSON(ADSResourceBundle rb) {
		JSONObject json = new JSONObject();
		json.put("COLUMN_ID", columnId);
		json.put("TABLE_NAME", getTableAlias());
		json.put("COLUMN_NAME", getColumnName());
		json.put("COLUMN_ALIAS", getColumnAlias());
		// Without a bundle, the display key itself is shown.
		json.put("COLUMN_DISPLAY_NAME", displayKey != null && rb != null ? rb.getString(displayKey) : displayKey);
		// JSON null when the data type is unknown; such a column is also never filterable.
		json.put("COLUMN_TYPE", columnDataType != null ? columnDataType.getColumnDataType() : JSONObject.NULL);
		json.put("COLUMN_INDEX", index);
		json.put("IS_SELECTED", selected);
		json.put("IS_HIDDEN", hidden);
		json.put("IS_MANDATORY", mandatory);
		json.put("SORTABLE", sortable);
		// isValidDBColumn is called only when a data type is set.
		json.put("FILTERABLE", columnDataType != null && DBUtil.isValidDBColumn(this));
		return json;
	}

	/** The time zone date buckets are made in: the JVM's when the column is offset to local time, else UTC. */
	public TimeZone getZoneForDateAggregation() {
		return timeZoneOffset ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC");
	}

	public ColumnDataType getColumnDataType() {
		return columnDataType;
	}

	public void setDataType(ColumnDataType columnDataType) {
		this.columnDataType = columnDataType;
	}

	public void setColumnId(long columnId) {
		this.columnId = columnId;
	}

	public String getDisplayKey() {
		return displayKey;
	}

	public void setDisplayKey(String displayKey) {
		this.displayKey = displayKey;
	}

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public void setSortBy(boolean sortBy) {
		this.sortBy = sortBy;
	}

	public boolean isSortAsc() {
		return sortAsc;
	}

	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
	}

	public void setTimeZoneOffset(boolean timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public Operator getAggFunction() {
		return aggFunction;
	}

	public void setAggFunction(Operator aggFunction) {
		this.aggFunction = aggFunction;
	}
}
