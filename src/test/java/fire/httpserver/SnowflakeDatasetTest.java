/*
 * Creates a throwaway table in a PostgreSQL schema named sales and builds the pipe-separated path
 * that the SNOWFLAKE source type reads. It then checks that SampleDataUtil returns the table's
 * headers and rows, and that FireSchemaUtil returns its column names with mapped types. Finally it
 * checks that a path naming an unknown table fails with that name in the message. Without
 * FIRE_PG_URL the test is skipped rather than failed.
 */
package fire.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The SNOWFLAKE cases of SampleDataUtil and FireSchemaUtil through the stand-in Snowflake JDBC driver (stubs/), which
 * reads the local PostgreSQL named by FIRE_PG_URL.
 */
class SnowflakeDatasetTest {

    @Test
    void sampleDataAndSchemaOfASnowflakeTable() throws Exception {
        String url = System.getenv("FIRE_PG_URL");
        // assumeTrue aborts the test as skipped when the variable is unset, so runs without a
        // database still pass.
        Assumptions.assumeTrue(url != null, "FIRE_PG_URL is not set: no PostgreSQL behind the Snowflake stand-in");
        String user = System.getenv().getOrDefault("FIRE_PG_USER", "postgres");
        String password = System.getenv().getOrDefault("FIRE_PG_PASSWORD", "");
        // The hex nanoTime suffix gives each run its own table name, so a table left behind by an
        // earlier failed run cannot collide with this one.
        String table = "sf_people_" + Long.toHexString(System.nanoTime());
        try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS sales");
            s.execute("CREATE TABLE sales." + table + " (id integer, name text, amount double precision)");
            s.execute("INSERT INTO sales." + table + " VALUES (1, 'Ann', 2.5), (2, 'Bob', 4.0)");
            String hostPort = url.replaceFirst("^jdbc:postgresql://", "").split("/")[0];
            String db = url.substring(url.lastIndexOf('/') + 1);
            // Fields are joined with | in this order: driver class, account URL, user, password,
            // database, table, schema, warehouse. An empty password is sent as one space, so the
            // field between its bars is never empty.
            String path = String.join("|", "fire.stubs.StandInSnowflakeDriver", "https://" + hostPort, user,
                password.isEmpty() ? " " : password, db, table, "sales", "COMPUTE_WH");
            ConfigurationService conf = new ConfigurationService();
            // Keeps the utilities on the local, non-cluster code path.
            conf.app_runOnCluster = false;

            SampleData sample = SampleDataUtil.getSampleDataForPath(null, conf, path, ",", true, "SNOWFLAKE", null, "test", false);
            assertEquals("[id, name, amount]", Arrays.toString(sample.headers));
            assertEquals("[[1, Ann, 2.5], [2, Bob, 4.0]]", Arrays.deepToString(sample.cells));
            FireSchema schema = FireSchemaUtil.getSchemaForPath(null, conf, path, ",", "", true, "SNOWFLAKE", null, "test", false);
            assertEquals("[id, name, amount]", Arrays.toString(schema.colNames));
            // The PostgreSQL types integer, text and double precision are expected to come back as
            // INTEGER, STRING and DOUBLE.
            assertEquals("[INTEGER, STRING, DOUBLE]", Arrays.toString(schema.colTypes));

            // Only the table field changes, because the timestamped table name occurs nowhere else
            // in the path.
            String unknown = path.replace(table, "no_such_table");
            Exception e = assertThrows(Exception.class,
                () -> SampleDataUtil.getSampleDataForPath(null, conf, unknown, ",", true, "SNOWFLAKE", null, "test", false));
            assertTrue(String.valueOf(e.getMessage()).contains("no_such_table"), e.toString());
            // The DROP is reached only when every assertion passes; on failure the table stays,
            // which the unique name tolerates.
            s.execute("DROP TABLE sales." + table);
        }
    }
}
