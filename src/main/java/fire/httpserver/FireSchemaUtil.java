/*
 * Chooses a schema reader from a dataset type name and passes the path in the form that reader
 * expects. HIVE gets the raw path, file formats get the path from SparkPathUtil, and JDBC, INCORTA
 * and SNOWFLAKE get connection fields split out of a pipe-separated path. getType classifies a
 * text value by trying integer parsing and then double parsing.
 */
package fire.httpserver;

import fire.context.DatabricksContextNew;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FireSchemaUtil {
    private final static Logger logger = LoggerFactory.getLogger(FireSchemaUtil.class);

    public static FireSchema getSchemaForPath(     DatabricksContextNew databricksContextNew,
                                                 ConfigurationService configurationService,
                                                 String path,
                                                 String delimiter,
                                                 String filterLinesContaining,
                                                 boolean header,
                                                 String datasetTypeString, FireSchema currentSchema, String userName,
                                                 boolean dropSpecialCharacterInColumnNameBoolean) throws Exception {

        // Type names match case-insensitively; an unknown name throws IllegalArgumentException and
        // a null one NullPointerException.
        DatasetType datasetType = DatasetType.valueOf(datasetTypeString.toUpperCase());

        logger.info(datasetType.toString());
        // Handled before the path conversion below, so Hive receives the path as given.
        if (datasetType == DatasetType.HIVE) {
            return HiveSchemaUtil.getHiveSchema(configurationService, path, currentSchema, userName);
        }


        String sparkPath = SparkPathUtil.getSparkPath(configurationService, path, userName);
        if (datasetType == DatasetType.CSV) {
            if (delimiter == null || delimiter.length() == 0) {
                delimiter = ",";
            }
            // A non-empty line filter forces header to true, whatever the caller passed.
            if (filterLinesContaining != null && filterLinesContaining.length() > 0) {
                header = true;
            }
            return CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(databricksContextNew,
                    configurationService,
                    sparkPath,
                    delimiter,
                    filterLinesContaining,
                    header,
                    currentSchema,userName
                    ,dropSpecialCharacterInColumnNameBoolean,
                    false);
        } else if (datasetType == DatasetType.JDBC) {
            // split takes a regex, hence the escaped pipe. The path must hold
            // driver|url|user|password|db|table, and no field may contain a pipe; fewer than six
            // fields makes indexing throw ArrayIndexOutOfBoundsException. For example,
            // "d|u|usr|pw|sales|orders" gives dbtable "sales.orders".
            String[] arr = path.split("\\|");

            String driver = arr[0].trim();
            String url = arr[1].trim();
            String user = arr[2].trim();
            String password = arr[3].trim();
            String db = arr[4].trim();
            String table = arr[5].trim();

            String dbtable = db+"."+table;
            // Drivers whose name contains "postgresql" get the bare table name, so the same
            // example gives "orders".
            if(driver.contains("postgresql")){
            	dbtable = table;
            }
            return JDBCSchemaUtil.getJDBCSchema(configurationService,url, user, password, dbtable, driver,userName);
        } else if (datasetType == DatasetType.INCORTA) {
            // Needs nine pipe-separated fields in the order read below.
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

            return IncortaSchemaUtil.getIncortaSchema(configurationService,driver, url, user, password, host, tenant, apiKey, schema, table);

        }else if (datasetType == DatasetType.SNOWFLAKE) {
            // Needs at least seven fields; warehouse and oauthType are optional eighth and ninth
            // fields and stay empty when absent.
            String[] arr = path.split("\\|");

            String driver = arr[0].trim();
            String url = arr[1].trim();
            String user = arr[2].trim();
            String password = arr[3].trim();
            String db = arr[4].trim();
            String table = arr[5].trim();
            String schema = arr[6].trim();
            String warehouse ="";
            String oauthType="";
            if(arr.length>7) {
             warehouse = arr[7].trim();
             }
            if(arr.length>8) {
                 oauthType = arr[8].trim();
            }

            return JDBCSchemaUtil.getSnowflakeSchema(configurationService,url, user, password, db, table, driver, schema, warehouse,oauthType);

        } else if (datasetType == DatasetType.JSON) {
            return JsonSchemaUtil.getJsonSchema(configurationService,sparkPath,userName);
        } else if (datasetType == DatasetType.PARQUET) {
            return ParquetSchemaUtil.getParquetSchema(configurationService,sparkPath,userName,false);
        } else if (datasetType == DatasetType.AVRO) {
            return AvroSchemaUtil.getAvroSchema(configurationService,sparkPath,userName);
        }else if (datasetType == DatasetType.DELTA) {
            return DeltaSchemaUtil.getDeltaSchema(configurationService,sparkPath,userName);
        }
       
        // Reached for any dataset type not matched above.
        return null;
    }

    /**
     * Integer parsing is tried first, so "42" gives INTEGER, while "3.5", "1e3" and "99999999999"
     * (beyond int range) give DOUBLE and "abc" gives STRING. A null value makes both parses throw,
     * which is caught, so it yields STRING.
     */
    public static FireSchema.Type getType(String value) {
        try {
            Integer.parseInt(value);
            return FireSchema.Type.INTEGER;
        } catch (Exception e) {

        }

        try {
            Double.parseDouble(value);
            return FireSchema.Type.DOUBLE;
        } catch (Exception e) {

        }

        return FireSchema.Type.STRING;
    }
}
