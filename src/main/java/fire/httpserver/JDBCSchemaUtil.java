/*
 * Infers the schema of, and fetches sample rows from, JDBC and Snowflake tables through a Spark
 * JobContext built from ConfigurationService. The JDBC entry points pick an identity first: in
 * local mode they call the worker directly; on a cluster they run it inside
 * UserGroupInformation.doAs, as a simple user when Kerberos is off and as a Kerberos user
 * otherwise. Failures are unwrapped by NestedExceptionUtil. The Snowflake methods skip the doAs
 * wrapping and run under the current identity.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class JDBCSchemaUtil {
  /**
   * The same getJDBCSampleDataCommon call runs in each of three modes, so any change to its
   * arguments must be made in all three places.
   */
  public static SampleData getJDBCSampleData(
    final ConfigurationService configurationService,
    final String url,
    final String user,
    final String password,
    final String db,
    final String table,
    final String driver,
    final String userName
  ) throws Exception {
    // Local mode runs without impersonation, under the server process's own identity.
    if (!configurationService.app_runOnCluster) {
      return getJDBCSampleDataCommon(configurationService, url, user, password, db, table, driver, userName);
    }
    if (!configurationService.kerberos_enabled) {
      try {
        // Without Kerberos the cluster action runs as userName, so file and database access follow
        // that user's permissions.
        UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
        SampleData sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
          @Override
          public SampleData run() throws Exception {
            return getJDBCSampleDataCommon(
              configurationService,
              url,
              user,
              password,
              db,
              table,
              driver,
              userName
            );
          }
        });
        return sampleData;
      }
      catch (Exception ex) {
        // handleNestedException throws in every case, so a failure here never falls through to the
        // Kerberos block below.
        NestedExceptionUtil.handleNestedException(ex);
      }
    }

    SampleData sampleData = new SampleData();
    try {
      // The Kerberos identity is built from the configuration together with userName; any doAs
      // failure is unwrapped and rethrown by the catch below.
      UserGroupInformation ugi =
      UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
      sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
        @Override
        public SampleData run() throws Exception {
          return getJDBCSampleDataCommon(configurationService, url, user, password, db, table, driver, userName);
        }
      });
    }
    catch (Exception ex) {
      NestedExceptionUtil.handleNestedException(ex);
    }
    return sampleData;
  }

  /**
   * Worker behind every JDBC sample path; it builds a fresh JobContext and delegates to
   * FetchSampleData with the table reference built below.
   */
  private static SampleData getJDBCSampleDataCommon(
    ConfigurationService configurationService,
    String url,
    String user,
    String password,
    String db,
    String table,
    String driver,
    String userName
  ) {
    String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

    JobContext jobContext =
      ContextSingleton.createJobContext(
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

    String dbtable = db + "." + table;
    // The driver must be non-null here. With a PostgreSQL driver only the bare table is used, so
    // db "sales" and table "orders" give "orders" rather than "sales.orders".
    if (driver.contains("postgresql")) {
      dbtable = table;
    }

    SampleData sampleData = FetchSampleData.getJDBCSampleData(
      jobContext,
      url,
      user,
      password,
      dbtable,
      driver
    );

    return sampleData;
  }

  /**
   * Unlike the sample method, the caller passes an already combined dbtable, and no PostgreSQL
   * adjustment is applied to it.
   */
  public static FireSchema getJDBCSchema(
      final ConfigurationService configurationService,
      String url,
      String user,
      String password,
      String dbtable,
      String driver,
      String userName
  ) throws Exception {
    // In local mode userName is ignored and no impersonation happens.
    if (!configurationService.app_runOnCluster) {
      return getJDBCSchemaCommon(configurationService, url, user, password, dbtable, driver);
    }

    if (!configurationService.kerberos_enabled) {
      try {
        UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
        FireSchema schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
          @Override
          public FireSchema run() throws Exception {
            return getJDBCSchemaCommon(configurationService, url, user, password, dbtable, driver);
          }
        });
        return schema;
      } catch (Exception ex) {
        // Always rethrows, so the Kerberos block runs only when kerberos_enabled is true.
        NestedExceptionUtil.handleNestedException(ex);
      }
    }
    FireSchema schema = new FireSchema();
    try {
      UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
      schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
        @Override
        public FireSchema run() throws Exception {
          return getJDBCSchemaCommon(configurationService, url, user, password, dbtable, driver);
        }
      });
    } catch (Exception ex) {
      NestedExceptionUtil.handleNestedException(ex);
    }
    return schema;
  }
  
  /**
   * Worker for every JDBC schema path; it builds the JobContext and hands inference to
   * InferSchema.
   */
  private static FireSchema getJDBCSchemaCommon( ConfigurationService configurationService,
  String url,
  String user,
  String password,
  String dbtable,
  String driver) {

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

    FireSchema schema= InferSchema.getJDBCSchema(jobContext, url, user, password, dbtable, driver);

    return schema;
  }

  /**
   * Runs directly, without doAs, in every mode, so Kerberos and impersonation settings have no
   * effect on the Snowflake schema lookup.
   */
  public static FireSchema getSnowflakeSchema(
    ConfigurationService configurationService, String sfUrl,
    String user,
    String password,
    String sfDb,
    String sfTable,
    String driver,
    String sfSchema,
    String sfWarehouse,
    String oauthType) {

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

    // Here sfSchema is passed before driver, while the sample-data call below passes driver before
    // sfSchema; keep each order in step with the method it calls.
    return InferSchema.getSnowflakeSchema(
        jobContext,
        sfUrl,
        user,
        password,
        sfDb,
        sfTable,
        sfSchema,
        driver,
        sfWarehouse,
        oauthType
      );
  }

  public static SampleData getSnowflakeSampleData(
    ConfigurationService configurationService, String sfUrl,
    String sfUser,
    String sfPassword,
    String sfDb,
    String sfTable,
    String driver,
    String sfSchema,
    String sfWarehouse,
    String oauthType
  ) {

    String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

    JobContext jobContext =
      ContextSingleton.createJobContext(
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

    // Like the schema method, this reads under the current process identity regardless of cluster
    // or Kerberos settings.
    SampleData sampleData =
      FetchSampleData.getSnowflakeSampleData(
        jobContext,
        sfUrl,
        sfUser,
        sfPassword,
        sfDb,
        sfTable,
        driver,
        sfSchema,
        sfWarehouse,
        oauthType
      );

    return sampleData;
  }
}
