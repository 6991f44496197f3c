/*
 * Stand-in for the socket server that fire.execute.PostSparkSubmitToFireServerWorkflowFile sends its
 * spark-submit line to (that server is not part of this tree). For each connection it reads one line,
 * keeps and prints it, answers two lines and closes the connection, which ends the client's reply loop.
 * It does not run the command. Setting: the port (first argument, default 4444).
 *
 * Start: java stubs/fire/stubs/StandInSubmitServer.java [port]
 */
package fire.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInSubmitServer {

    private final ServerSocket socket;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public StandInSubmitServer(int port) throws IOException {
        socket = new ServerSocket(port);
        Thread t = new Thread(this::serve, "stand-in-submit-server");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        StandInSubmitServer s = new StandInSubmitServer(args.length > 0 ? Integer.parseInt(args[0]) : 4444);
        System.out.println("Stand-in submit server on port " + s.port());
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The command lines received, in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                String line = in.readLine();
                received.add(line);
                System.out.println("Received: " + line);
                out.println("Received: " + line);
                out.println("Accepted");
            } catch (IOException e) {
                if (!socket.isClosed())
                    System.err.println("Stand-in submit server: " + e);
            }
        }
    }
}
