/*
 * Loads a delimited text file as time series rows and passes them to the following nodes. The
 * first field of each line becomes a string key, and the remaining fields become an array of
 * doubles. getOutputSchema declares the same two columns, key and ts, without reading the file.
 */
package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.FireSchema
import fire.workflowengine.FireSchema.{MLType, Type}
import fire.workflowengine.{Node, Workflow}
import org.apache.spark.sql.DataFrame

import scala.beans.BeanProperty
       
class NodeTimeSeriesData() extends Node with Serializable {
  @BeanProperty var path : String = "data/sample_web_trafic_time_series.csv"
  @BeanProperty var separator : String = ","
  @BeanProperty var header : String = "true"
  @BeanProperty var key : String = ""

  def this(i :Int, nme: String) ={
    this()
    this.id = i;
    this.name = nme
  }

  def this(i :Int, nme: String, path : String, separator : String, header : String, key : String) ={
    this(i,	nme)
    this.path = path
    this.header = header
    this.key = key
    this.separator = separator
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val sqlContext = jobContext.session.sqlContext
    import sqlContext.implicits._

    print("==========" + path)

    // Reads the file with a minimum of one partition.
    val input = jobContext.session.sparkContext.textFile(path, 1)
    // The separator is quoted so it splits literally, lines whose first field equals key are
    // dropped, and a field that isn't a number becomes 0.0; with separator "," the line a,1,x,3
    // gives ("a", [1.0, 0.0, 3.0]).
    val parsedInput = input.map(line => line.split(java.util.regex.Pattern.quote(separator))).filter(_ (0) != key).map(splitLine => (splitLine(0), splitLine.slice(1, splitLine.length))).map(a => (a._1, a._2.map(s => {
      try {
        s.toDouble
      } catch {
        case e: java.lang.NumberFormatException => 0.0
      }
    })))

    // The first column is named key, as declared in the output schema.
    val dataFrame : DataFrame =parsedInput.toDF("key", "ts")

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema =
  {
    val outputSchema = new FireSchema()
    outputSchema.addColumn("key", Type.STRING, MLType.TEXT)
    outputSchema.addColumn("ts", Type.ARRAY, MLType.TEXT)

    outputSchema
  }
}
