/*
 * Handles Hive metadata and query requests over JDBC. Each method that takes the request map reads
 * db, table, ddl or offset, logs the call, runs a typed overload, and serializes the result to
 * JSON with HttpSerialization. The typed overloads pick HiveUtilUsingJDBCKerberos, which gets the
 * whole configuration, when kerberos_enabled is true. Otherwise they pick
 * HiveUtilUsingJDBCNonKerberos, which gets hive_JDBC_DRIVER and hive_JDBC_DB_URL. Table-field
 * lookup also checks app_runOnCluster. Only the static logger is shared, so no call order is
 * required.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FireServerUtilHive {

	private static final Logger logger = LoggerFactory.getLogger(FireServerUtilHive.class);

	private static void logInfo(String message) {

		logger.info(message);

	}

	public static String hive_listAllDatabases(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		logInfo("hive_listAllDatabases METHOD PROCESSING... : userName : " + userName);

		ArrayList<HiveDatabase> arr = hive_listAllDatabases(userName, configurationService);

		String result = HttpSerialization.tojson_arraylist_hivedatabase(arr);

		return result;

	}

	public static ArrayList<HiveDatabase> hive_listAllDatabases(String userName,
			ConfigurationService configurationService) throws Exception {

		if (configurationService.kerberos_enabled) {
			return HiveUtilUsingJDBCKerberos.listAllDatabases(configurationService, userName);
		} else {
			return HiveUtilUsingJDBCNonKerberos.listAllDatabases(configurationService.hive_JDBC_DRIVER,
					configurationService.hive_JDBC_DB_URL, userName);
		}

	}

	/**
	 * Returns a new empty list on each call.
	 */
	private static ArrayList<HiveDatabase> dummyHiveDatabases() {
		ArrayList<HiveDatabase> arrayList = new ArrayList<HiveDatabase>();

		return arrayList;
	}

	public static String hive_listAllTables(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		// db is read as sent and may be null if the request has no db entry; the value goes
		// straight to the backend.
		String db = parameters.get("db");

		logInfo("hive_listAllTables METHOD PROCESSING... : userName : " + userName + " : db = " + db);

		ArrayList<HiveTable> arr = hive_listAllTables(userName, db, configurationService);

		String result = HttpSerialization.tojson_arraylist_hivetable(arr);

		return result;

	}

	public static String hive_getTableFields(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String db = parameters.get("db");
		String table = parameters.get("table");
		logInfo("hive_getTableFields METHOD PROCESSING... : userName : " + userName + " : db = " + db);

		// table is passed to the lookup but not logged; only user and db appear in the log line.
		ArrayList<HiveTableField> arr = hive_getTableFields(userName, db, table, configurationService);

		String result = HttpSerialization.tojson_arraylist_hivetablefield(arr);

		return result;
	}

	public static ArrayList<HiveTableField> hive_getTableFields(String userName, String db, String table,
			ConfigurationService configurationService) throws Exception {

		// Off-cluster runs always use the non-Kerberos JDBC helper, even when kerberos_enabled is
		// true. The Kerberos helper is used only when both app_runOnCluster and kerberos_enabled
		// are true.
		if (!configurationService.app_runOnCluster) {
			return HiveUtilUsingJDBCNonKerberos.getTableFields(
					configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db, table);
		} else {
			if (configurationService.kerberos_enabled) {
				return HiveUtilUsingJDBCKerberos.getTableFields(configurationService, db,
						table, userName);
			} else {
				return HiveUtilUsingJDBCNonKerberos.getTableFields(
						configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db,
						table);
			}
		}

	}

	public static String hive_getTableSchema(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String db = parameters.get("db");
		String table = parameters.get("table");

		logInfo("hive_getTableSchema METHOD PROCESSING... : userName : " + userName + " : db = " + db);

		FireSchema fireSchema = hive_getTableSchema(userName, db, table, configurationService);

		// The schema object goes to the generic tojson; when it is null, what gets written depends
		// on HttpSerialization.
		String result = HttpSerialization.tojson(fireSchema);

		return result;

	}

	public static FireSchema hive_getTableSchema(String userName, String db, String table,
			ConfigurationService configurationService) throws Exception {
		FireSchema fireSchema = null;
		if (configurationService.kerberos_enabled) {
			fireSchema = HiveUtilUsingJDBCKerberos.getTableSchema(configurationService, db, table, userName);
		} else {
			fireSchema = HiveUtilUsingJDBCNonKerberos.getTableSchema(configurationService.hive_JDBC_DRIVER,
					configurationService.hive_JDBC_DB_URL, userName, db, table);
		}
		return fireSchema;

	}

	public static String hive_getTableRows(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String db = parameters.get("db");
		String table = parameters.get("table");

		logInfo("hive_getTableRows METHOD PROCESSING... : userName : " + userName + " : db = " + db);

		String[][] arr = hive_getTableRows(userName, db, table, configurationService);

		String result = HttpSerialization.tojson(arr);

		return result;

	}

	public static String hive_executeDDL(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String ddl = parameters.get("ddl");
		// offset stays a string and is handed to the backend without parsing or checks.
		String offset = parameters.get("offset");
		String db = parameters.get("db");

		logInfo("hive_executeDDL METHOD PROCESSING... : userName : " + userName + " : ddl = " + ddl + "parameter db ="
				+ db);

		String result = hive_executeDDL(userName, ddl, configurationService, offset, db);

		return result;

	}

	public static String hive_executeDDL(String userName, String ddl, ConfigurationService configurationService,
			String offset, String db) throws Exception {

		try {
			if (configurationService.kerberos_enabled) {
				// With Kerberos, every statement goes to one executeDDL call, whatever its prefix.
				String[][] arr = HiveUtilUsingJDBCKerberos.executeDDL(configurationService, ddl, userName, offset, db);
				return HttpSerialization.tojson(arr);
			} else {
				// Without Kerberos, the statement is routed by its uppercased prefix. CREATE,
				// DROP, MSCK and INSERT go to executeDDL. SHOW and DESCRIBE go to executeShow.
				// Anything else, for example SELECT, goes to executeDML. The check is startsWith
				// with no trimming, so " create table t" with a leading space goes to executeDML.
				if (ddl.toUpperCase().startsWith("CREATE") || ddl.toUpperCase().startsWith("DROP")
						|| ddl.toUpperCase().startsWith("MSCK") || ddl.toUpperCase().startsWith("INSERT")) {
					String[][] arr = HiveUtilUsingJDBCNonKerberos.executeDDL(configurationService.hive_JDBC_DRIVER,
							configurationService.hive_JDBC_DB_URL, userName, ddl, offset, db);
					return HttpSerialization.tojson(arr);
				}
				if (ddl.toUpperCase().startsWith("SHOW") || ddl.toUpperCase().startsWith("DESCRIBE")) {
					String[][] arr = HiveUtilUsingJDBCNonKerberos.executeShow(configurationService.hive_JDBC_DRIVER,
							configurationService.hive_JDBC_DB_URL, userName, ddl, offset, db);
					return HttpSerialization.tojson(arr);
				} else {
					String[][] arr = HiveUtilUsingJDBCNonKerberos.executeDML(configurationService.hive_JDBC_DRIVER,
							configurationService.hive_JDBC_DB_URL, userName, ddl, offset, db);
					return HttpSerialization.tojson(arr);
				}
			}
		} catch (Throwable e) {
			// Every Throwable, including Errors, is rethrown as a plain Exception that carries
			// only the message. The original type and stack trace are dropped.
			throw new Exception(e.getMessage());
		}
	}

	public static String[][] hive_getTableRows(String userName, String db, String table,
			ConfigurationService configurationService) throws Exception {

		String[][] rows = null;

		if (configurationService.kerberos_enabled) {
			// Both branches pass the same constant 5 to getTableRows, so any change to it must be
			// made in both.
			rows = HiveUtilUsingJDBCKerberos.getTableRows(configurationService, db, table, 5, userName);
		} else {
			rows = HiveUtilUsingJDBCNonKerberos.getTableRows(configurationService.hive_JDBC_DRIVER,
					configurationService.hive_JDBC_DB_URL, userName, db, table, 5);
		}

		return rows;
	}

	public static ArrayList<HiveTable> hive_listAllTables(String userName, String db,
			ConfigurationService configurationService) throws Exception {

		// The branches here are in the opposite order from the other methods; false selects the
		// non-Kerberos helper.
		if (configurationService.kerberos_enabled == false) {
			return HiveUtilUsingJDBCNonKerberos.listAllTables(configurationService.hive_JDBC_DRIVER,
					configurationService.hive_JDBC_DB_URL, userName, db);
		} else {
			return HiveUtilUsingJDBCKerberos.listAllTables(configurationService, db, userName);
		}

	}

	private static ArrayList<HiveTable> dummyHiveTables(String db) {
		// A null or empty db becomes "default".
		if (db == null || db.length() == 0) {
			db = "default";
		}

		ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();

		// Two fixed table names are listed under the chosen database, so db "" gives
		// default.sample_07 and default.sample_08.
		arrayList.add(new HiveTable(db, "sample_07"));
		arrayList.add(new HiveTable(db, "sample_08"));

		return arrayList;
	}

}
