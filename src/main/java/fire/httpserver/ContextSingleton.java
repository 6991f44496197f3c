/*
 * Builds a JobContext for a Spark job, then writes cloud storage credentials into the Hadoop
 * configuration of that context's SparkSession. The shorter overloads fill in an empty postback
 * URL, job id and hive URL, and the shortest also fixes the run mode to
 * JobContext.RUNNING_LOCALLY, before calling the full overload. The full overload picks a workflow
 * context, delegates construction to ContextSingletonHelper, applies app variables, then
 * configures S3, Azure Data Lake and Google Cloud Storage in that order. The three
 * createJobContext overloads are static synchronized and share the class lock, so builds through
 * them run one at a time.
 */
package fire.httpserver;

import fire.context.ContextSingletonHelper;
import fire.context.JobContext;
import fire.workflowengine.WorkflowContext;
import fire.workflowengine.YARNRestWorkflowContext;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;
import org.json.JSONObject;

public class ContextSingleton {
	private final static Logger logger = Logger.getLogger(ContextSingleton.class.getName());

	/**
	 * Shortest entry point: with run mode RUNNING_LOCALLY the full overload builds a
	 * YARNRestWorkflowContext, here from the empty postback URL, job id and hive URL set below.
	 */
	public synchronized static JobContext createJobContext(final boolean runOnCluster,
			final String homeDir,
			final String hadoopConfDir,
			final String sql_context,
			final String app_vars,
			final String aws_role,
			final boolean aws_enabled,
			final boolean gcp_enabled,
			final String gcp_jsonKeyFile,
			final String gcp_projectId,
			ConfigurationService configurationService) {
		String postbackurl = "";
		String jobid = "";
		String hiveurl = "";
		return createJobContext(runOnCluster,
				homeDir,
				hadoopConfDir,
				JobContext.RUNNING_LOCALLY,
				sql_context,
				app_vars,
				postbackurl,
				jobid,
				hiveurl,
				aws_role,
				aws_enabled,
				gcp_enabled,
				gcp_jsonKeyFile,
				gcp_projectId,
				configurationService);
	}

	/**
	 * Same as above, but it keeps the caller's run mode, so the full overload chooses the workflow
	 * context from RUNNING.
	 */
	public synchronized static JobContext createJobContext(final boolean runOnCluster,
			final String homeDir,
			final String hadoopConfDir,
			final int RUNNING,
			final String sql_context,
			final String app_vars,
			final String aws_role,
			final boolean aws_enabled,
			final boolean gcp_enabled,
			final String gcp_jsonKeyFile,
			final String gcp_projectId,
			ConfigurationService configurationService) {
		String postbackurl = "";
		String jobid = "";
		String hiveurl = "";
		return createJobContext(runOnCluster,
				homeDir,
				hadoopConfDir,
				RUNNING,
				sql_context,
				app_vars,
				postbackurl,
				jobid,
				hiveurl,
				aws_role,
				aws_enabled,
				gcp_enabled,
				gcp_jsonKeyFile,
				gcp_projectId,
				configurationService);
	}
	/**
	 * Writes a service account key, given as JSON text, to <working
	 * directory>/<private_key_id>.json and returns that path. For example, private_key_id "k1"
	 * with user.dir "/opt/app" yields "/opt/app/k1.json". Text that is not JSON makes the
	 * JSONObject constructor throw, and an existing file of the same name is overwritten.
	 */
	public static String createPrivateKeyFile(String gcpJsonKeyFileContent) throws IOException {
        // Parse the string content into a JSON object
        JSONObject data = new JSONObject(gcpJsonKeyFileContent);
        
        // Check if the 'private_key_id' field exists in the data
        if (!data.has("private_key_id")) {
            throw new IllegalArgumentException("The provided data does not contain 'private_key_id'.");
        }
        
        // Extract the private key ID
        String privateKeyId = data.getString("private_key_id");
        
        // Create the filename using the private key ID
        String filename = privateKeyId + ".json";
        
        // Define the file path
        String baseDir = System.getProperty("user.dir");
        String filePath = baseDir + "/" + filename;

        // Make sure the file stays inside the working directory
        Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
        Path targetPath = Paths.get(filePath).toAbsolutePath().normalize();
        // Normalizing resolves ".." segments. So with base "/opt/app", the id "../k" becomes
        // "/opt/k.json", falls outside the base and is rejected. A name that resolves to the base
        // directory itself is rejected too.
        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            throw new IllegalArgumentException("The provided 'private_key_id' is not a valid file name.");
        }

        // Write the JSON to the file
        try (FileWriter file = new FileWriter(filePath)) {
            file.write(data.toString(4)); // Pretty-print with an indentation of 4 spaces
        }

        // Return the file path
        return filePath;
    }
	/**
	 * Full overload. The context is built and given its job id and postback URL before any
	 * credentials are applied. Every credential step writes into the Hadoop configuration of
	 * jobContext.session().
	 */
	public synchronized static JobContext createJobContext(final boolean runOnCluster,
			final String homeDir,
			final String hadoopConfDir,
			final int RUNNING,
			final String sql_context,
			final String app_vars,
			final String postbackurl,
			final String jobid,
			final String hiveurl,
			final String aws_role,
			final boolean aws_enabled,
			final boolean gcp_enabled,
			final String gcp_jsonKeyFile,
			final String gcp_projectId,
			ConfigurationService configurationService)  {

		logger.info("Inside the createJobContext: ");

		// On Alpine, use the system-provided snappy library
		if (null != System.getenv("OS_TYPE") && System.getenv("OS_TYPE").equals("alpine")) {
			System.setProperty("org.xerial.snappy.use.systemlib", "true");
			System.setProperty("org.xerial.snappy.lib.path", "/usr/lib/libsnappyjava.so");
		}

		// Any run mode other than the two below leaves the workflow context null when it is passed
		// to the helper.
		WorkflowContext workflowContext = null;
		if(RUNNING == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			workflowContext = new SynchronousWorkflowContext();
		} else if(RUNNING == JobContext.RUNNING_LOCALLY) {
			workflowContext = new YARNRestWorkflowContext(postbackurl, jobid,hiveurl);
		}

		JobContext jobContext = ContextSingletonHelper.createJobContext(runOnCluster,
				homeDir,
				hadoopConfDir,
				RUNNING,
				sql_context,
				workflowContext,
				"Fire",
				configurationService);
		// Set after the helper returns, so the context carries the caller's values; the shorter
		// overloads make both empty strings.
		jobContext.jobId = jobid;
		jobContext.postBackUrl = postbackurl;

		SparkContextGateway.updateJobContextParameters(jobContext, app_vars);

		SparkSession spark = jobContext.session();

		// First match wins: static keys when both are non-blank, otherwise an assumed role when
		// aws_role contains "arn" and is longer than three characters, otherwise the instance
		// profile. With aws_enabled false none applies, but aws_role is still trimmed, so it must
		// not be null.
		if(aws_enabled && !configurationService.aws_s3_access_key.trim().isEmpty() &&
						!configurationService.aws_s3_secret_key.trim().isEmpty()) {
			logger.info("S3 endpoint, access key and secret key ");
			spark.sparkContext().hadoopConfiguration().set("fs.s3a.aws.credentials.provider",
                    "org.apache.hadoop.fs.s3a.SimpleAWSCredentialsProvider");
			spark.sparkContext().hadoopConfiguration().set("fs.s3a.access.key", 
					configurationService.aws_s3_access_key);
			spark.sparkContext().hadoopConfiguration().set("fs.s3a.secret.key", 
					configurationService.aws_s3_secret_key);
			// Disabling the S3A file system cache makes Hadoop create a fresh instance with these
			// settings instead of reusing one cached with earlier credentials.
			spark.sparkContext().hadoopConfiguration().setBoolean("fs.s3a.impl.disable.cache", true);

			// Set S3-compatible endpoint if provided
			if(!configurationService.aws_s3_endpoint_url.trim().isEmpty()) {
				spark.sparkContext().hadoopConfiguration().set("fs.s3a.endpoint", configurationService.aws_s3_endpoint_url);
			}
		} else if(aws_role.trim().contains("arn") && aws_role.trim().length() > 3 && aws_enabled) {
			spark = jobContext.session();
			logger.info("New IAM Role: " + aws_role);
			String currentARN = spark.sparkContext().hadoopConfiguration().get("fs.s3a.assumed.role.arn","");
			if (currentARN == null || currentARN != aws_role || currentARN.isEmpty()) {
				logger.info("Current IAM Role: " + aws_role);

				spark.sparkContext().hadoopConfiguration().set("fs.s3a.aws.credentials.provider",
						"org.apache.hadoop.fs.s3a.auth.AssumedRoleCredentialProvider");

				// The assumed-role provider needs base credentials to request the role, and they
				// come from this provider.
				spark.sparkContext().hadoopConfiguration().set("fs.s3a.assumed.role.credentials.provider",
						"com.amazonaws.auth.EC2ContainerCredentialsProviderWrapper");
				spark.sparkContext().hadoopConfiguration().set("fs.s3a.assumed.role.arn", aws_role);
				spark.sparkContext().hadoopConfiguration().setBoolean("fs.s3a.impl.disable.cache", true);

				logger.info("IAM Role is configured successfully : " + aws_role);
				String latestARN = spark.sparkContext().hadoopConfiguration().
						get("fs.s3a.assumed.role.arn");
				logger.info("Current ARN in spark session is  : " + latestARN);
			}
		} else if(aws_enabled) {
			logger.info("Setting the InstanceProfileCredentialsProvider:");
			spark = jobContext.session();
			spark.sparkContext().hadoopConfiguration().set("fs.s3a.aws.credentials.provider",
					"com.amazonaws.auth.InstanceProfileCredentialsProvider");
		}


		if(configurationService.azure_enabled) {
			logger.info("Azure is enabled: ");
			spark = jobContext.session();
			String azureHome = configurationService.azure_homeDir;
			String storageAccountName = "";
			String endpointUrl = configurationService.azure_endpoint_url;
			String clientId = configurationService.azure_client_id;
			String clientSecret = configurationService.azure_client_secret_key;
			String access_type = configurationService.azure_access_type;
			logger.info("Access Type: " + access_type);
			logger.info("Azure Home: " + azureHome);

			String regex = "@(.*?)\\.dfs\\.core\\.windows\\.net";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(azureHome);
			if (matcher.find()) {
				storageAccountName = matcher.group(1);
				logger.info("Storage Account Name: " + storageAccountName);
			} else {
				logger.info("Storage Account Name not found in the URL.");
			}

			logger.info("Azure Adls spark conf details: "
					+ "storageAccountName-> " + storageAccountName
					+ ", clientId-> " + clientId 
					+ ", endpointUrl->" + endpointUrl
					);

			// Service principal OAuth is set only when the access type equals "serviceprincipal"
			// ignoring case and the account name, client id, secret and endpoint are all
			// non-empty; otherwise nothing is written here.
			if(access_type.toLowerCase().equals("serviceprincipal") && !storageAccountName.isEmpty()
					&& !clientId.isEmpty() && !clientSecret.isEmpty() && !endpointUrl.isEmpty()) {
				// Every key ends with the account name, so these OAuth settings apply only to that
				// storage account.
				spark.sparkContext().hadoopConfiguration().set("fs.azure.account.auth.type."+storageAccountName+".dfs.core.windows.net", "OAuth");
				spark.sparkContext().hadoopConfiguration().set("fs.azure.account.oauth.provider.type."+storageAccountName+".dfs.core.windows.net", "org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider");
				spark.sparkContext().hadoopConfiguration().set("fs.azure.account.oauth2.client.id."+storageAccountName+".dfs.core.windows.net", clientId);
				spark.sparkContext().hadoopConfiguration().set("fs.azure.account.oauth2.client.secret."+storageAccountName+".dfs.core.windows.net", clientSecret);
				spark.sparkContext().hadoopConfiguration().set("fs.azure.account.oauth2.client.endpoint."+storageAccountName+".dfs.core.windows.net", endpointUrl);
				spark.sparkContext().hadoopConfiguration().setBoolean("fs.abfs.impl.disable.cache", true);
				spark.sparkContext().hadoopConfiguration().setBoolean("fs.abfss.impl.disable.cache", true);
			} else {
				logger.info("Azure Adls spark manged-identity is used!");
			}
		}

		if(gcp_enabled) {
			spark = jobContext.session();
			try {
				// The key file is written first. If that throws (invalid JSON, no private_key_id,
				// a path outside the working directory, or a write failure), none of the GCS
				// settings are applied, the error is logged and the context is still returned.
				String gcpJsonKeyFilePath = createPrivateKeyFile(gcp_jsonKeyFile);
				logger.info("GCP key file path: " + gcpJsonKeyFilePath);
				spark.sparkContext().hadoopConfiguration().set("google.cloud.auth.service.account.json.keyfile", gcpJsonKeyFilePath);
				spark.sparkContext().hadoopConfiguration().set("fs.gs.project.id", gcp_projectId);
				spark.sparkContext().hadoopConfiguration().set("fs.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem");
				spark.sparkContext().hadoopConfiguration().set("fs.AbstractFileSystem.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFS");
			    spark.sparkContext().hadoopConfiguration().setBoolean("fs.gs.impl.disable.cache", true);
			} catch (Exception e) {
				logger.error("Error while writing the GCP key file: " + e.getMessage());
			}
		}
		logger.info("Successfully created the JobContext: ");

		return jobContext;
	}
}
