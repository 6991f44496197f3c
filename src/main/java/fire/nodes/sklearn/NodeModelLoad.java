/*
 * Emits PySpark lines that unpickle a model from a file and pass the first input DataFrame through
 * unchanged as the output. The path field is read when the code is generated, and it is rewritten
 * in place when it starts with "dbfs:".
 */
package fire.nodes.sklearn;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeModelLoad extends Node {
	private static final Logger logger  = LoggerFactory.getLogger(NodeModelLoad.class);
	private static final long serialVersionUID = 1L;
	public String path;
	
	public NodeModelLoad() {
		super();
	}
	
	public NodeModelLoad(int id, String name) {
		super(id, name);
	}
	
	@Override 
	public void generatePysparkCode(StringBuffer code, Workflow workflow, int indentCount) 
			throws Exception {
		String df1 = CodeGenerationUtil.getfirstinputdf(workflow, this);
		String df2 = CodeGenerationUtil.getoutputdf(workflow, this);
		
		// Every "dbfs:" in the string is replaced, so "dbfs:/mnt/m.pkl" becomes "/dbfs/mnt/m.pkl".
		// The field keeps the new value for any later call.
		if(path.startsWith("dbfs:"))
			path = path.replace("dbfs:", "/dbfs");
		
		CodeGenerationUtil.addCode(code, "import pickle", indentCount);
		CodeGenerationUtil.addCode(code, "with open(\""+escapePythonString(path)+"\", 'rb') as f:", indentCount);
		CodeGenerationUtil.addCode(code, "loaded_model = pickle.load(f)", indentCount+1);
		// Also kept as "<name>_model", the name the nodes after it read through previousNodeName.
		CodeGenerationUtil.addCode(code, CodeGenerationUtil.currentNodeName(this)+"_model = loaded_model", indentCount);
		CodeGenerationUtil.addCode(code, df2+" = "+df1, indentCount);
	}

	/**
	 * Backslashes are escaped first so that the backslashes added for quotes and newlines are not
	 * doubled again. A null value yields the bare text null.
	 */
	private static String escapePythonString(String value) {
		if (value == null)
			return "null";
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

}
