package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.util.CommonUtil;
import com.zoho.mickey.api.SQLStringAPI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class MsSQLQueryBuilder extends DBBaseQueryBuilder implements DBQueryBuilder {

	protected static final String FIELD_LIMITER = "|**|";
	protected static final String LINE_TERMINATOR = "|**|**|";
	protected static final String NULL_TOKEN = "";
	private static Logger logger = Logger.getLogger("O365Logger");

	public MsSQLQueryBuilder() {
		reservedKeyWords = new HashSet<>();
	}

	public static boolean executeCommand(String command) throws Exception {
		boolean val = false;
		command = command.replace(">", "\"^>\"");
		command = command.replace("<", "\"^<\"");
		Process p = Runtime.getRuntime().exec(command);
		if (dbUser != null && dbDomain == null) {
			String password = dbPassword;
			if (!StringUtils.isEmpty(password)) {
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
				bw.write(password);
				bw.flush();
				bw.close();
			}
		}
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		boolean b = true;
		StringBuilder sb = new StringBuilder();
		while ((line = bufReader.readLine()) != null) {
			if (line.trim().toUpperCase().equalsIgnoreCase(("0 rows copied").toUpperCase()) ) {
				val = false;
			}
			else if(line.toUpperCase().contains(("rows copied").toUpperCase())) {
				val = true;
			}
			sb.append(line);
		}
		if (!val) {
			CommonConstants.logger.info(sb.toString());
		} else {
			CommonConstants.logger.finest(sb.toString());
		}
		bufReader.close();
		p.waitFor();
		return val;
	}

	@Override
	public boolean copySelectToFile(String selectQuery, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
		boolean isSuccess = false;
		try {
			StringBuilder backupQuery = new StringBuilder();
			File file = new File(filePath);
			int firstIndex = selectQuery.indexOf(" FROM ");
			int lastIndex = selectQuery.lastIndexOf(" FROM ");
			if(firstIndex != lastIndex) {
				throw new Exception("Contains multiple from clause in query");
			}
			String firstPart = selectQuery.substring(0, selectQuery.indexOf("FROM ")+5);
			String secondPart = selectQuery.substring(selectQuery.indexOf("FROM ")+5);
			backupQuery.append('"').append(firstPart).append(dbName).append(".dbo.").append(secondPart).append('"').append(" queryout ").append('"')
					.append(filePath).append('"');		
			String bcpCommand = getBCPCommand(backupQuery.toString(), fieldTerminator, lineTerminator);
			isSuccess = executeCommand(bcpCommand);
		} catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
		return isSuccess;
	}

	@Override
	public boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
		boolean isSuccess = false;
		try {
			StringBuilder query = new StringBuilder();
			query.append(dbName).append(".dbo.").append(tableName).append(" out ").append(" ").append('"').append(filePath).append('"');
			String bcpCommand = getBCPCommand(query.toString(), fieldTerminator, lineTerminator);
			isSuccess = executeCommand(bcpCommand);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}

	@Override
	public boolean copyFileToTable(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString, List<String> excludeColumns, boolean isNeedPreProcess) {
		boolean isSuccess = false;
		try {
			StringBuilder query = new StringBuilder();
			query.append(dbName).append(".dbo.").append(tableName).append(" in ").append(" ").append('"').append(filePath).append('"');
			String bcpCommand = getBCPCommand(query.toString(), fieldTerminator, lineTerminator, excludeColumns == null);

			StringBuilder finalCmd = new StringBuilder();
			StringBuilder fmtRetryCmd = new StringBuilder();
			// terminatorDataColumns used for data having "|" from csv
			Set<String> termintorDataColumns = new HashSet<>();
			if (excludeColumns != null) {
				StringBuilder formatFileQuery = new StringBuilder();
				String formatFileName = tableName + ".fmt";
				File file = new File(filePath);
				formatFileQuery.append(dbName).append(".dbo.").append(tableName).append(" format nul -c -f \"").append(file.getParent()).append("\\").append(formatFileName).append('"');
				String formatFileCommand = getFormatFileCommand(formatFileQuery.toString(), fieldTerminator, lineTerminator, isNeedPreProcess);
				File formatFile = new File(file.getParent() + File.separator + formatFileName);
				createFormatFile(formatFileCommand.toString(), formatFile, filePath, fieldTerminator, lineTerminator, columns, excludeColumns, isNeedPreProcess);

				if (isNeedPreProcess) {
					termintorDataColumns = preProcessFile(file);
				}
				finalCmd.append(bcpCommand).append(" -F").append(isNeedPreProcess ? " 2 " : " 1 ").append(" -f ").append('"').append(formatFile.getAbsolutePath()).append('"');

				fmtRetryCmd.append(" WITH (FORMATFILE=").append('\'').append(formatFile.toString()).append('\'').append(",FIRSTROW=").append(isNeedPreProcess ? 2 : 1).append(");");
			} else {
				finalCmd.append(bcpCommand);
			}
			isSuccess = executeCommand(finalCmd.toString());
			
			if (!isSuccess) {
				logger.severe("Error while bulk copy, Going to retry with SQL Query instead of BCP ");
				StringBuilder retryCmd = new StringBuilder();
				retryCmd.append("BULK INSERT ").append(tableName).append(" FROM ").append('\'').append(filePath.toString()).append('\'');
				if (excludeColumns != null) {
					retryCmd.append(fmtRetryCmd);
					logger.fine("Retry cmd for bulk copy : " + retryCmd);
				}
				RelationalAPI.getInstance().execute(retryCmd.toString());
				isSuccess = DBUtil.getCount(tableName, null) > 0;
			}
			
			if (isSuccess && !termintorDataColumns.isEmpty()) {
				for (String column : termintorDataColumns) {
					StringBuilder replaceCmd = new StringBuilder();
					replaceCmd.append("UPDATE ").append(tableName).append(" set ").append(column).append("=Replace(").append(column).append(",").append('\'').append("%replacePipe%").append('\'').append(",").append('\'').append("|").append('\'').append(")");
					RelationalAPI.getInstance().execute(replaceCmd.toString());
				}
			}			
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSuccess;
	}

	public String getBCPCommand(String query, String fieldTerminator, String lineTerminator) {
		return getBCPCommand(query, fieldTerminator, lineTerminator, true);
	}

	public String getBCPCommand(String query, String fieldTerminator, String lineTerminator, boolean isNeedTerminators) {
		StringBuilder command = new StringBuilder();
		command.append("cmd /c bcp.exe ");
		command.append(query);
		command.append(" -S ");
		command.append(dbHost);
		if (dbPort != null && !dbPort.equals("")) {
			command.append(",").append(dbPort);
		} else if (dbInstance != null && !dbInstance.equals("")) {
			command.append("\\").append(dbInstance);
		}
		if (fieldTerminator == null) {
			fieldTerminator = FIELD_LIMITER;
		}
		if (lineTerminator == null) {
			lineTerminator = LINE_TERMINATOR + "\\n";
		}
		if (isNeedTerminators) {
			command.append(" -t ").append('"').append(fieldTerminator).append('"').append(" -r ").append('"').append(lineTerminator).append('"');
		}
		command.append(" -w -k -q -E ");
		if (dbUser != null && dbDomain == null) {
			CommonConstants.logger.log(Level.FINEST, "MSSQL BCP User/Pwd: {0}", command);
			command.append(" -U ").append(dbUser);
		} else {
			command.append(" -T ");
			CommonConstants.logger.log(Level.FINEST, "MSSQL BCP Trusted: {0}", command);
		}
		return command.toString();
	}

	public String getFormatFileCommand(String query, String fieldTerminator, String lineTerminator, boolean isNeedPreprocess) {
		StringBuilder command = new StringBuilder();
		command.append("cmd /c bcp.exe ");
		command.append(query);
		command.append(" -S ");
		command.append(dbHost);
		if (dbPort != null && !dbPort.equals("")) {
			command.append(",").append(dbPort);
		} else if (dbInstance != null && !dbInstance.equals("")) {
			command.append("\\").append(dbInstance);
		}
		if (dbUser != null && dbDomain == null) {
			CommonConstants.logger.log(Level.FINEST, "MSSQL BCP User/Pwd: {0}", command);
			command.append(" -U ").append(dbUser);
		} else {
			command.append(" -T ");
			CommonConstants.logger.log(Level.FINEST, "MSSQL BCP Trusted: {0}", command);
		}
		command.append(" -t \"").append(fieldTerminator).append("\"");
		command.append(" -r \"").append(lineTerminator).append("\"");
		if (!isNeedPreprocess) {
			command.append(" -w -k -q");
		}
		return command.toString();
	}

	@Override
	public boolean backupTable() {
		return false;
	}

	@Override
	public boolean renameForeignkey(String tableName, String oldName, String newName) {
		String query = "EXEC SP_RENAME '" + oldName + "' TO '" + newName + "';";
		return false;
	}

	@Override
	public boolean renameUniqueKey(String tableName, String oldName, String newName) {
		return false;
	}

	@Override
	public boolean renameIndexKey(String tableName, String oldName, String newName) {
		return false;
	}

	@Override
	public String getSelectSQL(String table, List<String> columns, String whereClause) {
		return null;
	}

	@Override
	public String getUnionQuery(String firstQuery, String secondQuery, boolean unionAll) {
		if(unionAll) { 
			return firstQuery + " UNION ALL " + secondQuery;
		}
		return firstQuery + " UNION  " + secondQuery;
	}

	@Override
	public String setUnionRange(String query, int startPage, int numOfRows) {
		try {
			return SQLStringAPI.getInstance().getSQLForSelectWithRange(query, new Range(startPage, numOfRows));
		} catch (QueryConstructionException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return query;
		}
	}

	@Override
	public String getSelectQuery(DBQuery dbQuery) {
		StringBuilder selectClause = new StringBuilder(400);
		StringBuilder columnClause = new StringBuilder();
		StringBuilder groupByClause = new StringBuilder();
		StringBuilder query = new StringBuilder(500);
		List<SortColumn> sortcolumns = dbQuery.getSortColumns();
		if (sortcolumns == null || sortcolumns.size() < 1) {
			sortcolumns = new ArrayList<>();
			sortcolumns.add(new SortColumn(dbQuery.getColumns().get(0), true));
		}
		if (dbQuery.columns.size() > 0) {
			for (int i = 0; i < dbQuery.columns.size(); i++) {
				Column column = dbQuery.columns.get(i);
				int function = column.getFunction();
				if (function > 0) {
					column = column.getColumn();
					// aggregate function codes of the column
					if (function == 1) {
						columnClause.append("DISTINCT(");
					} 
					else if(function == 2) {
						columnClause.append("COUNT(");
					}
					else if (function == 3) {
						columnClause.append("MIN(");
					} else if (function == 4) {
						columnClause.append("MAX(");
					} else if (function == 5) {
						columnClause.append("SUM(");
					} else if (function == 6) {
						columnClause.append("AVG(");
					}
					columnClause.append(column.getColumnName());
					columnClause.append(") as \"").append(column.getColumnAlias()).append("\"");
				} else {
					columnClause.append("\"");
					columnClause.append(column.getColumnAlias());
					columnClause.append("\"");
				}
				if (i + 1 != dbQuery.columns.size()) {
					columnClause.append(",");
				}
			}
		} else {
			columnClause.append("*");
		}

		StringBuilder orderByClause = new StringBuilder(100);
		orderByClause.append(" ORDER BY ");
		List<SortColumn> sortCols = sortcolumns;
		for (int i = 0; i < sortCols.size(); i++) {
			SortColumn sortColumn = sortCols.get(i);
			orderByClause.append("\"" + sortColumn.getColumnAlias() + "\"");
			if (sortColumn.isAscending()) {
				orderByClause.append(" ASC ");
			} else {
				orderByClause.append(" DESC  ");
			}
			if (i + 1 != sortCols.size()) {
				orderByClause.append(",");
			}
		}
		if (dbQuery.isGroupBy) {
			groupByClause.append(" GROUP BY ");
			for (int i = 0; i < dbQuery.groupByColumns.size(); i++) {
				Column column = dbQuery.groupByColumns.get(i);
				groupByClause.append("\"");
				groupByClause.append(column.getColumnAlias());
				groupByClause.append("\"");
				if (i + 1 != dbQuery.groupByColumns.size()) {
					groupByClause.append(",");
				}
			}
		}
		if (!dbQuery.isGroupBy && !dbQuery.isUnionQuery) {
			if (dbQuery.getRange() != null) {
				String queryTemp = dbQuery.getQuery();
				queryTemp = dbQuery.getQuery().substring(queryTemp.indexOf("SELECT") + 6);
				query.append("SELECT ");
				query.append(columnClause);
				query.append(" FROM (SELECT (ROW_NUMBER() OVER(");
				query.append(orderByClause);
				query.append(")) RN, ");
				query.append(columnClause);
				query.append(" FROM (SELECT ");
				query.append(queryTemp);
				query.append(") A ");
				query.append(") B ");
			} else {
				query.append(dbQuery.getQuery());
				query.append(orderByClause);
			}
		} else {
			selectClause.append("SELECT ");
			selectClause.append(" (ROW_NUMBER() OVER(");
			selectClause.append(orderByClause);
			selectClause.append(")) RN, ");
			if(dbQuery.isGroupBy) {
				selectClause.append("COUNT(*) as \"COUNT_COLUMN\",");
			}
			selectClause.append(columnClause);
			selectClause.append(" FROM (");
			selectClause.append(dbQuery.query);
			selectClause.append(") ");
			selectClause.append(dbQuery.baseTable);
			selectClause.append(" ");
			if (dbQuery.isGroupBy) {
				selectClause.append(groupByClause);
			}
			query.append(" SELECT * FROM (");
			query.append(selectClause.toString());
			query.append(" ) B ");
		}
		if (dbQuery.getRange() != null) {
			query.append(" WHERE RN BETWEEN ");
			int startIndex = dbQuery.getRange().getStartIndex();
			int numberOfRows = dbQuery.getRange().getNumberOfObjects();
			query.append(startIndex);
			query.append(" AND ");
			if (numberOfRows > 0) {
				query.append(startIndex < 1 ? numberOfRows : (startIndex - 1 + numberOfRows));
			} else {
				query.append(Long.MAX_VALUE);
			}
		}
		ArrayList<SortColumn> sortColumns = (ArrayList<SortColumn>) dbQuery.getSortColumns();
		if ((dbQuery.isUnionQuery || dbQuery.isGroupBy) && sortColumns != null && sortColumns.size() > 0) {
			query.append(" ORDER BY ");
			for (int i = 0; i < sortColumns.size(); i++) {
				SortColumn sort = sortColumns.get(i);
				query.append(" \"");
				query.append(sort.getColumn().getColumnAlias());
				query.append("\" ");
				if (sort.isAscending()) {
					query.append(" ASC ");
				} else {
					query.append(" DESC ");
				}
				if (i + 1 != sortColumns.size()) {
					query.append(",");
				}
			}
		}
		return query.toString();
	}

	@Override
	public String getSelectQueryWithoutRange(DBQuery dbQuery) {
		StringBuilder selectClause = new StringBuilder(400);
		StringBuilder columnClause = new StringBuilder();
		StringBuilder groupByClause = new StringBuilder(" GROUP BY ");
		StringBuilder query = new StringBuilder(500);
		List<SortColumn> sortcolumns = dbQuery.getSortColumns();
		if ((sortcolumns == null || sortcolumns.size() < 1) && dbQuery.getColumns().size() > 0) {
			sortcolumns = new ArrayList<>();
			sortcolumns.add(new SortColumn(dbQuery.getColumns().get(0), true));
		}
		for (int i = 0; i < dbQuery.columns.size(); i++) {
			Column column = dbQuery.columns.get(i);
			columnClause.append("\"");
			columnClause.append(column.getColumnAlias());
			columnClause.append("\"");
			if (i + 1 != dbQuery.columns.size()) {
				columnClause.append(",");
			}
		}
		if (!dbQuery.isGroupBy && !dbQuery.isUnionQuery) {
			query.append(dbQuery.getQuery());
		} else {
			selectClause.append("SELECT ");
			if(dbQuery.isGroupBy) {
				groupByClause.append(columnClause);
				columnClause.append(",");
				columnClause.append("COUNT(*) as \"COUNT_COLUMN\"" );
			}
			selectClause.append(columnClause);
			selectClause.append(" FROM (");
			selectClause.append(dbQuery.query);
			selectClause.append(") ");
			selectClause.append(dbQuery.baseTable);
			selectClause.append(" ");
			if (dbQuery.isGroupBy) {
				selectClause.append(groupByClause);
			}
			
			query.append(" SELECT * FROM (");
			query.append(selectClause.toString());
			query.append(" ) B ");
		}

		return query.toString();
	}

	@Override
	public String insertIntoTable(String destTable, List<String> destColumns, String sourceTable, List<String> sourceColumns, String destPK, String sourcePK) {
		StringBuilder query = new StringBuilder();
		query.append("INSERT INTO ");
		query.append(destTable);
		StringBuilder column = new StringBuilder();
		if (destColumns != null && destColumns.size() > 0) {
			query.append("(");
			query.append(toCommaSeparatedColums(destColumns, true, destPK, true));
			query.append(")");
		} else {
			column.append("*");
		}
		query.append("( select ");
		if (sourceColumns != null && sourceColumns.size() > 0) {
			query.append(" DISTINCT ");
			query.append(toCommaSeparatedColums(sourceColumns, true, sourcePK, true));

		} else {
			query.append("*");
		}
		query.append(" from ");
		query.append(sourceTable);
		query.append(" where ");
		query.append(" not exists (");
		query.append("select ");
		query.append(destPK);
		query.append(" from ");
		query.append(destTable);
		query.append(" where ");
		query.append(sourceTable);
		query.append(".");
		query.append(sourcePK);
		query.append("=");
		query.append(destTable);
		query.append(".");
		query.append(destPK);
		query.append("));");
		return query.toString();
	}

	@Override
	public String insertIntoTableGroupBy(String destTable, List<String> columns, String sourceTable, List<String> sourceColumns, String destPK, String sourcePK) {
		StringBuilder query = new StringBuilder();
		query.append("INSERT INTO ");
		query.append(destTable);
		if (columns != null && !columns.isEmpty()) {
			query.append(" (");
			query.append(toCommaSeparatedColums(columns, false, sourcePK, true));
			query.append(") ");
		}
		query.append("SELECT ");
		if (sourceColumns != null && !sourceColumns.isEmpty()) {
			query.append(toCommaSeparatedColumnsGroupBy(sourceColumns, false, sourcePK, true));
		} else {
			query.append("*");
		}
		query.append(" ");
		query.append("FROM ");
		query.append(sourceTable);
		query.append(" AS s ");
		query.append("WHERE NOT EXISTS (");
		query.append("SELECT 1 FROM ");
		query.append(destTable);
		query.append(" AS d ");
		query.append("WHERE d.");
		query.append(destPK);
		query.append(" = s.");
		query.append(sourcePK);
		query.append(") ");
		query.append("GROUP BY ");
		query.append(sourcePK);
		query.append(";");
		return query.toString();
	}

	@Override
	public String updateToTableFromTable(String destTable, List<DBTable.DBTableColumn> columns, String sourceTable, String pk) {
		List<String> mandateColumns = new ArrayList<>();
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("UPDATE ");
		stringBuilder.append(destTable);
		stringBuilder.append(" SET ");
		StringBuilder column = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			DBTable.DBTableColumn col = columns.get(i);
			if (DBTable.DBTableColumnProp.IS_MANDATE_FOR_UPDATE.isTrue(col.property)) {
				mandateColumns.add(col.name);
			}
			column.append('"');
			column.append(col.name);
			column.append('"');
			column.append("=");
			if(DBTable.DBTableColumnProp.IS_SKIP_OVERWRITE_ON_NULL.isTrue(col.property)) {
				column.append("COALESCE(").append(sourceTable).append(".").append('"').append(escapeColumnNames(col.name)).append('"').append(",").append(destTable).append(".").append('"').append(col.name).append('"').append(")");
			} else {
				column.append(sourceTable);
				column.append(".");
				column.append('"');
				column.append(col.name);
				column.append('"');
			}
			if (i + 1 < columns.size()) {
				column.append(",");
			}
		}
		stringBuilder.append(column);
		stringBuilder.append(" FROM  ");
		stringBuilder.append(sourceTable);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(destTable);
		stringBuilder.append(".");
		stringBuilder.append(pk);
		stringBuilder.append("=");
		stringBuilder.append(sourceTable);
		stringBuilder.append(".");
		stringBuilder.append(pk);
		if (!mandateColumns.isEmpty()) {
			stringBuilder.append(" AND (");
			for (int i = 0; i < mandateColumns.size(); i++) {
				String mandateCol = mandateColumns.get(i);
				stringBuilder.append(sourceTable).append(".").append('"').append(mandateCol).append('"').append(" IS NOT NULL");
				if (i + 1 < mandateColumns.size()) {
					stringBuilder.append(" OR ");
				}
			}
			stringBuilder.append(")");
		}
		return stringBuilder.toString();
	}

	@Override
	public String getLineTerminator() {
		return LINE_TERMINATOR;
	}

	@Override
	public String getFieldTerminator() {
		return FIELD_LIMITER;
	}

	@Override
	public String getNullToken() {
		return NULL_TOKEN;
	}

	@Override
	public String getFileEncoding() {
		return "UTF-16LE";
	}

	@Override
	public String valuesToString(Object[] values) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i != 0) {
				stringBuilder.append(getFieldTerminator());
			}
			Object value = values[i];
			if (value == DBTable.EMPTY || value == null) {
				stringBuilder.append(getNullToken());
			} else if (value instanceof Date) {
				if (value instanceof Timestamp) {
					String format = getFormattedTime(((Timestamp) value).getTime());
					stringBuilder.append(format);
				} else {
					stringBuilder.append(getFormattedTime(((Date) value).getTime()));
				}
			} else if (value instanceof Boolean) {
				Boolean b = (Boolean) value;
				if (b != null) {
					if (b) {
						stringBuilder.append(1);
					} else {
						stringBuilder.append(0);
					}
				}
			} else if (value instanceof String) {
				String stringVal = (String) value;
				stringVal = stringVal.replaceAll("\"", "\\\"");
				stringVal = stringVal.replaceAll("\u0000", "");
				stringBuilder.append(stringVal);
			} else {
				stringBuilder.append(value);
			}
		}
		return stringBuilder.toString();
	}

	@Override
	public DateTimeFormatter getDBDateFormat() {
		if (dbDateFormat == null) {
			dbDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS");
		}
		return dbDateFormat;
	}

	private void createFormatFile(String query, File formatFile, String dataFilePath, String fieldTerminator, String lineTerminator, List<String> columns, List<String> excludeColumns, boolean isNeedPreProcess) throws Exception {
		ArrayList<String> tempFormatFile = new ArrayList<>();
		if (isNeedPreProcess) {
			executeCommand(query + " -n");
			BufferedReader input = new BufferedReader(new FileReader(formatFile.getAbsolutePath()));
			String line;
			while ((line = input.readLine()) != null) {
				tempFormatFile.add(line);
			}
			input.close();
		}
		executeCommand(query);
		int headersSize = 0;
		if (isNeedPreProcess) {
			headersSize = CommonUtil.getCSVHeaders(dataFilePath, '|').size();
		} else {
			headersSize = getMsDataFileHeadersSize(dataFilePath);
		}

		int excludeColumnsCount = columns.size() - headersSize;
		List<String> excludedColumns = excludeColumns.subList(0, excludeColumnsCount);
		BufferedReader input = new BufferedReader(new FileReader(formatFile.getAbsolutePath()));
		String line;
		int lineNum = 0;
		String lastLineWithOutChange = null;
		ArrayList<String> contents = new ArrayList<>();
		while ((line = input.readLine()) != null) {
			lastLineWithOutChange = line;
			if (++lineNum == 2) {
				contents.add(String.valueOf(columns.size() - excludeColumnsCount));
			} else if(lineNum > 2) {
				boolean hasColumn = false;
				for (String column : excludedColumns) {
					if (line.toLowerCase().contains(column.toLowerCase())) {
						hasColumn = true;
						break;
					}
				}
				if (!hasColumn) {
					if (isNeedPreProcess && tempFormatFile.get(lineNum - 1).contains("SQLBIT")) {
						line = line.replace("SQLCHAR", "SQLBIT");
					}

					contents.add(line);
				}
			} else {
				contents.add(line);
			}

		}

		String lastLine = contents.get(contents.size() - 1);

		if (fieldTerminator == null) {
			fieldTerminator = MsSQLQueryBuilder.FIELD_LIMITER;
		}

		if (lineTerminator == null) {
			lineTerminator = MsSQLQueryBuilder.LINE_TERMINATOR;
		}

		lastLine = lastLine.replace(lastLine.split("\"")[1], lastLineWithOutChange.split("\"")[1]);
		contents.remove(contents.size() - 1);
		contents.add(lastLine);

		String formatFileContent = StringUtils.join(contents.toArray(), System.getProperty("line.separator")) + System.getProperty("line.separator");
		File file = new File(formatFile.getAbsolutePath());
		FileWriter writers = new FileWriter(file, false);
		writers.write(formatFileContent);
		writers.flush();
		writers.close();
		input.close();
	}

	@SuppressWarnings("deprecation")
	private Set<String> preProcessFile(File file) throws Exception {
		InputStream inputStream = new FileInputStream(new File(file.getAbsolutePath()));
		InputStreamReader reader = PersonalizeHandler.getInputStreamReader(inputStream);
		CSVFormat format = CSVFormat.EXCEL.withRecordSeparator(System.getProperty("line.separator")).withQuote(null).withDelimiter('|').withHeader();
		CSVParser csvParser = new CSVParser(reader, format);

		Map<String, Integer> headersMap = csvParser.getHeaderMap();
		Map<Integer, String> reverseHeaderMap = new HashMap<>();
		for (Map.Entry<String, Integer> entry : headersMap.entrySet()) {
			reverseHeaderMap.put(entry.getValue(), entry.getKey());
		}

		Iterator<CSVRecord> it = csvParser.iterator();
		File tempFile = new File(file.getParent() + File.separator + "tempDataFile.csv");
		tempFile.createNewFile(); // to create the actual csv file
		FileWriter fileWriter = new FileWriter(tempFile, false);
		CSVPrinter printFormat = new CSVPrinter(fileWriter, format);
		CSVPrinter csvPrinter = printFormat;
		Set<String> terminatorDataColumns = new HashSet<>();
		while (it.hasNext()) {
			CSVRecord record = it.next();
			Iterator<String> recordData = record.iterator();
			ArrayList<Object> finalData = new ArrayList<>();
			int columnIndex = 0;
			while (recordData.hasNext()) {
				Object data = recordData.next();
				String cellData = data.toString();
				if (cellData.contains("|")) {
					terminatorDataColumns.add(reverseHeaderMap.get(columnIndex));
					data = cellData.replace("|", "%replacePipe%");
				}
				finalData.add(cellData.contains("\\N") ? null : data);
				columnIndex++;
			}
			csvPrinter.printRecord(finalData);
		}

		try {
			fileWriter.flush();
			csvPrinter.flush();
		} catch (Exception e) {
		}

		try {
			fileWriter.close();
			csvPrinter.close();
			csvParser.close();
		} catch (Exception e) {
		}

		FileUtils.deleteQuietly(file);
		tempFile.renameTo(file);

		return terminatorDataColumns;
	}

	private int getMsDataFileHeadersSize(String dataFilePath) throws Exception {
		int size = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dataFilePath)), StandardCharsets.UTF_16));
			String line = reader.readLine();
			while (line != null) {
				size += line.contains(FIELD_LIMITER) ? line.split(Pattern.quote(FIELD_LIMITER)).length - 1 : 0;
				if (line.contains(LINE_TERMINATOR)) {
					break;
				}
				line = reader.readLine();
			}
			reader.close();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getMsDataFileHeadersSize : ", e);
			throw e;
		} finally {
			if (reader!=null) {
				reader.close();
			}
		}
		return size;
	}
}
