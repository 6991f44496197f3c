/*
 * Adds columns derived from expressions by index: values1(k) is the source, a parent.child path
 * for array or struct types, values2(k) is the new name and values3(k) is the type. Array and
 * struct sources are copied as they are, and every other type is cast. execute applies the
 * mappings through withColumn, and generatePysparkCode emits a zip loop that builds select
 * expressions. getOutputSchema adds matching columns, reading a struct child's type from the
 * parent's JSON format through jsonParserStruct.
 */
package fire.nodes.etl

import com.google.gson.JsonObject
import fire.codegeneration.CodeGenerationUtil.{addCode, getfirstinputdf, getoutputdf, generateCodeForArray}

import scala.beans.BeanProperty
import fire.context.JobContext
import fire.workflowengine.{FireSchema, Workflow}
import org.apache.spark.sql.functions.col

/**
 * Flattens the input dataframe based upon the mappings
 */
class NodeFlatten extends NodeETL with Serializable {

  @BeanProperty var values1: Array[String] = Array("")     // list of values e.g. input
  @BeanProperty var values2: Array[String] = Array("")     // list of values to map to e.g. mapped_input
  /**
   * Type names; execute reads values3(k) for each index of values1, so this array must be at least
   * as long.
   */
  @BeanProperty var values3: Array[String] = Array[String]()    // list of values e.g. array
  @BeanProperty var ids: Array[String] = Array("")


  def this(i: Int, nme: String) =
  {
    this()
    this.id = i
    this.name = nme
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val firstInputDF: String = getfirstinputdf(wf, this)
    val outputDF: String = getoutputdf(wf, this)

    val vals1: String = "[" + generateCodeForArray(values1) + "]"
    val vals2: String = "[" + generateCodeForArray(values2) + "]"
    var vals3: String = "[" + generateCodeForArray(values3) + "]"

    // TODO: think how to implement for datatypes other than primitives, e.g. arrays of structs. See scala implementation.
    addCode(sb, "from pyspark.sql.functions import expr", numTabs)
    addCode(sb, "expressions = []", numTabs)
    // Python's zip stops at the shortest of the three lists.
    addCode(sb, s"for input_col, output_col, cast_type in zip($vals1, $vals2, $vals3):", numTabs)
    addCode(sb, "expression = expr(f'{input_col} as {output_col}') if cast_type.lower() in ('array', 'struct') else expr(f'{input_col} as {output_col}').cast(cast_type)", numTabs+1)
    addCode(sb, "expressions.append(expression)", numTabs+1)
    // The new expressions come first, followed by all input columns.
    addCode(sb, s"$outputDF = $firstInputDF.select(*expressions, *$firstInputDF.columns)", numTabs)

  }

  @Override
  override def execute(jobContext: JobContext) = {

    val inputColNames = dataFrame.schema.fields.map(x => x.name.toLowerCase)
    val inputColtypes = dataFrame.schema.fields.map(x => x.dataType.typeName.toLowerCase)
    val inputSchema = inputColNames.zip(inputColtypes).toMap

    // Flatten the dataFrame based upon the mappings
    var result = this.dataFrame
    // Each step builds on the previous result, so a later mapping can reference a column made by
    // an earlier one.
    for(k <- values1.indices) {
      if(values3(k).toLowerCase.equals("array") || values3(k).toLowerCase.equals("struct")) {
        // array and struct columns are copied without a cast
        dataFrame = result.withColumn(values2(k), col(values1(k)))
      } else {
        dataFrame = result.withColumn(values2(k), col(values1(k)).cast(values3(k)))
      }
      result = dataFrame
    }

    passDataFrameToNextNodesAndExecute(jobContext, result)

  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

    val colFormats = inputSchema.getColFormats
    for(k <- values3.indices) {
      val fireType = FireSchema.getType(values3(k))
      if(!(values3(k).toLowerCase.equals("array") || values3(k).toLowerCase.equals("struct"))) {
        // Columns that are not array or struct are registered as NUMERIC whatever their cast type.
        inputSchema.addColumn(values2(k), fireType, FireSchema.MLType.NUMERIC)
      } else {
        // The path must contain a dot; only the first two segments are used, so a.b.c looks up b
        // in a.
        val parentColName =  values1(k).split("\\.")(0)
        val childColName =  values1(k).split("\\.")(1)
        val parentIdx =  inputSchema.getColIdx(parentColName)
        var parentFormat = colFormats(parentIdx)
        val newFormat = jsonParserStruct(parentFormat, parentColName, childColName, values2(k))
        inputSchema.addColumn(values2(k), fireType, newFormat, FireSchema.MLType.NUMERIC)
      }
    }
    inputSchema
  }

  /**
   * Parses the parent's format as a JSON object, takes the fields array under parentColName, and
   * returns {"newColName":type} for the field named childColName. If several fields match, the
   * last one is used; if none matches, the result is an empty string. E.g.
   * {"addr":{"fields":[{"name":"city","type":"string"}]}} with addr, city and addr_city gives
   * {"addr_city":"string"}.
   */
  def jsonParserStruct(inputjson: String, parentColName: String, childColName: String, newColName: String): String = {
    import com.google.gson.Gson
    val gson = new Gson
    val jsonObj: JsonObject = gson.fromJson(inputjson, classOf[JsonObject])
    val jsonFields: com.google.gson.JsonArray  = jsonObj.getAsJsonObject(parentColName).getAsJsonArray("fields")

    var newFormat:String = ""
    for(i <- 0 until jsonFields.size()) {
      val fieldStr: String = jsonFields.get(i).toString
      val jsonObj: JsonObject = gson.fromJson(fieldStr, classOf[JsonObject])
      // The name has its quotes stripped, while the type keeps its JSON text so it embeds as valid
      // JSON.
      val name: String = jsonObj.get("name").toString.replace("\"", "")
      val newType: String = jsonObj.get("type").toString
      if(name.equals(childColName)) {
        newFormat = "{\"" + newColName + "\":" + newType + "}"
      }
    }
    newFormat

  }
}
