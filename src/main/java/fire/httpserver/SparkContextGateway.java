/*
 * Runs a workflow, or infers one node's output schema, on behalf of an application user and
 * returns the result to the HTTP layer. The synchronous entry points first rewrite dataset paths
 * in place through SparkPathUtil, then pick one of three modes: off-cluster, cluster with
 * Kerberos, or cluster without Kerberos. On the cluster, Hive-backed nodes are prefetched inside
 * UserGroupInformation.doAs, and then the shared "Common" method runs inside a second doAs, which
 * in Kerberos mode goes through a proxy user for userName. The Common methods build a JobContext
 * through ContextSingleton and set how far the run goes and whether it collects rows or a schema.
 * They then run WorkflowExecuteUtil.executeWorkflowLocally and read the outcome back from the
 * SynchronousWorkflowContext.
 */
package fire.httpserver;

import fire.context.DatabricksContextNew;
import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.nodes.hive.NodeHIVE;
import fire.nodes.iceberg.ReadIcebergTable;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static methods, and the logger is the only state the class holds; each call passes its
 * settings in through ConfigurationService or arguments.
 */
public class SparkContextGateway
{
    private static final Logger logger = LoggerFactory.getLogger(SparkContextGateway.class);

    /**
     * Being static synchronized, this shares the class lock with the other synchronized entry
     * points, so a sample read never overlaps a workflow run or schema inference started through
     * this class. Only the argument order changes on the way to SampleDataUtil.
     */
    public static synchronized SampleData getSampleDataForPath(ConfigurationService configurationService, DatabricksContextNew databricksContextNew, String path,
                                                               String delimiter, boolean header, String datasetType, FireSchema currentSchema, String userName, boolean dropSpecialCharacterInColumnNameBoolean) throws Exception {
        return SampleDataUtil.getSampleDataForPath(databricksContextNew,
                                                    configurationService,  path, delimiter, header, datasetType, currentSchema, userName, dropSpecialCharacterInColumnNameBoolean);
    }

    public static FireSchema getSchemaForPath(ConfigurationService configurationService,
                                              String path, String delimiter, String filterLinesContaining,
                                              boolean header, FireSchema currentSchema,
                                              String userName) throws Exception
    {
        return null;
    }


    /**
     * Asynchronous-style variant. Every setting arrives as an explicit argument rather than from
     * ConfigurationService fields, the job is marked RUNNING_LOCALLY, and nothing is returned, so
     * any results stay with the job context and its postback URL.
     */
    public static synchronized void executeWorkflowLocally(boolean isStreaming, String userName,
                                                           Workflow fireWorkflow, String homeDir, String hadoopConfDir,
                                                           String sql_context, String app_vars, String postbackurl, String jobid, boolean debug,
                                                           String hiveurl, String aws_role, boolean aws_enabled, boolean gcp_enabled,
                                                           String gcp_jsonKeyFile, String gcp_projectId, ConfigurationService configurationService) throws Exception
    {
        JobContext jobContext = null;
        // Fixed to false, so this path always builds an off-cluster context whatever
        // ConfigurationService says.
        boolean runOnCluster = false;

        // update the context
        jobContext =    ContextSingleton.createJobContext(runOnCluster, homeDir, hadoopConfDir,
                                                          JobContext.RUNNING_LOCALLY,
                                                          sql_context, app_vars, postbackurl, jobid, hiveurl,
                                                          aws_role, aws_enabled, gcp_enabled,gcp_jsonKeyFile,
                                                          gcp_projectId, configurationService);
        // Set after creation because createJobContext takes no debug argument; the workflow's
        // category is copied the same way just below.
        jobContext.debug = debug;

        // update category
        jobContext.category = fireWorkflow.category;

        // execute the workflow
        WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow, isStreaming);
    }

    /**
     * The caller's Workflow is mutated: each dataset node's path is replaced before the run. The
     * run stops at nodeId, and the returned list holds the result JSON strings collected by the
     * synchronous workflow context.
     */
    public static synchronized ArrayList<String> executeWorkflowLocallySynchronous( String userName, ConfigurationService configurationService, DatabricksContextNew databricksContext,
            Workflow fireWorkflow, boolean isStreaming, int nodeId  ) throws Exception
    {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

        // update the path if the dataset is pointing to an HDFS
        ArrayList<NodeDataset> arrayList = fireWorkflow.datasetNodes();

        for( int i = 0; i < arrayList.size(); ++i )
        {
            NodeDataset nodeDataset = arrayList.get(i);
            // A lower-cased, trimmed copy is used only for the prefix test, so "HIVE:db.t" is also
            // skipped, while the untouched original path is what gets rewritten.
            String temp = nodeDataset.path.toLowerCase().trim();

            // Only "hive:" paths are exempt here. Unlike inferOutputSchemaOfNode, "databricks:"
            // paths still go through getSparkPath.
            if( ! temp.startsWith("hive:") )
            {
                // Example on the cluster: "/data/x.csv" becomes "hdfs:/data/x.csv", and splitting
                // on ':' leaves "/data/x.csv", so the result is hdfs_namenodeURI + "/data/x.csv".
                // Off the cluster the path comes back unchanged.
                String newPath = SparkPathUtil.getSparkPath(configurationService, nodeDataset.path, userName);
                nodeDataset.path = newPath;
            }
        }

        // run the workflow
        ArrayList<String> resultJson = null;

        // Off-cluster mode uses no doAs, so the run happens under the identity of the current JVM
        // process.
        if( ! configurationService.app_runOnCluster ) // if application should be running on a local machine
        {
            resultJson = executeWorkflowLocallySynchronousCommon(fireWorkflow, userName, configurationService, databricksContext, isStreaming, nodeId, hadoopConfDir );
            return resultJson;
        }

        // By this point app_runOnCluster is known to be true, so only kerberos_enabled decides
        // between the two cluster modes.
        if( configurationService.app_runOnCluster && configurationService.kerberos_enabled )
        {
            resultJson = executeWorkflowLocallySynchronousKerberos(fireWorkflow, userName, configurationService, databricksContext, isStreaming, nodeId, hadoopConfDir );
            return resultJson;
        }

        // configurationService.app_runOnCluster && kerberos not enabled
        resultJson = executeWorkflowLocallySynchronousNonKerberos(fireWorkflow, userName, configurationService, databricksContext, isStreaming, nodeId );
        return resultJson;
    }

    /**
     * This is reached only when kerberos_enabled is false, so the Hive fetches below receive false
     * for that flag. hadoopConfDir is recomputed here instead of being passed in. Each phase's
     * exception goes to NestedExceptionUtil.handleNestedException; if that call returns normally,
     * the method carries on with resultJson as it stood.
     */
    private static ArrayList<String> executeWorkflowLocallySynchronousNonKerberos(  final Workflow fireWorkflow, final String userName,final ConfigurationService configurationService, final DatabricksContextNew databricksContext, final boolean isStreaming, final int nodeId ) throws Exception
    {
        final String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        ArrayList<String> resultJson = new ArrayList<String>();

        // get userGroupInformation from UserGroupInformation
        UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);

        // get data from HIVE
        // this is being performed as the userName
        try
        {
            // The prefetch action always returns null, so resultJson is null after this phase;
            // only the second doAs supplies real results.
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>()
            {
                public ArrayList<String> run() throws Exception
                {
                    JobContext jobContext=null;

                    // populate HIVE data
                    ArrayList<Node> nodes = fireWorkflow.nodes;

                    for( int i = 0; i < nodes.size(); ++i )
                    {
                        Node node = nodes.get(i);

                        // Pattern-matching instanceof binds nodeHIVE, so the fetch runs as the UGI
                        // user on each Hive node, one at a time, in workflow order.
                        if( node instanceof NodeHIVE nodeHIVE )
                        {
                            nodeHIVE.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
                        }

                        // Iceberg reads are prefetched only when catalogType() equals exactly
                        // "hive". Because the match is case-sensitive, "HIVE" or other catalogs
                        // are left to the workflow run.
                        if( node instanceof ReadIcebergTable nodeIcebergTable && nodeIcebergTable.catalogType().equals("hive") )
                        {
                            nodeIcebergTable.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
                        }
                    }
                    return null;
                }
            });
        }

        catch( Exception ex )
        {
            NestedExceptionUtil.handleNestedException(ex);
        }

        // Now run the application
        try
        {
            // Running Common inside doAs means the context creation, HDFS reads and Spark work of
            // the run all happen as the UGI user.
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
                public ArrayList<String> run() throws Exception
                {
                    return SparkContextGateway.executeWorkflowLocallySynchronousCommon(fireWorkflow, userName, configurationService, databricksContext, isStreaming, nodeId, hadoopConfDir );
                }
            });
        }
        catch( Exception ex )
        {
            NestedExceptionUtil.handleNestedException(ex);
        }

        return resultJson;
    }

    /**
     * Rebuilds jobContext.allParameters from a space-separated list of key=value pairs. Example: "
     * a=1  b=2 c x=y=z =v" yields a=1, b=2 and the empty key "" mapped to v. The empty token
     * between the two spaces is skipped, "c" splits into 1 part, "x=y=z" into 3, and both are
     * dropped. "k=" also splits into 1 part, because String.split drops trailing empty strings, so
     * it is dropped too.
     */
    public static void updateJobContextParameters( JobContext jobContext, String app_vars )
    {
        // Cleared before any check, so a null or blank app_vars leaves the map empty rather than
        // keeping values from an earlier run.
        jobContext.allParameters.clear();

        if( app_vars == null )
            return;

        app_vars = app_vars.trim();

        if( app_vars.length() == 0 )
            return;

        // The separator is a single space, so a tab or newline does not end a pair; "a=1\tb=2"
        // becomes one token with 2 '=' parts... more exactly 3 parts, and is dropped.
        String[] vararr = app_vars.split(" ");

        if( vararr.length == 0 )
            return;

        for( int i = 0 ; i < vararr.length; ++i )
        {
            String temp = vararr[i];
            temp = temp.trim();

            if( temp.length() == 0 )
                continue;

            String[] keyvalue = temp.split("=");

            // Exactly one '=' is required; a value containing '=' cannot be expressed in this
            // format.
            if( keyvalue.length != 2 )
                continue;

            jobContext.allParameters.put( keyvalue[0], keyvalue[1]);
        }
    }

    /**
     * Shared by all three result modes and runs under whatever identity the caller set up. The
     * createJobContext call here is the overload without postback URL, job id or Hive URL. The
     * final cast requires jobContext.workflowctx() to be a SynchronousWorkflowContext; any other
     * context type would throw ClassCastException.
     */
    private static ArrayList<String> executeWorkflowLocallySynchronousCommon( Workflow fireWorkflow, String userName,
                                                                             ConfigurationService configurationService, DatabricksContextNew databricksContext,
                                                                     boolean isStreaming, int nodeId, String hadoopConfDir ) throws Exception
    {
        JobContext jobContext = null;

        logger.info("SparkContextGateway: executeWorkflowLocallySynchronousCommon.");
        logger.info("ConfigurationService:" + configurationService.toString() );

        // update the context with this nodeId
        jobContext =    ContextSingleton.createJobContext( configurationService.app_runOnCluster,  configurationService.hdfs_homeDir, hadoopConfDir,
                                                    JobContext.RUNNING_LOCALLY_SYNCHRONOUS,
                                                    configurationService.spark_sql_context,  configurationService.app_vars,  configurationService.aws_role,
                                                    configurationService.aws_enabled, configurationService.gcp_enabled,
                                                    configurationService.gcpJsonKeyFileContent, configurationService.gcp_projectId,
                                                    configurationService );

        // These Hive connection settings and userName are copied onto the context so nodes reached
        // during the run can open their own Hive connections as the same user.
        jobContext.kerberos_enabled = configurationService.kerberos_enabled;
        jobContext.JDBC_DB_URL = configurationService.hive_JDBC_DB_URL;
        jobContext.JDBC_DRIVER = configurationService.hive_JDBC_DRIVER;
        jobContext.userName   = userName;
        jobContext.kerberos_hiveServer2Principal = configurationService.kerberos_hiveServer2Principal;

        // The run stops at this node, and gettingOutputSchemaOfNode false means results are
        // collected, not a schema.
        jobContext.executeTillNodeId = nodeId;
        jobContext.gettingOutputSchemaOfNode = false;
        // The row cap for collected results comes from configuration, whereas schema inference
        // fixes it at 20.
        jobContext.numRowsForLocallySynchronous = configurationService.app_local_execution_row_limit;
        logger.info("Setting databricksContext in JobContext");
        // A null Databricks context is only logged; the run goes ahead and stores null on the job
        // context.
        if(databricksContext == null){
            logger.info("databricksContext is null");
        }
        jobContext.databricksContext = databricksContext;

        // populate HIVE data
         ArrayList<Node> nodes = fireWorkflow.nodes;

        for( int i = 0; i < nodes.size(); ++i )
        {
            Node node = nodes.get(i);

            // In the cluster modes this prefetch runs a second time here, now inside the run's
            // doAs; in off-cluster mode this is the only Hive prefetch.
            if( node instanceof NodeHIVE nodeHIVE )
            {
                nodeHIVE.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
            }

            if( node instanceof ReadIcebergTable nodeIcebergTable && nodeIcebergTable.catalogType().equals("hive") )
            {
                nodeIcebergTable.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
            }

        }

        // execute the workflow
        WorkflowExecuteUtil.executeWorkflowLocally( jobContext, fireWorkflow, isStreaming);

        // return resultsJson from the synchronousWorkflowContext
        return ((SynchronousWorkflowContext)jobContext.workflowctx()).resultsJson;
    }

    /**
     * The Hive prefetch runs as the Kerberos login identity returned by UserUtil, with
     * kerberos_enabled and the HiveServer2 principal passed through. Only afterwards is the UGI
     * wrapped as a proxy for userName. That order is needed because the Hive fetch must
     * authenticate as the Kerberos principal itself, while the workflow run must act as the
     * application user.
     */
    private static ArrayList<String> executeWorkflowLocallySynchronousKerberos( Workflow fireWorkflow, String userName,
                                                                          ConfigurationService configurationService, DatabricksContextNew databricksContext,
                                                                          boolean isStreaming, int nodeId, String hadoopConfDir ) throws Exception
    {
        logger.info("Executing fetchDataFromHIVEForLocallySynchronous");
        // Placeholder only; it is replaced by null from the prefetch and then by the run's result
        // list.
        ArrayList<String> resultJson = new ArrayList<String>();

        // get userGroupInformation from UserGroupInformation
        UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false /* test kerberos */, userName);

        // get data from HIVE
        // this is being performed as the KerberosUserName

        try
        {
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
                public ArrayList<String> run() throws Exception
                {
                    JobContext jobContext=null;

                    // populate HIVE data
                    ArrayList<Node> nodes = fireWorkflow.nodes;

                    for( int i = 0; i < nodes.size(); ++i )
                    {
                        Node node = nodes.get(i);

                        if( node instanceof NodeHIVE nodeHIVE )
                        {
                            nodeHIVE.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
                        }

                        if( node instanceof ReadIcebergTable nodeIcebergTable && nodeIcebergTable.catalogType().equals("hive") )
                        {
                            nodeIcebergTable.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
                        }
                    }
                    return null;
                }
            });
        }
        catch( Exception ex )
        {
            NestedExceptionUtil.handleNestedException(ex);
        }

        // Now run the application
        logger.info("Setting Proxy User in ugi");
        // Hadoop's createProxyUser makes a UGI whose effective user is userName and whose real
        // user is the Kerberos login, so later HDFS and Spark access is performed on behalf of
        // userName. The cluster has to allow that impersonation for the doAs below to succeed.
        ugi = UserGroupInformation.createProxyUser(userName, ugi);

        logger.info("Finally running the workflow in locally synchronous");
        try
        {
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
                public ArrayList<String> run() throws Exception
                {
                    return SparkContextGateway.executeWorkflowLocallySynchronousCommon(fireWorkflow, userName, configurationService, databricksContext, isStreaming, nodeId, hadoopConfDir );
                }
            });
        }
        catch( Exception ex )
        {
            NestedExceptionUtil.handleNestedException(ex);
        }

        logger.info("Successfully finished execution");
        return resultJson;
    }

    /**
     * Uses the same path rewrite and three-way dispatch as the result path but returns a
     * FireSchema. The Databricks context is built from the parameters map here rather than passed
     * in, and parameters is forwarded unchanged to every mode.
     */
    public static synchronized FireSchema inferOutputSchemaOfNode( String userName, ConfigurationService configurationService,
                                                   Workflow fireWorkflow,  boolean isStreaming, int nodeId, HashMap<String, String> parameters  ) throws Exception
    {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

        // update the path if the dataset is pointing to an HDFS
        ArrayList<NodeDataset> arrayList = fireWorkflow.datasetNodes();

        for( int i = 0; i < arrayList.size(); ++i )
        {
            NodeDataset nodeDataset = arrayList.get(i);
            String temp = nodeDataset.path.toLowerCase().trim();

            // Both "hive:" and "databricks:" sources keep their paths, checked case-insensitively
            // on the trimmed copy; every other dataset path is rewritten in place.
            if( ! (temp.startsWith("hive:") || temp.startsWith("databricks:")) )
            {
                String newPath = SparkPathUtil.getSparkPath(configurationService, nodeDataset.path, userName);
                nodeDataset.path = newPath;
            }
        }

        // run the workflow
        FireSchema schema=null;

        if( ! configurationService.app_runOnCluster ) // if application should be running on a local machine
        {
            schema = inferOutputSchemaOfNodeCommon(  fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir, parameters );
            return schema;
        }

        // app_runOnCluster is already true here, so kerberos_enabled alone picks the Kerberos or
        // plain-UGI branch.
        if( configurationService.app_runOnCluster && configurationService.kerberos_enabled )
        {
            schema = inferOutputSchemaOfNodeKerberos( fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir, parameters );
            return schema;
        }

        // configurationService.app_runOnCluster && kerberos not enabled
        schema = inferOutputSchemaOfNodeNonKerberos( fireWorkflow, userName, configurationService,   isStreaming, nodeId, parameters );
        return schema;

    }

    /**
     * Same two-phase doAs as the result path, using a UGI that has no Kerberos login. If the
     * second phase fails and the handler returns normally, the FireSchema created before it is
     * returned, still in its default state.
     */
    private static FireSchema inferOutputSchemaOfNodeNonKerberos(  final Workflow fireWorkflow, final String userName,
                                                                  final ConfigurationService configurationService,
                                                  final boolean isStreaming, final int nodeId, HashMap<String, String> parameters ) throws Exception
    {
        final String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        ArrayList<String> resultJson = new ArrayList<String>();

        // get userGroupInforation from UserGroupInformation
        UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);

        // get data from HIVE
        // this is being performed as the userName
        try
        {
            // The prefetch's null result lands in resultJson, which plays no part in the schema
            // returned.
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
                public ArrayList<String> run() throws Exception
                {
                    // populate HIVE data
                    ArrayList<Node> nodes = fireWorkflow.nodes;

                    for( int i = 0; i < nodes.size(); ++i )
                    {
                        Node node = nodes.get(i);

                        if( node instanceof NodeHIVE nodeHIVE )
                        {
                            nodeHIVE.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
                        }

                        if( node instanceof ReadIcebergTable nodeIcebergTable && nodeIcebergTable.catalogType().equals("hive") )
                        {
                            nodeIcebergTable.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
                        }
                    }
                    return null;
                }
            });
        }

        catch( Exception ex )
        {
            NestedExceptionUtil.handleNestedException(ex);
        }

        // Now run the application
        FireSchema schema = new FireSchema();

        try
        {
            // Schema inference runs inside doAs, so reading sources to derive the schema uses the
            // UGI user's permissions.
            schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
                public FireSchema run() throws Exception
                {
                    return SparkContextGateway.inferOutputSchemaOfNodeCommon(fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir, parameters );
                }
            });
        }
        catch( Exception ex )
        {
            NestedExceptionUtil.handleNestedException(ex);
        }

        return schema;
    }

    /**
     * Reads the keys databricksUserName, databricksPassword and databricksJDBCUrl. A missing key
     * leaves that field null, because HashMap.get returns null. parameters itself must not be
     * null, or the first get throws NullPointerException.
     */
    public static DatabricksContextNew createDatabricksContext(HashMap<String, String> parameters){
        DatabricksContextNew databricksContext = new DatabricksContextNew();
        databricksContext.userName = parameters.get("databricksUserName");
        databricksContext.password = parameters.get("databricksPassword");
        databricksContext.jdbcUrl  = parameters.get("databricksJDBCUrl");
        return databricksContext;
    }

    /**
     * Builds the context like the result path, but sets gettingOutputSchemaOfNode to true so the
     * run to nodeId records the node's output schema instead of result rows. Unlike the result
     * Common method it prefetches no Hive data itself, so in off-cluster mode no Hive prefetch
     * happens before schema inference.
     */
    private static FireSchema inferOutputSchemaOfNodeCommon(Workflow fireWorkflow, String userName,
                                                            ConfigurationService configurationService,
                                            boolean isStreaming, int nodeId, String hadoopConfDir, HashMap<String, String> parameters  ) throws Exception
    {
        JobContext jobContext = null;

        // update the context with this nodeId
        logger.info("ConfigurationService:" + configurationService.toString() );
        jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, hadoopConfDir,
                JobContext.RUNNING_LOCALLY_SYNCHRONOUS,
                configurationService.spark_sql_context, configurationService.app_vars, configurationService.aws_role,
                configurationService.aws_enabled, configurationService.gcp_enabled,
                configurationService.gcpJsonKeyFileContent, configurationService.gcp_projectId,
                configurationService );

        // A fresh Databricks context is built on every call from the request parameters and
        // replaces whatever the factory put on the job context.
        DatabricksContextNew databricksContext = createDatabricksContext(parameters);
        jobContext.databricksContext = databricksContext;

        jobContext.kerberos_enabled = configurationService.kerberos_enabled;
        jobContext.JDBC_DB_URL = configurationService.hive_JDBC_DB_URL;
        jobContext.JDBC_DRIVER = configurationService.hive_JDBC_DRIVER;
        jobContext.userName   = userName;
        jobContext.kerberos_hiveServer2Principal = configurationService.kerberos_hiveServer2Principal;

        jobContext.executeTillNodeId = nodeId;
        jobContext.gettingOutputSchemaOfNode = true;
        // The sample size for schema inference is fixed at 20 rows and ignores
        // app_local_execution_row_limit.
        jobContext.numRowsForLocallySynchronous = 20;

        // execute the workflow
        // populate the outputSchema parameter of job context

        WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow, isStreaming);

        // return schema from the synchronousWorkflowContext
        return ((SynchronousWorkflowContext)jobContext.workflowctx()).outputSchema;
    }

    /**
     * Mirrors executeWorkflowLocallySynchronousKerberos. Hive is prefetched as the Kerberos login,
     * then the schema run goes through a proxy UGI for userName. The initial empty FireSchema is
     * what the method returns if the second phase fails and the handler does not rethrow.
     */
    private static FireSchema inferOutputSchemaOfNodeKerberos( Workflow fireWorkflow, String userName, ConfigurationService configurationService,
                                           boolean isStreaming, int nodeId, String hadoopConfDir, HashMap<String, String> parameters ) throws Exception
    {
        FireSchema schema = new FireSchema();
        ArrayList<String> resultJson = new ArrayList<String>();

        // get userGroupInforation from UserGroupInformation
        UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false /* test kerberos */, userName);

        // get data from HIVE
        // this is being performed as the KerberosUserName
        try
        {
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
                public ArrayList<String> run() throws Exception
                {
                    JobContext jobContext = null;

                    // populate HIVE data
                    ArrayList<Node> nodes = fireWorkflow.nodes;

                    for( int i = 0; i < nodes.size(); ++i )
                    {
                        Node node = nodes.get(i);

                        if( node instanceof NodeHIVE nodeHIVE )
                        {
                            nodeHIVE.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
                        }

                        if( node instanceof ReadIcebergTable nodeIcebergTable && nodeIcebergTable.catalogType().equals("hive") )
                        {
                            nodeIcebergTable.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled, configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL, userName, configurationService.kerberos_hiveServer2Principal, 20 );
                        }
                    }
                    return null;
                }
            });
        }
        catch( Exception ex )
        {
            NestedExceptionUtil.handleNestedException(ex);
        }

        // Now run the application
        ugi = UserGroupInformation.createProxyUser(userName, ugi);
        try
        {
            // The proxy UGI makes the schema run read sources as userName, and its result replaces
            // the default schema.
            schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
                public FireSchema run() throws Exception
                {
                    JobContext jobContext = null;
                    return SparkContextGateway.inferOutputSchemaOfNodeCommon(fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir, parameters );
                }
            });
        }
        catch( Exception ex )
        {
            NestedExceptionUtil.handleNestedException(ex);
        }


        // Returns either the inferred schema or, after a handled failure, the default FireSchema
        // created at the start of this method.
        return schema;
    }

}
