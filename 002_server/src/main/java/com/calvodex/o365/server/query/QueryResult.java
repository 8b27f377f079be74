package com.calvodex.o365.server.query;

import com.calvodex.o365.server.db.DBTable;

import java.util.Map;

/**
 * Cursor-style access to a report query's rows: run a query, step with next(), then read columns
 * of the current row by name.
 */
public interface QueryResult {

    QueryResult executeQuery(ReportQuery query);

    DBTable.DBTableRow executeAndFetchRow(ReportQuery query);

    DBTable.DBTableRow executeAndFetchAggregationRow(ReportQuery query);

    void deleteData(ReportQuery reportQuery, String... table);

    /**
     * Advances to the next row and returns false once rows run out; column getters read the row
     * this call last moved to.
     */
    boolean next();

    /**
     * @param columnName of the database
     * @return value
     */
    Object getValue(String columnName);

    /**
     * @param columnName for the database
     * @return value as boolean
     */
    Boolean getAsBoolean(String columnName);

    /**
     * @param columnName for the database
     * @return value as String
     */
    String getAsString(String columnName);

    /**
     * @param columnName for the database
     * @return value as date
     */
    Object getAsDate(String columnName);

    /**
     * @param columnName for the database
     * @return value as Long
     */
    Long getAsLong(String columnName);

    /**
     * @param columnName for the database
     * @return value as Double
     */
    Double getAsDouble(String columnName);

    /**
     * Counts matching rows, or matching groups for a grouped query, without stepping through them.
     */
    long getResultSize(ReportQuery reportQuery) throws Exception;

    Long updateData(ReportQuery reportQuery, String column);

    Map<String, Object> getAsMap();

    Map<String, Object> getAggrResultAsMap();

    @Deprecated
    Long getDoubleAsLong(String columnName);

    void closeConnection();
}
