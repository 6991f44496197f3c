/*
 * Runs user Python source over a dataset with Spark's pipe and builds a dataset from the lines the
 * script prints. The code is written to a new script file under /tmp/fire/scripts, and each row
 * reaches the script's stdin as a comma-joined line. The script gets the input schema string and
 * the path of an empty schema file as arguments. In local synchronous runs the script is first
 * tried on one sample row through the shell, and error-looking output aborts the node. Output
 * lines are split by delimiter and cast by the declared types. The schema is the declared one, or
 * one parsed from the schema file when inference is on and the run is local synchronous.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.execute.ReadFile;
import fire.util.io.WriteFile;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.SparkFiles;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodePipePython extends NodeETL implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(NodePipePython.class);
	private static final long serialVersionUID = 1L;
	public String code;
	public String[] outputColNames = new String[0];
	public Type[] outputColTypes = new Type[0];
	public String[] outputColFormats = new String[0];
	/**
	 * Handed to String.split, so it is a regular expression: "|" or "." would need escaping to
	 * split literally.
	 */
	public String delimiter=",";

	public NodePipePython() {
		super();
	}

	public NodePipePython(int i, String name) {
		super(i, name);
	}

	public NodePipePython(int i, String name, String code) {
		super(i, name);
		this.code = code;
	}

	@Override
	public boolean canRunSynchronous() {
		return true;
	}


	@Override
	public void execute(JobContext jobContext) throws Exception {
		
	    boolean inferSchema=false;
		// This node always passes inferSchema false, so its declared output columns define the
		// schema.
		Dataset<Row> outDf=executePipePython(this, jobContext, this.code, this.outputColNames, this.outputColTypes, this.outputColFormats, this.dataFrame, inferSchema, this.delimiter);
		passDataFrameToNextNodesAndExecute(jobContext, outDf);
	}


	
	
	public static Dataset<Row> executePipePython(Node node, JobContext jobContext, String code, String[] outputColNames, fire.workflowengine.FireSchema.Type[] outputColTypes,
			String[] outputColFormats, Dataset<Row> dataFrame, boolean inferSchema, String delimiter) throws Exception {
		
		boolean runningLocally = false;
		// Both local modes count as local; only non-local runs ship the script to the cluster and
		// call it by its bare name.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS || jobContext.runningOn == JobContext.RUNNING_LOCALLY)
			runningLocally = true;

		// show is an action, so the input is evaluated and printed before any piping.
		dataFrame.show();

		code = code.trim();
		// Trimmed source gets two trailing newlines so the script ends on blank lines.
		code += "\n\n";

		JavaRDD<Row> rdd = dataFrame.toJavaRDD();

		JavaRDD<String> rdds = rdd.map(new Function<Row, String>() {
			@Override
			public String call(Row r) throws Exception {
				String s = "";
				// Values are joined by commas without quoting, and null becomes "null".
				for (int i = 0; i < r.length(); i++) {
					if (i > 0)
						s += ",";
					s += String.valueOf(r.get(i));
				}
				return s;
			}
		});


		//Write python code to file

		WriteFile.createScriptDirs();

		// Writes the source to a new file named with the "pipepython-" prefix and a ".py" suffix
		// in the scripts directory.
		File file = WriteFile.writeToNewFileInDir("/tmp/fire/scripts", "pipepython-", ".py", code);

		String scriptPath = file.getAbsolutePath();
		String scriptName = file.getName();
		String schemaStr = getPythonSchema(dataFrame);
		
		// The chmod process is started without waiting for it; outside local synchronous mode the
		// driver pauses two seconds here and again before piping.
		Runtime.getRuntime().exec("chmod a+x " + scriptPath);
		jobContext.workflowctx().out(node, "Wrote Python Code to : " + scriptPath);

		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			Thread.sleep(2000);
		}
		
		
		//create Schema File
		File fileSchema = WriteFile.writeToNewFileInDir("/tmp/fire/scripts", "pipepython-schema-", ".json", "");
		String schemaFilePath = fileSchema.getAbsolutePath();
		
		// Made writable for everyone so the Python process can write the schema into it.
		Runtime.getRuntime().exec("chmod a+w " + schemaFilePath);
		jobContext.workflowctx().out(node, "Created Empty Schema File : " + schemaFilePath);
		
		
		
		// cmd is only logged and shown; cmdList is what pipe runs, with each element passed as a
		// separate argument, so schemaStr needs no quoting there.
		String cmd = "python " + scriptPath + " \"" + schemaStr + "\" "+schemaFilePath;
		List<String> cmdList = new ArrayList<String>(Arrays.asList("python", scriptPath, schemaStr, schemaFilePath));

		if (runningLocally == false) {
			// add it as a file to spark
			String columnScriptPath = scriptPath;
			String columnScriptName = scriptName;

			// Ships the script through the Spark context; the command then names it relative to
			// the working directory of the piped process.
			jobContext.session().sparkContext().addFile(columnScriptPath);
			jobContext.workflowctx().out(node, "Added file to Spark Session : " + columnScriptPath);
			SparkFiles.get(columnScriptName);
			cmd = "python " + "./" + scriptName + " \"" + schemaStr + "\" " + schemaFilePath;
			// Index 1 holds the script path, so only that element changes.
			cmdList.set(1, "./" + scriptName);
			
		}

		logger.info("Command : " + cmd);

		
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			String line = "";
			// Up to 10 rows are taken, but checkPythonSyntax sends only the first one.
			List<String> list = rdds.take(10);
			if (list.size() > 0) {
				// This command goes through /bin/sh -c, so the schema string is single-quoted to
				// keep it one argument.
				String shellCmd = "python " + scriptPath + " " + shellQuote(schemaStr) + " " + schemaFilePath;
				String syntaxCheck = checkPythonSyntax(shellCmd, list);
				// A non-empty result is the captured error text and becomes the exception message.
				if (syntaxCheck.length() > 0) {
					throw new Exception(syntaxCheck);
				}
			}
		}

		logger.info("running Locally........... " + runningLocally);

		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			Thread.sleep(2000);
		}

		jobContext.workflowctx().out(node, "Running Pipe Python Command : " + cmd);
		// Each partition's lines go to the script's stdin, and every line it prints becomes an
		// element of pipeRDD.
		JavaRDD<String> pipeRDD = rdds.pipe(cmdList);

		// Forces the script to run over every partition before the schema file is read. pipeRDD is
		// not cached, so the script runs again when the returned dataset is evaluated.
		pipeRDD.count();
		
		String schemaStrFromPython=null;
		if(inferSchema) {
			schemaStrFromPython=ReadFile.readFileFromLocalFilesystem(schemaFilePath);
		}
	
		FireSchema schema=getPythonOutputSchema(jobContext,outputColNames,outputColTypes,outputColFormats,inferSchema,schemaStrFromPython);
		
		// Values are cast by the declared outputColTypes even when the schema was inferred from
		// the file.
		JavaRDD<Row> rdd1 = pipeRDD.map(new Function<String, Row>() {
			@Override
			public Row call(String s) throws Exception {
				String[] arr = s.split(delimiter);

				Object arro[] = new Object[arr.length];
				
				// Only as many fields as there are declared types are cast. With "1,2,3" and two
				// types, arro is [cast, cast, null]; a line with fewer fields than types gives a
				// shorter row than the schema.
				int len=arro.length>outputColTypes.length ? outputColTypes.length : arro.length;

				for (int i = 0; i < len; i++) {
					// Text that does not parse, such as "abc" for INTEGER, throws
					// NumberFormatException and fails the task.
					arro[i] = cast(arr[i], outputColTypes[i]);
		        }

				return RowFactory.create(arro);
			}
		});

		return jobContext.sqlctx().createDataFrame(rdd1, schema.toSparkSQLStructType());
	}
	
	
	private static FireSchema getPythonOutputSchema(JobContext jobContext, String[] outputColNames, fire.workflowengine.FireSchema.Type[] outputColTypes,
			String[] outputColFormats, boolean inferSchema, String schemaStrFromPython) {
		
		// Inference happens only in local synchronous runs and only when the file has content;
		// otherwise the declared arrays are used.
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			inferSchema = false;
		}

		if (schemaStrFromPython == null || schemaStrFromPython.trim().length() == 0) {
			inferSchema = false;
		}
		

		if (inferSchema == false) {
			FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
			schema.setColMLTypes();
			return schema;
		}

		logger.info("Schema from Python file : " + schemaStrFromPython);

		ArrayList<String> colnames = new ArrayList<String>();
		ArrayList<Type> coltypes = new ArrayList<Type>();

		String[] lines = schemaStrFromPython.split("\n");

		// Each line has double quotes turned into spaces, and lines starting with "dtype:" are
		// skipped. The first whitespace token is the name and the second is the type, so "age
		// int64" gives age as INTEGER; lines with a single token are dropped.
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			line = line.replace('"', ' ');
			line = line.trim();
			if (line.length() == 0)
				continue;
			if (line.startsWith("dtype:"))
				continue;
			String[] fields = line.split("\\s+");

			if (fields.length >= 2) {
				colnames.add(fields[0]);
				Type type = getFireType(fields[1]);
				coltypes.add(type);
			}

		}

		String[] cnames = colnames.toArray(new String[colnames.size()]);
		Type[] ctypes = coltypes.toArray(new Type[colnames.size()]);

		FireSchema schema = new FireSchema(cnames, ctypes);
		schema.setColMLTypes();

		return schema;
	}

	/**
	 * Substring checks run in this order, so "bigint" maps to INTEGER and "float64" to FLOAT.
	 * Unmatched text maps to STRING, and LONG is never returned.
	 */
	public static Type getFireType(String str) {
		str = str.toLowerCase();
		if (str.contains("object"))
			return Type.STRING;
		if (str.contains("int"))
			return Type.INTEGER;
		if (str.contains("float"))
			return Type.FLOAT;
		if (str.contains("double"))
			return Type.DOUBLE;
		if (str.contains("boolean"))
			return Type.BOOLEAN;
		if (str.contains("string"))
			return Type.STRING;

		return Type.STRING;
	}

	/**
	 * Any type other than the five tested here, including BOOLEAN, returns the text unchanged.
	 */
	public static Object cast(String str, Type type) {
		if (type == Type.STRING)
			return str;
		if (type == Type.INTEGER)
			return Integer.parseInt(str);
		if (type == Type.LONG)
			return Long.parseLong(str);
		if (type == Type.DOUBLE)
			return Double.parseDouble(str);
		if (type == Type.FLOAT)
			return Float.parseFloat(str);
		return str;
	}

	
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
	
	private static String shellQuote(String s) {
		// Closes the quote, adds an escaped quote and reopens it, so ab'c becomes 'ab'"'"'c'.
		return "'" + s.replace("'", "'\"'\"'") + "'";
	}

	/**
	 * Joins "name:type" for every field with "|", using the DataType's string form, e.g.
	 * "c1:DoubleType|c2:DoubleType"; a schema with no fields gives "".
	 */
	public static String getPythonSchema(Dataset<Row> dataFrame) {
		  StructType structType = dataFrame.schema();
		  StructField[] fields = structType.fields();
		  
		  String tempschemaStr="";
		  for (int i = 0; i < fields.length; i++) {
				if (i > 0)
					tempschemaStr += "|";
				tempschemaStr += fields[i].name() + ":" + String.valueOf(fields[i].dataType());
		  }
		
		  return tempschemaStr;
	}

	/**
	 * Test the method
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// The command starts with the script path itself, so the check only runs if that file
		// exists and is executable.
		String shellCommand = "/tmp/fire/scripts/pipepython-898276145431502779.py "
				+ "\"c1:DoubleType|c2:DoubleType|c3:DoubleType|c4:DoubleType\" "+
				"/tmp/fire/scripts/pipepython-schema-6055360061853770334.json";
		
		String line = "22.0,1.0,3.0,2.0222";
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(line);
		String result = checkPythonSyntax(shellCommand, arrayList);
		System.out.println(result);

	}

	
	/**
	 * Runs the command through /bin/sh -c and feeds it the first sample line, or just a newline if
	 * the list is empty. It returns the combined stdout and stderr when they contain
	 * "SyntaxError", "NameError" or "Error:", and "" otherwise. If the process cannot be started,
	 * the IOException is logged and "" is returned, so that case passes the check.
	 */
	public static String checkPythonSyntax(String shellCommand, List<String> lines) throws Exception {

		try {

			String output = "";
			String line = "";

			if (lines.size() > 0) {
				line = lines.get(0);
			}

			String[] cmd = { "/bin/sh", "-c", shellCommand };
			Process p = Runtime.getRuntime().exec(cmd);

			// the sample line goes through stdin so its content is never parsed by the shell
			try (OutputStream stdin = p.getOutputStream()) {
				// Closing stdin when the try block ends sends end of input, so a script reading
				// until EOF can finish.
				stdin.write((line + "\n").getBytes());
			} catch (IOException e) {
				// the script may exit before reading its input
			}

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			// read the errors on their own thread while the output is read, so that neither pipe fills
			StringBuffer stdErrorBuffer = new StringBuffer();
			Thread errorReader = new Thread(() -> {
				String errorLine;
				try {
					while ((errorLine = stdError.readLine()) != null) {
						stdErrorBuffer.append(errorLine + "\n");
					}
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			});
			errorReader.start();

			StringBuffer stdInputBuffer = new StringBuffer();
			while ((output = stdInput.readLine()) != null) {
				stdInputBuffer.append(output + "\n");
			}
			// Joining before stdErrorBuffer is read makes sure all the error text is in it.
			errorReader.join();

			// The exit code is ignored; only the text decides the result.
			p.waitFor();

			String str = stdInputBuffer.toString() + stdErrorBuffer.toString();

			// "Error:" also matches messages such as "ValueError: ...", so any printed line of
			// that form makes the check fail.
			if (str.contains("SyntaxError") || str.contains("NameError") || str.contains("Error:")) {
				return str;

			}

		} catch (IOException e) {
			logger.info("Got Exception running : " + shellCommand +"\n");
			logger.error(e.getMessage());
		}

		return "";
	}
}
