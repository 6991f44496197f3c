/*
 * Removes duplicate rows from the input frame and passes the result to the next nodes. When
 * colNames is empty, rows must match in every column; otherwise only the listed columns are
 * compared. The Pyspark generator emits the same choice as a single dropDuplicates assignment.
 */
package fire.nodes.etl

import fire.workflowengine.Workflow
import fire.workflowengine.Node
import fire.codegeneration.CodeGenerationUtil.{addCode, generateCodeForArray, getfirstinputdf, getoutputdf}
import fire.context.JobContext

import scala.beans.BeanProperty

class NodeDropDuplicateRows extends Node with Serializable {
  @BeanProperty var colNames: Array[String] = Array("")

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  /**
    * Generate Pyspark code
    *
    */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)
    var temp = ""
    // The default Array("") has length 1, so it takes the column-list branch rather than this one.
    if (colNames.length==0) {
      temp = temp + outputDF + "=" + inputDF + ".dropDuplicates()"
    }else{
      val columns = "[" + generateCodeForArray(colNames) + "]"
      temp = temp + outputDF + "=" + inputDF + ".dropDuplicates(" + columns + ")"
    }
    addCode(sb, temp, numTabs)
}

  /**
    * Execute
    *
    */
  @Override override def execute(jobContext: JobContext): Unit = {
    if (colNames.length >= 1) {
      val result = this.dataFrame.dropDuplicates(colNames)
	  passDataFrameToNextNodesAndExecute(jobContext, result)
    } else {
      val result = this.dataFrame.dropDuplicates()
	  passDataFrameToNextNodesAndExecute(jobContext, result)
    }
  }

}
