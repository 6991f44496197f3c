/*
 * Model output helpers: one joins feature column names into a display string, and the other turns
 * confusion-matrix rows of label, prediction and count into three string columns. It then appends
 * these rows as CSV with a header row through the job's SQL context.
 */
package fire.util.mlmodel;

import fire.context.JobContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class MlModelUtil {

    /**
     * Joins names with ", " and ends with one trailing space, so {"a", "b"} gives "a, b "; a null
     * or empty array gives an empty string.
     */
    public static String outputModelFeatures(String[] colNames) {
        String featuresColumns = "";
        if (colNames != null) {
            for (int i=0; i<colNames.length; i++) {
                if (i==colNames.length-1) {
                    featuresColumns = featuresColumns +colNames[i] + " ";
                }else {
                    featuresColumns = featuresColumns +colNames[i] + ", ";
                }
            }
        }
        return featuresColumns;
    }

    public static void saveRowsAsCSV(String path, Row[] rows, JobContext jobContext) {

        List<Row> rowList = new ArrayList<Row>();
        for (Row row: rows) {
            String target;
            // The label and prediction cells may be Integer, Double or String; any other type goes
            // to getString, which expects a String.
            if (row.get(0) instanceof Integer ) {
                target = String.valueOf(row.getInt(0));
            } else if (row.get(0) instanceof Double ) {
                target = String.valueOf(row.getDouble(0));
            } else {
                target = row.getString(0);
            }

            String predicted;
            if (row.get(1) instanceof Integer ) {
                predicted = String.valueOf(row.getInt(1));
            } else if (row.get(1) instanceof Double) {
                predicted = String.valueOf(row.getDouble(1));
            } else {
                predicted = row.getString(1);
            }

            // Column 2 has to hold a long, the type that groupBy(...).count() produces.
            String count  = String.valueOf(row.getLong(2));
            rowList.add(RowFactory.create(target,predicted, count));
        }

        StructType schema = new StructType(new StructField[]{
                new StructField("Target", DataTypes.StringType, false, Metadata.empty()),
                new StructField("Predicted", DataTypes.StringType, false, Metadata.empty()),
                new StructField("Count", DataTypes.StringType, false, Metadata.empty()) });

        Dataset<Row> df  = jobContext.sqlctx().createDataFrame(rowList, schema);
        // Append mode adds new part files under an existing path instead of failing when it is
        // already there.
        df.write().format("com.databricks.spark.csv").option("header", true).mode(SaveMode.Append).save(path);
    }
}
