package com.calvodex.o365.server.db;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;

/**
 * What the query builders share: the database connection properties, read from the
 * o365.db.url setting, and the column-list helpers.
 */
public abstract class DBBaseQueryBuilder {

	/**
	 * These are static, so one database setting is shared by all builders; setDBProps fills them.
	 */
	public static String db;
	public static String dbName;
	protected static String dbHost;
	protected static String dbPort;
	protected static String dbInstance;
	protected static String dbUser;
	protected static String dbDomain;
	protected static String dbPassword;

	/**
	 * Holds upper-case names. columnName needs the subclass to set this before any column list is
	 * built.
	 */
	protected Set<String> reservedKeyWords;
	protected DateTimeFormatter dbDateFormat;

	/**
	 * Reads the database type, name, host, port and credentials from the JDBC URL. A SQL Server URL
	 * gives "mssql"; anything else (PostgreSQL, or H2 in PostgreSQL mode) gives "postgres".
	 */
	public static void setDBProps() {
		// Without o365.db.url, an H2 file database named o365 in the data directory is used.
		String url = System.getProperty("o365.db.url", "jdbc:h2:file:" + System.getProperty("o365.data.dir", "." + File.separator + "data") + "/o365");
		db = url.startsWith("jdbc:sqlserver:") ? "mssql" : "postgres";
		// The parts after the first ';' are read as properties by the loop at the end.
		String[] parts = url.split(";");
		String location = parts[0];
		if (db.equals("mssql")) {
			String hostPart = location.substring("jdbc:sqlserver://".length());
			int colon = hostPart.indexOf(':');
			int slash = hostPart.indexOf('\\');
			dbHost = slash > 0 ? hostPart.substring(0, slash) : colon > 0 ? hostPart.substring(0, colon) : hostPart;
			dbPort = colon > 0 ? hostPart.substring(colon + 1) : null;
			dbInstance = slash > 0 ? hostPart.substring(slash + 1, colon > slash ? colon : hostPart.length()) : null;
		} else {
			int q = location.indexOf('?');
			if (q > 0) {
				parts = (location.substring(0, q) + ";" + location.substring(q + 1).replace('&', ';')).split(";");
				location = parts[0];
			}
			if (location.startsWith("jdbc:postgresql://")) {
				String hostPart = location.substring("jdbc:postgresql://".length(), location.lastIndexOf('/'));
				int colon = hostPart.indexOf(':');
				dbHost = colon > 0 ? hostPart.substring(0, colon) : hostPart;
				dbPort = colon > 0 ? hostPart.substring(colon + 1) : null;
			}
			// Takes the text after the last '/' or ':', so "jdbc:h2:file:./data/o365" gives o365.
			// A databaseName property read later overrides it.
			dbName = location.substring(Math.max(location.lastIndexOf('/'), location.lastIndexOf(':')) + 1);
		}
		for (int i = 1; i < parts.length; i++) {
			String[] kv = parts[i].split("=", 2);
			if (kv.length == 2) {
				// Keys match in any case; unknown keys and parts without '=' are ignored.
				switch (kv[0].toLowerCase()) {
				case "databasename": dbName = kv[1]; break;
				case "user": dbUser = kv[1]; break;
				case "password": dbPassword = kv[1]; break;
				case "domain": dbDomain = kv[1]; break;
				default: break;
				}
			}
		}
	}

	public static String getDBName() {
		return dbName;
	}

	public abstract DateTimeFormatter getDBDateFormat();

	protected String getFormattedTime(long millis) {
		// Formats in the JVM's default time zone.
		return getDBDateFormat().format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	protected String escapeColumnNames(String column) {
		// Doubling the quotes lets a quoted identifier hold a quote: a"b becomes "a""b" once
		// quoted.
		return column.replace("\"", "\"\"");
	}

	private String columnName(String column, boolean quote) {
		return quote || reservedKeyWords.contains(column.toUpperCase()) ? '"' + escapeColumnNames(column) + '"' : column;
	}

	/** The columns joined by commas, quoted when asked (reserved words always); the pk is left out unless includePK. */
	protected String toCommaSeparatedColums(List<String> columns, boolean quote, String pk, boolean includePK) {
		StringBuilder sb = new StringBuilder();
		for (String column : columns) {
			if (!includePK && column.equalsIgnoreCase(pk)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(columnName(column, quote));
		}
		return sb.toString();
	}

	/** As {@link #toCommaSeparatedColums}, with every column but the grouping pk taken as MAX(column). */
	protected String toCommaSeparatedColumnsGroupBy(List<String> columns, boolean quote, String pk, boolean includePK) {
		StringBuilder sb = new StringBuilder();
		for (String column : columns) {
			boolean isPK = column.equalsIgnoreCase(pk);
			if (!includePK && isPK) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			String name = columnName(column, quote);
			// For example, [ID, USER] with pk ID, includePK set and USER reserved gives
			// ID,MAX("USER") AS "USER".
			sb.append(isPK ? name : "MAX(" + name + ") AS " + name);
		}
		return sb.toString();
	}
}
