package fire.httpserver;

/** Resolves the directory holding the cluster's core-site.xml and hdfs-site.xml. */
public class HadoopConfUtil {

	/**
	 * The configured hadoop_HADOOP_CONF_DIR, or the HADOOP_CONF_DIR environment variable when the
	 * setting is blank, or "" when neither is set.
	 */
	public static String getHadoopConfDir(ConfigurationService configurationService) {
		String dir = configurationService.hadoop_HADOOP_CONF_DIR;
		if (dir == null || dir.trim().isEmpty()) {
			dir = System.getenv("HADOOP_CONF_DIR");
		}
		return dir == null ? "" : dir.trim();
	}
}
