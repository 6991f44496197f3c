/*
 * Reads a Kinesis stream as a Structured Streaming source and passes it to the next nodes as a
 * single string column named data. It can also emit the matching PySpark read statement. When
 * running locally and synchronously, it reads nothing and passes null downstream. getOutputSchema
 * always reports the one-column schema that execute produces.
 */
package fire.nodes.structuredstreaming

import fire.workflowengine.FireSchema._
import fire.codegeneration.CodeGenerationUtil
import scala.collection.mutable
import fire.workflowengine._
import fire.context.JobContext
import scala.beans.BeanProperty

class NodeStructuredStreamingKinesis() extends NodeStructuredStreaming() {
  @BeanProperty var streamName: String = "spark-streaming-example"
  @BeanProperty var endpointUrl: String = "https://kinesis.us-east-1.amazonaws.com"
  @BeanProperty var awsAccessKeyId: String = ""
  @BeanProperty var awsSecretKey: String = ""
  @BeanProperty var startingPosition: String = "earliest"

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def generatePysparkCode(sb : StringBuffer, wf : Workflow, numTabs : Int) : Unit = {
    val outDf = CodeGenerationUtil.getoutputdf(wf,this)
    // Every field is pasted into the generated Python as a quoted literal without escaping, so a
    // double quote in any value breaks the generated code.
    var stmt = outDf+ "= spark.readStream.format(\"kinesis\").option(\"streamName\", \""+streamName +"\")"+
                                                      ".option(\"endpointUrl\", \""+endpointUrl +"\")"+
                                                     ".option(\"awsAccessKeyId\", \""+awsAccessKeyId+"\")"+
                                                     ".option(\"awsSecretKey\", \""+awsSecretKey+"\")"+
                                                     ".option(\"startingPosition\", \""+startingPosition+"\")"+" \n"
    CodeGenerationUtil.addCode(sb,stmt,numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    if (jobContext.runningOn == fire.context.JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      // No stream is read when running locally and synchronously.
      val finalDF = null
      // Passing null rather than returning still lets the downstream nodes execute.
      passDataFrameToNextNodesAndExecute(jobContext, null)
    }
    else
    {
      // Only non-empty fields become options. A field left empty is simply not sent, and the
      // Kinesis source then applies whatever it does when that option is absent.
      val map:mutable.Map[String,String]=mutable.Map[String,String]()
      if(streamName != "") {
        map.update("streamName", streamName)
      }
      if(endpointUrl != "") {
        map.update("endpointUrl",endpointUrl )
      }
      if(awsAccessKeyId != "") {
        map.update("awsAccessKeyId",awsAccessKeyId )
      }
      if(awsSecretKey != "") {
        map.update("awsSecretKey",awsSecretKey )
      }
      if(startingPosition != "") {
        map.update("startingposition",startingPosition )
      }

      val df = jobContext.session
        .readStream
        .format("kinesis")
        .options(map)
        .load()
      // Only the data column is kept, cast to string. Every other column the source provides is
      // dropped here.
      val finalDF = df.selectExpr("CAST(data AS STRING)")
      passDataFrameToNextNodesAndExecute(jobContext,finalDF)
    }
  } // End of execute

  /**
   * Returns a schema with the single data column.
   *
   * @param workflow
   * @param inputSchema - the schema of the incoming data.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // A new schema is built each time, and inputSchema is ignored because this node is a source.
    val finalSchema= new FireSchema
    finalSchema.addColumn("data", Type.STRING, MLType.TEXT)
    finalSchema
  }

}
