/*
 * Parses JSON text columns into struct columns in two independent passes that both update
 * dataFrame. First, if jsonFieldNames is set, it builds a struct schema from the name and type
 * arrays and parses jsonColName into a "<jsonColName>_parsed" column. Each listed field is then
 * pulled out as a top-level column through SQL on a temp table. Second, for each entry of
 * stringJsonColNames, it infers a schema from the first row and adds a parsed column under the
 * same-index name in outputJsonColNames. getOutputSchema returns the configured outputCol arrays
 * rather than deriving anything from the data.
 */
package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.functions.{col, from_json}

import scala.beans.BeanProperty
import org.apache.spark.sql.types._

/*
* parse json string in a specified column to
* create new column(s) with structured json data type
* */

class NodeParseJSONColumn extends Node with Serializable {

	def this(i: Int, nm: String) {
		this()
		id = i
		name = nm
	}

	// json column to parse
	@BeanProperty var jsonColName: String = ""
	// new fields to create
  @BeanProperty var jsonFieldNames: Array[String] = Array[String]()
  // Read by index alongside jsonFieldNames, so it needs at least as many entries.
  @BeanProperty var jsonFieldTypes: Array[FireSchema.Type] = Array[FireSchema.Type]()

	@BeanProperty var stringJsonColNames: Array[String] = Array[String]()
	/**
	 * Paired by index with stringJsonColNames, so it needs at least as many entries.
	 */
	@BeanProperty var outputJsonColNames: Array[String] = Array[String]()

	@BeanProperty var outputColNames: Array[String] = Array[String]("")
	@BeanProperty var outputColTypes: Array[FireSchema.Type] = Array[FireSchema.Type]()
	@BeanProperty var outputColFormats: Array[String] = Array[String]("")

	@Override
	override def execute(jobContext: JobContext): Unit = {

		val sqlContext = jobContext.session.sqlContext
		var schema = new StructType
		for (i <- 0 until jsonFieldNames.length) {
      val dataType = FireSchema.getSparkSQLType(jsonFieldTypes(i))
      schema = schema.add(jsonFieldNames(i), dataType)
		}

		if(jsonFieldNames.length > 0) {
			// For example, jsonColName "payload" with fields a and b gives the query "select *,
			// payload_parsed.a , payload_parsed.b from tempTable". The struct column stays, and a
			// and b are added.
			val newCol = jsonColName + "_parsed"
			val parsedDF = dataFrame.withColumn(newCol, from_json(col(jsonColName), schema))
			parsedDF.registerTempTable("tempTable")
			val query1 = "select *, "
			val temptable = " from tempTable "
			var query2 = " "
			for (i <- 0 until jsonFieldNames.length) {
				if (i > 0) {
					query2 = query2 + " , "
				}
				query2 = query2 + newCol + "." + jsonFieldNames(i)
			}
			val query = query1 + query2 + temptable
			// Replacing dataFrame here means the inference loop below and the next nodes see the
			// expanded frame.
			val finalResult = sqlContext.sql(query)
			dataFrame = finalResult
		}

    for (i <- 0 until stringJsonColNames.length) {
			val stringJsonColName = stringJsonColNames(i)
			val outputJsonColName = outputJsonColNames(i)

			// The schema is inferred from the first row alone; an empty frame gives an empty
			// schema.
			val sampleJson = dataFrame.select(stringJsonColName).take(1).map(_.getString(0)).toList

			val reader = jobContext.session.read
			// Add the sample JSON value to an RDD.
			val sc = jobContext.session.sparkContext
			// Reading the one-row RDD of strings as JSON gives the inferred struct type used for
			// from_json.
			val inferredSchema = reader.json(sc.parallelize(sampleJson)).schema
			dataFrame = dataFrame.withColumn(outputJsonColName, from_json(col(stringJsonColName), inferredSchema))
		}

		passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
	}

	override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

		val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
		schema.setColMLTypes
		return schema

	}
}
