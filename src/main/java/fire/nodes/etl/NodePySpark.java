package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node that emits user supplied PySpark code into the generated script.
 * The user function myfn is renamed per node and called with the input DataFrame.
 */
public class NodePySpark extends Node 
{

	private static final Logger logger = LoggerFactory.getLogger(NodePySpark.class);
	private static final long serialVersionUID = 1L;
	public String code;
	public String[] outputColNames = new String[] {};
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[] {};
	public String[] outputColFormats = new String[] {};

	public NodePySpark()
	{
	}

	public NodePySpark(int nodeId, String name)
	{
		super(nodeId, name);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

		String[] codes = code.split("\n");
		StringBuilder modifiedCode = new StringBuilder();

		// Iterate through each line of code
		for (int i = 0; i < codes.length; i++) {
			// Skip blank lines and lines importing the fire package
			if (codes[i].trim().equals("") || codes[i].trim().matches("(from|import)\\s+fire\\b.*")) {
				continue;
			}

			// Replace the function definition with an import and a signature renamed for this node
			if (codes[i].contains("def myfn(")) {
				String newfunctionName ="myfn"+id;
				String tempSignature = "\nfrom pyspark.sql import DataFrame, SparkSession\n";  // Import statement string
				tempSignature = tempSignature + "def " + newfunctionName + "(spark: SparkSession, id: int, inDF: DataFrame = None, cust_dict: dict = {}):\n";  // Function signature

				codes[i] =tempSignature;
			}

			// Append the code line to the modified code
			if(!codes[i].contains("workflowContext"))
				modifiedCode.append(codes[i]).append("\n");
		}

		CodeGenerationUtil.addCode(sb, modifiedCode.toString(), numTabs);
		if(inputDF == null)
			CodeGenerationUtil.addCode(sb, outputDF + " = myfn"+id+"(spark,"+id+", None,{})", numTabs);
		else
			CodeGenerationUtil.addCode(sb, outputDF + " = myfn"+id+"(spark,"+id+"," + inputDF+",{})", numTabs);
	}

}
