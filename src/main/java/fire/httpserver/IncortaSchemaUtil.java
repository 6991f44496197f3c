/*
 * Reads either sample rows or the column schema of one Incorta table through Spark, with both
 * public entry points sharing getDataFrame. In cluster mode getDataFrame calls Incorta's
 * schema-list REST endpoint via sendIncortaPostRequest, finds the table's storage path in the JSON
 * reply and loads it as a Delta table. In local mode it builds a LIMIT subquery over JDBC, with
 * quoteIdentifier escaping the schema and table names. Failed API calls and tables missing from
 * the reply surface as exceptions.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless helper; apart from the shared logger, every value lives in method parameters and
 * locals.
 */
public class IncortaSchemaUtil {
  private static final Logger logger = LoggerFactory.getLogger(IncortaSchemaUtil.class);

  /**
   * Fetches up to numRows rows as a DataFrame and converts them with FetchSampleData; the REST and
   * Delta parameters matter only in cluster mode, the JDBC ones only in local mode.
   */
  public static SampleData getIncortaSampleData(
      ConfigurationService configurationService,
      String driver,
      String jdbcUrl,
      String dbUser,
      String dbPassword,
      String apiHost,
      String tenant,
      String apiKey,
      String schemaName,
      String tableName
  ) throws Exception {

    logger.info("Inside getIncortaSampleData");

    // The same count is passed both as the JDBC LIMIT and as the row count for the SampleData
    // conversion, so changing it changes both.
    int numRows = 20;
    Dataset<Row> df = getDataFrame(
      configurationService,
      driver,
      jdbcUrl,
      dbUser,
      dbPassword,
      apiHost,
      tenant,
      apiKey,
      schemaName,
      tableName,
      numRows
    );

    logger.info("Converting DataFrame to SampleData...");
    SampleData sample = FetchSampleData.getSampleDataForDataFrame(df, numRows);
    logger.info("Conversion completed. Returning sample data.");

    return sample;
  }

  public static FireSchema getIncortaSchema(
      ConfigurationService configurationService,
      String driver,
      String jdbcUrl,
      String dbUser,
      String dbPassword,
      String apiHost,
      String tenant,
      String apiKey,
      String schemaName,
      String tableName
  ) throws Exception {
    logger.info("Inside getIncortaSchema");

    // A limit of 1 is enough here because only df.schema() is used; in local mode the JDBC query
    // then fetches a single row.
    Dataset<Row> df = getDataFrame(
      configurationService,
      driver,
      jdbcUrl,
      dbUser,
      dbPassword,
      apiHost,
      tenant,
      apiKey,
      schemaName,
      tableName,
      1
    );

    if (df != null) {
      logger.info("Inferring FireSchema from DataFrame schema...");
      return new FireSchema(df.schema());
    } 
    else {
      return new FireSchema();
    }
  }

  /**
   * Returns a DataFrame for schemaName.tableName, choosing the source by
   * configurationService.app_runOnCluster. The limit is applied only to the JDBC query; the Delta
   * branch loads the whole table path.
   */
  private static Dataset<Row> getDataFrame(
      ConfigurationService configurationService,
      String driver,
      String jdbcUrl,
      String dbUser,
      String dbPassword,
      String apiHost,
      String tenant,
      String apiKey,
      String schemaName,
      String tableName,
      int limit
  ) throws Exception {
    logger.info("Inside getDataFrame helper with limit: {}", limit);

    String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

    // Both branches read through this context's Spark session, so it must exist before either
    // branch runs.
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

    logger.info("JobContext created successfully.");

    Dataset<Row> df = null;
    String dbtable = schemaName + "." + tableName;
    logger.info("Resolved dbtable: {}", dbtable);

    if (configurationService.app_runOnCluster) {
      logger.info("Running on CLUSTER mode (API \u2192 Delta).");

      // Only one trailing slash is removed, so an apiHost of "h/" and "h" both yield
      // "h/api/v2/T/schema/S/list" for tenant T and schema S.
      if (apiHost.endsWith("/")) {
        apiHost = apiHost.substring(0, apiHost.length() - 1);
      }
      String apiUrl = String.format("%s/api/v2/%s/schema/%s/list", apiHost, tenant, schemaName);
      logger.info("Calling Incorta API: {}", apiUrl);
      
      // The request body is fixed and does not depend on the table; the reply is filtered for
      // tableName below.
      String payload = "{\"data\" : {\"limit\": 0, \"offset\": 0}}";

      String[] responseData = sendIncortaPostRequest(apiUrl, apiKey, payload);
      
      // sendIncortaPostRequest returns the status as a string in element 0, so it is parsed back
      // here; element 1 holds the body, possibly empty.
      int responseCode = Integer.parseInt(responseData[0]);
      String responseBody = responseData[1];
      logger.info("Incorta API responseCode={}", responseCode);

      String deltaPath = "";
      if (responseCode == 200) {
        logger.info("Incorta API returned 200, parsing response...");
        JSONObject jsonObject = new JSONObject(responseBody);
        JSONArray tablesDetails = jsonObject.getJSONArray("tablesDetails");

        // Names are compared with exact, case-sensitive equals, and the first match wins because
        // of the break.
        for (int i = 0; i < tablesDetails.length(); i++) {
          JSONObject tableObj = tablesDetails.getJSONObject(i);
          String name = tableObj.getString("name");
          if (name.equals(tableName)) {
            logger.info("Found table in API response: {}", name);
            String lastVersionPath = tableObj.getString("lastVersionPath");
            long lastVersionTimestamp = tableObj.getLong("lastVersionTimestamp");
            // strip the version timestamp to get the table's base Delta path
            deltaPath = lastVersionPath.replace(String.valueOf(lastVersionTimestamp), "");
            logger.info("Resolved deltaPath: {}", deltaPath);
            break;
          }
        }

        // An empty path means no entry matched tableName, so the call fails rather than loading an
        // empty location.
        if (deltaPath.isEmpty()) {
          logger.info("Delta path not found for table: {}", tableName);
          throw new Exception("Table path not found for: " + tableName);
        }

        logger.info("Reading Delta file from: {}", deltaPath);
        // This branch returns directly, so the log line after the if/else is reached only in local
        // mode.
        df = jobContext.session()
            .read()
            .format("delta")
            .load(deltaPath);
        
        return df; 
      } 
      else {
        // Any status other than 200 becomes an exception carrying both the code and whatever body
        // was read.
        logger.info("Incorta API failed: {} {}", responseCode, responseBody);
        throw new Exception("Incorta API Failed: " + responseCode + " " + responseBody);
      }

    } 
    else {
      logger.info("Incorta: Running in LOCAL mode (JDBC) to get the data.");

      // Credentials and driver are added only when non-null and non-empty, so blank values are
      // left out of the options rather than passed as empty strings.
      Map<String, String> options = new HashMap<>();
      options.put("url", jdbcUrl);
      if (dbUser != null && !dbUser.isEmpty()) options.put("user", dbUser);
      if (dbPassword != null && !dbPassword.isEmpty()) options.put("password", dbPassword);
      if (driver != null && !driver.isEmpty()) options.put("driver", driver);

      // For schema s, table t and limit 20 this gives (select * from "s"."t" LIMIT 20) as
      // table123, which Spark's dbtable option accepts because the subquery carries an alias.
      String query = "(select * from " + quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName)
          + " LIMIT " + limit + ") as table123";
      logger.info("Executing JDBC query: {}", query);
      options.put("dbtable", query);

      df = jobContext.session()
        .read()
        .format("jdbc")
        .options(options)
        .load();
    }

    // Only the JDBC branch reaches this point; the cluster branch has already returned or thrown.
    logger.info("Incorta JDBC read completed.");

    return df;
  }

  /**
   * Wraps the name in double quotes and doubles any embedded quote, so my"tbl becomes "my""tbl"
   * and cannot end the identifier early.
   */
  private static String quoteIdentifier(String identifier) {
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  /**
   * Posts a JSON payload with a bearer API key and returns a two-element array of status code text
   * and response body, reading the body from the error stream for non-200 replies.
   */
  private static String[] sendIncortaPostRequest(
      String urlStr,
      String apiKey,
      String payload
  ) throws Exception {
    logger.info("Sending POST request to Incorta API: {}", urlStr);
    HttpURLConnection connection = null;

    try {
      URL url = new URL(urlStr);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setRequestProperty("Authorization", "Bearer " + apiKey);
      // Must be set before getOutputStream, which otherwise refuses to open a request body.
      connection.setDoOutput(true);

      // The stream is closed before getResponseCode so the payload is fully sent before the reply
      // is awaited.
      try (OutputStream os = connection.getOutputStream()) {
        logger.info("Sending payload to API...");
        byte[] input = payload.getBytes("UTF-8");
        os.write(input, 0, input.length);
      }

      int responseCode = connection.getResponseCode();
      logger.info("Incorta API Response Code: {}", responseCode);
      StringBuilder response = new StringBuilder();

      // Only exactly 200 is read from the input stream; every other code, including other 2xx
      // codes, goes to the error-stream path.
      if (responseCode == HttpURLConnection.HTTP_OK) {
        logger.info("Reading successful API response...");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
          String line;
          // readLine drops line terminators, so the body is the lines joined with no separators;
          // for JSON this does not change its meaning.
          while ((line = br.readLine()) != null) {
            response.append(line);
          }
        }
      } else {
        logger.info("Reading error API response...");
        InputStream errorStream = connection.getErrorStream();
        // getErrorStream can return null, in which case the body stays empty and only the status
        // code reaches the caller.
        if (errorStream != null) {
          try (BufferedReader br = new BufferedReader(new InputStreamReader(errorStream, "utf-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
              response.append(line);
            }
          }
        }
      }

      logger.info("API Response Body Length: {}", response.length());
      return new String[] {String.valueOf(responseCode), response.toString()};

    } finally {
      // Runs on both the success and the exception path, so the connection is released even when
      // writing or reading fails.
      if (connection != null) {
        logger.info("Disconnecting HTTP connection.");
        connection.disconnect();
      }
    }
  }
}
