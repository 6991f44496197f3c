/*
 * Keeps the feature columns most positively correlated with a target column, plus the target
 * itself, and passes that narrower DataFrame to the next nodes. execute computes a Pearson
 * correlation for each feature with dataFrame.stat.corr, sorts the results in descending order,
 * publishes every value as an output table, and selects the top numfeatures non-NaN entries.
 * generatePysparkCode emits Python that follows the same steps with a dict and sorted.
 */
package fire.nodes.featureselection

import fire.codegeneration.CodeGenerationUtil._
import fire.context.JobContext
import fire.output.OutputTable
import fire.workflowengine.{Node, Workflow}
import scala.beans.BeanProperty
import org.apache.spark.sql.functions
import org.apache.spark.sql.Column

class FeatureSelectionWithCorrelation() extends Node with Serializable {

  @BeanProperty var featureCols: Array[String] = Array[String]("")
  @BeanProperty var targetCol:String = ""
  @BeanProperty var numfeatures:Int=3

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  override def generatePysparkCode(sb:StringBuffer, wf:Workflow, numTabs:Int): Unit = {

    val firstInputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)
    val fid = "featurecols_" + this.id
    addCode(sb, s"""${fid} = [${generateCodeForArray(featureCols)}]""", numTabs)
    addCode(sb, s"""values = dict()""", numTabs)
    addCode(sb, s"""for i in range(len(${fid})):""", numTabs)
    // The loop body is emitted one tab deeper, and the depth is reset afterwards so that the
    // sorting and selection run after the loop.
    var nTabs = numTabs + 1
    addCode(sb, s"""corrvalue = ${firstInputDF}.corr("$targetCol", ${fid}[i])""", nTabs)
    addCode(sb, s"""values[${fid}[i]] = corrvalue""", nTabs)
    nTabs = nTabs - 1
    addCode(sb, s"""sorted_values = sorted(values.items(), key=lambda x: x[1], reverse=True)""", nTabs)
    addCode(sb, s"""print(sorted_values)""", nTabs)
    // The condition kv[1] == kv[1] drops NaN correlations, because NaN never equals itself, so
    // fewer than numfeatures columns may be kept.
    addCode(sb, s"""selected_cols = [kv[0] for kv in sorted([kv for kv in values.items() if kv[1] == kv[1]], key=lambda x: x[1], reverse=True)[:${numfeatures}]]""", nTabs)
    addCode(sb, s"""selected_cols.append("$targetCol")""", nTabs)
    addCode(sb, s"""${outputDF}=${firstInputDF}.select(selected_cols)""", nTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // For example, two feature columns with numfeatures 3 throw here.
    if(this.numfeatures > this.featureCols.length)
      throw new Exception("Number of features less than the selected numfeatures variable.")
    var corrValueMapping= scala.collection.mutable.Map[String,Double]()
    // Row 0 holds the header, and rows 1 to n are filled later in sorted order.
    var values = Array.ofDim[String](featureCols.length+1, 2)
    values(0)(0) = "Column Name"
    values(0)(1) = "Correlation Value"
    for(i <- 0 until featureCols.length) {
      val currCol = featureCols(i)
      val correlationValue = dataFrame.stat.corr(targetCol, currCol)
      corrValueMapping += (currCol -> correlationValue)
    }
    val sqlContext = jobContext.session.sqlContext
    import sqlContext.implicits._
    val sortedDF = corrValueMapping.toSeq.toDF("Name","CorrelationValue").orderBy(functions.col("CorrelationValue").desc);
    sortedDF.show(10);
    var index = 0
    for(row<-sortedDF.collect()){
      values(index+1)(0) = row.getString(0)
      values(index+1)(1) = String.valueOf(row.get(1))
      index = index + 1
    }
    var currNumOfFeatures = 1;
    var selectedColumn = new scala.collection.mutable.ListBuffer[Column]()
    // The ranking sorts by signed value, so strong negative correlations come last. With 0.9,
    // -0.95 and 0.2 and numfeatures 2, it keeps the 0.9 and 0.2 columns.
    for(row<-sortedDF.where(!functions.isnan(functions.col("CorrelationValue"))).orderBy(functions.col("CorrelationValue").desc).take(numfeatures)) {
        selectedColumn += functions.col(row.getString(0));
    }
    // The target column is always appended after the selected features.
    selectedColumn+= functions.col(targetCol)
    val selectedDF = dataFrame.select(selectedColumn.toSeq: _*);

    //for output window
    val outputTable = new OutputTable()
    outputTable.id = id
    outputTable.name = "Correlation between target column " + this.targetCol + " and feature column"
    outputTable.title = "Correlation between target column " + this.targetCol + " and feature column"
    outputTable.cellValues = values
    outputTable.resultType = 3
    outputTable.displayDataType = false
    jobContext.workflowctx.outTable(this, outputTable)

    passDataFrameToNextNodesAndExecute(jobContext,selectedDF)
  }
}
