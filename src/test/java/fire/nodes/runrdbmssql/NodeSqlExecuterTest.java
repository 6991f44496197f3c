/*
 * Pipes a two-row frame through two NodeSqlExecuter nodes. The first runs DDL on an in-memory
 * Derby database and the second inserts rows into it. The test then checks that the frame came
 * through and reads the table back over its own JDBC connection.
 */
package fire.nodes.runrdbmssql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** NodeSqlExecuter in a workflow, running DDL and DML on an in-memory Derby database over JDBC. */
class NodeSqlExecuterTest {

    /**
     * The random suffix gives each run a fresh database, and create=true creates it on first
     * connection. A Derby memory database lives as long as the JVM, so the test's own connection
     * sees the table the node made.
     */
    static final String URL = "jdbc:derby:memory:sqlexec_" + UUID.randomUUID().toString().substring(0, 8) + ";create=true";

    /**
     * Builds a node with fixed connection settings, varying only the statement type and the query.
     */
    private static String[] sql(String type, String query) {
        return new String[] {"fire.nodes.runrdbmssql.NodeSqlExecuter", "url=" + URL, "user=app", "password=app",
            "driver=org.apache.derby.jdbc.EmbeddedDriver", "statementType=" + type, "query=" + query};
    }

    @Test
    void runsItsStatementsAndPassesTheFrameOn() throws Exception {
        String[] people = {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=id:int", "dataStr=1\n2"};
        List<String> out = new ArrayList<>();
        // The DDL node precedes the DML node in the chain so that the table exists before the
        // insert.
        Dataset<Row> df = TestWorkflows.run(TestWorkflows.chain(people, sql("DDL", "create table items (id int, name varchar(10))"),
                sql("DML", "insert into items values (1, 'pen'), (2, 'ink')")), out);
        assertEquals(2, df.count());
        // The node reports each statement it runs as Execute: followed by the SQL.
        assertTrue(out.stream().anyMatch(o -> o.contains("Execute: insert into items")), out.toString());
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL, "app", "app");
                ResultSet rs = c.createStatement().executeQuery("select id, name from items order by id")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + ":" + rs.getString(2));
            }
        }
        assertEquals(List.of("1:pen", "2:ink"), rows);
    }
}
