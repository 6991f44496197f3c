/*
 * Trains an H2O k-means model through Sparkling Water on the node's input DataFrame, then reports
 * centroids, training metrics and a model summary, and passes the results to downstream nodes. The
 * workflow sets the bean properties before execute runs. execute trims the column lists to names
 * that exist in the data, picks k, fits and transforms, and builds a centroid table and DataFrame.
 * It sends predictions to output 0 and centroids to output 1, then calls executeNextNodes.
 * generatePysparkCode writes an equivalent PySpark script, and getOutputSchema declares the
 * prediction columns that transform adds.
 */
package fire.nodes.h2o

import java.util

import scala.beans.BeanProperty
import fire.codegeneration.CodeGenerationUtil._
import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output._
import fire.workflowengine.Workflow
import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.sql.{DataFrame, Row, RowFactory}
import org.apache.spark.sql.types._
import ai.h2o.sparkling._
import ai.h2o.sparkling.ml.algos.H2OKMeans
import fire.workflowengine.FireSchema
import allara.util.StringString
import scala.collection.mutable.ArrayBuffer

/**
 * dataFrame, id and name are not declared here and come from NodeH2OEstimator; execute reads
 * dataFrame and writes modelIdentifier and newK.
 */
class NodeH2OKMeans extends NodeH2OEstimator {

  /**
   * When set and a model identifier resolves, execute reads k from this column instead of from the
   * k property.
   */
  @BeanProperty var dynamicClusteringCol: String = _
  /**
   * Only read after execute overwrites it in the dynamic-column path, so its initial value is
   * never used for fitting.
   */
  @BeanProperty var newK: Int = 1

  /**
   * execute replaces this with the job's generated parameter value; a non-blank result adds a
   * loop_value column to the centroid table and enables the dynamic-k path.
   */
  @BeanProperty var modelIdentifier: String = ""
  @BeanProperty var maxIterations: Int = 10
  @BeanProperty var standardize: Boolean = true
  @BeanProperty var seed: Long = -1
  @BeanProperty var init: String = "Furthest"
  @BeanProperty var estimateK: Boolean = false
  /**
   * Comma-separated plain integers, e.g. "10,20,30" becomes Array(10, 20, 30); an entry such as "
   * 20" or "a" makes toInt throw NumberFormatException.
   */
  @BeanProperty var clusterSizeConstraints: String = _
  @BeanProperty var k: Int = 1
  /**
   * When non-empty, execute appends the centroid rows to this path as CSV with a header row.
   */
  @BeanProperty var saveCentroidsPath: String = _

  @BeanProperty var modelId: String = _
  @BeanProperty var nfolds: Int = 0
  @BeanProperty var keepCrossValidationModels: Boolean = true
  @BeanProperty var keepCrossValidationPredictions: Boolean = false
  @BeanProperty var keepCrossValidationFoldAssignment: Boolean = false
  @BeanProperty var foldCol: String = _
  @BeanProperty var foldAssignment: String = "AUTO"
  @BeanProperty var categoricalEncoding: String = "AUTO"
  @BeanProperty var ignoreConstCols: Boolean = true
  /**
   * execute keeps only entries that are non-empty and present in the input; generatePysparkCode
   * emits the list unfiltered.
   */
  @BeanProperty var featuresCols: Array[String] = _
  @BeanProperty var scoreEachIteration: Boolean = _
  @BeanProperty var maxRuntimeSecs: Double = 0
  @BeanProperty var exportCheckpointsDir: String = _

  @BeanProperty var columnsToCategorical: Array[String] = _

  /**
   * Auxiliary constructor for callers that know the node id and name up front.
   */
  def this(i: Int, nme: String) = {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous(): Boolean = false

  /**
   * Builds one estimator call from the properties, rendering booleans as Python True/False and
   * empty or null ids and paths as None. estimateK, clusterSizeConstraints, foldCol,
   * foldAssignment, categoricalEncoding and maxRuntimeSecs are not passed to the generated
   * constructor.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val firstinputdf = getfirstinputdf(wf, this)
    val outputdf = getoutputdf(wf, this)

    val featurescols = "[" + generateCodeForArray(featuresCols) + "]"

    // Stays an empty Python list when the property is null or has no entries.
    var columnstocategorical = "[]"
    if (columnsToCategorical != null && columnsToCategorical.length >= 1) {
      columnstocategorical = "[" + generateCodeForArray(columnsToCategorical) + "]"
    }

    addCode(sb, "from ai.h2o.sparkling import H2OContext", numTabs)
    addCode(sb, "from pysparkling.ml import H2OKMeans, H2OKMeansMOJOModel", numTabs)
    addCode(sb, "hc = H2OContext.getOrCreate()", numTabs)

    // Fixed literals for the generated script; keepBinaryModels is False here, while execute sets
    // it to true.
    val keepbinarymodels = "False"
    val withcontributions = "False"
    val dataframeserializer = "ai.h2o.sparkling.utils.JSONDataFrameSerializer"
    val withleafnodeassignments = "False"
    val namedmojooutputcolumns = "True"
    val validationdataframe = "None"
    val convertinvalidnumberstona = "False"
    val convertunknowncategoricallevelstona = "False"
    val splitRatio = 1.0

    // A quoted string literal, replaced by None when modelId is null or empty.
    var modelid = "\"" + modelId + "\""
    if(modelId == "" || modelId == null){
      modelid = "None"
    }
    val maxiterations = maxIterations
    var keepcrossvalidationmodels = "False"
    if(keepCrossValidationModels){
      keepcrossvalidationmodels = "True"
    }
    var keepcrossvalidationpredictions = "False"
    if(keepCrossValidationPredictions){
      keepcrossvalidationpredictions = "True"
    }
    var keepcrossvalidationfoldassignment = "False"
    if(keepCrossValidationFoldAssignment){
      keepcrossvalidationfoldassignment = "True"
    }
    var ignoreconstcols = "False"
    if(ignoreConstCols){
      ignoreconstcols = "True"
    }
    var scoreeachiteration = "False"
    if(scoreEachIteration){
      scoreeachiteration = "True"
    }
    // Same quoting rule as modelId: null or empty becomes None.
    var exportcheckpointsdir = "\"" + exportCheckpointsDir + "\""
    if(exportCheckpointsDir == "" || exportCheckpointsDir == null){
      exportcheckpointsdir = "None"
    }
    val withstageresults = "False"

    var standardiz = "False"
    if(standardize){
      standardiz = "True"
    }
    // init and dataFrameSerializer are quoted; seed, k, nfolds and maxIterations are inserted as
    // bare numbers, so seed -1 renders as "seed=-1".
    val stmt = "estimator = H2OKMeans( columnsToCategorical=" + columnstocategorical +
      ",featuresCols=" + featurescols + ",keepBinaryModels=" + keepbinarymodels +
      ",withContributions=" + withcontributions + ",modelId=" + modelid +
      ",standardize=" + standardiz + ",seed=" + seed + ",maxIterations=" + maxiterations +
      ",withStageResults=" + withstageresults + ",splitRatio=" + splitRatio +
      ",init=\"" + init + "\",k=" + k +
      ",nfolds=" + nfolds + ",dataFrameSerializer=\"" + dataframeserializer +
      "\",withLeafNodeAssignments=" + withleafnodeassignments + ",namedMojoOutputColumns="+namedmojooutputcolumns +
      ",validationDataFrame="+validationdataframe+",convertInvalidNumbersToNa="+convertinvalidnumberstona +
      ",convertUnknownCategoricalLevelsToNa="+convertunknowncategoricallevelstona+
      ",keepCrossValidationModels="+keepcrossvalidationmodels+",keepCrossValidationPredictions="+keepcrossvalidationpredictions +
      ",keepCrossValidationFoldAssignment="+keepcrossvalidationfoldassignment+",exportCheckpointsDir="+exportcheckpointsdir +
      ",ignoreConstCols="+ignoreconstcols+",scoreEachIteration="+scoreeachiteration+")"

    addCode(sb, stmt, numTabs)
    // The generated script fits and transforms on the same first input DataFrame, mirroring
    // execute.
    addCode(sb, "model: H2OKMeansMOJOModel = estimator.fit(" + firstinputdf + ")", numTabs)
    addCode(sb, "trainOutputDF = model.transform(" + firstinputdf + ")", numTabs)
    addCode(sb, "trainMetricsMap = model.getTrainingMetrics()", numTabs)
    addCode(sb, "print(trainMetricsMap)", numTabs)
    // The node's output variable is bound to the transformed DataFrame in the generated script.
    addCode(sb, outputdf + " = trainOutputDF", numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Becomes false when the resolved identifier is null or blank; it gates dynamic k and the
    // loop_value column.
    var modelIdentifierFlag = true
    if(modelIdentifier != null || modelIdentifier != "") {
      // The job context may override the configured identifier, with the current value as the
      // default.
      modelIdentifier = jobContext.getNodeGeneratedParameterValue(id, "modelIdentifier", modelIdentifier)
      if (modelIdentifier == null || modelIdentifier.trim.isEmpty) {
        modelIdentifierFlag = false
      } else {
        jobContext.workflowctx.out("Model Identifier : " + modelIdentifier)
      }
    }

    // Example: featuresCols ("x", "", "missing") against columns (x, y) yields Array("x"); with a
    // null input both lists stay empty.
    val finalFeaturesCols = ArrayBuffer[String]()
    if(featuresCols != null && dataFrame != null) {
      for (featureCol <- featuresCols) {
        if (dataFrame.columns.contains(featureCol) && featureCol != "") {
          finalFeaturesCols += featureCol
        }
      }
    }

    val columnsToCategoricalTmp = ArrayBuffer[String]()
    if(columnsToCategorical != null && dataFrame != null) {
      for (columnToCategorical <- columnsToCategorical) {
        if (dataFrame.columns.contains(columnToCategorical) && columnToCategorical != "") {
          columnsToCategoricalTmp += columnToCategorical
        }
      }
    }

    // Parsed before fitting so that a malformed constraint string fails before any training work.
    val finalClusterSizeConstraints = ArrayBuffer[Int]()
    if (clusterSizeConstraints != null && clusterSizeConstraints.trim.nonEmpty) {
      val splitString = clusterSizeConstraints.split(",")
      for (clusterSize <- splitString) {
        finalClusterSizeConstraints += clusterSize.toInt
      }
    }

    // Ensures an H2O context exists before the estimator is built and fitted.
    H2OContext.getOrCreate()
    // Binary models are kept so that estimator.getBinaryModel() later has a model to hand to
    // passH2OMojoModelToNextNodes.
    val estimator = new H2OKMeans()
      .setMaxIterations(maxIterations)
      .setStandardize(standardize)
      .setSeed(seed)
      .setInit(init)
      .setEstimateK(estimateK)
      .setModelId(modelId)
      .setNfolds(nfolds)
      .setKeepBinaryModels(true)
      .setKeepCrossValidationModels(keepCrossValidationModels)
      .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
      .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
      .setFoldAssignment(foldAssignment)
      .setCategoricalEncoding(categoricalEncoding)
      .setIgnoreConstCols(ignoreConstCols)
      .setScoreEachIteration(scoreEachIteration)
      .setMaxRuntimeSecs(maxRuntimeSecs)
      .setExportCheckpointsDir(exportCheckpointsDir)
      .setFeaturesCols(finalFeaturesCols.toArray)
      .setColumnsToCategorical(columnsToCategoricalTmp.toArray)

    // The distinct values of the column are collected to the driver. Exactly one non-null value
    // becomes k; for example, a column holding only 4 gives k = 4. Two distinct values, or a
    // single null, fall back to the configured k.
    if(dynamicClusteringCol != null && dynamicClusteringCol != "" && modelIdentifierFlag) {
      // if Dynamic K-Means clustering is activated
      val updatedKValue = dataFrame.select(dynamicClusteringCol).distinct.collect()
      if(updatedKValue.length == 1 && updatedKValue(0).getAs[Any](dynamicClusteringCol) != null) {
        newK = updatedKValue(0).getAs[Int](dynamicClusteringCol)
      } else {
        newK = k
      }
      estimator.setK(newK)
    } else {
      estimator.setK(k)
    }

    // Applied whenever the value is not exactly "", which includes null.
    if (foldCol != "") {
      estimator.setFoldCol(foldCol)
    }

    // Applied whenever the string is not exactly "", so a null string passes the empty parsed
    // array.
    if (clusterSizeConstraints != "") {
      estimator.setClusterSizeConstraints(finalClusterSizeConstraints.toArray)
    }

    // Starts as the input, so a null input skips training and executeNextNodes receives null.
    var newDf:DataFrame = dataFrame
    if (dataFrame != null) {

      val modelTrainTimeUtil = new ModelTrainingTimeUtil()
      modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())

      var model:ai.h2o.sparkling.ml.models.H2OKMeansMOJOModel = null
      // On any Exception from fit, the trace is printed, k is forced to 1 and fit is retried once;
      // a second failure propagates out of execute.
      try {
        model = estimator.fit(dataFrame)
      } catch {
        case ex: Exception => {
          println(ex.fillInStackTrace())
          estimator.setK(1)
          model = estimator.fit(dataFrame)
        }
      }

      newDf = model.transform(dataFrame)
      // Centers are collected to the driver; the row count is the number of clusters, and the
      // column count is taken from the first center row.
      val centroid = model.getCenters().collect()
      val numRows = centroid.length
      val numCols = centroid(0).length

      jobContext.workflowctx.out(this, "Number of clusters : "+numRows, 99)
      // The table has a header row plus one row per cluster. It has a "Centroid" column plus one
      // per feature the model was trained on, and one more for loop_value when an identifier is present. For
      // example, 3 clusters and 2 features give 4x3, or 4x4 with an identifier.
      val centerCols = model.getFeaturesCols()
      var values = Array.ofDim[String](numRows + 1, centerCols.length + 1)
      if(modelIdentifierFlag) {
        values = Array.ofDim[String](numRows + 1, centerCols.length + 2)
      }

      val structType = dataFrame.schema
      val fields = structType.fields
      // Header row: "Centroid", then each training feature name, then loop_value when an
      // identifier is present.
      values(0)(0) = "Centroid"
      for(i <- 0 until centerCols.length) {
        values(0)(i + 1) = centerCols(i)
      }
      if(modelIdentifierFlag) {
        values(0)(centerCols.length + 1) = "loop_value"
      }

      // Each center row's fields are copied by position starting at column 0, with null fields
      // stored as "". The identifier goes into the last column of every data row.
      for (i <- 0 until numRows) {
        val row = centroid(i)
        for (j <- 0 until numCols) {
          if(row.get(j) != null) {
            values(i + 1)(j) = row.get(j).toString
          } else {
            values(i + 1)(j) = ""
          }
        }
        if(modelIdentifierFlag) {
          values(i + 1)(centerCols.length + 1) = modelIdentifier
        }
      }

      // Published to the workflow as the "Centroids" table.
      val outputTable = new OutputTable()
      outputTable.id = id
      outputTable.name = name
      outputTable.title = "Centroids"
      outputTable.cellValues = values
      outputTable.resultType = 3
      outputTable.displayDataType = false
      jobContext.workflowctx.outTable(this, outputTable)

      import scala.collection.mutable.ListBuffer
      // Every header name, including "Centroid", becomes a non-nullable string field, so the
      // centroid DataFrame mirrors the table's columns.
      val newStruct = new ListBuffer[StructField]()
      val newCols = values(0)
      for (k <- 0 until newCols.length) {
        if (newCols(k) == "Centroid") {
          newStruct += (new StructField(newCols(k), StringType, false))
        } else {
          newStruct += (new StructField(newCols(k), StringType, false))
        }
      }

      // Row 0 is the header, so only rows 1 onward become data Rows.
      var data = new ListBuffer[Row]()
      for(j <- 0 until values.length) {
        if(j != 0) {
          data += (RowFactory.create(values(j): _*))
        }
      }
      // The centroid rows are distributed with the job's Spark context and given the string schema
      // built above.
      val sc = JavaSparkContext.toSparkContext(jobContext.sc)
      val rdd = sc.parallelize(data.toList)

      val centroidDf = jobContext.session.createDataFrame(rdd, new StructType(newStruct.toArray))

      // Saving the centroids
      if(saveCentroidsPath != null && !saveCentroidsPath.isEmpty) {
        // Append mode means repeated runs add files under the same path rather than replacing
        // earlier centroids.
        centroidDf.write.format("com.databricks.spark.csv").option("header", true).mode("append").save(saveCentroidsPath)
        jobContext.workflowctx.out(this, "Saved Centroids  to path :" + saveCentroidsPath)
      }

      modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())
      val trainMetricsMap = model.getTrainingMetrics().toString()

      // Emits a separate "Training Metrics" table for this node.
      getTrainMetricsResult(model, jobContext)

      val binaryModel = estimator.getBinaryModel()
      // Returns the FireMLModel whose uuid and type fill the model output below.
      val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

      val outputModel = new OutputModel()
      outputModel.algorithm = "H2O KMeans"
      outputModel.model_uuid = fireMLModel.uuid
      outputModel.model_path = ""
      outputModel.category = "Clustering"
      outputModel.features = outputModelFeatures(model)
      outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
      outputModel.features_importance = ""
      outputModel.model_summary = getModelSummary(model)
      outputModel.train_metrics = getTrainMetrics(model)
      outputModel.title = "H2O K Means Model"
      outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
      outputModel.description = "Add description"
      outputModel.visibility = Visibility.COLLAPSED
      // Cross-validation metrics are printed only when the joined text is non-blank.
      val crossValidationMetrics = model.getCrossValidationMetrics().mkString("\n")
      if(!crossValidationMetrics.trim.isEmpty) {
        jobContext.workflowctx.out(this, "CrossValidationMetrics : \n"+model.getCrossValidationMetrics().mkString("\n"),2)
      }
      jobContext.workflowctx.outModel(this, outputModel)

      // passing df to the first next node and centroidDf to the second
      if(!(modelIdentifier.eq(null) && modelIdentifier.eq(""))) {
        this.passDataFrameToNextNodes(jobContext, newDf, 0)
        this.passDataFrameToNextNodes(jobContext, centroidDf, 1)
      }

    }
    // Receives the transformed DataFrame, or the null input when training was skipped.
    executeNextNodes(jobContext, newDf)
  }

  /**
   * Each importance row contributes its column 0 name and its column 3 value times 100; for
   * example, ("x", …, …, 0.25) becomes "x, 25.0 \n".
   */
  def getFeatureImportance(model:ai.h2o.sparkling.ml.models.H2OKMeansMOJOModel) : String = {
    val featureImportanceRaw = model.getFeatureImportances().collect()
    var featureImportance = ""
    for(i <- 0 until featureImportanceRaw.length) {
      val featureName = featureImportanceRaw(i)(0)
      val relativeImportance = featureImportanceRaw(i)(1)
      val scaledImportance = featureImportanceRaw(i)(2)
      val percentageImportance = featureImportanceRaw(i)(3)
      featureImportance = featureImportance+featureName+", "+percentageImportance.asInstanceOf[Double]*100+" \n"
    }
    return featureImportance
  }

  /**
   * The model's training features joined with commas, e.g. "x,y".
   */
  def outputModelFeatures(model:ai.h2o.sparkling.ml.models.H2OKMeansMOJOModel) : String = {
    val features = model.getFeaturesCols()
    return features.mkString(",")
  }

   // Lists the node's settings first, then each field of the first row of H2O's model summary as a
   // key/value pair; a null exportCheckpointsDir appears as "null" through String.valueOf.
   def getModelSummary(model:ai.h2o.sparkling.ml.models.H2OKMeansMOJOModel) : OutputModelSummary = {
     val modelSummary = model.getModelSummary().collect()

     val modelSummaryMap = modelSummary.head.getValuesMap[AnyRef](modelSummary.head.schema.fieldNames)

     val content = new util.ArrayList[StringString]()
     content.add(new StringString("modelIdentifier", modelIdentifier))
     content.add(new StringString("maxIterations", maxIterations.toString))
     content.add(new StringString("standardize", standardize.toString))
     content.add(new StringString("seed", seed.toString))
     content.add(new StringString("init", init))
     content.add(new StringString("estimateK", estimateK.toString))
     content.add(new StringString("clusterSizeConstraints", clusterSizeConstraints))
     content.add(new StringString("k", k.toString))

     content.add(new StringString("modelId", modelId))
     content.add(new StringString("keepCrossValidationModels", keepCrossValidationModels.toString))
     content.add(new StringString("keepCrossValidationPredictions", keepCrossValidationPredictions.toString))
     content.add(new StringString("keepCrossValidationFoldAssignment", keepCrossValidationFoldAssignment.toString))
     content.add(new StringString("foldCol", foldCol))
     content.add(new StringString("foldAssignment", foldAssignment))
     content.add(new StringString("categoricalEncoding", categoricalEncoding))
     content.add(new StringString("ignoreConstCols", ignoreConstCols.toString))
     content.add(new StringString("scoreEachIteration", scoreEachIteration.toString))
     content.add(new StringString("maxRuntimeSecs", maxRuntimeSecs.toString))
     content.add(new StringString("exportCheckpointsDir", String.valueOf(exportCheckpointsDir)))

     for((key, value) <- modelSummaryMap) {
       content.add(new StringString(key, value.toString))
     }

     val outputModelSummary = new OutputModelSummary()
     outputModelSummary.contentType = "array"
     outputModelSummary.contentArray = content
     return outputModelSummary
  }

  /**
   * One key/value entry per training metric, in the map's iteration order.
   */
  def getTrainMetrics(model:ai.h2o.sparkling.ml.models.H2OKMeansMOJOModel) : OutputModelSummary = {
    val trainMetricsMap = model.getTrainingMetrics()

    val content = new util.ArrayList[StringString]()
    for((key, value) <- trainMetricsMap) {
      content.add(new StringString(key, value.toString))
    }

    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    return outputModelSummary
  }

  /**
   * The table has a header row plus one row per metric; three metrics give a 4x2 array, with rows
   * filled in zipWithIndex order.
   */
  def getTrainMetricsResult(model:ai.h2o.sparkling.ml.models.H2OKMeansMOJOModel, jobContext: JobContext): Unit = {
    val trainMetricsMap = model.getTrainingMetrics()

    val result = Array.ofDim[String](trainMetricsMap.size + 1, 2)

    result(0)(0) = "Metrics"
    result(0)(1) = "Value"

    for(((key, value), index) <- trainMetricsMap.zipWithIndex) {
      result(index + 1)(0) = key
      result(index + 1)(1) = value.toString
    }

    val outputTable = new OutputTable()
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "Training Metrics"
    outputTable.cellValues = result
    outputTable.resultType = 3
    outputTable.displayDataType = false
    jobContext.workflowctx.outTable(this, outputTable)
  }

  /**
   * Mutates and returns the given schema, adding the columns that the fitted model's transform
   * appends: a double prediction and a detailed_prediction struct described by the JSON format
   * string.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

    // 1. add prediction
    inputSchema.addColumn("prediction", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)

    // 2. add detailed_prediction
    val format = """{"detailed_prediction":{"type":"struct","fields":[{"name":"value","type":"double","nullable":true,"metadata":{}}]}}"""
    inputSchema.addColumn("detailed_prediction", FireSchema.Type.ARRAY, format, FireSchema.MLType.TEXT)

    return inputSchema
  }
}
