package fire.httpserver;

import java.sql.Connection;
import java.sql.DriverManager;

/** Opens HiveServer2 JDBC connections and builds Kerberos JDBC URLs. */
public class HIVEConnectionUtil {

	/**
	 * Loads the driver class and connects. With a Kerberos URL (see kerberosJdbcUrl) the driver
	 * authenticates with the Kerberos credentials of the calling doAs identity and ignores user
	 * and password. The caller closes the connection.
	 */
	public static Connection getConnectionNonKerberos(String driver, String url, String user, String password)
			throws Exception {
		Class.forName(driver);
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * Adds the session variables "principal" (the HiveServer2 service principal, unless the URL
	 * already names one) and "hive.server2.proxy.user" (when proxyUser is non-blank) before any
	 * "?hive_conf" or "#hive_var" part. For example "jdbc:hive2://h:10000/db" with principal
	 * "hive/_HOST@R" and user "u1" gives "jdbc:hive2://h:10000/db;principal=hive/_HOST@R;hive.server2.proxy.user=u1".
	 */
	public static String kerberosJdbcUrl(String url, String principal, String proxyUser) {
		String result = url;
		if (principal != null && !principal.trim().isEmpty() && !url.contains(";principal=")) {
			result = addSessionVariable(result, "principal", principal.trim());
		}
		if (proxyUser != null && !proxyUser.trim().isEmpty()) {
			String user = proxyUser.trim();
			// The value goes into the URL unquoted, so characters that end it are refused.
			if (user.matches(".*[;?#=].*")) {
				throw new IllegalArgumentException("Invalid user name for Hive impersonation: " + user);
			}
			result = addSessionVariable(result, "hive.server2.proxy.user", user);
		}
		return result;
	}

	private static String addSessionVariable(String url, String key, String value) {
		int end = url.length();
		int question = url.indexOf('?');
		if (question >= 0) {
			end = question;
		}
		int hash = url.indexOf('#');
		if (hash >= 0 && hash < end) {
			end = hash;
		}
		String head = url.substring(0, end);
		String separator = head.endsWith(";") ? "" : ";";
		return head + separator + key + "=" + value + url.substring(end);
	}
}
