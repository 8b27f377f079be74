// Stand-in for the maker's persistence framework: rows of one or more tables, read from or to be written to the database.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** Rows of a table in order; a null table gives the rows of every table. */
    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** The first row of a table whose values equal the non-null values of the given row. */
    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    /** The value of a column in the first row of a table that matches the criteria, or null. */
    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** Adds the rows (and pending changes) of another data object to this one. */
    void merge(DataObject dataObject) throws DataAccessException;

    void append(DataObject dataObject) throws DataAccessException;

    boolean containsTable(String tableName);

    boolean isEmpty();

    /** Rows of a table, or -1 when the data object holds no such table. */
    int size(String tableName);

    void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException;

    /** The given row with the rows of the listed tables that refer to it (directly or through each other). */
    DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException;

    /** The changes that turn this data object into the given one, as inserts, updates and deletes. */
    DataObject diff(DataObject newDataObject) throws DataAccessException;
}
