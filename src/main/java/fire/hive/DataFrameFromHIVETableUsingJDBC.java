package fire.hive;

import fire.httpserver.HIVEConnectionUtil;
import fire.httpserver.HiveUtilUsingJDBCNonKerberos;
import fire.workflowengine.FireSchema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the first rows of a Hive query over HiveServer2 JDBC, for editor runs
 * (RUNNING_LOCALLY_SYNCHRONOUS) where the Spark session cannot read the table itself.
 */
public class DataFrameFromHIVETableUsingJDBC {
	private static final Logger logger = LoggerFactory.getLogger(DataFrameFromHIVETableUsingJDBC.class);

	/**
	 * Runs query once on jdbcDbUrl with db as the current database and returns at most numRows rows
	 * with their schema. " LIMIT numRows" is appended when the query has no " limit " of its own.
	 * With kerberosEnabled the URL gets the HiveServer2 principal and userName as Hive proxy user,
	 * and the caller must be inside doAs of the Kerberos login; otherwise userName connects with an
	 * empty password.
	 */
	public static HIVEDataHolder dataFrame(boolean kerberosEnabled, String jdbcDriver, String jdbcDbUrl, String query,
			int numRows, String userName, String kerberosHiveServer2Principal, String db) throws Exception {
		String url = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(jdbcDbUrl, HiveUtil.getDB(db));
		if (kerberosEnabled) {
			url = HIVEConnectionUtil.kerberosJdbcUrl(url, kerberosHiveServer2Principal, userName);
		}
		if (!query.toLowerCase().contains(" limit ")) {
			query = query + " LIMIT " + numRows;
		}

		try (Connection connection = HIVEConnectionUtil.getConnectionNonKerberos(jdbcDriver, url, userName, "");
				Statement stmt = connection.createStatement()) {
			stmt.setMaxRows(numRows);
			logger.info("Executing query : " + query);
			ResultSet rs = stmt.executeQuery(query);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();

			String[] colNames = new String[columnCount];
			FireSchema.Type[] colTypes = new FireSchema.Type[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				// Hive reports "table.column"; the part after the first dot is kept.
				colNames[i - 1] = HiveUtilUsingJDBCNonKerberos.stripTableNameFromField(rsmd.getColumnName(i));
				colTypes[i - 1] = FireSchema.getType(rsmd.getColumnTypeName(i));
			}
			FireSchema schema = new FireSchema(colNames, colTypes);

			ArrayList<Object[]> rows = new ArrayList<Object[]>();
			while (rs.next()) {
				Object[] row = new Object[columnCount];
				for (int i = 1; i <= columnCount; i++) {
					row[i - 1] = rs.getObject(i);
				}
				rows.add(row);
			}
			logger.info("Fetched " + rows.size() + " rows and " + columnCount + " columns");
			return new HIVEDataHolder(rows.toArray(new Object[rows.size()][]), schema);
		}
	}
}
