/*
 * Calls one HTTP endpoint and turns its JSON reply into a DataFrame for the downstream nodes.
 * execute first fills "${name}" placeholders in the header values, url and body from the job's
 * generated parameters. It then picks a sender by httpMethod: sendGet for GET and DELETE, and
 * sendPost for POST, PUT and PATCH. Both senders return the response text on a 2xx status and
 * otherwise call handleError, which throws. jsonToDataFrame parses the text, the result is passed
 * on and the next nodes run, while getOutputSchema reports the configured output columns rather
 * than anything read from the reply.
 */
package fire.nodes.util

import java.io.{BufferedReader, BufferedWriter, InputStreamReader, OutputStreamWriter}
import java.net.{HttpURLConnection, ProtocolException, URL}

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.SparkSession
import org.slf4j.LoggerFactory

import scala.beans.BeanProperty
import scala.collection.JavaConversions._

/**
  * This node calls a REST endpoint, with generated parameters substituted into the url, headers and body,
  * and passes the JSON response on as a DataFrame.
  */
class NodeRestClient extends Node with Serializable {
  val logger = LoggerFactory.getLogger(classOf[NodeGenerateDynamicParameter])

  /**
   * May hold "${name}" placeholders, which execute replaces with generated parameter values before
   * the request is sent.
   */
  @BeanProperty var url: String = ""
  @BeanProperty var httpMethod: String = ""
  /**
   * Header names and values are paired by index, and the default single blank entry adds no
   * header.
   */
  @BeanProperty var httpHeadersKeys: Array[String] = Array("")
  @BeanProperty var httpHeadersValues: Array[String] = Array("")
  @BeanProperty var httpBody: String = ""
  /**
   * outputColNames, outputColTypes and outputColFormats together build the schema returned by
   * getOutputSchema.
   */
  @BeanProperty var outputColNames: Array[String] = Array("")
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array()
  @BeanProperty var outputColFormats: Array[String] = Array("")

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  /**
   * Always ends by throwing. The message is the server's error body when there is one, and
   * otherwise the status code and reason, e.g. "HTTP Error: HTTP 404 Not Found".
   */
  def handleError(conn: HttpURLConnection): Unit = {
    val errorStream = conn.getErrorStream
    val errorMsg = if (errorStream != null) {
      val src = scala.io.Source.fromInputStream(errorStream)
      try src.mkString finally src.close()
    } else {
      s"HTTP ${conn.getResponseCode} ${conn.getResponseMessage}"
    }
    throw new RuntimeException(s"HTTP Error: $errorMsg")
  }

  /**
   * Sends a request with no body using the given method. The response lines are joined with "\n",
   * so the original line terminators are not kept.
   */
  def sendGet(urlStr: String, headers: scala.collection.mutable.Map[String, String], method: String = "GET"): String = {
    val url = new URL(urlStr)
    val conn = url.openConnection().asInstanceOf[HttpURLConnection]
    conn.setRequestMethod(method)

    // Set headers
    for ((key, value) <- headers) {
      conn.setRequestProperty(key, value)
    }

    var responseBody: String = ""
    // Handle response
    if (conn.getResponseCode >= 200 && conn.getResponseCode < 300) {
      val reader = new BufferedReader(new InputStreamReader(conn.getInputStream, "UTF-8"))
      val response = reader.lines().toArray().mkString("\n")
      reader.close()
      responseBody = response
    } else {
      handleError(conn)
    }

    responseBody
  }

  def sendPost(requestType: String, urlStr: String, headers: scala.collection.mutable.Map[String, String], jsonBody: String): String = {
    val url = new URL(urlStr)
    val conn = url.openConnection().asInstanceOf[HttpURLConnection]

    // Set request method
    requestType.toLowerCase match {
      case "post" => conn.setRequestMethod("POST")
      case "put" => conn.setRequestMethod("PUT")
      // HttpURLConnection rejects PATCH with a ProtocolException, so in that case the request goes
      // out as POST carrying the method-override header for servers that honour it.
      case "patch" =>
        try {
          conn.setRequestMethod("PATCH")
        } catch {
          case e: ProtocolException =>
            // Fallback to POST with header override
            conn.setRequestMethod("POST")
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        }
      case other => conn.setRequestMethod(other.toUpperCase) // For other methods if needed
    }

    // Output must be enabled before getOutputStream, which the body write below needs.
    conn.setDoOutput(true)

    // Set headers

    for ((key, value) <- headers) {
      conn.setRequestProperty(key, value)
    }

    // Write JSON body
    val writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream, "UTF-8"))
    writer.write(jsonBody)
    writer.flush()
    writer.close()

    var responseBody: String = ""
    // Handle response
    if (conn.getResponseCode >= 200 && conn.getResponseCode < 300) {
      val reader = new BufferedReader(new InputStreamReader(conn.getInputStream, "UTF-8"))
      val response = reader.lines().toArray().mkString("\n")
      reader.close()
      responseBody = response
    } else {
      handleError(conn)
    }

    responseBody
  }

  def jsonToDataFrame(jsonStr: String, spark: SparkSession) = {
    // Ensure we format input as a JSON array for multiple records
    val cleaned = if (jsonStr.trim.startsWith("[")) {
      jsonStr
    } else {
      s"[$jsonStr]"
    }

    // Convert to RDD
    val rdd = spark.sparkContext.parallelize(Seq(cleaned))

    // Read JSON from RDD
    spark.read.json(rdd)
  }

  /**
    * Execute the Node job.
    */
  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Executing the NodeGenerateDynamicParameter.")

    val headers = scala.collection.mutable.Map[String, String]()

    // zip stops at the shorter array, so extra keys or values are dropped; e.g. keys [A, B] with
    // values [1] yield only the header A: 1.
    if (httpHeadersKeys.nonEmpty && httpHeadersValues.nonEmpty) {
      // Pair each key with corresponding value
      val headersPairs = httpHeadersKeys.zip(httpHeadersValues)

      // Add all pairs to the map; a blank key (the default [""]) is no header
      for ((key, value) <- headersPairs if key.trim.nonEmpty) {
        // Each "${name}" in the value is replaced by that parameter's value, e.g. "Bearer
        // ${token}" with token = abc becomes "Bearer abc".
        var tempValue = value
        for (key2 <- jobContext.nodeGeneratedParameters.keySet) {
          val value2 = jobContext.nodeGeneratedParameters.get(key2)
          tempValue = tempValue.replace(s"$${$key2}", value2)
        }
        headers.put(key, tempValue)
      }
    }
    var tempURL = url
    for (key <- jobContext.nodeGeneratedParameters.keySet) {
      val value = jobContext.nodeGeneratedParameters.get(key)
      tempURL = tempURL.replace(s"$${$key}", value)
    }

    // Method names match ignoring case. A value other than GET, DELETE, POST, PUT or PATCH sends
    // nothing and runs no next nodes.
    if (httpMethod.toLowerCase.equals("get") || httpMethod.toLowerCase.equals("delete")) {
      val requestMethod = if (httpMethod.toLowerCase.equals("delete")) "DELETE" else "GET"
      val getResponse = sendGet(tempURL, headers, requestMethod)
      val df = jsonToDataFrame(getResponse, jobContext.session())
      passDataFrameToNextNodes(jobContext, df)
      executeNextNodes(jobContext, df)
    }
    // The body is built for every method but is only sent on the POST, PUT and PATCH path below.
    var temphttpBody = httpBody
    for (key <- jobContext.nodeGeneratedParameters.keySet) {
      val value = jobContext.nodeGeneratedParameters.get(key)
      temphttpBody = temphttpBody.replace(s"$${$key}", value)
    }
    if (httpMethod.toLowerCase.equals("post") || httpMethod.toLowerCase.equals("put") || httpMethod.toLowerCase.equals("patch")) {
      val postResponse = sendPost(httpMethod, tempURL, headers, temphttpBody)
      val df = jsonToDataFrame(postResponse, jobContext.session())
      passDataFrameToNextNodes(jobContext, df)
      executeNextNodes(jobContext, df)
    }
  }

  /**
   * Ignores inputSchema and the reply, and hands the names, types and formats arrays to FireSchema
   * as configured.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes()
    schema
  }
}
