/*
 * Fills nulls in inputCols and passes the filled frame on. With mode false, the values come from
 * space-separated constants; with mode true, each column gets its most frequent non-null value.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeCategoricalImputer extends NodeTransformer implements Serializable{


	private static final long serialVersionUID = 1L;
	
	public String constant;
	public String[] inputCols;
	public boolean mode=false;
	
	public NodeCategoricalImputer()
	{
	}
	
	public NodeCategoricalImputer(int id, String name) {
		super(id, name);
	}
	
	public NodeCategoricalImputer(int id, String name, String colNames, String constant) {
		this(id, name);
		// Splits on single spaces, so doubled spaces produce empty column names.
		this.inputCols = colNames.trim().split(" ");
		this.constant = constant;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception{
		if(!mode) {
			// A constant cannot itself contain a space, because the whole string is split on
			// spaces.
			Object []cons=constant.trim().split(" ");
			Dataset<Row> outdf=null;
			// Constants pair with columns by position when there are several of each in equal
			// number, so columns a b with "x y" fill a with x and b with y.
			if((cons.length > 1) && (inputCols.length>1) && (cons.length==inputCols.length)) {
				Map<String,Object>m=new HashMap<String,Object>();
				for(int i=0;i<cons.length;i++){
					m.put(inputCols[i], cons[i]);
				}
					
				  outdf = dataFrame.na().fill(m);
				 
			}
			
			else if(cons.length==1 && inputCols.length>=1) {
			// One constant fills every listed column; any other combination of counts, such as two
			// constants for three columns, throws below.
			outdf=dataFrame.na().fill((String)cons[0],inputCols);	
			}
			else {
				throw new Exception("Number of constants does not match number of input columns");
			}
			
			
			passDataFrameToNextNodesAndExecute(jobContext,outdf);
		}else {
			
			// Fill each column with its most frequent non-null value
			Map<String, Object> map = new HashMap<>();
			for (String colm: inputCols) {
			    Dataset<Row> temp = dataFrame.filter(dataFrame.col(colm).isNotNull()).groupBy(colm).count();
			    // A column with no non-null values leaves top empty and is left unfilled; ties in
			    // count pick any one of the tied values.
			    Row []top=(Row[])(temp.sort(new Column[]{temp.col("count").desc()})).take(1);
			    if (top.length == 0) continue;
			   Object obj= top[0].get(0);
			    map.put(colm,obj);
			}
			Dataset<Row> outdf= dataFrame.na().fill(map);
			
			passDataFrameToNextNodesAndExecute(jobContext, outdf);
		}
		
		
	}
	
	
	
}
