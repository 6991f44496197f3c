/*
 * Reads one sheet of a spreadsheet into a Spark DataFrame through the "excel" data source and
 * hands it to the next nodes. The three output column arrays are combined into a single
 * FireSchema, which both getOutputSchema and executeExcel build, so the schema the workflow sees
 * matches the one the reader is given. The reader never infers types, so the declared types are
 * what downstream nodes get. A local synchronous run returns only the first 5 rows.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @category Source
 * @help  Excel node - Spark  
 * @icon file
 * @pageWidth 275
 * @returns NULL
 * @see NodeDatasetCSV
 */

public class NodeDatasetExcel extends NodeDataset implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeDatasetExcel.class);	
	/**
	 * The same sheetName feeds both the sheetName option and the dataAddress option, where it
	 * becomes "<sheetName>!A1" so reading starts at the sheet's top-left cell.
	 */
	public String sheetName;
	/**
	 * @input true
	 */
	public boolean header = true;
	
	/**
     * OUTPUT_SCHEMA 
     */
    public String outputColNames[] = new String[0];
    /**
     * Both getOutputSchema and executeExcel combine these with outputColNames into one FireSchema.
     */
    public Type outputColTypes[] = new Type[0];
    public String outputColFormats[] = new String[0];

	
	  
	public NodeDatasetExcel() {
		super();
	}

	/**
	 * This constructor leaves all three schema arrays empty; path is assigned directly because the
	 * two-argument super constructor does not take it.
	 */
	public NodeDatasetExcel(int nodeId, String nodeName, String sheetName, String path, boolean header) {
		super(nodeId, nodeName);
		this.sheetName= sheetName;
		this.path  = path;
		this.header = header;
	}

	public NodeDatasetExcel(int nodeId, String nodeName, String sheetName, String path, 
							boolean header,
							String cols, String ctypes, String cformats) {
		super(nodeId, nodeName);
		this.sheetName= sheetName;
		this.path  = path;
		this.header = header;
		
		// The column, type and format strings are parsed by FireSchema, and its parsed arrays
		// replace the empty defaults; the fourth argument is passed as null here.
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);		
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.outputColFormats = fireSchema.colFormats;
	}

	/**
	 * This constructor leaves sheetName null, header true and outputColFormats empty.
	 */
	public NodeDatasetExcel(int nodeId, String nodeName, String path, 
							    String[] cols, Type[] colTypes) {
		super(nodeId, nodeName, path);
		this.outputColNames = cols;
		this.outputColTypes = colTypes;
	}
	public NodeDatasetExcel(int nodeId, String nodeName, String path) {
		super(nodeId, nodeName, path);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow,FireSchema inputSchema) {
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
	@Override
	public void execute(JobContext jobContext) throws Exception {

		
		 Dataset<Row> df = executeExcel(jobContext);
		 passDataFrameToNextNodesAndExecute(jobContext, df);
	
	}
	
	
	private Dataset<Row> executeExcel(JobContext jobContext) throws Exception {
		FireSchema customSchema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		
		customSchema.setColMLTypes();
		

		StructType schema = customSchema.toSparkSQLStructType();
		// The boolean header is passed to the reader as the option string "true" or "false".
		String useHeader = "true";
		if (header == false) {
			useHeader = "false";
		}
	
		
		// inferSchema is "false" and the schema is always set, so column types come only from the
		// output arrays; empty cells are read as nulls.
		Dataset<Row> edf = jobContext.session().read()
				.format("excel")
				.option("dataAddress", sheetName + "!A1")
				.option("header", useHeader)
				.option("treatEmptyValuesAsNulls", "true")
				.option("inferSchema", "false")
				.option("maxRowsInMemory", 20)
				.option("sheetName", sheetName)
				.option("excerptSize", 2) 
				.schema(schema)
				.load(path);
		
		// Local synchronous runs see a preview of at most 5 rows rather than the whole sheet.
		if ((jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)) {
			return edf.limit(5);
		} else {
			return edf;
		}
		
	}

}
