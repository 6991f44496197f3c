package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.util.UUID;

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
		CodeGenerationUtil.getfirstinputdf(wf, this);	
		CodeGenerationUtil.getoutputdf(wf,this);
		String new_path = path;
		if(path.startsWith("dbfs:"))
		{
			path = path.replace("dbfs:","/dbfs");
		}
		if(path.endsWith("/"))
		{
			new_path = path + UUID.randomUUID().toString().replace("-","_") + ".pkl";
		}
		else {
			new_path = path + "/"+ UUID.randomUUID().toString().replace("-","_") + ".pkl";
		}
		CodeGenerationUtil.addCode(sb, "import pickle", numTabs);
		CodeGenerationUtil.addCode(sb, "model = pickle.load(open(\""+ new_path +"\", \"rb\"))", numTabs);
	}

}
