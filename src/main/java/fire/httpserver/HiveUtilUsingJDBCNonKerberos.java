/*
 * Lists Hive databases and tables, describes table columns, samples rows and runs arbitrary
 * statements over a non-Kerberos JDBC connection that HIVEConnectionUtil opens with an empty
 * password. Each public method opens its own connection, runs one query, turns the result into
 * lists or string grids, and closes the connection in a finally block that logs close failures
 * instead of throwing them. Most methods first replace a null or empty database with "default" and
 * rewrite the URL through addDBtoJDBCURL, so unqualified names resolve in that database. Only the
 * static logger is shared between calls.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveUtilUsingJDBCNonKerberos {
	private final static Logger logger = LoggerFactory.getLogger(HiveUtilUsingJDBCNonKerberos.class);

	/**
	 * Returns one HiveTable per table name reported by SHOW TABLES, each tagged with the database
	 * the URL was pointed at.
	 */
	public static ArrayList<HiveTable> listAllTables(String JDBC_DRIVER, String JDBC_DB_URL, String user, String db) throws Exception {
		logger.info("In listAllTables");
		logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
		logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
		// The default is applied here as well as inside addDBtoJDBCURL because db is also stored
		// in every HiveTable.
		if (db == null || db.length() == 0)
			db = "default";
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);

		ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();
		Connection conn = null;

		try {
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER, JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");

			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SHOW TABLES");
			ResultSetMetaData metaData = rs.getMetaData();

			while (rs.next()) {
				// The column-name match ignores case, so "TABLENAME" also counts; a multi-column
				// result with no such column adds nothing for that row.
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					// Hive answers one column (tab_name); Spark's HiveServer2 answers namespace, tableName, isTemporary
					if (metaData.getColumnCount() == 1 || metaData.getColumnName(i).equalsIgnoreCase("tableName"))
						arrayList.add(new HiveTable(db, rs.getString(i)));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Callers receive only the message text; the stack trace is kept just in the log line
			// above.
			throw new Exception(e.getMessage());
		} finally {
			// A close failure is logged and swallowed, so the list already built is still
			// returned.
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		logger.info("Returning from listAllTables");
		return arrayList;
	}

	/**
	 * The URL is used as given, with no database appended.
	 */
	public static ArrayList<HiveDatabase> listAllDatabases(String JDBC_DRIVER, String JDBC_DB_URL, String user) throws Exception {
		logger.info("In listAllDatabases");
		logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
		logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
		ArrayList<HiveDatabase> arrayList = new ArrayList<HiveDatabase>();
		Connection conn = null;

		try {
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER, JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SHOW DATABASES");
			ResultSetMetaData metaData = rs.getMetaData();

			while (rs.next()) {
				// Every column of every row becomes a HiveDatabase, so a two-column result yields
				// two entries per row.
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					arrayList.add(new HiveDatabase(rs.getString(i)));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception(e.getMessage());
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		logger.info("Returning from listAllDatabases");
		return arrayList;
	}

	public static String addDBtoJDBCURL(String jdbcURL, String db) {
		logger.info("Adding DB to JDBC URL : " + jdbcURL + " : " + db);
		if (db == null || db.length() == 0) {
			db = "default";
		}

		if (!jdbcURL.contains(";")) {
			String result = jdbcURL + "/" + db;
			logger.info("Result : " + result);
			return result;
		}
		// Only the first ';' splits the URL, so every later parameter stays together in part2.
		int idx = jdbcURL.indexOf(";");
		// A URL that begins with ';' has no base to insert into and is returned unchanged.
		if (idx == 0) {
			logger.info("Result : " + jdbcURL);
			return jdbcURL;
		}

		String part1 = jdbcURL.substring(0, idx);
		String part2 = jdbcURL.substring(idx);
		if (part1.endsWith("/")) {
			String result = part1 + db + part2;
			logger.info("Result : " + result);
			return result;
		} else {
			String result = part1 + "/" + db + part2;
			logger.info("Result : " + result);
			return result;
		}

	}

	/**
	 * Wraps the name in backticks and doubles any backtick inside it, e.g. a`b becomes `a``b`; a
	 * null name throws NullPointerException.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * Uses the caller's statement and leaves it open; DESCRIBE names the bare table, so it
	 * resolves in the connection's current database. Column 1 is read as the name and column 2 as
	 * the type, and entries are appended to the caller's list without clearing it.
	 */
	public static void getTableFields(Statement stmt, ArrayList<HiveTableField> fields, String db, String table) throws Exception {
		String sql = new String("DESCRIBE  " + quoteIdentifier(table));
		logger.info("EXECUTING SQL : " + sql);
		ResultSet res = stmt.executeQuery(sql);

		while (res.next()) {
			String colName = res.getString(1);
			String colType = res.getString(2);
			HiveTableField field = new HiveTableField(colName, colType);
			fields.add(field);
		}
		logger.info("Got the fields for the table : " + table);
	}

	/**
	 * Opens its own connection for the overload above and wraps any failure in a RuntimeException
	 * that keeps the cause, so callers handle no checked exception.
	 */
	public static ArrayList<HiveTableField> getTableFields(String JDBC_DRIVER, String JDBC_DB_URL, String user, String db, String table) {
		logger.info("In getTableFields");
		logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
		if (db == null || db.length() == 0)
			db = "default";

		ArrayList<HiveTableField> fields = new ArrayList<HiveTableField>();
		Connection conn = null;

		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
		try {
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER, JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");

			Statement stmt = conn.createStatement();
			getTableFields(stmt, fields, db, table);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		logger.info("Returning from getTableFields");
		return fields;
	}

	/**
	 * Drops everything up to and including the first dot: "t.c" gives "c", "a.b.c" gives "b.c",
	 * and "c" (indexOf -1, plus 1 is 0) comes back whole.
	 */
	public static String stripTableNameFromField(String field) {
		return field.substring(field.indexOf('.') + 1);
	}

	// USED FOR TESTING PURPOSE ONLY
	public static void main(String[] args) {
		// stripTableNameFromField turns this into "field".
		String string = "table.field";
		string = stripTableNameFromField(string);
		logger.info(string);

		// The first ';' here follows a '/', so addDBtoJDBCURL inserts "default" right after that
		// slash and before the parameters.
		String jdbcURL = "jdbc:hive2://zk0-hive.cluster.example:2181,zk2-hive.cluster.example:2181,zk4-hive.cluster.example:2181/;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=hiveserver2";
		String db = "default";

		String result = addDBtoJDBCURL(jdbcURL, db);
		logger.info(result);
	}

	/**
	 * Builds a FireSchema only from the result metadata of a full SELECT; no rows are read. There
	 * is no catch, so query errors propagate unchanged while the finally block still closes the
	 * connection.
	 */
	public static FireSchema getTableSchema(String JDBC_DRIVER, String JDBC_DB_URL, String user, String db, String table) throws Exception {
		logger.info("In getTableSchema");
		logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
		if (db == null || db.length() == 0)
			db = "default";

		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		Connection conn = null;
		try {
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER, JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");

			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM  " + quoteIdentifier(db) + "." + quoteIdentifier(table));
			ResultSetMetaData rsmd = rs.getMetaData();

			int columnsNumber = rsmd.getColumnCount();

			FireSchema fireSchema = new FireSchema();
			ArrayList<String> colNames = new ArrayList<String>();
			ArrayList<FireSchema.Type> colTypes = new ArrayList<FireSchema.Type>();
			ArrayList<FireSchema.MLType> mlTypes = new ArrayList<FireSchema.MLType>();

			for (int i = 1; i <= columnsNumber; i++) {
				String colName = rsmd.getColumnName(i);
				// Column labels of the form table.column are reduced to the part after the first
				// dot.
				colName = stripTableNameFromField(colName);
				logger.info("Column Name :: " + colName);
				colNames.add(colName);

				String colType = rsmd.getColumnTypeName(i);
				logger.info("Column Type :: " + colType);
				colTypes.add(FireSchema.getType(colType));

				// Every column starts as NUMERIC before setColMLTypes is called on the filled
				// schema.
				mlTypes.add(FireSchema.MLType.NUMERIC);
			}

			// The three arrays are parallel: index i describes the same column in each, and their
			// length is the column count.
			fireSchema.colNames = colNames.toArray(new String[colNames.size()]);
			fireSchema.colTypes = colTypes.toArray(new FireSchema.Type[colTypes.size()]);
			fireSchema.colMLTypes = mlTypes.toArray(new FireSchema.MLType[mlTypes.size()]);
			fireSchema.setColMLTypes();

			return fireSchema;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns up to numRows rows as strings, with SQL NULL kept as null; numRows is pasted into
	 * the LIMIT clause, e.g. 10 gives "LIMIT 10". Query errors propagate without wrapping.
	 */
	public static String[][] getTableRows(String JDBC_DRIVER, String JDBC_DB_URL, String user, String db, String table, int numRows) throws Exception {
		logger.info("In getTableRows");
		if (db == null || db.length() == 0)
			db = "default";
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER, JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");

			Statement stmt = conn.createStatement();
			String sql = "SELECT * FROM " + quoteIdentifier(db) + "." + quoteIdentifier(table) + " LIMIT " + numRows;
			logger.info("SQL : " + sql);
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();

			int columnCount = rsmd.getColumnCount();
			logger.info("Number of columns : " + columnCount);
			ArrayList<String[]> result = new ArrayList<String[]>();

			Object tempObject = null;
			while (rs.next()) {
				String[] arr = new String[columnCount];
				for (int i = 1; i <= columnCount; i++) {
					arr[i - 1] = null;
					tempObject = rs.getObject(i);
					if (tempObject != null)
						arr[i - 1] = tempObject.toString();
				}
				result.add(arr);
			}
			// The preallocated inner arrays are replaced by the row arrays read above; zero rows
			// gives an empty outer array.
			String[][] finalresult = new String[result.size()][columnCount];
			for (int i = 0; i < result.size(); i++) {
				finalresult[i] = result.get(i);
			}
			logger.info("Returning from getTableRows");
			return finalresult;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.info(e.getMessage());
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs any statement; a SELECT is paged by appending a limit and offset, and grid results get
	 * a header row only on the first page. Unlike getTableRows, SQL NULL becomes "" here.
	 */
	public static String[][] executeDML(String JDBC_DRIVER, String JDBC_DB_URL, String user, String ddl, String offset, String database) throws Exception {
		logger.info("In executeDDL");
		String db = database != null ? database : "default";
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		String[][] finalresult = null;
		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER, JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			String ddlLc = ddl.toLowerCase();

			// The words are searched for anywhere in the lowercased text, so any occurrence, even
			// inside a name, leaves the query as written; otherwise offset "200" appends " LIMIT
			// 100 OFFSET 200".
			if (ddlLc.startsWith("select") && !ddlLc.contains("limit") && !ddlLc.contains("offset")) {
				ddl = ddl + " LIMIT 100 OFFSET " + offset;
			}
			Statement stmt = conn.createStatement();
			boolean hasResultSet = stmt.execute(ddl);
			// Without a result set the caller gets a two-row grid, the header "Result" and a
			// message; an update count of -1 means there was no row count to report.
			if (!hasResultSet) {
				finalresult = new String[2][1];
				finalresult[0][0] = "Result";
				int updateCount = stmt.getUpdateCount();
				if (updateCount == -1) {
					finalresult[1][0] = "DDL statement executed successfully.";
				} else {
					finalresult[1][0] = "DML statement executed successfully. Rows affected: " + updateCount;
				}
				return finalresult;
			}

			ResultSet rs = stmt.getResultSet();
			ResultSetMetaData rsmd = rs.getMetaData();

			int columnCount = rsmd.getColumnCount();
			logger.info("Number of columns : " + columnCount);
			ArrayList<String[]> result = new ArrayList<String[]>();
			String[] schemaArray = new String[columnCount];
			// The header row appears only when offset is exactly the string "0"; "00" or "" gives
			// no header.
			if (offset.equals("0")) {
				for (int i = 0; i < columnCount; i++) {
					schemaArray[i] = rsmd.getColumnName(i + 1);
				}
				result.add(schemaArray);
			}
			int count = 0;
			while (rs.next()) {
				count++;
				String[] arr = new String[columnCount];
				for (int i = 0; i < columnCount; i++) {
					if (rs.getObject(i + 1) != null) {
						arr[i] = rs.getObject(i + 1).toString();
					} else {
						arr[i] = "";
					}

				}
				result.add(arr);
				// count rises before the check, so the loop stops after the 151st row has been
				// added: at most 151 data rows plus the header.
				if (count > 150) {
					break;
				}
			}
			finalresult = new String[result.size()][columnCount];
			for (int i = 0; i < result.size(); i++) {
				finalresult[i] = result.get(i);
			}

			logger.info("SUCCESSFULLY EXECUTED : " + ddl);
			return finalresult;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.info("ERROR EXECUTING : " + ddl + " : " + e.getMessage());
			// The rethrown message carries the full statement text together with the driver's
			// message.
			throw new Exception("ERROR EXECUTING : " + ddl + " : " + e.getMessage());
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Executes the statement and ignores any result set; on success the grid is always "Result"
	 * over "Successfully executed: " followed by the statement.
	 */
	public static String[][] executeDDL(String JDBC_DRIVER, String JDBC_DB_URL, String user, String ddl, String offset, String database) throws Exception {
		logger.info("In executeDDL");
		String db = database != null ? database : "default";
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		String[][] finalresult = new String[2][1];
		finalresult[0][0] = "Result";
		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER, JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			stmt.execute(ddl);
			finalresult[1][0] = "Successfully executed: " + ddl;
			return finalresult;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.info("ERROR EXECUTING : " + ddl + " : " + e.getMessage());
			throw new Exception("ERROR EXECUTING : " + ddl + " : " + e.getMessage());
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * For queries starting with SHOW, the first column of every row is concatenated with no
	 * separator; for DESCRIBE, each row becomes three tab-separated columns ending in a newline.
	 * The header cell here is "Result:".
	 */
	public static String[][] executeShow(String JDBC_DRIVER, String JDBC_DB_URL, String user, String showCreateTableQuery, String offset, String database) throws Exception {
		logger.info("In executeDDL");
		String db = database != null ? database : "default";
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		String[][] finalresult = new String[2][1];
		finalresult[0][0] = "Result:";
		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER, JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			ResultSet rsCreateTable = stmt.executeQuery(showCreateTableQuery);
			String str = "";
			// The prefix test is case-insensitive but does not skip leading whitespace; a query
			// matching neither prefix returns the grid with a null second cell.
			if (showCreateTableQuery.toUpperCase().startsWith("SHOW")) {
				while (rsCreateTable.next()) {
					// Each SHOW line is also printed to standard output, besides being appended to
					// the result.
					System.out.println(rsCreateTable.getString(1));
					str += rsCreateTable.getString(1);
				}
				finalresult[1][0] = str;
			} else if (showCreateTableQuery.toUpperCase().startsWith("DESCRIBE")) {
				while (rsCreateTable.next()) {
					str += rsCreateTable.getString(1) + "\t" + rsCreateTable.getString(2) + "\t" + rsCreateTable.getString(3) + "\n";
				}
				finalresult[1][0] = str;
			}
			return finalresult;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.info("ERROR EXECUTING : " + showCreateTableQuery + " : " + e.getMessage());
			throw new Exception("ERROR EXECUTING : " + showCreateTableQuery + " : " + e.getMessage());
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
