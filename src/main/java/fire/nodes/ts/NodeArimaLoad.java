/*
 * Emits Python that unpickles a model from a file into the script variable model, so later
 * forecast code can use it, and passes the input DataFrame through unchanged.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeArimaLoad extends Node {
	private static final Logger logger = LoggerFactory.getLogger(NodeArimaLoad.class);
	private static final long serialVersionUID = 1L;	
	public String path;
	
	public NodeArimaLoad() {}
	public NodeArimaLoad(int i, String name) {super(i,name);}	
	
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		//Get input and output dataframe names:
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);	
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);
		String new_path = path;
		// A dbfs: prefix becomes the /dbfs local mount path, e.g. dbfs:/m/x.pkl reads
		// /dbfs/m/x.pkl. This rewrites the path field itself, so later reads of path see the new
		// form.
		if(path.startsWith("dbfs:"))
		{
			path = path.replace("dbfs:","/dbfs");
		}
		// The model file is read where path names it, e.g. a .pkl file that NodeArimaSave wrote.
		new_path = path;
		CodeGenerationUtil.addCode(sb, "import pickle", numTabs);
		CodeGenerationUtil.addCode(sb, "model = pickle.load(open("+ CodeGenerationUtil.pythonString(new_path) +", \"rb\"))", numTabs);
		CodeGenerationUtil.addCode(sb, outputDF + " = " + inputDF, numTabs);
	}

}
