package fire.nodes.etl

import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import scala.beans.BeanProperty

/**
 * This node is used to perform cube operation on incoming dataframe
 */
class NodeCube() extends Node with Serializable {
  
  @BeanProperty var cubeCols: Array[String] = Array("")
  @BeanProperty var aggregateCols: Array[String] = Array("")
  @BeanProperty var aggregateOperations: Array[String] = Array[String]()
  
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }
  
  /**
   * Constructor with parameters
   * @param i Node id
   * @param nme node name
   * @param groupingCol string array of grouping columns
   * @param aggregateCol string array of columns which are to be aggregated
   * @param aggregateOperation string array of aggregate operations (sum, avg, min, max)
   */
  def this(i: Int, nme: String, groupingCol: Array[String], aggregateCol: Array[String], aggregateOperation: Array[String]) {
    this(i, nme)
    cubeCols = groupingCol
    aggregateCols = aggregateCol
    aggregateOperations = aggregateOperation
  }
  
  // generate code for performing cube
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int) {
    val inputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)
    
    var temp = "from pyspark.sql.functions import *"
    CodeGenerationUtil.addCode(sb, temp, numTabs)
    
    val cubecols = CodeGenerationUtil.generateCodeForArray(cubeCols)
    temp = s"""$outputDF = $inputDF.cube($cubecols).agg("""
      for (i <- 0 until aggregateCols.length) {
        temp += aggregateOperations(i) + 
              "(\"" + aggregateCols(i) + "\").alias(\"" + aggregateOperations(i) + "_" + aggregateCols(i) + "\")," 
      }
    temp = temp.init
    temp += ")"
    
    CodeGenerationUtil.addCode(sb, temp, numTabs) 
  }
  
  // perform cube on dataframe
  override def execute(jobContext: JobContext) {
    val sqlContext = jobContext.session.sqlContext
    val tempTable = "tempTable_" + id
    dataFrame.registerTempTable(tempTable)
    
    if(aggregateCols.length != aggregateOperations.length) {
      // unequal number of aggregate columns and operations: report failure
      throw new IllegalArgumentException("NodeCube: number of aggregate columns (" + aggregateCols.length +
        ") does not match number of aggregate operations (" + aggregateOperations.length + ")")
    }
    
    var query1 = "select "
    var query2 = s""" from $tempTable GROUP BY CUBE ("""
    for(i <- 0 until cubeCols.length) {
      if(i != cubeCols.length - 1) {
        query2 += cubeCols(i) + " ,"
        query1 += cubeCols(i) + " ,"
      } else {
        query2 += cubeCols(i) + ")"
        query1 += cubeCols(i)
      }
    } 
    
    for(i <- 0 until aggregateCols.length) {
      query1 += " ," + aggregateOperations(i) + "(" + aggregateCols(i) + ")" + " as " + aggregateOperations(i) + "_" + aggregateCols(i)
    }
    val query = query1 + query2
    
    val result = sqlContext.sql(query)
    
    passDataFrameToNextNodesAndExecute(jobContext, result)
  }
  
  /**
   * This method is used to add metadata of new columns (added by CUBE)
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    
    // add aggregate columns to the schema
    val colNames = inputSchema.getColNames()
    val colTypes = inputSchema.getColTypes()
    
    for (i <- 0 until colNames.length) {
      if(!cubeCols.contains(colNames(i).trim()))  {
        inputSchema.removeColumn(colNames(i).trim()) //remove this column as this is not involved in aggregation and not present in groupingCols list
      }
    }
    
    for(i <- 0 until aggregateCols.length) {
      inputSchema.addColumn(aggregateOperations(i) + "_" + aggregateCols(i), FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    }
    inputSchema
  }
  
}
