/*
 * Emits PySpark lines that collect the first input DataFrame to pandas, fit a scikit-learn
 * MinMaxScaler on every column, and turn the scaled array back into a Spark DataFrame with the
 * input's column names. The fitted scaler stays in "<name>_model", where a later transform or
 * model save node reads it through previousNodeName.
 */
package fire.nodes.sklearn.preprocessing;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeMinMaxScalarFitTransform extends Node {
	private static final Logger logger  = LoggerFactory.getLogger(NodeMinMaxScalarFitTransform.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Holds two comma-separated numbers, the lower and then the upper bound of the scaled range,
	 * such as "0, 1".
	 */
	public String feature_range;

	
	public NodeMinMaxScalarFitTransform() {
		super();
	}
	public NodeMinMaxScalarFitTransform(int id, String name) {
		super(id,name);
	}

	@Override 
	public void generatePysparkCode(StringBuffer code, Workflow workflow, int indentCount) 
			throws Exception {
		String df1 = CodeGenerationUtil.getfirstinputdf(workflow, this);
		String df2 = CodeGenerationUtil.getoutputdf(workflow, this);
		String n = CodeGenerationUtil.currentNodeName(this);
		
		CodeGenerationUtil.addCode(code, "from sklearn import preprocessing", indentCount);
		CodeGenerationUtil.addCode(code, "import pandas as pd", indentCount);
		
		// The split runs in the generated Python, not here: "0, 1" becomes ["0", " 1"], and strip
		// plus int then give (0, 1). Each part must be a whole number for int() to accept it.
		String range_array = "range_array = \""+escapePythonString(this.feature_range)+"\".split(\",\")";
		CodeGenerationUtil.addCode(code, range_array, indentCount);
		
		String feature_range = "feature_range = (int(range_array[0].strip()), int(range_array[1].strip()))";
		CodeGenerationUtil.addCode(code, feature_range, indentCount);
		
		CodeGenerationUtil.addCode(code, "min_max_scalar = preprocessing.MinMaxScaler(feature_range=feature_range)", indentCount);
		CodeGenerationUtil.addCode(code, "pd_df = "+df1+".toPandas()", indentCount);
		CodeGenerationUtil.addCode(code, n+"_model = min_max_scalar.fit(pd_df)", indentCount);
		CodeGenerationUtil.addCode(code, "scaled_ndarray = "+n+"_model.transform(pd_df)", indentCount);
		// The scaler returns a bare array, so the original Spark column names are put back in the
		// same order.
		CodeGenerationUtil.addCode(code, "scaled_df = pd.DataFrame(scaled_ndarray,columns ="+df1+".columns)", indentCount);
		CodeGenerationUtil.addCode(code, df2+" = spark.createDataFrame(scaled_df)", indentCount);		
	}

	private static String escapePythonString(String value) {
		if (value == null)
			return "null";
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}


}
