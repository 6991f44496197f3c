/*
 * Stand-in for Sparkling Water's H2OContext (Sparkling Water is not served for Spark 3.5). The real one starts an H2O
 * cluster beside Spark; the stand-in's algorithms run on Spark itself, so the context only holds the active session.
 */
package ai.h2o.sparkling

import org.apache.spark.sql.SparkSession

class H2OContext private (val sparkSession: SparkSession) extends Serializable

object H2OContext {
  @volatile private var instance: H2OContext = _

  def getOrCreate(): H2OContext = synchronized {
    val spark = SparkSession.active
    if (instance == null || (instance.sparkSession ne spark)) instance = new H2OContext(spark)
    instance
  }
}
