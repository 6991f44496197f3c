/*
 * Trains a Spark FP-Growth model on the node's input, where each row's itemsCol holds one
 * transaction, and forwards either its frequent itemsets or its association rules to the next
 * nodes. The fitted model is timed, registered for downstream nodes and reported twice to the
 * workflow context: once as a model with its parameters and counts, once as an evaluation that
 * reuses those counts. generatePysparkCode emits equivalent PySpark, and getOutputSchema predicts
 * the output columns without running Spark.
 */
package fire.nodes.ml

import java.util

import org.apache.spark.ml.fpm
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty
import fire.workflowengine._
import fire.context._
import fire.mlmodels.FireMLModel
import fire.output.{OutputModel, OutputModelEvaluation, OutputModelSummary, Visibility}
import org.apache.spark.ml.fpm.FPGrowthModel
import org.apache.spark.sql.DataFrame
import allara.util.StringString
/**
  * Mines frequent itemsets and association rules with FP Growth and outputs one of them.
  */
class NodeFPGrowth() extends Node with Serializable {

  /**
   * Must name an array column; Spark's FP-Growth rejects repeated items within one transaction.
   */
  @BeanProperty var itemsCol: String = "c1"
  /**
   * Fraction of transactions an itemset must appear in; with 100 rows, 0.2 keeps itemsets seen in
   * at least 20.
   */
  @BeanProperty var minSupport: Double = 0.2
  /**
   * Filters only the association rules; the frequent itemsets are unaffected.
   */
  @BeanProperty var minConfidence: Double = 0.8
  /**
   * execute treats any value other than freqItemsets as associationRules.
   */
  @BeanProperty var outputType: String = "freqItemsets" //[freqItemsets, associationRules]

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = fire.codegeneration.CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = fire.codegeneration.CodeGenerationUtil.getoutputdf(wf, this)
    var temp = ""
    temp += "from pyspark.ml.fpm import FPGrowth, FPGrowthModel \n"
    temp += "fpgrowth = FPGrowth(minSupport=float(" + minSupport + "), minConfidence=float(" + minConfidence + "), itemsCol=\"" + itemsCol + "\") \n"
    temp += "fpgModel: FPGrowthModel = fpgrowth.fit(" + inputDF + ") \n"
    // These are two independent checks, so for a value matching neither, no assignment to the
    // output DataFrame is emitted.
    if (outputType == "freqItemsets")
      temp += outputDF + " = fpgModel.freqItemsets \n"
    if (outputType == "associationRules")
      temp += outputDF + " = fpgModel.associationRules \n"
    fire.codegeneration.CodeGenerationUtil.addCode(sb, temp, numTabs)
  }

  override def execute(jobContext: JobContext): Unit = {

    val fpg = new fpm.FPGrowth().setMinSupport(minSupport).setMinConfidence(minConfidence).setItemsCol(itemsCol)
    val modelTrainTimeUtil = new ModelTrainingTimeUtil
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())
    // Only the fit is timed; the counts and rule statistics below run later as separate Spark
    // jobs.
    val model: FPGrowthModel = fpg.fit(dataFrame)
    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())
    val freqDF = model.freqItemsets
    val rulesDF = model.associationRules
    val outputDataFrame: DataFrame = if(outputType == "freqItemsets") freqDF else rulesDF

    // Registers the fitted model for later nodes; its uuid links the model and evaluation outputs
    // below.
    val fireMLModel = passSparkMLModelToNextNodes(jobContext, model)

    //--------------constructing output model: that will displayed in model tab---------------
    val modelSummary = new OutputModelSummary()
    modelSummary.contentType = "array"
    val summaryContent = new util.ArrayList[StringString]
    summaryContent.add(new StringString("itemsCol", itemsCol))
    summaryContent.add(new StringString("minSupport", minSupport.toString))
    summaryContent.add(new StringString("minConfidence", minConfidence.toString))
    modelSummary.contentArray = summaryContent

    val trainMetrics = new util.ArrayList[StringString]
    trainMetrics.add(new StringString("num_itemsets", freqDF.count().toString))
    trainMetrics.add(new StringString("num_rules", rulesDF.count().toString))
    // An average over an empty rules table is null, which getDouble cannot read, so the three rule
    // statistics appear only when at least one rule exists.
    if(!rulesDF.isEmpty) {
      // Spark SQL's percentile is exact here, giving the lift below which 90% of rules fall.
      val row = rulesDF.select(avg("confidence"), avg("lift"), expr("percentile(lift, 0.9)")).first()
      trainMetrics.add(new StringString("avg_confidence", row.getDouble(0).toString))
      trainMetrics.add(new StringString("avg_lift", row.getDouble(1).toString))
      trainMetrics.add(new StringString("p90_lift", row.getDouble(2).toString))
    }
    val trainSummary = new OutputModelSummary()
    trainSummary.contentType = "array"
    trainSummary.contentArray = trainMetrics

    val outputModel = new OutputModel
    outputModel.algorithm = "FP Growth"
    outputModel.features = itemsCol
    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.model_summary = modelSummary
    outputModel.train_metrics = trainSummary
    outputModel.title = "FP Growth"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
    outputModel.description = "Add description";
    outputModel.visibility = Visibility.COLLAPSED;

    jobContext.workflowctx.outModel(this, outputModel)

    // create output model evaluation
    val evalSummary = new OutputModelSummary()
    evalSummary.contentType = "array"
    // Shares the same list object as train_metrics, so both views show identical metrics.
    evalSummary.contentArray = trainMetrics

    val modelEvaluation = new OutputModelEvaluation();
    modelEvaluation.model_uuid = fireMLModel.uuid
    modelEvaluation.test_metrics = evalSummary
    modelEvaluation.metrics_type = "num_rules"
    // Counts the rules whichever outputType is chosen.
    modelEvaluation.metrics = rulesDF.count().toString
    // Number of input rows, i.e. the transactions the model was mined from.
    modelEvaluation.total_count = dataFrame.count().toString

    jobContext.workflowctx.outModelEvaluation(this, modelEvaluation)

    passDataFrameToNextNodesAndExecute(jobContext, outputDataFrame);
  }

  /**
    * This function gets the output schema based on outputType
    */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // Describes the chosen output table without running Spark; an outputType matching neither
    // leaves the schema empty.
    val schema = new FireSchema
    if (outputType == "freqItemsets") {
      schema.addColumn("items", FireSchema.Type.ARRAY, "{\"items\":{\"type\":\"array\",\"elementType\":\"string\",\"containsNull\":false}}", FireSchema.MLType.TEXT)
      schema.addColumn("freq", FireSchema.Type.LONG, FireSchema.MLType.NUMERIC)
    }

    if (outputType == "associationRules") {
      schema.addColumn("antecedent", FireSchema.Type.ARRAY, "{\"antecedent\":{\"type\":\"array\",\"elementType\":\"string\",\"containsNull\":false}}", FireSchema.MLType.TEXT)
      schema.addColumn("consequent", FireSchema.Type.ARRAY, "{\"consequent\":{\"type\":\"array\",\"elementType\":\"string\",\"containsNull\":false}}", FireSchema.MLType.TEXT)
      schema.addColumn("confidence", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      schema.addColumn("lift", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    }

    return schema
  }
}
