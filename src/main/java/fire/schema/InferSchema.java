/*
 * Reads a data source through the job's Spark session only far enough to get its schema, then
 * wraps the resulting StructType in a FireSchema. Each static method configures a reader for one
 * format (JSON, JDBC, Parquet, Delta, Avro, Excel or Snowflake), sometimes adding reader options
 * or an input_file_name column, and returns the schema. No state is shared between calls. For
 * JSON, Spark infers the schema by reading the input itself.
 */
package fire.schema;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructType;

/**
 *
 * 	Infer Schema
 *
 */
public class InferSchema {
    public static FireSchema getJsonSchema(JobContext jobContext, String path) {
        Dataset<Row> jsonFile = jobContext.session().read().json(path);
        StructType structType = jsonFile.schema();
        return new FireSchema(structType);
    }

    public static FireSchema getJsonSchema(JobContext jobContext, String path, String multiLine, Boolean addInputFileName) {
        Dataset<Row> jsonFile = null;
        // The match ignores case, and only "false" takes the single-line path; any other text,
        // such as "true" or "no", reads multi-line JSON. A null multiLine throws
        // NullPointerException.
        if (multiLine.toLowerCase().equals("false")) {
            jsonFile = jobContext.session().read().json(path);
        } else {
            // Multi-line mode lets one JSON record span several lines, and PERMISSIVE mode keeps
            // malformed records instead of failing the read.
            jsonFile = jobContext.session().read().option("multiLine", true).option("mode", "PERMISSIVE").json(path);
        }
        // addInputFileName is unboxed here, so a null value throws NullPointerException, whereas
        // the Parquet overload treats null as false.
        if (addInputFileName) {
            // The added column is appended after the file's own columns, so the returned schema
            // contains it as an extra last field.
            jsonFile = jsonFile.withColumn("input_file_name", functions.input_file_name());
        }

        StructType structType = jsonFile.schema();
        return new FireSchema(structType);
    }

    public static FireSchema getJDBCSchema(JobContext jobContext, String url, String user, String password, String dbtable,
                                           String driver) {
        // The sample dataset is built elsewhere; only its schema is used here.
        Dataset<Row> jdbcDataset = FetchSampleData.getJDBCDataset(jobContext, url, user, password, dbtable, driver);
        StructType structType = jdbcDataset.schema();
        return new FireSchema(structType);
    }

    public static FireSchema getParquetSchema(JobContext jobContext, String path) {
        Dataset<Row> parquetFile = jobContext.session().read().parquet(path);
        StructType structType = parquetFile.schema();
        return new FireSchema(structType);
    }

    public static FireSchema getParquetSchema(JobContext jobContext, String path, Boolean addInputFileName) {
        Dataset<Row> parquetFile = jobContext.session().read().parquet(path);
        // Boolean.TRUE.equals treats a null flag the same as false.
        if (Boolean.TRUE.equals(addInputFileName)) {
            parquetFile = parquetFile.withColumn("input_file_name", functions.input_file_name());
        }
        StructType structType = parquetFile.schema();
        return new FireSchema(structType);
    }

    public static FireSchema getDeltaSchema(JobContext jobContext, String path) {
        Dataset<Row> deltaFile = jobContext.session().read().format("delta").load(path);
        StructType structType = deltaFile.schema();
        return new FireSchema(structType);
    }

    public static FireSchema getDeltaSchema(JobContext jobContext, String path,
                                            String[] extraOptionsKeys, String[] extraOptionsValues) {
        Map<String, String> options = new HashMap<>();
        // Keys and values are paired by index, and the loop stops at the shorter array: with 3
        // keys and 2 values, only the first two pairs are considered. A pair whose key or value is
        // null or empty is dropped, and a repeated key keeps the later value.
        for (int i = 0; i < extraOptionsKeys.length && i < extraOptionsValues.length; i++) {
            String key = extraOptionsKeys[i];
            String value = extraOptionsValues[i];
            if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                options.put(key, value);
            }
        }
        Dataset<Row> deltaFile = jobContext.session().read()
                .format("delta")
                .options(options)
                .load(path);
        StructType structType = deltaFile.schema();
        return new FireSchema(structType);
    }

    public static FireSchema getAvroSchema(JobContext jobContext, String path) {
        // This reader comes from sqlctx rather than session, unlike the other methods.
        Dataset<Row> avroFile = jobContext.sqlctx().read().format("com.databricks.spark.avro").load(path);
        StructType structType = avroFile.schema();
        return new FireSchema(structType);
    }

    public static FireSchema getExcelSchema(JobContext jobContext, String path) {
        // The sheet is read with its first row as column names, with schema inference off, over
        // column positions 0 to 99 only.
        Dataset<Row> tdf = jobContext.session().read().
                format("com.crealytics.spark.excel").
                option("header", "true").
                option("treatEmptyValuesAsNulls", "false").
                option("inferSchema", "false").
                option("location", path).
                option("addColorColumns", "False").
                option("startColumn", 0L).
                option("endColumn", 99L).
                load();
        StructType structType = tdf.schema();
        return new FireSchema(structType);
    }

    public static FireSchema getSnowflakeSchema(JobContext jobContext, String url, String user, String password, String db,
                                                String table, String sfSchema, String driver, String sfWarehouse, String oauthType) {
        String newurl = url.replace("https://", "");
        String account = newurl.split("\\.")[0];
        String jdbcUrl = "jdbc:snowflake://" + newurl;
        // The schema comes from the columns of this query's result, which is capped at ten rows.
        String query = "select * from " + table + " LIMIT 10";
        // oauthType is trimmed and lower-cased before matching, and a null value throws. "keypair"
        // uses the Snowflake Spark connector, "oauth" uses JDBC with a token, and any other value
        // uses JDBC with user and password. In every branch the password argument carries the
        // matching credential.
        if (oauthType.trim().toLowerCase().equals("keypair")) {
            Map<String, String> options = new HashMap<>();
            // The connector receives the original url, scheme included, while both JDBC branches
            // use jdbcUrl.
            options.put("sfUrl", url);
            options.put("sfAuthenticator", "snowflake_jwt");
            options.put("sfUser", user);
            // In keypair mode, the password parameter holds the PEM private key used for JWT
            // authentication.
            options.put("pem_private_key", password);
            options.put("sfDatabase", db);
            options.put("sfSchema", sfSchema);
            options.put("sfWarehouse", sfWarehouse);
            options.put("application", "sparkflows");
            options.put("query", query);
            Dataset<Row> tdf = jobContext.session().read().format("net.snowflake.spark.snowflake").options(options).load();
            StructType structType = tdf.schema();
            return new FireSchema(structType);
        } else if (oauthType.trim().toLowerCase().equals("oauth")) {
            Dataset<Row> tdf = jobContext.session().read().
                    format("jdbc").
                    option("url", jdbcUrl).
                    option("authenticator", "oauth").
                    option("token", password).
                    option("db", db).
                    option("schema", sfSchema).
                    option("account", account).
                    option("application", "sparkflows").
                    option("query", query).
                    option("driver", driver).
                    option("warehouse", sfWarehouse).
                    load();
            StructType structType = tdf.schema();
            return new FireSchema(structType);
        } else {
            Dataset<Row> tdf = jobContext.session().read().
                    format("jdbc").
                    option("url", jdbcUrl).
                    option("user", user).
                    option("password", password).
                    option("db", db).
                    option("schema", sfSchema).
                    option("account", account).
                    option("application", "sparkflows").
                    option("query", query).
                    option("driver", driver).
                    option("warehouse", sfWarehouse).
                    load();
            StructType structType = tdf.schema();
            return new FireSchema(structType);
        }
    }
}
