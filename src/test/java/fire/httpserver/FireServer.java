/*
 * Starts Fire's HTTP server inside the test JVM and sends URL-encoded form POSTs to it for the
 * httpserver tests. start must come before post or stop: it sets the static url that post uses and
 * starts the server that stop shuts down through Fire.server. All requests share one HttpClient.
 */
package fire.httpserver;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.StringJoiner;

/** Test helper: Fire started in-process on a free local port, and form POSTs to it over HTTP. */
final class FireServer {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static String url;

    private FireServer() {
    }

    static void start() throws Exception {
        int port;
        // Binds port 0 to learn a free port number, then releases it for Fire.main to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Fire.main(new String[] {String.valueOf(port)});
        url = "http://127.0.0.1:" + port + "/";
    }

    static void stop() {
        Fire.server.stop(0);
    }

    /** POSTs the form key1=value1&key2=value2... (URL-encoded) and returns the answer. */
    static HttpResponse<String> post(String... keyValues) throws Exception {
        StringJoiner form = new StringJoiner("&");
        // Arguments are read as key, value pairs; for example post("f", "hello") sends "f=hello".
        // An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        // The three-minute timeout leaves room for slow calls such as those that start a Hadoop
        // file system.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded").timeout(Duration.ofMinutes(3))
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
