package fire.httpserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings are public mutable fields with defaults. Callers read them directly, so a field's value
 * at the moment of a call is what that call uses.
 */
public class ConfigurationService {
  private static String APP_SPARKSUBMITJAR = "/user/centos/fire-3.1.0/fire-core-lib/fire-core-3.1.0-jar-with-dependencies.jar";
  public boolean app_runOnCluster = false;
  public boolean app_impersonateUsers = true;   //  if false, we run all cluster jobs as a single effective user
  public String app_postMessageURL = "http://localhost:8080/messageFromSparkJob";
  /**
   * Assigning app_sparkSubmitJar leaves the static default unchanged for new instances.
   */
  public String app_sparkSubmitJar = APP_SPARKSUBMITJAR;
  public String app_nodesDir = "nodes";  // This is the location of Sparkflows nodes
  public boolean app_allowExecutionInEditor = true;
  public String app_workflowFilesDir = "/tmp/fire/workflows";
  public String app_vars = "";    // A semi-colon separated list of key-value pairs that defines global application variables
  public int app_local_execution_row_limit = 100; // The number of rows to be used on data sets for local execution (only applies to localhost runs)
  public String spark_master = "yarn";
  public String spark_deployMode="client";
  public String spark_executorMemory="1G";
  public String spark_numExecutors="";
  public String spark_executorCores="";
  /**
   * This value is passed straight to ContextSingleton.createJobContext when building the Spark
   * session.
   */
  public String spark_sql_context="HiveContext";
  public String spark_submit = "spark-submit";
  public String hdfs_namenodeURI = "hdfs://localhost:8020";
  public String hdfs_homeDir = "/user";
  public String hadoop_HADOOP_CONF_DIR = "/etc/hadoop/conf";
  public String hive_JDBC_DRIVER="org.apache.hive.jdbc.HiveDriver";
  public String hive_JDBC_DB_URL="jdbc:hive2://localhost:10000";
  public boolean kerberos_enabled=false;
  public String kerberos_keytab="";
  public String kerberos_principal="";
  public String kerberos_KERBEROS_REALM="";
  public String kerberos_KERBEROS_KDC="";
  public String kerberos_hiveServer2Principal="";
  public boolean databricks_enabled=false;  
  public String ldap_Order = "DB";
  public String ldap_URL = "ldap://localhost:10389";
  public String ldap_base = "dc=example,dc=com";
  public String ldap_userDn = "uid=john,ou=bindusers,dc=example,dc=com";
  public String ldap_password = "johnspassword";
  public String ldap_userSearchBase = "ou=sparkflow";
  public String ldap_userSearchFilter = "(uid={0})";
  public String ldap_groupSearchBase = "ou=groups";
  public String ldap_groupSearchFilter = "member={0}";
  
  // AWS s3 related variables
  public String aws_role = "";
  /**
   * This flag is boxed, unlike the other flags, so it can hold null, and unboxing it would then
   * throw NullPointerException.
   */
  public Boolean aws_enabled = false;
  public String aws_s3_endpoint_url = "";
  public String aws_s3_secret_key = "";
  public String aws_s3_access_key = "";
  
  // GCP related variables
  public boolean gcp_enabled = false;
  public String gcpJsonKeyFileContent = "";
  public String gcp_projectId = "";
  
  
  // Azure related variables
  public boolean azure_enabled = false;
  public String azure_homeDir = "";
  public String azure_client_id = "";
  public String azure_client_secret_key = "";
  public String azure_endpoint_url = "";
  public String azure_access_type = "servicePrincipal";
  public String azure_sas_token = "";
  public Map<String, String> azure_sas_tokens = new HashMap<>();  
  
  public boolean cloud_version = false;
  
  // openlineage related variables
  public boolean openLineage_enabled = false;
  public String openLineage_end_point = "";
  public String openLineage_spark_extraListeners = "";
  public String openLineage_transport_type = "";
  public String openlineage_facets_disabled = "";
  public String openlineage_debug_facet = "";  
  public String openlineage_nameSpace_name = "";
  
  // performance parameters
  public int perf_cache_numDataframesCachedUpper = 120;
  public int perf_cache_numDataframesCachedLower = 100;
  public int perf_cache_logMemoryEveryNRequests = 20;
  /**
   * 2100 seconds is 35 minutes. With steps of 300 seconds (5 minutes), five steps span 1500
   * seconds.
   */
  public int perf_cache_expireDataframeInSeconds=2100;
  public int perf_cache_expireDataframeInSecondsSteps=300;    // Aggressively expire once we are within this many seconds to the eviction time
  public int perf_cache_expireDataframeNumSteps=5;  // The number of steps inside the expireDataframeInSeconds and expireDataframeInSeconds+expireDataframeInSeconds steps that we have
  
  /**
   * Only these three fields are printed. getCSVSampleDataCommon logs this string, so anything
   * added here ends up in the log.
   */
  public String toString() {
    return "app_runOnCluster:" + app_runOnCluster +  ", aws_role: " + aws_role + " , aws_enabled: " + aws_enabled;
  }
  
}
