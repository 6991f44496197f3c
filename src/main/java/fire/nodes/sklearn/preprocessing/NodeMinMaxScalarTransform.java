/*
 * Emits PySpark lines that apply an already fitted scaler to the first input DataFrame. The data
 * goes through pandas and back to Spark, and the scaled result is stored as this node's output
 * DataFrame with the input's column names and order.
 */
package fire.nodes.sklearn.preprocessing;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeMinMaxScalarTransform extends Node {
	private static final Logger logger  = LoggerFactory.getLogger(NodeMinMaxScalarFitTransform.class);
	private static final long serialVersionUID = 1L;
	
	
	public NodeMinMaxScalarTransform() {
		super();
	}
	public NodeMinMaxScalarTransform(int id, String name) {
		super(id,name);
	}

	@Override 
	public void generatePysparkCode(StringBuffer code, Workflow workflow, int indentCount) 
			throws Exception {
		String df1 = CodeGenerationUtil.getfirstinputdf(workflow, this);
		String df2 = CodeGenerationUtil.getoutputdf(workflow, this);
				
		CodeGenerationUtil.addCode(code, "from sklearn import preprocessing", indentCount);
		CodeGenerationUtil.addCode(code, "import pandas as pd", indentCount);
		CodeGenerationUtil.addCode(code, "pd_df = "+df1+".toPandas()", indentCount);
		// This node does no fitting. The scaler is the previous node's "<name>_model", written by a
		// fit node or a model load node.
		CodeGenerationUtil.addCode(code, "scaled_ndarray = "+CodeGenerationUtil.previousNodeName(workflow, this)+"_model.transform(pd_df)", indentCount);
		// transform yields a plain array without names, and the input's columns supply them again.
		// The input must therefore have as many columns as the scaler was fitted on.
		CodeGenerationUtil.addCode(code, "scaled_df = pd.DataFrame(scaled_ndarray,columns ="+df1+".columns)", indentCount);
		CodeGenerationUtil.addCode(code, df2+" = spark.createDataFrame(scaled_df)", indentCount);
	}


}
