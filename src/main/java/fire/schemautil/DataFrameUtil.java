package fire.schemautil;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * Conversions of DataFrames to the RDD forms that Spark's mllib statistics take.
 */
public class DataFrameUtil {

	/**
	 * One dense vector per row, holding the given numeric columns in order as doubles.
	 */
	public static JavaRDD<Vector> createVectorRDD(JavaSparkContext sc, String[] cols, Dataset<Row> df) {
		Column[] selected = new Column[cols.length];
		for (int i = 0; i < cols.length; i++) {
			selected[i] = functions.col(cols[i]).cast("double");
		}
		return df.select(selected).toJavaRDD().map(row -> {
			double[] values = new double[row.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.isNullAt(i) ? Double.NaN : row.getDouble(i);
			}
			return Vectors.dense(values);
		});
	}
}
