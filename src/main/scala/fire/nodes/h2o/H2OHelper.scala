package fire.nodes.h2o

/**
  * Utility objects for the h2o.ai extension
  */
object H2OHelper {

  def isEmpty(str: String): Boolean = str == null || str.trim.length == 0

  def toFloatArray(str: String): Array[Float] = {
    // Blank input yields null, not an empty array. An empty element such as "1,,2" throws
    // NumberFormatException.
    if (str == null || str.trim.length == 0) return null
    str.trim.split(",").map(x => x.toFloat)
  }

  def toDoubleArray(str: String): Array[Double] = {
    if (str == null || str.trim.length == 0) return null
    str.trim.split(",").map(x => x.toDouble)
  }

  def isEmpty(arr: Array[String]): Boolean = arr == null || arr.length == 0

  def doubleMaxValueByDefault(str: String): Double = {
    // Blank input yields Double.MaxValue, and non-numeric text throws NumberFormatException.
    if (str == null || str.trim.length == 0) Double.MaxValue else str.trim.toDouble
  }

  def floatMaxValueByDefault(str: String): Float = {
    if (str == null || str.trim.length == 0) Float.MaxValue else str.trim.toFloat
  }

}
