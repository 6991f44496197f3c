/*
 * Streams the input rows through an external Python process and turns the lines it prints back
 * into a dataset of string columns. Each line sent holds the row's values joined by commas, a tab,
 * and the input schema string from NodePipePython.getPythonSchema. Each output line must carry
 * comma-separated values, a tab, and the output column names joined by "|"; the names are read
 * from the first line only. execute stores the names and types it finds in the fields that
 * getOutputSchema later reports.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodePipePandas extends NodeETL implements Serializable {
	
	
	private static final Logger logger = LoggerFactory.getLogger(NodePipePandas.class);
	private static final long serialVersionUID = 1L;
	public String code;
	private String[] outputColNames = new String[0];
	private Type[] outputColTypes = new Type[0];
	private String[] outputColFormats = new String[0];
	


	public NodePipePandas() {
		super();
	}

	public NodePipePandas(int i, String name) {
		super(i, name);
	}

	public NodePipePandas(int i, String name, String code) {
		super(i, name);
		this.code = code;
	}



	@Override
	public boolean canRunSynchronous() {
		return true;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		
		  // Computed once on the driver and captured by the map closure, so every line carries the
		  // same schema text.
		  String schemaStr = NodePipePython.getPythonSchema(dataFrame);
		  
			JavaRDD<Row> rdd = dataFrame.toJavaRDD();
			
			JavaRDD<String> rdds = rdd.map(new Function<Row, String>() {
				@Override
				public String call(Row r) throws Exception {
					String s = "";
					for (int i = 0; i < r.length(); i++) {
						if (i > 0)
							s += ",";
						// A null value becomes the text "null".
						s += String.valueOf(r.get(i));
					}
					s += "\t" + schemaStr;
					return s;
				}
			});
		
			
			// code is placed after "python" on the command line, as its arguments.
			String command = "python "+code;
			
		    // Run a custom shell command and return the output
			
			JavaRDD<String> pipeRDD = rdds.pipe(command);
			 
			// foreach is an action: it runs the pipe and logs each output line on the executors.
			// pipeRDD is not cached, so count and first below start the Python process again.
			pipeRDD.foreach(new VoidFunction<String>() {
			    @Override
			    public void call(String s) throws Exception {
			    	logger.info(s);
			    }

			});
			
			
			Holder metaData=new Holder();
			
			
			
			JavaRDD<Row> rdd1 =pipeRDD.map(
					  new Function<String, Row>() {
					@Override
					public Row call(String s) throws Exception {
				        // Text before the first tab is split on commas, and every value stays a
				        // String, so a row's field count follows the number of commas in its line.
				        String [] datCol = s.split("\t");

				        String [] arr = datCol[0].split(",");
				        Object arro[] = arr;

				        return RowFactory.create(arro);
					}
			       }
			);
			
			// Another full pass through the Python process, made only to count and log the
			// records.
			long cnt = rdd1.count();
			
			logger.info("Number of records read from python : "+cnt);
			
			// The column names come after the tab of an output line, read here on the driver.
			metaData.colname=pipeRDD.first().split("\t")[1];
			// split takes a regex, so "|" is escaped; "a|b" gives [a, b]. A first line without a
			// tab throws ArrayIndexOutOfBoundsException above, and empty output makes first()
			// throw.
			String outCol[] = metaData.colname.split("\\|");
			
			
			outputColNames=outCol;
			
			Type [] outColType = new Type[outCol.length]; 

			int idx=0;
			
			for(String col:outCol) {
				
				// Every column is typed STRING to match the String values that rdd1 builds.
				outColType[idx]=Type.STRING;
				idx++;
			}
			
			outputColTypes=outColType;
			
			FireSchema schema=new FireSchema(outCol,outColType);
			schema.setColMLTypes();
			
			// Each row must have as many values as outCol has names; a mismatch fails only when
			// the data is evaluated.
			Dataset<Row> outDf = jobContext.sqlctx().createDataFrame(rdd1, schema.toSparkSQLStructType());
			
			// show is an action that prints the top rows and runs the pipe once more.
			outDf.show();
			
			passDataFrameToNextNodesAndExecute(jobContext, outDf);
					

	}


	/**
	 * Parses text by type; any other type returns the text unchanged, and bad numeric text throws
	 * NumberFormatException.
	 */
	private Object cast(String str, Type type) {
		if (type == Type.STRING)
			return str;
		if (type == Type.INTEGER)
			return Integer.parseInt(str);
		if (type == Type.LONG)
			return Long.parseLong(str);
		if (type == Type.DOUBLE)
			return Double.parseDouble(str);
		if (type == Type.FLOAT)
			return Float.parseFloat(str);
		return str;
	}

	
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

		// Reports whatever the last execute stored; before any run, the arrays are empty.
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
	
	
	/**
	 * Box for the column-name text taken from the first output line.
	 */
	private static class Holder {
		public String colname;
		public String coltype;
	}
	


}
