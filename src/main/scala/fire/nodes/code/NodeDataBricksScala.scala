/*
 * Runs user-supplied Scala text against the incoming DataFrame inside an embedded interpreter,
 * then forwards the table that text registers. execute puts generated parameters into the code,
 * opens a fresh interpreter through getInterpreter and binds the session, contexts, input frame
 * and node under fixed names. It then interprets the code, reads the named temporary view and
 * passes it on, closing the interpreter whether or not this succeeds. getOutputSchema reports the
 * declared output columns rather than inspecting the result.
 */
package fire.nodes.code

import java.io.PrintWriter

import fire.context.JobContext
import fire.workflowengine._
import org.slf4j.LoggerFactory

import scala.tools.nsc.GenericRunnerSettings
import scala.tools.nsc.interpreter.IMain
import scala.beans.BeanProperty
import scala.collection.JavaConverters._

class NodeDataBricksScala() extends Node with Serializable {
  val logger = LoggerFactory.getLogger(classOf[NodeDataBricksScala])
  @BeanProperty var code: String = ""
  @BeanProperty var outTempTable: String = ""
  @BeanProperty var outputColNames: Array[String] = Array("")
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array()
  @BeanProperty var outputColFormats: Array[String] = Array("")

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("In NodeDataBricksScala Node.")
    println("In NodeDataBricksScala Node.")

    // Update the code with the generated parameters:
    var newcode = this.code

    // Each "${key}" is replaced by that parameter's value, and placeholders with no matching key
    // stay as written.
    for (key <- jobContext.nodeGeneratedParameters.keySet().asScala) {
      val value = jobContext.nodeGeneratedParameters.get(key)
      newcode = newcode.replace("${" + key + "}", value)
    }

    // Overwrites the field, so a later execute starts from the substituted text, not from the
    // placeholders.
    code = newcode

    val intp = getInterpreter
    try {

    logger.info("bind input dataframe.")
    intp.bind("inDF", "org.apache.spark.sql.DataFrame", dataFrame)
    intp.bind("spark", "org.apache.spark.sql.SparkSession", jobContext.session)
    intp.bind("sc", "org.apache.spark.SparkContext", jobContext.sc.sc)
    intp.bind("sqlContext", "org.apache.spark.sql.SQLContext", jobContext.sqlctx)
    intp.bind("jobContext", "fire.context.JobContext", jobContext)
    intp.bind("node", "fire.workflowengine.Node", this)

    // These checks run after the interpreter has started and the binds are done, so an empty field
    // still pays that cost before failing.
    if (code == "") throw new Exception("Code is empty.")
    if (outTempTable == "") throw new Exception("outTempTable is empty. Pls add the name used in the code.")

    logger.info("CODE")
    logger.info(code)
    logger.info("Execute the code.")

    val result = intp.interpret(code)

    // Compile errors and unfinished input become an exception that carries the code.
    if (result.toString() == "Error" || result.toString() == "Incomplete") throw new Exception("There is error in code: \n" + code)

    logger.info("===+++===")
    logger.info(result.toString())
    logger.info("===+++===")

    // The code must have registered a temporary view named outTempTable, and this query is how its
    // result leaves the interpreter.
    val out = jobContext.session.sql("SELECT * FROM " + outTempTable)
    passDataFrameToNextNodesAndExecute(jobContext, out)
    } finally {
      intp.close()
    }
  }

  def getInterpreter: IMain = {
    logger.info("In getInterpreter.")
    val cl = ClassLoader.getSystemClassLoader
    val settings = new GenericRunnerSettings( println _)
    // Lets interpreted code see the classes on the JVM's Java classpath.
    settings.usejavacp.value = true

    val intp = new IMain(settings, new PrintWriter(System.out))

    intp.setContextClassLoader()
    // Initializes the compiler before returning, so the binds in execute run against a ready
    // interpreter.
    intp.initializeSynchronous()

    intp
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes
    return schema
  }
}
