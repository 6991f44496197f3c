/*
 * Stand-in for AWS Secrets Manager (it is not AWS), for the PGP jobs (fire.nodes.pgp.NodePGPDecrypt,
 * fire.samplecode.pgp.PGPDecryption). It answers GetSecretValue, the one call they make (JSON 1.1 protocol: POST /
 * with X-Amz-Target: secretsmanager.GetSecretValue and {"SecretId": name}), from local values: the secret named N is
 * the text of the file N in its secrets folder, read at each call. A name with no file gets
 * ResourceNotFoundException, as from AWS; request signatures are not checked. The code reaches it through the
 * setting fire.secretsmanager.endpoint (or FIRE_SECRETSMANAGER_ENDPOINT), its URL.
 *
 * Start: java stubs/fire/stubs/StandInSecretsManager.java [port 8093] [secretsFolder]
 */
package fire.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInSecretsManager {

    private static final Pattern SECRET_ID = Pattern.compile("\"SecretId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final Path secrets;

    public StandInSecretsManager(int port, Path secretsFolder) throws IOException {
        this.secrets = secretsFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        Path folder = Path.of(args.length > 1 ? args[1] : "target/secrets");
        StandInSecretsManager s = new StandInSecretsManager(port, folder);
        System.out.println("Secrets Manager stand-in: -Dfire.secretsmanager.endpoint=" + s.endpoint() + " (secrets: the files in "
                + folder.toAbsolutePath() + ")");
    }

    /** The URL for fire.secretsmanager.endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = SECRET_ID.matcher(body);
        if (!"POST".equals(ex.getRequestMethod()) || !target.equals("secretsmanager.GetSecretValue")) {
            reply(ex, 400, error("UnknownOperationException", "Only GetSecretValue is served here"));
        } else if (!m.find()) {
            reply(ex, 400, error("InvalidParameterException", "SecretId is required"));
        } else {
            String name = m.group(1).replaceAll("\\\\(.)", "$1");
            Path file = name.isEmpty() || name.contains("/") ? null : secrets.resolve(name);
            if (file == null || !Files.isRegularFile(file)) {
                reply(ex, 400, error("ResourceNotFoundException", "Secrets Manager can't find the specified secret."));
            } else {
                reply(ex, 200, "{\"ARN\":" + json("arn:aws:secretsmanager:us-east-1:000000000000:secret:" + name)
                        + ",\"Name\":" + json(name) + ",\"SecretString\":" + json(Files.readString(file))
                        + ",\"VersionId\":\"00000000-0000-0000-0000-000000000001\",\"VersionStages\":[\"AWSCURRENT\"],"
                        + "\"CreatedDate\":" + Files.getLastModifiedTime(file).toMillis() / 1000 + "}");
            }
        }
    }

    private static String error(String type, String message) {
        return "{\"__type\":" + json(type) + ",\"message\":" + json(message) + "}";
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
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
