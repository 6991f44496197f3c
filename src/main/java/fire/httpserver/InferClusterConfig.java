package fire.httpserver;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fills cluster settings that can be read from the server's environment. */
public class InferClusterConfig {
	private static final Logger logger = LoggerFactory.getLogger(InferClusterConfig.class);

	/**
	 * Sets hadoop_HADOOP_CONF_DIR from HADOOP_CONF_DIR, YARN_CONF_DIR, $HADOOP_HOME/etc/hadoop or
	 * /etc/hadoop/conf (the first existing directory); from its core-site.xml, hdfs_namenodeURI
	 * (fs.defaultFS) and kerberos_enabled (hadoop.security.authentication) when they are set there;
	 * and spark_submit from $SPARK_HOME/bin/spark-submit when that file exists. Settings with
	 * nothing to infer from are left unchanged.
	 */
	public static void infer(ConfigurationService configurationService) {
		String hadoopHome = System.getenv("HADOOP_HOME");
		String[] candidates = new String[] { System.getenv("HADOOP_CONF_DIR"), System.getenv("YARN_CONF_DIR"),
				hadoopHome == null ? null : hadoopHome + "/etc/hadoop", "/etc/hadoop/conf" };
		for (String dir : candidates) {
			if (dir != null && !dir.trim().isEmpty() && new File(dir.trim()).isDirectory()) {
				configurationService.hadoop_HADOOP_CONF_DIR = dir.trim();
				break;
			}
		}

		File coreSite = new File(configurationService.hadoop_HADOOP_CONF_DIR, "core-site.xml");
		if (coreSite.isFile()) {
			Configuration conf = new Configuration(false);
			conf.addResource(new Path(coreSite.getAbsolutePath()));
			String defaultFS = conf.get("fs.defaultFS");
			if (defaultFS != null && !defaultFS.trim().isEmpty()) {
				configurationService.hdfs_namenodeURI = defaultFS.trim();
			}
			String authentication = conf.get("hadoop.security.authentication");
			if (authentication != null) {
				configurationService.kerberos_enabled = "kerberos".equalsIgnoreCase(authentication.trim());
			}
		}

		String sparkHome = System.getenv("SPARK_HOME");
		if (sparkHome != null && new File(sparkHome, "bin/spark-submit").isFile()) {
			configurationService.spark_submit = new File(sparkHome, "bin/spark-submit").getPath();
		}
		logger.info("Inferred hadoop conf dir " + configurationService.hadoop_HADOOP_CONF_DIR + ", namenode "
				+ configurationService.hdfs_namenodeURI + ", kerberos " + configurationService.kerberos_enabled);
	}
}
