/*
 * Checks each configured column against a regular expression and records the results in the
 * data-quality columns DataqualityStatus and DataqualityReason. execute pairs inputCols with
 * patterns by index. For each pair it builds a temporary match column, then uses the UDFs to
 * update the status, the reason and a per-row index_check flag. It then counts the failing rows,
 * stores a DataQualitySummary in the job context under this node's id, drops index_check and
 * passes the DataFrame on. getOutputSchema declares the same two data-quality columns.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.{col, lit, udf, when}

import scala.beans.BeanProperty

/** Check Pattern of column is part of data quality **/

class NodeCheckPattern() extends Node with Serializable {

  /**
   * Paired with patterns by index, so patterns must have at least as many entries as inputCols, or
   * the loop throws an index error.
   */
  @BeanProperty var inputCols: Array[String] = Array.empty[String]
  @BeanProperty var patterns: Array[String]= Array.empty[String]

  @BeanProperty var weightage = 1.0

  val logger: Logger = Logger.getLogger(getClass)

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  @Override
  override def execute(jobContext: JobContext) {

    val dataframeCols = dataFrame.columns
    val status_check = udf((x: String, currentStatus: String, patternCheck: String) => {
      // A mismatch forces "False", while a match leaves the incoming status unchanged, so a later
      // passing pattern never clears an earlier failure; x is not used.
      if (patternCheck != "Matched" ) {
        "False"
      }else{
        currentStatus
      }
    })

    val status_check_reason = udf((colName: String, x: String, dataqualityReason: String, patternCheck: String) => {
      if (patternCheck != "Matched") {
        // Reasons accumulate comma-joined, so an existing reason "r" becomes "r,CheckPattern:
        // ...".
        if(dataqualityReason.length != 0){
          dataqualityReason + ","+ "CheckPattern: "+ colName + " value " + x + " is not matched"
        } else {
          "CheckPattern: "+ colName + " value " + x + " is not matched"
        }
      }else{
          dataqualityReason
      }
    })

    var tempDataframe = dataFrame
    // Only the status column is tested; if it exists, earlier checks' values are kept and extended
    // rather than reset.
    if(!dataframeCols.contains("DataqualityStatus")) {
      tempDataframe = tempDataframe.withColumn("DataqualityStatus", lit(""))
      tempDataframe = tempDataframe.withColumn("DataqualityReason", lit(""))
    }
    // index_check marks rows failing any of this node's patterns
    tempDataframe = tempDataframe.withColumn("index_check",lit(""))
    for(i <- 0 until inputCols.length) {
      val colName = inputCols(i)
      val pattern = patterns(i)
      // For a null cell rlike yields null, which is not true, so the row gets "NotMatched".
      tempDataframe = tempDataframe.withColumn("PattrenMatchCheck", when(col(colName).rlike(pattern), "Matched").otherwise("NotMatched"))

      tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName),col("DataqualityStatus"), col("PattrenMatchCheck"))).drop("DataqualityStatus").withColumnRenamed("temp", "DataqualityStatus")
      tempDataframe = tempDataframe.withColumn("temp", status_check_reason(lit(colName),col(colName),col("DataqualityReason"), col("PattrenMatchCheck"))).drop("DataqualityReason").withColumnRenamed("temp", "DataqualityReason")

      tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName),col("index_check"), col("PattrenMatchCheck"))).drop("index_check").drop("PattrenMatchCheck").withColumnRenamed("temp", "index_check")
    }

    val totalCount = tempDataframe.count()
    // Counts the rows that any pattern flagged: for example, 10 rows with 3 failing give a summary
    // of 10 total, 7 passed and 3 failed.
    val isCheckCount = tempDataframe.where("index_check == False").count()
    val score = ((totalCount - isCheckCount).toDouble / totalCount).toString

    val dataQualitySummary = new DataQualitySummary(totalCount, totalCount - isCheckCount, isCheckCount, "CheckPattern", weightage, inputCols.mkString(","))
    jobContext.dataQualitySummary.put(s"NodeCheckPattern-$id", dataQualitySummary)

    tempDataframe = tempDataframe.drop("index_check")

    this.passDataFrameToNextNodesAndExecute(jobContext, tempDataframe)

  }

  /**
    * This method is used to define the transformation of input schema.
    * User's are supposed to overrid this method if their node is going to modify input schema
    */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema) = {
    // Mirrors the columns execute adds; index_check is dropped before output, so it is not
    // declared.
    inputSchema.addColumn("DataqualityStatus",  FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema.addColumn("DataqualityReason",  FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema

  }

}
