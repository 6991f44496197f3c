/*
 * Turns comma-separated parameter text into float or double arrays, giving null for null or blank
 * input, and gives max-value defaults for blank numbers. It also writes estimator setter calls
 * into generated code for the fold, weight and offset columns that are set.
 */
package fire.nodes.h2o

import fire.codegeneration.CodeGenerationUtil

/**
  * Utility objects for the h2o.ai extension
  */
object H2OHelper {

  def isEmpty(str: String): Boolean = str == null || str.trim.length == 0

  def toFloatArray(str: String): Array[Float] = {
    if (str == null || str.trim.length == 0) return null
    str.trim.split(",").map(x => x.toFloat)
  }

  def toDoubleArray(str: String): Array[Double] = {
    if (str == null || str.trim.length == 0) return null
    str.trim.split(",").map(x => x.toDouble)
  }

  def isEmpty(arr: Array[String]): Boolean = arr == null || arr.length == 0

  /** Generated code: a setter call on `estimator` for each of the fold, weight and offset columns that is set. */
  def addColumnSetters(sb: StringBuffer, numTabs: Int, foldCol: String, weightCol: String, offsetCol: String): Unit = {
    // Only null and "" are skipped, so an all-space column name still gets a setter.
    for ((setter, column) <- Seq("setFoldCol" -> foldCol, "setWeightCol" -> weightCol, "setOffsetCol" -> offsetCol)
         if column != null && column != "")
      CodeGenerationUtil.addCode(sb, "estimator." + setter + "(\"" + column + "\")", numTabs)
  }

  def doubleMaxValueByDefault(str: String): Double = {
    // Null or blank text becomes Double.MaxValue; other text is trimmed and parsed.
    if (str == null || str.trim.length == 0) Double.MaxValue else str.trim.toDouble
  }

  def floatMaxValueByDefault(str: String): Float = {
    if (str == null || str.trim.length == 0) Float.MaxValue else str.trim.toFloat
  }

}
