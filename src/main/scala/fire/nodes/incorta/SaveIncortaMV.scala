/*
 * Writes the node's Spark DataFrame as parquet under a schema and table folder, and can also drive
 * a remote service over HTTP. First it lists the schema's tables, and only on HTTP 200 does it
 * write the data. It then deploys an MV that reads that folder when the table is absent, and can
 * start a full schema load and poll its status until done. When the job passes DataFrames in
 * memory, it skips every write and remote call. Two POST helpers and one GET helper return the
 * status code with the body text, and wrap every failure in an exception naming the URL.
 */
package fire.nodes.incorta

import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.spark.sql.SaveMode
import org.json.{JSONArray, JSONObject}
import org.slf4j.LoggerFactory

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import scala.beans.BeanProperty

class SaveIncortaMV extends Node with Serializable {

  /**
   * Base folder for the parquet output; execute appends a slash when it is missing, changing this
   * field itself, then adds the schema and table folders.
   */
  @BeanProperty var path: String = ""
  /**
   * Write mode for the parquet save; the default appends to any existing output.
   */
  @BeanProperty var saveMode: SaveMode = SaveMode.Append
  /**
   * Handed to IncortaUtil.parseTableName; the parsed schema and table name the output folder, the
   * request URLs and the payloads.
   */
  @BeanProperty var table: String = "schema.table"
  @BeanProperty var tenant: String = "demo"
  @BeanProperty var createMV: Boolean = false
  @BeanProperty var fullLoadSchema: Boolean = false
  /**
   * host, apiKey and incortaKey are used only by the MV deploy call, which goes through the
   * four-argument sendPostRequest.
   */
  @BeanProperty var host: String = "https://company.app.example/incorta"
  @BeanProperty var apiKey: String = ""
  @BeanProperty var incortaKey: String = ""
  /**
   * incortaHostName and incortaApiKey serve the table list, schema load and status calls, each
   * sent with a Bearer token.
   */
  @BeanProperty var incortaHostName: String = "https://XXXXXXXXXXXXXXX.cloud/incorta"
  @BeanProperty var incortaApiKey: String = "XXXXXXXXXXXXXXX"

  val logger = LoggerFactory.getLogger(classOf[SaveIncortaMV])

  /**
   * Sets the id and name inherited from Node after running the no-argument constructor.
   */
  def this(i:Int,nme:String) {
    this()
    this.id=i
    this.name=nme
  }

  override def canRunSynchronous(): Boolean = false

  @throws[Exception]
  override def execute(jobContext: JobContext): Unit = {

    logger.info("In SaveIncortaMV Node.")
    println("In SaveIncortaMV Node.")

    var schemaName: String = ""
    var tableName: String = ""

    // A parse failure is rethrown with only its message, so the node stops before any write or
    // HTTP call, even in pass-through mode.
    try {
      val dbTable = IncortaUtil.parseTableName(table)
      schemaName = dbTable.schemaName
      tableName = dbTable.tableName

      println(s"Schema: $schemaName, Table: $tableName")
      logger.info(s"Schema: $schemaName, Table: $tableName")

    } catch {
      case e: Exception =>
        println(s"Error: ${e.getMessage}")
        throw new Exception(s"Error: ${e.getMessage}")
    }

    // With in-memory passing, the DataFrame is registered under schema.table and handed on
    // directly; nothing is written and no remote call is made.
    if (jobContext.enablePassDataFrames) {
      jobContext.passOutputDataFrames.put(schemaName + "." + tableName, dataFrame)
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
      return
    }

    val listUrl = s"$incortaHostName/api/v2/$tenant/schema/$schemaName/list"
    val listPayload = s"""{"limit": 0, "offset": 0}"""

    // The listing must return 200; otherwise the final else branch throws and nothing is written.
    val (listCode, listResp) = sendPostRequest(listUrl, incortaApiKey, listPayload)

    var tableExists = false

    if (listCode == 200) {
      // check if body has tableName in field name
      val jsonObject = new JSONObject(listResp)
      val tablesDetails: JSONArray = jsonObject.getJSONArray("tablesDetails")
      val loop = new scala.util.control.Breaks

      loop.breakable {
        // An empty tablesDetails array gives the empty range 0 to -1, so tableExists stays false.
        // Names must match exactly, case included.
        for (i <- 0 to tablesDetails.length() - 1) {
          val jsonObject = tablesDetails.getJSONObject(i)
          val name = jsonObject.getString("name")
          if (name == tableName) {
            tableExists = true
            loop.break
          }
        }
      }

      if (!path.endsWith("/")) {
        path += "/"
      }
      // Example: path /data/mv with parsed schema sales and table orders gives
      // /data/mv/sales/orders.
      val newPath = path + schemaName + "/" + tableName

      // The write happens whether or not the table already exists; only MV creation depends on
      // that check.
      dataFrame.write.format("parquet").mode(saveMode).save(newPath)
      jobContext.workflowctx.out(this, s"Successfully saved to: ${newPath}")

      if (tableExists == false && createMV) {
        jobContext.workflowctx.out(this, s"Create the Incorta MV: ${table}")
        val url = s"$host/mv/deploy"

        // The doubled backslash leaves a literal backslash-n in the JSON text, which a JSON parser
        // reads as a newline, so the script is two lines: a parquet read of newPath, then
        // save(df).
        val payload =
          s"""{
             |  "schemaName": "$schemaName",
             |  "tableName": "$tableName",
             |  "tenant": "$tenant",
             |  "overwrite": true,
             |  "script": "df = spark.read.format('parquet').load('$newPath/')\\nsave(df)",
             |  "properties": {
             |    "spark.driver.memory": "2g"
             |  }
             |}
           """.stripMargin

        // This overload sends apiKey in Authorization exactly as given, with no Bearer prefix, and
        // adds incortaKey as a Basic credential.
        val (code, response) = sendPostRequest(url, apiKey, incortaKey, payload)
        jobContext.workflowctx.out(this, s"Response code: $code and response: $response")

        // Codes 200, 201 and 207 count as success; any other code fails the node with the response
        // body as the message.
        if (code != 200 && code != 201 && code != 207) throw new Exception(response)

      }
      else if (createMV) {
        jobContext.workflowctx.out(this, s"Table $tableName already exists in schema $schemaName, skipping MV creation")
      }

      if (fullLoadSchema) {

        jobContext.workflowctx.out(this, "Calling the full load of data in schema " + schemaName)

        val payloadToLoad =
          s"""{
             |  "schemaNames": ["$schemaName"],
             |  "loadSource": "FULL",
             |  "synchronous": true,
             |  "requestedTimeoutInMilliseconds": 0
             |}""".stripMargin

        val incortaHostUrl = incortaHostName + "/api/v2/" + tenant + "/schema/load"

        // The load reply is checked against the same three success codes as the deploy call.
        val (loadCode, loadResponse) = sendPostRequest(incortaHostUrl, incortaApiKey, payloadToLoad)

        if (loadCode != 200 && loadCode != 201 && loadCode != 207) {
          throw new Exception(s"ResponseCode: $loadCode, response: $loadResponse")
        }
          jobContext.workflowctx.out(this, s"ResponseCode: $loadCode, response: $loadResponse")
          // Waits 30 seconds before the first status poll.
          Thread.sleep(30000)

        val statusUrl = s"$incortaHostName/api/v2/$tenant/schema/$schemaName/status"
        val pollingInterval = 40000 // 40 seconds
        var finished = false
        val secondloop = new scala.util.control.Breaks

        secondloop.breakable {
          // The range is inclusive, so there are up to 241 polls. Every poll that is not terminal
          // sleeps 40 s, which makes about 160 minutes plus the first 30 s wait. If the load has
          // not finished successfully when the loop ends, the node throws.
          for (waitTimes <- 0 to 240) { // up to 160 minutes

            // Any non-200 status reply throws at once; HTTP errors are not retried.
            val (pollCode, pollResponse) = sendGetRequest(statusUrl, incortaApiKey)

            if (pollCode == 200) {
              try {
                val rootJson = new JSONObject(pollResponse)
                val phys = rootJson.getJSONObject("physicalSchemaDetails")
                val lastLoad = phys.getJSONObject("lastLoadStatus")

                val stateType = lastLoad.getString("stateType")
                val jobStatus = lastLoad.getString("jobStatus")

                logger.info(s"Checking load status: jobStatus='$jobStatus', stateType='$stateType'")

                // Both "Success" and "Finished with Errors" count as done. Any other jobStatus in
                // the terminator state ends polling as a failed load.
                if (stateType == "Terminator State" &&
                  (jobStatus == "Success" || jobStatus == "Finished with Errors")) {

                  jobContext.workflowctx.out(this, s"Schema load completed with status: $jobStatus for schema: $schemaName")
                  finished = true

                }
                else if (stateType == "Terminator State") {
                  jobContext.workflowctx.out(this, s"Schema load ended with status: $jobStatus for schema: $schemaName")
                  secondloop.break
                }

                else {
                  jobContext.workflowctx.out(this, s"Checking load status: Status= $jobStatus, StateType=$stateType")
                  Thread.sleep(pollingInterval)
                }

                // A non-terminal reply on the last iteration also breaks out with finished still
                // false, so the check after the loop throws.
                if (waitTimes == 240 || finished) secondloop.break

                // Reached only after a non-terminal poll has slept, so it prints once per waiting
                // round.
                println("Loop finished.")

              } catch {
                // secondloop.break throws a control throwable that is not an Exception, so this
                // catch lets breaks pass and only wraps JSON parse and missing-field errors.
                case ex: Exception =>
                  logger.error(s"Failed to parse schema status response: ${ex.getMessage}", ex)
                  throw new Exception(s"Failed to parse schema status response: ${ex.getMessage}", ex)
              }

            } else {
              throw new Exception(s"Failed to check schema load status: $pollResponse (HTTP $pollCode)")
            }
          }
        }
        // Covers both a terminal status other than the two accepted ones and running out of polls.
        if (!finished) throw new Exception(s"Schema load did not complete successfully for schema: $schemaName")
      }

      // Reached only after the write and any requested MV creation and schema load have succeeded.
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame)

    }
    else {
      throw new Exception(s"Failed to check table existence: $listResp (HTTP $listCode)")
    }
  }

  /**
   * POST helper for the deploy call: it sends the payload as UTF-8 and returns the code with the
   * body, read from the error stream for non-2xx codes.
   */
  def sendPostRequest(url: String, apiKey: String, incortaKey: String, payload: String): (Int, String) = {
    import java.io.{BufferedReader, InputStreamReader, OutputStream}
    var connection: HttpURLConnection = null

    try {
      val obj = new URL(url)
      connection = obj.openConnection().asInstanceOf[HttpURLConnection]
      connection.setRequestMethod("POST")
      connection.setRequestProperty("Cache-Control","no-cache")
      connection.setRequestProperty("Content-Type", "application/json")
      // A null incortaKey leaves the Basic authorization header out.
      if(incortaKey!=null)
        connection.setRequestProperty("Incorta-Authorization","Basic "+ incortaKey)
      connection.setRequestProperty("Authorization", s"$apiKey")
      connection.setDoOutput(true)

      val os: OutputStream = connection.getOutputStream()
      os.write(payload.getBytes(StandardCharsets.UTF_8))
      os.close()

      val responseCode = connection.getResponseCode

      val inputStream = if (responseCode >= 200 && responseCode < 300) {
        Option(connection.getInputStream)
      } else {
        Option(connection.getErrorStream)
      }

      inputStream match {
        case Some(stream) =>
          val reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
          val response = new StringBuilder
          var line: String = null
          // Lines are appended with no separator, so line breaks in the body are dropped.
          while ({line = reader.readLine(); line != null}) {
            response.append(line)
          }
          reader.close()
          (responseCode, response.toString)

        case None =>
          // Thrown inside the try, so the catch below wraps it with the URL like any other
          // failure.
          throw new RuntimeException(s"No response stream received for HTTP code $responseCode")
      }

    } catch {
      case e: Exception =>
        e.printStackTrace()
        throw new Exception(s"Failed to call Incorta endpoint $url ", e)
    } finally {
      // Runs on success and on failure, after the body has been fully read.
      if (connection != null) connection.disconnect()
    }
  }

  /**
   * GET helper for the status poll; it uses the same Bearer header, stream choice and error
   * wrapping as the three-argument POST helper, but sends no body.
   */
  def sendGetRequest(url: String, apiKey: String): (Int, String) = {
    import java.io.{BufferedReader, InputStreamReader}
    var connection: HttpURLConnection = null

    try {
      val obj = new URL(url)
      connection = obj.openConnection().asInstanceOf[HttpURLConnection]
      connection.setRequestMethod("GET")
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Cache-Control", "no-cache")
      connection.setRequestProperty("Authorization", s"Bearer $apiKey")

      val responseCode = connection.getResponseCode

      val inputStream = if (responseCode >= 200 && responseCode < 300) {
        Option(connection.getInputStream)
      } else {
        Option(connection.getErrorStream)
      }

      inputStream match {
        case Some(stream) =>
          val reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
          // Reads lines until readLine returns null and joins them with no separator.
          val response = Stream.continually(reader.readLine()).takeWhile(_ != null).mkString
          reader.close()
          (responseCode, response)

        case None =>
          throw new RuntimeException(s"No response stream received for HTTP code $responseCode")
      }

    } catch {
      case e: Exception =>
        e.printStackTrace()
        throw new Exception(s"Failed to call Incorta endpoint $url ", e)
    } finally {
      if (connection != null) connection.disconnect()
    }
  }

  /**
   * Bearer-token POST helper used for the table listing and the schema load.
   */
  def sendPostRequest(url: String, apiKey: String, payload: String): (Int, String) = {
    import java.io._
    var connection: HttpURLConnection = null
    try {
      val obj = new URL(url)
      connection = obj.openConnection().asInstanceOf[HttpURLConnection]
      connection.setRequestMethod("POST")
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Cache-Control", "no-cache")
      connection.setRequestProperty("Authorization", s"Bearer $apiKey")
      connection.setDoOutput(true)

      val os: OutputStream = connection.getOutputStream
      // The charset name gives the same bytes as the StandardCharsets.UTF_8 form used in the other
      // POST helper.
      os.write(payload.getBytes("UTF-8"))
      os.close()

      val responseCode = connection.getResponseCode

      val inputStream = if (responseCode >= 200 && responseCode < 300) {
        Option(connection.getInputStream)
      } else {
        Option(connection.getErrorStream)
      }

      inputStream match {
        case Some(stream) =>
          val reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
          val response = new StringBuilder
          var line: String = null
          while ( {
            line = reader.readLine(); line != null
          }) {
            response.append(line)
          }
          reader.close()
          (responseCode, response.toString)

        case None =>
          throw new RuntimeException(s"No response stream received for HTTP code $responseCode")
      }
    } catch {
      case e: Exception =>
        e.printStackTrace()
        throw new Exception(s"Failed to call Incorta endpoint $url", e)
    } finally {
      if (connection != null) connection.disconnect()
    }
  }

}
