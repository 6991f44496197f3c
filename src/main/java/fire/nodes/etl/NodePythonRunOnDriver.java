/*
 * Runs an external command, named by pythonScript, over the incoming DataFrame's rows with Spark's
 * RDD pipe. Each line the command prints becomes a row of a one-column string DataFrame, which is
 * handed to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

public class NodePythonRunOnDriver extends NodeETL implements Serializable {
    private static org.apache.log4j.Logger logger = Logger.getLogger(NodePythonRunOnDriver.class);
    private static final long serialVersionUID = 1L;
    public String pythonScript;

    /**
     * Always returns true, so the node reports that it can run synchronously.
     */
    @Override
    public boolean canRunSynchronous()
    {
        return true;
    }

    public NodePythonRunOnDriver()
    {

    }

    public NodePythonRunOnDriver(int nodeId, String name, String pythonScript) {
        super(nodeId, name);
        this.pythonScript = pythonScript;
    }

    public NodePythonRunOnDriver(int nodeId, String name) {
        super(nodeId, name);
    }


    @SuppressWarnings("rawtypes")
    @Override
    public void execute(JobContext jobContext) throws Exception
    {
        dataFrame.show();

        long cnt = dataFrame.count();

        JavaRDD rdd =  dataFrame.toJavaRDD();

        // pythonScript is used directly as the command line for pipe, which splits it on
        // whitespace into the program and its arguments and starts it once per partition, feeding
        // each element's text to its standard input.
        String scriptPath = pythonScript;

        // pipe each row through the script; each output line becomes a row
        JavaRDD<String> pipeRDD = rdd.pipe(scriptPath);
        cnt = pipeRDD.count();

        // Each line the command prints becomes a single-field Row, so the rows line up with the
        // one-column schema built below.
        JavaRDD<Row> rdd1 = pipeRDD.map(new Function<String, Row>() {
            @Override
            public Row call(String s) throws Exception {
                return RowFactory.create(s);
            }
        });

        // The schema has exactly one string column, col1, so the map above must keep producing
        // one-field rows for createDataFrame to accept them.
        StructType structType = new StructType();
        structType = structType.add("col1", DataTypes.StringType);
        Dataset<Row> outDf = jobContext.sqlctx().createDataFrame(rdd1, structType);
        outDf.printSchema();
        outDf.show();

        //call next node and start its processing.
        passDataFrameToNextNodesAndExecute(jobContext, outDf);

    }
}
