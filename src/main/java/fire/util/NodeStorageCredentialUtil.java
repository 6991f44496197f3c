package fire.util;

import fire.context.JobContext;
import fire.httpserver.ConfigurationService;
import fire.httpserver.ContextSingleton;
import fire.workflowengine.Node;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * This utility copies the credentials of a node's storage connection into the runtime
 * of the component that reads the associated table, so that the component no longer
 * depends on the default credentials of the job environment.
 * <p>
 * Two targets are supported :
 * <ul>
 *   <li><b>Spark DataFrame.load</b> : {@link #applyNodeStorageCredentials(JobContext, Node)}
 *       sets the filesystem options on the hadoop configuration of the current spark session,
 *       scoped to the bucket of the node for S3 when the node path names a bucket.</li>
 *   <li><b>Schema inference</b> : {@link #applyNodeStorageCredentials(ConfigurationService, Node)}
 *       sets the storage credentials directly on the configuration used to infer the schema.</li>
 * </ul>
 */
public class NodeStorageCredentialUtil {

    private static final Logger logger = LoggerFactory.getLogger(NodeStorageCredentialUtil.class);

    private static final String AWS_AUTH_IAM_ROLE = "IAM_ROLE";
    private static final String AWS_AUTH_DEFAULT_CREDENTIAL_CHAIN = "DEFAULT_CREDENTIAL_CHAIN";

    private static final Pattern S3_BUCKET_PATTERN =
            Pattern.compile("^s3[an]?://([^/]+)");

    private NodeStorageCredentialUtil() {
    }

    /**
     * Applies the node's storage connection credentials on the hadoop configuration of the
     * current spark session. This allows Spark DataFrame.load to read node specific
     * locations without depending on the default credentials of the job environment.
     * <p>
     * For S3 the credentials are applied per bucket when the node path names one :
     * fs.s3a.bucket.&lt;bucket&gt;.* overrides the global fs.s3a.* for the node bucket only.
     * Otherwise the global fs.s3a.* properties are set.
     */
    public static void applyNodeStorageCredentials(JobContext jobContext, Node node) {
        // Returns without a trace when there is nothing to apply.
        if (node == null || jobContext == null || !node.hasStorageConnectionCredentials()) {
            return;
        }

        // Any Throwable is logged and swallowed, so a credential failure never stops the caller.
        // The read then runs with whatever configuration is already set.
        try {
            SparkSession spark = getExistingSession();
            if (spark == null) {
                logger.debug("Node {} : no spark session running, the storage connection credentials are not applied", node.id);
                return;
            }
            // This is the session-wide configuration, so every value set below stays in effect for
            // later reads in the same session.
            Configuration conf = spark.sparkContext().hadoopConfiguration();

            String path = getNodePath(node);
            // The three providers are independent, and each returns early when its fields are
            // incomplete. One node can therefore configure several of them.
            applyAwsS3Credentials(conf, node, path);
            applyAdlsGen2Credentials(conf, node);
            applyGcsCredentials(conf, node);

        } catch (Throwable throwable) {
            logger.error("Node " + node.id + " : failed to apply the credentials of its storage connection : "
                    + throwable.getMessage(), throwable);
        }
    }

    /**
     * Applies the node's storage connection credentials on the configuration used for
     * schema inference. The credentials are set directly on the ConfigurationService.
     */
    public static void applyNodeStorageCredentials(ConfigurationService configurationService, Node node) {
        if (configurationService == null || node == null || !node.hasStorageConnectionCredentials()) {
            return;
        }

        // AWS S3
        boolean hasAwsKeys = isNotEmpty(node.storageAwsAccessKeyId) && isNotEmpty(node.storageAwsSecretKey);
        // Keys take precedence over the role here. A role needs both the IAM_ROLE type and an ARN.
        boolean hasAwsRole = AWS_AUTH_IAM_ROLE.equalsIgnoreCase(node.storageAwsAuthenticationType)
                && isNotEmpty(node.storageAwsRoleArn);

        if (hasAwsKeys) {
            configurationService.aws_enabled = true;
            configurationService.aws_s3_access_key = node.storageAwsAccessKeyId;
            configurationService.aws_s3_secret_key = node.storageAwsSecretKey;
            // The other mode's fields are blanked so the configuration never carries keys and a
            // role at the same time.
            configurationService.aws_role = "";
            // Without a node endpoint, the endpoint already configured is kept.
            if (isNotEmpty(node.storageAwsEndPointUrl)) {
                configurationService.aws_s3_endpoint_url = node.storageAwsEndPointUrl;
            }
            logger.info("Node {} : schema inference will use the access key of its storage connection", node.id);

        } else if (hasAwsRole) {
            configurationService.aws_enabled = true;
            configurationService.aws_role = node.storageAwsRoleArn;
            configurationService.aws_s3_access_key = "";
            configurationService.aws_s3_secret_key = "";
            logger.info("Node {} : schema inference will use the IAM role {} of its storage connection", node.id, node.storageAwsRoleArn);
        }

        // Azure ADLS gen2
        if (isNotEmpty(node.storageAzureStorageAccount)
                && isNotEmpty(node.storageAzureClientId)
                && isNotEmpty(node.storageAzureClientSecret)
                && isNotEmpty(node.storageAzureEndPointUrl)) {

            configurationService.azure_enabled = true;
            configurationService.azure_client_id = node.storageAzureClientId;
            configurationService.azure_client_secret_key = node.storageAzureClientSecret;
            configurationService.azure_endpoint_url = node.storageAzureEndPointUrl;
            configurationService.azure_access_type = isNotEmpty(node.storageAzureAccessType)
                    ? node.storageAzureAccessType : "servicePrincipal";
            // Without a node file system, the home directory already configured is kept.
            if (isNotEmpty(node.storageAzureFileSystem)) {
                configurationService.azure_homeDir =
                        "abfs://" + node.storageAzureFileSystem + "@" + node.storageAzureStorageAccount + ".dfs.core.windows.net";
            }
            logger.info("Node {} : schema inference will use the service principal of its storage connection for account '{}'",
                    node.id, node.storageAzureStorageAccount);
        }

        // GCP GCS
        if (isNotEmpty(node.storageGcpJsonKeyFileContent)) {
            configurationService.gcp_enabled = true;
            configurationService.gcpJsonKeyFileContent = node.storageGcpJsonKeyFileContent;
            // Without a node project id, the project already configured is kept.
            if (isNotEmpty(node.storageGcpProjectId)) {
                configurationService.gcp_projectId = node.storageGcpProjectId;
            }
            logger.info("Node {} : schema inference will use the service account of its storage connection for project '{}'",
                    node.id, node.storageGcpProjectId);
        }
    }

    /**
     * Configures the hadoop S3A filesystem connector for AWS S3 buckets so that the node
     * reads with its own credentials. When the node path names a bucket, per-bucket properties
     * (fs.s3a.bucket.&lt;bucket&gt;.*) override the global fs.s3a.* properties for that bucket only;
     * otherwise the global fs.s3a.* properties are set.
     */
    private static void applyAwsS3Credentials(Configuration conf, Node node, String path) {
        // Here the authentication type decides first: IAM_ROLE with an ARN, then
        // DEFAULT_CREDENTIAL_CHAIN, then keys. An ARN with any other type never selects a role.
        boolean hasAwsKeys = isNotEmpty(node.storageAwsAccessKeyId) && isNotEmpty(node.storageAwsSecretKey);
        boolean hasAwsRole = isNotEmpty(node.storageAwsRoleArn);
        boolean hasDefaultChain = AWS_AUTH_DEFAULT_CREDENTIAL_CHAIN.equalsIgnoreCase(node.storageAwsAuthenticationType);

        if (!hasAwsKeys && !hasAwsRole && !hasDefaultChain) {
            return;
        }

        String bucket = extractS3Bucket(path);
        // For example, bucket sales gives keys such as fs.s3a.bucket.sales.access.key. Without a
        // bucket, the global fs.s3a keys are set and affect every bucket.
        String prefix = isNotEmpty(bucket) ? ("fs.s3a.bucket." + bucket + ".") : "fs.s3a.";

        if (AWS_AUTH_IAM_ROLE.equalsIgnoreCase(node.storageAwsAuthenticationType) && hasAwsRole) {
            conf.set(prefix + "aws.credentials.provider", "org.apache.hadoop.fs.s3a.auth.AssumedRoleCredentialProvider");
            // The role is assumed using the credentials of the container the job runs in.
            conf.set(prefix + "assumed.role.credentials.provider", "com.amazonaws.auth.EC2ContainerCredentialsProviderWrapper");
            conf.set(prefix + "assumed.role.arn", node.storageAwsRoleArn);
            logger.info("Node {} : using the IAM role {} for bucket '{}'", node.id, node.storageAwsRoleArn, bucket);

        } else if (AWS_AUTH_DEFAULT_CREDENTIAL_CHAIN.equalsIgnoreCase(node.storageAwsAuthenticationType)) {
            conf.set(prefix + "aws.credentials.provider", "com.amazonaws.auth.DefaultAWSCredentialsProviderChain");
            logger.info("Node {} : using the AWS default credential chain for bucket '{}'", node.id, bucket);

        } else if (hasAwsKeys) {
            conf.set(prefix + "aws.credentials.provider", "org.apache.hadoop.fs.s3a.SimpleAWSCredentialsProvider");
            conf.set(prefix + "access.key", node.storageAwsAccessKeyId);
            conf.set(prefix + "secret.key", node.storageAwsSecretKey);
            logger.info("Node {} : using the access key of its storage connection for bucket '{}'", node.id, bucket);

        } else {
            // Returning here leaves the cache flag, endpoint and region untouched.
            return;
        }

        // Bypass the S3A FileSystem cache : once cache is disabled, the configuration
        // (and consequently the credentials) is taken into account for every new connection.
        conf.setBoolean("fs.s3a.impl.disable.cache", true);

        // Endpoint and region use the same prefix, so they are scoped to the bucket as well.
        if (isNotEmpty(node.storageAwsEndPointUrl)) {
            conf.set(prefix + "endpoint", node.storageAwsEndPointUrl);
        }
        if (isNotEmpty(node.storageAwsRegion)) {
            conf.set(prefix + "endpoint.region", node.storageAwsRegion);
        }
    }

    /**
     * Configures the hadoop ABFS filesystem connector for Azure Data Lake Storage gen2 so that
     * the node reads with the service principal of its storage connection.
     */
    private static void applyAdlsGen2Credentials(Configuration conf, Node node) {
        if (!isNotEmpty(node.storageAzureStorageAccount)
                || !isNotEmpty(node.storageAzureClientId)
                || !isNotEmpty(node.storageAzureClientSecret)
                || !isNotEmpty(node.storageAzureEndPointUrl)) {
            return;
        }

        // The keys include the full account host, so several accounts can hold separate
        // credentials in the same session, e.g.
        // fs.azure.account.auth.type.acct.dfs.core.windows.net.
        String account = node.storageAzureStorageAccount.trim() + ".dfs.core.windows.net";
        conf.set("fs.azure.account.auth.type." + account, "OAuth");
        conf.set("fs.azure.account.oauth.provider.type." + account,
                "org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider");
        conf.set("fs.azure.account.oauth2.client.id." + account, node.storageAzureClientId);
        conf.set("fs.azure.account.oauth2.client.secret." + account, node.storageAzureClientSecret);
        conf.set("fs.azure.account.oauth2.client.endpoint." + account, node.storageAzureEndPointUrl);
        // Both the plain and the TLS scheme bypass the cache, so the new credentials apply
        // whichever scheme the path uses.
        conf.setBoolean("fs.abfs.impl.disable.cache", true);
        conf.setBoolean("fs.abfss.impl.disable.cache", true);
        logger.info("Node {} : using the service principal of its storage connection for storage account '{}'",
                node.id, account);
    }

    /**
     * Configures the hadoop GCS filesystem connector so that the node reads with the
     * service account of its storage connection.
     */
    private static void applyGcsCredentials(Configuration conf, Node node) {
        if (!isNotEmpty(node.storageGcpJsonKeyFileContent)) {
            return;
        }

        try {
            // The GCS keys are global, not per bucket, so a second project replaces the first. The
            // conflict is only logged.
            String existingProjectId = conf.get("fs.gs.project.id", "");
            if (isNotEmpty(existingProjectId) && isNotEmpty(node.storageGcpProjectId)
                    && !existingProjectId.equals(node.storageGcpProjectId)) {
                logger.warn("Node {} : the session already reads GCS with project '{}', overriding it with '{}'. "
                        + "The GCS connector cannot hold credentials for two projects at once.",
                        node.id, existingProjectId, node.storageGcpProjectId);
            }

            // The connector is given a key file path, not the key content. If writing the file
            // fails, none of the GCS keys below are set.
            String keyFilePath = ContextSingleton.createPrivateKeyFile(node.storageGcpJsonKeyFileContent);
            conf.set("google.cloud.auth.service.account.json.keyfile", keyFilePath);
            if (isNotEmpty(node.storageGcpProjectId)) {
                conf.set("fs.gs.project.id", node.storageGcpProjectId);
            }
            conf.set("fs.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem");
            conf.set("fs.AbstractFileSystem.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFS");
            conf.setBoolean("fs.gs.impl.disable.cache", true);
            logger.info("Node {} : using the service account of its storage connection for project '{}'",
                    node.id, node.storageGcpProjectId);
        } catch (Exception ex) {
            logger.error("Node " + node.id + " : failed to write the GCP key file : " + ex.getMessage(), ex);
        }
    }

    /**
     * Prefers the session active on this thread, then the default one. A session is never created
     * here.
     */
    private static SparkSession getExistingSession() {
        Option<SparkSession> active = SparkSession.getActiveSession();
        if (active.isDefined()) {
            return active.get();
        }
        Option<SparkSession> defaultSession = SparkSession.getDefaultSession();
        if (defaultSession.isDefined()) {
            return defaultSession.get();
        }
        return null;
    }

    /**
     * Extracts the bucket name from an s3:// path : s3://bucket/prefix -> bucket.
     */
    static String extractS3Bucket(String path) {
        // An empty result makes the caller fall back to the global fs.s3a keys.
        if (!isNotEmpty(path)) {
            return "";
        }
        // A path with any other scheme also yields an empty bucket.
        Matcher matcher = S3_BUCKET_PATTERN.matcher(path.trim());
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Returns the 'path' field of the node, without depending on a specific node personality.
     */
    private static String getNodePath(Node node) {
        try {
            // getField sees only public fields, inherited ones included. Node types without a
            // public path field give an empty path.
            Field field = node.getClass().getField("path");
            Object value = field.get(node);
            return value == null ? "" : value.toString();
        } catch (NoSuchFieldException ex) {
            return "";
        } catch (Exception ex) {
            logger.debug("Could not read the path of node {} : {}", node.id, ex.getMessage());
            return "";
        }
    }

    /**
     * A value made only of whitespace counts as empty.
     */
    private static boolean isNotEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
