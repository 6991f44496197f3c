/*
 * Sends a spark-submit command line to a Fire server over a plain TCP socket and logs each line
 * the server sends back. main reads six positional arguments and builds the command, appending the
 * last four as program arguments of WorkflowExecuteFromFile. It then passes the command to
 * submitToFireServer, which holds the socket for the whole exchange.
 */
package fire.execute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostSparkSubmitToFireServerWorkflowFile {
	private static final Logger logger = LoggerFactory.getLogger(PostSparkSubmitToFireServerWorkflowFile.class);

	/**
	 * Writes the command as one line, which autoflush sends at println, then blocks reading
	 * replies until the server closes its end and readLine returns null. An unknown host or any
	 * I/O error ends the JVM with status 1; on every other path try-with-resources closes the
	 * socket.
	 */
	private static void submitToFireServer(String hostName, int portNumber, String command) {
		

	    try (
	        Socket socket = new Socket(hostName, portNumber);
	    	) 
	    {
	    	PrintWriter out =
	    	        new PrintWriter(socket.getOutputStream(), true);
			//send the command to submit the workflow
	        out.println(command);
	        
	    	BufferedReader in = new BufferedReader(
	    	        new InputStreamReader(socket.getInputStream()));
	        //read subsequent responses from the Fire server
			String fromServer;

			while ((fromServer = in.readLine()) != null) {
				logger.info("Server: " + fromServer);
			}


	    } catch (UnknownHostException e) {
	        logger.error("Don't know about host " + hostName + " "+ e.getMessage(), e);
	        System.exit(1);
	    } catch (IOException e) {
	        logger.error("Couldn't get I/O for the connection to " +
	            hostName);
	        System.exit(1);
	    }
	}
	
    
    public static void main(String[] args) {
    	
    	String fireServerHostName = "localhost";
    	int fireServerPortNumber = 4444;
    	
    	String fireJobRunMode = "local";
    	
    	String allaRaServerPostBackURL = "localhost:8080";
    	
    	String fireWorkflowJobID = "1";
    	String fireWorkflowJSONFile = "data/workflows/kmeans.wf";

    	
    	// Any argument count other than exactly six logs the usage and exits with status 1.
    	if (args.length != 6) {
    		logger.error("Usage: java PostSparkSubmitToFireServerWorkflowFile <fireServerHostName> <fireServerPortNumber> "
    				+ "<allaRaServerPostBackURL> <fireWorkflowJobID> <fireWorkflowJSONFile> <fireJobRunMode>");
    		System.exit(1);
    	} else {
    		fireServerHostName = args[0];
    		fireServerPortNumber = Integer.parseInt(args[1]);
    		
    		fireJobRunMode = args[2];
    		allaRaServerPostBackURL = args[3];
    		fireWorkflowJobID = args[4];
    		fireWorkflowJSONFile = args[5];
    	}
    	
		// The four trailing values are appended in the order run mode, postback URL, job id,
		// workflow file, separated by single spaces, so none of them may contain a space.
		String command = "spark-submit " + "--class fire.execute.WorkflowExecuteFromFile "
				+ "--master yarn --deploy-mode client --executor-memory 2G  --num-executors 1  --executor-cores 1 "
				+ "/root/user1/fireprojects/fire/examples/target/fire-examples-3.1.0-SNAPSHOT"
				+ "-jar-with-dependencies.jar " 
				+  fireJobRunMode + " " + allaRaServerPostBackURL + " "+ fireWorkflowJobID  + " " + fireWorkflowJSONFile;
		
    	submitToFireServer(fireServerHostName, fireServerPortNumber, command);
    }
}
