/*
 * Runs a SQL query against a JDBC source as a Spark DataFrame and passes the result to downstream
 * nodes. execute normalizes the connection fields, builds a Spark JDBC option map, replaces ${key}
 * placeholders from the job's node-generated parameters and wraps the query as a derived table. A
 * local synchronous run caps the rows and skips the tuning options; other runs add whichever
 * partitioning, fetch, timeout, push-down and session-init options are set. The reported schema
 * comes from the configured column arrays, not from the database.
 */
package fire.nodes.dataset

import java.util

import fire.context.JobContext
import fire.util.parse.CleanField
import fire.workflowengine.FireSchema.Type
import fire.workflowengine.{FireSchema, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.jdbc.JdbcDialects

import scala.beans.BeanProperty
import scala.collection.JavaConversions._

class NodeJDBCQueryUsingConnection extends NodeDataset with Serializable {

	@BeanProperty var url = ""
	@BeanProperty var user = ""
	@BeanProperty var password = ""
	@BeanProperty var query = ""
	@BeanProperty var driver = ""
	@BeanProperty var partitionColumn = ""
	@BeanProperty var lowerBound = ""
	@BeanProperty var upperBound = ""
	@BeanProperty var numPartitions = ""
	@BeanProperty var pushDownPredicate = "true"
	@BeanProperty var pushDownAggregate = "false"
	@BeanProperty var sessionInitStatement = ""
	@BeanProperty var fetchsize = ""
	@BeanProperty var queryTimeout = ""

	@BeanProperty var outputColNames: Array[String] = Array("")
	@BeanProperty var outputColTypes: Array[Type] = Array[Type]()
	@BeanProperty var outputColFormats: Array[String] = Array("")

	val log = Logger.getLogger(this.getClass)

	def this(i: Int, nme: String) {
		this()
		id = i
		name = nme
	}

	/**
	 * Appends a row cap chosen by driver name; a driver matching none of the four checks gets its
	 * query wrapped in a select top 20 subquery. Example: driver com.mysql.cj.jdbc.Driver with
	 * query select * from t gives select * from t LIMIT 20.
	 */
	private def getTopQuery: String = {
		var finalQuery = ""

		if(driver.toLowerCase.contains("mysql")) {
			finalQuery = query + " LIMIT 20"
		}
		else if(driver.toLowerCase.contains("postgresql")) {
			finalQuery = query + " LIMIT 20"
		}
		else if(driver.toLowerCase.contains("trino")) {
			finalQuery = query + " LIMIT 20"
		}
		else if(driver.toLowerCase.startsWith("oracle")) {
			finalQuery = query + " FETCH FIRST 10 ROWS ONLY"
		}
		else {
			//Default top query
			finalQuery = "select top 20 * from (" + query + ") temp"
		}
		finalQuery
	}

	/**
	 * Passes only the five connection fields through CleanField; the partitioning and tuning
	 * fields are used exactly as set.
	 */
	private def cleanFields() = {
		url = CleanField.setEmptyStringIfNullAndTrim(url)
		user = CleanField.setEmptyStringIfNullAndTrim(user)
		password = CleanField.setEmptyStringIfNullAndTrim(password)
		query = CleanField.setEmptyStringIfNullAndTrim(query)
		driver = CleanField.setEmptyStringIfNullAndTrim(driver)
	}

	@Override
	override def execute(jobContext: JobContext): Unit = {
		log.info("Executing NodeJDBCQueryUsingConnection.")

		// Register the custom JDBC dialect
		JdbcDialects.registerDialect(TimestampWithTimezoneDialect)

		val options = new util.HashMap[String, String]()

		// Must run before url, user, password, driver and query are read below.
		cleanFields()

		options.put("url", url)

		//Set user if not empty
		if(user != null && user.length > 0)
			options.put("user", user)
		//Set password if not empty
		if(password != null && password.length > 0)
			options.put("password", password)
		//Set driver if not empty
		if(driver != null && driver.length > 0)
			options.put("driver", driver)

		//Manage query to get top only when testing
		var finalQuery = query
		// The capped query is built before parameter substitution, so its ${key} placeholders are
		// still replaced.
		if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			finalQuery = getTopQuery
			log.info("Running query ::" + finalQuery)
		}

		//Replace NodeGeneratedParameters into the query
		for (key <- jobContext.nodeGeneratedParameters.keySet()) {
			val value = jobContext.nodeGeneratedParameters.get(key)
			finalQuery = finalQuery.replace("${"+ key +"}", value)
		}

		// Spark's dbtable option takes a table expression, so the query is wrapped as a derived
		// table aliased tmp_query.
		val dbtable = "(" + finalQuery + ")tmp_query"
		jobContext.workflowctx.out("Query: " + dbtable)
		options.put("dbtable", dbtable)

		// Local synchronous runs return here with a further limit(10) and never get the
		// partitioning or tuning options below.
		if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			//when running locally disable extra properties
			val jdbcDF = jobContext.sqlctx.read.format("jdbc").options(options).load().limit(10)
			passDataFrameToNextNodesAndExecute(jobContext, jdbcDF)
			return
		}

		jobContext.workflowctx.out(this, "Executed Query: \n" + finalQuery)

		//Partition Column
		if(partitionColumn != null && partitionColumn.length > 0)
			options.put("partitionColumn", partitionColumn)
		//Lower Bound
		if(lowerBound != null && lowerBound.length > 0)
			options.put("lowerBound", lowerBound)
		//Upper Bound
		if(upperBound != null && upperBound.length > 0)
			options.put("upperBound", upperBound)
		//Number of Partitions
		if(numPartitions != null && numPartitions.length > 0)
			options.put("numPartitions", numPartitions)
		//Fetch size
		if(fetchsize != null && fetchsize.length > 0)
			options.put("fetchsize", fetchsize)
		//Timeout on the query
		if(queryTimeout != null && queryTimeout.length > 0)
			options.put("queryTimeout", queryTimeout)
		//Push Down Predicate, default is true
		if(pushDownPredicate != null && pushDownPredicate.length > 0
				&& pushDownPredicate.equals("false"))
			options.put("pushDownPredicate", "false")
		//Push Down Aggregate, default is false
		if(pushDownAggregate != null && pushDownAggregate.length > 0
				&& pushDownAggregate.equals("true"))
			options.put("pushDownAggregate", "true")
		//Session Init Statement
		if(sessionInitStatement != null && sessionInitStatement.length > 0)
			options.put("sessionInitStatement", sessionInitStatement)

		val jdbcDF = jobContext.sqlctx.read.format("jdbc")
				.options(options)
				.load()
		passDataFrameToNextNodesAndExecute(jobContext, jdbcDF)
	}

	/**
	 * With the default arrays, names and formats each hold one empty string while types is empty.
	 */
	override def getOutputSchema(workflow: Workflow, inputSchema:FireSchema): FireSchema = {
		val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
		schema.setColMLTypes()
		schema
	}
}
