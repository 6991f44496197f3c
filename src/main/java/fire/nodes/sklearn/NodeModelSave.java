/*
 * Emits PySpark lines that pickle the previous node's "<name>_model" variable to the file at path
 * and pass the first input DataFrame through as the output. An earlier node in the generated
 * script, such as a fit node or a model load node, must already have defined that variable.
 */
package fire.nodes.sklearn;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeModelSave extends Node {
	private static final Logger logger  = LoggerFactory.getLogger(NodeModelSave.class);
	private static final long serialVersionUID = 1L;
	public String path;
	
	public NodeModelSave() {
		super();
	}
	
	public NodeModelSave(int id, String name) {
		super(id, name);
	}
	
	@Override 
	public void generatePysparkCode(StringBuffer code, Workflow workflow, int indentCount) 
			throws Exception {
		String df1 = CodeGenerationUtil.getfirstinputdf(workflow, this);
		String df2 = CodeGenerationUtil.getoutputdf(workflow, this);
		// Only the node name is taken here; the generated pickle.dump line appends "_model" to it.
		String modelVar = CodeGenerationUtil.previousNodeName(workflow, this);
		
		// Same rewrite as for loading: "dbfs:/m.pkl" turns into "/dbfs/m.pkl", and the result is
		// stored back into the field.
		if(path.startsWith("dbfs:"))
			path = path.replace("dbfs:", "/dbfs");
		
		CodeGenerationUtil.addCode(code, "import pickle", indentCount);
		CodeGenerationUtil.addCode(code, "with open(\""+escapePythonString(path)+"\", 'wb') as f:", indentCount);
		CodeGenerationUtil.addCode(code, "pickle.dump("+modelVar+"_model, f)", indentCount+1);
		CodeGenerationUtil.addCode(code, df2+" = "+df1, indentCount);
	}

	private static String escapePythonString(String value) {
		if (value == null)
			return "null";
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

}
