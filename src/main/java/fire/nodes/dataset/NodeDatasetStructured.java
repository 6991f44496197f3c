package fire.nodes.dataset;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fire.context.JobContext;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a dataset defined in the dataset catalog: the path, format, delimiter, header, reader
 * options and schema are copied from the dataset details (matched by the dataset uuid) when the
 * workflow is built.
 */
public class NodeDatasetStructured extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeDatasetStructured.class);

	/** uuid of the dataset in the catalog. */
	public String dataset;
	public DatasetType datasetType = DatasetType.CSV;
	/** Declared schema. An empty schema makes the CSV reader infer the types. */
	public FireSchema schema = new FireSchema();
	public String separator = ",";
	public boolean header = true;
	/**
	 * Extra reader options, applied last: a JSON object such as {"mode":"DROPMALFORMED"}, or
	 * key=value pairs separated by commas or new lines.
	 */
	public String readOptions = "";
	/** CSV and JSON lines containing this text are dropped before parsing. */
	public String filterLinesContaining = "";

	public NodeDatasetStructured() {
	}

	/**
	 * colNames, colTypes and colMLTypes are space separated lists, e.g. "id label",
	 * "double double" and "numeric numeric".
	 */
	public NodeDatasetStructured(int id, String name, String path, DatasetType datasetType, String separator,
			String colNames, String colTypes, String colMLTypes) {
		super(id, name, path);
		this.datasetType = datasetType;
		this.separator = separator;
		this.schema = new FireSchema(colNames, colTypes, colMLTypes);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return new FireSchema(schema);
	}

	/**
	 * Reads the dataset and, on local synchronous runs, samples it as NodeDatasetCSV does before
	 * passing it on.
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		String inputPath = jobContext.replaceParameters(path).trim();
		logger.info("Reading " + datasetType + " dataset from : " + inputPath);

		Dataset<Row> df = read(jobContext, inputPath);

		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			if (dataSampling.toLowerCase().equals("random")) {
				df = df.limit(limitInputRecords);
			} else {
				df = df.filter(selectiveSamplingExpression).limit(limitInputRecords);
			}
		} else {
			jobContext.workflowctx().out(this, "Input Path: " + inputPath);
		}
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	private Dataset<Row> read(JobContext jobContext, String inputPath) throws Exception {
		DataFrameReader reader = jobContext.session().read();
		StructType customSchema = schema == null ? new StructType() : schema.toSparkSQLStructType();
		Map<String, String> options = parseReadOptions(readOptions);
		boolean filterLines = filterLinesContaining != null && filterLinesContaining.length() > 0;

		switch (datasetType) {
		case CSV:
			String delimiter = (separator == null || separator.length() == 0) ? "," : separator;
			reader.option("header", String.valueOf(header)).option("delimiter", delimiter);
			// With no declared columns Spark infers the types; otherwise the schema and its date
			// and timestamp formats are used.
			if (customSchema.length() == 0) {
				reader.option("inferSchema", "true");
			} else {
				reader.option("inferSchema", "false").schema(customSchema);
				if (schema.dateFormat().length() > 0) {
					reader.option("dateFormat", schema.dateFormat());
				}
				if (schema.timestampFormat().length() > 0) {
					reader.option("timestampFormat", schema.timestampFormat());
				}
			}
			reader.options(options);
			if (filterLines) {
				return reader.csv(filteredLines(jobContext, inputPath));
			}
			return reader.csv(inputPath);
		case JSON:
			if (customSchema.length() > 0) {
				reader.schema(customSchema);
			}
			reader.options(options);
			if (filterLines) {
				return reader.json(filteredLines(jobContext, inputPath));
			}
			return reader.json(inputPath);
		case PARQUET:
			return reader.options(options).parquet(inputPath);
		case AVRO:
			return reader.format("avro").options(options).load(inputPath);
		case DELTA:
			return reader.format("delta").options(options).load(inputPath);
		default:
			throw new Exception("Datasets of type " + datasetType + " cannot be read by " + name
					+ ". Supported types: CSV, JSON, PARQUET, AVRO, DELTA.");
		}
	}

	private Dataset<String> filteredLines(JobContext jobContext, String inputPath) {
		Dataset<String> lines = jobContext.session().read().textFile(inputPath);
		return lines.filter(functions.not(functions.col("value").contains(filterLinesContaining)));
	}

	/**
	 * Blank text gives no options. Pairs without "=" or with a blank key are skipped.
	 */
	static Map<String, String> parseReadOptions(String text) {
		Map<String, String> options = new HashMap<String, String>();
		if (text == null || text.trim().isEmpty()) {
			return options;
		}
		String trimmed = text.trim();
		if (trimmed.startsWith("{")) {
			Map<String, String> parsed = new Gson().fromJson(trimmed, new TypeToken<Map<String, String>>() {}.getType());
			options.putAll(parsed);
			return options;
		}
		for (String pair : trimmed.split("[,\\n]")) {
			int idx = pair.indexOf('=');
			if (idx <= 0 || pair.substring(0, idx).trim().isEmpty()) {
				continue;
			}
			options.put(pair.substring(0, idx).trim(), pair.substring(idx + 1).trim());
		}
		return options;
	}
}
