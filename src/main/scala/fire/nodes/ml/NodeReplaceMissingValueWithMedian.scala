/*
 * Fills nulls in each listed column with that column's median, taken from the non-null values.
 * Each column's values are sorted and numbered from zero, and the value at the lower middle
 * position is kept. All medians are then applied at once with a single na.fill.
 */
package fire.nodes.ml

import fire.context.JobContext
import fire.nodes.etl.NodeETL
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DataTypes, StructField}

import scala.beans.BeanProperty

/**
  * Replace missing values with median
  */
class NodeReplaceMissingValueWithMedian extends NodeETL with Serializable {

  @BeanProperty var colNames : Array[String] = Array("")
  def this(i:Int, nm:String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    val sqlContext = jobContext.sqlctx

    var mapValues = new java.util.HashMap[String, Any]()

    for (i <- 0 until colNames.length) {

      val inputDf1 = dataFrame.select(col(colNames(i))).na.drop()
      val n = inputDf1.count()
      // This is the lower middle index. n=5 gives 2 and n=4 gives 1, with no averaging. An
      // all-null column gives n=0: it has no median and is left unchanged.
      val breakIndices = (.5 * (n - 1)).toLong

      // zipWithIndex numbers rows 0 to n-1 in sorted order; each row becomes (index, value).
      val rowRDD = inputDf1.orderBy(col(colNames(i))).rdd.zipWithIndex().map(x => Row(x._2, x._1.get(0)))

      val fields = new java.util.ArrayList[StructField]
      fields.add(DataTypes.createStructField("row_number",  DataTypes.LongType, false))
      // The value column keeps the input column's type, so the median keeps it too.
      fields.add(DataTypes.createStructField(colNames(i), inputDf1.schema.fields(0).dataType, false))

      val schema = DataTypes.createStructType(fields)

      val dfWithRowNumber = sqlContext.createDataFrame(rowRDD, schema)

      if (n > 0) {
        val a = dfWithRowNumber.filter(col("row_number") === breakIndices).first()
        val obj = a.get(1)

        mapValues.put(colNames(i), obj);
      }

    }

    // Only columns with a median in the map are filled; other columns, and any all-null column,
    // keep their nulls.
    val outdf = dataFrame.na.fill(mapValues)
    passDataFrameToNextNodesAndExecute(jobContext, outdf)

  }

}
