package fire.nodes.etl

import fire.context.JobContext
import com.amazonaws.services.s3.AmazonS3
import fire.samplecode.aws.S3Operations
import com.amazonaws.services.s3.AmazonS3URI
import org.slf4j.{Logger, LoggerFactory}
import scala.collection.JavaConversions._
import scala.beans.BeanProperty

class NodeSaveWatermark extends fire.workflowengine.Node with Serializable {

  val logger: Logger = LoggerFactory.getLogger(classOf[NodeSaveWatermark])
  @BeanProperty var path: String = ""

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  /**
   * Never runs synchronously, so local runs skip the S3 upload.
   */
  override def canRunSynchronous(): Boolean = {
    false
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    var isSaved = false

    // Only the watermark_incremental parameter is uploaded. Without it nothing is written, but the
    // data still passes on.
    for (key <- jobContext.nodeGeneratedParameters.keySet()) {
      if (key.equals("watermark_incremental")) {
        val value = jobContext.nodeGeneratedParameters.get(key)
        s3uploadContent(value)
        logger.info("Successfully saved the watermark.")
        isSaved = true
      }
    }

    if (isSaved) {
      val outStr = "Successfully saved the watermark to:" + path
      jobContext.workflowctx.out(this, outStr)
    } else {
      val outStr = "There is watermark_incremental variable created from HiveIncremental."
      jobContext.workflowctx.out(this, outStr)
    }

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
    * Upload a content to s3.
    */
  def s3uploadContent(content: String): Unit = {
    // The client takes credentials and region from the default AWS chain, and the endpoint from
    // S3Operations' setting. path has to parse as an S3 URI giving bucket and key.
    val s3Client: AmazonS3 = S3Operations.client

    val amazonS3URI = new AmazonS3URI(path)

    val bucketName = amazonS3URI.getBucket
    val key = amazonS3URI.getKey

    s3Client.putObject(bucketName, key, content)
  }

}
