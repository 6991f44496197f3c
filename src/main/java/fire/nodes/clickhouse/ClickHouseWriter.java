/*
 * Creates a ClickHouse table and loads a Spark Dataset into it over JDBC. run derives the DDL from
 * the Dataset's schema and executes it through a plain JDBC connection in createTable; insertData
 * then writes the rows through Spark's JDBC data source. createTable runs first, so the table is
 * built from the mapped ClickHouse types and the MergeTree engine rather than from whatever table
 * Spark's writer would create on its own.
 */
package fire.nodes.clickhouse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.StructField;

public class ClickHouseWriter {

    public static void createTable(String ddl,
                                   String JDBC_URL,
                                   String USER,
                                   String PASSWORD,
                                   String driverName) throws Exception {

        // Loading the driver class registers it with DriverManager before the connection is
        // requested.
        Class.forName(driverName);

        // Try-with-resources closes both the statement and the connection even when the DDL fails,
        // and the exception still propagates to the caller.
        try (Connection conn = DriverManager.getConnection(
                JDBC_URL, USER, PASSWORD);
             Statement stmt = conn.createStatement()) {

            stmt.execute(ddl);
            System.out.println("Table created successfully.");
        }
    }

    public static void insertData(Dataset<Row> df,
                                  String tableName,
                                  String JDBC_URL,
                                  String USER,
                                  String PASSWORD,
                                  String driverName,
                                  SaveMode saveMode) {

        // Replace NaN with NULL for Float and Double types
        Dataset<Row> cleanedDf = df;
        
        for (StructField field : df.schema().fields()) {
            if (field.dataType() instanceof FloatType || field.dataType() instanceof DoubleType) {
                // withColumn with an existing name replaces that column in place, and each pass
                // builds on the previous cleanedDf, so every float and double column ends up
                // rewritten.
                cleanedDf = cleanedDf.withColumn(
                    field.name(),
                    functions.when(functions.isnan(functions.col(field.name())), null)
                        .otherwise(functions.col(field.name()))
                );
            }
        }

        Properties props = new Properties();
        props.setProperty("driver", driverName);
        props.setProperty("user", USER);
        props.setProperty("password", PASSWORD);
        props.setProperty("nullAsDefault", "0");
        props.setProperty("socket_timeout", "300000");
        props.setProperty("connection_timeout", "30000");

        cleanedDf.write()
                .mode(saveMode)
                .jdbc(JDBC_URL, tableName, props);

        System.out.println("Data inserted successfully.");
    }

    public static void run(Dataset<Row> df,
                           String tableName,
                           String url,
                           String user,
                           String password,
                           String driverName,
                           SaveMode saveMode) throws Exception {

        String ddl = ClickHouseDDLGenerator.generateDDL(df, tableName);

        System.out.println("Generated DDL:\n" + ddl);

        createTable(ddl, url, user, password, driverName);

        // The original df is passed because insertData does its own NaN cleanup; since the DDL
        // uses IF NOT EXISTS, an existing table keeps its old schema.
        insertData(df, tableName, url, user, password, driverName, saveMode);
    }
}
