/*
 * Launches a private clickhouse-server process once for the class, with a generated config on free
 * loopback ports and all its files in a temporary folder. The test then runs a workflow that reads
 * people.csv and saves it through NodeSaveClickHouse. It reads back the column types, table engine
 * and rows through the server's HTTP interface via query. It also checks that a second run appends
 * rows and that a wrong password fails with a message about the password. start must finish before
 * any test; stop ends the process and deletes the folder.
 */
package fire.nodes.clickhouse;

import static fire.TestWorkflows.chain;
import static fire.TestWorkflows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NodeSaveClickHouse against a real ClickHouse server (Debian's clickhouse-server), started here on free ports with
 * its data in a temporary folder, user default with password "secret".
 */
class ClickHouseTest {

    /**
     * When no executable exists at this path, start's assumption skips every test in the class.
     */
    static final String SERVER = "/usr/sbin/clickhouse-server";
    /**
     * Shared across the class: start sets these, query reads httpPort, and stop reads server and
     * dir.
     */
    static Process server;
    static Path dir;
    static int httpPort;

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed on return so the server
     * can bind that port itself.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Assumptions.assumeTrue(Files.isExecutable(Path.of(SERVER)), "no clickhouse-server (Debian package clickhouse-server)");
        dir = Files.createTempDirectory("clickhouse");
        httpPort = freePort();
        // Every path the server writes (logs, data, tmp, user files, format schemas) lies inside
        // dir, and it listens only on 127.0.0.1. The TCP port gets its own freePort() call, but
        // the tests only use the HTTP port.
        Files.writeString(dir.resolve("config.xml"), "<?xml version=\"1.0\"?><yandex>"
            + "<logger><level>warning</level><log>" + dir + "/server.log</log><errorlog>" + dir + "/server.err.log</errorlog></logger>"
            + "<http_port>" + httpPort + "</http_port><tcp_port>" + freePort() + "</tcp_port><listen_host>127.0.0.1</listen_host>"
            + "<path>" + dir + "/data/</path><tmp_path>" + dir + "/tmp/</tmp_path><user_files_path>" + dir + "/files/</user_files_path>"
            + "<format_schema_path>" + dir + "/schemas/</format_schema_path><mark_cache_size>5368709</mark_cache_size>"
            + "<users_config>users.xml</users_config><default_profile>default</default_profile><default_database>default</default_database>"
            + "</yandex>");
        Files.writeString(dir.resolve("users.xml"), "<?xml version=\"1.0\"?><yandex><profiles><default/></profiles>"
            + "<users><default><password>secret</password><networks><ip>127.0.0.1</ip></networks><profile>default</profile>"
            + "<quota>default</quota></default></users><quotas><default/></quotas></yandex>");
        // Server output goes to dir/out, which the start-failure message points to through dir.
        server = new ProcessBuilder(SERVER, "--config-file=" + dir.resolve("config.xml")).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out").toFile()).start();
        // Polls SELECT 1 every 200 ms for up to 30 seconds, and gives up early if the process has
        // already exited.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                query("SELECT 1");
                return;
            } catch (Exception notYet) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("clickhouse-server did not start, see " + dir, notYet);
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // server is null when the assumption skipped start before launch, so there is nothing to
        // stop or delete.
        if (server != null) {
            server.destroy();
            server.waitFor();
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order puts each file before its parent directory, so every directory is
                // already empty when its delete runs.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** The answer of the server's HTTP interface to q, as tab-separated text. */
    static String query(String q) throws Exception {
        // The SQL is URL-encoded into the query parameter, and the credentials travel as URL
        // parameters, as the HTTP interface accepts them.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
            + httpPort + "/?user=default&password=secret&query=" + URLEncoder.encode(q, StandardCharsets.UTF_8))).build(),
            HttpResponse.BodyHandlers.ofString());
        // Any non-200 status becomes an exception carrying the server's error text; start's
        // polling loop treats that as "not ready yet".
        if (r.statusCode() != 200) {
            throw new IllegalStateException(r.body());
        }
        return r.body();
    }

    /**
     * Returns a new array on each call; unlike the other tests' people sources, age is declared
     * DOUBLE here.
     */
    static String[] people() {
        return new String[] {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/fire/nodes/dataset/people.csv",
            "outputColNames=[\"id\",\"name\",\"age\",\"city\"]", "outputColTypes=[\"INTEGER\",\"STRING\",\"DOUBLE\",\"STRING\"]",
            "outputColFormats=[\"\",\"\",\"\",\"\"]"};
    }

    @Test
    void saveCreatesTheTableFromTheGeneratedDdlAndAppendsTheRows() throws Exception {
        String url = "url=jdbc:clickhouse://127.0.0.1:" + httpPort + "/default?compress=0";
        // Index 4 holds the password field, which the last part of the test overwrites.
        String[] save = {"fire.nodes.clickhouse.NodeSaveClickHouse", url, "table=default.people", "user=default",
            "password=secret", "driverName=ru.yandex.clickhouse.ClickHouseDriver"};
        run(chain(people(), save), new ArrayList<>());
        // Each column is expected as Nullable of its mapped type: INTEGER maps to Int32, STRING to
        // String and DOUBLE to Float64.
        assertEquals("id\tNullable(Int32)\nname\tNullable(String)\nage\tNullable(Float64)\ncity\tNullable(String)\n",
            query("SELECT name, type FROM system.columns WHERE database = 'default' AND table = 'people'"));
        assertEquals("MergeTree", query("SELECT engine FROM system.tables WHERE name = 'people'").trim());
        // The output is tab-separated, and \N is how ClickHouse writes a NULL as text, here Bob's
        // empty age.
        assertEquals("1\tAnn\t34\tParis\n2\tBob\t\\N\tRome\n3\tCid\t45\tOslo\n", query("SELECT * FROM default.people ORDER BY id"));
        // The second run finds the table already there and appends, so 3 + 3 = 6 rows.
        run(chain(people(), save), new ArrayList<>());
        assertEquals("6", query("SELECT count() FROM default.people").trim());

        save[4] = "password=wrong";
        Exception e = assertThrows(Exception.class, () -> run(chain(people(), save), new ArrayList<>()));
        Throwable t = e;
        // The password check is made on the innermost cause, where the server's authentication
        // error is expected to sit.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        assertTrue(String.valueOf(t.getMessage()).toLowerCase().contains("password"), String.valueOf(t));
    }
}
