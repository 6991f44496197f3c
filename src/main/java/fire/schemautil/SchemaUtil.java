package fire.schemautil;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.spark.ml.attribute.Attribute;
import org.apache.spark.ml.attribute.AttributeGroup;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scala.Option;
import scala.collection.Seq;
import scala.collection.mutable.ListBuffer;

/**
 * 
 * Utilities for DataFrame like getting column names, types, converting to Seq (Scala list) etc.
 *
 */
public class SchemaUtil {
	
	/**
	 * Given space separated list of columns, returns a Seq
	 */
	public static Seq<Column> getColumnsAsSeq(Dataset<Row> df, String columns) {
		String[] carr = columns.split(" ");
		return getColumnsAsSeq(df, carr);
	}
	
	
	/**
	 * Given array of column names, returns a Seq
	 */
	public static Seq<Column> getColumnsAsSeq(Dataset<Row> df, String [] carr) {
		ListBuffer<Column> list = new ListBuffer<Column>();
		for (String s : carr) {
			Column column = df.col(s);
			list.$plus$eq(column);
		}
		return list;
	}
	
	/**
	 * Given the input column and array of columns returns Seq
	 */
	public static Seq<Column> getColumnsAsSeq(Dataset<Row> df, String column, String [] columnArr) {
		ListBuffer<Column> list = new ListBuffer<Column>();
		Column col = df.col(column);
		list.$plus$eq(col);
		for (String s : columnArr) {
			col = df.col(s);
			list.$plus$eq(col);
		}
		return list;
	}

	/**
	 * Given space separated list of columns, returns array of columns indexes
	 */
	public static int[] getColumnIndexes(Dataset<Row> df, String colstr) {
		
		String dcols[] = colstr.split(" ");
		return getColumnIndexes(df, dcols);
	}
	
	
	/**
	 * Given list of columns, returns array of columns indexes
	 */
	public static int[] getColumnIndexes(Dataset<Row> df, ArrayList<String> dcols) {
		
		String dcolsarr[] = dcols.toArray(new String[dcols.size()]);
		return getColumnIndexes(df, dcolsarr);
	}
	

	/**
	 * Given array of columns returns array of columns indexes
	 */
	public static int[] getColumnIndexes(Dataset<Row> df, String[] dcols) {

		String[] columns = df.columns();
		
		int dcolsidx[] = new int[dcols.length];
		
		for (int i = 0; i < dcols.length; i++) {
			dcolsidx[i] = -1;
			for (int j = 0; j < columns.length; j++) {
				if (dcols[i].compareToIgnoreCase(columns[j]) == 0)
					dcolsidx[i] = j;
			}
		}
		
		return dcolsidx;
	}
	
	/**
	 * returns the columns index in Dataframe df else returns -1;
	 * */
	public static int getColumnIndex(Dataset<Row> df, String col) {

		String[] columns = df.columns();
		
		for (int j = 0; j < columns.length; j++) {
				if (col.compareToIgnoreCase(columns[j]) == 0)
						return j;
		}
		return -1;
	}
	
	
	/**
	 * Given column names and types, returns the DataFrame schema.
	 * */
	public static StructType getSchema(String colnames, String coltypes) {
		// Every column gets the ml type numeric
								String [] arr = coltypes.split(" ");		 
		String colmltypes = "";
		
		for (int i = 0; i < arr.length; i++) {
			colmltypes = colmltypes + "numeric ";
		}
		colmltypes.trim();
		return new FireSchema(colnames, coltypes, colmltypes).toSparkSQLStructType();
	}
	
	public static StructField getStructField(Dataset<Row> dataFrame, String colName) {
		int idx = getColumnIndex(dataFrame,colName);
		if (idx == -1)
			throw new IllegalArgumentException("Column not found: " + colName);
		StructType structType = dataFrame.schema();
		StructField[] fields = structType.fields();
		return fields[idx];
	}

	/**
	 * Returns the mapping from attribute index to attribute name of the given StructField
	 * */
	public static HashMap<Integer, String> getColumnMapping(
			StructField field) {
		
		AttributeGroup attributeGroup = AttributeGroup.fromStructField(field);
		
		HashMap<Integer,String> fieldMapping = new HashMap<Integer,String>();
		
		for(int i=0; i<attributeGroup.size(); i++){
			
			Attribute attribute = attributeGroup.getAttr(i);
			Option<String> attributeName = attribute.name();
			fieldMapping.put(i, attributeName.get());
			
		}
		return fieldMapping;
	}
	
	
	public static String[] getColNamesForVectorAssembler(Dataset<Row> dataFrame, String colName)throws Exception
	{
		try
		{
			StructField structField = getStructField(dataFrame,colName);
			String json= structField.metadata().json();
			JSONObject object= new JSONObject(json);
			JSONObject mlattr = object.getJSONObject("ml_attr");
			JSONObject attr = mlattr.getJSONObject("attrs");
			final StringBuilder newResult=new StringBuilder();
			Iterator<String> keys= attr.keys();
			keys.forEachRemaining(key -> {
				JSONArray value = attr.getJSONArray(key);
				for (int i=0;i<value.length();i++){
					newResult.append(value.getJSONObject(i).getString("name"));
					newResult.append(",");
				}
			});
			newResult.setLength(newResult.length()-1);
			return newResult.toString().split(",");
		}catch(JSONException e)
		{
			String[] result=new String[1];
			result[0]=colName;
			return result;
		}
		catch (Throwable e)
		{
			throw e;	
		}
	}
}
