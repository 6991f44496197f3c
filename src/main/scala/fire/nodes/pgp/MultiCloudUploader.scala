/*
 * Copies an input stream into a file on whichever Hadoop file system the target URI's scheme
 * selects, using the Spark session's Hadoop configuration, and returns the written path. The
 * output stream is closed by the inner finally and the input stream by the outer one, even when
 * the copy throws.
 */
package fire.nodes.pgp

import org.apache.spark.sql.SparkSession
import org.apache.hadoop.fs.{ FileSystem, Path }
import java.net.URI
import org.apache.commons.io.IOUtils
import java.io.InputStream
import org.apache.hadoop.fs.FSDataOutputStream
import org.slf4j.{ Logger, LoggerFactory }

object MultiCloudUploader {

  val logger: Logger = LoggerFactory.getLogger(MultiCloudUploader.getClass)

  def upload(inputStream: InputStream, filename: String, targetLocation: String, spark: SparkSession): String = {
    logger.info("Upload ")
    val sourceFileName = filename.split("/").last
    val finalPath = targetLocation.stripSuffix("/") + "/" + sourceFileName
    logger.info("Upload: " + sourceFileName + " " + finalPath)
    val conf = spark.sparkContext.hadoopConfiguration
    try {
      val fs = FileSystem.get(new URI(targetLocation), conf)
      val path = new Path(finalPath)
      // Overwrite is true, so a file already at finalPath is replaced rather than causing an
      // error.
      val outputStream: FSDataOutputStream = fs.create(path, true)
      try {
        IOUtils.copy(inputStream, outputStream)
      } finally {
        outputStream.close()
      }
    } finally {
      inputStream.close()
    }
    finalPath
  }
}
