/*
 * Stand-in for the Amazon Redshift Data API (it is not AWS, and not Redshift), for fire.nodes.redshift.NodeExecuteRedShiftStmt.
 * It answers the two calls the node makes (JSON 1.1 protocol: POST / with X-Amz-Target: RedshiftData.<Operation>):
 * ExecuteStatement runs the SQL on a local PostgreSQL database (the request's Database on the server given at start)
 * and keeps its outcome under a new id; DescribeStatement reports that outcome (FINISHED with the rows affected or
 * returned, or FAILED with the database's error). The cluster identifier and db user are recorded, not checked;
 * request signatures are not checked. The AWS SDK v2 reaches it through its setting aws.endpointUrlRedshiftData (or
 * AWS_ENDPOINT_URL_REDSHIFT_DATA), its URL.
 *
 * Start: java -cp "$(cat target/cp.txt)" stubs/fire/stubs/StandInRedshiftData.java [port 8095]
 *        [jdbc:postgresql://localhost:55432/] [user postgres] [password]
 */
package fire.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInRedshiftData {

    private final HttpServer server;
    private final String jdbcPrefix;
    private final String user;
    private final String password;
    private final Map<String, JsonObject> statements = new ConcurrentHashMap<>();

    /** jdbcPrefix is the server's JDBC URL up to the database name, e.g. jdbc:postgresql://localhost:55432/ */
    public StandInRedshiftData(int port, String jdbcPrefix, String user, String password) throws IOException {
        this.jdbcPrefix = jdbcPrefix;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        StandInRedshiftData s = new StandInRedshiftData(port, args.length > 1 ? args[1] : "jdbc:postgresql://localhost:55432/",
                args.length > 2 ? args[2] : "postgres", args.length > 3 ? args[3] : "");
        System.out.println("Redshift Data API stand-in: -Daws.endpointUrlRedshiftData=" + s.endpoint());
    }

    /** The URL for aws.endpointUrlRedshiftData. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        if (target.equals("RedshiftData.ExecuteStatement")) {
            reply(ex, 200, execute(req).toString());
        } else if (target.equals("RedshiftData.DescribeStatement")) {
            JsonObject st = req.has("Id") ? statements.get(req.get("Id").getAsString()) : null;
            if (st == null) {
                reply(ex, 400, error("ResourceNotFoundException", "Query does not exist."));
            } else {
                reply(ex, 200, st.toString());
            }
        } else {
            reply(ex, 400, error("UnknownOperationException", "Only ExecuteStatement and DescribeStatement are served here"));
        }
    }

    private JsonObject execute(JsonObject req) {
        String id = UUID.randomUUID().toString();
        String sql = req.get("Sql").getAsString();
        JsonObject st = new JsonObject();
        st.addProperty("Id", id);
        st.addProperty("QueryString", sql);
        st.addProperty("ClusterIdentifier", req.has("ClusterIdentifier") ? req.get("ClusterIdentifier").getAsString() : "");
        st.addProperty("Database", req.get("Database").getAsString());
        st.addProperty("DbUser", req.has("DbUser") ? req.get("DbUser").getAsString() : "");
        st.addProperty("CreatedAt", System.currentTimeMillis() / 1000.0);
        try (Connection c = DriverManager.getConnection(jdbcPrefix + req.get("Database").getAsString(), user, password);
             Statement s = c.createStatement()) {
            boolean rs = s.execute(sql);
            long rows = 0;
            if (rs) {
                try (ResultSet r = s.getResultSet()) {
                    while (r.next()) rows++;
                }
            } else {
                rows = s.getUpdateCount();
            }
            st.addProperty("Status", "FINISHED");
            st.addProperty("HasResultSet", rs);
            st.addProperty("ResultRows", rows);
        } catch (SQLException e) {
            st.addProperty("Status", "FAILED");
            st.addProperty("Error", String.valueOf(e.getMessage()));
        }
        statements.put(id, st);
        JsonObject resp = new JsonObject();
        resp.addProperty("Id", id);
        resp.add("ClusterIdentifier", st.get("ClusterIdentifier"));
        resp.add("Database", st.get("Database"));
        resp.add("DbUser", st.get("DbUser"));
        resp.add("CreatedAt", st.get("CreatedAt"));
        return resp;
    }

    private static String error(String type, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("__type", type);
        o.addProperty("message", message);
        return o.toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
