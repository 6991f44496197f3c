/*
 * Sets up a Spark ML LDA topic-model estimator from the public fields. It then either hands the
 * estimator to downstream nodes unfitted or fits it here. execute sets only the values that differ
 * from the field defaults, and docConcentration is always set. When any handoff succeeds, the
 * input frame passes on as it is. Otherwise the model is fitted, a topic/term table is built when
 * a vocabulary model is present, an OutputModel is published, and the transformed frame is passed
 * on. generatePysparkCode emits the same setup as PySpark, and getOutputSchema declares the added
 * topic-distribution column.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.ml.clustering.LDA;
import org.apache.spark.ml.clustering.LDAModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class NodeLDA extends NodeEstimator implements Serializable{


	private static final Logger
	logger = LoggerFactory.getLogger(NodeLDA.class);

	private static final long serialVersionUID = 1L;


	public int checkpointInterval = 10;

	public String featuresCol = "features";

	public int k = 10;

	public int maxIter = 20;

	public String optimizer;

	public Long seed;

	public double subsamplingRate = 0.05;

	public String topicDistributionCol;

	/**
	 * Number of top terms that describeTopics returns for each topic; each term becomes one row of
	 * the topic table.
	 */
	public int maxTermsPerTopic = 1;

	public boolean keepLastCheckpoint;

	public boolean optimizeDocConcentration;

	/**
	 * A single value: generatePysparkCode writes it as a one-element list, and execute always
	 * applies it.
	 */
	public double docConcentration = 0.01;

	public NodeLDA(){
		super();
	}

	public NodeLDA(int _id, String _name){
		super(_id, _name);
	}

	@Override
	public void generatePysparkCode(StringBuffer code, Workflow wf, int tabs) throws Exception {
		String df_input = CodeGenerationUtil.getfirstinputdf(wf, this);
		String df_output = CodeGenerationUtil.getoutputdf(wf, this);

		// Java booleans are turned into Python literals, so true becomes True.
		String klc = keepLastCheckpoint? "True": "False";
		String odc= optimizeDocConcentration? "True": "False";

		String im = "from pyspark.ml.clustering import LDA\n";
		// Only null or empty falls back to "topicDistribution" here, which gives a quoted Python
		// string in both cases.
		String topicDistributionColNew = (topicDistributionCol!= null && !topicDistributionCol.isEmpty())?
				"\""+topicDistributionCol+"\"": "\"topicDistribution\"";
		String optimizerNew = optimizer != null ? optimizer : "online";
		String seedNew = seed != null ? String.valueOf(seed) : "None";
		// docConcentration is wrapped in brackets, so 0.01 is emitted as docConcentration=[0.01].
		im += "lda = LDA(k="+k+", maxIter="+maxIter+", optimizer=\"" + optimizerNew + "\", subsamplingRate="+subsamplingRate+", checkpointInterval="+checkpointInterval+", seed="+seedNew+", featuresCol=\""+
				featuresCol+"\", topicDistributionCol="+topicDistributionColNew+", keepLastCheckpoint="+klc+", optimizeDocConcentration="+odc+", docConcentration=["+docConcentration+"])\n";

		im += "spark_model = lda.fit("+df_input+")\n";

		CodeGenerationUtil.addCode(code, im, tabs);
		// The output frame is the input frame transformed by the fitted model kept in
		// spark_model.
		CodeGenerationUtil.addCode(code, df_output+"=spark_model.transform("+df_input+")", tabs);
	}


	@Override
	public void execute(JobContext jobContext) throws Exception {

		LDA lda = new LDA();

		if(featuresCol != null && featuresCol.trim().length()>0)
			lda.setFeaturesCol(featuresCol);

		if(topicDistributionCol != null && topicDistributionCol.trim().length()>0)
			lda.setTopicDistributionCol(topicDistributionCol);

		// Each setter is skipped when the field still holds its initial value, which leaves the
		// estimator's own default in place.
		if(k != 10)
			lda.setK(k);

		if(maxIter != 20)
			lda.setMaxIter(maxIter);

		if (optimizer != null && !optimizer.equals("online"))
			lda.setOptimizer(optimizer);

		if(checkpointInterval != 10)
			lda.setCheckpointInterval(checkpointInterval);

		if(subsamplingRate != 0.05)
			lda.setSubsamplingRate(subsamplingRate);

		if(seed != null)
			lda.setSeed(seed);

		// Only true is applied; false leaves the estimator's default as it is.
		if(keepLastCheckpoint)
			lda.setKeepLastCheckpoint(keepLastCheckpoint);

		// Only false is applied; true leaves the estimator's default as it is.
		if(! optimizeDocConcentration)
			lda.setOptimizeDocConcentration(optimizeDocConcentration);

		lda.setDocConcentration(docConcentration);

		// All three handoffs run as separate statements, so each one is tried even if an earlier
		// one succeeded.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, lda);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, lda);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, lda);

		if(passedToPipeline || passedEstimator || passedParamMap) {
			// Downstream nodes receive the untransformed input, because they fit the stage
			// themselves.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {

			// Only the fit call falls inside the timed span; describeTopics and transform are not
			// timed.
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
		     modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			LDAModel ldaModel = lda.fit(dataFrame);
		     modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			// One row per topic, with arrays of at most maxTermsPerTopic term indices and matching
			// weights.
			Dataset<Row> topicIndices = ldaModel.describeTopics(maxTermsPerTopic);

			Dataset<Row> transformedDf = ldaModel.transform(dataFrame);


			jobContext.sqlctx();

			// The table starts as 0x0, so without a vocabulary model getTrainMetrics gets an empty
			// table and adds only its four fixed rows.
			int cols = 0;
			int rows = 0;
			String[][] arr = new String[rows][cols];

			if (countVectorizerModel != null) {
				String[] vocabArray = countVectorizerModel.vocabulary();

				new OutLDA();

				// map each topic's term indices to vocabulary words with their weights
				JavaRDD<Map<String, java.lang.Double>> rdd1 = topicIndices.select("termIndices", "termWeights").toJavaRDD().map(new Function<Row, Map<String, java.lang.Double>>() {
					@Override
					public Map<String, java.lang.Double> call(Row r) {
						// Term indices are positions in vocabArray, which the closure captures and
						// sends to executors along with the function.
						Object obj[] = r.getList(0).toArray();
						Integer arr[] = Arrays.copyOf(obj, obj.length, Integer[].class);

						Object obj1[] = r.getList(1).toArray();
						Double w[] = Arrays.copyOf(obj1, obj1.length, Double[].class);

						// A HashMap drops the weight order of the terms, and if two indices map to
						// the same word, only the later weight is kept.
						Map<String, java.lang.Double> map = new HashMap<String, java.lang.Double>();
						for (int i = 0; i < arr.length; i++) {
							map.put(vocabArray[arr[i]], w[i]);
							logger.info(
									"=====" + vocabArray[arr[i]] + "--------" + w[i]);


						}

						return map;
					}
				});

				// zipWithIndex numbers the topics 0, 1, 2… in RDD order, and collect brings all of
				// them to the driver.
				List<Tuple2<Map<String, java.lang.Double>, Long>> res = rdd1.zipWithIndex().collect();

				int x = 0, y = 0;

				// one header row per topic plus one row per term
				for (Tuple2<Map<String, java.lang.Double>, Long> re : res) {
					Map<String, java.lang.Double> map = re._1();
					// Each topic takes one header row plus one row per word; for example, 3 topics
					// with 2 words each give 3*(1+2) = 9 rows.
					rows += (1 + map.size());

				}
				cols = 2;

				// The table is sized from the same collected maps it is filled from, so x never
				// goes past rows.
				arr = new String[rows][cols];

				for (Tuple2<Map<String, java.lang.Double>, Long> r : res) {
					String index = r._2().toString();

					Map<String, java.lang.Double> ma = r._1();
					// The header row holds "TOPIC" and the topic number; the rows under it hold
					// each word and its weight as strings.
					arr[x][y] = "TOPIC";
					arr[x][y + 1] = index;
					x++;

					for (String words : ma.keySet()) {

						arr[x][y] = words;
						arr[x][y + 1] = ma.get(words).toString();

						x++;

					}

				}

				jobContext.workflowctx().outLdaModel(this, arr);
			}

			// The uuid of the returned model is stored below, so the output record can be linked
			// to the model handed downstream.
			FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, ldaModel);

			OutputModel outputModel = new OutputModel();
			outputModel.algorithm = "Spark LDA";
			outputModel.model_path = "";
			outputModel.category = "Clustering";
			outputModel.features = outputModelFeatures();
			outputModel.model_summary = getModelSummary(ldaModel);
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			// The topic table is passed along so it shows up in the train metrics after the fixed
			// rows.
			outputModel.train_metrics = getTrainMetrics(arr);
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "LDA Model";
			outputModel.description = "Add description";

			jobContext.workflowctx().outModel(this, outputModel);

			passDataFrameToNextNodesAndExecute(jobContext, transformedDf);
		}
	}

	/**
	 * Values are read from the fitted model, not from this node's fields, so they show what
	 * training actually used.
	 */
	public OutputModelSummary getModelSummary(LDAModel featureTransformer) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";

		ArrayList<StringString> content = new ArrayList<>();
		content.add(new StringString("MaxIter", String.valueOf(featureTransformer.getMaxIter())));
		content.add(new StringString("K", String.valueOf(featureTransformer.getK())));
		content.add(new StringString("Seed", String.valueOf(featureTransformer.getSeed())));

		content.add(new StringString("EffectiveTopicConcentration", String.valueOf(featureTransformer.getEffectiveTopicConcentration())));
		content.add(new StringString("FeaturesCol", String.valueOf(featureTransformer.getFeaturesCol())));
		content.add(new StringString("LearningDecay", String.valueOf(featureTransformer.getLearningDecay())));
		content.add(new StringString("LearningOffset", String.valueOf(featureTransformer.getLearningOffset())));
		content.add(new StringString("OldTopicConcentration", String.valueOf(featureTransformer.getOldTopicConcentration())));
		content.add(new StringString("SubsamplingRate", String.valueOf(featureTransformer.getSubsamplingRate())));
		content.add(new StringString("TopicDistributionCol", String.valueOf(featureTransformer.getTopicDistributionCol())));

		content.add(new StringString("keepLastCheckpoint", String.valueOf(featureTransformer.getKeepLastCheckpoint())));
		content.add(new StringString("OptimizeDocConcentration", String.valueOf(featureTransformer.getOptimizeDocConcentration())));
		// Doc concentration is an array on the model, so Arrays.toString renders it, for example
		// as [0.01].
		content.add(new StringString("DocConcentration", Arrays.toString(featureTransformer.getDocConcentration())));

		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}

	public String outputModelFeatures() throws Exception {
		return featuresCol;
	}

	/**
	 * Rows come from fields, not from the fitted model; the table rows follow a fixed
	 * "TOPIC"/"INDEX" header, and each row must have at least two entries.
	 */
	public OutputModelSummary getTrainMetrics(String[][] arr) throws Exception {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";

		ArrayList<StringString> content = new ArrayList<>();
		content.add(new StringString("DocConcentration", String.valueOf(docConcentration)));
		content.add(new StringString("K (Topics)", String.valueOf(k)));
		content.add(new StringString("MaxIter", String.valueOf(maxIter)));
		content.add(new StringString("TOPIC", "INDEX"));
		for(String str[]: arr){
			content.add(new StringString(str[0], String.valueOf(str[1])));
		}

		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Unlike the code generator, a name of only whitespace also falls back here; the column is
		// added to the given schema, and that same object is returned.
		String tdCol = (topicDistributionCol != null && topicDistributionCol.trim().length() > 0) ? topicDistributionCol : "topicDistribution";
		inputSchema.addColumn(tdCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC);
		return inputSchema;
	}


}
