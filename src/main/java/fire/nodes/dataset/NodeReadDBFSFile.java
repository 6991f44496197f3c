package fire.nodes.dataset;

import fire.context.JobContext;
import fire.databricks.DatabricksUtil;
import fire.nodes.util.DataFrameUtils;
import fire.workflowengine.FireSchema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;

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
	
	// The file is read through the DBFS REST API of the cluster host; a URL without PWD leaves the
	// context's password as the token. It is parsed as CSV with a header and the declared columns.
	if (token.isEmpty()) {
		token = jobContext.databricksContext.password;
	}
	String content = DataFrameUtils.readDBFSFileContent(DatabricksUtil.getClusterHost(jobContext.databricksContext.jdbcUrl),
			token, path.trim(), 0);
	FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
	DataFrameReader reader = jobContext.session().read().option("header", "true");
	if (schema.colNames.length == 0) {
		reader.option("inferSchema", "true");
	} else {
		reader.schema(schema.toSparkSQLStructType());
	}
	Dataset<Row> df = reader.csv(jobContext.session().createDataset(Arrays.asList(content.split("\\r?\\n")), Encoders.STRING()));
	if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
		df = df.limit(jobContext.numRowsForLocallySynchronous);
	}
	passDataFrameToNextNodesAndExecute(jobContext, df);

}



private void getFileContents(JobContext jobContext, String hostname, String token) throws Exception {
	
	String endPoint = "/api/v1/dbfs/fileContent";

}

}
