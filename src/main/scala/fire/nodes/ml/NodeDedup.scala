/*
 * Scores how alike paired columns are in each row and adds one weighted confidence column to the
 * DataFrame. The settings are parallel arrays read by index: lhsCols(i) is compared with
 * rhsCols(i) using matchingAlgorithms(i), and the score goes to outputCols(i) with weight
 * matchingWeights(i). A pair is skipped when its rhs or output name is blank. execute adds the
 * score columns with Spark UDFs or built-ins, sums the weighted scores row by row over the RDD,
 * and passes the rebuilt DataFrame to the next nodes.
 */
package fire.nodes.ml

import fire.workflowengine._
import fire.context.JobContext

import org.apache.spark.sql.types.{StructField, DoubleType, IntegerType}
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty

import fire.util.stringsimilarity._
import fire.schemautil.SchemaUtil

class NodeDedup() extends Node with Serializable {
  @BeanProperty var lhsCols: Array[String] = Array[String]("")
  @BeanProperty var rhsCols: Array[String] = Array[String]("")
  @BeanProperty var matchingAlgorithms: Array[String] = Array[String]("")
  @BeanProperty var matchingWeights: Array[String] = Array[String]("")
  @BeanProperty var outputCols: Array[String] = Array[String]("")
  @BeanProperty var confidenceScore: String = "confidenceScore"
  
  /* Parameterized constructor */
  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }
  
  /* Parameterized constructor */
  def this(i: Int, nm: String, lhs1 : Array[String], rhs1 : Array[String], using1: Array[String], output1: Array[String]) {
    this()
    
    this.id = i
    this.name = nm
    
    lhsCols = lhs1
    rhsCols = rhs1
    matchingAlgorithms = using1
    // No weights are given here, so each algorithm has an equal share.
    matchingWeights = using1.map(_ => (1.0 / using1.length).toString)
    outputCols = output1
  }
  
  /**
   * Given an input schema, this method MUST provide the output schema that would result
   * from the node's transformation. 
   */
  override def getOutputSchema(workflow:Workflow, inputSchema: FireSchema) : FireSchema = {
     
    // The loop runs over outputCols, so rhsCols must be at least as long as outputCols;
    // confidenceScore is declared even when no pair qualifies.
    for( i <- 0 to outputCols.length-1) {
      if(rhsCols(i).length > 0 && outputCols(i).length > 0)
      inputSchema.addColumn(outputCols(i), FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    }
    inputSchema.addColumn(confidenceScore, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    inputSchema
  }
   
  /**
   * Executes this individual node as part of a workflow.
   */
  @Override override def execute(jobContext: JobContext) : Unit = {
    val sqlContext = jobContext.sqlctx
    
    //Define Custom Functions for various matching Algorithms
    val fullMatch = udf((x: String, y: String) => {if (x.toLowerCase() == y.toLowerCase()) 1.0 else 0.0})
    // Rounds to one decimal place, e.g. 0.87 becomes round(8.7) / 10.0 = 0.9.
    val levenshtein = udf((x: String, y: String) => {val ls = new Levenshtein(); (Math.round(ls.similarity(x,y)* 10.0)/10.0)})
    val jaroWinkler = udf((x: String, y: String) => {val jw = new JaroWinkler(); (Math.round(jw.similarity(x,y) * 10.0)/ 10.0)})
    val jaccard = udf((x: String, y: String) => {val jac = new Jaccard(); (jac.similarity(x, y))})
    // Turns the LCS distance into a similarity: a distance of 0 between equal-length strings gives
    // 1.0.
    val LCS = udf((x: String, y: String) => {val lcs = new LongestCommonSubsequence(); (x.length() + y.length() - lcs.distance(x, y)) / (2.0 * Math.max(x.length(), y.length()))})
    val dateDifference = udf((x: Int, y: Int) => {(Math.abs(x - y))})
    // Gives the relative gap, e.g. 90 and 110 give 20 / 200 = 0.1.
    val NotionalDistance = udf((x:Int , y:Int) => { val Abs_dist = (Math.abs(x - y)); (Abs_dist * 1.0 / (Math.abs(x) + Math.abs(y))) })
    
    
    //Match selected columns with input DataFrame using selected Matching Algorithm
    for (i <- 0 to lhsCols.length-1) 
      if(!rhsCols(i).trim().isEmpty() && !outputCols(i).trim().isEmpty())
        matchingAlgorithms(i).toLowerCase() match {
          case "levenshtein" => 
            dataFrame = dataFrame.withColumn(outputCols(i), levenshtein(col(lhsCols(i)), col(rhsCols(i)) ))
          case "jarowinkler" =>
            dataFrame = dataFrame.withColumn(outputCols(i), jaroWinkler(col(lhsCols(i)), col(rhsCols(i)) ))
          case "fullmatch" =>
            dataFrame = dataFrame.withColumn(outputCols(i), fullMatch(col(lhsCols(i)), col(rhsCols(i)) ))
          case "jaccard" =>
            dataFrame = dataFrame.withColumn(outputCols(i), jaccard(col(lhsCols(i)), col(rhsCols(i)) ))
          case "longestcommonsubsequence" =>
            dataFrame = dataFrame.withColumn(outputCols(i), LCS(col(lhsCols(i)), col(rhsCols(i)) ))
          case "notionaldistance" =>
            dataFrame = dataFrame.withColumn(outputCols(i), NotionalDistance(col(lhsCols(i)).cast(IntegerType), col(rhsCols(i)).cast(IntegerType) ))
          case "datedifference" => 
            // Yields a raw day count, not a 0 to 1 similarity; it is cast to double so the scoring
            // step can read it with getDouble.
            dataFrame = dataFrame.withColumn(outputCols(i), datediff(col(lhsCols(i)).cast("date"), col(rhsCols(i)).cast("date") ).cast(DoubleType))
          case _ => 
            println("Selected Algorithms is not mataching");
            // The algorithm name is matched without regard to case; an unknown name stops the
            // whole node.
            throw new IllegalArgumentException("Selected Algorithms is not mataching: " + matchingAlgorithms(i))
            
        }
    
    var tempOutput:Array[String] = Array[String]()
    var newWeights = Array[Double]()
    //Filter only calculated columns when some columns are kept blank
    for(k <- 0 until outputCols.length) {
      if (!outputCols(k).trim().isEmpty() && !rhsCols(k).trim().isEmpty()) {
        tempOutput = tempOutput :+ outputCols(k)
          newWeights = newWeights :+ matchingWeights(k).toDouble
      }
    }
    
    val index = SchemaUtil.getColumnIndexes(dataFrame, tempOutput)
    
    //Calculate final Confidence Score 
    var temp = dataFrame.rdd.map(row => {
      var finalScore = 0.0;
      var in: Int = 0;
      for(i <- index) {        
        finalScore += row.getDouble(i) * newWeights(in)
        in += 1
      }
      Row.fromSeq(row.toSeq :+ finalScore)
    })

    dataFrame.columns + confidenceScore
    
    // The confidence column is appended last, matching finalScore being added at the end of each
    // Row.
    val newSchema = dataFrame.schema.add(StructField(confidenceScore, DoubleType, true))
    var dataFrameFinal = jobContext.sqlctx.createDataFrame(temp, newSchema);
    this.passDataFrameToNextNodesAndExecute(jobContext, dataFrameFinal)
  }
  
}
