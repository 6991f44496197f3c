/*
 * Saves the inherited mojoModel and its binary model under one resolved directory, reports the
 * saved path and the model uuid to the workflow context, then passes the model and the DataFrame
 * to the next nodes. The path is resolved in three steps: the model uuid may be added,
 * HDFSUtil.getHDFSPath maps it for cluster or local runs, and getPath fills in loop values and
 * placeholders. The generated PySpark code writes in mojo format to the raw path, with none of
 * these steps.
 */
package fire.nodes.h2o

import fire.workflowengine.Workflow
import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext

import scala.beans.BeanProperty
import fire.samplecode.ParsePath
import fire.workflowengine.Node
import fire.fs.hdfs.HDFSUtil
import org.slf4j.LoggerFactory
import fire.output.OutputModelSave

class NodeH2OMojoSave extends NodeH2OEstimator {

  @BeanProperty var path: String = ""
  @BeanProperty var fixedPath: Boolean = false

  val logger = LoggerFactory.getLogger(classOf[NodeH2OMojoSave])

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

    CodeGenerationUtil.addCode(sb, "model.write().option(\"format\", \"mojo\").save(\"" + path + "\")", numTabs)
    CodeGenerationUtil.addCode(sb, outputDF + " = " + firstInputDF, numTabs)
  }

  @throws(classOf[Exception])
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Saving H2O Model to : " + path)

    // This flag goes only to HDFSUtil.getHDFSPath, which maps the path for cluster or local runs.
    var runningOnCluster = false
    if (jobContext.runningOn == JobContext.RUNNING_CLUSTER) {
      logger.info("Running on cluster: " + JobContext.RUNNING_CLUSTER)
      runningOnCluster = true
    }

    var finalPath = ""
    // A fixed path keeps the same location on every run, so it gets no uuid and is overwritten on
    // save.
    if (fixedPath == true) {
      // get path from the HDFS
      finalPath = HDFSUtil.getHDFSPath(runningOnCluster, jobContext.homeDir, path, jobContext.userName)
    } else {
      // A path that is not fixed gets the model uuid added, which gives each model its own
      // location.
      val pathWithUuid = Node.addModelUuid(this.path, this.mojoModel.uuid)
      finalPath = HDFSUtil.getHDFSPath(runningOnCluster, jobContext.homeDir, pathWithUuid, jobContext.userName)
    }

    // Loop values and placeholders are filled in after the HDFS mapping, using this node's id.
    finalPath = getPath(finalPath, jobContext, id)

    logger.info("Updated H2O Model path : " + finalPath)

    // Only a fixed path is overwritten, and in both branches the binary model goes to
    // "binary.model" inside the same directory.
    if (fixedPath == true) {
      getMojoModel().write.overwrite().save(finalPath)
      getBinaryModel().write(finalPath + "/binary.model")
    } else {
      getMojoModel().write.save(finalPath)
      getBinaryModel().write(finalPath + "/binary.model")
    }

    logger.info("Successfully saved H2O Model to : " + finalPath)
    jobContext.workflowctx.out(this, "Successfully saved H2O Model to : " + finalPath)

    // Records the uuid and the final path, so the saved location can be traced back to this model.
    val outputModelSave = new OutputModelSave()
    outputModelSave.model_uuid = mojoModel.uuid
    outputModelSave.path = finalPath

    jobContext.workflowctx.outModelSave(this, outputModelSave)

    passModelToNextNodes(jobContext, mojoModel)

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  // substitutes loop values, then resolves remaining {...} placeholders
  def getPath(path: String, jobContext: JobContext, id: Int): String = {
    var newPath = path
    newPath = ParsePath.getPathReplaceWithLoopValue(newPath, jobContext, id)

    // The path needs both braces for a placeholder pass: "a/{x}" goes through ParsePath.getPath,
    // but "a/{x" is returned just as the loop step left it.
    if (newPath.contains("{") && newPath.contains("}")) {
      newPath = ParsePath.getPath(newPath)
    }

    return newPath
  }
}
