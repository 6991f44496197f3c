/*
 * Emits Python that pickles the script's model variable into a new file under a directory and
 * passes the input DataFrame through unchanged.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeArimaSave extends Node {
	private static final Logger logger = LoggerFactory.getLogger(NodeArimaSave.class);
	private static final long serialVersionUID = 1L;	
	public String path;
	
	public NodeArimaSave() {}
	public NodeArimaSave(int i, String name) {super(i,name);}	
	
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		//Get input and output dataframe names:
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);	
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);
		String new_path = path;
		if(path.startsWith("dbfs:"))
		{
			path = path.replace("dbfs:","/dbfs");
		}
		// Each code generation picks a fresh random file name, so a loader must be given the exact
		// file written. Example: dbfs:/models becomes /dbfs/models, then /dbfs/models/<uuid with
		// dashes as underscores>.pkl. A trailing slash avoids a doubled separator.
		if(path.endsWith("/"))
		{
			new_path = path + UUID.randomUUID().toString().replace("-","_") + ".pkl";
		}
		else {
			new_path = path + "/"+ UUID.randomUUID().toString().replace("-","_") + ".pkl";
		}
		CodeGenerationUtil.addCode(sb, "import pickle", numTabs);
		CodeGenerationUtil.addCode(sb, "with open("+ CodeGenerationUtil.pythonString(new_path) +", \"wb\") as f:", numTabs);
		// The extra tab level puts the dump inside the with block, so the file is closed after
		// writing.
		CodeGenerationUtil.addCode(sb, "pickle.dump(model, f)", numTabs+1);
		CodeGenerationUtil.addCode(sb, outputDF + " = " + inputDF , numTabs);
		
	}

}
