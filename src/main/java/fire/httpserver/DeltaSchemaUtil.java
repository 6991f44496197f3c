/*
 * Reads sample rows and infers the schema of a Delta table at a path, each time through a new
 * JobContext built from the ConfigurationService. The public getDeltaSampleData and getDeltaSchema
 * choose the identity for the work. Off-cluster they call the common helper directly; on a cluster
 * without Kerberos they run it inside doAs for a UserGroupInformation of userName; with Kerberos
 * they use a Kerberos-based one. The common helpers build the context through ContextSingleton's
 * shortest overload and hand it to FetchSampleData or InferSchema.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class DeltaSchemaUtil {
    public static SampleData getDeltaSampleData(ConfigurationService configurationService, String path,String userName) throws Exception {
    	
    	// Without a cluster the work runs under the process's own identity and userName is unused.
    	if (!configurationService.app_runOnCluster) {
		return getDeltaSampleDataCommon(configurationService, path);
	}
    	
    	if(!configurationService.kerberos_enabled) {
    		try {
				// doAs runs the helper as this user, so file system access made inside it happens
				// on userName's behalf.
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
				SampleData sampleData = ugi
						.doAs(new PrivilegedExceptionAction<SampleData>() {
							public SampleData run() throws Exception {
								return getDeltaSampleDataCommon(configurationService, path);
							}
						});
				return sampleData;
			} catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
    	}
		
		// Returned as an empty SampleData if the Kerberos doAs throws and the handler returns
		// without rethrowing.
		SampleData sampleData = new SampleData();
		
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService,true, userName);
			sampleData = ugi
					.doAs(new PrivilegedExceptionAction<SampleData>() {
						public SampleData run() throws Exception {
							return getDeltaSampleDataCommon(configurationService, path);
						}
					});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		
		return sampleData;
    }
    
    /**
     * Each call builds a new JobContext in run mode RUNNING_LOCALLY. That reapplies the cloud
     * credential settings and, with GCP enabled, rewrites the key file; 20 is passed through to
     * FetchSampleData.
     */
    private static SampleData getDeltaSampleDataCommon(ConfigurationService configurationService, String path) {
    	String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster,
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

		return FetchSampleData.getDeltaSampleData(jobContext, path, 20);
    	
    }

    public static FireSchema getDeltaSchema(ConfigurationService configurationService, String path,String userName) throws Exception {
    	
    	if (!configurationService.app_runOnCluster) {
    		return getDeltaSchemaCommon(configurationService, path);
    	}
    	
    	if(!configurationService.kerberos_enabled) {
			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
				FireSchema schema = ugi
						.doAs(new PrivilegedExceptionAction<FireSchema>() {
							public FireSchema run() throws Exception {
								return getDeltaSchemaCommon(configurationService, path);
							}
						});
				return schema;
			} catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}
		
		// Same empty-default rule as for sample data: an empty FireSchema comes back if the
		// Kerberos doAs throws and the handler returns.
		FireSchema schema = new FireSchema();
		
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService,true, userName);
			schema = ugi
					.doAs(new PrivilegedExceptionAction<FireSchema>() {
						public FireSchema run() throws Exception {
							return getDeltaSchemaCommon(configurationService, path);
						}
					});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		
		return schema;
	}
    
    /**
     * Public, unlike the sample data helper, so callers can skip the identity selection above and
     * run under the current identity.
     */
    public static FireSchema getDeltaSchemaCommon(ConfigurationService configurationService, String path) {
    	String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster,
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
		
		return InferSchema.getDeltaSchema(jobContext, path);
    }

	/**
	 * Same as above, but the extra option keys and values are passed through unchanged to
	 * InferSchema.
	 */
	public static FireSchema getDeltaSchemaCommon(ConfigurationService configurationService, String path,
			String[] extraOptionsKeys, String[] extraOptionsValues) {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster,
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

		return InferSchema.getDeltaSchema(jobContext, path,extraOptionsKeys,extraOptionsValues);
	}
}
