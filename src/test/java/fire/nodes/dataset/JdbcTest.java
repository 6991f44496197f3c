/*
 * Tests the JDBC table and query readers, the saver, the upsert and the update nodes against
 * PostgreSQL, and holds the connection and SQL helpers that JdbcIncrementalTest reuses. Setup
 * creates a three-row people table once; every table a test creates ends with the run's random
 * SUFFIX, so drop finds them all through database metadata and removes them, and
 * JdbcIncrementalTest calls it too. Results are compared as sorted comma-joined row strings: query
 * for rows read directly over JDBC, DatasetTests.rows for dataframes. The whole class is skipped
 * when FIRE_PG_URL is not set.
 */
package fire.nodes.dataset;

import static fire.TestWorkflows.chain;
import static fire.TestWorkflows.run;
import static fire.nodes.dataset.DatasetTests.PEOPLE;
import static fire.nodes.dataset.DatasetTests.arr;
import static fire.nodes.dataset.DatasetTests.node;
import static fire.nodes.dataset.DatasetTests.peopleCsv;
import static fire.nodes.dataset.DatasetTests.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;
import fire.context.JobContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.jdbc.JdbcDialects;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MetadataBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JDBC readers and savers against the local PostgreSQL named by FIRE_PG_URL (with FIRE_PG_USER, FIRE_PG_PASSWORD;
 * .ci/run starts one and sets them). Every table of a run gets a fresh suffix.
 */
class JdbcTest {

    /**
     * Null when the variable is unset; both JDBC test classes use that as their skip signal.
     */
    static final String URL = System.getenv("FIRE_PG_URL");
    static final String USER = System.getenv().getOrDefault("FIRE_PG_USER", "postgres");
    static final String PASSWORD = System.getenv().getOrDefault("FIRE_PG_PASSWORD", "");
    /**
     * The first eight characters of a random UUID, so tables of different runs on one database do
     * not clash.
     */
    static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    static final String PEOPLE_TABLE = "people_" + SUFFIX;

    private final List<String> out = new ArrayList<>();

    /**
     * Each helper opens its own connection and closes it when done.
     */
    static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, USER, PASSWORD);
    }

    /** Runs the statements on the database. */
    static void sql(String... statements) throws Exception {
        // Statements run in order on one statement; with JDBC's default auto-commit each commits
        // before the next, so a failing statement stops the rest and leaves earlier ones applied.
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    /** The rows of a query, comma-joined, sorted. */
    static List<String> query(String q) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(q)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> cells = new ArrayList<>();
                for (int i = 1; i <= n; i++) {
                    // String.valueOf turns SQL NULL into "null", matching how dataframe rows
                    // print.
                    cells.add(String.valueOf(rs.getObject(i)));
                }
                result.add(String.join(",", cells));
            }
        }
        // Natural string order, so results do not depend on row order; it compares text, so
        // "10,..." sorts before "2,...".
        result.sort(null);
        return result;
    }

    /** The connection fields every JDBC node takes. */
    static String[] conn(String... more) {
        // Connection fields come first and the extra fields are appended, all as key=value strings
        // for node.
        List<String> f = new ArrayList<>(List.of("url=" + URL, "driver=org.postgresql.Driver", "user=" + USER,
            "password=" + PASSWORD));
        f.addAll(List.of(more));
        return f.toArray(new String[0]);
    }

    static String[] jdbcNode(String cls, String... fields) {
        return node(cls, conn(fields));
    }

    @BeforeAll
    static void tables() throws Exception {
        Assumptions.assumeTrue(URL != null, "FIRE_PG_URL is not set: no PostgreSQL to run the JDBC nodes against");
        // Bob's age is NULL so every round trip also checks null handling.
        sql("CREATE TABLE " + PEOPLE_TABLE + " (id integer primary key, name text, age integer, city text)",
            "INSERT INTO " + PEOPLE_TABLE + " VALUES (1, 'Ann', 34, 'Paris'), (2, 'Bob', NULL, 'Rome'), (3, 'Cid', 45, 'Oslo')");
    }

    @AfterAll
    static void drop() throws Exception {
        // Checked because this runs even when the class was skipped, and JdbcIncrementalTest calls
        // it directly.
        if (URL != null) {
            try (Connection c = connect(); Statement s = c.createStatement();
                 ResultSet rs = c.getMetaData().getTables(null, "public", "%" + SUFFIX, null)) {
                // Names are all read before any table is dropped, so the drops run after the
                // metadata result set is fully read.
                List<String> names = new ArrayList<>();
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME"));
                }
                for (String t : names) {
                    s.execute("DROP TABLE " + t);
                }
            }
        }
    }

    @Test
    void saveJdbcWritesTheRowsThatTheTableReaderReadsBack() throws Exception {
        String table = "saved_" + SUFFIX;
        // Overwrite mode lets the saver create the table, which is then checked both by direct SQL
        // and by reading it back with the table reader.
        run(chain(peopleCsv(), jdbcNode("fire.nodes.save.NodeSaveJDBC1", "table=" + table, "saveMode=Overwrite")), out);
        assertEquals(PEOPLE, query("SELECT id, name, age, city FROM " + table));
        Dataset<Row> back = run(chain(jdbcNode("fire.nodes.dataset.NodeDatasetJDBC", "dbtable=" + table)), out);
        assertEquals(PEOPLE, rows(back, "id", "name", "age", "city"));
    }

    @Test
    void tableReaderUsingConnection() throws Exception {
        Dataset<Row> df = run(chain(jdbcNode("fire.nodes.dataset.NodeDatasetJDBCUsingConnection", "dbtable=" + PEOPLE_TABLE,
            "fetchsize=10")), out);
        assertEquals(PEOPLE, rows(df, "id", "name", "age", "city"));
    }

    @Test
    void queryReadersUsingConnection() throws Exception {
        String q = "query=SELECT id, name FROM " + PEOPLE_TABLE + " WHERE age IS NULL OR id = 3";
        // Two query reader nodes get the same query; the second also runs a session init
        // statement, which must not change the result.
        Dataset<Row> scala = run(chain(jdbcNode("fire.nodes.dataset.NodeJDBCQueryUsingConnection", q)), out);
        assertEquals(List.of("2,Bob", "3,Cid"), rows(scala));
        Dataset<Row> java = run(chain(jdbcNode("fire.nodes.dataset.NodeJDBCQueryUsingConnection2", q,
            "sessionInitStatement=SET TIME ZONE 'UTC'")), out);
        assertEquals(List.of("2,Bob", "3,Cid"), rows(java));
    }

    @Test
    void upsertUpdatesRowsWithTheKeyAndInsertsTheOthers() throws Exception {
        String table = "upsert_" + SUFFIX;
        sql("CREATE TABLE " + table + " (id integer primary key, name text, age integer, city text)",
            "INSERT INTO " + table + " VALUES (1, 'Old', 10, 'Lyon'), (9, 'Zed', 90, 'Bern')");
        // The key is given as "ID" while the column is id; the result shows it still matches.
        run(chain(peopleCsv(), jdbcNode("fire.nodes.save.NodeUpsertJDBC", "table=" + table,
            "primaryKeyColumn=" + arr("ID"))), out);
        // Row 1 is replaced by the CSV values, 2 and 3 are inserted, and 9, absent from the CSV,
        // is kept.
        assertEquals(List.of("1,Ann,34,Paris", "2,Bob,null,Rome", "3,Cid,45,Oslo", "9,Zed,90,Bern"),
            query("SELECT id, name, age, city FROM " + table));
    }

    @Test
    void updateSetsTheChosenColumnsOfRowsWithTheKey() throws Exception {
        String table = "update_" + SUFFIX;
        sql("CREATE TABLE " + table + " (id integer primary key, name text, age integer, city text)",
            "INSERT INTO " + table + " VALUES (1, 'Old', 10, 'Lyon'), (2, 'Bob', 20, NULL), (4, 'Dee', 40, 'Kyiv')");
        // Only city and age of rows whose id matches are set: row 1 keeps name Old, CSV row 3 is
        // not inserted, row 4 is untouched.
        run(chain(peopleCsv(), jdbcNode("fire.nodes.save.NodeUpdateJDBC", "table=" + table,
            "primaryKeyColumn=" + arr("id"), "updateColumn=" + arr("city", "age"))), out);
        assertEquals(List.of("1,Old,34,Paris", "2,Bob,null,Rome", "4,Dee,40,Kyiv"),
            query("SELECT id, name, age, city FROM " + table));
    }

    @Test
    void previewRunsReadTheTopRowsAndRegisterTheDialects() throws Exception {
        JobContext jc = TestWorkflows.jobContext(out);
        // A locally synchronous run reads only the top rows; numRowsForLocallySynchronous caps
        // them at 2.
        jc.runningOn = JobContext.RUNNING_LOCALLY_SYNCHRONOUS;
        jc.numRowsForLocallySynchronous = 2;
        TestWorkflows.workflow(chain(jdbcNode("fire.nodes.dataset.NodeDatasetJDBC", "dbtable=" + PEOPLE_TABLE))).execute(jc);
        assertEquals(2, jc.latestDataframe.count());

        jc = TestWorkflows.jobContext(out);
        jc.runningOn = JobContext.RUNNING_LOCALLY_SYNCHRONOUS;
        // A new context without the cap; selective sampling keeps only rows matching the
        // expression.
        TestWorkflows.workflow(chain(jdbcNode("fire.nodes.dataset.NodeDatasetJDBCUsingConnection",
            "dbtable=" + PEOPLE_TABLE, "dataSampling=Selective", "selectiveSamplingExpression=age > 40"))).execute(jc);
        assertEquals(List.of("3,Cid,45,Oslo"), rows(jc.latestDataframe));
        // These dialects are checked after the runs above: the Trino one maps a zoned timestamp to
        // TimestampType and the Databricks one quotes identifiers with backticks.
        assertEquals(DataTypes.TimestampType, JdbcDialects.get("jdbc:trino://h:8080/c")
            .getCatalystType(Types.OTHER, "timestamp(3) with time zone", 0, new MetadataBuilder()).get());
        assertEquals("`a b`", JdbcDialects.get("jdbc:databricks://h:443/default").quoteIdentifier("a b"));
    }

    @Test
    void badTablesAndKeysAreReportedFailures() throws Exception {
        // The missing table must fail the run and also be reported to out as a failed state
        // carrying the database message.
        Exception e = assertThrows(Exception.class,
            () -> run(chain(jdbcNode("fire.nodes.dataset.NodeDatasetJDBC", "dbtable=missing_" + SUFFIX)), out));
        assertTrue(e.getMessage().contains("does not exist"), e.getMessage());
        assertTrue(out.stream().anyMatch(o -> o.contains("\"state\":\"failed\"") && o.contains("does not exist")));

        // A key column the data does not have, and an empty key list, must each fail before
        // writing.
        e = assertThrows(Exception.class, () -> run(chain(peopleCsv(), jdbcNode("fire.nodes.save.NodeUpsertJDBC",
            "table=" + PEOPLE_TABLE, "primaryKeyColumn=" + arr("code"))), out));
        assertTrue(e.getMessage().contains("primary key"), e.getMessage());
        e = assertThrows(Exception.class, () -> run(chain(peopleCsv(), jdbcNode("fire.nodes.save.NodeUpdateJDBC",
            "table=" + PEOPLE_TABLE, "primaryKeyColumn=[]")), out));
        assertEquals("PrimaryKeyColumn is not declared", e.getMessage());
        // After the failed writes the people table still holds its original rows.
        assertEquals(PEOPLE, query("SELECT id, name, age, city FROM " + PEOPLE_TABLE));
    }
}
