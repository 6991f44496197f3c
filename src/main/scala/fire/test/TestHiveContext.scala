/*
 * Builds a Hive-enabled Spark session with a warehouse directory, reads its SQL context, reports
 * success and stops the session.
 */
package fire.test

import org.apache.spark.sql.SparkSession

object TestHiveContext {

  def main(args: Array[String]): Unit = {

    val spark = SparkSession
      .builder()
      .appName("Test HiveContext Creation")
      .config("spark.sql.warehouse.dir", "/user/hive/warehouse")
      .enableHiveSupport()
      .getOrCreate()

    // Creating a hive context
    spark.sqlContext
    // Reached only if the builder and context access above did not throw.
    println("Successfully created the hive context")

    spark.stop()

  }

}
