/*
 * Runs regex replacements over several columns, pairing inputCols(i) with searchPatterns(i) and
 * replacePatterns(i) by index, so both pattern arrays must be at least as long as inputCols.
 * execute applies the replacements to the DataFrame in order. generatePysparkCode writes one
 * chained PySpark statement that does the same.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil.{addCode, getfirstinputdf, getoutputdf}

import scala.beans.BeanProperty
import fire.context.JobContext
import fire.workflowengine.Workflow
import org.apache.spark.sql.functions.{col, regexp_replace}

/*
  Finds and replaces string in a column(s).
 */
class NodeFindAndReplaceUsingRegexMultiple extends NodeETL with Serializable {

  @BeanProperty var inputCols: Array[String] = Array("")
  @BeanProperty var searchPatterns:  Array[String] = Array[String]()
  @BeanProperty var replacePatterns: Array[String] = Array[String]()

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {

    val inputDF = getfirstinputdf(wf,this)
    val outputDF = getoutputdf(wf,this)

    addCode(sb, "import pyspark.sql.functions as F\n", numTabs)
    var transformations: String = s"df = $inputDF"
    inputCols.zipWithIndex.foreach { case (colName, idx) =>
      // Backslashes are doubled and single quotes escaped so each pattern survives inside a
      // single-quoted Python literal.
      val searchPattern: String = searchPatterns(idx).replace("\\", "\\\\").replace("'", "\\'")
      val replacePattern: String = replacePatterns(idx).replace("\\", "\\\\").replace("'", "\\'")
      val operation: String = s".withColumn('tempColName', F.regexp_replace(F.col('$colName'), '$searchPattern', '${replacePattern}')).drop('$colName').withColumnRenamed('tempColName', '$colName')"
      transformations += operation
    }

    transformations += s"\n$outputDF = df\n"
    addCode(sb,transformations, numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    for(i <- inputCols.indices) {
      // The result is built as tempColName, the original is dropped, then the result is renamed
      // back, so the replaced column moves to the end of the column list.
      dataFrame = dataFrame.select(col("*"), regexp_replace(col(inputCols(i)), searchPatterns(i),replacePatterns(i))
        .alias("tempColName")).drop(inputCols(i)).withColumnRenamed("tempColName", inputCols(i))

    }

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)

  }
}
