/*
 * Loads an H2O MOJO model from a configured path and hands it to the next nodes, along with the
 * node's DataFrame unchanged. When an inherited mojoModel is already set, execute adds its uuid to
 * the path through Node.addModelUuid before reading. The generated PySpark script instead reads
 * from a "mojo_model" folder under the path.
 */
package fire.nodes.h2o

import fire.workflowengine.Workflow
import fire.workflowengine.Node
import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext

import scala.beans.BeanProperty
import ai.h2o.sparkling._
import ai.h2o.sparkling.ml.models.H2OMOJOModel

class NodeH2OMojoLoad extends NodeH2OEstimator {

  @BeanProperty var path: String = ""

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  override def canRunSynchronous(): Boolean = {
    return false;
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int) {

    val firstInputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)

    CodeGenerationUtil.addCode(sb, "from ai.h2o.sparkling.ml.models import H2OMOJOModel", numTabs)

    // The script reads a dbfs: path in its mount form (/dbfs); the field keeps the path that execute
    // loads.
    val localPath = if (path.startsWith("dbfs:")) path.replace("dbfs:", "/dbfs") else path

    // The script loads from the "mojo_model" subfolder, but execute reads the path itself.
    val newPath = localPath + "/mojo_model"
    CodeGenerationUtil.addCode(sb, "model = H2OMOJOModel.createFromMojo(\"" + newPath + "\")", numTabs)
    CodeGenerationUtil.addCode(sb, outputDF + " = " + firstInputDF, numTabs)

  }

  @throws(classOf[Exception])
  override def execute(jobContext: JobContext): Unit = {

    // Starts or reuses the H2O context so that it is ready before the model is read.
    H2OContext.getOrCreate()

    var pathWithUuid = this.path;
    // With no mojoModel set, the configured path is read exactly as entered.
    if (mojoModel != null) {
      pathWithUuid = Node.addModelUuid(this.path, mojoModel.uuid)
    }

    jobContext.workflowctx.out(this, "Loading H2O Mojo Model from : " + pathWithUuid)
    val model_read = H2OMOJOModel.read.load(pathWithUuid)
    passH2OMojoModelToNextNodes(jobContext, model_read)

    // Runs after the model is handed on, so the next nodes get both the model and the DataFrame.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

}
