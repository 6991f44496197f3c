/*
 * Reads the text files at path into a DataFrame with one string row per line, renames Spark's
 * value column to outputCol and can tag each row with the file it came from, then hands the result
 * to downstream nodes. getOutputSchema reports the same columns, so both methods must change
 * together.
 */
package fire.nodes.dataset

import fire.context.JobContext
import fire.workflowengine.FireSchema.Type
import fire.workflowengine.{FireSchema, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.input_file_name

import scala.beans.BeanProperty

class NodeDatasetTextFiles extends NodeDatasetUnstructured with Serializable {

	def this(i: Int, nme: String){
		this()
		id = i
		name = nme
	}

	@BeanProperty var outputCol: String = ""
	@BeanProperty var addInputFileName: Boolean = false
	val logger: Logger = Logger.getLogger(getClass)

	@Override
	override def execute(jobContext: JobContext): Unit = {
		var outDataFrame = jobContext.session.read.textFile(path).withColumnRenamed("value", outputCol)

		if (addInputFileName) {
			outDataFrame = outDataFrame.withColumn("input_file_name", input_file_name())
		}

		passDataFrameToNextNodesAndExecute(jobContext, outDataFrame)
		logger.info("Finished Execution NodeDatasetDelta.")
	}

	override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
		// Columns are added onto the incoming schema object itself, which is then returned.
		inputSchema.addColumn(outputCol, Type.STRING, FireSchema.MLType.TEXT)

		if (addInputFileName) {
			inputSchema.addColumn("input_file_name", Type.STRING, FireSchema.MLType.TEXT)
		}

		inputSchema
	}
}
