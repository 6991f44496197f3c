package fire.nodes.redshift;

import static fire.TestWorkflows.chain;
import static fire.TestWorkflows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.stubs.StandInRedshiftData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * NodeExecuteRedShiftStmt through the AWS SDK v2 against the Redshift Data API stand-in (stubs/), which runs the
 * statements on the local PostgreSQL named by FIRE_PG_URL.
 */
class RedshiftTest {

    static final String URL = System.getenv("FIRE_PG_URL");
    /**
     * The user and password fall back to postgres and an empty string when their variables are
     * unset.
     */
    static final String USER = System.getenv().getOrDefault("FIRE_PG_USER", "postgres");
    static final String PASSWORD = System.getenv().getOrDefault("FIRE_PG_PASSWORD", "");

    @Test
    void statementRunsThroughTheDataApiAndAnUnknownTableFails() throws Exception {
        Assumptions.assumeTrue(URL != null, "FIRE_PG_URL is not set: no PostgreSQL behind the Data API stand-in");
        // An 8-character random suffix keeps the table name apart from other runs on the same
        // database.
        String table = "rs_" + UUID.randomUUID().toString().substring(0, 8);
        String db = URL.substring(URL.lastIndexOf('/') + 1);
        StandInRedshiftData api = new StandInRedshiftData(0, URL.substring(0, URL.lastIndexOf('/') + 1), USER, PASSWORD);
        System.setProperty("aws.endpointUrlRedshiftData", api.endpoint());
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE " + table + " (id integer, name text)");
            List<String> out = new ArrayList<>();
            // Index 4 holds the statement and is replaced by the second run.
            String[] node = {"fire.nodes.redshift.NodeExecuteRedShiftStmt", "clusterIdentifier= local-cluster ",
                "dataBase=" + db, "user=awsuser",
                "sqlStatement=INSERT INTO " + table + " SELECT g, 'n' || g FROM generate_series(1, 3) g"};
            run(chain(node), out);
            try (ResultSet rs = s.executeQuery("SELECT count(*), max(name) FROM " + table)) {
                rs.next();
                assertEquals(3, rs.getInt(1));
                assertEquals("n3", rs.getString(2));
            }
            assertTrue(out.stream().anyMatch(o -> o.contains("Current Status: FINISHED")), out.toString());

            node[4] = "sqlStatement=SELECT * FROM no_such_table_" + table;
            Exception e = assertThrows(Exception.class, () -> run(chain(node), new ArrayList<>()));
            Throwable t = e;
            // Walks the cause chain to the first exception whose message mentions the failed
            // statement, stopping at the root cause. String.valueOf guards against null messages
            // along the way.
            while (t.getCause() != null && !String.valueOf(t.getMessage()).contains("Statement execution failed")) {
                t = t.getCause();
            }
            assertTrue(t.getMessage().contains("Statement execution failed") && t.getMessage().contains("does not exist"),
                t.getMessage());
            s.execute("DROP TABLE " + table);
        } finally {
            System.clearProperty("aws.endpointUrlRedshiftData");
            api.close();
        }
    }
}
