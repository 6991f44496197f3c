/*
 * Adds one column, named by outputCol, that holds log, sqrt, pow, exp or round of inputCol. All
 * existing columns are kept, and the result is passed to the next nodes. Only the enum value
 * chosen in mathFunction decides which function is applied.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeMathFuntions extends NodeETL implements Serializable {
    private static final long serialVersionUID = 1L;
    public String inputCol;
    public String outputCol;
    public MathFunction mathFunction;
    /**
     * For pow it is the exponent, widened to a double; for round it is the number of decimal
     * places.
     */
    public int scale;
    
    public NodeMathFuntions() {
    }
    
    public NodeMathFuntions(int _id, String _nm) {
        super(_id, _nm);
    }
    
    @Override
    public void execute(JobContext jobContext) throws Exception {
        Dataset<Row> df = dataFrame;
        Dataset<Row> temp=null;
        
        // A null mathFunction makes this switch throw NullPointerException. Any constant without a
        // case here, such as abs, ends in the default exception.
        switch(mathFunction) {
        	case log: 
            			// col("*") keeps every existing column, and the result is appended under
            			// the outputCol alias. Here the input is referred to by column name.
            			temp =  df.select(functions.col("*"), functions.log(inputCol).alias(outputCol));
            			break;
        	case sqrt: 
        				temp =  df.select(functions.col("*"), functions.sqrt(inputCol).alias(outputCol));
            			break;
        	case pow: double pwr = scale * 1.0;
        			  temp =  df.select(functions.col("*"), functions.pow(inputCol, pwr).alias(outputCol));
        			  break;
        	case exp: 
        				temp =  df.select(functions.col("*"), functions.exp(inputCol).alias(outputCol));
        				break;
        	case round: 
        				// Round is the only case that resolves the input through df.col before
        				// applying the function.
        				Column column = df.col(inputCol);
        				temp =  df.select(functions.col("*"), functions.round(column, scale).alias(outputCol));
        				break;
        	default:
        				throw new Exception("Specify the math function"); 
        }
  
        passDataFrameToNextNodesAndExecute(jobContext, temp);
    }
    
}
