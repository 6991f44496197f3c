/*
 * One-hot encodes several columns with Spark's OneHotEncoder. It fits one encoder per input/output
 * pair, in order, and each encoder works on the frame left by the previous one. Duplicate input
 * names and unequal name counts are rejected before any encoding, and a blank output name skips
 * its column. Unlike the sibling nodes, it never offers a stage downstream and always applies the
 * encoding itself. generatePysparkCode instead emits a single multi-column encoder.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.OneHotEncoder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.mutable.HashSet;

public class NodeOneHotEncoder extends NodeTransformer implements Serializable {
	private final static Logger logger = LoggerFactory.getLogger(NodeOneHotEncoder.class);
	private static final long serialVersionUID = 1L;
	public String[] inputCols;
	public String[] outputCols;

	public NodeOneHotEncoder() {
	}

	public NodeOneHotEncoder(int id, String name, String inputCols, String outputCols) {
		super(id, name);
		// Names are separated by single spaces after trimming; " a b " gives ["a","b"], while a
		// double space inside would yield an empty entry.
		this.inputCols = inputCols.trim().split(" ");
		this.outputCols = outputCols.trim().split(" ");
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		String inputcols = CodeGenerationUtil.generateCodeForArray(inputCols);
		String outputcols = CodeGenerationUtil.generateCodeForArray(outputCols);
		CodeGenerationUtil.addCode(sb, "from pyspark.ml.feature import OneHotEncoder\n", numTabs);
		CodeGenerationUtil.addCode(sb, "encoder = OneHotEncoder(inputCols=[" + inputcols + "], outputCols=["
				+ outputcols + "])", numTabs);
		CodeGenerationUtil.addCode(sb, "encoder_model = encoder.fit(" + inputDF + ")", numTabs);
		CodeGenerationUtil.addCode(sb, outputDF + " = encoder_model.transform(" + inputDF + ")", numTabs);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		// Scala's mutable HashSet.add returns false when the element is already present; for
		// example ["x","x"] throws on the second "x".
		HashSet<String> hashSet = new HashSet<String>();
		for (String colName : inputCols) {
			if (!hashSet.add(colName)) {
				throw new IllegalArgumentException("selected " + colName + " column, has more than one entry.");
			}
		}

		// On a count mismatch the node fails without passing the frame on or executing next
		// nodes.
		if (inputCols.length != outputCols.length) {
			logger.error("number of input column should be equal to number of output column");
			throw new IllegalArgumentException("number of input column should be equal to number of output column");
		}

		for (int i = 0; i < inputCols.length; i++) {

			// A blank output name means the input column at the same index is left unencoded; for
			// example, outputs ["ac"," "] encode only the first input.
			if (outputCols[i].trim().length() == 0) {
				logger.info("Skipping column : " + inputCols[i]);
				continue;
			}
			logger.info("Encoding column : " + inputCols[i]);
			OneHotEncoder encoder = new OneHotEncoder();
			encoder.setInputCol(inputCols[i]);
			encoder.setOutputCol(outputCols[i]);
			// Reassigning dataFrame means later encoders see the columns added by earlier ones,
			// and the node's field ends up holding the encoded frame.
			Dataset<Row> encoded = encoder.fit(dataFrame).transform(dataFrame);
			dataFrame = encoded;

		}

		logger.info("Finished NodeOneHotEncoder");
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

		// Adds only non-blank output names, matching the skip rule in execute.
		for (int i = 0; i < outputCols.length; i++) {
			if (outputCols[i].trim().length() > 0)
				inputSchema.addColumn(outputCols[i], FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
		}

		return inputSchema;
	}
}
