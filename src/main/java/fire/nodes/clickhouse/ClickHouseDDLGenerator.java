/*
 * Builds a ClickHouse CREATE TABLE statement from a Spark schema, with one backquoted column per
 * field typed by ClickHouseTypeMapper, a MergeTree engine and no sort key.
 */
package fire.nodes.clickhouse;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;

public class ClickHouseDDLGenerator {

    public static String generateDDL(Dataset<Row> df, String tableName) {

        StructField[] fields = df.schema().fields();

        StringBuilder columns = new StringBuilder();

        for (int i = 0; i < fields.length; i++) {

            StructField field = fields[i];

            String chType = ClickHouseTypeMapper
                    .toClickHouseType(field.dataType(), field.nullable());

            columns.append("    `")
                    .append(field.name())
                    .append("` ")
                    .append(chType);

            // The separator goes only between columns, so id (Int32, not null) followed by name
            // (nullable string) gives "`id` Int32," then "`name` Nullable(String)" with no
            // trailing comma.
            if (i < fields.length - 1)
                columns.append(",\n");
        }

        return "CREATE TABLE IF NOT EXISTS " + tableName + "\n" +
               "(\n" +
                columns +
               "\n)\n" +
               "ENGINE = MergeTree()\n" +
               "ORDER BY tuple();";
    }
}
