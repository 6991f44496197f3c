/*
 * Runs user code on the node's incoming Dataset, either as Spark SQL statements or as Scala in the
 * job's interpreter, and passes the result on to the next nodes. The SQL path exposes the input
 * under a unique temporary view. The Scala path binds the session and the input into the
 * interpreter and reads back a view named outDF. The output schema comes from the outputCol
 * arrays, not from the code.
 */
package fire.nodes.code;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.UUID;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;
import scala.tools.nsc.interpreter.Results;

public class NodeCodeLibrary extends Node implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(NodeCodeLibrary.class);

	private static final long serialVersionUID = 1L;

	/***
	 * Engine to run the code
     * DEFAULT: sql
	 * Options: sql or scala
     */
    public String codeEngine = "sql";


	/***
	 * Name of the Scala/Java library to run.
	 */
	public String library = "";

    /***
	 * Code or script which is to be run
	 */
    public String codeLibrary = "";


	/***
	 * Output Columns if any generated.
	 */
	public String[] outputColNames = new String[0];

	/**
	 * Parallel to outputColNames: entry i gives the type of column i, and outputColFormats gives
	 * its format.
	 */
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
    
	public String[] outputColFormats = new String[0];

	@Override
	public FireSchema getOutputSchema(Workflow wf, FireSchema currentNodeSchema) {
		// The schema is built only from the declared arrays, so code that adds or renames columns
		// needs matching entries here.
		FireSchema fireSchema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		fireSchema.setColMLTypes();
		return fireSchema;
	}

	public NodeCodeLibrary() {
		super();
	}

	public NodeCodeLibrary(int i, String nm) {
		super(i, nm);
	}


	@Override
	public void execute(JobContext jobContext) throws Exception {
		String engine = codeEngine.toLowerCase();
		if (engine.equals("sql")) {
			executeSQL(jobContext);
		} else if (engine.equals("scala")) {
			executeScala(jobContext);
		} else {
			throw new Exception("Unsupported code engine: " + codeEngine);
		}
	}

	private void executeSQL(JobContext jobContext) throws Exception {
		String tempTable = "fire_temp_table";
		logger.info("----------Registering temp table : " + tempTable);

		// Dashes in a UUID are not valid in an unquoted view name, so they become underscores,
		// giving fire_temp_table_ followed by the UUID with its dashes replaced.
		String uuid = UUID.randomUUID().toString().replace("-", "_");
		String tableName = tempTable + "_" + uuid;

		dataFrame.createOrReplaceTempView(tableName);
		// Every occurrence of fire_temp_table in the script now names this run's own view, so
		// nodes using the same placeholder at once do not collide.
		String newsql = codeLibrary.replace(tempTable, tableName);

		for (String key : jobContext.nodeGeneratedParameters.keySet()) {
			String value = jobContext.nodeGeneratedParameters.get(key);
			// Placeholders take the form ${key}; with a parameter limit=10, "LIMIT ${limit}"
			// becomes "LIMIT 10". Placeholders with no matching key stay in the text.
			newsql = newsql.replace("${" + key + "}", value);
		}

		Dataset<Row> result = null;

		if (newsql != null && !newsql.isEmpty()) {
			// Statements are split on every semicolon and run in order; only the Dataset of the
			// last non-blank statement is kept as the result.
			String[] sqlarr = newsql.split(";");
			for (String temp : sqlarr) {
				if (temp.trim().length() != 0) {
					if (jobContext.debug) {
						jobContext.workflowctx().out(this, "Running SQL : " + temp);
					}
					logger.info("----------Executing SQL : " + temp);
					result = jobContext.session().sql(temp);
				}
			}
			jobContext.workflowctx().out(this, "SQL Statement: \n" + newsql);
		} else {
			throw new IllegalArgumentException("There is no sql command for executions.");
		}

		passDataFrameToNextNodesAndExecute(jobContext, result);
		jobContext.session().catalog().dropTempView(tableName);
	}

	private void executeScala(JobContext jobContext) throws Exception {
		logger.info("Executing the NodeScala.");
		logger.info("Code:  " + codeLibrary);

		List emptyList = (List) Nil$.MODULE$;
		// The list holds one annotation, @transient, applied to each bound name so the bound
		// values stay out of serialized interpreter closures.
		List bindAnnotations = emptyList.$colon$colon("@transient");

		if (jobContext == null)
			jobContext.workflowctx().out(this, "jobContext is null");

		if (jobContext.imain() == null)
			jobContext.workflowctx().out(this, "jobContext.sparkimain() is null");

		if (jobContext.session() == null)
			jobContext.workflowctx().out(this, "jobContext.session() is null");

		if (jobContext.session().sparkContext() == null)
			jobContext.workflowctx().out(this, "jobContext.session.sparkContext() is null");

		if (jobContext.session().sparkContext() == null)
			jobContext.workflowctx().out(this, "jobContext.session.sparkContext() is null");

		jobContext.imain().bind("jobContext", "fire.context.JobContext", jobContext, bindAnnotations);
		jobContext.imain().bind("spark", "org.apache.spark.sql.SparkSession", jobContext.session(), bindAnnotations);
		jobContext.imain().bind("sc", "org.apache.spark.SparkContext", jobContext.session().sparkContext(), bindAnnotations);
		jobContext.imain().bind("sqlContext", "org.apache.spark.sql.SQLContext", jobContext.sqlctx(), bindAnnotations);

		if (this.dataFrame != null) {
			logger.info("Binding Incoming dataframe to inDF");
			jobContext.imain().bind("inDF", "org.apache.spark.sql.DataFrame", this.dataFrame, bindAnnotations);
		}

		jobContext.imain().setContextClassLoader();
		// Resetting the captured output first means the error message below holds only this
		// interpretation's output.
		jobContext.sparkimainoutputstream().reset();

		Results.Result interpretResult = jobContext.imain().interpret(codeLibrary);

		String output = jobContext.sparkimainoutputstream().toString();

		// Success is recognised from the text of the interpreter result; any other result, such as
		// an error or incomplete code, throws with the captured output.
		if (interpretResult.toString().contains("Success")) {
			logger.info("Success executing Scala node");

			// The Scala code must register a temporary view named outDF, and its rows become this
			// node's output.
			Dataset<Row> outDF = jobContext.session().sql("select * from outDF");
			if (outDF != null)
				passDataFrameToNextNodesAndExecute(jobContext, outDF);
			else
				passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
		} else {
			throw new Exception("Error in running the Scala node : " + output);
		}
	}

}
