/*
 * Turns string columns of the incoming Spark dataset into numeric index columns, fitting one Spark
 * StringIndexer per input/output column pair, and hands the result to the next workflow nodes.
 * execute checks the column lists, then fits and applies a model for each pair in turn, so each
 * pass sees the columns added by earlier passes. It reports each model's index-to-label mapping to
 * the workflow context. getOutputSchema mirrors this by adding a DOUBLE column for each non-blank
 * output name, and generatePysparkCode emits an equivalent multi-column PySpark indexer.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.ml.feature.StringIndexer;
import org.apache.spark.ml.feature.StringIndexerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.mutable.HashSet;

public class NodeStringIndexer extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeStringIndexer.class);

	/**
	 * Parallel arrays: outputCols[i] receives the index of inputCols[i], and a blank output name
	 * makes execute skip that input column.
	 */
	public String[] inputCols;
	public String[] outputCols;
	/**
	 * Passed to StringIndexer.setHandleInvalid only when not null; otherwise Spark's default
	 * applies.
	 */
	public String handleInvalid = null;
	/**
	 * Applied only when it has non-whitespace text, both in execute and in the generated PySpark.
	 */
	public String stringOrderType;
	
	/**
	 * Transient, so Java serialization of the node leaves it out; after execute it holds only the
	 * labels of the last column indexed.
	 */
	public transient String[] labels;

	public NodeStringIndexer() {
	}

	public NodeStringIndexer(int i, String name) {
		super(i, name);
	}

	public NodeStringIndexer(int i, String name, String inputcols, String outputcols) {
		super(i, name);
		// Names are split on single spaces after trimming, so "a b" gives {"a","b"}, while "a  b"
		// gives {"a","","b"} with an empty name in the middle.
		inputCols = inputcols.trim().split(" ");
		outputCols = outputcols.trim().split(" ");
	}

	public NodeStringIndexer(int i, String name, String inputCols, String outputCols, String handleInvalid) {
		this(i, name, inputCols, outputCols);
		this.handleInvalid = handleInvalid;
	}
	
	public void setLabels(String[] labels) {
		this.labels = labels;
	}
	
	public String[] getLabels() {
		return labels;
	}

    /**
     * Generates PySpark that builds one multi-column StringIndexer, fits it on the first input
     * frame and assigns the transformed frame to this node's output variable; optional parameters
     * are appended under the same conditions execute uses.
     */
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
        
        String inputcols = CodeGenerationUtil.generateCodeForArray(inputCols);
        String outputcols = CodeGenerationUtil.generateCodeForArray(outputCols);
        CodeGenerationUtil.addCode(sb,"from pyspark.ml.feature import StringIndexer, StringIndexerModel\n", numTabs);
        CodeGenerationUtil.addCode(sb, "indexer = StringIndexer(inputCols=[" + inputcols + "], outputCols=[" 
                + outputcols + "]"
                + (handleInvalid != null ? ", handleInvalid=\"" + handleInvalid + "\"" : "")
                + (stringOrderType != null && stringOrderType.trim().length() > 0
                        ? ", stringOrderType=\"" + stringOrderType + "\"" : "")
                + ")", numTabs);
        CodeGenerationUtil.addCode(sb, "model = indexer.fit(" + inputDF + ")", numTabs);
        CodeGenerationUtil.addCode(sb, outputDF + " = model.transform(" + inputDF + ")", numTabs);

    }

	@Override
	public void execute(JobContext jobContext) throws Exception {

		//
		// check and make sure there are no duplicates in the inputCols
		//
		HashSet<String> hashSet = new HashSet<String>();
		// The set's add returns false on a repeated name, so {"a","b","a"} fails at the third
		// entry.
		for (String colName : inputCols) {
			if (!hashSet.add(colName)) {
				throw new IllegalArgumentException("selected " + colName + " column, has more than one entry.");
			}
		}

		// Checked after the duplicate scan, so when both problems exist the duplicate error is the
		// one thrown.
		if (inputCols.length != outputCols.length) {
			throw new Exception("number of input column should be equal to number of output column");
		}

		// One indexer is reused for every column and only its input and output columns change per
		// pass, so handleInvalid and stringOrderType apply to all columns.
		StringIndexer indexer = new StringIndexer();
		if (handleInvalid != null) {
			indexer.setHandleInvalid(handleInvalid);
		}

		if (stringOrderType != null && stringOrderType.trim().length() > 0) {
			indexer.setStringOrderType(stringOrderType);
		}

		for (int i = 0; i < inputCols.length; i++) {
			// A blank output name leaves this input column unindexed and reports no mapping for
			// it.
			if (outputCols[i].trim().length() == 0) {
				logger.info("Skipping column : " + inputCols[i]);
				continue;
			}
			logger.info("Indexing column : " + inputCols[i]);
			indexer.setInputCol(inputCols[i]);
			indexer.setOutputCol(outputCols[i]);
			// Fits on the current dataFrame, which already includes the output columns of earlier
			// passes.
			StringIndexerModel model = indexer.fit(dataFrame);
			setLabels(model.labels());
			Dataset<Row> indexed = model.transform(dataFrame);
			dataFrame = indexed;
			
			String[] label = model.labels();
			// Index k maps to labels[k], keyed by Double to match the DOUBLE values in the output
			// column; for example, labels {"red","blue"} give 0.0 to red and 1.0 to blue.
			Map<Double, String> indexToCategory = new HashMap<Double, String>();
			double index = 0.0d;
			for(int k = 0; k < label.length; k++) {
				indexToCategory.put(index, label[k]);
				index = index + 1.0d;
			}
			
			jobContext.workflowctx().outStringIndexer(this, inputCols[i], indexToCategory);

		}
		// Downstream nodes receive the frame with every added index column.
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Adds a NUMERIC DOUBLE column for each non-blank output name, matching the columns
		// execute creates; existing columns are kept.
		for (int i = 0; i < outputCols.length; i++) {
			if (outputCols[i].trim().length() > 0) {
				inputSchema.addColumn(outputCols[i], FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC);
			}
		}

		return inputSchema;
	}

}
