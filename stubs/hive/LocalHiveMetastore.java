/*
 * Starts a real Hive metastore (thrift) on this machine for the Iceberg nodes' hive catalog (not a stand-in: the
 * metastore of org.apache.hive:hive-metastore 2.3.9, the version Spark 3.5.1 brings). It keeps its catalog in an
 * embedded Derby database (with the lock tables of its transaction store, which Iceberg's commits use) under the
 * given directory (under target/ in the tests) and listens on 127.0.0.1 on a free port. Tests start it with
 * start(dir), which runs main in a child JVM (Hive's metastore keeps static state, which must not meet the tests'
 * own Hive catalog in one JVM) that ends with the test JVM.
 */
package stubs.hive;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.txn.TxnDbUtil;
import org.apache.hadoop.hive.shims.ShimLoader;

public final class LocalHiveMetastore {

    private LocalHiveMetastore() {
    }

    /** Starts a metastore with its Derby database in dir; returns its URI, thrift://127.0.0.1:port. */
    public static String start(File dir) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        dir.mkdirs();
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-opens")) {
                cmd.add(arg);
            }
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(LocalHiveMetastore.class.getName());
        cmd.add(dir.getAbsolutePath());
        cmd.add(String.valueOf(port));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(dir, "metastore.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 1200 && process.isAlive(); i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return "thrift://127.0.0.1:" + port;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IllegalStateException("Hive metastore did not start on port " + port + ", see " + dir + "/metastore.log");
    }

    /** Arguments: the directory for Derby and the warehouse, and the port. Runs until it is stopped. */
    public static void main(String[] args) throws Throwable {
        File dir = new File(args[0]);
        System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getAbsolutePath());
        HiveConf conf = new HiveConf();
        conf.setVar(HiveConf.ConfVars.METASTORECONNECTURLKEY,
                "jdbc:derby:;databaseName=" + new File(dir, "metastore_db").getAbsolutePath() + ";create=true");
        conf.setVar(HiveConf.ConfVars.METASTOREWAREHOUSE, new File(dir, "warehouse").getAbsolutePath());
        conf.setVar(HiveConf.ConfVars.METASTOREURIS, "");
        conf.setBoolVar(HiveConf.ConfVars.METASTORE_SCHEMA_VERIFICATION, false);
        conf.setBoolean("datanucleus.schema.autoCreateAll", true);
        // Iceberg takes a metastore lock for each commit: the lock tables of Hive's transaction store
        TxnDbUtil.setConfValues(conf);
        TxnDbUtil.prepDb(conf);
        HiveMetaStore.startMetaStore(Integer.parseInt(args[1]), ShimLoader.getHadoopThriftAuthBridge(), conf);
    }
}
