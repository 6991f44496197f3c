/*
 * Splits one text column of each row into fixed-width pieces and appends them to the row as new
 * columns. The constructor turns the space-separated names, types, formats and widths into arrays.
 * execute reads the widths as numbers, builds the widened schema, cuts consecutive substrings from
 * the input value of every row, and hands the result to the child nodes. getOutputSchema reports
 * the same appended columns while the workflow is designed.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class NodeFixedLength extends NodeETL implements Serializable  {
    
	
	private static final long serialVersionUID = 1L;
	
	public String inputCol;
	public String[] outputColNames = new String[] {};
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[] {};
    /**
     * Widths are kept as text and parsed only in executeFixedLength. Entry i is the width of
     * output column i, and the widths are taken in order starting at character 0.
     */
    public String[] colLengths = new String[] {};
	public String[] outputColFormats = new String[] {};
	
	public NodeFixedLength(){
	}

	public NodeFixedLength(int id, String name, String inputCol, String cols, String ctypes ,String colLengths, String cformats) {
		super(id,name);
		this.inputCol=inputCol;
		FireSchema fireSchema=new FireSchema(cols, ctypes, cformats, null);
		this.outputColNames= fireSchema.colNames;
		this.outputColTypes=fireSchema.colTypes;
		this.outputColFormats=fireSchema.colFormats;
		
		// normalizeSpace trims the text and collapses runs of whitespace into single spaces, so "3
		// 5\t2" becomes "3 5 2" and splits into three widths. Null or blank text gives no widths.
		if(colLengths!=null) {
			colLengths  = StringUtils.normalizeSpace(colLengths);
		}
		if (colLengths == null || colLengths.trim().length() == 0) {
			this.colLengths= new String[] {};
		}
		else {
			this.colLengths= colLengths.split(" ");
		}
	}

	/**
	 * Only the names and types are stored. path and separator are ignored, and inputCol stays
	 * null.
	 */
	public NodeFixedLength(int id, String name, String path, String separator, String[] cols, FireSchema.Type[] colTypes) {
		super(id, name);
		this.outputColNames=cols;
		this.outputColTypes=colTypes;
	}

	public NodeFixedLength(int id, String name) {
		super(id,name);
	}
	
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = null;

		df = executeFixedLength(jobContext);

		// Pass the dataframe to the children
		passDataFrameToNextNodesAndExecute(jobContext, df);		
	}
	
	private Dataset<Row> executeFixedLength(JobContext jobContext) throws Exception {
		
		StructType newSchema = getNewSchema();
		// fieldIndex throws if inputCol is not a column of the incoming DataFrame.
		final int idx = dataFrame.schema().fieldIndex(inputCol);
		
		final int numNewCols = outputColNames.length;
    	JavaRDD<Row> rows= dataFrame.toJavaRDD();

    	// Widths are parsed once on the driver before the map, so a non-numeric width fails before
    	// any task runs.
    	int[] colLengthsArr = new int[colLengths.length];
    	for(int i = 0; i < colLengthsArr.length; i++) {
    		colLengthsArr[i] = Integer.parseInt(colLengths[i]);
    	}
       	
    	
    	JavaRDD<Row> newRows = rows.map(new Function<Row, Row>() {
    				@Override
    				public Row call(Row row) {
    					// The output row holds every input value followed by one slot per new
    					// column. A slot stays null when the input value is null or the column
    					// type is neither STRING nor INTEGER.
    					int numInputcol = row.toSeq().toList().size();
    					String inputValue = row.getString(idx);

    					Object[] values = new Object[numInputcol + numNewCols];
    					for (int l = 0; l < numInputcol; l++) {
    						values[l] = row.apply(l);
    					}
    					
    					int currentCharIdx = 0;
    					int currentColIdx = 0;
    					while(inputValue != null && currentColIdx < numNewCols) {
    						
    						// With widths 3 and 5 and the value "ABCDEFGHIJ", the pieces are "ABC"
    						// and then "DEFGH", and the remaining "IJ" is ignored. A value shorter
    						// than the summed widths makes substring throw.
    						String temp = inputValue.substring(currentCharIdx, currentCharIdx + colLengthsArr[currentColIdx]);
    						temp = temp.trim();

    						if(outputColTypes[currentColIdx] == FireSchema.Type.STRING) {
    							values[numInputcol + currentColIdx ] = temp;
    						}
    						else  if(outputColTypes[currentColIdx] == FireSchema.Type.INTEGER) {
    							// Integer.parseInt runs on the trimmed piece, so a blank or
    							// non-numeric field fails the Spark task.
    							values[numInputcol + currentColIdx ] = Integer.parseInt(temp);
    						}
    						            							
							currentCharIdx = currentCharIdx + colLengthsArr[currentColIdx];
							currentColIdx++;
						}

    					return RowFactory.create(values);
    				}
    			});

		// The schema must list the fields in the same order as the values: input fields first,
		// then the new ones.
		return jobContext.sqlctx().createDataFrame(newRows, newSchema);
	}

	/**
	 * Appends the Spark fields of the new columns after the existing ones. StructType.add returns
	 * a new StructType, so the result is reassigned on each step.
	 */
	private StructType getNewSchema() {
		StructType schema = dataFrame.schema();

		FireSchema newSchema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		newSchema.setColMLTypes();

		StructType newStructType = newSchema.toSparkSQLStructType();
		StructField[] newFields = newStructType.fields();
		for (int i = 0; i < newFields.length; i++) {
			schema = schema.add(newFields[i]);
		}
		return schema;
	}
	

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		
		FireSchema newSchema=new FireSchema(this.outputColNames,this.outputColTypes, this.outputColFormats);
		newSchema.setColMLTypes();
		// The new columns are added to the incoming schema object, and that same object is
		// returned.
		inputSchema.addFireSchema(newSchema);
		return inputSchema;
	}

}
