/*
 * Starts S3Proxy on a free local port and holds it open until closed, so callers use it with
 * try-with-resources. It copies the settings file with the endpoint set to that port, launches the
 * jar in a separate JVM, and polls the port until the server answers. Only then does it set
 * fire.s3.endpoint. close clears that property, stops the process and waits for it to end.
 */
package fire.nodes.pgp;

import com.amazonaws.services.s3.AmazonS3;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * S3Proxy (target/s3proxy/s3proxy.jar, settings from stubs/s3proxy.properties) in its own JVM on a free port, with the
 * setting fire.s3.endpoint pointing at it while it runs.
 */
public final class LocalS3 implements AutoCloseable {

    /**
     * The S3Proxy JVM, destroyed in close.
     */
    private final Process process;
    private final String endpoint;

    private LocalS3(Process process, String endpoint) {
        this.process = process;
        this.endpoint = endpoint;
    }

    public static LocalS3 start() throws Exception {
        int port;
        // Binding port 0 makes the OS choose a free port; the socket is closed again so S3Proxy
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("stubs/s3proxy.properties")) {
            props.load(in);
        }
        String endpoint = "http://127.0.0.1:" + port;
        // Only the endpoint is overridden; every other setting comes from the stubs file.
        props.setProperty("s3proxy.endpoint", endpoint);
        Path dir = Path.of("target", "s3proxy");
        Files.createDirectories(dir);
        // The config and log file names carry the port, so two instances running at once keep
        // separate files.
        Path conf = dir.resolve("s3proxy-" + port + ".properties");
        try (OutputStream out = new FileOutputStream(conf.toFile())) {
            props.store(out, null);
        }
        // Uses the java binary of the running JVM with a 256 MB heap, and sends both stdout and
        // stderr into the per-port log.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx256m",
                "-jar", dir.resolve("s3proxy.jar").toString(), "--properties", conf.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("s3proxy-" + port + ".log").toFile()).start();
        // Polls every 200 ms for up to 60 seconds. A refused connection means the server is not
        // listening yet; if the process has died or time has run out, it is killed and the error
        // points at the log.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                    p.destroyForcibly();
                    throw new IllegalStateException("S3Proxy did not start, see target/s3proxy/s3proxy-" + port + ".log");
                }
                Thread.sleep(200);
            }
        }
        // The property is set only once the port answers, so jobs never pick up an endpoint that
        // is not serving.
        System.setProperty("fire.s3.endpoint", endpoint);
        return new LocalS3(p, endpoint);
    }

    public String endpoint() {
        return endpoint;
    }

    /** A client of this endpoint (the one the jobs make). */
    public AmazonS3 client() {
        return AwsEndpoints.s3();
    }

    @Override
    public void close() throws Exception {
        // The property is cleared before stopping, so no later client is pointed at the stopped
        // server; waitFor returns once the process has ended.
        System.clearProperty("fire.s3.endpoint");
        process.destroy();
        process.waitFor();
    }
}
