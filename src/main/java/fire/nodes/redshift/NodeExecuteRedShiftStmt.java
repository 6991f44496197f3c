/*
 * Runs one SQL statement on a Redshift cluster through the Redshift Data API in the US_EAST_1
 * region. Before running it, ${key} placeholders are filled from the job's node-generated
 * parameters. execute submits the statement, then checkStatement polls its status once a second
 * until it is FINISHED or FAILED. Only after a finish does the node pass its dataFrame to the next
 * nodes.
 */
package fire.nodes.redshift;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.redshiftdata.RedshiftDataClient;
import software.amazon.awssdk.services.redshiftdata.model.DescribeStatementRequest;
import software.amazon.awssdk.services.redshiftdata.model.DescribeStatementResponse;
import software.amazon.awssdk.services.redshiftdata.model.ExecuteStatementRequest;
import software.amazon.awssdk.services.redshiftdata.model.ExecuteStatementResponse;
import software.amazon.awssdk.services.redshiftdata.model.RedshiftDataException;

public class NodeExecuteRedShiftStmt extends Node implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(NodeExecuteRedShiftStmt.class);
    private static final long serialVersionUID = 1L;

    /**
     * clusterIdentifier must be non-null, since it is trimmed in the first log line and again in
     * the request.
     */
    public String clusterIdentifier;
    public String dataBase;
    public String user;
    public String sqlStatement;

    public NodeExecuteRedShiftStmt() {
    }

    public NodeExecuteRedShiftStmt(int id, String name) {
        super(id, name);
    }

    public NodeExecuteRedShiftStmt(int id, String name, String sqlStatement) {
        super(id, name);
        this.sqlStatement = sqlStatement;
    }

    @Override
    public boolean canRunSynchronous(){ return true;}

    @Override
    public void execute(JobContext jobContext) throws Exception{
        // The region shown here is a fixed literal matching the hard-coded Region.US_EAST_1 below,
        // not a configured value.
        logger.info("Region: " + "US_EAST_1");
        logger.info("ClusterIdentifier: " + clusterIdentifier.trim());
        logger.info("DataBase: " + dataBase);

        // Each key replaces every "${key}" occurrence, so key "tbl" with value "sales" turns
        // "SELECT * FROM ${tbl}" into "SELECT * FROM sales". Unmatched placeholders stay as
        // written. The field itself is rewritten, so the filled-in text remains in sqlStatement
        // afterward.
        for (String key : jobContext.nodeGeneratedParameters.keySet()) {
            String value = jobContext.nodeGeneratedParameters.get(key);
            sqlStatement = sqlStatement.replace("${"+key+"}", value);
        }

        logger.info("sqlStatement: " + sqlStatement);

        Region region = Region.US_EAST_1;
        RedshiftDataClient redshiftDataClient = RedshiftDataClient.builder().region(region)
            .build();

        // Call Redshift Data API to run an SQL statement
        try {
            ExecuteStatementRequest statementRequest = ExecuteStatementRequest.builder()
                    .clusterIdentifier(clusterIdentifier.trim())
                    .dbUser(user)
                    .database(dataBase)
                    .sql(sqlStatement)
                    .build();

            jobContext.workflowctx().out(this,"Execute the statement: " + sqlStatement,3);

            // executeStatement returns an id as soon as the statement is accepted, without waiting
            // for it to finish. That is why the status is polled afterward.
            ExecuteStatementResponse resp = redshiftDataClient.executeStatement(statementRequest);
            jobContext.workflowctx().out(this,"The query id is " + resp.id(),3);

            // Call the checkStatement method
            checkStatement(jobContext, redshiftDataClient, resp.id());

        } catch (RedshiftDataException e) {
            // A Data API error here prints the message and ends the whole JVM with status 1,
            // instead of throwing to the caller.
            System.err.println(e.getMessage());
            System.exit(1);
        }
        // Reached only after checkStatement returns normally, which happens only on FINISHED.
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

    public void checkStatement(JobContext jobContext, RedshiftDataClient redshiftDataClient, String sqlId) {
        try {

            DescribeStatementRequest statementRequest = DescribeStatementRequest.builder()
                    .id(sqlId)
                    .build();

            // Wait until the sql statement either finishes or fails
            while (true) {
                // Statuses other than FINISHED and FAILED fall through to a one-second sleep, then
                // the status is fetched again.
                DescribeStatementResponse response = redshiftDataClient.describeStatement(statementRequest);
                String status =response.statusAsString();
                jobContext.workflowctx().out(this,"Current Status: "+status,3);
                if (status.compareTo("FINISHED") == 0) {
                    jobContext.workflowctx().out(this,"The statement execution is finished!",3);
                    break;
                } else if (status.compareTo("FAILED") == 0) {
                    String errorMessage = "Statement execution failed: " + response.error() + ". Statement ID: " + sqlId + ", Query: " + response.queryString();
                    jobContext.workflowctx().out(this,response.error(),3);
                    // This checked exception is caught by the generic catch below and rethrown as
                    // a RuntimeException. The caller gets the error text, statement id and query
                    // string.
                    throw new Exception(errorMessage);
                }
                Thread.sleep(1000);
            }

        } catch (RedshiftDataException | InterruptedException e) {
            // A Data API error or an interrupted sleep ends the JVM with status 1.
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            // Wrapping lets the FAILED-status exception leave a method that declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
