package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.es.ESQueryBuilder;
import com.calvodex.o365.server.query.es.ESQueryResult;
import com.calvodex.o365.server.rules.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A report's query, built the same way whether the data is in the database or in the search
 * index: base table (and its key column), joins, criteria, select, sort and group-by columns,
 * range and, for the index, the paging keys and time bounds. {@link #execute()} runs it through
 * the {@link QueryResult} of its store. A grouped query also selects COUNT(*) as COUNT_COLUMN.
 */
public class ReportQuery implements Cloneable {

	private static Logger logger = Logger.getLogger("O365Logger");
	public static final String COUNT_COLUMN = "COUNT_COLUMN";

	private final boolean isES;
	private String baseTable;
	private String keyColumn;
	private List<Join> joins = new ArrayList<>();
	private Criteria criteria;
	private List<DBColumn> selectColumns = new ArrayList<>();
	private List<DBColumn> sortColumns = new ArrayList<>();
	private List<DBColumn> groupByColumns = new ArrayList<>();
	/**
	 * Cleared by disableDefaultSort; it only matters when no sort column is given.
	 */
	private boolean defaultSort = true;
	private boolean distinct;
	private int startIndex;
	/**
	 * Read directly when the index search is built; 0 or less means no range.
	 */
	public int recordsPerPage;
	/**
	 * Kept in step with groupByColumns by setGroupByColumn(s).
	 */
	public boolean isGroupBy;
	private Object currentPageKey;
	private Object nextPageKey;
	private Operator pageOperation;
	private Long minTime;
	private Long maxTime;

	public ReportQuery(boolean isES) {
		this.isES = isES;
	}

	/** A copy whose column, join and sort lists can be changed without changing this query. */
	@Override
	public Object clone() {
		try {
			// A shallow copy: the criteria, joins and columns are shared, and only the lists are
			// new.
			ReportQuery copy = (ReportQuery) super.clone();
			copy.joins = new ArrayList<>(joins);
			copy.selectColumns = new ArrayList<>(selectColumns);
			copy.sortColumns = new ArrayList<>(sortColumns);
			copy.groupByColumns = new ArrayList<>(groupByColumns);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setBaseTable(String baseTable) {
		this.baseTable = baseTable;
	}

	/** The base table and its key column, which orders the rows when no sort is given. */
	public void setBaseTable(String baseTable, String keyColumn) {
		this.baseTable = baseTable;
		this.keyColumn = keyColumn;
	}

	public String getBaseTable() {
		return baseTable;
	}

	public List<Table> getTableList() {
		// Built without sort or range, since only the tables are wanted.
		return toSelectQuery(false).getTableList();
	}

	public <T extends Join> void addJoin(T join) {
		joins.add(join);
	}

	public List<Join> getJoins() {
		return joins;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	/** A column already selected under the same table, name and alias is not selected twice. */
	public void addSelectColumn(DBColumn column) {
		for (DBColumn selected : selectColumns) {
			// The aggregate function is part of the match, so one column taken as both COUNT and
			// SUM is selected twice.
			if (Objects.equals(selected.getTableAlias(), column.getTableAlias()) && Objects.equals(selected.getColumnName(), column.getColumnName())
					&& Objects.equals(selected.getColumnAlias(), column.getColumnAlias()) && selected.getAggFunction() == column.getAggFunction()) {
				return;
			}
		}
		selectColumns.add(column);
	}

	/** Plain query columns (as the report's column details hold them) are taken as report columns. */
	public void addSelectColumns(List columns) {
		for (Object column : columns) {
			// Any element that is neither a DBColumn nor a Column fails the cast.
			addSelectColumn(column instanceof DBColumn ? (DBColumn) column : new DBColumn((Column) column));
		}
	}

	public List<DBColumn> getSelectColumns() {
		return selectColumns;
	}

	public void addSortColumn(DBColumn column) {
		sortColumns.add(column);
	}

	public void addSortColumns(List<DBColumn> columns) {
		sortColumns.addAll(columns);
	}

	public List<DBColumn> getSortColumns() {
		return sortColumns;
	}

	/** Without a sort column the rows come in the store's order instead of by the key column. */
	public void disableDefaultSort() {
		defaultSort = false;
	}

	public void setGroupByColumn(DBColumn column) {
		// Appends to the group-by columns; setGroupByColumns replaces them.
		groupByColumns.add(column);
		isGroupBy = true;
	}

	public void setGroupByColumns(List<DBColumn> columns) {
		groupByColumns.clear();
		groupByColumns.addAll(columns);
		// An empty list turns grouping off.
		isGroupBy = !columns.isEmpty();
	}

	public List<DBColumn> getGroupByColumns() {
		return groupByColumns;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/** Rows from the 1-based start index; a count of 0 means all rows. */
	public void setRange(int startIndex, int count) {
		// A start index below 1 is taken as 1 when the select is built.
		this.startIndex = startIndex;
		this.recordsPerPage = count;
	}

	public void setCurrentPageKey(Object currentPageKey) {
		this.currentPageKey = currentPageKey;
	}

	public Object getCurrentPageKey() {
		return currentPageKey;
	}

	public void setNextPageKey(Object nextPageKey) {
		this.nextPageKey = nextPageKey;
	}

	public Object getNextPageKey() {
		return nextPageKey;
	}

	/** The direction of keyset paging in the index (NEXT, PREV or NEXT_ALL). */
	public void setPageOperation(Operator pageOperation) {
		this.pageOperation = pageOperation;
	}

	public Operator getPageOperation() {
		return pageOperation;
	}

	/** The time bounds of the data, which pick the time-split indices to search. */
	public void setMinMaxTime(long minTime, long maxTime) {
		this.minTime = minTime;
		this.maxTime = maxTime;
	}

	public Long getMinTime() {
		return minTime;
	}

	public Long getMaxTime() {
		return maxTime;
	}

	public QueryResult getQueryResult() {
		return isES ? new ESQueryResult() : new DBQueryResult();
	}

	public QueryResult execute() {
		return getQueryResult().executeQuery(this);
	}

	public int getResultSize() throws Exception {
		// The size is narrowed to int.
		return (int) getQueryResult().getResultSize(this);
	}

	/** The search of the index, or the select of the database. */
	public Object getQuery() {
		return isES ? new ESQueryBuilder().getQuery(this) : toSelectQuery(true);
	}

	public String getQueryAsString() {
		try {
			// For the index, only the criteria is printed. A failure returns its message instead
			// of throwing.
			return isES ? String.valueOf(ESQueryBuilder.toESCriteria(criteria)) : RelationalAPI.getInstance().getSelectSQL(toSelectQuery(true));
		} catch (Exception e) {
			logger.log(Level.FINE, "Query not printable", e);
			return e.getMessage();
		}
	}

	/** The query column a report column selects: its aggregate (COUNT, SUM, AVG) or the column itself. */
	private static Column toColumn(DBColumn column) {
		Column source = column.getSourceColumn();
		Operator function = column.getAggFunction();
		// DATE_INTERVAL_DAY_UTC selects the source column itself, unaggregated.
		if (function == null || function == Operator.DATE_INTERVAL_DAY_UTC) {
			return source;
		}
		// Aggregates are built on the table alias and column name, not on the source column.
		Column plain = Column.getColumn(column.getTableAlias(), column.getColumnName());
		// Any other function gives the plain column, still under the column's alias.
		Column aggregate = function == Operator.COUNT ? ("*".equals(column.getColumnName()) ? countAll() : plain.count()) : function == Operator.SUM ? plain.summation() : function == Operator.AVG ? plain.average() : plain;
		aggregate.setColumnAlias(column.getColumnAlias());
		return aggregate;
	}

	/** COUNT(*), as a function so that its alias is kept. */
	private static Column countAll() {
		return Column.createFunction("COUNT", new Object[]{new Function.ReservedParameter("*")});
	}

	/** The database select; withOrder adds the sort and the range. */
	SelectQuery toSelectQuery(boolean withOrder) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
		for (Join join : joins) {
			query.addJoin(join);
		}
		query.setCriteria(criteria);
		query.setDistinct(distinct);
		boolean hasCount = false;
		// A grouped query selects its group-by columns and then only the aggregate select columns;
		// plain select columns are left out.
		for (DBColumn column : isGroupBy ? groupByColumns : selectColumns) {
			query.addSelectColumn(toColumn(column));
		}
		if (isGroupBy) {
			for (DBColumn column : selectColumns) {
				if (column.getAggFunction() != null && column.getAggFunction() != Operator.DATE_INTERVAL_DAY_UTC) {
					query.addSelectColumn(toColumn(column));
					// A select column aliased COUNT_COLUMN stands for the count. Otherwise
					// COUNT(*) is added, so every grouped select has a COUNT_COLUMN.
					hasCount |= COUNT_COLUMN.equals(column.getColumnAlias());
				}
			}
			if (!hasCount) {
				Column count = countAll();
				count.setColumnAlias(COUNT_COLUMN);
				query.addSelectColumn(count);
			}
			List<Column> groupBy = new ArrayList<>();
			for (DBColumn column : groupByColumns) {
				groupBy.add(toColumn(column));
			}
			query.setGroupByClause(new GroupByClause(groupBy));
		}
		if (withOrder) {
			for (DBColumn column : sortColumns) {
				// In a grouped query, sorting on COUNT_COLUMN uses the COUNT(*) expression rather
				// than the alias.
				query.addSortColumn(new SortColumn(COUNT_COLUMN.equals(column.getColumnAlias()) && isGroupBy ? countAll() : toColumn(column), column.isSortAsc()));
			}
			// The key-column order is added only with no sort columns, default sort on, a known
			// key column and no grouping.
			if (sortColumns.isEmpty() && defaultSort && keyColumn != null && !isGroupBy) {
				query.addSortColumn(new SortColumn(Column.getColumn(baseTable, keyColumn), true));
			}
			if (recordsPerPage > 0) {
				// For example, setRange(0, 25) gives Range(1, 25).
				query.setRange(new Range(Math.max(startIndex, 1), recordsPerPage));
			}
		}
		return query;
	}
}
