/*
 * Workflow node that reads a Hive table, or a custom SQL query when one is set, into a Spark
 * DataFrame and hands it to the next nodes. execute calls executeHIVE. In a locally synchronous
 * run, executeHIVE returns rows fetched earlier over JDBC by
 * fetchDataFromHIVEForLocallySynchronous, so that fetch must run first. Otherwise it runs the
 * query through the Spark session after parameter substitution. The same query choice drives the
 * generated PySpark code, and the output schema comes from the configured column names and types.
 */
package fire.nodes.hive;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.hive.DataFrameFromHIVETableUsingJDBC;
import fire.hive.HIVEDataHolder;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeHIVE extends NodeDataset implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(NodeHIVE.class);
    private static final long serialVersionUID = 1L;

    /**
     * An empty db becomes "default" when fetching or executing, but not when generating code.
     */
    public String db = "";
    public String table = "";
    /**
     * A non-blank query replaces the db.table read and is trimmed in place whenever it is used.
     */
    public String query = "";
    public String[] outputColNames = new String[0];
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];

    public NodeHIVE() {
    }

    public NodeHIVE(int _id, String _name) {
        super(_id, _name);
    }

    public NodeHIVE(int _id, String _name, String filePath) {
        super(_id, _name, filePath);
    }

    public NodeHIVE(int _id, String _name, String db, String table, String outputColNames, String outputColTypes) {
        super(_id, _name);
        // Only the parsed names and types are kept from the temporary schema.
        FireSchema fireSchema = new FireSchema(outputColNames, outputColTypes, null, null);
        this.outputColNames = fireSchema.colNames;
        this.outputColTypes = fireSchema.colTypes;
        this.db = db;
        this.table = table;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        Dataset<Row> df = executeHIVE(jobContext);
        passDataFrameToNextNodesAndExecute(jobContext, df);
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String outDf = CodeGenerationUtil.getoutputdf(wf, this);
        // For example, db "sales" and table "orders" give SELECT * FROM sales.orders unless a
        // non-blank query overrides it.
        String queryTemp = "SELECT * FROM "+this.db+"."+this.table;

        if(this.query != null && this.query.trim().length() > 0) {
            this.query = this.query.trim();
            if ( this.query.length() > 0 ) {
                queryTemp = this.query;
            }
        }

        String stmt = "";
        // Emits one line that assigns spark.sql of the chosen query to this node's output
        // DataFrame variable, indented by numTabs.
        stmt = outDf + "= spark.sql(" + CodeGenerationUtil.pythonString(queryTemp) + ") \n";

        CodeGenerationUtil.addCode(sb, stmt, numTabs);

    }

    /**
     * Filled by the JDBC fetch below and read by executeHIVE during locally synchronous runs.
     */
    public HIVEDataHolder hiveDataHolderForLocallySynchronous = null;
    public void fetchDataFromHIVEForLocallySynchronous(boolean kerberos_enabled,String JDBC_DRIVER,String JDBC_DB_URL,String userName,String kerberos_hiveServer2Principal,int numRowsForLocallySynchronous) throws Exception {
        logger.info("------------- fetchDataFromHIVE");

        if ( this.db == null || this.db.length() == 0 ) {
            this.db = "default";
        }

        String queryTemp = "SELECT * FROM "+this.db+"."+this.table;

        if(this.query != null && this.query.trim().length() > 0) {
            this.query = this.query.trim();
            if ( this.query.length() > 0 ) {
                queryTemp = this.query;
            }
        }

        logger.info("query : "+queryTemp);

        // Kerberos settings and the row count pass straight through, and db has already been
        // defaulted at this point.
        hiveDataHolderForLocallySynchronous = DataFrameFromHIVETableUsingJDBC.dataFrame(kerberos_enabled,JDBC_DRIVER,JDBC_DB_URL,queryTemp,numRowsForLocallySynchronous,userName,kerberos_hiveServer2Principal,db);

    }

    public Dataset<Row> executeHIVE(JobContext jobContext) throws Exception {
        // Progress output is skipped for locally synchronous runs.
        if ( jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS ) {
            jobContext.workflowctx().out(this, "Reading HIVE table");
        }

        if ( this.db == null || this.db.length() == 0 ) {
            this.db = "default";
        }

        // locally synchronous runs use the rows prefetched over JDBC
        if ( jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS ) {
            logger.info("------------- Running in RUNNING_LOCALLY_SYNCHRONOUS");
            return hiveDataHolderForLocallySynchronous.toDataFrame(jobContext);
        }
        else {
            String queryTemp = "select * from "+this.db+"."+this.table;
            if ( this.query != null && this.query.trim().length() > 0 ) {
                this.query = this.query.trim();
                if ( this.query.length() > 0 ) {
                    queryTemp = this.query;
                }
            }
            logger.info("Execuring HIVE query : "+queryTemp);
            // Parameter substitution happens only on this path, not in the JDBC fetch or generated
            // code, so the query logged above is the unsubstituted text.
            queryTemp = jobContext.replaceParameters(queryTemp);
            jobContext.workflowctx().out(this,"Executing HIVE query : "+queryTemp);
            return jobContext.session().sql(queryTemp);
        }
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // Built from the configured columns alone, ignoring inputSchema, so it stays empty unless
        // names and types were set.
        FireSchema schema = new FireSchema(this.outputColNames, this.outputColTypes);
        schema.setColMLTypes();
        return schema;
    }
}
