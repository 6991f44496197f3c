package fire.httpserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Hadoop identities that server-side calls run under with UserGroupInformation.doAs.
 */
public class UserUtil {
	private static final Logger logger = LoggerFactory.getLogger(UserUtil.class);

	/** Keytab login, reused while principal and keytab stay the same. */
	private static UserGroupInformation kerberosLoginUser = null;
	private static String kerberosLoginKey = null;

	/** Simple-authentication identity of the given user, with no credentials. */
	public static UserGroupInformation getUserGroupInfoNonKerberos(String user) throws IOException {
		if (user == null || user.trim().isEmpty()) {
			return UserGroupInformation.getCurrentUser();
		}
		return UserGroupInformation.createRemoteUser(user.trim());
	}

	/**
	 * Logs in with kerberos_principal and kerberos_keytab (or refreshes the ticket of an earlier
	 * login). With hiveAuth false the login identity itself is returned: callers either need its
	 * Kerberos credentials (Hive JDBC) or make their own proxy user from it. With hiveAuth true, and
	 * a non-blank user, a proxy user for user on top of the login is returned, so that file and
	 * Spark access follows that user's permissions; Hadoop must allow the principal to impersonate.
	 */
	public static synchronized UserGroupInformation getUserGroupInfoKerberos(ConfigurationService configurationService,
			boolean hiveAuth, String user) throws IOException {
		UserGroupInformation login = getKerberosLoginUser(configurationService);
		if (!hiveAuth || user == null || user.trim().isEmpty()) {
			return login;
		}
		return UserGroupInformation.createProxyUser(user.trim(), login);
	}

	private static UserGroupInformation getKerberosLoginUser(ConfigurationService configurationService)
			throws IOException {
		String principal = configurationService.kerberos_principal;
		String keytab = configurationService.kerberos_keytab;
		String key = principal + "|" + keytab;
		if (kerberosLoginUser != null && key.equals(kerberosLoginKey)) {
			kerberosLoginUser.checkTGTAndReloginFromKeytab();
			return kerberosLoginUser;
		}

		if (configurationService.kerberos_KERBEROS_REALM != null
				&& !configurationService.kerberos_KERBEROS_REALM.trim().isEmpty()) {
			System.setProperty("java.security.krb5.realm", configurationService.kerberos_KERBEROS_REALM.trim());
		}
		if (configurationService.kerberos_KERBEROS_KDC != null
				&& !configurationService.kerberos_KERBEROS_KDC.trim().isEmpty()) {
			System.setProperty("java.security.krb5.kdc", configurationService.kerberos_KERBEROS_KDC.trim());
		}

		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		Configuration conf = new Configuration();
		conf.addResource(new Path(hadoopConfDir + "/core-site.xml"));
		conf.addResource(new Path(hadoopConfDir + "/hdfs-site.xml"));
		conf.set("hadoop.security.authentication", "kerberos");
		UserGroupInformation.setConfiguration(conf);

		logger.info("Kerberos login with principal " + principal + " and keytab " + keytab);
		kerberosLoginUser = UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal, keytab);
		kerberosLoginKey = key;
		return kerberosLoginUser;
	}
}
