/*
 * Casts a list of columns to new types, either replacing each column under its own name or adding
 * the result as a column named with a "-new" suffix. The same rules appear three times and must
 * stay in step: execute applies them on Spark through dfHelper, generatePysparkCode writes
 * equivalent PySpark text, and getOutputSchema predicts the resulting schema. The four array
 * properties are read together by index, so entry i of each describes one column. A non-blank
 * format picks a parse, format or precision step instead of a plain cast. Columns are handled in
 * array order, and each step builds on the frame left by the previous one.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.{Dataset, Row}
import scala.beans.BeanProperty

/**
 * Cast type of multiple columns
 */
class NodeMultiCastColumnType2 extends Node with Serializable {

  /**
   * The four arrays are read with the same index i as inputColNames, so each must be at least as
   * long as inputColNames or the loops fail with an index error.
   */
  @BeanProperty var inputColNames: Array[String] = Array[String]("")
  @BeanProperty var outputColTypes: Array[String] = Array[String]("")
  @BeanProperty var replaceExistingCols: Array[Boolean] = Array[Boolean](false)
  @BeanProperty var formats: Array[String] = Array[String]("")

  /**
   * Secondary constructor that sets the node's id and name after the default field values are in
   * place.
   */
  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {

    val outputDF: String = CodeGenerationUtil.getoutputdf(wf, this)
    // The node works on its own frame variable, so the parent's frame stays as it was for the
    // parent's other children.
    CodeGenerationUtil.addCode(sb, outputDF + " = " + CodeGenerationUtil.getfirstinputdf(wf, this), numTabs)
    // inputDF is only an alias of outputDF, so every generated statement reads and reassigns the
    // node's own frame variable.
    val inputDF: String = outputDF
    CodeGenerationUtil.addCode( sb, "from pyspark.sql.functions import *",  numTabs)
    CodeGenerationUtil.addCode( sb, "from pyspark.sql.types import *",  numTabs)
    CodeGenerationUtil.addCode( sb, "from pyspark.sql.types import DecimalType",  numTabs)

    // Collects every generated line; each case writes df_cast and assigns it back to inputDF, so
    // the next column's statement starts from the updated frame.
    var temp: String = ""
    for( i <- 0 until inputColNames.length){
      // The checks run in this order: DATE or TIMESTAMP only with a non-blank format, then DECIMAL
      // whatever the format, then a string target with a format, and otherwise a plain cast. A
      // DATE with a blank format therefore reaches the final branch.
      if (outputColTypes(i) == "DATE" && formats(i).trim.length > 0) {

        if (replaceExistingCols(i)) {
          // Replacing adds a temporary "-new" column, drops the original and renames the temporary
          // back. For column dt with format yyyy-MM-dd, the result is a date column still named
          // dt.
          temp += "df_cast = " + inputDF + ".withColumn(\"" + inputColNames(i) + "-new\", to_date(from_unixtime(unix_timestamp(" + inputDF + "[\"" + inputColNames(i) + "\"], \"" + formats(i) + "\"" + ")))).drop(\"" + inputColNames(i) + "\").withColumnRenamed(" + "\"" + inputColNames(i) + "-new\",\"" + inputColNames(i) + "\") \n"
          temp += inputDF + "= df_cast \n"
        } else {
          temp += "df_cast = " + inputDF + ".withColumn(\"" + inputColNames(i) + "-new\", to_date(from_unixtime(unix_timestamp(" + inputDF + "[\"" + inputColNames(i) + "\"], \"" + formats(i) + "\"" + ")))) \n"
          temp += inputDF + "= df_cast \n"
        }

      }else if(outputColTypes(i) == "TIMESTAMP" && formats(i).trim.length > 0){
        if (replaceExistingCols(i)) {
          temp += "df_cast = " + inputDF + ".withColumn(" + "\"" + inputColNames(i) + "-new\", unix_timestamp(" + inputDF + "[\"" + inputColNames(i) + "\"], \"" + formats(i) + "\"" + ").cast(\"timestamp\")).drop(\"" + inputColNames(i) + "\").withColumnRenamed(" + "\"" + inputColNames(i) + "-new\",\"" + inputColNames(i) + "\") \n"
          temp += inputDF + "= df_cast \n"
        } else {
          temp += "df_cast = " + inputDF + ".withColumn(" + "\"" + inputColNames(i) + "-new\", unix_timestamp(" + inputDF + "[\"" + inputColNames(i) + "\"], \"" + formats(i) + "\"" + ").cast(\"timestamp\")" + ") \n"
          temp += inputDF + "= df_cast \n"
        }
      }
      else if (outputColTypes(i) == "DECIMAL") {
        // For "10,2" the output is DecimalType(10, 2). Pieces that are not integers raise
        // NumberFormatException, and a count other than two raises a MatchError.
        if (formats(i).contains(",")) { // format is "precision,scale"
          val numbers = formats(i).split(",").map(_.toInt)
          numbers match {
            case Array(precision, scale) =>
              if (replaceExistingCols(i)) {
                temp += "df_cast = " + inputDF + ".withColumn(" + "\"" + inputColNames(i) + "-new\", " + inputDF + "[\"" + inputColNames(i) + "\"].cast(DecimalType(" + precision + ", " + scale + ")" + "))" +
                  ".drop(\"" + inputColNames(i) + "\")" +
                  ".withColumnRenamed(" + "\"" + inputColNames(i) + "-new\", \"" + inputColNames(i) + "\") \n"
                temp += inputDF + " = df_cast \n"
              }
              else {
                temp += "df_cast = " + inputDF + ".withColumn(" + "\"" + inputColNames(i) + "-new\", " + inputDF + "[\"" + inputColNames(i) + "\"].cast(DecimalType(" + precision + ", " + scale + ")" + ")) \n"
                temp += inputDF + " = df_cast \n"
              }
          }
        } else {
          // Without a comma, a "-new" column with the default DecimalType() is written whatever
          // replaceExistingCols(i) says.
          temp += "df_cast = " + inputDF + ".withColumn(\"" + inputColNames(i) + "-new\", " + inputDF + "[\"" + inputColNames(i) + "\"].cast(DecimalType())) \n"
          temp += inputDF + " = df_cast \n"
        }
      }

      else if (FireSchema.getSparkSQLType(FireSchema.getType(outputColTypes(i))) == org.apache.spark.sql.types.DataTypes.StringType && formats(i).trim.length > 0) {
        if (replaceExistingCols(i)) {
          temp += "df_cast = " + inputDF + ".withColumn(\"" + inputColNames(i) + "-new\", date_format(" + inputDF + "[\"" + inputColNames(i) + "\"], \"" + formats(i).trim + "\")).drop(\"" + inputColNames(i) + "\").withColumnRenamed(" + "\"" + inputColNames(i) + "-new\",\"" + inputColNames(i) + "\") \n"
          temp += inputDF + "= df_cast \n"
        } else {
          temp += "df_cast = " + inputDF + ".withColumn(\"" + inputColNames(i) + "-new\", date_format(" + inputDF + "[\"" + inputColNames(i) + "\"], \"" + formats(i).trim + "\")) \n"
          temp += inputDF + "= df_cast \n"
        }
      }
      else {
        val fireSchemaType = FireSchema.getType(outputColTypes(i))
        // The Spark type's string form is pasted before "()" to build a PySpark constructor; this
        // relies on toString giving a name such as IntegerType.
        val dataType = FireSchema.getSparkSQLType(fireSchemaType).toString

        if (replaceExistingCols(i)) {
          temp +=   "df_cast = " + inputDF + ".withColumn(\"" + inputColNames(i) + "-new\", " + inputDF + "[\"" + inputColNames(i) + "\"].cast(" + dataType + "()))" +  ".drop(\"" + inputColNames(i) + "\")" + ".withColumnRenamed(" + "\"" + inputColNames(i) + "-new\",\"" + inputColNames(i) + "\") \n"
          temp += inputDF + "= df_cast \n"

        }
        else {
          temp +=   "df_cast = " + inputDF + ".withColumn(\"" + inputColNames(i) + "-new\", " + inputDF + "[\"" + inputColNames(i) + "\"].cast(" + dataType + "()))" + " \n"
          temp += inputDF + "= df_cast \n"

        }
      }
    }
    // All per-column statements go out as one block at the same indentation.
    CodeGenerationUtil.addCode( sb, temp,  numTabs)
    CodeGenerationUtil.addCode( sb, outputDF + " = " + inputDF,  numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    dataFrame.columns

    //compare column names case-insensitively
    val dfColName_lower = dataFrame.columns.map(_.toLowerCase())

    //check all input column names exist in the dataframe
    for (colName <- inputColNames) {
      // Names are matched after lowercasing and trimming, so " Age" passes for a frame column
      // "age".
      if (!dfColName_lower.contains(colName.toLowerCase().trim)){
        throw new Exception("column name " + colName + " does't exist")
      }
    }

    // dfHelper runs only after every name has passed the check above.
    val outDf = dfHelper(dataFrame, jobContext)

    //pass the result on to the next nodes
    passDataFrameToNextNodesAndExecute(jobContext, outDf)
  }

  /**
   * Folds over the columns in array order: each pass builds df1 from inDf, and inDf then becomes
   * df1. With an empty inputColNames the input frame is returned unchanged.
   */
  def dfHelper(in: Dataset[Row], jobContext: JobContext) : Dataset[Row] = {
    var df1: Dataset[Row] = null
    var inDf = in
    for( i <- 0 until inputColNames.length) {

      val fireSchemaType = FireSchema.getType(outputColTypes(i))
      val dataType = FireSchema.getSparkSQLType(fireSchemaType)
      val cn: String = inputColNames(i)

      //if "replace", the cast column takes the original name, o.w. it is added as colName + "-new"
      if (replaceExistingCols(i)) {

        // The format is trimmed before use, so a format made only of spaces counts as absent.
        if (formats(i).trim.length > 0) { //user provided string format

          // Here date_format renders a date or timestamp column as text in the given pattern.
          if (dataType == org.apache.spark.sql.types.DataTypes.StringType) {
            val func = org.apache.spark.sql.functions.date_format(org.apache.spark.sql.functions.col(cn), formats(i).trim)
            df1 = inDf.withColumn(cn + "-new", func).drop(cn).withColumnRenamed(cn + "-new", cn)
          } else if (dataType == org.apache.spark.sql.types.DataTypes.DateType) {
            // The string is parsed to epoch seconds with the pattern, turned back into a
            // default-format string, and then converted to a date.
            val func = org.apache.spark.sql.functions.to_date(org.apache.spark.sql.functions.from_unixtime(
              org.apache.spark.sql.functions.unix_timestamp(org.apache.spark.sql.functions.col(cn), formats(i).trim)))
            df1 = inDf.withColumn(cn + "-new", func).drop(cn).withColumnRenamed(cn + "-new", cn)
          } else if (dataType == org.apache.spark.sql.types.DataTypes.TimestampType) {
            val func = org.apache.spark.sql.functions.unix_timestamp(org.apache.spark.sql.functions.col(cn), formats(i).trim).cast("timestamp")
            df1 = inDf.withColumn(cn + "-new", func).drop(cn).withColumnRenamed(cn + "-new", cn)
          }else if (fireSchemaType.getName.equalsIgnoreCase("DECIMAL") && formats(i).contains(",")) { //eg (10,0)
            val nums = formats(i).split(",")
            // "10,2,1" splits into three pieces and is rejected here, before any integer parsing.
            if (nums.size != 2) throw new Exception("Both Precision and Scale with comma sepration is required.(10,0)")
            val precision = nums(0).toInt
            val scale = nums(1).toInt
            df1 = inDf.withColumn(cn + "-new", org.apache.spark.sql.functions.col(cn).cast(org.apache.spark.sql.types.DataTypes.createDecimalType(precision, scale))).drop(cn).withColumnRenamed(cn + "-new", cn)
          } else {
            // For any other target type the format is ignored and a plain cast is done.
            df1 = inDf.withColumn(cn + "-new", org.apache.spark.sql.functions.col(cn).cast(dataType)).drop(cn).withColumnRenamed(cn + "-new", cn)
          }

        } else { //user did not provide a string format
          df1 = inDf.withColumn(cn + "-new", org.apache.spark.sql.functions.col(cn).cast(dataType)).drop(cn).withColumnRenamed(cn + "-new", cn)
        }

      } else { //keep the original column, add new col with name "-new"
        // Same branches as the replace path, but the original column is kept and the result is
        // written under cn + "-new".
        if (formats(i).trim().length > 0) { //user provided string format
          if (dataType == org.apache.spark.sql.types.DataTypes.StringType) {
            val func = org.apache.spark.sql.functions.date_format(org.apache.spark.sql.functions.col(cn), formats(i).trim)
            df1 = inDf.withColumn(cn+"-new", func)
          } else if (dataType == org.apache.spark.sql.types.DataTypes.DateType) {
            val func = org.apache.spark.sql.functions.to_date(org.apache.spark.sql.functions.from_unixtime(
              org.apache.spark.sql.functions.unix_timestamp(org.apache.spark.sql.functions.col(cn), formats(i).trim)))
            df1 = inDf.withColumn(cn+"-new", func)
          } else if (dataType == org.apache.spark.sql.types.DataTypes.TimestampType) {
            val func = org.apache.spark.sql.functions.unix_timestamp(org.apache.spark.sql.functions.col(cn), formats(i).trim).cast("timestamp")
            df1 = inDf.withColumn(cn+"-new", func)
          }else if (fireSchemaType.getName.equalsIgnoreCase("DECIMAL") && formats(i).contains(",")) { //eg (10,0)
            val nums = formats(i).split(",")
            if (nums.size != 2) throw new Exception("Both Precision and Scale with comma sepration is required.(10,0)")
            val precision = nums(0).toInt
            val scale = nums(1).toInt
            df1 = inDf.withColumn(cn + "-new", org.apache.spark.sql.functions.col(cn).cast(org.apache.spark.sql.types.DataTypes.createDecimalType(precision, scale)))
          } else {
            df1 = inDf.withColumn(cn+"-new", org.apache.spark.sql.functions.col(cn).cast(dataType))
          }
        }else { //user did not provide a string format
          df1 = inDf.withColumn(cn+"-new", org.apache.spark.sql.functions.col(cn).cast(dataType))
        }
      }
      // Carries this column's result into the next pass.
      inDf = df1
    }
    inDf
  }

  /**
   * Updates the schema from the same arrays: replaced columns get their new type at the index of
   * their name, and other columns add a "-new" entry tagged NUMERIC whatever its type. inputSchema
   * itself receives the added columns and is returned.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

    val columnTypes: Array[FireSchema.Type] = inputSchema.getColTypes()

    for( k <- 0 until inputColNames.length) {

      val fireSchemaType = FireSchema.getType(outputColTypes(k))

      if (replaceExistingCols(k)) {
        //replace the existing column type. leave the col name as is
        val colIdx = inputSchema.getColIdx(inputColNames(k))
        // getColIdx receives the name exactly as written, without the lowercasing used in execute.
        columnTypes(colIdx) = fireSchemaType

      } else {
        //create a new column with the same name + postfix "-new"
        inputSchema.addColumn(inputColNames(k) + "-new", fireSchemaType, FireSchema.MLType.NUMERIC)
      }
    }

    inputSchema
  }
}
