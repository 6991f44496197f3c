/*
 * Prepares interpreter settings, a fresh output buffer and a Spark configuration, choosing local
 * or cluster mode from the first argument, then returns null.
 */
package fire.util

import org.apache.spark._
import org.apache.spark.SparkContext._
import java.io.ByteArrayOutputStream
import scala.tools.nsc.Settings

object CreateSparkContextAndIMain {

  /**
   * Replaced with a new empty buffer on each create call.
   */
  var iMainoutputStream: ByteArrayOutputStream = null

  def create(args: Array[String]): SparkContext = {

    var cluster = true
    // Only an exact first argument of local selects local mode, and no arguments means cluster.
    if (args.length > 0) {
      if (args(0) == "local") {
        cluster = false
      }
    }

    println("cluster : " + cluster)

    val settings = new Settings()
    settings.embeddedDefaults(Thread.currentThread().getContextClassLoader())
    settings.usejavacp.value = true
    iMainoutputStream = new ByteArrayOutputStream

    val conf = new SparkConf().setAppName("Fire")

    if (!cluster) {
      conf.setMaster("local")
      // In a single JVM disable broadcast and shuffle compression
      conf.set("spark.broadcast.compress", "false")
      conf.set("spark.shuffle.compress", "false")
    }

    // No SparkContext is created here
    null
  }
}
