/*
 * Translates a Spark SQL data type into a ClickHouse column type, wrapping the base type in
 * Nullable(...) when the Spark field allows nulls.
 */
package fire.nodes.clickhouse;

import org.apache.spark.sql.types.BinaryType;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.TimestampType;

public class ClickHouseTypeMapper {

    public static String toClickHouseType(DataType sparkType, boolean nullable) {

        String baseType = mapBaseType(sparkType);

        // For example, a nullable LongType becomes "Nullable(Int64)", while the same type declared
        // non-nullable stays "Int64".
        return nullable ? "Nullable(" + baseType + ")" : baseType;
    }

    private static String mapBaseType(DataType sparkType) {

        if (sparkType instanceof IntegerType) return "Int32";
        if (sparkType instanceof LongType) return "Int64";
        if (sparkType instanceof ShortType) return "Int16";
        if (sparkType instanceof ByteType) return "Int8";

        if (sparkType instanceof FloatType) return "Float32";
        if (sparkType instanceof DoubleType) return "Float64";

        if (sparkType instanceof StringType) return "String";

        if (sparkType instanceof BooleanType) return "UInt8";

        if (sparkType instanceof DateType) return "Date";
        if (sparkType instanceof TimestampType) return "DateTime";

        // Binary columns share the String type, since a ClickHouse String can hold arbitrary
        // bytes.
        if (sparkType instanceof BinaryType) return "String";

        if (sparkType instanceof DecimalType) {
            DecimalType dt = (DecimalType) sparkType;
            // Precision and scale carry over unchanged, so DecimalType(10, 2) gives "Decimal(10,
            // 2)".
            return "Decimal(" + dt.precision() + ", " + dt.scale() + ")";
        }

        // Any type not matched above, such as arrays, maps or structs, also maps to String.
        return "String"; // fallback safe default
    }
}
