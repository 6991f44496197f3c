/*
 * Sends GET and form-encoded POST requests with Apache HttpClient, logs each response's status
 * line and discards the body. Each call builds its own default client and closes the response and
 * then the client in nested finally blocks, so nothing is shared between calls. The main method
 * runs one GET and one POST against a public echo service and logs any failure.
 */
package fire.util.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPclient
{

	private static final Logger logger = LoggerFactory.getLogger(HTTPclient.class);
	public static void main( String[] args )
	{
		try
		{
			String url = "http://httpbin.org/get";
			get(url);
			
			url = "http://httpbin.org/post";
			String[] headerNames = new String[0];
			String[] headerValues = new String[0];
			String[] names = { "username", "password"};
			String[] values = { "vip","secret"};
		    post(url, headerNames, headerValues, names, values);
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage());
		}
	}

	/**
	 * Failures while executing the request reach the caller; only a failure while closing the
	 * client is logged and dropped.
	 */
	public static void get(String url) throws Exception
	{
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try
		{
			HttpGet httpGet = new HttpGet(url);
   			CloseableHttpResponse response = httpclient.execute(httpGet);
            try
            {
                logger.info(response.getStatusLine().toString());
                HttpEntity entity = response.getEntity();
                // Consuming the entity reads the body to its end, so the connection can be
                // released before the response is closed.
                EntityUtils.consume(entity);
            }
            finally
            {
                response.close();
            }
            
		}
		finally
		{
			try
			{
			httpclient.close();
			} catch (Exception ex)
			{
				logger.error(ex.getMessage());
			}
		}
	}

	public static void post(String url, String[] headerNames, String[] headerValues, String[] names, String[] values) throws Exception
	{
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try
		{
			HttpPost httpPost = new HttpPost(url);
			// headerValues and values are indexed in step with headerNames and names, so each must
			// be at least as long as its partner or an ArrayIndexOutOfBoundsException is thrown;
			// empty arrays add no headers or fields.
			for (int i = 0; i < headerNames.length; i++) {
				httpPost.setHeader(headerNames[i], headerValues[i]);
			}
	
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for (int i = 0; i < names.length; i++) {
				nvps.add(new BasicNameValuePair(names[i], values[i]));
			}

			// The pairs are sent as an application/x-www-form-urlencoded body, for example
			// username=vip&password=secret for the demo values.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));

			CloseableHttpResponse response = httpclient.execute(httpPost);
			try
			{
				logger.info(response.getStatusLine().toString());
				HttpEntity entity = response.getEntity();

				EntityUtils.consume(entity);
			}
			finally
			{
				response.close();
			}
			
		}
		finally
		{
			try
			{
			httpclient.close();
			} catch (Exception ex)
			{
				logger.error(ex.getMessage());
			}
		}
	}
}
