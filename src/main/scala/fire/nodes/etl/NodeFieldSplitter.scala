/*
 * Splits a string column on a separator into new string columns named by outputCols, keeping every
 * existing column. execute finds the input column and, under ignore, drops rows that do not split
 * into exactly as many parts as there are output names. It then splits with that count as the
 * limit and selects each part under its name. generatePysparkCode emits the same steps as PySpark
 * text, and getOutputSchema adds each name as a STRING/TEXT column.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil.{addCode, getfirstinputdf, getoutputdf}

import scala.beans.BeanProperty
import fire.workflowengine.{FireSchema, Workflow}
import org.apache.spark.sql.functions.{col, split}
import fire.context.JobContext
import fire.workflowengine.FireSchema.Type
import fire.workflowengine.FireSchema.MLType
import org.apache.spark.sql.{DataFrame, Row}

/**
 * Splits column on given separator and passes the rest of the columns wth dataframe
 */
class NodeFieldSplitter extends NodeETL with Serializable {

  @BeanProperty var inputCol: String = ""
  @BeanProperty var outputCols: String = ""   // list of columns (comma delimited list without spaces)
  @BeanProperty var sep: String = " "
  /**
   * Compared by getName; any value other than ignore keeps every row, including nulls and rows
   * with the wrong part count.
   */
  @BeanProperty var onError: OnError = OnError.ignore
  def this(i: Int, nme: String) =
  {
    this()
    this.id = i
    this.name = nme
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF: String = getfirstinputdf(wf, this)
    val outputDF: String = getoutputdf(wf, this)

    var temp: String = "import pyspark.sql.functions as f"
    addCode(sb, temp, numTabs)
    // Turns "a,b" into a","b so that the quotes around it make the Python list ["a","b"]; spaces
    // around each name are removed, as in execute.
    val outCols: String = outputCols.trim().split(",").map(_.trim).mkString("\",\"")
    // The part count serves both as the filter target and as the split limit, e.g. "x,y,z" gives
    // 3.
    val numOut: Int = outputCols.trim().split(",").length
    var srcDF: String = inputDF
    if (onError.getName == OnError.ignore.getName) {
      temp = outputDF + " = " + inputDF + ".filter(f.col(\"" + inputCol + "\").isNotNull() & (f.size(f.split(f.trim(f.col(\"" + inputCol + "\")), \"" + sep + "\")) == " + numOut + "))"
      addCode(sb, temp, numTabs)
      srcDF = outputDF
    }
    temp = outputDF + " = " + srcDF + ".withColumn(\"temp\", f.split(f.col(\"" + inputCol + "\"), \"" + sep + "\", " + numOut + ")).select([\"*\"] + [f.col(\"temp\").getItem(i).alias(c) for i, c in enumerate([\"" + outCols + "\"])]).drop(\"temp\")"
    addCode(sb, temp, numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit =
  {
    val outputColsArr = outputCols.trim.split(",")
    for(i <- outputColsArr.indices)
      outputColsArr(i) = outputColsArr(i).trim
    val columnsName=dataFrame.columns
    // The match is case-insensitive on trimmed names; the last match wins, and if nothing matches
    // the index stays 0.
    var position=0;
    for( k <- 0 until columnsName.length) {
      if (inputCol.trim.toLowerCase() == columnsName(k).trim.toLowerCase())
      {
        position=k
      }
    }
    val inputColIdx=position
    var inputDataFrame:DataFrame = null
    // with "ignore", rows whose value does not split into the expected number of fields are dropped
    if (onError.getName == OnError.ignore.getName)
      // sep is applied as a regex by String.split, as it is by Spark's split below.
      inputDataFrame = dataFrame.filter((row: Row) => row.getString(inputColIdx) != null && row.getString(inputColIdx).trim.split(sep).size == outputColsArr.size)
    else
      inputDataFrame = dataFrame

    // With limit n the array holds at most n parts, the last one carrying the rest: "a b c d"
    // split on " " into x,y,z gives x=a, y=b, z="c d".
    val outDf = inputDataFrame.withColumn("temp",split(col(inputCol), sep,outputColsArr.size)).select(col("*") +:
      (0 until outputColsArr.length).map(i => col("temp").getItem(i).as(outputColsArr(i))): _*).drop("temp")

    passDataFrameToNextNodesAndExecute(jobContext, outDf)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

    val outputColsArr = outputCols.trim.split(",")
    for(i <- outputColsArr.indices)
    {
      // The schema passed in is changed in place and returned.
      inputSchema.addColumn(outputColsArr(i), Type.STRING, MLType.TEXT)
    }
    inputSchema

  }
}
