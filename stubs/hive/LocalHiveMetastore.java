/*
 * Starts a real Hive metastore (thrift) on this machine for the Iceberg nodes' hive catalog (not a stand-in: the
 * metastore of org.apache.hive:hive-metastore 2.3.9, the version Spark 3.5.1 brings). It keeps its catalog in an
 * embedded Derby database (with the lock tables of its transaction store, which Iceberg's commits use) under the
 * given directory (under target/ in the tests), listens on 127.0.0.1 on a free port, and runs in a daemon thread
 * until the JVM ends. Tests start it in-process with start(dir).
 */
package stubs.hive;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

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
        int listenPort = port;
        Thread t = new Thread(() -> {
            try {
                HiveMetaStore.startMetaStore(listenPort, ShimLoader.getHadoopThriftAuthBridge(), conf);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, "local-hive-metastore");
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return "thrift://127.0.0.1:" + port;
            } catch (java.io.IOException notYet) {
                if (!t.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Hive metastore did not start on port " + port);
    }
}
