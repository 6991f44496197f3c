/*
 * Scores a Spark DataFrame with an H2O MOJO model, turns the nested detailed_prediction struct
 * into flat output columns, and hands the result to the next nodes. score maps the model category
 * to modelType, and that value then picks the prediction columns, whether SHAP tables are built
 * and which columns get swapped. When contributions are requested, two aggregate passes over the
 * contributions struct produce tables of mean absolute and mean signed SHAP values.
 * generatePysparkCode emits an equivalent PySpark transform, and getOutputSchema declares the
 * prediction and probability columns that downstream nodes will see.
 */
package fire.nodes.h2o

import java.util

import ai.h2o.sparkling.H2OContext
import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.output.{OutputModelEvaluation, OutputModelSummary, OutputTable}
import fire.workflowengine.FireSchema.{MLType, Type}
import fire.workflowengine.{FireSchema, Workflow}
import allara.util.StringString
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StructType
import scala.beans.BeanProperty

class NodeH2OScore() extends NodeH2O {

  /**
   * Auxiliary constructor that sets the node id and name inherited from NodeH2O.
   */
  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  /** Should this node run synchronous to the Spark jobs or could it run asynchronously, in parallel to Spark jobs  */
  override def canRunSynchronous(): Boolean = false

  /**
   * When true, score copies the first row of the model summary into the evaluation metrics.
   */
  @BeanProperty var isTestData: Boolean = true
  /**
   * Enables the SHAP computation, which runs only for Regression or Classification models.
   */
  @BeanProperty var withContribution: Boolean = false
  /**
   * score overwrites this from the model category, so the initial value only matters before
   * scoring.
   */
  @BeanProperty var modelType: String = "Others"
  /**
   * Parquet destination for the full scored frame when contributions are computed; null or empty
   * skips the write.
   */
  @BeanProperty var path: String = _

  /**
   * The generated code assumes the script already defines a variable named model holding the MOJO.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int) = {
    val firstInputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)

    CodeGenerationUtil.addCode(sb,"from ai.h2o.sparkling.ml.models import H2OMOJOModel", numTabs);
    CodeGenerationUtil.addCode(sb,"mojoModel: H2OMOJOModel = model", numTabs);

    CodeGenerationUtil.addCode(sb, outputDF + " = mojoModel.transform("+firstInputDF+")", numTabs)
  }

  @throws[Exception]
  override def execute(jobContext: JobContext) = {
    // run H2o model score - prediction
    if(this.getMojoModel != null)
      // score checks for a null model a second time and reports it; this guard means execute never
      // reaches that message.
      score(jobContext)
  }

  def score(jobContext: JobContext): Unit = {

    // Gets or starts the H2O context before the MOJO transform.
    H2OContext.getOrCreate()

    if(this.getMojoModel != null) {

      jobContext.workflowctx.out(this, "Running Predictions...")
      // Example: a Binomial or Multinomial model becomes Classification, AnomalyDetection becomes
      // IsolationForest, and any other category falls through to Regression.
      this.getMojoModel.unwrapMojoModel()._category.name() match {
        case "Clustering" => modelType = "Clustering"
        case "Multinomial" => modelType = "Classification"
        case "Binomial" => modelType = "Classification"
        case "AnomalyDetection" => modelType = "IsolationForest"
        case _ =>
          modelType = "Regression"
      }

      // transform the features data frame
      val featureAndPredFrame = this.getMojoModel().transform(dataFrame)
      featureAndPredFrame.printSchema()

      // determine the output columns
      var columns : Array[org.apache.spark.sql.Column] = Array.empty[org.apache.spark.sql.Column]
      if(modelType.equals("Regression")) {
        // Every top-level column is kept except the struct itself, and one scalar pulled from the
        // struct is appended under a flat alias.
        columns = featureAndPredFrame.schema.fieldNames.filterNot(x => x.equals("detailed_prediction")).map(col(_)) :+ col("detailed_prediction.value").as("detailed_prediction_value")
      } else if(modelType.equals("Classification")) {
        columns = featureAndPredFrame.schema.fieldNames.filterNot(x => x.equals("detailed_prediction")).map(col(_)) :+ col("detailed_prediction.label").as("detailed_prediction_label")
      } else if(this.getMojoModel().getModelDetails().contains("IsolationForest")){
        columns = featureAndPredFrame.schema.fieldNames.filterNot(x => x.equals("detailed_prediction")).map(col(_)) :+ col("detailed_prediction.normalizedScore").as("normalized_prediction")
      } else {
        columns = featureAndPredFrame.schema.fieldNames.filterNot(x => x.equals("detailed_prediction")).map(col(_))
      }

      // replace prediction value or label with the probabilities column if classification
      if(modelType.equals("Classification")) {
        columns = columns.map( x => if (x.toString().contains("detailed_prediction_value")) col("detailed_prediction.probabilities") else x )
        columns = columns.map( x => if (x.toString().contains("detailed_prediction_label")) col("detailed_prediction.probabilities") else x )
      }
      var result = featureAndPredFrame.select(columns:_*)

      // model evaluation output
      val outputModelEvaluation = new OutputModelEvaluation
      if (mojoModel != null)
        outputModelEvaluation.model_uuid = mojoModel.uuid

      // SHAPLEY contribution values
      var shapleyDF = featureAndPredFrame // default at first
      if (withContribution && (modelType == "Regression" || modelType == "Classification")) {
        jobContext.workflowctx.out(this, "Computing Shapley Feature Importance and Shapley Summary Plot. Please hold on, this might take a few minutes depending on size of data")

        // Only the contributions struct is kept, so the aggregations below scan a single column.
        shapleyDF = featureAndPredFrame.select(col("detailed_prediction.contributions").as("contributions"))
        // if withContribution is set and a path is given, save the predictions with their contributions
        if(withContribution) {
          if(path != null && path.nonEmpty) {
            // The full transformed frame is written, including detailed_prediction, and any
            // existing data at path is replaced.
            featureAndPredFrame.write.format("parquet").mode("overwrite").save(path)
          }
        }
        val fields = shapleyDF.schema.fields.filter(x => x.name == "contributions")
        var innerFields : Array[org.apache.spark.sql.Column] = Array.empty[org.apache.spark.sql.Column]
        var colNames = Array.empty[String]

        // The filter keeps at most one field named contributions, so colNames and innerFields end
        // up describing that single struct.
        for(field <- fields) { // get the contributions struct field
          val structType = field.dataType.asInstanceOf[StructType] // get struct type
          innerFields = structType.fields.map(f => avg(abs(col(s"contributions.${f.name}"))).as(s"${f.name}"))
          colNames = structType.fields.map(f => f.name)
        }
        // An aggregate select with no grouping returns exactly one row, which is why only row 0 is
        // read below.
        val shapleyFeatures = shapleyDF.select(innerFields:_*).collect()

        val numRows = colNames.length
        // The matrix has as many rows as contributions, because the header takes the slot that the
        // final bias contribution does not use. Example: fields a, b and bias give three rows,
        // namely the header, a and b.
        var mat = Array.ofDim[String](numRows,2) // header row plus one row per feature, two columns
        mat(0)(0) = "Features"
        mat(0)(1) = "Shap Feature Importance => mean(|SHAP value|) => (average impact on model output magnitude)"
        // fill in one row per feature, the last contribution is the bias term
        for (i <- 0 until numRows-1) {
          val row = shapleyFeatures(0)
          val colName = colNames(i)
          // Rounds to nine decimals: round(0.1234567891 * 1e9) is 123456789, and dividing by 1e9
          // gives 0.123456789.
          val shapleyValue = (scala.math.round(row.getDouble(i) * 1000000000.0) / 1000000000.0).toString()
          mat(i+1)(0) = colName
          mat(i+1)(1) = shapleyValue
        }
        // The header is kept first while the feature rows are sorted by descending numeric
        // importance; the strings are parsed back to Double for the sort.
        mat = mat.head +: mat.tail.sortBy(x => -x(1).toDouble) // sort shapley values in descending order

        // bias row
        val biasRow = shapleyFeatures(0)
        // The bias is the last struct field and is reported as a message rather than as a table
        // row.
        val biasTerm = (scala.math.round(biasRow.getDouble(numRows-1) * 1000000000.0) / 1000000000.0).toString()
        jobContext.workflowctx.out(this, "Bias term in SHAP:" + biasTerm)

        // output shapley data as table
        val outputTable = new OutputTable
        outputTable.id = id
        outputTable.name = name
        outputTable.title = "SHAP Feature Importance"
        outputTable.cellValues = mat
        outputTable.`type` = "shapley"
        outputTable.resultType = 3
        outputTable.displayDataType = false
        jobContext.workflowctx.outTable(this, outputTable)

        // summary
        innerFields = Array.empty[org.apache.spark.sql.Column]
        colNames = Array.empty[String]

        for(field <- fields) { // get the contributions struct field
          val structType = field.dataType.asInstanceOf[StructType] // get struct type
          innerFields = structType.fields.map(f => avg(col(s"contributions.${f.name}")).as(s"${f.name}"))
          colNames = structType.fields.map(f => f.name)
        }
        val shapleyFeaturesSummary = shapleyDF.select(innerFields:_*).collect()

        val numRowsSummary = colNames.length
        var matSummary = Array.ofDim[String](numRowsSummary,2) // header row plus one row per feature, two columns
        matSummary(0)(0) = "Features"
        matSummary(0)(1) = "Shap Summary Value (impact on model output => negative impact or positive)"
        // fill in one row per feature, the last contribution is the bias term
        for (i <- 0 until numRowsSummary-1) {
          val row = shapleyFeaturesSummary(0)
          val colName = colNames(i)
          val shapleyValue = (scala.math.round(row.getDouble(i) * 1000000000.0) / 1000000000.0).toString()
          matSummary(i+1)(0) = colName
          matSummary(i+1)(1) = shapleyValue
        }
        matSummary = matSummary.head +: matSummary.tail.sortBy(x => -x(1).toDouble) // sort shapley values in descending order

        val outputTableSummary = new OutputTable
        outputTableSummary.id = id
        outputTableSummary.name = name
        outputTableSummary.title = "SHAP Summary Plot"
        outputTableSummary.cellValues = matSummary
        outputTableSummary.`type` = "shapley"
        outputTableSummary.resultType = 3
        outputTableSummary.displayDataType = false
        jobContext.workflowctx.outTable(this, outputTableSummary)
      }

      // collect the model summary as metrics
      if (isTestData) {
        val modelSummary = this.getMojoModel().getModelSummary().collect()
        val first = modelSummary.head
        // Only the first summary row is used, turned into a column-name to value map.
        val modelSummaryMap = first.getValuesMap[Any](first.schema.fieldNames)
        val content = new util.ArrayList[StringString]() // output data structure
        modelSummaryMap.foreach( x => {
          // Null summary values are skipped instead of being written as text.
          if(x._2 != null) {
            content.add(new StringString(x._1, x._2.toString))
          }
        })

        val outputModelSummary = new OutputModelSummary
        outputModelSummary.contentType = "string"
        outputModelSummary.contentArray = content

        outputModelEvaluation.metrics = outputModelSummary.toJSON()
      }

      // This has an effect only when a probabilities column was selected, which happens in the
      // classification path.
      result = result.withColumnRenamed("probabilities", "probability")
      passDataFrameToNextNodesAndExecute(jobContext, result)

    } else {
      jobContext.workflowctx.out(this, "H2O Model is null")
    }
  }

  /**
   * The prediction and probability columns are added whatever the model type, and the same
   * inputSchema object is returned.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputSchema.addColumn("prediction", Type.STRING, MLType.TEXT)
    inputSchema.addColumn("probability", Type.VECTORUDT, MLType.NUMERIC)
    inputSchema
  }

}
