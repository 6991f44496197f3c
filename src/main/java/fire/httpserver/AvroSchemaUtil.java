/*
 * Answers schema and sample-row requests for Avro paths by wrapping each Spark read in a
 * PrivilegedExceptionAction that runAsUser runs either directly or under a user's
 * UserGroupInformation. The job context is created inside the action, so on a cluster it is built
 * while running as that user.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Infers schemas and reads sample rows from Avro files through Spark. On a cluster they run as the
 * requesting user, so file access follows that user's permissions.
 */
public class AvroSchemaUtil {

	public static SampleData getAvroSampleData(ConfigurationService configurationService, final String path,
			String userName) throws Exception {
		return runAsUser(configurationService, userName,
				() -> FetchSampleData.getAvroSampleData(createJobContext(configurationService), path, 20));
	}

	public static FireSchema getAvroSchema(ConfigurationService configurationService, final String path,
			String userName) throws Exception {
		return runAsUser(configurationService, userName,
				() -> InferSchema.getAvroSchema(createJobContext(configurationService), path));
	}

	/** Local runs use the server process identity; cluster runs doAs the (Kerberos proxy) user. */
	static <T> T runAsUser(ConfigurationService configurationService, String userName,
			PrivilegedExceptionAction<T> action) throws Exception {
		if (!configurationService.app_runOnCluster) {
			return action.run();
		}
		try {
			// The identity for userName comes from the Kerberos or the non-Kerberos helper, as
			// kerberos_enabled selects.
			UserGroupInformation ugi = configurationService.kerberos_enabled
					? UserUtil.getUserGroupInfoKerberos(configurationService, true, userName)
					: UserUtil.getUserGroupInfoNonKerberos(userName);
			return ugi.doAs(action);
		} catch (Exception ex) {
			// Failures from building the identity or running the action go to
			// handleNestedException; if it returns without throwing, the caller gets null.
			NestedExceptionUtil.handleNestedException(ex);
			return null;
		}
	}

	static JobContext createJobContext(ConfigurationService configurationService) {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		// Hands the server's settings (cluster mode, home dir, Hadoop conf dir, SQL context, app
		// variables, cloud options) to the context factory.
		return ContextSingleton.createJobContext(
				configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir,
				hadoopConfDir,
				configurationService.spark_sql_context,
				configurationService.app_vars,
				configurationService.aws_role,
				configurationService.aws_enabled,
				configurationService.gcp_enabled,
				configurationService.gcpJsonKeyFileContent,
				configurationService.gcp_projectId,
				configurationService);
	}
}
