/*
 * Reads the records of a Dynamics 365 Web API entity and passes them on as a Spark DataFrame.
 * execute gets an OAuth client-credentials token and loads the saved incremental state from a JSON
 * file in the temp directory. It then builds or reuses the request URL and pages through every
 * result, saves the new watermark or delta link, turns the JSON records into rows and passes them
 * on. buildInitialQuery sets currentTimeFallback, which execute reads later when saving state, so
 * within one run the query must be built before the state is written. getOutputSchema reports the
 * configured output columns without contacting the service.
 */
package fire.nodes.dynamics365;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class NodeDynamics365 extends Node {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(NodeDynamics365.class.getName());

	public String resourceUrl = "";
	public String tenantId = "";
	public String clientId = "";
	public String clientSecret = "";
	public String entityName = "";
	/**
	 * "*" or a blank value adds no $select, so the service returns all columns.
	 */
	public String selectColumns = "*";
	public String filterQuery = "";
	
	/**
	 * Compared by exact text: any value other than "Incremental Load" acts as a full load, where
	 * no watermark is used and no state is saved.
	 */
	public String loadType = "Full Load"; 
	/**
	 * The recognised values are "Timestamp (modifiedon)" and "Change Tracking (Delta Token)".
	 */
	public String incrementalStrategy = "Timestamp (modifiedon)"; 
	public String incrementalColumn = "modifiedon";
	/**
	 * Names both the state file and the key inside it; with an empty key, state is never saved.
	 */
	public String stateKey = "";
	public String initialLoadType = "Fetch All Historical Data"; 
	
	/**
	 * Numeric settings are kept as text and parsed in execute; null or empty falls back to 4,
	 * 5000, 3 or 120, and non-numeric text makes Integer.parseInt throw.
	 */
	public String numPartitions = "4"; 
	public String batchSize = "5000"; 
	public String retryCount = "3";
	public String timeout = "120";
	
	/**
	 * Names and types are used by getOutputSchema, and the names also set the schema of an empty
	 * result.
	 */
	public String[] outputColNames = new String[0];
	public String[] outputColTypes = new String[0];
	public String[] outputColFormats = new String[0];

	public NodeDynamics365() {
		super();
	}

	public NodeDynamics365(int i, String nm) {
		super(i, nm);
	}

	/**
	 * Set only when an incremental run with no watermark starts from the current time; execute
	 * saves it if that run returns no rows, so the next run starts from that moment.
	 */
	private String currentTimeFallback = null;

	// MSAL Token Generator
	private String getAccessToken(int timeoutMs) throws Exception {
		String tokenUrl = loginUrl() + "/" + tenantId + "/oauth2/v2.0/token";
		String body = "client_id=" + requestParamEncode(clientId) + 
					  "&client_secret=" + requestParamEncode(clientSecret) + 
					  "&grant_type=client_credentials" + 
					  "&scope=" + requestParamEncode(resourceUrl + "/.default");
		
		URL url = new URL(tokenUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		try (OutputStream os = conn.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		
		if (conn.getResponseCode() != 200) {
			String err = "";
			InputStream errStream = conn.getErrorStream();
			if(errStream != null) {
				// The "\\A" delimiter makes Scanner return the whole stream as one token; an empty
				// stream gives "".
				try (Scanner s = new Scanner(errStream).useDelimiter("\\A")) {
					err = s.hasNext() ? s.next() : "";
				}
			}
			throw new Exception("Failed to fetch MSAL Token: " + conn.getResponseCode() + " - " + err);
		}
		
		try (Scanner s = new Scanner(conn.getInputStream()).useDelimiter("\\A")) {
			String json = s.hasNext() ? s.next() : "";
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(json);
			if (!node.has("access_token")) {
				throw new Exception("Token missing from MSAL response.");
			}
			return node.get("access_token").asText();
		}
	}

	/** The token service's base URL: fire.microsoft.login.url or FIRE_MICROSOFT_LOGIN_URL, else https://login.microsoftonline.com. */
	private static String loginUrl() {
		String url = System.getProperty("fire.microsoft.login.url", System.getenv("FIRE_MICROSOFT_LOGIN_URL"));
		return url == null || url.trim().isEmpty() ? "https://login.microsoftonline.com" : url.trim().replaceAll("/+$", "");
	}

	/**
	 * Form encoding turns spaces into "+"; on any encoding exception the value is returned
	 * unencoded.
	 */
	private String requestParamEncode(String val) {
		try {
			return URLEncoder.encode(val, "UTF-8");
		} catch (Exception e) {
			return val;
		}
	}

	/**
	 * Builds resourceUrl/api/data/v9.2/entityName with optional $select and $filter. For example,
	 * filterQuery "statecode eq 0" with watermark W gives $filter=(statecode eq 0) and modifiedon
	 * gt W, encoded with spaces as %20.
	 */
	private String buildInitialQuery(String watermark) {
		String apiUrl = resourceUrl + "/api/data/v9.2/" + entityName;
		
		List<String> params = new ArrayList<>();
		
		// 1. $select
		if (selectColumns != null && !selectColumns.trim().isEmpty() && !selectColumns.trim().equals("*")) {
			// A literal "+" is already encoded as %2B, so this replace only converts the "+" that
			// stands for a space into "%20".
			params.add("$select=" + requestParamEncode(selectColumns).replace("+", "%20"));
		}

		// 2. Build $filter (Incremental timestamp + User Filter)
		List<String> odataFilters = new ArrayList<>();
		
		if (filterQuery != null && !filterQuery.trim().isEmpty()) {
			// Parentheses keep an "or" inside the user filter from binding across the appended
			// "and" clause.
			odataFilters.add("(" + filterQuery + ")");
		}
		
		if ("Incremental Load".equals(loadType) && "Timestamp (modifiedon)".equals(incrementalStrategy)) {
			if (watermark != null && !watermark.isEmpty()) {
				// The stored timestamp text is inserted unquoted as the comparison value.
				odataFilters.add(incrementalColumn + " gt " + watermark);
			} else if ("Start from Current Time".equals(initialLoadType)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				currentTimeFallback = sdf.format(new Date());
				odataFilters.add(incrementalColumn + " gt " + currentTimeFallback);
			}
		}
		
		if (!odataFilters.isEmpty()) {
			params.add("$filter=" + requestParamEncode(String.join(" and ", odataFilters)).replace("+", "%20"));
		}
		
		if (!params.isEmpty()) {
			apiUrl += "?" + String.join("&", params);
		}
		
		return apiUrl;
	}

	private Map<String, Object> fetchAllRecords(String accessToken, String initialUrl, int batchSizeInt, int timeoutMs) throws Exception {
		List<String> allRecordStrings = new ArrayList<>();
		String nextLink = initialUrl;
		int page = 1;
		String deltaLink = null;
		
		ObjectMapper mapper = new ObjectMapper();

		while (nextLink != null && !nextLink.isEmpty()) {
			logger.info("Dynamics 365: Fetching page " + page + " - " + nextLink);
			
			URL url = new URL(nextLink);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			conn.setRequestProperty("OData-MaxVersion", "4.0");
			conn.setRequestProperty("OData-Version", "4.0");
			conn.setRequestProperty("Accept", "application/json");
			
			// maxpagesize caps the rows per page, and track-changes asks the service to return a
			// delta link with the results.
			String preferHeader = "odata.maxpagesize=" + batchSizeInt;
			if ("Incremental Load".equals(loadType) && "Change Tracking (Delta Token)".equals(incrementalStrategy)) {
				preferHeader += ",odata.track-changes";
			}
			conn.setRequestProperty("Prefer", preferHeader);
			
			if (conn.getResponseCode() != 200) {
				String err = "";
				InputStream errStream = conn.getErrorStream();
				if(errStream != null) {
					try (Scanner s = new Scanner(errStream).useDelimiter("\\A")) {
						err = s.hasNext() ? s.next() : "";
					}
				}
				throw new Exception("Dynamics 365 API Error " + conn.getResponseCode() + ": " + err);
			}
			
			String responseJson = "";
			try (Scanner s = new Scanner(conn.getInputStream()).useDelimiter("\\A")) {
				responseJson = s.hasNext() ? s.next() : "";
			}
			
			JsonNode root = mapper.readTree(responseJson);
			JsonNode valueNode = root.get("value");
			
			if (valueNode != null && valueNode.isArray()) {
				for (JsonNode record : valueNode) {
					allRecordStrings.add(record.toString());
				}
			}
			
			JsonNode nextNode = root.get("@odata.nextLink");
			nextLink = nextNode != null ? nextNode.asText() : null;
			
			JsonNode deltaNode = root.get("@odata.deltaLink");
			if (deltaNode != null) {
				deltaLink = deltaNode.asText();
			}
			
			page++;
		}
		
		Map<String, Object> res = new HashMap<>();
		res.put("records", allRecordStrings);
		res.put("deltaLink", deltaLink);
		return res;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		logger.info("Executing NodeDynamics365 node: " + id);
		
		// The timeout is given in seconds: "120" becomes 120000 ms for both connect and read.
		int timeoutMs = Integer.parseInt(timeout != null && !timeout.isEmpty() ? timeout : "120") * 1000;
		int batchSizeInt = Integer.parseInt(batchSize != null && !batchSize.isEmpty() ? batchSize : "5000");
		
		// numPartitions is parsed only to validate it
		Integer.parseInt(numPartitions != null && !numPartitions.isEmpty() ? numPartitions : "4");

		String token = getAccessToken(timeoutMs);
		
		// State management for Incremental Load
		String stateFile = System.getProperty("java.io.tmpdir") + File.separator + "dynamics_state_" + stateKey + ".json";
		Map<String, String> savedState = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();
		
		if (new File(stateFile).exists()) {
			try {
				// A read failure is ignored for a full load but fatal for an incremental one, so
				// unreadable state cannot silently turn into a full reload.
				savedState = mapper.readValue(new File(stateFile), new TypeReference<Map<String, String>>() {});
			} catch(Exception e) {
				if ("Incremental Load".equals(loadType)) {
					throw new Exception("Failed to read incremental state file " + stateFile, e);
				}
			}
		}
		
		String watermark = "Incremental Load".equals(loadType) ? savedState.get(stateKey) : null;

		String apiUrl = "";
		// A saved delta link is reused as the URL only if it starts with "http"; otherwise a fresh
		// query is built.
		if ("Incremental Load".equals(loadType) && "Change Tracking (Delta Token)".equals(incrementalStrategy) && watermark != null && watermark.startsWith("http")) {
			apiUrl = watermark;
		} else {
			// The saved value is passed as a timestamp only under the timestamp strategy, so a
			// delta link is never put into a $filter.
			String safeWatermark = "Timestamp (modifiedon)".equals(incrementalStrategy) ? watermark : null;
			apiUrl = buildInitialQuery(safeWatermark);
		}

		Map<String, Object> resMap = fetchAllRecords(token, apiUrl, batchSizeInt, timeoutMs);
		List<String> records = (List<String>) resMap.get("records");
		String finalDeltaLink = (String) resMap.get("deltaLink");
		
		logger.info("NodeDynamics365: Successfully fetched " + records.size() + " records.");
		
		// Save state
		if ("Incremental Load".equals(loadType) && stateKey != null && !stateKey.isEmpty()) {
			String newWatermark = null;
			if ("Change Tracking (Delta Token)".equals(incrementalStrategy)) {
				newWatermark = finalDeltaLink;
			} else if ("Timestamp (modifiedon)".equals(incrementalStrategy)) {
				if (!records.isEmpty()) {
					// The maximum is found by string comparison, which matches time order for
					// same-format UTC timestamps such as the one used in the filter. Starting from
					// the old watermark keeps it from moving backwards, and records that fail to
					// parse are skipped.
					String maxTs = watermark;
					for (String rec : records) {
						try {
							JsonNode n = mapper.readTree(rec);
							if (n.has(incrementalColumn) && !n.get(incrementalColumn).isNull()) {
								String val = n.get(incrementalColumn).asText();
								if (maxTs == null || val.compareTo(maxTs) > 0) {
									maxTs = val;
								}
							}
						} catch(Exception e) {}
					}
					newWatermark = maxTs;
				} else {
					// With no new rows, the old watermark or the current-time start is kept, so
					// the next run does not fall back to the full history.
					newWatermark = watermark != null ? watermark : currentTimeFallback;
				}
			}
			// A null value, such as when no delta link was returned, leaves the state file
			// unchanged.
			if (newWatermark != null) {
				savedState.put(stateKey, newWatermark);
				mapper.writeValue(new File(stateFile), savedState);
			}
		}
		
		Dataset<Row> df;
		if (records.isEmpty()) {
			// An empty result still gets a schema: every configured name becomes a nullable string
			// column, or else a single "_empty_" column.
			if (outputColNames != null && outputColNames.length > 0) {
				StructField[] fields = new StructField[outputColNames.length];
				for (int i = 0; i < outputColNames.length; i++) {
					fields[i] = DataTypes.createStructField(outputColNames[i], DataTypes.StringType, true);
				}
				StructType schema = new StructType(fields);
				df = jobContext.session().createDataFrame(new ArrayList<Row>(), schema);
			} else {
				StructType schema = new StructType(new StructField[]{
					DataTypes.createStructField("_empty_", DataTypes.StringType, true)
				});
				df = jobContext.session().createDataFrame(new ArrayList<Row>(), schema);
			}
		} else {
			Dataset<String> ds = jobContext.session().createDataset(records, Encoders.STRING());
			
			// Spark infers the schema from the JSON strings, taking the union of keys across all
			// records.
			df = jobContext.session().read().json(ds);
			
			// Automatically ignore and drop all columns starting with "@odata."
			List<String> colsToDrop = new ArrayList<>();
			for (String col : df.columns()) {
				// Removes annotation fields such as "@odata.etag" that the service adds to each
				// record.
				if (col.startsWith("@odata.")) {
					colsToDrop.add(col);
				}
			}
			if (!colsToDrop.isEmpty()) {
				for (String c : colsToDrop) {
					df = df.drop(c);
				}
			}
		}

		this.dataFrame = df;
		jobContext.workflowctx().out(this, "Read Entity " + entityName + ". Rows: " + records.size());

		// Stores the frame on the node first, then hands it to the following nodes.
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema schema = new FireSchema("", "", "");
		if (outputColNames != null && outputColNames.length > 0) {
			schema.colNames = outputColNames;
			if (outputColTypes != null) {
				FireSchema.Type[] tarr = new FireSchema.Type[outputColNames.length];
				for (int i = 0; i < outputColNames.length; i++) {
					String tstr = i < outputColTypes.length ? outputColTypes[i] : "string";
					tarr[i] = FireSchema.getType(tstr);
				}
				schema.colTypes = tarr;
			}
			if (outputColFormats != null) {
				schema.colFormats = outputColFormats;
			}
			FireSchema.MLType[] mlTypes = new FireSchema.MLType[outputColNames.length];
			Arrays.fill(mlTypes, FireSchema.MLType.NUMERIC);
			schema.colMLTypes = mlTypes;
		}
		return schema;
	}
}
