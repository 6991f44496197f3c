/*
 * Fetches a single JSON document from URL, turns it into a one-element RDD and lets Spark infer a
 * DataFrame from it, which is then passed to downstream nodes. The schema this node reports does
 * not come from that data but from the outputColNames, outputColTypes and outputColFormats arrays,
 * which start empty.
 */
package fire.nodes.dataset

import fire.context.JobContext
import fire.workflowengine.FireSchema.Type
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.DataFrame

import scala.beans.BeanProperty
import scala.io.Source

class NodeDatasetURLSingleRecordJsonReader extends Node with Serializable {
	@BeanProperty var URL: String = "http://vimeo.com/api/v2/video/38356.json"
	var outputColNames: Array[String] = Array()
	var outputColTypes: Array[Type] = Array()
	var outputColFormats: Array[String] = Array()

	def this(i: Int, nme: String) {
		this()
		name = nme
		id = i
	}

	def getDataFrameFromUrl(jobContext: JobContext, url: String): DataFrame = {
		val source = Source.fromURL(url)
		val result = try source.mkString finally source.close()
		// read.json expects one JSON record per line, so the response must be a single-line
		// document; stripLineEnd only drops a trailing line break.
		val jsonResponseOneLine = result.stripLineEnd
		val jsonRdd = jobContext.session.sparkContext.parallelize(List(jsonResponseOneLine))
		jobContext.session.read.json(jsonRdd)
	}

	@Override
	override def execute(jobContext: JobContext): Unit = {
		val outputDataFrame = getDataFrameFromUrl(jobContext, URL)
		passDataFrameToNextNodesAndExecute(jobContext, outputDataFrame)
	}

	override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
		val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
		schema.setColMLTypes()
		schema
	}
}
