/*
 * Splits one input DataFrame into up to five outputs, one for each filter expression. Each
 * expression is run separately on the full input, so a row can land in several outputs or in none.
 * The outputs go to the next nodes under the labels "first" to "fifth".
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSplitByMultipleExpressions extends Node
{
	private static final long serialVersionUID = 1L;
	
	// Properties
	public String conditionExpr1 = "";
	public String conditionExpr2 = "";
	public String conditionExpr3 = "";
	public String conditionExpr4 = "";
	public String conditionExpr5 = "";
    
	private static final Logger logger = LoggerFactory.getLogger(NodeSplitByMultipleExpressions.class);
    
    // Constructors    
	public NodeSplitByMultipleExpressions() 
    {
    }	
    
    public NodeSplitByMultipleExpressions(int i, String nm) 
    {
		super(i, nm);
	}
    
    @Override
    public void execute(JobContext jobContext) throws Exception 
    {
        Dataset<Row> df1 = null;
        
        // Each non-blank expression is a Spark SQL condition string given to `Dataset.filter`. A
        // null or blank expression leaves its output null.
        if( conditionExpr1 != null && conditionExpr1.trim().length() > 0 )
        	df1 = dataFrame.filter(conditionExpr1);
        
        Dataset<Row> df2 = null;
        
        if( conditionExpr2 != null && conditionExpr2.trim().length() > 0 )
        	df2 = dataFrame.filter(conditionExpr2);
        
        Dataset<Row> df3 = null;
        
        if( conditionExpr3 != null && conditionExpr3.trim().length() > 0 )
        	df3 = dataFrame.filter(conditionExpr3);
        
        Dataset<Row> df4 = null;
        
        if( conditionExpr4 != null && conditionExpr4.trim().length() > 0 )
        	df4 = dataFrame.filter(conditionExpr4);
        
        Dataset<Row> df5 = null;
        
        if( conditionExpr5 != null && conditionExpr5.trim().length() > 0 )
        	df5 = dataFrame.filter(conditionExpr5);
        
        // Hands the five results on position by position, each paired with its label, including
        // any nulls.
        passDataFrameToNextNodes(jobContext, df1, df2, df3, df4, df5, "first", "second", "third", "fourth", "fifth");
        // Once the outputs are assigned, the next nodes are run, with the unfiltered input also
        // passed in.
        executeNextNodes(jobContext, dataFrame);
    }
}
