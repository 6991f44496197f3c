/*
 * Turns CSV text into Spark DataFrames and fetches that text from DBFS over its REST API.
 * removeCSVLastLine first cuts the text to its leading lines. The result is parallelized into a
 * Dataset[String] and parsed by Spark's CSV reader, either with the FireSchema column types or
 * untyped. readDBFSFileContent calls get-status first, and for a directory calls listDBFS to pick
 * one file, before reading. Each REST call builds its own HTTP client with a bearer token and
 * closes it when done.
 */
package fire.nodes.util

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.types.StructType
import fire.workflowengine.FireSchema
import java.util.Base64
import scala.collection.mutable.ListBuffer
import scala.util.control.Breaks._
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.json.JSONObject

object DataFrameUtils {

  /**
   * Uses a two-thread local session to parse the inline sample with a new FireSchema, then reads a
   * DBFS file with length 5000 and parses that text the same way.
   */
  def main(args: Array[String]): Unit = {

    val spark = org.apache.spark.sql.SparkSession.builder
      .appName("Spark Create DataFrame")
      .master("local[2]")
      .getOrCreate;

    val inputData =
      """
                      |id, date, timedump
                      |1, "2014/01/01 23:00:01",1499959917383
                      |2, "2014/11/31 12:40:32",1198138008843
                    """.stripMargin


    val dataframe = createDataFrameInferSchema(spark, inputData,true,",", new FireSchema, "true")
    dataframe.show(false)
    dataframe.printSchema()
    val data = readDBFSFileContent("https://XXXXXXX.cloud.databricks.com","XXXXXXXXXXXXXX","/FileStore/otifsample-1.csv",5000)
    println("""=+=""")
    println(data)
    val dbfsDataFrame1 = createDataFrameInferSchema(spark,data, true, ",", new FireSchema, "true")
    println("""=+=""")
    dbfsDataFrame1.show()
    dbfsDataFrame1.printSchema();
    println("""=+=""")
  }

  /**
   * Parses at most the first 11 lines of inputData, as returned by removeCSVLastLine. With
   * inferSchema off, column types come from fireSchema.toSparkSQLStructType rather than from the
   * data. enforceSchema is passed through as a string such as "true".
   */
  def createDataFrameInferSchema(spark: SparkSession, inputData: String, header: Boolean, delimiter: String, fireSchema: FireSchema, enforceSchema: String): DataFrame = {
    import spark.implicits._
    val inputList = removeCSVLastLine(inputData)
    var newInputList : List[String] = inputList
    if(header) {
      newInputList = inputList.slice(0, inputList.size)
    }
    print(newInputList.size)
    val csvData = spark.sparkContext.parallelize(newInputList).toDS()
    val dateFormat = fireSchema.dateFormat
    val timestampFormat = fireSchema.timestampFormat
    val customSchema: StructType = fireSchema.toSparkSQLStructType()
    // Which branch runs depends on which FireSchema formats are non-empty. An empty
    // timestampFormat falls back to the fixed ISO-style pattern, and an empty dateFormat sets no
    // dateFormat option. For example, dateFormat "yyyy/MM/dd" with an empty timestampFormat takes
    // the second branch.
    if(dateFormat.length > 0 && timestampFormat.length > 0 ) {
      return spark.read.option("header", header)
        .option("inferSchema", "false")
        .option("delimiter", delimiter)
        .option("dateFormat", dateFormat)
        .option("timestampFormat", timestampFormat)
        .option("enforceSchema", enforceSchema)
        .schema(customSchema)
        .csv(csvData)
    } else if(dateFormat.length > 0) {
      return spark.read.option("header", header)
        .option("inferSchema", "false")
        .option("delimiter", delimiter)
        .option("dateFormat", dateFormat)
        .option("enforceSchema", enforceSchema)
        .option("timestampFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZZ")
        .schema(customSchema)
        .csv(csvData)
    } else if(timestampFormat.length > 0) {
      return spark.read.option("header", header)
        .option("inferSchema", "false")
        .option("delimiter", delimiter)
        .option("timestampFormat", timestampFormat)
        .option("enforceSchema", enforceSchema)
        .schema(customSchema)
        .csv(csvData)
    } else {
      return spark.read.option("header", header)
        .option("inferSchema", "false")
        .option("delimiter", delimiter)
        .option("timestampFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZZ")
        .option("enforceSchema", enforceSchema)
        .schema(customSchema)
        .csv(csvData)
    }
  }

  /**
   * Drops everything after the last newline, splits the rest on newlines and keeps the first 11
   * lines, trimmed. "h\na\nb\n  " gives List("h","a","b"), while "h\na" gives List("h") because
   * trailing text is cut even when it is a record. Input with no newline makes substring(0, -1)
   * throw.
   */
  def removeCSVLastLine(str: String) : List[String] = {
    val idx = str.lastIndexOf("\n")
    val result = str.substring(0, idx)
    val lines  =  result.split("\n")
    val newLines = ListBuffer[String]()
    var numLine = 0;
    // Every line is visited, but only the first 11 are kept; later lines are dropped without
    // error.
    for (i <- 0 until lines.length){
      if(numLine <11){
        newLines += lines(i).trim
        numLine = numLine +1
      }
    }
    newLines.toList
  }

  /**
   * Uses the same truncation without a schema, so with inferSchema off every column is read as a
   * string.
   */
  def createSampleDataset(spark: SparkSession, inputData: String, header: Boolean, delimiter: String, enforceSchema: String): DataFrame = {
    import spark.implicits._
    val inputList = removeCSVLastLine(inputData)
    val csvData = spark.sparkContext.parallelize(inputList).toDS()
    return spark.read.option("header", header)
      .option("inferSchema", "false")
      .option("delimiter", delimiter)
      .csv(csvData)
  }
  /**
   * Returns the decoded file text; a directory path is first replaced by the file that listDBFS
   * picks from it. The base64 "data" field of the response is decoded into a String with the
   * platform default charset. An error body without "data" makes getString throw a JSONException.
   */
  def readDBFSFileContent(hostName: String, token: String, dbfsPath: String,length : Int) : String = {
    val isDir = checkDbfsStatus(hostName,token,dbfsPath)
    var newPath = dbfsPath
    if(isDir == true){
      print("It's Directory.");
      newPath = listDBFS(hostName,token,dbfsPath)
    }
    val offset = 0
    var serverUrl = hostName;
    if(hostName != null && !hostName.startsWith("https") && !hostName.startsWith("http")){
      serverUrl = "https://" + hostName;
    }
    // Only spaces are percent-encoded; the rest of the path goes into the query string unchanged.
    val finalPath = newPath.replace(" ","%20")
    // A length of 0 (NodeReadDBFSFile) leaves the service default in place.
    val lengthParam = if (length > 0) "&length=" + length else ""
    val dbfsEndpoint = serverUrl+"/api/2.0/dbfs/read?offset="+offset+lengthParam+"&path="+finalPath;
    val httpClient = HttpClientBuilder.create().build()
    try {
    val httpGet = new HttpGet(dbfsEndpoint)
    httpGet.setHeader("Authorization", "Bearer " + token)
    val httpResponse = httpClient.execute(httpGet)
    val statusCode = httpResponse.getStatusLine().getStatusCode()
    val responseBody = EntityUtils.toString(httpResponse.getEntity())
    val jsonObject = new JSONObject(responseBody);
    val base64content = jsonObject.getString("data")
    val decodedBytes = Base64.getDecoder.decode(jsonObject.getString("data"))
    new String(decodedBytes)
    } finally {
      httpClient.close()
    }
  }

  /**
   * Asks get-status whether dbfsPath is a directory, using the same host and space handling as
   * readDBFSFileContent. The body must carry a boolean "is_dir", or getBoolean throws.
   */
  def checkDbfsStatus(hostName: String, token: String, dbfsPath: String) : Boolean = {
    var serverUrl = hostName;
    if(hostName != null && !hostName.startsWith("https") && !hostName.startsWith("http")){
      serverUrl = "https://" + hostName;
    }
    val dbfsEndpoint = serverUrl+"/api/2.0/dbfs/get-status?path="+dbfsPath.replace(" ","%20");
    val httpClient = HttpClientBuilder.create().build()
    try {
    val httpGet = new HttpGet(dbfsEndpoint)
    httpGet.setHeader("Authorization", "Bearer " + token)
    val httpResponse = httpClient.execute(httpGet)
    val statusCode = httpResponse.getStatusLine().getStatusCode()
    val responseBody = EntityUtils.toString(httpResponse.getEntity())
    val jsonObject = new JSONObject(responseBody);
    return jsonObject.getBoolean("is_dir");
    } finally {
      httpClient.close()
    }
  }

  /**
   * Returns the path of the first listed entry with a positive file_size whose name does not start
   * with "_". Given /d/_SUCCESS of size 0 and /d/part-0 of size 120, it returns /d/part-0.
   */
  def listDBFS(hostName: String, token: String, dbfsPath: String) : String = {
    var serverUrl = hostName;
    if(hostName != null && !hostName.startsWith("https") && !hostName.startsWith("http")){
      serverUrl = "https://" + hostName;
    }
    val dbfsEndpoint = serverUrl+"/api/2.0/dbfs/list?path="+dbfsPath.replace(" ","%20");
    val httpClient = HttpClientBuilder.create().build()
    try {
    val httpGet = new HttpGet(dbfsEndpoint)
    httpGet.setHeader("Authorization", "Bearer " + token)
    val httpResponse = httpClient.execute(httpGet)
    val statusCode = httpResponse.getStatusLine().getStatusCode()
    val responseBody = EntityUtils.toString(httpResponse.getEntity())
    val jsonObject = new JSONObject(responseBody);
    val files = jsonObject.getJSONArray("files");
    var filePath : String= ""
    breakable { for( i <- 0 to  files.length()-1 ){
      val jsonObject = files.getJSONObject(i);
      val tempPath = jsonObject.getString("path")
      val fileSize = jsonObject.getLong("file_size")
      val pathSegments = tempPath.split("/")
      // The name is the last "/" segment, so "/d/_tmp" yields "_tmp" and is skipped.
      val name = tempPath.split("/")(pathSegments.length-1);
      if(fileSize > 0 && !name.startsWith("_")){
        filePath = tempPath
        // Leaves the loop at the first match, so later qualifying files are never looked at.
        break;
      }
    }
    }
    // When no entry qualified, filePath is still empty and the caller gets an exception instead of
    // a path.
    filePath match {
      case "" =>   throw new Exception("Files are empty.")
      case default =>  return filePath
    }
    } finally {
      httpClient.close()
    }
  }
}
