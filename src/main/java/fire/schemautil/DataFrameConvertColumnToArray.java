package fire.schemautil;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;

/**
 * Turns a text column into an array of its whitespace-separated words.
 */
public class DataFrameConvertColumnToArray {

	/** Adds outputCol: inputCol split on runs of whitespace. */
	public static Dataset<Row> call(SparkSession session, Dataset<Row> df, String inputCol, String outputCol) {
		return df.withColumn(outputCol, functions.split(functions.trim(functions.col(inputCol)), "\\s+"));
	}
}
