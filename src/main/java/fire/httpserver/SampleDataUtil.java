/*
 * Routes a sample-data request to the reader for one dataset type, chosen by the type name
 * regardless of case. Hive tables get the raw path, and file formats get a path rewritten by
 * SparkPathUtil. JDBC, Snowflake and Incorta unpack their connection fields from a pipe-separated
 * path string. Any type without a branch gets an empty SampleData.
 */
package fire.httpserver;

import fire.context.DatabricksContextNew;
import fire.schema.SampleData;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleDataUtil {

	private final static Logger logger = LoggerFactory.getLogger(SampleDataUtil.class);

	/**
	 * datasetTypeString must match a DatasetType constant after upper-casing ("parquet" gives
	 * PARQUET); any other value makes valueOf throw IllegalArgumentException, and null throws
	 * NullPointerException. databricksContextNew, delimiter, header and the special-character flag
	 * are used only by the CSV branch.
	 */
	public static SampleData getSampleDataForPath(DatabricksContextNew databricksContextNew, ConfigurationService configurationService, String path, String delimiter, boolean header, String datasetTypeString, FireSchema currentSchema, String userName, boolean dropSpecialCharacterInColumnNameBoolean) throws Exception {
		DatasetType datasetType = DatasetType.valueOf(datasetTypeString.toUpperCase());
		// A null or empty delimiter defaults to a comma, which is the value the CSV branch
		// receives.
		if (delimiter==null || delimiter.length() == 0) {
			delimiter = ",";
		}

		logger.info(datasetType.toString());

		// Hive is handled before the path rewrite, so it gets path unchanged along with
		// currentSchema.
		if (datasetType == DatasetType.HIVE) {
			return HiveSchemaUtil.getHiveSampleData(configurationService, path, currentSchema, userName);
		}

		// Computed for every remaining type, though the JDBC, Snowflake and Incorta branches read
		// their fields from the original path instead.
		String sparkPath = SparkPathUtil.getSparkPath(configurationService, path, userName);
		logger.info("SPARKPATH : " + sparkPath);
		
		if (datasetType == DatasetType.CSV) {
			if (delimiter==null || delimiter.length() == 0) {
				delimiter = ",";
			}
			return CSVSchemaUtil.getCSVSampleData(databricksContextNew, configurationService, sparkPath, delimiter, header, userName, dropSpecialCharacterInColumnNameBoolean);
		} else if (datasetType == DatasetType.JDBC) {
			// The pipe is escaped because split takes a regex. The path must hold
			// driver|url|user|password|db|table, and fewer than six fields throws
			// ArrayIndexOutOfBoundsException. split drops trailing empty fields, so
			// "d|u|usr|pw|db|" yields only five.
			String[] arr = path.split("\\|");
			String driver = arr[0].trim();
			String url = arr[1].trim();
			String user = arr[2].trim();
			String password = arr[3].trim();
			String db = arr[4].trim();
			String table = arr[5].trim();
			return JDBCSchemaUtil.getJDBCSampleData(configurationService, url, user, password, db, table, driver, userName);
		} else if (datasetType == DatasetType.SNOWFLAKE) {
			// Seven fields are required: the six JDBC fields plus schema. warehouse and oauthType
			// are optional 8th and 9th fields that default to empty. For "d|u|usr|pw|db|t|s" the
			// array has length 7, so both stay "".
			String[] arr = path.split("\\|");
			String driver = arr[0].trim();
			String url = arr[1].trim();
			String user = arr[2].trim();
			String password = arr[3].trim();
			String db = arr[4].trim();
			String table = arr[5].trim();
			String schema = arr[6].trim();
			String warehouse = "";
			if (arr.length > 7) {
				warehouse = arr[7].trim();
			}
			String oauthType = "";
			if (arr.length > 8) {
				oauthType = arr[8].trim();
			}
			return JDBCSchemaUtil.getSnowflakeSampleData(configurationService, url, user, password, db, table, driver, schema, warehouse, oauthType);
		} else if (datasetType == DatasetType.JSON) {
			return JsonSchemaUtil.getJsonSampleData(configurationService, sparkPath, userName);
		} else if (datasetType == DatasetType.PARQUET) {
			return ParquetSchemaUtil.getParquetSampleData(configurationService, sparkPath, userName);			
		} else if (datasetType == DatasetType.AVRO) {
			return AvroSchemaUtil.getAvroSampleData(configurationService, sparkPath, userName);			
		} else if (datasetType == DatasetType.DELTA) {
			return DeltaSchemaUtil.getDeltaSampleData(configurationService, sparkPath, userName);			
		} else if (datasetType == DatasetType.INCORTA) {
			logger.info("Dataset Type: INCORTA");
			// Needs all nine fields in this order: driver, url, user, password, host, tenant,
			// apiKey, schema, table. A shorter path throws ArrayIndexOutOfBoundsException.
			String[] arr = path.split("\\|");
			String driver = arr[0].trim();
			String url = arr[1].trim();
			String user = arr[2].trim();
			String password = arr[3].trim();
			
			String host = arr[4].trim();
			String tenant = arr[5].trim();
			String apiKey = arr[6].trim();
			String schema = arr[7].trim();
			String table = arr[8].trim();
			return IncortaSchemaUtil.getIncortaSampleData(configurationService, driver, url, user, password, host, tenant, apiKey, schema, table);
		}
		else {
			return new SampleData();
		}
	}

}
