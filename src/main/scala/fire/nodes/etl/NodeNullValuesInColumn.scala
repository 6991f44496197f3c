/*
 * Counts nulls in each selected column and reports them as a table whose first row is a header and
 * whose other rows hold the column name, its null count and its null percentage. The table is
 * published as an output table. When the job category is "Data Profiling" and some column has
 * nulls, a JSON recommendation for an Is Not Null node listing those columns is also published.
 * The table rows become a string-typed DataFrame sent on "output" edges, while the unchanged input
 * goes on "input" edges. getOutputSchemaForEdgeIdx gives each edge the matching schema.
 */
package fire.nodes.etl

import java.util

import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.output.{OutputDataQualityRecommendations, OutputField, OutputNodeRecommendation, OutputTable}
import fire.workflowengine.{Edge, FireSchema, Node, Workflow}
import org.apache.spark.SparkContext
import org.apache.spark.sql.types.{StringType, StructField}
import org.apache.spark.sql.{Row, RowFactory}

import scala.collection.mutable.ListBuffer

/**
  * Returns NUll Values Information in a column
  */
class NodeNullValuesInColumn extends Node with Serializable {
	@scala.beans.BeanProperty var inputCols: Array[String] = Array[String]("")

	def this(i: Int, nme: String) {
		this()
		id = i
		name = nme
	}

	/**
	 * The generated PySpark code only assigns the input frame to the output frame, so it emits no
	 * null counting.
	 */
	override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
		val inputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
		val outputDF = CodeGenerationUtil.getoutputdf(wf, this)
		var temp = outputDF + " = " + inputDF + " \n"
		CodeGenerationUtil.addCode(sb, temp, numTabs)
	}

	@Override
	override def execute(jobContext: JobContext): Unit = {

		//No input columns selected: pass the data frame through unchanged.
		if (inputCols == null || inputCols.size == 0) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
			return
		}

		val numRows = inputCols.length;
		//Creating a matrix for storing number of null values and percentage of null values each column
		var matrix = Array.ofDim[String](numRows + 1, 3)
		matrix(0)(0) = "Column Name"
		matrix(0)(1) = "Number Of Null Values"
		matrix(0)(2) = "Percentage Of Null Values"

		// Multiplying by 1.0 makes this a Double, so count / totalCount below is floating
		// division. On an empty frame 0 / 0.0 is NaN, and math.round(NaN) is 0, so every
		// percentage reads "0.0".
		val totalCount = dataFrame.count() * 1.0

		val outputNodeRecommendation: OutputNodeRecommendation = new OutputNodeRecommendation
		outputNodeRecommendation.id = "11"
		outputNodeRecommendation.name = "Is Not Null"
		outputNodeRecommendation.`type` = "transform"
		outputNodeRecommendation.nodeClass = "fire.nodes.quality.NodeCheckIsNotNull"

		val outputField: OutputField = new OutputField
		outputField.name = "cols"
		outputField.widget = "variables"
		var value: String = "["

		for (i <- 0 until inputCols.length) {
			// The filter is a SQL expression string, so a column name containing spaces or other
			// special characters goes straight into the expression.
			val count = dataFrame.select(inputCols(i)).filter(inputCols(i) + " is null").count()
			matrix(i + 1)(0) = inputCols(i)
			matrix(i + 1)(1) = count.toString
			// The percentage is rounded to three decimals, so 1 null in 3 rows gives 33.333 and 3
			// in 8 gives 37.5.
			matrix(i + 1)(2) = (scala.math.round((count / totalCount) * 100 * 1000.0) / 1000.0).toString
			// Only columns whose rounded percentage is above zero are added to value, which builds
			// a JSON array such as ["a","b"].
			if (scala.math.round((count / totalCount) * 100 * 1000.0) / 1000.0 > 0.0) {
				if (value.equals("[")) {
					value = value + "\"" + inputCols(i) + "\""
				}
				else {
					value = value + ",\"" + inputCols(i) + "\""
				}
			}
		}
		value = value + "]"

		outputField.value = value
		val fields: Array[OutputField] = new Array[OutputField](1)
		fields(0) = outputField
		outputNodeRecommendation.fields = fields

		var recommendationStr = outputNodeRecommendation.toJSON()

		// If no column had nulls, value is "[]" and no recommendation is sent.
		if (jobContext.category.equals("Data Profiling") && !value.equals("[]")) {
			var outputDataQualityRecommendations = new OutputDataQualityRecommendations()
			outputDataQualityRecommendations.recommendedJson = recommendationStr

			jobContext.workflowctx().outputDataQualityRecommendations(this, outputDataQualityRecommendations)
		}

		var outputTable = new OutputTable()
		outputTable.id = id
		outputTable.name = name
		outputTable.title = "NullValuesInColumn"
		outputTable.cellValues = matrix

		outputTable.resultType = 3
		outputTable.displayDataType = false;

		jobContext.workflowctx().outTable(this, outputTable)

		var newStruct = new ListBuffer[StructField]()

		val newCols = matrix(0)

		for (k <- 0 until newCols.length) {
			// The headers with spaces removed, such as "NumberOfNullValues", become the column
			// names, matching those in getOutputSchemaForEdgeIdx.
			newStruct += StructField(newCols(k).replace(" ", ""), StringType, false)
		}

		var data = new ListBuffer[Row]()
		// Skips the header row, so each data row is one column's name, count and percentage.
		for (j <- 0 until matrix.length) {
			if (j != 0) {
				val row: Row = RowFactory.create(matrix(j): _*)
				data += row
			}
		}
		val sc: SparkContext = jobContext.sc
		val rdd = sc.parallelize(data.toList)

		val df = jobContext.session.createDataFrame(rdd, new org.apache.spark.sql.types.StructType(newStruct.toArray))

		// The untouched input frame goes to edges anchored "input" and the summary frame to edges
		// anchored "output".
		passDataFrameToNextNodes(jobContext, dataFrame, df, "input", "output")
		executeNextNodes(jobContext, df)
	}

	/**
	 * Returns null when edgeIdx is past the node's edges or when the edge's source anchor is
	 * neither "input" nor "output".
	 */
	override def getOutputSchemaForEdgeIdx(workflow: Workflow, inputSchema: FireSchema,
																				 edgeIdx: Int): FireSchema = {
		var outputEdges: util.ArrayList[Edge] = workflow.getEdges(this)
		if (outputEdges != null && outputEdges.size() > edgeIdx) {
			var edge: Edge = outputEdges.get(edgeIdx)
			var anchor = edge.sourceAnchor
			if (anchor != null && anchor.equalsIgnoreCase("input")) {
				return inputSchema
			}
			else if (anchor != null && anchor.equalsIgnoreCase("output")) {
				val newSchema = new FireSchema
				newSchema.addColumn("ColumnName", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
				newSchema.addColumn("NumberOfNullValues", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
				newSchema.addColumn("PercentageOfNullValues", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
				return newSchema
			}
		}
		return null
	}
}
