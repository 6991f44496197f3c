package fire.nodes.save

import fire.codegeneration.CodeGenerationUtil.{addCode, getfirstinputdf}
import fire.context.JobContext
import fire.workflowengine.{DatasetType, Workflow}
import org.apache.spark.sql.SaveMode

import java.util.Properties
import scala.beans.BeanProperty
import scala.collection.JavaConversions._
import scala.collection.mutable.Map

/**
 * Save Delta: Save data frame as delta at a storage path
 **/
class NodeSaveDelta() extends NodeSave with Serializable {

  // property defining the Delta storage path
  @BeanProperty var path: String = ""
  // saveMode defining the Delta behavior
  @BeanProperty var saveMode: SaveMode = SaveMode.Append
  // Partitioning of Delta storage
  @BeanProperty var partitionColNames: Array[String] = Array("")
  @BeanProperty var mergeSchema: Boolean = false
  @BeanProperty var overwriteSchema: Boolean = false
  @BeanProperty var optimizeWrite: Boolean = false
  @BeanProperty var overwritePartitionPredicate: String = ""
  /**
   * Keys and values are paired by index. zip drops entries beyond the shorter array, and pairs
   * with an empty key or value are skipped.
   */
  @BeanProperty var extraOptionsKeys: Array[String] = Array("")
  @BeanProperty var extraOptionsValues: Array[String] = Array("")

  // additional constructor
  def this(i: Int, nme: String) = {
    this()
    id = i
    name = nme
  }

  // generate pyspark code for this node
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    // get input dataframe variable name
    val firstInputDF: String = getfirstinputdf(wf, this)

    // generate code
    var stmt: String =
      firstInputDF + s""".write.format(\"delta\")"""
    // Empty names, such as the default Array(""), are skipped.
    if(partitionColNames != null && partitionColNames.exists(_.nonEmpty))
    {
      val partitionCols = partitionColNames.filter(_.nonEmpty)
      stmt += s""".partitionBy("""
      for (w <- 0 to (partitionCols.length-1))
      {
        // Names are quoted and comma-joined, e.g. Array("year","month") gives
        // .partitionBy("year","month").
        if(w == 0)
          stmt += "\"" + partitionCols(w) + "\""
        else
          stmt += ",\"" + partitionCols(w) + "\""
      }
      stmt += s""")"""
    }
    if(mergeSchema == true)
      stmt += s""".option("mergeSchema", \"""" + "true" + s"""\")"""
    if(overwriteSchema == true)
      stmt += s""".option("overwriteSchema", \"""" + "true" + s"""\")"""
    if(optimizeWrite == true)
      stmt += s""".option("optimizeWrite", \"""" + "true" + s"""\")"""
    // A non-empty predicate is emitted as Delta's replaceWhere option, which limits an overwrite
    // to the matching rows.
    if(!overwritePartitionPredicate.isEmpty)
      stmt += s""".option("replaceWhere", \"""" + overwritePartitionPredicate + s"""\")"""
    // generate code for extra options
    extraOptionsKeys.zip(extraOptionsValues).foreach {
      case (key, value) =>
        if(key.nonEmpty && value.nonEmpty)
          stmt += s""".option(\"""" + key + s"""\", \"""" + value + s"""\")"""
    }
    // The SaveMode enum name is emitted as the mode, e.g. SaveMode.Append gives mode="Append".
    stmt +=
      s""".save(path="""" + path + s"""", mode=\"""" + saveMode + s"""\")"""
    addCode(sb,stmt, numTabs)
  }

  // NodeSaveDelta cannot be run synchronously
  override def canRunSynchronous(): Boolean = false

  // main method to execute node
  @throws[Exception]
  override def execute(jobContext: JobContext): Unit = {
    // replace special strings with generated content in path
    var newPath: String = path
    // Every "${key}" occurrence is replaced with its generated value, e.g. "/data/${run}" with
    // run=42 becomes "/data/42". Placeholders without a matching key stay literal.
    jobContext.nodeGeneratedParameters.keySet().foreach {
      key => val value = jobContext.nodeGeneratedParameters.get(key)
        newPath = newPath.replace("${" + key + "}", value)
    }

    // collect write options as key/value pairs
    val exprMap = Map[String, String]()
    if(mergeSchema == true)
      exprMap += (s"""mergeSchema""" -> mergeSchema.toString())
    else
      exprMap += (s"""mergeSchema""" -> mergeSchema.toString())
    if(optimizeWrite == true)
      exprMap += (s"""optimizeWrite""" -> optimizeWrite.toString())
    if(overwriteSchema == true)
      exprMap += (s"""overwriteSchema""" -> overwriteSchema.toString())
    if(!overwritePartitionPredicate.isEmpty)
      exprMap += (s"""replaceWhere""" -> overwritePartitionPredicate)
    // check extra options and provide them as key/value pairs
    extraOptionsKeys.zip(extraOptionsValues).foreach {
      case (key, value) =>
        if(key.nonEmpty && value.nonEmpty)
          // Extra options are added after the built-in ones, so an extra key such as replaceWhere
          // replaces the value set above.
          exprMap += (key -> value)
    }

    // report output path
    jobContext.workflowctx.out(this, "Output Path: " + newPath)

    // check if we have partitioning cols set
    if(partitionColNames != null && partitionColNames.exists(_.nonEmpty))
      dataFrame
          .write
          .format("delta")
          .options(exprMap)
          .mode(saveMode)
          .partitionBy(partitionColNames.filter(_.nonEmpty): _*)
          .save(newPath)
    else
      dataFrame
          .write
          .format("delta")
          .options(exprMap)
          .mode(saveMode)
          .save(newPath)

    // An empty Properties is sent, and the schema is reported against the resolved path.
    val properties: Properties = new Properties()
    sendSchemaIfRequired(jobContext, dataFrame.schema, DatasetType.DELTA.getName, newPath, properties)

    // execute all connected nodes and pass dataFrame
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
