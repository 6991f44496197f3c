package fire;

import java.net.ServerSocket;
import java.util.concurrent.FutureTask;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;

/** Test helper: Spark's HiveServer2 over a session's Hive catalog, on a free local port. */
public final class LocalHiveServer {

    public final int port;
    private final HiveThriftServer2 server;

    private LocalHiveServer(int port, HiveThriftServer2 server) {
        this.port = port;
        this.server = server;
    }

    public static LocalHiveServer start(SparkSession spark) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        spark.sparkContext().conf().set("spark.hadoop.hive.server2.thrift.port", String.valueOf(port));
        spark.sparkContext().hadoopConfiguration().set("hive.server2.thrift.port", String.valueOf(port));
        // Started on a thread of its own: the server takes the Hive settings of a Hive SessionState already attached to
        // the calling thread (left there by earlier Hive catalog calls), whose port is the default 10000.
        FutureTask<HiveThriftServer2> start = new FutureTask<>(() -> HiveThriftServer2.startWithContext(spark.sqlContext()));
        new Thread(start, "hive-server-start").start();
        return new LocalHiveServer(port, start.get());
    }

    /** jdbc:hive2://localhost:port, without a database. */
    public String url() {
        return "jdbc:hive2://localhost:" + port;
    }

    public void stop() {
        server.stop();
    }
}
