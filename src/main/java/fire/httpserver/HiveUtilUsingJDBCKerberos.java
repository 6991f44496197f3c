/*
 * Runs Hive metadata lookups, statements and row fetches on a Kerberos cluster. Each public method
 * first builds the JDBC URL for the requesting user outside the privileged block. It then runs the
 * matching HiveUtilUsingJDBCNonKerberos call inside doAs of the shared keytab login. The Hive user
 * travels in the URL and as the user argument, not as a Hadoop proxy identity.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HiveServer2 access on a Kerberos cluster. Each call runs the matching HiveUtilUsingJDBCNonKerberos
 * operation inside doAs of the keytab login, on hive_JDBC_DB_URL extended with
 * kerberos_hiveServer2Principal and the requesting user as Hive proxy user.
 */
public class HiveUtilUsingJDBCKerberos {
	private final static Logger logger = LoggerFactory.getLogger(HiveUtilUsingJDBCKerberos.class);

	private static String getJdbcUrl(ConfigurationService configurationService, String user) {
		return HIVEConnectionUtil.kerberosJdbcUrl(configurationService.hive_JDBC_DB_URL,
				configurationService.kerberos_hiveServer2Principal, user);
	}

	private static <T> T runAsKerberosLogin(ConfigurationService configurationService, String user,
			PrivilegedExceptionAction<T> action) throws Exception {
		// hiveAuth false makes UserUtil return the keytab login itself rather than a proxy user,
		// so the JDBC driver sees the login's Kerberos credentials and impersonation is left to
		// HiveServer2 through the URL.
		UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, user);
		try {
			return ugi.doAs(action);
		} catch (Exception ex) {
			// Exceptions thrown inside doAs, including those of the wrapped JDBC call, reach this
			// handler.
			NestedExceptionUtil.handleNestedException(ex);
			// Reached only when the handler returns normally; the public methods then hand this
			// null straight to their callers.
			return null;
		}
	}

	public static ArrayList<HiveDatabase> listAllDatabases(ConfigurationService configurationService, String user)
			throws Exception {
		String url = getJdbcUrl(configurationService, user);
		return runAsKerberosLogin(configurationService, user, () -> HiveUtilUsingJDBCNonKerberos
				.listAllDatabases(configurationService.hive_JDBC_DRIVER, url, user));
	}

	public static ArrayList<HiveTable> listAllTables(ConfigurationService configurationService, String db, String user)
			throws Exception {
		String url = getJdbcUrl(configurationService, user);
		return runAsKerberosLogin(configurationService, user, () -> HiveUtilUsingJDBCNonKerberos
				.listAllTables(configurationService.hive_JDBC_DRIVER, url, user, db));
	}

	public static ArrayList<HiveTableField> getTableFields(ConfigurationService configurationService, String db,
			String table, String user) throws Exception {
		String url = getJdbcUrl(configurationService, user);
		return runAsKerberosLogin(configurationService, user, () -> HiveUtilUsingJDBCNonKerberos
				.getTableFields(configurationService.hive_JDBC_DRIVER, url, user, db, table));
	}

	public static FireSchema getTableSchema(ConfigurationService configurationService, String db, String table,
			String user) throws Exception {
		String url = getJdbcUrl(configurationService, user);
		return runAsKerberosLogin(configurationService, user, () -> HiveUtilUsingJDBCNonKerberos
				.getTableSchema(configurationService.hive_JDBC_DRIVER, url, user, db, table));
	}

	/**
	 * Dispatches on the statement like the non-Kerberos branch of FireServerUtilHive: CREATE, DROP,
	 * MSCK and INSERT are executed, SHOW and DESCRIBE return their text, and anything else returns
	 * a header row (at offset "0") and up to about 150 rows.
	 */
	public static String[][] executeDDL(ConfigurationService configurationService, String ddl, String user,
			String offset, String db) throws Exception {
		// The URL and driver are resolved before doAs, so only the JDBC work runs under the
		// Kerberos identity.
		String url = getJdbcUrl(configurationService, user);
		String driver = configurationService.hive_JDBC_DRIVER;
		// Upper-casing serves only the prefix tests; the statement is passed on unchanged. Leading
		// whitespace is not trimmed, so "create table t (a int)" goes to executeDDL but "  create
		// table t (a int)" falls through to executeDML.
		String upper = ddl.toUpperCase();
		logger.info("executeDDL as Kerberos login for user " + user);
		if (upper.startsWith("CREATE") || upper.startsWith("DROP") || upper.startsWith("MSCK")
				|| upper.startsWith("INSERT")) {
			return runAsKerberosLogin(configurationService, user,
					() -> HiveUtilUsingJDBCNonKerberos.executeDDL(driver, url, user, ddl, offset, db));
		}
		// For example, "describe t" or "show tables" go to executeShow, which returns the
		// statement's text output.
		if (upper.startsWith("SHOW") || upper.startsWith("DESCRIBE")) {
			return runAsKerberosLogin(configurationService, user,
					() -> HiveUtilUsingJDBCNonKerberos.executeShow(driver, url, user, ddl, offset, db));
		}
		// Every other statement, such as a SELECT, takes this path; offset is passed through for
		// paging.
		return runAsKerberosLogin(configurationService, user,
				() -> HiveUtilUsingJDBCNonKerberos.executeDML(driver, url, user, ddl, offset, db));
	}

	public static String[][] getTableRows(ConfigurationService configurationService, String db, String table,
			int numRows, String user) throws Exception {
		String url = getJdbcUrl(configurationService, user);
		return runAsKerberosLogin(configurationService, user, () -> HiveUtilUsingJDBCNonKerberos
				.getTableRows(configurationService.hive_JDBC_DRIVER, url, user, db, table, numRows));
	}
}
