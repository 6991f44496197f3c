package fire.nodes.dataset;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.databricks.DatabricksUtil;
import fire.nodes.util.DataFrameUtils;
import fire.samplecode.ParsePath;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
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
 * @category Source
 * @help The data source needs to be in a CSV file in HDFS. Multiple files as input 
 * 		 can be passed in the filename using wildcard characters. The path of the 
 * 		 file has to be prefixed with ‘Hdfs://’ if the file is on the Hadoop HDFS system. 
 * 		 The files are read in left-to-right and top-to-bottom order. If the source is Databricks DBFS, then the path has to contain the string dbfs (for example dbfs:/home/xyz) 
 * @icon file
 * @pageWidth 525
 * @returns NULL
 */
public class NodeDatasetCSV extends NodeDataset implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * @input 
	 */
	public String separator = ",";
	/**
	 * @input true
	 * @label Read Header 
	 */
	public boolean header = true;
	/**
	 * @input false
	 */
	public boolean dropSpecialCharacterInColumnName = false;
	
	
	/**
	 * @label Mode ?
	 * @input PERMISSIVE, DROPMALFORMED, FAILFAST
	 * @help How The CSV reader will parse Corrupted Records
	 */
	public String mode = "PERMISSIVE";
	
	/**
	 * @label Encoding ? 
	 * @input UTF-8
	 * @help Character Set Used
	 */
	public String encoding = "UTF-8";
	
	/**
	 * @help The character used to quote values containing delimiter
	 * @input " 
	 */
	public String quote = "\"";
	
	/**
	 * @label Escape ?
	 * @input \\
	 * @help The character used to escape
	 */
	public String escape = "\\";
	
	
	/**
	 * Passed as the reader's enforceSchema option only when columns are declared. With no declared
	 * columns the schema is inferred and this value is not sent.
	 */
	public String enforceSchema = "false";
	
	/**
	 * NODE_PROPERTY
	 * @label Has Newlines in String Value ? 
	 * @input false
	 * @help Keep this false when performance is not an impact and strings have newlines
	 */
	public String multiLine = "false";
	
	/**
	 * output_schema
	 * @input
	 * @help Generally output_schema has same number of columns as the CSV File
	 */
	public String[] outputColNames = new String[0];
	/**
	 * output_schema
	 * @input
	 */
	public Type[] outputColTypes = new Type[0];
	
	/**
	 * Per-column format strings, parallel to outputColNames. For a TIMESTAMP column this is the
	 * pattern the generated to_timestamp call uses.
	 */
	public String[] outputColFormats = new String[0];
	
	/**
	 * @label Custom Reader Options ?
	 * @input
	 * @help CSV Reader Options
	 */	
	public String[] extraOptionsKeys = new String[0];
	
	
	/**
	 * @label Custom Reader Values ?
	 * @input
	 * @help CSV Reader Options Values
	 */	
	public String[] extraOptionsValues = new String[0];

	/**
	 * When true, each row gets an input_file_name column naming the file it was read from.
	 */
	public Boolean addInputFileName = false;
	
	private static final Logger logger = LoggerFactory.getLogger(NodeDatasetCSV.class);
	
	public NodeDatasetCSV() {
		super();
	}
	
	/**
	 * cols, ctypes and cformats are parsed by FireSchema into the three parallel output arrays.
	 */
	public NodeDatasetCSV(int nodeId, String nodeName, String path, String separator, String cols, String ctypes, String cformats) {
		super(nodeId, nodeName, path);
		this.separator = separator;
	
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats,null);	
				
		outputColNames = fireSchema.colNames;
		outputColTypes = fireSchema.colTypes;
		outputColFormats = fireSchema.colFormats;
	}
	public NodeDatasetCSV(int nodeId, String nodeName, String path, String separator, String[] cols, Type[] colTypes) {
		super(nodeId, nodeName, path);
		this.separator = separator;		
		this.outputColNames = cols;
		this.outputColTypes = colTypes;
	}
	public NodeDatasetCSV(int nodeId, String nodeName, String path) {
		super(nodeId, nodeName, path);
	}
	@Override
	public FireSchema getOutputSchema(Workflow workflow,FireSchema inputSchema) {
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
	/**
	 * Reads the CSV, trims it to a sample on local synchronous runs, then hands the frame to the
	 * following nodes.
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		logger.info("Reading from CSV File : " + path);

		// A null or empty separator falls back to a comma instead of reaching the reader.
		if (separator == null || separator.length() == 0) {
			separator = ",";
		}

		Dataset<Row> df = null; 
		
		df = executeCSV(jobContext);

		
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			// Sampling mode "random" (in any case) just takes the first limitInputRecords rows.
			// Any other mode filters by selectiveSamplingExpression before limiting.
			if (dataSampling.toLowerCase().equals("random")) {
				df = df.limit(limitInputRecords);
			} else  { 
				df = df.filter(selectiveSamplingExpression).limit(limitInputRecords);
			}		
		} 
		passDataFrameToNextNodesAndExecute(jobContext, df);

	}
	

	/**
	 * With no declared columns Spark infers the types. Otherwise inference is off, the declared
	 * schema is applied, and the date and timestamp formats come from that schema.
	 */
	private Dataset<Row> executeCSV(JobContext jobContext) throws Exception {
		String headerstr = "true";
		if (header == false) {
			headerstr = "false";
		}
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		String dateFormat = schema.dateFormat();
		String timestampFormat = schema.timestampFormat();

		StructType customSchema = schema.toSparkSQLStructType();

		Dataset<Row> tdf = null;
		
	
		// On local synchronous runs, a Databricks path is previewed from a text prefix read
		// through the cluster host rather than by a Spark read.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS
				&& isDatabricksPath()) {
			
			// Read growing prefixes of the file until at least one complete line is found
			int[] lengths = {5000, 30000, 90000, 500000, 1000000};
	        String fileContent = "";
	 		boolean isData = false;
	       
	        // Lengths grow from 5000 to 1000000, and the first prefix that holds a newline, or the
	        // whole file, is used. That guarantees at least one complete line, though text after the
	        // last newline may be cut off. A whole file gets a closing newline so its last line is kept.
	        for (int length : lengths) {
				fileContent = DataFrameUtils.readDBFSFileContent(
					DatabricksUtil.getClusterHost(jobContext.databricksContext.jdbcUrl),
						jobContext.databricksContext.password, path.trim(), length);
				int idx = fileContent.lastIndexOf("\n");
				if (fileContent.length() < length) {
					if (!fileContent.endsWith("\n")) {
						fileContent = fileContent + "\n";
					}
					isData = true;
					break;
				}
				if (idx == -1) {
					continue;
				}
				isData = true;
				break;
	        }
	        // No newline within the largest prefix means there is no complete line to preview.
	        if (! isData) {
        		throw new Exception("Line is bigger than 1MB.");
	        }
			
			// The preview uses the same header, separator, schema and enforceSchema settings as
			// the full read.
			return DataFrameUtils.createDataFrameInferSchema(jobContext.session(),
				fileContent.replace("/dbfs", ""), header, separator, schema, enforceSchema);
			

		}


		DataFrameReader reader = null;
		// The inference branch sends neither enforceSchema nor any date or timestamp format.
		if (customSchema.length() == 0) {
			reader = jobContext.session().read()
				.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat").option("header", headerstr)
				.option("inferSchema", "true").option("delimiter", separator);
		} else if (dateFormat.length() > 0 && timestampFormat.length() > 0) {
			reader = jobContext.session().read()
				.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat").option("header", headerstr)
				.option("inferSchema", "false").option("delimiter", separator).option("dateFormat", dateFormat)
				.option("enforceSchema", enforceSchema)
				.option("timestampFormat", timestampFormat).schema(customSchema);
		} else if (dateFormat.length() > 0) {
			// When the schema gives no timestamp format, the fixed yyyy-MM-dd'T'HH:mm:ss.SSSZZ
			// pattern is sent instead.
			reader = jobContext.session().read()
				.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat").option("header", headerstr)
				.option("inferSchema", "false").option("delimiter", separator).option("dateFormat", dateFormat)
				.option("enforceSchema", enforceSchema)
				.option("timestampFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZZ").schema(customSchema);
		} else if (timestampFormat.length() > 0) {
			reader = jobContext.session().read()
				.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat").option("header", headerstr)
				.option("inferSchema", "false").option("delimiter", separator)
				.option("enforceSchema", enforceSchema)
				.option("timestampFormat", timestampFormat).schema(customSchema);
		} else {
			
			reader = jobContext.session().read()
				.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat").option("header", headerstr)
				.option("inferSchema", "false").option("delimiter", separator)
				.option("enforceSchema", enforceSchema)
				.option("timestampFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZZ").schema(customSchema);
		}
		
		// Blank options are skipped so Spark keeps its defaults, while non-blank ones are passed
		// untrimmed. mode, encoding, quote and escape must not be null.
		if (! mode.trim().equals("")) {
			reader.option("mode", mode);
		}
		
		if (! encoding.trim().equals("")) {
			reader.option("encoding", encoding);
		}
		
		if (! quote.trim().equals("")) {
			reader.option("quote", quote);
		}
		if (! escape.trim().equals("")) {
			reader.option("escape", escape);
		}
		
		// multiLine is always sent, and "true" lets quoted values contain newlines.
		reader.option("multiLine", multiLine);
		
		
		// Extra options are applied last, so a key given here replaces the same option set above.
		Map<String, String> extraOptions = createExtraOptionsMap(extraOptionsKeys, extraOptionsValues);
		
		if (!extraOptions.isEmpty()) {
			reader.options(extraOptions);
		}
		
		// The resolved path is shown in the workflow output, except on local synchronous runs.
		String newPath = this.getPath(jobContext);
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			jobContext.workflowctx().out(this,  "Input Path: " + newPath);
		}	
		tdf = reader.load(newPath.trim());
		
		if (addInputFileName) {
			return tdf.withColumn("input_file_name", functions.input_file_name());
		}
		return tdf;
	}
	
	/**
	 * Each ${key} is replaced by its node-generated parameter, so /data/${day}.csv with day=01
	 * becomes /data/01.csv. A path containing $database then takes the database and table
	 * parameters when they are non-blank, and it skips ParsePath.
	 */
	public String getPath(JobContext jobContext)  {
		String newPath = this.path;
		for (String key : jobContext.nodeGeneratedParameters.keySet()) {  
			String value = jobContext.nodeGeneratedParameters.get(key);
			newPath = newPath.replace("${" + key + "}", value);
		}
		if (newPath.contains("$database")) {
			String db = jobContext.nodeGeneratedParameters.get("database");
			if ((db != null) && (db.trim().length() > 0)) {
				newPath = newPath.replace("$database", db);
			}
			String table = jobContext.nodeGeneratedParameters.get("table");
			if ((table != null) && (table.trim().length() > 0)) {
				newPath = newPath.replace("table", table);
			}
			return newPath;
		} else if (this.path.contains("{") && this.path.contains("}")) {
			newPath = ParsePath.getPath(newPath);	
			return newPath;
		} else {
			return newPath;
		}
	}
	
	
	
	/**
	 * Keys and values are paired by index, and a pair is kept only if both are non-blank. values
	 * needs at least as many entries as keys, and neither array may hold null.
	 */
	public static Map<String, String> createExtraOptionsMap(String[] keys, String[] values) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i< keys.length; i++) {
			if (keys[i].trim().isEmpty() == false && values[i].trim().isEmpty() == false)
				map.put(keys[i], values[i]);
		}
		return map;
	}
	
	/**
	 * Emits PySpark that declares the schema, reads the CSV with it and the extra options, then
	 * converts timestamp columns.
	 */
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String outDf = CodeGenerationUtil.getoutputdf(wf, this);
		CodeGenerationUtil.addCode(sb, "from pyspark.sql.types import *", numTabs);
        
		String structfield = "[";

        for (int i = 0; i < outputColNames.length; i++) {
            // Types not listed below stay IntegerType().
            String outputColType = "IntegerType()";
            if (outputColTypes[i] == Type.INTEGER) {
                outputColType = "IntegerType()";
            }
            if (outputColTypes[i] == Type.BOOLEAN) {
                outputColType = "BooleanType()";
            } 
            if (outputColTypes[i] == Type.DATE) {
                outputColType = "DateType()";
            } 
            if (outputColTypes[i] == Type.DECIMAL) {
                outputColType = "DecimalType()";
            }
            if (outputColTypes[i] == Type.DOUBLE) {
                outputColType = "DoubleType()";
            }
            if (outputColTypes[i] == Type.FLOAT) {
                outputColType = "FloatType()";
            }
            if (outputColTypes[i] == Type.LONG) {
                outputColType = "LongType()";
            }
            if (outputColTypes[i] == Type.STRING) {
                outputColType = "StringType()";
            }
            if (outputColTypes[i] == Type.BYTE) {
                outputColType = "ByteType()";
            }
            if (outputColTypes[i] == Type.BINARY) {
                outputColType = "BinaryType()";
            }
            if (outputColTypes[i] == Type.TIMESTAMP) {
            	// Timestamps are read as strings and converted after loading
            	outputColType = "StringType()";
            }
            // Fields are joined by commas, so two columns give [StructField("a",IntegerType(),
            // True),StructField("b",StringType(), True)]. Every field is nullable.
            if (i == 0) {
            	structfield += "StructField(\"" +  outputColNames[i] + "\"," + outputColType + ", True)";
            } else {            	
            	structfield += ",StructField(\"" +  outputColNames[i] + "\"," + outputColType + ", True)";
            }
        }
        structfield += "]";
        String schema  = "ss = StructType(" + structfield + ")";
        CodeGenerationUtil.addCode(sb, schema, numTabs);
    
		// Only header, separator and the extra options reach the generated read. Mode, encoding,
		// quote and escape are not emitted.
		String stmt = outDf + "= spark.read.format(\"csv\").option(\"header\", \"" + header + "\").option(\"inferSchema\", \"false\").option(\"sep\"," + " \"" +  separator  + "\").schema(ss)";
		
		Map<String, String> extraOptions = createExtraOptionsMap(extraOptionsKeys, extraOptionsValues);
		
		if (!extraOptions.isEmpty()) {
			StringBuilder optionsStmt = new StringBuilder();  
			for (Map.Entry<String, String> entry : extraOptions.entrySet()) {
				optionsStmt.append(".option(\"" + entry.getKey() + "\", \"" + entry.getValue() + "\")");
			}
			stmt = stmt + optionsStmt.toString();
		}

		stmt = stmt + ".load(\"" + path + "\") \n";
		
		CodeGenerationUtil.addCode(sb, stmt, numTabs);
		
		// Timestamp columns were read as strings; convert each one with its format
		// into a temporary column, drop the original and rename the temporary one back.
		
		for (int i = 0; i < outputColNames.length; i++) {
			// The converted value goes to name_index first (ts at index 3 becomes ts_3). That way
			// the original string column can be dropped and its name reused.
			if (outputColTypes[i] == Type.TIMESTAMP) {				
				String format = outputColFormats[i];
				String outputColName = outputColNames[i];
				String outputColNameTemp = outputColNames[i] + "_" + i; 
				CodeGenerationUtil.addCode(sb, "from pyspark.sql.functions import to_timestamp", numTabs);
				String renameStmt = outDf + "=" + outDf + ".withColumn(\"" + outputColNameTemp +  "\", to_timestamp(" + outDf + "[\"" + outputColName + "\"], \"" + format + "\")).drop(\"" + outputColName + "\").withColumnRenamed(\"" + outputColNameTemp + "\", \"" + outputColName + "\") \n"; 
				CodeGenerationUtil.addCode(sb, renameStmt, numTabs);
			}
		}

	}
}
