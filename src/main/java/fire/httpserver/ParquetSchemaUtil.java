/*
 * Fetches a Parquet dataset's sample data or inferred schema, reading it under a Hadoop user
 * identity when the application runs on a cluster. Each public method picks one of three paths
 * from the configuration: a direct call when not on a cluster, a non-Kerberos UserGroupInformation
 * doAs, or a Kerberos doAs. All paths end in a common method that builds a fresh JobContext from
 * the ConfigurationService fields and delegates to FetchSampleData or InferSchema.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class ParquetSchemaUtil {

	/**
	 * Returns sample data for path, reading as userName when on a cluster. Exceptions from the
	 * identity lookup or the read are passed to NestedExceptionUtil.handleNestedException.
	 */
	public static SampleData getParquetSampleData(ConfigurationService configurationService, final String path, String userName) throws Exception {
		// Off the cluster no user identity is set up, so userName is ignored.
		if (configurationService.app_runOnCluster == false) {
			return ParquetSchemaUtil.getParquetSampleDataCommon(configurationService, path);
		}
		if (configurationService.kerberos_enabled == false) {
			// non kerberos cluster
			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);	
				// doAs runs the action with the user's Hadoop identity, so file access inside
				// getParquetSampleDataCommon happens as that user.
				SampleData sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
					public SampleData run() throws Exception {
						return ParquetSchemaUtil.getParquetSampleDataCommon(configurationService, path);
					}
				});
				return sampleData;
			} catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}
		// kerberos cluster
		SampleData sampleData = new SampleData();
		try {
			boolean hiveAuth = true;
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, hiveAuth, userName);
			sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
				public SampleData run() throws Exception {
					return ParquetSchemaUtil.getParquetSampleDataCommon(configurationService, path);
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return sampleData;
	}
	
	/**
	 * Builds a new JobContext on every call, looking up the Hadoop conf dir and cloud settings
	 * each time, then passes the constant 20 to FetchSampleData along with the path.
	 */
	private static SampleData getParquetSampleDataCommon(ConfigurationService configurationService, String path) {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		JobContext jobContext = ContextSingleton.createJobContext(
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

		return FetchSampleData.getParquetSampleData(jobContext, path, 20);
	}

	/**
	 * Same three-way dispatch as getParquetSampleData, but returns the inferred FireSchema. path
	 * and addInputFileName are final so the anonymous actions can capture them. The Kerberos path
	 * returns an empty FireSchema if the handler returns normally.
	 */
	public static FireSchema getParquetSchema(ConfigurationService configurationService, final String path, String userName, final Boolean addInputFileName) throws Exception {
		if (configurationService.app_runOnCluster == false) {
			return ParquetSchemaUtil.getParquetSchemaCommon(configurationService, path, addInputFileName);
		}
		if (configurationService.kerberos_enabled == false) {
			// non kerberos cluster
			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);	
				FireSchema schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
					public FireSchema run() throws Exception {
						return ParquetSchemaUtil.getParquetSchemaCommon(configurationService, path, addInputFileName);
					}
				});
				return schema;
			} catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}
		// kerberos cluster
		FireSchema schema = new FireSchema();
		try {
			boolean hiveAuth = true;
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, hiveAuth, userName);
			schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
				public FireSchema run() throws Exception {
					return ParquetSchemaUtil.getParquetSchemaCommon(configurationService, path, addInputFileName);
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return schema;
	}
	
	/**
	 * The if test unboxes addInputFileName, so a null value throws NullPointerException. true
	 * selects the InferSchema overload that takes the flag, and false selects the two-argument
	 * one.
	 */
	public static FireSchema getParquetSchemaCommon(ConfigurationService configurationService, String path, Boolean addInputFileName) {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		JobContext jobContext = ContextSingleton.createJobContext(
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
		if (addInputFileName) {
			return InferSchema.getParquetSchema(jobContext, path, addInputFileName);
		}
		return InferSchema.getParquetSchema(jobContext, path);
	}

	
}
