/*
 * Compares the input's total row count with each configured size condition and stores the outcome
 * as a data-quality summary, passing the rows on unchanged. checkTypes(i) is "Greater than", "Less
 * than" or "Equals to", and values(i) is an integer string; any other type string checks nothing.
 */
package fire.nodes.quality

import fire.workflowengine.Node
import org.apache.log4j.Logger
import fire.context.JobContext
import scala.beans.BeanProperty

class NodeCheckHasDataSize extends Node with Serializable{
  @BeanProperty var checkTypes: Array[String] = Array[String]()
  @BeanProperty var values: Array[String] = Array[String]()
  @BeanProperty var weightage: Double = 1.0
  val logger = Logger.getLogger(getClass)

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    var tempDataframe = dataFrame
    var newWeightage = 0.0
    val totalCount = tempDataframe.count()
    var dataqualityReason = ""

    // A comma is added before each check and dropped again if the check added nothing. With 5
    // rows, "Greater than" 10 and "Equals to" 7, the reason becomes "DataSize: 5 is not greater
    // than 10,DataSize: 5 is not equal to 7".
    for(i<-0 until checkTypes.length){
      if(dataqualityReason.length!=0)
        dataqualityReason+=","
      if((checkTypes(i).equals("Greater than")) && (totalCount <= values(i).toLong))
        dataqualityReason+="DataSize: "+totalCount+" is not "+ "greater than "+ values(i)
      if((checkTypes(i).equals("Less than")) && (totalCount >= values(i).toLong))
        dataqualityReason+="DataSize: "+totalCount+" is not "+ "less than "+ values(i)
      if(checkTypes(i).equals("Equals to")){
        if( totalCount != values(i).toLong )
          dataqualityReason+="DataSize: "+totalCount+" is not "+ "equal to "+ values(i)
      }
      if(dataqualityReason.endsWith(","))
        dataqualityReason = dataqualityReason.dropRight(1)
    }
    newWeightage = weightage
    if(dataqualityReason.length == 0)
      dataqualityReason+="CheckDataSize condition is passed."
    else
      dataqualityReason+="."
    // Passed and failed counts are 0 because this check covers the whole dataset, and the fixed
    // key does not include the node id.
    val dataQualitySummary = new DataQualitySummary(totalCount, 0 , 0, "CheckDataSize", newWeightage,dataqualityReason)
    jobContext.dataQualitySummary.put("NodeCheckDataSize", dataQualitySummary)
    this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
