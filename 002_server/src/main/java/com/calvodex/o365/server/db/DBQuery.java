package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A select broken into the parts the query builders page, sort and group themselves: the inner
 * SQL without range and order, its columns, sort columns, range and group-by columns.
 */
public class DBQuery {

	String baseTable;
	String query;
	ArrayList<Column> columns = new ArrayList<>();
	ArrayList<Column> groupByColumns = new ArrayList<>();
	boolean isGroupBy;
	boolean isUnionQuery;
	private ArrayList<SortColumn> sortColumns = new ArrayList<>();
	private List<Join> joins = new ArrayList<>();
	private Range range;
	private Criteria criteria;
	private final List<Object> params = new ArrayList<>();

	public DBQuery() {
	}

	/** Takes the select's table, columns, sort, range and criteria; the inner SQL is the select without range and order,
	 * with its values as parameters. */
	public DBQuery(SelectQuery selectQuery) throws Exception {
		SelectQuery inner = (SelectQuery) selectQuery.clone();
		baseTable = inner.getTableList().get(0).getTableName();
		columns.addAll(inner.getSelectColumns());
		sortColumns.addAll(inner.getSortColumns());
		joins.addAll(inner.getJoins());
		range = inner.getRange();
		criteria = inner.getCriteria();
		inner.setRange((Range) null);
		for (SortColumn sortColumn : new ArrayList<SortColumn>(inner.getSortColumns())) {
			inner.removeSortColumn(sortColumn);
		}
		query = RelationalAPI.getInstance().getSelectSQL(inner, params);
	}

	/** The number of rows of the query, ignoring its range. */
	public int getCount() throws SQLException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement count = RelationalAPI.prepare(connection, "SELECT COUNT(*) FROM (" + getSelectQueryWithoutRange() + ") C", params);
				ResultSet rs = count.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	private String getSelectQueryWithoutRange() {
		return DBUtil.getQueryBuilder().getSelectQueryWithoutRange(this);
	}

	/** The full SQL for the database in use, with order and range applied; RelationalAPI.executeQuery sends its values. */
	public String getSelectSQL() {
		return RelationalAPI.getInstance().bind(DBUtil.getQueryBuilder().getSelectQuery(this), params);
	}

	public String getPKColumn() {
		return DBUtil.getPrimaryKeyColumnName(baseTable);
	}

	public boolean isPkpresent() {
		String pk = getPKColumn();
		for (Column column : columns) {
			if (column.getColumnName() != null && column.getColumnName().equalsIgnoreCase(pk)) {
				return true;
			}
		}
		return false;
	}

	public void addSortColumns(List<SortColumn> sortColumns) {
		this.sortColumns.addAll(sortColumns);
	}

	public List<SortColumn> getSortColumns() {
		return sortColumns;
	}

	public String getBaseTable() {
		return baseTable;
	}

	public void setBaseTable(String baseTable) {
		this.baseTable = baseTable;
	}

	public String getQuery() {
		return query;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<Column> columns) {
		this.columns = columns;
	}

	public ArrayList<Column> getGroupByColumns() {
		return groupByColumns;
	}

	public void setGroupByColumns(ArrayList<Column> groupByColumns) {
		this.groupByColumns = groupByColumns;
	}

	public void setGroupBy(boolean isGroupBy) {
		this.isGroupBy = isGroupBy;
	}

	public void setUnionQuery(boolean isUnionQuery) {
		this.isUnionQuery = isUnionQuery;
	}

	public List<Join> getJoins() {
		return joins;
	}

	public void setJoins(List<Join> joins) {
		this.joins = joins;
	}

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
}
