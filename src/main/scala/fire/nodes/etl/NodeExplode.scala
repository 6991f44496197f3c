/*
 * Adds a <column>_explode column for each input column, holding one array element per row, and
 * passes the result on. execute chains one Spark explode per column. getOutputSchema works out
 * each new column's type from the array's elementType in the column's JSON format string, with
 * jsonParserArray doing the JSON rewriting. The generated Pyspark applies the same explodes in a
 * Python loop over the column names.
 */
package fire.nodes.etl

import fire.workflowengine.Workflow
import fire.workflowengine.FireSchema
import fire.codegeneration.CodeGenerationUtil.{addCode, generateCodeForArray, getfirstinputdf, getoutputdf}
import fire.context.JobContext
import org.apache.spark.sql.functions.{col,explode}
import com.google.gson.Gson
import com.google.gson.JsonObject

import scala.beans.BeanProperty

class NodeExplode extends NodeETL with Serializable {
  @BeanProperty var inputCols: Array[String] = Array("")

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  /**
    * Generate Pyspark code
    */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val outputDF = getoutputdf(wf, this)
    // The node works on its own frame variable, so the parent's frame stays as it was for the
    // parent's other children.
    addCode(sb, outputDF + " = " + getfirstinputdf(wf, this), numTabs)
    val firstInputDF = outputDF
    val inputcolumns = "[" + generateCodeForArray(inputCols) + "]"

    addCode(sb, "from pyspark.sql.functions import explode, col", numTabs)
    addCode(sb, "for column_name in " + inputcolumns + ":", numTabs)
    // Each explode multiplies the rows, so arrays of length 2 and 3 in one row yield 6 rows;
    // Spark's explode drops rows whose array is null or empty.
    addCode(sb, firstInputDF + " = " + firstInputDF + ".withColumn(f\"{column_name}_explode\", explode(col(column_name)))", numTabs + 1)
    
    val temp = outputDF + " = " + firstInputDF
    addCode(sb, temp, numTabs)
  }

  /**
    * Execute
    */
  @Override override def execute(jobContext: JobContext): Unit = {
    var result = this.dataFrame
    
    for (k <- 0 until inputCols.length) {
      // this.dataFrame is overwritten on each pass, so after the loop it holds the fully exploded
      // frame.
      this.dataFrame = result.withColumn(inputCols(k)+"_explode", explode(col(inputCols(k))))
      result = this.dataFrame
    }//for

    passDataFrameToNextNodesAndExecute(jobContext, result)
  }

  /**
    * Output schema: adds an exploded column for each input column
    *
    */
  override def getOutputSchema(workflow:Workflow,inputSchema: FireSchema): FireSchema = {
	// Mutates the inputSchema passed in and returns that same object.
	for (k <- 0 until inputCols.length) {  
	val colName = inputCols(k)
	val outColName = colName + "_explode"
    val index = inputSchema.getColIdx(colName)
    var colformat = inputSchema.colFormats(index)
    val(outformat, outtype) = jsonParserArray(colformat,colName,outColName)
	// Add the output column
    inputSchema.addColumn(outColName, FireSchema.getType(outtype.replace("\"", "")), outformat, FireSchema.MLType.TEXT)
	}
	inputSchema
  }

    // For inputjson {"tags":{"elementType":{"type":"string"}}} and newColName tags_explode,
    // returns ({"tags_explode":{"type":"string"}}, "string" with its quotes). elementType must be
    // a JSON object for getAsJsonObject to succeed.
    def jsonParserArray(inputjson:String,colName:String,newColName:String): (String,String) = {
    val gson = new Gson()
    val jsonObj: JsonObject = gson.fromJson(inputjson, classOf[JsonObject])
    var jsonObject = jsonObj.getAsJsonObject(colName)
	var newFormat = "{\"" + newColName + "\":" + jsonObject.getAsJsonObject("elementType").toString + "}"
    // Reassign
	val newjsonObj: JsonObject = gson.fromJson(newFormat, classOf[JsonObject])
	val newjsonObject = newjsonObj.getAsJsonObject(newColName)
	
	// Get type. This will be needed for newSchema
    val newType = newjsonObject.getAsJsonPrimitive("type").toString
    (newFormat, newType)
  }

}
