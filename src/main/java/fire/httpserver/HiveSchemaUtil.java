package fire.httpserver;

import fire.context.JobContext;
import fire.hive.HiveUtil;
import fire.schema.FetchSampleData;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema and sample rows of a Hive table, read through the Spark session's catalog (so
 * spark_sql_context must enable Hive support). The path names the table as "hive:db.table",
 * "db.table" or "table" (database "default"). On a cluster the read runs as the requesting user.
 */
public class HiveSchemaUtil {
	private static final Logger logger = LoggerFactory.getLogger(HiveSchemaUtil.class);

	/** currentSchema is not used: the table's own schema is returned. */
	public static FireSchema getHiveSchema(ConfigurationService configurationService, String path,
			FireSchema currentSchema, String userName) throws Exception {
		return AvroSchemaUtil.runAsUser(configurationService, userName,
				() -> new FireSchema(readTable(configurationService, path).schema()));
	}

	/** The first 20 rows; currentSchema is not used. */
	public static SampleData getHiveSampleData(ConfigurationService configurationService, String path,
			FireSchema currentSchema, String userName) throws Exception {
		return AvroSchemaUtil.runAsUser(configurationService, userName,
				() -> FetchSampleData.getSampleDataForDataFrame(readTable(configurationService, path), 20));
	}

	private static Dataset<Row> readTable(ConfigurationService configurationService, String path) {
		String name = path.trim();
		if (name.toLowerCase().startsWith("hive:")) {
			name = name.substring("hive:".length());
		}
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		String db = "";
		String table = name;
		int idx = name.indexOf('.');
		if (idx >= 0) {
			db = name.substring(0, idx);
			table = name.substring(idx + 1);
		}
		String tableName = quoteIdentifier(HiveUtil.getDB(db)) + "." + quoteIdentifier(table.trim());
		logger.info("Reading Hive table " + tableName);

		JobContext jobContext = AvroSchemaUtil.createJobContext(configurationService);
		return jobContext.session().table(tableName);
	}

	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}
}
