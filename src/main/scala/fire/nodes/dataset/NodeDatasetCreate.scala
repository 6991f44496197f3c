/*
 * Builds a synthetic dataset of numRows rows, each pairing a generated id with the same fixed
 * eight-column sample record. execute builds this dataset with Spark and hands it to downstream
 * nodes. generatePysparkCode emits equivalent PySpark lines. getOutputSchema declares the
 * resulting schema without running anything. The three methods describe one table, so a column
 * change in one must be made in the other two.
 */
package fire.nodes.dataset

import fire.codegeneration.CodeGenerationUtil
import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.context.JobContext

import scala.beans.BeanProperty

class NodeDatasetCreate extends Node with Serializable {
    @BeanProperty var numRows: Int = 100

    /**
     * Sets the inherited id and name after the default constructor.
     */
    def this(i: Int, nme: java.lang.String){
        this()
        id = i
        name = nme
    }

    /*Generate the PySpark code for this node, using the CodeGenerationUtil helper functions*/

    override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit ={
      // Every generated variable is suffixed with the node id so that several such nodes in one
      // script do not overwrite each other.
      val outputDF = CodeGenerationUtil.getoutputdf(wf, this)
      CodeGenerationUtil.addCode(sb, s"input_rows_$id = spark.range(int($numRows))", numTabs)
      CodeGenerationUtil.addCode(sb, s"""input_data_$id = [ (9.0, 7, 8, 9, "contact@sample.example", "2018-03-10", "Jordan Reed", "10/03/2018")]""", numTabs)
      CodeGenerationUtil.addCode(sb, s"""input_columns_$id = ["column1", "column2", "column3", "column4", "column5", """ +
        s""""column6", "column7", "column8"]""", numTabs)
      CodeGenerationUtil.addCode(sb, s"input_df_$id = spark.createDataFrame(input_data_$id , input_columns_$id)", numTabs)
      // Crossing the one-column range with the one-row frame yields numRows rows, with id first.
      CodeGenerationUtil.addCode(sb, s"$outputDF = input_rows_$id.crossJoin(input_df_$id)", numTabs)
    }

    @Override
    override def execute(jobContext: JobContext): Unit = {
        val sqlContext = jobContext.session.sqlContext

        import sqlContext.implicits._
        // Produces a single LongType column named id, holding 0 to numRows-1; numRows 0 gives an
        // empty result.
        val input_rows =  sqlContext.range(numRows)
        // The tuple's element types set the column types: one Double, three Ints and four Strings,
        // matching getOutputSchema.
        val input_columns = Seq((9.0, 7, 8, 9, "contact@sample.example", "2018-03-10", "Jordan Reed", "10/03/2018")).toDF("column1","column2","column3","column4", "column5", "column6", "column7", "column8")
        // every generated row gets a copy of the sample record
        val final_dataframe = input_rows.crossJoin(input_columns)

        // Passes the frame on to the following nodes, which then execute.
        passDataFrameToNextNodesAndExecute(jobContext,final_dataframe)
    }
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val finalSchema = new FireSchema()

    // id comes first because crossJoin places the left side's columns before the right side's.
    finalSchema.addColumn("id", FireSchema.Type.LONG, FireSchema.MLType.NUMERIC)
    finalSchema.addColumn("column1", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    finalSchema.addColumn("column2", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC)
    finalSchema.addColumn("column3", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC)
    finalSchema.addColumn("column4", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC)
    finalSchema.addColumn("column5", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    finalSchema.addColumn("column6", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    finalSchema.addColumn("column7", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    finalSchema.addColumn("column8", FireSchema.Type.STRING, FireSchema.MLType.TEXT)

    finalSchema
  }
}
