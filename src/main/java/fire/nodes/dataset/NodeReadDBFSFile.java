package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NodeReadDBFSFile extends NodeDataset implements Serializable {

private static final long serialVersionUID = 1L;

public boolean dbfsPath = false;
public String[] outputColNames = new String[0];
public FireSchema.Type[] outputColTypes = new FireSchema.Type [0];
public String[] outputColFormats= new String [0];

public NodeReadDBFSFile() {		
	super();
}

public NodeReadDBFSFile(int id, String name) {
	super(id, name);
}


@Override
public void execute(JobContext jobContext) throws Exception {
	
	// extract the Databricks host and access token from the JDBC URL
	Pattern p = Pattern.compile("jdbc:spark:\\/\\/(.*):.*PWD=(.*)");
	Matcher m = p.matcher(jobContext.databricksContext.jdbcUrl);
	// If the URL does not match, host and token both stay empty.
	String databrickshost ="";
	String token="";
	while (m.find()) {
		 databrickshost = m.group(1);
		 token = m.group(2);

	}
	
	if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
		
	}

}



private void getFileContents(JobContext jobContext, String hostname, String token) throws Exception {
	
	String endPoint = "/api/v1/dbfs/fileContent";

}

}
