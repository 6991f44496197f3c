/*
 * Keeps only the rows of the incoming dataframe that satisfy a SQL condition string, either at run
 * time in execute or as a single generated PySpark filter line.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeRowFilter extends NodeETL{
	private static final long serialVersionUID = 1L;
	public String conditionExpr = "";

	public NodeRowFilter() {
	}

	public NodeRowFilter(int i, String nm) {
		super(i,nm);
	}

	public NodeRowFilter(int id, String nm, String conditionExpr) {
		super(id,nm);
		this.conditionExpr = conditionExpr;
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf,
			int numTabs) throws Exception {
		
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		
		// Double quotes become single quotes so the condition can sit inside the triple-quoted
		// Python string; any double-quoted literal in the condition is therefore emitted
		// single-quoted.
		String temp = outputDF + "= " + inputDF + ".filter(\"\"\"" + conditionExpr.replace("\"","'") + "\"\"\")\n";				
		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {

		// Substitute & replace the values of generatedParameters in the conditionExpr so that the conditionExpr is updated
		String tempConditionExpr = conditionExpr;
		for(String key : jobContext.nodeGeneratedParameters.keySet()) {
			String value = jobContext.nodeGeneratedParameters.get(key);
			// Each ${key} placeholder is replaced literally, e.g. "age > ${minAge}" with minAge=18
			// becomes "age > 18"; placeholders with no matching key stay as written.
			tempConditionExpr = tempConditionExpr.replace("${"+key+"}", value);
		}

		if(jobContext.debug) {
			jobContext.workflowctx().out(this,"conditionExpr : \n " + tempConditionExpr);
		}

		Dataset<Row> filteredDF = dataFrame.filter(tempConditionExpr);
		passDataFrameToNextNodesAndExecute(jobContext, filteredDF);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Filtering removes rows only, so the schema passes through unchanged.
		return inputSchema;
	}

}
