/*
 * Runs configured SQL over the node's input, which is registered as a temporary table. Each
 * semicolon-separated statement runs in order, and the last one's result is passed downstream. The
 * reported schema comes only from the configured output column arrays.
 */
package fire.nodes.etl

import scala.beans.BeanProperty
import fire.context.JobContext
import fire.workflowengine.{FireSchema, Workflow}
import fire.workflowengine.FireSchema._

class NodeSQLWithUdf extends NodeETL {
    @BeanProperty var tempTable: String = "fire_temp_table"
    @BeanProperty var sql: String = _
    @BeanProperty var outputColNames: Array[String] = Array[String]()
    @BeanProperty var outputColTypes: Array[Type] = Array[Type]()
    @BeanProperty var outputColFormats: Array[String] = Array[String]()
    @BeanProperty var udfs: String = _

    def this(i: Int, nme: String) {
        this()
        id = i
        name = nme
    }

    @Override
    override def execute(jobContext: JobContext): Unit = {
        // Appending the id gives each node its own name, e.g. fire_temp_table7, which the SQL must
        // use.
        tempTable = tempTable + id.toString
        dataFrame.registerTempTable(tempTable)
        var result: org.apache.spark.sql.DataFrame = null
        // Blank pieces are skipped. If none remain, null is passed downstream.
        val sqlarr = sql.split(";")
        for (sq <- sqlarr) {
            if (sq.trim().length() == 0) {
                // DO nothing
            } else {
                if (jobContext.debug) jobContext.workflowctx.out(this, "Running SQL : " + sq)
                // Only the last statement's DataFrame is kept.
                result = jobContext.session.sql(sq)
            }
        }

        passDataFrameToNextNodesAndExecute(jobContext, result)
    }

    /**
     * Getting output schema based on hard-coded output schema information
     */
    @Override
    override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
        var schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
        schema.setColMLTypes
        return schema
    }

}
