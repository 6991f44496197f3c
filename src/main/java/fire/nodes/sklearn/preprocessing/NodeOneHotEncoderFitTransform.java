/*
 * Emits PySpark lines that one-hot encode a single column with scikit-learn. The input goes to
 * pandas, the encoder is fitted to and applied on that column, and one 0/1 column per category is
 * appended beside the original columns before converting back to Spark. The fitted encoder lives
 * only in the generic one_hot_encoder variable, not under this node's name.
 */
package fire.nodes.sklearn.preprocessing;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeOneHotEncoderFitTransform extends Node {
	private static final Logger logger  = LoggerFactory.getLogger(NodeOneHotEncoderFitTransform.class);
	private static final long serialVersionUID = 1L;
	public String columnToTransform;
	/**
	 * Passed as sklearn's handle_unknown option, for example "ignore" or "error".
	 */
	public String handleUnknown;

	
	public NodeOneHotEncoderFitTransform() {
		super();
	}
	
	public NodeOneHotEncoderFitTransform(int id, String name) {
		super(id,name);
	}

	@Override
	public void generatePysparkCode(StringBuffer code, Workflow workflow, int indentCount) 
			throws Exception {
		String df1 = CodeGenerationUtil.getfirstinputdf(workflow, this);
		String df2 = CodeGenerationUtil.getoutputdf(workflow, this);
		
		CodeGenerationUtil.addCode(code, "from sklearn import preprocessing", indentCount);
		CodeGenerationUtil.addCode(code, "import pandas as pd", indentCount);
		CodeGenerationUtil.addCode(code, "one_hot_encoder = preprocessing.OneHotEncoder(handle_unknown='"+escapePythonString(handleUnknown)+"')", indentCount);
		CodeGenerationUtil.addCode(code, "pd_df = "+df1+".toPandas()", indentCount);
		// Double brackets select a one-column DataFrame, which is the 2-D shape the encoder
		// expects. toarray turns its sparse result into a dense array.
		CodeGenerationUtil.addCode(code, "encoded_array = one_hot_encoder.fit_transform(pd_df[['"+escapePythonString(columnToTransform)+"']]).toarray()", indentCount);
		CodeGenerationUtil.addCode(code, "column_labels = []", indentCount);
		// categories_[0] holds the sorted categories of the single encoded column. A column
		// "color" with values red and blue gives the labels color_blue and color_red, matching the
		// array's column order.
		CodeGenerationUtil.addCode(code, "for col in one_hot_encoder.categories_[0]:", indentCount);
		CodeGenerationUtil.addCode(code, "column_labels.append('"+escapePythonString(columnToTransform)+"_' + str(col))", indentCount+1);
		CodeGenerationUtil.addCode(code, "encoded_df = pd.DataFrame(encoded_array, columns=column_labels)", indentCount);
		// axis=1 joins the frames side by side on their shared default row index, and the original
		// column is kept.
		CodeGenerationUtil.addCode(code, "new_df = pd.concat([pd_df, encoded_df], axis=1)", indentCount);
		CodeGenerationUtil.addCode(code, "spark_df = spark.createDataFrame(new_df)", indentCount);
		CodeGenerationUtil.addCode(code, df2+" = spark_df", indentCount);
	}

	private static String escapePythonString(String value) {
		if (value == null)
			return "null";
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}


}
