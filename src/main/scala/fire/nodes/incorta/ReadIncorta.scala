/*
 * A workflow node that loads an Incorta table as a DataFrame and hands it to downstream nodes. In
 * local synchronous runs it samples the table over JDBC with a row limit. Otherwise it splits the
 * table setting into schema and table, then either uses a DataFrame already passed in the job
 * context or asks the Incorta REST API, through sendPostRequest, for the table's storage path and
 * reads it as Delta. The output schema comes only from the configured column arrays.
 */
package fire.nodes.incorta

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import java.io.{BufferedReader, InputStreamReader}
import java.net.{URL, HttpURLConnection}

import org.json.{JSONArray, JSONObject}
import org.slf4j.{Logger, LoggerFactory}
import scala.beans.BeanProperty
import scala.util.control.Breaks
import java.util
import fire.codegeneration.CodeGenerationUtil

class ReadIncorta extends Node with Serializable {
  /**
   * Used only on the JDBC path; url is always passed, while user, password and driver are passed
   * only when non-null and non-empty.
   */
  @BeanProperty var url: String = ""
  @BeanProperty var user: String = ""
  @BeanProperty var password: String = ""
  @BeanProperty var table: String = ""
  @BeanProperty var driver: String = ""
  /**
   * These arrays become the output schema in getOutputSchema, whatever data is actually read.
   */
  @BeanProperty var outputColNames: scala.Array[String] = Array[String]("")
  @BeanProperty var outputColTypes: scala.Array[FireSchema.Type] = Array[FireSchema.Type]()
  @BeanProperty var outputColFormats: scala.Array[String] = Array[String]("")
  /**
   * hostName and tenant build the endpoint hostName/api/v2/tenant/schema/<schema>/list, and apiKey
   * is sent as a bearer token.
   */
  @BeanProperty var hostName: String = "https://host.example/incorta"
  @BeanProperty var apiKey: String = "XXXXXXXXXXXXX"
  @BeanProperty var tenant: String = "demo"
  /**
   * Row cap written into the LIMIT clause of the JDBC sampling query.
   */
  @BeanProperty var limitInputRecords = 20
  /**
   * Compared case-insensitively with "random"; any other value selects the WHERE-filtered query.
   */
  @BeanProperty var dataSampling: String  = "Random" //Random or Selective
  @BeanProperty var selectiveSamplingExpression: String = ""

  val logger: Logger = LoggerFactory.getLogger(classOf[ReadIncorta])

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  @Override
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int) : Unit = {
    val outDf = CodeGenerationUtil.getoutputdf(wf, this)
    // With table "sales.orders" and an output frame named df1, this emits df1=
    // read("sales.orders") and a newline.
    val stmt = s"""${outDf}= read("${table}") \n"""
    CodeGenerationUtil.addCode(sb, stmt, numTabs)
  }

  @throws[Exception]
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Executing ReadIncorta Node.")
    println("In ReadIncorta Node.")
    if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      // db connection info
      val options = new util.HashMap[String, String]
      options.put("url", url)
      if (user != null && user.length > 0) options.put("user", user)
      if (password != null && !password.isEmpty)
        options.put("password", password)
      val tName = table
      var query = "(select * from " + tName + " LIMIT 20) as sample_data"

      if(dataSampling.toLowerCase().equals("random")){
        query = "(select * from " + tName + " LIMIT " + limitInputRecords + ") as sample_data"
      } else{
        // The expression is inserted verbatim after WHERE, so it must be a valid predicate for the
        // source database.
        query = "(select * from " + tName + " WHERE  " + selectiveSamplingExpression + " LIMIT " + " " + limitInputRecords + ") as sample_data"
      }
      options.put("dbtable", query)
      if (driver != null && driver.length > 0) options.put("driver", driver)
      val jdbcDF = jobContext.sqlctx.read.format("jdbc").options(options).load()
      passDataFrameToNextNodesAndExecute(jobContext, jdbcDF)
    } else {
      var schemaName: String = ""
      var tableName: String = ""
      var path: String = ""
      try {
        // Failures are rethrown as a plain Exception carrying only the message, so the original
        // stack trace is lost.
        val details = IncortaUtil.parseTableName(table)
        schemaName = details.schemaName
        tableName = details.tableName
        println(s"Schema: $schemaName, Table: $tableName")
        logger.info(s"Schema: $schemaName, Table: $tableName")
      } catch {
        case e: Exception =>
          println(s"Error: ${e.getMessage}")
          throw new Exception(s"Error: ${e.getMessage}")
      }

      if(jobContext.enablePassDataFrames){
        logger.info("Reading from passed dataframe ")
        // Passed DataFrames are keyed as "schema.table", e.g. "sales.orders".
        val outDF = jobContext.passInputDataFrames.get(schemaName+"."+tableName)
        passDataFrameToNextNodesAndExecute(jobContext, outDF)
      } else {
        val payload =
          """{"data" :{
               |    "limit": 0,
               |    "offset": 0
               |}
               |}""".stripMargin

        val url = s"$hostName/api/v2/$tenant/schema/$schemaName/list"

        val (code: Int, response: String) = sendPostRequest(url, apiKey, payload)
        if (code == 200) {
          val jsonObject = new JSONObject(response)
          val tablesDetails: JSONArray = jsonObject.getJSONArray("tablesDetails")
          // The scan stops at the first entry whose name matches, so with duplicate names the
          // earliest wins.
          val loop = new Breaks
          loop.breakable {
            for (i <- 0 to tablesDetails.length() - 1) {
              val jsonObject: JSONObject = tablesDetails.getJSONObject(i)
              val name: String = jsonObject.getString("name")
              if (name.equals(tableName)) {
                val lastVersionPath: String = jsonObject.getString("lastVersionPath")
                val lastVersionTimestamp: Long = jsonObject.getLong("lastVersionTimestamp")
                // Removing the timestamp text gives the table's base folder, e.g. "/t/orders/123"
                // with timestamp 123 becomes "/t/orders/"; every occurrence of those digits is
                // removed.
                path = lastVersionPath.replace(String.valueOf(lastVersionTimestamp), "")
                loop.break
              }
            }
          }
          // An empty path means no entry matched tableName.
          if (path.equals("")) {
            throw new Exception("Table path is empty!.")
          }

          logger.info("PATH: " + path)
          jobContext.workflowctx.out("PATH: "+ path)

          val out = jobContext.session.read.format("delta").load(path)
          passDataFrameToNextNodesAndExecute(jobContext, out)
        } else {
          // Here name is the node's own name, as the loop variable is out of scope.
          val message: String = url + " \n " + "Failed to get the TablesDetails LastVersionPath and LastVersionTimestamp for " + name + "."
          throw new Exception(message + "\n" + response)
        }
      }
    }
  }

  /**
   * Returns the status code with the body; for a non-200 status the error stream's body is
   * returned rather than thrown. The connection is disconnected in every case.
   */
  def sendPostRequest(url: String, apiKey: String, payload: String): (Int, String) = {
    var connection: HttpURLConnection = null

    try {
      val obj = new URL(url)
      connection = obj.openConnection().asInstanceOf[HttpURLConnection]

      // Setting request method to POST
      connection.setRequestMethod("POST")

      // Setting headers
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Cache-Control", "no-cache")
      connection.setRequestProperty("Authorization", s"Bearer $apiKey")

      // Enable output stream
      connection.setDoOutput(true)

      // Write the POST data
      val os = connection.getOutputStream
      // The body is sent as UTF-8 and the stream closed before getResponseCode reads the reply.
      os.write(payload.getBytes("UTF-8"))
      os.close()

      // Get the response
      val responseCode = connection.getResponseCode

      if (responseCode == 200) {
        val reader = new BufferedReader(new InputStreamReader(connection.getInputStream))
        var response = new StringBuilder()
        var line = reader.readLine()

        // Lines are joined without separators, so a multi-line body comes back as one line.
        while (line != null) {
          response.append(line)
          line = reader.readLine()
        }
        reader.close()

        (responseCode, response.toString)
      } else {
        val errorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream))

        var errorResponse = new StringBuilder()
        var errorLine = errorReader.readLine()
        while (errorLine != null) {
          errorResponse.append(errorLine)
          errorLine = errorReader.readLine()
        }
        errorReader.close()

        println(s"Request failed with status: $responseCode")
        (responseCode, errorResponse.toString())
      }
    } catch {
      case e: Exception =>
        e.printStackTrace()
        // Any failure, including reading either stream, becomes a generic Exception naming the url
        // and the cause.
        throw new Exception(s"Failed to call Incorta endpoint $url $e")
    } finally {
      if (connection != null) {
        connection.disconnect()
      }
    }
  }

  /**
   * The input schema is ignored; setColMLTypes is applied to the schema built from the configured
   * arrays.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes()
    schema
  }

}
