package fire.util.http;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonObject;

/**
 * Calls to the Fire web server: the post-back URL (messageFromSparkJob) and the api/v1 endpoints
 * derived from it. Every method returns the response body whatever the status code, so callers
 * can read the server's text (e.g. "stop" or "CDC_NOT_FOUND"); an empty body gives "".
 */
public class HTTPutil {
	private static final Logger logger = LoggerFactory.getLogger(HTTPutil.class);

	public static String sendGet(String url) throws Exception {
		return execute(new HttpGet(url));
	}

	/**
	 * Posts a workflow message as the form fields jobId and message.
	 */
	public static String sendPost(String url, String jobId, String message) throws Exception {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("jobId", jobId));
		fields.add(new BasicNameValuePair("message", message));
		return postForm(url, fields);
	}

	/**
	 * Posts the form fields jobId, nodeId and message (e.g. incremental ingestion info of a node).
	 */
	public static String sendPost(String url, String jobId, String message, int nodeId) throws Exception {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("jobId", jobId));
		fields.add(new BasicNameValuePair("nodeId", String.valueOf(nodeId)));
		fields.add(new BasicNameValuePair("message", message));
		return postForm(url, fields);
	}

	/**
	 * Posts body as application/json.
	 */
	public static String sendPost(String url, JsonObject body) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		return execute(httpPost);
	}

	private static String postForm(String url, List<NameValuePair> fields) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
		return execute(httpPost);
	}

	private static String execute(HttpUriRequest request) throws Exception {
		try (CloseableHttpClient httpclient = HttpClients.createDefault();
				CloseableHttpResponse response = httpclient.execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300)
				logger.warn(request.getMethod() + " " + request.getURI() + " returned " + response.getStatusLine());
			HttpEntity entity = response.getEntity();
			return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
		}
	}
}
