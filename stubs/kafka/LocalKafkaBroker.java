/*
 * Starts a real Kafka broker on this machine for the streaming nodes and KafkaStringConsumerNew (not a stand-in:
 * the broker of org.apache.kafka:kafka_2.12 3.4.1, the version of the kafka-clients that Spark 3.5.1 brings). It
 * runs in KRaft mode as one node that is both broker and controller, listens on 127.0.0.1, formats its log
 * directory (under target/ by default) on first start, and creates topics on first use. Tests start it in-process
 * with start(); from the command line (see README.md, "Stand-ins"):
 *
 *   java -cp target/test-classes:target/classes:$(cat target/cp.txt) stubs.kafka.LocalKafkaBroker
 *        [--port 9092] [--log-dir target/kafka]
 *
 * It prints the bootstrap servers ("127.0.0.1:9092") and runs until killed.
 */
package stubs.kafka;

import java.io.File;
import java.io.PrintStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.server.MetaProperties;
import kafka.tools.StorageTool;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.common.MetadataVersion;

import scala.Option;
import scala.collection.JavaConverters;

public final class LocalKafkaBroker implements AutoCloseable {

    private static final int NODE_ID = 1;

    private final KafkaRaftServer server;
    private final String bootstrapServers;

    private LocalKafkaBroker(KafkaRaftServer server, String bootstrapServers) {
        this.server = server;
        this.bootstrapServers = bootstrapServers;
    }

    /** host:port of the broker, for bootstrap.servers. */
    public String bootstrapServers() {
        return bootstrapServers;
    }

    /** Starts a broker on a free port (port 0) or the given one, with its data in logDir. */
    public static LocalKafkaBroker start(int port, File logDir) throws Exception {
        if (port == 0) {
            port = freePort();
        }
        int controllerPort = freePort();
        String dir = logDir.getAbsolutePath();

        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", String.valueOf(NODE_ID));
        p.put("controller.quorum.voters", NODE_ID + "@127.0.0.1:" + controllerPort);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        p.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("inter.broker.listener.name", "PLAINTEXT");
        p.put("log.dirs", dir);
        p.put("num.partitions", "1");
        p.put("auto.create.topics.enable", "true");
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        KafkaConfig config = KafkaConfig.fromProps(p, false);

        // KRaft needs a formatted log directory (meta.properties with a cluster id); a formatted one is kept.
        if (!new File(logDir, "meta.properties").exists()) {
            logDir.mkdirs();
            PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
            StorageTool.formatCommand(quiet,
                    JavaConverters.asScalaBuffer(Collections.singletonList(dir)).toSeq(),
                    new MetaProperties(Uuid.randomUuid().toString(), NODE_ID), MetadataVersion.latest(), true);
        }

        KafkaRaftServer server = new KafkaRaftServer(config, Time.SYSTEM, Option.empty());
        server.startup();
        return new LocalKafkaBroker(server, "127.0.0.1:" + port);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() {
        server.shutdown();
        server.awaitShutdown();
    }

    public static void main(String[] args) throws Exception {
        int port = 9092;
        File logDir = new File("target/kafka");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--log-dir")) {
                logDir = new File(args[i + 1]);
            }
        }
        LocalKafkaBroker broker = start(port, logDir);
        Runtime.getRuntime().addShutdownHook(new Thread(broker::close));
        System.out.println(broker.bootstrapServers());
        broker.server.awaitShutdown();
    }
}
