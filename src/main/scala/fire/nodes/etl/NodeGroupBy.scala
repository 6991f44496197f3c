/*
 * Builds a Spark SQL group-by query from the configured grouping columns, aggregate
 * column/function pairs, optional output names and optional where/having text. It has three paths
 * that share the same query-building steps: generatePysparkCode emits PySpark lines that register
 * a temp view and call spark.sql; execute runs the query on the node's DataFrame and hands the
 * result downstream; getOutputSchema predicts the resulting columns. All three repeat the same
 * output-column naming rule, so a change to that rule must be made in every path to keep the
 * schema matching the data.
 */
package fire.nodes.etl

import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.context.JobContext

import scala.beans.BeanProperty
import java.lang.StringBuffer
import fire.codegeneration.CodeGenerationUtil._

class NodeGroupBy extends Node with Serializable {

  /**
   * Listed first in the select, then in the group by clause, in the same order.
   */
  @BeanProperty var groupingCols: Array[String] = Array()
  @BeanProperty var aggregateCols: Array[String] = Array()
  /**
   * Paired by index with aggregateCols; execute rejects the node when the two lengths differ.
   */
  @BeanProperty var aggregateOperations: Array[AggregateFunction] = Array()
  /**
   * When non-empty, it is read at the same index as aggregateCols, and a blank entry falls back to
   * the generated name.
   */
  @BeanProperty var outputColNames: Array[String] = Array()
  /**
   * An empty string means the clause is left out; otherwise the text is pasted into the SQL as
   * written.
   */
  @BeanProperty var whereClause: String = ""
  @BeanProperty var havingClause: String = ""

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  def this(i: Int, nme: String, groupingCol: Array[String], aggregateCol: Array[String],
           aggregateOperation: Array[AggregateFunction], where: String, having: String) {
    this(i, nme)
    this.groupingCols = groupingCol
    this.aggregateCols = aggregateCol
    this.aggregateOperations = aggregateOperation
    this.whereClause = where
    this.havingClause = having
  }

  override def generatePysparkCode(sb: StringBuffer,wf: Workflow, numTabs: Int): Unit = {

    val inputDF = getfirstinputdf(wf,this)
    val outputDF = getoutputdf(wf, this)
    // The view name is derived from the node id, so each node's view name differs.
    val tempTableName = "groupby_table_"+this.id
    var temp: String = ""

    // The emitted view registration must come before the emitted spark.sql line that queries it.
    addCode(sb,inputDF+ ".createOrReplaceTempView(\"" + tempTableName + "\")", numTabs)
    var query1 = "select "
    val tempTableFormat = " from " + tempTableName + " "
    var query2 = "  "
    // Example: groupingCols [a, b] gives query1 "select a ,b" and query2 "group by a ,b"; with no
    // grouping columns query2 stays blank and the whole table is aggregated.
    if (this.groupingCols.length > 0) {
      query2 = "group by "
      for (i <- 0 until this.groupingCols.length) {
        if (i != this.groupingCols.length - 1) {
          query2 += this.groupingCols(i) + " ,"
          query1 += this.groupingCols(i) + " ,"
        }
        else {
          query2 += this.groupingCols(i)
          query1 += this.groupingCols(i)
        }
      }
    }


    // A separator is added only when grouping columns were written into the select.
    if (!(query1 == "select ")) {
      query1 += "  , "
    }

    for (i <- 0 until this.aggregateCols.length) {
      var aggregateOperationsName = this.aggregateOperations(i).getName()
      var aggregateColName = this.aggregateCols(i)
      // count_distinct has no SQL function of its own, so it becomes count(distinct col).
      if (aggregateOperationsName == "count_distinct"){
        aggregateOperationsName = "count"
        aggregateColName = "distinct "+this.aggregateCols(i)
      }
      // Example: sum on "Unit Price" gives sum_unit_price, and count_distinct on "id" gives
      // count(distinct id) as count_distinct_id.
      var outcolname = aggregateOperationsName+"_"+aggregateColName.toLowerCase().replace(" ","_")
      if(this.outputColNames.length>=1 && this.outputColNames(i).trim() !=""){
        outcolname =this.outputColNames(i)
      }
      if (i == 0) {
        query1 += aggregateOperationsName + "(" + aggregateColName + ")" + " as " + outcolname
      }
      else {
        query1 += " , " + aggregateOperationsName + "(" + aggregateColName + ")" + " as " + outcolname
      }
    }

    var query = ""
    // where is placed before group by and having after it, as SQL clause order requires.
    if (this.havingClause == "" && this.whereClause == "") {
      query = query1 + " " + tempTableFormat + " " + query2
    }
    else if (!(this.havingClause == "") && this.whereClause == "") {
      query = query1 + " " + tempTableFormat + " " + query2 + " having " + this.havingClause
    }
    else if (this.havingClause == "" && !(this.whereClause == "")) {
      query = query1 + " " + tempTableFormat + " where " + this.whereClause + " " + query2
    }
    else {
      query = query1 + " " + tempTableFormat + " where " + this.whereClause + " " + query2 + " having " + this.havingClause
    }
    // The query is wrapped in a double-quoted Python string and assigned to the output DataFrame
    // variable.
    temp = temp + outputDF +"= spark.sql(\"" + query + "\") \n"
    addCode(sb,temp, numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    val sqlContext = jobContext.sqlctx
    val uuid = this.id
    val tempTableName = "groupby_" + this.id
    // Registers the DataFrame held by this node so the generated SQL can refer to it by name.
    this.dataFrame.registerTempTable(tempTableName)
    // Checked before the loop below reads aggregateOperations at each aggregateCols index.
    if (this.aggregateCols.length != this.aggregateOperations.length)
      throw new IllegalArgumentException("NodeGroupBy: number of aggregate columns (" + this.aggregateCols.length +
        ") does not match number of aggregate operations (" + this.aggregateOperations.length + ")")
    var query1 = "select "
    val tempTableFormat = " from " + tempTableName + " "
    var query2 = "  "
    if (this.groupingCols.length > 0) {
      query2 = "group by "
      for (i <- 0 until this.groupingCols.length) {
        if (i != this.groupingCols.length - 1) {
          query2 += this.groupingCols(i) + " ,"
          query1 += this.groupingCols(i) + " ,"
        }
        else {
          query2 += this.groupingCols(i)
          query1 += this.groupingCols(i)
        }
      }
    }


    if (!(query1 == "select ")) {
      query1 += "  , "
    }

    for (i <- 0 until this.aggregateCols.length) {
      var aggregateOperationsName = this.aggregateOperations(i).getName()
      var aggregateColName = this.aggregateCols(i)
      if (aggregateOperationsName == "count_distinct"){
        aggregateOperationsName = "count"
        aggregateColName = "distinct "+this.aggregateCols(i)
      }
      var outcolname = aggregateOperationsName+"_"+aggregateColName.toLowerCase().replace(" ","_")
      if(this.outputColNames.length>=1 && this.outputColNames(i).trim() !=""){
        outcolname =this.outputColNames(i)
      }
        if (i == 0) {
          query1 += aggregateOperationsName + "(" + aggregateColName + ")" + " as " + outcolname
      }
      else {
        query1 += " , " + aggregateOperationsName + "(" + aggregateColName + ")" + " as " + outcolname
      }
    }

    var query = ""
    if (this.havingClause == "" && this.whereClause == "") {
      query = query1 + " " + tempTableFormat + " " + query2
    }
    else if (!(this.havingClause == "") && this.whereClause == "") {
      query = query1 + " " + tempTableFormat + " " + query2 + " having " + this.havingClause
    }
    else if (this.havingClause == "" && !(this.whereClause == "")) {
      query = query1 + " " + tempTableFormat + " where " + this.whereClause + " " + query2
    }
    else {
      query = query1 + " " + tempTableFormat + " where " + this.whereClause + " " + query2 + " having " + this.havingClause
    }
    val result = sqlContext.sql(query)
    // Passes the aggregated result to the next nodes, which continues the workflow run.
    passDataFrameToNextNodesAndExecute(jobContext,result)
  }

  /**
   * Grouping columns keep their input type and are added first, followed by one column per
   * aggregate, matching the select order built above.
   */
  override def getOutputSchema(workflow: Workflow,inputSchema: FireSchema): FireSchema = {

    val tempSchema = new FireSchema
    val colTypes = inputSchema.getColTypes
    for (i <- 0 until groupingCols.length) {
      val index = inputSchema.getColIdx(groupingCols(i))
      tempSchema.addColumn(groupingCols(i),colTypes(index), FireSchema.MLType.NUMERIC)
    }
    for (i <- 0 until aggregateCols.length) {

      var aggregateOperationsName = this.aggregateOperations(i).getName()
      var aggregateColName = this.aggregateCols(i)
      if (aggregateOperationsName == "count_distinct"){
        aggregateOperationsName = "count"
        aggregateColName = "distinct "+this.aggregateCols(i)
      }
      var outcolname = aggregateOperationsName+"_"+aggregateColName.toLowerCase().replace(" ","_")
      if(this.outputColNames.length>=1 && this.outputColNames(i).trim() !=""){
        outcolname =this.outputColNames(i)
      }
      var newColName = ""
      // The "distinct " prefix added for count_distinct is stripped so that the source column can
      // be looked up in the input schema.
      if(aggregateColName.startsWith("distinct")){
        newColName = aggregateColName.replace("distinct","").trim
      }
      else
        newColName = aggregateColName

      val index = inputSchema.getColIdx(newColName)
      val outputType = colTypes(index)

      // Count results are reported as LONG, while every other aggregate reports the source
      // column's type.
      if(aggregateOperationsName == "count_distinct" || aggregateOperationsName == "count")
        tempSchema.addColumn(outcolname, FireSchema.Type.LONG, FireSchema.MLType.NUMERIC)
      else
        tempSchema.addColumn(outcolname, outputType, FireSchema.MLType.NUMERIC)

    }

    tempSchema
  }
}
