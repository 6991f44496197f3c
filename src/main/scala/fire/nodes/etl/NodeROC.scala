/*
 * Computes ROC points for a binary classifier by collecting every (probability, label) pair to the
 * driver and finding the true and false positive rates at eleven fixed thresholds. The thresholds
 * and rates are turned into strings, passed to the workflow context's rocTable and also printed.
 * The probability can be a numeric column or a DenseVector.
 */
package fire.nodes.etl

import org.apache.spark.sql.functions.col
import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.spark.ml.linalg.DenseVector

import scala.util.Try
import org.apache.spark.sql.types._

import scala.beans.BeanProperty

class NodeROC() extends Node() with Serializable {

  @BeanProperty var probabilityCol: String = null
  @BeanProperty var labelCol: String = null

  def this(i: Int, nme: String)
  {
    this()
    id=i
    name=nme
  }

  // (probability,truth) -> tpr & fpr
  def roc( a : Array[(Double,Double)] , thresholds : Array[Double] ) : ( Array[Double], Array[Double] ) = {
    val truth = a.map(_._2)
    val tmp = thresholds.zipWithIndex.map { case (th,i) =>
      var tp,p,tn,n = 0.0
      val prediction = a.map(_._1).map { x => if ( x >= th ) 1.0 else 0.0 }
      for ( i <- prediction.indices ) {
        if ( truth(i) == 1.0 ) {
          p += 1.0
          if ( prediction(i) == truth(i) ) // tp
            tp += 1.0
        } else {
          n += 1.0
          if ( prediction(i) == truth(i) ) // tn
            tn += 1.0
        }
      }
      (i, if (p == 0.0) 0.0 else tp/p, if (n == 0.0) 0.0 else 1.0-(tn/n))  // ( threshold's index, tpr, fpr )
    }
    (tmp.map(_._2),tmp.map(_._3))
  } // end of roc

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val sqlContext = jobContext.session().sqlContext
    import sqlContext.implicits._

    val thresholds = Array(0.0,0.1,0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9,1.0)
    // If the probability column type is of type DenseVector then extract the probability for 1 i.e. 2nd element from the probability vector
    val dtype = dataFrame.schema.filter(p => p.name.toLowerCase.equals(probabilityCol.toLowerCase)).map(m => m.dataType)
    var arrayOfProbabilityAndLabel: Array[(Double, Double)] = Array((0.0, 0.0))
    // Any type other than these three is read as a DenseVector.
    if (dtype(0) == DoubleType || dtype(0) == IntegerType || dtype(0) == FloatType) {
      arrayOfProbabilityAndLabel = dataFrame.select(col(probabilityCol).cast(DoubleType), col(labelCol).cast(DoubleType)).rdd.map(r => (r.getDouble(0), r.getDouble(1))).collect()
    } else {
      arrayOfProbabilityAndLabel = dataFrame.select(col(probabilityCol), col(labelCol).cast(DoubleType)).rdd.map(r => (r.getAs[DenseVector](0)(1), r.getDouble(1))).collect()
    }
    val results = roc(arrayOfProbabilityAndLabel, thresholds)
    // The three string arrays line up by index, one entry per threshold.
    val thr = thresholds.map(x => x.toString)
    val tpr = results._1.map(x => x.toString)
    val fpr = results._2.map(x => x.toString)

    jobContext.workflowctx.rocTable(this, thr, tpr, fpr)

    println("TPR----------" )
    for (tpr <- results._1)
      println(tpr)
    println("FPR----------" )
    for (fpr <- results._2)
      println(fpr)
  }
}
