package fire.nodes.util

import fire.context.JobContext
import fire.output.OutputModelSummary
import org.apache.spark.ml.clustering.KMeansModel
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row, RowFactory}

import scala.collection.mutable.ListBuffer

object VectorToDataFrame {

  def toDataframe(jobContext: JobContext, colNames: Array[String], model: KMeansModel): DataFrame = {

    // get the vectors
    val centers = model.clusterCenters

    val rows = ListBuffer[Row]()
    if (centers.length > 0) { // takes care of empty data set with no center initially
      for (i <- 0 until centers.size) {
        val temp = centers(i).toArray.map(x => String.valueOf(x))
        // Each center becomes one row of string values, one per vector dimension, so colNames
        // needs exactly one name per dimension.
        val rowItem = RowFactory.create(temp: _*)
        rows += rowItem
      }
    }

    //Convert rows to RDD and define data schema
    val rdd = jobContext.session.sparkContext.makeRDD(rows)
    var arr: Array[StructField] = Array()
    // Every column is a nullable string, because the center values were turned into text above.
    for (i <- 0 until colNames.size) {
      arr = arr :+ new StructField(colNames(i), StringType, true)
    }
    val schema = new StructType(arr)

    //Create data frame
    jobContext.session.createDataFrame(rdd, schema)
  }

  def getCentroids(colNames: Array[String], model: KMeansModel): String = {

    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "string"

    var content: String = "Cluster Centers: \n \n" + "cluster, " + colNames.mkString(", ") + "\n"

    // get the vectors
    val centers = model.clusterCenters
    if (centers.length > 0) { // takes care of empty data set with no center initially
      for (i <- 0 until centers.size) {
        // Values are rounded to two decimals; center 0 with values [1.234, 5.0] gives the line "0,
        // 1.23, 5.00".
        content += i + ", " + centers(i).toArray.map(x => String.valueOf(f"$x%.2f")).mkString(", ") + "\n"
      }
    }

    outputModelSummary.contentString = content
    outputModelSummary.toJSON()
  }
}
