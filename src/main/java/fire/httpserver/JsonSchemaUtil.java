/*
 * Infers the schema of JSON data at a path and fetches 20 sample rows from it through a Spark
 * JobContext. The sample method and the two-argument schema method run their worker directly in
 * local mode. On a cluster they run it inside UserGroupInformation.doAs, as a simple user or a
 * Kerberos user, and rethrow failures through NestedExceptionUtil. The public four-argument
 * getJsonSchemaCommon adds multiLine and input-file-name options and runs without doAs.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class JsonSchemaUtil {
  /**
   * path is read by the worker under whichever identity the branch below sets up: the server
   * process in local mode, otherwise userName.
   */
  public static SampleData getJsonSampleData(
    final ConfigurationService configurationService,
    final String path,
    final String userName
  ) throws Exception {
    if (!configurationService.app_runOnCluster) {
      return getJsonSampleDataCommon(configurationService, path);
    }
    if (!configurationService.kerberos_enabled) {
      try {
        UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
        SampleData sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
          @Override
          public SampleData run() throws Exception {
            return getJsonSampleDataCommon(
              configurationService,
              path
            );
          }
        });
        return sampleData;
      }
      catch (Exception ex) {
        // handleNestedException always throws, so a non-Kerberos failure never reaches the
        // Kerberos attempt.
        NestedExceptionUtil.handleNestedException(ex);
      }
    }

    SampleData sampleData = new SampleData();
    try {
      UserGroupInformation ugi =
      UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
      sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
        @Override
        public SampleData run() throws Exception {
          return getJsonSampleDataCommon(
            configurationService,
            path
          );
        }
      });
    }
    catch (Exception ex) {
      NestedExceptionUtil.handleNestedException(ex);
    }
    return sampleData;
  }

  /**
   * Builds a fresh JobContext on each call and asks FetchSampleData for a sample of the JSON at
   * path.
   */
  private static SampleData getJsonSampleDataCommon(
    ConfigurationService configurationService,
    String path
  ) {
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
        configurationService
    );

    // The sample size is fixed at 20 rows for JSON and cannot be set by the caller.
    SampleData sampleData = FetchSampleData.getJsonSampleData(
      jobContext,
      path,
      20
    );

    return sampleData;
  }

  /**
   * Same three-way dispatch as getJsonSampleData, with schema inference as the worker.
   */
  public static FireSchema getJsonSchema(
      final ConfigurationService configurationService,
      String path,
      String userName
  ) throws Exception {
    if (!configurationService.app_runOnCluster) {
      return getJsonSchemaCommon(configurationService, path);
    }

    if (!configurationService.kerberos_enabled) {
      try {
        UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
        FireSchema schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
          @Override
          public FireSchema run() throws Exception {
            return getJsonSchemaCommon(configurationService, path);
          }
        });
        return schema;
      } catch (Exception ex) {
        NestedExceptionUtil.handleNestedException(ex);
      }
    }
    FireSchema schema = new FireSchema();
    try {
      UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
      schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
        @Override
        public FireSchema run() throws Exception {
          return getJsonSchemaCommon(configurationService, path);
        }
      });
    } catch (Exception ex) {
      // Rethrows the deepest wrapped Exception, so callers see the underlying error rather than
      // the doAs wrapper.
      NestedExceptionUtil.handleNestedException(ex);
    }
    return schema;
  }
  
  /**
   * Uses InferSchema's default JSON options; the public overload below lets the caller pass
   * multiLine and addInputFileName.
   */
  private static FireSchema getJsonSchemaCommon( ConfigurationService configurationService,
  String path) {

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
        configurationService
    );

    FireSchema schema= InferSchema.getJsonSchema(jobContext, path);

    return schema;
  }

  /**
   * Public and without doAs, so it reads as the current process identity even on a Kerberos
   * cluster. multiLine is passed on as a string and addInputFileName as a boxed Boolean, both
   * unchanged.
   */
  public static FireSchema getJsonSchemaCommon(ConfigurationService configurationService,
       String path,
       String multiLine,
       Boolean addInputFileName) {
  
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
        configurationService
    );
  
    FireSchema schema = InferSchema.getJsonSchema(jobContext, path, multiLine, addInputFileName);
  
    return schema;
  }
}
