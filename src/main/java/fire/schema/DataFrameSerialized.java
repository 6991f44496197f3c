/*
 * Captures a Spark Dataset's schema and up to its first 100 rows as strings so they can travel as
 * JSON through Gson, then rebuilds a Dataset from them. saveDataframe fills fireSchema and data.
 * toJSON and fromJSON carry both fields. toDataframe parses each cell string back into a value of
 * its column's type. main runs that round trip on a ten-row decimal column.
 */
package fire.schema;

import com.google.gson.Gson;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.spark.CreateSparkContext;
import fire.workflowengine.ConsoleWorkflowContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.WorkflowContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.types.StructType;

public class DataFrameSerialized implements Serializable 
{
	 
	/**
	 * Holds column names and types and is replaced by saveSchema; toDataframe reads its types by
	 * column index, so it must describe the same columns as data.
	 */
	FireSchema fireSchema = new FireSchema();
	/**
	 * Row-major cell text, data[row][column], with Java null kept for SQL nulls; it stays null
	 * until saveData or fromJSON fills it, and toDataframe needs it set.
	 */
	String [][] data = null;
	
	public DataFrameSerialized()
	{

	}
	
	public Dataset<Row> toDataframe(JobContext jobContext) {

		StructType schema = fireSchema.toSparkSQLStructType();

		FireSchema.Type[]  type = fireSchema.getColTypes();
		fireSchema.getColFormats();
	
		List<Row> input = new ArrayList();

		// The type test is case-insensitive on the type name: a column typed "Integer" with cell
		// "42" yields Integer 42, while any unlisted type, such as a string column, keeps the raw
		// text.
		for( int i = 0; i < data.length; i++ ) {
				
				Object[] rowObject = new Object[data[i].length];

				for( int j = 0; j < data[i].length; j++ ) {
						
						if(data[i][j] == null) {
							
							rowObject[j] = null;
							
						} else if(type[j].getName().toUpperCase().equals("LONG")) {
							
							rowObject[j] = Long.parseLong(data[i][j]);
							
						} else if(type[j].getName().toUpperCase().equals("INTEGER")) {
							
							rowObject[j] = Integer.parseInt(data[i][j]);
							
						} else if(type[j].getName().toUpperCase().equals("DOUBLE")) {
							
							rowObject[j] = Double.parseDouble(data[i][j]);
							
						} else if(type[j].getName().toUpperCase().equals("FLOAT")) {
							rowObject[j] = Float.parseFloat(data[i][j]);
							
						} else if(type[j].getName().toUpperCase().equals("DECIMAL")) {
							
							rowObject[j] = Decimal.apply(data[i][j]);
							
						} else {
							
							rowObject[j] = data[i][j];
						}
				}
				
				input.add(RowFactory.create(rowObject));
		}

		// Each row must match the schema's field order and Java types, which is why every cell was
		// converted above.
		Dataset<Row> dataFrame = jobContext.session().createDataFrame(input, schema);

		return dataFrame;
	}
	
	public void saveDataframe(Dataset<Row> df)
	{		
		// Schema first, then rows, both from the same Dataset so that column indexes line up.
		saveSchema(df);
		saveData(df);
	}
	
	
	public void saveSchema(Dataset<Row> df)
	{
		StructType structType = df.schema();
		fireSchema = new FireSchema( structType );
	}
	
	public void saveData(Dataset<Row> df)
	{
		//get top 100 record for sample data
		List<Row> rows = df.takeAsList(100);
		Row row = null;
		// The width comes from the schema and the height from the rows actually taken, so the
		// ten-row, one-column Dataset in main gives a 10 by 1 array.
		data  = new String[rows.size()][df.schema().size()];

		for( int i = 0; i< rows.size(); i++ ) {

			row = rows.get(i);

			for( int j = 0; j < row.size(); j++ ) {
					
				// Nulls stay Java null rather than the text "null", so toDataframe restores them
				// as nulls instead of parsing them.
				data[i][j] = row.isNullAt(j) ? null : row.get(j).toString();
			}
		}
		
	}

	public String toJSON() 
	{	
		Gson gson = new Gson(); 

		// Serializes the fireSchema and data fields; fromJSON reverses this without needing a
		// Spark session.
		String json = gson.toJson(this);

		return json;
	}

	public static DataFrameSerialized fromJSON(String json) 
	{
		Gson gson = new Gson(); 
		return gson.fromJson(json, DataFrameSerialized.class);
	}
	
	public static void main(String[] args) 
	{
		SparkSession ctx = CreateSparkContext.createSession(args);
		
		WorkflowContext workflowContext = new ConsoleWorkflowContext();
		
		JobContext jobContext = new JobContextImpl(ctx, workflowContext);
		
		try {
			SQLContext sqlContext = jobContext.session().sqlContext();
	
			Dataset<Row> df = sqlContext.range(10L);
	        // Registered so the SQL below can cast id to decimal, which sends every cell through
	        // the DECIMAL branch of toDataframe.
	        df.registerTempTable("temptable");
	        
	        Dataset<Row> df1 = 	sqlContext.sql("select cast(id as decimal) from temptable");

	        df1.show();
	        
	        df1.printSchema();

	        DataFrameSerialized dataFrameSerialized = new DataFrameSerialized();
	        
			dataFrameSerialized.saveDataframe(df1);
			
			String json = dataFrameSerialized.toJSON();
			
			DataFrameSerialized dataFrameSerialized1 = fromJSON(json);
			
			// Create dataframe from dataframeserialized
			Dataset<Row> df2 = dataFrameSerialized1.toDataframe(jobContext);
			
			df2.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ctx.stop();
	}
}
