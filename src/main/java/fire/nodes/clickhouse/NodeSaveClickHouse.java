/*
 * Workflow node that saves its incoming Dataset to ClickHouse by handing its connection fields to
 * ClickHouseWriter.run, which creates the table if it is absent and then writes the rows. main is
 * a local stand-alone run that reads a CSV under a fixed schema and writes it with the same
 * default settings.
 */
package fire.nodes.clickhouse;

import fire.context.JobContext;
import fire.nodes.save.NodeSave;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class NodeSaveClickHouse extends NodeSave implements Serializable {

    /**
     * These are the values used when nothing sets the public fields; the table name goes into both
     * the DDL and the JDBC write as given, so a prefix such as dbname. selects the database.
     */
    public String url = "jdbc:clickhouse://localhost:8123/dbname?compress=0";
    public String table = "dbname.table1";
    public String user = "default";
    public String password = "test@123";
    public String driverName = "com.clickhouse.jdbc.ClickHouseDriver";
    /**
     * Append adds rows to the table that createTable has just ensured exists.
     */
    public SaveMode saveMode = SaveMode.Append;

    @Override
    public void execute(JobContext jobContext) throws Exception {
        // dataFrame is the inherited incoming Dataset; any exception from table creation or the
        // write propagates out of execute.
        ClickHouseWriter.run(dataFrame, table, url, user, password, driverName, saveMode);
    }

    public static void main(String[] args) throws Exception {
        // 1. Initialize Spark Session
        SparkSession spark = SparkSession.builder()
                .appName("ClickHouse Null Example")
                .master("local[*]")
                .getOrCreate();

        // 2. Strict Schema - every column must have an explicit type
        StructType schema = new StructType(new StructField[] {
            DataTypes.createStructField("id", DataTypes.IntegerType, false),
            DataTypes.createStructField("name", DataTypes.StringType, true),
            DataTypes.createStructField("age", DataTypes.IntegerType, true),
            DataTypes.createStructField("salary", DataTypes.DoubleType, true),
            DataTypes.createStructField("join_date", DataTypes.DateType, true),
            DataTypes.createStructField("is_active", DataTypes.BooleanType, true),
            DataTypes.createStructField("score", DataTypes.DoubleType, true)
        });

        // 3. Read CSV - every value typed per schema, empty = null, no inference
        Dataset<Row> df = spark.read()
                .option("header", "true")
                .option("nullValue", "")
                .option("dateFormat", "yyyy-MM-dd")
                .option("emptyValue", "")
                .schema(schema)
                .csv("sample_data.csv");

        System.out.println("=== Raw Schema ===");
        df.printSchema();

        System.out.println("=== Sample Data (with nulls) ===");
        df.show(10, false);

        // A fresh node instance supplies only its default field values here, since main has no
        // workflow to configure it.
        NodeSaveClickHouse nsc = new NodeSaveClickHouse();
        ClickHouseWriter.run(df, nsc.table, nsc.url, nsc.user, nsc.password, nsc.driverName, nsc.saveMode);
    }
}
