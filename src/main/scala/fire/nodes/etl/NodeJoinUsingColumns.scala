/*
 * Joins the dataframes arriving on the node's "multiInput" edges on shared columns, either at run
 * time in Spark or as generated PySpark text, and can filter the joined result with a SQL where
 * clause. execute folds the inputs left to right: each one is joined to the accumulated frame
 * using joinCols and the chosen join type, and the result goes to downstream nodes.
 * getOutputSchema predicts the result schema without running the job. If output columns are set
 * explicitly it uses them; otherwise it merges the input schemas in edge order, dropping join
 * columns and repeated names.
 */
package fire.nodes.etl

import java.util

import fire.context.JobContext
import fire.workflowengine.{EdgeFireSchemaTuple, FireSchema, Node, Workflow}

import fire.codegeneration.CodeGenerationUtil._

import scala.collection.mutable
import scala.collection.JavaConverters._
import scala.beans.BeanProperty

class NodeJoinUsingColumns() extends Node with Serializable {
  // Array of JoinCols
  @BeanProperty var joinCols : Array[String] = Array[String]("")
  /**
   * joinType.getName supplies the join-type string used by both Spark's join and the generated
   * Python code.
   */
  @BeanProperty var joinType: JoinType = JoinType.inner
  /**
   * A non-empty name in outputColNames makes getOutputSchema build the schema from these three
   * arrays instead of deriving it.
   */
  @BeanProperty var outputColNames : Array[String] = Array[String]("")
  @BeanProperty var outputColTypes : Array[FireSchema.Type] = Array[FireSchema.Type]()
  @BeanProperty var outputColFormats : Array[String] = Array[String]("")
  @BeanProperty var whereClause : String = ""

  def this(i : Int, nm : String) {
    this()
    id = i
    name = nm
  }

  def this(i : Int, nm : String, joincols : String) {
    this(i,nm)
    // Splits on single spaces, so "id date" becomes Array("id", "date"), and two consecutive
    // spaces produce an empty column name.
    joinCols = joincols.split(" ")
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = getInputDf(wf,this,0)
    val outputDF = getoutputdf(wf,this)
    val join_type = joinType.getName()
    val numIncomingEdges = this.numIncomingEdges
    // The rendered array is placed inside brackets further down, forming the Python list of join
    // keys.
    val joinCol = generateCodeForArray(joinCols)
    var temp = ""
    if(numIncomingEdges > 0)
      temp = outputDF + " = " + inputDF
    // Edge 0 seeds the output variable and each later edge is joined onto it, so three inputs give
    // two chained join lines.
    for(i <- 1 until numIncomingEdges){
      val nextInputDF = getInputDf(wf,this,i)
      temp = temp + "\n" + outputDF + " = " + outputDF + ".join(" + nextInputDF + ", [" + joinCol + "], '" +  join_type + "')"
    }
    // The clause is pasted inside Python triple quotes, so it must not itself contain three
    // consecutive double quotes.
    if(whereClause.trim() != ""){
      temp = temp + "\n" + outputDF + " = " + outputDF + ".filter(\"\"\"" + whereClause + "\"\"\")"
    }
    temp = temp + "\n" + outputDF + " = " + outputDF
    addCode(sb,temp,numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    val multiInputDFs = this.dataFrames.get("multiInput")

    // An empty multiInput list makes get(0) throw, so at least one input edge is required.
    var joindf = multiInputDFs.get(0).dataFrame
    for (i <- 1 until multiInputDFs.size()) {
      joindf = joindf.join(multiInputDFs.get(i).dataFrame, this.joinCols, joinType.getName)
    }

    if (whereClause != "") {
      val resultTable = "resultTable_" + id
      joindf.createOrReplaceTempView(resultTable)
      // filter parses the clause as a SQL expression over the joined columns.
      val filteredDF = joindf.filter(whereClause)
      passDataFrameToNextNodesAndExecute(jobContext, filteredDF)
    } else {
      passDataFrameToNextNodesAndExecute(jobContext, joindf)
    }

  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema) : FireSchema = {

    // If output column names and types are specified, then go by that; otherwise, the schema is union
    // of all input dataframes' schemas with redundant columns (join columns) eliminated
    if (outputColNames != null && outputColNames.exists(!_.isEmpty)) {
      val schema = new FireSchema(outputColNames,outputColTypes,outputColFormats)
      schema.setColMLTypes
      return schema
    }

    // These are the schemas on the multi-input edges; inputSchema is returned as the fallback when
    // there are none.
    val multiInputSchemas: util.ArrayList[EdgeFireSchemaTuple] = inputSchemas.get("multiInput")

    // if there are no multi inputs, just return what is at the single input
    if (multiInputSchemas == null || multiInputSchemas.isEmpty) return inputSchema

    // Sorting by edge makes the first edge's schema the base, so its columns, join columns
    // included, come first; null or column-less schemas are discarded.
    val sortedSchemas = multiInputSchemas.asScala
      .sortBy(_.edge)
      .map(es => es.fireSchema)
      .filter(cs => cs != null && cs.colNames != null && cs.colNames.nonEmpty)
      .toList
    if (sortedSchemas.isEmpty) return inputSchema
    if (sortedSchemas.size == 1) return sortedSchemas.head

    val joinColsSet = joinCols.toSet[String]

    val cnames = mutable.ArrayBuffer[String](sortedSchemas.head.colNames: _*)
    val ctypes = mutable.ArrayBuffer[FireSchema.Type](sortedSchemas.head.colTypes: _*)
    val cformats = mutable.ArrayBuffer[String](sortedSchemas.head.colFormats: _*)
    // Example: with joinCols id, schemas (id,a,b) and (id,b,c) merge to id,a,b,c. The second id is
    // skipped as a join column and the second b because the name is already present.
    for (schema <- sortedSchemas.tail) {
      for (i<-schema.colNames.indices) {
        val col = schema.colNames(i)
        if (!joinColsSet.contains(col) && !cnames.contains(col)) {
          cnames += col
          // When a schema lists fewer types or formats than names, the missing entries default to
          // STRING and an empty format.
          ctypes += (if (i<schema.colTypes.length) schema.colTypes(i) else FireSchema.Type.STRING)
          cformats += (if (i<schema.colFormats.length) schema.colFormats(i) else "")
        }
      }
    }

    val result = new FireSchema(cnames.toArray,ctypes.toArray,cformats.toArray)
    result.setColMLTypes
    result
  }

}
