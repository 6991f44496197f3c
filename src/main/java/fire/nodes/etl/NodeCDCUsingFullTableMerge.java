/*
 * Merges an incremental batch of rows into a full base table by keeping, for each key, the row
 * with the latest modification value. The incoming data frame and the rows read from the
 * configured base table are registered as temporary views, a single SQL query is built from them
 * and run, and the cached result is passed on to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCDCUsingFullTableMerge extends NodeETL {

    private static final Logger logger = LoggerFactory.getLogger(NodeCDCUsingFullTableMerge.class);
    private static final long serialVersionUID = 1L;
    public String baseTable = "baseTable";
    public String[] idCols = {"idCol"};
    public String modifiedDateCol = "modifiedDateCol";

    public NodeCDCUsingFullTableMerge() {
    }

    public NodeCDCUsingFullTableMerge(int id, String name) {
        super(id, name);
    }

    @Override
    public boolean canRunSynchronous() {
        return false;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        // The node id makes the incremental view name distinct per node, while the base view name
        // is fixed.
        String sparkIncrementalTableName = "spark_incremental_table_" + id;

        logger.info("----------Registering incremental table : " + sparkIncrementalTableName);
        dataFrame.registerTempTable(sparkIncrementalTableName);

        if (jobContext.debug)
            jobContext.workflowctx().out(this, "Reading data from " + baseTable);

        String sparkBaseTableName = "spark_base_table";
        Dataset<Row> baseTableSparkDataFrame = jobContext.session().sql("select * from " + baseTable);
        baseTableSparkDataFrame.registerTempTable(sparkBaseTableName);

        // This action makes Spark read the whole base table here, before the merge query is built
        // and run.
        baseTableSparkDataFrame.count();

        String sql = createSQL(sparkBaseTableName, sparkIncrementalTableName);

        if (jobContext.debug)
            jobContext.workflowctx().out(this, "Running SQL : " + sql);

        Dataset<Row> result = jobContext.session().sql(sql);

        // The result is cached because it is counted here and then read again by the downstream
        // nodes; it is released only after those nodes have run.
        result.persist(StorageLevel.MEMORY_AND_DISK());

        long cnt = result.count();

        if (jobContext.debug)
            jobContext.workflowctx().out(this, "Count of records : " + cnt);

        passDataFrameToNextNodesAndExecute(jobContext, result);
        result.unpersist();

    }

    public String getIdCols() {
        String result = "";
        for (int i = 0; i < idCols.length; i++) {
            if (i > 0)
                result += ", ";
            result += idCols[i];
        }
        return result;
    }

    /**
     * For idCols {"a", "b"} this returns "t1.a = s.a AND t1.b = s.b".
     */
    private String getWhereCondition() {
        String result = "";
        for (int i = 0; i < idCols.length; i++) {
            if (i > 0)
                result += " AND ";
            result += "t1." + idCols[i] + " = s." + idCols[i];
        }
        return result;
    }

    /**
     * The outer UNION removes exact duplicate rows. The UNION ALL subquery finds the maximum
     * modification value per key. For key 1 with base value 5 and incremental value 7, only the
     * row with 7 survives the join. Rows that tie on the maximum but differ elsewhere are all
     * kept.
     */
    private String createSQL(String sparkBaseTableName, String sparkIncrementalTableName) {
        return "SELECT t1.* FROM (SELECT * FROM " + sparkBaseTableName + " UNION SELECT * FROM "
                + sparkIncrementalTableName + ") t1 JOIN (SELECT " + getIdCols() + ", max(" + modifiedDateCol
                + ") max_modified FROM (SELECT * FROM " + sparkBaseTableName + " UNION ALL SELECT * FROM "
                + sparkIncrementalTableName + ") t2 GROUP BY " + getIdCols() + ") s ON " + getWhereCondition()
                + " AND t1." + modifiedDateCol + " = s.max_modified ";
    }
}
