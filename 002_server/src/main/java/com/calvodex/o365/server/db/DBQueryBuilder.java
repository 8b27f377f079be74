/*
 * Implementations come from DBUtil.getQueryBuilder, and FileToDBUpdater and DBQuery are the
 * callers shown. A data file is written one record at a time with valuesToString,
 * getLineTerminator and getFileEncoding, and copyFileToTable reads it back. For one database these
 * methods must therefore agree on a single file format.
 */
package com.calvodex.o365.server.db;

import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * SQL that differs between the supported databases: bulk copies between tables and files, paged
 * selects, and the set-based insert and update of a result table from a staging table.
 */
public interface DBQueryBuilder {

	boolean copySelectToFile(String selectQuery, String filePath, String fieldTerminator, String lineTerminator, String encloseString);
	boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString);
	/**
	 * In the PostgreSQL builder, columns gives the file's fields in order, excludeColumns drops
	 * the table columns the file lacks, and isNeedPreProcess skips a header record. That builder
	 * throws when a load fails instead of returning false.
	 */
	boolean copyFileToTable(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString, List<String> excludeColumns, boolean isNeedPreProcess);
	boolean backupTable();
	boolean renameForeignkey(String tableName, String oldName, String newName);
	boolean renameUniqueKey(String tableName, String oldName, String newName);
	boolean renameIndexKey(String tableName, String oldName, String newName);
	String getSelectSQL(String table, List<String> columns, String whereClause);
	String getUnionQuery(String firstQuery, String secondQuery, boolean unionAll);
	String setUnionRange(String query, int startPage, int numOfRows);
	String getSelectQuery(DBQuery dbQuery);
	/**
	 * Returns the inner SQL, wrapped when the query is grouped or a union, with no ORDER BY or
	 * paging. DBQuery.getCount counts over it, and getSelectQuery appends order and range to it.
	 */
	String getSelectQueryWithoutRange(DBQuery dbQuery);
	String insertIntoTable(String destTable, List<String> destColumns, String sourceTable, List<String> sourceColumns, String destPK, String sourcePK);
	String insertIntoTableGroupBy(String destTable, List<String> columns, String sourceTable, List<String> sourceColumns, String destPK, String sourcePK);
	String updateToTableFromTable(String destTable, List<DBTable.DBTableColumn> columns, String sourceTable, String pk);
	String getLineTerminator();
	String getFieldTerminator();
	String getNullToken();
	String getFileEncoding();
	String valuesToString(Object[] values);
	DateTimeFormatter getDBDateFormat();
}
