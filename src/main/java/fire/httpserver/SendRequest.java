/*
 * Test client that calls the HTTP server's function endpoint by posting URL-encoded forms to one
 * base URL. Each wrapper method builds a parameter list whose "f" entry names the server-side
 * function, adds its arguments, and serializes objects to JSON with HttpSerialization where
 * needed. It then hands the list to sendRequest, which returns the response body as a string.
 * Every request creates its own DefaultHttpClient and shuts its connection manager down
 * afterwards, so no connection is reused between calls. main drives two HDFS calls against a local
 * server.
 */
package fire.httpserver;

import fire.execute.ReadFile;
import fire.workflowengine.FireSchema;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendRequest {
	
	private final static Logger logger = LoggerFactory.getLogger(SendRequest.class);

	/**
	 * Sent as the User-Agent header on both GET and POST.
	 */
	private final String USER_AGENT = "Mozilla/5.0";

	/**
	 * Only a default; the constructor always overwrites it with its argument.
	 */
	private String URL = "http://localhost:8081";

	public SendRequest(String URL) {
		this.URL = URL;
	}

	/**
	 * Lists and then opens the same path with a default ConfigurationService. The first result is
	 * overwritten, so main itself logs only the hdfs_openFile response, though sendRequest logs
	 * both. Needs a server listening at the local URL.
	 */
	public static void main(String[] args) throws Exception {

		SendRequest http = new SendRequest("http://localhost:8081");
		logger.info("\nTesting 2 - Send Http POST request");
		String userName = "admin";
		String workflowJson = readWorkflowJson();
		String nodeId = "4";
		
		String path = "/tmp/mmm";
		ConfigurationService configurationService = new ConfigurationService();
		String result = http.hdfs_listEntries(userName, path, configurationService);
		result = http.hdfs_openFile(userName, path, configurationService);
		logger.info(result);
		
	}

	// HTTP GET request
	public void sendGet() throws Exception {

		// Sends a GET to the base URL with no parameters. The body is only logged, not returned.
		// This reader decodes with the platform default charset, while sendRequest decodes as
		// UTF-8.
		HttpClient client = new DefaultHttpClient();
		try {
		HttpGet request = new HttpGet(URL);

		// add request header
		request.addHeader("User-Agent", USER_AGENT);

		HttpResponse response = client.execute(request);

		logger.info("\nSending 'GET' request to URL : " + URL);
		logger.info("Response Code : " 
				+ response.getStatusLine().getStatusCode());

		BufferedReader rd = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()));

		StringBuffer result = new StringBuffer();
		String line = "";
		// readLine strips line terminators, so a multi-line body is joined with no separators.
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}

		logger.info(result.toString());
		} finally {
			// Runs even when execute or reading fails, releasing the connection manager of this
			// per-call client.
			client.getConnectionManager().shutdown();
		}

	}

	public static String readWorkflowJson() {
		String fileName = "workflows-ui/titanic.json";
		return ReadFile.readFileFromLocalFilesystem(fileName);
	}

	// HTTP POST request
	public String sendRequest(List<NameValuePair> urlParameters) throws Exception {

		// Each call builds and tears down its own client, so calls on one instance share no
		// connection state.
		HttpClient client = new DefaultHttpClient();
		try {
		HttpPost post = new HttpPost(URL);

		// add header
		post.setHeader("User-Agent", USER_AGENT);

		// Parameters are form-encoded as UTF-8 in the request body, so non-ASCII text in workflow
		// JSON or paths is sent as UTF-8 bytes.
		post.setEntity(new UrlEncodedFormEntity(urlParameters, StandardCharsets.UTF_8));

		HttpResponse response = client.execute(post);
		logger.info("\nSending 'POST' request to URL : " + URL);
		logger.info("Post parameters : " + post.getEntity());
		logger.info("Response Code : " 
				+ response.getStatusLine().getStatusCode());

		BufferedReader rd = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));

		StringBuffer result = new StringBuffer();
		String line = "";
		// As in sendGet, line breaks in the response are dropped while concatenating.
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}

		logger.info(result.toString());

		// Returning inside try still runs the finally block, so the client shuts down only after
		// the body has been fully read.
		return result.toString();
		} finally {
			client.getConnectionManager().shutdown();
		}

	}	

	/**
	 * The wrappers from here on differ only in the "f" value and the parameter names they send.
	 * The server decides what each call does, and the raw response body comes back unparsed.
	 */
	public String getInputSchemaOfNode(String userName, String workflowJson, String nodeId) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();			
		urlParameters.add(new BasicNameValuePair("f", "getInputSchemaOfNode"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("nodeId", nodeId));
		return sendRequest(urlParameters);
	}	
	
	public String getOutputSchemaOfNode(String userName, String workflowJson, String nodeId) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();			
		urlParameters.add(new BasicNameValuePair("f", "getOutputSchemaOfNode"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("nodeId", nodeId));
		return sendRequest(urlParameters);
	}	
	
	public String executeWorkflowLocallySynchronous(String userName, String workflowJson, String nodeId) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();			
		urlParameters.add(new BasicNameValuePair("f", "executeWorkflowLocallySynchronous"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("nodeId", nodeId));
		return sendRequest(urlParameters);
	}
	
	/**
	 * Unlike the synchronous variant, this sends postbackurl and jobid instead of nodeId.
	 */
	public String executeWorkflowLocally(String userName, String workflowJson, String postbackurl, String jobid) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();			
		urlParameters.add(new BasicNameValuePair("f", "executeWorkflowLocally"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("postbackurl", postbackurl));
		urlParameters.add(new BasicNameValuePair("jobid", jobid));
		return sendRequest(urlParameters);
	}
	
	/**
	 * header travels as text because every form value is a string.
	 */
	public String getSampleDataForPath(String userName, String path, String delimiter, String header) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();			
		urlParameters.add(new BasicNameValuePair("f", "getSampleDataForPath"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("path", path));
		urlParameters.add(new BasicNameValuePair("delimiter", delimiter));
		urlParameters.add(new BasicNameValuePair("header", header));		
		return sendRequest(urlParameters);
	}	
	
	public String schemaForPathJSON(String userName, String path, String delimiter, String header, String filterLinesContaining) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();			
		urlParameters.add(new BasicNameValuePair("f", "schemaForPathJSON"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("path", path));
		urlParameters.add(new BasicNameValuePair("delimiter", delimiter));
		urlParameters.add(new BasicNameValuePair("header", header));
		urlParameters.add(new BasicNameValuePair("filterLinesContaining", filterLinesContaining));		
		// The schema parameter is always an empty FireSchema serialized to JSON, sent alongside
		// the path and parsing options.
		FireSchema schema = new FireSchema();
		
		String schemaStr = HttpSerialization.tojson(schema);
		urlParameters.add(new BasicNameValuePair("schema", schemaStr));

		return sendRequest(urlParameters);
	}
	
	/**
	 * The whole ConfigurationService is serialized to JSON and sent as a form field, so the server
	 * receives the caller's configuration values with the request.
	 */
	public String hdfs_listEntries(String userName, String path, ConfigurationService configurationService) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();			
		urlParameters.add(new BasicNameValuePair("f", "hdfs_listEntries"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("path", path));	
		String configurationServiceStr = HttpSerialization.tojson(configurationService);	
		urlParameters.add(new BasicNameValuePair("configurationService", configurationServiceStr));
		return sendRequest(urlParameters);
	}
	
	/**
	 * Same request shape as hdfs_listEntries, with f set to hdfs_openFile. The response body is
	 * returned as one string.
	 */
	public String hdfs_openFile(String userName, String path, ConfigurationService configurationService) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();			
		urlParameters.add(new BasicNameValuePair("f", "hdfs_openFile"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("path", path));	
		String configurationServiceStr = HttpSerialization.tojson(configurationService);	
		urlParameters.add(new BasicNameValuePair("configurationService", configurationServiceStr));		
		return sendRequest(urlParameters);
	}

}
