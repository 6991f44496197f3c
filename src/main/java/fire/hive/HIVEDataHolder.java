package fire.hive;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.BinaryType;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.TimestampType;

/**
 * Rows fetched over JDBC for an editor run, with their schema. Ignored by Jackson, so a node
 * holding one keeps the same JSON (and cache signature) before and after the fetch.
 */
@JsonIgnoreType
public class HIVEDataHolder implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object[][] rows;
	private final FireSchema schema;

	public HIVEDataHolder(Object[][] rows, FireSchema schema) {
		this.rows = rows;
		this.schema = schema;
	}

	/**
	 * A DataFrame of the rows with the schema's Spark types. JDBC values are converted to the Java
	 * type Spark expects for the column (e.g. an Integer for a smallint read as INTEGER, a Timestamp
	 * for timestamp text). Columns of complex types (array, map, struct), which HiveServer2 returns
	 * as JSON text, become string columns.
	 */
	public Dataset<Row> toDataFrame(JobContext jobContext) {
		StructType sparkSchema = schema.toSparkSQLStructType();
		StructField[] fields = sparkSchema.fields().clone();
		for (int j = 0; j < fields.length; j++) {
			if (!isSimple(fields[j])) {
				fields[j] = new StructField(fields[j].name(), DataTypes.StringType, true, fields[j].metadata());
			}
		}
		StructType structType = new StructType(fields);

		List<Row> input = new ArrayList<Row>();
		for (Object[] row : rows) {
			Object[] values = new Object[fields.length];
			for (int j = 0; j < fields.length; j++) {
				values[j] = j < row.length ? convert(row[j], fields[j]) : null;
			}
			input.add(RowFactory.create(values));
		}
		return jobContext.session().createDataFrame(input, structType);
	}

	private static boolean isSimple(StructField field) {
		Object t = field.dataType();
		return t instanceof StringType || t instanceof IntegerType || t instanceof LongType || t instanceof DoubleType
				|| t instanceof FloatType || t instanceof ShortType || t instanceof ByteType || t instanceof DecimalType
				|| t instanceof BooleanType || t instanceof DateType || t instanceof TimestampType
				|| t instanceof BinaryType;
	}

	private static Object convert(Object value, StructField field) {
		if (value == null) {
			return null;
		}
		Object t = field.dataType();
		if (t instanceof StringType) {
			return value.toString();
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			if (t instanceof IntegerType) return n.intValue();
			if (t instanceof LongType) return n.longValue();
			if (t instanceof DoubleType) return n.doubleValue();
			if (t instanceof FloatType) return n.floatValue();
			if (t instanceof ShortType) return n.shortValue();
			if (t instanceof ByteType) return n.byteValue();
			if (t instanceof DecimalType) return value instanceof BigDecimal ? value : new BigDecimal(n.toString());
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (t instanceof DateType) return Date.valueOf(s);
			if (t instanceof TimestampType) return Timestamp.valueOf(s);
			if (t instanceof BinaryType) return s.getBytes(StandardCharsets.UTF_8);
		}
		return value;
	}
}
