/*
 * Keeps only the columns named in outputCols, in that order, and passes the narrowed DataFrame on
 * to the next nodes. The same list drives the Spark select in execute, the PySpark select line
 * written by generatePysparkCode, and the schema reported by getOutputSchema.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.collection.Seq;

public class NodeColumnFilter extends NodeETL{

	private static final long serialVersionUID = 1L;

	public String[] outputCols = new String[]{};
	
	public NodeColumnFilter() {		
	}
	
	public NodeColumnFilter(int id, String name) {
		super(id, name);
	}
	

	public NodeColumnFilter(int id, String name, String[] outputCols) {
		super(id, name);
		this.outputCols = outputCols;	
	}


	/**
	 * Splits on single spaces after trimming, so "a b" gives {"a","b"}, while "a  b" gives
	 * {"a","","b"} because the empty piece between two spaces is kept.
	 */
	public NodeColumnFilter(int id, String name, String cols) {
		super(id, name);		
		outputCols = cols.trim().split(" ");
	}

	
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf,this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);		
		// Builds a Python list literal, e.g. {"id","amt"} becomes ["id", "amt"]; with no columns
		// it stays [].
		String filterColumns = "[";
		
		for (int i = 0; i < outputCols.length; i++) {
			if (i == 0) {
				filterColumns += "\"" + outputCols[i] + "\"";
			} else {
				filterColumns += ", \"" + outputCols[i] + "\"";
			}
		}
		
		filterColumns += "]";
		
		String temp = outputDF + "=" + inputDF + ".select(" + filterColumns + ")\n";	
		CodeGenerationUtil.addCode(sb, temp, numTabs);
		
	}	
	
	public void execute(JobContext jobContext) throws Exception {
		
		// An empty list is rejected here rather than producing a frame with no columns.
		if( outputCols.length == 0) {
			throw new Exception( "Output Columns Name not specified" );			
		}
		
		Seq<Column> seq = SchemaUtil.getColumnsAsSeq(dataFrame, outputCols);
		Dataset<Row> selectColumndf = dataFrame.select(seq);
		passDataFrameToNextNodesAndExecute(jobContext, selectColumndf);
	}

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema)
	{
		// Derived from the input schema with no DataFrame, so the schema predicted downstream
		// matches what execute selects.
		return inputSchema.getSchemaForColumns(outputCols);
	}
	
}
