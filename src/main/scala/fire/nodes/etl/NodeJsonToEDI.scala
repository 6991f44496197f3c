/*
 * Calls an HTTP service for each row. The string in inputJsonCol is POSTed as UTF-8 JSON to
 * endPoint, and the first line of the reply is appended as a new string column named outputCol.
 * execute finds the input column by name, builds the widened schema, then maps each partition
 * through transformRows. transformRows opens a connection per row and passes it to transformRow
 * for the request and response. getOutputSchema mirrors this by adding outputCol as a STRING TEXT
 * column.
 */
package fire.nodes.etl

import java.io.{BufferedReader, DataOutputStream, InputStreamReader}
import java.net.{HttpURLConnection, URL}

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{StringType, StructField, StructType}

import scala.beans.BeanProperty

class NodeJsonToEDI() extends Node with Serializable {

  @BeanProperty var inputJsonCol : String = ""
  @BeanProperty var outputCol: String = ""
  @BeanProperty var endPoint : String = "http://203.0.113.10:8080/EDIServiceDemo_Java8/edi837/create837p"

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    var inputColIndex = -1
    val colNames = dataFrame.schema.names
    // If several columns share the name, the last one wins; no match stops the job before any
    // request is sent.
    for (i<-colNames.indices) {
      if (colNames(i)==inputJsonCol)
        inputColIndex = i
    }
    if (inputColIndex == -1)
      throw new IllegalArgumentException("Input column not found: " + inputJsonCol)

    // The new field goes last, matching transformRow, which appends the response after the row's
    // existing values.
    val newSchema = StructType(dataFrame.schema.fields ++ Array(StructField(outputCol, StringType, false)))
    val session = jobContext.session;

    def transformRows(iter: Iterator[Row]): Iterator[Row] =  {
      // an HttpURLConnection serves a single request, so each row gets its own
      iter.map { row =>
        val conn = new URL(endPoint).openConnection.asInstanceOf[HttpURLConnection]
        conn.setRequestMethod("POST")
        conn.setRequestProperty("Content-Type", "application/json;charset=utf-8")
        conn.setDoOutput(true)
        // The finally block disconnects even when transformRow throws.
        try transformRow(row, conn) finally conn.disconnect()
      }
    }

    def transformRow(row: Row, con: HttpURLConnection) : Row = {
      val request = row.getString(inputColIndex)
      val wr = new DataOutputStream(con.getOutputStream)
      wr.write(request.getBytes("UTF-8"))
      wr.flush()
      wr.close()
      val responseCode = con.getResponseCode
      var response = ""
      // Any status other than 200 produces an empty string instead of failing the row.
      if (responseCode!=HttpURLConnection.HTTP_OK)
        response = ""
      else {
        val in = new BufferedReader(new InputStreamReader(con.getInputStream));
        // Only the first line of the response body is kept.
        try response = in.readLine() finally in.close()
      }

      Row.fromSeq(row.toSeq ++ Array[Any](response))
    }

    // mapPartitions is lazy, so requests go out only when an action evaluates outDf, and again
    // each time it is recomputed.
    val outDf = session.createDataFrame(dataFrame.rdd.mapPartitions(transformRows), newSchema)
    passDataFrameToNextNodesAndExecute(jobContext, outDf)

  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema) : FireSchema = {
    // The column is added to the schema that was passed in, and that same object is returned as
    // the output schema.
    inputSchema.addColumn(outputCol, FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema
  }
}
