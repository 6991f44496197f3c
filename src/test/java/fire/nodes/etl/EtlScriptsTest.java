/*
 * Runs nodes that hand work to outside processes: Python scripts written to a temporary directory
 * for each test, shell commands, and HiveQL sent to a local Hive server. Each run collects
 * messages in an outputs list, which the tests search for script output or a "failed" entry.
 * Several nodes pass people on unchanged in count, so a count of 5 shows that the input survived
 * the node.
 */
package fire.nodes.etl;

import static fire.nodes.etl.Etl.PEOPLE;
import static fire.nodes.etl.Etl.byId;
import static fire.nodes.etl.Etl.col;
import static fire.nodes.etl.Etl.list;
import static fire.nodes.etl.Etl.node;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.LocalHiveServer;
import fire.TestWorkflows;
import fire.context.JobContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Nodes that run Python, shell commands and HiveQL outside Spark's SQL engine, each in a workflow on people.csv. */
class EtlScriptsTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Writes the lines to a file in that directory and returns its path for use in a command.
     */
    private Path script(String name, String... lines) throws IOException {
        return Files.write(dir.resolve(name), List.of(lines));
    }

    /**
     * Like Etl.run, but takes the outputs list so the test can read the messages.
     */
    private static Dataset<Row> run(List<String> outputs, String[]... nodes) throws Exception {
        return TestWorkflows.run(TestWorkflows.chain(nodes), outputs);
    }

    @Test
    void pythonNodesPipeRowsThroughScripts() throws Exception {
        Path upper = script("upper.py", "import sys", "for line in sys.stdin:", "    print(line.strip().upper())");
        // Filtering to id 1 leaves a single line for the script to uppercase.
        Dataset<Row> onDriver = run(new ArrayList<>(), PEOPLE, node("NodeRowFilter", "conditionExpr=id = 1"),
                node("NodePythonRunOnDriver", "pythonScript=python3 " + upper));
        // Each row reaches the script as bracketed, comma-separated text, and the uppercased line
        // comes back in col1.
        assertEquals(list("[1,ALICE,34,PUNE,5000.5,2020-01-15,ALICE@EXAMPLE.COM,15/01/1990]"), col(onDriver, "col1"));

        // The inline code reads each row as comma-separated values and prints id and the
        // uppercased name, which outputColNames and outputColTypes then name and type.
        Dataset<Row> piped = run(new ArrayList<>(), PEOPLE, node("NodePipePython", "outputColNames=[\"id\",\"NAME\"]",
                "outputColTypes=[\"INTEGER\",\"STRING\"]", "outputColFormats=[\"\",\"\"]",
                "code=import sys\nfor line in sys.stdin:\n    f = line.rstrip('\\n').split(',')\n    print(f[0] + ',' + f[1].upper())"));
        assertEquals(list("ALICE", "BOB", "CAROL", "DAVE", "EVE"), byId(piped, "NAME"));
        // The declared INTEGER type is applied to the printed id.
        assertEquals("integer", piped.schema().apply("id").dataType().typeName());

        // each input line is "v1,v2,...<tab>name:Type|...", each output line "v1,v2<tab>col1|col2"
        Path pandas = script("pandas.py", "import sys", "for line in sys.stdin:", "    values, schema = line.rstrip('\\n').split('\\t')",
                "    v = values.split(',')", "    print(v[0] + ',' + v[3] + '\\tid|' + schema.split('|')[3].split(':')[0])");
        // The script prints v[3], the city, and takes the name before the colon in the fourth
        // schema entry, so the columns are id and city.
        Dataset<Row> pandasOut = run(new ArrayList<>(), PEOPLE, node("NodePipePandas", "code=" + pandas));
        assertArrayEquals(new String[] {"id", "city"}, pandasOut.columns());
        assertEquals(list("Pune", "Delhi", "Pune", "Mumbai", "Delhi"), byId(pandasOut, "city"));

        List<String> outputs = new ArrayList<>();
        Path hello = script("hello.py", "print('hello from python')");
        // The script ignores its input; the node passes people on and records the script's stdout
        // in outputs.
        Dataset<Row> passed = run(outputs, PEOPLE, node("NodePythonScript", "pythonPath=python3", "pythonScript=" + hello));
        assertEquals(5, passed.count());
        assertTrue(outputs.stream().anyMatch(s -> s.contains("hello from python")), outputs.toString());
    }

    @Test
    void shellCommandRunsEachCommandAndFailsOnErrors() throws Exception {
        List<String> outputs = new ArrayList<>();
        // Commands separated by a semicolon each run, and each echo reaches outputs.
        assertEquals(5, run(outputs, PEOPLE, node("NodeShellCommand", "shellCommand=echo first-command;echo second-command")).count());
        assertTrue(outputs.stream().anyMatch(s -> s.contains("first-command")) && outputs.stream().anyMatch(s -> s.contains("second-command")), outputs.toString());

        List<String> failed = new ArrayList<>();
        // ls on a missing path exits nonzero, which must throw and log failed.
        assertThrows(Exception.class, () -> run(failed, PEOPLE, node("NodeShellCommand", "shellCommand=ls " + dir.resolve("nosuch"))));
        assertTrue(failed.stream().anyMatch(s -> s.contains("\"failed\"")), failed.toString());
    }

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void shellCommandReadsLargeOutputAndFailsByExitCode() throws Exception {
        // 200 KB of warnings on stderr, more than a pipe holds, and exit code 0
        Path noisy = script("noisy.sh", "head -c 200000 /dev/zero | tr '\\0' w >&2", "echo noisy-finished");
        List<String> outputs = new ArrayList<>();
        // If stderr went unread the script would block once the pipe filled; it must finish, and
        // its last stdout line must reach outputs.
        assertEquals(5, run(outputs, PEOPLE, node("NodeShellCommand", "shellCommand=sh " + noisy)).count());
        assertTrue(outputs.stream().anyMatch(s -> s.contains("noisy-finished")), outputs.toString());
        // false exits with code 1 and writes nothing, so the failure can only come from the exit
        // code.
        assertThrows(Exception.class, () -> run(new ArrayList<>(), PEOPLE, node("NodeShellCommand", "shellCommand=false")));
        // A program that does not exist must also fail the run.
        assertThrows(Exception.class, () -> run(new ArrayList<>(), PEOPLE, node("NodeShellCommand", "shellCommand=no-such-program-here")));
        // checkPythonSyntax is handed a command that writes 200000 bytes, more than a pipe holds,
        // and must still return; the expected result is an empty string.
        assertEquals("", NodePipePython.checkPythonSyntax("head -c 200000 /dev/zero", List.of("x")));
    }

    @Test
    void hiveQlNodesRunTheStatementThroughBeeline() throws Exception {
        List<String> outputs = new ArrayList<>();
        JobContext jc = TestWorkflows.jobContext(outputs);
        SparkSession spark = jc.session();
        // Starts a local Hive server on the test's Spark session, so the views it creates can be
        // read through spark.table.
        LocalHiveServer server = LocalHiveServer.start(spark);
        try {
            // The HQL nodes connect through this JDBC URL: the server's address plus the default
            // database.
            jc.JDBC_DB_URL = server.url() + "/default";
            // The second statement reads the global view the first one creates, so the two nodes
            // must run in this order.
            TestWorkflows.workflow(TestWorkflows.chain(PEOPLE,
                    node("NodeRunHiveQL", "hql=CREATE GLOBAL TEMPORARY VIEW hql_one AS SELECT 1 AS n"),
                    node("NodeRunHiveQLUsingBeeline", "hql=CREATE GLOBAL TEMPORARY VIEW hql_two AS SELECT n + 1 AS n FROM global_temp.hql_one"))).execute(jc);
            assertEquals(list("2"), col(spark.table("global_temp.hql_two"), "n"));
            // The HQL nodes pass the people frame on, so the context's latest frame still has 5
            // rows.
            assertEquals(5, jc.latestDataframe.count());

            // The same context is reused for a second workflow, so its stop flag is cleared first.
            jc.stopExecution = false;
            // Selecting a column that does not exist must fail the run.
            assertThrows(Exception.class, () -> TestWorkflows.workflow(TestWorkflows.chain(PEOPLE,
                    node("NodeRunHiveQL", "hql=SELECT nosuch FROM global_temp.hql_one"))).execute(jc));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
