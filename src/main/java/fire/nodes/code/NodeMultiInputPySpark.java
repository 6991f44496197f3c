package fire.nodes.code;

import fire.codegeneration.CodeGenerationUtil;
import fire.nodes.etl.NodePySpark;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeMultiInputPySpark extends Node {
	private static final Logger logger = LoggerFactory.getLogger(NodePySpark.class);


	private static final long serialVersionUID = 1L;
	
	public String code;

	/***
	 * Output Columns if any generated.
	 */
	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];

	public NodeMultiInputPySpark() {
		super();
	}

	public NodeMultiInputPySpark(int i, String nm) {
		super(i, nm);
	}


	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		
		String firstinputdf = CodeGenerationUtil.getfirstinputdf(wf, this);
		String secondinputdf = CodeGenerationUtil.getSecondinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		

		// Lines before the def myfn( line are copied unchanged unless they mention fire; later
		// lines lose their first four spaces and get the workflow's frame names, and the
		// function's own return line is dropped, as outDF is already assigned.
		String[] codes = code.split("\n");
		
		Boolean myfunc = false;
		for (int i=0; i < codes.length; i++){
			if(codes[i].trim().equals("")) continue;
			
			// The def line itself is dropped and switches on body handling for all following
			// lines.
			if(codes[i].contains("def myfn(")){
				myfunc = true;
				continue;
			}
			else if( myfunc == true) {
				// replaceFirst removes the first run of four spaces, which for a body line is the
				// function indent.
				String newLine = codes[i].replace("inDFs[0]", firstinputdf).replace("inDFs[1]", secondinputdf).replace("outDF", outputDF).replaceFirst("    ", "");
				if(newLine.matches("(?s)return\\b.*")) continue;
				CodeGenerationUtil.addCode(sb, newLine, numTabs);
			}
			else if(codes[i].contains("fire")){
				continue;
			}
			else {
				String newLine = codes[i];
				CodeGenerationUtil.addCode(sb, newLine, numTabs);
			}
			
			
		}

	}

}
