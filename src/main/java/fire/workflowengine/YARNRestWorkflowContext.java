package fire.workflowengine;

import fire.util.http.HTTPutil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This context should be used when workflow is running in a cluster as part
 * of YARN Rest Submit.
 *
 */
public class YARNRestWorkflowContext extends JsonWorkflowContext {
	private static final Logger logger = LoggerFactory.getLogger(YARNRestWorkflowContext.class);
	private static final long serialVersionUID = 1L;
	public String allaRaServerPostBackURL = "https://fire-ui.example:8443/messageFromSparkJob"; 
	public String fireWorkflowJobID = "1";
	public String hiveURL = "jdbc:hive2://localhost:10000";
	
	public YARNRestWorkflowContext() {}
	public YARNRestWorkflowContext(String webserverURL, String jobId,String hiveURL) {
		this.allaRaServerPostBackURL = webserverURL;
		this.fireWorkflowJobID = jobId;
		this.hiveURL = hiveURL;
	}
	
	@Override
	public String sendMessage(String message)     {
		// Posting is skipped when the URL is null, blank or exactly "localhost": the message is
		// logged instead, and "success" is returned, so callers go on as if it was delivered.
		if(Objects.isNull(allaRaServerPostBackURL) || allaRaServerPostBackURL.trim().length()==0 || allaRaServerPostBackURL.equals("localhost")) {
			logger.info("Not sending message to fire server as the post back URL is not present");
			return super.sendMessage(message);
		}
		try {
			logger.info("Sending message to : "+ allaRaServerPostBackURL+ " : job id : "+ fireWorkflowJobID);
			String result = HTTPutil.sendPost(allaRaServerPostBackURL, fireWorkflowJobID, message);
			logger.info("Message being sent:"+message);
			logger.info("Result received from Fire UI: " + result);
			// Only a reply containing "stop" is kept in messageFromUI. Any other reply is returned
			// but not stored.
			if(result.contains("stop")) {
				this.messageFromUI = result;
			}
			return result;
		}catch(Exception ex) {
			logger.error(ex.getMessage(),ex);
			return "success";
		}
		
		
	}
	
	public static void main(String[] args) {
		YARNRestWorkflowContext context = new YARNRestWorkflowContext();
		// The postback URL may be given as the first argument.
		if (args.length > 0)
			context.allaRaServerPostBackURL = args[0];
		context.sendMessage("testMessage");
	}
}
